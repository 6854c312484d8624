/*
 * Runs a MIDP game on a single full-screen canvas. The constructor starts a thread that loads
 * resources, shows the splash pages and then loops once per frame, calling repaint and waiting for
 * it. Each paint turns the key bits recorded by the key callbacks into pressed, released and held
 * masks, then dispatches on the static gameState to draw and update the current screen: fade,
 * splash, menus, loading, title card, play, pause, text pages or exit screen. Almost all state is
 * static and shared by the game thread and the key and visibility callbacks. Resources come from
 * packed library files opened by openLibrary, and loading a level is spread over loadStep values
 * so a progress bar can be drawn between steps. A stack of up to eight saved states lets menus,
 * pause and text screens return to the screen they came from, and a record store keeps the
 * unlocked level, the last level and the hints setting.
 */
package QuavoZa;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds every screen, the level data, the actor lists, the script interpreter and the resource
 * loaders as statics, so only one game can be active at a time; a new instance replaces self and
 * the older game thread stops.
 */
public class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * The one player in use; playSound builds a new one only when the requested id differs from
   * currentSoundId, so replaying the same id restarts the existing player.
   */
  private static Player soundPlayer;
  /**
   * MIME types indexed by the per-sound kind byte that loadSounds reads from resource 0 of the
   * sound library.
   */
  private static final String[] soundTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
  private static byte[][] soundData = (byte[][])null;
  private static byte[] soundKinds = null;
  /**
   * Id of the sound last started, or -1 before any; while one of ids 0 to 4 is still playing,
   * playSound drops new requests.
   */
  private static int currentSoundId = -1;
  /**
   * Frames of screen shake left; renderWorld offsets the scroll by shakeTicks * 128 in fixed
   * point, flips the sign on odd ticks and counts it down.
   */
  static int shakeTicks;
  static boolean shakeVertical;
  /**
   * Time at which loading a new game began; updateLoading keeps the loading screen up until at
   * least 4000 ms after it.
   */
  private static long closeTime = 0L;
  /**
   * Command ids that isLocked reports as locked; runCommand ignores them and the menus draw their
   * labels with palette 3.
   */
  public static int[] keepIds = { 5, 8 };
  /**
   * The most recent canvas; mainLoop keeps running only while this still points at the instance it
   * started with.
   */
  private static GameCanvas self;
  static Random random = new Random();
  static String versionText;
  /**
   * Selects the screen renderFrame runs: 1 fade, 2 splash, 4 stage transition, 5 main menu, 6
   * loading, 7 title card, 8 play, 9 pause menu, 11 text pages, 14 exit screen; 0 ends the main
   * loop.
   */
  static int gameState;
  /**
   * Per-screen counter; most screens draw their static parts only when it is 0 or below, and -1
   * makes the pause menu redraw everything on its next frame.
   */
  static int stateTick;
  static boolean repaintRequested = false;
  static boolean suspended = false;
  /**
   * Guards paint against being entered again while a frame is still being drawn.
   */
  static boolean inPaint = false;
  static AnimTable fadeSprite;
  static AnimTable loadingSprite;
  static AnimTable loadingIcon;
  static AnimTable fontSprite;
  /**
   * Common sprites loaded five per step by loadSprites; in this class 13 draws the markers, 27 the
   * portraits, 28 the stage transition art and 29 the HUD.
   */
  static AnimTable[] sprites = new AnimTable[30];
  /**
   * Entries 0 to 2 are picked by tilesetId for map tiles; entry 3 holds the sky tiles.
   */
  static AnimTable[] tilesets = new AnimTable[4];
  static Actor mainActor;
  /**
   * 0 during normal play; 1 asks updateGameplay to show message text 0 on its next frame; 2 once
   * such a message has been requested.
   */
  static int scriptPhase;
  static boolean hasDisplay = true;
  public static int[] graphicsIds = { 0, 1, 2, 3, 4, 7 };
  public static int[] recordIds = { 5, 6, 11, 12, 17 };
  public static int[] resourceIds = { 8, 13, 14, 15, 16 };
  public static int[] runtimeIds = { 7, 8, 14, 15, 16 };
  private static int[] keyMasks = { 262144, 524288, 2, 512, 256, 8, 4, 128, 524288 };
  /**
   * When set, key 7 refills the main actor's health and key 9 jumps to the end of the level.
   */
  private static boolean cheatsEnabled;
  /**
   * Set by showNotify and pauseGame; while set, mainLoop skips its frame sleep, and the next paint
   * redraws everything and moves play into the pause menu.
   */
  private boolean redraw;
  static int mapIndex = 0;
  static Graphics screen;
  /**
   * Up to eight actors whose position is drawn with sprite 13 frame 0 while their moduleParam is
   * 0.
   */
  static Actor[] markerActors = new Actor[8];
  static int frameFlags;
  /**
   * Actors with attackType 0, at most 64; they are only cleared when the level is cleared, never
   * compacted during play.
   */
  static Actor[] staticObjects;
  static int staticCount;
  /**
   * All other actors, at most 200; updateActors compacts the array each play frame, dropping those
   * flagged 0x1000.
   */
  static Actor[] objects;
  static int objectCount;
  /**
   * Subset of objects whose type has bit 0x80000; removeObject swaps the last entry into the freed
   * slot, so its order is not kept.
   */
  static Actor[] projectiles;
  static int projectileCount;
  /**
   * Subset of objects whose type is exactly 8388633.
   */
  static Actor[] specialObjects;
  static int specialCount;
  static byte[][] entityData;
  /**
   * Gives each actor created while a level loads a logId counting up from 1; it is -1 afterwards,
   * so later actors get logId -1 and are never recorded as removed.
   */
  static int nextObjectId;
  /**
   * Per map, the first byte of its sky header; when it is below mapWidth, tiles are drawn straight
   * to the screen over a sky image, otherwise through the wrapping back buffer.
   */
  private static int[] levelFlags;
  static int[] levelWidths;
  static int[] levelHeights;
  static int mapWidth;
  static int mapHeight;
  static short[][] skyTileRefs;
  static byte[][] tileLayout;
  static short[][] tileRefs;
  static byte[][] tileIds;
  static byte[][] tileFlags;
  /**
   * Images of the map tiles, indexed by the bytes in tileIds; null entries are skipped when
   * drawing.
   */
  static Image[] tileImages;
  /**
   * Sky tile images used in back buffer mode, indexed by the bytes in tileLayout.
   */
  static Image[] spriteImages;
  /**
   * -1 while no level is loaded; unloadLevel resets it only when a different level is selected,
   * which lets updateLoading skip reloading the same level.
   */
  static int levelIndex;
  static int tilesetId;
  /**
   * Level the next load will use; the level commands set it to 0 to 10.
   */
  static int selectedLevel;
  /**
   * Level whose checkpoint is held in the saved fields; -1 makes the next load start the level
   * fresh.
   */
  static int loadedLevel;
  /**
   * Highest level the player may select; stored in the record store and raised by changeScreen.
   */
  static int unlockedLevel;
  /**
   * Stored in the record store and used by command 1 to continue; changeScreen sets it to -2 after
   * the final level.
   */
  static int lastLevel;
  /**
   * Records of a tileset byte, a length byte n and n further bytes, one record per level; read by
   * readTilesetId.
   */
  static byte[] levelTable;
  /**
   * Entries of four bytes: an id byte, two more type bytes and a sprite id byte; loadLevelEntities
   * searches its first 148 bytes.
   */
  static byte[] entityTable;
  /**
   * Entries of four bytes per common sprite; byte 1 is the resource id and byte 2 the palette
   * count.
   */
  static byte[] spriteTable;
  /**
   * Set after the first load; later loads skip the sprite and map steps and show the stage without
   * the closing part of the transition.
   */
  private static boolean hasLoaded = false;
  /**
   * Pairs pushed by markTileUsed as old flags then tile offset, so 32 shorts hold 16 changes;
   * restoreTiles undoes them.
   */
  static short[] undoStack;
  static int undoTop;
  /**
   * Task started once the pending spawns are gone; -1 when none.
   */
  static int pendingSpawnId;
  /**
   * Frames left before startTask(pendingSpawnId) runs; -1 when idle.
   */
  static int eventDelay;
  /**
   * Frames the main actor has kept its climbing animation facing one way; updateCameraTarget uses
   * them to ease the view sideways.
   */
  static int leftSteps;
  static int rightSteps;
  static boolean cameraLocked;
  /**
   * False only for tileset 1, which uses the screen-by-screen camera instead of easing.
   */
  static boolean smoothScroll;
  /**
   * Scroll the camera aims for, in fixed point (pixels shifted left by 8) and negative, so a
   * larger view offset is a smaller value.
   */
  static int targetX;
  static int targetY;
  /**
   * Width in pixels of the black bars drawn at both sides, kept between 0 and 32 by renderWorld;
   * shadeSpeed is added to it each frame.
   */
  static int shadeLeft;
  static int shadeSpeed;
  /**
   * Height of the coloured bars at top and bottom of the view, kept between 0 and 8.
   */
  static int topShade;
  static int topShadeSpeed;
  /**
   * Area of the screen the world may draw into this frame, set by computeClipBounds.
   */
  static int clipX;
  static int clipY;
  static int clipW;
  static int clipH;
  /**
   * Current scroll in fixed point; renderWorld keeps it between the map's negative limit and 0.
   */
  static int scrollX;
  static int scrollY;
  /**
   * Positions, horizontal speeds and sizes of 80 falling particles, used only for tileset 2.
   */
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleSpeed;
  private static byte[] particleKind;
  private static boolean particlesEnabled;
  /**
   * Bits of screen parts to redraw: 0x1 and 0x2 the top and bottom letterbox bars, 0x10000 the HUD
   * panel, 0x20000, 0x40000 and 0x80000 the three bars; -1 marks all.
   */
  static int dirtyFlags;
  /**
   * Last drawn width of each HUD bar, 0 to 31, with -1 forcing a redraw without blinking; the
   * timers count frames of blinking left.
   */
  static int hpBarValue;
  static int hpBarTimer;
  static int energyBarValue;
  static int energyBarTimer;
  static int specialBarValue;
  static int specialBarTimer;
  /**
   * String index in pack 3 of a hint shown in the bottom panel instead of the bars, or -1;
   * targetIconSub is a portrait frame or -1.
   */
  static int targetIcon;
  static int targetIconSub;
  /**
   * Tile and pixel position of the view at the last back buffer update; a tile position of -1
   * forces a full refill.
   */
  static int lastTileY;
  static int lastTileX;
  static int lastCamY;
  static int lastCamX;
  /**
   * 192 by 192 image that holds 12 by 12 tiles of the map and wraps in both directions as the view
   * scrolls.
   */
  static Image backImage;
  static Graphics backGraphics;
  /**
   * Points at the back buffer; buildSky paints the sky into it for maps drawn in direct mode, and
   * drawBackdrop copies it to the screen.
   */
  private static Image frameImage;
  private static Graphics frameGraphics;
  /**
   * HUD icon frame of sprite 29, or -1; a timer above 1 counts down a fixed frame, 0 and 1
   * alternate animation frames.
   */
  static int messageIcon;
  static int messageTimer;
  /**
   * State of the HUD mini game chosen by meterMode: 1 a dial to balance, 2 a bar to fill by
   * pressing, 3 a countdown; meterCount is -1 when no meter is shown.
   */
  static int meterCount;
  static int meterValue;
  static int meterVelocity;
  static int meterAccel;
  static int meterMode;
  /**
   * Id of the current scripted challenge set by event 200, or -1; saved with each checkpoint.
   */
  static int pendingTaskId;
  /**
   * Text index of the full-screen message, or -1; while it is set, play is frozen and the message
   * drawn.
   */
  static int messageId;
  static int messageType;
  /**
   * Drives the message bars: below 6 the black bars grow 16 pixels per tick, from 6 to 45 the text
   * is shown.
   */
  static int messageTick;
  /**
   * Per map, the byte-coded tasks run by runScript; prepareTask describes their layout.
   */
  static byte[][] taskData;
  static boolean inTask;
  /**
   * Letterbox counter; a non-looped task starts at 25 and drawLetterbox takes 2 off per frame, and
   * while it is 12 or more the scene is not updated.
   */
  static int taskWait;
  static int taskPos;
  static int taskStart;
  static int taskFinallyOffset;
  static int taskEnd;
  static int taskPc;
  static int instrCount;
  static int waitFrames;
  static boolean taskLooped;
  /**
   * Script camera in fixed point; updateScene moves cameraX/Y towards the target over cameraFrames
   * frames, and renderWorld uses it as the scroll while a task runs.
   */
  static int cameraX;
  static int cameraY;
  static int cameraTargetX;
  static int cameraTargetY;
  static int cameraFrames;
  /**
   * 256 script slots addressed by the task bytecode; null when no task is running.
   */
  static Actor[] taskSprites;
  /**
   * Portrait frame (255 for none), display frames left and string index of the hint shown in the
   * bottom letterbox bar.
   */
  static int hintIcon;
  static int hintTimer;
  static int hintText;
  /**
   * Checkpoint: saved actor states, scripted challenge id, position of the main actor in fixed
   * point, its facing and the event replayed on reload.
   */
  static int[][] savedSprites;
  static int savedCount;
  static int savedTask;
  static int saveX;
  static int saveY;
  static boolean saveFacing;
  static int savedFlag;
  /**
   * Set once a checkpoint exists; handleLoadFlags then skips the intro task 1.
   */
  static boolean isSaving;
  static int removedCount;
  /**
   * logIds of actors removed since the level started, copied to savedRemovedIds at each checkpoint
   * so addObject can skip them on reload.
   */
  static int[] removedIds;
  static int savedRemovedCount;
  static int[] savedRemovedIds;
  /**
   * Current menu: menuGroup picks the row of menuTable, menuIndex the highlighted entry, and
   * menuPrevItem the label used while sliding.
   */
  static int menuGroup;
  static int menuIndex;
  static int menuPrevItem;
  /**
   * Menu row: entry 0 is the title (50 for none), entries 1 to length-3 are the choices, and the
   * last two are the commands of the two soft keys; bit 0x20000 hides a choice.
   */
  static int[] menuItems;
  static int menuCount;
  /**
   * After a selection counts down from 3 before the command runs; from -7 up to -1 animates the
   * arrows when a submenu opens.
   */
  static int menuAnim;
  static int menuTarget;
  /**
   * Frames left of the six-frame label slide and its direction (1 or -1).
   */
  static int slideSteps;
  static int slideDir;
  static int arrowLeftX;
  static int arrowRightX;
  static int blinkTick;
  /**
   * Rows of menu commands in the layout described at menuItems; rows 4 to 6 have one choice.
   */
  private static int[][] menuTable;
  static boolean hintsOn;
  static boolean soundOn;
  /**
   * Stack of up to eight saved gameState, menu group and menu index values for pushState and
   * popState.
   */
  private static int[] stackState;
  private static int[] stackGroup;
  private static int[] stackIndex;
  private static int stackTop;
  /**
   * Step of the loading screen, 0 to 31; updateLoading runs one piece of work per step and draws
   * 60 * loadStep / 31 pixels of progress.
   */
  static int loadStep;
  /**
   * True when starting a level from the menu, which ends on the title card; false when returning
   * to the menu stage.
   */
  static boolean isNewGame;
  static String lastMessage;
  static boolean needsRedraw;
  /**
   * Current page of the splash or text screen.
   */
  static int screenIndex;
  static int textBase;
  static int textCount;
  static int shadowDelay;
  static int transitionMode;
  static int transitionTick;
  static int transitionTop;
  static int transitionBottom;
  /**
   * Fade effect state; fadeLines holds 8 bands of 20 lines, two line end insets each.
   */
  private static byte fadeType;
  static int fadeStep;
  static int[] fadeColors;
  static int[] fadeLines;
  /**
   * keyHeld is keyState as of the previous frame; keyPressed and keyReleased hold the bits that
   * went down or up this frame.
   */
  static int keyHeld;
  static int keyPressed;
  static int keyReleased;
  /**
   * Bits currently down, written by the key callbacks from another thread.
   */
  static int keyState;
  /**
   * Bits released before any frame saw them held; renderFrame clears keyState after the frame in
   * which they appear as pressed.
   */
  static int keyLatched;
  /**
   * Frames during which key presses are ignored, counted down by mainLoop.
   */
  static int inputLock;
  /**
   * Double tap tracking: 3 after one left press and 4 after a second within 500 ms; 5 and 6
   * likewise for right.
   */
  static int tapCount;
  static long lastTapTime;
  private static byte[][] stringPacks;
  private static short[][] stringOffsets;
  /**
   * The open library: its path, entry count, offset table, cached entries when fully read, and the
   * stream when read in order.
   */
  static String libName;
  static int libraryCount;
  static int loadedUpTo;
  static int[] libOffsets;
  static byte[][] libCache;
  static InputStream libStream;
  /**
   * Language index from cMIDlet.currentGame, used to choose which string resources are read.
   */
  static int versionOffset;
  /**
   * Image shown on the exit screen, loaded once and kept until a level is started from that
   * screen.
   */
  static Image trial;

  static
  {
    // Runs once when the class loads, before any canvas exists, so the back buffer and the frame
    // buffer start as the same image.
    Log.logRange("Create CDB(%d x %d)...", 192, 192);
    backImage = Image.createImage(192, 192);
    backGraphics = backImage.getGraphics();
    Log.logNote("...CDB");
    frameImage = backImage;
    frameGraphics = backGraphics;
    // Row 0 is the main menu, row 1 the level list with commands 11 to 21, row 2 the options, row
    // 3 the pause menu.
    menuTable = new int[][] { { 50, 50, 4, 3, 5, 8, 9, 10, 50, 39 }, { 50, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 38, 39 },
      { 5, 22, 24, 38, 39 }, { 50, 26, 5, 8, 10, 38, 39 }, { 50, 29, 31, 30 }, { 50, 35, 37, 36 }, { 50, 32, 34, 33 } };
    stackState = new int[8];
    stackGroup = new int[8];
    stackIndex = new int[8];
    needsRedraw = false;
    // One colour per fade band, used in order by drawFadeLines.
    fadeColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
    fadeLines = new int[320];
    stringPacks = new byte[15][];
    stringOffsets = new short[15][];
    versionOffset = cMIDlet.currentGame;
  }

  private static void reserveSound(int levelId)
  {
  }

  private static void resetSounds()
  {
  }

  /**
   * Player state 400 is Player.STARTED, so this is true only while the current sound is actually
   * playing.
   */
  public static final boolean isSoundPlaying()
  {
    if (soundPlayer != null)
    {
      return soundPlayer.getState() == 400;
    }
    return false;
  }

  /**
   * Errors while stopping are logged and otherwise ignored.
   */
  public static final void stopSound()
  {
    if (soundPlayer != null)
    {
      try
      {
        soundPlayer.stop();
      }
      catch (Exception e)
      {
        Log.logException(e, "Sound_Stop()");
      }
    }
  }

  /**
   * Expects the sound library to be open; resource 0 holds one kind byte per sound and resources 1
   * to 25 the sound data, and a failed load leaves that slot null.
   */
  private static void loadSounds()
  {
    Log.log("Sounds_Load");
    soundData = new byte[25][];
    soundKinds = readResource(0, false);
    for (int i = 0; i < 25; i++)
    {
      try
      {
        soundData[i] = readResource(1 + i, false);
      }
      catch (Exception e)
      {
        Log.logExceptionCode(e, "LoadSound(%d)", "", i);
      }
    }
  }

  /**
   * Negative ids are ignored, so playSound(-1) used for menu feedback plays nothing; nothing plays
   * while soundOn is false.
   */
  public static final void playSound(int soundId)
  {
    if ((soundOn) && (soundId >= 0))
    {
      Log.log(new StringBuffer().append("Sound_Play(").append(soundId).append(")").toString());
      // Sounds 0 to 4 are not cut off: a new request made while one of them is playing is dropped.
      if ((currentSoundId >= 0) && (currentSoundId <= 4) && (isSoundPlaying()))
      {
        Log.log("Sound already playing");
        return;
      }
      // The current player is stopped before being reused or replaced.
      stopSound();
      if (soundId != currentSoundId)
      {
        // The old player is closed before a new one is created for the different id.
        if (soundPlayer != null)
        {
          soundPlayer.close();
          soundPlayer = null;
        }
        try
        {
          // The kind byte of the sound picks the MIME type; if creation fails soundPlayer stays
          // null and the error branch below logs it.
          soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), soundTypes[soundKinds[soundId]]);
        }
        catch (Exception e)
        {
          Log.logExceptionCode(e, "Sound_Play(%d) - CreatePlayer", "", soundId);
        }
      }
      if (soundPlayer != null)
      {
        // the background theme loops forever
        if (soundId == 0)
          soundPlayer.setLoopCount(-1);
        try
        {
          soundPlayer.start();
          // currentSoundId is updated only when start succeeds.
          currentSoundId = soundId;
        }
        catch (Exception e)
        {
          Log.logExceptionCode(e, "Sound_Play(%d)", "", soundId);
        }
      }
      else
      {
        Log.log(new StringBuffer().append("Error Sound_Play(").append(soundId).append(") : m_pCurrentPlayer == null").toString());
      }
    }
  }

  /**
   * Takes over the whole screen and starts the game thread at once; run does all further work.
   */
  public GameCanvas()
  {
    setFullScreenMode(true);
    self = this;
    new Thread(this).start();
  }

  private static void drawSplashScreen()
  {
    screen.setColor(-16777216);
    screen.fillRect(0, 0, 176, 220);
    fontSprite.setPalette(0);
    if (screenIndex == 2)
    {
      if (loadingSprite != null)
        loadingSprite.paintFrame(screen, 0, 88, 110, 0, 0, 0);
      fontSprite.drawText(screen, getString(2, screenIndex + 0), 88, 64, 33);
      fontSprite.drawText(screen, getString(2, screenIndex + 1), 88, 142, 17);
      fontSprite.drawString(screen, getString(1, 20), 88, 156, 1);
    }
    else
    {
      fontSprite.drawText(screen, getString(2, screenIndex), 88, 110, 3);
    }
  }

  /**
   * Fills the screen red, draws the image at path once it has loaded, and writes four speech
   * strings and one menu string around it.
   */
  private static void drawLoadingScreen(String path)
  {
    screen.setClip(0, 0, 176, 220);
    screen.setColor(16711680);
    screen.fillRect(0, 0, 176, 220);
    if (trial == null)
    {
      try
      {
        // Loaded only the first time; if loading fails, trial stays null and the next frame tries
        // again.
        trial = Image.createImage(path);
      }
      catch (Exception e)
      {
        Log.log("err -- no dice");
      }
    }
    screen.setColor(16777215);
    screen.drawImage(trial, 88, 55, 3);
    GameScreen.menuSprite.drawText(screen, getString(1, 50), 88, 110, 33);
    GameScreen.menuSprite.drawText(screen, getString(1, 51), 88, 130, 33);
    GameScreen.menuSprite.drawText(screen, getString(1, 52), 88, 150, 33);
    GameScreen.menuSprite.drawText(screen, getString(1, 53), 2, 214, 36);
    GameScreen.menuSprite.drawText(screen, getString(0, 10), 174, 214, 40);
  }

  /**
   * Keys mapped from codes -6, -5 and '5' start level 0 through command 11; code -7 ends the
   * application.
   */
  private static void showExitScreen()
  {
    drawLoadingScreen(cMIDlet.splashImagePath);
    if ((keyPressed & 0xC020) != 0)
    {
      trial = null;
      runCommand(11);
    }
    else if ((keyPressed & 0x10000) != 0)
    {
      AppController.instance.destroy(false);
    }
  }

  /**
   * Asks the platform to open cMIDlet.serverUrl; any exception is dropped.
   */
  private static void openGameUrl()
  {
    try
    {
      AppController.midlet.platformRequest(cMIDlet.serverUrl);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Also clears the held and pressed bits, so a key down when the lock starts must be pressed
   * again afterwards.
   */
  static final void setInputDelay(int ticks)
  {
    inputLock = ticks;
    keyHeld = 0;
    keyPressed = 0;
    keyState = 0;
  }

  /**
   * serviceRepaints blocks until paint has run, so each call draws exactly one frame on the game
   * thread's timing.
   */
  private static void repaintCanvas()
  {
    self.repaint();
    self.serviceRepaints();
  }

  /**
   * Loads the font, the level, entity and sprite tables and the loading art from the first data
   * library; any failure is logged and the rest of the steps skipped.
   */
  private static void initGame()
  {
    Log.logNote("Game_Init()...");
    try
    {
      // Resets shared caches before loading so nothing from an earlier run is kept.
      AnimTable.cacheState[0] = 0;
      Actor.lastActor = null;
      System.gc();
      Log.logNote("...classes");
      Log.logNote("d1.lib...");
      openLibrary("/KingKong/d1", true);
      Log.logNote("FT...");
      AnimTable.fontTable = readResource(3, false);
      levelTable = readResource(4, false);
      entityTable = readResource(5, false);
      spriteTable = readResource(6, false);
      Log.logNote("UBI...");
      loadingSprite = new AnimTable();
      loadingSprite.load(readResource(1, false), 0);
      Log.logNote("Splash...");
      Log.logNote("fnt...");
      fontSprite = new AnimTable();
      fontSprite.load(readResource(2, false), 0);
      // prepare is called only on the font, which is drawn on most screens.
      fontSprite.prepare();
      closeLibrary();
      Log.logNote("...d1.lib");
    }
    catch (Exception e)
    {
      Log.logException(e, "Game_Init()");
    }
    Log.logNote("...Game_Init()");
  }

  /**
   * Loads the 181 animation shorts, the menu and speech string packs for the current language,
   * then all sounds from the sound library.
   */
  private static void loadGameData()
  {
    Log.logMessage(0, "LoadGame()...");
    Log.logNote("LoadGame()...");
    Log.logNote("d2.lib...");
    openLibrary("/KingKong/d2", true);
    Log.logNote("COS...");
    // Resource 0 holds 181 little-endian shorts, read two bytes per entry.
    Actor.animData = new short[181];
    byte[] data = readResource(0, false);
    for (int i = 0; i < 181; i++)
    {
      Actor.animData[i] = readShort(data, i << 1);
    }
    Log.logNote("StringsPack: MI...");
    // Each string pack is two consecutive resources: the text and its offset table.
    loadStrings(0, readResource(getMenuStringsIndex(versionOffset), false), readResource(getMenuStringsIndex(versionOffset) + 1, false));
    // Frees the library's cached copies; the pack keeps its own reference to the text bytes.
    freeResource(getMenuStringsIndex(versionOffset));
    freeResource(getMenuStringsIndex(versionOffset) + 1);
    Log.logNote("StringsPack: SP...");
    loadStrings(1, readResource(getSpeechStringsIndex(versionOffset), false), readResource(getSpeechStringsIndex(versionOffset) + 1, false));
    freeResource(getSpeechStringsIndex(versionOffset));
    freeResource(getSpeechStringsIndex(versionOffset) + 1);
    closeLibrary();
    // The sound library is opened with cacheAll set, so loadSounds can read its entries in any
    // order.
    openLibrary("/QuavoZa/m", true);
    Log.logNote("snd...");
    loadSounds();
    Log.logNote("...snd");
    closeLibrary();
    Log.logNote("...d2.lib");
    System.gc();
  }

  /**
   * Step 0 allocates the per-map arrays for one map and opens the map library for reading in
   * order; step 1 loads map 0 and closes the library; later steps do nothing.
   */
  private static void loadMapStep(int step)
  {
    if (step == 0)
    {
      mapIndex = 0;
      tileLayout = new byte[1][];
      tileIds = new byte[1][];
      tileFlags = new byte[1][];
      skyTileRefs = new short[1][];
      tileRefs = new short[1][];
      levelWidths = new int[1];
      levelHeights = new int[1];
      levelFlags = new int[1];
      entityData = new byte[1][];
      taskData = new byte[1][];
      openLibrary("/QuavoZa/l", false);
    }
    // True only for step 1, so mapIndex is always 0 here.
    if ((step > 0) && (step <= 1))
    {
      mapIndex = step - 1;
      loadLevelMap();
    }
    if (step == 1)
    {
      closeLibrary();
      // The decode buffers are released once the map data is in memory.
      AnimTable.decodeBuffer = null;
      AnimTable.decodeTable = null;
      System.gc();
    }
  }

  /**
   * Reads the save record, then allocates the actor lists and checkpoint arrays at their fixed
   * sizes and clears the level state.
   */
  private static void initBuffers()
  {
    loadSaveData(false);
    // Version string shown in place of '*' on the first about page.
    versionText = ((MIDlet)AppController.midlet).getAppProperty("MIDlet-Version");
    Log.logNote("buf...");
    staticObjects = new Actor[64];
    objects = new Actor[200];
    projectiles = new Actor[200];
    specialObjects = new Actor[200];
    removedIds = new int[200];
    savedRemovedIds = new int[200];
    undoStack = new short[32];
    // -1 marks the undo stack as empty.
    undoTop = -1;
    // levelIndex -1 makes the next load treat every level as not yet in memory.
    levelIndex = -1;
    resetStack();
    mapIndex = 0;
    unloadLevel();
    System.gc();
  }

  /**
   * Runs once per paint, on the thread that serviceRepaints waits for, so screen is valid only
   * during this call.
   */
  private static void renderFrame(Graphics g)
  {
    // Edge detection: with keyHeld 0x10 and keyState 0x30, keyPressed becomes 0x20 and keyReleased
    // 0.
    keyPressed = ~keyHeld & keyState;
    keyReleased = keyHeld & ~keyState;
    keyHeld = keyState;
    screen = g;
    setScreenClip(0, 0, 176, 220);
    switch (gameState)
    {
    case 1:
      drawFade();
      break;
    case 2:
      drawSplashScreen();
      break;
    case 4:
      drawTransition();
      break;
    case 5:
      drawMenuScreen();
      break;
    case 6:
      updateLoading();
      break;
    case 7:
      drawTitleScreen();
      break;
    case 8:
      updateGameplay();
      break;
    case 9:
      updatePauseMenu();
      break;
    case 11:
      updateMessage();
      break;
    case 14:
      showExitScreen();
      break;
    default:
      break;
    }
    Log.logGraphics(g, keyPressed);
    // Clears whatever StatePool gathered during the frame.
    StatePool.reset();
    // a key released before it was seen held is dropped after this frame
    if (keyLatched != 0)
    {
      keyState = 0;
    }
    keyLatched = 0;
    // Cleared so no code draws to the paint Graphics after paint returns.
    screen = null;
  }

  /**
   * Paces frames to at least 83 ms each, about 12 per second, counts play time against the demo
   * limit, and on normal exit saves progress and closes the application.
   */
  private static void mainLoop()
  {
    Log.log("BEGIN MAIN LOOP");
    Log.logNote("BEGIN MAIN LOOP");
    // a relaunch makes a new canvas; this thread then stops and leaves the statics to it
    GameCanvas owner = self;
    long played = 0L;
    while ((gameState != 0) && (self == owner))
    {
      Thread.yield();
      // While the canvas is hidden the loop only yields, so nothing is drawn or timed.
      if (suspended)
      {
        continue;
      }
      if (inputLock > 0)
      {
        inputLock--;
      }
      long current = System.currentTimeMillis();
      repaintCanvas();
      // While a full redraw is pending the sleep is skipped, so the next frame follows at once.
      if (!self.redraw)
      {
        long elapsed = System.currentTimeMillis() - current;
        // The sleep covers only what the frame did not use; a frame longer than 83 ms is not
        // followed by any sleep.
        if (elapsed < 83L)
        {
          try
          {
            Thread.sleep(83L - elapsed);
          }
          catch (Exception e)
          {
          }
        }
      }
      // Frames of play count towards the demo time the launcher hands over in cMIDlet.score; the
      // pause menu and a hidden canvas do not. Once it is spent the game leaves as its level end
      // does, for the launcher's confirm screen.
      if (gameState == 8)
      {
        played += System.currentTimeMillis() - current;
        if (played > cMIDlet.score)
        {
          cMIDlet.running = true;
          AppController.instance.destroy(true);
        }
      }
      // Collects garbage whenever less than 1024 bytes are free.
      if (Runtime.getRuntime().freeMemory() < 1024L)
        System.gc();
    }
    // A newer canvas owns the statics, so this thread neither saves nor destroys.
    if (self != owner)
    {
      return;
    }
    loadSaveData(true);
    Log.log("END MAIN LOOP");
    Log.logNote("END MAIN LOOP");
    AppController.instance.destroy(false);
  }

  private static void startGame()
  {
    Log.logNote("Game_Start()...");
    Log.logNote("StringsPack: C...");
    Log.logNote("d1.lib...");
    try
    {
      openLibrary("/KingKong/d1", true);
      loadStrings(2, readResource(getCopyrightStringsIndex(versionOffset), false), readResource(getCopyrightStringsIndex(versionOffset) + 1, false));
      freeResource(getCopyrightStringsIndex(versionOffset));
      freeResource(getCopyrightStringsIndex(versionOffset) + 1);
      closeLibrary();
    }
    catch (Exception e)
    {
      Log.logException(e, "load copyrigth strings");
    }
    Log.logNote("copyright...");
    // a relaunch after the demo's level-complete message starts again from level 0
    selectedLevel = 0;
    gameState = 2;
    screenIndex = 0;
    // Page 0 for 21 frames of about 100 ms each, since waitFor repaints count + 1 times.
    waitFor(20, 100);
    screenIndex = 1;
    waitFor(26, 100);
    loadGameData();
    screenIndex = 2;
    waitFor(50, 50);
    unloadStrings(2);
    initBuffers();
    stateTick = 0;
    fadeType = 0;
    gameState = 5;
    transitionMode = 0;
    setMenu(5, 1);
    // Commands 36 and 37 set sound on or off and then, through resetLevel, load the menu stage.
    runCommand(cMIDlet.hasUpdate ? 36 : 37);
    // These are only used during the splash and fade screens and are released once the menu is
    // reached.
    loadingSprite = null;
    fadeSprite = null;
    fadeColors = null;
    fadeLines = null;
  }

  /**
   * Repaints count + 1 times, busy-waiting about millis between frames, and leaves the frame
   * number in fadeStep for drawFade; the elapsed >= 0 test ends a wait if the clock goes
   * backwards.
   */
  private static void waitFor(int count, int millis)
  {
    long start = System.currentTimeMillis();
    fadeStep = -1;
    while (fadeStep < count)
    {
      Thread.yield();
      // While hidden nothing is drawn and fadeStep does not advance, so the pages resume where
      // they stopped.
      if (suspended)
      {
        continue;
      }
      repaintCanvas();
      fadeStep++;
      long elapsed;
      do
      {
        Thread.yield();
        elapsed = System.currentTimeMillis() - start;
      }
      while ((elapsed < millis) && (elapsed >= 0L));
      start = System.currentTimeMillis();
    }
  }

  /**
   * Turns a key code into one bit: the number keys '0' to '9' (codes 48 to 57) give bits 1 to 512,
   * '*' and '#' give 0x40000 and 0x80000, and the negative codes used here give bits from 0x400
   * up; any other code gives 0.
   */
  private static int mapKeyCode(int code)
  {
    switch (code)
    {
    case -11:
      return 2097152;
    case -10:
      return 1048576;
    case -7:
      return 65536;
    case -6:
      return 32768;
    case -5:
      return 16384;
    case -4:
      return 8192;
    case -3:
      return 4096;
    case -2:
      return 2048;
    case -1:
      return 1024;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    default:
      return 0;
    }
  }

  /**
   * Offsets hold the end of each string, one past its terminator; with offsets {4, 9}, string 0 is
   * bytes 0 to 2 and string 1 bytes 4 to 7. An index outside the table gives an empty string.
   */
  private static final String getString(int pack, int index)
  {
    Log.logFlag((pack >= 0) && (pack < 15), "StrMgr: inccorect pack");
    Log.logFlag(stringPacks[pack] != null, "StrMgr: pack unloaded");
    if ((index >= 0) && (index < stringOffsets[pack].length))
    {
      int start = index == 0 ? 0 : stringOffsets[pack][(index - 1)] & 0xFFFF;
      int len = (stringOffsets[pack][index] & 0xFFFF) - start - 1;
      if (len == 0)
        return "";
      // Bytes are decoded with the platform's default character encoding.
      return new String(stringPacks[pack], start, len);
    }
    return "";
  }

  /**
   * Saves the current state so popState returns to it after the last page; pages are speech
   * strings base to base + count - 1.
   */
  private static void openTextScreen(int base, int count)
  {
    pushState();
    textBase = base;
    textCount = count;
    screenIndex = 0;
    gameState = 11;
  }

  /**
   * Draws each page once and then only waits for keys; stateTick 0 asks for the page to be drawn
   * again.
   */
  private static void updateMessage()
  {
    if (stateTick <= 0)
    {
      setScreenClip(0, 0, 176, 220);
      screen.setColor(-16777216);
      screen.fillRect(0, 0, 176, 220);
      fontSprite.setPalette(0);
      String text = getString(1, textBase + screenIndex);
      // the first about page carries the version in place of '*'
      if ((textBase == 30) && (screenIndex == 0))
      {
        int star = text.indexOf("*");
        text = new StringBuffer().append(text.substring(0, star)).append(versionText).append(text.substring(star + 1)).toString();
      }
      fontSprite.drawText(screen, text, 88, 110, 3);
      drawSoftKeys(screen, 39, 41);
      stateTick = 1;
    }
    // Keys mapped from -6, -3 and '4' go to the next page and leave after the last one.
    if ((keyPressed & 0x9010) != 0)
    {
      playSound(-1);
      screenIndex++;
      stateTick = 0;
      if (screenIndex >= textCount)
      {
        popState();
        // -1 makes a pause menu underneath redraw in full when it is returned to.
        stateTick = -1;
      }
    }
    else if ((keyPressed & 0x12040) != 0)
    {
      stateTick = 0;
      screenIndex = textBase;
      popState();
      stateTick = -1;
    }
  }

  /**
   * Called when the canvas is hidden; mainLoop then idles until showNotify clears suspended.
   */
  protected final void hideNotify()
  {
    suspended = true;
    stopSound();
  }

  /**
   * One play frame: cheat keys, the delayed spawn task, then either the running task, the message,
   * a switch into the pause menu, or normal actor updates and drawing.
   */
  private static void updateGameplay()
  {
    if (cheatsEnabled)
    {
      // Key 7 refills health, and the secondary value in params[14] when the main actor is the
      // hero.
      if ((keyPressed & 0x80) != 0)
      {
        mainActor.health = 100;
        if (mainActor == Actor.hero)
          Actor.hero.params[14] = 50;
      }
      // Key 9 stops any task and jumps to the end of the level through event 255.
      if ((keyPressed & 0x200) != 0)
      {
        stopTask();
        pendingSpawnId = -1;
        if (levelIndex < 0)
          triggerEvent(255, levelIndex + 1);
        else
          triggerEvent(255, 255);
      }
    }
    // Counts down the delay set by removeObject; the task starts only while the main actor is
    // alive and no script phase is active.
    if (eventDelay >= 0)
    {
      eventDelay--;
      if ((eventDelay < 0) && (mainActor.health > 0) && (scriptPhase == 0))
      {
        if (mainActor.state != 1)
        {
          startTask(pendingSpawnId, false);
          pendingSpawnId = -1;
        }
        else
        {
          // While the main actor is in state 1 the start is retried on the next frame.
          eventDelay = 1;
        }
      }
    }
    if (inTask)
    {
      updateScene();
      // The task may have ended during updateScene; in that case nothing is drawn this frame.
      if (inTask)
      {
        renderWorld();
        drawLetterbox();
      }
      return;
    }
    // A message freezes play: actors are not ticked, only drawn behind it.
    if (messageId >= 0)
    {
      renderWorld();
      drawHud();
      drawMessage();
      return;
    }
    // The key mapped from -6 opens the pause menu, but not while a script phase is running.
    if ((scriptPhase == 0) && ((keyPressed & 0x8000) != 0))
    {
      playSound(-1);
      pushState();
      gameState = 9;
      setMenu(3, 1);
      stateTick = -1;
      return;
    }
    updateActors();
    // Checked again because an actor tick may change the state or start a task, in which case
    // drawing is left to the next frame.
    if ((gameState == 8) && (!inTask))
    {
      updateCameraTarget();
      renderWorld();
      drawHud();
      tickActors();
      // Shows message text 0 once scriptPhase 1 has been requested.
      if (scriptPhase == 1)
      {
        scriptPhase = 2;
        showMessage(1, 0);
      }
      return;
    }
  }

  /**
   * On entry stateTick is -1, so the first frame draws the frozen world once, darkens it with
   * diagonal lines two pixels apart, frames the menu band from y 45 to 175 and draws the soft
   * keys.
   */
  private static void updatePauseMenu()
  {
    stateTick++;
    if (stateTick == 0)
    {
      stopSound();
      dirtyFlags = -1;
      renderWorld();
      if (inTask)
        drawLetterbox();
      else
        drawHud();
      setScreenClip(0, 0, 176, 220);
      screen.setColor(0);
      for (int x = -220; x < 176; x += 2)
      {
        screen.drawLine(x, 0, x + 220, 220);
      }
      screen.fillRect(0, 0, 176, 45);
      screen.fillRect(0, 175, 176, 45);
      drawGradientFrame(45, 175);
      drawSoftKeys(screen, menuItems[(menuItems.length - 2)], menuItems[(menuItems.length - 1)]);
      // Moves to 1, so the menu list is drawn on the next call only; after that only the blinking
      // cursor is redrawn.
      stateTick++;
    }
    setScreenClip(0, 0, 176, 220);
    if (stateTick == 1)
    {
      drawMenu(screen, 88, 110);
    }
    drawMenuCursor(screen, 88, 110);
    handleMenuInput();
    // Unlike the main menu, the chosen command runs on the same frame it is selected.
    if (menuAnim > 0)
    {
      runCommand(menuTarget);
      stateTick = -1;
      menuAnim = 0;
    }
  }

  /**
   * The first key is drawn at the bottom right and the second at the bottom left; 50 means no
   * label.
   */
  private static void drawSoftKeys(Graphics g, int leftKey, int rightKey)
  {
    fontSprite.setPalette(0);
    // Outside the text screen, labels 40 and 41 are swapped and label 38 is shown as 41.
    if ((rightKey == 41) && (gameState != 11))
    {
      rightKey = 40;
    }
    if (((leftKey == 40) || (leftKey == 38)) && (gameState != 11))
    {
      leftKey = 41;
    }
    if (leftKey != 50)
      fontSprite.drawString(g, getString(0, leftKey), 174, 218, 40);
    if (rightKey != 50)
      fontSprite.drawString(g, getString(0, rightKey), 2, 218, 36);
  }

  /**
   * Each press replaces keyState with the single new bit, so a second key pressed while one is
   * held takes over.
   */
  protected final void keyPressed(int keyCode)
  {
    if (inputLock > 0)
    {
      return;
    }
    keyState = mapKeyCode(keyCode);
    // double taps on left / right within half a second
    if ((keyState & 0x1010) != 0)
    {
      long currentTime = System.currentTimeMillis();
      if ((tapCount == 3) && (currentTime - lastTapTime < 500L))
      {
        tapCount = 4;
        lastTapTime = 0L;
      }
      else
      {
        tapCount = 3;
        lastTapTime = currentTime;
      }
    }
    // The bits for codes -4 and '6' work the same way with tapCount 5 and 6.
    if ((keyState & 0x2040) != 0)
    {
      long currentTime = System.currentTimeMillis();
      if ((tapCount == 5) && (currentTime - lastTapTime < 500L))
      {
        tapCount = 6;
        lastTapTime = 0L;
      }
      else
      {
        tapCount = 5;
        lastTapTime = currentTime;
      }
    }
  }

  /**
   * If the last frame already saw the key held it is cleared at once; otherwise it is latched so
   * it still shows as pressed for one frame.
   */
  protected final void keyReleased(int keyCode)
  {
    int mask = mapKeyCode(keyCode);
    if ((keyHeld & mask) != 0)
      keyState &= ~mask;
    else
      keyLatched |= mask;
  }

  /**
   * Repeats are treated like new presses and also respect the input lock.
   */
  protected final void keyRepeated(int keyCode)
  {
    if (inputLock > 0)
    {
      return;
    }
    keyState = mapKeyCode(keyCode);
  }

  /**
   * Gives actors created during level loading ascending logIds and leaves out any whose id was
   * removed before the checkpoint, so with a saved removal of id 3 the third actor created is not
   * added to any list.
   */
  static final void addObject(Actor obj)
  {
    if (nextObjectId >= 0)
    {
      obj.logId = ++nextObjectId;
      // objects removed before the checkpoint are not created again
      for (int i = 0; i < savedRemovedCount; i++)
      {
        if (obj.logId == savedRemovedIds[i])
        {
          return;
        }
      }
    }
    else
    {
      obj.logId = -1;
    }
    // attackType 0 puts the actor in the static list; any other value puts it in objects, and
    // projectiles and special actors are also listed in their own arrays.
    if (obj.attackType == 0)
    {
      if (staticCount < 64)
      {
        staticObjects[staticCount] = obj;
        staticCount++;
      }
      else
      {
        // Past 64 static or 200 other actors, new actors are only logged and not listed.
        Log.log("AddObject(_s_objs) OVERFLOW !");
      }
    }
    else if (objectCount < 200)
    {
      objects[objectCount] = obj;
      objectCount++;
      if ((obj.type & 0x80000) != 0)
      {
        projectiles[projectileCount] = obj;
        projectileCount++;
      }
      else if (obj.type == 8388633)
      {
        specialObjects[specialCount] = obj;
        specialCount++;
      }
    }
    else
    {
      Log.log("AddObject(objs) OVERFLOW !");
    }
  }

  /**
   * During play the view is 176 by 176 from the top left; while a task's letterbox is settled it
   * is cut to y 16 to 128, and a hint panel limits it to 172 rows. During the menu and transition
   * states it is the band inside the transition frame.
   */
  private static void computeClipBounds()
  {
    int x;
    int y;
    int width;
    int height;
    if ((gameState != 4) && (gameState != 5))
    {
      x = 0;
      y = 0;
      width = 176;
      height = 176;
      // With taskWait 0 the values go from y 0, height 176 to y 16, height 160, then to height 112
      // so the view ends at y 128.
      if ((inTask) && (taskWait == 0))
      {
        if (y < 16)
        {
          height -= 16 - y;
          y = 16;
        }
        if (y + height > 128)
        {
          height = 128 - y;
        }
      }
      if ((targetIcon >= 0) && (height > 172))
      {
        height = 172;
      }
    }
    else
    {
      x = 0;
      y = transitionTop + 2;
      width = 176;
      // The band starts two pixels below transitionTop and ends two above transitionBottom.
      height = transitionBottom - transitionTop - 4;
    }
    clipX = x;
    clipY = y;
    clipW = width;
    clipH = height;
  }

  /**
   * Bytes 0 and 1 belong to the caller's header; byte 2 is the count and the little-endian shorts
   * start at byte 3. A null array gives null.
   */
  private static short[] readShortArray(byte[] data)
  {
    if (data == null)
    {
      return null;
    }
    int count = data[2] & 0xFF;
    short[] result = new short[count];
    int index = 3;
    for (int i = 0; i < count; i++)
    {
      result[i] = (short)((data[(index++)] & 0xFF) + ((data[(index++)] & 0xFF) << 8));
    }
    return result;
  }

  /**
   * Cuts the rectangle to the world clip, sets the screen clip to what is left and draws the whole
   * back buffer at destX/destY, so only that part shows; nothing is drawn if nothing is left.
   */
  private static void drawClipped(int x, int y, int width, int height, int destX, int destY)
  {
    if (x < clipX)
    {
      width = width - clipX + x;
      x = clipX;
    }
    if (y < clipY)
    {
      height = height - clipY + y;
      y = clipY;
    }
    if (x + width > clipX + clipW)
    {
      width = clipX + clipW - x;
    }
    if (y + height > clipY + clipH)
    {
      height = clipY + clipH - y;
    }
    if ((width > 0) && (height > 0))
    {
      setScreenClip(x, y, width, height);
      screen.drawImage(backImage, destX, destY, 0);
      return;
    }
  }

  // the tile buffer wraps around, so it is drawn in four pieces
  private static void drawWorld()
  {
    // Pixel offset into the wrapping buffer: for a scroll of 200 pixels (scrollX -51200), bbX is
    // 8, so widthR is 184 and widthL 8.
    int bbX = -(scrollX >> 8) * 16 / 16 % 192;
    int bbY = -(scrollY >> 8) * 16 / 16 % 192;
    int widthR = 192 - bbX;
    int widthL = 192 - widthR;
    int heightB = 192 - bbY;
    int heightT = 192 - heightB;
    Log.logSextet(6, "UpdateGameView: bb_pos_x = %d, bb_pos_y = %d, widthR = %d, widthL = %d, heightB = %d, heightT = %d", bbX, bbY, widthR, widthL, heightB, heightT);
    // Buffer columns 8 to 191 go to screen columns 0 to 183 and the second piece shows buffer
    // columns 0 to 7 at 184 to 191; the lower two pieces do the same for the wrapped rows.
    drawClipped(0, 0, widthR, heightB, 0 - bbX, 0 - bbY);
    drawClipped(0 + widthR, 0, widthL, heightB, 0 + widthR, 0 - bbY);
    drawClipped(0, 0 + heightB, widthR, heightT, 0 - bbX, 0 + heightB);
    drawClipped(0 + widthR, 0 + heightB, widthL, heightT, 0 + widthR, 0 + heightB);
  }

  /**
   * Draws one map tile into the back buffer at its wrapped position: the sky tile first, then the
   * map tile unless its flag bit 0x1 is set.
   */
  private static void drawTile(Graphics g, int tileY, int tileX)
  {
    int left = tileX * 16 % 192;
    int top = tileY * 16 % 192;
    if (tileLayout[levelIndex] != null)
    {
      int sky = tileLayout[levelIndex][(tileX + tileY * mapWidth)] & 0xFF;
      if (spriteImages[sky] != null)
      {
        g.drawImage(spriteImages[sky], left, top, 20);
      }
    }
    int offset = tileX + tileY * mapWidth;
    if ((tileFlags[levelIndex][offset] & 0x1) == 0)
    {
      int tile = tileIds[levelIndex][offset] & 0xFF;
      if (tileImages[tile] != null)
      {
        g.drawImage(tileImages[tile], left, top, 20);
      }
    }
  }

  /**
   * Redraws the tiles in the given range into the back buffer; the end is clamped to the map size
   * and an empty range draws nothing.
   */
  private static void invalidateTiles(int startX, int startY, int endX, int endY)
  {
    if (endX > mapWidth)
    {
      endX = mapWidth;
    }
    if (endY > mapHeight)
    {
      endY = mapHeight;
    }
    if ((startX != endX) && (startY != endY))
    {
      Log.logQuint(6, "InvalidateTiles: (%d, %d) -> (%d, %d) -> %d", startX, startY, endX, endY, (endX - startX) * (endY - startY));
      setBackClip(0, 0, 192, 192);
      for (int x = startX; x < endX; x++)
      {
        for (int y = startY; y < endY; y++)
        {
          drawTile(backGraphics, y, x);
        }
      }
      return;
    }
  }

  /**
   * Keeps the back buffer in step with the view, given in pixels: a move within the same tile only
   * records the position, a first use or a jump of 12 tiles or more refills all 12 by 12 tiles,
   * and otherwise only the newly exposed column and row are drawn.
   */
  private static void moveCamera(int newX, int newY)
  {
    int tx = newX / 16;
    int ty = newY / 16;
    int lastTx = lastCamX / 16;
    int lastTy = lastCamY / 16;
    if ((tx == lastTileX) && (ty == lastTileY))
    {
      lastTileX = tx;
      lastTileY = ty;
      lastCamX = newX;
      lastCamY = newY;
      return;
    }
    // 12 tiles of 16 pixels fill the 192 pixel buffer, so a jump that far leaves nothing reusable.
    if (((lastTileX == -1) && (lastTileY == -1)) || (Math.abs(tx - lastTx) >= 12) || (Math.abs(ty - lastTy) >= 12))
    {
      invalidateTiles(tx, ty, tx + 12, ty + 12);
    }
    else
    {
      // only the newly exposed column and row are redrawn
      int minX = newX >= lastCamX ? lastTx : tx;
      int minY = newY >= lastCamY ? lastTy : ty;
      int maxX = tx + lastTx - minX;
      int maxY = ty + lastTy - minY;
      // Moving right from tile 3 to 4 gives minX 3, maxX 4, colStart 15 and colEnd 16, so column
      // 15 is drawn, the right edge of the 12 visible columns 4 to 15.
      int colStart = lastCamX < newX ? minX + 12 : minX;
      int colEnd = colStart - minX + maxX;
      // When the column index did not change but the pixel position did, one edge column is still
      // redrawn.
      if (colStart == colEnd)
      {
        if (newX > lastCamX)
          colStart--;
        else if (newX < lastCamX)
          colEnd++;
      }
      int colTop = lastCamY <= newY ? maxY : minY;
      invalidateTiles(colStart, colTop, colEnd, colTop + 12);
      int rowLeft = maxX;
      int rowRight = minX + 12;
      int rowStart = lastCamY < newY ? minY + 12 : minY;
      int rowEnd = lastCamY < newY ? maxY + 12 : maxY;
      // When the view did not move vertically the row range stays empty and invalidateTiles skips
      // it.
      if (rowStart == rowEnd)
      {
        if (newY > lastCamY)
          rowStart--;
        else if (newY < lastCamY)
          rowEnd++;
      }
      invalidateTiles(rowLeft, rowStart, rowRight, rowEnd);
    }
    lastTileX = tx;
    lastTileY = ty;
    lastCamX = newX;
    lastCamY = newY;
  }

  /**
   * Pushes the old flags and the offset for restoreTiles, then replaces bits 1 to 3 with state;
   * getTileType reads those bits shifted right by one, so state 6 gives type 3.
   */
  static final void markTileUsed(int x, int y, int state)
  {
    int offset = x + y * mapWidth;
    undoStack[(++undoTop)] = (short)tileFlags[levelIndex][offset];
    undoStack[(++undoTop)] = (short)offset;
    tileFlags[levelIndex][offset] &= 0xF1;
    tileFlags[levelIndex][offset] |= state;
  }

  /**
   * Creates the actors of the current map from its entity records, places the main actor at the
   * checkpoint or its start position, then restores saved actor states and replays the checkpoint
   * event.
   */
  private static final void loadLevelEntities(boolean onlyKeys)
  {
    Log.logNote("Level_CreateEntities...");
    Log.logValue(0, "Level_CreateEntities(%d)...", levelIndex);
    nextObjectId = 0;
    int index = 0;
    // A map without entity data creates nothing and leaves nextObjectId at 0.
    byte[] data = entityData[levelIndex];
    if (data == null)
    {
      return;
    }
    int[] entity = new int[17];
    int[] params = new int[14];
    while (index < data.length)
    {
      for (int i = 0; i < 17; i++)
      {
        entity[i] = 0;
      }
      // Each record is a count byte followed by that many little-endian shorts: id, x, y, then up
      // to 14 parameters; missing values stay 0.
      int count = data[(index++)] & 0xFF;
      for (int i = 0; i < count; i++)
      {
        entity[i] = (short)((data[(index++)] & 0xFF) + ((data[(index++)] & 0xFF) << 8));
      }
      int id = entity[0];
      int x = entity[1] * 1 / 1;
      int y = entity[2] * 1 / 1;
      for (int i = 0; i < 14; i++)
      {
        params[i] = entity[(i + 3)];
      }
      int entry;
      // Searches the first 37 four-byte entries for the id byte; an id not found is only logged.
      for (entry = 0; (entry < 148) && (id != (entityTable[entry] & 0xFF)); entry += 4)
      {
      }
      if (entry < 148)
      {
        // The type is the entry's first three bytes, so its low byte is the id byte itself; byte 3
        // is the sprite id.
        int objType = readInt(entityTable, entry) & 0xFFFFFF;
        byte spriteId = entityTable[(entry + 3)];
        Log.logTriple(0, "  Creating object: id = %d, posX = %d, posY = %d", id, x, y);
        Log.logPair(0, "                 : obj_type = %d, spr_id = %d", objType, spriteId);
        Log.logArray(0, "           params: %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d", params);
        // In keys-only mode, used for the menu stage, only actors of type 4194325 are created.
        if ((onlyKeys) && (objType != 4194325))
        {
          continue;
        }
        // Type bit 0x20000 marks the main actor: the first record sets the start position unless a
        // checkpoint already has one, and the camera jumps to it with a full back buffer refill.
        if ((objType & 0x20000) != 0)
        {
          if ((saveX == -1) && (saveY == -1))
          {
            saveX = x << 8;
            saveY = y << 8;
            saveFacing = params[0] != 0;
          }
          mainActor = new Actor(objType, spriteId, 0, 0, null);
          mainActor.initAsMain(saveX, saveY, saveFacing);
          updateCameraTarget();
          scrollX = targetX;
          scrollY = targetY;
          lastTileX = -1;
          lastTileY = -1;
          continue;
        }
        // This type is placed 16 pixels beside the saved position, to the right when saveFacing is
        // set and to the left otherwise.
        if (objType == 327683)
        {
          x = (saveX >> 8) - (saveFacing ? -16 : 16);
          y = saveY >> 8;
        }
        new Actor(objType, spriteId, x, y, params);
        continue;
      }
      Log.logValue(0, "  Creating object: id = %d -> ID UNKNOWN ", id);
    }
    Log.logValue(0, "   St: %d objects", staticCount);
    Log.logValue(0, "   Ob: %d objects", objectCount);
    Log.logValue(0, "... Level_CreateEntities(%d) ended succesfully", levelIndex);
    // Turns off id assignment, so actors created later during play get logId -1 and are never
    // saved.
    nextObjectId = -1;
    // The actor pool gets 256 entries for tileset 2 and 5 for the others.
    Actor.initPool(tilesetId == 2 ? 256 : 5);
    // Runs after all actors exist, since saved states are matched to actors by logId.
    resetSaved();
    if ((savedFlag != 0) && (!onlyKeys))
    {
      triggerEvent(savedFlag, 1);
    }
    System.gc();
    Log.logNote("...Level_CreateEntities");
  }

  /**
   * Draws the visible map tiles straight to the screen: 11 by 11 tiles of 16 pixels fill 176, and
   * one more column or row is needed when the view is not tile aligned, so x 20 gives offX -4,
   * start column 1 and 12 columns.
   */
  private static void drawTiles(int x, int y)
  {
    setScreenClip(clipX, clipY, clipW, clipH);
    int offX = 0 - x * 1 / 1 % 16;
    int offY = 0 - y * 1 / 1 % 16;
    int startTileX = x / 16;
    int startTileY = y / 16;
    int cols = 11;
    int rows = 11;
    if (x % 16 != 0)
    {
      cols++;
    }
    if (y % 16 != 0)
    {
      rows++;
    }
    for (int row = 0; row < rows; row++)
    {
      int offset = startTileX + (startTileY + row) * mapWidth;
      int drawY = offY + row * 16;
      for (int col = 0; col < cols; col++)
      {
        int drawX = offX + col * 16;
        int tile;
        // In back buffer mode this pass draws only tiles with flag bit 0x1, the ones drawTile left
        // out, so they appear over the static actors.
        if ((levelFlags[levelIndex] >= mapWidth) && ((tileFlags[levelIndex][offset] & 0x1) == 0))
        {
          tile = -1;
        }
        else
        {
          tile = tileIds[levelIndex][offset] & 0xFF;
        }
        if ((tile >= 0) && (tileImages[tile] != null))
        {
          screen.drawImage(tileImages[tile], drawX, drawY, 20);
        }
        offset++;
      }
    }
  }

  /**
   * Copies the sky image built by buildSky behind the tiles; tileset 2 has no sky image and shows
   * particles instead.
   */
  private static void drawBackdrop(Graphics g)
  {
    if (tilesetId != 2)
    {
      g.drawImage(frameImage, 0, 0, 20);
    }
  }

  /**
   * 255 ends the game with the final message; levels 2 and 4 go straight to loading the next
   * level; others show a type 5 message, which drawMessage answers by ending the application with
   * cMIDlet.running set.
   */
  private static void changeScreen(int level)
  {
    if (level == 255)
    {
      showMessage(3, 18);
      lastLevel = -2;
      playSound(4);
    }
    else
    {
      if ((levelIndex != 2) && (levelIndex != 4))
      {
        showMessage(5, levelIndex);
        playSound(3);
      }
      else
      {
        gameState = 6;
        loadStep = 0;
        stateTick = 0;
        isNewGame = true;
      }
      // The next level is unlocked and the progress saved in every case.
      selectedLevel = level;
      loadedLevel = -1;
      if (unlockedLevel < level)
      {
        unlockedLevel = level;
      }
    }
    loadSaveData(true);
  }

  /**
   * Bars move 4 pixels per frame in renderWorld until they reach their limit; negative speeds
   * close them.
   */
  static final void openSideBars()
  {
    shadeSpeed = 4;
  }

  static final void openTopBars()
  {
    topShadeSpeed = 4;
    messageIcon = -1;
  }

  static final void closeBars()
  {
    shadeSpeed = -4;
    topShadeSpeed = -4;
  }

  static final void closeTopBars()
  {
    topShadeSpeed = -4;
  }

  /**
   * x and y are in fixed point, w and h in pixels; each covered tile gets flag bit 0x1, which
   * takes it out of the back buffer and draws it in the overlay pass instead.
   */
  static final void markTilesSolid(int x, int y, int w, int h)
  {
    int sourceX = (x >> 8) / 16;
    int sourceY = (y >> 8) / 16;
    int tw = w / 16;
    int th = h / 16;
    for (int j = 0; j < th; j++)
    {
      int n = sourceX + (sourceY + j) * mapWidth;
      int i = 0;
      while (i < tw)
      {
        tileFlags[levelIndex][n] |= 1;
        i++;
        n++;
      }
    }
  }

  /**
   * Returns bits 1 to 3 of the tile's flags, or -1 for a position outside the map.
   */
  static final int getTileType(int x, int y)
  {
    if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight))
    {
      int pos = x + y * mapWidth;
      return (tileFlags[levelIndex][pos] & 0xF) >> 1;
    }
    return -1;
  }

  /**
   * Returns the first object whose variant equals id, or null; static actors are not searched.
   */
  static final Actor findObjectById(int id)
  {
    for (int i = 0; i < objectCount; i++)
    {
      if (objects[i].variant == id)
      {
        return objects[i];
      }
    }
    return null;
  }

  /**
   * Advances the HUD mini game by one frame and returns true when a round ends: in mode 1 when the
   * dial reaches a side, in mode 2 when the bar empties.
   */
  static final boolean updateMeter()
  {
    switch (meterMode)
    {
    case 1:
      // Left and right push the dial's velocity by 512, which is capped at 1024 either way and
      // loses an eighth each frame.
      if ((keyPressed & 0x1010) != 0)
      {
        meterVelocity -= 512;
      }
      if ((keyPressed & 0x2040) != 0)
      {
        meterVelocity += 512;
      }
      if (Math.abs(meterVelocity) > 1024)
      {
        if (meterVelocity < 0)
          meterVelocity = -1024;
        else
          meterVelocity = 1024;
      }
      meterVelocity -= meterVelocity / 8;
      // The drift grows by a 24th of itself plus a quarter of the velocity, so the dial runs away
      // unless countered; a zero drift is set to 64 so it never rests, and the value moves by
      // drift >> 8, 1 pixel per frame at 256.
      meterAccel = meterAccel + meterAccel / 24 + meterVelocity / 4;
      if (meterAccel > 1024)
      {
        meterAccel = 1024;
      }
      else if (meterAccel < -1024)
      {
        meterAccel = -1024;
      }
      else if (meterAccel == 0)
      {
        meterAccel = 64;
      }
      meterValue += meterAccel >> 8;
      // Reaching 60 either way counts one round and resets the drift.
      if (Math.abs(meterValue) > 60)
      {
        if (meterValue < 0)
          meterValue = -60;
        else
          meterValue = 60;
        meterAccel = 0;
        meterCount--;
        return true;
      }
      break;
    case 2:
      // Icon 1 is shown while the bar is not full.
      if (meterValue < 38)
      {
        setMessageIcon(1);
      }
      // Each press of the keys for -5 or '5' adds 6, up to 38; once full the bar stays and the HUD
      // counts meterCount down.
      if ((keyPressed & 0x4020) != 0)
      {
        if (meterValue < 37)
        {
          meterValue += 6;
        }
        if (meterValue > 38)
        {
          meterValue = 38;
        }
        break;
      }
      // Without presses the bar drains by one per frame; reaching 0 ends the meter.
      if ((meterValue < 38) && (meterValue > 0))
      {
        meterValue--;
      }
      if (meterValue == 0)
      {
        meterCount = -1;
        return true;
      }
      break;
    default:
      break;
    }
    return false;
  }

  /**
   * Draws the HUD for the current main actor and updates the bar and icon timers; bars are redrawn
   * only when their value changes, a timer runs or the dirty bits ask for it.
   */
  private static void drawHud()
  {
    // Which actor is in control picks the icons and what the second and third bars show.
    boolean isBigActor = mainActor == Actor.player;
    boolean hasPartner = Actor.rival != null;
    boolean hasBoss = Actor.helper != null;
    // Timers and meters stop while paused or while a message is up, though the HUD is still drawn.
    boolean animate = (gameState != 9) && (messageId < 0);
    int hpIcon = 0;
    int weaponIcon = -1;
    if (isBigActor)
    {
      hpIcon = 2;
      if (hasPartner)
        weaponIcon = 3;
    }
    else if (hasBoss)
    {
      weaponIcon = 1;
    }
    int newHp = scaleValue(mainActor.health, 100);
    if (hpBarValue != newHp)
    {
      dirtyFlags |= 0x20000;
      if (hpBarValue >= 0)
      {
        // A change starts about six frames of blinking; keeping the low bit of the old timer keeps
        // the blink phase from jumping.
        hpBarTimer = 6 - (hpBarTimer & 0x1);
      }
    }
    if (hpBarTimer > 0)
    {
      hpBarTimer--;
      dirtyFlags |= 0x20000;
    }
    int newEnergy;
    if (isBigActor)
    {
      if (hasPartner)
        newEnergy = scaleValue(Actor.rival.health, 100);
      else
        newEnergy = 0;
    }
    else
    {
      newEnergy = scaleValue(mainActor.params[14], 50);
    }
    if (energyBarValue != newEnergy)
    {
      dirtyFlags |= 0x40000;
      if (energyBarValue >= 0)
      {
        energyBarTimer = 6 - (energyBarTimer & 0x1);
      }
    }
    if (energyBarTimer > 0)
    {
      energyBarTimer--;
      dirtyFlags |= 0x40000;
    }
    int newBoss = 0;
    if ((!isBigActor) && (hasBoss))
    {
      // The third bar shows the helper's health out of 500 on level 5 and out of 700 elsewhere.
      newBoss = scaleValue(Actor.helper.health, levelIndex == 5 ? 500 : 700);
    }
    if (specialBarValue != newBoss)
    {
      dirtyFlags |= 0x80000;
      if (specialBarValue >= 0)
      {
        specialBarTimer = 6 - (specialBarTimer & 0x1);
      }
    }
    if (specialBarTimer > 0)
    {
      specialBarTimer--;
      dirtyFlags |= 0x80000;
    }
    setScreenClip(0, 0, 176, 220);
    AnimTable hud = sprites[29];
    if (messageIcon >= 0)
    {
      // A timer above 1 shows one frame and counts down, clearing the icon when it reaches 1.
      if (messageTimer > 1)
      {
        if ((meterCount >= 0) && ((messageIcon == 5) || (messageIcon == 13)))
        {
          hud.paintFrame(screen, messageIcon, 88, 174, 0, 0, 0);
        }
        else if ((meterCount >= 0) && ((messageIcon == 7) || (messageIcon == 15)))
        {
          hud.paintFrame(screen, messageIcon, 88, 174, 0, 0, 0);
        }
        else
        {
          hud.paintFrame(screen, messageIcon, 88, 174, 0, 0, 0);
        }
        if (animate)
        {
          messageTimer--;
          if (messageTimer == 1)
            messageIcon = -1;
        }
      }
      else
      {
        int x = 88;
        int y = 174;
        int frame = messageIcon;
        // Frame 1 is turned into frame 2 or 0, depending on which side of the helper the main
        // actor is, while those params are in range.
        if ((hasBoss) && (frame == 1) && (mainActor.params[23] > 0) && (mainActor.params[23] < 4) && (mainActor.params[16] != 1))
        {
          if (mainActor.posX < Actor.helper.posX)
            frame = 2;
          else
            frame = 0;
        }
        hud.paintAnimFrame(screen, frame, messageTimer, x, y, 0, 0, 0);
        if (animate)
        {
          // Toggles the timer between 0 and 1, alternating the two animation frames.
          messageTimer = 1 - messageTimer;
        }
      }
    }
    if (meterCount >= 0)
    {
      switch (meterMode)
      {
      case 1:
        // Once fewer than six rounds remain the count drops every frame, and odd counts hide the
        // dial, so it blinks out.
        if ((meterCount < 6) && (animate))
        {
          meterCount--;
        }
        if ((meterCount & 0x1) == 0)
        {
          hud.paintFrame(screen, 16, 88, 166, 0, 0, 0);
          screen.setColor(128 + Math.abs(meterValue) * 127 / 90, 255 - Math.abs(meterValue) * 250 / 90, Math.abs(meterValue) * 64 / 90);
          screen.drawLine(88, 166, 88 + (Actor.cos(meterValue - 90) * 45 >> 8), 166 + (Actor.sin(meterValue - 90) * 45 >> 8));
          screen.drawLine(88, 166, 88 + (Actor.cos(meterValue - 90 - 1) * 45 >> 8), 166 + (Actor.sin(meterValue - 90 - 1) * 45 >> 8));
          screen.drawLine(88, 166, 88 + (Actor.cos(meterValue - 90 + 1) * 45 >> 8), 166 + (Actor.sin(meterValue - 90 + 1) * 45 >> 8));
        }
        break;
      case 2:
        hud.paintFrame(screen, 17, 88, 146, 0, 0, 0);
        // When the bar is full the count drops every frame and odd counts hide it.
        if ((meterValue == 38) && (animate))
          meterCount--;
        if ((meterCount & 0x1) == 0)
        {
          screen.setColor(AnimTable.blendColor(16711680, 255, meterValue, 38));
          screen.fillRect(86, 147 - meterValue, 4, meterValue);
        }
        break;
      case 3:
        {
          // countdown in tenths of a second
          screen.setColor(0);
          screen.fillRect(73, 0, 30, 12);
          fontSprite.setPalette(0);
          // With meterValue 300 this gives "00:30"; below 100 an extra "0" is inserted, so 95
          // gives "00:09".
          String s = new StringBuffer().append("0").append(meterValue / 600).append(":").toString();
          if (meterValue < 100)
          {
            s = new StringBuffer().append(s).append("0").toString();
          }
          String text = new StringBuffer().append(s).append("").append(meterValue % 600 / 10).toString();
          if ((meterCount & 0x1) == 0)
          {
            fontSprite.drawString(screen, text, 88, 1, 17);
          }
          if (meterValue > 0)
          {
            if (animate)
              meterValue--;
            break;
          }
          // When the countdown reaches 0, meterCount counts the remaining frames down and at 0
          // message text 1 is shown.
          if (animate)
          {
            meterCount--;
            if (meterCount == 0)
            {
              scriptPhase = 2;
              showMessage(1, 1);
            }
          }
          break;
        }
      default:
        break;
      }
    }
    if (targetIcon >= 0)
    {
      // The hint panel replaces the bars at the bottom, with a portrait box when targetIconSub is
      // set.
      if (((dirtyFlags & 0x10000) != 0) || (meterCount >= 0))
      {
        screen.setColor(2826511);
        screen.fillRect(0, 172, 176, 48);
        screen.setColor(6112796);
        screen.drawLine(0, 173, 176, 173);
        screen.setColor(0);
        screen.drawLine(0, 172, 176, 172);
        fontSprite.setPalette(0);
        if (targetIconSub >= 0)
        {
          screen.setColor(-8076544);
          screen.drawRect(11, 180, 25, 31);
          setScreenClip(12, 181, 24, 30);
          sprites[27].paintFrame(screen, targetIconSub, 12, 181, 0, 0, 0);
          setScreenClip(0, 0, 176, 220);
          fontSprite.drawText(screen, getString(3, targetIcon), 106, 196, 3);
        }
        else
        {
          fontSprite.drawText(screen, getString(3, targetIcon), 88, 196, 3);
        }
        drawSoftKeys(screen, 50, 39);
      }
    }
    else
    {
      // The panel background and icons are drawn only when bit 0x10000 asks for it; each bar is
      // redrawn from its own bit.
      if ((dirtyFlags & 0x10000) != 0)
      {
        screen.setColor(0);
        screen.fillRect(0, 176, 176, 44);
        hud.paintFrame(screen, hpIcon, 88, 183, 0, 0, 0);
        if (weaponIcon >= 0)
        {
          hud.paintFrame(screen, weaponIcon, 88, 183, 0, 0, 0);
        }
        drawSoftKeys(screen, 50, 39);
      }
      if ((dirtyFlags & 0x20000) != 0)
      {
        if (isBigActor)
          drawBar(32, 207, 0, newHp, hpBarTimer);
        else
          drawBar(38, 201, 0, newHp, hpBarTimer);
        hpBarValue = newHp;
      }
      if ((dirtyFlags & 0x40000) != 0)
      {
        if (isBigActor)
        {
          if (hasPartner)
            drawBar(92, 207, 0, newEnergy, energyBarTimer);
        }
        else
        {
          drawBar(38, 207, 1, newEnergy, energyBarTimer);
        }
        energyBarValue = newEnergy;
      }
      if ((dirtyFlags & 0x80000) != 0)
      {
        if (hasBoss)
        {
          drawBar(113, 201, 2, newBoss, specialBarTimer);
        }
        specialBarValue = newBoss;
      }
    }
    // Clears the HUD bits so later frames redraw only what changes.
    dirtyFlags &= 0xFFFF;
  }

  /**
   * Draws a bar 32 pixels wide and 3 high: the first value pixels in the type's bright colours,
   * the rest in dark ones, and on odd blink values the filled part in white.
   */
  private static void drawBar(int x, int y, int type, int value, int blink)
  {
    int color1;
    int color2;
    int color3;
    int color4;
    switch (type)
    {
    case 1:
      color1 = 28592;
      color2 = 41215;
      color3 = 470582;
      color4 = 538432;
      break;
    case 2:
      color1 = 7078145;
      color2 = 12058624;
      color3 = 4002308;
      color4 = 5838342;
      break;
    default:
      color1 = 9699584;
      color2 = 16711680;
      color3 = 5838342;
      color4 = 6691335;
      break;
    }
    if (value > 0)
    {
      screen.setColor(color1);
      screen.drawLine(x, y, x + value, y);
      screen.drawLine(x, y + 2, x + value, y + 2);
      screen.setColor(color2);
      screen.drawLine(x, y + 1, x + value, y + 1);
    }
    if (value < 31)
    {
      screen.setColor(color3);
      screen.fillRect(x + value, y, 31 - value + 1, 3);
      screen.setColor(color4);
      screen.drawLine(x + value, y + 1, x + 31, y + 1);
    }
    if ((blink & 0x1) == 1)
    {
      screen.setColor(13421772);
      screen.drawLine(x, y, x + value, y);
      screen.drawLine(x, y + 2, x + value, y + 2);
      screen.setColor(16777215);
      screen.drawLine(x, y + 1, x + value, y + 1);
    }
  }

  /**
   * A new icon replaces the current one only when no timed icon is showing; icons above 4 are
   * shown for 8 frames.
   */
  static final void setMessageIcon(int iconId)
  {
    if (messageTimer <= 1)
    {
      messageIcon = iconId;
    }
    if (iconId > 4)
    {
      messageTimer = 8;
    }
  }

  /**
   * Sets the starting values: mode 1 starts centred with drift 256, mode 2 half full at 19, mode 3
   * at 300 frames.
   */
  static final void setMeterMode(int mode, int count)
  {
    meterMode = mode;
    meterCount = count;
    switch (meterMode)
    {
    case 1:
      meterValue = 0;
      meterVelocity = 0;
      meterAccel = 256;
      break;
    case 2:
      meterValue = 19;
      meterVelocity = 1;
      break;
    case 3:
      meterValue = 300;
      break;
    default:
      break;
    }
  }

  /**
   * Setting all high dirty bits redraws the HUD panel and every bar on the next frame.
   */
  static final void setTarget(int icon, int secondIcon)
  {
    targetIcon = icon;
    targetIconSub = secondIcon;
    dirtyFlags |= 0xFFFF0000;
  }

  static final void clearTarget()
  {
    targetIcon = -1;
    targetIconSub = -1;
    dirtyFlags |= 0xFFFF0000;
  }

  // maps a value onto the 31 pixel bar width
  private static int scaleValue(int value, int max)
  {
    if (value == 0)
    {
      return 0;
    }
    int scaled = value * 31 / max;
    if (scaled <= 0)
      scaled = 1;
    if (scaled > 31)
      scaled = 31;
    return scaled;
  }

  /**
   * Runs one loading step for a level: 26 sets the level's size and strings, 27 its tileset, 28
   * the tile images and 29 the sky.
   */
  private static void loadLevelStep(int level, int step)
  {
    switch (step)
    {
    case 26:
      Log.logValue(0, "LoadLevel(%d)...", level);
      levelIndex = level;
      // Pack 3 always names the current level's strings; each map's own pack is stored at 3 + map
      // index + 1.
      stringPacks[3] = stringPacks[(3 + levelIndex + 1)];
      stringOffsets[3] = stringOffsets[(3 + levelIndex + 1)];
      scrollX = 0;
      scrollY = 0;
      mapWidth = levelWidths[levelIndex];
      mapHeight = levelHeights[levelIndex];
      break;
    case 27:
      readTilesetId();
      break;
    case 28:
      {
        String path = new StringBuffer().append("/QuavoZa/t").append(tilesetId).toString();
        smoothScroll = tilesetId != 1;
        tileImages = buildTiles(path, tileRefs[levelIndex], 0);
        break;
      }
    case 29:
      // Direct mode paints the sky into the frame buffer; back buffer mode builds sky tile images,
      // for levels below 9 only. Level 2 uses palette 1 for the sky.
      if (levelFlags[levelIndex] < mapWidth)
      {
        buildSky(levelIndex == 2 ? 1 : 0);
      }
      else if (levelIndex < 9)
      {
        spriteImages = buildTiles("/QuavoZa/ts", skyTileRefs[levelIndex], levelIndex == 2 ? 1 : 0);
      }
      Log.logMessage(0, "...Level_Load()");
      break;
    default:
      break;
    }
  }

  /**
   * Steps 0 to 5 load five common sprites each, 30 in all; steps 6 to 8 prepare the first caches
   * and load the four tilesets; later steps do nothing.
   */
  private static void loadSprites(int step)
  {
    Log.log(new StringBuffer().append("STEP : ").append(step).toString());
    Log.log("Level_LoadInitialSprites()");
    try
    {
      if (step < 6)
      {
        if (step == 0)
        {
          openLibrary("/QuavoZa/s", true);
        }
        Log.logNote("s.lib...");
        int sprite = step * 5;
        // Each spriteTable entry is four bytes, so step 2 starts at byte 40 with sprite 10.
        int entry = 20 * step;
        while (sprite < 5 * (step + 1))
        {
          Log.logValue(0, "..Load Sprite(%d)", sprite);
          sprites[sprite] = new AnimTable();
          sprites[sprite].load(readResource(spriteTable[(entry + 1)], false), 0);
          // A sprite with palettes keeps palette 0 from its own data and reads palette p from the
          // resource p after its own.
          if (spriteTable[(entry + 2)] > 0)
          {
            sprites[sprite].setPaletteData(0, null);
            for (int p = 1; p < spriteTable[(entry + 2)]; p++)
            {
              byte[] palette = readResource(spriteTable[(entry + 1)] + p, false);
              sprites[sprite].setPaletteData(p, palette);
            }
          }
          freeResource(spriteTable[(entry + 1)]);
          sprite++;
          entry += 4;
        }
        if (step == 5)
        {
          closeLibrary();
        }
      }
      else
      {
        if (step == 6)
        {
          sprites[13].animData[0][0] = 32767;
          // Sprites 0 and 7 are drawn only from their caches, so their raw data is released here.
          sprites[0].buildCache(0, 0, -1, -1);
          sprites[0].moduleData = null;
          sprites[0].frameData = null;
          sprites[0].animData = (int[][])null;
          sprites[7].buildCache(0, 0, -1, -1);
          sprites[7].moduleData = null;
          sprites[7].frameData = null;
          sprites[7].animData = (int[][])null;
        }
        if (step == 6)
        {
          openLibrary("/KingKong/t0", true);
          tilesets[0] = new AnimTable();
          tilesets[0].load(readResource(0, false), 0);
          closeLibrary();
        }
        if (step == 7)
        {
          openLibrary("/KingKong/t1", true);
          tilesets[1] = new AnimTable();
          tilesets[1].load(readResource(0, false), 0);
          closeLibrary();
        }
        if (step == 7)
        {
          openLibrary("/KingKong/t2", true);
          tilesets[2] = new AnimTable();
          tilesets[2].load(readResource(0, false), 0);
          closeLibrary();
        }
        if (step == 8)
        {
          openLibrary("/QuavoZa/ts", true);
          tilesets[3] = new AnimTable();
          tilesets[3].load(readResource(0, false), 0);
          closeLibrary();
        }
      }
    }
    catch (Exception e)
    {
      Log.logException(e, "Loading Common Sprites.");
    }
    Log.log("LOAD INITIAL SPRITES - SUCCESS");
  }

  /**
   * Reads one map from the map library, which is read in order, so its entries are requested in
   * ascending order; each map has 19 entries starting at mapIndex * 19.
   */
  private static void loadLevelMap()
  {
    Log.log("Level Load Maps step: ");
    Log.log(new StringBuffer().append("Level Load Maps myIndex: ").append(mapIndex).toString());
    int base = mapIndex * 19;
    Log.log(new StringBuffer().append("idx: ").append(base).toString());
    // Byte 0 of the sky header is the level flag and byte 0 and 1 of the map header the width and
    // height in tiles; both headers carry their tile reference lists from byte 2.
    byte[] skyHeader = readResource(0 + base, false);
    byte[] mapHeader = readResource(1 + base, false);
    Log.log("1");
    if (mapIndex < 9)
    {
      tileLayout[mapIndex] = readResource(2 + base, true);
      levelFlags[mapIndex] = skyHeader[0] & 0xFF;
    }
    Log.log("2");
    tileIds[mapIndex] = readResource(3 + base, true);
    Log.log("3");
    tileFlags[mapIndex] = readResource(4 + base, true);
    Log.log("4");
    levelWidths[mapIndex] = mapHeader[0] & 0xFF;
    Log.log("5");
    levelHeights[mapIndex] = mapHeader[1] & 0xFF;
    Log.log("6");
    if (mapIndex < 9)
    {
      skyTileRefs[mapIndex] = readShortArray(skyHeader);
    }
    Log.log("7");
    tileRefs[mapIndex] = readShortArray(mapHeader);
    System.gc();
    Log.log("Level Load Maps step: ");
    Log.log(new StringBuffer().append("Level Load Maps myIndex: ").append(mapIndex).toString());
    entityData[mapIndex] = readResource(5 + base, true);
    Log.log(new StringBuffer().append("entities [").append(mapIndex).append("] length :").append(entityData[mapIndex].length).toString());
    taskData[mapIndex] = readResource(6 + base, true);
    Log.log(new StringBuffer().append("tasks [").append(mapIndex).append("] length :").append(taskData[mapIndex].length).toString());
    // Arguments are read left to right; with versionOffset 1 or more the text is a later entry
    // than the offsets, so the offsets read returns null and loadStrings splits the text at zero
    // bytes instead.
    loadStrings(3 + mapIndex + 1, readResource(7 + base + versionOffset * 2, false), readResource(8 + base, false));
    scrollX = 0;
    scrollY = 0;
  }

  /**
   * Skips one record per earlier level, each two bytes plus the length in its second byte, and
   * reads the first byte of this level's record; records [2, 3, a, b, c] put the second record at
   * offset 5.
   */
  private static void readTilesetId()
  {
    int offset = 0;
    int level = 0;
    while (level++ < levelIndex)
    {
      offset += 2 + levelTable[(offset + 1)];
    }
    tilesetId = levelTable[offset];
  }

  /**
   * Builds images for each referenced tile module. A negative reference leaves a null image, which
   * the draw code skips. The reference test compares string identity, so only the literal
   * "/QuavoZa/ts" selects the sky tileset.
   */
  private static Image[] buildTiles(String path, short[] refs, int palette)
  {
    Image[] images = null;
    Log.logMessage(0, "LoadTilesetBK()...");
    try
    {
      AnimTable tileset;
      if (path == "/QuavoZa/ts")
      {
        tileset = tilesets[3];
      }
      else
      {
        tileset = tilesets[tilesetId];
      }
      Log.logNote("Build Cache Tiles...");
      Log.logMessage(0, "Build Cache Tiles...");
      images = new Image[refs.length];
      tileset.setPalette(palette);
      for (int i = 0; i < refs.length; i++)
      {
        if (refs[i] >= 0)
        {
          images[i] = tileset.buildModuleImage(refs[i]);
        }
      }
      Log.logNote("End Build Cache Tiles...");
    }
    catch (Exception e)
    {
      Log.logException(e, "LoadTilesetBK()");
    }
    System.gc();
    Log.logNote("...endTilesBuilding");
    Log.logMessage(0, "...LoadTileset()");
    return images;
  }

  /**
   * Paints an 11 by 11 grid of sky tiles into the frame buffer, looking each one up in tileLayout
   * and then in the level's sky references; tileset 2 has no sky.
   */
  private static void buildSky(int palette)
  {
    Log.log("Build Sky Buffer...");
    if (tilesetId != 2)
    {
      Log.logMessage(0, "LoadTilesetSK()...");
      AnimTable tileset = tilesets[3];
      Log.logNote("Build Cache Tiles...");
      Log.logMessage(0, "Build Sky Buffer...");
      tileset.setPalette(palette);
      setClipOn(frameGraphics, 0, 0, 192, 192);
      for (int x = 0; x < 11; x++)
      {
        for (int y = 0; y < 11; y++)
        {
          int tile = tileLayout[levelIndex][(x + y * 11)] & 0xFF;
          tileset.paintModule(frameGraphics, skyTileRefs[levelIndex][tile], x * 16, y * 16, 0);
        }
      }
      System.gc();
      Log.logNote("...endSkyBuilding");
      Log.logMessage(0, "...LoadTilesetSK()");
    }
  }

  /**
   * Freezes play behind a message: the bars close over four ticks, or the text appears at once
   * while a task is running; input is locked for 10 frames so a held key does not close it at
   * once.
   */
  static final void showMessage(int type, int text)
  {
    Log.logPair(-1, "Message type = %d, text = %d", type, text);
    messageId = text;
    messageType = type;
    messageTick = 2;
    dirtyFlags |= 0xFFFF0000;
    if (inTask)
    {
      messageTick = 6;
    }
    shadeSpeed = 0;
    shadeLeft = 0;
    messageIcon = -1;
    setInputDelay(10);
  }

  /**
   * Types 3 and 4 return to the menu stage, type 5 reloads for the selected level, and other types
   * go back to play.
   */
  private static void closeMessage()
  {
    if ((messageType != 3) && (messageType != 4))
    {
      if (messageType == 5)
      {
        gameState = 6;
        loadStep = 0;
        stateTick = 0;
        isNewGame = true;
      }
    }
    else
    {
      resetLevel();
    }
    messageId = -1;
    dirtyFlags |= 0xFFFF0000;
  }

  /**
   * Draws the closing bars and then the message text; a type 1 message waits for a choice, the
   * others close on any held key.
   */
  private static void drawMessage()
  {
    setScreenClip(0, 0, 176, 220);
    if ((messageTick >= 6) && (messageTick < 46))
    {
      screen.setColor(-16777216);
      screen.fillRect(0, 0, 176, 220);
      fontSprite.setPalette(0);
      if (messageType == 1)
      {
        fontSprite.drawText(screen, getString(1, 0 + messageId), 88, 110, 3);
        drawSoftKeys(screen, 34, 33);
        // On type 1, keys for -6, -5 and '5' go to the exit screen and the key for -7 ends the
        // application with cMIDlet.running set.
        if ((keyPressed & 0xC020) != 0)
        {
          gameState = 14;
        }
        else if ((keyPressed & 0x10000) != 0)
        {
          cMIDlet.running = true;
          AppController.instance.destroy(true);
        }
      }
      else
      {
        if (messageType == 3)
        {
          fontSprite.drawText(screen, getString(1, 18), 88, 110, 3);
        }
        else if (messageType == 4)
        {
          fontSprite.drawText(screen, getString(1, messageId), 88, 110, 3);
        }
        else if (messageType == 5)
        {
          cMIDlet.running = true;
          AppController.instance.destroy(true);
        }
        else
        {
          fontSprite.drawText(screen, getString(3, messageId), 88, 110, 3);
        }
        drawSoftKeys(screen, 50, 39);
        if (keyHeld != 0)
        {
          closeMessage();
          return;
        }
      }
    }
    else
    {
      int barHeight;
      // Bars are messageTick * 16 pixels high, 32 at tick 2 and 80 at tick 5.
      if (messageTick < 6)
        barHeight = messageTick * 16;
      else
        barHeight = (52 - messageTick) * 16;
      int bottom = 220 - barHeight;
      screen.setColor(-16777216);
      screen.fillRect(0, 0, 176, barHeight);
      screen.fillRect(0, bottom, 176, barHeight);
      screen.setColor(-8076544);
      screen.drawLine(0, barHeight - 1, 176, barHeight - 1);
      screen.drawLine(0, bottom + 1, 176, bottom + 1);
    }
    if (messageTick < 6)
    {
      messageTick++;
    }
    if (messageTick > 52)
    {
      closeMessage();
    }
  }

  /**
   * Draws one frame of the world: moves the scroll towards its target, applies shake and shade
   * bars, then draws the sky, tiles, actors, markers, particles and bars into the clip; while
   * paused the scroll is left unchanged.
   */
  private static void renderWorld()
  {
    int shake = 0;
    if (gameState != 9)
    {
      // Lowest scroll in fixed point: a 40 tile wide map is 640 pixels, so the limit is -(640 -
      // 176) << 8 = -118784.
      int minX = -(mapWidth * 16 - 176 << 8) * 1 / 1;
      int minY = -(mapHeight * 16 - 176 << 8) * 1 / 1;
      if (inTask)
      {
        scrollX = cameraX;
        scrollY = cameraY;
      }
      else if (smoothScroll)
      {
        if (targetX > 0)
          targetX = 0;
        if (targetX < minX)
          targetX = minX;
        if (targetY > 0)
          targetY = 0;
        if (targetY < minY)
          targetY = minY;
        // Smooth scrolling covers half of the remaining distance each frame.
        scrollY = (scrollY + targetY) / 2;
        scrollX = (scrollX + targetX) / 2;
      }
      else
      {
        scrollX = targetX;
        scrollY = targetY;
      }
      if (shakeTicks > 0)
      {
        shake = shakeTicks << 7;
        if ((shakeTicks & 0x1) != 0)
          shake = -shake;
        if (shakeVertical)
          scrollY += shake;
        else
          scrollX += shake;
        shakeTicks--;
      }
      if (scrollX > 0)
        scrollX = 0;
      if (scrollX < minX)
        scrollX = minX;
      if (scrollY > 0)
        scrollY = 0;
      if (scrollY < minY)
        scrollY = minY;
      shadeLeft += shadeSpeed;
      topShade += topShadeSpeed;
      if (shadeLeft < 0)
      {
        shadeLeft = 0;
        shadeSpeed = 0;
      }
      if (shadeLeft > 32)
      {
        shadeLeft = 32;
        shadeSpeed = 0;
      }
      if (topShade < 0)
      {
        topShade = 0;
        topShadeSpeed = 0;
      }
      if (topShade > 8)
      {
        topShade = 8;
        topShadeSpeed = 0;
      }
    }
    int viewX = -(scrollX >> 8);
    int viewY = -(scrollY >> 8);
    frameFlags = 0;
    // Static actors recheck their visibility only when the view has moved; other actors do so
    // every frame.
    if ((viewX != lastCamX) || (viewY != lastCamY))
    {
      for (int i = 0; i < staticCount; i++)
      {
        staticObjects[i].updateVisibility();
      }
    }
    for (int i = 0; i < objectCount; i++)
    {
      objects[i].updateVisibility();
    }
    computeClipBounds();
    // Direct mode draws the sky image, static actors, then the tiles over them; back buffer mode
    // draws the buffer, static actors, and for tileset 0 the overlay tiles.
    if (levelFlags[levelIndex] < mapWidth)
    {
      setScreenClip(clipX, clipY, clipW, clipH);
      drawBackdrop(screen);
      for (int i = 0; i < staticCount; i++)
      {
        if (staticObjects[i].isInView(2))
          staticObjects[i].paint(screen);
      }
      drawTiles(viewX, viewY);
    }
    else
    {
      moveCamera(viewX, viewY);
      drawWorld();
      setScreenClip(clipX, clipY, clipW, clipH);
      for (int i = 0; i < staticCount; i++)
      {
        if (staticObjects[i].isInView(2))
          staticObjects[i].paint(screen);
      }
      if (tilesetId == 0)
      {
        drawTiles(viewX, viewY);
      }
    }
    setScreenClip(clipX, clipY, clipW, clipH);
    // Once a task's letterbox has started opening only the scripted actors are drawn; otherwise
    // actors are drawn by attackType layer 2 to 4, including off-view ones flagged 0x80000000.
    if ((inTask) && (taskWait < 12))
    {
      if (inTask)
      {
        drawActors();
      }
    }
    else
    {
      StatePool.markSlot(5);
      for (int layer = 2; layer <= 4; layer++)
      {
        for (int i = 0; i < objectCount; i++)
        {
          if ((objects[i].attackType == layer) && (((objects[i].flags & 0x80000000) != 0) || (objects[i].isInView(2))))
          {
            objects[i].paint(screen);
          }
        }
      }
      StatePool.unmarkSlot(5);
    }
    for (int i = 0; i < 8; i++)
    {
      if ((markerActors[i] != null) && (markerActors[i].moduleParam == 0))
      {
        // Marker positions are converted from actor fixed point to screen pixels with the scroll.
        int markerX = 0 + (markerActors[i].posX >> 8) + (scrollX >> 8);
        int markerY = 0 + (markerActors[i].posY >> 8) + (scrollY >> 8);
        setScreenClip(clipX, clipY, clipW, clipH);
        sprites[13].paintFrame(screen, 0, markerX, markerY, 0, 0, 0);
      }
    }
    if (tilesetId == 2)
    {
      StatePool.markSlot(6);
      updateParticles();
      StatePool.unmarkSlot(6);
    }
    if (shadeLeft > 0)
    {
      setScreenClip(0, 0, 176, 176);
      screen.setColor(0);
      screen.fillRect(0, clipY, shadeLeft, clipH);
      screen.fillRect(176 - shadeLeft, clipY, shadeLeft, clipH);
    }
    if (topShade > 0)
    {
      setScreenClip(0, 0, 176, 176);
      screen.setColor(4456448);
      screen.fillRect(0, 0, 176, topShade);
      screen.fillRect(0, 176 - topShade, 176, topShade);
    }
    // Without smooth scrolling, a shaking frame hides the top and bottom three rows of the view.
    if ((!smoothScroll) && (shake != 0))
    {
      setScreenClip(clipX, clipY, clipW, clipH);
      screen.setColor(0);
      screen.fillRect(0, 0, 176, 3);
      screen.fillRect(0, 173, 176, 3);
    }
  }

  /**
   * Marks an actor for removal: updateActors drops it from objects on the next pass, its logId is
   * recorded for the checkpoint, and projectiles are removed from their list at once.
   */
  static final void removeObject(Actor obj)
  {
    if (obj == null)
    {
      return;
    }
    // The main actor, the rival and actors created after loading are not recorded.
    if ((obj.logId != -1) && (removedCount < removedIds.length) && (obj != mainActor) && (obj != Actor.rival))
    {
      removedIds[(removedCount++)] = obj.logId;
    }
    if ((obj.type & 0x80000) != 0)
    {
      for (int i = 0; i < projectileCount; i++)
      {
        if (projectiles[i] == obj)
        {
          projectiles[i] = projectiles[(projectileCount - 1)];
          projectiles[(projectileCount - 1)] = null;
          projectileCount--;
          break;
        }
      }
      // When the last actor flagged 0x8000 is gone and a spawn task is pending, it starts after 13
      // frames.
      if ((obj.flags & 0x8000) != 0)
      {
        Actor.difficulty--;
        Log.logValue(-1, " dec _noDinosaurSpawn = %d", Actor.difficulty);
        if ((Actor.difficulty <= 0) && (pendingSpawnId >= 0))
        {
          eventDelay = 13;
        }
      }
    }
    obj.flags |= 0x1000;
  }

  /**
   * Resets the per-level counters, timers, HUD and camera to their starting values and stops any
   * running task.
   */
  private static void resetLevelState()
  {
    Actor.difficulty = 0;
    Actor.enemyCount = 0;
    scriptPhase = 0;
    lastTileX = -1;
    lastTileY = -1;
    lastCamX = -1;
    lastCamY = -1;
    dirtyFlags = -1;
    shadeLeft = 0;
    shadeSpeed = 0;
    topShade = 0;
    topShadeSpeed = 0;
    shakeTicks = 0;
    pendingTaskId = -1;
    pendingSpawnId = -1;
    eventDelay = -1;
    messageId = -1;
    messageIcon = -1;
    meterCount = -1;
    targetIcon = -1;
    targetIconSub = -1;
    cameraLocked = false;
    particlesEnabled = true;
    // -1 makes the first HUD frame draw every bar without blinking.
    hpBarValue = -1;
    hpBarTimer = 0;
    energyBarValue = -1;
    energyBarTimer = 0;
    specialBarValue = -1;
    specialBarTimer = 0;
    stopTask();
  }

  /**
   * Drops every actor reference and empties all actor lists so the actors can be collected.
   */
  private static void clearObjects()
  {
    mainActor = null;
    Actor.lastActor = null;
    Actor.hero = null;
    Actor.dinosaur = null;
    Actor.hintSprite = null;
    Actor.rival = null;
    Actor.player = null;
    Actor.helper = null;
    Actor.carried = null;
    Actor.companion = null;
    Actor.attackTarget = null;
    for (int i = 0; i < 64; i++)
    {
      staticObjects[i] = null;
    }
    staticCount = 0;
    for (int i = 0; i < 200; i++)
    {
      objects[i] = null;
    }
    objectCount = 0;
    for (int i = 0; i < 200; i++)
    {
      projectiles[i] = null;
    }
    projectileCount = 0;
    for (int i = 0; i < 200; i++)
    {
      specialObjects[i] = null;
    }
    specialCount = 0;
    resetLevelState();
    System.gc();
  }

  /**
   * Clears the actors and scroll; the level's tiles, particles and undo stack are freed only when
   * a different level is selected, and the checkpoint only when it belongs to another level.
   */
  private static void unloadLevel()
  {
    scrollX = 0;
    scrollY = 0;
    targetX = 0;
    targetY = 0;
    if (hasLoaded)
    {
      sprites[1].paletteIndex = 0;
    }
    if (levelIndex != selectedLevel)
    {
      undoTop = -1;
      tileImages = null;
      particleX = null;
      particleY = null;
      particleSpeed = null;
      particleKind = null;
      System.gc();
      levelIndex = -1;
    }
    if (loadedLevel != selectedLevel)
    {
      clearSaved();
    }
    if (sprites[28] != null)
    {
      sprites[28].imageCache = (Image[][])null;
    }
    clearObjects();
    System.gc();
  }

  /**
   * Runs the parts of a level start chosen by the bits: 0x1 clears checkpoint and actors, 0x2
   * creates actors, 0x8 starts play, 0x10 creates the menu stage actors, 0x20 shows the menu
   * stage. Command 27 uses 11 to restart a level from scratch.
   */
  private static void handleLoadFlags(int flags)
  {
    if ((flags & 0x1) != 0)
    {
      clearSaved();
      clearObjects();
    }
    if ((flags & 0x2) != 0)
    {
      loadLevelEntities(false);
      Actor.autoScroll = levelIndex != 1;
    }
    if ((flags & 0x8) != 0)
    {
      // Play forces a back buffer refill and undoes tile changes made since the last level start.
      lastTileY = -1;
      lastTileX = -1;
      gameState = 8;
      restoreTiles();
      // Tilesets 0 and 2 play sound 1 and tileset 1 sound 2.
      if ((tilesetId != 0) && (tilesetId != 2))
      {
        if (tilesetId == 1)
        {
          playSound(2);
        }
      }
      else
      {
        playSound(1);
      }
      // The intro task 1 runs only when no checkpoint exists.
      if (!isSaving)
      {
        startTask(1, false);
      }
      setInputDelay(10);
    }
    if ((flags & 0x10) != 0)
    {
      loadLevelEntities(true);
      sprites[28].buildCache(0, 0, -1, -1);
    }
    if ((flags & 0x20) != 0)
    {
      // The first time the transition opens from a wide frame; later it starts from the closed
      // line.
      gotoStage(hasLoaded);
      hasLoaded = true;
      playSound(0);
      setInputDelay(10);
    }
  }

  /**
   * Stores the position in fixed point with the facing and event, then snapshots the actors and
   * removal list.
   */
  static final void saveCheckpoint(int x, int y, boolean facing, int flag)
  {
    Log.logQuint(7, "SaveState(%d, %d, %d, %d, %d)", x, y, facing ? 1 : 0, flag, pendingTaskId);
    saveX = x << 8;
    saveY = y << 8;
    saveFacing = facing;
    savedFlag = flag;
    saveObjects();
  }

  /**
   * A positive count shakes vertically and plays sound 6 from 10 frames up; a negative count
   * shakes horizontally for its absolute value.
   */
  static final void setShakeTicks(int ticks)
  {
    if (ticks > 0)
    {
      shakeTicks = ticks;
      shakeVertical = true;
      if (ticks >= 10)
        playSound(6);
    }
    else
    {
      shakeTicks = -ticks;
      shakeVertical = false;
    }
  }

  /**
   * Moves each particle by its speed and 2 pixels down, wraps it into the 176 pixel square and
   * draws it as 1 or 2 pixels; while paused or disabled they are drawn in place.
   */
  private static void updateParticles()
  {
    int offsetX = 0;
    int offsetY = 0;
    for (int i = 0; i < 80; i++)
    {
      if ((particlesEnabled) && (gameState != 9))
      {
        particleX[i] += particleSpeed[i];
        particleY[i] += 2;
      }
      int px = particleX[i] + offsetX;
      int py = particleY[i] + offsetY;
      while (px < 0)
      {
        px += 176;
      }
      while (px >= 176)
      {
        px -= 176;
      }
      while (py < 0)
      {
        py += 176;
      }
      while (py >= 176)
      {
        py -= 176;
      }
      particleX[i] = px;
      particleY[i] = py;
      screen.setColor(16777215);
      if (particleKind[i] != 0)
        screen.fillRect(px, py, 2, 2);
      else
        screen.fillRect(px, py, 1, 1);
    }
  }

  /**
   * Starts the 80 particles at random positions; nextInt() % 100 can be negative, giving -174 to
   * 174, which updateParticles wraps. Speeds are -10 to -6 and a nonzero kind gives a 2 pixel
   * particle.
   */
  private static void initStars()
  {
    particleX = new int[80];
    particleY = new int[80];
    particleSpeed = new int[80];
    particleKind = new byte[80];
    for (int i = 0; i < 80; i++)
    {
      particleX[i] = random.nextInt() % 100 * 176 / 100;
      particleY[i] = random.nextInt() % 100 * 176 / 100;
      particleSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
      particleKind[i] = (byte)(random.nextInt() % 2);
    }
    particlesEnabled = true;
  }

  /**
   * Runs the current task's bytecode until a wait or the end: operands are little-endian,
   * positions are pixels turned into fixed point, and Wait(3) lets the next instruction run on the
   * fourth frame after it, since this frame counts as one.
   */
  static final void runScript()
  {
    while (true)
    {
      if (waitFrames > 0)
      {
        waitFrames--;
        return;
      }
      if (taskPc >= taskEnd)
      {
        break;
      }
      byte op = taskData[levelIndex][(taskPc++)];
      instrCount++;
      switch (op)
      {
      case 11:
        {
          // Camera targets are negated to match the scroll sign; 0 frames jumps straight there.
          short x = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          short y = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          int frames = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logTriple(2, "Camera.MoveTo(%d, %d, %d);", x, y, frames);
          cameraTargetX = -(x << 8);
          cameraTargetY = -(y << 8);
          if (frames == 0)
          {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
          }
          cameraFrames = frames;
          continue;
        }
      case 21:
        {
          // Operands: slot, one unused byte, type, x, y and one more unused byte; type 6 is
          // created through the other constructor.
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          taskPc++;
          int objType = taskData[levelIndex][(taskPc++)] & 0xFF;
          short x = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          short y = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          taskPc++;
          Log.logQuad(2, "Sprite[%d].New(%d, %d, %d);", slot, objType, x, y);
          if (objType == 6)
          {
            taskSprites[slot] = new Actor(26, objType, x, y, null);
          }
          else
          {
            taskSprites[slot] = new Actor(objType, x, y, 4);
            taskSprites[slot].state = -1;
          }
          // Flag 0x8000000 marks a scripted actor, whose animation updateScene loops.
          taskSprites[slot].flags |= 0x8000000;
          continue;
        }
      case 22:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logValue(2, "Sprite[%d].Delete();", slot);
          taskSprites[slot] = null;
          continue;
        }
      case 23:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int mask = readInt(taskData[levelIndex], taskPc);
          taskPc += 4;
          Log.logPair(2, "Sprite[%d].AddFlags(0x%h);", slot, mask);
          taskSprites[slot].flags |= mask;
          continue;
        }
      case 24:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int mask = readInt(taskData[levelIndex], taskPc);
          taskPc += 4;
          Log.logPair(2, "Sprite[%d].RemoveFlags(0x%h);", slot, mask);
          taskSprites[slot].flags &= ~mask;
          continue;
        }
      case 25:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int module = taskData[levelIndex][(taskPc++)] & 0xFF;
          // 255 stands for -1 in both operands; both -1 returns the actor to its normal animation.
          if (module == 255)
          {
            module = -1;
          }
          int param = taskData[levelIndex][(taskPc++)] & 0xFF;
          if (param == 255)
          {
            param = -1;
          }
          Log.logTriple(2, "Sprite[%d].SetModule(%d, %d);", slot, module, param);
          if ((module < 0) && (param < 0))
          {
            taskSprites[slot].moduleMode = 0;
            continue;
          }
          taskSprites[slot].animId = module;
          taskSprites[slot].moduleParam = param;
          taskSprites[slot].moduleMode = -1;
          continue;
        }
      case 26:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int anim = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logPair(2, "Sprite[%d].SetAnim(%d);", slot, anim);
          taskSprites[slot].setAnim(anim);
          continue;
        }
      case 27:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int anim = taskData[levelIndex][(taskPc++)] & 0xFF;
          // The third operand is read only for the log.
          Log.logTriple(2, "Sprite[%d].SetAnimEx(%d, %d);", slot, anim, taskData[levelIndex][(taskPc++)] & 0xFF);
          taskSprites[slot].setAnim(anim);
          continue;
        }
      case 29:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logValue(2, "Sprite[%d].ApplyAnimOff();", slot);
          taskSprites[slot].applyFrameOffset();
          continue;
        }
      case 30:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          short x = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          short y = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          Log.logTriple(2, "Sprite[%d].SetPos(%d, %d);", slot, x, y);
          taskSprites[slot].posX = x << 8;
          taskSprites[slot].posY = y << 8;
          continue;
        }
      case 31:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          short vx = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          short vy = readShort(taskData[levelIndex], taskPc);
          taskPc += 2;
          Log.logTriple(2, "Sprite[%d].SetSpeed(%d, %d);", slot, vx, vy);
          // Type 20 keeps its speed in params 0 and 1, other actors in params 1 and 2.
          if (taskSprites[slot].type == 20)
          {
            if (taskSprites[slot].params == null)
            {
              taskSprites[slot].params = new int[2];
            }
            taskSprites[slot].params[0] = vx << 8;
            taskSprites[slot].params[1] = vy << 8;
            continue;
          }
          taskSprites[slot].params[1] = vx << 8;
          taskSprites[slot].params[2] = vy << 8;
          continue;
        }
      case 33:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int palette = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logPair(2, "Sprite[%d].SetPalette(%d);", slot, palette);
          taskSprites[slot].palette = palette;
          continue;
        }
      case 34:
        {
          int slot = taskData[levelIndex][(taskPc++)] & 0xFF;
          int objectId = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logPair(2, "Sprite[%d].SetObject(%d);", slot, objectId);
          // Puts an existing level object into the slot, or null if none has that variant.
          taskSprites[slot] = findObjectById(objectId);
          continue;
        }
      case 42:
        {
          int frames = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logValue(2, "Wait(%d);", frames);
          waitFrames = frames;
          continue;
        }
      case 43:
        {
          int eventId = taskData[levelIndex][(taskPc++)] & 0xFF;
          int arg = taskData[levelIndex][(taskPc++)] & 0xFF;
          Log.logPair(2, "Event(%d, %d);", eventId, arg);
          triggerEvent(eventId, arg);
          continue;
        }
      default:
        // An unknown opcode is logged and its next byte is read as the next opcode.
        Log.logTriple(2, "ERROR !!! (Instr: %d,  OpCodePos: %d / %d)", instrCount, taskPc, taskEnd);
        continue;
      }
    }
    // A looped task starts over from its first instruction; otherwise the task stops.
    if (taskLooped)
    {
      taskPc = taskStart;
      instrCount = 0;
      waitFrames = 0;
      Log.logMessage(2, "LOOOOOOOOOOOP");
    }
    else
    {
      stopTask();
      Log.logValue(2, "Normal End - %d", taskEnd);
    }
  }

  /**
   * Finds task taskId in the map's task data: each task is a 2-byte length L, then when L is
   * positive a 2-byte finally offset and L bytes. If task 0 has L = 10 at offset 1, task 1's
   * header is at 15.
   */
  static final void prepareTask(int taskId)
  {
    taskPos = 0;
    taskStart = 1;
    taskEnd = readShort(taskData[levelIndex], 1);
    // skip the preceding tasks
    while (taskPos < taskId)
    {
      taskPos++;
      if (taskEnd > 0)
        taskStart += 4 + taskEnd;
      else
        taskStart += 2;
      taskEnd = readShort(taskData[levelIndex], taskStart);
    }
    taskStart += 2;
    Log.logValue(2, "TaskLength:           %d bytes", taskEnd);
    if (taskEnd > 0)
    {
      taskFinallyOffset = readShort(taskData[levelIndex], taskStart);
      taskStart += 2;
      Log.logValue(2, "TaskFinnalyOffset:    %d bytes", taskFinallyOffset);
      // The finally offset is relative to the task start; a negative one means the task has no
      // final sequence.
      if (taskFinallyOffset >= 0)
      {
        taskFinallyOffset += taskStart;
      }
    }
    taskEnd += taskStart;
    taskPc = taskStart;
    instrCount = 0;
    waitFrames = 0;
    // The script camera starts at the current scroll rounded to a whole pixel.
    cameraX = scrollX & ~0xFF;
    cameraY = scrollY & ~0xFF;
    cameraTargetX = 0;
    cameraTargetY = 0;
    cameraFrames = 0;
    hintText = -1;
    hintIcon = 255;
    taskSprites = new Actor[256];
  }

  /**
   * True once every instruction has run and no wait remains.
   */
  static final boolean isTaskDone()
  {
    return (taskPc == taskEnd) && (waitFrames == 0);
  }

  /**
   * Animates the letterbox bars and redraws them when dirty: while taskWait is 12 or more they
   * close, (24 - taskWait) * 10 pixels each, up to 110; below 12 they open to 16 pixels at the top
   * and 92 at the bottom.
   */
  private static final void drawLetterbox()
  {
    setScreenClip(0, 0, 176, 220);
    int topHeight = 16;
    int bottomHeight = 92;
    if (taskWait > 1)
    {
      if (gameState != 9)
      {
        taskWait -= 2;
      }
      // taskWait 23 gives 10, 13 gives 110, 11 gives 130 cut to 110, and 3 gives a 50 pixel top
      // bar and a 92 pixel bottom bar.
      int size = (taskWait >= 12 ? 24 - taskWait : taskWait + 2) * 10;
      if (size > 110)
      {
        size = 110;
      }
      if (taskWait >= 12)
      {
        topHeight = size;
        bottomHeight = size;
      }
      else
      {
        if (size > topHeight)
        {
          topHeight = size;
        }
        if (size > bottomHeight)
        {
          bottomHeight = size;
        }
      }
      dirtyFlags |= 0xF;
    }
    else if (taskWait == 1)
    {
      dirtyFlags |= 0xF;
      taskWait = 0;
    }
    if ((dirtyFlags & 0x1) != 0)
    {
      dirtyFlags &= ~1;
      screen.setColor(-16777216);
      screen.fillRect(0, 0, 176, 0 + topHeight);
      screen.setColor(-8076544);
      screen.drawLine(0, 0 + topHeight - 1, 175, 0 + topHeight - 1);
      // Once the bars have settled, the top bar shows speech string 21.
      if (taskWait == 0)
      {
        fontSprite.setPalette(0);
        fontSprite.drawString(screen, getString(1, 21), 88, 2, 17);
      }
    }
    if ((dirtyFlags & 0x2) != 0)
    {
      dirtyFlags &= ~2;
      screen.setColor(-16777216);
      screen.fillRect(0, 220 - bottomHeight, 176, bottomHeight);
      screen.setColor(-8076544);
      screen.drawLine(0, 220 - bottomHeight, 175, 220 - bottomHeight);
      drawHintBar();
      drawSoftKeys(screen, 50, 39);
    }
  }

  /**
   * Shows the hint in the bottom bar: with a portrait the text wraps in a box beside it, without
   * one it is centred; nothing is drawn while paused.
   */
  private static final void drawHintBar()
  {
    if (gameState == 9)
    {
      return;
    }
    if (hintText != -1)
    {
      fontSprite.setPalette(0);
      if (hintIcon < 255)
      {
        screen.setColor(-8076544);
        screen.drawRect(11, 158, 25, 31);
        sprites[27].paintFrame(screen, hintIcon, 12, 159, 0, 0, 0);
        fontSprite.drawTextBox(screen, getString(3, hintText), 48, 174, 122, 6);
      }
      else
      {
        fontSprite.drawText(screen, getString(3, hintText), 88, 174, 3);
      }
    }
  }

  /**
   * Draws, while the bars are open, the objects whose type has bit 0x800000 and all scripted
   * actors in view.
   */
  private static void drawActors()
  {
    if (taskWait >= 12)
    {
      return;
    }
    for (int i = 0; i < objectCount; i++)
    {
      if (((objects[i].type & 0x800000) != 0) && (objects[i].isInView(2)))
      {
        objects[i].paint(screen);
      }
    }
    for (int i = 0; i < 256; i++)
    {
      if ((taskSprites[i] != null) && (taskSprites[i].isInView(2)))
      {
        taskSprites[i].paint(screen);
      }
    }
  }

  /**
   * A looped task shows no letterbox; others start the closing bars at 25, except task 1, which
   * starts with them closed and updates the scene once.
   */
  static final void startTask(int taskId, boolean looped)
  {
    Log.logValue(2, "StartTask(%d)...", taskId);
    inTask = true;
    if (looped)
    {
      taskLooped = true;
      taskWait = 0;
    }
    else
    {
      taskLooped = false;
      taskWait = 25;
    }
    shadeSpeed = 0;
    shadeLeft = 0;
    topShade = 0;
    messageIcon = -1;
    prepareTask(taskId);
    dirtyFlags = -1;
    if (taskId == 1)
    {
      taskWait = 11;
      updateScene();
    }
  }

  /**
   * Ends the task, hands control back to the main actor unless it is in state 13 and is not the
   * player, snaps the scroll to the gameplay target and forces a back buffer refill.
   */
  static final void stopTask()
  {
    if (!inTask)
    {
      return;
    }
    Log.logMessage(2, "StopTask()...");
    inTask = false;
    taskLooped = false;
    dirtyFlags |= 0xFFFF0000;
    if ((mainActor != null) && ((mainActor == Actor.player) || (mainActor.state != 13)))
    {
      // Clears flags 0x400 and 0x800, which also drop the camera offsets they add in
      // updateCameraTarget.
      mainActor.flags &= ~0xC00;
      mainActor.state = 4;
      mainActor.palette = 0;
      updateCameraTarget();
      setInputDelay(5);
    }
    taskSprites = null;
    Actor.releasePool();
    scrollX = targetX;
    scrollY = targetY;
    lastTileX = -1;
    lastTileY = -1;
    shakeTicks = 0;
  }

  /**
   * One frame of a task: handles skipping and pausing, eases the script camera, animates scripted
   * actors and then runs the script.
   */
  private static final void updateScene()
  {
    if (taskWait >= 12)
    {
      return;
    }
    if ((taskWait == 0) && (hintTimer > 0))
    {
      hintTimer--;
      if (hintTimer == 0)
      {
        hintText = -1;
        dirtyFlags |= 2;
      }
    }
    // Skip and pause are possible only in non-looped tasks that have run past their first
    // instruction.
    if ((!taskLooped) && (taskPc > taskStart))
    {
      // Holding the key for -5 or '5' ends a task without a final sequence, or jumps once to its
      // final sequence; the test stops repeated jumps after the sequence has begun.
      if ((keyHeld & 0x4020) != 0)
      {
        Log.logMessage(2, "Skiped By User");
        if (taskFinallyOffset < 0)
        {
          stopTask();
          return;
        }
        if (taskPc <= taskFinallyOffset)
        {
          Log.logMessage(2, "Execute Final Sequence");
          taskPc = taskFinallyOffset;
          waitFrames = 0;
        }
      }
      else if ((keyPressed & 0x8000) != 0)
      {
        playSound(-1);
        pushState();
        gameState = 9;
        setMenu(3, 1);
        stateTick = -1;
        return;
      }
    }
    if (cameraFrames > 0)
    {
      // Moves a 1/frames part of the remaining distance: from 0 to -1024 over 4 frames it passes
      // -256, -512 and -768 and ends on -1024.
      cameraX = ((cameraFrames - 1) * cameraX + cameraTargetX) / cameraFrames;
      cameraY = ((cameraFrames - 1) * cameraY + cameraTargetY) / cameraFrames;
      cameraFrames--;
    }
    for (int i = 0; i < objectCount; i++)
    {
      if (((objects[i].type & 0x800000) != 0) && (objects[i].isInView(2)))
      {
        objects[i].advanceFrame();
      }
    }
    for (int i = 0; i < 256; i++)
    {
      Actor actor = taskSprites[i];
      if (actor != null)
      {
        // A scripted actor with its normal animation restarts it at its end, keeping the offset
        // the animation moved it by.
        if (((actor.flags & 0x8000000) != 0) && (actor.moduleMode >= 0) && (actor.isAtFrameEnd()))
        {
          actor.applyFrameOffset();
          actor.actionStep = 0;
          actor.frame = 0;
        }
        actor.updateVisibility();
        // Flag 0x20000000 freezes an actor; the main actor and the rival are animated but not
        // ticked here.
        if ((actor.flags & 0x20000000) == 0)
        {
          if (((actor.isInView(2)) && (actor != mainActor) && (actor != Actor.rival)) || (actor.type == 557090))
          {
            actor.tick2();
          }
          actor.advanceFrame();
        }
      }
    }
    runScript();
  }

  /**
   * Handles script and actor events: 1 to 3 set the hint, 100 to 199 are sent to the objects with
   * that variant, and the 200s control sound, death, messages, tasks, level changes, shake,
   * camera, challenges and spawns.
   */
  static final void triggerEvent(int eventId, int arg)
  {
    Log.logPair(4, "TriggerEvent(%d, %d)...", eventId, arg);
    if (eventId == 1)
    {
      hintIcon = arg;
      dirtyFlags |= 2;
    }
    else if (eventId == 2)
    {
      hintTimer = arg;
    }
    else if (eventId == 3)
    {
      hintText = arg;
      dirtyFlags |= 2;
    }
    else if ((eventId >= 100) && (eventId <= 199))
    {
      for (int i = 0; i < objectCount; i++)
      {
        if (objects[i].variant == eventId)
          objects[i].receiveMessage(arg);
      }
    }
    else if (eventId == 250)
    {
      playSound(arg);
    }
    else if (eventId == 249)
    {
      // Arg 100 kills the main actor, 0 starts script phase 1, and any other value shows that
      // message.
      if (arg == 100)
      {
        mainActor.takeDamage(1000, 1);
      }
      else if (arg == 0)
      {
        scriptPhase = 1;
      }
      else
      {
        scriptPhase = 2;
        showMessage(1, arg);
      }
    }
    else if (eventId == 248)
    {
      // Starts phase 1 only when the main actor has died during normal play.
      if ((scriptPhase == 0) && (mainActor != null) && (mainActor.health <= 0))
      {
        scriptPhase = 1;
      }
    }
    else if (eventId == 251)
    {
      startTask(arg, false);
    }
    else if (eventId == 255)
    {
      changeScreen(arg);
    }
    else if (eventId == 253)
    {
      setShakeTicks(arg);
    }
    else if (eventId == 254)
    {
      if (arg == 1)
        updateCameraTarget();
      cameraLocked = arg == 1;
    }
    else if (eventId == 200)
    {
      pendingTaskId = arg;
      Actor.difficulty = 0;
      // Challenge 4 is timed: a 30 second countdown followed by 4 frames of blinking.
      if (pendingTaskId == 4)
        setMeterMode(3, 4);
    }
    else if (eventId == 201)
    {
      if ((pendingTaskId == 1) || (pendingTaskId == 2) || (pendingTaskId == 3))
      {
        Actor.rival.state = 4;
      }
      pendingTaskId = -1;
      meterCount = -1;
    }
    else if (eventId == 203)
    {
      showMessage(2, arg);
    }
    else if (eventId == 204)
    {
      // 255 cancels a pending spawn; other values reset the counter and wait for the flagged
      // actors to go.
      if (arg == 255)
      {
        eventDelay = -1;
        pendingSpawnId = -1;
      }
      else
      {
        Actor.difficulty = 0;
        pendingSpawnId = arg;
      }
    }
    else if (eventId == 205)
    {
      // Starts the dial game with six rounds and puts the main actor into state 13.
      setTarget(2, -1);
      setMeterMode(1, 6);
      mainActor.state = 13;
      mainActor.palette = 4;
      mainActor.timer = 20;
      mainActor.setAnim(56);
    }
    else if (eventId == 230)
    {
      particlesEnabled = arg == 1;
    }
    else if (eventId == 232)
    {
      removeObject(Actor.hintSprite);
      Actor.hintSprite = null;
    }
  }

  /**
   * Pops pairs in reverse order, so a tile changed twice ends with the flags it had before the
   * first change.
   */
  private static final void restoreTiles()
  {
    while (undoTop >= 0)
    {
      short offset = undoStack[(undoTop--)];
      tileFlags[levelIndex][offset] = (byte)undoStack[(undoTop--)];
    }
  }

  /**
   * Ticks each object that is not removed and is in view or flagged 0x40000000, then compacts the
   * list in order.
   */
  private static void updateActors()
  {
    // Flag 0 stays set only if no object was ticked this frame, flag 1 only if no projectile was.
    StatePool.setFlag(0);
    StatePool.setFlag(1);
    for (int i = 0; i < objectCount; i++)
    {
      if (((objects[i].flags & 0x1000) == 0) && (((objects[i].flags & 0x40000000) != 0) || (objects[i].isInView(1))))
      {
        StatePool.clearFlag(0);
        if ((objects[i].type & 0x80000) != 0)
        {
          StatePool.clearFlag(1);
        }
        objects[i].tick2();
      }
    }
    // compact the list, dropping removed objects
    int writeIndex = 0;
    for (int i = 0; i < objectCount; i++)
    {
      if ((objects[i].flags & 0x1000) != 0)
      {
        objects[i] = null;
      }
      else
      {
        if (writeIndex != i)
        {
          objects[writeIndex] = objects[i];
          objects[i] = null;
        }
        writeIndex++;
      }
    }
    objectCount = writeIndex;
  }

  /**
   * Advances animations for the same objects updateActors ticks.
   */
  private static void tickActors()
  {
    for (int i = 0; i < objectCount; i++)
    {
      if (((objects[i].flags & 0x40000000) != 0) || (objects[i].isInView(1)))
      {
        objects[i].advanceFrame();
      }
    }
  }

  /**
   * Sets the scroll target from the main actor, unless the camera is locked; all offsets are in
   * fixed point, so 14848 places the actor 58 pixels from the view's left edge, 29952 at 117 and
   * 22528 at the centre, 88.
   */
  private static final void updateCameraTarget()
  {
    Actor actor = mainActor;
    if (smoothScroll)
    {
      if (cameraLocked)
      {
        return;
      }
      boolean climbing = actor.animId == 17;
      if (actor.state == 16)
      {
        // State 16 centres on the actor's target instead.
        int[] bounds = actor.target.getHitBox();
        targetX = -(bounds[0] + bounds[2]) / 2 + ((actor.flags & 0x1) == 0 ? 14848 : 29952);
        targetY = -(bounds[1] + bounds[3]) / 2 + 8960;
      }
      else if ((shadeLeft <= 0) && (actor.state != 13) && (!climbing))
      {
        boolean ahead = ((actor.flags & 0x1) == 0) ^ (actor.state == 10);
        if (climbing)
        {
          targetX = -actor.posX + (ahead ? 8960 : 35840);
        }
        else if ((actor.state != 15) && (actor.animId != 77) && (actor.animId != 76) && (actor.animId != 80) && (actor.animId != 79))
        {
          targetX = -actor.posX + (ahead ? 14848 : 29952);
        }
        else
        {
          int[] bounds = actor.getHitBox();
          targetX = -(bounds[0] + bounds[2]) / 2 + 22528;
        }
        // The actor is placed 132 pixels from the top by default and with flag 0x400, 58 with flag
        // 0x800, and 88 in states 9 and 10.
        targetY = -actor.posY;
        if ((actor.flags & 0x400) != 0)
        {
          targetY += 33792;
        }
        else if ((actor.flags & 0x800) != 0)
        {
          targetY += 14848;
        }
        else if ((actor.state != 10) && (actor.state != 9))
        {
          targetY = -actor.posY + 33792;
        }
        else
        {
          targetY += 22528;
        }
      }
      else
      {
        int[] bounds = actor.getHitBox();
        targetX = -(bounds[0] + bounds[2]) / 2 + 22528;
        targetY = -(bounds[1] + bounds[3]) / 2 + (clipH / 2 << 8);
      }
      // Climbing or a params[18] value above 4 eases the view up to 48 pixels sideways over six
      // frames; the count starts again when the direction changes.
      if (((actor.params[18] > 4) || (climbing)) && (shadeLeft == 0))
      {
        if ((climbing) && ((actor.flags & 0x1) != 0))
          leftSteps++;
        else
          leftSteps = 0;
        if ((climbing) && ((actor.flags & 0x1) == 0))
          rightSteps++;
        else
          rightSteps = 0;
        targetX += (leftSteps < 6 ? 12288 * leftSteps / 6 : 12288);
        targetX -= (rightSteps < 6 ? 12288 * rightSteps / 6 : 12288);
      }
    }
    else
    {
      // screen-by-screen camera
      int[] bounds = actor.getHitBox();
      // Screen by screen: the target snaps to multiples of 176 pixels (45056 in fixed point); posX
      // 200 pixels gives -51200, and -51200 % 45056 is -6144, so the target is -45056, the second
      // screen.
      int x = actor.posX;
      int y = bounds[1] + bounds[3] >> 1;
      targetX = -x;
      targetX -= targetX % 45056;
      targetY = -y;
      targetY -= targetY % 45056;
    }
  }

  /**
   * Closes any stream and forgets the library, so later reads return null until another is opened.
   */
  private static final void closeLibrary()
  {
    if (libStream != null)
    {
      try
      {
        libStream.close();
        libStream = null;
      }
      catch (Exception e)
      {
        Log.logException(e, "Lib_Close()");
      }
    }
    libName = null;
    libOffsets = null;
    libCache = (byte[][])null;
    libraryCount = 0;
    System.gc();
  }

  /**
   * Drops one cached entry; it has no effect for a library read in order.
   */
  private static final void freeResource(int id)
  {
    if ((id >= 0) && (id < libraryCount - 1) && (libCache != null))
    {
      libCache[id] = null;
      return;
    }
  }

  /**
   * Returns entry id of the open library, unpacked when packed; an id out of range, an empty entry
   * or an entry already passed in a library read in order gives null.
   */
  public static final byte[] readResource(int id, boolean trim)
  {
    byte[] data = null;
    if ((id >= 0) && (id < libraryCount - 1))
    {
      // Entry id spans offsets[id] to offsets[id + 1], so ids run from 0 to libraryCount - 2.
      int size = libOffsets[(id + 1)] - libOffsets[id];
      if (size == 0)
      {
        return null;
      }
      if (libCache == null)
      {
        // streamed library: entries can only be read in ascending order
        try
        {
          // A stream cannot go back, so entries must be requested in ascending order.
          if (id < loadedUpTo)
          {
            return null;
          }
          int skip = libOffsets[id] - libOffsets[loadedUpTo];
          while (skip > 0)
          {
            long skipped = libStream.skip(skip);
            // skip may return 0 before the end of the stream, so one byte is read instead; the end
            // of the stream stops skipping.
            if (skipped <= 0)
            {
              if (libStream.read() < 0)
                break;
              skipped = 1;
            }
            skip -= skipped;
          }
          data = new byte[size];
          readFully(libStream, data);
          loadedUpTo = id + 1;
        }
        catch (Exception e)
        {
          Log.logExceptionCode(e, "Lib_GetData(%d) - ", libName, id);
        }
        System.gc();
      }
      else
      {
        data = libCache[id];
      }
      if (AnimTable.isPacked(data))
      {
        data = AnimTable.unpack(data);
        // Trimmed reads copy only AnimTable.unpackedLength bytes into an array of their own.
        if (trim)
        {
          byte[] copy = new byte[AnimTable.unpackedLength];
          System.arraycopy(data, 0, copy, 0, AnimTable.unpackedLength);
          return copy;
        }
        // In a cached library the unpacked data replaces the packed entry, so later reads skip
        // unpacking.
        if (libCache != null)
        {
          libCache[id] = data;
          System.gc();
        }
      }
      return data;
    }
    return null;
  }

  /**
   * Stops early at the end of the stream, leaving the rest of buf as zeros.
   */
  private static void readFully(InputStream in, byte[] buf) throws IOException
  {
    int off = 0;
    while (off < buf.length)
    {
      int n = in.read(buf, off, buf.length - off);
      if (n < 0)
        return;
      off += n;
    }
  }

  /**
   * Reads the header, a 2-byte little-endian count and then that many 4-byte little-endian
   * offsets; with cacheAll every entry is read and the stream closed, otherwise entries are read
   * on demand in order.
   */
  private static final void openLibrary(String path, boolean cacheAll)
  {
    closeLibrary();
    libName = path;
    try
    {
      libStream = GameCanvas.class.getResourceAsStream(path);
      libraryCount = libStream.read() & 0xFF;
      libraryCount += (libStream.read() & 0xFF) << 8;
      libOffsets = new int[libraryCount];
      for (int i = 0; i < libraryCount; i++)
      {
        libOffsets[i] = libStream.read() & 0xFF;
        libOffsets[i] += (libStream.read() & 0xFF) << 8;
        libOffsets[i] += (libStream.read() & 0xFF) << 16;
        libOffsets[i] += (libStream.read() & 0xFF) << 24;
      }
      if (cacheAll)
      {
        libCache = new byte[libraryCount][];
        // Entries lie back to back, so they are read one after another without skipping.
        for (int i = 0; i < libraryCount - 1; i++)
        {
          int size = libOffsets[(i + 1)] - libOffsets[i];
          if (size > 0)
          {
            libCache[i] = new byte[size];
            readFully(libStream, libCache[i]);
          }
        }
        libStream.close();
        libStream = null;
        System.gc();
      }
      else
      {
        // The stream now sits at the data of entry 0.
        loadedUpTo = 0;
      }
    }
    catch (Exception e)
    {
      Log.logExceptionDetail(e, "Lib_Open() - ", path);
    }
    System.gc();
  }

  /**
   * Advances loading by one step per frame, drawing the progress bar: 1 saves, 2 unloads, 3 to 13
   * load sprites, 14 and 15 the maps, 26 to 29 the level, 30 creates actors, and 31 finishes.
   */
  private static void updateLoading()
  {
    if ((isNewGame) && (loadStep == 0))
    {
      closeTime = System.currentTimeMillis();
    }
    if (stateTick <= 0)
    {
      frameFlags = 0;
      setScreenClip(0, 0, 176, 220);
      screen.setColor(0);
      screen.fillRect(0, 0, 176, 220);
      if (loadingIcon != null)
      {
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 220);
        loadingIcon.paintFrame(screen, 0, 88, 110, 0, 0, 0);
      }
      else if (isNewGame)
      {
        if (isNewGame)
        {
          needsRedraw = true;
        }
        fontSprite.setPalette(0);
        fontSprite.drawText(screen, getString(1, 39 + selectedLevel), 88, 78, 3);
      }
      else
      {
        drawGradientFrame(108, 112);
      }
      screen.setColor(4337419);
      screen.drawRect(56, 200, 64, 6);
      screen.drawRect(58, 202, 60, 2);
      stateTick = 1;
    }
    fontSprite.setPalette(0);
    fontSprite.drawString(screen, getString(1, 20), 88, 198, 33);
    // The bar is 60 pixels at step 31, so step 15 draws 29.
    int progress = 60 * loadStep / 31;
    screen.setColor(9204786);
    screen.fillRect(58, 202, progress, 2);
    if (loadStep != 0)
    {
      if (loadStep == 1)
      {
        stopSound();
        Log.logNote("Sound_Stop()...");
        Log.logNote("RecordStore(true)...");
        if (isNewGame)
        {
          if ((hasDisplay) && (needsRedraw))
          {
            resetSounds();
            reserveSound(selectedLevel);
            needsRedraw = false;
          }
          lastLevel = selectedLevel;
          loadSaveData(true);
        }
        System.gc();
      }
      else if (loadStep == 2)
      {
        Log.logValue(0, "*** LoadingLevel_Update(%d)...", selectedLevel);
        Log.logNote("Level_ResetStart...");
        System.gc();
        unloadLevel();
        Log.logNote("Level_ResetStart2...");
      }
      else if ((loadStep >= 3) && (loadStep <= 25))
      {
        // Sprites and maps stay in memory after the first load, so these steps do nothing later.
        if (!hasLoaded)
        {
          if (loadStep >= 14)
            loadMapStep(loadStep - 14);
          else
            loadSprites(loadStep - 3);
        }
      }
      else if ((loadStep >= 26) && (loadStep <= 29))
      {
        System.gc();
        // the same level is still in memory
        if ((loadStep == 26) && (levelIndex != -1) && (levelIndex == selectedLevel))
        {
          loadStep = 29;
        }
        else
        {
          loadLevelStep(selectedLevel, loadStep);
        }
      }
      else
      {
        if (loadStep != 30)
        {
          if (isNewGame)
          {
            // A new game stays on this step until 4 s after loading began, then shows the title
            // card.
            if (closeTime + 4000L > System.currentTimeMillis())
            {
              return;
            }
            setInputDelay(5);
            stateTick = 0;
            gameState = 7;
          }
          else
          {
            loadingIcon = null;
            // The menu stage is shown through handleLoadFlags bit 0x20.
            handleLoadFlags(32);
          }
          System.gc();
          Log.logValue(0, "*** ...LoadingLevel_Update(%d)", selectedLevel);
          return;
        }
        if (tilesetId == 2)
          initStars();
        // A new game creates all actors; the menu stage only the keys-only ones.
        if (isNewGame)
          handleLoadFlags(2);
        else
          handleLoadFlags(16);
      }
    }
    loadStep++;
  }

  /**
   * Fills 8 bands of 20 lines, each with two insets: the band's base of i * 20, a random 0 to 49,
   * and (j - 10) squared, which rounds the band's ends.
   */
  private static void initFadeLines()
  {
    int index = 0;
    for (int i = 0; i < 8; i++)
    {
      for (int j = 0; j < 20; j++)
      {
        int displacement = j - 10;
        if (displacement < 0)
        {
          displacement = -displacement;
        }
        int curve = displacement * displacement;
        fadeLines[(index++)] = Math.abs(random.nextInt() % 50) + i * 20 + curve;
        fadeLines[(index++)] = Math.abs(random.nextInt() % 50) + i * 20 + curve;
      }
    }
  }

  /**
   * Draws the first count bands, each with its own colour; spread shrinks both insets by 10 pixels
   * per unit, and lines with no length left are skipped.
   */
  private static void drawFadeLines(int count, int spread)
  {
    int index = 0;
    for (int i = 0; i < count; i++)
    {
      screen.setColor(fadeColors[i]);
      for (int j = 0; j < 20; j++)
      {
        int startX = fadeLines[(index++)] - spread * 10;
        int endX = 176 - fadeLines[(index++)] + spread * 10;
        if (startX < endX)
          screen.drawLine(startX, 100 + j, endX, 100 + j);
      }
    }
  }

  /**
   * Uses fadeStep from waitFor: frame 10 clears the screen and makes new lines, 11 to 14 grow the
   * bands from 2 to 8 while their spread falls, 15 to 18 redraw 2 to 8 bands with growing spread,
   * and from 19 the fade sprite is drawn.
   */
  private static void drawFade()
  {
    if ((fadeStep == 10) || (stateTick == 0))
    {
      screen.setColor(0);
      screen.fillRect(0, 0, 176, 220);
      stateTick++;
    }
    if (fadeStep == 10)
    {
      initFadeLines();
    }
    if ((fadeStep >= 11) && (fadeStep <= 19))
    {
      screen.setColor(0);
      screen.fillRect(0, 90, 176, 40);
    }
    if ((fadeStep >= 11) && (fadeStep <= 14))
    {
      int count = (fadeStep - 10) * 2;
      drawFadeLines(count, 2 * (9 - count));
    }
    if ((fadeStep >= 15) && (fadeStep <= 18))
    {
      int count = (fadeStep - 14) * 2;
      drawFadeLines(count, count);
    }
    if ((fadeStep >= 19) && (fadeSprite != null))
    {
      fadeSprite.paintFrame(screen, 0, 88, 110, 0, 0, 0);
    }
  }

  /**
   * Reads four bytes at off as a little-endian int.
   */
  static final int readInt(byte[] t, int off)
  {
    return (t[(off++)] & 0xFF) | (t[(off++)] & 0xFF) << 8 | (t[(off++)] & 0xFF) << 16 | (t[(off++)] & 0xFF) << 24;
  }

  /**
   * Reads two bytes at off as a little-endian short, so 0xFF 0xFF gives -1.
   */
  static final short readShort(byte[] t, int off)
  {
    return (short)((t[(off++)] & 0xFF) | (t[(off++)] & 0xFF) << 8);
  }

  /**
   * Selects a menu row, counts its visible choices and moves the highlight forward, wrapping, to
   * the first visible one; with no visible choice menuIndex is left as given.
   */
  private static void setMenu(int group, int index)
  {
    menuGroup = group;
    menuIndex = index;
    menuItems = menuTable[group];
    menuCount = 0;
    // the level menu only shows unlocked levels
    if (group == 1)
    {
      // Changes the shared menuTable row: with unlockedLevel 2, choices 1 to 3 (levels 0 to 2) are
      // shown and the rest hidden.
      for (int i = 1; i <= menuItems.length - 3; i++)
      {
        if (i <= unlockedLevel + 1)
          menuItems[i] &= ~0x20000;
        else
          menuItems[i] |= 0x20000;
      }
    }
    for (int i = 1; i <= menuItems.length - 3; i++)
    {
      if ((menuItems[i] & 0x20000) == 0)
      {
        menuCount++;
      }
    }
    if (menuCount > 0)
    {
      while ((menuItems[menuIndex] & 0x20000) != 0)
      {
        menuIndex++;
        if (menuIndex > menuItems.length - 3)
          menuIndex = 1;
      }
    }
    slideSteps = 0;
    slideDir = 0;
    menuAnim = 0;
    menuTarget = -1;
    arrowLeftX = 38;
    arrowRightX = 143;
  }

  /**
   * Keeps the current label for the arrow animation and saves the state so the submenu can return
   * to this entry.
   */
  private static void openSubMenu(int group)
  {
    menuPrevItem = menuItems[menuIndex] & 0xFFFF;
    pushState();
    setMenu(group, 1);
    menuAnim = -7;
  }

  /**
   * Runs a menu command; only the low 16 bits select the command, and locked ids do nothing.
   */
  private static void runCommand(int command)
  {
    if (isLocked(command))
    {
      return;
    }
    int id = command & 0xFFFF;
    switch (id)
    {
    case 1:
      // Continues at the last level through its level command.
      runCommand(11 + lastLevel);
      break;
    case 2:
      // With nothing unlocked, level 0 starts at once instead of the level list.
      if (unlockedLevel == 0)
      {
        runCommand(11);
        break;
      }
      openSubMenu(1);
      break;
    case 3:
      gameState = 14;
      stopSound();
      break;
    case 4:
      stopSound();
      openGameUrl();
      break;
    case 5:
      openSubMenu(2);
      break;
    case 7:
      pushState();
      gameState = 12;
      break;
    case 8:
      openTextScreen(25, 5);
      break;
    case 9:
      openTextScreen(30, 9);
      break;
    case 10:
      // From the main menu the application ends; elsewhere it ends with cMIDlet.running cleared.
      if (gameState == 5)
      {
        AppController.instance.destroy(false);
        break;
      }
      cMIDlet.running = false;
      AppController.instance.destroy(true);
      break;
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
      pushState();
      // Commands 11 to 21 load levels 0 to 10 as a new game.
      selectedLevel = id - 11;
      loadedLevel = -1;
      gameState = 6;
      loadStep = 0;
      stateTick = 0;
      isNewGame = true;
      break;
    case 22:
      soundOn = !soundOn;
      if (!soundOn)
        stopSound();
      else if (gameState == 5)
        playSound(0);
      stateTick = 0;
      break;
    case 24:
      hintsOn = !hintsOn;
      loadSaveData(true);
      stateTick = 0;
      if (!hintsOn)
      {
        clearTarget();
      }
      break;
    case 26:
      setInputDelay(2);
      popState();
      dirtyFlags = -1;
      break;
    case 27:
      popState();
      handleLoadFlags(11);
      break;
    case 28:
      openSubMenu(6);
      break;
    case 30:
      gameState = 0;
      break;
    // Back: while paused this resumes play; otherwise it falls through and returns to the previous
    // menu with the arrow animation.
    case 38:
      if (gameState == 9)
      {
        runCommand(26);
        return;
      }
    case 31:
    case 34:
      menuPrevItem = menuItems[menuIndex] & 0xFFFF;
      popState();
      stateTick = -1;
      menuAnim = -7;
      break;
    case 36:
    case 37:
      // 36 turns sound on and 37 off; both then continue into command 33 and go to the menu stage.
      soundOn = id == 36;
    case 33:
      resetLevel();
      break;
    case 39:
      // Runs the highlighted choice's command.
      if (menuCount > 0)
      {
        runCommand(menuItems[menuIndex]);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Sets the hide bit on the first choice of the main menu row.
   */
  private static void hideContinue()
  {
    menuTable[0][1] |= 0x20000;
  }

  /**
   * Toggle labels use string id when the setting is on and id + 1 when off; command 2 uses string
   * 2 when nothing is unlocked and string 0 otherwise.
   */
  private static String getMenuLabel(int id)
  {
    if (id == 22)
    {
      return getString(0, soundOn ? id : id + 1);
    }
    if (id == 24)
    {
      return getString(0, hintsOn ? id : id + 1);
    }
    if (id == 2)
    {
      return getString(0, unlockedLevel == 0 ? 2 : 0);
    }
    return getString(0, id);
  }

  /**
   * Lists the visible choices 16 pixels apart around centerY, below the title and its gradient
   * line when the row has one; locked choices use palette 3.
   */
  private static void drawMenu(Graphics g, int centerX, int centerY)
  {
    setClipOn(g, 0, 0, 176, 220);
    int height = menuCount * 16;
    int y = centerY - height / 2;
    if ((menuItems[0] & 0xFFFF) != 50)
    {
      height += 20;
      y += 10;
      fontSprite.setPalette(0);
      fontSprite.drawString(g, getMenuLabel(menuItems[0] & 0xFFFF), centerX, y - 20, 17);
      drawGradientLine(g, 90, y - 4, 60);
    }
    y -= 13;
    fontSprite.setPalette(0);
    int line = 1;
    for (int i = 1; i <= menuItems.length - 3; i++)
    {
      int item = menuItems[i];
      if ((item & 0x20000) == 0)
      {
        if (isLocked(item & 0xFFFF))
          fontSprite.setPalette(3);
        else
          fontSprite.setPalette(0);
        fontSprite.drawString(g, getMenuLabel(item & 0xFFFF), centerX, y + line * 16, 17);
        line++;
      }
    }
  }

  /**
   * Redraws the highlighted label blinking with palette 1 for four of every eight frames; its line
   * number counts only visible choices before it.
   */
  private static void drawMenuCursor(Graphics g, int centerX, int centerY)
  {
    if (menuCount <= 0)
    {
      return;
    }
    int height = menuCount * 16;
    int y = centerY - height / 2 - 13;
    if ((menuItems[0] & 0xFFFF) != 50)
    {
      height += 20;
      y += 10;
    }
    int line = menuIndex;
    for (int i = 1; i < menuIndex; i++)
    {
      if ((menuItems[i] & 0x20000) != 0)
      {
        line--;
      }
    }
    if (isLocked(menuItems[menuIndex] & 0xFFFF))
      fontSprite.setPalette(blinkTick % 8 < 4 ? 1 : 3);
    else
      fontSprite.setPalette(blinkTick % 8 < 4 ? 1 : 0);
    fontSprite.drawString(g, getMenuLabel(menuItems[menuIndex] & 0xFFFF), centerX, y + line * 16, 17);
    blinkTick++;
  }

  /**
   * Draws 16 lines at the same y, each brighter and narrower than the last, so the middle is
   * bright and the ends dark.
   */
  private static void drawGradientLine(Graphics g, int centerX, int y, int halfWidth)
  {
    for (int i = 0; i < 16; i++)
    {
      int shade = 15 + (i << 4);
      g.setColor(shade, shade, shade);
      int width = halfWidth - (i * halfWidth >> 4);
      g.drawLine(centerX - width, y, centerX + width - 1, y);
    }
  }

  /**
   * Goes back to the menu stage: the stack is cleared, the main menu state is saved with its first
   * choice hidden, and loading starts with isNewGame false.
   */
  private static void resetLevel()
  {
    setInputDelay(10);
    resetStack();
    gameState = 5;
    hideContinue();
    setMenu(0, 1);
    pushState();
    gameState = 6;
    loadStep = 0;
    stateTick = 0;
    isNewGame = false;
  }

  /**
   * Draws the main menu over the stage: one label between two arrows at y 186, which slides when
   * the highlight changes and swaps as the arrows close and reopen for a submenu.
   */
  private static void drawMenuScreen()
  {
    if (loadingIcon != null)
    {
      if (stateTick == 0)
      {
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 220);
        loadingIcon.paintFrame(screen, 0, 88, 110, 0, 0, 0);
        stateTick++;
      }
    }
    else
    {
      drawTransition();
    }
    if (stateTick == 1)
    {
      setScreenClip(0, 0, 176, 220);
      drawSoftKeys(screen, menuItems[(menuItems.length - 2)], menuItems[(menuItems.length - 1)]);
      if ((menuCount > 1) || (menuAnim != 0))
      {
        fontSprite.setPalette(slideDir > 0 ? 1 : 0);
        fontSprite.drawString(screen, "b", arrowLeftX, 186, 10);
        fontSprite.setPalette(slideDir < 0 ? 1 : 0);
        fontSprite.drawString(screen, "a", arrowRightX, 186, 6);
      }
      stateTick++;
    }
    if (messageId >= 0)
    {
      drawMessage();
      return;
    }
    // While not sliding, the label is drawn, any waiting command run, and the animations advanced
    // or input read.
    if (slideSteps == 0)
    {
      fontSprite.setPalette(((menuAnim & 0x1) == 1) && (menuAnim > 0) ? 1 : 0);
      setScreenClip(arrowLeftX + 2, 180, arrowRightX - arrowLeftX - 4, 13);
      fontSprite.setPalette(0);
      if (menuAnim < -3)
      {
        if ((isLocked(menuPrevItem)) && (menuGroup == 0))
        {
          fontSprite.setPalette(3);
        }
        fontSprite.drawString(screen, getMenuLabel(menuPrevItem), 90, 186, 3);
      }
      else
      {
        if ((isLocked(menuItems[menuIndex] & 0xFFFF)) && (menuGroup == 0))
        {
          fontSprite.setPalette(3);
        }
        fontSprite.drawString(screen, getMenuLabel(menuItems[menuIndex] & 0xFFFF), 90, 186, 3);
      }
      // A soft key command differs from the highlighted choice and runs on the next frame; a
      // highlighted choice runs when menuAnim has counted down to 1. With menuTarget -1 the call
      // does nothing.
      if ((menuAnim == 1) || (menuTarget != menuItems[menuIndex]))
      {
        runCommand(menuTarget);
        menuTarget = -1;
      }
      if (menuAnim > 0)
      {
        menuAnim--;
      }
      else if (menuAnim < 0)
      {
        // the arrows close in and open out again around the new menu
        stateTick = 0;
        if (menuAnim < -3)
        {
          // From -7 to -4 the arrows move from 38 and 143 to 88 and 93 while the old label shows;
          // from -3 to -1 they move back out around the new label.
          arrowLeftX = 38 + 101 * (7 + menuAnim) / 6;
          arrowRightX = 143 - 101 * (7 + menuAnim) / 6;
        }
        else
        {
          arrowLeftX = 38 + 101 * -menuAnim / 6;
          arrowRightX = 143 - 101 * -menuAnim / 6;
        }
        menuAnim++;
        if (menuAnim == 0)
        {
          arrowLeftX = 38;
          arrowRightX = 143;
        }
      }
      else
      {
        handleMenuInput();
      }
    }
    else
    {
      screen.setColor(0);
      setScreenClip(40, 180, 101, 13);
      screen.fillRect(40, 180, 101, 13);
      fontSprite.setPalette(0);
      if ((isLocked(menuItems[menuIndex] & 0xFFFF)) && (menuGroup == 0))
        fontSprite.setPalette(3);
      else
        fontSprite.setPalette(0);
      // The new label slides in from one side over six frames of about 17 pixels each while the
      // old one slides out 101 pixels ahead of it.
      int x = 90 - slideDir * 101 * slideSteps / 6;
      fontSprite.drawString(screen, getMenuLabel(menuItems[menuIndex] & 0xFFFF), x, 186, 3);
      if (isLocked(menuPrevItem))
        fontSprite.setPalette(3);
      else
        fontSprite.setPalette(0);
      int prevX = x + 101 * slideDir;
      fontSprite.drawString(screen, getMenuLabel(menuPrevItem), prevX, 186, 3);
      slideSteps--;
      if (slideSteps == 0)
      {
        stateTick = 0;
        slideDir = 0;
      }
    }
  }

  /**
   * True when id is in keepIds.
   */
  public static final boolean isLocked(int id)
  {
    for (int i = 0; i < keepIds.length; i++)
    {
      if (id == keepIds[i])
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads menu keys: up and left move the highlight back, right and down forward, skipping hidden
   * choices and wrapping, and both start a six-frame slide; soft keys and the select key set
   * menuTarget.
   */
  private static void handleMenuInput()
  {
    if (menuCount > 1)
    {
      // Bits for codes -3 and -1 and keys '4' and '2'.
      if ((keyPressed & 0x1414) != 0)
      {
        playSound(-1);
        menuPrevItem = menuItems[menuIndex] & 0xFFFF;
        do
        {
          menuIndex--;
          if (menuIndex <= 0)
            menuIndex = menuItems.length - 3;
        }
        while ((menuItems[menuIndex] & 0x20000) != 0);
        blinkTick = 0;
        stateTick = 0;
        slideSteps = 6;
        slideDir = 1;
      }
      else if ((keyPressed & 0x2940) != 0)
      {
        playSound(-1);
        menuPrevItem = menuItems[menuIndex] & 0xFFFF;
        do
        {
          menuIndex++;
          if (menuIndex > menuItems.length - 3)
            menuIndex = 1;
        }
        while ((menuItems[menuIndex] & 0x20000) != 0);
        blinkTick = 0;
        stateTick = 0;
        slideSteps = 6;
        slideDir = -1;
      }
    }
    if ((keyPressed & 0x10000) != 0)
    {
      if (menuItems[(menuItems.length - 2)] != 50)
      {
        playSound(-1);
        menuTarget = menuItems[(menuItems.length - 2)];
        menuAnim = 3;
        // With a single choice the soft key command runs at once.
        if (menuCount == 1)
        {
          runCommand(menuTarget);
        }
      }
    }
    else if ((keyPressed & 0x8000) != 0)
    {
      if (menuItems[(menuItems.length - 1)] != 50)
      {
        playSound(-1);
        menuTarget = menuItems[(menuItems.length - 1)];
        menuAnim = 3;
        if (menuCount == 1)
        {
          runCommand(menuTarget);
        }
      }
    }
    else if (((keyPressed & 0x4020) != 0) && (menuCount > 1))
    {
      playSound(-1);
      menuTarget = menuItems[menuIndex];
      menuAnim = 3;
    }
  }

  /**
   * Maps a language index 0 to 4 to the first of its two speech string resources; any other index
   * uses 23.
   */
  public static final int getSpeechStringsIndex(int language)
  {
    switch (language)
    {
    case 0:
      return 3;
    case 1:
      return 7;
    case 2:
      return 11;
    case 3:
      return 15;
    case 4:
      return 19;
    default:
      return 23;
    }
  }

  /**
   * Maps a language index 0 to 4 to the first of its two menu string resources; any other index
   * uses 21.
   */
  public static final int getMenuStringsIndex(int language)
  {
    switch (language)
    {
    case 0:
      return 1;
    case 1:
      return 5;
    case 2:
      return 9;
    case 3:
      return 13;
    case 4:
      return 17;
    default:
      return 21;
    }
  }

  public static final int getCopyrightStringsIndex(int language)
  {
    switch (language)
    {
    case 0:
      return 7;
    case 1:
      return 9;
    case 2:
      return 11;
    case 3:
      return 13;
    case 4:
      return 15;
    default:
      return 17;
    }
  }

  /**
   * After the canvas was shown again or paused, the screen is redrawn in full and play switches to
   * the pause menu.
   */
  public final void paint(Graphics g)
  {
    if (inPaint)
    {
      return;
    }
    inPaint = true;
    // after an interruption everything is redrawn and gameplay is paused
    if (redraw)
    {
      stateTick = 0;
      dirtyFlags = -1;
      switch (gameState)
      {
      case 8:
        // Play switches to the pause menu only when no script phase or message is active.
        if ((scriptPhase == 0) && (messageId < 0))
        {
          pushState();
          gameState = 9;
          setMenu(3, 1);
          stateTick = -1;
        }
        break;
      case 9:
        stateTick = -1;
        break;
      default:
        break;
      }
      redraw = false;
    }
    renderFrame(g);
    // If redraw was set again while this frame was drawn, the screen is blanked white and the full
    // redraw happens on the next paint.
    if (redraw)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, 176, 220);
    }
    inPaint = false;
  }

  /**
   * Asks the next paint to redraw in full and pause play, and stops the sound.
   */
  public final void pauseGame()
  {
    redraw = true;
    stopSound();
  }

  /**
   * Shows the level name and subtitle, blinks the prompt every eight frames, and starts play on
   * any key except the one mapped to 0x100000.
   */
  private static void drawTitleScreen()
  {
    if (stateTick == 0)
    {
      int top = 94;
      setScreenClip(0, 0, 176, 220);
      screen.setColor(0);
      screen.fillRect(0, 0, 176, 220);
      fontSprite.setPalette(0);
      fontSprite.drawString(screen, getString(1, 7 + selectedLevel), 88, top, 17);
      if ((levelIndex != 2) && (levelIndex != 4))
      {
        fontSprite.drawString(screen, getString(0, 11 + selectedLevel), 88, top + 16, 17);
      }
    }
    if (stateTick % 16 == 0)
    {
      screen.setColor(0);
      screen.fillRect(0, 204, 176, 16);
    }
    else if (stateTick % 16 == 8)
    {
      fontSprite.setPalette(1);
      fontSprite.drawText(screen, getString(1, 22), 88, 218, 33);
    }
    stateTick++;
    if ((keyPressed != 0) && ((keyPressed & 0x100000) == 0))
    {
      lastMessage = null;
      handleLoadFlags(8);
    }
  }

  /**
   * Keeps one 3-byte record: unlocked level, last level and the hints flag; it is written over the
   * first record, or added, and reading with no record sets unlocked 0, last -1 and hints on.
   */
  private static final void loadSaveData(boolean write)
  {
    int pos = 0;
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("KK", true);
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      if (write)
      {
        byte[] buff = new byte[3];
        buff[(pos++)] = (byte)unlockedLevel;
        buff[(pos++)] = (byte)lastLevel;
        buff[(pos++)] = hintsOn ? (byte)1 : (byte)0;
        if (recordEnumeration.hasNextElement())
          recordStore.setRecord(recordEnumeration.nextRecordId(), buff, 0, buff.length);
        else
          recordStore.addRecord(buff, 0, buff.length);
      }
      else if (recordEnumeration.hasNextElement())
      {
        byte[] buff = recordStore.getRecord(recordEnumeration.nextRecordId());
        unlockedLevel = buff[(pos++)];
        lastLevel = buff[(pos++)];
        hintsOn = buff[(pos++)] != 0;
      }
      else
      {
        unlockedLevel = 0;
        lastLevel = -1;
        hintsOn = true;
      }
      recordEnumeration.destroy();
    }
    catch (Exception e)
    {
      // Errors are logged, and the store is still closed by the block below.
      Log.logException(e, "Read/Write RecordStore()");
    }
    try
    {
      if (recordStore != null)
      {
        recordStore.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      Log.logException(e, "CloseRecordStore()");
    }
    System.gc();
  }

  /**
   * Forgets the checkpoint; saveX and saveY of -1 make loadLevelEntities use the level's start
   * position.
   */
  private static final void clearSaved()
  {
    saveX = -1;
    saveY = -1;
    saveFacing = false;
    savedFlag = 0;
    savedTask = -1;
    savedSprites = (int[][])null;
    removedCount = 0;
    savedCount = 0;
    savedRemovedCount = 0;
    isSaving = false;
  }

  /**
   * Restores checkpoint state only if the loaded level is the one saved. Actors are matched by
   * logId, which depends on the same creation order.
   */
  private static final void resetSaved()
  {
    // The checkpoint restores the removal list, matched actor states and the challenge id.
    if (loadedLevel != selectedLevel)
    {
      return;
    }
    for (int i = 0; i < savedRemovedCount; i++)
    {
      removedIds[i] = savedRemovedIds[i];
    }
    removedCount = savedRemovedCount;
    for (int i = 0; i < objectCount; i++)
    {
      for (int j = 0; j < savedCount; j++)
      {
        if (savedSprites[j][0] == objects[i].logId)
        {
          objects[i].loadState(savedSprites[j]);
        }
      }
    }
    pendingTaskId = savedTask;
  }

  /**
   * The game thread: loads, shows the splash and menu, then runs until the game ends.
   */
  public final void run()
  {
    Thread.yield();
    initGame();
    startGame();
    mainLoop();
  }

  /**
   * Snapshots the states of actors of type 37 or 65537 or with type bit 0x200000, up to 200, and
   * copies the removal list, all tied to the selected level.
   */
  private static final void saveObjects()
  {
    isSaving = true;
    loadedLevel = selectedLevel;
    savedCount = 0;
    savedSprites = new int[200][];
    for (int i = 0; i < objectCount; i++)
    {
      if ((objects[i].type == 37) || (objects[i].type == 65537) || ((objects[i].type & 0x200000) != 0))
      {
        savedSprites[savedCount] = objects[i].saveState();
        savedCount++;
      }
    }
    for (int i = 0; i < removedCount; i++)
    {
      savedRemovedIds[i] = removedIds[i];
    }
    savedRemovedCount = removedCount;
    savedTask = pendingTaskId;
  }

  private static final void setClipOn(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
  }

  private static final void setBackClip(int x, int y, int width, int height)
  {
    backGraphics.setClip(x, y, width, height);
  }

  private static final void setScreenClip(int x, int y, int width, int height)
  {
    screen.setClip(x, y, width, height);
  }

  /**
   * Called when the canvas is shown: resumes the main loop, locks input for 5 frames and asks for
   * a full redraw.
   */
  protected final void showNotify()
  {
    setInputDelay(5);
    suspended = false;
    shadowDelay = 512;
    redraw = true;
  }

  /**
   * Draws two 3-pixel dark bands at top and bottom, each with a lighter middle line.
   */
  private static void drawGradientFrame(int top, int bottom)
  {
    screen.setColor(2630173);
    screen.fillRect(0, top - 1, 176, 3);
    screen.fillRect(0, bottom - 1, 176, 3);
    screen.setColor(3878952);
    screen.drawLine(0, top, 176, top);
    screen.drawLine(0, bottom, 176, bottom);
  }

  /**
   * Starts the menu stage transition with the looped background task 0; mode 2 first narrows a
   * wide frame and mode 1 opens the band over the stage.
   */
  private static void gotoStage(boolean opened)
  {
    gameState = 4;
    transitionTick = 0;
    if (opened)
    {
      transitionMode = 1;
      stateTick = 0;
    }
    else
    {
      transitionMode = 2;
      stateTick = 1;
    }
    startTask(0, true);
  }

  /**
   * Draws the stage transition: mode 2 narrows the frame from 28..192 to 108..112 in ten steps and
   * then starts mode 1, which keeps the line until tick 11 and opens it to 60..160 by tick 16;
   * mode 3 keeps it open behind the menu.
   */
  private static void drawTransition()
  {
    AnimTable sprite = sprites[28];
    boolean imgEnabled = sprite != null;
    if (stateTick <= 0)
    {
      screen.setColor(0);
      screen.fillRect(0, 0, 176, 220);
      if (loadingIcon != null)
      {
        loadingIcon.paintFrame(screen, 0, 88, 110, 0, 0, 0);
      }
    }
    switch (transitionMode)
    {
    case 0:
      stateTick = 1;
      drawGradientFrame(108, 112);
      if (imgEnabled)
      {
        sprite.paintFrame(screen, 0, 88, 112, 0, 0, 0);
        sprite.paintFrame(screen, 1, 88, 170, 0, 0, 0);
      }
      break;
    case 1:
    case 3:
      if (transitionTick == 0)
      {
        transitionTop = 108;
        transitionBottom = 112;
      }
      else if ((transitionTick >= 11) && (transitionTick <= 16))
      {
        transitionTop -= 8;
        transitionBottom += 8;
      }
      // The looped task and the world run inside the band while it opens and behind the menu.
      updateScene();
      renderWorld();
      if (stateTick <= 0)
      {
        setScreenClip(0, 0, 176, 220);
        drawGradientFrame(transitionTop, transitionBottom);
        if (imgEnabled)
        {
          sprite.paintFrame(screen, 1, 88, transitionBottom + 60, 0, 0, 0);
        }
        stateTick = 1;
      }
      if (imgEnabled)
      {
        sprite.paintFrame(screen, 0, 88, transitionTop + 2, 0, 0, 0);
      }
      if (transitionTick >= 16)
      {
        setScreenClip(0, 0, 176, 220);
        fontSprite.setPalette(1);
        fontSprite.drawString(screen, getString(1, 54), 88, 8, 3);
      }
      break;
    case 2:
      stateTick = 1;
      if (transitionTick == 0)
      {
        transitionTop = 28;
        transitionBottom = 192;
      }
      else if ((transitionTick >= 1) && (transitionTick <= 10))
      {
        transitionTop += 8;
        transitionBottom -= 8;
      }
      setScreenClip(0, 0, 176, 220);
      screen.setColor(0);
      screen.fillRect(0, 0, 176, transitionTop - 1);
      screen.fillRect(0, transitionBottom + 1, 176, 220 - transitionBottom - 1);
      drawGradientFrame(transitionTop, transitionBottom);
      if (imgEnabled)
      {
        sprite.paintFrame(screen, 0, 88, transitionTop + 2, 0, 0, 0);
        sprite.paintFrame(screen, 1, 88, transitionBottom + 60, 0, 0, 0);
      }
      if (transitionTick >= 10)
      {
        gotoStage(true);
        break;
      }
      transitionTick++;
      break;
    default:
      break;
    }
    // After tick 16 the menu state saved by resetLevel is restored and the transition stays in
    // mode 3.
    if (transitionMode == 1)
    {
      stateTick = 0;
      transitionTick++;
      if (transitionTick > 16)
      {
        transitionMode = 3;
        popState();
      }
    }
  }

  /**
   * Restores the saved screen and menu; setMenu recomputes which choices are visible.
   */
  private static void popState()
  {
    Log.logFlag(stackTop >= 0, "Stack underflow!");
    gameState = stackState[stackTop];
    setMenu(stackGroup[stackTop], stackIndex[stackTop]);
    stackTop--;
    stateTick = 0;
  }

  /**
   * Saves the screen and menu; menuIndex is set back to 1 for whatever menu comes next.
   */
  private static void pushState()
  {
    Log.logFlag(stackTop < 7, "Stack overflow!");
    stackTop++;
    stackState[stackTop] = gameState;
    stackGroup[stackTop] = menuGroup;
    stackIndex[stackTop] = menuIndex;
    menuIndex = 1;
    stateTick = 0;
  }

  private static void resetStack()
  {
    stackTop = -1;
    stateTick = 0;
  }

  /**
   * Makes this canvas the current screen.
   */
  public final void show()
  {
    Display.getDisplay(AppController.midlet).setCurrent(this);
  }

  /**
   * Stores a string pack; the offsets table is a 2-byte count and that many little-endian shorts,
   * each the end of a string one past its terminator.
   */
  private static final void loadStrings(int packId, byte[] data, byte[] offsets)
  {
    Log.logFlag((packId >= 0) && (packId < 15), "StrMgr: inccorect pack");
    stringPacks[packId] = data;
    if (offsets != null)
    {
      int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
      stringOffsets[packId] = new short[count];
      int i = 2;
      for (int j = 0; j < count; j++)
      {
        stringOffsets[packId][j] = (short)((offsets[(i++)] & 0xFF) + ((offsets[(i++)] & 0xFF) << 8));
      }
    }
    else
    {
      // without an offset table the strings are zero terminated
      int count = 0;
      // Without a table, each zero byte ends a string: "ab\0c\0" gives offsets 3 and 5, so string
      // 0 is "ab" and string 1 is "c".
      for (int i = 0; i < stringPacks[packId].length; i++)
      {
        if (stringPacks[packId][i] == 0)
        {
          count++;
        }
      }
      stringOffsets[packId] = new short[count];
      int j = 0;
      for (int i = 0; i < stringPacks[packId].length; i++)
      {
        if (stringPacks[packId][i] == 0)
        {
          stringOffsets[packId][(j++)] = (short)(i + 1);
        }
      }
    }
  }

  /**
   * Forgets a pack; getString then no longer finds its strings.
   */
  private static final void unloadStrings(int packId)
  {
    Log.logFlag((packId >= 0) && (packId < 15), "StrMgr: inccorect pack");
    stringOffsets[packId] = null;
    stringPacks[packId] = null;
  }

  static boolean easyMode;
  static int alertLevel;
  static int scriptCue;

  /**
   * Sets the hint text and portrait shown in the letterbox bar.
   */
  static final void showHint(int text, int icon)
  {
    hintText = text;
    hintIcon = icon;
  }

  /**
   * Shows HUD icon 5 for 8 frames.
   */
  static final void markCollected()
  {
    setMessageIcon(5);
  }

  // shifts the camera target by whole tiles
  static final void setCameraShift(int tilesX, int tilesY)
  {
    // 1 << 12 is 16 pixels in fixed point (16 * 256), so each unit moves the target one tile.
    targetX += tilesX << 12;
    targetY += tilesY << 12;
  }

  // mode 2 moves the top and bottom bars, any other mode the side bars
  static final void setTransition(int mode, int speed)
  {
    if (mode == 2)
      topShadeSpeed = speed;
    else
      shadeSpeed = speed;
  }
}
