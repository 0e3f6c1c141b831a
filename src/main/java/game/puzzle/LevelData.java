/*
 * Static tables for 14 levels, where index i of every per-level array belongs to level i. They
 * give board size, the starting layout of pieces, each piece's kind and first cell, the target
 * piece with its start and finishing move, a per-level limit and border tile lists.
 * PuzzleBoard.loadLevel reads the size, goal and target tables for one level. It copies that
 * level's layout values into its own grid.
 */
package game.puzzle;

public final class LevelData {

    /**
     * Number of pieces in each level, which is also the length of that level's row in pieceKinds,
     * pieceRows and pieceCols. The layout's ids run from 0 to count - 1, so level 0 has 5 pieces
     * with ids 0 to 4.
     */
    public static byte[] pieceCounts = {
        5, 6, 6, 13, 11,
        11, 9, 12, 9, 13,
        14, 10, 12, 10};

    /**
     * Row i of pieceKinds, pieceRows and pieceCols has pieceCounts[i] entries, one per piece of
     * level i.
     */
    public static byte[][] pieceKinds = {
        {4, 3, 3, 1, 1},
        {2, 1, 1, 1, 1, 4},
        {1, 4, 1, 1, 5, 9},
        {1, 2, 1, 1, 1, 1, 4, 1, 1, 4, 1, 1, 1},
        {3, 2, 3, 3, 1, 1, 3, 1, 1, 1, 1},
        {3, 2, 3, 3, 4, 1, 1, 1, 1, 1, 1},
        {5, 4, 1, 4, 1, 1, 1, 1, 1},
        {4, 4, 1, 1, 1, 1, 3, 3, 1, 1, 3, 4},
        {1, 1, 1, 6, 4, 4, 1, 1, 1},
        {2, 3, 1, 1, 3, 3, 1, 1, 4, 1, 1, 4, 4},
        {4, 3, 3, 1, 3, 3, 1, 1, 1, 1, 1, 8, 1, 4},
        {1, 1, 1, 1, 9, 4, 3, 1, 1, 1},
        {1, 1, 4, 9, 2, 4, 3, 1, 1, 3, 1, 1},
        {3, 2, 3, 3, 4, 3, 1, 1, 1, 1}
    };

    /**
     * First index of each piece's first cell in layouts. For example, pieceRows[0][0] = 1 and
     * pieceCols[0][0] = 0 name layouts[0][1][0], the first of piece 0's cells [1][0] and [2][0].
     */
    public static byte[][] pieceRows = {
        {1, 0, 3, 1, 2},
        {1, 0, 1, 2, 3, 1},
        {0, 1, 0, 1, 0, 2},
        {0, 1, 3, 0, 3, 0, 1, 3, 0, 1, 3, 0, 3},
        {0, 1, 3, 0, 1, 2, 3, 1, 2, 0, 3},
        {0, 1, 3, 0, 1, 3, 1, 2, 3, 0, 3},
        {0, 2, 4, 1, 3, 4, 0, 1, 2},
        {0, 2, 4, 0, 1, 2, 3, 4, 0, 1, 2, 0},
        {0, 1, 2, 3, 1, 1, 1, 2, 3},
        {0, 2, 3, 3, 4, 5, 0, 1, 2, 0, 1, 2, 4},
        {2, 4, 1, 2, 3, 0, 2, 4, 1, 2, 3, 3, 0, 1},
        {0, 1, 2, 3, 0, 2, 0, 2, 1, 3},
        {0, 1, 2, 4, 0, 2, 4, 2, 3, 5, 3, 4},
        {0, 1, 3, 0, 1, 3, 1, 2, 0, 3}
    };

    /**
     * Second index of the same cell, and each row here is non-decreasing, so piece ids are
     * numbered along it. Kinds follow the shapes in level 0. Kind 4 piece 0 covers [1][0] and
     * [2][0], and kind 3 pieces 1 and 2 cover [0][1], [0][2] and [3][1], [3][2]. Kind 1 pieces 3
     * and 4 each cover one cell.
     */
    public static byte[][] pieceCols = {
        {0, 1, 1, 2, 2},
        {0, 2, 2, 2, 2, 3},
        {0, 0, 1, 1, 2, 2},
        {0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4},
        {0, 0, 0, 2, 2, 2, 2, 3, 3, 4, 4},
        {0, 0, 0, 2, 2, 2, 3, 3, 3, 4, 4},
        {0, 0, 0, 1, 1, 1, 2, 2, 2},
        {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3},
        {0, 0, 0, 0, 1, 2, 3, 3, 3},
        {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3},
        {0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4},
        {0, 0, 0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3},
        {0, 0, 0, 2, 2, 2, 3, 3, 4, 4}
    };

    /**
     * Start of the target piece's tracked position, copied into targetPos by loadLevel.
     */
    public static byte[][] targetStarts = {
        {1, 0}, {2, 1}, {2, 0}, {1, 1}, {2, 0},
        {1, 0}, {0, 0}, {1, 0}, {3, 1}, {5, 3},
        {4, 4}, {1, 1}, {5, 0}, {2, 0}
    };

    /**
     * Size of grid's first index for each level. It must equal the number of rows in that level's
     * layouts entry, because loadLevel copies layouts[level][r][c] for every r below it.
     */
    public static byte[] boardRows = {
        4, 4, 4, 4, 4, 4, 5,
        5, 4, 6, 5, 4, 6, 4
    };

    /**
     * Size of grid's second index, matching the length of each layouts row. Level 0 is 4 by 3, so
     * layouts[0] holds four rows of three cells.
     */
    public static byte[] boardCols = {
        3, 4, 4, 5, 5, 5, 3,
        4, 4, 4, 5, 4, 4, 5
    };

    /**
     * Read as goalRow by loadLevel: the row targetPos must hold for the finishing move.
     */
    public static byte[] goalRows = {
        1, 2, 2, 1, 2, 1, 3,
        4, 1, 1, 1, 3, 1, 2
    };

    /**
     * Read as goalCol: the column targetPos must hold for the finishing move.
     */
    public static byte[] goalCols = {
        2, 3, 3, 4, 3, 3, 0,
        2, 2, 0, 1, 2, 2, 3
    };

    /**
     * Row step of the finishing move, -1, 0 or 1; it pairs with goalStepCols to give one of the
     * four directions.
     */
    public static byte[] goalStepRows = {
        0, 0, 0, 0, 0, 0, 1,
        1, 0, -1, 0, 0, 0, 0
    };

    /**
     * Column step of the finishing move. Level 0 pairs (0, 1), so move allows its finish only for
     * direction 2 with targetPos at (1, 2).
     */
    public static byte[] goalStepCols = {
        1, 1, 1, 1, 1, 1, 0,
        0, 1, 0, -1, 1, 1, 1
    };

    /**
     * Id of the target piece in each level, which move compares with selectedId - 1. Level 9 uses
     * 12, the last of its 13 ids.
     */
    public static byte[] targetIds = {
        0, 0, 1, 1, 1, 1, 0,
        0, 3, 12, 11, 4, 3, 1
    };

    /**
     * Starting grid of each level, read as layouts[level][first][second]. A -1 is an empty cell
     * and any other value is the id of the piece covering it, so a piece larger than one cell
     * repeats its id. In level 0, piece 0 covers [1][0] and [2][0], and cells [0][0], [1][1],
     * [2][1] and [3][0] are empty.
     */
    public static byte[][][] layouts = {
        {{-1, 1, 1}, {0, -1, 3}, {0, -1, 4}, {-1, 2, 2}},
        {{-1, -1, 1, -1}, {0, 0, 2, 5}, {0, 0, 3, 5}, {-1, -1, 4, -1}},
        {{0, 2, 4, 4}, {1, 3, 4, -1}, {1, -1, 5, -1}, {-1, -1, 5, 5}},
        {{0, 3, 5, 8, 11}, {1, 1, 6, 9, -1}, {1, 1, 6, 9, -1}, {2, 4, 7, 10, 12}},
        {{0, 0, 3, 3, 9}, {1, 1, 4, 7, -1}, {1, 1, 5, 8, -1}, {2, 2, 6, 6, 10}},
        {{0, 0, 3, 3, 9}, {1, 1, 4, 6, -1}, {1, 1, 4, 7, -1}, {2, 2, 5, 8, 10}},
        {{0, 0, 6}, {0, 3, 7}, {1, 3, 8}, {1, 4, -1}, {2, 5, -1}},
        {{0, 3, 8, 11}, {0, 4, 9, 11}, {1, 5, 10, 10}, {1, 6, 6, -1}, {2, 7, 7, -1}},
        {{0, -1, -1, -1}, {1, 4, 5, 6}, {2, 4, 5, 7}, {3, 3, 3, 8}},
        {{0, 0, 6, 9}, {0, 0, 7, 10}, {1, 1, 8, 11}, {2, 3, 8, 11}, {-1, 4, 4, 12}, {-1, 5, 5, 12}},
        {{-1, -1, 5, 5, 12}, {-1, 2, 2, 8, 13}, {0, 3, 6, 9, 13}, {0, 4, 4, 10, 11}, {1, 1, 7, 11, 11}},
        {{0, 4, 6, 6}, {1, 4, 4, 8}, {2, 5, 7, -1}, {3, 5, -1, 9}},
        {{0, 4, 4, -1}, {1, 4, 4, -1}, {2, 5, 7, -1}, {2, 5, 8, 10}, {3, 6, 6, 11}, {3, 3, 9, 9}},
        {{0, 0, 3, 3, 8}, {1, 1, 4, 6, -1}, {1, 1, 4, 7, -1}, {2, 2, 5, 5, 9}}
    };

    /**
     * One int per level in level order, rising from 40 for level 0 to 840 for level 13, with level
     * 5 at 270 above level 6 at 180.
     */
    public static int[] timeLimits = {
        40, 60, 90, 100, 150, 270, 180,
        180, 240, 300, 300, 300, 360, 840
    };

    /**
     * Codes stored in tileLayouts. Code 0 marks a place with no wall and appears between two join
     * codes in the gap entries.
     */
    public static byte TILE_EMPTY = 0;
    public static byte TILE_TOP_LEFT = 1;
    public static byte TILE_BOTTOM_LEFT = 2;
    public static byte TILE_TOP_RIGHT = 3;
    public static byte TILE_BOTTOM_RIGHT = 4;
    public static byte TILE_LEFT_EDGE = 5;
    public static byte TILE_RIGHT_EDGE = 6;
    public static byte TILE_TOP_EDGE = 7;
    public static byte TILE_BOTTOM_EDGE = 8;
    /**
     * Wall ends beside a gap in the border, named by the two ways they join: buildBoard extends
     * each outward as the straight walls of those two sides.
     */
    public static byte TILE_JOIN_BOTTOM_LEFT = 9;
    public static byte TILE_JOIN_BOTTOM_RIGHT = 10;
    public static byte TILE_JOIN_TOP_LEFT = 11;
    public static byte TILE_JOIN_TOP_RIGHT = 12;

    /**
     * Border tile codes per level. For level 0 the 18 codes run: top-left corner, four top edges,
     * top-right corner, three left/right edge pairs, then a bottom row. In that bottom row two
     * TILE_EMPTY codes sit between TILE_JOIN_BOTTOM_LEFT and TILE_JOIN_BOTTOM_RIGHT. Entries
     * differ in length, and level 13's entry holds no codes.
     */
    public static byte[][] tileLayouts = {
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_JOIN_TOP_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_LEFT_EDGE, TILE_EMPTY, TILE_LEFT_EDGE, TILE_JOIN_BOTTOM_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_JOIN_TOP_RIGHT, TILE_LEFT_EDGE, TILE_EMPTY, TILE_LEFT_EDGE, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_LEFT, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_EDGE, TILE_BOTTOM_RIGHT},
        {TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_EMPTY, TILE_RIGHT_EDGE, TILE_JOIN_BOTTOM_LEFT, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_RIGHT},
        {TILE_LEFT_EDGE, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_TOP_RIGHT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_JOIN_TOP_RIGHT, TILE_LEFT_EDGE, TILE_EMPTY, TILE_BOTTOM_LEFT, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_EDGE, TILE_BOTTOM_RIGHT},
        {TILE_TOP_LEFT, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_EDGE, TILE_TOP_RIGHT, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_LEFT_EDGE, TILE_RIGHT_EDGE, TILE_BOTTOM_LEFT, TILE_JOIN_BOTTOM_LEFT, TILE_EMPTY, TILE_EMPTY, TILE_JOIN_BOTTOM_RIGHT, TILE_BOTTOM_RIGHT},
        new byte[0]
    };
}
