/*
 * Config holds shared layout values and fixed data tables as static fields. init derives the
 * screen-dependent fields from the display size. It must run before those fields are read, because
 * cellSize and the layout fields stay 0 until then, and Board reads cellSize on every invalidate and
 * canPlace call. The array tables are filled when the class loads.
 */
package game.puzzle;

public final class Config {
    public static int screenWidth;
    public static int screenHeight;
    public static int marginY;
    public static int timeX;
    public static int minSide;
    public static int cellSize;
    public static int levelX;
    public static int movesX;
    public static int menuCols;
    public static int frameX;
    public static int heroBottomOffset;
    /**
     * init fills this from baseSizes scaled to cellSize.
     */
    public static int[] scaledSizes = new int[8];
    public static byte spriteInset;
    /**
     * init scales each entry as value * cellSize / 10000, so 10000 maps to a full cellSize.
     */
    public static final int[] baseSizes = new int[]{10000, 10000, 8824, 7059, 5294, 3529, 1765, 588};
    public static final short[][] initialSlots = new short[][]{{6, 82, 0}, {54, 146, 1}, {89, 46, 2}, {124, 35, 1}, {161, 19, 0}, {180, 102, 2}};
    public static final short[][] cardLayout = new short[][]{{-3, 90, 2}, {1, -4, 1}, {106, -30, 0}, {220, 4, 1}, {222, 71, 2}, {3, 190, 0}, {230, 260, 3}};
    /**
     * Rows in frameData and tileFrames hold six values each, the same count that addFrame
     * takes per fragment.
     */
    public static final short[][] frameData = new short[][]{{40, 19, 20, 19, 1, 1}, {0, 0, 40, 40, 2, 2}, {81, 0, 20, 39, 2, 3}, {40, 0, 41, 19, 2, 1}, {59, 0, 22, 18, 18, 1}, {82, 14, 19, 25, 2, 17}, {101, 17, 17, 15, 1, 2}, {81, 0, 20, 39, 1, 2}, {81, 6, 20, 33, 2, 31}, {59, 0, 22, 18, 18, 1}, {82, 14, 19, 25, 2, 17}, {101, 17, 17, 15, 1, 2}, {81, 6, 20, 33, 2, 32}, {40, 0, 25, 19, 2, 24}, {60, 19, 17, 18, 27, 24}, {81, 0, 19, 22, 25, 2}, {101, 0, 17, 17, 25, 3}, {82, 19, 19, 20, 24, 20}, {40, 0, 23, 19, 2, 3}, {0, 0, 40, 40, 3, 2}, {9, 0, 31, 40, 32, 1}, {101, 0, 17, 17, 47, 3}, {82, 19, 19, 20, 46, 20}, {40, 0, 23, 19, 24, 3}, {59, 0, 8, 18, 19, 3}, {82, 14, 19, 25, 3, 19}, {101, 17, 17, 15, 2, 4}, {0, 0, 40, 27, 2, 2}, {0, 5, 40, 35, 3, 29}, {81, 0, 20, 39, 1, 2}, {81, 6, 20, 33, 2, 31}, {82, 13, 19, 26, 3, 57}};
    public static final short[][] tileFrames = new short[][]{{0, 0, 22, 22, 0, 0}, {0, 22, 22, 22, 0, 0}, {22, 0, 22, 22, 0, 0}, {22, 22, 22, 22, 0, 0}, {44, 0, 17, 22, 0, 0}, {44, 22, 13, 22, 9, 0}, {61, 0, 22, 16, 0, 0}, {61, 16, 22, 16, 0, 6}, {72, 32, 13, 14, 0, 8}, {59, 32, 13, 14, 9, 8}, {102, 32, 14, 14, 0, 0}, {116, 32, 13, 14, 9, 0}, {140, 0, 22, 22, 0, 0}, {83, 0, 19, 38, 0, 0}, {102, 0, 21, 32, 0, 0}, {123, 0, 17, 29, 0, 0}, {141, 22, 15, 22, 0, 0}};
    static short[] heroFrame = new short[]{0, 0, 17, 22, 0, -10};
    static short[] bonusFrame = new short[]{17, 0, 18, 22, 0, -10};
    static short[] starFrame = new short[]{35, 0, 17, 22, 0, -10};
    static short[] timerFrame = new short[]{0, 22, 13, 19, 0, -10};
    static short[] gaugeFrame = new short[]{13, 22, 18, 23, 0, -10};
    static short[] fillFrame = new short[]{31, 22, 19, 23, 0, -10};
    static short[] cursorFrame = new short[]{0, 41, 4, 4, 6, -4};
    static short[][] coinFrames = new short[][]{{0, 45, 43, 38, 0, 0}, {43, 60, 5, 5, 0, 0}, {43, 53, 7, 7, 0, 0}, {43, 45, 9, 8, 0, 0}};
    static byte arrowSpacing = 53;
    static short[][] markFrames = new short[][]{{0, 0, 12, 15, 2, 2}, {12, 0, 12, 15, 3, 2}};
    /**
     * glyphX, glyphWidths and glyphY each have 60 entries, so one index reads a
     * matching triple. glyphX restarts at 0 at indices 16 and 32, where glyphY steps
     * from 0 to 11 and from 11 to 22.
     */
    static short[] glyphX = new short[]{0, 9, 18, 27, 35, 45, 53, 65, 74, 83, 92, 101, 110, 121, 130, 139, 0, 9, 18, 28, 37, 47, 56, 66, 75, 87, 100, 110, 121, 130, 139, 150, 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 83, 86, 89, 95, 99, 105, 111, 117, 122, 127, 132, 137, 149, 89, 142, 149, 142};
    static byte[] glyphWidths = new byte[]{9, 9, 9, 8, 10, 8, 12, 9, 9, 9, 9, 9, 11, 9, 9, 9, 9, 9, 10, 9, 10, 9, 10, 9, 12, 13, 10, 11, 9, 9, 11, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 3, 6, 4, 6, 6, 6, 4, 4, 4, 4, 4, 10, 6, 8, 9, 14};
    static byte[] glyphY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, -33, 22, 22, 0, 22};
    static byte glyphHeight = 11;
    static byte highlightOffset = 33;
    static byte frameY = 5;
    static byte glyphSpacing = 0;
    static short textLeft = 30;
    static short textRight = 210;
    static byte lineSpacing = 8;
    static byte menuRows = 12;
    static byte skyRows = 9;
    static short textTop = 25;
    static short menuHeight;
    static byte frameSize = 20;

    // Sets up the screen-dependent layout values.
    public static final void init(int screenWidth, int screenHeight) {
        Config.screenWidth = screenWidth;
        Config.screenHeight = screenHeight;
        if(screenWidth > screenHeight) {
            minSide = screenHeight;
        } else {
            minSide = screenWidth;
        }

        timeX = 0;
        // marginY centres a minSide-tall square vertically. A 176 by 208 screen gives minSide 176
        // and marginY 16, and a landscape screen gives 0.
        marginY = (screenHeight - minSide) / 2;
        // cellSize is fixed at 22 whatever the screen size, so scaledSizes do not depend on the
        // display.
        cellSize = 22;
        // Adding 64 rounds to the nearest multiple of 128: minSide 176 gives (176 + 64) / 128 = 1,
        // and 240 gives 2.
        spriteInset = (byte) ((minSide + 64) / 128);

        for (int n = 0; n < 8; ++n) {
            // Integer division truncates, so 8824 * 22 / 10000 = 19 and 588 * 22 / 10000 = 1.
            scaledSizes[n] = baseSizes[n] * cellSize / 10000;
        }

        levelX = 118;
        movesX = 193;
        menuCols = 6;
        frameX = 129;
        heroBottomOffset = 32;
        // With menuRows 12 and cellSize 22, this is 13 * 22 = 286.
        menuHeight = (short) ((menuRows + 1) * cellSize);
    }
}
