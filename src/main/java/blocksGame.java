/*
 * Starts up and saves the game: handleEvent takes startup events that register fonts, sounds,
 * screens and prebuilt images, advancing a shared ProgressBar as it goes, and later events turn
 * saving on and trigger it. Statistics and option bits live in static fields written as record 1
 * of the "blocks_prefs" store, while record 2 holds what the game's saveState writes. The static
 * saveEnabled flag guards both writes: loads and saves clear it while they run, and saving resumes
 * only when a load finishes or the 33008 event sets it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class blocksGame implements EventHandler {
   static boolean            initialized   = true;

	public static int           highScore;
	public static int           bestRound;
	public static int           bestClear;
	public static int           timedBestScore;
	public static int           timedBestClear;
	public static int           timedBestRound;
	public static int           timedBestLevel;
   public static int           level         = 0;
   public static int           round         = 0;
   public static int           score         = 0;
   /**
    * Bit 0x10 turns both effects and music on and bit 8 turns on vibration, as read in the 32815
    * case; bits 4 and 2 are cleared by resetStats and when no game state can be read. The default
    * 25 has bits 0x10, 8 and 1 set.
    */
   public static byte          optionFlags   = 25;
  	public static boolean       saveEnabled   = false;
	static boolean              paused        = false;
	static GameScreen           game;

	ProgressBar                 splash;

	public static final int getScore()                {return score;}
	public static final int getRound()                {return round;}
	public static final int getLevel()                {return level;}
	public static final void setScore(int value)      {score = value;}
	public static final void setRound(int value)      {round = value;}
	public static final void setLevel(int value)      {level = value;}
	public static final void resetSession()           {score = round = level = 0;}

	public static final void resetStats() {
		// Zeroes every stored best but changes only bits 4 and 2 of optionFlags, so the sound and
		// vibration bits survive a reset.
		highScore = bestRound = timedBestScore = timedBestClear = timedBestRound = timedBestLevel = bestClear = 0;
		optionFlags &= ~4;
		optionFlags &= ~2;
	}

	// /////////////////////////////////////////////////////////////////////////

	public static final void loadPrefs(boolean showLoader) {
		// saveEnabled gates savePrefs and saveGameState: while it is false, both skip
		// writing.
		saveEnabled = false;
		try {
			byte prefs[];

			// Record 1 holds seven ints then one byte, 29 bytes, in the same order savePrefs
			// writes them. A missing record, or a short one that makes a read throw EOFException,
			// lands in the catch, which writes a fresh zeroed record.
			if ((prefs = RecordStore.readRecord("blocks_prefs", 1)) == null) throw (new IOException());

			DataInputStream in;
			in = new DataInputStream(new ByteArrayInputStream(prefs));

			highScore = in.readInt();
			bestRound = in.readInt();
			bestClear = in.readInt();
			timedBestScore = in.readInt();
			timedBestClear = in.readInt();
			timedBestRound = in.readInt();
			timedBestLevel = in.readInt();
			optionFlags = in.readByte();

			in.close();

		} catch (IOException ex) {
			ex.printStackTrace();

			resetStats();

			// Saving is allowed here, so that the reset record is written.
			saveEnabled = true;
			savePrefs();
		}
		// Reached on both the normal path and the IOException path.
		saveEnabled = true;
	}

	public static final void loadGameState(boolean showLoader) {
		saveEnabled = false;
		try {
			byte gameState[];

			if ((gameState = RecordStore.readRecord("blocks_prefs",
					2)) == null) throw (new IOException());

			DataInputStream in;
			in = new DataInputStream(new ByteArrayInputStream(gameState));

			// Record 2 of the same store holds the game state. With showLoader the transition is
			// requested first, then the stream goes to destPreloader, a ThemeLoader, which keeps
			// it in its input field for its run method to pass on with event 4101.
			if (showLoader) {
				kor.transition("destPreloader", "destGame");
				kor.getScreen("destPreloader").handleEvent(
						1073741825, 0, in);
			}

			in.close();

		} catch (IOException ex) {
			// Without a readable game state, bits 4 and 2 of optionFlags are cleared, the same
			// bits resetStats clears.
			optionFlags &= ~4;
			optionFlags &= ~2;
		}
		saveEnabled = true;
	}

	public static final void savePrefs() {
		if (saveEnabled) {
			// Cleared during the write so that a nested save cannot start, and set again
			// afterwards whether or not an IOException was thrown.
			saveEnabled = false;
			try {
				ByteArrayOutputStream buf;
				DataOutputStream out;

				buf = new ByteArrayOutputStream();
				out = new DataOutputStream(buf);

				out.writeInt(highScore);
				out.writeInt(bestRound);
				out.writeInt(bestClear);
				out.writeInt(timedBestScore);
				out.writeInt(timedBestClear);
				out.writeInt(timedBestRound);
				out.writeInt(timedBestLevel);
				out.writeByte(optionFlags);

				out.close();

				// The byte layout must match the reads in loadPrefs, or later loads will read
				// fields out of place.
				RecordStore.writeRecord("blocks_prefs", buf.toByteArray(),
						1);

			} catch (IOException ex) {
			}

			saveEnabled = true;
		}
	}

	public static final void saveGameState() {
		if (saveEnabled) {
			saveEnabled = false;
			try {
				ByteArrayOutputStream buf;
				DataOutputStream out;

				buf = new ByteArrayOutputStream();
				out = new DataOutputStream(buf);

				// Game state is written only while the game has lives left or is in timed mode;
				// otherwise an empty buffer is written to record 2.
				if (game != null && (game.lives > 0 || GameScreen.timedMode))
					game.saveState(out);

				out.close();

				RecordStore.writeRecord("blocks_prefs", buf.toByteArray(),
						2);

			} catch (IOException ex) {
			}

			saveEnabled = true;
		}
	}

	/**
	 * Each call checks and restores saveEnabled by itself, so the game state save still runs after
	 * the prefs save.
	 */
	public static final void saveAll() {
		savePrefs();
		saveGameState();
	}

	// ///////////////////////////////////////////////////////////////////////////

	public final void paint(Graphics g) {
		// Paint some kind of splash screen!

		g.drawImage(ImageLoader.getImage("imageSplash"), 0, 0, Graphics.TOP | Graphics.LEFT);
		if (kor.language.equals("fr")) {
			g.drawImage(new ImageLoader("/copyright-fr.png").load(), 50, 196, 0);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////

	public final void loadMenuSkin() {
		NinePatch np;
		Image img;

		np = new NinePatch();
		np.setImage(new ImageLoader("bgmenu-w.png").load());
		// With bottom inset 0 no bottom row is drawn, so the center rows reach the bottom of the
		// screen. The panel is rendered once into a screen-sized mutable image and kept as BGMenu.
		np.setInsets(25, 24, 25, 0);

		img = Image.createImage(kor.getScreenWidth(), kor.getScreenHeight());
		np.renderTo(img);
		ImageLoader.put("BGMenu", img);

		img = new ImageLoader("scroll-w.png").load();
		int w = img.getWidth();
		int h = img.getHeight();

		// The top and bottom 12 rows of the scroll image become the up and down arrows; for
		// example a 60-high image puts scrDown at row 48 and leaves rows 12 to 47 for the middle.
		ImageLoader.put("scrUp", Image.createImage(img, 0, 0, w, 12,
				Sprite.TRANS_NONE));
		ImageLoader.put("scrDown", Image.createImage(img, 0, h - 12, w, 12,
				Sprite.TRANS_NONE));

		np = new NinePatch();
		// In that example the 36-row middle becomes a panel with 6-row top and bottom caps and a
		// 24-row repeating center. It is registered instead of pre-rendered, so it can be painted
		// at any height.
		np.setImage(Image.createImage(img, 0, 12, w, h - 24, Sprite.TRANS_NONE));
		np.setInsets(0, 6, 0, 6);

		NinePatch.registerPanel("tmpScr", np);
		ImageLoader.put("smlLogo", new ImageLoader("smallLogo-w.png").load());
	}

	// ///////////////////////////////////////////////////////////////////////////

	public final void loadPopupSkin() {
		NinePatch np;

		np = new NinePatch();
		np.setImage(new ImageLoader("bgpop-w.png").load());
		np.setInsets(23, 10, 23, 10);

		// Registered unrendered so prompts of any size can be painted from it.
		NinePatch.registerPanel("bgPrompt", np);
	}

	// ///////////////////////////////////////////////////////////////////////////

	public final void loadBackgroundSkin() {
		NinePatch np;
		Image img;

		np = new NinePatch();
		np.setImage(new ImageLoader("bgtile-w.png").load());
		// Left 24, top 40, right 63 and bottom 0: the tile's center rows repeat down to the
		// screen's bottom edge.
		np.setInsets(24, 40, 63, 0);

		img = Image.createImage(kor.getScreenWidth(), kor.getScreenHeight());
		np.renderTo(img);
		ImageLoader.put("imageBG", img);
	}

	// ///////////////////////////////////////////////////////////////////////////

	// Cuts 11x11 frames from one row of the sheet; slot 0 is left empty
	public final Image[] splitFrames(Image img, int count, int y) {
		Image frames[] = new Image[count];
		Graphics g;

		int x = 0;

		for (int i = 1; i < frames.length; i++) {
			frames[i] = Image.createImage(11, 11);
			g = frames[i].getGraphics();

			// Drawing the sheet at a negative offset onto an 11x11 image copies one cell: frame i
			// gets column i - 1, and y selects row -y / 11, so y = -22 reads row 2.
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			x -= 11;
		}
		return frames;
	}

	public final void loadGameImages() {
		ImageLoader loader;
		Image sheet;
		Image images[][];
		Graphics g;

		loader = new ImageLoader("wild-w.png");
		ImageLoader.put("imageWild", loader.load());

		loader = new ImageLoader("heart-w.png");
		ImageLoader.put("imageHeart", loader.load());

		loader = new ImageLoader("block-w.png");
		ImageLoader.put("imageBlock", loader.load());

		// Event 1073741825 moves the splash bar on; its argument rises through the load, 92 here,
		// and reaches 100 in the 32815 case.
		splash.handleEvent(1073741825, 92, null);

		// Timer image ...
		loader = new ImageLoader("timeBG-w.png");
		sheet = loader.load();

		int w = sheet.getWidth();
		// The timer sheet holds three equal bands stacked vertically; integer division drops
		// leftover rows, so a height of 31 gives 10-row bands at y 0, 10 and 20.
		int h = sheet.getHeight() / 3;

		ImageLoader.put("timerBlue", Image.createImage(sheet, 0, 0, w, h,
				Sprite.TRANS_NONE));
		ImageLoader.put("timerRed", Image.createImage(sheet, 0, h, w, h,
				Sprite.TRANS_NONE));
		ImageLoader.put("timerBlack", Image.createImage(sheet, 0, h * 2, w, h,
				Sprite.TRANS_NONE));

		// Text background ...
		loader = new ImageLoader("blockpopup-w.png");
		ImageLoader.put("blockTextBg", loader.load());

		splash.handleEvent(1073741825, 94, null);

		// block pieces sheet
		loader = new ImageLoader("pieces-w.png");
		sheet = loader.load();

		loader = new ImageLoader("cursor-w.png");
		ImageLoader.put("cursor", loader.load());

		// split out the images into bigger arrays ...

		ImageLoader.put("blocks_normal", splitFrames(sheet, 15, 0));
		ImageLoader.put("blocks_hilited", splitFrames(sheet, 7, -22));
		ImageLoader.put("blocks_exploding", splitFrames(sheet, 15, -11));

		splash.handleEvent(1073741825, 96, null);

		// x starts at -66, so the special highlights begin at column 6; each of the 8 columns
		// gives three frames from rows 2, 3 and 4.
		int x = -66, y = -22;
		images = new Image[8][3];

		for (int i = 0; i < 8; i++) {
			y = -22;
			for (int j = 0; j < 3; j++) {
				images[i][j] = Image.createImage(11, 11);
				g = images[i][j].getGraphics();

				g.drawImage(sheet, x, y, Graphics.TOP | Graphics.LEFT);
				y -= 11;
			}
			x -= 11;
		}
		ImageLoader.put("blocks_hilited_special", images);

		splash.handleEvent(1073741825, 98, null);


		
		// For rows 1 to 6, frames 1 and 2 come from columns 0 to 5 of sheet rows 3 and 4; row 0 of
		// the array stays null.
		x = 0;
		y = -33;
		images = new Image[7][3]; // first frame of each row is taken from blocks_hilited

		for (int i = 1; i < 7; i++) {
			y = -33;
			// Reads frame i back from the strip stored above, so blocks_hilited must be put before
			// this loop.
			images[i][0] = ImageLoader.loadStrip("blocks_hilited")[i];

			for (int j = 1; j < 3; j++) {
				images[i][j] = Image.createImage(11, 11);
				g = images[i][j].getGraphics();

				g.drawImage(sheet, x, y, Graphics.TOP | Graphics.LEFT);
				y -= 11;
			}
			x -= 11;
		}
		ImageLoader.put("blocks_expanding", images);

		splash.handleEvent(1073741825, 99, null);

		loader = new ImageLoader("twinkle-w.png");

		SpriteSheet2 s = new SpriteSheet2(loader);
		Image frames[] = new Image[3];
		for (int i = 0; i < 3; i++)
			frames[i] = s.getFrame(i);

		ImageLoader.put("sparkles", frames);
		
		loader = new ImageLoader("slivers-w.png");
		ImageLoader.put("slivers", loader.load());
		
		loader = new ImageLoader("pieces-w.png");
		ImageLoader.put("pieces", loader.load());
		

		// Requests a collection after the many temporary images made above.
		System.gc();
	}

	public final boolean handleEvent(int id, int param, Object data) {
		MessageBox alert;

		switch (id) {
		case 32768:
			// Saves stay disabled until the 33008 case sets saveEnabled again.
			saveEnabled = false;
			return false;

		case 32769:
			return true;

		case 32770:
			BitmapFont.register("defaultFont", new BitmapFont(new ImageLoader(
					"font8x8-w.png")));
			ImageLoader.put("imageSplash", new ImageLoader("bb_title-w.png").load());

			// splash stays null until this case runs, and the later loading cases call it.
			splash = new ProgressBar(140);
			splash.setPosition((kor.getScreenWidth() - splash.getWidth()) / 2,
					kor.getScreenHeight() / 2);
			return true;

		case 32772:
			// The splash is painted once into the given Graphics, its image is released, and the
			// progress bar is added to the current screen as the "load" widget.
			paint((Graphics) data);
			ImageLoader.release("imageSplash");

			kor.getCurrentScreen().addWidget(splash, "load");

			kor.repaint();

			return true;

		case 32800:

			// These names are the ones transitions use, such as destPreloader and destGame in
			// loadGameState and menuMain in the 33008 case.
			kor.register("destGame", new GameScreen());
			kor.register("destOutcome", new GameOverScreen());
			kor.register("menuMain", new MainMenu2(0));
			splash.handleEvent(1073741825, 70, null);

			kor.register("menuOption", new OptionsMenu(0));
			kor.register("menuPrompt", new MainMenu(1));

			kor.register("destText", new HelpScreen());

			kor.register("destPreloader", new ThemeLoader());
			splash.handleEvent(1073741825, 80, null);

			return true;

		case 32801:
			BitmapFont.register("scoreFont", new BitmapFont(
					new ImageLoader("font7x7-w.png")));
			BitmapFont.register("selectedFont", new BitmapFont(
					new ImageLoader("font9x16-w.png")));

			splash.handleEvent(1073741825, 10, null);

			SoundManager.load("EarnWild", "earnwild.mid", "audio/midi", false);
			SoundManager.load("DropWild", "dropwild.mid", "audio/midi", false);
			SoundManager.load("Clear1", "clear1.mid", "audio/midi", false);
			SoundManager.load("Clear2", "clear2.mid", "audio/midi", false);
			SoundManager.load("Clear3", "clear3.mid", "audio/midi", false);
			SoundManager.load("Clear5", "clear5.mid", "audio/midi", false);
			SoundManager.load("Clear10", "clear10.mid", "audio/midi", false);

			splash.handleEvent(1073741825, 20, null);

			SoundManager
					.load("Clear15", "clear15.mid", "audio/midi", false);
			SoundManager.load("Heart", "heart.mid", "audio/midi", false);

			SoundManager.load("Imperfect", "imperfect.mid",
					"audio/midi", false);

			SoundManager.load("Perfect", "perfect.mid", "audio/midi",
					false);
			SoundManager.load("counter", "count1_1.mid",
					"audio/midi", false);
			SoundManager.load("GameOver", "gameover.mid", "audio/midi",
					false);
			SoundManager.load("NewRecord", "newrecord.mid",
					"audio/midi", false);
			SoundManager.load("Start", "gamestart.mid", "audio/midi",
					false);

			splash.handleEvent(1073741825, 30, null);

			SoundManager.load("Falling", "f3.mid", "audio/midi", false);
			SoundManager.load("Ready", "ready3a.mid", "audio/midi", false);
			SoundManager.load("Ready2", "ready3a.mid", "audio/midi", false);
			SoundManager.load("Go", "ready3b.mid", "audio/midi", false);
			SoundManager.load("TimeUp", "time-up.mid", "audio/midi", false);
			SoundManager.load("Alarm", "alarm.mid", "audio/midi", false);

			splash.handleEvent(1073741825, 40, null);

			return true;

		case 32803:
			alert = new MessageBox();

			alert.setIcon(new ImageLoader("bottom-w.png").load());

			splash.handleEvent(1073741825, 50, null);

			alert.setFontName("scoreFont");
			alert.setAlign(1);
			alert.setMargin(6, 1);
			alert.lockHeight();
			alert.layout();

			splash.handleEvent(1073741825, 60, null);

			return true;

		case 32815:
			// Skins load before the game images, and loadPrefs runs before the sound settings
			// because those read optionFlags, which loadPrefs fills in.
			loadBackgroundSkin();
			loadMenuSkin();
			loadPopupSkin();

			splash.handleEvent(1073741825, 90, null);

			loadGameImages();

			// Set preferences based on flags

			loadPrefs(false);
			SoundManager.setEffectsEnabled((optionFlags & 0x10) != 0);
			SoundManager.setMusicEnabled((optionFlags & 0x10) != 0);
			SoundManager.setVibrationEnabled((optionFlags & 8) != 0);

			splash.handleEvent(1073741825, 100, null);
			// The bar reaches 100 and is then dismissed, ending the loading display.
			splash.dismiss();

			return true;

		case 33008:
			kor.transition("menuMain", "skinMenu");
			// Saving is turned on only after the switch to the main menu has been requested.
			saveEnabled = true;
			return true;

		case 33009:
			if (saveEnabled) {
				// With a game both prefs and game state are saved; with none only prefs are
				// written, so record 2 is left as it was.
				if (game != null)
					saveAll();
				else
					savePrefs();
			}
			return true;
		}
		return false;
	}

}
