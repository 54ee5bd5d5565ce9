import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A screen: its widgets in the order added, the two soft-key labels and a run() that kor starts on
 * a thread of its own once the screen has been opened.
 */
public class BaseScreen extends Widget implements Runnable {
	Vector widgets = new Vector();
	/** The history entry that opened the screen, null while it is closed. */
	Object[] openedBy;
	String rightSoftKey;
	String leftSoftKey;
	boolean softKeys;
	Image buffer;

	public void run() {
	}

	public final void addWidget(Widget widget, String name) {
		widget.parent = this;
		widget.name = name;
		widgets.addElement(widget);
		widget.handleEvent(8192, 0, null);
		invalidate();
	}

	final void removeWidget(Widget widget) {
		if (widgets.removeElement(widget)) {
			widget.handleEvent(8193, 0, null);
			widget.parent = null;
			invalidate();
		}
	}

	final Widget getWidget(String name) {
		for (int i = 0; i < widgets.size(); i++) {
			Widget w = (Widget) widgets.elementAt(i);
			if (w.name.equals(name)) return w;
		}
		return null;
	}

	/** Right soft key label (event 2050). */
	public final void setTitle(String label) {
		rightSoftKey = label;
		invalidate();
	}

	/** Left soft key label (event 2051). */
	public final void setStatusText(String label) {
		leftSoftKey = label;
		invalidate();
	}

	public final String getRightSoftKey() {return rightSoftKey;}
	public final String getLeftSoftKey()  {return leftSoftKey;}

	/** Shows or hides the soft-key bar for this screen. */
	public final void setActive(boolean active) {
		softKeys = active;
	}

	public final boolean hasSoftKeys() {
		return softKeys;
	}

	/** Gives the screen an image of its own size as background, to draw into with getBuffer. */
	public final void prepareScreen() {
		buffer = Image.createImage(getWidth(), getHeight());
		setBackground(3, buffer);
	}

	public final Image getBuffer() {
		return buffer;
	}
}
