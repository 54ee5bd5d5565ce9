/*
 * Renders text from one image strip that holds a font's glyphs side by side, with metrics and
 * per-character widths read from a chunk of the same asset. The constructor builds glyphX and
 * glyphWidths, indexed by character code. drawChars uses them to clip each glyph out of the strip,
 * and measureChars uses them to size text. drawString and drawAligned turn a reference point into
 * the top-left position that drawChars needs, and wrap splits text into lines by measured width.
 * Fonts are shared by name through a static table that register fills.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BitmapFont
{
	Image		glyphImage;
	int			height;
	int			averageWidth;
	int			maxWidth;
	int			baseline;
	int			descent;
	int			ascent;
	int			spacing;
	int			extraSpacing;
	/**
	 * Left edge of each character's glyph in glyphImage. Glyphs are packed in ascending code
	 * order, so an offset is the sum of the widths of all present lower codes. Both tables have
	 * 256 entries, so only chars below 256 can be drawn or measured.
	 */
	short[]		glyphX = new short[256];
	byte[]		glyphWidths;
	int			glyphCount;	
	boolean		monospaced;
	
	/**
	 * Created by the first register call, so register must run before get.
	 */
	static Hashtable fonts;
	
	public static final void register(String name, BitmapFont font)
	{
		if (fonts == null) fonts = new Hashtable();
		fonts.put(name, font);
	}
	
	public static final BitmapFont get(String name)
	{
		return (BitmapFont)fonts.get(name);
	}

	public BitmapFont(ImageLoader il)
	{
		glyphImage = il.load();
		
		try
		{
			// font metrics chunk
			DataInputStream dis = il.openChunk(0x664F4E54);
			dis.readUnsignedByte();
			height = dis.readUnsignedByte();
			spacing = dis.readByte();
			baseline = dis.readUnsignedByte();
			descent = dis.readUnsignedByte();
			// Example: height 12 and descent 3 give ascent 8.
			ascent = height - descent - 1;
			int metadataLength = dis.readUnsignedByte();
			for (int i = 0; i < metadataLength; i++)
				dis.readByte();
			// one bit per character code telling whether the glyph exists
			byte[] glyphMap = new byte[32];
			// Bit 7 of byte n stands for code 8n and bit 0 for 8n+7. Bytes 0-3 and 16-19 are never
			// read and stay zero, so codes 0-31 and 128-159 never have glyphs.
			for (int i = 4; i < 16; i++)
				glyphMap[i] = dis.readByte();
			for (int i = 20; i < 32; i++)
				glyphMap[i] = dis.readByte();
			monospaced = dis.readByte() == 1;
			if (monospaced)
			{
				glyphWidths = new byte[256];
				byte charWidth = dis.readByte();
				maxWidth = charWidth;
				// Index 0 also holds the shared width, because measureChars reads it as every
				// character's width in monospaced mode.
				glyphWidths[0] = charWidth;
				int gx = 0;
				for (short ch = 0; ch < 256; ++ch)
				{
					// Example: 'A' (65) is tested in byte 8 with mask 0x40.
					byte mask = (byte)(128 >>> (ch & 0x07));
					if ((glyphMap[ch >>> 3] & mask) == mask)
					{
						glyphX[ch] = (short)gx;
						glyphWidths[ch] = charWidth;
						gx	+= charWidth;
						glyphCount++;
					}
				}
			}
			else
			{
				glyphWidths = new byte[256];
				int gx = 0;
				maxWidth = 0;
				for (short ch = 0; ch < 256; ++ch)
				{
					byte mask = (byte)(128 >>> (ch & 0x07));
					if ((glyphMap[ch >>> 3] & mask) == mask)
					{
						glyphX[ch] = (short)gx;
						// One signed width byte per present glyph, in the same code order as the
						// map.
						int w = dis.readByte();
						if (w > maxWidth) maxWidth = w;
						glyphWidths[ch] = (byte)w;
						gx += glyphWidths[ch];
						glyphCount++;
					}
				}
			}
			dis.close();			
		}
		catch (IOException e)	{}
		averageWidth = glyphImage.getWidth() / glyphCount;
	}
	
	public final int getHeight()			{ return height; }
	public final int getBaseline()			{ return baseline; }
	public final int getAverageWidth()		{ return averageWidth; }	
	
	/**
	 * halign 1 centers the text on x and 2 ends it at x; any other value starts it at x. y lies
	 * ascent rows below the text's top, since drawChars gets y - ascent.
	 */
	public final void drawString(Graphics g, int x, int y, String s, int halign)
	{
		char[] glyphs = s.toCharArray();
		int firstGlyph = 0, lastGlyph = s.length() - 1;
		
		switch (halign)
		{
			case 1:
				x -= measureChars(glyphs, firstGlyph, lastGlyph) / 2;
				break;
			case 2:
				x -= measureChars(glyphs, firstGlyph, lastGlyph);
				break;
		}
		
		this.drawChars(g, x, y - ascent, glyphs, firstGlyph, lastGlyph);
	}
	
	public final void drawAligned
		( Graphics g
		, int x, int y, String s
		, int halign, int valign)
	{
		
		switch (valign)
		{
			case 1:	y += ascent;				break;
			// valign 1 treats y as the top, 3 as the bottom, and 2 and 4 shift down by
			// baseline - 1 and half the baseline.
			case 2:	y += baseline - 1;		break;
			case 3:	y -= descent;				break;
			case 4:	y += (baseline/2);		break;
		}
		
		drawString(g, x, y, s, halign);
	}
	
	public final void drawChars
		(Graphics g, int x, int y, char[] glyphs, int firstGlyph, int lastGlyph)
	{		
		final int clipX = g.getClipX(), clipY = g.getClipY();
		final int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		final int glyphHeight = height;
		final int charSpacing = spacing + extraSpacing;
		
		for (int i = firstGlyph; i <= lastGlyph; ++i)
		{
			char ch = glyphs[i];
			final int glyphWidth = glyphWidths[ch];
			
			g.setClip(x, y, glyphWidth, glyphHeight);
			// Shifting the whole strip left by the glyph's offset puts that glyph at x, and the
			// per-glyph clip hides its neighbours.
			g.drawImage(glyphImage, x - glyphX[ch], y, Graphics.TOP | Graphics.LEFT);
			x += glyphWidth + charSpacing;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}	
	
	/**
	 * Range is inclusive; an empty one (an empty string) measures 0. Spacing falls only between
	 * characters, not after the last. Monospaced example: width 6, spacing 1, three chars gives
	 * 2*7+6 = 20.
	 */
	public final int measureChars(char[] glyphs, int firstGlyph, int lastGlyph)
	{
		int width = 0;
		final int charSpacing = spacing + extraSpacing;
		
		if (lastGlyph < firstGlyph) return 0;
		if (monospaced)
		{
			int advance = glyphWidths[0] + charSpacing;
			width = ((lastGlyph - firstGlyph) * advance + glyphWidths[0]);
		}
		else
		{
			for (int i = firstGlyph; i < lastGlyph; ++i)
				width += glyphWidths[glyphs[i]] + charSpacing;
			
			width += glyphWidths[glyphs[lastGlyph]];
		}
		
		return width;		
	}
	
	/**
	 * Works on a copy of the text, turning the whitespace before an overflowing word into a
	 * newline, then splits at newlines. Example, monospaced width 6, spacing 1, limit 20: in "ab
	 * cd", "ab" measures 13 and " cd" measures 20, so index 2 becomes a newline and the lines are
	 * "ab" and "cd".
	 */
	public final char[][] wrap(String text, int width)
	{
		char[] page;
		int charCount = (page = text.toCharArray()).length;
		
		int i = 0;
		while (i < charCount)
		{
			int lineStart = i;
			
			int lineWidth = 0;
			
			for (int j = i; j < charCount; ++j)
			{
				if (page[j] == '\n')
				{
					i = j + 1;
					break;
				}
				// Skip whitespace up to a newline, then the word after it. j ends on the word's last
				// character.
				while (page[j] <= ' ' && page[j] != '\n' && ++j < charCount) {}
				if (j >= charCount)
				{ i = charCount; break; }
				while (page[j] > ' ' && ++j < charCount) {}
				// The break below can still replace this value, so a last word that does not fit
				// is scanned again on a new line.
				if (j >= charCount)
				{ i = charCount; }
				j--;
				
				// Measured from lineStart, so the whitespace before the word counts toward the
				// line width. A line's first word stays on it even when it is wider than the line.
				int wordWidth = measureChars(page, lineStart, j);
				
				if (lineWidth > 0 && lineWidth + wordWidth > width)
				{
					page[lineStart] = '\n';
					i = lineStart + 1;
					break;
				}
				
				lineWidth += wordWidth;
				
				lineStart = j + 1;
			}
		}
		
		int numLines = 1;
		// A newline in the last position is not counted, so text ending in one gets no empty last
		// line.
		for (int j = 0, n = page.length - 1; j < n; j++)
			if (page[j] == '\n') numLines++;
		
		char[][] lines = new char[numLines][0];
		int	start	= 0;
		int end		= 0;
		int pageLength = page.length;
		for (int line = 0; line < lines.length; line++)
		{
			for (end = start; end < pageLength; end++)
				if (page[end] == '\n') break;
			
			int lineLength = end - start;
			
			// Empty lines, as from two newlines in a row, stay zero-length arrays rather than
			// null.
			if (lineLength > 0)
			{
				char[] c = new char[lineLength];
				System.arraycopy(page, start, c, 0, lineLength);
				lines[line] = c;
			}
			
			start = end + 1;
		}
		
		return lines;
	}	
}
