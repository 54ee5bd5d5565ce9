import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of items for MenuScreen. Its screen draws each item: 8211/8212 the normal or
 * focused background, 8209/8210 the normal or focused label, with the Graphics at the item's cell
 * and the index as param. Keys 2/4 move the focus, 32 chooses the item (8215 to the screen).
 */
public final class Menu extends Widget {
	boolean locked;
	int itemCount;
	int focus;
	int itemWidth;
	int itemHeight;
	int focusedHeight;
	int spacing;

	public final void addItem(int index) {
		itemCount++;
	}

	public final void setItemMetrics(int width, int height, int focusedHeight) {
		itemWidth = width;
		itemHeight = height;
		this.focusedHeight = focusedHeight;
	}

	/** The space in pixels between two items. */
	public final void setColumns(int spacing) {
		this.spacing = spacing;
	}

	public final int getItemWidth() {
		return itemWidth;
	}

	public final int getItemHeight(int index) {
		return index == focus ? focusedHeight : itemHeight;
	}

	public final boolean handleEvent(int id, int param, Object data) {
		switch (id) {
		case 8192:
			// Shrinks to the items, so the screen can centre the list in the area it gave.
			int h = 0;
			for (int i = 0; i < itemCount; i++)
				h += getItemHeight(i) + (i > 0 ? spacing : 0);
			setSize(Math.min(itemWidth, getWidth()), Math.min(h, getHeight()));
			return true;

		case 2048:
			if (locked || itemCount == 0) return true;
			switch (param) {
			case 2:
				focus = (focus + itemCount - 1) % itemCount;
				break;
			case 4:
				focus = (focus + 1) % itemCount;
				break;
			case 32:
				parent.handleEvent(8215, focus, null);
				break;
			}
			invalidate();
			return true;

		case 8196:
			Graphics g = (Graphics) data;
			int y = 0;
			for (int i = 0; i < itemCount; i++) {
				boolean focused = i == focus;
				g.translate(0, y);
				parent.handleEvent(focused ? 8212 : 8211, i, g);
				parent.handleEvent(focused ? 8210 : 8209, i, g);
				g.translate(0, -y);
				y += getItemHeight(i) + spacing;
			}
			return true;
		}
		return false;
	}
}
