import javax.microedition.lcdui.Graphics;

/**
 * The game's actors: the player, the scenes (kind 22) and everything else a level places. A level
 * record, as GameWorld.loadActors reads it, is a count and that many 16-bit values: kind, id, x, y,
 * width, height, parameter, then the actor's path as x, y pairs. Positions are in pixels, with y at
 * the actor's feet; velocities are in 1/256 pixel per frame. The kinds:
 * <ul>
 * <li>0 the player, 22 a scene (its box bounds the camera), 69 a companion (level type 3);</li>
 * <li>20 (unseen) and 28 (the goal) start the level script whose id is their parameter when the
 * player reaches them;</li>
 * <li>35 a piece (parameter 0 raises energy, 1 health), 10 an enemy that hurts on touch;</li>
 * <li>84 the leader (boss; parameter: its hit points, the path's first value after them: the script
 * its defeat starts), 85 its shots, 39 the player's shots from the special moves;</li>
 * <li>89 a rider (level type 2), a raft that carries the player at the scroll speed.</li>
 * </ul>
 */
final class Actor {
    static final int TILE = 20;
    static final int WALK_SPEED = 768;
    static final int JUMP_SPEED = -3072;
    static final int GRAVITY = 256;
    static final int MAX_FALL = 2560;
    static final int KIND_PLAYER_SHOT = 39;
    static final int KIND_LEADER = 84;
    static final int KIND_LEADER_SHOT = 85;
    static final int KIND_PIECE = 35;
    static final int KIND_ENEMY = 10;
    static final int KIND_COMPANION = 69;
    static final int KIND_RIDER = 89;

    /** Graphics of the frame being painted, for drawSprite. */
    static Graphics canvasGraphics;
    /** The sprite id of each kind, or -1 for kinds drawn without one. */
    static int[] animIdTable = new int[100];
    static int hudFrameOffset;
    static int controlScheme;
    static boolean healingAllowed = true;
    static int accelSteps;
    static int[] accelTable = new int[2];
    static int[] attackBonus = new int[2];
    static int[] bestKills = new int[2];
    static int accumulatedTime;
    static boolean active2;
    static Actor activeEnemy;
    static int actorCount;
    static boolean alertSent;
    static Actor[] alliedList;
    /** Energy a special move costs, by move level. */
    static int[] attackRanges = new int[] {20, 30};
    static int[] bestDistances = new int[2];
    /** Shots of the burst move, by move level. */
    static int[] hitboxSizes = new int[] {6, 8};
    static boolean blocked2;
    static Actor[] bodies;
    static int bonusCount;
    /** Three saved actor slots of 18 bytes, as GameWorld.saveActor and loadActor lay them out. */
    static byte[] buffer = new byte[54];
    static boolean cheatMode;
    static int checkpoint;
    static boolean cueActive;
    static Actor cueOwner;
    static boolean cutscene;
    static boolean debugDraw;
    static boolean debugMode;
    static boolean enableAI;
    static int[] enemyHp = new int[10];
    static Actor[] enemyList;
    static int[] enemyTimer = new int[10];
    static boolean eventFlagPrimary;
    static boolean eventFlagSecondary;
    static boolean eventFlagTertiary;
    static Actor focusActor;
    static int focusY;
    static boolean forceFire;
    static boolean fullscreen;
    static boolean gameOver2;
    static boolean gameOver3;
    static boolean hasBoots;
    static boolean hasDash;
    static boolean hasDoubleJump;
    static boolean hasHook;
    static Actor hero;
    static boolean hudShown;
    static int idleCountdown;
    static int inCutscene;
    static boolean isGameOver;
    static int killCount;
    static int lastDir;
    static Actor lastSpawned;
    static Actor leader;
    static Actor[] linkedActors = new Actor[3];
    static Actor[] neutralList;
    static Actor[] objectPool;
    static boolean paused2;
    static Actor[] riders = new Actor[3];
    static int[] savedLinkIds = new int[] {-1, -1, -1};
    /** The saved slots as the save stores them: the same bytes as buffer. */
    static byte[] savedStates = buffer;
    static int scriptStep;
    static int scrollSpeed;
    static boolean shortPress;
    static int stopCount;

    static {
        for (int kind = 0; kind < animIdTable.length; kind++) {
            animIdTable[kind] = kind < 53 ? kind : -1;
        }
        animIdTable[22] = -1;
        animIdTable[KIND_PIECE] = 33;
        animIdTable[KIND_PLAYER_SHOT] = 40;
        animIdTable[KIND_LEADER] = 42;
        animIdTable[KIND_LEADER_SHOT] = 42;
        animIdTable[KIND_RIDER] = 44;
        animIdTable[69] = 5;
        animIdTable[73] = 29;
        animIdTable[90] = 15;
    }

    int kind;
    int moveKind;
    int id;
    int uid;
    int type;
    int typeId;
    int state;
    int stateFlags;
    int flags;
    int posX;
    int posY;
    int velX;
    int velY;
    int offsetY;
    int startX2;
    int bounceCount;
    int angle;
    int aimY;
    int anchorValue;
    int anim;
    int frame;
    int param;
    int timer;
    int depth;
    /** How many tiles the actor lies outside the view; 0 while it is on screen, far until measured. */
    int distance = 99;
    int alpha = 255;
    int anchorIndex = -1;
    int spawnGroup = -1;
    int spawnSlot;
    /** Left, top, right and bottom in pixels. */
    int[] bounds = new int[4];
    /** Set by update: the actor was updated this frame. */
    boolean alive;
    boolean enabled = true;
    boolean collidable;
    boolean facingLeft;
    boolean hasTarget;
    boolean bumpedRight;
    Sprite sprite;
    Actor above;
    Actor attached;
    Actor partner;
    Actor linkedTo;
    Actor attachedRef;
    Actor carriedRef;
    Actor collisionRef;
    Actor contactRef;
    Actor ownerRef;
    Actor targetRef;
    Actor trackedRef;
    Actor triggerRef;

    private int width;
    private int height;
    private int spawnX;
    private int spawnY;
    private int subX;
    private int subY;
    private boolean onGround;
    private int fadeTarget = 255;
    private int recordLength;
    private int[] path;
    private int pathIndex;
    private int invulnerable;
    private int burstWait;
    private boolean introduced;

    Actor(short[] values, int start, int count) {
        kind = values[0];
        type = kind;
        typeId = kind;
        id = count > 1 ? values[1] : 0;
        uid = start;
        posX = spawnX = count > 2 ? values[2] : 0;
        posY = spawnY = count > 3 ? values[3] : 0;
        width = count > 4 ? values[4] : 16;
        height = count > 5 ? values[5] : 30;
        param = count > 6 ? values[6] : 0;
        timer = param;
        recordLength = count;
        depth = kind == 0 ? 100 : 50;
        if (kind == KIND_PIECE) {
            resetAnimation(param == 0 ? 1 : 3);
        } else if (kind == KIND_LEADER) {
            leader = this;
            angle = param;
            focusY = param;
        } else if (kind == KIND_RIDER) {
            for (int i = 0; i < riders.length; i++) {
                if (riders[i] == null) {
                    riders[i] = this;
                    break;
                }
            }
        }
        updateBounds();
    }

    private Actor(int kind, int x, int y, int depth) {
        this.kind = kind;
        type = kind;
        typeId = -1;
        id = -1;
        posX = spawnX = x;
        posY = spawnY = y;
        width = 16;
        height = 16;
        this.depth = depth;
        updateBounds();
    }

    static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Whether the player's energy covers a special move that calls up allied shots of this cost;
     * the cost is taken when it does.
     */
    static boolean overlapsAlly(int cost) {
        if (GameWorld.energy < cost) {
            return false;
        }
        GameWorld.energy -= cost;
        return true;
    }

    /** The loading wheel: eight dots on an ellipse of radii rx, ry round (cx, cy), turned by angle. */
    static void drawWheel(int x, int y, int cx, int cy, int rx, int ry, int angle, boolean full) {
        Graphics g = GameWorld.graphics;
        if (full) {
            g.setColor(0x202020);
            g.fillArc(x - rx / 4, y - ry / 4, rx / 2, ry / 2, 0, 360);
        }
        for (int i = 0; i < 8; i++) {
            int a = angle + i * 45;
            int px = cx + rx * GameWorld.cos(a) / 256;
            int py = cy + ry * GameWorld.sin(a) / 256;
            int shade = 0x40 + i * 0x18;
            g.setColor(shade << 16 | shade << 8 | shade);
            g.fillArc(px - 4, py - 4, 8, 8, 0, 360);
        }
    }

    /** Whether a rider carries the player more than half a screen ahead of the view's left side. */
    static boolean hasFarRider() {
        for (int i = 0; i < riders.length; i++) {
            if (riders[i] != null && GameWorld.player.carriedRef == riders[i]
                    && riders[i].posX > GameWorld.cameraX + 120) {
                return true;
            }
        }
        return false;
    }

    /** A restarted level starts with no actor linked, focused or leading. */
    static void resetAll() {
        resetState();
        for (int i = 0; i < 3; i++) {
            linkedActors[i] = null;
        }
    }

    /** Leaving a level drops every reference into it. */
    static void resetState() {
        leader = null;
        hero = null;
        focusActor = null;
        cueOwner = null;
        cueActive = false;
        activeEnemy = null;
        lastSpawned = null;
        cutscene = false;
        gameOver2 = false;
        paused2 = false;
        actorCount = 0;
        scrollSpeed = 0;
        for (int i = 0; i < 3; i++) {
            riders[i] = null;
        }
    }

    /** Writes the progress into GameWorld.saveBuffer at the offsets the restore code reads. */
    static void saveGlobals() {
        byte[] s = GameWorld.saveBuffer;
        Actor p = GameWorld.player;
        GameWorld.writeByte(s, 14, GameWorld.levelIndex);
        GameWorld.writeByte(s, 15, GameWorld.maxLevel);
        GameWorld.writeShort(s, 16, (short) 1);
        if (p != null) {
            GameWorld.writeShort(s, 18, (short) p.posX);
            GameWorld.writeShort(s, 20, (short) p.posY);
            GameWorld.writeShort(s, 22, (short) (p.facingLeft ? 1 : 0));
        }
        GameWorld.writeShort(s, 24, (short) (GameWorld.levelCleared ? 1 : 0));
        GameWorld.writeShort(s, 26, (short) checkpoint);
        for (int k = 0; k < 2; k++) {
            GameWorld.writeShort(s, 28 + 2 * k, (short) attackBonus[k]);
            GameWorld.writeShort(s, 32 + 2 * k, (short) accelTable[k]);
            GameWorld.writeShort(s, 36 + 2 * k, (short) bestDistances[k]);
            GameWorld.writeShort(s, 40 + 2 * k, (short) bestKills[k]);
        }
        GameWorld.writeShort(s, 60, (short) GameWorld.maxEnergy);
        GameWorld.writeShort(s, 62, (short) GameWorld.energy);
        GameWorld.writeShort(s, 64, (short) GameWorld.energyPieces);
        GameWorld.writeShort(s, 66, (short) GameWorld.maxHealth);
        GameWorld.writeShort(s, 68, (short) GameWorld.health);
        GameWorld.writeShort(s, 70, (short) GameWorld.healthPieces);
        GameWorld.writeInt(s, 72, GameWorld.bonusScore);
        GameWorld.removedCounts[GameWorld.levelIndex] = (short) GameWorld.removedActorCount;
        for (int i = 0; i < 9; i++) {
            GameWorld.writeShort(s, 86 + 2 * i, GameWorld.removedCounts[i]);
            for (int j = 0; j < 30; j++) {
                GameWorld.writeShort(s, 104 + i * 60 + j * 2, GameWorld.removedIds[i][j]);
            }
        }
        GameWorld.writeByte(s, 644, debugDraw ? 1 : 0);
        Actor c = GameWorld.companionA;
        if (c != null) {
            GameWorld.writeShort(s, 645, (short) c.posX);
            GameWorld.writeShort(s, 647, (short) c.posY);
            GameWorld.writeInt(s, 649, c.state);
        }
        boolean[] flags = {hasDoubleJump, hasDash, debugMode, fullscreen, hasHook, gameOver3, hasBoots, alertSent,
            enableAI, active2, blocked2};
        for (int i = 0; i < flags.length; i++) {
            GameWorld.writeByte(s, 653 + i, flags[i] ? 1 : 0);
        }
        for (int i = 0; i < 3; i++) {
            GameWorld.writeShort(s, 664 + 2 * i, (short) (linkedActors[i] == null ? -1 : linkedActors[i].uid));
            if (linkedActors[i] != null) {
                GameWorld.saveActor(linkedActors[i], i);
            }
        }
        System.arraycopy(buffer, 0, s, 677, 54);
        GameWorld.writeShort(s, 731, (short) GameWorld.activeMenu);
        for (int i = 0; i < GameWorld.maxActors; i++) {
            GameWorld.writeByte(s, 999 + i, GameWorld.spawnStates[i]);
        }
    }

    /** When a script takes over, the player stops where it stands and a special move ends. */
    static void setScripted(boolean scripted) {
        Actor p = GameWorld.player;
        if (scripted && p != null) {
            p.velX = 0;
            p.moveKind = 0;
            p.setAnimation(0);
        }
    }

    void advanceFrame() {
        frame = (frame + 1) & 0x7f;
    }

    void resetLinks() {
        linkedTo = null;
        above = null;
        attached = null;
        partner = null;
    }

    void setNext(Actor next) {
        linkedTo = next;
    }

    /** A scene's bounds become the camera's limits. */
    void computeBounds() {
        updateBounds();
        GameWorld.boundLeft = bounds[0];
        GameWorld.boundTop = bounds[1];
        GameWorld.boundRight = bounds[2];
        GameWorld.boundBottom = bounds[3];
    }

    void drawSprite() {
        if (sprite == null && kind >= 0 && kind < animIdTable.length && animIdTable[kind] >= 0) {
            sprite = GameWorld.getSprite(animIdTable[kind]);
        }
        if (sprite != null && alpha > 0 && enabled && (invulnerable & 2) == 0) {
            sprite.drawAnimationFrame(canvasGraphics, anim, frame, posX - GameWorld.cameraX, posY - GameWorld.cameraY,
                    facingLeft ? 1 : 0, 0, 0);
        }
        advanceFrame();
    }

    void fadeTo(int target) {
        fadeTarget = target;
        alpha += alpha < target ? Math.min(32, target - alpha) : -Math.min(32, alpha - target);
    }

    boolean isFading() {
        return alpha != fadeTarget;
    }

    /** Whether solid tiles touch the actor's top (ceiling) or, with false, its feet (floor). */
    boolean isAgainstWall(boolean top) {
        int y = top ? bounds[1] - 1 : bounds[3];
        return solidRow(bounds[0], bounds[2] - 1, y);
    }

    /** Whether the actor stops the player as a solid tile does: a rider, which the player stands on. */
    boolean isBlocking() {
        return kind == KIND_RIDER;
    }

    boolean isLiveKind() {
        return path != null;
    }

    /** Measures how far the actor lies outside the view and tells whether it is on screen. */
    boolean isNearPlayer() {
        updateBounds();
        int[] view = GameWorld.cameraBounds;
        int dx = Math.max(0, Math.max(view[0] - bounds[2], bounds[0] - view[2]));
        int dy = Math.max(0, Math.max(view[1] - bounds[3], bounds[1] - view[3]));
        distance = (Math.max(dx, dy) + TILE - 1) / TILE;
        return distance == 0;
    }

    void moveTo(int x, int y) {
        posX = x;
        posY = y;
        updateBounds();
    }

    /** Puts an actor drawn with a sprite at a point of the level and attaches it to this one. */
    void placeSpriteAt(int spriteId, int x, int y) {
        Actor a = new Actor(-1, x, y, 200);
        a.sprite = GameWorld.getSprite(spriteId);
        a.flags |= 0x10;
        attached = a;
        GameWorld.addActor(a);
    }

    /** Takes the path that follows the record's seven values: x, y pairs to walk between. */
    void refreshPath(short[] values) {
        if (recordLength > 7) {
            path = new int[recordLength - 7];
            for (int i = 0; i < path.length; i++) {
                path[i] = values[7 + i];
            }
            pathIndex = 0;
        }
    }

    void reset(boolean full) {
        posX = spawnX;
        posY = spawnY;
        velX = 0;
        velY = 0;
        state = 0;
        pathIndex = 0;
        if (full) {
            flags = 0;
        }
        updateBounds();
    }

    void resetAnimation(int animation) {
        anim = animation;
        frame = 0;
    }

    void setAnimation(int animation) {
        if (anim != animation) {
            resetAnimation(animation);
        }
    }

    void setMode2(int mode) {
        state = mode;
    }

    /** Spawns an effect actor of a kind at an offset from this one. */
    Actor spawnActor(int kind, int mode, int animation, int dx, int dy, int depth, boolean behind) {
        Actor a = new Actor(kind, posX + dx, posY + dy, behind ? depth - 1 : depth);
        a.state = mode;
        a.facingLeft = facingLeft;
        a.resetAnimation(animation);
        GameWorld.addActor(a);
        if (kind == KIND_PLAYER_SHOT) {
            actorCount++;
        }
        return a;
    }

    /** Spawns a script actor of a kind drawn with the given sprite; it is left in lastSpawned. */
    void spawnSpriteAt(int kind, short spriteId, int dx, int dy, int animation, int depth, boolean behind) {
        Actor a = new Actor(kind, posX + dx, posY + dy, behind ? depth - 1 : depth);
        a.sprite = spriteId >= 0 && spriteId < 53 ? GameWorld.getSprite(spriteId) : null;
        a.resetAnimation(animation);
        lastSpawned = a;
    }

    /** Launches a shot: a burst shot flies out at its own angle, a thrown one gains speed. */
    void addBonusSpeed() {
        if (velX == 0 && velY == 0) {
            int a = bounceCount * 360 / Math.max(1, inCutscene);
            velX = GameWorld.cos(a) * 4;
            velY = GameWorld.sin(a) * 4;
        } else {
            velX += velX < 0 ? -256 : 256;
        }
        if (timer == 0) {
            timer = 40;
        }
    }

    void update() {
        alive = true;
        if (this == GameWorld.player) {
            updatePlayer();
        } else if (kind == 22) {
            GameWorld.player.updateBounds();
            int px = GameWorld.player.posX;
            int py = GameWorld.player.posY - 1;
            updateBounds();
            if (px >= bounds[0] && px < bounds[2] && py >= bounds[1] && py < bounds[3]) {
                GameWorld.setScene(this);
            }
        } else if ((kind == 20 || kind == 28) && param != 0) {
            if (touchesPlayer()) {
                GameWorld.startScript(GameWorld.indexOfScript(param));
                param = 0;
            }
        } else if (kind == KIND_PIECE) {
            if (touchesPlayer()) {
                GameWorld.centerX = posX;
                GameWorld.centerY = posY - height / 2;
                GameWorld.startPhase(param == 0 ? 10 : 11);
                flags |= 0x200;
                GameWorld.removeActor(this);
            }
        } else if (kind == KIND_COMPANION) {
            updateCompanion();
        } else if (kind == KIND_RIDER) {
            updateRider();
        } else if (kind == KIND_LEADER) {
            updateLeader();
        } else {
            if (path != null) {
                followPath();
            } else if (velX != 0 || velY != 0) {
                updatePosition();
            }
            if (kind == KIND_ENEMY || kind == KIND_LEADER_SHOT) {
                if (touchesPlayer()) {
                    GameWorld.player.hurt(kind == KIND_ENEMY ? 20 : 10);
                }
            } else if (kind == KIND_PLAYER_SHOT) {
                hitEnemies();
            }
        }
        if (timer > 0 && typeId == -1 && --timer == 0) {
            if (kind == KIND_PLAYER_SHOT) {
                actorCount--;
            }
            GameWorld.removeActor(this);
        }
    }

    private boolean touchesPlayer() {
        updateBounds();
        GameWorld.player.updateBounds();
        return intersects(bounds, GameWorld.player.bounds);
    }

    /** Lowers the health gauge, never below zero; at zero the retry question opens. */
    void hurt(int damage) {
        if (isGameOver || invulnerable > 0 || GameWorld.screenState != 8) {
            return;
        }
        GameWorld.health = Math.max(0, GameWorld.health - damage);
        GameWorld.forceRedraw = true;
        invulnerable = 24;
        hudFrameOffset = 1;
        velY = JUMP_SPEED / 2;
        onGround = false;
        if (GameWorld.health == 0) {
            GameWorld.setState(12);
        }
    }

    /** The player's shots take enemies away and lower the leader's hit points. */
    private void hitEnemies() {
        updateBounds();
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor o = GameWorld.actors[i];
            if (o != null && (o.kind == KIND_ENEMY || o.kind == KIND_LEADER)) {
                o.updateBounds();
                if (intersects(bounds, o.bounds)) {
                    if (o.kind == KIND_LEADER) {
                        o.leaderHit();
                    } else {
                        GameWorld.removeActor(o);
                    }
                    timer = 1;
                    return;
                }
            }
        }
    }

    /** Companions wait until the player reaches them, then travel a step behind. */
    private void updateCompanion() {
        if (!debugDraw) {
            debugDraw = touchesPlayer();
            return;
        }
        Actor p = GameWorld.player;
        int behind = p.posX + (p.facingLeft ? 24 : -24) * (this == GameWorld.companionA ? 1 : 2);
        velX = behind > posX + 4 ? WALK_SPEED : behind < posX - 4 ? -WALK_SPEED : 0;
        facingLeft = velX < 0 || velX == 0 && p.facingLeft;
        posY = p.posY;
        updatePosition();
        state = velX != 0 ? 1 : 0;
        setAnimation(state);
    }

    /**
     * A raft: it moves at the scroll speed toward the end of its path and carries the player
     * standing on it; there it waits while carrying, and goes back once left alone.
     */
    private void updateRider() {
        Actor p = GameWorld.player;
        int dx = -scrollSpeed >> 8;
        posX += dx;
        if (path != null && posX >= path[0]) {
            dx -= posX - path[0];
            posX = path[0];
            if (p.carriedRef != this) {
                posX = spawnX;
                dx = 0;
            }
        }
        updateBounds();
        if (p.carriedRef == this) {
            p.posX += dx;
            p.updateBounds();
        }
    }

    /**
     * The leader: its first sight opens phase 13, its burst of ten shots; later bursts come in
     * phase 16. A jump on it costs it a hit point and shows a transition (phases 6 to 8); a touch
     * from the side hurts the player.
     */
    private void updateLeader() {
        int phase = GameWorld.phaseActive ? GameWorld.phase : -1;
        if (phase >= 6 && phase <= 8 && GameWorld.transitionStep < 0) {
            GameWorld.endPhase();
        } else if (phase == 16) {
            updateCutscene();
        } else if (!introduced && distance == 0) {
            introduced = true;
            startBurst(13);
        } else if (!GameWorld.phaseActive && introduced && ++burstWait > 120) {
            startBurst(16);
        }
        Actor p = GameWorld.player;
        if (touchesPlayer()) {
            if (p.velY > 0 && p.posY <= bounds[1] + height / 2) {
                p.velY = JUMP_SPEED / 2;
                leaderHit();
            } else {
                p.hurt(20);
            }
        }
    }

    private void startBurst(int phase) {
        burstWait = 0;
        GameWorld.startPhase(phase);
    }

    private void leaderHit() {
        if (angle <= 0 || GameWorld.phaseActive) {
            return;
        }
        angle--;
        GameWorld.transitionStep = 0;
        GameWorld.startPhase(6 + angle % 3);
        if (angle == 0) {
            state = 3;
            if (path != null && path.length > 0) {
                GameWorld.startScript(GameWorld.indexOfScript(path[0]));
            }
        }
    }

    void updateBounds() {
        if (kind == 22) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + width;
            bounds[3] = posY + height;
        } else {
            bounds[0] = posX - width / 2;
            bounds[1] = posY - height;
            bounds[2] = posX + width / 2;
            bounds[3] = posY;
        }
    }

    void updatePosition() {
        subX += velX;
        subY += velY;
        posX += subX >> 8;
        posY += subY >> 8;
        subX &= 0xff;
        subY &= 0xff;
        updateBounds();
    }

    /**
     * The leader's burst (phases 13 and 16): shot i leaves when its timer runs out, at the angle in
     * enemyHp[i]; once all ten are out the phase ends and the player may move again.
     */
    void updateCutscene() {
        facingLeft = GameWorld.player.posX < posX;
        boolean waiting = false;
        for (int i = 0; i < enemyTimer.length; i++) {
            if (enemyTimer[i] > 0 && --enemyTimer[i] == 0) {
                Actor shot = spawnActor(KIND_LEADER_SHOT, 0, 0, 0, -height / 2, depth + 1, false);
                shot.velX = GameWorld.cos(enemyHp[i]) * 3;
                shot.velY = GameWorld.sin(enemyHp[i]) * 3;
                shot.timer = 60;
                shot.flags |= 0x10;
            }
            waiting |= enemyTimer[i] > 0;
        }
        if (!waiting) {
            GameWorld.player.flags &= ~0x1000;
            GameWorld.goalActor.flags &= ~0x1000;
            GameWorld.endPhase();
        }
    }

    /** A rider with no one aboard holds the scroll; one at the end of its run stops it speeding up. */
    void updateIfIdle() {
        if (GameWorld.player.carriedRef != this) {
            scrollSpeed += 512;
        }
        if (path != null && posX >= path[0] - 20) {
            stopCount++;
        }
    }

    private void followPath() {
        int tx = path[pathIndex];
        int ty = pathIndex + 1 < path.length ? path[pathIndex + 1] : posY;
        velX = tx > posX ? 512 : tx < posX ? -512 : 0;
        velY = ty > posY ? 512 : ty < posY ? -512 : 0;
        facingLeft = velX < 0;
        updatePosition();
        if (Math.abs(tx - posX) <= 2 && Math.abs(ty - posY) <= 2) {
            pathIndex = (pathIndex + 2) % (path.length & ~1);
        }
    }

    private void updatePlayer() {
        if (invulnerable > 0 && --invulnerable == 0) {
            hudFrameOffset = 0;
        }
        boolean frozen = (flags & 0x1000) != 0;
        boolean left = !frozen && GameWorld.isHeld(4112);
        boolean right = !frozen && GameWorld.isHeld(8256);
        if (left != right) {
            facingLeft = left;
            velX = left ? -WALK_SPEED : WALK_SPEED;
        } else {
            velX = 0;
        }
        if (!frozen && onGround && GameWorld.isPressed(16388)) {
            velY = JUMP_SPEED;
            onGround = false;
        }
        updateSpecialMove(frozen);
        velY = Math.min(MAX_FALL, velY + GRAVITY);
        moveX();
        moveY();
        if (posY > GameWorld.mapPixelHeight + 60) {
            invulnerable = 0;
            hurt(GameWorld.health);
            posY = GameWorld.mapPixelHeight + 60;
        }
        state = !onGround ? (velY < 0 ? 2 : 3) : velX != 0 ? 1 : 0;
        setAnimation(moveKind != 0 ? 4 : state);
    }

    /**
     * Fire or 5 starts the burst move (moveKind 18), 0 the throw (moveKind 23); GameWorld's
     * transition runs from transitionStep 0 and ends it at -1, when the move is over.
     */
    private void updateSpecialMove(boolean frozen) {
        if (moveKind == 0 && !frozen) {
            if (GameWorld.isPressed(65568)) {
                moveKind = 18;
                GameWorld.transitionStep = 0;
            } else if (GameWorld.isPressed(1)) {
                moveKind = 23;
                GameWorld.transitionStep = 0;
            }
        } else if (moveKind != 0 && GameWorld.transitionStep < 0) {
            moveKind = 0;
        }
    }

    private void moveX() {
        subX += velX;
        int step = subX >> 8;
        subX &= 0xff;
        int dir = step < 0 ? -1 : 1;
        for (int i = 0; i != step; i += dir) {
            posX += dir;
            updateBounds();
            int edge = dir < 0 ? bounds[0] : bounds[2] - 1;
            if (solidColumn(edge, bounds[1], bounds[3] - 1)) {
                posX -= dir;
                velX = 0;
                subX = 0;
                break;
            }
        }
        updateBounds();
    }

    private void moveY() {
        subY += velY;
        int step = subY >> 8;
        subY &= 0xff;
        int dir = step < 0 ? -1 : 1;
        onGround = false;
        carriedRef = null;
        for (int i = 0; i != step; i += dir) {
            posY += dir;
            updateBounds();
            int edge = dir < 0 ? bounds[1] : bounds[3] - 1;
            if (dir > 0 && (carriedRef = riderAt(edge)) != null) {
                posY -= dir;
                onGround = true;
                velY = 0;
                subY = 0;
                break;
            }
            if (solidRow(bounds[0], bounds[2] - 1, edge)) {
                posY -= dir;
                onGround = dir > 0;
                velY = 0;
                subY = 0;
                break;
            }
        }
        if (step == 0 && velY >= 0 && (isAgainstWall(false) || (carriedRef = riderAt(bounds[3])) != null)) {
            onGround = true;
        }
        updateBounds();
    }

    /** The rider whose top row is y under the player's feet, if any. */
    private Actor riderAt(int y) {
        for (int i = 0; i < riders.length; i++) {
            Actor r = riders[i];
            if (r != null && y == r.bounds[1] && bounds[2] > r.bounds[0] && bounds[0] < r.bounds[2]) {
                return r;
            }
        }
        return null;
    }

    private static boolean solidRow(int x1, int x2, int y) {
        for (int x = x1; ; x += TILE) {
            if (solid(Math.min(x, x2), y)) {
                return true;
            }
            if (x >= x2) {
                return false;
            }
        }
    }

    private static boolean solidColumn(int x, int y1, int y2) {
        for (int y = y1; ; y += TILE) {
            if (solid(x, Math.min(y, y2))) {
                return true;
            }
            if (y >= y2) {
                return false;
            }
        }
    }

    private static boolean solid(int x, int y) {
        return GameWorld.getCollisionTile(Math.floorDiv(x, TILE), Math.floorDiv(y, TILE)) != 0;
    }
}
