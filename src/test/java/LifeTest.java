/*
 * Follows a game from start to end through the menus and the "blocks_prefs" record store. Record 1
 * holds options and bests, read at fixed offsets; record 2 starts with the saved score. Every test
 * waits past the preloader, clears the bits masked by 6 in optionFlags and returns to menuMain.
 * All tests play on the one GameScreen fetched once. The helpers start games, clear scoring
 * groups, pick menu items by pressing DOWN, and read records or the low four bits of each cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A game's life: the pause menu, the saved game and Continue, game over and the records. */
public class LifeTest {
	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		// Fetched once and used by every test, so each game here runs on this one instance.
		game = (GameScreen) kor.getScreen("destGame");
	}

	/** Each test starts at the main menu with no game saved, so Play offers the modes at once. */
	@Before
	public void mainMenu() throws Exception {
		// Menus are used only once the preloader has finished.
		Phone.waitUntil(() -> !kor.isCurrentDestination("destPreloader"), "a game loaded");
		Phone.run(() -> {
			blocksGame.optionFlags &= ~6;
			kor.transition("menuMain", "skinMenu");
		});
		Phone.waitFor("menuMain");
	}

	/** Play, then the mode: 0 timed, 1 classic; closes the tips. */
	static void newGame(int mode) throws Exception {
		Phone.newGame(mode == 0);
		// Tips may open with the game; the right soft key closes them.
		if (game.tutorialOpen) Phone.key(Phone.SOFT_RIGHT);
		settle();
	}

	static void settle() throws Exception {
		// A board counts as still when a round is active, nothing animates and no tips are open.
		Phone.waitUntil(() -> game.roundActive && !game.animating && !game.tutorialOpen, "a still board");
	}

	/** Moves the cursor to a group that scores and clears it. */
	static void clearAGroup() throws Exception {
		Phone.findGroup(game);
		int before = game.score;
		Phone.key(Phone.FIRE);
		settle();
		assertTrue(game.score > before);
	}

	/** Focuses item n of the current menu and chooses it. */
	static void choose(int n) throws Exception {
		while (Phone.call(() -> ((MenuScreen) kor.getCurrentScreen()).menu.focus) != n) Phone.key(Phone.DOWN);
		// Only DOWN is pressed, so item n must be reachable by moving down from the current focus.
		Phone.key(Phone.FIRE);
	}

	static DataInputStream record(int id) {
		return new DataInputStream(new ByteArrayInputStream(RecordStore.readRecord("blocks_prefs", id)));
	}

	static short[][] cells(Board board) {
		short[][] cells = new short[10][15];
		for (int c = 0; c < 10; c++)
			for (int r = 0; r < 15; r++) cells[c][r] = (short) (board.cells[c][r] & 15);
		return cells;
	}

	@Test
	public void phonePauseSavesTheGameAndResumeGoesOn() throws Exception {
		newGame(1);
		clearAGroup();
		int score = game.score;
		// The phone pausing the program saves the game: record 2 begins with the score, and the
		// byte at offset 28 of record 1 has 4 among the bits masked by 6.
		Phone.run(() -> ((BlocksMIDlet) kor.midlet).pauseApp());
		Phone.waitFor("menuOption");
		assertEquals(1, ((OptionsMenu) Phone.current()).selection);
		assertEquals(score, record(2).readInt());
		DataInputStream prefs = record(1);
		prefs.skip(28);
		assertEquals(4, prefs.readByte() & 6);

		Phone.run(() -> ((BlocksMIDlet) kor.midlet).startApp());
		// Item 5 of the options menu returns to the game with the same score.
		choose(5);
		Phone.waitFor("destGame");
		settle();
		assertEquals(score, game.score);
	}

	@Test
	public void quitGameRecordsTheBestsAndShowsTheOutcome() throws Exception {
		newGame(0);
		clearAGroup();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuOption");
		// Reset records, Yes: the records go, the game stays.
		choose(1);
		Phone.waitFor("menuPrompt");
		assertEquals(6, MainMenu.selected);
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuOption");
		assertEquals(2, blocksGame.optionFlags & 6);
		assertEquals(0, blocksGame.timedBestScore);

		// Item 6, confirmed, ends the game; with a new best, the outcome lists it and record 1
		// holds the score at offset 12.
		choose(6);
		Phone.waitFor("menuPrompt");
		assertEquals(1, MainMenu.selected);
		Phone.key(Phone.FIRE);
		Phone.waitFor("destOutcome");
		int score = game.score;
		assertEquals(FlagBits.newBestScore, GameScreen.outcomeFlags);
		GameOverScreen outcome = (GameOverScreen) Phone.current();
		assertArrayEquals(new String[] {"GAME OVER", "Score: " + score, "Round: 1", "Level: 0", "", "New best score!",
				"Congratulations!", "", ""}, outcome.panel.items);
		assertEquals("NewRecord", outcome.outcomeSound);
		assertEquals(0, blocksGame.optionFlags & 6);
		DataInputStream prefs = record(1);
		prefs.skip(12);
		assertEquals(score, prefs.readInt());
	}

	@Test
	public void continueBringsBackScoreRoundAndBoardFromRecord2() throws Exception {
		newGame(1);
		clearAGroup();
		clearAGroup();
		int score = game.score, round = game.round, lives = game.lives, cursor = game.board.cursorColumn;
		short[][] cells = cells(game.board);

		// The program ends (33009) and starts again: no game in memory, the options from record 1.
		Phone.run(() -> ((BlocksMIDlet) kor.midlet).destroyApp(true));
		Phone.run(() -> {
			kor.transition("menuMain", "skinMenu");
			// Zeroing these fields first means that matching values after loading can only have
			// come from record 2.
			game.score = game.round = game.lives = 0;
			blocksGame.loadPrefs(false);
		});
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuPrompt");
		// With a saved game, Play asks first (prompt 8), and item 1 continues the game.
		assertEquals(8, MainMenu.selected);
		choose(1);
		Phone.waitFor("destGame");
		settle();
		assertEquals(score, game.score);
		assertEquals(round, game.round);
		assertEquals(lives, game.lives);
		assertEquals(cursor, game.board.cursorColumn);
		assertArrayEquals(cells, cells(game.board));

		// Again, but New game, Yes: the modes are offered.
		Phone.run(() -> kor.transition("menuMain", "skinMenu"));
		choose(0);
		Phone.waitFor("menuPrompt");
		Phone.key(Phone.FIRE);
		// Confirming New game leads through prompt 2 to prompt 4, the mode choice.
		assertEquals(2, MainMenu.selected);
		Phone.key(Phone.FIRE);
		assertEquals(4, MainMenu.selected);
	}

	@Test
	public void gameOverWithoutARecordListsTheBestsShownOnTheStatisticsPage() throws Exception {
		// Options, Reset records, Yes, Back.
		choose(1);
		Phone.waitFor("menuOption");
		choose(1);
		Phone.waitFor("menuPrompt");
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuOption");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");

		// A first game makes a record, a second one ends without.
		int best = 0;
		for (int n = 0; n < 2; n++) {
			newGame(1);
			if (n == 0) clearAGroup();
			best = Math.max(best, game.score);
			Phone.key(Phone.SOFT_RIGHT);
			Phone.waitFor("menuOption");
			choose(6);
			Phone.waitFor("menuPrompt");
			Phone.key(Phone.FIRE);
			Phone.waitFor("destOutcome");
			Phone.key(Phone.FIRE);
			// The first FIRE leaves the panel at phase 1; a game that made a record needs one more
			// FIRE to leave.
			assertEquals(1, ItemListPanel.phase);
			if (n == 0) Phone.key(Phone.FIRE);
		}
		GameOverScreen outcome = (GameOverScreen) Phone.current();
		assertEquals(0, GameScreen.outcomeFlags);
		// Without a record, the list shows the bests in place of the congratulations lines.
		assertArrayEquals(new String[] {"GAME OVER", "Score: 0", "Round: 1", "", "Best score: " + best, "Best round: 1",
				"Best clear: " + blocksGame.bestClear, "", ""}, outcome.panel.items);
		assertEquals("GameOver", outcome.outcomeSound);
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuMain");

		// Options (drawn: nothing of the game is left open under it), Statistics.
		choose(1);
		Phone.waitFor("menuOption");
		// Paints the whole canvas on a 240 by 320 image while the options menu is current; the
		// test goes on only if this returns normally.
		Phone.run(() -> kor.canvas.paint(Image.createImage(240, 320).getGraphics()));
		Phone.key(Phone.FIRE);
		Phone.waitFor("destText");
		assertTrue(((HelpScreen) Phone.current()).contentText.contains("Best score: " + best + "\n"));
		// Record 1 starts with the best score.
		assertEquals(best, record(1).readInt());
	}

	@Test
	public void aShortRecord1ResetsEveryStatAndTheSavedGameFlags() throws Exception {
		Phone.run(() -> {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Record 1 is given just 8 bytes, shorter than the offsets 12 and 28 read
				// elsewhere. Every best then loads as 0, and flags 0x1f lose the 6-bits: 0x1f & ~6
				// = 0x19.
				new DataOutputStream(bytes).writeLong(0x0000012c00000005L);
				RecordStore.writeRecord("blocks_prefs", bytes.toByteArray(), 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			blocksGame.timedBestClear = blocksGame.timedBestLevel = 7;
			blocksGame.optionFlags = 0x1f;
			blocksGame.loadPrefs(false);
		});
		assertEquals(0, blocksGame.highScore + blocksGame.bestRound + blocksGame.timedBestClear
				+ blocksGame.timedBestLevel);
		assertEquals(0x19, blocksGame.optionFlags);

		Phone.run(() -> {
			blocksGame.highScore = 300;
			blocksGame.timedBestLevel = 2;
			// A full save followed by a load brings back the values and leaves the flags at 0x19.
			blocksGame.savePrefs();
			blocksGame.highScore = blocksGame.timedBestLevel = 0;
			blocksGame.loadPrefs(false);
		});
		assertEquals(300, blocksGame.highScore);
		assertEquals(2, blocksGame.timedBestLevel);
		assertEquals(0x19, blocksGame.optionFlags);
	}

	@Test
	public void saveStateAndLoadStateKeepEitherMode() throws Exception {
		// The static mode and flags are changed below, so they are kept here and restored in
		// finally.
		byte flags = blocksGame.optionFlags;
		boolean timed = GameScreen.timedMode;
		try {
			for (int mode = 0; mode < 2; mode++) {
				GameScreen a = new GameScreen(), b = new GameScreen();
				a.board = new Board();
				a.board.setupLevel(3);
				a.board.falling = false;
				a.board.moveCursor(-1, 2);
				a.score = 23500;
				a.round = 3;
				a.timeLeft = 77;
				a.blueTotal = 1;
				a.redTotal = 2;
				a.yellowTotal = 3;
				a.goalLeft = 4000;
				a.level = 2;
				a.goalSize = 6000;
				a.lives = 12;
				a.wildBlocks = 5;
				GameScreen.timedMode = mode == 0;
				blocksGame.optionFlags = (byte) (mode == 0 ? 2 : 4);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				a.saveState(new DataOutputStream(bytes));
				// The mode is flipped before loading, so the check at 662 shows that loadState
				// takes the mode from the bytes.
				GameScreen.timedMode = mode == 1;
				b.board = new Board();
				b.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

				assertEquals(mode == 0, GameScreen.timedMode);
				int[] got = {b.score, b.round, b.timeLeft, b.blueTotal, b.redTotal, b.yellowTotal, b.goalLeft, b.level,
						b.goalSize, b.lives, b.wildBlocks, b.nextWildScore, b.board.cursorColumn, b.board.cursorRow};
				// Timed keeps time, totals, goal and level but loads lives and wilds as 0. Classic
				// keeps lives and wilds and zeroes the timed fields. nextWildScore is never set on
				// a, yet classic loads it as 30000.
				int[] want = mode == 0 ? new int[] {23500, 3, 77, 1, 2, 3, 4000, 2, 6000, 0, 0, 0, 3, 9}
						: new int[] {23500, 3, 0, 0, 0, 0, 0, 0, 0, 12, 5, 30000, 3, 9};
				assertArrayEquals(want, got);
				assertArrayEquals(cells(a.board), cells(b.board));
			}
		} finally {
			blocksGame.optionFlags = flags;
			GameScreen.timedMode = timed;
		}
	}
}
