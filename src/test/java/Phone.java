import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless host (240x320, record stores in memory) and drives it
 * with key events on the display's event thread. Surefire gives each test class its own JVM.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static boolean started;

	/** Starts the program once and waits for its main menu. */
	static void start() throws Exception {
		if (started) return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "--propertiesjad", "blocks.jad", "BlocksMIDlet"});
		waitFor("menuMain");
	}

	/** Runs the call on the event thread, as keys and ticks run, and returns its result. */
	static <T> T call(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<T>(work);
		kor.display.callSerially(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	static void run(Runnable work) throws Exception {
		call(() -> {
			work.run();
			return null;
		});
	}

	/** Each key, then what it queued (navigation runs after the event that asks for it). */
	static void key(int... codes) throws Exception {
		for (int code : codes) {
			run(() -> kor.canvas.keyPressed(code));
			run(() -> {});
		}
	}

	static void waitFor(String screen) throws Exception {
		waitUntil(() -> kor.isCurrentDestination(screen), screen);
	}

	static void waitUntil(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!call(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static BaseScreen current() throws Exception {
		return call(kor::getCurrentScreen);
	}

	/**
	 * From the main menu: Play (over a saved game: New game, yes), then Timed or Classic; returns
	 * the game once its first board can be played.
	 */
	static GameScreen newGame(boolean timed) throws Exception {
		MenuScreen menu = (MenuScreen) current();
		while (call(() -> menu.menu.focus) != 0) key(UP);
		key(FIRE);
		waitFor("menuPrompt");
		if (MainMenu.selected == 8) key(FIRE, FIRE);
		if (MainMenu.selected != 4) throw new AssertionError("no mode prompt: " + MainMenu.selected);
		if (!timed) key(DOWN);
		key(FIRE);
		waitFor("destGame");
		GameScreen game = (GameScreen) current();
		waitUntil(() -> game.board != null && game.roundActive && !game.animating, "board");
		return game;
	}

	/** Walks the cursor with the arrow keys until it stands on a group of three or more. */
	static void findGroup(GameScreen game) throws Exception {
		for (int i = 0; i < 150 && call(() -> game.board.previewScore) < 3; i++)
			key(i % 10 == 9 ? UP : i / 10 % 2 == 0 ? RIGHT : LEFT);
		if (game.board.previewScore < 3) throw new AssertionError("no group of three on the board");
	}
}
