import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The game rules: 10 columns of 15 cells, cells[column][row] with row 0 at the bottom. Types 1-6
 * are colours, 7 star, 8 wild and 9 bomb are special and match every colour. A group is the cells
 * joined up, down, left and right to the cursor cell that have its colour or are special; two or
 * more clear for (n - 2)^2 points times 1 + the stars in it. Blocks then fall and empty columns
 * close to the left, one step at a time.
 */
public final class Board {
	static Random random = new Random();

	short[][] cells = new short[10][15];
	int[] columnHeights = new int[10];
	int columnCount;
	short dirtyColumns;
	boolean falling;
	int cursorColumn;
	int cursorRow;
	int leftoverCount;
	int lastClearScore;
	int previewScore;
	int previewCount = 1;
	int previewColor = 2;

	// colour of the last cleared group (0 when it held only special blocks)
	private int lastColor;
	// blocks per column as last counted, to notice cells GameScreen2 empties itself
	private int[] columnBlocks = new int[10];
	// flood fill: cells packed as column << 4 | row
	private int[] queue = new int[150];
	private boolean[] seen = new boolean[160];
	private int groupColor;
	private int groupStars;
	private static final int[] DC = {0, 0, -1, 1};
	private static final int[] DR = {1, -1, 0, 0};

	public final void setupLevel(int round) {
		fill(4 + Math.min(round, 4) / 2);
		if (round >= 1) {
			scatter(7, Math.min(round, 5));
		}
		if (round >= 2) {
			scatter(8, Math.min(round - 1, 5));
		}
		dropIn();
	}

	public final void refill(int a, int b, int c) {
		fill(5);
		scatter(7, a);
		scatter(8, b);
		scatter(9, c);
		dropIn();
	}

	public final boolean step() {
		if (falling) {
			dirtyColumns = Short.MAX_VALUE;
			return true;
		}
		measure();
		// gravity: above the lowest hole of each column everything moves down one row
		boolean moved = false;
		for (int c = 0; c < columnCount; ++c) {
			short[] column = cells[c];
			int r = 0;
			while (r < 15 && (column[r] & 15) != 0) {
				++r;
			}
			if (r < columnHeights[c]) {
				System.arraycopy(column, r + 1, column, r, 14 - r);
				column[14] = 0;
				dirtyColumns |= 1 << c;
				moved = true;
			}
		}
		if (moved) {
			measure();
			return true;
		}
		for (int c = 0; c < columnCount; ++c) {
			if (columnHeights[c] == 0) {
				short[] empty = cells[c];
				for (int i = c; i < 9; ++i) {
					cells[i] = cells[i + 1];
				}
				cells[9] = empty;
				--columnCount;
				dirtyColumns = Short.MAX_VALUE;
				measure();
				return true;
			}
		}
		if (columnCount == 0) {
			cursorColumn = 0;
			cursorRow = 0;
		} else {
			cursorColumn = Math.max(0, Math.min(cursorColumn, columnCount - 1));
			cursorRow = Math.max(0, Math.min(cursorRow, 14));
		}
		select();
		measure();
		return false;
	}

	public final boolean hasMoves() {
		for (int c = 0; c < columnCount; ++c) {
			for (int r = 0; r < 15; ++r) {
				int t = cells[c][r] & 15;
				if (t != 0 && (r < 14 && joins(t, cells[c][r + 1] & 15)
						|| c + 1 < columnCount && joins(t, cells[c + 1][r] & 15))) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean moveCursor(int dx, int dy) {
		int c = cursorColumn + dx;
		int r = cursorRow + dy;
		if (c < 0 || c >= columnCount || r < 0 || r >= 15) {
			return false;
		}
		cursorColumn = c;
		cursorRow = r;
		select();
		return true;
	}

	public final boolean clearSelection(GameScreen2 field) {
		int n = fillGroup(cursorColumn, cursorRow);
		if (n < 2) {
			return false;
		}
		lastClearScore = (n - 2) * (n - 2) * (1 + groupStars);
		lastColor = groupColor;
		boolean bombs = false;
		for (int i = 0; i < n; ++i) {
			int c = queue[i] >> 4;
			int r = queue[i] & 15;
			short t = (short) (cells[c][r] & 15);
			field.spawnParticle(c, r, t);
			cells[c][r] = 0;
			dirtyColumns |= 1 << c;
			if (t == 9) {
				bombs = true;
				queue[i] |= 1 << 8;
			}
		}
		if (bombs) {
			// the bombs' remaining neighbours, at most 5 distinct cells (recordCell wraps after six)
			int[] recorded = new int[5];
			int count = 0;
			for (int i = 0; i < n && count < 5; ++i) {
				if ((queue[i] & 1 << 8) == 0) {
					continue;
				}
				for (int d = 0; d < 4 && count < 5; ++d) {
					int c = (queue[i] >> 4 & 15) + DC[d];
					int r = (queue[i] & 15) + DR[d];
					if (!inside(c, r) || (cells[c][r] & 15) == 0) {
						continue;
					}
					int p = c << 4 | r;
					int j = 0;
					while (j < count && recorded[j] != p) {
						++j;
					}
					if (j == count) {
						recorded[count++] = p;
						field.recordCell(c, r);
					}
				}
			}
			field.restart();
		}
		clearMarks();
		previewScore = 0;
		previewCount = 1;
		measure();
		return true;
	}

	public final boolean dropWild() {
		int c = cursorColumn;
		if (c >= columnCount || columnHeights[c] >= 15) {
			return false;
		}
		cells[c][columnHeights[c]] = 8;
		dirtyColumns |= 1 << c;
		measure();
		select();
		return true;
	}

	public final boolean removeNextLeftover(GameScreen2 field) {
		for (int c = columnCount - 1; c >= 0; --c) {
			int r = columnHeights[c] - 1;
			if (r >= 0) {
				field.spawnParticle(c, r, getBlock(c, r));
				cells[c][r] = 0;
				dirtyColumns |= 1 << c;
				clearMarks();
				measure();
				return true;
			}
		}
		return false;
	}

	public final int removeLeftovers(GameScreen2 field) {
		int removed = 0;
		for (int c = 0; c < 10; ++c) {
			for (int r = 0; r < 15; ++r) {
				if ((cells[c][r] & 15) != 0) {
					field.spawnParticle(c, r, getBlock(c, r));
					cells[c][r] = 0;
					dirtyColumns |= 1 << c;
					++removed;
				}
			}
		}
		measure();
		return removed;
	}

	public final int getBlueCleared() {
		return lastColor == 3 ? lastClearScore : 0;
	}

	public final int getRedCleared() {
		return lastColor == 1 ? lastClearScore : 0;
	}

	public final int getYellowCleared() {
		return lastColor == 4 ? lastClearScore : 0;
	}

	public final short getBlock(int col, int i) {
		return (short) (cells[col][i] & 15);
	}

	public final boolean isFalling(int col, int i) {
		return falling && (cells[col][i] & 15) != 0;
	}

	public final void save(DataOutputStream out) throws IOException {
		out.writeByte(columnCount);
		out.writeByte(cursorColumn);
		out.writeByte(cursorRow);
		for (int c = 0; c < 10; ++c) {
			for (int r = 0; r < 15; ++r) {
				out.writeByte(cells[c][r] & 15);
			}
		}
	}

	public final void load(DataInputStream in) throws IOException {
		columnCount = Math.max(0, Math.min(in.readByte(), 10));
		cursorColumn = in.readByte();
		cursorRow = in.readByte();
		for (int c = 0; c < 10; ++c) {
			for (int r = 0; r < 15; ++r) {
				int t = in.readByte() & 15;
				cells[c][r] = (short) (t > 9 ? 0 : t);
			}
		}
		falling = false;
		// a board saved mid-animation settles at once; a still one is left as it was
		while (step()) {
		}
		dirtyColumns = Short.MAX_VALUE;
	}

	// a full board of the first k colours, cursor in the centre
	private void fill(int k) {
		columnCount = 10;
		for (int c = 0; c < 10; ++c) {
			for (int r = 0; r < 15; ++r) {
				cells[c][r] = (short) (1 + random.nextInt(k));
			}
		}
		cursorColumn = 4;
		cursorRow = 7;
	}

	// turns n random colour cells into the given special type
	private void scatter(int type, int n) {
		int left = 0;
		for (int c = 0; c < 10; ++c) {
			for (int r = 0; r < 15; ++r) {
				if ((cells[c][r] & 15) < 7) {
					++left;
				}
			}
		}
		for (n = Math.min(n, left); n > 0;) {
			int c = random.nextInt(10);
			int r = random.nextInt(15);
			if ((cells[c][r] & 15) < 7) {
				cells[c][r] = (short) type;
				--n;
			}
		}
	}

	private void dropIn() {
		falling = true;
		GameScreen2.dropOffset = 165;
		GameScreen2.lastTime = System.currentTimeMillis();
		dirtyColumns = Short.MAX_VALUE;
		measure();
		select();
	}

	// recounts heights and leftoverCount; a column whose count changed is marked dirty
	private void measure() {
		int total = 0;
		for (int c = 0; c < 10; ++c) {
			int count = 0;
			int height = 0;
			for (int r = 0; r < 15; ++r) {
				if ((cells[c][r] & 15) != 0) {
					++count;
					height = r + 1;
				}
			}
			if (count != columnBlocks[c]) {
				columnBlocks[c] = count;
				dirtyColumns |= 1 << c;
			}
			columnHeights[c] = height;
			total += count;
		}
		leftoverCount = total;
	}

	// marks the group under the cursor and sets the preview fields
	private void select() {
		clearMarks();
		int n = fillGroup(cursorColumn, cursorRow);
		for (int i = 0; i < n; ++i) {
			cells[queue[i] >> 4][queue[i] & 15] |= n >= 2 ? 16384 | 2048 : 16384;
		}
		previewScore = n;
		previewCount = 1 + groupStars;
	}

	private void clearMarks() {
		for (int c = 0; c < 10; ++c) {
			for (int r = 0; r < 15; ++r) {
				cells[c][r] &= 15;
			}
		}
	}

	private boolean inside(int c, int r) {
		return c >= 0 && c < columnCount && r >= 0 && r < 15;
	}

	private static boolean joins(int t, int u) {
		return u != 0 && (t == u || t >= 7 || u >= 7);
	}

	/**
	 * Puts the group at (col, row) into queue[0..n-1] and returns n (0 for an empty cell). A
	 * special cursor cell takes the colour of the first colour cell a breadth-first search through
	 * special cells reaches (neighbours in the order up, down, left, right).
	 */
	private int fillGroup(int col, int row) {
		groupStars = 0;
		groupColor = 0;
		if (!inside(col, row) || (cells[col][row] & 15) == 0) {
			return 0;
		}
		int t = cells[col][row] & 15;
		groupColor = t < 7 ? t : flood(col, row, -1);
		return flood(col, row, groupColor);
	}

	/**
	 * Breadth-first search from (col, row) through cells of the colour or special cells. With
	 * colour -1 it walks special cells only and returns the first colour met (0 if none); else it
	 * returns the size of the group and counts its stars.
	 */
	private int flood(int col, int row, int colour) {
		groupStars = 0;
		for (int i = 0; i < 160; ++i) {
			seen[i] = false;
		}
		int head = 0;
		int tail = 0;
		queue[tail++] = col << 4 | row;
		seen[col << 4 | row] = true;
		while (head < tail) {
			int p = queue[head++];
			if ((cells[p >> 4][p & 15] & 15) == 7) {
				++groupStars;
			}
			for (int d = 0; d < 4; ++d) {
				int c = (p >> 4) + DC[d];
				int r = (p & 15) + DR[d];
				if (!inside(c, r) || seen[c << 4 | r]) {
					continue;
				}
				int u = cells[c][r] & 15;
				if (u != 0 && u < 7 && colour == -1) {
					return u;
				}
				if (u >= 7 || u != 0 && u == colour) {
					seen[c << 4 | r] = true;
					queue[tail++] = c << 4 | r;
				}
			}
		}
		return colour == -1 ? 0 : tail;
	}
}
