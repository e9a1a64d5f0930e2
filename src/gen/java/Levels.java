import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * /26, the level table (MeteosCanvas.loadLevelTable; Game.levelData(level, n) = params[n]).
 * Rows 0..23 story (world = level / 3, stage = level % 3), 24..43 special (page = (level - 24) / 5),
 * 44..51 timed. Columns of a row (the params Game reads, see the lead's spec):
 *   diff   info[5]: difficulty 1..8 (timed menu bar)      rows  p1: starting rows of blocks
 *   wave   p3: blocks per wave                             cols  p0: board columns (mode 1: 11)
 *   drop   p2: ms between waves                            lives p5: mode 1 lives, else 0
 *   mode   p6: 0 launch goal, 1 lives, 2 enemy, 3 goal before the timer, 4 survive the timer, 6 timed
 *   goal   p12: goal / 5 (modes 0, 1, 3, 4), else 0           time  p15: timer (modes 3, 4) or par time, s
 *   msg    p13: win message (rank << 13 | string) or (rank << 13 | 0x1000 | item); ranks 0..3 only,
 *          4 and 5 would make the short negative
 *   energy p16: enemy energy (mode 2)                      grade p17: result for grade B (A at 1.5x)
 *   speed  levelValues: gravity class 0..8 (speedTable)    planet info[1]: planet/theme 0..7
 *   then (item, weight) pairs: item = colour 0..7 or 0x10 | kind (frozen block, kind 0..2).
 * Grades: the result is the seconds left under time (or survived, mode 6), so grade < time and
 * goals fit the time: at most about one block each 3 s for timed goals.
 */
final class Levels {
    /**
     * OR-ed into an item value: F | 2 is frozen kind 2, 0x12.
     */
    static final int F = 0x10;                  // frozen item flag
    /**
     * Rank goes in bits 13..15. id must stay below 0x1000, because bit 12 marks an item. Worked:
     * text(3, 103) = 24576 + 103 = 24679.
     */
    static int text(int rank, int id) { return rank << 13 | id; }          // win message: string id
    /**
     * Worked: item(3, 7) = 24576 + 4096 + 7 = 28679, still a positive short.
     */
    static int item(int rank, int k) { return rank << 13 | 0x1000 | k; }   // win message: item k, picture 6 + k

    /**
     * The row index is the level number, so rows cannot be moved or removed: 24 story, 20 special
     * and 8 timed rows, 52 in all. Values are cast to shorts and items to bytes, so they must fit.
     * Item values must come in pairs. Mode 2 rows carry energy and goal 0; mode 6 rows carry goal
     * 0.
     */
    static final int[][] ROWS = {
        // diff rows wave cols drop lives mode goal time msg          energy grade speed planet | items
        // world 0. Mode 2 (enemy) only in worlds 1..7: Sprite.initLevel reads stepSizes[Game.worldIndex - 1].
        {1, 2, 1,  7, 5500, 0, 0,  4, 150, text(0, 97),    0,  50, 0, 0,  0, 10, 1, 10, 2, 10, 3, 10},
        {1, 2, 1,  7, 5400, 0, 0,  5, 160, text(0, 97),    0,  50, 0, 0,  0, 10, 1, 10, 2, 10, 3, 10},
        {1, 3, 1,  8, 5300, 0, 3,  4, 150, item(0, 0),     0,  40, 0, 0,  0, 10, 1, 10, 2, 10, 3, 10, F, 1},
        // world 1
        {2, 2, 1,  8, 5100, 0, 0,  5, 160, text(0, 98),    0,  50, 1, 1,  1, 10, 2, 10, 3, 10, 4, 10, F, 1},
        {2, 3, 1, 11, 5000, 3, 1,  5, 170, text(0, 98),    0,  40, 1, 1,  1, 10, 2, 10, 3, 10, 4, 10, F, 1},
        {2, 3, 1,  9, 4900, 0, 2,  0, 200, item(0, 1),    50,  60, 1, 1,  1, 10, 2, 10, 3, 10, 4, 10, F | 1, 1},
        // world 2
        {3, 3, 1,  8, 4700, 0, 0,  6, 180, text(1, 99),    0,  60, 2, 2,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, F, 1},
        {3, 3, 1,  9, 4600, 0, 2,  0, 200, text(1, 99),   60,  60, 2, 2,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, F | 1, 1},
        {3, 3, 2,  9, 4500, 0, 3,  5, 180, item(1, 2),     0,  45, 2, 2,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, F | 2, 1},
        // world 3
        {4, 3, 2,  9, 4300, 0, 3,  6, 190, text(1, 100),   0,  45, 3, 3,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F, 1},
        {4, 3, 2,  9, 4200, 0, 0,  7, 200, text(1, 100),   0,  60, 3, 3,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F | 1, 1},
        {4, 4, 2, 10, 4100, 0, 2,  0, 210, item(1, 3),    70,  70, 3, 3,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F | 2, 1},
        // world 4 (enemy groups 2, 3 split in three, Sprite phase 4 columns 1, 4, 7: 9+ columns)
        {5, 3, 2,  9, 3900, 0, 0,  8, 210, text(2, 101),   0,  60, 4, 4,  4, 10, 5, 10, 6, 10, 7, 10, 0, 10, 1, 10, F, 1},
        {5, 4, 2, 10, 3800, 0, 3,  6, 200, text(2, 101),   0,  45, 4, 4,  4, 10, 5, 10, 6, 10, 7, 10, 0, 10, 1, 10, F | 1, 1},
        {5, 4, 2, 10, 3700, 0, 2,  0, 220, item(2, 4),    80,  70, 4, 4,  4, 10, 5, 10, 6, 10, 7, 10, 0, 10, 1, 10, F | 2, 1},
        // world 5
        {6, 4, 2, 10, 3500, 0, 0,  9, 220, text(2, 102),   0,  70, 5, 5,  5, 10, 6, 10, 7, 10, 0, 10, 1, 10, 2, 10, F, 1},
        {6, 4, 2, 10, 3400, 0, 2,  0, 220, text(2, 102),  90,  70, 5, 5,  5, 10, 6, 10, 7, 10, 0, 10, 1, 10, 2, 10, F | 1, 1},
        {6, 4, 3, 11, 3300, 0, 3,  7, 210, item(2, 5),     0,  50, 5, 5,  5, 10, 6, 10, 7, 10, 0, 10, 1, 10, 2, 10, F | 2, 1},
        // world 6
        {7, 4, 3, 10, 3100, 0, 3,  7, 220, text(3, 103),   0,  55, 6, 6,  6, 10, 7, 10, 0, 10, 1, 10, 2, 10, 3, 10, F, 1},
        {7, 4, 3, 11, 3000, 0, 2,  0, 230, text(3, 103), 100,  75, 6, 6,  6, 10, 7, 10, 0, 10, 1, 10, 2, 10, 3, 10, F | 1, 1},
        {7, 5, 3, 11, 2900, 0, 0, 10, 230, item(3, 6),     0,  75, 6, 6,  6, 10, 7, 10, 0, 10, 1, 10, 2, 10, 3, 10, F | 2, 1},
        // world 7
        {8, 5, 3, 11, 2700, 0, 0, 10, 240, text(3, 103),   0,  80, 7, 7,  7, 10, 0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F, 1},
        {8, 5, 3, 11, 2600, 0, 3,  8, 240, text(3, 102),   0,  60, 7, 7,  7, 10, 0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F | 1, 1},
        {8, 5, 4, 12, 2500, 0, 2,  0, 240, item(3, 7),   120,  80, 7, 7,  7, 10, 0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F | 2, 1},
        // special page 0: modes 1 (lives, 11 columns) and 4 (survive the timer, or launch the goal before it ends;
        // grade 0, the seconds left at a win)
        {2, 3, 1, 11, 4800, 5, 1,  6, 240, text(0, 97),    0,  60, 2, 0,  0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F, 1},
        {2, 3, 1,  8, 4700, 0, 4,  6,  80, text(0, 98),    0,   0, 2, 1,  1, 10, 2, 10, 3, 10, 4, 10, 5, 10, F, 1},
        {3, 3, 1, 11, 4600, 5, 1,  7, 240, text(0, 99),    0,  60, 3, 0,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, F | 1, 1},
        {3, 3, 2,  8, 4500, 0, 4,  6, 120, text(0, 100),   0,   0, 3, 1,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F | 1, 1},
        {3, 3, 2, 11, 4400, 4, 1,  8, 240, text(0, 101),   0,  60, 4, 0,  4, 10, 5, 10, 6, 10, 7, 10, 0, 10, F | 2, 1},
        // special page 1
        {3, 3, 1, 11, 4500, 4, 1,  7, 240, text(1, 97),    0,  60, 3, 2,  5, 10, 6, 10, 7, 10, 0, 10, 1, 10, F, 1},
        {3, 3, 1,  9, 4400, 0, 4,  7,  95, text(1, 98),    0,   0, 3, 3,  6, 10, 7, 10, 0, 10, 1, 10, 2, 10, F, 1},
        {4, 3, 2, 11, 4300, 4, 1,  8, 240, text(1, 99),    0,  60, 4, 2,  7, 10, 0, 10, 1, 10, 2, 10, 3, 10, F | 1, 1},
        {4, 3, 2,  9, 4200, 0, 4,  7, 135, text(1, 100),   0,   0, 4, 3,  0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F | 1, 1},
        {4, 3, 2, 11, 4100, 3, 1,  9, 240, text(1, 101),   0,  60, 5, 2,  1, 10, 2, 10, 3, 10, 4, 10, 5, 10, F | 2, 1},
        // special page 2
        {5, 4, 2, 11, 4200, 3, 1,  8, 240, text(2, 97),    0,  60, 4, 4,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F, 1},
        {5, 4, 2, 10, 4100, 0, 4,  8, 110, text(2, 98),    0,   0, 4, 5,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, 0, 10, F, 1},
        {6, 4, 2, 11, 4000, 3, 1,  9, 240, text(2, 99),    0,  60, 5, 4,  4, 10, 5, 10, 6, 10, 7, 10, 0, 10, 1, 10, F | 1, 1},
        {6, 4, 2, 10, 3900, 0, 4,  8, 150, text(2, 100),   0,   0, 5, 5,  5, 10, 6, 10, 7, 10, 0, 10, 1, 10, 2, 10, F | 1, 1},
        {6, 4, 3, 11, 3800, 2, 1, 10, 240, text(2, 101),   0,  60, 6, 4,  6, 10, 7, 10, 0, 10, 1, 10, 2, 10, 3, 10, F | 2, 1},
        // special page 3
        {7, 4, 2, 11, 3900, 2, 1,  9, 240, text(3, 97),    0,  60, 5, 6,  7, 10, 0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F, 1},
        {7, 4, 2, 11, 3800, 0, 4,  9, 125, text(3, 98),    0,   0, 5, 7,  0, 10, 1, 10, 2, 10, 3, 10, 4, 10, 5, 10, F, 1},
        {8, 4, 3, 11, 3700, 2, 1, 10, 240, text(3, 99),    0,  60, 6, 6,  1, 10, 2, 10, 3, 10, 4, 10, 5, 10, 6, 10, F | 1, 1},
        {8, 5, 3, 11, 3600, 0, 4,  9, 165, text(3, 100),   0,   0, 6, 7,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F | 1, 1},
        {8, 5, 3, 11, 3500, 1, 1, 12, 240, text(3, 101),   0,  60, 7, 6,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, 0, 10, F | 2, 1},
        // timed levels 44 + k on planet k (mode 6: grade = seconds survived; time is not a timer)
        {1, 3, 1,  8, 5000, 0, 6,  0, 240, text(0, 97),    0,  60, 1, 0,  0, 10, 1, 10, 2, 10, 3, 10, F | 2, 1},
        {2, 3, 1,  8, 4700, 0, 6,  0, 240, text(0, 97),    0,  60, 2, 1,  1, 10, 2, 10, 3, 10, 4, 10, F | 2, 1},
        {3, 3, 1,  9, 4400, 0, 6,  0, 240, text(0, 97),    0,  70, 3, 2,  2, 10, 3, 10, 4, 10, 5, 10, 6, 10, F | 2, 1},
        {4, 3, 2,  9, 4100, 0, 6,  0, 240, text(0, 97),    0,  70, 4, 3,  3, 10, 4, 10, 5, 10, 6, 10, 7, 10, F | 2, 1},
        {5, 3, 2, 10, 3800, 0, 6,  0, 240, text(0, 97),    0,  80, 5, 4,  4, 10, 5, 10, 6, 10, 7, 10, 0, 10, F | 2, 1},
        {6, 3, 2, 10, 3500, 0, 6,  0, 240, text(0, 97),    0,  80, 6, 5,  5, 10, 6, 10, 7, 10, 0, 10, 1, 10, 2, 10, F | 2, 1},
        {7, 3, 3, 11, 3200, 0, 6,  0, 240, text(0, 97),    0,  90, 7, 6,  6, 10, 7, 10, 0, 10, 1, 10, 2, 10, 3, 10, F | 2, 1},
        {8, 3, 3, 11, 2900, 0, 6,  0, 240, text(0, 97),    0,  90, 8, 7,  7, 10, 0, 10, 1, 10, 2, 10, 3, 10, 4, 10, F | 2, 1},
    };

    /** Param number of each column 1..12 of a row (column 0 is info[5], 13 the planet). */
    static final int[] PARAM = {-1, 1, 3, 0, 2, 5, 6, 12, 15, 13, 16, 17};
    /** The order loadLevelTable reads the 20 params in. */
    static final int[] ORDER = {1, 3, 4, 0, 2, 5, 6, 7, 8, 9, 10, 11, 18, 12, 15, 13, 14, 16, 17, 19};

    /** Count, end offsets (after the table), then each level: info[2..5], params, info[0], levelValues, info[1], pairs. */
    static byte[] table() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(body);
        int[] ends = new int[ROWS.length];
        for (int l = 0; l < ROWS.length; l++) {
            int[] r = ROWS[l];
            short[] p = new short[20];
            // Columns 1..11 reach their params through PARAM. Columns 0, 12 and 13 are written
            // separately, and params that no column names stay 0.
            for (int c = 1; c < PARAM.length; c++) {
                p[PARAM[c]] = (short) r[c];
            }
            // Per level, in this order: four info bytes, twenty params, info[0], the speed short,
            // the planet, the pair count and the pairs.
            o.write(new byte[] {0, 0, 0, (byte) r[0]});   // info[2], info[3], info[4] unused; info[5] difficulty
            // ORDER is a permutation of 0..19, so each param is written exactly once: p1 (rows)
            // first, p19 last.
            for (int n : ORDER) {
                o.writeShort(p[n]);
            }
            o.writeByte(0);                               // info[0] unused
            o.writeShort(r[12]);                          // levelValues: speed class
            o.writeByte(r[13]);                           // info[1]: planet
            // The count is a byte and covers whole pairs only.
            o.writeByte((r.length - 14) / 2);             // info[6]: pair count
            for (int i = 14; i < r.length; i++) {
                o.writeByte(r[i]);
            }
            // The end of this level is measured from the start of the bodies, so level 0 ends at
            // its own length.
            ends[l] = body.size();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(b);
        // Count and ends are shorts, so all bodies together must stay below 64 KiB.
        t.writeShort(ROWS.length);
        for (int e : ends) {
            t.writeShort(e);
        }
        body.writeTo(t);
        return b.toByteArray();
    }
}
