/*
 * Starts the program so the canvas loads its sounds, then drives the static GameEvents calls for
 * sound 2. A volume above range is clamped to 100 and play starts that player, while a negative
 * volume becomes 0, stops it, and keeps a later play from starting it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** GameEvents: the volume setting bounds, mutes and stops the sounds that the canvas loaded. */
public class GameEventsTest
{
    /**
     * Player.STARTED in the MIDP media API, the state getState reports while a sound plays.
     */
    private static final int STARTED = 400;

    @Test
    public void volumeIsClampedAndSilenceStopsAndBlocksPlaying() throws Exception
    {
        Emulator.start();
        Object kick = ((Object[])Emulator.get ("GameEvents", "players"))[2];

        Emulator.call ("GameEvents", "setVolume", 0, 150);
        assertEquals (100, Emulator.call ("GameEvents", "getVolume", 0));
        Emulator.call ("GameEvents", "play", 2);
        assertSame (kick, Emulator.get ("GameEvents", "currentPlayer"));
        assertEquals (STARTED, Emulator.call (kick, "getState"));

        // Clamped to 0, which must stop the player started above; the following play of sound 2
        // must then leave it unstarted.
        Emulator.call ("GameEvents", "setVolume", 0, -3);
        assertEquals (0, Emulator.call ("GameEvents", "getVolume", 0));
        assertNotEquals (STARTED, Emulator.call (kick, "getState"));
        Emulator.call ("GameEvents", "play", 2);
        assertNotEquals (STARTED, Emulator.call (kick, "getState"));
    }
}
