/*
 * Shows a number over a spinning slot cell in a 63-pixel column on the right of the screen. The
 * imageWild strip holds five cells side by side: frames 0 to 3 make the spin and frame 4 is the
 * resting cell. A press resets the spin and creates a timer, and each tick steps frame until three
 * cycles are done. setWildValue stores the number and can start the timer. Every field except
 * textY is static, so all instances share it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class WildSlotPanel extends Widget
{	
	static int cellWidth;
	static int cellHeight;
	static int startX;	
	static int frame = 4;
	static int spinCount = 0;

	static int timerId;
	static int wildValue;
	int textY;


	public WildSlotPanel(int bottom)
	{

		cellWidth = ImageLoader.getImage("imageWild").getWidth() / 5;
		cellHeight = ImageLoader.getImage("imageWild").getHeight();
		// Shift binds looser than minus, so this is (63 - cellWidth) / 2 + 3; a 25-pixel cell
		// starts at x 22.
		startX = (63 - cellWidth >> 1) +3;

		BitmapFont f = BitmapFont.get("selectedFont");
		int width = 63;
		int height = cellHeight;
		setSize(width, height);

		Image columnImage = new ImageLoader("BGright-m.png").load();
		setPosition(kor.getScreenWidth() -63, bottom -cellHeight);

		Image panelImage =
			Image.createImage(width, height);


		Graphics cg = panelImage.getGraphics();
		// As in the page number panel, the column image is taken to start at y 40.
		cg.drawImage(columnImage, 0, -(getY() -40), Graphics.TOP | Graphics.LEFT);

		setBackground(3, panelImage);

		System.gc();
		// Example: cellHeight 30 and font height 10 give 18.
		textY = (cellHeight) / 2 + f.getHeight() / 2 -2;
	}

	public final boolean handleEvent(int type, int param, Object source)
	{
		switch (type)
		{
			// press
			case 8192:
				frame = 4;
				spinCount = 0;	
				timerId = kor.createTimer(getName(), null);
				return true;	
				
			// release
			case 8193:
				kor.releaseTimer(timerId);
				return true;

			// timer tick: advance the spin animation
			case 1024:
				if (param == timerId)
				{
					frame++;

					// From the resting frame 4 after a press, the first tick wraps straight to 0,
					// so the timer stops on the ninth tick with frame back at 4.
					if (frame > 3)
					{
						frame = 0;
						spinCount++;
						if(spinCount > 2)
						{
							spinCount = 0;
							kor.stopTimer(timerId);
							frame = 4;
						}
					}

					invalidate();
					return true;
				}
				break;

			// paint
			case 8196:
				paint((Graphics)source);
				break;
		}

		return false;
	}

	public final void paint(Graphics g)
	{
		final BitmapFont selectedFont = BitmapFont.get("selectedFont");

		long cl = saveClip(g);

		g.setClip(startX, 0, cellWidth, cellHeight);

		// Only the cell for frame falls inside the clip set above.
		g.drawImage(ImageLoader.getImage("imageWild"), startX -frame * cellWidth, 0 , Graphics.TOP | Graphics.LEFT);

		// The number is centered on the middle of the cell.
		selectedFont.drawString(g, startX+(cellWidth >> 1), textY, ""+wildValue, 1);
		restoreClip(g, cl);
	}
	
	public final void setWildValue(int value,boolean spin)
	{
		wildValue = value;
		
		if(spin)
			kor.startTimer(timerId, 0, 500);
		
		invalidate();
	}

}
