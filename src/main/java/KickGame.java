import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KickGame {

	/* ================================================================ */
	/*  Constants                                                        */
	/* ================================================================ */

	/** Vertical draw offset applied to the playfield sprites. */
	public static final int DRAW_Y_OFFSET = -38;

	/** Fixed-point (12-bit shifted) version of the vertical draw offset. */
	public static final int DRAW_Y_FIXED = DRAW_Y_OFFSET << 12;

	/** Minimum rebound speed for each difficulty level (0-3). */
	public static final int[] MIN_POWER = { 100, 80, 60, 40 };

	/** Maximum rebound speed for each difficulty level (0-3). */
	public static final int[] MAX_POWER = { 425, 400, 375, 350 };

	/** Duration (ms) of the kick window opened by releasing the power gauge, per level. */
	public static final int[] BONUS_MODE_TIME = { 800, 700, 600, 500 };

	/** Points awarded for hitting each hit zone. */
	public static final int[] TARGET_POINTS = { 0, 4, 2, 2, 2, 2, 2, 6, 6, 4 };

	/** Accumulated points required to trigger a random power-up, per level. */
	public static final int[] POWERUP_THRESHOLD = { 20, 40, 60, 100 };

	/** Hit segments: [x1, y1, x2, y2] relative to the player position; entry 0 is the player's extent. */
	public static final int[][] HIT_TARGETS = {
		{ -102400, -376832, 102400, 0 },
		{ -24576, -376832, 28672, -376832 },
		{ -77824, -270336, -32768, -290816 },
		{ 28672, -286720, 65536, -274432 },
		{ -20480, -249856, 20480, -249856 },
		{ -65536, -114688, -36864, -114688 },
		{ 36864, -114688, 65536, -114688 },
		{ -98304, -12288, -69632, -12288 },
		{ 61440, -12288, 94208, -12288 },
		{ -20480, -28672, 20480, -28672 }
	};

	/** Shorthand coordinates extracted from HIT_TARGETS for quick aim detection. */
	public static final int MID_LEFT_X = HIT_TARGETS[1][0];
	public static final int MID_RIGHT_X = HIT_TARGETS[1][2];
	public static final int MID_Y = HIT_TARGETS[1][1];
	public static final int HIGH_Y = HIT_TARGETS[2][1];

	/** Gravity factor for each ball type. */
	public static final int[] BALL_GRAVITY = { 18432, 8192, 24576, 16384 };

	/** Ball extents per ball type: [left, top, right, bottom]. */
	public static final int[][] BALL_HIT_BOXES = {
		{ -20480, -45056, 20480, -4096 },
		{ -20480, -69632, 24576, -4096 },
		{ -20480, -45056, 20480, -4096 },
		{ -12288, -28672, 12288, -4096 }
	};

	/* ================================================================ */
	/*  Game Engine Fields                                               */
	/* ================================================================ */

	public GameCanvas game;

	/** Points scored in the current round. */
	public int score;

	/** The score target needed to pass the round. */
	public int levelTarget;

	/** Playfield background image. */
	private Image pitchImage;

	/** Off-screen ball indicator frames. */
	private Image arrowImage;

	/** Current difficulty level index (0 to 3). */
	private int difficultyLevel;

	/** Current player animation state (0:idle, 1:left, 2:right, 3-11:hits, 12:ball dropped). */
	private int playerState;

	/** X position of the player on the field (fixed-point). */
	private int playerX;

	/** Y position of the player on the field (fixed-point). */
	private int playerY;

	/** Current direction of player movement across the field (-1=left, +1=right). */
	private int lateralDir;

	/** Current charge level of the shot-power meter (0..4096 fixed-point). */
	private int powerGauge;

	/** Direction the power gauge is oscillating (-1=decreasing, +1=increasing). */
	private int powerOscDir;

	/** Remaining time (ms) of the kick window in which every hit zone counts. */
	private int bonusModeMs;

	/** Points gathered towards the next random power-up. */
	private int powerupProgress;

	/** Active power-up type (-1 = none). */
	private int powerupType;

	/** Remaining time (ms) of the active power-up. */
	private int powerupTimer;

	/** Time (ms) since the current power-up started, used for its banner. */
	private int powerupTime;

	/** Index of the highlighted aim marker (0..8). */
	private int aimQuadrant;

	/** Animated player sprites, one per animation state. */
	private Sprite[] playerSprites;

	/** Currently playing player animation. */
	private Sprite currentAnim;

	/** Output point [x, y] of segment intersection checks. */
	private int[] intersectionPoint = new int[2];

	/** Sprite sheet containing ball and shadow frames. */
	private Image ballSheet;

	/** True while the ball has not yet touched the ground. */
	private boolean ballAirborne;

	/** Current ball type (0-3). */
	private int ballType;

	/** Ball position (fixed-point). */
	private int ballX;
	private int ballY;

	/** Ball position at the start of the current flight segment (fixed-point). */
	private int launchX;
	private int launchY;

	/** Ball speed of the current flight segment. */
	private int ballSpeed;

	/** Horizontal velocity component of the current flight segment. */
	private int launchDx;

	/** Vertical velocity component of the current flight segment. */
	private int launchDy;

	/** Flight angle in degrees (relative to horizontal). */
	private int kickAngle;

	/** Time (ms) elapsed in the current flight segment. */
	private int flightMs;

	/** Flight time at which the ball started falling (0 = still rising). */
	private int apexTime;

	/** Gravity factor of the current ball type. */
	private int gravity;

	/** Extents of the current ball type. */
	private int[] collisionOffset;

	/** 1 while the floating score popup is shown. */
	private int popupActive;

	/** Points shown in the floating score popup. */
	private int popupPoints;

	/** Current position of the floating score popup (fixed-point). */
	private int popupX;
	private int popupY;

	/** Starting position of the floating score popup (fixed-point). */
	private int popupStartX;
	private int popupStartY;

	/** Speed of the floating score popup. */
	private int arcPower;

	/** Velocity components of the floating score popup. */
	private int arcVelX;
	private int arcVelY;

	/** Launch angle of the floating score popup in degrees. */
	private int arcAngle;

	/** Time (ms) since the floating score popup was launched. */
	private int arcTime;

	/** Time (ms) left to highlight the score display after a hit. */
	private int promptFade;

	public KickGame(GameCanvas game) throws Exception {
		this.game = game;
		playerSprites = Sprite.load("/bc");
		pitchImage = Image.createImage("/b.png");
		arrowImage = playerSprites[0].images[0];
		ballSheet = playerSprites[0].images[1];
	}

	public final void reset() {
		if (currentAnim != null) {
			currentAnim.stop();
		}
		currentAnim = null;
		powerupType = -1;
		powerupTimer = 0;
		powerupProgress = 0;
		bonusModeMs = 0;
		lateralDir = 0;
		powerOscDir = 0;
		powerGauge = 0;
		playerX = GameCanvas.centerX;
		// 16376 is about 4 px above the base line in 12-bit fixed point.
		playerY = GameCanvas.baseY - 16376;
		aimQuadrant = 4;
		setState(0);
		ballAirborne = true;
		ballX = GameCanvas.centerX;
		ballY = 0;
		ballType = -1;
		setBallType(0, true);
		popupActive = 0;
		promptFade = 0;
		score = 0;
		// For example, stage 50 needs 750 points at difficulty 2. Difficulty is capped at 3 from
		// stage 75 on.
		levelTarget = game.stage * 15;
		difficultyLevel = Math.min(3, game.stage / 25);
		// A 1 ms step places the player sprite and aim marker before the first frame is drawn.
		update(1);
	}

	private void setState(int newState) {
		if (newState == 1) {
			lateralDir = -1;
		} else if (newState == 2) {
			lateralDir = 1;
		} else {
			lateralDir = 0;
		}
		// A hit or drop animation is only interrupted once it has finished, but lateralDir is set
		// above regardless, so a held direction resumes when the hit animation ends.
		if (playerState == 0 || playerState == 1 || playerState == 2 || currentAnim == null
				|| !currentAnim.isPlaying()) {
			playerState = newState;
			powerOscDir = 0;
			powerGauge = 0;
			if (currentAnim != null) {
				currentAnim.stop();
			}
			currentAnim = playerSprites[newState];
			currentAnim.start();
			if (newState == 0 || newState == 1 || newState == 2) {
				for (int i = 0; i < 9; i++) {
					currentAnim.children[i].alpha = aimQuadrant == i ? 255 : 0;
				}
			}
			currentAnim.advance(65);
		}
	}

	private void setPowerup(int powerup) {
		int type = -1;
		if (powerup == 0) {
			powerupTimer = FootballCareer.randomInt(10000, 20000);
			type = 1;
		} else if (powerup == 1) {
			powerupTimer = 10000;
			type = 2;
		} else if (powerup == 2) {
			powerupTimer = FootballCareer.randomInt(10000, 20000);
			type = 3;
		} else if (powerup == 3) {
			powerupTimer = FootballCareer.randomInt(10000, 20000);
			type = 0;
		} else if (powerup == 4) {
			powerupTimer = 10000;
			type = 0;
		} else if (powerup == 5) {
			powerupTimer = 10000;
			type = 0;
		}
		// Only ending a power-up (-1) resets the flight. Other changes swap ball type in
		// mid-flight.
		setBallType(type != -1 ? type : 0, type == -1);
		powerupType = powerup;
		if (powerup != -1 && game.vibrationEnabled) {
			BaseCanvas.vibrate(250);
		}
		powerupTime = 0;
	}

	private void setBallType(int type, boolean reset) {
		// Nothing happens when the ball type is unchanged, so gravity and extents are only
		// reloaded on a real change.
		if (ballType != type) {
			ballType = type;
			gravity = BALL_GRAVITY[type];
			collisionOffset = BALL_HIT_BOXES[type];
			if (reset) {
				launchX = ballX;
				launchY = ballY;
				kickAngle = 90;
				launchDx = 0;
				ballSpeed = 100;
				launchDy = 100;
				flightMs = (int) ((launchDy << 20) / (40140L * gravity));
				apexTime = 0;
			}
		}
	}

	/* ================================================================ */
	/*  Gameplay Math                                                    */
	/* ================================================================ */

	public final void update(int deltaTime) {
		powerupTime += deltaTime;
		promptFade -= deltaTime;
		currentAnim.advance(Math.min(deltaTime, 62));
		// Large frame times are split into steps of at most 50 ms, so each collision test sweeps a
		// short segment. A deltaTime of 0 or less runs no step.
		for (int t = deltaTime; t > 0; t -= 50) {
			int frameLimit = Math.min(t, 50);
			if (lateralDir != 0) {
				if (playerState == 0) {
					setState(lateralDir < 0 ? 1 : 2);
				}
				if (playerState == 1 || playerState == 2) {
					// 250 fixed-point units per ms is about 3 px per 50 ms step. The position is
					// then clamped so the player's extent stays on the field.
					playerX += 250 * frameLimit * lateralDir;
					if (playerX + HIT_TARGETS[0][0] < 0) {
						playerX = -HIT_TARGETS[0][0];
					} else if (playerX + HIT_TARGETS[0][2] >= GameCanvas.worldWidth) {
						playerX = GameCanvas.worldWidth - HIT_TARGETS[0][2];
					}
				}
			}
			if (powerOscDir != 0) {
				// At 5 units per ms the gauge takes about 820 ms from 0 to 4096, then reverses.
				powerGauge += 5 * frameLimit * powerOscDir;
				if (powerGauge < 0) {
					powerGauge = 0;
					powerOscDir = 1;
				} else if (powerGauge > 4096) {
					powerGauge = 4096;
					powerOscDir = -1;
				}
			}
			// When the kick window expires unused, the gauge is cleared.
			if (bonusModeMs > 0) {
				bonusModeMs = Math.max(0, bonusModeMs - frameLimit);
				if (bonusModeMs == 0) {
					powerOscDir = 0;
					powerGauge = 0;
				}
			}
			if (powerupType != -1) {
				powerupTimer -= frameLimit;
				// setPowerup(-1) drops back to ball type 0 and relaunches it straight up if the
				// type changed.
				if (powerupTimer <= 0) {
					powerupTimer = 0;
					setPowerup(-1);
				}
			}
			if (popupActive == 1) {
				arcTime += frameLimit;
				if (arcTime < 1000) {
					popupX = popupStartX + arcVelX * arcTime;
					// The score popup flies on its own arc for 1000 ms and is then hidden.
					popupY = popupStartY - arcVelY * arcTime
							+ (int) (657653760L * arcTime * arcTime >> 33);
				} else {
					popupActive = 0;
				}
			}
			if (ballSpeed != 0) {
				flightMs += frameLimit;
				int flightTime = flightMs;
				// higher difficulty levels speed up the ball
				if (difficultyLevel == 1) {
					// Speeds up the flight clock by 20/128, about 16%. Levels 2 and 3 add about
					// 31% and 47%.
					flightTime += flightTime * 20 >> 7;
				} else if (difficultyLevel == 2) {
					flightTime += flightTime * 40 >> 7;
				} else if (difficultyLevel == 3) {
					flightTime += flightTime * 60 >> 7;
				}
				int prevX = ballX;
				int prevY = ballY;
				if (ballType == 1) {
					// Ball type 1 moves at half velocity but keeps full gravity.
					ballX = launchX + (launchDx * flightTime >> 1);
					ballY = launchY - (launchDy * flightTime >> 1)
							+ (int) (40140L * gravity * flightTime * flightTime >> 33);
				} else {
					ballX = launchX + launchDx * flightTime;
					ballY = launchY - launchDy * flightTime
							+ (int) (40140L * gravity * flightTime * flightTime >> 33);
				}
				if (prevX + collisionOffset[0] < 0) {
					// Mirrors an overshoot at the wall, so a ball whose left edge is 3 px past 0
					// ends up 3 px inside. prevX is mirrored too, so the swept segment never
					// straddles the wall.
					prevX = -(prevX + collisionOffset[0] + collisionOffset[0]);
				} else if (prevX + collisionOffset[2] > GameCanvas.worldWidth) {
					prevX = GameCanvas.worldWidth
							- (prevX + collisionOffset[2] + collisionOffset[2] - GameCanvas.worldWidth);
				}
				if (ballX + collisionOffset[0] < 0) {
					ballX = -(ballX + collisionOffset[0] + collisionOffset[0]);
					if (kickAngle > 90) {
						kickAngle = 180 - kickAngle;
					}
				} else if (ballX + collisionOffset[2] > GameCanvas.worldWidth) {
					ballX = GameCanvas.worldWidth
							- (ballX + collisionOffset[2] + collisionOffset[2] - GameCanvas.worldWidth);
					if (kickAngle < 90) {
						kickAngle = 180 - kickAngle;
					}
				}
				if (ballAirborne) {
					int hitZone = -1;
					int diffY;
					if ((diffY = ballY - prevY) != 0) {
						// Screen y grows downward, so the first positive step marks the apex.
						if (diffY > 0 && apexTime == 0) {
							apexTime = flightMs;
						}
						for (int i = 1; i < HIT_TARGETS.length && hitZone == -1; i++) {
							// Zones only score during the kick window. Power-up 5 also lets the
							// three lowest zones score while the ball is falling.
							if (bonusModeMs > 0 || (powerupType == 5 && diffY > 0
									&& (i == 7 || i == 8 || i == 9))) {
								int[] bounds = HIT_TARGETS[i];
								int left = playerX + bounds[0];
								int top = playerY + bounds[1];
								int right = playerX + bounds[2];
								int bottom = playerY + bounds[3];
								// Tests the ball's centre path, then its left and right edges. An
								// edge hit shifts the x of the intersection back by that edge
								// offset, so the relaunch starts from the ball centre.
								if (FootballCareer.intersectSegments(prevX, prevY, ballX, ballY,
										left, top, right, bottom, intersectionPoint)) {
									hitZone = i;
								} else if (FootballCareer.intersectSegments(
										prevX + collisionOffset[0], prevY,
										ballX + collisionOffset[0], ballY,
										left, top, right, bottom, intersectionPoint)) {
									hitZone = i;
									intersectionPoint[0] -= collisionOffset[0];
								} else if (FootballCareer.intersectSegments(
										prevX + collisionOffset[2], prevY,
										ballX + collisionOffset[2], ballY,
										left, top, right, bottom, intersectionPoint)) {
									hitZone = i;
									intersectionPoint[0] -= collisionOffset[2];
								}
							}
						}
					}
					if (hitZone != -1) {
						GameEvents.playLoop(2, 1, false);
						int points = TARGET_POINTS[hitZone];
						if (powerupType == 3) {
							points <<= 1;
						} else if (powerupType == 4) {
							points >>= 1;
						}
						score += points;
						powerupProgress += points;
						// Subtracting the threshold keeps the surplus points towards the next
						// power-up.
						if (powerupProgress >= POWERUP_THRESHOLD[difficultyLevel]) {
							powerupProgress -= POWERUP_THRESHOLD[difficultyLevel];
							setPowerup(FootballCareer.randomInt(0, 5));
						}
						promptFade = 200;
						int zoneWidth = HIT_TARGETS[hitZone][2] - HIT_TARGETS[hitZone][0];
						int zoneCenterX = playerX + HIT_TARGETS[hitZone][0]
								+ (zoneWidth >> 1);
						// diffX is the hit point's offset from the zone centre as a 12-bit
						// fraction of the zone width, so it is -2048..2048 inside the zone. At
						// level 3 an end hit gives 35·2048>>12 = 17, an angle of 73 or 107.
						int diffX = (intersectionPoint[0] - zoneCenterX << 12) / zoneWidth;
						kickAngle = 90 - ((20 + difficultyLevel * 5) * diffX >> 12);
						ballX = launchX = intersectionPoint[0];
						ballY = launchY = intersectionPoint[1];
						if (bonusModeMs > 0) {
							// Speed maps the gauge linearly onto the level's range. At level 0, a
							// full gauge gives 425, and the default half gauge gives 100 +
							// (325·2048>>12) = 262.
							ballSpeed = MIN_POWER[difficultyLevel]
									+ ((MAX_POWER[difficultyLevel] - MIN_POWER[difficultyLevel])
											* powerGauge >> 12);
						} else {
							ballSpeed = MIN_POWER[difficultyLevel]
									+ ((MAX_POWER[difficultyLevel] - MIN_POWER[difficultyLevel])
											* 2048 >> 12);
						}
						// steepen the angle until the flight range fits the field
						long wallDistance;
						long range;
						// Range is v²·sin(2θ)/g. The angle is stepped 10 degrees towards vertical,
						// stopping at 90, until the range fits the distance to the wall the ball is
						// heading for.
						do {
							wallDistance = kickAngle < 90 ? GameCanvas.worldWidth - (launchX + 10)
									: launchX + 10;
							if ((range = Math.abs((ballSpeed * ballSpeed * 1000000L >> 12)
									* FootballCareer.sin(kickAngle << 1)
									/ (40140L * gravity >> 12))) > wallDistance) {
								kickAngle = kickAngle < 90 ? Math.min(90, kickAngle + 10)
										: Math.max(90, kickAngle - 10);
							}
						} while (range > wallDistance);
						// An exactly vertical kick gets a small random tilt.
						if (kickAngle == 90) {
							kickAngle += FootballCareer.randomInt(-2, 2);
						}
						launchDx = (int) ((long) ballSpeed * FootballCareer.cos(kickAngle) >> 12);
						launchDy = (int) ((long) ballSpeed * FootballCareer.sin(kickAngle) >> 12);
						apexTime = 0;
						flightMs = 0;
						bonusModeMs = 0;
						powerOscDir = 0;
						powerGauge = 0;
						if (hitZone == 1) {
							setState(3);
						} else if (hitZone == 2) {
							setState(4);
						} else if (hitZone == 3) {
							setState(5);
						} else if (hitZone == 4) {
							setState(6);
						} else if (hitZone == 5) {
							setState(7);
						} else if (hitZone == 6) {
							setState(8);
						} else if (hitZone == 7) {
							setState(9);
						} else if (hitZone == 8) {
							setState(10);
						} else if (hitZone == 9) {
							setState(11);
						}
						popupPoints = points;
						popupX = popupStartX = ballX;
						popupY = popupStartY = ballY;
						// 40960 is 10 px. Near either screen edge the popup is launched inward.
						if (popupX < 40960) {
							arcAngle = 45;
						} else if (popupX > BaseCanvas.screenWidth - 10 << 12) {
							arcAngle = 135;
						} else {
							arcAngle = kickAngle < 90 ? 135 : 45;
						}
						arcPower = 125;
						arcVelX = (int) ((long) arcPower * FootballCareer.cos(arcAngle) >> 12);
						arcVelY = (int) ((long) arcPower * FootballCareer.sin(arcAngle) >> 12);
						arcTime = 0;
						popupActive = 1;
					}
				}
				if (ballY > GameCanvas.baseY) {
					// The bounce sound is skipped once the round target is reached.
					if (score < levelTarget && playerState != 12) {
						GameEvents.playLoop(2, 1, false);
					}
					// Each ground bounce halves the speed and lands the ball, so no more hits
					// count. Bouncing stops once the speed is 5 or less.
					ballSpeed >>= 1;
					ballAirborne = false;
					if (ballSpeed > 5) {
						launchX = ballX;
						launchY = ballY = GameCanvas.baseY;
						launchDx = (int) ((long) ballSpeed * FootballCareer.cos(kickAngle) >> 12);
						launchDy = (int) ((long) ballSpeed * FootballCareer.sin(kickAngle) >> 12);
						flightMs = 0;
					}
				}
			}
			// Any ground contact ends the rally. The drop animation plays, and reset() runs when
			// it finishes.
			if (playerState != 12 && !ballAirborne) {
				setState(12);
				GameEvents.play(6);
			}
			if (!currentAnim.isPlaying()
					&& playerState != 0
					&& playerState != 1
					&& playerState != 2) {
				if (playerState == 12) {
					reset();
				} else if (lateralDir == 0) {
					setState(0);
				} else {
					setState(lateralDir < 0 ? 1 : 2);
				}
			}
			// Column comes from the ball's extents against the ends of zone 1. Row comes from
			// ballY against zones 2 and 1. The index is row·3 + column, 0-2 top to 6-8 bottom.
			if (playerState == 0 || playerState == 1 || playerState == 2) {
				// The old marker is hidden before the new one is picked, so only one is ever
				// visible.
				currentAnim.children[aimQuadrant].alpha = 0;
				if (ballX + collisionOffset[2] < playerX + MID_LEFT_X) {
					if (ballY > playerY + HIGH_Y) {
						aimQuadrant = 6;
					} else if (ballY > playerY + MID_Y) {
						aimQuadrant = 3;
					} else {
						aimQuadrant = 0;
					}
				} else if (ballX + collisionOffset[0] > playerX + MID_RIGHT_X) {
					if (ballY > playerY + HIGH_Y) {
						aimQuadrant = 8;
					} else if (ballY > playerY + MID_Y) {
						aimQuadrant = 5;
					} else {
						aimQuadrant = 2;
					}
				} else if (ballY > playerY + HIGH_Y) {
					aimQuadrant = 7;
				} else if (ballY > playerY + MID_Y) {
					aimQuadrant = 4;
				} else {
					aimQuadrant = 1;
				}
				currentAnim.children[aimQuadrant].alpha = 255;
			}
			// Converts fixed-point positions to pixels and centres a 176×204 layout on the screen.
			currentAnim.offsetX = ((BaseCanvas.screenWidth - 176) >> 1) + (playerX >> 12)
					- BaseCanvas.halfWidth;
			currentAnim.offsetY = (BaseCanvas.screenHeight - 204) + (playerY >> 12)
					- BaseCanvas.screenHeight + DRAW_Y_OFFSET;
		}
	}

	public final void render(Graphics g) {
		g.drawImage(pitchImage, BaseCanvas.halfWidth, BaseCanvas.screenHeight, 33);
		int crop = 3;
		if (ballType != 3) {
			// The shadow shrinks one step per 32 px of height (>>17 of a 12-bit value). Ball type
			// 3 always uses the smallest shadow.
			crop = Math.max(0, Math.min(3, (GameCanvas.baseY - ballY) >> 17));
		}
		BaseCanvas.drawRegion(g, ballSheet,
				crop == 0 ? 0 : crop == 1 ? 18 : crop == 2 ? 33 : 45, 25, 18 - (crop * 3),
				7, ballX >> 12, BaseCanvas.screenHeight + DRAW_Y_OFFSET, 33);
		currentAnim.draw(g);

		if (powerGauge > 0) {
			int x1 = BaseCanvas.halfWidth - 30;
			int y1 = 24;
			BaseCanvas.drawRegion(g, game.hudImage, 105, 0, 61, 7, x1, y1, 20);
			if (powerGauge > 0) {
				// The bar is 55 px at a full gauge and never narrower than 1 px.
				BaseCanvas.drawRegion(g, game.hudImage, 108, 7, Math.max(1, (55 * powerGauge) >> 12), 3,
						x1 + 3, y1 + 2, 20);
			}
		}

		if (powerupType != -1) {
			if (powerupTime < 1128) {
				// The banner is full height (14) up to 1000 ms, then narrows to 0 at 1128 ms.
				int h = Math.min(14, (14 * (1128 - powerupTime)) >> 7);
				if (h > 0) {
					g.setClip(0, 40 + ((14 - h) >> 1), BaseCanvas.screenWidth, h);
					game.messageFont.drawString(g, game.messages[3 + powerupType], BaseCanvas.halfWidth,
							40, 17);
					g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				}
			}
		}

		if (popupActive == 1) {
			game.valueFont.drawText(g,
					game.valueText.reset().append("+").appendInt(popupPoints), popupX >> 12,
					(popupY >> 12) + DRAW_Y_OFFSET, 33);
		}

		// the ball blinks during the last part of a power-up
		if (powerupType == -1 || powerupTimer > 1500 || (powerupTimer & 0xFF) < 128) {
			if (ballType == 0) {
				// Faster balls cycle frames faster, with a floor of 30 ms per frame.
				int period = Math.max(30, 300 - ballSpeed);
				int frame = (flightMs % (period * 3)) / period;
				int dx = 0;
				if (powerupType != -1 && ballAirborne) {
					if (powerupType == 3) {
						dx = 81;
					} else if (powerupType == 4) {
						dx = 93;
					} else if (powerupType == 5) {
						dx = 105;
					}
				} else {
					dx = 57;
				}
				BaseCanvas.drawRegion(g, ballSheet, dx, frame * 12, 12, 12, ballX >> 12,
						(ballY >> 12) + DRAW_Y_OFFSET, 33);
			} else if (ballType == 1) {
				if (flightMs > 180) {
					int period = Math.max(400, 1000 - ballSpeed);
					int frame = (flightMs % (period * 4)) / period;
					// Maps the four steps to frames 0, 1, 0, 2.
					if (frame == 2) {
						frame = 0;
					} else if (frame == 3) {
						frame = 2;
					}
					BaseCanvas.drawRegion(g, ballSheet, frame * 13, 0, 13, 25, ballX >> 12,
							(ballY >> 12) + DRAW_Y_OFFSET + 8, 33);
				} else {
					BaseCanvas.drawRegion(g, ballSheet, 39, 0, 18, 15, ballX >> 12,
							(ballY >> 12) + DRAW_Y_OFFSET + 2, 33);
				}
			} else if (ballType == 2) {
				int period = Math.max(40, 700 - ballSpeed);
				int frame = (flightMs % (period * 3)) / period;
				BaseCanvas.drawRegion(g, ballSheet, 69, frame * 12, 12, 12, ballX >> 12,
						(ballY >> 12) + DRAW_Y_OFFSET, 33);
			} else if (ballType == 3) {
				int period = Math.max(20, 350 - ballSpeed);
				int frame = (flightMs % (period * 2)) / period;
				BaseCanvas.drawRegion(g, ballSheet, 40 + (frame * 8), 15, 8, 8, ballX >> 12,
						(ballY >> 12) + DRAW_Y_OFFSET, 33);
			}
			// indicator for a ball above the top of the screen
			if (ballAirborne && (ballY + DRAW_Y_FIXED) <= collisionOffset[3]) {
				BaseCanvas.drawRegion(g, arrowImage, 9 * ((BaseCanvas.getElapsedTime() & 511) >> 8),
						0, 9, 20, ballX >> 12, 0, 17);
			}
		}

		game.drawHud(g, score, levelTarget, promptFade > 0, true);
	}

	public final void handleInput(boolean moveLeft, boolean moveRight, boolean up, boolean down, boolean fire,
			boolean pressed) {
		if (pressed) {
			if (moveLeft) {
				setState(1);
				return;
			}
			if (moveRight) {
				setState(2);
				return;
			}
			// Charging only starts from idle, not while moving or mid-hit.
			if (fire && playerState == 0) {
				powerGauge = 0;
				powerOscDir = 1;
			}
		} else {
			// Releasing either direction returns to idle.
			if (moveLeft || moveRight) {
				setState(0);
			} else if (fire && playerState == 0 && powerGauge > 0) {
				bonusModeMs = BONUS_MODE_TIME[difficultyLevel];
				powerOscDir = 0;
			}
		}
	}
}
