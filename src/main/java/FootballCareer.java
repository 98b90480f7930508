import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FootballCareer extends MIDlet
{
    private Canvas canvas;

    // Pre-computed quarter-wave sine table in one-degree steps (0..90), fixed point with 4096 = 1.0
    public static final int[] sineTable = {
        0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };

    public final void startApp() throws MIDletStateChangeException
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);

            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }


    // Get a random number between min and max (inclusive)
    public static final Random random = new Random();

    public static final int randomInt(int min, int max)
    {
        int r;

        // nextInt() may be negative, so the remainder lies in -(range-1)..range-1 and is folded
        // back to 0..range-1 below; e.g. min 1, max 6 gives range 6.
        r = random.nextInt() % (max - min + 1);

        // Negation maps -(range-1)..0 onto 0..range-1, so every result stays equally likely.
        if (r < 0)
            r = -r;

        return r + min;
    }


    // Get a sine or cosine value, angles are in degrees and the result is fixed point in [-4096..4096], 4096 = 1.0
    public static final int sin(int angle)
    {
        // Java's % keeps the dividend's sign, so -30 becomes -30 here and 330 after the next step.
        angle %= 360;

        if (angle < 0)
            angle = 360 + angle;

        if (angle <= 90)
            return sineTable[angle];
        else
        {
            // The second quadrant mirrors the first: sin(120) reads sineTable[60].
            if (angle <= 180)
                return sineTable[180 - angle];
            else
            {
                // The third and fourth quadrants are the negated first two: sin(200) is
                // -sineTable[20].
                if (angle <= 270)
                    return -sineTable[angle - 180];
                else
                    return -sineTable[360 - angle];
            }
        }
    }

    public static final int cos(int angle)
    {
        // sin reduces any angle itself, so 90 - angle may be negative; cos(120) is sin(-30), which
        // is -2048.
        return sin(90 - angle);
    }


    // Calculate square root of (n << frac), n is returned unchanged when not positive
    public static final long sqrtFixed(long n, int frac)
    {
        long guess = n;

        if (guess > 0)
        {
            // The result carries frac/2 fractional bits: n = 2 with frac 12 gives 90, and 90/64 is
            // roughly 1.41.
            long scaled = n << frac;
            // Newton's method: the first step from n puts the guess at or above the root, and it
            // then falls until it reaches the root.
            guess = (guess + scaled / guess) >> 1;
            for (long next; (next = (guess + scaled / guess) >> 1) < guess; )
                guess = next;
        }

        return guess;
    }


    // Compute line segment intersection point, returns (x, y) as array coordinates into p
    public static final boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] p)
    {
        // Fast test to check if bounding rectangles overlap
        long xx = x2 - x1;
        // The second segment's direction is taken as start minus end, which flips the sign
        // convention in the cross products below.
        long xx2 = x3 - x4;
        int minx12 = x1, maxx12 = x2;

        if (xx < 0)
        {
            minx12 = x2;
            maxx12 = x1;
        }

        if (xx2 > 0)
        {
            if ((minx12 > x3) || (maxx12 < x4))
                return false;
        }
        else
        {
            if ((minx12 > x4) || (maxx12 < x3))
                return false;
        }

        long yy = y2 - y1;
        long yy2 = y3 - y4;
        int miny12 = y1, maxy12 = y2;

        if (yy < 0)
        {
            miny12 = y2;
            maxy12 = y1;
        }

        if (yy2 > 0)
        {
            if ((miny12 > y3) || (maxy12 < y4))
                return false;
        }
        else
        {
            if ((miny12 > y4) || (maxy12 < y3))
                return false;
        }

        // zz is the cross product of the two directions; zero means the segments are parallel or
        // collinear, which is reported as no intersection.
        long zz = (yy * xx2) - (xx * yy2);

        // sb/zz and sa/zz are the parameters along each segment, and both must lie in 0..1; the
        // sign tests avoid dividing until a hit is certain.
        if (zz != 0)
        {
            long xx3 = x1 - x3, yy3 = y1 - y3;
            long sb = (yy2 * xx3) - (xx2 * yy3);

            if (zz > 0)
            {
                if ((sb < 0) || (sb > zz))
                    return false;
            }
            else
            {
                if ((sb > 0) || (sb < zz))
                    return false;
            }

            long sa = (xx * yy3) - (yy * xx3);

            if (zz > 0)
            {
                if ((sa < 0) || (sa > zz))
                    return false;
            }
            else
            {
                if ((sa > 0) || (sa < zz))
                    return false;
            }

            // Rounded division: add half of the divisor with the sign of the quotient
            p[0] = (int)(x1 + ((sb * xx + ((((sb * xx) ^ zz) < 0 ? -zz : zz) >> 1)) / zz));
            // The same rounded division is applied to y with the same parameter sb.
            p[1] = (int)(y1 + ((sb * yy + ((((sb * yy) ^ zz) < 0 ? -zz : zz) >> 1)) / zz));

            return true;
        }

        return false;
    }


    // Replace the first occurrence of a substring inside a string
    public static final String replace(String s, String s1, String s2)
    {
        int i = s.indexOf(s1);

        // Only the first occurrence is replaced; an empty s1 inserts s2 at the front.
        if (i != -1)
            return new StringBuffer().append(s.substring(0, i)).append(s2).append(s.substring(i + s1.length())).toString();
        else
            return s;
    }


    // URL encode a string
    public static final String urlEncode(String s)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            // Only ASCII letters and digits are kept, so spaces become %20 rather than +.
            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')))
                sb.append(c);
            else
                sb.append((c <= 0x000F) ? "%0" : "%").append(Integer.toHexString(c));
        }

        return sb.toString();
    }
}
