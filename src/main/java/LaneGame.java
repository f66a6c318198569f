/*
 * Runs a timed three-lane race in which a pointer sweeps a gauge, and each FIRE or 5 press sets
 * the middle car's speed by where the pointer was. The host calls setup, then setPhase 1 (reset
 * and load images), 2 (map and background) and 3 (place cars), then drives update, paint and
 * keyPressed; getTimes turns the recorded finish times into scores. update counts elapsed
 * milliseconds and advances cars, animation, pointer and opponents only once more than 50 ms have
 * built up. Mode 0 gives each player a turn alone in the middle lane, while other modes race the
 * player against randomly driven opponents in the outer lanes. Per-lane arrays keep positions in
 * 9-bit fixed point, 512 units per pixel.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LaneGame {
    private int mode;
    private int playerCount;
    private int currentPlayer;
    private boolean stopped;
    private boolean started;
    /**
     * A lane accepts a press only while ready: it is false until the start prompt is confirmed and
     * while the car is crashed.
     */
    private boolean[] laneReady;
    private boolean gaugeRising = true;
    /**
     * Allows one press per sweep: a press clears it, and the pointer reaching either end of the
     * gauge sets it again.
     */
    private boolean canPress = true;
    private boolean finished;
    /**
     * Milliseconds gathered since the last simulation step; a step runs only once this passes 50,
     * and it is clipped to 125.
     */
    private int tickAccum = 0;
    private int blinkTick;
    /**
     * Race clock in milliseconds, counted only between start and finish; the race is lost once it
     * passes 90000.
     */
    private int elapsed;
    private int[] crashTimer;
    /**
     * Finish times in milliseconds, indexed by player in mode 0 and by lane otherwise; 0 means not
     * finished, and 90000 means timed out.
     */
    private int[] best;
    private int[] players;
    private Image tileImage;
    private Image gaugeImage;
    private Image pointerImage;
    private Image markerImage;
    private Image splashImage;
    private Image[] carImages;
    private TiledBackground background;
    /**
     * Pixels the view has scrolled up; added to the side lanes' screen rows and capped at
     * maxScroll.
     */
    private int scrollY;
    private int maxScroll;
    private int pointerX = 32;
    private static final int GAUGE_OFFSET = Math.max(-4, 0);
    /**
     * Pointer column from before the latest step, which keyPressed judges instead of the drawn
     * column.
     */
    private int lastPointerX = 32;
    /**
     * Pointer position in fixed point; 32768 is pixel 64, the middle of the speed zone.
     */
    private int pointerPos;
    private int pointerSpeed;
    /**
     * Column where the last press landed; -200 keeps the marker off screen until the first press.
     */
    private int markerX;
    private int[] carY;
    // positions and speeds are fixed point, shifted left by 9 bits
    private int[] carPosY;
    private int[] screenY;
    private int[] carSpeed;
    private int[] targetSpeed;
    private int[] screenX;
    private int[] carPosX;
    private int[] crashY;
    private int[] crashX;
    private int[] laneFlags;
    private int[] fallSpeed;
    private int[] frameStep;
    private boolean[] crashStart;
    /**
     * canFollow and following make the scroll offset apply to the player's row once during a crash
     * that rises above row 64; recovery resets both.
     */
    private boolean canFollow;
    private boolean following;
    // -1: empty lane, 1: player, 0: opponent
    private int[] laneType;
    /**
     * Maps a lane to an index into players and carImages; in mode 0 it maps each player to itself.
     */
    private int[] laneCar;
    private int currentLane;
    /**
     * Frame column within the car sprite strip, 15 pixels per frame: 0 and 1 while driving, 2 to 4
     * while skidding, 4 while sinking and 3 once landed.
     */
    private int[] animFrame;
    private boolean[] crashed;
    private boolean[] skidding;
    private boolean[] crashLanded;
    /**
     * Pixels a crashed car has sunk below its crash row, 0 to 13; that many rows are cut off the
     * bottom of the car's clip, and the splash is placed there.
     */
    private int[] splashHeight;
    private int animPhase;
    private boolean opponentFinished;
    private int aiTimer;
    private SurvivorCanvas game;

    /**
     * Chooses lane roles from mode and players. Mode 0 puts every player, one turn each, in the
     * middle lane with empty side lanes. Otherwise the entry marked 1 takes the middle lane and
     * the first entry marked 0 takes lane 0, while a later 0 enables lane 2 and takes it. For
     * players {0,1,0} that gives laneCar {0,1,2} and playerCount 3; entries with other values are
     * skipped.
     */
    public void setup(int mode, int[] players, SurvivorCanvas game, GameMIDlet midlet) {
        this.game = game;
        this.currentLane = 1;
        this.mode = mode;
        this.currentPlayer = 0;
        this.playerCount = 0;
        // Car sprites are cached across setups, one slot per player index.
        if (this.carImages == null) {
            this.carImages = new Image[5];
        }
        if (this.mode == 0) {
            this.laneType = new int[3];
            this.laneType[0] = -1;
            this.laneType[1] = 1;
            this.laneType[2] = -1;
            this.playerCount = players.length;
            this.laneCar = new int[this.playerCount];
            this.best = new int[this.playerCount];
            for (int flat = 0; flat < this.laneCar.length; flat++) {
                this.laneCar[flat] = flat;
            }
        } else {
            this.players = new int[players.length];
            this.laneCar = new int[3];
            int slot = 0;
            this.laneType = new int[3];
            this.laneType[0] = 0;
            this.laneType[1] = 1;
            this.laneType[2] = -1;
            for (int flat = 0; flat < players.length; flat++) {
                this.players[flat] = players[flat];
                if (players[flat] == 1) {
                    this.laneCar[1] = flat;
                    this.playerCount++;
                } else if (players[flat] == 0) {
                    if (slot == 2) {
                        this.laneType[2] = 0;
                    }
                    this.laneCar[slot] = flat;
                    slot = 2;
                    this.playerCount++;
                }
            }
            this.best = new int[this.playerCount];
        }
    }

    /**
     * Scores are 90000 minus the finish time, so faster finishes score higher; a time of 0,
     * meaning the player never finished, scores 0. Example: finishing at 40000 ms scores 50000.
     */
    public int[] getTimes() {
        if (this.mode == 0) {
            int[] score = new int[this.best.length];
            for (int lane = 0; lane < this.best.length; lane++) {
                score[lane] = 90000 - this.best[lane];
                if (score[lane] == 90000) {
                    score[lane] = 0;
                }
            }
            return score;
        }
        // Returns one score per entry of players in its original order, with -1 for entries that
        // did not race, and frees the race images.
        int[] score = new int[this.players.length];
        int lane = 0;
        for (int car = 0; car < score.length; car++) {
            if (this.players[car] == 1) {
                score[car] = 90000 - this.best[this.currentLane];
                if (score[car] == 90000) {
                    score[car] = 0;
                }
            } else if (this.players[car] == 0) {
                score[car] = 90000 - this.best[lane];
                // An opponent that never finished is given a score 2000 plus a random amount below
                // the player's score, floored at 0.
                if (score[car] == 90000) {
                    score[car] = 90000 - this.best[this.currentLane] - 2000 - SurvivorCanvas.randomInt(2000);
                    if (score[car] < 0) {
                        score[car] = 0;
                    }
                }
                // The first opponent read from players is in lane 0 and any later one in lane 2,
                // matching setup.
                lane = 2;
            } else {
                score[car] = -1;
            }
        }
        this.releaseImages();
        return score;
    }

    /**
     * Allocates fresh per-lane state and puts every car on the start row: carPosY 30720 is pixel
     * row 60, and columns 10752, 29184 and 47616 are pixels 21, 57 and 93. Lanes start not ready,
     * so keys do nothing until the start prompt is confirmed.
     */
    private void resetRace() {
        this.carY = new int[3];
        this.carPosY = new int[3];
        this.screenY = new int[3];
        this.carSpeed = new int[3];
        this.targetSpeed = new int[3];
        this.screenX = new int[3];
        this.carPosX = new int[3];
        this.crashY = new int[3];
        this.crashX = new int[3];
        this.fallSpeed = new int[3];
        this.splashHeight = new int[3];
        this.crashTimer = new int[3];
        this.animFrame = new int[3];
        this.laneFlags = new int[3];
        this.frameStep = new int[3];
        this.crashStart = new boolean[3];
        this.laneReady = new boolean[3];
        this.crashed = new boolean[3];
        this.skidding = new boolean[3];
        this.crashLanded = new boolean[3];
        this.canFollow = true;
        this.following = false;
        this.finished = false;
        this.opponentFinished = false;
        this.scrollY = 0;
        this.elapsed = 0;
        this.animPhase = 0;
        this.aiTimer = 0;
        for (int lane = 0; lane < 3; lane++) {
            // frameStep 1 makes a skid animation begin by counting up, and crashStart lets the
            // next crash record its starting point.
            this.frameStep[lane] = 1;
            this.crashStart[lane] = true;
            this.laneReady[lane] = false;
            this.crashed[lane] = false;
            this.skidding[lane] = false;
            this.crashLanded[lane] = false;
            this.carPosY[lane] = 30720;
            this.laneFlags[lane] = 0;
        }
        this.carPosX[0] = 10752;
        this.carPosX[1] = 29184;
        this.carPosX[2] = 47616;
        this.pointerPos = 32768;
        // pointerX is set to match pointerPos so the gauge draws correctly before the first step.
        this.pointerX = 64;
        this.gaugeRising = true;
        this.markerX = -200;
        // The mode 0 prompt shows the 1-based number of the player whose turn it is.
        if (this.mode == 0) {
            this.game.menuPanel.clear();
            this.game.menuPanel.setText(GameMIDlet.getString(10), new String[]{Integer.toString(this.currentPlayer + 1), GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
        } else {
            this.game.menuPanel.clear();
            this.game.menuPanel.setText(GameMIDlet.getString(11), new String[]{GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
        }
    }

    /**
     * Clearing started makes paint show the menu panel and makes keyPressed wait for the start key
     * again.
     */
    public void stop() {
        this.stopped = true;
        this.started = false;
    }

    public boolean isRunning() {
        return !this.stopped;
    }

    /**
     * Draws back to front: the background offset by maxScroll - scrollY, so the bottom of the map
     * shows at the start, then cars, header, gauge and the seconds left (90 - 35500/1000 = 55).
     * The menu panel goes on top before the start and after the finish.
     */
    public void paint(Graphics g) {
        this.background.draw(g, 0, 12, 128, 116, 50, this.maxScroll - this.scrollY);
        paintLanes(g);
        SurvivorCanvas.drawHeader(g);
        paintGauge(g);
        g.setClip(0, 0, 128, 128);
        SurvivorCanvas.drawString(g, new StringBuffer().append("").append(90 - this.elapsed / 1000).toString(), 58, 2);
        if (!this.started || this.finished) {
            g.setClip(0, 0, 128, 128);
            SurvivorCanvas.drawBackdrop(g);
            this.game.drawMenuFrame(g);
            this.game.menuPanel.paint(g, true);
        }
    }

    /**
     * Draws each occupied lane's car when any of its 26 rows lies between the header's bottom at
     * row 12 and row 128. The 15-wide clip shows only frame animFrame of the sprite strip, and its
     * height loses splashHeight rows.
     */
    private void paintLanes(Graphics g) {
        for (int lane = 0; lane < 3; lane++) {
            if (this.laneType[lane] != -1 && this.screenY[lane] + 26 > 12 && this.screenY[lane] < 128) {
                g.setClip(this.screenX[lane], this.screenY[lane], 15, 26 - this.splashHeight[lane]);
                if (this.mode == 0) {
                    g.drawImage(this.carImages[this.currentPlayer], this.screenX[lane] - this.animFrame[lane] * 15, this.screenY[lane], 0x14);
                } else {
                    g.drawImage(this.carImages[this.laneCar[lane]], this.screenX[lane] - this.animFrame[lane] * 15, this.screenY[lane], 0x14);
                }
                // The splash appears once the crashed car has drifted more than 5632 units (11
                // pixels) right of its crash point; animPhase picks one of two 12-pixel frames.
                if (this.splashHeight[lane] > 0 && this.carPosX[lane] - this.crashX[lane] > 5632) {
                    g.setClip(this.screenX[lane] + 7 - 6, this.screenY[lane] + 26 - this.splashHeight[lane], 12, 8);
                    g.drawImage(this.splashImage, this.screenX[lane] + 7 - 6 - this.animPhase * 12, this.screenY[lane] + 26 - this.splashHeight[lane], 0x14);
                }
            }
        }
    }

    /**
     * Advances frames only once more than 250 ms have built up. Crashed cars show frame 4 while
     * sinking and 3 once landed, and moving cars flip between 0 and 1. Skidding cars jump to 3 and
     * then cycle 4, 3, 2, 3, 4 as frameStep flips at 4 and 2.
     */
    private void updateAnimation(int delta) {
        this.blinkTick += delta;
        if (this.blinkTick > 250) {
            for (int lane = 0; lane < 3; lane++) {
                if (this.laneType[lane] != -1) {
                    if (this.crashed[lane]) {
                        if (this.animFrame[lane] != 4 && !this.crashLanded[lane]) {
                            this.animFrame[lane] = 4;
                        }
                        if (this.crashLanded[lane]) {
                            this.animFrame[lane] = 3;
                        }
                    } else if (!this.skidding[lane]) {
                        if (this.carSpeed[lane] > 0) {
                            this.animFrame[lane] = this.animFrame[lane] + 1 & 1;
                        }
                    } else if (this.animFrame[lane] != 0 && this.animFrame[lane] != 1) {
                        this.animFrame[lane] += this.frameStep[lane];
                        if (this.animFrame[lane] == 4) {
                            this.frameStep[lane] = -1;
                        }
                        if (this.animFrame[lane] == 2) {
                            this.frameStep[lane] = 1;
                        }
                    } else {
                        this.animFrame[lane] = 3;
                    }
                }
            }
            this.animPhase = this.animPhase + 1 & 1;
            this.blinkTick = 0;
        }
    }

    /**
     * The gauge starts at column 28 and is 72 wide; the marker is drawn before the pointer, so the
     * pointer stays on top.
     */
    private void paintGauge(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(this.gaugeImage, 28, 94 + GAUGE_OFFSET, 0x14);
        this.paintMarker(g);
        g.drawImage(this.pointerImage, this.pointerX - 4, 95 + GAUGE_OFFSET, 0x14);
    }

    private void paintMarker(Graphics g) {
        g.drawImage(this.markerImage, this.markerX - 4, 95 + GAUGE_OFFSET, 0x14);
    }

    public void update(int slice, int gameTime) {
        this.tickAccum += slice;
        if (this.started && !this.finished) {
            this.elapsed += slice;
            // Running past 90000 ms records a time of 90000, which getTimes scores as 0, and shows
            // the time-out message.
            if (this.elapsed > 90000) {
                if (this.mode == 0) {
                    this.best[this.currentPlayer] = 90000;
                } else {
                    this.best[this.currentLane] = 90000;
                }
                this.game.menuPanel.clear();
                this.game.menuPanel.setText(GameMIDlet.getString(24), null, 0);
                this.game.menuPanel.setText(GameMIDlet.getString(20), new String[]{Integer.toString(0)}, 0);
                this.finished = true;
            }
            // The player finishes once the car's row passes -204, which is 264 pixels above the
            // start row of 60.
            if (this.carY[this.currentLane] < -204) {
                this.game.menuPanel.clear();
                if (this.mode == 0) {
                    this.best[this.currentPlayer] = this.elapsed;
                } else {
                    this.best[this.currentLane] = this.elapsed;
                }
                // The shown score uses the same 90000 - elapsed rule as getTimes.
                this.game.menuPanel.setText(GameMIDlet.getString(28), new String[]{this.game.formatScore(90000 - this.elapsed)}, 0);
                this.game.menuPanel.setText(GameMIDlet.getString(20), new String[]{Integer.toString(90000 - this.elapsed)}, 0);
                this.finished = true;
            }
        }
        // Steps of 50 ms or less are saved up, and a long stall is clipped to 125 ms so cars
        // cannot jump far in one step.
        if (this.tickAccum <= 50) {
            return;
        }
        if (this.tickAccum > 125) {
            this.tickAccum = 125;
        }
        if (this.started) {
            // The player's lane moves first, so scrollY is already current when the side lanes add
            // it to their rows.
            this.moveCar(this.tickAccum, 1);
            if (this.laneType[0] != -1) {
                this.moveCar(this.tickAccum, 0);
            }
            if (this.laneType[2] != -1) {
                this.moveCar(this.tickAccum, 2);
            }
            this.updateAnimation(this.tickAccum);
            this.movePointer(this.tickAccum);
            this.updateOpponents(this.tickAccum);
        }
        this.tickAccum = 0;
    }

    /**
     * Every 200+ ms, gives one opponent a new driving order. A first random value of 0 with lane 0
     * occupied drives lane 0; every other case drives lane 2 if it is occupied. A second random
     * value of 0 crashes the car, 1 makes it skid to a stop, and any other value sets a target
     * speed of 12 times (20 plus a random value).
     */
    private void updateOpponents(int delta) {
        this.aiTimer += delta;
        if (this.aiTimer > 200 && !this.finished) {
            int opponent = SurvivorCanvas.randomInt(2);
            int iter = SurvivorCanvas.randomInt(15);
            if (opponent == 0 && this.laneType[0] != -1) {
                if (this.carY[0] > -204) {
                    if (iter == 0) {
                        this.crashed[0] = true;
                        this.targetSpeed[0] = 0;
                        this.laneReady[0] = false;
                        this.skidding[0] = false;
                    } else if (iter == 1) {
                        this.targetSpeed[0] = 0;
                        this.skidding[0] = true;
                    } else {
                        this.targetSpeed[0] = (20 + SurvivorCanvas.randomInt(10)) * 12;
                        this.skidding[0] = false;
                    }
                } else if (this.best[0] == 0) {
                    this.opponentFinished = true;
                    this.best[0] = this.elapsed;
                }
            } else if (this.laneType[2] != -1) {
                if (this.carY[2] > -204) {
                    if (iter == 0) {
                        this.crashed[2] = true;
                        this.targetSpeed[2] = 0;
                        this.laneReady[2] = false;
                        this.skidding[2] = false;
                    } else if (iter == 1) {
                        this.targetSpeed[2] = 0;
                        this.skidding[2] = true;
                    } else {
                        this.targetSpeed[2] = (20 + SurvivorCanvas.randomInt(10)) * 12;
                        this.skidding[2] = false;
                    }
                } else if (this.best[2] == 0) {
                    this.opponentFinished = true;
                    this.best[2] = this.elapsed;
                }
            }
            this.aiTimer = 0;
        }
    }

    /**
     * Advances one lane by delta milliseconds. A driving car's target speed decays by delta*24>>7
     * (18 for 100 ms), and its speed climbs toward the target by delta*36>>7 (28 for 100 ms) or
     * drops straight to it when above. The row then moves up by delta*speed>>5 units: at speed 360
     * for 100 ms that is 1125 units, about 2 pixels. A crashed car instead drifts right and sinks
     * 13 pixels, then after 2500 ms is put back at its crash point.
     */
    private void moveCar(int delta, int lane) {
        if (this.laneType[lane] != -1 && !this.crashed[lane]) {
            this.targetSpeed[lane] -= delta * 2 * 12 >> 7;
            if (this.targetSpeed[lane] < 0) {
                this.targetSpeed[lane] = 0;
            }
            if (this.carSpeed[lane] < this.targetSpeed[lane]) {
                this.carSpeed[lane] += delta * 3 * 12 >> 7;
            } else {
                this.carSpeed[lane] = this.targetSpeed[lane];
            }
            this.carPosY[lane] -= delta * this.carSpeed[lane] >> 5;
            this.carY[lane] = this.carPosY[lane] >> 9;
            this.screenY[lane] = this.carY[lane];
            // Side lanes are shifted by scrollY so they move with the scrolled background, while
            // the player's row is pinned at 64 below.
            if (lane != this.currentLane) {
                this.screenY[lane] = this.screenY[lane] + this.scrollY;
            }
            // the view scrolls to keep the player's car on screen
            if (this.laneType[lane] == 1 && this.screenY[lane] < 64) {
                this.scrollY = 64 - this.screenY[lane];
                this.screenY[lane] = 64;
                if (!this.started) {
                    this.screenY[0] = this.screenY[lane];
                    this.screenY[2] = this.screenY[lane];
                }
                // Near the top of the map, scrolling stops at maxScroll and the player's car moves
                // up the screen instead.
                if (this.scrollY > this.maxScroll) {
                    this.screenY[lane] -= this.scrollY - this.maxScroll;
                    this.scrollY = this.maxScroll;
                }
            }
            this.screenX[lane] = this.carPosX[lane] >> 9;
        }
        if (this.crashed[lane]) {
            // The crash point is captured once per crash; crashStart is set again on recovery.
            if (this.crashStart[lane]) {
                this.crashY[lane] = this.carPosY[lane];
                this.crashX[lane] = this.carPosX[lane];
                this.crashStart[lane] = false;
            }
            // fallSpeed grows every step, so the sinking speeds up.
            this.fallSpeed[lane] += delta * 12 / 5;
            // 6656 units is 13 pixels: the car sinks that far below its crash row and then stays
            // there.
            if (this.carPosY[lane] - this.crashY[lane] < 6656) {
                this.crashLanded[lane] = false;
                this.carPosY[lane] += delta * this.fallSpeed[lane] >> 5;
                if (this.carPosY[lane] > this.crashY[lane] + 6656) {
                    this.carPosY[lane] = this.crashY[lane] + 6656;
                }
                int speed = this.carPosY[lane] - this.crashY[lane] >> 9;
                if (speed > 0) {
                    this.splashHeight[lane] = speed - 13 + 13;
                }
                // While sinking, the car also drifts right by delta*720>>5 units, about 4 pixels
                // per 100 ms.
                this.carPosX[lane] += delta * 720 >> 5;
            } else {
                this.crashLanded[lane] = true;
                this.carPosY[lane] = this.crashY[lane] + 6656;
            }
            this.carY[lane] = this.carPosY[lane] >> 9;
            this.screenY[lane] = this.carY[lane];
            // The first time a crashed player car is above row 64, its row takes the scroll offset
            // like the side lanes until recovery clears following.
            if (this.laneType[lane] == 1 && this.canFollow && this.screenY[lane] < 64) {
                this.canFollow = false;
                this.following = true;
            }
            if (this.laneType[lane] == 1 && this.following) {
                this.screenY[lane] = this.screenY[lane] + this.scrollY;
            }
            if (lane != 1) {
                this.screenY[lane] = this.screenY[lane] + this.scrollY;
            }
            this.screenX[lane] = this.carPosX[lane] >> 9;
            // after the crash the car is put back where it left the track
            if (this.crashTimer[lane] > 2500) {
                this.crashTimer[lane] = 0;
                this.fallSpeed[lane] = 0;
                this.splashHeight[lane] = 0;
                this.animFrame[lane] = 0;
                this.crashed[lane] = false;
                this.laneReady[lane] = true;
                this.crashStart[lane] = true;
                this.crashLanded[lane] = false;
                this.carPosY[lane] = this.crashY[lane];
                this.carPosX[lane] = this.crashX[lane];
                // Calling moveCar again now that crashed is false recomputes the restored car's
                // screen position in the same step.
                this.moveCar(delta, lane);
                if (lane == this.currentLane) {
                    this.following = false;
                    this.canFollow = true;
                }
            }
            // The timer counts after the check, so the restore happens on the first step after
            // more than 2500 ms of crash.
            this.crashTimer[lane] += delta;
        }
    }

    /**
     * Sweeps the pointer between columns 33 and 94, faster as the player's car speeds up: the
     * speed is 720 + 6*carSpeed, so 100 ms at rest moves 2250 units, about 4 pixels. Hitting
     * either end reverses direction and allows a press again.
     */
    private void movePointer(int delta) {
        this.lastPointerX = this.pointerX;
        this.pointerSpeed = 720 + this.carSpeed[this.currentLane] * 6;
        if (this.gaugeRising) {
            this.pointerPos += delta * this.pointerSpeed >> 5;
        } else {
            this.pointerPos -= delta * this.pointerSpeed >> 5;
        }
        this.pointerX = this.pointerPos >> 9;
        if (this.pointerX > 94) {
            this.pointerX = 94;
            this.gaugeRising = false;
            this.canPress = true;
        }
        if (this.pointerX < 33) {
            this.pointerX = 33;
            this.gaugeRising = true;
            this.canPress = true;
        }
    }

    /**
     * Stepped setup driven by the host: 1 resets the race and loads images, 2 loads the map and
     * builds the background from the tile image loaded in phase 1, and 3 places the cars on screen
     * with a zero-length move. A loading failure ends the phase early and leaves the later images
     * unloaded.
     */
    public void setPhase(int state) {
        switch (state) {
            case 3:
                for (int a = 0; a < 3; a++) {
                    this.moveCar(0, a);
                }
                break;

            case 1:
                this.resetRace();
                try {
                    if (this.tileImage == null) {
                        this.tileImage = this.game.loadImage(0xb, "r.bin");
                    }
                    if (this.pointerImage == null) {
                        this.pointerImage = this.game.loadImage(1, "r.bin");
                    }
                    if (this.markerImage == null) {
                        this.markerImage = Image.createImage("/softkey.png");
                    }
                    if (this.splashImage == null) {
                        this.splashImage = this.game.loadImage(0xe, "r.bin");
                    }
                    if (this.mode == 0) {
                        for (int a = 0; a < this.playerCount; a++) {
                            if (this.carImages[a] == null) {
                                this.carImages[a] = SurvivorCanvas.loadSprite(a, 0);
                            }
                        }
                    } else {
                        if (this.carImages[this.laneCar[1]] == null) {
                            this.carImages[this.laneCar[1]] = SurvivorCanvas.loadSprite(this.laneCar[1], 0);
                        }
                        if (this.carImages[this.laneCar[0]] == null) {
                            this.carImages[this.laneCar[0]] = SurvivorCanvas.loadSprite(this.laneCar[0], 0);
                        }
                        // The lane 2 opponent sprite is loaded only when three cars race.
                        if (this.playerCount > 2 && this.carImages[this.laneCar[2]] == null) {
                            this.carImages[this.laneCar[2]] = SurvivorCanvas.loadSprite(this.laneCar[2], 0);
                        }
                    }
                    // The gauge is drawn once into a 72x15 off-screen image: a filled background,
                    // a graphic anchored by its bottom-left corner at x 14, and a one-pixel black
                    // border.
                    if (this.gaugeImage == null) {
                        this.gaugeImage = Image.createImage(72, 15);
                        Graphics g = this.gaugeImage.getGraphics();
                        g.setColor(113, 192, 233);
                        g.fillRect(0, 0, 72, 15);
                        g.drawImage(this.game.loadImage(2, "r.bin"), 14, 15, 0x24);
                        g.setColor(0, 0, 0);
                        g.drawRect(0, 0, 71, 14);
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            case 2:
                try {
                    // A failed map load is ignored, and the map fields SurvivorCanvas already
                    // holds are used.
                    SurvivorCanvas.loadMap(0);
                } catch (IOException e) {
                }
                // maxScroll is the map height in pixels (12 per tile row) minus 117; a 40-row map
                // gives 363.
                this.maxScroll = SurvivorCanvas.mapHeight * 12 - 128 + 12 - 1;
                this.background = new TiledBackground();
                this.background.init(this.tileImage, 12, 12, 12, 11);
                try {
                    this.background.setMap(SurvivorCanvas.mapData, SurvivorCanvas.mapWidth, SurvivorCanvas.mapHeight, 8);
                } catch (Exception e) {
                    break;
                }
                break;
        }
    }

    /**
     * Handles three states. Before the start, a key accepted by the menu starts the race and
     * readies every lane. After the finish, it either sets up the next player's turn in mode 0 or
     * clears stopped. During the race, FIRE or 5 sets the player's speed from the pointer column,
     * once per sweep and only while the lane is ready.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (!this.started) {
            if (this.game.menuKeyPressed(keyCode, gameAction)) {
                this.started = true;
                for (int a = 0; a < 3; a++) {
                    this.laneReady[a] = true;
                }
            }
        } else if (this.finished) {
            if (this.game.menuKeyPressed(keyCode, gameAction)) {
                if (this.mode == 0) {
                    // resetRace writes the prompt for the old player number, so the panel is
                    // rewritten after currentPlayer is advanced.
                    if (this.currentPlayer < this.playerCount - 1) {
                        this.resetRace();
                        for (int a = 0; a < 3; a++) {
                            this.moveCar(0, a);
                        }
                        this.currentPlayer++;
                        this.game.menuPanel.clear();
                        this.game.menuPanel.setText(GameMIDlet.getString(10), new String[]{Integer.toString(this.currentPlayer + 1), GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
                        // stop clears started, so the next key press goes back through the start
                        // branch.
                        this.stop();
                        return;
                    }
                    // With no turns left, confirming only clears stopped, which isRunning reports;
                    // no new race is set up.
                    this.stopped = false;
                } else {
                    this.stopped = false;
                }
            }
        } else if (this.laneReady[this.currentLane] && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && this.canPress && !this.finished) {
            this.canPress = false;
            this.markerX = this.lastPointerX;
            // the nearer the pointer is to the gauge centre, the faster the car goes
            if (this.lastPointerX > 49 && this.lastPointerX < 79) {
                this.targetSpeed[this.currentLane] = 360 - Math.abs(this.lastPointerX - 64) * 12;
                this.skidding[this.currentLane] = false;
                SoundPlayer.playSound(0xc);
            } else if (this.lastPointerX >= 42 && this.lastPointerX <= 86) {
                this.targetSpeed[this.currentLane] = 0;
                this.skidding[this.currentLane] = true;
                SoundPlayer.playSound(0xb);
            } else {
                this.crashed[this.currentLane] = true;
                this.laneReady[this.currentLane] = false;
                this.skidding[this.currentLane] = false;
                this.targetSpeed[this.currentLane] = 0;
                SoundPlayer.playSound(8);
            }
        }
    }

    /**
     * Drops every image reference and the background's data, so setPhase 1 and 2 must run again
     * before painting; background must already have been built by phase 2.
     */
    public void releaseImages() {
        this.tileImage = null;
        this.pointerImage = null;
        this.markerImage = null;
        this.splashImage = null;
        this.gaugeImage = null;
        this.carImages = null;
        this.background.release();
    }
}
