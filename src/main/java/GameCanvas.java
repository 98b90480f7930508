/*
 * Drives the whole program from one canvas. initialize loads the string table, fonts, message
 * screens and music from resources. update, render and the key handlers then branch on screen
 * (menu, play or message) and, while playing, on game, to one of four games made on first use.
 * Each game is checked after its update: reaching its target switches to a message screen, and
 * FIRE there raises stage, level or difficulty and restarts the same game. A match (gameMode 250)
 * runs the dribble, then the free kick, and ends at a won or lost message that returns to the
 * menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas: loads the shared resources, shows the menu and runs, draws and feeds keys to the
 * game being played.
 */
public final class GameCanvas extends BaseCanvas
{
    // Screen width and height, the ground line and the centre x, 20.12 fixed point.
    public static int worldWidth;

    public static int worldHeight;

    public static int baseY;

    public static int centerX;

    // Progress counters, read by the games when they reset.
    public int stage = 1;

    /**
     * Bubbles' round counter; FIRE on its round message adds one before the game restarts.
     */
    public int level = 1;

    /**
     * Shared by Dribble and Free kick: FIRE on either one's round message adds one.
     */
    public int difficulty = 1;

    // 250 is the match mode of GameLevel and PenaltyScene.
    public int gameMode;

    /**
     * Flipped by menu item 6, whose label becomes string 19 while it is off.
     */
    public boolean vibrationEnabled = true;

    public Image hudImage;

    // The string table, one string a line of /t.
    public String[] messages;

    /**
     * Reused by drawHud on every call and reset before each number is written.
     */
    public TextBuilder valueText = new TextBuilder (16);

    public BitmapFont messageFont;

    // The same glyphs in the highlight colour.
    public BitmapFont valueFont;

    /**
     * The values screen takes; update, render and handleKey each branch on it.
     */
    private static final int MENU = 0, PLAY = 1, MESSAGE = 2;

    private int screen;

    /**
     * Highlighted menu row, 0 to 7; UP and DOWN wrap around the eight items.
     */
    private int menuIndex;

    // The game being played: 0 Keepy-uppy, 1 Dribble, 2 Bubbles, 3 Free kick.
    private int game;

    /**
     * Each game object is made the first time it is played and then kept, so later plays only
     * reset it.
     */
    private KickGame kickGame;

    private GameLevel gameLevel;

    private BrickGame brickGame;

    private PenaltyScene penaltyScene;

    // 0 round passed, 1 match won, 2 match lost.
    private MessageScreen[] messageScreens;

    /**
     * Shown while screen is MESSAGE; update advances its sprite and render draws its text.
     */
    private MessageScreen message;

    // String table index of each menu item; the sound and vibration labels follow their setting.
    private static final int[] MENU_ITEMS = {0, 1, 2, 9, 10, 16, 18, 14};

    public GameCanvas (MIDlet midlet)
    {
        super (midlet, 20);
    }

    public void initialize()
    {
        // Pixels to 20.12 fixed point: a 240-pixel width becomes 240 << 12 = 983040, and centerX
        // is half of that, 491520.
        worldWidth = screenWidth << 12;
        worldHeight = screenHeight << 12;
        baseY = worldHeight;
        centerX = worldWidth >> 1;

        try
        {
            String table = new String (readResource ("/t"), "UTF-8");
            // Counts the newline-ended strings; text after the last newline is not kept, so
            // "a\nb\n" gives two strings and "a\nb" only one.
            int count = 0;
            for (int i = table.indexOf ('\n'); i != -1; i = table.indexOf ('\n', i + 1))
            {
                count++;
            }
            messages = new String[count];
            // Each end is looked up from the previous one; because count is the number of
            // newlines, indexOf never returns -1 here.
            for (int i = 0, start = 0; i < count; i++)
            {
                int end = table.indexOf ('\n', start);
                messages[i] = table.substring (start, end);
                start = end + 1;
            }

            hudImage = Image.createImage ("/h.png");

            // Glyphs ' '..'~' in rows of 36, 13 pixels high; the highlight colour starts 3 rows down.
            messageFont = new BitmapFont (Image.createImage ("/fn.png"), 0, readResource ("/fw"), 13, 0, 2, ' ', '~');
            // 39 is three glyph rows of 13 pixels, the offset of the highlight colour in the same
            // atlas.
            valueFont = new BitmapFont (messageFont, 39);

            // /m holds a count byte, that many blocks each prefixed by an int length, then the
            // data Sprite.readFrames reads from the same stream, so these reads must keep this
            // order.
            DataInputStream in = new DataInputStream ("".getClass().getResourceAsStream ("/m"));
            MessageScreen.imageData = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < MessageScreen.imageData.length; i++)
            {
                MessageScreen.imageData[i] = new byte[in.readInt()];
                in.readFully (MessageScreen.imageData[i]);
            }
            // One image slot per data block, passed to readFrames with the stream.
            MessageScreen.images = new Image[MessageScreen.imageData.length];
            Sprite[] sprites = Sprite.readFrames (in, MessageScreen.images);
            in.close();
            // One message screen per sprite read; showMessage indexes this array with 0, 1 or 2.
            messageScreens = new MessageScreen[sprites.length];
            for (int i = 0; i < sprites.length; i++)
            {
                // Needs at least 20 + 2 * sprites.length strings; screen 1, for example, takes
                // strings 22 and 23.
                messageScreens[i] = new MessageScreen();
                messageScreens[i].sprite = sprites[i];
                // Two templates a screen, from line 20 of the string table on.
                messageScreens[i].templates = new String[] {messages[20 + 2 * i], messages[21 + 2 * i]};
            }

            // Five tunes, /2.mid to /6.mid, each loaded with its own number i as the first
            // argument.
            for (int i = 2; i <= 6; i++)
            {
                GameEvents.load (i, 0, 0, readResource ("/" + i + ".mid"));
            }
        }
        catch (Exception ex)
        {
            // A failure stops loading at that step, so the fields set after it are left unset.
            ex.printStackTrace();
        }
    }

    private static byte[] readResource (String name) throws Exception
    {
        // Copies the resource in 1024-byte reads until read returns 0 or -1, giving the whole
        // resource as one array.
        InputStream in = name.getClass().getResourceAsStream (name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read (buffer); n > 0; n = in.read (buffer))
        {
            out.write (buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public void update (int t)
    {
        // Only the current screen is advanced; once a target is met the screen becomes MESSAGE, so
        // the game is not updated again until FIRE restarts it.
        if (screen == MESSAGE)
        {
            message.sprite.advance (t);
        }
        else if (screen == PLAY)
        {
            if (game == 0)
            {
                kickGame.update (t);
                if (kickGame.score >= kickGame.levelTarget)
                {
                    // Round message with the score and the next stage number, stage + 1.
                    showMessage (0, kickGame.score, stage + 1);
                }
            }
            else if (game == 1)
            {
                // The fall check comes before the score check, so in a match a run that has
                // finished shows screen 2 even if its score has reached the goal.
                gameLevel.update (t);
                // A match is lost on a fall, and goes on to its free kick at the goal.
                if (gameMode == 250 && gameLevel.finished)
                {
                    showMessage (2, gameLevel.score, gameLevel.goal);
                }
                else if (gameLevel.score >= gameLevel.goal)
                {
                    if (gameMode == 250)
                    {
                        // Goal reached in a match: straight on to the free kick, still in mode
                        // 250, with no message in between.
                        play (3);
                    }
                    else
                    {
                        showMessage (0, gameLevel.score, difficulty + 1);
                    }
                }
            }
            else if (game == 2)
            {
                brickGame.update (t);
                // Bubbles is judged on displayScore, not on its other score field.
                if (brickGame.displayScore >= brickGame.scoreGoal)
                {
                    showMessage (0, brickGame.displayScore, level + 1);
                }
            }
            else if (game == 3)
            {
                penaltyScene.update (t);
                if (gameMode == 250)
                {
                    // The match's one shot: a goal wins it.
                    if (penaltyScene.finished)
                    {
                        // goals == 1 picks screen 1, the win; any other count, such as 0 for a
                        // miss, picks screen 2, the loss.
                        showMessage (penaltyScene.goals == 1 ? 1 : 2, penaltyScene.goals, 1);
                    }
                }
                else if (penaltyScene.goals >= penaltyScene.goalTarget)
                {
                    showMessage (0, penaltyScene.goals, difficulty + 1);
                }
            }
        }
    }

    /**
     * Starts a game, 0 to 3, creating it the first time.
     */
    private void play (int item)
    {
        // If making or resetting a game throws, the return below leaves game and screen as they
        // were.
        try
        {
            if (item == 0)
            {
                if (kickGame == null)
                {
                    kickGame = new KickGame (this);
                }
                kickGame.reset();
            }
            else if (item == 1)
            {
                if (gameLevel == null)
                {
                    gameLevel = new GameLevel (this);
                }
                gameLevel.reset();
            }
            else if (item == 2)
            {
                if (brickGame == null)
                {
                    brickGame = new BrickGame (this);
                }
                // Bubbles starts through startLevel where the others use reset or restart.
                brickGame.startLevel();
            }
            else if (item == 3)
            {
                if (penaltyScene == null)
                {
                    penaltyScene = new PenaltyScene (this);
                }
                penaltyScene.restart();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        game = item;
        screen = PLAY;
    }

    private void showMessage (int index, int value, int next)
    {
        // index 0, 1 or 2 picks the round, win or loss screen; value and next are passed to
        // refresh as strings.
        message = messageScreens[index];
        message.refresh (String.valueOf (value), String.valueOf (next), true);
        screen = MESSAGE;
    }

    public void render (Graphics g)
    {
        // Every frame starts from a full fill, so each screen is drawn over a cleared background.
        g.setColor (0x206020);
        g.fillRect (0, 0, screenWidth, screenHeight);

        if (screen == PLAY)
        {
            if (game == 0)
            {
                kickGame.render (g);
            }
            else if (game == 1)
            {
                gameLevel.render (g);
            }
            else if (game == 2)
            {
                brickGame.paint (g);
            }
            else if (game == 3)
            {
                penaltyScene.render (g);
            }
        }
        else if (screen == MESSAGE)
        {
            // The sprite is placed 88 pixels left of centre at the top; the text wraps within
            // screenWidth - 16 and starts 90 pixels down.
            message.sprite.draw (g, halfWidth - 88, 0);
            messageFont.drawWrapped (g, message.text, screenWidth - 16, halfWidth, 90, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            // Centres the list: with eight items, a 320-pixel screen and 13-pixel lines, y starts
            // at (320 - 104) >> 1 = 108.
            int y = (screenHeight - MENU_ITEMS.length * messageFont.lineHeight) >> 1;
            for (int i = 0; i < MENU_ITEMS.length; i++)
            {
                (i == menuIndex ? valueFont : messageFont).drawString (g, messages[menuItem (i)], halfWidth, y, Graphics.TOP | Graphics.HCENTER);
                y += messageFont.lineHeight;
            }
        }
    }

    /**
     * Maps a menu row to its string; rows 5 and 6 show strings 17 and 19 when the volume is 0 or
     * vibration is off, and 16 and 18 otherwise.
     */
    private int menuItem (int i)
    {
        if (i == 5 && GameEvents.getVolume (0) == 0)
        {
            return 17;
        }
        if (i == 6 && !vibrationEnabled)
        {
            return 19;
        }
        return MENU_ITEMS[i];
    }

    /**
     * "value/target" at the top right, or the value alone; in the highlight colour when asked.
     */
    public final void drawHud (Graphics g, int value, int target, boolean highlight, boolean showTarget)
    {
        // With value 12, target 20 and showTarget set, the text is "12/20", right-aligned 2 pixels
        // from the right edge and 2 down.
        valueText.reset().appendInt (value);
        if (showTarget)
        {
            valueText.append ("/").appendInt (target);
        }
        (highlight ? valueFont : messageFont).drawText (g, valueText, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
    }

    public void onKeyDown (int keyCode, int keyAction)
    {
        // Presses and releases share handleKey and differ only in the pressed flag.
        handleKey (keyCode, keyAction, true);
    }

    public void onKeyUp (int keyCode, int keyAction)
    {
        handleKey (keyCode, keyAction, false);
    }

    private void handleKey (int keyCode, int keyAction, boolean pressed)
    {
        boolean fire = keyAction == FIRE;
        // Checked first, so on every screen but the menu the right soft key takes priority over
        // game input.
        if (screen != MENU && keyCode == softKeyRight)
        {
            // The right soft key leaves a game or message for the menu.
            screen = MENU;
            GameEvents.stopAll();
        }
        else if (screen == PLAY)
        {
            // Both presses and releases reach the game with their pressed flag, so it sees each
            // key go down and come up.
            boolean left = keyAction == LEFT, right = keyAction == RIGHT, up = keyAction == UP, down = keyAction == DOWN;
            if (game == 0)
            {
                kickGame.handleInput (left, right, up, down, fire, pressed);
            }
            else if (game == 1)
            {
                gameLevel.handleInput (left, right, up, down, fire, pressed);
            }
            else if (game == 2)
            {
                brickGame.handleInput (left, right, up, down, fire, pressed);
            }
            else if (game == 3)
            {
                penaltyScene.handleInput (left, right, up, down, fire, pressed);
            }
        }
        else if (screen == MESSAGE)
        {
            // FIRE goes on to the next round, or from a match's outcome back to the menu.
            if (pressed && fire && gameMode == 250)
            {
                // A match's outcome returns to the menu with the mode cleared and no counter
                // changed.
                gameMode = 0;
                screen = MENU;
            }
            else if (pressed && fire)
            {
                // Round passed: Keepy-uppy raises stage, Bubbles level, and Dribble and Free kick
                // share difficulty; the same game then restarts.
                if (game == 0)
                {
                    stage++;
                }
                else if (game == 2)
                {
                    level++;
                }
                else
                {
                    difficulty++;
                }
                play (game);
            }
        }
        else if (pressed)
        {
            if (keyAction == UP)
            {
                // Adding length - 1 before the modulo keeps the result non-negative: from row 0,
                // (0 + 8 - 1) % 8 = 7.
                menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
            }
            else if (keyAction == DOWN)
            {
                menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
            }
            else if (fire)
            {
                // Rows 0 to 3 start their own game in mode 0; row 4, the match, starts the dribble
                // run in mode 250.
                if (menuIndex <= 4)
                {
                    // Match: the dribble run, then the free kick, both in mode 250.
                    gameMode = menuIndex == 4 ? 250 : 0;
                    play (menuIndex == 4 ? 1 : menuIndex);
                }
                else if (menuIndex == 5)
                {
                    // Sound switches between volume 0 and 100, which also swaps row 5's label.
                    GameEvents.setVolume (0, GameEvents.getVolume (0) == 0 ? 100 : 0);
                }
                else if (menuIndex == 6)
                {
                    vibrationEnabled = !vibrationEnabled;
                }
                else if (menuIndex == 7)
                {
                    // Exit: every sound is released before the thread is stopped.
                    GameEvents.releaseAll();
                    stopThread();
                }
            }
        }
    }
}
