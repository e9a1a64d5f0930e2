/*
 * Drives the game's full-screen canvas: a thread repaints about every 80 ms, and each paint
 * latches key input and then runs the update for the current state (startup loading, menu screens,
 * the loading screen or play), with a debug overlay drawn on top. The class also holds services
 * used across the game: string lookup, save data in a record store, a reader for packed resource
 * files, an image loader driven by per-screen masks, small slot pools, the top HUD, messages and
 * notices, hint tile bounce, and sound through media players. Most state is static and shared. The
 * sound threads and the main thread both use resourceStream and its cursor, and several of the
 * methods that touch it are synchronized on the class.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the frame loop and PlayerListener so playerUpdate can stop tracks that
 * end.
 */
public final class MeteosCanvas
    extends Canvas
    implements Runnable, PlayerListener {

  // keypad sequences that toggle the cheat flags, one per bit of cheatFlags
  public static final int[] cheatCodes = new int[] {
      42099, 43334, 41911, 42678, 43188, 42935};
  /**
   * Written only by the frame loop's wait; paint reads the clock through now() instead.
   */
  public static long now;
  private static int frameCount;
  private static int fps;
  private static long lastFpsTime = -1L;
  public static int cheatFlags;
  public static int cheatInput;
  public static boolean running = true;
  public static GloftMTOS midlet;
  public static byte[] saveData;
  public static Graphics graphics;
  public static int gameState;
  public static int subState;
  public static int tickCount;
  public static int expertMode;
  public static boolean hasEnemy;
  public static int redrawFrames;
  public static long frameStart;
  public static boolean resumePending = false;
  /**
   * Index is language % 6: the byte position inside string 36 at which loadStrings writes the five
   * version characters.
   */
  static final int[] versionOffsets = new int[] {
      32, 32, 32, 33, 32, 31};
  /**
   * Mask of the screen whose images are loaded. It is -1 until the first load, so step 0 of that
   * first load unloads nothing.
   */
  public static int screenMask = -1;
  /**
   * Number of images the current mask needs that are still null, counted by releaseImages;
   * loadedImages counts how many of them have been loaded since.
   */
  public static int missingImages;
  public static int loadedImages;
  public static int loadingState;
  public static int loadingScreen;
  public static int loadingMask;
  public static int lastLoadStep = -1;
  public static int loadRetries;
  public static final int[] bitMasks = new int[] {
      128, 1, 8, 16, 2};
  /**
   * Bits choose which top HUD parts drawTopHud paints: 1 score, 2 best score, 4 stage label, 8
   * mode label, 0x10 timer, 0x20 progress bar.
   */
  public static int hudElements;
  /**
   * Parts to repaint on the next drawTopHud: 1 score, 2 best, 4 bar frame, 8 bar fill, 0x20 mode
   * label, 0x40 stage label; -1 first clears the whole 78-pixel HUD strip.
   */
  public static int dirtyFlags;
  public static int barMax;
  public static int barTarget;
  public static int barCurrent;
  public static int labelId;
  public static int barEndX;
  public static int lastBarEndX;
  public static int bestScore;
  public static int barMarkerOffset;
  public static int barFillX;
  public static int barTargetX;
  public static int barColor;
  public static int barTargetColor;
  public static Sprite topEffect;
  public static Sprite bottomEffect;
  public static boolean barWarning;
  public static String stageLabel;
  public static String lastTimerText = "";
  public static int lastLostLives;
  public static int blinkCount = 0;
  public static int messageCode;
  public static int messageTimer;
  private static int floatX;
  private static int floatY;
  private static int floatValue;
  public static int dirtyStart;
  public static int dirtyLength;
  public static int noticeId;
  public static int noticeTimer;
  public static Image[] planetImages;
  public static Image[] fixedImages;
  public static int startMode;
  public static long lastFrameTime;

  public static long frameDeltaTotal;
  public static long previousDeltaTotal;
  public static byte[] mainData;
  /**
   * Bit i of keysHeld and the other key masks stands for keyMap[i]; codes not listed map to no
   * bit.
   */
  public static int[] keyMap = new int[] {
      -4, -1, -3, -2, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -7, -6};
  public static boolean repeatingKey;
  private static int keysPressedPending;
  private static int keysReleasedPending;
  /**
   * Keys held as of this frame; onKeyPressed and onKeyReleased only set pending bits, and paint
   * moves them in here once per frame.
   */
  public static int keysHeld;
  public static long keyPressTime;
  public static int keysPrevious;
  /**
   * Keys that were already held on the previous frame; inputPressed treats these as repeats rather
   * than fresh presses.
   */
  public static int keysRepeat;
  public static Random random;
  public static short[] hudWidths = new short[11];
  /**
   * Scratch buffer that writeDigits fills from index 15 downwards, leaving digitCount at the first
   * digit.
   */
  public static byte[] digitChars = new byte[16];
  public static int digitCount;
  /**
   * Has 123 entries: 0 to 121 come from the image table and 122 is a 1x1 placeholder that
   * loadImageTables creates.
   */
  public static Image[] images;
  public static byte[] imageFlags;
  public static short[] imageInfo;
  public static short[] imageMask;
  private static byte[] imageTable;
  public static int[] resourceOffsets;
  public static byte[] poolSize;
  /**
   * Per pool, a permutation of slot ids: the first poolSize entries are in use and the rest are
   * free.
   */
  public static byte[][] poolSlots;
  /**
   * Per pool, the inverse of poolSlots: slot id to its position, so poolRemove can find a slot
   * without searching.
   */
  public static byte[][] poolIndex;
  public static byte[] poolCursor;
  private static boolean poolReady;
  public static int poolCount;
  public static boolean hintsEnabled = true;
  public static long bounceStart = 0L;

  public static int bounceTick = 0;

  public static int bounceCount = 0;

  public static short messageHold;

  /**
   * Values 0 to 3 are scaled by 33 into the player volume; 0 mutes, and playTrack then starts
   * nothing.
   */
  public static int volumeLevel = 2;
  public static int currentTrack = -1;
  /**
   * One player per track. closeAllPlayers releases them, but trackData keeps the bytes, so
   * playTrack can build them again.
   */
  public static Player[] players = new Player[16];
  // first byte of each supported sound format, in the order of mediaTypes
  public static byte[] mediaTypeTags = new byte[] {
      77, 82, 35, 73};
  public static String[] mediaTypes = new String[] {
      "audio/midi",  "audio/x-wav",  "audio/amr",   "audio/mp3"};
  public static int midiIndex = 0;
  public static int wavIndex = midiIndex + 1;
  public static int amrIndex = wavIndex + 1;

  public static byte[] trackTypes = new byte[16];
  /**
   * Raw bytes of each track from resource 2. They are kept after the players are built, so that
   * playTrack can rebuild a player later.
   */
  public static byte[][] trackData = new byte[16][];

  public static final byte[] levelTracks = new byte[] {
      10, 12, 11, 10, 14, 15, 12, 13, 11, 10, 14, 15, 12, 13, 11, 10, 14, 15, 12, 13, 11, 10, 14, 15};
  public static final byte[] levelTracksTail = new byte[] {
      10, 12, 11, 13, 11, 12, 10, 13};


  public static boolean dataLoaded = false;
  public static int loadIndex;
  /**
   * Track that was playing when the canvas was hidden, with savedKey holding the state and phase
   * it belongs to; -1 means nothing is saved.
   */
  public static int savedTrack = -1;
  public static int savedKey = -1;
  public static DataInputStream dataStream;

  /**
   * Switching the display to this canvas before starting the thread lets the loop's first repaint
   * reach a shown canvas.
   */
  public MeteosCanvas(GloftMTOS owner) {
    this.setFullScreenMode(true);
    midlet = owner;
    Display.getDisplay(midlet).setCurrent(this);
    Thread thread = new Thread(this);
    thread.start();
  }

  /**
   * Repaints and waits until 80 ms have passed since the frame began; serviceRepaints makes paint,
   * and so the whole game update, run before the wait starts.
   */
  public final void run() {
    while (running) {
      frameStart = System.currentTimeMillis();

      try {
        super.repaint();
        super.serviceRepaints();
      }
      catch (Exception exception) {
      }

      // busy-wait for the rest of the 80 ms frame, restarting if the clock goes back
      do {
        now = System.currentTimeMillis();
        Thread.yield();
      }
      while ( (now < frameStart + 80L) && (now >= frameStart));
    }
    // The loop ends only when running is cleared, and the midlet is then destroyed from this
    // thread.
    midlet.destroyApp(true);
  }

  /**
   * Reopening with syncSaveData(false) finds the store empty, writes the default records again and
   * loads them back into the game fields.
   */
  public static void deleteSaveData() {
    try {
      RecordStore.deleteRecordStore("METEOS");
      syncSaveData(false);
    }
    catch (Exception exception) {
    }
  }

  /**
   * The buffer is 18 bytes, one for each save index from 0 to 17 used by syncSaveData.
   */
  private static void resetSaveBuffer() {
    if (saveData == null) {
      saveData =  new byte[18];
      return;
    }
    for (int index = 0; index < saveData.length; ++index) {
      saveData[index] = 0;
    }
  }

  /**
   * Writes the settings and progress to the record store when save is true,
   * otherwise reads them back. Creates default records on first use.
   */
  public static void syncSaveData(boolean save) {
    RecordStore recordStore = null;
    try {
      // Opening with create set to true means a missing store is made here and then given default
      // records below.
      if ( (recordStore = RecordStore.openRecordStore("METEOS",
          true)).getNumRecords() == 0) {
        resetSaveBuffer();
        saveData[0] = (byte) Widget.language;
        // Defaults for a new save: bytes 13 and 14 (specialProgress and lastSpecialLevel) start at
        // 24, byte 8 (settingIndex) at 1, and bytes 2, 4 and 7 at 0.
        saveData[13] = 24;
        saveData[14] = 24;
        saveData[4] = 0;
        saveData[8] = 1;
        saveData[7] = 0;
        saveData[2] = 0;
        if (Widget.introShown == 1) {
          saveData[4] = 1;
        }
        // In a new record store the first record added gets id 1 and the second id 2, which are
        // the ids that setRecord and getRecord use below.
        recordStore.addRecord(saveData, 0, saveData.length);
        Game.resetRecords();
        recordStore.addRecord(Game.records, 0, Game.records.length);
        Game.recordValue = 0;
      }
      if (save) {
        saveData[0] = (byte) Widget.language;
        saveData[10] = (byte) Game.maxLevel;
        saveData[11] = (byte) Game.resumeLevel;
        saveData[13] = (byte) Game.specialProgress;
        saveData[7] = (byte) Game.unlockFlags;
        saveData[12] = (byte) Game.optionFlags;
        saveData[14] = (byte) Game.lastSpecialLevel;
        // progressFlags is split over two bytes, low byte in 15 and high byte in 16; for example 3
        // gives byte 15 = 3 and byte 16 = 0.
        saveData[15] = (byte) (Game.progressFlags & 0xff);
        saveData[16] = (byte) ((Game.progressFlags >> 8) & 0xff);
        saveData[4] = (byte) Widget.introShown;
        saveData[6] = (byte) Widget.gameMode;
        saveData[5] = (byte) (Widget.expertUnlocked ? 1 : 0);
        saveData[8] = (byte) Game.settingIndex;
        saveData[2] = (byte) volumeLevel;
        // Stored inverted: 0 means hints are on, so a zeroed record gives hints on.
        saveData[9] = (byte) (hintsEnabled ? 0 : 1);
        saveData[17] = (byte) (Game.tutorialSeen ? 1 : 0);
        // Record 1 holds the 18 settings bytes and record 2 holds Game.records.
        recordStore.setRecord(1, saveData, 0, saveData.length);
        recordStore.setRecord(2, Game.records, 0, Game.records.length);
      }
      else {
        saveData = recordStore.getRecord(1);
        Widget.language = saveData[0];
        Game.maxLevel = saveData[10];
        Game.resumeLevel = saveData[11];
        Game.specialProgress = saveData[13];
        Game.lastSpecialLevel = saveData[14];
        Game.unlockFlags = saveData[7];
        Game.optionFlags = saveData[12];
        Game.progressFlags = saveData[15] + (saveData[16] << 8);
        Widget.gameMode = saveData[6];
        Widget.expertUnlocked = saveData[5] != 0;
        Game.settingIndex = saveData[8];
        volumeLevel = saveData[2];
        hintsEnabled = saveData[9] == 0;
        Widget.introShown = saveData[4];
        Game.tutorialSeen = saveData[17] == 1;
        // The old records array is dropped and memory collected before getRecord allocates the new
        // copy, so both copies are never held at once.
        Game.records = null;
        collectGarbage();
        Game.records = recordStore.getRecord(2);
        // Bit 1 of progressFlags marks that the game has been played before, and bit 2 marks that
        // everything is cleared.
        Game.firstPlay = (Game.progressFlags & 1) == 0;
        Game.allCleared = (Game.progressFlags & 2) != 0;
        Game.recordValue = Game.readRecord(44, 4);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception exception) {
      // Any failure leaves the fields as they were; the store is still closed when it was opened.
      try {
        recordStore.closeRecordStore();
      }
      catch (Exception closeException) {
      }
    }
  }

  /**
   * Pauses play when the canvas is hidden or shown again: releases all players, clears input,
   * stops music and schedules six full redraws.
   */
  private static void resumeGame() {
    // Both hideNotify and showNotify call this; the resumePending flag makes the second call do
    // nothing until the next paint.
    if (resumePending) {
      return;
    }
    closeAllPlayers();
    resumePending = true;
    clearKeys();
    Widget.resetClip();
    // During active play (state 2, phase 4) with no menu open, the game goes to phase 25; in any
    // other case only the music is saved and stopped.
    if (2 == gameState && 4 == Game.phase && !Game.menuOpen) {
      Game.setPhase(25);
    }
    else {
      pauseMusic();
    }
    if (2 == gameState && 16 == Game.phase &&
        Widget.currentScreen == 25) {
      Widget.screens[25][4].setSelected(0);
    }
    if (Widget.currentScreen == 4 ||
        Widget.currentScreen == 18) {
      // Restores the selection of the list on screen 4 or 18 from dialogTable, which stores three
      // values per dialog; the third value is the selected row.
      Widget.dialogList().setSelected(Widget.
                                      dialogTable[ (3 * Widget.lastDialog + 2)]);
    }
    dirtyFlags = -1;
    Game.needsRedraw = true;
    lastFrameTime = now();
    collectGarbage();
    Widget.lastFrame = tickCount;
    // updateFrame counts this down, forcing a full repaint on each of the next six frames.
    redrawFrames = 6;
  }

  protected final void hideNotify() {
    resumeGame();
  }

  protected final void showNotify() {
    resumeGame();
    // The clock is reset again after resumeGame so that the first frame after showing does not
    // count the time the canvas was hidden.
    lastFrameTime = now();
    resumeMusic();
  }

  public final void paint(Graphics g) {
    graphics = g;
    BitmapFont.canvas = g;
    ++tickCount;
    // A clock that did not move or went backwards counts as 10 ms. While a resume is pending in a
    // menu the step is capped at 100 ms, so a long pause does not advance timers all at once.
    if ( (frameDeltaTotal = now() - lastFrameTime) <= 0L) {
      frameDeltaTotal = 10L;
    }
    else if (resumePending && Game.menuOpen &&
             frameDeltaTotal >= 100L) {
      frameDeltaTotal = 100L;
    }
    // Adding the delta, instead of storing now(), keeps lastFrameTime in step with the capped
    // value that the game code sees.
    lastFrameTime += frameDeltaTotal;
    previousDeltaTotal = frameDeltaTotal;
    ++frameCount;
    // The first window starts when lastFpsTime is still -1. After that each window is exactly 1000
    // ms long, so at 80 ms frames fps comes out near 12.
    if (lastFrameTime > lastFpsTime + 1000L) {
      if (lastFpsTime == -1L) {
        lastFpsTime = lastFrameTime;
      }
      else {
        lastFpsTime += 1000L;
      }
      fps = frameCount;
      frameCount = 0;

    }
    // Releases are handled before presses, so keysPrevious is the set held last frame. A key that
    // was pressed and released within one frame stays held for that frame and is released on the
    // next one.
    releaseKeys();
    latchKeys();
    updateFrame();
    // Bits 4, 17 and 18 (keyMap codes -5, -7 and -6) are cleared after each update, so those keys
    // count as held for one frame only and never repeat.
    keysHeld &= ~(0x60000 | 0x10);
    // Cleared here so resumeGame, which sets resumePending, only blocks one updateFrame and
    // keyPressed until the next paint.
    resumePending = false;
  }

  /**
   * Resource 1, entry language % 6, starts with 239 big-endian 2-byte offsets (478 bytes),
   * followed by the text bytes; string i spans offsets i to i+1.
   */
  public static synchronized void loadStrings() {
    stringOffsets = new short[239];
    openResource(1, Widget.language % 6);
    int pos = 0;
    try {
      for (; pos < 478; pos += 2) {
        stringOffsets[pos >> 1] = (short) (
            ( (resourceStream.read() & 255) << 8) + (
                resourceStream.read() & 255));
      }
      // The last offset is the end of the final string, so it is also the length of the whole text
      // block.
      stringData = new byte[stringOffsets[238]];
      resourceStream.read(stringData);
      closeResource();
      // the application version is patched into string 36
      byte[] version = toBytes(midlet.getAppProperty("MIDlet-Version"));
      System.arraycopy(version, 0, stringData,
                       stringOffsets[36] +
                       versionOffsets[Widget.language % 6], 5);
    }
    catch (Exception exception) {
    }
  }

  public static byte[] stringData;
  public static short[] stringOffsets;

  /**
   * Each byte becomes one char from 0 to 255. An id of -1 gives a single space, and any other id
   * must have a following offset.
   */
  public static String getString(int stringId) {
    String result = "";
    if (stringId == -1) {
      return " ";
    }
    for (int i = stringOffsets[stringId]; i < stringOffsets[stringId + 1];
         ++i) {
      result = result + (char) (stringData[i] & 255);
    }
    return result;
  }

  /**
   * Returns a string with each "%s" or "%S" replaced by the next argument.
   */
  public static String formatString(int stringId, String[] args) {
    String result = "";
    int argIndex = 0;
    for (int i = stringOffsets[stringId]; i < stringOffsets[stringId + 1];
         ++i) {
      // A '%' that is the last byte of the string is copied as it stands. Each placeholder takes
      // the next entry of args, so args needs at least one entry per placeholder.
      if ( (stringData[i] & 255) == 37 &&
          i < stringOffsets[stringId + 1] - 1 &&
          ( (stringData[i + 1] & 255) == 83 ||
           (stringData[i + 1] & 255) == 115)) {
        result = result + args[argIndex++];
        ++i;
      }
      else {
        result = result + (char) (stringData[i] & 255);
      }
    }
    return result;
  }

  public static boolean cheatEnabled(int cheat) {
    return (cheatFlags & 1 << cheat) != 0;
  }

  /**
   * Feeds a key into the cheat code input: '#' starts a code, '*' and
   * the digits append hex nibbles.
   */
  private static void handleKeyCode(int keyCode) {
    // '#' starts a new sequence at 10. Since later keys keep shifting nibbles in, a code only
    // matches when it is keyed right after '#' with no extra key; '#', '1', '2' gives 0xA12.
    if (keyCode == KEY_POUND) {
      cheatInput = 10;
    }
    else if (keyCode == KEY_STAR) {
      // Each key shifts in a hex nibble; the sequence keeps growing, and a match is found when
      // cheatInput equals a whole entry of cheatCodes.
      cheatInput = (cheatInput << 4) + 11;
    }
    else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      cheatInput = (cheatInput << 4) + (keyCode - KEY_NUM0);
    }
    // A matching sequence toggles its flag and resets cheatInput, so entering the same code again
    // turns the cheat off.
    for (int index = 0; index < cheatCodes.length; ++index) {
      if (cheatCodes[index] == cheatInput) {
        if ( (cheatFlags & 1 <<
              index) != 0) {
          cheatFlags &= ~ (1 << index);
        }
        else {
          cheatFlags |= 1 << index;
        }
        cheatInput = 0;
      }
    }
    // Cheat 0 applies once: it clears all flags, unlocks level 23, special progress 43 and game
    // mode 1, and saves.
    if (cheatEnabled(0)) {
      cheatFlags = 0;
      Game.maxLevel = 23;
      Game.specialProgress = 43;
      Widget.gameMode = 1;
      syncSaveData(true);
    }
  }

  /**
   * Saves and restores the current colour, so the caller's drawing colour is unchanged afterwards;
   * the clip is left at the full 240x320 screen.
   */
  private static void drawHud() {
    int color = graphics.getColor();
    graphics.setColor(65280);
    setClip(0, 0, 240, 320);
    // cheat 2 shows the frame rate
    if (cheatEnabled(2)) {
      graphics.setColor(0);
      graphics.fillRect(0, 95,
                        Game.boardX + 25,
                        16);
      graphics.setColor(65280);
      graphics.drawString(fps + "", 2, 95, 0);
    }
    // Cheat 1 acts once: in sub-state 8 with an enemy present it sets the sprite phase to 6 and
    // then clears its own bit.
    if (subState == 8 && cheatEnabled(1)) {
      if (hasEnemy) {
        Sprite.phase = 6;
        Sprite.subPhase = 0;
      }
      cheatFlags &= ~2;
    }
    graphics.setColor(color);
  }

  /**
   * Drops every image not needed by the given mask and counts those still to load.
   */
  private static void releaseImages(int mask) {
    missingImages = 0;
    // Only indexes 0 to 121 are checked, so the placeholder image at 122 is never unloaded.
    for (int index = 0; index < 122; ++index) {
      if ( (imageMask[index] & mask) == 0) {
        unloadImage(index);
      }
      else if (images[index] == null) {
        ++missingImages;
      }
    }
    loadedImages = 0;
  }

  /**
   * Releases what the screen in screenMask held before a new load. Masks 8 and 64 drop their
   * screens, music (unless track 7), board and tiles; masks 256 to 32768 drop the tile grid,
   * sprite and slot pools and screens 3 to 17.
   */
  private static void unloadScreen() {
    if (screenMask == 8 || screenMask == 64) {
      Widget.unloadScreens(0, 1);
      if (currentTrack != 7) {
        stopCurrent();
      }
      if (screenMask == 8) {
        Widget.unloadScreens(18, 28);
      }
      if (Game.board != null) {
        Game.releaseBoard();
      }
      tiles = null;
      Game.clear();
    }
    // Masks from 256 to 32768 are the in-game screens; the same range test is used in loadStep and
    // finishStep.
    if (256 <= screenMask && 32768 >= screenMask) {
      Tile.buffer = null;
      Tile.grid = null;
      Sprite.clearPool();
      freePool();
      Widget.saveStates();
      Widget.unloadScreens(3, 17);
    }
    Widget.skipPaint = true;
    releaseImages(screenMask);
  }

  /**
   * Runs one of the first loading steps; the high half holds the screen mask,
   * the low byte the step number.
   */
  private static void loadStep(int step) {
    // For example mask 1, stage 1 is 65537, and mask 8, stage 2 is 524290; the cases below match
    // those packed values.
    int stage = step & 0xff;
    if (1 == stage) {
      if (!poolReady) {
        initPool();
        Sprite.initPool();
      }
      Widget.resetClip();
    }
    switch (step) {
      // Mask 1, stage 1 runs once at startup. It loads game data, settings, fonts and the first
      // screens, and builds the image tables that the image steps from step 6 need.
      case 65537:
        loadGameData();
        collectGarbage();
        syncSaveData(false);
        // Reaching level 3 upgrades game mode 0 to 1, and bit 2 of unlockFlags unlocks expert
        // mode; each change is saved at once.
        if (Widget.gameMode == 0 && Game.maxLevel >= 3) {
          Widget.gameMode = 1;
          syncSaveData(true);
        }
        if ( (Game.unlockFlags & 2) == 2) {
          Widget.expertUnlocked = true;
          syncSaveData(true);
        }
        BitmapFont.banks = new BitmapFont[49];
        BitmapFont.loadBanks();
        collectGarbage();
        collectGarbage();
        Widget.loadScreens(0, 4);
        Widget.closeScreen(0);
        collectGarbage();
        initPool();
        Sprite.initPool();
        collectGarbage();
        loadImageTables();
        break;
      // Mask 2, stage 1 loads the strings; mask 4, stage 1 starts the background thread that
      // builds all sound players.
      case 131073:
        loadStrings();
        break;
      case 262145:
        loadSoundsAsync();
        break;
      case 262147:
        loadLevelTable();
        break;
      // Mask 8, stage 2 starts loading track 0 on its own thread, then closes the shared resource
      // stream.
      case 524290:
        loadSound(0);
        Game.needsRedraw = false;
        closeResource();
        break;
      // Mask 8 or 16 at stage 3 loads screens 3 to 17 and restores their states, unless screen 6
      // shows that they are already loaded.
      case 524291:
      case 1048579:
        if (Widget.screens[6] == null) {
          Widget.loadScreens(3, 17);
          Widget.restoreStates();
        }
        break;
      default:
        break;
    }
    // For game masks, stage 1 initialises the game and stage 3 builds the tile grid, which has 11
    // columns in mode 1 and columnCount columns otherwise.
    int mask = step >> 16 & 0xffff;
    if (256 <= mask && 32768 >= mask) {
      switch (stage) {
        case 1:
          Game.init();
          Widget.resetClip();
          return;
        case 2:
          return;
        case 3:
          if (Tile.grid == null) {
            Tile.createGrid(Game.mode == 1 ? 11 : Game.columnCount);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Runs one of the last loading steps (129 to 133).
   */
  private static void finishStep(int step) {
    int mask = step >> 16 & 0xffff;
    if (256 <= mask && 32768 >= mask) {
      switch (step & 0xff) {
        case 129:
          Widget.loadScreens(17, 28);
          return;
        case 130:
        case 131:
          {
            // The planet number p from the level info selects images 106+2p and 107+2p; for
            // example planet 3 gives 112 and 113. The background image is 40 plus the theme.
            byte planet = Game.levelInfo[Game.levelIndex][1];
            planetImages[0] = images[106 + 2 * planet];
            planetImages[1] = images[106 + 2 * planet + 1];
            fixedImages[0] = images[104];
            fixedImages[1] = images[105];
            Game.background = images[40 + Game.theme];
            return;
          }
        case 133:
          // Step 133 ends the load: play state begins, the clock is reset, and startMode picks
          // sub-state 131072 (mode 0) or 1.
          setGameState(2);
          lastFrameTime = now();
          if (startMode == 0) {
            subState = 131072;
            return;
          }
          subState = 1;
          break;
        default:
          break;
      }
    }
  }

  /**
   * loadNext returns the step it ended on, and the loop adds one. When the image steps have no
   * more to do they return 128, so the next step is 129 and the finish steps run.
   */
  public static void loadAll(int mask) {
    for (int step = 0; step <= 133; step = loadNext(mask, step), ++step) {
    }
  }

  /**
   * Only records what to load and switches to state 3; the steps themselves are run later by the
   * loading screen code.
   */
  public static void startLoading(int mask, int state, int screen) {
    loadRetries = 0;
    if (currentTrack != 7) {
      stopCurrent();
    }
    loadingMask = mask;
    loadingState = state;
    loadingScreen = screen;
    Widget.closeScreen(2);
    setGameState(3);
  }

  /**
   * Performs a loading step and returns the step it ended on: steps 1 to 5
   * load data, steps from 6 load one missing image each, 129 to 133 finish.
   * A repeated step is retried a few times before it is skipped.
   */
  public static int loadNext(int mask, int step) {
    int next = step;
    // The same step arriving again counts as a retry and closes the stream. Retries 1 to 3 return
    // step-1, so the loop calls this step again; 4 to 7 run it again; from 8 on it returns step
    // and the loop moves past it.
    if (lastLoadStep == step) {
      ++loadRetries;
      closeResource();
      if (loadRetries <= 3) {
        return next - 1;
      }
      if (loadRetries >= 8) {
        return next;
      }
    }
    lastLoadStep = step;
    // Step 0 unloads the old screen's images only when an earlier load has set screenMask.
    if (0 == step) {
      if (screenMask != -1) {
        screenMask = mask;
        unloadScreen();
      }
      else {
        screenMask = mask;
      }
    }
    else if (step <= 5 && step >= 1) {
      loadStep( (screenMask << 16) + step);
    }
    else {
      if (step > 133 || step < 129) {
        // Step s resumes the scan at image s-6 and loads the first image the mask needs that is
        // still null; images past index 121 are never loaded here.
        int index = step - 6;
        do {
          if (images[index] == null && (imageMask[index] & mask) != 0) {
            if (images[index] == null) {
              try {
                loadImage(index);
                collectGarbage();
              }
              catch (Exception exception) {
              }
            }
            // After a success for image i this returns i+6, and the loop's increment moves on to
            // image i+1.
            next = index + 6;
            ++loadedImages;
            // After a failure this returns i+5, so the loop comes back to the same image and the
            // retry counting above applies.
            if (images[index] == null) {
              closeResource();
              --next;
              --loadedImages;
              collectGarbage();
              return next;
            }
            loadRetries = 0;
            collectGarbage();
            return next;
          }
          ++index;
        }
        while (index < images.length);
        closeResource();
        // No more images are needed: 128 makes the loop go on to the finish steps at 129.
        return 128;
      }
      // Steps 129 to 133 land here; finishStep acts only for game masks.
      finishStep( (screenMask << 16) + step);
    }
    collectGarbage();
    return next;
  }

  /**
   * Runs one update per paint. It does nothing while a resume is pending, and state 0 loads
   * everything for mask 1 at once before moving to the menus.
   */
  private static void updateFrame() {
    if (resumePending) {
      return;
    }
    // Each forced frame marks the whole HUD and the board for repainting.
    if (redrawFrames > 0) {
      Widget.resetClip();
      dirtyFlags = -1;
      Game.needsRedraw = true;
      --redrawFrames;
    }
    if (gameState == 0) {
      loadAll(1);
      setGameState(1);
    }
    else if (gameState == 3) {
      Widget.update();
    }
    else if (gameState == 1) {
      Widget.update();
    }
    else if (gameState == 2) {
      Game.update();
    }
    drawHud();
  }

  /**
   * Prepares the top HUD for a level. In mode 2 the bar starts full at the target energy and
   * counts down; in other modes it counts up from 0 to the goal.
   */
  public static void initHud() {
    dirtyFlags = -1;
    hudElements = -1;
    labelId = 164 + Game.mode;
    stageLabel = getString(232) + "" + (Game.stageMajor + 1) + "-" +
        (Game.stageMinor + 1);
    barWarning = false;
    bestScore = Game.readRecord(Game.levelId, 4);
    // A best score of 0 or less from the records falls back to the value of stat 17, except under
    // rule type 2.
    if (bestScore <= 0 && Game.ruleType() != 2) {
      bestScore = Game.stat(17);
    }
    // A mode 2 level begins with no gap between the shown and the target value, so the bar does
    // not animate at the start.
    if (Game.mode == 2) {
      int value = Sprite.targetEnergy;
      barCurrent = value;
      barTarget = value;
      barMax = value;
    }
    else {
      lastBarEndX = 14;
      barEndX = 14;
      barMax = Game.goal;
      barCurrent = 0;
      barTarget = 0;
      barMarkerOffset = 10;
    }
    if (Game.mode == 2) {
      barColor = 16330496;
      barTargetColor = 16768081;
    }
    else {
      barColor = 8125439;
      barTargetColor = 4435119;
    }
    // Modes 3 and 4 show the timer instead of the mode label; other modes show the mode label and
    // no timer.
    if (Game.mode != 3 && Game.mode != 4) {
      hudElements &= ~0x10;
    }
    else {
      hudElements &= ~8;
    }
    // Rule type 2 shows only the score, best score and timer (1 | 2 | 0x10).
    if (Game.ruleType() == 2) {
      hudElements = 19;
    }
    // Modes 1 and 2 get no top and bottom effect sprites; the sprites that are made are clipped to
    // the board's columns.
    if (Game.mode != 2 && Game.mode != 1) {
      topEffect = Sprite.allocate(10, 4, 4, 120, 80, 3);
      topEffect.setClip(Game.boardX, 0, Game.boardWidth, 320);
      bottomEffect = Sprite.allocate(10, 5, 1, 120, 80, 3);
      bottomEffect.setClip(Game.boardX, 0, Game.boardWidth, 320);
    }
  }

  /**
   * Draws the score, timer, stage label and progress bar at the top of the screen.
   */
  public static void drawTopHud() {
    if (Game.mode == 1) {
      drawLivesHud();
      return;
    }
    // While a popup or effect covers the HUD, the label row is cleared and the labels and bar are
    // flagged to repaint; a finished effect is dropped here.
    if (Game.popup != null || Game.effect != null) {
      setClip(0, 0, 240, 78);
      graphics.setColor(0);
      graphics.fillRect(0, 60, 240, 18);
      dirtyFlags |= 0xe0;
      if (Game.effect != null && !Game.effect.active) {
        Game.effect = null;
      }
      dirtyFlags |= 0xc;
    }
    // A full redraw clears the whole strip and draws the best score caption once; the parts below
    // then paint over it as their bits allow.
    if (dirtyFlags == -1) {
      setClip(0, 0, 240, 78);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 78);
      BitmapFont.setLayout(772);
      if ( (hudElements & 2) != 0) {
        BitmapFont.drawText(stringData, 65, 184, 5);
      }
    }
    if (hasEnemy) {
      setClip(0, 54, 240, 24);
      graphics.setColor(0);
      graphics.fillRect(0, 54, 240, 24);
    }
    // The score number is placed 3 pixels after the caption; drawText returns a value whose low 16
    // bits this code uses as that x.
    if ( (dirtyFlags & 1) != 0 && (hudElements & 1) != 0) {
      setClip(7, 5, 109, 13);
      graphics.setColor(0);
      graphics.fillRect(7, 5, 109, 13);
      BitmapFont.setLayout(260);
      // Six digits are forced, so for example 42 prints as 000042.
      int x = (BitmapFont.drawText(stringData, 10, 7, 5) & 0xffff) + 3;
      writeDigits(Game.score, 6);
      BitmapFont.setLayout(256);
      BitmapFont.drawText(digitChars, -1, x, 5);
      dirtyFlags &= ~1;
    }
    if ( (dirtyFlags & 2) != 0 && (hudElements & 2) != 0) {
      setClip(184, 5, 52, 13);
      graphics.setColor(0);
      graphics.fillRect(184, 5, 52, 13);
      writeDigits(bestScore, 6);
      BitmapFont.setLayout(256);
      BitmapFont.drawText(digitChars, -1, 184, 5);
      dirtyFlags &= ~2;
    }
    if ( (dirtyFlags & 0x20) != 0 && (hudElements & 8) != 0) {
      BitmapFont.setLayout(260);
      BitmapFont.drawText(stringData, labelId, 7, 60);
      if (!hasEnemy) {
        dirtyFlags &= ~0x20;
      }
    }
    if ( (dirtyFlags & 0x40) != 0 && (hudElements & 4) != 0) {
      BitmapFont.setLayout(772);
      BitmapFont.drawText(toBytes(stageLabel), -1, 230, 60);
      if (!hasEnemy) {
        dirtyFlags &= ~0x40;
      }
    }
    if ( (hudElements & 0x10) != 0) {
      // The timer shows the time left in milliseconds; rule type 2 shows the time elapsed, in a
      // lower position.
      int time = Game.timeLimit * 1000 - Game.counters[0];
      int y = 61;
      if (Game.ruleType() == 2) {
        time = Game.counters[0];
        y = 31;
      }
      if (Game.ruleType() != 2) {
        setClip(38, y - 2, 145, 17);
        graphics.setColor(0);
        graphics.fillRect(38, y - 2, 145, 17);
      }
      // At 31000 ms or less the timer turns into a seconds count that blinks.
      boolean lowTime = time <= 31000 && Game.ruleType() != 2;
      String prefix;
      if (Game.ruleType() != 2) {
        prefix = "~5" + getString(9) + "~ ";
      }
      else {
        prefix = getString(9) + " ";
      }
      String text;
      if (lowTime) {
        text = prefix + "~L" + time / 1000 + " " + getString(198) + "~";
        y -= 3;
      }
      else {
        // For example 75000 ms gives 75 s, then 1 min 15 s, shown as 01:15; 65400 ms shows as
        // 01:05.
        int seconds = time / 1000;
        int minutes = seconds / 60;
        int rest = seconds - minutes * 60;
        String clock = "" + minutes + ":";
        if (minutes < 10) {
          clock = "0" + clock;
        }
        String full;
        if (rest < 10) {
          full = clock + "0" + rest;
        }
        else {
          full = clock + rest;
        }
        if (Game.ruleType() != 2) {
          text = prefix + "~4" + full + "~";
        }
        else {
          text = prefix + full;
        }
      }
      if (Game.ruleType() != 2) {
        // The low time text is hidden on 4 of every 14 frames unless the phase is 16.
        if (!lowTime || tickCount % 14 >= 4 || Game.phase == 16) {
          BitmapFont.setLayout(512);
          BitmapFont.drawLargeText(toBytes(text), -1, 118, y);
        }
      }
      else if (lastTimerText.compareTo(text) != 0 || (dirtyFlags & 4) != 0) {
        // Under rule type 2 the timer is redrawn only when its text changes or the bar frame is
        // flagged, so it does not flicker every frame.
        lastTimerText = text;
        BitmapFont.setLayout(8704);
        setClip(20, 31, 200, 16);
        graphics.setColor(0);
        graphics.fillRect(20, 32, 200, 16);
        BitmapFont.drawText(toBytes(text), -1, 120, 31);
      }
    }
    if ( (dirtyFlags & 4) != 0 || barWarning || hasEnemy) {
      int frame = Game.viewMode == 1 ? 2 : 0;
      BitmapFont.banks[29].paletteOffset = Game.theme;
      if (Game.ruleType() == 2) {
        BitmapFont.banks[29].drawSprite(1, 120, 28);
      }
      else {
        BitmapFont.banks[29].drawSprite(frame, 120, 23);
      }
      dirtyFlags &= ~4;
    }
    if ( (hudElements & 0x20) != 0 &&
        ( (dirtyFlags & 8) != 0 || barCurrent != barTarget || hasEnemy)) {
      int remaining;
      // remaining is clamped at 0 and the target at barMax. The bar is critical below one third
      // left; for example with barMax 90, 29 left is critical.
      if ( (remaining = barMax - barTarget) < 0) {
        remaining = 0;
        barTarget = barMax;
      }
      boolean critical = !hasEnemy && remaining < barMax / 3;
      int direction = 1;
      if (Game.mode == 2) {
        direction = -1;
      }
      // move the shown value one step towards the target
      if ( (barTarget - barCurrent) * direction > 0) {
        // The shown value moves one unit per frame towards the target, or by 12 when a mode 2
        // target has reached 0. An overshoot snaps to the target.
        if (Game.mode == 2 && barTarget <= 0) {
          barCurrent -= 12;
        }
        else {
          barCurrent += direction;
        }
        if ( (barTarget - barCurrent) * direction <= 0) {
          barCurrent = barTarget;
        }
      }
      int fillValue = barCurrent;
      int targetValue = barTarget;
      // In mode 2 the roles of fill and target are swapped, so the lighter segment shows the drop
      // that has not yet been animated.
      if (Game.mode == 2) {
        fillValue = barTarget;
        targetValue = barCurrent;
      }
      if (remaining == 0) {
        fillValue = targetValue = barMax;
      }
      // The bar spans x 4 to 236; for example 45 of 90 gives 4 + 45*232/90 = 120.
      barFillX = 4 + fillValue * 232 / barMax;
      barTargetX = 4 + targetValue * 232 / barMax;
      if (Game.mode == 2) {
        // In mode 2 any value above zero keeps at least one pixel of bar.
        if (fillValue > 0 && barFillX == 4) {
          barFillX = 5;
        }
        if (targetValue > 0 && barTargetX == 4) {
          barTargetX = 5;
        }
      }
      barEndX = barTargetX + barMarkerOffset;
      if (Game.viewMode != 1) {
        setClip(2, 34, 236, 9);
        graphics.setColor(0);
        graphics.fillRect(2, 34, 236, 9);
      }
      setClip(4, 35, barFillX - 4, 7);
      // A critical bar fills in white on every other frame, and Game.barStart can move the left
      // edge of the fill.
      if (critical && tickCount % 2 == 0) {
        graphics.setColor(16777215);
      }
      else {
        graphics.setColor(barColor);
      }
      int startX = 4;
      int width = barFillX - 4;
      if (4 <= Game.barStart) {
        startX = Game.barStart;
        width = barFillX - Game.barStart;
      }
      graphics.fillRect(startX, 35, width, 7);
      setClip(barFillX, 35, barTargetX - barFillX, 7);
      graphics.setColor(barTargetColor);
      graphics.fillRect(barFillX, 35, barTargetX - barFillX, 7);
      BitmapFont.setClip(lastBarEndX - 25, 23, 50, 31);
      BitmapFont.banks[29].drawSprite(0, 0, 23);
      if (Game.mode != 2 && !critical) {
        int markerX;
        // The marker sits barMarkerOffset left of the fill edge, but never closer than
        // barMarkerOffset+4 to the left end.
        if ( (markerX = barFillX - barMarkerOffset) < barMarkerOffset + 4) {
          markerX = barMarkerOffset + 4;
        }
        BitmapFont.banks[29].paletteOffset = Game.theme;
        BitmapFont.banks[29].drawSprite(3, markerX, 38);
        BitmapFont.setClip(0, 23, 240, 31);
        BitmapFont.banks[20 + Game.theme].drawSprite(0, markerX, 38);
      }
      int textX = (barEndX + 240) / 2;
      int textY = 32;
      String count = "" + remaining;
      BitmapFont.setLayout(256);
      if (critical) {
        // When critical, the count text jitters by up to one pixel in each direction every frame.
        textX = 120 + randomRange( -1, 1);
        textY = 32 + randomRange( -1, 1);
      }
      if (Game.viewMode == 0) {
        if (critical) {
          BitmapFont.setLayout(259);
          BitmapFont.drawText(stringData, 66, 130, 32);
        }
        if (!hasEnemy) {
          BitmapFont.drawText(toBytes(count), -1, textX - 10, textY);
        }
      }
      lastBarEndX = barEndX;
      if (!critical) {
        dirtyFlags &= ~8;
        return;
      }
      // When the bar first turns critical, the label bits 1 to 8 are cleared and a full redraw is
      // forced; flag 8 is left set, so the bar repaints every frame after that.
      if (!barWarning) {
        barWarning = true;
        dirtyFlags = -1;
        hudElements &= ~0xf;
      }
    }
  }

  private static void drawLivesHud() {
    // Draws the lives row for mode 1. The caption is centred together with one 13-pixel icon per
    // life, and string 155 is used when exactly one life is left.
    int count = Game.stat(5);
    int textId = 156;
    if (Game.stat(5) == 1) {
      textId = 155;
    }
    short end = stringOffsets[textId + 1];
    short start = stringOffsets[textId];
    BitmapFont.setLayout(8960);
    int textWidth = BitmapFont.measureText(stringData, start, end);
    // For example a 60-pixel caption with 3 lives gives left = (240 - 99) >> 1 = 70, so the icons
    // start at 130.
    int left = (240 - (textWidth + 13 * count)) >> 1;
    int iconsX = left + textWidth;
    int lostLives = Game.counters[3];
    if (dirtyFlags == -1) {
      setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 78);
      BitmapFont.banks[29].paletteOffset = Game.theme;
      BitmapFont.banks[29].drawSprite(1, 120, 23);
      if (hudElements != 0) {
        BitmapFont.setLayout(260);
        BitmapFont.drawText(stringData, 165, 13, 61);
        BitmapFont.setLayout(772);
        String label;
        if (Game.ruleType() == 1) {
          // Rule type 1 takes the stage from levelId % 24 in groups of five; for example 13 shows
          // as 3-4.
          int level = Game.levelId % 24;
          label = getString(232) + " " + (level / 5 + 1) + "-" +
              (level % 5 + 1);
        }
        else {
          label = getString(232) + " " + (Game.stageMajor + 1) + "-" +
              (Game.stageMinor + 1);
        }
        BitmapFont.drawText(toBytes(label), -1, 227, 61);
        BitmapFont.setLayout(8960);
        BitmapFont.drawText(stringData, textId, iconsX - 4,
                            26 + (Widget.language == 2 ? 2 : 0));
        // All icons are drawn as empty first, then the full icons are clipped to the lives not yet
        // lost.
        BitmapFont.setClip(iconsX, 29, 13 * count, 12);
        BitmapFont.banks[28].drawSprite(11, iconsX, 29);
        BitmapFont.setClip(iconsX, 29, 13 * (count - lostLives), 12);
        BitmapFont.banks[28].drawSprite(10, iconsX, 29);
      }
    }
    if (lostLives != lastLostLives) {
      // A life-loss sprite starts on the icon that was lost; for example 3 lives with none lost
      // before starts it at iconsX + 26.
      Sprite.createSprite(28, 10, iconsX + 13 * (count - lastLostLives - 1), 29, 0, 0,
                   240, 320, 1);
      lastLostLives = lostLives;
    }
  }

  /**
   * Queues a message; the top byte is its kind and a message of a lower
   * kind does not replace one of a higher kind.
   */
  public static void setMessage(int code) {
    // A code of 0 always clears. Any other code is dropped when the queued message has a higher
    // top byte.
    if (code != 0 && (messageCode & ~0xffffff) > (code & ~0xffffff)) {
      return;
    }
    messageCode = code;
    if (1426063360 == (code & ~0xffffff)) {
      messageTimer = 1400;
      return;
    }
    messageTimer = 1000;
  }

  public static void drawMessage() {
    // In mode 1 only messages with bit 0x10000000 or 0x20000000 set in the top byte are kept.
    if ( (messageCode & 0x30000000) == 0 && Game.mode == 1) {
      messageCode = 0;
      return;
    }
    int kind;
    if ( (kind = messageCode & ~0xffffff) == 0) {
      return;
    }
    // This kind ends by itself after more than 40 launches or 13000 ms of counter 0, and marks the
    // game as all cleared and saves.
    if (kind == 1610612736 &&
        (Game.launchCount > 40 || Game.counters[0] >= 13000)) {
      Game.allCleared = true;
      Game.progressFlags |= 2;
      syncSaveData(true);
      setMessage(0);
      return;
    }
    // When a new value arrives the number is shifted by (-2, 2) for one frame and then returns to
    // (0, 0), so each change gives a short jolt.
    if (kind == 352321536) {
      if (floatX != 0) {
        floatX = 0;
        floatY = 0;
      }
      else if ( (messageCode & 0xffffff) != floatValue) {
        floatX = -2;
        floatY = 2;
        floatValue = messageCode & 0xffffff;
      }
    }
    else {
      floatValue = messageCode & 0xffffff;
    }
    // For kind 805306368 bits 24 to 27 of the code give the text alignment.
    int align = (messageCode & 0xf000000) >> 24;
    if (kind == 805306368) {
      BitmapFont.setLayout(0x200 | align);
    }
    else {
      BitmapFont.setLayout(4608);
    }
    // Kind 1426063360 stays hidden while its timer is 800 or more, which is its first 600 ms.
    boolean visible = ! (kind == 1426063360 && messageTimer >= 800);
    int textY = kind == 1426063360 ? 170 : 81;
    if (kind == 1157627904) {
      // This kind flashes, hidden on one frame in four, and is drawn for one frame only because it
      // clears itself; string 82 gets no red box.
      if ( (visible = tickCount % 4 >= 1) && floatValue != 82) {
        BitmapFont.setLayout(512);
        int width = BitmapFont.measureText(stringData, stringOffsets[floatValue],
                                         stringOffsets[floatValue + 1]) + 5;
        graphics.setColor(16711680);
        setClip(0, 0, 240, 320);
        graphics.fillRoundRect( (240 - width) >> 1, textY, width, 13, 3, 3);
      }
      messageCode = 0;
    }
    else if (kind == 805306368) {
      messageCode = 0;
      int width = BitmapFont.measureText(stringData, stringOffsets[floatValue],
                                       stringOffsets[floatValue + 1]) + 6;
      graphics.setColor(50431);
      textY = 81;
      setClip(0, 0, 240, 320);
      graphics.fillRoundRect( (240 - width) >> 1, 82, width, 13, 3, 3);
    }
    else if (kind == 352321536) {
      // Counts the floating number down by the frame time. When it runs out, values above 600,
      // 1000 and 2000 queue strings 78, 79 and 80 as follow-up messages.
      messageTimer = (int) (messageTimer - frameDeltaTotal);
      writeDigits(floatValue, 0);
      digitChars[--digitCount] = 43;
      BitmapFont.drawText(digitChars, -1, 120 + floatX, 81 + floatY);
      if (messageTimer <= 0) {
        messageCode = 0;
        if (floatValue > 2000) {
          messageCode = 80;
        }
        else if (floatValue > 1000) {
          messageCode = 79;
        }
        else if (floatValue > 600) {
          messageCode = 78;
        }
        if (messageCode > 0) {
          // 0x25000000 is kind 620756992, which the last block below counts down and clears.
          setMessage(0x25000000 | messageCode);
        }
      }
    }
    if (kind != 1610612736 && kind != 1879048192) {
      if (kind != 352321536 && visible) {
        if (floatValue == 82) {
          BitmapFont.colorCode = 10;
        }
        BitmapFont.drawText(stringData, floatValue, 120, textY + 1);
      }
    }
    else {
      BitmapFont.setLayout(512);
      // Kind 1879048192 is drawn when tickCount % 16 is 5 or more and fewer than 3 blinks have
      // happened; after 3 blinks it marks all cleared and clears itself.
      if (kind != 1610612736 &&
          (kind != 1879048192 || tickCount % 16 < 5 || blinkCount >= 3)) {
        if (blinkCount >= 3) {
          Game.allCleared = true;
          Game.progressFlags |= 2;
          syncSaveData(true);
          setMessage(0);
        }
      }
      else {
        BitmapFont.drawText(stringData, floatValue, 120, 98);
        int column = Game.cursorColumn;
        // The arrow column is kept off both edges; with 8 columns a cursor at 7 points at 6. The
        // arrow x is column*20 + boardX - 5.
        if (kind == 1610612736) {
          if (column == 0) {
            column = 1;
          }
          if (column == Game.columnCount - 1) {
            column = Game.columnCount - 2;
          }
        }
        else {
          column = Game.selectedColumn;
        }
        int arrowX = column * 20 + Game.boardX - 5;
        BitmapFont.banks[10].drawSprite(31, arrowX, 123);
        if (kind == 1879048192 && tickCount % 16 == 15) {
          ++blinkCount;
        }
      }
    }
    // The && binds first, so the countdown runs for a visible kind 620756992, or for kind
    // 1426063360 at any time.
    if (visible && kind == 620756992 || kind == 1426063360) {
      // From 1200 ms down, kind 1426063360 also shows columnCount*100 (800 for 8 columns) with the
      // prefix byte, on 3 frames out of 4.
      if (kind == 1426063360 && (tickCount & 3) != 0 && messageTimer < 1200) {
        writeDigits(Game.columnCount * 100, 0);
        digitChars[--digitCount] = 43;
        BitmapFont.drawText(digitChars, -1, 120 + floatX, 81 + floatY);
      }
      messageTimer = (int) (messageTimer - frameDeltaTotal);
      if (messageTimer <= 0) {
        messageTimer = 0;
        messageCode = 0;
      }
    }
  }

  /**
   * Grows the range [dirtyStart, dirtyStart+dirtyLength) to cover [start, end); it never shrinks.
   * For example 10..15 grown by (6, 20) becomes 6..20.
   */
  public static void extendDirtyRange(int start, int end) {
    if (start < dirtyStart) {
      dirtyLength += dirtyStart - start;
      dirtyStart = start;
    }
    if (end > dirtyStart + dirtyLength) {
      dirtyLength = end - dirtyStart;
    }
  }

  /**
   * The notice is shown for 4000 ms, counted down in drawNotice.
   */
  public static void showNotice(int stringId) {
    noticeId = stringId;
    noticeTimer = 4000;
  }

  /**
   * Shows a notice when the value reaches the goal or passes a quarter mark.
   */
  public static void checkProgress(int value, int gained) {
    int kind = messageCode & ~0xffffff;
    int goal = Game.goal;
    // Reaching the goal shows notice 158, except in mode 1, where nothing is shown.
    if (value >= goal) {
      if (Game.mode != 1) {
        showNotice(158);
        return;
      }
    }
    else {
      if (kind == 1879048192 || kind == 1610612736) {
        noticeTimer = 0;
        return;
      }
      // Only the highest quarter mark crossed by this gain is shown; for example a goal of 40,
      // value 30 and gain 2 crosses 75% (from 70%) and shows 159.
      if (value * 100 / goal >= 75 && (value - gained) * 100 / goal < 75) {
        showNotice(159);
        return;
      }
      if (value * 100 / goal >= 50 && (value - gained) * 100 / goal < 50) {
        showNotice(160);
        return;
      }
      if (value * 100 / goal >= 25 && (value - gained) * 100 / goal < 25) {
        showNotice(161);
      }
    }
  }

  public static void drawNotice() {
    if (noticeTimer > 0) {
      if (noticeId == 148) {
        BitmapFont.setLayout(4608);
      }
      else {
        BitmapFont.setLayout(515);
      }
      BitmapFont.drawText(stringData, noticeId, 120, 162);
      // The timer counts down by the real frame time and stops at 0.
      noticeTimer = (int) (noticeTimer - frameDeltaTotal);
      if (noticeTimer <= 0) {
        noticeTimer = 0;
      }
    }
  }

  public static void drawSprites() {
    for (int index = 0; index < Sprite.slotCount; ++index) {
      // In view mode 1 only slot 0 is drawn.
      if (index <= 0 || Game.viewMode != 1) {
        // vertical bob of 0, -1, 0, 1 pixels
        int bob = (8449 >> tickCount / 3 % 4 * 4 & 0xf) - 1;
        Sprite sprite;
        int x = (sprite = Sprite.slots[index]).getX();
        int y = sprite.getY() + bob;
        sprite.setPosition(x, y);
        boolean danger;
        // At or below a tenth of the target energy in rule type 0, hardMode is set, and the sprite
        // flashes palette 1 on one frame in four.
        if (danger = Sprite.energy * 10 <= Sprite.targetEnergy &&
            Game.ruleType() == 0) {
          Sprite.hardMode = true;
        }
        else {
          Sprite.hardMode = false;
        }
        // Slot 0 also flashes in sprite phase 5, and every slot flashes in phase 6.
        if (!danger && (0 != index || Sprite.phase != 5) && Sprite.phase != 6 ||
            (tickCount & 3) >= 1) {
          sprite.paletteOffset = 0;
        }
        else {
          sprite.paletteOffset = 1;
        }
        if (Sprite.slotActive[index]) {
          sprite.animate();
          if (0 == index && Sprite.bonusSprite != null && Sprite.bonusSprite.active) {
            Sprite.bonusSprite.setPosition(x, y);
            Sprite.bonusSprite.animate();
          }
          // The bob is taken off again after drawing, so the stored position does not drift from
          // frame to frame.
          sprite.setPosition(x, y - bob);
        }
      }
    }
  }

  public static void setGameState(int state) {
    gameState = state;
  }

  public static void fillScreenRect(int x, int y, int width,
                                                     int height, int color) {
    setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  public static void fillClipRect(int x, int y, int width, int height,
                                                    int color) {
    setClip(x, y, width, height);
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  /**
   * Draws a rectangle outline without its corner pixels.
   */
  public static void drawFrame(int x, int y, int width, int height)
  {
    // Leaving out the four corner pixels gives the outline a slightly rounded look.
    int right = x + width - 1;
    int bottom = y + height - 1;
    graphics.drawLine(x + 1, y, right - 1, y);
    graphics.drawLine(x + 1, bottom, right - 1, bottom);
    graphics.drawLine(x, y + 1, x, bottom - 1);
    graphics.drawLine(right, y + 1, right, bottom - 1);
  }

  public static final void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  /**
   * Returns the bit for the key's position in keyMap, or 0 for a key not listed.
   */
  private static int keyToBit(int keyCode) {
    for (int index = 0; index < keyMap.length; ++index) {
      if (keyMap[index] == keyCode) {
        return 1 << index;
      }
    }
    return 0;
  }

  /**
   * Returns true on a fresh press of the keys, and again while they are held
   * after an initial delay.
   */
  public static boolean inputPressed(int mask) {
    // A fresh press (held, but not held on the last frame) returns true at once and restarts the
    // repeat timer.
    if ( (keysHeld & mask) != 0) {
      if ( (keysRepeat & mask) != 0) {
        // Auto-repeat waits 200 ms. Masks with bit 4 or 10 (keys -5 and 53) never repeat unless
        // the mask is -1.
        if (lastFrameTime - keyPressTime >= 200L &&
            (mask == -1 || (mask & 0x410) == 0)) {
          if (repeatingKey) {
            return true;
          }
          // The first repeat fires after 450 ms, and then every frame while the key stays held.
          // repeatingKey is shared, so one held key starts repeating for any mask that includes
          // it.
          if (lastFrameTime -
              keyPressTime >
              450L) {
            repeatingKey = true;
            return true;
          }
          return false;
        }
        repeatingKey = false;
        return false;
      }
      repeatingKey = false;
      keyPressTime = lastFrameTime;
      return true;
    }
    return false;
  }

  /**
   * Drops all held and pending keys, so nothing pressed before a pause counts afterwards.
   */
  public static void clearKeys() {
    keysHeld = 0;
    keysPressedPending = 0;
    keysPrevious = 0;
    keysRepeat = 0;
    keysReleasedPending = 0;
  }

  public final synchronized void keyPressed(int keyCode) {
    // Presses that arrive while a resume is pending are ignored until the next paint.
    if (resumePending) {
      return;
    }
    onKeyPressed(keyCode);
  }

  private static void onKeyPressed(int keyCode) {
    handleKeyCode(keyCode);
    int keyState = keyToBit(keyCode);
    // a new direction or action key cancels the other held ones
    if ( (keyState & (0x2000 | 0x800 | 0x200 | 128 | 4 | 8 |
                      2 | 1)) != 0) {
      keysHeld &= ~ (0x2000 | 0x800 | 0x200 | 128 | 4 | 8 |
                 2 | 1);
    }
    // The press waits in the pending bits until latchKeys moves it into keysHeld at the next
    // paint.
    keysPressedPending |= keyState;
  }

  private static void latchKeys() {
    // keysRepeat becomes the keys held both before and after this frame's new presses.
    keysHeld |= keysPressedPending;
    keysPressedPending = 0;
    keysRepeat = keysPrevious & keysHeld;
  }

  public final synchronized void keyReleased(int keyCode) {
    onKeyReleased(keyCode);
  }

  private static void onKeyReleased(int keyCode) {
    keysReleasedPending |= keyToBit(keyCode);
  }

  private static void releaseKeys() {
    // A key released and pressed again in the same frame is not cleared here; its release stays
    // pending until the next frame.
    int keyState = keysReleasedPending & ~keysPressedPending;
    keysHeld &= ~keyState;
    keysReleasedPending &= ~keyState;
    keysPrevious = keysHeld;
  }

  /**
   * Keeps the low 8 bits of each char, the reverse of the byte to char mapping in getString.
   */
  public static byte[] toBytes(String text) {
    char[] chars = text.toCharArray();
    byte[] result = new byte[chars.length];
    for (int index = 0; index < chars.length; ++index) {
      result[index] = (byte) chars[index];
    }
    return result;
  }

  public static boolean inRange(int value, int bound1, int bound2) {
    // The bounds may come in either order and are inclusive; inRange(5, 9, 1) is true.
    if ( (value <= bound1 && value >= bound2) ||
        (value <= bound2 && value >= bound1)) {
      return true;
    }
    return false;
  }

  public static int randomRange(int min, int max) {
    int nextInt;
    // The absolute value of nextInt, reduced modulo the range size, gives a value from min to max
    // inclusive; randomRange(-1, 1) gives min + n % 3.
    if ( (nextInt = random.nextInt()) < 0) {
      nextInt =  -nextInt;
    }
    return min + nextInt % (max - min + 1);
  }

  /**
   * Picks an index from cumulative weights; the last weight is the total.
   */
  public static int pickWeighted(short[] weights, int count) {
    // weights holds running totals. With {3, 5, 10}, a draw of 1 to 3 picks 0, 4 to 5 picks 1, and
    // 6 to 10 picks 2.
    int randValue = randomRange(0, weights[count - 1] - 1) + 1;
    int index = 0;
    // The scan stops one past the first total at least as large as the draw; the decrement below
    // steps back to it.
    while (randValue > weights[index++]) {

    }
    return --index;
  }

  /**
   * Writes the decimal digits of value right-aligned into digitChars, at least
   * limit digits; digitCount ends at the first digit.
   */
  private static void writeDigits(int value, int limit) {
    // With limit 6 and value 42, digits go into indexes 15 down to 10 as 000042; the loop ends at
    // 9, and the increment leaves digitCount at 10.
    digitCount = 15;
    for (int stop = digitCount - limit;
         digitCount > stop || 0 != value; --digitCount) {
      digitChars[digitCount] = (byte) (48 + value % 10);
      value /= 10;
    }
    // With limit 0 and value 0 no digit is written and digitCount ends at 16.
    ++digitCount;
  }

  /**
   * Yields after the collection so that other threads, such as the sound loaders, get a turn
   * during long loads.
   */
  public static void collectGarbage() {
    System.gc();
    Thread.yield();
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (Exception exception) {
    }
  }

  public static long now() {
    return System.currentTimeMillis();
  }

  /**
   * Integer square root by Newton's method, starting from an estimate taken
   * from the highest hex digit of the value.
   */
  public static int isqrt(long value) {
    // Zero and negative values give 0.
    if (value <= 0L) {
      return 0;
    }
    long high = value;
    byte shift = 0;
    // high ends as the top hex digit and shift as four bits per remaining digit.
    while (high > 15L) {
      high >>= 4;
      shift += 4;
    }
    // The starting guess shifts the value right by half of shift plus a 3-bit amount taken from
    // the constant for that top digit, which brings it near the root.
    long guess = value >> ( (byte) (shift + (4919131752702878224L >>
        (byte) (high * 4L) & 7L)) >> 1);
    while (true) {
      // Newton step: (guess + value/guess) >> 1, since + binds before >>. It stops when two
      // guesses differ by at most 1; for example a guess of 10 for 100 gives 10 again.
      long next = guess + value / guess >> 1;
      if (guess - next <= 1L && next - guess <= 1L) {
        return (int) next;
      }
      guess = next;
    }
  }

  public static long readInt(byte[] data, int offset, int numBytes,
                             boolean bigEndian) {
    long value = 0L;
    for (int i = 0; i < numBytes; ++i) {
      // Builds the value from numBytes bytes; {1, 2} gives 258 big-endian and 513 little-endian.
      value = (value << 8) |
          (data[offset + (bigEndian ? i : (numBytes - i - 1))] & 255);
    }
    return value;
  }

  private static void loadImageTables() {
    fixedImages = new Image[2];
    planetImages = new Image[2];
    imageInfo = new short[123];
    imageMask = new short[123];
    imageFlags = new byte[123];
    imageTable = new byte[122 * 5];
    images = new Image[123];
    String path = "/7";
    // Resource 7 holds 122 records of 5 bytes: a 2-byte image info, a 2-byte screen mask and a
    // flags byte.
    DataInputStream input = new DataInputStream(path.
                            getClass().
                            getResourceAsStream(path));
    try {
      input.read(imageTable, 0, 122 * 5);
      for (int index = 0; index < 122; ++index) {
        // Info and mask are read big-endian; the info is decoded later by loadImage.
        imageInfo[index] = (short) ( (imageTable[ (index * 5)] << 8) & 65280 |
                                    (imageTable[ (index * 5 + 1)] & 255));
        imageMask[index] = (short) (imageTable[ (index * 5 + 2)] << 8 |
                                    (imageTable[ (index * 5 + 3)] & 255));
        imageFlags[index] = imageTable[ (index * 5 + 4)];
      }
      imageTable = null;
      // The placeholder at 122 is needed by every mask and is never null, so the image steps
      // always pass over it.
      imageMask[122] = -1;
      images[122] = Image.createImage(1, 1);
      imageInfo[122] = -1;
      input.close();
    }
    catch (Exception exception) {
    }
  }

  public static int currentGroup = -1;
  public static byte[] groupData;
  public static byte[] imageBytes;
  public static int headerA;
  public static int headerB;
  public static int frameSize;
  public static int headerSize;
  // Shared with the sound loading threads: readTrack opens and reads each entry holding the class
  // lock, as loadStrings, loadImage and closeResource hold it.
  public static InputStream resourceStream;
  public static int currentIndex;
  public static int currentLength;
  /**
   * 1000 means no packed resource is open; closeResource puts this value back.
   */
  public static int currentResource = 1000;

  /**
   * Loads an image; its info packs the resource number, the entry in it and
   * the frame, where frame 15 is a whole image and others share one header.
   */
  public static synchronized boolean loadImage(int index) {
    InputStream inputStream = null;
    if (images[index] != null) {
      return false;
    }
    // Info bits: 9 to 15 resource, 4 to 8 entry, 0 to 3 sub image.
    int resource = imageInfo[index] >> 9 & 127;
    int entry = imageInfo[index] >> 4 & 31;
    int sub = imageInfo[index] & 15;
    // The cache key is (resource << 9) + (entry << 4); further frames of the same group reuse
    // groupData. For example resource 5, entry 2, sub 3 has info 2595 and key 2592.
    if (currentGroup != (resource << 9) + (entry << 4)) {
      resetResourceCache();
    }
    try {
      String path;
      // Entry 31 names a file of its own, "/" plus the resource number; other entries lie inside a
      // packed resource opened through openResource.
      if (entry == 31) {
        if (sub != 15 && currentGroup != resource) {
          inputStream = (path = "/" + resource).
              getClass().getResourceAsStream(path);
        }
      }
      else {
        openResource(resource, entry);
        if (sub == 15) {
          imageBytes = new byte[currentLength];
          resourceStream.read(imageBytes);
        }
        else if (currentGroup != resource) {
          inputStream = resourceStream;
        }
      }
      if (sub != 15) {
        if (groupData == null) {
          // A group starts with three little-endian 16-bit sizes. Each image is built as header A,
          // then one frame of frameSize bytes, then header B.
          headerA = (short) ( (inputStream.read() & 255) +
              ( (inputStream.read() & 255) << 8));
          headerB = (short) ( (inputStream.read() & 255) +
              ( (inputStream.read() & 255) << 8));
          frameSize = (short) ( (inputStream.read() & 255) +
              ( (inputStream.read() & 255) << 8));
          // The 10 bytes before the frames are the three sizes (6) and the two skipped pairs (2 +
          // 2), so groupData holds everything after them.
          headerSize = headerA + headerB + 2 + 8;
          imageBytes = new byte[headerA + headerB + frameSize];
          inputStream.skip(2L);
          inputStream.read(imageBytes, 0, headerA);
          inputStream.read(imageBytes, headerA + frameSize, headerB);
          groupData = new byte[currentLength - headerSize];
          inputStream.skip(2L);
          inputStream.read(groupData);
          if (entry == 31) {
            inputStream.close();
          }
        }
        // Copies frame sub into the gap between the two headers, so only the frame bytes differ
        // from one image of the group to the next.
        System.arraycopy(groupData, sub * frameSize, imageBytes, headerA,
                         frameSize);
      }
      if (entry == 31 && sub == 15) {
        images[index] = Image.createImage("/" + resource);
      }
      else {
        images[index] = Image.createImage(imageBytes, 0, imageBytes.length);
      }
      // The group is remembered only after a successful decode; a failure closes the stream and
      // clears the cache.
      currentGroup = (resource << 9) + (entry << 4);
    }
    catch (Exception exception) {
      closeResource();
    }
    // The result only tells whether a load was attempted; callers test images[index] to see
    // whether it worked.
    return true;
  }

  private static void resetResourceCache() {
    currentGroup = -1;
    groupData = null;
    imageBytes = null;
    headerA = 0;
    headerB = 0;
    frameSize = 0;
    headerSize = 0;
  }

  public static void unloadImage(int index) {
    images[index] = null;
  }

  /**
   * Positions resourceStream at the given entry of a packed resource file,
   * reopening the file when the entry lies behind the current position.
   */
  public static void openResource(int resource, int entry) {
    try {
      // Asking again for the entry already positioned does nothing, so the next read continues
      // where the last one stopped.
      if (currentResource == resource && entry == currentIndex) {
        return;
      }
      // The stream only moves forward, so a different file or an earlier entry needs the file to
      // be closed and reopened.
      if (currentResource != 1000 &&
          (currentResource != resource || entry < currentIndex)) {
        closeResource();
      }
      String path = "/" + resource;
      if (resourceStream == null) {
        resourceStream = path.getClass().getResourceAsStream(path);
        byte[] header = new byte[2];
        resourceStream.read(header);
        int count = (int) readInt(header, 0, 2, true);
        resourceOffsets = new int[count + 1];
        byte[] offsetsData = new byte[count << 1];
        resourceStream.read(offsetsData);
        // The table holds a big-endian count, then count 2-byte end offsets measured from the end
        // of the table. For example count 3 and ends 10, 25, 40 give offsets 8, 18, 33, 48.
        resourceOffsets[0] = 2 + (count << 1);
        for (int i = 0; i < count; ++i) {
          resourceOffsets[i + 1] = (int) readInt(offsetsData,
                                                 i <<
                                                 1, 2, true) +
              resourceOffsets[0];
        }
        currentIndex = -1;
        currentResource = resource;
      }
      // The skip starts from the end of the current entry (the table end when just opened), so the
      // previous entry must have been read to its end.
      resourceStream.skip(resourceOffsets[entry] - resourceOffsets[currentIndex + 1]);
      // Entry e spans resourceOffsets[e] to resourceOffsets[e+1]; in the example above entry 1
      // starts at 18 and is 15 bytes long.
      currentLength = resourceOffsets[entry + 1] - resourceOffsets[entry];
      currentIndex = entry;
    }
    catch (Exception exception) {
    }
  }

  /**
   * Also clears the image group cache, because the next group must be read again from a fresh
   * stream.
   */
  public static synchronized void closeResource() {
    try {
      currentLength = 0;
      currentResource = 1000;
      currentIndex = 0;
      resourceOffsets = null;
      resourceStream.close();
      resourceStream = null;
      resetResourceCache();
      collectGarbage();
    }
    catch (Exception exception) {
    }
  }

  public static void writeLong(byte[] data, int offset, long value,
                                              int numBytes) {
    for (int i = 0; i < numBytes; ++i) {
      // Writes the value big-endian; 258 with numBytes 2 gives {1, 2}.
      data[offset++] = (byte) (value >> (numBytes - i - 1) * 8 & 0xffL);
    }
  }

  /**
   * Creates room for 10 pools; pools are added with allocPool, and a second call keeps the
   * existing ones.
   */
  public static void initPool() {
    if (poolReady) {
      return;
    }
    poolSize = new byte[10];
    poolSlots = new byte[10][];
    poolIndex = new byte[10][];
    poolCursor = new byte[10];
    poolReady = true;
  }

  /**
   * Drops every pool; initPool must run again before allocPool.
   */
  public static void freePool() {
    poolSize = null;
    poolSlots = null;
    poolIndex = null;
    poolCursor = null;
    poolReady = false;
    poolCount = 0;
  }

  /**
   * Returns the new pool's number. Its slots start free and ordered, with slot ids equal to their
   * positions.
   */
  public static int allocPool(int size) {
    poolSlots[poolCount] =  new byte[size];
    resetPool(poolCount);
    return poolCount++;
  }

  /**
   * Takes the next free slot of a pool; the slots before poolSize are in use.
   */
  public static int poolNext(int pool) {
    byte count = poolSize[pool];
    byte value = poolSlots[pool][count];
    // Records the slot's position, so poolRemove can later swap it out in constant time.
    poolIndex[pool][value] = count;
    if ( (poolSize[pool] + 1) < poolSlots[pool].length) {
      ++poolSize[pool];
    }
    return value;
  }

  public static int getPoolCount(int pool) {
    return poolSize[pool];
  }

  /**
   * Frees a slot by swapping it with the last one in use.
   */
  public static int poolRemove(int pool, int index) {
    byte indexInPool;
    // When the removed entry is at the iteration cursor, the cursor steps back, so that
    // poolPeekNext visits the entry swapped into its place.
    if ( (indexInPool = poolIndex[pool][index]) == poolCursor[pool]) {
      --poolCursor[pool];
    }
    byte[] slots = poolSlots[pool];
    if (indexInPool >= poolSize[pool]) {
      return -1;
    }
    --poolSize[pool];
    byte last = poolSize[pool];
    // The last used slot fills the gap; for example [4, 7, 2] of size 3 with 4 removed becomes [2,
    // 7, 4] of size 2.
    slots[indexInPool] = slots[last];
    poolIndex[pool][slots[indexInPool]] = indexInPool;
    slots[last] = (byte) index;
    return 0;
  }

  public static int poolPeekNext(int pool) {
    byte index;
    // A cursor of -1 starts a new pass from the first used slot.
    if (poolCursor[pool] < 0) {
      poolFirst(pool);
    }
    else {
      ++poolCursor[pool];
    }
    if ( (index = poolCursor[pool]) < poolSize[pool] &&
        index >= 0) {
      return poolSlots[pool][index];
    }
    // At the end of a pass -1 is returned and the cursor reset, so the next call starts over.
    poolCursor[pool] = -1;
    return poolCursor[pool];
  }

  public static int poolFirst(int pool) {
    if (poolSize[pool] == 0) {
      poolCursor[pool] = -1;
      return -1;
    }
    poolCursor[pool] = 0;
    return poolSlots[pool][0];
  }

  /**
   * Marks every slot free and puts the ids back in order.
   */
  public static void resetPool(int pool) {
    int length = poolSlots[pool].length;
    for (int index = 0; index < length; ++index) {
      poolSlots[pool][index] = (byte) index;
    }
    poolIndex[pool] = new byte[length];
    poolSize[pool] = 0;
  }

  private static void loadLevelTable() {
    try {
      DataInputStream dataInputStream;
      String path;
      // Resource 26 starts with the level count, then one cumulative unsigned end offset per
      // level; only the count is used after the loop.
      short[] lengths =
          new short[ (dataInputStream
                      = new DataInputStream( (path = "/26").getClass()
                                            .getResourceAsStream(path)))
          .readUnsignedShort()];
      short total = 0;
      for (int index = 0; index < lengths.length; ++index) {
        // Each stored offset minus the running total gives that level's length.
        lengths[index] = (short) (dataInputStream.readUnsignedShort() - total);
        total += lengths[index];
      }
      Game.levelParams = new short[lengths.length][];
      Game.levelInfo = new byte[lengths.length][];
      Game.levelValues = new short[lengths.length];
      Game.levelItems = new byte[lengths.length][];
      Game.levelWeights = new short[lengths.length][];
      for (int index = 0; index < lengths.length; ++index) {
        short[] params = new short[20];

        byte[] info = new byte[7];
        // Fields are read in file order, which differs from the order of the params and info
        // indexes, so reordering these reads would mix up the fields.
        info[2] = dataInputStream.readByte();
        info[3] = dataInputStream.readByte();
        info[4] = dataInputStream.readByte();
        info[5] = dataInputStream.readByte();
        params[1] = dataInputStream.readShort();
        params[3] = dataInputStream.readShort();
        params[4] = dataInputStream.readShort();
        params[0] = dataInputStream.readShort();
        params[2] = dataInputStream.readShort();
        params[5] = dataInputStream.readShort();
        params[6] = dataInputStream.readShort();
        params[7] = dataInputStream.readShort();
        params[8] = dataInputStream.readShort();
        params[9] = dataInputStream.readShort();
        params[10] = dataInputStream.readShort();
        params[11] = dataInputStream.readShort();
        params[18] = dataInputStream.readShort();
        params[12] = dataInputStream.readShort();
        params[15] = dataInputStream.readShort();
        params[13] = dataInputStream.readShort();
        params[14] = dataInputStream.readShort();
        params[16] = dataInputStream.readShort();
        params[17] = dataInputStream.readShort();
        params[19] = dataInputStream.readShort();
        info[0] = dataInputStream.readByte();
        Game.levelValues[index] = dataInputStream.readShort();
        info[1] = dataInputStream.readByte();
        info[6] = dataInputStream.readByte();
        // info[6] is the number of item and weight byte pairs that follow.
        byte[] items = new byte[info[6]];
        short[] weights = new short[info[6]];
        for (int i = 0; i < info[6]; ++i) {
          items[i] = dataInputStream.readByte();
          weights[i] = dataInputStream.readByte();
        }
        Game.levelParams[index] = params;
        Game.levelInfo[index] = info;

        Game.levelItems[index] = items;
        Game.levelWeights[index] = weights;
      }
      dataInputStream.close();
    }
    catch (Exception exception) {
    }
  }

  public static Tile[] tiles;

  /**
   * Restarts the hint bounce timing and clears any tiles still offset. Nothing happens when hints
   * are off, in mode 1 or in expert mode.
   */
  public static void startBounce() {
    if (!hintsEnabled || Game.mode == 1 ||
        expertMode == 1) {
      return;
    }
    if (tiles == null) {
      tiles =  new Tile[2];
    }
    bounceStart = lastFrameTime;
    bounceCount = 0;
    bounceTick = 0;
    if (tiles[0] != null) {
      clearHintTiles();
    }
  }

  public static void setHintTiles(Tile first, Tile second) {
    tiles[0] = first;
    tiles[1] = second;
  }

  private static void clearHintTiles() {
    if (tiles[0] != null) {
      tiles[0].offsetX = 0;
      tiles[0].offsetY = 0;
    }
    if (tiles[1] != null) {
      tiles[1].offsetX = 0;
      tiles[1].offsetY = 0;
    }
    tiles[0] = null;
    tiles[1] = null;
  }

  /**
   * Nudges the two hinted tiles towards each other twice, then clears the hint.
   */
  public static void updateBounce() {
    if (!hintsEnabled || Game.mode == 1 ||
        expertMode == 1) {
      return;
    }
    if (tiles == null || tiles[0] == null) {
      return;
    }
    // Two finished bounces, or picking up either hinted tile, end the hint and reset the offsets.
    if (bounceCount == 2 || Game.heldTile == tiles[0] ||
        Game.heldTile == tiles[1]) {
      clearHintTiles();
      return;
    }
    boolean sameRow = tiles[0].row == tiles[1].row;
    if (bounceTick < 16) {
      // Ticks 0 to 15 form a ramp up to 8 and back down; ticks 16 to 20 rest. One bounce lasts 21
      // ticks.
      int ramp = bounceTick < 8 ? bounceTick : 16 - bounceTick;
      // At the peak, ramp 8 gives 15 px across for a pair in the same row, or -13 px vertically
      // (-320/24 rounded toward zero); the tiles move in opposite directions.
      int offsetX = sameRow ? 60 * ramp / 32 :
          0;
      int offsetY = sameRow ? 0 : -40 * ramp / 24;
      tiles[0].offsetX = offsetX;
      tiles[0].offsetY = offsetY;
      tiles[1].offsetX = -offsetX;
      tiles[1].offsetY = -offsetY;
      Game.refreshTile(tiles[1]);
      Game.refreshTile(tiles[0]);
      tiles[1].getGroup().updateTile(tiles[1], tiles[1].getYOffset(), false);
      tiles[0].getGroup().updateTile(tiles[0], tiles[0].getYOffset(), false);
    }
    if (++bounceTick > 20) {
      bounceTick = 0;
      ++bounceCount;
    }
  }

  public static int messageTextId;
  public static short messageStep;
  public static int messageType;

  /**
   * Types 0 and 4 need a redraw only; type 2 also restarts the box's opening animation, and any
   * other type keeps the current step.
   */
  public static void showMessage(int textId, int type) {
    messageTextId = textId;
    messageType = type;
    messageHold = 0;
    if (messageType != 0 && messageType != 4) {
      if (type == 2) {
        messageStep = 0;
      }
      return;
    }
    Game.needsRedraw = true;
  }

  public static void drawMessageBox() {
    if (Game.messageVisible) {
      if (messageType == 4) {
        setClip(0, 0, 240, 320);
        BitmapFont.setLayout(512);
        BitmapFont.lineHeight = 12;
        BitmapFont.drawText(stringData, 104,
                            120, 129);
        // The prompt under the type 4 text is hidden on 2 of every 12 frames until messageHold
        // passes 2, which counts finished 12-frame cycles, and then stays shown.
        if (tickCount % 12 >= 2 || messageHold > 2) {
          BitmapFont.setLayout(516);
          BitmapFont.drawText(stringData, 157,
                              120, 141);
          if (tickCount % 12 == 11) {
            ++messageHold;
          }
        }
      }
      else if (messageStep > 0 && messageType != 0) {
        setClip(0, 0, 240, 320);
        // the box opens from a half-width strip on its first step
        int left = messageStep == 1 ? 120 : 0;
        int width = messageStep == 1 ? 120 : 240;
        graphics.setColor(9033873);
        graphics.fillRect(left, 130, width, 66);
        graphics.setColor(12252090);
        graphics.fillRect(left, 141, width, 59);
        if (Game.messageSprite != null) {
          Game.messageSprite.animate();
        }
        // The text appears only from step 4, after the box has opened; type 3 places the body
        // lower and adds string 105.
        if (messageTextId >= 0 && messageStep >= 4) {
          BitmapFont.setLayout(512);
          BitmapFont.lineHeight = 6;
          BitmapFont.drawMarkupText(stringData,
                                    messageTextId, 120, messageType == 3 ? 157 : 146);
          BitmapFont.drawText(stringData, 104,
                              120, 129);
          if (tickCount % 12 > 2) {
            BitmapFont.lineHeight = 12;
            BitmapFont.drawText(stringData, 138,
                                120, 206);
          }
          if (messageType == 3) {
            BitmapFont.setLayout(4608);
            BitmapFont.lineHeight = 16;
            BitmapFont.drawText(stringData, 105,
                                120, 145);
          }
        }
      }
      BitmapFont.setLayout(768);
      BitmapFont.drawText(stringData, Game.menuOpen ? 48 : 16, 240, 309);
      // messageStep goes up one per drawn frame and stops at 4.
      if (messageStep < 4) {
        ++messageStep;
      }
    }
  }

  // Reads a track from /2 into trackData under the class lock that the main thread's loaders hold.
  private static synchronized void readTrack(int track) throws IOException {
    openResource(2, track);
    trackData[track] = new byte[currentLength];
    resourceStream.read(trackData[track]);
  }

  /**
   * One background thread builds a player for each of the 16 tracks that has none. The MIME type
   * is chosen by matching the first data byte against mediaTypeTags.
   */
  private static void loadSoundsAsync() {
    (new Thread() {
      public final void run() {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
          for (int i = 0; i < 16; ++i) {
            if (players[i] == null) {
              readTrack(i);
              int typeIndex = -1;
              for (int j = 0; j < mediaTypeTags.length; ++j) {
                if (trackData[i][0] == mediaTypeTags[j]) {
                  typeIndex = j;
                  break;
                }
              }
              if (typeIndex != -1) {
                byteArrayInputStream = new ByteArrayInputStream(trackData[i]);
                players[i] = Manager.createPlayer(byteArrayInputStream,
                    mediaTypes[typeIndex]);
                trackTypes[i] = (byte) typeIndex;
              }
              byteArrayInputStream.close();
              players[i].realize();
            }
          }
          // The shared stream is closed at the end, so the next openResource call starts from a
          // freshly opened file.
          closeResource();
        }
        catch (Exception exception) {
        }
      }
    }).start();
  }



  /**
   * Loads a single track on a new thread; the track number is passed through the static loadIndex,
   * which the thread reads.
   */
  private static void loadSound(int track) {
    loadIndex = track;
    (new Thread() {
      public final void run() {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
          if (players[loadIndex] == null) {
            readTrack(loadIndex);
            int typeIndex = -1;
            for (int j = 0; j < mediaTypeTags.length; ++j) {
              if (trackData[loadIndex][0] == mediaTypeTags[j]) {
                typeIndex = j;
                break;
              }
            }
            if (typeIndex != -1) {
              byteArrayInputStream = new ByteArrayInputStream(trackData[loadIndex]);
              players[loadIndex] = Manager.createPlayer(byteArrayInputStream,
                                                        mediaTypes[typeIndex]);
              trackTypes[loadIndex] = (byte) typeIndex;
            }
            byteArrayInputStream.close();
            players[loadIndex].realize();
          }
          closeResource();
        }
        catch (Exception exception) {
        }
      }
    }).start();
  }

  /**
   * Starts a track unless sound is off, a music track above 9 is playing, or
   * a jingle (6 to 9) would replace a lower playing one.
   */
  public static void playTrack(int trackIndex) {
    // Among playing tracks the lowest index counts as current. Anything above 9 blocks new tracks;
    // a request for the track already playing does nothing.
    if (0 == volumeLevel) {
      return;
    }
    currentTrack = -1;
    for (int i = 0; i < 16; ++i) {
      // The first playing track counts as current.
      if (players[i] != null &&
          players[i].getState() == Player.STARTED) {
        currentTrack = i;
        break;
      }
    }
    if (currentTrack > 9) {
      return;
    }
    // A jingle 6 to 9 is not started over a lower track 0 to 9; for example 8 is refused while 7
    // plays, but 6 may replace 8.
    if (inRange(trackIndex, 6, 9) && trackIndex > currentTrack &&
        inRange(currentTrack, 0, 9)) {
      return;
    }
    if (trackIndex == currentTrack) {
      return;
    }
    try {
      // Each start builds a new player from trackData, so all tracks are stopped first and the old
      // player is closed.
      stopAllTracks();
      if (players[trackIndex] != null) {
        players[trackIndex].close();
        players[trackIndex] = null;
      }
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trackData[
          trackIndex]);
      players[trackIndex] = Manager.
          createPlayer(byteArrayInputStream,
                       mediaTypes[trackTypes[trackIndex]]);
      byteArrayInputStream.close();
      players[trackIndex].realize();
      players[trackIndex].prefetch();
      VolumeControl volumeControl = (VolumeControl) players[trackIndex].
          getControl("VolumeControl");
      // Volume levels 1 to 3 map to 33, 66 and 99 on the 0 to 100 control scale.
      volumeControl.setLevel(volumeLevel * 33);
      players[trackIndex].addPlayerListener(GloftMTOS.game);
      // tracks 1 and 15 loop
      if (trackIndex == 1 || trackIndex == 15) {
        players[trackIndex].setLoopCount(10);
      }
      players[trackIndex].start();
      currentTrack = trackIndex;
    }
    catch (Exception exception) {
      stopAllTracks();
      currentTrack = -1;
    }
  }

  /**
   * Returns -1 when there is no player, 1 when it is started, and 0 otherwise.
   */
  public static int getPlayerState(int track) {
    if (track < 0 || players == null ||
        players[track] == null) {
      return -1;
    }
    if (players[track].getState() ==
        Player.STARTED) {
      return 1;
    }
    return 0;
  }

  private static void stopTrack(int track) {
    if (track < 0 || players == null ||
        players[track] == null) {
      return;
    }
    try {
      // The listener is removed first, so stopping the player does not send its events to
      // playerUpdate.
      players[track].removePlayerListener(GloftMTOS.game);
      if (players[track].getState() == Player.STARTED) {
        players[track].stop();
      }
      // A stopped player is in the PREFETCHED state and is brought back to free its resources.
      if (players[track].getState() == Player.PREFETCHED) {
        players[track].deallocate();
      }
    }
    catch (Exception exception) {
    }
    currentTrack = -1;
  }

  private static void stopAllTracks() {
    for (int index = 0; index < 16; ++index) {
      stopTrack(index);
    }
  }

  public static int levelTrack(int level) {
    int track = 0;
    // Levels 0 to 23 use the table, 24 to 43 always give 11, and 44 to 51 use the tail table.
    if (inRange(level, 0, 23)) {
      track = levelTracks[level];
    }
    else if (inRange(level, 24, 43)) {
      track = 11;
    }
    else {
      // For example level 30 gives 11, level 5 gives levelTracks[5] = 15 and level 47 gives
      // levelTracksTail[3] = 13; levels must lie from 0 to 51.
      track = levelTracksTail[level - 44];
    }
    return track;
  }

  public static void stopCurrent() {
    stopTrack(currentTrack);
  }

  /**
   * Only the first pause is saved, so a hide and show pair does not overwrite the track with -1
   * after it has been stopped.
   */
  private static void pauseMusic() {
    if (savedTrack != -1) {
      return;
    }
    // The key packs the game state in the high half and the phase in the low half.
    savedKey = (gameState << 16) + Game.phase;
    savedTrack = currentTrack;
    stopCurrent();
  }

  private static void resumeMusic() {
    if (savedTrack != -1) {
      // Music resumes only if the game is back in the same state and phase; the saved track is
      // then forgotten.
      if (savedKey == (gameState << 16) + Game.phase) {
        playTrack(savedTrack);
        savedKey = savedTrack = -1;
      }
    }
  }

  /**
   * Frees every player; trackData stays, so playTrack can create players again.
   */
  private static void closeAllPlayers() {
    if (players == null) {
      return;
    }
    for (int i = 0; i < 16; ++i) {
      if (players[i] != null) {
        players[i].close();
        players[i] = null;
      }
    }
  }

  public final void playerUpdate(Player player, String event, Object object) {
    try {
      if (event.equals("endOfMedia") || event.equals("error")) {
        // looping tracks 1 and 15 keep their player
        if ( (0x8002 & 1 << currentTrack) == 0) {
          // A stop here sets currentTrack to -1, so the next playTrack request is not blocked.
          // With no current track the shift count of -1 tests bit 31 and stopTrack(-1) does
          // nothing.
          stopCurrent();
        }
      }
    }
    catch (Exception exception) {
    }
  }

  /**
   * Opens or closes resource 16, which loadGameData reads from start to finish in one pass.
   */
  private static void openDataStream(boolean open) {
    try {
      if (open) {
        dataStream = new DataInputStream(new Object().getClass()
                                         .getResourceAsStream("/16"));
      }
      else {
        dataStream.close();
        dataStream = null;
      }
    }
    catch (Exception exception) {
    }
  }

  /**
   * Returns null instead of a short array when the stream ends early or fails.
   */
  private static byte[] readBytes(int count) {
    try {
      byte[] bytes =  new byte[count];
      dataStream.readFully(bytes);
      return bytes;
    }
    catch (Exception exception) {
      return null;
    }
  }

  public static short[] readShorts(int count) {
    try {
      short[] shorts =  new short[count];
      for (int index = 0; index < count; ++index) {
        shorts[index] = dataStream.readShort();
      }
      return shorts;
    }
    catch (Exception exception) {
      return null;
    }
  }

  public static int[] readInts(int count) {
    try {
      int[] ints =  new int[count];
      for (int index = 0; index < count; ++index) {
        ints[index] = dataStream.readInt();
      }
      return ints;
    }
    catch (Exception exception) {
      return null;
    }
  }

  /**
   * Reads the blocks in the fixed order of resource 16; each size must match the file, or every
   * later block is read from the wrong place.
   */
  private static void loadGameData() {
    openDataStream(true);
    mainData = readBytes(2796);
    Sprite.stepSizes = readBytes(8);
    Sprite.cooldownRanges = readShorts(40);
    Sprite.thresholds = readBytes(4);
    // unused block
    readShorts(4);
    Game.comboTable = readBytes(1092);
    Game.scoreTable = readShorts(728);
    Game.speedTable = readShorts(9);
    // unused block
    readInts(18);
    Widget.arcs = readShorts(69);
    Widget.filledArcs = readShorts(27);
    Widget.lines = readShorts(52);
    Widget.positions = readShorts(8);
    Sprite.randomDelays = readShorts(4);
    openDataStream(false);
  }
}
