import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameUtil
  extends BaseScreen
{
  private static int[][] slots = new int[15][5];
  private static int storedValue;
  public static final byte TYPE_MASK = (byte)cellKinds.length;
  
  public final void updateInput2()
  {
    // A flag-65 event arriving while paused or during a round is remembered in closing, not acted
    // on at once.
    if ((isFlagSet(65)) && ((paused2) || (activeRound))) {
      closing = true;
    }
    if (isFlagSet(67)) {
      if (paused2)
      {
        exitAnswerMode();
        if (closing)
        {
          // When answer mode closes, the remembered event is re-armed 1 s later.
          clearTimerFlag(addTimer(1000, 65, false));
          closing = false;
        }
        setCursor(6, 76, 7, 67);
      }
      else if (!isFlagSet(65))
      {
        enterAnswerMode();
      }
    }
    if ((paused2) && (isFlagSet(66)))
    {
      exitAnswerMode();
      if ((!finalStage) && (totalPoints >= 50000))
      {
        totalPoints = 50000;
        if ((score >= scoreThresholds[2]) && (pointsSecond >= bonusExtras[1])) {
          finalStage = true;
        }
      }
      changeState((byte)4);
      return;
    }
    // While paused, nothing below runs.
    if (paused2) {
      return;
    }
    if (updatePlaying()) {
      return;
    }
    if ((!activeRound) && (!paused2)) {
      moveSprites();
    }
    if ((!activeRound) && (!paused2)) {
      stepSprites();
    }
    // Flag 65 returns all tracked sprites to their origins and runs slots 29 and 1029 in reverse.
    if ((!paused2) && (isFlagSet(65)))
    {
      removeSprite(null);
      
      setSlotReversed(29, true);
      setSlotReversed(1029, true);
      setSlotPaused(29, false);
      setSlotPaused(1029, false);
    }
    if ((!paused2) && (bonusReady))
    {
      if (isFlagSet(45))
      {
        if (lastMatchB == 0)
        {
          if (alarmCounter > 0) {
            playMidi(16, true);
          }
          // Indexes by half the cursor position minus misses, then halves the value. For example,
          // cursorPosition 6 and missCount 1 read bonusSteps[2], and a value of 40 shows "20".
          AppLifecycle.sprites[1].setText("" + (bonusSteps[((cursorPosition >> 1) - missCount)] >> 1));
          AppLifecycle.sprites[2].setText("" + (bonusSteps[((cursorPosition >> 1) - missCount)] >> 1));
          
          short[] arrayOfShort = Resources.getFrameOffset(31, 0, 0);
          AppLifecycle.sprites[1].bounds.moveTo(AppLifecycle.getSprite(firstPick2).bounds.x + arrayOfShort[0], AppLifecycle.getSprite(firstPick2).bounds.y + arrayOfShort[1]);
          AppLifecycle.sprites[2].bounds.moveTo(AppLifecycle.getSprite(endSlot).bounds.x + arrayOfShort[0], AppLifecycle.getSprite(endSlot).bounds.y + arrayOfShort[1]);
          AppLifecycle.sprites[1].setVisible(true);
          AppLifecycle.sprites[2].setVisible(true);
          

          AppLifecycle.sprites[3].bounds = new Rect(AppLifecycle.getSprite(firstPick2).bounds);
          AppLifecycle.sprites[3].bounds.inflate(5, 5);
          
          AppLifecycle.sprites[4].bounds = new Rect(AppLifecycle.getSprite(endSlot).bounds);
          AppLifecycle.sprites[4].bounds.inflate(5, 5);
          
          ((ButtonSprite)AppLifecycle.sprites[3]).highlighted = true;
          ((ButtonSprite)AppLifecycle.sprites[3]).pressed = false;
          
          ((ButtonSprite)AppLifecycle.sprites[4]).highlighted = true;
          ((ButtonSprite)AppLifecycle.sprites[4]).pressed = false;
        }
        else
        {
          short[] arrayOfShort = Resources.getFrameOffset(31, lastMatchB, 0);
          AppLifecycle.sprites[1].moveTo(AppLifecycle.getSprite(firstPick2).bounds.x + arrayOfShort[0], AppLifecycle.getSprite(firstPick2).bounds.y + arrayOfShort[1]);
          
          AppLifecycle.sprites[2].moveTo(AppLifecycle.getSprite(endSlot).bounds.x + arrayOfShort[0], AppLifecycle.getSprite(endSlot).bounds.y + arrayOfShort[1]);
        }
        // One animation frame is shown per flag-45 tick. After the last frame, the labels are
        // hidden and the timer whose id is in cursorFrame is stopped. The first-frame setup runs
        // only while lastMatchB is 0.
        if (++lastMatchB == Resources.getFrameCount(31))
        {
          bonusReady = false;
          
          stopTimer(cursorFrame);
          new StringBuffer().append("Timer code: ").append(cursorFrame).toString();
          cursorFrame = -1;
          
          AppLifecycle.sprites[1].setVisible(false);
          AppLifecycle.sprites[2].setVisible(false);
        }
        // On animation ticks, input and slot updates are skipped for the rest of this call.
        return;
      }
    }
    if ((!paused2) && (flagT))
    {
      if (isFlagSet(45))
      {
        short[] arrayOfShort2 = Resources.getFrameOffset(22, 0, 0);
        if (lastMatchB == 0)
        {
          int i1 = findSlotIndex(22);
          cardValue = bestTimes[i1];
          

          setTimer(counters[i1], 0, 50 + i1, 20);
          clearTimerFlag(counters[i1]);
          markSlotIdle(22);
          
          // The bonus is (9 - cardValue) * bonusValues[difficulty]. For example, cardValue 3 with
          // a value of 10 gives 60. The shown text and the added points use the same expression.
          AppLifecycle.sprites[1].setText("" + (9 - cardValue) * bonusValues[difficulty]);
          totalPoints += (9 - cardValue) * bonusValues[difficulty];
          scoreLabel.setValue(getTotalScore());
          
          short[] arrayOfShort1 = Resources.getFrameOffset(31, 0, 0);
          AppLifecycle.sprites[1].moveTo(arrayOfShort2[0] + arrayOfShort1[0], arrayOfShort2[1] + arrayOfShort1[1]);
          AppLifecycle.sprites[1].setVisible(true);
        }
        else
        {
          short[] arrayOfShort1 = Resources.getFrameOffset(31, lastMatchB, 0);
          AppLifecycle.sprites[1].moveTo(arrayOfShort2[0] + arrayOfShort1[0], arrayOfShort2[1] + arrayOfShort1[1]);
        }
        if (++lastMatchB == Resources.getFrameCount(31))
        {
          flagT = false;
          
          stopTimer(cursorFrame);
          new StringBuffer().append("Timer code: ").append(cursorFrame).toString();
          cursorFrame = -1;
          
          AppLifecycle.sprites[1].setVisible(false);
          // Setting flag 59 here lets the round-end block below run in this same call.
          setFlag(59);
        }
      }
    }
    updateSlots();
    if ((!paused2) && ((isFlagSet(76)) || (isFlagSet(66)))) {
      selectCell();
    }
    if ((!paused2) && (isFlagSet(15))) {
      handleKey('R');
    }
    if ((!paused2) && (isFlagSet(14))) {
      handleKey('L');
    }
    if ((!paused2) && (isFlagSet(12))) {
      handleKey('U');
    }
    if ((!paused2) && (isFlagSet(13))) {
      handleKey('D');
    }
    if (isFlagSet(59))
    {
      stopTimer(pendingChoice);
      
      pendingChoice = -1;
      
      // Each miss costs one from counter. Going below zero ends the game further down with
      // menuState 100.
      counter -= missCount;
      // Clearing bonusRound before the next check means a round with any miss never earns the
      // extra point back.
      if (missCount > 0) {
        bonusRound = false;
      }
      // The refund never raises counter above 3.
      if ((bonusRound) && (counter < 3)) {
        counter += 1;
      }
      boardType += 1;
      // checkMilestones may take over the state change, and then the rest of the round-end logic
      // is skipped.
      if ((!finalStage) && (checkMilestones((byte)31))) {
        return;
      }
      // Points are capped at 50000. Reaching the cap ends play with 84 or 83, depending on both
      // thresholds. The same rule appears in case 43 of runMenuState and must match.
      if ((!finalStage) && (totalPoints >= 50000))
      {
        totalPoints = 50000;
        if ((score >= scoreThresholds[2]) && (pointsSecond >= bonusExtras[1])) {
          menuState = 84;
        } else {
          menuState = 83;
        }
        changeState((byte)31);
        return;
      }
      if (counter < 0)
      {
        playMidi(7, true);
        menuState = 100;
        changeState((byte)31);
        return;
      }
      // boardType counts finished rounds. Round 4 stops at 72, and 8 or more goes to 110.
      if (boardType < 8)
      {
        if (boardType == 4)
        {
          menuState = 72;
          changeState((byte)31);
          return;
        }
        if (!bonusRound)
        {
          // runMenuState routes only 74..76 here, so alarmLevel + missCount is expected to be
          // 1..3. For example, alarmLevel 1 and missCount 0 give 74.
          menuState = (74 + alarmLevel + missCount - 1);
          changeState((byte)31);
          return;
        }
        // Masking to 16 bits keeps the value non-negative, because Java's % keeps the sign of the
        // dividend. The result is 86..96, which runMenuState maps to case 86. For example, 23 % 11
        // = 1 gives 87.
        menuState = (86 + (Platform.random() & 0xFFFF) % 11);
        changeState((byte)31);
      }
      else
      {
        menuState = 110;
        changeState((byte)31);
      }
    }
  }
  
  public int holdTicks;
  
  public final void checkSelection()
  {
    // Confirming on menu 72 restarts the round count.
    if ((isVisible((byte)3)) && (isFlagSet(17)) && (menuState == 72)) {
      boardType = 0;
    }
    handleCommonInput();
  }
  
  public final void runMenuState()
  {
    Widget.groupId = 0;
    
    int i = menuState;
    // 75 and 76 share case 74's handling. 86..96 share case 86's.
    if ((menuState > 74) && (menuState <= 76)) {
      i = 74;
    }
    if ((menuState >= 86) && (menuState < 97)) {
      i = 86;
    }
    switch (i)
    {
    case 72: 
      AppState.retryRound = true;
      
      playMidi(9, true);
      showMenu(menuState, 4, (byte)22, 5, (byte)22, 88);
      break;
    case 74: 
    case 75: 
    case 76: 
      AppState.retryRound = true;
      
      showMenu(menuState, 1, (byte)22, 7, (byte)4, 88);
      break;
    case 86: 
      AppState.retryRound = true;
      
      Widget.groupId = 3;
      showMenu(menuState, 1, (byte)22, 7, (byte)4, 88);
      break;
    case 100: 
      playMidi(7, true);
      showMenu(menuState, 4, (byte)22, 5, (byte)4, 88);
      break;
    case 110: 
      AppState.retryRound = false;
      
      playMidi(9, true);
      showMenu(menuState, 1, (byte)22, 7, (byte)4, 88);
      break;
    case 43: 
      Widget.groupId = 2;
      // The current menu is kept in i2 because menuState is reassigned below to the state that
      // follows this message.
      int i2 = menuState;
      byte b4 = 31;
      pendingKey = "#";
      if (totalPoints >= 50000)
      {
        totalPoints = 50000;
        if ((score >= scoreThresholds[2]) && (pointsSecond >= bonusExtras[1])) {
          menuState = 84;
        } else {
          menuState = 83;
        }
        b4 = 31;
      }
      else if (counter < 0)
      {
        menuState = 100;
      }
      else if (boardType < 8)
      {
        if (boardType == 4)
        {
          menuState = 72;
        }
        else
        {
          AppState.retryRound = true;
          b4 = 22;
        }
      }
      else
      {
        menuState = 110;
        b4 = 31;
      }
      int j2 = 0;
      // Sets the first clear bit from 12 to 25 and shows string 156 + bit. For example, with bits
      // 12 and 13 set, string 170 is shown. If all are set, j2 stays 0.
      for (int k2 = 12; k2 < 26; k2++) {
        if ((achievementBits & 1 << k2) == 0)
        {
          achievementBits |= 1 << k2;
          j2 = 156 + k2;
          break;
        }
      }
      messageText = Resources.getString(j2);
      showMenu(i2, -1, (byte)-1, 8, b4, 88);
      break;
    case 85: 
      playMidi(8, true);
      showMenu(menuState, 1, (byte)4, -1, (byte)-1, 88);
      break;
    case 84: 
      showMenu(menuState, 1, (byte)31, -1, (byte)-1, 88);
      // Cases 84, 182 and 85 chain: each shows its menu and then names the next state.
      menuState = 182;
      break;
    case 83: 
      showMenu(menuState, 1, (byte)4, -1, (byte)-1, 88);
      break;
    case 182: 
      Widget.groupId = 2;
      showMenu(menuState, -1, (byte)-1, 8, (byte)31, 88);
      playMidi(10, true);
      // Bit 26 sits just above the 12..25 range used in case 43.
      achievementBits |= 0x4000000;
      finalStage = true;
      menuState = 85;
    }
  }
  
  public final void checkRestart()
  {
    // Cancelling on menu 72 turns off the retry.
    if ((menuState == 72) && (isVisible((byte)3)) && (isFlagSet(67))) {
      AppState.retryRound = false;
    }
    handleCommonInput();
  }
  
  public Resources assets = null;
  
  public final void showDateMessage(boolean paramBoolean)
  {
    Calendar localCalendar = Calendar.getInstance();
    // Calendar field 5 is DAY_OF_MONTH (1..31), so strings 125..155 are used.
    int i = localCalendar.get(5);
    
    pendingKey = "%";
    messageText = Resources.getString(124 + i);
    if (paramBoolean) {
      showDateMenu(62, -1, -1, 8, 72);
    } else {
      showDateMenu(62, -1, -1, 8, 72);
    }
  }
  
  public final void moveSprites()
  {
    if (!isFlagSet(68)) {
      return;
    }
    int i2 = 0;int i3 = 0;
    int i4 = 0;int i5 = 0;
    if (directionIndex != -1)
    {
      if ((directionIndex > 0) && (directionIndex < 4)) {
        i4 = 1;
      } else if (directionIndex > 4) {
        i4 = -1;
      }
      if ((directionIndex > 2) && (directionIndex < 6)) {
        i5 = 1;
      } else if ((directionIndex > 6) && (directionIndex < 2)) {
        i5 = -1;
      }
    }
    // Stepping by 3 modulo 8 visits every phase: 0,3,6,1,4,7,2,5. Starting from -1 gives phase 2,
    // with the previous offset taken as zero.
    directionIndex = ((directionIndex + 3) % 8);
    if ((directionIndex > 0) && (directionIndex < 4)) {
      i2 = 1;
    } else if (directionIndex > 4) {
      i2 = -1;
    }
    if ((directionIndex > 2) && (directionIndex < 6)) {
      i3 = 1;
    } else if ((directionIndex > 6) && (directionIndex < 2)) {
      i3 = -1;
    }
    int i6 = findSlotIndex(22);
    for (int i7 = 0; i7 < AppLifecycle.spriteGroups[i6].length; i7++) {
      if (AppLifecycle.spriteGroups[i6][i7] != null) {
        // Sprites move by the difference between the new and old offsets, so their base positions
        // never need storing. For example, old x offset 1 and new -1 moves them by -2.
        AppLifecycle.spriteGroups[i6][i7].offset(i2 - i4, i3 - i5);
      }
    }
  }
  
  public final void initGridSprites()
  {
    // shortGrid rows 0 and 1 hold x and y origins, indexed in parallel with trackedSprites.
    trackedSprites = new Widget[halfGridSize * 2];
    shortGrid = new short[2][halfGridSize * 2];
    hintCount = 0;
    pendingChoice = addTimer(50, 70, true);
    clearTimerFlag(pendingChoice);
  }
  
  public final void initSingleSprite()
  {
    trackedSprites = new Widget[1];
    shortGrid = new short[2][1];
    hintCount = 0;
    pendingChoice = addTimer(50, 70, true);
    clearTimerFlag(pendingChoice);
  }
  
  public final void initQuadSprites()
  {
    trackedSprites = new Widget[4];
    shortGrid = new short[2][4];
    hintCount = 0;
    pendingChoice = addTimer(50, 70, true);
    clearTimerFlag(pendingChoice);
  }
  
  public final void addSprite(Widget paramWidget)
  {
    // Takes the first free slot and records the sprite's position at that moment as its origin. If
    // every slot is taken, the sprite is not tracked.
    for (int i = 0; i < trackedSprites.length; i++) {
      if (trackedSprites[i] == null)
      {
        shortGrid[0][i] = paramWidget.bounds.x;
        shortGrid[1][i] = paramWidget.bounds.y;
        trackedSprites[i] = paramWidget;
        return;
      }
    }
  }
  
  /**
   * A null argument puts every tracked sprite back at its origin and empties all slots. A widget
   * argument restores and releases only its first match.
   */
  public final void removeSprite(Widget paramWidget)
  {
    for (int i = 0; i < trackedSprites.length; i++) {
      if (paramWidget == null)
      {
        if (trackedSprites[i] != null) {
          trackedSprites[i].setPosition(shortGrid[0][i], shortGrid[1][i]);
        }
        trackedSprites[i] = null;
      }
      else if (trackedSprites[i] == paramWidget)
      {
        trackedSprites[i] = null;
        paramWidget.moveTo(shortGrid[0][i], shortGrid[1][i]);
        return;
      }
    }
  }
  
  public final void stepSprites()
  {
    if (isFlagSet(70))
    {
      int i = 0;int j = 0;
      
      // Unlike moveSprites, this places sprites at stored origin plus offset, so repeated ticks
      // cannot drift.
      hintCount = ((hintCount + 3) % 8);
      if ((hintCount > 0) && (hintCount < 4)) {
        i = 1;
      } else if (hintCount > 4) {
        i = -1;
      }
      if ((hintCount > 2) && (hintCount < 6)) {
        j = 1;
      } else if ((hintCount > 6) && (hintCount < 2)) {
        j = -1;
      }
      for (int k = 0; k < trackedSprites.length; k++) {
        if (trackedSprites[k] != null) {
          trackedSprites[k].moveTo(shortGrid[0][k] + i, shortGrid[1][k] + j);
        }
      }
    }
  }
  
  public final void startState(byte paramByte)
  {
    // A state that needs loading goes through state 28, with the target kept in bonusByte.
    // updateProgress enters that target when loading ends.
    if ((Resources.needsLoading(paramByte)) || (AppState.skipLoading))
    {
      bonusByte = paramByte;
      changeState((byte)28);
    }
    else
    {
      changeState(paramByte);
    }
  }
  
  public final void setupLevel()
  {
    stopAllTimers();
    
    resetSlots();
    
    canvasView.clearSprites();
    
    Resources.startLoading(bonusByte);
    
    idleTicks = Resources.getLoadSteps(bonusByte);
    if (AppState.skipLoading) {
      // When loading is skipped, the bar length is fixed at 196 loadStep(2) calls.
      idleTicks = 196;
    }
    addSlot(34, 0, -1);
    
    startX = AppLifecycle.getSprite(canvasView.currentIndex()).bounds.x;
    progressPercent = 0;
    animTicks = 0;
    
    setCursor(-2, -1, -2, -1);
    setCursorIndex(-1);
  }
  
  public final void updateProgress()
  {
    if (AppState.skipLoading)
    {
      if (Resources.loadStep(2))
      {
        assets.advance((byte)2);
        
        Widget localWidget = AppLifecycle.getSprite(canvasView.currentIndex());
        animTicks += 1;
        // idleTicks must be non-zero. For example, 49 of 196 ticks gives 25.
        progressPercent = (animTicks * 100 / idleTicks);
        
        // Slides linearly from startX toward x = -8. For example, startX 120 at 25% gives
        // -128*25/100+120 = 88.
        localWidget.moveTo((-8 - startX) * progressPercent / 100 + startX, localWidget.bounds.y);
      }
      else
      {
        changeState(bonusByte);
      }
    }
    else if (Resources.hasMoreSteps())
    {
      Widget localWidget = AppLifecycle.getSprite(canvasView.currentIndex());
      animTicks += 1;
      progressPercent = (animTicks * 100 / idleTicks);
      
      localWidget.moveTo((-8 - startX) * progressPercent / 100 + startX, localWidget.bounds.y);
    }
    else
    {
      switch (bonusByte)
      {
      // Puzzles are built only after every load step has finished, just before the state is
      // entered.
      case 5: 
        buildPuzzle(0);
        break;
      case 13: 
        buildPuzzle(2);
        break;
      case 21: 
        buildPuzzle(1);
        break;
      }
      changeState(bonusByte);
    }
  }
  
  public final void setupBonus()
  {
    stopAllTimers();
    canvasView.clearSprites();
    resetSlots();
    playMidi(0, true);
    
    addSlot(39, 150, -1);
    addSlot(38, 0, -1);
    
    int count = 0;
    
    ButtonSprite localButtonSprite = new ButtonSprite(new Rect(4, 20, 124, 140), 100);
    localButtonSprite.setColors(16762880, 16777215);
    localButtonSprite.lowLevel = 40;
    localButtonSprite.highLevel = 80;
    localButtonSprite.midLevel = 60;
    canvasView.add(localButtonSprite);
    
    addSlot(36, 150, -1);
    
    setSlotPaused(39, true);
    
    addSlot(40, 150, -1);
    
    AppLifecycle.levelFlag = 1;
    
    setCursor(-2, -1, -2, -1);
    setCursorIndex(-1);
  }
  
  public final void updateGameOver()
  {
    if (AppState.exitRequested)
    {
      changeState((byte)3);
      return;
    }
    if (AppState.interrupted)
    {
      changeState((byte)3);
      finishLevel();
      AppState.interrupted = false;
      return;
    }
    if (isFlagSet(63)) {
      setSlotPaused(36, false);
    }
    updateSlots();
    if (isFlagSet(44))
    {
      buildPuzzle(3);
      changeState((byte)3);
    }
    if (isFlagSet(59))
    {
      buildPuzzle(3);
      AppLifecycle.levelFlag = -1;
      changeState((byte)3);
    }
    AppLifecycle.dirty = true;
  }
  
  public final void setupLevelEnd()
  {
    stopAllTimers();
    canvasView.clearSprites();
    resetSlots();
    
    Widget localWidget = spriteFactory.createImage((short)0, (short)0, (short)228, (byte)0);
    canvasView.add(localWidget);
    
    clearTimerFlag(addTimer(3000, 59, false));
    
    setCursor(-2, -1, -2, -1);
    setCursorIndex(-1);
  }
  
  public final void checkTimers()
  {
    if (AppState.exitRequested) {
      changeState((byte)3);
    }
    if (AppState.interrupted)
    {
      changeState((byte)3);
      finishLevel();
      AppState.interrupted = false;
      return;
    }
    if ((isFlagSet(59)) || (isFlagSet(18)) || (isFlagSet(16))) {
      startState((byte)29);
    }
  }
  
  public final void setupSelection()
  {
    resetSlots();
    
    lastMenu = 184;
    switch (lastInput)
    {
    case 5: 
      // Bits 1, 2 and 4 record which of stages 5, 13 and 21 has been reached.
      menuIndex |= 0x1;
      
      nextStage = 6;
      
      addSlot(17, 0, -1);
      addSlot(22, 0, -1);
      break;
    case 13: 
      menuIndex |= 0x2;
      
      nextStage = 14;
      
      addSlot(21, 0, -1);
      addSlot(35, 0, -1);
      break;
    case 21: 
      menuIndex |= 0x4;
      
      nextStage = 22;
      
      addSlot(30, 0, -1);
      addSlot(35, 0, -1);
    }
    saveScores();
    
    addSlot(42, 150, -1);
    if ((lastInput == 21) || (lastInput == 13)) {
      startSlotTimer(6, 42);
    }
    setCursor(1, 66, 7, 67);
    setCursorIndex(66);
  }
  
  public final void updateSelection2()
  {
    if (isFlagSet(66)) {
      if (paused2)
      {
        exitAnswerMode();
        changeState((byte)4);
      }
      else
      {
        setSlotPaused(42, false);
      }
    }
    if (isFlagSet(67)) {
      if (paused2) {
        exitAnswerMode();
      } else {
        enterAnswerMode();
      }
    }
    if (!paused2) {
      updateSlots();
    }
  }
  
  public static Player currentPlayer;
  public static int currentTrack;
  public static Player[] players;
  public static MidiTrack[] tracks;
  public static int[] volumeLevels;
  
  public static final void playMidi(int paramInt, boolean paramBoolean)
  {
    // Muting or needsRedraw skips the request entirely. A track that is already playing keeps
    // playing.
    if ((AppLifecycle.muted) || (needsRedraw)) {
      return;
    }
    // Playback restarts only for a different track, when there is no player, or when the player is
    // not in state 400 (Player.STARTED). Asking again for the track already playing leaves it
    // running without a restart.
    if ((paramInt >= 0) && ((paramInt != currentTrack) || (currentPlayer == null) || (currentPlayer.getState() != 400)))
    {
      // Only one Player is ever held, so the previous one is released before a new one is created.
      stopMidi();
      try
      {
        // alarmCounter is used as an index into volumeLevels, so it must stay within that array's
        // range.
        tracks[paramInt].setVolume(volumeLevels[alarmCounter]);
        players[paramInt] = Manager.createPlayer(tracks[paramInt].getStream(), "audio/midi");
        currentPlayer = players[paramInt];
        currentTrack = paramInt;
        currentPlayer.start();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  public static final void stopMidi()
  {
    try
    {
      if (currentPlayer != null)
      {
        // Stop, deallocate, then close, as MMAPI expects. Nulling afterwards makes playMidi treat
        // the track as absent.
        currentPlayer.stop();
        currentPlayer.deallocate();
        currentPlayer.close();
        currentPlayer = null;
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public final void finishLevel()
  {
    stopMidi();
    
    clearRound();
    
    AppState.suspended = true;
    // These menus, a busy state or a pause skip the pause overlay. Menus 29 and 2, or a busy
    // state, request an exit instead.
    if ((menuId != 18) && (menuId != 1) && (menuId != 29) && (menuId != 2) && (menuId != 28) && (!AppState.busy) && (!paused2))
    {
      // Paired with popState in updateRepaint once the overlay is dismissed.
      pushState();
      
      AppLifecycle.inputEnabled = false;
      AppState.resumed = false;
      
      Resources.release();
      
      Widget localWidget1 = spriteFactory.createImage((short)0, (short)0, (short)145, (byte)0);
      Widget localWidget2 = spriteFactory.createImage((short)0, (short)0, (short)147, (byte)0);
      
      localWidget1.bounds.alignTo(basePoint);
      
      Rect localRect = new Rect(localWidget1.bounds);
      localRect.inflate(-30, -3);
      
      Widget localWidget3 = spriteFactory.createText(localRect.x, localRect.y, localRect.width(), localRect.height(), (byte)0, 193, 3);
      

      localWidget3.overflow = true;
      

      localWidget3.scrollable = true;
      
      canvasView.add(localWidget2);
      canvasView.add(localWidget1);
      canvasView.add(localWidget3);
      
      AppState.building = true;
      if (localWidget3.scrollable) {
        // Focus goes to the text widget, the last of the three sprites added above.
        canvasView.setFocus(AppLifecycle.spriteCount - 1);
      }
      setCursor(192, 66, -1, -1);
      setCursorIndex(66);
      
      AppState.building = false;
      restoreLevelFlag();
      
      AppState.timerFired = false;
    }
    else
    {
      if ((menuId != 29) && (menuId != 2) && (!AppState.busy)) {
        AppState.exitRequested = false;
      } else {
        AppState.exitRequested = true;
      }
      AppState.resumed = true;
      AppState.suspended = false;
    }
  }
  
  public final void updateRepaint()
  {
    if (isFlagSet(65)) {
      AppState.timerFired = true;
    }
    if (AppState.resumed)
    {
      resumeTimers();
      getSlotY(menuId);
    }
    else
    {
      for (int i = 0; i < activeSlots; i++) {
        for (int j = 0; j < AppLifecycle.spriteGroups[i].length; j++) {
          if (AppLifecycle.spriteGroups[i][j] != null) {
            ((Widget)AppLifecycle.spriteGroups[i][j]).redrawNeeded = true;
          }
        }
      }
      for (int i = 0; i < AppLifecycle.spriteCount; i++) {
        ((Widget)AppLifecycle.sprites[i]).redrawNeeded = true;
      }
      
      AppLifecycle.fullRepaint = true;
      AppLifecycle.redrawAll = true;
      if (pauseMode != 1) {
        AppState.repaintPending = true;
      }
      ((Canvas)canvasView).repaint();
      
      ((Canvas)canvasView).serviceRepaints();
      

      AppLifecycle.dirty = true;
      if (menuId == 16)
      {
        ((Widget)AppLifecycle.sprites[(AppLifecycle.spriteCount - 1)]).redrawNeeded = true;
        ((Widget)AppLifecycle.sprites[(AppLifecycle.spriteCount - 2)]).redrawNeeded = true;
        ((Widget)AppLifecycle.sprites[(AppLifecycle.spriteCount - 3)]).redrawNeeded = true;
        
        AppLifecycle.dirty = true;
      }
      if (isFlagSet(66))
      {
        if (AppLifecycle.spriteCount >= 3)
        {
          AppLifecycle.sprites[(AppLifecycle.spriteCount - 1)].setState((byte)56);
          
          AppLifecycle.sprites[(AppLifecycle.spriteCount - 2)].setState((byte)56);
          AppLifecycle.sprites[(AppLifecycle.spriteCount - 3)].setState((byte)56);
          // Drops the three overlay sprites added in finishLevel, which are the last three in the
          // list.
          AppLifecycle.spriteCount -= 3;
        }
        AppState.building = true;
        popState();
        AppState.building = false;
        
        AppLifecycle.dirty = true;
        AppLifecycle.fullRepaint = true;
        AppLifecycle.scrolling = false;
        AppLifecycle.inputEnabled = true;
        AppState.restored = true;
        AppState.suspended = false;
        

        resumeTimers();
        getSlotY(menuId);
        // A flag-65 event seen during the pause is re-armed here so it is not lost.
        if (AppState.timerFired) {
          clearTimerFlag(addTimer(1000, 65, false));
        }
        clearLevelFlag();
        if ((menuId == 20) || (menuId == 9)) {
          canvasView.setFocus(0);
        }
      }
    }
  }
  
  public final void restoreLevelFlag()
  {
    // levelFlag is parked at -1 while the overlay shows. clearLevelFlag puts it back.
    AppLifecycle.savedLevelFlag = AppLifecycle.levelFlag;
    AppLifecycle.levelFlag = -1;
  }
  
  public final void clearLevelFlag()
  {
    AppLifecycle.levelFlag = AppLifecycle.savedLevelFlag;
  }
  
  public static int counter;
  
  public static RecordStore recordStore;
  
  public static byte menuIndex;
  
  public static Resources resources;
  
  public static boolean finalStage;
  
  public static short[] bestTimes;
  
  public short[][] shortGrid;
  
  public static String statusText;
  public static final int[] timeLimits = { 180, 300, 330 };
  public static final int[] scoreThresholds;
  public static byte difficulty;
  public static final int[] bonusExtras;
  public static final int[] bonusValues;
  public static final int[] bonusSteps;
  public static int score;
  public static int pointsSecond;
  public static int totalPoints;
  public static int achievementBits;
  public static int labelLength;
  public static int[] altStates;
  public static int[] cardFlags;
  public static int[] counters;
  public static int[] cardPhases;
  public static boolean[] cellFlags;
  public static int bonusCounter2;
  public static byte bonusByte;
  public static boolean paused2;
  public static boolean needsRedraw;
  public static boolean activeRound;
  public static int alarmLevel;
  public static int aiLevel;
  public static int animFrame;
  public static byte levelIndex;
  public static short cursorPosition;
  public static int boardType;
  public static int firstPick2;
  public static int endSlot;
  public static int halfGridSize;
  public static int missCount;
  public static int activeSlots;
  public static int lastMenu;
  public static String pendingKey;
  public static String messageText;
  public static Widget spriteFactory;
  public static AppLifecycle canvasView;
  public static final Rect basePoint;
  public int[] primaryIds = { 21, 24, 23, 22 };
  public int[] secondaryIds = { 31, 34, 33, 32 };
  public int[] extraIds = { 35, 37, 38 };
  public byte lastInput;
  public static int labelIndex;
  public int animTicks;
  public int idleTicks;
  public Widget scoreLabel;
  private int pendingTouch;
  public int cardValue;
  private int idleFrames;
  public boolean bonusRound;
  public byte nextStage;
  public boolean bonusReady;
  public boolean flagT;
  public int cursorFrame;
  public int lastMatchB;
  public boolean closing;
  public int menuState;
  public int directionIndex;
  public Widget[] trackedSprites;
  public int hintCount;
  public int pendingChoice;
  public int startX;
  public int progressPercent;
  public static int alarmCounter;
}
