import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen {
    private static int[][] slots = new int[15][5];
    private static boolean[] cellDirty = new boolean[15];

    private static int frameCount;
    private static int elapsedMillis;
    private static int lastLevel;

    public static final int[] bonusTableA = new int[]{210, 330, 360};
    public static final int[] levelScores = new int[]{180, 300, 330};
    public static final int[] bonusScores2 = new int[]{180, 300, 330};

    public static final int[] bonusValues;
    public static final int[] bonusSteps;
    /** Score thresholds for the milestones of difficulty 0. */
    public static final int[] milestoneScores;

    public static boolean resetPending;
    /** The running game score, added to whenever points are awarded. */
    public static int score;
    /** Bitfield of milestones already reached (one bit per milestone index). */
    public static int achievementBits;
    /** The letter string the entered answer is checked against. */
    public static String statusText;
    /** The characters entered so far during an answer phase. */
    public static String seriesCharset;
    public static boolean hintShown;
    public static byte difficulty;
    public static byte mode;
    /** The length of the current label/series being played. */
    public static int labelLength;
    /** Remaining attempts in the answer phase. */
    public static int attemptsLeft;
    public static boolean flagFalse;
    /** For each entered letter, the slot it belongs to. */
    public static int[] letterOrder;
    public static int[] levelOffsets;
    public static int[] altFrames;
    public static int[] altStates;
    public static int[] cardFlags;
    public static boolean[] cellFlags;
    public static int bonusCounter2;
    public static int animFrame;
    public static int boardType;
    public static int counter;
    /** Number of wrong letters in the last checked answer. */
    public static int alarmLevel;
    public static int aiLevel;
    public static RecordStore recordStore;
    public static byte flagBits2;
    public static ResourceData resources;

    public static short[] bestTimes;
    public static short lockMask;
    /** Copy of lockMask saved by beginPlaying(), restored by endPlaying(). */
    public static short savedCursorY;
    public static int[] cardPhases;
    public static int activeSlots;
    public static boolean dirtySlots;
    public static Sprite spriteFactory;
    public static SceneView canvasView;
    public int[] cellIdsE = {35, 37, 38};
    public int animStep3;
    public static boolean paused2;
    public byte lastInput;
    public int hoverIndex;
    public int focusIndex;
    public int animTicks;
    public int frameLimit;
    /** Counter showing the total score on the result screen. */
    public Sprite scoreLabel;
    private byte mode2;
    private byte modeB;
    private byte modeC;
    private byte modeD;
    private int holdTicks;
    public boolean flagA;
    public static boolean activeRound;
    public boolean flagC;
    public byte byteD;
    public boolean closing;
    public int menuState;
    public int exitCode;
    public static final Rect basePoint;
    public Sprite[] hArray;
    public static boolean awaitingInput;
    public int cardValue;
    public static int alarmCounter;
    private int blinkTick;
    private int countC;
    private boolean backspacePending;
    private boolean flagF;
    private int activeIndex;
    private int timerId;
    public boolean bonusRound;
    /** Animation step of each letter on the result screen; -1 while idle. */
    private int[] intArrayA;
    private boolean blinking;
    private int errorCount;
    private boolean flagK;
    public boolean animating;
    public int stateValue;
    public int stepValue;
    public int auxValue;

    /** Builds the scrollable text page. */
    public final void initScene() {
        canvasView.clearWidgets();
        resetSlots();
        addSlot(2, 0, -1);
        ResourceData.BOARD_SIZE = new Rect(15, 20, 120, 119);
        ResourceData.columns = 4;
        Sprite sprite;
        (sprite = spriteFactory.createText(15, 20, 115, 119, (byte) 0, this.holdTicks, 4)).bounds.alignTo(basePoint, false);
        sprite.bounds.offset(0, -5);
        this.flagA = sprite.overflow;
        canvasView.addWidget(sprite);
        canvasView.setSelected(SceneView.spriteCount - 1);
        setCursor(this.mode2, 66, this.modeB, 67);
        if (this.mode2 != -1) {
            setCursorIndex(66);
        } else {
            setCursorIndex(-1);
        }
        stopMidi();
    }

    /** Moves the scroll marker to the selected page's scroll position and shows the arrows that apply. */
    public final void updateHud() {
        Sprite bar = SceneView.spriteAt(1);
        Sprite label = SceneView.spriteAt(2);
        Sprite label2 = SceneView.spriteAt(3);
        Sprite label3 = SceneView.spriteAt(0);
        bar.setPercent(SceneView.sprites[SceneView.selected].scrollPercent);
        label3.moveBounds(label3.bounds.x, bar.bounds.y + bar.percent * bar.bounds.height() / 100 - 10);
        if (this.flagA) {
            if (bar.percent == 0) {
                label.setVisible(false);
            } else {
                label.setVisible(true);
            }
            if (bar.percent == 100) {
                label2.setVisible(false);
            } else {
                label2.setVisible(true);
            }
        } else {
            label2.setVisible(false);
            label.setVisible(false);
        }
        if (isFlagSet(67) && this.modeD != -1) {
            changeState(this.modeD);
        }
        if (isFlagSet(66) && this.modeC != -1) {
            changeState(this.modeC);
        }
    }

    public final void resetRound() {
        attemptsLeft = 3;
        scoreLabel = null;
        lastInput = currentState;
        int code;
        if (difficulty == 0) {
            code = 65;
        } else if (difficulty == 1) {
            code = 66;
        } else {
            code = 67;
        }
        animating = true;
        if (difficulty == 0) {
            showMenu(code, 1, (byte) 30, 7, (byte) 4, 18);
        } else {
            showMenu(code, 1, (byte) 6, 7, (byte) 4, 18);
        }
        AppState.pending = false; // consume the queued action

    }

    public final void updateInput() {
        if (AppState.pending) {
            AppState.pending = false; // consume the queued action
            playMidi(1, true);
        }

        handleCommonInput();
    }

    public final void beginLevel2() {
        resetPending = true;
        resetScreen();
        // collect the first three sprites of group 17 that show image 37
        if (hArray == null) {
            hArray = new Sprite[3];

            int index = 0;
            int pos = 0;
            while (pos < 3) {
                Sprite sprite;
                for (sprite = ResourceData.findSprite(17, 0, index); sprite.imageIndex != 37; sprite = ResourceData.findSprite(17, 0, index)) {
                    ++index;
                }

                hArray[pos] = sprite;
                ++pos;
                ++index;
            }
        }

        showMenu(70, 9, (byte) 7, 7, (byte) 4, 18);
        AppState.pending = false; // consume the queued action
    }

    public final void checkPendingInput() {
        if (AppState.pending) {
            AppState.pending = false; // consume the queued action
            playMidi(1, true);
        }

        handleCommonInput();
    }

    public final void beginPlaying() {
        this.savedCursorY = lockMask;
        for (int i = 0; i < this.activeSlots; ++i) {
            this.setSlotLocked(this.cardPhases[i], true);
        }
        this.setSlotReversed(32, false);
        this.setSlotPaused(32, false);
        this.activeRound = true;
        this.flagC = true;
        this.byteD = 2;
    }

    public final void endPlaying() {
        lockMask = this.savedCursorY;
        this.setTimer(5, 32);
        this.setSlotReversed(32, true);
        this.setSlotPaused(32, false);
        this.activeRound = false;
        this.byteD = 2;
        if (this.closing) {
            this.clearTimerFlag(this.addTimer(1000, 65, false));
            this.closing = false;
        }

        if (this.flagK) {
            this.clearTimerFlag(this.addTimer(1600, 58, false));
            this.flagK = false;
        }
    }

    public final void finishRound() {
        // every third level except the first
        if (labelLength % 3 == 0 && labelLength != 3) {
            playMidi(6, true);
        }

        awaitingInput = false;
        stopAllTimers();
        canvasView.clearWidgets();
        resetSlots();
        addSlot(17, 0, -1);
        addSlot(22, computeTileScore('L', labelLength, mode, 2000, 10000), -1);
        addSlot(getLevelStep(), 100, -1);

        addSlot(32, 150, -1);
        this.setSlotPaused(32, true);

        if (this.getLevelStep() == 24) {

            short[] offsets = ResourceData.getOffsets(23, 0, levelOffsets[labelLength - 1]);
            addSlot(this.getLevelStep(), offsets[0], offsets[1]);
        }

        setCursor(-1, -1, 7, 67);
        setCursorIndex(-1);

    }

    // Returns true while the round is in its active (played) state, so the caller skips its own handling.
    public final boolean updatePlaying() {
        if (paused2) {
            return false;
        }

        if (this.isFlagSet(10) && this.isVisible((byte) 32) && awaitingInput) {
            if (!activeRound) {
                this.beginPlaying();
            } else {
                this.endPlaying();
            }
        }

        if (this.isFlagSet(66) && this.isVisible((byte) 32)) {
            if (activeRound && flagC) {
                this.byteD = 0;
                this.setTimer(5, 32);
                this.setSlotPaused(32, false);
                this.setSlotReversed(32, false);
                flagC = false;
            } else if (activeRound && !flagC) {
                this.byteD = 1;
                this.setTimer(11, 32);
                this.setSlotReversed(32, false);
                this.setSlotPaused(32, false);
                flagC = true;
            }
        }

        if (this.isFlagSet(14) || this.isFlagSet(15)) {
            int slot = this.findSlotIndex(32);
            // update the first type-7 widget of that slot's group
            for (int i = 0; i < SceneView.widgetGroups[slot].length && SceneView.widgetGroups[slot][i] != null; ++i) {
                if (SceneView.widgetGroups[slot][i].type == 7) {
                    SceneView.widgetGroups[slot][i].update();
                    break;
                }
            }
        }

        if (activeRound) {
            updateSlots();
        }

        return activeRound;
    }

    public final void handleKeys2() {
        if (this.isFlagSet(63)) {
            if (!paused2 && !activeRound) {
                setCursor(1, 59, 7, 67);
                awaitingInput = true;
                this.setCursorIndex(76);
            } else {
                // store the soft keys for the current view instead of showing them now
                SceneView.statusFlags[SceneView.current] = 1;
                SceneView.statusValues[SceneView.current] = 7;
                SceneView.statusIds[SceneView.current] = 59;
                SceneView.statusDepths[SceneView.current] = 67;
                SceneView.statusCodes[SceneView.current] = 76;
            }
        }

        if (this.updatePlaying()) {
            return;
        }

        updateSlots();

        if (this.isFlagSet(59)) {
            changeState((byte) 8);
        }

        if (paused2 && this.isFlagSet(66)) {
            this.exitAnswerMode();
            changeState((byte) 4);
        }

        if (!paused2 && (this.isFlagSet(66) || this.isFlagSet(76))) {
            changeState((byte) 8);
        }

        if (this.isFlagSet(67)) {
            if (paused2) {
                this.exitAnswerMode();
            } else {
                this.enterAnswerMode();
            }
        }

    }

    public final void showLevelEnd() {
        if (labelLength < 4) {
            showMenu(68, 1, (byte) 9, 7, (byte) 4, 18);
        }

        int shuffle;
        if (difficulty == 1) {
            if (mode == 0) {
                shuffle = 20;
            } else {
                shuffle = 40;
            }
        } else {
            shuffle = 0;
        }

        shuffleLinks(labelLength, shuffle);
    }

    public final void continueGame() {
        if (labelLength >= 4) {
            changeState((byte) 9);
        } else {
            handleCommonInput();
        }
    }

    /** Sets up the answer screen with the letter entry on the first slot. */
    public final void showTimeout() {
        stopAllTimers();
        canvasView.clearWidgets();
        resetSlots();
        addSlot(17, 0, -1);
        addSlot(22, computeTileScore('E', labelLength, mode, 2000, 10000), -1);

        addSlot(this.getLevelStep() + 1000, 150, -1);
        addSlot(32, 150, -1);
        this.setSlotPaused(32, true);

        TextInput entry;
        if (this.getLevelStep() == 24) {
            entry = TextInput.create(SceneView.sprites[letterOrder[0]], 1, 2, (byte) 0);
        } else {
            entry = TextInput.create(SceneView.spriteAt(3 + letterOrder[0]), 1, 2, (byte) 0);
        }

        if (!hintShown) {
            ((TextInput) entry).setStyle(2);
        }

        canvasView.addWidget(entry);
        canvasView.setSelected(SceneView.spriteCount - 1);
        seriesCharset = "";

        countC = 1;
        setCursor(1, 66, 7, 67);
        setCursorIndex(76);
        new StringBuffer().append("Time to answer: ").append(labelLength * 4400).toString();

        this.paused2 = false;
        this.clearTimerFlag(this.addTimer(500, 63, false));
    }

    /** Opens the pause panel over the current screen. */
    public final void enterAnswerMode() {
        playMidi(4, true);
        this.paused2 = true;
        dirtySlots = true;
        clearBoard();
        ResourceData.flush();
        Sprite sprite = spriteFactory.createImage((short) 0, (short) 0, (short) 145, (byte) 0);
        Sprite sprite1 = spriteFactory.createImage((short) 0, (short) 0, (short) 147, (byte) 0);
        sprite.bounds.set(basePoint);
        Rect frame = new Rect(sprite.bounds);
        AppState.busy = true;
        int style;
        switch (currentState) {
            case 3:
                style = 41;
                break;
            default:
                style = 40;
                break;
        }

        frame.grow(-30, -3);
        Sprite sprite2 = spriteFactory.createText(frame.x, frame.y, frame.width(), frame.height(), (byte) 0, style, 3);

        canvasView.addWidget(sprite1);
        canvasView.addWidget(sprite);
        canvasView.addWidget(sprite2);
        SceneView.layoutAll();
        if (sprite2.scrollable) {
            canvasView.setSelected(SceneView.spriteCount - 1);
        }

        pushState();
        setCursor(4, 66, 5, 67);
        this.setCursorIndex(66);
        this.hoverIndex = 66;
        this.focusIndex = 67;
        SceneView.changed = false;
        System.gc();
        restoreLevelFlag();
    }

    /** Closes the pause panel: drops its three sprites and restores the previous state. */
    public final void exitAnswerMode() {
        playMidi(5, true);
        SceneView.sprites[SceneView.spriteCount - 1].redrawOverlaps((byte) 56);
        SceneView.sprites[SceneView.spriteCount - 2].redrawOverlaps((byte) 56);
        SceneView.sprites[SceneView.spriteCount - 3].redrawOverlaps((byte) 56);
        SceneView.spriteCount -= 3;
        this.paused2 = false;

        dirtySlots = false;
        SceneView.changed = true;
        AppState.busy = true;
        popState();

        if (currentState == 9) {
            canvasView.setSelected(SceneView.selected);
        }
        SceneView.compactSprites();
        resumeTimers();
        clearLevelFlag();
    }

    public final void handleLetterEntry() {
        if (this.updatePlaying()) {
            return;
        }

        if (this.isFlagSet(63)) {
            this.setSlotPaused(22, false);
        }

        updateSlots();
        if (!activeRound && !paused2) {
            moveSprites();
        }

        // after a backspace, put the entry's text back
        if (backspacePending) {
            TextInput entry;
            if (getLevelStep() != 24) {
                entry = (TextInput) SceneView.sprites[0];
            } else {
                entry = (TextInput) SceneView.sprites[labelLength];
            }

            entry.setText(entry.inputText);
            backspacePending = false;
        }

        if (this.isFlagSet(59)) {
            this.cardValue = bestTimes[this.findSlotIndex(22)];
            System.out.println("DoLnEnterSeries");
            TextInput entry;
            if (getLevelStep() == 24) {
                entry = (TextInput) SceneView.sprites[labelLength];
            } else {
                entry = (TextInput) SceneView.sprites[0];
            }

            seriesCharset = (new StringBuffer()).append(seriesCharset).append(entry.inputText).toString();
            TextInput.reset();
            changeState((byte) 10);
        }

        if (this.paused2 && this.isFlagSet(66)) {
            this.exitAnswerMode();
            changeState((byte) 4);
        }

        // backspace: remove the last entered letter and move the entry back one slot
        if (!this.paused2 && this.isFlagSet(14) && countC > 1 && !this.flagF) {
            TextInput entry;
            if (getLevelStep() != 24) {
                entry = (TextInput) SceneView.sprites[0];
            } else {
                entry = (TextInput) SceneView.sprites[labelLength];
            }
            Sprite sprite;
            if (getLevelStep() != 24) {
                sprite = SceneView.spriteAt(3 + letterOrder[countC - 1]);
            } else {
                sprite = SceneView.sprites[letterOrder[countC - 1]];
            }

            sprite.setImage(22);
            String removedText = SceneView.sprites[SceneView.spriteCount - 1].text;
            canvasView.removeLast();
            seriesCharset = seriesCharset.substring(0, seriesCharset.length() - 1);

            Sprite sprite1;
            if (getLevelStep() != 24) {
                sprite1 = SceneView.spriteAt(3 + letterOrder[countC - 2]);
            } else {
                sprite1 = SceneView.sprites[letterOrder[countC - 2]];
            }

            sprite1.setImage(34);
            entry.attach(sprite1);
            entry.setText(removedText);

            backspacePending = true;
            this.flagF = true;
            --countC;
        }

        // confirm the current letter and move the entry to the next slot
        if (!this.paused2 && (this.isFlagSet(66) || this.isFlagSet(15) || this.isFlagSet(76))) {
            TextInput entry;
            if (this.getLevelStep() != 24) {
                entry = (TextInput) SceneView.sprites[0];
            } else {
                entry = (TextInput) SceneView.sprites[labelLength];
            }

            if (countC < labelLength) {
                this.flagF = false;
                if (entry.inputText.length() > 0) {
                    Sprite sprite;
                    if (this.getLevelStep() != 24) {
                        sprite = SceneView.spriteAt(3 + letterOrder[countC - 1]);
                    } else {
                        sprite = SceneView.sprites[letterOrder[countC - 1]];
                    }

                    sprite.setImage(22);
                    Sprite sprite1 = spriteFactory.createLabel(sprite, (byte) 0, entry.inputText, entry.fontId);
                    canvasView.addWidget(sprite1);
                    seriesCharset = (new StringBuffer()).append(seriesCharset).append(entry.inputText).toString();
                    Sprite nextCell;
                    if (this.getLevelStep() != 24) {
                        nextCell = SceneView.spriteAt(3 + letterOrder[countC]);
                    } else {
                        nextCell = SceneView.sprites[letterOrder[countC]];
                    }

                    nextCell.setImage(34);
                    entry.attach(nextCell);
                    ++countC;
                }
            } else if (entry.inputText.length() > 0) {
                this.setFlag(59);
                this.handleLetterEntry();
                return;
            }
        }

        if (this.isFlagSet(67)) {
            if (paused2) {
                this.exitAnswerMode();
                setCursor(1, 66, 7, 67);
                this.setCursorIndex(66);
            } else {
                this.enterAnswerMode();
            }
        }
    }

    public final void showIntro() {
        paused2 = false;
        if (labelLength < 4 && !flagFalse) {
            showMenu(69, 1, (byte) 11, 7, (byte) 4, 18);
        } else {
            flagFalse = true;
        }
    }

    public final void skipIntro() {
        if (labelLength < 4 && !flagFalse) {
            handleCommonInput();
        } else {
            changeState((byte) 11);
        }
    }

    /** Builds the result screen: places the entered letters, counts the mistakes and starts the reveal animation. */
    public final void checkAnswer() {
        stopAllTimers();
        canvasView.clearWidgets();
        resetSlots();
        // put each entered letter into its slot; empty slots show '_'
        char[] chars = new char[letterOrder.length];
        for (int i = 0; i < seriesCharset.length(); ++i) {
            chars[letterOrder[i]] = seriesCharset.charAt(i);
        }
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '\u0000') {
                chars[i] = '_';
            }
        }
        seriesCharset = new String(chars);
        scoreLabel = spriteFactory.createCounter(new Rect(0, 0, 0, 0), (new StringBuffer()).append("").append(this.getTotalScore()).toString(), 5);
        addSlot(17, 0, -1);
        if (this.cardValue < ResourceData.getLimit(22)) {
            addSlot(1022, 50, -1);
            this.setSlotPaused(22, true);
        }

        addSlot(this.getLevelStep() + 2000, 150, -1);
        this.alarmLevel = 0;
        this.seriesCharset = this.seriesCharset.toUpperCase();
        for (int i = 0; i < this.labelLength; ++i) {
            if (this.seriesCharset.charAt(i) != statusText.charAt(i)) {
                ++this.alarmLevel;
            }
        }

        if (this.getLevelStep() != 24) {
            for (int i = 0; i <= this.canvasView.count() - 3; ++i) {
                if (this.seriesCharset.length() > i) {
                    Sprite letter = spriteFactory.createLabel(SceneView.spriteAt(i + 3), (byte) SceneView.labelStyle, this.seriesCharset.substring(i, i + 1), 2);
                    canvasView.addWidget(letter);
                }
            }
        } else {
            for (int i = 0; i < this.labelLength; ++i) {
                if (this.seriesCharset.length() > i) {
                    Sprite letter = spriteFactory.createLabel(SceneView.sprites[i], (byte) 0, this.seriesCharset.substring(i, i + 1), 2);
                    canvasView.addWidget(letter);
                }
            }
        }

        this.bonusRound = true;

        setCursor(1, 66, -1, -1);
        setCursorIndex(66);
        this.timerId = this.addTimer(100, 45, true);
        this.intArrayA = new int[this.labelLength];

        // one hidden score label per letter
        for (int i = 0; i < this.labelLength; ++i) {
            this.intArrayA[i] = -1;
            Sprite scoreText;
            (scoreText = spriteFactory.createText(0, -20, 0, 0, (byte) 0, 0, 7)).visible = false;
            canvasView.addWidget(scoreText);
        }

        // four highlight frames, reused by correct letters
        for (int i = 0; i < 4; ++i) {
            canvasView.addWidget(new ButtonSprite(new Rect(0, 0, 1, 1)));
            ((ButtonSprite) SceneView.sprites[SceneView.spriteCount - 1]).setColors(65280, 16777215);
        }

        this.intArrayA[0] = 0;

        (new StringBuffer()).append("SCORE: ").append(this.getTotalScore()).toString();
        canvasView.addWidget(this.scoreLabel);

        this.initGridSprites();

        this.clearTimerFlag(this.timerId);
    }

    /** Shows and animates the time bonus label. */
    private final void awardTimeBonus(Sprite target) {
        if ((this.attemptsLeft > 0 || this.attemptsLeft == 0 && this.labelLength > 3) && !this.blinking && this.cardValue < ResourceData.getLimit(22) - 2) {
            Sprite bonusText = SceneView.sprites[0 + (this.getLevelStep() == 24 ? this.labelLength : 0) + this.seriesCharset.length()];
            short[] baseOffsets = ResourceData.getOffsets(22, 0, 0);
            if (this.isVisible((byte) 22) && bestTimes[this.findSlotIndex(22)] < ResourceData.getLimit(22) - 2) {
                this.setSlotPaused(22, false);
                bonusText.setText((new StringBuffer()).append("").append((9 - this.cardValue) * bonusValues[difficulty]).toString());
                score += (9 - this.cardValue) * bonusValues[difficulty];
                this.scoreLabel.setCounterValue(this.getTotalScore());

                short[] stepOffsets = ResourceData.getOffsets(31, 0, 0);
                bonusText.moveBounds(baseOffsets[0] + stepOffsets[0], baseOffsets[1] + stepOffsets[1]);
                bonusText.setVisible(true);
                this.blinkTick = 0;
            } else if (blinkTick < ResourceData.getLimit(31)) {
                short[] stepOffsets = ResourceData.getOffsets(31, this.blinkTick, 0);
                bonusText.moveBounds(baseOffsets[0] + stepOffsets[0], baseOffsets[1] + stepOffsets[1]);
            }

            if (++this.blinkTick < ResourceData.getLimit(31)) {
                this.blinking = true;
                return;
            }

            bonusText.setVisible(false);
        }
    }

    /** Advances the reveal animation of every letter: scores correct ones, costs an attempt for wrong ones. */
    private final void updateLetterStates() {
        this.blinking = false;

        for (int i = 0; i < this.labelLength; ++i) {
            if (intArrayA[i] >= 0) {
                this.blinking = true;
                Sprite cell = this.getLevelStep() == 24 ? SceneView.sprites[i] : SceneView.spriteAt(i + 3);
                this.errorCount = 0;

                if (intArrayA[i] == 0) {
                    cell.setImage(34);
                } else if (intArrayA[i] == 1) {
                    if (i < this.seriesCharset.length() && this.statusText.charAt(i) == this.seriesCharset.toUpperCase().charAt(i)) {
                        if (alarmCounter != 0) {
                            stopMidi();
                            playMidi(16, true);
                        }

                        cell.setImage(38);
                        int deltaScore;

                        if (i < 7) {
                            deltaScore = bonusTableA[difficulty];
                        } else if (i < 12) {
                            deltaScore = levelScores[difficulty];
                        } else {
                            deltaScore = bonusScores2[difficulty];
                        }

                        score += deltaScore;

                        this.scoreLabel.setCounterValue(this.getTotalScore());

                        Sprite scoreText = SceneView.sprites[i + (this.getLevelStep() == 24 ? this.labelLength : 0) + this.seriesCharset.length()];
                        scoreText.setText((new StringBuffer()).append("").append(deltaScore).toString());
                        short[] offsets = ResourceData.getOffsets(31, 0, 0);
                        scoreText.moveBounds(cell.bounds.x + offsets[0], cell.bounds.y + offsets[1]);
                        scoreText.setVisible(true);
                        scoreText.bounds.setFrom(cell.bounds, false);
                        // put a free highlight frame around the cell
                        int back = 2;
                        ButtonSprite frame;
                        while (back <= 5) {
                            frame = (ButtonSprite) SceneView.sprites[SceneView.spriteCount - back];
                            if (frame.idle) {
                                frame.bounds = new Rect(cell.bounds);
                                frame.bounds.grow(5, 5);
                                frame.idle = false;
                                frame.lit = true;
                                break;
                            }
                            ++back;
                        }
                    } else {
                        if (alarmCounter != 0) {
                            stopMidi();
                            playMidi(15, true);
                        }

                        ++this.errorCount;
                        cell.setImage(39);
                        if (this.attemptsLeft < 3 && this.attemptsLeft >= 0) {
                            SceneView.spriteAt(this.attemptsLeft).setImage(37);
                        }

                        --this.attemptsLeft;
                        if (this.attemptsLeft >= 0) {
                            SceneView.spriteAt(this.attemptsLeft).setImage(37);
                        }

                        this.bonusRound = false;
                        addSprite(cell);
                        if (this.seriesCharset.length() > i) {
                            addSprite(SceneView.sprites[i + (this.getLevelStep() == 24 ? this.labelLength : 0)]);
                        }
                    }

                } else if (cell.imageIndex == 38) {
                    // correct letter: move its score label along the offset table, then hide it
                    if (intArrayA[i] - 1 < ResourceData.getLimit(31)) {
                        short[] offsets = ResourceData.getOffsets(31, intArrayA[i] - 1, 0);
                        SceneView.sprites[i + (this.getLevelStep() == 24 ? this.labelLength : 0) + this.seriesCharset.length()].moveBounds(cell.bounds.x + offsets[0], cell.bounds.y + offsets[1]);
                        SceneView.sprites[i + (this.getLevelStep() == 24 ? this.labelLength : 0) + this.seriesCharset.length()].bounds.setFrom(cell.bounds, false);
                    } else {
                        SceneView.sprites[i + (this.getLevelStep() == 24 ? this.labelLength : 0) + this.seriesCharset.length()].setVisible(false);
                        intArrayA[i] = -1;
                    }
                } else {
                    // wrong letter: blink the lost attempt, then remove the letter
                    if (attemptsLeft >= 0) {
                        SceneView.spriteAt(this.attemptsLeft).setImage(intArrayA[i] % 2 == 0 ? 36 : 37);
                    }

                    if (intArrayA[i] >= ResourceData.getLimit(31)) {
                        removeSprite(cell);
                        if (this.seriesCharset.length() > i) {
                            removeSprite(SceneView.sprites[i + (this.getLevelStep() == 24 ? this.labelLength : 0)]);
                        }

                        if (this.attemptsLeft >= 0) {
                            SceneView.spriteAt(this.attemptsLeft).setImage(37);
                        }

                        intArrayA[i] = -1;
                    }
                }

                // start the next letter once this one reaches step 3
                if (intArrayA[i] == 3 && i < this.labelLength - 1) {
                    ++intArrayA[i + 1];
                }

                if (intArrayA[i] >= 0) {
                    ++intArrayA[i];
                }
            }
        }
    }

    /** Changes to the given state if the total score reached a milestone not yet earned. */
    public final boolean checkMilestones(byte milestone) {
        boolean reached = false;
        int idx;
        if (difficulty == 0) {
            for (idx = 0; idx < 3; ++idx) {
                if (getTotalScore() >= milestoneScores[idx] && (achievementBits & 1 << idx) == 0) {
                    this.activeIndex = 43;
                    changeState(milestone);
                    reached = true;
                }
            }
        } else if (difficulty == 1) {
            for (idx = 4; idx < 11; ++idx) {
                if (getTotalScore() >= 10000 * idx && (achievementBits & 1 << idx) == 0) {
                    this.activeIndex = 43;
                    changeState(milestone);
                    reached = true;
                }
            }
        } else {
            for (idx = 12; idx < 26; ++idx) {
                if (getTotalScore() >= 10000 * idx && (achievementBits & 1 << idx) == 0) {
                    this.activeIndex = 43;
                    changeState(milestone);
                    reached = true;
                }
            }
        }

        if (milestone == 17) {
            this.exitCode = this.activeIndex;
        } else if (milestone == 31) {
            this.menuState = this.activeIndex;
        }

        return reached;
    }
}
