import javax.microedition.lcdui.Image;

public final class MessageScreen
{
    /**
     * Raw image data shared by all message screens.
     */
    public static byte[][] imageData;

    /**
     * Image cache shared across message screen instances.
     */
    public static Image[] images;

    /**
     * Sprite shown by this message.
     */
    public Sprite sprite;

    public int index;

    public int[] indices;

    /**
     * Message text after placeholder replacement.
     */
    public String text;

    /**
     * Text templates (strings with {0} and {1} placeholders).
     */
    public String[] templates;

    public int counter;

    /**
     * Frees images the sprite does not use, loads the ones it needs and picks a random text template.
     *
     * @param str0 {0} replacement text.
     * @param str1 {1} replacement text.
     * @param mode true=restart sprite.
     */
    public final void refresh (String str0, String str1, boolean mode)
    {
        // Offset by one so an id of -1 lands at index 0 instead of failing.
        boolean[] includes = new boolean[images.length + 1];

        includes[sprite.frameIndex + 1] = true;
        for (int i = 0; i < sprite.children.length; ++i)
        {
            includes[sprite.children[i].frameIndex + 1] = true;
        }

        for (int i = 0; i < images.length; ++i)
        {
            if (!includes[i + 1])
            {
                images[i] = null;
            }
        }

        // Frees the dropped images before decoding new ones to keep peak memory down.
        System.gc();

        for (int i = 0; i < images.length; ++i)
        {
            if (includes[i + 1] && images[i] == null)
            {
                images[i] = Image.createImage (imageData[i], 0, imageData[i].length);
            }
        }

        // Without templates the previous text is kept.
        if (templates != null && templates.length > 0)
        {
            // randomInt is given an inclusive upper bound here, so every template can be picked.
            text = templates[FootballCareer.randomInt (0, templates.length - 1)];
            text = FootballCareer.replace (text, "{0}", str0);
            text = FootballCareer.replace (text, "{1}", str1);
        }

        if (mode)
        {
            sprite.stop();
            sprite.start();
        }
    }
}
