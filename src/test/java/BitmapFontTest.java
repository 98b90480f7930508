import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** BitmapFont's wrapping, with the game's own message font (glyphs 7 pixels wide). */
public class BitmapFontTest
{
    private static String[] wrap (String s, int width) throws Exception
    {
        Object font = Emulator.get (Emulator.start(), "messageFont");
        int[] lines = (int[])Emulator.call (font, "wrapLines", s, width);
        String[] out = new String[lines[0]];
        for (int i = 0; i < out.length; i++)
        {
            int start = lines[i + 1] & 0xFFFFF;
            out[i] = s.substring (start, start + (lines[i + 1] >>> 20));
        }
        return out;
    }

    @Test
    public void wrapsAtWordsAtCharactersAndAtNewlines() throws Exception
    {
        assertArrayEquals (new String[] {"Goal ", "scored ", "now"}, wrap ("Goal scored now", 56));
        assertArrayEquals (new String[] {"abcdefgh", "ij"}, wrap ("abcdefghij", 56));
        assertArrayEquals (new String[] {"a", "", "b"}, wrap ("a\n\nb", 56));
    }
}
