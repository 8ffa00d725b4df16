/*
 * Runs four tests in name order on one booted game, so each starts where the previous one left
 * off. They cover the level choice opened by typing 1 0 0 5 and god mode with the centred camera
 * in the level it loads. They then cover the pause caused by the host showing another screen, and
 * the level select where star unlocks every level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 1 0 0 5 cheat with its level choice, god mode and centred camera, and the host hiding the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsAndHostTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.toMainMenu(Emulator.RIGHT_SOFT);
    }

    @Test
    public void a_oneZeroZeroFiveOnTheMenuOpensTheLevelChoice() throws Exception {
        for (int key : new int[] {'1', '0', '0', '5'}) {
            Emulator.press(key);
        }
        assertTrue(GameWorld.cheatAllowed);
        // The game is expected to sit on level 0 here, so two presses of 0 leave level 2 chosen,
        // one step per press.
        Emulator.press('0');
        Emulator.press('0');
        assertEquals("0 steps the level", 2, GameWorld.levelIndex);
        Emulator.press('*');
        PlayTest.loadLevel();
        assertEquals(2, GameWorld.levelIndex);
    }

    @Test
    public void b_starTogglesGodModeAndPoundCentresTheCamera() throws Exception {
        Emulator.press('*');
        assertTrue(Actor.cheatMode);
        Emulator.press('#');
        Emulator.hold(Emulator.RIGHT, 20);
        // Centring puts the player half a 240-pixel view from the left edge, so the camera sits
        // 120 pixels left of posX.
        assertEquals("the player is in the middle", GameWorld.player.posX - 120, GameWorld.cameraX);
        Emulator.press('*');
        assertFalse(Actor.cheatMode);
        assertFalse(Actor.hudShown);
    }

    @Test
    public void c_theHostHidingThePlayScreenPausesAndShowingItOpensThePauseMenu() throws Exception {
        GameWorld.levelIndex = 0;
        // Showing another Displayable hides the game canvas, which should pause play. Restoring
        // the canvas should unpause into the pause menu, state 14.
        GloftSOFD.display.setCurrent(new Form("host"));
        Emulator.waitFor(() -> GameWorld.paused, 3000);
        GloftSOFD.display.setCurrent(GloftSOFD.screen);
        Emulator.waitFor(() -> !GameWorld.paused, 3000);
        Emulator.waitFor(() -> GameWorld.screenState == 14, 3000);
    }

    @Test
    public void d_starOnTheLevelSelectUnlocksEveryLevel() throws Exception {
        // Pause-menu item code 0 followed by the left soft key is expected to lead back to the
        // main menu, state 2.
        Emulator.choose(0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
        Emulator.choose(1);
        Emulator.waitFor(() -> GameWorld.screenState == 20, 3000);
        Emulator.press(Emulator.LEFT_SOFT);
        // The wait includes worldTransition reaching 0, so star is pressed only after the level
        // select's transition has finished.
        Emulator.waitFor(() -> GameWorld.screenState == 19 && GameWorld.worldTransition == 0, 10000);
        Emulator.press('*');
        assertEquals(9, GameWorld.maxLevel);
    }
}
