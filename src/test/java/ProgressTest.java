/*
 * Drives the running game by reflection through Phone to check how progress, records and options
 * reach the save data and come back, along with the level tables that Game reads. A one-time boot
 * starts the game under a Japanese default locale, so the language screen appears. The boot copies
 * the fresh save data and picks the third language. Most tests first walk back to the main menu
 * with mainMenu and write Game fields on the event thread through set and record. Then they either
 * press keys through the menus or call syncSaveData, writing with true and reading back with
 * false, before comparing the fields or the saveData bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.function.IntBinaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress, records and the save code (record store "METEOS") through the menus and Game. */
public class ProgressTest {
    /**
     * These Game fields are set, read and compared as one group, in this order; the round-trip
     * test shows they are stored in saveData bytes 10, 11, 13, 14, 12, 8 and 17.
     */
    private static final String PROGRESS = "maxLevel resumeLevel specialProgress lastSpecialLevel optionFlags settingIndex tutorialSeen";
    /**
     * A copy of the save data as the language screen first shows, before any choice is made.
     */
    private static byte[] created;
    /**
     * asked is the language before the choice, and chosen is the one left after two presses of
     * down and one of fire.
     */
    private static int asked, chosen;

    /** First start, the phone in none of the game's languages: the language screen (3) shows; the third is chosen. */
    @BeforeClass
    public static void firstStart() {
        // The locale is set before the game starts, so the game finds none of its languages and
        // opens the language screen.
        Locale.setDefault(Locale.JAPANESE);
        Phone.start();
        Phone.screen(3);
        // The copy is made on the event thread, because the game keeps writing to saveData
        // afterwards.
        created = Phone.onFrame(() -> ((byte[]) Phone.get("MeteosCanvas", "saveData")).clone());
        asked = Phone.i("Widget", "language");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        chosen = Phone.i("Widget", "language");
        Phone.until(() -> Phone.get("Game", "levelParams") != null, 30000);
    }

    /** Goes to the main menu (screen 6) as the game leaves each screen. */
    private static void mainMenu() {
        // Runs at most eight rounds, each leaving one screen, and stops once the main menu is
        // current in game state 1.
        for (int i = 0; i < 8 && (Phone.i("Widget", "currentScreen") != 6 || Phone.i("MeteosCanvas", "gameState") != 1); i++) {
            // Requiring a screen above 2 skips the splashes and the loading screen, and requiring
            // current to equal pending skips a change still in progress.
            Phone.until(() -> Phone.i("MeteosCanvas", "gameState") != 3 && Phone.i("Widget", "currentScreen") > 2
                    && Phone.i("Widget", "currentScreen") == Phone.i("Widget", "pendingScreen"), 30000);
            int screen = Phone.i("Widget", "currentScreen"), state = Phone.i("MeteosCanvas", "gameState");
            if (state == 1 && (screen == 4 || screen == 5)) {
                Phone.press(Phone.FIRE); // the sound question, the title
                continue;
            }
            Phone.onFrame(() -> {
                // A running level is abandoned and the menus are loaded again; any other screen is
                // simply closed back to 6.
                if (state == 2) {
                    Phone.call("Game", "abandonLevel");
                    return Phone.call("MeteosCanvas", "startLoading", 8, 1, 6);
                }
                return Phone.call("Widget", "closeScreen", 6);
            });
            Phone.frames(2);
        }
        Phone.frames(3);
    }

    private static Object widget(int i) {
        return Phone.at(Phone.get("Widget", "activeEntities"), i);
    }

    private static String text(int widget) {
        // attrs[9] of a widget holds its index into Widget.texts.
        return new String((byte[]) Phone.at(Phone.get("Widget", "texts"), ((short[]) Phone.of(widget(widget), "attrs"))[9]));
    }

    /** Selects the list's item (as its keys do) and confirms it. */
    private static void choose(int list, int item) {
        // The selection is set on the event thread, so fire then confirms the chosen item.
        Phone.onFrame(() -> Phone.call(widget(list), "setSelected", item));
        Phone.press(Phone.FIRE);
    }

    private static Object record(int level, int field, long value) {
        // Game.records holds 5 fields of 52 levels at 4 bytes each, 1040 bytes in all; level 47,
        // field 1, for example, starts at (52 + 47) * 4 = 396.
        return Phone.call("MeteosCanvas", "writeLong", Phone.get("Game", "records"), (field * 52 + level) * 4, value, 4);
    }

    /**
     * The i-th name receives the i-th value, and any names past the last value are left alone; the
     * null result lets onFrame return it.
     */
    private static Object set(String names, Object... values) {
        for (int i = 0; i < values.length; i++) {
            Phone.set("Game", names.split(" ")[i], values[i]);
        }
        return null;
    }

    private static String fields(String names) {
        String s = "";
        for (String n : names.split(" ")) {
            s += " " + Phone.get("Game", n);
        }
        return s.substring(1);
    }

    private static String sync(boolean save) {
        // With true the fields are written to the save data, and with false they are read back
        // from it, as the round-trip test shows.
        Phone.call("MeteosCanvas", "syncSaveData", save);
        return fields(PROGRESS);
    }

    @Test
    public void firstStartCreatesTheStoreAsksTheLanguageAndKeepsTheOneChosen() {
        // no language (6); special progress, last special 24; setting 1; levels, options, tutorial 0; then the chosen
        byte[] c = created;
        // saveData byte 0 is the language, 13 and 14 the special progress and the last special
        // level, and 8 the setting; bytes 10, 11, 12 and 17 must all be zero.
        assertEquals("6 6 24 24 1 0 2", asked + " " + c[0] + " " + c[13] + " " + c[14] + " " + c[8] + " " + (c[10] | c[11] | c[12] | c[17]) + " " + chosen);
        // Reading the save data restores the chosen language over the 6 written here.
        assertEquals(2, (int) Phone.onFrame(() -> {
            Phone.set("Widget", "language", 6);
            sync(false);
            return Phone.i("Widget", "language");
        }));
    }

    @Test
    public void theStoryMapShowsProgressAndGradesAndAStageChosenStartsLoadingItsLevel() {
        mainMenu();
        // Field 4 holds the scores that the map turns into grade icons.
        Phone.onFrame(() -> {
            record(0, 4, 75); // 1.5 times the target 50: grade icon 12
            record(1, 4, 50); // the target: 13
            record(2, 4, 0); // 14
            return set("maxLevel resumeLevel tutorialSeen", 7, 1, true);
        });
        choose(8, 0);
        Phone.screen(12);
        Phone.frames(2);
        Phone.until(() -> !Phone.b("Widget", "layoutDirty"), 10000); // the cursor is on world 0
        String map = text(7);
        for (int i = 0; i < 8; i++) {
            // attrs[2] of the first eight stage children must read 1 1 1 0 0 0 0 0.
            map += " " + ((short[]) Phone.of(Phone.call(widget(10), "activeChild", i), "attrs"))[2];
        }
        for (int i = 56; i < 59; i++) {
            // getAttr 65290 on widgets 56 to 58 gives the grade icons for the three records
            // written above.
            map += " " + Phone.call(widget(i), "getAttr", 65290);
        }
        assertEquals("29% 1 1 1 0 0 0 0 0 12 13 14", map);
        // Fire opens world 0's stage grid, two presses of right move to stage 2, and fire starts
        // loading level 2, leaving gameState at 3.
        Phone.press(Phone.FIRE);
        Phone.until(() -> (Integer) Phone.call(widget(54), "getAttr", 262) == 1, 10000); // the stage grid
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("2 0 2 2 3 256", fields("level worldIndex stageIndex resumeLevel") + " " + Phone.i("MeteosCanvas", "gameState") + " "
                + Phone.i("MeteosCanvas", "loadingMask"));
    }

    @Test
    public void aTimedLevelsRowShowsItsRecords() {
        mainMenu();
        Phone.onFrame(() -> {
            record(47, 0, 1234);
            record(47, 1, 65030);
            return record(47, 4, 56);
        });
        choose(8, 1);
        Phone.screen(8);
        // Row 3 of the timed list is the one that shows level 47's records; the 65030 in field 1
        // appears as 01:05:03.
        Phone.onFrame(() -> Phone.call(widget(15), "setSelected", 3));
        assertEquals("1234 56 01:05:03", text(36) + " " + text(38) + " " + text(40));
    }

    @Test
    public void resetDataPutsProgressAndRecordsBackToANewGameAndKeepsTheLanguage() {
        mainMenu();
        // The store first holds progress other than the defaults and one record, so the reset has
        // something to undo.
        Phone.onFrame(() -> {
            record(5, 0, 777);
            set(PROGRESS, 9, 8, 30, 27, 1, 2, true);
            return sync(true);
        });
        choose(8, 4);
        Phone.screen(7);
        choose(9, 5); // reset data: dialog 5 on screen 4
        Phone.screen(4);
        // Item 0 of the dialog list is the one that carries out the reset, as the checks below
        // show.
        Phone.onFrame(() -> Phone.call(Phone.call("Widget", "dialogList"), "setSelected", 0));
        Phone.press(Phone.FIRE);
        // The second round runs after reading the save data again, which shows the reset was
        // written to the store as well.
        for (int reload = 0; reload < 2; reload++) {
            assertEquals("0 0 24 24 0 1 false " + chosen, fields(PROGRESS) + " " + Phone.i("Widget", "language"));
            assertArrayEquals(new byte[5 * 52 * 4], (byte[]) Phone.get("Game", "records"));
            Phone.onFrame(() -> sync(false));
        }
    }

    @Test
    public void cheatCodeZeroUnlocksEveryLevelAndSavesIt() {
        mainMenu();
        // The low progress is saved before typing, so the reload below proves the cheat saved its
        // own result.
        Phone.onFrame(() -> {
            set("maxLevel specialProgress", 1, 24);
            return sync(true);
        });
        // cheatCodes[0] = 42099 = 0xA473: '#' gives the A, then 4, 7, 3
        for (int key : new int[] {35, 52, 55, 51}) {
            // MIDP reports these keys by their character codes: '#', '4', '7' and '3'.
            Phone.press(key);
        }
        assertEquals("23 43 0", fields("maxLevel specialProgress") + " " + Phone.i("MeteosCanvas", "cheatFlags"));
        assertEquals("23 43", Phone.onFrame(() -> {
            set("maxLevel specialProgress", 0, 24);
            sync(false);
            return fields("maxLevel specialProgress");
        }));
    }

    @Test
    public void progressAndRecordsRoundTripThroughTheStoreInTheirBytes() {
        byte[] records = new byte[5 * 52 * 4];
        for (int i = 0; i < records.length; i++) {
            // The byte values wrap around, so the 1040 bytes hold a varied pattern.
            records[i] = (byte) (i * 37 + 11);
        }
        Object[] back = Phone.onFrame(() -> {
            set("records " + PROGRESS, records.clone(), 17, 16, 37, 35, 3, 2, true);
            sync(true);
            byte[] b = (byte[]) Phone.get("MeteosCanvas", "saveData");
            String bytes = b[10] + " " + b[11] + " " + b[13] + " " + b[14] + " " + b[12] + " " + b[8] + " " + b[17];
            set("records " + PROGRESS, new byte[records.length], 0, 0, 0, 0, 0, 0, false);
            return new Object[] {bytes + ", " + sync(false), Phone.get("Game", "records")};
        });
        assertEquals("17 16 37 35 3 2 1, 17 16 37 35 3 2 true", back[0]);
        assertArrayEquals(records, (byte[]) back[1]);
    }

    @Test
    public void readRecordReadsTheIndexthUnsignedBigEndianValueOfItsWidth() {
        String read = Phone.onFrame(() -> {
            set("records", new byte[5 * 52 * 4]);
            // record(0, 0, ...) writes bytes 12 34 FF FE at offset 0, so readRecord(2, 1) gives
            // 0xFF = 255, readRecord(1, 2) gives 0xFFFE = 65534, and readRecord(0, 4) gives
            // 0x1234FFFE = 305463294.
            record(0, 0, 0x1234FFFEL);
            record(1, 0, 0x80000001L);
            record(5, 4, 0x80000005L);
            String s = "";
            // Each pair is an index and a width, and the read starts at index * width; index 4 *
            // 52 + 5 with width 4 lands on record(5, 4).
            for (int[] a : new int[][] {{2, 1}, {1, 2}, {0, 4}, {1, 4}, {4 * 52 + 5, 4}}) {
                s += Phone.call("Game", "readRecord", a[0], a[1]) + " ";
            }
            return s + Phone.call("Game", "record", 5, 4);
        });
        // A four-byte value with its top bit set comes back as a negative int.
        assertEquals("255 65534 305463294 " + (int) 0x80000001L + " " + (int) 0x80000005L + " " + (int) 0x80000005L, read);
    }

    @Test
    public void everyLevelsFieldsDescribeABoardAndAKindTheMenusShow() {
        IntBinaryOperator data = (n, field) -> (Integer) Phone.call("Game", "levelData", n, field);
        for (int n = 0; n < 52; n++) {
            int columns = data.applyAsInt(n, 0), rows = data.applyAsInt(n, 1), kind = data.applyAsInt(n, 6);
            // columns * 20 <= 240 allows at most 12 columns, and rows stay below 12.
            assertTrue(n + " board", columns >= 3 && columns * 20 <= 240 && rows >= 1 && rows < 12);
            // the stage icon 4 + kind stays below the locked icon 8; timed records need mode 6
            assertTrue(n + " kind " + kind, n < 24 ? kind >= 0 && kind <= 3 : n < 44 ? kind != 6 : kind == 6);
            assertTrue(n + " lives", kind != 1 || data.applyAsInt(n, 5) > 0);
        }
    }

    @Test
    public void selectLevelMakesAStoryASpecialAndATimedLevelCurrent() {
        // level, stageMajor, stageMinor (7: also worldIndex, stageIndex), challengeType
        for (String c : new String[] {"7 2 1 2 1 0", "31 1 2 1", "46 2 0 2"}) {
            int level = Integer.parseInt(c.split(" ")[0]);
            String got = Phone.onFrame(() -> {
                Phone.call("Game", "selectLevel", level);
                return fields("mode columnCount goal timeLimit theme themeIndex level stageMajor stageMinor" + (level == 7 ? " worldIndex stageIndex" : ""))
                        + " " + Phone.call("Game", "challengeType");
            });
            short[] p = (short[]) Phone.at(Phone.get("Game", "levelParams"), level);
            int planet = ((byte[]) Phone.at(Phone.get("Game", "levelInfo"), level))[1];
            // The expected values come from the level's levelParams row and from levelInfo byte 1,
            // which must equal both theme and themeIndex.
            assertEquals(p[6] + " " + p[0] + " " + 5 * p[12] + " " + p[15] + " " + planet + " " + planet + " " + c, got);
        }
    }

    @Test
    public void approachMovesTowardTheTargetByAtMostTheStepBothWays() {
        // The arguments read as target, current and step: from 3 toward 10 by 4 gives 7, from 8
        // toward 10 stops at 10 without overshoot, from 3 toward -6 gives -1, and from 3 toward 0
        // stops at 0.
        assertEquals("7 10 -1 0", Phone.call("Game", "approach", 10, 3, 4) + " " + Phone.call("Game", "approach", 10, 8, 4) + " "
                + Phone.call("Game", "approach", -6, 3, 4) + " " + Phone.call("Game", "approach", 0, 3, 4));
    }
}
