import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen {
    private static int[][] valueTable = new int[15][5];
    public static int pendingValue = 0;
    private static long timestamp;
    public static final int[] BONUS_THRESHOLDS = {180, 300, 330};
    public static final int[] SCORE_THRESHOLDS;
    public static final int[] CELL_COORDS;
    public static final int[] POINT_THRESHOLDS;
    public static final int[] BONUS_SPANS;
    public static int score;
    public static int pointsSecond;
    public static int totalPoints;
    public static boolean finalStage;
    public static int achievementBits;
    public static byte difficulty;
    public static int labelLength;
    public static int[] altFrames;
    public static int[] altStates;
    public static int[] cardFlags;
    public static int lastKey;
    public static boolean[] cellFlags;
    public static byte levelIndex;
    public static int animFrame;
    public static int counter;
    public static RecordStore recordStore;
    public static int menuIndex;
    public static byte flagBits2;
    public static byte saveSlot;
    public static GameUtil currentGame;
    public static int lastMenu;
    public static String pendingKey;
    public static String messageText;
    public static int attemptCount;
    public static Widget spriteFactory;
    public static AppLifecycle canvasView;
    public Resources assets = null;
    public static final Rect basePoint;
    public int[] mainMenuItems = {12, 16, 17, 15, 14, 13};
    public int[] resultMenuItems = {18, 20, 19};
    public int[] extraMenuItems = {35, 37, 38};
    public int[] choices = {0, 0, 0, 0, 0, 0, 0};
    public int animStep3;
    public static boolean needsRedraw;
    public int[] activeIds = null;
    public int focusIndex2;
    public static boolean paused2;
    public int hoverIndex;
    public int focusIndex;
    public int animTicks;
    public int idleTicks;
    public ResourcePack drawer;
    public static final String[] langCodes;
    public int frameLimit;
    public static Image backdrop;
    public static int labelIndex;
    public boolean autoRepeat;
    private boolean hintPending;
    public static int[][] grid;
    public static int gridIndex;
    private byte popupLeft;
    private byte popupSlot;
    private byte popupRight;
    private byte popupReturnState;
    private int holdTicks;
    private int activeIndex;
    public int animStep2;
    public byte subState;
    public int exitCode;
    private int holdCount;
    public int cursorFrame;
    public int startX;
    public int progressPercent;
    public static SoundClip[] midiSources;
    public static int[] midiVolumes;
    public static int alarmCounter;

    public final void setCursor(int cursorX, int cursorZ, int cursorY, int flags) {
        AppLifecycle.cursorX = cursorX;
        AppLifecycle.cursorY = cursorY;
        AppLifecycle.cursorZ = cursorZ;
        AppLifecycle.flags = flags;
        AppLifecycle.redraw = true;
        AppLifecycle.update = true;
        AppLifecycle.busy = false;
        // cursorX and cursorY both -1 means no cursor, and then no cursorMode is chosen below.
        if (cursorX == -1 && cursorY == -1) {
            AppLifecycle.clear = true;
        } else {
            AppLifecycle.clear = false;
        }

        byte state = this.currentState;
        // While an overlay is shown, the cursor mode follows the state underneath it.
        if (AppState.overlayActive) {
            state = previousState;
        }

        if (!AppLifecycle.clear) {

            switch (state) {
                case 3:
                case 4:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                    AppLifecycle.cursorMode = 84;
                    return;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    AppLifecycle.cursorMode = 83;
                    return;
                case 21:
                case 22:
                case 23:
                case 24:
                case 31:
                    AppLifecycle.cursorMode = 82;
                    return;
                case 30:
                    // In state 30 the mode comes from subState. Any other sub-state leaves
                    // cursorMode as it was.
                    switch (subState) {
                        case 6:
                            AppLifecycle.cursorMode = 81;
                            break;
                        case 14:
                            AppLifecycle.cursorMode = 83;
                            break;
                        case 22:
                            AppLifecycle.cursorMode = 82;
                            break;
                    }

                    return;
                default:
                    if (Resources.images[81] != null) {
                        AppLifecycle.cursorMode = 81;
                        return;
                    }

                    if (Resources.images[81] != null) {
                        AppLifecycle.cursorMode = 83;
                        return;
                    }

                    if (Resources.images[81] != null) {
                        AppLifecycle.cursorMode = 82;
                    }
            }

        }
    }

    public final void setCursorIndex(int index) {
        AppLifecycle.index = index;
        AppLifecycle.redraw = true;
        AppLifecycle.update = true;
        AppLifecycle.busy = false;

        byte state = this.currentState;
        if (AppState.overlayActive) {
            state = previousState;
        }

        switch (state) {
            case 3:
            case 4:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
            case 27:
                AppLifecycle.cursorMode = 84;
                return;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                AppLifecycle.cursorMode = 83;
                return;
            case 21:
            case 22:
            case 23:
            case 24:
                AppLifecycle.cursorMode = 82;
                return;
            case 30:
                if (Resources.images[81] != null) {
                    AppLifecycle.cursorMode = 81;
                    return;
                }

                if (Resources.images[83] != null) {
                    AppLifecycle.cursorMode = 83;
                    return;
                }

                AppLifecycle.cursorMode = 82;
                return;
            default:
                if (Resources.images[81] != null) {
                    AppLifecycle.cursorMode = 81;
                    return;
                }

                if (Resources.images[81] != null) {
                    AppLifecycle.cursorMode = 83;
                    return;
                }

                if (Resources.images[81] != null) {
                    AppLifecycle.cursorMode = 82;
                }
        }
    }

    public static final void pushState() {
        // The save stack is allocated on the first push. stackTop starts at -1 so that push lands
        // in slot 0.
        if (AppLifecycle.savedCursorX == null) {
            AppLifecycle.savedCursorX = new int[3];
            AppLifecycle.savedCursorY = new int[3];
            AppLifecycle.savedCursorZ = new int[3];
            AppLifecycle.savedFlags = new int[3];
            AppLifecycle.savedIndex = new int[3];
            AppLifecycle.stackTop = -1;
        }

        // The stack holds at most three entries; the top one is overwritten when full
        if (AppLifecycle.stackTop < 2) {
            AppLifecycle.stackTop++;
        }

        AppLifecycle.savedCursorX[AppLifecycle.stackTop] = AppLifecycle.cursorX;
        AppLifecycle.savedCursorY[AppLifecycle.stackTop] = AppLifecycle.cursorY;
        AppLifecycle.savedCursorZ[AppLifecycle.stackTop] = AppLifecycle.cursorZ;
        AppLifecycle.savedFlags[AppLifecycle.stackTop] = AppLifecycle.flags;
        AppLifecycle.savedIndex[AppLifecycle.stackTop] = AppLifecycle.index;
    }

    public final void popState() {
        // Arguments follow setCursor's order of x, z, y, flags. The index is read at the current
        // top before stackTop is decremented, so each call must match an earlier pushState.
        setCursor(AppLifecycle.savedCursorX[AppLifecycle.stackTop],
                  AppLifecycle.savedCursorZ[AppLifecycle.stackTop],
                  AppLifecycle.savedCursorY[AppLifecycle.stackTop],
                  AppLifecycle.savedFlags[AppLifecycle.stackTop]);
        setCursorIndex(AppLifecycle.savedIndex[AppLifecycle.stackTop--]);
    }

    public final void handleKeys() {
        if (!paused2) {
            if (isFlagSet(15)) {
                setSlotReversed(1, true);
                setSlotPaused(1, false);
            }

            if (isFlagSet(14)) {
                setSlotReversed(1, false);
                setSlotPaused(1, false);
            }

            if (currentState == 4 && isFlagSet(67)) {
                enterState((byte) 3);
            }
        } else {
            handleBack();
            clearFlag(76);
        }
    }

    public final void handleBack() {
        if (findSlotIndex(3) == -10 || isVisible((byte) 3)) {
            // hoverIndex acts as the confirm flag, with 76 also confirming, and focusIndex as the
            // cancel flag. Both are set by openMenu.
            if (isFlagSet(hoverIndex) || isFlagSet(76)) {
                paused2 = false;
                // In state 3 the saved cursor is not restored on confirm.
                if (currentState != 3) {
                    popState();
                }

                setSlotPaused(3, false);
                switch (currentState) {
                    case 3:
                        backupScores();
                        saveScores();
                        AppLifecycle.dirty = true;
                        break;
                    case 25:
                        if (hoverIndex == 73) {
                            resetScores();
                            resetProgress();
                            saveScores();
                            openMenu(45, -1, -1, 8, 66);
                        } else if (hoverIndex == 75) {
                            // menuIndex is updated only when the pick differs from holdCount. The
                            // return below skips clearFlag(hoverIndex), and changeState(25)
                            // rebuilds the screen.
                            AppState.languageChanged = true;
                            assets.loadLanguage(labelIndex);
                            if (labelIndex != holdCount) {
                                menuIndex = labelIndex;
                            }

                            saveScores();
                            changeState((byte) 25);
                            return;
                        }
                }

                clearFlag(hoverIndex);
            } else if (isFlagSet(focusIndex)) {
                paused2 = false;
                setSlotPaused(3, false);
                switch (currentState) {
                    case 3:
                        exitAnswerMode();
                        break;
                    case 25:
                        popState();
                        // Cancelling restores the label index kept in holdCount, dropping the
                        // unconfirmed pick.
                        labelIndex = holdCount;
                        AppLifecycle.sprites[3].redrawOverlaps((byte) 56);
                        break;
                    default:
                        popState();
                }

                clearFlag(focusIndex);
            }

        }
    }

    public final void openMenu(int slot, int cursorX, int hover, int cursorY, int flag) {
        paused2 = true;
        // The old cursor is saved before any cursor field changes, so the popState in handleBack
        // restores the screen's own cursor.
        pushState();
        this.hoverIndex = hover;
        focusIndex = flag;
        lastMenu = slot;
        // hover is passed in the z position of setCursor.
        setCursor(cursorX, hover, cursorY, flag);
        if (cursorX != -1) {
            setCursorIndex(76);
        } else {
            setCursorIndex(-1);
        }

        setSlotPaused(3, false);
    }

    public final void initScreen() {
        canvasView.stopAll();
        assets.loadStep((byte) 3);
        resetProgress();
        // The loading budget in ticks is 5 × (level time + count) + 146. With a sum of 10 it is
        // 196.
        this.idleTicks = 5 * ((Resources.getLevelTime(-1) + Resources.getCount(1))) + 196 - 50;
        addTimer(0, 0, -1);
        Widget.clipBounds = new Rect(40, 110, 95, 114);

        for (int i = 0; i < AppLifecycle.widgetCounts[0]; ++i) {
            if (AppLifecycle.layers[0][i].imageIndex == 185) {
                canvasView.selectWidget(0, i);
                AppLifecycle.layers[0][i].clipped = true;
                startX = AppLifecycle.layers[0][i].bounds.x;
            }
        }

        AppState.loading = false;
    }

    public final void loadAudio() {
        if (AppState.interrupted) {
            AppState.loading = false;
            enterState((byte) 3);
        } else if (Resources.hasMusic()) {
            Widget progress = AppLifecycle.getWidget(0);
            // Each music call adds 5 ticks and each resource step below adds 1, so progressPercent
            // reaches 100 when animTicks meets idleTicks.
            this.animTicks += 5;
            this.progressPercent = this.animTicks * 100 / this.idleTicks;
            // The bar's x moves linearly from startX toward 35 as the percent grows. With startX 5
            // at 50 percent it sits at 5 + 30 × 50 / 100 = 20.
            progress.moveBounds((35 - startX) * this.progressPercent / 100 + startX, progress.bounds.y);
        } else if (Resources.isReady(2)) {
            Resources.statusBar.update();
            Widget progress = AppLifecycle.getWidget(0);
            assets.loadStep((byte) 2);
            ++this.animTicks;
            this.progressPercent = this.animTicks * 100 / this.idleTicks;
            progress.moveBounds((35 - startX) * this.progressPercent / 100 + startX, progress.bounds.y);
        } else {
            this.drawer = new ResourcePack("/snd.res", true);

            // 18 clips are read from the pack, so midiSources must already hold at least 18 slots.
            for (int i = 0; i < 18; ++i) {
                byte[] data = this.drawer.read(i);
                midiSources[i] = new SoundClip(data);
                midiSources[i].volume = 127;
            }

            // Five volume levels, index 0 to 4, the same range alarmCounter keeps in
            // updateSelection.
            midiVolumes = new int[]{0, 25, 50, 80, 127};
            Resources.loadAll();
            AppState.loading = false;
            enterState((byte) 2);
        }
    }

    public final void buildLayout() {
        assets.beginLoading();

        AppLifecycle.busy = true;
        while (assets.loadStep((byte) 1) != 10) ;

        Resources.setFlagValue(185, 0);
        Resources.setFlagValue(226, 0);
        Resources.setFlagValue(227, 0);
        Resources.setFlagValue(224, 0);
        Resources.setFlagValue(225, 0);

        Resources.setFlagValue(80, 0);
        Resources.setFlagValue(79, 0);
        Resources.setFlagValue(84, 0);

        canvasView.stopAll();
        resetSlots();
        createBackground();
        openSaveStore();
        alarmCounter = saveSlot;
        labelIndex = menuIndex;

        // updateSelection addresses sprites by position: 0 is the language row, 1 the volume bar,
        // and 2 and 3 the row markers. Keep this add order.
        Widget selector = spriteFactory.createSelector(this.frameLimit);
        selector.showNav = true;
        canvasView.addSprite(selector);
        canvasView.clearLayer(0);

        Widget volumeBar = spriteFactory.createBar(0, 0, 21, 8, (byte) 0, (byte) 2);
        volumeBar.bounds.clipTo(basePoint, false);
        // alarmCounter runs 0 to 4, so the bar shows 0, 25, 50, 75 or 100 percent.
        volumeBar.setPercent(alarmCounter * 100 / 4);
        volumeBar.bounds.shiftTo(0, this.frameLimit + 23);
        canvasView.addSprite(volumeBar);

        Widget firstIcon = spriteFactory.createImage((short) 0, (short) 0, (short) 226, (byte) 0);
        canvasView.addSprite(firstIcon);

        Widget secondIcon = spriteFactory.createImage((short) 0, (short) 0, (short) 227, (byte) 0);
        canvasView.addSprite(secondIcon);

        Widget topIcon = spriteFactory.createImage((short) 0, (short) 0, (short) 224, (byte) 0);
        topIcon.bounds.clipTo(basePoint, false);
        topIcon.bounds.shiftTo(0, this.frameLimit - topIcon.bounds.height() - 2 - 2);
        canvasView.addSprite(topIcon);

        Widget bottomIcon = spriteFactory.createImage((short) 0, (short) 0, (short) 225, (byte) 0);
        bottomIcon.bounds.clipTo(basePoint, false);
        bottomIcon.shiftBounds(0, this.frameLimit + 36 + 2 - 1);
        canvasView.addSprite(bottomIcon);

        AppLifecycle.update = true;
        setCursor(6, 18, -1, -1);
        setCursorIndex(18);
    }

    public final void createBackground() {

        backdrop = Image.createImage(128, 160);
        Graphics graphics;
        (graphics = backdrop.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(285567);
        graphics.drawRect(2, 2, 124, 156);
        graphics.fillRect(6, 6, 117, 149);
        graphics.setColor(16762880);
        graphics.drawRect(4, 4, 120, 152);

        int R = 25;
        int G = 55;
        int B = 65;

        // Vertical gradient bands at the top and bottom edges
        for (int i = 0; i < 30; ++i) {
            // Integer division truncates toward zero, so the last row, i = 29, gets R 5, G 89, B
            // 124. Every channel stays within 0..255, so the packed fields never spill into each
            // other.
            int R4 = R + (-21 * i) / 30;
            int G4 = G + (36 * i) / 30;
            int B4 = B + (62 * i) / 30;
            int rgb = R4 << 16 | G4 << 8 | B4;
            graphics.setColor(rgb);
            graphics.drawLine(6, 6 + i, 122, 6 + i);
            // The same colour goes on row 6 + i from the top and row 154 − i from the bottom,
            // mirroring the bands.
            graphics.drawLine(6, 154 - i, 122, 154 - i);
        }

    }

    public final void updateSelection() {
        AppLifecycle.busy = false;
        if (isFlagSet(18)) {
            if (this.autoRepeat) {
                // On the language row, the confirm key is handed to consumeFlag with 13 instead of
                // closing the screen.
                consumeFlag(18, 13);
            } else {
                assets.loadLanguage(labelIndex);
                // The 128×160 backdrop is released before leaving, and saveSlot takes the chosen
                // volume level before saveScores runs.
                backdrop = null;
                System.gc();
                saveSlot = (byte) alarmCounter;
                saveScores();
                enterState((byte) 1);
                AppLifecycle.pendingUpdate = true;
            }
        }

        if (this.autoRepeat) {
            if (isFlagSet(15)) {
                ++labelIndex;
                // The language index wraps at both ends of langCodes.
                if (labelIndex >= langCodes.length) {
                    labelIndex = 0;
                }

                AppLifecycle.pendingUpdate = true;
                AppLifecycle.sprites[0].redrawOverlaps((byte) 56);
            }

            if (isFlagSet(14)) {
                --labelIndex;
                if (labelIndex < 0) {
                    labelIndex = langCodes.length - 1;
                }

                AppLifecycle.pendingUpdate = true;
                AppLifecycle.sprites[0].redrawOverlaps((byte) 56);
            }

            menuIndex = labelIndex;
        } else {
            // Volume moves in 25 percent steps and stays within 0..4, matching the bar's
            // alarmCounter × 100 / 4 scale.
            if (isFlagSet(15) && alarmCounter < 4) {
                AppLifecycle.sprites[1].setPercent(AppLifecycle.sprites[1].percent + 25);
                ++alarmCounter;
            }

            if (isFlagSet(14) && alarmCounter > 0) {
                AppLifecycle.sprites[1].setPercent(AppLifecycle.sprites[1].percent - 25);
                --alarmCounter;
            }
        }

        if (isFlagSet(13) || isFlagSet(12)) {
            this.autoRepeat = !this.autoRepeat;
        }

        // The markers sit left of x 20 and at x 111, vertically centred on the active row. A row
        // at y 40 and 16 high with an 8-pixel marker puts the marker at y 44.
        AppLifecycle.sprites[2].moveBounds(20 - AppLifecycle.sprites[2].bounds.width() - 2,
                                           AppLifecycle.sprites[this.autoRepeat ? 0 : 1].bounds.y + (AppLifecycle.sprites[this.autoRepeat ? 0 : 1].bounds.height() - AppLifecycle.sprites[2].bounds.height()) / 2);
        AppLifecycle.sprites[3].moveBounds(111, AppLifecycle.sprites[this.autoRepeat ? 0 : 1].bounds.y + (AppLifecycle.sprites[this.autoRepeat ? 0 : 1].bounds.height() - AppLifecycle.sprites[3].bounds.height()) / 2);
        ((Widget) AppLifecycle.sprites[0]).redrawNeeded = true;
        ((Widget) AppLifecycle.sprites[1]).redrawNeeded = true;
        ((Widget) AppLifecycle.sprites[2]).redrawNeeded = true;
        ((Widget) AppLifecycle.sprites[3]).redrawNeeded = true;
        ((Widget) AppLifecycle.sprites[4]).redrawNeeded = true;
        ((Widget) AppLifecycle.sprites[5]).redrawNeeded = true;
        AppLifecycle.redraw = true;
    }

    public final void startGame() {
        enableSlot(14, true);
        canvasView.stopAll();
        resetSlots();
        Resources.reset();
        stopAllTimers();
        Resources.setLanguage(3);
        this.activeIds = this.mainMenuItems;
        this.animStep3 = 0;
        addTimer(1, 75, -1);
        addTimer(18, 100, -1);
        setCursor(6, 76, -1, -1);
        setCursorIndex(76);
    }

    public final void processMenuInput() {
        if (AppState.interrupted) {
            // The interrupt flag is cleared and the cursor saved before state 32, so the cursor
            // can be restored on return.
            AppState.interrupted = false;
            pushState();
            enterState((byte) 32);
        } else {
            if (!paused2) {
                enableSlot(14, true);
            }

            handleKeys();
            if (isFlagSet(62)) {
                setSlotPaused(18, false);
            }

            updateSlots();
            if (isFlagSet(76)) {
                // choices records the focused entry under this screen's slot: 0 for the main menu,
                // 2 for results. The cases 0 to 5 match the six mainMenuItems.
                this.choices[this.animStep3] = this.focusIndex2;
                switch (this.focusIndex2) {
                    case 0:
                        stopAllTimers();
                        enterState((byte) 4);
                        break;
                    case 1:
                        enterAnswerMode();
                        break;
                    case 2:
                        stopAllTimers();
                        // The popup is given the current state to return to, with -1 for both side
                        // entries.
                        openPopup(112, (byte) -1, (byte) -1, (byte) 3, currentState);
                        break;
                    case 3:
                        stopAllTimers();
                        openPopup(113, (byte) -1, (byte) -1, (byte) 3, currentState);
                        break;
                    case 4:
                        stopAllTimers();
                        enterState((byte) 25);
                        break;
                    case 5:
                        stopAllTimers();
                        enterState((byte) 19);
                }

            }
        }
    }

    public final void showResults() {
        enableSlot(14, true);
        canvasView.stopAll();
        resetSlots();

        stopAllTimers();
        this.activeIds = this.resultMenuItems;
        this.animStep3 = 2;
        addTimer(1, 75, -1);
        addTimer(18, 100, -1);
        addTimer(3, 1, -1);
        setSlotPaused(3, true);
        setCursor(6, 76, 3, 67);
        setCursorIndex(76);

        // The hint is shown once, since hintPending is cleared before the message opens.
        if (!finalStage && hintPending) {
            hintPending = false;
            String s1 = "";
            // Texts 18, 19 and 20 are added for each target not met: score, second points (skipped
            // on difficulty 0), and 50000 total points on difficulty 2. difficulty indexes
            // SCORE_THRESHOLDS directly but POINT_THRESHOLDS one below.
            if (score < SCORE_THRESHOLDS[difficulty]) {
                s1 = Resources.getText(18) + ", ";
            }

            if (difficulty > 0 && pointsSecond < POINT_THRESHOLDS[difficulty - 1]) {
                s1 = s1 + Resources.getText(19) + ", ";
            }

            if (difficulty == 2 && totalPoints < 50000) {
                s1 = s1 + Resources.getText(20) + ", ";
            }

            // Drop the trailing separator and join the last two entries with a word
            s1 = s1.substring(0, s1.lastIndexOf(44));
            // When a comma remains, the last one is replaced by a space and text 194, and the rest
            // keeps its leading space. "A, B" becomes "A " + word + " B", and "A, B, C" becomes
            // "A, B " + word + " C".
            if (s1.lastIndexOf(44) != -1) {
                s1 = s1.substring(0, s1.lastIndexOf(44)) + " " + Resources.getText(194) + s1.substring(s1.lastIndexOf(44) + 1);
            }

            pendingKey = "%";
            messageText = s1;
            openMenu(195, -1, -1, 8, 66);
        }
    }

    public final void buildPuzzle(int type) {
        needsRedraw = true;
        grid = new int[21][];

        for (int i = 0; i < 21; i++) {
            grid[i] = new int[18];
        }

        switch (type) {
            case 0:
                grid[10][9] = 1;
                break;
            case 1:
                // Masking with 0xffff keeps the random value non-negative, so the remainders stay
                // within 0..20 and 0..17.
                grid[(Platform.random() & 0xffff) % 21][(Platform.random() & 0xffff) % 18] = 1;
                break;
            case 2:
                grid[0][9] = 1;
                break;
            case 3:
                // For any cell, the step distances to these two corners sum to 37, so the largest
                // value written is 19.
                grid[20][0] = 1;
                grid[0][17] = 1;
        }

        // Spread step distances outward from the seed cells until nothing changes
        int i2 = 1;
        boolean change;

        do {
            change = false;
            for (int x = 0; x < 21; ++x) {
                for (int y = 0; y < 18; ++y) {
                    // A cell written in this pass holds i2 + 1, not i2, so it cannot spread again
                    // until the next pass. On this open grid, every cell ends as its step distance
                    // to the nearest seed plus one.
                    if (x > 0 && grid[x][y] == 0 && grid[x - 1][y] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    } else if (y > 0 && grid[x][y] == 0 && grid[x][y - 1] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    } else if (x < 20 && grid[x][y] == 0 && grid[x + 1][y] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    } else if (y < 17 && grid[x][y] == 0 && grid[x][y + 1] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    }
                }
            }

            ++i2;
        } while (change);

        // The flood loop leaves i2 one above the largest value written, so gridIndex is that
        // maximum plus 21. With the type 0 centre seed, the far corner (0,0) gets 20, giving 41.
        // With no seed, as for an unlisted type, every cell stays 0 and gridIndex is 22.
        gridIndex = i2 + 20;
    }

    public final void updateGame2() {
        handleKeys();
        if (!paused2) {
            enableSlot(14, true);
        }

        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }

        updateSlots();
        if (isFlagSet(76)) {
            this.choices[this.animStep3] = this.focusIndex2;
            stopMidi();
            switch (this.focusIndex2) {
                case 0:
                    // In the final stage, these options leave directly without any threshold
                    // check.
                    if (finalStage) {
                        stopAllTimers();
                        activeIndex = 73;
                        changeState((byte) 12);
                    } else {
                        done:
                        {
                            // Difficulty 0 skips both checks and goes straight to the bit 0 test
                            // at the end.
                            if (difficulty == 1) {
                                if (score >= SCORE_THRESHOLDS[1]) {
                                    pendingKey = "#";
                                    messageText = Resources.getText(19);
                                    openMenu(50, -1, -1, 3, 67);
                                    break done;
                                }

                                stopAllTimers();
                                // Bit 0 of flagBits2 chooses state 6 over state 5 once the score
                                // checks pass.
                                if ((flagBits2 & 1) == 0) {
                                    changeState((byte) 5);
                                    break done;
                                }

                                changeState((byte) 6);
                                break done;
                            }

                            if (difficulty == 2) {
                                if (score >= SCORE_THRESHOLDS[2]) {
                                    pendingKey = "#";
                                    if (pointsSecond < POINT_THRESHOLDS[1] && totalPoints < 50000) {
                                        messageText = Resources.getText(19) + ", " + Resources.getText(20);
                                    } else if (pointsSecond < POINT_THRESHOLDS[1]) {
                                        messageText = Resources.getText(19);
                                    } else {
                                        messageText = Resources.getText(20);
                                    }

                                    openMenu(51, -1, -1, 3, 67);
                                    break done;
                                }

                                stopAllTimers();
                                if ((flagBits2 & 1) == 0) {
                                    changeState((byte) 5);
                                    break done;
                                }

                                changeState((byte) 6);
                                break done;
                            }

                            stopAllTimers();
                            if ((flagBits2 & 1) == 0) {
                                changeState((byte) 5);
                                break done;
                            }

                            changeState((byte) 6);
                        }
                    }

                    return;
                case 1:
                    if (finalStage) {
                        stopAllTimers();
                        stopAllTimers();
                        changeState((byte) 21);
                    } else {
                        done:
                        {
                            if (difficulty < 2) {
                                if (difficulty == 0) {
                                    openMenu(52, -1, -1, 3, 67);
                                    break done;
                                }

                                pendingKey = "%";
                                // Shows the points still missing on difficulty 1: both targets
                                // summed minus both scores. With targets 300 and 100 and scores
                                // 250 and 40, it shows 110.
                                messageText = "" + (SCORE_THRESHOLDS[1] + POINT_THRESHOLDS[0] - score - pointsSecond);
                                openMenu(49, -1, -1, 3, 67);
                                break done;
                            }

                            if (totalPoints < 50000) {
                                stopAllTimers();
                                changeState((byte) 21);
                                break done;
                            }

                            pendingKey = "#";
                            if (pointsSecond < POINT_THRESHOLDS[1] && score < SCORE_THRESHOLDS[2]) {
                                messageText = Resources.getText(19) + ", " + Resources.getText(18);
                            } else if (pointsSecond < POINT_THRESHOLDS[1]) {
                                messageText = Resources.getText(19);
                            } else {
                                messageText = Resources.getText(18);
                            }

                            openMenu(51, -1, -1, 3, 67);
                        }
                    }

                    return;
                case 2:
                    if (finalStage) {
                        exitCode = 104;
                        changeState((byte) 17);
                        stopAllTimers();
                    } else {
                        done:
                        {
                            if (difficulty == 0) {
                                pendingKey = "%";
                                // Shows how far score is below the first threshold.
                                messageText = "" + (SCORE_THRESHOLDS[0] - score);
                                openMenu(48, -1, -1, 3, 67);
                                break done;
                            }

                            if (difficulty == 1) {
                                if (pointsSecond < POINT_THRESHOLDS[0]) {
                                    changeState((byte) 13);
                                    stopAllTimers();
                                    break done;
                                }

                                pendingKey = "#";
                                messageText = Resources.getText(18);
                                openMenu(50, -1, -1, 3, 67);
                                break done;
                            }

                            if (pointsSecond < POINT_THRESHOLDS[1]) {
                                changeState((byte) 13);
                                stopAllTimers();
                                break done;
                            }

                            pendingKey = "#";
                            if (score < SCORE_THRESHOLDS[2] && totalPoints < 50000) {
                                messageText = Resources.getText(18) + ", " + Resources.getText(20);
                            } else if (score < SCORE_THRESHOLDS[2]) {
                                messageText = Resources.getText(18);
                            } else {
                                messageText = Resources.getText(20);
                            }

                            openMenu(51, -1, -1, 3, 67);
                        }
                    }
            }

        }
    }

    public final void openPopup(int holdTicks, byte popupLeft, byte popupRight, byte popupSlot, byte popupReturnState) {
        this.popupLeft = popupLeft;
        this.popupSlot = popupSlot;
        this.popupRight = popupRight;
        this.popupReturnState = popupReturnState;
        this.holdTicks = holdTicks;
        enterState((byte) 20);
    }
}
