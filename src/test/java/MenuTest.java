import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus (issue 4) through Widget.update and key presses, then the list, link and timer rules they rest on. */
public class MenuTest {
    // each boot frame: tick, screen, pending screen, splash timer (screen 0, widget 2), loading bar width (screen 2, widget 1)
    private static final List<int[]> frames = new ArrayList<>();
    /**
     * The text is captured only while screen 2 is current, so it keeps the loading screen's last
     * text after the boot moves on.
     */
    private static String lastLoadingText, bootScreens = "", entries = "";

    private static Object w(int screen, int widget) {
        return Phone.at(Phone.at(Phone.get("Widget", "screens"), screen), widget);
    }

    private static int a(Object widget, int attr) {
        return ((short[]) Phone.of(widget, "attrs"))[attr];
    }

    private static int cur() {
        return Phone.i("Widget", "currentScreen");
    }

    /** Waits for the screen a press leads to (through the loading screen if it loads) and returns it. */
    private static int settle() {
        // Loading (gameState 3) has to end and the pending screen has to become current. The two
        // extra frames let the new screen run its first update before anything reads it.
        Phone.until(() -> Phone.i("MeteosCanvas", "gameState") != 3 && cur() == Phone.i("Widget", "pendingScreen"), 40000);
        Phone.frames(2);
        return cur();
    }

    private static String keys(int... keys) {
        String s = "";
        for (int k : keys) {
            Phone.press(k);
            // One entry per key, so "10 12 6" means the screen after each of three presses.
            s += " " + settle();
        }
        return s.trim();
    }

    private static int selected(Object list) {
        // The low byte of attribute 11 is the list's selected row, read as unsigned.
        return a(list, 11) & 0xFF;
    }

    /** Moves the main menu's cursor down to the row. */
    private static void to(int row) {
        // At most 9 presses, so a row the cursor can never reach ends the loop instead of hanging
        // it.
        for (int i = 0; i < 9 && selected(w(6, 8)) != row; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    private static String row(int row) {
        to(row);
        return keys(Phone.FIRE);
    }

    /** Back to the main menu as the game goes there, the special entry locked (gameMode 0). */
    private static void mainMenu() {
        settle();
        // Everything here runs on the event thread, so the reset and the navigation can't land in
        // the middle of a frame.
        Phone.onFrame(() -> {
            Phone.set("Widget", "gameMode", 0);
            boolean playing = Phone.i("MeteosCanvas", "gameState") == 2;
            if (playing) {
                Phone.call("Game", "abandonLevel");
            }
            // A level in play, or menus not loaded, need the full reload of screen 6; otherwise
            // closing down to 6 is enough.
            return playing || Phone.at(Phone.get("Widget", "screens"), 6) == null ? Phone.call("MeteosCanvas", "startLoading", 8, 1, 6)
                    : Phone.call("Widget", "closeScreen", 6);
        });
        assertEquals(6, settle());
    }

    /** The first start, frame by frame, to the sound question (screen 4), then fire twice to the main menu. */
    @BeforeClass
    public static void boot() {
        Phone.start();
        // Records the boot until the sound question (screen 4) is the current screen of the last
        // recorded frame.
        while (frames.isEmpty() || frames.get(frames.size() - 1)[1] != 4) {
            int[] f = Phone.onFrame(() -> {
                Object[] screens = (Object[]) Phone.get("Widget", "screens");
                byte[] text = (byte[]) Phone.at(Phone.get("Widget", "texts"), 0);
                lastLoadingText = cur() == 2 && text != null ? new String(text) : lastLoadingText;
                // The order matches the comment on frames. -1 marks a screen that isn't loaded
                // yet.
                return new int[] {Phone.i("MeteosCanvas", "tickCount"), cur(), Phone.i("Widget", "pendingScreen"),
                        screens[0] == null ? -1 : (Integer) Phone.of(w(0, 2), "state"), screens[2] == null ? -1 : a(w(2, 1), 4)};
            });
            // onFrame can run more than once in a tick, so only a new tickCount is recorded.
            // Consecutive entries therefore always differ in tick.
            if (frames.isEmpty() || frames.get(frames.size() - 1)[0] != f[0]) {
                frames.add(f);
                // A screen is appended only when it differs from the previous recorded frame's.
                bootScreens += frames.size() == 1 || frames.get(frames.size() - 2)[1] != f[1] ? f[1] + " " : "";
            }
            // Fails the boot if it doesn't reach screen 4 within 2000 recorded ticks.
            assertTrue(frames.size() < 2000);
        }
        bootScreens += keys(Phone.FIRE, Phone.FIRE); // the sound question, the title
        Phone.onFrame(() -> {
            for (int i = 0; i < 8; i++) {
                // Items 22 to 29 are the eight main-menu rows. Attribute 7 of each names its
                // caption widget.
                Object item = w(6, 22 + i), caption = w(6, a(item, 7));
                // A caption of kind 5 points through attribute 9 to another widget, whose
                // attribute 9 is the text. Any other caption holds the text in its own attribute
                // 9.
                int text = (a(caption, 0) & 0xFF) == 5 ? a(w(6, a(caption, 9) & 0xFF), 9) : a(caption, 9);
                // Bit 0 of attribute 6 is the shown flag. A hidden row is written as "-".
                entries += ((a(caption, 6) & 1) == 1 ? text : "-") + " ";
            }
            return null;
        });
    }

    @Test
    public void theSplashesAndTheLoadingRunAndTheMainMenuShowsItsEntries() {
        // splash 0, splash 1, loading 2, the sound question 4, the title 5, the main menu 6
        assertEquals("0 1 2 4 5 6", bootScreens);
        // story, timed, (special hidden while gameMode is 0), links, options, help, credits, exit
        assertEquals("15 17 - 19 12 20 29 30", entries.trim());
    }

    @Test
    public void everyMainMenuEntryOpensItsScreenAndBackReturns() {
        mainMenu();
        Phone.onFrame(() -> {
            // Cleared so the story row takes its first-time path; the assertion below checks that
            // the path sets it again.
            Phone.set("Game", "tutorialSeen", false);
            return null;
        });
        // the story first goes through the difficulty screen 10, then the map 12
        assertEquals("10 12 6", row(0) + " " + keys(Phone.FIRE, Phone.SOFT_RIGHT));
        assertTrue(Phone.b("Game", "tutorialSeen"));
        assertEquals("8 6", row(1) + " " + keys(Phone.SOFT_RIGHT));
        assertEquals("15", row(3));
        // Every link the links screen holds is expected to be the loopback address.
        for (Object url : (Object[]) Phone.get("Widget", "appProperties")) {
            assertEquals("http://127.0.0.1/", url);
        }
        assertEquals("6 7 6", keys(Phone.SOFT_RIGHT) + " " + row(4) + " " + keys(Phone.SOFT_RIGHT));
        // help menu 16, its first entry the pages 17 (page 9 shown, the menus' footer 216)
        assertEquals("16 17 1 216 16 6", row(5) + " " + keys(Phone.FIRE) + " " + (a(w(17, 9), 6) & 1) + " " + a(w(17, 8), 9) + " "
                + keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT));
        assertEquals("14", row(6));
        // The credits scroll by themselves: the offset is already above 0 after settling and grows
        // by at least 8 more over five frames.
        int scrolled = Phone.i("Widget", "scrollOffset");
        Phone.frames(5);
        assertTrue(scrolled > 0 && Phone.i("Widget", "scrollOffset") >= scrolled + 8);
        assertEquals("6", keys(Phone.SOFT_RIGHT));
        // exit asks (dialog 2 on screen 4, "no" first); no returns
        assertEquals("4 2 1 6", row(7) + " " + Phone.i("Widget", "lastDialog") + " " + selected(w(4, 2)) + " " + keys(Phone.FIRE));
    }

    @Test
    public void theOptionsChangeVolumeSoundTipsAndLanguageAndSaveEachChange() {
        mainMenu();
        Phone.onFrame(() -> {
            // Every option starts from a known value, so each step's saved bytes are predictable.
            Phone.set("MeteosCanvas", "volumeLevel", 0);
            Phone.set("MeteosCanvas", "hintsEnabled", true);
            Phone.set("Game", "optionFlags", 0);
            Phone.set("Widget", "language", 0);
            return null;
        });
        assertEquals("7", row(4));
        String saved = "";
        // volume right; down twice, move hints (sound) right; down, tips right; down, language: the second
        for (int[] step : new int[][] {{Phone.RIGHT}, {Phone.DOWN, Phone.DOWN, Phone.RIGHT}, {Phone.DOWN, Phone.RIGHT},
                {Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE}}) {
            saved += keys(step) + ":" + Phone.onFrame(() -> {
                // With false the save data is read back rather than written, so the bytes below
                // are the ones the options screen saved for each change.
                Phone.call("MeteosCanvas", "syncSaveData", false);
                byte[] b = (byte[]) Phone.get("MeteosCanvas", "saveData");
                return b[2] + "," + b[9] + "," + b[12] + "," + b[0];
            }) + " ";
        }
        // saveData: [2] volume, [9] sound off, [12] optionFlags (2 sound flag, 1 tips), [0] language
        assertEquals("7:1,0,0,0 7 7 7:1,1,2,0 7 7:1,1,3,0 7 3 3 7:1,1,3,1", saved.trim());
    }

    @Test
    public void theInGameScreensOpenFromThePlayFlowWithTheirWidgetsInPlace() {
        // a special level won: its results (21) with the score and the rows revealed
        Play.level(24);
        Phone.onFrame(() -> {
            // The score is set before finish, so the results screen shows it.
            Phone.set("Game", "score", 4321);
            return Phone.call("Game", "finish", true);
        });
        Phone.screen(21);
        Phone.frames(10);
        assertEquals("4321 108 1 1 1", new String((byte[]) Phone.at(Phone.get("Widget", "texts"), 13)) + " " + a(w(21, 11), 9) + " "
                + (a(w(21, 2), 6) & 1) + " " + (a(w(21, 4), 6) & 1) + " " + (a(w(21, 5), 6) & 1));
        // the first stage of world 1 (level 3) opens with its story (27): panels slide in, texts 111 + pair then 115
        Phone.onFrame(() -> {
            Phone.set("Game", "phase", 0);
            Phone.call("Game", "selectLevel", 3);
            // The same load the map starts: mask 256 shifted by the theme, menus 2, target screen
            // 19.
            return Phone.call("MeteosCanvas", "startLoading", 256 << Phone.i("Game", "themeIndex"), 2, 19);
        });
        assertEquals(27, settle());
        Phone.screen(19);
        // After sliding in, the panels sit at 0 and 190.
        assertEquals("0 190 115", a(w(27, 1), 3) + " " + a(w(27, 2), 3) + " " + a(w(27, 8), 9));
        // the last level won: results, tally, then the ending (28), whose text turns to 72, then the notice (23)
        Play.level(23);
        Phone.onFrame(() -> Phone.call("Game", "finish", true));
        Phone.screen(20);
        // Each fire advances one screen: results to tally, tally again, then the ending, giving
        // "22 22 28".
        String end = keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.screen(23);
        assertEquals("22 22 28 72", end + " " + a(w(28, 2), 9));
    }

    @Test
    public void aDisabledItemIsSkippedUntilItIsEnabled() {
        mainMenu();
        // the special entry (2) is off while gameMode is 0: down from 1 lands on 3, up goes back
        to(1);
        String moves = "";
        for (int key : new int[] {Phone.DOWN, Phone.UP}) {
            // Moving inside a list doesn't change the screen, so only the selection is read, with
            // no settle.
            Phone.press(key);
            moves += selected(w(6, 8)) + " ";
        }
        // the row chosen (1) takes font colour 8 and the row left (3) 13, both staying in place
        assertEquals("13 8 13 13", a(w(6, 11), 2) + " " + (a(w(6, 11), 10) & 0xFF) + " " + a(w(6, 52), 2) + " " + (a(w(6, 52), 10) & 0xFF));
        // the menus reloaded with gameMode 1, as after a level, take it: down from 1 lands on 2, which opens 13
        Phone.onFrame(() -> {
            Phone.set("Widget", "gameMode", 1);
            // The menus are dropped and loaded again, so they are rebuilt under gameMode 1.
            Phone.call("Widget", "unloadScreens", 3, 17);
            return Phone.call("MeteosCanvas", "startLoading", 8, 1, 6);
        });
        settle();
        moves += "/ " + row(2) + " " + keys(Phone.SOFT_RIGHT);
        assertEquals("3 1 / 13 6", moves);
    }

    @Test
    public void aLinkOpensItsScreenWhichBackLeavesToTheOpener() {
        // the pause menu (25): down only moves, fire on options follows its link to 26, on help to 17
        Play.level(1);
        // "25 25 26": soft right pauses, down stays on 25, fire follows the options link. The
        // options list's selected row is then compared with volumeLevel.
        String path = keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE) + " " + Phone.onFrame(() -> Phone.of(w(26, 0), "state") + " "
                + selected(w(26, 26)) + "=" + Phone.i("MeteosCanvas", "volumeLevel"));
        path += " " + keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE) + " " + a(w(17, 8), 9) + " " + keys(Phone.SOFT_RIGHT);
        // The expected volume pair is built from volumeLevel itself: the list's row has to equal
        // the current volume, whatever it is.
        assertEquals("25 25 26 25 " + Phone.i("MeteosCanvas", "volumeLevel") + "=" + Phone.i("MeteosCanvas", "volumeLevel")
                + " 25 25 17 46 25", path);
    }

    @Test
    public void theSplashTimerCountsToItsEndThenFiresItsSoftEvent() {
        int max = -1, fired = -1;
        for (int i = 1; i < frames.size(); i++) {
            int[] p = frames.get(i - 1), f = frames.get(i);
            // Only frames on splash 0 with no screen pending count toward the timer's maximum.
            if (f[1] == 0 && f[2] == 0) {
                max = Math.max(max, f[3]);
                // Only adjacent ticks are compared, so a tick onFrame missed doesn't break the
                // one-step rule.
                if (f[0] == p[0] + 1 && p[1] == 0) {
                    assertEquals(p[3] + 1, f[3]); // one step a frame
                }
            }
            // The first frame with splash 1 pending shows the value the timer had when its event
            // fired.
            if (f[1] == 0 && f[2] == 1 && fired < 0) {
                fired = f[3];
            }
        }
        // it counted to 25, then went back to 0 and its soft event opened splash 1, English from the locale
        assertEquals("25 0 0", max + " " + fired + " " + Phone.i("Widget", "language"));
    }

    @Test
    public void theLoadingBarGrowsStepByStepTo240AndItsTextTo100Percent() {
        int last = -1, widths = 0;
        for (int[] f : frames) {
            if (f[1] == 2) {
                // The bar never shrinks. widths counts the increases, so more than four shows
                // steps rather than one jump.
                assertTrue(f[4] >= last);
                widths += f[4] > last ? 1 : 0;
                last = f[4];
            }
        }
        assertTrue(widths > 4);
        // The double space is part of the game's loading text.
        assertEquals("240 Loading  100%", last + " " + lastLoadingText);
    }
}
