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
