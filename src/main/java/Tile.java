/*
 * Keeps the block grid for the board: a fixed pool of Tile objects, a row-indexed grid of tile
 * references and a slot-indexed byte map of tile kinds used for quick match tests. Tiles are
 * placed with create, which picks a stacking slot and then sets flags; setFlags redraws the tile
 * into the shared board buffer and refreshes its byte in tileStates, so the two stay in step.
 * findLinePieces and hasMatchRun read that state to detect runs, and activate marks matched tiles,
 * adds thrust to their group's per-column counters and queues the group once in Game.liftPools.
 * destroy frees a tile and records columns whose slots must be re-packed later by flushAll.
 * initGrid or createGrid must run before any other static method, since all arrays are sized from
 * Game.columns there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One block on the grid.
 *
 * <p>Each tile carries a group index (into {@link Game#groups}), a flag
 * word, and a handful of bookkeeping fields (column, row, slot within the
 * column, etc).
 *
 * <p>{@link #grid} is {@code Tile[12][Game.columns]} and {@link #tileStates}
 * is {@code byte[12][Game.columns]}, indexed by slot and column.
 */
public final class Tile
{
    /**
     * Indexed [row][col]; each cell holds the pool tile at that row, or null.
     */
    public static Tile[][] grid;

    /**
     * Indexed [slot][col]; -1 marks an empty or striped cell, 127 a frozen one, any other value
     * the tile's kind (low byte of flags).
     */
    public static byte[][] tileStates;

    /**
     * Low byte is the kind, bits 8..15 the drawing and animation state, bit 24 the striped flag,
     * bit 25 frozen, bit 27 locked; findLinePieces may also set bits from 16 up on a frozen bridge
     * tile.
     */
    public int flags;

    public int groupIndex;

    // column in the grid
    public int col;

    // row in the grid
    public int row;

    /**
     * Set to MeteosCanvas.tickCount on activation; updateSprite compares it with the group's
     * takeOffTick.
     */
    public int depth;

    /**
     * Position in pool; used to free the tile and stored in Game.linkBuffer to name it.
     */
    public int index;

    // 0..11 position in column
    public int slot;

    // number of rows this tile covers
    public int span;

    public Tile partner;

    /**
     * Pixel displacement added to the screen position in updateSprite; findLinePieces treats a
     * tile with any nonzero offset as an empty cell.
     */
    public int offsetX;

    public int offsetY;

    // still alive on the board
    public boolean active;

    /**
     * Preallocated so create never allocates; which entries are free is tracked by the
     * MeteosCanvas pool behind poolHandle.
     */
    public static Tile[] pool;

    /**
     * -1 until initGrid obtains a handle from MeteosCanvas.allocPool.
     */
    public static int poolHandle = -1;

    /**
     * Board image each tile paints itself into at (col*20, slot*20-2).
     */
    public static Image buffer;

    public static Graphics bufferGraphics;

    // Per-column highest slot to re-stack in flushAll
    public static byte[] slotDepth;

    /**
     * Every tileStates cell starts at -1 so empty cells never match a tile kind; the pool handle
     * is reset before the 144 Tile objects are made.
     */
    public static void initGrid()
    {
        grid = null;
        grid = new Tile[12][Game.columns];
        tileStates = new byte[12][Game.columns];
        for (int i = 0; i < 12; i++)
        {
            for (int j = 0; j < Game.columns; j++)
            {
                tileStates[i][j] = -1;
            }
        }
        slotDepth = new byte[Game.columns];
        poolHandle = MeteosCanvas.allocPool(144);
        MeteosCanvas.resetPool(poolHandle);
        pool = new Tile[144];
        for (int i = 0; i < 144; i++)
        {
            pool[i] = new Tile();
        }
    }

    public static void releaseGrid()
    {
        grid = null;
        tileStates = null;
        pool = null;
        slotDepth = null;
    }

    /**
     * Limits drawing to one 20x20 cell so the shifted strip images in draw show just one frame.
     */
    private static void clipTo(int x, int y, int w, int h)
    {
        bufferGraphics.setClip(x, y, w, h);
    }

    private void clearState()
    {
        tileStates[slot][col] = -1;
    }

    /**
     * Returns true when a horizontal run of three matching cells crosses this slot, or when the
     * two slots below both match; frozen cells (127) count as any kind. Example with kind 3 and
     * states 5,3,3,127,2 across col-2..col+2: the run counts 1,2,3 and the mismatch at 2 finds run
     * 3, returning true.
     */
    public final boolean hasMatchRun()
    {
        int run = 0;
        byte kind = tileStates[slot][col];
        for (int i = -2; i <= 2; i++)
        {
            // Out-of-range cells read as -1, so they break a run like an empty cell.
            int s = getState(slot, col + i);
            if (s != kind && s != 127)
            {
                if (run <= 0)
                {
                    continue;
                }
                if (run >= 3)
                {
                    return true;
                }
                run = 0;
                continue;
            }
            run++;
        }
        if (run >= 3)
        {
            return true;
        }
        // Higher slot numbers lie lower in the column (flushColumn gives the bottom tile slot 11),
        // so these are the two cells beneath.
        int s1 = getState(slot + 1, col);
        int s2 = getState(slot + 2, col);
        // Two frozen cells alone do not make a vertical match; with one frozen cell, e.g. s1=127
        // and s2=3 for kind 3, s1 becomes 3 and the test passes.
        if (s1 == 127 && s2 == 127)
        {
            return false;
        }
        if (s1 == 127)
        {
            s1 = kind;
        }
        if (s2 == 127)
        {
            s2 = kind;
        }
        if (s1 == s2 && s1 == kind)
        {
            return true;
        }
        return false;
    }

    /**
     * Striped wins over frozen, so a tile with both bits stores -1 and drops out of match tests.
     */
    private void updateState()
    {
        int s = flags & 0xFF;
        if (isStriped())
        {
            s = -1;
        }
        else if (isFrozen())
        {
            s = 127;
        }
        tileStates[slot][col] = (byte) s;
    }

    private static int getState(int slot, int col)
    {
        if (!MeteosCanvas.inRange(slot, 0, 11) || !MeteosCanvas.inRange(col, 0, Game.columns - 1))
        {
            return -1;
        }
        return tileStates[slot][col];
    }

    /**
     * The tile is drawn before its state byte changes; both use the current slot, so slot must
     * already be set.
     */
    public final void setFlags(int f)
    {
        flags = f;
        draw();
        updateState();
    }

    private int getKind()
    {
        return flags & 0xFF;
    }

    public final int getFixedY()
    {
        Game group = Game.groups[groupIndex];
        // Example: row 2 with yOffset 0x0305 gives 2*20*256 + 0x0305 = 10240 + 773 =
        // 11013.
        return row * 20 * 256 + group.yOffset;
    }

    public final int getYOffset()
    {
        Game group = Game.groups[groupIndex];
        return group.yOffset;
    }

    private int getGroupState()
    {
        Game group = Game.groups[groupIndex];
        return group.groupState;
    }

    /**
     * Bit 24; activate sets it with the locked bit (0x9000000), which turns the tile's state byte
     * to -1.
     */
    public final boolean isStriped()
    {
        if ((flags & 0x1000000) == 0x1000000)
        {
            return true;
        }
        return false;
    }

    public final boolean isFrozen()
    {
        if ((flags & 0x2000000) == 0x2000000)
        {
            return true;
        }
        return false;
    }

    private boolean isLocked()
    {
        if ((flags & 0x8000000) == 0x8000000)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the grid entry in the last row the tile covers, row+span-1; with span 1 that is the
     * tile's own cell.
     */
    public final Tile getBelow()
    {
        return grid[row + span - 1][col];
    }

    public static Tile getTile(int row, int col)
    {
        if (!MeteosCanvas.inRange(row, 0, 11) || !MeteosCanvas.inRange(col, 0, Game.columns - 1))
        {
            return null;
        }
        return grid[row][col];
    }

    /**
     * Keyed on the group's state, not the tile's own flags, so every tile of a group shares the
     * answer.
     */
    private boolean isSmall()
    {
        int r = getGroupState();
        // States at or below REST count as small; see canMergeWith.
        if (r <= Game.REST)
        {
            return true;
        }
        return false;
    }

    /**
     * True when this tile can join the same match group as {@code other}.
     * Cells of the same kind always match. Two small cells match each
     * other regardless of kind.
     */
    public final boolean canMergeWith(Tile other)
    {
        if (null == other)
        {
            return false;
        }
        // Compares group indexes: tiles of one group always pass, tiles of different groups pass
        // only when both groups are at or below REST.
        if (other.groupIndex != groupIndex && (!other.isSmall() || !isSmall()))
        {
            return false;
        }
        return true;
    }

    /**
     * The old cell is cleared first so that setting the same row leaves the tile in place; any
     * tile already in the new cell is overwritten.
     */
    public final void setRow(int newRow)
    {
        grid[row][col] = null;
        row = newRow;
        grid[row][col] = this;
    }

    /**
     * Top-most active tile in {@code col}, or {@code null}.
     */
    public static Tile getTopTile(int col)
    {
        // Scans from row 0 downward, so the first hit has the smallest row index.
        for (int i = 0; i < 12; i++)
        {
            if (grid[i][col] != null)
            {
                return grid[i][col];
            }
        }
        return null;
    }

    /**
     * Cells are 20 pixels wide, offset by the board's left edge.
     */
    public final int getScreenX()
    {
        return col * 20 + Game.boardX;
    }

    public final int getScreenY()
    {
        int base = 76;
        // The high bits of yOffset (shifted right by 8) act as an extra vertical pixel
        // offset.
        return base + row * 20 + (Game.groups[groupIndex].yOffset >> 8);
    }

    public final Game getGroup()
    {
        return Game.groups[groupIndex];
    }

    /**
     * Grows a contiguous span out from this tile, up to four cells on each side; the checks
     * col+count-end==1 and col-count-start==-1 stop a side at its first gap. Beyond two cells a
     * side may still grow only while the span covers fewer than five columns.
     */
    private void mergeNeighbors()
    {
        int start = col;
        int end = col;
        int count = 1;
        while (count <= 4)
        {
            Tile n;
            if (col + count - end == 1 && null != (n = getTile(row, col + count)) && canMergeWith(n) && (count <= 2 || end -
                    start < 4))
            {
                // Striped neighbours have their flags reset to kind 1 and are activated without
                // adding thrust.
                if (n.isStriped())
                {
                    n.setFlags(1);
                    n.activate(true, this, false);
                }
                else
                {
                    n.activate(true, this, true);
                }
                end++;
            }
            if (col - count - start == -1 && null != (n = getTile(row, col - count)) && canMergeWith(n) && (count <= 2 || end -
                    start < 4))
            {
                if (n.isStriped())
                {
                    n.setFlags(1);
                    n.activate(true, this, false);
                }
                else
                {
                    n.activate(true, this, true);
                }
                start--;
            }
            count++;
        }
    }

    /**
     * Activate a matched tile: spawns its effect sprites, updates its flags
     * and, unless {@code from} is launching, its group's
     * per-column counters.
     */
    public final void activate(boolean isIntermediate, Tile from, boolean addThrust)
    {
        if (isStriped())
        {
            return;
        }
        // A null from means a direct activation, which gets no bank-9 animation-12 sprite at the
        // tile.
        if (from != null)
        {
            Sprite.createSimple(9, 12, getScreenX(), getScreenY());
        }
        if (!Game.isLaunching(from))
        {
            // A group already in a chain gets animation 7 instead of 10; updateSprite later turns
            // 10 into 7 once chain passes 1.
            if (getGroup().chain >= 1)
            {
                Sprite.createWithBehavior(9, 7, this);
            }
            else
            {
                Sprite.createWithBehavior(9, 10, this);
            }
        }
        Sprite.createWithBehavior(4, 0, this).paletteOffset = Game.cellColors[flags & 0xFF];
        if (isFrozen())
        {
            if (Game.isLaunching(from))
            {
                // Frozen tiles a launching group reaches are queued in Game.bonusTiles
                // instead of being re-flagged here.
                int slot = MeteosCanvas.poolNext(Game.bonusPool);
                Game.bonusTiles[slot] = this;
            }
            else if (this == from && from.getKind() == 2 && !isStriped())
            {
                from.flags |= 0x9000000;
                depth = MeteosCanvas.tickCount;
                from.mergeNeighbors();
            }
        }
        if (!Game.isLaunching(from))
        {
            // Adds the locked and striped bits, so setFlags below writes -1 into tileStates and
            // the tile leaves further match tests.
            int newFlags = flags | 0x9000000;
            if (from == null)
            {
                if (Game.bonusTimer > 0)
                {
                    newFlags |= 0;
                }
                else
                {
                    newFlags |= 0x400;
                }
            }
            else if (from.getKind() == 1)
            {
                newFlags |= 0;
                // A kind-1 source starts a 30000 bonus timer; while it runs, direct activations
                // skip the 0x400 state bits.
                Game.bonusTimer = 30000;
            }
            else if (from.getKind() == 2)
            {
                newFlags |= 0x200;
                if (isFrozen())
                {
                    Game group = getGroup();
                    group.redraw(false);
                    group.boost = -1;
                }
            }
            setFlags(newFlags);
        }
        depth = MeteosCanvas.tickCount;
        Game group = Game.groups[groupIndex];
        // Thrust amounts come from scoreTable entries 6 and 8, or 7 and 9 in fast mode, for
        // intermediate and final tiles.
        short scoreUp = Game.scoreTable[Game.fastMode ? 7 : 6];
        short scoreDown = Game.scoreTable[Game.fastMode ? 9 : 8];
        if (!Game.isLaunching(from))
        {
            if (addThrust)
            {
                group.thrust[col] += isIntermediate ? scoreUp : scoreDown;
                group.litCount[col]++;
            }
            Tile head;
            // Keeps the activated tile with the largest row, i.e. lowest on the board, per column.
            if ((head = group.lowestLit[col]) == null || head.row < row)
            {
                group.lowestLit[col] = this;
            }
            // Each group is queued once; its queued flag blocks repeats.
            if (!group.queued)
            {
                int slot = MeteosCanvas.poolNext(Game.liftPool);
                Game.liftGroups[slot] = (byte) group.index;
                group.queued = true;
            }
        }
        // Set even for launching groups, so the tile counts as locked in updateSprite's check of
        // the cell beneath.
        flags |= 0x8000000;
    }

    /**
     * Signed span between two tiles on one line: the larger of the column and row differences,
     * e.g. cols 5 and 3 on one row give 2; null on either side gives 0.
     */
    private static int gridDistance(Tile t1, Tile t2)
    {
        if (t1 == null || t2 == null)
        {
            return 0;
        }
        return Math.max(t1.col - t2.col, t1.row - t2.row);
    }

    /**
     * Scans the five cells from -2 to +2 along one line, tracking last1 (run start), self (run
     * end), last2 (first unfrozen tile, whose flags set the run's kind) and bridge (a frozen tile
     * inside the run). A run is found when start and end are two or more cells apart, i.e. at
     * least three cells.
     */
    private boolean findLinePieces(boolean isHorizontal, boolean dryRun)
    {
        if (isStriped())
        {
            return false;
        }
        int runLen = 0;
        Tile bridge = null;
        Tile last2 = null;
        Tile last1 = null;
        Tile self = null;
        for (int j = -2; j <= 2; j++)
        {
            Tile tile;
            // Tiles still sliding by a pixel offset count as gaps.
            if ((tile = isHorizontal ? getTile(row, col + j) : getTile(row + j, col)) != null && (tile.offsetX != 0 || tile
                    .offsetY != 0))
            {
                tile = null;
            }
            if (!canMergeWith(tile))
            {
                // A break before the run spans three cells resets it and keeps scanning, unless
                // this is the last cell; a break after a long enough run ends the scan.
                if (gridDistance(self, last1) < 2 && j < 2)
                {
                    self = null;
                    last1 = null;
                    bridge = null;
                    last2 = null;
                    continue;
                }
                break;
            }
            if (last1 == null || last1.isStriped())
            {
                self = tile;
                last1 = tile;
                if (tile == null || tile.isStriped())
                {
                }
                else if (!tile.isFrozen())
                {
                    last2 = tile;
                }
                else
                {
                    bridge = tile;
                }
                continue;
            }
            if (!self.canMergeWith(tile))
            {
                break;
            }
            if (!tile.isFrozen() || tile.isStriped())
            {
                // An unfrozen tile whose flags differ from the run's kind either restarts the run
                // from here (if too short) or ends the scan.
                if (last2 != null && last2.flags != tile.flags)
                {
                    if (gridDistance(self, last1) < 2)
                    {
                        if (self.isFrozen())
                        {
                            bridge = self;
                            last1 = self;
                        }
                        else
                        {
                            last1 = tile;
                            bridge = null;
                        }
                        last2 = tile;
                        self = tile;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    self = tile;
                    if (last2 == null)
                    {
                        last2 = tile;
                    }
                }
            }
            else if (bridge != null)
            {
                if (gridDistance(self, last1) < 2)
                {
                    if (!self.isFrozen())
                    {
                        last2 = self;
                        last1 = self;
                    }
                    else
                    {
                        last1 = tile;
                        last2 = null;
                    }
                    self = tile;
                    bridge = tile.isStriped() ? null : tile;
                }
                else
                {
                    break;
                }
            }
            else
            {
                self = tile;
                bridge = tile.isStriped() ? null : tile;
            }
        }
        boolean linked = gridDistance(self, last1) >= 2;
        if (null != last2 && last2.isStriped())
        {
            linked = false;
        }
        if (linked && bridge != null)
        {
            // Tags the frozen bridge tile with a bit derived from the run's kind.
            bridge.flags |= 1 << (16 + last2.flags);
        }
        if (linked && !dryRun)
        {
            // Each match takes three bytes: start tile index, end tile index, and bridge index or
            // -1; dryRun skips this and the counter.
            int base = Game.matchCount * 3;
            Game.linkBuffer[base] = (byte) last1.index;
            Game.linkBuffer[base + 1] = (byte) self.index;
            Game.linkBuffer[base + 2] = (byte) ((bridge == null) ? -1 : bridge.index);
            Game.matchCount++;
            if (bridge != null)
            {
                swapIntoSlotZero();
            }
        }
        return linked;
    }

    /**
     * Moves the newest triple to the front so a match with a bridge is handled first; e.g. with
     * matchCount 3, bytes 6..8 swap with bytes 0..2. With one match nothing moves.
     */
    private static void swapIntoSlotZero()
    {
        if (Game.matchCount <= 1)
        {
            return;
        }
        int index = (Game.matchCount - 1) * 3;
        byte swap = Game.linkBuffer[index];
        Game.linkBuffer[index] = Game.linkBuffer[0];
        Game.linkBuffer[0] = swap;
        swap = Game.linkBuffer[index + 1];
        Game.linkBuffer[index + 1] = Game.linkBuffer[1];
        Game.linkBuffer[1] = swap;
        swap = Game.linkBuffer[index + 2];
        Game.linkBuffer[index + 2] = Game.linkBuffer[2];
        Game.linkBuffer[2] = swap;
    }

    public final boolean checkMatch(boolean dryRun)
    {
        // The non-short-circuit | runs both scans, so horizontal and vertical matches are both
        // recorded.
        return Game.anyMatch = findLinePieces(true, dryRun) | findLinePieces(false, dryRun);
    }

    public static Tile create(int groupIndex, int flags, int row, int col)
    {
        int slot = MeteosCanvas.poolNext(poolHandle);
        Tile tile = pool[slot];
        tile.index = slot;
        tile.partner = null;
        tile.groupIndex = groupIndex;
        tile.row = row;
        tile.col = col;
        tile.span = 1;
        tile.active = true;
        grid[row][col] = tile;
        tile.offsetX = 0;
        tile.offsetY = 0;
        // The slot is assigned before setFlags, since setFlags draws and writes tileStates at that
        // slot.
        tile.assignSlot();
        tile.setFlags(flags);
        if (tile.isFrozen())
        {
            Sprite.createWithBehavior(15, 0, tile);
        }
        // freeSlots counts open slots per column; track 8 plays when the count drops to exactly
        // maxSlots+1.
        Game.freeSlots[col]--;
        if (Game.freeSlots[col] == Game.maxSlots + 1)
        {
            MeteosCanvas.playTrack(8);
        }
        Game.liveCount++;
        return tile;
    }

    public final void destroy()
    {
        // Repeats clearSelection until neither selection field refers to this tile.
        while (Game.selectedTile == this || Game.hoverTile == this)
        {
            Game.clearSelection();
        }
        // The state byte is cleared while slot and col still point at this tile.
        clearState();
        // A gap left beneath the column's open slots marks the column for re-packing in flushAll.
        if (slot > Game.freeSlots[col])
        {
            raiseSlotDepth(slot, col);
        }
        Game.freeSlots[col]++;
        grid[row][col] = null;
        // Frees the pool slot for reuse by create; active=false lets sprites tied to this tile
        // stop in updateSprite.
        MeteosCanvas.poolRemove(poolHandle, index);
        active = false;
        Game.liveCount--;
        // Clearing the last tile in stage 4 triggers Game.clearRange and a message.
        if (Game.liveCount == 0 && Game.stage == 4)
        {
            Game.clearRange(Game.columns, 0x70000);
            MeteosCanvas.setMessage(1426063441);
        }
    }

    /**
     * Recompute this tile's stacking slot and grow {@code slotDepth} for
     * its column.
     */
    private void assignSlot()
    {
        Tile top;
        if ((top = getTopTile(col)) == this)
        {
            slot = Game.freeSlots[col] - 1;
            return;
        }
        int gap = 0;
        // Counts tiles below this one, from row 11 up; e.g. two tiles below give slot 12-2-1 = 9.
        for (int i = 11; i >= 0; i--)
        {
            Tile t = getTile(i, col);
            if (this == t)
            {
                break;
            }
            if (null != t)
            {
                gap++;
            }
        }
        slot = 12 - gap - 1;
        raiseSlotDepth(slot, col);
    }

    /**
     * Bump the per-{@code col} depth cap to {@code slot} if it is higher.
     */
    private static void raiseSlotDepth(int slot, int col)
    {
        if (slotDepth[col] < slot)
        {
            slotDepth[col] = (byte) slot;
        }
    }

    /**
     * Re-packs a column from the bottom: the n-th tile found from row 11 up gets slot 11-n+1, but
     * only tiles whose slot is at or below limit are rewritten and redrawn. E.g. tiles in rows 11,
     * 8 and 5 end in slots 11, 10 and 9, and slots 8..0 are cleared.
     */
    private static void flushColumn(int limit, int col)
    {
        int firstFree = 11;
        for (int i = 11; i >= 0; i--)
        {
            Tile tile = getTile(i, col);
            if (null != tile)
            {
                if (tile.slot <= limit)
                {
                    tile.slot = firstFree;
                    tile.updateState();
                    tile.draw();
                }
                firstFree--;
            }
        }
        for (int i = firstFree; i >= 0; i--)
        {
            tileStates[i][col] = -1;
        }
    }

    /**
     * Columns with depth 0 or -1 are skipped; after a flush the depth goes to -1 so the column is
     * not flushed again until marked.
     */
    public static void flushAll()
    {
        for (int i = 0; i < Game.columns; i++)
        {
            if (slotDepth[i] > 0)
            {
                flushColumn(slotDepth[i], i);
                slotDepth[i] = -1;
            }
        }
    }

    /**
     * Makes the grid and the board buffer for the given number of columns.
     */
    public static void createGrid(int columns)
    {
        // Must be set first, because initGrid and the buffer size both use it.
        Game.columns = columns;
        initGrid();
        createBuffer(columns);
    }

    public static void createBuffer(int width)
    {
        // One 20-pixel column per board column, 242 pixels tall.
        buffer = Image.createImage(width * 20, 242);
        bufferGraphics = buffer.getGraphics();
    }

    private void draw()
    {
        int x = col * 20;
        // Drawn by slot, not row, so the buffer shows the packed stack rather than the falling
        // position.
        int y = slot * 20 - 2;
        Image[] bufferImages = MeteosCanvas.planetImages;
        int i = flags & 0xFF;
        clipTo(x, y, 20, 20);
        if (isStriped())
        {
            Image[] images = MeteosCanvas.fixedImages;
            int state = (flags & 0xFF00) >> 8;
            if (state == 4)
            {
                state = 2;
            }
            // Each strip holds 20-pixel frames side by side; drawing it shifted left by state*20
            // puts frame state in the clipped cell, and state 4 reuses frame 2. Anchor 20 is
            // TOP|LEFT.
            bufferGraphics.drawImage(images[0], x - state * 20, y, 20);
            return;
        }
        if (isFrozen())
        {
            // Frozen tiles use a separate image, picked at kind plus 6.
            int frozen_color = (flags & 0xFF) + 6;
            bufferGraphics.drawImage(MeteosCanvas.images[frozen_color], x, y, 20);
            return;
        }
        byte sprite_idx = Game.cellColors[i];
        // E.g. cellColors value 3 draws the strip at x-60, showing its fourth frame.
        bufferGraphics.drawImage(bufferImages[0], x - sprite_idx * 20, y, 20);
    }

    /**
     * Picks the tile's animation index (0..3) from its flags and its
     * group's counters.
     */
    private int getAnimState()
    {
        Game group = getGroup();
        int idx = 3;
        // Returns 0 when state 2 has speed, 1 when there is speed, 2 when pendingLift is spent,
        // and 3 otherwise.
        if (2 == (flags & 0xFF00) >> 8 && group.speed > 0L)
        {
            idx = 0;
        }
        else if (group.speed > 0L)
        {
            idx = 1;
        }
        else if (group.pendingLift <= 0)
        {
            idx = 2;
        }
        return idx;
    }

    /**
     * Returns whether the tile may accept something from above; false also when the sprite is
     * stopped or re-linked. Banks 3, 15, 4 and 9 get their own handling; in most paths the sprite
     * is then moved to the tile's screen position plus its pixel offset.
     */
    public final boolean updateSprite(Sprite sprite)
    {
        if (!active)
        {
            sprite.running = false;
            return false;
        }
        int sx = getScreenX() + offsetX;
        int sy = getScreenY() + offsetY;
        boolean canAccept = true;
        int bank = sprite.bank;
        int action = sprite.animation;
        Game group = getGroup();
        if (3 == bank)
        {
            // Outside the launch state the bank-3 sprite is replaced by bank 9 animation 11, drawn
            // 10 pixels lower.
            if (Game.LAUNCH != group.groupState)
            {
                sprite.init(9, 11, 4);
                sprite.behaviorIndex = -1;
                sprite.paletteOffset = 0;
                sy += 10;
            }
        }
        else if (15 == bank)
        {
            if (!isFrozen() || Game.paused || isStriped())
            {
                sprite.running = false;
                return false;
            }
            // Animation 1 of bank 15 lives only while the group is falling with at most one
            // landing.
            if (action == 1 && (group.groupState != Game.FALL || group.landings > 1))
            {
                sprite.running = false;
                return false;
            }
        }
        else
        {
            int groupState = group.groupState;
            if (4 == bank && sprite.finished)
            {
                sprite.running = false;
                return false;
            }
            if (9 == bank)
            {
                int indexState = getAnimState();
                if (action == 10 || action == 7)
                {
                    if (action == 10 && group.chain > 1)
                    {
                        sprite.setAnimation(7, 1);
                    }
                    // When a transient animation 10 or 7 ends, the sprite goes back to the idle
                    // animation chosen by getAnimState and is re-linked into bucket 0.
                    if (sprite.finished)
                    {
                        sprite.init(9, indexState, 1);
                        sprite.paletteOffset = 0;
                        sprite.linkToBucket(0);
                        return false;
                    }
                }
                else if (action <= 3)
                {
                    // In stage 8 idle sprites are left where they are, without moving.
                    if (Game.stage == 8)
                    {
                        return false;
                    }
                    if (action != indexState)
                    {
                        sprite.setAnimation(indexState, 1);
                    }
                    // A true goOut forces the idle sprite to stop, regardless of the state
                    // bits.
                    boolean goOut = Game.stage == 8 || (Game.RISE == groupState && group.takeOffTick > depth);
                    if ((0x100000 & groupState) == 0x100000 && group.speed <= 0L || goOut)
                    {
                        // State bits of 2 or more are replaced by 1, which redraws the tile in
                        // strip frame 1.
                        if ((((flags & 0xFF00) >> 8) >= 2))
                        {
                            flags &= ~0xFF00;
                            setFlags(flags | 0x100);
                        }
                        if (
                                (
                                        ((0x800000 & groupState) == 0) || ((flags &
                                                0x8000000) == 0) || goOut
                                ) && !Game.forceStop
                        )
                        {
                            sprite.running = false;
                            // Clears the locked bit (bit 27) as the idle sprite stops.
                            flags &= 0xF7FFFFFF;
                            return false;
                        }
                    }
                    canAccept = false;
                    // True unless the tile directly beneath is locked and sits exactly 20 pixels
                    // lower; cells holding this same tile are skipped, for up to four rows.
                    for (int i = 1; i <= 4; i++)
                    {
                        Tile below;
                        if (null != (below = getTile(row + i, col)) && below.isLocked() && i == 1 && below
                                .getScreenY() - getScreenY() == 20)
                        {
                            canAccept = false;
                            break;
                        }
                        if (null == below || below.index != index)
                        {
                            canAccept = true;
                            break;
                        }
                    }
                }
            }
        }
        sprite.setPosition(sx, sy);
        return canAccept;
    }
}
