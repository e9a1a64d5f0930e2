/*
 * Runs one level of the falling-block game on a 12-row board: update() is called once per frame
 * and, by phase, hands the briefing, pause and result screens to Widget, advances play, or waits
 * out the end popup before drawing. In play, waves drop new blocks as DROP groups, moveGroup moves
 * every busy group, fireMatches lights runs and takeOff lifts them into RISE groups, and stepUp
 * launches a group whose block reaches row 0. Groups share Tile.grid, the found scratch array and
 * the pools set up by init(), which startLevel() runs before it refills the ground. finish() ends
 * a level, writes the records and moves the flow to the result screens.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play state.
 *
 * <p>The static part holds the level table, the progress and records, the
 * calls the menus make and the board's play loop ({@link #update}), run by
 * MeteosCanvas in game state 2.
 *
 * <p>An instance is one group of blocks on the board, {@code groups[tile.groupIndex]}:
 * blocks that move as one. Group 0 is the ground, every block at rest. A
 * match lifts the lit blocks and all that stands on them into a new group,
 * which rises by its thrust, slows by gravity, falls back and lands, or
 * leaves the top of the board and is launched.
 */
public final class Game
{
    // Group state words, compared by Tile and Sprite. REST is the only "small" state (canMergeWith);
    // states with 0x100000 let lit blocks go out once the speed is spent, 0x800000 keeps them lit.
    public static final int REST = 0x500002;
    /**
     * Of these words FALL, DROP and LAUNCH carry 0x100000 and RISE carries 0x800000; REST carries
     * neither bit.
     */
    public static final int FALL = 0x4100000;
    public static final int DROP = 0x4500000;
    public static final int RISE = 0xC00004;
    public static final int LAUNCH = 0x6100000;

    // Phases of the play flow.
    private static final int BRIEF = 1;
    /**
     * setPhase(25) maps to PAUSE; phase 0 is the state init() and clear() leave behind.
     */
    private static final int PLAY = 4;
    private static final int END = 6;
    private static final int PAUSE = 16;
    private static final int RESULT = 20;

    /**
     * Group 0 is the ground, so at most 63 groups can move at once.
     */
    private static final int GROUPS = 64;
    /**
     * One 20-pixel row in 8.8 fixed point, which is 5120; yOffset and speed are compared against
     * it.
     */
    private static final int CELL = 20 << 8;
    /**
     * Length of each record table; 24 story, 20 special and 8 timed levels.
     */
    private static final int LEVELS = 52;

    // ---- a group ----

    // y offset of the group's blocks from their rows, 8.8 fixed point, negative upward
    public int yOffset;
    // the state word (REST, FALL, DROP, RISE, LAUNCH), 0 for a free group
    public int groupState;
    // the chain: lit again while in the air
    public int chain;
    // thrust gathered per column by Tile.activate
    public int[] thrust;
    // lit blocks per column
    public int[] litCount;
    // lowest lit block per column
    public Tile[] lowestLit;
    // queued in liftPool
    public boolean queued;
    // this group's index in groups
    public int index;
    // -1: the group rises until it is launched
    public int boost;
    // a state to take on the next frame, 0 for none
    public int nextState;
    // speed, 1/256 pixel per frame, upward positive
    public long speed;
    // lift still to be turned into speed
    public int pendingLift;
    // how many times the group landed on another moving group
    public int landings;
    // the tick the group last took off; blocks lit before it go out
    public int takeOffTick;

    // ---- the level table (MeteosCanvas.loadLevelTable) ----
    public static short[][] levelParams;
    public static byte[][] levelInfo;
    /**
     * Per level, an index into speedTable giving the gravity that moveGroup takes off a group's
     * speed each frame.
     */
    public static short[] levelValues;
    /**
     * Per level, the item bytes a block can be made from: low 4 bits the colour, bit 0x10 a
     * special block (see randomFlags).
     */
    public static byte[][] levelItems;
    /**
     * Raw per-item weights; selectLevel turns the current level's row into running sums for
     * pickWeighted.
     */
    public static short[][] levelWeights;
    /**
     * Launch multiplier by a group's chain, indexed up to 15.
     */
    public static byte[] comboTable;
    /**
     * Indexes used here: 0 points per launched block, 1 per lit block, 3 per cleared column, 4 the
     * top group speed, 5 the speed of a new dropping block.
     */
    public static short[] scoreTable;
    /**
     * Gravity per frame in 1/256 pixel, chosen by levelValues.
     */
    public static short[] speedTable;

    // ---- progress and save data ----
    public static byte[] records;
    public static int recordValue;
    /**
     * Bit 0 is set on the first play; while it is clear, confirming the briefing opens dialog 4
     * instead of starting.
     */
    public static int progressFlags;
    /**
     * Bit 1 is set when level 23, the last story level, is won.
     */
    public static int unlockFlags;
    public static boolean firstPlay = true;
    public static boolean allCleared;
    public static int maxLevel;
    public static int resumeLevel;
    /**
     * The furthest special level open; finish() moves it up by one, to no more than 43, when that
     * very level is won.
     */
    public static int specialProgress = 24;
    public static int lastSpecialLevel = 24;
    public static int unlockNotice;
    public static int unlockedWorld = -1;
    /**
     * Bit 0 set hides the tips of beginPlay.
     */
    public static int optionFlags;
    public static final int soundFlag = 2;
    public static boolean soundActive;
    public static boolean vibrateOff = true;
    /**
     * 0 Easy stretches the wave interval by half; 2 turns fastMode on in startLevel.
     */
    public static int settingIndex = 1;
    public static boolean tutorialSeen;
    public static boolean tutorialSkipped;
    public static boolean restartMusic;
    public static boolean restartRequested;
    /**
     * Set from outside; the next BRIEF frame starts play at once.
     */
    public static boolean retryRequested;
    public static boolean showBonus;

    // ---- the selected level ----
    public static int level;
    public static int levelIndex;
    public static int levelId;
    public static int mode;
    public static int columnCount;
    public static int goal;
    public static int timeLimit;
    public static int theme;
    public static int themeIndex;
    public static int worldIndex;
    public static int stageIndex;
    public static int stageMajor;
    public static int stageMinor;
    public static int characterIndex;
    private static short[] weights;

    // ---- the play flow ----
    public static int phase;
    /**
     * resumeGame sets both to 4; finish sets state 0 and stage 8.
     */
    public static int state;
    public static int stage;
    public static boolean menuOpen;
    public static boolean paused;
    public static boolean needsRedraw;
    /**
     * 0 during play, 1 once finish() has run.
     */
    public static int viewMode;
    /**
     * Index 0 ms played, 1 ms since the last wave, 2 ms since the last cursor move or swap (a hint
     * comes after 5000), 3 lives lost in mode 1.
     */
    public static int[] counters = new int[4];
    public static int score;
    public static int launchCount;
    public static boolean levelClear;
    /**
     * Copied by finish(): index 0 the time played in ms, index 1 the score.
     */
    public static int[] results = new int[2];
    /**
     * Whole seconds left of the time limit, or seconds played in mode 6, clamped at 0.
     */
    public static int levelTime;
    public static int barStart;
    public static Sprite popup;
    public static Sprite effect;
    public static Sprite messageSprite;
    public static boolean messageVisible;
    public static int[] tutorialMessages = {188, 189, 191, 192, 193};
    public static int[] hintMessages = {194, 195, 196, 197};
    public static int messageIndex;
    /**
     * 1 while the tutorial messages are shown; then the right key asks to skip and the 5 key goes
     * to the next message.
     */
    public static int tutorialStep;
    /**
     * 1183 moves the briefing from the story screen 27 on to screen 19.
     */
    public static int pendingEvent;
    /**
     * Ms left of doubled launch points, started at 30000 by a collected item of type 1.
     */
    public static int bonusTimer;
    public static boolean fastMode;
    public static boolean forceStop;
    public static Image background;
    private static boolean won;
    private static int endTimer;
    /**
     * Set when blocks are placed, swapped or landed; the next play frame runs fireMatches once and
     * clears it.
     */
    private static boolean pendingCheck;

    // ---- the board ----
    public static Game[] groups;
    public static Tile[][] board;
    /**
     * 11 in mode 1, else the level's column count; at most 12 by the size of the group arrays.
     */
    public static int columns;
    /**
     * Centres the board on the 240-pixel screen: 8 columns are 160 wide, so boardX is 40.
     */
    public static int boardX;
    public static int boardWidth;
    public static int boardBottom;
    /**
     * Starts at 12 per column; rules() warns at 2 or less and treats a column as full at maxSlots
     * or less.
     */
    public static int[] freeSlots;
    public static int maxSlots;
    public static int liveCount;
    public static byte[] cellColors = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Three bytes per run: pool index of the first block, of the last, and of a bridge block, any
     * index of 144 or more meaning none.
     */
    public static byte[] linkBuffer = new byte[3 * 288];
    public static int matchCount;
    public static boolean anyMatch;
    public static int liftPool = -1;
    /**
     * The group index held in each slot of liftPool.
     */
    public static byte[] liftGroups;
    /**
     * Collected items wait here until the next launch, where launch() cashes them in and empties
     * the pool.
     */
    public static int bonusPool = -1;
    public static Tile[] bonusTiles;
    public static int cursorColumn;
    /**
     * Kept to 0..10 because the cursor covers its row and the one below.
     */
    private static int cursorRow;
    public static int selectedColumn;
    /**
     * The block at the cursor's top row; hoverTile is the one beneath, and the 5 key swaps the
     * two.
     */
    public static Tile selectedTile;
    public static Tile hoverTile;
    public static Tile heldTile;
    /**
     * Scratch list filled by blocksOf; every caller reads it before the next blocksOf call, which
     * is why stepUp and moveGroup return straight after merge or land.
     */
    private static final Tile[] found = new Tile[144];

    /**
     * Per-column arrays sized for 12 columns, the widest board.
     */
    private Game(int index)
    {
        this.index = index;
        thrust = new int[12];
        litCount = new int[12];
        lowestLit = new Tile[12];
    }

    // ================= levels, records, progress =================

    public static int levelData(int lvl, int field)
    {
        // Fields of a level row read here: 0 columns, 1 starting rows, 2 wave interval in ms, 3
        // blocks per wave, 5 lives, 6 mode, 12 the goal in fives, 15 the time limit in seconds, 16
        // guardian energy.
        return levelParams[lvl][field];
    }

    public static int stat(int field)
    {
        return levelData(level, field);
    }

    public static int resultValue(int field)
    {
        return levelData(level, field);
    }

    /** 0 story, 1 special, 2 timed, from the level number. */
    public static int challengeType()
    {
        // Levels 0..23 give 0, 24..43 give 1, 44 and up give 2; level 30, for one, is special.
        return level < 24 ? 0 : level < 44 ? 1 : 2;
    }

    public static int ruleType()
    {
        return challengeType();
    }

    /** The index-th unsigned big-endian value of the given width in the records. */
    public static int readRecord(int index, int bytes)
    {
        // The value sits at byte index * bytes: index 60 of width 4 starts at byte 240.
        return (int) MeteosCanvas.readInt(records, index * bytes, bytes, true);
    }

    /** Field 0 the best score, 1 the best time in ms, 4 the best graded value; a table of 52 each. */
    public static int record(int lvl, int field)
    {
        // Each field is its own table of 52 values, so field 1 of level 3 is value 55, bytes
        // 220..223.
        return readRecord(field * LEVELS + lvl, 4);
    }

    private static void writeRecord(int lvl, int field, int value)
    {
        MeteosCanvas.writeLong(records, (field * LEVELS + lvl) * 4, value, 4);
    }

    public static void resetRecords()
    {
        // Zeroed room for five tables of 52 four-byte values, 1040 bytes; a zero best time reads
        // as no record.
        records = new byte[5 * LEVELS * 4];
    }

    public static int approach(int target, int value, int step)
    {
        // Steps toward target without passing it: target 93, value 300, step 24 gives 276, and
        // value 100 gives 93.
        if (value < target)
        {
            return Math.min(target, value + step);
        }
        return Math.max(target, value - step);
    }

    public static int randomInt(int n)
    {
        return MeteosCanvas.randomRange(0, n - 1);
    }

    /** Makes the level current with every field the loading and the play read from its row. */
    public static void selectLevel(int lvl)
    {
        level = levelIndex = levelId = lvl;
        mode = stat(6);
        columnCount = stat(0);
        // Field 12 holds the goal in fives: 8 means 40 launched blocks.
        goal = 5 * stat(12);
        timeLimit = stat(15);
        theme = themeIndex = characterIndex = levelInfo[lvl][1];
        // Story levels run three stages a world: level 7 is world 2, stage 1.
        if (lvl < 24)
        {
            worldIndex = stageMajor = lvl / 3;
            stageIndex = stageMinor = lvl % 3;
        }
        else
        {
            // the tally's stage row (screen 22) has the story's three stages
            worldIndex = theme;
            stageIndex = 0;
            // Special levels are pages of five and timed levels one a row: level 31 is 1-2, level
            // 47 is 3.
            stageMajor = lvl < 44 ? (lvl - 24) / 5 : lvl - 44;
            stageMinor = lvl < 44 ? (lvl - 24) % 5 : 0;
        }
        // pickWeighted reads cumulative weights
        short[] raw = levelWeights[lvl];
        // Running sums for pickWeighted: raw weights 3, 1, 2 become 3, 4, 6.
        weights = new short[raw.length];
        for (int i = 0, sum = 0; i < raw.length; i++)
        {
            weights[i] = (short) (sum += raw[i]);
        }
    }

    // ================= the board =================

    /** Builds the board for the selected level; loadStep runs it before the grid is made. */
    public static void init()
    {
        // The random source is made once, seeded from the current time, and kept across levels.
        if (MeteosCanvas.random == null)
        {
            MeteosCanvas.random = new Random(MeteosCanvas.now);
        }
        columns = mode == 1 ? 11 : columnCount;
        boardWidth = columns * 20;
        // boardBottom is set to the x just right of the last column.
        boardX = (240 - boardWidth) >> 1;
        boardBottom = boardX + boardWidth;
        freeSlots = new int[columns];
        for (int c = 0; c < columns; c++)
        {
            freeSlots[c] = 12;
        }
        liveCount = 0;
        groups = new Game[GROUPS];
        for (int i = 0; i < GROUPS; i++)
        {
            groups[i] = new Game(i);
        }
        // A pool of 64 for the groups waiting to take off and 16 for items collected before a
        // launch.
        liftPool = MeteosCanvas.allocPool(GROUPS);
        liftGroups = new byte[GROUPS];
        bonusPool = MeteosCanvas.allocPool(16);
        bonusTiles = new Tile[16];
        phase = 0;
    }

    public static void releaseBoard()
    {
        Tile.releaseGrid();
        Tile.buffer = null;
        board = null;
    }

    /** Drops the play state when the menus take over again. */
    public static void clear()
    {
        Sprite.resetLevel();
        MeteosCanvas.hasEnemy = false;
        groups = null;
        messageSprite = popup = effect = null;
        background = null;
        phase = state = stage = 0;
        menuOpen = paused = messageVisible = false;
        restartMusic = true;
    }

    private static Game newGroup(int word)
    {
        // The scan starts at 1 so the ground group is never handed out; a found group has all its
        // motion fields reset.
        for (int i = 1; i < GROUPS; i++)
        {
            Game g = groups[i];
            if (g.groupState == 0)
            {
                g.groupState = word;
                g.yOffset = g.pendingLift = g.chain = g.landings = g.nextState = g.boost = 0;
                g.speed = 0;
                g.takeOffTick = MeteosCanvas.tickCount;
                return g;
            }
        }
        // With all 63 in use, group 63 comes back as it is, still in its current state.
        return groups[GROUPS - 1];
    }

    private static Tile place(Game g, int flags, int row, int col)
    {
        Tile t = Tile.create(g.index, flags, row, col);
        t.depth = -1;
        return t;
    }

    /** A new block falling into row 0 of the column, in a group of its own. */
    public static Tile createTile(int column, int flags)
    {
        Game g = newGroup(DROP);
        // A negative speed moves the group down at scoreTable[5] from its first frame.
        g.speed = -scoreTable[5];
        pendingCheck = true;
        return place(g, flags, 0, column);
    }

    private static int randomFlags()
    {
        // An item of 0x13, for example, becomes colour 3 with flag 0x2000000.
        int item = levelItems[level][MeteosCanvas.pickWeighted(weights, weights.length)];
        return (item & 0xF) | ((item & 0x10) != 0 ? 0x2000000 : 0);
    }

    /** Redraws one block into the board buffer. */
    public static void refreshTile(Tile t)
    {
        t.setFlags(t.flags);
    }

    public static void clearSelection()
    {
        // Only one of selectedTile and hoverTile is dropped per call; heldTile is dropped each
        // time.
        if (selectedTile != null)
        {
            selectedTile = null;
        }
        else
        {
            hoverTile = null;
        }
        heldTile = null;
    }

    /** A launching group's blocks flash without lighting anything (Tile.activate). */
    public static boolean isLaunching(Tile t)
    {
        return t != null && t.getGroup().groupState == LAUNCH;
    }

    /** The board emptied: the first count columns are free again and a wave of bits >> 16 blocks refills it. */
    public static void clearRange(int count, int bits)
    {
        for (int c = 0; c < count; c++)
        {
            freeSlots[c] = 12;
        }
        // Each freed column scores scoreTable[3]; bits 0x30000 then drop a wave of 3 blocks.
        addScore(scoreTable[3] * count);
        wave(bits >> 16);
    }

    private static void wave(int n)
    {
        // Tries at most 4 tries per column and drops only into a column whose row 0 is empty, so a
        // crowded top can leave fewer than n blocks.
        for (int tries = 0; n > 0 && tries < 4 * columns; tries++)
        {
            int c = randomInt(columns);
            if (Tile.grid[0][c] == null)
            {
                createTile(c, randomFlags());
                n--;
            }
        }
    }

    /** Lights the runs that Tile.checkMatch found and lifts their groups. */
    private static void fireMatches()
    {
        // Tile.checkMatch fills linkBuffer and matchCount; the scan stops calling it at 280 runs
        // so the 288-entry buffer cannot overflow.
        matchCount = 0;
        for (int r = 0; r < 12; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                Tile t = Tile.grid[r][c];
                if (t != null && !t.isStriped() && matchCount < 280)
                {
                    t.checkMatch(false);
                }
            }
        }
        int lit = 0;
        for (int i = 0; i < matchCount; i++)
        {
            Tile a = Tile.pool[linkBuffer[3 * i] & 0xFF];
            Tile b = Tile.pool[linkBuffer[3 * i + 1] & 0xFF];
            int bi = linkBuffer[3 * i + 2] & 0xFF;
            // An index of 144 or more names no block, so the run has no bridge.
            Tile bridge = bi < 144 ? Tile.pool[bi] : null;
            if (bridge != null && !bridge.isStriped())
            {
                bridge.activate(bridge.groupIndex != 0, bridge, true);
            }
            // Walks from a to b one cell at a time by the sign of each difference, lighting every
            // non-striped block on the way, b included.
            int dr = Integer.signum(b.row - a.row);
            int dc = Integer.signum(b.col - a.col);
            for (int r = a.row, c = a.col;; r += dr, c += dc)
            {
                Tile t = Tile.grid[r][c];
                if (t != null && !t.isStriped())
                {
                    t.activate(t.groupIndex != 0, bridge, true);
                    lit++;
                    convertAround(t);
                }
                if (r == b.row && c == b.col)
                {
                    break;
                }
            }
        }
        matchCount = 0;
        if (lit > 0)
        {
            addScore(lit * scoreTable[1]);
        }
        // Every group the activations queued in liftPool takes off once, then the pool is emptied
        // for the next check.
        for (int i = 0; i < MeteosCanvas.getPoolCount(liftPool); i++)
        {
            takeOff(groups[liftGroups[MeteosCanvas.poolSlots[liftPool][i]]]);
        }
        MeteosCanvas.resetPool(liftPool);
    }

    /**
     * Striped blocks at rest beside a lit block (garbage, or lit blocks that fell back and went
     * out) become plain blocks.
     */
    private static void convertAround(Tile t)
    {
        for (int d = 0; d < 4; d++)
        {
            Tile n = Tile.getTile(t.row + (d == 0 ? -1 : d == 1 ? 1 : 0), t.col + (d == 2 ? -1 : d == 3 ? 1 : 0));
            // Checks the cells above, below, left and right; only resting striped blocks without
            // flag 0x8000000 change, and the & 0xF drops the special flag.
            if (n != null && n.isStriped() && n.groupIndex == 0 && (n.flags & 0x8000000) == 0)
            {
                n.setFlags(randomFlags() & 0xF);
            }
        }
    }

    /** The thrust the activations gathered lifts the group, or the lit part of the ground. */
    private static void takeOff(Game g)
    {
        int thrust = 0;
        Game target = g;
        // Lit ground blocks go into a fresh RISE group; a group already in the air instead counts
        // one more chain link for the combo table.
        if (g.index == 0)
        {
            target = newGroup(RISE);
        }
        else
        {
            target.chain++;
        }
        for (int c = 0; c < columns; c++)
        {
            thrust += g.thrust[c];
            Tile low = g.lowestLit[c];
            if (g.index == 0 && low != null)
            {
                // From the lowest lit block upward, each ground block in the column up to the
                // first gap joins the new group: lit at row 9 with rows 9..5 filled moves five
                // blocks.
                for (int r = low.row; r >= 0 && Tile.grid[r][c] != null && Tile.grid[r][c].groupIndex == 0; r--)
                {
                    Tile.grid[r][c].groupIndex = target.index;
                }
            }
            g.thrust[c] = g.litCount[c] = 0;
            g.lowestLit[c] = null;
        }
        g.queued = false;
        // The summed thrust is not speed yet; moveGroup turns at most 128 of it into speed each
        // frame.
        target.pendingLift += thrust;
        target.groupState = RISE;
        target.takeOffTick = MeteosCanvas.tickCount;
    }

    private static void moveGroup(Game g)
    {
        // A state queued by nextState takes effect at the start of the frame.
        if (g.nextState != 0)
        {
            g.groupState = g.nextState;
            g.nextState = 0;
        }
        int lift = Math.min(g.pendingLift, 128);
        g.pendingLift -= lift;
        // Example: lift 128 with gravity 40 adds 88 to the speed this frame.
        g.speed += lift - speedTable[levelValues[level]];
        // A boost of -1 pins the speed at the cap, so such a group keeps rising until stepUp
        // launches it.
        if (g.boost == -1 || g.speed > scoreTable[4])
        {
            g.speed = scoreTable[4];
        }
        // A rising group with no speed and no lift left turns to FALL.
        if (g.groupState == RISE && g.speed <= 0 && g.pendingLift <= 0)
        {
            g.groupState = FALL;
        }
        // Upward speed makes yOffset negative: offset -5000 at speed 200 reaches -5200, past
        // -5120, so stepUp moves the blocks a row and the offset becomes -80.
        g.yOffset -= (int) g.speed;
        while (g.groupState != 0 && g.yOffset <= -CELL)
        {
            stepUp(g);
        }
        // A falling group checks for a landing before each row it drops, and again once it has
        // landed or fallen less than a cell.
        while (g.groupState != 0 && g.yOffset > 0 && g.speed < 0)
        {
            // what the falling group lands on: the floor or the ground first, else a moving group
            int n = blocksOf(g);
            Game on = null;
            for (int i = n - 1; i >= 0; i--)
            {
                Tile below = Tile.getTile(found[i].row + 1, found[i].col);
                // Scans bottom rows first; the floor or a ground block under any block lands the
                // group on the ground at once, while another moving group is only noted.
                if (found[i].row == 11 || below != null && below.groupIndex == 0)
                {
                    on = groups[0];
                    break;
                }
                if (below != null && below.groupIndex != g.index && on == null)
                {
                    on = below.getGroup();
                }
            }
            if (on != null)
            {
                land(g, on);
                return;
            }
            // Less than one row fallen: the blocks stay in their rows and are drawn shifted by
            // yOffset.
            if (g.yOffset < CELL)
            {
                return;
            }
            g.yOffset -= CELL;
            // Bottom row first, so in a column the lower block leaves its cell before the one
            // above moves down into it.
            for (int i = n - 1; i >= 0; i--)
            {
                found[i].setRow(found[i].row + 1);
            }
        }
    }

    /** The group's blocks, top row first, into found; returns their count. */
    private static int blocksOf(Game g)
    {
        int n = 0;
        for (int r = 0; r < 12; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                Tile t = Tile.grid[r][c];
                if (t != null && t.groupIndex == g.index)
                {
                    found[n++] = t;
                }
            }
        }
        return n;
    }

    /** Moves a rising group one row up, or launches it when it leaves the top. */
    private static void stepUp(Game g)
    {
        int n = blocksOf(g);
        for (int i = 0; i < n; i++)
        {
            Tile t = found[i];
            // Any block in row 0 about to rise further sends the whole group off the board.
            if (t.row == 0)
            {
                launch(g);
                return;
            }
            Tile above = Tile.grid[t.row - 1][t.col];
            if (above != null && above.groupIndex != g.index)
            {
                // A ground block above stops the group just short of a full row up, which ends the
                // stepUp loop, and it falls back with no speed or lift.
                if (above.groupIndex == 0)
                {
                    // blocked by the ground: the group stops and falls back
                    g.yOffset = -CELL + 1;
                    g.speed = 0;
                    g.pendingLift = 0;
                    g.groupState = FALL;
                    return;
                }
                // A moving group above is absorbed into this one and no row is moved; the stepUp
                // loop in moveGroup then runs again with the larger group.
                merge(above.getGroup(), g);
                return;
            }
        }
        // Top row first, so in a column the upper block leaves its cell before the one below moves
        // up.
        g.yOffset += CELL;
        for (int i = 0; i < n; i++)
        {
            found[i].setRow(found[i].row - 1);
        }
    }

    /** Every block of from joins into. */
    private static void merge(Game from, Game into)
    {
        for (int i = blocksOf(from) - 1; i >= 0; i--)
        {
            found[i].groupIndex = into.index;
        }
        // The absorbed group's unspent lift carries over; its yOffset and speed are dropped and
        // the group is freed.
        into.pendingLift += from.pendingLift;
        from.groupState = 0;
    }

    private static void land(Game g, Game on)
    {
        g.yOffset = 0;
        // Landing on a moving group merges into it and counts a landing on that group; landing on
        // the ground rests the blocks and asks for a match check.
        if (on.index != 0)
        {
            on.landings++;
            merge(g, on);
            return;
        }
        for (int i = blocksOf(g) - 1; i >= 0; i--)
        {
            found[i].groupIndex = 0;
        }
        g.groupState = 0;
        pendingCheck = true;
    }

    private static void launch(Game g)
    {
        // Set before the blocks are activated, so isLaunching holds for them while they flash.
        g.groupState = LAUNCH;
        int count = blocksOf(g);
        boolean hit = false;
        for (int i = 0; i < count; i++)
        {
            Tile t = found[i];
            // With an enemy on the board, each launched block is tested against every active
            // sprite slot at its column.
            for (int s = 0; MeteosCanvas.hasEnemy && s < Sprite.slotCount; s++)
            {
                hit |= Sprite.slotActive[s] && Sprite.collidesWithSlot(t.col, s);
            }
            t.activate(false, t, false);
            t.destroy();
        }
        g.groupState = 0;
        Tile.flushAll();
        for (int i = 0; i < MeteosCanvas.getPoolCount(bonusPool); i++)
        {
            Tile item = bonusTiles[MeteosCanvas.poolSlots[bonusPool][i]];
            if ((item.flags & 0xFF) == 1)
            {
                bonusTimer = 30000;
            }
            else if ((item.flags & 0xFF) == 2)
            {
                addScore(5 * scoreTable[0]);
            }
        }
        MeteosCanvas.resetPool(bonusPool);
        // Items are cashed in first, so one of type 1 doubles this very launch: 6 blocks at 10
        // points with combo 3 and the bonus score 360.
        int points = count * scoreTable[0] * comboTable[Math.min(g.chain, 15)] * (bonusTimer > 0 ? 2 : 1);
        addScore(points);
        MeteosCanvas.setMessage(0x15000000 | points);
        launchCount += count;
        if (hit)
        {
            Sprite.drainEnergy(count);
        }
        // Modes 2 and 6 have no launch goal, so their progress bar is left alone.
        if (mode != 2 && mode != 6)
        {
            MeteosCanvas.barTarget = launchCount;
            MeteosCanvas.dirtyFlags |= 8;
            MeteosCanvas.checkProgress(launchCount, count);
        }
    }

    private static void addScore(int points)
    {
        score += points;
        MeteosCanvas.dirtyFlags |= 1;
    }

    /** The swap hint: a pair of blocks in a column that would make a run, found on the packed states. */
    private static void findHint()
    {
        for (int r = 0; r < 11; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                Tile a = Tile.grid[r][c];
                Tile b = Tile.grid[r + 1][c];
                if (a == null || b == null || a.groupIndex != 0 || b.groupIndex != 0 || a.isStriped() || b.isStriped())
                {
                    continue;
                }
                // Swaps the two packed states in place, tests both for a run, then puts them back:
                // b takes the value a now holds, and a gets sa.
                byte sa = Tile.tileStates[a.slot][c];
                Tile.tileStates[a.slot][c] = Tile.tileStates[b.slot][c];
                Tile.tileStates[b.slot][c] = sa;
                boolean run = a.hasMatchRun() || b.hasMatchRun();
                Tile.tileStates[b.slot][c] = Tile.tileStates[a.slot][c];
                Tile.tileStates[a.slot][c] = sa;
                if (run)
                {
                    MeteosCanvas.startBounce();
                    if (MeteosCanvas.tiles != null)
                    {
                        MeteosCanvas.setHintTiles(a, b);
                    }
                    return;
                }
            }
        }
    }

    // ================= the flow =================

    /** Plays the selected level from its start on the loaded board: the briefing first. */
    public static void startLevel()
    {
        abandonLevel();
        // The board is rebuilt only when there is none yet or its width no longer fits the level.
        if (Tile.grid == null || Tile.grid[0].length != (mode == 1 ? 11 : columnCount))
        {
            init();
            Tile.createGrid(columns);
        }
        for (int r = 0; r < 12; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                if (Tile.grid[r][c] != null)
                {
                    Tile.grid[r][c].destroy();
                }
            }
        }
        Tile.flushAll();
        for (int i = 0; i < GROUPS; i++)
        {
            groups[i].groupState = 0;
        }
        groups[0].groupState = REST;
        MeteosCanvas.resetPool(liftPool);
        MeteosCanvas.resetPool(bonusPool);
        // Fills the bottom stat(1) rows: a value of 4 fills rows 11 down to 8.
        for (int r = 11; r >= 12 - stat(1); r--)
        {
            for (int c = 0; c < columns; c++)
            {
                Tile t = place(groups[0], randomFlags(), r, c);
                // Rerolls a block up to 8 times while it would make a run, so a starting run stays
                // possible but rare.
                for (int tries = 0; tries < 8 && t.hasMatchRun(); tries++)
                {
                    t.setFlags(randomFlags());
                }
            }
        }
        board = Tile.grid;
        score = launchCount = bonusTimer = endTimer = 0;
        counters = new int[4];
        results = new int[2];
        levelClear = won = pendingCheck = false;
        fastMode = settingIndex == 2;
        cursorColumn = columns >> 1;
        cursorRow = 9;
        viewMode = 0;
        popup = effect = null;
        MeteosCanvas.setMessage(0);
        MeteosCanvas.noticeTimer = 0;
        MeteosCanvas.lastLostLives = 0;
        if (restartRequested)
        {
            restartRequested = tutorialSkipped = false;
            messageIndex = 0;
        }
        menuOpen = true;
        phase = BRIEF;
        MeteosCanvas.clearKeys();
        // the first stage of a world opens with its story
        Widget.closeScreen(level < 24 && level % 3 == 0 && level > 0 ? 27 : 19);
    }

    private static void beginPlay()
    {
        resumeGame();
        // Bit 0 of progressFlags is saved at once, so the first-play dialog is not offered again.
        if (firstPlay)
        {
            firstPlay = false;
            progressFlags |= 1;
            MeteosCanvas.syncSaveData(true);
        }
        MeteosCanvas.hasEnemy = mode == 2;
        if (mode == 2)
        {
            Sprite.slotCount = 1;
            Sprite.energy = Sprite.targetEnergy = stat(16);
            Sprite.initLevel();
        }
        MeteosCanvas.initHud();
        // Level 0 plays the tutorial unless it was skipped; with tips on, levels 1, 4, 7 and so on
        // show the next unseen hint, one per such level.
        if (level == 0 && !tutorialSkipped)
        {
            messageIndex = 0;
            showNext(tutorialMessages);
        }
        else if (level > 0 && (optionFlags & 1) == 0 && messageIndex < hintMessages.length && level % 3 == 1)
        {
            showNext(hintMessages);
        }
    }

    private static void showNext(int[] messages)
    {
        // Past the last message the box closes instead.
        if (messageIndex >= messages.length)
        {
            closeMessage();
            return;
        }
        messageVisible = true;
        // Only the tutorial list sets step 1, which changes what the keys do in play().
        tutorialStep = messages == tutorialMessages ? 1 : 0;
        if (messageSprite == null)
        {
            messageSprite = Sprite.allocate(43, 0, 1, 24, 170, -1);
        }
        MeteosCanvas.showMessage(messages[messageIndex++], 2);
    }

    private static void closeMessage()
    {
        // after the tutorial the hints start from the first
        if (tutorialStep == 1)
        {
            messageIndex = 0;
        }
        messageVisible = false;
        tutorialStep = 0;
        messageSprite = null;
        needsRedraw = true;
    }

    /** Leaves the level without a record. */
    public static void abandonLevel()
    {
        Sprite.resetLevel();
        MeteosCanvas.hasEnemy = false;
        MeteosCanvas.stopCurrent();
        messageVisible = false;
        messageSprite = null;
        tutorialStep = 0;
        state = stage = 0;
        restartMusic = true;
    }

    /** Closes the pause menu or a dialog and plays on. */
    public static void resumeGame()
    {
        // dirtyFlags -1 marks every part of the HUD for redraw.
        phase = PLAY;
        state = stage = 4;
        menuOpen = paused = false;
        needsRedraw = true;
        MeteosCanvas.dirtyFlags = -1;
        MeteosCanvas.clearKeys();
        MeteosCanvas.playTrack(MeteosCanvas.levelTrack(level));
    }

    public static void skipTutorial()
    {
        // Advances to the next tutorial message, or closes the box past the last one.
        showNext(tutorialMessages);
        tutorialSeen = true;
    }

    /** Phase 25 opens the pause menu. */
    public static void setPhase(int p)
    {
        // 25 is a request, not a phase: it becomes PAUSE with the pause menu on screen 25.
        if (p == 25)
        {
            phase = PAUSE;
            menuOpen = paused = true;
            state = 0;
            MeteosCanvas.stopCurrent();
            Widget.closeScreen(25);
            return;
        }
        phase = p;
    }

    /** A timed level that is not retried shows its results on the given screen. */
    public static void setupLevel(int screen)
    {
        phase = RESULT;
        menuOpen = true;
        Widget.closeScreen(screen);
    }

    private static void finish(boolean win)
    {
        won = win;
        phase = END;
        state = 0;
        stage = 8;
        viewMode = 1;
        endTimer = 0;
        levelClear = win;
        MeteosCanvas.stopCurrent();
        MeteosCanvas.playTrack(win ? 6 : 9);
        popup = Sprite.allocate(10, win ? 6 : 7, 2, 120, 180, -1);
        results[0] = counters[0];
        results[1] = score;
        // Whole seconds played: a 120-second limit with 45600 ms played leaves levelTime 75.
        int seconds = counters[0] / 1000;
        levelTime = Math.max(0, mode == 6 ? seconds : stat(15) - seconds);
        // A loss writes no records, except in mode 6, where the level runs until a column fills.
        if (!win && mode != 6)
        {
            return;
        }
        // The timed level's bonus panel shows when this score beats the stored best.
        showBonus = score > record(level, 0) && mode == 6;
        if (score > record(level, 0))
        {
            writeRecord(level, 0, score);
        }
        int best = record(level, 1);
        // A stored 0 means no best time yet; mode 6 keeps the longest time, other modes the
        // shortest.
        if (best == 0 || (mode == 6 ? counters[0] > best : counters[0] < best))
        {
            writeRecord(level, 1, counters[0]);
        }
        if (levelTime > record(level, 4))
        {
            writeRecord(level, 4, levelTime);
        }
        // A special level opens the next only when it is the furthest one open.
        if (challengeType() == 1 && level == specialProgress && specialProgress < 43)
        {
            specialProgress++;
        }
        if (level == 23)
        {
            unlockFlags |= 2;
        }
        MeteosCanvas.syncSaveData(true);
    }

    /** One frame of the play screen: MeteosCanvas.updateFrame runs it in game state 2. */
    public static void update()
    {
        int sub = MeteosCanvas.subState;
        // subState 1 with the briefing open starts play, the dialog 4 answer; any other of these
        // two values restarts the level from its briefing.
        if (sub == 131072 || sub == 1)
        {
            // finishStep starts a loaded level; resolveDialog's dialog 4 goes on from the briefing
            MeteosCanvas.subState = 8;
            if (phase == BRIEF && sub == 1)
            {
                beginPlay();
            }
            else
            {
                startLevel();
            }
        }
        // Screen phases hand the frame to Widget and return without drawing the board.
        if (phase == BRIEF || phase == PAUSE || phase == RESULT)
        {
            Widget.update();
            // The mask taken as confirm here and in play(); the 5 key is among them according to
            // the game's own texts.
            boolean confirm = MeteosCanvas.inputPressed(0x40410);
            int screen = Widget.pendingScreen;
            // Only the first case that matches runs each frame.
            if (phase == BRIEF && retryRequested)
            {
                retryRequested = false;
                beginPlay();
            }
            else if (phase == BRIEF && screen == 27 && pendingEvent == 1183)
            {
                pendingEvent = 0;
                Widget.closeScreen(19);
            }
            else if (phase == BRIEF && screen == 19 && confirm)
            {
                if ((progressFlags & 1) == 0)
                {
                    Widget.openDialog(4);
                }
                else
                {
                    beginPlay();
                }
            }
            else if (phase == RESULT && (screen == 20 || screen == 21) && confirm)
            {
                MeteosCanvas.clearKeys();
                Widget.closeScreen(22);
            }
            else if (phase == RESULT && screen == 22 && confirm && challengeType() == 1)
            {
                MeteosCanvas.startLoading(8, 1, 13);
            }
            return;
        }
        if (phase == PLAY)
        {
            play();
        }
        else if (phase == END)
        {
            // The end popup plays for at least 1500 ms before the result screen or the retry
            // dialog.
            endTimer += (int) MeteosCanvas.frameDeltaTotal;
            if (endTimer > 1500 && (popup == null || popup.finished))
            {
                phase = RESULT;
                menuOpen = true;
                if (won && challengeType() == 0)
                {
                    Widget.closeScreen(20);
                }
                else if (won)
                {
                    // the values of the results screen
                    Widget.texts[13] = MeteosCanvas.toBytes("" + score);
                    // Minutes, tens of seconds and seconds: 125400 ms gives 2, 0 and 5, shown as
                    // 2:05.
                    Widget.texts[14] = MeteosCanvas.toBytes(counters[0] / 60000 + ":" + counters[0] / 10000 % 6 + counters[0] / 1000 % 10);
                    Widget.closeScreen(21);
                }
                else
                {
                    Widget.openDialog(3);
                }
                MeteosCanvas.clearKeys();
                return;
            }
        }
        draw();
    }

    private static void play()
    {
        int delta = (int) MeteosCanvas.frameDeltaTotal;
        // While a message box is open the board stands still and the clocks do not run.
        if (messageVisible)
        {
            // 0x20000 is the key that opens the pause menu in play.
            if (MeteosCanvas.inputPressed(0x20000) && tutorialStep == 1)
            {
                phase = PAUSE;
                menuOpen = paused = true;
                Widget.openDialog(12);
            }
            else if (MeteosCanvas.inputPressed(0x40410))
            {
                if (tutorialStep == 1)
                {
                    showNext(tutorialMessages);
                }
                else
                {
                    closeMessage();
                }
            }
            return;
        }
        if (MeteosCanvas.inputPressed(0x20000))
        {
            setPhase(25);
            return;
        }
        input();
        // counters[0] runs from the first play frame; pause and message frames return above and
        // are not counted.
        counters[0] += delta;
        counters[1] += delta;
        counters[2] += delta;
        if (bonusTimer > 0)
        {
            bonusTimer -= delta;
        }
        // on Easy (settingIndex 0) new blocks come half as late again
        if (counters[1] >= (settingIndex == 0 ? stat(2) * 3 / 2 : stat(2)))
        {
            // Easy stretches the interval: a field 2 of 2000 ms gives a wave every 3000 ms.
            counters[1] = 0;
            wave(stat(3));
        }
        // 5000 ms with no cursor move or swap brings up a hint and starts the wait again.
        if (counters[2] > 5000)
        {
            counters[2] = 0;
            findHint();
        }
        MeteosCanvas.updateBounce();
        if (MeteosCanvas.hasEnemy)
        {
            // the enemy, placed below the screen by Sprite.initLevel, rises to the top of the board
            Sprite enemy = Sprite.slots[0];
            enemy.setPosition(enemy.getX(), approach(93, enemy.getY(), 24));
            Sprite.updateGame();
        }
        // Group 0 is the ground and does not move.
        for (int i = 1; i < GROUPS; i++)
        {
            Game g = groups[i];
            if (g.groupState != 0)
            {
                moveGroup(g);
            }
        }
        // Runs after the groups moved, so blocks that landed this frame are matched the same
        // frame.
        if (pendingCheck)
        {
            pendingCheck = false;
            fireMatches();
        }
        // While allCleared is false, message 143 is set on each frame whose message code has no
        // type in its top byte.
        if (!allCleared && (MeteosCanvas.messageCode & ~0xffffff) == 0)
        {
            MeteosCanvas.setMessage(0x60000000 | 143);
        }
        rules();
    }

    private static void input()
    {
        int c = cursorColumn;
        int r = cursorRow;
        // Each direction tests two key bits, one from each key group mapped by MeteosCanvas.
        if (MeteosCanvas.inputPressed(4 | 0x200))
        {
            c = Math.max(0, c - 1);
        }
        if (MeteosCanvas.inputPressed(1 | 0x800))
        {
            c = Math.min(columns - 1, c + 1);
        }
        if (MeteosCanvas.inputPressed(2 | 0x80))
        {
            r = Math.max(0, r - 1);
        }
        if (MeteosCanvas.inputPressed(8 | 0x2000))
        {
            r = Math.min(10, r + 1);
        }
        if (c != cursorColumn || r != cursorRow)
        {
            counters[2] = 0;
        }
        cursorColumn = c;
        cursorRow = r;
        // The cursor reads the cell at its row and the one beneath; either may be empty.
        selectedTile = Tile.grid[r][c];
        hoverTile = Tile.grid[r + 1][c];
        // Only two blocks of the same group, neither striped, swap, and only their flags move: the
        // blocks keep their cells and groups.
        if (MeteosCanvas.inputPressed(0x10 | 0x400) && selectedTile != null && hoverTile != null
                && selectedTile.groupIndex == hoverTile.groupIndex && !selectedTile.isStriped() && !hoverTile.isStriped())
        {
            Tile a = selectedTile;
            Tile b = hoverTile;
            int f = a.flags;
            a.setFlags(b.flags);
            b.setFlags(f);
            if (a.isFrozen())
            {
                Sprite.createWithBehavior(15, 0, a);
            }
            if (b.isFrozen())
            {
                Sprite.createWithBehavior(15, 0, b);
            }
            heldTile = a;
            counters[2] = 0;
            pendingCheck = true;
        }
    }

    /** Win and loss by mode, and the columns that fill up. */
    private static void rules()
    {
        for (int c = 0; c < columns; c++)
        {
            Tile top = Tile.grid[0][c];
            // The warning names the last such column in the scan and is set again each frame it
            // holds.
            if (freeSlots[c] <= 2)
            {
                selectedColumn = c;
                MeteosCanvas.setMessage(0x45000000 | 82);
            }
            // A column counts as full only with a resting ground block in row 0 and freeSlots at
            // maxSlots or less.
            if (freeSlots[c] > maxSlots || top == null || top.groupIndex != 0)
            {
                continue;
            }
            // In mode 1, with stat(5) of 3, the first two full columns are emptied and the third
            // ends the level.
            if (mode == 1 && ++counters[3] < stat(5))
            {
                // a full column costs a life and is emptied
                for (int r = 0; r < 12; r++)
                {
                    if (Tile.grid[r][c] != null)
                    {
                        Tile.grid[r][c].destroy();
                    }
                }
                Tile.flushAll();
                MeteosCanvas.setMessage(0x30000000 | 139);
                continue;
            }
            finish(false);
            return;
        }
        int time = counters[0];
        // Mode 2 wins when the enemy reaches sprite phase 6; mode 6 cannot win here; others win at
        // the goal, and mode 4 also by lasting the time limit.
        if (mode == 2 ? Sprite.phase == 6 : mode != 6 && (launchCount >= goal || mode == 4 && time >= timeLimit * 1000))
        {
            finish(true);
        }
        else if (mode == 3 && time >= timeLimit * 1000)
        {
            finish(false);
        }
    }

    // ================= drawing =================

    private static void draw()
    {
        Graphics g = MeteosCanvas.graphics;
        if (needsRedraw)
        {
            needsRedraw = false;
            // A full redraw clears the whole 240 by 320 screen and marks every HUD part dirty.
            MeteosCanvas.fillScreenRect(0, 0, 240, 320, 0);
            MeteosCanvas.dirtyFlags = -1;
        }
        // Starts the dirty band empty, from y 320, so updateTile calls can widen it.
        MeteosCanvas.dirtyStart = 320;
        MeteosCanvas.dirtyLength = 0;
        MeteosCanvas.setClip(0, 78, 240, 242);
        g.setColor(0);
        g.fillRect(0, 78, 240, 242);
        if (background != null)
        {
            g.drawImage(background, 0, 76, Graphics.TOP | Graphics.LEFT);
        }
        for (int r = 0; r < 12; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                Tile t = Tile.grid[r][c];
                if (t == null)
                {
                    continue;
                }
                int x = t.getScreenX() + t.offsetX;
                int y = t.getScreenY() + t.offsetY;
                // Each block is clipped to its own 20-pixel cell, cut at y 78 where the board area
                // begins.
                int top = Math.max(y, 78);
                MeteosCanvas.setClip(x, top, 20, y + 20 - top);
                // The buffer holds column c's image at x c * 20 and slot row at y slot * 20 - 2,
                // so the offset puts that cell at the block's screen position.
                g.drawImage(Tile.buffer, x - c * 20, y - (t.slot * 20 - 2), Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < 3; i++)
        {
            Sprite.updateBucket(i);
        }
        if (MeteosCanvas.hasEnemy && Sprite.slots != null)
        {
            MeteosCanvas.drawSprites();
        }
        if (phase == PLAY)
        {
            MeteosCanvas.setClip(0, 78, 240, 242);
            g.setColor(0xffffff);
            // A 20 by 40 frame around the cursor's two rows.
            g.drawRect(boardX + cursorColumn * 20, 76 + cursorRow * 20, 19, 39);
        }
        Sprite[] effects = {MeteosCanvas.topEffect, MeteosCanvas.bottomEffect, popup};
        for (int i = 0; i < 3; i++)
        {
            if (effects[i] != null && effects[i].running)
            {
                effects[i].animate();
            }
        }
        MeteosCanvas.drawMessage();
        MeteosCanvas.drawNotice();
        MeteosCanvas.drawMessageBox();
        MeteosCanvas.drawTopHud();
    }

    // ================= a group's own calls =================

    /** Redraws the group's blocks in the buffer: lit look when lit, plain otherwise. */
    public void redraw(boolean lit)
    {
        for (int i = blocksOf(this) - 1; i >= 0; i--)
        {
            // Bit 0x1000000 gives the lit look; the flags each block keeps are left unchanged.
            found[i].setFlags(lit ? found[i].flags | 0x1000000 : found[i].flags);
        }
    }

    /** Marks the band a block of this group covers at the given offset as changed. */
    public void updateTile(Tile t, int offset, boolean lit)
    {
        // The offset's whole pixels shift the band: row 3 at offset -1280 starts at 76 + 60 - 5, y
        // 131, and runs 20 pixels.
        int y = 76 + t.row * 20 + (offset >> 8) + t.offsetY;
        MeteosCanvas.extendDirtyRange(y, y + 20);
    }
}
