/*
 * Tests the static helpers of FootballCareer: sine and cosine of degrees in 12-bit fixed point,
 * segment crossing with its meeting point, a random range that includes both ends, first-match
 * string replacement and percent-encoding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shared maths and string rules of FootballCareer that the games rest on. */
public class FootballCareerTest
{
    @Test
    public void sineAndCosineCoverEveryQuadrant()
    {
        // 4096 stands for 1.0, so sin 30 is 2047, just under half; -30 and 390 show angles taken
        // into a single turn.
        assertEquals (2047, FootballCareer.sin (30));
        assertEquals (3547, FootballCareer.sin (120));
        assertEquals (-1400, FootballCareer.sin (200));
        assertEquals (-2047, FootballCareer.sin (330));
        assertEquals (-2047, FootballCareer.sin (-30));
        assertEquals (2047, FootballCareer.sin (390));
        assertEquals (4096, FootballCareer.cos (0));
        assertEquals (-2047, FootballCareer.cos (120));
    }

    @Test
    public void segmentsMeetOnlyWhereTheyCross()
    {
        int[] p = new int[2];
        // The two diagonals of a 100-unit square cross at its centre, and that point is written
        // into p.
        assertTrue (FootballCareer.intersectSegments (0, 0, 100, 100, 0, 100, 100, 0, p));
        assertArrayEquals (new int[] {50, 50}, p);
        // A vertical path through a horizontal zone, as a falling ball meets a hit zone.
        assertTrue (FootballCareer.intersectSegments (40, 0, 40, 90, 30, 60, 70, 60, p));
        assertArrayEquals (new int[] {40, 60}, p);
        // Parallel, apart, and overlapping boxes that do not cross.
        assertFalse (FootballCareer.intersectSegments (0, 0, 100, 0, 0, 10, 100, 10, p));
        assertFalse (FootballCareer.intersectSegments (0, 0, 10, 10, 20, 20, 30, 40, p));
        // These two segments have overlapping bounding boxes but still do not cross, so a box test
        // alone would give the wrong answer.
        assertFalse (FootballCareer.intersectSegments (0, 0, 100, 100, 60, 0, 100, 30, p));
    }

    @Test
    public void randomIntStaysInsideItsInclusiveBounds()
    {
        boolean[] seen = new boolean[6];
        // Over 2000 draws every value from 1 to 6 should appear, which shows both ends can be
        // returned.
        for (int i = 0; i < 2000; i++)
        {
            int r = FootballCareer.randomInt (1, 6);
            assertTrue (r >= 1 && r <= 6);
            seen[r - 1] = true;
        }
        for (int i = 0; i < 6; i++)
        {
            assertTrue (seen[i]);
        }
    }

    @Test
    public void replaceAndUrlEncode()
    {
        // Only the first {0} is replaced; urlEncode keeps letters and digits and writes every
        // other character as % and two lower-case hex digits, such as %0a for a newline.
        assertEquals ("a 7 b {0}", FootballCareer.replace ("a {0} b {0}", "{0}", "7"));
        assertEquals ("none", FootballCareer.replace ("none", "{1}", "7"));
        assertEquals ("Go%20al%21%0a9", FootballCareer.urlEncode ("Go al!\n9"));
    }
}
