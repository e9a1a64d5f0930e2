/*
 * Plays levels through Play and steers the running game by writing Game and Sprite fields or
 * counters inside Phone.onFrame, then checks the phase, records, dialogs and screens that follow.
 * set and counter wrap a single write in a frame call. ended waits up to 20 s for phase 20, which
 * these tests take as the end of a level. Each test starts its own level, and the one that changes
 * settingIndex sets it back to 1 at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level's rules and the play flow around the board, through Game.update and the menus' own handlers. */
public class RulesTest
{
    private static void set(String field, int value)
    {
        Phone.onFrame(() -> {
            Phone.set("Game", field, value);
            return null;
        });
    }

    private static void counter(int index, int value)
    {
        // counters[0] is the level time in ms, counters[1] the wave counter and counters[3] the
        // lives lost, as the tests below use them.
        Phone.onFrame(() -> ((int[]) Phone.get("Game", "counters"))[index] = value);
    }

    private static void ended()
    {
        Phone.until(() -> Phone.i("Game", "phase") == 20, 20000);
    }

    @Test
    public void reachingTheGoalWinsWritesTheRecordAndTheTallyLeadsToTheNextStage()
    {
        Play.level(1);
        int goal = Phone.i("Game", "goal");
        set("launchCount", goal - 1);
        // One launch short of the goal, the level must still be playing after 3 frames.
        Phone.frames(3);
        assertEquals(4, Phone.i("Game", "phase"));
        // The goal and the score are written in the same frame, so the win sees a score of 1234.
        Phone.onFrame(() -> {
            Phone.set("Game", "launchCount", goal);
            Phone.set("Game", "score", 1234);
            return null;
        });
        ended();
        // The stored record for level 1 must now be the winning score.
        assertEquals(1234, (int) (Integer) Phone.call("Game", "record", 1, 0));
        assertTrue(Phone.b("Game", "levelClear"));
        Phone.screen(20);
        Phone.press(Phone.FIRE);
        Phone.screen(22);
        // the first confirm finishes the tally, the next one goes on to stage 2 of the world
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.i("Game", "level") == 2 && Phone.i("Widget", "currentScreen") == 19, 20000);
        // Winning stage 1 raised maxLevel to 2.
        assertEquals(2, Phone.i("Game", "maxLevel"));
    }

    @Test
    public void aRecordIsOnlyReplacedByABetterOne()
    {
        Play.level(1);
        // Stores 5000 in Game.records at offset 4 * 1, the slot that record(1, 0) reads back.
        Phone.onFrame(() -> Phone.call("MeteosCanvas", "writeLong", Phone.get("Game", "records"), 4 * 1, 5000L, 4));
        Phone.onFrame(() -> {
            // The launch count wins the level with only 100 points, which must not replace the
            // stored 5000.
            Phone.set("Game", "score", 100);
            Phone.set("Game", "launchCount", 1000);
            return null;
        });
        ended();
        assertEquals(5000, (int) (Integer) Phone.call("Game", "record", 1, 0));
    }

    @Test
    public void theTimerEndsAModeThreeLevelAsALossOnItsLastFrame()
    {
        Play.level(2);
        assertEquals(3, Phone.i("Game", "mode"));
        // timeLimit is in seconds and counters[0] in ms, so a limit of 90 gives 90000.
        int limit = Phone.i("Game", "timeLimit") * 1000;
        // One second before the limit the level is still in phase 4; at limit - 1 the next frames
        // must end it.
        counter(0, limit - 1000);
        Phone.frames(2);
        assertEquals(4, Phone.i("Game", "phase"));
        counter(0, limit - 1);
        Phone.until(() -> Phone.i("Game", "phase") != 4, 2000);
        ended();
        Phone.screen(18);
        // Dialog 3 also ends the mode 1 level in the lives test.
        assertEquals(3, Phone.i("Widget", "lastDialog"));
        // retry plays the level again from its briefing
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.i("Game", "phase") == 1, 5000);
        // The retry resets the time counter to 0.
        assertEquals(0, ((int[]) Phone.get("Game", "counters"))[0]);
    }

    @Test
    public void theLastLifeEndsAModeOneLevelAndEarlierOnesOnlyEmptyTheColumn()
    {
        Play.level(4);
        assertEquals(1, Phone.i("Game", "mode"));
        // stat 5 is read as the number of lives the level allows.
        int lives = (Integer) Phone.call("Game", "stat", 5);
        int[][] full = new int[12][];
        for (int r = 0; r < 12; r++)
        {
            // Twelve rows with one block in column 0 fill it to the top; colours cycle 0, 1, 2, so
            // no two stacked blocks share a colour.
            full[r] = new int[] {r % 3};
        }
        Play.board(full);
        Phone.frames(3);
        // The full column costs one life and is emptied: tile (11, 0) is null while play goes on.
        assertEquals(1, ((int[]) Phone.get("Game", "counters"))[3]);
        assertEquals(4, Phone.i("Game", "phase"));
        assertTrue(Play.tile(11, 0) == null);
        // With lives - 1 already lost, the next full column ends the level.
        counter(3, lives - 1);
        Play.board(full);
        ended();
        assertEquals(3, Phone.i("Widget", "lastDialog"));
    }

    @Test
    public void theEnemysEnergyReachingZeroWins()
    {
        Play.level(5);
        assertEquals(2, Phone.i("Game", "mode"));
        assertTrue(Phone.b("MeteosCanvas", "hasEnemy"));
        assertEquals(Phone.i("Sprite", "targetEnergy"), Phone.i("Sprite", "energy"));
        Phone.onFrame(() -> {
            Phone.set("Sprite", "phase", 0);
            // Draining energy - 1 leaves 1 point, so play must go on; the second drain takes the
            // last point.
            return Phone.call("Sprite", "drainEnergy", Phone.i("Sprite", "energy") - 1);
        });
        Phone.frames(3);
        assertEquals(4, Phone.i("Game", "phase"));
        Phone.onFrame(() -> {
            Phone.set("Sprite", "phase", 0);
            return Phone.call("Sprite", "drainEnergy", 1);
        });
        ended();
        assertTrue(Phone.b("Game", "levelClear"));
    }

    @Test
    public void onEasyTheWavesOfNewBlocksComeHalfAsLateAgain()
    {
        Play.level(1);
        // stat 2 is read as the wave interval that counters[1] runs up to.
        int interval = (Integer) Phone.call("Game", "stat", 2);
        counter(1, interval);
        Phone.frames(2);
        // On the normal setting a counter set to the interval has wrapped below it within 2
        // frames.
        assertTrue(((int[]) Phone.get("Game", "counters"))[1] < interval);
        set("settingIndex", 0);
        counter(1, interval);
        Phone.frames(2);
        // On easy (settingIndex 0) the counter keeps running past the interval and only wraps at
        // 1.5 times it, e.g. 300 for an interval of 200.
        assertTrue(((int[]) Phone.get("Game", "counters"))[1] >= interval);
        counter(1, interval * 3 / 2);
        Phone.frames(2);
        assertTrue(((int[]) Phone.get("Game", "counters"))[1] < interval);
        set("settingIndex", 1);
    }

    @Test
    public void pauseOpensTheMenuAndResumeGoesOnPlaying()
    {
        Play.level(1);
        Phone.press(Phone.SOFT_RIGHT);
        // Soft right pauses the level: phase 16, with screen 25 shown.
        assertEquals(16, Phone.i("Game", "phase"));
        Phone.screen(25);
        int time = ((int[]) Phone.get("Game", "counters"))[0];
        Phone.frames(5);
        // The time counter must not move over 5 paused frames.
        assertEquals(time, ((int[]) Phone.get("Game", "counters"))[0]);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.i("Game", "phase"));
        assertFalse(Phone.b("Game", "menuOpen"));
    }

    @Test
    public void theTutorialShowsItsMessagesAndCanBeSkipped()
    {
        Play.level(0);
        // startLevel is called again, and the wait for phase 1 catches the tutorial's briefing.
        Phone.onFrame(() -> Phone.call("Game", "startLevel"));
        Phone.until(() -> Phone.i("Game", "phase") == 1, 5000);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.b("Game", "messageVisible"));
        int first = Phone.i("MeteosCanvas", "messageTextId");
        Phone.press(Phone.FIRE);
        // Each FIRE moves on to another message text.
        assertTrue(Phone.i("MeteosCanvas", "messageTextId") != first);
        // back asks whether to skip (dialog 12); yes ends the tutorial
        Phone.press(Phone.SOFT_RIGHT);
        Phone.screen(18);
        assertEquals(12, Phone.i("Widget", "lastDialog"));
        // Selecting item 0 of the dialog list picks yes before FIRE confirms it.
        Phone.onFrame(() -> Phone.call(Phone.call("Widget", "dialogList"), "setSelected", 0));
        Phone.press(Phone.FIRE);
        assertFalse(Phone.b("Game", "messageVisible"));
        assertTrue(Phone.b("Game", "tutorialSkipped"));
        // After the skip the level goes on playing in phase 4.
        assertEquals(4, Phone.i("Game", "phase"));
    }
}
