import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image is split by its insets into nine regions. Corners are drawn once, while edges and
 * centre are tiled to fill a target of any size.
 */
public final class NinePatch {
    private int left, right, top, bottom;

    private boolean filled;
    private int fillColor;
    private Image image;

    // -------------------------------------------------------------------------

    static Hashtable registry;

	public static final void registerPanel(String id, NinePatch panel) {
		if (registry == null) registry = new Hashtable();

		registry.put(id, panel);
	}

	public static final NinePatch getPanel(String id) {
		// registry is created by the first registerPanel; calling this before any registration
		// throws NullPointerException.
		return (NinePatch) registry.get(id);
	}

	// -------------------------------------------------------------------------

    public final void setInsets(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
    }

	public final int getCenterWidth() {
		if (image == null) return 0;
		return (image.getWidth() - (left + right));
	}

	// -------------------------------------------------------------------------

	public final void setImage(Image image) {
		this.image = image;
	}

	// -------------------------------------------------------------------------

	public final void renderTo(Image target) {
		paintTiled(target.getGraphics(), target.getWidth(), target.getHeight());
	}

	// -------------------------------------------------------------------------

	public final void paintTiled(Graphics g, int x2, int y2) {
		// Centre sizes are the image minus its insets. With a 60x60 image and insets of 10 each,
		// the centre is 40x40. On a 100-wide target, tiles start at x 10 and 50, and the right
		// border lands at x 90.
		int centerWidth = image.getWidth() - (left + right);
		int centerHeight = image.getHeight() - (top + bottom);

		int centerX1 = 0, centerX2 = left, centerX3 = left + centerWidth;
		int centerY1 = 0, centerY2 = top, centerY3 = top + centerHeight;

		int centerX4 = x2 - right;
		int centerY4 = y2 - bottom;

		// Fill the background first when enabled

		if (filled) {
			g.setColor(fillColor);
			g.fillRect(0, 0, x2, y2);
		}

		// render top-left

        g.setClip(centerX1, centerY1, centerX2, centerY2);
        g.drawImage(image, 0, 0, g.TOP|g.LEFT);

        // render top-center

        if (centerWidth > 0) {
        	// A zero centre width would never advance this loop, hence the guard; the same holds
        	// for centerHeight below.
        	for (int x = centerX2; x < centerX4; x += centerWidth) {
				g.setClip(x, centerY1, centerWidth, centerY2);
				g.drawImage(image, x - centerX2, 0, g.TOP|g.LEFT);
			}
        }

        // render top-right

        g.setClip(centerX4, centerY1, right, centerY2);
        // Drawn after the tiles so it covers any tile that overruns centerX4. The offset centerX4
        // - centerX3 moves the source's right strip to the target edge: 90 - 50 = 40 in the
        // example above.
        g.drawImage(image, centerX4 - centerX3, 0, g.TOP|g.LEFT);

        if (centerHeight > 0) {
			for (int y = centerY2; y < centerY4; y += centerHeight) {
        		// render center-left

				g.setClip(centerX1, y, centerX2, centerHeight);
				g.drawImage(image, centerX1, y - centerY2, g.TOP|g.LEFT);

				// render center-center

		        if (centerWidth > 0) {
		        	for (int x = centerX2; x < centerX4; x += centerWidth) {
						g.setClip(x, y, centerWidth, centerHeight);
						g.drawImage(image, x - centerX2, y - centerY2, g.TOP|g.LEFT);
					}
        		}

				// render center-right

				g.setClip(centerX4, y, right, centerHeight);
				g.drawImage(image, centerX4 - centerX3, y - centerY2, g.TOP|g.LEFT);
			}
        }

        // Top corners and edges have no such check; a zero top only gives them empty clips.
        if (bottom > 0) {

	        // render the bottom left
	        g.setClip(centerX1, centerY4, centerX2, bottom);
    	    g.drawImage(image, centerX1, centerY4 - centerY3, g.TOP|g.LEFT);

	        // render bottom-center

	        if (centerWidth > 0) {

	        	for (int x = centerX2; x < centerX4; x += centerWidth) {
					g.setClip(x, centerY4, centerWidth, bottom);
					g.drawImage(image, x - centerX2, centerY4 - centerY3, g.TOP|g.LEFT);
				}
    		}

    		// render the bottom-right

			g.setClip(centerX4, centerY4, right, bottom);
			// The clip is left at this last region, so callers drawing on the same Graphics
			// afterwards must reset it.
			g.drawImage(image, centerX4 - centerX3, centerY4 - centerY3, g.TOP|g.LEFT);
		}
	}
}
