import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen {
    private static int[][] cardTable = new int[15][5];
    public static final int[] levelScores = {180, 300, 330};
    public static final int[] bonusScores2 = {180, 300, 330};
    public static final int[] cellCoords;
    public static final int[] bonusScores;
    public static final int[] extraThresholds;
    public static final int[] pointCaps;
    public static int score;
    public static int pointsSecond;
    public static int totalPoints;
    public static boolean finalStage;
    public static int achievementBits;
    public static String statusText;
    public static byte difficulty;
    public static int labelLength;
    public static int attemptsLeft;
    public static int[] altStates;
    public static int[] cardFlags;
    public static int lastKey;
    public static boolean[] cellFlags;
    public static int bonusCounter2;
    public static int moveNumber;
    public static int levelDivisor;
    public static byte levelIndex;
    public static int animFrame;
    public static boolean bonusFlag;
    public static int boardType;
    public static int halfGridSize;
    public static int tempo;
    public static int extraUnits;
    public static int counter;
    public static int alarmLevel;
    public static int aiLevel;
    public static RecordStore dataStore;
    public static byte flagBits2;
    public static byte saveSlot;
    public static int[] cardPhases;
    public static int lastMenu;
    public static String pendingKey;
    public static String messageText;
    public static Widget spriteFactory;
    public static AppLifecycle canvasView;
    public static final Rect basePoint;
    public int[] pauseMenuItems = {12, 16, 17, 15, 14, 13};
    public int[] mainMenuItems = {21, 24, 23, 22};
    public int[] helpMenuItems = {25, 30, 29, 28, 27, 26};
    public int[] extrasMenuItems = {31, 34, 33, 32};
    public int[] optionsMenuItems = {35, 37, 38};
    public int[] menuSelections = {0, 0, 0, 0, 0, 0, 0};
    public int animStep3;
    public int[] activeIds = null;
    public int focusIndex2;
    public static boolean paused2;
    public byte lastInput;
    public static final String[] langCodes;
    public static int labelIndex;
    public Widget scoreLabel;
    public Widget triesLabel;
    public boolean bonusRound;
    public int direction;
    public int offsetY;
    public byte confirmScreen;
    public byte cancelScreen;
    public int firstPick;
    public int bottomAction;
    public boolean animating;
    public int exitCode;
    public boolean canFlip;
    private boolean editingVolume;
    private boolean choosingLanguage;
    private boolean volumeChanged;
    private int savedLanguage;
    public int displayedHint;
    private int savedVolume;
    public int cursorFrame;
    public int hintCount;
    public static int volumeLevel;

    /**
     * Shows a dialog. It stores the screens the keys lead to, rebuilds the widget list from
     * scratch and adds the slots for the layout. Layout 18 has no score label, while 40 and any
     * other value show the current total score. Dialogs 42 and 43 get no cursor and close on a
     * timer.
     */
    private final void showMessage(int dialogId, int firstPick, byte confirmScreen, int bottomAction, byte cancelScreen, int layout) {
        this.confirmScreen = confirmScreen;
        this.cancelScreen = cancelScreen;
        this.firstPick = firstPick;
        this.bottomAction = bottomAction;
        resetCursor();
        canvasView.clearWidgets();
        clearSlots();
        resetLabels();
        applyVolume();
        switch (layout) {
            case 18:
                addSlot(17, 150, -1);
                break;
            case 40:
                scoreLabel = spriteFactory.createText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 5);
                canvasView.addSprite(scoreLabel);
                addSlot(21, 150, -1);
                break;
            default:
                scoreLabel = spriteFactory.createText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 5);
                canvasView.addSprite(scoreLabel);
                addSlot(30, 150, -1);
                break;
        }
        // This is the dialog id passed in; for dialog 43 it differs from exitCode once setupDialog
        // has rewritten it.
        lastMenu = dialogId;
        // animating is a one-shot request cleared here, so only the next dialog shown uses slot 37
        // in place of slot 3.
        if (animating) {
            animating = false;
            addSlot(37, 150, -1);
        } else {
            addSlot(3, 150, -1);
        }
        if (dialogId != 43 && dialogId != 42) {
            // Confirm uses cursor slot 66 and cancel uses 67. A -1 pick hides that side, so
            // firstPick -1 with bottomAction 8 leaves only cancel.
            setCursor(firstPick, firstPick == -1 ? -1 : 66, bottomAction, bottomAction == -1 ? -1 : 67);
            setConfirmKey(firstPick == -1 ? -1 : 66);
            return;
        }
        // these dialogs close by themselves after a delay
        playMidi(10, true);
        setCursor(-1, -1, -1, -1);
        setConfirmKey(-1);
        setTimer(scaleDuration(2500, 63, false));
    }

    /**
     * Builds the dialog for exitCode. Several cases rewrite exitCode after showing, so each call
     * shows one dialog and leaves the id of the next one in the chain: 80 then 167 then 82, and 84
     * then 182 then 85.
     */
    public final void setupDialog() {
        int state = this.exitCode;
        Widget.dialogStyle = 0;
        // dialogs 86..96 share one layout
        if (this.exitCode >= 86 && this.exitCode < 97) {
            state = 86;
        }
        switch (state) {
            case 43:
                {
                    Widget.dialogStyle = 2;
                    // dialogId keeps 43, so showMessage treats this as a self-closing dialog,
                    // while exitCode is switched below to the dialog that follows.
                    int dialogId = this.exitCode;
                    int nextScreen = 17;
                    // pointsSecond is clamped to the cap of the current difficulty. Reaching it
                    // ends that difficulty, and the follow-up depends on score and, at difficulty
                    // 2, on totalPoints of at least 50000.
                    if (pointsSecond >= pointCaps[difficulty - 1]) {
                        pointsSecond = pointCaps[difficulty - 1];
                        if (difficulty == 1) {
                            if (score < cellCoords[1]) {
                                this.exitCode = 191;
                            } else {
                                this.exitCode = 80;
                            }
                        } else if (difficulty == 2) {
                            if (score >= cellCoords[2] && totalPoints >= 50000) {
                                this.exitCode = 84;
                            } else {
                                this.exitCode = 83;
                            }
                        }
                    } else if (bonusCounter2 < 0) {
                        this.exitCode = 100;
                        playMidi(7, true);
                    } else if (animFrame < bonusScores[levelIndex]) {
                        startLevel();
                        nextScreen = 15;
                    } else if (levelIndex < bonusScores.length - 1) {
                        this.exitCode = 72;
                        nextScreen = 17;
                    } else {
                        this.exitCode = 101;
                        nextScreen = 17;
                    }
                    pendingKey = "#";
                    // unlock the first achievement of this difficulty that is not yet earned
                    int textId = 0;
                    if (difficulty == 0) {
                        for (int bit = 0; bit < 3; bit++) {
                            if ((achievementBits & 1 << bit) == 0) {
                                achievementBits |= 1 << bit;
                                textId = 156 + bit;
                                break;
                            }
                        }
                    } else {
                        if (difficulty == 1) {
                            int bit = 4;
                            // This loop returns on both exits, so difficulty 1 never reaches the
                            // loop over bits 12..25.
                            while (true) {
                                if (bit >= 11) {
                                    messageText = Resources.getString(textId);
                                    showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 40);
                                    return;
                                }
                                if ((achievementBits & 1 << bit) == 0) {
                                    achievementBits |= 1 << bit;
                                    textId = 156 + bit;
                                    messageText = Resources.getString(textId);
                                    showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 40);
                                    return;
                                }
                                bit++;
                            }
                        }
                        for (int bit = 12; bit < 26; bit++) {
                            if ((achievementBits & 1 << bit) == 0) {
                                achievementBits |= 1 << bit;
                                textId = 156 + bit;
                                break;
                            }
                        }
                    }
                    messageText = Resources.getString(textId);
                    showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 40);
                    return;
                }
            case 72:
                // levelIndex is advanced before startLevel, so the level started is the new one.
                levelIndex++;
                startLevel();
                Widget.dialogStyle = 5;
                showMessage(72, 4, (byte) 15, 5, (byte) 14, 40);
                return;
            case 74:
            case 75:
            case 76:
                showMessage(this.exitCode, 1, (byte) 15, 7, (byte) 4, 40);
                return;
            case 80:
                // The dialog is shown first and exitCode moves on afterwards, so the next
                // setupDialog call builds dialog 167.
                showMessage(this.exitCode, 1, (byte) 17, -1, (byte) -1, 40);
                this.exitCode = 167;
                return;
            case 82:
                showMessage(this.exitCode, 1, (byte) 4, -1, (byte) -1, 40);
                difficulty++;
                // The mask 5 keeps only the flag values 1 and 4 and clears all others; value 4 is
                // the one updateIntroDialog tests.
                flagBits2 &= 5;
                return;
            case 83:
                showMessage(this.exitCode, 1, (byte) 4, -1, (byte) -1, 40);
                return;
            case 84:
                showMessage(this.exitCode, 1, (byte) 17, -1, (byte) -1, 40);
                this.exitCode = 182;
                return;
            case 85:
                playMidi(8, true);
                showMessage(this.exitCode, 1, (byte) 4, -1, (byte) -1, 40);
                break;
            case 86:
                Widget.dialogStyle = 3;
                showMessage(this.exitCode, 1, (byte) 15, 7, (byte) 4, 40);
                return;
            case 99:
            case 103:
                // When levelDivisor is above 5 or bonusFlag is already set, no dialog is shown.
                // Only confirmScreen is set, and updateDialog switches straight to it.
                if (levelDivisor <= 5 && !bonusFlag) {
                    showMessage(this.exitCode, 1, (byte) 16, 7, (byte) 4, 40);
                    return;
                }
                confirmScreen = 16;
                return;
            case 100:
                Widget.dialogStyle = 4;
                playMidi(7, true);
                showMessage(100, 4, (byte) 14, 5, (byte) 4, 40);
                return;
            case 101:
                playMidi(9, true);
                showMessage(this.exitCode, 1, (byte) 14, 7, (byte) 4, 40);
                return;
            case 102:
                if (levelDivisor <= 5 && !bonusFlag) {
                    showMessage(this.exitCode, 1, (byte) 15, 7, (byte) 4, 40);
                    return;
                }
                confirmScreen = 15;
                return;
            case 104:
                playMidi(3, true);
                Widget.dialogStyle = 5;
                showMessage(this.exitCode, -1, (byte) -1, 7, (byte) 4, 40);
                return;
            case 167:
                Widget.dialogStyle = 2;
                showMessage(this.exitCode, -1, (byte) -1, 8, (byte) 17, 40);
                playMidi(10, true);
                // 0x800 is bit 11, which lies outside all three ranges the dialog 43 code picks
                // from.
                achievementBits |= 0x800;
                this.exitCode = 82;
                return;
            case 182:
                Widget.dialogStyle = 2;
                showMessage(this.exitCode, -1, (byte) -1, 8, (byte) 17, 40);
                playMidi(10, true);
                achievementBits |= 0x800;
                finalStage = true;
                this.exitCode = 85;
                return;
            case 191:
                showMessage(this.exitCode, 1, (byte) 4, -1, (byte) -1, 40);
                return;
            default:
                break;
        }
    }

    public final void updateDialog() {
        // Uses the same test as setupDialog for 99, 102 and 103. Dialogs skipped there are left at
        // once for confirmScreen, and bonusFlag is set so later ones are skipped too.
        if (exitCode != 99 && exitCode != 102 && exitCode != 103 || levelDivisor <= 5 && !bonusFlag) {
            // Dialog 104 lets flags 1 and 2 choose difficulty 1 or 2 before going to screen 14.
            if (exitCode == 104 && !paused2) {
                if (isFlagSet(1)) {
                    difficulty = 1;
                    switchScreen((byte) 14);
                    return;
                }
                if (isFlagSet(2)) {
                    difficulty = 2;
                    switchScreen((byte) 14);
                    return;
                }
            }
            handleDialogKeys();
            return;
        }
        switchScreen(confirmScreen);
        bonusFlag = true;
    }

    /**
     * Shared key handling for dialogs. Confirm is flag 66 or 76 and cancel is flag 67, and both
     * act only while slot 3 or 37 is visible.
     */
    public final void handleDialogKeys() {
        // Cursor and confirm key are set again when flag 63 is raised or when coming back from
        // screen 32 outside answer mode.
        if (isFlagSet(63) || previousScreen == 32 && !paused2) {
            setCursor(firstPick, firstPick == -1 ? -1 : 66, bottomAction, bottomAction == -1 ? -1 : 67);
            setConfirmKey(firstPick == -1 ? -1 : 66);
        }
        if (isVisible((byte) 3) || isVisible((byte) 37)) {
            if (isFlagSet(66) || isFlagSet(76)) {
                if (paused2) {
                    exitAnswerMode();
                    switchScreen((byte) 4);
                } else if (confirmScreen != -1) {
                    setSlotPaused(3, false);
                    setSlotPaused(37, false);
                }
            }
            if (isFlagSet(67) && cancelScreen != -1) {
                if (paused2) {
                    exitAnswerMode();
                } else if (cancelScreen == 4 && AppLifecycle.gameMode == 7) {
                    resumeGame();
                } else {
                    switchScreen(cancelScreen);
                }
            }
        }
        handleKeys();
    }

    /**
     * Each menu stores its focused item in menuSelections at index animStep3: 3 for main, 4 for
     * options, 5 for help and 6 for extras. menuSelections has 7 entries, so these must stay below
     * 7.
     */
    public final void setupMainMenu() {
        playMidi(14, true);
        canvasView.clearWidgets();
        clearSlots();
        Resources.releaseImages();
        resetCursor();
        activeIds = mainMenuItems;
        animStep3 = 3;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        addSlot(3, 150, -1);
        setSlotPaused(3, true);
        setConfirmKey(76);
        setCursor(6, 76, 3, 67);
        // canFlip starts a game straight away, once, when the main menu is entered from screen 3.
        if (canFlip && previousScreen == 3) {
            canFlip = false;
            startGame(true);
        }
    }

    public final void updateMainMenu() {
        if (!paused2) {
            playMidi(14, true);
        }
        navigateMenu();
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (!paused2 && isFlagSet(67)) {
            switchScreen((byte) 3);
        }
        if (isFlagSet(76)) {
            menuSelections[animStep3] = focusIndex2;
            switch (focusIndex2) {
                case 0:
                    switchScreen((byte) 27);
                    return;
                case 1:
                    startGame(false);
                    return;
                case 2:
                    stopMidi();
                    queueAction(124, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 3:
                    switchScreen((byte) 26);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupExtrasMenu() {
        playMidi(14, true);
        canvasView.clearWidgets();
        clearSlots();
        Resources.releaseImages();
        resetCursor();
        activeIds = extrasMenuItems;
        animStep3 = 6;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        setConfirmKey(76);
        setCursor(6, 76, 3, 67);
    }

    public final void updateExtrasMenu() {
        navigateMenu();
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (!paused2) {
            playMidi(14, true);
        }
        if (!paused2 && isFlagSet(67)) {
            switchScreen((byte) 19);
        }
        if (isFlagSet(76)) {
            menuSelections[animStep3] = focusIndex2;
            // Music stops before the focus is handled, even for a focus with no case.
            stopMidi();
            switch (focusIndex2) {
                case 0:
                    queueAction(120, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 1:
                    queueAction(123, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 2:
                    queueAction(122, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 3:
                    queueAction(121, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupHelpMenu() {
        playMidi(14, true);
        canvasView.clearWidgets();
        clearSlots();
        Resources.releaseImages();
        resetCursor();
        activeIds = helpMenuItems;
        animStep3 = 5;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        setConfirmKey(76);
        setCursor(6, 76, 3, 67);
    }

    public final void updateHelpMenu() {
        navigateMenu();
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (!paused2) {
            playMidi(14, true);
        }
        if (!paused2 && isFlagSet(67)) {
            switchScreen((byte) 19);
        }
        if (isFlagSet(76)) {
            menuSelections[animStep3] = focusIndex2;
            stopMidi();
            switch (focusIndex2) {
                case 0:
                    queueAction(114, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 1:
                    queueAction(119, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 2:
                    queueAction(118, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 3:
                    queueAction(117, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 4:
                    queueAction(116, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    return;
                case 5:
                    queueAction(115, (byte) -1, (byte) -1, (byte) 3, currentScreen);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupOptionsMenu() {
        playMidi(14, true);
        canvasView.clearWidgets();
        clearSlots();
        resetCursor();
        activeIds = optionsMenuItems;
        animStep3 = 4;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        addSlot(3, 150, -1);
        setSlotPaused(3, true);
        Widget anchor = AppLifecycle.findWidget(1);
        // The arrows sit 2 pixels left and right of widget 1's text, treating its x as the centre
        // of that text.
        Widget leftArrow;
        (leftArrow = spriteFactory.createImage((short) 0, (short) 0, (short) 121, (byte) 0)).bounds
                .moveTo(anchor.bounds.x - measureText(Resources.getString(anchor.textId), anchor.font) / 2 - leftArrow.bounds.getWidth() - 2, anchor.bounds.y);
        leftArrow.setActive(false);
        // Left arrow, right arrow, volume bar and language label are added in this order right
        // after clearWidgets. updateOptionsMenu reaches them as AppLifecycle.widgets[0] to [3], so
        // this order must stay.
        canvasView.addSprite(leftArrow);
        Widget rightArrow;
        (rightArrow = spriteFactory.createImage((short) 0, (short) 0, (short) 122, (byte) 0)).bounds
                .moveTo(anchor.bounds.x + measureText(Resources.getString(anchor.textId), anchor.font) / 2 + 2, anchor.bounds.y);
        rightArrow.setActive(false);
        canvasView.addSprite(rightArrow);
        // value is volumeLevel times 25, so levels 0..4 map to 0..100; for example, level 3 gives
        // 75. The bar is placed in basePoint and raised by its own height plus 4.
        Widget volumeBar;
        (volumeBar = spriteFactory.createBar(0, 0, 21, 8, (byte) 0, (byte) 2)).value = (short) (volumeLevel * 25);
        volumeBar.bounds.centerIn(basePoint, false);
        volumeBar.bounds.placeIn(basePoint);
        volumeBar.bounds.translate(0, -volumeBar.bounds.getHeight() - 4);
        volumeBar.setActive(false);
        canvasView.addSprite(volumeBar);
        Widget languageLabel;
        (languageLabel = spriteFactory.createPreset(136)).selectable = false;
        canvasView.addSprite(languageLabel);
        editingVolume = false;
        choosingLanguage = false;
        setConfirmKey(76);
        setCursor(6, 76, 3, 67);
        AppLifecycle.optionValue = readOption(1);
        // savedLanguage is restored if language choice is cancelled with flag 72.
        savedLanguage = labelIndex;
        System.out.println(new StringBuffer().append("---------------").append(labelIndex).toString());
        // The prompt is a one-shot flag, cleared before dialog 47 opens.
        if (Flags.showPrompt) {
            Flags.showPrompt = false;
            openDialog(47, -1, -1, 8, 67);
        }
    }

    public final void updateOptionsMenu() {
        if (!editingVolume && !choosingLanguage && !paused2) {
            setConfirmKey(76);
            setCursor(6, 76, 3, 67);
        }
        if (!editingVolume) {
            // A cancelled volume edit is undone here on the next update: volumeLevel goes back to
            // the value saved when editing began.
            if (Flags.editCancelled) {
                Flags.editCancelled = false;
                volumeLevel = savedVolume;
                playMidi(14, true);
                volumeChanged = false;
            }
            // The music is stopped and started again only when the level really differs from the
            // saved one.
            if (volumeChanged) {
                if (volumeLevel != savedVolume) {
                    stopMidi();
                    playMidi(14, true);
                }
                volumeChanged = false;
            } else {
                playMidi(14, true);
            }
        }
        if (!paused2 && editingVolume) {
            // volume is edited in steps of 25 on a 0..4 scale
            if (isFlagSet(72)) {
                editingVolume = false;
                Flags.editCancelled = true;
                AppLifecycle.widgets[0].setActive(editingVolume);
                AppLifecycle.widgets[1].setActive(editingVolume);
                // displayedHint holds the level from when editing began, so the bar goes back to
                // it; for example, level 2 gives 2 * 100 / 4 = 50.
                AppLifecycle.widgets[2].setValue(displayedHint * 100 / 4);
                return;
            }
            if (isFlagSet(15)) {
                // The bar moves by 25 on every press, while volumeLevel is kept within 0..4.
                AppLifecycle.widgets[2].setValue(AppLifecycle.widgets[2].value + 25);
                if (volumeLevel < 4) {
                    volumeLevel++;
                    if (volumeLevel != savedVolume) {
                        volumeChanged = true;
                    } else {
                        volumeChanged = false;
                    }
                }
            }
            if (isFlagSet(14)) {
                AppLifecycle.widgets[2].setValue(AppLifecycle.widgets[2].value - 25);
                if (volumeLevel > 0) {
                    volumeLevel--;
                    if (volumeLevel != savedVolume) {
                        volumeChanged = true;
                    } else {
                        volumeChanged = false;
                    }
                }
                // Level 0 stops the music outright.
                if (volumeLevel == 0) {
                    stopMidi();
                }
            }
        } else if (!paused2 && choosingLanguage) {
            if (isFlagSet(72)) {
                labelIndex = savedLanguage;
                choosingLanguage = false;
                Flags.editCancelled = true;
                AppLifecycle.widgets[0].setActive(choosingLanguage);
                AppLifecycle.widgets[1].setActive(choosingLanguage);
                AppLifecycle.widgets[3].setEditing(choosingLanguage);
                return;
            }
            if (isFlagSet(15)) {
                // The language index wraps at both ends of langCodes.
                if (++labelIndex >= langCodes.length) {
                    labelIndex = 0;
                }
                AppLifecycle.widgets[3].sendEvent((byte) 56);
            }
            if (isFlagSet(14)) {
                if (--labelIndex < 0) {
                    labelIndex = langCodes.length - 1;
                }
                AppLifecycle.widgets[3].sendEvent((byte) 56);
            }
        } else if (!paused2 && isFlagSet(67)) {
            switchScreen((byte) 3);
        } else {
            navigateMenu();
        }
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (isVisible((byte) 1) && focusIndex2 == 0) {
            AppLifecycle.widgets[2].setActive(true);
        } else {
            AppLifecycle.widgets[2].setActive(false);
        }
        if (isVisible((byte) 1) && focusIndex2 == 2) {
            AppLifecycle.widgets[3].setActive(true);
        } else {
            AppLifecycle.widgets[3].setActive(false);
        }
        // Menu items act only while slot 3 is visible.
        if (isFlagSet(76) && isVisible((byte) 3)) {
            menuSelections[animStep3] = focusIndex2;
            switch (focusIndex2) {
                case 0:
                    if (isVisible((byte) 1)) {
                        editingVolume = !editingVolume;
                        if (editingVolume) {
                            Widget bar = AppLifecycle.widgets[2];
                            AppLifecycle.widgets[0].bounds
                                    .moveTo(bar.bounds.x - AppLifecycle.widgets[0].bounds.getWidth() - 6,
                                    bar.bounds.y + (bar.bounds.getHeight() - AppLifecycle.widgets[0].bounds.getHeight()) / 2);
                            AppLifecycle.widgets[1].bounds.moveTo(bar.bounds.right + 6, bar.bounds.y + (bar.bounds.getHeight() - AppLifecycle.widgets[0].bounds.getHeight()) / 2);
                            savedVolume = volumeLevel;
                            Flags.editCancelled = false;
                        } else if (volumeLevel != saveSlot) {
                            saveSlot = (byte) volumeLevel;
                            applyVolume();
                        }
                        AppLifecycle.widgets[0].setActive(editingVolume);
                        AppLifecycle.widgets[1].setActive(editingVolume);
                        setConfirmKey(76);
                        // While editing, the cancel key is 72 instead of 67.
                        setCursor(6, 76, 3, 72);
                        // On entering edit mode this records the starting level, which a cancel
                        // restores on the bar.
                        displayedHint = volumeLevel;
                        return;
                    }
                    break;
                case 1:
                    Widget.dialogStyle = 5;
                    openDialog(44, 4, 73, 5, 67);
                    return;
                case 2:
                    if (isVisible((byte) 1)) {
                        choosingLanguage = !choosingLanguage;
                        if (choosingLanguage) {
                            Widget label = AppLifecycle.widgets[3];
                            // The left arrow ends at x 20 and the right arrow starts 22 pixels
                            // inside the label's right edge. Both are centred on the label using
                            // the left arrow's height.
                            AppLifecycle.widgets[0].bounds.moveTo(20 - AppLifecycle.widgets[0].bounds.getWidth(), label.bounds.y + (label.bounds.getHeight() - AppLifecycle.widgets[0].bounds.getHeight()) / 2);
                            AppLifecycle.widgets[1].bounds.moveTo(label.bounds.right - 20 - 2, label.bounds.y + (label.bounds.getHeight() - AppLifecycle.widgets[0].bounds.getHeight()) / 2);
                            setConfirmKey(76);
                            setCursor(6, 76, 3, 72);
                        } else if (labelIndex != savedLanguage) {
                            pendingKey = "%";
                            messageText = langCodes[labelIndex];
                            openDialog(46, 4, 75, 5, 67);
                        }
                        AppLifecycle.widgets[0].setActive(choosingLanguage);
                        AppLifecycle.widgets[1].setActive(choosingLanguage);
                        AppLifecycle.widgets[3].setEditing(choosingLanguage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupIntroDialog() {
        Flags.restartPending = false;
        playMidi(2, true);
        animating = true;
        // lastInput keeps the screen the intro was opened from.
        lastInput = currentScreen;
        showMessage(108, 1, (byte) 30, 7, (byte) 4, 88);
    }

    public final void updateIntroDialog() {
        if (Flags.replayMusic) {
            Flags.replayMusic = false;
            playMidi(2, true);
        }
        // Flag value 4 in flagBits2 skips the intro dialog and goes to screen 22.
        if ((flagBits2 & 4) == 0) {
            handleDialogKeys();
            return;
        }
        switchScreen((byte) 22);
    }

    public final void setupRestartDialog() {
        // When a restart is pending the message is not rebuilt; updateRestartDialog then clears
        // the flag and goes to screen 23.
        if (!Flags.restartPending) {
            counter = 3;
            boardType = 0;
            showMessage(70, 9, (byte) 23, 7, (byte) 4, 88);
        }
        animateDialog();
    }

    public final void updateRestartDialog() {
        if (Flags.restartPending) {
            Flags.restartPending = false;
            switchScreen((byte) 23);
            return;
        }
        handleDialogKeys();
    }

    public final void setupBoard() {
        // The music starts only for an even, non-zero boardType.
        if ((boardType & 1) == 0 && boardType != 0) {
            playMidi(6, true);
        }
        resetCursor();
        canvasView.clearWidgets();
        clearSlots();
        scoreLabel = spriteFactory.createText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 5);
        canvasView.addSprite(scoreLabel);
        addSlot(30, 0, -1);
        // Board types share slot ids in pairs: boardType 0 and 1 give slot 25, and 2 and 3 give
        // slot 26.
        addSlot((byte) (25 + (boardType >> 1)), 100, -1);
        addSlot(22, computeTileScore('P', halfGridSize, tempo, 2000, 10000), -1);
        // Slot 29 is shown twice. The position is set with moveSlot before each addSlot, and the
        // second copy goes under id 1029 at x 430.
        moveSlot(29, (short) 330, (short) 30);
        addSlot(29, 1, -1);
        moveSlot(1029, (short) 430, (short) 30);
        addSlot(29, 1, 1029);
        setSlotPaused(29, true);
        setSlotPaused(1029, true);
        initQuadSprites();
        Widget firstPanel;
        (firstPanel = spriteFactory.createPanel(0, 0, 1, 1, (byte) 0, 0, 4)).selectable = false;
        canvasView.addSprite(firstPanel);
        Widget secondPanel;
        (secondPanel = spriteFactory.createPanel(0, 0, 1, 1, (byte) 0, 0, 4)).selectable = false;
        canvasView.addSprite(secondPanel);
        // Each cast below reaches the ShapeWidget just added at index widgetCount - 1, so it must
        // directly follow its addSprite.
        canvasView.addSprite(new ShapeWidget(new Rect(0, 0, 1, 1)));
        ((ShapeWidget) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).setColors(255, 16777215);
        canvasView.addSprite(new ShapeWidget(new Rect(0, 0, 1, 1), 50));
        ((ShapeWidget) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).setColors(255, 16777215);
        ((ShapeWidget) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).step = 20;
        canvasView.addSprite(new ShapeWidget(new Rect(0, 0, 1, 1), 50));
        ((ShapeWidget) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).setColors(255, 16777215);
        ((ShapeWidget) AppLifecycle.widgets[AppLifecycle.widgetCount - 1]).step = 20;
        triesLabel = spriteFactory.createText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(extraUnits).toString(), 3);
        new StringBuffer().append("Tries left: ").append(extraUnits).toString();
        canvasView.addSprite(triesLabel);
        addSlot(35, -1, -1);
        addSlot(32, 150, -1);
        setSlotPaused(32, true);
        setCursor(6, 66, 7, 67);
        setConfirmKey(76);
        paused2 = false;
        bonusRound = true;
        alarmLevel = 0;
    }
}
