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

    /** Reads a static field of GameWorld, private ones included. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Moves the menu cursor down to the item with the given label code and selects it. */
    static void choose(int code) throws Exception {
        byte[] items = ((byte[][]) field("menuItems"))[(Integer) field("menuId")];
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

    /** Waits for the given number of painted frames. */
    static void frames(int count) throws InterruptedException {
        int seen = 0;
        boolean last = GameWorld.running;
        long end = System.currentTimeMillis() + 200L * count + 2000;
        while (seen < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            if (GameWorld.running && !last) {
                seen++;
            }
            last = GameWorld.running;
        }
    }

    /** Presses and releases a key, as the device's keypad does, and lets two frames pass. */
    static void press(int keyCode) throws InterruptedException {
        GloftSOFD.screen.keyPressed(keyCode);
        frames(1);
        GloftSOFD.screen.keyReleased(keyCode);
        frames(1);
    }

    /** Holds a key for a number of frames. */
    static void hold(int keyCode, int count) throws InterruptedException {
        GloftSOFD.screen.keyPressed(keyCode);
        frames(count);
        GloftSOFD.screen.keyReleased(keyCode);
        frames(1);
    }
}
