import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A PNG of the jar, kept as bytes so its chunks can be read (and its palette rewritten) before it
 * is decoded. The static part is a registry of images, strips (Image[]) and grids (Image[][]) by
 * name.
 */
public final class ImageLoader {
	static Hashtable registry = new Hashtable();

	byte[] data;

	public ImageLoader(String path) {
		try {
			InputStream in = AssetLoader.openStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			data = new byte[0];
		}
	}

	/** Decodes the image from the current bytes. */
	public final Image load() {
		return Image.createImage(data, 0, data.length);
	}

	/** Offset of the first chunk of that type (its length field), or -1. */
	final int findChunk(int type) {
		int pos = 8;
		while (pos + 8 <= data.length) {
			int length = readInt(pos);
			if (readInt(pos + 4) == type) return pos;
			pos += length + 12;
		}
		return -1;
	}

	/** A stream over the data of the first chunk of that type. */
	public final DataInputStream openChunk(int type) throws IOException {
		int pos = findChunk(type);
		if (pos < 0) throw new IOException("no chunk " + Integer.toHexString(type));
		return new DataInputStream(new ByteArrayInputStream(data, pos + 8, readInt(pos)));
	}

	final int readInt(int pos) {
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
				| ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}

	public static final void put(String name, Object image) {
		registry.put(name, image);
	}

	public static final Image getImage(String name) {
		return (Image) registry.get(name);
	}

	public static final Image[] loadStrip(String name) {
		return (Image[]) registry.get(name);
	}

	public static final Image[][] loadGrid(String name) {
		return (Image[][]) registry.get(name);
	}

	public static final void release(String name) {
		registry.remove(name);
	}
}
