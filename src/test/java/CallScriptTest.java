/*
 * Plays level 1 until a script call fires and follows it through. The call attaches a sprite to
 * the player and sets the energy maximum to its price of 40. A dialog line then shows, and the
 * attachment is cleared once no script is left to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Level 1: a script call (opcode 114). */
public class CallScriptTest {

    @Test
    public void aCallPlacesASpriteAndAtTheScriptsEndStartsTheNextScript() throws Exception {
        Emulator.playLevel(1);
        Emulator.walkRightUntil(() -> GameWorld.pendingCall, 30000);
        assertNotNull("the placed sprite", GameWorld.player.attached);
        Emulator.waitFor(() -> !GameWorld.pendingCall, 5000);
        assertEquals("the call's price", 40, GameWorld.maxEnergy);
        Emulator.waitFor(() -> GameWorld.dialogText != null, 5000);
        assertEquals(GameWorld.getText(3, 2), GameWorld.dialogText);
        // Down answers each message in turn; the loop stops as soon as hasRunnableScript turns
        // false.
        Emulator.pressWhile(Emulator.DOWN, GameWorld::hasRunnableScript, 10000);
        assertEquals(null, GameWorld.player.attached);
    }
}
