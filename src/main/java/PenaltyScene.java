/*
 * Runs a free-kick minigame. Three fire presses fix the aim, the curve and the lift against a
 * bouncing gauge, and the ball then flies under fixed-point physics past a defensive wall toward a
 * goal and a goalie. handleInput moves phases 0 to 2 forward and launches the ball into phase 3.
 * update moves the flight forward in substeps, settles wall and goalie bounces and the goal line
 * into result, then waits in phase 4 before it counts a goal and starts a new round or sets
 * finished. render projects world positions onto the screen. restart must run before update or
 * render, because it builds the wall array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PenaltyScene
{

	public final static int	BASE_Y	= 68;

    /**
     * Screen x is halfWidth + ((x - BACKGROUND_X) * SCALE_X >> 24). For SHOT_MIN_X 122880 this
     * gives -20480 * 41179 >> 24 = -51, so 51 pixels left of centre.
     */
    public static final long	SCALE_X	= 41179L;

    /**
     * Screen y is BASE_Y + (y * SCALE_Y >> 24). For SHOT_Y 81920 this gives 81920 * 14894 >> 24 =
     * 72, so row 140.
     */
    public static final long	SCALE_Y	= 14894L;

    /**
     * Raises the ball by height * DEPTH_SCALE >> 24 pixels, so a height of 4096 lifts it 12
     * pixels.
     */
    public static final long	DEPTH_SCALE	= 51203L;

    public static final int	BACKGROUND_X	= 143360;

    public static final int	SHOT_MIN_X	= 122880;

    public static final int	SHOT_MAX_X	= 163840;

    public static final int	SHOT_Y	= 81920;

    public static final int WALL_OFFSET_Y = 37438;

    public static final int	BALL_SIZE_W	= 31;

    public static final int	SPEED_FACTOR	= 100;

    public static final int	GRAVITY_Y	= -25;

    public static final int	GRAVITY_Z	= -500;

	private Image backdrop;
	private Image backBuffer;

	private Image goalShadow;
	private Image ballImage;
	private Sprite kicker;
	private Sprite goalie;
	private Sprite ballSprite;
	private Sprite[] wallSprites = new Sprite[4];
	private Sprite[] frames;

	public GameCanvas game;

	/**
	 * Phase values: 0 aim, 1 curve, 2 lift, 3 ball in flight, 4 showing the outcome.
	 */
	private int phase;
	private int swing;
	private int swingSpeed;
	private int curveX, curveY;
	private int angle;

	private int posX, posY;

	private int kickOriginX, kickOriginY;
	private int height, maxHeight;
	private long velZ;
	private int spin;
	private int tilt;

	private int targetX, targetY;
	private int stepCount;
	/**
	 * Outcome values: 0 undecided, 1 goal, 2 missed, 3 saved. render picks the outcome message
	 * from this value.
	 */
	private int result;
	public int goals;

	public int goalTarget;
	private int wallY;
	private int messageTimer;
	private int delay;
	public boolean finished;

	/**
	 * One row per wall player, holding its x, its y, the distance at which its sprite starts, and
	 * a started flag.
	 */
	private int[][] wall;

	/**
	 * Integer.MIN_VALUE here marks the ball as stopped. update then halts the ball sprite and ends
	 * the flight.
	 */
	private long velocityX;

	private long velocityY;

	private long accelX;

	private long accelY;

	private long accelZ;

	/**
	 * Goalie state within a shot: 0 waiting, 1 dive chosen, 2 save already checked.
	 */
	private int stage;

	public PenaltyScene(GameCanvas gameCanvas)
		throws Exception
	{
		game = gameCanvas;
		// Frame 0 supplies the backdrop, ball and shadow images as well as the kicker. Frames 1, 2
		// and 4 are the ball, the wall template and the standing goalie. The four wall sprites are
		// separate copies, so each one animates on its own.
		frames = Sprite.load("/f");
		backdrop = frames[0].images[0];
		backBuffer = Image.createImage(BaseCanvas.halfWidth, BaseCanvas.screenHeight);
		BaseCanvas.drawImage(backBuffer.getGraphics(), backdrop, 2, 0, 0, 20);
		ballImage = frames[0].images[1];
		goalShadow = frames[0].images[2];
		kicker = frames[0];
		ballSprite = frames[1];
		goalie = frames[4];
		for (int i = 0; i < 4; i++)
		{
			wallSprites[i] = frames[2].copy();
		}
	}

	/**
	 * When gameMode is 250, one goal suffices and the game ends after a single kick. Otherwise the
	 * target is difficulty/10 with a minimum of 1, so difficulty 35 needs 3 goals.
	 */
	public final void restart()
	{
		resetRound();
		goals = 0;
		if (game.gameMode != 250)
		{
				goalTarget = Math.max(1, game.difficulty / 10);
		} else
		{
			goalTarget = 1;
		}
		finished = false;
		messageTimer = 0;
	}


	private void resetRound()
	{
		ballSprite.reset();
		posX = FootballCareer.randomInt(SHOT_MIN_X, SHOT_MAX_X);
		posY = FootballCareer.randomInt(SHOT_Y, 122880);
		height = 0;
		kicker.reset();
		kickOriginX = posX;
		kickOriginY = posY;
		curveX = 0;
		curveY = 0;
		angle = 0;
		spin = 0;
		tilt = 0;
		goalie = frames[4];
		goalie.reset();
		targetX = BACKGROUND_X;
		targetY = 2048;
		stage = 0;
		for (int i = 0; i < 4; i++)
		{
			wallSprites[i].reset();
		}
		// The wall holds 1 + difficulty/25 players, capped at 4 to match the wall sprites;
		// difficulty 60 gives 3.
		wall = new int[1 + Math.min(3, game.difficulty / 25)][5];
		// Example: posX 122880 with three players gives 122880 + 10240 - 6144 = 126976, so the
		// players stand at 126976, 133120 and 139264.
		int playerSpacing = 6144;
		// wall is centred halfway between the ball and the goal
		int wallStart = posX + (targetX - posX >> 1) - (playerSpacing * Math.max(0, wall.length - 1) >> 1);
		wallY = posY - WALL_OFFSET_Y;
		for (int i = 0; i < wall.length; i++)
		{
			int[] wallPlayer = wall[i];
			wallPlayer[0] = wallStart + i * playerSpacing;
			wallPlayer[1] = wallY;
			wallPlayer[2] = FootballCareer.randomInt(12288, 24576);
			wallPlayer[3] = 0;
		}
		swing = 0;
		// Gauge speed falls as difficulty rises: difficulty 0 gives 12 per tick, 50 gives 8 and
		// 100 gives 4.
		swingSpeed = 12 + -8 * game.difficulty / 100;
		angle = 0x2d000 + (0x5a000 * swing >> 12);
		phase = 0;
	}

	public final void update(int ticks)
	{
		messageTimer -= ticks;
		// Animations advance by at most 62 ticks per call, while the physics below uses every
		// tick.
		int frameTicks = Math.min(ticks, 62);
		kicker.advance(frameTicks);
		if (velocityY != Integer.MIN_VALUE)
		{
			ballSprite.advance(frameTicks);
		}
		goalie.advance(frameTicks);
		for (int i = 0; i < wall.length; i++)
		{
			wallSprites[i].advance(frameTicks);
		}

		if (phase == 3)
		{
			// Physics runs in substeps of at most 50 ticks, so a 120-tick frame becomes 50, 50 and
			// 20.
			for (int elapsed = ticks; elapsed > 0; elapsed -= 50)
			{
				int dt = Math.min(elapsed, 50);
				// the ball waits until the kick animation reaches the contact frame
				if ((stepCount <= 0) && (kicker.timer < 370))
				{
					continue;
				}
				if (stepCount == 0)
				{
					GameEvents.play(2);
				}
				int lastX = posX;
				int lastY = posY;
				int lastHeight = height;
				if (velocityY != Integer.MIN_VALUE)
				{
					stepCount += dt;
					velocityX += accelX * dt;
					velocityY += accelY * dt;
					velZ += accelZ * dt;
					// posY falls as the ball heads toward the goal line at 0.
					posX += (velocityX * dt) >> 12;
					posY -= (velocityY * dt) >> 12;
					height += (velZ * dt) >> 12;
					if (height > lastHeight)
					{
						maxHeight = height;
					}

					// Flight continues only while velocityY stays beyond 30000 against its
					// deceleration. GRAVITY_Y removes 1250 per full 50-tick substep, and after a
					// bounce accelY flips so the returning ball slows in the same way.
					if (!((velocityY > 30000L) && (accelY < 0L))
						&& !((velocityY < -30000L) && (accelY > 0L)))
					{
						accelY = Integer.MIN_VALUE;
						velocityY = Integer.MIN_VALUE;
						height = 0;
					} else
					{
						boolean bounced = false;

						if ((posY <= wallY) && (lastY > wallY))
						{
							for (int j = 0; (j < wall.length) && (!bounced); j++)
							{
								int[] wallPlayer = wall[j];
								// A ball at height 6963 or more clears the wall. Below 3481 a
								// player's box narrows from 6144 to 3072 wide, and the ball counts
								// 1433 on each side. Example: a player at 133120 spans 130048 to
								// 136192, or 131584 to 134656 when the ball is low.
								if (height < 6963)
								{
									int playerLeft = wallPlayer[0] - 3072;
									int playerRight = playerLeft + 6144;
									if (height < 3481)
									{
										playerLeft += 1536;
										playerRight -= 1536;
									}
									if ((posX + 1433 >= playerLeft) && (posX - 1433 <= playerRight))
									{
										bounced = true;
										GameEvents.play(2);
									}
								}
							}

						}
						if (height < 0)
						{
							// The landing sound plays only if the ball rose above 4096 since the
							// last bounce. Each bounce halves velZ and reverses it.
							if (maxHeight > 4096)
							{
								GameEvents.play(2);
							}
							maxHeight = 0;
							height = 0;
							velZ = -(velZ >> 1);
						}

						// Past the goal line, the first crossing sets result to 1 or 2.
						if (posY <= 0)
						{
							int left = posX - 1433;
							int right = posX + 1433;
							int bottom = posY - 1433;
							int top = posY;
							int low = height;
							int high = height + 2867;

							// ball lies completely inside the goal mouth
							boolean hit = (left >= 127878) && (right <= 158842) &&
								(bottom >= -9000) && (top <= 0) &&
								(low >= 0) && (high <= 10485);

							if (result == 0)
							{
								result = hit ? 1 : 2;
							}
							else if ((result == 1) && (!hit) || (result == 2) && (hit))
							{
								if (result == 1)
								{
									posX = lastX;
									posY = -4500;
									height = 0;
								} else
								{
									height = 0;
									posY = 0;
									posX = 0;
								}
								velocityY = Integer.MIN_VALUE;
							} else if (posY <= -18000)
							{
								accelY = Integer.MIN_VALUE;
								velocityY = Integer.MIN_VALUE;
								height = 0;
								posY = 0;
								posX = 0;
								bounced = false;
							}
						}

						ballSprite.start();

						// The goalie picks a dive among frames 3 to 5 once the ball is within
						// 25000 of the line, lies between x 119686 and 167034, and is below height
						// 14581.
						if (stage == 0 && posY < 25000 && posX > 119686 && posX < 167034 && height < 14581)
						{
							goalie = frames[FootballCareer.randomInt(3, 5)];
							goalie.reset();
							goalie.start();
							stage = 1;
						}
						else if (stage == 1 && posY < 4096)
						{
							boolean catchedPos = false;
							// A dive saves only if the ball is in the third of the mouth (each
							// 10321 wide) that the dive frame covers, and randomInt(0, 100) is at
							// most 100 - difficulty/2. Difficulty 60 needs a roll of 70 or less.
							if (posX >= 127878 && posX <= 127878 + 10321 && goalie == frames[3]) catchedPos = true;
							else if (posX >= 127878 + 10321 && posX <= 127878 + 10321 + 10321 && goalie == frames[4]) catchedPos = true;
							else if (posX >= 127878 + 10321 + 10321 && posX <= 127878 + 10321 + 10321 + 10321 && goalie == frames[5]) catchedPos = true;

							if (catchedPos && FootballCareer.randomInt(0, 100) <= 100 - (game.difficulty >> 1))
							{
								// A save sets result 3 before the bounce below, so velocityY is
								// not reversed and the flight check stops the ball on the next
								// substep. It also overrules a goal that this substep's jump
								// across the line has just counted.
								posY = 10000;
								spin = 0;

								bounced = true;

								if (result != 2)
								{
									result = 3;
									GameEvents.play(2);
								}
							}
							stage = 2;
						}

						for (int j = 0; j < wall.length; j++)
						{
							int[] wallPlayer = wall[j];
							// Each wall sprite starts once, when the ball comes within wallPlayer[2] of
							// the wall line.
							if ((wallPlayer[3] == 0) && (posY - wallPlayer[1] < wallPlayer[2]))
							{
								wallSprites[j].start();
								wallPlayer[3] = 1;
							}
						}

						// A bounce reverses velocityY and cuts it to a quarter only while result
						// is still 0. It also removes the curve and flips accelY.
						if (bounced)
						{
							if (bounced)
							{
								if (result == 0)
								{
									velocityY = -(velocityY >> 2);
								} 
								accelX = 0L;
								accelY = -accelY;
							}
							stepCount = 1;
						}
					}
				} else
				{
					// Once the ball stops, the outcome shows for 2000 ticks, or 500 when gameMode
					// is 250. In that mode a goal also plays no sound.
					delay = game.gameMode != 250 ? 2000 : 500;
					phase = 4;

					if ((game.gameMode != 250)
						|| (result != 1))
					{
						GameEvents.play(result == 1 ? 5 : 6);
					}
				}
			}
			return;
		}
		if (phase == 4)
		{
			delay -= ticks;
			// The round ends only after both the goalie animation and the delay have finished.
			// After a goal, messageTimer flags the HUD for 200 ticks.
			if ((!goalie.isPlaying()) && (delay <= 0))
			{
				if (result == 1)
				{
					goals++;
					messageTimer = 200;
				}
				if (game.gameMode != 250)
				{
					resetRound();
				} else
				{
					finished = true;
				}
			}
			return;
		}

		// Example: swingSpeed 8 over 50 ticks moves swing by 400. When swing passes 0 or 4096 it
		// is clamped and its direction reverses.
		swing += swingSpeed * ticks;
		if (swing < 0)
		{
			swing = 0;
			swingSpeed = -swingSpeed;
		} else if (swing > 4096)
		{
			swing = 4096;
			swingSpeed = -swingSpeed;
		}
		if (phase == 0)
		{
			// angle>>12 runs from 45 at swing 0 to 135 at swing 4096, with 90 at mid-gauge.
			angle = 0x2d000 + (0x5a000 * swing >> 12);
		} else if (phase == 1)
		{
			// spin runs from -250 to 250 and curveX from -4096 to 4096. The HUD dot shows curveX.
			spin = -250 + (500 * swing >> 12);
			curveX = (swing << 1) - 4096;
		} else if (phase == 2)
		{
			// tilt runs from 0 to 60 and becomes vertical speed at launch. curveY mirrors swing to
			// fill the gauge.
			tilt = 0 + (60 * swing >> 12);
			curveY = swing;
		}
	}

	public final void render(Graphics g)
	{
		// The backdrop is shifted left by its excess width, so its right part fills the left half
		// of the screen. The right half comes from backBuffer.
		int bgWidth = backdrop.getWidth() - BaseCanvas.halfWidth;
		g.drawImage(backdrop, -bgWidth, 0, 20);
		
		g.drawImage(backBuffer, BaseCanvas.halfWidth, 0, 20);
		int screenX = (int)(BaseCanvas.halfWidth + (((posX - BACKGROUND_X) * SCALE_X) >> 24));
		int screenY = (int)(BASE_Y + ((((long)posY * SCALE_Y) >> 24)));
		int heightScreenY = (int)(screenY - ((((long)height * DEPTH_SCALE) >> 24)));
		if ((phase != 3) && (phase != 4))
		{
			for (int i = 5; i > 0; i--)
			{
				int sX = i * 5 * FootballCareer.cos(angle >> 12) >> 12;
				int sY = i * 5 * FootballCareer.sin(angle >> 12) >> 12;
				BaseCanvas.drawRegion(g, ballImage, BALL_SIZE_W, 27, 4, 4, screenX + sX, screenY - sY - 1, 33);
			}

			if (phase != 0)
			{
				// The HUD sits on the side away from the ball: on the right when the ball is at or
				// left of centre.
				int hudX = screenX <= BaseCanvas.halfWidth ? BaseCanvas.screenWidth - 2 - BALL_SIZE_W : 2;
				int hudY = BaseCanvas.screenHeight - 33;

				g.setColor(0x000000);
				g.fillArc(hudX + 1, hudY + 1, 29, 29, 0, 360);
				if (curveY > 0)
				{
					// power gauge, drawn in segments shading from green to red
					for (int str = 0; str < curveY; str += 205)
					{
						// Red grows and green shrinks as str rises. At str 2048 the colour is 127,
						// 128, 0.
						g.setColor(str * 255 >> 12, 255 - (str * 255 >> 12), 0);
	
						g.fillArc(hudX + 1, hudY + 1, 29, 29,
							360 * str >> 12,
							Math.min(360, (360 * str >> 12) + 360 * 205 >> 12));
					}
				}
				BaseCanvas.drawRegion(g, ballImage, 0, 0, 31, 31, hudX, hudY, 20);
				BaseCanvas.drawRegion(g, ballImage, BALL_SIZE_W, 27, 4, 4, hudX + 15 + (10 * curveX >> 12), hudY + 15, 1);
			}
		}
		int goalieScreenX = (int)(BaseCanvas.halfWidth + (((targetX - BACKGROUND_X) * SCALE_X) >> 24));
		int goalieScreenY = (int)(BASE_Y + ((((long)targetY * SCALE_Y) >> 24)));
		goalie.draw(g, goalieScreenX - 88, goalieScreenY - 28);
		// height >> 12, capped at 2, picks the shadow: heights below 4096 use x 229, heights from
		// 4096 to 8191 use 238, and higher ones use 247.
		BaseCanvas.drawRegion(g, goalShadow, 229 + 9 * Math.min(2, height >> 12), 81, 9, 3, screenX, screenY, 3);
		// A ball past wallY is drawn before the wall so the wall covers it; a ball still in front
		// is drawn after the wall.
		if (posY < wallY)
		{
			ballSprite.draw(g, screenX - 88 - 1, heightScreenY - 6);
		}
		for (int i = 0; i < wall.length; i++)
		{
			int[] wallPlayer = wall[i];
			int screenWX = (int)(BaseCanvas.halfWidth + (((wallPlayer[0] - BACKGROUND_X) * SCALE_X) >> 24));
			int screenWY = (int)(BASE_Y + ((((long)wallPlayer[1] * SCALE_Y) >> 24)));
			wallSprites[i].draw(g, screenWX - 88, screenWY - 32);
		}
		if (posY >= wallY)
		{
			ballSprite.draw(g, screenX - 88 - 1, heightScreenY - 6);
		}
		int kickerX = (int)(BaseCanvas.halfWidth + (((kickOriginX - BACKGROUND_X) * SCALE_X) >> 24));
		int kickerY = (int)(BASE_Y + ((((long)kickOriginY * SCALE_Y) >> 24)));
		kicker.draw(g, kickerX - 88 + 2, kickerY - 36);

		if (game.gameMode != 250)
		{
			game.drawHud(g, goals, goalTarget, messageTimer > 0, true);
		}

		if ((phase == 4) && (game.gameMode != 250))
		{
			String message = game.messages[12];
			if (result == 1)
			{
				message = game.messages[11];
			} else if (result == 3)
			{
				message = game.messages[13];
			}
			game.messageFont.drawString(g, message, BaseCanvas.halfWidth, BaseCanvas.halfHeight, 3);
		}
	}

	public final void handleInput(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean pressed)
	{
		// Each stage starts on a fire press: aim, then curve, then power.
		if ((phase == 0) && (pressed) && (fire))
		{
			swing = 0;
			swingSpeed = 12 + -8 * game.difficulty / 100;
			phase = 1;
		} else if ((phase == 1) && (pressed) && (fire))
		{
			swing = 0;
			swingSpeed = 10 + -6 * game.difficulty / 100;

			phase = 2;
		} else if ((phase == 2) && (pressed) && (fire))
		{
			swing = 0;

			// Launch speed is always SPEED_FACTOR along the aim. Spin becomes sideways
			// acceleration with its sign reversed, so spin 250 gives accelX -250.
			velocityX = SPEED_FACTOR * FootballCareer.cos(angle >> 12);
			velocityY = SPEED_FACTOR * FootballCareer.sin(angle >> 12);
			velZ = SPEED_FACTOR * FootballCareer.sin(tilt);
			accelX = -spin;

			accelY = GRAVITY_Y;
			accelZ = GRAVITY_Z;
			// update holds the ball until the kicker's timer reaches 370.
			kicker.start();
			maxHeight = 0;
			stepCount = 0;
			result = 0;
			phase = 3;
		}
	}
}
