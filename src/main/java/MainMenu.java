/**
 * Drives a menu screen in which each entry opens a two-way prompt. A 4096 event stores the entry
 * index in selected and fills title, items and hints for it. An 8215 event carries the chosen
 * option in param and acts on the stored index, and 4100 clears everything. The index is static,
 * so it survives between events and is shared by every instance. Actions reach the rest of the
 * game through kor, blocksGame, GameScreen and UrlOpener, and most choices that leave the prompt
 * call kor.goBack or show another screen.
 */
final public class MainMenu extends MenuScreen
{
	/**
	 * -1 means no entry is selected; 8215 acts on whatever value is left here.
	 */
	public static int selected = -1;
	byte savedFlags;
	
	String moreGamesUrl;
	boolean moreGamesActive;

	public MainMenu(int style)
	{
		this.style = style;
	}

	public final void onEvent(int type, int param, Object source)
	{
		switch(type)
		{
			case 2050:
				kor.goBack();
				return;

			case 2051:
				return;

			// an entry was selected: fill in its choices and hints
			case 4096:
				// source must be an Integer holding the entry index.
				selected = ((Integer)source).intValue();
				setStatusText(" ");
				setTitle(kor.getText(1));
				
				switch(selected)
				{
					case 0:
						items = new String[] { kor.getText(7), kor.getText(8)};
						hints = new String[] { kor.getText(24)};
						setStatusText("");
						setTitle(kor.getText(1));
						break;
					case 1:
						items = new String[] { kor.getText(7), kor.getText(8)};
						hints = new String[] { kor.getText(33), kor.getText(34)};
						break;
					case 2:
						items = new String[] { kor.getText(7), kor.getText(8)};
						hints = new String[] { kor.getText(16), kor.getText(17)};
						break;
					case 3:
						try {
							// Both properties come from the application descriptor. The link is
							// offered only when the second property reads TRUE in any letter case.
							moreGamesUrl = kor.midlet.getAppProperty("moreGamesLink");
							String activeLink = kor.midlet.getAppProperty("activeMoreGamesLink");
							// A missing property makes activeLink null, so toUpperCase throws and the
							// catch applies the fallback URL with the link turned off.
							activeLink = activeLink.toUpperCase(); 
							if(activeLink.equals("TRUE"))
							{
								moreGamesActive = true;
							} 
						}
						catch (Exception e){
							moreGamesUrl = "WWW.EXAMPLE.COM";
							moreGamesActive = false;
						}
						if(moreGamesActive) 
						{
						items = new String[] { kor.getText(27),
						                       kor.getText(28)};
						if (kor.getLanguage().equals("de") || kor.getLanguage().equals("it"))
						hints = new String[] { kor.getText(25), 
								kor.getText(26), kor.getText(113) };
						else		
							hints = new String[] { kor.getText(25), 
																	kor.getText(26)};
						} else {
							// Without an active link, only one item is offered and the URL is
							// shown among the hints instead.
							items = new String[] { kor.getText(27) };
							hints = new String[] { " ", kor.getText(51), moreGamesUrl.toUpperCase()};
						}
						break;
					case 4:
						items = new String[] { kor.getText(92), kor.getText(93)};
						hints = new String[] { kor.getText(94), kor.getText(50)};
						break;
					case 5:
						items = new String[] { kor.getText(7), kor.getText(8)};
						hints = new String[] { kor.getText(23), kor.getText(53)};
						break;
					case 6:
						items = new String[] { kor.getText(7), kor.getText(8)};
						if (kor.getLanguage().equals("es"))
							hints = new String[] { "\u00bf"+ kor.getText(53)};
						else
							hints = new String[] { kor.getText(53)};
						break;
					case 7:
						items = new String[] { kor.getText(92), kor.getText(93)};
						hints = new String[] { kor.getText(95), kor.getText(85)};
						break;
					case 8:
						items = new String[] { kor.getText(14), kor.getText(15)};
						hints = new String[] { kor.getText(15)};
						break;
				}
				break;

			// selection cleared
			case 4100:
				selected = -1;
				title = null;
				items = null;
				hints = null;
				break;

			// a choice was made for the selected entry
			case 8215:
				// Choices 0 and 1 are handled here. The entry 7 and entry 4 checks after this
				// switch run for any param.
				switch(param)
				{				
					case 0:
						switch(selected)
						{
							case 0:
								blocksGame.savePrefs();
								kor.startGame();
								break;
							case 1:
								GameScreen.recordHighScores();
								GameScreen.showOutcome();
								break;
							case 2:
								kor.showScreen("menuPrompt", new Integer(4));
								break;
							case 3:
								if(moreGamesActive)
								{
								blocksGame.saveEnabled = false;
								UrlOpener.open(moreGamesUrl);
								break;
								} else 
									kor.goBack();
								break;
							case 4:
								// Entry 4 only sets the mode here. The check after the switch
								// restarts the session when a game has already been initialized.
								GameScreen.timedMode = true;
								break;
							case 5:
								blocksGame.resetStats();
								blocksGame.savePrefs();
								kor.goBack();
								break;
							case 6:	
								// keep option bits 1 and 2 across the reset
								savedFlags = (byte)(blocksGame.optionFlags & 6);
								blocksGame.resetStats();
								blocksGame.optionFlags |= savedFlags;
								blocksGame.savePrefs();
								kor.goBack();
								break;        	   
							case 8:
								kor.showScreen("menuPrompt", new Integer(2));
								break;
						}
						break;
					case 1:
						switch(selected)
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
								kor.goBack();
								break;
							case 4:
								GameScreen.timedMode = false;
								break;
							case 8:
								blocksGame.loadGameState(true);
								break;
						}
						break;
				}
				// Entry 7 passes the raw choice on to the text screen.
				if (selected == 7)
					kor.showScreen("destText", new Integer(param));

				// For either choice on entry 4, once a game exists, this resets the session, turns
				// saving off and leads through the preloader into the game. The early return skips
				// the final break.
				if (selected == 4 && blocksGame.initialized)
				{
					blocksGame.initialized = false;
					blocksGame.resetSession();
					blocksGame.saveEnabled = false;
					kor.transition("destPreloader", "destGame");
					return;
				}
				break;
		}		
	}	
}
