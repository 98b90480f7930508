/*
 * Builds a two-sprite pack in memory with DataOutputStream, reads it back through
 * Sprite.readFrame, and checks what the parsed group holds and how it plays. The root is the
 * looping 200 ms sprite with image -1 and one child; the child is a 100 ms sprite that does not
 * loop. The second test starts the root, advances it in steps, and checks stopping, looping,
 * carried-over time and the offset track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Sprite: reading a group from a pack, and playing it: advance, loop and stop. */
public class SpriteTest
{
    // Writes one sprite: five tracks, static but for an offset track that moves x 0 -> 200 in 200 ms.
    private static void sprite (DataOutputStream out, int duration, boolean loop, int image, int[] children) throws Exception
    {
        // Header read back per sprite: duration in ms, loop flag, image index (a byte, so -1 reads
        // back as -1), then the byte 1.
        out.writeInt (duration);
        out.writeBoolean (loop);
        out.writeByte (image);
        out.writeByte (1);
        // Values for the five tracks, one key each: alpha 255, a four-value track whose third
        // value becomes srcWidth 3, two single zeros, and, for the null entry, the moving offset
        // track.
        int[][] keys = {{255}, {1, 2, 3, 4}, {0}, null, {0}};
        for (int t = 0; t < 5; t++)
        {
            // Each track's own loop flag copies the sprite's.
            out.writeBoolean (loop);
            if (keys[t] == null)
            {
                // Two keys: a step to (0, 0) at 0 ms, then a linear key to (200, 0) by 200 ms, so
                // x equals the elapsed ms.
                out.writeShort (2);
                out.writeInt (0);
                out.writeByte (0);
                out.writeShort (0);
                out.writeShort (0);
                out.writeInt (200);
                out.writeByte (1);
                out.writeShort (200);
                out.writeShort (0);
                continue;
            }
            // A single step key at 0 ms; the test expects such fixed tracks to become plain
            // values, leaving the child with only the offset track.
            out.writeShort (1);
            out.writeInt (0);
            out.writeByte (0);
            for (int v : keys[t])
            {
                out.writeShort (v);
            }
        }
        out.writeShort (children.length);
        for (int c : children)
        {
            out.writeShort (c);
        }
    }

    private static Sprite group() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream (bytes);
        // The count of sprites that follow.
        out.writeByte (2);
        sprite (out, 100, false, 0, new int[0]);
        // Child list {0} refers to the first sprite written, which the test reads back as the
        // root's only child.
        sprite (out, 200, true, -1, new int[] {0});
        return Sprite.readFrame (new DataInputStream (new ByteArrayInputStream (bytes.toByteArray())), null);
    }

    @Test
    public void readsTheRootWithItsChildrenAndStaticValues() throws Exception
    {
        Sprite root = group();
        assertEquals (-1, root.frameIndex);
        assertEquals (1, root.children.length);
        Sprite child = root.children[0];
        assertEquals (0, child.frameIndex);
        assertEquals (255, child.alpha);
        assertEquals (3, child.srcWidth);
        assertEquals (1, child.tracks.length);
        assertNull (child.children);
        assertFalse (root.isPlaying());
    }

    @Test
    public void advanceStopsOrLoopsAndCarriesTheTime() throws Exception
    {
        Sprite root = group();
        Sprite child = root.children[0];
        root.start();
        root.advance (50);
        // Linear from 0 to 200 over 200 ms: after 50 ms, x is 50.
        assertEquals (50, root.offsetX);
        root.advance (60);
        // The child runs 100 ms and does not loop.
        assertFalse (child.isPlaying());
        assertTrue (root.isPlaying());
        // 250 ms into a 200 ms loop: 50 ms into the next round, children restarted with it.
        root.advance (140);
        // 250 ms on a 200 ms loop wraps to 50, and the offset is again 50.
        assertEquals (50, root.timer);
        assertEquals (50, root.offsetX);
        // The child is restarted with the new round, so its timer also reads 50.
        assertEquals (50, child.timer);
        root.stop();
        // stop on the root stops its child as well.
        assertFalse (root.isPlaying());
        assertFalse (child.isPlaying());
    }
}
