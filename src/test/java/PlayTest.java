/*
 * Plays a new game through the emulator, one step per test, in name order. Each test continues
 * from the screen and position the previous one left. Boot uses the right soft key where MenusTest
 * uses the left. The game goes from the story to level select, loads level 1 and enters play. The
 * player walks, jumps, pauses and restarts, then reaches the goal, whose save Continue and level
 * select read back. The four c_ tests sort by their full names, and each must end with the level
 * in play, state 8. loadLevel is the shared wait from a level choice to live play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from the menu: level select, loading, play, the pause menu, the level end and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.toMainMenu(Emulator.RIGHT_SOFT);
    }

    /**
     * Waits for loading, state 9, then up to 30 seconds for the intro, then presses fire and waits
     * for play, state 8. The last twelve frames of play pass before any test reads a position.
     */
    static void loadLevel() throws Exception {
        // The first wait also requires introDone to be false, so a flag still set by an earlier
        // load cannot satisfy the second wait early.
        Emulator.waitFor(() -> GameWorld.screenState == 9 && !GameWorld.introDone, 5000);
        Emulator.waitFor(() -> GameWorld.introDone, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 3000);
        Emulator.frames(12);
    }

    @Test
    public void a_newGameLeadsToTheLevelSelectWhereLockedLevelsAreRefused() throws Exception {
        Emulator.choose(1);
        Emulator.waitFor(() -> GameWorld.screenState == 20, 3000);
        Emulator.press(Emulator.LEFT_SOFT);
        // The wait also needs worldTransition at 0, so the right press lands after the level
        // select's transition has ended.
        Emulator.waitFor(() -> GameWorld.screenState == 19 && GameWorld.worldTransition == 0, 10000);
        Emulator.press(Emulator.RIGHT);
        Emulator.frames(3);
        // Only level 1 is open on a new game, so right leaves selectedLevel at 0.
        assertEquals("level 2 is still locked", 0, GameWorld.selectedLevel);
    }

    @Test
    public void b_theLevelLoadsAndAKeyStartsPlay() throws Exception {
        Emulator.press(Emulator.FIRE);
        loadLevel();
        assertNotNull(GameWorld.player);
        assertEquals(0, GameWorld.levelIndex);
        assertNotNull("the player stands in a scene", GameWorld.currentScene);
    }

    @Test
    public void c_aViewJustAboveTheMapRedrawsItsBottomRow() throws Exception {
        // The back buffer is filled with magenta and marked ready before updateViewport runs. Any
        // pixel still magenta afterwards was not redrawn. The pixel at (10, 310) lies in row 15 of
        // 20-pixel tiles (310 / 20 = 15).
        java.lang.reflect.Field ready = GameWorld.class.getDeclaredField("backReady");
        ready.setAccessible(true);
        int[] pixel = {0xFF00FF};
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The work is queued with callSerially to run on the display's event thread. The latch
        // lets the test thread wait up to two seconds for it.
        GloftSOFD.display.callSerially(() -> {
            try {
                Image buffer = (Image) Emulator.field("backBuffer");
                javax.microedition.lcdui.Graphics g = buffer.getGraphics();
                g.setColor(0xFF00FF);
                g.fillRect(0, 0, 260, 340);
                ready.set(null, true);
                // Pointing graphics at a scratch 240x320 image keeps anything drawn to the screen
                // target out of the check.
                GameWorld.graphics = Image.createImage(240, 320).getGraphics();
                LevelRulesTest.call("updateViewport", 0, -1, true);
                buffer.getRGB(pixel, 0, 1, 10, 310, 1, 1);
                ready.set(null, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                done.countDown();
            }
        });
        done.await(2, java.util.concurrent.TimeUnit.SECONDS);
        // Only the low 24 bits are compared, because getRGB returns alpha in the top byte.
        assertTrue("row 15, the view's last, is drawn", (pixel[0] & 0xFFFFFF) != 0xFF00FF);
    }

    @Test
    public void c_anArrowTappedBeforeAThrowIsNotHeldAfterIt() throws Exception {
        int floor = GameWorld.player.posY;
        // The press and release of right and the press of '0' are queued as one display event. All
        // three reach the game before it runs a frame, and right must not count as held once the
        // '0' key is released.
        GloftSOFD.display.callSerially(() -> {
            GloftSOFD.screen.keyPressed(Emulator.RIGHT);
            GloftSOFD.screen.keyReleased(Emulator.RIGHT);
            GloftSOFD.screen.keyPressed('0');
        });
        Emulator.frames(2);
        Emulator.key(false, '0');
        Emulator.frames(2);
        assertFalse("right is not held", GameWorld.isHeld(8256));
        // Waiting for the starting height leaves the player standing for the next test.
        Emulator.waitFor(() -> GameWorld.player.posY == floor, 5000);
    }

    @Test
    public void c_pauseAppAndStartAppFromPlayOpenThePauseMenuAndPaintAgainEveryTime() throws Exception {
        // MicroEmulator's MIDlet access drives the lifecycle calls directly. Each of the five
        // pause and start rounds must open the pause menu, state 14, and animTick must keep
        // changing afterwards, which proves frames are painted again.
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(GloftSOFD.app);
        for (int i = 0; i < 5; i++) {
            host.pauseApp();
            host.startApp();
            Emulator.waitFor(() -> GameWorld.screenState == 14, 3000);
            Emulator.frames(4);
            int tick = GameWorld.animTick;
            Emulator.frames(3);
            assertTrue("restore " + i + " paints frames again", GameWorld.animTick != tick);
        }
        // Right soft leaves the pause menu for play, state 8.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 3000);
    }

    @Test
    public void c_thePlayerWalksOnTheFloorAndJumpsWithTheCameraFollowing() throws Exception {
        int x = GameWorld.player.posX;
        int floor = GameWorld.player.posY;
        // Ten frames of right must move the player more than 20 pixels, keep posY at the floor
        // height and move the camera off 0.
        Emulator.hold(Emulator.RIGHT, 10);
        assertTrue("walked right", GameWorld.player.posX > x + 20);
        assertEquals("stays on the floor", floor, GameWorld.player.posY);
        assertTrue("the camera follows", GameWorld.cameraX > 0);
        Emulator.press(Emulator.UP);
        // y grows downwards, so a smaller posY means the player has left the floor.
        assertTrue("jumps", GameWorld.player.posY < floor);
        Emulator.waitFor(() -> GameWorld.player.posY == floor, 5000);
    }

    @Test
    public void d_thePauseMenuResumesAndRestartsTheLevel() throws Exception {
        // The pause menu is opened and resumed once. It is opened again, and item 13, RESTART
        // LEVEL in table 0, is chosen and confirmed with left soft.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 14, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 3000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 14, 3000);
        Emulator.choose(13);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 3000);
        Emulator.frames(2);
        // 60 is the x of the first actor record ResourceGen writes in every level.
        assertEquals("back at the start", 60, GameWorld.player.posX);
    }

    @Test
    public void e_theGoalEndsTheLevelAndOkSavesProgress() throws Exception {
        // The goal record in the generated level sits at (40 - 3) * 20 = 740, so walking right for
        // up to 90 seconds reaches the level end, state 15.
        Emulator.walkRightUntil(() -> GameWorld.screenState == 15, 90000);
        Emulator.waitFor(() -> GameWorld.screenState == 15, 5000);
        // Fire is pressed only once the bar's height has reached its target.
        Emulator.waitFor(() -> GameWorld.barTargetHeight == GameWorld.barHeight, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameWorld.screenState == 19, 5000);
        assertEquals("level 2 is open", 1, GameWorld.maxLevel);
        // The record store is read directly. Its short at offset 16 and byte 15 must both hold 1
        // after the first level is won.
        RecordStore store = RecordStore.openRecordStore("/dvseed.sav", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("progress is in the record store", 1, GameWorld.readShort(saved, 16));
        assertEquals(1, saved[15]);
    }

    @Test
    public void f_continueLoadsTheNextLevelWithTheSavedGauges() throws Exception {
        Emulator.waitFor(() -> GameWorld.worldTransition == 0, 10000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
        assertEquals("the menu with a save", 2, Emulator.field("menuId"));
        // maxEnergy is forced to 10, so reading 60 after Continue shows that the value came from
        // the save and was not kept in memory.
        GameWorld.maxEnergy = 10;
        Emulator.choose(2);
        loadLevel();
        assertEquals(1, GameWorld.levelIndex);
        assertEquals("the saved maximum is back", 60, GameWorld.maxEnergy);
    }

    @Test
    public void g_levelSelectFromTheMenuOffersTheSavedLevels() throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 14, 3000);
        // Item 0, MAIN MENU, leaves play after a left soft confirmation. Item 3, LEVEL SELECT,
        // then opens the map, where right now reaches level 2.
        Emulator.choose(0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
        Emulator.choose(3);
        Emulator.waitFor(() -> GameWorld.screenState == 19 && GameWorld.worldTransition == 0, 10000);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor(() -> GameWorld.selectedLevel == 1, 3000);
        assertEquals(1, GameWorld.maxLevel);
    }
}
