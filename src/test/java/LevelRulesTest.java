/*
 * Calls GameWorld's level code directly, without the emulator, after each test reloads level 0's
 * collision through the private loadStageCollision. The tests build actors by hand and write
 * GameWorld's static fields before each call. They cover edge tiles, falling and walls, camera
 * clamps, removals kept by the save, the health floor and script stepping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Tile collision at the map's edges, the camera's clamps and the spawn state kept by the save. */
public class LevelRulesTest {

    /**
     * Matches only by name and argument count and runs the first such static method found, private
     * ones included; an unknown name throws NoSuchMethodException.
     */
    static void call(String name, Object... args) throws Exception {
        for (Method m : GameWorld.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The record starts with kind, id, x and y; the second argument is id * 20, for example 40 for
     * id 2.
     */
    static Actor actor(int kind, int id, int x, int y) {
        return new Actor(new short[] {(short) kind, (short) id, (short) x, (short) y, 16, 30, 0}, id * 20, 7);
    }

    @Before
    public void loadLevelZero() throws Exception {
        GameWorld.levelIndex = 0;
        call("loadStageCollision", 0, true);
    }

    @Test
    public void outsideTheMapIsSolidExceptWhereTheLevelTypeOpensIt() throws Exception {
        assertEquals(24, GameWorld.getCollisionTile(-1, 5));
        assertEquals(24, GameWorld.getCollisionTile(5, -1));
        assertEquals(0, GameWorld.getCollisionTile(5, 5));
        // Only levelIndex changes here while level 0's collision stays loaded, so index 3 and
        // index 5 decide which edges open.
        GameWorld.levelIndex = 3;
        assertEquals("rows above a type 3 level are open", 0, GameWorld.getCollisionTile(5, -1));
        GameWorld.levelIndex = 5;
        assertEquals("outside a type 2 level is open", 0, GameWorld.getCollisionTile(-1, 5));
    }

    @Test
    public void thePlayerFallsOntoTheFloorAndStopsAtTheWall() throws Exception {
        Actor p = actor(0, 1, 200, 200);
        GameWorld.player = p;
        for (int i = 0; i < 30; i++) {
            p.update();
        }
        // 280 is 14 * 20, which puts rows at 20 pixels; the wall column's right edge then lies at
        // x 20.
        assertEquals("feet on top of row 14", 280, p.posY);
        assertFalse(p.isAgainstWall(true));
        assertTrue(p.isAgainstWall(false));
        // 4112 is 0x1010 and is expected to walk the player left, so after 80 updates it faces
        // left and stops flush against the wall.
        GameWorld.heldKeys = 4112;
        for (int i = 0; i < 80; i++) {
            p.update();
        }
        GameWorld.heldKeys = 0;
        assertEquals("left side against the wall column", 20, p.bounds[0]);
        assertTrue(p.facingLeft);
    }

    @Test
    public void theCameraStaysInsideTheMapAndTheScene() throws Exception {
        GameWorld.currentScene = null;
        GameWorld.player = actor(0, 1, 790, 280);
        // With no current scene only the map clamps the camera: from x 790 it stops at
        // mapPixelWidth - 240, and from x 10 at 0.
        GameWorld.updateViewport(1);
        GameWorld.updateViewport(2);
        assertEquals(GameWorld.mapPixelWidth - 240, GameWorld.cameraX);
        assertEquals(0, GameWorld.cameraY);
        GameWorld.player = actor(0, 1, 10, 280);
        GameWorld.updateViewport(1);
        GameWorld.updateViewport(2);
        assertEquals(0, GameWorld.cameraX);
        // A scene at x 200 with 400 as its fifth value gives edges at 200 and 600, so the clamp
        // allows cameraX from 200 up to 600 - 240 = 360.
        Actor scene = new Actor(new short[] {22, 9, 200, 0, 400, 320, 0}, 0, 7);
        scene.computeBounds();
        GameWorld.player = actor(0, 1, 250, 280);
        GameWorld.cameraX = 0;
        GameWorld.clampToSceneBounds();
        assertEquals("the scene's left side", 200, GameWorld.cameraX);
        GameWorld.cameraX = 500;
        GameWorld.clampToSceneBounds();
        assertEquals("the scene's right side", 600 - 240, GameWorld.cameraX);
    }

    @Test
    public void aTakenActorStaysGoneAfterSaveAndLoad() throws Exception {
        call("loadLevel", 0);
        call("resetStage");
        call("readSpawnState");
        call("loadActors", false);
        Actor goal = GameWorld.goalActor;
        assertEquals(6, goal.id);
        // The removal must survive a save and reload: readSpawnState is expected to bring back one
        // removal, so loadActors skips the goal while id 1 still spawns.
        goal.flags |= 0x200;
        GameWorld.removeActor(goal);
        Actor.saveGlobals();
        GameWorld.removedActorCount = 0;
        GameWorld.removedCounts[0] = 0;
        call("resetStage");
        call("readSpawnState");
        assertEquals(1, GameWorld.removedActorCount);
        call("loadActors", false);
        assertNull("the goal is not spawned again", GameWorld.goalActor);
        assertEquals(1, GameWorld.findActorById(1).id);
    }

    @Test
    public void loadedActorsTakeTheirSpawnSlotAndOnlyRecordedIdsAreSkipped() throws Exception {
        call("loadLevel", 0);
        call("resetStage");
        call("readSpawnState");
        GameWorld.removedActorCount = 0;
        // Id 6 sits in the list but the count is 0, so the entry is not honoured and the goal
        // spawns again.
        GameWorld.removedActorIds[0] = 6;
        Actor first = actor(35, 20, 100, 280);
        GameWorld.addActor(first);
        GameWorld.addActor(actor(35, 21, 120, 280));
        GameWorld.removeActor(first);
        call("loadActors", false);
        assertNotNull("an id past the recorded count is not skipped", GameWorld.goalActor);
        assertEquals("the scene fills the freed entry with its own slot", 0, GameWorld.findActorById(2).spawnSlot);
    }

    @Test
    public void healthNeverDropsBelowZeroAndZeroAsksToRetry() throws Exception {
        GameWorld.screenState = 8;
        GameWorld.health = 10;
        Actor p = actor(0, 1, 100, 280);
        GameWorld.player = p;
        // 30 damage against 10 health stops at 0 rather than -20, and reaching 0 in play state 8
        // switches to the retry question, state 12.
        p.hurt(30);
        assertEquals(0, GameWorld.health);
        assertEquals(12, GameWorld.screenState);
    }

    @Test
    public void aScriptRowGlidesToItsPointByItsStepAndRowsAdvance() throws Exception {
        call("loadLevel", 0);
        call("resetStage");
        call("readSpawnState");
        call("loadActors", false);
        GameWorld.sprites = new Sprite[53];
        int index = GameWorld.indexOfScript(101);
        GameWorld.cameraX = 0;
        GameWorld.startScript(index);
        // Script 101 pans the camera by 55 per step from 0, so step n leaves it at 55 * n,
        // reaching 440 at step 8.
        int[] expected = {0, 55, 110, 165, 220, 275, 330, 385, 440};
        for (int step = 0; step <= 8; step++) {
            GameWorld.stepScript(index, false, 1);
            assertEquals("camera at step " + step, expected[step], GameWorld.cameraX);
        }
        assertEquals("moved by id at step 4", 520, GameWorld.findActorById(7).posX);
        assertTrue("the camera row is past its first two commands", GameWorld.rowOffsets[index][0] > 4 + 2 * 3);
        assertEquals("the script runs on", 9, GameWorld.scriptSteps[index]);
    }

    @Test
    public void aScriptActorRowSteppedTwiceWithoutAPaintFindsTheActorItSpawned() throws Exception {
        call("loadLevel", 0);
        call("resetStage");
        call("readSpawnState");
        call("loadActors", false);
        GameWorld.sprites = new Sprite[53];
        GameWorld.clearCineActors();
        int index = GameWorld.indexOfScript(101);
        GameWorld.startScript(index);
        // The second step must find the actor spawned by the first even without a paint in
        // between, so only one script actor exists.
        GameWorld.stepScript(index, false, 1);
        GameWorld.stepScript(index, false, 1);
        assertEquals(1, GameWorld.cineCount);
    }
}
