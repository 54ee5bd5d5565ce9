/**
 * Options menu in two forms, chosen by the Integer passed with event 4096: form 0 has six entries
 * under title 30 and form 1 has seven under title 112. Entries 2 to 4 toggle music together with
 * effects, vibration and bit 1 of optionFlags, saving prefs after each change. Entry 5 and the
 * 2050 key close the menu: closing locks it and starts a 200 ms exit timer, whose 1024 tick
 * unlocks the menu, stops the timer and goes back. In form 1, closing also pauses the game.
 */
public final class OptionsMenu extends MenuScreen
{
	/**
	 * Holds the form (0 or 1) from event 4096 until 4100 resets it to -1.
	 */
	public int selection = -1;

	/**
	 * Created once, with a null destination, and reused on later openings.
	 */
	public int exitTimerId = -1;

	public OptionsMenu(int style) {this.style=style;}
	
	public final void onEvent (int type, int shortParam, Object objectParam)
	{
		switch (type)
		{
		case 1024:
			// Only the exit timer's tick unlocks the menu and leaves it.
			if (shortParam == exitTimerId){
				unlock();
				kor.stopTimer(exitTimerId);
				kor.goBack();
				return;
			}
			break;

		case 2050:
			// While locked, an exit is already pending, so the back key is ignored and the timer
			// is not restarted.
			if (!this.isLocked()) {
				this.closeMenu();
				return;
			}
			break;

		case 4096:
			if (exitTimerId < 0) {
				exitTimerId = kor.createTimer(null, "exit_timer");
			}

			selection = ((Integer)objectParam).intValue();

			switch (selection)
			{
			case 0:
				title = kor.getText(30);
				super.items = new String[6];
				super.items[0] = kor.getText(18);
				super.items[1] = kor.getText(22);
				super.items[2] = kor.getText(20);
				super.items[3] = kor.getText(55);
				super.items[4] = kor.getText(91);
				super.items[5] = kor.getText(6);
				break;

			case 1:
				title = kor.getText(112);
				super.items = new String[7];
				super.items[0] = kor.getText(12);
				super.items[1] = kor.getText(22);
				super.items[2] = kor.getText(20);
				super.items[3] = kor.getText(55);
				super.items[4] = kor.getText(91);
				super.items[5] = kor.getText(32);
				super.items[6] = kor.getText(31);
				break;
			}

			// Entries 2 to 4 are overwritten with labels for the current state, so the texts set
			// in the switch for those slots never show.
			super.items[2] = SoundManager.isMusicEnabled() ? kor.getText(20) : kor.getText(21);
			super.items[3] = SoundManager.isVibrationEnabled() ? kor.getText(55) : kor.getText(54);
			super.items[4] = (blocksGame.optionFlags & 1) != 0 ? kor.getText(91) : kor.getText(90);
			setTitle(kor.getText(1));
			return;

		case 4100:
			kor.stopTimer(exitTimerId);

			selection = -1;
			super.items = null;
			title = null;
			System.gc();
			break;

		case 8215:
			// shortParam is the chosen entry. Entry 0 opens stats page 3 in form 0 and prompt 7 in
			// form 1; entry 1 opens prompt 5 or prompt 6.
			switch (shortParam) {
			case 0:
				switch (selection) {
				case 0:
					kor.showScreen("destText", new Integer(3));
					break;

				case 1:
					kor.showScreen("menuPrompt", new Integer(7));
					break;
				}
				break;
			
			case 1:
				switch (selection) {
				case 0:
					kor.showScreen("menuPrompt", new Integer(5));
					break;
				case 1:
					kor.showScreen("menuPrompt", new Integer(6));
					break;
				}
				break;
			
			case 2:
			{
				// Indexed by selection: form 0 plays "Theme" and form 1 plays "DropWild".
				String[] bgmName = { "Theme", "DropWild" }; 
				if (!SoundManager.isMusicEnabled()) {
					SoundManager.setMusicEnabled(true);

					// Music and effects are switched together, and bit 0x10 of optionFlags records
					// the state before it is saved.
					SoundManager.setEffectsEnabled(true);
					blocksGame.optionFlags |= 0x10;
					super.items[2] = kor.getText(20);
					SoundManager.play(bgmName[selection]);
					// The MainMenu2 music flag is updated only for form 0.
					if(selection==0) MainMenu2.musicStarted = true;

				} else {
					SoundManager.stopAll();
					SoundManager.setMusicEnabled(false);

					SoundManager.setEffectsEnabled(false);
					blocksGame.optionFlags &= ~0x10;
					super.items[2] = kor.getText(21);
					if(selection==0) MainMenu2.musicStarted = false;
				}
				blocksGame.savePrefs();
				this.invalidate();
				break;
			}
			case 3:
				if (SoundManager.isVibrationEnabled()) {
					SoundManager.setVibrationEnabled(false);
					// Bit 8 of optionFlags records vibration; turning it on vibrates for 300 ms as
					// feedback.
					blocksGame.optionFlags &= ~8;
					super.items[3] = kor.getText(54);

				} else {
					SoundManager.setVibrationEnabled(true);
					blocksGame.optionFlags |= 8;

					SoundManager.vibrate(300);
					super.items[3] = kor.getText(55);
				}
				blocksGame.savePrefs();
				this.invalidate();
				break;
			case 4:
				// Bit 1 of optionFlags is toggled and saved; entry 4 shows text 91 when set and 90
				// when clear.
				if ((blocksGame.optionFlags & 1) != 0) {

					blocksGame.optionFlags &= ~1;
					super.items[4] = kor.getText(90);
				} else {
					blocksGame.optionFlags |= 1;
					super.items[4] = kor.getText(91);
				}

				blocksGame.savePrefs();
				this.invalidate();
				break;

			case 5:
				this.closeMenu();
				break;

			case 6:
				// Entry 6 exists only in form 1.
				if (selection == 1) {
					kor.showScreen("menuPrompt", new Integer(1));
				}
				break;
				
			}
			return;
		}
	}

	public final void closeMenu ()
	{
		// In form 1 the game stays paused after the menu closes.
		if (selection == 1) {
			blocksGame.paused = true;
		}
		kor.startTimer(exitTimerId, 200L, 200L);
		this.lock();
	}
}
