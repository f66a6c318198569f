import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The screen framework: a canvas with a frame loop, the commands the screens
 * share, and the hooks that the splash and the game canvas fill in.
 */
public abstract class BaseScreen extends Canvas implements Runnable, CommandListener {

    /** Index 1 holds the sound setting: 1 = on, 0 = off. */
    public static int[] SURVIVOR_SETTINGS = { 0, 1 };

    /** Time between two frames, in milliseconds. */
    private static final int FRAME_TIME = 40;

    protected GameMIDlet midlet;
    protected boolean autoPause = true;

    protected Command quitCommand;
    protected Command okCommand;
    protected Command soundOnCommand;
    protected Command soundOffCommand;
    protected Command helpCommand;
    protected Command aboutCommand;
    protected Command soundToggleCommand;
    protected Command soundToggleAltCommand;

    // the frame loop's thread; null when stopped
    private volatile Thread thread;
    private boolean paused;
    // true while the sound question is shown
    private boolean asking;

    /**
     * Per-frame update with the milliseconds since the last frame.
     */
    public void updateFrame(int elapsed, int gameTime) {
    }

    /**
     * Draws the current frame.
     */
    public void renderScreen(Graphics g) {
    }

    /**
     * Key press with the key code and its game action.
     */
    public void handleKey(int key, int action) {
    }

    /**
     * Key release with the key code and its game action.
     */
    public void handleKeyRelease(int key, int action) {
    }

    /**
     * Keeps the midlet and makes the commands.
     */
    public void initialize(Object data) throws Exception {
        midlet = (GameMIDlet) data;
        quitCommand = new Command(GameMIDlet.getCommandLabel(0), Command.EXIT, 9);
        okCommand = new Command(GameMIDlet.getCommandLabel(2), Command.OK, 1);
        soundOnCommand = new Command(GameMIDlet.getCommandLabel(3), Command.OK, 1);
        soundOffCommand = new Command(GameMIDlet.getCommandLabel(4), Command.CANCEL, 2);
        helpCommand = new Command(GameMIDlet.getCommandLabel(1), Command.HELP, 3);
        aboutCommand = new Command(GameMIDlet.getCommandLabel(11), Command.SCREEN, 4);
        soundToggleCommand = new Command(GameMIDlet.getCommandLabel(6), Command.SCREEN, 5);
        soundToggleAltCommand = new Command(GameMIDlet.getCommandLabel(7), Command.SCREEN, 5);
        setCommandListener(this);
    }

    /**
     * Shows the title's commands again.
     */
    public void loadTitle() {
        asking = false;
        reset();
        refresh();
    }

    /**
     * Asks whether to play with sound.
     */
    public void finishSplash() {
        asking = true;
        reset();
        refresh();
    }

    /**
     * Removes the commands.
     */
    public void reset() {
        // Removes every command refresh can add, so reset then refresh never leaves the title's
        // and the question's commands together. okCommand is not added here, so it is left alone.
        removeCommand(soundOnCommand);
        removeCommand(soundOffCommand);
        removeCommand(helpCommand);
        removeCommand(aboutCommand);
        removeCommand(soundToggleCommand);
        removeCommand(soundToggleAltCommand);
        removeCommand(quitCommand);
    }

    /**
     * Adds the commands for what is shown; the sound toggle's label follows the setting.
     */
    public void refresh() {
        if (asking) {
            addCommand(soundOnCommand);
            addCommand(soundOffCommand);
        } else {
            addCommand(helpCommand);
            addCommand(aboutCommand);
            // The label is picked at each refresh, so after the sound setting changes, reset and
            // refresh must run again to show the other toggle.
            addCommand(SURVIVOR_SETTINGS[1] == 1 ? soundToggleCommand : soundToggleAltCommand);
            addCommand(quitCommand);
        }
        repaint();
    }

    /**
     * Each screen handles its own commands.
     */
    public void commandAction(Command c, Displayable d) {
    }

    /**
     * Starts the frame loop.
     */
    public void start() {
        // A second start while the loop runs does nothing, so showNotify and resumeGame can both
        // call it.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the frame loop.
     */
    public void stop() {
        // Only clears the field; the loop thread may still finish one more frame after this
        // returns.
        thread = null;
    }

    public boolean isRunning() {
        return thread != null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        int gameTime = 0;
        // The loop runs only while the field still names this thread. After stop() it ends at its
        // next check, and after stop() then start() the old thread exits while the new one takes
        // over.
        while (thread == self) {
            long now = System.currentTimeMillis();
            // This span covers the last frame's update, drawing and sleep, so a frame reports
            // about FRAME_TIME plus its work. The first frame reports close to 0, since last is
            // read just before the loop.
            int elapsed = (int) (now - last);
            last = now;
            gameTime += elapsed;
            updateFrame(elapsed, gameTime);
            repaint();
            // Waits until the pending paint is done, so renderScreen never overlaps the next
            // updateFrame.
            serviceRepaints();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Marks the screen paused: when it is shown again it goes on through continueGame.
     */
    public void pause() {
        // Only sets the flag; the loop is stopped separately by pauseApp or hideNotify.
        paused = true;
    }

    /**
     * Leaves the game.
     */
    public void pauseGame() {
        pause();
    }

    /**
     * Goes on with a paused game.
     */
    public void continueGame() {
        paused = false;
    }

    /**
     * Starts a new game.
     */
    public void restartGame() {
        paused = false;
    }

    /**
     * The application went to the background, after the screen paused.
     */
    public void onBackground() {
    }

    /**
     * The application came back from the background: the screen goes on.
     */
    public void resumeGame() {
        goOn();
    }

    /**
     * Called when the screen is discarded.
     */
    public void release() {
        stop();
    }

    protected void showNotify() {
        DeviceLights.flash();
        // Runs each time the canvas is shown again, including after another screen was in front.
        goOn();
    }

    /**
     * Goes on with a paused screen, and runs its frame loop.
     */
    private void goOn() {
        // A screen that was not paused just restarts its loop, without continueGame.
        if (paused) {
            continueGame();
        }
        start();
    }

    protected void hideNotify() {
        stop();
    }

    protected void paint(Graphics g) {
        renderScreen(g);
    }

    protected void keyPressed(int key) {
        handleKey(key, getGameAction(key));
    }

    protected void keyReleased(int key) {
        handleKeyRelease(key, getGameAction(key));
    }
}
