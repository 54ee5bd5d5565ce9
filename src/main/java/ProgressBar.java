/*
 * Draws a framed bar filled in proportion to a 0-100 percentage, with a label on the left and the
 * percentage on the right. It dismisses itself on an 8194 event once the value is exactly 100.
 */
import javax.microedition.lcdui.Graphics;

final public class ProgressBar extends Widget
{
	String		label = kor.getText(111)+"...";
	BitmapFont	font = BitmapFont.get("defaultFont");
	int			progress = 0;

	public ProgressBar(int width)
	{
		setSize(width, font.getHeight() + 4);
		setBackground(1, null);
	}
	
	public final boolean handleEvent(int type, int param, Object source)
	{
		switch (type)
		{
			// paint
			case 8196:
			{
				Graphics g = (Graphics)source;
				g.setColor(0x000000);				
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				
				// fill the background
				g.setColor(0xffffff);
				g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
				
				// fill the progress bar
				g.setColor(0x366ab3);
				// Example: width 102 and progress 50 fill 50 pixels.
				g.fillRect(1, 1, progress * (getWidth() - 2) / 100, getHeight() - 2);
		
				// draw the label
				font.drawAligned(g, 4, getHeight() / 2, label, 0, 4);
				font.drawAligned(g, getWidth() - 4, getHeight() / 2, (progress) + "%",
				                 2, 4);
				break;
			}
			
			case 2048:
			{
				return true;
			}
			
			// progress update, param is the percentage
			case 1073741825:
			{
				// repaint followed by serviceRepaints paints the new value before this handler
				// returns, so progress shows even while the caller keeps working.
				progress = param;
				kor.repaint();
				kor.serviceRepaints();
				break;
			}
			
			case 8194:
			{
				// Only exactly 100 dismisses the bar; a higher value leaves it up.
				if (progress == 100)
				{
					dismiss();
				}
				break;
			}
		}
		
		return false;
	}
}
