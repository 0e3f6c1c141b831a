package game.puzzle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The flag that makes Board.paintField repaint the whole grid. */
public class BoardTest {

    @Test
    public void anOffsetLeftAsItWasKeepsAPendingFullRepaint() {
        Board board = new Board((byte) 2, (byte) 2, (byte) 0, (byte) 1, 22, 22, null);
        // Every cell is empty, so this paint draws nothing and only clears the flag.
        board.paint(null, 0, 0);
        board.setTile((byte) 1, (byte) 1, (byte) 1);
        board.setPosition(0, 0);
        assertTrue(board.changed);
    }
}
