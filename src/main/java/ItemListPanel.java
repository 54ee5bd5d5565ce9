/*
 * Draws the game-over panel: a title rendered as bobbing tiled letters, then the other lines
 * sliding in from both sides, and finally a blinking prompt. The static fields phase,
 * scrollRemaining, bobIndex and blinkState carry the animation between paints. GameOverScreen sets
 * phase to 1 to cut the slide short, and its frameCount paces the bob and the blink. Painting
 * happens on event 8196.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListPanel extends Widget
{
	String[] items;
	String text;

	static int itemX;
	static int itemY;

	/**
	 * 0 while the lines slide in, 1 once they are in place.
	 */
	static int phase = 0;

	static int bobIndex = 0;
	
	static boolean blinkState = false;
	/**
	 * Pixel offset of the sliding lines; it starts at screen width and drops by 8 on each paint.
	 */
	static int scrollRemaining;

	BitmapFont itemFont;
	BitmapFont commandFont;
	
	public ItemListPanel (String[] lines)
	{
		items = lines;
		// For French, text 49 is appended to the prompt.
		if (kor.getLanguage().equals("fr"))
		{
			text = kor.getText(41) + " " + kor.getText(49);
		}
		else
		{
			text = kor.getText(41);
		}

		setSize(kor.getScreenWidth(), kor.getScreenHeight());
		setPosition(0,0);
		blinkState = true;
		phase = 0;
		
		itemX = getWidth() >> 1;
		scrollRemaining = kor.getScreenWidth();

		this.commandFont = BitmapFont.get("selectedFont");
		this.itemFont = BitmapFont.get("scoreFont");
	}

	public final boolean handleEvent (int type, int shortParam, Object objectParam)
	{
		switch (type)
		{
			case 8196:
				paint((Graphics)objectParam);
				break;

			default:
				break;
		}

		return false;
	}

	public final void paint (Graphics g)
	{
		// The prompt's baseline sits 3 px above the bottom edge.
		int textY = this.getHeight() - 2 - 1;
		final int step = 21;
		itemY = 49;

		long savedClip = Widget.saveClip(g);
		g.setClip(this.getX(), this.getY(), this.getWidth(), this.getHeight());

		g.drawImage(ImageLoader.getImage("BGMenu"), 0, 0, Graphics.TOP | Graphics.LEFT);
		Widget.restoreClip(g, savedClip);
		
		// The black fill covers everything below y 24, so only the top 24 px strip of the
		// background stays visible.
		g.setColor(0);
		g.fillRect(0,24,kor.getScreenWidth(),kor.getScreenHeight()-24);

		
		// bobIndex advances on paints where frameCount is a multiple of 3, shifting the wave of
		// the title letters.
		if(GameOverScreen.frameCount%3==0) {
			bobIndex++;
		}
		drawBlockText(g, ImageLoader.getImage("blockTextBg"), itemX-1, itemY, items[0], Graphics.HCENTER, bobIndex);

		itemY += step;
		
		switch(phase) {
		case 0:
			// Worked example on a 240 px screen: the offsets run 240, 232, ..., 8 over 30 paints;
			// at 0 the test fails and phase moves to 1.
			if (scrollRemaining >= 8) {
				// even lines slide in from the left, odd lines from the right
				for(int i = 1; i < items.length; ++i) {
					if( (i & 1)==0 ) {
						this.itemFont.drawString(g, itemX-scrollRemaining, itemY, items[i], Graphics.HCENTER);
					} else {
						this.itemFont.drawString(g, itemX+scrollRemaining, itemY, items[i], Graphics.HCENTER);
					}

					itemY += this.itemFont.getHeight() + 2;
				}

				scrollRemaining -= 8;
				return;
			}

			++phase;
			// The recursive call draws the settled layout in this same paint; itemY is reset at
			// the start of paint, so the lines are not pushed down.
			paint(g);
			return;
			
		case 1:
			for(int i = 1; i < items.length; ++i)
			{
				this.itemFont.drawString(g, itemX, itemY, items[i], Graphics.HCENTER);

				itemY += this.itemFont.getHeight() + 2;
			}

			// The prompt toggles visibility on paints where frameCount is a multiple of 5.
			if ((GameOverScreen.frameCount % 5) == 0)
			{
				blinkState = !blinkState;
			}

			if (blinkState)
			{
				this.commandFont.drawString(g, itemX, textY, text, Graphics.HCENTER);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Draws each character as one bevel tile with a white frame and its glyph inside. Align 1
	 * centres the string on x and align 2 ends it at x. Each character's y is shifted by (n +
	 * bobOffset) % 3, which is 0 to 2 px, giving a wave that moves as bobOffset grows.
	 */
	public static final void drawBlockText(Graphics g, Image bevelImage, int x, int y, String s, int align, int bobOffset) {
		BitmapFont bitmapfont = BitmapFont.get("selectedFont");
		long clip = Widget.saveClip(g);
		int length = s.length();
		int glyphWidth = bitmapfont.getAverageWidth();
		int glyphHeight = bitmapfont.getHeight();
		int tileW = 0, tileH = 0;
		int glyphOffsetX = 0;
		int glyphOffsetY = 0;

		if(bevelImage != null) {
			tileW = bevelImage.getWidth();
			tileH = bevelImage.getHeight();

			glyphOffsetX = 1 + (tileW-glyphWidth)/2;
			glyphOffsetY = -3 + (tileW-glyphWidth)/2;
		}

		switch(align) {
			case 1:
				// centred on x
				if(bevelImage != null) {
					x -= length * tileW / 2;
				}
				else x -= length * (glyphWidth-1) / 2;
				break;
			case 2:
				// right-aligned at x
				if(bevelImage != null) {
					x -= length * tileW;
				}
				else x -= length * (glyphWidth-1);
				break;
			default:
				break;
		}

		int tileX = x;
		for(int n = 0; n < length; n++) {
			// ch > 0 skips spaces and lower codes; they draw nothing but still advance tileX,
			// leaving a gap.
			int ch = s.charAt(n) - 32;
			int rowY = y + (n+bobOffset)%3;
			if(ch>0) {
				// white frame around the tile
				g.setColor(0x00FFFFFF);
				// All frames are drawn in a first pass, so the tiles drawn in the second pass sit
				// on top of them.
				g.setClip(tileX, rowY-tileH, tileW+2, tileH+2);
				g.drawRect(tileX, rowY-tileH, tileW+1, tileH+1);
			}

			tileX += tileW;
		}

		tileX = x;
		for(int n = 0; n < length; n++) {
			int ch = s.charAt(n) - 32;
			int rowY = y + (n+bobOffset)%3;

			if(ch>0) { 
				// tile background
				g.setClip(tileX + 1, rowY + 1 - tileH, tileW, tileH);
				g.drawImage(bevelImage, tileX + 1, rowY + 1 - tileH, Graphics.TOP | Graphics.LEFT);

				// glyph cut from the font strip
				g.setClip(tileX + glyphOffsetX, rowY + glyphOffsetY - tileH, glyphWidth, glyphHeight);
				// The strip is shifted left by ch * glyphWidth so the clip shows only that glyph;
				// this requires glyphs stored side by side at glyphWidth each, starting from code
				// 32.
				g.drawImage(bitmapfont.glyphImage, tileX + glyphOffsetX - ch * glyphWidth, rowY + glyphOffsetY - tileH, Graphics.TOP | Graphics.LEFT);
			}

			tileX += tileW;
		}

		Widget.restoreClip(g, clip);
	}
}
