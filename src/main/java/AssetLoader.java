import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the resources of the jar. A path without a leading "/" is taken from the jar's root too.
 */
public final class AssetLoader {
	public static final InputStream openStream(String path) throws IOException {
		InputStream in = AssetLoader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if (in == null) throw new IOException("missing resource " + path);
		return in;
	}
}
