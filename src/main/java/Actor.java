import javax.microedition.lcdui.Graphics;

final class Actor {
    static Graphics canvasGraphics;
    static int[] animIdTable;
    static int hudFrameOffset;
    static int controlScheme;
    static boolean healingAllowed;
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
    static int[] attackRanges;
    static int[] bestDistances;
    static int[] hitboxSizes;
    static boolean blocked2;
    static Actor[] bodies;
    static int bonusCount;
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
    static int[] savedLinkIds = new int[3];
    static byte[] savedStates = new byte[54];
    static int scriptStep;
    static int scrollSpeed;
    static boolean shortPress;
    static int stopCount;

    int kind;
    int kind2;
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
    int direction;
    int distance;
    int alpha;
    int anchorIndex;
    int spawnGroup;
    int spawnSlot;
    int scriptKey;
    int[] bounds = new int[4];
    boolean alive;
    boolean enabled;
    boolean collidable;
    boolean facingLeft2;
    boolean flipped;
    boolean hasTarget;
    boolean bumpedRight;
    Sprite sprite;
    Actor above;
    Actor attached;
    Actor partner2;
    Actor linkedTo;
    Actor attachedRef;
    Actor carriedRef;
    Actor collisionRef;
    Actor contactRef;
    Actor ownerRef;
    Actor targetRef;
    Actor trackedRef;
    Actor triggerRef;

    Actor(short[] values, int start, int count) {
    }

    static boolean overlapsAlly(int range) {
        return false;
    }

    static void drawWheel(int x, int y, int cx, int cy, int rx, int ry, int angle, boolean full) {
    }

    static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean hasFarRider() {
        return false;
    }

    static void resetAll() {
    }

    static void resetState() {
    }

    static void saveGlobals() {
    }

    static void setScripted(boolean scripted) {
    }

    void advanceFrame() {
    }

    void resetLinks2() {
    }

    void setNext(Actor next) {
    }

    void computeBounds() {
    }

    void drawSprite() {
    }

    void fadeTo(int target) {
    }

    boolean isFading() {
        return false;
    }

    boolean isAgainstWall(boolean left) {
        return false;
    }

    boolean isBlocking() {
        return false;
    }

    boolean isLiveKind() {
        return false;
    }

    boolean isNearPlayer() {
        return false;
    }

    void moveTo(int x, int y) {
    }

    void placeSpriteAt(int spriteId, int x, int y) {
    }

    void refreshPath(short[] values) {
    }

    void reset(boolean full) {
    }

    void resetAnimation(int animation) {
    }

    void setMode2(int mode) {
    }

    Actor spawnActor(int kind, int a, int b, int dx, int dy, int depth, boolean c) {
        return null;
    }

    void spawnSpriteAt(int kind, short id, int a, int b, int c, int depth, boolean d) {
    }

    void addBonusSpeed() {
    }

    void setAnimation(int animation) {
    }

    void update() {
    }

    void updateBounds() {
    }

    void updatePosition() {
    }

    void updateCutscene() {
    }

    void updateIfIdle() {
    }
}
