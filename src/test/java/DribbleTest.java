/*
 * Plays Dribble from the menu until a scored point ends the round, then tests the boost cost of
 * steering and jumping. It also tests how a kicked object knocks the runner down unless he is
 * jumping. Objects go straight into the game's particle table through the object helper; where
 * spawning would get in the way, spawnTimer is pushed to 5000 first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dribble (GameLevel) from the menu, and the boost, jump and knock-down rules it rests on. */
public class DribbleTest
{
    // Puts an object in a free slot: {kind, x, y, dx, dy, timer, kick distance, active}.
    static void object (Object game, int slot, int... p) throws Exception
    {
        // The slot gets its own copy of the sprite for kind p[0]; the particle row keeps the kind
        // in [0] and the seven values after it in [1] to [7].
        Object sprite = Emulator.call (((Object[])Emulator.get (game, "sprites"))[p[0]], "copy");
        ((Object[])Emulator.get (game, "particleSprites"))[slot] = sprite;
        int[] particle = ((int[][])Emulator.get (game, "particles"))[slot];
        System.arraycopy (p, 1, particle, 1, 7);
        particle[0] = p[0];
    }

    @Test
    public void steeringMovesThePlayerAndPassingObjectsReachTheGoal() throws Exception
    {
        Object canvas = Emulator.start();
        Emulator.choose (1);
        Object game = Emulator.get (canvas, "gameLevel");
        assertEquals (5, Emulator.getInt (game, "goal"));

        int x = Emulator.getInt (game, "playerX");
        Emulator.press (Emulator.LEFT);
        Thread.sleep (300);
        Emulator.release (Emulator.LEFT);
        assertTrue (Emulator.getInt (game, "playerX") < x);

        // A harmless object beside the player that passes above him scores the last point.
        Emulator.set (game, "score", 4);
        // (spawnIndex + 16) & 31 stays within 0 to 31, half the table away from the next spawn
        // slot; the object starts 40 pixels right of the player and 70 pixels down, with dy -2000.
        object (game, (Emulator.getInt (game, "spawnIndex") + 16) & 31, 3, Emulator.getInt (game, "playerX") + (40 << 12), 70 << 12, 0, -2000, 1000, 40 << 12, 0);
        Emulator.await (canvas, "screen", 2, 2000);

        Emulator.tap (Emulator.FIRE);
        assertEquals (1, Emulator.get (canvas, "screen"));
        // The goal doubles from 5 at difficulty 1 to 10 at difficulty 2, and the score starts
        // over.
        assertEquals (2, Emulator.get (canvas, "difficulty"));
        assertEquals (10, Emulator.getInt (game, "goal"));
        assertEquals (0, Emulator.getInt (game, "score"));
    }

    @Test
    public void steeringDrainsTheBoostAndJumpingNeedsHalfOfIt() throws Exception
    {
        Object game = Emulator.create ("GameLevel");
        Emulator.call (game, "reset");
        int x = Emulator.getInt (game, "playerX");
        Emulator.call (game, "handleInput", false, true, false, false, false, true);
        Emulator.call (game, "update", 1000);
        // Boost starts at 100 << 12 = 409600; 1000 ms of steering drains 40 a millisecond, leaving
        // 369600.
        assertEquals ((100 << 12) - 40 * 1000, Emulator.getInt (game, "boost"));
        assertTrue (Emulator.getInt (game, "playerX") > x);

        // One below half, 204799, refuses the jump; exactly 50 << 12 allows it and costs 12 << 12,
        // leaving 38 << 12.
        Emulator.set (game, "boost", (50 << 12) - 1);
        Emulator.call (game, "handleInput", false, false, false, false, true, true);
        assertEquals (0, Emulator.getInt (game, "phase"));
        Emulator.set (game, "boost", 50 << 12);
        Emulator.call (game, "handleInput", false, false, false, false, true, true);
        assertEquals (1, Emulator.getInt (game, "phase"));
        assertEquals (38 << 12, Emulator.getInt (game, "boost"));
    }

    @Test
    public void aKickedObjectKnocksARunnerDownButPassesUnderAJump() throws Exception
    {
        Object game = Emulator.create ("GameLevel");
        Emulator.call (game, "reset");
        Emulator.set (game, "score", 3);
        Emulator.set (game, "spawnTimer", 5000);
        // A kind-4 object on the player while the score is 3: the hit sets phase 2 and zeroes the
        // score, and the kind-3 object in slot 1 loses its flag.
        object (game, 0, 4, Emulator.getInt (game, "playerX"), Emulator.getInt (game, "playerY"), 0, 0, 500, 40 << 12, 1);
        object (game, 1, 3, 20 << 12, 200 << 12, 0, -100, 1000, 40 << 12, 1);
        Emulator.call (game, "update", 20);
        assertEquals (2, Emulator.getInt (game, "phase"));
        assertEquals (0, Emulator.getInt (game, "score"));
        // The fall takes every object out of the streak.
        assertEquals (-1, ((int[][])Emulator.get (game, "particles"))[1][7]);

        Emulator.call (game, "reset");
        Emulator.set (game, "spawnTimer", 5000);
        // FIRE with a full boost starts the jump, so the same object passes under him: phase stays
        // 1 and the object's flag goes from 1 to 0.
        Emulator.call (game, "handleInput", false, false, false, false, true, true);
        object (game, 0, 4, Emulator.getInt (game, "playerX"), Emulator.getInt (game, "playerY"), 0, 0, 500, 40 << 12, 1);
        Emulator.call (game, "update", 20);
        assertEquals (1, Emulator.getInt (game, "phase"));
        assertEquals (0, ((int[][])Emulator.get (game, "particles"))[0][7]);
    }
}
