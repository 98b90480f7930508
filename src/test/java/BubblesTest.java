import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bubbles (BrickGame) from the menu, and the matching, falling and scrolling rules it rests on. */
public class BubblesTest
{
    // Empties the board, then fills the given cells {col, row, colour}.
    private static void board (Object game, int... cells) throws Exception
    {
        // The board is 8 columns by 10 rows, and -1 is an empty cell.
        for (int row = 0; row < 10; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                Emulator.call (game, "setCell", col, row, -1);
            }
        }
        for (int k = 0; k < cells.length; k += 3)
        {
            Emulator.call (game, "setCell", cells[k], cells[k + 1], cells[k + 2]);
        }
    }

    private static int[][] bricks (Object game) throws Exception
    {
        return (int[][])Emulator.get (game, "bricks");
    }

    @Test
    public void theAimTurnsAndAShotThatMatchesPopsAndWinsTheLevel() throws Exception
    {
        Object canvas = Emulator.start();
        Emulator.choose (2);
        Object game = Emulator.get (canvas, "brickGame");
        assertEquals (20, Emulator.getInt (game, "scoreGoal"));
        // A large timer keeps the rows from scrolling during the test.
        Emulator.set (game, "scrollTimer", 1000000);

        int angle = Emulator.getInt (game, "angle");
        Emulator.press (Emulator.LEFT);
        Thread.sleep (200);
        Emulator.release (Emulator.LEFT);
        // LEFT raises the angle.
        assertTrue (Emulator.getInt (game, "angle") > angle);

        // Two full top rows of the shot's colour: wherever the shot sticks, all 16 balls pop.
        int colour = Emulator.getInt (game, "shotColor");
        board (game);
        for (int col = 0; col < 8; col++)
        {
            Emulator.call (game, "setCell", col, 0, colour);
            // Row 1 leaves its last cell empty, so the board holds 15 balls and the shot makes 16.
            Emulator.call (game, "setCell", col, 1, col < 7 ? colour : -1);
        }
        Emulator.tap (Emulator.FIRE);
        // Screen 2 is the message shown for a passed round.
        Emulator.await (canvas, "screen", 2, 5000);
        // 32 points for 16 balls is 2 a ball, past the goal of 20.
        assertEquals (32, Emulator.getInt (game, "displayScore"));

        Emulator.tap (Emulator.FIRE);
        // FIRE on the message starts the next level, screen 1, with the score back to 0.
        assertEquals (1, Emulator.get (canvas, "screen"));
        assertEquals (2, Emulator.get (canvas, "level"));
        assertEquals (0, Emulator.getInt (game, "displayScore"));
    }

    @Test
    public void floodFillFollowsTheRowParity() throws Exception
    {
        Object game = Emulator.create ("BrickGame");
        Emulator.call (game, "startLevel");
        int[] expected = {3, 1};
        for (int shift = 0; shift < 2; shift++)
        {
            // rowShift 0 shifts the odd rows, so row 1 is shifted and the fill counts 3. With
            // rowShift 1 only (3, 1) counts.
            Emulator.set (game, "rowShift", shift);
            // Shifted rows sit half a cell right, so (3, 1) touches (4, 0) and (4, 2) only when row 1 is shifted.
            board (game, 4, 0, 2, 3, 1, 2, 4, 2, 2);
            // floodFill adds to marks and matchCount, so both are cleared by hand before each run.
            Emulator.set (game, "marks", new int[10][8]);
            Emulator.set (game, "matchCount", 0);
            Emulator.call (game, "floodFill", 3, 1, 2);
            assertEquals (expected[shift], Emulator.getInt (game, "matchCount"));
        }
    }

    @Test
    public void aPointHitsABallOnlyWithinOneCellWidthOfItsCorner() throws Exception
    {
        Object game = Emulator.create ("BrickGame");
        Emulator.call (game, "startLevel");
        Emulator.set (game, "rowShift", 0);
        // Row 2 is not shifted: the ball at (0, 2) has its corner at (0, 120) px * 1024.
        board (game, 0, 2, 1);
        // Distance counts, not a box. (40, 30) px from the corner is 50 px away and hits. (59, 59)
        // is about 83 px away and misses.
        assertTrue ((Boolean)Emulator.call (game, "hitsBrick", 40 * 1024, 150 * 1024));
        assertFalse ((Boolean)Emulator.call (game, "hitsBrick", 59 * 1024, 179 * 1024));
    }

    @Test
    public void aPopDropsWhatHungFromItAndAFullBoardEndsTheGame() throws Exception
    {
        Object game = Emulator.create ("BrickGame");
        Emulator.call (game, "startLevel");
        Emulator.set (game, "rowShift", 0);
        // Colour 1 holds on to the top row at (0, 0); colour 2 hangs from it at (1, 2).
        board (game, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 5, 0, 3);
        Emulator.call (game, "setCell", 0, 2, 1);
        Emulator.set (game, "shotColor", 1);
        Emulator.set (game, "hitCol", 0);
        Emulator.set (game, "hitRow", 2);
        Emulator.set (game, "state", 3);
        Emulator.set (game, "timer", 0);
        Emulator.call (game, "update", 1);
        // 6 is 2 points for each of the 3 colour-1 balls popped.
        assertEquals (6, Emulator.getInt (game, "score"));
        // bricks is indexed [row][col], while setCell takes (col, row).
        assertEquals (-1, bricks (game)[2][1]);
        assertEquals (0, bricks (game)[0][0]);
        assertEquals (3, bricks (game)[0][5]);
        // Three popping and one falling.
        assertEquals (4, Emulator.getInt (game, "flyingCount"));

        // A scroll pushes every row down; a ball pushed into the last row ends the game.
        Emulator.set (game, "state", 0);
        Emulator.set (game, "flyingCount", 0);
        Emulator.set (game, "scrollTimer", 0);
        Emulator.call (game, "update", 1);
        // A scroll flips rowShift and moves (5, 0) down to row 1.
        assertEquals (1, Emulator.getInt (game, "rowShift"));
        assertEquals (3, bricks (game)[1][5]);
        assertEquals (0, Emulator.getInt (game, "state"));
        // Row 8 pushed down reaches row 9, the last row. State 5 clears the board and sends its
        // balls flying.
        Emulator.call (game, "setCell", 2, 8, 4);
        Emulator.set (game, "scrollTimer", 0);
        Emulator.call (game, "update", 1);
        assertEquals (5, Emulator.getInt (game, "state"));
        assertEquals (-1, bricks (game)[1][5]);
        assertTrue (Emulator.getInt (game, "flyingCount") > 0);
    }
}
