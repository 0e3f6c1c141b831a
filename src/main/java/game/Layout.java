/*
 * Static holder for screen geometry and fixed drawing tables. setSize must be called with the
 * display size before the derived fields are read: until then they are zero, and GameState uses
 * cellSize when placing the player. setSize picks the shorter side, centres a square of that size
 * with offsetX and offsetY, and scales the speed table and marker positions to it. Every other
 * table is fixed data read by other classes.
 */
package game;

// Screen layout constants and sprite data tables.
public final class Layout {
    // Configurable screen dimensions and computed scaling factors.
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetY;
    public static int offsetX;
    /**
     * Shorter display side; offsetX and offsetY centre a square of this size, so a 240x320 display
     * gives offsetX 0 and offsetY 40.
     */
    public static int minSide;
    public static int cellSize;
    public static int markerA;
    public static int markerB;
    public static int columns;
    public static int lineY;
    public static int lineOffset;
    /**
     * speedTable scaled by cellSize; allocated in the static block and filled only by setSize.
     */
    public static int[] scaledSpeeds;
    public static byte scaleShift;

    /**
     * setSize multiplies each entry by cellSize and then divides by 10000: 10000 gives 17, 8824
     * gives 15, and 588 gives 0 because integer division truncates.
     */
    public static final int[] speedTable = new int[] { 10000, 10000, 8824, 7059, 5294, 3529, 1765, 588 };

    /**
     * Six rows of three values, copied into canvas.decorations by GameState whenever a result
     * screen starts.
     */
    public static final short[][] itemTable = new short[][] {
        { 3, 33, 0 },  { 30, 44, 1 }, { 50, 22, 2 },
        { 70, 19, 1 }, { 90, 14, 3 }, { 110, 37, 2 }
    };

    public static final short[][] sceneTable = new short[][] {
        { -3, 90, 2 }, { 6, -8, 1 }, { 90, -5, 0 },
        { 118, 4, 1 }, { 120, 71, 2 }
    };

    public static final short[][] objectTable = new short[][] {
        { 32, 16, 16, 15, 1, 2 },  { 0, 0, 32, 32, 2, 2 },
        { 66, 0, 16, 32, 1, 2 },   { 32, 0, 34, 16, 1, 1 },
        { 66, 10, 16, 22, 1, 11 }, { 47, 0, 19, 16, 14, 1 },
        { 82, 13, 14, 12, 1, 1 },  { 66, 0, 16, 32, 2, 2 },
        { 66, 9, 16, 23, 1, 27 },  { 66, 10, 16, 22, 1, 11 },
        { 47, 0, 19, 16, 14, 1 },  { 82, 13, 14, 12, 1, 1 },
        { 66, 5, 16, 27, 1, 24 },  { 66, 0, 16, 17, 19, 3 },
        { 48, 16, 15, 14, 19, 19 },{ 32, 0, 18, 16, 1, 18 },
        { 32, 0, 19, 16, 1, 1 },   { 82, 0, 14, 12, 20, 1 },
        { 66, 13, 16, 19, 18, 14}, { 0, 0, 32, 32, 2, 2 },
        { 6, 0, 26, 32, 24, 2 },   { 32, 0, 19, 16, 18, 1 },
        { 82, 0, 14, 12, 37, 1 },  { 66, 13, 16, 19, 35, 13 },
        { 66, 10, 16, 22, 1, 11 }, { 47, 0, 11, 16, 14, 1 },
        { 82, 13, 14, 12, 1, 1 },  { 0, 0, 32, 32, 2, 2 },
        { 0, 6, 32, 25, 2, 25 },   { 66, 0, 16, 32, 1, 1 },
        { 66, 5, 16, 27, 1, 23 },  { 66, 5, 16, 27, 1, 40 }
    };

    public static final short[][] tileTable = new short[][] {
        { 0, 0, 17, 17, 0, 0 },   { 0, 17, 17, 17, 0, 0 },
        { 17, 0, 17, 17, 0, 0 },  { 17, 17, 17, 17, 0, 0 },
        { 34, 0, 11, 17, 0, 0 },  { 45, 0, 9, 17, 9, 0 },
        { 54, 0, 17, 12, 0, 0 },  { 34, 17, 17, 8, 0, 10 },
        { 34, 26, 7, 8, 0, 10 },  { 41, 26, 10, 8, 8, 10 },
        { 63, 12, 8, 10, 0, 0 },  { 54, 12, 9, 10, 9, 0 },
        { 112, 0, 17, 17, 0, 0 }, { 71, 0, 15, 21, 0, 0 },
        { 86, 0, 13, 26, 0, 0 },  { 99, 0, 13, 30, 0, 0 },
        { 72, 21, 12, 13, 0, 0 }
    };

    static short spriteA[] = new short[] { 0, 0, 17, 22, 0, -10 };
    static short spriteB[] = new short[] { 17, 0, 18, 22, 0, -10 };
    static short spriteC[] = new short[] { 35, 0, 17, 22, 0, -10 };
    static short spriteD[] = new short[] { 0, 22, 13, 19, 0, -10 };
    static short spriteE[] = new short[] { 13, 22, 18, 23, 0, -10 };
    static short spriteF[] = new short[] { 31, 22, 19, 23, 0, -10 };
    static short spriteG[] = new short[] { 0, 41, 4, 4, 6, -4 };

    static short[][] frameTable = new short[][] { { 0, 45, 43, 38, 0, 0 }, { 43, 60, 5, 5, 0, 0 }, { 43, 53, 7, 7, 0, 0 }, { 43, 45, 9, 8, 0, 0 } };

    static byte baseY = 45;

    static short[][] doorTable = new short[][] { { 0, 0, 12, 15, 0, 3 }, { 12, 0, 12, 15, 0, 1 } };

    static short[] xOffsets = new short[] { 0, 8, 16, 24, 31, 40, 47, 57, 65, 73, 81, 89, 97, 106, 114, 122, 0, 8, 16, 24, 32, 42, 50, 59, 67, 77, 88, 97, 107, 115, 123, 133, 0, 7, 14, 21, 29, 36, 43, 50, 57, 64, 71, 74, 77, 80, 86, 90, 96, 102, 108, 113, 118, 123, 128, 130, 108, 132, 133, 130 };

    static byte[] widthTable = new byte[] { 8, 8, 8, 7, 9, 7, 10, 8, 8, 8, 8, 8, 9, 8, 8, 8, 8, 8, 8, 8, 10, 8, 9, 8, 10, 11, 9, 10, 8, 8, 10, 8, 7, 7, 7, 8, 7, 7, 7, 7, 7, 7, 3, 3, 3, 6, 4, 6, 6, 6, 4, 4, 4, 4, 4, 8, 4, 8, 8, 12 };

    static byte[] heightTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, -30, 20, 20, 20, 0 };

    static byte paddingA = 10;

    static byte pageLength = 30;
    static byte gapSize = 5;
    static byte defaultMode = 0;
    static short menuX = 10;
    static short menuY = 118;
    static byte lineSpacing = 5;
    static byte maxPages = 6;
    static byte visibleItems = 5;
    static short scrollLimit = 30;
    /**
     * Set only by setSize, as (maxPages + 1) * cellSize.
     */
    static short bottomLimit;
    static byte fps = 15;

    static {
        scaledSpeeds = new int[8];
    }

    /**
     * Configures layout for the given display dimensions, computing scaling
     * factors, positions, and speed tables.
     *
     * @param width  device display width in pixels
     * @param height device display height in pixels
     */
    public static final void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (width > height) {
            minSide = height;
        } else {
            minSide = width;
        }
        offsetX = (width - minSide) / 2;
        offsetY = (height - minSide) / 2;
        cellSize = 17;

        // Rounds minSide / 128 to the nearest whole number: 176 gives 240 / 128 = 1, and 240 gives
        // 304 / 128 = 2.
        scaleShift = (byte)((minSide + 64)/128);

        for(int i = 0; i < speedTable.length; i++)
            scaledSpeeds[i] = speedTable[i] * cellSize/10000;

        // Markers sit at 63/128 and 88/128 across the centred square; for minSide 240 and offsetX
        // 0 they are 118 and 165, again multiplying before dividing.
        markerA = offsetX + 63 * minSide/128;
        markerB = offsetX + 88 * minSide/128;

        columns = 3;
        lineY = 86;
        lineOffset = 26;
        // With maxPages 6 and cellSize 17 this gives 7 * 17 = 119.
        bottomLimit = (short) ((maxPages + 1) * cellSize);
    }
}
