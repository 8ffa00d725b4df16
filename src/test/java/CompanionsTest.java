/*
 * Plays level 3 until Actor.debugDraw turns on, walks 30 more frames and checks that both
 * companions trail the player. A must be within 12 pixels of 24 behind, and B must be further back
 * than A.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 3, of type 3: the companions. */
public class CompanionsTest {

    @Test
    public void companionsJoinThePlayerAndFollow() throws Exception {
        Emulator.playLevel(3);
        Emulator.walkRightUntil(() -> Actor.debugDraw, 20000);
        Emulator.hold(Emulator.RIGHT, 30);
        int x = GameWorld.player.posX;
        assertTrue("companion A is close behind", Math.abs(GameWorld.companionA.posX - (x - 24)) <= 12);
        assertTrue("companion B further back", GameWorld.companionB.posX < GameWorld.companionA.posX);
    }
}
