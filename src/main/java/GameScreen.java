/*
 * Runs the play screen of a block-clearing game in two modes. The timed mode has a countdown
 * clock, a points goal and three colour bars. The untimed mode has lives and wild blocks.
 * handleEvent dispatches numeric events: setup builds the Board, widgets and timers; a start event
 * calls startRound; timer ticks drive the clock, ready countdown, flasher and bomb; keys move the
 * cursor, clear selections or drop wild blocks. One clock timer re-arms itself from updateTimers,
 * which advances every effect by elapsed time through state flags. Results go to blocksGame, and
 * loadState and saveState use one matching int layout ahead of the board's data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
  /**
   * Set while a won round or a finished miss sequence is on screen. While it is true, events 2050
   * and 2051 clear it and are passed on as a plain key press, so they dismiss the message instead
   * of acting normally.
   */
  public static boolean busy = false;
  /**
   * Milliseconds per board.step() in the animation loop. Set to 20 when a round starts or the
   * board refills, and to 100 after a clear.
   */
  static long stepDelay = 100;
  /**
   * Period of the cursor animation in milliseconds; updateTimers lowers it to 350 and then 250 as
   * the timed clock runs down.
   */
  static long animPeriod = 450;
  /**
   * Static, so the chosen mode is shared by every instance; loadState overwrites it from bit 2 of
   * blocksGame.optionFlags.
   */
  static boolean timedMode = true;
  /**
   * Current goal in timed mode. It starts at 5000 and grows by 1000 each time goalLeft reaches
   * zero.
   */
  int goalSize;
  /**
   * Timer id of the one-second countdown; it is -1 until setup creates it, which happens only in
   * timed mode.
   */
  int gameTimerId = -1;
  int flasherId;
  /**
   * Seconds left on the timed clock; reaching a goal resets it to 120.
   */
  int timeLeft;
  int readyTimerId;
  /**
   * Running per-colour totals. startRound seeds the bars with them, and each refill replaces them
   * with the bars' collect() results.
   */
  int blueTotal;
  int redTotal;
  int yellowTotal;
  /**
   * Per-colour block counts from the most recent clear only.
   */
  int blueGain;
  int redGain;
  int yellowGain;
  /**
   * Points still needed to reach the current goal, held between 0 and 99999 when a goal is
   * reached.
   */
  int goalLeft;
  /**
   * Increases by one for each full board clear in timed mode.
   */
  int level;
  /**
   * Bonus from the last full clear; the blinking full-clear message in updateTimers shows it.
   */
  int fullClearBonus;
  /**
   * True while the bomb timer runs. In this state updateTimers returns at once and gameplay keys
   * are ignored.
   */
  public boolean paused = false;
  int bombTimerId = -1;
  int score;
  int round;
  /**
   * Untimed mode only: starts at 3, rises through checkWildBonus up to 9, and falls by one for
   * each successful drop.
   */
  int wildBlocks;
  /**
   * Untimed lives, starting at 30; each leftover block at the end of a round costs one.
   */
  int lives;
  /**
   * Bits from FlagBits for new records, set in recordHighScores and passed to the outcome screen
   * by showOutcome.
   */
  static byte outcomeFlags;
  /**
   * Next score threshold that grants a wild block; it advances in steps of 10000.
   */
  int nextWildScore;
  /**
   * True while the player can act. The clock tick keeps running while this or any other phase flag
   * is set.
   */
  boolean roundActive;
  boolean fallSoundPending;
  boolean scoreMessageShown;
  boolean highScoreChanged;
  boolean subtitleToggle;
  boolean missedShown;
  boolean perfectPending;
  /**
   * Text shown after a clear or round win. subMessage holds the previous message, which the
   * display alternates with.
   */
  String message;
  String subMessage;
  /**
   * messageTimer limits the score message to 3000 ms; messageAnimTimer flips it every 500 ms.
   */
  long messageTimer;
  long messageAnimTimer;
  Board board;
  int clockId = -1;
  /**
   * Wall-clock time of the previous clock tick; updateTimers derives elapsed time from it.
   */
  long lastTick;
  /**
   * Bonus for a perfect round. On a win it is set to 1000 * (round + 1), then moved into the score
   * in steps.
   */
  int roundBonus = 1000;
  public boolean animating;
  /**
   * Accumulators of elapsed milliseconds, one per effect. Each loop subtracts whole periods, so
   * the remainder carries into the next tick.
   */
  long animAccum;
  public boolean scorePending;
  long scoreAccum;
  long flashAccum;
  long cursorAccum;
  long bonusAccum;
  long effectStepAccum;
  long dropAccum;
  /**
   * Phase flags for the end of an untimed round. lifeLost means leftovers are being charged,
   * roundWon means the board was cleared, and pendingFinish means the bonus is done and a key may
   * dismiss the screen.
   */
  public boolean lifeLost;
  public boolean firstFail;
  public boolean roundWon;
  public boolean pendingFinish;
  /**
   * Set by resumeTimers; when it is true, event 2050 stores results and returns to the menu.
   */
  boolean returnToMenu;
  /**
   * Chooses how handleMiss removes leftovers: true removes one per call, false removes all at
   * once. A key press switches it to false.
   */
  boolean stepwiseMiss;
  boolean bonusAwarded;
  /**
   * Counts 200 ms ticks before the round bonus count-up begins; any value above 5 means the bonus
   * is finished.
   */
  byte bonusTicks = 0;
  /**
   * False until the time-up message has blinked once; until then, key presses in timed mode are
   * swallowed.
   */
  boolean timeUpBlinked;
  boolean readyPhase;
  /**
   * Stage of the ready countdown, 0 to 4, advanced on each tick of the ready timer.
   */
  int readyStage = 0;
  boolean clearBonusShown;
  boolean blinkToggle;
  long clearBonusAccum;
  long subtitleAccum;
  boolean alarmOn = false;
  boolean timeUpShown;
  long timeUpAccum;
  long fallAccum = 0L;
  PageNumberPanel refillWidget;
  BonusPanel nextGoalWidget;
  TimerWidget timerWidget;
  ComboMeter blueBar;
  ComboMeter redBar;
  ComboMeter yellowBar;
  LifeCounter livesWidget;
  WildSlotPanel wildWidget;
  GameScreen2 fieldWidget;
  MessageLabel scoreWidget;
  ScorePanel possibleWidget;
  boolean tutorialOpen;
  boolean lastPageShown;
  boolean needsRedraw;
  /**
   * Tutorial page states, kept static so pages already seen stay seen for later games. drawPrompts
   * switches on them, with 50 marking the end of the timed intro.
   */
  static byte promptStateTimed = 0;
  static byte promptStateWild = 0;
  /**
   * Page that the next press of key 2051 moves to; drawPrompts sets it for each page.
   */
  byte promptNext;
  /**
   * Set once the last untimed tutorial page has been shown, so beginRound stops opening the
   * untimed prompts.
   */
  static boolean skipWildPrompt = false;
  /**
   * Record which colour-bar tutorial pages are done or queued; drawPrompts clears the pending
   * flags and sets the done flags as each page is drawn.
   */
  static boolean allBarsDone = false;
  static boolean redDone = false;
  static boolean blueDone = false;
  static boolean yellowDone = false;
  static boolean timeBarDone = false;
  static boolean redPending = false;
  static boolean bluePending = false;
  static boolean yellowPending = false;
  /**
   * Stream given to setup when a game is continued; when it is non-null, startRound resumes
   * instead of starting fresh.
   */
  DataInputStream savedState = null;
  /**
   * Leftovers charged in the current miss sequence. It picks between the single and counted
   * message text, and odd values play the heart sound.
   */
  static int failCount = 0;
  /**
   * Leftovers removed one at a time so far in this round; a key switches to removing all at once
   * only after at least one.
   */
  int leftoversRemoved;

  // event handler
  public final boolean handleEvent(int event, int param, Object data) {
    // Events are numeric codes. 256 and 4099 stop play, 257 and 4098 resume it, and 1024 is a
    // timer tick whose param is the timer id. 2048 is a key press with the key code in param, 2050
    // and 2051 are two further keys, 4096 starts play, 4097 prepares sounds, 4100 releases
    // resources, 4101 builds the screen, and 4103 paints with a Graphics in data.
    switch (event) {
      case 256:
        // stopTimers stores score, round and level in blocksGame before anything is saved.
        stopTimers();
        // In untimed mode, a won round's unpaid bonus is banked first and wild thresholds are
        // checked. The game is saved only if lives would be left after the leftovers are charged.
        // For example, 5 lives with 3 leftovers saves, but 5 with 5 does not.
        if (!timedMode) {
          if (roundWon) {
            score += roundBonus;
            roundBonus = 0;
          }
          checkWildBonus();
          if (lifeLost && lives - board.leftoverCount > 0 || !lifeLost && lives > 0) {
            blocksGame.saveAll();
          }
        } else if (timeLeft > 0) {
          blocksGame.saveAll();
        }
        SoundManager.stopAll();
        // With the tutorial open, the screen stays where it is rather than switching to the menu.
        if (!tutorialOpen) {
          kor.showScreen("menuOption", new Integer(1));
        }
        break;
      case 257:
        // Reopening the tutorial sets needsRedraw, so the next paint event draws the page again;
        // otherwise the timers restart, with a delay if the tutorial is open.
        if (tutorialOpen && !animating) {
          openTutorial();
        } else {
          resumeTimers(tutorialOpen);
        }
        break;
      case 1024:
        if (timedMode && param == gameTimerId) {
          --timeLeft;
          timerWidget.setSeconds(timeLeft);
          // The flasher starts at each of these marks; the flasher branch below decides when it
          // stops.
          if (timeLeft == 60 || timeLeft == 30 || timeLeft == 15) {
            kor.startTimer(flasherId, 200L, 200L);
          }
          // When time runs out, the results are stored and records updated, and any leftovers are
          // removed. timeUpShown then makes updateTimers show the time-up message, and the round
          // stays inactive until a key dismisses it.
          if (timeLeft <= 0) {
            blocksGame.setScore(score);
            blocksGame.setRound(round);
            blocksGame.setLevel(level);
            recordHighScores();
            kor.stopTimer(gameTimerId);
            scorePending = true;
            board.removeLeftovers(fieldWidget);
            roundActive = false;
            timeUpShown = true;
            timeUpAccum = 0L;
            SoundManager.play("TimeUp");
          }
        } else if (timedMode && param == flasherId) {
          timerWidget.setFlashing(true);
          // The alarm plays once at each marked second. On other seconds alarmOn clears once the
          // sound ends. At 55, at 25 and at zero the flasher stops, so flashing covers 60 to 56,
          // 30 to 26 and 15 to 1 seconds.
          if (timeLeft == 60 || timeLeft == 30 || timeLeft == 15 || timeLeft == 10 || timeLeft == 5) {
            if (!alarmOn) {
              alarmOn = true;
              SoundManager.play("Alarm");
            }
          } else if (timeLeft != 55 && timeLeft != 25 && timeLeft > 0) {
            if (alarmOn && !SoundManager.isPlaying()) {
              alarmOn = false;
            }
          } else {
            kor.stopTimer(flasherId);
            timerWidget.setFlashing(false);
            alarmOn = false;
          }
        } else if (param == bombTimerId) {
          // updateBomb returning false ends the bomb. Play then unpauses and resetTimers restarts
          // the settle animation.
          if (!fieldWidget.updateBomb()) {
            kor.stopTimer(bombTimerId);
            paused = false;
            resetTimers();
          }
          fieldWidget.invalidate();
        } else if (param == readyTimerId) {
          // "ready", "ready", "go" countdown before a timed game starts
          String[] lines = {""};
          switch (readyStage) {
            case 0:
              lines[0] = kor.getText(79);
              SoundManager.play("Ready");
              fieldWidget.setMessageFonts(new String[]{"defaultFont"});
              break;
            case 1:
              lines[0] = kor.getText(80);
              SoundManager.play("Ready2");
              SoundManager.release("Ready");
              break;
            case 2:
              lines[0] = kor.getText(81);
              SoundManager.play("Go");
              fieldWidget.setMessageFonts(new String[]{"selectedFont"});
              SoundManager.release("Ready2");
              kor.stopTimer(readyTimerId);
              // After the third text, the timer is re-armed with a 1300 ms first delay, so that
              // text stays up longer before stage 3.
              kor.startTimer(readyTimerId, 1300L, 1000L);
              break;
            case 3:
              SoundManager.stopAll();
              kor.stopTimer(readyTimerId);
              // Stage 3 clears the text and re-arms at 200 ms, so stage 4 follows soon after.
              kor.startTimer(readyTimerId, 200L, 1000L);
              break;
            case 4:
              // Stage 4 clears readyPhase before calling beginRound; beginRound returns early
              // while readyPhase is set.
              kor.stopTimer(readyTimerId);
              fieldWidget.hideMessage();
              readyPhase = false;
              resumeTimers(true);
              beginRound();
            default:
              break;
          }
          fieldWidget.setMessageLines(lines);
          fieldWidget.showMessage();
          ++readyStage;
        } else if (param == clockId) {
          // updateTimers re-arms the clock itself; this branch only decides whether the round is
          // over.
          updateTimers();
          if (roundActive || scorePending || lifeLost || roundWon || readyPhase || timeUpShown) {
            return true;
          }
          kor.stopTimer(clockId);
          // Once every phase flag is false, leftovers are charged against lives. For example, 30
          // lives with 4 leftovers leaves 26 and starts the next round. Timed mode always ends the
          // game here.
          lives -= board.leftoverCount;
          if (lives > 0 && !timedMode) {
            livesWidget.updateLives(lives);
            beginRound();
          } else {
            blocksGame.setScore(score);
            blocksGame.setRound(round);
            blocksGame.setLevel(level);
            lives = 0;
            showOutcome();
          }
          return true;
        }
        break;
      case 2048:
        if (tutorialOpen) {
          // Returning false leaves the key unhandled while a tutorial page is open.
          return false;
        }
        if (timedMode && timeLeft == 0 && !timeUpBlinked) {
          return true;
        }
        // Gameplay keys act only when the board is idle, a round is active and no bomb is running.
        if (!animating && roundActive && !paused) {
          switch (param) {
            case 1:
            case 32:
            case 2048:
              // clearSelection returning false means nothing was cleared, and the key is consumed
              // with no effect.
              if (!board.clearSelection(fieldWidget)) {
                return true;
              }
              message = "";
              this.subMessage = "";
              score += board.lastClearScore;
              StringBuffer sound = new StringBuffer("Clear");
              // The clear's score picks the sound suffix and the message. For example, 3500 gives
              // "Clear10" with message 99, and anything below 100 gives "Clear1" with no message.
              if (board.lastClearScore >= 12000) {
                sound.append("15");
                message = kor.getText(97);
                scoreMessageShown = true;
              } else if (board.lastClearScore >= 6000) {
                sound.append("15");
                message = kor.getText(98);
                scoreMessageShown = true;
              } else if (board.lastClearScore >= 3000) {
                sound.append("10");
                message = kor.getText(99);
                scoreMessageShown = true;
              } else if (board.lastClearScore >= 1000) {
                sound.append("5");
                message = kor.getText(100);
                scoreMessageShown = true;
              } else if (board.lastClearScore >= 300) {
                sound.append("3");
                message = kor.getText(101);
                scoreMessageShown = true;
              } else if (board.lastClearScore >= 100) {
                sound.append("2");
                message = kor.getText(102);
                scoreMessageShown = true;
              } else {
                sound.append("1");
                scoreMessageShown = false;
              }
              if (timedMode) {
                // A leftover count of zero after a clear means the whole board was emptied.
                if (board.leftoverCount == 0) {
                  clearBonusShown = true;
                  clearBonusAccum = 0L;
                  subtitleAccum = 0L;
                  ++level;
                  blocksGame.setLevel(level);
                  // Clearing the whole board in timed mode grants 20% of the current goal. For
                  // example, 5000 * 20 / 100 = 1000 is added to the score and taken off the points
                  // left to the goal.
                  fullClearBonus = goalSize * 20 / 100;
                  score += fullClearBonus;
                  goalLeft -= fullClearBonus;
                  SoundManager.vibrate(1000);
                }
                // The points left fall by each clear's score. When they reach zero, the clock is
                // reset to 120 s, the goal grows by 1000 and becomes the points left. For example,
                // goal 5000 gives 6000 left, capped at 99999.
                goalLeft -= board.lastClearScore;
                if (goalLeft <= 0) {
                  kor.stopTimer(flasherId);
                  timerWidget.setFlashing(false);
                  alarmOn = false;
                  goalLeft = 0;
                  // Reaching the goal resets the clock to 120, so any flashing and alarm from the
                  // low-time marks stop here.
                  timeLeft = 120;
                  timerWidget.setSeconds(timeLeft);
                  goalSize += 1000;
                  goalLeft += goalSize;
                  if (goalLeft >= 99999) {
                    goalLeft = 99999;
                  }
                }
                // A new best single clear in timed mode sets highScoreChanged, so the message
                // display alternates with the record text.
                if (board.lastClearScore > blocksGame.timedBestClear) {
                  blocksGame.timedBestClear = board.lastClearScore;
                  highScoreChanged = true;
                  scoreMessageShown = true;
                }
                nextGoalWidget.setValue(goalLeft);
                // Per-colour counts from this clear go into the running totals and the bars.
                blueGain = board.getBlueCleared();
                redGain = board.getRedCleared();
                yellowGain = board.getYellowCleared();
                blueTotal += blueGain;
                redTotal += redGain;
                yellowTotal += yellowGain;
                blueBar.addPoints(blueGain);
                redBar.addPoints(redGain);
                yellowBar.addPoints(yellowGain);
              } else {
                // In untimed mode, crossing a wild-block threshold replaces the clear sound with
                // "EarnWild".
                if (checkWildBonus()) {
                  sound = new StringBuffer("EarnWild");
                }
                if (board.lastClearScore > blocksGame.bestClear) {
                  blocksGame.bestClear = board.lastClearScore;
                  highScoreChanged = true;
                  scoreMessageShown = true;
                }
              }
              // While the alarm is on, the clear sound is not played.
              if (!alarmOn) {
                SoundManager.play(sound.toString());
              }
              scoreWidget.setNumber(score);
              // The slower step of 100 ms applies to the falling that follows a clear. resetTimers
              // sets animating, which blocks further gameplay keys until board.step() reports it
              // has finished.
              stepDelay = 100L;
              fieldWidget.invalidate();
              resetTimers();
              // With a message, messageTimer restarts and updateTimers alternates the texts for
              // 3000 ms; without one, the plain score shows at once.
              if (scoreMessageShown) {
                messageTimer = 0L;
                scoreWidget.setText(message);
              } else {
                scoreWidget.setNumber(score);
                subtitleToggle = true;
                highScoreChanged = false;
                scoreMessageShown = false;
              }
              return true;
            // Each direction has two key codes; moveCursor takes the column and row change.
            case 2:
            case 256:
              moveCursor(0, 1);
              return true;
            case 4:
            case 16384:
              moveCursor(0, -1);
              return true;
            case 8:
            case 1024:
              moveCursor(-1, 0);
              return true;
            case 16:
            case 4096:
              moveCursor(1, 0);
              return true;
            case 128:
            case 512:
              // Wild drops exist only in untimed mode with blocks in stock; the stock falls only
              // when dropWild succeeds.
              if (wildBlocks > 0 && !timedMode) {
                if (board.dropWild()) {
                  // The drop sound is prepared, played and released on each drop, so it is never
                  // held between drops.
                  SoundManager.prepare("DropWild");
                  possibleWidget.setScore(board.previewScore, board.previewCount, board.previewColor);
                  fieldWidget.invalidate();
                  --wildBlocks;
                  wildWidget.setWildValue(wildBlocks, true);
                  SoundManager.play("DropWild");
                  SoundManager.release("DropWild");
                }
              }
              return true;
            default:
              return false;
          }
        }
        // a key press skips the perfect-round bonus count-up
        if (roundWon) {
          if (!bonusAwarded) {
            bonusTicks = 6;
          } else {
            pendingFinish = true;
          }
        }
        // With every leftover charged, or the bonus finished, a key clears the end-of-round flags.
        // The next clock tick then finds every flag false and moves on to the next round or the
        // outcome.
        if (lifeLost && board.leftoverCount <= 0 || pendingFinish) {
          perfectPending = false;
          fieldWidget.hideMessage();
          lifeLost = false;
          roundWon = false;
          pendingFinish = false;
          fieldWidget.introDone = false;
          firstFail = true;
          failCount = 0;
          fieldWidget.hidePrompt();
          fieldWidget.invalidate();
        }
        // A key during stepwise removal, after at least one leftover has gone, makes handleMiss
        // remove the rest at once.
        if (lifeLost && board.leftoverCount > 0 && leftoversRemoved > 0) {
          stepwiseMiss = false;
        }
        if (timeUpShown) {
          // Clearing timeUpShown lets the clock handler end the timed game once the other flags
          // are false.
          setStatusText("");
          setTitle("");
          kor.repaint();
          kor.serviceRepaints();
          timeUpShown = false;
        }
        return true;
      case 2050:
        // In normal play this key either returns to the menu, after storing results, or closes the
        // tutorial. During time-up, an untimed game with no lives, or a busy state, it is passed
        // on as a plain key press instead.
        if (!timeUpShown && (timedMode || lives > 0) && !busy) {
          if (!tutorialOpen && !readyPhase && returnToMenu) {
            returnToMenu = false;
            blocksGame.setScore(score);
            blocksGame.setRound(round);
            blocksGame.setLevel(level);
            kor.showScreen("menuOption", new Integer(1));
          } else if (tutorialOpen) {
            closeTutorial();
          }
        } else {
          busy = false;
          handleEvent(2048, 0, null);
        }
        return true;
      case 2051:
        if (!timeUpShown && (timedMode || lives > 0) && !busy) {
          // Pages turn only when nothing is animating. A final page sets lastPageShown, so the
          // next press closes the tutorial.
          if (tutorialOpen && !animating) {
            if (lastPageShown) {
              closeTutorial();
            } else {
              if (timedMode) {
                // Advances the tutorial to the page chosen by drawPrompts. On a final page,
                // lastPageShown is set, and the key closes the tutorial instead.
                promptStateTimed = promptNext;
                kor.repaint();
              } else {
                promptStateWild = promptNext;
                kor.repaint();
              }
              needsRedraw = true;
              kor.serviceRepaints();
            }
          }
        } else {
          busy = false;
          handleEvent(2048, 0, null);
        }
        return true;
      case 4096:
        System.gc();
        // Ready sounds are loaded before startRound, because startRound may start the countdown.
        if (timedMode) {
          SoundManager.prepare("Ready");
          SoundManager.prepare("Ready2");
          SoundManager.prepare("Go");
        }
        startRound();
        return true;
      case 4097:
        scoreMessageShown = false;
        if (!roundWon) {
          message = "";
        }
        this.subMessage = "";
        // Sounds for clears and the current mode are loaded unless blocksGame.paused is set; in
        // that case only the field redraws. The flag is cleared either way.
        if (!blocksGame.paused) {
          if (timedMode) {
            SoundManager.prepare("Falling");
            SoundManager.prepare("Alarm");
            SoundManager.prepare("TimeUp");
          } else {
            SoundManager.prepare("EarnWild");
          }
          SoundManager.prepare("Clear1");
          SoundManager.prepare("Clear2");
          SoundManager.prepare("Clear3");
          SoundManager.prepare("Clear5");
          SoundManager.prepare("Clear10");
          SoundManager.prepare("Clear15");
        } else {
          fieldWidget.invalidate();
        }
        blocksGame.paused = false;
        break;
      case 4098:
        blocksGame.saveEnabled = true;
        // Saving is re-enabled before resuming, in the same way as event 257.
        if (tutorialOpen && !animating) {
          openTutorial();
        } else {
          resumeTimers(tutorialOpen);
        }
        break;
      case 4099:
        this.stopTimers();
        SoundManager.stopAll();
        blocksGame.initialized = true;
        break;
      case 4100:
        // The clock exists in both modes; the other four timers are released only in timed mode,
        // the only mode that creates them.
        kor.releaseTimer(clockId);
        if (timedMode) {
          kor.releaseTimer(gameTimerId);
          kor.releaseTimer(bombTimerId);
          kor.releaseTimer(flasherId);
          kor.releaseTimer(readyTimerId);
          SoundManager.release("Falling");
          SoundManager.release("Ready");
          SoundManager.release("Ready2");
          SoundManager.release("Go");
          SoundManager.release("Alarm");
          SoundManager.release("TimeUp");
        } else {
          SoundManager.release("EarnWild");
          SoundManager.release("DropWild");
          SoundManager.release("Heart");
          SoundManager.release("Imperfect");
          SoundManager.release("Perfect");
        }
        SoundManager.release("Start");
        SoundManager.release("Clear1");
        SoundManager.release("Clear2");
        SoundManager.release("Clear3");
        SoundManager.release("Clear5");
        SoundManager.release("Clear10");
        SoundManager.release("Clear15");
        // Widget and board references are dropped after the sounds are released.
        releaseResources();
        return true;
      case 4101:
        // show progress, init game state, load widgets,
        // then close the progress bar
        System.gc();
        setPosition(0, 0);
        setActive(true);
        setSize(kor.getScreenWidth(), kor.getScreenHeight());
        ProgressBar preloader = (ProgressBar) kor.getScreen("destPreloader.load");
        preloader.handleEvent(1073741825, 10, null);
        setBackground(3, ImageLoader.getImage("imageBG"));
        setTitle(kor.getText(112));
        setStatusText("");
        System.out.println("destGame message  MSG_DEST_PRELOAD");
        board = new Board();
        preloader.handleEvent(1073741825, 20, null);
        // When given, data is the saved-game stream. loadState runs before any widget is built and
        // sets timedMode, so the widget branch below follows the saved mode.
        if (data != null) {
          savedState = (DataInputStream) data;
          loadState(savedState);
        }
        preloader.handleEvent(1073741825, 30, null);
        // The field fills the screen minus the side panel and top bar, with a floor of 116 by 171.
        // For example, 240 by 320 gives 177 by 280.
        int fieldHeight = kor.getScreenHeight() - 40;
        int fieldWidth = kor.getScreenWidth() - 63;
        if (fieldHeight <= 171) {
          fieldHeight = 171;
        }
        if (fieldWidth <= 116) {
          fieldWidth = 116;
        }
        System.gc();
        preloader.handleEvent(1073741825, 35, null);
        // Only the clock timer is created in both modes; the other ids stay -1 unless the timed
        // branch creates them.
        clockId = kor.createTimer("destGame", "clock_timer");
        gameTimerId = -1;
        bombTimerId = -1;
        flasherId = -1;
        readyTimerId = -1;
        outcomeFlags = 0;
        lifeLost = false;
        firstFail = true;
        roundWon = false;
        pendingFinish = false;
        stepwiseMiss = true;
        bonusAwarded = false;
        scoreMessageShown = false;
        highScoreChanged = false;
        subtitleToggle = true;
        blinkToggle = true;
        missedShown = false;
        perfectPending = false;
        message = "";
        paused = false;
        fallSoundPending = false;
        readyPhase = false;
        timeUpShown = false;
        clearBonusShown = false;
        clearBonusAccum = 0L;
        subtitleAccum = 0L;
        animating = false;
        tutorialOpen = false;
        needsRedraw = false;
        // lastPageShown is true when no tutorial sequence is under way.
        lastPageShown = true;
        promptNext = 0;
        fullClearBonus = 0;
        alarmOn = false;
        preloader.handleEvent(1073741825, 38, null);
        bonusTicks = 0;
        System.gc();
        preloader.handleEvent(1073741825, 40, null);
        System.gc();
        fieldWidget = new GameScreen2(0, 40, fieldWidth, fieldHeight, board, this);
        addWidget(fieldWidget, "field");
        scoreWidget = new MessageLabel();
        addWidget(scoreWidget, "WidgetScore");
        scoreWidget.invalidate();
        refillWidget = new PageNumberPanel(timedMode);
        addWidget(refillWidget, "WidgetRefill");
        refillWidget.invalidate();
        preloader.handleEvent(1073741825, 50, null);
        if (timedMode) {
          gameTimerId = kor.createTimer("destGame", "game_timer");
          bombTimerId = kor.createTimer("destGame", "bomb_timer");
          flasherId = kor.createTimer("destGame", "flasher");
          readyTimerId = kor.createTimer("destGame", "ready_timer");
          nextGoalWidget = new BonusPanel(110);
          addWidget(nextGoalWidget, "WidgetNextGoal");
          nextGoalWidget.invalidate();
          preloader.handleEvent(1073741825, 60, null);
          // The timer widget sits just below the top bar plus one line of the score font.
          timerWidget = new TimerWidget(40 + BitmapFont.get("scoreFont").getHeight() + 13);
          addWidget(timerWidget, "WidgetTimer");
          timerWidget.invalidate();
          int barY;
          preloader.handleEvent(1073741825, 70, null);
          // The three bars stack down from y 57 in yellow, blue, red order, each one pixel below
          // the previous one.
          yellowBar = new ComboMeter(0, 57);
          addWidget(yellowBar, "WidgetYellowBar");
          yellowBar.invalidate();
          barY = 57 + (yellowBar.getHeight() + 1);
          blueBar = new ComboMeter(1, barY);
          addWidget(blueBar, "WidgetBlueBar");
          blueBar.invalidate();
          barY += blueBar.getHeight() + 1;
          preloader.handleEvent(1073741825, 80, null);
          redBar = new ComboMeter(2, barY);
          addWidget(redBar, "WidgetRedBar");
          redBar.invalidate();
          possibleWidget = new ScorePanel(119);
          addWidget(possibleWidget, "WidgetPossibleScore");
          possibleWidget.invalidate();
          preloader.handleEvent(1073741825, 90, null);
          timeUpBlinked = false;
          lifeLost = false;
          readyStage = 0;
          clearBonusAccum = 0L;
          subtitleAccum = 0L;
        } else {
          livesWidget = new LifeCounter(210);
          addWidget(livesWidget, "WidgetLives");
          livesWidget.invalidate();
          preloader.handleEvent(1073741825, 70, null);
          wildWidget = new WildSlotPanel(110);
          addWidget(wildWidget, "WidgetWildBlocks");
          wildWidget.invalidate();
          preloader.handleEvent(1073741825, 80, null);
          possibleWidget = new ScorePanel(140);
          addWidget(possibleWidget, "WidgetPossibleScore");
          possibleWidget.invalidate();
          preloader.handleEvent(1073741825, 90, null);
        }
        preloader.handleEvent(1073741825, 100, null);
        preloader.dismiss();
        return true;
      case 4103:
        // Tutorial pages are drawn only when option bit 1 is set, the tutorial is open, a redraw is
        // pending and nothing is animating.
        if ((blocksGame.optionFlags & 1) != 0 && tutorialOpen && needsRedraw && !animating) {
          // Play halts while a tutorial page is drawn over the field.
          stopTimers();
          drawPrompts((Graphics) data);
        }
        break;
      default:
        break;
    }
    return false;
  }

  // sets up a new game or continues a saved one
  public final void startRound() {
    SoundManager.prepare("Start");
    blocksGame.game = this;
    // A fresh game uses the default values. round starts at -1: untimed beginRound pre-increments
    // it to 0, and a timed refill does the same.
    if (savedState == null) {
      score = 0;
      round = -1;
      wildBlocks = 3;
      lives = 30;
      nextWildScore = 10000;
      timeLeft = 120;
      level = 0;
      goalLeft = 5000;
      goalSize = 5000;
      yellowTotal = 0;
      redTotal = 0;
      blueTotal = 0;
      if (timedMode) {
        fieldWidget.resetPending = true;
        // The ready countdown runs only when tutorials are off or the timed intro has already been
        // seen (state 50 or more); otherwise beginRound opens the tutorial first.
        if ((blocksGame.optionFlags & 1) == 0 || promptStateTimed >= 50) {
          readyPhase = true;
          kor.startTimer(readyTimerId, 500L, 1000L);
        }
      }
      beginRound();
      blocksGame.saveEnabled = true;
    } else {
      // A saved board with no moves is settled at once. Untimed play charges the leftovers and
      // continues if lives remain; otherwise the game goes to the end-of-round path with lifeLost.
      if (!board.hasMoves()) {
        if (!timedMode && lives - board.leftoverCount > 0) {
          lives -= board.leftoverCount;
          beginRound();
        } else if (!timedMode || timeLeft <= 0) {
          roundActive = false;
          blocksGame.setScore(score);
          blocksGame.setRound(round);
          blocksGame.setLevel(level);
          resetTimers();
          lifeLost = true;
          SoundManager.play("Start");
        }
      }
      if (timedMode && timeLeft > 0) {
        // A round of -1 means no timed board has been dealt yet, so level 0 is set up and round
        // becomes 0.
        if (round > -1) {
          resetTimers();
        } else {
          board.setupLevel(0);
          beginRound();
          refillWidget.setPageIndex(++round);
        }
      }
      roundActive = true;
    }
    if (!timedMode) {
      // Bit 4 marks an untimed game and bit 2 a timed one; loadState picks the stream layout by
      // bit 2.
      blocksGame.optionFlags |= 4;
      blocksGame.optionFlags &= ~2;
      livesWidget.updateLives(lives);
      wildWidget.setWildValue(wildBlocks, false);
    } else {
      blocksGame.optionFlags |= 2;
      blocksGame.optionFlags &= ~4;
      timerWidget.setSeconds(timeLeft);
      nextGoalWidget.setValue(goalLeft);
      blueBar.startCombo(blueTotal);
      redBar.startCombo(redTotal);
      yellowBar.startCombo(yellowTotal);
    }
    refillWidget.setPageIndex(round);
    scoreWidget.setNumber(score);
    possibleWidget.setScore(board.previewScore, board.previewCount, board.previewColor);
    // The count of single leftover removals starts over for the new or resumed round.
    leftoversRemoved = 0;
    SoundManager.release("Start");
  }

  /**
   * Score, round and level are stored first, so every path that stops play leaves current results
   * in blocksGame.
   */
  public final void stopTimers() {
    blocksGame.setScore(score);
    blocksGame.setRound(round);
    blocksGame.setLevel(level);
    kor.stopTimer(clockId);
    if (timedMode) {
      kor.stopTimer(gameTimerId);
      kor.stopTimer(bombTimerId);
      kor.stopTimer(flasherId);
      kor.stopTimer(readyTimerId);
    }
    // Sound is stopped only while the alarm is playing.
    if (alarmOn) {
      SoundManager.stopAll();
    }
  }

  public final void resumeTimers(boolean delayed) {
    kor.repaint();
    // Timers restart only when this screen is the current destination; returnToMenu is set either
    // way.
    if (kor.isCurrentDestination("destGame")) {
      lastTick = System.currentTimeMillis();
      kor.startTimer(clockId, 10L, 0L);
      scoreWidget.setNumber(score);
      if (timedMode && !readyPhase && !timeUpShown) {
        timerWidget.setFlashing(false);
        alarmOn = false;
        // A delayed resume gives 2000 ms before the countdown continues. The flasher restarts if
        // the clock is inside a flash window: 60 to 56, 30 to 26, or 15 to 1 seconds.
        if (delayed) {
          kor.startTimer(gameTimerId, 2000L, 1000L);
          if (paused) {
            kor.startTimer(bombTimerId, 250L, 250L);
          }
          if (timeLeft <= 60 && timeLeft > 55 || timeLeft <= 30 && timeLeft > 25 || timeLeft <= 15 && timeLeft > 0) {
            kor.startTimer(flasherId, 200L, 200L);
          }
        } else {
          kor.startTimer(gameTimerId, 0L, 1000L);
          if (paused) {
            kor.startTimer(bombTimerId, 0L, 250L);
          }
          if (timeLeft <= 60 && timeLeft > 55 || timeLeft <= 30 && timeLeft > 25 || timeLeft <= 15 && timeLeft > 0) {
            kor.startTimer(flasherId, 0L, 200L);
          }
        }
      } else if (timedMode && readyPhase) {
        kor.startTimer(readyTimerId, 1000L, 1000L);
      }
    }
    returnToMenu = true;
  }

  public final void beginRound() {
    // Per-round state is reset before a new board is set up.
    bonusTicks = 0;
    roundActive = false;
    leftoversRemoved = 0;
    stepwiseMiss = true;
    timeUpBlinked = false;
    setTitle(kor.getText(112));
    kor.repaint();
    kor.serviceRepaints();
    if (!timedMode) {
      // Untimed mode sets up the next level here; timed boards come from refill in updateTimers.
      board.setupLevel(++round);
    } else {
      // While the ready countdown runs, the round does not start yet; stage 4 calls this method
      // again after clearing readyPhase.
      if (readyPhase) {
        return;
      }
      SoundManager.release("Go");
    }
    SoundManager.play("Start");
    roundActive = true;
    kor.startTimer(clockId, 10L, 0L);
    refillWidget.setPageIndex(round);
    // tutorial prompts on the first rounds
    if (!timedMode) {
      if ((blocksGame.optionFlags & 1) != 0 && !skipWildPrompt) {
        // Each untimed prompt opens once. Its state is raised to 0, 50 or 60, and drawPrompts ends
        // at 40, 50 or 60, which fails these checks from then on.
        if (round == 0 && promptStateWild < 40) {
          promptStateWild = 0;
          openTutorial();
        } else if (round == 1 && promptStateWild < 50) {
          promptStateWild = 50;
          openTutorial();
        } else if (round == 2 && promptStateWild < 60) {
          promptStateWild = 60;
          openTutorial();
        }
      }
    } else if ((blocksGame.optionFlags & 1) != 0 && promptStateTimed < 50) {
      promptStateTimed = 0;
      openTutorial();
    }
    possibleWidget.setScore(board.previewScore, board.previewCount, board.previewColor);
    // Round start uses the fast 20 ms step, and resetTimers starts the board animation.
    stepDelay = 20;
    resetTimers();
    SoundManager.release("Perfect");
  }

  private void moveCursor(int dx, int dy) {
    // The field redraws and the preview updates only when the board reports that the cursor moved.
    if (board.moveCursor(dx, dy)) {
      fieldWidget.invalidate();
      possibleWidget.setScore(board.previewScore, board.previewCount, board.previewColor);
    }
  }

  // clock tick: advances all running animations by the elapsed time
  private void updateTimers() {
    long now = System.currentTimeMillis();
    // lastTick updates even while paused, so time spent paused is not replayed as a burst on the
    // next tick.
    long elapsed = now - lastTick;
    lastTick = now;
    if (paused) {
      return;
    }
    // The full-clear message blinks every 500 ms and hides after 3000 ms. For example, 3000 ms of
    // ticks gives six toggles before it ends.
    if (clearBonusShown) {
      clearBonusAccum += elapsed;
      subtitleAccum += elapsed;
      while (subtitleAccum >= 500L) {
        if (blinkToggle) {
          String[] lines = new String[]{kor.getText(4),
              (new StringBuffer()).append("+").append(fullClearBonus).append(" ").append(kor.getText(83)).toString()};
          fieldWidget.setMessageLines(lines);
          fieldWidget.setMessageFonts(new String[]{"selectedFont", "defaultFont"});
          fieldWidget.showMessage();
          blinkToggle = false;
        } else {
          fieldWidget.hideMessage();
          blinkToggle = true;
        }
        subtitleAccum -= 500L;
      }
      while (clearBonusAccum >= 3000L) {
        clearBonusAccum -= 3000L;
        fieldWidget.hideMessage();
        clearBonusShown = false;
        blinkToggle = true;
      }
    }
    String[] lines;
    // The time-up text is set again on every tick while the flag stays on.
    if (timeUpShown) {
      setStatusText("");
      setTitle("");
      lines = new String[]{kor.getText(84), "", "", ""};
      fieldWidget.setMessageLines(lines);
      fieldWidget.setMessageFonts(new String[]{"selectedFont"});
      fieldWidget.showMessage();
      timeUpAccum += elapsed;
      // timeUpBlinked turns true after the first 500 ms of the time-up message. Until then, key
      // events are swallowed so a held key cannot dismiss it at once.
      while (timeUpAccum >= 500L) {
        timeUpBlinked = true;
        timeUpAccum -= 500L;
        fieldWidget.togglePrompt();
      }
    }
    if (animating) {
      animAccum += elapsed;
      // Several board steps can run in one tick when ticks arrive late. For example, 50 ms elapsed
      // with a 20 ms step runs two steps and carries 10 ms over.
      while (animAccum >= stepDelay) {
        // board.step() returning false means the board has settled.
        if (!board.step()) {
          possibleWidget.setScore(board.previewScore, board.previewCount, board.previewColor);
          animating = false;
          animAccum = 0L;
          if (timedMode) {
            // A settled timed board with no moves and time left is refilled, using each bar's
            // count, and the round advances.
            if (!readyPhase && !board.hasMoves() && timeLeft > 0) {
              fieldWidget.resetPending = false;
              if (round > -1) {
                SoundManager.prepare("Falling");
                fallSoundPending = true;
              }
              stepDelay = 20L;
              board.refill(blueBar.count, yellowBar.count, redBar.count);
              refillWidget.setPageIndex(++round);
              // A tutorial page is queued for each bar the first time its count is nonzero, and
              // the last assignment sets the first page shown. Page 60 overrides the others until
              // the time bar page is done; drawPrompts then chains through the pending flags.
              if ((blocksGame.optionFlags & 1) != 0 && !allBarsDone) {
                if (!redDone && redBar.count != 0) {
                  redPending = true;
                  promptStateTimed = 70;
                  openTutorial();
                }
                if (!blueDone && blueBar.count != 0) {
                  bluePending = true;
                  promptStateTimed = 80;
                  openTutorial();
                }
                if (!yellowDone && yellowBar.count != 0) {
                  yellowPending = true;
                  promptStateTimed = 90;
                  openTutorial();
                }
                if (!timeBarDone && promptStateTimed > 60) {
                  promptStateTimed = 60;
                  openTutorial();
                }
              }
              blueTotal = blueBar.collect();
              redTotal = redBar.collect();
              yellowTotal = yellowBar.collect();
              resetTimers();
            }
          } else if (!board.hasMoves()) {
            roundActive = false;
            if (board.leftoverCount == 0) {
              roundWon = true;
              roundBonus = 1000 * (round + 1);
              bonusAwarded = false;
            } else {
              lifeLost = true;
              SoundManager.prepare("Heart");
              if (lives - board.leftoverCount <= 0) {
                setStatusText("");
                setTitle("");
                kor.repaint();
                kor.serviceRepaints();
                blocksGame.setScore(score);
                blocksGame.setRound(round);
                recordHighScores();
              }
            }
          }
        }
        fieldWidget.invalidate();
        animAccum -= stepDelay;
      }
    }

    // The falling sound plays 700 ms after a refill, and only when music is enabled and no alarm
    // sounds.
    if (fallSoundPending) {
      fallAccum += elapsed;
      if (fallAccum >= 700L) {
        if (SoundManager.isMusicEnabled() && !alarmOn) {
          SoundManager.play("Falling");
        }
        fallAccum = 0L;
        fallSoundPending = false;
      }
    }

    // Particles step every 100 ms and the field effect every 200 ms until updateParticles reports
    // done, which ends scorePending. While perfectPending is set, the round-win branch drives them
    // instead.
    if (scorePending && !perfectPending) {
      scoreAccum += elapsed;
      effectStepAccum += elapsed;
      while (effectStepAccum >= 200L) {
        fieldWidget.stepEffect();
        effectStepAccum -= 200L;
      }
      while (scoreAccum >= 100L) {
        if (!fieldWidget.updateParticles()) {
          scorePending = false;
          scoreAccum = 0L;
        }
        fieldWidget.invalidate();
        scoreAccum -= 100L;
      }
    }

    if (roundActive) {
      flashAccum += elapsed;
      while (flashAccum >= 250L) {
        fieldWidget.advanceAnimation();
        fieldWidget.invalidate();
        flashAccum -= 250L;
      }
      cursorAccum += elapsed;
      // speed goes to animateCursor: 0 in untimed mode or above 60 s, then rising to 3.
      int speed = 0;
      // The cursor animates faster as the clock runs down. From 60 to 31 s the period is 350 ms,
      // from 30 to 16 s it is 250 ms, and at 15 s or less only the speed argument changes.
      if (timedMode && timeLeft <= 60 && timeLeft > 30) {
        animPeriod = 350L;
        speed = 1;
      } else if (timedMode && timeLeft <= 30 && timeLeft > 15) {
        animPeriod = 250L;
        speed = 2;
      } else if (timedMode && timeLeft <= 15) {
        speed = 3;
      }
      while (cursorAccum >= animPeriod) {
        fieldWidget.animateCursor(speed);
        fieldWidget.invalidate();
        cursorAccum -= animPeriod;
      }
    }
    if (lifeLost) {
      dropAccum += elapsed;
      // A miss step runs every 800 ms; stepwiseMiss picks whether each step removes one leftover
      // or all of them.
      while (dropAccum >= 800L) {
        handleMiss(stepwiseMiss);
        dropAccum -= 800L;
      }
    }

    if (roundWon) {
      // The win message is rebuilt on every tick. busy routes the soft keys through the key
      // handler so they can dismiss it.
      busy = true;
      setStatusText(" ");
      setTitle(" ");
      kor.repaint();
      kor.serviceRepaints();
      lines = new String[]{kor.getText(4), message,
          (new StringBuffer()).append("+").append(roundBonus).append(" ").append(kor.getText(83)).toString()};
      fieldWidget.setMessageLines(lines);
      fieldWidget.setMessageFonts(new String[]{"selectedFont", "defaultFont", "defaultFont"});
      fieldWidget.showMessage();
      subtitleToggle = true;
      scoreMessageShown = false;
      highScoreChanged = false;
      bonusAccum += elapsed;
      subtitleAccum += elapsed;
      if (!pendingFinish) {
        while (bonusAccum >= 200L) {
          // Once the clear particles finish, a celebration starts and perfectPending is set. While
          // its particles run, it restarts each 200 ms with scorePending set. When they end, both
          // flags clear.
          if (!scorePending || perfectPending) {
            if (!fieldWidget.updateParticles()) {
              if (perfectPending) {
                perfectPending = false;
                scorePending = false;
                fieldWidget.introDone = false;
              } else if (!bonusAwarded) {
                fieldWidget.startCelebration(round);
                SoundManager.prepare("Perfect");
                perfectPending = true;
              }
            } else if (perfectPending) {
              fieldWidget.startCelebration(round);
              scorePending = true;
              fieldWidget.stepEffect();
            }
            fieldWidget.invalidate();
          }

          // the round bonus is counted into the score in steps
          if (!bonusAwarded) {
            // A bonusTicks value above 5 adds whatever bonus is left at once. The key handler sets it
            // to 6 so that one press skips the count-up.
            if (bonusTicks > 5) {
              bonusAwarded = true;
              SoundManager.play("Perfect");
              if (roundBonus > 0) {
                score += roundBonus;
                roundBonus = 0;
                lines[2] = (new StringBuffer()).append("+ ").append(roundBonus).toString();
                scoreWidget.setNumber(score);
                checkWildBonus();
              }
            }

            // bonusTicks first counts up to 5 as a short delay, one 200 ms tick each, before
            // the stepwise transfer starts.
            if (bonusTicks < 5) {
              ++bonusTicks;
            }

            if (bonusTicks == 5) {
              // The round bonus moves into the score in steps of 50 * (round + 1), one step every
              // 200 ms. For example, round 2 has a bonus of 3000 and steps of 150, so 20 ticks.
              // The last partial step empties it and pushes bonusTicks past 5.
              int step = 50 * (round + 1);
              if (roundBonus >= step) {
                roundBonus -= step;
                score += step;
              } else {
                score += roundBonus;
                roundBonus = 0;
                SoundManager.stopAll();
                ++bonusTicks;
              }
              if (checkWildBonus()) {
                message = kor.getText(86);
              }
            }
            scoreWidget.setNumber(score);
          }
          bonusAccum -= 200L;
        }
        // Once the bonus is fully paid, the prompt blinks every 500 ms.
        if (bonusAwarded) {
          while (subtitleAccum >= 500L) {
            fieldWidget.togglePrompt();
            subtitleAccum -= 500L;
          }
        }
      }
    } else if (scoreMessageShown) {
      messageTimer += elapsed;
      messageAnimTimer += elapsed;
      while (messageAnimTimer >= 500L) {
        if (subtitleToggle) {
          scoreWidget.setText(message);
          subtitleToggle = false;
        } else {
          if (highScoreChanged) {
            scoreWidget.setText(kor.getText(103));
          } else {
            scoreWidget.setText(this.subMessage);
          }
          subtitleToggle = true;
        }
        messageAnimTimer -= 500L;
      }
      while (messageTimer >= 3000L) {
        scoreWidget.setNumber(score);
        messageTimer -= 3000L;
        subtitleToggle = true;
        highScoreChanged = false;
        scoreMessageShown = false;
      }
    }

    // The clock re-arms at 50 ms when idle and at 10 ms while the board or particles animate.
    if (!animating && !scorePending) {
      kor.startTimer(clockId, 50L, 0L);
    } else {
      kor.startTimer(clockId, 10L, 0L);
    }
  }

  // removes leftover blocks one at a time, each costing a life
  public final void handleMiss(boolean stepwise) {
    // updateTimers calls this every 800 ms while lifeLost is set, passing stepwiseMiss.
    if (stepwise) {
      missedShown = false;
      String[] lines = new String[]{kor.getText(5), "", "", ""};
      // Stepwise mode removes one leftover per call. The heart sound plays on odd counts, and
      // lives fall by one but never below zero.
      if (board.removeNextLeftover(fieldWidget)) {
        scorePending = true;
        ++leftoversRemoved;
        ++failCount;
        if ((failCount & 1) == 1) {
          SoundManager.play("Heart");
        }
        if (lives > 0) {
          --lives;
          livesWidget.updateLives(lives);
        }
        // The third line shows a count with one text for several misses and a different text for
        // the first.
        if (failCount > 1) {
          lines[2] = (new StringBuffer()).append(failCount).append(" ").append(kor.getText(2)).toString();
        } else {
          lines[2] = kor.getText(3);
        }
        lines[3] = (new StringBuffer("[")).append(lives).toString();
        fieldWidget.setMessageLines(lines);
        fieldWidget.setMessageFonts(new String[]{"defaultFont"});
        fieldWidget.showMessage();
      } else if (firstFail) {
        SoundManager.prepare("Imperfect");
        SoundManager.play("Imperfect");
        SoundManager.release("Heart");
        SoundManager.release("Imperfect");
        if (!timedMode) {
          livesWidget.updateLives(lives);
        }
        firstFail = false;
      }
    } else if (!missedShown) {
      SoundManager.prepare("Imperfect");
      SoundManager.play("Imperfect");
      SoundManager.release("Heart");
      SoundManager.release("Imperfect");
      scorePending = true;
      int removed = board.removeLeftovers(fieldWidget);
      lives -= removed;
      if (lives < 0) {
        lives = 0;
      }
      if (!timedMode) {
        livesWidget.updateLives(lives);
      }
      failCount += removed;
      String[] lines = new String[]{kor.getText(5), "", "", ""};
      if (failCount > 1) {
        lines[2] = (new StringBuffer()).append(failCount).append(" ").append(kor.getText(2)).toString();
      } else {
        lines[2] = kor.getText(3);
      }
      lines[3] = (new StringBuffer("[")).append(lives).toString();
      fieldWidget.setMessageLines(lines);
      fieldWidget.setMessageFonts(new String[]{"defaultFont"});
      fieldWidget.showMessage();
      livesWidget.updateLives(lives);
      missedShown = true;
    }

    // When no leftovers remain, busy is set so a soft key dismisses the screen; the prompt toggles
    // on each call.
    if (board.leftoverCount <= 0) {
      busy = true;
      setStatusText(" ");
      setTitle(" ");
      kor.repaint();
      kor.serviceRepaints();
      fieldWidget.togglePrompt();
    }

    fieldWidget.invalidate();
  }

  /**
   * Sets both animation phases, so updateTimers runs the board steps and then the particles.
   * lastTick is reset so the first elapsed time starts from now.
   */
  private void resetTimers() {
    animating = true;
    animAccum = 0L;
    scorePending = true;
    scoreAccum = 0L;
    lastTick = System.currentTimeMillis();
    kor.startTimer(clockId, 10L, 0L);
  }

  public final void startBombTimer() {
    // paused makes updateTimers skip everything; the bomb branch of the timer handler clears it
    // when updateBomb returns false.
    paused = true;
    kor.startTimer(bombTimerId, 250L, 250L);
  }

  /**
   * Reads the layout written by saveState: score and round, then seven ints, then the board. The
   * mode comes from bit 2 of optionFlags. An IOException is ignored, and fields already read keep
   * their new values.
   */
  public final void loadState(DataInputStream stream) {
    try {
      score = stream.readInt();
      round = stream.readInt();
      if ((blocksGame.optionFlags & 2) != 0) {
        timedMode = true;
        timeLeft = stream.readInt();
        blueTotal = stream.readInt();
        redTotal = stream.readInt();
        yellowTotal = stream.readInt();
        goalLeft = stream.readInt();
        level = stream.readInt();
        goalSize = stream.readInt();
        lives = 0;
        wildBlocks = 0;
      } else {
        timedMode = false;
        lives = stream.readInt();
        wildBlocks = stream.readInt();
        // The next wild threshold is rebuilt from the score, since it is not saved. For example,
        // 23450 gives 30000.
        nextWildScore = (score / 10000 + 1) * 10000;
        // Five ints that untimed saves write as zeros are read and discarded, keeping both layouts
        // at the same length.
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();
        stream.readInt();
      }
      board.load(stream);
    } catch (IOException e) {
    }
  }

  /**
   * Writes score, round and seven mode-specific ints before the board, so both modes write nine
   * ints ahead of the board data.
   */
  public final void saveState(DataOutputStream stream) {
    try {
      stream.writeInt(score);
      stream.writeInt(round);
      if (timedMode) {
        stream.writeInt(timeLeft);
        stream.writeInt(blueTotal);
        stream.writeInt(redTotal);
        stream.writeInt(yellowTotal);
        stream.writeInt(goalLeft);
        stream.writeInt(level);
        stream.writeInt(goalSize);
      } else {
        stream.writeInt(lives);
        stream.writeInt(wildBlocks);
        stream.writeInt(0);
        stream.writeInt(0);
        stream.writeInt(0);
        stream.writeInt(0);
        stream.writeInt(0);
      }
      board.save(stream);
    } catch (IOException e) {
    }
  }

  // draws a three-line rounded highlight frame
  public static final void drawRoundFrame(Graphics g, int x, int y, int w, int h) {
    // The caller's clip is saved, widened to the frame plus two pixels, and restored afterwards.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(x, y, w + 2, h + 2);
    int color = 16760320;
    // Three nested rounded rectangles, each one pixel further in, with the colour value raised by
    // 4096 per ring. The first two rings are drawn twice, one pixel apart horizontally, to thicken
    // them.
    for (int i = 0; i < 3; ++i) {
      g.setColor(color);
      color += 4096;
      if (i < 2) {
        g.drawRoundRect(x + i + 1, y + i, w - 2 * i - 2, h - 2 * i, 16, 16);
      }
      g.drawRoundRect(x + i, y + i, w - 2 * i, h - 2 * i, 16, 16);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * The page is drawn by the next paint event, which checks needsRedraw; lastPageShown false makes
   * key 2051 turn pages instead of closing.
   */
  public final void openTutorial() {
    setStatusText(kor.getText(46));
    setTitle(kor.getText(88));
    kor.repaint();
    lastPageShown = false;
    tutorialOpen = true;
    needsRedraw = true;
  }

  /**
   * Closing restores the game title and resumes with the 2000 ms delay before the countdown
   * continues.
   */
  public final void closeTutorial() {
    setTitle(kor.getText(112));
    setStatusText("");
    lastPageShown = true;
    tutorialOpen = false;
    needsRedraw = false;
    resumeTimers(true);
  }

  public final void drawMessageBox(Graphics g, String s) {
    BitmapFont font = BitmapFont.get("scoreFont");
    int lineHeight = font.getHeight();
    int charWidth = font.getAverageWidth();
    // Text wraps to the field width less two average character widths. For example, a 240-pixel
    // screen with 6-pixel characters gives 165, and the image is 183 wide with one extra line
    // above and below.
    int textWidth = kor.getScreenWidth() - 63 - (charWidth << 1);
    // The box is centred on the field area. For example, (240 - 63) / 2 + 5 = 93.
    int boxX = (kor.getScreenWidth() - 63 >> 1) + 5;
    int boxY = lineHeight + 40;
    char[][] rows = font.wrap(s, textWidth);
    String[] lines = new String[rows.length];
    for (int i = 0; i < rows.length; ++i) {
      lines[i] = new String(rows[i]);
    }
    Image image = Image.createImage(textWidth + charWidth * 3, (lines.length + 2) * lineHeight);
    NinePatch panel = NinePatch.getPanel("bgPrompt");
    panel.renderTo(image);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The clip is opened to the full screen so the box can extend past the caller's clip.
    g.setClip(0, 0, kor.getScreenWidth(), kor.getScreenHeight());
    g.drawImage(image, boxX, boxY, Graphics.HCENTER | Graphics.TOP);
    g.setClip(clipX, clipY, clipWidth, clipHeight);

    // Text starts two baselines below the top of the box, with one centred line per wrapped row.
    int textY = boxY + (font.getBaseline() << 1);
    for (int i = 0; i < lines.length; ++i) {
      font.drawAligned(g, boxX, textY + i * font.getHeight(), lines[i], 1, 4);
    }
  }

  // tutorial prompts, one page per state
  private void drawPrompts(Graphics g) {
    // Each page sets promptNext, which key 2051 copies into the state. Pages that end a sequence
    // set lastPageShown, so the next press closes the tutorial.
    if (timedMode) {
      int frameWidth = kor.getScreenWidth() - 125 - 3;
      int narrowWidth = kor.getScreenWidth() - 130 - 3;
      switch (promptStateTimed) {
        case 0:
          drawMessageBox(g, kor.getText(57));
          promptNext = 10;
          break;
        case 10:
          drawMessageBox(g, kor.getText(64));
          promptNext = 20;
          break;
        case 20:
          drawMessageBox(g, (new StringBuffer(" ")).append(kor.getText(60)).toString());
          promptNext = 30;
          break;
        case 30:
          drawMessageBox(g, kor.getText(61));
          drawRoundFrame(g, 130, timerWidget.getY() - 3, narrowWidth, timerWidget.getHeight() + 6);
          promptNext = 40;
          break;
        case 40:
          drawMessageBox(g, kor.getText(62));
          drawRoundFrame(g, 130, nextGoalWidget.getY() - 3, narrowWidth, nextGoalWidget.getHeight() + 6);
          promptNext = 50;
          break;
        case 50:
          drawMessageBox(g, kor.getText(77));
          lastPageShown = true;
          break;
        case 60:
          drawMessageBox(g, (new StringBuffer(" ")).append(kor.getText(68)).toString());
          drawRoundFrame(g, 125, yellowBar.getY() - 3, frameWidth, (yellowBar.getHeight() + 1) * 3 + 6);
          // The time bar page is followed by whichever colour page is pending, checked in the
          // order red, blue, yellow.
          if (redPending) {
            promptNext = 70;
          } else if (bluePending) {
            promptNext = 80;
          } else if (yellowPending) {
            promptNext = 90;
          }
          timeBarDone = true;
          break;
        case 70:
          drawMessageBox(g, kor.getText(71));
          drawRoundFrame(g, 125, redBar.getY() - 3, frameWidth, redBar.getHeight() + 6);
          if (bluePending) {
            promptNext = 80;
          } else if (yellowPending) {
            promptNext = 90;
          } else {
            lastPageShown = true;
          }
          redPending = false;
          redDone = true;
          break;
        // Blue takes two pages. Page 80 leads to 81, which then passes to the next pending colour.
        case 80:
        case 81:
          StringBuffer text;
          if (promptStateTimed == 80) {
            drawMessageBox(g, kor.getText(69));
            promptNext = 81;
          } else {
            text = (new StringBuffer(kor.getText(66))).append(kor.getText(104));
            drawMessageBox(g, text.toString());
            if (redPending) {
              promptNext = 70;
            } else if (yellowPending) {
              promptNext = 90;
            } else {
              lastPageShown = true;
            }
            bluePending = false;
            blueDone = true;
          }
          drawRoundFrame(g, 125, blueBar.getY() - 3, frameWidth, blueBar.getHeight() + 6);
          break;
        case 90:
          text = new StringBuffer();
          text.append(kor.getText(70)).append(" ").append(kor.getText(67));
          drawMessageBox(g, text.toString());
          drawRoundFrame(g, 125, yellowBar.getY() - 3, frameWidth, yellowBar.getHeight() + 6);
          if (redPending) {
            promptNext = 70;
          } else if (bluePending) {
            promptNext = 80;
          } else {
            lastPageShown = true;
          }
          yellowPending = false;
          yellowDone = true;
      }
      // Once all three colour pages are done, updateTimers stops queuing bar tutorials.
      allBarsDone = redDone & blueDone & yellowDone;
    } else {
      int frameWidth = kor.getScreenWidth() - 125 - 3 + 1;
      switch (promptStateWild) {
        case 0:
          drawMessageBox(g, kor.getText(57));
          promptNext = 10;
          break;
        case 10:
          drawMessageBox(g, kor.getText(64));
          promptNext = 20;
          break;
        case 20:
          // The wild-block frame is placed a sixteenth of the widget's width lower than the other
          // frames.
          drawRoundFrame(g, 122, wildWidget.getY() - 3 + (wildWidget.getWidth() >> 4), frameWidth, wildWidget.getHeight() + 6);
          drawMessageBox(g, kor.getText(65));
          promptNext = 30;
          break;
        case 30:
        case 31:
          StringBuffer text;
          if (promptStateWild == 30) {
            text = (new StringBuffer(kor.getText(78))).append(" ").append(kor.getText(59));
            drawMessageBox(g, text.toString());
            promptNext = 31;
          } else {
            drawMessageBox(g, kor.getText(105));
            promptNext = 40;
          }
          drawRoundFrame(g, 125, livesWidget.getY() - 3, frameWidth, livesWidget.getHeight() + 3);
          break;
        case 40:
          drawMessageBox(g, kor.getText(77));
          lastPageShown = true;
          break;
        case 50:
          text = (new StringBuffer(kor.getText(66))).append(kor.getText(104));
          drawMessageBox(g, text.toString());
          lastPageShown = true;
          break;
        case 60:
          text = new StringBuffer();
          text.append(kor.getText(67));
          drawMessageBox(g, text.toString());
          lastPageShown = true;
          skipWildPrompt = true;
          break;
      }
    }

    // Cleared so the paint event draws each page only once per change.
    needsRedraw = false;
  }

  // every 10000 points grants a wild block (at most 9)
  public final boolean checkWildBonus() {
    boolean earned = false;
    // The previous message is kept as subMessage, so the display can alternate the two texts; it
    // is cleared when no threshold is crossed.
    subMessage = message;
    // This is a loop so that one large clear crossing several thresholds grants one block per
    // threshold. nextWildScore advances even when the block count is already at the cap of 9.
    while (score >= nextWildScore) {
      message = kor.getText(86);
      scoreMessageShown = true;
      earned = true;
      nextWildScore += 10000;
      if (wildBlocks < 9) {
        ++wildBlocks;
        wildWidget.setWildValue(wildBlocks, true);
      }
    }
    if (!earned) {
      subMessage = "";
    }
    return earned;
  }

  public static final void showOutcome() {
    // Drops the game reference before replacing the screen with the outcome screen, which receives
    // the record bits.
    blocksGame.game = null;
    kor.replaceScreen("destOutcome", new Byte(outcomeFlags));
  }

  public static final void recordHighScores() {
    // Both mode bits are cleared before the preferences are saved.
    blocksGame.optionFlags &= ~4;
    blocksGame.optionFlags &= ~2;
    // Each stored result is compared with the best for its mode, and a bit is set for each new
    // record. Only timed mode tracks a best level.
    if (timedMode) {
      if (blocksGame.getScore() > blocksGame.timedBestScore) {
        blocksGame.timedBestScore = blocksGame.getScore();
        outcomeFlags |= FlagBits.newBestScore;
      }

      if (blocksGame.getRound() > blocksGame.timedBestRound) {
        blocksGame.timedBestRound = blocksGame.round;
        outcomeFlags |= FlagBits.newBestRound;
      }
      if (blocksGame.getLevel() > blocksGame.timedBestLevel) {
        blocksGame.timedBestLevel = blocksGame.level;
        outcomeFlags |= FlagBits.newBestLevel;
      }
    } else {
      if (blocksGame.getScore() > blocksGame.highScore) {
        blocksGame.highScore = blocksGame.getScore();
        outcomeFlags |= FlagBits.newBestScore;
      }
      if (blocksGame.getRound() > blocksGame.bestRound) {
        blocksGame.bestRound = blocksGame.round;
        outcomeFlags |= FlagBits.newBestRound;
      }
    }
    blocksGame.savePrefs();
  }

  public final void releaseResources() {
    // Drops every widget and board reference held for the current mode, then requests garbage
    // collection.
    fieldWidget = null;
    board = null;
    savedState = null;
    scoreWidget = null;
    refillWidget = null;
    if (timedMode) {
      nextGoalWidget = null;
      timerWidget = null;
      yellowBar = null;
      blueBar = null;
      redBar = null;
      possibleWidget = null;
    } else {
      livesWidget = null;
      wildWidget = null;
      possibleWidget = null;
    }
    System.gc();
  }
}
