/*
 * Plays level 5, whose floor has a gap at columns 14 to 25. The first rider must carry the player
 * across, stop at x 490 and let the player reach the far floor at y 280.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5, of type 2: riders and the scroll speed. */
public class RiverTest {

    @Test
    public void aRaftCarriesThePlayerOverTheRiver() throws Exception {
        Emulator.playLevel(5);
        Actor raft = Actor.riders[0];
        Emulator.walkRightUntil(() -> GameWorld.player.carriedRef == raft, 20000);
        Emulator.frames(2);
        assertTrue("the raft moves while carrying", Actor.scrollSpeed < 0);
        Emulator.waitFor(() -> raft.posX == 490, 15000);
        Emulator.walkRightUntil(() -> GameWorld.player.posX > 540, 5000);
        Emulator.waitFor(() -> GameWorld.player.posY == 280 && GameWorld.player.posX > 520, 3000);
    }
}
