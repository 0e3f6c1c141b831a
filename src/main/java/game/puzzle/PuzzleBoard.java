/*
 * Holds the state of the current level's sliding-piece board in static fields and applies one key
 * press at a time. loadLevel fills the size, goal and target data from LevelData and copies the
 * layout into grid. move then checks a cursor or piece step with isPieceFree or isTargetClear,
 * applies it through shiftPiece and returns a result code. The cursor follows the selected piece,
 * and targetPos follows only the target piece. unloadLevel drops both grids, so loadLevel must run
 * again before the next move.
 */
package game.puzzle;

public final class PuzzleBoard {

    /**
     * Cursor cell as {first index, second index} into grid. It shifts with the selected piece
     * whenever that piece moves.
     */
    public static byte[] cursorPos = new byte[2];
    public static byte[] targetPos = new byte[2];
    public static byte stepRow;
    public static byte stepCol;
    /**
     * 0 when nothing is selected, otherwise the selected piece's id plus 1, so piece 0 is stored
     * as 1.
     */
    public static byte selectedId;
    public static byte rows;
    public static byte cols;
    private static byte goalRow;
    private static byte goalCol;
    private static byte goalStepRow;
    private static byte goalStepCol;
    public static byte targetId;
    /**
     * Current board, holding -1 for an empty cell and otherwise a piece id, as in
     * LevelData.layouts.
     */
    private static byte[][] grid;
    /**
     * Work buffer of the same size as grid, filled by shiftPiece on every piece move.
     */
    private static byte[][] scratchGrid;

    public static final void loadLevel(byte levelIndex) {
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        // targetPos starts at the level's targetStarts pair and moves with the target piece; only a
        // step that starts at (goalRow, goalCol) in direction (goalStepRow, goalStepCol) can
        // finish the level.
        targetPos[0] = LevelData.targetStarts[levelIndex][0];
        targetPos[1] = LevelData.targetStarts[levelIndex][1];
        stepRow = 0;
        stepCol = 0;
        selectedId = 0;

        rows = LevelData.boardRows[levelIndex];
        cols = LevelData.boardCols[levelIndex];
        goalRow = LevelData.goalRows[levelIndex];
        goalCol = LevelData.goalCols[levelIndex];
        goalStepRow = LevelData.goalStepRows[levelIndex];
        goalStepCol = LevelData.goalStepCols[levelIndex];
        targetId = LevelData.targetIds[levelIndex];

        // A fresh array receives copied values, so shifting pieces never writes into
        // LevelData.layouts.
        grid = new byte[rows][cols];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                grid[r][c] = LevelData.layouts[levelIndex][r][c];

        scratchGrid = new byte[rows][cols];
    }

    public static final void unloadLevel() {
        grid = null;
        scratchGrid = null;
        System.gc();
    }

    /**
     * Directions 1 to 4 are the key codes up, down, left and right (stepRow steps x, stepCol steps
     * y); 5 toggles the selection, and other values leave action 0 and return 0. Results: 1
     * selection toggled, -1 selected an empty cell, 2 cursor moved, -2 cursor blocked by the edge,
     * 3 piece moved, 4 target piece moved, 5 finishing move allowed, -3 piece blocked.
     */
    public static final byte move(int direction) {
        int action = 0;

        // direction 5 toggles the selection, the others step the cursor or the selected piece
        if (direction == 5) {
            action = 1;
            stepRow = 0;
            stepCol = 0;
        } else if (direction == 1) {
            stepRow = 0;
            stepCol = -1;
            action = 2;
        } else if (direction == 4) {
            stepRow = 1;
            stepCol = 0;
            action = 3;
        } else if (direction == 3) {
            stepRow = -1;
            stepCol = 0;
            action = 4;
        } else if (direction == 2) {
            stepRow = 0;
            stepCol = 1;
            action = 5;
        }

        int result = 0;
        int isTarget;

        switch (action) {
            case 1:
                result = 1;
                if (selectedId == 0) {
                    // An empty cell holds -1, so selectedId becomes 0 again and the result is -1.
                    // On piece 3 it becomes 4.
                    selectedId = (byte) (grid[cursorPos[0]][cursorPos[1]] + 1);
                    if (selectedId == 0)
                        result = -1;
                } else {
                    selectedId = 0;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (selectedId == 0) {
                    // With no selection only the cursor moves, and it stays within rows by cols.
                    if (cursorPos[0] + stepRow >= 0 && cursorPos[0] + stepRow < rows
                            && cursorPos[1] + stepCol >= 0 && cursorPos[1] + stepCol < cols) {
                        result = 2;
                    } else {
                        result = -2;
                    }
                } else {
                    // isTarget is set before the && chain can stop, so the else branch still knows
                    // whether the selected piece is the target.
                    if ((isTarget = (selectedId - 1 == targetId ? 1 : 0)) != 0
                            && targetPos[0] == goalRow && targetPos[1] == goalCol
                            && stepRow == goalStepRow && stepCol == goalStepCol) {
                        // The finishing move may take the target past the board edge, so only
                        // other pieces can block it.
                        if (isTargetClear(selectedId - 1)) {
                            result = 5;
                        } else {
                            result = -3;
                        }
                    } else {
                        if (isPieceFree(selectedId - 1)) {
                            if (isTarget != 0) {
                                result = 4;
                            } else {
                                result = 3;
                            }
                        } else {
                            result = -3;
                        }
                    }
                }

                // Codes 2, 3 and 4 go on to move the cursor by the step, and case 4 falls into
                // case 3 so the target is shifted too. Every other code, including 5, returns at
                // once with cursor and grid unchanged.
                switch (result) {
                    case 2:
                        break;
                    case 4:
                        targetPos[0] += stepRow;
                        targetPos[1] += stepCol;
                    case 3:
                        shiftPiece(selectedId - 1);
                        break;
                    default:
                        return (byte) result;
                }
                cursorPos[0] += stepRow;
                cursorPos[1] += stepCol;
                break;
        }

        return (byte) result;
    }

    /**
     * True when every cell of the piece, moved by (stepRow, stepCol), stays on the board and lands
     * on an empty cell or one of its own. For a piece on [1][0] and [2][0] stepping (1, 0), [1][0]
     * lands on its own [2][0] and passes, while [2][0] needs [3][0] empty. An id absent from grid
     * gives true.
     */
    private static boolean isPieceFree(int pieceId) {
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if (grid[r][c] == pieceId) {
                    int nr = r + stepRow;
                    int nc = c + stepCol;
                    if (nr < 0 || nr >= rows || nc < 0 || nc >= cols) {
                        return false;
                    }
                    byte cell;
                    if ((cell = grid[nr][nc]) >= 0 && cell != pieceId) {
                        return false;
                    }
                }
        return true;
    }

    /**
     * Same test as isPieceFree, except that a cell moving off the board passes, so only a cell of
     * another piece returns false.
     */
    private static boolean isTargetClear(int targetPieceId) {
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if (grid[r][c] == targetPieceId) {
                    int nr = r + stepRow;
                    int nc = c + stepCol;
                    byte cell;
                    if (nr >= 0 && nr < rows && nc >= 0 && nc < cols
                            && (cell = grid[nr][nc]) >= 0 && cell != targetPieceId) {
                        return false;
                    }
                }
        return true;
    }

    /**
     * Rebuilds the board in scratchGrid so the piece's new cells never overwrite cells still to be
     * read. All cells start at -1, other pieces keep their places and the piece lands one step
     * away. isPieceFree must pass first, because it keeps every new index on the board and clear
     * of other pieces.
     */
    private static void shiftPiece(int pieceId) {
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                scratchGrid[r][c] = -1;

        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                byte cell;
                if ((cell = grid[r][c]) == pieceId) {
                    scratchGrid[r + stepRow][c + stepCol] = cell;
                } else if (cell >= 0) {
                    scratchGrid[r][c] = cell;
                }
            }

        // Copies back element by element, so grid keeps its own arrays.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                grid[r][c] = scratchGrid[r][c];
    }
}
