/*
 * Shows a label with a one-based page number in a small panel on the right edge of the screen. Its
 * background is cut from the right column image so that the panel shows the part of the column
 * behind it, and setPageIndex repaints it on change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PageNumberPanel extends Widget
{
	int pageIndex;
	
	public PageNumberPanel(boolean small)
	{
		BitmapFont f = BitmapFont.get("defaultFont");
		BitmapFont scoreFont = BitmapFont.get("scoreFont");
		int width = 63, height = 0;
		height += f.getHeight() + 6;
		setSize(width, height);
		Image columnImage=null;
		if (small)
		{
			setPosition(kor.getScreenWidth() -63, 40);
			columnImage = new ImageLoader("BGright-s.png").load();
			
		}
		else
		{
			// The larger layout sits lower by half the score font's height.
			setPosition(kor.getScreenWidth() -63, 40 + (scoreFont.getHeight() >> 1));
			columnImage = new ImageLoader("BGright-m.png").load();
		}

		Image panelImage =
			Image.createImage(width, height);
		
		Graphics cg = panelImage.getGraphics();
		// The column image is taken to start at y 40, so shifting it up by getY() - 40 copies the
		// rows behind the panel. setPosition must run first.
		cg.drawImage(columnImage, 0, -(getY() - 40), Graphics.TOP | Graphics.LEFT);
		
		setBackground(3, panelImage);

		pageIndex = 0;
		System.gc();
	}
	
	public final boolean handleEvent(int type, int param, Object source)
	{
		switch (type)
		{
			// paint
			case 8196:
				paint((Graphics)source);
				break;
			
		}
		
		return false;
	}
	
	public final void paint(Graphics g)
	{
		// The text is centered on x 39 and shows pageIndex + 1.
		BitmapFont.get("defaultFont").drawAligned
			( g, 39, (getHeight() >> 1)-3
			, kor.getText(47) + (pageIndex + 1), 1, 4);
	}
	
	public final void setPageIndex(int newPageIndex)
	{
		// Negative indices clamp to 0, so the lowest number shown is 1.
		if (newPageIndex < 0)
			this.pageIndex = 0;
		else
			this.pageIndex = newPageIndex;
		
		invalidate();
	}
}
