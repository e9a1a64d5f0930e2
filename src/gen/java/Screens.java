import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes /17, the interface screens read by Widget.loadScreens: an int (unused), a byte count and
 * the palette ints (index 0 and 1 mean "do not draw"), a byte count and the key masks of the
 * link categories, a short screen count (29), then per screen a short size, a byte widget count
 * and per widget a byte attr count and its attrs (shorts).
 *
 * attrs[0] is parent << 8 | type; [1] the initial state; [2..5] x, y, w, h relative to the parent;
 * [6] flags (bit 0 visible, bit 2 drawn by Widget.drawCustom, high byte the dirty layer);
 * [7], [8] fill and border palette index; the rest depends on the type (see the helpers below).
 * A frame (5) or list (7) paints the contiguous children attrs[9] = count << 8 | first, and only
 * the root's own children tick as timers. Indices the code names are noted; unnamed gaps are
 * filled with inert stopped timers. Banks of sprite widgets (type 4) are listed in the report.
 */
public class Screens
{
    // palette: 0/1 none, 2 black, 3 white, 4 navy, 5 blue, 6 (copied to 9 once special mode is
    // seen), 7 highlight border (Widget.drawTransition swaps 15990703 and 5827070), 8 light blue,
    // 9 title colour (Widget.backgroundColor), 10 selected row, 11 gold
    static final int[] COLORS = {1, 1, 0x000000, 0xFFFFFF, 0x14213D, 0x2E4A7D, 0xA5C8FF, 15990703,
        0x7FA7D9, 16754342, 0x203050, 0xFFD040};
    // link categories, by MeteosCanvas.keyMap bit: 0 right (-4, '6'), 1 up (-1, '2'), 2 left (-3,
    // '4'), 3 down (-2, '8'), 4 confirm (fire, '5', left soft), 5 back (right soft). Widget.setLink
    // looks up 516 and 2049 exactly.
    static final int[] MASKS = {0x801, 0x82, 0x204, 0x2008, 0x40410, 0x20000};

    // text style bits: colour code 0..15, alignment, vertical alignment, font, source, typewriter
    static final int CEN = 16, RGT = 32, VC = 64, VB = 128, F1 = 256, TX = 1024, TW = 2048, LAYOUT = 4096;
    // sprite attrs[10]: a fixed frame number, or LOOP (animation, looping), HOLD | LOOP (animation,
    // stops on its last frame); HOLD | frame keeps the hold flag for when the code animates it
    static final int LOOP = 0xFF, HOLD = 0x100;

    /**
     * The screen being built. w holds each widget's attrs by index, top is one past the highest
     * index used, and out is the /17 stream. begin resets w and top; end writes them out.
     */
    static short[][] w;
    static int top;
    static DataOutputStream out;

    static void put(int i, int... a)
    {
        // Each index may be set once per screen. A second put throws, and because /17 is opened
        // only after every screen is built, no partial file is left.
        if (w[i] != null) {
            throw new IllegalStateException("widget " + i + " twice");
        }
        w[i] = new short[a.length];
        for (int k = 0; k < a.length; k++) {
            // Attrs are cast to short, so values above 32767 keep their 16 bits: 0xFF08 becomes
            // -248 and is written back as FF 08.
            w[i][k] = (short) a[k];
        }
        // end writes widgets 0..top - 1, so the highest index sets the count. Indices must be
        // 0..127, the size begin gives w.
        top = Math.max(top, i + 1);
    }

    static int head(int p, int type)
    {
        // The parent is masked to a byte, so the root's -1 becomes 0xFF and its header is 0xFF05.
        return (p & 0xFF) << 8 | type;
    }

    /** Frame (5): children first .. first + count - 1. */
    static void F(int i, int p, int x, int y, int ww, int h, int f, int fill, int line, int first, int count)
    {
        // The root (p < 0) starts in state -1, other frames in 0. count and first must each fit a
        // byte: count 8 and first 1 give 0x801.
        put(i, head(p, 5), p < 0 ? -1 : 0, x, y, ww, h, f, fill, line, count << 8 | first);
    }

    /** Shape (2): kind 0 border, 1 fill, 2 fill and border, 5 top line, 6 left line, 11 outline. */
    static void R(int i, int p, int x, int y, int ww, int h, int f, int fill, int line, int kind)
    {
        put(i, head(p, 2), 0, x, y, ww, h, f, fill, line, kind);
    }

    /**
     * Text (3): id is a string id, or with TX a slot of Widget.texts. [10] font << 12 | align << 8
     * | colour, [11] valign << 12 | inset << 8 | spacing, [12] space << 8 | typewriter << 4 |
     * source, [13] line height << 8 | gap.
     */
    static void T(int i, int p, int x, int y, int ww, int h, int f, int id, int st)
    {
        // Style bits: colour 0..3, align 4..5, valign 6..7, font 8..9, source bit 10, typewriter
        // bit 11, LAYOUT bit 12.
        int font = (st >> 8) & 3;
        // Worked: CEN | F1 gives font 1, align 1 and colour 0, so [10] = 0x1100.
        int a10 = font << 12 | ((st >> 4) & 3) << 8 | (st & 15);
        // Font 0 gets space 3 and line height 10; any other font gets 5 and 18.
        int a11 = ((st >> 6) & 3) << 12, a12 = (font == 0 ? 3 : 5) << 8 | ((st >> 11) & 1) << 4 | ((st >> 10) & 1);
        int a13 = (font == 0 ? 10 : 18) << 8;
        if ((st & LAYOUT) != 0) {
            // Widget.layoutChild reads the line height from the inset nibble of [11]
            a11 = 2 << 12 | 10 << 8;
            a13 = 0;
        }
        // Fill and border are always 0, one of the palette's "do not draw" entries.
        put(i, head(p, 3), 0, x, y, ww, h, f, 0, 0, id, a10, a11, a12, a13);
    }

    /** Sprite (4): [9] bank << 8 | animation, [10] frame (see LOOP, HOLD), [11] dy, [12] dx. */
    static void H(int i, int p, int x, int y, int ww, int h, int f, int bank, int anim, int a10)
    {
        // Sprites start in state -1, and dy and dx are always 0 here.
        put(i, head(p, 4), -1, x, y, ww, h, f, 0, 0, bank << 8 | anim, a10, 0, 0);
    }

    /** Timer (6), always a child of the root: [2] running, [3] count << 8 | next timer (-1 none). */
    static void C(int i, int run, int count, int next)
    {
        // Parent is always 0, the root. A next of -1 is stored as 0xFF. Worked: C(4, 1, 20, 6)
        // gives [3] = 0x1406.
        put(i, head(0, 6), 0, run, count << 8 | (next & 0xFF));
    }

    /**
     * List (7): children first .. first + count - 1, [10] item count << 8 | first item, [11]
     * highlight child << 8 | selection, [12], [13] the scroll last applied.
     */
    static void L(int i, int p, int x, int y, int ww, int h, int first, int count, int base, int items, int hl)
    {
        // [6] is 1, visible. Items base..base + items - 1 must exist, and the last-applied scroll
        // starts at 0, 0.
        put(i, head(p, 7), 0, x, y, ww, h, 1, 0, 0, count << 8 | first, items << 8 | base, hl << 8, 0, 0);
    }

    static int link(int cat, int target)
    {
        // cat is the MASKS index: 0 right, 1 up, 2 left, 3 down, 4 confirm. A negative target
        // gives -1 whatever the category.
        return target < 0 ? -1 : cat << 8 | target;
    }

    /**
     * Item (8) of a list, never painted: [1] state, [2] 1 enabled, [3], [4] where the list's
     * highlight goes, [5] the list's scroll x, [7] its caption, [8..11] the selection it moves to
     * on right, up, left, down, [12] a screen a confirm key opens.
     */
    static void item(int i, int state, int cap, int hx, int hy, int sx, int r, int u, int l, int d, int screen)
    {
        // Header 0xFF08 is parent byte 0xFF, type 8. [2] is always 1 and [6] 0; [8..12] use
        // categories 0..4 in MASKS order.
        put(i, 0xFF08, state, 1, hx, hy, sx, 0, cap, link(0, r), link(1, u), link(2, l), link(3, d), link(4, screen));
    }

    static void I(int i, int cap, int hx, int hy, int r, int u, int l, int d)
    {
        item(i, 0, cap, hx, hy, 0, r, u, l, d, -1);
    }

    /**
     * A vertical list of n rows step pixels apart, its children first .. first + count - 1: the
     * highlight frame hl (with its blinking border hlc), items item0 .. (captions capFirst ..,
     * made by the caller) that wrap up and down; jumps[k] > 0 is the screen row k opens.
     */
    static void menu(int list, int p, int x, int y, int ww, int step, int first, int count, int hl, int hlc,
        int item0, int capFirst, int n, int... jumps)
    {
        // The highlight frame and border are step - 2 tall, leaving 2 px between rows.
        L(list, p, x, y, ww, step * n, first, count, item0, n, hl);
        // first and count must cover hl and the captions but not the items. Worked with screen 3:
        // first 9, count 7 paints 9..15, which is hl 9 and captions 10..15; items 17..22 stay
        // outside.
        F(hl, list, 0, 0, ww, step - 2, 1, 10, 0, hlc, 1);
        R(hlc, hl, 0, 0, ww, step - 2, 1, 0, 7, 0);
        for (int k = 0; k < n; k++) {
            // A jump of 0, or a missing one, opens no screen, so screen 0 cannot be a target.
            int jump = k < jumps.length && jumps[k] > 0 ? jumps[k] : -1;
            // Up and down wrap: with n = 6, row 0 goes up to 5 and row 5 down to 0. Left and right
            // lead nowhere.
            item(item0 + k, 0, capFirst + k, 0, k * step, 0, -1, (k + n - 1) % n, -1, (k + 1) % n, jump);
        }
    }

    /**
     * A value chooser: list `list` ww wide shows one of its captions (string ids) at a time, the
     * others wait beside it and its items scroll them in (left and right, wrapping or not).
     */
    static void strip(int list, int p, int x, int y, int ww, int cap0, int item0, boolean wrap, int... ids)
    {
        int n = ids.length;
        L(list, p, x, y, ww, 14, cap0, n, item0, n, 255);
        for (int k = 0; k < n; k++) {
            // Caption k waits at x k * ww, and its item scrolls the list by -k * ww. With ww 104,
            // caption 2 sits at 208 and its item scrolls -208.
            T(cap0 + k, list, k * ww, 2, ww, 12, 1, ids[k], CEN);
            // Without wrap, the first item has no left link and the last no right link.
            int l = k > 0 ? k - 1 : wrap ? n - 1 : -1, r = k < n - 1 ? k + 1 : wrap ? 0 : -1;
            item(item0 + k, 0, cap0 + k, 0, 0, -k * ww, r, -1, l, -1, -1);
        }
    }

    static void title(int i, int id)
    {
        T(i, 0, 0, 6, 240, 18, 1, id, CEN | F1);
    }

    static void footL(int i, int p, int y)
    {
        T(i, p, 4, y, 100, 12, 1, 4, 0); // "Select"
    }

    static void footR(int i, int p, int y)
    {
        T(i, p, 136, y, 100, 12, 1, 5, RGT); // "Back"
    }

    static void begin()
    {
        w = new short[128][];
        top = 0;
    }

    static void end() throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Widget count as a byte, then each widget as a byte attr count and its shorts.
        d.writeByte(top);
        for (int i = 0; i < top; i++) {
            // A gap becomes a stopped timer: header 0xFF06, [2] 0, and [3] all ones, so next is
            // 0xFF, the same "none" C writes for -1.
            short[] a = w[i] != null ? w[i] : new short[] {(short) 0xFF06, 0, 0, -1}; // inert
            d.writeByte(a.length);
            for (int k = 0; k < a.length; k++) {
                d.writeShort(a[k]);
            }
        }
        // The size must come first, which is why the screen is built in b and copied afterwards.
        out.writeShort(b.size());
        b.writeTo(out);
    }

    public static void write(File dir)
    {
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            out = new DataOutputStream(file);
            out.writeInt(17);
            out.writeByte(COLORS.length);
            for (int c : COLORS) {
                out.writeInt(c);
            }
            out.writeByte(MASKS.length);
            for (int m : MASKS) {
                out.writeInt(m);
            }
            // This must equal the number of begin/end pairs in screens(), 29 (0..28); screens are
            // known only by position.
            out.writeShort(29);
            screens();
            // The file is opened only after every screen is built.
            FileOutputStream f = new FileOutputStream(new File(dir, "17"));
            file.writeTo(f);
            f.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void screens() throws IOException
    {
        // 0 boot splash: strings load at step 1 of timer 2, so no text here; soft event 2 asks
        // for the language or opens screen 1. Sprite 1 ending (handleCommand 1) starts 2 again.
        begin();
        // Root: 240 x 320, state -1, fill 2. first and count give the widgets it paints, here
        // 1..2.
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 2);
        H(1, 0, 88, 128, 64, 64, 1, 47, 0, HOLD | LOOP); // logo animation
        C(2, 1, 25, -1); // 2 s; step 1 loads the strings
        end();

        // 1 second splash: timer 2 loads sounds and levels at step 2, then soft event 258
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 3);
        T(1, 0, 0, 140, 240, 12, 1, 1, CEN);
        C(2, 1, 25, -1);
        T(3, 0, 0, 160, 240, 12, 1, 2, CEN);
        end();

        // 2 loading: timer 3 runs to 133 (set on entry), bar 1 grows to 240, text 2 shows the
        // percentage, 4 and sprite 5 (bank 37 or 30 + theme) before a level
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 6); // background (drawCustom 512)
        R(1, 0, 0, 296, 1, 6, 1, 11, 0, 1); // bar
        T(2, 0, 0, 280, 240, 12, 1, 0, CEN | TX); // "Loading  42%", texts[0]
        C(3, 1, 133, -1);
        T(4, 0, 0, 200, 240, 18, 0, 7, CEN | F1); // "Get ready!"
        H(5, 0, 70, 70, 100, 100, 1, 37, 0, 0); // planet
        R(6, 0, 0, 295, 240, 8, 1, 0, 8, 11); // bar outline
        end();

        // 3 language: list 4 (six languages), 8 "Back" shown when opened from the options
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 8); // background (768)
        title(1, 11);
        footL(2, 0, 306);
        menu(4, 0, 40, 60, 160, 24, 9, 7, 9, 23, 17, 10, 6);
        footR(8, 0, 306);
        for (int k = 0; k < 6; k++) {
            T(10 + k, 4, 13, k * 24 + 2, 140, 18, 1, new int[] {54, 55, 56, 59, 60, 61}[k], F1); // captions
        }
        end();

        // 4 dialog in the menus (Widget.openDialog): 1 text, 2 yes/no list, 4 title
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 5, 2); // background (1024)
        T(1, 5, 6, 30, 208, 70, 1, 83, CEN | VC); // question
        L(2, 5, 20, 110, 180, 24, 8, 3, 11, 2, 8); // answers
        T(4, 5, 0, 6, 220, 18, 1, 53, CEN | F1); // title
        F(5, 0, 10, 90, 220, 150, 1, 4, 8, 1, 4); // box
        footL(6, 0, 306);
        dialogAnswers(8, 2, 11);
        end();

        // 5 title: drawCustom 1280 draws image 52; timer 1 blinks text 2 (soft event 1281)
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 2);
        C(1, 1, 6, -1);
        T(2, 0, 0, 290, 240, 12, 1, 3, CEN); // "Press any key"
        end();

        // 6 main menu: list 8, items 22..29 (24 special, 25 links may hide), 7 description,
        // 32 planet (the selection sprite), 37 progress, 46 and 53 "new" badges
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 8);
        R(1, 0, 0, 0, 240, 320, 5, 0, 0, 1); // background (1537)
        title(2, 8);
        footL(3, 0, 306);
        F(4, 0, 0, 0, 240, 320, 1, 0, 0, 32, 6); // holds 32..37
        T(7, 0, 8, 262, 224, 30, 1, 121, TW); // description 121 + item
        // Row jumps: timed 8, special 13, options 7, help 16, credits 14; story, links and exit
        // open none. Children 9..17 are hl 9 and captions 10..17; items 22..29 and border 18 are
        // outside.
        menu(8, 0, 20, 64, 200, 21, 9, 9, 9, 18, 22, 10, 8, 0, 8, 13, 0, 7, 16, 14); // step = 18 + 3
        T(10, 8, 13, 0, 180, 18, 1, 15, F1); // Story
        T(11, 8, 13, 21, 180, 18, 1, 17, F1); // Timed levels
        F(12, 8, 0, 42, 200, 18, 1, 0, 0, 45, 2); // Special levels (45, 46)
        F(13, 8, 0, 63, 200, 18, 1, 0, 0, 52, 2); // Links (52, 53)
        T(14, 8, 13, 84, 180, 18, 1, 12, F1); // Options
        T(15, 8, 13, 105, 180, 18, 1, 20, F1); // Help
        T(16, 8, 13, 126, 180, 18, 1, 29, F1); // Credits
        T(17, 8, 13, 147, 180, 18, 1, 30, F1); // Exit
        H(32, 4, 192, 14, 44, 44, 1, 30, 1, LOOP); // planet, bank made 30..36 on each move
        T(37, 4, 0, 28, 240, 12, 1, 1, CEN | TX); // "Story  42%", texts[1]
        T(45, 12, 13, 0, 150, 18, 1, 18, F1);
        H(46, 12, 176, 2, 20, 14, 0, 46, 0, 24); // "new" while gameMode is 1
        T(52, 13, 13, 0, 150, 18, 1, 19, F1);
        H(53, 13, 176, 2, 20, 14, 0, 46, 0, 24); // "new" until the links are seen
        end();

        // 7 options: list 9 (volume, difficulty, move hints, tips, language, reset), value lists
        // 48, 34 (items 41..43, links rewritten by switchView 1792), 64, 76; 6 prompt, 8 text
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 9); // background (1792)
        title(1, 12);
        footL(2, 0, 306);
        footR(3, 0, 306);
        T(6, 0, 0, 290, 240, 12, 0, 51, CEN); // "Press 5 to select", items 4 and 5
        T(8, 0, 8, 250, 224, 30, 1, 129, TW); // description 129 + item
        menu(9, 0, 8, 40, 224, 32, 10, 7, 10, 17, 18, 11, 6, 0, 0, 0, 0, 3);
        F(11, 9, 0, 0, 224, 30, 1, 0, 0, 47, 2); // volume row
        F(12, 9, 0, 32, 224, 30, 1, 0, 0, 33, 2); // difficulty row
        F(13, 9, 0, 64, 224, 30, 1, 0, 0, 63, 2); // move hints row
        F(14, 9, 0, 96, 224, 30, 1, 0, 0, 75, 2); // tips row
        T(15, 9, 13, 138, 200, 12, 1, 11, 0); // Language (opens screen 3)
        T(16, 9, 13, 170, 200, 12, 1, 39, 0); // Reset data (dialog 5)
        T(33, 12, 13, 10, 96, 12, 1, 32, 0);
        strip(34, 12, 116, 8, 104, 38, 41, false, 45, 47, 49); // Game.settingIndex
        // These lines must follow strip, which writes items 41..43. In item attrs, [8] is the
        // right link and [10] the left. strip left 41's left, 42's right as 2, and 43's right all
        // at -1 or 2.
        w[41][10] = (short) link(2, 1); // left: 1, or 2 once unlocked (setLink 516)
        w[42][8] = (short) link(0, 0); // right: 0, or 2 once unlocked (setLink 2049)
        w[43][8] = (short) link(0, 0);
        T(47, 11, 13, 10, 96, 12, 1, 31, 0);
        strip(48, 11, 116, 8, 104, 49, 53, false, 41, 42, 43, 44); // MeteosCanvas.volumeLevel
        T(63, 13, 13, 10, 96, 12, 1, 37, 0);
        strip(64, 13, 116, 8, 104, 65, 67, true, 50, 41); // move hints: 0 on, 1 off
        T(75, 14, 13, 10, 96, 12, 1, 38, 0);
        strip(76, 14, 116, 8, 104, 77, 79, true, 50, 41); // tips: 0 on, 1 off (optionFlags bit 0)
        end();

        // 8 timed levels: list 15 of eight cells 18..25 (drawCustom 2066..2073 draws image 56),
        // 16 planet, 17 name, 36/38/40 records, 43 difficulty bar (7 px a unit)
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 17); // background (2048)
        title(1, 17);
        footL(2, 0, 306);
        footR(3, 0, 306);
        F(4, 0, 96, 130, 140, 120, 1, 4, 8, 27, 17); // record box
        // Children 18..26 are the eight cells and highlight 26; items 44..51.
        L(15, 0, 10, 36, 220, 60, 18, 9, 44, 8, 26);
        H(16, 0, 24, 140, 56, 56, 1, 30, 0, 0);
        T(17, 0, 0, 104, 240, 18, 1, 21, CEN | F1); // planet name 21 + level
        for (int k = 0; k < 8; k++) {
            int x = 20 + 52 * (k % 4), y = 6 + 28 * (k / 4);
            R(18 + k, 15, x, y, 20, 20, 5, 0, 0, 1); // cell k of image 56
            // Cells form a 4 x 2 grid. Right and left wrap within a row (k = 3 goes right to 0);
            // up and down both switch rows through (k + 4) % 8. The highlight sits 2 px up and
            // left of the 20 px cell, matching its 24 px size.
            I(44 + k, 18 + k, x - 2, y - 2, k % 4 == 3 ? k - 3 : k + 1, (k + 4) % 8, k % 4 == 0 ? k + 3 : k - 1, (k + 4) % 8);
        }
        R(26, 15, 18, 4, 24, 24, 1, 0, 7, 0); // highlight
        T(27, 4, 6, 4, 128, 12, 1, 32, 0); // Difficulty
        R(28, 4, 6, 18, 58, 8, 1, 0, 8, 11);
        T(36, 4, 6, 44, 128, 12, 1, 5, TX); // record 0
        T(37, 4, 6, 32, 128, 12, 1, 62, 0);
        T(38, 4, 6, 72, 128, 12, 1, 6, TX); // record 4
        T(39, 4, 6, 60, 128, 12, 1, 63, 0);
        T(40, 4, 6, 100, 128, 12, 1, 7, TX); // record 1, mm:ss:cc
        T(41, 4, 6, 88, 128, 12, 1, 64, 0);
        R(43, 4, 7, 19, 0, 6, 1, 11, 0, 1); // bar
        end();

        // 9 normal or expert play (once the story is cleared): list 4 sets expertMode, text 3,
        // 18 the selection sprite
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 6); // background (2304)
        title(1, 73);
        footL(2, 0, 306);
        T(3, 0, 10, 200, 220, 30, 1, 109, CEN); // 109 or 110
        menu(4, 0, 40, 130, 160, 24, 7, 3, 7, 12, 10, 8, 2);
        footR(5, 0, 306);
        F(6, 0, 0, 0, 240, 320, 1, 0, 0, 18, 1);
        T(8, 4, 13, 2, 140, 18, 1, 116, F1); // Normal
        T(9, 4, 13, 26, 140, 18, 1, 67, F1); // Expert
        H(18, 6, 90, 50, 60, 60, 1, 30, 1, LOOP);
        end();

        // 10 first story start: list 8 chooses Game.settingIndex (starts on 1)
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 8); // background (2560)
        title(1, 32);
        T(2, 0, 10, 40, 220, 40, 1, 220, CEN);
        footL(3, 0, 306);
        footR(4, 0, 306);
        menu(8, 0, 40, 120, 160, 24, 9, 3, 9, 14, 12, 10, 2);
        T(10, 8, 13, 2, 140, 18, 1, 221, F1); // Easy
        T(11, 8, 13, 26, 140, 18, 1, 116, F1); // Normal
        end();

        // 11 not used by the code
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 0, 0);
        end();

        // 12 story map. Timer 1 runs updateSelection. List 10 (the band 29..243) holds the worlds
        // 14..21 (items 65..72), names 24..31, marker 32, cursor lines 33/34 and frame 35 (layer 2:
        // 32 draws only in the third dirty rectangle). Bottom: planet 12, list 13 of stages (items
        // 59..61) with labels 48..50, slots 51..53, highlight 54 (shown while choosing), new-level
        // marker 55, grades 56..58. Arrows 44..47 (worlds), 63/64 (stages).
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 4, 0, 1, 11);
        C(1, 1, 10, -1);
        T(2, 0, 8, 6, 160, 18, 1, 15, F1);
        footL(3, 0, 306);
        footR(4, 0, 306);
        F(5, 0, 0, 29, 240, 214, 1, 2, 0, 0, 0); // band
        F(6, 0, 0, 243, 240, 62, 1, 4, 8, 12, 2); // bottom box
        T(7, 0, 170, 8, 66, 12, 1, 2, RGT | TX); // progress %, texts[2]
        F(8, 0, 0, 29, 240, 214, 1, 0, 0, 44, 4);
        F(9, 0, 0, 243, 240, 62, 1, 0, 0, 63, 2);
        // Children 14..35. Indices 22 and 23 are gaps that end fills with inert timers.
        L(10, 0, 0, 29, 240, 214, 14, 22, 65, 8, 255);
        H(12, 6, 4, 6, 48, 48, 1, 30, 0, 0);
        L(13, 6, 56, 2, 180, 58, 48, 11, 59, 3, 54);
        int[] wx = {16, 72, 128, 184, 184, 128, 72, 16}, wy = {24, 56, 24, 56, 120, 152, 120, 152};
        // Worlds zigzag over two rows; -1 means no move that way.
        int[][] wl = {{1, -1, -1, 7}, {2, -1, 0, 6}, {3, -1, 1, 5}, {-1, -1, 2, 4}, {-1, 3, 5, -1},
            {4, 2, 6, -1}, {5, 1, 7, -1}, {6, 0, -1, -1}}; // right, up, left, down
        for (int k = 0; k < 8; k++) {
            H(14 + k, 10, wx[k], wy[k], 32, 32, 1, 46, 0, 39); // world (bank 48/46 set by code)
            T(24 + k, 10, 0, 186, 240, 12, 0, 21 + k, CEN); // its name
            I(65 + k, 14 + k, 0, 0, wl[k][0], wl[k][1], wl[k][2], wl[k][3]);
        }
        // Flags 0x200: not visible, dirty layer 2. Widgets 33..35 add bit 0, visible.
        H(32, 10, 0, 0, 40, 40, 0x200, 46, 19, LOOP); // marker: animations 19, 17, 22
        R(33, 10, 0, -1, 240, 1, 0x201, 0, 7, 5); // horizontal line
        R(34, 10, -1, 0, 1, 214, 0x201, 0, 7, 6); // vertical line
        R(35, 10, 0, 0, 240, 214, 0x201, 0, 8, 11); // cursor: the band outline
        H(44, 8, 116, 0, 8, 8, 0, 46, 0, 20); // up
        H(45, 8, 116, 206, 8, 8, 0, 46, 0, 21); // down
        H(46, 8, 0, 103, 8, 8, 0, 46, 0, 22); // left
        H(47, 8, 232, 103, 8, 8, 0, 46, 0, 23); // right
        for (int k = 0; k < 3; k++) {
            T(48 + k, 13, 58 * k, 36, 58, 10, 1, 164, CEN); // level type 164 + mode
            H(51 + k, 13, 13 + 58 * k, 2, 32, 32, 1, 44, 0, 4); // stage icon
            H(56 + k, 13, 45 + 58 * k, 2, 12, 12, 0, 44, 0, 14); // grade
            I(59 + k, 51 + k, 11 + 58 * k, 0, k < 2 ? k + 1 : -1, -1, k - 1, -1);
        }
        R(54, 13, 11, 0, 36, 36, 0, 0, 7, 0); // highlight of list 13
        H(55, 13, 13, 2, 32, 32, 0, 46, 6, LOOP); // newest level
        H(63, 9, 48, 20, 8, 8, 0, 46, 0, 22);
        H(64, 9, 232, 20, 8, 8, 0, 46, 0, 23);
        end();

        // 13 special levels: list 16 (the band) holds icons 21..25 (items 29..33), 27 runs the
        // crosshair (drawCustom 3355), 28 the box over the target with arrows 34..37; 12 page
        // text, 13 stage, 14 lives, 15 page-turn sprite, 17 page icon, 20 the "#" bar (3348)
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 4, 0, 11, 10);
        F(11, 0, 0, 29, 240, 214, 1, 2, 0, 0, 0); // band
        T(12, 0, 8, 270, 224, 24, 1, 117, 0); // 117 + page
        T(13, 0, 8, 250, 110, 12, 1, 3, TX); // "Stage 2", texts[3]
        T(14, 0, 120, 250, 112, 12, 1, 4, RGT | TX); // "Start with 3 lives", texts[4]
        H(15, 0, 204, 4, 32, 20, 1, 45, 10, HOLD | 9);
        L(16, 0, 0, 29, 240, 214, 21, 8, 29, 5, 255);
        H(17, 0, 8, 4, 24, 20, 1, 45, 0, 18);
        T(18, 0, 36, 6, 168, 18, 1, 18, CEN | F1);
        F(19, 0, 0, 300, 240, 20, 1, 0, 0, 38, 2);
        R(20, 0, 0, 29, 240, 14, 5, 0, 0, 1);
        int[] sx = {10, 55, 100, 145, 190}, sy = {130, 50, 130, 50, 130};
        int[][] sl = {{1, 1, -1, -1}, {2, -1, 0, 2}, {3, 3, 1, -1}, {4, -1, 2, 4}, {-1, 3, 3, -1}};
        for (int k = 0; k < 5; k++) {
            H(21 + k, 16, sx[k], sy[k], 40, 38, 1, 45, 5, 18); // frames and animations set by code
            I(29 + k, 21 + k, 0, 0, sl[k][0], sl[k][1], sl[k][2], sl[k][3]);
        }
        R(27, 16, 0, 0, 240, 214, 5, 0, 0, 1);
        F(28, 16, 0, 0, 64, 48, 0, 0, 7, 34, 4);
        H(34, 28, 28, 0, 8, 8, 1, 46, 0, 20); // up
        H(35, 28, 56, 20, 8, 8, 1, 46, 0, 23); // right
        H(36, 28, 28, 40, 8, 8, 1, 46, 0, 21); // down
        H(37, 28, 0, 20, 8, 8, 1, 46, 0, 22); // left
        footL(38, 19, 6);
        footR(39, 19, 6);
        end();

        // 14 credits: area 1 (drawCustom 3585) scrolls string 36; back leaves
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 3); // background (3584)
        R(1, 0, 10, 34, 220, 256, 5, 0, 0, 1);
        title(2, 29);
        footR(3, 0, 306);
        end();

        // 15 links: list 5 (items 17..20, their state the URL slot), entry 3 holds list 29
        // (items 35..38, slots 3..6); timers 3/4 blink prompts 7/6; 8/9 arrows; 11 label;
        // 1 and 2 sprites (frames 18, 19)
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 4, 0, 1, 13);
        H(1, 0, 8, 4, 20, 20, 1, 46, 0, 18);
        H(2, 0, 212, 4, 20, 20, 1, 46, 0, 19);
        C(3, 0, 14, -1);
        C(4, 0, 14, -1);
        menu(5, 0, 20, 60, 200, 22, 21, 5, 21, 26, 17, 22, 4);
        T(6, 0, 0, 200, 240, 12, 0, 92, CEN);
        T(7, 0, 0, 200, 240, 12, 0, 92, CEN);
        H(8, 0, 116, 50, 8, 8, 1, 46, 0, 20);
        H(9, 0, 116, 150, 8, 8, 1, 46, 0, 21);
        title(10, 19);
        T(11, 0, 0, 220, 240, 24, 1, 93, CEN);
        footL(12, 0, 306);
        footR(13, 0, 306);
        for (int k = 0; k < 4; k++) {
            // This must follow menu, which created items 17..20 with state 0.
            w[17 + k][1] = (short) k; // URL slot
        }
        T(22, 5, 13, 1, 180, 18, 1, 76, F1);
        T(23, 5, 13, 23, 180, 18, 1, 77, F1);
        T(24, 5, 13, 45, 180, 18, 1, 86, F1);
        F(25, 5, 0, 67, 200, 18, 1, 0, 0, 28, 2);
        T(28, 25, 13, 4, 60, 12, 1, 87, 0);
        strip(29, 25, 76, 2, 120, 30, 35, true, 88, 89, 90, 91);
        for (int k = 0; k < 4; k++) {
            // Items 35..38 come from strip; their state is set afterwards to 3..6.
            w[35 + k][1] = (short) (3 + k);
        }
        end();

        // 16 help menu: list 5 (how to play -> 17, tutorial, credits -> 14), 6 description
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 6); // background (4096)
        title(1, 20);
        footL(2, 0, 306);
        footR(3, 0, 306);
        menu(5, 0, 30, 90, 180, 24, 7, 4, 7, 14, 11, 8, 3, 17, 0, 14);
        T(6, 0, 8, 250, 224, 30, 1, 135, TW);
        T(8, 5, 13, 2, 160, 18, 1, 74, F1);
        T(9, 5, 13, 26, 160, 18, 1, 75, F1);
        T(10, 5, 13, 50, 160, 18, 1, 29, F1);
        end();

        // 17 help pages 9..16, one shown at a time (page 2 only once unlocked), 8 footer,
        // 20 shown once unlocked
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 20); // background (4352)
        title(1, 74);
        T(8, 0, 0, 306, 240, 12, 1, 216, CEN); // 216, or 46 in a level
        for (int k = 0; k < 8; k++) {
            T(9 + k, 0, -1, 27, 242, 260, k == 0 ? 1 : 0, new int[] {140, 141, 142, 144, 145, 146, 217, 218}[k], CEN);
        }
        T(20, 0, 0, 292, 240, 12, 0, 229, CEN);
        end();

        // 18 dialog in a level: 1 box (drawCustom 4609), 2 slides 240 left for dialog 3 of a
        // special level (12 sprite, 13 label, 15 text on the left; 14 title, 16 text on the
        // right), list 4 yes/no
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 0, 0, 1, 4);
        R(1, 0, 10, 90, 220, 150, 5, 0, 0, 1);
        F(2, 0, 0, 90, 480, 110, 1, 0, 0, 12, 5);
        L(4, 0, 30, 204, 180, 24, 6, 3, 9, 2, 6);
        dialogAnswers(6, 4, 9);
        H(12, 2, 20, 4, 32, 24, 0, 30, 0, 0);
        T(13, 2, 56, 10, 160, 12, 0, 154, 0);
        T(14, 2, 240, 6, 240, 18, 1, 154, CEN | F1); // 154, or 147 for dialog 7
        T(15, 2, 20, 30, 200, 70, 1, 33, CEN | VC);
        T(16, 2, 260, 30, 200, 70, 1, 33, CEN | VC);
        end();

        // 19 briefing: timer 6 reveals 1..5, 7..9 (Widget.menuLinks), then 5 blinks; 10 title,
        // 11 goal (drawCustom 4875 draws it large), 9 planet
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 9);
        R(1, 0, 0, 0, 240, 320, 0, 3, 0, 1); // flash
        F(2, 0, 0, 36, 240, 30, 0, 5, 8, 10, 1); // banner
        R(3, 0, 0, 80, 240, 120, 0, 3, 0, 1); // flash
        T(4, 0, 0, 206, 240, 12, 0, 207, CEN); // "Goal"
        T(5, 0, 0, 292, 240, 12, 0, 157, CEN); // "Press 5 to start"
        C(6, 1, 30, -1);
        R(7, 0, 20, 220, 200, 1, 0, 0, 8, 5);
        F(8, 0, 10, 226, 220, 60, 0, 4, 8, 11, 1);
        H(9, 0, 80, 90, 80, 80, 0, 30, 0, LOOP);
        T(10, 2, 0, 6, 240, 18, 1, 8, CEN | F1 | TX); // 175 + mode, texts[8]
        T(11, 8, 0, 0, 220, 60, 5, 9, CEN | TX); // texts[9]
        end();

        // 20 story reward: timer 9 reveals (Widget.hudLinks), 11 title, 7 message or the item
        // box 10 (12 picture, drawCustom 5132; 13 text), 6 planet, 8 blinks
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 10);
        R(1, 0, 0, 0, 240, 320, 0, 3, 0, 1);
        F(2, 0, 0, 30, 240, 30, 0, 5, 8, 11, 1);
        R(3, 0, 0, 70, 240, 90, 0, 3, 0, 1);
        T(4, 0, 0, 160, 240, 12, 0, 190, CEN); // "Reward"
        R(5, 0, 20, 174, 200, 1, 0, 0, 8, 5);
        H(6, 0, 80, 70, 80, 80, 0, 30, 0, 0);
        T(7, 0, 10, 180, 220, 60, 0, 11, CEN | TX); // texts[11]
        T(8, 0, 0, 292, 240, 12, 0, 162, CEN);
        C(9, 1, 30, -1);
        F(10, 0, 10, 180, 220, 70, 0, 0, 0, 12, 2);
        T(11, 2, 0, 6, 240, 18, 1, 10, CEN | F1 | TX); // 180 + rank, texts[10]
        R(12, 10, 10, 10, 20, 20, 5, 0, 0, 1);
        T(13, 10, 36, 4, 180, 60, 1, 12, TX); // texts[12]
        end();

        // 21 results of special and timed levels: timer 10 reveals (Widget.scoreLinks), 9 blinks;
        // values are Widget.texts[13] score, [14] time, [15] and [19] two more lines
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 10);
        R(1, 0, 0, 0, 240, 320, 0, 3, 0, 1);
        F(2, 0, 0, 30, 240, 30, 0, 5, 8, 11, 1);
        R(3, 0, 0, 70, 240, 90, 0, 3, 0, 1);
        F(4, 0, 20, 160, 200, 16, 0, 0, 0, 12, 2);
        F(5, 0, 20, 180, 200, 16, 0, 0, 0, 14, 2);
        H(6, 0, 85, 75, 70, 70, 0, 30, 0, 0);
        T(7, 0, 0, 204, 240, 12, 0, 15, CEN | TX);
        T(8, 0, 0, 220, 240, 12, 0, 19, CEN | TX);
        T(9, 0, 0, 292, 240, 12, 0, 162, CEN);
        C(10, 1, 30, -1);
        T(11, 2, 0, 6, 240, 18, 1, 108, CEN | F1);
        T(12, 4, 0, 2, 80, 12, 1, 10, 0);
        T(13, 4, 80, 2, 120, 12, 1, 13, RGT | TX);
        T(14, 5, 0, 2, 80, 12, 1, 9, 0);
        T(15, 5, 80, 2, 120, 12, 1, 14, RGT | TX);
        end();

        // 22 tally: timer 1 counts the score (60 steps), 34 bounces grade 28 (gradeIconY, 7 steps).
        // Box 2 (story: pointer 17, stage marks 18..20, icons 21..23, next 24, grades 25..27)
        // sits at y -320 and box 3 (results, y set by code) at x -240, so that their children,
        // also inside the root's range 1..34, are off screen when the root paints them.
        begin();
        F(0, -1, 0, 0, 240, 320, 5, 2, 0, 1, 34); // background (5632)
        C(1, 0, 60, -1);
        // Box 2's children use y 552..600, so the -320 offset puts them at 232..280. Box 3's
        // children use x 240..480, and -240 puts them at 0..240.
        F(2, 0, 0, -320, 240, 640, 1, 0, 0, 17, 11);
        F(3, 0, -240, 29, 480, 200, 1, 0, 0, 28, 12);
        R(4, 0, 86, 65, 104, 24, 0, 0, 11, 0); // around the stars, mode 2
        T(12, 0, 0, 292, 240, 12, 0, 162, CEN); // "Press 5 to continue"
        T(13, 0, 0, 292, 240, 12, 0, 171, CEN); // "Press 5 to skip"
        F(14, 0, 0, 230, 240, 58, 0, 4, 8, 40, 3); // new timed level
        T(15, 0, 0, 306, 240, 12, 0, 172, CEN); // "Right key: map"
        H(17, 2, 120, 592, 8, 8, 1, 46, 0, 20);
        for (int k = 0; k < 3; k++) {
            int x = 60 * (k + 1);
            R(18 + k, 2, x - 16, 552, 40, 40, 0, 0, 7, 0);
            H(21 + k, 2, x - 12, 556, 32, 32, 1, 44, 0, 4);
            H(25 + k, 2, x + 18, 556, 12, 12, 0, 44, 0, 14);
        }
        H(24, 2, 78, 556, 12, 12, 0, 46, 6, LOOP);
        H(28, 3, 420, 55, 32, 32, 0, 44, 0, 15);
        T(29, 3, 260, 100, 80, 12, 1, 9, 0);
        T(30, 3, 260, 116, 80, 12, 1, 10, 0);
        T(31, 3, 340, 100, 120, 12, 1, 16, RGT | TX); // time, texts[16]
        T(32, 3, 340, 116, 120, 12, 1, 17, RGT | TX); // score, texts[17]
        T(33, 3, 240, 4, 240, 18, 1, 68, CEN | F1);
        C(34, 0, 7, -1);
        H(35, 3, 260, 30, 56, 56, 1, 30, 0, 0); // planet (41/9 after level 23)
        for (int k = 0; k < 4; k++) {
            H(36 + k, 3, 330 + 20 * k, 40, 16, 16, 0, 30, 0, 2);
        }
        H(40, 14, 4, 4, 50, 50, 1, 47, 7, HOLD | LOOP); // hidden when it ends (5672)
        H(41, 14, 186, 4, 50, 50, 1, 47, 8, LOOP); // animation 8 + language
        T(42, 14, 0, 22, 240, 12, 1, 173, CEN);
        end();

        // 23 notice after the first life level (163) or the story (209, then 233): 8 the text
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 4, 0, 1, 9);
        T(1, 0, 0, 40, 240, 18, 1, 186, CEN | F1);
        H(2, 0, 90, 80, 60, 60, 1, 46, 6, LOOP);
        T(8, 0, 10, 160, 220, 60, 1, 163, CEN | VC);
        T(9, 0, 0, 292, 240, 12, 1, 162, CEN);
        end();

        // 24 after the ending: confirm opens the links, back the main menu
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 4, 0, 1, 4);
        T(1, 0, 0, 60, 240, 18, 1, 187, CEN | F1);
        T(2, 0, 10, 130, 220, 40, 1, 219, CEN | VC);
        footL(3, 0, 306);
        footR(4, 0, 306);
        end();

        // 25 pause: list 4 (resume, options -> 26, help -> 17, restart, give up, main menu,
        // exit), 1 box (drawCustom 6401), 28 planet, 50 the level kind (texts[18]); the HUD
        // above y 78 stays
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 0, 0, 1, 6);
        R(1, 0, 0, 78, 240, 242, 5, 0, 0, 1);
        T(2, 0, 0, 84, 240, 18, 1, 94, CEN | F1);
        footL(3, 0, 306);
        menu(4, 0, 16, 124, 150, 20, 7, 8, 7, 15, 16, 8, 7, 0, 26, 17);
        F(5, 0, 0, 0, 240, 320, 1, 0, 0, 28, 1);
        F(6, 0, 0, 0, 240, 320, 1, 0, 0, 50, 1);
        int[] pause = {95, 12, 20, 96, 106, 8, 107};
        for (int k = 0; k < 7; k++) {
            T(8 + k, 4, 13, 20 * k + 3, 130, 14, 1, pause[k], 0);
        }
        H(28, 5, 176, 130, 56, 56, 1, 30, 0, LOOP);
        T(50, 6, 0, 104, 240, 12, 1, 18, CEN | TX);
        end();

        // 26 options in a level: list 4 (volume 26, move hints 42, tips 54), 3 box (6659),
        // 18 planet
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 0, 0, 3, 4);
        R(3, 0, 0, 78, 240, 242, 5, 0, 0, 1);
        menu(4, 0, 8, 130, 224, 32, 7, 4, 7, 11, 12, 8, 3);
        T(5, 0, 0, 84, 240, 18, 1, 12, CEN | F1);
        F(6, 0, 0, 0, 240, 320, 1, 0, 0, 18, 2);
        F(8, 4, 0, 0, 224, 30, 1, 0, 0, 25, 2);
        F(9, 4, 0, 32, 224, 30, 1, 0, 0, 41, 2);
        F(10, 4, 0, 64, 224, 30, 1, 0, 0, 53, 2);
        H(18, 6, 92, 236, 56, 56, 1, 30, 0, 0);
        footR(19, 6, 306);
        T(25, 8, 13, 10, 96, 12, 1, 31, 0);
        strip(26, 8, 116, 8, 104, 27, 31, false, 41, 42, 43, 44);
        T(41, 9, 13, 10, 96, 12, 1, 37, 0);
        strip(42, 9, 116, 8, 104, 43, 45, true, 50, 41);
        T(53, 10, 13, 10, 96, 12, 1, 38, 0);
        strip(54, 10, 116, 8, 104, 55, 57, true, 50, 41);
        end();

        // 27 story before worlds 1..7: panels 1 (slides down, text 8) and 2 (slides up, portraits,
        // drawCustom 6914), art 3 (bank 16 + pair); timers 4 -> 6 -> 5 -> 7 (soft events
        // 6916..6919, the last sets Game.pendingEvent); 9..12 shown as portraits arrive
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 7);
        // Panel 1 starts just above the screen, at y -130..0.
        F(1, 0, 0, -130, 240, 130, 1, 4, 8, 8, 5);
        // Panel 2 starts just below the screen.
        F(2, 0, 0, 320, 240, 130, 5, 0, 0, 0, 0);
        H(3, 0, 80, 136, 80, 50, 1, 16, 0, 0);
        // Chain 4 -> 6 -> 5 -> 7 through the next fields; only 4 starts running.
        C(4, 1, 20, 6); // slide in, then story text 111 + pair
        C(5, 0, 50, 7); // then text 115
        C(6, 0, 40, 5); // portraits
        C(7, 0, 50, -1); // done
        T(8, 1, 10, 0, 220, 130, 1, 111, CEN | LAYOUT); // bottom-aligned until layoutChild centres it
        for (int k = 0; k < 4; k++) {
            H(9 + k, 1, 8 + 16 * k, 114, 12, 12, 0, 46, 0, 24);
        }
        end();

        // 28 ending: sprite 1 ending leaves (handleCommand 7169); timer 3 wipes at 91..101 and
        // turns text 2 from 71 to 72
        begin();
        F(0, -1, 0, 0, 240, 320, 1, 2, 0, 1, 3);
        H(1, 0, 60, 40, 120, 120, 1, 41, 10, HOLD | LOOP);
        T(2, 0, 0, 190, 240, 60, 1, 71, CEN | VC);
        C(3, 1, 120, -1);
        end();
    }

    /** Yes and no of a dialog (screens 4 and 18): highlight hl, captions hl + 1, hl + 2. */
    static void dialogAnswers(int hl, int list, int item0)
    {
        R(hl, list, 0, 0, 90, 22, 1, 10, 7, 2);
        // Colour code 3 is in the style's low bits, alongside CEN.
        T(hl + 1, list, 0, 5, 90, 14, 1, 13, CEN | 3); // as Widget.applyTheme sets it (259)
        T(hl + 2, list, 90, 5, 90, 14, 1, 14, CEN | 3);
        // The two answers link right and left to each other. The second's highlight x of 90 moves
        // hl over it.
        I(item0, hl + 1, 0, 0, 1, -1, 1, -1);
        I(item0 + 1, hl + 2, 90, 0, 0, -1, 0, -1);
    }
}
