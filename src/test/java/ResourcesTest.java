/*
 * Tests the game's packed resources by reading and driving the running MIDlet through the Phone
 * helper. ready boots the game and waits until the level weights exist, gameState has left 3 and
 * Widget.pendingScreen is above 2. load builds on ready and drives startLoading the way the menus
 * do. Some tests check what a load left behind: bar width, label, missing count, background and
 * strip images. Others play levels through Play, or walk the loaded tables directly (level params,
 * weights, animation banks, the image table, sound entries) and gather faults into one string so a
 * single assertion reports them all.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The generated /3, /7 and its images, /16, /26 and /2 through the game's loaders, then their rules. */
public class ResourcesTest {
    /** Boots and waits for the boot's loads to end on a screen of their own. */
    private static void ready() {
        Phone.start();
        // The wait is capped at 60000 ms; no test reads the tables before all three conditions
        // hold.
        Phone.until(() -> Phone.get("Game", "levelWeights") != null && Phone.i("MeteosCanvas", "gameState") != 3
                && Phone.i("Widget", "pendingScreen") > 2, 60000);
    }

    /** Loads as the menus do and waits for the screen it leads to. */
    private static void load(int level, int mask, int state, int screen) {
        ready();
        // The level selection, the bar reset and the startLoading call are grouped in one
        // Phone.onFrame call, whose value is startLoading's result.
        Phone.onFrame(() -> {
            // A negative level keeps the current selection, as the menu test does with -1.
            if (level >= 0) {
                Phone.call("Game", "selectLevel", level);
            }
            // Zeroing attribute 4 of screen 2's widget 1 first means the 240 checked below must
            // come from this load and not from an earlier one.
            attrs(2, 1)[4] = 0;
            // A negative mask picks the current theme's bit: themeIndex 2 gives 256 << 2 = 1024.
            // Otherwise the given mask is passed as is, with the target state and screen.
            return Phone.call("MeteosCanvas", "startLoading", mask < 0 ? 256 << Phone.i("Game", "themeIndex") : mask, state, screen);
        });
        // Both the game state and the current screen must reach the requested values within 60 s.
        Phone.until(() -> Phone.i("MeteosCanvas", "gameState") == state && Phone.i("Widget", "currentScreen") == screen, 60000);
        // the loading screen's bar (240 wide when full), its label and the images counted missing
        int loaded = Phone.i("MeteosCanvas", "loadingMask");
        assertEquals(loaded + ": bar", 240, attrs(2, 1)[4]);
        // Attribute 9 of widget 2 indexes Widget.texts, and that label's bytes must end in 100%.
        assertTrue(new String((byte[]) Phone.at(Phone.get("Widget", "texts"), attrs(2, 2)[9])).endsWith("100%"));
        // releaseImages is called with the mask just loaded, inside the same frame call, before
        // missingImages is read.
        assertEquals(loaded + ": missing", 0, (int) Phone.onFrame(() -> {
            Phone.call("MeteosCanvas", "releaseImages", loaded);
            return Phone.i("MeteosCanvas", "missingImages");
        }));
    }

    /**
     * Returns the attrs array of Widget.screens[screen][widget].
     */
    private static short[] attrs(int screen, int widget) {
        return (short[]) Phone.of(Phone.at(Phone.at(Phone.get("Widget", "screens"), screen), widget), "attrs");
    }

    @Test
    public void theMenusLoadToAFullBarWithNoImageMissing() {
        // Mask 8, target state 1 and screen 6, with no level selected.
        load(-1, 8, 1, 6);
    }

    @Test
    public void aLevelOfEachWorldLoadsToAFullBarWithItsBackgroundAndBlockStrips() {
        // Level 3 * world + 1 gives levels 1, 4, ..., 22, one per world 0 to 7.
        for (int world = 0; world < 8; world++) {
            load(3 * world + 1, -1, 2, 19);
            // finishStep: the theme's background and the planet's block strips 106 + 2p, 107 + 2p
            Object[] images = (Object[]) Phone.get("MeteosCanvas", "images");
            // Byte 1 of the level's info is its planet p; for p = 2 the strip checked is
            // images[107 + 4] = images[111].
            int planet = ((byte[]) Phone.at(Phone.get("Game", "levelInfo"), 3 * world + 1))[1];
            Object background = Phone.get("Game", "background"), strip = Phone.at(Phone.get("MeteosCanvas", "planetImages"), 1);
            // The == comparisons require the very objects held in the image table.
            assertTrue(background != null && background == images[40 + Phone.i("Game", "theme")]);
            assertTrue(strip != null && strip == images[107 + 2 * planet]);
        }
    }

    @Test
    public void aLevelOfEachModeLoadsAndPlaysWithItsBlocksEnemyAndHud() {
        ready();
        short[][] params = (short[][]) Phone.get("Game", "levelParams");
        TreeSet<Integer> modes = new TreeSet<>();
        // the first level of each mode, from level 1 (level 0 stops the clock for its tutorial)
        for (int level = 1; level < params.length; level++) {
            short[] p = params[level];
            // TreeSet.add returns false for a mode already seen, so only the first level of each
            // mode is played.
            if (!modes.add((int) p[6])) {
                continue;
            }
            try {
                // An AssertionError from Play.level becomes a failure naming the level, its mode
                // and the phase reached.
                Play.level(level);
            } catch (AssertionError e) {
                fail("level " + level + " (mode " + p[6] + ") left play: phase " + Phone.i("Game", "phase"));
            }
            Object[][] grid = (Object[][]) Phone.get("Tile", "grid");
            // Mode 1 boards are 11 columns wide, every other mode p[0].
            assertEquals(p[6] == 1 ? 11 : p[0], grid[0].length);
            long blocks = Arrays.stream(grid).flatMap(Arrays::stream).filter(t -> t != null).count();
            // The board needs at least p[1] blocks per column on average: 8 columns with p[1] = 3
            // need 24 or more non-null tiles.
            assertTrue("level " + level + " blocks", blocks >= grid[0].length * p[1]);
            // The HUD label id is 164 plus the mode, e.g. 166 for mode 2.
            assertEquals(164 + p[6], Phone.i("MeteosCanvas", "labelId"));
            // The bar's maximum is the enemy energy p[16] in mode 2 and the goal 5 * p[12]
            // otherwise; p[12] = 6 gives 30.
            assertEquals(p[6] == 2 ? p[16] : 5 * p[12], Phone.i("MeteosCanvas", "barMax"));
            // mode 2: the enemy's first slot is out
            assertTrue(p[6] != 2 || Phone.at(Phone.get("Sprite", "slots"), 0) != null && (Boolean) Phone.at(Phone.get("Sprite", "slotActive"), 0));
            // Ten frames later the level must still be in phase 4, with counter 0 above zero.
            Phone.frames(10);
            assertEquals(level + " plays on", 4, Phone.i("Game", "phase"));
            assertTrue(((int[]) Phone.get("Game", "counters"))[0] > 0);
        }
        // The levels must cover exactly these modes, so mode 5 is never used.
        assertEquals("[0, 1, 2, 3, 4, 6]", modes.toString());
    }

    @Test
    public void withSoundOnEachTrackStartsItsPlayerAndWithSoundOffNone() {
        ready();
        // the menu music, the tally, the click and each level's music
        TreeSet<Integer> tracks = new TreeSet<>(Arrays.asList(0, 5, 7));
        // Adds the track of each of the 52 levels; repeats collapse in the set.
        for (int level = 0; level < 52; level++) {
            tracks.add((Integer) Phone.call("MeteosCanvas", "levelTrack", level));
        }
        // Both passes run in one Phone.onFrame call, which returns the players started in each
        // pass.
        String[] started = Phone.onFrame(() -> {
            String[] s = {"", ""};
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 sets volumeLevel 2, pass 1 sets 0.
                Phone.set("MeteosCanvas", "volumeLevel", 2 - 2 * pass);
                for (int t : tracks) {
                    // Stopping every track before each play lets the scan below see only the
                    // players this track started.
                    Phone.call("MeteosCanvas", "stopAllTracks");
                    Phone.call("MeteosCanvas", "playTrack", t);
                    for (int p = 0; p < 16; p++) {
                        // Appends each of the 16 player indices whose state is 1, followed by a
                        // space.
                        s[pass] += (Integer) Phone.call("MeteosCanvas", "getPlayerState", p) == 1 ? p + " " : "";
                    }
                }
            }
            Phone.call("MeteosCanvas", "stopAllTracks");
            return s;
        });
        // With sound on, the started indices must list the tracks in ascending order: tracks 0, 5
        // and 7 give "0 5 7 ".
        assertEquals(tracks.toString().replaceAll("[\\[\\],]", "") + " ", started[0]);
        // With volume 0 no player may start at all.
        assertEquals("", started[1]);
    }

    @Test
    public void aTrackLoadsWhileTheMainThreadReadsTheStringsAndClosesTheStreamTheyShare() throws Exception {
        ready();
        // The expected bytes are computed from the packed /2 file in the build output, apart from
        // the game's own reader.
        ByteBuffer packed = ByteBuffer.wrap(Files.readAllBytes(Paths.get("target/classes/2")));
        // Cloned so every round compares against the strings as they were before the loop.
        byte[] strings = ((byte[]) Phone.get("MeteosCanvas", "stringData")).clone();
        // The 48 rounds cycle t through 0 to 15 three times.
        for (int n = 0; n < 48; n++) {
            int t = n % 16;
            Phone.onFrame(() -> {
                ((Object[]) Phone.get("MeteosCanvas", "players"))[t] = null;
                Phone.call("MeteosCanvas", "loadSound", t);
                Phone.call("MeteosCanvas", "loadStrings");
                return Phone.call("MeteosCanvas", "closeResource");
            });
            // The player slot becoming non-null within 5 s marks the sound load as done.
            Phone.until(() -> Phone.at(Phone.get("MeteosCanvas", "players"), t) != null, 5000);
            // entry t of /2: a count, then each entry's end, counted from the end of that table
            int table = 2 + 2 * packed.getChar(0), from = table + (t == 0 ? 0 : packed.getChar(2 * t)), to = table + packed.getChar(2 + 2 * t);
            assertArrayEquals(Arrays.copyOfRange(packed.array(), from, to), (byte[]) Phone.at(Phone.get("MeteosCanvas", "trackData"), t));
            // The strings read in the same frame must come out unchanged in every round.
            assertArrayEquals(strings, (byte[]) Phone.get("MeteosCanvas", "stringData"));
        }
    }

    @Test
    public void everyAnimationOfEveryBankStepsWithADelayThroughFramesThatExist() {
        ready();
        Object[] banks = (Object[]) Phone.get("BitmapFont", "banks");
        // The game must hold exactly 49 animation banks.
        assertEquals(49, banks.length);
        for (int b = 0; b < banks.length; b++) {
            byte[][] frames = (byte[][]) Phone.of(banks[b], "frames");
            byte[][] anims = (byte[][]) Phone.of(banks[b], "animations");
            for (int a = 0; a < anims.length; a++) {
                // Each animation needs at least one frame and delay pair.
                assertTrue(b + "/" + a, anims[a].length >= 2);
                // Steps are byte pairs read unsigned: the frame must be below the bank's frame
                // count, and the delay at least 1.
                for (int s = 0; s < anims[a].length; s += 2) {
                    // Sprite.animate: a step of delay 0 never advances, so its animation never ends
                    assertTrue(b + "/" + a + " step " + s / 2, (anims[a][s + 1] & 0xFF) >= 1 && (anims[a][s] & 0xFF) < frames.length);
                }
            }
        }
    }

    @Test
    public void everyImageTheTableNamesDecodesAndTheBlockStripsHoldACellPerColour() {
        ready();
        // The scan runs in one frame call and returns the failing indices separated by spaces, so
        // an empty string means every image passed.
        assertEquals("", Phone.onFrame(() -> {
            Object[] images = (Object[]) Phone.get("MeteosCanvas", "images");
            String faults = "";
            for (int i = 0; i < 122; i++) {
                // Images the game already had are left loaded; only those loaded here are unloaded
                // again.
                boolean had = images[i] != null;
                Phone.call("MeteosCanvas", "loadImage", i);
                Image m = (Image) images[i];
                // 104, 105: a 20 px cell per state 0..3; 106 + 2p, 107 + 2p: one per colour 0..7
                if (m == null || i >= 104 && (m.getWidth() < (i < 106 ? 80 : 160) || m.getHeight() < 20)) {
                    faults += i + " ";
                }
                if (!had) {
                    Phone.call("MeteosCanvas", "unloadImage", i);
                }
            }
            return faults;
        }));
    }

    @Test
    public void everyLevelRowsGoalIsReachableWithinItsLimits() {
        ready();
        short[][] params = (short[][]) Phone.get("Game", "levelParams");
        short[][] weights = (short[][]) Phone.get("Game", "levelWeights");
        // The table must hold 52 levels, the same count the track test walks.
        assertEquals(52, params.length);
        String faults = "";
        for (int n = 0; n < params.length; n++) {
            short[] p = params[n];
            int mode = p[6];
            // Game.rules: modes 0, 1, 3 and 4 are won at launchCount >= goal = 5 * p[12]
            if (mode != 2 && mode != 6 && p[12] <= 0) {
                // p[12] must be positive, so the goal 5 * p[12] is at least 5.
                faults += n + ": mode " + mode + " goal " + 5 * p[12] + "; ";
            }
            // && binds tighter than ||, so modes 3 and 4 need a positive timer p[15] and mode 2 a
            // positive energy p[16].
            if ((mode == 3 || mode == 4) && p[15] <= 0 || mode == 2 && p[16] <= 0) {
                faults += n + ": mode " + mode + " timer " + p[15] + " energy " + p[16] + "; ";
            }
            // the graded value is the seconds left (p[15] - seconds), so its target must be below p[15]
            if (mode != 6 && p[17] >= p[15]) {
                // With p[15] = 120, a grade target of 120 or more fails here.
                faults += n + ": grade " + p[17] + " of " + p[15] + "; ";
            }
            // Sorted on a clone so Game.levelWeights keeps its order; after sorting, w[0] is the
            // smallest weight and must be positive.
            short[] w = weights[n].clone();
            Arrays.sort(w);
            if (w.length == 0 || w[0] <= 0) {
                faults += n + ": weights; ";
            }
        }
        // Every fault is reported together in one message.
        assertEquals("", faults);
    }
}
