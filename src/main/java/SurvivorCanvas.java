/*
 * Runs a 128×128 game shell as a state machine keyed by state. Key presses, frame updates and
 * painting go either to one of six mini-game objects (states 0–5) or to this class's own list,
 * text, card, board, vote and ending screens. Every screen change goes through changeState: it
 * parks the machine in loading state 7, and once a loading frame has been painted,
 * applyAction(nextState, step) runs for steps 0 to 4 to build the next screen before it is shown.
 * In the scheduled mode, round, score, total, players and schedule carry over seven rounds and are
 * written to and read back from a record store. Static helpers supply a bitmap font, a fixed-point
 * sine table, CRC-32 and palette-swapped PNG loading.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * handleKey, handleKeyRelease, updateFrame and renderScreen are all synchronized on this object,
 * so input, updates and painting never touch the shared screen fields at the same time;
 * commandAction is not synchronized and only calls changeState and reads list selections.
 */
public class SurvivorCanvas extends AutoPauseScreen implements CommandListener
{
	/*-----------------------------------------------------------------------------------------------
      Members
     -----------------------------------------------------------------------------------------------*/
    private int state;
    /**
     * Screen to enter when loading state 7 finishes; during loading it is also the option number
     * passed to applyAction.
     */
    private int nextState;
    /**
     * Index 0–5 of the mini-game to play; it equals the state number that runs that game, so state
     * 10 can pass it straight to handleMenuKeys as the target state.
     */
    private int gameType;
    /**
     * Loading step counter from 0 to 5; it is the action argument given to applyAction and sets
     * the progress bar width.
     */
    private int load;
    /**
     * Set by drawLoading and cleared by changeState, so no loading step runs until the loading
     * screen has been painted at least once.
     */
    public static boolean drawn = false;
    
    /**
     * Becomes true when round reaches 6 in the results step; it picks the alternate intro and
     * result strings and is saved with the game.
     */
    public static boolean finalRound;
    /**
     * 0 is the single-game path chosen from the lists, 1 is the seven-round schedule with saves;
     * loadGame sets it to 1.
     */
    private int mode;
    
    /**
     * Static, so the font strip is loaded once and shared by drawString across instances.
     */
    private static Image fontImg = null;
    private Image logoImg = null;
    /**
     * Static so the static drawHeader can paint it; it is loaded once in initialize.
     */
    private static Image headerImg = null;
    /**
     * These screen images are loaded lazily by applyAction steps and set back to null by
     * releaseScreen when their screen is left.
     */
    private Image tilesImg = null;
    private Image cardsImg = null;
    private Image charImg = null;
    private Image buttonImg = null;
    private Image arrowImg = null;
    /**
     * Eight 16×16 icons cut from one strip; they are shared by the three selection lists and
     * dropped when a list state is left.
     */
    private Image[] optionImgs = null;
    /**
     * Polled through isQuitRequested; it is set only by the quit state 14 and cleared by
     * initialize and restartGame.
     */
    private boolean quitRequested = false;
    /**
     * True when the record store held at least one record at initialize; restartGame sets it and
     * the quit state clears it.
     */
    private boolean saveAvailable;
    private List modeList;
    private List playersList;
    private List gamesList;
    private Command selectCommand;
    private Command cancelCommand;
    private LaneGame laneGame;
    private SlingshotScreen slingshotScreen;
    private RunnerScreen runnerScreen;
    private ThrowGame throwGame;
    private MemoryGame memoryGame;
    private TimingGame timingGame;
    /**
     * Frame of the confirm prompt: 0 while input is held off, 1 once ready.
     */
    private static int pointerFrame;
    /**
     * Milliseconds since the prompt was last reset; updateFrame stops adding once it reaches 500,
     * which keeps it from growing without bound.
     */
    private static int pointerTimer;
    /**
     * Gate for every confirm key: latch clears it and drawPointer sets it 500 ms after the prompt
     * is next painted.
     */
    public static boolean ready;
    /**
     * Tells drawPointer to restart the 500 ms wait on its next call.
     */
    private static boolean resetPointer;
    /**
     * True once the vote reveal has shown its last entry; only then does the reveal screen draw
     * the prompt.
     */
    private boolean done;
    /**
     * Milliseconds spent on the current reveal entry; each entry lasts 2000 ms.
     */
    private int revealTimer;
    /**
     * Index into votes of the entry being revealed.
     */
    private int revealIndex;
    /**
     * Whether the name under the card is drawn; it is hidden after 1000 ms on each entry except
     * the last.
     */
    private boolean showName;
    /**
     * Milliseconds on the ending screen; the summary panel appears once it reaches 1500.
     */
    private int endTimer;
    
    /**
     * One shared generator behind randomInt for scheduling, events, votes and names.
     */
    public static Random rnd = new Random();
    /**
     * One entry per character slot: 0 still in play, 1 the slot picked on the card screen, -1
     * voted out. In the single-game path the array length is the chosen player count.
     */
    private int[] players;
    /**
     * Per-slot results returned by the last mini-game; -1 entries are left out of the results
     * list.
     */
    private int[] times;
    /**
     * Game index (0–5) for each of the seven rounds, built in the setup step.
     */
    private int[] schedule;
    /**
     * Rounds played so far in the scheduled mode; 7 means the schedule is finished.
     */
    private int round;
    /**
     * Slot with the best result in the last results step; it cannot be voted for and decides
     * playerWon.
     */
    private int winner;
    /**
     * Set from times[0] after games 1 and 5 and then changed by the event screen; above 50000 it
     * sets highScore before the vote.
     */
    private int score;
    /**
     * Running sum shown on the ending screen: times[0] of games 1 and 5 plus the picked slot's
     * result in other games.
     */
    private int total;
    /**
     * True when the vote puts out the picked slot; the reveal then leads to the ending instead of
     * the board.
     */
    private boolean eliminated;
    /**
     * Slot indexes in the order the vote reveal shows them; the last entry is the slot put out.
     */
    private int[] votes;
    private boolean playerWon;
    private boolean highScore;
    /**
     * Slot picked on the voting screen; it receives one vote in the tally.
     */
    private int voteTarget;
    private Font smallFont;
    public TextPanel menuPanel;
    private Font textFont;
    private String nameText;
    private int nameWidth;
    private Font mediumFont;
    /**
     * Height of one title line, the medium font height plus 4; shared by the static layout
     * helpers.
     */
    private static int lineH;
    private TextPanel titlePanel;
    private int scrollTimer;
    /**
     * Card index 0–4 shown on the card select screen.
     */
    private int selection;
    /**
     * Slot index shown on the voting screen; it only moves onto slots whose players value is 0.
     */
    private int choice;
    /**
     * First and last slots still at 0, which bound choice on the voting screen.
     */
    private int firstChoice;
    private int lastChoice;
    /**
     * 512 entries, one full turn, of sine scaled to about ±1024; filled by buildSineTable.
     */
    private static int[] sineTable;
    /**
     * Five names in slot order, so items[i] labels players[i] and card cell i of the cards image.
     */
    private final String[] items;
    /**
     * Outward offset 0–5 of the side arrows, stepped every 50 ms.
     */
    private int arrowOffset;
    private int arrowTimer;
    /**
     * Animation frame row of the character image; 0–2 bounce, 3 and 4 alternate.
     */
    private int anm;
    private int animTimer;
    /**
     * Step direction, +1 or -1, of the 0–2 bounce in anm.
     */
    private int dir;
    /**
     * False while the voting screen's intro text is shown, true once the card chooser is active.
     */
    private boolean choosing;
    /**
     * Color of the revealed name; it differs from the usual black when the revealed slot is the
     * picked one.
     */
    private int nameColor;
    /**
     * Best record seen in single-player results; the comparison in the results step keeps it as a
     * running maximum.
     */
    private int bestRecord;
    /**
     * 256-entry lookup table for the reflected CRC-32 polynomial used by PNG chunk checksums.
     */
    private static final int[] crcTable = buildCrcTable();
    /**
     * Ten RGB triples that loadSprite looks for in a PNG palette; the color at position d is
     * replaced by entry d of the chosen set in /c.bin.
     */
    private static final int[][] palette = { { 181, 217, 67 }, { 82, 127, 4 }, { 59, 87, 11 }, { 237, 208, 168 }, { 214, 147, 101 },
            { 193, 116, 69 }, { 84, 53, 50 }, { 158, 184, 243 }, { 74, 117, 215 }, { 0, 78, 255 } };
    /**
     * Reset to 0 when the games list is built and compared with bestRecord in the single-player
     * results.
     */
    private int record;
    /**
     * Lets key 0 on the single-game results screen restart the same game; set only when there was
     * one result entry.
     */
    private boolean canReplay;
    /**
     * Dimensions and row data of the last map read by loadMap; mapData holds mapWidth*mapHeight
     * bytes.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;
    
    /*-----------------------------------------------------------------------------------------------
      Reads the character names.
     -----------------------------------------------------------------------------------------------*/
    public SurvivorCanvas() {
        (this.items = new String[5])[0] = GameMIDlet.getString(15);
        // Names are read from the string table at construction, so items is ready before
        // initialize and before any screen uses setText.
        this.items[1] = GameMIDlet.getString(16);
        this.items[2] = GameMIDlet.getString(17);
        this.items[3] = GameMIDlet.getString(18);
        this.items[4] = GameMIDlet.getString(19);
        this.nameColor = 0;
        this.bestRecord = 0;
    }
    
    /*
     * Init Class
     */
    public void initialize(final Object data) throws Exception {
        // The superclass setup runs first, before sound is tied to this game and the screen state
        // is set.
        super.initialize(data);
        SoundPlayer.setGame(this);
        // State 6 is the not-yet-started state: changeState does not call releaseScreen when
        // leaving it, and continueGame uses it to decide whether to restore a save.
        this.state = 6;
        this.selectCommand = new Command(GameMIDlet.getCommandLabel(19), Command.OK, 0);
        this.cancelCommand = new Command(GameMIDlet.getCommandLabel(5), Command.BACK, 0);
        // The table is rebuilt on each initialize; it is static and its contents never change.
        buildSineTable();
        try {
            // Each image is loaded only if it is still null, so the static font and header survive
            // across instances and repeated initialize calls.
            if (this.arrowImg == null) {
                this.arrowImg = this.loadImage(13, "r.bin");
            }
            if (SurvivorCanvas.fontImg == null) {
                SurvivorCanvas.fontImg = this.loadImage(7, "r.bin");
            }
            if (this.logoImg == null) {
                this.logoImg = this.loadImage(16, "r.bin");
            }
            if (SurvivorCanvas.headerImg == null) {
                SurvivorCanvas.headerImg = this.loadImage(3, "r.bin");
            }
        }
        catch (Exception e) {}
        this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // For example, with a 14 px medium font lineH is 18; every menu and title layout below is
        // offset by it.
        SurvivorCanvas.lineH = this.mediumFont.getHeight() + 4;
        this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The text panel sits inside the menu frame drawn by drawMenuFrame: 7 px below its top
        // edge and 11 px above its bottom edge, which leaves room for the scroll arrows and the
        // prompt. With lineH 18 this gives y 45 and h 68.
        final int x = 8;
        final int y = 16 + SurvivorCanvas.lineH + 4 + 7;
        final int w = 128 - x - 8;
        final int h = 128 - y - 0 - 4 - 11;
        (this.menuPanel = new TextPanel()).setLayout(this.smallFont, x, y, w, h);
        (this.titlePanel = new TextPanel()).setLayout(this.mediumFont, 0, 14 + SurvivorCanvas.lineH / 2 - (this.mediumFont.getHeight() + 4) / 2, 128, this.mediumFont.getHeight() + 4);
        this.quitRequested = false;
        SurvivorCanvas.resetPointer = true;
        SurvivorCanvas.ready = false;
        SurvivorCanvas.finalRound = false;
        SurvivorCanvas.pointerTimer = 0;
        SurvivorCanvas.pointerFrame = 0;
        try {
            // Passing false means the store is not created; a missing store throws a
            // RecordStoreException, which the catch below reads as no save.
            final RecordStore rs = RecordStore.openRecordStore("Survivor", false);
            if (rs.getNumRecords() > 0) {
                this.saveAvailable = true;
            }
            else {
                this.saveAvailable = false;
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            this.saveAvailable = false;
        }
    }
    
    /*-----------------------------------------------------------------------------------------------
    Receiving key press notifications.
    -----------------------------------------------------------------------------------------------*/
    public synchronized void handleKey(final int k, final int c) {
        // Routes each key to the current screen; states 6, 7 and 11–14 ignore keys because the
        // loading screen and the system lists handle input elsewhere.
        switch (this.state) {
            // The mini-games get the raw key code and game action and decide the outcome
            // themselves; updateFrame reads their results.
            case 0: {
                this.laneGame.keyPressed(k, c);
                break;
            }
            case 1: {
                this.slingshotScreen.keyPressed(k, c);
                break;
            }
            case 2: {
                this.runnerScreen.keyPressed(k, c);
                break;
            }
            case 3: {
                this.memoryGame.onKey(k, c);
                break;
            }
            case 4: {
                this.throwGame.handleInput(k, c);
                break;
            }
            case 5: {
                this.timingGame.onKeyPressed(k, c);
                break;
            }
            case 8: {
                // Single-game results end at the quit state 14 once the text has been scrolled to
                // the end and the prompt is ready.
                if (this.mode == 0) {
                    this.handleMenuKeys(k, c, 14);
                    // Key 0 restarts the same mini-game directly; its state number equals
                    // gameType.
                    if (this.canReplay && SurvivorCanvas.ready && k == KEY_NUM0) {
                        this.changeState(this.gameType);
                        latch();
                    }
                    break;
                }
                // After the seventh round the results lead to the ending screen; otherwise they
                // lead to the voting screen.
                if (this.round == 7) {
                    this.handleMenuKeys(k, c, 20);
                    break;
                }
                this.handleMenuKeys(k, c, 18);
                break;
            }
            case 9: {
                // Right and left step the shown card within 0–4 and refresh the cached name width.
                if ((k == KEY_NUM6 || c == RIGHT) && this.selection < 4) {
                    ++this.selection;
                    this.setText(this.items[this.selection]);
                }
                if ((k == KEY_NUM4 || c == LEFT) && this.selection > 0) {
                    --this.selection;
                    this.setText(this.items[this.selection]);
                }
                // Confirming marks the shown card's slot as the picked one (1) and moves to the
                // board screen; all other slots stay 0.
                if ((k == KEY_NUM5 || c == FIRE || k == KEY_NUM8 || c == DOWN) && SurvivorCanvas.ready) {
                    SoundPlayer.stopAndReset(true);
                    this.players[this.selection] = 1;
                    this.changeState(16);
                    latch();
                    break;
                }
                break;
            }
            case 10: {
                this.handleMenuKeys(k, c, this.gameType);
                break;
            }
            case 15: {
                this.handleMenuKeys(k, c, 9);
                break;
            }
            case 16: {
                // The board screen only waits for a confirm to go to the next game's intro.
                if (SurvivorCanvas.ready && (k == KEY_NUM5 || c == FIRE || k == KEY_NUM8 || c == DOWN)) {
                    this.changeState(10);
                    latch();
                    break;
                }
                break;
            }
            case 17: {
                this.handleMenuKeys(k, c, 10);
                break;
            }
            case 18: {
                // Before the chooser opens, the intro text must be scrolled to the end;
                // menuKeyPressed returns true only then, with the prompt ready.
                if (!this.choosing) {
                    if (this.menuKeyPressed(k, c)) {
                        this.choosing = true;
                        this.titlePanel.clear();
                        // The round winner's card gets a different title, and the confirm check
                        // below rejects it.
                        if (this.choice == this.winner) {
                            this.titlePanel.setText(GameMIDlet.getString(26), null, 0);
                        }
                        else {
                            this.titlePanel.setText(GameMIDlet.getString(9), null, 0);
                        }
                        this.setText(this.items[this.choice]);
                    }
                    break;
                }
                // Steps right to the next slot still at 0, skipping picked and removed slots. The
                // loop ends because lastChoice itself is 0, and the guard keeps choice below it.
                if ((k == KEY_NUM6 || c == RIGHT) && this.choice < this.lastChoice) {
                    boolean b = false;
                    while (!b) {
                        ++this.choice;
                        if (this.players[this.choice] == 0) {
                            b = true;
                        }
                    }
                    this.titlePanel.clear();
                    if (this.choice == this.winner) {
                        this.titlePanel.setText(GameMIDlet.getString(26), null, 0);
                    }
                    else {
                        this.titlePanel.setText(GameMIDlet.getString(9), null, 0);
                    }
                    this.setText(this.items[this.choice]);
                }
                // Mirror of the right step; firstChoice is 0 so the loop stops there at the
                // latest.
                if ((k == KEY_NUM4 || c == LEFT) && this.choice > this.firstChoice) {
                    boolean b = false;
                    while (!b) {
                        --this.choice;
                        if (this.players[this.choice] == 0) {
                            b = true;
                        }
                    }
                    this.titlePanel.clear();
                    if (this.choice == this.winner) {
                        this.titlePanel.setText(GameMIDlet.getString(26), null, 0);
                    }
                    else {
                        this.titlePanel.setText(GameMIDlet.getString(9), null, 0);
                    }
                    this.setText(this.items[this.choice]);
                }
                // A vote is accepted only for an in-range slot that is not the round winner and
                // only after the prompt delay; it is stored in voteTarget for the tally built when
                // the reveal loads.
                if ((k == KEY_NUM5 || c == FIRE || k == KEY_NUM8 || c == DOWN) && this.choice >= this.firstChoice && this.choice <= this.lastChoice && this.choice != this.winner && SurvivorCanvas.ready) {
                    this.voteTarget = this.choice;
                    latch();
                    SoundPlayer.stopAndReset(true);
                    this.changeState(19);
                }
                break;
            }
            case 19: {
                // drawRevealScreen draws the prompt, and so lets ready become true, only after the
                // reveal is done, so this confirm cannot fire during the reveal.
                if (SurvivorCanvas.ready && (k == KEY_NUM5 || c == FIRE || k == KEY_NUM8 || c == DOWN)) {
                    SoundPlayer.stopAndReset(true);
                    // An eliminated picked slot ends the run; otherwise play returns to the board.
                    if (this.eliminated) {
                        this.changeState(20);
                    }
                    else {
                        this.changeState(16);
                    }
                    latch();
                    break;
                }
                break;
            }
            case 20: {
                this.handleMenuKeys(k, c, 14);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public synchronized void handleKeyRelease(final int k, final int c) {
        // Only the runner and timing games get key releases; the other games react to presses
        // alone.
        if (this.state == 2) {
            this.runnerScreen.keyReleased(k, c);
        }
        if (this.state == 5) {
            this.timingGame.onKeyReleased(k, c);
        }
    }
    
    /*
     * Handles keys for Menu States.
     */
    private void handleMenuKeys(final int k, final int c, final int newState) {
        // Confirm keys scroll the panel until its last page and only then change state. The latch
        // resets the prompt, so the next screen waits 500 ms before it accepts a confirm.
        if (k == KEY_NUM5 || c == FIRE || k == KEY_NUM8 || c == DOWN) {
            if (this.menuPanel.isAtEnd()) {
                if (SurvivorCanvas.ready) {
                    latch();
                    this.changeState(newState);
                }
            }
            else {
                this.menuPanel.scrollDown();
            }
        }
        if ((k == KEY_NUM2 || c == UP) && !this.menuPanel.isAtStart()) {
            this.menuPanel.scrollUp();
        }
    }
    
    /*
     * Key Handler for scrolling text panels.
     */
    public boolean menuKeyPressed(final int k, final int c) {
        // Same scrolling rule as handleMenuKeys, but it returns true instead of changing state, so
        // the caller can open another step on the same screen.
        if (k == KEY_NUM5 || c == FIRE || k == KEY_NUM8 || c == DOWN) {
            if (this.menuPanel.isAtEnd()) {
                if (SurvivorCanvas.ready) {
                    latch();
                    return true;
                }
            }
            else {
                this.menuPanel.scrollDown();
            }
        }
        if ((k == KEY_NUM2 || c == UP) && !this.menuPanel.isAtStart()) {
            this.menuPanel.scrollUp();
        }
        return false;
    }
    
    /*
     * Clear current state of objects
     */
    private void releaseScreen(final int state) {
        // Frees what the state being left owns; called by changeState with the old state.
        // Mini-games get their own release call and the field is nulled so a new instance is built
        // next time.
        switch (state) {
            case 0: {
                this.laneGame.releaseImages();
                this.laneGame = null;
                break;
            }
            case 1: {
                this.slingshotScreen.unload();
                this.slingshotScreen = null;
                break;
            }
            case 2: {
                this.runnerScreen.releaseImages();
                this.runnerScreen = null;
                break;
            }
            case 3: {
                this.memoryGame.releaseImage();
                this.memoryGame = null;
                break;
            }
            case 4: {
                this.throwGame.release();
                this.throwGame = null;
                break;
            }
            case 5: {
                this.timingGame.releaseAssets();
                this.timingGame = null;
                break;
            }
            case 9: {
                this.tilesImg = null;
                this.cardsImg = null;
                this.buttonImg = null;
                break;
            }
            // The list states also put this canvas back on the display, so the loading screen can
            // be painted and loading can start.
            case 11: {
                this.optionImgs = null;
                this.modeList = null;
                this.showCanvas();
                break;
            }
            case 12: {
                this.optionImgs = null;
                this.playersList = null;
                this.showCanvas();
                break;
            }
            case 13: {
                this.optionImgs = null;
                this.gamesList = null;
                this.showCanvas();
                break;
            }
            case 16: {
                this.cardsImg = null;
                break;
            }
            case 18: {
                this.tilesImg = null;
                this.cardsImg = null;
                this.buttonImg = null;
                this.charImg = null;
            }
            case 19: {
                this.tilesImg = null;
                this.cardsImg = null;
                this.buttonImg = null;
                this.charImg = null;
                this.votes = null;
                break;
            }
            case 20: {
                // Ending the run drops players and schedule; a new run rebuilds them on the card
                // screen and in setup.
                this.charImg = null;
                this.schedule = null;
                this.players = null;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void changeState(final int type) {
        // State 7 is entered at once, so update and paint show the loading screen while the next
        // screen is built in steps; drawn false and load 0 restart that sequence.
        int ph = this.state;
        this.state = 7;
        SurvivorCanvas.drawn = false;
        this.load = 0;
        this.nextState = type;
        // Leaving state 6 skips releaseScreen, since nothing has been loaded for it.
        if (ph != 6) {
            this.releaseScreen(ph);
        }
    }
    
    /**
     * One loading step of the screen named by option: updateFrame calls it with action 0, 1, 2, 3
     * and 4 in turn. No branch handles action 0, so work starts at step 1, and the mini-game
     * branches build the game at step 1 and make their final call at step 4.
     */
    private void applyAction(final int option, final int action) {
        if (option == 11) {
            switch (action) {
                case 1: {
                    try {
                        // The icon strip is cut only once; the other two list options reuse the
                        // same optionImgs until a list state is left.
                        if (this.optionImgs == null) {
                            this.optionImgs = new Image[8];
                            final Image[] image = new Image[8];
                            final Image temp = this.loadImage(17, "r.bin");
                            for (int i = 0; i < this.optionImgs.length; ++i) {
                                image[i] = Image.createImage(16, 16);
                                final Graphics g = image[i].getGraphics();
                                // The strip is stacked vertically: drawing it at y -16*i into a
                                // 16×16 mutable image keeps cell i, and createImage(Image) then
                                // makes an immutable copy that a List can show.
                                g.drawImage(temp, 0, -i * 16, Graphics.LEFT | Graphics.TOP);
                                this.optionImgs[i] = Image.createImage(image[i]);
                            }
                        }
                    }
                    catch (Exception e) {}
                    break;
                }
                case 2: {
                    // Two mode entries with icons 0 and 1; the picked index becomes mode in
                    // commandAction.
                    this.modeList = new List(GameMIDlet.getString(49), List.IMPLICIT);
                    for (int i = 0; i < 2; ++i) {
                        this.modeList.append(GameMIDlet.getString(50 + i), this.optionImgs[i]);
                    }
                    this.modeList.addCommand(this.selectCommand);
                    this.modeList.addCommand(this.cancelCommand);
                    this.modeList.setCommandListener(this);
                    break;
                }
                case 4: {
                    Display.getDisplay(this.midlet).setCurrent(this.modeList);
                    // The mode list starts looping music (-1 count); continueGame restarts a
                    // looping track after a pause.
                    SoundPlayer.play(7, -1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 12) {
            switch (action) {
                case 1: {
                    try {
                        if (this.optionImgs == null) {
                            this.optionImgs = new Image[8];
                            final Image[] image = new Image[8];
                            final Image temp = this.loadImage(17, "r.bin");
                            for (int i = 0; i < this.optionImgs.length; ++i) {
                                image[i] = Image.createImage(16, 16);
                                final Graphics g = image[i].getGraphics();
                                g.drawImage(temp, 0, -i * 16, Graphics.LEFT | Graphics.TOP);
                                this.optionImgs[i] = Image.createImage(image[i]);
                            }
                        }
                    }
                    catch (Exception e2) {}
                    break;
                }
                case 2: {
                    this.playersList = new List(GameMIDlet.getString(52), List.IMPLICIT);
                    for (int i = 0; i < 5; ++i) {
                        // Five player-count entries share icon 0; the selected index plus one
                        // becomes the length of players.
                        this.playersList.append(GameMIDlet.getString(53 + i), this.optionImgs[0]);
                    }
                    this.playersList.addCommand(this.selectCommand);
                    this.playersList.addCommand(this.cancelCommand);
                    this.playersList.setCommandListener(this);
                    break;
                }
                case 4: {
                    Display.getDisplay(this.midlet).setCurrent(this.playersList);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 13) {
            switch (action) {
                case 1: {
                    try {
                        if (this.optionImgs == null) {
                            this.optionImgs = new Image[8];
                            final Image[] image = new Image[8];
                            final Image temp = this.loadImage(17, "r.bin");
                            for (int i = 0; i < this.optionImgs.length; ++i) {
                                image[i] = Image.createImage(16, 16);
                                final Graphics g = image[i].getGraphics();
                                g.drawImage(temp, 0, -i * 16, Graphics.LEFT | Graphics.TOP);
                                this.optionImgs[i] = Image.createImage(image[i]);
                            }
                        }
                    }
                    catch (Exception e3) {}
                    break;
                }
                case 2: {
                    this.gamesList = new List(GameMIDlet.getString(58), List.IMPLICIT);
                    for (int i = 0; i < 6; ++i) {
                        // Six games use icons 2–7; the selected index becomes gameType and so the
                        // state number of the game.
                        this.gamesList.append(GameMIDlet.getString(59 + i), this.optionImgs[i + 2]);
                    }
                    this.gamesList.addCommand(this.selectCommand);
                    this.gamesList.addCommand(this.cancelCommand);
                    this.gamesList.setCommandListener(this);
                    break;
                }
                case 3: {
                    this.record = 0;
                    break;
                }
                case 4: {
                    Display.getDisplay(this.midlet).setCurrent(this.gamesList);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 0) {
            switch (action) {
                case 1: {
                    // Memory is collected before each mini-game is built. setup gets mode and
                    // players so the game knows the path and the slot roles, and this canvas and
                    // the midlet.
                    System.gc();
                    this.laneGame = new LaneGame();
                    this.laneGame.setup(this.mode, this.players, this, this.midlet);
                    this.laneGame.setPhase(action);
                    break;
                }
                case 2: {
                    this.laneGame.setPhase(action);
                    break;
                }
                case 3: {
                    this.laneGame.setPhase(action);
                    break;
                }
                case 4: {
                    this.laneGame.stop();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 4) {
            switch (action) {
                case 1: {
                    System.gc();
                    this.throwGame = new ThrowGame();
                    this.throwGame.setup(this.mode, this.players, this, this.midlet);
                    this.throwGame.onEvent(action);
                    break;
                }
                case 2: {
                    this.throwGame.onEvent(action);
                    break;
                }
                case 3: {
                    this.throwGame.onEvent(action);
                    break;
                }
                case 4: {
                    this.throwGame.finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 1) {
            switch (action) {
                case 1: {
                    System.gc();
                    this.slingshotScreen = new SlingshotScreen();
                    this.slingshotScreen.setup(this.mode, this.players, this, this.midlet);
                    this.slingshotScreen.handleStage(action);
                    break;
                }
                case 2: {
                    this.slingshotScreen.handleStage(action);
                    break;
                }
                case 3: {
                    this.slingshotScreen.handleStage(action);
                    break;
                }
                case 4: {
                    this.slingshotScreen.stop();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 5) {
            switch (action) {
                case 1: {
                    System.gc();
                    this.timingGame = new TimingGame();
                    this.timingGame.init(this.mode, this.players, this, this.midlet);
                    this.timingGame.loadState(action);
                    break;
                }
                case 2: {
                    this.timingGame.loadState(action);
                    break;
                }
                case 3: {
                    this.timingGame.loadState(action);
                    break;
                }
                case 4: {
                    this.timingGame.stop();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 3) {
            switch (action) {
                case 1: {
                    System.gc();
                    this.memoryGame = new MemoryGame();
                    this.memoryGame.setup(this.mode, this.players, this, this.midlet);
                    this.memoryGame.onCommand(action);
                    break;
                }
                case 2: {
                    this.memoryGame.onCommand(action);
                    break;
                }
                case 3: {
                    this.memoryGame.onCommand(action);
                    break;
                }
                case 4: {
                    this.memoryGame.stop();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 2) {
            switch (action) {
                case 1: {
                    System.gc();
                    this.runnerScreen = new RunnerScreen();
                    this.runnerScreen.setup(this.mode, this.players, this, this.midlet);
                    this.runnerScreen.switchState(action);
                    break;
                }
                case 2: {
                    this.runnerScreen.switchState(action);
                    break;
                }
                case 3: {
                    this.runnerScreen.switchState(action);
                    break;
                }
                case 4: {
                    this.runnerScreen.stop();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 15) {
            switch (action) {
                case 1: {
                    // Setup intro for the scheduled mode: all flags from a previous run are
                    // cleared before the new schedule is built at step 2.
                    this.playerWon = false;
                    this.highScore = false;
                    this.eliminated = false;
                    this.menuPanel.clear();
                    this.menuPanel.setText(GameMIDlet.getString(47), new String[] { GameMIDlet.getString(79), GameMIDlet.getString(83) }, 0);
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(2), null, 0);
                    break;
                }
                case 2: {
                    // Seven slots start at -1, meaning free, so the placement loop below can find
                    // the gaps.
                    this.schedule = new int[7];
                    this.round = 0;
                    for (int i = 0; i < this.schedule.length; ++i) {
                        this.schedule[i] = -1;
                    }
                    // Slots 0, 2 and 4 alternate games 5 and 1, giving either 5,1,5 or 1,5,1, so
                    // those games always start the run and take every second round up to slot 4.
                    if (randomInt(2) == 0) {
                        this.schedule[0] = 5;
                        this.schedule[2] = 1;
                        this.schedule[4] = 5;
                    }
                    else {
                        this.schedule[0] = 1;
                        this.schedule[2] = 5;
                        this.schedule[4] = 1;
                    }
                    // Game 0 takes slot 5 or 6; the remaining three free slots (1, 3 and the other
                    // of 5 or 6) get games 2, 3 and 4.
                    if (randomInt(2) == 0) {
                        this.schedule[5] = 0;
                    }
                    else {
                        this.schedule[6] = 0;
                    }
                    // Places the remaining games into the free slots in a random order
                    final int[] secondary = { 2, 3, 4 };
                    for (int j = 0; j < secondary.length; ++j) {
                        boolean jumpout = false;
                        int cycles = 0;
                        // Walks secondary in a cycle and takes the first game not yet placed once
                        // more than select steps have passed; it goes into the lowest free slot.
                        // For example, with select 2 on the first pass, the check succeeds at
                        // cycles 3 with k back at 0, so game 2 goes into slot 1.
                        final int select = randomInt(6);
                        int k = 0;
                        while (!jumpout) {
                            if (cycles > select && secondary[k] != -1) {
                                boolean g = false;
                                int h = 0;
                                while (!g) {
                                    if (this.schedule[h] == -1) {
                                        this.schedule[h] = secondary[k];
                                        secondary[k] = -1;
                                        g = true;
                                        jumpout = true;
                                    }
                                    ++h;
                                }
                            }
                            ++cycles;
                            ++k;
                            if (k >= secondary.length) {
                                k = 0;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // A new scheduled run deletes any earlier save.
                    this.deleteSave();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 10) {
            switch (action) {
                case 1: {
                    this.titlePanel.clear();
                    // In the scheduled mode the game for this round comes from the schedule; in
                    // the single-game path gameType was set from the games list.
                    if (this.mode == 1) {
                        this.gameType = this.schedule[this.round];
                    }
                    if (this.mode == 1) {
                        // Games 1 and 5 get one title and the other games another, which changes
                        // once finalRound is set.
                        if (this.gameType != 1 && this.gameType != 5) {
                            if (SurvivorCanvas.finalRound) {
                                this.titlePanel.setText(GameMIDlet.getString(74), null, 0);
                            }
                            else {
                                this.titlePanel.setText(GameMIDlet.getString(0), null, 0);
                            }
                        }
                        else {
                            this.titlePanel.setText(GameMIDlet.getString(1), null, 0);
                        }
                    }
                    else {
                        this.titlePanel.setText(GameMIDlet.getString(2), null, 0);
                    }
                    this.menuPanel.clear();
                    // Instruction text chosen by gameType; some strings take filler arguments from
                    // string 79.
                    if (this.gameType == 0) {
                        this.menuPanel.setText(GameMIDlet.getString(25), new String[] { GameMIDlet.getString(79) }, 0);
                    }
                    else if (this.gameType == 1) {
                        this.menuPanel.setText(GameMIDlet.getString(29), new String[] { GameMIDlet.getString(79), GameMIDlet.getString(79), GameMIDlet.getString(79) }, 0);
                    }
                    else if (this.gameType == 2) {
                        this.menuPanel.setText(GameMIDlet.getString(30), null, 0);
                    }
                    else if (this.gameType == 3) {
                        this.menuPanel.setText(GameMIDlet.getString(31), null, 0);
                    }
                    else if (this.gameType == 4) {
                        this.menuPanel.setText(GameMIDlet.getString(32), new String[] { GameMIDlet.getString(79), GameMIDlet.getString(79), GameMIDlet.getString(79) }, 0);
                    }
                    else {
                        this.menuPanel.setText(GameMIDlet.getString(33), null, 0);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 8) {
            switch (action) {
                case 1: {
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(3), null, 0);
                    this.menuPanel.clear();
                    // Pairs each result with its slot, then sorts the pairs by result, highest
                    // first. Swaps happen only on strictly greater values, so ties keep the lower
                    // slot first.
                    final int[][] order = new int[this.times.length][2];
                    int playerIndex = 0;
                    for (int l = 0; l < this.times.length; ++l) {
                        order[l][0] = this.times[l];
                        order[l][1] = l;
                        // Only the picked slot's result is added to total; playerIndex stays 0 if
                        // no slot is marked 1.
                        if (this.mode == 1 && this.players[l] == 1) {
                            this.total += this.times[l];
                            playerIndex = l;
                        }
                    }
                    for (int l = 0; l < this.times.length; ++l) {
                        for (int i2 = 0; i2 < this.times.length - 1; ++i2) {
                            if (order[i2 + 1][0] > order[i2][0]) {
                                final int temp2 = order[i2][0];
                                final int temp3 = order[i2][1];
                                order[i2][0] = order[i2 + 1][0];
                                order[i2][1] = order[i2 + 1][1];
                                order[i2 + 1][0] = temp2;
                                order[i2 + 1][1] = temp3;
                            }
                        }
                    }
                    // Single-game path: every slot is listed with its rank text and its 1-based
                    // slot number.
                    if (this.mode == 0) {
                        for (int l = 0; l < this.times.length; ++l) {
                            this.menuPanel.setText(GameMIDlet.getString(34) + Integer.toString(order[l][0]), new String[] { Integer.toString(order[l][1] + 1) }, 0);
                        }
                        this.canReplay = false;
                        // With a single result entry, replay is offered and the record comparison
                        // keeps bestRecord as the larger of the two.
                        if (this.times.length == 1) {
                            this.canReplay = true;
                            if (this.bestRecord < this.record) {
                                this.bestRecord = this.record;
                            }
                            else {
                                this.record = this.bestRecord;
                            }
                            this.menuPanel.addLine("", 0);
                            this.menuPanel.setText(GameMIDlet.getString(80), new String[] { GameMIDlet.getString(81), GameMIDlet.getString(79) }, 0);
                        }
                    }
                    else {
                        // The top entry after the sort wins the round; if it is the picked slot,
                        // the later vote goes down the tallying branch.
                        this.winner = order[0][1];
                        if (this.players[this.winner] == 1) {
                            this.playerWon = true;
                        }
                        else {
                            this.playerWon = false;
                        }
                        for (int l = 0; l < this.times.length; ++l) {
                            int arrow = 0;
                            // Arrow style 2 marks the picked slot's row in the panel.
                            if (order[l][1] == playerIndex) {
                                arrow = 2;
                            }
                            if (order[l][0] != -1) {
                                // Games 0 and 2 show seconds and game 4 metres. formatScore is
                                // called here while state is 7, so it divides by 1000.
                                if (this.gameType != 0 && this.gameType != 2) {
                                    if (this.gameType == 4) {
                                        this.menuPanel.setText(this.items[order[l][1]] + " :" + this.formatScore(order[l][0]) + "m", null, arrow);
                                    }
                                    else {
                                        this.menuPanel.setText(this.items[order[l][1]] + " :" + this.formatScore(order[l][0]), null, arrow);
                                    }
                                }
                                else {
                                    this.menuPanel.setText(this.items[order[l][1]] + " :" + this.formatScore(order[l][0]) + "s", null, arrow);
                                }
                            }
                        }
                        this.menuPanel.addLine("", 0);
                        if (!this.playerWon) {
                            if (!SurvivorCanvas.finalRound) {
                                this.menuPanel.setText(GameMIDlet.getString(21), new String[] { this.items[this.winner] }, 2);
                            }
                            else {
                                this.menuPanel.setText(GameMIDlet.getString(73), new String[] { this.items[this.winner] }, 2);
                            }
                        }
                        else if (!SurvivorCanvas.finalRound) {
                            this.menuPanel.setText(GameMIDlet.getString(23), null, 2);
                        }
                        else {
                            this.menuPanel.setText(GameMIDlet.getString(22), null, 2);
                        }
                        // Rounds 5 and 6 always go through this step, so finalRound becomes true
                        // after the sixth round and changes the texts of the seventh.
                        ++this.round;
                        if (this.round < 6) {
                            SurvivorCanvas.finalRound = false;
                        }
                        else {
                            SurvivorCanvas.finalRound = true;
                        }
                    }
                    break;
                }
                case 3: {
                    // The save records result 1, which continueGame resumes at the voting screen;
                    // after the seventh round the save is deleted.
                    if (this.mode == 1) {
                        if (this.round < 7) {
                            this.saveGame(1);
                        }
                        else {
                            this.deleteSave();
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.mode == 1) {
                        // Plays one result jingle, count 1, chosen by whether the picked slot won.
                        if (this.playerWon) {
                            SoundPlayer.play(3, 1);
                        }
                        else {
                            SoundPlayer.play(5, 1);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 17) {
            switch (action) {
                case 1: {
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(4), null, 0);
                    this.menuPanel.clear();
                    // Nine equally likely events; each shows a text and changes score, some with
                    // one or two names from pickNames.
                    switch (randomInt(9)) {
                        case 0: {
                            this.menuPanel.setText(GameMIDlet.getString(38), null, 0);
                            this.score += 5000;
                            break;
                        }
                        case 1: {
                            this.menuPanel.setText(GameMIDlet.getString(39), this.pickNames(2), 0);
                            this.score += 20000;
                            break;
                        }
                        case 2: {
                            this.menuPanel.setText(GameMIDlet.getString(40), this.pickNames(1), 0);
                            this.score += 10000;
                            break;
                        }
                        case 3: {
                            this.menuPanel.setText(GameMIDlet.getString(41), this.pickNames(1), 0);
                            this.score -= 15000;
                            break;
                        }
                        case 4: {
                            this.menuPanel.setText(GameMIDlet.getString(42), null, 0);
                            // Adds a third with integer division; for example, 30000 becomes
                            // 40000.
                            this.score += this.score / 3;
                            break;
                        }
                        case 5: {
                            this.menuPanel.setText(GameMIDlet.getString(43), null, 0);
                            this.score += 5000;
                            break;
                        }
                        case 6: {
                            this.menuPanel.setText(GameMIDlet.getString(44), null, 0);
                            this.score -= 5000;
                            break;
                        }
                        case 7: {
                            this.menuPanel.setText(GameMIDlet.getString(45), null, 0);
                            this.score += 10000;
                            break;
                        }
                        case 8: {
                            this.menuPanel.setText(GameMIDlet.getString(46), null, 0);
                            this.score -= 10000;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // Result 0 makes continueGame resume at the next game's intro.
                    this.saveGame(0);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 9) {
            switch (action) {
                case 1: {
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(5), null, 0);
                    try {
                        // Card select loads tiles for the side arrows, cards and the name button.
                        if (this.tilesImg == null) {
                            this.tilesImg = this.loadImage(0, "r.bin");
                        }
                        if (this.cardsImg == null) {
                            this.cardsImg = this.loadImage(5, "r.bin");
                        }
                        if (this.buttonImg == null) {
                            this.buttonImg = this.loadImage(9, "r.bin");
                        }
                    }
                    catch (Exception e4) {}
                    break;
                }
                case 2: {
                    this.selection = 0;
                    this.setText(this.items[this.selection]);
                    break;
                }
                case 3: {
                    // Every slot starts at 0; pressing confirm on this screen then sets the picked
                    // one to 1.
                    this.players = new int[5];
                    for (int i = 0; i < this.players.length; ++i) {
                        this.players[i] = 0;
                    }
                    break;
                }
                case 4: {
                    this.arrowTimer = 0;
                    this.arrowOffset = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 16) {
            switch (action) {
                case 1: {
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(7), null, 0);
                    break;
                }
                case 2: {
                    try {
                        if (this.cardsImg == null) {
                            this.cardsImg = this.loadImage(5, "r.bin");
                        }
                    }
                    catch (Exception e5) {}
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 18) {
            switch (action) {
                case 1: {
                    // Voting screen intro: text first, then the images the chooser and card back
                    // need.
                    this.menuPanel.clear();
                    this.menuPanel.setText(GameMIDlet.getString(72), null, 0);
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(6), null, 0);
                    try {
                        if (this.tilesImg == null) {
                            this.tilesImg = this.loadImage(0, "r.bin");
                        }
                        if (this.cardsImg == null) {
                            this.cardsImg = this.loadImage(5, "r.bin");
                        }
                        if (this.buttonImg == null) {
                            this.buttonImg = this.loadImage(9, "r.bin");
                        }
                        if (this.charImg == null) {
                            this.charImg = this.loadImage(12, "r.bin");
                        }
                    }
                    catch (Exception e6) {}
                    break;
                }
                case 2: {
                    // Finds the first and last slots still at 0, which bound the chooser; choice
                    // starts at the first.
                    this.firstChoice = 0;
                    this.lastChoice = 0;
                    boolean b = false;
                    for (int i = 0; i < this.players.length; ++i) {
                        if (this.players[i] == 0) {
                            this.lastChoice = i;
                            if (!b) {
                                b = true;
                                this.firstChoice = i;
                            }
                        }
                    }
                    this.choice = this.firstChoice;
                    break;
                }
                case 4: {
                    this.arrowTimer = 0;
                    this.arrowOffset = 0;
                    // The character bounce starts at frame 0 moving up, and the chooser stays
                    // closed until the intro text is done.
                    this.anm = 0;
                    this.animTimer = 0;
                    this.dir = 1;
                    this.choosing = false;
                    SoundPlayer.play(4, -1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 19) {
            switch (action) {
                case 1: {
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(27), null, 0);
                    try {
                        if (this.tilesImg == null) {
                            this.tilesImg = this.loadImage(0, "r.bin");
                        }
                        if (this.cardsImg == null) {
                            this.cardsImg = this.loadImage(5, "r.bin");
                        }
                        if (this.buttonImg == null) {
                            this.buttonImg = this.loadImage(9, "r.bin");
                        }
                        if (this.charImg == null) {
                            this.charImg = this.loadImage(12, "r.bin");
                        }
                    }
                    catch (Exception e7) {}
                    break;
                }
                case 2: {
                    this.highScore = false;
                    // A score above 50000 sends the vote down the tallying branch even if the
                    // picked slot lost the round.
                    if (this.score > 50000) {
                        this.highScore = true;
                    }
                    this.eliminated = false;
                    // allF counts slots still in play (0 or 1); add is the picked slot, the one
                    // marked 1.
                    int allF = 0;
                    int add = 0;
                    for (int i = 0; i < this.players.length; ++i) {
                        if (this.players[i] == 0) {
                            ++allF;
                        }
                        else if (this.players[i] == 1) {
                            add = i;
                            ++allF;
                        }
                    }
                    if (this.players[this.winner] == 1) {
                        this.playerWon = true;
                    }
                    else {
                        this.playerWon = false;
                    }
                    // In the tallying branch one of the others is voted out; in the other branch
                    // the picked slot is.
                    if (this.playerWon || this.highScore) {
                        // Tallies the votes: one for the player's choice, the rest drawn at random
                        int rem = 0;
                        final int[] candidates;
                        // Candidates are the slots at 0 other than the winner. If the picked slot
                        // won it is the winner, so that is allF-1; otherwise the winner is one of
                        // the 0 slots, so allF-2.
                        if (this.playerWon) {
                            candidates = new int[allF - 1];
                        }
                        else {
                            candidates = new int[allF - 2];
                        }
                        final int[] tally = new int[this.players.length];
                        // The picked slot's own vote goes to voteTarget.
                        ++tally[this.voteTarget];
                        for (int i = 0; i < this.players.length; ++i) {
                            if (this.players[i] == 0 && i != this.winner) {
                                candidates[rem] = i;
                                ++rem;
                            }
                        }
                        // allF-1 further votes each go to a random candidate from 0 to length-2.
                        // When the draw equals the loop index it is moved to candidate 0 (draw
                        // above 1) or to the last candidate. With one candidate every draw is 0,
                        // so the first vote goes to the picked slot instead.
                        for (int i = 0; i < allF - 1; ++i) {
                            boolean jumpout = false;
                            int j = randomInt(candidates.length - 1);
                            if (j == i) {
                                if (candidates.length > 1) {
                                    if (j > 1) {
                                        j = 0;
                                    }
                                    else {
                                        j = candidates.length - 1;
                                    }
                                }
                                else {
                                    jumpout = true;
                                    ++tally[add];
                                }
                            }
                            if (!jumpout) {
                                ++tally[candidates[j]];
                            }
                        }
                        // Pairs each slot with its vote count and sorts by count, highest first;
                        // equal counts keep slot order.
                        final int[][] order = new int[this.players.length][2];
                        for (int i = 0; i < this.players.length; ++i) {
                            order[i][0] = i;
                            order[i][1] = tally[i];
                        }
                        for (int i = 0; i < this.players.length; ++i) {
                            for (int l = 0; l < this.players.length - 1; ++l) {
                                if (order[l + 1][1] > order[l][1]) {
                                    final int temp = order[l][0];
                                    final int temp2 = order[l][1];
                                    order[l][0] = order[l + 1][0];
                                    order[l][1] = order[l + 1][1];
                                    order[l + 1][0] = temp;
                                    order[l + 1][1] = temp2;
                                }
                            }
                        }
                        // Breaks a tie for the most votes
                        if (order[0][1] == order[1][1]) {
                            // While round is 4, a tie at the top is broken by taking a vote from
                            // second place and giving it to the next remaining 0 slot that is not
                            // the winner, or to the picked slot if none is found.
                            if (this.round == 4) {
                                --order[1][1];
                                boolean jumpout = false;
                                for (int i = 2; i < this.players.length; ++i) {
                                    if (!jumpout && this.players[order[i][0]] == 0 && order[i][0] != this.winner) {
                                        jumpout = true;
                                        ++order[i][1];
                                    }
                                }
                                if (!jumpout) {
                                    for (int i = 0; i < this.players.length; ++i) {
                                        if (this.players[order[i][0]] == 1) {
                                            ++order[i][1];
                                        }
                                    }
                                }
                            }
                            else {
                                // In other rounds the first of the tied pair gains the vote the
                                // second loses, so it stands alone at the top.
                                ++order[0][1];
                                --order[1][1];
                            }
                        }
                        // The slot with the most votes is put out.
                        this.players[order[0][0]] = -1;
                        // The reveal shows one entry per voter still in play, except that with
                        // five in play and four votes at the top it shows four.
                        if (allF == 5) {
                            if (order[0][1] == 4) {
                                this.votes = new int[4];
                            }
                            else {
                                this.votes = new int[5];
                            }
                        }
                        else {
                            this.votes = new int[allF];
                        }
                        int k = 0;
                        // Fills the reveal from the least-voted slots up, one entry per vote, so
                        // the put-out slot's votes come last; entries beyond the array length are
                        // dropped.
                        for (int i = this.players.length - 1; i > -1; --i) {
                            if (order[i][1] != 0) {
                                for (int i2 = 0; i2 < order[i][1]; ++i2) {
                                    if (k < this.votes.length) {
                                        this.votes[k] = order[i][0];
                                        ++k;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Neither won nor high score: the picked slot is put out, with the first
                        // vote its own choice and every other vote against it.
                        this.eliminated = true;
                        if (allF > 3) {
                            this.votes = new int[4];
                        }
                        else {
                            this.votes = new int[3];
                        }
                        this.votes[0] = this.voteTarget;
                        for (int fill = 1; fill < this.votes.length; ++fill) {
                            this.votes[fill] = add;
                        }
                    }
                    // Half the time the first entry swaps with the second to last, which varies
                    // the order without moving the final, deciding entry.
                    if (randomInt(2) == 0) {
                        final int temp3 = this.votes.length - 2;
                        final int first = this.votes[0];
                        this.votes[0] = this.votes[temp3];
                        this.votes[temp3] = first;
                    }
                    break;
                }
                case 3: {
                    // Starts the reveal at entry 0 with its name shown; the picked slot's name
                    // gets its own color.
                    this.done = false;
                    this.revealTimer = 0;
                    this.revealIndex = 0;
                    this.dir = 1;
                    this.setText(this.items[this.votes[this.revealIndex]]);
                    if (this.players[this.votes[this.revealIndex]] == 1) {
                        this.nameColor = 16776960;
                    }
                    else {
                        this.nameColor = 0;
                    }
                    this.showName = true;
                    break;
                }
                case 4: {
                    if (!this.eliminated) {
                        // Result 2 makes continueGame resume at the board; a run that ends here
                        // deletes its save.
                        this.saveGame(2);
                    }
                    else {
                        this.deleteSave();
                    }
                    SoundPlayer.play(4, -1);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 20) {
            switch (action) {
                case 1: {
                    this.animTimer = 0;
                    this.titlePanel.clear();
                    this.titlePanel.setText(GameMIDlet.getString(65), null, 0);
                    this.menuPanel.clear();
                    // round beyond the last schedule index means all seven rounds were played, so
                    // the text depends on playerWon; otherwise the run ended by elimination. anm 3
                    // starts the 3/4 alternation, 0 the bounce.
                    if (this.round > this.schedule.length - 1) {
                        if (this.playerWon) {
                            this.menuPanel.setText(GameMIDlet.getString(68), null, 0);
                            this.dir = 1;
                            this.anm = 0;
                        }
                        else {
                            this.menuPanel.setText(GameMIDlet.getString(67), null, 0);
                            this.anm = 3;
                        }
                    }
                    else {
                        this.menuPanel.setText(GameMIDlet.getString(66), null, 0);
                        this.anm = 3;
                    }
                    // The total line is added under the outcome text.
                    this.menuPanel.setText(GameMIDlet.getString(20), new String[] { Integer.toString(this.total) }, 0);
                    break;
                }
                case 2: {
                    try {
                        if (this.charImg == null) {
                            this.charImg = this.loadImage(12, "r.bin");
                        }
                    }
                    catch (Exception e8) {}
                    break;
                }
                case 3: {
                    this.endTimer = 0;
                    break;
                }
                case 4: {
                    if (this.playerWon) {
                        SoundPlayer.play(2, 1);
                    }
                    else {
                        SoundPlayer.play(1, 1);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (option == 14 && action == 4) {
            // Quitting clears the save flag and raises the quit request polled through
            // isQuitRequested.
            this.saveAvailable = false;
            this.quitRequested = true;
        }
    }
    
    /*
     * Start a new game.
     */
    public void restartGame() {
        // A new game resets the prompt and round flags and the total, then goes to the mode list
        // through the usual loading sequence.
        this.quitRequested = false;
        this.saveAvailable = true;
        SurvivorCanvas.resetPointer = true;
        SurvivorCanvas.ready = false;
        SurvivorCanvas.finalRound = false;
        SurvivorCanvas.pointerTimer = 0;
        SurvivorCanvas.pointerFrame = 0;
        this.total = 0;
        this.changeState(11);
        super.restartGame();
    }
    
    /*
     * Stops sound before pausing.
     */
    public void pauseGame() {
        // Sound is stopped before the superclass pause.
        SoundPlayer.stopAndReset(false);
        super.pauseGame();
    }
    
    /*
     * Restarts the current track if needed and picks the first screen from the save.
     */
    public void continueGame() {
        try {
            // Only a looping track (count -1) is restarted on resume; one-shot jingles are not
            // replayed.
            if (SoundPlayer.playingIndex != -1 && SoundPlayer.loopCount == -1) {
                SoundPlayer.play(SoundPlayer.playingIndex, -1);
            }
        }
        catch (Exception e) {}
        // On the first start, state 6, the saved result code picks the entry screen: 0 the next
        // game's intro, 1 the voting screen, otherwise the board. With no store loadGame returns
        // 0.
        if (this.state == 6) {
            final int load = this.loadGame();
            if (load == 0) {
                this.changeState(10);
            }
            else if (load == 1) {
                this.changeState(18);
            }
            else {
                this.changeState(16);
            }
        }
        // The runner and timing games track held keys, so those are cleared when play resumes.
        if (this.state == 2) {
            this.runnerScreen.clearKeys();
        }
        if (this.state == 5) {
            this.timingGame.clearKeys();
        }
        super.continueGame();
    }
    
    public void resumeGame() {
        // Sound is stopped before the superclass resume.
        SoundPlayer.stopAndReset(true);
        super.resumeGame();
    }
    
    public void onBackground() {
    }
    
    /*-----------------------------------------------------------------------------------------------
     Handle States on Frame Update.
     -----------------------------------------------------------------------------------------------*/
    public synchronized void updateFrame(final int lastTime, final int gameTime) {
        // The prompt timer stops counting once it reaches 500, the point where drawPointer sets
        // ready.
        if (SurvivorCanvas.pointerTimer < 500) {
            SurvivorCanvas.pointerTimer += lastTime;
        }
        switch (this.state) {
            case 0: {
                // When the game's check returns true, its results are copied into times and the
                // screen moves on; otherwise the game advances one frame.
                if (this.laneGame.isRunning()) {
                    this.times = this.laneGame.getTimes();
                    this.changeState(8);
                    break;
                }
                this.laneGame.update(lastTime, gameTime);
                break;
            }
            case 1: {
                if (this.slingshotScreen.isRunning()) {
                    this.times = this.slingshotScreen.getScores();
                    if (this.mode == 0) {
                        this.changeState(8);
                        break;
                    }
                    // Games 1 and 5 in the scheduled mode skip the results list: the round
                    // advances here and times[0] feeds score and total before the event screen.
                    ++this.round;
                    this.score = this.times[0];
                    this.total += this.times[0];
                    this.changeState(17);
                    break;
                }
                this.slingshotScreen.update(lastTime, gameTime);
                break;
            }
            case 2: {
                if (this.runnerScreen.isRunning()) {
                    this.times = this.runnerScreen.getResults();
                    this.changeState(8);
                    break;
                }
                this.runnerScreen.update(lastTime, gameTime);
                break;
            }
            case 3: {
                if (this.memoryGame.isRunning()) {
                    this.times = this.memoryGame.getScores();
                    this.changeState(8);
                    break;
                }
                this.memoryGame.update(lastTime, gameTime);
                break;
            }
            case 4: {
                if (this.throwGame.isRunning()) {
                    this.times = this.throwGame.getTotals();
                    this.changeState(8);
                    break;
                }
                this.throwGame.update(lastTime, gameTime);
                break;
            }
            case 5: {
                if (this.timingGame.isPlaying()) {
                    this.times = this.timingGame.getResults();
                    if (this.mode == 0) {
                        this.changeState(8);
                        break;
                    }
                    ++this.round;
                    this.score = this.times[0];
                    this.total += this.times[0];
                    this.changeState(17);
                    break;
                }
                this.timingGame.update(lastTime, gameTime);
                break;
            }
            case 7: {
                // Runs one loading step per drawn frame
                if (this.load < 5) {
                    // drawn stays true until the next changeState, so after the first painted
                    // loading frame each later update runs one more step, until load reaches 5.
                    if (SurvivorCanvas.drawn) {
                        this.applyAction(this.nextState, this.load);
                        ++this.load;
                    }
                    break;
                }
                // After steps 0–4 the prepared screen becomes current.
                this.state = this.nextState;
                break;
            }
            case 9: {
                // Every 50 ms the arrows move out one pixel, up to 5, then snap back to 0.
                this.arrowTimer += lastTime;
                if (this.arrowTimer > 50) {
                    this.arrowTimer = 0;
                    if (this.arrowOffset < 5) {
                        ++this.arrowOffset;
                        break;
                    }
                    this.arrowOffset = 0;
                }
                break;
            }
            case 18: {
                this.arrowTimer += lastTime;
                if (this.arrowTimer > 50) {
                    this.arrowTimer = 0;
                    if (this.arrowOffset < 5) {
                        ++this.arrowOffset;
                    }
                    else {
                        this.arrowOffset = 0;
                    }
                }
                // Every 150 ms anm steps by dir and turns at either end, giving the repeating
                // sequence 0, 1, 2, 1, 0, 1, 2, 1 and so on.
                this.animTimer += lastTime;
                if (this.animTimer > 150) {
                    this.animTimer = 0;
                    this.anm += this.dir;
                    if (this.anm > 2) {
                        this.anm = 1;
                        this.dir = -1;
                        break;
                    }
                    if (this.anm < 0) {
                        this.anm = 1;
                        this.dir = 1;
                    }
                }
                break;
            }
            case 19: {
                if (!this.done) {
                    this.revealTimer += lastTime;
                    // After 1000 ms the name is hidden, except on the last entry, which stays
                    // visible.
                    if (this.revealTimer > 1000 && this.showName && this.revealIndex < this.votes.length - 1) {
                        this.showName = false;
                    }
                    // Every 2000 ms the next entry is shown with its color; after the last entry
                    // the reveal is marked done and the title changes.
                    if (this.revealTimer > 2000) {
                        this.revealTimer = 0;
                        if (this.revealIndex < this.votes.length - 1) {
                            ++this.revealIndex;
                            this.showName = true;
                            if (this.players[this.votes[this.revealIndex]] == 1) {
                                this.nameColor = 16776960;
                            }
                            else {
                                this.nameColor = 0;
                            }
                            this.setText(this.items[this.votes[this.revealIndex]]);
                        }
                        else {
                            this.done = true;
                            this.titlePanel.clear();
                            this.titlePanel.setText(GameMIDlet.getString(8), null, 0);
                        }
                    }
                }
                this.animTimer += lastTime;
                if (this.animTimer > 150) {
                    this.animTimer = 0;
                    if (!this.done) {
                        this.anm += this.dir;
                        if (this.anm > 2) {
                            this.anm = 1;
                            this.dir = -1;
                            break;
                        }
                        if (this.anm < 0) {
                            this.anm = 1;
                            this.dir = 1;
                        }
                        break;
                    }
                    // After the reveal the frame alternates between 3 and 4 every 150 ms.
                    if (this.anm != 3) {
                        this.anm = 3;
                        break;
                    }
                    this.anm = 4;
                }
                break;
            }
            case 20: {
                this.animTimer += lastTime;
                if (this.animTimer > 150) {
                    this.animTimer = 0;
                    // The picked slot bounces through frames 0–2 if it won; otherwise it
                    // alternates between 3 and 4.
                    if (this.playerWon) {
                        this.anm += this.dir;
                        if (this.anm > 2) {
                            this.anm = 1;
                            this.dir = -1;
                        }
                        else if (this.anm < 0) {
                            this.anm = 1;
                            this.dir = 1;
                        }
                    }
                    else if (this.anm != 3) {
                        this.anm = 3;
                    }
                    else {
                        this.anm = 4;
                    }
                }
                // Counting stops just past 1500, where drawEndingScreen starts showing the
                // summary.
                if (this.endTimer <= 1500) {
                    this.endTimer += lastTime;
                }
                break;
            }
            default: {
                break;
            }
        }
        // On text screens the title scrolls one step every 3000 ms and returns to the start after
        // its last line.
        if (this.state == 15 || this.state == 9 || this.state == 16 || this.state == 10 || this.state == 17 || this.state == 8 || this.state == 18 || this.state == 19 || this.state == 19 || this.state == 20) {
            this.scrollTimer += lastTime;
            if (this.scrollTimer > 3000) {
                this.scrollTimer = 0;
                if (!this.titlePanel.isAtEnd()) {
                    this.titlePanel.scrollDown();
                }
                else {
                    this.titlePanel.resetScroll();
                }
            }
        }
    }
    
    /*-----------------------------------------------------------------------------------------------
     Draws the current state.
     -----------------------------------------------------------------------------------------------*/
    public synchronized void renderScreen(final Graphics g) {
        // Paints whatever state is current; the list states and the quit state paint nothing here.
        switch (this.state) {
            case 0: {
                this.laneGame.paint(g);
                break;
            }
            case 1: {
                this.slingshotScreen.paint(g);
                break;
            }
            case 2: {
                this.runnerScreen.paint(g);
                break;
            }
            case 3: {
                this.memoryGame.drawBoard(g);
                break;
            }
            case 4: {
                this.throwGame.paint(g);
                break;
            }
            case 5: {
                this.timingGame.paint(g);
                break;
            }
            case 7: {
                // The loading screen shows the step counter as a progress bar and sets drawn,
                // which lets loading proceed.
                this.drawLoading(g, this.load);
                break;
            }
            case 8: {
                this.drawResults(g);
            }
            case 17: {
                this.drawIntroScreen(g);
                break;
            }
            case 9: {
                this.drawCardSelect(g);
                break;
            }
            case 10: {
                this.drawScoreScreen(g);
                break;
            }
            case 15: {
                this.drawSetupScreen(g);
                break;
            }
            case 16: {
                this.drawBoard(g);
                break;
            }
            case 18: {
                this.drawDealScreen(g);
                break;
            }
            case 19: {
                this.drawRevealScreen(g);
                break;
            }
            case 20: {
                this.drawEndingScreen(g);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /*
     * Screen 10
     */
    private void drawScoreScreen(final Graphics g) {
        // The background is filled first, then the translucent backdrop, frame, text, title bar
        // and header, so the header covers anything drawn under it.
        g.setColor(6462211);
        g.fillRect(0, 0, 128, 128);
        g.setClip(0, 0, 128, 128);
        drawBackdrop(g);
        this.drawMenuFrame(g);
        this.menuPanel.paint(g, true);
        this.drawTitleBar(g);
        this.titlePanel.paint(g, true);
        drawHeader(g);
    }
    
    /*
     * Screen 15
     */
    private void drawSetupScreen(final Graphics g) {
        // Paints title bar and header first, then the backdrop and panel over the rest.
        g.setClip(0, 0, 128, 128);
        g.setColor(6462211);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        drawHeader(g);
        g.setClip(0, 0, 128, 128);
        drawBackdrop(g);
        this.drawMenuFrame(g);
        this.menuPanel.paint(g, true);
        this.titlePanel.paint(g, true);
    }
    
    /*
     * Screen 17
     */
    private void drawIntroScreen(final Graphics g) {
        // Same layering as drawSetupScreen, used for the event screen.
        g.setClip(0, 0, 128, 128);
        g.setColor(6462211);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        drawHeader(g);
        g.setClip(0, 0, 128, 128);
        drawBackdrop(g);
        this.drawMenuFrame(g);
        this.menuPanel.paint(g, true);
        this.titlePanel.paint(g, true);
    }
    
    /*
     * Menu Window (used across multiple screens)
     */
    public void drawMenuFrame(final Graphics g) {
        // The frame is lineH+20 px from the top and 8 px from each side. With lineH 18 it runs
        // from (8, 38) to (120, 124), and its centre column x+w/2-5 is 59, where the scroll arrows
        // and the prompt are drawn.
        g.setColor(4350725);
        g.setClip(0, 0, 128, 128);
        final int x = 8;
        final int y = 16 + SurvivorCanvas.lineH + 4;
        final int w = 128 - x - 8;
        final int h = 128 - y - 0 - 4;
        g.drawRect(x, y, w, h);
        // The prompt replaces the down arrow only when the text is on its last page, which matches
        // when handleMenuKeys will accept a confirm.
        if (this.menuPanel.isAtEnd()) {
            this.drawPointer(g);
        }
        else {
            g.setClip(x + w / 2 - 5, y + h - 3 - 4, 5 + 6, 7);
            // The clip shows the bottom 7 rows of the arrow image's first 11 columns.
            g.drawImage(this.arrowImg, x + w / 2 - 5, y + h, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (!this.menuPanel.isAtStart()) {
            g.setClip(x + w / 2 - 5, y, 5 + 6, 7);
            // The image is shifted left 11 px, so the clip shows the up arrow from columns 11–21.
            g.drawImage(this.arrowImg, x + w / 2 - 5 - 11, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /*
     * Top Bar for Text Screens
     */
    private void drawTitleBar(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(4350725);
        // The title bar starts below the 11 px header and its two divider lines and is one title
        // line high.
        g.fillRect(0, 0 + 14, 128, SurvivorCanvas.lineH);
    }
    
    /*
     * Screen 9 : Card Select Screen
     */
    private void drawCardSelect(final Graphics g) {
        g.setColor(6462211);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        drawHeader(g);
        // Side arrows appear only where the selection can still move, matching the 0–4 bounds in
        // handleKey.
        if (this.selection > 0) {
            this.drawLeftArrow(g);
        }
        if (this.selection < 4) {
            this.drawRightArrow(g);
        }
        this.drawCard(g, this.selection);
        g.setClip(0, 0, 128, 128);
        // The button sits under the card; drawText centres the name on it.
        g.drawImage(this.buttonImg, 32, 32 + 51, Graphics.LEFT | Graphics.TOP);
        this.titlePanel.paint(g, true);
        this.drawText(g);
        this.drawPointer(g);
    }
    
    /*
     * Screen 18 : Deal Screen
     */
    private void drawDealScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        drawHeader(g);
        // Before the chooser opens, the card back and intro text are shown; afterwards, the
        // chooser with arrows limited to the remaining slots.
        if (!this.choosing) {
            this.drawCardBack(g);
            g.setClip(0, 0, 128, 128);
            drawBackdrop(g);
            this.drawMenuFrame(g);
            this.menuPanel.paint(g, true);
        }
        else {
            if (this.choice > this.firstChoice) {
                this.drawLeftArrow(g);
            }
            if (this.choice < this.lastChoice) {
                this.drawRightArrow(g);
            }
            if (this.choice >= this.firstChoice && this.choice <= this.lastChoice) {
                g.setClip(0, 0, 128, 128);
                g.drawImage(this.buttonImg, 32, 32 + 51, Graphics.LEFT | Graphics.TOP);
                this.drawText(g);
                this.drawCard(g, this.choice);
            }
            this.drawPointer(g);
        }
        this.titlePanel.paint(g, true);
    }
    
    /*
     * Screen 19 : Vote Reveal Screen
     */
    private void drawRevealScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        drawHeader(g);
        // The animated card back stays on screen while names appear on the button in turn; the
        // prompt appears only once done.
        this.drawCardBack(g);
        g.setClip(0, 0, 128, 128);
        this.titlePanel.paint(g, true);
        if (this.showName) {
            g.drawImage(this.buttonImg, 32, 32 + 51, Graphics.LEFT | Graphics.TOP);
            this.drawText(g);
        }
        if (this.done) {
            this.drawPointer(g);
        }
    }
    
    /*
     * Screen 20 : Ending Screen
     */
    private void drawEndingScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        drawHeader(g);
        this.drawCardBack(g);
        // The summary panel appears only after the animation has run for 1500 ms.
        if (this.endTimer >= 1500) {
            g.setClip(0, 0, 128, 128);
            drawBackdrop(g);
            this.drawMenuFrame(g);
            this.menuPanel.paint(g, true);
        }
    }
    
    /*
     * Overlays
     */
    private void drawLeftArrow(final Graphics g) {
        // The clip and image start at the same x, so the first 8 columns of the tiles image form
        // the left arrow.
        g.setClip(24 - this.arrowOffset, 57, 8, 14);
        g.drawImage(this.tilesImg, 24 - this.arrowOffset, 57, Graphics.LEFT | Graphics.TOP);
    }
    
    private void drawRightArrow(final Graphics g) {
        g.setClip(96 + this.arrowOffset, 57, 8, 14);
        // The image is drawn 8 px left of the clip, so columns 8–15 of the tiles image form the
        // right arrow.
        g.drawImage(this.tilesImg, 88 + this.arrowOffset, 57, Graphics.LEFT | Graphics.TOP);
    }
    
    /*
     * Cards
     */
    private void drawCard(final Graphics g, final int item) {
        // The cards image is a row of 34 px cells; shifting it left by item*34 puts cell item
        // inside the clip, with a 1 px frame around it.
        g.setClip(32 + 15, 32 + 15, 34, 34);
        g.drawImage(this.cardsImg, 32 + 15 - item * 34, 32 + 15, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        g.setClip(0, 0, 128, 128);
        g.drawRect(32 + 14, 32 + 14, 35, 35);
    }
    
    private void drawCardBack(final Graphics g) {
        // The black square covers the card area. The first clip shows the image's top 8 rows at y
        // 73; the second shows a 26-row frame starting at image row 8+26*anm, so anm 1 shows rows
        // 34–59.
        g.setClip(32 + 15, 32 + 15, 34, 34);
        g.setColor(0);
        g.fillRect(32 + 15, 32 + 15, 34, 34);
        g.setClip(32 + 15 + 8, 56 + 17, 18, 8);
        g.drawImage(this.charImg, 32 + 15 + 8, 56 + 17, Graphics.LEFT | Graphics.TOP);
        g.setClip(32 + 15 + 8, 32 + 15, 18, 26);
        g.drawImage(this.charImg, 32 + 15 + 8, 39 - this.anm * 26, Graphics.LEFT | Graphics.TOP);
    }
    
    /*
     * Screen 16 : Player Board
     */
    private void drawBoard(final Graphics g) {
        g.setColor(6462211);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        // Two rows of cards with a 4 px gap. The top row holds slots 0–2 at x 9, 47 and 85; the
        // bottom row holds slots 3 and 4 at x 28 and 66, centred under the gaps.
        int yOne = 14 + SurvivorCanvas.lineH + 4;
        final int yTwo = 14 + SurvivorCanvas.lineH + 4 + 4 + 34;
        for (int i = 0; i < this.players.length; ++i) {
            int x;
            int y;
            if (i < 3) {
                x = 9 + i * 38;
                y = yOne;
            }
            else {
                x = 9 + 19 + (i - 3) * 38;
                y = yTwo;
            }
            g.setClip(x, y, 34, 34);
            // Each slot shows its own card cell, the same one drawCard uses for that index.
            g.drawImage(this.cardsImg, x - i * 34, y, Graphics.LEFT | Graphics.TOP);
            if (this.players[i] == -1) {
                this.drawCross(g, x, y);
            }
            // The picked slot gets a double light frame, the others a single dark one; removed
            // slots also get a cross.
            if (this.players[i] == 1) {
                g.setColor(255, 255, 255);
                g.setClip(0, 0, 128, 128);
                g.drawRect(x - 1, y - 1, 35, 35);
                g.drawRect(x - 2, y - 2, 37, 37);
            }
            else {
                g.setColor(0);
                g.setClip(0, 0, 128, 128);
                g.drawRect(x - 1, y - 1, 35, 35);
            }
        }
        g.setClip(0, 0, 128, 128);
        this.titlePanel.paint(g, true);
        drawHeader(g);
        this.drawPointer(g);
    }
    
    /*
     * Cross over an eliminated player
     */
    private void drawCross(final Graphics g, final int x, final int y) {
        // Three side-by-side pairs of diagonals form a 3 px wide cross, with the middle line in a
        // different color.
        for (int i = -1; i < 2; ++i) {
            if (i != 0) {
                g.setColor(0);
            }
            else {
                g.setColor(4350725);
            }
            g.drawLine(x + i, y, x + i + 34, y + 34);
            g.drawLine(x + i, y + 34, x + i + 34, y);
        }
    }
    
    /*
     * Screen 8 : Results Screen
     */
    private void drawResults(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(6462211);
        g.fillRect(0, 0, 128, 128);
        this.drawTitleBar(g);
        drawHeader(g);
        g.setClip(0, 0, 128, 128);
        drawBackdrop(g);
        this.drawMenuFrame(g);
        g.setClip(0, 0, 128, 128);
        this.menuPanel.paint(g, true);
        this.titlePanel.paint(g, true);
    }
    
    /*
     * Sets the name shown under the card
     */
    private void setText(final String s) {
        // The width is cached so drawText can centre the string without measuring it each frame.
        this.nameText = s;
        this.nameWidth = this.textFont.stringWidth(this.nameText);
    }
    
    private void drawText(final Graphics g) {
        g.setFont(this.textFont);
        // Only the reveal screen uses nameColor; other screens draw names in black.
        if (this.state == 19) {
            g.setColor(this.nameColor);
        }
        else {
            g.setColor(0);
        }
        // Centres the name on x 64 and vertically around y 93; for example, a 40 px name starts at
        // x 44.
        final int x = 64 - (this.nameWidth >> 1);
        final int y = 51 + 42 - (this.textFont.getHeight() >> 1);
        g.drawString(this.nameText, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    /*
     * Draw Header
     */
    public static void drawHeader(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        // Fills the 11 px header strip and draws two divider lines under it.
        g.setColor(2713625);
        g.fillRect(0, 0, 128, 11);
        g.setColor(8042285);
        g.drawLine(0, 0 + 11, 128, 0 + 11);
        g.setColor(0);
        g.drawLine(0, 0 + 11 + 1, 128, 0 + 11 + 1);
        // The left clip shows the header image's first 21 columns. The right clip at x 99, with
        // the image shifted left 21 px, shows columns 21–49.
        g.setClip(0, 0, 16 + 5, 12 + 3);
        g.drawImage(SurvivorCanvas.headerImg, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(64 + 30 + 5, 0, 20 + 5 + 4, 10 + 3);
        g.drawImage(SurvivorCanvas.headerImg, 64 + 30 + 5 - 21, 0, Graphics.LEFT | Graphics.TOP);
    }
    
    /*
     * Checks whether a rectangle is on screen.
     */
    public boolean overlaps(final int x1, final int y1, final int x2, final int y2) {
        // The third and fourth arguments act as width and height: true when that rectangle
        // overlaps the 128×128 screen. For example, x1 -10 with width 5 gives -5 and returns
        // false.
        return x1 + x2 > 0 && x1 < 128 && y1 + y2 > 0 && y1 < 128;
    }
    
    /*
     * Loading
     */
    private void drawLoading(final Graphics g, final int cycles) {
        String msg = GameMIDlet.getString(70);
        // The scheduled mode shows a second message while loading the vote, results or event
        // screens.
        if (this.mode == 1 && (this.nextState == 19 || this.nextState == 8 || this.nextState == 17)) {
            msg = GameMIDlet.getString(71);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(65280);
        g.drawString(msg, (128 - g.getFont().stringWidth(msg)) / 2, (128 - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        this.drawProgress(g, cycles);
        // Setting drawn here lets updateFrame start the loading steps.
        SurvivorCanvas.drawn = true;
    }
    
    private void drawProgress(final Graphics g, final int p) {
        // A 64×6 bar centred at x 32, y 90.
        final int w = 64;
        final int h = w / 10;
        final int x = (128 - w) / 2;
        final int y = 96 - h;
        g.setClip(0, 0, 128, 128);
        g.setColor(16777215);
        // The fill is load/5 of the width; for example, step 3 fills 38 px.
        g.fillRect(x, y, p * w / 5, h);
        g.drawRect(x, y, w, h);
    }
    
    /*
     * Accessors
     */
    public boolean hasSaveGame() {
        return this.saveAvailable;
    }
    
    public boolean isQuitRequested() {
        return this.quitRequested;
    }
    
    public void showCanvas() {
        // Gives the display back to this canvas after a List was shown.
        Display.getDisplay(this.midlet).setCurrent(this);
    }
    
    public void hideNotify() {
        // Pauses and stops when hidden during any play, text, board or vote screen, and on the
        // ending screen only while running; loading, the lists and quit are left alone.
        if (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 8 || this.state == 9 || this.state == 10 || this.state == 15 || this.state == 16 || this.state == 17 || this.state == 18 || this.state == 19 || (this.state == 20 && this.isRunning())) {
            this.pauseGame();
            this.stop();
        }
    }
    
    /*-----------------------------------------------------------------------------------------------
     All menu handling done here.
     -----------------------------------------------------------------------------------------------*/
    public void commandAction(final Command command, final Displayable d) {
        // Handles the three system lists. Cancel steps back one list, and from the mode list it
        // goes to the quit state. The superclass always gets the command afterwards.
        switch (this.state) {
            case 11: {
                if (command.equals(this.cancelCommand)) {
                    SoundPlayer.stopAndReset(true);
                    this.changeState(14);
                    break;
                }
                // Mode 0 goes on to the player count list; mode 1 goes straight to the scheduled
                // setup.
                this.mode = this.modeList.getSelectedIndex();
                if (this.mode == 0) {
                    this.changeState(12);
                    break;
                }
                this.changeState(15);
                break;
            }
            case 12: {
                if (command.equals(this.cancelCommand)) {
                    this.changeState(11);
                    break;
                }
                // The array length is the player count; every entry starts at 0, so no slot is
                // marked as picked in this path.
                this.players = new int[this.playersList.getSelectedIndex() + 1];
                this.changeState(13);
                break;
            }
            case 13: {
                if (command.equals(this.cancelCommand)) {
                    this.changeState(12);
                    break;
                }
                // The games list order matches the mini-game state numbers 0–5, so the index can
                // be used as a state directly.
                this.gameType = this.gamesList.getSelectedIndex();
                SoundPlayer.stopAndReset(true);
                this.changeState(10);
                break;
            }
            default: {
                break;
            }
        }
        super.commandAction(command, d);
    }
    
    /*-----------------------------------------------------------------------------------------------
     Reads level data from /l.bin.
     -----------------------------------------------------------------------------------------------*/
    public static void loadMap(final int pos) throws IOException {
        // Reads map number pos from /l.bin into the static map fields.
        final InputStream in = new Object().getClass().getResourceAsStream("/l.bin");
        final DataInputStream file = new DataInputStream(in);
        // Skips one leading byte, then moves to the pos-th int of an offset table; the map starts
        // that many bytes past the end of that int.
        file.readByte();
        file.skip(pos * 4);
        file.skip(file.readInt());
        SurvivorCanvas.mapWidth = file.readShort();
        SurvivorCanvas.mapHeight = file.readShort();
        // Width and height are signed shorts and the map holds one byte per cell, row data in file
        // order.
        SurvivorCanvas.mapData = new byte[SurvivorCanvas.mapWidth * SurvivorCanvas.mapHeight];
        for (int i = 0; i < SurvivorCanvas.mapWidth * SurvivorCanvas.mapHeight; ++i) {
            SurvivorCanvas.mapData[i] = file.readByte();
        }
        // Each object record starts with a short that sizes its int array and a byte that is
        // stored as element 0.
        final int objectCount = file.readShort();
        final int[][] gdata = new int[objectCount][];
        for (int j = 0; j < objectCount; ++j) {
            gdata[j] = new int[file.readShort()];
            int k = 0;
            final int index = file.readByte();
            gdata[j][k++] = index;
            switch (index) {
                default: {
                    break;
                }
            }
        }
        file.close();
    }
    
    /*-----------------------------------------------------------------------------------------------
     Draws text with the bitmap font.
     -----------------------------------------------------------------------------------------------*/
    public static void drawString(final Graphics g, final String text, final int x, final int y) {
        // Draws each character from a 6×8 glyph strip into its own 6 px cell.
        final char[] c = text.toCharArray();
        for (int i = 0; i < c.length; ++i) {
            g.setClip(x + i * 6, y, 6, 8);
            int pos = c[i];
            // Subtracting i moves the strip i cells right, so glyph c-46 lands inside the clip at
            // x+6i. For example, '0' (48) at i 2 gives pos 0, the strip is drawn at x, and its
            // glyph 2 sits at x+12.
            pos -= i;
            pos -= 46;
            g.drawImage(SurvivorCanvas.fontImg, x - pos * 6, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /*-----------------------------------------------------------------------------------------------
     Translucent menu background
     -----------------------------------------------------------------------------------------------*/
    public static void drawBackdrop(final Graphics g) {
        // Same rectangle as the frame in drawMenuFrame.
        final int x = 8;
        final int y = 16 + SurvivorCanvas.lineH + 4;
        final int w = 128 - x - 8;
        final int h = 128 - y - 0 - 4;
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The top byte of the ARGB value is the alpha, so the fill lets the screen behind partly
        // show through; this needs the DirectGraphics extension.
        dg.setARGBColor(0xB4426305);
        g.setClip(0, 0, 128, 128);
        g.fillRect(x, y, w, h);
    }
    
    /*-----------------------------------------------------------------------------------------------
     Confirm prompt; becomes ready 500 ms after a reset.
     -----------------------------------------------------------------------------------------------*/
    public void drawPointer(final Graphics g) {
        // The first paint after a latch restarts the wait; updateFrame then counts pointerTimer
        // up.
        if (SurvivorCanvas.resetPointer) {
            SurvivorCanvas.resetPointer = false;
            SurvivorCanvas.pointerTimer = 0;
        }
        // After 500 ms the prompt switches to its second frame and confirm keys are accepted.
        if (SurvivorCanvas.pointerTimer >= 500) {
            SurvivorCanvas.ready = true;
            SurvivorCanvas.pointerFrame = 1;
        }
        // The clip is fixed at x 59 with the image shifted by 11 px per frame, so frame 0 shows
        // columns 0–10 and frame 1 columns 11–21.
        final int px = 59 - SurvivorCanvas.pointerFrame * 11;
        final int py = 102 + 11;
        g.setClip(59, py, 11, 11);
        g.drawImage(this.logoImg, px, py, Graphics.LEFT | Graphics.TOP);
    }
    
    /*-----------------------------------------------------------------------------------------------
     Latch
     -----------------------------------------------------------------------------------------------*/
    
    public static void latch() {
        // Called on each accepted confirm, so the next screen ignores confirms until its prompt
        // has been shown for 500 ms.
        SurvivorCanvas.ready = false;
        SurvivorCanvas.resetPointer = true;
        SurvivorCanvas.pointerFrame = 0;
    }
    
    /*-----------------------------------------------------------------------------------------------
     Random number in 0..size-1
     -----------------------------------------------------------------------------------------------*/
    public static int randomInt(final int size) {
        // Sizes of 0 or below return 0, which also keeps the modulo from dividing by zero.
        if (size <= 0) {
            return 0;
        }
        // The remainder lies between -(size-1) and size-1, so its absolute value is in 0..size-1.
        // For example, -7 % 3 is -1, giving 1.
        return Math.abs(SurvivorCanvas.rnd.nextInt() % size);
    }
    
    /*-----------------------------------------------------------------------------------------------
     Loads a PNG and swaps its palette colours for the ones in /c.bin
     -----------------------------------------------------------------------------------------------*/
    public static Image loadSprite(final int index, final int frames) {
        // Builds a PNG from one of four bundled files, replacing palette colors with one of the
        // color sets in /c.bin, then repairs the palette chunk's CRC so Image.createImage accepts
        // it.
        int o = 0;
        int z = 0;
        byte[] compressedSrc = null;
        // 150 bytes hold five sets of ten RGB colors, 30 bytes per set; index picks the set.
        final byte[] srcImg = new byte[150];
        try {
            final DataInputStream file = new DataInputStream(new Object().getClass().getResourceAsStream("/c.bin"));
            file.readFully(srcImg);
            file.close();
            DataInputStream temp = null;
            // frames and index pick the source file, and z is that file's byte length; indexes 0,
            // 2 and 4 share one set of files and the others another.
            if (frames == 0) {
                if (index == 0 || index == 2 || index == 4) {
                    temp = new DataInputStream(new Object().getClass().getResourceAsStream("/m.png"));
                    z = 670;
                }
                else {
                    temp = new DataInputStream(new Object().getClass().getResourceAsStream("/f.png"));
                    z = 599;
                }
            }
            else if (frames == 4) {
                temp = new DataInputStream(new Object().getClass().getResourceAsStream("/s.png"));
                z = 737;
            }
            else if (index == 0 || index == 2 || index == 4) {
                temp = new DataInputStream(new Object().getClass().getResourceAsStream("/fm.png"));
                z = 434;
            }
            else {
                temp = new DataInputStream(new Object().getClass().getResourceAsStream("/ff.png"));
                z = 415;
            }
            compressedSrc = new byte[z];
            temp.read(compressedSrc);
            temp.close();
        }
        catch (Exception ex) {}
        // The output starts as a byte-for-byte copy, so everything outside the matched palette
        // entries is kept.
        byte[] output = new byte[z];
        for (int g = 0; g < z; ++g) {
            output[g] = compressedSrc[g];
        }
        // A PNG has an 8-byte signature and a 25-byte header chunk, so offset 33 is the length of
        // the next chunk, read here as the palette. Its big-endian length divided by 3 gives the
        // entry count.
        o = 33;
        final int a = compressedSrc[o++] & 0xFF;
        final int b = compressedSrc[o++] & 0xFF;
        final int e = compressedSrc[o++] & 0xFF;
        final int f = compressedSrc[o++] & 0xFF;
        final int length = (a << 24 | b << 16 | e << 8 | f) / 3;
        // Palette entries start after the 4-byte length and 4-byte type, at offset 41.
        int t = 33 + 8;
        o = 33 + 8;
        for (int c = 0; c < length; ++c) {
            final int red = 0xFF & compressedSrc[o++];
            final int green = 0xFF & compressedSrc[o++];
            final int blue = 0xFF & compressedSrc[o++];
            boolean closest = false;
            // The first of the ten palette colors that matches exactly is replaced by the same
            // position in the chosen set. For example, set 2 with color 4 takes bytes 72–74 of
            // /c.bin.
            for (int d = 0; d < 10; ++d) {
                if (red == SurvivorCanvas.palette[d][0] && green == SurvivorCanvas.palette[d][1] && blue == SurvivorCanvas.palette[d][2] && !closest) {
                    output[t++] = srcImg[index * 30 + d * 3 + 0];
                    output[t++] = srcImg[index * 30 + d * 3 + 1];
                    output[t++] = srcImg[index * 30 + d * 3 + 2];
                    closest = true;
                }
            }
            // Entries with no match are skipped and keep their copied color.
            if (!closest) {
                ++t;
                ++t;
                ++t;
            }
        }
        // i comes back to offset 37, the chunk type. The CRC covers the type plus the data and is
        // written right after them, as PNG chunks require; with 10 entries it spans bytes 37–70
        // and is written at 71–74.
        final int i = t - (4 + length * 3);
        writeCrc(output, i + (4 + length * 3), computeCrc(output, i, 4 + length * 3));
        return Image.createImage(output, 0, z);
    }
    
    /*-----------------------------------------------------------------------------------------------
     CRC
     -----------------------------------------------------------------------------------------------*/
    private static void writeCrc(final byte[] b, int off, int crc) {
        // Writes the value big-endian, most significant byte at off.
        b[off + 3] = (byte)(crc & 0xFF);
        // 8 & 0xFF is just 8, so each step shifts the value right 8 bits and the byte cast keeps
        // its low byte.
        b[off + 2] = (byte)(crc >>>= 8 & 0xFF);
        b[off + 1] = (byte)(crc >>>= 8 & 0xFF);
        b[off + 0] = (byte)(crc >>>= 8 & 0xFF);
    }
    
    private static int[] buildCrcTable() {
        // Each entry is byte n run through eight shift-and-xor steps of the reflected polynomial;
        // computeCrc uses the table to process a byte at a time.
        final int[] table = new int[256];
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 0x1) == 0x1) {
                    c = 0xEDB88320 ^ c >>> 1;
                }
                else {
                    c >>>= 1;
                }
            }
            table[n] = c;
        }
        return table;
    }
    
    private static int computeCrc(final byte[] b, int off, int len) {
        // Standard CRC-32: starts from all ones, folds in one byte per table lookup and returns
        // the complement.
        int c = -1;
        while (len-- > 0) {
            final int data = b[off++] & 0xFF;
            c = (SurvivorCanvas.crcTable[(c ^ data) & 0xFF] ^ c >>> 8);
        }
        return ~c;
    }
    
    /*-----------------------------------------------------------------------------------------------
     Sin/Cos
     -----------------------------------------------------------------------------------------------*/
    public static void buildSineTable() {
        // Traces one turn in 512 steps by repeatedly rotating a point held with 15 fractional
        // bits; 402/32768 is about 2π/512 radians per step.
        SurvivorCanvas.sineTable = new int[512];
        int cos = 32768;
        int sin = 0;
        final int res = 402;
        for (int i = 0; i < 512; ++i) {
            // The stored value is sin shifted right 5 bits, so entries run about ±1024 and entry
            // 128, a quarter turn, is near 1024.
            SurvivorCanvas.sineTable[i] = sin >> 5;
            // cos is updated first and its new value feeds sin; this keeps the recurrence from
            // spiralling outward over the turn.
            cos -= (sin * res >> 15);
            sin += (cos * res >> 15);
        }
    }
    
    public static int sine(final int a) {
        // + binds tighter than &, so this is (512+a) & 511, which wraps any angle into the table;
        // for example, -1 reads entry 511.
        return SurvivorCanvas.sineTable[(512 + a & 0x1FF) + 0];
    }
    
    public static int cosine(final int a) {
        // A quarter turn is 128 units, so cosine is sine shifted by 128.
        return SurvivorCanvas.sineTable[(512 + (a + 128) & 0x1FF) + 0];
    }
    
    /*-----------------------------------------------------------------------------------------------
     Formats a score with one decimal place
     -----------------------------------------------------------------------------------------------*/
    public String formatScore(final int i) {
        // Shows the value as whole units and one truncated decimal digit: 1000 per unit, or 10000
        // in states 1 and 5. For example, 12345 gives "12.3" with 1000 and "1.2" with 10000.
        int r = 1000;
        if (this.state == 5 || this.state == 1) {
            r = 10000;
        }
        return i / r + "." + i % r / (r / 10);
    }
    
    private String[] pickNames(final int balls) {
        // Picks names of slots still at 0 by scanning slots in a cycle and taking the first one
        // whose running count of 0 slots exceeds a random 0–2. A second name must differ from the
        // one before it, so the scan goes on to a later slot. For example, with players
        // {1,0,0,-1,0} and a draw of 1, slot 2 is taken.
        final String[] cNames = new String[balls];
        for (int i = 0; i < balls; ++i) {
            final int val = randomInt(3);
            boolean b = false;
            int count = 0;
            int j = 0;
            while (!b) {
                if (this.players[j] == 0 && ++count > val) {
                    if (i > 0) {
                        if (!cNames[i - 1].equals(this.items[j])) {
                            cNames[i] = this.items[j];
                            b = true;
                        }
                    }
                    else {
                        cNames[i] = this.items[j];
                        b = true;
                    }
                }
                ++j;
                if (j > this.players.length - 1) {
                    j = 0;
                }
            }
        }
        return cNames;
    }
    
    /*-----------------------------------------------------------------------------------------------
     Save game
     -----------------------------------------------------------------------------------------------*/
    private void saveGame(final int result) {
        try {
            // The store is created if missing. Only one record is kept: it is added the first time
            // and overwritten afterwards.
            final RecordStore rs = RecordStore.openRecordStore("Survivor", true);
            byte[] record = null;
            ByteArrayOutputStream bytestream = null;
            try {
                bytestream = new ByteArrayOutputStream();
                final DataOutputStream outstream = new DataOutputStream(bytestream);
                // Layout: result code, round, winner, total, score, finalRound, then every players
                // entry and every schedule entry. With 5 and 7 entries that is 69 bytes, which
                // loadGame reads back in the same order.
                outstream.writeInt(result);
                outstream.writeInt(this.round);
                outstream.writeInt(this.winner);
                outstream.writeInt(this.total);
                outstream.writeInt(this.score);
                outstream.writeBoolean(SurvivorCanvas.finalRound);
                for (int i = 0; i < this.players.length; ++i) {
                    outstream.writeInt(this.players[i]);
                }
                for (int i = 0; i < this.schedule.length; ++i) {
                    outstream.writeInt(this.schedule[i]);
                }
                record = bytestream.toByteArray();
            }
            catch (Exception e) {}
            finally {
                if (bytestream != null) {
                    bytestream.close();
                }
            }
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            }
            else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), record, 0, record.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /*-----------------------------------------------------------------------------------------------
     Load game
     -----------------------------------------------------------------------------------------------*/
    private int loadGame() {
        // Returns the saved result code, or 0 when there is no store, no record or a read error.
        int a = 0;
        try {
            final RecordStore rs = RecordStore.openRecordStore("Survivor", false);
            if (rs.getNumRecords() > 0) {
                final byte[] record = rs.enumerateRecords(null, null, false).nextRecord();
                DataInputStream instream = null;
                try {
                    instream = new DataInputStream(new ByteArrayInputStream(record));
                    a = instream.readInt();
                    this.round = instream.readInt();
                    this.winner = instream.readInt();
                    this.total = instream.readInt();
                    this.score = instream.readInt();
                    SurvivorCanvas.finalRound = instream.readBoolean();
                    // The array sizes are fixed at 5 and 7, matching what the scheduled mode
                    // writes.
                    this.players = new int[5];
                    for (int i = 0; i < this.players.length; ++i) {
                        this.players[i] = instream.readInt();
                    }
                    this.schedule = new int[7];
                    for (int i = 0; i < this.schedule.length; ++i) {
                        this.schedule[i] = instream.readInt();
                    }
                    // Only a save with every field read switches to the scheduled mode.
                    this.mode = 1;
                }
                catch (Exception ex) {}
                finally {
                    if (instream != null) {
                        instream.close();
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex2) {}
        return a;
    }
    
    /*-----------------------------------------------------------------------------------------------
     Delete save
     -----------------------------------------------------------------------------------------------*/
    private void deleteSave() {
        try {
            // Removes the whole store; a missing store throws and is ignored.
            RecordStore.deleteRecordStore("Survivor");
        }
        catch (RecordStoreException ex) {}
    }
    
    /*-----------------------------------------------------------------------------------------------
     Load images
     -----------------------------------------------------------------------------------------------*/
    public Image loadImage(final int p, final String aname) {
        // Turns the bytes of entry p into an image; a failed read yields null and the length
        // access throws, which every caller here catches.
        final byte[] img = this.readSpriteBytes(p, aname);
        return Image.createImage(img, 0, img.length);
    }
    
    public byte[] readSpriteBytes(final int p, final String aname) {
        byte[] img = null;
        try {
            // Entry p's start and end are read from a table of big-endian ints at the top of the
            // archive.
            final InputStream in = this.getClass().getResourceAsStream(aname);
            final DataInputStream file = new DataInputStream(in);
            // After both ints the stream is at p*4+8; skipping start-4 puts it at p*4+4+start, and
            // end-start+4 bytes are read from there.
            file.skipBytes(p * 4);
            int start = file.readInt();
            final int end = file.readInt();
            img = new byte[end - start + 4];
            file.skipBytes(start - 4);
            file.read(img, 0, (end - start) + 4);
            file.close();
        }
        catch (IOException ex) {}
        return img;
    }
}
