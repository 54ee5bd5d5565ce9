/*
 * Abstract screen that lays out a titled, hinted grid menu, draws it, and passes most events on to
 * the subclass's onEvent. Event 4096 picks one of two layout styles and lets the subclass set
 * title, hints and items through onEvent. It then sizes and centres a Menu child that holds one
 * entry per item. Later events translate key codes for that Menu and draw the title, the hints and
 * each item, and event 4100 drops the Menu and fonts. lock, unlock and isLocked read the Menu, so
 * they need it to exist, between 4096 and 4100.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen extends BaseScreen
{
	/**
	 * Layout choice read at 4096 and when painting: 0 fills the screen with a menu backdrop, 1 is
	 * a centred 146x106 panel, and any other value leaves the metrics unchanged.
	 */
	protected int style;
	public String title;
	public String[] items;
	public String[] hints;
	protected BitmapFont titleFont;
	protected BitmapFont itemFont;
	protected BitmapFont font;
	protected Menu menu;
	public int lineScale;
	/**
	 * Multiplies half the spare vertical space when the menu is placed, so 1 centres it in the
	 * area and 0 puts it straight under the hints plus gap.
	 */
	public int alignScale;

	int titleHeight;
	int hintsHeight;
	int leftPad;
	int rightPad;
	int topPad;
	int bottomPad;
	int areaWidth;
	int areaHeight;
	int menuWidth;
	int itemHeight;
	int columns;
	int gap;

	@Override
	public final boolean handleEvent (int eventId, int index, Object data)
	{
		switch (eventId)
		{
		case 257:
			{
				kor.repaint();
				break;
			}
		case 2048:
			{
				// translate the key code before passing it to the menu
				switch (index)
				{
				case 256:
					index = 2;
					menu.handleEvent (eventId, index, data);
					break;
				case 1024:
					index = 8;
					menu.handleEvent (eventId, index, data);
					break;
				case 2048:
					index = 32;
					menu.handleEvent (eventId, index, data);
					break;
				case 4096:
					index = 16;
					menu.handleEvent (eventId, index, data);
					break;
				case 16384:
					index = 4;
					menu.handleEvent (eventId, index, data);
					break;
				}    
				break;
			}
		case 2050:
		case 2051:
			{
				// While the menu is locked these two events return here, so onEvent never sees
				// them.
				if (isLocked ())
				{
					return true;
				}
				break;
			}
		case 4096:
			{
				System.gc ();
				setActive(true);
				font = itemFont = titleFont = BitmapFont.get ("defaultFont");
				switch (style)
				{
				case 0:
					{  
						setPosition(0, 0);
						setSize (kor.getScreenWidth (), kor.getScreenHeight ());
						setBackground(3, ImageLoader.getImage ("BGMenu"));
						titleHeight = 24;
						hintsHeight = 20;
						leftPad = 13;
						rightPad = 13;
						menuWidth = 120;
						itemHeight = 18;
						columns = 3;
						alignScale = 1;
						lineScale = 1;
						bottomPad = 0;
						topPad = 0;
						gap = 5;
						break;
					}
				case 1:
					{
						Image bg = Image.createImage (146, 106);
						NinePatch.getPanel ("bgPrompt").renderTo (bg);
						int width = bg.getWidth (), height = bg.getHeight ();
						setSize (width, height);
						setBackground(3, bg);
						setPosition((kor.getScreenWidth () - width) / 2, (kor.getScreenHeight () - height) / 2);
						titleHeight = 0;
						hintsHeight = 36;
						leftPad = 0;
						rightPad = 0;
						menuWidth = 90;
						itemHeight = 16;
						columns = 3;
						lineScale = 1;
						alignScale = 1;
						topPad = 10;
						bottomPad = 10;
						gap = 0;
						break;
					}
				}
				// The subclass sees this event after the style metrics are set but before they are
				// used, so it can set title, hints and items or override a metric; items must be
				// non-null by the loop below.
				onEvent (eventId, index, data);
				// A missing title or hint list gives its band zero height.
				if (title == null)
				{
					titleHeight = 0;
				}
				if (hints == null)
				{
					hintsHeight = 0;
				}
				areaWidth = getWidth () - leftPad - rightPad;
				// Example for style 0 with both title and hints: the client height minus 24 and
				// 20, since both pads are 0.
				areaHeight = getClientHeight () - topPad - bottomPad - titleHeight - hintsHeight;
				menu = new Menu ();
				index = 0;
				while (index < items.length)
				{
					menu.addItem (index++);
				}
				menu.setItemMetrics (menuWidth, itemHeight, itemHeight);
				menu.setColumns (columns);
				menu.setSize (areaWidth, areaHeight);
				menu.setBackground(1, null);
				addWidget(menu, "menu");
				// Horizontal placement halves the leftover width; vertical placement adds the
				// bands, the gap and half the leftover height times alignScale.
				menu.setPosition(
						rightPad + (areaWidth - menu.getWidth ()) / 2,
						topPad + titleHeight + hintsHeight + gap + (areaHeight - menu.getHeight ()) / 2 * alignScale);
				// onEvent already ran above, so returning here keeps it from being called a second
				// time.
				return true;
			}
		case 4100:
			{
				menu = null;
				titleFont = itemFont = font = null;
				break;
			}
		case 4103:
			{
				Graphics g = (Graphics) data;
				int centerX = getWidth () / 2, y = topPad;
				if (title != null)
				{
					if (style == 0)
					{
						// In style 0 the title is centred at three quarters of the width, which
						// leaves room for the logo drawn at the top left.
						titleFont.drawAligned (
								g, centerX + centerX / 2, y + titleHeight / 2, title, 1, 4);
						g.drawImage (ImageLoader.getImage ("smlLogo"), 4, 3, Graphics.TOP | Graphics.LEFT);
					} else
					{
						titleFont.drawAligned (
								g, centerX, y + titleHeight / 2, title, 1, 4);
					}
				}
				y += titleHeight;
				if (hints != null)
				{
					y += (hintsHeight - font.getHeight () * hints.length) / 2 * lineScale;
					int i = 0;
					while (i < hints.length)
					{
						font.drawAligned (
								g, centerX, y + i * font.getHeight (),
								hints [i], 1, 1);
						++i;
					}
				}
				break;
			}
		case 8209:
		case 8210:
			{
				Graphics g = (Graphics) data;
				// Coordinates are relative to the item cell, so the label is centred at half the
				// cell's width and height.
				itemFont.drawAligned (
						g, menu.getItemWidth () >> 1, menu.getItemHeight (index) >> 1, items [index],
						1, 4);
				break;
			}
		case 8211:
			{
				Graphics g = (Graphics) data;
				switch (style)
				{
				case 0:
					{
						g.setColor(0x032569);
						g.fillRoundRect(0, 0, menu.getItemWidth(), menu.getItemHeight(index), 3, 3);
						g.setColor(0x366ab3);
						g.fillRoundRect(1, 1, menu.getItemWidth() - 2, menu.getItemHeight(index) - 2, 3, 3);
						break;
					}
				case 1:
					{
						g.setColor(0x366ab3);
						g.fillRoundRect(0, 0, menu.getItemWidth(), menu.getItemHeight(index), 3, 3);
						break;
					}
				}
				break;
			}
		case 8212:
			{
				Graphics g = (Graphics) data;
				g.setColor (0xffffff);
				// Same two-tone rounded rectangle as style 0, but with a white rim.
				g.fillRoundRect (0, 0, menu.getItemWidth (), menu.getItemHeight (index), 3, 3);
				g.setColor (0x366ab3);
				g.fillRoundRect (1, 1, menu.getItemWidth () - 2, menu.getItemHeight (index) - 2, 3, 3);
			}
		}
		onEvent (eventId, index, data);
		return true;
	}

	public final void lock ()
	{
		menu.locked = true;
	}

	public final void unlock ()
	{
		menu.locked = false;
	}

	public final boolean isLocked ()
	{
		return menu.locked;
	}

	/**
	 * Called with the same arguments after MenuScreen's own handling.
	 */
	public abstract void onEvent (int eventId, int index, Object data);
}
