import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every drawable part. Its position is relative to its screen, and a screen's to the
 * canvas. Background modes: 0 the widget paints itself wholly, 1 transparent, 3 the given image.
 */
public class Widget implements EventHandler {
	int x;
	int y;
	int width;
	int height;
	BaseScreen parent;
	String name;
	int backgroundMode;
	Image background;

	public boolean handleEvent(int id, int param, Object data) {
		return false;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Places the widget so that the anchor point (Graphics HCENTER, VCENTER, RIGHT, BOTTOM) of its
	 * box lies at x, y.
	 */
	public final void setAnchor(int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
		if ((anchor & Graphics.RIGHT) != 0) x -= width;
		if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;
		if ((anchor & Graphics.BOTTOM) != 0) y -= height;
		setPosition(x, y);
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final int getX()      {return x;}
	public final int getY()      {return y;}
	public final int getWidth()  {return width;}
	public final int getHeight() {return height;}

	/** A screen's registered name, or "screen.widget" for a widget on a screen. */
	public final String getName() {
		return parent == null ? name : parent.getName() + "." + name;
	}

	public final void setBackground(int mode, Image image) {
		backgroundMode = mode;
		background = image;
	}

	public final void invalidate() {
		kor.repaint();
	}

	/** Takes the widget off its screen. */
	public final void dismiss() {
		if (parent != null) parent.removeWidget(this);
	}

	/** The part of the widget above the soft-key bar. */
	public final int getClientHeight() {
		int top = parent == null ? y : parent.y + y;
		MessageBox bar = MessageBox.getInstance();
		int barTop = kor.getScreenHeight() - (bar == null ? 0 : bar.getPanelHeight());
		return Math.max(0, Math.min(height, barTop - top));
	}

	/** Draws what lies beneath the widget: its screen's background image at the widget's offset. */
	public final void paintBackground(Graphics g) {
		if (parent != null && parent.background != null)
			g.drawImage(parent.background, -x, -y, Graphics.TOP | Graphics.LEFT);
	}

	public static final long saveClip(Graphics g) {
		return ((long) (g.getClipX() & 0xffff) << 48) | ((long) (g.getClipY() & 0xffff) << 32)
				| ((long) (g.getClipWidth() & 0xffff) << 16) | (g.getClipHeight() & 0xffff);
	}

	public static final void restoreClip(Graphics g, long clip) {
		g.setClip((short) (clip >> 48), (short) (clip >> 32), (short) (clip >> 16), (short) clip);
	}
}
