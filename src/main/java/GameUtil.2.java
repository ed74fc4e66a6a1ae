import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends GameBase {
    private static int[][] grid = new int[15][5];
    private static long timestamp;
    public static final int[] modeDefaults = { 3, 0, 0, 2, 2, 0, 0, 0, 0 };
    public static final int[] modeValues;
    public static int lnPoints;
    public static int roPoints;
    public static int mpPoints;
    public static String message;
    public static byte difficulty;
    public static int lnLevel;
    public static int[] lnValues;
    public static int[] roValues;
    public static int roLevel;
    public static byte stage;
    public static int counter;
    public static int[][] cardValues;
    public static int[][] cardStates;
    public static short cardCount;
    public static int mpLevel;
    public static byte cardSet;
    public static int cursor;
    public static int firstPick;
    public static int secondPick;
    public static int mpState;
    public static int pairsLeft;
    public static int moveLimit;
    public static boolean flipSet;
    public static int mistakes;
    public static int roundsPlayed;
    public static boolean inputLocked;
    public static final int[] fontHeights;
    public static final int[] fontSpaceWidths;
    public static final int[] fontSpacing;
    public static final int[] fontLeading;
    public static final Hashtable[] fontCharMaps;
    private static byte[][][] fontGlyphs;
    public static RecordStore recordStore;
    public static int lnScore;
    public static int roScore;
    public static int mpScore;
    public static int extraScore;
    public static int savedProgress;
    public static byte unlockFlags;
    public static byte soundSetting;
    public static byte[] ratingHistory;
    public static AppLifecycle app;
    public static Resources resources;
    public static GameUtil instance;
    public static short[] animX;
    public static short[] animY;
    public static int[] animIds;
    public static short[] animTimers;
    public static byte[] animStates;
    public static short[] animWidths;
    public static short[] animHeights;
    public static byte[] animKinds;
    public static short animIndex;
    public static short animCursor;
    public static short animTotal;
    public static short animStart;
    public static Widget[][] animWidgets;
    public static int[] animGroups;
    public static int animCount;
    public int[] frameIds = new int[]{35,37,38};
    public byte focusIndex;
    public int targetId;
    public int sourceId;
    public int offsetX;
    public int offsetY;
    public int delay;
    public static int sessionTime;
    public boolean visible;
    private boolean enabled;
    public boolean paused;
    public boolean active;
    public Widget[] widgets;
    private boolean loaded;
    private boolean finished;
    private int pendingId;
    public int frame;
    private boolean dragging;
    private boolean pressed;
    public int nextScreen;
    public int step;
    public boolean showHelp;
    public boolean showResult;
    public byte choice;
    public byte answer;
    public int timerStart;
    public int timerEnd;
    public boolean timeUp;
    public int hintId;
    public boolean soundOn;
    private boolean shaking;
    public boolean blinking;
    public boolean locked;
    public int lastKey;
    public int heldKey;
    public boolean repeating;
    public int markedIndex;
    public int total;
    public static int soundLevel;

    public static final void initPairsBoard() {
        // Sets the bit with value 4 in unlockFlags on every new board.
        unlockFlags |= 4;
        // The board grows with the level: 8, 12, 16 or 20 cards
        switch (mpLevel >> 1) {
            // Only mpLevel 0 to 7 is covered; any other level leaves cardCount as it was.
            case 0 -> cardCount = 8;
            case 1 -> cardCount = 12;
            case 2 -> cardCount = 16;
            case 3 -> cardCount = 20;
        }
        // Cards are stored in rows of four: card 9 is row 2, column 1. cardValue, cardState and
        // setCardState use the same split.
        cardValues = new int[cardCount >> 2][];
        cardStates = new int[cardCount >> 2][];
        for (int i2 = 0; i2 < cardCount >> 2; ++i2) {
            GameUtil.cardValues[i2] = new int[4];
            GameUtil.cardStates[i2] = new int[4];
        }
        // The face set is chosen at random only at level 0. Odd levels then use set 0 or 1, and
        // even levels use set 2 or 3 and toggle flipSet. With flipSet true at level 0, the sets
        // run 2, 1, 3, 0.
        if (mpLevel == 0) {
            flipSet = (Platform.nextRandom() & 1) != 0;
        }
        if ((mpLevel & 1) != 0) {
            cardSet = (byte)(0 + (flipSet ? 0 : 1));
        } else {
            cardSet = (byte)(2 + (flipSet ? 0 : 1));
            flipSet = !flipSet;
        }
        final int half = cardCount >> 1;
        cursor = 0;
        final Random rand = new Random();
        final int[] test = new int[half];
        int i2 = 0;
        // Pick distinct card faces from the current set
        while (i2 < half) {
            // Masking with 0xFFFF keeps the value non-negative, so % 10 gives 0 to 9. Every set
            // has ten faces and half is at most 10, so enough distinct faces always exist; a
            // 20-card board uses all ten.
            do {
                switch (cardSet) {
                    case 0 -> test[i2] = 102 + ((rand.nextInt() & 0xFFFF) % 10);
                    case 1 -> test[i2] = 124 + ((rand.nextInt() & 0xFFFF) % 10);
                    case 2 -> test[i2] = 205 + ((rand.nextInt() & 0xFFFF) % 10);
                    default -> test[i2] = 195 + ((rand.nextInt() & 0xFFFF) % 10);
                }
                boolean contains = false;
                for (int j = 0; j < i2; ++j) {
                    if (test[j] == test[i2]) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    ++i2;
                    break;
                }
            } while (true);
        }
        // Put each face on two free random cells
        for (int p = 0; p < half; ++p) {
            // An empty cell holds 0 and every face is at least 102, so the freshly allocated
            // arrays start with all cells free. Exactly two cells per face fill the board, so the
            // retry loops always end.
            int n = (rand.nextInt() & 0xFFFF) % cardCount;
            int n2 = n / 4;
            int n3 = n % 4;
            while (cardValues[n2][n3] != 0) {
                n = (rand.nextInt() & 0xFFFF) % cardCount;
                n2 = n / 4;
                n3 = n % 4;
            }
            cardValues[n2][n3] = test[p];
            n = (rand.nextInt() & 0xFFFF) % cardCount;
            n2 = n / 4;
            n3 = n % 4;
            while (cardValues[n2][n3] != 0) {
                n = (rand.nextInt() & 0xFFFF) % cardCount;
                n2 = n / 4;
                n3 = n % 4;
            }
            cardValues[n2][n3] = test[p];
        }
        // Every card starts in state -1.
        for (int p = 0; p < cardCount >> 2; ++p) {
            for (int i3 = 0; i3 < 4; ++i3) {
                cardStates[p][i3] = -1;
            }
        }
        firstPick = -1;
        secondPick = -1;
        mpState = -1;
        pairsLeft = cardCount >> 1;
        // Move allowance grows with the pair count, from 7 moves for 4 pairs to 17 for 10.
        switch (pairsLeft) {
            case 4 -> moveLimit = 7;
            case 6 -> moveLimit = 10;
            case 8 -> moveLimit = 14;
            case 10 -> moveLimit = 17;
        }
    }

    public static final int cardValue(final int n) {
        return cardValues[n / 4][n % 4];
    }

    public static final int cardState(final int n) {
        return cardStates[n / 4][n % 4];
    }

    public static final void setCardState(final int n, final int n2) {
        cardStates[n / 4][n % 4] = n2;
    }

    public static final void moveCursor(final char c) {
        // From mpLevel 6 on, the 20 cards run in five columns, otherwise four. Every board size is
        // a multiple of the column count, so vertical wraps keep the column.
        int n = 4;
        if (mpLevel >= 6) {
            n = 5;
        }
        switch (c) {
            case 'L' -> {
                --cursor;
                // Left from the first cell of a row wraps to its last. With four columns, 4
                // becomes 3 and then 7, and 0 becomes 3.
                if ((cursor + 1) % n == 0) {
                    cursor += n;
                    return;
                }
            }
            case 'R' -> {
                ++cursor;
                // Right from the end of a row wraps to its start: 3 becomes 4 and then 0.
                if (cursor % n == 0) {
                    cursor -= n;
                    return;
                }
            }
            case 'U' -> {
                // 'U' raises the index and 'D' lowers it, both wrapping around the board. With
                // four columns on 20 cards, 18 becomes 2.
                cursor += n;
                if (cursor >= cardCount) {
                    cursor -= cardCount;
                }
            }
            case 'D' -> {
                cursor -= n;
                if (cursor < 0) {
                    cursor += cardCount;
                }
            }
        }
    }

    public static final void moveSelection(final char c) {
        // The cell being left gets an image chosen by its state before the cursor moves; the new
        // cell is then highlighted.
        if (cardState(cursor) == -1) {
            AppLifecycle.widgetAt(cursor).setImage(91);
        } else if (cardState(cursor) == 2) {
            AppLifecycle.widgetAt(cursor).setImage(93);
        } else {
            AppLifecycle.widgetAt(cursor).setImage(117);
        }
        moveCursor(c);
        if (cardState(cursor) == 2) {
            AppLifecycle.widgetAt(cursor).setImage(136);
        } else {
            AppLifecycle.widgetAt(cursor).setImage(115);
        }
        // Images in group 29 switch between 116 and 123 depending on whether the cursor is on the
        // first picked card.
        if (cursor == firstPick) {
            final int slot = groupSlot(29);
            for (int i = 0; i < AppLifecycle.groupCounts[slot]; ++i) {
                if (AppLifecycle.groupWidgets[slot][i].imageIndex == 116) {
                    AppLifecycle.groupWidgets[slot][i].setImage(123);
                }
            }
        } else {
            final int slot2 = groupSlot(29);
            for (int j = 0; j < AppLifecycle.groupCounts[slot2]; ++j) {
                if (AppLifecycle.groupWidgets[slot2][j].imageIndex == 123) {
                    AppLifecycle.groupWidgets[slot2][j].setImage(116);
                }
            }
        }
    }

    public static final void handlePairsKey(final char c) {
        // While inputLocked is set, key moves are ignored here and picks are ignored in
        // selectCard, which sets it after each pick.
        if (inputLocked) {
            return;
        }
        new StringBuffer().append("MPState: ").append(mpState).toString();
        switch (mpState) {
            case 0 -> moveSelection(c);
            case 1 -> moveSelection(c);
        }
    }

    public static final void selectCard() {
        // Cards in state 2 cannot be picked.
        if (cardState(cursor) == 2 || inputLocked) {
            return;
        }
        switch (mpState) {
            case 0 -> {
                if (soundLevel > 0) {
                    playSound(17, true);
                }
                final Widget widget = AppLifecycle.widgetAt(cursor);
                openGroup(29, widget.bounds.x, widget.bounds.y);
                widget.setVisible(false);
                setGroupEnabled(29, false);
                setGroupVisible(29, false);
                firstPick = cursor;
                inputLocked = true;
            }
            case 1 -> {
                // Picking the first card again does nothing, so the two picks are always different
                // cards.
                if (firstPick == cursor) {
                    return;
                }
                secondPick = cursor;
                final Widget widget2 = AppLifecycle.widgetAt(cursor);
                widget2.setVisible(false);
                openGroup(1029, widget2.bounds.x, widget2.bounds.y);
                setGroupEnabled(1029, false);
                setGroupVisible(1029, false);
                inputLocked = true;
            }
        }
    }

    public static final int pointsFor(final char c, final int n, final int n2, final int n3, final int n4) {
        switch (c) {
            // 'E', and 'L' with a difficulty outside 0 to 2, leave the switch and use the rates at
            // the end.
            case 'E' -> {
            }
            case 'L' -> {
                switch (difficulty) {
                    case 0 -> {
                        if (n < 9) {
                            // Points scale with n in eighths. Difficulty 0 with n = 8 gives 1000;
                            // with n = 10 it gives 8500 / 8 = 1062 after integer division.
                            return n * 1000 / 8;
                        }
                        return n * 850 / 8;
                    }
                    case 1 -> {
                        return n * 1000 / 8;
                    }
                    case 2 -> {
                        if (n < 9) {
                            return n * 850 / 8;
                        }
                        return n * 700 / 8;
                    }
                }
            }
            case 'O' -> {
                if (n2 == 0) {
                    if (n < 7) {
                        return n * 12600 / 8;
                    }
                    return n * 2000 / 8;
                } else {
                    if (n < 7) {
                        return n * 2000 / 8;
                    }
                    return n * 1600 / 8;
                }
            }
            case 'P' -> {
                if (n2 == 0) {
                    if (n < 16) {
                        return n * 10000 / 8;
                    }
                    return n * 6500 / 8;
                } else {
                    if (n < 16) {
                        return n * 4500 / 8;
                    }
                    return n * 5500 / 8;
                }
            }
            case 'S' -> {
                if (n2 == 0) {
                    if (n < 7) {
                        return n * 5200 / 8;
                    }
                    return n * 4900 / 8;
                } else {
                    if (n < 7) {
                        return n * 4900 / 8;
                    }
                    return n * 4500 / 8;
                }
            }
            default -> {
                return 2000;
            }
        }
        if (n2 == 0) {
            return n * 4400 / 8;
        }
        return n * 3900 / 8;
    }

    public static final int totalPoints() {
        return GameUtil.lnPoints + GameUtil.roPoints + GameUtil.mpPoints;
    }

    public static final int mistakeTier() {
        new StringBuffer().append("You made mistakes: ").append(mistakes).toString();
        if (mistakes == 0) {
            return 0;
        }
        // Zero and one mistake both give tier 0. After that the tiers cycle 1, 2, 0, so four
        // mistakes give 0.
        return (mistakes - 1) % 3;
    }

    public static final void updateRating(final int n) {
        switch (n) {
            // Adds 15 minus a penalty scaled by the level, using integer division: level 10 with 2
            // mistakes adds 15 - 6 = 9. The divisor for the chosen mode must be non-zero.
            case 0 -> GameUtil.ratingHistory[0] += (byte)(15 - 30 * mistakes / GameUtil.lnLevel);
            case 1 -> GameUtil.ratingHistory[0] += (byte)(15 - 30 * mistakes / GameUtil.roLevel);
            case 2 -> GameUtil.ratingHistory[0] += (byte)(15 - 30 * mistakes / (GameUtil.mpLevel >> 1));
        }
        // Clamped to 0..100. From 100, a gain of at most 15 reaches 115, still inside the byte
        // range.
        if (GameUtil.ratingHistory[0] < 0) {
            GameUtil.ratingHistory[0] = 0;
        }
        if (GameUtil.ratingHistory[0] > 100) {
            GameUtil.ratingHistory[0] = 100;
        }
        // Every third round the history is shifted by one entry
        if (++GameUtil.roundsPlayed == 3) {
            GameUtil.roundsPlayed = 0;
            // Each entry moves one place older. Entry 0 keeps the current rating, so that value
            // also stays in entry 1.
            for (int i = GameUtil.ratingHistory.length - 1; i > 0; --i) {
                GameUtil.ratingHistory[i] = GameUtil.ratingHistory[i - 1];
            }
        }
    }

    public static final boolean loadFont(final byte[] array, final int n, final int n2) {
        // Each font slot is parsed once; later calls return at once and ignore the data passed in.
        if (GameUtil.fontCharMaps[n] != null) {
            return true;
        }
        int n3 = n2;
        // Font data starts with a 16-bit glyph count and then the height. Each glyph follows as a
        // 16-bit character code and its record.
        final char glyphCount = toChar((int)array[n3], (int)array[n3 + 1]);
        GameUtil.fontCharMaps[n] = new Hashtable((int)glyphCount);
        GameUtil.fontGlyphs[n] = new byte[(int)glyphCount][];
        n3 += 2;
        GameUtil.fontHeights[n] = toChar((int)array[n3], (int)array[n3 + 1]);
        GameUtil.fontSpaceWidths[n] = 3;
        GameUtil.fontSpacing[n] = 1;
        GameUtil.fontLeading[n] = 1;
        n3 += 2;
        int i = 0;
        while (i < glyphCount) {
            final char code = toChar((int)array[n3], (int)array[n3 + 1]);
            GameUtil.fontCharMaps[n].put(new Character(code), new Integer(i));
            n3 += 2;
            final byte parts = array[n3];
            // A record is the part-count byte, two header bytes and six bytes per part, so one
            // part gives 9 bytes. The count byte is signed, so a count above 127 would give a
            // negative array size.
            final int n4 = parts * 6 + 3;
            GameUtil.fontGlyphs[n][i] = new byte[n4];
            System.arraycopy(array, n3, GameUtil.fontGlyphs[n][i], 0, n4);
            for (int j = 0; j < parts; ++j) {
                for (int k = 1; k <= 4; ++k) {
                    GameUtil.fontGlyphs[n][i][GameUtil.fontGlyphs[n][i].length - j * 6 - 2 - k] = (byte)unsignedByte(GameUtil.fontGlyphs[n][i][GameUtil.fontGlyphs[n][i].length - j * 6 - 2 - k]);
                }
            }
            n3 += n4;
            ++i;
        }
        return true;
    }

    private static final int glyphIndex(char c, final int n) {
        // Fonts 0 and 1 use upper-case glyphs for lower-case letters, and '_' looks up the glyph
        // stored for a space.
        if ((n == 0 || n == 1) && Character.isLowerCase(c)) {
            c = Character.toUpperCase(c);
        }
        if (c == '_') {
            c = ' ';
        }
        final Integer index;
        // fontCharMaps[n] must have been filled by loadFont before any lookup in font n.
        if ((index = (Integer)GameUtil.fontCharMaps[n].get(new Character(c))) == null) {
            return -1;
        }
        return index;
    }

    public static final int charWidth(final char c, final int n) {
        if (c == ' ') {
            return GameUtil.fontSpaceWidths[n];
        }
        final int k;
        if ((k = glyphIndex(c, n)) == -1) {
            return 5;
        }
        return GameUtil.fontGlyphs[n][k][2];
    }

    public static final int stringWidth(final String s, final int n) {
        String s2 = s;
        // Font 2 is measured in upper case, as drawString draws it.
        if (n == 2) {
            s2 = s.toUpperCase();
        }
        int n2 = 0;
        for (int i = 0; i < s2.length(); ++i) {
            final char char1;
            if ((char1 = s2.charAt(i)) == ' ') {
                n2 += GameUtil.fontSpaceWidths[n];
            } else {
                final int k;
                if ((k = glyphIndex(char1, n)) == -1) {
                    // '|' with no glyph adds no width; any other missing character counts 5, as
                    // drawChar draws it.
                    if (char1 != '|') {
                        n2 += 5;
                    }
                } else {
                    // Known glyphs count their advance plus the font's spacing; charWidth returns
                    // the advance alone.
                    n2 += GameUtil.fontGlyphs[n][k][2] + GameUtil.fontSpacing[n];
                }
            }
        }
        return n2;
    }

    public static final int fontHeight(final int n) {
        return GameUtil.fontHeights[n];
    }

    public static final int drawChar(final char c, final int n, final int n2, final Graphics graphics, final int n3) {
        char upperCase = c;
        if (n3 == 0 && Character.isLowerCase(c)) {
            upperCase = Character.toUpperCase(c);
        }
        final int k;
        // A missing glyph draws a red 4-pixel block and advances 5, the same width stringWidth
        // counts for it.
        if ((k = glyphIndex(upperCase, n3)) < 0) {
            graphics.setColor(16711680);
            graphics.fillRect(n, n2, 4, fontHeight(n3));
            return 5;
        }
        // Glyph record layout: byte 0 is the part count, byte 1 is subtracted from x, and byte 2
        // is the advance. Six bytes per part follow from index 3: source x, source y, width,
        // height, x offset, y offset.
        final int n4 = n - GameUtil.fontGlyphs[n3][k][1];
        final int n5 = 1;
        int i = 0;
        int n6 = n5;
        while (i < GameUtil.fontGlyphs[n3][k][0]) {
            int n7 = 0;
            // Source x and y are read unsigned, so sheet positions up to 255 work; width, height
            // and offsets stay signed. Each part is bottom-aligned in the line box. With a font
            // height of 12, a part 9 high with y offset 0 is drawn 3 pixels below y. Anchor 20 is
            // TOP|LEFT.
            graphics.drawRegion(Resources.fontImages[n3], GameUtil.fontGlyphs[n3][k][n6 + 2] & 0xFF, GameUtil.fontGlyphs[n3][k][n6 + 3] & 0xFF, GameUtil.fontGlyphs[n3][k][n6 + 4], GameUtil.fontGlyphs[n3][k][n6 + 5], n7, n4 + GameUtil.fontGlyphs[n3][k][n6 + 6], n2 + GameUtil.fontHeights[n3] - GameUtil.fontGlyphs[n3][k][n6 + 5] + GameUtil.fontGlyphs[n3][k][n6 + 7], 20);
            n6 += 6;
            ++i;
        }
        return GameUtil.fontGlyphs[n3][k][2] + GameUtil.fontSpacing[n3];
    }

    public static final void drawString(final String s, final int n, final int n2, final Graphics graphics, final int n3) {
        String s2 = s;
        if (n3 == 2) {
            s2 = s.toUpperCase();
        }
        // Without the font's image, the literal text "null" is drawn in the device font.
        if (Resources.fontImages[n3] == null) {
            graphics.drawString("null", n, n2, 20);
        } else {
            int n4 = 0;
            for (int i = 0; i < s2.length(); ++i) {
                char char1;
                if ((char1 = s2.charAt(i)) == '_') {
                    char1 = ' ';
                }
                if (char1 == ' ') {
                    n4 += GameUtil.fontSpaceWidths[n3];
                } else {
                    n4 += drawChar(char1, n + n4, n2, graphics, n3);
                }
            }
        }
    }

    private static final int unsignedByte(int n) {
        if (n < 0) {
            n += 256;
        }
        return n;
    }

    /**
     * Combines two bytes, low byte first, each taken as unsigned: toChar(-56, 1) gives 200 + 256 =
     * 456.
     */
    private static final char toChar(int n, int n2) {
        if (n < 0) {
            n += 256;
        }
        if (n2 < 0) {
            n2 += 256;
        }
        return (char)(n + (n2 << 8));
    }

    public static final void openStore() {
        try {
            // On a fresh store the default record is the first one added, so it gets record ID 1,
            // the ID loadScores and saveScores use.
            GameUtil.recordStore = RecordStore.openRecordStore("AMAMemoryBooster", true);
            if (GameUtil.recordStore.getNumRecords() < 1) {
                // 48 bytes: five 4-byte ints, two flag bytes and 26 rating entries.
                final byte[] data = new byte[48];
                GameUtil.savedProgress = 0;
                GameUtil.sessionTime = 0;
                resetScores();
                GameUtil.soundSetting = 3;
                packSaveData(data);
                GameUtil.recordStore.addRecord(data, 0, 48);
            } else {
                loadScores();
            }
        } catch (Exception ex) {}
    }

    public static final void resetScores() {
        GameUtil.lnScore = 0;
        GameUtil.roScore = 0;
        GameUtil.mpScore = 0;
        GameUtil.extraScore = 0;
        GameUtil.unlockFlags = 0;
        GameUtil.ratingHistory = new byte[26];
        for (int j = 1; j < GameUtil.ratingHistory.length; ++j) {
            GameUtil.ratingHistory[j] = 0;
        }
        // Every new rating history starts at 50.
        GameUtil.ratingHistory[0] = 50;
    }

    public static final void loadScores() {
        try {
            final byte[] record = GameUtil.recordStore.getRecord(1);
            int n = 0;
            GameUtil.lnScore = Resources.readInt(record, 0);
            n += 4;
            new StringBuffer().append("------ LN_Score= ").append(GameUtil.lnScore).toString();
            GameUtil.roScore = Resources.readInt(record, 4);
            new StringBuffer().append("------ RO_Score= ").append(GameUtil.roScore).toString();
            n += 4;
            GameUtil.mpScore = Resources.readInt(record, 8);
            new StringBuffer().append("------ MP_Score= ").append(GameUtil.mpScore).toString();
            n += 4;
            GameUtil.extraScore = Resources.readInt(record, 12);
            n += 4;
            GameUtil.savedProgress = Resources.readInt(record, 16);
            n += 4;
            n++;
            GameUtil.unlockFlags = record[20];
            n++;
            GameUtil.soundSetting = record[21];
            // An existing array is overwritten in place; it must hold 26 entries to match the
            // record.
            if (GameUtil.ratingHistory == null) {
                GameUtil.ratingHistory = new byte[26];
            }
            // The history starts at offset 22, right after the two flag bytes, as packSaveData
            // writes it.
            for (int i = 0; i < GameUtil.ratingHistory.length; ++i) {
                GameUtil.ratingHistory[i] = record[n++];
            }
        } catch (Exception ex) {}
    }

    public static final void saveScores() {
        try {
            // The current sound level is copied into soundSetting first, so it is the value that
            // gets stored.
            GameUtil.soundSetting = (byte)GameUtil.soundLevel;
            final byte[] array;
            packSaveData(array = new byte[48]);
            GameUtil.recordStore.setRecord(1, array, 0, 48);
        } catch (Exception ex) {}
    }

    // Record layout: five little-endian ints, two flag bytes, then the rating history
    private static final void packSaveData(final byte[] array) {
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            // Lowest byte first: 300 is written as 44, 1, 0, 0.
            array[n++] = (byte)(GameUtil.lnScore >> 8 * i & 0xFF);
        }
        new StringBuffer().append("************LN_SCORE= ").append(GameUtil.lnScore).toString();
        for (int j = 0; j < 4; ++j) {
            array[n++] = (byte)(GameUtil.roScore >> 8 * j & 0xFF);
        }
        new StringBuffer().append("************RO_SCORE= ").append(GameUtil.roScore).toString();
        for (int k = 0; k < 4; ++k) {
            array[n++] = (byte)(GameUtil.mpScore >> 8 * k & 0xFF);
        }
        new StringBuffer().append("************MP_SCORE= ").append(GameUtil.mpScore).toString();
        for (int l = 0; l < 4; ++l) {
            array[n++] = (byte)(GameUtil.extraScore >> 8 * l & 0xFF);
        }
        for (int n2 = 0; n2 < 4; ++n2) {
            array[n++] = (byte)(GameUtil.savedProgress >> 8 * n2 & 0xFF);
        }
        array[n++] = GameUtil.unlockFlags;
        array[n++] = GameUtil.soundSetting;
        // ratingHistory must hold 26 entries; more would run past the end of the 48-byte array.
        for (int n3 = 0; n3 < GameUtil.ratingHistory.length; ++n3) {
            array[n++] = GameUtil.ratingHistory[n3];
        }
    }

    /**
     * Each construction replaces the shared app, resources and instance references and reallocates
     * the animation pool.
     */
    public GameUtil(final AppLifecycle app, final Resources resources, final GameUtil instance) {
        new Random();
        this.focusIndex = -1;
        this.targetId = -1;
        this.sourceId = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.delay = 60;
        this.visible = true;
        this.enabled = true;
        this.paused = false;
        this.active = true;
        this.widgets = null;
        this.loaded = false;
        this.finished = false;
        this.pendingId = -1;
        this.frame = 0;
        this.dragging = false;
        this.pressed = false;
        this.nextScreen = -1;
        this.step = 0;
        this.showHelp = false;
        this.showResult = false;
        this.choice = -1;
        this.answer = -1;
        this.timerStart = -1;
        this.timerEnd = -1;
        this.timeUp = false;
        this.hintId = -1;
        this.soundOn = true;
        this.shaking = false;
        this.blinking = false;
        this.locked = false;
        this.lastKey = -1;
        this.heldKey = -1;
        this.repeating = false;
        this.markedIndex = -1;
        GameUtil.app = app;
        GameUtil.resources = resources;
        GameUtil.instance = instance;
        this.resetAnimPool();
    }

    /**
     * All animation arrays share one index over 20 fixed slots. Every slot starts in state -10
     * with all counters reset.
     */
    public final void resetAnimPool() {
        GameUtil.animX = new short[20];
        GameUtil.animY = new short[20];
        GameUtil.animIds = new int[20];
        GameUtil.animTimers = new short[20];
        GameUtil.animStates = new byte[20];
        GameUtil.animWidths = new short[20];
        GameUtil.animHeights = new short[20];
        GameUtil.animKinds = new byte[20];
        GameUtil.animIndex = 0;
        GameUtil.animStart = 0;
        GameUtil.animCursor = 0;
        GameUtil.animTotal = 0;
        for (int i = 0; i < 20; ++i) {
            GameUtil.animStates[i] = -10;
        }
        GameUtil.animWidgets = new Widget[20][];
        GameUtil.animGroups = new int[20];
        GameUtil.animCount = 0;
    }
}
