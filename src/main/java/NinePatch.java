/*
 * Draws an image stretched to any size by keeping its borders fixed and tiling its middle: the
 * four insets cut the source into a 3x3 grid whose corners are drawn once and whose edges and
 * center repeat. Each piece is drawn by clipping to its target rectangle and offsetting the whole
 * image so the wanted source region lands inside the clip. setImage and setInsets must come before
 * rendering, and the static registry keeps panels by id for drawing later at any size.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinePatch {
    private int left, right, top, bottom;

    private boolean filled;
    private int fillColor;
    private Image image;

    // -------------------------------------------------------------------------

    static Hashtable registry;

	public static final void registerPanel(String id, NinePatch panel) {
		// The table is created on first registration; putting an id that is already present
		// replaces the earlier panel.
		if (registry == null) registry = new Hashtable();

		registry.put(id, panel);
	}

	public static final NinePatch getPanel(String id) {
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

	public final void paintTiled(Graphics g, int width, int height) {
		// Example: a 60-wide image with left and right insets of 10 gives centerWidth 40 and
		// sourceRightX 50; on a 100-wide target rightX is 90.
		int centerWidth = image.getWidth() - (left + right);
		int centerHeight = image.getHeight() - (top + bottom);

		int leftX = 0, centerX = left, sourceRightX = left + centerWidth;
		int topY = 0, centerY = top, sourceBottomY = top + centerHeight;

		int rightX = width - right;
		int bottomY = height - bottom;

		// Fill the background first when enabled

		if (filled) {
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
		}

		// render top-left

        g.setClip(leftX, topY, centerX, centerY);
        // setClip replaces the clip rather than intersecting it, so each piece ignores any clip
        // the caller set, and the last piece's clip is still set on return.
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

        // render top-center

        if (centerWidth > 0) {
        	// Tiles step by centerWidth from centerX while x is below rightX, so the last tile may
        	// pass rightX. The centerWidth > 0 check keeps the step from being zero or negative,
        	// which would never end the loop.
        	for (int x = centerX; x < rightX; x += centerWidth) {
				g.setClip(x, topY, centerWidth, centerY);
				g.drawImage(image, x - centerX, 0, Graphics.TOP | Graphics.LEFT);
			}
        }

        // render top-right

        g.setClip(rightX, topY, right, centerY);
        // Drawn after the tiles so it covers any tile that overruns rightX. The offset rightX
        // - sourceRightX moves the source's right strip to the target edge: 90 - 50 = 40 in the
        // example above.
        g.drawImage(image, rightX - sourceRightX, 0, Graphics.TOP | Graphics.LEFT);

        if (centerHeight > 0) {
			for (int y = centerY; y < bottomY; y += centerHeight) {
        		// render center-left

				g.setClip(leftX, y, centerX, centerHeight);
				g.drawImage(image, leftX, y - centerY, Graphics.TOP | Graphics.LEFT);

				// render center-center

		        if (centerWidth > 0) {
		        	for (int x = centerX; x < rightX; x += centerWidth) {
						g.setClip(x, y, centerWidth, centerHeight);
						g.drawImage(image, x - centerX, y - centerY, Graphics.TOP | Graphics.LEFT);
					}
        		}

				// render center-right

				g.setClip(rightX, y, right, centerHeight);
				g.drawImage(image, rightX - sourceRightX, y - centerY, Graphics.TOP | Graphics.LEFT);
			}
        }

        // The bottom row is skipped when bottom is 0, and the center rows then run to the full
        // height. Its offset aligns the source's bottom strip: a 50-high image with top and bottom
        // 10 gives sourceBottomY 40, so on an 80-high target bottomY is 70 and the image is drawn
        // at 70 - 40 = 30.
        if (bottom > 0) {

	        // render the bottom left
	        g.setClip(leftX, bottomY, centerX, bottom);
    	    g.drawImage(image, leftX, bottomY - sourceBottomY, Graphics.TOP | Graphics.LEFT);

	        // render bottom-center

	        if (centerWidth > 0) {

	        	for (int x = centerX; x < rightX; x += centerWidth) {
					g.setClip(x, bottomY, centerWidth, bottom);
					g.drawImage(image, x - centerX, bottomY - sourceBottomY, Graphics.TOP | Graphics.LEFT);
				}
    		}

    		// render the bottom-right

			g.setClip(rightX, bottomY, right, bottom);
			g.drawImage(image, rightX - sourceRightX, bottomY - sourceBottomY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
