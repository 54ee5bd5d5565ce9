/*
 * Plays whole games through the real menus. play() starts the phone, opens menuMain, and has
 * Phone.newGame begin a timed or classic game; keys then drive it. Before each game, bit 1 of
 * blocksGame.optionFlags is cleared or set. With it set the game opens with tutorialOpen, and the
 * last test pages through and closes it with the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Both games started from the main menu, played with keys. */
public class GameTest {
	static GameScreen play(boolean timed) throws Exception {
		// Called for every game, since this class has no @BeforeClass.
		Phone.start();
		Phone.run(() -> kor.transition("menuMain", "skinMenu"));
		return Phone.newGame(timed);
	}

	static void clearOneGroup(GameScreen game) throws Exception {
		Phone.findGroup(game);
		int blocks = game.board.leftoverCount;
		int size = game.board.previewScore;
		Phone.key(Phone.FIRE);
		assertTrue(game.score > 0);
		// Score must equal the last clear, so this assumes it was 0 before; the leftover count
		// drops by the previewed group size.
		assertEquals(game.board.lastClearScore, game.score);
		assertEquals(blocks - size, game.board.leftoverCount);
	}

	@Test
	public void classicClearScoresAndDropsAWild() throws Exception {
		blocksGame.optionFlags &= ~1;
		GameScreen game = play(false);
		assertFalse(GameScreen.timedMode);
		// A classic game starts with 30 lives.
		assertEquals(30, game.lives);
		clearOneGroup(game);
		Phone.waitUntil(() -> !game.animating, "blocks to fall");
		int height = game.board.columnHeights[game.board.cursorColumn];
		// Key '1' drops a wild on the cursor column: the column grows by one and wildBlocks
		// becomes 2.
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
		// The timed goal starts at 5000 and drops by the score, and the widget shows the same
		// value.
		assertEquals(5000 - game.score, game.goalLeft);
		assertEquals(game.goalLeft, game.nextGoalWidget.value);
	}

	@Test
	public void tutorialPagesTurnWithTheLeftSoftKeyAndCloseWithTheRight() throws Exception {
		blocksGame.optionFlags |= 1;
		GameScreen game = play(false);
		assertTrue(game.tutorialOpen);
		assertEquals("Next", game.getLeftSoftKey());
		Phone.waitUntil(() -> game.promptNext == 10, "the first page");
		// The left soft key turns the page; the right one at 388 closes the tips, after which the
		// right label reads "Menu".
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(10, GameScreen.promptStateWild);
		Phone.waitUntil(() -> game.promptNext == 20, "the second page");
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(game.tutorialOpen);
		assertEquals("Menu", game.getRightSoftKey());
	}
}
