/**
 * Sprite pool and slot controller.
 * Manages two subsystems:
 *
 * <b>Sprite pool</b> (static): A pool of 128 reusable sprites. Sprite IDs
 * keep the pool index in the low 8 bits and a tick counter above it, so
 * stale references can be detected. Active sprites are linked into 4 bucket
 * lists and updated bucket by bucket.
 *
 * <b>Slot controller</b> (static): A per-frame state machine that moves the
 * primary slot sprite along the board columns, fires timed events from
 * per-stage cooldown tables and drains energy.
 */
public final class Sprite {
    // -- Instance data --
    public int spriteId;        // Unique ID: low 8 = pool index, upper bits = tick counter
    public int bank;            // Resource bank
    public int animation;       // Current animation index
    public int frameCount;      // Frames in current animation
    public int frame;           // Current frame index
    public int frameTick;       // Frame delay tick counter
    public int playMode;        // Play mode (1=loop, 2=hold last frame, 4=release at end, 16=hold last frame and release)
    public boolean active;
    public boolean running;     // Set false to release the sprite
    public boolean finished;    // Set true when the animation reaches its end
    public int paletteOffset;   // Palette offset passed to the bank
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int xFixed;          // 8-bit fixed-point X position
    public int yFixed;          // 8-bit fixed-point Y position
    public int yVelocity;       // Fixed-point vertical velocity
    public int behaviorIndex;   // Index into Tile pool for per-sprite behavior callback (-1 = none)

    // -- Static sprite pool --
    public static int poolId = -1;
    public static Sprite[] pool;
    public Sprite nextInBucket;  // Next sprite in same bucket (doubly-linked)
    public Sprite prevInBucket;  // Previous sprite in same bucket
    public static Sprite[] buckets; // Bucket head pointers (4 buckets)
    public int bucket;           // Bucket assignment (-1 = unlinked)

    // -- Slot system data --
    public static byte[] stepSizes;
    public static short[] cooldownRanges;
    public static short[] randomDelays;
    public static byte[] thresholds;
    public static final int[] timeOffsets = new int[] { 0, 2000, 3000, 1200, 2000 };

    public static boolean hardMode = false;

    // -- Slot state --
    public static int energy;
    public static int targetEnergy;
    public static int slotCount;
    public static Sprite[] slots;
    public static Sprite bonusSprite;
    public static boolean[] slotActive;
    public static int phase;
    private static int levelOffset;
    private static int threshold;
    public static int delayTimer;
    public static int streak = 1;
    public static int lane;
    public static int score;
    public static boolean energyChanged;
    public static int moveTimer;
    private static short[] cooldowns;
    private static boolean[] enabled;
    private static final byte[] stepOffsets = new byte[3];
    public static int subPhase;
    public static int selectedId = -1; // Cleared by the main menu (Widget.handleKey 1544)
    private static int direction;

    public final void setPosition(int x, int y) {
        xFixed = x << 8;
        yFixed = y << 8;
    }

    public final void setAnimation(int animation, int playMode) {
        this.animation = animation;
        this.playMode = playMode;
        // Each animation frame takes two bytes, bank frame then delay, so the frame count is
        // half the array length.
        frameCount = BitmapFont.banks[bank].animations[animation].length / 2;
        frame = 0;
        frameTick = 0;
        finished = false;
        running = true;
    }

    public final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public final void init(int bank, int animation, int playMode) {
        this.bank = bank;
        setAnimation(animation, playMode);
    }

    public final int getY() {
        return yFixed >> 8;
    }

    public final int getX() {
        return xFixed >> 8;
    }

    public static Sprite createSimple(int bankIndex, int animation, int x, int y) {
        return createSprite(bankIndex, animation, x, y, 0, 78, 240, 238, 1);
    }

    public static Sprite createSprite(int bank, int animation, int x, int y,
                                      int clipX, int clipY, int clipWidth, int clipHeight,
                                      int bucketIndex) {
        Sprite sprite = allocate(bank, animation, 4, x, y, bucketIndex);
        sprite.setClip(clipX, clipY, clipWidth, clipHeight);
        return sprite;
    }

    public static Sprite createWithBehavior(int bank, int animation, Tile behavior) {
        Sprite s = allocate(bank, animation, 1, 0, 0, 1);
        s.setClip(0, 78, 240, 238);
        s.behaviorIndex = behavior.index;
        return s;
    }

    public static Sprite get(int id) {
        return pool[id & 0xFF];
    }

    public static void destroyById(int id) {
        if (pool == null) {
            return;
        }

        if (isAlive(id)) {
            Sprite sprite = pool[id & 0xFF];
            sprite.deactivate();
        }
    }

    public static boolean isAlive(int id) {
        int slot = id & 0xFF;
        // The mask keeps slot in 0 to 255, so the negative test never fires; the upper bound still
        // matters because the pool holds only 128 sprites.
        if (slot < 0 || slot >= pool.length) {
            return false;
        }
        // The full ID must match, so stale IDs of a reused slot fail
        Sprite sprite = pool[id & 0xFF];
        // Checking active alone is not enough: a slot freed and reallocated is active again, so
        // only an exact ID match proves the reference is current.
        if (sprite.active && sprite.spriteId == id) {
            return true;
        }
        return false;
    }

    public final void deactivate() {
        linkToBucket(-1);           // Unlink from bucket
        MeteosCanvas.poolRemove(poolId, spriteId & 0xFF);
        active = false;
    }

    /** Update and draw all sprites in a given bucket. */
    public static void updateBucket(int bucketIndex) {
        Sprite sprite = buckets[bucketIndex];
        while (null != sprite) {
            // The next link is saved before any callback or deactivate runs, because deactivate
            // clears nextInBucket and would end the walk early.
            Sprite current = sprite;
            sprite = sprite.nextInBucket;
            boolean behaviorResult = true;
            if (-1 != current.behaviorIndex) {
                Tile behavior = Tile.pool[current.behaviorIndex];
                behaviorResult = behavior.updateSprite(current);
            }
            // A behavior callback returning false skips drawing and frame advance for this frame,
            // but the sprite is still released below if running was cleared.
            if (current.running && behaviorResult) {
                current.animate();
            }
            if (!current.running) {
                current.deactivate();
            }
        }
    }

    /** Render one frame of this sprite's animation. Handles play modes. */
    public final void animate() {
        BitmapFont bitmapFont = BitmapFont.banks[bank];
        byte[] steps = bitmapFont.animations[animation];
        int bankFrame = steps[frame << 1] & 0xFF;
        int frameDelay = steps[(frame << 1) + 1] & 0xFF;
        int x = xFixed >> 8;
        int y = yFixed >> 8;
// Bank 0 animations 11-20 are not drawn while tutorialStep is 1
        if (bank == 0 && animation >= 11 && animation <= 20 && Game.tutorialStep == 1) {
            return;
        }
        BitmapFont.setClip(clipX, clipY, clipWidth, clipHeight);
        bitmapFont.paletteOffset = paletteOffset;
        bitmapFont.drawSprite(bankFrame, x, y);
        if (yVelocity != 0) {
            yFixed += yVelocity;        // Apply velocity
        }
        frameTick++;
        // The frame advances when the tick reaches the stored delay exactly; a delay byte of 0 is
        // never matched after the increment, so such a frame never advances.
        if (frameTick == frameDelay) {
            frameTick = 0;
            frame++;
            if (frame == frameCount) {
                switch (playMode) {
                case 1:         // Loop
                    // Restarting through setAnimation resets finished, so finished is set again
                    // afterwards to flag one completed loop to callers.
                    setAnimation(animation, playMode);
                    finished = true;
                    break;

                case 4:         // Release at end
                    running = false;
                    return;

                // Mode 16 clears running and then falls through to mode 2, so the last frame stays
                // selected and the sprite is released by updateBucket after this draw.
                case 16: // Stay on last frame but release sprite
                    running = false; // fall through to case 2

                case 2:         // Stay on last frame
                    frame--;
                    finished = true;
                    break;

                default:        // Other modes: leave as is
                    return;
                }
            }
        }
    }

// =============================================
// Sprite pool management
// =============================================

    /** Allocate pool indices, set up arrays and bucket heads. */
    public static void initPool() {
        poolId = MeteosCanvas.allocPool(128);
        pool = new Sprite[128];
        for (int n = 0; n < 128; n++) {
            pool[n] = new Sprite();
        }
        // Buckets are updated in index order by the caller; slots use bucket 3 and drain effects
        // bucket 2.
        buckets = new Sprite[4]; // 4 buckets
    }

    /** Release all pool arrays and force GC. */
    public static void clearPool() {
        if (pool != null) {
            for (int n = 0; n < pool.length; n++) {
                pool[n] = null;
            }

        }
        pool = null;
        buckets = null;
        MeteosCanvas.collectGarbage();
    }

    /**
     * Unlink sprite from current bucket and relink to new bucket.
     * Maintains doubly-linked list within each bucket. Passes -1
     * to unlink only (used by deactivate).
     */
    public final void linkToBucket(int newBucket) {
// Unlink from current bucket
        if (-1 != bucket) {
            if (null != nextInBucket) {
                nextInBucket.prevInBucket = prevInBucket;
            }

            if (null == prevInBucket) {
                buckets[bucket] = nextInBucket;
            } else {
                prevInBucket.nextInBucket = nextInBucket;
            }

            nextInBucket = null;
            prevInBucket = null;
        }
// Link to new bucket (insert at head)
        if (-1 != newBucket) {
            Sprite s = buckets[newBucket];
            nextInBucket = s;
            if (null != s) {
                s.prevInBucket = this;
            }

            buckets[newBucket] = this;
        }

        // bucket is updated last so the unlink step above still sees the old bucket.
        bucket = newBucket;
    }

    /**
     * Allocate a sprite from the pool. Builds the sprite ID from the pool
     * index and the tick counter, and resets all fields to defaults.
     */
    public static Sprite allocate(int bank, int animation, int playMode, int x, int y,
                                  int bucketIndex) {
        int slotIndex = MeteosCanvas.poolNext(poolId);
        Sprite sprite = pool[slotIndex];
        // The tick counter is taken mod 65535 and shifted above the 8-bit slot index, so a reused
        // slot gets a different ID and isAlive rejects IDs held from its previous use.
        sprite.spriteId = (MeteosCanvas.tickCount % 65535 << 8) | slotIndex; // Generational ID
        sprite.bank = bank;
        sprite.running = true;
        sprite.setAnimation(animation, playMode);
        sprite.setPosition(x, y);
        sprite.paletteOffset = 0;
        // The links and bucket are cleared before linkToBucket, because a reused slot may still
        // hold stale links that linkToBucket would otherwise try to unlink.
        sprite.prevInBucket = null;
        sprite.nextInBucket = null;
        sprite.bucket = -1;
        sprite.linkToBucket(bucketIndex);
        // active is set only after linking, matching deactivate, which unlinks before clearing it.
        sprite.active = true;
        sprite.yVelocity = 0;
        sprite.behaviorIndex = -1;
        sprite.setClip(0, 0, 240, 320);
        return sprite;
    }

    /**
     * Check if the given board column overlaps a slot sprite horizontally.
     * The column is 20px wide, the slot span is 34px starting 12px left of it.
     */
    public static boolean collidesWithSlot(int column, int slotIndex) {
        int leftColumn = Game.boardX + column * 20;
        int rightColumn = leftColumn + 20;
        int slotLeft = slots[slotIndex].getX() - 12;
        int slotRight = slotLeft + 34;

        // Check left edge OR right edge of the column in the slot's span
        if (!MeteosCanvas.inRange(leftColumn, slotLeft, slotRight) && !MeteosCanvas.inRange(rightColumn, slotLeft, slotRight)) {
            return false;
        }
        return true;
    }

    /**
     * Drain energy by the given amount and add it to the score.
     * Removes the secondary slots and starts the drain animation (phase 5).
     * If energy hits 0, phase 6 starts. Nothing happens while the primary
     * slot is inactive, in phase 3 step 2, in phase 4, or while the bonus
     * sprite is active.
     */
    public static void drainEnergy(int amount) {
        // Drain is ignored while the primary slot is relocating (phase 3 step 2) or during the
        // spread (phase 4), so the board cannot hit the slot mid-move.
        if (slotActive[0] && (3 != phase || subPhase != 2) && 4 != phase) {
            if (bonusSprite != null && bonusSprite.active) {
                return; // Bonus sprite is active -- immune to energy drain
            }
            score += amount;
            for (int n = 1; n < slotCount; n++) {
                spawnSlotEffect(n);
            }
            energy -= amount;
            // barTarget is set to the new energy; if it differs from barCurrent the bar has to catch
            // up, which phase 5 animates.
            MeteosCanvas.barTarget = energy;
            energyChanged = true;
            // Energy is clamped at 0 and phase 6 takes priority over starting the drain animation.
            if (energy <= 0) {
                energy = 0;
                phase = 6;
                subPhase = 0;
            } else if (MeteosCanvas.barTarget != MeteosCanvas.barCurrent && phase != 5) {
                phase = 5;          // Start energy drain animation
            }
        }
    }

    /** Deactivate a slot and spawn an effect at its position. */
    private static void spawnSlotEffect(int slotIndex) {
        if (slotActive[slotIndex]) {
            slotActive[slotIndex] = false;
            createSimple(9, 4, slots[slotIndex].getX(), slots[slotIndex].getY());
        }
    }

    /** Called during level init. Creates slot sprites, reads the stage's cooldown config. */
    public static void initLevel() {
        if (MeteosCanvas.hasEnemy) {
            cooldowns = new short[5];
            enabled = new boolean[5];
// Each stage has 5 event types with [min,max] delay pairs
            levelOffset = (Game.worldIndex / 2) * 5 * 2;
            for (int t = 0; t < 5; t++) {
                short min = cooldownRanges[levelOffset + t * 2];
                short max = cooldownRanges[levelOffset + t * 2 + 1];
                // Type 0 is always enabled; other types need both bounds positive. Type 0 is never
                // fired by the cooldown loop because it skips n == 0.
                enabled[t] = 0 == t || min > 0 && max > 0;
                cooldowns[t] = (short) MeteosCanvas.randomRange(min, max);
            }
            // slotCount is only raised here and not reset, so it keeps its previous value when
            // type 4 is disabled.
            if (enabled[4]) {
                slotCount = 3; // Triple slot mode
            }
            Sprite.slotActive = new boolean[slotCount];
            slots = new Sprite[slotCount];
            moveTimer = 0;
            lane = 1;
            for (int s = 0; s < slotCount; s++) {
                slotActive[s] = false;
                // Secondary slots are spread evenly across the board width; with 3 slots and 12
                // columns, slot 1 sits at boardX + 240*2/4 - 10 = boardX + 110.
                int slotX = -10 + (Game.boardX + 20 * Game.columnCount * (s + 1) / (slotCount + 1));
                int slotY = 93;
                if (0 == s) {
                    // The primary slot is placed below the screen at y 640 and only reaches the
                    // board row when phase 3 or 4 repositions it.
                    slotY = 640; // Primary slot starts off-screen
                    slotX = 110;
                }
                slots[s] = allocate(38 + Game.worldIndex / 2, 0, 1, slotX, slotY, 3);
                slots[s].setClip(1, 0, 238, 320);
            }
            slotActive[0] = true;
            threshold = thresholds[Game.worldIndex / 2];
            // direction is read at worldIndex - 1 while hard-mode step sizes use worldIndex, so
            // the table holds both per world.
            direction = stepSizes[Game.worldIndex - 1];
            phase = -1;
            delayTimer = 0;
            if (bonusSprite != null) {
                destroyById(bonusSprite.spriteId);
                bonusSprite = null;
            }
        }
    }

    /** Reset slot state between levels. */
    public static void resetLevel() {
        Sprite.slotActive = null;
        if (slots != null) {
            for (int n = 0; n < slotCount; n++) {
                if (slots[n] != null) {
                    destroyById(slots[n].spriteId);
                }
            }

            slots = null;
        }
        cooldowns = null;
        enabled = null;
    }

    /**
     * Main slot system update, called once per frame.
     * State machine phases:
     *   -1 = level start, 0 = idle (ticks event cooldowns),
     *    1 = place tiles under the slot, 2 = bonus sprite,
     *    3 = relocate the primary slot, 4 = spread three slots,
     *    5 = energy drain animation, 6 = energy empty or level clear.
     * In phases 0 and 2 the primary slot moves along the board while
     * no secondary slot is active.
     */
    public static void updateGame() {
        moveTimer = (int) (moveTimer - MeteosCanvas.frameDeltaTotal);
        // The slot only wanders in phases 0 and 2 and only while both secondary slots are
        // inactive; the short-circuit on slotCount avoids reading slotActive[1] in single-slot
        // mode.
        if (0 >= moveTimer && (1 == slotCount || !slotActive[1] && !slotActive[2]) && (0 == phase
                || 2 == phase)) {
            moveTimer = 0;
            moveSlot(false); // Move the primary slot one step
        }
        Sprite slot = slots[0];
        if (phase == -1) {
            // Level start
            if (slotCount > 1) {
                phase = 4;
                subPhase = 0;
            } else {
                phase = 0;
            }
        } else if (phase == 0) {
            if (4 != Game.state) {
                return;
            }
            // The assignment inside the condition only decrements delayTimer when a bonus sprite
            // exists.
            if (bonusSprite != null && (delayTimer = (int) (delayTimer - MeteosCanvas.frameDeltaTotal)) <= 0) {
                phase = 2; // Bonus delay elapsed
                return;
            }
            // Tick all cooldown timers, fire the first due event from the highest type down
            for (int n = 4; n >= 0; n--) {
                if (enabled[n]) {
                    cooldowns[n] = (short) (cooldowns[n] - MeteosCanvas.frameDeltaTotal);
                    // Type 0 never fires, and types 2 to 4 wait while the bonus sprite is active;
                    // their cooldowns keep dropping, so they fire on the first frame it ends.
                    if (cooldowns[n] <= 0 && 0 != n && (bonusSprite == null || !bonusSprite.active || 2 != n
                                                              && 3 != n && 4 != n)) {
                        cooldowns[n] = (short) MeteosCanvas.randomRange(
                                cooldownRanges[levelOffset + n * 2],
                                cooldownRanges[levelOffset + n * 2 + 1]);
                        if (hardMode) {
                            // The hard-mode offset may push the cooldown to 0 or below, making the
                            // event fire again on the next check.
                            cooldowns[n] -= timeOffsets[n]; // Hard mode: shorter delays
                        }
                        phase = n;
                        if (3 == phase) {
                            subPhase = 0;
                            break;
                        }
                        if (4 == phase) {
                            subPhase = 0;
                            break;
                        }
                        // phase is set from n in 0 to 4, so this branch never runs.
                        if (6 == phase) {
                            subPhase = 0;
                        }
                        break;
                    }
                }
            }
            // Running out of energy only ends the level when no event fired this frame.
            if (0 == phase && energy <= 0) {
                // No energy left -- end level
                phase = 6;
                subPhase = 0;
            }
        } else if (phase == 1) {
            // Wait for the slot animation, then place tiles
            if (!slotActive[0] || 0 == direction) {
                phase = 0;
                return;
            }
            if (slot.animation != 1) {
                for (int n = 0; n < slotCount; n++) {
                    slots[n].setAnimation(1, 2);
                }
            } else if (slot.finished) {
                // Animation done -- place tiles in the column window around the slot
                int slotX = slot.getX();
                int centerIdx = (slotX - Game.boardX) / 20;
                int startIdx;
                int endIdx;
                // When the board is no wider than the threshold, every column gets a tile;
                // otherwise a window of threshold columns centred on the slot is clamped to stay
                // inside the board.
                if (Game.columnCount <= threshold) {
                    startIdx = 0;
                    endIdx = Game.columnCount;
                } else {
                    startIdx = Widget.max(0, centerIdx - threshold / 2);
                    endIdx = startIdx + threshold;
                    if (endIdx > Game.columnCount) {
                        endIdx = Game.columnCount;
                        startIdx = endIdx - threshold;
                    }
                }
                for (int n = startIdx; n < endIdx; n++) {
                    tryPlace(n);
                }
                for (int n = 0; n < slotCount; n++) {
                    slots[n].setAnimation(0, 1);
                }
                phase = 0;
            }
        } else if (phase == 2) {
            // Bonus sprite animation
            if (bonusSprite == null || !bonusSprite.active) {
                bonusSprite = allocate(42, 1, 2, slot.getX(), slot.getY(), 3);
            } else {
                if (1 == bonusSprite.animation) {
                    if (bonusSprite.finished) {
                        delayTimer = randomDelays[Game.randomInt(4)];
                        bonusSprite.setAnimation(0, 1);
                        slot.setAnimation(2, 1);
                    }
                } else if (2 == bonusSprite.animation) {
                    if (bonusSprite.finished) {
                        bonusSprite.deactivate();
                        bonusSprite = null;
                    }
                } else if (0 == bonusSprite.animation && bonusSprite.finished) {
                    if (streak >= 3) {
                        bonusSprite.setAnimation(2, 2); // Closing animation after the third loop
                        streak = 1;
                        slot.setAnimation(0, 1);
                    } else {
                        bonusSprite.setAnimation(0, 1);
                        streak++;
                    }
                }
                if (bonusSprite == null) {
                    phase = 0;
                    return;
                }
            }
        } else if (phase == 3) {
            if (subPhase == 0) {
                for (int n = 1; n < slotCount; n++) {
                    spawnSlotEffect(n);
                }
                subPhase = 1;
                slot.setAnimation(4, 16);
            } else if (subPhase == 1) {
                if (slot.finished) {
                    subPhase = 2;
                }
            } else if (subPhase == 2) {
                // Move to a random position on the other half of the board
                int slotX = slot.getX();
                // The slot jumps to the opposite half: a slot left of x 115 goes to 115 to
                // boardBottom - 34, otherwise to boardX to 115.
                slotX = slotX + 5 < 120 ? MeteosCanvas.randomRange(115, Game.boardBottom - 34)
                        : MeteosCanvas.randomRange(Game.boardX, 115);
                slot.setPosition(slotX, slot.getY());
                subPhase = 3;
                slot.setAnimation(7, 2);
            } else if (subPhase == 3) {
                if (slot.finished) {
                    slot.setAnimation(0, 1);
                    phase = 0;
                }
            }
        } else if (phase == 4) {
            if (subPhase == 0) {
                for (int n = 1; n < slotCount; n++) {
                    spawnSlotEffect(n);
                }
                for (int n = 0; n < 3; n++) {
                    // Positions are columns 1, 4 and 7: base offsets 0, 3, 6 each plus one.
                    stepOffsets[n] = (byte) (n * 3);
                }
                for (int n = 0; n < slotCount; n++) {
                    stepOffsets[n]++;
                }
                subPhase = 1;
                slot.setAnimation(4, 16);
            } else if (subPhase == 1) {
                if (slot.finished) {
                    subPhase = 2;
                }
            } else if (subPhase == 2) {
                // The primary slot takes a random one of the positions
                int slotIdx = MeteosCanvas.randomRange(0, 299) / 100;
                int secondaryIdx = 1;
                for (int n = 0; n < slotCount; n++) {
                    int slotX = Game.boardX + stepOffsets[n] * 20 - 4;
                    if (n == slotIdx) {
                        slot.setPosition(slotX, 93);
                    } else {
                        slots[secondaryIdx].setPosition(slotX, 93);
                        secondaryIdx++;
                    }
                }
                // All three flags are set, so this phase assumes slotCount is 3.
                slotActive[2] = slotActive[1] = slotActive[0] = true;
                subPhase = 3;
                for (int n = 0; n < slotCount; n++) {
                    slots[n].setAnimation(7, 2);
                }
            } else if (subPhase == 3) {
                boolean allFinished = true;
                for (int n = 0; n < slotCount; n++) {
                    boolean isFinished = slots[n].finished;
                    // Each slot switches to its idle loop once its animation ends; since looping
                    // sets finished too, the phase only moves on once every slot has finished.
                    if (isFinished && 0 != slots[n].animation) {
                        slots[n].setAnimation(0, 1);
                    } else if (!isFinished) {
                        allFinished = false;
                    }
                }
                if (allFinished) {
                    subPhase = 4;
                }
            } else if (subPhase == 4) {
                phase = 0;
            }
        } else if (phase == 5) {
            if (energyChanged) {
                int slotX = slot.getX();
                int slotY = slot.getY();
                int jitterX = MeteosCanvas.randomRange(-8, 8);
                int jitterY = MeteosCanvas.randomRange(-8, 8);
                allocate(9, 8, 4, slotX + jitterX, slotY + jitterY, 2);
                slot.setAnimation(3, 2);
                energyChanged = false;
            } else if (slot.finished) {
                slot.setAnimation(0, 1);
                if (Game.levelClear) {
                    phase = 6;
                    subPhase = 0;
                    return;
                }
                phase = 0;
            }
        }
    }

    /**
     * Move the primary slot along the board. The direction reverses with a
     * 1% random chance per step (except in phase 6) and when the slot hits
     * a board edge. In hard mode the step size is taken from the stage data.
     * With snapToColumn the step stops at the next column boundary.
     */
    private static void moveSlot(boolean snapToColumn) {
        // Phase 6 keeps its direction so the slot does not flip randomly once the level is over.
        if (6 != phase && MeteosCanvas.randomRange(1, 100) <= 1) {
            direction = -direction; // 1% chance to reverse direction each step
        }
        int velocity = direction;
        Sprite slot = slots[0];
        int slotX = slot.getX();
        int sign = 1;
        if (direction < 0) {
            sign = -1;
        }
        if (hardMode) {
            direction = sign * stepSizes[Game.worldIndex];
        }
        if (snapToColumn) {
            int columnIndex = (slotX - Game.boardX) / 20;
            // Snapping caps the step at the distance to the next column edge in the direction of
            // travel; moveSlot is only called with false here.
            velocity = sign * Widget.min(sign * direction, sign * (Game.boardX + (columnIndex + (1 != sign ? 0 : 1)) * 20 - slotX));
        }
        // At a wall the step is cut to land exactly on the edge and the direction reverses, so the
        // slot never leaves boardX to boardX + boardWidth - 20.
        if (velocity >= 0 && slotX + velocity >= Game.boardX + Game.boardWidth - 20) {
            velocity = Game.boardX + Game.boardWidth - 20 - slotX;
            direction = -direction; // Bounce off right wall
        } else if (velocity < 0 && slotX + velocity <= Game.boardX) {
            velocity = Game.boardX - slotX;
            direction = -direction; // Bounce off left wall
        }
        slot.setPosition(slotX + velocity, slot.getY());
    }

    /**
     * Place a new tile in the given column if row 0 of it is empty.
     * Returns true if a tile was placed, false if one was already there.
     */
    private static boolean tryPlace(int column) {
        // Only row 0 is checked, so tiles are placed into empty top cells and never stacked.
        Tile tile = Tile.getTile(0, column);
        if (tile != null) {
            return false; // Already has a tile here
        }
        Tile newTile = Game.createTile(column, 16777472);
        newTile.getGroup().nextState = Game.DROP;
        return true;
    }
}
