/*
 * Runs a game loop on its own thread, started by the constructor, that waits until the canvas is
 * shown, sizes the screen and calls the subclass's initialize. Each frame it drains queued key
 * events into onKeyDown/onKeyUp, calls update, and then repaints and waits for the paint to
 * finish. Key callbacks arrive on the platform's event thread and are packed into a 16-slot ring
 * buffer that only the loop reads. paintMode gates painting and key capture, and hideNotify
 * suspends both until showNotify. Static helpers draw image regions by anchor and skip anything
 * outside the clip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base canvas with the game loop, key event queue, optional back buffer and clipped drawing helpers.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    /**
     * Key codes that toGameKey maps to action 0; they are public and static, so they can be
     * reassigned for other handsets.
     */
    public static int softKeyLeft = -6;

    public static int softKeyRight = -7;

    /**
     * run loops while this is non-null, so stopThread ends the loop after the current frame, and
     * run then calls notifyDestroyed.
     */
    private Thread thread;

    /**
     * Created only when the platform does not double buffer; whether it exists decides between
     * paintMode 1 and 2.
     */
    private Image backBuffer;

    private Graphics backGraphics;

    /**
     * Last encoded key event, with bit 0 set for a press; used to drop repeated presses and to
     * release a key still held when the canvas is hidden.
     */
    private int lastKey;

    /**
     * Encoded key codes, written by keyPressed/keyReleased at writeIndex and consumed by run from
     * readIndex; equal indices mean empty.
     */
    private int[] keyQueue;
    private int[] keyActions;
    private int readIndex;
    private int writeIndex;

    public boolean paused;

    public static int screenWidth;

    public static int screenHeight;

    public static int halfWidth;

    public static int halfHeight;

    /**
     * 0 until initialize returns (paint clears to black and keys are ignored), 1 to render
     * straight to the screen, 2 to render through backBuffer; hideNotify sets the sign bit so
     * every "> 0" check fails while hidden.
     */
    private int paintMode;

    public static MIDlet midlet;

    public BaseCanvas (MIDlet midlet, int frameRate)
    {
        BaseCanvas.midlet = midlet;
        // Set before the thread starts, so frameMillis is ready when the loop first sleeps.
        BaseCanvas.setFrameRate (frameRate);

        setFullScreenMode (true);

        // Ring buffer for up to 16 queued key events:
        keyQueue = new int[1 << 4];
        keyActions = new int[1 << 4];

        thread = new Thread (this);
        // run begins at once but spins in Thread.yield until the canvas is shown.
        thread.start ();
    }

    public final void stopThread()
    {
        thread = null;
    }

    public abstract void initialize();

    public abstract void update (int t);

    public final void paint (Graphics g)
    {
        if (paintMode == 1)
        {
            g.setClip (0, 0, screenWidth, screenHeight);
            render (g);
        }
        else if (paintMode == 2)
        {
            backGraphics.setClip (0, 0, screenWidth, screenHeight);
            render (backGraphics);

            g.setClip (0, 0, screenWidth, screenHeight);
            g.drawImage (backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (paintMode == 0)
        {
            // Only the value 0 reaches this branch; a hidden canvas has a negative mode and paints
            // nothing.
            g.setColor (0);
            g.fillRect (0, 0, getWidth(), getHeight());
        }
    }

    public abstract void render (Graphics g);

    public final void keyPressed (int keyCode)
    {
        if (paintMode > 0 && !paused)
        {
            // Packs the press flag into bit 0: keyCode -6 becomes -11, and -11 >> 1 gives -6 back
            // because the shift keeps the sign.
            keyCode = (keyCode << 1) | 1;

            // Ignore repeated press events of the same key.
            if (lastKey != keyCode)
            {
                lastKey = keyCode;
                keyQueue[writeIndex] = keyCode;
                keyActions[writeIndex] = toGameKey (keyCode >> 1);

                // Masking with 15 wraps the index, so slot 15 is followed by slot 0.
                writeIndex = (writeIndex + 1) & ((1 << 4) - 1);
            }
        }
    }

    public final void keyReleased (int keyCode)
    {
        if (paintMode > 0 && !paused)
        {
            keyCode = (keyCode << 1) | 0;
            // Releases are not filtered and overwrite lastKey, so a new press of the same key is
            // accepted again.
            lastKey = keyCode;
            keyQueue[writeIndex] = keyCode;
            keyActions[writeIndex] = toGameKey (keyCode >> 1);

            writeIndex = (writeIndex + 1) & ((1 << 4) - 1);
        }
    }

    public final int toGameKey (int keyCode)
    {
        try
        {
            // Digit and soft keys are answered before getGameAction is called; getGameAction
            // throws IllegalArgumentException for an invalid code, and the catch turns that into
            // 0.
            if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) ||
                    (keyCode == softKeyLeft || keyCode == softKeyRight))
            {
                return 0; // Number and soft keys have no game action.
            }

            return getGameAction (keyCode);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Default no-op hook, run on the game thread while the queue is drained.
     */
    public void onKeyDown (int keyCode, int keyAction)
    {}

    public void onKeyUp (int keyCode, int keyAction)
    {}

    public final void showNotify()
    {
        // Clears the sign bit set by hideNotify, keeping the mode value, so the keyReleased call
        // below is not blocked by the paused mode.
        paintMode = paintMode & Integer.MAX_VALUE;
        if ((lastKey & 1) != 0) // Release a key that was still held when the canvas was hidden.
        {
            keyReleased (lastKey >> 1);
        }
    }

    public final void hideNotify()
    {
        // Makes paintMode negative while keeping its low bits for showNotify to restore.
        paintMode = paintMode | Integer.MIN_VALUE;
    }

    public final void run()
    {
        while (!isShown() || getHeight() == 144) // Wait until the canvas is shown at full-screen size.
        {
            Thread.yield();
        }

        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;

        Display.getDisplay (midlet).numAlphaLevels();

        if (!isDoubleBuffered())
        {
            backBuffer = Image.createImage (screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }

        // Called on the game thread after the screen size is known; paintMode changes only
        // afterwards, so paints during initialization clear to black and keys are dropped.
        initialize();
        paintMode = (backBuffer == null) ? 1 : 2;

        long frameTime = System.currentTimeMillis();

        long oversleep = 0;

        while (thread != null)
        {
            // Milliseconds since the previous frame started; this becomes update's time step.
            long time = System.currentTimeMillis() - frameTime;
            frameTime = System.currentTimeMillis();

            if (paintMode > 0)
            {
                // Accumulates only while the canvas is active, so hidden time is not counted.
                elapsedTime = (int)(elapsedTime + time);
                // Process all keys:
                for (int i = writeIndex; readIndex != i; readIndex = (readIndex + 1) & ((1 << 4) - 1))
                {
                    int keyCode = keyQueue[readIndex], keyAction = keyActions[readIndex];
                    if ((keyCode & 1) != 0)
                    {
                        onKeyDown (keyCode >> 1, keyAction);
                    }
                    else
                    {
                        onKeyUp (keyCode >> 1, keyAction);
                    }
                }

                update ((int)time);

                // Paint:
                repaint();
                // Blocks until paint has run, so render never overlaps the next update.
                serviceRepaints();
            }

            // Wait for the rest of the frame:
            try
            {
                long currentTime = System.currentTimeMillis();
                // Example: at 25 fps frameMillis is 40; with 15 ms of work and 3 ms of oversleep
                // the thread sleeps 22 ms, and if it actually wakes after 24 ms, 2 ms carries to
                // the next frame.
                long sleep = frameMillis - (currentTime - frameTime) - oversleep;
                if (sleep > 0)
                {
                    Thread.sleep (sleep);
                    oversleep = System.currentTimeMillis() - currentTime - sleep; // Oversleep is taken from the next frame.
                }
                else
                {
                    Thread.yield();
                    oversleep = 0;
                }
            }
            catch (Exception ex)
            {}
        }

        midlet.notifyDestroyed();
    }

    private static int frameMillis;

    private static int elapsedTime;

    public static final void setFrameRate (int r)
    {
        // Integer division: 25 gives 40 ms and 30 gives 33 ms; a rate of 0 throws
        // ArithmeticException.
        frameMillis = 1000 / r;
    }

    public static final int getElapsedTime()
    {
        return elapsedTime;
    }

    public static final void drawImage (Graphics g, Image image, int transform, int x, int y, int anchor)
    {
        // Draws the whole image, applying the given transform.
        drawRegionAligned (g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static final void drawRegion (Graphics g, Image image, int xSrc, int ySrc, int w, int h, int x, int y, int anchor)
    {
        drawRegionAligned (g, image, xSrc, ySrc, w, h, 0, x, y, anchor);
    }

    /**
     * Turns the anchor into a top-left position, returns early if the rectangle misses the clip on
     * either axis, and then draws with TOP|LEFT.
     */
    public static final void drawRegionAligned (Graphics g, Image image, int src_x, int src_y, int w, int h, int transform, int dstX, int dstY, int anchor)
    {
        int cx = g.getClipX();
        int cw = g.getClipWidth();
        if ((anchor & Graphics.LEFT) == 0)
        {
            // Without LEFT, RIGHT shifts by the full width and anything else centres: with
            // HCENTER, w = 20 and dstX = 100, the image starts at 90.
            dstX -= (((anchor & Graphics.RIGHT) != 0) ? w : (w >> 1));
        }

        if (dstX + w < cx || dstX >= cx + cw)
        {
            return;
        }

        int cy = g.getClipY();
        int ch = g.getClipHeight();
        if ((anchor & Graphics.TOP) == 0)
        {
            dstY -= (((anchor & Graphics.BOTTOM) != 0) ? h : (h >> 1));
        }

        if (dstY + h < cy || dstY >= cy + ch)
        {
            return;
        }

        g.drawRegion (image, src_x, src_y, w, h, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    public static final boolean vibrate (int duration)
    {
        // Returns false when the device cannot vibrate.
        return Display.getDisplay (midlet).vibrate (duration);
    }
}
