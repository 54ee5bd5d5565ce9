import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Both games started from the main menu, played with keys. */
public class GameTest {
	/** Play, then Timed (first item) or Classic (second), and waits until the board can be played. */
	static GameScreen play(boolean timed) throws Exception {
		Phone.start();
		if (!kor.isCurrentDestination("menuMain")) Phone.run(() -> kor.transition("menuMain", "skinMenu"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuPrompt");
		// With a game in progress Play first asks (prompt 8): New game, then yes (prompt 2).
		if (MainMenu.selected == 8) Phone.key(Phone.FIRE, Phone.FIRE);
		assertEquals(4, MainMenu.selected);
		if (!timed) Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("destGame");
		GameScreen game = (GameScreen) Phone.current();
		Phone.waitUntil(() -> game.board != null && game.roundActive && !game.animating, "board");
		return game;
	}

	/** Walks the cursor with the arrow keys until it stands on a group of three or more. */
	static void findGroup(GameScreen game) throws Exception {
		for (int row = 0; row < 15; row++) {
			for (int step = 0; step < 10; step++) {
				if (game.board.previewScore >= 3) return;
				Phone.key(row % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
			}
			Phone.key(Phone.UP);
		}
		throw new AssertionError("no group of three on the board");
	}

	static void clearOneGroup(GameScreen game) throws Exception {
		findGroup(game);
		int blocks = game.board.leftoverCount;
		int size = game.board.previewScore;
		Phone.key(Phone.FIRE);
		assertTrue(game.score > 0);
		assertEquals(game.board.lastClearScore, game.score);
		assertEquals(blocks - size, game.board.leftoverCount);
	}

	@Test
	public void classicClearScoresAndDropsAWild() throws Exception {
		blocksGame.optionFlags &= ~1;
		GameScreen game = play(false);
		assertFalse(GameScreen.timedMode);
		assertEquals(30, game.lives);
		clearOneGroup(game);
		Phone.waitUntil(() -> !game.animating, "blocks to fall");
		int height = game.board.columnHeights[game.board.cursorColumn];
		Phone.key('1');
		assertEquals(2, game.wildBlocks);
		assertEquals(height + 1, game.board.columnHeights[game.board.cursorColumn]);
	}

	@Test
	public void timedClearLowersTheGoal() throws Exception {
		blocksGame.optionFlags &= ~1;
		GameScreen game = play(true);
		assertTrue(GameScreen.timedMode);
		assertEquals(0, game.round);
		clearOneGroup(game);
		assertEquals(5000 - game.score, game.timeBudget);
		assertEquals(game.timeBudget, game.nextGoalWidget.value);
	}

	@Test
	public void tutorialPagesTurnWithTheLeftSoftKeyAndCloseWithTheRight() throws Exception {
		blocksGame.optionFlags |= 1;
		GameScreen game = play(false);
		assertTrue(game.inMenu);
		assertEquals("Next", game.getLeftSoftKey());
		Phone.waitUntil(() -> game.promptNext == 10, "the first page");
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(10, GameScreen.promptStateWild);
		Phone.waitUntil(() -> game.promptNext == 20, "the second page");
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(game.inMenu);
		assertEquals("Menu", game.getRightSoftKey());
	}
}
