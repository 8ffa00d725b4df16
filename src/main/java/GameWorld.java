/*
 * Runs a full-screen MIDP game: run() repaints about every 83 ms and waits for paint, which
 * dispatches on screenState to the current screen's handler and then latches the keys gathered
 * since the last frame. setState switches screens, starting or stopping music on the way. A
 * gameplay frame steps the level scripts or the actors, draws the tile map through a wrapping back
 * buffer, draws the actors in depth order and the overlays, then moves the camera. Level data is
 * read entry by entry from packed resources, and progress lives in saveBuffer, which is kept in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * State is static, so every instance shares it. An instance contributes the paint, key and show or
 * hide callbacks and the run loop.
 */
final class GameWorld extends Canvas implements Runnable {
    /**
     * Font sprite used for all text. It is loaded at animTick 2 of state 1, so drawProgressBar
     * checks it for null on the first boot frame, which runs before it exists.
     */
    static Sprite textFont;
    private static Sprite cellSprite;
    private static Sprite cellSpriteAlt;
    /**
     * Sprites by id, in the 53 slots made by initSprites. Ids 33 and 35 are loaded once at boot
     * and kept. The others are filled per level by runStep for the ids collectSprites marks, and
     * unloadStage clears them again.
     */
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image buttonImage;

    public static Random random;
    /**
     * Graphics of the paint call in progress. paint sets it on entry and clears it on exit, so the
     * static draw helpers below only work from inside paint.
     */
    public static Graphics graphics;
    /**
     * Handshake between the two threads: run clears it, asks for a repaint and polls every 10 ms
     * until paint sets it at the end of a frame.
     */
    public static boolean framePainted;
    /** True while the run() loop has not ended. */
    public static boolean isRunning;
    /**
     * Milliseconds per frame as the timers see it. paint sets it to 83 every frame, matching the
     * loop budget, and updateMenuState and the lastTickTime countdown add or subtract it instead
     * of measuring real time.
     */
    static int tickCounter;

    /**
     * drawSelectionScreen picks index (off == 0 ? 0 : 1) + mode * 2. Mode 0 uses entries 0 and 1,
     * and mode 1 uses 2 and 3: the first for the middle pass and the second for the two offset
     * passes.
     */
    public static final int[] teamColors = new int[] {-16711936, -16733696, -16261377, -16759862};
    /**
     * Three groups of ten values, for the passes off = -1, 0 and 1. Each group is five x,y points
     * whose last point repeats the first, and slot k draws from point k to point k + 1. In the
     * first group the points (73,120), (120,73), (167,120) and (120,167) close a diamond around
     * (120,120).
     */
    public static int[] barOffsets = new int[] {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166,
            120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    /**
     * x,y pairs for the four ring slots, where the slot frame and any collected piece are drawn.
     */
    public static int[] bodyCoords = new int[] {64, 120, 120, 64, 176, 120, 120, 176};
    public static boolean active = true;
    public static boolean hudForcedOpen = false;
    /**
     * Vertical offset of the gauge panel: -41 is fully hidden and 0 fully shown. updateMenuState
     * moves it 5 px per frame, and every gauge y adds it.
     */
    public static int scrollOffset = -41;
    /**
     * Milliseconds the panel has been shown without being forced open; once it reaches 4000 the
     * panel slides out. Forcing the panel open resets it to 0.
     */
    public static int counter;
    /**
     * Spacing in pixels of the vertical lines drawGridBox draws across a gauge.
     */
    public static int gridStep = 5;
    /**
     * Current energy. drawGauges uses it directly as a fill width in pixels, like maxEnergy,
     * health and maxHealth. The maxima start at 60, and drawSelectionScreen raises them by 10 per
     * completed set, up to 120.
     */
    public static int energy = 60;
    public static int maxEnergy = 60;
    /**
     * Pieces collected toward the next energy raise: endPhase adds one after phase 10, and four
     * complete a set. healthPieces does the same for health after phase 11.
     */
    public static int energyPieces = 0;
    public static int health = 60;
    public static int maxHealth = 60;
    public static int healthPieces = 0;
    public static int bonusScore = 0;
    /**
     * Countdown in milliseconds. While it is above zero, paintWorld draws an indicator above the
     * player and subtracts tickCounter each frame, and input is cleared on the frame it runs out.
     */
    public static long lastTickTime = 0L;
    /**
     * Frames since the result screen opened. The gauge change is applied when it reaches 1, and
     * the continue prompt appears once it passes 2.
     */
    private static int stateStep;
    /**
     * 0 for an energy result and 1 for a health result; endPhase sets it and paint passes it to
     * drawSelectionScreen.
     */
    private static int resultType;
    /**
     * Set once a set of four pieces has become a higher maximum, so the ring keeps showing four
     * pieces after the piece counter was reset.
     */
    private static boolean resultFlag;
    /**
     * Selects the paint handler. run ends its loop once this is 11. setState is the usual way to
     * change it, and it also resets animTick and remembers previousState.
     */
    public static int screenState;
    public static int previousState;
    /**
     * Frames since the last setState. setState zeroes it and paint adds one before dispatching, so
     * a handler sees 1 on its first frame. The boot and level loading sequences trigger their
     * steps on exact values.
     */
    public static int animTick;
    /**
     * elapsedTime is how long the last frame took; run subtracts it from the 83 ms budget. elapsed
     * holds the frame's start time.
     */
    public static long elapsedTime;
    public static long elapsed;
    /**
     * Set during boot from application properties.
     */
    public static boolean censored;
    public static boolean paused;
    /**
     * Frame counter shared by drawBeam and drawDialog(int). startPhase zeroes it unless a scripted
     * beam is running, and opcode 117 zeroes it when placing a beam.
     */
    static int animStep;
    /**
     * World position of the beam center, taken from an actor by opcode 117; drawBeam subtracts the
     * camera position to draw it.
     */
    static int centerX;
    static int centerY;
    /**
     * Shared counter. drawTransition grows it by its speed and treats a negative value as off. The
     * level select uses it as the stripe length, 0 to 12, while worldTransition runs.
     */
    public static int transitionStep;
    static final int[] beamColors;
    static final int[] beamEdgeColors;
    /**
     * Frames since the current message panel opened; drawMessage animates it over steps 0 to 4.
     */
    public static int introStep;
    /**
     * Top-left corner of the 240 by 320 view in world pixels. cameraTarget* is where
     * updateViewport steers the view, and cameraVel* is the per-frame step that approachValue
     * produces.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Limits of the current scene, used by clampToSceneBounds and followPlayer. A value of 0 or
     * less turns that side's limit off.
     */
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    /**
     * Speed limit passed to approachValue for horizontal moves; updateViewport sets it to 20 on
     * each call.
     */
    public static int cameraSpeed;
    public static int cameraMode2;
    /**
     * Horizontal follow stage: 0 not evaluated, 1 caught up (horizontal velocity is then zeroed),
     * 2 still catching up, which uses the lower limit 12. lastCameraPhase keeps the previous
     * value.
     */
    public static int cameraPhase;
    public static int lastCameraPhase;
    public static boolean cameraLocked;
    /**
     * View rectangle as x0, y0, x1, y1, refreshed by updateCameraBounds after the camera moves.
     */
    public static int[] cameraBounds;
    public static boolean dirtyFlag;
    /**
     * Set by updateViewport when the view crosses the current scene's bounds, with one flag per
     * side.
     */
    public static boolean atEdge;
    public static boolean atLeftEdge;
    public static boolean atRightEdge;
    public static boolean atTopEdge;
    public static boolean atBottomEdge;
    public static boolean cameraFollowing;
    public static boolean sceneChanged;
    public static boolean dropping;
    public static int frameSkip;
    public static boolean actorFound;
    public static int activeMenu;
    public static int lastSelectedB;
    public static boolean adsEnabled;
    /**
     * Top of the vertical dead band in world pixels. The band reaches 120 px below it, and
     * cameraTargetY is kept 100 px above it.
     */
    public static int deadBandTop;
    public static int cameraSide;
    public static int pendingViewport;
    public static int cameraReset;
    /**
     * Indexed by Actor.killCount: entry killCount is the speed limit and entry killCount + 3 the
     * step for approachValue. killCount 0 gives limit 4 and step 1; killCount 1 gives limit 12 and
     * step 4.
     */
    public static final int[] blockWidths;
    public static Actor currentScene;
    public static Actor nextStage;
    /**
     * Stack of value and index pairs for collisionMap; bufferHead is the top slot and -1 when the
     * stack is empty. flushPendingBytes pops an index and then its value, so each pair has to be
     * pushed value first.
     */
    static int[] buffer;
    static int bufferHead;
    static int shakeCountY;
    static int shakeCountX;
    private static boolean confirmOpen;
    private static Image logoImage;
    private static Sprite keypadSprite;
    static boolean dialogOpen;
    public static int dialogCount;
    /**
     * Mode per level, indexed by levelIndex 0 to 8. Mode 2 leaves the camera alone in menus and
     * treats tiles outside the map as empty. Mode 3 keeps the view from going above y 0, draws and
     * updates the companions, and treats tiles above the map as empty.
     */
    static final int[] levelModes;
    public static int levelIndex;
    public static int maxLevel;
    public static boolean levelCleared;
    public static boolean repaintNeeded;
    /**
     * Colors for the lower bands of the loading progress bar, one horizontal line per entry.
     */
    public static final int[] colorRamp;
    private static int loadingHint;
    public static boolean introDone;
    private static boolean continuing;
    public static int barTargetHeight;
    public static int barHeight;
    public static boolean muted;
    public static int barHold;
    public static boolean forceRedraw;
    public static boolean phaseActive;
    public static int beamColorIndex;
    public static String dialogText;
    public static String messageTitle;
    public static int messageX;
    public static int messageY;
    public static int messagePortrait;
    public static int messageLayout;
    public static int firstLine;
    public static int lineCount;
    public static int phase;
    public static Actor cachedActor;
    /**
     * Six colors each, one per pixel row of a bar. barColorFull fills the top bands of every bar,
     * and drawHealthBar picks one of the other three for the lower bands by how full the bar is.
     */
    public static final int[] barColorFull;
    public static final int[] barColorMid;
    public static final int[] barColorLow;
    public static final int[] barColorEmpty;
    /**
     * Per mille factors for the segment lengths in drawNoiseBands.
     */
    private static int[] thresholds;
    private static int[] noiseColors;
    private static Image cellSheet;
    private static Image cellSheetAlt;
    /**
     * Four bytes per level index: byte 2 is the sprite entry for the back tile sheet and byte 3
     * the one for the front sheet. cellSequenceIds uses the same layout for the sequence to build.
     */
    static byte[] cellSpriteIds;
    static byte[] cellSequenceIds;
    /**
     * A 260 by 340 image, one 20 px tile wider and taller than the screen, used as a tile cache
     * that wraps both ways. Tile column tx sits at x (tx % 13) * 20 and row ty at y (ty % 17) *
     * 20.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Makes the next tile pass redraw every visible tile instead of only the strips that scrolled
     * in.
     */
    private static boolean backReady;
    /**
     * Column and row range drawn into the back buffer by the last tile pass.
     */
    private static int lastStartCol;
    private static int lastStartRow;
    private static int lastEndCol;
    private static int lastEndRow;
    /**
     * player is made from the kind 0 record of the level script, and companionA and companionB
     * from the companion kind. goalActor is the first actor whose type is 28.
     */
    public static Actor player;
    public static Actor extraActorA;
    public static Actor companionA;
    public static Actor companionB;
    public static Actor goalActor;
    /**
     * Pool sizes: at most 250 actors, 50 drawn per frame and 70 updated per frame.
     */
    public static int maxActors;
    public static int maxPainted;
    public static int maxDebris;
    /**
     * Live actors. A removed actor's slot is set to null and its index is pushed on freeSlots,
     * which addActor reuses before appending, so actorCount only grows until resetStage.
     */
    public static Actor[] actors;
    public static int actorCount;
    /**
     * Actors to draw this frame, sorted by depth and rebuilt by paintObjects.
     */
    public static Actor[] paintQueue;
    public static int paintCount;
    /**
     * Actors that needsUpdate chose for updating this frame, rebuilt by updateObjects.
     */
    public static Actor[] debrisPool;
    public static int debrisCount;
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int maxCineActors;
    /**
     * Actors spawned by type 3 script rows. They are drawn only while a script runs and are found
     * by their script-made id.
     */
    public static Actor[] cineActors;
    public static int cineCount;
    /**
     * One byte per spawn slot, saved from offset 999 of saveBuffer. removeActor writes -99 for a
     * removed spawned actor, and loadActors with keepExisting skips kept kinds that carry that
     * mark.
     */
    public static byte[] spawnStates;
    /**
     * Scratch space for the values of one level script record, at most 20 of them.
     */
    static short[] actorRecord;
    /**
     * Actor records of the current level: each is a count byte followed by that many little-endian
     * shorts, value 0 being the kind.
     */
    public static byte[] levelScript;
    private static String[] levelNames;
    private static int[] spritesNeeded;
    /**
     * Removed actor ids, 30 per level for the nine levels, with removedCounts holding how many
     * each level has. readSpawnState reads both from saveBuffer.
     */
    public static short[][] removedIds;
    public static short[] removedActorIds;
    public static int removedActorCount;
    public static short[] removedCounts;
    /**
     * Level indices on which each numbered sprite is loaded even when no actor of the level needs
     * it; isInList checks these lists.
     */
    public static int[] levelsUsingSprite27;
    public static int[] levelsUsingSprite4;
    public static int[] levelsUsingSprite28;
    public static int[] levelsUsingSprite41;
    public static int[] levelsUsingSprite48;
    private static boolean dataLoaded;
    public static boolean gameStarted;
    /**
     * Map size in tiles and in pixels (20 px per tile), set by loadStageCollision.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * collisionMap holds one byte per tile. The tile layers hold one tile number per cell, 0xFF
     * meaning none, and the attribute layers hold two bits per cell, four cells to a byte.
     */
    private static byte[] collisionMap;
    private static byte[] backTiles;
    private static byte[] backAttrs;
    private static byte[] frontTiles;
    private static byte[] frontAttrs;
    /**
     * mapCols and mapRows are the tile layer size that drawing wraps and clamps to. mapColsStart
     * keeps the width for the horizontally repeating view of mode 3 levels.
     */
    public static int mapCols;
    public static int mapColsStart;
    public static int mapRows;
    /**
     * Every tileset tile copied once with transform 2 and once with transform 1, made by
     * sliceTileset so drawCell can avoid a transform on each draw.
     */
    public static Image[] tilesMirrored;
    public static Image[] tilesFlipped;
    public static int tilesetWidth;
    public static int tilesetHeight;
    /**
     * 256 sine values covering a full circle, read by sin and cos.
     */
    static int[] sineTable;
    /**
     * Rows of ints read at boot from resource /18; each row can have its own length.
     */
    public static int[][] scriptTable;
    /**
     * Text tables by number: 0 holds the shared texts, and 2 + levelIndex a level's texts.
     */
    private static String[][] texts;
    /**
     * Text ids in table 0 whose "#SK" is replaced by text 29 when texts are loaded.
     */
    public static final int[] softKeyTextIds;
    /**
     * The open resource: its name, its stream and how many bytes have been read, plus the entry
     * and chunk layout from its header.
     */
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short entryCount;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    private static byte[] skipBuffer;
    /**
     * 0 is the main menu, 1 the in-game menu, and 2 the main menu with a saved game; it indexes
     * menuItems.
     */
    private static int menuId;
    public static int cursorIndex;
    /**
     * Per menu, the text ids of its items. handleInput acts on the id under the cursor, not on its
     * position.
     */
    private static byte[][] menuItems;
    /**
     * Per script and per row, a copy of the row's bytes with its first command offset appended in
     * two bytes. scriptSteps holds each script's step counter, and rowOffsets each row's read
     * position.
     */
    public static byte[][][] scriptRows;
    public static short[] scriptIds;
    public static short[] scriptSteps;
    public static int[][] rowOffsets;
    /**
     * While set, runPendingScripts does nothing. updateFrame sets it on every frame phase is 5,
     * and endPhase and resetScriptStates clear it.
     */
    public static boolean gameWon;
    /**
     * Set by pressing the 131072 key while busy during a script; updateFrame then runs every
     * remaining script step at once.
     */
    public static boolean pendingReset;
    /**
     * True at start and again after suspendScript; opcode 115 and a pending call clear it. While
     * it is true a script shows text 20 on its soft key bar (except in phase 17) and can be
     * skipped.
     */
    public static boolean busy;
    /**
     * Set while a script-placed beam is shown. startPhase then leaves animStep alone, and drawBeam
     * clears it when a non-closing beam finishes.
     */
    public static boolean cameraActive;
    /**
     * Scripts stepped by resumeActiveScripts instead of runPendingScripts, up to three, each with
     * a priority.
     */
    public static int activeCount;
    public static int[] activeIds;
    public static byte[] activePriorities;
    /**
     * Whether the gauges and corner icon are drawn. startPhase and startScript clear it; endPhase
     * (except in phase 5), suspendScript and the result screen restore it.
     */
    public static boolean continueAvailable;
    /**
     * Argument byte counts of opcodes 100 to 121, indexed by opcode - 100.
     */
    static final int[] opcodeArgSizes;
    /**
     * State for opcode 114. menuChoice picks a sprite from spriteIds. When the current script
     * ends, a pending call starts the script with id callScriptId, or the one with battleId when
     * callIsBattle is set.
     */
    static int menuChoice;
    static boolean pendingCall;
    static boolean callIsBattle;
    static int battleId;
    static int callScriptId;
    static final int[] spriteIds;
    /**
     * Set by opcode 101 so the script that started another one ends its step as if it had
     * finished.
     */
    static boolean confirmed;
    /**
     * Save size: 999 fixed bytes, one spawn state per actor slot (250), then 64 more, 1313 bytes
     * in all.
     */
    static final int bufferLength;
    static byte[] saveBuffer;
    public static boolean saveDirty;
    /**
     * Bits saved at offset 10 of saveBuffer; setFlags only ever adds bits.
     */
    public static int flags;
    /**
     * Key masks from keyToMaskValue. The callbacks collect into the pending masks, and updateInput
     * copies them into pressedKeys, heldKeys and releasedKeys once per frame, so every check
     * within a frame sees the same keys.
     */
    static int pressedKeys;
    static int pendingPresses;
    static int pendingHeldKeys;
    static int heldKeys;
    /**
     * Frames the current keys have been held, -1 after a change; Actor.shortPress is set from it
     * when a hold ends.
     */
    static int holdLatches;
    static int releasedKeys;
    static int pendingReleases;
    static int latchesSincePress;
    static int cheatSequenceIndex;
    static boolean cheatAllowed;
    /**
     * Masks that must be pressed in order. With keyToMaskValue these are KEY_NUM1, KEY_NUM0,
     * KEY_NUM0 and KEY_NUM5.
     */
    static final int[] cheatSequence;
    /**
     * Falling streaks: positions, fall and drift speeds, and a shade index into streakColors. 30
     * are seeded and streakCount of them are drawn.
     */
    static short[] streakX;
    static byte[] streakShade;
    static short[] streakY;
    static byte[] streakFall;
    static byte[] streakDrift;
    static boolean streaksSeeded;
    static int streakCount;
    static boolean weatherOn;
    /**
     * Screen flash state: flashStep counts its frames, and shortFlash picks the one-frame form.
     */
    static boolean flashOn;
    static int flashStep;
    static boolean shortFlash;
    static final int[] flashColors;
    public static final int[] streakColors;
    /**
     * Size of the current arc in drawArcWaves, and the phases that advance on each call for the
     * horizontal and vertical forms.
     */
    public static int arcWidth;
    public static int arcHeight;
    public static int horizontalArcPhase;
    public static int verticalArcPhase;
    public static int[] arcColors;
    /**
     * Level select counters. levelSelectTick scrolls the map behind the screen, worldTransition
     * and worldLoadStep run a world change, and savedMaxLevel keeps the real maxLevel while
     * allLevelsOpen is on.
     */
    public static int levelSelectTick;
    public static int worldTransition;
    public static int worldLoadStep;
    private static int savedMaxLevel;
    private static boolean allLevelsOpen;
    /**
     * Current world plus 9, so worldIndex - 9 indexes worldFirstLevels, levelNodes and
     * routePoints; the level select tile map is loaded for this value.
     */
    public static int worldIndex;
    /**
     * First level of each world, with a closing 9 after world 4. World k covers levels
     * worldFirstLevels[k] up to worldFirstLevels[k + 1] - 1, so world 1 is levels 2 to 4.
     */
    public static final int[] worldFirstLevels;
    public static int selectedLevel;
    /**
     * x,y pairs per level for the level marker, relative to (120, 269).
     */
    public static final byte[] levelMarkerOffsets;
    /**
     * Per world, the route point index of each of its levels, plus one more entry where the walk
     * leaves the world. World 0 has levels 0 and 1 at points 2 and 6 and leaves at 8.
     */
    public static final byte[][] levelNodes;
    /**
     * Per world, nine x,y points relative to (120, 265) at which the dots and level frames are
     * drawn.
     */
    private static final byte[][] routePoints;
    /**
     * The walking marker: markerNode is the point it is on and markerTarget the point where it
     * stops. markerState is 0 while walking, 1 on arrival and 2 when idle on a level; markerBack
     * gives the direction.
     */
    private static int markerNode;
    private static int markerTarget;
    private static int markerState;
    private static boolean markerBack;
    /**
     * y position of the scrolling text in states 6 and 20.
     */
    private static int scrollTextY;
    /**
     * The single MIDI Player, the data of the last loaded track and the number of the track that
     * is playing.
     */
    private static Player midiPlayer;
    public static boolean soundOn;
    private static int currentTrack;
    /**
     * Track to resume after the canvas was hidden, or -1; resumeCountdown counts the frames until
     * run plays it again.
     */
    private static int loopCounter;
    private static int resumeCountdown;
    /**
     * playTrack only creates a new Player for track numbers below this value.
     */
    private static int maxCountdown;
    private static byte[] midiData;

    static {
        censored = false;
        animStep = -1;
        transitionStep = 0;
        beamColors = new int[] {16711680, 255, 65280};
        beamEdgeColors = new int[] {16743291, 8355839, 8388479};
        introStep = 0;
        cameraMode2 = 0;
        cameraPhase = 0;
        lastCameraPhase = 0;
        cameraBounds = new int[4];
        dirtyFlag = false;
        activeMenu = -1;
        lastSelectedB = -1;
        adsEnabled = true;
        cameraSide = -1;
        pendingViewport = -1;
        blockWidths = new int[] {4, 12, 12, 1, 4, 4};
        buffer = new int[500];
        bufferHead = -1;
        levelModes = new int[] {0, 0, 0, 3, 0, 2, 0, 0, 0};
        int[] resourceIndexMap = new int[] {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26,
                27, 28, 29, 32, -1, -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1,
                -1, -1, -1, -1, -1, -1};
        maxLevel = 0;
        colorRamp = new int[] {15488768, 16746240, 16760953, -19877, 16746240, 16736768};
        muted = false;
        barHold = 2;
        forceRedraw = false;
        phaseActive = false;
        barColorFull = new int[] {2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
        barColorMid = new int[] {41472, 63488, 4783944, 6029147, 33617920, 41472};
        barColorLow = new int[] {15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
        barColorEmpty = new int[] {15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
        thresholds = new int[] {300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
        noiseColors = new int[] {16711680, 16777215, 11010064};
        cellSpriteIds = new byte[] {-1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 3,
                4, -1, -1, 11, 12, -1, -1, 11, 12, -1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 11, 12};
        cellSequenceIds = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        maxActors = 250;
        maxPainted = 50;
        maxDebris = 70;
        actors = new Actor[maxActors];
        paintQueue = new Actor[maxPainted];
        debrisPool = new Actor[maxDebris];
        freeSlots = new int[maxActors];
        freeSlotCount = 0;
        maxCineActors = 20;
        cineActors = new Actor[maxCineActors];
        spawnStates = new byte[maxActors];
        actorRecord = new short[20];
        // Resource names of levels 0 to 11. loadStageCollision maps levels 11, 12 and 13 onto
        // entries 9, 11 and 9.
        levelNames = new String[] {"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14"};
        spritesNeeded = new int[53];
        removedIds = new short[9][30];
        removedCounts = new short[9];
        levelsUsingSprite27 = new int[] {0};
        levelsUsingSprite4 = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        levelsUsingSprite28 = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
        levelsUsingSprite41 = new int[] {2, 4};
        levelsUsingSprite48 = new int[] {6, 7, 5, 8};
        texts = new String[11][];
        softKeyTextIds = new int[] {31, 61, 64, 62};
        menuId = 0;
        // Item ids per menu, read as text ids of table 0.
        menuItems = new byte[][] {{1, 4, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
        busy = true;
        cameraActive = false;
        activeIds = new int[3];
        activePriorities = new byte[3];
        continueAvailable = true;
        opcodeArgSizes = new int[] {6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
        menuChoice = 0;
        pendingCall = false;
        callIsBattle = false;
        battleId = 0;
        callScriptId = 0;
        spriteIds = new int[] {25, 22, 28, 31, 19};
        bufferLength = 999 + maxActors + 64;
        saveBuffer = new byte[bufferLength];
        saveDirty = false;
        cheatSequenceIndex = 0;
        cheatAllowed = false;
        cheatSequence = new int[] {2, 1, 1, 32};
        streakX = new short[30];
        streakShade = new byte[30];
        streakY = new short[30];
        streakFall = new byte[30];
        streakDrift = new byte[30];
        streaksSeeded = false;
        // Only the first 20 of the 30 seeded streaks are drawn.
        streakCount = 20;
        weatherOn = false;
        flashOn = false;
        shortFlash = false;
        flashColors = new int[] {-1996488705, -1426063361};
        streakColors = new int[] {-1428431909, -1145324613, 2004318071};
        arcWidth = 90;
        arcHeight = 90;
        horizontalArcPhase = 0;
        verticalArcPhase = 180;
        arcColors = new int[] {872414976, 1728052992, -1711276288};
        short[] columnStarts = new short[] {2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
        short[] slotPositions = new short[] {34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196,
                184, 213, 208, 156, 48, 300, 135, 273};
        levelSelectTick = 0;
        worldTransition = 0;
        worldLoadStep = 0;
        savedMaxLevel = 0;
        allLevelsOpen = false;
        // The level select starts in world 0.
        worldIndex = 9;
        worldFirstLevels = new int[] {0, 2, 5, 6, 8, 9, 11};
        (new String[1])[0] = "/3";
        levelMarkerOffsets = new byte[] {-30, 0, 30, 0, -43, 0, 6, 0, 54, 0, 1, 0, -29, 0, 37, 0, 1, 0};
        levelNodes = new byte[][] {{2, 6, 8}, {1, 4, 7, 9}, {4, 8}, {2, 6, 8}, {4, 8}};
        routePoints = new byte[][] {{-61, 0, -46, 0, -30, 0, -15, 0, 1, 0, 15, 0, 30, 0, 45, 0, 60, 0},
                {-58, 0, -43, 0, -29, 0, -8, 0, 6, 0, 22, 0, 37, 0, 54, 0, 62, 0},
                {-61, 0, -46, 0, -30, 0, -15, 0, 1, 0, 15, 0, 30, 0, 45, 0, 60, 0},
                {-58, 0, -43, 0, -29, 0, -8, 0, 6, 0, 22, 0, 37, 0, 54, 0, 62, 0},
                {-61, 0, -46, 0, -30, 0, -15, 0, 1, 0, 15, 0, 30, 0, 45, 0, 60, 0}};
        markerNode = 0;
        markerTarget = 0;
        // The marker starts idle on a level.
        markerState = 2;
        soundOn = true;
        // Nothing to resume at start.
        loopCounter = -1;
        maxCountdown = 20;
    }

    /**
     * Full-screen canvas. The random generator is seeded from the clock, and the first paint runs
     * state 0, which allocates the sprite table and moves on to the boot sequence.
     */
    GameWorld() {
        this.setFullScreenMode(true);
        paused = false;
        random = new Random(System.currentTimeMillis());
        screenState = 0;
        previousState = -1;
        animTick = 0;
    }

    @Override
    public final void paint(Graphics paintGraphics) {
        try {
            graphics = paintGraphics;
            ++animTick;
            tickCounter = 83;
            switch (screenState) {
                case 0 ->
                    initSprites();
                case 1 ->
                    drawMenuState();
                case 2 ->
                    paintMenu();
                case 5 ->
                    drawStageSelect();
                case 6, 20 ->
                    drawMenu();
                case 7 ->
                    handleMenuKeys();
                // Actor draws through its own Graphics reference, which is refreshed here each
                // frame before the gameplay update.
                case 8 -> {
                    Actor.canvasGraphics = graphics;
                    updateFrame();
                }
                case 9 ->
                    updateLoading();
                case 12 ->
                    drawConfirmDialog();
                case 14 ->
                    drawIntro();
                case 15 -> {
                    updateTransition();
                    // The result overlay is drawn on top of the transition only once
                    // barTargetHeight has reached barHeight.
                    if (barTargetHeight == barHeight) {
                        this.drawResultScreen();
                    }
                }
                case 18 ->
                    drawTitleScreenBackground();
                case 19 ->
                    updateLevelSelect();
                case 23 ->
                    drawYesNoPrompt();
                case 27 ->
                    drawTextInput();
                case 30 ->
                    startNewGame();
                case 32 ->
                    drawSelectionScreen(resultType);
                default -> {
                }
            }
            graphics = null;
            // Latching after the handlers means keys pressed during this frame are seen on the
            // next one, each press for one frame.
            updateInput();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set even after an exception, so run does not wait forever on a frame that fails.
        framePainted = true;
    }

    /**
     * Slides the gauge panel. It is forced open while certain player moves last; otherwise it
     * stays shown for about 4000 ms and then hides.
     */
    private static void updateMenuState() {
        // The panel is forced open while player.moveKind is 8 or in 13..25, or for one call after
        // forceRedraw; opening also restarts the hide delay.
        if (player.moveKind != 8 && (player.moveKind < 13 || player.moveKind > 25) && !forceRedraw) {
            hudForcedOpen = false;
        } else {
            hudForcedOpen = true;
            counter = 0;
            forceRedraw = false;
        }

        // Opening moves 5 px a frame. From -41 the values are -36, -31 and so on to -1, then 4,
        // which is clamped to 0: nine frames in all.
        if (hudForcedOpen && scrollOffset < 0) {
            scrollOffset += 5;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        // Not forced and not fully hidden. At 83 ms a frame the 4000 ms delay passes on the 49th
        // frame, after which the panel slides out 5 px a frame; before that, a panel that was
        // still opening keeps opening.
        if (!hudForcedOpen && scrollOffset > -41) {
            counter += tickCounter;
            if (counter >= 4000) {
                scrollOffset -= 5;
            } else if (scrollOffset < 0) {
                scrollOffset += 5;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }

            if (scrollOffset < -41) {
                scrollOffset = -41;
            }
        }

    }

    /**
     * The outer color fills the box and the inner color fills it less a 1 px border, then
     * outer-colored lines are drawn every gridStep px. With w 60 and gridStep 5, (60 - 2) / 5 = 11
     * gives lines at x + 0 through x + 55.
     */
    public static final void drawGridBox(int colorOuter, int colorInner, int x, int y, int h, int w) {
        int s
                = w;
        setColor(colorOuter);
        fillRect(x, y, s, h);
        setColor(colorInner);
        fillRect(x + 1, y + 1, s - 2, h - 2);
        setColor(colorOuter);
        if (w > 0) {
            for (int col = 0; col <= (s - 2) / gridStep; ++col) {
                drawLine(x + col * gridStep, y, x + col * gridStep, y + h - 1);
            }
        }
    }

    /**
     * Two stacked gauges, energy out of maxEnergy and health out of maxHealth. Every y
     * includes scrollOffset, so the whole panel slides together.
     */
    private static void drawGauges() {
        // Cleared on each draw. Outside normal play paintWorld only draws the gauges while active
        // is set, so they appear on frames where something has set it again.
        active = false;
        sprites[35].drawFrame(graphics, 0, 0, scrollOffset, 0, 0, 0);
        setColor(15773760);
        drawRect(56, 8 + scrollOffset, maxEnergy + 14, 8);
        setColor(0);
        fillRect(70, 9 + scrollOffset, maxEnergy, 7);
        // Energy uses only the grid box; health below it also gets a darker bar and a lighter
        // inset under its grid.
        drawGridBox(1611800, 63488, 70, 10 + scrollOffset, 5, energy);
        setColor(8402944);
        drawRect(70, 9 + 8 + scrollOffset, maxEnergy, 1);
        setColor(15773760);
        drawRect(56, 9 + 9 + scrollOffset, maxHealth + 14, 8);
        setColor(0);
        fillRect(70, 9 + 10 + scrollOffset, maxHealth, 7);
        setColor(2132128);
        fillRect(70, 9 + 11 + scrollOffset, health, 5);
        setColor(3725552);
        fillRect(71, 9 + 12 + scrollOffset, health - 2, 3);
        drawGridBox(2132128, 3725552, 70, 9 + 11 + scrollOffset, 5, health);
        // Frame 0 is drawn under the gauges and frame 2 + Actor.hudFrameOffset over them.
        sprites[35].drawFrame(graphics, 2 + Actor.hudFrameOffset, 0, scrollOffset, 0, 0, 0);
    }

    public static final void drawCornerIcon() {
        // The icon needs a control scheme other than 2, the gauges allowed and the letterbox bars
        // nearly open.
        if (Actor.controlScheme != 2 && continueAvailable && barHeight < 5) {
            sprites[35].drawFrame(graphics, 5, 10, 307, 0, 0, 0);
        }

    }

    /**
     * Result screen of state 32 after a beam phase. It shows the four-slot ring for energy (mode
     * 0) or health (mode 1), applies the reward on its first frame, and returns to play on any key
     * from its third frame on.
     */
    private static void drawSelectionScreen(int mode) {
        paintWorld();
        active = true;
        setColor(-587202560);
        setClip(19, 30, 202, 252);
        fillRect(19, 30, 202, 252);
        setColor(15692292);
        drawRect(19, 30, 201, 251);
        // Mode 0 counts energyPieces pieces and mode 1 counts healthPieces pieces; at most four fit
        // on the ring.
        int slots = mode == 0 ? energyPieces : healthPieces;
        // After a completed set the piece counter is already 0, so the ring is shown full.
        if (resultFlag) {
            slots = 4;
        }

        ++stateStep;
        // Applied once, on the first frame of the screen: a full set of four raises the maximum by 10
        if (!resultFlag && stateStep == 1) {
            // Energy: a full set resets the pieces, raises the maximum by 10 up to 120 and refills
            // energy; otherwise energy gains 10 up to the maximum. With maxEnergy already at 120,
            // a full set leaves it at 120.
            if (mode == 0) {
                if (slots == 4) {
                    energyPieces = 0;
                    maxEnergy += 10;
                    if (maxEnergy > 120) {
                        maxEnergy = 120;
                    }

                    energy = maxEnergy;
                    resultFlag = true;
                    active = true;
                } else {
                    energy += 10;
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                }
            } else if (mode == 1) {
                // Health works the same way, except that the 10 point refill for an incomplete set
                // needs Actor.healingAllowed.
                if (slots == 4) {
                    healthPieces = 0;
                    maxHealth += 10;
                    if (maxHealth > 120) {
                        maxHealth = 120;
                    }

                    health = maxHealth;
                    resultFlag = true;
                    active = true;
                } else {
                    if (Actor.healingAllowed) {
                        health += 10;
                    }

                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                }
            }
        }

        // Each shape is drawn three times, offset by -1, 0 and 1 px, for thicker lines. << binds
        // looser than -, so 65 - off << 1 is (65 - off) * 2: 130 at off 0. That gives a circle
        // centered on (120,120), like the rectangle and the inner circle, both of size 92.
        for (int off = -1; off <= 1; ++off) {
            setColor(teamColors[(off == 0 ? 0 : 1) + mode * 2]);
            drawArc(55 + off, 55 + off, 65 - off << 1, 65 - off << 1, 0, 360);
            drawRect(74 + off, 74 + off, 46 - off << 1, 46 - off << 1);
            drawArc(74 + off, 74 + off, 46 - off << 1, 46 - off << 1, 0, 360);

            for (int slot = 0; slot < 4; ++slot) {
                drawLine(barOffsets[slot * 2 + (off + 1) * 10], barOffsets[slot * 2 + 1 + (off + 1) * 10],
                        barOffsets[slot * 2 + 2 + (off + 1) * 10], barOffsets[slot * 2 + 3 + (off + 1) * 10]);
                sprites[35].drawFrame(graphics, 17, bodyCoords[slot * 2], bodyCoords[slot * 2 + 1], 0, 0, 0);
                // Collected slots get the piece animation: 1 for energy and 3 for health.
                if (slot < slots) {
                    sprites[33].palette = 0;
                    sprites[33].drawAnimationFrame(graphics, mode == 0 ? 1 : 3, 0, bodyCoords[slot * 2],
                            bodyCoords[slot * 2 + 1], 0, 0, 0);
                }
            }
        }

        String text;
        textFont.palette = 0;
        // 52 is the character code of '4', so 52 - slots is the digit of 4 - slots: with one piece
        // the text shows '3'.
        if (slots < 4) {
            // '#' is replaced by the number of pieces still missing
            text = getText(0, 56 + mode).replace('#', (char) (52 - slots));
        } else {
            text = getText(0, 58 + mode);
        }

        textFont.drawWrappedString(graphics, text, 120, 195, 17, 180, 0, -1);
        // The prompt blinks, drawn on 5 of every 10 frames.
        if (stateStep > 2) {
            if (animTick % 10 < 5) {
                textFont.drawWrappedString(graphics, getText(0, 10), 120, 267, 17, 230, 0, -1);
            }

            // Any key returns to play, restoring the continueAvailable that endPhase cleared for
            // this screen.
            if (anyPressed()) {
                screenState = 8;
                active = true;
                resultFlag = false;
                continueAvailable = true;
            }
        }

    }

    /**
     * Pauses when hidden: run stops repainting while paused, and a playing track is remembered so
     * that showNotify can have it restarted.
     */
    @Override
    protected final void hideNotify() {
        // Setting the shown canvas current again (startApp) still sends it a hide after its show.
        if (isShown()) return;
        // 400 is Player.STARTED: remember the track that was playing
        if (currentTrack >= 0 && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            loopCounter = currentTrack;
        }

        stopTrack();
        paused = true;
    }

    /**
     * Resumes drawing and input after the canvas is shown again.
     */
    @Override
    protected final void showNotify() {
        active = true;
        paused = false;
        // Every screen except boot, loading and state 15 restarts its animation counter.
        if (screenState != 0 && screenState != 1 && screenState != 9 && screenState != 15) {
            animTick = 0;
        }

        // Returning to state 8 with no phase active and isInGame() false switches to state 14 with
        // the cursor at 0.
        if (screenState == 8 && !phaseActive && !isInGame()) {
            cursorIndex = 0;
            setState(14);
        }

        // Music restarts three frames later through run, unless the in-game menu is up.
        if (loopCounter >= 0 && screenState != 14) {
            resumeCountdown = 3;
        }

        // Keys pressed while the canvas was hidden are discarded.
        clearInput();
    }

    /**
     * Overlay for state 15, drawn once the bars have closed: the world, a panel with text 85 and a
     * soft key bar.
     */
    private void drawResultScreen() {
        active = true;
        paintWorld();
        drawRegion(0, 0, 240, 320);
        drawDialog("", getText(0, 17));
        setClip(0, 0, 240, 320);
        textFont.drawString(graphics, getText(0, 85), 120, 160, 17);
        // On this key both hit counters are reset and finishLevel leaves state 15 for the level
        // select, so paint no longer draws the overlay.
        if (isPressed(327712)) {
            barHeight = 0;
            barTargetHeight = 0;
            finishLevel();
        }

    }

    /**
     * Sets selectedLevel to the next index (levelIndex + 1) when forward is true, otherwise to
     * levelIndex, and moves worldIndex to match. worldIndex is offset by 9, so worldIndex - 9
     * indexes worldFirstLevels.
     */
    public static final void selectLevel(boolean forward) {
        selectedLevel = levelIndex + (forward ? 1 : 0);
        // Index 9 wraps to 0 and worldIndex returns to its base of 9.
        if (levelIndex + (forward ? 1 : 0) == 9) {
            selectedLevel = 0;
            worldIndex = 9;
        } else {
            // worldIndex only rises here: it advances while the next threshold is not above
            // selectedLevel. From 9 with selectedLevel 2: threshold 2 gives 10, then 5 stops. With
            // selectedLevel at most 8 it stops at 13, so the read stays inside the seven entries.
            while (worldFirstLevels[worldIndex - 9 + 1] <= selectedLevel) {
                ++worldIndex;
            }
        }
    }

   /**
    * Central screen switch. It stops or starts music and loads or drops images according to the
    * new and old state, then records previousState, resets animTick and clears input. Callers
    * often set more fields after it returns.
    */
   public static final void setState(int state) {
      // Entering loading stops the music and picks a loading tip: tip 0 for level 0, and 0 to 6
      // otherwise.
      if (state == 9) {
         stopTrack();
         loadingHint = levelIndex == 0 ? 0 : randomRange(0, 7);
         resumeCountdown = 0;
      } else if (state == 12) {
         stopTrack();
         playTrackOnce(-1);
      } else if (state == 15) {
         stopTrack();
         playTrackOnce(-1);
         barHeight = 1;
         barTargetHeight = 160;
      } else if (state == 8 && screenState == 9) {
         resumeCountdown = 0;
         restartTrack();
      }

      // State 20 starts at level 0 with its scrolling text at y 280.
      if (state == 20) {
         selectedLevel = 0;
         levelSelectTick = 0;
         scrollTextY = 280;
         worldIndex = 10;
         transitionStep = 12;
      }

      // Both level select states open with the loading wheel shown, and they need the back buffer
      // for the map.
      if (state == 19 || state == 20) {
         menuId = 0;
         worldTransition = 2;
         worldLoadStep = 0;
         transitionStep = 12;
         createOffscreen();
      }

      // State 6 scrolls text 28 with the app's MIDlet-Version in place of X.X.X, or 0.0.0 when the
      // property is missing.
      if (state == 6) {
         scrollTextY = 268;
         String aboutText = getText(0, 28);
         playTrackOnce(-1);
         String version;
         if ((version = GloftSOFD.app.getAppProperty("MIDlet-Version")) == null) {
            version = "0.0.0";
         }

         // put the application version in place of the placeholder
         int placeholder;
         if ((placeholder = aboutText.indexOf("X.X.X")) != -1) {
            texts[0][28] = aboutText.substring(0, placeholder) + " " + version + aboutText.substring(placeholder + 5);
         }

         worldTransition = 0;
      }

      // Main menu: with a saved game (a non-zero short at offset 16), menu 2 is used with the
      // cursor on its second item.
      if (state == 2) {
         cursorIndex = 0;
         if (readShort(saveBuffer, 16) == 0) {
            menuId = 0;
         } else {
            menuId = 2;
            cursorIndex = 1;
         }

         // Coming from one of the listed menu states keeps the music playing; coming from anywhere
         // else stops it. Either way the menu track is then loaded and played.
         switch (screenState) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 18:
            case 19:
            case 20:
            case 30:
               break;
            default:
               stopTrack();
               break;
         }

         loadTrackData(-1);
         playTrackOnce(0);
      }

      // The image for the menu icons exists only while the main menu is up.
      if (screenState == 2 && state != 2) {
         buttonImage = null;
      } else if (state == 2 && screenState != 2) {
         try {
            if (buttonImage == null) {
               buttonImage = Image.createImage("/new.png");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (state == 14) {
         menuId = 1;
      }

      // The in-game menu and state 7 play no music.
      if (state == 14 || state == 7) {
         stopTrack();
      }

      if (state == 9) {
         backgroundImage = null;
      }

      repaintNeeded = false;
      if (state == 13 || state == 12 || state == 14 || state == 31 || state == 15 || state == 32) {
         repaintNeeded = true;
      }

      // Returning to play from the in-game menu or from state 12 resumes the level track.
      if (state == 8 && (screenState == 14 || screenState == 12)) {
         restartTrack();
      }

      // Handlers count frames from animTick, so every state starts at 0 and sees 1 on its first
      // paint.
      animTick = 0;
      previousState = screenState;
      screenState = state;
      clearInput();
   }

   /**
    * Main loop on its own thread: repaint, wait for the frame, then sleep out the rest of 83 ms.
    * Once screenState is 11 the app is destroyed.
    */
   public final void run() {
      isRunning = true;
      while (screenState != 11) {
         elapsed = System.currentTimeMillis();
         if (!paused) {
            // A pending resume counts down outside the in-game menu, play and loading (or in play
            // while a phase runs), and not in state 5 opened from the in-game menu.
            if ((screenState != 14 && screenState != 8 && screenState != 9 || screenState == 8 && phaseActive)
                  && (screenState != 5 || previousState != 14) && resumeCountdown > 0) {
               // The pre-decrement makes the track start once. From 3 it goes to 2, then 1; at 0
               // the track plays, and the loop test then decrements to -1 and stops.
               while (--resumeCountdown == 0) {
                  playTrack(loopCounter, -1);
               }
            }

            framePainted = false;
            repaint();
            // wait until the frame has been painted
            while (!framePainted) {
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
               }
            }
         }

         // Guards against the clock moving back, so elapsedTime is never negative.
         elapsed = Math.min(elapsed, System.currentTimeMillis());
         elapsedTime = System.currentTimeMillis() - elapsed;
         try {
            // The frame budget is 83 ms, about 12 frames a second; a 30 ms frame sleeps 53 ms. A
            // frame that overran still sleeps 1 ms.
            Thread.sleep(Math.max(1L, 83 - elapsedTime));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      isRunning = false;
      // Ending the loop also ends the app.
      GloftSOFD.app.destroyApp(true);
   }

   /** Ends the game from outside as the in-game exit does: the music stops and the loop ends. */
   public static final void quitGame(boolean unconditional) {
      stopTrack();
      screenState = 11;
   }

   public final void resume() {
      if (paused) {
         paused = false;
      }

   }

   /**
    * While paused, run skips repainting but keeps its 83 ms sleeps.
    */
   public final void pause() {
      paused = true;
   }

   /**
    * Thin wrappers over the Graphics of the current paint; they need graphics to have been set by
    * paint.
    */
   private static void setClipRegion(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   public static final void setClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   public static final void setColor(int color) {
      graphics.setColor(color);
   }

   public static final void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   public static final void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   public static final void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public static final void drawImage(Image img, int x, int y, int anchor) {
      graphics.drawImage(img, x, y, anchor);
   }

   public static final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
      graphics.fillArc(x, y, w, h, startAngle, arcAngle);
   }

   public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public static final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
      graphics.drawArc(x, y, w, h, startAngle, arcAngle);
   }

   /**
    * Phase 14 keeps the dialog open and its animation stepping while dialogText is set; once
    * drawDialog clears it, the phase ends.
    */
   static final void updateDialog() {
      if (dialogText != null) {
         drawDialog(0);
         ++animStep;
         return;
      }

      endPhase();
   }

   /**
    * Column of light at centerX, centerY, in stages driven by animStep: bars spanning from the
    * center to the top, a pulsing column, a narrowing column, a thin vanishing line, then the end
    * action. hold lengthens the pulsing and narrowing stages.
    */
   static final void drawBeam(int colorIndex, boolean closing, int hold) {
      active = true;
      int x = centerX - cameraX;
      int y = centerY - cameraY;
      // animStep only advances when closing or with no phase active, so during a phase the opening
      // holds on its current frame.
      if (closing || !phaseActive) {
         ++animStep;
      }

      // Stage 1, animStep 1 to 5: height is y * animStep / 5 in 8-bit fixed point. With y 200 the
      // bars span rows 160 to 200 at step 1 and rows 0 to 200 at step 5.
      if (animStep <= 5) {
         // bars grow down to the center
         int height = ((y << 8) / 5) * animStep >> 8;
         setColor(beamColors[colorIndex]);
         fillRect(x - 12, y - height, 24, height);
         setColor(beamEdgeColors[colorIndex]);
         fillRect(x - 12 - 10, y - height, 10, height);
         fillRect(x + 12, y - height, 10, height);
         return;
      }

      // Stage 2, until step 19 + hold: pulse runs 0, 1, 2, 3, 3, 2, 1, 0 over each 8 frames. At
      // pulse 3 the core loses 2 px on each side and each edge shrinks from 10 to 8 px.
      if (animStep <= 19 + hold) {
         int pulse = (animStep - 5 - hold - 1) % 8;
         if (pulse > 3) {
            pulse = 7 - pulse;
         }

         int inner = 3072 * pulse / 14 >> 8;
         int outer = 1280 * pulse / 14 >> 8;
         setColor(beamColors[colorIndex]);
         fillRect(x - 12 + inner, 0, (12 - inner) * 2, y);
         setColor(beamEdgeColors[colorIndex]);
         fillRect(x - 12 - (5 - outer) * 2 + inner, 0, (5 - outer) * 2, y);
         fillRect(x + 12 - inner, 0, (5 - outer) * 2, y);
         return;
      }

      // Stage 3, with hold 0: shrink goes from 0 to 13, narrowing the core from 24 to 2 px (inner
      // is 11 at shrink 13) and each edge from 10 to 2 px.
      if (animStep <= 33 + hold * 2) {
         int shrink = animStep - 19 - 1 - hold * 2;
         int inner = 3072 * shrink / 14 >> 8;
         int outer = 1280 * shrink / 14 >> 8;
         setColor(beamColors[colorIndex]);
         fillRect(x - 12 + inner, 0, (12 - inner) * 2, y);
         setColor(beamEdgeColors[colorIndex]);
         fillRect(x - 12 - (5 - outer) * 2 + inner, 0, (5 - outer) * 2, y);
         fillRect(x + 12 - inner, 0, (5 - outer) * 2, y);
         return;
      }

      // Stage 4, five frames: a 2 px line from the top whose lower end moves up to the top.
      if (animStep <= 38 + hold * 2) {
         int height = (animStep - 33 - hold * 2) * ((y << 8) / 5) >> 8;
         setColor(beamColors[colorIndex]);
         fillRect(x - 1, 0, 2, y - height);
         return;
      }

      // Finished. A closing beam opens the pending dialog as phase 14, clearing phaseActive first
      // because startPhase ignores requests while a phase is active, or else ends its phase. A
      // non-closing beam only stops the scripted beam.
      if (closing) {
         if (dialogText != null) {
            phaseActive = false;
            startPhase(14);
            return;
         }

         endPhase();
         return;
      }

      cameraActive = false;
   }

   /**
    * Black box with three nested outlines. drawRect covers w + 1 pixels, hence the - 1 on each
    * width.
    */
   public static final void drawPanel(int x, int y, int w, int h) {
      setColor(0);
      fillRect(x, y, w, h);
      setColor(15244571);
      drawRect(x, y, w - 1, h - 1);
      setColor(0);
      drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
      setColor(10374921);
      drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
   }

   /**
    * Top dialog: it grows for 9 frames after start, then shows three lines of dialogText from
    * firstLine and pages on a key press.
    */
   public static final void drawDialog(int start) {
      int step;
      // Steps 0 to 8: x = 120 - 15 * step with width 30 * step keeps it centered, while y = 160 -
      // 20 * step moves up and the height grows 4 per step, reaching 240 by 32 at 0,0 on step 8.
      if ((step = animStep - start) <= 8) {
         // panel opening animation
         drawPanel(120 - 15 * step, 160 - 20 * step, 15 * step * 2, 4 * step);
      } else {
         drawPanel(0, 0, 240, 75);
         textFont.textOffset = 0;
         textFont.drawWrappedString(graphics, dialogText, 15, 10, 20, 215, firstLine, 3);
         sprites[35].drawAnimationFrame(graphics, 4, animTick % 6 >> 1, 232, 55, 0, 0, 0);
         // A press first steps firstLine forward in threes while lineCount is above 3. Only after
         // that does a press close the dialog.
         if (isPressed(327712) || isPressed(33024)) {
            if (lineCount > 3) {
               lineCount -= 3;
               firstLine += 3;
            } else {
               dialogText = null;
               clearInput();
            }
         }
      }

      // The soft key bar goes under every dialog frame, with text 17 at the left edge.
      drawDialog("", getText(0, 17));
   }

   /**
    * Phase 5 message panel: it moves from where the message was raised toward the top of the
    * screen, then shows the title and text until dismissed.
    */
   public static final void drawMessage() {
      int step = introStep;
      setClipRegion(0, 0, 240, 320);
      // With messageX 20 the centers are 20, 40, 60, 80 and 100 for steps 0 to 4; step 5 jumps to
      // the full panel.
      if (step <= 4) {
         // panel moves from its origin to the top of the screen while growing
         int x = messageX + (120 - messageX) * step / 5;
         int y = messageY + (37 - messageY) * step / 5;
         int halfWidth = 24 * step;
         int halfHeight = 7 * step;
         drawPanel(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2);
      } else {
         // Icon layout applies when messagePortrait is not -1 and at most 2. Text then starts at x
         // 55 and wraps at width 177.
         boolean withIcon = messagePortrait != -1 && messagePortrait <= 2;
         drawPanel(0, 0, 240, 75);
         if (messageLayout == 0) {
            textFont.drawString(graphics, messageTitle, withIcon ? 55 : 5, 10, 20);
            textFont.textOffset = 0;
            textFont.drawWrappedString(graphics, dialogText, withIcon ? 55 : 5, 23, 20, withIcon ? 177 : 215, firstLine, 3);
         } else {
            if (withIcon) {
               sprites[-1].drawFrame(graphics, messagePortrait, 190, 4, 1, 0, 0);
            }

            textFont.drawString(graphics, messageTitle, 5, 10, 20);
            textFont.textOffset = 0;
            textFont.drawWrappedString(graphics, dialogText, 5, 23, 20, withIcon ? 177 : 215, firstLine, 3);
         }

         sprites[35].drawAnimationFrame(graphics, 4, animTick % 6 >> 1, messageLayout == 0 ? 228 : 190, 55, 0, 0, 0);
      }

      ++introStep;
      // In the in-game menu the message is only drawn. Elsewhere a key pages three lines at a
      // time, and the key on the last page ends the phase.
      if (screenState != 14 && (isPressed(327712) || isPressed(33024))) {
         if (lineCount > 3) {
            lineCount -= 3;
            firstLine += 3;
            return;
         }

         dialogText = null;
         endPhase();
         clearInput();
      }

   }

   /**
    * Shrinking circle with random rays around x,y. When it is done it fires the end effect of type
    * 3 or 4, which spawns actors from the player, and marks itself finished.
    */
   public static final void drawTransition(int type, int x, int y, int speed) {
      // A negative transitionStep means no transition is running. It is set to -1 at the end, so
      // the end effects below run only once.
      if (transitionStep < 0) {
         return;
      }

      // transitionStep counts up by speed before drawing, and radius = 240 - transitionStep. With
      // speed 20 starting from 0, the radii are 220, 200 and so on. The end effects run on the
      // first call that finds it above 240.
      if (transitionStep <= 240) {
         transitionStep += speed;
         int radius = 240 - transitionStep;
         // Only the top byte of the shifted value survives the mask, so the red, green and blue
         // parts are always zero.
         int color = 60928 - 54 * transitionStep << 16 & ~0xffffff;
         setColor(color);
         int left = x - radius;
         int top = y - radius;
         int width = 2 * radius;
         int height = 2 * radius;
         // Types 0 to 2 draw the filled circle; types 3 and 4 draw only the rays, whose color
         // differs for types 1 and 4.
         if (type >= 0 && type <= 2) {
            fillArc(left, top, width, height, 0, 360);
         }

         int rayLength = radius >> 2;
         if (type != 4 && type != 1) {
            setColor(16768066);
         } else {
            setColor(5882111);
         }

         setClip(0, 0, 240, 320);

         // rays of random length around the center
         for (int ray = 0; ray < 20; ++ray) {
            // Each wedge is a quarter of the radius plus up to half of that at random. There are
            // 20 of them, 2 degrees wide, every 18 degrees starting at 9.
            int length = rayLength + randomRange(0, rayLength >> 1);
            fillArc(x - length, y - length, length * 2, length * 2, 360 * ray / 20 + 9, 2);
         }

         setClip(0, 0, 240, 320);
         return;
      }

      // Type 3: if the ally check passes, the player switches animation and Actor.inCutscene kind
      // 39 actors are spawned from it, each given its index in bounceCount. The phase ends unless
      // it is 14.
      if (type == 3) {
         if (Actor.overlapsAlly(Actor.attackRanges[Actor.bestDistances[Actor.checkpoint]])) {
            Actor.lastDir = 0;
            Actor.idleCountdown = 2;
            player.resetAnimation(16);
            Actor.inCutscene = Actor.hitboxSizes[Actor.bestDistances[0]];
            Actor.objectPool = new Actor[Actor.inCutscene];

            for (int index = 0; index < Actor.inCutscene; ++index) {
               Actor.objectPool[index] = player.spawnActor(39, 1, 16, 0, -22, 302, false);
               Actor.objectPool[index].flags |= 4096;
               Actor.objectPool[index].bounceCount = index;
               Actor.objectPool[index].timer = 600;
               Actor.objectPool[index].aimY = 0;
               Actor.objectPool[index].startX2 = Actor.bestDistances[Actor.checkpoint];
               Actor.objectPool[index].anchorValue = 0;
               Actor.objectPool[index].addBonusSpeed();
               Actor.objectPool[index].flags |= 16;
            }
         }

         if (phase != 14) {
            endPhase();
         }
      } else if (type == 4) {
         // Type 4 keeps up to two spawned allies. The newest, moving with velX 2048 in its facing
         // direction, goes in alliedList[0]; the previous one moves to slot 1 with its timer set
         // to 1000. The phase always ends.
         Actor.lastDir = 1;
         Actor.idleCountdown = 2;
         if (Actor.overlapsAlly(Actor.attackRanges[Actor.bestDistances[Actor.checkpoint]])) {
            player.resetAnimation(22);
            if (Actor.alliedList == null) {
               Actor.alliedList = new Actor[2];
            }

            if (Actor.alliedList[0] != null) {
               Actor.alliedList[1] = Actor.alliedList[0];
               if (Actor.alliedList[1].moveKind == 8 || Actor.alliedList[1].moveKind == 9 || Actor.alliedList[1].moveKind == 10) {
                  Actor.alliedList[1].setAnimation(10);
               }

               Actor.alliedList[1].timer = 1000;
            }

            Actor.alliedList[0] = player.spawnActor(39, 1, 7, player.facingLeft ? 10 : -10, -50, 302, false);
            Actor.alliedList[0].flags |= 16;
            Actor.alliedList[0].velX = Actor.alliedList[0].facingLeft ? -2048 : 2048;
            Actor.alliedList[0].addBonusSpeed();
         }

         endPhase();
      }

      // Marks the effect finished so its end runs only once.
      transitionStep = -1;
   }

   /**
    * Rays like drawTransition's, whose base radius shrinks as Actor.actorCount grows: 100 at 0, 50
    * at 225 and 0 at 450.
    */
   public static final void drawBurst(int type, int x, int y) {
      int radius = 100 * (450 - Actor.actorCount) / 450;
      int color;
      if (type == 1) {
         color = 5882111;
      } else {
         color = 16768066;
      }

      graphics.setColor(color);

      for (int ray = 0; ray < 20; ++ray) {
         int length = radius + randomRange(0, radius >> 1);
         fillArc(x - length, y - length, length * 2, length * 2, 360 * ray / 20 + 9, 2);
      }

   }

   /**
    * Zeroes the camera position, target and velocity and runs updateViewport(1) so the camera is
    * aimed at the player again.
    */
   private static void resetCamera() {
      // In a menu on a level whose levelModes entry is 2, the camera is left untouched.
      if (activeMenu != -1 && levelModes[levelIndex] == 2) {
         return;
      }

      cameraY = 0;
      cameraX = 0;
      cameraTargetY = 0;
      cameraTargetX = 0;
      cameraVelY = 0;
      cameraVelX = 0;
      cameraLocked = false;
      cameraSpeed = 0;
      updateViewport(1);
   }

   /**
    * Per-frame camera update. Flags bit 1 aims straight at the player, and bit 4 keeps the
    * horizontal follow going while the player stands still. It detects scene edges, chooses a
    * target per axis unless that axis is held, moves by approachValue, and clamps to the scene and
    * the map.
    */
   public static final void updateViewport(int flags) {
      boolean scripted = false;
      if (hasRunnableScript()) {
         scripted = true;
      }

      if (player == null) {
         return;
      }

      atEdge = false;
      atLeftEdge = false;
      atRightEdge = false;
      atBottomEdge = false;
      atTopEdge = false;
      // Only in normal play: the edge flags mark sides where the view already lies outside the
      // current scene's bounds.
      if (activeMenu == -1 && !scripted && currentScene != null) {
         if (cameraX + 240 > currentScene.bounds[2]) {
            atRightEdge = true;
            atEdge = true;
         }

         if (cameraX < currentScene.bounds[0]) {
            atLeftEdge = true;
            atEdge = true;
         }

         if (cameraY + 320 > currentScene.bounds[3]) {
            atBottomEdge = true;
            atEdge = true;
         }

         if (cameraY < currentScene.bounds[1]) {
            atTopEdge = true;
            atEdge = true;
         }
      }

      if (atEdge) {
         // Right after a scene change the target jumps into the scene. Vertically it goes to the
         // top or bottom edge that was crossed; otherwise horizontally to the scene's right end
         // when the player moves or faces left, else to its left end.
         if (sceneChanged) {
            cameraTargetY = player.posY - 220;
            if (!atTopEdge && !atBottomEdge) {
               if (player.velX < 0 || player.velX == 0 && player.facingLeft) {
                  cameraTargetX = boundRight - 240;
               } else {
                  cameraTargetX = boundLeft;
               }
            } else if (atTopEdge) {
               cameraTargetY = boundTop;
            } else {
               cameraTargetY = boundBottom - 320;
            }

            cameraFollowing = true;
         } else if (shakeCountY == 0) {
            // Outside a scene change, and with no vertical shake running, only the vertical target
            // follows the player, putting it 220 px below the top of the view.
            cameraTargetY = player.posY - 220;
         }

         deadBandTop = cameraTargetY + 100;
         // On a crossed side the camera jumps straight to the target instead of easing.
         if (atLeftEdge || atRightEdge) {
            cameraX = cameraTargetX;
         }

         if (atTopEdge || atBottomEdge) {
            cameraY = cameraTargetY;
         }

         if (shakeCountY <= 0 && shakeCountX <= 0) {
            followPlayer();
         }
      } else {
         cameraFollowing = false;
      }

      // Axis holds: a following camera holds both axes. A menu holds x on frameSkip 0 or 3, or on
      // 4 and above with adsEnabled, and holds y except on level 3.
      if (!cameraLocked && !scripted) {
         boolean holdX = false;
         boolean holdY = false;
         if (cameraFollowing) {
            holdX = true;
            holdY = true;
         }

         if (activeMenu != -1) {
            if (frameSkip == 0 || frameSkip == 3 || frameSkip >= 4 && adsEnabled) {
               holdX = true;
            }

            if (levelIndex != 3) {
               holdY = true;
            }
         }

         // Level 9 in a menu with frameSkip 4 or more: with adsEnabled only x is held; without it,
         // or when actorFound is set (it is then cleared), both axes are held.
         if (levelIndex == 9) {
            if (activeMenu != -1 && frameSkip >= 4 && adsEnabled) {
               holdX = true;
               holdY = false;
            }

            if (activeMenu != -1 && frameSkip >= 4 && (!adsEnabled || actorFound)) {
               holdX = true;
               holdY = true;
               actorFound = false;
            }
         }

         // The horizontal target leaves 160 px of view ahead of the player either way: posX - 160
         // when facing left, posX - 80 when facing right.
         if (!holdX) {
            cameraTargetX = player.facingLeft ? player.posX - 160 : player.posX - 80;
            lastCameraPhase = cameraPhase;
            cameraPhase = 0;
            // With the player not collidable and no focus actor, phase 1 means on target without
            // having just caught up, and phase 2 means still moving; phase 1 stops horizontal
            // movement below.
            if (!player.collidable && Actor.focusActor == null) {
               if (Math.abs(cameraTargetX - cameraX) <= 0) {
                  if (lastCameraPhase != 2) {
                     cameraPhase = 1;
                  } else {
                     cameraPhase = 2;
                  }
               } else {
                  cameraPhase = 2;
               }
            }
         }

         if (!holdY) {
            cameraSide = -1;
            player.updateBounds();
            // Vertical dead band from deadBandTop to deadBandTop + 120. Side 0 is chosen when the
            // player's top reaches deadBandTop, and side 1 when posY reaches deadBandTop + 120.
            if (player.bounds[1] <= deadBandTop) {
               cameraSide = 0;
            }

            // Side 1 applies when posY is at least deadBandTop + 120. It is checked after side 0,
            // so it wins when both hold.
            if (player.posY >= deadBandTop + 120) {
               cameraSide = 1;
            }

            // The band only moves when the player heads toward the side it touches or is against a
            // wall that way, or when a focus actor or target is set. It then moves so the player's
            // top or bottom lies on its edge.
            if ((player.velY < 0 || player.isAgainstWall(true) || Actor.focusActor != null || player.hasTarget)
                  && cameraSide == 0
               || (player.velY > 0 || player.isAgainstWall(false) || Actor.focusActor != null || player.hasTarget)
                  && cameraSide == 1) {
               if (cameraSide == 0) {
                  deadBandTop = player.bounds[1];
               } else {
                  deadBandTop = player.bounds[3] - 120;
               }

               // cameraTargetY stays 100 above deadBandTop, matching deadBandTop = cameraTargetY +
               // 100 elsewhere.
               cameraTargetY = deadBandTop - 100;
            }
         }

         cameraSpeed = 20;
         // Flags bit 1, outside mode 2 menus, aims straight at the player. x follows the
         // look-ahead rule, clamped at 0; y puts the player 220 px from the top, or is 0 on mode 3
         // levels other than 9; y is then clamped to the map.
         if ((flags & 1) != 0 && (activeMenu == -1 || levelModes[levelIndex] != 2)) {
            cameraTargetX = player.facingLeft ? player.posX - 160 : player.posX - 80;
            if (cameraTargetX < 0) {
               cameraTargetX = 0;
            }

            if (levelModes[levelIndex] == 3 && levelIndex != 9) {
               cameraTargetY = 0;
            } else {
               cameraTargetY = player.posY - 220;
            }

            // Clamps to [0, mapPixelHeight - 320]. The zero test comes last, so a map shorter than
            // 320 ends at 0.
            if (cameraTargetY + 320 > mapPixelHeight) {
               cameraTargetY = mapPixelHeight - 320;
            }

            if (cameraTargetY < 0) {
               cameraTargetY = 0;
            }

            // cameraReset 0 jumps to the target. Otherwise only the velocities toward it are set
            // here, and the pass ends in followPlayer, which clears cameraReset.
            if (cameraReset == 0) {
               cameraY = cameraTargetY;
               cameraX = cameraTargetX;
               cameraVelX = 0;
               cameraVelY = 0;
            } else {
               cameraVelX = approachValue(cameraVelX, cameraTargetX - cameraX, cameraSpeed, 2);
               cameraVelY = approachValue(cameraVelY, cameraTargetY - cameraY, 32, 2);
            }

            deadBandTop = cameraTargetY + 100;
         } else {
            // Actor.paused2 runs a staged pan outside menus. In stage 1, within 40 px of the
            // look-ahead target it steers there, otherwise it centers the player. Stage 3 steers
            // back to the look-ahead target. A stage ends by clearing paused2, and stage 3 also
            // resets bonusCount to 0.
            if (Actor.paused2 && cameraMode2 != 1 && activeMenu == -1) {
               if (Actor.bonusCount == 1) {
                  int target;
                  if (Math.abs((target = player.facingLeft ? player.posX - 160 : player.posX - 80) - cameraX) < 40) {
                     if (cameraTargetX != target) {
                        cameraTargetX = target;
                        Actor.killCount = 0;
                     } else {
                        ++Actor.bonusCount;
                        Actor.paused2 = false;
                     }
                  } else if (Math.abs(cameraX - player.posX + 120) > 2) {
                     cameraTargetX = player.posX - 120;
                     Actor.killCount = 1;
                  } else {
                     ++Actor.bonusCount;
                     Actor.paused2 = false;
                  }
               } else if (Actor.bonusCount == 3) {
                  int target = player.facingLeft ? player.posX - 160 : player.posX - 80;
                  if (Math.abs(cameraX - target) > 2) {
                     cameraTargetX = target;
                     Actor.killCount = 2;
                  } else {
                     ++Actor.bonusCount;
                     Actor.bonusCount = 0;
                     Actor.paused2 = false;
                  }
               } else {
                  Actor.bonusCount = 0;
                  Actor.paused2 = false;
               }
            }

            // A player standing still, with no focus, target, menu, pan or dirtyFlag, keeps the
            // camera still horizontally unless flags bit 4 is set.
            if (player.velX == 0
                  && (flags & 4) == 0
                  && Actor.focusActor == null
                  && !player.hasTarget
                  && activeMenu == -1
                  && !dirtyFlag
                  && !Actor.paused2) {
               cameraVelX = 0;
            } else if (Actor.paused2 && activeMenu == -1) {
               // During a pan the speed comes from blockWidths, indexed by killCount.
               cameraVelX = approachValue(
                  cameraVelX,
                  cameraTargetX - cameraX,
                  blockWidths[Actor.killCount],
                  blockWidths[Actor.killCount + 3]
               );
            } else if (cameraPhase == 2) {
               cameraVelX = approachValue(cameraVelX, cameraTargetX - cameraX, 12, 2);
            } else {
               cameraVelX = approachValue(cameraVelX, cameraTargetX - cameraX, cameraSpeed, 2);
            }

            if (cameraPhase == 1 || cameraPhase == 0 && lastCameraPhase == 1) {
               cameraVelX = 0;
            }

            cameraVelY = approachValue(cameraVelY, cameraTargetY - cameraY, 32, 2);
            // In a menu with frameSkip 1 the vertical move uses limit 40 and step 15 instead.
            if (activeMenu != -1 && frameSkip == 1) {
               cameraVelY = approachValue(cameraVelY, cameraTargetY - cameraY, 40, 15);
            }

            // Horizontal velocity is applied only when the camera is not following a scene change
            // and no cue is active; vertical velocity is always applied.
            if (!cameraFollowing && !Actor.cueActive) {
               cameraX += cameraVelX;
            }

            cameraY += cameraVelY;
            // In a menu with frameSkip 4 or more one axis snaps to its target: x with adsEnabled,
            // y without it.
            if (activeMenu != -1 && frameSkip >= 4) {
               if (adsEnabled) {
                  cameraX = cameraTargetX;
               } else {
                  cameraY = cameraTargetY;
               }
            }
         }
      }

      // The cheat view centers the player.
      if (Actor.hudShown && Actor.cheatMode) {
         cameraX = player.posX - 120;
         cameraY = player.posY - 160;
      }

      // During a script only shakes and the map limits apply, and cameraBounds is not refreshed.
      if (scripted) {
         clampCamera();
         return;
      }

      // With flags bit 1, no pending reset and no scene change, the camera is only clamped to the
      // scene, and not while shaking. Otherwise followPlayer clamps it and the reset is consumed.
      if ((flags & 1) != 0 && cameraReset != 1 && !sceneChanged) {
         if (shakeCountX <= 0 && shakeCountY <= 0 && currentScene != null) {
            clampToSceneBounds();
         }
      } else {
         followPlayer();
         cameraReset = 0;
      }

      updateCameraBounds();
   }

   public static final void updateCameraBounds() {
      cameraBounds[0] = cameraX;
      cameraBounds[1] = cameraY;
      cameraBounds[2] = cameraX + 240;
      cameraBounds[3] = cameraY + 320;
   }

   /**
    * Because of the else branches, left beats right and top beats bottom when the scene is smaller
    * than the view.
    */
   public static final void clampToSceneBounds() {
      if (boundLeft > 0 && cameraX < boundLeft) {
         cameraX = boundLeft;
      } else if (boundRight > 0 && cameraX > boundRight - 240) {
         cameraX = boundRight - 240;
      }

      if (boundTop > 0 && cameraY < boundTop) {
         cameraY = boundTop;
      } else if (boundBottom > 0 && cameraY > boundBottom - 320) {
         cameraY = boundBottom - 320;
      }

   }

  /**
   * Clamps to the scene and the map, then pins the view to the scene's left end while the player
   * walks right within 80 px of it, or to its right end while walking left near it. Neither
   * applies in menus or during a vertical shake.
   */
  public static final void followPlayer()
  {
    clampToSceneBounds();
    clampCamera();
    if ((player.posX - 80 <= boundLeft) && (player.velX > 0) && (activeMenu == -1) && (shakeCountY <= 0))
      cameraX = boundLeft;
    else if ((player.posX + 80 > boundRight) && (player.velX < 0) && (activeMenu == -1) && (shakeCountY <= 0))
      cameraX = (boundRight - 240);
  }

  /**
   * Applies one frame of shake with alternating sign, so it cancels out: shakeCountX 4, 3, 2, 1
   * gives offsets +2, -2, +1, -1. Vertical offsets use at most 10 plus the odd bit. The view is
   * then kept inside the map.
   */
  private static void clampCamera()
  {
    if (shakeCountX > 0)
    {
      int half = shakeCountX / 2;
      int offset = half + shakeCountX % 2;
      if ((shakeCountX & 0x1) != 0)
        offset = -offset;
      cameraX += offset;
      shakeCountX -= 1;
    }
    if (shakeCountY > 0)
    {
      int half = shakeCountY / 2;
      if (half > 10)
        half = 10;
      int offset = half + shakeCountY % 2;
      if ((shakeCountY & 0x1) != 0)
        offset = -offset;
      cameraY += offset;
      shakeCountY -= 1;
    }
    if (cameraX < 0)
      cameraX = 0;
    else if (cameraX > mapPixelWidth - 240)
      cameraX = (mapPixelWidth - 240);
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    else
    {
      if (cameraY <= mapPixelHeight - 320)
        return;
      cameraY = (mapPixelHeight - 320);
    }
  }

  private static int approachValue(int pVelocity, int pDistance, int pLimit, int pStep)
  {
    // Steps pVelocity by pStep in the direction of pDistance's sign and keeps whichever of that or
    // pDistance/2 has the smaller magnitude, then clamps to +-pLimit. For example (10, 40, 15, 4)
    // gives next 14 against half 20, so the result is 14.
    int next = pDistance < 0 ? pVelocity - pStep : pVelocity + pStep;
    // Taking at most half the remaining distance means a step never passes the target, so near the
    // target the moves halve each frame.
    int half = pDistance / 2;
    if (Math.abs(next) < Math.abs(half))
      half = next;
    if (half > pLimit)
      half = pLimit;
    else if (half < -pLimit)
      half = -pLimit;
    return half;
  }

  /**
   * Switches to a new scene actor. The bars cover the screen and then open, the old scene becomes
   * nextStage, weather is on when the scene's timer is 4, and the next frame aims the camera
   * through pendingViewport 1.
   */
  public static final void setScene(Actor newScene)
  {
    sceneChanged = false;
    if (currentScene == newScene)
      return;

    barHeight = 160;
    barTargetHeight = 0;
    nextStage = currentScene;
    currentScene = newScene;
    sceneChanged = true;
    weatherOn = currentScene.timer == 4;
    pendingViewport = 1;
    newScene.computeBounds();
  }

  /**
   * Writes every queued pair into collisionMap, newest first.
   */
  static final void flushPendingBytes()
  {
    while (bufferHead > 0)
    {
      int index = buffer[(bufferHead--)];
      collisionMap[index] = (byte)buffer[(bufferHead--)];
    }
  }

  static final void startHorizontalShake(int pCount)
  {
    // Sets shakeCountY, which clampCamera applies to cameraY. Ignored while a shake is still
    // counting down. A negative count uses its magnitude.
    if (shakeCountY > 0)
      return;
    if (pCount > 0)
      shakeCountY = pCount;
    else if (pCount <= 0)
      shakeCountY = -pCount;
  }

  /**
   * The horizontal count is rounded down to an even number so clampCamera's alternating offsets
   * cancel: 7 gives 6, and -5 gives -6, stored as 6. Each axis ignores the request while its shake
   * still runs.
   */
  static final void startShake(int pCountH, int pCountV)
  {
    int evenCount = pCountH >> 1 << 1;
    if (shakeCountX <= 0)
    {
      if (evenCount > 0)
        shakeCountX = evenCount;
      else if (evenCount <= 0)
        shakeCountX = -evenCount;
    }
    if (shakeCountY <= 0)
    {
      if (pCountV > 0)
        shakeCountY = pCountV;
      else if (pCountV <= 0)
        shakeCountY = -pCountV;
    }
  }

  /**
   * Bordered soft key bar: right is drawn at the left edge and left at the right edge.
   */
  static final void drawDialog(String left, String right) {
	    drawDialogFrame(left, right, false);
	  }

	  /**
	   * 22 px bar at y 298; center only drops the border. Anchor 20 is TOP|LEFT and 24 is
	   * TOP|RIGHT, so the two texts sit against opposite edges.
	   */
	  static final void drawDialogFrame(String left, String right, boolean center)
	  {
	    int dy = 298;
	    int height = 22;

	    if (!center) {
	      setClip(0, dy, 240, height);

	      // border box
	      setColor(0);
	      fillRect(0, dy, 240, height);
	      setColor(15692292);
	      drawRect(0, dy, 239, height - 2);
	    } else {
	      setClip(0, dy, 240, height);
	      setColor(0);
	      fillRect(0, dy, 240, height);
	    }

	    textFont.palette = 0;
	    if ((right != null) && (right != ""))
	      textFont.drawString(graphics, right, 2, dy + 5, 20);
	    if ((left != null) && (left != ""))
	      textFont.drawString(graphics, left, 240 - 2, dy + 5, 24);
	  }

	  /**
	   * Confirmation overlay: a darkened screen, a panel with text 14 for dialogCount 6 or text 38
	   * for 7, and the soft key bar.
	   */
	  private static void drawSubStateText()
	  {
	    setColor(-2013265920);
	    setClip(0, 0, 240, 320);
	    fillRect(0, 0, 240, 320);
	    drawPanel(0, 100, 240, 100);
	    textFont.palette = 0;
	    switch (dialogCount)
	    {
	    case 6:
	      textFont.drawWrappedString(graphics, getText(0, 14), 120, 150, 3, 210, 0, -1);
	      break;
	    case 7:
	      textFont.drawWrappedString(graphics, getText(0, 38), 120, 150, 3, 210, 0, -1);
	      break;
	    default:
	      break;
	    }
	    drawDialog(getText(0, 16), getText(0, 15));
	  }

	  /**
	   * Boot sequence of state 1. It runs one loading step every five frames so the logo and the
	   * progress bar repaint between steps, then moves to state 23 at frame 47.
	   */
	  private static void drawMenuState()
	    throws Exception
	  {
	    setClip(0, 0, 240, 320);
	    setColor(16777215);
	    fillRect(0, 0, 240, 320);

	    try
	    {
	      // The logo is loaded on the first frame and dropped at the end.
	      if ((animTick == 1) && (logoImage == null))
	        logoImage = Image.createImage("/logo.png");
	    }
	    catch (Exception localException)
	    {
	      localException.printStackTrace();
	    }
	    drawImage(logoImage, 120, 160, 3);

	    // loading bar
	    drawProgressBar(animTick, 47);

	    if (animTick == 2)
	    {
	      loadFont();
	      return;
	    }

	    if (animTick == 7)
	    {
	      loadAndStart();
	      return;
	    }

	    if (animTick == 12)
	    {
	      loadCommonSprites();
	      return;
	    }

	    if (animTick == 17)
	    {
	      // Frame 17 reads the censoring setting. GL-Censored decides when it is present, and only
	      // "true" censors; otherwise BLOOD "0" censors. Both values are trimmed and lower-cased
	      // first.
	      DrawUtil.init(GloftSOFD.app, GloftSOFD.screen, 240, 320);
	      String censoredSetting = GloftSOFD.app.getAppProperty("GL-Censored");
	      if (censoredSetting != null)
	      {
	        censoredSetting = censoredSetting.trim();
	        censoredSetting = censoredSetting.toLowerCase();
	        if (censoredSetting.compareTo("true") == 0)
	          censored = true;
	        else {
	          censored = false;
	        }
	        return;
	      }

	      String blood = GloftSOFD.app.getAppProperty("BLOOD");
	      if (blood != null)
	      {
	        blood = blood.trim();
	        blood = blood.toLowerCase();
	        if (blood.compareTo("0") == 0)
	          censored = true;
	        else
	          censored = false;

	      }
	      return;
	    }
	    else if (animTick == 22)
	    {
	      loadSave(false);
	      return;
	    }

	    if (animTick == 27)
	    {
	      loadTexts(0);
	      return;
	    }

	    if (animTick == 32) {
	      loadSineTable();
	      return;
	    }

	    if (animTick == 37) {
	      loadScriptTable();
	      return;
	    }

	    if (animTick == 42)
	    {
	      return;
	    }

	    // Sound starts off, and the next state asks whether to turn it on.
	    if (animTick >= 47)
	    {
	      logoImage = null;
	      setState(23);
	      soundOn = false;
	    }
	    else
	    {
	      // Frames without a step collect garbage.
	      System.gc();
	    }
	  }

	  /**
	   * Builds frame pIndex of sprite entry 1 in resource /1, keeps its image as backgroundImage,
	   * then drops the sprite.
	   */
	  private static void loadTileResource(int pIndex, boolean pKeep) {
	    try {
	      openResource("/1");
	      if (pKeep)
	      {
	        keypadSprite = loadSprite(1);
	        keypadSprite.buildImage(pIndex, 0, -1, -1);
	        backgroundImage = keypadSprite.frameImages[pIndex][0];
	      }
	      keypadSprite.frameImages[0][0] = null;
	      keypadSprite = null;
	      closeResource();
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
	  }

	  /**
	   * Shows text 22. 131072 continues with sound off and 262144 with sound on and the menu track
	   * playing; both go to the title screen.
	   */
	  private static void drawYesNoPrompt()
	  {
	    setClip(0, 0, 240, 320);
	    setColor(0);
	    fillRect(0, 0, 240, 320);

	    textFont.drawString(graphics, getText(0, 22), 120, 160, 3);
	    drawDialog(getText(0, 16), getText(0, 15));

	    if (isPressed(131072))
	    {
	      soundOn = false;
	      setState(18);
	      return;
	    }if (isPressed(262144))
	    {
	      soundOn = true;
	      setState(18);
	      loadTrackData(-1);
	      playTrackOnce(0);
	    }
	  }

	  /**
	   * State 30 opens state 20 at level 0, clears the whole save buffer, writes the default
	   * gauges and the short 1 at offset 32, stores the buffer and restores the player values from
	   * it.
	   */
	  private static void startNewGame() {
	    selectedLevel = 0;
	    worldIndex = 9;
	    levelIndex = 0;
	    maxLevel = 0;
	    setState(20);
	    for (int i = 0; i < saveBuffer.length; i++) {
	      writeByte(saveBuffer, i, 0);
	    }
	    resetCounters();

	    // Offsets 60 to 70 hold maxEnergy, energy, energyPieces, maxHealth, health and
	    // healthPieces as shorts, which restoreFlags reads back.
	    writeShort(saveBuffer, 32, (short)1);
	    writeShort(saveBuffer, 60, (short)maxEnergy);
	    writeShort(saveBuffer, 62, (short)energy);
	    writeShort(saveBuffer, 64, (short)energyPieces);
	    writeShort(saveBuffer, 66, (short)maxHealth);
	    writeShort(saveBuffer, 68, (short)health);
	    writeShort(saveBuffer, 70, (short)healthPieces);

	    loadSave(true);
	    restorePlayer();
	    Actor.eventFlagPrimary = false;
	    Actor.eventFlagSecondary = false;
	    Actor.eventFlagTertiary = false;
	  }

	  /**
	   * State 12 prompt over the world. 131072 abandons the level, saves and returns to its level
	   * select entry; 262144 restarts the level.
	   */
	  private static void drawConfirmDialog()
	  {
	    active = true;
	    paintWorld();

	    setClip(0, 0, 240, 320);
	    drawRegion(20, 30, 200, 260);
	    textFont.palette = 1;
	    if (screenState == 12)
	      textFont.drawString(graphics, getText(0, 84), 120, 160, 3);
	    textFont.palette = 0;
	    textFont.drawWrappedString(graphics, getText(0, 27), 120, 192, 3, 230, 0, -1);
	    drawDialog(getText(0, 16), getText(0, 15));

	    if (isPressed(131072))
	    {
	      unloadStage();
	      loadSave(true);

	      selectLevel(false);
	      setState(19);
	      return;
	    }

	    if (isPressed(262144))
	    {
	      playTrackOnce(-1);
	      reloadStage();
	    }
	  }

	  /**
	   * State 5 pages through texts 31 to 35 with an n/5 counter. 270400 and 4112 step forward and
	   * back with wrap, and 131072 returns to previousState.
	   */
	  private static void drawStageSelect()
	  {
	    setClip(0, 0, 240, 320);
	    drawRegion(0, 0, 240, 320);

	    textFont.palette = 0;
	    textFont.drawString(graphics, getText(0, 7), 120, 25, 17);

	    textFont.palette = 0;
	    textFont.drawWrappedString(graphics, getText(0, 31 + cursorIndex), 120, 160, 3, 180, 0, -1);
	    drawDialog(getText(0, 18), getText(0, 17));

	    textFont.drawWrappedString(graphics, new StringBuffer().append(cursorIndex + 1).append("/").append(5).toString(), 120, 303, 17, 230, 0, -1);

	    if (isPressed(270400))
	    {
	      cursorIndex = (++cursorIndex % 5);
	      playTrackOnce(-1);
	    }

	    if (isPressed(131072))
	    {
	      setState(previousState);
	      cursorIndex = 0;
	    }

	    // Adding 5 before % keeps the index non-negative: from 0 it gives 4.
	    if (isPressed(4112))
	    {
	      cursorIndex = ((--cursorIndex + 5) % 5);
	      playTrackOnce(-1);
	    }
	  }

	  /**
	   * State 27 notice with text 37. The 327712 key goes to state 7 when DrawUtil reports
	   * enabled, and to the main menu otherwise.
	   */
	  public static final void drawTextInput()
	  {
	    setClip(0, 0, 240, 320);
	    setColor(0);
	    fillRect(0, 0, 240, 320);

	    textFont.drawWrappedString(graphics, getText(0, 37), 120, 160, 3, 230, 0, -1);
	    drawDialog("", getText(0, 17));

	    if (isPressed(327712))
	    {
	      playTrackOnce(-1);
	      if (DrawUtil.isEnabled())
	      {
	        setState(7);
	        DrawUtil.start(new StringBuffer().append(getText(0, 25)).append("...").toString(), 0);
	        return;
	      }
	      setState(2);
	    }
	  }

	  /**
	   * State 7 hands drawing to DrawUtil and passes it one code per frame for the key pressed, or
	   * 0 for none. It returns to the main menu once handleKey reports done, unless the last key
	   * was the 327712 group, which sets dialogOpen.
	   */
	  private static void handleMenuKeys()
	  {
	    DrawUtil.paint(graphics);
	    int i = 0;

	    if (isPressed(16388))
	    {
	      i = 21;
	      dialogOpen = false;
	    }
	    else if (isPressed(33024))
	    {
	      i = 32;
	      dialogOpen = false;
	    }
	    else if (isPressed(4112))
	    {
	      i = 23;
	      dialogOpen = false;
	    }
	    else if (isPressed(8256))
	    {
	      i = 24;
	      dialogOpen = false;
	    }
	    else if (isPressed(131072))
	    {
	      i = 26;
	      dialogOpen = false;
	    }
	    else if (isPressed(327712))
	    {
	      i = 25;
	      dialogOpen = true;
	    }

	    boolean done = DrawUtil.handleKey(i);

	    if ((done) && (!dialogOpen))
	      setState(2);
	  }

	  public static final void drawFramedBox(int pX, int pY, int pW, int pH, int pAlpha)
	  {
	    setClip(0, 0, 240, 320);
	    setColor(-587202560);
	    fillRect(pX, pY, pW, pH);
	    setColor(15692292);
	    drawRect(pX - 1, pY - 1, pW + 1, pH + 1);
	  }

	  /**
	   * State 14 in-game menu over the world: menu 1, the quit confirmation when one is open, the
	   * item keys, and navigation while no confirmation is open.
	   */
	  private static void drawIntro()
	  {
	    paintWorld();
	    drawFramedBox(50, 80, 134, 157, 184);

	    drawMenu(1, 120, 120);
	    if (confirmOpen)
	    {
	      dialogCount = 6;
	      drawSubStateText();
	    }

	    handleInput(1);

	    if (!confirmOpen) {
	      handleMenuNavigation(menuItems[1].length, false);
	    }

	  }

	  /**
	   * Bar frame 9 rows high. The top bands span pW - 2, and when pH is above 2 the lower colors
	   * are drawn over them pH - 2 long, both starting at pY + 2.
	   */
	  public static final void drawBarPanel(int pX, int pY, int pW, int pH, int[] pColorsTop, int[] pColorsBottom)
	  {
	    setColor(0);
	    fillRect(pX, pY + 1, pW + 1, 9);

	    setColor(9794829);
	    drawLine(pX, pY, pX + pW, pY);
	    drawLine(pX - 1, pY + 1, pX - 1, pY + 7 + 1);
	    drawLine(pX + pW + 1, pY + 1, pX + pW + 1, pY + 7 + 1);
	    drawLine(pX, pY + 7 + 2, pX + pW, pY + 7 + 2);

	    drawColorBands(pX + 1, pY + 2, pW - 2, pColorsTop);

	    if (pH > 2)
	      drawColorBands(pX + 1, pY + 2, pH - 2, pColorsBottom);
	  }

	  public static final void drawColorBands(int pX, int pY, int pW, int[] pColors)
	  {
	    for (int i = 0; i < pColors.length; i++)
	    {
	      setColor(pColors[i]);
	      drawLine(pX, pY + i, pX + pW, pY + i);
	    }
	  }

	  /**
	   * Ends a cleared level: unlocks the next level, saves, unloads, and opens the level select
	   * on the next level.
	   */
	  private static void finishLevel()
	  {
	    Actor.debugDraw = false;
	    // Offset 644 holds Actor.debugDraw, which restorePlayer uses on level 3.
	    writeByte(saveBuffer, 644, (byte)(Actor.debugDraw ? 1 : 0));

	    if (maxLevel < levelIndex + 1) {
	      maxLevel = levelIndex + 1;
	    }
	    levelCleared = true;

	    Actor.saveGlobals();
	    loadSave(true);
	    unloadStage();

	    selectLevel(true);
	    setState(19);
	  }
	  
  
  /**
   * Builds the paint queue from the actors near the player, the script actors while a script runs,
   * the player and the mode 3 companions, then draws it. Actors that are not near but are alive
   * only advance their animation.
   */
  private static void paintObjects()
  {
    setClipRegion(0, 0, 240, 320);
    paintCount = 0;

    for (int i = 0; i < actorCount; i++)
    {
      if ((actors[i] == null) || ((actors[i].flags & 0x400) != 0))
        continue;

      Actor o = actors[i];

      // Some kinds, and actors with flag 0x8000, are never queued here.
      if (o.isNearPlayer())
      {
        if ((actors[i].kind != 22) && (actors[i].kind != 49) && (actors[i].kind != 20) && (actors[i].kind != 40) && (actors[i].kind != 23) && (actors[i].kind != 59) && ((actors[i].flags & 0x8000) == 0))
          addToPaintQueue(o);
      }
      else if (actors[i].alive)
        actors[i].advanceFrame();
    }
    if (hasRunnableScript())
    {
      for (int i = 0; i < cineCount; i++) {
        if ((cineActors[i] == null) || ((cineActors[i].flags & 0x80) != 0))
          continue;
        Actor actor2 = cineActors[i];
        addToPaintQueue(actor2);
      }
    }

    if ((player.flags & 0x80) == 0) {
      addToPaintQueue(player);
    }
    if (3 == levelModes[levelIndex])
    {
      if ((companionA != null) && ((companionA.flags & 0x80) == 0)) {
        addToPaintQueue(companionA);
      }
      if ((companionB != null) && ((companionB.flags & 0x80) == 0)) {
        addToPaintQueue(companionB);
      }
    }
    
    for (int i = 0; i < paintCount; i++) {
      Actor actor3;
      if ((actor3 = paintQueue[i]) != null) {
        actor3.drawSprite();
      }
    }
  }

  // keeps the paint queue sorted by depth
  private static void addToPaintQueue(Actor pActor)
  {
    // Inserting after all equal depths keeps actors of the same depth in the order they were
    // added.
    int i = 0;
    while ((i < paintCount) && (paintQueue[i].depth <= pActor.depth))
    {
      i++;
    }
    if (paintCount >= maxPainted)
    {
      for (int k = 0; k < maxPainted; k++)
      {
        System.out.println(new StringBuffer().append("paint out of bound: ").append(paintQueue[k].kind).toString());
      }
    }

    for (int j = paintCount; j > i; j--) {
      paintQueue[j] = paintQueue[(j - 1)];
    }

    paintQueue[i] = pActor;
    paintCount += 1;
  }

  private static void addToUpdateQueue(Actor pActor) {
    if (debrisCount >= maxDebris) {
      for (int i = 0; i < maxDebris; i++) {
        System.out.println(new StringBuffer().append("update out of bound: ").append(debrisPool[i].kind).toString());
      }
    }
    debrisPool[(debrisCount++)] = pActor;
  }

  /**
   * Flag 0x10 always updates and 0x100 or 0x20 never does. Otherwise an actor updates when its
   * distance is below a per-kind limit (2 by default), and kind 49 also updates while touching the
   * player.
   */
  private static boolean needsUpdate(Actor pActor)
  {
    if ((pActor.flags & 0x10) != 0) {
      return true;
    }
    if (((pActor.flags & 0x100) != 0) || ((pActor.flags & 0x20) != 0)) {
      return false;
    }
    if ((currentScene == null) && (pActor.kind == 22)) {
      return true;
    }
    int i = 2;
    if ((pActor.kind == 40) || (pActor.kind == 49)) {
      i = 7;
      if ((pActor.kind == 49) && (Actor.intersects(pActor.bounds, player.bounds))) {
        return true;
      }
    } else if (pActor.kind == 78) {
      i = 14;
    } else if (pActor.kind == 45) {
      i = 4;
    } else if (pActor.kind == Actor.KIND_ENEMY) {
      i = 4;
    } else if (pActor.kind == 37) {
      i = 3;
    } else if (pActor.kind == Actor.KIND_RIDER) {
      i = 3;
    }

    if (pActor.distance < i) {
      return true;
    }
    return false;
  }

  /**
   * Updates the kind 22 actors other than the current scene, stopping as soon as one of them
   * changes the scene.
   */
  public static final void updateAwakeObjects()
  {
    for (int i = 0; i < actorCount; i++) {
      Actor actor;
      if ((actor = actors[i]) != null) {
        if ((actor.kind == 22) && (currentScene != actor)) {
          actor.update();
          if (sceneChanged)
            return;
        }
      }
    }
  }

  /**
   * Gameplay step: the player first, then scene-change cleanup, then every actor needsUpdate
   * accepts, then the companions or the mode 2 riders.
   */
  private static void updateObjects() {
    player.update();
    // Player state 0 with moveKind 9 freezes every other actor this frame.
    if ((player.state == 0) && (player.moveKind == 9))
    {
      return;
    }

    if ((Actor.activeEnemy != null) && (Actor.activeEnemy.kind == 33) && (player.bumpedRight))
      Actor.activeEnemy.velY = 0;
    // On a scene change: kind 74 actors attach to their anchor and always update if it is the new
    // scene, never otherwise. Blocking actors in the new scene lose flag 0x400, and those in the
    // old one reset. Live kinds reset, and extras with typeId -1 are removed except for a few
    // kinds.
    if (sceneChanged)
    {
      for (int i = 0; i < actorCount; i++) {
        Actor o;
        if ((o = actors[i]) != null) {
          if (o.kind == 74) {
            if ((o.above == null) && (o.anchorIndex != -1)) {
              o.above = findActorById(o.anchorIndex);
            }
            if (o.above != null) {
              if (o.above == currentScene) {
                o.flags |= 16;
                o.flags &= -33;
                o.setMode2(0);
              } else {
                o.flags &= -17;
                o.flags |= 32;
              }
            }
          }
          if (o.isBlocking()) {
            if ((currentScene != null) && (Actor.intersects(o.bounds, currentScene.bounds)))
              o.flags &= -1025;
            else if ((nextStage != null) && (Actor.intersects(o.bounds, nextStage.bounds)))
              o.reset(false);
            if (actors[i] != null) {
              actors[i].setNext(null);
            }

          }
          else if (o.isLiveKind()) {
            if (o.state != 0)
              o.reset(false);
          }
          else if ((o != null) && (o.typeId == -1) && (o.kind != Actor.KIND_LEADER) && (o.kind != Actor.KIND_LEADER_SHOT) && ((o.kind != Actor.KIND_PLAYER_SHOT) || (o.moveKind != 13)))
            removeActor(o);
        }
      }
      sceneChanged = false;
    }

    debrisCount = 0;

    for (int i = 0; i < actorCount; i++) {
      Actor o;
      // alive is cleared for every actor first; the partner check below then updates a partner
      // whose flag is still clear.
      if (((o = actors[i]) != null) && ((!sceneChanged) || (o.kind != 22)) && (o.kind != 0)) {
        o.alive = false;
        if (needsUpdate(o)) {
          addToUpdateQueue(o);
        }
      }
    }
    for (int i = 0; i < debrisCount; i++)
    {
      Actor o;
      // The three riders are skipped here; the mode 2 pass updates them.
      if (((o = debrisPool[i]) != null) && (Actor.riders[0] != o) && (Actor.riders[1] != o) && (Actor.riders[2] != o) && ((!sceneChanged) || (o.kind != 22))) {
        o.update();
        if ((o != null) && (o.partner != null) && (!o.partner.alive))
          o.partner.update();
      }
    }
    // Mode 3 levels update both companions and skip the rider pass.
    if ((3 == levelModes[levelIndex]) && (companionA != null) && (companionB != null))
    {
      companionA.update();
      companionB.update();
      return;
    }
    // Mode 2 without a phase: the scroll speed restarts at -512 each frame and riders may change
    // it. A non-negative result stops at 0, and with no rider stopped and one far away the speed
    // grows in steps of -128 up to -768.
    if ((2 == levelModes[levelIndex]) && (!phaseActive))
    {
      Actor.scrollSpeed = -512;
      Actor.stopCount = 0;
      for (int i = 0; i < 3; i++) {
        if (Actor.riders[i] != null) {
          Actor.riders[i].updateIfIdle();
        }
      }
      if (Actor.scrollSpeed >= 0) {
        Actor.scrollSpeed = 0;
      }

      if (Actor.stopCount == 0) {
        if (Actor.hasFarRider()) {
          if (Actor.scrollSpeed > -768) {
            if (Actor.accelSteps == 0)
              Actor.accelSteps += 1;
            Actor.scrollSpeed += -128 * Actor.accelSteps;
          } else {
            Actor.scrollSpeed = -768;
            Actor.accelSteps = 0;
          }
        } else if (Actor.scrollSpeed != 0) {
          Actor.scrollSpeed = -512;
        }
      }

      for (int i = 0; i < 3; i++)
        if (Actor.riders[i] != null)
          Actor.riders[i].update();
    }
  }

  
  /**
   * State 8 frame: cheat keys, then scripts or actors, a fast-forward of skipped scripts, drawing,
   * the in-game menu key and finally the camera.
   */
  private static void updateFrame() {
    // With cheats allowed the 2048 key toggles god mode, which grants a 50000 bonus score when
    // turned on; 1024 toggles the cheat view.
    if ((isPressed(2048)) && (cheatAllowed))
    {
      if (!Actor.cheatMode) {
        Actor.cheatMode = true;
        Actor.isGameOver = true;
        bonusScore = 50000;
      }
      else
      {
        Actor.cheatMode = false;
        Actor.isGameOver = false;
      }


      if (!Actor.cheatMode)
      {
        Actor.hudShown = false;
      }
    }
    if ((Actor.cheatMode) && (isPressed(1024))) {
      Actor.hudShown = (!Actor.hudShown);
    }

    if (phase == 5) {
      gameWon = true;
    }

    // While a script runs, no actor update happens except the cue owner's; otherwise the active
    // scripts step alongside the normal updates.
    if (hasRunnableScript())
    {
      runPendingScripts();
      if (Actor.cueOwner != null)
      {
        Actor.cueOwner.update();
      }
      if ((Actor.debugDraw) && (companionA != null) && (companionB != null)) {
        if (levelIndex == 3) {
          companionA.posX = (companionB.posX = player.posX);
          companionA.posY = (companionB.posY = player.posY);
        }
      }
    }
    else
    {
      if (activeCount > 0)
      {
        resumeActiveScripts();
      }
      updateObjects();
    }
    // Runs every remaining step of the pending scripts within this frame.
    if (pendingReset)
    {
      while (hasRunnableScript())
      {
        if ((Actor.debugDraw) && (companionA != null) && (companionB != null)) {
          if (levelIndex == 3) {
            companionA.posX = (companionB.posX = player.posX);
            companionA.posY = (companionB.posY = player.posY);
          }
        }
        runPendingScripts();
      }
      pendingReset = false;
    }
    paintWorld();

    
    // 262144 opens the in-game menu outside phases and scripts.
    if ((isPressed(262144)) && (!phaseActive) && (!hasRunnableScript()))
    {
      cursorIndex = 0;
      setState(14);
      return;
    }
    if ((Actor.cheatMode) && (dialogText == null))
    {
      textFont.palette = 0;
      textFont.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
    }

    // A pending viewport mode replaces the normal flags 2 for one frame.
    if (pendingViewport != -1)
    {
      updateViewport(pendingViewport);
      pendingViewport = -1;
      return;
    }
    updateViewport(2);
  }
    
    /**
     * Draws a gameplay frame in layers: tiles, transitions and beams, actors, bursts, weather,
     * dialog, indicator, letterbox bars, message, script soft keys, gauges and the leader's bar.
     * It also handles phase 18, which saves and leaves the level.
     */
    private static void paintWorld() {
        if (Actor.cueActive) {
            // An active cue scrolls the tiles by Actor.accumulatedTime, wrapping every 240 px.
            updateViewport(cameraX + Actor.accumulatedTime % 240, 0, true);
            resetHud(cameraX + Actor.accumulatedTime % 240, 0, 2);
        } else {
            // For levels whose levelModes entry is 3, the view never goes above y 0.
            if (levelModes[levelIndex] == 3) {
                updateViewport(cameraX, cameraY < 0 ? 0 : cameraY, true);
                resetHud((cameraX >> 3) % (mapColsStart * 20), cameraY < 0 ? 0 : cameraY, 2);
            } else {
                updateViewport(cameraX, cameraY, true);
                resetHud(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        }
        
        setClip(0, 0, 240, 320);
        
        // Player moves 18 and 23 draw transition types 3 and 4, but not during scripts, cutscenes
        // or game over.
        if (!hasRunnableScript() && !Actor.cutscene && !Actor.gameOver2 && (Actor.leader == null || Actor.leader.state != 3)) {
            if (player.moveKind == 18) {
                drawTransition(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
            } else if (player.moveKind == 23) {
                drawTransition(4, player.posX - cameraX + (player.facingLeft ? -40 : 40), player.posY - cameraY - 50, 80);
            }
        }
        // Phases 6 to 8 draw transition types 0 to 2. Phases 3, 10 and 11 draw closing beams, 10
        // and 11 with fixed colors.
        if (phaseActive) {
            if (phase >= 6 && phase <= 8) {
                drawTransition(phase - 6, player.posX - cameraX + (player.facingLeft ? -20 : 20), player.posY - cameraY - 55, 40);
            } else if (phase == 13) {
                Actor.leader.updateCutscene();
            } else {
                if (phase == 3) {
                    drawBeam(beamColorIndex, true, 0);
                } else {
                    if (phase == 10) {
                        drawBeam(2, true, 0);
                    } else {
                        if (phase == 11) {
                            drawBeam(1, true, 0);
                        }
                    }
                }
            }
        }
        paintObjects();
        // A positive Actor.actorCount draws the burst; larger counts draw it smaller.
        if (Actor.actorCount > 0) {
            drawBurst(Actor.checkpoint, player.posX - cameraX, player.posY - cameraY - 80);
        }
        for (int i1 = 0; i1 < paintCount; ++i1) {
            Actor actor;
            if ((actor = paintQueue[i1]) == null) {
                System.out.println("null actor in s_paintActors");
            }
            if (actor.attached != null) {
                actor.attached.isNearPlayer();
            }
        }
        drawWeather();
        if (phaseActive && phase == 14) {
            setClipRegion(0, 0, 240, 320);
            updateDialog();
        }
        if (lastTickTime > 0L) {
            active = true;
            lastTickTime -= tickCounter;
            if (lastTickTime <= 0L) {
                clearInput();
            }
            sprites[35].drawAnimationFrame(graphics, 2, animTick % 4 < 2 ? 0 : 1, player.posX - cameraX, player.posY - cameraY - 65, 0, 0, 0);
        }
        updateTransition();
        if (phase == 5 && phaseActive) {
            drawMessage();
        }
        // Phase 18 ends the run: energy is refilled, levelCleared is set and saveBuffer stored,
        // the level is unloaded, and the scrolling text of state 6 is shown.
        if (phaseActive && phase == 18) {
            levelCleared = true;
            energy = maxEnergy;
            Actor.saveGlobals();
            loadSave(true);
            unloadStage();
            scriptSteps = null;
            stopTrack();
            setState(6);
            endPhase();
        }
        if (hasRunnableScript()) {
            drawDialogFrame(phase != 17 && busy ? getText(0, 20) : "", phase == 5 ? getText(0, 17) : "", true);
        }
        // In normal play the gauge panel slides through updateMenuState; in other situations the
        // gauges show only while active is set.
        if (!hasRunnableScript() && dialogText == null && barHeight <= 0 && !phaseActive && screenState == 8) {
            if (continueAvailable) {
                updateMenuState();
                drawGauges();
            }
            drawCornerIcon();
        } else {
            if (active && continueAvailable) {
                drawGauges();
            }
            drawCornerIcon();
        }
        // The leader's bar shows its angle against Actor.focusY while the leader is neither hidden
        // (0x80) nor flagged 0x20.
        if (!hasRunnableScript() && Actor.leader != null && (Actor.leader.flags & 0x80) == 0 && (Actor.leader.flags & 0x20) == 0 && !hasRunnableScript()) {
            drawHealthBar(Actor.leader.angle, Actor.focusY);
        }
    }
    
    static final void drawRegion(int x, int y, int w, int h) {
        drawPanel(x, y, w, h);
    }
    
    /**
     * The bar is 120 px wide and filled current * 120 / total, with the percentage centered below:
     * 23 of 47 gives 58 px and 48%.
     */
    static final void drawProgressBar(int current, int total) {
        drawBarPanel(60, 265, 120, current * 120 / total, barColorFull, colorRamp);
        if (textFont != null) {
            textFont.drawString(graphics, "" + (current * 100 / total) + "%", 120, 280, 17);
        }
    }
    
    /**
     * Loading view with the wheel and a tip. The progress bar runs until showHintAt frames, after
     * which a blinking prompt replaces it.
     */
    private static void drawLoadingScreen(boolean showSkipHint, int showHintAt) {
        setClip(0, 0, 240, 320);
        drawRegion(0, 0, 240, 320);
        Actor.drawWheel(120, 160, 120, 160, 60, 50, animTick * 5, true);
        textFont.palette = 0;
        if (levelIndex != 16) {
            String s1 = getText(0, 62 + loadingHint);
            textFont.drawWrappedString(graphics, s1, 120, 50, 17, 230, 0, -1);
        }
        if (animTick <= showHintAt) {
            drawProgressBar(animTick, showHintAt);
            introDone = false;
            return;
        }
        if (animTick % 10 < 5 && showSkipHint) {
            textFont.drawString(graphics, getText(0, 10), 120, 265, 17);
        }
    }
    
    /**
     * State 9 runs one runStep per frame with step = animTick, so step 1 runs on the first frame.
     * runStep reports done at step 80, after which any key starts play with the bars opening.
     */
    private static void updateLoading() {
        drawLoadingScreen(true, 80);
        if (!introDone && runStep(animTick)) {
            introDone = true;
        }
        if (introDone && anyPressed()) {
            resetCamera();
            // 160 px at top and bottom covers the whole 320-pixel height; updateTransition then
            // opens the bars toward barTargetHeight.
            barHeight = 160;
            barTargetHeight = 0;
            setState(8);
            active = true;
            barHold = 2;
        }
        System.gc();
    }
    
    /**
     * Restores the saved values when a save exists, or the defaults otherwise; either way the game
     * counts as started.
     */
    private static void resumeOrRestart() {
        if (readShort(saveBuffer, 16) > 0) {
            restoreFlags();
            gameStarted = true;
        } else {
            resetCounters();
            gameStarted = true;
        }
        continuing = false;
    }
    
    /**
     * Acts on the item id under the cursor of the given menu, or on the open confirmation.
     */
    private static void handleInput(int mode) {
        // confirmOpen marks an open confirmation dialog, with dialogCount picking which one. 131072
        // cancels and 262144 confirms the highlighted item.
        if (confirmOpen) {
            if (isPressed(131072)) {
                confirmOpen = false;
                animTick = 0;
                clearInput();
                return;
            }
            if (isPressed(262144)) {
                if (menuItems[mode][cursorIndex] != 13) {
                    playTrackOnce(-1);
                }
                confirmOpen = false;
                // Confirmed actions: 9 ends the run loop, 13 restarts the level, 0 unloads it and
                // goes to the main menu, and 1 starts a new game.
                if (menuItems[mode][cursorIndex] == 9) {
                    screenState = 11;
                } else if (menuItems[mode][cursorIndex] == 13) {
                    reloadStage();
                } else if (menuItems[mode][cursorIndex] == 0) {
                    unloadStage();
                    setState(2);
                } else if (menuItems[mode][cursorIndex] == 1) {
                    startNewGame();
                }
                clearInput();
                return;
            }
        } else {
            // Back closes the in-game menu; in the main menu it does nothing.
            if (isPressed(131072)) {
                if (mode == 1) {
                    setState(8);
                    active = true;
                }
                clearInput();
                return;
            }
            if (isPressed(327712)) {
                // Item ids: 0 leaves to the main menu, 1 new game, 2 continue, 3 level select, 4
                // and 5 DrawUtil actions, 6 sound, 7 state 5 pages, 8 state 6 text, 9 quit, 12
                // resume and 13 restart. Items 0, 9 and 13 ask for confirmation first.
                switch(menuItems[mode][cursorIndex]) {
                    case 0: {
                        confirmOpen = true;
                        break;
                    }
                    case 1: {
                        // If progress was saved (the short at offset 16 is above 0), a
                        // confirmation is asked first; otherwise state 30 writes the defaults and
                        // opens state 20.
                        if (readShort(saveBuffer, 16) > 0) {
                            confirmOpen = true;
                            dialogCount = 7;
                            break;
                        } else {
                            setState(30);
                            break;
                        }
                    }
                    case 2: {
                        backgroundImage = null;
                        // Continue reads the level at offset 14, the highest level at 15 and the
                        // cleared flag at 24. dataLoaded makes runStep restore the saved stage
                        // instead of spawning actors fresh.
                        levelIndex = readByte(saveBuffer, 14);
                        maxLevel = readByte(saveBuffer, 15);
                        levelCleared = readShort(saveBuffer, 24) == 1;
                        dataLoaded = true;
                        // A level marked levelCleared in the save resumes at the next level, up to
                        // 8, and has to be loaded again.
                        if (levelCleared && levelIndex < 8) {
                            ++levelIndex;
                            dataLoaded = false;
                        }
                        if (readShort(saveBuffer, 16) > 0) {
                            restoreFlags();
                        } else {
                            resetCounters();
                        }
                        setState(9);
                        break;
                    }
                    case 3: {
                        levelIndex = readByte(saveBuffer, 14);
                        worldIndex = 9;
                        continuing = true;
                        // Opens the level select at the saved level, or at the next one if it was
                        // cleared; allLevelsOpen unlocks every level.
                        selectLevel(levelCleared);
                        if (allLevelsOpen) {
                            maxLevel = 9;
                        } else {
                            maxLevel = readByte(saveBuffer, 15);
                        }
                        setState(19);
                        break;
                    }
                    case 4: {
                        if (DrawUtil.canSave()) {
                            // Flags 16 or 32 are saved at offset 10 before DrawUtil takes over in
                            // state 7.
                            setFlags(16);
                            writeByte(saveBuffer, 10, (byte)flags);
                            loadSave(true);
                            setState(7);
                            DrawUtil.showMessage("" + getText(0, 25) + "...", 0);
                        }
                        break;
                    }
                    case 5: {
                        if (DrawUtil.canLoad()) {
                            setFlags(32);
                            writeByte(saveBuffer, 10, (byte)flags);
                            loadSave(true);
                            setState(7);
                            DrawUtil.showWarning("" + getText(0, 25) + "...", 0);
                        }
                        break;
                    }
                    case 6: {
                        // Sound toggle: off stops the music; on restarts the level track in the
                        // in-game menu, or the menu track elsewhere.
                        soundOn = !soundOn;
                        animTick = 0;
                        if (!soundOn) {
                            stopTrack();
                            break;
                        } else if (soundOn) {
                            if (mode == 1) {
                                restartTrack();
                                break;
                            } else {
                                playTrack(0, -1);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    case 7: {
                        cursorIndex = 0;
                        playTrackOnce(-1);
                        setState(5);
                        break;
                    }
                    case 8: {
                        setState(6);
                        break;
                    }
                    case 9: {
                        confirmOpen = true;
                        dialogCount = 6;
                        break;
                    }
                    case 12: {
                        setState(8);
                        active = true;
                        break;
                    }
                    case 13: {
                        confirmOpen = true;
                    }
                }
                if (menuItems[mode][cursorIndex] != 12 && menuItems[mode][cursorIndex] != 6) {
                    playTrackOnce(-1);
                }
                clearInput();
            }
        }
    }
    
    /**
     * State 0 allocates the sprite table and starts the boot sequence.
     */
    private static void initSprites() throws Exception {
        sprites = new Sprite[53];
        setState(1);
    }
    
    /**
     * Letterbox bars: barHeight is the covered height at the top and at the bottom, eased toward
     * barTargetHeight and drawn every frame.
     */
    private static void updateTransition() {
        // On level 8 with muted set, the bars grow 20 px a frame without limit.
        if (levelIndex == 8 && muted) {
            fillRect(0, 0, 240, barHeight);
            fillRect(0, 320 - barHeight, 240, barHeight);
            barHeight += 20;
            return;
        }
        // Once barHold has counted below zero, barHeight moves 20 px per frame toward
        // barTargetHeight and snaps to it when closer than 20. With updateLoading's barHeight=160,
        // barTargetHeight=0 and barHold=2, the screen stays fully covered for three frames, then
        // opens in eight steps of 20.
        if ((barHold < 0 || phaseActive || (levelIndex == 8 && muted)) && barTargetHeight != barHeight) {
            int diff;
            if ((diff = barTargetHeight - barHeight) > -20 && diff < 20) {
                barHeight = barTargetHeight;
            } else {
                barHeight += diff > 0 ? 20 : -20;
            }
        }
        if (barHeight > 0) {
            // barHold is the hold counter while bars are shown and is reset to 2 once they are
            // gone.
            barHold--;
            setClipRegion(0, 0, 240, 320);
            setColor(-587202560);
            fillRect(0, 0, 240, barHeight);
            fillRect(0, 320 - barHeight, 240, barHeight);
        } else {
            barHold = 2;
        }
    }
    
    public static final void startPhase(int screen) {
        // The gauges hide on any request, even one the check below ignores.
        continueAvailable = false;
        // Screen 18 replaces any running phase. Any other screen is ignored while phaseActive is
        // already set.
        if (screen == 18) {
            phaseActive = true;
            phase = screen;
        }
        if (phaseActive) {
            return;
        }
        phaseActive = true;
        phase = screen;
        if (!cameraActive) {
            animStep = 0;
        }
        // Phases 13 and 16 seed ten enemy values, entry i between 36 * i and 36 * i + 17, and
        // timers of 5 to 14, and mark the player and goal with flag 0x1000.
        if (screen == 13 || screen == 16) {
            for (int i = 0; i < 10; ++i) {
                Actor.enemyHp[i] = randomRange(i * 36, i * 36 + 18);
                Actor.enemyTimer[i] = randomRange(5, 15);
            }
            player.flags |= 0x1000;
            goalActor.flags |= 0x1000;
        }
    }
    
    /**
     * Clears the phase. Phases 10 and 11 add an energy or health piece and open result screen 32.
     * The gauges return unless it was message phase 5.
     */
    public static final void endPhase() {
        phaseActive = false;
        if (phase != 5) {
            continueAvailable = true;
        }
        if (phase == 10 || phase == 11) {
            screenState = 32;
            if (phase == 10) {
                energyPieces++;
                resultType = 0;
            } else {
                healthPieces++;
                resultType = 1;
            }
            stateStep = 0;
            resultFlag = false;
            continueAvailable = false;
        }
        phase = -1;
        if (cachedActor != null) {
            removeActor(cachedActor);
            cachedActor = null;
        }
        dialogText = null;
        gameWon = false;
    }
    
    /**
     * Draws a line from x, yStart in the direction tileIndex degrees until yEnd; each step adds 6
     * table units of cosine and sine to coordinates shifted left 8 bits. In mode 0 the first step
     * whose shifted y reaches cutoff draws the animated sprite instead.
     */
    public static final void drawTiledRow(int x, int yStart, int unused, int yEnd, int tileIndex, int mode, int cutoff) {
        int stepX = 6 * cos(tileIndex);
        int stepY = 6 * sin(tileIndex);
        int px = x << 8;
        int py = yStart << 8;
        int drewMarker = 0;
        int nextX, nextY;
        while (py < yEnd << 8) {
            nextX = px + stepX;
            nextY = py + stepY;
            int bx = px >> 8;
            int by = py >> 8;
            final int bx2 = bx;
            final int by2 = by + 4;
            boolean marker = false;
            if (mode == 0 && py >= cutoff && drewMarker == 0) {
                marker = true;
            }
            if (marker) {
                int phase2;
                if ((phase2 = animTick % 14) <= 9) {
                    sprites[28].drawAnimationFrame(graphics, 13, 0, bx, by + 3, 0, 0, 0);
                } else {
                    sprites[28].drawAnimationFrame(graphics, 13, phase2 - 9, bx, by + 3, 0, 0, 0);
                }
                drewMarker = 1;
                ++nextY;
            } else {
                setColor(16777215);
                drawLine(bx, by, bx2, by2);
                setColor(13027014);
                drawLine(bx - 2, by + 2, bx2 - 2, by2 + 2);
                drawLine(bx + 1, by + 2, bx2 + 1, by2 + 2);
                setColor(7631988);
                drawLine(bx - 1, by, bx2 - 1, by2);
                setColor(6579300);
                drawLine(bx - 3, by + 2, bx2 - 3, by2 + 2);
                drawLine(bx + 2, by + 2, bx2 + 2, by2 + 2);
            }
            px = nextX;
            py = nextY;
        }
        return;
    }
    
    /**
     * 13107200 is 200 << 16, so w = 200 * value / max: 30 of 60 gives 100. A full bar always shows
     * 200. Below 66 it uses barColorEmpty, 66 to 132 barColorLow, and 133 or more barColorMid. The
     * bar is hidden while letterbox bars show.
     */
    public static final void drawHealthBar(int value, int max) {
        if (barHeight > 0) {
            return;
        }
        int w = value * (13107200 / max) >> 16;
        if (value == max) {
            w = 200;
        }
        int[] bottomColors = barColorEmpty;
        if (w >= 133) {
            bottomColors = barColorMid;
        } else {
            if (w >= 66) {
                bottomColors = barColorLow;
            }
        }
        drawBarPanel(20, 285, 200, w, barColorFull, bottomColors);
    }
    
    /**
     * Three jagged lines in random colors from noiseColors, around bottom. Each segment advances
     * by 5 or 6 times a per-mille factor from thresholds, so 1 to 7 px, with an occasional 1 px
     * step.
     */
    public static final void drawNoiseBands(int x, int width, int bottom) {
        int right = x + width;
        if (x > 320 || right < 0 || bottom <= 0 || bottom > 240) {
            return;
        }
        if (x < 0) {
            x = 0;
        }
        if (right > 320) {
            right = 320;
        }
        for (int band = 0; band < 3; ++band) {
            int cx;
            int color;
            setColor(color = noiseColors[randomRange(0, 3)]);
            int mode = randomRange(0, 2);
            int amplitude = randomRange(5, 7);
            int offset = randomRange(2, 4);
            cx = x;
            int top = bottom - randomRange(0, 3);
            int cx2 = x;
            if (mode == 0) {
                while (cx < right - 5 || cx2 < right - 5) {
                    cx2 = cx + amplitude * thresholds[randomRange(0, 10)] / 1000;
                    int lower = bottom - offset + randomRange(-1, 2);
                    drawLine(top, cx, lower, cx2);
                    int step;
                    if ((step = randomRange(0, 4)) == 0) {
                        drawLine(lower, cx2, lower, cx2 + 1);
                        ++cx2;
                    }
                    cx = cx2 + amplitude * thresholds[randomRange(0, 10)] / 1000;
                    top = bottom + offset + randomRange(-1, 2);
                    drawLine(lower, cx2, top, cx);
                    int step2;
                    if ((step2 = randomRange(0, 4)) == 0) {
                        drawLine(top, cx, top, cx + 1);
                        ++cx;
                    }
                }
            } else {
                while (cx < right - 5 || cx2 < right - 5) {
                    cx2 = cx + amplitude * thresholds[randomRange(0, 10)] / 1000;
                    int lower = bottom + offset + randomRange(-1, 2);
                    drawLine(top, cx, lower, cx2);
                    int step;
                    if ((step = randomRange(0, 4)) == 0) {
                        drawLine(lower, cx2, lower, cx2 + 1);
                        ++cx2;
                    }
                    cx = cx2 + amplitude * thresholds[randomRange(0, 10)] / 1000;
                    top = bottom - offset + randomRange(-1, 2);
                    drawLine(lower, cx2, top, cx);
                    int step2;
                    if ((step2 = randomRange(0, 4)) == 0) {
                        drawLine(top, cx, top, cx + 1);
                        ++cx;
                    }
                }
            }
        }
    }
    
    /**
     * One tile loading step per kind, called by runStep for kinds 0 to 9. Kind 0 opens resource
     * /16, kinds 2 and 3 load the back and front tile sprites, kind 4 closes the resource and
     * forces a full tile redraw, and kinds 7 and 8 build cellSheet and cellSheetAlt.
     */
    private static void loadResource(int kind, int index) throws Exception {
        if (kind == 0) {
            openResource("/16");
        } else {
            // kinds 1, 5 and 6 need no work here
            if (kind != 1) {
                if (kind == 2) {
                    cellSprite = loadSprite(cellSpriteIds[index * 4 + 2]);
                } else {
                    if (kind == 3) {
                        cellSpriteAlt = loadSprite(cellSpriteIds[index * 4 + 3]);
                    } else {
                        if (kind == 4) {
                            backReady = true;
                            closeResource();
                        } else if (kind != 5 && kind != 6) {
                            if (kind == 7) {
                                // Kind 7 needs kind 2 to have loaded cellSprite first, and kind
                                // 8 needs kind 3 for cellSpriteAlt. Each index takes four bytes,
                                // and bytes 2 and 3 serve the A and B sprites.
                                byte seqId = cellSequenceIds[index * 4 + 2];
                                cellSprite.palette = seqId;
                                cellSprite.setSequence(seqId, 0, -1, -1);
                                cellSprite.reload();
                                cellSheet = cellSprite.frames[seqId][0];
                            } else {
                                if (kind == 8) {
                                    byte seqId = cellSequenceIds[index * 4 + 3];
                                    cellSpriteAlt.palette = seqId;
                                    cellSpriteAlt.setSequence(seqId, 0, -1, -1);
                                    cellSpriteAlt.reload();
                                    cellSheetAlt = cellSpriteAlt.frames[seqId][0];
                                }
                            }
                        }
                    }
                }
            }
        }
        System.gc();
    }
    
    private static void releaseImages() {
        cellSheet = null;
        cellSheetAlt = null;
        System.gc();
    }
    
    /**
     * Creates the back buffer once and forces a full redraw.
     */
    private static void createOffscreen() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(260, 340);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        backReady = true;
    }
    
    // Redraws into the back buffer only the tile columns and rows that scrolled into view,
    // or all visible tiles when the view jumped, then copies the buffer to the screen.
    private static void updateViewport(int x, int y, boolean wrap) {
        // Integer division rounds toward zero, so a negative y is moved one tile up for the start
        // row division only; endRow is taken before the shift. y is restored before drawWrapped
        // uses it.
        int endRow = (y + 320 - 1) / 20;
        if (y < 0) {
            y -= 20;
        }
        int startCol;
        // A view 240 px wide spans 12 or 13 columns: x 30 gives columns 1 to 13, and x 40 gives 2
        // to 13.
        int drawStartCol = startCol = x / 20;
        int endCol;
        int drawEndCol = endCol = (x + 240 - 1) / 20;
        int startRow = y / 20;
        if (y < 0) {
            y += 20;
        }
        if (startCol < 0) {
            startCol = 0;
            drawStartCol = 0;
        } else {
            // Wrapping views may run past the map width, because redrawTiles wraps the column with
            // % mapCols.
            if (startCol > mapCols - 1 && !wrap) {
                startCol = mapCols - 1;
            }
        }
        if (startRow < 0) {
            startRow = 0;
        } else {
            if (startRow > mapRows - 1) {
                startRow = mapRows - 1;
            }
        }
        // lastStartCol, lastStartRow, lastEndCol and lastEndRow hold the column and row range
        // drawn last frame. When the new columns overlap it, only the strip that scrolled in is
        // redrawn. drawStartCol and drawEndCol are then narrowed so the row pass below does not
        // paint those columns twice. A jump with no overlap sets backReady for a full redraw.
        if (!backReady && (startCol != lastStartCol || endCol != lastEndCol)) {
            if (endCol >= lastStartCol && startCol <= lastEndCol) {
                if (startCol < lastStartCol) {
                    drawStartCol = lastStartCol;
                    redrawTiles(startCol, startRow, lastStartCol - 1, endRow);
                } else {
                    if (endCol > lastEndCol) {
                        drawEndCol = lastEndCol;
                        redrawTiles(lastEndCol + 1, startRow, endCol, endRow);
                    }
                }
            } else {
                backReady = true;
            }
        }
        if (!backReady && (startRow != lastStartRow || endRow != lastEndRow)) {
            if (endRow >= lastStartRow && startRow <= lastEndRow) {
                if (startRow < lastStartRow) {
                    redrawTiles(drawStartCol, startRow, drawEndCol, lastStartRow - 1);
                } else {
                    if (endRow > lastEndRow) {
                        redrawTiles(drawStartCol, lastEndRow + 1, drawEndCol, endRow);
                    }
                }
            } else {
                backReady = true;
            }
        }
        if (backReady) {
            backReady = false;
            redrawTiles(startCol, startRow, endCol, endRow);
        }
        lastStartCol = startCol;
        lastStartRow = startRow;
        lastEndCol = endCol;
        lastEndRow = endRow;
        // y is back to the caller's value here.
        drawWrapped(x, y);
    }
    
    /**
     * Draws map cells x1..x2, y1..y2 into the back buffer at their wrapped positions. The map
     * column wraps too, so column mapCols draws column 0 again.
     */
    private static void redrawTiles(int x1, int y1, int x2, int y2) {
        for (int ty = y1; ty <= y2; ++ty) {
            int rowIdx = ty % 17;
            for (int tx = x1; tx <= x2; ++tx) {
                int colIdx = tx % 13;
                drawCell(backGraphics, colIdx * 20, rowIdx * 20, tx % mapCols + ty * mapCols);
            }
        }
    }
    
    /**
     * Only restores the full-screen clip.
     */
    private static void resetHud(int x, int y, int mode) {
        setClipRegion(0, 0, 240, 320);
    }
    
    // Copies the wrapping back buffer to the screen in up to four pieces.
    private static void drawWrapped(int x, int y) {
        if (y < 0) {
            y = y % 340 + 340;
        }
        // x 50 gives sx 50 and ex 290 % 260 = 30, so the view wraps: the first piece copies 210 px
        // from 50, and the second copies 30 px from 0 to screen x 210.
        int sx = x % 260;
        int sy = y % 340;
        int ex = (x + 240) % 260;
        int ey = (y + 320) % 340;
        if (ex > sx) {
            if (ey > sy) {
                drawWrappedPart(sx, sy, 240, 320, 0, 0);
            } else {
                drawWrappedPart(sx, sy, 240, 320 - ey, 0, 0);
                drawWrappedPart(sx, 0, 240, ey, 0, 320 - ey);
            }
        } else {
            if (ey > sy) {
                drawWrappedPart(sx, sy, 240 - ex, 320, 0, 0);
                drawWrappedPart(0, sy, ex, 320, 240 - ex, 0);
            } else {
                drawWrappedPart(sx, sy, 240 - ex, 320 - ey, 0, 0);
                drawWrappedPart(sx, 0, 240 - ex, ey, 0, 320 - ey);
                drawWrappedPart(0, sy, ex, 320 - ey, 240 - ex, 0);
                drawWrappedPart(0, 0, ex, ey, 240 - ex, 320 - ey);
            }
        }
    }
    
    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so source sx, sy lands
     * at dx, dy.
     */
    private static void drawWrappedPart(int sx, int sy, int w, int h, int dx, int dy) {
        setClipRegion(dx, dy, w, h);
        drawImage(backBuffer, dx - sx, dy - sy, 0);
    }

	// Each cell has a 2-bit attribute packed four to a byte; bit 0 mirrors vertically, bit 1 horizontally.
	private static void drawCell(Graphics graphics, int drawX, int drawY, int cellIndex) {
		int attrByte;
		int attrShift;
		int srcX;
		int srcY;
		int tileW;

		// Back layer: attributes 1 or 2 use the pre-sliced tiles outside state 19; attributes 0
		// and 3, or anything in state 19, use drawRegion. Bit 0 gives transform 2 and bit 1 adds
		// 1, so both together give 3.
		if ((backTiles[cellIndex] & 0xFF) != 0xFF) {
			int flags = 0;
			int tile = backTiles[cellIndex] & 0xFF;
			attrByte = backAttrs[cellIndex >> 2] & 0xFF;
			attrShift = 3 - (cellIndex & 3);
			if (((attrByte >> (attrShift << 1)) & 3) != 0) {
				if ((((attrByte >> (attrShift << 1)) & 3) & 1) != 0) flags = 2;
				if ((((attrByte >> (attrShift << 1)) & 3) & 2) != 0) flags |= 1;
			}
			tileW = cellSheet.getWidth();
			srcX = (tile * 20) % tileW;
			srcY = ((tile * 20) / tileW) * 20;
			if (19 != screenState && (((attrByte >> (attrShift << 1)) & 3) != 0) && (((attrByte >> (attrShift << 1)) & 3) != 3)) {
				if ((((attrByte >> (attrShift << 1)) & 3) & 1) != 0) {
					graphics.drawImage(tilesMirrored[tile], drawX, drawY, 0);
				} else if ((((attrByte >> (attrShift << 1)) & 3)) == 2) {
					graphics.drawImage(tilesFlipped[tile], drawX, drawY, 0);
				}
			} else {
				graphics.drawRegion(cellSheet, srcX, srcY, 20, 20, flags, drawX, drawY, 20);
			}
		}

		if ((frontTiles[cellIndex] & 0xFF) != 0xFF) {
			int flags = 0;
			int tile = frontTiles[cellIndex] & 0xFF;
			attrByte = frontAttrs[cellIndex >> 2] & 0xFF;
			attrShift = 3 - (cellIndex & 3);
			if (((attrByte >> (attrShift << 1)) & 3) != 0) {
				if ((((attrByte >> (attrShift << 1)) & 3) & 1) != 0) flags = 2;
				if ((((attrByte >> (attrShift << 1)) & 3) & 2) != 0) flags |= 1;
			}
			tileW = cellSheetAlt.getWidth();
			srcX = (tile * 20) % tileW;
			srcY = ((tile * 20) / tileW) * 20;
			graphics.drawRegion(cellSheetAlt, srcX, srcY, 20, 20, flags, drawX, drawY, 20);
		}
	}

	public static final void addActor(Actor actor) {
		// -98 marks an actor that has no spawn slot. removeActor checks for it before writing
		// spawnStates.
		actor.spawnSlot = -98;
		if (freeSlotCount > 0) {
			actors[freeSlots[--freeSlotCount]] = actor;
			return;
		}
		if (actorCount >= maxActors) {
			System.out.println("s_actors_num exceed maxnum" + maxActors);
			for (int i = 0; i < actorCount; i++) {
				System.out.println(i + " actor == " + actors[i].type + "   anim: " + actors[i].anim);
			}
			return;
		}
		actors[actorCount++] = actor;
	}

	public static final void removeActor(Actor actor) {
		if (actor == null) return;
		int i2;
		actor.setNext(null);
		actor.trackedRef = null;
		actor.targetRef = null;
		actor.ownerRef = null;
		actor.attachedRef = null;
		actor.carriedRef = null;
		actor.contactRef = null;
		actor.collisionRef = null;
		actor.triggerRef = null;
		if ((actor.flags & 0x2000) != 0) {
			actor.flags |= 0x400;
			return;
		}
		if (Actor.activeEnemy == actor) Actor.activeEnemy = null;
		for (i2 = 0; i2 < actorCount; i2++) {
			if (actors[i2] != actor) continue;
			if (actor.spawnSlot != -98) {
				spawnStates[actor.spawnSlot] = -99;
			}
			// Flag 0x200 records the id in removedActorIds. loadActors then skips any script
			// record whose second value matches that id.
			if (((actors[i2].flags & 0x200) != 0) && (!Actor.forceFire)) {
				removedActorIds[removedActorCount++] = (short) actors[i2].id;
			}
			actors[i2].resetLinks();
			actors[i2] = null;
			freeSlots[freeSlotCount++] = i2;
			break;
		}
		for (i2 = 0; i2 < debrisCount; i2++) {
			if (debrisPool[i2] != actor) continue;
			debrisPool[i2] = null;
			break;
		}
		if (Actor.alliedList != null) {
			for (i2 = 0; i2 < Actor.alliedList.length; i2++) {
				if (Actor.alliedList[i2] != actor) continue;
				Actor.alliedList[i2] = null;
				break;
			}
		}
		if (Actor.objectPool != null) {
			for (i2 = 0; i2 < Actor.objectPool.length; i2++) {
				if (Actor.objectPool[i2] != actor) continue;
				Actor.objectPool[i2] = null;
				break;
			}
		}
		if (Actor.neutralList != null) {
			for (i2 = 0; i2 < Actor.neutralList.length; i2++) {
				if (Actor.neutralList[i2] != actor) continue;
				Actor.neutralList[i2] = null;
				break;
			}
		}
		if (Actor.leader == actor) {
			Actor.leader = null;
		}
	}

	public static final Actor findLinkedActor(Actor actor) {
		if (actor == null) return null;
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == null) continue;
			if (actors[i].linkedTo == actor) return actors[i];
		}
		return null;
	}

	public static final Actor findActorById(int id) {
		int i;
		if (player != null && player.id == id) {
			return player;
		}
		for (i = 0; i < actorCount; i++) {
			if (actors[i] == null) continue;
			if (actors[i].id == id) return actors[i];
		}
		if (companionA != null && id == companionA.id) return companionA;
		if (companionB != null && id == companionB.id) {
			return companionB;
		}
		return null;
	}

	public static final void addCineActor(Actor actor) {
		if (cineCount >= maxCineActors) {
			System.out.print("s_cine_actors_num exceed maxnum" + maxCineActors);
			return;
		}
		cineActors[cineCount++] = actor;
	}

	public static final void clearCineActors() {
		for (int i = 0; i < cineCount; i++) {
			cineActors[i] = null;
		}
		cineCount = 0;
	}

	public static final Actor findCineActorById(int id) {
		for (int i = 0; i < cineCount; i++) {
			if (cineActors[i] == null) continue;
			if (cineActors[i].id == id) return cineActors[i];
		}
		return null;
	}

	// Each saved actor occupies 18 bytes of the buffer.
	public static final void saveActor(Actor actor, int slot) {
		Actor.buffer[slot * 18] = (byte) actor.anim;
		Actor.buffer[slot * 18 + 1] = (byte) actor.frame;
		writeShort(Actor.buffer, slot * 18 + 2, (short) actor.posX);
		writeShort(Actor.buffer, slot * 18 + 4, (short) actor.posY);
		writeInt(Actor.buffer, slot * 18 + 6, actor.state);
		writeInt(Actor.buffer, slot * 18 + 10, actor.flags);
		writeInt(Actor.buffer, slot * 18 + 14, actor.param);
	}

	public static final void loadActor(Actor actor, int slot) {
		actor.anim = Actor.buffer[slot * 18];
		actor.frame = Actor.buffer[slot * 18 + 1];
		actor.posX = readShort(Actor.buffer, slot * 18 + 2);
		actor.posY = readShort(Actor.buffer, slot * 18 + 4);
		actor.state = readInt(Actor.buffer, slot * 18 + 6);
		actor.flags = readInt(Actor.buffer, slot * 18 + 10);
		actor.param = readInt(Actor.buffer, slot * 18 + 14);
	}

	private static boolean isKeptActor(int kind) {
		if (kind == Actor.KIND_PIECE || kind == 23 || kind == 48 || kind == 82) return true;
		return false;
	}

	/**
	 * Each script record is a count byte followed by that many 16-bit little-endian values. The
	 * bytes 0x34 0x12 give 0x1234. Value 0 is the kind, and value 1 is compared against
	 * removedActorIds.
	 */
	private static void loadActors(boolean keepExisting) {
		byte count;
		int offset = 0;
		if (!keepExisting) {
			for (int j = 0; j < maxActors; j++) {
				spawnStates[j] = 0;
			}
		}
		int actorIdx = 0;
		while (offset < levelScript.length) {
			count = levelScript[offset++];
			int start = offset;
			for (int j = 0; j < count; j++) {
				actorRecord[j] = (short) ((levelScript[offset++] & 0xFF) + (levelScript[offset++] << 8));
			}
			boolean alreadySpawned = false;
			for (int j = 0; j < removedActorCount; j++) {
				if (removedActorIds[j] != actorRecord[1]) continue;
				alreadySpawned = true;
				break;
			}
			if (alreadySpawned) {
				actorIdx++;
				continue;
			}
			Actor actor = null;
			int kind = actorRecord[0];
			if (kind != 0) {
				int idx = actorIdx;
				actorIdx++;
				if (!keepExisting) {
					actor = new Actor(actorRecord, start, count);
					actor.spawnSlot = idx;
				} else {
					if (spawnStates[actorIdx - 1] == -99 && isKeptActor(kind)) continue;
					spawnStates[actorIdx - 1] = 0;
					actor = new Actor(actorRecord, start, count);
					actor.spawnSlot = idx;
				}
			}
			if (kind == 0) {
				if (player != null) continue;
				player = new Actor(actorRecord, start, count);
				continue;
			}
			// A companion kind fills companionA, then companionB. Further ones are dropped. They
			// still consume a spawn slot index.
			if (kind == Actor.KIND_COMPANION) {
				if (companionA == null) {
					companionA = new Actor(actorRecord, start, count);
				} else if (companionB == null) {
					companionB = new Actor(actorRecord, start, count);
				}
				continue;
			}
			GameWorld.addActor(actor);
			if (actor.type == 28 && goalActor == null) {
				goalActor = actor;
			}
			actor.spawnSlot = actorIdx - 1;
			actor.refreshPath(actorRecord);
		}
	}

	public static final void resetStage() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == null) continue;
			actors[i].resetLinks();
			actors[i] = null;
		}
		GameWorld.clearPools();
		GameWorld.endPhase();
		Actor.enemyList = null;
		Actor.bodies = null;
		actorCount = 0;
		freeSlotCount = 0;
		player = null;
		companionA = null;
		companionB = null;
		extraActorA = null;
		currentScene = null;
		goalActor = null;
		Actor.neutralList = null;
		Actor.objectPool = null;
		Actor.alliedList = null;
		activeMenu = -1;
		dropping = false;
		GameWorld.flushPendingBytes();
	}

	private static void loadFont() throws Exception {
		GameWorld.openResource("/1");
		textFont = GameWorld.loadSprite(0);
		textFont.setPool(2);
		Sprite.setPoolLimit(2, 250);
		GameWorld.closeResource();
	}

	private static void loadCommonSprites() throws Exception {
		GameWorld.openResource("/2");
		sprites[35] = GameWorld.loadSprite(35);
		sprites[33] = GameWorld.loadSprite(33);
		Sprite.slots[0] = sprites[33];
		Sprite.slots[0].setPool(0);
		sprites[35].setPool(3);
		Sprite.setPoolLimit(3, 25);
		GameWorld.closeResource();
	}

	private static void loadLevel(int level) throws Exception {
		byte[] script;
		byte[] layout;
		GameWorld.openResource(levelNames[level]);
		layout = GameWorld.readEntry(0);
		script = GameWorld.readEntry(1);
		GameWorld.closeResource();
		levelScript = layout;
		GameWorld.loadScripts(script);
	}

	public static final boolean isInList(int spriteId) {
		// Returns true only when the current levelIndex appears in the list for that sprite. Other
		// sprites always give false.
		int[] levels = switch (spriteId) {
			case 27 -> levelsUsingSprite27;
			case 4 -> levelsUsingSprite4;
			case 28 -> levelsUsingSprite28;
			case 41 -> levelsUsingSprite41;
			case 48 -> levelsUsingSprite48;
			default -> null;
		};
		if (levels != null) {
			for (int i = 0; i < levels.length; i++) {
				if (levels[i] != levelIndex) continue;
				return true;
			}
		}
		return false;
	}

	// Marks every sprite the current level script needs.
	private static void collectSprites() {
		int offset = 0;
		int len = 0;

		int i = 0;
		for (i = 0; i < 53; i++) {
			// spritesNeeded holds a need flag per sprite id 0..52, where 1 means load.
			spritesNeeded[i] = 0;
		}
		short[] rowValues = new short[20];
		while (offset < levelScript.length) {
			len = levelScript[offset++];
			for (i = 0; i < len; i++) {
				rowValues[i] = (short) ((levelScript[offset++] & 0xFF) + (levelScript[offset++] << 8));
			}
			if (rowValues[0] < Actor.animIdTable.length && Actor.animIdTable[rowValues[0]] != -1) {
				spritesNeeded[Actor.animIdTable[rowValues[0]]] = 1;
			}
		}
		markSprite(1);
		markSprite(33);
		markSprite(-1);
		markSprite(18);
		markSprite(40);
		markSprite(-1);
		markSprite(40);
		if (spritesNeeded[Actor.animIdTable[73]] == 1) {
			markSprite(30);
		}
		if (spritesNeeded[Actor.animIdTable[13]] == 1) {
			markSprite(13);
		}
		if (spritesNeeded[Actor.animIdTable[90]] == 1) {
			markSprite(16);
		}
		if (spritesNeeded[Actor.animIdTable[90]] == 1) {
			markSprite(17);
		}
		if (GameWorld.isInList(27)) {
			markSprite(27);
		}
		if (GameWorld.isInList(4)) {
			markSprite(4);
		}
		if (GameWorld.isInList(28)) {
			markSprite(28);
		}
		if (GameWorld.isInList(41)) {
			markSprite(41);
		}
		if (GameWorld.isInList(48)) {
			markSprite(48);
			markSprite(30);
		}
	}

	public static final void markSprite(int id) {
		if (id >= 0) {
			spritesNeeded[id] = 1;
		}
	}

	// Runs one step of level loading; returns true once all steps are done.
	private static boolean runStep(int step) {
		try {
			if (step == 1) {
				levelCleared = false;
				GameWorld.loadTexts(2 + levelIndex);
				if (levelIndex != 6 && levelIndex != 9) {
					return false;
				}
				return false;
			}
			if (step == 3) {
				GameWorld.loadTrackData(levelIndex);
				GameWorld.createOffscreen();
				return false;
			}
			if (step < 14) {
				int slot;
				GameWorld.loadResource(slot = step - 4, levelIndex);
				return false;
			}
			if (step < 15) {
				GameWorld.loadStageCollision(levelIndex, true);
				GameWorld.sliceTileset(cellSheet);
				return false;
			}
			if (step == 15) {
				GameWorld.loadLevel(levelIndex);
				return false;
			}
			if (step == 17) {
				GameWorld.openResource("/2");
				GameWorld.collectSprites();
				return false;
			}
			if (step < 71 && step > 17) {
				int j = step - 18;
				if (spritesNeeded[j] == 1) {
					sprites[j] = GameWorld.loadSprite(j);
					if (j != 0 && j != 25) {
						if (j == 2 || j == 4 || j == 3 || j == 10 || j == 18 || j == 28 || j == 34 || j == 36
								|| j == 14 || j == 29 || j == 41 || j == 12 || j == 13 || j == 15 || j == 27
								|| j == 40 || j == 47 || j == 16 || j == 17 || j == 30 || j == 49 || j == 48
								|| j == -1) {
							int slot = -1;
							switch (j) {
								case 2: {
									slot = 1;
									break;
								}
								case 4: {
									slot = 2;
									break;
								}
								case 3: {
									slot = 3;
									break;
								}
								case 10: {
									slot = 4;
									break;
								}
								case 34: {
									slot = 0;
									break;
								}
								case 18: {
									slot = 5;
									break;
								}
								case 28: {
									slot = 6;
									break;
								}
								case 36: {
									slot = 7;
									break;
								}
								case 14: {
									slot = 8;
									break;
								}
								case 29: {
									slot = 9;
									break;
								}
								case 41: {
									slot = 10;
									break;
								}
								case 12: {
									slot = 11;
									break;
								}
								case 13: {
									slot = 12;
									break;
								}
								case 15: {
									slot = 13;
									break;
								}
								case 27: {
									slot = 14;
									break;
								}
								case 40: {
									slot = 15;
									break;
								}
								case 47: {
									slot = 16;
									break;
								}
								case 16: {
									slot = 17;
									break;
								}
								case 17: {
									slot = 18;
									break;
								}
								case 30: {
									slot = 19;
									break;
								}
								case 49: {
									slot = 20;
									break;
								}
								case 48: {
									slot = 21;
									break;
								}
								case -1: {
									slot = 22;
								}
							}
							Sprite.slots[slot] = sprites[j];
							Sprite.slots[slot].setPool(0);
						}
					} else {
						try {
							sprites[j].cacheFrames(0, 0, -1, -1);
							sprites[j].releaseData();
						} catch (Exception spriteError) {
							System.out.println("s_sprites[idx]----error=====  " + j);
						}
					}
				}
				return false;
			}
			if (step == 71) {
				Sprite.setPoolLimit(0, 500);
				System.gc();
				GameWorld.closeResource();
				return false;
			}
			if (step == 76) {
				return false;
			}
			if (step == 77) {
				System.gc();
				return false;
			}
			if (step == 78) {
				return false;
			}
			if (step == 79) {
				GameWorld.readSpawnState();
				if (dataLoaded) {
					GameWorld.restoreStageState(true);
					GameWorld.restorePlayer();
					GameWorld.updateAwakeObjects();
					dataLoaded = false;
					return false;
				}
				GameWorld.loadActors(false);
				return false;
			}
			if (step > 79) {
				return true;
			}
			System.gc();
			return false;
		} catch (Exception error) {
			error.printStackTrace();
			return false;
		}
	}

	private static void unloadStage() {
		int i;
		GameWorld.resetStage();
		levelScript = null;
		streaksSeeded = false;
		Actor.resetState();
		GameWorld.unloadScripts();
		GameWorld.releaseImages();
		GameWorld.releaseMapLayers();
		cellSprite = null;
		cellSpriteAlt = null;

		// Sprites 33 and 35 from loadCommonSprites are kept across levels.
		for (i = 0; i < 53; i++) {
			if (i == 35 || i == 33) continue;
			sprites[i] = null;
		}
		// Strings 2..10 match loadTexts(2 + levelIndex) for levels 0..8.
		for (i = 2; i < 11; i++) {
			GameWorld.releaseTexts(i);
		}
		for (i = 0; i < 23; i++) {
			Sprite.slots[i] = null;
		}
		Sprite.clearPool(0);
		Sprite.clearPool(1);
		System.gc();
	}

	public static final void clearPools() {
		int i;
		for (i = 0; i < maxPainted; i++) {
			if (paintQueue[i] == null) continue;
			paintQueue[i].sprite = null;
			paintQueue[i] = null;
		}
		paintCount = 0;
		debrisCount = 0;
		for (i = 0; i < maxDebris; i++) {
			if (debrisPool[i] == null) continue;
			debrisPool[i].sprite = null;
			debrisPool[i] = null;
		}
		cineCount = 0;
		for (i = 0; i < maxCineActors; i++) {
			if (cineActors[i] == null) continue;
			cineActors[i].sprite = null;
			cineActors[i] = null;
		}
	}

	public static final void readSpawnState() {
		int index;
		for (index = 0; index < 9; index++) {
			removedCounts[index] = GameWorld.readShort(saveBuffer, 86 + 2 * index);
		}
		removedActorCount = removedCounts[levelIndex];
		for (index = 0; index < 9; index++) {
			for (int j = 0; j < 30; j++) {
				removedIds[index][j] = GameWorld.readShort(saveBuffer, 104 + index * 30 * 2 + j * 2);
			}
		}
		// removedActorIds aliases the level's row, so removeActor appends into it. Its capacity is
		// 30.
		removedActorIds = removedIds[levelIndex];
		for (index = 0; index < maxActors; index++) {
			spawnStates[index] = GameWorld.readByte(saveBuffer, 999 + index);
		}
	}

	private static void resetCounters() {
		energy = 60;
		maxEnergy = 60;
		health = 60;
		maxHealth = 60;
		energyPieces = 0;
		healthPieces = 0;
		bonusScore = 0;
	}

	private static void restorePlayer() {
		if (levelIndex == 3) {
			Actor.debugDraw = GameWorld.readByte(saveBuffer, 644) == 1;
			if (companionA != null && Actor.debugDraw) {
				companionB.posX = companionA.posX = GameWorld.readShort(saveBuffer, 645);
				companionB.posY = companionA.posY = GameWorld.readShort(saveBuffer, 647);
				companionB.state = companionA.state = GameWorld.readInt(saveBuffer, 649);
			}
		}
		if (player != null && !gameStarted) {
			player.posX = GameWorld.readShort(saveBuffer, 18);
			player.posY = GameWorld.readShort(saveBuffer, 20);
			player.facingLeft = GameWorld.readShort(saveBuffer, 22) == 1;
			levelCleared = GameWorld.readShort(saveBuffer, 24) == 1;
			if (levelIndex == 5) {
				player.posY -= 20;
			}
		}
		GameWorld.restoreFlags();
	}

	public static final void restoreFlags() {
		Actor.checkpoint = GameWorld.readShort(saveBuffer, 26);
		for (int k = 0; k < 2; k++) {
			Actor.attackBonus[k] = GameWorld.readShort(saveBuffer, 28 + 2 * k);
			Actor.accelTable[k] = GameWorld.readShort(saveBuffer, 32 + 2 * k);
			Actor.bestDistances[k] = GameWorld.readShort(saveBuffer, 36 + 2 * k);
			Actor.bestKills[k] = GameWorld.readShort(saveBuffer, 40 + 2 * k);
		}
		maxEnergy = GameWorld.readShort(saveBuffer, 60);
		energy = GameWorld.readShort(saveBuffer, 62);
		energyPieces = GameWorld.readShort(saveBuffer, 64);
		maxHealth = GameWorld.readShort(saveBuffer, 66);
		health = GameWorld.readShort(saveBuffer, 68);
		healthPieces = GameWorld.readShort(saveBuffer, 70);
		bonusScore = GameWorld.readInt(saveBuffer, 72);
		Actor.hasDoubleJump = GameWorld.readByte(saveBuffer, 653) == 1;
		Actor.hasDash = GameWorld.readByte(saveBuffer, 654) == 1;
		Actor.debugMode = GameWorld.readByte(saveBuffer, 655) == 1;
		Actor.fullscreen = GameWorld.readByte(saveBuffer, 656) == 1;
		Actor.hasHook = GameWorld.readByte(saveBuffer, 657) == 1;
		Actor.gameOver3 = GameWorld.readByte(saveBuffer, 658) == 1;
		Actor.hasBoots = GameWorld.readByte(saveBuffer, 659) == 1;
		Actor.alertSent = GameWorld.readByte(saveBuffer, 660) == 1;
		Actor.enableAI = GameWorld.readByte(saveBuffer, 661) == 1;
		Actor.active2 = GameWorld.readByte(saveBuffer, 662) == 1;
		Actor.blocked2 = GameWorld.readByte(saveBuffer, 663) == 1;
	}

   private static void restoreStageState(boolean restore) {
      if (levelIndex == 5 && restore) {
         for (int i = 0; i < 3; i++) {
            Actor.savedLinkIds[i] = readShort(saveBuffer, 664 + i * 2);
         }
         for (int i = 0; i < 54; i++) {
            Actor.savedStates[i] = readByte(saveBuffer, 677 + i);
         }
      }
      if (gameStarted) {
         loadActors(false);
      } else {
         loadActors(restore);
      }
      if (levelIndex == 5 && restore) {
         activeMenu = readShort(saveBuffer, 731);
         for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            for (int slot = 0; slot < 3; slot++) {
               if (Actor.savedLinkIds[slot] != -1 && Actor.savedLinkIds[slot] == actor.uid) {
                  Actor.linkedActors[slot] = actor;
                  loadActor(Actor.linkedActors[slot], slot);
               }
            }
            if (activeMenu != -1) {
               if (activeMenu == actor.uid) {
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
               }
               if (actor.spawnGroup == activeMenu) {
                  short savedCameraY = readShort(saveBuffer, 733);
                  int targetY = savedCameraY + readShort(saveBuffer, 735);
                  int[] bounds = cameraBounds;
                  int cameraTop = savedCameraY - 2;
                  cameraY = cameraTop;
                  cameraTargetY = cameraTop;
                  bounds[1] = cameraTop;
                  actor.offsetY = actor.posY - targetY;
                  actor.posY = targetY;
                  cameraBounds[3] = cameraY + 320;
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
                  frameSkip = 4;
               }
            }
         }
         for (int slot = 0; slot < 3; slot++) {
            if (Actor.savedLinkIds[slot] == -1) {
               Actor.linkedActors[slot] = null;
            }
         }
      }
   }

   // A restarted level opens with the health gauge refilled and the gauge panel hidden again.
   private static void resetHud() {
      health = maxHealth;
      scrollOffset = -41;
      counter = 0;
   }

   private static void reloadStage() {
      resetStage();
      Actor.resetAll();
      readSpawnState();
      restoreStageState(true);
      resetCamera();
      energy = maxEnergy;
      resetHud();
      resetScriptStates();
      barTargetHeight = 0;
      barHeight = 0;
      for (int i = 0; i < Sprite.cache[0].length; i++) {
         Sprite.cache[0][i] = null;
      }
      setState(8);
      active = true;
   }

   // Reads a layer and then the map width and height stored in the following entry.
   private static byte[] readLayerAndDims(int entry) throws Exception {
      byte[] layer = readEntry(entry);
      seekEntry(entry + 1);
      mapWidth = readU16();
      mapHeight = readU16();
      return layer;
   }

   private static byte[] readRawLayer(int entry) throws Exception {
      byte[] layer;
      return layer = readEntry(entry);
   }

   private static void loadStageCollision(int level, boolean single) throws Exception {
      if(level == 11) {
         openResource(levelNames[level - 2]);
      } else if (level == 12) {
         openResource(levelNames[level - 1]);
      } else if(level == 13) {
         openResource(levelNames[level - 4]);
      } else {
         openResource(levelNames[level]);
      }

      if(single) {
         collisionMap = readLayerAndDims(2);
      }

      backTiles = readLayerAndDims(single?5:0);
      backAttrs = readRawLayer(single?7:2);
      frontTiles = readLayerAndDims(single?8:3);
      frontAttrs = readRawLayer(single?10:5);
      // Each call to readLayerAndDims overwrites mapWidth and mapHeight, so the size read with
      // frontTiles is the one kept.
      mapColsStart = mapWidth;
      mapCols = mapWidth;
      mapRows = mapHeight;
      mapPixelWidth = mapWidth * 20;
      mapPixelHeight = mapHeight * 20;
      closeResource();
      if(single) {
         for(int i = 0; i < collisionMap.length; ++i) {
            if(collisionMap[i] == -1) {
               collisionMap[i] = 0;
            }
         }
      }

      bufferHead = -1;
   }

   private static void releaseMapLayers() {
      backTiles = null;
      backAttrs = null;
      frontTiles = null;
      frontAttrs = null;
      collisionMap = null;
   }

   // Tiles outside the map count as solid (24) or empty (0) depending on the level's terrain type.
   public static final int getCollisionTile(int tileX, int tileY) {
      if (tileX >= 0 && tileX < mapWidth && tileY < mapHeight) {
         if (levelModes[levelIndex] == 3) {
            if (tileY < 0) {
               return 0;
            }
         } else if (tileY < 0) {
            return 24;
         }
         return collisionMap[tileX + tileY * mapWidth];
      }
      if (levelModes[levelIndex] == 2) {
         return 0;
      }
      return 24;
   }

   public static final void setCollisionTile(int tileX, int tileY, int value) {
      if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
         collisionMap[tileX + tileY * mapWidth] = (byte) value;
         return;
      }
   }

   private static void loadSineTable() throws Exception {
      openResource("/17");
      seekEntry(0);
      sineTable = new int[256];
      for (int i = 0; i < 256; i++) {
         sineTable[i] = readInt32();
      }
      closeResource();
   }

   private static void loadScriptTable() throws Exception {
      openResource("/18");
      byte[] data = readEntry(0);
      closeResource();
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream input;
      int rowCount;
      scriptTable = new int[rowCount = (input = new DataInputStream(stream)).readInt()][];
      for (int row = 0; row < scriptTable.length; row++) {
         int length = input.readInt();
         scriptTable[row] = new int[length];
         for (int col = 0; col < length; col++) {
            scriptTable[row][col] = input.readInt();
         }
      }
   }

   // Integer approximation of sqrt(dx * dx + dy * dy).
   public static final int approxDistance(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }
      if (dy < 0) {
         dy = -dy;
      }
      int min;
      int max;
      if (dx < dy) {
         min = dx;
         max = dy;
      } else {
         min = dy;
         max = dx;
      }
      int approx = max * 1007 + min * 441;
      if (max < min << 4) {
         approx -= max * 40;
      }
      return approx + 512 >> 10;
   }

   public static final int sin(int degrees) {
      for (; degrees < 0; degrees += 360) {}
      return sineTable[degrees % 360 * 256 / 360];
   }

   public static final int cos(int degrees) {
      return sin(90 - degrees);
   }

   public static final int randomRange(int min, int max) {
      if (max != min) {
         int value;
         if ((value = random.nextInt()) < 0) {
            value *= -1;
         }
         return min + value % (max - min);
      }
      return max;
   }

   public static final int fastDistance(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }
      if (dx < 0) {
         dx = -dx;
      }
      if (dy < 0) {
         dy = -dy;
      }
      int min = dx > dy ? dy : dx;
      return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
   }

   private static Sprite loadSprite(int entry) throws Exception {
      Sprite sprite = new Sprite();
      sprite.load(readEntry(entry), 0);
      return sprite;
   }

   public static final Sprite getSprite(int index) {
      return sprites[index];
   }

   // Loads a text table and replaces the "#SK" placeholder with text 29 of table 0.
   private static void loadTexts(int table) throws Exception {
      openResource("/15");
      byte[] data = readEntry(table);
      closeResource();
      parseTexts(table, data);
      String softKey = texts[0][29];
      for (int i = 0; i < softKeyTextIds.length; i++) {
         int textId = softKeyTextIds[i];
         texts[0][textId] = replaceAll(texts[0][textId], "#SK", softKey);
      }
      texts[0][29] = null;
   }

   private static void releaseTexts(int table) {
      unloadTexts(table);
   }

   static final void parseTexts(int table, byte[] data) {
      if (data == null) {
         return;
      }
      try {
         InputStream stream = new ByteArrayInputStream(data);
         DataInputStream input;
         (input = new DataInputStream(stream)).skip(6L);
         short count = input.readShort();
         texts[table] = new String[count];
         for (int i = 0; i < count; i++) {
            texts[table][i] = input.readUTF().toUpperCase().trim();
         }
         input.close();
         stream.close();
         return;
      } catch (Exception ex) {
         return;
      }
   }

   static final void unloadTexts(int table) {
      texts[table] = null;
   }

   static final String getText(int table, int index) {
      return texts[table][index];
   }

   static final int writeByte(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte) value;
      return offset;
   }

   static final int writeShort(byte[] buffer, int offset, short value) {
      buffer[offset++] = (byte) (value & 0xff);
      buffer[offset++] = (byte) (value >>> 8 & 0xff);
      return offset;
   }

   static final int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte) (value & 0xff);
      buffer[offset++] = (byte) (value >>> 8 & 0xff);
      buffer[offset++] = (byte) (value >>> 16 & 0xff);
      buffer[offset++] = (byte) (value >>> 24 & 0xff);
      return offset;
   }

   static final byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   static final short readShort(byte[] buffer, int offset) {
      return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
   }

   static final int readInt(byte[] buffer, int offset) {
      return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
   }

   // Cuts the tileset into 20x20 tiles, once mirrored and once rotated.
   private static void sliceTileset(Image image) {
      tilesetWidth = image.getWidth();
      tilesetHeight = image.getHeight();
      int columns = tilesetWidth / 20;
      int rows = tilesetHeight / 20;
      tilesMirrored = new Image[columns * rows];
      tilesFlipped = new Image[columns * rows];
      for (int i = 0; i < columns * rows; i++) {
         tilesMirrored[i] = Image.createImage(image, i % columns * 20, i / columns * 20, 20, 20, 2);
         tilesFlipped[i] = Image.createImage(image, i % columns * 20, i / columns * 20, 20, 20, 1);
      }
   }

   // Opens a packed resource: entry count, chunk count and the first entry index of each chunk.
   static final void openResource(String name) throws Exception {
      if (resourceName != null && name.compareTo(resourceName) == 0) {
         return;
      }
      if (resourceStream != null) {
         closeResource();
      }
      resourceName = name;
      resourceStream = GameWorld.class.getResourceAsStream(resourceName);
      entryCount = (short) readU16();
      chunkCount = (short) readU16();
      chunkStarts = new short[chunkCount];
      for (int i = 0; i < chunkCount; i++) {
         chunkStarts[i] = (short) readU16();
      }
      currentChunk = 0;
      readChunkOffsets();
   }

   private static void readChunkOffsets() throws Exception {
      int entries;
      if (currentChunk == chunkCount - 1) {
         entries = entryCount - chunkStarts[currentChunk];
      } else {
         entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }
      chunkOffsets = new int[entries + 1];
      for (int i = 0; i < entries + 1; i++) {
         chunkOffsets[i] = readInt32();
      }
   }

   static final void closeResource() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }
      streamPos = 0;
   }

   // Positions the stream at the given entry, opening its chunk file if needed; returns the entry size.
   static final int seekEntry(int entry) throws Exception {
      int chunk;
      for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > entry; chunk--) {}
      if (currentChunk != chunk) {
         currentChunk = chunk;
         closeResource();
         if (currentChunk == 0) {
            resourceStream = GameWorld.class.getResourceAsStream(resourceName);
            readU16();
            readU16();
            for (int i = 0; i < chunkCount; i++) {
               readU16();
            }
         } else {
            resourceStream = GameWorld.class.getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
         }
         readChunkOffsets();
      } else if (resourceStream == null) {
         if (currentChunk == 0) {
            resourceStream = GameWorld.class.getResourceAsStream(resourceName);
         } else {
            resourceStream = GameWorld.class.getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
         }
      }
      int local = entry - chunkStarts[currentChunk];
      int offset = chunkOffsets[local];
      int size = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
      seekTo(offset);
      readByteFromStream();
      return size;
   }

   static final byte[] readEntry(int entry) throws Exception {
      int size;
      if ((size = seekEntry(entry)) < 0) {
         return null;
      }
      byte[] data;
      readFully(data = new byte[size], 0, data.length);
      return data;
   }

   static final void seekTo(int position) throws Exception {
      if (streamPos == position) {
         return;
      }
      if (streamPos > position) {
         closeResource();
         if (currentChunk == 0) {
            resourceStream = GameWorld.class.getResourceAsStream(resourceName);
         } else {
            resourceStream = GameWorld.class.getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
         }
      } else {
         position -= streamPos;
      }
      skipBytes(position);
   }

   static final void skipBytes(int count) throws Exception {
      if (count == 0) {
         return;
      }
      if (skipBuffer == null) {
         skipBuffer = new byte[256];
      }
      for (; count > 256; count -= 256) {
         readFully(skipBuffer, 0, 256);
      }
      if (count > 0) {
         readFully(skipBuffer, 0, count);
      }
   }

   static final int readByteFromStream() throws Exception {
      int read;
      if ((read = resourceStream.read()) >= 0) {
         streamPos++;
      }
      return read;
   }

   static final int readU16() throws Exception {
      return readByteFromStream() & 0xff | (readByteFromStream() & 0xff) << 8;
   }

   static final int readInt32() throws Exception {
      return readByteFromStream() & 0xff | (readByteFromStream() & 0xff) << 8 | ((readByteFromStream() & 0xff) << 16 | (readByteFromStream() & 0xff) << 24);
   }

   static final int readFully(byte[] buffer, int offset, int length) throws Exception {
      int position = offset;
      int remaining = length;
      while (remaining > 0) {
         int read = resourceStream.read(buffer, position, remaining);
         remaining -= read;
         position += read;
      }
      streamPos += length;
      return length;
   }

   private void paintMenu() {
      checkSequence();
      setClip(0, 0, 240, 320);
      if (backgroundImage == null) {
         loadTileResource(0, true);
      }
      drawImage(backgroundImage, 0, 0, 0);
      drawFramedBox(23, 100, 194, 177, 217);
      if (cheatAllowed) {
         textFont.palette = 0;
         textFont.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
      }
      if (cheatAllowed) {
         graphics.setColor(16777215);
         graphics.drawString(new StringBuffer().append("level :").append(levelIndex).toString(), 0, 10, 0);
         if (isPressed(1)) {
            levelIndex++;
         }
         if (levelIndex > 8) {
            levelIndex = 0;
         }
         if (isPressed(2048)) {
            backgroundImage = null;
            setState(9);
         }
      }
      textFont.palette = 0;
      drawMenu(menuId, 120, 110 + menuOffsetRows() * 9);
      textFont.palette = 0;
      if (confirmOpen) {
         drawSubStateText();
      } else {
         handleMenuNavigation(menuItems[menuId].length, false);
      }
      handleInput(menuId);
   }

   private static String getMenuItemText(int menu, int item) {
      return getText(0, menuItems[menu][item]);
   }

   private static int menuOffsetRows() {
      int rows = 0;
      if (menuId == 0) {
         rows += 2;
      }
      if (!Device.soundSupported()) {
         rows++;
      }
      if (!Device.volumeSupported()) {
         rows++;
      }
      return rows;
   }

   // Items 4 and 5 are shown only when the device supports them.
   private static void drawMenu(int menu, int x, int y) {
      int row = 0;
      for (int i = 0; i < menuItems[menu].length; i++) {
         if (menu != 0 && menu != 2 || (!Device.soundSupported() ? menuItems[menu][i] != 4 && menuItems[menu][i] != 5 : Device.volumeSupported() || menuItems[menu][i] != 5)) {
            int itemX = x;
            String label = getMenuItemText(menu, i);
            if (menu != 0 && menu != 2 || !Device.soundSupported() || menuItems[menu][i] != 4) {
               if (menu != 0 && menu != 2 || !Device.soundSupported() || !Device.volumeSupported() || menuItems[menu][i] != 5) {
                  if (menu == 1) {
                     textFont.palette = cursorIndex == i ? 1 : 0;
                  } else {
                     textFont.palette = cursorIndex == i ? 2 : 0;
                  }
               } else {
                  textFont.palette = cursorIndex == i ? 2 : 1;
               }
            } else {
               textFont.palette = cursorIndex == i ? 2 : 1;
            }
            if (menuItems[menu][i] == 6) {
               textFont.drawString(graphics, new StringBuffer().append(label).append(": ").append(soundOn ? getText(0, 23) : getText(0, 24)).toString(),
                     itemX, 18 * row + y, 3);
            } else {
               textFont.drawString(graphics, label, itemX, 18 * row + y, 3);
            }
            if (menuItems[menu][i] == 4) {
               Device.drawIcon(graphics, buttonImage, itemX + Sprite.textWidth / 2 + 3, 18 * row + y, 6);
            } else if (menuItems[menu][i] == 5) {
               Device.drawIconMirrored(graphics, buttonImage, itemX + Sprite.textWidth / 2 + 3, 18 * row + y, 6);
            }
            if (cursorIndex == i) {
               sprites[35].drawAnimationFrame(graphics, 5, animTick % 6 >> 1, screenState == 14 ? 60 : 45, y + row * 18, 1, 0, 0);
            }
            row++;
         }
      }
      drawDialog(menu == 1 ? getText(0, 18) : "", getText(0, 21));
   }

   // Moves the selection up or down, skipping items 4 and 5 when the device lacks support for them.
   private static void handleMenuNavigation(int itemCount, boolean altKeys) {
      if (itemCount <= 0) {
         return;
      }
      if (isPressed(altKeys ? 4112 : 16388)) {
         clearInput();
         cursorIndex += itemCount - 1;
         cursorIndex %= itemCount;
         if ((menuId == 0 || menuId == 2) && menuItems[menuId][cursorIndex] == 5) {
            if (!Device.soundSupported()) {
               cursorIndex += itemCount - 2;
               cursorIndex %= itemCount;
               return;
            }
            if (Device.soundSupported() && !Device.volumeSupported()) {
               cursorIndex += itemCount - 1;
               cursorIndex %= itemCount;
               return;
            }
         }
      } else if (isPressed(altKeys ? 8256 : 33024)) {
         clearInput();
         cursorIndex++;
         cursorIndex %= itemCount;
         if (menuId == 0 || menuId == 2) {
            if (menuItems[menuId][cursorIndex] == 4) {
               if (!Device.soundSupported()) {
                  cursorIndex += 2;
                  cursorIndex %= itemCount;
                  return;
               }
            } else if (menuItems[menuId][cursorIndex] == 5 && Device.soundSupported() && !Device.volumeSupported()) {
               cursorIndex++;
               cursorIndex %= itemCount;
            }
         }
      }
   }

    /**
     * Load all the per-map scripts from a resource body.
     *
     * Each script consists of rows; every row is copied into its own array,
     * followed by two bytes holding the offset of its first command.
     *
     * @param data the raw script body
     */
    public static final void loadScripts(byte[] data) {
        int pos = 0;
        pos++;

        short scriptCount = data[0];

        scriptRows = new byte[scriptCount][][];
        scriptIds = new short[scriptCount];
        rowOffsets = new int[scriptCount][];

        for (int s = 0; s < scriptCount; s++) {
            scriptIds[s] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;

            byte rowCount = data[pos++];
            pos += 2;

            scriptRows[s] = new byte[rowCount][];
            rowOffsets[s] = new int[rowCount];

            for (int r = 0; r < rowCount; r++) {
                int rowStart = pos;

                byte rowType = data[pos++];
                pos++;

                switch (rowType) {
                    case 2:
                    case 3:
                        pos += 2;
                        break;
                }

                short nCommands = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;

                int di = pos;

                for (int c = 0; c < nCommands; c++) {
                    pos += 2;

                    byte opCount = data[pos++];

                    for (int o = 0; o < opCount; o++) {
                        byte opcode;

                        if ((opcode = data[pos++]) >= 0x64) {
                            pos += argSize(opcode);
                        } else {
                            switch (opcode) {
                                case 11:
                                case 31:
                                case 41:
                                case 12:
                                case 21:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 24:
                                case 23:
                                case 44:
                                case 43:
                                    pos += 4;
                                    break;
                                case 35:
                                case 34:
                                case 36:
                                    pos += (((opcode - 34) % 3 + 1) << 1) + 2;
                                    break;
                                case 38:
                                case 37:
                                case 39:
                                    pos += ((opcode - 34) % 3 + 1) << 1;
                                    break;
                            }
                        }
                    }
                }

                int len = pos - rowStart;
                scriptRows[s][r] = new byte[len + 2];
                // rowOffsets keeps each row's current read offset within its copied array. A row is
                // finished once the offset reaches length - 2, where the trailing offset bytes
                // begin.
                rowOffsets[s][r] = di - rowStart;
                System.arraycopy(data, rowStart, scriptRows[s][r], 0, len);
                scriptRows[s][r][len] = (byte) (rowOffsets[s][r] & 255);
                scriptRows[s][r][len + 1] = (byte) ((rowOffsets[s][r] >> 8) & 255);
            }
        }

        scriptSteps = new short[scriptCount];

        // Must run after scriptSteps is allocated, because the reset writes into it.
        resetScriptStates();
    }

    /**
     * Marks every script as not running and moves each of its rows back
     * to the offset of its first command.
     */
    public static final void resetScriptStates() {
        gameWon = false;

        for (int i = 0; i < scriptSteps.length; i++) {
            scriptSteps[i] = -1;
        }

        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] rows = scriptRows[i];

            for (int r = 0; r < rows.length; r++) {
                byte[] rd = rows[r];
                rowOffsets[i][r] = (rd[rd.length - 2] & 255)
                        + ((rd[rd.length - 1] << 8) & 255);
            }
        }
    }

    public static final void unloadScripts() {
        scriptRows = null;
        scriptIds = null;
        scriptSteps = null;
        rowOffsets = null;
    }

    /**
     * Start a script.
     *
     * @param index script index
     */
    public static final void startScript(int index) {
        continueAvailable = false;
        cameraLocked = true;

        scriptSteps[index] = 0;
        barTargetHeight = 0x10;

        clearInput();

        Actor.scriptStep = 0;

        Actor.setScripted(true);
    }

    public static final void resetScript(int index) {
        scriptSteps[index] = 0;
    }

    /**
     * Stops the script at the given index.
     *
     * @param index script index
     */
    public static final void haltScript(int index) {
        scriptSteps[index] = -2;

        byte[][] rows = scriptRows[index];

        for (int r = 0; r < rows.length; r++) {
            byte[] rd = rows[r];
            rowOffsets[index][r] = (rd[rd.length - 2] & 255)
                     + ((rd[rd.length - 1] << 8) & 255);
        }
    }

    /**
     * Restarts a script.
     *
     * @param index script index
     */
    public static final void rewindScript(int index) {
        scriptSteps[index] = 0;

        byte[][] rows = scriptRows[index];

        for (int r = 0; r < rows.length; r++) {
            byte[] rd = rows[r];
            rowOffsets[index][r] = (rd[rd.length - 2] & 255)
                     + ((rd[rd.length - 1] << 8) & 255);
        }
    }

    /**
     * Stops the given script and restores the normal play state.
     *
     * @param index script index
     */
    public static final void suspendScript(int index) {
        continueAvailable = true;
        cameraLocked = false;

        scriptSteps[index] = -2;

        // In screen state 0x0f, barTargetHeight is left as it is.
        if (screenState != 0x0f) {
            barTargetHeight = 0;
        }

        if (!isActive(index)) {
            pendingViewport = 1;
        }
        if (levelIndex != 9 && levelIndex != 3) {
            cameraReset = 1;
        }

        busy = true;
        cameraActive = false;

        resetCamera();

        if (phase != 0x11 && phase != 0x12) {
            clampCamera();
        }
    }

    /**
     * Takes a script id as stored in scriptIds and returns its array position, or -1 when no script
     * has that id.
     */
    public static final int indexOfScript(int index) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Run all non-activated scripts for one step.
     */
    public static final void runPendingScripts() {
        if (isPressed(131072) && busy) {
            pendingReset = true;
            gameWon = false;
            clearInput();
        }

        if (gameWon) {
            return;
        }

        for (int i = 0; i < scriptIds.length; i++) {
            boolean found = false;

            for (int j = 0; j < activeCount; j++) {
                if (i != activeIds[j]) {
                    continue;
                }
                found = true;
                break;
            }

            if (found) {
                continue;
            }

            stepScript(i, found, 1);
        }
    }

    /**
     * Run all activated scripts for one step.
     */
    public static final void resumeActiveScripts() {
        for (int i = 0; i < activeCount; i++) {
            stepScript(activeIds[i], true, activePriorities[i]);
        }
    }

    /**
     * Returns true if the given script is active.
     *
     * @param index script index
     * @return boolean
     */
    public static final boolean isActive(int index) {
        boolean found = false;

        for (int i = 0; i < activeCount; i++) {
            if (index != activeIds[i]) {
                continue;
            }
            found = true;
            break;
        }

        return found;
    }

    public static final boolean hasRunnableScript() {
        if (scriptSteps != null) {
            for (int i = 0; i < scriptSteps.length; i++) {
                if (scriptSteps[i] < 0) {
                    continue;
                }

                int found = 0;

                for (int j = 0; j < activeCount; j++) {
                    if (i != activeIds[j]) {
                        continue;
                    }
                    found = 1;
                    break;
                }

                if (found != 0) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    public static final void stepScript(int index, boolean active, int priority) {
        Actor target = null;

        if (scriptSteps[index] >= 0) {
            int done = 1;
            byte[][] rows = scriptRows[index];
            // stepsRun takes the value before the increment, so the first call after startScript
            // runs step 0. scriptSteps is -1 before a script has run, -2 once it is halted, and the
            // current step when it is 0 or more.
            int stepsRun = scriptSteps[index]++;

            for (int r = 0; r < rows.length; r++) {
                Actor actor = null;
                byte[] rd = rows[r];
                byte rowType = 0;

                if (rowOffsets[index][r] < rd.length - 2) {
                    rowType = rd[0];

                    switch (rowType) {
                        case 2:
                            int aid = (rd[2] & 255) + ((rd[3] & 255) << 8);
                            actor = findActorById(aid);
                            break;
                        case 3:
                            short id = (short) ((rd[2] & 255) + ((rd[3] & 255) << 8));
                            int eid = (id << 16) + (index << 8) + r;
                            actor = findCineActorById(eid);
                            if (actor == null) {
                                player.spawnSpriteAt(-2, id, 0, 0, 0, 200, false);

                                actor = Actor.lastSpawned;
                                actor.id = eid;
                                actor.enabled = false;
                                actor.stateFlags &= ~0x01;

                                addCineActor(actor);
                            }
                            break;
                    }

                    int targetX = 0, targetY = 0;

                    int di = rowOffsets[index][r];
                    int moveEndStep = -1;

                    short commandStep = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));

                    di += 2;

                    short opCount = rd[di++];

                    for (int c = 0; c < opCount; c++) {
                        byte opcode;

                        if ((opcode = rd[di++]) >= 0x64) {
                            di += executeOpcode(opcode, rd, di, stepsRun, commandStep, actor);
                        }
                        else {
                            switch (opcode) {
                                // command with 2 params
                                case 21:
                                case 11:
                                case 12:
                                case 31:
                                case 41:
                                    int pointX = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                                    di += 2;
                                    int pointY = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                                    di += 2;

                                    if (stepsRun <= commandStep) {
                                        targetX = pointX;
                                        targetY = pointY;
                                        if (opcode == 12) {
                                            targetX -= 120;
                                            targetY -= 160;
                                        }
                                        if (opcode == 11 || opcode == 12) {
                                            // Opcodes 11 and 12 clamp the view to the map, keeping
                                            // x within 0..mapPixelWidth-240 and y within
                                            // 0..mapPixelHeight-320.
                                            if (targetX < 0) {
                                                targetX = 0;
                                            }
                                            else if (targetX > mapPixelWidth - 240) {
                                                targetX = mapPixelWidth - 240;
                                            }
                                            if (targetY < 0) {
                                                targetY = 0;
                                            }
                                            else if (targetY > mapPixelHeight - 320) {
                                                targetY = mapPixelHeight - 320;
                                            }
                                        }
                                        moveEndStep = commandStep;
                                    }

                                    if (rowType == 3) {
                                        if (stepsRun == 0 && commandStep == 0) {
                                            actor.posX = pointX;
                                            actor.posY = pointY;
                                        }
                                    }

                                    break;
                                // command with 1 param
                                case 42:
                                case 22:
                                case 32:
                                    if (commandStep <= stepsRun) {
                                        int anim;
                                        if ((anim = rd[di]) < 0) {
                                            anim += 0x100;
                                        }
                                        actor.resetAnimation(anim);
                                    }
                                    di += 1;
                                    break;
                                // add state flags
                                case 23:
                                case 43:
                                    if (commandStep <= stepsRun) {
                                        int state = (rd[di] & 255) + ((rd[di + 1] & 255) << 8)
                                                + ((rd[di + 2] & 255) << 16) + ((rd[di + 3] & 255) << 24);
                                        if ((state & 1) != 0) {
                                            state |= 0x10000;
                                        }

                                        actor.stateFlags |= (state >> 16);
                                        actor.enabled = (actor.stateFlags & 1) != 0;
                                    }

                                    di += 4;
                                    break;
                                // remove state flags
                                case 44:
                                case 24:
                                    if (commandStep <= stepsRun) {
                                        int state = (rd[di] & 255) + ((rd[di + 1] & 255) << 8)
                                                + ((rd[di + 2] & 255) << 16) + ((rd[di + 3] & 255) << 24);
                                        if ((state & 1) != 0) {
                                            state |= 0x10000;
                                        }

                                        actor.stateFlags &= ~(state >> 16);
                                    }

                                    actor.enabled = (actor.stateFlags & 1) != 0;
                                    di += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    int aid = (rd[di] & 255) + ((rd[di + 1] & 255) << 8);
                                    di += 2;
                                    target = findActorById(aid);
                                    // falls through to read the arguments

                                case 38:
                                case 37:
                                case 39:
                                    int count = (opcode - 34) % 3 + 1;

                                    int pB1 = -1;
                                    int pB2 = -1;
                                    int pB3 = -1;

                                    if (count >= 1) {
                                        pB3 = (rd[di] & 255) + ((rd[di + 1] & 255) << 8);
                                        di += 2;
                                    }

                                    if (count >= 2) {
                                        pB2 = (rd[di] & 255) + ((rd[di + 1] & 255) << 8);
                                        di += 2;
                                    }

                                    if (count >= 3) {
                                        pB1 = (rd[di] & 255) + ((rd[di + 1] & 255) << 8);
                                        di += 2;
                                    }

                                    if (target != null) {
                                        target = null;
                                    } else {
                                        if (commandStep == stepsRun) {
                                            applyStateEffect(pB3, pB2, pB1, count);
                                        }
                                    }
                            }
                        }
                    }

                    if (commandStep == stepsRun) {
                        rowOffsets[index][r] = di;
                    }
                    else if (commandStep < stepsRun) {
                        rowOffsets[index][r] = di;
                    }

                    if (rowOffsets[index][r] >= rd.length - 2) {
                        if (rowType == 3) {
                            removeActor(actor);
                        }
                    }
                    else {
                        done = 0;
                    }

                    if (moveEndStep >= 0) {
                        if (rowType == 1) {
                            // Each step covers 1/(steps left + 1) of the remaining distance, so the
                            // target is reached exactly on step moveEndStep. From 0 toward 100 with
                            // moveEndStep = 3, the positions are 25, 50, 75, 100.
                            cameraX += (targetX - cameraX) / (moveEndStep - stepsRun + 1);
                            cameraY += (targetY - cameraY) / (moveEndStep - stepsRun + 1);
                            updateCameraBounds();
                        }
                        else {
                            actor.posX += (targetX - actor.posX) / (moveEndStep - stepsRun + 1);
                            actor.posY += (targetY - actor.posY) / (moveEndStep - stepsRun + 1);
                            actor.updatePosition();
                        }
                    }
                }
            }

            if (done != 0 || confirmed) {
                confirmed = false;

                if (priority == 0) {
                    rewindScript(index);
                    return;
                }

                suspendScript(index);
                if (pendingCall) {
                    pendingCall = false;

                    busy = false;
                    removeActor(player.attached);
                    player.attached = null;

                    if (callIsBattle) {
                        startScript(indexOfScript(battleId));
                        Actor.hero.angle -= Actor.hero.angle / 5;
                        if (Actor.hero.angle <= 0) {
                            Actor.hero.angle = 1;
                        }
                    }
                    else {
                        startScript(indexOfScript(callScriptId));
                        maxEnergy -= maxEnergy / 3;
                    }
                }
            }
        }
    }

    static final void applyStateEffect(int pB1, int pB2, int pB3, int len) {
        if (len == 1) {
            return;
        }

        if (len == 2) {
            switch (pB1) {
                case 0:
                    barHeight = 0x10 * 10;
                    barTargetHeight = 0x10;
                    muted = false;
                    break;
                case 1:
                    barTargetHeight = 0x10;
                    break;
                case 2:
                    barTargetHeight = 0;
                    break;
                case 3:
                    setState(15);
                    break;
            }
        }
    }

    static final int argSize(int opcode) {
        return opcodeArgSizes[opcode - 100];
    }

    /**
     * Execute a script command.
     *
     * @param opcode the opcode to execute
     * @param rd the data
     * @param di the data location
     * @param stepsRun the number of executed steps
     * @param commandStep the step at which the command runs
     * @param actor the actor
     * @return int the number of argument bytes of the opcode
     */
    static final int executeOpcode(int opcode, byte[] rd, int di, int stepsRun, int commandStep,
            Actor actor) {
        int len = argSize(opcode);

        if (stepsRun != commandStep) {
            return len;
        }

        switch(opcode) {
            case 100:
                int id = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                di += 2;
                int x = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                di += 2;
                int y = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));

                actor = findActorById(id);
                actor.moveTo(x, y);
                break;
            // start new script
            case 101:
                int sid = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                confirmed = true;
                startScript(indexOfScript(sid));
                break;
            case 102:
                id = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                di += 2;
                int rof = rd[di] == 0 ? -1 : rd[di];
                playTrack(id, rof);
                break;
            case 103:
                stopTrack();
                break;
            case 104:
                int quake = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                startHorizontalShake(quake);
                break;
            case 106:
                int alpha = rd[di] & 255;
                if (actor.isFading()) {
                    actor.fadeTo(alpha);
                } else {
                    actor.alpha = alpha;
                }
                break;
            // set actor state flags
            case 107:
                int td = (rd[di] & 255) + ((rd[di + 1] & 255) << 8)
                        + ((rd[di + 2] & 255) << 16) + ((rd[di + 3] & 255) << 24);
                actor.stateFlags |= td;
                break;
            // clear actor state flags
            case 108:
                td = (rd[di] & 255) + ((rd[di + 1] & 255) << 8)
                        + ((rd[di + 2] & 255) << 16) + ((rd[di + 3] & 255) << 24);
                actor.stateFlags &= ~td;
                break;
            // show message
            case 111:
            case 116:
                int lineA = rd[di++] & 255;
                int lineB = rd[di++] & 255;
                int sprite = rd[di++] & 255;
                int layout = rd[di++] & 255;
                if (opcode == 111) {
                    x = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                    di += 2;
                    y = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                }
                else {
                    actor.updateBounds();
                    x = actor.posX;
                    y = actor.bounds[1];
                }
                if (dialogText == null) {
                    dialogText = getText(lineA, lineB);
                    messageTitle = getText(0, 0x4d + sprite);
                    introStep = 0;

                    messagePortrait = sprite;
                    messageLayout = layout;

                    messagePortrait = -1;
                    int narrow = messagePortrait != -1 && messagePortrait <= 2 ? 1 : 0;

                    textFont.lineOffset = 0;
                    textFont.setText('}' + dialogText, narrow != 0 ? 177 : 215);
                    firstLine = 0;
                    messageX = x - cameraX;
                    messageY = y - cameraY;
                    startPhase(5);
                }
                break;
            // remove actor
            case 113:
                removeActor(actor);
                break;
            case 114:
                menuChoice = randomRange(0, 5);
                player.placeSpriteAt(spriteIds[menuChoice], cameraX + 120, cameraY + 160);

                battleId = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                di += 2;
                callScriptId = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));

                pendingCall = true;
                callIsBattle = false;
                break;
            case 115:
                busy = false;
                break;
            case 117:
                cameraActive = true;
                centerX = actor.posX;
                centerY = actor.posY;
                animStep = 0;
                break;
            case 119:
                startPhase(17);
                break;
            case 120:
                actor.facingLeft = (rd[di] & 255) != 0;
                break;
            case 121:
                startPhase(18);
                break;
        }

        return len;
    }

    /**
     * Writes the save buffer to the record store, or reads it back from there.
     *
     * @param save boolean true for persist game info otherwise load it
     */
    public static final void loadSave(boolean save) {
        RecordStore rs = null;
        try {

            if ((rs = RecordStore.openRecordStore("/dvseed.sav", true)).getNumRecords() <= 0) {
                if (!save) {
                    rs.closeRecordStore();
                    return;
                }

                rs.addRecord(saveBuffer, 0, bufferLength);
            }
            else {
                if (save) {
                    rs.setRecord(1, saveBuffer, 0, bufferLength);
                }
                else {
                    rs.getRecord(1, saveBuffer, 0);
                    saveDirty = true;
                }
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
            ErrorLog.log(ex, save ? "save" : "load");
            // A failed read or write still closes the store it opened.
            try { rs.closeRecordStore(); } catch (Exception closeEx) { }
        }
    }
    
    public static final void setFlags(int x) {
        flags |= (x & 255);
    }

    private static void drawTitleScreenBackground() {
        setClip(0, 0, 240, 320);
        if (backgroundImage == null) {
            loadTileResource(0, true);
        }

        drawImage(backgroundImage, 0, 0, 0);

        textFont.lineOffset = 0;
        if (animTick % 10 > 5) {
            textFont.drawString(graphics, getText(0, 0x0a), 120, 300, 17);
        }

        if (anyPressed()) {
            setState(2);
        }
    }

    /** Maps a key code to its bit in the key mask. */
    private static int keyToMaskValue(int key) {
        int k = 0;
        switch (key) {
            case -1:
                k = 16384;
                break;
            case -2:
                k = 32768;
                break;
            case -3:
                k = 4096;
                break;
            case -4:
                k = 8192;
                break;
            case -5:
                k = 65536;
                break;
            case -6:
                k = 262144;
                break;
            case -7:
                k = 131072;
                break;
            case KEY_POUND:
                k = 1024;
                // Digit keys KEY_NUM0..9 map to 1 << digit.
                break;
            case KEY_STAR:
                k = 2048;
                break;
            case KEY_NUM0:
                k = 1;
                break;
            case KEY_NUM1:
                k = 2;
                break;
            case KEY_NUM2:
                k = 4;
                break;
            case KEY_NUM3:
                k = 8;
                break;
            case KEY_NUM4:
                k = 16;
                break;
            case KEY_NUM5:
                k = 32;
                break;
            case KEY_NUM6:
                k = 64;
                break;
            case KEY_NUM7:
                k = 128;
                break;
            case KEY_NUM8:
                k = 256;
                break;
            case KEY_NUM9:
                k = 512;
                break;
        }
        return k;
    }

	// Advances through the cheat key sequence; any other key resets it.
	private static boolean checkSequence() {
		if (isPressed(cheatSequence[cheatSequenceIndex])) {
			cheatSequenceIndex++;
			if (cheatSequenceIndex == cheatSequence.length) {
				cheatSequenceIndex = 0;
				playTrackOnce(-1);
				clearInput();
				cheatAllowed = true;
				return true;
			}
		} else if (anyPressed()) {
			cheatSequenceIndex = 0;
		}
		return false;
	}

	// Latches the key events collected since the last frame.
	public static final void updateInput() {
		if (pressedKeys != 0) {
			latchesSincePress = 0;
		}
		if (releasedKeys != 0) {
			holdLatches = -1;
		}
		latchesSincePress++;
		if (heldKeys != pendingHeldKeys || heldKeys == 0) {
			if (player != null && (player.state == 2 || player.state == 3) && holdLatches >= 0) {
				if (holdLatches <= 2) {
					Actor.shortPress = true;
				} else {
					Actor.shortPress = false;
				}
			}
			holdLatches = -1;
		}
		if (heldKeys != 0) {
			holdLatches++;
		}
		heldKeys = pendingHeldKeys;
		pressedKeys = pendingPresses;
		releasedKeys = pendingReleases;
		pendingPresses = 0;
		pendingReleases = 0;
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyToMaskValue(keyCode);
		pendingPresses |= mask;
		// a new direction cancels the other pending directions
		if ((mask & 0x1010) != 0) {
			pendingPresses &= ~0x2040;
			pendingPresses &= ~0x4004;
			pendingPresses &= ~0x8100;
		}
		if ((mask & 0x2040) != 0) {
			pendingPresses &= ~0x1010;
			pendingPresses &= ~0x4004;
			pendingPresses &= ~0x8100;
		}
		if ((mask & 0x4004) != 0) {
			pendingPresses &= ~0x1010;
			pendingPresses &= ~0x2040;
			pendingPresses &= ~0x8100;
		}
		if ((mask & 0x8100) != 0) {
			pendingPresses &= ~0x1010;
			pendingPresses &= ~0x2040;
			pendingPresses &= ~0x4004;
		}
		if ((mask & 0x10020) != 0) {
			pendingPresses &= ~0x1010;
			pendingPresses &= ~0x2040;
			pendingPresses &= ~0x8100;
			pendingPresses &= ~0x4004;
		}
		heldKeys |= mask;
		pendingHeldKeys |= mask;
	}

	protected final void keyReleased(int keyCode) {
		pendingReleases |= keyToMaskValue(keyCode);
		pendingHeldKeys &= ~pendingReleases;
		heldKeys &= ~pendingReleases;
	}

	public static final boolean isHeld(int mask) {
		if ((heldKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isPressed(int mask) {
		if ((pressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean anyPressed() {
		if (pressedKeys != 0) {
			return true;
		}
		return false;
	}

	public static final void clearInput() {
		pendingHeldKeys = 0;
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		pendingPresses = 0;
		pendingReleases = 0;
	}

	// Falling particles and occasional screen flashes.
	public static final void drawWeather() {
		if (isInGame() && phase != 1) {
			if (!weatherOn) {
				return;
			}
			if (!streaksSeeded) {
				// The first drawn frame seeds 30 streaks; streakCount, the count drawn, must stay
				// within that.
				for (int i = 0; i < 30; i++) {
					streakX[i] = (short) (i * 8);
					streakY[i] = (short) (randomRange(0, 100) * 320 / 100);
					streakFall[i] = (byte) (10 + randomRange(0, 8));
					streakDrift[i] = (byte) (7 + randomRange(0, 6));
					streakShade[i] = (byte) randomRange(0, 3);
				}
				streaksSeeded = true;
			}
			setColor(-1428431909);
			for (int i = 0; i < streakCount; i++) {
				if (screenState != 14 && screenState != 31) {
					streakY[i] += streakFall[i];
					streakX[i] -= streakDrift[i];
					while (streakY[i] < 0) {
						streakY[i] += 320;
					}
					while (streakY[i] > 320) {
						streakY[i] -= 320;
					}
					while (streakX[i] > 240) {
						streakX[i] -= 240;
					}
					while (streakX[i] < 0) {
						streakX[i] += 240;
					}
				}
				setColor(streakColors[streakShade[i]]);
				drawLine(streakX[i], streakY[i], streakX[i] - 7, streakY[i] + 13);
			}
			int chance = randomRange(0, 500);
			if (chance == 40 && !flashOn) {
				flashOn = true;
				flashStep = 0;
				shortFlash = randomRange(0, 3) == 0;
			}
			if (flashOn && screenState != 14) {
				// A fast flash fills one frame with flashColors[0]; otherwise steps 0 and 1 each
				// fill a frame and the third call ends it.
				int step = flashStep++;
				if (shortFlash) {
					setColor(flashColors[0]);
					fillRect(0, 0, 240, 320);
					flashOn = false;
					return;
				}
				if (step <= 1) {
					setColor(flashColors[step]);
					fillRect(0, 0, 240, 320);
					return;
				}
				flashOn = false;
			}
			return;
		}
	}

	// Draws the pulsing arcs around the player; mode 0 horizontal, 1 vertical.
	public static final void drawArcWaves(boolean reversed, int mode) {
		setColor(872414976);
		if (mode == 0) {
			for (int i = 0; i < 3; i++) {
				// phaseAngle runs 0 to 179 and the sweep rises to 89 then falls, so each arc
				// widens and narrows; horizontalArcPhase 100 with i 1 gives phase 115 and sweep 65.
				int phaseAngle = (horizontalArcPhase + i * 15) % 180;
				int startAngle;
				if (reversed) {
					if (phaseAngle < 90) {
						arcWidth = phaseAngle;
						startAngle = 270;
					} else {
						arcWidth = 180 - phaseAngle;
						startAngle = 90;
					}
				} else if (phaseAngle < 90) {
					arcWidth = phaseAngle;
					startAngle = 90;
				} else {
					arcWidth = 180 - phaseAngle;
					startAngle = 270;
				}
				setColor(arcColors[i]);
				drawArc(player.posX - arcWidth / 2 - cameraX, player.posY - 30 - 45 - cameraY, arcWidth, 90, startAngle, 180);
				drawArc(player.posX - arcWidth / 2 + 1 - cameraX, player.posY - 30 - 45 - cameraY, arcWidth, 90, startAngle, 180);
			}
			horizontalArcPhase = (horizontalArcPhase + 3) % 180;
			return;
		}
		if (mode == 1) {
			for (int i = 0; i < 3; i++) {
				int phaseAngle = (verticalArcPhase + i * 15) % 180;
				int startAngle;
				if (reversed) {
					if (phaseAngle < 90) {
						arcHeight = phaseAngle;
						startAngle = 180;
					} else {
						arcHeight = 180 - phaseAngle;
						startAngle = 0;
					}
				} else if (phaseAngle < 90) {
					arcHeight = phaseAngle;
					startAngle = 0;
				} else {
					arcHeight = 180 - phaseAngle;
					startAngle = 180;
				}
				setColor(arcColors[i]);
				drawArc(player.posX - 45 - cameraX, player.posY - 30 - arcHeight / 2 - cameraY, 90, arcHeight, startAngle, 180);
				drawArc(player.posX - 45 - cameraX, player.posY - 30 - arcHeight / 2 + 1 - cameraY, 90, arcHeight, startAngle, 180);
			}
			verticalArcPhase = (verticalArcPhase + 4) % 180;
			return;
		}
		if (mode == 888) {
			// Skips the frame when sin is zero so the divisions below never divide by zero.
			if (verticalArcPhase == 0 || verticalArcPhase == 180 || sin(verticalArcPhase) == 0) {
				verticalArcPhase = (verticalArcPhase + 1) % 45;
				return;
			}
			int radius = 11520 / sin(verticalArcPhase);
			int offset = 45 * cos(verticalArcPhase) * sin(45) / sin(verticalArcPhase) >> 8;
			System.out.println(new StringBuffer().append("r2  ").append(radius).toString());
			System.out.println(new StringBuffer().append("r3  ").append(offset).toString());
			if (reversed) {
				drawArc(player.posX + offset - radius - cameraX, player.posY - 30 + offset - radius - cameraY, radius * 2, radius * 2, 135 - verticalArcPhase, verticalArcPhase * 2);
			} else {
				drawArc(player.posX - offset - radius - cameraX, player.posY - 30 - offset - radius - cameraY, radius * 2, radius * 2, 315 - verticalArcPhase, verticalArcPhase * 2);
			}
			// Here verticalArcPhase wraps at 45, not at 180 as in mode 1, which shares it.
			verticalArcPhase = (verticalArcPhase + 1) % 45;
		}
	}

	public static final boolean isInGame() {
		if (levelIndex != 2 && levelIndex != 3) {
			return false;
		}
		return true;
	}

	private static void loadStageSafely(int stageIndex) {
		try {
			loadStageCollision(stageIndex, false);
		} catch (Exception e) {
		}
	}

	private static void loadMapResources(int level) {
		for (int kind = 0; kind < 9; kind++) {
			loadMapResource(level, kind);
		}
	}

	/**
	 * Levels 11, 12 and 13 read the resources of 9, 11 and 9; a failing kind is ignored so the
	 * level continues.
	 */
	private static void loadMapResource(int level, int kind) {
		try {
			if (level == 11) {
				loadResource(kind, level - 2);
			} else if (level == 12) {
				loadResource(kind, level - 1);
			} else if (level == 13) {
				loadResource(kind, level - 4);
			} else {
				loadResource(kind, level);
			}
		} catch (Exception e) {
		}
	}

	private static void drawStripes(int max, int stripeWidth, int y0) {
		if (stripeWidth > 10) {
			stripeWidth = 10;
		}
		for (int i = 0; i < max; i++) {
			if ((i % 2) == 0) {
				drawLine(0, i + y0, stripeWidth * 24, i + y0);
			} else {
				drawLine(240 - stripeWidth * 24, i + y0, 240, i + y0);
			}
		}
	}

	private static void drawBox(int x, int y, int width, int height,
			boolean z, int col1, int col2) {
		if (z) {
			setColor(col2);
			fillRect(x, y, width + 1, height + 2);
		}
		setColor(col1);
		drawLine(x, y, x + width, y);
		drawLine(x - 1, y + 1, x - 1, y + 1 + height);
		drawLine(x, y + height + 2, x + width, y + height + 2);
		drawLine(x + width + 1, y + 1, x + width + 1, y + 1 + height);
	}

	/**
	 * worldTransition drives the transition: 0 idle, 1 stripes grow, 2 loading wheel shown, 3 stripes
	 * shrink.
	 */
	private static void drawLevelSelect(boolean blendPause) {
		if (worldTransition != 2) {
			updateViewport(levelSelectTick, 0, true);
			setClip(0, 0, 240, 320);
			// Toggling on saves the real maxLevel in savedMaxLevel and sets 9, unlocking and
			// wrapping every level; toggling off restores it.
			if (isPressed(2048) && blendPause && cheatAllowed) {
				allLevelsOpen = !allLevelsOpen;
				if (allLevelsOpen) {
					savedMaxLevel = maxLevel;
					maxLevel = 9;
				} else {
					maxLevel = savedMaxLevel;
				}
			}
		}
		setColor(0);
		fillRect(0, 0, 240, 20);
		fillRect(0, 200, 240, 140);
		if (blendPause) {
			textFont.palette = 0;
			textFont.drawString(graphics, new StringBuffer().append(getText(0, 41)).append(" ")
					.append(selectedLevel + 1).toString(), 120, 215, 3);
		}
		textFont.palette = 1;
		textFont.drawString(graphics, getText(0, 42 + selectedLevel), 120, 230, 3);
		if (worldTransition == 1) {
			drawStripes(blendPause ? 186 : 191, transitionStep, 16);
			transitionStep++;
			if (transitionStep >= 11) {
				transitionStep = 12;
				worldTransition = 2;
				worldLoadStep = 0;
			}
		} else if (worldTransition == 3) {
			transitionStep--;
			drawStripes(blendPause ? 186 : 191, transitionStep, 16);
			if (transitionStep <= 0) {
				worldTransition = 0;
			}
		} else if (worldTransition == 2 || (worldTransition == 1 && transitionStep >= 9)) {
			fillRect(0, 16, 240, 186 + (blendPause ? 0 : 50));
			Actor.drawWheel(120, blendPause ? 120 : 145, 120,
					blendPause ? 120 : 145, 40, 35, 3 * animTick, true);
			textFont.palette = 0;
			textFont.drawString(graphics, getText(0, 26), 120, 180, 17);
		}
		if (blendPause) {
			byte pathLimit = -1;
			int world = worldIndex - 9;
			byte[] path = levelNodes[world];
			byte[] route = routePoints[world];
			// pathLimit applies only when maxLevel is one of this world's levels; dots then stop at
			// the path node of the highest unlocked level.
			if (worldFirstLevels[world + 1] - 1 >= maxLevel && maxLevel >= worldFirstLevels[world]) {
				pathLimit = path[maxLevel - worldFirstLevels[world]];
			}
			int i = 0;
			if (maxLevel != 9 && world == 0) {
				i = 2;
			}
			for (; i < route.length >> 1 && (pathLimit <= 0 || i < pathLimit); i++) {
				int drawX = 120 + route[i << 1];
				int drawY = 265 + route[(i << 1) + 1];
				if (markerState != 2 && markerNode == i) {
					drawBox(drawX - 2, drawY - 2, 3, 3, true, 0, 16777215);
				} else {
					drawBox(drawX - 1, drawY - 1, 1, 1, true, 0, 16777215);
				}
			}
			for (int j = 0; j < path.length - 1; j++) {
				sprites[35].drawFrame(graphics, 7, 120 + route[path[j] << 1],
						265 + route[(path[j] << 1) + 1], 0, 0, 0);
			}
			if (markerState == 2) {
				sprites[35].drawAnimationFrame(graphics, 0, levelSelectTick % 8, 120 + levelMarkerOffsets[selectedLevel << 1],
						269 + levelMarkerOffsets[(selectedLevel << 1) + 1] - 4, 0, 0, 0);
			}
		}
		if (worldTransition == 0) {
			levelSelectTick++;
		}
		setColor(15244571);
		if (selectedLevel > 0 || maxLevel == 9) {
			fillTriangle(8, 223, 18, 218, 18, 228);
		}
		if (selectedLevel < maxLevel || maxLevel == 9) {
			fillTriangle(232, 223, 222, 218, 222, 228);
		}
	}

	private static void computePath() {
		int firstLevel = 0;
		// firstLevel is the world's first level index from fixed counts 2, 3, 1, 2, 1; worldIndex
		// 11 gives firstLevel = 5, so selectedLevel 6 is entry 1 of levelNodes[2].
		int world = worldIndex - 9;
		for (int i = 0; i < world; i++) {
			if (i != 0 && i != 3) {
				if (i != 2 && i != 4) {
					firstLevel += 3;
				} else {
					firstLevel++;
				}
			} else {
				firstLevel += 2;
			}
		}
		int levelInWorld = selectedLevel - firstLevel;
		// markerNode is the node the marker is on, markerTarget the node it walks to: the previous
		// path node going back (node 0 from the first level), else the next.
		markerNode = levelNodes[world][levelInWorld];
		if (levelInWorld == 0 && markerBack) {
			markerTarget = 0;
			return;
		}
		if (markerBack) {
			markerTarget = levelNodes[world][levelInWorld - 1];
			return;
		}
		markerTarget = levelNodes[world][levelInWorld + 1];
	}

	private static void moveCursor(boolean back) {
		if (back) {
			selectedLevel--;
			if (selectedLevel < worldFirstLevels[worldIndex - 9]) {
				worldIndex--;
				if (worldIndex < 9) {
					worldIndex = 13;
				}
				worldTransition = 1;
				if (selectedLevel < 0) {
					if (maxLevel == 9) {
						selectedLevel = 8;
						return;
					}
					worldIndex = 9;
					selectedLevel = 0;
					worldTransition = 0;
					return;
				}
			}
		} else {
			selectedLevel++;
			if (selectedLevel >= worldFirstLevels[worldIndex - 9 + 1]) {
				worldIndex++;
				if (worldIndex > 13) {
					worldIndex = 9;
				}
				worldTransition = 1;
				if (selectedLevel >= 9) {
					if (maxLevel == 9) {
						selectedLevel = 0;
						return;
					}
					worldIndex = 13;
					selectedLevel = 8;
					worldTransition = 0;
				}
			}
		}
	}

	private static void updateLevelSelect() {
		drawLevelSelect(true);
		if (worldTransition != 2) {
			drawDialog(getText(0, 18), getText(0, 17));
		} else {
			setClip(0, 298, 240, 22);
			setColor(0);
			fillRect(0, 298, 240, 22);
		}
		// While markerState is 0 the marker steps one node per frame; on arrival moveCursor runs,
		// and if the world changed the walk continues on the new world's path before markerState
		// reaches 2.
		if (markerState != 2) {
			if (markerBack) {
				markerNode--;
			} else {
				markerNode++;
			}
			if (markerNode == markerTarget) {
				markerState++;
				if (markerState == 1) {
					if (markerBack) {
						moveCursor(true);
					} else {
						moveCursor(false);
					}
					if (worldTransition == 1) {
						if (markerBack) {
							int levelPathLength = levelNodes[worldIndex - 9].length;
							markerTarget = levelNodes[worldIndex - 9][levelPathLength - 2];
							markerNode = levelNodes[worldIndex - 9][levelPathLength - 1];
						} else {
							markerNode = 0;
							markerTarget = levelNodes[worldIndex - 9][0];
						}
					} else {
						markerState = 2;
					}
				}
			}
		}
		if (markerState != 0) {
			if (worldTransition == 0) {
				if (isPressed(8256)) {
					if (maxLevel <= selectedLevel) {
						return;
					}
					markerState = 0;
					markerBack = false;
					computePath();
				} else if (isPressed(4112)) {
					if (selectedLevel == 0 && maxLevel != 9) {
						return;
					}
					markerBack = true;
					markerState = 0;
					computePath();
				}
				if (isPressed(327712)) {
					levelIndex = selectedLevel;
					setState(9);
					if (continuing) {
						resumeOrRestart();
					}
					Actor.debugDraw = false;
					writeByte(saveBuffer, 644, (byte) (Actor.debugDraw ? 1 : 0));
				} else if (isPressed(131072)) {
					setState(2);
					continuing = false;
				}
			}
			updateStageStep();
		}
	}

	// Loads the selected world in steps while the transition is shown.
	private static void updateStageStep() {
		// The world loads over frames behind the wheel: row at worldLoadStep 2, stage at 5 with
		// errors ignored, again at 8; at 12 the stripes start shrinking.
		if (worldTransition == 2) {
			try {
				if (worldLoadStep == 2) {
					loadMapResources(worldIndex);
				} else if (worldLoadStep == 5) {
					loadStageSafely(worldIndex);
				} else if (worldLoadStep == 8) {
					loadStageCollision(worldIndex, false);
				} else if (worldLoadStep == 8) {
					loadMapResource(worldIndex, worldLoadStep);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (worldLoadStep == 12) {
				levelSelectTick = 0;
				worldTransition = 3;
				worldLoadStep = 0;
				return;
			}
			worldLoadStep++;
		}
	}

	private static void drawMenu() {
		setClip(0, 0, 240, 320);
		drawRegion(0, 0, 240, 320);
		setClip(0, 20, 240, 268);
		String text;
		if (screenState == 20) {
			text = getText(0, 40);
		} else {
			text = getText(0, 28);
		}
		textFont.palette = screenState != 6 ? 0 : 0;
		// scrollTextY is the text's y, dropping one per frame; a negative result restarts it at
		// 268.
		if (textFont.drawWrappedString(graphics, text, 120, scrollTextY, 17, 230, 0, -1) < 0) {
			scrollTextY = 268;
		} else {
			scrollTextY--;
		}
		if (previousState == 8) {
			drawDialog(getText(0, 20), "");
		} else {
			drawDialog(getText(0, 18), screenState == 6 ? "" : getText(0, 17));
		}
		if (isPressed(262144) && screenState == 20) {
			setState(19);
			gameStarted = true;
			worldIndex = 9;
		}
		if (!isHeld(65568) && !isHeld(33024)) {
			if (isPressed(131072)) {
				if (previousState == 8 && DrawUtil.isReady()) {
					setState(27);
					return;
				}
				setState(2);
				worldIndex = 9;
			}
			return;
		}
		scrollTextY -= 4;
	}

	private static void loadAndStart() {
		try {
			openResource("/19");
			loadTrackData(-1);
			closeResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadTrackData(int idx) {
		try {
			openResource("/19");
			byte[] d;
			if ((d = readEntry(mapTrackType(idx))) == null) {
				return;
			}
			midiData = null;
			midiData = d;
			closeResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void playTrack(int track, int loops) {
		// Nothing plays for track -1 or with the sound off; the track already STARTED is left
		// running.
		if (track != -1 && soundOn) {
			if (track == currentTrack && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
				return;
			}
			if (currentTrack != track && track <= -1) {
				stopTrack();
			}
			switch (track) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 3:
					currentTrack = track;
					break;
				default:
					break;
			}
			stopTrack();
			try {
				InputStream stream;
				(stream = new ByteArrayInputStream(midiData)).reset();
				if (track < maxCountdown) {
					midiPlayer = Manager.createPlayer(stream, "audio/midi");
				}
				midiPlayer.realize();
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			currentTrack = track;
			try {
				midiPlayer.setLoopCount(loops);
				midiPlayer.start();
				loopCounter = -1;
			} catch (Exception ex) {
				ErrorLog.log(ex, "play");
				ex.printStackTrace();
			}
		}
	}

	public static final void playTrackOnce(int track) {
		playTrack(track, 1);
	}

	public static final void stopTrack() {
		try {
			if (midiPlayer == null) {
				return;
			}
			if (midiPlayer.getState() == Player.STARTED) {
				midiPlayer.stop();
			}
			if (midiPlayer.getState() == Player.PREFETCHED) {
				midiPlayer.deallocate();
			}
			midiPlayer.close();
			midiPlayer = null;
		} catch (Exception ex) {
		}
	}

	public static final int mapTrackType(int trackType) {
		switch (trackType) {
		case -1:
			return 0;
		case 0:
		case 1:
		case 5:
			return 1;
		case 2:
		case 3:
		case 4:
			return 2;
		case 6:
		case 7:
			return 3;
		case 8:
			return 4;
		default:
			return -1;
		}
	}

	public static final void restartTrack() {
		if (mapTrackType(levelIndex) == currentTrack && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
			return;
		}
		playTrack(mapTrackType(levelIndex), -1);
	}

	public static final String replaceAll(String s, String replace,
			String replaceWith) {
		StringBuffer sb = new StringBuffer(s);
		int replaceLen = replace.length();
		int[] matches = new int[15];
		for (int i = 0; (matches[i] = sb.toString().indexOf(replace)) != -1; i++) {
			for (int j = 0; j < replaceLen; j++) {
				sb.deleteCharAt(matches[i]);
			}
		}
		int j = 0;
		while (matches[j] != -1) {
			sb.insert(matches[j++], replaceWith).toString();
			if (matches[j] != -1) {
				matches[j] += replaceWith.length() * j;
			}
		}
		if (matches[0] != -1) {
			return sb.toString();
		}
		return s;
	}
}
