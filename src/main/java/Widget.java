/*
 * Runs a data-driven screen system in which every screen is a tree of Widget objects that
 * loadScreens reads from a resource into screens, each widget keeping its layout, colours, links
 * and flags packed in the short array attrs, read and written through getAttr and setAttr with
 * packed keys. Each call of update first switches to pendingScreen and runs that screen's setup in
 * switchView, then ticks the root's timer widgets, which drive handleChange and handleSoftEvent.
 * It then repaints only the dirty rectangles gathered by setAttr and refresh, walking the tree
 * from widget 0 with a clip stack, and finally moves the focus within the active list and hands
 * the key press to handleKey. All handlers are static switches on packKey(screen, index) and take
 * their arguments from shared statics such as focused, targetIndex and targetScreen, so these are
 * set just before each handler runs. A screen must be loaded by loadScreens before openScreen,
 * closeScreen or update reach it.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One node of a screen's widget tree: each instance carries its type, parent (group), own index
 * and screen, the attrs array and a per-type state value, while the statics hold the loaded
 * screens and the paint, dirty-rect, input and menu state that all widgets share.
 */
public final class Widget {

    /**
     * Index into languageCodes and the language loaded by MeteosCanvas.loadStrings; the starting
     * value 6 lies past the six codes, and handleSoftEvent treats it as not yet chosen before
     * trying the device locale. countTextLines also stores it, shifted left by 12, in each text
     * widget's attrs[1] so drawText can spot a language change.
     */
    public static int language = 6;
    /**
     * Page of five special levels shown on screen 13; entry i of a page is level 24 + page * 5 +
     * i, so page 1 entry 2 is level 31.
     */
    public static int page = 0;
    public static boolean expertUnlocked = false;
    /**
     * First index is the screen, second the widget; a null row means the screen is not loaded, and
     * widget 0 of a row is the root that update paints and whose state holds the screen to return
     * to.
     */
    public static Widget[][] screens;
    /**
     * Per screen, the index of the list widget (type 7) that update hands key presses to;
     * loadScreens seeds it, and some switchView and handleKey cases move it, as screen 12 does
     * between its list 10 and its grid 13.
     */
    public static byte[] activeIndex;
    public byte type;
    public byte group;
    public byte index;
    public byte screen;
    /**
     * attrs[0] holds the parent index in its high byte and the type in its low byte; attrs[2] to
     * attrs[5] are x, y, width and height relative to the parent; bit 0 of attrs[6] is the visible
     * flag and its high byte the dirty layer; attrs[7] and attrs[8] are fill and border palette
     * indexes. Higher entries mean different things per type and are read through the packed keys
     * of getAttr.
     */
    public short[] attrs;
    /**
     * Meaning depends on type: the step counter of a timer (type 6), the sprite id of a sprite
     * widget (type 4), the typewriter position of a text widget (type 3), and on widget 0 of a
     * screen the screen to return to, with -1 for none. loadScreens seeds it from attrs[1].
     */
    public int state;
    /**
     * Palette read by loadScreens, which forces entry 0 to 1; drawFrame and drawShape treat the
     * value 1 as no colour, so palette index 0 never paints. drawTransition rewrites entries at
     * run time, which recolours every widget that uses them.
     */
    public static int[] colors;
    /**
     * Key masks, one per link category; the high byte of a link slot picks the entry, which
     * linkFor, pressedLink and setLink compare with key masks.
     */
    private static int[] categoryMasks;
    /**
     * The screen that is painted and given input; openScreen and closeScreen only set
     * pendingScreen, and update copies it here at the start of its next call.
     */
    public static int currentScreen;
    public static int pendingScreen;
    /**
     * Widget row of currentScreen; the static helpers such as setFlag and setEntityAttr index it,
     * so they always act on the current screen.
     */
    public static Widget[] activeEntities;
    /**
     * Absolute rectangle of the widget being painted, set by clipRect and read by the draw methods
     * called after it; right and bottom are its far edges.
     */
    public static int drawX;
    public static int drawY;
    public static int drawWidth;
    public static int drawHeight;
    public static int right;
    public static int bottom;
    /**
     * Palette values of the painted widget's attrs[7] and attrs[8], resolved in paint; the value 1
     * means that part is not drawn.
     */
    public static int fillColor;
    public static int borderColor;
    /**
     * First argument slot of the static handlers, set just before they run: the timer step in
     * tick, the new selection in setSelected, and the painted widget's index in paint for
     * drawCustom.
     */
    public static int targetIndex;
    /**
     * Second argument slot: the timer's last step in tick, the previous selection in setSelected,
     * and the painted widget's screen in paint.
     */
    public static int targetScreen;
    /**
     * Widget on whose behalf the current handler runs; handlers call methods on it, so it is set
     * before each handler call.
     */
    public static Widget focused;
    /**
     * Circle outlines read by drawBackground as triples of x, y and diameter.
     */
    public static short[] arcs;
    /**
     * Filled circles in the same triple layout as arcs.
     */
    public static short[] filledArcs;
    /**
     * Line segments read by drawBackground as groups of four: x1, y1, x2, y2.
     */
    public static short[] lines;
    /**
     * x, y pairs per picture entry, read at entry * 2 by the screen 27 case of drawCustom.
     */
    public static short[] positions;
    /**
     * Run-time strings by slot; a text widget whose source nibble (key 3852) is 1 draws the slot
     * named by its attrs[9], which setText fills.
     */
    public static byte[][] texts = new byte[20][];
    /**
     * Palette value that resolveDialog writes back into colors[9] after the save data is deleted.
     */
    public static int backgroundColor = 16754342;
    /**
     * Selection of each screen's active list for screens 0 to 28, written by saveStates and read
     * by restoreStates.
     */
    public static byte[] savedStates;
    /**
     * Clip stack of up to eight levels of six ints each: left, top, right, bottom, then the x and
     * y origin that child positions are relative to; clipDepth is the level in use.
     */
    public static int[] clipRects = new int[48];
    public static int clipDepth;
    public static boolean skipPaint;
    /**
     * Tick of the last frame update painted; paint returns at once while MeteosCanvas.tickCount
     * still equals it, so a second update within one tick paints nothing.
     */
    public static int lastFrame;
    /**
     * Index of the dirty layer being painted; the screen 12 HUD case of paint draws only during
     * layer 2.
     */
    public static int renderPass;
    /**
     * Tick at which this widget's sprite last advanced; drawHud compares it so a widget painted in
     * several dirty layers within one tick advances its animation once.
     */
    public int lastRevision;
    /**
     * Rectangles painted by this update, four ints each (x, y, width, height), one per dirty
     * layer; dirtyCount is how many layers update paints.
     */
    public static int[] dirtyRects = new int[32];
    public static int dirtyCount;
    /**
     * Rectangles collected for the next frame by updateNextRect and resetClip; swapRects exchanges
     * this array with dirtyRects on every update.
     */
    public static int[] nextRects = new int[32];
    public static int nextCount;
    /**
     * Output of computeBounds: absolute x, y, width and height of a widget clipped to its
     * ancestors.
     */
    public static int[] bounds = new int[4];
    /**
     * Seven values loaded by loadUrls from the application properties; an empty string marks an
     * entry that is turned off.
     */
    public static String[] appProperties;
    /**
     * Cleared by loadUrls when no entry counts as usable; several key and command cases branch on
     * it to pick where to go next.
     */
    public static boolean hasUrls;
    /**
     * Index of the first enabled entry of list 5 on screen 15, found by loadUrls and selected when
     * that screen opens.
     */
    public static int optionSelection;
    /**
     * Entry of screen 15 to reselect when switchView next opens that screen; -1 means none, and
     * switchView resets it to -1 once used.
     */
    public static int pendingOptionValue = -1;
    /**
     * 0 until screen 15 is first opened; switchView then sets it to 1 and saves, and screen 6
     * shows its widget 53 only while it is 0.
     */
    public static int introShown = 0;
    /**
     * Sprite widget whose bank notifyState re-randomises on each selection change; null turns that
     * off.
     */
    public static Widget selectedWidget;
    /**
     * Set by startDrag and cleared in updateDrag once the dialog sprite is alive; the crosshair
     * lines are drawn only while it is set and no dialog sprite exists.
     */
    public static boolean dragActive = false;
    /**
     * True while a page turn of screen 13 is in progress, from moveSelection until the screen 13
     * command in handleCommand ends it; the back key is ignored meanwhile.
     */
    public static boolean pageTurning = false;
    /**
     * When set, switchView opens screen 13 one page earlier and updateDrag turns to the next page
     * at once.
     */
    public static boolean levelUnlocked = false;
    public static boolean scrolling = false;
    /**
     * 0 at first; the screen 23 key case sets it to 1, and switchView for screen 13 sets it to 2,
     * which also copies palette entry 6 into entry 9.
     */
    public static int gameMode;
    /**
     * Widget index of the screen 20 label that hudLinks row 9 shows or hides: 10 or 7, chosen by
     * switchView.
     */
    public static int labelIndex;
    /**
     * Crosshair position on screen 12, stepped toward the centre of the selected world by
     * updateSelection; initMenus sets both to -1 so the crosshair travels again.
     */
    public static int targetX;
    public static int targetY;
    /**
     * True while the screen 12 crosshair is still moving, and set by initMenus so updateHud runs
     * once it arrives; confirm on the world list is ignored while it is true.
     */
    public static boolean layoutDirty;
    /**
     * Widget index of entry 0 of the screen 17 menu; selection and selectionCount below are the
     * chosen entry and the entry count.
     */
    public static int menuBase;
    public static int selection;
    public static int selectionCount;
    /**
     * Image index that update loads on its next call and then resets to -1; set by handleEvent on
     * screen 15.
     */
    public static int pendingImage = -1;
    /**
     * Crosshair position on screen 13; with targetDragX, targetDragY (its goal) and dirX, dirY
     * (the step sign per axis) it is set by startDrag and moved by updateDrag.
     */
    public static int dragX;
    public static int dragY;
    public static int targetDragX;
    public static int targetDragY;
    public static int dirX;
    public static int dirY;
    /**
     * Sprite ids of the screen 13 dialog sprite and of the overlay animation started by confirm;
     * switchView and handleKey destroy them when restarting.
     */
    public static int dialogHandle;
    public static int overlayHandle;
    /**
     * Start of the range of picture entries screen 27 draws; entries from firstVisible to 3 are
     * drawn, plus the alternate image of lastVisible when the two differ.
     */
    public static int firstVisible;
    private static int lastVisible;
    public static String[] languageCodes;
    /**
     * y position of the grade icon on screen 22, indexed by the timer step in handleChange.
     */
    public static final byte[] gradeIconY;
    /**
     * Rows of (timer step, widget index, 1 to show or anything else to hide) for screen 19;
     * handleChange applies rows in order while a row's step equals the current step, so rows must
     * be in ascending step order.
     */
    public static int[][] menuLinks;
    /**
     * Same row layout as menuLinks, for screen 20; row 9 is handled through labelIndex instead of
     * its stored widget index.
     */
    public static int[][] hudLinks;
    /**
     * Same row layout as menuLinks, for screen 21.
     */
    public static int[][] scoreLinks;
    /**
     * Next row to apply in menuLinks; hudCursor and scoreCursor do the same for hudLinks and
     * scoreLinks, and switchView resets each to 0 when its screen opens.
     */
    public static int menuCursor;
    public static int hudCursor;
    public static int scoreCursor;
    public static int[] dialogTable;
    /**
     * Dialog most recently opened by openDialog; resolveDialog and the click-sound test in update
     * read it.
     */
    public static int lastDialog;
    /**
     * Credits background built once by renderToBuffer and blitted by drawBuffer each frame;
     * clearBuffers drops it when screen 14 is left.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Pixels the credits on screen 14 have scrolled; drawBuffer advances it by 2 per call and uses
     * the remainder modulo 10 as the offset within a line.
     */
    public static int scrollOffset;
    /**
     * One byte row per credits line, built by renderToBuffer; rows of empty lines stay null.
     * lineCount below is the number of rows.
     */
    public static byte[][] wrappedLines;
    public static int lineCount;

    static {
        int[] offsets = {
            -1, -1, 0, -9, 0, 9,
            0, -9, 0, 9, 9, 0,
            -9, 0, 0, 9, 0, -9,
            0, 9, 0, -9, -9, 0,
            9, 0, 0, -9, 0, 9,
            -1, -1
        };
        // Two-letter codes in language index order; handleSoftEvent matches the upper-cased first
        // two letters of microedition.locale against them, so a locale of "fr-FR" selects index 1.
        languageCodes = new String[]{"EN", "FR", "DE", "IT", "ES", "PT"};
        // Indexed by the timer step 0 to 7 in the screen 22 case of handleChange.
        gradeIconY = new byte[]{31, 43, 55, 53, 55, 54, 55, 55};
        menuLinks = new int[][]{{1, 1, 1}, {2, 1, -1}, {2, 2, 1}, {3, 9, 1}, {4, 3, 1}, {5, 3, -1}, {5, 4, 1}, {5, 7, 1},
                {6, 8, 1}, {6, 5, 1}};
        // The tenth row takes labelIndex as it stands at class initialisation, which is 0;
        // handleChange uses the live labelIndex for that row instead of the stored value.
        hudLinks = new int[][]{{1, 1, 1}, {2, 1, -1}, {2, 2, 1}, {3, 6, 1}, {4, 3, 1}, {5, 3, -1}, {5, 4, 1}, {5, 5, 1},
                {6, 11, 1}, {6, labelIndex, 1}, {6, 8, 1}};
        scoreLinks = new int[][]{{1, 1, 1}, {2, 1, -1}, {2, 2, 1}, {3, 6, 1}, {4, 3, 1}, {5, 3, -1}, {5, 4, 1}, {5, 5, 1},
                {6, 7, 1}, {6, 8, 1}, {6, 9, 1}};
        // Read as triples by openDialog: title text id (used in the menus), text id, initial
        // selection. There are 14 dialogs.
        dialogTable = new int[]{53, 83, 1, 0, 35, 1, 48, 34, 1, 0, 85, 0, 104, 84, 0, 57, 58, 1, 0, 33, 0, 0, 152, 0, 0, 204, 1,
                0, 206, 1, 0, 205, 1, 0, 33, 0, 0, 237, 1, 52, 236, 1};
    }

    public static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static int min(int a, int b) {
        if (a > b) {
            return b;
        }
        return a;
    }

    // 0x249249 has every third bit set: each set bit marks the first level of a slot
    public static byte countSlots(int bits) {
        // Counts the set bits of the mask at positions 0 up to bits and subtracts one: for bits 7
        // the bits 0, 3 and 6 give 2, so for levels 0 to 23 the result is the level divided by 3,
        // the slot that holds the level.
        int count = -1;
        for (int i = 0; i <= bits; i++) {
            if ((1 << i & 0x249249) != 0) {
                count++;
            }
        }
        return (byte) count;
    }

    public static byte distanceToSlot(int offset) {
        int distance;
        // Walks back from offset until it meets a set bit, so offset 7 stops at bit 6 and returns
        // 1; bit 0 is set, so the loop ends for any offset of 0 or more.
        for (distance = 0; (1 << offset - distance & 0x249249) == 0; distance++) {
            // steps back to the nearest slot boundary
        }
        return (byte) distance;
    }

    private static int slotIndex(int index) {
        // Returns the position of the index-th set bit counting from 0: index 2 passes bits 0, 3
        // and 6 and returns 6, so for indexes up to 7 the result is 3 * index, the first level of
        // that slot.
        if (index == 0) {
            return 0;
        }
        int slot = -1;
        while (index >= 0) {
            slot++;
            if ((1 << slot & 0x249249) != 0) {
                index--;
            }
        }
        return slot;
    }

    /**
     * The level number is the first level of the group plus the stage. For example, world 2 and
     * stage 1 give level 7.
     */
    private static void setTarget(int world, int stage) {
        Game.worldIndex = world;
        Game.stageIndex = stage;
        Game.selectLevel(slotIndex(world) + stage);
    }

    private static void drawBackground() {
        // Paints the backdrop over the current draw rectangle: a flat fill, then circle outlines,
        // filled circles and lines from the shape tables, all in the second colour.
        MeteosCanvas.graphics.setColor(11752873);
        MeteosCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
        MeteosCanvas.graphics.setColor(15095450);
        int idx = 0;
        for (int i = arcs.length; idx < i;) {
            // The third entry of each triple is read without advancing and then read again with an
            // advance, so it serves as both width and height and the index moves on by three per
            // circle.
            MeteosCanvas.graphics.drawArc(arcs[idx++], arcs[idx++], arcs[idx], arcs[idx++], 0, 360);
        }
        idx = 0;
        for (int i = filledArcs.length; idx < i;) {
            MeteosCanvas.graphics.fillArc(filledArcs[idx++], filledArcs[idx++], filledArcs[idx], filledArcs[idx++], 0, 360);
        }
        idx = 0;
        for (int i = lines.length; idx < i;) {
            MeteosCanvas.graphics.drawLine(lines[idx++], lines[idx++], lines[idx++], lines[idx++]);
        }
    }

    private void setText(String text) {
        // Stores the string in the texts slot named by attrs[9] and marks the widget dirty; the
        // widget shows it only when its source nibble (key 3852) is 1.
        short id = attrs[9];
        texts[id] = MeteosCanvas.toBytes(text);
        refresh();
    }

    // key layout: low byte is the attribute index, the next 16 bits a mask, the top byte a shift
    private int getAttr(int key) {
        // For example, 150929411 is 0x08FF0003: attribute 3, mask 0xFF00, shift 8, giving the high
        // byte of attrs[3]; 65283 is 0xFF03 and gives its low byte.
        int index = key & 0xFF;
        int mask = (key >> 8) & 0xFFFF;
        short value = attrs[index];
        if (mask == 0) {
            // A zero mask returns the whole attribute as a signed short, so keys 2 to 5 read x, y,
            // width and height, which may be negative.
            return value;
        }
        return (value & mask) >> ((key >> 24) & 0xFF);
    }

    private void setAttr(int key, int value) {
        // The current value is read through the same key, so a masked write compares only its own
        // bits when deciding whether anything changed.
        int current = getAttr(key);
        int index = key & 0xFF;
        int mask = (key >> 8) & 0xFFFF;
        // Types 6 and 8 have no pixels, so their writes never add dirty rectangles.
        boolean changed = isDrawn(type) && current != value;
        // A change of x, y, width or height adds the old area to nextRects before the write; the
        // updateNextRect after the write adds the new area, so both the vacated and the newly
        // covered pixels repaint.
        if (changed && (key == 2 || key == 3 || key == 4 || key == 5)) {
            updateNextRect();
        }
        if (mask == 0) {
            attrs[index] = (short) value;
        } else {
            int shift = (key >> 24) & 0xFF;
            // Clears the masked bits, then inserts the shifted value; bits of value that fall
            // outside the mask are dropped, so key 262 writes only bit 0 of attrs[6].
            attrs[index] &= ~mask;
            attrs[index] |= (value << shift) & mask;
        }
        if (changed) {
            updateNextRect();
        }
        // For text widgets a new string id (key 9) or a new font (top nibble of attrs[10])
        // recounts the lines cached in attrs[1].
        if (type == 3 && (key == 9 || key == 217055242)) {
            countTextLines();
        }
    }

    private static void setEntityAttr(int entity, int key, int value) {
        activeEntities[entity].setAttr(key, value);
    }

    private static void setGridAttr(int pack, int key, int value) {
        // pack is packKey(screen, widget), so 1025 is screen 4 widget 1; unlike setEntityAttr it
        // reaches widgets of any loaded screen.
        screens[pack >> 8][pack & 0xFF].setAttr(key, value);
    }

    private static void setFlag(int entity, boolean value) {
        // Key 262 is bit 0 of attrs[6], the visible flag that paint and isVisible test.
        activeEntities[entity].setAttr(262, value ? 1 : 0);
    }

    private static boolean isDrawn(int type) {
        // Timers (type 6) and list items (type 8) are the undrawn types; paint skips them and
        // setAttr adds no dirty area for them.
        if (type != 6 && type != 8) {
            return true;
        }
        return false;
    }

    public static void unloadScreens(int from, int to) {
        // Drops screens from to to, both inclusive; sprite widgets (type 4) keep a sprite id in
        // state, so their sprites are destroyed before the references go.
        if (screens == null) {
            return;
        }
        for (int i = from; i <= to; i++) {
            if (screens[i] != null) {
                for (int j = 0; j < screens[i].length; j++) {
                    if (screens[i][j] != null) {
                        if (screens[i][j].type == 4) {
                            Sprite.destroyById(screens[i][j].state);
                        }
                        screens[i][j] = null;
                    }
                }
            }
            screens[i] = null;
        }
    }

    public static void loadScreens(int from, int to) {
        // Parses resource /17: a skipped int, the palette, the category masks, a screen count,
        // then per screen a byte size and a widget block. Screens outside from..to, or already
        // loaded, are skipped by their size, so later calls add screens without rebuilding earlier
        // ones.
        DataInputStream stream = MeteosCanvas.dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/17"));
        try {
            stream.readInt();
            byte colorCount = stream.readByte();
            // Palette and masks are read on the first call only; later calls skip them at four
            // bytes per int.
            if (null == colors) {
                colors = MeteosCanvas.readInts(colorCount);
            } else {
                stream.skip(colorCount << 2);
            }
            // Entry 0 is forced to the no-colour value 1 on every call, so palette index 0 never
            // paints.
            colors[0] = 1;
            if (gameMode == 2) {
                colors[9] = colors[6];
            }
            byte maskCount = stream.readByte();
            if (null == categoryMasks) {
                categoryMasks = MeteosCanvas.readInts(maskCount);
            } else {
                stream.skip(maskCount << 2);
            }
            short screenCount = stream.readShort();
            // The table is sized by the first call; later calls assume the same screen count.
            if (null == screens) {
                screens = new Widget[screenCount][];
                activeIndex = new byte[screenCount];
            }
            for (int s = 0; s < screenCount; s++) {
                short size = stream.readShort();
                if (s >= from && s <= to && screens[s] == null) {
                    byte widgetCount = stream.readByte();
                    screens[s] = new Widget[widgetCount];
                    for (int w = 0; w < widgetCount; w++) {
                        Widget widget = new Widget();
                        screens[s][w] = widget;
                        widget.screen = (byte) s;
                        widget.index = (byte) w;
                        // Each widget is an attribute count followed by that many shorts; attrs[0]
                        // splits into the parent index and the type, and attrs[1] seeds state.
                        short[] values = widget.attrs = MeteosCanvas.readShorts(stream.readByte());
                        widget.group = (byte) (values[0] >> 8);
                        widget.type = (byte) (values[0] & 0xFF);
                        widget.state = values[1];
                        // Records the first list widget while the entry is still 0; a list at
                        // index 0 leaves the entry at 0, so a later list on that screen replaces
                        // it.
                        if (widget.type == 7 && activeIndex[s] == 0) {
                            activeIndex[s] = (byte) w;
                        }
                    }
                    // Setting up screen 15 touches widgets of screen 6 as well, so screen 6 must
                    // be loaded already or in the same call.
                    if (s == 15) {
                        loadUrls();
                        screens[6][24].setAttr(2, gameMode > 0 ? 1 : 0);
                        screens[6][8].layoutCells();
                        screens[15][5].setSelected(optionSelection);
                    }
                } else {
                    stream.skip(size);
                }
            }
            stream.close();
            MeteosCanvas.dataStream = null;
            // A full-screen dirty rectangle makes the next update repaint everything after the new
            // screens arrive.
            resetClip();
        } catch (Exception e) {
            return;
        }
    }

    public static void saveStates() {
        // Records the selection of each loaded screen's active list for screens 0 to 28; entries
        // of unloaded screens keep their old values.
        if (savedStates == null) {
            savedStates = new byte[29];
        }
        for (int i = 0; i < 29; i++) {
            Widget head;
            if (screens[i] != null && (head = screens[i][activeIndex[i]]).type == 7) {
                savedStates[i] = (byte) head.selectedIndex();
            }
        }
    }

    public static void restoreStates() {
        // Puts saved selections back through setSelected, so each restore also runs that list's
        // handleEvent case; screen 12 is left out.
        if (savedStates == null) {
            return;
        }
        for (int i = 0; i < 29; i++) {
            Widget head;
            if (12 != i && screens[i] != null && (head = screens[i][activeIndex[i]]).type == 7) {
                head.setSelected(savedStates[i]);
            }
        }
    }

    public static void openScreen(int screen) {
        // Queues a switch that update applies on its next call; the target's root records the
        // current screen so returnToPrevious can come back, and resetClip forces a full repaint.
        // Code running before that update still sees the old currentScreen.
        screens[screen][0].state = currentScreen;
        pendingScreen = screen;
        resetClip();
    }

    public static void closeScreen(int screen) {
        // Same as openScreen, but the root's back link is cleared to -1, so returnToPrevious does
        // nothing on the new screen.
        screens[screen][0].state = -1;
        pendingScreen = screen;
        resetClip();
    }

    private static void returnToPrevious() {
        // Goes back to the screen recorded in the root's state by openScreen; a root closed into
        // by closeScreen holds -1 and stays put.
        int previous = screens[currentScreen][0].state;
        if (previous != -1) {
            pendingScreen = previous;
            resetClip();
        }
    }

    private void tick() {
        // Timer step for a type 6 widget: attrs[2] is the run flag, the high byte of attrs[3] the
        // last step and the low byte the timer to start next, with -1 for none.
        int count = getAttr(150929411);
        byte next = (byte) getAttr(65283);
        if (attrs[2] == 1) {
            targetIndex = state;
            targetScreen = count;
            focused = this;
            // With a last step of 5 the handler sees steps 0 to 5; handleChange runs before the
            // counter moves, so the step it sees is the one just reached.
            handleChange(packKey(screen, index));
            // On the last step the counter wraps to 0, handleSoftEvent fires and the chained timer
            // starts. The timer keeps running after the wrap unless a handler clears its attrs[2],
            // as several handleSoftEvent cases do through focused.setAttr(2, 0).
            if (state >= count) {
                state = 0;
                handleSoftEvent(packKey(screen, index));
                if (next > -1) {
                    setEntityAttr(next, 2, 1);
                }
            } else {
                state++;
            }
        }
    }

    private static void setClip(int left, int top, int width, int height) {
        // Resets the stack to level 0 with the given rectangle as left, top, right, bottom; the
        // origin entries of level 0 are never written, stay 0, and so the root's position is in
        // screen coordinates.
        clipDepth = 0;
        clipRects[0] = left;
        clipRects[1] = top;
        clipRects[2] = left + width;
        clipRects[3] = top + height;
    }

    private boolean clipRect() {
        // Pushes the painted widget: its position is the parent level's origin plus attrs[2] and
        // attrs[3]. It returns false with nothing pushed when the widget misses the current clip,
        // and otherwise pushes the intersection and the widget's origin and sets the device clip;
        // each true result needs a matching clipDepth-- from the caller.
        int base = clipDepth * 6;
        drawX = clipRects[base + 4] + attrs[2];
        drawY = clipRects[base + 5] + attrs[3];
        drawWidth = attrs[4];
        drawHeight = attrs[5];
        right = drawX + drawWidth;
        bottom = drawY + drawHeight;
        boolean visible = bottom > clipRects[base + 1] && drawY < clipRects[base + 3] && right > clipRects[base + 0] && drawX < clipRects[base + 2];
        if (!visible) {
            return false;
        }
        clipDepth++;
        int next = clipDepth * 6;
        int left = clipRects[next + 0] = Math.max(clipRects[base + 0], drawX);
        int top = clipRects[next + 1] = Math.max(clipRects[base + 1], drawY);
        int clipRight = clipRects[next + 2] = Math.min(clipRects[base + 2], right);
        int clipBottom = clipRects[next + 3] = Math.min(clipRects[base + 3], bottom);
        clipRects[next + 4] = drawX;
        clipRects[next + 5] = drawY;
        int width = clipRight - left;
        int height = clipBottom - top;
        MeteosCanvas.setClip(left, top, width, height);
        // Sprite widgets also set the BitmapFont clip, which drawHud passes on to the sprite.
        if (type == 4) {
            BitmapFont.setClip(left, top, width, height);
        }
        return true;
    }

    public static void update() {
        // Switching here, before the timers run, lets a screen change requested during the
        // previous input take effect this frame, with switchView run under the key packKey(screen,
        // 0).
        if (currentScreen != pendingScreen) {
            currentScreen = pendingScreen;
            activeEntities = screens[currentScreen];
            switchView(packKey(currentScreen, 0));
            resetClip();
        }
        // Outside screens 5, 6 and 15, the sound on track 0 is stopped.
        if (currentScreen != 6 && currentScreen != 5 && currentScreen != 15 && MeteosCanvas.currentTrack == 0) {
            MeteosCanvas.stopCurrent();
        }
        if (pendingImage > 0) {
            MeteosCanvas.loadImage(pendingImage);
            pendingImage = -1;
        }
        activeEntities = screens[currentScreen];
        // Timers run before swapRects, so the dirty areas their handlers add are painted in this
        // same frame.
        activeEntities[0].updateChildren();
        // Areas gathered since the last swap become this frame's list; changes made while painting
        // or handling input land in the next frame.
        swapRects();
        // skipPaint set by the loading progress in handleChange skips painting for one frame.
        // The flag is cleared at the end of every update.
        if (!skipPaint) {
            // Each dirty layer is painted on its own: the clip stack is reset to that rectangle
            // and the whole tree from widget 0 is painted inside it. Empty layers, with no width
            // or height, are skipped.
            for (int r = 0; r < dirtyCount; r++) {
                renderPass = r;
                int base = r * 4;
                int w = dirtyRects[base + 2];
                int h = dirtyRects[base + 3];
                if (w > 0 && h > 0) {
                    setClip(dirtyRects[base + 0], dirtyRects[base + 1], w, h);
                    activeEntities[0].paint();
                }
            }
            lastFrame = MeteosCanvas.tickCount;
        }
        // Any key is accepted, except on screen 14, where a press counts only while the back bit
        // 0x20000 is held.
        if ((14 != currentScreen || (MeteosCanvas.keysHeld & 0x20000) == 0x20000)
                && MeteosCanvas.inputPressed(-1)) {
            Widget head = activeEntities[activeIndex[currentScreen]];
            // When the active list has no link for the key, the press is offered to the list
            // behind its selected item, or to the first list inside that item's frame, so nested
            // lists can navigate.
            if (head.type == 7 && !head.trySelect()) {
                Widget next = head.siblingAt(head.selectedIndex());
                if (next.type == 7) {
                    next.trySelect();
                } else {
                    Widget first;
                    if (next.type == 5 && (first = next.firstActive()) != null) {
                        first.trySelect();
                    }
                }
            }
            // focused is set to the active list so that handleKey cases reading
            // focused.selectedIndex() see that list.
            focused = head;
            Widget active = activeEntities[activeIndex[currentScreen]];
            // The click sound plays for confirm keys only when every screen and lastDialog
            // exclusion below holds. Those screens either play their own sound or must stay
            // silent.
            if (MeteosCanvas.inputPressed(0x40410) && (active.type == 7 || currentScreen == 5)
                    && MeteosCanvas.currentTrack == -1 && currentScreen != 15
                    && (currentScreen != 4 || lastDialog != 0)
                    && currentScreen != 12 && currentScreen != 8
                    && currentScreen != 13 && (currentScreen != 18 || (3 != lastDialog && 11 != lastDialog && 6 != lastDialog))
                    && currentScreen != 26 && (currentScreen != 7 || screens[7][6].isVisible())
                    && MeteosCanvas.currentTrack != 0) {
                MeteosCanvas.playTrack(7);
            }
            // The key names the screen and the active list, so screen 12 with list 10 arrives as
            // 3082.
            handleKey(packKey(currentScreen, head.index));
        }
        skipPaint = false;
    }

    private void updateChildren() {
        // The root's children are the count in the high byte of attrs[9] starting at the index in
        // its low byte; frames use the same range in paint, firstActive and drawTransition. Only
        // timers among them are ticked.
        int count = getAttr(150929417);
        int first = getAttr(65289);
        for (int i = 0; i < count; i++) {
            Widget child = activeEntities[first + i];
            if (child.type == 6) {
                child.tick();
            }
        }
    }

    private boolean isVisible() {
        // Bit 0 of attrs[6] is the visible flag.
        if (getAttr(262) == 1) {
            return true;
        }
        return false;
    }

    private void paint() {
        // update sets lastFrame only after all its layers, so every layer of one update paints and
        // a second update in the same tick does not.
        if (lastFrame == MeteosCanvas.tickCount) {
            return;
        }
        if (!isDrawn(type) || !isVisible()) {
            return;
        }
        // The handler arguments are set to this widget so drawCustom and handleCommand see which
        // widget they draw for.
        targetIndex = index;
        targetScreen = screen;
        focused = this;
        // A widget outside the current clip is skipped along with its children.
        if (!clipRect()) {
            return;
        }
        // Screen 12 widget 32 only sets the font clip to the band inside widget 10 and draws its
        // sprite during layer 2; updateNextRect never marks it dirty, so it repaints only through
        // other widgets' layers.
        if (screen == 12 && index == 32) {
            Widget bar = screens[12][10];
            BitmapFont.setClip(0, bar.attrs[3] + 1, 240, bar.attrs[5] - 1);
            if (renderPass == 2) {
                drawHud();
            }
            clipDepth--;
            return;
        }
        // attrs[7] and attrs[8] index the palette for fill and border.
        fillColor = colors[attrs[7]];
        borderColor = colors[attrs[8]];
        // Bit 2 of attrs[6] (key 0x2000406) routes the widget to drawCustom instead of its
        // drawing by type.
        if (getAttr(33555462) == 1) {
            drawCustom(packKey(targetScreen, index));
        } else {
            switch (type) {
                case 2:
                    drawShape();
                    break;
                case 3:
                    drawText();
                    break;
                case 4:
                    drawHud();
                    break;
                case 5:
                    drawFrame();
                    break;
                case 7:
                    slideEntities();
                    break;
                default:
                    break;
            }
        }
        // Frames (type 5) paint their children in index order and stop at the first item (type 8),
        // which ends the child range.
        if (type == 5) {
            int count = getAttr(150929417);
            int first = getAttr(65289);
            for (int i = 0; i < count; i++) {
                Widget child = activeEntities[first + i];
                if (child.type == 8) {
                    break;
                }
                child.paint();
            }
        }
        clipDepth--;
    }

    private static void drawFrame() {
        // A palette value of 1 skips the fill or the border.
        if (fillColor != 1) {
            MeteosCanvas.graphics.setColor(fillColor);
            MeteosCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
        }
        if (borderColor != 1) {
            MeteosCanvas.graphics.setColor(borderColor);
            MeteosCanvas.graphics.drawRect(drawX, drawY, drawWidth - 1, drawHeight - 1);
        }
    }

    private boolean spriteFinished() {
        // False when the sprite is gone, so a widget whose sprite was destroyed does not count as
        // finished.
        if (Sprite.isAlive(state)) {
            return Sprite.get(state).finished;
        }
        return false;
    }

    private void drawHud() {
        drawFrame();
        // The low byte of attrs[10] is a fixed frame to draw, with -1 meaning animate; the high
        // byte of attrs[9] is the bank and its low byte the animation.
        byte frame = (byte) getAttr(65290);
        int bank = getAttr(150929417);
        int animation = getAttr(65289);
        if (frame == -1) {
            // The high byte of attrs[10] is a bit number turned into a flags word for the sprite.
            int flags = 1 << getAttr(150929418);
            if (Sprite.isAlive(state)) {
                Sprite sprite = Sprite.get(state);
                // When the bank or animation attributes change, the live sprite restarts on the
                // new animation instead of being replaced.
                if (bank != sprite.bank || animation != sprite.animation) {
                    sprite.init(bank, animation, flags);
                }
            }
            // A dead or never created sprite is allocated here and its id kept in state, which is
            // why handlers restart an animation by destroying the sprite.
            if (!Sprite.isAlive(state)) {
                state = Sprite.allocate(bank, animation, flags, 0, 0, 3).spriteId;
            }
        }
        // attrs[12] and attrs[11] are the x and y offsets inside the widget.
        int offsetX = getAttr(12);
        int offsetY = getAttr(11);
        if (frame == -1) {
            Sprite sprite = Sprite.get(state);
            sprite.setPosition(drawX + offsetX, drawY + offsetY);
            sprite.setClip(BitmapFont.clipLeft, BitmapFont.clipTop, BitmapFont.clipRight - BitmapFont.clipLeft, BitmapFont.clipBottom - BitmapFont.clipTop);
            // Animated sprites keep their widget dirty so they repaint every frame.
            refresh();
            // The sprite advances once per tick and its frame number is saved in attrs[1]; further
            // layers within the same tick redraw that saved frame instead of advancing again.
            if (lastRevision != MeteosCanvas.tickCount) {
                attrs[1] = (short) sprite.frame;
                sprite.animate();
                lastRevision = MeteosCanvas.tickCount;
            } else {
                BitmapFont.banks[bank].drawAnimationFrame(animation, attrs[1], drawX + offsetX, drawY + offsetY);
            }
            // A finished animation calls handleCommand with this widget's key on every paint while
            // it stays finished.
            if (sprite.finished) {
                focused = this;
                handleCommand(packKey(screen, index));
            }
            return;
        }
        BitmapFont.banks[bank].drawSprite(frame, drawX + offsetX, drawY + offsetY);
    }

    public static void resetClip() {
        // One full 240 by 320 rectangle in layer 0 makes the next update repaint the whole screen.
        nextCount = 1;
        nextRects[0] = nextRects[1] = 0;
        nextRects[2] = 240;
        nextRects[3] = 320;
    }

    private int sumAttrChain(int key) {
        // Adds the attribute over the chain of parents, found through the high byte of attrs[0],
        // until a negative parent index; with x 10 inside a parent at x 20 under a root at x 0 the
        // result is 30.
        int total = getAttr(key);
        Widget parent;
        for (byte parentId = (byte) getAttr(150929408); parentId >= 0; parentId = (byte) parent.getAttr(150929408)) {
            parent = screens[screen][parentId];
            total += parent.getAttr(key);
        }
        return total;
    }

    private void computeBounds() {
        // Starts from the widget's own rectangle and, climbing parent by parent, clips it to each
        // parent's size in the parent's coordinates before moving it by the parent's position.
        int left = getAttr(2);
        int top = getAttr(3);
        int width = getAttr(4);
        int height = getAttr(5);
        Widget parent;
        for (byte parentId = (byte) getAttr(150929408); parentId >= 0; parentId = (byte) parent.getAttr(150929408)) {
            parent = screens[screen][parentId];
            int parentWidth = parent.getAttr(4);
            int parentHeight = parent.getAttr(5);
            // For example a child at x -5 with width 20 inside a parent 10 wide gives a right edge
            // of 10, a left edge of 0 and a width of 10.
            int clipRight = Math.min(left + width, parentWidth);
            int clipBottom = Math.min(top + height, parentHeight);
            int cleft = Math.max(left, 0);
            int ctop = Math.max(top, 0);
            width = clipRight - cleft;
            height = clipBottom - ctop;
            left = cleft + parent.getAttr(2);
            top = ctop + parent.getAttr(3);
        }
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = width;
        bounds[3] = height;
    }

    private void updateNextRect() {
        // Only widgets of the screen being shown add dirty areas.
        if (screen != currentScreen) {
            return;
        }
        // packKey(12, 32) is the screen 12 HUD widget that paint handles on its own.
        if (packKey(screen, index) == 3104) {
            return;
        }
        // The high byte of attrs[6] picks the dirty layer; nextCount grows to cover it, so a
        // widget in layer 2 makes layers 0 to 2 paint.
        int layer = getAttr(150929414);
        if (nextCount < layer + 1) {
            nextCount = layer + 1;
        }
        computeBounds();
        int base = layer * 4;
        int left = nextRects[base + 0];
        int top = nextRects[base + 1];
        int width = nextRects[base + 2];
        int height = nextRects[base + 3];
        // Widens the layer's rectangle to the union with the widget's clipped bounds; the empty
        // sentinel from swapRects makes the first union equal the bounds.
        nextRects[base + 0] = Math.min(bounds[0], left);
        nextRects[base + 1] = Math.min(bounds[1], top);
        nextRects[base + 2] = Math.max(bounds[0] + bounds[2], left + width) - nextRects[base + 0];
        nextRects[base + 3] = Math.max(bounds[1] + bounds[3], top + height) - nextRects[base + 1];
    }

    private void refresh() {
        updateNextRect();
    }

    private static void swapRects() {
        // After the swap, the rectangles collected for the next frame become this frame's list.
        dirtyCount = nextCount;
        int[] swap = dirtyRects;
        dirtyRects = nextRects;
        nextRects = swap;
        // Each of the eight layers of the new collecting array is set to an empty sentinel: left
        // and top 10000, width and height -20000, so min and max in updateNextRect take the first
        // real bounds.
        for (int i = 0; i < 8; i++) {
            int base = i * 4;
            nextRects[base + 1] = 10000;
            nextRects[base + 0] = 10000;
            nextRects[base + 3] = -20000;
            nextRects[base + 2] = -20000;
        }
        nextCount = 0;
    }

    private int countTextLines() {
        // The low nibble of attrs[12] picks the source: 1 is a texts slot, anything else the
        // string table entry attrs[9] between stringOffsets[id] and stringOffsets[id + 1].
        int source = getAttr(3852);
        short id = attrs[9];
        int count = 0;
        if (source != 1) {
            short start = MeteosCanvas.stringOffsets[id];
            short end = MeteosCanvas.stringOffsets[id + 1];
            // The byte '^' separates lines, so the count is separators plus one; a string with two
            // '^' has three lines.
            for (int i = start; i < end; i++) {
                if (MeteosCanvas.stringData[i] == '^') {
                    count++;
                }
            }
        } else if (texts[id] != null) {
            int len = texts[id].length;
            for (int i = 0; i < len; i++) {
                if (texts[id][i] == '^') {
                    count++;
                }
            }
        }
        count++;
        // The line count is cached in the low 12 bits of attrs[1] with the language above it, so
        // drawText recounts after a language change.
        attrs[1] = (short) (count + (language << 12));
        return count;
    }

    private void drawText() {
        drawFrame();
        // Text layout is spread over packed fields: source in the low nibble and reveal flag in
        // bits 4 to 7 of attrs[12], space width in its high byte; font in the top nibble,
        // alignment in bits 8 to 11 and colour code in the low byte of attrs[10]; letter spacing,
        // inset and vertical alignment in attrs[11]; gap and line height in attrs[13].
        int source = getAttr(3852);
        int reveal = getAttr(67170316);
        BitmapFont.spaceWidth = (byte) getAttr(150929420);
        short id = attrs[9];
        int font = BitmapFont.fontIndex = getAttr(217055242);
        int align = BitmapFont.alignment = getAttr(135200778);
        BitmapFont.colorCode = getAttr(65290);
        BitmapFont.letterSpacing = getAttr(65291);
        BitmapFont.lineHeight = getAttr(150929421);
        // Typewriter mode: state walks through the string bytes four per frame, from the string's
        // start offset to its end offset, and limitIndex stops the glyphs there. The refresh at
        // the end keeps the widget dirty so that it repaints on every frame.
        if (reveal == 1) {
            BitmapFont.limitMode = 1;
            // The position never starts below the string's start offset, so a state of 0 or a
            // state from another string restarts at the string's first byte.
            if (state <= MeteosCanvas.stringOffsets[id]) {
                state = MeteosCanvas.stringOffsets[id];
            }
            BitmapFont.limitIndex = state;
            state += 4;
            if (state >= MeteosCanvas.stringOffsets[id + 1]) {
                state = MeteosCanvas.stringOffsets[id + 1];
            }
        }
        int x = drawX;
        byte gap = (byte) getAttr(65293);
        byte inset = (byte) getAttr(135200779);
        // Rows come from the cache in attrs[1]; a count of 0 or a different cached language
        // triggers a recount.
        int rows = attrs[1] & 0xFFF;
        int cachedLanguage = attrs[1] >> 12;
        if (rows <= 0 || cachedLanguage != language) {
            rows = countTextLines();
        }
        // With 3 rows, gap 2, inset 1 and line height 10 the block is 3 * 13 - 3 = 36 pixels; the
        // last row adds no gap or inset below it.
        int textHeight = rows * (gap + inset + BitmapFont.lineHeight) - gap - inset;
        int y = drawY - inset;
        int valign = getAttr(217055243);
        // Vertical alignment 2 puts the block at the bottom, 1 centres it; a 50-pixel box with the
        // 36-pixel block above gets (50 - 36 + 1) >> 1 = 7 pixels of space above it.
        if (valign == 2) {
            y = drawY + (drawHeight - textHeight) - inset;
        } else if (valign == 1) {
            y = drawY + (drawHeight - textHeight + 1 >> 1) - inset;
        }
        // From here the font steps by the full row pitch, so later rows land at the spacing
        // measured above.
        BitmapFont.lineHeight = gap + inset + BitmapFont.lineHeight;
        // Alignment 1 anchors at the centre x and 2 at the right edge; 0 keeps the left edge.
        if (align == 1) {
            x += drawWidth >> 1;
        } else if (align == 2) {
            x += drawWidth;
        }
        if (source != 1) {
            BitmapFont.drawMarkupText(MeteosCanvas.stringData, id, x, y + 1);
        } else {
            BitmapFont.drawMarkupText(texts[id], -1, x, y + 1);
        }
        if (reveal != 0) {
            BitmapFont.limitMode = 0;
            refresh();
        }
        // Palette offset of the font is cleared after drawing.
        BitmapFont.banks[font].paletteOffset = 0;
    }

    private static void fillClipped(Graphics g, int x, int y, int width, int height) {
        // Trims only the right and bottom edges to the current clip; the left and top are left to
        // the Graphics clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clipX + clipW < x + width) {
            width = clipX + clipW - x;
        }
        if (clipY + clipH < y + height) {
            height = clipY + clipH - y;
        }
        g.fillRect(x, y, width, height);
    }

    private void drawShape() {
        // attrs[9] selects the shape.
        short shape = attrs[9];
        // Shapes 1 and 2 fill the area first, trimmed by fillClipped.
        if ((1 == shape || 2 == shape) && fillColor != 1) {
            MeteosCanvas.graphics.setColor(fillColor);
            fillClipped(MeteosCanvas.graphics, drawX, drawY, drawWidth, drawHeight);
        }
        // Shape 0 or 2 with a border draws state + 1 nested rectangles, each one pixel further in;
        // all other shapes, and shapes 0 and 2 without a border, take this branch.
        if (0 != shape && 2 != shape || borderColor == 1) {
            if (shape < 7) {
                if (fillColor != 1) {
                    MeteosCanvas.graphics.setColor(fillColor);
                    MeteosCanvas.graphics.fillRect(drawX, drawY, drawWidth, drawHeight);
                }
                MeteosCanvas.graphics.setColor(borderColor);
                switch (shape) {
                    // Shape 5 draws a single line along the top edge.
                    case 5:
                        MeteosCanvas.graphics.drawLine(drawX, drawY, drawX + drawWidth - 1, drawY);
                        return;
                    // Shape 6 draws a vertical line along the left edge, shifted 4 pixels up.
                    case 6:
                        MeteosCanvas.graphics.drawLine(drawX, drawY - 4, drawX, drawY + drawHeight - 4);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Shapes 11 and 12 draw through MeteosCanvas.drawFrame in the border colour for 11 or
            // the fill colour for 12, and 12 also fills the inside; shapes 7 to 10 draw nothing in
            // this branch.
            if (shape >= 11) {
                MeteosCanvas.graphics.setColor(shape == 11 ? borderColor : fillColor);
                MeteosCanvas.drawFrame(drawX, drawY, drawWidth, drawHeight);
                if (shape == 12) {
                    MeteosCanvas.graphics.fillRect(drawX + 1, drawY + 1, drawWidth - 2, drawHeight - 2);
                }
            }
        } else {
            MeteosCanvas.graphics.setColor(borderColor);
            for (int i = 0; i <= state; i++) {
                MeteosCanvas.graphics.drawRect(drawX + i, drawY + i, drawWidth - 1 - i * 2, drawHeight - 1 - i * 2);
            }
        }
    }

    private int layoutCells() {
        // For list widgets the high byte of attrs[10] is the item count and its low byte the first
        // item index; each item's attrs[7] names the widget shown for it.
        int count = getAttr(150929418);
        Widget first = activeChild(0);
        // The first items' attrs[4] (the highlight y used by slideEntities) and the first linked
        // widget's y and height set the pattern; colWidth is the pitch between items 0 and 1.
        int cellWidth = first.getAttr(4);
        Widget origin = siblingAt(0);
        int baseY = origin.getAttr(3);
        int step = origin.getAttr(5);
        int colWidth = activeChild(1).getAttr(4) - cellWidth;
        // Rewrites every item and its linked widget to an even pitch from item 0, so with a pitch
        // of 10 item 3 sits 30 below item 0.
        for (int i = 1; i < count; i++) {
            Widget cell = activeChild(i);
            Widget cap = siblingAt(i);
            cell.setAttr(4, cellWidth + i * colWidth);
            cap.setAttr(3, baseY + i * colWidth);
        }
        int hidden = 0;
        int firstActive = -1;
        // An item whose attrs[2] is 0 is disabled: its widget is hidden and every later item and
        // widget takes its predecessor's position, working from the end so each copies a value not
        // yet moved. With four items 10 apart and item 1 disabled, items 2 and 3 move to 10 and
        // 20.
        for (int i = 0; i < count; i++) {
            if (activeChild(i).getAttr(2) == 0) {
                siblingAt(i).setAttr(262, 0);
                hidden++;
                for (int j = count - 1; j >= i + 1; j--) {
                    Widget curr = activeChild(j);
                    Widget prev = activeChild(j - 1);
                    siblingAt(j).setAttr(3, siblingAt(j - 1).getAttr(3));
                    curr.setAttr(4, prev.getAttr(4));
                }
            } else if (firstActive < 0) {
                firstActive = i;
            }
        }
        // On screen 6 the rows are spaced again at the linked widget's height plus 3, or plus 4
        // when any row was hidden, and the list then moves 5 pixels down.
        if (screen == 6) {
            int spacing = 0 == hidden ? 3 : 4;
            int slot = 1;
            for (int i = 1; i < count; i++) {
                Widget cell = activeChild(i);
                if (cell.getAttr(2) != 0) {
                    siblingAt(i).setAttr(3, baseY + (step + spacing) * slot);
                    cell.setAttr(4, cellWidth + (step + spacing) * slot);
                    slot++;
                }
            }
            if (0 != hidden) {
                setAttr(3, getAttr(3) + 5);
            }
        }
        // Index of the first enabled item, or -1 when all are disabled; loadUrls selects what it
        // returns.
        return firstActive;
    }

    private int itemIndex(int offset) {
        // The low byte of attrs[10] is the index of the list's first item, so items are addressed
        // by offset from it.
        return getAttr(65290) + offset;
    }

    private Widget activeChild(int offset) {
        return screens[screen][itemIndex(offset)];
    }

    private int selectedIndex() {
        // The low byte of attrs[11] holds the selected item offset; setSelected writes it and
        // keeps the high byte.
        return getAttr(65291);
    }

    // scans the link slots 12..8 for one whose category matches the given key mask
    private int linkFor(int mask) {
        // Link slots are attrs[12] down to attrs[8], each a category in the high byte and a target
        // in the low byte, -1 meaning empty; the first slot whose category mask shares a bit with
        // mask wins.
        for (int i = 12; i >= 8; i--) {
            short link = attrs[i];
            byte category = (byte) (link >> 8);
            byte target = (byte) (link & 0xFF);
            if (target != -1 && category >= 0 && (mask & categoryMasks[category]) != 0) {
                // A hit in slot 12 means open a screen: bit 16 is added so callers can tell a
                // screen number from an item offset.
                if (i == 12) {
                    if (target < 0) {
                        return -1;
                    }
                    return target | 0x10000;
                }
                if (target < 0) {
                    return -1;
                }
                return target;
            }
        }
        return -1;
    }

    private int pressedLink() {
        // Same scan as linkFor, but a slot matches when inputPressed reports its category's keys.
        for (int i = 12; i >= 8; i--) {
            short link = attrs[i];
            byte category = (byte) (link >> 8);
            byte target = (byte) (link & 0xFF);
            if (target != -1 && category >= 0 && MeteosCanvas.inputPressed(categoryMasks[category])) {
                // Leaves in keysHeld only the bits of the matched category's mask.
                MeteosCanvas.keysHeld &= categoryMasks[category];
                if (i == 12) {
                    if (target < 0) {
                        return -1;
                    }
                    return target | 0x10000;
                }
                if (target < 0) {
                    return -1;
                }
                return target;
            }
        }
        return -1;
    }

    private void setLink(int mask, int target) {
        // Rewrites the target of the first slot, from 12 down, whose category mask equals mask
        // exactly; switchView uses it to change where widgets 41 and 42 on screen 7 lead.
        for (int i = 12; i >= 8; i--) {
            short link = attrs[i];
            byte category = (byte) (link >> 8);
            if (category != -1 && mask == categoryMasks[category]) {
                attrs[i] = (short) ((category << 8) + target);
                return;
            }
        }
    }

    public final void setSelected(int value) {
        // The previous selection goes to targetScreen and the new one to targetIndex before
        // handleEvent runs; -1 reselects the current item, which reruns the handler with both
        // arguments equal.
        targetScreen = selectedIndex();
        attrs[11] &= 0xff00;
        targetIndex = value == -1 ? targetScreen : value;
        attrs[11] |= targetIndex;
        focused = this;
        handleEvent(packKey(screen, index));
        refresh();
    }

    private Widget siblingAt(int offset) {
        // Returns the widget named by the item's attrs[7], which is the widget drawn for that
        // item.
        int base = getAttr(65290);
        int link = screens[screen][base + offset].getAttr(7);
        return screens[screen][link];
    }

    private Widget firstActive() {
        // First list (type 7) among a frame's children, or null when it has none; update sends it
        // key presses its parent list could not use.
        int count = getAttr(150929417);
        int first = getAttr(65289);
        for (int i = 0; i < count; i++) {
            Widget child = activeEntities[first + i];
            if (child.type == 7) {
                return child;
            }
        }
        return null;
    }

    private int findChild(int mask) {
        // Follows links for the direction mask from the selected item, passing over items whose
        // attrs[2] is not 1, and stops if the walk comes back to the selection. It returns the
        // offset reached, -1 when no link exists, or a value with bit 16 set for a screen link.
        int current = selectedIndex();
        int base = getAttr(65290);
        int result;
        while ((result = activeEntities[base + current].linkFor(mask)) >= 0 && result < 65536
                && activeChild(result).getAttr(2) != 1) {
            current = result;
            if (result == selectedIndex()) {
                break;
            }
        }
        return result;
    }

    private boolean trySelect() {
        // Like findChild, but follows whichever link the pressed keys match; a screen link opens
        // that screen and an item link selects the item.
        int current = selectedIndex();
        int base = getAttr(65290);
        // True while confirm keys are held; no click sound plays then.
        int cycling = (MeteosCanvas.keysHeld & 0x40410) != 0 ? 1 : 0;
        int result;
        while ((result = activeEntities[base + current].pressedLink()) >= 0 && result < 65536
                && activeChild(result).getAttr(2) != 1) {
            current = result;
            if (result == selectedIndex()) {
                break;
            }
        }
        if (result >= 0) {
            if (result >= 65536) {
                openScreen(result & 0xFFFF);
            } else {
                setSelected(result);
            }
            // The click sound plays for moves in lists other than the screen's active list, and
            // never on screen 15.
            if (index != activeIndex[screen] && cycling == 0 && currentScreen != 15) {
                MeteosCanvas.playTrack(7);
            }
            return true;
        }
        return false;
    }

    private void drawTransition() {
        // On dialog screens 4 and 18 the first child's colours are set back to the second colour
        // value and the widget itself blinks: it is visible while bit 2 of the tick is 0, so 4
        // ticks on and 4 off.
        if (currentScreen == 4 || currentScreen == 18) {
            int firstChild = getAttr(65289);
            Widget child = activeEntities[firstChild];
            if (colors[child.attrs[7]] == 5827070) {
                colors[child.attrs[7]] = 15990703;
            }
            if (colors[child.attrs[8]] == 5827070) {
                colors[child.attrs[8]] = 15990703;
            }
            setFlag(index, (MeteosCanvas.tickCount & 4) == 0);
            refresh();
            return;
        }
        // On frames, every shape child (type 2) swaps the two colour values in the palette entries
        // it uses on the same 8-tick cycle; palette entries are shared, so other widgets using
        // them blink too.
        if (type == 5) {
            int count = getAttr(150929417);
            int firstChild = getAttr(65289);
            for (int i = 0; i < count; i++) {
                Widget child = activeEntities[firstChild + i];
                if (child.type != 2) {
                    continue;
                }
                if ((MeteosCanvas.tickCount & 4) == 0) {
                    if (colors[child.attrs[7]] == 15990703) {
                        colors[child.attrs[7]] = 5827070;
                    }
                    if (colors[child.attrs[8]] == 15990703) {
                        colors[child.attrs[8]] = 5827070;
                    }
                } else {
                    if (colors[child.attrs[7]] == 5827070) {
                        colors[child.attrs[7]] = 15990703;
                    }
                    if (colors[child.attrs[8]] == 5827070) {
                        colors[child.attrs[8]] = 15990703;
                    }
                }
                child.refresh();
            }
        }
    }

    private void slideEntities() {
        // List painting: the list scrolls its children by the change in the selected item's
        // attrs[5] and attrs[6], kept from the last paint in attrs[12] and attrs[13], and places
        // the highlight child at the item's attrs[3] and attrs[4].
        drawFrame();
        int selected = getAttr(65291);
        int base = getAttr(65290);
        Widget anchor = activeEntities[base + selected];
        // The high byte of attrs[11] is the absolute index of the highlight child.
        int highlight = getAttr(150929419);
        int count = getAttr(150929417);
        int first = getAttr(65289);
        short prevX = attrs[12];
        short prevY = attrs[13];
        short currX = attrs[12] = anchor.attrs[5];
        short currY = attrs[13] = anchor.attrs[6];
        for (int i = 0; i < count; i++) {
            Widget child = activeEntities[first + i];
            if (child.type == 8) {
                return;
            }
            // Child positions are written straight into attrs, without setAttr, so these moves add
            // no dirty rectangles of their own.
            if (highlight == first + i) {
                child.attrs[2] = anchor.attrs[3];
                child.attrs[3] = anchor.attrs[4];
                child.drawTransition();
            } else {
                child.attrs[2] += currX - prevX;
                child.attrs[3] += currY - prevY;
            }
            child.paint();
        }
    }

    private static int packKey(int screen, int index) {
        // Screen in the high byte, widget index in the low byte: screen 12 widget 10 gives 3072 +
        // 10 = 3082.
        return (screen << 8) + index;
    }

    private static void notifyState() {
        // The widget linked to the old selection gets applyTheme(false) and the one linked to the
        // new selection applyTheme(true).
        focused.siblingAt(targetScreen).applyTheme(false);
        focused.siblingAt(targetIndex).applyTheme(true);
        // selectedWidget loses its sprite, and unless on screen 25 its attrs[9] is set to bank 30
        // plus a random offset and animation 1, so drawHud starts a new sprite on the next paint.
        if (selectedWidget != null) {
            Sprite.destroyById(selectedWidget.state);
            if (MeteosCanvas.random == null) {
                MeteosCanvas.random = new Random(MeteosCanvas.now);
            }
            if (currentScreen != 25) {
                int delay = (30 + MeteosCanvas.randomRange(0, 6) << 8) + 1;
                selectedWidget.setAttr(9, delay);
            }
        }
    }

    private void applyTheme(boolean inactive) {
        // Text widgets get colour code 8 in the low byte of attrs[10] when the flag is true and 13
        // when it is false; listed widgets of screen 7 and all text on screens 4 and 18 are set to
        // the whole value 259 whatever the flag.
        if (type == 3) {
            if (screen != 4 && screen != 18) {
                if (screen == 6 && index == 52) {
                    setAttr(65290, inactive ? 8 : 13);
                    return;
                }
                if (screen == 7 && (index == 51 || index == 52 || index == 54 || index == 55
                        || index == 67 || index == 68 || index == 79 || index == 80
                        || index == 38 || index == 39 || index == 40)) {
                    setAttr(10, 259);
                    return;
                }
                if (inactive) {
                    setAttr(65290, 8);
                    return;
                }
                setAttr(65290, 13);
                return;
            }
            setAttr(10, 259);
            return;
        }
        // Frames pass the flag to their text, list and frame children, whose range is the low byte
        // of attrs[9] as first and the high byte as count. Shapes, and the sprite whose index
        // equals its parent's low byte of attrs[9], are shown when the flag is false; other
        // sprites, outside screen 6, are shown when it is true.
        if (type == 5) {
            short range = attrs[9];
            int first = range & 0xFF;
            int end = range >> 8;
            for (int i = 0; i < end; i++) {
                Widget child = screens[screen][i + first];
                if (child.type != 3 && child.type != 7 && child.type != 5) {
                    if (child.type != 2 && (child.type != 4 || screens[screen][child.group].getAttr(65289) != child.index)) {
                        if (child.type == 4 && currentScreen != 6) {
                            child.setAttr(262, inactive ? 1 : 0);
                        }
                    } else {
                        child.setAttr(262, !inactive ? 1 : 0);
                    }
                } else {
                    child.applyTheme(inactive);
                }
            }
        }
    }

    private static void handleCommand(int command) {
        switch (command) {
            case 1:
                // Screen 0 widget 1: when its animation ends, timer 2 of screen 0 is started.
                setGridAttr(2, 2, 1);
                return;
            case 3343:
                // Screen 13 widget 15 ends a page turn: each of the five entries shows the page's
                // icon when its level is unlocked, so with specialProgress 31 on page 1 entries 0
                // to 2 (levels 29 to 31) are lit and 3 and 4 locked.
                if (pageTurning) {
                    pageTurning = false;
                    levelUnlocked = false;
                    scrolling = false;
                    Sprite.destroyById(focused.state);
                    int base = page * 5 + 24;
                    for (int i = 0; i < 5; i++) {
                        if (i + base <= Game.specialProgress) {
                            activeEntities[21 + i].setAttr(65290, 18 - page);
                            activeEntities[21 + i].setAttr(65289, 5 - page);
                        } else {
                            activeEntities[21 + i].setAttr(65290, 40);
                            activeEntities[21 + i].setAttr(65289, 8);
                        }
                    }
                    // On the page holding the newest unlocked level, with no unlock notice, that
                    // entry is selected; with specialProgress 31 it is (31 - 24) % 5 = 2. Other
                    // pages select entry 0.
                    if (page == (Game.specialProgress - 24) / 5 && Game.unlockNotice == 0) {
                        activeEntities[16].setSelected((Game.specialProgress - 24) % 5);
                    } else {
                        activeEntities[16].setSelected(0);
                    }
                    activeEntities[15].setAttr(65290, 9);
                    activeEntities[17].setAttr(65290, 18 - page);
                    setFlag(16, true);
                    setFlag(17, true);
                    activeEntities[17].refresh();
                    return;
                }
                break;
            case 5672:
                // Screen 22 widget 40 hides itself when its animation ends.
                setFlag(40, false);
                break;
            case 7169:
                // Screen 28 widget 1: the end animation stops the music and chooses the next
                // screen from expertUnlocked and hasUrls; Game.level returns to 0.
                MeteosCanvas.stopCurrent();
                if (!expertUnlocked) {
                    closeScreen(23);
                } else if (hasUrls) {
                    closeScreen(24);
                } else {
                    MeteosCanvas.startLoading(8, 1, 6);
                }
                Game.level = 0;
                return;
            default:
                break;
        }
    }

    private static void loadUrls() {
        hasUrls = true;
        appProperties = new String[7];
        int validCount = 0;
        for (int i = 0; i < 7; i++) {
            // Property names are "URL-" followed by string table entries 222 to 228, read byte by
            // byte.
            int key = i + 222;
            String line = "URL-";
            for (int j = MeteosCanvas.stringOffsets[key]; j < MeteosCanvas.stringOffsets[key + 1]; j++) {
                line += (char) MeteosCanvas.stringData[j];
            }
            try {
                appProperties[i] = MeteosCanvas.midlet.getAppProperty(line).trim();
            } catch (Exception e) {
                appProperties[i] = "";
            }
            if (appProperties[i].equals("")) {
                appProperties[i] = "no";
            }
            // Entries 3 to 6 valued "no", and any entry valued "DEL", become empty; entries 0 to 2
            // that are not emptied add to validCount.
            if (appProperties[i].equals("no") && i >= 3 || appProperties[i].equals("DEL")) {
                appProperties[i] = "";
            } else if (i < 3) {
                validCount++;
            }
        }
        Widget[] links = screens[15];
        boolean hasExtra = false;
        // Each empty entry among 3 to 6 disables its item on screen 15; any non-empty one among
        // them adds one more to validCount.
        if (appProperties[3].equals("")) {
            links[35].setAttr(2, 0);
        } else {
            hasExtra = true;
        }
        if (appProperties[4].equals("")) {
            links[36].setAttr(2, 0);
        } else {
            hasExtra = true;
        }
        if (appProperties[5].equals("")) {
            links[37].setAttr(2, 0);
        } else {
            hasExtra = true;
        }
        if (appProperties[6].equals("")) {
            links[38].setAttr(2, 0);
        } else {
            hasExtra = true;
        }
        if (hasExtra) {
            validCount++;
        }
        // With one usable group or fewer, widgets 8 and 9 of screen 15 are hidden; with none, item
        // 25 of screen 6 is disabled, hasUrls is cleared and no list is laid out.
        if (validCount <= 1) {
            links[9].setAttr(262, 0);
            links[8].setAttr(262, 0);
        }
        if (validCount <= 0) {
            screens[6][25].setAttr(2, 0);
            hasUrls = false;
            return;
        }
        // List 29 is laid out after its items were disabled above, so the hidden ones close up,
        // and its first enabled item is selected.
        int topIndex = links[29].layoutCells();
        links[29].setSelected(topIndex);
        if (!hasExtra) {
            links[20].setAttr(2, 0);
        }
        for (int i = 0; i <= 2; i++) {
            if (appProperties[i].equals("")) {
                links[17 + i].setAttr(2, 0);
            }
        }
        // List 5 is laid out last, after its items 17 to 20 were set, and its first enabled item
        // is kept for switchView on screen 15.
        optionSelection = links[5].layoutCells();
    }

    private static void startDrag(int entity) {
        Sprite.destroyById(dialogHandle);
        // The target is read from the low bytes of the entry's x and y: x + 20 and y + 48, the y
        // including 29 pixels above the grid.
        targetDragY = 29 + (activeEntities[entity].attrs[3] & 0xFF) + 19;
        targetDragX = (activeEntities[entity].attrs[2] & 0xFF) + 20;
        // The signs make updateDrag step toward the target on each axis.
        if (dragX <= targetDragX) {
            dirX = 1;
        } else {
            dirX = -1;
        }
        if (dragY <= targetDragY) {
            dirY = 1;
        } else {
            dirY = -1;
        }
        dragActive = true;
    }

    private static void updateMenu() {
        Widget list = activeEntities[10];
        // A world is unlocked when its index is at most maxLevel / 3: with maxLevel 7 worlds 0 to
        // 2 are unlocked and worlds 0 and 1 cleared. The world in Game.unlockedWorld stays
        // inactive while its unlock is being shown.
        int unlocked = Game.maxLevel / 3;
        for (int i = 0; i < 8; i++) {
            Widget pane = list.activeChild(i);
            Widget row = list.siblingAt(i);
            boolean active = i <= unlocked && i != Game.unlockedWorld;
            pane.setAttr(2, active ? 1 : 0);
            boolean cleared = i < unlocked || expertUnlocked;
            // Inactive rows get bank 46 and icon 39; active ones bank 48 and icon 3 + i, or 11 + i
            // once cleared or in expert mode.
            row.setAttr(150929417, active ? 48 : 46);
            int icon = 39;
            if (active) {
                icon = (cleared ? 11 : 3) + i;
            }
            row.setAttr(65290, icon);
        }
    }

    private static void initMenus() {
        // Focus starts on the world list 10 and the stage grid panel 54 is hidden.
        activeIndex[12] = 10;
        activeEntities[54].setAttr(262, 0);
        Widget list = activeEntities[10];
        updateMenu();
        // Progress is maxLevel out of 24, so maxLevel 12 shows 50%, and expert mode shows 100%.
        int percent = Game.maxLevel * 100 / 24;
        if (expertUnlocked) {
            percent = 100;
        }
        activeEntities[7].setText(percent + "%");
        // The list is first put on the world of resumeLevel; the crosshair is then set to -1 and
        // the list reselected with -1, so updateSelection runs again and the crosshair travels to
        // that world.
        list.setSelected(Game.resumeLevel / 3);
        for (int i = 0; i < 3; i++) {
            activeEntities[51 + i].setAttr(65290, 8 + i);
        }
        activeEntities[34].attrs[2] = -1;
        targetX = -1;
        activeEntities[33].attrs[3] = -1;
        targetY = -1;
        list.setSelected(-1);
        layoutDirty = true;
        updateHud();
        updateSelection();
    }

    private void updateArrow(int entity, int mask) {
        // Shows the arrow when findChild finds another enabled item in that direction; destroying
        // the sprite restarts the arrow's animation.
        int current = selectedIndex();
        int next = findChild(mask);
        setFlag(entity, next >= 0 && next != current);
        Sprite.destroyById(activeEntities[entity].state);
    }

    private static void updateHud() {
        Widget list = activeEntities[10];
        int world = list.selectedIndex();
        // Only the marker of the selected world among widgets 24 to 31 is shown, and widget 12
        // takes that world's bank, 30 + world.
        for (int i = 0; i < 8; i++) {
            activeEntities[24 + i].setAttr(262, i == world ? 1 : 0);
            if (i == world) {
                activeEntities[12].setAttr(150929417, 30 + i);
            }
        }
        Widget marker = activeEntities[55];
        marker.setAttr(262, 0);
        // Arrow widgets 46, 44, 47 and 45 follow the direction masks 4, 2, 1 and 8.
        list.updateArrow(46, 4);
        list.updateArrow(44, 2);
        list.updateArrow(47, 1);
        list.updateArrow(45, 8);
        Widget grid = activeEntities[13];
        int base = world * 3;
        for (int i = 0; i < 3; i++) {
            // For the three stages of the world, level base + i: its kind picks the text (164 +
            // kind) and the slot icon, 4 + kind or 8 + kind when the level lies beyond maxLevel.
            int kind = Game.levelData(base + i, 6);
            activeEntities[48 + i].setAttr(9, 164 + kind);
            int icon = 4;
            boolean hidden = base + i > Game.maxLevel;
            if (hidden) {
                icon = 8;
            }
            Widget slot = activeEntities[51 + i];
            // Marker 55 is placed just below the slot of the level at maxLevel, the next one to
            // play, unless expert mode is on.
            if (base + i == Game.maxLevel && !expertUnlocked) {
                marker.setAttr(2, slot.attrs[2]);
                marker.setAttr(3, slot.attrs[3] + 1);
                marker.setAttr(262, 1);
            }
            grid.activeChild(i).setAttr(2, hidden ? 0 : 1);
            slot.setAttr(65290, icon + kind);
            int grade = iconFor(base + i);
            // Grade badges 56 to 58 show for cleared levels, or all of them in expert mode.
            setFlag(56 + i, base + i < Game.maxLevel || expertUnlocked);
            activeEntities[56 + i].setAttr(65290, grade);
        }
    }

    private static int iconFor(int level) {
        int target = Game.levelData(level, 17);
        // The best threshold is 1.5 times the target, so a target of 10 needs 15 for icon 12 and
        // 10 for icon 13; levels of kind 1 have a best of 0, so any score reaches icon 12.
        int best = target * 3 >> 1;
        if (Game.levelData(level, 6) == 1) {
            best = 0;
        }
        int score = Game.record(level, 4);
        int icon = 14;
        if (score >= best) {
            icon = 12;
        } else if (score >= target) {
            icon = 13;
        }
        return icon;
    }

    private static void updateSelection() {
        Widget cursor = activeEntities[35];
        Widget marker = activeEntities[32];
        Widget list = activeEntities[10];
        Widget grid = activeEntities[13];
        // Grid mode (focus on grid 13): the cursor hides and the marker switches to animation 22;
        // the first call after the switch only restarts the sprite and returns.
        if (activeIndex[12] == 13) {
            cursor.setAttr(262, 0);
            if (marker.getAttr(65289) != 22) {
                marker.setAttr(65289, 22);
                Sprite.destroyById(marker.state);
                return;
            }
            boolean gridShown = activeEntities[54].getAttr(262) == 1;
            // Once that animation ends and the grid is not yet shown: a world past the unlocked
            // range (outside expert mode) starts its next stage at once, otherwise the grid opens
            // on stage 0 with plain slot icons.
            if (marker.spriteFinished() && !gridShown) {
                int world = activeEntities[10].selectedIndex();
                if (world >= Game.maxLevel / 3 && !expertUnlocked) {
                    marker.setAttr(262, 0);
                    setTarget(world, Game.maxLevel % 3);
                    Game.resumeLevel = Game.maxLevel;
                    MeteosCanvas.startLoading(256 << Game.themeIndex, 2, 19);
                    return;
                }
                marker.setAttr(262, 0);
                grid.setSelected(0);
                activeEntities[54].setAttr(262, 1);
                int base = list.selectedIndex() * 3;
                for (int i = 0; i < 3; i++) {
                    int kind = Game.levelData(base + i, 6);
                    activeEntities[51 + i].setAttr(65290, 4 + kind);
                }
            }
            // While the grid is still hidden the cursor and crosshair lines stay dirty, so they
            // keep repainting during the animation.
            if (!gridShown) {
                cursor.refresh();
                activeEntities[34].refresh();
                activeEntities[33].refresh();
            }
            return;
        }
        // List mode: the crosshair moves toward the centre of the selected world's widget, x
        // first, and y only once x has arrived.
        activeEntities[54].setAttr(262, 0);
        Widget target = list.siblingAt(list.selectedIndex());
        boolean arrived = true;
        int centerX = target.attrs[2] + (target.attrs[4] >> 1);
        int centerY = target.attrs[3] + (target.attrs[5] >> 1);
        if (targetX != centerX) {
            targetX = Game.approach(centerX, targetX, 6);
            activeEntities[34].setAttr(2, targetX);
            arrived = false;
        } else if (targetY != centerY) {
            targetY = Game.approach(centerY, targetY, 6);
            activeEntities[33].setAttr(3, targetY);
            arrived = false;
        }
        int showCursor = arrived ? 1 : 0;
        int showLines = arrived ? 0 : 1;
        activeEntities[32].setAttr(262, showCursor);
        // On arrival the marker is centred on the crosshair; the cursor shows unless a world
        // unlock is running.
        if (arrived) {
            int halfWidth = marker.attrs[4] >> 1;
            int halfHeight = marker.attrs[5] >> 1;
            marker.setAttr(2, targetX - halfWidth);
            marker.setAttr(3, targetY - halfHeight);
            // An unlock plays animation 17 on the marker; when it finishes, unlockedWorld is
            // cleared, the menu and HUD are rebuilt and the marker goes back to animation 19.
            if (Game.unlockedWorld >= 0) {
                showCursor = 0;
                cursor.refresh();
                if (marker.getAttr(65289) != 17) {
                    marker.setAttr(65289, 17);
                    Sprite.destroyById(marker.state);
                }
                if (marker.spriteFinished()) {
                    Game.unlockedWorld = -1;
                    updateMenu();
                    updateHud();
                    marker.setAttr(65289, 19);
                }
                list.refresh();
            } else {
                marker.setAttr(65289, 19);
                // After a move, the first arrival rebuilds the HUD once.
                if (layoutDirty) {
                    layoutDirty = false;
                    updateHud();
                }
            }
            cursor.refresh();
        }
        cursor.setAttr(262, showCursor);
        activeEntities[33].setAttr(262, showLines);
        activeEntities[34].setAttr(262, showLines);
        // layoutDirty stays set while moving, and the world markers 24 to 31 are hidden until the
        // HUD is rebuilt.
        layoutDirty = !arrived;
        if (layoutDirty) {
            for (int i = 0; i < 8; i++) {
                setFlag(24 + i, false);
            }
        }
    }

    private static void switchView(int key) {
        // Set-up run by update when a screen is entered, keyed by packKey(screen, 0), so 512 is
        // screen 2 and 3328 is screen 13.
        switch (key) {
            case 512: {
                // Screen 2: the progress timer 3 restarts with last step 133, the bar shrinks to 1
                // pixel, and the art bank is 37, or 30 plus the theme when loadingMask is 256 or
                // more.
                activeEntities[3].setAttr(150929411, 133);
                activeEntities[3].state = 0;
                activeEntities[1].setAttr(4, 1);
                int bank = 37;
                if (MeteosCanvas.loadingMask >= 256) {
                    bank = 30 + Game.themeIndex;
                }
                activeEntities[5].setAttr(150929417, bank);
                setFlag(5, true);
                // The loading art is shown only for loadingMask values from 256 to 16384, which
                // are the values switchView and handleKey build from 256 shifted by the theme
                // index.
                setFlag(4, MeteosCanvas.loadingMask >= 256 && MeteosCanvas.loadingMask <= 16384);
                return;
            }
            case 768: {
                // Screen 3: widget 8 shows only when the root has a back link; the list is put on
                // the current language, with the unset value 6 mapped to 0 by the modulo.
                setFlag(8, activeEntities[0].state >= 0);
                Widget list = activeEntities[4];
                targetScreen = list.selectedIndex();
                list.setSelected(language % 6);
                targetIndex = language % 6;
                return;
            }
            case 1024:
            case 4608:
                // Dialog screens 4 and 18 start with the key state cleared.
                MeteosCanvas.clearKeys();
                return;
            case 1280:
                MeteosCanvas.playTrack(0);
                MeteosCanvas.clearKeys();
                return;
            case 1536: {
                if (Game.restartMusic) {
                    MeteosCanvas.playTrack(0);
                    Game.restartMusic = false;
                }
                // Screen 6: the title sprite is widget 32, widget 53 shows until introShown is
                // set, and the progress text appends maxLevel out of 24 as a percentage.
                selectedWidget = activeEntities[32];
                setFlag(53, introShown == 0);
                int percent = Game.maxLevel * 100 / 24;
                if (expertUnlocked) {
                    percent = 100;
                }
                activeEntities[37].setText(MeteosCanvas.getString(40) + "  " + percent + "%");
                if (gameMode == 1) {
                    setFlag(46, true);
                } else {
                    setFlag(46, false);
                }
                // In gameMode 0 item 24 of list 8 is disabled and the list laid out again, so the
                // entries close up before the list reselects.
                if (gameMode == 0 && activeEntities[24].getAttr(2) != 0) {
                    activeEntities[24].setAttr(2, 0);
                    activeEntities[8].layoutCells();
                }
                activeEntities[8].setSelected(-1);
                return;
            }
            case 1792:
                // Screen 7: focus goes to list 9, the option lists are set from the stored volume,
                // setting and flags, and the links of widgets 41 and 42 change with
                // expertUnlocked.
                activeIndex[7] = 9;
                activeEntities[48].setSelected(MeteosCanvas.volumeLevel);
                activeEntities[34].setSelected(Game.settingIndex);
                activeEntities[64].setSelected(!MeteosCanvas.hintsEnabled && (Game.optionFlags & Game.soundFlag) == Game.soundFlag ? 1 : 0);
                activeEntities[76].setSelected((Game.optionFlags & 1) == 1 ? 1 : 0);
                activeEntities[9].setSelected(-1);
                if (!expertUnlocked) {
                    activeEntities[41].setLink(516, 1);
                    activeEntities[42].setLink(2049, 0);
                    return;
                }
                activeEntities[41].setLink(516, 2);
                activeEntities[42].setLink(2049, 2);
                return;
            case 2048:
                activeEntities[15].setSelected(-1);
                return;
            case 2304:
                selectedWidget = activeEntities[18];
                activeEntities[4].setSelected(-1);
                activeIndex[9] = 4;
                return;
            case 2560:
                activeEntities[8].setSelected(1);
                return;
            case 3072:
                initMenus();
                return;
            case 3328: {
                // Screen 13: sprites from a previous visit are destroyed and the crosshair starts
                // at x 0, y 243, below the grid.
                selectedWidget = null;
                gameMode = 2;
                colors[9] = colors[6];
                Sprite.destroyById(overlayHandle);
                Sprite.destroyById(dialogHandle);
                MeteosCanvas.syncSaveData(true);
                dragX = 0;
                dragY = 243;
                // The page is the one holding lastSpecialLevel, so level 33 gives (33 - 24) / 5 =
                // 1; levelUnlocked goes one page back so updateDrag can turn forward to it.
                if (levelUnlocked) {
                    page = (Game.lastSpecialLevel - 24) / 5 - 1;
                } else {
                    page = (Game.lastSpecialLevel - 24) / 5;
                }
                int base = page * 5 + 24;
                for (int i = 0; i < 5; i++) {
                    if (i + base <= Game.specialProgress) {
                        activeEntities[21 + i].setAttr(65290, 18 - page);
                        activeEntities[21 + i].setAttr(65289, 5 - page);
                    } else {
                        activeEntities[21 + i].setAttr(65290, 40);
                        activeEntities[21 + i].setAttr(65289, 8);
                    }
                }
                activeEntities[17].setAttr(65290, 18 - page);
                activeEntities[16].setSelected((Game.lastSpecialLevel - 24) % 5);
                int lastPage = (Game.specialProgress - 24) / 5;
                // Widget 20, whose visibility also allows page turns in handleKey, shows when
                // lastPage is 1 or more.
                if (lastPage < 1 && lastPage != 3) {
                    setFlag(20, false);
                } else {
                    setFlag(20, true);
                }
                pageTurning = false;
                MeteosCanvas.startMode = 1;
                return;
            }
            case 3584:
                renderToBuffer();
                return;
            case 3840:
                // Screen 15: focus goes to list 5; the first visit saves introShown, and a pending
                // entry from the exit-link path wins over the stored optionSelection.
                activeIndex[15] = 5;
                if (introShown == 0) {
                    introShown = 1;
                    MeteosCanvas.syncSaveData(true);
                }
                if (-1 != pendingOptionValue) {
                    activeEntities[5].setSelected(pendingOptionValue);
                    pendingOptionValue = -1;
                    return;
                }
                MeteosCanvas.playTrack(0);
                activeEntities[5].setSelected(optionSelection);
                return;
            case 4096:
                activeEntities[5].setSelected(-1);
                return;
            case 4352:
                // Screen 17: entry 0 of eight is chosen and entries 1 to 7 hidden; widget 8's text
                // depends on gameState 2, and entry 11 (menuBase 9 plus 2) shows only in expert
                // mode.
                selection = 0;
                selectionCount = 8;
                for (int i = 1; i < selectionCount; i++) {
                    setFlag(9 + i, false);
                }
                setFlag(9, true);
                if (MeteosCanvas.gameState == 2) {
                    activeEntities[8].setAttr(9, 46);
                } else {
                    activeEntities[8].setAttr(9, 216);
                }
                if (expertUnlocked) {
                    setFlag(20, true);
                } else {
                    setFlag(20, false);
                }
                menuBase = 9;
                setMenuIndex(selection);
                return;
            case 4864: {
                String[] args = new String[2];
                int textId = 0;
                // Screen 19: the result line is built per Game.mode, then shown with the mode
                // title.
                switch (Game.mode) {
                    case 0:
                        args[0] = "" + Game.resultValue(12) * 5;
                        textId = 170;
                        break;
                    case 1: {
                        int count = Game.resultValue(5);
                        args[0] = count + "  ";
                        if (count == 1) {
                            args[0] += MeteosCanvas.getString(153);
                        } else {
                            args[0] += MeteosCanvas.getString(151);
                        }
                        textId = 149;
                        break;
                    }
                    case 2:
                        if (language == 2) {
                            args[0] = " " + MeteosCanvas.getString(Game.characterIndex + 21) + MeteosCanvas.getString(166);
                        } else {
                            args[0] = MeteosCanvas.getString(166) + " " + MeteosCanvas.getString(Game.characterIndex + 21);
                        }
                        textId = 168;
                        break;
                    case 3: {
                        // In mode 3 the time shows as minutes and seconds with a "0" added only
                        // when the seconds are 0, so 120 seconds reads "2 : 00".
                        int seconds = Game.resultValue(15);
                        args[0] = "" + Game.resultValue(12) * 5;
                        args[1] = seconds / 60 + " : " + seconds % 60;
                        if (seconds % 60 == 0) {
                            args[1] += "0";
                        }
                        textId = 169;
                        break;
                    }
                    default:
                        break;
                }
                String message = MeteosCanvas.formatString(textId, args);
                setFlag(8, false);
                activeEntities[10].setText(MeteosCanvas.getString(175 + Game.mode));
                activeEntities[11].setText(message);
                setFlag(1, false);
                selectedWidget = activeEntities[9];
                selectedWidget.setAttr(150929417, 30 + Game.themeIndex);
                menuCursor = 0;
                return;
            }
            case 5120: {
                // Screen 20: the result keeps 16 bits; its top three give the rank text 180 +
                // rank, and bit 12 picks the label and text path.
                int result = Game.resultValue(13) & 0xFFFF;
                int rank = result >> 13;
                activeEntities[11].setText(MeteosCanvas.getString(180 + rank));
                activeEntities[9].state = 0;
                if ((result & 0x1000) != 0) {
                    labelIndex = 10;
                    String text = MeteosCanvas.getString(97 + (result & 0xF));
                    activeEntities[13].setText(text);
                    setEntityAttr(13, 135200778, 0);
                    if (Game.level == 6) {
                        setEntityAttr(12, 2, -8);
                    }
                } else {
                    labelIndex = 7;
                    String text = MeteosCanvas.getString(result & 0x3FF);
                    activeEntities[7].setText(text);
                    setEntityAttr(13, 135200778, 1);
                }
                activeEntities[6].setAttr(150929417, 30 + Game.level / 3);
                hudCursor = 0;
                return;
            }
            case 5376:
                // Screen 21: widgets 1 to 9 start hidden and the score reveal restarts.
                activeEntities[10].state = 0;
                for (int i = 1; i <= 9; i++) {
                    setFlag(i, false);
                }
                scoreCursor = 0;
                return;
            case 5632: {
                // Screen 22: hides the skip prompt unless the level is a normal stage that is not
                // the last of its world, and starts the result timer 1 from step 0.
                MeteosCanvas.stopCurrent();
                setFlag(15, false);
                if (Game.challengeType() == 0 && Game.level % 3 != 2) {
                    setFlag(15, true);
                }
                activeIndex[22] = 0;
                boolean timeAttack = Game.mode == 2;
                boolean scoreMode = Game.mode == 1;
                boolean bonusMode = Game.mode == 6;
                boolean finalLevel = Game.level == 23;
                setEntityAttr(1, 2, 1);
                activeEntities[1].state = 0;
                setFlag(14, false);
                setEntityAttr(3, 3, 29);
                setFlag(4, false);
                setFlag(35, true);
                // In mode 2 the sprite widgets 36 to 39 get the world's bank and hide on the final
                // level, level 23, which shows its own text and frame instead.
                if (timeAttack) {
                    setFlag(4, true);
                    setFlag(35, finalLevel);
                    activeEntities[34].setAttr(2, 1);
                    for (int i = 0; i < 4; i++) {
                        Widget star = activeEntities[36 + i];
                        Sprite.destroyById(star.state);
                        star.setAttr(150929417, i == 4 ? 38 + (Game.worldIndex >> 1) : 30 + Game.worldIndex);
                        setFlag(36 + i, !finalLevel);
                    }
                    if (finalLevel) {
                        setEntityAttr(35, 9, 10505);
                        setEntityAttr(35, 65290, 255);
                    }
                } else if (bonusMode) {
                    if (Game.showBonus) {
                        setFlag(14, true);
                        setEntityAttr(41, 9, 12040 + language);
                        setFlag(40, true);
                        setEntityAttr(3, 3, 64);
                        Game.showBonus = false;
                    } else {
                        setEntityAttr(3, 3, 42);
                    }
                    setEntityAttr(35, 150929417, 30 + Game.level - 44);
                } else {
                    setEntityAttr(35, 150929417, 30 + Game.worldIndex);
                }
                activeEntities[34].state = 0;
                Widget grade = activeEntities[28];
                Sprite.destroyById(grade.state);
                // Grade: 1.5 times the target earns icon 15, the target earns 16, less gives 17;
                // mode 1 has no upper threshold. Levels 44 and up score by results[0] / 1000.
                int target = Game.resultValue(17);
                int best = target * 3 >> 1;
                int score = Game.level >= 44 ? Game.results[0] / 1000 : Game.levelTime;
                if (scoreMode) {
                    best = 0;
                }
                int icon;
                if (score >= best) {
                    icon = 15;
                } else if (score >= target) {
                    icon = 16;
                } else {
                    icon = 17;
                }
                grade.setAttr(65290, icon);
                setFlag(28, false);
                int textId = 68;
                if (finalLevel) {
                    textId = 70;
                } else if (Game.level != 21 && Game.level != 22) {
                    if (timeAttack) {
                        textId = 69;
                    } else if (bonusMode) {
                        textId = 210 + (icon - 15);
                    }
                } else {
                    textId = 202 + Game.level - 21;
                }
                setEntityAttr(33, 9, textId);
                // For normal stages the three slots of the world show their levels: reached levels
                // get icon kind + 4 and a badge, and the pointer goes to x 60, 120 or 180 above
                // the level just played.
                if (Game.challengeType() == 0) {
                    setFlag(2, true);
                    setFlag(24, false);
                    Widget pointer = activeEntities[17];
                    for (int i = 0; i <= 2; i++) {
                        int level = slotIndex(Game.worldIndex) + i;
                        int kind = Game.levelData(level, 6);
                        Widget slot = activeEntities[21 + i];
                        Widget badge = activeEntities[25 + i];
                        if (level >= Game.maxLevel && !expertUnlocked) {
                            slot.setAttr(10, kind + 8);
                            setFlag(badge.index, false);
                        } else {
                            slot.setAttr(65290, kind + 4);
                            setFlag(badge.index, true);
                        }
                        int badgeIcon = iconFor(level);
                        if (level == Game.level) {
                            badge.setAttr(10, badgeIcon);
                            int x = 60;
                            if (i == 1) {
                                x += 60;
                            } else if (i == 2) {
                                x += 120;
                            }
                            pointer.setAttr(2, x);
                        } else if (level < Game.maxLevel || expertUnlocked) {
                            badge.setAttr(65290, badgeIcon);
                        }
                    }
                } else {
                    setFlag(2, false);
                }
                // The time reads minutes, seconds and hundredths, each two digits: 83456 ms gives
                // "01:23:45".
                int millis = Game.results[0];
                int seconds = millis / 1000;
                int minutes = seconds / 60;
                int secs = seconds % 60;
                int hundredths = (millis - seconds * 1000) / 10;
                activeEntities[31].setText((minutes < 10 ? "0" : "") + minutes + ":" + (secs < 10 ? "0" : "") + secs + ":"
                        + (hundredths < 10 ? "0" : "") + hundredths);
                setFlag(13, true);
                setFlag(12, false);
                return;
            }
            case 5888: {
                // Screen 23: text 209 once gameMode is 1 or more, 163 before.
                int textId = 163;
                if (gameMode >= 1) {
                    textId = 209;
                }
                activeEntities[8].setAttr(9, textId);
                setFlag(8, true);
                return;
            }
            case 6400: {
                // Screen 25: the title sprite takes the theme's bank and the text follows the
                // challenge type (0, 1 or 2); the top HUD is redrawn in full.
                selectedWidget = activeEntities[28];
                selectedWidget.setAttr(150929417, 30 + Game.themeIndex);
                int kind = Game.challengeType();
                int textId = 0;
                if (kind == 0) {
                    textId = 199;
                } else if (kind == 1) {
                    textId = 201;
                } else if (kind == 2) {
                    textId = 200;
                }
                activeEntities[50].setText(MeteosCanvas.getString(textId));
                activeEntities[4].setSelected(-1);
                activeIndex[25] = 4;
                MeteosCanvas.dirtyFlags = -1;
                MeteosCanvas.drawTopHud();
                return;
            }
            case 6656:
                // Screen 26: focus goes to list 4 and the option lists are set from the stored
                // volume and flags, like screen 7.
                activeIndex[26] = 4;
                setEntityAttr(18, 150929417, 30 + Game.themeIndex);
                activeEntities[26].setSelected(MeteosCanvas.volumeLevel);
                activeEntities[42].setSelected(!MeteosCanvas.hintsEnabled && (Game.optionFlags & Game.soundFlag) == Game.soundFlag ? 1 : 0);
                activeEntities[54].setSelected((Game.optionFlags & 1) == 1 ? 1 : 0);
                activeEntities[4].setSelected(-1);
                MeteosCanvas.dirtyFlags = -1;
                MeteosCanvas.drawTopHud();
                return;
            case 6912: {
                // Screen 27: half of characterIndex picks the bank of widget 3 (16 + half,
                // animation 0) and the text 111 + half; with characterIndex 5, half is 2 and
                // entries 9 and 10 show.
                int half = Game.characterIndex >> 1;
                firstVisible = half;
                lastVisible = half;
                setEntityAttr(3, 9, (16 + half << 8));
                for (int i = 0; i < 4; i++) {
                    setFlag(9 + i, i < lastVisible);
                }
                setEntityAttr(8, 9, 111 + (Game.characterIndex >> 1));
                return;
            }
            case 7168:
                MeteosCanvas.playTrack(2);
                break;
            default:
                break;
        }
    }

    private static void setMenuIndex(int item) {
        // Hides every entry from menuBase, then shows the chosen one at x -1, y 27.
        for (int i = 0; i < selectionCount; i++) {
            setFlag(i + menuBase, false);
        }
        setFlag(item + menuBase, true);
        setEntityAttr(item + menuBase, 2, -1);
        setEntityAttr(item + menuBase, 3, 27);
    }

    private void handleEvent(int key) {
        // Events only apply to lists on the screen being shown; screen 25 list 4 is let through
        // because switchView reselects it before the screen switch is visible.
        if (currentScreen != screen && key != 6404) {
            return;
        }
        // The theme swap in notifyState is skipped for the option lists on screens 7 and 26 and
        // for all of screen 15.
        if (key != 1840 && key != 6682 && key != 1856 && key != 6698 && key != 1868
                && key != 6710 && key != 1826 && currentScreen != 15) {
            notifyState();
        }
        switch (key) {
            case 1544: {
                // Screen 6: the description label takes text 121 + the new selection, and state 0
                // restarts its typewriter reveal.
                Widget label = activeEntities[7];
                label.setAttr(9, 121 + targetIndex);
                label.state = 0;
                return;
            }
            case 1801: {
                // Screen 7: widget 6 shows for selections above 3, and label 8 takes text 129 +
                // the selection.
                if (activeEntities[9].selectedIndex() <= 3) {
                    setFlag(6, false);
                } else {
                    setFlag(6, true);
                }
                Widget label = activeEntities[8];
                label.setAttr(9, 129 + targetIndex);
                label.state = 0;
                return;
            }
            case 1826:
                Game.settingIndex = activeEntities[34].selectedIndex();
                return;
            case 1840:
            case 6682: {
                // The volume list is widget 48 on screen 7 and widget 26 on screen 26; the new
                // value is saved at once.
                int slider = 7 == currentScreen ? 48 : 26;
                MeteosCanvas.volumeLevel = activeEntities[slider].selectedIndex();
                MeteosCanvas.clearKeys();
                MeteosCanvas.syncSaveData(true);
                return;
            }
            case 2063: {
                // Screen 8: the stats of special level 44 + selection fill the texts, and widget
                // 43 is 7 pixels wide per unit of the level's size field.
                int selected = activeEntities[15].selectedIndex();
                byte size = Game.levelInfo[44 + targetIndex][5];
                int level = selected + 44;
                activeEntities[43].setAttr(4, 7 * size);
                activeEntities[36].setText(String.valueOf(Game.record(level, 0)));
                activeEntities[38].setText(String.valueOf(Game.record(level, 4)));
                activeEntities[40].setText(formatTime(Game.record(level, 1)));
                activeEntities[17].setAttr(9, 21 + selected);
                activeEntities[16].setAttr(150929417, 30 + selected);
                break;
            }
            case 2308:
                MeteosCanvas.expertMode = targetIndex;
                setEntityAttr(3, 9, targetIndex == 0 ? 109 : 110);
                return;
            case 2568:
                Game.settingIndex = activeEntities[8].selectedIndex();
                return;
            case 3082:
                // Screen 12: during an unlock, any move away from the unlocking world is undone by
                // writing the previous selection back.
                if (Game.unlockedWorld >= 0 && targetIndex != Game.unlockedWorld) {
                    activeEntities[10].setAttr(65291, targetScreen);
                }
                updateSelection();
                return;
            case 3085: {
                Widget grid = activeEntities[13];
                grid.updateArrow(63, 4);
                grid.updateArrow(64, 1);
                return;
            }
            case 3344: {
                // Screen 13: a move onto an unlocked level relights the old entry, starts the new
                // one's animation, fills the texts, selects the level and sends the crosshair
                // there; a move onto a locked level reselects the previous entry.
                int base = page * 5 + 24;
                if (targetIndex + base <= Game.specialProgress) {
                    Widget previous = siblingAt(targetScreen);
                    Widget current = siblingAt(targetIndex);
                    if (targetScreen + base <= Game.specialProgress) {
                        previous.setAttr(65290, 18 - page);
                    } else {
                        previous.setAttr(65290, 40);
                    }
                    current.setAttr(10, 255);
                    Sprite.destroyById(current.state);
                    activeEntities[12].setAttr(9, 117 + page);
                    activeEntities[13].setText(MeteosCanvas.getString(232) + " " + (targetIndex + 1));
                    int count = Game.levelData(targetIndex + base, 5);
                    String[] args = new String[1];
                    args[0] = count + " " + (count == 1 ? MeteosCanvas.getString(153) : MeteosCanvas.getString(151));
                    String text = MeteosCanvas.formatString(150, args);
                    activeEntities[14].setText(text);
                    Game.selectLevel(24 + page * 5 + targetIndex);
                    Game.lastSpecialLevel = Game.level;
                    startDrag(21 + targetIndex);
                } else {
                    activeEntities[16].setSelected(targetScreen);
                }
                setFlag(28, false);
                return;
            }
            case 3845: {
                Widget[] links = screens[15];
                // Screen 15: the buttons are reset, then one of widgets 3 and 4 is enabled when
                // the chosen entry's property is usable, 3 for entries 0 to 2 and 4 for the rest.
                links[7].setAttr(262, 0);
                links[6].setAttr(262, 0);
                links[3].setAttr(2, 0);
                links[4].setAttr(2, 0);
                links[11].setAttr(262, 1);
                int selected = focused.selectedIndex();
                Widget item = focused.activeChild(selected);
                if (item.state >= 0) {
                    String url = appProperties[item.state];
                    if (!url.equals("") && !url.equals("no")) {
                        if (selected <= 2) {
                            links[3].setAttr(2, 1);
                        } else {
                            links[4].setAttr(2, 1);
                        }
                    } else if (selected <= 2) {
                        links[11].setAttr(262, 0);
                    }
                }
                activeEntities[1].setAttr(65290, 18);
                activeEntities[2].setAttr(65290, 19);
                // Only the image for the chosen entry among 71 to 73 is kept. The others are
                // dropped, and the chosen one is loaded on the next update through pendingImage.
                if (selected >= 0 && selected <= 2) {
                    for (int i = 0; i < 3; i++) {
                        if (i != selected) {
                            MeteosCanvas.images[i + 71] = null;
                        }
                    }
                    pendingImage = selected + 71;
                    MeteosCanvas.closeResource();
                }
                MeteosCanvas.collectGarbage();
                return;
            }
            case 4101: {
                Widget label = activeEntities[6];
                label.setAttr(9, 135 + targetIndex);
                label.state = 0;
                return;
            }
            case 6660:
                MeteosCanvas.clearKeys();
                return;
            default:
                break;
        }
    }

    /**
     * Formats milliseconds as two-digit minutes, seconds and hundredths: 83456 gives "01:23:45".
     */
    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        int m = seconds / 60;
        int s = seconds - m * 60;
        int cent = (millis - seconds * 1000) / 10;
        return (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s + ":" + (cent < 10 ? "0" : "") + cent;
    }

    private static void moveSelection(int step) {
        // Turns the page by step, wrapping past the last unlocked page to 0 and below 0 to 3; the
        // level selected is the newest one on the last page, or the page's first level otherwise.
        int lastPage = (Game.specialProgress - 24) / 5;
        pageTurning = true;
        page += step;
        if (page < 0) {
            page = 3;
        } else if (page > lastPage) {
            page = 0;
        }
        int offset;
        if (page == lastPage) {
            offset = (Game.specialProgress - 24) % 5;
        } else {
            offset = 0;
        }
        Game.selectLevel(24 + page * 5 + offset);
        setFlag(16, false);
        setFlag(17, false);
        activeEntities[15].setAttr(65290, 255);
    }

    private static void advanceLevel() {
        // Before level 23, moves to the next level and raises maxLevel; reaching the first level
        // of a slot marks that world as unlocking. With level 5, the next is 6, slot 2.
        if (Game.level < 23) {
            Game.level++;
            if (Game.maxLevel < Game.level) {
                Game.maxLevel = (byte) Game.level;
                if ((1 << Game.maxLevel & 0x249249) != 0) {
                    Game.unlockedWorld = countSlots(Game.maxLevel);
                }
            }
            // A mode 1 game outside gameMode and expert mode goes to screen 23; a new world goes
            // through loading; a stage in the same world starts directly.
            if (Game.mode == 1 && gameMode == 0 && !expertUnlocked) {
                closeScreen(23);
            } else if ((1 << Game.level & 0x249249) != 0) {
                MeteosCanvas.startLoading(8, 1, 12);
            } else {
                MeteosCanvas.collectGarbage();
                Game.stageIndex++;
                setTarget(Game.worldIndex, Game.stageIndex);
                Game.startLevel();
            }
        } else {
            // After level 23 the game returns to game state 1 and loads screen 28.
            MeteosCanvas.setGameState(1);
            MeteosCanvas.startLoading(64, 1, 28);
        }
        Game.resumeLevel = Game.level;
        MeteosCanvas.syncSaveData(true);
    }

    private static void handleKey(int key) {
        // The confirm mask 0x40410 and back mask 0x20000 are tested once and shared by the cases.
        boolean confirm = MeteosCanvas.inputPressed(0x40410);
        boolean back = MeteosCanvas.inputPressed(0x20000);
        switch (key) {
            case 772: {
                // Screen 3: confirm loads and saves the chosen language; with a back link (state
                // above 0) it returns, otherwise it goes to screen 1. Back works only with a back
                // link.
                boolean returning = activeEntities[0].state > 0;
                if (confirm) {
                    language = activeEntities[4].selectedIndex();
                    MeteosCanvas.loadStrings();
                    MeteosCanvas.syncSaveData(true);
                    if (returning) {
                        returnToPrevious();
                        return;
                    }
                    closeScreen(1);
                    return;
                }
                if (back && returning) {
                    returnToPrevious();
                    return;
                }
                break;
            }
            case 1026:
            // Both dialog screens hand confirm to resolveDialog.
            case 4612:
                resolveDialog();
                return;
            // Screen 5: any key frees image 52 and goes to screen 6.
            case 1280:
                MeteosCanvas.clearKeys();
                MeteosCanvas.unloadImage(52);
                MeteosCanvas.imageMask[52] &= ~8;
                closeScreen(6);
                MeteosCanvas.collectGarbage();
                return;
            case 1544:
                if (confirm) {
                    MeteosCanvas.collectGarbage();
                    Sprite.selectedId = -1;
                    int selected = focused.selectedIndex();
                    // Screen 6 entries: 7 asks to quit, 0 starts the main path, 1 the special
                    // levels from 44, 2 (after gameMode 1) the levels from 24, and 3 loads screen
                    // 15.
                    if (7 == selected) {
                        openDialog(2);
                        return;
                    }
                    if (0 == selected) {
                        Game.level = 0;
                        MeteosCanvas.startMode = 0;
                        if (expertUnlocked) {
                            openScreen(9);
                            return;
                        }
                        if (!Game.tutorialSeen) {
                            MeteosCanvas.startLoading(8, 1, 10);
                            return;
                        }
                        closeScreen(12);
                        return;
                    }
                    if (1 == selected) {
                        Game.level = 44;
                        MeteosCanvas.startMode = 2;
                        return;
                    }
                    if (2 == selected && gameMode > 0) {
                        MeteosCanvas.expertMode = 0;
                        Game.level = 24;
                        return;
                    }
                    if (3 == selected) {
                        MeteosCanvas.startLoading(16, 1, 15);
                        return;
                    }
                }
                break;
            case 1801: {
                if (back) {
                    returnToPrevious();
                    return;
                }
                if (confirm) {
                    if (5 == focused.selectedIndex()) {
                        openDialog(5);
                        return;
                    }
                    break;
                }
                // Screen 7: only the left and right masks 516 and 2049 change options 2 and 3, and
                // the new settings are saved at once.
                if (!MeteosCanvas.inputPressed(516) && !MeteosCanvas.inputPressed(2049)) {
                    break;
                }
                int selected = focused.selectedIndex();
                if (2 == selected) {
                    if (activeEntities[64].selectedIndex() == 0) {
                        // Keeps only bit 0 of optionFlags.
                        Game.optionFlags &= 1;
                        MeteosCanvas.hintsEnabled = true;
                        Game.soundActive = false;
                    } else {
                        MeteosCanvas.hintsEnabled = false;
                        Game.soundActive = true;
                        Game.optionFlags |= Game.soundFlag;
                    }
                } else if (3 == selected) {
                    if (activeEntities[76].selectedIndex() == 0) {
                        Game.vibrateOff = true;
                        Game.optionFlags -= Game.optionFlags & 1;
                    } else {
                        Game.vibrateOff = false;
                        Game.optionFlags |= 1;
                    }
                }
                MeteosCanvas.clearKeys();
                MeteosCanvas.syncSaveData(true);
                return;
            }
            case 2063:
                if (confirm) {
                    Game.selectLevel(44 + activeEntities[15].selectedIndex());
                    if (expertUnlocked) {
                        openScreen(9);
                        return;
                    }
                    MeteosCanvas.startLoading(256 << Game.themeIndex, 2, 19);
                    return;
                }
                if (back) {
                    closeScreen(6);
                    return;
                }
                break;
            case 2308:
                if (confirm) {
                    if (0 == MeteosCanvas.startMode) {
                        closeScreen(12);
                        return;
                    }
                    MeteosCanvas.startLoading(256 << Game.themeIndex, 2, 19);
                    return;
                }
                if (back) {
                    if (MeteosCanvas.startMode == 2) {
                        returnToPrevious();
                        return;
                    }
                    closeScreen(6);
                    return;
                }
                break;
            case 2568:
                if (confirm) {
                    closeScreen(12);
                    Game.tutorialSeen = true;
                    MeteosCanvas.syncSaveData(true);
                    return;
                }
                if (back) {
                    closeScreen(6);
                    return;
                }
                break;
            case 3082:
                // Screen 12: confirm moves focus to the grid only once the crosshair has arrived
                // and no unlock is running.
                if (confirm && !layoutDirty && Game.unlockedWorld < 0) {
                    activeIndex[12] = 13;
                }
                if (back) {
                    closeScreen(expertUnlocked ? 9 : 6);
                    return;
                }
                break;
            case 3085:
                // Back returns focus to the world list; confirm starts the chosen stage unless the
                // world is past the unlocked range outside expert mode.
                if (back) {
                    activeIndex[12] = 10;
                    updateHud();
                }
                if (confirm) {
                    int world = activeEntities[10].selectedIndex();
                    if (world >= Game.maxLevel / 3 && !expertUnlocked) {
                        return;
                    }
                    int stage = activeEntities[13].selectedIndex();
                    setTarget(world, stage);
                    // The resume level is world * 3 + stage, so world 2 stage 1 resumes at 7.
                    Game.resumeLevel = world * 3 + stage;
                    MeteosCanvas.startLoading(256 << Game.themeIndex, 2, 19);
                    return;
                }
                break;
            case 3344:
                if (confirm) {
                    // Screen 13: confirm plays the overlay animation at the crosshair and hides
                    // the four arrows; updateDrag starts the level when it ends.
                    Sprite.destroyById(dialogHandle);
                    overlayHandle = Sprite.allocate(46, 1, 2, targetDragX, targetDragY, 3).spriteId;
                    Sprite.get(overlayHandle).setClip(0, 29, 240, 214);
                    setFlag(37, false);
                    setFlag(34, false);
                    setFlag(36, false);
                    setFlag(35, false);
                    return;
                }
                if (back && !pageTurning) {
                    closeScreen(6);
                    return;
                }
                // Key mask 65536 turns the page when widget 20 is visible and no scroll is
                // running.
                if (MeteosCanvas.inputPressed(65536) && activeEntities[20].isVisible() && !scrolling) {
                    moveSelection(1);
                    return;
                }
                break;
            case 3584:
                if (confirm) {
                    return;
                }
                if (back) {
                    // Screen 14: back drops the credits buffers before returning.
                    clearBuffers();
                    returnToPrevious();
                    return;
                }
                break;
            case 3845:
                if (confirm) {
                    String url = "";
                    int selected = focused.selectedIndex();
                    // Screen 15: entry 3 takes the property of the item selected in list 29, other
                    // entries their own item's; usable values are kept as the exit link and dialog
                    // 13 asks to confirm.
                    if (selected != 3) {
                        url = appProperties[focused.activeChild(selected).state];
                    } else if (selected == 3) {
                        int sub = activeEntities[29].selectedIndex();
                        url = appProperties[activeEntities[29].activeChild(sub).state];
                    }
                    if (!url.equals("") && !url.equals("no")) {
                        MeteosCanvas.playTrack(7);
                        try {
                            GloftMTOS.exitLink = url;
                            System.out.println(GloftMTOS.exitLink);
                            pendingOptionValue = selected;
                            openDialog(13);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }
                if (back) {
                    MeteosCanvas.startLoading(8, 1, 6);
                    return;
                }
                break;
            case 4101:
                if (back) {
                    returnToPrevious();
                    return;
                }
                if (confirm && 1 == focused.selectedIndex()) {
                    Game.vibrateOff = true;
                    Game.restartRequested = true;
                    Game.selectLevel(0);
                    MeteosCanvas.startLoading(256 << Game.themeIndex, 2, 19);
                    return;
                }
                break;
            case 4352:
                if (confirm) {
                    // Confirm cycles through the entries. Entry 2 is skipped unless expertUnlocked is
                    // set.
                    selection = (selection + 1) % selectionCount;
                    if (!expertUnlocked && selection == 2) {
                        selection = 3;
                    }
                    setMenuIndex(selection);
                    return;
                }
                if (back) {
                    returnToPrevious();
                    return;
                }
                break;
            case 4864:
                if (MeteosCanvas.inputPressed(1040)) {
                    // Screen 19: currentScreen -1 makes the next update enter screen 19 again, so
                    // switchView rebuilds it, after every widget in menuLinks is hidden.
                    currentScreen = -1;
                    for (int i = 0; i < menuLinks.length; i++) {
                        setFlag(menuLinks[i][1], false);
                    }
                }
                break;
            case 5120:
                if (MeteosCanvas.inputPressed(1040)) {
                    // Screen 20: the label and every hudLinks widget except row 9 are hidden.
                    setFlag(labelIndex, false);
                    for (int i = 0; i < hudLinks.length; i++) {
                        if (i != 9) {
                            setFlag(hudLinks[i][1], false);
                        }
                    }
                }
                break;
            case 5632:
                // Screen 22: back on a normal stage that is not the last of its world skips to the
                // next stage and loads screen 12.
                if (back && Game.challengeType() == 0 && Game.level % 3 != 2) {
                    Game.level++;
                    if (Game.maxLevel < Game.level) {
                        Game.maxLevel = (byte) Game.level;
                        if ((1 << Game.maxLevel & 0x249249) != 0) {
                            Game.unlockedWorld = countSlots(Game.maxLevel);
                        }
                    }
                    MeteosCanvas.collectGarbage();
                    Game.stageIndex++;
                    setTarget(Game.worldIndex, Game.stageIndex);
                    Game.resumeLevel = Game.level;
                    MeteosCanvas.syncSaveData(true);
                    MeteosCanvas.startLoading(8, 1, 12);
                }
                if (confirm) {
                    // While widget 13 shows, confirm ticks timer 1 repeatedly while its counter is
                    // below the timer's last step, so each step's handler runs at once.
                    if (activeEntities[13].isVisible()) {
                        int end = activeEntities[1].getAttr(150929411);
                        while (activeEntities[1].state < end) {
                            activeEntities[1].tick();
                        }
                        MeteosCanvas.clearKeys();
                        return;
                    }
                    MeteosCanvas.collectGarbage();
                    // Otherwise the played slot shows its normal icon and the game moves on by
                    // challenge type: 0 advances the level, 2 loads screen 8.
                    int kind = Game.levelData(Game.level, 6);
                    Widget slot = activeEntities[21 + Game.stageIndex];
                    Widget badge = activeEntities[25 + Game.stageIndex];
                    slot.setAttr(10, kind + 4);
                    setFlag(badge.index, true);
                    if (Game.challengeType() == 0) {
                        advanceLevel();
                        return;
                    }
                    if (Game.challengeType() == 2) {
                        MeteosCanvas.startLoading(8, 1, 8);
                        return;
                    }
                }
                break;
            case 5888:
                if (confirm) {
                    if (gameMode >= 1) {
                        // String 233 marks the second confirm step. Only then is expertUnlocked set
                        // and screen 24 closed.
                        if (activeEntities[8].attrs[9] == 233) {
                            closeScreen(24);
                            expertUnlocked = true;
                        } else {
                            activeEntities[8].setAttr(9, 233);
                        }
                    } else {
                        gameMode = 1;
                        MeteosCanvas.startLoading(8, 1, 12);
                    }
                    MeteosCanvas.syncSaveData(true);
                    MeteosCanvas.clearKeys();
                    return;
                }
                break;
            case 6144:
                // Screen 24: confirm loads screen 15 when loadUrls found entries, otherwise screen
                // 6; back loads screen 6.
                if (confirm) {
                    if (hasUrls) {
                        MeteosCanvas.startLoading(16, 1, 15);
                        return;
                    }
                    MeteosCanvas.startLoading(8, 1, 6);
                    return;
                }
                if (back) {
                    MeteosCanvas.startLoading(8, 1, 6);
                    return;
                }
                break;
            case 6404:
                if (confirm) {
                    // Screen 25 entries: 0 resumes play, 5, 6 and 3 open dialogs 1, 2 and 6, and 4
                    // opens dialog 8 plus the challenge type.
                    int selected = activeEntities[4].selectedIndex();
                    if (0 == selected) {
                        if ((Game.optionFlags & 1) == 1) {
                            Game.messageIndex = Game.hintMessages.length;
                        }
                        Game.resumeGame();
                        MeteosCanvas.clearKeys();
                        return;
                    }
                    if (5 == selected) {
                        openDialog(1);
                        return;
                    }
                    if (6 == selected) {
                        openDialog(2);
                        return;
                    }
                    if (3 == selected) {
                        openDialog(6);
                        return;
                    }
                    if (4 == selected) {
                        openDialog(8 + Game.challengeType());
                        return;
                    }
                    break;
                }
                if (back) {
                    // Back also resumes, resetting the list to entry 0.
                    if ((Game.optionFlags & 1) == 1) {
                        Game.messageIndex = Game.hintMessages.length;
                    }
                    activeEntities[4].setSelected(0);
                    Game.resumeGame();
                    return;
                }
                break;
            case 6660: {
                // Screen 26: only the left and right masks change its options 1 and 2, saving at
                // once, like screen 7 with different entries.
                if (back) {
                    returnToPrevious();
                    return;
                }
                if (!MeteosCanvas.inputPressed(516) && !MeteosCanvas.inputPressed(2049)) {
                    break;
                }
                int selected = focused.selectedIndex();
                if (2 == selected) {
                    if (activeEntities[54].selectedIndex() == 0) {
                        Game.vibrateOff = true;
                        Game.optionFlags -= Game.optionFlags & 1;
                    } else {
                        Game.vibrateOff = false;
                        Game.optionFlags |= 1;
                    }
                } else if (1 == selected) {
                    if (activeEntities[42].selectedIndex() == 0) {
                        Game.optionFlags &= 1;
                        MeteosCanvas.hintsEnabled = true;
                        Game.soundActive = false;
                    } else {
                        MeteosCanvas.hintsEnabled = false;
                        Game.soundActive = true;
                        Game.optionFlags |= Game.soundFlag;
                    }
                }
                MeteosCanvas.clearKeys();
                MeteosCanvas.syncSaveData(true);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Special-level picker animation. It runs once per frame from drawCustom. The crosshair
     * moves 9 pixels per frame, first along x and then along y. On arrival it creates the dialog
     * sprite and updates the arrows. Once the overlay sprite finishes, the level starts.
     */
    private static void updateDrag() {
        if (Sprite.isAlive(overlayHandle)) {
            Sprite overlay = Sprite.get(overlayHandle);
            overlay.animate();
            if (overlay.finished) {
                MeteosCanvas.startLoading(256 << Game.themeIndex, 2, 19);
            }
            return;
        }
        short barHeight = activeEntities[20].attrs[5];
        if (levelUnlocked) {
            moveSelection(1);
            return;
        }
        if (dragX != targetDragX) {
            dragX += dirX * 9;
        } else if (dragY != targetDragY) {
            dragY += dirY * 9;
        } else if (!Sprite.isAlive(dialogHandle)) {
            Sprite dialog = Sprite.allocate(46, 19, 1, dragX, dragY, 3);
            dialogHandle = dialog.spriteId;
            if (activeEntities[20].isVisible()) {
                dialog.setClip(0, 29 + barHeight, 240, 214 - barHeight);
            } else {
                dialog.setClip(0, 29, 240, 214);
            }
            int limit = Game.specialProgress - 24 - 5 * page;
            Widget list = activeEntities[16];
            Widget item = list.activeChild(list.selectedIndex());
            int up = item.linkFor(4);
            setFlag(37, up >= 0 && up <= limit);
            Sprite.destroyById(activeEntities[37].state);
            int left = item.linkFor(2);
            setFlag(34, left >= 0 && left <= limit);
            Sprite.destroyById(activeEntities[34].state);
            int down = item.linkFor(8);
            setFlag(36, down >= 0 && down <= limit);
            Sprite.destroyById(activeEntities[36].state);
            int rightLink = item.linkFor(1);
            setFlag(35, rightLink >= 0 && rightLink <= limit);
            Sprite.destroyById(activeEntities[35].state);
            setFlag(28, true);
            short width = activeEntities[28].attrs[4];
            short height = activeEntities[28].attrs[5];
            short offset = activeEntities[16].attrs[3];
            setEntityAttr(28, 2, targetDragX - width / 2);
            setEntityAttr(28, 3, targetDragY - height / 2 - offset);
        }
        // Snaps onto the target once a 9-pixel step reaches or passes it: from 0 toward 40 the
        // steps reach 36, then 45, which is snapped back to 40.
        if ((dragX - targetDragX) * dirX >= 0) {
            dragX = targetDragX;
        }
        if ((dragY - targetDragY) * dirY >= 0) {
            dragY = targetDragY;
        }
        if (Sprite.isAlive(dialogHandle)) {
            dragActive = false;
            Sprite.get(dialogHandle).animate();
        }
        if (!Sprite.isAlive(dialogHandle) && dragActive) {
            // The crosshair lines are drawn straight to the screen, outside the widget tree, below
            // the bar of widget 20 when it shows.
            MeteosCanvas.setClip(0, 29, 240, 214);
            MeteosCanvas.graphics.setColor(16711680);
            if (activeEntities[20].isVisible()) {
                MeteosCanvas.graphics.drawLine(dragX, 29 + barHeight, dragX, 243);
            } else {
                MeteosCanvas.graphics.drawLine(dragX, 29, dragX, 243);
            }
            MeteosCanvas.graphics.drawLine(0, dragY, 239, dragY);
        }
    }

    private static void clearPaint(int step) {
        // Steps above 6 draw nothing.
        if (step > 6) {
            return;
        }
        // Square size shrinks from 13 at step 0 to 1 at step 6, each square centred on a point of
        // an 11-pixel grid of 16 columns by 14 rows starting at 5, 5; step 3 gives 7-pixel squares
        // starting at 2.
        int size = (6 - step << 1) + 1;
        MeteosCanvas.setClip(0, 0, 240, 320);
        MeteosCanvas.graphics.setColor(0);
        int x = 5 - size / 2;
        for (int i = 0; i < 16; i++) {
            int y = 5 - size / 2;
            for (int j = 0; j < 14; j++) {
                MeteosCanvas.graphics.fillRect(x, y, size, size);
                y += 11;
            }
            x += 11;
        }
    }

    // sizes the text box to its text and centres it vertically inside the given band
    private void layoutChild(int top, int height) {
        // Bits 8 to 11 of attrs[11] set the font's line height before measuring the text of
        // attrs[9].
        BitmapFont.lineHeight = (attrs[11] & 0xFFF) >> 8;
        int textHeight = BitmapFont.measureHeight(attrs[9]);
        // Centres the text block in the band: in a band 130 high, 50 pixels of text start 40 below
        // top.
        int y = top + (height - textHeight >> 1);
        setAttr(5, textHeight);
        setAttr(3, y);
    }

    private static void drawCustom(int key) {
        // Keys 2066 to 2073 are screen 8, widgets 18 to 25. They show 20-pixel cells of one strip
        // image, chosen by widget index minus 18.
        if (key >= 2066 && key <= 2073) {
            MeteosCanvas.setClip(drawX, drawY, 20, 20);
            MeteosCanvas.graphics.drawImage(MeteosCanvas.images[56], drawX - (targetIndex - 18) * 20, drawY, 20);
        }
        switch (key) {
            // These screen backgrounds are drawn by drawBackground inside the widget's rectangle.
            case 512:
            case 768:
            case 1024:
            case 1537:
            case 1792:
            case 2048:
            case 2304:
            case 2560:
            case 3584:
            case 4096:
            case 4352:
            case 4609:
            case 5632:
            case 6401:
            case 6659:
                drawBackground();
                return;
            case 1280:
                // Screen 5 draws image 52 at the top left.
                MeteosCanvas.graphics.drawImage(MeteosCanvas.images[52], 0, 0, 20);
                return;
            case 3348:
                // Screen 13 widget 20: a black bar across the screen with centred text 208 and a
                // line along its bottom edge; it stays dirty and repaints every frame.
                if (activeEntities[20].isVisible()) {
                    short top = activeEntities[20].attrs[3];
                    short height = activeEntities[20].attrs[5];
                    int lineY = top + height - 1;
                    MeteosCanvas.setClip(0, 0, 240, 320);
                    MeteosCanvas.graphics.setColor(0);
                    MeteosCanvas.graphics.fillRect(0, top, 240, height);
                    BitmapFont.setLayout(512);
                    BitmapFont.letterSpacing = 3;
                    BitmapFont.drawMarkupText(MeteosCanvas.stringData, 208, 120, top + 1);
                    MeteosCanvas.setClip(0, 0, 240, 320);
                    MeteosCanvas.graphics.setColor(5827071);
                    MeteosCanvas.graphics.drawLine(0, lineY, 239, lineY);
                    focused.refresh();
                    return;
                }
                break;
            case 3355:
                // Screen 13 widget 27 drives updateDrag once per paint and keeps the level list
                // dirty so the animation goes on.
                updateDrag();
                activeEntities[16].refresh();
                return;
            case 3585:
                // Screen 14 widget 1 draws the scrolling credits.
                drawBuffer();
                return;
            case 4875: {
                BitmapFont.setLayout(512);
                // Screen 19 widget 11 draws its run-time text in the large font, centred at x 120
                // below the sum of two widgets' y positions.
                int y = activeEntities[11].attrs[3] + activeEntities[8].attrs[3] + 4;
                short id = activeEntities[11].attrs[9];
                BitmapFont.drawLargeText(texts[id], -1, 120, y);
                return;
            }
            case 5132: {
                // Screen 20 widget 12 draws image 6 plus the result's low nibble, at the painted
                // widget's absolute position.
                int item = Game.resultValue(13) & 0xF;
                MeteosCanvas.setClip(focused.sumAttrChain(2), focused.sumAttrChain(3), 20, 20);
                MeteosCanvas.graphics.drawImage(MeteosCanvas.images[item + 6], focused.sumAttrChain(2), focused.sumAttrChain(3), 20);
                break;
            }
            case 6914: {
                // Screen 27 widget 2 clears the bottom band from y 190 and, once panel 2 is fully
                // on screen, draws the visible picture entries.
                MeteosCanvas.fillScreenRect(0, 190, 240, drawHeight, 0);
                Widget panel = activeEntities[2];
                if (panel.attrs[3] > 320 - panel.attrs[5]) {
                    return;
                }
                MeteosCanvas.setClip(0, 190, 240, 130);
                if (lastVisible != firstVisible) {
                    int base = lastVisible << 1;
                    MeteosCanvas.graphics.drawImage(MeteosCanvas.images[89 + lastVisible * 3 + 1], positions[base], positions[base + 1] + 1, 20);
                }
                for (int i = firstVisible; i < 4; i++) {
                    int base = i << 1;
                    MeteosCanvas.graphics.drawImage(MeteosCanvas.images[89 + i * 3], positions[base], positions[base + 1] + 1, 20);
                }
                break;
            }
            default:
                break;
        }
    }

    private static void handleSoftEvent(int key) {
        switch (key) {
            case 2: {
                // Screen 0 widget 2: with no language chosen, the first two letters of
                // microedition.locale pick one from languageCodes; still unchosen goes to screen 3
                // with no back link, else screen 1.
                String locale = System.getProperty("microedition.locale");
                if (language == 6 && locale != null && locale.length() >= 2) {
                    String code = locale.substring(0, 2).toUpperCase();
                    for (byte i = 0; i < languageCodes.length; i++) {
                        if (code.equals(languageCodes[i])) {
                            language = i;
                            MeteosCanvas.loadStrings();
                            MeteosCanvas.syncSaveData(true);
                            break;
                        }
                    }
                }
                if (language == 6) {
                    closeScreen(3);
                    return;
                }
                openScreen(1);
                return;
            }
            case 258:
                // Screen 1: when its timer ends, dialog 0 opens and loading starts.
                openDialog(0);
                MeteosCanvas.startLoading(8, 1, 4);
                return;
            case 515:
                // Screen 2: when loading ends, the game state and screen set by the loading
                // request take over; in game state 1 the new screen's back link is set to screen
                // 6.
                MeteosCanvas.setGameState(MeteosCanvas.loadingState);
                closeScreen(MeteosCanvas.loadingScreen);
                if (MeteosCanvas.loadingState == 1) {
                    screens[pendingScreen][0].state = 6;
                    return;
                }
                break;
            case 1281:
                // Screen 5: widget 2 toggles at the end of each timer cycle, so it blinks.
                setFlag(2, !activeEntities[2].isVisible());
                return;
            case 5666:
                // These timers stop themselves at their end by clearing their own run flag.
                focused.setAttr(2, 0);
                return;
            case 6916:
            case 6917: {
                focused.setAttr(2, 0);
                Widget box = activeEntities[8];
                if (6916 == key) {
                    // Screen 27: the text box takes text 111 + half of characterIndex or text 115,
                    // then is sized and centred in the top 130 pixels.
                    box.setAttr(9, 111 + (Game.characterIndex >> 1));
                } else {
                    box.setAttr(9, 115);
                }
                box.layoutChild(0, 130);
                return;
            }
            case 6918:
                focused.setAttr(2, 0);
                return;
            case 6919:
                focused.setAttr(2, 0);
                // The last screen 27 timer also sets Game.pendingEvent to 1183.
                Game.pendingEvent = 1183;
                break;
            default:
                break;
        }
    }

    private static void handleChange(int key) {
        switch (key) {
            case 2:
                // Screen 0 timer: at step 1 loadAll(2) runs; screen 1 timer: at step 2 loadAll(4)
                // runs.
                if (targetIndex == 1) {
                    MeteosCanvas.loadAll(2);
                    return;
                }
                break;
            case 258:
                if (targetIndex == 2) {
                    MeteosCanvas.loadAll(4);
                    return;
                }
                break;
            case 515: {
                Widget progress = activeEntities[3];
                // Screen 2 progress: the loader returns how far it got; steps up to 5 count as-is,
                // images count from 6, and values from 129 continue after the images.
                int loaded = MeteosCanvas.loadNext(MeteosCanvas.loadingMask, targetIndex);
                progress.state = loaded;
                int step = loaded;
                if (loaded >= 129) {
                    step = 6 + MeteosCanvas.missingImages + step - 129 + 1;
                } else if (step > 5) {
                    step = 6 + MeteosCanvas.loadedImages;
                }
                // With 5 missing images, total is 16: loaded 3 gives a 45-pixel bar and 18%,
                // loaded 130 gives step 13, a 195-pixel bar and 81%.
                int total = 11 + MeteosCanvas.missingImages;
                int barWidth = step * 240 / total;
                activeEntities[1].setAttr(4, barWidth);
                int interval = total / 8;
                // Painting is skipped for steps that are not a multiple of total / 8, except the
                // first two calls and the final step, so with total 16 only even steps repaint.
                if (step != total && targetIndex >= 2 && step % interval != 0) {
                    skipPaint = true;
                }
                int percent = step * 100 / total;
                activeEntities[2].setText(MeteosCanvas.getString(6) + "  " + percent + '%');
                // The art image is the bank of widget 5 plus 2; while it is not loaded the art
                // stays hidden.
                int image = 32 + activeEntities[5].getAttr(150929417) - 30;
                if (MeteosCanvas.images[image] == null) {
                    setFlag(5, false);
                }
                resetClip();
                return;
            }
            case 3073:
                // Screen 12 timer: the crosshair and marker logic runs each step.
                updateSelection();
                return;
            case 3843:
                // Screen 15 widgets 7 and 6 blink: visible for 12 of every 14 ticks.
                setFlag(7, MeteosCanvas.tickCount % 14 <= 11);
                return;
            case 3844:
                setFlag(6, MeteosCanvas.tickCount % 14 <= 11);
                return;
            case 4870:
                // Screen 19: applies every menuLinks row for this step; after the last row, widget
                // 5 blinks, turning on at tick 2 and off at tick 0 of each 12.
                while (menuCursor < menuLinks.length && targetIndex == menuLinks[menuCursor][0]) {
                    setFlag(menuLinks[menuCursor][1], menuLinks[menuCursor][2] == 1);
                    menuCursor++;
                }
                if (menuCursor >= menuLinks.length) {
                    if (MeteosCanvas.tickCount % 12 == 2) {
                        setFlag(5, true);
                        return;
                    }
                    if (MeteosCanvas.tickCount % 12 == 0) {
                        setFlag(5, false);
                        return;
                    }
                }
                break;
            case 5129:
                while (hudCursor < hudLinks.length && targetIndex == hudLinks[hudCursor][0]) {
                    // Row 9 of hudLinks uses the live labelIndex; on level 2 widget 11 stays
                    // hidden at every step.
                    if (hudCursor == 9) {
                        setFlag(labelIndex, hudLinks[hudCursor][2] == 1);
                    } else {
                        setFlag(hudLinks[hudCursor][1], hudLinks[hudCursor][2] == 1);
                    }
                    if (Game.level == 2) {
                        setFlag(11, false);
                    }
                    hudCursor++;
                }
                if (hudCursor >= hudLinks.length) {
                    if (MeteosCanvas.tickCount % 12 == 2) {
                        setFlag(8, true);
                        return;
                    }
                    if (MeteosCanvas.tickCount % 12 == 0) {
                        setFlag(8, false);
                        return;
                    }
                }
                break;
            case 5386:
                while (scoreCursor < scoreLinks.length && targetIndex == scoreLinks[scoreCursor][0]) {
                    setFlag(scoreLinks[scoreCursor][1], scoreLinks[scoreCursor][2] == 1);
                    scoreCursor++;
                }
                // Screen 21 blinks widget 9 once six rows have been applied, even if more rows
                // remain.
                if (scoreCursor >= 6) {
                    if (MeteosCanvas.tickCount % 12 == 2) {
                        setFlag(9, true);
                        return;
                    }
                    if (MeteosCanvas.tickCount % 12 == 0) {
                        setFlag(9, false);
                    }
                }
                break;
            case 5633: {
                // Screen 22 result timer with last step N: steps 2 to N - 20 count the score up, N
                // - 20 shows the grade, N - 6 relights the stage slot, and N moves the pointer to
                // the next stage.
                int next = Game.stageIndex + 1;
                int countEnd = targetScreen - 20;
                int revealAt = targetScreen - 6;
                if (targetIndex == 2) {
                    MeteosCanvas.playTrack(5);
                }
                if (targetIndex < 2) {
                    activeEntities[32].setText("0");
                } else if (targetIndex <= countEnd) {
                    // The score is results[1] * (t - 2) / (countEnd - 2); with N 40 and t 11 that
                    // is half of results[1].
                    activeEntities[32].setText("" + Game.results[1] * (targetIndex - 2) / (countEnd - 2));
                }
                int kind = Game.levelData(Game.level, 6);
                Widget slot = activeEntities[21 + Game.stageIndex];
                if (targetIndex == countEnd) {
                    setFlag(28, true);
                    slot.setAttr(65290, 255);
                    slot.setAttr(65289, kind);
                    return;
                }
                if (targetIndex == revealAt) {
                    slot.setAttr(10, kind + 4);
                    setFlag(25 + Game.stageIndex, true);
                    setFlag(18 + Game.stageIndex, true);
                    return;
                }
                if (targetIndex > revealAt && targetIndex < targetScreen) {
                    return;
                }
                if (targetIndex >= targetScreen) {
                    if (Game.stageIndex < 2) {
                        int x = activeEntities[25 + next].getAttr(2);
                        activeEntities[24].setAttr(2, x);
                        setFlag(24, true);
                    }
                    // The pointer moves to x 60 * (next + 1), matching the slot positions set in
                    // switchView, and the timer stops itself.
                    setEntityAttr(17, 2, 60 * (next + 1));
                    setFlag(18 + Game.stageIndex, false);
                    setEntityAttr(1, 2, 0);
                    setFlag(13, false);
                    setFlag(12, true);
                    return;
                }
                break;
            }
            case 5666:
                // Screen 22 widget 34 takes its y from gradeIconY at each step.
                setEntityAttr(28, 3, gradeIconY[targetIndex]);
                return;
            case 6916: {
                Widget upper = screens[27][1];
                Widget lower = screens[27][2];
                // Screen 27: the upper panel slides down toward y 0 and the lower one up toward
                // the bottom edge, 8 pixels per step, each clamped at its end.
                if (upper.attrs[3] < 0) {
                    upper.setAttr(3, min(upper.attrs[3] + 8, 0));
                }
                short height = lower.attrs[5];
                if (lower.attrs[3] > 320 - height) {
                    lower.setAttr(3, max(lower.attrs[3] - 8, 320 - height));
                    return;
                }
                break;
            }
            case 6918:
                if (1 == targetIndex) {
                    // At step 1 the first picture entry drops out; at step 3 the next hidden entry
                    // widget shows and lastVisible moves on.
                    firstVisible++;
                    setFlag(3, false);
                    return;
                }
                if (3 == targetIndex) {
                    setFlag(9 + lastVisible, true);
                    lastVisible++;
                    return;
                }
                break;
            case 7171:
                // Screen 28: steps 91 to 101 draw clearPaint with |96 - step|, so the squares grow
                // to full size at 96 and shrink again; the text changes to 72 at step 96.
                if (targetIndex > 90 && targetIndex < 102) {
                    clearPaint(Math.abs(96 - targetIndex));
                    if (targetIndex == 96) {
                        activeEntities[2].setAttr(9, 72);
                    }
                    activeEntities[2].refresh();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * dialogTable holds three ints per dialog: the title text id for the menus path, the text id,
     * and the initial selection. For example, dialog 3 reads entries 9 to 11. In the menus
     * (gameState 1) the dialog lives on screen 4, and otherwise on screen 18. lastDialog records
     * the dialog for resolveDialog.
     */
    public static void openDialog(int dialog) {
        boolean inMenus = MeteosCanvas.gameState == 1;
        int pack = inMenus ? 1025 : 4623;
        int base = 3 * dialog;
        setGridAttr(pack, 9, dialogTable[base + 1]);
        Widget list = dialogList();
        selectedWidget = null;
        list.setSelected(dialogTable[base + 2]);
        int target;
        int key;
        int value;
        if (inMenus) {
            target = 1028;
            key = 9;
            value = dialogTable[base];
        } else {
            if (MeteosCanvas.startMode == 1) {
                setGridAttr(4624, 9, dialogTable[base + 1]);
                setGridAttr(4622, 9, dialog == 7 ? 147 : 154);
            }
            boolean showIcon = dialog == 3;
            Widget icon = screens[18][12];
            icon.setAttr(150929417, 30 + Game.worldIndex);
            icon.setAttr(262, showIcon ? 1 : 0);
            screens[18][13].setAttr(262, showIcon ? 1 : 0);
            target = 4610;
            key = 2;
            value = MeteosCanvas.startMode == 1 && showIcon ? -240 : 0;
        }
        setGridAttr(target, key, value);
        openScreen(inMenus ? 4 : 18);
        lastDialog = dialog;
    }

    public static Widget dialogList() {
        // Widget 2 of screen 4 in the menus, widget 4 of screen 18 otherwise; it is the same list
        // openDialog selects and resolveDialog reads.
        boolean inMenus = MeteosCanvas.gameState == 1;
        int screen = inMenus ? 4 : 18;
        return screens[screen][inMenus ? 2 : 4];
    }

    /**
     * Resolves the confirmation dialog that openDialog opened, according to lastDialog. Choice 0 is
     * the first answer. Nothing happens unless a confirm key is pressed.
     */
    private static void resolveDialog() {
        // Returns with nothing done unless a confirm key is pressed.
        MeteosCanvas.collectGarbage();
        if (!MeteosCanvas.inputPressed(0x40410)) {
            return;
        }
        int choice = dialogList().selectedIndex();
        // Dialog 7: answer 0 restarts the level, any other answer loads screen 6.
        if (7 == lastDialog) {
            if (0 == choice) {
                Game.startLevel();
            } else {
                MeteosCanvas.startLoading(8, 1, 6);
            }
        }
        if (1 == lastDialog) {
            if (0 == choice) {
                Game.abandonLevel();
                MeteosCanvas.startLoading(8, 1, 6);
                return;
            }
            returnToPrevious();
            return;
        }
        if (2 == lastDialog) {
            if (0 == choice) {
                MeteosCanvas.running = false;
                return;
            }
            returnToPrevious();
            return;
        }
        if (3 == lastDialog) {
            // Dialog 3: answer 0 restarts; otherwise the challenge type picks the next step.
            if (0 == choice) {
                Game.startLevel();
                return;
            }
            if (Game.challengeType() == 2) {
                Game.setupLevel(22);
                return;
            }
            if (Game.challengeType() == 0) {
                MeteosCanvas.startLoading(8, 1, 12);
                return;
            }
            if (Game.challengeType() == 1) {
                MeteosCanvas.startLoading(8, 1, 13);
                return;
            }
        } else if (6 == lastDialog) {
            if (0 == choice) {
                Game.startLevel();
                MeteosCanvas.syncSaveData(false);
                return;
            }
            returnToPrevious();
        } else if (11 == lastDialog) {
            if (0 == choice) {
                Game.startLevel();
                Game.retryRequested = true;
                MeteosCanvas.syncSaveData(false);
                MeteosCanvas.playTrack(MeteosCanvas.levelTrack(Game.level));
                return;
            }
            Game.resumeGame();
        } else if (lastDialog == 0) {
            // Dialog 0: answer 1 mutes, otherwise a muted volume is set to 2; then screen 5 opens.
            if (choice == 1) {
                MeteosCanvas.volumeLevel = 0;
            } else if (MeteosCanvas.volumeLevel == 0) {
                MeteosCanvas.volumeLevel = 2;
            }
            closeScreen(5);
        } else if (lastDialog == 4) {
            // Dialog 4: answer 0 sets vibrateOff and clears bit 0 of optionFlags, answer 1 does
            // the opposite; then play starts in game state 2.
            if (0 == choice) {
                Game.vibrateOff = true;
                Game.optionFlags -= Game.optionFlags & 1;
            } else {
                Game.vibrateOff = false;
                Game.optionFlags |= 1;
            }
            MeteosCanvas.syncSaveData(true);
            MeteosCanvas.startMode = 0;
            MeteosCanvas.setGameState(2);
            MeteosCanvas.subState = 1;
        } else if (lastDialog == 5) {
            if (0 == choice) {
                Game.progressFlags = 0;
                MeteosCanvas.expertMode = 0;
                Game.tutorialSeen = false;
                // Dialog 5: the save data is deleted, and the language is kept across the delete.
                int savedLanguage = language;
                MeteosCanvas.deleteSaveData();
                colors[9] = backgroundColor;
                language = savedLanguage;
            }
            returnToPrevious();
        } else if (lastDialog == 8) {
            if (0 == choice) {
                Game.abandonLevel();
                MeteosCanvas.startLoading(8, 1, 12);
                return;
            }
            returnToPrevious();
        } else if (lastDialog == 10) {
            if (0 == choice) {
                MeteosCanvas.startLoading(8, 1, 8);
                return;
            }
            returnToPrevious();
        } else if (lastDialog == 12) {
            if (0 == choice) {
                // Dialog 12: answer 0 skips the tutorial messages; play resumes either way.
                Game.messageIndex = Game.tutorialMessages.length;
                Game.skipTutorial();
                Game.tutorialSkipped = true;
            }
            Game.resumeGame();
        } else if (lastDialog == 9) {
            if (0 == choice) {
                MeteosCanvas.startLoading(8, 1, 13);
                return;
            }
            returnToPrevious();
        } else if (13 == lastDialog) {
            if (0 == choice) {
                // Dialog 13: answer 0 keeps the exit link and stops the run; any other answer
                // clears the link and returns.
                GloftMTOS.exitLinkEnabled = true;
                MeteosCanvas.running = false;
                return;
            }
            GloftMTOS.exitLinkEnabled = false;
            GloftMTOS.exitLink = "";
            MeteosCanvas.running = true;
            returnToPrevious();
        }
    }

    private static void clearBuffers() {
        // Drops the credits buffers created by renderToBuffer.
        backGraphics = null;
        backBuffer = null;
        wrappedLines = null;
    }

    private static void renderToBuffer() {
        // Screen 14 credits: the area of widget 1 gets an image of its size, and text 36 is split
        // into lines for drawBuffer.
        Widget area = screens[14][1];
        int top = area.getAttr(3);
        int left = area.getAttr(2);
        int width = area.getAttr(4);
        int height = area.getAttr(5);
        int padded = height + 10;
        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();
        scrollOffset = 0;
        short start = MeteosCanvas.stringOffsets[36];
        short end = MeteosCanvas.stringOffsets[37];
        // leading blank lines so the credits scroll in from below
        int blankLines = padded >> 4;
        byte[] text = new byte[end - start + blankLines];
        System.arraycopy(MeteosCanvas.stringData, start, text, blankLines, end - start);
        lineCount = 0;
        for (int i = 0; i < blankLines; i++) {
            text[i] = 94;
        }
        // Every '^' (94) ends a line, counting the blank lines; text after the last '^' gets no
        // row.
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 94) {
                lineCount++;
            }
        }
        wrappedLines = new byte[lineCount][];
        byte[] line = new byte[48];
        int lineStart = 0;
        int length = 0;
        int row = 0;
        for (int i = 0; i < text.length; i++) {
            int continued = 0;
            if (text[i] == 94) {
                if (length > 0) {
                    // A line starting with '~' (126) that does not end with it gets one added, and
                    // the next line starts with the same first two bytes, so the prefix carries
                    // over to it.
                    if (line[0] == 126 && line[length - 1] != 126) {
                        line[length] = 126;
                        length++;
                        continued = 1;
                    }
                    wrappedLines[row] = new byte[length];
                    System.arraycopy(line, 0, wrappedLines[row], 0, length);
                }
                row++;
                length = continued != 0 ? 2 : 0;
                lineStart = i + 1 - length;
            } else {
                line[i - lineStart] = text[i];
                length++;
            }
        }
        scrollOffset = 0;
        Graphics saved = MeteosCanvas.graphics;
        // Drawing goes into the buffer, translated so that screen coordinates inside the area land
        // at the image's origin; the screen graphics are put back after.
        MeteosCanvas.graphics = backGraphics;
        MeteosCanvas.graphics.translate(-left, -top);
        MeteosCanvas.setClip(0, 0, 240, 320);
        MeteosCanvas.graphics.setColor(11752873);
        MeteosCanvas.graphics.fillRect(0, 0, 240, 320);
        drawBackground();
        MeteosCanvas.graphics.translate(left, top);
        MeteosCanvas.graphics = saved;
    }

    private static void drawBuffer() {
        Widget area = screens[14][1];
        int top = area.getAttr(3);
        int left = area.getAttr(2);
        int height = area.getAttr(5);
        MeteosCanvas.setClip(0, 0, 240, 320);
        MeteosCanvas.graphics.drawImage(backBuffer, left, top, 0);
        // Lines are 10 pixels apart: with scrollOffset 37 the first line is 3, drawn at top + 3;
        // the last is first + height / 10 - 3.
        int first = scrollOffset / 10;
        int last = first + height / 10 - 3;
        int y = top + 10 - scrollOffset % 10;
        for (int i = first; i <= last; i++) {
            // Line indexes wrap by lineCount, so the credits loop; empty lines are skipped but
            // still take their 10 pixels.
            if (wrappedLines[i % lineCount] != null) {
                BitmapFont.setLayout(512);
                BitmapFont.drawMarkupText(wrappedLines[i % lineCount], -1, 120, y + 5);
            }
            y += 10;
        }
        // Scrolls 2 pixels per call and keeps the widget dirty so it repaints every frame.
        scrollOffset += 2;
        focused.refresh();
    }
}
