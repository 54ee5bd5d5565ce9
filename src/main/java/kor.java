import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: one full-screen Canvas (Surface) and a static API for screens (by name, with a
 * history), timers, posted events, keys, painting and the text table. Keys, ticks, posted events,
 * navigation and painting all run on the display's event thread.
 */
public final class kor {
	public static MIDlet       midlet;
	public static Display      display;
	public static EventHandler handler;
	public static String       language      = "en";
	public static boolean      softKeysSwapped = false;

	static Surface   canvas;
	static Thread    eventThread;
	static Hashtable screens = new Hashtable();
	/** Open screens, bottom first: entries {screen, data it was opened with}. */
	static Vector    history = new Vector();
	static String[]  texts   = new String[0];
	static boolean   hidden;
	/** Repaints asked for; a paint that finds none new since the last one shows the last frame. */
	static int       repaints;

	static Timer     timer;
	static Vector    timerTargets = new Vector();
	/** Per timer id: its scheduled TimerTask, null when stopped, RELEASED once released. */
	static Vector    timerTasks   = new Vector();
	static final Object RELEASED  = new Object();

	static {
		String locale = System.getProperty("microedition.locale");
		if (locale != null && locale.length() >= 2) language = locale.substring(0, 2).toLowerCase();
	}

	/** Work that must run on the event thread: a tick, a posted event, navigation, a run() start. */
	static final class Job extends TimerTask {
		int kind;
		Object target;
		int id;
		int param;
		Object data;

		Job(int kind, Object target, int id, int param, Object data) {
			this.kind = kind;
			this.target = target;
			this.id = id;
			this.param = param;
			this.data = data;
		}

		public void run() {
			if (kind == 0) {
				// A timer's thread: the tick itself is handed to the event thread.
				display.callSerially(new Job(1, this, id, 0, null));
				return;
			}
			eventThread = Thread.currentThread();
			switch (kind) {
			case 1:
				if (timerTasks.elementAt(id) == target) deliverTick(id, ((Job) target).param == 0);
				break;
			case 2:
				EventHandler h = target == null ? getCurrentScreen() : getScreen((String) target);
				if (h != null) h.handleEvent(id, param, data);
				break;
			case 3:
				new Thread((BaseScreen) target).start();
				break;
			case 4:
				go(id, (String) target, data);
				break;
			case 5:
				systemEvent(id);
				break;
			}
		}
	}

	static final boolean onEventThread() {
		return Thread.currentThread() == eventThread;
	}

	// ///////////////////////////////////////////////////////////////////////
	// screens

	public static final void register(String name, BaseScreen screen) {
		screen.name = name;
		screens.put(name, screen);
	}

	/** A screen by name, or a widget of a screen by "screen.widget". */
	public static final Widget getScreen(String name) {
		int dot = name.indexOf('.');
		if (dot < 0) return (Widget) screens.get(name);
		BaseScreen screen = (BaseScreen) screens.get(name.substring(0, dot));
		return screen == null ? null : screen.getWidget(name.substring(dot + 1));
	}

	public static final BaseScreen getCurrentScreen() {
		return history.isEmpty() ? null : (BaseScreen) ((Object[]) history.lastElement())[0];
	}

	public static final boolean isCurrentDestination(String name) {
		BaseScreen current = getCurrentScreen();
		return current != null && current == screens.get(name);
	}

	/** Opens the screen over the current one, which stays open under it. */
	public static final void showScreen(String name, Object data) {
		navigate(0, name, data);
	}

	/** Closes the current screen and opens this one in its place. */
	public static final void replaceScreen(String name, Object data) {
		navigate(1, name, data);
	}

	/** Closes every open screen and opens this one alone. */
	public static final void transition(String name, Object data) {
		navigate(2, name, data);
	}

	/** Closes the current screen and shows the one under it. */
	public static final void goBack() {
		navigate(3, null, null);
	}

	/** Closes the current screen; none shows until the next one is opened. */
	public static final void clearScreen() {
		navigate(4, null, null);
	}

	/** Navigation runs on the event thread once the event that asks for it has been handled. */
	static final void navigate(int how, String name, Object data) {
		display.callSerially(new Job(4, name, how, 0, data));
	}

	static final void go(int how, String name, Object data) {
		if (display.getCurrent() != canvas()) display.setCurrent(canvas);
		BaseScreen current = getCurrentScreen();
		if (current != null) current.handleEvent(4099, 0, null);
		if (how == 2) {
			while (!history.isEmpty())
				closeTop();
		} else if (how != 0 && current != null) {
			closeTop();
		}
		if (name != null) {
			Object[] entry = new Object[] {screens.get(name), data};
			history.addElement(entry);
			open(entry);
		} else if (how == 3 && !history.isEmpty()) {
			Object[] entry = (Object[]) history.lastElement();
			BaseScreen screen = (BaseScreen) entry[0];
			if (screen.openedBy != entry) {
				// Closed since (it stood twice in the history): it opens again with its data.
				open(entry);
			} else {
				screen.handleEvent(4097, 0, null);
				screen.handleEvent(4098, 0, null);
			}
		}
		repaint();
	}

	static final void open(Object[] entry) {
		BaseScreen screen = (BaseScreen) entry[0];
		// Open already, lower in the history: it is closed there first.
		if (screen.openedBy != null) close(screen);
		screen.openedBy = entry;
		if (screen.getWidth() == 0) screen.setSize(getScreenWidth(), getScreenHeight());
		screen.handleEvent(4096, 0, entry[1]);
		screen.handleEvent(4097, 0, null);
		screen.handleEvent(4098, 0, null);
		display.callSerially(new Job(3, screen, 0, 0, null));
	}

	static final void closeTop() {
		Object[] entry = (Object[]) history.lastElement();
		history.removeElementAt(history.size() - 1);
		BaseScreen screen = (BaseScreen) entry[0];
		if (screen.openedBy != null) close(screen);
	}

	static final void close(BaseScreen screen) {
		screen.openedBy = null;
		screen.handleEvent(4100, 0, null);
		while (!screen.widgets.isEmpty())
			screen.removeWidget((Widget) screen.widgets.lastElement());
	}

	/** The Exit prompt's yes: the program ends after event 33009. */
	public static final void startGame() {
		handler.handleEvent(33009, 0, null);
		midlet.notifyDestroyed();
	}

	/** 256 pause and 257 resume, to the current screen; each only once in a row. */
	static final void systemEvent(int id) {
		if (!onEventThread()) {
			display.callSerially(new Job(5, null, id, 0, null));
			return;
		}
		if ((id == 256) == hidden) return;
		hidden = id == 256;
		BaseScreen current = getCurrentScreen();
		if (current != null) current.handleEvent(id, 0, null);
	}

	// ///////////////////////////////////////////////////////////////////////
	// events and timers

	/** Delivers the event later, on the event thread; a null target is the current screen. */
	public static final void postEvent(String target, int id, int param, Object data) {
		display.callSerially(new Job(2, target, id, param, data));
	}

	/** Screens create timers on their loading threads too, hence synchronized. */
	public static final synchronized int createTimer(String target, String name) {
		timerTargets.addElement(target);
		timerTasks.addElement(null);
		return timerTasks.size() - 1;
	}

	/** Ticks after delay ms, then every period ms; period 0 ticks once. */
	public static final void startTimer(int id, long delay, long period) {
		if (id < 0 || id >= timerTasks.size() || timerTasks.elementAt(id) == RELEASED) return;
		stopTimer(id);
		if (timer == null) timer = new Timer();
		Job task = new Job(0, null, id, (int) period, null);
		timerTasks.setElementAt(task, id);
		if (period > 0)
			timer.schedule(task, delay, period);
		else
			timer.schedule(task, delay);
	}

	public static final void stopTimer(int id) {
		if (id < 0 || id >= timerTasks.size() || timerTasks.elementAt(id) == RELEASED) return;
		Object task = timerTasks.elementAt(id);
		if (task != null) ((TimerTask) task).cancel();
		timerTasks.setElementAt(null, id);
	}

	public static final void releaseTimer(int id) {
		stopTimer(id);
		if (id >= 0 && id < timerTasks.size()) timerTasks.setElementAt(RELEASED, id);
	}

	/** Stops every timer of that target. */
	public static final void cancelTimers(String target) {
		for (int i = 0; i < timerTargets.size(); i++)
			if (target.equals(timerTargets.elementAt(i))) stopTimer(i);
	}

	/** A tick now. */
	public static final void fireTimer(int id) {
		if (id >= 0 && id < timerTasks.size()) deliverTick(id, false);
	}

	static final void deliverTick(int id, boolean once) {
		if (once) timerTasks.setElementAt(null, id);
		String target = (String) timerTargets.elementAt(id);
		Widget w = target == null ? getCurrentScreen() : getScreen(target);
		if (w != null) w.handleEvent(1024, id, null);
	}

	// ///////////////////////////////////////////////////////////////////////
	// the canvas

	static final Surface canvas() {
		if (canvas == null) canvas = new Surface();
		return canvas;
	}

	public static final int getScreenWidth() {
		return canvas().getWidth();
	}

	public static final int getScreenHeight() {
		return canvas().getHeight();
	}

	public static final void repaint() {
		repaints++;
		canvas().repaint();
	}

	public static final void serviceRepaints() {
		canvas().serviceRepaints();
	}

	/** The phone's screen: keys, pause and resume, painting. */
	static final class Surface extends Canvas {
		Image frame;
		int painted;

		Surface() {
			setFullScreenMode(true);
		}

		protected final void keyPressed(int code) {
			eventThread = Thread.currentThread();
			BaseScreen current = getCurrentScreen();
			if (current == null) return;
			if (code == -6 || code == -7) {
				current.handleEvent((code == -7) != softKeysSwapped ? 2050 : 2051, 0, null);
				return;
			}
			int param = 0;
			if (code >= '0' && code <= '9') {
				param = 1 << (6 + code - '0');
			} else {
				switch (getGameAction(code)) {
				case UP:    param = 256;   break;
				case DOWN:  param = 16384; break;
				case LEFT:  param = 1024;  break;
				case RIGHT: param = 4096;  break;
				case FIRE:  param = 2048;  break;
				}
			}
			current.handleEvent(2048, param, null);
		}

		protected final void hideNotify() {
			systemEvent(256);
		}

		protected final void showNotify() {
			systemEvent(257);
		}

		/**
		 * Draws the current screen into a frame that keeps what earlier paints left: background,
		 * widgets, 4103, then the soft-key bar. A screen smaller than the canvas (a prompt) is
		 * drawn over the screens under it. A paint with no repaint asked for since the last one
		 * (serviceRepaints has already drawn it) shows the frame as it is.
		 */
		protected final void paint(Graphics g) {
			eventThread = Thread.currentThread();
			if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
				frame = Image.createImage(getWidth(), getHeight());
			} else if (painted == repaints) {
				g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			painted = repaints;
			Graphics f = frame.getGraphics();
			int first = history.size() - 1;
			while (first > 0 && !covers((BaseScreen) ((Object[]) history.elementAt(first))[0]))
				first--;
			for (int i = Math.max(first, 0); i < history.size(); i++)
				paintScreen(f, (BaseScreen) ((Object[]) history.elementAt(i))[0]);
			if (!history.isEmpty() && MessageBox.getInstance() != null) MessageBox.getInstance().paint(f);
			g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		final boolean covers(BaseScreen s) {
			return s.x <= 0 && s.y <= 0 && s.x + s.width >= getWidth() && s.y + s.height >= getHeight();
		}

		final void paintScreen(Graphics f, BaseScreen screen) {
			f.translate(screen.x, screen.y);
			f.setClip(0, 0, screen.width, screen.height);
			if (screen.backgroundMode == 3 && screen.background != null)
				f.drawImage(screen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < screen.widgets.size(); i++) {
				Widget w = (Widget) screen.widgets.elementAt(i);
				f.setClip(0, 0, screen.width, screen.height);
				f.clipRect(w.x, w.y, w.width, w.height);
				f.translate(w.x, w.y);
				if (w.backgroundMode == 3 && w.background != null)
					f.drawImage(w.background, 0, 0, Graphics.TOP | Graphics.LEFT);
				w.handleEvent(8196, 0, f);
				f.translate(-w.x, -w.y);
			}
			f.setClip(0, 0, screen.width, screen.height);
			screen.handleEvent(4103, 0, f);
			f.translate(-screen.x, -screen.y);
			f.setClip(0, 0, getWidth(), getHeight());
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// data and media

	/** Reads the text table: lines "id=text", UTF-8. */
	public static final void loadData() {
		Vector lines = new Vector();
		int max = 0;
		try {
			InputStreamReader in = new InputStreamReader(AssetLoader.openStream("/text.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				if (c == '\n' || c < 0) {
					int eq = line.toString().indexOf('=');
					if (eq > 0) {
						int id = Integer.parseInt(line.toString().substring(0, eq).trim());
						lines.addElement(new Object[] {new Integer(id), line.toString().substring(eq + 1)});
						max = Math.max(max, id);
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c >= 0);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] table = new String[max + 1];
		for (int i = 0; i < lines.size(); i++) {
			Object[] entry = (Object[]) lines.elementAt(i);
			table[((Integer) entry[0]).intValue()] = (String) entry[1];
		}
		texts = table;
	}

	public static final String getText(int id) {
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	public static final String getLanguage() {
		return language;
	}

	public static final void loadMedia() {
		new SoundManager();
	}
}
