/*
 * Runs a three-theme train game on a MIDP canvas: it shows a two-image splash, loads themes and
 * levels step by step, drives the per-frame game loop through Fleet, and shows result dialogs
 * between rounds. All behaviour is chosen by the mode number that RecordStorage holds, and update,
 * paint, onActivate, keyPressed and commandSelected each switch on it. Handlers do not act on a
 * round's end at once. They store a code in pendingAction, and applyPending later passes it to
 * scriptScreen. switchState changes mode by routing through scriptScreen and then calling
 * onActivate, so each state's entry setup runs there. Progress is kept in the "loopRMS" record,
 * and readers and writers must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCLoop extends GameMIDlet implements GameScreen {
  /**
   * Returned by getLabelIds as the score label layout.
   */
  static final int[][] SCORE_SLOTS = {{55, 5}};
  /**
   * -1 means no splash is running; 0 and 1 are the two splash images. keyPressed reads -1 as
   * meaning gameplay keys are live.
   */
  private int splashPhase = -1;
  /**
   * Absolute time, in update's time units, at which the current splash phase ends.
   */
  private int splashDeadline = -1;
  private boolean skipSplash;
  private Image firstSplash;
  private Image secondSplash;
  private boolean splashDirty;
  /**
   * 0 means nothing pending. applyPending sends 1 or 2 to scriptScreen.handleResult, and 3 opens
   * the SMS screen. It is reset to 0 after each dispatch.
   */
  int pendingAction = 0;
  Command softLeft;
  Command softRight;
  private Command resultsBackCommand;
  private Command emptyCommand;
  private Command menuBackCommand;
  private Command endBackCommand;
  private Command resultsOkCommand;
  private Command okCommand;
  private Command endOkCommand;
  /**
   * Reusable arrays that hold the soft-key commands passed to showDialog and scriptScreen.enter.
   */
  private final Command[] singleCommand = new Command[1];
  private final Command[] commandPair = new Command[2];
  private Image softKeyImage;
  private boolean soundEnabled = true;
  int gameMode;
  private TrackUtil trackUtil;
  Fleet fleet;
  static long timeStamp;
  /**
   * Scroll state for paintBackground. The fraction in the low 32 bits is never changed here.
   */
  static long cameraPosition;
  private boolean initialized;
  int initialOffset = -8;
  String[] oneArg = new String[1];
  String[] gameParams = new String[2];
  String[] threeArgs = new String[3];
  /**
   * Count of selectable levels, five per theme. The level list greys out each index at or above
   * it, and startSelectedLevel refuses such an index.
   */
  int unlockedLevels = 5;
  int savedValue;
  int pendingAwards;
  /**
   * -1 when no blocking message is set; resetRound clears it back to -1.
   */
  int blockingMessageId = -1;
  boolean active;
  boolean holdMusic;
  boolean riding;
  boolean canPause;
  int awardsWon;
  boolean success = true;
  boolean resultReady;
  boolean loadDone;
  boolean transitionDone = true;
  boolean newRecord;
  /**
   * Play time since the last online time submission, capped near 6000000. It only grows while
   * totalTime is below 1000000.
   */
  private int sessionTime;
  private static int totalTime;
  int elapsed;
  static int currentLevel;
  int actionScore;
  int scoreToCount;
  int bonus;
  int passengerChange;
  int newPassengers;
  int newMaxPassengers;
  int stageIndex;
  static int runScore;
  int reserved;
  int passengers;
  int maxPassengers;
  /**
   * One counter per bonus stage. showBonusResults prints entries 0 through bonusStageCount, so
   * bonusStageCount must stay at most 3.
   */
  static int[] bonusCounts = new int[4];
  /**
   * Best run score per theme, indexed by currentLevel / 5. All three are saved and summed into the
   * submitted total.
   */
  static int[] bestScores = new int[3];
  static boolean paused;
  static boolean messageShown;
  static boolean hintShown;
  /**
   * Bit n set means the hint with flag n was already shown. It is saved with progress.
   */
  static int hintFlags;
  private static int bonusStageCount;
  static int bonusStageIndex;
  private boolean targetReached;
  private boolean skipNextMusic;
  long scrollStep;
  boolean cheatEnabled;
  private boolean resumeMusicPending;
  int cheatProgress;
  // key sequence that unlocks the cheat mode
  int[] cheatSequence = {9, 3, 1, 6, 2, 3, 1, 0};
  /**
   * Staged-load counter. -1 means not started; update advances it one step per call up to 7.
   * drawLoading also uses it for the bar length.
   */
  int loadStep;
  /**
   * Frame counters for the stripe fades. Both are drawn in 28 steps.
   */
  int fadeStep;
  int fadeInStep;

  public DCLoop() {
    loadStep = -1;
    fadeStep = 0;
    fadeInStep = 0;
    softKeyImage = ResourceLoader.getImage(4);
  }

  /**
   * Runs once, guarded by initialized. It creates the Fleet and TrackUtil helpers, which most
   * other methods dereference, and starts with the third theme's sprites before any saved data is
   * applied.
   */
  protected final void initGame() {
    if (!initialized) {
      RecordStorage.setCounter(10, 1);
      RecordStorage.setCounter(11, 1);
      RecordStorage.setCounter(15, 2);
      RecordStorage.setCounter(16, 2);
      fleet = new Fleet(this);
      trackUtil = new TrackUtil(this);
      SegmentTable.theme = 2;
      new EffectPool(TrackUtil.thirdTheme);
      TrackUtil.selectTheme(2);
      initialized = true;
    }
  }

  /**
   * In a load or fade state, steps loadStep back by one so the step last run is repeated when
   * update resumes. In states outside 29–34 and the fade and load states, it queues result 2 for
   * scriptScreen instead of pausing the fleet.
   */
  protected final void onPause() {
    int state = RecordStorage.getMode();
    if (isTransitionState(state) && loadStep > -1) {
      loadStep--;
    }
    if (state != 29 && state != 30 && state != 31 && state != 32 && state != 33 && !isTransitionState(state) && state != 34) {
      pendingAction = 2;
      return;
    }
    fleet.pause();
  }

  /**
   * Reads the record in this fixed order: level byte, counters 15 and 16, variant byte, counter 11
   * byte, run score, passengers, max passengers, stage index, three best scores, savedValue and
   * hintFlags. A missing record or a read error falls back to resetData, so a truncated save
   * restores defaults.
   */
  protected final void loadData() {
    DataInputStream stream;
    if ((stream = RecordStorage.openRecordInput("loopRMS")) == null) {
      resetData();
      return;
    }
    try {
      readProgress(stream);
      readScores(stream);
      savedValue = stream.readInt();
      hintFlags = stream.readInt();
      RecordStorage.closeStreams();
      return;
    } catch (IOException e) {
      resetData();
      return;
    }
  }

  /**
   * Defaults for a fresh save: the first five levels are open, the first theme is active, and
   * counters 15 and 16 are set non-zero. checkTargetReached treats a non-zero counter as a theme
   * not yet unlocked.
   */
  private final void resetData() {
    unlockedLevels = 5;
    savedValue = 0;
    hintFlags = 0;
    SegmentTable.variant = 0;
    RecordStorage.setCounter(11, 1);
    RecordStorage.setIntSlot(9, 0);
    RecordStorage.setCounter(15, 2);
    RecordStorage.setCounter(16, 2);
    SegmentTable.theme = 0;
    TrackUtil.selectTheme(0);
    EffectPool.setSprites(TrackUtil.firstTheme);
  }

  private final void readProgress(DataInputStream stream) throws IOException {
    unlockedLevels = stream.readByte();
    RecordStorage.setCounter(15, stream.readInt());
    RecordStorage.setCounter(16, stream.readInt());
    // Theme follows from the unlocked count. For example, 5 levels gives (5-1)/5 = 0, 10 gives 1,
    // and 15 gives 2; the result is capped at 2.
    int theme = Fleet.minInt((unlockedLevels - 1) / 5, 2);
    SegmentTable.theme = theme;
    TrackUtil.selectTheme(theme);
    applyTheme(theme);
  }

  static final void applyTheme(int theme) {
    EffectPool.setSprites(getThemeSprites(theme));
  }

  /**
   * Any value other than 1 or 2, including a negative one, selects the first theme's sprite set.
   */
  static final int[] getThemeSprites(int theme) {
    if (theme == 1) {
      return TrackUtil.secondTheme;
    }
    if (theme == 2) {
      return TrackUtil.thirdTheme;
    }
    return TrackUtil.firstTheme;
  }

  private final void readScores(DataInputStream stream) throws IOException {
    SegmentTable.variant = stream.readByte();
    // A zero flag marks a run that can be continued. Slot 9 is set to 1 for it, and update's state
    // 13 then resumes at stageIndex instead of restarting.
    byte progressFlag = stream.readByte();
    RecordStorage.setCounter(11, progressFlag);
    if (progressFlag == 0) {
      RecordStorage.setIntSlot(9, 1);
    } else {
      RecordStorage.setIntSlot(9, 0);
    }
    runScore = stream.readInt();
    passengers = stream.readInt();
    maxPassengers = stream.readInt();
    stageIndex = stream.readInt();
    for (int index = 0; index < bestScores.length; index++) {
      bestScores[index] = stream.readInt();
    }
  }

  /**
   * Does nothing once cheat mode is on, so cheat progress is never saved. The write order must
   * match loadData exactly. Write errors are ignored.
   */
  protected final void saveData() {
    if (cheatEnabled) {
      return;
    }
    DataOutputStream stream;
    if ((stream = RecordStorage.openRecordOutput("loopRMS")) == null) {
      return;
    }
    try {
      writeProgress(stream);
      writeScores(stream);
      stream.writeInt(savedValue);
      stream.writeInt(hintFlags);
      RecordStorage.closeStreams();
      return;
    } catch (IOException e) {
      return;
    }
  }

  private final void writeProgress(DataOutputStream stream) throws IOException {
    // Written as a byte, which is enough for values up to 15 but must match readByte in
    // readProgress.
    stream.writeByte(unlockedLevels);
    stream.writeInt(RecordStorage.getCounter(15));
    stream.writeInt(RecordStorage.getCounter(16));
  }

  private final void writeScores(DataOutputStream stream) throws IOException {
    stream.writeByte((byte) SegmentTable.variant);
    stream.writeByte((byte) RecordStorage.getCounter(11));
    stream.writeInt(runScore);
    stream.writeInt(passengers);
    stream.writeInt(maxPassengers);
    stream.writeInt(stageIndex);
    for (int index = 0; index < bestScores.length; index++) {
      stream.writeInt(bestScores[index]);
    }
  }

  protected final void loadSplash() {
    firstSplash = ResourceLoader.getImage(5);
    secondSplash = ResourceLoader.getImage(7);
  }

  /**
   * The splash images are dropped and the heap collected before the segment tables and theme are
   * allocated, which keeps peak memory lower. Commands are built here, so onActivate and the
   * dialogs must not run earlier. The title music starts only when slot 3 is 0.
   */
  protected final void loadResources() {
    firstSplash = null;
    secondSplash = null;
    SegmentTable.allocate();
    System.gc();
    trackUtil.loadTheme(SegmentTable.theme);
    System.gc();
    resultsBackCommand = new Command(ResourceLoader.getString(8), Command.BACK, 1);
    emptyCommand = new Command("", Command.BACK, 1);
    menuBackCommand = new Command(ResourceLoader.getString(9), Command.BACK, 1);
    endBackCommand = new Command(ResourceLoader.getString(12), Command.BACK, 1);
    resultsOkCommand = new Command(ResourceLoader.getString(59), Command.OK, 1);
    okCommand = new Command(ResourceLoader.getString(7), Command.OK, 1);
    endOkCommand = new Command(ResourceLoader.getString(11), Command.OK, 1);
    if (RecordStorage.getIntSlot(3) == 0) {
      playMusic(60, -1, false);
    }
  }

  /**
   * Returns false once the splash is over. Phase 0 lasts 2000 time units and phase 1 lasts 5000,
   * and either can be cut short by skipSplash. For example, a first call at time 100 sets the
   * deadline to 2100, the first call after 2100 switches to phase 1 with a deadline of that time
   * plus 5000, and the phase after that ends the splash and re-arms it to -1.
   */
  protected final boolean updateSplash(int delta, int time) {
    boolean running = true;
    if (splashPhase == -1) {
      splashDeadline = time + 2000;
      splashPhase = 0;
      splashDirty = true;
    }
    if (splashPhase == 0) {
      if (splashDeadline < time || skipSplash) {
        splashDeadline = time + 5000;
        splashPhase = 1;
        skipSplash = false;
      }
      // Phase 0 marks the screen dirty on every call. The call that switches to phase 1 therefore
      // also leaves it dirty, so the second image is drawn exactly once.
      splashDirty = true;
    }
    if (splashPhase == 1 && (splashDeadline < time || skipSplash)) {
      splashPhase = -1;
      running = false;
      skipSplash = false;
    }
    return running;
  }

  protected final void paintSplash(Graphics graphics) {
    // Repaints only when updateSplash marked the screen dirty, so a static splash is not redrawn
    // every frame.
    if (splashDirty) {
      if (splashPhase == 0) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (firstSplash != null) {
          graphics.drawImage(firstSplash, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
      } else if (splashPhase == 1) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0x333355);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (secondSplash != null) {
          graphics.drawImage(secondSplash, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      splashDirty = false;
    }
  }

  /**
   * Mode 6 and the fade-out mode 15 do nothing here, because paint drives the fade. The dialog and
   * list modes delegate to scriptScreen. Only mode 17, after its fade, and unlisted modes fall
   * through to the gameplay loop below.
   */
  public final void update(int delta, int time) {
    this.elapsed = time;
    switch (RecordStorage.getMode()) {
      case 6:
      case 15:
        return;
      case 11:
      case 12:
      case 18:
      case 20:
      case 29:
      case 31:
      case 32:
      case 33:
      case 34:
        scriptScreen.update(delta, time);
        return;
      // Performs one load step per call, in the order -1, 0, 1–5 and 6, which are tested out of
      // order on purpose. Step 0 sets up the round after prepareTheme. Steps 1–5 load sections 0–4
      // for theme currentLevel / 5. Step 6 finishes loading. The state hands off only when loading
      // is done and time is past 1000.
      case 13:
        if (loadStep == -1) {
          loadDone = false;
          trackUtil.prepareTheme(SegmentTable.theme);
          loadStep++;
        } else if (loadStep >= 1 && loadStep < 6) {
          trackUtil.loadSection(loadStep - 1, currentLevel / 5);
          loadStep++;
        } else if (loadStep == 0) {
          loadStep++;
          // Slot 11 set means the round is being restored, so it is cleared and the reset is
          // skipped. Otherwise, in mode 3, counter 11 at 0 continues the saved stage and any other
          // value starts a fresh run.
          if (RecordStorage.getIntSlot(11) == 1) {
            RecordStorage.setIntSlot(11, 0);
          } else {
            resetRound();
            if (gameMode == 3) {
              if (RecordStorage.getCounter(11) == 0) {
                currentLevel = stageIndex;
                actionScore = 0;
              } else {
                stageIndex = 0;
                runScore = 0;
              }
            }
            fleet.start();
          }
        } else if (loadStep == 6) {
          loadStep++;
          loadDone = true;
          ResourceLoader.finishLoading();
        }
        if (loadDone && time > 1000) {
          loadStep = -1;
          loadDone = false;
          pendingAction = 1;
        }
        return;
      // Load level data first, then call loadTheme six times for steps 0–5, then finish at step 6.
      // Afterwards fadeInStep is zeroed and the state switches to the fade-in gameplay state 17.
      case 14:
        if (loadStep == -1) {
          trackUtil.loadLevel(currentLevel / 5);
          loadStep++;
        } else if (loadStep >= 0 && loadStep < 6) {
          trackUtil.loadTheme(SegmentTable.theme);
          loadStep++;
        } else if (loadStep == 6) {
          loadStep++;
          transitionDone = true;
          ResourceLoader.finishLoading();
        }
        if (transitionDone && time > 1000) {
          loadStep = -1;
          transitionDone = false;
          fadeInStep = 0;
          switchState(17);
        }
        return;
      case 16:
        // Bonus mode goes back to the load state once for each remaining bonus stage, so
        // bonusStageCount stages follow the first. After that it waits for the fade, at least 29
        // paints, before showing the totals.
        if (gameMode == 8) {
          if (bonusStageCount > bonusStageIndex) {
            bonusStageIndex++;
            resultReady = false;
            switchState(13);
            return;
          }
          if (fadeInStep < 29) {
            return;
          }
          RecordStorage.setCounter(10, 1);
          showBonusResults();
          return;
        }
        if (gameMode == 4) {
          if (fadeInStep < 29) {
            return;
          }
          showEndResult();
          return;
        }
        if (gameMode == 3) {
          if (fadeInStep < 29) {
            return;
          }
          // On the first stage of a theme, resultReady is set to the inverse of success before the
          // stage result is shown.
          if (stageIndex % 5 == 0) {
            resultReady = !success;
          }
          showStageResult();
          return;
        }
        RecordStorage.setCounter(10, 1);
        return;
      case 17:
        if (fadeInStep < 29) {
          return;
        }
        pendingAction = 1;
        break;
      // Same staged load as state 14, but it ends in state 16, the result screen, instead of
      // starting play.
      case 19:
        if (loadStep == -1) {
          trackUtil.loadLevel(currentLevel / 5);
          loadStep++;
        } else if (loadStep >= 0 && loadStep < 6) {
          trackUtil.loadTheme(SegmentTable.theme);
          loadStep++;
        } else if (loadStep == 6) {
          loadStep++;
          transitionDone = true;
          ResourceLoader.finishLoading();
        }
        if (transitionDone && time > 1000) {
          loadStep = -1;
          transitionDone = false;
          fadeInStep = 0;
          switchState(16);
        }
        return;
      default:
        break;
    }
    // Timers and the fleet only advance while no pause or blocking message is up. runStateMachine
    // returning true marks the end of the round, which always queues result 1. Scores are only
    // submitted for successful rounds outside cheat mode.
    if (!paused && !messageShown) {
      if (totalTime < 1000000) {
        totalTime += delta;
        if (sessionTime < 6000000) {
          sessionTime += delta;
        }
      }
      if (fleet.runStateMachine(delta, time)) {
        if (!cheatEnabled && success) {
          int submitResult = 0;
          if (gameMode == 3 && currentLevel % 5 == 4) {
            checkTargetReached();
          }
          int total = computeScore();
          // A total is submitted to the score service only on the last level of a theme in mode 3,
          // and only when computeScore has just set a new best.
          if (newRecord && currentLevel % 5 == 4 && gameMode == 3) {
            newRecord = false;
            submitResult = scoreService.submitScore(0, new int[]{total}, null);
          }
          if (RecordStorage.onlineMode) {
            RecordStorage.setIntSlot(10, 1);
            if (submitResult == 1) {
              RecordStorage.setIntSlot(6, 1);
            }
          }
          if (RecordStorage.onlineMode) {
            // Integer formula over play time and total. For example, with sessionTime 9000 and
            // total 0 the result is 9000/450 - 63000/3600 = 20 - 17 = 3. The timer then restarts
            // from zero.
            int[] timeScore = {sessionTime / 450 - 7 * sessionTime / (3600 + 24 * total / 100)};
            sessionTime = 0;
            scoreService.submitScore(-1, timeScore, null);
          }
        }
        pendingAction = 1;
      }
      return;
    }
  }

  /**
   * On a theme's last level in mode 3, it keeps the higher of runScore and that theme's best, sets
   * newRecord, and returns the sum of all three bests. For example, level 9 uses slot 1. Every
   * other case returns actionScore.
   */
  private int computeScore() {
    if (gameMode == 3 && currentLevel % 5 == 4) {
      int points = DCLoop.runScore;
      int slot = currentLevel / 5;
      if (points > bestScores[slot]) {
        newRecord = true;
        bestScores[slot] = points;
      } else {
        newRecord = false;
      }
      int sum = 0;
      for (int index = 0; index < bestScores.length; index++) {
        sum += bestScores[index];
      }
      return sum;
    }
    return actionScore;
  }

  /**
   * Slot 3 at 0 means sound is on. Music restarts only when sound is switched on; switching it off
   * calls restart on the player.
   */
  protected final void updateSoundSetting() {
    boolean wasEnabled = this.soundEnabled;
    if (RecordStorage.getIntSlot(3) == 0) {
      this.soundEnabled = true;
    } else {
      this.soundEnabled = false;
    }
    soundPlayer.setEnabled(this.soundEnabled);
    if (!wasEnabled && this.soundEnabled) {
      playMusic(60, -1, false);
      return;
    }
    if (wasEnabled && !this.soundEnabled) {
      soundPlayer.restart();
    }
  }

  /**
   * Entry hook for the current mode, also called at the end of switchState. It first reopens a
   * saved text box when slot 10 or 11 is set, then clears pendingAction and the left soft key
   * before the per-mode setup.
   */
  public final void onActivate() {
    if ((RecordStorage.getIntSlot(10) == 1 || RecordStorage.getIntSlot(11) == 1) && TextPanel.hasSaved) {
      TextPanel.openBox(TextPanel.savedX, TextPanel.savedY, TextPanel.savedWidth, TextPanel.savedHeight, TextPanel.savedAlign, TextPanel.savedStyle, TextPanel.savedData);
      TextPanel.setText(TextPanel.savedText);
    }
    pendingAction = 0;
    softLeft = emptyCommand;
    canvas.setSoftKey(softLeft, softKeyImage);
    elapsed = 0;
    switch (RecordStorage.getMode()) {
      case 6:
        if (RecordStorage.smsEnabled) {
          pendingAction = 3;
          return;
        }
        break;
      case 11:
        {
          canvas.clearSoftKey(softLeft);
          resetRun();
          softRight = okCommand;
          softLeft = this.menuBackCommand;
          commandPair[0] = softRight;
          commandPair[1] = softLeft;
          int flag = RecordStorage.getIntSlot(14);
          // Slot 14 picks the starting theme: 5 gives 0, 6 gives 1, and any other value gives 2.
          // The run then begins at that theme's first stage, stage * 5.
          int stage = flag == 5 ? 0 : flag == 6 ? 1 : 2;
          stageIndex = stage * 5;
          showDialog(136 + stage, commandPair, ResourceLoader.getString(46 + stage), -1);
          return;
        }
      case 13:
        canvas.clearSoftKey(softLeft);
        if (gameMode == 3) {
          RecordStorage.setCounter(11, 0);
        }
        RecordStorage.setCounter(10, 0);
        return;
      case 14:
      case 19:
        canvas.clearSoftKey(softLeft);
        // Progress is saved on entry to each level-load state, before the level starts.
        saveData();
        return;
      case 15:
        canvas.clearSoftKey(softLeft);
        canvas.clearSoftKey(softRight);
        EffectPool.clearAll();
        return;
      case 16:
      case 17:
        {
          canvas.clearSoftKey(softLeft);
          EffectPool.clearAll();
          int theme = SegmentTable.theme;
          applyTheme(theme);
          TrackUtil.selectTheme(theme);
          if (soundEnabled) {
            playMusic(60, -1, true);
            return;
          }
          break;
        }
      case 18:
        canvas.clearSoftKey(softLeft);
        softRight = okCommand;
        softLeft = this.menuBackCommand;
        commandPair[0] = softRight;
        commandPair[1] = softLeft;
        threeArgs[0] = ResourceLoader.getString(91 + stageIndex);
        threeArgs[1] = String.valueOf(passengers);
        threeArgs[2] = String.valueOf(runScore);
        showDialog(45, commandPair, ResourceLoader.getFormattedString(68, threeArgs), -1);
        return;
      case 20:
        {
          canvas.clearSoftKey(softLeft);
          softRight = okCommand;
          softLeft = this.menuBackCommand;
          commandPair[0] = softRight;
          commandPair[1] = softLeft;
          // Builds a 15-row level list. Rows at or beyond unlockedLevels use style 2, and the loop
          // leaves index at 15, which is passed on as the item count.
          TextPanel.openList(15, null, ResourceLoader.getString(43), 1, 0, 0, -1, -1, null);
          int index;
          for (index = 0; index < 15; index++) {
            int style = index < unlockedLevels ? 0 : 2;
            TextPanel.setItem(index, null, ResourceLoader.getString(91 + index), style);
          }
          scriptScreen.enter(0, index, commandPair);
          break;
        }
      case 30:
        {
          int theme = currentLevel / 5;
          int trackId = 0;
          // Each theme has its own music track. A theme outside 0–2 would leave trackId at 0.
          if (theme == 0) {
            trackId = 61;
          } else if (theme == 1) {
            trackId = 62;
          } else if (theme == 2) {
            trackId = 63;
          }
          applyTheme(theme);
          TrackUtil.selectTheme(theme);
          if (soundEnabled) {
            playMusic(trackId, -1, false);
            return;
          }
          break;
        }
      case 31:
      case 32:
      case 33:
      case 34:
        return;
      default:
        break;
    }
  }

  /**
   * Zeroes every bonus counter. Slot 15 values 9, 10 and 11 give 1, 2 and 3 extra stages; any
   * other value leaves bonusStageCount as it was.
   */
  private final void resetBonusStages() {
    for (int index = 0; index < bonusCounts.length; index++) {
      bonusCounts[index] = 0;
    }
    int value = RecordStorage.getIntSlot(15);
    bonusStageIndex = 0;
    if (value == 9) {
      bonusStageCount = 1;
      return;
    }
    if (value == 10) {
      bonusStageCount = 2;
      return;
    }
    if (value == 11) {
      bonusStageCount = 3;
    }
  }

  private final void resetBonusIndex() {
    bonusStageIndex = 0;
  }

  /**
   * After the SMS screen has been shown, the next call with no new SMS request resumes the menu
   * music once. The pending code is consumed at the end whatever its value.
   */
  public final void applyPending() {
    if (RecordStorage.smsEnabled && resumeMusicPending && pendingAction != 3) {
      if (soundEnabled) {
        playMusic(60, -1, true);
      }
      resumeMusicPending = false;
    }
    switch (pendingAction) {
      case 1:
        canvas.clearSoftKey(softLeft);
        scriptScreen.handleResult(1);
        break;
      case 2:
        canvas.clearSoftKey(softLeft);
        scriptScreen.handleResult(2);
        break;
      case 3:
        if (RecordStorage.smsEnabled) {
          if (soundEnabled) {
            soundPlayer.restart();
          }
          smsScreen.returnScreen = 5;
          smsScreen.smsText = ResourceLoader.getString(148);
          scriptScreen.loadScreen(25);
          resumeMusicPending = true;
        }
        break;
      default:
        break;
    }
    pendingAction = 0;
  }

  public final void paint(Graphics graphics, boolean refresh) {
    switch (RecordStorage.getMode()) {
      case 11:
      case 12:
      case 18:
      case 20:
      case 31:
      case 32:
      case 33:
      case 34:
      case 42:
        paintBackground(graphics);
        // Scroll 0 is applied before every panel paint in these modes.
        TextPanel.scroll(0);
        TextPanel.paint(graphics);
        return;
      case 13:
      case 14:
      case 19:
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // The bar is drawn only while a staged load is under way; loadStep -1 shows a plain black
        // screen.
        if (loadStep != -1) {
          drawLoading(graphics);
        }
        break;
      case 15:
        drawFadeOut(graphics, true);
        return;
      case 16:
        paintBackground(graphics);
        TextPanel.scroll(0);
        TextPanel.paint(graphics);
        drawFadeIn(graphics, false);
        return;
      case 17:
        paintBackground(graphics);
        TextPanel.scroll(0);
        TextPanel.paint(graphics);
        drawFadeIn(graphics, true);
        return;
      case 30:
        trackUtil.paintIntro(graphics, refresh);
        return;
      default:
        break;
    }
  }

  /**
   * Draws 11 black stripes that grow toward the full band height. For example, with a height of
   * 320 the band is 32, and step 14 gives stripes 16 high, centred on 0, 32, … 320. With finish
   * set, step 28 closes the panel and queues result 1.
   */
  final void drawFadeOut(Graphics graphics, boolean finish) {
    graphics.setColor(0);
    int band = GameMIDlet.screenHeight / 10;
    int thickness = fadeStep * band / 28;
    for (int row = 0; row < 11; row++) {
      graphics.fillRect(0, row * band - thickness / 2, GameMIDlet.screenWidth, thickness);
    }
    fadeStep++;
    if (finish && fadeStep >= 28) {
      fadeStep = 0;
      TextPanel.close();
      pendingAction = 1;
    }
  }

  final void drawFadeIn(Graphics graphics, boolean finish) {
    graphics.setColor(0);
    int band = GameMIDlet.screenHeight / 10;
    // The reverse of the fade-out: at step 0 the stripes cover the screen, and at step 28 they are
    // gone. When finish is false the counter keeps rising, which is what update's checks for
    // fadeInStep < 29 wait on.
    int thickness = band - this.fadeInStep * band / 28;
    for (int row = 0; row < 11; row++) {
      graphics.fillRect(0, row * band - thickness / 2, GameMIDlet.screenWidth, thickness);
    }
    this.fadeInStep++;
    if (finish && this.fadeInStep >= 28) {
      this.fadeInStep = 0;
      TextPanel.close();
      pendingAction = 1;
    }
  }

  /**
   * Handles a confirm, either FIRE or 5 with confirmed false, or the right soft key with confirmed
   * true. Modes 11 and 12 break to the fade-out at the end. Unlisted modes queue result 1 only for
   * the soft key.
   */
  private final void confirmState(int state, boolean confirmed) {
    switch (state) {
      case 11:
        gameMode = 3;
        break;
      case 12:
        break;
      case 18:
        gameMode = 3;
        // falls through
      case 34:
        startTransition();
        RecordStorage.setIntSlot(9, 1);
        return;
      case 20:
        startSelectedLevel();
        return;
      case 31:
        resetRound();
        startTransition();
        return;
      case 32:
        scriptScreen.loadScreen(5);
        scriptScreen.applyPending();
        return;
      case 33:
        // The next stage is offered only after a successful run that met its target while
        // stageIndex is still at most 10. Otherwise the player returns to screen 5.
        if (success && targetReached && stageIndex <= 10) {
          nextStage();
          return;
        }
        scriptScreen.loadScreen(5);
        scriptScreen.applyPending();
        return;
      default:
        if (confirmed) {
          pendingAction = 1;
        }
        return;
    }
    startTransition();
  }

  /**
   * Ignores input during loads and fades. While a splash runs, any key only requests a skip.
   * Otherwise keys other than 5 and FIRE go to scriptScreen, and the mapped key also drives the
   * fleet, the cheat sequence and panel scrolling.
   */
  public final void keyPressed(int keyCode, int gameAction) {
    int state = RecordStorage.getMode();
    if (isTransitionState(state)) {
      return;
    }
    if (splashPhase == -1) {
      if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
        TextPanel.scroll(0);
        scriptScreen.keyPressed(keyCode, gameAction);
      } else {
        confirmState(state, false);
      }
      switch (mapKey(keyCode, gameAction)) {
        case 0:
          fleet.braking = true;
          checkCheat(0);
          break;
        case 1:
          fleet.accelerating = true;
          checkCheat(1);
          break;
        case 2:
          if (!paused && !messageShown) {
            checkCheat(2);
            break;
          }
          // When a pause or message is up, up and down scroll the text panel instead of feeding
          // the cheat sequence.
          TextPanel.scroll(-1);
          break;
        case 3:
          if (!paused && !messageShown) {
            checkCheat(3);
            break;
          }
          if (!TextPanel.isAtEnd()) {
            TextPanel.scroll(1);
          }
          break;
        case 4:
          if (!paused && !messageShown) {
            fleet.skipRequested = true;
            break;
          }
          // Confirm dismisses the pause or blocking message and returns to mode 30.
          messageShown = false;
          paused = false;
          TextPanel.close();
          RecordStorage.setMode(30);
          break;
        case 6:
          checkCheat(6);
          break;
        case 9:
          if (cheatEnabled) {
            unlockAll();
            break;
          }
          checkCheat(9);
          break;
        case 10:
          if (cheatEnabled) {
            actionScore += 2000;
            resultReady = true;
            success = true;
          }
          break;
        default:
          break;
      }
      return;
    }
    skipSplash = true;
  }

  /**
   * Advances on a match with the next expected key and goes back to 0 on any mismatch; the
   * mismatching key is not retested as a first key. Data is saved before the flag is set, because
   * saveData does nothing once cheat mode is on.
   */
  private void checkCheat(int key) {
    if (key == cheatSequence[cheatProgress]) {
      cheatProgress++;
    } else {
      cheatProgress = 0;
    }
    if (cheatProgress == cheatSequence.length) {
      cheatProgress = 0;
      saveData();
      cheatEnabled = true;
    }
  }

  public final void keyReleased(int keyCode, int gameAction) {
    switch (mapKey(keyCode, gameAction)) {
      case 0:
        fleet.braking = false;
        return;
      case 1:
        fleet.accelerating = false;
        break;
      default:
        break;
    }
  }

  /**
   * Modes 14–17 and 19 are the load and fade states; keyPressed, commandSelected and onPause check
   * for them.
   */
  private final boolean isTransitionState(int state) {
    if (state != 16 && state != 19 && state != 15 && state != 14 && state != 17) {
      return false;
    }
    return true;
  }

  public final void commandSelected(Command command) {
    int state = RecordStorage.getMode();
    if (isTransitionState(state)) {
      return;
    }
    // The left key is compared by identity with whichever command is currently stored in softLeft,
    // so it must be updated whenever the soft keys are swapped.
    if (command == softLeft) {
      switch (state) {
        case 18:
          scriptScreen.loadScreen(7);
          scriptScreen.applyPending();
          break;
        case 30:
          fleet.pause();
          break;
        case 31:
        case 34:
          scriptScreen.loadScreen(5);
          scriptScreen.applyPending();
          break;
        default:
          pendingAction = 2;
          break;
      }
    }
    if (command == softRight) {
      confirmState(state, true);
    }
  }

  public final int[][] getLabelIds() {
    return SCORE_SLOTS;
  }

  public final String formatScore(int slot, int column, int value) {
    return String.valueOf(value);
  }

  /**
   * Maps keys to actions: 0 brake, 1 accelerate, 2 up, 3 down, 4 confirm, 6, 9 and 10. Number keys
   * take priority over game actions, and unmapped keys return -1.
   */
  private final int mapKey(int keyCode, int gameAction) {
    switch (keyCode) {
      case Canvas.KEY_NUM0:
        return 10;
      case Canvas.KEY_NUM2:
        return 2;
      case Canvas.KEY_NUM3:
        return 6;
      case Canvas.KEY_NUM4:
        return 0;
      case Canvas.KEY_NUM5:
        return 4;
      case Canvas.KEY_NUM6:
        return 1;
      case Canvas.KEY_NUM7:
        return 9;
      case Canvas.KEY_NUM8:
        return 3;
      default:
        switch (gameAction) {
          case Canvas.UP:
            return 2;
          case Canvas.LEFT:
            return 0;
          case Canvas.RIGHT:
            return 1;
          case Canvas.DOWN:
            return 3;
          case Canvas.FIRE:
            return 4;
          default:
            return -1;
        }
    }
  }

  protected final void onPointerPressed(int x, int y) {
    TextPanel.scroll(0);
  }

  protected final void paintBackground(Graphics graphics) {
    switch (RecordStorage.getMode()) {
      case 13:
      case 14:
      case 19:
      case 30:
        return;
      case 16:
      case 17:
        // During a fade-in the backdrop is skipped for the first two frames, while the stripes
        // still cover the screen.
        if (fadeInStep < 2) {
          return;
        }
        break;
      default:
        break;
    }
    trackUtil.paintSky(graphics);
    // high 32 bits hold the horizontal scroll offset, advanced by 4 each frame
    cameraPosition += 4L << 32;
    int offset = (int) (cameraPosition >> 32 & 0xffffffffL);
    // Each frame has a 3% chance to spawn dust and a 5% chance to spawn a spark. Layer 2 is drawn
    // behind the track, and layers 1 and 0 in front of it.
    if (Fleet.randomInt(100) < 3) {
      EffectPool.spawnDust();
    }
    if (Fleet.randomInt(100) < 5) {
      EffectPool.spawnSpark(offset);
    }
    EffectPool.update(-1, 0);
    EffectPool.paintLayer(graphics, offset, 0, 2);
    trackUtil.paintTrack(graphics, cameraPosition);
    EffectPool.paintLayer(graphics, offset, 0, 1);
    EffectPool.paintLayer(graphics, offset, 0, 0);
  }

  final void startSelectedLevel() {
    // RecordStorage.value is the chosen list row; a locked row is ignored. Bonus mode 8 sets up
    // its stage count, and other modes only reset the stage index.
    if (RecordStorage.value >= unlockedLevels) {
      return;
    }
    currentLevel = RecordStorage.value;
    gameMode = RecordStorage.getIntSlot(13);
    if (gameMode == 8) {
      resetBonusStages();
    } else {
      resetBonusIndex();
    }
    pendingAction = 1;
  }

  final void setResult(boolean success) {
    resultReady = true;
    this.success = success;
  }

  /**
   * Clearing counters 14–16 matches the unlocked state that checkTargetReached checks, so
   * completing a theme later adds no levels beyond 15.
   */
  private final void unlockAll() {
    unlockedLevels = 15;
    RecordStorage.setCounter(14, 0);
    RecordStorage.setCounter(15, 0);
    RecordStorage.setCounter(16, 0);
    SegmentTable.theme = 2;
  }

  final void checkTargetReached() {
    if (gameMode == 3) {
      // The target score is looked up per theme, capped at 2.
      int theme = Fleet.minInt(2, currentLevel / 5);
      int target = TrackUtil.getTargetScore(theme);
      if (target <= runScore) {
        targetReached = true;
      } else {
        targetReached = false;
      }
      // Completing a theme's last level unlocks the next theme once, guarded by its counter. For
      // example, level 4 moves to theme 1 through counter 15 and raises unlockedLevels from 5 to
      // 10. At level 14 the next theme is capped back to 2.
      if (success && targetReached && currentLevel % 5 == 4) {
        theme++;
        int nextTheme = Fleet.minInt(2, theme);
        int key = nextTheme == 0 ? 14 : nextTheme == 1 ? 15 : 16;
        if (RecordStorage.getCounter(key) != 0) {
          RecordStorage.setCounter(key, 0);
          unlockedLevels += 5;
        }
        SegmentTable.theme = nextTheme;
        applyTheme(nextTheme);
      }
    }
  }

  /**
   * Clears per-round scoring, fades, fleet and track position. runScore and stageIndex are kept so
   * a run continues across rounds.
   */
  final void resetRound() {
    resultReady = false;
    success = false;
    actionScore = 0;
    scoreToCount = 0;
    loadDone = false;
    transitionDone = false;
    Fleet.state = 0;
    pendingAwards = 0;
    blockingMessageId = -1;
    fadeInStep = 0;
    fadeStep = 0;
    fleet.reset();
    TrackUtil.currentSegment = -1;
    TrackUtil.previousSegment = -1;
    trackUtil.frame = 0;
  }

  /**
   * A run always starts with 2 passengers and a maximum of 2.
   */
  final void resetRun() {
    stageIndex = 0;
    runScore = 0;
    passengers = 2;
    maxPassengers = 2;
  }

  final void startTransition() {
    fadeStep = 0;
    switchState(15);
  }

  /**
   * Clears held keys, has scriptScreen switch to the state, then runs onActivate so the new mode's
   * entry setup happens immediately.
   */
  private final void switchState(int state) {
    resetKeys();
    scriptScreen.setTarget(1, state);
    scriptScreen.handleResult(1);
    scriptScreen.applyPending();
    onActivate();
  }

  final void showBonusResults() {
    canvas.clearSoftKey(softLeft);
    canvas.clearSoftKey(softRight);
    softRight = okCommand;
    singleCommand[0] = softRight;
    StringBuffer buffer = new StringBuffer();
    // Lists bonusStageCount + 1 entries, the first stage plus each extra one.
    for (int index = 0; index <= bonusStageCount; index++) {
      buffer.append(ResourceLoader.getString(83 + index));
      buffer.append(" : ");
      buffer.append(bonusCounts[index]);
      buffer.append(ResourceLoader.getString(87));
    }
    showDialog(69, singleCommand, buffer.toString(), 32);
  }

  final void showEndResult() {
    canvas.clearSoftKey(softLeft);
    canvas.clearSoftKey(softRight);
    softRight = endOkCommand;
    softLeft = endBackCommand;
    commandPair[0] = softRight;
    commandPair[1] = softLeft;
    String text;
    if (success) {
      oneArg[0] = String.valueOf(actionScore);
      text = ResourceLoader.getFormattedString(66, oneArg);
    } else {
      text = ResourceLoader.getString(67);
    }
    showDialog(91 + currentLevel, commandPair, text, 31);
  }

  /**
   * Marks the run as finished, with counter 11 set to 1 and slot 9 cleared, and shows the sum of
   * best scores. The text is 49 + theme on success and 52 + theme when the target was missed.
   */
  final void showFinalResult() {
    RecordStorage.setCounter(11, 1);
    RecordStorage.setIntSlot(9, 0);
    canvas.clearSoftKey(softLeft);
    canvas.clearSoftKey(softRight);
    softRight = okCommand;
    singleCommand[0] = softRight;
    int theme = currentLevel / 5;
    int total = 0;
    for (int index = 0; index < bestScores.length; index++) {
      total += bestScores[index];
    }
    oneArg[0] = String.valueOf(total);
    int textId = 49 + theme;
    if (!targetReached) {
      textId += 3;
    }
    showDialog(45, singleCommand, ResourceLoader.getFormattedString(textId, oneArg), 33);
  }

  /**
   * Checks the hint bit and then hands off. showDialog checks the same bit again and marks it as
   * seen.
   */
  final void tryOpenDialog(int textId, int flag) {
    if (!paused && !hintShown) {
      if (flag != 0 && (hintFlags >> flag & 1) == 1) {
        return;
      }
      showDialog(ResourceLoader.getString(textId), flag);
      return;
    }
  }

  final void showDialog(String text, int flag) {
    // While a hint is open, hintShown stays true, so later hints are dropped instead of queued.
    if (!paused && !hintShown) {
      // each hint with a non-zero flag is shown only once
      if (flag != 0) {
        if ((hintFlags >> flag & 1) == 1) {
          return;
        }
        hintFlags |= 1 << flag;
      }
      hintShown = true;
      int width = GameMIDlet.screenWidth - 40;
      int height = GameMIDlet.screenHeight - 40;
      scriptScreen.enter(2, 0, null);
      TextPanel.openBox(20, 20, width, height, 0, 1, null);
      TextPanel.setText(text);
      scriptScreen.applyPending();
      return;
    }
  }

  /**
   * Opens the message box with no text while messageShown holds the gameplay loop still;
   * keyPressed clears it on confirm.
   */
  final void showBlockingMessage(int blockingMessageId) {
    messageShown = true;
    this.blockingMessageId = blockingMessageId;
    showMessage("");
  }

  final void showMessage(String text) {
    // The low 16 bits hold the image height. The box is that height plus 80, centred vertically.
    // For example, with a screen height of 320 and an image 60 high, top = 160 - 70 = 90 and
    // height = 140.
    int imageHeight = TrackUtil.imageSizes[52] & 0xffff;
    int top = (GameMIDlet.screenHeight >> 1) - ((imageHeight >> 1) + 40);
    int width = GameMIDlet.screenWidth;
    int height = 80 + imageHeight;
    scriptScreen.enter(2, 0, null);
    TextPanel.openBox(0, top, width, height, 0, 1, null);
    TextPanel.setText(text);
    scriptScreen.applyPending();
  }

  final void drawLoading(Graphics graphics) {
    int top = GameMIDlet.screenHeight >> 1;
    int barWidth = GameMIDlet.screenWidth - GameMIDlet.screenWidth / 15;
    // The bar grows with whichever of time or load progress is behind. For example, with a width
    // of 240 the bar is 224; elapsed 500 gives 112, and loadStep 3 gives 112.
    int filled = Fleet.minInt(elapsed * barWidth / 1000, barWidth * loadStep / 6);
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int barHeight = font.getHeight() * 2 / 3;
    int left = GameMIDlet.screenWidth / 30;
    int rows = TrackUtil.barBackColors.length;
    // Each colour row gets an equal integer height, so any remainder of barHeight is left undrawn.
    int rowHeight = barHeight / rows;
    int totalHeight = rowHeight * rows;
    for (int row = 0; row < rows; row++) {
      graphics.setColor(TrackUtil.barBackColors[row]);
      graphics.fillRect(left, top + row * rowHeight, barWidth, rowHeight);
    }
    for (int row = 0; row < rows; row++) {
      graphics.setColor(TrackUtil.barColors[row]);
      graphics.fillRect(left, top + row * rowHeight, filled - 1, rowHeight);
    }
    graphics.setColor(0x88FF33);
    graphics.fillRect(left + 2, top + 2, filled - 3, 1);
    graphics.setColor(0);
    graphics.fillRect(left, top, 1, 1);
    graphics.fillRect(left + barWidth - 1, top, 1, 1);
    graphics.fillRect(left + barWidth - 1, top + totalHeight - 1, 1, 1);
    graphics.fillRect(left, top + totalHeight - 1, 1, 1);
    graphics.setColor(TrackUtil.barColors[0]);
    graphics.setFont(font);
    String[] lines = TextPanel.wrapText(ResourceLoader.getString(80), GameMIDlet.screenWidth - 16, font);
    int lineHeight = font.getHeight();
    for (int line = 0; line < lines.length; line++) {
      graphics.drawString(lines[line], GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 3 + line * lineHeight, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * A successful last level of a theme shows the final theme summary. Otherwise it shows the stage
   * result with its passengers and bonus and moves to mode 34.
   */
  private final void showStageResult() {
    if (currentLevel % 5 == 4 && success) {
      showFinalResult();
      return;
    }
    canvas.clearSoftKey(softLeft);
    softRight = resultsOkCommand;
    softLeft = resultsBackCommand;
    commandPair[0] = softRight;
    commandPair[1] = softLeft;
    threeArgs[0] = ResourceLoader.getString(91 + stageIndex);
    threeArgs[1] = String.valueOf(newPassengers);
    threeArgs[2] = String.valueOf(bonus);
    showDialog(45, commandPair, ResourceLoader.getFormattedString(68, threeArgs), 34);
  }

  /**
   * The mode is switched before scriptScreen applies the pending screen. With nextState -1 the
   * mode is left unchanged.
   */
  private final void showDialog(int titleId, Command[] commands, String text, int nextState) {
    scriptScreen.enter(1, 0, commands);
    TextPanel.openPage(null, ResourceLoader.getString(titleId), 1, 0, 0, -1, -1, null);
    TextPanel.setText(text);
    if (nextState != -1) {
      RecordStorage.setMode(nextState);
    }
    scriptScreen.applyPending();
  }

  private final void nextStage() {
    int previousStage = this.stageIndex;
    // resetRun clears the score and passengers, so the stage index is saved first and then
    // advanced by one. The title text follows the theme of the new stage.
    resetRun();
    this.stageIndex = previousStage + 1;
    canvas.clearSoftKey(softLeft);
    softRight = okCommand;
    singleCommand[0] = softRight;
    showDialog(45, singleCommand, ResourceLoader.getString(46 + this.stageIndex / 5), 12);
  }

  /**
   * skipNextMusic swallows exactly one request. A resume request while holdMusic is set pauses the
   * player instead of starting the track.
   */
  final void playMusic(int trackId, int loops, boolean resume) {
    if (skipNextMusic) {
      skipNextMusic = false;
      return;
    }
    if (resume) {
      if (holdMusic) {
        soundPlayer.pause();
        return;
      }
      soundPlayer.play(trackId, loops);
      return;
    }
    soundPlayer.play(trackId, loops);
  }
}
