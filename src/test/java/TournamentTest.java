/*
 * Plays a tournament through the canvas: picking a player, a reward round, an immunity round, the
 * tribal council vote, the reveal and the ending after the player is voted out. round plays
 * whatever game is on the schedule so that it scores nothing, which makes a rival the immunity
 * winner, and title reads the canvas's title panel as one line. A second test calls applyAction
 * many times and checks the order in which the schedule places the games.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The tournament: pick a player, the board, a reward and an immunity round, the
 * vote, the reveal and the ending.
 */
public class TournamentTest {

    private static String title() {
        // Newlines become spaces so that titles of two lines can be compared as one string.
        return Emu.lines(Emu.get(Emu.canvas(), "titlePanel")).trim().replace('\n', ' ');
    }

    /** Plays the round on the schedule from its how-to text to the screen after it, scoring nothing. */
    private static void round() {
        // gameType names the scheduled game, and fireTo uses it to reach that game's how-to text.
        Emu.fireTo(Emu.getInt(Emu.canvas(), "gameType"));
        if (Emu.state() == 4) {
            // both throws run past the line
            Object g = Emu.get(Emu.canvas(), "throwGame");
            Emu.fire();
            for (int round = 0; round < 2; ++round) {
                Emu.key(53, 8);
                // Each throw waits up to 100 frames for state 4, then up to 30 more for the game
                // to leave it, before the next 5 press.
                for (int i = 0; i < 100 && Emu.getInt(g, "state") != 4; ++i) {
                    Emu.frame(100);
                }
                for (int i = 0; i < 30 && Emu.getInt(g, "state") == 4; ++i) {
                    Emu.frame(100);
                }
            }
            Emu.frame(100);
        } else {
            // The other games are played to their end by play with their state number.
            Emu.play(Emu.state());
        }
        // Fires past the end text, then lets state 7 run out, so the caller sees the screen after
        // the round.
        for (int i = 0; i < 10 && Emu.state() < 7; ++i) {
            Emu.fire();
        }
        for (int i = 0; i < 100 && Emu.state() == 7; ++i) {
            Emu.frame(50);
        }
    }

    @Test
    public void roundsVoteRevealAndTheLostEnding() throws Exception {
        Emu.newGame(1);
        Emu.reach(15);
        assertTrue(Emu.menu().startsWith("Outwit, outplay,"));
        Emu.fireTo(9);
        assertEquals("Choose a player", title());
        // Key code 54 is the 6 key with game action 5, RIGHT, which moves the choice from the
        // first player to Beth.
        Emu.press(54, 5);
        assertEquals("Beth", Emu.get(Emu.canvas(), "nameText"));
        Emu.fireTo(16);
        int[] players = (int[]) Emu.get(Emu.canvas(), "players");
        // Entry 1 holds 1, marking the chosen player, and the four rivals hold 0.
        assertArrayEquals(new int[] { 0, 1, 0, 0, 0 }, players);

        Emu.fireTo(10);
        assertEquals("Reward Challenge", title());
        round();
        assertEquals("after a reward challenge, the reward", 17, Emu.state());
        assertEquals("Reward", title());
        // round counts 1 after the reward.
        assertEquals(1, Emu.getInt(Emu.canvas(), "round"));

        Emu.fireTo(10);
        assertEquals("Immunity Challenge", title());
        round();
        assertEquals(8, Emu.state());
        int winner = Emu.getInt(Emu.canvas(), "winner");
        // Having scored nothing, the player cannot win immunity.
        assertTrue("a rival won", winner != 1);
        String results = Emu.menu();
        // Emu.text(15 + winner) is the winner's name, which both opens and closes the results.
        assertTrue(results, results.startsWith(Emu.text(15 + winner) + " :"));
        assertTrue(results.endsWith(Emu.text(15 + winner) + " wins.\n"));

        Emu.fireTo(18);
        assertEquals("Tribal Council", title());
        Emu.fire();
        int choice = Emu.getInt(Emu.canvas(), "choice");
        // The first choice lands on the immune winner, so one more 6 press moves it to another
        // player before the vote.
        if (choice == winner) {
            assertEquals("Immune", title());
            Emu.press(54, 5);
            choice = Emu.getInt(Emu.canvas(), "choice");
        }
        assertEquals("Vote", title());
        Emu.fireTo(19);
        assertEquals(choice, Emu.getInt(Emu.canvas(), "voteTarget"));
        // Waits at most 20 frames of 1000 for the reveal's done flag.
        for (int i = 0; i < 20 && !((Boolean) Emu.get(Emu.canvas(), "done")).booleanValue(); ++i) {
            Emu.frame(1000);
        }
        assertEquals("The tribe has spoken", title());
        int[] votes = (int[]) Emu.get(Emu.canvas(), "votes");
        int against = 0;
        for (int i = 0; i < votes.length; ++i) {
            against += votes[i] == 1 ? 1 : 0;
        }
        // Every vote but one is against player 1, the human player.
        assertEquals("the tribe votes the player out", votes.length - 1, against);

        Emu.fireTo(20);
        assertEquals("The End", title());
        Emu.frame(1600);
        assertEquals("You were voted out.\nScore: " + Emu.getInt(Emu.canvas(), "total") + "\n", Emu.menu());
        // After this ending the save is gone.
        assertFalse("the save is deleted", Emu.saved());
        Emu.hideAndShow(() -> {});
        Emu.fireTo(14);
        Emu.shows((Displayable) Emu.splash());
    }

    @Test
    public void scheduleAlternatesRewardsAndPlacesEachGame() {
        Emu.newGame(1);
        Emu.reach(15);
        for (int n = 0; n < 50; ++n) {
            Emu.call(Emu.canvas(), "applyAction", Integer.valueOf(15), Integer.valueOf(2));
            int[] s = (int[]) Emu.get(Emu.canvas(), "schedule");
            // The first, third and fifth rounds are all 1 or all 5 together, and exactly one of
            // the last two is 0.
            assertTrue(s[0] == 1 && s[2] == 5 && s[4] == 1 || s[0] == 5 && s[2] == 1 && s[4] == 5);
            assertTrue(s[5] == 0 ^ s[6] == 0);
            int seen = 0;
            for (int i = 0; i < 7; ++i) {
                // Setting bit s[i] for all seven entries gives 63, 0b111111, only if each of 0 to
                // 5 appears and no entry is above 5.
                seen |= 1 << s[i];
            }
            assertEquals("every game is on the schedule", 63, seen);
        }
    }
}
