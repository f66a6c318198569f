/*
 * Plays or fakes a tournament, closes the midlet, and builds a new one in the emulator's class
 * loader. It then checks that the saved state comes back. The first test saves after round one and
 * compares the schedule, players, totals and game type. The second writes a save just before the
 * final round, wins a Memory final, and checks the ending text, the score and that the record
 * store is gone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Save and continue: a tournament left after a round carries on when the game is
 * started again, and its save is gone once it ends.
 */
public class SaveTest {

    /**
     * Closes the game as the phone does, and starts it again; returns the new canvas,
     * past the sound question. No notifyDestroyed: the emulator would start its own
     * launcher, which can stop its event thread, and no screen would change after.
     */
    private static Object startAgain() {
        // destroyApp stops the old screens and the hand-over loop; the new instance's startApp
        // finds no display yet, so it builds its screens again and reads the save.
        Emu.call(Emu.midlet(), "destroyApp", Boolean.TRUE);
        MIDlet again;
        try {
            again = (MIDlet) Emu.gameClass("GameMIDlet").newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Emu.call(again, "startApp");
        Object splash = Emu.get(again, "splash");
        // Answers the sound question the way Emu.started does, which hands over to the canvas.
        Emu.call(splash, "handleKey", Integer.valueOf(53), Integer.valueOf(8));
        Emu.command(splash, "soundOnCommand");
        Emu.waitFor("the game canvas", () -> ((Boolean) Emu.get(again, "playing")).booleanValue());
        // Points Emu's static midlet at the new instance, so later helper calls reach the new
        // canvas.
        Emu.set(Emu.class, "midlet", again);
        return Emu.canvas();
    }

    @Test
    public void aTournamentLeftAfterARoundContinues() {
        Emu.newGame(1);
        Emu.firstRound();
        Emu.fireTo(17);
        Emu.frame(50);
        int[] schedule = (int[]) Emu.get(Emu.canvas(), "schedule");
        int total = Emu.getInt(Emu.canvas(), "total");
        int score = Emu.getInt(Emu.canvas(), "score");

        // saved only checks that the record store named Survivor exists.
        assertTrue(Emu.saved());
        Object canvas = startAgain();
        assertTrue(((Boolean) Emu.call(canvas, "hasSaveGame")).booleanValue());
        Emu.reach(10);
        assertEquals("the next round", 1, Emu.getInt(canvas, "round"));
        assertEquals(1, Emu.getInt(canvas, "mode"));
        assertArrayEquals(schedule, (int[]) Emu.get(canvas, "schedule"));
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, (int[]) Emu.get(canvas, "players"));
        assertEquals(total, Emu.getInt(canvas, "total"));
        assertEquals(score, Emu.getInt(canvas, "score"));
        // The resumed round plays the game type that the schedule lists for round 1.
        assertEquals(schedule[1], Emu.getInt(canvas, "gameType"));
    }

    @Test
    public void theFinalRoundWonIsTheWonEndingAndTheSaveIsGone() throws Exception {
        // A tournament saved before its last round: four left, the final game is Memory.
        Emu.newGame(1);
        Emu.reach(15);
        Emu.fireTo(9);
        Emu.fireTo(16);
        // Fields are written by hand to stand for a tournament before its seventh round;
        // finalRound is static, so it is set on the class, and saveGame(0) stores all of them.
        Emu.set(Emu.canvas(), "players", new int[] { 1, 0, -1, 0, 0 });
        Emu.set(Emu.canvas(), "schedule", new int[] { 1, 2, 5, 4, 1, 0, 3 });
        Emu.set(Emu.canvas(), "round", Integer.valueOf(6));
        Emu.set(Emu.canvas(), "total", Integer.valueOf(12345));
        Emu.set(Emu.gameClass("SurvivorCanvas"), "finalRound", Boolean.TRUE);
        Emu.call(Emu.canvas(), "saveGame", Integer.valueOf(0));

        Object canvas = startAgain();
        Emu.reach(10);
        assertEquals("Final Round", Emu.lines(Emu.get(canvas, "titlePanel")).trim());
        Emu.fireTo(3);
        Emu.fire();
        Object memory = Emu.get(canvas, "memoryGame");
        char[] keys = { '1', '7', '3', '9' };
        // Levels 1 to 6 are cleared by waiting for state 1 and pressing each key of the sequence,
        // where sequence value 0 to 3 picks '1', '7', '3' or '9'.
        for (int level = 1; level <= 6; ++level) {
            for (int i = 0; i < 300 && (Emu.getInt(memory, "level") != level || Emu.getInt(memory, "state") != 1); ++i) {
                Emu.frame(130);
            }
            int[] sequence = (int[]) Emu.get(memory, "sequence");
            for (int i = 0; i < sequence.length; ++i) {
                Emu.key(keys[sequence[i]], 0);
            }
        }
        for (int i = 0; i < 300 && (Emu.getInt(memory, "level") != 7 || Emu.getInt(memory, "state") != 1); ++i) {
            Emu.frame(130);
        }
        // At level 7 the key after the expected one is pressed: if the first value is 2, '9' is
        // pressed instead of '3', which ends the game.
        Emu.key(keys[(((int[]) Emu.get(memory, "sequence"))[0] + 1) % 4], 0);
        for (int i = 0; i < 100 && Emu.getInt(memory, "state") != 5; ++i) {
            Emu.frame(100);
        }
        int mine = ((int[]) Emu.get(memory, "scores"))[0];
        Emu.fireTo(8);
        // Searching back from length minus 2 skips the menu's trailing newline, so only its last
        // line is compared.
        assertEquals("You win the final!\n", Emu.menu().substring(Emu.menu().lastIndexOf('\n', Emu.menu().length() - 2) + 1));
        assertEquals(7, Emu.getInt(canvas, "round"));

        Emu.fireTo(20);
        Emu.frame(1600);
        // The final score is the preset total 12345 plus the player's Memory score.
        assertEquals("You are the Sole\nSurvivor!\nScore: " + (12345 + mine) + "\n", Emu.menu());
        assertFalse("the save is deleted", Emu.saved());
        Emu.fireTo(14);
        Emu.shows((Displayable) Emu.splash());
    }
}
