import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keepy-uppy (KickGame) from the menu, its scoring rules, and the message screen it leads to. */
public class KeepyUppyTest
{
    @Test
    public void aKickInTheWindowScoresAndTheTargetLeadsToTheNextStage() throws Exception
    {
        Object canvas = Emulator.start();
        Emulator.choose (0);
        Object game = Emulator.get (canvas, "kickGame");
        // Stage 1 needs 15 points. A score of 14 lets one kick reach the target.
        assertEquals (15, Emulator.getInt (game, "levelTarget"));
        Emulator.set (game, "score", 14);

        // FIRE held charges the gauge; released as the ball nears the head, it opens the kick window.
        Emulator.press (Emulator.FIRE);
        // Positions are in 12-bit fixed point. The head is 92 units above playerY.
        int head = Emulator.getInt (game, "playerY") - (92 << 12);
        // The canvas runs in real time, so this polls until the ball has fallen to 30 units above
        // the head.
        while (Emulator.getInt (game, "ballY") < head - (30 << 12))
        {
            Thread.sleep (10);
        }
        Emulator.release (Emulator.FIRE);
        Emulator.await (canvas, "screen", 2, 2000);
        // The head zone's 4 points took the score from 14 to 18.
        assertTrue (((String)Emulator.get (Emulator.get (canvas, "message"), "text")).contains ("18"));

        Emulator.tap (Emulator.FIRE);
        assertEquals (1, Emulator.get (canvas, "screen"));
        assertEquals (2, Emulator.get (canvas, "stage"));
        // Stage 2 doubles the target to 30 and starts again from a score of 0.
        assertEquals (30, Emulator.getInt (game, "levelTarget"));
        assertEquals (0, Emulator.getInt (game, "score"));
    }

    // A game of its own, beside the canvas's, with the ball falling from dx right of the player and height above its feet.
    private static Object ballAbove (int dx, int height, int powerup) throws Exception
    {
        Object game = Emulator.create ("KickGame");
        Emulator.call (game, "reset");
        // dx and height are in 12-bit fixed point, like the fields they are added to.
        int x = Emulator.getInt (game, "playerX") + dx, y = Emulator.getInt (game, "playerY") - height;
        Emulator.set (game, "ballX", x);
        // The launch point is set to the same x and y as the ball, with no sideways speed and
        // flightMs 0, so the two agree.
        Emulator.set (game, "launchX", x);
        Emulator.set (game, "ballY", y);
        Emulator.set (game, "launchY", y);
        Emulator.set (game, "launchDx", 0);
        Emulator.set (game, "launchDy", -100);
        Emulator.set (game, "flightMs", 0);
        Emulator.set (game, "powerupType", powerup);
        // 5000 ms keeps the power-up active for the whole 50 ms update.
        Emulator.set (game, "powerupTimer", 5000);
        return game;
    }

    @Test
    public void zonesScoreOnlyInTheWindowAndPowerUpsDoubleOrHalve() throws Exception
    {
        // Just above the right-foot zone (6 points).
        Object outside = ballAbove (19 << 12, 4 << 12, -1);
        Emulator.call (outside, "update", 50);
        assertEquals (0, Emulator.getInt (outside, "score"));

        // With no power-up (-1) the zone scores 6, type 3 doubles it to 12, and type 4 halves it
        // to 3.
        int[] expected = {6, 12, 3};
        int[] powerups = {-1, 3, 4};
        for (int k = 0; k < 3; k++)
        {
            Object game = ballAbove (19 << 12, 4 << 12, powerups[k]);
            Emulator.set (game, "bonusModeMs", 800);
            Emulator.call (game, "update", 50);
            assertEquals (expected[k], Emulator.getInt (game, "score"));
            // The kick sends the ball up and plays the right-foot move.
            assertEquals (10, Emulator.getInt (game, "playerState"));
            assertTrue (Emulator.getInt (game, "launchDy") > 0);
        }
    }

    /**
     * The timeout makes the test fail rather than hang if the steepening never settles.
     */
    @Test(timeout = 10000)
    public void aKickTooLongForEitherWallIsSteepenedToVertical() throws Exception
    {
        // The low-gravity ball, at full gauge, a quarter of the way right of the centre zone's middle: 85 degrees.
        Object game = ballAbove (10240, (7 << 12) + 1024, 0);
        // setPowerup is called, not just the field set, so the power-up takes effect as the game
        // applies it.
        Emulator.call (game, "setPowerup", 0);
        Emulator.set (game, "bonusModeMs", 800);
        // 4096 is 1.0 in 12-bit fixed point: a full gauge.
        Emulator.set (game, "powerGauge", 4096);
        Emulator.call (game, "update", 50);
        // At 85 and at 95 the flight is longer than the way to the wall it heads for: the kick goes up, within the tilt of 90.
        assertEquals (11, Emulator.getInt (game, "playerState"));
        assertTrue (Math.abs (Emulator.getInt (game, "kickAngle") - 90) <= 2);
    }

    @Test
    public void aDroppedBallEndsTheRallyOnceItsAnimationEnds() throws Exception
    {
        Object game = ballAbove (19 << 12, 4 << 12, -1);
        Emulator.set (game, "score", 10);
        // The ground is 1 unit above baseY.
        int ground = (Integer)Emulator.get ("GameCanvas", "baseY") - (1 << 12);
        Emulator.set (game, "ballY", ground);
        Emulator.set (game, "launchY", ground);
        Emulator.call (game, "update", 50);
        // State 12 is the drop animation. The score is kept until it ends.
        assertEquals (12, Emulator.getInt (game, "playerState"));
        assertEquals (10, Emulator.getInt (game, "score"));
        // This runs 26 updates of 50 ms, 1300 ms in all, long enough for the animation to finish.
        for (int t = 0; t < 1300; t += 50)
        {
            Emulator.call (game, "update", 50);
        }
        assertEquals (0, Emulator.getInt (game, "score"));
        assertEquals (0, Emulator.getInt (game, "playerState"));
    }

    @Test
    public void refreshFillsThePlaceholdersAndFreesUnusedImages() throws Exception
    {
        Object[] screens = (Object[])Emulator.get (Emulator.start(), "messageScreens");
        // Refreshing screen 2 first loads its image, so the later refresh of screen 0 with true
        // can be seen to free it.
        Emulator.call (screens[2], "refresh", "a", "b", true);
        Emulator.call (screens[0], "refresh", "18", "7", true);
        String text = (String)Emulator.get (screens[0], "text");
        assertTrue (text, text.contains ("18") && text.contains ("7") && !text.contains ("{"));
        Object[] images = (Object[])Emulator.get ("MessageScreen", "images");
        assertNotNull (images[0]);
        assertNull (images[2]);
        assertTrue ((Boolean)Emulator.call (Emulator.get (screens[0], "sprite"), "isPlaying"));
    }
}
