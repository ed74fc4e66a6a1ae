import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen
{
    public static long markedTime;
    private static int[][] slots;
    private static boolean[] cellDirty;
    private static long lastFrameTime;
    private static long currentTimeMillis;
    public static final int[] levelScores;
    public static final int[] levelTimes;
    public static final int[] scoreThresholds;
    public static final int[] bonusBases;
    public static final int[] bonusExtras;
    public static int eventCode;
    public static boolean finalStage;
    public static String statusText;
    public static byte difficulty;
    public static int counter;
    public static int[] letterOrder;
    public static int[] levelOffsets;
    public static int[] altCards;
    public static int[] extraValues;
    public static int[] cardFlags;
    public static boolean[] cardStates;
    public static int bonusCounter2;
    public static byte phase;
    public static int optionCount;
    public static boolean inputLocked;
    public static boolean ready;
    public static int[][] valueGrid;
    public static short selectedId;
    public static int extraUnits;
    public static int bonusLimit;
    public static RecordStore recordStore;
    public static byte storeMode;
    public static AppLifecycle board;
    public static Resources resources;
    public static GameUtil currentGame;
    public static short[] bestTimes;
    public static short[] maxTimers;
    public static int[] timerIds;
    public static short[] minTimers;
    public static byte[] byteTableB;
    public static short lockMask;
    public static Widget[][] cardGrid;
    public static int[] markers;
    public static int activeSlots;
    public static int lastMenu;
    public static String pendingKey;
    public static String messageText;
    public static int activeMask2;
    public static int attemptCount;
    public static Widget spriteFactory;
    public static final Rect basePoint;
    public static final Rect anchorRect;
    public int[] cellIds = {35, 37, 38};
    public int[] choices = {0, 0, 0, 0, 0, 0, 0};
    public static Rect pageRect;
    public static Rect altRect;
    public int cursorIndex;
    public int direction;
    public byte selection;
    public int exitCode;
    public int elapsedTicks;
    public int directionIndex;

    /**
     * Runs one step of the action group that `action` belongs to. Step -10 takes the setup branch
     * of each group, and other steps take the per-step branch. The slot index is looked up once
     * from the raw action, not from the collapsed group. Any exception is printed and swallowed,
     * so a step that fails partway keeps the changes it made before the throw.
     */
    private static final void handleAction(final Widget[] rects, final int action, final int step) {
        int actionGroup = action;
        // actions 4 to 16 share one handler
        if (action >= 4 && actionGroup <= 16) {
            actionGroup = 4;
        }
        final int slotIndex = findSlotIndex(action);
        try {
            switch (actionGroup) {
                case 4: {
                    if (step == -10) {
                        // Slot state 1 locks only the type-0 widgets showing image 22. The one at
                        // array position letterOrder[0] also switches to image 34. State 2 locks
                        // every widget.
                        if (getSlotState(action) == 1) {
                            setSlotPaused(action, true);
                            for (int i = 0; i < rects.length; ++i) {
                                if (rects[i].type == 0 && rects[i].imageIndex == 22) {
                                    rects[i].locked = true;
                                    if (i == GameUtil.letterOrder[0]) {
                                        rects[i].imageIndex = 34;
                                    }
                                }
                            }
                            break;
                        }
                        if (getSlotState(action) == 2) {
                            for (int j = 0; j < rects.length; ++j) {
                                rects[j].locked = true;
                            }
                            setSlotPaused(action, true);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 0: {
                    // Only the first type-1 widget is locked, because the loop stops there.
                    for (int k = 0; k < rects.length; ++k) {
                        if (rects[k].type == 1) {
                            rects[k].locked = true;
                            break;
                        }
                    }
                    setSlotPaused(action, true);
                    break;
                }
                case 2: {
                    for (int l = 0; l < rects.length; ++l) {
                        if (rects[l].type == 1) {
                            rects[l].bounds = new Rect(125, 35, 128, 124);
                            rects[l].style = 1;
                            rects[l].locked = true;
                        }
                        if (rects[l].type == 0) {
                            if (rects[l].imageIndex == 86) {
                                rects[l].locked = true;
                            }
                            // Images 134 and 135 are hidden as well as locked. Image 86 is only
                            // locked.
                            if (rects[l].imageIndex == 134 || rects[l].imageIndex == 135) {
                                rects[l].locked = true;
                                rects[l].visible = false;
                            }
                        }
                    }
                    break;
                }
                case 29:
                case 1029: {
                    layoutCells(rects, actionGroup, step, slotIndex);
                    break;
                }
                case 17: {
                    updateProgressBar(rects, action, step, slotIndex);
                    break;
                }
                case 19: {
                    // attemptCount mirrors the step, including -10 during setup.
                    attemptCount = step;
                    if (step == -10) {
                        currentGame.cursorIndex = 0;
                        for (int i = 0; i < rects.length; ++i) {
                            final Widget widget = rects[i];
                            if (widget.imageIndex == 41) {
                                widget.clipped = true;
                                Widget.clipBounds = new Rect(widget.bounds);
                                // The clip starts with zero height, so the widget with image 41
                                // begins fully hidden.
                                Widget.clipBounds.setSize(Widget.clipBounds.width(), 0);
                            }
                            if (widget.imageIndex == 49) {
                                widget.clipped = true;
                                if (difficulty == 1) {
                                    // difficulty 1 picks card images from altCards and every other
                                    // difficulty uses cardFlags. Both are offset from image 49.
                                    widget.imageIndex = (short)(GameUtil.altCards[0] + 49);
                                }
                                else {
                                    widget.imageIndex = (short)(GameUtil.cardFlags[0] + 49);
                                }
                                widget.fitToImage();
                            }
                        }
                        break;
                    }
                    // Steps 0 to 3 reveal the image-41 widget in thirds. For a height of 90, step
                    // 1 clips to 30, step 2 to 60 and step 3 to the full 90.
                    if (step < 4) {
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].imageIndex == 41) {
                                rects[i].clipped = true;
                                Widget.clipBounds = new Rect(rects[i].bounds);
                                Widget.clipBounds.setSize(Widget.clipBounds.width(), Widget.clipBounds.height() * step / 3);
                            }
                        }
                        break;
                    }
                    // From step 4 on the clip goes back to anchorRect and the slot is driven by
                    // its timer values.
                    Widget.clipBounds = GameUtil.anchorRect;
                    GameUtil.byteTableB[slotIndex] = 1;
                    final int slotIndex2 = findSlotIndex(action);
                    // Directions 0 and 2 run the slot forward and direction 1 runs it reversed.
                    if (currentGame.direction == 0 || currentGame.direction == 2) {
                        setSlotReversed(action, false);
                    }
                    else if (currentGame.direction == 1) {
                        setSlotReversed(action, true);
                    }
                    // When bestTimes reaches 19 the slot pauses in every direction. Only direction
                    // 0 also schedules a 1600 timer with id 58.
                    if (GameUtil.bestTimes[slotIndex2] == 19 && currentGame.direction == 1) {
                        setSlotPaused(action, true);
                    }
                    if (GameUtil.bestTimes[slotIndex2] == 19 && currentGame.direction != 1) {
                        setSlotPaused(action, true);
                        if (currentGame.direction == 0) {
                            clearTimerFlag(addTimer(1600, 58, false));
                        }
                    }
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].imageIndex == 49) {
                            rects[i].clipped = true;
                            if (difficulty == 1) {
                                rects[i].imageIndex = (short)(GameUtil.altCards[currentGame.cursorIndex] + 49);
                            }
                            else {
                                rects[i].imageIndex = (short)(GameUtil.cardFlags[currentGame.cursorIndex] + 49);
                            }
                            rects[i].fitToImage();
                            // -10 in minTimers means no minimum is set yet. The first pass through
                            // here takes the current bestTimes as the minimum.
                            if (GameUtil.minTimers[slotIndex2] == -10) {
                                GameUtil.minTimers[slotIndex2] = GameUtil.bestTimes[slotIndex2];
                            }
                        }
                        else {
                            rects[i].clipped = false;
                        }
                    }
                    // Going forward, the cycle wraps once bestTimes reaches maxTimers - 1. Going
                    // backward, it wraps once bestTimes falls to minTimers or below.
                    if ((currentGame.direction != 1 && GameUtil.bestTimes[slotIndex2] >= GameUtil.maxTimers[slotIndex2] - 1) || (currentGame.direction == 1 && GameUtil.bestTimes[slotIndex2] <= GameUtil.minTimers[slotIndex2])) {
                        switch (currentGame.direction) {
                            default: {
                                break;
                            }
                            case 0:
                            case 2: {
                                // Restarts one below the minimum so the next forward tick lands on
                                // minTimers.
                                GameUtil.bestTimes[slotIndex2] = (short)(GameUtil.minTimers[slotIndex2] - 1);
                                ++GameUtil.currentGame.cursorIndex;
                                // In direction 0, passing the last option does not wrap. The
                                // cursor is held on the last option, exitCode becomes 99, the slot
                                // pauses and a 300 timer with id 59 is scheduled. Direction 2
                                // wraps to option 0 through the modulo below.
                                if (GameUtil.currentGame.cursorIndex == GameUtil.optionCount && currentGame.direction == 0) {
                                    --GameUtil.currentGame.cursorIndex;
                                    GameUtil.currentGame.exitCode = 99;
                                    setSlotPaused(action, true);
                                    GameUtil.clearTimerFlag(GameUtil.addTimer(300, 59, false));
                                }
                                // optionCount must be positive. With 0 this modulo throws
                                // ArithmeticException, which the catch below prints.
                                GameUtil.currentGame.cursorIndex %= GameUtil.optionCount;
                                break;
                            }
                            case 1: {
                                --GameUtil.currentGame.cursorIndex;
                                if (GameUtil.currentGame.cursorIndex < 0) {
                                    // Going backward from option 0 wraps to the last option.
                                    // bestTimes restarts at maxTimers - 2 so the next tick does
                                    // not wrap again at once.
                                    GameUtil.currentGame.cursorIndex = GameUtil.optionCount - 1;
                                }
                                GameUtil.bestTimes[slotIndex2] = (short)(GameUtil.maxTimers[slotIndex2] - 1 - 1);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 22: {
                    if (getSlotState(action) == 0) {
                        if (step == -10) {
                            setSlotPaused(action, true);
                            // The repeating timer's id is kept in elapsedTicks so later steps can
                            // clear, retime or stop it. directionIndex -1 means no direction has
                            // been chosen yet.
                            currentGame.elapsedTicks = addTimer(100, 68, true);
                            currentGame.directionIndex = -1;
                            break;
                        }
                        if (step == 5) {
                            clearTimerFlag(currentGame.elapsedTicks);
                            break;
                        }
                        if (step == 7) {
                            setTimer(currentGame.elapsedTicks, 40, 68, 40);
                            clearTimerFlag(currentGame.elapsedTicks);
                            break;
                        }
                        // On the last page the timer is stopped and its id dropped. If no
                        // direction was chosen, the slot pauses and flag 59 is set. Otherwise
                        // rects[0] is replaced by a fixed button 5 larger each way, and a 200
                        // timer with id 59 is scheduled.
                        if (step == Resources.getPageCount(actionGroup) - 1) {
                            stopTimer(currentGame.elapsedTicks);
                            currentGame.elapsedTicks = -1;
                            if (currentGame.directionIndex == -1) {
                                setSlotPaused(action, true);
                                setFlag(59);
                                break;
                            }
                            final ButtonSprite button = new ButtonSprite(new Rect(rects[0].bounds));
                            button.bounds.resize(5, 5);
                            button.highlighted = false;
                            button.fixed = true;
                            rects[0] = button;
                            clearTimerFlag(addTimer(200, 59, false));
                            break;
                        }
                        break;
                    }
                    else {
                        // Outside slot state 0, the slot only pauses two pages before the end.
                        if (step == Resources.getPageCount(action) - 2) {
                            setSlotPaused(action, true);
                            break;
                        }
                        break;
                    }
                }
                case 20: {
                    cycleSlots(rects, action, step, slotIndex);
                    break;
                }
                case 24: {
                    if (step == -10) {
                        // Adds one image-22 sprite at each of the first counter - 1 level offsets.
                        for (int i = 0; i < GameUtil.counter - 1; ++i) {
                            final short[] layoutCoords = Resources.getLayoutCoords(23, 0, GameUtil.levelOffsets[i]);
                            GameUtil.board.addSprite(GameUtil.spriteFactory.createImage(layoutCoords[0], layoutCoords[1], (short)22, (byte)0));
                        }
                        // When slot state is above 0, counter must be at least 1, or
                        // levelOffsets[counter - 1] throws.
                        if (getSlotState(action) > 0) {
                            for (int i = 0; i < rects.length; ++i) {
                                if (rects[i].imageIndex == 22) {
                                    final short[] layoutCoords2 = Resources.getLayoutCoords(23, 0, GameUtil.levelOffsets[GameUtil.counter - 1]);
                                    rects[i].bounds.setPosition(layoutCoords2[0], layoutCoords2[1]);
                                    // The widget is handed to the board and its entry is set to
                                    // null. Later code that walks this array must skip nulls.
                                    GameUtil.board.addSprite(rects[i]);
                                    rects[i] = null;
                                }
                            }
                            setSlotPaused(action, true);
                            if (getSlotState(action) == 1) {
                                AppLifecycle.sprites[0].imageIndex = 34;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 34: {
                    // Only the first widget with image 155 is locked.
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].imageIndex == 155) {
                            rects[i].locked = true;
                            return;
                        }
                    }
                    return;
                }
                case 25:
                case 26:
                case 27:
                case 28: {
                    if (step == GameUtil.maxTimers[slotIndex] - 1) {}
                    break;
                }
                case 42: {
                    if (step >= 5) {
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].type == 3) {
                                Resources.currentPageRect = GameUtil.altRect;
                                Resources.screenType = 3;
                                Resources.pageIndex = 0;
                                // pageId runs 184 + step - 5, with one page skipped from step 7
                                // on. Step 7 gives 186 when selection is 14 and 187 otherwise, and
                                // step 8 gives 188.
                                if (step == 7) {
                                    if (currentGame.selection == 14) {
                                        Resources.pageId = 184 + step - 5;
                                    }
                                    else {
                                        Resources.pageId = 184 + step - 5 + 1;
                                    }
                                }
                                else if (step > 7) {
                                    Resources.pageId = 184 + step - 5 + 1;
                                }
                                else {
                                    Resources.pageId = 184 + step - 5;
                                }
                                rects[i].setTextId(Resources.pageId);
                                rects[i].centered = 0;
                                rects[i].pressed = true;
                                // Only the first type-3 widget gets the page. The slot pauses even
                                // when no type-3 widget is found.
                                lastMenu = -1;
                                break;
                            }
                        }
                        setSlotPaused(action, true);
                    }
                    break;
                }
                case 37: {
                    if (step == 5) {
                        for (int i = 0; i < rects.length; ++i) {
                            // The stored menu is shown once. lastMenu goes back to -1 after use,
                            // so later steps skip this branch.
                            if (rects[i].type == 3 && GameUtil.lastMenu != -1) {
                                Resources.currentPageRect = GameUtil.altRect;
                                Resources.screenType = 3;
                                Resources.pageIndex = 0;
                                Resources.pageId = GameUtil.lastMenu;
                                // The key and message are applied and cleared only as a pair. If
                                // one of them is null, both are left in place.
                                if (GameUtil.pendingKey != null && GameUtil.messageText != null) {
                                    rects[i].target = GameUtil.pendingKey;
                                    rects[i].replacement = GameUtil.messageText;
                                    GameUtil.pendingKey = null;
                                    GameUtil.messageText = null;
                                }
                                rects[i].setTextId(GameUtil.lastMenu);
                                rects[i].centered = 0;
                                rects[i].pressed = true;
                                GameUtil.lastMenu = -1;
                                Resources.commitState();
                                AppState.dirty = true;
                                GameUtil.setSlotPaused(action, true);
                                break;
                            }
                        }
                    }
                    // Outside steps 4 to 6, every sprite in group 0 is redrawn.
                    if (step > 6 || step < 4) {
                        resetGroup(0);
                        break;
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].type == 0 && rects[i].imageIndex == 146) {
                            // The image-146 widget is swapped for a panel at the same position and
                            // priority. This happens on every step, and only for the first match.
                            rects[i] = GameUtil.spriteFactory.createPanel(rects[i].bounds.left, rects[i].bounds.top, rects[i].priority);
                            break;
                        }
                    }
                    if (step == 5) {
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].type == 3 && GameUtil.lastMenu != -1) {
                                Resources.currentPageRect = GameUtil.pageRect;
                                Resources.screenType = 3;
                                Resources.pageIndex = 0;
                                Resources.pageId = GameUtil.lastMenu;
                                if (GameUtil.pendingKey != null && GameUtil.messageText != null) {
                                    rects[i].target = GameUtil.pendingKey;
                                    rects[i].replacement = GameUtil.messageText;
                                    GameUtil.pendingKey = null;
                                    GameUtil.messageText = null;
                                }
                                rects[i].setTextId(GameUtil.lastMenu);
                                rects[i].pressed = true;
                                GameUtil.lastMenu = -1;
                                Resources.commitState();
                                AppState.dirty = true;
                                GameUtil.setSlotPaused(action, true);
                                break;
                            }
                        }
                    }
                    if (step > 6 || step < 4) {
                        resetGroup(0);
                    }
                    if (step == Resources.getPageCount(3) - 1) {}
                    break;
                }
                case 21: {
                    if (step == -10) {
                        int filled = 0;
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].imageIndex == 37) {
                                ++filled;
                                // The first bonusCounter2 widgets with image 37 switch to image
                                // 36.
                                if (filled <= GameUtil.bonusCounter2) {
                                    rects[i].imageIndex = 36;
                                }
                            }
                            else if (rects[i].imageIndex == 87) {
                                if (!GameUtil.finalStage) {
                                    int totalScore = GameUtil.getTotalScore();
                                    int scoreRange = GameUtil.levelTimes[0];
                                    // Score and range are offset by difficulty, so the bar
                                    // measures progress within the current difficulty band.
                                    if (GameUtil.difficulty == 1) {
                                        totalScore -= GameUtil.scoreThresholds[0];
                                        scoreRange = GameUtil.levelTimes[1] + GameUtil.bonusBases[0];
                                    }
                                    else if (GameUtil.difficulty == 2) {
                                        totalScore -= GameUtil.scoreThresholds[1] + GameUtil.bonusExtras[0];
                                        scoreRange = GameUtil.levelTimes[2] + GameUtil.bonusBases[1] + 50000;
                                    }
                                    // The score is clamped to 0..scoreRange. scoreRange must be
                                    // non-zero for the division below.
                                    if (totalScore > scoreRange) {
                                        totalScore = scoreRange;
                                    }
                                    if (totalScore < 0) {
                                        totalScore = 0;
                                    }
                                    // The marker moves by up to half of image 87's width. It
                                    // multiplies before dividing to keep precision. With a width
                                    // of 200, a range of 1000 and a score of 250, it moves 100 *
                                    // 250 / 1000 = 25.
                                    rects[i].shiftBounds(Resources.images[87].getWidth() / 2 * totalScore / scoreRange, 0);
                                }
                                else {
                                    // In the final stage the marker always sits at the full
                                    // half-width offset.
                                    rects[i].shiftBounds(Resources.images[87].getWidth() / 2, 0);
                                }
                            }
                            if (rects[i].type == 3) {
                                final Rect bounds = new Rect(rects[i].bounds);
                                // The box is sized to the total score's text in font 5 and placed
                                // by basePoint, then given to sprites[0]. The type-3 widget itself
                                // is moved 400 to the right.
                                bounds.right = (short)(bounds.left + measureText(new StringBuffer().append("").append(getTotalScore()).toString(), 5));
                                bounds.moveTo(GameUtil.basePoint, false);
                                AppLifecycle.sprites[0].bounds = bounds;
                                rects[i].bounds.shift(400, 0);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 30: {
                    int filled = 0;
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].imageIndex == 36) {
                            // This reverses the fill for case 21: image-36 widgets beyond
                            // bonusLimit go back to image 37.
                            if (++filled > GameUtil.bonusLimit) {
                                rects[i].imageIndex = 37;
                            }
                        }
                        else if (rects[i].type == 3) {
                            final Rect bounds2 = new Rect(rects[i].bounds);
                            bounds2.right = (short)(bounds2.left + measureText(new StringBuffer().append("").append(getTotalScore()).toString(), 5));
                            bounds2.moveTo(GameUtil.basePoint, false);
                            AppLifecycle.sprites[0].bounds = bounds2;
                            rects[i].bounds.shift(400, 0);
                        }
                        else if (rects[i].imageIndex == 87) {
                            if (!GameUtil.finalStage) {
                                final int totalScore2 = GameUtil.getTotalScore();
                                final int rangeStart = 0;
                                // This bar always uses the difficulty-2 band, whatever the current
                                // difficulty is.
                                final int progress = totalScore2 - (GameUtil.scoreThresholds[1] + GameUtil.bonusExtras[0]);
                                final int range = GameUtil.levelTimes[2] + GameUtil.bonusBases[1] + 50000;
                                final int clamped = progress > range ? range : progress;
                                final int shown = (clamped < 0) ? 0 : clamped;
                                rects[i].shiftBounds(Resources.images[87].getWidth() / 2 * (shown - rangeStart) / (range - rangeStart), 0);
                            }
                            else {
                                rects[i].shiftBounds(Resources.images[87].getWidth() / 2, 0);
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    arrangeTiles(rects, action, step, findSlotIndex(action));
                    break;
                }
                case 35: {
                    final Rect bounds3 = new Rect(rects[0].bounds);
                    bounds3.right = (short)(bounds3.left + measureText(new StringBuffer().append("").append(GameUtil.extraUnits).toString(), 3));
                    // Level type 23 uses the full font-3 height and other levels use 3 less.
                    if (currentGame.levelType == 23) {
                        bounds3.bottom = (short)(bounds3.top + getFontHeight(3));
                    }
                    else {
                        bounds3.bottom = (short)(bounds3.top + getFontHeight(3) - 3);
                    }
                    bounds3.alignTo(rects[0].bounds, false);
                    // The sized box goes to the last sprite, which is then redrawn with its
                    // overlaps.
                    AppLifecycle.sprites[AppLifecycle.spriteCount - 1].bounds = bounds3;
                    AppLifecycle.sprites[AppLifecycle.spriteCount - 1].redrawOverlaps((byte)56);
                    break;
                }
                case 32: {
                    processPanels(rects, action, step, slotIndex);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the sprite list of each slot whose bit is set in mask so that it matches cardGrid.
     * Every slot is marked active while this runs and cleared afterwards. 1 << j is an int shift,
     * so only bits 0 to 31 of mask are ever tested.
     */
    public static final void updateGroups(final long mask) {
        AppLifecycle.updating = true;
        for (int i = 0; i < GameUtil.activeSlots; ++i) {
            setActive(i);
        }
        for (int j = 0; j < GameUtil.activeSlots; ++j) {
            if ((mask & 1 << j) != 0x0L) {
                final int length = cardGrid[j].length;
                int kept;
                // keep the leading sprites that still match the grid
                for (kept = 0; kept < length && kept < AppLifecycle.slotCounts[j] && sameSprite(AppLifecycle.slotSprites[j][kept], cardGrid[j][kept]); ++kept) {
                    // Matching sprites are kept and only their priority and clipping are synced,
                    // so unchanged sprites stay in place.
                    AppLifecycle.slotSprites[j][kept].priority = cardGrid[j][kept].priority;
                    if (cardGrid[j][kept].clipped) {
                        AppLifecycle.slotSprites[j][kept].setClipped(true);
                    }
                    else if (AppLifecycle.slotSprites[j][kept].clipped) {
                        AppLifecycle.slotSprites[j][kept].setClipped(false);
                    }
                }
                // Everything after the matching prefix is dropped and rebuilt from the rest of the
                // grid in order.
                GameUtil.board.truncateSlot(kept, j);
                for (int k = kept; k < GameUtil.cardGrid[j].length; ++k) {
                    GameUtil.board.insertSprite(j, GameUtil.cardGrid[j][k]);
                }
            }
        }
        for (int l = 0; l < GameUtil.activeSlots; ++l) {
            clearActive(l);
        }
        AppLifecycle.updating = false;
    }

    /**
     * Null never matches. Type 0 matches on image and top-left position. Type 3 matches on
     * position plus the same textId or equal text. Any other type never matches, so it is rebuilt
     * on every update.
     */
    public static final boolean sameSprite(final Widget widget, final Widget widget2) {
        return widget != null && widget2 != null && widget.type == widget2.type && ((widget.type == 0 && widget.imageIndex == widget2.imageIndex && widget.bounds.left == widget2.bounds.left && widget.bounds.top == widget2.bounds.top) || (widget.type == 3 && widget.bounds.left == widget2.bounds.left && widget.bounds.top == widget2.bounds.top && (widget.textId == widget2.textId || (widget.text != null && widget2.text != null && widget.text.compareTo(widget2.text) == 0))));
    }

    /**
     * Actions that map to no slot report false. Only slot indices 0 to 15 have their own bit in
     * the short lockMask.
     */
    public static final boolean isVisible(final byte b) {
        final int slotIndex;
        if ((slotIndex = findSlotIndex(b)) < 0) {
            return false;
        }
        if ((GameUtil.lockMask & 1 << slotIndex) != 0x0) {
            return true;
        }
        return false;
    }

    public static final void resetGroup(final int group) {
        for (int i = 0; i < AppLifecycle.slotCounts[group]; ++i) {
            AppLifecycle.slotSprites[group][i].redrawOverlaps((byte)56);
        }
    }

    /**
     * action must map to a slot. A negative index throws here.
     */
    public static final void setBestTime(final int value, final int action) {
        int slotIndex = findSlotIndex(action);
        GameUtil.bestTimes[slotIndex] = (short)value;
    }

    public static final boolean isActive(final int group) {
        if ((GameUtil.activeMask2 & 1 << group) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Each group owns one bit of activeMask2, so group must be between 0 and 31.
     */
    public static final void setActive(final int group) {
        GameUtil.activeMask2 |= 1 << group;
    }

    public static final void clearActive(final int group) {
        GameUtil.activeMask2 &= ~(1 << group);
    }

    static {
        GameUtil.markedTime = -1L;
        // slots and cellDirty are both sized for 15 slots.
        GameUtil.slots = new int[15][5];
        GameUtil.cellDirty = new boolean[15];
        levelScores = new int[] { 180, 300, 330 };
    }
}
