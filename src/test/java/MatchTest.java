/*
 * Tests match mode, gameMode 250, where a dribble run leads into one free kick. The first test
 * plays it from menu item 4 twice: a fall in the run loses, then a run brought to its goal hands
 * the canvas to the penalty scene, whose single goal wins. The second sets the mode directly,
 * checks the fixed run goal, finishes a scoring kick, and compares pixels rendered with and
 * without the mode to show the HUD and result text are left out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Match (mode 250): one dribble run, then one free kick; and the rules of that mode. */
public class MatchTest
{
    /**
     * Returned as Object, so callers compare through toString.
     */
    private static Object text (Object canvas) throws Exception
    {
        return Emulator.get (Emulator.get (canvas, "message"), "text");
    }

    @Test
    public void aFallLosesAndAGoalAfterTheRunWins() throws Exception
    {
        Object canvas = Emulator.start();
        Emulator.choose (4);
        assertEquals (250, Emulator.get (canvas, "gameMode"));
        Object run = Emulator.get (canvas, "gameLevel");
        assertEquals (25, Emulator.getInt (run, "goal"));
        // A kicked ball on the player: he falls, and the match is lost.
        DribbleTest.object (run, (Emulator.getInt (run, "spawnIndex") + 16) & 31, 4, Emulator.getInt (run, "playerX"), Emulator.getInt (run, "playerY"), 0, 0, 500, 40 << 12, 1);
        Emulator.await (canvas, "screen", 2, 4000);
        // Either wording passes, so the test holds for both message texts.
        assertTrue (text (canvas).toString().contains ("lost") || text (canvas).toString().contains ("Beaten"));
        // FIRE on the message screen (2) returns to the menu (0) and also clears the match mode
        // back to 0.
        Emulator.tap (Emulator.FIRE);
        assertEquals (0, Emulator.get (canvas, "screen"));
        assertEquals (0, Emulator.get (canvas, "gameMode"));

        // Match again: the run reaches its goal, then the one shot scores.
        Emulator.tap (Emulator.FIRE);
        // One short of the goal of 25, so the object placed next is expected to finish the run.
        Emulator.set (run, "score", 24);
        DribbleTest.object (run, (Emulator.getInt (run, "spawnIndex") + 16) & 31, 3, Emulator.getInt (run, "playerX") + (40 << 12), 70 << 12, 0, -2000, 1000, 40 << 12, 0);
        // The canvas's game value 3 marks the switch to the free kick, whose scene is then read
        // from penaltyScene.
        Emulator.await (canvas, "game", 3, 2000);
        Object kick = Emulator.get (canvas, "penaltyScene");
        assertEquals (1, Emulator.getInt (kick, "goalTarget"));
        Emulator.tap (Emulator.FIRE);
        // Same steps as the free-kick test: two taps, the ball and wall placed, FIRE held to kick,
        // and the shot aimed at 84 and speed 100 with seed 1 before release, which scores.
        Emulator.tap (Emulator.FIRE);
        FreeKickTest.place (kick);
        Emulator.press (Emulator.FIRE);
        FreeKickTest.aim (kick, 84, 100, 1);
        Emulator.release (Emulator.FIRE);
        Emulator.await (canvas, "screen", 2, 5000);
        assertEquals (1, Emulator.getInt (kick, "goals"));
        assertTrue (text (canvas).toString().contains ("won") || text (canvas).toString().contains ("Champions"));
        Emulator.tap (Emulator.FIRE);
        assertEquals (0, Emulator.get (canvas, "screen"));
    }

    // Pixels of a region in the font's colours, white or the highlight yellow.
    private static int font (Image image, int x, int y, int w, int h)
    {
        // getRGB fills w * h pixels with scan length w, so index y * w + x is the region's pixel
        // (x, y).
        int[] rgb = new int[w * h];
        image.getRGB (rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int p : rgb)
        {
            // Masking with 0xFFFFFF drops alpha, so a pixel counts only if its colour is exactly
            // white or 0xFFDC00.
            n += (p & 0xFFFFFF) == 0xFFFFFF || (p & 0xFFFFFF) == 0xFFDC00 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void matchModeFixesTheGoalAndTakesOneShotWithoutHudOrText() throws Exception
    {
        Object canvas = Emulator.start();
        // A high difficulty, to show that reset still gives the match goal of 25 rather than one
        // taken from difficulty.
        Emulator.set (canvas, "difficulty", 7);
        Emulator.set (canvas, "gameMode", 250);
        Object run = Emulator.create ("GameLevel");
        Emulator.call (run, "reset");
        assertEquals (25, Emulator.getInt (run, "goal"));

        // With seed 0 the goalie dives the other way, so the shot at 95 scores, as in the
        // free-kick test.
        Object kick = FreeKickTest.shoot (95, 100, 0);
        assertEquals (1, Emulator.getInt (kick, "result"));
        // At most 60 updates of 50 ms before the check below.
        for (int t = 0; t < 3000 && !(Boolean)Emulator.get (kick, "finished"); t += 50)
        {
            Emulator.call (kick, "update", 50);
        }
        assertEquals (true, Emulator.get (kick, "finished"));
        assertEquals (1, Emulator.getInt (kick, "goals"));
        assertEquals (4, Emulator.getInt (kick, "phase"));

        // The HUD at the top right and the result at the centre are drawn only outside a match.
        Image match = Image.createImage (176, 220);
        // The same scene is drawn twice, with only gameMode changed between the two renders.
        Emulator.call (kick, "render", match.getGraphics());
        Emulator.set (canvas, "gameMode", 0);
        Image normal = Image.createImage (176, 220);
        Emulator.call (kick, "render", normal.getGraphics());
        // The strip x 130..175, rows 0..15, holds the HUD: no font pixels in a match, some outside
        // one.
        assertEquals (0, font (match, 130, 0, 46, 16));
        assertTrue (font (normal, 130, 0, 46, 16) > 0);
        // The band x 60..115, rows 102..117, holds the centred result text.
        assertTrue (font (normal, 60, 102, 56, 16) > font (match, 60, 102, 56, 16));
    }
}
