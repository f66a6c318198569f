/*
 * A sixty-second game: the player steers a figure up and down to catch targets that scroll in from
 * the right, and each catch adds points that grow with the target's speed. init records the mode
 * and players, loadState(1) resets the round and loads images, and loadState(2) builds the
 * background from the sheet that state 1 loaded. update drives the countdown and animations and,
 * in batches of just over 50 ms, moves the targets and the figure. The key handlers set held
 * directions and move through the start and result menus. In mode 0 every player plays in turn
 * with a score each; other modes use one selected player and one result. Positions are fixed-point
 * with 9 fractional bits, so >>9 gives pixels.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TimingGame {


    private boolean finished;
    private boolean started;
    private boolean timeUp;
    /**
     * Index 0 is held up, index 1 is held down.
     */
    private boolean keysHeld[];
    private int tickAccum = 0;
    private int elapsed;
    private int animTimer;
    private int animFrame;
    private int mode;
    private int players[];
    private int playerCount;
    private int selectedIndex;
    private int currentPlayer;
    private Image sheetImage;
    private Image playerImages[];
    private Image targetImage;
    private Image pointerImage;
    private TiledBackground background;
    private int results[];
    /**
     * Fixed-point vertical position; baseY is its pixel value.
     */
    private int rodPos;
    private int baseY;
    private int velocity;
    /**
     * Sprite column: 0 moving up, 1 at rest, 2 moving down.
     */
    private int direction;
    private int targetPos[];
    private int targetScreenX[];
    private int targetY[];
    private int targetSpeed[];
    private int targetFrame[];
    private boolean targetActive[];
    private int targetPoints[];
    private int targetTimer[];
    private int spawnTimer;
    private int spawnInterval;
    private int hitY;
    /**
     * Milliseconds since the last catch; the score popup shows while this is below 1500.
     */
    private int hitFlash;
    private boolean showPoints;
    private int lastPoints;
    private int totalScore;
    private int popupTimer;
    private SurvivorCanvas game;

    /**
     * For a mode other than 0, selectedIndex becomes the last index whose value is 1; if none is
     * 1, it keeps its previous value.
     */
    public void init(int mode, int[] players, SurvivorCanvas game, GameMIDlet m) {
        this.game = game;
        this.mode = mode;
        this.players = players;
        playerCount = 0;
        currentPlayer = 0;
        if (playerImages == null) {
            playerImages = new Image[5];
        }
        if (this.mode != 0) {
            for (int idx = 0; idx < players.length; idx++) {
                if (players[idx] == 1) {
                    selectedIndex = idx;
                }
            }
            results = new int[1];
        } else {
            playerCount = players.length;
            results = new int[playerCount];
        }
    }

    /**
     * Mode 0 returns a copy of every player's score. Other modes release the images first, so a
     * later round needs loadState to reload them.
     */
    public int[] getResults() {
        if (mode == 0) {
            int[] copy = new int[results.length];
            for (int idx = 0; idx < results.length; idx++) {
                copy[idx] = results[idx];
            }
            return copy;
        }
        releaseAssets();
        return new int[]{results[0]};
    }

    private void reset() {
        timeUp = false;
        keysHeld = new boolean[2];
        keysHeld[0] = false;
        keysHeld[1] = false;
        // Starts the figure at pixel row 64 (32768 >> 9).
        rodPos = 32768;
        baseY = rodPos >> 9;
        elapsed = 0;
        direction = 1;
        targetPos = new int[6];
        targetScreenX = new int[6];
        targetY = new int[6];
        targetFrame = new int[6];
        targetPoints = new int[6];
        targetTimer = new int[6];
        targetSpeed = new int[6];
        targetActive = new boolean[6];
        spawnTimer = 0;
        spawnInterval = 500;
        showPoints = false;
        hitFlash = 1500;
        totalScore = 0;
        for (int idx = 0; idx < targetActive.length; idx++) {
            targetActive[idx] = false;
        }
        if (mode == 0) {
            game.menuPanel.clear();
            // The first parameter is the 1-based number of the current player.
            game.menuPanel.setText(GameMIDlet.getString(10), new String[]{Integer.toString(1 + currentPlayer), GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
        } else {
            game.menuPanel.clear();
            game.menuPanel.setText(GameMIDlet.getString(11), new String[]{GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
        }
    }

    public void stop() {
        finished = true;
        started = false;
    }

    public boolean isPlaying() {
        return !finished;
    }

    public void paint(Graphics g) {
        background.draw(g, 0, 12, 128, 116, 44, 62);
        drawTargets(g);
        drawPlayer(g);
        if (showPoints) {
            SurvivorCanvas.drawString(g, Integer.toString(lastPoints), 16, hitY);
        }
        // The menu box overlays the field before the start and after time runs out.
        if (!started || timeUp) {
            g.setClip(0, 0, 128, 128);
            SurvivorCanvas.drawBackdrop(g);
            game.drawMenuFrame(g);
            game.menuPanel.paint(g, true);
        }
        SurvivorCanvas.drawHeader(g);
        // Seconds left, rounded down; for example elapsed 12500 shows 48.
        SurvivorCanvas.drawString(g, "" + (60 - elapsed / 1000), 58, 2);
    }

    private void drawPlayer(Graphics g) {
        // Clip to one frame; the frame column follows the direction
        g.setClip(11, baseY - 13, 10, 13);
        if (mode == 0) {
            // Shifting the image left selects its column: direction 0 draws at x 11, 1 at x 1, 2
            // at x -9.
            g.drawImage(playerImages[currentPlayer], 11 - direction * 10, baseY - 13, 20);
        } else {
            g.drawImage(playerImages[selectedIndex], 11 - direction * 10, baseY - 13, 20);
        }

        // The first clip shows one of two 12-pixel frames chosen by animFrame; the second always
        // shows the part of the image that starts at x 24.
        g.setClip(10, baseY, 12, 8);
        g.drawImage(pointerImage, 10 - animFrame * 12, baseY, 20);
        g.setClip(14, baseY - 2, 8, 12);
        g.drawImage(pointerImage, -10, baseY - 2, 20);
    }

    private void drawTargets(Graphics g) {
        for (int idx = 0; idx < targetActive.length; idx++) {
            // Targets outside the area that overlaps reports are skipped; target frames are
            // stacked 9 pixels apart vertically.
            if (targetActive[idx]
                    && game.overlaps(targetScreenX[idx],
                    targetY[idx] - 4, 10, 9)) {
                g.setClip(targetScreenX[idx], targetY[idx] - 4, 10, 9);
                g.drawImage(targetImage, targetScreenX[idx],
                             targetY[idx] - 4 - targetFrame[idx] * 9, 20);
            }
        }
    }

    public void update(int dt, int gameTime) {
        if (started && !timeUp) {
            elapsed += dt;
            // After 60000 ms the score is stored and the result text is built; the two setText
            // calls append because there is only one clear.
            if (elapsed > 60000) {
                if (mode == 0) {
                    results[currentPlayer] = totalScore;
                } else {
                    results[0] = totalScore;
                }
                game.menuPanel.clear();
                game.menuPanel.setText(GameMIDlet.getString(48), new String[]{game.formatScore(totalScore)}, 0);
                game.menuPanel.setText(GameMIDlet.getString(20),
                        new String[]{Integer.toString(totalScore)}, 0);
                if (mode == 1) {
                    game.menuPanel.addLine("", 0);
                    // Outside mode 0, the score picks the message and sound: below 40000, above
                    // 60000, or in between.
                    if (totalScore < 40000) {
                        game.menuPanel.setText(GameMIDlet.getString(35), null, 0);
                        SoundPlayer.play(5, 1);
                    } else if (totalScore > 60000) {
                        game.menuPanel.setText(GameMIDlet.getString(37), null, 0);
                        SoundPlayer.play(3, 1);
                    } else {
                        game.menuPanel.setText(GameMIDlet.getString(36), null, 0);
                        SoundPlayer.play(6, 1);
                    }
                }
                timeUp = true;
            }
            animTimer += dt;
            if (animTimer > 500) {
                // Toggles between frames 0 and 1 every time more than 500 ms pass.
                animFrame = animFrame + 1 & 1;
                animTimer = 0;
            }
            // For 1500 ms after a catch, the popup rises one pixel every time more than 100 ms
            // pass.
            if (hitFlash < 1500) {
                hitFlash += dt;
                showPoints = true;
                popupTimer += dt;
                if (popupTimer > 100) {
                    popupTimer = 0;
                    hitY--;
                }
            } else {
                showPoints = false;
            }
            tickAccum += dt;
            // Movement runs in batches; the whole accumulated time is passed on, so distance still
            // matches real time.
            if (tickAccum > 50) {
                updateTargets(tickAccum);
                updateRod(tickAccum);
                tickAccum = 0;
            }
        }
    }

    /**
     * onKeyPressed never sets both flags, so only one velocity applies. For example, dt=60 at
     * 15000 moves 60*15000 >> 10 = 878 units, about 1.7 pixels. The clamps put rodPos exactly at
     * 40 << 9 and 100 << 9.
     */
    private void updateRod(int dt) {
        if (keysHeld[0]) {
            direction = 0;
            velocity = -15000;
        }
        if (keysHeld[1]) {
            direction = 2;
            velocity = 15000;
        }
        rodPos += dt * velocity >> 10;
        baseY = rodPos >> 9;
        if (baseY < 40) {
            baseY = 40;
            rodPos = 20480;
        }
        if (baseY > 100) {
            baseY = 100;
            rodPos = 51200;
        }
    }
    private void updateTargets(int dt) {
        spawnTimer += dt;
        int i;
        // Only the first free slot is filled, because the i flag blocks the rest; when all six are
        // active, no target spawns but the timer still resets.
        if (spawnTimer > spawnInterval) {
            i = 0;
            int i2;
            for (i2 = 0; i2 < targetActive.length; i2++) {
                if (!targetActive[i2] && i == 0) {
                    // The start position 88064 >> 9 = 172 lies right of the 128-pixel screen.
                    // Points are speed/12; for example, speed 24000 gives 2000.
                    targetPos[i2] = 88064;
                    targetY[i2] = 41 + SurvivorCanvas.randomInt(58);
                    targetSpeed[i2] = 12000 + SurvivorCanvas.randomInt(24000);
                    targetPoints[i2] = targetSpeed[i2] / 12;
                    targetActive[i2] = true;
                    i = 1;
                }
            }
            spawnInterval = 1000 + SurvivorCanvas.randomInt(1000);
            spawnTimer = 0;
        }
        for (i = 0; i < targetActive.length; i++) {
            if (targetActive[i]) {
                targetPos[i] -= (dt * targetSpeed[i]) >> 10;
                targetScreenX[i] = targetPos[i] >> 9;
                // A target is freed once its 10-pixel width is fully past the left edge.
                if (targetScreenX[i] + 10 < 0) {
                    targetActive[i] = false;
                }
            }
        }
        // A catch needs the target's x in 14..22 and its y strictly between baseY-4 and baseY+10.
        for (i = 0; i < targetActive.length; i++) {
            if (targetActive[i] &&
                targetScreenX[i] <= 22 &&
                targetScreenX[i] >= 14 &&
                targetY[i] < baseY + 10 &&
                targetY[i] > baseY - 4) {
                hitFlash = 0;
                targetActive[i] = false;
                hitY = targetY[i];
                lastPoints = targetPoints[i];
                totalScore += targetPoints[i];
                SoundPlayer.playSound(10);
            }
        }
        for (i = 0; i < targetActive.length; i++) {
            if (targetActive[i]) {
                targetTimer[i] += dt;
                if (targetTimer[i] > 500) {
                    targetFrame[i] = targetFrame[i] + 1 & 1;
                    targetTimer[i] = 0;
                }
            }
        }
    }

    /**
     * Exceptions are swallowed, so an image that fails to load stays null. State 2 needs
     * sheetImage from state 1.
     */
    public void loadState(int state) {
        int idx;
        switch (state) {
        case 1:
            reset();
            try {
                if (sheetImage == null) {
                    sheetImage = game.loadImage(11, "r.bin");
                }
                if (pointerImage == null) {
                    pointerImage = game.loadImage(14, "r.bin");
                }
                if (targetImage == null) {
                    targetImage = game.loadImage(6, "r.bin");
                }
                if (mode == 0) {
                    for (idx = 0; idx < playerCount; idx++) {
                        if (playerImages[idx] == null) {
                            playerImages[idx] = SurvivorCanvas.loadSprite(idx, 2);
                        }
                    }
                } else if (playerImages[selectedIndex] == null) {
                    playerImages[selectedIndex] = SurvivorCanvas.loadSprite(selectedIndex, 2);
                }
            } catch (Exception exception) {
            }
            break;
        case 2:
            try {
                SurvivorCanvas.loadMap(4);
            } catch (IOException ioe) {
            }
            background = new TiledBackground();
            background.init(sheetImage, 12, 12, 12, 11);
            try {
                background.setMap(SurvivorCanvas.mapData,
                               SurvivorCanvas.mapWidth,
                               SurvivorCanvas.mapHeight, 8);
            } catch (Exception exception) {
            }
            break;
        }
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        if (started && !timeUp) {
            // A direction is ignored while the opposite one is held.
            if ((keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) && !keysHeld[1]) {
                keysHeld[0] = true;
            }
            if ((keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) && !keysHeld[0]) {
                keysHeld[1] = true;
            }
        } else if (!started) {
            if (game.menuKeyPressed(keyCode, gameAction)) {
                started = true;
            }
        } else if (game.menuKeyPressed(keyCode, gameAction)) {
            // reset runs before currentPlayer++, so its text names the previous player; that is
            // why the panel is rebuilt with the new number.
            if (mode == 0) {
                if (currentPlayer < playerCount - 1) {
                    reset();
                    currentPlayer++;
                    game.menuPanel.clear();
                    game.menuPanel.setText(GameMIDlet.getString(10), new String[]{Integer.toString(1 + currentPlayer), GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
                    stop();
                } else {
                    finished = false;
                }
            } else {
                finished = false;
            }
        }
    }

    /**
     * Releasing either direction returns the figure to the rest column and stops it.
     */
    public void onKeyReleased(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            keysHeld[0] = false;
            direction = 1;
            velocity = 0;
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            keysHeld[1] = false;
            direction = 1;
            velocity = 0;
        }
    }

    public void clearKeys() {
        keysHeld[0] = false;
        keysHeld[1] = false;
        direction = 1;
        velocity = 0;
    }

    /**
     * Also releases the background, so this needs loadState(2) to have run.
     */
    public void releaseAssets() {
        sheetImage = null;
        pointerImage = null;
        targetImage = null;
        playerImages = null;
        background.release();
    }
}
