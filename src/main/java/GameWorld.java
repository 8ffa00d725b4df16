import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameWorld extends Canvas implements Runnable {
    static Sprite textFont;
    private static Sprite cachedSpriteA;
    private static Sprite cachedSpriteB;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image buttonImage;

    public static Random random;
    public static Graphics graphics;
    public static boolean running;
    static int tickCounter;

    /**
     * Two colour pairs: mode 0 uses entries 0 and 1, mode 1 uses 2 and 3; entry 0 or 2 is for the
     * middle outline pass.
     */
    public static final int[] teamColors = new int[] {-16711936, -16733696, -16261377, -16759862};
    /**
     * Three rings of ten values, one per outline pass (-1, 0, 1). Each ring is five x,y points
     * whose last point repeats the first, so four segments close a diamond around (120,120).
     */
    public static int[] barOffsets = new int[] {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166,
            120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    /**
     * Four x,y slot centres, 56 pixels from (120,120) along each axis; slot i uses entries i*2 and
     * i*2+1.
     */
    public static int[] bodyCoords = new int[] {64, 120, 120, 64, 176, 120, 120, 176};
    public static boolean active = true;
    public static boolean debugMode = false;
    /**
     * Panel slide position: -41 is fully hidden and 0 fully shown; updateMenuState keeps it in
     * that range.
     */
    public static int scrollOffset = -41;
    public static int counter;
    public static int gridStep = 5;
    public static int cardSpeed = 60;
    public static int barTarget = 60;
    public static int bonusCount2 = 0;
    public static int cooldownA = 60;
    public static int cooldownB = 60;
    public static int bonusTotal = 0;
    public static int bonusScore = 0;
    public static long lastTickTime = 0L;
    private static int stateStep;
    private static int resultType;
    private static boolean resultFlag;
    public static int screenState;
    public static int previousState;
    public static int animTick;
    public static long elapsedTime;
    public static long elapsed;
    public static boolean censored;
    public static boolean paused;
    static int animStep;
    static int centerX;
    static int centerY;
    public static int cameraMode;
    static final int[] hitBoxes;
    static final int[] levelOffsetsY;
    public static int introStep;
    public static int cameraX;
    public static int cameraY;
    public static int comboCount;
    public static int keyHeld;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int bonusCount;
    public static int spareCounter;
    public static int counterS;
    public static int lastX;
    public static int cameraSpeed;
    public static int cameraMode2;
    public static int cameraPhase;
    public static int lastCameraPhase;
    public static boolean cameraLocked;
    public static int[] cameraBounds;
    public static boolean dirtyFlag;
    public static boolean atEdge;
    public static boolean atLeftEdge;
    public static boolean atRightEdge;
    public static boolean atTopEdge;
    public static boolean atBottomEdge;
    public static boolean cameraFollowing;
    public static boolean dragging;
    public static boolean dropping;
    public static int frameSkip;
    public static boolean actorFound;
    public static int activeMenu;
    public static int lastSelectedB;
    public static boolean adsEnabled;
    public static int anim;
    public static int cameraSide;
    public static int needsReset;
    public static int cameraReset;
    public static final int[] blockWidths;
    public static Actor currentScene;
    public static Actor nextStage;
    static int[] buffer;
    static int bufferHead;
    static int bufferTail;
    static int bufferSize;
    private static boolean dialogDrawn;
    private static Image logoImage;
    private static Sprite keypadSprite;
    static boolean dialogOpen;
    public static int dialogCount;
    static final int[] dialogOffsets;
    public static int levelIndex;
    public static int maxLevel;
    public static boolean dismissed;
    public static boolean repaintNeeded;
    public static final int[] colorRamp;
    private static int introOffset;
    public static boolean introDone;
    private static boolean keyHeld2;
    public static int hitCount;
    public static int maxHits;
    public static boolean muted;
    public static int difficulty;
    public static boolean forceRedraw;
    public static boolean bossMode;
    public static int scoreTotal;
    public static String dialogText;
    public static String messageTitle;
    public static int menuSelection;
    public static int bannerTimer;
    public static int cursorX;
    public static int bestScore;
    public static int highlight;
    public static int textSpeed;
    public static int phase;
    public static Actor cachedActor;
    public static final int[] barColorFull;
    public static final int[] barColorMid;
    public static final int[] barColorLow;
    public static final int[] barColorEmpty;
    private static int[] thresholds;
    private static int[] colors2;
    private static Image cellSheet;
    private static Image cellSheetAlt;
    static byte[] resourceBytesA;
    static byte[] resourceBytesB;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean backReady;
    private static int animFrameA;
    private static int animFrameB;
    private static int animFrameC;
    private static int animFrameD;
    public static Actor player;
    public static Actor extraActorA;
    public static Actor companionA;
    public static Actor companionB;
    public static Actor goalActor;
    public static int maxActors;
    public static int maxEffects;
    public static int maxDebris;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] actors2;
    public static int effectCount;
    public static Actor[] debrisPool;
    public static int debrisCount;
    public static int[] actorLifetimes;
    public static int actorNext;
    public static int maxCineActors;
    public static Actor[] cineActors;
    public static int cineCount;
    public static byte[] actorActive;
    static short[] actorTimers;
    public static byte[] levelScript;
    private static String[] levelNames;
    private static int[] resourceSizes;
    public static short[][] levelLayouts;
    public static short[] activeSpawnList;
    public static int activeSpawnCount;
    public static short[] levelOffsets;
    public static int[] idListA;
    public static int[] idListB;
    public static int[] idListC;
    public static int[] idListD;
    public static int[] idListE;
    private static boolean levelCached;
    public static boolean levelReady;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static byte[] tileLayer;
    private static byte[] tileOverlay;
    private static byte[] tileAttributes;
    public static int tileCount;
    public static int tileWidth;
    public static int tileHeight;
    public static Image[] tileImages;
    public static Image[] overlayImages;
    public static int scrollX;
    public static int scrollY;
    static int[] rowOffsets;
    public static int[][] tileGrid;
    private static String[][] labels;
    public static final int[] scoreIndices;
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int streamPos;
    private static short readCounter;
    private static int[] entryOffsets;
    private static short checksum;
    private static short[] checksumBuffer;
    private static int bitPos;
    private static byte[] decodeBuffer;
    private static int decodeCount;
    public static int cursorIndex;
    private static byte[][] mapLayers;
    public static byte[][][] mapData;
    public static short[] cellsA;
    public static short[] cellsB;
    public static int[][] cellGrid;
    public static boolean gameWon;
    public static boolean pendingReset;
    public static boolean busy;
    public static boolean cameraActive;
    public static int activeCount;
    public static int[] activeIds;
    public static byte[] activePriorities;
    public static boolean continueAvailable;
    static final int[] opcodeArgSizes;
    static int menuChoice;
    static boolean pendingCall;
    static boolean callIsBattle;
    static int battleId;
    static int buyIndexB;
    static final int[] spriteIds;
    static boolean confirmed;
    static final int bufferLength;
    static byte[] saveBuffer;
    public static boolean saveDirty;
    public static int flags;
    static int cursorIndexA;
    static int cursorIndexB;
    static int cursorIndexC;
    static int cursorIndexD;
    static int cursorIndexE;
    static int cursorIndexF;
    static int cursorIndexG;
    static int cursorIndexH;
    static int menuIndex2;
    static boolean cheatAllowed;
    static final int[] konamiSequence;
    static short[] shortValues;
    static byte[] byteValues;
    static short[] shortValues2;
    static byte[] byteValues2;
    static byte[] byteValues3;
    static boolean hasSave;
    static int saveSlot;
    static boolean cheatOn;
    static boolean debugOn;
    static int cheatLevel;
    static boolean fastMode;
    static final int[] flashImages;
    public static final int[] hpTable;
    public static int arcSweepA;
    public static int arcSweepB;
    public static int arcAngleA;
    public static int angleMax;
    public static int[] arcColors;
    public static int animA;
    public static int animB;
    public static int animC;
    private static int bonusFlag;
    private static boolean bonusReady;
    public static int countD;
    public static final int[] levelThresholds;
    public static int countE;
    public static final byte[] cursorPath;
    public static final byte[][] levelPaths;
    private static final byte[][] levelRoutes;
    private static int musicTrack;
    private static int sfxTrack;
    private static int moveState;
    private static boolean autoStart;
    private static int pauseIndex;
    private static Player midiPlayer;
    public static boolean firstRun;
    private static int currentTrack;
    private static int loopCounter;
    private static int resumeCountdown;
    private static int maxCountdown;
    private static byte[] midiData;

    static {
        int[] screenBounds = new int[] {636, 420, 660, 480};
        censored = false;
        animStep = -1;
        int[] pairColors = new int[] {16724804, 3453695};
        cameraMode = 0;
        hitBoxes = new int[] {16711680, 255, 65280};
        levelOffsetsY = new int[] {16743291, 8355839, 8388479};
        introStep = 0;
        int[] fadeColors = new int[] {-297151236, -297479947, -582956048, -868497173, -1153907488};
        cameraMode2 = 0;
        cameraPhase = 0;
        lastCameraPhase = 0;
        cameraBounds = new int[4];
        dirtyFlag = false;
        activeMenu = -1;
        lastSelectedB = -1;
        adsEnabled = true;
        cameraSide = -1;
        needsReset = -1;
        blockWidths = new int[] {4, 12, 12, 1, 4, 4};
        buffer = new int[500];
        bufferHead = -1;
        dialogOffsets = new int[] {0, 0, 0, 3, 0, 2, 0, 0, 0};
        int[] resourceIndexMap = new int[] {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26,
                27, 28, 29, 32, -1, -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1,
                -1, -1, -1, -1, -1, -1};
        maxLevel = 0;
        colorRamp = new int[] {15488768, 16746240, 16760953, -19877, 16746240, 16736768};
        muted = false;
        difficulty = 2;
        forceRedraw = false;
        bossMode = false;
        int[] shadeColors = new int[] {-1441722095, -1155390942, -869059789, -582728636};
        barColorFull = new int[] {2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
        barColorMid = new int[] {41472, 63488, 4783944, 6029147, 33617920, 41472};
        barColorLow = new int[] {15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
        barColorEmpty = new int[] {15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
        thresholds = new int[] {300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
        colors2 = new int[] {16711680, 16777215, 11010064};
        resourceBytesA = new byte[] {-1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 7, 8, -1, -1, 3,
                4, -1, -1, 11, 12, -1, -1, 11, 12, -1, -1, 3, 4, -1, -1, 3, 4, -1, -1, 7, 8, -1, -1, 11, 12};
        resourceBytesB = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // These pool sizes must be assigned before the arrays below are sized from them; static
        // initialisers run in text order.
        maxActors = 250;
        maxEffects = 50;
        maxDebris = 70;
        actors = new Actor[maxActors];
        actors2 = new Actor[maxEffects];
        debrisPool = new Actor[maxDebris];
        actorLifetimes = new int[maxActors];
        actorNext = 0;
        maxCineActors = 20;
        cineActors = new Actor[maxCineActors];
        actorActive = new byte[maxActors];
        actorTimers = new short[20];
        levelNames = new String[] {"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14"};
        resourceSizes = new int[53];
        levelLayouts = new short[9][30];
        levelOffsets = new short[9];
        idListA = new int[] {0};
        idListB = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        idListC = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
        idListD = new int[] {2, 4};
        idListE = new int[] {6, 7, 5, 8};
        labels = new String[11][];
        scoreIndices = new int[] {31, 61, 64, 62};
        decodeCount = 0;
        mapLayers = new byte[][] {{1, 4, 5, 6, 7, 8, 9}, {12, 13, 6, 7, 0, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}};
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
        buyIndexB = 0;
        int[] keyMasks = new int[] {327712, 4112, 8256, 16388, 33024};
        spriteIds = new int[] {25, 22, 28, 31, 19};
        // The save buffer grows with the actor pool: 999 + 250 + 64 = 1313 bytes, so maxActors
        // must already be set here.
        bufferLength = 999 + maxActors + 64;
        saveBuffer = new byte[bufferLength];
        saveDirty = false;
        menuIndex2 = 0;
        cheatAllowed = false;
        konamiSequence = new int[] {2, 1, 1, 32};
        shortValues = new short[30];
        byteValues = new byte[30];
        shortValues2 = new short[30];
        byteValues2 = new byte[30];
        byteValues3 = new byte[30];
        hasSave = false;
        saveSlot = 20;
        cheatOn = false;
        debugOn = false;
        fastMode = false;
        flashImages = new int[] {-1996488705, -1426063361};
        int[] glowColors = new int[] {16317688, 16317688, 16317504, 16294936, 16252928};
        hpTable = new int[] {-1428431909, -1145324613, 2004318071};
        arcSweepA = 90;
        arcSweepB = 90;
        arcAngleA = 0;
        angleMax = 180;
        arcColors = new int[] {872414976, 1728052992, -1711276288};
        int[] rowStarts = new int[] {0, 4, 8, 13};
        short[] columnStarts = new short[] {2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
        short[] slotPositions = new short[] {34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196,
                184, 213, 208, 156, 48, 300, 135, 273};
        animA = 0;
        animB = 0;
        animC = 0;
        bonusFlag = 0;
        bonusReady = false;
        countD = 9;
        levelThresholds = new int[] {0, 2, 5, 6, 8, 9, 11};
        byte[] blinkPattern = new byte[] {40, 4, 40, 4, 40, 4, 40, 4};
        (new String[1])[0] = "/3";
        cursorPath = new byte[] {-30, 0, 30, 0, -43, 0, 6, 0, 54, 0, 1, 0, -29, 0, 37, 0, 1, 0};
        levelPaths = new byte[][] {{2, 6, 8}, {1, 4, 7, 9}, {4, 8}, {2, 6, 8}, {4, 8}};
        levelRoutes = new byte[][] {{-61, 0, -46, 0, -30, 0, -15, 0, 1, 0, 15, 0, 30, 0, 45, 0, 60, 0},
                {-58, 0, -43, 0, -29, 0, -8, 0, 6, 0, 22, 0, 37, 0, 54, 0, 62, 0},
                {-61, 0, -46, 0, -30, 0, -15, 0, 1, 0, 15, 0, 30, 0, 45, 0, 60, 0},
                {-58, 0, -43, 0, -29, 0, -8, 0, 6, 0, 22, 0, 37, 0, 54, 0, 62, 0},
                {-61, 0, -46, 0, -30, 0, -15, 0, 1, 0, 15, 0, 30, 0, 45, 0, 60, 0}};
        byte[] stepSizes = new byte[] {3, 5, 7, 8, 10};
        musicTrack = 0;
        sfxTrack = 0;
        moveState = 2;
        firstRun = true;
        loopCounter = -1;
        maxCountdown = 20;
    }

    GameWorld() {
        int[] toggleValues = new int[] {0, 1};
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
            // Fixed step per painted frame. updateMenuState adds it to counter, so its 4000
            // threshold is passed on the 49th frame (48 × 83 = 3984).
            tickCounter = 83;
            switch (screenState) {
                case 0 ->
                    initSprites();
                case 1 ->
                    drawMenuState();
                case 2 ->
                    renderScene();
                case 5 ->
                    drawStatusScreen();
                case 6, 20 ->
                    drawMenu();
                case 7 ->
                    handleMenuKeys();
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
                    // The result overlay is drawn on top of the transition only once hitCount has
                    // reached maxHits.
                    if (hitCount == maxHits) {
                        this.drawResultScreen();
                    }
                }
                case 18 ->
                    drawTitleScreen();
                case 19 ->
                    updateLevelSelect();
                case 23 ->
                    drawYesNoPrompt();
                case 27 ->
                    drawTextInput();
                case 30 ->
                    saveGameState();
                case 32 ->
                    drawSelectionScreen(resultType);
                default -> {
                }
            }
            // graphics is valid only during the state dispatch above, so drawing helpers must not
            // be used outside paint.
            graphics = null;
            updateKeyState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set even when the frame threw.
        running = true;
    }

    private static void updateMenuState() {
        // The panel is forced open while player.kind2 is 8 or in 13..25, or for one call after
        // forceRedraw; opening also restarts the hide delay.
        if (player.kind2 != 8 && (player.kind2 < 13 || player.kind2 > 25) && !forceRedraw) {
            debugMode = false;
        } else {
            debugMode = true;
            counter = 0;
            forceRedraw = false;
        }

        // Slides in 5 pixels per call and clamps at 0, e.g. -41, -36, ..., -1, then 4 becomes 0.
        if (debugMode && scrollOffset < 0) {
            scrollOffset += 5;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        // When not forced open, the panel waits until counter reaches 4000 and then slides out 5
        // per call. From 0 it reaches -40, then -45 is clamped to -41.
        if (!debugMode && scrollOffset > -41) {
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
     * Draws a filled bar with a 1-pixel border in colorOuter and vertical grid lines every
     * gridStep pixels. With w 60 and gridStep 5 there are 58 / 5 + 1 = 12 lines, from x to x + 55.
     */
    public static final void drawGridBox(int colorOuter, int colorInner, int x, int y, int h, int w) {
        int s
                = w * 60 / 60;
        setColor(colorOuter);
        fillRect(x, y, s, h);
        setColor(colorInner);
        fillRect(x + 1, y + 1, s - 2, h - 2);
        setColor(colorOuter);
        // A zero or negative width draws no grid lines.
        if (w > 0) {
            for (int col = 0; col <= (s - 2) / gridStep; ++col) {
                drawLine(x + col * gridStep, y, x + col * gridStep, y + h - 1);
            }
        }
    }

    /**
     * Two stacked gauges, cardSpeed out of barTarget and cooldownA out of cooldownB. Every y
     * includes scrollOffset, so the whole panel slides together.
     */
    private static void drawTimerPanel() {
        active = false;
        sprites[35].drawFrame(graphics, 0, 0, scrollOffset, 0, 0, 0);
        setColor(15773760);
        // The frame starts 14 pixels left of the bar at x 70, so it is 14 pixels wider than the
        // bar's maximum.
        drawRect(56, 8 + scrollOffset, barTarget * 60 / 60 + 14, 8);
        setColor(0);
        fillRect(70, 9 + scrollOffset, barTarget * 60 / 60, 7);
        drawGridBox(1611800, 63488, 70, 10 + scrollOffset, 5, cardSpeed);
        setColor(8402944);
        drawRect(70, 9 + 8 + scrollOffset, barTarget * 60 / 60, 1);
        setColor(15773760);
        drawRect(56, 9 + 9 + scrollOffset, cooldownB * 60 / 60 + 14, 8);
        setColor(0);
        fillRect(70, 9 + 10 + scrollOffset, cooldownB * 60 / 60, 7);
        setColor(2132128);
        fillRect(70, 9 + 11 + scrollOffset, cooldownA * 60 / 60, 5);
        setColor(3725552);
        fillRect(71, 9 + 12 + scrollOffset, cooldownA * 60 / 60 - 2, 3);
        drawGridBox(2132128, 3725552, 70, 9 + 11 + scrollOffset, 5, cooldownA);
        // Overlay frame drawn last so it sits above both gauges.
        sprites[35].drawFrame(graphics, 2 + Actor.hudFrameOffset, 0, scrollOffset, 0, 0, 0);
    }

    public static final void drawCornerIcon() {
        if (Actor.controlScheme != 2 && continueAvailable && maxHits < 5) {
            sprites[35].drawFrame(graphics, 5, 10, 307, 0, 0, 0);
        }

    }

    private static void drawSelectionScreen(int mode) {
        paintWorld();
        active = true;
        setColor(-587202560);
        setClip(19, 30, 202, 252);
        fillRect(19, 30, 202, 252);
        setColor(15692292);
        drawRect(19, 30, 201, 251);
        // Mode 0 counts bonusCount2 pieces and mode 1 counts bonusTotal pieces; at most four fit
        // on the ring.
        int slots = mode == 0 ? bonusCount2 : bonusTotal;
        // After a completed set the count has already been reset to 0, so four pieces are shown
        // from the flag instead.
        if (resultFlag) {
            slots = 4;
        }

        // The bonus below runs only when this reaches 1, so stateStep must be 0 when the screen
        // opens.
        ++stateStep;
        // Applied once, on the first frame of the screen: a full set of four raises the maximum by 10
        if (!resultFlag && stateStep == 1) {
            if (mode == 0) {
                if (slots == 4) {
                    bonusCount2 = 0;
                    // The maximum rises by 10 up to 120, and the current value is refilled to the
                    // new maximum.
                    barTarget += 10;
                    if (barTarget > 120) {
                        barTarget = 120;
                    }

                    cardSpeed = barTarget;
                    resultFlag = true;
                    active = true;
                } else {
                    // Without a full set the current value only gains 10, capped at the maximum,
                    // e.g. 55 of 60 becomes 60.
                    cardSpeed += 10;
                    if (cardSpeed > barTarget) {
                        cardSpeed = barTarget;
                    }
                }
            } else if (mode == 1) {
                if (slots == 4) {
                    bonusTotal = 0;
                    cooldownB += 10;
                    if (cooldownB > 120) {
                        cooldownB = 120;
                    }

                    cooldownA = cooldownB;
                    resultFlag = true;
                    active = true;
                } else {
                    // In mode 1 the partial gain is applied only when Actor.healingAllowed; the
                    // cap still runs either way.
                    if (Actor.healingAllowed) {
                        cooldownA += 10;
                    }

                    if (cooldownA > cooldownB) {
                        cooldownA = cooldownB;
                    }
                }
            }
        }

        // Three passes, offset by -1, 0 and 1 pixel, draw each outline three pixels thick.
        for (int off = -1; off <= 1; ++off) {
            setColor(teamColors[(off == 0 ? 0 : 1) + mode * 2]);
            // Shift binds looser than subtraction, so the size is (65 - off) * 2. Each circle
            // stays centred on (120,120), e.g. off -1 gives 132 wide at x 54.
            drawArc(55 + off, 55 + off, 65 - off << 1, 65 - off << 1, 0, 360);
            drawRect(74 + off, 74 + off, 46 - off << 1, 46 - off << 1);
            drawArc(74 + off, 74 + off, 46 - off << 1, 46 - off << 1, 0, 360);

            for (int slot = 0; slot < 4; ++slot) {
                // Slot i reads four consecutive values from its pass's ten, so neighbouring
                // segments share endpoints.
                drawLine(barOffsets[slot * 2 + (off + 1) * 10], barOffsets[slot * 2 + 1 + (off + 1) * 10],
                        barOffsets[slot * 2 + 2 + (off + 1) * 10], barOffsets[slot * 2 + 3 + (off + 1) * 10]);
                sprites[35].drawFrame(graphics, 17, bodyCoords[slot * 2], bodyCoords[slot * 2 + 1], 0, 0, 0);
                // Only collected pieces are drawn over the empty slot frames.
                if (slot < slots) {
                    sprites[33].paletteIndex = 0;
                    sprites[33].drawAnimationFrame(graphics, mode == 0 ? 1 : 3, 0, bodyCoords[slot * 2],
                            bodyCoords[slot * 2 + 1], 0, 0, 0);
                }
            }
        }

        String text;
        textFont.paletteIndex = 0;
        // Below four the missing count is one digit: 52 is '4', so one collected piece gives '3'.
        if (slots < 4) {
            // '#' is replaced by the number of pieces still missing
            text = getString(0, 56 + mode).replace('#', (char) (52 - slots));
        } else {
            text = getString(0, 58 + mode);
        }

        textFont.drawWrappedText(graphics, text, 120, 195, 17, 180, 0, -1);
        // The prompt and key input are ignored for the first two frames of the screen.
        if (stateStep > 2) {
            // Blinks: shown for 5 of every 10 frames.
            if (animTick % 10 < 5) {
                textFont.drawWrappedText(graphics, getString(0, 10), 120, 267, 17, 230, 0, -1);
            }

            if (anyPressed()) {
                screenState = 8;
                active = true;
                // Clearing the flag lets the next set be shown from its real count.
                resultFlag = false;
                continueAvailable = true;
            }
        }

    }

    @Override
    protected final void hideNotify() {
        // 400 is Player.STARTED: remember the track that was playing
        if (currentTrack >= 0 && midiPlayer != null && midiPlayer.getState() == 400) {
            loopCounter = currentTrack;
        }

        // The track to resume, if any, is kept in loopCounter; showNotify restarts it after a
        // countdown.
        stopTrack();
        paused = true;
    }

    @Override
    protected final void showNotify() {
        active = true;
        paused = false;
        // The frame counter restarts on return except in states 0, 1, 9 and 15.
        if (screenState != 0 && screenState != 1 && screenState != 9 && screenState != 15) {
            animTick = 0;
        }

        // Returning to state 8 when not in boss mode and isInGame() is false switches to state 14
        // with the cursor at 0.
        if (screenState == 8 && !bossMode && !isInGame()) {
            cursorIndex = 0;
            setState(14);
        }

        // Music resumes after a 3-step countdown, but not in state 14.
        if (loopCounter >= 0 && screenState != 14) {
            resumeCountdown = 3;
        }

        // Input state is cleared on return.
        clearInput();
    }

    private void drawResultScreen() {
        active = true;
        paintWorld();
        drawRegion(0, 0, 240, 320);
        drawDialog("", getString(0, 17));
        setClip(0, 0, 240, 320);
        textFont.drawText(graphics, getString(0, 85), 120, 160, 17);
        // On this key both hit counters are reset before finishLevel, so the overlay condition in
        // paint no longer holds afterwards.
        if (isPressed(327712)) {
            maxHits = 0;
            hitCount = 0;
            finishLevel();
        }

    }

    /**
     * Sets countE to the next index (levelIndex + 1) when forward is true, otherwise to
     * levelIndex, and moves countD to match. countD is offset by 9, so countD - 9 indexes
     * levelThresholds.
     */
    public static final void advanceRow(boolean forward) {
        countE = levelIndex + (forward ? 1 : 0);
        // Index 9 wraps to 0 and countD returns to its base of 9.
        if (levelIndex + (forward ? 1 : 0) == 9) {
            countE = 0;
            countD = 9;
        } else {
            // countD only rises here: it advances while the next threshold is not above countE.
            // From 9 with countE 2: threshold 2 gives 10, then 5 stops. With countE at most 8 it
            // stops at 13, so the read stays inside the seven entries.
            while (levelThresholds[countD - 9 + 1] <= countE) {
                ++countD;
            }
        }
    }
}
