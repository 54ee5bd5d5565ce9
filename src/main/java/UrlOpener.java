import javax.microedition.io.ConnectionNotFoundException;

/**
 * Hands an address to the phone (browser) through the MIDlet's platformRequest.
 */
public final class UrlOpener {
	public static final void open(String url) {
		try {
			kor.midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
