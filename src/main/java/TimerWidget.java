/*
 * Countdown box: label text 48 at the top, a coloured timer image and the time left as m:ss at the
 * bottom. setSeconds stores the value and repaints. Each setFlashing(true) call flips the flash
 * state, while setFlashing(false) and event 8192 clear it. Above 60 s the image is always blue;
 * from 31 to 60 s it is blue, flashing red; from 11 to 30 s red, flashing blue; at 10 s or less
 * red, flashing black.
 */
import javax.microedition.lcdui.Graphics;

public final class TimerWidget extends Widget
{

	int secondsLeft;
	int centerX;


	int textY;

	boolean flashing = false;

	public TimerWidget (int y)
	{
		int xSize = ImageLoader.getImage("timerBlue").getWidth();
		int ySize = ImageLoader.getImage("timerBlue").getHeight();
		this.textY = BitmapFont.get("defaultFont").getHeight() + 2;
		this.setSize(xSize, ySize + this.textY);
		// Centres the box in a 63 px column at the right edge, at y 208.
		this.setPosition(kor.getScreenWidth() - 63 + (63 - xSize) / 2, 208);
		this.setBackground(1, null);

		this.centerX = xSize / 2;
		this.setAnchor(this.getX(), this.getY(), Graphics.VCENTER);
		// Starts at 120 s, shown as 2:00.
		this.secondsLeft = 2 * 60;
	}

	public final boolean handleEvent (int type, int shortParam, Object objectParam)
	{
		switch (type)
		{
			case 8192:
				this.flashing = false;

				break;

			case 8196:
				this.paint((Graphics)objectParam);
				break;
		}

		return false;
	}

	public final void paint (Graphics g)
	{
		BitmapFont fontMain = BitmapFont.get("selectedFont");
		BitmapFont fontAux = BitmapFont.get("defaultFont");
		int m = 0;
		int s = 0;
		long saveClip = 0;

		// Negative values are stored back as 0, so the display stops at 0:00.
		if (this.secondsLeft <= 0)
		{
			this.secondsLeft = 0;
		}

		m = this.secondsLeft / 60;
		s = this.secondsLeft % 60;

		saveClip = Widget.saveClip(g);
		g.setClip(0, 0, getWidth(), getHeight());
			if (this.secondsLeft <= 10)
			{
				if (!this.flashing)
				{
					g.drawImage(ImageLoader.getImage("timerRed"), 0, this.textY, 0);
				}
				else
				{
					g.drawImage(ImageLoader.getImage("timerBlack"), 0, this.textY, 0);
				}
			}
			else if (this.secondsLeft <= 30)
			{
				if (!this.flashing)
				{
					g.drawImage(ImageLoader.getImage("timerRed"), 0, this.textY, 0);
				}
				else
				{
					g.drawImage(ImageLoader.getImage("timerBlue"), 0, this.textY, 0);
				}
			}
			else if (this.secondsLeft <= 60)
			{
				if (!this.flashing)
				{
					g.drawImage(ImageLoader.getImage("timerBlue"), 0, this.textY, 0);
				}
				else
				{
					g.drawImage(ImageLoader.getImage("timerRed"), 0, this.textY, 0);
				}
			}
			else
			{
				g.drawImage(ImageLoader.getImage("timerBlue"), 0, this.textY, 0);
			}
		Widget.restoreClip(g, saveClip);


		// Seconds below 10 get a leading zero: 65 gives m 1 and s 5, shown as "1:05".
		if (s < 10)
		{
			fontMain.drawString(g, this.centerX, this.getHeight() - 1, m + ":0" + s, Graphics.HCENTER);
		}
		else
		{
			fontMain.drawString(g, this.centerX, this.getHeight() - 1, m + ":" + s, Graphics.HCENTER);
		}

		// The label is drawn with its baseline one font height from the top, above the timer
		// image.
		fontAux.drawString(g, this.centerX, fontAux.getHeight(), kor.getText(48), Graphics.HCENTER);
	}

	public final void setSeconds (int s)
	{
		this.secondsLeft = s;
		this.invalidate();
	}
	
	public final void setFlashing(boolean toggle)
	{
		if (toggle)
		{
			this.flashing = !this.flashing;
		}
		else
		{
			this.flashing = false;
		}
		invalidate();
	}
}
