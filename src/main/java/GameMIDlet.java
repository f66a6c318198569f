/*
 * Loads the game texts from a resource once, when the midlet is constructed. On the first startApp
 * it builds and links the splash and the game canvas. A background thread then polls every 100 ms
 * and switches the display between them. When the splash reports it is finished, the thread
 * releases the splash and shows the canvas: it continues a saved game if there is one, or starts a
 * new one. When the canvas asks to quit, the thread stops it and shows the title again. pauseApp
 * and startApp pass pause and resume on to whichever screen the playing flag selects.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The application: loads the texts, shows the splash and the title, then hands
 * over to the game canvas, and back to the title when the game asks to quit.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    /** Line of the texts resource that holds the help text. */
    private static final int HELP_TEXT = 84;
    /** Line of the texts resource where the command labels start. */
    private static final int COMMAND_LABELS = 85;

    /**
     * Static so that the static getters can serve every screen; each new GameMIDlet replaces the
     * array, so no getter works before a constructor has run.
     */
    private static String[] texts;

    private Display display;
    private SplashScreen splash;
    private SurvivorCanvas canvas;
    /**
     * Selects which screen current() returns, and which branch the hand-over loop checks next.
     */
    private boolean playing;
    /**
     * Set by destroyApp so that the hand-over loop ends within one 100 ms sleep.
     */
    private boolean destroyed;

    public GameMIDlet() {
        // A failed read throws a RuntimeException, so the midlet itself cannot be constructed
        // without its texts.
        texts = readTexts("/texts.txt");
    }

    /**
     * Reads one text a line; "\n" in a line stands for a line break.
     */
    private String[] readTexts(String name) {
        // Each newline ends one text, carriage returns are dropped, and a backslash followed by n
        // becomes a line break, so the raw line "a\nb" followed by CR LF gives the two-line text
        // "a", newline, "b". Any other backslash pair is kept as written.
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == '\\') {
                    c = reader.read();
                    if (c == 'n') {
                        line.append('\n');
                    } else {
                        line.append('\\').append((char) c);
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line with no newline after it still counts, but a trailing newline adds no
            // empty text.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (Exception e) {
            // Any failure, including a missing resource (a null stream makes the reader
            // constructor throw), ends up here.
            throw new RuntimeException("Cannot read " + name + ": " + e);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Game text n.
     */
    public static String getString(int n) {
        return texts[n];
    }

    /**
     * Command label n.
     */
    public static String getCommandLabel(int n) {
        // Labels start at text 85, so label 11 (the about command) is text 96.
        return texts[COMMAND_LABELS + n];
    }

    public void setSoundEnabled(boolean on) {
        // Index 1 is the value BaseScreen.refresh reads to choose which sound toggle command to
        // show.
        BaseScreen.SURVIVOR_SETTINGS[1] = on ? 1 : 0;
        SoundPlayer.setEnabled(on);
    }

    protected void startApp() throws MIDletStateChangeException {
        // A display that is already set means startup has run, so a later startApp after pauseApp
        // only resumes the current screen instead of building everything again.
        if (display != null) {
            current().resumeGame();
            return;
        }
        display = Display.getDisplay(this);
        try {
            splash = new SplashScreen();
            canvas = new SurvivorCanvas();
            // Each screen must be initialized before loadTitle, because loadTitle adds the
            // commands that initialize creates.
            splash.initialize(this);
            splash.loadTitle();
            canvas.initialize(this);
            SoundPlayer.loadSoundsSafely(this);
            splash.setGame(canvas);
            splash.setHelpText(getString(HELP_TEXT));
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
        display.setCurrent(splash);
        // The hand-over thread starts only after the splash is current and both screens exist.
        new Thread(this).start();
    }

    protected void pauseApp() {
        // pauseGame marks the screen paused, and stop ends its frame loop before onBackground is
        // told.
        BaseScreen screen = current();
        screen.pauseGame();
        screen.stop();
        screen.onBackground();
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        splash.stop();
        canvas.stop();
        SoundPlayer.stop();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    private BaseScreen current() {
        return playing ? canvas : splash;
    }

    /**
     * Hands over between the title and the game.
     */
    public void run() {
        while (!destroyed) {
            if (!playing && splash.isFinished()) {
                playing = true;
                splash.release();
                // A saved game resumes through continueGame; otherwise restartGame starts from the
                // beginning.
                if (canvas.hasSaveGame()) {
                    canvas.continueGame();
                } else {
                    canvas.restartGame();
                }
                display.setCurrent(canvas);
            } else if (playing && canvas.isQuitRequested()) {
                playing = false;
                // The canvas frame loop is stopped before the title takes over, and the splash
                // timer restarts so the title runs as on a fresh start.
                canvas.stop();
                splash.loadTitle();
                splash.restartTimer();
                display.setCurrent(splash);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
