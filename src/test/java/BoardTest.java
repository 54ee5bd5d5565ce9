/*
 * Exercises Board directly, without the screen stack. Each test draws a small grid with rows(),
 * lets it fall still with settle(), and moves the cursor. It then checks scores, column contents,
 * leftover counts, and the particles or bomb cells that a clear leaves on the GameScreen2 field.
 * Board is read straight from its fields, cells being indexed [column][row] with row 0 at the
 * bottom. JUnit builds the three instance fields anew for each test, while Phone.start() runs once
 * for the class, before any of them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Board's rules, with the game's own field (GameScreen2) as the one that shows particles and bombs. */
public class BoardTest {
	/**
	 * The field is built around this board and this game, so clearSelection(field) can add
	 * particles to it and pause the game, as the bomb test checks.
	 */
	GameScreen game = new GameScreen();
	Board board = new Board();
	GameScreen2 field = new GameScreen2(0, 40, 177, 280, board, game);

	/** Sets the board from rows drawn top to bottom, one character a column ('.' empty, 1-9 types). */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	void rows(String... rows) {
		// A fresh 10 by 15 array on every call, so cells from an earlier rows() call in the same
		// test never linger.
		board.cells = new short[10][15];
		// The width is taken from the first row only; a shorter row leaves its right-hand cells at
		// 0.
		board.columnCount = rows[0].length();
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length(); c++) {
				char ch = rows[r].charAt(c);
				// Strings run top to bottom but board rows count up from 0, so with three rows
				// rows[0] lands in row 2 and rows[2] in row 0; '.' gives 0 and '7' gives 7.
				board.cells[c][rows.length - 1 - r] = (short) (ch == '.' ? 0 : ch - '0');
			}
		settle();
	}

	void settle() {
		// step() is called until it reports that nothing moved.
		while (board.step()) {
		}
	}

	/** Moves the cursor to column c, row r (row 0 at the bottom) as the arrow keys do. */
	void cursor(int c, int r) {
		// moveCursor takes offsets, so the current position is subtracted: going from column 3 to
		// column 1 passes -2.
		board.moveCursor(c - board.cursorColumn, r - board.cursorRow);
	}

	String column(int c) {
		StringBuilder s = new StringBuilder();
		// The string reads the column bottom-up, stopping at its height: "18" means a 1 in row 0
		// with an 8 above it.
		for (int r = 0; r < board.columnHeights[c]; r++)
			s.append(board.getBlock(c, r));
		return s.toString();
	}

	@Test
	public void groupsJoinOneColourAndSpecialsAndScoreBySize() {
		// The top string becomes row 2, so cursor (0,2) is the top-left 1, and the 7 sits at cell
		// (2,1).
		rows("1112",
			 "2172",
			 "2812");
		cursor(0, 2);
		// Four 1s, the star (7) and the wild (8) join, and so does the 1 below them.
		assertEquals(7, board.previewScore);
		assertEquals(2, board.previewCount);
		// The star at (2,1) carries both bits 16384 and 2048, while the 2 at (3,2), outside the
		// group, lacks 16384.
		assertEquals(16384 | 2048, board.cells[2][1] & (16384 | 2048));
		assertEquals(0, board.cells[3][2] & 16384);
		assertTrue(board.clearSelection(field));
		// With group size 7 and preview count 2: (7 - 2) * (7 - 2) * 2 = 50.
		assertEquals((7 - 2) * (7 - 2) * 2, board.lastClearScore);
		assertEquals(0, board.getBlueCleared());
		assertEquals(board.lastClearScore, board.getRedCleared());
		// One particle per cleared block: 7.
		assertEquals(7, field.particles.size());

		// A lone block is no group: nothing is cleared.
		rows("12",
			 "34");
		cursor(0, 0);
		assertEquals(1, board.previewScore);
		assertFalse(board.clearSelection(field));
		// Nothing was cleared, so all four blocks still count as leftovers.
		assertEquals(4, board.leftoverCount);
	}

	@Test
	public void blocksFallAndEmptyColumnsClose() {
		rows("213",
			 "113");
		// The 1s at (0,0), (1,0) and (1,1) go; the 2 in column 0 falls, column 1 empties and
		// closes, and the 3s shift into column 1.
		cursor(0, 0);
		assertTrue(board.clearSelection(field));
		settle();
		assertEquals(2, board.columnCount);
		assertEquals("2", column(0));
		assertEquals("33", column(1));
		assertEquals(3, board.leftoverCount);
		assertTrue(board.hasMoves());
	}

	@Test
	public void noMovesLeavesLeftoversToRemove() {
		// No two equal blocks touch, so no group exists.
		rows("12",
			 "21");
		assertFalse(board.hasMoves());
		assertTrue(board.removeNextLeftover(field));
		assertEquals(3, board.leftoverCount);
		// removeLeftovers returns how many it removed: the 3 that removeNextLeftover left.
		assertEquals(3, board.removeLeftovers(field));
		assertEquals(0, board.leftoverCount);
		assertFalse(board.removeNextLeftover(field));
	}

	@Test
	public void wildDropsOnTheCursorColumnAndJoinsAnyColour() {
		rows("1.",
			 "21");
		// Column 1 holds a single 1; the wild lands on it, and its group of 3 also takes in the 1
		// at (0,1).
		cursor(1, 0);
		assertTrue(board.dropWild());
		assertEquals("18", column(1));
		assertEquals(3, board.previewScore);
		assertTrue(board.hasMoves());
	}

	@Test
	public void bombFlashesItsNeighboursAndTheGameEmptiesThem() {
		// The 9 at (2,1) clears with the 1s. Of its neighbours, (2,2) and (3,1) remain, and these
		// two are the cells flashed and then emptied. Column 2 ends up empty and closes, so
		// columns 4 become 3 and the old column 3 reads "23".
		rows("3333",
			 "4194",
			 "2112");
		cursor(1, 0);
		assertTrue(board.clearSelection(field));
		// The bomb's neighbours that are left (above and right) are recorded; the game pauses.
		assertEquals(2, field.cellCount);
		assertTrue(game.paused);
		// updateBomb returns true twice, then false once the flashing is over.
		assertTrue(field.updateBomb());
		assertTrue(field.updateBomb());
		assertFalse(field.updateBomb());
		settle();
		assertEquals(3, board.columnCount);
		assertEquals("3", column(1));
		assertEquals("23", column(2));
	}

	@Test
	public void timedRefillCarriesTheBarsSpecials() {
		// A full 10 by 15 board is 150 blocks, with exactly 2 of type 7, 3 of type 8, 1 of type 9
		// and none of type 6.
		board.refill(2, 3, 1);
		int[] count = new int[10];
		for (int c = 0; c < 10; c++)
			for (int r = 0; r < 15; r++)
				count[board.getBlock(c, r)]++;
		assertEquals(150, board.leftoverCount);
		assertArrayEquals(new int[] {2, 3, 1}, new int[] {count[7], count[8], count[9]});
		assertEquals(0, count[6]);
		assertTrue(board.falling);
	}

	@Test
	public void saveThenLoadGivesTheSameBoard() throws Exception {
		board.setupLevel(3);
		// falling is switched off so that save() sees a still board; loading is then compared
		// column by column.
		board.falling = false;
		cursor(2, 5);
		settle();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		board.save(new DataOutputStream(bytes));
		Board loaded = new Board();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		for (int c = 0; c < 10; c++)
			assertArrayEquals(board.cells[c], loaded.cells[c]);
		assertEquals(board.columnCount, loaded.columnCount);
		assertEquals(board.cursorColumn, loaded.cursorColumn);
		assertEquals(board.leftoverCount, loaded.leftoverCount);
	}
}
