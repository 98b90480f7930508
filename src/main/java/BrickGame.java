/*
 * Runs a colour-matching shooter on a 10-row, 8-column staggered grid whose odd-parity rows hold
 * seven cells shifted half a cell right. update drives a state machine (0 aiming, 1 fire delay, 2
 * ball in flight, 3 settle then match, 4 goal reached, 5 game over), moves the score popup and
 * flying-ball effects, and pushes a new top row on a level-dependent period. Grid changes are
 * drawn once into an off-screen buffer through setCell and restoreBackground, and paint copies
 * that buffer and draws the moving parts over it. startLevel must run before update or paint,
 * since it creates the buffer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrickGame {
    public GameCanvas game;
    /**
     * Score shown outside; it catches up with score only when a shot ends below the goal or, in
     * state 4, once all effects have finished.
     */
    public int displayScore;
    public int scoreGoal;

    private int state;
    /**
     * Counts down the 100 ms delays of states 1 and 3, and counts up during flight so paint can
     * time the gun's firing frame.
     */
    private int timer;
    private int score;


    /**
     * Points shown in the floating "+N" text; zero means no popup is active.
     */
    private int popupPoints;
    private int popupX;
    private int popupY;

    /**
     * Launch point and velocity of the popup; elapsed is the milliseconds since launch.
     */
    private int originX;
    private int originY;
    private int velX;
    private int velY;
    private int elapsed;

    /**
     * Colour index per cell, -1 for empty, indexed [row][col]; on offset rows only columns 0..6
     * are used.
     */
    private int[][] bricks = new int[10][8];

    // Positions are fixed-point values with 12 fractional bits.
    private int offsetX;
    private int offsetY;

    private int boardWidth;
    private int boardHeight;

    /**
     * Flood-fill state per cell: 0 unvisited, 1 joined to the group, -1 tested but not joined.
     */
    private int[][] marks = new int[10][8];
    private int matchCount;

    /**
     * Flips with every pushed row; (row + rowShift) & 1 tells whether a row is the seven-cell,
     * half-offset kind.
     */
    private int rowShift;
    private int scrollPeriod;
    private int scrollTimer;

    public Image tileImage;
    public Image[] sprites;

    /**
     * Aim angle with 12 fractional bits; angle >> 12 is what cos and sin receive, and the start
     * value 45 * 8192 gives 90, the middle of the 10..170 clamp.
     */
    private int angle;
    /**
     * Per-millisecond change of angle, set by handleInput to 250, -250 or 0.
     */
    private int steer;

    /**
     * Shot centre and velocity, measured from the board's top-left with 12 fractional bits.
     */
    private int ballX;
    private int ballY;
    private int ballVelX;
    private int ballVelY;
    private int shotColor;
    private int nextColor;

    private int colorCount;
    /**
     * Cell where the last shot landed, kept from state 2 into state 3 as the flood-fill start.
     */
    private int hitCol;
    private int hitRow;

    /**
     * Number of live entries at the front of flyingBalls; entries past it are stale.
     */
    private int flyingCount;
    // Each entry: [0] kind (0 free, 1 popping, 2 falling), then kind-specific position, velocity and sprite data.
    private int[][] flyingBalls = new int[80][10];

    private Image buffer;
    private Graphics bufferGraphics;



    /**
     * Reads the /pb resource as an unsigned byte count followed, per image, by an int length and
     * that many encoded bytes; any read or decode failure propagates out.
     */
    public BrickGame(GameCanvas game) throws Exception {
        this.game = game;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pb"));
        this.sprites = new Image[stream.readUnsignedByte()];
        for (int i = 0; i < this.sprites.length; i++) {
            byte[] bytes = new byte[stream.readInt()];
            stream.readFully(bytes);
            this.sprites[i] = Image.createImage(bytes, 0, bytes.length);
        }
        stream.close();
        this.tileImage = Image.createImage("/b2.png");
        // At 12 fractional bits these are 120 pixels (eight 15-pixel cells) and 165 pixels.
        this.boardWidth = 15 * 32768;
        this.boardHeight = 20 * 33792;
        // Centres the board plus an extra 34 pixels of width, and vertically the board plus 7.5
        // pixels, then raises it 8 pixels.
        this.offsetX = (GameCanvas.worldWidth - this.boardWidth - 34 * 4096) >> 1;
        this.offsetY = ((GameCanvas.worldHeight - this.boardHeight - 30 * 1024) >> 1) - 32768;
    }




    public final void startLevel() {
        // The buffer is created once and reused; restoreBackground and setCell below draw into it.
        if (this.buffer == null) {
            this.buffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        // Must be zero before the grid is filled, since setCell uses it to place offset rows.
        this.rowShift = 0;
        // Within each block of 25 levels the period falls from 6000 to 3000 ms and later blocks
        // multiply it: level 24 gives 3000, level 25 gives 12000, level 80 gives (6000 - 625) * 8
        // = 43000.
        if (this.game.level < 100) {
            this.scrollPeriod = 6000 + -3000 * (this.game.level % 25) / 24;
        } else {
            this.scrollPeriod = 3000;
        }
        if (this.game.level >= 75) {
            this.scrollPeriod *= 8;
        } else {
            if (this.game.level >= 50) {
                this.scrollPeriod *= 4;
            } else {
                if (this.game.level >= 25) {
                    this.scrollPeriod *= 2;
                }
            }
        }
        this.scrollTimer = this.scrollPeriod;
        this.restoreBackground(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        this.angle = 45 * 8192;
        this.steer = 0;
        this.colorCount = Math.min(5, 2 + this.game.level / 25);
        // Drawn before resetShooter so the first shot takes this colour and a fresh preview is
        // rolled.
        this.nextColor = FootballCareer.randomInt(0, this.colorCount);
        // Row 0 gets all eight cells and row 1, offset while rowShift is 0, gets seven; every
        // other cell is emptied.
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 8; col++) {
                this.setCell(col, row, row < 2 && ((row & 1) == 0 || col < 7) ? FootballCareer.randomInt(0, this.colorCount) : -1);
            }
        }
        this.resetShooter();
        this.score = 0;
        this.displayScore = 0;
        // Level 3 needs 30 points and level 60 needs 300; the floor of 20 also keeps paint's bar
        // division from dividing by zero.
        this.scoreGoal = Math.max(20, this.game.level * (this.game.level < 50 ? 10 : 5));
        this.popupPoints = 0;
        this.flyingCount = 0;
        this.state = 0;
    }

    public final void update(int delta) {
        int dt;
        this.angle += this.steer * delta;
        if (this.angle < 5 * 8192) {
            this.angle = 5 * 8192;
        } else {
            if (this.angle > 85 * 8192) {
                this.angle = 85 * 8192;
            }
        }
        // The popup moves by its launch velocity plus a quadratic term that pulls it down, and
        // disappears 1500 ms after launch.
        if (this.popupPoints > 0) {
            this.elapsed += delta;
            if (this.elapsed < 1500) {
                this.popupX = this.originX + this.velX * this.elapsed;
                this.popupY = this.originY - this.velY * this.elapsed + (int) (986480640L * this.elapsed * this.elapsed >> 33);
            } else {
                this.popupPoints = 0;
            }
        }
        // Walks backwards so compaction after a removal only shifts entries already updated this
        // frame.
        for (int i = this.flyingCount - 1; i >= 0; i--) {
            int[] ball;
            // A popping ball counts its negative start delay up toward zero, then jumps to 256 and
            // counts down until freed; -40 with delta 50 gives 10, which becomes 256.
            if ((ball = this.flyingBalls[i])[0] == 1) {
                int vel;
                if ((vel = ball[3]) < 0) {
                    if ((dt = vel + delta) >= 0) {
                        dt = 256;
                    }
                } else {
                    if ((dt = vel - delta) <= 0) {
                        ball[0] = 0;
                    }
                }
                ball[3] = dt;
            } else {
                // Falling balls follow origin (3, 4), velocity (5, 6) and age (7) with a quadratic
                // drop three times the popup's, and are freed below the board.
                if (ball[0] == 2) {
                    int time;
                    ball[7] = time = ball[7] + delta;
                    ball[1] = ball[3] + ball[5] * time;
                    ball[2] = ball[4] - ball[6] * time + (int) (2959441920L * time * time >> 33);
                    if (ball[2] > this.boardHeight) {
                        ball[0] = 0;
                    }
                }
            }
            // Copies later entries' contents one slot down, so each array object stays in its own
            // slot.
            if (ball[0] == 0) {
                for (int j = i; j < this.flyingCount - 1; j++) {
                    System.arraycopy(this.flyingBalls[j + 1], 0, this.flyingBalls[j], 0, ball.length);
                }
                this.flyingCount--;
            }
        }
        if (this.state == 1) {
            if ((this.timer -= delta) <= 0) {
                this.timer = 0;
                this.state = 2;
            }
        } else if (this.state == 2) {
            this.timer += delta;
            // Splits delta into steps of at most 25 ms so each move between collision checks stays
            // short.
            for (int i = delta, step; i > 0; ) {
                i -= (step = Math.min(i, 25));
                this.ballX += this.ballVelX * step;
                this.ballY += this.ballVelY * step;
                // Walls reflect the ball after pushing it back so its edge, half a cell from the
                // centre, touches the wall; there is no bottom wall.
                if (this.ballX - 30 * 1024 <= 0) {
                    this.ballX = 30 * 1024;
                    this.ballVelX = -this.ballVelX;
                } else {
                    if (this.ballX + 30 * 1024 >= this.boardWidth) {
                        this.ballX = this.boardWidth - 30 * 1024;
                        this.ballVelX = -this.ballVelX;
                    }
                }
                if (this.ballY - 30 * 1024 <= 0) {
                    this.ballY = 30 * 1024;
                    this.ballVelY = -this.ballVelY;
                }
                // Once the ball sticks its velocity is zero, so the remaining substeps skip
                // collision.
                if (this.ballVelX == 0 && this.ballVelY == 0) {
                    continue;
                }
                this.hitCol = -1;
                this.hitRow = -1;
                // Below the first row the four corners of the ball's box, pulled in one pixel on
                // the right and bottom, are tested.
                if (this.ballY >= 60 * 1024) {
                    int left = this.ballX - 30 * 1024;
                    int right = this.ballX + 30 * 1024 - 4 * 1024;
                    int top = this.ballY - 30 * 1024;
                    int bottom = this.ballY + 30 * 1024 - 4 * 1024;
                    boolean topLeft = this.hitsBrick(left, top);
                    boolean topRight = this.hitsBrick(right, top);
                    boolean bottomLeft = this.hitsBrick(left, bottom);
                    boolean bottomRight = this.hitsBrick(right, bottom);
                    if (topLeft || topRight || bottomLeft || bottomRight) {
                        // The centre picks the cell, shifted half a cell on offset rows: with
                        // rowShift 0, ballY = 100 * 1024 gives row 1 and ballX = 50 * 1024 gives
                        // column (50 - 30) / 60 = 0.
                        this.hitRow = this.ballY / (60 * 1024);
                        this.hitCol = (this.ballX - ((this.hitRow + this.rowShift & 1) == 0 ? 0 : 30 * 1024)) / (60 * 1024);
                        if (this.hitCol < 0) {
                            this.hitCol = 0;
                        } else {
                            if (this.hitCol >= 8 - (this.hitRow + this.rowShift & 1)) {
                                this.hitCol = 7 - (this.hitRow + this.rowShift & 1);
                            }
                        }
                        // A taken cell sends the ball one row down; the column is clamped again
                        // because that row may have the other width.
                        if (this.bricks[this.hitRow][this.hitCol] != -1) {
                            this.hitRow++;
                        }
                        if (this.hitCol >= 8 - (this.hitRow + this.rowShift & 1)) {
                            this.hitCol = 7 - (this.hitRow + this.rowShift & 1);
                        }
                    }
                } else {
                    // Within the first row's height the ball always sticks to row 0 under its
                    // centre.
                    this.hitCol = this.ballX / (60 * 1024);
                    this.hitRow = 0;
                    if (this.hitCol < 0) {
                        this.hitCol = 0;
                    } else {
                        if (this.hitCol >= 8 - (this.hitRow + this.rowShift & 1)) {
                            this.hitCol = 7 - (this.hitRow + this.rowShift & 1);
                        }
                    }
                }
                if (this.hitCol == -1 || this.hitRow == -1) {
                    continue;
                }
                // Attaches the ball and waits 100 ms before matching.
                this.ballVelX = this.ballVelY = 0;
                this.setCell(this.hitCol, this.hitRow, this.shotColor);
                this.state = 3;
                this.timer = 100;
            }
        } else {
            if (this.state == 3) {
                if ((this.timer -= delta) <= 0) {
                    this.matchCount = 0;
                    int row;
                    int col;
                    for (row = 0; row < 10; row++) {
                        for (col = 0; col < 8; col++) {
                            this.marks[row][col] = 0;
                        }
                    }
                    this.floodFill(this.hitCol, this.hitRow, this.shotColor);
                    if (this.matchCount >= 3) {
                        // Each popped cell scores 2, so a group of 4 gives 8.
                        int points = 2 * this.matchCount;
                        this.score += points;
                        this.popupPoints = points;
                        this.popupX = this.originX = this.hitCol * (60 * 1024) + 30 * 1024 + ((this.hitRow
                                + this.rowShift & 1) != 0 ? 30 * 1024 : 0);
                        this.popupY = this.originY = this.hitRow * (60 * 1024) + 30 * 1024;
                        // The launch direction range depends on which half of the grid the hit
                        // column is in.
                        int dir = this.hitCol < 4 ? FootballCareer.randomInt(45, 80) : FootballCareer.randomInt(100, 135);
                        this.velX = (int) (125L * FootballCareer.cos(dir) >> 12);
                        this.velY = (int) (125L * FootballCareer.sin(dir) >> 12);
                        this.elapsed = 0;
                        for (row = 0; row < 10; row++) {
                            for (col = 0; col < 8; col++) {
                                if (this.marks[row][col] == 1) {
                                    this.spawnBall(1, col, row);
                                    this.setCell(col, row, -1);
                                }
                            }
                        }
                        for (row = 0; row < 10; row++) {
                            for (col = 0; col < 8; col++) {
                                this.marks[row][col] = 0;
                            }
                        }
                        // Mark everything still connected to the top row; the rest falls.
                        for (col = 0; col < 8; col++) {
                            this.floodFill(col, 0, -1);
                        }
                        // Occupied cells the connectivity pass missed hang free and fall with
                        // their colour, which spawnBall reads before setCell clears the cell.
                        for (row = 0; row < 10; row++) {
                            for (col = 0; col < 8; col++) {
                                if (this.bricks[row][col] != -1 && this.marks[row][col] != 1) {
                                    this.spawnBall(2, col, row);
                                    this.setCell(col, row, -1);
                                }
                            }
                        }
                        GameEvents.play(4);
                    }
                    // matchCount is still the colour group size here, as the connectivity pass
                    // runs only on a match; a shot that pops nothing in the bottom row ends the
                    // game.
                    if (this.matchCount < 3 && this.hitRow >= 9) {
                        this.endGame();
                    } else {
                        // Reaching the goal leaves state 4 with no new shooter.
                        if (this.score < this.scoreGoal) {
                            this.displayScore = this.score;
                            this.resetShooter();
                            this.state = 0;
                        } else {
                            this.state = 4;
                        }
                    }
                }
            } else if (this.state == 4) {
                if (this.popupPoints == 0 && this.flyingCount == 0) {
                    this.displayScore = this.score;
                }
            } else {
                if (this.state == 5) {
                    // After a loss the next round starts by itself once the effects end.
                    if (this.popupPoints == 0 && this.flyingCount == 0) {
                        this.startLevel();
                    }
                }
            }
        }
        // The timer runs in every state but a row is pushed only while aiming, so a due push waits
        // at or below zero until state 0 returns.
        if ((this.scrollTimer -= delta) <= 0) {
            int i;
            if (this.state == 0) {
                this.scrollTimer = this.scrollPeriod;
                // The whole background is repainted since every cell is redrawn below.
                this.restoreBackground(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                // Flipping rowShift keeps each row's shape as it moves one index down, since both
                // parities change.
                this.rowShift = this.rowShift + 1 & 1;
                // Copies from the bottom up so no row is overwritten before it is read.
                for (i = 9; i > 0; i--) {
                    for (int col = 0; col < 8; col++) {
                        this.setCell(col, i, this.bricks[i - 1][col]);
                    }
                }
                for (i = 0; i < 8; i++) {
                    // Column 7 stays empty when the new top row is offset.
                    this.setCell(i, 0, (this.rowShift & 1) != 0 && i >= 7 ? -1 : FootballCareer.randomInt(0, this.colorCount));
                }
                // Any cell in the bottom row ends the game.
                for (i = 0; i < 8; i++) {
                    if (this.bricks[9][i] != -1) {
                        this.endGame();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Repaints a buffer rectangle with tiles and board frame; the clip confines tiles and the top
     * and side sprites, while the two bottom sprites are drawn after the clip reset, over the full
     * buffer, on every call.
     */
    private void restoreBackground(int x, int y, int w, int h) {
        this.bufferGraphics.setClip(x, y, w, h);
        int right = x + w;
        int bottom = y + h;
        // Draws only tiles overlapping the rectangle, stepping in tile-sized strides from the
        // screen origin.
        for (int py = 0; py < BaseCanvas.screenHeight && py <= bottom; py += this.tileImage.getHeight()) {
            if (py + this.tileImage.getHeight() >= y) {
                for (int px = 0; px < BaseCanvas.screenWidth && px <= right; px += this.tileImage.getWidth()) {
                    if (px + this.tileImage.getWidth() >= x) {
                        this.bufferGraphics.drawImage(this.tileImage, px, py, 20);
                    }
                }
            }
        }
        // In Java + binds tighter than >>, so the sum becomes pixels; anchors are 20 TOP|LEFT, 33
        // HCENTER|BOTTOM, 24 TOP|RIGHT, 3 HCENTER|VCENTER, 17 HCENTER|TOP.
        this.bufferGraphics.drawImage(this.sprites[3], this.offsetX + (this.boardWidth >> 1) >> 12, this.offsetY >> 12, 33);
        this.bufferGraphics.drawImage(this.sprites[5], this.offsetX >> 12, this.offsetY >> 12, 24);
        this.bufferGraphics.drawImage(this.sprites[5], this.offsetX + this.boardWidth >> 12, this.offsetY >> 12, 20);
        this.bufferGraphics.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        this.bufferGraphics.drawImage(this.sprites[2], this.offsetX + (this.boardWidth >> 1) >> 12, this.offsetY + this.boardHeight >> 12, 3);
        this.bufferGraphics.drawImage(this.sprites[4], this.offsetX + (this.boardWidth >> 1) >> 12, this.offsetY + this.boardHeight - 30 * 4096 >> 12, 17);
    }

    private void resetShooter() {
        this.ballX = this.boardWidth >> 1;
        this.ballY = this.boardHeight;
        this.shotColor = this.nextColor;
        this.nextColor = FootballCareer.randomInt(0, this.colorCount);
        this.ballVelY = this.ballVelX = 0;
    }

    /**
     * Stores a cell and redraws only its 15-pixel square in the buffer: a colour uses sprite row
     * value * 15 with a random column variant, empty restores the background.
     */
    private void setCell(int col, int row, int value) {
        this.bricks[row][col] = value;
        // (row + rowShift & 1) parses as ((row + rowShift) & 1); offset rows add half a cell
        // before conversion to pixels.
        int x = col * (60 * 1024) + ((row + this.rowShift & 1) != 0 ? 30 * 1024 : 0) + this.offsetX >> 12;
        int y = row * (60 * 1024) + this.offsetY >> 12;
        if (value != -1) {
            BaseCanvas.drawRegion(this.bufferGraphics, this.sprites[0], FootballCareer.randomInt(0, 3) * 15, value * 15, 15, 15, x, y, 20);
        } else {
            this.restoreBackground(x, y, 15, 15);
        }
    }

    /**
     * True when the point lies in an occupied grid cell and within one cell width of that cell's
     * origin (column and row times the cell size, plus the half-cell offset). The squared distance
     * uses long because 61440 squared exceeds int range.
     */
    private boolean hitsBrick(int x, int y) {
        int row;
        int col;
        if ((row = y / (60 * 1024)) >= 0 && row < 10 && (col = (x - ((row + this.rowShift & 1) == 0 ? 0 : 30 * 1024)) / (60 * 1024)) >= 0 && col < 8 - (row + this.rowShift & 1) && this.bricks[row][col] != -1) {
            int cellX = col * (60 * 1024) + ((row + this.rowShift & 1) == 0 ? 0 : 30 * 1024);
            int cellY = row * (60 * 1024);
            int dx = x - cellX;
            int dy = y - cellY;
            long distSq = (long) dx * dx + (long) dy * dy;
            if (distSq <= 60L * 1024 * 60 * 1024) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively marks cells connected to (col, row) that match target, counting them in
     * matchCount; target -1 matches any occupied cell and rejected cells get mark -1. Besides left
     * and right, normal rows touch columns col - 1 and col above and below, offset rows col and
     * col + 1.
     */
    private void floodFill(int col, int row, int target) {
        if (this.marks[row][col] == 0) {
            if (target != -1 && this.bricks[row][col] == target || target == -1 && this.bricks[row][col] != -1) {
                this.matchCount++;
                this.marks[row][col] = 1;
                if (col > 0 && this.marks[row][col - 1] == 0) {
                    this.floodFill(col - 1, row, target);
                }
                // Right neighbour limit is 7 on normal rows and 6 on offset rows.
                if (col < 7 - (row + this.rowShift & 1) && this.marks[row][col + 1] == 0) {
                    this.floodFill(col + 1, row, target);
                }
                if (row > 0) {
                    if ((row + this.rowShift & 1) == 0) {
                        if (col > 0 && this.marks[row - 1][col - 1] == 0) {
                            this.floodFill(col - 1, row - 1, target);
                        }
                        if (col < 7 && this.marks[row - 1][col] == 0) {
                            this.floodFill(col, row - 1, target);
                        }
                    } else {
                        if (col >= 0 && this.marks[row - 1][col] == 0) {
                            this.floodFill(col, row - 1, target);
                        }
                        // On an offset row col is at most 6, so col + 1 is valid above; the
                        // callee's own mark check stops revisits.
                        this.floodFill(col + 1, row - 1, target);
                    }
                }
                if (row < 9) {
                    if ((row + this.rowShift & 1) != 0) {
                        if (col >= 0 && this.marks[row + 1][col] == 0) {
                            this.floodFill(col, row + 1, target);
                        }
                        this.floodFill(col + 1, row + 1, target);
                    } else {
                        if (col > 0 && this.marks[row + 1][col - 1] == 0) {
                            this.floodFill(col - 1, row + 1, target);
                        }
                        if (col < 7 && this.marks[row + 1][col] == 0) {
                            this.floodFill(col, row + 1, target);
                        }
                    }
                }
            } else {
                this.marks[row][col] = -1;
            }
        }
    }

    /**
     * Adds an effect ball at the cell's position, doing nothing when all 80 slots are used.
     * Popping balls get a random negative start delay; falling ones store origin, a launch
     * velocity from a direction range chosen by grid half, age 0, the cell's colour and a random
     * animation phase.
     */
    private void spawnBall(int kind, int col, int row) {
        if (this.flyingCount < this.flyingBalls.length) {
            int[] ball;
            (ball = this.flyingBalls[this.flyingCount++])[0] = kind;
            int x = col * (60 * 1024) + ((row + this.rowShift & 1) != 0 ? 30 * 1024 : 0);
            int y = row * (60 * 1024);
            if (kind == 1) {
                ball[1] = x;
                ball[2] = y;
                ball[3] = -FootballCareer.randomInt(1, 100);
            } else {
                if (kind == 2) {
                    ball[3] = ball[1] = x;
                    ball[4] = ball[2] = y;
                    int dir = col < 4 ? FootballCareer.randomInt(45, 80) : FootballCareer.randomInt(100, 135);
                    ball[5] = (int) (125L * FootballCareer.cos(dir) >> 12);
                    ball[6] = (int) (125L * FootballCareer.sin(dir) >> 12);
                    ball[7] = 0;
                    ball[8] = this.bricks[row][col];
                    ball[9] = FootballCareer.randomInt(0, 1024);
                }
            }
        }
    }

    /**
     * Drops the popup and running effects, turns every remaining cell into a falling ball and sets
     * state 5; update restarts the level once they have fallen.
     */
    private void endGame() {
        this.popupPoints = this.flyingCount = 0;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 8; col++) {
                if (this.bricks[row][col] != -1) {
                    this.spawnBall(2, col, row);
                    this.setCell(col, row, -1);
                }
            }
        }
        this.state = 5;
        GameEvents.play(6);
        if (this.game.vibrationEnabled) {
            BaseCanvas.vibrate(350);
        }
    }


    public final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, 20);
        if (this.state != 4 && this.state != 5) {
            int second;
            // Six aim dots at radii 5 to 30 from the gun centre; y subtracts because screen y
            // grows downward.
            for (second = 6; second >= 1; second--) {
                int radius;
                int dx = (radius = second * 5) * FootballCareer.cos(this.angle >> 12);
                int dy = radius * FootballCareer.sin(this.angle >> 12);
                int px = this.offsetX + (this.boardWidth >> 1) + dx >> 12;
                int py = this.offsetY + this.boardHeight - dy >> 12;
                BaseCanvas.drawRegion(graphics, this.sprites[1], 29, 145, 4, 4, px, py, 3);
            }
            if (this.state == 0 || this.state == 1 || this.state == 2) {
                // Only the flying shot animates: (time & 0x1ff) >> 7 steps frames 0..3 every 128
                // ms.
                int frame = this.state == 2 ? (BaseCanvas.getElapsedTime() & 0x1ff) >> 7 : 0;
                // Half a cell is subtracted because ballX and ballY are the centre.
                BaseCanvas.drawRegion(graphics, this.sprites[0], frame * 15, this.shotColor * 15, 15, 15, (this.offsetX + this.ballX) - 30 * 1024 >> 12, (this.offsetY + this.ballY) - 30 * 1024 >> 12, 20);
            }
            // The wider firing frame, raised 3 pixels, shows in state 1 and the first 200 ms of
            // flight.
            if (this.state != 1 && (this.state != 2 || this.timer >= 200)) {
                second = this.offsetX + (this.boardWidth >> 1) >> 12;
                int gunY = this.offsetY + this.boardHeight >> 12;
                BaseCanvas.drawRegion(graphics, this.sprites[6], 0, 0, 30, 38, second - 24, gunY + 1, 20);
            } else {
                second = this.offsetX + (this.boardWidth >> 1) >> 12;
                int gunY = this.offsetY + this.boardHeight >> 12;
                BaseCanvas.drawRegion(graphics, this.sprites[6], 30, 0, 40, 38, second - 24, gunY - 2, 20);
            }
            if (this.popupPoints > 0) {
                this.game.valueFont.drawText(graphics, this.game.valueText.reset().append("+").appendInt(this.popupPoints), this.offsetX + this.popupX >> 12, this.offsetY + this.popupY >> 12, 3);
            }
        }
        for (int i = 0; i < this.flyingCount; i++) {
            int[] ball;
            if ((ball = this.flyingBalls[i])[0] == 1) {
                int x = ball[1];
                int y = ball[2];
                // Frame 0 during the delay (-50 & 0x1ff = 462, >> 7 = 3, so 3 - 3 = 0), then 1, 2
                // and 3 as the countdown falls from 256 through 255..128 to 127..0.
                int frame = 3 - ((ball[3] & 0x1ff) >> 7);
                BaseCanvas.drawRegion(graphics, this.sprites[0], frame * 15, 90, 15, 15, this.offsetX + x >> 12, this.offsetY + y >> 12, 20);
            } else {
                if (ball[0] == 2) {
                    int x = ball[1];
                    int y = ball[2];
                    int color = ball[8];
                    // The random phase keeps falling balls out of step.
                    int frame = ball[9] + BaseCanvas.getElapsedTime() & 0x1ff;
                    BaseCanvas.drawRegion(graphics, this.sprites[0], (frame >>= 7) * 15, color * 15, 15, 15, this.offsetX + x >> 12, this.offsetY + y >> 12, 20);
                }
            }
        }
        if (this.state == 5) {
            this.game.messageFont.drawString(graphics, this.game.messages[15], this.offsetX + (this.boardWidth >> 1) >> 12, this.offsetY + (this.boardHeight >> 1) >> 12, 3);
        }
        // panelX is the gap width right of the board plus 6 pixels; panelLeft centres the 29-pixel
        // panel in it, ending at the board's bottom.
        int panelX = BaseCanvas.screenWidth - (this.offsetX + this.boardWidth >> 12) - 6;
        int panelLeft = BaseCanvas.screenWidth - panelX + (panelX - 29 >> 1);
        int panelTop = (this.offsetY + this.boardHeight >> 12) - 165;
        BaseCanvas.drawRegion(graphics, this.sprites[1], 0, 0, 29, 165, panelLeft, panelTop, 20);
        int barHeight;
        // Bar height is score over goal out of 130 pixels, growing upward: score 15 of goal 30
        // gives 65.
        if ((barHeight = Math.min(130, 130 * this.score / this.scoreGoal)) > 0) {
            BaseCanvas.drawRegion(graphics, this.sprites[1], 29, 0, 5, barHeight, panelLeft + 12, panelTop + 137 - barHeight, 20);
        }
        BaseCanvas.drawRegion(graphics, this.sprites[0], 0, this.nextColor * 15, 15, 15, panelLeft + 7, panelTop + 145, 20);
    }

    public final void handleInput(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean pressed) {
        if (this.state == 4 || this.state == 5) {
            return;
        }
        if (pressed) {
            // When both are pressed right wins, being assigned last; releasing either stops
            // steering.
            if (left) {
                this.steer = 250;
            }
            if (right) {
                this.steer = -250;
            }
            if (this.state == 0) {
                // Velocity follows the aim angle with y negated so the ball rises; state 1 then
                // holds it 100 ms.
                if (fire) {
                    this.ballVelX = 900 * FootballCareer.cos(this.angle >> 12) >> 12;
                    this.ballVelY = -(900 * FootballCareer.sin(this.angle >> 12)) >> 12;
                    this.state = 1;
                    this.timer = 100;
                }
            }
        } else {
            if (left || right) {
                this.steer = 0;
            }
            if (fire && this.state == 5) {
                this.startLevel();
            }
        }
    }
}
