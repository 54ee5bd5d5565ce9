/*
 * Drives the kor screen manager through three Recorder screens, "a", "b" and "c", registered once
 * for the class. Each one appends its name, the event id, any data and, for ids 1024 and 2048, the
 * param to one shared log. Every test starts from "c". Work runs on the phone's event thread
 * through Phone.run and Phone.call. events() clears the log before the work and collects it after,
 * so each assertion sees only what that work caused. Timer, key-code and ImageLoader/Palette tests
 * act through kor or the loader and read back the log or pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules: navigation and its events, timers, key codes, PNG chunks. */
public class EngineTest {
	/**
	 * Read and cleared only inside Phone.run or Phone.call.
	 */
	static StringBuffer log = new StringBuffer();

	/** A screen that writes the events it gets into the log. */
	static class Recorder extends BaseScreen {
		public boolean handleEvent(int id, int param, Object data) {
			// Ids 4103 and 8196 are never logged, so the expected strings hold only the other
			// events.
			if (id != 4103 && id != 8196) log.append(getName()).append(id).append(data != null ? "(" + data + ")" : "")
					.append(id == 1024 || id == 2048 ? ":" + param : "").append(' ');
			// Every event is reported as handled.
			return true;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		for (String name : new String[] {"a", "b", "c"})
			kor.register(name, new Recorder());
	}

	@Before
	public void startFromScreenC() throws Exception {
		// Because "c" is current at the start, each test's first transition closes it first.
		Phone.run(() -> kor.transition("c", null));
	}

	/** The events that the work causes (on the event thread). */
	static String events(Runnable work) throws Exception {
		Phone.run(() -> {
			log.setLength(0);
			work.run();
		});
		// The log is read in a second call, after the work's own call has returned.
		return ticked();
	}

	/** The events logged since the last look. */
	static String ticked() throws Exception {
		return Phone.call(() -> {
			String events = log.toString().trim();
			log.setLength(0);
			return events;
		});
	}

	@Test
	public void navigationSendsOpenShowHideAndCloseEvents() throws Exception {
		// On transition the old screen gets 4099 then 4100, and the new one gets 4096 with its
		// data, then 4097 and 4098.
		assertEquals("c4099 c4100 a4096(1) a4097 a4098", events(() -> kor.transition("a", "1")));
		// showScreen gives "a" only 4099, not 4100, so goBack later brings it back with 4097 and
		// 4098 and no new 4096.
		assertEquals("a4099 b4096(2) b4097 b4098", events(() -> kor.showScreen("b", "2")));
		assertEquals("b4099 b4100 a4097 a4098", events(kor::goBack));
		assertEquals("a4099 a4100 c4096(3) c4097 c4098", events(() -> kor.replaceScreen("c", "3")));
		events(() -> kor.showScreen("a", null));
		// "a" sits over "c" here; transition closes both (c gets 4100 without a 4099), leaving one
		// history entry.
		assertEquals("a4099 a4100 c4100 b4096 b4097 b4098", events(() -> kor.transition("b", null)));
		assertEquals(1, kor.history.size());
		// The same screen twice: going back opens it again with the data it first had.
		events(() -> kor.showScreen("b", "again"));
		assertEquals("b4099 b4100 b4096 b4097 b4098", events(kor::goBack));
		// clearScreen closes "b" and leaves no current screen.
		assertEquals("b4099 b4100", events(kor::clearScreen));
		assertNull(Phone.current());
	}

	@Test
	public void closingAScreenRemovesItsWidgets() throws Exception {
		Widget w = new Recorder();
		events(() -> {
			kor.transition("a", null);
			((BaseScreen) kor.getScreen("a")).addWidget(w, "w");
		});
		assertSame(w, kor.getScreen("a.w"));
		// The widget gets 8193 when its screen closes, and after that its dotted name no longer
		// finds it.
		assertEquals("a4099 a4100 a.w8193 b4096 b4097 b4098", events(() -> kor.transition("b", null)));
		assertNull(kor.getScreen("a.w"));
	}

	@Test
	public void timersTickTheirTarget() throws Exception {
		Widget w = new Recorder();
		int[] ids = Phone.call(() -> {
			((BaseScreen) kor.getScreen("c")).addWidget(w, "w");
			// The targets are a screen, a widget by dotted name, and null; the log shows the null
			// one reaching the current screen "c".
			return new int[] {kor.createTimer("b", "t"), kor.createTimer("c.w", "t"), kor.createTimer(null, "t")};
		});
		Phone.run(() -> {
			log.setLength(0);
			kor.startTimer(ids[0], 0, 0);
			kor.startTimer(ids[1], 10, 0);
			kor.startTimer(ids[2], 20, 0);
			kor.startTimer(-1, 0, 0);
		});
		Thread.sleep(300);
		// The ticks arrive in the order of their delays: 0, 10, then 20 ms.
		assertEquals("b1024:" + ids[0] + " c.w1024:" + ids[1] + " c1024:" + ids[2], ticked());
		// A periodic timer ticks until stopped; a released one no longer starts.
		Phone.run(() -> kor.startTimer(ids[0], 0, 20));
		Thread.sleep(200);
		Phone.run(() -> kor.releaseTimer(ids[0]));
		String ticks = ticked();
		// A 20 ms period over 200 ms should tick often, but scheduling varies, so only a lower
		// bound of 3 is checked.
		if (ticks.split(" ").length < 3) fail("periodic timer ticked: " + ticks);
		Thread.sleep(100);
		// Once released, the timer gives no tick, neither at once nor 100 ms later.
		assertEquals("", events(() -> kor.startTimer(ids[0], 0, 0)));
		Thread.sleep(100);
		assertEquals("", ticked());
		// fireTimer delivers the tick within the call itself.
		assertEquals("c1024:" + ids[2], events(() -> kor.fireTimer(ids[2])));
	}

	@Test
	public void keysBecomeTheGameCodes() throws Exception {
		events(() -> kor.transition("a", null));
		String keys = events(() -> {
			for (int code : new int[] {'2', '8', '4', '6', '5', '1', '3', '0', '9', Phone.UP, Phone.DOWN,
					Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_RIGHT})
				kor.canvas.keyPressed(code);
		});
		// Digit and arrow pairs match: '2' and UP give 256, '8' and DOWN 16384, '4' and LEFT 1024,
		// '6' and RIGHT 4096, '5' and FIRE 2048. The soft keys send their own events, 2051 and
		// 2050, instead of 2048.
		assertEquals("a2048:256 a2048:16384 a2048:1024 a2048:4096 a2048:2048 a2048:128 a2048:512 a2048:64 "
				+ "a2048:32768 a2048:256 a2048:16384 a2048:1024 a2048:4096 a2048:2048 a2051 a2050", keys);
		// A static switch, so it is reset in finally to keep later tests on the default mapping.
		kor.softKeysSwapped = true;
		try {
			assertEquals("a2050 a2051", events(() -> {
				kor.canvas.keyPressed(Phone.SOFT_LEFT);
				kor.canvas.keyPressed(Phone.SOFT_RIGHT);
			}));
		} finally {
			kor.softKeysSwapped = false;
		}
	}

	@Test
	public void imageLoaderReadsChunksAndPaletteRewritesColours() throws Exception {
		ImageLoader font = new ImageLoader("font8x8-w.png");
		// The chunk type is passed as a 32-bit int; after one skipped byte, the next one must read
		// 8.
		DataInputStream chunk = font.openChunk(0x664F4E54);
		chunk.readUnsignedByte();
		assertEquals(8, chunk.readUnsignedByte());
		try {
			font.openChunk(0x504C5445);
			fail("a font strip has no palette");
		} catch (IOException expected) {
		}

		ImageLoader logo = new ImageLoader("jamdat.png");
		Palette palette = new Palette(logo);
		int[] before = new int[1];
		logo.load().getRGB(before, 0, 1, 0, 0, 1, 1);
		// Palette entries 0 to 19 are set to one colour. After apply(), a newly loaded image has
		// that colour at pixel (0,0), with alpha masked off.
		for (int i = 0; i < 20; i++)
			palette.setColor(i, 0x123456);
		palette.apply();
		Image after = logo.load();
		int[] pixel = new int[1];
		after.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0x123456, pixel[0] & 0xffffff);
	}
}
