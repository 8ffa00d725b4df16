/*
 * Boots to the menu and starts level 0 through menu item 1 and the level select, then runs four
 * tests in name order on that one play session. The first picks up a fourth energy piece and
 * checks that its closing screen raises the energy maximum to 70 and refills energy. The second
 * follows a triggered script scene through the camera pan, a moved actor and a paged message back
 * to play. The last two fire the burst and the throw and watch their shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0's events: a piece, the scripted scene and the special moves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.toMainMenu(Emulator.RIGHT_SOFT);
        // Main-menu item code 1 is expected to lead to screen 20, whose left soft key opens the
        // level select, state 19.
        Emulator.choose(1);
        Emulator.waitFor(() -> GameWorld.screenState == 20, 3000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 19 && GameWorld.worldTransition == 0, 10000);
        Emulator.press(Emulator.FIRE);
        PlayTest.loadLevel();
    }

    @Test
    public void a_theFourthPieceClosesOnItAndRaisesTheEnergyMaximumBy10() throws Exception {
        // With three pieces already held, the next one picked up completes the set of four.
        GameWorld.energyPieces = 3;
        Emulator.walkRightUntil(() -> GameWorld.phaseActive, 20000);
        assertEquals(10, GameWorld.phase);
        Emulator.waitFor(() -> GameWorld.screenState == 32, 10000);
        Emulator.frames(3);
        assertEquals("the set starts again", 0, GameWorld.energyPieces);
        assertEquals(70, GameWorld.maxEnergy);
        assertEquals("and is refilled", 70, GameWorld.energy);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 3000);
    }

    @Test
    public void b_theTriggerRunsItsSceneToTheEndAndPlayResumes() throws Exception {
        Emulator.walkRightUntil(GameWorld::hasRunnableScript, 20000);
        Emulator.waitFor(() -> GameWorld.cameraX > 400, 5000);
        // Script actor ids pack three numbers into one int: (18 << 16) + (1 << 8) + 2 is 1179906.
        assertNotNull("a script actor", GameWorld.findCineActorById((18 << 16) + (1 << 8) + 2));
        assertEquals("the guard moved", 520, GameWorld.findActorById(7).posX);
        Emulator.waitFor(() -> GameWorld.phaseActive && GameWorld.phase == 5, 5000);
        assertEquals(GameWorld.getText(2, 1), GameWorld.dialogText);
        assertTrue("a long message has more pages", GameWorld.lineCount > 3);
        Emulator.pressWhile(Emulator.DOWN, () -> GameWorld.dialogText != null, 10000);
        Emulator.waitFor(() -> !GameWorld.hasRunnableScript(), 3000);
        int x = GameWorld.player.posX;
        Emulator.hold(Emulator.RIGHT, 10);
        assertTrue("play goes on", GameWorld.player.posX > x);
    }

    @Test
    public void c_theBurstMoveSpendsEnergyOnItsShots() throws Exception {
        int before = GameWorld.energy;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Actor.objectPool != null, 3000);
        // The pool size and the energy cost are read from Actor's tables at index 0, so the test
        // follows whatever those tables hold.
        assertEquals(Actor.hitboxSizes[0], Actor.objectPool.length);
        assertEquals(Actor.KIND_PLAYER_SHOT, Actor.objectPool[0].kind);
        assertEquals(before - Actor.attackRanges[0], GameWorld.energy);
        Emulator.waitFor(() -> GameWorld.player.moveKind == 0, 3000);
    }

    @Test
    public void d_theThrowSendsAShotAhead() throws Exception {
        // The 0 key throws, and the shot is expected in the first slot of Actor.alliedList.
        Emulator.press('0');
        Emulator.waitFor(() -> Actor.alliedList != null && Actor.alliedList[0] != null, 3000);
        Actor shot = Actor.alliedList[0];
        assertTrue(shot.velX != 0);
        int x = shot.posX;
        Emulator.frames(2);
        assertTrue("it flies", shot.posX != x);
        Emulator.waitFor(() -> GameWorld.player.moveKind == 0, 3000);
    }
}
