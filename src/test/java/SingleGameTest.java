/*
 * Drives each of the six single games through the emulator helper Emu, from its how-to text
 * through play to the Results screen, by pressing keys, stepping frames and reading the game
 * objects' fields by name. Every test starts from Emu.single(players, game) and ends on a state
 * number reached through Emu.fireTo, Emu.reach or Emu.state. The private helpers share the canvas
 * that Emu.canvas returns: game fetches one of its game objects, and results checks the Results
 * title and returns the result lines. Key calls pass a MIDP key code and game action, such as 53
 * for the 5 key with 8 for FIRE.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Single games: each of the six from its start text through play to its result,
 * then replay, turns, the lists' Back and the way back to the title.
 */
public class SingleGameTest {

    /**
     * Returns the canvas field with that name, which each test uses to reach the running game's
     * own state.
     */
    private static Object game(String name) {
        return Emu.get(Emu.canvas(), name);
    }

    /** Plays one game to its end text; returns the canvas's result lines. */
    private static String results() {
        // State 8 must show the Results title before the menu text is taken, so a caller that is
        // not yet at the end text fails here instead of comparing the wrong lines.
        Emu.fireTo(8);
        assertEquals("Results", Emu.lines(Emu.get(Emu.canvas(), "titlePanel")).trim());
        return Emu.menu();
    }

    @Test
    public void laneRaceToTheFinish() {
        Emu.single(1, 0);
        assertTrue(Emu.menu().startsWith("Race to the finish."));
        // The second argument of single is the game's index, and fireTo uses that same index to
        // reach the game's start text.
        Emu.fireTo(0);
        assertEquals("Player 1\nPress 5 or 8 to start.\n", Emu.menu());
        Emu.fire();
        Object lane = game("laneGame");
        // Bounded at 3000 frames so a race that never finishes fails on the assertion below
        // instead of hanging.
        for (int i = 0; i < 3000 && Emu.menu().indexOf("Time: ") < 0; ++i) {
            int pointer = Emu.getInt(lane, "pointerX");
            // Presses 5 only while the pointer is strictly between 58 and 70 and the game accepts
            // a press, so every press falls inside that window.
            if (pointer > 58 && pointer < 70 && ((Boolean) Emu.get(lane, "canPress")).booleanValue()) {
                Emu.key(53, 8);
            }
            Emu.frame(60);
        }
        String end = Emu.menu();
        assertTrue(end, end.startsWith("Time: "));
        // The offset 7 is the length of "Score: ", so for "...Score: 1234\n" the substring is
        // "1234\n" and trim leaves 1234.
        int score = Integer.parseInt(end.substring(end.indexOf("Score: ") + 7).trim());
        assertTrue(score > 0 && score < 90000);
        assertTrue(results().startsWith("Player 1: " + score + "\n"));
    }

    @Test
    public void slingshotShootsUntilTimeIsUp() {
        Emu.single(1, 1);
        Emu.fireTo(1);
        Emu.fire();
        Object sling = game("slingshotScreen");
        // State 0 is the arm at rest; the first 5 press, 500 of frame time and a second press lead
        // to the shot, which the loop waits to see as state 3.
        assertEquals(0, Emu.getInt(sling, "state"));
        Emu.key(53, 8);
        Emu.frame(500);
        Emu.key(53, 8);
        for (int i = 0; i < 100 && Emu.getInt(sling, "state") != 3; ++i) {
            Emu.frame(60);
        }
        assertEquals("the shot is made", 3, Emu.getInt(sling, "state"));
        Emu.key(53, 8);
        assertEquals("and the arm is back at rest", 0, Emu.getInt(sling, "state"));
        // The score is read before the long frame so that it can be compared with the score in the
        // end text.
        int score = ((int[]) Emu.get(sling, "scores"))[0];
        // One long step runs past the game's time limit and a short step follows before the end
        // text is checked.
        Emu.frame(61000);
        Emu.frame(60);
        assertTrue(Emu.menu(), Emu.menu().startsWith("Points: "));
        assertTrue(Emu.menu().indexOf("Score: " + score + "\n") > 0);
        assertTrue(results().startsWith("Player 1: " + score + "\n"));
    }

    @Test
    public void aSlingDrawnTooFarLetsGoFromTheArm() {
        Emu.single(1, 1);
        Emu.fireTo(1);
        Emu.fire();
        Object sling = game("slingshotScreen");
        Emu.key(53, 8);
        for (int i = 0; i < 100 && !((Boolean) Emu.get(sling, "swinging")).booleanValue(); ++i) {
            Emu.frame(60);
        }
        // one target, where the arm and the charge put the shot
        Class canvas = Emu.gameClass("SurvivorCanvas");
        Integer swing = (Integer) Emu.get(sling, "swing");
        // The shot's spot is worked out from the arm: 16 and 70 plus the cosine or sine of the
        // swing times 25, shifted right by 10 (divided by 1024), plus or minus the reach.
        int x = 16 + (((Integer) Emu.call(canvas, "cosine", swing)).intValue() * 25 >> 10) + Emu.getInt(sling, "reachX");
        int y = 70 - (((Integer) Emu.call(canvas, "sine", swing)).intValue() * 25 >> 10) - Emu.getInt(sling, "reachY");
        int[][] targets = (int[][]) Emu.get(sling, "targets");
        for (int i = 0; i < 5; ++i) {
            // All five targets sit at that spot; only the first has 0 in its fourth entry, so
            // hitTarget 0 shows that this target was hit.
            targets[i] = new int[] { 100000, x, y - 4, i == 0 ? 0 : 1, 0, 0 };
        }
        for (int i = 0; i < 100 && Emu.getInt(sling, "state") != 3; ++i) {
            Emu.frame(60);
        }
        assertEquals("the shot hits the target", 0, Emu.getInt(sling, "hitTarget"));
    }

    @Test
    public void gateRunSteersUntilTimeIsUp() {
        Emu.single(1, 2);
        assertTrue(Emu.menu().startsWith("Steer with 2 and 8"));
        Emu.fireTo(2);
        Emu.fire();
        Object run = game("runnerScreen");
        // Key code 50 is the 2 key and game action 1 is UP, which sets the first steering flag
        // while the key is held.
        Emu.key(50, 1);
        assertTrue(((boolean[]) Emu.get(run, "steerHeld"))[0]);
        Emu.frame(100);
        Emu.frame(100);
        assertEquals("steering up turns the runner", 0, Emu.getInt(run, "facing"));
        // The release goes straight to handleKeyRelease with the same key code and action that
        // were pressed.
        Emu.call(Emu.canvas(), "handleKeyRelease", Integer.valueOf(50), Integer.valueOf(1));
        assertFalse("the key's release stops the steering", ((boolean[]) Emu.get(run, "steerHeld"))[0]);
        Emu.frame(91000);
        Emu.frame(60);
        assertEquals("Time up!\nScore: 0\n", Emu.menu());
        assertTrue(results().startsWith("Player 1: 0\n"));
    }

    @Test
    public void memoryRepeatsTheSequenceThenMisses() {
        Emu.single(1, 3);
        Emu.fireTo(3);
        Emu.fire();
        Object memory = game("memoryGame");
        // A sequence entry indexes this array: 0 to 3 stand for the keys 1, 7, 3 and 9, and the
        // chars widen to their key codes.
        char[] keys = { '1', '7', '3', '9' };
        for (int level = 1; level <= 2; ++level) {
            // Waits until the game is at the wanted level with state 1, the point where the loop
            // below types the sequence.
            for (int i = 0; i < 200 && (Emu.getInt(memory, "level") != level || Emu.getInt(memory, "state") != 1); ++i) {
                Emu.frame(130);
            }
            assertEquals(level, Emu.getInt(memory, "level"));
            int[] sequence = (int[]) Emu.get(memory, "sequence");
            // Each level's sequence is two longer than its number: 3 keys at level 1, 4 at level
            // 2.
            assertEquals(level + 2, sequence.length);
            for (int i = 0; i < sequence.length; ++i) {
                Emu.key(keys[sequence[i]], 0);
            }
            Emu.frame(130);
        }
        for (int i = 0; i < 200 && (Emu.getInt(memory, "level") != 3 || Emu.getInt(memory, "state") != 1); ++i) {
            Emu.frame(130);
        }
        int[] sequence = (int[]) Emu.get(memory, "sequence");
        // Adding 1 mod 4 always picks another key than the first expected one; for example, 3
        // becomes 0, the 1 key, so level 3 fails on its first press.
        Emu.key(keys[(sequence[0] + 1) % 4], 0);
        String end = Emu.menu();
        assertTrue(end, end.startsWith("You reached level 3.\nScore: "));
        int score = Integer.parseInt(end.substring(end.indexOf("Score: ") + 7).trim());
        assertTrue("two levels scored", score > 0);
        // The result lines are read only once the game reaches state 5.
        for (int i = 0; i < 100 && Emu.getInt(memory, "state") != 5; ++i) {
            Emu.frame(100);
        }
        assertTrue(results().startsWith("Player 1: " + score + "\n"));
    }

    @Test
    public void throwTwiceThenTheTotal() {
        Emu.single(1, 4);
        Emu.fireTo(4);
        Emu.play(4);
        String end = Emu.menu();
        assertTrue(end, end.startsWith("Your throws:\nThrow 1: "));
        assertTrue(end.indexOf("\nThrow 2: ") > 0);
        int[][] scores = (int[][]) Emu.get(game("throwGame"), "scores");
        // Each throw, scores[0][0] and scores[0][1], must count, and the end text's last line must
        // show their sum.
        assertTrue(scores[0][0] > 0 && scores[0][1] > 0);
        int total = scores[0][0] + scores[0][1];
        assertTrue(end.endsWith("Score: " + total + "\n"));
        assertTrue(results().startsWith("Player 1: " + total + "\n"));
    }

    @Test
    public void catchUntilTimeIsUp() {
        Emu.single(1, 5);
        Emu.fireTo(5);
        Emu.fire();
        Object catcher = game("timingGame");
        // Key code 56 is the 8 key with game action 6, DOWN; the rod's baseY grows past 64 while
        // it is held.
        Emu.key(56, 6);
        Emu.frame(200);
        assertTrue("8 moves the rod down", Emu.getInt(catcher, "baseY") > 64);
        Emu.call(Emu.canvas(), "handleKeyRelease", Integer.valueOf(56), Integer.valueOf(6));
        int y = Emu.getInt(catcher, "baseY");
        Emu.frame(200);
        assertEquals("and stops on release", y, Emu.getInt(catcher, "baseY"));
        Emu.frame(61000);
        Emu.frame(60);
        // totalScore is read after time is up so that it matches the score on the results list.
        int points = Emu.getInt(catcher, "totalScore");
        assertTrue(Emu.menu(), Emu.menu().startsWith("Points: "));
        assertTrue(results().startsWith("Player 1: " + points + "\n"));
    }

    @Test
    public void onePlayerReplaysWithZeroThenGoesBackToTheTitle() {
        Emu.single(1, 2);
        Emu.fireTo(2);
        Emu.play(2);
        assertTrue(results().endsWith("Press 0 to play again\nor 5 to go on.\n"));
        // Key code 48 is the 0 key, and one player's 0 at the results goes back to the same game's
        // start text.
        Emu.press(48, 0);
        Emu.reach(2);
        assertEquals("Player 1\nPress 5 or 8 to start.\n", Emu.menu());
        Emu.play(2);
        results();
        // Firing on from the second results leads to state 14 and the splash screen again.
        Emu.fireTo(14);
        Emu.shows((Displayable) Emu.splash());
    }

    @Test
    public void twoPlayersTakeTurnsAndTheBestComesFirst() {
        Emu.single(2, 4);
        Emu.fireTo(4);
        Emu.play(4);
        // The first player's total is read before the second turn starts.
        int first = ((int[]) Emu.get(game("throwGame"), "totals"))[0];
        Emu.fire();
        assertEquals("Player 2\nPress 5 or 8 to start.\n", Emu.menu());
        Emu.play(4);
        int second = ((int[]) Emu.get(game("throwGame"), "totals"))[1];
        String results = results();
        String one = "Player 1: " + first + "\n";
        String two = "Player 2: " + second + "\n";
        // The results list the higher total first, and on a tie the first player comes first,
        // since first >= second picks that order.
        assertEquals(first >= second ? one + two : two + one, results);
        Emu.press(48, 0);
        // With two players the 0 key does nothing, so the state stays at 8.
        assertEquals("no replay with two players", 8, Emu.state());
    }

    @Test
    public void backStepsThroughTheLists() {
        // Game mode 0 is single game; each Back goes one list up: games 13 to players 12 to mode
        // 11, then 14 and the splash.
        Emu.newGame(0);
        Emu.reach(12);
        Emu.choose("playersList", 2);
        Emu.reach(13);
        Emu.cancel("gamesList");
        Emu.reach(12);
        assertEquals("Players", ((List) Emu.shows(List.class)).getTitle());
        Emu.cancel("playersList");
        Emu.reach(11);
        Emu.cancel("modeList");
        Emu.reach(14);
        Emu.shows((Displayable) Emu.splash());
    }
}
