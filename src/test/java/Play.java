/**
 * Starts a level the way the map does (Game.selectLevel, then MeteosCanvas.startLoading) and lays
 * out boards for the board and rules tests.
 */
final class Play
{
    static final int STRIPED = 0x1000000, FROZEN = 0x2000000;

    private Play()
    {
    }

    /**
     * Boots and loads the level, or restarts it when it is loaded (as the retry dialog does), and
     * plays it from its briefing, with no hint or question in the way.
     */
    static void level(int level)
    {
        Phone.start();
        // Waits until the level tables exist and no loading is running.
        Phone.until(() -> Phone.get("Game", "levelParams") != null && Phone.i("MeteosCanvas", "gameState") != 3, 30000);
        Phone.onFrame(() -> {
            Phone.set("Game", "progressFlags", 3);
            Phone.set("Game", "allCleared", true);
            Phone.set("Game", "optionFlags", 1);
            // The same level already in play restarts in place, without loading again.
            if (Phone.i("MeteosCanvas", "gameState") == 2 && Phone.i("Game", "level") == level)
            {
                return Phone.call("Game", "startLevel");
            }
            // Phase goes back to 0 so the wait below for phase 1 isn't met by the level that was
            // running.
            Phone.set("Game", "phase", 0);
            Phone.call("Game", "selectLevel", level);
            return Phone.call("MeteosCanvas", "startLoading", 256 << Phone.i("Game", "themeIndex"), 2, 19);
        });
        // Phase 1 on screen 19 is the briefing; fire leaves it, and play runs once phase reaches
        // 4.
        Phone.until(() -> Phone.i("Game", "phase") == 1 && Phone.i("Widget", "currentScreen") == 19, 30000);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.i("Game", "phase") == 4, 5000);
    }

    /** Replaces the board by ground rows, bottom up (flags per column, -1 for none); no new blocks arrive. */
    static void board(int[]... rows)
    {
        Phone.onFrame(() -> {
            // Stage stays 0 while the tiles are replaced and is set to 4 only at the end of the
            // same event-thread call.
            Phone.set("Game", "stage", 0);
            int columns = Phone.i("Game", "columns");
            // The grid has 12 rows; every tile in it is destroyed before the new rows go in.
            for (int r = 0; r < 12; r++)
            {
                for (int c = 0; c < columns; c++)
                {
                    Object t = tile(r, c);
                    if (t != null)
                    {
                        Phone.call(t, "destroy");
                    }
                }
            }
            Phone.call("Tile", "flushAll");
            Object[] groups = (Object[]) Phone.get("Game", "groups");
            // Group 0 is left as it is; every other group is reset.
            for (int i = 1; i < groups.length; i++)
            {
                Phone.setOf(groups[i], "groupState", 0);
            }
            for (int k = 0; k < rows.length; k++)
            {
                for (int c = 0; c < rows[k].length; c++)
                {
                    if (rows[k][c] >= 0)
                    {
                        // Row k from the bottom is grid row 11 - k, so the first row given fills
                        // row 11.
                        Phone.setOf(Phone.call("Tile", "create", 0, rows[k][c], 11 - k, c), "depth", -1);
                    }
                }
            }
            ((int[]) Phone.get("Game", "counters"))[1] = -1000000000;
            Phone.set("Game", "stage", 4);
            return null;
        });
    }

    static Object tile(int row, int col)
    {
        return Phone.at(Phone.at(Phone.get("Tile", "grid"), row), col);
    }

    static int flags(int row, int col)
    {
        return (Integer) Phone.of(tile(row, col), "flags");
    }

    static int kind(int row, int col)
    {
        return (Integer) Phone.of(tile(row, col), "groupIndex");
    }

    /** Puts the cursor on the pair of cells row, row + 1 of the column and swaps them with fire. */
    static void swap(int row, int col)
    {
        Phone.onFrame(() -> {
            Phone.set("Game", "cursorColumn", col);
            Phone.set("Game", "cursorRow", row);
            return null;
        });
        Phone.press(Phone.FIRE);
    }
}
