/*
 * Draws the block board into an off-screen image, then overlays highlighted blocks, the cursor,
 * flying particles and centred message text on each paint. Event 8192 creates the buffer at widget
 * size, 8193 drops it and all particles, and 8196 paints, so the buffer must exist before any
 * paint. Board.dirtyColumns is a per-column bitmask: paintScreen repaints only the flagged columns
 * into the buffer and then zeroes it, while the highlight, cursor and particle layers are redrawn
 * on every paint. Particles keep 16.16 fixed-point positions advanced by updateParticles, and the
 * counters stepped by advanceAnimation, animateCursor and stepEffect pick sprite frames while
 * painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends Widget {
    /**
     * Layout of the 110 by 165 px playfield of 11 px blocks, set by the constructor; these are
     * static, so the most recently constructed instance defines them for all.
     */
    static int originX;
    static int originY;
    static int bottomY;
    static int drawX;
    static int drawBottom;
    static int minX;
    static int maxX;
    static int maxY;
    /**
     * Extra upward offset in pixels for falling blocks; paintScreen lowers it by 11 per 50 ms and
     * ends the fall once it reaches 0.
     */
    static int dropOffset;

    boolean messageShown;
    boolean showPrompt;
    String[] lines;
    /**
     * A single name uses that font for every message line; more than one selects a font per line
     * by line index, so the array then needs at least as many entries as lines.
     */
    String[] fontNames;

    /** Current animation frame (0-2), cycles on each advanceAnimation call */
    int spriteFrame;
    /** Oscillates between 0 and 2 for pulsing effects */
    int pulseStep;
    /** Direction of pulse (+1 or -1) */
    int pulseDir;
    /**
     * Cursor frame index. paintScreen shifts the cursor strip left by cursorFrame * 17 px to show
     * this frame.
     */
    int cursorFrame;
    /**
     * Advanced only by stepEffect; added to a sparkle's kind to choose one of three sparkle
     * frames.
     */
    int animTick;

    /**
     * A flying sprite whose position and velocity are in 16.16 fixed point (pixels shifted left
     * 16), so 720896 means 11 px.
     */
    private static class Particle {
        int x;
        int y;
        int dx;
        int dy;
        short kind; // >=15 sparkle, <15 exploding block
        boolean rotated;
    }

    /**
     * Milliseconds of fall time not yet turned into 11 px drop steps, carried between paints
     * together with lastTime.
     */
    static long frameAccumulator;
    /**
     * Counts updateBomb calls from 0 to 2; paintScreen uses it as the frame index of the
     * paused-cell overlay.
     */
    int hitCount;
    // Recorded cell history; wraps to the start after six entries
    int cellCount;
    /**
     * recordCell writes only the first six slots.
     */
    int[] cellColumns = new int[25];
    int[] cellRows = new int[25];
    // When set, the background is repainted into the buffer on every paint
    boolean resetPending;
    static long lastTime;
    /**
     * Off-screen image holding the background and settled blocks; created on event 8192 and
     * released on 8193.
     */
    Image buffer;

    // Block sprite sheets
    Image[] normalBlocks = ImageLoader.loadStrip("blocks_normal");
    Image[] hiliteBlocks = ImageLoader.loadStrip("blocks_hilited");
    Image[][] specialBlocks = ImageLoader.loadGrid("blocks_hilited_special");
    Image[] explodingBlocks = ImageLoader.loadStrip("blocks_exploding");
    Image[][] expandingBlocks = ImageLoader.loadGrid("blocks_expanding");
    Image[] sparkles = ImageLoader.loadStrip("sparkles");
    Image cursorImage = ImageLoader.getImage("cursor");

    Board board;
    GameScreen game;
    /**
     * Particle objects added by spawnParticle and addParticle, removed by updateParticles or all
     * at once on event 8193.
     */
    Vector particles;
    /**
     * Sixteen 16.16 direction factors for spawnParticle's angle 0-15; index 7 pairs 0 with
     * cosTable's 65536, so that angle flies straight up.
     */
    static long[] sinTable = new long[] {
        -43852L, -38521L, -32768L, -26655L, -20251L, -13625L, -6850L, 0L, 6850L,
        13625L, 20251L, 26655L, 32768L, 38521L, 43852L, 48702L
    };
    static long[] cosTable = new long[] {
        48702L, 53019L, 56755L, 59870L, 62328L, 64103L, 65176L, 65536L, 65176L,
        64103L, 62328L, 59870L, 56755L, 53019L, 48702L, 43852L
    };
    /**
     * Thirty-two 16.16 direction factors used by addParticle with the burst loop index; index 0
     * pairs 0 with 65536 (straight up), and the burst loops pass only odd indexes.
     */
    static int[] rotationSin = new int[] {
        0, -34312, 58467, -65314, 52826, -24701, -10736, 42995, -62527, 63549,
        -45759, 14423, 21181, -50517, 64898, -60067, 37455, -3756, -31055, 56674,
        -65515, 54962, -28140, -7013, 40090, -61299, 64362, -48373, 18063, 17592,
        -48041, 64268
    };
    static int[] rotationCos = new int[] {
        65536, -55835, 29607, 5386, -38785, 60702, -64650, 49460, -19629, -16013,
        46915, -63929, 62018, -41748, 9120, 26207, -53777, 65428, -57710, 32909,
        1634, -35693, 59187, -65159, 51843, -23180, -12344, 44215, -62997, 63130,
        -44575, 12825
    };
    // Opening sparkle intro; the first call also vibrates
    boolean introDone;
    int introStep;

    /**
     * Centres the playfield in the widget. Example: a 176 by 208 widget gives originX (176 - 110)
     * / 2 - 1 = 32, originY (208 - 165) / 2 = 21, bottomY 186 and drawBottom 175. minX is -11 px
     * in 16.16, so a particle is dropped only once it is a whole block past the left edge, while
     * maxX and maxY drop it as soon as its top-left corner reaches the right or bottom edge.
     */
    public GameScreen2(int x, int y, int width, int height, Board board, GameScreen blocksGame) {
        this.messageShown = false;
        this.showPrompt = false;
        this.spriteFrame = 0;
        this.pulseStep = 0;
        this.pulseDir = 1;
        this.hitCount = 0;
        this.cellCount = 0;
        this.resetPending = false;
        this.introDone = false;
        this.introStep = 0;
        this.board = board;
        this.game = blocksGame;
        setSize(width, height);
        setPosition(x, y);
        setBackground(0, null);
        this.particles = new Vector();
        originX = (width - 110) / 2 - 1;
        originY = (height - 165) / 2;
        bottomY = originY + 165;
        drawX = originX;
        drawBottom = bottomY - 11; // blocks draw bottom-up from one block above bottomY
        minX = -720896;
        maxX = width << 16;
        maxY = height << 16;
        this.fontNames = new String[] { "defaultFont" };
    }

    @Override
    public final boolean handleEvent(int eventType, int param, Object data) {
        switch (eventType) {
        case 8192:
            this.buffer = Image.createImage(getWidth(), getHeight());
            return true;

        case 8193:
            this.particles.removeAllElements();
            this.buffer = null;
            return true;

        case 8196:
            // paintScreen draws through this.buffer, so this event needs an earlier 8192 with no
            // 8193 since.
            paintScreen((Graphics) data);
            return true;

        default:
            return false;
        }
    }

    /**
     * Stores the cell in slot cellCount and then advances; after slot 5 is written the count
     * returns to 0, so the next cell overwrites slot 0 and clearRecordedCells and the paused
     * overlay see only entries written since the wrap.
     */
    public final void recordCell(int column, int row) {
        this.cellColumns[this.cellCount] = column;
        this.cellRows[this.cellCount] = row;

        if (this.cellCount < 5) {
            this.cellCount++;
        } else {
            this.cellCount = 0;
        }
    }

    /**
     * Zeroes the board cell at each recorded position below cellCount, then empties the record.
     */
    public final void clearRecordedCells() {
        for (int index = 0; index < this.cellCount; ++index) {
            int column = this.cellColumns[index];
            int row = this.cellRows[index];
            this.board.cells[column][row] = 0;
        }

        this.cellCount = 0;
    }

    public final void restart() {
        this.hitCount = 0;
        this.game.startBombTimer();
    }

    /**
     * Each call counts one hit: the first two invalidate and return true, and the third clears the
     * recorded cells, resets the count and returns false without invalidating.
     */
    public final boolean updateBomb() {
        ++this.hitCount;

        if (this.hitCount >= 3) {
            clearRecordedCells();
            this.hitCount = 0;
            return false;
        } else {
            invalidate();
            return true;
        }
    }

    /**
     * Launches one particle from the top-left of a board cell in one of 16 random directions at 11
     * px per frame. Example: column 2, row 0 starts at drawX + 22, drawBottom; angle 7 gives dx 0
     * and dy -720896, rising 11 px per frame until gravity turns it.
     */
    public final void spawnParticle(int column, int row, short type) {
        int angle = Board.random.nextInt() & 15;
        int velocity = 720896; // 11 px/frame in 16.16 fixed point
        int startX = drawX + column * 11;
        int startY = drawBottom - row * 11;

        this.particles.addElement(new Particle() {
            {
                this.x = startX << 16;
                this.y = startY << 16;
                this.kind = type;
                this.rotated = false;
                if (this.rotated) {
                    this.dx = (int) (((long) velocity * rotationSin[angle]) >> 16);
                    this.dy = (int) (((long) (-velocity) * rotationCos[angle]) >> 16);
                } else {
                    this.dx = (int) (velocity * sinTable[angle] >> 16);
                    this.dy = (int) (-velocity * cosTable[angle] >> 16);
                }
            }
        });
    }

    /**
     * Walks the Vector backwards so removing an element does not shift the ones still to be
     * visited. Gravity is added only while dy is below 11 px per frame, so one step can overshoot:
     * dy 700000 becomes 790112 and then stays. There is no top bound, so a particle can rise above
     * the widget and fall back in. Returns whether any particles remain.
     */
    public final boolean updateParticles() {
        for (int index = this.particles.size() - 1; index >= 0; --index) {
            Particle particle = (Particle) this.particles.elementAt(index);
            particle.x += particle.dx;
            particle.y += particle.dy;
            if (particle.dy < 720896)
                particle.dy += 90112; // 1.375 px/frame² in 16.16 fixed point

            if (particle.x <= minX || particle.x >= maxX || particle.y >= maxY) {
                this.particles.removeElementAt(index);
            }
        }

        return this.particles.size() > 0;
    }

    /**
     * Every call advances introStep, but only steps 0, 3 and 6 fire bursts, so the three bursts
     * come three calls apart and later calls only count.
     */
    public final void startCelebration(int round) {
        // Only the first call after introDone is cleared vibrates and starts the bursts again.
        if (!this.introDone) {
            SoundManager.vibrate(1000);
            this.introDone = true;
            this.introStep = 0;
        }

        if (this.introStep == 0) {
            // Burst near the top centre
            int speedStep = 180224; // 2.75 px/frame in 16.16 fixed point
            // jitterX runs from -1 to 2, putting burstX at originX + 44 to originX + 77; jitterY
            // >> 1 maps -1, 0, 1, 2 to -1, 0, 0, 1, giving burstY originY + 33, 22, 22 or 11.
            int jitterX = (Board.random.nextInt() & 3) - 1;
            int burstX = originX + (55 + jitterX * 11);
            int jitterY = (Board.random.nextInt() & 3) - 1;
            int burstY = originY + (2 - (jitterY >> 1)) * 11;

            // Sixteen odd indexes from 31 down to 1 with two particles each make 32. noise from -1
            // to 2 gives speeds of 8.25 to 16.5 px per frame, and noise & 1 picks kind 16 for odd
            // noise (including -1) and 15 for even, the partner going at half speed.
            for (int index = 31; index >= 0; index -= 2) {
                int noise = (Board.random.nextInt() & 3) - 1;
                int speed = 720896 + noise * speedStep;
                addParticle(burstX, burstY, index, (short) 16, speed);
                addParticle(burstX, burstY, index, (short) (15 + (noise & 1)), speed >> 1);
            }
        } else if (this.introStep == 3) {
            // Burst in the middle rows
            int jitterX = Board.random.nextInt() & 3;
            // jitterX 0-3 puts burstX at originX + 22 to originX + 55; jitterY >> 1 is 0 or 1, so
            // burstY is originY + 55 or 66.
            int burstX = originX + (2 + jitterX) * 11;
            int jitterY = Board.random.nextInt() & 3;
            int burstY = originY + (5 + (jitterY >> 1)) * 11;
            int speedStep = 90112; // 1.375 px/frame in 16.16 fixed point

            for (int index = 31; index >= 0; index -= 2) {
                int noise = (Board.random.nextInt() & 3) - 1;
                int speed = 720896 + noise * speedStep;
                addParticle(burstX, burstY, index, (short) (15 + (noise & 1)), speed);
                addParticle(burstX, burstY, index, (short) 16, speed >> 1);
            }
        } else if (this.introStep == 6) {
            int speedStep = 90112; // 1.375 px/frame in 16.16 fixed point
            int jitterX = Board.random.nextInt() & 7;
            // jitter 0-7 plus 5 px puts burstX at originX + 16 to originX + 93, and burstY at
            // originY + 99 to 132.
            int burstX = originX + (1 + jitterX) * 11 + 5;
            int jitterY = Board.random.nextInt() & 7;
            int burstY = originY + ((jitterY >> 1) + 9) * 11;

            // Every index gets a half-speed particle, and the eight indexes with index & 3 == 1
            // (1, 5, up to 29) add a full-speed one, 24 particles in all.
            for (int index = 31; index >= 0; index -= 2) {
                int speed = 720896 + ((Board.random.nextInt() & 3) - 1) * speedStep;

                if ((index & 3) == 1)
                    addParticle(burstX, burstY, index, (short) 16, speed);

                addParticle(burstX, burstY, index, (short) 16, speed >> 1);
            }
        }

        ++this.introStep;
    }

    /**
     * Like spawnParticle but takes the start point, kind and speed from the caller, and uses the
     * 32-entry rotation tables indexed by the caller's loop index; the products are taken in long
     * because speeds such as 1081344 times 65536 exceed int.
     */
    private void addParticle(final int startX, final int startY, final int index, final short type, final int velocity) {
        Particle particle = new Particle() {
            {
                this.x = startX << 16;
                this.y = startY << 16;
                this.kind = type;
                this.rotated = true;
                if (this.rotated) {
                    this.dx = (int) ((long) velocity * rotationSin[index] >> 16);
                    this.dy = (int) ((long) (-velocity) * rotationCos[index] >> 16);
                } else {
                    this.dx = (int) (velocity * sinTable[index] >> 16);
                    this.dy = (int) (-velocity * cosTable[index] >> 16);
                }
            }
        };

        this.particles.addElement(particle);
    }

    /**
     * spriteFrame cycles 0, 1, 2; pulseStep starting at 0 goes 1, 2, 1, 0, 1, and so on, because
     * the direction flips when the new value reaches either end, keeping it a valid 0-2 frame
     * index for expandingBlocks.
     */
    public final void advanceAnimation() {
        ++this.spriteFrame;

        if (this.spriteFrame >= 3)
            this.spriteFrame = 0;

        this.pulseStep += this.pulseDir;

        if (this.pulseStep <= 0 || this.pulseStep >= 2)
            this.pulseDir = -this.pulseDir;
    }

    // Cycles cursorFrame through mode-specific wraparound range
    public final void animateCursor(int mode) {
        // The default mode uses frames 0-1, mode 1 frames 2-3, mode 2 frames 4-5 and mode 3 frames
        // 2-5; a frame below the new start is not reset but counts up to end first, so frame 1 in
        // mode 2 shows 2, 3, 4, 5, then 4.
        ++this.cursorFrame;
        int start = 0;
        int end = 2;
        switch (mode) {
        case 1:
            start = 2;
            end = 4;
            break;
        case 2:
            start = 4;
            end = 6;
            break;
        case 3:
            start = 2;
            end = 6;
            break;
        }
        if (this.cursorFrame >= end)
            this.cursorFrame = start;
    }

    public final void stepEffect() {
        ++this.animTick;
    }

    /**
     * Layers run in order: dirty columns into the buffer, buffer to screen, paused overlay,
     * highlights and cursor, particles, message, prompt. Everything after the blit is redrawn on
     * every call, so it reflects the current animation counters.
     */
    final void paintScreen(Graphics context) {
        short mask;
        if ((mask = this.board.dirtyColumns) != 0) {
            // Centres the board's actual columns within the 110 px field; 8 columns give originX +
            // (110 - 88) / 2 = originX + 11.
            drawX = originX + (110 - this.board.columnCount * 11) / 2;
            Graphics bufferContext = this.buffer.getGraphics();

            if (mask == Short.MAX_VALUE) { // all bits set: repaint the whole background
                paintBackground(bufferContext);
            } else {
                // Clip and paint only the dirty column runs
                int runX = drawX;
                int runY = originY;
                long clip = Widget.saveClip(bufferContext);
                // Adjacent dirty bits merge into one clip, so mask 0b1110 clips from drawX + 11
                // for 33 px. The for loop's own ++col then skips the bit that ended the run, which
                // the while loop already found clear.
                for (int col = 0; col < 10; ++col) {
                    if ((mask & 1 << col) != 0) {
                        int runW = 11;
                        int start = col;
                        ++col;
                        while (col < 10 && (mask & 1 << col) != 0) {
                            runW += 11;
                            ++col;
                        }
                        bufferContext.setClip(runX + start * 11, runY, runW, 165);
                        paintBackground(bufferContext);
                    }
                }
                Widget.restoreClip(bufferContext, clip);
            }

            int columnX = drawX;
            // The drop animation advances only during paints that have dirty columns, because this
            // whole section is skipped when the mask is 0.
            if (this.board.falling) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastTime;
                lastTime = now;

                // Each 50 ms of elapsed time lowers falling blocks by one block height; 120 ms
                // with an empty accumulator takes two 11 px steps and carries 20 ms.
                for (frameAccumulator += elapsed; frameAccumulator >= 50L; frameAccumulator -= 50L)
                    dropOffset -= 11;

                // Reaching or passing 0 clamps the offset and ends the fall for the whole board.
                if (dropOffset <= 0) {
                    dropOffset = 0;
                    this.board.falling = false;
                }
            }

            for (int column = 0; column < this.board.columnCount; ++column) {
                if ((mask & 1 << column) != 0) {
                    int row = drawBottom;
                    // Rows are drawn upward from drawBottom, 11 px per index; type 0 is empty and
                    // only leaves its gap.
                    for (int i = 0; i < this.board.columnHeights[column]; ++i) {
                        short type;
                        if ((type = this.board.getBlock(column, i)) != 0) {
                            int shiftedY = row;
                            // Falling blocks are drawn raised by dropOffset, which shrinks to 0
                            // as they land.
                            if (this.board.falling && this.board.isFalling(column, i))
                                shiftedY -= dropOffset;

                            bufferContext.drawImage(this.normalBlocks[type], columnX, shiftedY, Graphics.TOP | Graphics.LEFT);
                        }
                        row -= 11;
                    }
                }
                // columnX advances for every column, including clean ones, so x positions stay
                // aligned with column indexes.
                columnX += 11;
            }
            // Zeroing the mask after drawing keeps the next paint from redrawing the same columns.
            this.board.dirtyColumns = 0;
        }

        // This runs after the block pass, so the repainted background covers any blocks drawn into
        // the buffer in this call.
        if (this.resetPending)
            paintBackground(this.buffer.getGraphics());

        context.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // While paused, each recorded cell gets frame hitCount of the third special sprite row, so
        // hitCount must stay within 0-2.
        if (this.game.paused) {
            for (int index = 0; index < this.cellCount; ++index) {
                int cellX = drawX + this.cellColumns[index] * 11;
                int drawY = drawBottom - this.cellRows[index] * 11;
                context.drawImage(this.specialBlocks[2][this.hitCount], cellX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Bit 16384 of a cell puts it in this highlight layer, and its low four bits give the
        // block type.
        if (!this.game.animating && this.game.roundActive) {
            int blockX = drawX;

            for (int column = 0; column < this.board.columnCount; ++column) {
                int row = drawBottom;
                for (int i = 0; i < this.board.columnHeights[column]; ++i) {
                    short cell;
                    if (((cell = this.board.cells[column][i]) & 16384) != 0) {
                        short blockType;
                        // Types 7 and 8 animate through specialBlocks by spriteFrame; type 9 shows
                        // its normal sprite except when pulseStep is 2, when it shows
                        // specialBlocks[2][0]. Lower types use the hilite sprite, or the expanding
                        // sprite at frame pulseStep when bit 2048 is set.
                        if ((blockType = (short) (cell & 15)) >= 7) {
                            if (blockType != 9) {
                                context.drawImage(this.specialBlocks[blockType - 7][this.spriteFrame], blockX, row, Graphics.TOP | Graphics.LEFT);
                            } else if (this.pulseStep < 2) {
                                context.drawImage(this.normalBlocks[blockType], blockX, row, Graphics.TOP | Graphics.LEFT);
                            } else {
                                context.drawImage(this.specialBlocks[blockType - 7][0], blockX, row, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if ((cell & 2048) == 0) {
                            context.drawImage(this.hiliteBlocks[blockType], blockX, row, Graphics.TOP | Graphics.LEFT);
                        } else {
                            context.drawImage(this.expandingBlocks[blockType][this.pulseStep], blockX, row, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    row -= 11;
                }
                blockX += 11;
            }

            long clip = Widget.saveClip(context);
            // The 3 px offset centres the 17 px cursor frame over the 11 px cell: (17 - 11) / 2 =
            // 3.
            int cellX = drawX + this.board.cursorColumn * 11 - 3; // 3 for centre-padding
            int cellY = drawBottom - this.board.cursorRow * 11 - 3;
            // The clip limits the cursor strip to the one 17-px frame selected by cursorFrame.
            context.setClip(cellX, cellY, 17, 17);
            context.drawImage(this.cursorImage, cellX - this.cursorFrame * 17, cellY, Graphics.TOP | Graphics.LEFT);
            Widget.restoreClip(context, clip);
        }

        // One clip save covers both the particle and text layers and is restored at the very end.
        long clipState = Widget.saveClip(context);
        int count = this.particles.size();

        for (int index = 0; index < count; ++index) {
            Particle particle;
            int px = (particle = (Particle) this.particles.elementAt(index)).x >> 16;
            int py = particle.y >> 16;
            // Each particle's 11 by 11 box is intersected with the widget, and a box lying fully
            // outside is skipped instead of being drawn with an empty or negative clip.
            int left = px < 0 ? 0 : px;
            int top = py < 0 ? 0 : py;
            int right = px + 11;
            if (right > getWidth())
                right = getWidth();

            int bottom = py + 11;
            if (bottom > getHeight())
                bottom = getHeight();

            int clipW = right - left;
            int clipH = bottom - top;

            if (clipW > 0 && clipH > 0) {
                context.setClip(left, top, clipW, clipH);

                if (particle.kind >= 15) {
                    // Kinds 15 and 16 start one sparkle frame apart, so the two kinds twinkle out
                    // of step; lower kinds index explodingBlocks directly.
                    context.drawImage(this.sparkles[(particle.kind + this.animTick) % 3], px, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    context.drawImage(this.explodingBlocks[particle.kind], px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        if (this.messageShown) {
            BitmapFont font = BitmapFont.get(this.fontNames[0]);
            int fontHeight = font.getHeight() + 2;
            // The text is centred as if it had two extra lines: three lines with font height 10
            // (12 px rows) in a 208 px widget start at (208 - 60) / 2 + 10 = 84.
            int blockHeight = this.lines.length + 2;
            int mid = getWidth() / 2;
            int startY = (getHeight() - blockHeight * fontHeight) / 2 + font.getHeight();

            for (int index = 0; index < this.lines.length; ++index) {
                if (this.fontNames.length > 1) {
                    font = BitmapFont.get(this.fontNames[index]);
                    fontHeight = font.getHeight() + 2;
                }

                font.drawAligned(context, mid, startY, this.lines[index], 1, 4);
                startY += fontHeight;
            }
        }

        if (this.showPrompt) {
            BitmapFont font = BitmapFont.get("defaultFont");
            int fontHeight = font.getHeight() + 2;
            int blockHeight = this.lines.length;
            int mid = getWidth() / 2;
            // The prompt begins one row below where n rows centred in the widget would end,
            // clearing the message lines; lines must therefore be set even when only the prompt is
            // shown. French adds a second prompt line one row lower.
            int startY = (getHeight() - blockHeight * fontHeight) / 2 + (blockHeight + 1) * fontHeight;
            font.drawString(context, mid, startY, kor.getText(41), 1);

            if (kor.getLanguage().equals("fr")) {
                font.drawString(context, mid, startY + fontHeight, kor.getText(49), 1);
            }
        }

        Widget.restoreClip(context, clipState);
    }

    /**
     * Only stores the lines; nothing repaints until showMessage or another invalidate.
     */
    public final void setMessageLines(String[] newLines) {
        this.lines = newLines;
    }

    public final void showMessage() {
        this.messageShown = true;
        invalidate();
    }

    public final void hideMessage() {
        this.messageShown = false;
        invalidate();
    }

    /**
     * Stores the font names without repainting; see fontNames for how one name differs from
     * several.
     */
    public final void setMessageFonts(String[] newFontNames) {
        this.fontNames = newFontNames;
    }

    public final void hidePrompt() {
        this.showPrompt = false;
        invalidate();
    }

    /**
     * Flips the prompt and returns its new state, so repeated calls blink it.
     */
    public final boolean togglePrompt() {
        this.showPrompt = !this.showPrompt;
        invalidate();
        return this.showPrompt;
    }
}
