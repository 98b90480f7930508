import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Free kick (PenaltyScene) from the menu, and the wall, goalie and goal-mouth rules it rests on. */
public class FreeKickTest
{
    // The ball on the goal's centre line, 100000 out, with one wall player half way.
    static void place (Object game) throws Exception
    {
        // posX and the wall player's x are equal, so the wall stands straight between the ball and
        // the goal's centre line.
        Emulator.set (game, "posX", 143360);
        Emulator.set (game, "posY", 100000);
        // wallY and the first wall player's y are set together, so the wall's row and its player
        // stay at the same y.
        Emulator.set (game, "wallY", 100000 - 37438);
        int[] wall = ((int[][])Emulator.get (game, "wall"))[0];
        wall[0] = 143360;
        wall[1] = 100000 - 37438;
    }

    // After the kick: a shot along the ground at the angle and speed, with no curve; the goalie dives by the seed.
    static void aim (Object game, int angle, long speed, long seed) throws Exception
    {
        // Velocity is the speed times the cos and sin tables, so at 90 the x part comes from cos
        // alone and the shot runs along the centre line into the wall.
        Emulator.set (game, "velocityX", speed * FootballCareer.cos (angle));
        Emulator.set (game, "velocityY", speed * FootballCareer.sin (angle));
        Emulator.set (game, "velZ", 0L);
        Emulator.set (game, "accelX", 0L);
        ((Random)Emulator.get ("FootballCareer", "random")).setSeed (seed);
    }

    // A scene of its own: three presses kick, then the shot flies until the result.
    static Object shoot (int angle, long speed, long seed) throws Exception
    {
        // The scene is driven directly, without the canvas, so no keys or real time are involved.
        Object game = Emulator.create ("PenaltyScene");
        Emulator.call (game, "restart");
        place (game);
        for (int k = 0; k < 3; k++)
        {
            Emulator.call (game, "handleInput", false, false, false, false, true, true);
        }
        // Aim comes after the third press, so it replaces whatever velocity the kick itself gave
        // the ball.
        aim (game, angle, speed, seed);
        // Phase 3 is the flight. The loop stops when the flight ends, and at most 120 steps of 50
        // ms are run.
        for (int t = 0; t < 6000 && Emulator.getInt (game, "phase") == 3; t += 50)
        {
            Emulator.call (game, "update", 50);
        }
        return game;
    }

    @Test
    public void threePressesKickAndAGoalReachesTheTarget() throws Exception
    {
        Object canvas = Emulator.start();
        Emulator.choose (3);
        Object game = Emulator.get (canvas, "penaltyScene");
        // Menu item 3 starts the free kick with a target of one goal.
        assertEquals (1, Emulator.getInt (game, "goalTarget"));

        Emulator.tap (Emulator.FIRE);
        assertEquals (1, Emulator.getInt (game, "phase"));
        Emulator.tap (Emulator.FIRE);
        // The ball and wall are placed before the held press, so the kick starts from the set
        // spot.
        place (game);
        Emulator.press (Emulator.FIRE);
        assertEquals (3, Emulator.getInt (game, "phase"));
        // Into the right third; the goalie dives to the left.
        aim (game, 84, 100, 1);
        Emulator.release (Emulator.FIRE);
        // Result 1 is a goal, and it must come within 4000 ms. Screen 2, the message, follows.
        Emulator.await (game, "result", 1, 4000);
        Emulator.await (canvas, "screen", 2, 5000);

        Emulator.tap (Emulator.FIRE);
        assertEquals (1, Emulator.get (canvas, "screen"));
        // After the message, the menu screen is back with difficulty 2, and goals and phase are
        // reset to 0.
        assertEquals (2, Emulator.get (canvas, "difficulty"));
        assertEquals (0, Emulator.getInt (game, "goals"));
        assertEquals (0, Emulator.getInt (game, "phase"));
    }

    @Test
    public void theWallBlocksTheGoalieSavesAndAWideShotMisses() throws Exception
    {
        // Straight at the wall: the ball comes back and the shot has no result.
        Object blocked = shoot (90, 100, 1);
        assertEquals (0, Emulator.getInt (blocked, "result"));
        // The ball finished on the kicker's side of the wall.
        assertTrue (Emulator.getInt (blocked, "posY") > Emulator.getInt (blocked, "wallY"));
        // Into the left third, where the goalie dives.
        assertEquals (3, Emulator.getInt (shoot (95, 100, 1), "result"));
        // Faster, the ball jumps from in front of the goalie across the line in one step: still saved.
        assertEquals (3, Emulator.getInt (shoot (95, 150, 1), "result"));
        // The same shot, with the goalie diving the other way, scores.
        assertEquals (1, Emulator.getInt (shoot (95, 100, 0), "result"));
        // At 60 degrees the shot goes wide: result 2.
        assertEquals (2, Emulator.getInt (shoot (60, 100, 1), "result"));
    }
}
