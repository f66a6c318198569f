/*
 * Runs a four-tile sequence memory round. startRound builds a random sequence of level + 2 tile
 * indices, update replays it one tile at a time, and then onKey maps the keys 1, 7, 3 and 9 to
 * tiles so checkTile can compare each press with the sequence. State changes are queued in
 * nextState and applied by updateTiles only when a tile animation wraps back to frame 0, so the
 * game waits for the animation before moving on. A ten-second input clock limits each round, and
 * timing out or pressing a wrong key calls endGame, which adds the round score and fills the menu
 * panel. setup must run before showMenu or any round, because it sets the canvas and the scores
 * array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sequence memory game.
 */
public class MemoryGame {

    /**
     * Set by stop and cleared on the after-game menu path; isRunning returns its negation.
     */
    private boolean stopped;

    /** Parent canvas. */
    private SurvivorCanvas helper;

    /** Game state; -1 while the start menu is shown. */
    private int state;

    /** Min game time scale. */
    private int timeScale = 1000;

    /** Game mode. */
    private int mode;

    /**
     * State codes; state can also be -1 for the start menu, which onKey and drawBoard handle on
     * their own.
     */
    private static final int GENERATING_SEQUENCE = 0;
    private static final int WAITING_INPUT = 1;
    private static final int SHOW_VICTORY = 2;
    private static final int CHANGE_LEVEL = 3;
    private static final int NEXT_LEVEL = 4;
    private static final int SHOW_MENU = 5;
    /** Command code that shows the menu and loads the sprite sheet. */
    private static final int LOAD_IMAGE = 1;

    /**
     * Sprite row for each animation step. Tile value 0 means idle and is never drawn; endGame
     * starts at step 7, so only three steps play before the wrap.
     */
    private static final int[] animFrames = { 3, 2, 1, 2, 1, 2, 3, 4, 5, 4 };

    /**
     * The first two entries are column x positions and the last two are row y positions; drawBoard
     * reads tilePositions[i] and tilePositions[j + 2].
     */
    private static final int[] tilePositions = { 22, 69, 27, 76 };
    /**
     * Listed in tile index order, with m = 2 * i + j: tile 0 is top left "1", tile 1 is bottom
     * left "7", tile 2 is top right "3" and tile 3 is bottom right "9", which matches onKey.
     */
    private static final String[] tileLabels = { "1", "7", "3", "9" };

    /** State to switch to once the tile animation ends. */
    private int nextState = -1;

    /** Time elapsed in the current input phase. */
    private int elapsed = 0;

    /**
     * Collects update deltas; game logic advances only once this passes 50 ms.
     */
    private int frameTime;

    /**
     * Index into scores of the player whose round is running.
     */
    private int selected = 0;

    /**
     * Number of players taking turns in mode 0; it stays 0 in other modes.
     */
    private int count = 0;

    /** Current game level. */
    private int level = 0;

    /** Position within the current sequence. */
    private int sequenceIndex;

    /** Time since the last sequence step was shown. */
    private int stepTimer;

    /** Score for this level. */
    private int roundScore;

    /** Tells wether the player could activate the animation frames. */
    private boolean canInput = true;

    /** Tiles data.
     * tiles[i][0] = used for animation delay timer;
     * tiles[i][1] = animation frame number.
     */
    private int[][] tiles = new int[4][2];

    /** Generated sequence. */
    private int[] sequence;

    /** Sprite sheet for the tiles. */
    private static Image spriteSheet;

    /** Game scores. */
    private int[] scores;

    /**
     * Sets up the game.
     * @param newMode game mode
     * @param types player types
     */
    public void setup(int newMode, int[] types, SurvivorCanvas canvas, GameMIDlet midlet) {
        this.helper = canvas;
        mode = newMode;
        // Non-zero mode uses five fixed slots: type 1 marks the player's slot, type 0 gets a
        // random preset score of randomInt(12000) + 13000, and any other type is marked -1.
        if (mode != 0) {
            scores = new int[5];
            for (int i = 0; i < types.length; i++){
                if (types[i] == 1) {
                    selected = i;
                } else if (types[i] == 0){
                    scores[i] = SurvivorCanvas.randomInt(12000) + 13000;
                } else {
                    scores[i] = -1;
                }
            }
        } else {
            // Mode 0 gives each entry its own slot, and players take turns starting from slot 0.
            count = types.length;
            selected = 0;
            scores = new int[count];
        }
    }

    /**
     * Starts a new round
     */
    private void startRound() {
        roundScore = 0;
        elapsed = 0;
        level++;
        // The sequence grows by one step per level: level 1 has 3 steps and level 2 has 4.
        sequence = new int[level + 2];
        for (int i = 0; i < level + 2; i++) {
            sequence[i] = SurvivorCanvas.randomInt(4);
        }
        sequenceIndex = 0;
        // GENERATING_SEQUENCE makes update replay the sequence before any key is accepted.
        state = GENERATING_SEQUENCE;
    }

    /**
     * Gets scores table.
     */
    public int[] getScores() {
        return scores;
    }

    /**
     * Displays the menu.
     */
    public void showMenu() {
        // Clears round progress but keeps scores and selected, so the next turn starts at level 0
        // with accumulated scores intact.
        level = 0;
        roundScore = 0;
        elapsed = 0;
        sequenceIndex = 0;
        canInput = true;
        state = -1;
        helper.menuPanel.clear();
        if (mode == 0) {
            String[] options = new String[3];
            // In mode 0 the first option shows the 1-based number of the player about to play.
            options[0] = selected + 1 + "";
            options[1] = GameMIDlet.getString(79);
            options[2] = GameMIDlet.getString(83);
            helper.menuPanel.setText(GameMIDlet.getString(10), options, 0);
        } else {
            helper.menuPanel.setText(GameMIDlet.getString(11),
                new String[] {
                    GameMIDlet.getString(79),
                    GameMIDlet.getString(83)
                }, 0);
        }
    }
    
    /**
     * Ends game.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Tells whether the game is running.
     */
    public boolean isRunning() {
        return !stopped;
    }

    /**
     * Draws current state of the game board.
     */
    public void drawBoard(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(10, 68, 19);
        g.fillRect(0, 12, 128, 116);

        SurvivorCanvas.drawHeader(g);
        // Remaining seconds: with elapsed at 3400 and timeScale 1000, this shows (10000 - 3400) /
        // 1000 = 6.
        SurvivorCanvas.drawString(g, (10000 - elapsed) / timeScale + "", 58, 2);

        g.setClip(0, 12, 128, 116);

        int m = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                g.setClip(0, 12, 128, 116);
                g.setColor(240, 196, 121);
                g.fillRect(tilePositions[i], tilePositions[j + 2], 37, 37);
                g.setColor(137, 85, 23);
                g.fillRect(tilePositions[i], tilePositions[j + 2] + 2, 35, 35 );
                g.setColor(0, 0, 0);
                g.fillRect(tilePositions[i] + 2, tilePositions[j + 2] + 2, 33, 33);

                // Draw tile labels.
                g.setClip(0, 0, 128, 128);
                switch (state) {
                    case WAITING_INPUT:
                    case SHOW_VICTORY:
                    case NEXT_LEVEL:
                        g.setColor(134, 183, 43);
                        // (m & 2) >> 1 is 1 only for the right column, so right labels land at 69
                        // - 17 + 57 = 109 and left labels at 22 - 17 = 5, outside their tiles.
                        final int lx = tilePositions[i] - 17 + 57 * ((m & 2) >> 1);
                        final int ly = tilePositions[j + 2] + 18 - 6;
                        g.fillRoundRect(lx, ly, 14, 12, 3, 3);
                        g.setColor(81, 147, 6);
                        g.drawRoundRect(lx, ly, 14, 12, 3, 3);
                        SurvivorCanvas.drawString(g, tileLabels[m], lx + 7 - 3, ly + 2);
                        break;
                }

                // Draw the tile animation.
                g.setClip(
                    tilePositions[i] + 18 - 9,
                    tilePositions[j + 2] + 37 - 2 - 26 - 8,
                    18, 26
                );
                if (tiles[m][1] != 0) {
                    g.drawImage(
                        spriteSheet,
                        tilePositions[i] + 18 - 9,
                        tilePositions[j + 2] + 37 - 2 - 16 - 26 * animFrames[tiles[m][1]],
                        Graphics.LEFT | Graphics.TOP
                    );
                }
                // The 8 px base strip uses the same offset as its clip, so it shows the top of the
                // sheet and is drawn even for idle tiles.
                g.setClip(tilePositions[i] + 18 - 9, tilePositions[j + 2] + 37 - 2 - 8, 18, 8);
                g.drawImage(
                    spriteSheet,
                    tilePositions[i] + 18 - 9,
                    tilePositions[j + 2] + 37 - 2 - 8,
                    Graphics.LEFT | Graphics.TOP
                );

                m++;
            }
        }

        // The menu is painted over the board both for the start menu and after a game ends.
        if (state == -1 || state == SHOW_MENU){
            g.setClip(0, 0, 128, 128);
            SurvivorCanvas.drawBackdrop(g);
            helper.drawMenuFrame(g);
            helper.menuPanel.paint(g, true);
        }
    }

    /**
     * Updates animation state on new frame.
     *
     * @param t time delta
     */
    public void update(final int t, final int gameTime) {
        frameTime += t;

        // The input clock runs only while waiting for keys and stops after the last correct key
        // has queued SHOW_VICTORY. The elapsed < 10000 guard makes endGame fire once.
        if (state == WAITING_INPUT && elapsed < 10000 && nextState != SHOW_VICTORY) {
            elapsed += t;
            if (elapsed >= 10000) {
                endGame();
            }
        }

        // Logic steps happen only after more than 50 ms; shorter deltas carry over in frameTime.
        if (frameTime <= 50) {
            return;
        }

        // After a long gap, this caps the time fed to stepTimer and the tile timers at 125 ms.
        if (frameTime > 125) {
            frameTime = 125;
        }

        switch (state) {
            case GENERATING_SEQUENCE:
                updateSequence(frameTime);
                break;
            case SHOW_VICTORY:
                // Animates every tile. When it wraps, updateTiles switches to CHANGE_LEVEL, and
                // the next update starts a new round. NEXT_LEVEL only waits.
                for (int i = 0; i < 4; i++){
                    tiles[i][1] = 1;
                }
                nextState = CHANGE_LEVEL;
                state = NEXT_LEVEL;
                break;
            case CHANGE_LEVEL:
                startRound();
                break;
        }
        updateTiles(frameTime);
        frameTime = 0;
    }
    
    /**
     * Each active tile moves one step once 80 ms have accumulated. Starting from step 1, it takes
     * 9 steps, about 720 ms, to wrap to 0 and go idle.
     */
    private void updateTiles(int time) {
        for (int i = 0; i < 4; i++) {
            if (tiles[i][1] != 0) {
                tiles[i][0] += time;
                if (tiles[i][0] >= 80) {
                    tiles[i][1] = (tiles[i][1] + 1) % animFrames.length;
                    // The first tile to wrap applies the queued state; resetting nextState to -1
                    // stops the other tiles from applying it again.
                    if (tiles[i][1] == 0 && nextState != -1) {
                        state = nextState;
                        nextState = -1;
                    }
                    tiles[i][0] = 0;
                }
            }
        }
    }
    
    /**
     * Shows one step each time stepTimer reaches 1750 ms. After the last step, WAITING_INPUT is
     * queued, so input opens only when that tile's animation ends.
     */
    private void updateSequence(int time) {
        stepTimer += time;
        if (stepTimer >= 1750){
            tiles[sequence[sequenceIndex]][1] = 1;
            // Sound ids 12 to 15 follow the tile index.
            SoundPlayer.playSound(12 + sequence[sequenceIndex]);
            sequenceIndex++;
            stepTimer = 0;
        }
        if (sequenceIndex >= level + 2) {
            sequenceIndex = 0;
            nextState = WAITING_INPUT;
        }
    }
    
    private void checkTile(int pos) {
        // Presses after the sequence is complete are ignored until the state changes.
        if (sequenceIndex < level + 2) {
            SoundPlayer.playSound(12 + pos);
            if (sequence[sequenceIndex] == pos) {
                tiles[pos][1] = 1;
                // Each correct press earns the time still left: a press at elapsed 2500 adds 7500.
                roundScore += 10000 - elapsed;
                sequenceIndex++;
                if (sequenceIndex >= level + 2) {
                    nextState = SHOW_VICTORY;
                    // Divides by twice the sequence length. For example, at level 1 three presses
                    // worth 7500 each give 22500 / 6 = 3750.
                    scores[selected] += roundScore / (2 * (level + 2));
                }
            } else {
                canInput = false;
                endGame();
            }
        }
    }
    
    private void endGame() {
        for (int i = 0; i < 4; i++) {
            // Step 7 starts the short ending animation; SHOW_MENU applies when it wraps.
            tiles[i][1] = 7;
        }
        nextState = SHOW_MENU;
        // Partial credit from correct presses is kept when the game ends early.
        scores[selected] += roundScore / (2 * (level + 2));
        helper.menuPanel.clear();
        if (mode == 1){
            for (int i = 0; i < 5; i++){
                // In mode 1, any other slot in the same hundred as the player's score drops by
                // 100, so the two no longer tie at hundred resolution. This is skipped when the
                // player's score is below 100.
                if (scores[i] / 100 == scores[selected] / 100 && i != selected && scores[selected] / 100 != 0){
                    scores[i] -= 100;
                }
            }
        }
        helper.menuPanel.setText(
            GameMIDlet.getString(14),
            new String[] { (level) + "" },
            0
        );
        helper.menuPanel.setText(
                GameMIDlet.getString(20),
                new String[] { scores[selected] + "" },
                0
        );
    }
    
    /**
     * Handles a command; LOAD_IMAGE shows the menu and loads the sprite sheet.
     */
    public void onCommand(int c) {
        switch (c) {
            case LOAD_IMAGE:
                showMenu();
                try {
                    // The sheet is static and loaded only once for all instances; a load failure
                    // is swallowed and leaves it null.
                    if (spriteSheet == null) {
                        spriteSheet = helper.loadImage(12, "r.bin");
                    }
                } catch (Exception e) { }
                break;
        }
    }

    /**
     * Invoked when user presses a key.
     */
    public void onKey(int key, int type) {
        switch (state) {
            case WAITING_INPUT:
                if (!canInput) {
                    break;
                }
                switch (key) {
                    case '1':
                        checkTile(0);
                        break;
                    case '3':
                        checkTile(2);
                        break;
                    case '7':
                        checkTile(1);
                        break;
                    case '9':
                        checkTile(3);
                        break;
                }
                break;
            // On the start menu, a key the panel accepts starts round 1, since showMenu set level
            // to 0.
            case -1:
                if (helper.menuKeyPressed(key, type)) {
                    startRound();
                }
                break;
            case SHOW_MENU:
                if (helper.menuKeyPressed(key, type)) {
                    // In mode 0, accepting the after-game menu passes the turn to the next player
                    // and shows the menu again.
                    if (selected < count - 1 && mode == 0) {
                        selected++;
                        showMenu();
                    } else {
                        stopped = false;
                    }
                }
                break;
        }
    }

    /**
     * Releases all resources.
     */
    public void releaseImage() {
        // Because the field is static, the next LOAD_IMAGE command loads the sheet again.
        spriteSheet = null;
    }

}
