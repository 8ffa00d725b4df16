import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 2: damage, game over and the retry question. */
public class DamageTest {

    @Test
    public void anEnemyTakesTheLastHealthAndYesRestartsTheLevel() throws Exception {
        Emulator.playLevel(2);
        GameWorld.cooldownA = 20;
        Emulator.walkRightUntil(() -> GameWorld.screenState == 12, 40000);
        assertEquals(0, GameWorld.cooldownA);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 5000);
        assertEquals("health is full again", GameWorld.cooldownB, GameWorld.cooldownA);
        assertEquals(60, GameWorld.player.posX);
    }
}
