/**
 * Plays back timed keyframes, turning elapsed time into current channel values with step or linear
 * interpolation. keyframes holds, per key, channels + 2 ints: its time, its interpolation mode,
 * then one value per channel. seek loads the segment ending at a key, and advance moves time
 * forward, stepping to later keys, wrapping to key 0 when looping, or holding the final values.
 */
public final class KeyframeTrack
{
    public int type, channels;
    public boolean loop;
    public int[] keyframes, values;
    public int time, keyIndex;
    private int keyOffset, nextTime, interpolate;


    public KeyframeTrack(int type, boolean loop)
    {
        this.type = type;
        this.loop = loop;

        // Number of values per keyframe depends on the track type
        if ((type == 0) || (type == 2) || (type == 4))
            channels = 1;
        else
        if (type == 3)
            channels = 2;
        else
        if (type == 1)
            channels = 4;

        // The first half holds the current values and the second half the per-time-unit change
        // used by linear interpolation.
        values = new int[channels << 1];
    }


    public final KeyframeTrack copy()
    {
        KeyframeTrack copy = new KeyframeTrack(type, loop);

        copy.keyframes = keyframes;
        copy.seek(0);

        return copy;
    }


    public final void seek(int keyIndex)
    {
        this.keyIndex = keyIndex;
        keyOffset = keyIndex * (channels + 2);

        // delta points at the previous key, so key 0 has nothing to read and must use step mode.
        int delta = keyOffset - channels - 2;

        time = (keyIndex == 0) ? 0 : keyframes[delta];
        nextTime = keyframes[keyOffset];
        interpolate = keyframes[keyOffset + 1];

        // 0 = step interpolation, 1 = linear interpolation
        delta = (interpolate == 0) ? keyOffset : (keyOffset - (channels + 2));

        for (int i = 0; i < channels; i++)
            values[i] = keyframes[delta + 2 + i];

        if (interpolate == 1)
            for (int i = 0, j = channels; i < channels; i++, j++)
                values[j] = (keyframes[keyOffset + 2 + i] - keyframes[delta + 2 + i]) / (nextTime - time);
    }


    public final void advance(int deltaTime)
    {
        time += deltaTime;

        if (time >= nextTime)
        {
            int d = time - nextTime;

            if (keyOffset < (keyframes.length - (channels + 2)))
            {
                seek(keyIndex + 1);
                // Time left over past the key is carried into the next segment.
                if (d > 0)
                    advance(d);
            }
            else if (loop)
            {
                seek(0);
                if (d > 0)
                    advance(d);
            }
            else
                // At the last key a non-looping track keeps time growing and holds the key's
                // values.
                for (int i = 0; i < channels; i++)
                    values[i] = keyframes[keyOffset + 2 + i];
        }
        else if (interpolate == 1)
            for (int i = 0, j = channels; i < channels; i++, j++)
                values[i] += values[j] * deltaTime;
    }
}
