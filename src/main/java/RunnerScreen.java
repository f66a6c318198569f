/*
 * Runs one timed side-scrolling race on a 128x128 canvas. setup records the slots, switchState(1)
 * resets the course and loads images, and switchState(2) loads the map and builds the scrolling
 * background; update, paint and the key handlers then drive play. update counts elapsed time,
 * checks the 90-second limit and the finish line, and hands physics steps to advance, which moves
 * the player and tests gates and obstacles. A menu overlay holds everything still until a key
 * starts the run and returns when the run ends. Each result goes into times, which getResults
 * hands back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RunnerScreen {

    private SurvivorCanvas canvas;
    /**
     * 0 races every slot in turn; any other value races only the player's slot against the times
     * made in setup.
     */
    private int mode;
    /**
     * Slot markers from setup: -1 is an empty slot and 1 the player's slot.
     */
    private int[] slotFlags;
    private int slotCount;
    /**
     * Slot racing now in mode 0; it picks the times entry and the marker sprite.
     */
    private int currentIndex;
    private int selected;

    /**
     * Per-slot score: 90000 minus elapsed ms at the finish, or 0 on timeout, so a larger value is
     * a faster run.
     */
    private int[] times;
    private int elapsedMs;
    /**
     * Milliseconds gathered since the last physics step; advance runs once more than 50 ms have
     * built up.
     */
    private int frameAccum;

    private boolean stopped;

    private TiledBackground background;
    /**
     * Largest scrollPos, set in switchState(2); past it the player sprite moves right instead.
     */
    private int scrollLimit;
    private Image tileImage;
    private Image arrowImage;
    private Image iconImage;
    private Image hudImage;
    private Image bgTile;
    private Image[] markerImages;

    // Positions and speeds are kept in fixed point (9 fractional bits)
    private int scrollPos;
    private int scrollFixed;
    private int posY;
    private int posYFixed;
    /**
     * Vertical velocity, held to ±15360 while steering; it is shifted right by 10 rather than 9
     * when added to posYFixed.
     */
    private int velocityY;
    private int speed;
    /**
     * Player's screen x, which stays 21 until scrollPos reaches scrollLimit.
     */
    private int xOffset;
    /**
     * Vertical view scroll in -19..19, subtracted from the world y of gates and obstacles.
     */
    private int yOffset;
    /**
     * Sprite frame: 0 steering up, 1 straight, 2 steering down.
     */
    private int facing;
    private boolean[] steerHeld;
    private boolean levelDone;
    private boolean started;

    /**
     * World pixel positions of 22 gates and one obstacle per gate, rebuilt by resetLevel.
     */
    private int[] gateX;
    private int[] gateY;
    private int[] itemX;
    private int[] itemY;
    /**
     * Index of the first gate and obstacle not yet passed; collision checks look only at these.
     */
    private int nextGate;
    private int nextItem;

    // 0 = normal, 1 = slowing down after a hit, 2 = boosting towards targetSpeed
    private int phase;
    private int targetSpeed;
    private boolean reachedEnd;

    /**
     * Gate animation frame, 0 or 1, toggled by update after more than 500 ms.
     */
    private int flip;
    private int flipTimer;

    /**
     * Must run before switchState, which reads mode, slotCount and selected.
     */
    public void setup(int raceMode, int[] participants,
                      SurvivorCanvas c, GameMIDlet m) {
        canvas = c;
        mode = raceMode;
        slotFlags = participants;
        slotCount = 0;
        currentIndex = 0;

        // Kept across setups so marker sprites that are already loaded get reused.
        if (markerImages == null) {
            markerImages = new Image[5];
        }

        if (mode != 0) {
            // The player's slot is marked with 1, the others get a random time
            times = new int[5];
            // Each slot that is not -1 adds to slotCount; the last slot holding 1 becomes
            // selected.
            for (int i = 0; i < participants.length; i++) {
                if (participants[i] != -1) {
                    if (participants[i] == 1) {
                        selected = i;
                    } else {
                        times[i] = 48000 - SurvivorCanvas.randomInt(15000);
                    }
                    slotCount++;
                }
            }
        } else {
            // In mode 0 every entry counts as a slot, whatever its value.
            slotCount = participants.length;
            times = new int[slotCount];
        }
    }

    /**
     * Mode 0 returns a copy of times. Other modes return five entries with -1 for empty slots,
     * then release the images and the background.
     */
    public int[] getResults() {
        if (mode == 0) {
            int[] r = new int[times.length];
            for (int i = 0; i < times.length; i++) {
                r[i] = times[i];
            }
            return r;
        }

        int[] r = new int[5];
        for (int i = 0; i < r.length; i++) {
            if (slotFlags[i] != -1) {
                if (i == selected) {
                    r[i] = times[selected];
                } else {
                    r[i] = times[i];
                }
            } else {
                r[i] = -1;
            }
        }
        releaseImages();
        return r;
    }

    /**
     * Begins a run: zeroes timing and motion, rebuilds the course and writes the start prompt. In
     * fixed point, 32768>>9 gives posY 64 and 49152>>9 gives scrollPos 96.
     */
    private void resetLevel() {
        levelDone = false;
        // A fresh array for each run, so a key held when the last run ended does not carry over.
        steerHeld = new boolean[2];
        steerHeld[0] = false;
        steerHeld[1] = false;
        posYFixed = 32768;
        posY = posYFixed >> 9;
        scrollFixed = 49152;
        scrollPos = scrollFixed >> 9;
        yOffset = 0;
        speed = 0;
        targetSpeed = 0;
        velocityY = 0;
        flip = 0;
        flipTimer = 0;
        elapsedMs = 0;
        reachedEnd = false;
        facing = 1;
        xOffset = 21;
        phase = 0;

        nextGate = 0;
        gateX = new int[22];
        gateY = new int[gateX.length];
        nextItem = 0;
        itemX = new int[gateX.length];
        itemY = new int[gateX.length];

        for (int i = 0; i < gateX.length; i++) {
            // Gates are 96 px apart from x 216, each moved by a multiple of 12 px from
            // randomInt(3)-1, so gate 21 lies near 216+2016=2232, short of the 2340 finish.
            gateX[i] = 216 + i * 96 + (SurvivorCanvas.randomInt(3) - 1) * 12;
            int g = SurvivorCanvas.randomInt(76);
            gateY[i] = 24 + 8 + g;
            // Place the obstacle on the opposite half of the track from the gate
            if (g > 43) {
                // Upper obstacle rows start at y 28 and lower ones at y 88, both on a 12 px grid.
                itemY[i] = 16 + 12 + SurvivorCanvas.randomInt(4) * 12;
            } else {
                itemY[i] = 76 + 12 + SurvivorCanvas.randomInt(3) * 12;
            }
            // The obstacle starts 24 px before its gate and moves right in 12 px steps.
            itemX[i] = gateX[i] - 24 + SurvivorCanvas.randomInt(4) * 12;
        }

        canvas.menuPanel.clear();
        // The mode 0 prompt shows the slot number counted from 1.
        if (mode == 0) {
            canvas.menuPanel.setText(GameMIDlet.getString(10), new String[] {
                Integer.toString(currentIndex + 1),
                GameMIDlet.getString(79),
                GameMIDlet.getString(83)
            }, 0);
        } else {
            canvas.menuPanel.setText(GameMIDlet.getString(11), new String[] {
                GameMIDlet.getString(79),
                GameMIDlet.getString(83)
            }, 0);
        }
    }

    /**
     * Clearing started blocks update and steering and brings back the menu overlay until a key
     * confirms.
     */
    public void stop() {
        stopped = true;
        started = false;
    }

    public boolean isRunning() {
        return !stopped;
    }

    /**
     * Draws in layers: background from y 12, below the header strip; then gates, obstacles and the
     * player; the menu overlay while waiting; and the header and countdown last so nothing covers
     * them. The countdown shows whole seconds left; for example 12500 ms elapsed shows 78.
     */
    public void paint(Graphics g) {
        background.draw(g, 0, 12, 128, 116, scrollPos, 62 + yOffset);

        paintObstacles(g);
        paintCursor(g);

        if (!started || levelDone) {
            g.setClip(0, 0, 128, 128);
            SurvivorCanvas.drawBackdrop(g);
            canvas.drawMenuFrame(g);
            canvas.menuPanel.paint(g, true);
        }

        SurvivorCanvas.drawHeader(g);

        // Remaining seconds
        SurvivorCanvas.drawString(g, "" + (90 - elapsedMs / 1000), 58, 2);
    }

    /**
     * Each sprite is a strip of frames. The clip shows one frame and the image is shifted left by
     * facing times the frame width (10 for the marker, 24 for the arrow), so facing 2 shows the
     * third frame. Anchor 20 is TOP|LEFT.
     */
    private void paintCursor(Graphics g) {
        g.setClip(xOffset - 12, posY - 4, 24, 9);
        g.drawImage(hudImage, xOffset - 12, posY - 4, 20);

        int imgIdx = (mode == 0) ? currentIndex : selected;
        g.setClip(xOffset - 12 + 4, posY - 13 - 1, 10, 13);
        g.drawImage(markerImages[imgIdx], xOffset - 12 + 4 - facing * 10, posY - 13 - 1, 20);

        g.setClip(xOffset - 12 - 4, posY - 10 - 2, 24, 21);
        g.drawImage(arrowImage, xOffset - 12 - 4 - facing * 24, posY - 10 - 2, 20);
    }

    private void paintObstacles(Graphics g) {
        // Only the previous, current and next gate are drawn, indexes nextGate-1 to nextGate+1.
        int g0 = nextGate - 1;
        if (g0 < 0) {
            g0 = 0;
        }
        int g1 = nextGate + 2;
        if (g1 > gateX.length) {
            g1 = gateX.length;
        }

        for (int i = g0; i < g1; i++) {
            int lx = gateX[i] - scrollPos;
            int ly = gateY[i] - yOffset;

            // Each gate is two parts of bgTile: a 10 px post, and a 23 px part whose frame is
            // picked by flip.
            if (canvas.overlaps(lx, ly - 10, 10, 20)) {
                g.setClip(lx, ly - 10, 10, 20);
                g.drawImage(bgTile, lx, ly - 10, 20);
            }

            if (canvas.overlaps(lx + 10, ly - 10, 23, 20)) {
                g.setClip(lx + 10, ly - 10, 23, 20);
                g.drawImage(bgTile, lx - flip * 23, ly - 10, 20);
            }
        }

        // Obstacles are drawn from two behind nextItem to one ahead of it.
        int il = nextItem - 2;
        if (il < 0) {
            il = 0;
        }
        int ih = nextItem + 2;
        if (ih > itemX.length) {
            ih = itemX.length;
        }

        for (int j = il; j < ih; j++) {
            int lx = itemX[j] - scrollPos;
            int ly = itemY[j] - yOffset;
            if (canvas.overlaps(lx, ly - 6, 12, 12)) {
                g.setClip(lx, ly - 6, 12, 12);
                g.drawImage(iconImage, lx, ly - 6, 20);
            }
        }

        // Column of gates at the start of the track
        if (scrollPos < 177) {
            // The column stands at world x 144 and is 33 px wide (10+23), so from scrollPos 177 it
            // lies wholly off the left edge; its four gates are stacked 20 px apart from world y
            // 30.
            int bx = 144 - scrollPos;
            int by = 30 - yOffset;
            for (int i = 0; i < 4; i++) {
                g.setClip(bx, by + i * 20, 10, 20);
                g.drawImage(bgTile, bx, by + i * 20, 20);
                g.setClip(bx + 10, by + i * 20, 23, 20);
                g.drawImage(bgTile, bx - flip * 23, by + i * 20, 20);
            }
        }

    }

    /**
     * Called every frame and does nothing before the start or after levelDone. The gathered
     * milliseconds go to advance in one step.
     */
    public void update(int dtMs, int gameTime) {
        if (!started || levelDone) {
            return;
        }

        elapsedMs += dtMs;

        // Out of time
        if (elapsedMs > 90000) {
            // On timeout the racing slot scores 0.
            if (mode == 0) {
                times[currentIndex] = 0;
            } else {
                times[selected] = 0;
            }
            canvas.menuPanel.clear();
            canvas.menuPanel.setText(GameMIDlet.getString(24), null, 0);
            canvas.menuPanel.setText(GameMIDlet.getString(20), new String[] {
                Integer.toString(0)
            }, 0);
            levelDone = true;
        }

        // Finish line reached
        if (scrollPos + xOffset >= 2340) {
            // The player's world x is scrollPos + xOffset. Finishing at 61250 ms elapsed scores
            // 90000-61250 = 28750.
            canvas.menuPanel.clear();
            if (mode == 0) {
                times[currentIndex] = 90000 - elapsedMs;
                canvas.menuPanel.setText(GameMIDlet.getString(28), new String[] {
                    canvas.formatScore(90000 - elapsedMs)
                }, 0);
                canvas.menuPanel.setText(GameMIDlet.getString(20), new String[] {
                    Integer.toString(90000 - elapsedMs)
                }, 0);
            } else {
                times[selected] = 90000 - elapsedMs;
                // Runs after the player's time is stored, because it compares the other slots
                // against times[selected].
                adjustTiedTimes();
                canvas.menuPanel.setText(GameMIDlet.getString(28), new String[] {
                    canvas.formatScore(90000 - elapsedMs)
                }, 0);
                canvas.menuPanel.setText(GameMIDlet.getString(20), new String[] {
                    Integer.toString(90000 - elapsedMs)
                }, 0);
            }
            levelDone = true;
        }

        frameAccum += dtMs;
        if (frameAccum > 50) {
            flipTimer += frameAccum;
            if (flipTimer > 500) {
                // + binds tighter than &, so this is (flip+1)&1 and alternates between 0 and 1.
                flip = flip + 1 & 1;
                flipTimer = 0;
            }
            advance(frameAccum);
            frameAccum = 0;
        }
    }

    /**
     * Runs one physics step of dtMs. It sets speed by phase, scrolls, steers, then checks the
     * vertical border, the next gate, the next obstacle and the start column in that order. A
     * later check can override the phase an earlier one set in the same step.
     */
    private void advance(int dtMs) {
        if (speed < 6000 && phase != 1) {
            // Normal acceleration: dtMs*12/6 is 2 units per ms, only while below 6000 and not
            // slowing.
            speed += dtMs * 12 / 6;
        }

        if (phase == 1) {
            // Slowing after a hit loses 24 per ms down to 2400, then returns to phase 0.
            speed -= dtMs * 12 * 2;
            if (speed < 2400) {
                speed = 2400;
                phase = 0;
            }
        }

        if (phase == 2) {
            // A boost gains 24 per ms until it reaches targetSpeed.
            speed += dtMs * 12 * 2;
            if (speed > targetSpeed) {
                phase = 0;
                speed = targetSpeed;
            }
        }

        // Drift back down to cruising speed after a boost
        if (phase != 2 && speed > 6000) {
            // Loses 1.2 units per ms while above 6000 outside a boost.
            speed -= dtMs * 12 / 10;
        }

        // The product is taken before the shift: 60 ms at speed 6000 adds 360000>>9 = 703 fixed
        // units, about 1.37 px.
        scrollFixed += dtMs * speed >> 9;
        scrollPos = scrollFixed >> 9;

        // Past the scroll limit the player moves on screen instead
        if (scrollPos > scrollLimit) {
            // Distance past the limit moves the player right of x 21 while the view stays put.
            xOffset = 21 + scrollPos - scrollLimit;
            scrollPos = scrollLimit;
        }

        if (steerHeld[0]) {
            facing = 0;
            velocityY -= dtMs * 2 * 12;
            // Holds vertical speed at 15360 in the steering direction.
            if (Math.abs(velocityY) > 15360) {
                velocityY = -15360;
            }
        }
        if (steerHeld[1]) {
            facing = 2;
            velocityY += dtMs * 2 * 12;
            if (Math.abs(velocityY) > 15360) {
                velocityY = 15360;
            }
        }

        // 60 ms at velocity 15360 adds 921600>>10 = 900 fixed units, about 1.76 px.
        posYFixed += dtMs * velocityY >> 10;
        posY = posYFixed >> 9;

        // Near the edges the view scrolls vertically; hitting the border slows down
        if (posY < 46) {
            // posY stays within 46..94 and any overshoot scrolls the view by up to 19 px. Beyond
            // that the player bounces: phase 1 slows it and the vertical motion stops.
            yOffset = -(46 - posY);
            posY = 46;
            if (Math.abs(yOffset) > 19) {
                phase = 1;
                yOffset = -19;
                velocityY = 0;
                // 13824>>9 = 27 = 46-19, the upper limit; the next step gives yOffset -19 again
                // without a new bounce, because its size is not over 19.
                posYFixed = 13824;
            }
        } else if (posY > 94) {
            yOffset = -(94 - posY);
            posY = 94;
            if (Math.abs(yOffset) > 19) {
                phase = 1;
                yOffset = 19;
                velocityY = 0;
                // 57856>>9 = 113 = 94+19, the lower limit.
                posYFixed = 57856;
            }
        } else {
            yOffset = 0;
        }

        // Passing through a gate gives a boost, stronger the closer to its centre
        if (nextGate < gateX.length && scrollPos + 10 + xOffset >= gateX[nextGate]) {
            // Tested once the player's front edge, 10 px right of xOffset, reaches the gate. The
            // player's ±4 px must overlap the gate's ±10 px opening in screen y.
            if (posY + 4 > gateY[nextGate] - yOffset - 10
                    && posY - 4 < gateY[nextGate] - yOffset + 10) {
                velocityY = 0;
                phase = 2;
                // The boost falls by 5000 for every 12 px off centre: dead centre gives 18000, and
                // 12 px off gives 13000.
                targetSpeed = 18000 - 5000 * Math.abs(gateY[nextGate] - yOffset - posY) / 12;
                nextGate++;
                SoundPlayer.playSound(8);
            } else if (scrollPos - 10 + xOffset >= gateX[nextGate]) {
                nextGate++;
            }
        }

        // Hitting an obstacle slows down
        if (nextItem < itemX.length && scrollPos + 10 + xOffset >= itemX[nextItem]) {
            // Hit box: the player spans posY to posY+5 against the obstacle's ±6 px; a missed
            // obstacle is dropped once the player is 22 px past it.
            if (posY + 5 > itemY[nextItem] - yOffset - 6
                    && posY - 0 < itemY[nextItem] - yOffset + 6) {
                phase = 1;
                velocityY = 0;
                nextItem++;
                SoundPlayer.playSound(10);
            } else if (scrollPos - 12 + xOffset - 10 >= itemX[nextItem]) {
                nextItem++;
            }
        }

        // Boost from the start gate column
        if (!reachedEnd && scrollPos + 10 + xOffset >= 144) {
            // Fires once. At the start the front edge is at 96+10+21 = 127, so it fires after 17
            // more px.
            velocityY = 0;
            phase = 2;
            targetSpeed = 18000;
            reachedEnd = true;
            SoundPlayer.playSound(8);
        }
    }

    /**
     * State 1 must run before state 2, because the background is built from tileImage, which state
     * 1 loads. An image loads only when its field is null, so later runs reuse it.
     */
    public void switchState(int state) {
        switch (state) {
            case 1:
                resetLevel();
                try {
                    if (tileImage == null) {
                        tileImage = canvas.loadImage(11, "r.bin");
                    }
                    if (hudImage == null) {
                        hudImage = canvas.loadImage(4, "r.bin");
                    }
                    if (bgTile == null) {
                        bgTile = canvas.loadImage(10, "r.bin");
                    }

                    if (mode == 0) {
                        // Mode 0 needs a marker for every slot, because paintCursor picks one by
                        // currentIndex.
                        for (int i = 0; i < slotCount; i++) {
                            if (markerImages[i] == null) {
                                markerImages[i] = SurvivorCanvas.loadSprite(i, 2);
                            }
                        }
                    } else {
                        if (markerImages[selected] == null) {
                            markerImages[selected] = SurvivorCanvas.loadSprite(selected, 2);
                        }
                    }

                    if (arrowImage == null) {
                        arrowImage = canvas.loadImage(8, "r.bin");
                    }

                    // Cut the obstacle icon out of the tile set
                    if (iconImage == null) {
                        // Copies the 12x12 tile at pixel (60,12) of the tile set, the sixth tile
                        // of the second row; createImage(Image) returns an immutable copy.
                        Image lower = Image.createImage(12, 12);
                        lower.getGraphics().drawImage(tileImage, -60, -12, 20);
                        iconImage = Image.createImage(lower);
                    }

                } catch (Exception e) {
                }
                break;

            case 2:
                try {
                    SurvivorCanvas.loadMap(1);
                } catch (IOException e) {
                }
                // Keeps the 128 px view inside the map: a map 200 tiles wide gives 2400-129 =
                // 2271.
                scrollLimit = SurvivorCanvas.mapWidth * 12 - 128 - 1;
                background = new TiledBackground();
                // 12x12 px tiles in a 12x11-tile buffer (144x132 px), larger than the 128x116 px
                // area paint draws.
                background.init(tileImage, 12, 12, 12, 11);
                try {
                    background.setMap(SurvivorCanvas.mapData, SurvivorCanvas.mapWidth,
                            SurvivorCanvas.mapHeight, 8);
                } catch (Exception e) {
                }
                break;
        }
    }

    // Keep computer times from landing on the same tenth of a second as the player
    private void adjustTiedTimes() {
        // A player time of 28750 and another slot's 28712 both give 287, so the other slot drops
        // to 28612; it is not checked again after that.
        for (int i = 0; i < times.length; i++) {
            if (times[i] / 100 == times[selected] / 100 && i != selected) {
                times[i] -= 100;
            }
        }
    }

    /**
     * While the overlay shows, keys go to the menu. A confirmed key either starts the run or,
     * after a finished run, moves on. In mode 0 with slots left, it resets the course, rewrites
     * the prompt with the new slot number (resetLevel wrote the old one) and calls stop. After the
     * last slot, or in other modes, it clears stopped.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (!started || levelDone) {
            if (!started) {
                if (canvas.menuKeyPressed(keyCode, gameAction)) {
                    started = true;
                }
            } else if (canvas.menuKeyPressed(keyCode, gameAction)) {
                if (mode == 0) {
                    if (currentIndex < slotCount - 1) {
                        resetLevel();
                        currentIndex++;
                        canvas.menuPanel.clear();
                        canvas.menuPanel.setText(GameMIDlet.getString(10), new String[] {
                            Integer.toString(currentIndex + 1),
                            GameMIDlet.getString(79),
                            GameMIDlet.getString(83)
                        }, 0);
                        stop();
                    } else {
                        stopped = false;
                    }
                } else {
                    stopped = false;
                }
            }
            return;
        }

        // Up and down exclude each other: a key is ignored while the opposite one is held, until
        // that one is released.
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            if (steerHeld[1]) {
            } else {
                steerHeld[0] = true;
            }
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            if (steerHeld[0]) {
            } else {
                steerHeld[1] = true;
            }
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
        // Releasing either direction sets facing back to straight; velocityY is kept, so the
        // player keeps drifting.
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            steerHeld[0] = false;
            facing = 1;
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            steerHeld[1] = false;
            facing = 1;
        }
    }

    /**
     * Drops both held directions without touching velocityY.
     */
    public void clearKeys() {
        steerHeld[0] = false;
        steerHeld[1] = false;
        facing = 1;
    }

    /**
     * background.release needs the background that switchState(2) creates.
     */
    public void releaseImages() {
        tileImage = null;
        hudImage = null;
        bgTile = null;
        arrowImage = null;
        iconImage = null;
        markerImages = null;
        background.release();
    }
}
