/*
 * Tests how the message font wraps text at word breaks, inside long words and at newlines, and
 * tests that a glyph stored low in its atlas image draws in its own colour. The font class is
 * reached through the running emulator, whose class loader holds it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** BitmapFont's wrapping, with the game's own message font (glyphs 7 pixels wide), and its drawing. */
public class BitmapFontTest
{
    private static String[] wrap (String s, int width) throws Exception
    {
        // wrapLines puts the line count in slot 0, then one int a line with the start in the low
        // 20 bits and the length above them: (4 << 20) | 5 is substring (5, 9).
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
        // At 7 pixels a glyph, 56 pixels holds 8 characters; a word too long for a line is cut at
        // that point, and the empty line between two newlines is kept.
        assertArrayEquals (new String[] {"Goal ", "scored ", "now"}, wrap ("Goal scored now", 56));
        assertArrayEquals (new String[] {"abcdefgh", "ij"}, wrap ("abcdefghij", 56));
        assertArrayEquals (new String[] {"a", "", "b"}, wrap ("a\n\nb", 56));
    }

    @Test
    public void drawsAGlyphFromAnAtlasRowAtY128OrMore() throws Exception
    {
        Emulator.start();
        // One red 'A', 4 x 5, at y 130 of the atlas.
        Image atlas = Image.createImage (4, 140);
        Graphics g = atlas.getGraphics();
        g.setColor (0xFF0000);
        g.fillRect (0, 130, 4, 5);
        Object font = Emulator.type ("BitmapFont").getConstructor (Image.class, int.class, byte[].class, int.class, int.class, int.class, char.class, char.class)
            .newInstance (atlas, 130, new byte[] {4}, 5, 0, 0, 'A', 'A');
        Image screen = Image.createImage (4, 5);
        Emulator.call (font, "drawString", screen.getGraphics(), "A", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        // Reads the pixel at (2, 2), inside the drawn glyph, with the alpha byte masked off.
        screen.getRGB (pixel, 0, 1, 2, 2, 1, 1);
        assertEquals (0xFF0000, pixel[0] & 0xFFFFFF);
    }
}
