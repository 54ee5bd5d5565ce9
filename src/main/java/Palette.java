/**
 * The PLTE chunk of an indexed PNG held by an ImageLoader. apply() writes the colours back (with
 * the chunk's CRC), so the loader's next load() shows them.
 */
public final class Palette {
	ImageLoader loader;
	int offset;
	int[] colors;

	public Palette(ImageLoader loader) {
		this.loader = loader;
		// 0x504C5445 is "PLTE".
		offset = loader.findChunk(0x504C5445);
		colors = new int[loader.readInt(offset) / 3];
		for (int i = 0; i < colors.length; i++) {
			int p = offset + 8 + i * 3;
			byte[] d = loader.data;
			colors[i] = ((d[p] & 0xff) << 16) | ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
		}
	}

	public final int getColor(int index) {
		return colors[index];
	}

	public final void setColor(int index, int rgb) {
		colors[index] = rgb;
	}

	public final void apply() {
		byte[] d = loader.data;
		for (int i = 0; i < colors.length; i++) {
			int p = offset + 8 + i * 3;
			d[p] = (byte) (colors[i] >> 16);
			d[p + 1] = (byte) (colors[i] >> 8);
			d[p + 2] = (byte) colors[i];
		}
		// The CRC covers the chunk type and its data.
		int length = colors.length * 3 + 4;
		int crc = 0xffffffff;
		for (int i = 0; i < length; i++) {
			crc ^= d[offset + 4 + i] & 0xff;
			for (int k = 0; k < 8; k++)
				crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
		}
		crc = ~crc;
		int p = offset + 4 + length;
		d[p] = (byte) (crc >> 24);
		d[p + 1] = (byte) (crc >> 16);
		d[p + 2] = (byte) (crc >> 8);
		d[p + 3] = (byte) crc;
	}

	/**
	 * Writes steps colours going from one colour towards the other (the last one is "to") into
	 * out from offset; fillBefore fills the entries before offset with "from", fillAfter the
	 * entries after the steps with "to".
	 */
	public static final void fade(int from, int to, int steps, int[] out, int offset, boolean fillBefore,
			boolean fillAfter) {
		for (int i = 0; i < steps; i++) {
			int t = i + 1;
			int r = ((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * t / steps;
			int g = ((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * t / steps;
			int b = (from & 0xff) + ((to & 0xff) - (from & 0xff)) * t / steps;
			out[offset + i] = (r << 16) | (g << 8) | b;
		}
		if (fillBefore)
			for (int i = 0; i < offset; i++)
				out[i] = from;
		if (fillAfter)
			for (int i = offset + steps; i < out.length; i++)
				out[i] = to;
	}
}
