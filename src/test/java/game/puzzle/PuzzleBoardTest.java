/*
 * Checks PuzzleBoard.move on level 1 with no emulator: before each test the level is reloaded,
 * resetting the static board, cursor and selection, and each direction's return code is compared
 * in turn. A cursor step gives 2, or -2 at the edge; a grabbed piece gives 3, or -3 when blocked;
 * the target gives 4 for a move and 5 for leaving through the exit. A toggle gives 1 on a piece
 * and -1 on an empty cell, and direction 0 gives 0.
 */
package game.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The move rules on level 1, where x runs across and y down:
 * <pre>
 *   .  0  0  .      0 is the target, which leaves through the gap below x 1 and 2
 *   1  .  .  2
 *   1  3  4  2
 * </pre>
 */
public class PuzzleBoardTest {
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, TOGGLE = 5;

    @Before
    public void loadLevelOne() {
        // Index 0 loads level 1.
        PuzzleBoard.loadLevel((byte) 0);
    }

    static void moves(int[] directions, int[] results) {
        for (int i = 0; i < directions.length; i++) {
            assertEquals("move " + i, results[i], PuzzleBoard.move(directions[i]));
        }
    }

    @Test
    public void theSelectionTogglesOnAPieceOnly() {
        moves(new int[] {TOGGLE, 0, DOWN, TOGGLE}, new int[] {-1, 0, 2, 1});
        assertEquals("piece 1 is kept as 2", 2, PuzzleBoard.selectedId);
        moves(new int[] {TOGGLE}, new int[] {1});
        assertEquals(0, PuzzleBoard.selectedId);
    }

    @Test
    public void theCursorStopsAtTheEdges() {
        moves(new int[] {UP, LEFT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, RIGHT, DOWN},
                new int[] {-2, -2, 2, 2, 2, 2, 2, -2, -2});
        assertArrayEquals(new byte[] {3, 2}, PuzzleBoard.cursorPos);
    }

    @Test
    public void aPieceMovesOnlyIntoFreeCellsOnTheBoard() {
        moves(new int[] {RIGHT, DOWN, DOWN, TOGGLE, DOWN, RIGHT, LEFT, UP},
                new int[] {2, 2, 2, 1, -3, -3, -3, 3});
        assertArrayEquals("the cursor follows piece 3", new byte[] {1, 1}, PuzzleBoard.cursorPos);
        moves(new int[] {UP, TOGGLE, DOWN, TOGGLE}, new int[] {-3, 1, 2, -1});
    }

    @Test
    public void onlyTheTargetLeavingThroughTheExitFinishes() {
        // Lift pieces 1 and 2 and move 3 and 4 aside, so the middle columns are free.
        moves(new int[] {DOWN, TOGGLE, UP, TOGGLE, DOWN, DOWN, RIGHT, TOGGLE, LEFT, TOGGLE,
            RIGHT, RIGHT, RIGHT, TOGGLE, UP, TOGGLE, DOWN, LEFT, TOGGLE, RIGHT, TOGGLE},
                new int[] {2, 1, 3, 1, 2, 2, 2, 1, 3, 1, 2, 2, 2, 1, 3, 1, 2, 2, 1, 3, 1});
        // With the middle columns free, the target is grabbed and its DOWN returns 4.
        moves(new int[] {UP, UP, LEFT, LEFT, TOGGLE, DOWN}, new int[] {2, 2, 2, 2, 1, 4});
        assertArrayEquals(new byte[] {1, 1}, PuzzleBoard.targetPos);
        moves(new int[] {LEFT, DOWN}, new int[] {-3, 4});
        assertArrayEquals(new byte[] {1, 2}, PuzzleBoard.targetPos);
        // With the target at y 2 above the exit, each DOWN returns 5 and targetPos stays as it
        // was.
        moves(new int[] {LEFT, RIGHT, DOWN, DOWN}, new int[] {-3, -3, 5, 5});
        assertArrayEquals("the finishing move leaves the board as it was", new byte[] {1, 2}, PuzzleBoard.targetPos);
    }
}
