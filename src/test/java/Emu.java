import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game as MicroEmulator loads it (its MIDlet class loader,
 * headless, records in memory) and reaches into its objects by reflection, since
 * its classes belong to that loader.
 */
public class Emu {
    /**
     * Replaced by SaveTest through set(Emu.class, "midlet", ...) once it starts a new instance.
     */
    private static MIDlet midlet;
    private static Graphics graphics;

    /** The running game, started once for all tests. */
    public static synchronized MIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[] { "GameMIDlet" });
            long end = System.currentTimeMillis() + 30000;
            // Waits until the emulator has a current MIDlet and its startApp has set both canvas
            // and display, at most 30 s.
            while (midlet == null || get(midlet, "canvas") == null || get(midlet, "display") == null) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the game did not start");
                }
                sleep(50);
                midlet = MIDletBridge.getCurrentMIDlet();
            }
        }
        return midlet;
    }

    public static Object splash() {
        return get(midlet(), "splash");
    }

    public static Object canvas() {
        return get(midlet(), "canvas");
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until the display shows d. */
    public static void shows(Displayable d) {
        waitFor("the display to show " + d, () -> current() == d);
    }

    /** Waits until the display shows a screen of that kind, and returns it. */
    public static Displayable shows(final Class kind) {
        waitFor("the display to show a " + kind.getName(), () -> kind.isInstance(current()));
        return current();
    }

    /** The commands a screen holds. */
    public static Vector commands(Displayable d) {
        return (Vector) call(d, "getCommands");
    }

    public static Field field(Class c, String name) {
        // Walks up the superclasses, since fields such as paused are declared in BaseScreen rather
        // than in the screen's own class.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static Object get(Object o, String name) {
        try {
            // Given a Class, it reads the static field of that name.
            return field(o instanceof Class ? (Class) o : o.getClass(), name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o instanceof Class ? (Class) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the method of that name and number of arguments; static ones through a Class. */
    public static Object call(Object o, String name, Object... args) {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only. Boxed arguments are unboxed and widened
                // by invoke, so a Character reaches an int parameter as its code.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the game's own exception rather than the reflection wrapper, so
                        // a failing test shows where the game threw.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A class of the game, as the emulator loaded it. */
    public static Class gameClass(String name) {
        try {
            // Uses the emulator's loader: the same name through the test's loader would be another
            // class with its own statics.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String text(int n) {
        return (String) call(midlet(), "getString", Integer.valueOf(n));
    }

    public static int state() {
        return getInt(canvas(), "state");
    }

    /** One frame of the canvas: update by ms, then draw. */
    public static void frame(int ms) {
        call(canvas(), "updateFrame", Integer.valueOf(ms), Integer.valueOf(0));
        if (graphics == null) {
            // Drawing goes into one 128x128 off-screen image, made once.
            graphics = Image.createImage(128, 128).getGraphics();
        }
        call(canvas(), "renderScreen", graphics);
    }

    /** Frames until the canvas is in that state. */
    public static void reach(int state) {
        // At most 400 frames of 50 ms, that is 20 s of game time.
        for (int i = 0; i < 400 && state() != state; ++i) {
            frame(50);
            sleep(5);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", not " + state);
        }
    }

    /** Presses a key once the confirm prompt is ready (500 ms after the last one). */
    public static void press(int key, int action) {
        frame(0);
        // The 600 ms frame passes the 500 ms before the prompt takes keys.
        frame(600);
        call(canvas(), "handleKey", Integer.valueOf(key), Integer.valueOf(action));
    }

    /** A key press in play, with no wait for the prompt. */
    public static void key(int key, int action) {
        call(canvas(), "handleKey", Integer.valueOf(key), Integer.valueOf(action));
    }

    /** The 5 key, which goes on. */
    public static void fire() {
        // 53 is the code of the '5' key, and 8 is Canvas.FIRE.
        press(53, 8);
    }

    /** Presses 5 (scrolling the text on) until the canvas is in that state. */
    public static void fireTo(int state) {
        for (int i = 0; i < 10 && state() != state; ++i) {
            fire();
            // The canvas leaves state 7 through frames, not further presses.
            for (int j = 0; j < 20 && state() == 7; ++j) {
                frame(50);
            }
        }
        reach(state);
    }

    /** Chooses entry i of the list the canvas shows in that state's field. */
    public static void choose(String list, int i) {
        List l = (List) get(canvas(), list);
        l.setSelectedIndex(i, true);
        call(canvas(), "commandAction", get(canvas(), "selectCommand"), l);
    }

    public static void cancel(String list) {
        call(canvas(), "commandAction", get(canvas(), "cancelCommand"), get(canvas(), list));
    }

    /** The lines a text panel holds now. */
    public static String lines(Object panel) {
        String[] l = (String[]) get(panel, "lines");
        StringBuffer sb = new StringBuffer();
        // Only the first lineCount entries are current; the rest of the array is ignored.
        for (int i = 0; i < getInt(panel, "lineCount"); ++i) {
            sb.append(l[i]).append('\n');
        }
        return sb.toString();
    }

    public static String menu() {
        return lines(get(canvas(), "menuPanel"));
    }

    /** The game past the sound question (sound on), as a player starts it. */
    public static void started() {
        if (!((Boolean) get(midlet(), "playing")).booleanValue()) {
            Displayable splash = (Displayable) splash();
            shows(splash);
            // The splash wants the 5 key before the sound question's commands apply.
            call(splash, "handleKey", Integer.valueOf(53), Integer.valueOf(8));
            command(splash, "soundOnCommand");
            waitFor("the game canvas", () -> ((Boolean) get(midlet(), "playing")).booleanValue());
        }
    }

    /** A new game from the mode list: single game (mode 0) or tournament (1). */
    public static void newGame(int mode) {
        started();
        call(canvas(), "restartGame");
        reach(11);
        choose("modeList", mode);
    }

    /** From the tournament's opening text: picks the first player and plays the first round to its end text. */
    public static void firstRound() {
        reach(15);
        fireTo(9);
        fireTo(16);
        fireTo(10);
        fireTo(getInt(canvas(), "gameType"));
        play(state());
    }

    /** Starts a single game of that type for that many players: ends on its how-to-play text. */
    public static void single(int players, int game) {
        newGame(0);
        reach(12);
        choose("playersList", players - 1);
        reach(13);
        choose("gamesList", game);
        reach(10);
    }

    /** Plays the game running in the canvas from its start text to its end text. */
    public static void play(int game) {
        // Indexed by game type, 0 to 5.
        Object g = get(canvas(), new String[] { "laneGame", "slingshotScreen", "runnerScreen", "memoryGame", "throwGame", "timingGame" }[game]);
        fire();
        if (game == 3) {
            for (int i = 0; i < 200 && getInt(g, "state") != 1; ++i) {
                frame(130);
            }
            frame(11000);
            for (int i = 0; i < 100 && getInt(g, "state") != 5; ++i) {
                frame(100);
            }
        } else if (game == 4) {
            for (int round = 0; round < 2; ++round) {
                key(53, 8);
                // Each round takes three presses, each waiting for the game's field to reach its
                // value.
                for (int i = 0; i < 100 && getInt(g, "distAccum") < 2000; ++i) {
                    frame(100);
                }
                key(53, 8);
                for (int i = 0; i < 100 && getInt(g, "power") < 60; ++i) {
                    frame(100);
                }
                key(53, 8);
                for (int i = 0; i < 400 && getInt(g, "state") != 4; ++i) {
                    frame(100);
                }
                for (int i = 0; i < 30 && getInt(g, "state") == 4; ++i) {
                    frame(100);
                }
            }
        } else {
            // One 91 s frame carries these games from their start to their end.
            frame(91000);
        }
        frame(100);
    }

    /** Back to the title: a game in hand is left through the mode list's Back. */
    public static Displayable title() {
        if (((Boolean) get(midlet(), "playing")).booleanValue()) {
            newGame(0);
            reach(12);
            cancel("playersList");
            reach(11);
            cancel("modeList");
        }
        shows((Displayable) splash());
        return (Displayable) splash();
    }

    /** Whether the game's save record store is there. */
    public static boolean saved() {
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException. Closing at once keeps the store's open count unchanged.
            RecordStore.openRecordStore("Survivor", false).closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /** Hides the canvas behind another screen until it pauses, then shows it until it goes on. */
    public static void hideAndShow(Runnable whileHidden) {
        Displayable canvas = (Displayable) canvas();
        shows(canvas);
        // A Form in front hides the canvas, so hideNotify stops its loop.
        Display.getDisplay(midlet()).setCurrent(new Form("Call"));
        waitFor("the canvas to pause", () -> !((Boolean) call(canvas, "isRunning")).booleanValue());
        whileHidden.run();
        Display.getDisplay(midlet()).setCurrent(canvas);
        waitFor("the canvas to go on", () -> ((Boolean) call(canvas, "isRunning")).booleanValue());
    }

    public static void command(Object screen, String command) {
        // The screen itself is passed as the Displayable the command came from.
        call(screen, "commandAction", get(screen, command), screen);
    }
}
