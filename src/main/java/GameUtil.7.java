import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen {
    public static long lastKeyState = -1L;
    private static int[][] slotData = new int[15][5];
    private static boolean[] slotActive = new boolean[15];
    private static long currentTimeMillis;
    public static final int[] timeLimits = {180, 300, 330};
    public static final int[] stageScores;
    public static final int[] scoreGoals;
    public static final int[] roundLimits;
    public static final int[] pairBonuses;
    public static final int[] cellBonuses;
    public static final int[] pointGoals;
    public static final int[] pointMultipliers;
    public static boolean resetPending;
    public static int score;
    public static int pointsSecond;
    public static int totalPoints;
    public static boolean finalStage;
    public static int achievementBits;
    public static String statusText;
    public static byte difficulty;
    public static byte mode;
    public static int labelLength;
    public static int attemptsLeft;
    public static int[] altFrames;
    public static int[] altStates;
    public static int[] answerValues;
    public static int[] cardFlags;
    public static boolean[] activeFlags;
    public static int lastKey;
    public static boolean[] cellFlags;
    public static int bonusCounter2;
    public static int moveNumber;
    public static int levelDivisor;
    public static byte seed;
    public static byte levelIndex;
    public static int animFrame;
    public static boolean paused;
    public static boolean bonusFlag;
    public static int[][] cardStates;
    public static int firstPick2;
    public static int tempo;
    public static int counter;
    public static int alarmLevel;
    public static int aiLevel;
    public static final int[] glyphs_raw;
    public static RecordStore recordStore;
    public static byte flagBits2;
    public static Resources resources;
    public static GameUtil currentGame;
    public static short[] bestTimes;
    public static int[] counters;
    public static int[] cardPhases;
    public static String pendingKey;
    public static String messageText;
    public static int attemptCount;
    public static boolean fastMode;
    public static Widget spriteFactory;
    public static AppLifecycle canvasView;
    public static final Rect basePoint;
    public static final Rect anchorRect;
    public int[] frameIds = {35, 37, 38};
    public static boolean paused2;
    public byte returnState;
    public Widget scoreLabel;
    public Widget moveLabel;
    private int auxValue;
    public static boolean activeRound;
    public int cardValue;
    private int countC;
    private int activeIndex;
    private int pendingItem;
    public boolean bonusRound;
    private boolean blinking;
    public int animStep;
    public int cursorIndex;
    public int direction;
    public static boolean shuffleFlag;
    private boolean confirmed;
    private boolean flagJ;
    private boolean flagK;
    public int pressedIndex;
    public int animStep2;
    public boolean animating2;
    public boolean correct;
    public Widget activeCell;
    public int firstPick;
    public boolean animating;
    public int exitCode;
    private int holdCount;
    public int cursorFrame;
    public int pendingChoice;
    public static int alarmCounter;

    /**
     * On each flag-45 tick this finishes the pending animation, then saves. On flag 59 it picks
     * the next screen id in activeIndex and moves to state 12.
     */
    public final void updateGame() {
        stepSprites();
        updateSlots();
        if (isFlagSet(45)) {
            updateLetterStates();
            awardTimeBonus(null);
            if (!this.blinking) {
                updateEnergy(0);
                // A round is counted only while attempts remain. A negative attemptsLeft is the
                // loss checked below.
                if (attemptsLeft >= 0) {
                    labelLength++;
                }
                stopTimer(this.pendingChoice);
                this.pendingChoice = -1;
                backupScores();
                saveScores();
                if (this.bonusRound) {
                    // A bonus round refunds one attempt, up to at most 3.
                    attemptsLeft++;
                    if (attemptsLeft > 3) {
                        attemptsLeft = 3;
                    }
                }
                this.scoreLabel = null;
                stopTimer(this.pendingItem);
                this.pendingItem = -1;
            }
        }
        // This runs only once the tick above has cleared pendingItem.
        if (this.pendingItem == -1) {
            consumeFlag(66, 59);
        }
        if (isFlagSet(59)) {
            // The half-way mark of the current stage is added onto the previous stage's goal. For
            // example, at difficulty 1 mode becomes 1 once score ≥ scoreGoals[0] + stageScores[1]
            // / 2. At difficulty 0 only the half stage counts.
            if (!finalStage && score >= (stageScores[difficulty] / 2) + (difficulty == 0 ? 0 : scoreGoals[difficulty - 1])) {
                mode = (byte) 1;
            }
            if (!finalStage && checkMilestones((byte) 12)) {
                return;
            }
            // Score is clamped to the goal before the result screen is chosen. At difficulties 1
            // and 2, pointsSecond and totalPoints then pick the better or worse ending.
            if (!finalStage && score >= scoreGoals[difficulty]) {
                score = scoreGoals[difficulty];
                if (difficulty == 0) {
                    this.activeIndex = 78;
                } else if (difficulty == 1) {
                    if (pointsSecond < pointGoals[0]) {
                        this.activeIndex = 81;
                    } else {
                        this.activeIndex = 80;
                    }
                } else if (difficulty == 2) {
                    if (pointsSecond >= pointGoals[1] && totalPoints >= 50000) {
                        this.activeIndex = 84;
                    } else {
                        this.activeIndex = 83;
                    }
                }
                changeState((byte) 12);
                return;
            }
            if (attemptsLeft < 0) {
                playMidi(7, true);
                this.activeIndex = 100;
                changeState((byte) 12);
                return;
            }
            // Rounds 6 and 8 (labelLength after the increment above) always show screen 72, even
            // with the goal unmet.
            if (labelLength - 1 == 5 || labelLength - 1 == 7) {
                this.activeIndex = 72;
                changeState((byte) 12);
                return;
            }
            if (labelLength <= 15) {
                // animStep is capped at 2. In a bonus round, the pass that reaches 2 shows a
                // random bonus screen and resets the count. Outside bonus rounds the decrement
                // below cancels this increment.
                if (++this.animStep > 2) {
                    this.animStep = 2;
                }
                if (this.bonusRound) {
                    if (this.animStep == 2) {
                        this.animStep = 0;
                        // The 65535 mask keeps the operand non-negative, so % 11 gives 0..10 and
                        // the id lands in 86..96. That is the range enterState folds into case 86,
                        // and 96 still fits in a byte.
                        this.activeIndex = (byte) (86 + (Platform.nextRandom() & 65535) % 11);
                        changeState((byte) 12);
                        return;
                    }
                    changeState((byte) 7);
                    return;
                }
                this.animStep--;
                // getMistakeLevel must keep this within 74..77, the ids enterState handles
                // together.
                this.activeIndex = 74 + getMistakeLevel();
                // On round 4 the id 76 is replaced by 77.
                if (labelLength == 4 && this.activeIndex == 76) {
                    this.activeIndex = 77;
                }
                changeState((byte) 12);
                return;
            }
            this.activeIndex = 71;
            changeState((byte) 12);
        }
    }

    public final void enterState() {
        Widget.groupId = 0;
        paused2 = false;
        int i2 = this.activeIndex;
        // Random bonus screens use ids 86..96 (86 + a value 0..10), and all of them share the
        // handling of case 86.
        if (this.activeIndex >= 86 && this.activeIndex < 97) {
            i2 = 86;
        }
        switch (i2) {
            case 43:
                Widget.groupId = 2;
                int i3 = this.activeIndex;
                // i is the state that follows the menu. It stays 12 for every result screen and
                // becomes 7 only when play continues with labelLength ≤ 15.
                int i = 12;
                if (score >= scoreGoals[difficulty]) {
                    score = scoreGoals[difficulty];
                    if (difficulty == 0) {
                        this.activeIndex = 78;
                    } else if (difficulty == 1) {
                        if (pointsSecond < pointGoals[0]) {
                            this.activeIndex = 81;
                        } else {
                            this.activeIndex = 80;
                        }
                    } else if (difficulty == 2) {
                        if (pointsSecond >= pointGoals[1] && totalPoints >= 50000) {
                            this.activeIndex = 84;
                        } else {
                            this.activeIndex = 83;
                        }
                    }
                } else if (attemptsLeft < 0) {
                    this.activeIndex = 100;
                } else if (labelLength - 1 != 5 && labelLength - 1 != 7) {
                    if (labelLength <= 15) {
                        i = 7;
                    } else {
                        this.activeIndex = 71;
                    }
                } else {
                    this.activeIndex = 72;
                }
                pendingKey = "#";
                i2 = 0;
                // Take the first unused achievement bit of the current difficulty's range.
                if (difficulty == 0) {
                    for (int bit = 0; bit < 3; bit++) {
                        if ((achievementBits & (1 << bit)) == 0) {
                            achievementBits |= 1 << bit;
                            i2 = bit + 156;
                            break;
                        }
                    }
                } else if (difficulty == 1) {
                    for (int bit = 4; bit < 11; bit++) {
                        if ((achievementBits & (1 << bit)) == 0) {
                            achievementBits |= 1 << bit;
                            i2 = bit + 156;
                            break;
                        }
                    }
                } else {
                    for (int bit = 12; bit < 26; bit++) {
                        if ((achievementBits & (1 << bit)) == 0) {
                            achievementBits |= 1 << bit;
                            i2 = bit + 156;
                            break;
                        }
                    }
                }
                messageText = Resources.getText(i2);
                // The first award of difficulty 0 (bit 0, text 156) swaps the menu id to 42. Every
                // other award keeps the index saved in i3 on entry.
                if (i2 == 156) {
                    i3 = 42;
                }
                showMenu(i3, -1, (byte) -1, 8, (byte) i, 18);
                return;
            case 71:
                playMidi(9, true);
                Widget.groupId = 3;
                showMenu(this.activeIndex, 1, (byte) 6, 7, (byte) 4, 18);
                return;
            case 72:
                Widget.groupId = 5;
                showMenu(this.activeIndex, 4, (byte) 7, 5, (byte) 6, 18);
                return;
            case 73:
                Widget.groupId = 5;
                playMidi(1, true);
                showMenu(this.activeIndex, -1, (byte) -1, 7, (byte) 4, 18);
                return;
            case 74:
            case 75:
            case 76:
            case 77:
                showMenu(this.activeIndex, 1, (byte) 7, 7, (byte) 4, 18);
                return;
            case 78:
                showMenu(this.activeIndex, 1, (byte) 12, -1, (byte) -1, 18);
                // Cases 78, 80 and 84 each show a screen and then leave the next id in
                // activeIndex: 78→159→79, 80→167→82 and 84→182→85. Each step of a chain runs on a
                // separate entry.
                this.activeIndex = 159;
                return;
            case 79:
                showMenu(this.activeIndex, 1, (byte) 4, -1, (byte) -1, 18);
                difficulty = (byte) (difficulty + 1);
                // The mask keeps only bits 1 and 2 of flagBits2 when the difficulty goes up.
                // tickWait tests bit 1 (value 2).
                flagBits2 = (byte) (flagBits2 & 6);
                return;
            case 80:
                showMenu(this.activeIndex, 1, (byte) 12, -1, (byte) -1, 18);
                this.activeIndex = 167;
                return;
            case 81:
                showMenu(this.activeIndex, 1, (byte) 4, -1, (byte) -1, 18);
                return;
            case 82:
                showMenu(this.activeIndex, 1, (byte) 4, -1, (byte) -1, 18);
                difficulty = (byte) (difficulty + 1);
                flagBits2 = (byte) (flagBits2 & 6);
                return;
            case 83:
                showMenu(this.activeIndex, 1, (byte) 4, -1, (byte) -1, 18);
                return;
            case 84:
                showMenu(this.activeIndex, 1, (byte) 12, -1, (byte) -1, 18);
                this.activeIndex = 182;
                return;
            case 85:
                playMidi(8, true);
                showMenu(this.activeIndex, 1, (byte) 4, -1, (byte) -1, 18);
                return;
            case 86:
                Widget.groupId = 3;
                showMenu(this.activeIndex, 1, (byte) 7, 7, (byte) 4, 18);
                return;
            case 100:
                playMidi(7, true);
                Widget.groupId = 4;
                showMenu(this.activeIndex, 4, (byte) 6, 5, (byte) 4, 18);
                return;
            case 159:
                Widget.groupId = 2;
                showMenu(this.activeIndex, -1, (byte) -1, 8, (byte) 12, 18);
                playMidi(10, true);
                // 8 is bit 3, the gap after difficulty 0's award bits 0..2.
                achievementBits |= 8;
                this.activeIndex = 79;
                return;
            case 167:
                Widget.groupId = 2;
                showMenu(this.activeIndex, -1, (byte) -1, 8, (byte) 12, 18);
                playMidi(10, true);
                // 2048 is bit 11, the gap after difficulty 1's award bits 4..10.
                achievementBits |= 2048;
                this.activeIndex = 82;
                return;
            case 182:
                Widget.groupId = 2;
                showMenu(this.activeIndex, -1, (byte) -1, 8, (byte) 12, 18);
                playMidi(10, true);
                // 67108864 is bit 26, just past difficulty 2's award bits 12..25. finalStage stops
                // all later goal checks.
                achievementBits |= 67108864;
                finalStage = true;
                this.activeIndex = 85;
                return;
            default:
                return;
        }
    }

    /**
     * Only screen 73 takes a difficulty choice, with flags 1, 2 and 3 selecting difficulties 0, 1
     * and 2. Common input is handled in every case.
     */
    public final void handleChoice() {
        if (this.activeIndex == 73 && !paused2) {
            if (isFlagSet(1)) {
                difficulty = (byte) 0;
                changeState((byte) 6);
            } else if (isFlagSet(2)) {
                difficulty = (byte) 1;
                changeState((byte) 6);
            } else if (isFlagSet(3)) {
                difficulty = (byte) 2;
                changeState((byte) 6);
            }
        }
        handleCommonInput();
    }

    public final void beginRound() {
        bonusCounter2 = 3;
        animating = true;
        returnState = currentState;
        if (difficulty == (byte) 1) {
            showMenu(97, 1, (byte) 30, 7, (byte) 4, 40);
        } else {
            showMenu(98, 1, (byte) 14, 7, (byte) 4, 40);
        }
        AppState.pendingSound = false;
    }

    public final void tickWait() {
        // While bit 1 of flagBits2 is clear, the screen waits on input. Once it is set, play moves
        // on to state 14.
        if ((flagBits2 & 2) == 0) {
            handleCommonInput();
            if (AppState.pendingSound) {
                AppState.pendingSound = false;
                playMidi(3, true);
                return;
            }
            return;
        }
        changeState((byte) 14);
    }

    public final void beginLevel() {
        // This runs only when levelDivisor is a multiple of 3 other than 3. At difficulty 2,
        // confirmed toggles each time, so the sound plays on every other qualifying call.
        if (levelDivisor % 3 == 0 && levelDivisor != 3) {
            if (difficulty != 2 || !this.confirmed) {
                if (difficulty == 2) {
                    this.confirmed = true;
                }
                playMidi(6, true);
            } else {
                this.confirmed = false;
            }
        }
        // Timers, widgets and slots are cleared before any new widget or slot is added. Otherwise
        // items left over from the previous level would stay alongside them.
        stopAllTimers();
        canvasView.clearAll();
        resetSlots();
        if (difficulty == 2) {
            shuffleCards();
        }
        this.direction = 0;
        this.scoreLabel = spriteFactory.createCounter(new Rect(0, 0, 0, 0), "" + getTotalScore(), 5);
        canvasView.addWidget(this.scoreLabel);
        moveNumber = levelDivisor;
        addSlot(21, 0, -1);
        addSlot(19, 50, -1);
        addSlot(32, 150, -1);
        // Slot 32 is created paused, ready to be started later.
        setSlotPaused(32, true);
        fastMode = true;
        setCursor(-1, -1, 7, 67);
        setCursorIndex(-1);
        this.flagJ = false;
    }

    public final void processKeys() {
        if (isFlagSet(58)) {
            this.flagK = true;
        }
        if (updatePlaying()) {
            return;
        }
        updateSlots();
        if (!paused2 && isFlagSet(12) && attemptCount > 7) {
            // Only the first move out of direction 0 creates slot 22. Later moves just reverse or
            // resume slot 19.
            if (this.direction == 0) {
                addSlot(22, computeTileScore('O', levelDivisor, seed, 2000, 10000), -1);
                setSlotPaused(22, false);
            }
            this.direction = 1;
            setSlotReversed(19, true);
            setSlotPaused(19, false);
            // flagJ makes the cursor switch to 66 happen once per level. It is reset in
            // beginLevel.
            if (!this.flagJ) {
                setCursor(1, 66, 7, 67);
                setCursorIndex(66);
                this.flagJ = true;
            }
        }
        if (!paused2 && isFlagSet(13)) {
            if (this.direction == 0) {
                addSlot(22, computeTileScore('O', levelDivisor, seed, 2000, 10000), -1);
                setSlotPaused(22, false);
            }
            this.direction = 2;
            setSlotReversed(19, false);
            setSlotPaused(19, false);
            if (!this.flagJ) {
                setCursor(1, 66, 7, 67);
                setCursorIndex(66);
                this.flagJ = true;
            }
        }
        if (paused2 && isFlagSet(66)) {
            exitAnswerMode();
            changeState((byte) 4);
        }
        if (isFlagSet(67)) {
            if (paused2) {
                exitAnswerMode();
                // flagK records that flag 58 was seen. Leaving answer mode then starts a 1600 ms
                // timer for flag 58.
                if (this.flagK) {
                    clearTimerFlag(addTimer(1600, 58, false));
                    this.flagK = false;
                }
            } else {
                enterAnswerMode();
            }
        }
        if (!paused2 && this.flagJ && isFlagSet(66)) {
            // Outside difficulty 1, the first exit after setupBoard or startIntro sets shuffleFlag
            // to true, which routes to 102 once. Later exits use 99 or 103.
            if (difficulty != (byte) 1 && shuffleFlag) {
                shuffleFlag = false;
                this.exitCode = 102;
                changeState((byte) 17);
            } else {
                this.exitCode = difficulty == (byte) 1 ? 99 : 103;
                changeState((byte) 17);
            }
        }
        if (!paused2 && isFlagSet(59)) {
            if (difficulty != (byte) 1 && shuffleFlag) {
                shuffleFlag = false;
                this.exitCode = 102;
                changeState((byte) 17);
            } else {
                this.exitCode = difficulty == (byte) 1 ? 99 : 103;
                changeState((byte) 17);
            }
        }
        if (!paused2 && isFlagSet(58) && this.direction == 0) {
            setSlotPaused(19, false);
        }
    }

    public final void setupBoard() {
        stopAllTimers();
        canvasView.clearAll();
        resetSlots();
        this.cursorIndex = 0;
        this.direction = 1;
        shuffleFlag = true;
        setupRound();
        AppLifecycle.suspended = true;
        this.scoreLabel = spriteFactory.createCounter(new Rect(0, 0, 0, 0), "" + getTotalScore(), 5);
        canvasView.addWidget(this.scoreLabel);
        this.moveLabel = spriteFactory.createCounter(new Rect(0, 0, 0, 0), "" + moveNumber, 3);
        canvasView.addWidget(this.moveLabel);
        addSlot(21, 0, -1);
        addSlot(22, computeTileScore('S', levelDivisor, seed, 2000, 10000), -1);
        addSlot(20, 50, -1);
        // Only this first loop stops after one removal. The two below keep scanning their layers.
        for (int i = 0; i < AppLifecycle.layerCounts[0]; i++) {
            if (AppLifecycle.layers[0][i].kind == 3) {
                canvasView.removeWidget(0, i);
                break;
            }
        }
        for (int i = 0; i < AppLifecycle.layerCounts[0]; i++) {
            if (AppLifecycle.layers[0][i].imageId == 36) {
                canvasView.removeWidget(0, i);
            }
        }
        for (int i = 0; i < AppLifecycle.layerCounts[2]; i++) {
            if (AppLifecycle.layers[2][i].kind == 3) {
                canvasView.removeWidget(2, i);
            }
        }
        addSlot(32, 150, -1);
        setSlotPaused(32, true);
        Widget createText = spriteFactory.createText(0, 0, 0, 0, (byte) 0, 0, 7);
        createText.active = false;
        canvasView.addWidget(createText);
        Widget.focusRect = new Rect(anchorRect);
        initSingleSprite();
        Rect cellRect = new Rect(0, 0, 40, 40);
        cellRect.moveTo(basePoint);
        // The 40×40 cell is anchored at basePoint. playTurn later expires and disables the last
        // widget, read as a ButtonSprite.
        ButtonSprite createCell = new ButtonSprite(cellRect, 200);
        createCell.duration = 860;
        createCell.setColors(16079617, 16762880);
        canvasView.addWidget(createCell);
        setCursor(6, 66, 7, 67);
        setCursorIndex(76);
        alarmLevel = 0;
    }

    /**
     * Per-frame handler for the board. It runs the hit or miss animation, applies the end-of-round
     * result on flag 59, and turns flag 76 into an answer check against the cell under the cursor.
     */
    public final void playTurn() {
        if (updatePlaying()) {
            return;
        }
        AppLifecycle.suspended = false;
        // Sprites move only while slot 22 is at state 0, the game is not paused and no round is
        // active.
        if (getSlotState(findSlotIndex(22)) == (short) 0 && !paused2 && !activeRound) {
            moveSprites();
        }
        updateSlots();
        if (!paused2 && this.animating2) {
            if (!this.correct) {
                stepSprites();
            }
            if (isFlagSet(45)) {
                // Step 0 starts the feedback, steps 1..10 animate it, and step 11 onward finishes.
                // A hit moves widgets[2] along the offsets of resource 31. A miss blinks the
                // mistake icon between frames 37 and 36.
                if (this.animStep2 == 0) {
                    if (this.correct) {
                        short[] offsets = Resources.getOffsets(31, this.animStep2, 0);
                        AppLifecycle.widgets[2].bounds.setLocation(this.activeCell.bounds.x + offsets[0], this.activeCell.bounds.y + offsets[1]);
                        AppLifecycle.widgets[2].bounds.centerIn(this.activeCell.bounds, false);
                        AppLifecycle.widgets[2].setVisible(true);
                    } else {
                        addSprite(this.activeCell);
                        if (bonusCounter2 >= 0) {
                            AppLifecycle.getWidget(bonusCounter2 + 1).setFrame(37);
                        }
                    }
                } else if (this.animStep2 < 11) {
                    if (this.correct) {
                        if (this.animStep2 < Resources.getCount(31)) {
                            short[] offsets2 = Resources.getOffsets(31, this.animStep2, 0);
                            AppLifecycle.widgets[2].setPosition(0, this.activeCell.bounds.y + offsets2[1]);
                            AppLifecycle.widgets[2].bounds.centerIn(this.activeCell.bounds, false);
                        } else {
                            AppLifecycle.widgets[2].setVisible(false);
                            Widget.focusRect = new Rect(0, 0, 0, 0);
                            this.activeCell.setState((byte) 56);
                            ((ButtonSprite) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).expired = true;
                            ((ButtonSprite) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).enabled = false;
                        }
                    } else if (bonusCounter2 >= 0) {
                        AppLifecycle.getWidget(bonusCounter2 + 1).setFrame(this.animStep2 % 2 == 0 ? 37 : 36);
                    }
                }
                this.animStep2++;
                if (this.animStep2 >= 11) {
                    if (bonusCounter2 == -1 || moveNumber == 0) {
                        short[] offsets3 = Resources.getOffsets(22, 0, 0);
                        if (moveNumber == 0) {
                            if (this.animStep2 == 11) {
                                int slot = findSlotIndex(22);
                                setTimer(counters[slot], 0, 50 + slot, 20);
                                clearTimerFlag(counters[slot]);
                                markSlotIdle(22);
                                this.cardValue = bestTimes[slot];
                                // The final bonus is (9 - cardValue) ×
                                // pointMultipliers[difficulty]. For example, cardValue 4 with a
                                // multiplier of 10 adds 50 to pointsSecond. It is taken once, on
                                // step 11 only.
                                AppLifecycle.widgets[2].setText(new StringBuffer().append("").append((9 - this.cardValue) * pointMultipliers[difficulty]).toString());
                                pointsSecond += (9 - this.cardValue) * pointMultipliers[difficulty];
                                this.scoreLabel.setValue(getTotalScore());
                                short[] offsets4 = Resources.getOffsets(31, this.animStep2 - 11, 0);
                                AppLifecycle.widgets[2].setPosition(offsets3[0] + offsets4[0], offsets3[1] + offsets4[1]);
                                AppLifecycle.widgets[2].setVisible(true);
                            } else {
                                short[] offsets5 = Resources.getOffsets(31, this.animStep2 - 11, 0);
                                AppLifecycle.widgets[2].setPosition(offsets3[0] + offsets5[0], offsets3[1] + offsets5[1]);
                            }
                        }
                        // With moves used up but mistakes left, the tail animation runs until step
                        // 11 + count(31) - 1. When mistakes are exhausted (-1), it ends on this
                        // pass.
                        if (bonusCounter2 != -1 && this.animStep2 != 11 + Resources.getCount(31) - 1) {
                            return;
                        }
                        stopTimer(this.pressedIndex);
                        this.pressedIndex = -1;
                        this.animating2 = false;
                        this.animStep2 = 0;
                        if (!this.correct) {
                            removeSprite(this.activeCell);
                        }
                        setFlag(59);
                        // The recursive call handles flag 59 in the same frame instead of waiting
                        // for the next tick.
                        playTurn();
                        return;
                    }
                    stopTimer(this.pressedIndex);
                    this.pressedIndex = -1;
                    this.animating2 = false;
                    this.animStep2 = 0;
                    if (!this.correct) {
                        removeSprite(this.activeCell);
                    }
                    if (this.correct) {
                        setFlag(15);
                        playTurn();
                    }
                }
            }
            return;
        }
        if (!paused2 && isFlagSet(59)) {
            // Unused moves are charged against the remaining mistakes. A negative result ends the
            // level as a loss (exitCode 100).
            bonusCounter2 -= moveNumber;
            if (moveNumber > 0) {
                paused = false;
            }
            stopTimer(this.pendingChoice);
            this.pendingChoice = -1;
            if (!finalStage && checkMilestones((byte) 17)) {
                return;
            }
            // difficulty must be at least 1 here, because the goal index is difficulty - 1.
            if (!finalStage && pointsSecond >= pointGoals[difficulty - 1]) {
                pointsSecond = pointGoals[difficulty - 1];
                if (difficulty == 1) {
                    if (score < scoreGoals[1]) {
                        this.exitCode = 191;
                    } else {
                        this.exitCode = 80;
                    }
                } else if (difficulty == 2) {
                    if (score >= scoreGoals[2] && totalPoints >= 50000) {
                        this.exitCode = 84;
                    } else {
                        this.exitCode = 83;
                    }
                }
                changeState((byte) 17);
                return;
            }
            if (bonusCounter2 < 0) {
                this.exitCode = 100;
                playMidi(7, true);
                changeState((byte) 17);
                return;
            }
            if (animFrame < roundLimits[levelIndex]) {
                if (this.animStep++ > 2) {
                    this.animStep = 2;
                }
                if (paused) {
                    if (this.animStep == 2) {
                        this.animStep = 0;
                        this.exitCode = (byte) (86 + (Platform.nextRandom() & 65535) % 11);
                        changeState((byte) 17);
                    } else {
                        changeState((byte) 15);
                    }
                } else {
                    this.animStep--;
                    // The message id grows with mistakes made and moves left. For example,
                    // alarmLevel 1 with moveNumber 2 gives 76.
                    this.exitCode = 74 + alarmLevel + moveNumber - 1;
                    changeState((byte) 17);
                }
                nextRound();
                return;
            }
            // Every level except the last shows 72 when the round limit is reached. The last level
            // shows 101.
            if (levelIndex < roundLimits.length - 1) {
                this.exitCode = 72;
                changeState((byte) 17);
                return;
            }
            this.exitCode = 101;
            changeState((byte) 17);
            return;
        }
        if (!paused2 && isFlagSet(14) && isVisible((byte) 20)) {
            this.direction = 2;
            consumeFlag(14, 58);
            setSlotPaused(20, false);
            setSlotReversed(20, false);
            playTurn();
        }
        if (!paused2 && isFlagSet(15) && isVisible((byte) 20)) {
            this.direction = 1;
            consumeFlag(15, 58);
            setSlotPaused(20, false);
            setSlotReversed(20, true);
            playTurn();
        }
        if (!paused2 && isFlagSet(66) && isVisible((byte) 20)) {
            consumeFlag(66, 76);
        }
        if (paused2 && isFlagSet(66)) {
            exitAnswerMode();
            // Leaving answer mode re-checks the goal. Difficulty 1 promotes only when score also
            // meets scoreGoals[1], and difficulty 2 sets finalStage only with totalPoints ≥ 50000.
            if (!finalStage && pointsSecond >= pointGoals[difficulty - 1]) {
                pointsSecond = pointGoals[difficulty - 1];
                if (difficulty == 1) {
                    if (score >= scoreGoals[1]) {
                        difficulty = (byte) (difficulty + 1);
                    }
                } else if (difficulty == 2 && score >= scoreGoals[2] && totalPoints >= 50000) {
                    finalStage = true;
                }
            }
            changeState((byte) 4);
            return;
        }
        if (isFlagSet(67)) {
            if (paused2) {
                exitAnswerMode();
                return;
            }
            enterAnswerMode();
            return;
        }
        if (!paused2 && isFlagSet(76) && isVisible((byte) 20)) {
            this.correct = false;
            int bonus = 0;
            if (difficulty == 1) {
                for (int i2 = 0; i2 < levelDivisor; i2++) {
                    if (altFrames[i2] == altStates[this.cursorIndex]) {
                        int used;
                        // The tier depends on moves already used. For example, levelDivisor 9 with
                        // moveNumber 3 gives used 6, which takes pairBonuses[1]. Above 7 takes
                        // tier 2, and 0..4 takes tier 0.
                        if ((used = levelDivisor - moveNumber) > 7) {
                            bonus = pairBonuses[2];
                        } else if (used > 4) {
                            bonus = pairBonuses[1];
                        } else {
                            bonus = pairBonuses[0];
                        }
                        new StringBuffer().append("SCORE: ").append(pointsSecond).toString();
                        this.correct = true;
                        break;
                    }
                }
            } else if (activeFlags[this.cursorIndex]) {
                this.correct = true;
                int used;
                // Same tiering as the pair bonus, but counted from lastKey instead of
                // levelDivisor.
                if ((used = lastKey - moveNumber) > 7) {
                    bonus = cellBonuses[2];
                } else if (used > 4) {
                    bonus = cellBonuses[1];
                } else {
                    bonus = cellBonuses[0];
                }
                new StringBuffer().append("SCORE: ").append(pointsSecond).toString();
            }
            if (this.correct) {
                if (alarmCounter != 0) {
                    playMidi(16, true);
                }
                pointsSecond += bonus;
                cellFlags[this.cursorIndex] = true;
                moveNumber--;
                AppLifecycle.widgets[0].setValue(getTotalScore());
                AppLifecycle.widgets[1].setValue(moveNumber);
                AppLifecycle.widgets[2].setText(new StringBuffer().append("").append(bonus).toString());
            }
            // A miss costs one remaining mistake, raises alarmLevel for the message id at the end
            // of the round, and clears the bonus-round flag.
            if (!this.correct) {
                bonusCounter2--;
                alarmLevel++;
                new StringBuffer().append("RO MISTAKES: ").append(bonusCounter2).toString();
                paused = false;
                if (alarmCounter != 0) {
                    playMidi(15, true);
                }
            }
            this.animating2 = true;
            // A repeating 100 ms timer raises flag 45, and each of its ticks advances animStep2
            // above.
            this.pressedIndex = addTimer(100, 45, true);
            clearTimerFlag(this.pressedIndex);
        }
    }

    public final void startIntro() {
        resetPending = true;
        shuffleFlag = true;
        resetProgress();
        showMenu(70, 9, (byte) 15, 7, (byte) 4, 40);
        AppState.pendingSound = false;
    }

    public final void resumeGame() {
        if (AppState.pendingSound) {
            AppState.pendingSound = false;
            playMidi(3, true);
        }
        handleCommonInput();
    }
}
