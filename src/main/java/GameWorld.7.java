import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game. Most of the game state lives in static members.
 */
final class GameWorld extends Canvas implements Runnable {

    static Sprite textFont;

    /** Cached background image, loaded via {@link #loadTileResource(int, boolean)} when missing. */
    private static Image backgroundImage;

    /** Graphics used for drawing. */
    public static Graphics graphics;

    public static boolean running;

    static int tickCounter;

    public static final int[] teamColors = new int[]{-16711936, -16733696, -16261377, -16759862};

    public static int[] barOffsets = new int[] {
        73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120,
        120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75,
        165, 120, 120, 165, 75, 120
    };
    public static int[] bodyCoords = new int[] {
        64, 120, 120, 64, 176, 120, 120, 176
    };

    public static boolean active = true;

    public static int scrollOffset = -41;

    public static int counter;

    public static int gridStep = 5;

    public static int barTarget = 60;
    
    public static int bonusCount2;

    public static int cooldownB = 60;

    public static int bonusTotal;

    public static int bonusScore;

    public static long lastTickTime;

    public static int screenState;

    public static int previousState;

    public static int animTick;

    public static long elapsedTime;

    public static long elapsed;

    public static boolean censored;

    public static boolean paused;

    static int animStep;

    static int centerX, centerY;

    public static int introStep;

    public static int cameraX, cameraY;

    public static int bonusCount;

    public static boolean cameraLocked;

    public static boolean actorFound;

    public static int activeMenu;

    public static int anim;

    public static int cameraSide;

    public static int needsReset;

    public static int cameraReset;

    public static final int[] blockWidths;

    public static int levelIndex;

    public static final int[] colorRamp;

    public static int hitCount;

    public static int maxHits;

    public static boolean muted;

    public static int difficulty;

    public static String dialogText;
    public static String messageTitle;

    public static int menuSelection;

    public static int bannerTimer;

    public static int cursorX;

    public static int bestScore;

    public static int highlight;

    public static int phase;

    public static Actor player;

    public static int mapPixelWidth;

    public static int mapHeight2;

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

        // The count is a single signed byte, so at most 127 scripts fit.
        short scriptCount = (short) data[0];

        mapData = new byte[scriptCount][][];
        cellsA = new short[scriptCount];
        cellGrid = new int[scriptCount][];

        for (int s = 0; s < scriptCount; s++) {
            // Little-endian 16-bit script id, matched by indexOfScript.
            cellsA[s] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;

            byte rowCount = (byte) data[pos++];
            // Two bytes after the row count are not used.
            pos += 2;

            mapData[s] = new byte[rowCount][];
            cellGrid[s] = new int[rowCount];

            for (int r = 0; r < rowCount; r++) {
                int pTemp = pos;

                byte rowType = (byte) data[pos++];
                // One byte after the row type is not used.
                pos++;

                switch (rowType) {
                    case 2:
                    case 3:
                        // Rows of type 2 and 3 carry a 2-byte actor or sprite id at offset 2.
                        pos += 2;
                        break;
                }

                short nCommands = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;

                int di = pos;

                for (int c = 0; c < nCommands; c++) {
                    // Each command starts with the 2-byte step at which it applies.
                    pos += 2;

                    byte opCount = (byte) data[pos++];

                    for (int o = 0; o < opCount; o++) {
                        byte opcode;

                        if ((opcode = (byte) data[pos++]) >= 0x64) {
                            // Argument sizes for opcodes 100 and up come from opcodeArgSizes.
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
                                    // The count of 2-byte arguments is (opcode - 34) % 3 + 1, and
                                    // 34..36 also carry a 2-byte actor id: 34 skips 4 bytes, 35
                                    // skips 6 and 36 skips 8. These skip sizes must match what
                                    // stepScript reads, or every later command in the row is
                                    // parsed from the wrong offset.
                                    pos += (((opcode - 34) % 3 + 1) << 1) + 2;
                                    break;
                                case 38:
                                case 37:
                                case 39:
                                    // Same argument count with no actor id: 37 skips 2 bytes, 38
                                    // skips 4 and 39 skips 6. Opcodes below 100 not listed here
                                    // take no argument bytes.
                                    pos += ((opcode - 34) % 3 + 1) << 1;
                                    break;
                            }
                        }
                    }
                }

                // The row is copied from its type byte to the end of its last command. Two extra
                // bytes then hold the offset of the first command, little-endian. A type 1 row
                // starts its commands at offset 4 (type, pad, count); a type 2 or 3 row starts at
                // offset 6 because of its id.
                int len = pos - pTemp;
                mapData[s][r] = new byte[len + 2];
                // cellGrid keeps each row's current read offset within its copied array. A row is
                // finished once the offset reaches length - 2, where the trailing offset bytes
                // begin.
                cellGrid[s][r] = di - pTemp;
                System.arraycopy(data, pTemp, mapData[s][r], 0, len);
                mapData[s][r][len] = (byte) (cellGrid[s][r] & 255);
                mapData[s][r][len + 1] = (byte) ((cellGrid[s][r] >> 8) & 255);
            }
        }

        cellsB = new short[scriptCount];

        // Must run after cellsB is allocated, because the reset writes into it.
        resetScriptStates();
    }

    /**
     * Marks every script as not running and moves each of its rows back
     * to the offset of its first command.
     */
    public static final void resetScriptStates() {
        gameWon = false;

        // -1 marks a script that is not running and has not been halted.
        for (int i = 0; i < cellsB.length; i++) {
            cellsB[i] = -1;
        }

        for (int i = 0; i < cellsA.length; i++) {
            byte[][] mapd = mapData[i];

            for (int r = 0; r < mapd.length; r++) {
                byte[] rd = mapd[r];
                cellGrid[i][r] = (rd[rd.length - 2] & 255)
                        + ((rd[rd.length - 1] << 8) & 255);
            }
        }
    }

    public static final void unloadScripts() {
        // hasRunnableScript returns false after this; the other script methods need loadScripts to
        // run again first.
        mapData = null;
        cellsA = null;
        cellsB = null;
        cellGrid = null;
    }

    /**
     * Start a script.
     *
     * @param index script index
     */
    public static final void startScript(int index) {
        continueAvailable = false;
        cameraLocked = true;

        // Rows are not rewound here; they continue from their stored offsets unless rewindScript
        // or resetScriptStates ran before.
        cellsB[index] = 0;
        hitCount = 0x10;

        clearInput();

        Actor.scriptStep = 0;

        Actor.setScripted(true);
    }

    public static final void resetScript(int index) {
        cellsB[index] = 0;
    }

    /**
     * Stops the script at the given index.
     *
     * @param index script index
     */
    public static final void haltScript(int index) {
        // -2 stops stepScript from running the script, but hasRunnableScript can still count it
        // once it is set back to 0 or more.
        cellsB[index] = -2;

        byte[][] mapd = mapData[index];

        for (int r = 0; r < mapd.length; r++) {
            byte[] rd = mapd[r];
            cellGrid[index][r] = (rd[rd.length - 2] & 255)
                     + ((rd[rd.length - 1] << 8) & 255);
        }
    }

    /**
     * Restarts a script.
     *
     * @param index script index
     */
    public static final void rewindScript(int index) {
        // Unlike haltScript, the script keeps running from step 0, with every row back at its
        // first command.
        cellsB[index] = 0;

        byte[][] mapd = mapData[index];

        for (int r = 0; r < mapd.length; r++) {
            byte[] rd = mapd[r];
            cellGrid[index][r] = (rd[rd.length - 2] & 255)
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

        cellsB[index] = -2;

        // In screen state 0x0f, hitCount is left as it is.
        if (screenState != 0x0f) {
            hitCount = 0;
        }

        if (!isActive(index)) {
            needsReset = 1;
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
     * Takes a script id as stored in cellsA and returns its array position, or -1 when no script
     * has that id.
     */
    public static final int indexOfScript(int index) {
        for (int i = 0; i < cellsA.length; i++) {
            if (cellsA[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Run all non-activated scripts for one step.
     */
    public static final void runPendingScripts() {
        // Mask 131072 is the bit that keyToMaskValue gives key code -7. While busy, this clears
        // gameWon so the scripts below still run on this call.
        if (isPressed(131072) && busy) {
            pendingReset = true;
            gameWon = false;
            clearInput();
        }

        // While gameWon is set, only the active scripts run, through resumeActiveScripts.
        if (gameWon) {
            return;
        }

        for (int i = 0; i < cellsA.length; i++) {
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

            // found is always false here, and inactive scripts always run with priority 1.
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
        if (cellsB != null) {
            for (int i = 0; i < cellsB.length; i++) {
                // Halted and not-yet-started scripts (negative values) never count as runnable.
                if (cellsB[i] < 0) {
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

        if (cellsB[index] >= 0) {
            int done = 1;
            byte[][] mapd = mapData[index];
            // playcb takes the value before the increment, so the first call after startScript
            // runs step 0. cellsB is -1 before a script has run, -2 once it is halted, and the
            // current step when it is 0 or more.
            int playcb = cellsB[index]++;

            for (int r = 0; r < mapd.length; r++) {
                Actor actor = null;
                byte[] rd = mapd[r];
                byte rowType = 0;

                if (cellGrid[index][r] < rd.length - 2) {
                    rowType = (byte) rd[0];

                    switch (rowType) {
                        case 2:
                            int aid = (rd[2] & 255) + ((rd[3] & 255) << 8);
                            actor = findActorById(aid);
                            break;
                        case 3:
                            short id = (short) ((rd[2] & 255) + ((rd[3] & 255) << 8));
                            // The key packs the sprite id, script index and row. It stays distinct
                            // per row only while index and r are below 256.
                            int eid = (id << 16) + (index << 8) + r;
                            actor = findCineActorById(eid);
                            if (actor == null) {
                                // The actor is spawned disabled with bit 0 cleared. A later flag
                                // command turns it on, and it is removed when its row runs out.
                                player.spawnSpriteAt(-2, id, 0, 0, 0, 200, false);

                                actor = Actor.lastSpawned;
                                actor.scriptKey = eid;
                                actor.enabled = false;
                                actor.stateFlags &= ~0x01;

                                addCineActor(actor);
                            }
                            break;
                    }

                    int pX = 0, pY = 0;

                    int di = cellGrid[index][r];
                    int pB = -1;

                    short cid = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));

                    di += 2;

                    short opCount = (byte) rd[di++];

                    for (int c = 0; c < opCount; c++) {
                        byte opcode;

                        if ((opcode = (byte) rd[di++]) >= 0x64) {
                            di += executeOpcode(opcode, rd, di, playcb, cid, actor);
                        }
                        else {
                            switch (opcode) {
                                // command with 2 params
                                case 21:
                                case 11:
                                case 12:
                                case 31:
                                case 41:
                                    int pX1 = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                                    di += 2;
                                    int pY1 = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                                    di += 2;

                                    if (playcb <= cid) {
                                        pX = pX1;
                                        pY = pY1;
                                        if (opcode == 12) {
                                            // Opcode 12 gives a point to centre on, so half of the
                                            // 240x320 screen is subtracted to get the top-left
                                            // corner.
                                            pX -= 120;
                                            pY -= 160;
                                        }
                                        if (opcode == 11 || opcode == 12) {
                                            // Opcodes 11 and 12 clamp the view to the map, keeping
                                            // x within 0..mapPixelWidth-240 and y within
                                            // 0..mapHeight2-320.
                                            if (pX < 0) {
                                                pX = 0;
                                            }
                                            else if (pX > mapPixelWidth - 240) {
                                                pX = mapPixelWidth - 240;
                                            }
                                            if (pY < 0) {
                                                pY = 0;
                                            }
                                            else if (pY > mapHeight2 - 320) {
                                                pY = mapHeight2 - 320;
                                            }
                                        }
                                        pB = cid;
                                    }

                                    if (rowType == 3) {
                                        if (playcb == 0 && cid == 0) {
                                            actor.posX = pX1;
                                            actor.posY = pY1;
                                        }
                                    }

                                    break;
                                // command with 1 param
                                case 42:
                                case 22:
                                case 32:
                                    if (cid <= playcb) {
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
                                    if (cid <= playcb) {
                                        int state = (rd[di] & 255) + ((rd[di + 1] & 255) << 8)
                                                + ((rd[di + 2] & 255) << 16) + ((rd[di + 3] & 255) << 24);
                                        // Bit 0 of the low half is copied into bit 16 before only
                                        // the upper 16 bits are applied. This keeps stateFlags bit
                                        // 0 and enabled in step: a value of 1 becomes 0x10001, and
                                        // 1 is then ORed in.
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
                                    if (cid <= playcb) {
                                        int state = (rd[di] & 255) + ((rd[di + 1] & 255) << 8)
                                                + ((rd[di + 2] & 255) << 16) + ((rd[di + 3] & 255) << 24);
                                        if ((state & 1) != 0) {
                                            state |= 0x10000;
                                        }

                                        actor.stateFlags &= ~(state >> 16);
                                    }

                                    // enabled is recomputed even when the step has not come yet,
                                    // so it always reflects bit 0 after this command is read.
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

                                    // For 34..36 the effect runs only when findActorById returned
                                    // null; otherwise target is just cleared. 37..39 always reach
                                    // applyStateEffect on their own step.
                                    if (target != null) {
                                        target = null;
                                    } else {
                                        if (cid == playcb) {
                                            // Arguments are passed in read order, so
                                            // applyStateEffect's first parameter is the first
                                            // value read.
                                            applyStateEffect(pB3, pB2, pB1, count);
                                        }
                                    }
                            }
                        }
                    }

                    // A row only advances past a command once its step has come. A command with a
                    // later step is re-read on every call, which is what lets a move glide over
                    // several steps.
                    if (cid == playcb) {
                        cellGrid[index][r] = di;
                    }
                    else if (cid < playcb) {
                        cellGrid[index][r] = di;
                    }

                    if (cellGrid[index][r] >= rd.length - 2) {
                        if (rowType == 3) {
                            removeActor(actor);
                        }
                    }
                    else {
                        done = 0;
                    }

                    if (pB >= 0) {
                        if (rowType == 1) {
                            // Each step covers 1/(steps left + 1) of the remaining distance, so
                            // the target is reached exactly on step pB. From 0 toward 100 with pB
                            // = 3, the positions are 25, 50, 75, 100.
                            cameraX += (pX - cameraX) / (pB - playcb + 1);
                            cameraY += (pY - cameraY) / (pB - playcb + 1);
                            updateViewBounds();
                        }
                        else {
                            actor.posX += (pX - actor.posX) / (pB - playcb + 1);
                            actor.posY += (pY - actor.posY) / (pB - playcb + 1);
                            actor.updatePosition();
                        }
                    }
                }
            }

            // confirmed is set by opcode 101, which ends the current script as soon as it starts
            // another one. The flag is cleared here so that it ends only one script.
            if (done != 0 || confirmed) {
                confirmed = false;

                // With priority 0 the script loops: its rows are rewound and it stays running. Any
                // other priority suspends it.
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
                        // The hero's angle loses a fifth, using integer division, and never drops
                        // below 1. For example, 10 becomes 8, while 4 stays 4.
                        Actor.hero.angle -= Actor.hero.angle / 5;
                        if (Actor.hero.angle <= 0) {
                            Actor.hero.angle = 1;
                        }
                    }
                    else {
                        startScript(indexOfScript(buyIndexB));
                        // Integer division, so 60 becomes 40.
                        barTarget -= barTarget / 3;
                    }
                }
            }
        }
    }

    static final void applyStateEffect(int pB1, int pB2, int pB3, int len) {
        if (len == 1) {
            return;
        }

        // Only the two-argument forms (opcodes 35 and 38) have any effect. The first argument
        // picks the effect, and values other than 0..3 are ignored.
        if (len == 2) {
            switch (pB1) {
                case 0:
                    maxHits = 0x10 * 10;
                    hitCount = 0x10;
                    muted = false;
                    break;
                case 1:
                    hitCount = 0x10;
                    break;
                case 2:
                    hitCount = 0;
                    break;
                case 3:
                    setState(15);
                    break;
            }
        }
    }

    static final int argSize(int opcode) {
        // Opcodes 100 and up index this table from 0, so each one used in script data needs an
        // entry.
        return opcodeArgSizes[opcode - 100];
    }

    /**
     * Execute a script command.
     *
     * @param opcode the opcode to execute
     * @param rd the data
     * @param di the data location
     * @param playcb the number of executed steps
     * @param cid the step at which the command runs
     * @param actor the actor
     * @return int the number of argument bytes of the opcode
     */
    static final int executeOpcode(int opcode, byte[] rd, int di, int playcb, int cid,
            Actor actor) {
        int len = argSize(opcode);

        // Even when skipped, the argument size is returned so the caller can step over the bytes.
        // The di advanced inside this method is a local copy and does not move the caller.
        if (playcb != cid) {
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
                // A stored 0 is passed on as -1.
                int rof = (byte) rd[di] == 0 ? -1 : (byte) rd[di];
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
                int lineA = (byte) rd[di++] & 255;
                int lineB = (byte) rd[di++] & 255;
                int sprite = (byte) rd[di++] & 255;
                int musicOut = (byte) rd[di++] & 255;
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
                // If a dialog is already open, the message is dropped. The row moves past this
                // step anyway, so it is never retried.
                if (dialogText == null) {
                    dialogText = getString(lineA, lineB);
                    messageTitle = getString(0, 0x4d + sprite);
                    introStep = 0;

                    cursorX = sprite;
                    bestScore = musicOut;

                    cursorX = -1;
                    int narrow = cursorX != -1 && cursorX <= 2 ? 1 : 0;

                    textFont.lineOffset = 0;
                    textFont.setText('}' + dialogText, narrow != 0 ? 177 : 215);
                    highlight = 0;
                    // The message position is stored relative to the camera, in screen pixels.
                    menuSelection = x - cameraX;
                    bannerTimer = y - cameraY;
                    changeScreen(5);
                }
                break;
            // remove actor
            case 113:
                removeActor(actor);
                break;
            case 114:
                menuChoice = randomRange(0, 5);
                // The sprite is placed at the centre of the 240x320 view.
                player.placeSpriteAt(spriteIds[menuChoice], cameraX + 120, cameraY + 160);

                battleId = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));
                di += 2;
                buyIndexB = (short) ((rd[di] & 255) + ((rd[di + 1] & 255) << 8));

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
                changeScreen(17);
                break;
            case 120:
                actor.direction = rd[di] & 255;
                break;
            case 121:
                changeScreen(18);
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
        try {
            RecordStore rs;

            // The store is created if absent. Record ids in a record store start at 1, so the
            // first addRecord creates the record read back below.
            if ((rs = RecordStore.openRecordStore("/dvseed.sav", true)).getNumRecords() <= 0) {
                // Loading from an empty store leaves saveBuffer and saveDirty unchanged.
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
                    // saveBuffer must be large enough for the stored record.
                    rs.getRecord(1, saveBuffer, 0);
                    saveDirty = true;
                }
            }

            rs.closeRecordStore();
        } catch (Exception ex) { ex.toString(); }
    }
    
    public static final void setFlags(int x) {
        // Only the low 8 bits are taken, and bits are only ever added.
        flags |= (x & 255);
    }

    private static void drawTitleScreenBackground() {
        setClip(0, 0, 240, 320);
        if (backgroundImage == null) {
            loadTileResource(0, true);
        }

        drawImage(backgroundImage, 0, 0, 0);

        textFont.lineOffset = 0;
        // The prompt shows for 4 ticks out of every 10 (remainders 6..9).
        if (animTick % 10 > 5) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x = 120.
            textFont.drawString(graphics, getString(0, 0x0a), 120, 300, 17);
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
            case 35:
                k = 1024;
                // 35 and 42 are Canvas.KEY_POUND and KEY_STAR. Digit keys 48..57 (KEY_NUM0..9) map
                // to 1 << digit.
                break;
            case 42:
                k = 2048;
                break;
            case 48:
                k = 1;
                break;
            case 49:
                k = 2;
                break;
            case 50:
                k = 4;
                break;
            case 51:
                k = 8;
                break;
            case 52:
                k = 16;
                break;
            case 53:
                k = 32;
                break;
            case 54:
                k = 64;
                break;
            case 55:
                k = 128;
                break;
            case 56:
                k = 256;
                break;
            case 57:
                k = 512;
                break;
        }
        // Unmapped key codes give 0, so they set no bit.
        return k;
    }
}
