/*
 * Drives the running game through Emu and checks that time stands still while it is paused. One
 * test hides the canvas behind another screen during a race and checks that its elapsed time
 * freezes and its held steer key is cleared. Another checks that the tournament's looping tune
 * stops while the canvas is hidden and resumes with the same index. The third calls pauseApp and
 * startApp directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Pause and go on: hiding the game canvas pauses it; showing it again goes on
 * where it was, with held keys cleared and the looping tune restarted.
 */
public class PauseTest {

    private static Object sound() {
        // SoundPlayer's static current field is null while nothing plays.
        return Emu.get(Emu.gameClass("SoundPlayer"), "current");
    }

    @Test
    public void aHiddenRaceStandsStillAndGoesOnWithKeysCleared() {
        Emu.single(1, 2);
        Emu.fireTo(2);
        Emu.fire();
        Object run = Emu.get(Emu.canvas(), "runnerScreen");
        // Key code 50 with action 1 is held down, so the test can check afterwards that it was
        // released.
        Emu.key(50, 1);
        Emu.hideAndShow(() -> {
            Emu.sleep(100);
            // Reading after 100 ms lets a frame already in progress finish, so the 300 ms that
            // follow show whether time still advances.
            int elapsed = Emu.getInt(run, "elapsedMs");
            Emu.sleep(300);
            assertEquals("no time passes while hidden", elapsed, Emu.getInt(run, "elapsedMs"));
        });
        assertEquals(2, Emu.state());
        assertFalse("the held key is cleared", ((boolean[]) Emu.get(run, "steerHeld"))[0]);
        int elapsed = Emu.getInt(run, "elapsedMs");
        Emu.waitFor("the race to go on", () -> Emu.getInt(run, "elapsedMs") > elapsed);
    }

    @Test
    public void theLoopingTuneStopsAndStartsAgain() {
        Emu.newGame(1);
        Emu.reach(15);
        assertEquals("the menu tune loops", 7, Emu.getInt(Emu.gameClass("SoundPlayer"), "playingIndex"));
        assertNotNull(sound());
        Emu.hideAndShow(() -> assertNull("no sound while hidden", sound()));
        assertNotNull("the tune plays again", sound());
        assertEquals(7, Emu.getInt(Emu.gameClass("SoundPlayer"), "playingIndex"));
        assertEquals(15, Emu.state());
    }

    @Test
    public void theAppInTheBackgroundStandsStillAndGoesOn() {
        Emu.single(1, 5);
        Emu.fireTo(5);
        Emu.fire();
        Object catcher = Emu.get(Emu.canvas(), "timingGame");
        Emu.key(50, 1);
        // Called directly rather than through the emulator, so startApp later takes its
        // already-started path to resumeGame.
        Emu.call(Emu.midlet(), "pauseApp");
        assertFalse(((Boolean) Emu.call(Emu.canvas(), "isRunning")).booleanValue());
        Emu.sleep(100);
        int elapsed = Emu.getInt(catcher, "elapsed");
        Emu.sleep(300);
        assertEquals("no time passes in the background", elapsed, Emu.getInt(catcher, "elapsed"));
        Emu.call(Emu.midlet(), "startApp");
        // startApp alone must clear the held key, with no show notification from the display.
        assertFalse("the held key is cleared", ((boolean[]) Emu.get(catcher, "keysHeld"))[0]);
        Emu.waitFor("the game to go on", () -> Emu.getInt(catcher, "elapsed") > elapsed);
    }
}
