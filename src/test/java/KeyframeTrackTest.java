import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** KeyframeTrack: step and linear keys, carrying time over keys, looping and holding the end. */
public class KeyframeTrackTest
{
    // An offset track (two channels): step to (0, 0) at 0, linear to (100, 200) by 100, step to (7, 7) by 150.
    private static KeyframeTrack track (boolean loop)
    {
        // Each key is four ints: time, kind (0 step, 1 linear), then x and y in 12-bit fixed
        // point. This makes three keys.
        KeyframeTrack t = new KeyframeTrack (3, loop);
        t.keyframes = new int[] {0, 0, 0, 0, 100, 1, 100 << 12, 200 << 12, 150, 0, 7 << 12, 7 << 12};
        t.seek (0);
        return t;
    }

    @Test
    public void interpolatesAndSteps()
    {
        KeyframeTrack t = track (false);
        // 1 + 49 = 50 ms, carried over two calls: half way from 0 to 100 gives 50, and from 0 to
        // 200 gives 100.
        t.advance (1);
        t.advance (49);
        assertEquals (50, t.values[0] >> 12);
        assertEquals (100, t.values[1] >> 12);
        // At 110 ms, past the linear key's end at 100, the track is on key 2 and already shows its
        // step value of 7.
        t.advance (60);
        assertEquals (2, t.keyIndex);
        assertEquals (7, t.values[0] >> 12);
    }

    @Test
    public void loopsBackOrHoldsTheLastKey()
    {
        KeyframeTrack held = track (false);
        KeyframeTrack looped = track (true);
        for (int i = 0; i < 4; i++)
        {
            // 4 × 50 = 200 ms. This runs past the 150 ms end.
            held.advance (50);
            looped.advance (50);
        }
        assertEquals (2, held.keyIndex);
        assertEquals (7, held.values[0] >> 12);
        // 200 ms on a 150 ms track: 50 ms into the second round, half way along the linear key.
        assertEquals (1, looped.keyIndex);
        assertEquals (50, looped.values[0] >> 12);
    }
}
