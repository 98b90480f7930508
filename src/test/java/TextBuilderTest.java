import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TextBuilder, the scratch text of the HUD and the score popups. */
public class TextBuilderTest
{
    private static String text (TextBuilder t)
    {
        return new String (t.chars, 0, t.length);
    }

    @Test
    public void appendsNumbersAndGrowsItsStorage()
    {
        // A capacity of 2 must grow to hold the 11 characters below.
        TextBuilder t = new TextBuilder (2);
        t.append ("+").appendInt (1234567).append ("/").appendInt (-5);
        assertEquals ("+1234567/-5", text (t));
        assertEquals ("", text (t.reset()));
        // 7 padded to width 3 with '0' gives "007". The reset before this leaves nothing of the
        // earlier text.
        assertEquals ("007|0", text (t.appendPadded (7, 3, '0').append ("|").appendInt (0)));
        // A ten-digit value: its width limit, 9999999999, does not fit in an int.
        assertEquals ("2000000000", text (t.reset().appendInt (2000000000)));
    }
}
