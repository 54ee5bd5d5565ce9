/*
 * Drives the main menu's entries with key presses on the running program and checks what each one
 * leaves behind: labels and prompt hints on screen, option flags and statistics stored in record 1
 * of blocks_prefs, sound and vibration side effects, and the platform request for the link. Every
 * test first returns to the main menu through a skin transition. Helpers read screens on the
 * display's event thread through Phone. The constants fix menu positions, and choose reaches them
 * by pressing DOWN, so it assumes the focus starts on the first item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The main menu's jobs: options, statistics, help, about, more games, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the exit test ends the program: its name sorts last
public class MenusTest {
	/**
	 * Positions in the main menu: Play is 0.
	 */
	static final int OPTIONS = 1, HELP = 2, MORE = 3, ABOUT = 4, EXIT = 5;
	/**
	 * Positions in the option menu. Vibration (3) and Done (5) are reached by one DOWN from the
	 * item before them.
	 */
	static final int STATS = 0, RESET = 1, SOUND = 2, TUTORIAL = 4;

	/**
	 * Phone.start launches the program only once per JVM, so each test brings itself back to the
	 * main menu before pressing keys.
	 */
	@Before
	public void startAtTheMainMenu() throws Exception {
		Phone.start();
		Phone.run(() -> kor.transition("menuMain", "skinMenu"));
		Phone.waitFor("menuMain");
	}

	/** Moves the focus down to the item and chooses it. */
	static void choose(int item) throws Exception {
		for (int i = 0; i < item; i++)
			Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
	}

	static String[] items(String screen) throws Exception {
		return Phone.call(() -> ((MenuScreen) kor.getScreen(screen)).items);
	}

	static String[] hints() throws Exception {
		return Phone.call(() -> ((MainMenu) kor.getScreen("menuPrompt")).hints);
	}

	/** Reads record 1 as a restarted program does; returns the option flags. */
	static int reload() throws Exception {
		// Zeroing the field first means the returned flags come from the stored record, not from
		// what the running game already held.
		return Phone.call(() -> {
			blocksGame.optionFlags = 0;
			blocksGame.loadPrefs(false);
			return (int) blocksGame.optionFlags;
		});
	}

	@Test
	public void optionsTogglesAreSavedAndTheMenuCloses() throws Exception {
		choose(OPTIONS);
		Phone.waitFor("menuOption");
		assertArrayEquals(new String[] {"Statistics", "Reset records", "Sound: On", "Vibration: On", "Tutorial: On",
				"Done"}, items("menuOption"));
		Phone.waitUntil(() -> SoundManager.currentSound != null, "the theme");

		choose(SOUND);
		Phone.waitUntil(() -> SoundManager.currentSound == null, "the theme to stop");
		// 25 is 16+8+1, holding the sound bit 0x10, vibration 8 and tutorial 1; turning sound off
		// leaves 9 in the record.
		assertEquals(25 & ~0x10, reload());
		// Focus is still on Sound, so FIRE turns it back on and the theme player starts again.
		Phone.key(Phone.FIRE);
		Phone.waitUntil(() -> SoundManager.currentSound == SoundManager.players.get("Theme"), "the theme again");
		assertEquals(25, reload());

		int[] vibrated = {0};
		// The emulator's static device is swapped for a proxy that adds up each vibrate duration
		// and passes every call on to the real device; the finally block puts the real one back
		// for the later steps.
		Field device = DeviceFactory.class.getDeclaredField("device");
		device.setAccessible(true);
		Device real = (Device) device.get(null);
		device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
			if (m.getName().equals("vibrate")) vibrated[0] += (Integer) a[0];
			return m.invoke(real, a);
		}));
		try {
			// DOWN moves to Vibration; turning it off stores 25 & ~8 = 17.
			Phone.key(Phone.DOWN, Phone.FIRE);
			assertEquals(25 & ~8, reload());
			Phone.key(Phone.FIRE);
			// Turning vibration back on must vibrate for 300 ms in total.
			Phone.waitUntil(() -> vibrated[0] == 300, "a 300 ms vibration");
			assertEquals(25, reload());
		} finally {
			device.set(null, real);
		}

		// DOWN moves to Tutorial; turning it off stores 25 & ~1 = 24, and the item's label changes
		// to Off.
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(25 & ~1, reload());
		assertArrayEquals(new String[] {"Statistics", "Reset records", "Sound: On", "Vibration: On", "Tutorial: Off",
				"Done"}, items("menuOption"));
		Phone.key(Phone.FIRE);
		assertEquals(25, reload());

		Phone.key(Phone.DOWN, Phone.FIRE); // Done
		Phone.waitFor("menuMain");
		// The main menu kept its focus on Options, so FIRE reopens that menu, which the right soft
		// key then closes.
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuOption");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");
	}

	@Test
	public void statisticsShowTheStoredStatsAndResetZeroesThem() throws Exception {
		// Seven big-endian ints and then one flag byte: classic score, round and clear, followed
		// by timed score, clear, round and level.
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(record);
		for (int stat : new int[] {1200, 7, 64, 3000, 100, 3, 5})
			out.writeInt(stat);
		out.writeByte(25);
		RecordStore.writeRecord("blocks_prefs", record.toByteArray(), 1);
		Phone.run(() -> blocksGame.loadPrefs(false));

		choose(OPTIONS);
		Phone.waitFor("menuOption");
		choose(STATS);
		Phone.waitFor("destText");
		assertEquals("Statistics", ((HelpScreen) Phone.current()).title);
		// Rounds show one more than stored (7 becomes 8, 3 becomes 4); scores, clears and the
		// level show as stored.
		assertEquals("[, , Classic mode, , Best score: 1200, Best round: 8, Best clear: 64, , Timed mode, , "
				+ "Best score: 3000, Best round: 4, Best clear: 100, Level: 5]", page());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuOption");

		choose(RESET);
		Phone.waitFor("menuPrompt");
		assertArrayEquals(new String[] {"Cannot be undone.", "Reset records?"}, hints());
		// The right soft key cancels. Focus stays on Reset, so FIRE reopens the prompt and the
		// second FIRE confirms.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuOption");
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuPrompt");
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuOption");
		// reload refills the fields from the record, so the sum is checked against what storage
		// now holds.
		reload();
		assertEquals(0, blocksGame.highScore + blocksGame.bestRound + blocksGame.bestClear + blocksGame.timedBestScore
				+ blocksGame.timedBestClear + blocksGame.timedBestRound + blocksGame.timedBestLevel);
	}

	static String page() throws Exception {
		// The text panel's wrapped lines as a list's toString, such as "[a, b]".
		return Phone.call(() -> ((TextPanel) kor.getScreen("destText.text")).lines.toString());
	}

	@Test
	public void aboutShowsTheTitleVersionAndText() throws Exception {
		choose(ABOUT);
		Phone.waitFor("destText");
		HelpScreen about = (HelpScreen) Phone.current();
		assertEquals("About", about.title);
		// The version line has a no-break space between the word and the number.
		assertArrayEquals(new String[] {"Version\u00a01.0.0"}, about.infoLines);
		assertTrue(page().startsWith("[A block-clearing puzzle:"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");
	}

	@Test
	public void helpAsksTheModeThenSwitchesAndScrollsItsPages() throws Exception {
		choose(HELP);
		Phone.waitFor("menuPrompt");
		// The right soft key backs out of the mode prompt. Help keeps the focus, so FIRE asks
		// again.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuPrompt");
		assertArrayEquals(new String[] {"Timed", "Classic"}, items("menuPrompt"));
		// DOWN selects Classic, the second item.
		Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("destText");
		HelpScreen help = (HelpScreen) Phone.current();
		assertEquals("< Classic >", help.title);
		// RIGHT and LEFT switch the page between the two modes.
		helpKey(help, Phone.RIGHT);
		assertEquals("< Timed >", help.title);
		helpKey(help, Phone.LEFT);
		assertEquals("< Classic >", help.title);

		TextPanel text = (TextPanel) kor.getScreen("destText.text");
		ScrollBar bar = (ScrollBar) kor.getScreen("destText.scroll");
		assertTrue(bar.contentSize > 0);
		// Each DOWN scrolls the text by 8, and the bar follows: two DOWNs reach 16 and one UP
		// returns to 8.
		helpKey(help, Phone.DOWN);
		helpKey(help, Phone.DOWN);
		assertEquals(16, text.position);
		assertEquals(16, bar.scrollPos);
		helpKey(help, Phone.UP);
		assertEquals(8, bar.scrollPos);
		// A word wider than the page keeps its letters, on a line of its own.
		String word = new String(new char[40]).replace('\0', 'W');
		Phone.run(() -> text.setText("A " + word + " b"));
		assertEquals("[A, " + word + ", b]", page());
		helpKey(help, Phone.SOFT_RIGHT);
		Phone.waitFor("menuPrompt");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");
	}

	/** A key on the help page, once the page takes keys again. */
	static void helpKey(HelpScreen help, int key) throws Exception {
		Phone.waitUntil(() -> help.keysEnabled, "the help page to take keys");
		Phone.key(key);
	}

	@Test
	public void moreGamesShowsTheAddressOrOpensTheLink() throws Exception {
		choose(MORE);
		Phone.waitFor("menuPrompt");
		// With no link attributes, the prompt offers only OK beside the address hints.
		assertArrayEquals(new String[] {"OK"}, items("menuPrompt"));
		assertArrayEquals(new String[] {" ", "More games at:", "WWW.EXAMPLE.COM"}, hints());
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuMain");

		// The emulator keeps the jad attributes in a private Manifest. Adding a link marked active
		// makes the entry offer to open it.
		Field field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		Manifest jad = (Manifest) field.get(MIDletBridge.getMicroEmulator());
		jad.getMainAttributes().putValue("moreGamesLink", "http://games.example.com");
		jad.getMainAttributes().putValue("activeMoreGamesLink", "true");
		StringBuffer requests = new StringBuffer();
		// Headless reports the platform request as a message whose text ends with the URL, and the
		// listener collects that text.
		Message.addListener((level, title, text, e) -> requests.append(text));
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuPrompt");
		assertArrayEquals(new String[] {"OK", "Cancel"}, items("menuPrompt"));
		Phone.key(Phone.FIRE);
		Phone.waitUntil(() -> requests.toString().endsWith("URL: http://games.example.com"), "the platform request");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");
		// Opening the link turns saving off (saveEnabled) until the next game starts; the other
		// tests of this class save options, so it is turned on again here.
		assertEquals(false, blocksGame.saveEnabled);
		blocksGame.saveEnabled = true;
	}

	@Test
	public void theExitPromptGoesBackOnNoAndEndsTheProgramOnYes() throws Exception {
		// The right soft key on the main menu opens the same exit prompt as the Exit item.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuPrompt");
		assertArrayEquals(new String[] {"Exit the game?"}, hints());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("menuMain");
		choose(EXIT);
		Phone.waitFor("menuPrompt");
		// DOWN then FIRE picks the second answer, which goes back to the menu.
		Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("menuMain");

		// Emptying record 1 means whatever is read back afterwards was written while exiting.
		RecordStore.writeRecord("blocks_prefs", new byte[0], 1);
		Phone.key(Phone.FIRE);
		Phone.waitFor("menuPrompt");
		// Pressed with a single call rather than Phone.key, which queues a second empty call
		// behind every key.
		Phone.run(() -> kor.canvas.keyPressed(Phone.FIRE));
		// Headless then starts its launcher in place of the program; the JVM goes on.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		byte[] saved = RecordStore.readRecord("blocks_prefs", 1);
		// Seven 4-byte stats plus the flag byte make 29 bytes, with the flags last at index 28.
		assertEquals(29, saved.length);
		assertEquals(blocksGame.optionFlags, saved[28]);
	}
}
