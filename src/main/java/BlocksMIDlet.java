/*
 * Wires the MIDlet lifecycle to the kor engine; pauseApp and destroyApp both send event 33009 to
 * the game handler, and pause also suspends sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the engine with blocksGame as its handler, and the splash screen.
 */
public final class BlocksMIDlet extends MIDlet {
	protected final void startApp() {
		// kor.midlet is set only below, so a later startApp is a resume: sound restarts and the
		// screen gets event 257.
		if (kor.midlet != null) {
			if (SoundManager.instance != null) SoundManager.instance.resume();
			kor.systemEvent(257);
			return;
		}
		kor.midlet = this;
		kor.display = Display.getDisplay(this);
		kor.handler = new blocksGame();
		kor.register("splash", new SplashScreen());
		kor.showScreen("splash", null);
	}

	protected final void pauseApp() {
		kor.systemEvent(256);
		kor.handler.handleEvent(33009, 0, null);
		if (SoundManager.instance != null) SoundManager.instance.suspend();
	}

	protected final void destroyApp(boolean unconditional) {
		kor.handler.handleEvent(33009, 0, null);
	}
}
