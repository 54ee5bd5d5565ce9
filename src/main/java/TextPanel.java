/*
 * Splits the text at newlines, wraps each line to the panel width in its font, and draws the
 * wrapped rows that reach into the view, shifted up by the scroll position. setText reads getWidth
 * and getHeight, so it wraps and sizes the scroll bar as intended only once the panel has its
 * size.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text that scrolls with keys 2 (up) and 4 (down). The first headerLines lines of the
 * text that are not empty are drawn in the header font, the rest in the body font. It tells its
 * ScrollBar the hidden height (8224), the view height (8225) and the position (8226).
 */
public final class TextPanel extends Widget {
	BitmapFont headerFont;
	BitmapFont bodyFont;
	int headerLines;
	String scrollBarName;
	Vector lines = new Vector();
	Vector fonts = new Vector();
	int textHeight;
	int position;

	public TextPanel(String headerFontName, String bodyFontName, int headerLines) {
		headerFont = BitmapFont.get(headerFontName);
		bodyFont = BitmapFont.get(bodyFontName);
		this.headerLines = headerLines;
	}

	public final void setScrollBarName(String name) {
		scrollBarName = name;
	}

	public final void setText(String text) {
		lines.removeAllElements();
		fonts.removeAllElements();
		textHeight = 0;
		position = 0;
		int headers = headerLines;
		int start = 0;
		// Using <= means a text ending in a newline, or an empty text, still gives one last empty
		// line; an empty line gets the body font and never uses up a header.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String line = text.substring(start, end);
			BitmapFont font = bodyFont;
			if (headers > 0 && line.length() > 0) {
				font = headerFont;
				headers--;
			}
			char[][] rows = font.wrap(line, getWidth());
			for (int i = 0; i < rows.length; i++) {
				lines.addElement(new String(rows[i]));
				fonts.addElement(font);
				textHeight += font.getHeight();
			}
			start = end + 1;
		}
		tellScrollBar(8225, getHeight());
		// The hidden height, also the furthest position key 4 can reach: 300 px of text in a 200
		// px panel gives 100.
		tellScrollBar(8224, Math.max(0, textHeight - getHeight()));
		tellScrollBar(8226, 0);
		invalidate();
	}

	final void tellScrollBar(int id, int value) {
		Widget bar = kor.getScreen(scrollBarName);
		if (bar != null) bar.handleEvent(id, value, null);
	}

	public final boolean handleEvent(int id, int param, Object data) {
		switch (id) {
		case 2048:
			int step = bodyFont.getHeight();
			int last = Math.max(0, textHeight - getHeight());
			if (param == 2) position = Math.max(0, position - step);
			if (param == 4) position = Math.min(last, position + step);
			tellScrollBar(8226, position);
			invalidate();
			return true;

		case 8196:
			Graphics g = (Graphics) data;
			int y = -position;
			for (int i = 0; i < lines.size(); i++) {
				BitmapFont font = (BitmapFont) fonts.elementAt(i);
				// Skips rows wholly above or below the view; a row cut by an edge is drawn and
				// left to the widget clip kor sets.
				if (y + font.getHeight() > 0 && y < getHeight())
					font.drawAligned(g, 0, y, (String) lines.elementAt(i), 0, 1);
				y += font.getHeight();
			}
			return true;
		}
		return false;
	}
}
