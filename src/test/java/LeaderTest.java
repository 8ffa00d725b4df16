/*
 * Plays level 8 with god mode on and walks through the leader's burst phase, 13. It then stands
 * beside the leader and presses up every 30 frames until play ends. Each hit must show a
 * transition phase from 6 to 8, and the defeat must lead to state 6 and then, via the right soft
 * key, to 27.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 8: the leader. */
public class LeaderTest {

    @Test
    public void theLeaderFightsInPhasesAndItsDefeatReturnsToTheAboutScreen() throws Exception {
        Emulator.playLevel(8);
        Emulator.press('*');
        Actor leader = Actor.leader;
        // Here angle counts the leader's remaining hits: it starts at 3 and must reach 0.
        assertEquals(3, leader.angle);
        Emulator.walkRightUntil(() -> GameWorld.phaseActive && GameWorld.phase == 13, 30000);
        // Flag 0x1000 is expected on the player while the burst phase runs.
        assertTrue("the player waits out the burst", (GameWorld.player.flags & 0x1000) != 0);
        Emulator.waitFor(() -> !GameWorld.phaseActive, 10000);
        Emulator.walkRightUntil(() -> Math.abs(GameWorld.player.posX - leader.posX) < 6, 20000);
        long end = System.currentTimeMillis() + 60000;
        while (GameWorld.screenState == 8 && GameWorld.player != null && System.currentTimeMillis() < end) {
            int hp = leader.angle;
            Emulator.press(Emulator.UP);
            Emulator.frames(30);
            if (leader.angle < hp) {
                assertTrue("a hit shows a transition", GameWorld.phase >= 6 && GameWorld.phase <= 8 || leader.angle == 0);
            }
        }
        Emulator.waitFor(() -> GameWorld.screenState == 6, 5000);
        assertEquals(0, leader.angle);
        assertEquals(8, GameWorld.previousState);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 27, 3000);
    }
}
