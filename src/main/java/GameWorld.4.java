import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that keeps all game state in static fields, which every method reads and writes
 * directly.
 */
final class GameWorld extends Canvas implements Runnable {
    static Sprite textFont;
    private static Sprite cachedSpriteA;
    private static Sprite cachedSpriteB;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    public static Graphics graphics;
    public static boolean running;
    static int tickCounter;
    public static final int[] teamColors = {-16711936, -16733696, -16261377, -16759862};
    public static int[] barOffsets = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
            120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    public static int[] bodyCoords = {64, 120, 120, 64, 176, 120, 120, 176};
    public static boolean active = true;
    public static boolean debugMode = false;
    public static int scrollOffset = -41;
    public static int barTarget = 60;
    public static int cardSpeed = 60;
    public static int bonusCount2 = 0;
    public static int cooldownA = 60;
    public static int bonusTotal = 0;
    public static long lastTickTime = 0L;
    private static int stateStep;
    private static int resultType;
    private static boolean resultFlag;
    public static int screenState;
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
    public static int cameraX;
    public static int cameraY;
    public static int keyHeld;
    public static int cameraVelY;
    public static int cameraMode2;
    public static boolean cameraLocked;
    public static int[] cameraBounds;
    public static boolean dirtyFlag;
    public static boolean atEdge;
    public static boolean atLeftEdge;
    public static boolean atRightEdge;
    public static boolean atTopEdge;
    public static boolean dropping;
    public static int frameSkip;
    public static boolean actorFound;
    public static int activeMenu;
    public static int anim;
    public static int cameraSide;
    private static boolean keyHeld2;
    public static int dialogCount;
    static final int[] dialogOffsets;
    public static int levelIndex;
    public static int maxLevel;
    public static boolean dismissed;
    public static final int[] colorRamp;
    private static int introOffset;
    public static boolean introDone;
    private static boolean dialogDrawn;
    public static int hitCount;
    public static int maxHits;
    public static boolean muted;
    public static int difficulty;
    public static boolean bossMode;
    public static int scoreTotal;
    public static String dialogText;
    public static int bannerTimer;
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
    public static Actor secondActor;
    public static Actor goalActor;
    public static Actor[] actors2;
    public static int effectCount;
    private static boolean dataLoaded;
    public static boolean gameStarted;
    public static int mapCols;
    public static int mapColsStart;
    public static int mapRows;
    public static int cursorIndex;
    private static byte[][] mapLayers;
    public static short[] cellsB;
    public static boolean gameWon;
    public static boolean busy;
    public static boolean cameraActive;
    public static boolean continueAvailable;
    static final int configValue;
    static byte[] saveBuffer;
    public static int flags;
    private static boolean bonusReady;
    public static int countD;
    public static boolean firstRun;
    
    private static void paintWorld() {
        if (Actor.cueActive) {
            // While a cue runs, the view scrolls horizontally with accumulatedTime, repeating
            // every 240 px, and stays at y 0.
            updateViewport(cameraX + Actor.accumulatedTime % 240, 0, true);
            resetHud(cameraX + Actor.accumulatedTime % 240, 0, 2);
        } else {
            // For levels whose dialogOffsets entry is 3, the view never goes above y 0.
            if (dialogOffsets[levelIndex] == 3) {
                updateViewport(cameraX, cameraY < 0 ? 0 : cameraY, true);
                resetHud((cameraX >> 3) % (mapColsStart * 20), cameraY < 0 ? 0 : cameraY, 2);
            } else {
                updateViewport(cameraX, cameraY, true);
                resetHud(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        }
        
        setClip(0, 0, 240, 320);
        
        if (!hasRunnableScript() && !Actor.cutscene && !Actor.gameOver2 && (Actor.leader == null || Actor.leader.state != 3)) {
            if (player.kind2 == 18) {
                drawTransition(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
            } else if (player.kind2 == 23) {
                drawTransition(4, player.posX - cameraX + (player.facingLeft2 ? -40 : 40), player.posY - cameraY - 50, 80);
            }
        }
        if (bossMode) {
            if (phase >= 6 && phase <= 8) {
                drawTransition(phase - 6, player.posX - cameraX + (player.facingLeft2 ? -20 : 20), player.posY - cameraY - 55, 40);
            } else if (phase == 13) {
                Actor.leader.updateCutscene();
            } else {
                if (phase == 3) {
                    updateCamera(scoreTotal, true, 0);
                } else {
                    if (phase == 10) {
                        updateCamera(2, true, 0);
                    } else {
                        if (phase == 11) {
                            updateCamera(1, true, 0);
                        }
                    }
                }
            }
        }
        paintObjects();
        if (Actor.actorCount > 0) {
            drawIcon(Actor.checkpoint, player.posX - cameraX, player.posY - cameraY + 0 - 80);
        }
        for (int i1 = 0; i1 < effectCount; ++i1) {
            Actor actor;
            if ((actor = actors2[i1]) == null) {
                System.out.println("null actor in s_paintActors");
            }
            if (actor.attached != null) {
                actor.attached.isNearPlayer();
            }
        }
        drawStarfield();
        if (bossMode && phase == 14) {
            setClipRegion(0, 0, 240, 320);
            updateMenu();
        }
        if (lastTickTime > 0L) {
            active = true;
            // Counts down by tickCounter each frame, and input is cleared when it runs out. While
            // it is positive, the sprite alternates frames every 2 ticks.
            lastTickTime -= tickCounter;
            if (lastTickTime <= 0L) {
                clearInput();
            }
            sprites[35].paintFrame(graphics, 2, animTick % 4 < 2 ? 0 : 1, player.posX - cameraX - 0, player.posY - cameraY - 65, 0, 0, 0);
        }
        updateTransition();
        if (phase == 5 && bossMode) {
            drawIntro2();
        }
        if (bossMode && phase == 18) {
            dismissed = true;
            barTarget = cardSpeed;
            Actor.saveGlobals();
            loadSave(true);
            unloadStage();
            cellsB = null;
            stopTrack();
            setState(6);
            clearScreen();
        }
        if (hasRunnableScript()) {
            drawDialogFrame(phase != 17 && busy ? getString(0, 20) : "", phase == 5 ? getString(0, 17) : "", true);
        }
        if (!hasRunnableScript() && dialogText == null && maxHits <= 0 && !bossMode && screenState == 8) {
            if (continueAvailable) {
                updateMenuState();
                drawTimerPanel();
            }
            drawCornerIcon();
        } else {
            if (active && continueAvailable) {
                drawTimerPanel();
            }
            drawCornerIcon();
        }
        if (!hasRunnableScript() && Actor.leader != null && (Actor.leader.flags & 0x80) == 0 && (Actor.leader.flags & 0x20) == 0 && !hasRunnableScript()) {
            drawHealthBar(Actor.leader.angle, Actor.focusY);
        }
    }
    
    static final void drawRegion(int x, int y, int w, int h) {
        drawPanel(x, y, w, h);
    }
    
    static final void drawProgressBar(int current, int total) {
        // total must be nonzero; e.g. current 40 of total 80 fills 60 of 120 px and prints 50%.
        drawBarPanel(60, 265, 120, current * 120 / total, barColorFull, colorRamp);
        if (textFont != null) {
            textFont.drawText(graphics, "" + (current * 100 / total) + "%", 120, 280, 17);
        }
    }
    
    private static void drawLoadingScreen(boolean showSkipHint, int showHintAt) {
        setClip(0, 0, 240, 320);
        drawRegion(0, 0, 240, 320);
        Actor.drawWheel(120, 160, 120, 160, 60, 50, animTick * 5, true);
        textFont.paletteIndex = 0;
        if (levelIndex != 16) {
            String s1 = getString(0, 62 + introOffset);
            textFont.drawText(graphics, s1, 120, 50, 17, 230, 0, -1);
        }
        // Up to showHintAt the progress bar is drawn and introDone is held false. Only after that
        // does the skip hint blink, 5 ticks on and 5 off.
        if (animTick <= showHintAt) {
            drawProgressBar(animTick, showHintAt);
            introDone = false;
            return;
        }
        if (animTick % 10 < 5 && showSkipHint) {
            textFont.drawText(graphics, getString(0, 10), 120, 265, 17);
        }
    }
    
    private static void updateLoading() {
        drawLoadingScreen(true, 80);
        // runStep is polled once per frame until it reports done; only then can a key press leave
        // the loading screen.
        if (!introDone && runStep(animTick)) {
            introDone = true;
        }
        if (introDone && anyPressed()) {
            resetCamera();
            // 160 px at top and bottom covers the whole 320-pixel height; updateTransition then
            // opens the bars toward hitCount.
            maxHits = 160;
            hitCount = 0;
            setState(8);
            active = true;
            difficulty = 2;
        }
        System.gc();
    }
    
    private static void resumeOrRestart() {
        // A positive short at save offset 16 means progress was saved; otherwise the counters
        // start fresh.
        if (readShort(saveBuffer, 16) > 0) {
            restoreFlags();
            gameStarted = true;
        } else {
            resetCounters();
            gameStarted = true;
        }
        dialogDrawn = false;
    }
    
    private static void handleInput(int mode) {
        // keyHeld2 marks an open confirmation dialog, with dialogCount picking which one. 131072
        // cancels and 262144 confirms the highlighted item.
        if (keyHeld2) {
            if (isPressed(131072)) {
                keyHeld2 = false;
                animTick = 0;
                clearInput();
                return;
            }
            if (isPressed(262144)) {
                if (mapLayers[mode][cursorIndex] != 13) {
                    playTrackOnce(-1);
                }
                keyHeld2 = false;
                if (mapLayers[mode][cursorIndex] == 9) {
                    screenState = 11;
                } else if (mapLayers[mode][cursorIndex] == 13) {
                    resetLevel();
                } else if (mapLayers[mode][cursorIndex] == 0) {
                    unloadStage();
                    setState(2);
                } else if (mapLayers[mode][cursorIndex] == 1) {
                    saveGameState();
                }
                clearInput();
                return;
            }
        } else {
            if (isPressed(131072)) {
                if (mode == 1) {
                    setState(8);
                    active = true;
                }
                clearInput();
                return;
            }
            // 327712 contains the 262144 bit plus two others, so any of those keys selects the
            // highlighted item.
            if (isPressed(327712)) {
                switch(mapLayers[mode][cursorIndex]) {
                    case 0: {
                        keyHeld2 = true;
                        break;
                    }
                    case 1: {
                        // If progress was saved (the short at offset 16 is above 0), a
                        // confirmation is asked first; otherwise the game goes straight to state
                        // 20.
                        if (readShort(saveBuffer, 16) > 0) {
                            keyHeld2 = true;
                            dialogCount = 7;
                            break;
                        } else {
                            setState(20);
                            break;
                        }
                    }
                    case 2: {
                        backgroundImage = null;
                        levelIndex = readByte(saveBuffer, 14);
                        maxLevel = readByte(saveBuffer, 15);
                        dismissed = readShort(saveBuffer, 24) == 1;
                        dataLoaded = true;
                        // A level marked dismissed in the save resumes at the next level, up to 8,
                        // and has to be loaded again.
                        if (dismissed && levelIndex < 8) {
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
                        countD = 9;
                        dialogDrawn = true;
                        advanceRow(dismissed);
                        if (bonusReady) {
                            maxLevel = 9;
                        } else {
                            maxLevel = readByte(saveBuffer, 15);
                        }
                        setState(19);
                        break;
                    }
                    case 4: {
                        if (DrawUtil.canSave()) {
                            setFlags(16);
                            writeByte(saveBuffer, 10, (int) (byte)flags);
                            loadSave(true);
                            setState(7);
                            int unusedSlot = 0;
                            DrawUtil.showMessage("" + getString(0, 25) + "...", 0);
                        }
                        break;
                    }
                    case 5: {
                        if (DrawUtil.canLoad()) {
                            setFlags(32);
                            writeByte(saveBuffer, 10, (int) (byte)flags);
                            loadSave(true);
                            setState(7);
                            int unusedSlot = 0;
                            DrawUtil.showWarning("" + getString(0, 25) + "...", 0);
                        }
                        break;
                    }
                    case 6: {
                        firstRun = !firstRun;
                        animTick = 0;
                        if (!firstRun) {
                            stopTrack();
                            break;
                        } else if (firstRun) {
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
                        keyHeld2 = true;
                        dialogCount = 6;
                        break;
                    }
                    case 12: {
                        setState(8);
                        active = true;
                        break;
                    }
                    case 13: {
                        keyHeld2 = true;
                    }
                }
                // Item 6 starts or stops the track itself and item 12 returns to play, so neither
                // plays the selection sound.
                if (mapLayers[mode][cursorIndex] != 12 && mapLayers[mode][cursorIndex] != 6) {
                    playTrackOnce(-1);
                }
                clearInput();
            }
        }
    }
    
    private static void initSprites() throws Exception {
        // All 53 slots start null.
        sprites = new Sprite[53];
        setState(1);
    }
    
    private static void updateTransition() {
        // Here the bars grow 20 px per frame without ever shrinking, and the rest of the method is
        // skipped.
        if (levelIndex == 8 && muted) {
            fillRect(0, 0, 240, maxHits);
            fillRect(0, 320 - maxHits, 240, maxHits);
            maxHits += 20;
            return;
        }
        // Once difficulty has counted below zero, maxHits moves 20 px per frame toward hitCount
        // and snaps to it when closer than 20. With updateLoading's maxHits=160, hitCount=0 and
        // difficulty=2, the screen stays fully covered for three frames, then opens in eight steps
        // of 20.
        if ((difficulty < 0 || bossMode || (levelIndex == 8 && muted)) && hitCount != maxHits) {
            int diff;
            if ((diff = hitCount - maxHits) > -20 && diff < 20) {
                maxHits = hitCount;
            } else {
                maxHits += diff > 0 ? 20 : -20;
            }
        }
        if (maxHits > 0) {
            // difficulty is the hold counter while bars are shown and is reset to 2 once they are
            // gone.
            difficulty--;
            setClipRegion(0, 0, 240, 320);
            setColor(-587202560);
            fillRect(0, 0, 240, maxHits);
            fillRect(0, 320 - maxHits, 240, maxHits);
        } else {
            difficulty = 2;
        }
    }
    
    public static final void changeScreen(int screen) {
        continueAvailable = false;
        // Screen 18 replaces any running phase. Any other screen is ignored while bossMode is
        // already set.
        if (screen == 18) {
            bossMode = true;
            phase = screen;
        }
        if (bossMode) {
            return;
        }
        bossMode = true;
        phase = screen;
        if (!cameraActive) {
            animStep = 0;
        }
        // Seeds ten enemy slots, each in its own band starting at i*36, e.g. slot 2 from 72 toward
        // 90.
        if (screen == 13 || screen == 16) {
            for (int i = 0; i < 10; ++i) {
                Actor.enemyHp[i] = randomRange(i * 36, i * 36 + 18);
                Actor.enemyTimer[i] = randomRange(5, 15);
            }
            player.flags |= 0x1000;
            goalActor.flags |= 0x1000;
        }
    }
    
    public static final void clearScreen() {
        bossMode = false;
        if (phase != 5) {
            continueAvailable = true;
        }
        // phase is read here before it is reset to -1 below. Phases 10 and 11 open result screen
        // 32 and count their bonus; they and phase 5 leave continueAvailable false.
        if (phase == 10 || phase == 11) {
            screenState = 32;
            if (phase == 10) {
                bonusCount2++;
                resultType = 0;
            } else {
                bonusTotal++;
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
    
    public static final void drawTiledRow(int x, int yStart, int unused, int yEnd, int tileIndex, int mode, int cutoff) {
        int stepX = 6 * cosDeg(tileIndex);
        int stepY = 6 * sinDeg(tileIndex);
        int px = x << 8;
        int py = yStart << 8;
        int drewMarker = 0;
        int nextX, nextY;
        // Positions are in 8.8 fixed point, so cutoff must be given in the same scaled units as
        // py. The loop ends only if stepY is positive; the marker adds just one extra 1/256 px,
        // once.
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
                // In a 14-tick cycle marker frame 0 is held for ticks 0..9, then frames 1..4 play.
                if ((phase2 = animTick % 14) <= 9) {
                    sprites[28].paintFrame(graphics, 13, 0, bx, by + 3, 0, 0, 0);
                } else {
                    sprites[28].paintFrame(graphics, 13, phase2 - 9, bx, by + 3, 0, 0, 0);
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
    
    public static final void drawHealthBar(int value, int max) {
        // No bar is drawn while the letterbox bars are showing.
        if (maxHits > 0) {
            return;
        }
        // 13107200 is 200 << 16, so this scales value/max to a 200-pixel bar in 16.16 fixed point,
        // and max must be nonzero. Example max=100, value=50: 131072*50 >> 16 = 100.
        int w = value * (13107200 / max) >> 16;
        // The truncated division can fall short of full, e.g. max=3 and value=3 give 199, so a
        // full value is forced to 200.
        if (value == max) {
            w = 200;
        }
        int[] bc1 = barColorEmpty;
        // The colour choice splits the 200 px bar into thirds.
        if (w >= 133) {
            bc1 = barColorMid;
        } else {
            if (w >= 66) {
                bc1 = barColorLow;
            }
        }
        drawBarPanel(20, 285, 200, w, barColorFull, bc1);
    }
    
    public static final void drawNoiseBands(int x, int width, int bottom) {
        // x and right are clamped to 0..320, and bottom must be in 1..240 or nothing is drawn.
        // Each of three bands zigzags offset px below and above bottom, mode picking which side
        // comes first. Step lengths scale amplitude by thresholds entries read as per-mille.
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
            setColor(color = colors2[randomRange(0, 3)]);
            int mode = randomRange(0, 2);
            int amplitude = randomRange(5, 7);
            int offset = randomRange(2, 4);
            cx = x;
            int top = bottom - randomRange(0, 3);
            int unused = 0;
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
    
    private static void loadResource(int kind, int index) throws Exception {
        if (kind == 0) {
            openResource("/16");
        } else {
            // kinds 1, 5 and 6 need no work here
            if (kind != 1) {
                if (kind == 2) {
                    cachedSpriteA = loadSprite(resourceBytesA[index * 4 + 2]);
                } else {
                    if (kind == 3) {
                        cachedSpriteB = loadSprite(resourceBytesA[index * 4 + 3]);
                    } else {
                        if (kind == 4) {
                            backReady = true;
                            closeResource();
                        } else if (kind != 5 && kind != 6) {
                            if (kind == 7) {
                                // Kind 7 needs kind 2 to have loaded cachedSpriteA first, and kind
                                // 8 needs kind 3 for cachedSpriteB. Each index takes four bytes,
                                // and bytes 2 and 3 serve the A and B sprites.
                                byte seqId = resourceBytesB[index * 4 + 2];
                                cachedSpriteA.paletteIndex = seqId;
                                cachedSpriteA.setSequence(seqId, 0, -1, -1);
                                cachedSpriteA.reload();
                                cellSheet = cachedSpriteA.frames[(int) seqId][0];
                            } else {
                                if (kind == 8) {
                                    byte seqId = resourceBytesB[index * 4 + 3];
                                    cachedSpriteB.paletteIndex = seqId;
                                    cachedSpriteB.setSequence(seqId, 0, -1, -1);
                                    cachedSpriteB.reload();
                                    cellSheetAlt = cachedSpriteB.frames[(int) seqId][0];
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
    
    private static void createOffscreen() {
        if (backBuffer == null) {
            // 260x340 holds 13x17 tiles of 20 px, one column and one row more than the 240x320
            // screen, so a view that falls between tile edges still fits.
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
        // Integer division rounds toward zero, so a negative y is moved one tile up for the row
        // divisions only. y is restored before drawWrapped uses it.
        if (y < 0) {
            y -= 20;
        }
        int startCol;
        int drawStartCol = startCol = x / 20;
        int endCol;
        int drawEndCol = endCol = (x + 240 - 1) / 20;
        int startRow = y / 20;
        int endRow = (y + 320 - 1) / 20;
        if (y < 0) {
            y += 20;
        }
        if (startCol < 0) {
            startCol = 0;
            drawStartCol = 0;
        } else {
            // startCol is clamped to the last map column only when wrap is off; endCol and endRow
            // are never clamped.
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
        // animFrameA..D hold the column and row range drawn last frame. When the new columns
        // overlap it, only the strip that scrolled in is redrawn. drawStartCol and drawEndCol are
        // then narrowed so the row pass below does not paint those columns twice. A jump with no
        // overlap sets backReady for a full redraw.
        if (!backReady && (startCol != animFrameA || endCol != animFrameC)) {
            if (endCol >= animFrameA && startCol <= animFrameC) {
                if (startCol < animFrameA) {
                    drawStartCol = animFrameA;
                    redrawTiles(startCol, startRow, animFrameA - 1, endRow);
                } else {
                    if (endCol > animFrameC) {
                        drawEndCol = animFrameC;
                        redrawTiles(animFrameC + 1, startRow, endCol, endRow);
                    }
                }
            } else {
                backReady = true;
            }
        }
        // Rows work like columns, but the row strip spans only the columns the column pass did not
        // already redraw.
        if (!backReady && (startRow != animFrameB || endRow != animFrameD)) {
            if (endRow >= animFrameB && startRow <= animFrameD) {
                if (startRow < animFrameB) {
                    redrawTiles(drawStartCol, startRow, drawEndCol, animFrameB - 1);
                } else {
                    if (endRow > animFrameD) {
                        redrawTiles(drawStartCol, animFrameD + 1, drawEndCol, endRow);
                    }
                }
            } else {
                backReady = true;
            }
        }
        // backReady forces a redraw of the whole visible range. createOffscreen and loadResource
        // kind 4 set it, so the next frame repaints everything instead of reusing buffer contents.
        if (backReady) {
            backReady = false;
            redrawTiles(startCol, startRow, endCol, endRow);
        }
        // This must come after the redraws, which compare against the previous frame's range.
        animFrameA = startCol;
        animFrameB = startRow;
        animFrameC = endCol;
        animFrameD = endRow;
        drawWrapped(x, y);
    }
    
    private static void redrawTiles(int x1, int y1, int x2, int y2) {
        for (int ty = y1; ty <= y2; ++ty) {
            int rowIdx = ty % 17;
            int rowBase = ty;
            for (int tx = x1; tx <= x2; ++tx) {
                int colIdx = tx % 13;
                // Tile (tx, ty) always lands in buffer cell (tx % 13, ty % 17). 13x17 cells of 20
                // px fill the 260x340 back buffer exactly, e.g. ty=18 is drawn at buffer y 20.
                // Columns past the map width wrap to tx % mapCols.
                drawCell(backGraphics, colIdx * 20, rowIdx * 20, tx % mapCols + rowBase * mapCols);
            }
        }
    }
    
    private static void resetHud(int x, int y, int mode) {
        int slot1 = 0;
        int slot2 = 0;
        int slot3 = 0;
        int slot4 = 0;
        setClipRegion(0, 0, 240, 320);
        int slot5 = 0;
        int slot6 = 0;
        int slot7 = 0;
        int slot8 = 0;
        int slot9 = 0;
    }
    
    // Copies the wrapping back buffer to the screen in up to four pieces.
    private static void drawWrapped(int x, int y) {
        // Java's % keeps the sign of the dividend, so a negative y is first brought into 0..340,
        // e.g. y=-20 becomes 320.
        if (y < 0) {
            y = y % 340 + 340;
        }
        // The 260x340 back buffer wraps, and ex and ey are where the screen's right and bottom
        // edges fall in it, so ex <= sx means the view crosses the buffer's right edge. Example
        // x=50: sx=50 and ex=30, so a 210-wide piece from column 50 goes to screen x 0 and a
        // 30-wide piece from column 0 goes to screen x 210.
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
     * Clips to the destination rectangle and offsets the whole buffer so buffer point (sx, sy)
     * lands on screen point (dx, dy).
     */
    private static void drawWrappedPart(int sx, int sy, int w, int h, int dx, int dy) {
        setClipRegion(dx, dy, w, h);
        drawImage(backBuffer, dx - sx, dy - sy, 0);
    }
    
}
