/**
 * Builds and runs the game-over screen. Event 4096 reads an optional Byte status and fills a
 * nine-line array: score, round and, in timed mode, level, followed either by new-record lines or
 * by the stored best stats. It hands that array to an ItemListPanel and starts a 100 ms timer
 * whose 1024 ticks advance the shared frameCount that paces the panel's animation. The first key
 * press ends the panel's slide-in through its static phase. A second key press releases both
 * sounds and shows the main menu, and event 4099 resets the session and frees the timer.
 */
public final class GameOverScreen extends BaseScreen
{
	ItemListPanel panel;

	int timerId = 0;
	
	String outcomeSound = "GameOver";

	/**
	 * Static so ItemListPanel can read it for bobbing and blinking; nothing here resets it.
	 */
	static int frameCount = 0;
	
	public final boolean handleEvent (int type, int shortParam, Object objectParam)
	{
		switch (type)
		{
		case 1024:
			frameCount++;
			invalidate();
			kor.repaint();
			break;

		case 2048:
		case 2050:
		case 2051:
			// Jumping straight to phase 1 makes the next paint draw every line in place, skipping
			// the rest of the slide.
			if (ItemListPanel.phase == 0) {
				ItemListPanel.phase = 1;
			}
			else {
				SoundManager.stopAll();
				SoundManager.release("GameOver");
				SoundManager.release("NewRecord");
				kor.showScreen("menuMain", "skinMenu");
			}
			return true;
			
		case 4096:
			System.gc();

			int status = 0;
			if (objectParam != null) {
				// objectParam must be a Byte when present; null leaves status 0, so the best-stats
				// branch is taken.
				status = ((Byte)objectParam).byteValue();
			}

			this.setStatusText(" ");
			this.setTitle(" ");
			setPosition(0, 0);
			setSize(kor.getScreenWidth(), kor.getScreenHeight());

			// All nine slots start as empty strings, so slots that no branch fills still hold text
			// when the panel draws every entry.
			String[] itemList = new String[9];
			itemList[0] = "";
			itemList[1] = "";
			itemList[2] = "";
			itemList[3] = "";
			itemList[4] = "";
			itemList[5] = "";
			itemList[6] = "";
			itemList[7] = "";
			itemList[8] = "";
			int lineIndex = 0;

			SoundManager.prepare("GameOver");
			SoundManager.prepare("NewRecord");

			// The stored score is clamped to 0 here, so getScore below never shows a negative
			// value.
			if (blocksGame.score < 0) {
				blocksGame.score = 0;
			}

			itemList[0] = kor.getText(35);
			itemList[1] = kor.getText(42)+" "+blocksGame.getScore();
			itemList[2] = kor.getText(43)+" "+(blocksGame.getRound()+1);
			if (GameScreen.timedMode) {
				itemList[3] = kor.getText(106)+" "+blocksGame.getLevel();
				// Each step down in lineIndex moves the next line one slot lower, as slot is 4 -
				// lineIndex. In timed mode with newBestScore and newBestRound set, lines land in
				// slots 5 and 6, and text 37 in slot 7.
				lineIndex--;
			}

			timerId = kor.createTimer("destOutcome", "outcome_Timer");
			kor.startTimer(timerId, 100L, 100L);

			// Worked example, non-timed with status 5 (score and level bits): text 36 goes to slot
			// 4, text 107 to slot 5 and text 37 to slot 6; in timed mode with all three bits, text
			// 37 lands in slot 8, the last slot.
			if (status > 0) {
				if ((status & FlagBits.newBestScore) > 0) {
					itemList[4-lineIndex] = kor.getText(36);
					lineIndex--;
				}
				if ((status & FlagBits.newBestRound) > 0) {
					itemList[4-lineIndex] = kor.getText(87);
					lineIndex--;
				}
				if ((status & FlagBits.newBestLevel) > 0) {
					itemList[4-lineIndex] = kor.getText(107);
					lineIndex--;
				}
				itemList[4-lineIndex] = kor.getText(37);
				outcomeSound = "NewRecord";

			} else {
				outcomeSound = "GameOver";
				if (GameScreen.timedMode) {
					// In timed mode lineIndex is -1, so these four lines fill slots 5 to 8.
					itemList[4-lineIndex] = kor.getText(38)+" "+blocksGame.timedBestScore;
					itemList[5-lineIndex] = kor.getText(39)+" "+(blocksGame.timedBestRound+1);
					itemList[6-lineIndex] = kor.getText(40)+" "+blocksGame.timedBestClear;
					itemList[7-lineIndex] = kor.getText(96)+" "+blocksGame.timedBestLevel;
				} else {
					itemList[4-lineIndex] = kor.getText(38)+" "+blocksGame.highScore;
					itemList[5-lineIndex] = kor.getText(39)+" "+(blocksGame.bestRound + 1);
					itemList[6-lineIndex] = kor.getText(40)+" "+blocksGame.bestClear;
				}
			}

			panel = new ItemListPanel(itemList);
			addWidget(panel, "WidgetOutcome");
			break;
			
		case 4098:
			// Event 4098 plays whichever sound the 4096 branch chose.
			SoundManager.play(outcomeSound);
			break;

		case 4099:
			// Event 4099 ends the screen: the session is reset and the timer created in 4096 is
			// released.
			blocksGame.resetSession();
			kor.releaseTimer(timerId);
			break;

		default:
			break;
		}

		return false;
	}
}
