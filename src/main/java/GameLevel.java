/*
 * Runs one level in which the player moves left and right at a fixed height while the background
 * scrolls and objects rise from below the world. Positions and sizes are in 20.12 fixed point, and
 * world sizes are converted to speeds through scaleX and scaleY. update advances timers and
 * physics in slices of at most 50 ms: objects aim at the player, get kicked when they come near
 * vertically, knock the player down on contact, and add to the score once they pass above. render
 * tiles the background and draws the player in two passes around the objects, followed by the HUD.
 * reset must run before update or render, because it assigns the player sprite through setPhase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel
{
    public GameCanvas game;

    /**
     * Always sprites[phase]; setPhase stops the old sprite before swapping.
     */
    private Sprite player;

    private Sprite[] sprites;

    /**
     * Parallel to particles, with each slot's sprite stored at the same index.
     */
    private Sprite[] particleSprites = new Sprite[32];

    public Image background;

    /**
     * 0 is normal play, 1 is started by the fire input and lasts until its animation ends, and 2
     * follows a hit until its animation ends.
     */
    private int phase;
    private int playerX;
    private int playerY;
    /**
     * Set to -200, 0 or 200 by handleInput; update uses only its sign.
     */
    private int steer;
    private int scrollSpeed;
    /**
     * Accumulated scroll distance in 20.12; render wraps it by the background height.
     */
    private int scrollOffset;
    /**
     * One 128th of the world size: a width of 176 << 12 gives 5632, which is 1.375 in 20.12.
     */
    private int scaleX;
    private int scaleY;
    private int minX;
    private int maxX;
    private int moveSpeed;
    private int spawnInterval;
    private int spawnTimer;
    private int spawnIndex;

    // Player hit box (left, top, right, bottom), 20.12 fixed point.
    public static final int[] playerHitBox =
    {
            -5 << 12, -3 << 12, 5 << 12, 3 << 12
    };

    // Object hit box (left, top, right, bottom), 20.12 fixed point.
    public static final int[] objectHitBox =
    {
            -9 << 12, -5 << 12, 7 << 12, 5 << 12
    };

    private static final int BALL_BOUNCE_FORCE = 300;

    /**
     * One row per object: [0] state (0 free, 3 approaching, 4 to 6 kicked, which is also the
     * sprite index), [1] and [2] position, [3] and [4] velocity per ms, [5] timer in ms, [6] kick
     * distance or -1 once scored, [7] 1 active, 0 harmless, -1 excluded from scoring. The row
     * count must stay a power of two because spawnIndex is masked.
     */
    private int[][] particles = new int[32][8];

    /**
     * Ranges from 0 to 100 << 12; it drains while steering and refills otherwise.
     */
    private int boost;

    public int goal;

    public int score;

    /**
     * Milliseconds left in the HUD score flash; it may go negative, and only a value above 0
     * counts.
     */
    private int flashTimer;

    public boolean finished;

    public GameLevel(GameCanvas game) throws Exception
    {
        this.game = game;

        sprites = Sprite.load ("/d");
        background = Image.createImage ("/b2.png");

        scaleX = GameCanvas.worldWidth >> 7;
        scaleY = GameCanvas.worldHeight >> 7;

        minX = 16 << 12;
        maxX = GameCanvas.worldWidth - minX;
    }

    public final void reset()
    {
        playerX = GameCanvas.centerX;
        playerY = 65 << 12;

        steer = 0;
        scrollSpeed = (100 * scaleY) >> 12;

        boost = 100 << 12;

        setPhase (0);

        for (int i = 0; i < particles.length; ++i)
        {
            particles[i][0] = 0;
            particleSprites[i] = null;
        }

        // Example: difficulty 50 gives moveSpeed 200 and spawnInterval 850 ms, and difficulty 100
        // gives 250 and 700 ms.
        moveSpeed = 150 + 100 * game.difficulty / 100;
        spawnInterval = 1000 - 300 * game.difficulty / 100;

        spawnTimer = 2000;

        score = 0;

        if (game.gameMode != 250)
        {
            // Five goals per difficulty level up to 25, then one more per level.
            goal = (game.difficulty < 5) ? game.difficulty * 5 : 5 * 5 + (game.difficulty - 5);
        }
        else
        {
            goal = 25;
        }

        finished = false;

        flashTimer = 0;

        // A 1 ms step positions the player sprite before the first render.
        update (1);
    }

    private void setPhase (int p)
    {
        // Null only on the first call from reset.
        if (player != null)
        {
            player.stop();
        }

        phase = p;
        player = sprites[phase];
        player.start();
    }

    public final void update (int t)
    {
        flashTimer -= t;

        // Animations advance by at most 62 ms per call, even after a long frame.
        int animStep = Math.min (t, 62);
        player.advance (animStep);
        for (int i = 0; i < particles.length; ++i)
        {
            Sprite s = particleSprites[i];
            if (s != null)
            {
                s.advance (animStep);
            }
        }

        // While falling, scrolling scales by the unplayed fraction of the animation: halfway
        // through, the factor is 1024 - 512, so the speed halves.
        if (phase != 2)
        {
            scrollOffset += scrollSpeed * t;
        }
        else if (player.isPlaying() && (player.timer << 10) / player.duration < 1024)
        {
            // Scrolling slows down while falling.
            scrollOffset += scrollSpeed * t * (1024 - (player.timer << 10) / player.duration) >> 10;
        }

        // Example: t = 120 runs slices of 50, 50 and 20 ms.
        for (int left = t; left > 0; left -= 50)
        {
            int c = Math.min (left, 50); // Step in slices of at most 50 ms.

            if (phase == 1)
            {
                if (!player.isPlaying())
                {
                    // Animation finished.
                    setPhase (0);
                }
            }
            else if (phase == 2)
            {
                if (!player.isPlaying())
                {
                    if (game.gameMode != 250)
                    {
                        boost = 100 << 12;
                        setPhase (0);
                    }
                    else
                    {
                        finished = true; // In mode 250 a fall ends the level.
                    }
                }
            }

            if (phase == 0 && steer != 0) // Boost down while steering.
            {
                // Drains 40 units per ms, so a full meter empties in 10240 ms of steering, and
                // steerSpeed falls from 200 to 100.
                boost = Math.max (0, boost - 40 * c);
                int steerSpeed = 100 + 100 * boost / (100 << 12);
                playerX += steerSpeed * c * scaleX * (steer > 0 ? 1 : -1) >> 12;
                if (playerX < minX)
                {
                    playerX = minX;
                }
                else if (playerX > maxX)
                {
                    playerX = maxX;
                }
            }
            else
            {
                boost = Math.min (boost + 40 * c, 100 << 12);
            }

            // Spawn objects ...
            spawnTimer -= c;
            // Reuses the spawnIndex slot in turn, replacing whatever object it held.
            if (spawnTimer <= 0)
            {
                int[] p = particles[spawnIndex];
                p[0] = 3;
                p[1] = FootballCareer.randomInt (minX, maxX);
                // Starts 50 px below the world, and the negative y velocity below carries it
                // upward.
                p[2] = GameCanvas.worldHeight + (50 << 12);
                p[3] = 0;
                p[4] = -(moveSpeed * scaleY) >> 12;
                p[5] = FootballCareer.randomInt (200, 400); // Retarget timer.
                p[6] = FootballCareer.randomInt (30 << 12, 50 << 12); // Vertical kick distance, -1 once scored.
                p[7] = 1; // Active flag.

                particleSprites[spawnIndex] = sprites[3].copy();
                particleSprites[spawnIndex].start();

                spawnIndex = (spawnIndex + 1) & (particles.length - 1);
                spawnTimer = spawnInterval;
            }

            int[] p;

            // Update each particle ...
            for (int i = 0; i < particles.length; ++i)
            {
                p = particles[i];
                if (p[0] <= 0) // no-entity, no-particle
                {
                    continue;
                }

                // Move:
                int x, y;
                // Velocities are per millisecond, so the step is velocity times the slice length.
                x = p[1] + p[3] * c;
                y = p[2] + p[4] * c;
                p[1] = x;
                p[2] = y;

                // Limits:
                if (x <= -(32 << 12) ||
                        x >= GameCanvas.worldWidth + (32 << 12) ||
                        y <= -(50 << 12))
                {
                    // An object that leaves 32 px past either side or 50 px above the top frees
                    // its slot.
                    particles[i][0] = 0;
                    particleSprites[i] = null;

                    continue;
                }

                long ex, ey;
                // Kept as long because squaring 20.12 values overflows an int: 100 px is 409600,
                // and its square is about 1.7e11.
                ex = playerX - x; // Player and object.
                ey = playerY - y;

                if (p[0] == 3)
                {
                    p[5] -= c;

                    if (p[5] <= 0)
                    {
                        // Aim at the player:
                        long dx = 0, dy = -1024 << 2;
                        // Scales the offset to the player by 4096 over el, the length from
                        // sqrtFixed; axis-aligned cases use plus or minus 4096 directly, and a
                        // zero offset keeps (0, -4096), which is straight up.
                        if (ex != 0 && ey != 0)
                        {
                            int el = (int)FootballCareer.sqrtFixed ((ex * ex + ey * ey) >> 12, 12);
                            dx = (int)((ex << 12) / el);
                            dy = (int)((ey << 12) / el);
                        }
                        else if (ex != 0 && ey == 0)
                        {
                            // Straight horizontal.
                            dx = ex > 0 ? (1024 << 2) : -(1024 << 2);
                        }
                        else if (ex == 0 && ey != 0)
                        {
                            // Straight vertical.
                            dy = ey > 0 ? (1024 << 2) : -(1024 << 2);
                        }

                        // Multiplying two 20.12 factors needs >> 24; harmless objects keep their
                        // old velocity outside phase 2.
                        if (phase != 2 && p[7] == 1)
                        {
                            p[3] = (int)(moveSpeed * dx * scaleX >> 24);
                            p[4] = (int)(moveSpeed * dy * scaleY >> 24);
                            p[5] = FootballCareer.randomInt (200, 400);
                        }
                        else if (phase == 2)
                        {
                            // Move away from the fallen player.
                            p[3] = (int)(moveSpeed * (ex > 0 ? -2048L : 2048L) * scaleX >> 24);
                            // Zeroing the timer makes the object re-aim every slice, pushing away
                            // horizontally at half speed (2048) while its vertical speed is
                            // unchanged.
                            p[5] = 0;
                        }
                    }

                    // Close enough vertically: kick.
                    if (p[7] == 1 && (Math.abs (y + objectHitBox[1] - playerY) <= p[6]))
                    {
                        int r = FootballCareer.randomInt (4, 6);
                        // Result 5 sends the object straight up at bounce speed; otherwise the
                        // kick is aimed at the player and r becomes 4 or 6 depending on the
                        // player's side.
                        if (r == 5)
                        {
                            p[3] = 0;
                            p[4] = -(BALL_BOUNCE_FORCE * scaleY) >> 12;
                        }
                        else
                        {
                            r = (ex > 0) ? 4 : 6;
                            long dx = 0, dy = -1024L << 2;
                            if (ex != 0 && ey != 0)
                            {
                                int el = (int)FootballCareer.sqrtFixed ((ex * ex + ey * ey) >> 12, 12);
                                dx = (int)((ex << 12) / el);
                                dy = (int)((ey << 12) / el);
                            }
                            else if (ex != 0 && ey == 0)
                            {
                                // Straight horizontal.
                                dx = ex > 0 ? (1024 << 2) : -(1024 << 2);
                            }
                            else if (ex == 0 && ey != 0)
                            {
                                // Straight vertical.
                                dy = ey > 0 ? (1024 << 2) : -(1024 << 2);
                            }
                            p[3] = (int)((long)BALL_BOUNCE_FORCE * dx * scaleX >> 24);
                            p[4] = (int)((long)BALL_BOUNCE_FORCE * dy * scaleY >> 24);
                        }

                        // The state doubles as the sprite index, and the object stays kicked for
                        // 750 ms.
                        p[0] = r;
                        p[5] = 750;
                        particleSprites[i] = sprites[r].copy(); // Switch to kick sprite.
                        particleSprites[i].start();
                    }
                }
                else if (p[0] >= 4 && p[0] <= 6)
                {
                    p[5] -= c;
                    if (p[5] > 0)
                    {
                        if (p[7] == 1)
                        {
                            // Rectangle - rectangle intersection test.
                            if (x + objectHitBox[2] >= playerX + playerHitBox[0] && x + objectHitBox[0] <= playerX + playerHitBox[2] &&
                                    y + objectHitBox[3] >= playerY + playerHitBox[1] && y + objectHitBox[1] <= playerY + playerHitBox[3])
                            {
                                // A hit in phase 0 knocks the player down; a hit in phase 1 only
                                // turns this object harmless, so it cannot hit again.
                                if (phase == 0)
                                {
                                    steer = 0;
                                    setPhase (2);

                                    // Marks every slot, free ones included, so nothing on screen
                                    // can kick or score after the fall; new spawns start fresh.
                                    for (int j = 0; j < particles.length; ++j)
                                    {
                                        int[] pr = particles[j];
                                        particles[j][6] = -1; // No scoring.
                                        pr[7] = -1; // Deactivate all objects.
                                    }

                                    spawnTimer = 2000;

                                    score = 0;
                                    flashTimer = 0;

                                    if (game.vibrationEnabled)
                                    {
                                        BaseCanvas.vibrate (350);
                                    }

                                    if (game.gameMode != 250)
                                    {
                                        GameEvents.play (6);
                                    }
                                }
                                else
                                {
                                    p[7] = 0; // Harmless from now on.
                                }
                            }
                        }
                    }
                    else if (p[5] <= 0) // Time's up.
                    {
                        // Back to the falling state.
                        p[0] = 3;
                        // 80 * 1024 is 20 px in 20.12, lifting the object by 20 px as it returns
                        // to state 3.
                        p[2] -= (20 * 4) * 1024;
                        p[3] = 0;
                        p[4] = -(moveSpeed * scaleY) >> 12;
                        // Value 0 blocks kicks and collisions, which need 1, but still lets the
                        // object score.
                        p[7] = 0; // Harmless from now on.

                        particleSprites[i] = sprites[3].copy();
                        particleSprites[i].start();
                    }
                }

                // Scoring:
                // Scores once when the object's bottom passes above the player's top; -1 in p[6]
                // or p[7] excludes it.
                if (phase != 2 && p[7] != -1 && p[6] != -1 &&
                        (playerY + playerHitBox[1]) - (y + objectHitBox[3]) >= 0)
                {
                    p[6] = -1; // Score only once.
                    ++score;
                    flashTimer = 200;

                    // Only mode 250 checks the goal here.
                    if (game.gameMode == 250 && score >= goal)
                    {
                        GameEvents.play (5);
                    }
                }
            }
        }

        // Centres a 176-pixel-wide layout on screen and converts the player position to pixels.
        player.offsetX = ((BaseCanvas.screenWidth - 176) >> 1) + (playerX >> 12) - BaseCanvas.halfWidth;
        player.offsetY = (playerY >> 12) - 46;
    }

    public final void render (Graphics g)
    {
        // The negated remainder gives the first tile at or above the top: scroll 300 px with 128
        // px tiles gives -44, then 84 and 212.
        int offsetY = -(scrollOffset >> 12) % background.getHeight();
        for (; offsetY < BaseCanvas.screenHeight; offsetY += background.getHeight())
        {
            for (int offsetX = 0; offsetX < BaseCanvas.screenWidth; offsetX += background.getWidth())
            {
                g.drawImage (background, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The first pass shows the children drawn beneath the objects and the second pass the
        // rest; in phase 2 the player is drawn once, with whatever alpha values the last frame
        // left.
        if (phase != 2)
        {
            if (phase == 0)
            {
                player.children[0].alpha = 0;
                player.children[1].alpha = 255;
                player.children[2].alpha = 255;
            }
            else
            {
                player.children[0].alpha = 0;
                player.children[1].alpha = 0;
                player.children[2].alpha = 255;
                player.children[3].alpha = 255;
            }
        }

        player.draw (g);

        for (int i = 0; i < particles.length; ++i)
        {
            int[] p = particles[i];
            if (p[0] == 0)
            {
                continue;
            }

            Sprite s = particleSprites[i];

            s.offsetX = (p[1] >> 12) - 24;
            s.offsetY = (p[2] >> 12) - 16;

            s.draw (g);
        }

        // Draw the remaining player parts over the objects:
        if (phase != 2)
        {
            if (phase == 0)
            {
                player.children[0].alpha = 255;
                player.children[1].alpha = 0;
                player.children[2].alpha = 0;
            }
            else
            {
                player.children[0].alpha = 255;
                player.children[1].alpha = 255;
                player.children[2].alpha = 0;
                player.children[3].alpha = 0;
            }

            player.draw (g);
        }

        // Score display:
        game.drawHud (g, score, goal, (flashTimer > 0), true);

        // Draws the boost bar frame from hudImage at (2, 7).
        BaseCanvas.drawRegion (g, game.hudImage, 105, 0, 61, 7, 2, 7, Graphics.TOP | Graphics.LEFT);

        if (boost > 0)
        {
            // Width is 55 * boost / 100 px: a full meter gives 55 px, half gives 27, and the
            // minimum is 1; below half, a different source row is used.
            BaseCanvas.drawRegion (g, game.hudImage, 108, (boost >= (50 << 12)) ? 7 : 10,
                    Math.max (1, ((49 + 6) * boost >> 12) / 100), 3, 5, 9, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Input takes effect only in phases 0 and 1; in phase 1 it can only steer. Releasing left or
     * right stops steering whichever of them is held.
     */
    public final void handleInput (boolean l, boolean r, boolean u, boolean d, boolean f, boolean pressed)
    {
        if (phase == 0)
        {
            if (pressed)
            {
                if (l)
                {
                    steer = -200;
                }
                else if (r)
                {
                    steer = 200;
                }
                else if (f && boost >= (50 << 12))
                {
                    steer = 0;
                    // Fire needs at least half the meter, costs 12 << 12 of boost and stops
                    // steering.
                    boost = Math.max (0, boost - (12 << 12));
                    setPhase (1);
                    GameEvents.play (3);
                }
            }
            else // Released:
            {
                if (l || r)
                {
                    steer = 0;
                }
            }
        }
        else if (phase == 1)
        {
            // Steering stays possible.
            if (pressed)
            {
                if (l)
                {
                    steer = -200;
                }
                else if (r)
                {
                    steer = 200;
                }
            }
            else
            {
                if (l || r)
                {
                    steer = 0;
                }
            }
        }
    }
}
