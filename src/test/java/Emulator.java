import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet the way the README does (MicroEmulator, headless) and drives it with keys. */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Emulator() {
    }

    static void start() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", "--propertiesjad", "GloftSOFD.jad", "GloftSOFD"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GloftSOFD.screen != null, 20000);
    }

    /** Boots the game, answers the sound question with the given soft key and opens the main menu. */
    static void toMainMenu(int soundKey) throws Exception {
        start();
        waitFor(() -> GameWorld.screenState == 23, 20000);
        press(soundKey);
        waitFor(() -> GameWorld.screenState == 18, 5000);
        press(FIRE);
        waitFor(() -> GameWorld.screenState == 2, 5000);
    }

    /** Boots to the menu, enters 1 0 0 5 and plays the chosen level through the menu's level choice. */
    static void playLevel(int level) throws Exception {
        toMainMenu(RIGHT_SOFT);
        for (int key : new int[] {'1', '0', '0', '5'}) {
            press(key);
        }
        for (int i = 0; i < 10 && GameWorld.levelIndex != level; i++) {
            press('0');
        }
        press('*');
        PlayTest.loadLevel();
    }

    /** Reads a static field of GameWorld, private ones included. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Moves the cursor of the menu on screen (the pause menu in state 14) to an item code and selects it. */
    static void choose(int code) throws Exception {
        int menu = GameWorld.screenState == 14 ? 1 : (Integer) field("menuId");
        byte[] items = ((byte[][]) field("menuItems"))[menu];
        for (int i = 0; i < items.length && items[GameWorld.cursorIndex] != code; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits until the condition holds; fails after the given milliseconds. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + GameWorld.screenState);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the given number of frames of the game loop. */
    static void frames(int count) throws InterruptedException {
        long last = GameWorld.elapsed;
        long end = System.currentTimeMillis() + 200L * count + 2000;
        for (int seen = 0; seen < count && System.currentTimeMillis() < end; Thread.sleep(2)) {
            if (GameWorld.elapsed != last) {
                last = GameWorld.elapsed;
                seen++;
            }
        }
    }

    /** Delivers a key event on the display's event thread, as the keypad's events come. */
    static void key(boolean down, int keyCode) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        GloftSOFD.display.callSerially(() -> {
            if (down) {
                GloftSOFD.screen.keyPressed(keyCode);
            } else {
                GloftSOFD.screen.keyReleased(keyCode);
            }
            done.countDown();
        });
        done.await(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Presses and releases a key, as the device's keypad does, and waits until a frame has been
     * painted with it: frames counts loop starts, so the frame after the latching one is awaited.
     */
    static void press(int keyCode) throws InterruptedException {
        key(true, keyCode);
        frames(1);
        key(false, keyCode);
        frames(2);
    }

    /**
     * Holds right, pressing it again and jumping where the player stops (a wall, or input cleared
     * by a script), and answering the pieces screen and messages with down, until the condition
     * holds.
     */
    static void walkRightUntil(BooleanSupplier done, long millis) throws InterruptedException {
        key(true, RIGHT);
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                key(false, RIGHT);
                throw new AssertionError("timed out walking; screenState " + GameWorld.screenState + " x " + GameWorld.player.posX + " y " + GameWorld.player.posY + " phase " + GameWorld.phase + " boss " + GameWorld.phaseActive + " sc " + GameWorld.hasRunnableScript() + " won " + GameWorld.gameWon + " cells " + java.util.Arrays.toString(GameWorld.scriptSteps) + " dt " + GameWorld.dialogText + " busy " + GameWorld.busy + " pr " + GameWorld.pendingReset + " leader " + (Actor.leader == null ? "none" : Actor.leader.posX + "/" + Actor.leader.distance + "/" + Actor.leader.alive + "/" + Actor.leader.flags));
            }
            if (GameWorld.screenState == 32 || GameWorld.phaseActive && (GameWorld.phase == 5 || GameWorld.phase == 14)) {
                press(DOWN);
                continue;
            }
            int x = GameWorld.player == null ? 0 : GameWorld.player.posX;
            frames(2);
            if (GameWorld.screenState == 8 && GameWorld.player != null && GameWorld.player.posX == x) {
                key(false, RIGHT);
                key(true, RIGHT);
                key(true, UP);
                frames(1);
                key(false, UP);
            }
        }
        key(false, RIGHT);
    }

    /** Presses a key again and again while the condition holds; fails after the given milliseconds. */
    static void pressWhile(int keyCode, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still going after pressing " + keyCode + "; screenState "
                        + GameWorld.screenState + " phase " + GameWorld.phase + " text " + GameWorld.dialogText);
            }
            press(keyCode);
        }
    }

    /** Holds a key for a number of frames. */
    static void hold(int keyCode, int count) throws InterruptedException {
        key(true, keyCode);
        frames(count);
        key(false, keyCode);
        frames(1);
    }
}
