import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Writes /3 (sprite banks and fonts), /7 (image table) with its placeholder PNGs, /16 (game
 * tables), /26 (levels, see Levels) and /2 (sounds). Each reader is named beside what it reads;
 * see shared/resources.md. Every value here is a placeholder or a rule the code needs.
 */
final class Assets {
    /** Block colours, one per cell colour 0..7 (Game.cellColors indexes them). */
    static final int[] BLOCK = {0xE83828, 0xF89820, 0xF0E040, 0x48C840, 0x40D8E8, 0x4868F0, 0xB058E8, 0xF878C0};
    /** Sixteen sprite colours: the block colours, then light tints. */
    static final int[] PAL16 = {0xE83828, 0xF89820, 0xF0E040, 0x48C840, 0x40D8E8, 0x4868F0, 0xB058E8, 0xF878C0,
        0xFFFFFF, 0xD0D0D0, 0xA0A0A0, 0xFFD0A0, 0xA0FFD0, 0xD0A0FF, 0xFFFFA0, 0xA0D0FF};
    /** Dark colours of the eight planets/themes (backgrounds, loading art). */
    static final int[] THEME = {0x203060, 0x304818, 0x502030, 0x504010, 0x104848, 0x381858, 0x404040, 0x102850};

    /**
     * imageTable writes the PNGs that /7 names into dir itself, before /7 is saved. An IOException
     * becomes unchecked so Generator.main need not declare it, and files saved before the failure
     * stay on disk.
     */
    static void write(File dir) {
        try {
            save(dir, "3", banks());
            save(dir, "7", imageTable(dir));
            save(dir, "16", gameData());
            save(dir, "26", Levels.table());
            save(dir, "2", sounds());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates or overwrites dir/name; the stream is closed even when the write fails.
     */
    static void save(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    // ---------------------------------------------------------------- /3, BitmapFont.loadBanks

    static final int FRAMES = 48, ANIMS = 24;

    /**
     * 49 banks: a short, a byte, palette, modules {image,x,y,w,h}, frames (parts {module,dx,dy,
     * flags}), animations (steps {frame,delay}). Image 254 is a filled and 255 an outlined
     * rectangle in palette colour x (+ the bank's paletteOffset).
     */
    static byte[] banks() throws IOException {
        // A bank's number is only its position in the file: 0..2 must be the fonts and 3..48 the
        // sprite banks.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int i = 0; i < 49; i++) {
            if (i < 3) {
                font(o, i);
            } else {
                sprites(o, i);
            }
        }
        return b.toByteArray();
    }

    /**
     * Fonts 0..2 (BitmapFont.drawText, layoutTable rows 0, 1, 2): one frame per glyph that
     * charToGlyph returns (0..0x97), a box of glyph size. frameWidth is the advance: a zero-size
     * spacer part sets it to box + 1 - letterSpacing, so glyphs keep a 1 px gap. Colour 0 +
     * paletteOffset (= colorCode 0..10, setHighlight writes entry 1 of font 2; Widget.applyTheme
     * gives a menu row 8 when it is chosen and 13 when it is left, white as the rows start).
     */
    static void font(DataOutputStream o, int f) throws IOException {
        // Per font: glyph box w x h and its vertical offset dy. For example, font 1 is a 7 x 12
        // box drawn 3 px down.
        int w = new int[] {4, 7, 8}[f], h = new int[] {6, 12, 14}[f], dy = new int[] {1, 3, 2}[f];
        // Worked: font 0 gives 4 + 1 - (-1) = 6, font 1 gives 9, font 2 gives 8 + 1 - 1 = 8.
        int advance = w + 1 - new int[] {-1, -1, 1}[f]; // letterSpacing of layoutTable row f
        // Fourteen entries cover colour codes 0..10 and the 8 and 13 that Widget.applyTheme gives;
        // entries 11..13 are white.
        int[] pal = {0xFFFFFF, 0xFFE040, 0xFF4040, 0x60E060, 0x60E0FF, 0xFFA030, 0xFF80C0, 0x80A0FF,
            0xB0B0B0, 0xC0FF40, 0xFFC800, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
        int[][] mods = {{254, 0, 0, w, h}, {254, 0, 0, 0, 0}};
        int[][] frames = new int[0x98][];
        for (int g = 0; g < frames.length; g++) {
            // Two parts of four ints: the box at (0, dy) and the spacer at (advance, 0). All
            // glyphs share one box and differ by font only in advance.
            frames[g] = new int[] {0, 0, dy, 0, 1, advance, 0, 0};
        }
        bank(o, pal, mods, frames, anims());
    }

    /** Generic animations: anim a shows frames a, a + 24, a (2 ticks each), so it ends in 6 ticks. */
    static int[][] anims() {
        int[][] a = new int[ANIMS][];
        for (int i = 0; i < ANIMS; i++) {
            // Frame i + 24 is at most 47. That is inside a sprite bank's 48 frames and a font's
            // 0x98.
            a[i] = new int[] {i, 2, i + 24, 2, i, 2};
        }
        return a;
    }

    /**
     * Sprite banks 3..48: 48 frames, 24 animations, 16 modules: modules 0..7 size w x h in colours
     * 0..7, modules 8..15 grown by 4 px; frame f uses module f % 8 (f < 24) or 8 + f % 8, at
     * (dx, dy) from the sprite's position. Some banks add modules and replace frames/animations.
     */
    static void sprites(DataOutputStream o, int b) throws IOException {
        int type = 254, w = 16, h = 16, dx = 0, dy = 0;
        boolean mono = false; // every module in colour 0, so paletteOffset alone picks the colour
        if (b == 3) { w = 12; h = 4; dx = 4; dy = 20; }                       // launch trail under a tile (Game, anim 0)
        else if (b == 4) { type = 255; w = h = 20; mono = true; }              // Tile.activate, paletteOffset = cellColors
        else if (b == 9) { type = 255; w = h = 20; }                           // tile effects, Tile/Sprite anims 0..12
        else if (b == 15) { type = 255; w = h = 16; dx = dy = 2; }             // frozen tile overlay (Tile)
        else if (b >= 20 && b <= 27) { w = 8; h = 10; dx = -4; dy = -5; }      // bar marker (drawTopHud)
        else if (b >= 30 && b <= 37) { w = h = 24; }                           // worlds (menus, briefing)
        else if (b >= 38 && b <= 41) { w = 30; h = 14; dx = -10; dy = -7; }    // enemy slot (Sprite.initLevel)
        else if (b == 42) { type = 255; w = 40; h = 24; dx = -15; dy = -12; }  // enemy shield (Sprite phase 2)
        else if (b == 43) { w = h = 12; }                                      // tutorial guide (Game.messageSprite)
        int[] pal = new int[16];
        for (int i = 0; i < 16; i++) {
            // PAL16 turned left by b, wrapping at 16: bank 9 starts at PAL16[9]. Bank 4 is not
            // turned, so with mono its colour is PAL16[cellColor], equal to BLOCK for 0..7.
            pal[i] = PAL16[(b == 4 ? i : i + b) % 16]; // bank 4: colour c + paletteOffset c = BLOCK[c]
        }
        // Modules 16 and 17 are spare slots that some banks replace below. By default both are a
        // zero-size box in colour 8.
        int[][] mods = new int[18][];
        for (int i = 0; i < 16; i++) {
            int g = i < 8 ? 0 : 4;
            mods[i] = new int[] {type, mono ? 0 : i % 8, 0, w + g, h + g};
        }
        mods[16] = new int[] {254, 8, 0, 0, 0};
        // This shares one array with mods[16]. The branches below assign new arrays; editing
        // either in place would change both.
        mods[17] = mods[16];
        int[][] frames = new int[FRAMES][];
        for (int f = 0; f < FRAMES; f++) {
            // Frames 24..47 use the module 4 px larger, placed 2 px up and left, so it is centred
            // on the same spot as frame f - 24.
            frames[f] = f < 24 ? new int[] {f % 8, dx, dy, 0} : new int[] {8 + f % 8, dx - 2, dy - 2, 0};
        }
        int[][] anims = anims();
        if (b == 10) {
            // MeteosCanvas.initHud: anims 4 (ends) and 5 (loops) at (120, 80), clipped to the
            // board: a 2 px line on the board's top edge. drawMessage: frame 31, the column arrow.
            mods[16] = new int[] {254, 0, 0, 240, 2};
            mods[17] = new int[] {254, 8, 0, 30, 8};
            // Both frames share one array. The 240 x 2 line at -120 spans x 0..239 from a sprite
            // at x 120.
            frames[4] = frames[28] = new int[] {16, -120, -2, 0};
            frames[5] = new int[] {16, -120, -2, 0};
            frames[29] = new int[] {16, -120, 0, 0};
            frames[31] = new int[] {17, 0, 0, 0};
        } else if (b == 28) {
            // drawLivesHud: frame 10 full and 11 empty life icons, 13 px apart (clipped to the
            // lives held); anim 10 (createSprite, ends) flashes one icon where a life was lost.
            mods[16] = new int[] {254, 8, 0, 11, 11};
            mods[17] = new int[] {255, 8, 0, 11, 11};
            // Eight parts of four ints. Icon i is at x 13 * i, so the last covers 91..101.
            frames[10] = new int[32];
            frames[11] = new int[32];
            for (int i = 0; i < 8; i++) {
                System.arraycopy(new int[] {16, 13 * i, 0, 0}, 0, frames[10], 4 * i, 4);
                System.arraycopy(new int[] {17, 13 * i, 0, 0}, 0, frames[11], 4 * i, 4);
            }
            frames[40] = new int[] {16, 0, 0, 0};
            frames[41] = new int[] {17, 0, 0, 0};
            anims[10] = new int[] {40, 3, 41, 3, 40, 3};
        } else if (b == 29) {
            // drawTopHud (paletteOffset = theme): frames 0..2 an outline round the bar (drawn at
            // 120, 23; the bar fills y 35..41), frame 3 the bar's marker (at markerX, 38).
            mods[16] = new int[] {255, 0, 0, 236, 12};
            mods[17] = new int[] {254, 8, 0, 6, 10};
            // From the sprite at (120, 23), the 236 x 12 outline covers x 2..237 and y 33..44,
            // enclosing the bar's y 35..41.
            frames[0] = frames[1] = frames[2] = new int[] {16, -118, 10, 0};
            // The 6 x 10 marker is centred on its point: at y 38 it covers 33..42.
            frames[3] = new int[] {17, -3, -5, 0};
        } else if (b >= 30 && b <= 37) {
            // World b - 30: frame 0 (and anim 0) is its picture, a 96x96 window of image 32 + k
            // (/7: loading art; Widget.handleChange 515 hides the loading widget until it is
            // loaded) over a square of the world's colour.
            mods[16] = new int[] {b + 2, 72, 72, 96, 96};
            mods[17] = new int[] {254, 0, 0, 96, 96};
            frames[0] = new int[] {17, 0, 0, 0, 16, 0, 0, 0};
        } else if (b == 41) {
            // the ending (screen 28) lasts as long as its sprite's anim 10 (Widget.handleCommand
            // 7169); its timer wipes at steps 91..101, so about 180 ticks
            anims[10] = new int[] {10, 60, 34, 60, 10, 60};
        }
        bank(o, pal, mods, frames, anims);
    }

    static void bank(DataOutputStream o, int[] pal, int[][] mods, int[][] frames, int[][] anims)
            throws IOException {
        // writeByte keeps only the low 8 bits. Every count and value must therefore lie in
        // -128..255, and every list can hold at most 255 items; larger values wrap silently.
        o.writeShort(0);
        o.writeByte(0);
        o.writeByte(pal.length);
        for (int c : pal) {
            // Red, green, blue; the top byte of the int is dropped.
            o.writeByte(c >> 16);
            o.writeByte(c >> 8);
            o.writeByte(c);
        }
        o.writeByte(mods.length);
        for (int[] m : mods) {
            for (int v : m) {
                o.writeByte(v);
            }
        }
        o.writeByte(frames.length);
        for (int[] f : frames) {
            // Part count is ints / 4, so a frame must hold whole groups of four.
            o.writeByte(f.length / 4);
            for (int v : f) {
                o.writeByte(v);
            }
        }
        o.writeByte(anims.length);
        for (int[] a : anims) {
            // Step count is ints / 2: pairs of frame and delay.
            o.writeByte(a.length / 2);
            for (int v : a) {
                o.writeByte(v);
            }
        }
    }

    // ---------------------------------------------------------- /7, MeteosCanvas.loadImageTables

    /** Screen masks (releaseImages/loadNext): 8 menus, 16 links, 64 ending, 256 << theme play. */
    static final int MENU = 8, LINKS = 16, ENDING = 64, PLAY = 0xFF00;

    /**
     * 122 entries of 5 bytes: info = resource << 9 | 31 << 4 | 15 (a plain PNG file "/resource",
     * MeteosCanvas.loadImage), mask, flags 0. Entries no code draws keep mask 0 (never loaded) but
     * still name a valid PNG. Plain files only.
     */
    static byte[] imageTable(File dir) throws IOException {
        // These are PNG file names in dir. They must not clash with the data files 1, 2, 3, 7, 16,
        // 17 and 26. They must stay below 128 so that res << 9 fits the 16-bit info.
        int cells = 64, bg = 72, title = 80, strip = 81, link = 82, face = 85, speak = 90, lit = 91, blocks = 92;
        for (int i = 0; i < 8; i++) {
            png(dir, cells + i, 20, 20, 20, new int[] {BLOCK[i]}, 0xFFFFFF); // frozen/item cell i
            png(dir, bg + i, 240, 240, 240, new int[] {THEME[i]}, -1);     // play background i
        }
        png(dir, title, 240, 320, 240, new int[] {0x182848}, 0xFFFFFF);
        // 160 px in 20 px cells: eight cells, one per BLOCK colour.
        png(dir, strip, 160, 20, 20, BLOCK, 0x000000);
        for (int i = 0; i < 3; i++) {
            png(dir, link + i, 64, 64, 64, new int[] {new int[] {0x3060C0, 0xC06030, 0x30A050}[i]}, 0xFFFFFF);
        }
        for (int i = 0; i < 5; i++) {
            // PAL16 entries 11..15, one per portrait.
            png(dir, face + i, 60, 120, 60, new int[] {PAL16[8 + i + 3]}, 0x000000);
        }
        png(dir, speak, 60, 120, 60, new int[] {0xFFFFFF}, 0x000000);
        png(dir, lit, 80, 20, 20, new int[] {0xFFFFF0, 0x707070, 0xFFF0A0, 0x404040}, 0x000000);
        png(dir, blocks, 160, 20, 20, BLOCK, 0x000000);

        int[] res = new int[122], mask = new int[122];
        // Entries no loop sets still name an existing file, 64.
        java.util.Arrays.fill(res, cells);
        for (int i = 6; i <= 21; i++) { // Tile.draw frozen kind k: image 6 + k; Widget 5132 item + 6
            // Entries 6..13 and 14..21 both map to cells 0..7; entry 14 uses cell 0.
            res[i] = cells + (i - 6) % 8;
            mask[i] = PLAY;
        }
        for (int k = 0; k < 8; k++) {
            res[32 + k] = bg + k;            // loading art: bank 30 + k frame 0 (loading screen, world map)
            // The image loads in the menus and while theme k is played. 256 << 7 = 0x8000 is the
            // top bit of PLAY.
            mask[32 + k] = MENU | 256 << k;
            res[40 + k] = bg + k;            // finishStep 130: Game.background, drawn at 0, 76
            mask[40 + k] = 256 << k;
        }
        res[52] = title;                     // Widget 1280: the title, 240x320 (handleKey clears mask 8)
        mask[52] = MENU;
        res[56] = strip;                     // Widget screen 8 widgets 18..25: 20 px cells of one strip
        mask[56] = MENU;
        for (int i = 0; i < 3; i++) {        // Widget 3845: link pictures, kept only for the chosen link
            res[71 + i] = link + i;
            mask[71 + i] = LINKS;
        }
        for (int i = 89; i <= 103; i++) {    // Widget 6914: portraits 89 + 3i, second image 89 + 3i + 1
            // Worked: 89 face 0, 90 speak, 91 face 0, 92 face 1, up to 103 face 4.
            res[i] = (i - 89) % 3 == 1 ? speak : face + (i - 89) / 3;
            mask[i] = PLAY | ENDING;
        }
        res[104] = res[105] = lit;           // fixedImages: garbage/lit strip, cell = state 0..3 (Tile.draw)
        mask[104] = mask[105] = PLAY;
        for (int i = 106; i < 122; i++) {    // planetImages 106 + 2p, 107 + 2p: a cell per colour 0..7
            res[i] = blocks;
            mask[i] = PLAY;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int i = 0; i < 122; i++) {
            // Each entry is 5 bytes. Worked: res 64 gives 32768 | 496 | 15 = 33279, kept as its
            // low 16 bits.
            o.writeShort(res[i] << 9 | 31 << 4 | 15);
            o.writeShort(mask[i]);
            o.writeByte(0);
        }
        return b.toByteArray();
    }

    /** A flat PNG "/res" of cells cw px wide in the given colours, each with a 1 px border (-1: none). */
    static void png(File dir, int res, int w, int h, int cw, int[] colours, int border) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // A border of 0 is black and is still drawn; only a negative border turns edges
                // off. Edges are each cell's first and last column and the image's top and bottom
                // rows.
                boolean edge = border >= 0 && (x % cw == 0 || x % cw == cw - 1 || y == 0 || y == h - 1);
                // Cell x / cw takes its colour from the list, wrapping when there are more cells
                // than colours.
                img.setRGB(x, y, edge ? border : colours[x / cw % colours.length]);
            }
        }
        // The file gets the bare resource number as its name, with no extension.
        ImageIO.write(img, "png", new File(dir, Integer.toString(res)));
    }

    // ---------------------------------------------------------------- /16, MeteosCanvas.loadGameData

    static byte[] gameData() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Blocks are written back to back at fixed sizes, with no tags or counts. Changing one
        // length shifts everything after it.
        o.write(new byte[2796]);                                  // mainData: no reader
        o.write(new byte[] {2, 2, 3, 3, 3, 4, 4, 4});             // Sprite.stepSizes: enemy step px/frame ([stageIndex - 1], hard mode [stageIndex])
        short[] cool = {                                          // Sprite.cooldownRanges: [min,max] ms per event type, 10 per group stageIndex / 2
            1000, 1000, 7000, 9000, 0, 0, 10000, 12000, 0, 0,     // group 0: -, garbage, (no shield), jump, (no split)
            1000, 1000, 6500, 8500, 14000, 16000, 9000, 11000, 0, 0,
            1000, 1000, 6000, 8000, 13000, 15000, 8500, 10500, 17000, 20000,
            1000, 1000, 6000, 7500, 12000, 14000, 8000, 10000, 15000, 18000};
        shorts(o, cool);
        o.write(new byte[] {3, 4, 5, 6});                         // Sprite.thresholds: columns one garbage drop covers, per group stageIndex / 2
        shorts(o, new short[4]);                                  // unused
        byte[] combo = new byte[1092];                            // Game.comboTable: multiplier by chain min(chain, 15)
        // Entry i holds i + 1, so chain 0 multiplies by 1 and chain 15 by 16. The other 1076 bytes
        // stay 0.
        for (int i = 0; i < 16; i++) {
            combo[i] = (byte) (i + 1);
        }
        o.write(combo);
        short[] score = new short[728];                           // Game.scoreTable (Game, Tile.activate 6..9)
        short[] s = {10, 1, 10, 100, 2560, 256, 600, 700, 460, 540}; // points, max speed, drop speed, thrust (spec)
        System.arraycopy(s, 0, score, 0, s.length);
        shorts(o, score);
        // There are nine classes, so every level's speed column must be 0..8.
        shorts(o, new short[] {20, 24, 28, 32, 36, 40, 44, 48, 52}); // Game.speedTable: gravity 1/256 px/frame^2 per speed class
        o.write(new byte[18 * 4]);                                // unused ints
        short[] arcs = new short[69], filled = new short[27], lines = new short[52];
        // Worked: x = 53i % 240 - 20 falls in -20..219, y in -20..299, and diameter in 20..79.
        for (int i = 0; i < 23; i++) {                            // Widget.drawBackground: circles x, y, diameter
            arcs[3 * i] = (short) ((i * 53) % 240 - 20);
            arcs[3 * i + 1] = (short) ((i * 71) % 320 - 20);
            arcs[3 * i + 2] = (short) (20 + (i * 17) % 60);
        }
        for (int i = 0; i < 9; i++) {                             // filled circles
            filled[3 * i] = (short) ((i * 97 + 30) % 240 - 6);
            filled[3 * i + 1] = (short) ((i * 131 + 40) % 320 - 6);
            filled[3 * i + 2] = (short) (6 + (i * 5) % 12);
        }
        for (int i = 0; i < 13; i++) {                            // lines x1, y1, x2, y2: diagonals
            int y = i * 26;
            short[] l = {0, (short) y, 239, (short) (y + 40)};
            System.arraycopy(l, 0, lines, 4 * i, 4);
        }
        shorts(o, arcs);
        shorts(o, filled);
        shorts(o, lines);
        shorts(o, new short[] {0, 199, 60, 199, 120, 199, 180, 199}); // Widget.positions: portraits 60x120, panel y 190..320
        shorts(o, new short[] {4000, 5000, 6000, 7000});          // Sprite.randomDelays: shield time ms
        return b.toByteArray();
    }

    /**
     * Two bytes a value, high byte first.
     */
    static void shorts(DataOutputStream o, short[] v) throws IOException {
        for (short x : v) {
            o.writeShort(x);
        }
    }

    // ------------------------------------------------- /2, MeteosCanvas.loadSoundsAsync / playTrack

    /**
     * A packed file (openResource: count, end offsets from the table's end, entries) of 16 type-0
     * MIDI files ('M' picks audio/midi). Track 7 the click, 5 tally, 8 column warning, 2 ending,
     * 0 menu, 1 and 15 loop (4 notes), 10..15 level music.
     */
    static byte[] sounds() throws IOException {
        byte[][] t = new byte[16][];
        for (int i = 0; i < 16; i++) {
            int notes = i == 1 || i == 15 ? 4 : i == 7 ? 1 : 2;
            // Pitch starts at 60 + i. The highest is 75 + 3 * 4 = 87, inside MIDI's 0..127.
            t[i] = midi(60 + i, notes, i == 7 ? 12 : 96);
        }
        return packed(t);
    }

    /** Type-0 MIDI, 96 ticks a quarter (120 bpm): notes rising from pitch, each len ticks. */
    static byte[] midi(int pitch, int notes, int len) throws IOException {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        tr.write(new byte[] {0, (byte) 0xC0, 0});                   // program 0 (piano)
        for (int n = 0; n < notes; n++) {
            int p = pitch + 4 * n;
            tr.write(new byte[] {0, (byte) 0x90, (byte) p, 96});    // note on
            // The delta is always two variable-length bytes, high 7 bits first, so len must be
            // below 16384. For example, 96 becomes 0x80, 0x60. A note off with velocity 0 follows.
            tr.write(new byte[] {(byte) (0x80 | len >> 7), (byte) (len & 0x7F), (byte) 0x80, (byte) p, 0});
        }
        // With no tempo event, the MIDI default of 120 bpm applies.
        tr.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});             // end of track
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("MThd");
        // Header: length 6, format 0, one track, 96 ticks a quarter note.
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        // The chunk length must precede the track bytes, so the track is built in its own buffer
        // first.
        o.writeInt(tr.size());
        tr.writeTo(o);
        return b.toByteArray();
    }

    /** MeteosCanvas.openResource format: count, each entry's end offset after the table, data. */
    static byte[] packed(byte[][] entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(entries.length);
        // Ends are cumulative and counted after the table: entries of 10 and 20 bytes give 10, 30.
        // As shorts, the data must stay below 64 KiB.
        int end = 0;
        for (byte[] e : entries) {
            o.writeShort(end += e.length);
        }
        for (byte[] e : entries) {
            o.write(e);
        }
        return b.toByteArray();
    }
}
