import java.io.DataInputStream;

/**
 * Preloader screen: shows a progress bar, then hands the stored stream to the screen named by
 * themeName and starts it.
 */
public final class ThemeLoader extends BaseScreen2 {
	DataInputStream input = null;
	ProgressBar splash;

	public final boolean handleEvent(int id, int data, Object object) {
		// Events the base class consumes never reach the cases below.
		if (super.handleEvent(id, data, object)) return true;

		switch (id) {
		
			case 2048:
			case 2050:
			case 2051:
				return true;

			case 4096:
				super.themeName = (String) object;
				setStatusText(" ");

				splash = new ProgressBar(140);
				splash.setPosition(
						(kor.getScreenWidth() - splash.getWidth()) / 2,
						kor.getScreenHeight() / 2);
				addWidget(splash, "load");

				break;

			case 4100:
				input = null;
				break;

			case 1073741825:
				// The stream is only stored here; run passes it on. After 4100 it is null again,
				// and the theme screen receives null.
				input = (DataInputStream) object;
				return true;
		}
		return false;
	}

	public final void run() {
		// unload the old theme if sound is on

		if (SoundManager.isMusicEnabled()) {
			SoundManager.stopAll();
			SoundManager.release("Theme");
		}

		// Unloading runs whether or not music is on; stopping and releasing happen only when it
		// is.
		SoundManager.unload("Theme");

		// Send all the data to the screen
		// Let the screen unpack as necessary

		kor.getScreen(super.themeName).handleEvent(
				4101, 0, input);

		// start the theme screen

		kor.transition(super.themeName, null);
	}
}
