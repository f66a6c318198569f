/*
 * Sets up a tribal council on the canvas by writing its fields and calling applyAction(19, 2),
 * then checks the tally in the votes array and who is marked out. In players, 1 marks the human
 * player at index 0, 0 a rival still in and -1 one voted out. One test covers the player kept by
 * immunity or by a high score, the other the player voted out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The vote tally at tribal council: who is voted out, and never the immune one.
 */
public class VoteTest {

    /** Tallies a vote for the player 0, with that immunity winner, vote and score. */
    private static Object tally(int[] players, int winner, int target, int score) {
        Object canvas = Emu.canvas();
        // The array is cloned so that each call starts from the caller's array unchanged.
        Emu.set(canvas, "players", players.clone());
        Emu.set(canvas, "winner", Integer.valueOf(winner));
        Emu.set(canvas, "voteTarget", Integer.valueOf(target));
        Emu.set(canvas, "score", Integer.valueOf(score));
        // Every tally is done as round 2.
        Emu.set(canvas, "round", Integer.valueOf(2));
        Emu.call(canvas, "applyAction", Integer.valueOf(19), Integer.valueOf(2));
        return canvas;
    }

    private static int count(int[] votes, int who) {
        int n = 0;
        for (int i = 0; i < votes.length; ++i) {
            n += votes[i] == who ? 1 : 0;
        }
        return n;
    }

    @Test
    public void immuneOrRichThePlayerStaysAndARivalGoes() {
        Emu.newGame(1);
        Emu.reach(15);
        // Case one: the player won immunity with score 0; case two: rival 3 is immune and the
        // player has 60000.
        int[][] cases = { { 0, 0 }, { 3, 60000 } };
        for (int n = 0; n < 40; ++n) {
            int winner = cases[n % 2][0];
            Object canvas = tally(new int[] { 1, 0, 0, 0, 0 }, winner, 2, cases[n % 2][1]);
            assertFalse(((Boolean) Emu.get(canvas, "eliminated")).booleanValue());
            int[] players = (int[]) Emu.get(canvas, "players");
            assertEquals(1, players[0]);
            assertTrue("the immune one stays", winner == 0 || players[winner] == 0);
            int out = -1;
            for (int i = 1; i < 5; ++i) {
                if (players[i] == -1) {
                    assertEquals("one rival goes", -1, out);
                    out = i;
                }
            }
            assertTrue(out > 0);
            int[] votes = (int[]) Emu.get(canvas, "votes");
            for (int i = 0; i < 5; ++i) {
                // The rival who goes has strictly more votes than anyone else.
                assertTrue("most votes against " + out, i == out || count(votes, i) < count(votes, out));
            }
        }
    }

    @Test
    public void neitherImmuneNorRichThePlayerIsVotedOut() {
        Emu.newGame(1);
        Emu.reach(15);
        for (int n = 0; n < 20; ++n) {
            // Rival 2 is already out, so four players vote; rival 1 is immune, the player votes
            // for 3 and has only 1000.
            Object canvas = tally(new int[] { 1, 0, -1, 0, 0 }, 1, 3, 1000);
            assertTrue(((Boolean) Emu.get(canvas, "eliminated")).booleanValue());
            int[] votes = (int[]) Emu.get(canvas, "votes");
            assertEquals(4, votes.length);
            assertEquals("the player's own vote", 1, count(votes, 3));
            // The three rivals all vote against the player.
            assertEquals(3, count(votes, 0));
        }
    }
}
