/*
 * Tests of the level-1 board: before each test the level is reset, then each test lays out blocks
 * with Play.board, acts through swaps or key presses, and reads game fields back. Where the game
 * needs frames to settle, Phone.until polls a condition up to the given timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board of a story level (level 1, seven columns) driven by key presses through MeteosCanvas. */
public class BoardTest
{
    @Before
    public void playLevelOne()
    {
        // Runs before every test, so no layout or score carries over from an earlier one.
        Play.level(1);
    }

    @Test
    public void cursorMovesWithTheArrowsAndStopsAtTheEdges()
    {
        Play.board(new int[] {0, 1, 2, 3, 4, 5, 0});
        Phone.onFrame(() -> {
            // Starting the cursor at column 1 means two LEFT presses reach 0 and then push past
            // the edge.
            Phone.set("Game", "cursorColumn", 1);
            return null;
        });
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.i("Game", "cursorColumn"));
        // Eight RIGHT presses from 0 would reach 8 without a stop, so the check for 6 shows the
        // cursor holds at the last of seven columns.
        for (int i = 0; i < 8; i++)
        {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(6, Phone.i("Game", "cursorColumn"));
    }

    @Test
    public void aSwapOfFiveInARowLaunchesThemAndScores()
    {
        // The only block in the row-10 array sits above column 2, the one gap in row 11's run of
        // 0s.
        Play.board(new int[] {0, 0, 1, 0, 0, 2, 3}, new int[] {-1, -1, 0, -1, -1, -1, -1});
        Play.swap(10, 2);
        // the five lit blocks left the ground in a group of their own
        assertTrue((Play.flags(11, 0) & Play.STRIPED) != 0 || Phone.i("Game", "launchCount") == 5);
        Phone.until(() -> Phone.i("Game", "launchCount") == 6, 20000);
        assertTrue(Phone.i("Game", "score") > 0);
        assertNull(Play.tile(11, 0));
        // Column 5 of the layout was 2, and that value is expected back from flags.
        assertEquals(2, Play.flags(11, 5));
    }

    @Test
    public void threeLitOnTheGroundRiseOutOfLiftFallBackAndLandSpent()
    {
        Play.board(new int[] {0, 1, 0, 2, 3, 4, 5}, new int[] {-1, 0, -1, -1, -1, -1, -1});
        Play.swap(10, 1);
        assertTrue(Play.kind(11, 0) != 0);
        Phone.until(() -> Play.tile(11, 0) != null && Play.kind(11, 0) == 0, 20000);
        // Three matched blocks give no launch, unlike the five in the earlier test.
        assertEquals(0, Phone.i("Game", "launchCount"));
        // the block carried on top came back down with them; the lit ones went out and stay unmatched
        assertEquals(1, Play.flags(10, 1) & 0xFF);
        // Waits for that flag bit to clear before the striped and kind checks.
        Phone.until(() -> (Play.flags(11, 0) & 0x8000000) == 0, 5000);
        assertTrue((Play.flags(11, 0) & Play.STRIPED) != 0);
        assertEquals(0, Play.kind(11, 0));
    }

    @Test
    public void aStripedBlockBesideAMatchBecomesPlain()
    {
        Play.board(new int[] {0, 1, 0, Play.STRIPED | 0x100, 3, 4, 5}, new int[] {-1, 0, -1, -1, -1, -1, -1});
        // Before the swap, the striped block must not report a match.
        assertFalse(Phone.call(Play.tile(11, 3), "checkMatch", true).equals(Boolean.TRUE));
        Play.swap(10, 1);
        assertEquals(0, Play.flags(11, 3) & Play.STRIPED);
    }

    @Test
    public void aFrozenBlockMatchesAnyColourInARun()
    {
        Play.board(new int[] {0, 1, Play.FROZEN, 2, 3, 4, 5}, new int[] {-1, 0, -1, -1, -1, -1, -1});
        Play.swap(10, 1);
        assertTrue(Play.kind(11, 0) != 0);
        assertTrue(Play.kind(11, 2) != 0);
    }

    @Test
    public void aMatchAcrossTheBoardsLastColumns()
    {
        Play.board(new int[] {1, 2, 3, 4, 0, 5, 0}, new int[] {-1, -1, -1, -1, -1, 0, -1});
        Play.swap(10, 5);
        assertTrue(Play.kind(11, 6) != 0);
        assertEquals(0, Play.kind(11, 3));
    }

    @Test
    public void aFullColumnEndsTheLevelAsALoss()
    {
        int[][] rows = new int[12][];
        for (int r = 0; r < 12; r++)
        {
            // Column 0 cycles 0, 1, 2, so no three equal values stack, and the other columns stay
            // empty.
            rows[r] = new int[] {r % 3, -1, -1, -1, -1, -1, -1};
        }
        Play.board(rows);
        Phone.until(() -> Phone.i("Game", "phase") != 4, 5000);
        Phone.until(() -> Phone.i("Widget", "pendingScreen") == 18, 20000);
        // the retry dialog (3)
        assertEquals(3, Phone.i("Widget", "lastDialog"));
    }
}
