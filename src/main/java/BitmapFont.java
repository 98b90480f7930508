/*
 * Draws text from glyphs cut out of one image, using either a per-character width table or one
 * shared width. setup packs each glyph's image position once, measureWidth sums widths plus
 * spacing, and wrap breaks a string into lines stored as packed start and length entries.
 * drawString copies text into the static charBuffer and hands it to drawChars, which blits each
 * glyph, while drawWrapped and drawLines turn a wrap result into one drawString call per line. The
 * static buffers are shared by every instance, so a result held in widthBuffer is overwritten by
 * the next countLines, wrapLines or drawWrapped call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private Image image;
    private int defaultCharWidth;
    public int charHeight;
    private int charSpacing;
    private int ascent;
    public int lineHeight;
    /**
     * Indexed by c - firstChar, so characters outside firstChar..lastChar are out of range; when
     * null, every glyph uses defaultCharWidth.
     */
    private byte[] charWidths;
    private char firstChar;
    private char lastChar;
    /**
     * One entry per character from firstChar to lastChar, packed as (y << 8) | x; drawChars
     * unpacks each half with & 0xFF, so a glyph's x and y in the image must stay below 256.
     */
    private short[] charPositions;

    /**
     * Scratch space for drawString, which limits one drawn string to 256 characters.
     */
    public static char[] charBuffer = new char[256];
    /**
     * Slot 0 holds the line count from wrap and slots 1..127 the packed lines, so at most 127
     * lines fit.
     */
    public static int[] widthBuffer = new int[128];


    public BitmapFont(Image image, int startY, byte[] charWidths, int charHeight, int charSpacing, int ascent, char firstChar, char lastChar)
    {
        this.charWidths = charWidths;

        setup(image, startY, charHeight, charSpacing, ascent, firstChar, lastChar);
    }


    /**
     * Shares the other font's widths and spacing but reads its glyphs from a band of the same
     * image starting at startY.
     */
    public BitmapFont(BitmapFont font, int startY)
    {
        this.defaultCharWidth = font.defaultCharWidth;
        this.charWidths = font.charWidths;

        setup(font.image, startY, font.charHeight, font.charSpacing, font.ascent, font.firstChar, font.lastChar);
    }


    public final void setup(Image image, int startY, int charHeight, int charSpacing, int ascent, char firstChar, char lastChar)
    {
        this.image = image;
        this.charHeight = charHeight;
        this.charSpacing = charSpacing;
        this.ascent = ascent;
        lineHeight = charHeight + ascent;
        this.firstChar = firstChar;
        this.lastChar = lastChar;
        charPositions = new short[lastChar - firstChar + 1];

        char x = 0;
        int y = startY, width;

        // Glyphs run left to right and drop down by charHeight when the next one would pass the
        // image's right edge; with a 64-pixel-wide image and 10-pixel glyphs, the seventh glyph
        // starts at x 0 one row lower.
        for (char c = firstChar; c <= lastChar; c++)
        {
            width = charWidth(c);

            if (x + width > image.getWidth())
            {
                x = 0;
                y += charHeight;
            }

            charPositions[c - firstChar] = (short)((y << 8) | x);

            x += width;
        }
    }


    public final int charWidth(char c)
    {
        return (charWidths == null) ? defaultCharWidth : charWidths[c - firstChar];
    }


    public final int measureWidth(char[] chars, int offset, int length)
    {
        // Spacing goes only between characters, so widths 5 and 6 with spacing 1 give 12, and an
        // empty run gives 0.
        int width = Math.max(0, length - 1) * charSpacing;

        if (charWidths != null)
        {
            for (int i = 0; i < length; i++)
                width += charWidths[chars[offset++] - firstChar];
        }
        else
            width += length * defaultCharWidth;

        return width;
    }


    public final int measureWidth(String s)
    {
        return measureWidth(s, 0, s.length());
    }


    public final int measureWidth(String s, int offset, int length)
    {
        int width = Math.max(0, length - 1) * charSpacing;

        if (charWidths != null)
        {
            for (int i = 0; i < length; i++)
                width += charWidths[s.charAt(offset++) - firstChar];
        }
        else
            width += length * defaultCharWidth;

        return width;
    }


    public final int countLines(String s, int width)
    {
        return wrap(s, width, widthBuffer)[0];
    }


    public final int[] wrapLines(String s, int width)
    {
        wrap(s, width, widthBuffer);

        // widthBuffer is reused by later calls, so the count and entries are copied into an array
        // sized to fit.
        int[] lines = new int[widthBuffer[0] + 1];

        System.arraycopy(widthBuffer, 0, lines, 0, lines.length);

        return lines;
    }


    /**
     * Each line is stored as (length << 20) | start in lines[1..lines[0]], so start offsets must
     * stay below 2^20 and the array must have room for every line.
     */
    public final int[] wrap(String s, int width, int[] lines)
    {
        lines[0] = 0;

        char c;
        int wordStart = -1;
        int lx = 0, lw = 0, cw;

        // lw is the current line's width, where each character adds charSpacing plus its width,
        // the first one included; wordStart is the index where the current non-space run began, or
        // -1 while in spaces.
        for (int i = 0; i < s.length(); i++)
        {
            c = s.charAt(i);

            if (c == 10)
            {
                // A newline ends the line even when it is empty, so "a\n\nb" yields three lines
                // with lengths 1, 0 and 1.
                if (lw >= 0)
                    lines[++lines[0]] = ((i - lx) << 20) | lx;

                wordStart = -1;
                lx = i + 1;
                lw = 0;
            }
            else
            {

                cw = charWidth(c);

                // Need to word-wrap?
                if (lw + charSpacing + cw > width)
                {
                    // A word that starts after the line start can be moved to the next line.
                    if (wordStart > lx)
                    {
                        // Split at word-wrap boundary
                        lines[++lines[0]] = ((wordStart - lx) << 20) | lx;
                        lx = wordStart;
                        lw = measureWidth(s, wordStart, i - wordStart + 1);
                    }
                    else
                    {
                        // Split at character
                        lines[++lines[0]] = ((i - lx) << 20) | lx;
                        lx = i;
                        lw = cw;
                    }
                }
                else
                    lw += charSpacing + cw;

                // Check for word-wrap start
                if (wordStart == -1 && c != ' ')
                    wordStart = i;
                else
                // Check for word-wrap end
                if (wordStart != -1 && c == ' ')
                    wordStart = -1;
            }
        }

        // Add partial (last) line
        if (lw > 0)
            lines[++lines[0]] = ((s.length() - lx) << 20) | lx;

        return lines;
    }


    public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor)
    {
        // Without TOP the text is moved up by the full glyph height for BOTTOM and by half of it
        // otherwise, so BASELINE is centred like VCENTER.
        if ((anchor & Graphics.TOP) == 0)
            y -= (anchor & Graphics.BOTTOM) != 0 ? charHeight : ((charHeight >> 1));

        if ((anchor & Graphics.LEFT) == 0)
        {
            int width = measureWidth(chars, offset, length);

            x -= (anchor & Graphics.RIGHT) != 0 ? width : (width >> 1);
        }

        char c;
        int w;
        short pos;

        for (int i = 0; i < length; i++)
        {
            c = chars[offset++];
            w = (charWidths == null) ? defaultCharWidth : charWidths[c - firstChar];

            // Spaces and zero-width glyphs are not drawn but still advance x by their width plus
            // spacing.
            if (w > 0 && c != ' ')
            {
                pos = charPositions[c - firstChar];
                g.drawRegion(image, pos & 0xFF, (pos >> 8) & 0xFF, w, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += w + charSpacing;
        }
    }


    public final void drawText(Graphics g, TextBuilder text, int x, int y, int anchor)
    {
        drawChars(g, text.chars, 0, text.length, x, y, anchor);
    }


    public final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawString(g, s, 0, s.length(), x, y, anchor);
    }


    public final void drawString(Graphics g, String s, int offset, int length, int x, int y, int anchor)
    {
        if (length > 0)
        {
            s.getChars(offset, offset + length, charBuffer, 0);

            drawChars(g, charBuffer, 0, length, x, y, anchor);
        }
    }


    public final void drawWrapped(Graphics g, String s, int width, int x, int y, int anchor)
    {
        drawLines(g, s, wrap(s, width, widthBuffer), x, y, anchor);
    }


    public final void drawLines(Graphics g, String s, int[] lines, int x, int y, int anchor)
    {
        // Block height is lineHeight per line minus one trailing ascent, so 3 lines with
        // charHeight 10 and ascent 2 are 34 pixels tall; the vertical flag is then cleared so each
        // line is drawn from its top.
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= (lines[0] * lineHeight) - ascent;
            anchor &= ~(anchor & Graphics.BOTTOM);
        }
        else
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= ((lines[0] * lineHeight) - ascent) >> 1;
            anchor &= ~(anchor & Graphics.VCENTER);
        }

        // Only draw the lines that fall inside the clip area
        int i = Math.max(0, g.getClipY() - y);
        // i is how far the clip top lies below y; with lineHeight 12, ascent 2 and i 30, startLine
        // is 32 / 12 = 2, so drawing starts at the third line at y + 24, whose glyphs reach into
        // the clip.
        int startLine = (i + ascent) / lineHeight;
        int endLine = Math.min(lines[0], (i + g.getClipHeight()) / lineHeight + 1);
        int py = y + (startLine * lineHeight);

        // Line entries start at index 1, hence the loop begins one past startLine.
        for (i = startLine + 1; i <= endLine; i++)
        {
            int line = lines[i];

            // line & 0xFFFFF recovers the start offset and line >>> 20 the length, as packed by
            // wrap.
            drawString(g, s, line & 0xFFFFF, line >>> 20, x, py, anchor | Graphics.TOP);

            py += lineHeight;
        }
    }
}
