/*
 * Runs a two-throw event: wind drifts until fire starts a run-up, a second press starts aiming
 * while the angle builds, and a third press releases the thrown line, whose landing distance
 * becomes the score. update advances the phase held in state on steps of more than 50 ms.
 * handleInput moves between phases. paint draws the scrolled field, athlete, line, wind gauge and
 * menus from the same fields. onEvent(1) must precede onEvent(2), because the tiled field is built
 * from sprites loaded by the first. In mode 0 each entrant throws in turn; otherwise one player
 * competes against throws generated in setup.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThrowGame {

    private Image[] images;
    private boolean finished;

    private TiledBackground panel;
    private SurvivorCanvas game;

    /**
     * Index of the entrant now throwing; in mode 0 it steps through all count entrants, otherwise
     * it is the slot marked 1 in setup.
     */
    private int current = 0;
    private int count = 0;
    /**
     * Phase: -1 intro menu, 0 waiting with drifting wind, 1 run-up, 2 run-up while aiming, 3
     * flight, 4 landed with score shown, 5 results menu.
     */
    private int state;

    /**
     * Screen x of the line's midpoint; endpoints lie 12 px either side, so reset gives 24 and 0.
     */
    private int baseX = 12;
    /**
     * Height offset of the line from its rest level 58; flight makes it negative to lift the line.
     */
    private int offsetY;
    /** thrown angle */
    private int power;
    private int maxPower;
    /**
     * Milliseconds spent aiming; power is this shifted right by 5, so 1600 ms gives 50 and 3200 ms
     * reaches the cap of 100.
     */
    private int powerAccum;
    /**
     * Milliseconds the landed score has been shown; at 2000 the throw ends by itself.
     */
    private int holdTime;

    private int endX;
    private int endY;
    private int startX;
    private int startY;
    /**
     * Wind strength, kept near 0..80 by updateWind; it adds to horizontal launch speed and sets
     * the wind bar length.
     */
    private int wind;
    private int distance;
    private int accel;
    private int time;

    /**
     * Milliseconds of run-up; it sets how far the athlete moves and whether the foul limit is
     * passed.
     */
    private int distAccum;
    /**
     * Horizontal term despite its name: flight distance grows as 3*launchSpeedY*time >> 10.
     */
    private int launchSpeedY;
    private int frameCount;
    /**
     * Vertical term: height follows (launchSpeedX >> 10)*time minus a term quadratic in time.
     */
    private int launchSpeedX;
    private int prevX;
    private int prevY;

    private int pose;
    private int hits;
    private int animTick;

    private int frameTicks = 0;
    /**
     * Scroll of the field, subtracted by the tiles, wind gauge and background image so they move
     * together.
     */
    private int ballX;
    /**
     * Athlete's screen x; held at 47 once the field starts to scroll.
     */
    private int anchorX;
    private int savedX;
    /**
     * Rise of the score label above the landing point, 15 growing to 25.
     */
    private int targetHeight;

    private int elapsed;
    /** cleared when the run-up goes too far; the throw then scores zero */
    private boolean inRange;
    private int scores[][];
    private int round;
    /**
     * Sum of both throws per entrant; -1 marks a slot that takes no part.
     */
    private int totals[];
    private int mode;
    /** inRange as last shown; a warning is drawn while it is false */
    private boolean lastInRange;
    private static Image sprites;
    private static Image background;

    public ThrowGame() {
    }

    public void setup(int aMode,  int[] modes, SurvivorCanvas canvas, GameMIDlet aMidlet) {
        game = canvas;
        mode = aMode;
        // Non-zero modes fill five slots: the one marked 1 is the player, slots marked 0 get two
        // generated throws, and any other value marks the slot absent.
        if (mode != 0) {
            images = new Image[5];
            scores = new int[5][2];
            totals = new int[5];
            for (int i = 0; i < modes.length; ++i) {
                if (modes[i] == 1) current = i;
                else if (modes[i] == 0) {
                    for (int k = 0; k < 2; ++k) {
                        // A draw of 0 leaves that throw at 0; draw kk otherwise gives 40000 +
                        // (kk-1)*1600 + randomInt(1600), so kk 3 gives 43200 plus the random part.
                        int kk = SurvivorCanvas.randomInt(10);
                        if (kk != 0) {
                            scores[i][k] = (kk-1)*1600+SurvivorCanvas.randomInt(1600)+40000;
                            totals[i] += scores[i][k];
                        }
                    }
                } else {
                    totals[i] = -1;
                }
            }
            return;
        }
        count = modes.length;
        current = 0;
        images = new Image[count];
        scores = new int[count][2];
        totals = new int[count];
    }

    /**
     * Restores per-throw state for each throw; scores and round are kept.
     */
    private void reset() {
        pose = 0;
        hits = 0;
        anchorX = 8;
        ballX = 0;
        offsetY = 0;
        baseX = 12;
        power = 0;
        distAccum = 0;
        time = 0;
        targetHeight = 15;
        endX = this.baseX + 12;
        endY = 58;
        startX = this.baseX - 12;
        startY = 58;
        powerAccum = 0;
        wind = 40;
        frameCount = 0;
        inRange = true;
        lastInRange = inRange;
    }

    public int[] getTotals() {
        return totals;
    }

    /**
     * Begins an entrant's two throws behind the intro menu, which shows the entrant number in mode
     * 0.
     */
    public void startRound() {
        round = 0;
        state = -1;
        game.menuPanel.clear();
        if (mode == 0) {
            game.menuPanel.setText(GameMIDlet.getString(10), new String[] { ""+(current+1), GameMIDlet.getString(79), GameMIDlet.getString(83) }, 0);
        } else {
            game.menuPanel.setText(GameMIDlet.getString(11), new String[] { GameMIDlet.getString(79), GameMIDlet.getString(83), GameMIDlet.getString(83) }, 0);
        }
        reset();
    }

    public void finish() {
        finished = true;
    }

    public boolean isRunning() {
        return !finished;
    }

    public void paint(Graphics graphics) {
        panel.draw( graphics, 0, 12, 128, 116, ballX, 67);
        graphics.setColor( 223, 168, 96);
        // Ground shadow at y 82: each end shifts left by a fifth of the line's height above ground
        // and drops by a third of it.
        graphics.drawLine( startX - (82-endY)/5, 82 + Math.abs(82-startY)/3, endX - (82-endY)/5, 82 + Math.abs(82-endY)/3);
        graphics.fillArc( anchorX - 3 - pose, 83, 15 + pose* 2, 5, 0, 360);
        graphics.fillArc( anchorX - pose + 2, 81, 12 + pose * 2, 4, 0, 360);
        // The athlete sheet is drawn through two 17 by 13 clips: the top uses frame hits+4,
        // shifted 51 px more for odd entrants, the bottom uses leg frame pose.
        graphics.setClip(anchorX, 59, 17, 13);
        graphics.drawImage( images[current], anchorX - (hits + 4) * 17 - (current % 2) * (51), 71, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(anchorX, 71, 17, 13);
        graphics.drawImage( images[current], anchorX - pose * 17, 84, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip( 0, 12, 128, 116);
        graphics.setColor( 255, 255, 255);
        graphics.drawLine( startX, startY, endX, endY);
        graphics.setColor( 142, 200, 238);
        graphics.drawImage( background, 6 - ballX, 122, Graphics.BOTTOM | Graphics.LEFT);
        // Bar length is 9 + wind/4, so wind 40 gives 19 px, with the arrowhead at its tip.
        graphics.fillRect( 27 - ballX, 111, 9 + wind/4, 3);
        int arrowX = 35 + wind / 4 - ballX;
        graphics.drawLine(arrowX + 1, 112, arrowX - 2, 115);
        graphics.drawLine(arrowX + 1, 112, arrowX - 2, 109);
        graphics.drawLine(arrowX - 2, 115, arrowX - 2, 109);
        if (!lastInRange) {
            graphics.setColor(255, 0, 0);
            graphics.drawString(GameMIDlet.getString(69), anchorX+17, 97, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setClip( 0, 0, 128, 128);
        SurvivorCanvas.drawHeader(graphics);
        SurvivorCanvas.drawString( graphics, ""+(round+1)+"/"+2, 55, 2);
        if (state == 4) {
            SurvivorCanvas.drawString( graphics, game.formatScore( scores[current][round]), endX, endY - targetHeight);
        }
        // Intro and results phases cover the scene with the menu.
        if (state == -1 || state == 5) {
            graphics.setClip( 0, 0, 128, 128);
            SurvivorCanvas.drawBackdrop(graphics);
            game.drawMenuFrame(graphics);
            game.menuPanel.paint(graphics, true);
        }
    }

    public void update( int dt, int gameTime) {
        // Time gathers until it exceeds 50 ms, is capped at 125 so a stall cannot jump the
        // simulation, then goes to the current phase as one step.
        frameTicks += dt;
        if (state > -1) elapsed += dt;
        if (frameTicks > 50) {
            if (frameTicks > 125) {
                frameTicks = 125;
            }
            switch (state) {
                case 0:
                    updateWind(frameTicks);
                    break;
               case 1:
                   updatePhysics(frameTicks);
                   updateAnimation(frameTicks);
                   break;
               case 2:
                   updatePhysics(frameTicks);
                   updateAnimation(frameTicks);
                   break;
               case 3:
                   updatePhysics(frameTicks);
                   break;
              // The label rises a pixel per step up to 25; fire or 2000 ms ends the throw.
              case 4:
                   if (targetHeight < 25)
                        ++targetHeight;
                   holdTime += frameTicks;
                   if (holdTime >= 2000) {
                       endThrow();
                       holdTime = 0;
                   }
                   break;
            }
            frameTicks = 0;
        }
    }

    private void updateWind(int dt) {
        int windSpeed;
        // Near either edge, within dt/5, the direction is forced back inward; otherwise it comes
        // from randomInt(3) - 1. With dt 100 the margin is 20, so wind 15 is pushed up.
        if (wind < dt / 5) {
            windSpeed = 1;
        } else if (wind > 80 - dt / 5) {
            windSpeed = -1;
        } else {
            windSpeed = SurvivorCanvas.randomInt( 3) - 1;
        }
        wind += windSpeed * SurvivorCanvas.randomInt(dt / 5);
    }

    private void updatePhysics(int dt) {
        int startSpeed = 0;
        switch (state) {
            // Aiming builds power while case 1 keeps the run-up going; offsetY 4 lowers the line
            // and startSpeed 4 moves it 4 px back.
            case 2:
                powerAccum += dt;
                power = (powerAccum >> 5);
                if (power >= 100) {
                    power = 100;
                }
                offsetY = 4;
                startSpeed = 4;
                savedX = ballX;
                // falls through: the run-up continues while aiming
            case 1:
                distAccum += dt;
                // Example: distAccum 1000 gives 5632000, shifted right 17 to 42, so anchorX 50;
                // ballX becomes 3, the field scrolls and the athlete is held at 47.
                distance = 5632 * distAccum;
                anchorX = 8 + 12 * (distance >> 17) / 12;
                ballX = anchorX - 64 + 17;
                if (ballX < 0) {
                    ballX = 0;
                } else {
                    anchorX = 47;
                }
                this.baseX = anchorX + 4 - startSpeed;
                savedX = ballX;
                // Above 28311552 (distAccum past about 5026 ms) the throw is a foul; above
                // 31457280 (about 5585 ms) the run-up stops and state jumps to 4 with no flight.
                if (28311552 < 5632 * distAccum) {
                    inRange = false;
                }
                if (31457280 < 5632 * distAccum) {
                    state = 4;
                    lastInRange = inRange;
                    pose = 0;
                }
                break;
            case 3:
                ++frameCount;
                // Every sixth step the line tilts toward its travel since the last sample, capped
                // by the release angle; an unchanged height gives angle 0.
                if (frameCount % 6 == 0) {
                    if (offsetY == prevY) {
                        power = 0;
                    } else {
                        power = (512 * computeAngle(prevY - offsetY, ballX - prevX)) / 65536;
                    }
                    if (power > maxPower) {
                        power = maxPower;
                    }
                    prevX = ballX;
                    prevY = offsetY;
                }
                // Horizontal travel grows linearly in time and height as a parabola, both shifted
                // right by 7 to pixels; the athlete drifts back as the scroll advances.
                time += dt;
                distance = (3 * launchSpeedY * time) >> 10;
                distance = 12 * distance / 12;
                anchorX = 47 - (distance >> 7);
                this.baseX = 51;
                ballX = savedX + (distance >> 7);
                accel = (launchSpeedX >> 10) * time - ((32 / 8) * time * time >> 12);
                accel = 12 * accel / 12;
                offsetY = -accel >> 7;
                break;
            default:
                break;
        }
        // Ends sit 12 px either side of (baseX, 58 + offsetY) along the angle; >> 10 scales the
        // sine and cosine values down to pixels.
        endX = baseX + 12 * ((SurvivorCanvas.cosine(power) * 24 / 2) >> 10) / 12;
        endY = 58 + offsetY - ((SurvivorCanvas.sine(power) * 24 / 2) >> 10);
        startX = baseX - 12 * ((SurvivorCanvas.cosine(power) * 24 / 2) >> 10) / 12;
        startY = 58 + offsetY + (SurvivorCanvas.sine(power) * 24 / 2 >> 10);
        startY = endY + 12 * (startY - endY) / 12;
        // While aiming, the line is recentred so its midpoint stays at the carried height.
        if (state == 2) {
            int diff = 58 + offsetY - (startY + endY) / 2;
            endY = endY + diff;
            startY = startY + diff;
        }
        // When the front end reaches ground level 82 in flight, the score is flight distance minus
        // run-up left before the foul limit, over 1000, floored at 0, plus a tenth. Example:
        // distAccum 5000 leaves 151552; a flight term of 40151552 gives 40000, scoring 44000.
        if (58 + offsetY - ((SurvivorCanvas.sine(power) * 12) >> 10) >= 82 && state == 3) {
            endY = 82;
            int length = (3 * launchSpeedY * time - (28311552 - 5632 * distAccum)) / 1000;
            if (length < 0) {
                length = 0;
            }
            scores[current][round] = 11 * length / 10;
            ++state;
            SoundPlayer.playSound(11);
        }
    }

    private void updateAnimation(int dt) {
        animTick += dt;
        if (animTick >= 250) {
            // Every 250 ms the leg frame cycles 1, 2, 3, 1 and so on.
            pose = (pose % 3) + 1;
            animTick = 0;
        }
    }

    public void onEvent(int event) {
        switch (event) {
            // Shared static images load only when absent, so they persist across instances until
            // release; mode 0 loads every entrant's sprite, other modes only the player's.
            case 1:
                startRound();
                try {
                    if (background == null) {
                        background = game.loadImage(15, "r.bin");
                    }
                    if (sprites == null) {
                        sprites = game.loadImage(11, "r.bin");
                    }
                    if (mode == 0) {
                        for (int i = 0; i < count; ++i) {
                            if (images[i] == null) images[i] = SurvivorCanvas.loadSprite(i, 4);
                        }
                    } else {
                        if (images[current] == null) images[current] = SurvivorCanvas.loadSprite(current, 4);
                    }
                } catch (Exception e) {
                }
                break;
            // Builds the tiled field from map 3 using sprites loaded by event 1.
            case 2:
                try {
                    SurvivorCanvas.loadMap(3);
                } catch (IOException ioe) {
                }
                panel = new TiledBackground();
                panel.init( sprites, 12, 12, 12, 11);
                try {
                    panel.setMap( SurvivorCanvas.mapData, SurvivorCanvas.mapWidth, SurvivorCanvas.mapHeight, 8);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    private void endThrow() {
        // A foul scores 0 whatever distance was measured.
        if (!inRange) {
            scores[current][round] = 0;
        }
        // After the second throw the total is set and the results menu opens in state 5; after the
        // first, the next throw starts at state 0 without the intro.
        if (round == 1) {
            totals[current] = scores[current][0] + scores[current][1];
            game.menuPanel.clear();
            if (mode == 1) {
                // Any other slot whose total has the same hundreds as the player's loses 100, so
                // the player wins the tie unless the player's hundreds are 0.
                for (int i = 0; i < 5; ++i) {
                    if (totals[i] / 100 == totals[current] / 100 && i != current && totals[current] / 100 != 0) {
                        totals[i] -= 100;
                    }
                }
            }
            game.menuPanel.setText(GameMIDlet.getString(13), null, 0);
            game.menuPanel.setText(GameMIDlet.getString(12), new String[] { "1", game.formatScore(scores[current][0]) }, 0);
            game.menuPanel.setText(GameMIDlet.getString(12), new String[] { "2", game.formatScore(scores[current][1]) }, 0);
            game.menuPanel.setText(GameMIDlet.getString(20), new String[] { "" + totals[current] }, 0);
            ++state;
        } else {
            ++round;
            reset();
            state = 0;
        }
    }

    public void handleInput( int keyCode, int gameAction) {
        // Menu keys leave the intro and results phases; other presses count only as fire (key 5 or
        // FIRE).
        if (state == -1 && game.menuKeyPressed(keyCode, gameAction)) {
            ++state;
        } else if (state == 5 && game.menuKeyPressed(keyCode, gameAction)) {
            if (current < count - 1 && mode == 0) {
                ++current;
                startRound();
            } else {
                finished = false;
            }
        } else
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            switch (state) {
                // Fire starts the run-up, then aiming, then the release; in state 4 it cuts the
                // score display short.
                case 0:
                    state = 1;
                    ++pose;
                    break;
                case 1:
                    ++hits;
                    state = 2;
                    break;
                case 2:{
                    // wind*10 joins cosine(power)*5 in the horizontal term; the current position
                    // seeds the first tilt sample.
                    launchSpeedY = (wind * 5 * 2) + (SurvivorCanvas.cosine(power) * 5);
                    launchSpeedX = (SurvivorCanvas.sine(power) * 5);
                    prevX = ballX;
                    prevY = offsetY;
                    ++hits;
                    pose = 3;
                    state = 3;
                    maxPower = power;
                    lastInRange = inRange;
                    SoundPlayer.playSound(9);
                    break;
                }
                case 4:
                endThrow();
                holdTime = 0;
            }
        }
    }

    /** Fixed-point angle estimate from the two deltas, in the range 0..65535. */
    private static int computeAngle(int dX, int dY) {
        // Only called when the height changed, so dX is never zero.
        long scale = 536870912L;
        long abs = Math.abs(dX);
        long cosine = (scale * (((dY - abs) << 32) / (dY + abs))) >> 32;
        long radians = ((scale - cosine) >> 16) + 65536;
        radians &= 65535;
        // Negative dX gives 360 minus the result.
        if (dX < 0) {
            return 360 - (int) radians;
        }
        return (int)radians;
    }

    /**
     * Clearing the static images makes the next event 1 reload them; panel must already exist from
     * event 2.
     */
    public void release() {
        background = null;
        sprites = null;
        panel.release();
        images = null;
    }
}
