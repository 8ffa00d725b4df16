/*
 * Boots the MIDlet in the headless emulator and waits until the game loop runs with a screen state
 * set. It then checks that the animation tick advances over five frames.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void theMidletRunsTheGameLoopAndPaintsFrames() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> GameWorld.isRunning, 10000);
        Emulator.waitFor(() -> GameWorld.screenState != 0, 10000);
        int before = GameWorld.animTick;
        Emulator.frames(5);
        assertTrue("frames are painted", GameWorld.animTick > before);
    }
}
