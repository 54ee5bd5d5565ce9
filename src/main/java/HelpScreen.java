/*
 * Shows a scrollable text page in one of four modes, chosen by the Integer passed with event 4096:
 * two control-instruction pages (modes 0 and 1), an about page with a version line (mode 2) and a
 * best-score page (mode 3). Event 4096 lays out a header band, an optional info band and a
 * TextPanel tied by name to a ScrollBar; event 4103 draws the title and info lines over them. Key
 * presses are throttled: each one clears keysEnabled and starts a 200 ms timer, and that timer's
 * 1024 tick re-enables keys and stops the timer. In modes 0 and 1, keys 8, 16, 1024 and 4096
 * replace the screen with the other mode.
 */
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends BaseScreen
{
	public String title;
	public String[] infoLines;
	protected BitmapFont headerFont;
	protected BitmapFont bodyFont;
	private ScrollBar scrollBar;
	private TextPanel textPanel;
	String bodyFontName;
	String headerFontName;
	String contentText;

	int headerHeight;
	/**
	 * The info band sits between the header and the text, not at the bottom of the screen.
	 */
	int footerHeight;
	int marginRight;
	int marginSide;
	int textWidth;
	int textHeight;
	
	/**
	 * 0 and 1 are the two control pages, 2 the about page and 3 the stats page.
	 */
	int mode;

	/**
	 * Stays -1 until the first event 4096 creates the timer; later openings reuse the same id.
	 */
	public int timerId = -1;
	
	boolean keysEnabled;

	/**
	 * Two blocks reuse labels 38 to 40; like the game-over screen, it shows bestRound and
	 * timedBestRound plus 1.
	 */
	final String buildStatsText() {
		String result = "";

		result += "\n";
		result += "\n";
		result += kor.getText(108)+"\n";
		result += "\n";
		result += kor.getText(38)+" "+blocksGame.highScore+"\n";
		result += kor.getText(39)+" "+(blocksGame.bestRound + 1)+"\n";
		result += kor.getText(40)+" "+blocksGame.bestClear+"\n";
		result += "\n";
		result += kor.getText(109)+"\n";
		result += "\n";
		result += kor.getText(38)+" "+blocksGame.timedBestScore+"\n";
		result += kor.getText(39)+" "+(blocksGame.timedBestRound + 1)+"\n";
		result += kor.getText(40)+" "+blocksGame.timedBestClear+"\n";
		// The last line has no trailing newline, unlike the two control texts.
		result += kor.getText(106)+" "+blocksGame.timedBestLevel;

		return result;
	}

	/**
	 * Text for mode 0: sections headed by texts 56, 63 and 72, each followed by one line of joined
	 * texts and then a blank line.
	 */
	final String buildControlsText()
	{
		String result = "";

		result += kor.getText(56) + "\n";

		result +=
			kor.getText(57) + " " +
			kor.getText(60) + " " +
			kor.getText(61) + " " +
			kor.getText(62) + "\n";

		result += "\n";

		result += kor.getText(63) + "\n";
		result += kor.getText(64) + " " +
			kor.getText(68) + " " +
			kor.getText(69) + " " +
			kor.getText(66) + kor.getText(104) + " " +
			kor.getText(70) + " " +
			kor.getText(67) + " " +
			kor.getText(71) + "\n";

		result += "\n";

		result += kor.getText(72) + "\n";

		result += kor.getText(73) +
			" " +
			kor.getText(74) +
			" " +
			kor.getText(76) + "\n";

		result += "\n";

		return result;
	}

	/**
	 * Text for mode 1: the same three section headings as mode 0, with a different set of texts
	 * under each.
	 */
	final String buildAltControlsText() {
		String result = "";

		result += kor.getText(56) + "\n";

		result += kor.getText(57) + " " +
			kor.getText(58) + " " +
			kor.getText(59) + " " + kor.getText(105) + "\n";

		result += "\n";

		result += kor.getText(63) + "\n";
		result += kor.getText(64) + " " +
			kor.getText(65) + " " + kor.getText(66) +
			kor.getText(104) + " " + kor.getText(67) + "\n";

		result += "\n";

		result += kor.getText(72) + "\n";
		result += kor.getText(73) + " " +
			kor.getText(74) + " " + kor.getText(75) + "\n";

		result += "\n";

		return result;
	}

	public final boolean handleEvent (int type, int shortParam, Object objectParam) {
		switch (type) {
		// Event 257 only repaints and consumes the event.
		case 257:
			kor.repaint();
			return true;

		case 1024:
			// Only this screen's own timer re-enables keys; ticks carrying other ids are ignored.
			if (shortParam == timerId) {
				keysEnabled = true;
				kor.stopTimer(timerId);
			}
			break;

		case 2048:
			// While keys are disabled the press is still consumed, so it never reaches other
			// handlers.
			if (keysEnabled)
			{
				keysEnabled = false;
				kor.startTimer(timerId, 200L, 200L);
				switch (shortParam)
				{
				case 8:
				case 16:
				case 1024:
				case 4096:
				{
					// ++mode % 2 flips between the two control pages: mode 0 gives 1 and mode 1
					// gives 2 % 2 = 0; modes 2 and 3 ignore these keys.
					if (this.mode < 2) {
						kor.replaceScreen("destText", new Integer(++this.mode % 2));
					}
				}
					break;
				
				case 256:
				{
					// Keys 256 and 16384 are forwarded to the text panel as short params 2 and 4.
					this.textPanel.handleEvent(type, 2, objectParam);
				}
					break;
					
				case 16384:
				{
					this.textPanel.handleEvent(type, 4, objectParam);
				}
					break;
				
				default:
					break;
				}
				
				return true;
			}
			return true;

		case 2050:
			// The back key is also throttled; goBack runs only once per enable.
			if (keysEnabled) {
				keysEnabled = false;
				kor.goBack();
			}
			return true;

		case 4096:
		{
			if (timerId < 0) {
				timerId = kor.createTimer("destText", "pop_timer");
			}
			this.setActive(true);
			this.setTitle(kor.getText(1));
			this.headerFont = BitmapFont.get("defaultFont");
			this.bodyFont = this.headerFont;
			// objectParam must be an Integer here.
			this.mode = ((Integer)objectParam).intValue();
			switch (this.mode) {
			case 0:
				this.headerFontName = "selectedFont";
				this.bodyFontName = "defaultFont";
				this.title = "< "+kor.getText(92)+" >";
				this.contentText = this.buildControlsText();
				break;
			
			case 1:
				this.headerFontName = "selectedFont";
				this.bodyFontName = "defaultFont";
				this.title = "< "+kor.getText(93)+" >";
				this.contentText = this.buildAltControlsText();
				break;
				
			case 2:
				this.bodyFontName = "defaultFont";
				this.headerFontName = "defaultFont";
				this.title = kor.getText(19);
				// Only mode 2 sets infoLines; event 4100 clears it, so the other modes get no info
				// band.
				this.infoLines = new String[] {kor.getText(89)+kor.midlet.getAppProperty("MIDlet-Version")};
				this.contentText = kor.getText(52);
				break;
				
			case 3:
				this.headerFontName = "selectedFont";
				this.bodyFontName = "scoreFont";
				this.title = kor.getText(18);
				this.contentText = this.buildStatsText();
				break;
			}
			this.setPosition(0, 0);
			this.setSize(kor.getScreenWidth(), kor.getScreenHeight());
			this.setBackground(3, ImageLoader.getImage("BGMenu"));
			this.headerHeight = 24;
			this.footerHeight = 20;
			this.marginRight = 13;
			this.marginSide = 13;
			// Worked example: with infoLines, the text starts 24 + 20 = 44 px down and is
			// clientHeight - 44 tall; without them it starts at 24; the width is getWidth() - 26
			// in both cases.
			if (this.infoLines == null) this.footerHeight = 0;
			this.textWidth = this.getWidth() - this.marginRight - this.marginSide;
			this.textHeight = this.getClientHeight() - this.headerHeight - this.footerHeight;
			this.scrollBar = new ScrollBar();
			// The scroll bar fills the 13 px strip at the right edge, level with the text.
			this.scrollBar.setPosition(kor.getScreenWidth() - this.marginSide, this.headerHeight + this.footerHeight);
			this.scrollBar.setSize(this.marginSide, this.textHeight);
			this.scrollBar.setBackground(1, null);
			this.addWidget(this.scrollBar, "scroll");
			this.textPanel = new TextPanel(this.headerFontName, this.bodyFontName, 1);
			this.textPanel.setSize(this.textWidth, this.textHeight);
			this.textPanel.setPosition(this.marginSide, this.headerHeight + this.footerHeight);
			this.textPanel.setBackground(1, null);
			// The name "<screen>.scroll" matches the scroll bar added above under "scroll", so the
			// panel can find it.
			this.textPanel.setScrollBarName(this.getName() + "." + "scroll");
			this.addWidget(this.textPanel, "text");
			this.textPanel.setText(this.contentText);
			return true;
		}
			
		case 4098:
			// Event 4098 enables keys when the screen is shown.
			keysEnabled = true;
			break;

		case 4100:
		{
			// Event 4100 drops references, so the next 4096 rebuilds everything and infoLines
			// starts out null.
			this.title = null;
			this.infoLines = null;

			this.scrollBar = null;
			this.textPanel = null;
		}
			return true;
			
		case 4103:
		{
			Graphics g = (Graphics)objectParam;
			// The title is centred in the 24 px header band.
			if (this.title != null) this.headerFont.drawAligned(g, this.getWidth() >> 1, this.headerHeight >> 1, this.title, Graphics.HCENTER, 4);
			if (this.infoLines != null) {
				// Worked example: with one info line and font height h, the line is centred in the
				// 20 px band, with its top at 24 + (20 - h) / 2.
				int textOffsetY = (this.footerHeight - this.infoLines.length * this.bodyFont.getHeight()) / 2;
				int infoTop = textOffsetY + this.headerHeight;
				for (int i = 0; i < this.infoLines.length; i++) {
					this.bodyFont.drawAligned(g, this.getWidth() >> 1, infoTop + i * this.bodyFont.getHeight(), this.infoLines[i], Graphics.HCENTER, 1);
				}
			}
		}
			return true;

		default:
			break;
		}
		return false;
	}
}
