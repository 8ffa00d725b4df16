import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The events of levels 1, 2, 3, 5 and 8, each opened with the menu's level choice (1 0 0 5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.toMainMenu(Emulator.RIGHT_SOFT);
        for (int key : new int[] {'1', '0', '0', '5'}) {
            Emulator.press(key);
        }
    }

    static void play(int level) throws Exception {
        for (int i = 0; i < 10 && GameWorld.levelIndex != level; i++) {
            Emulator.press('0');
        }
        assertEquals("the menu's level choice", level, GameWorld.levelIndex);
        Emulator.press('*');
        PlayTest.loadLevel();
    }

    @After
    public void backToTheMenu() throws Exception {
        if (GameWorld.screenState == 8 && !GameWorld.bossMode) {
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor(() -> GameWorld.screenState == 14, 3000);
            Emulator.choose(0);
            Emulator.press(Emulator.LEFT_SOFT);
        } else if (GameWorld.screenState == 27) {
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor(() -> GameWorld.screenState == 7, 3000);
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        Emulator.waitFor(() -> GameWorld.screenState == 2, 5000);
    }

    @Test
    public void a_aCallPlacesASpriteAndAtTheScriptsEndStartsTheNextScript() throws Exception {
        play(1);
        Emulator.walkRightUntil(() -> GameWorld.pendingCall, 30000);
        assertNotNull("the placed sprite", GameWorld.player.attached);
        Emulator.waitFor(() -> !GameWorld.pendingCall, 5000);
        assertEquals("the call's price", 40, GameWorld.barTarget);
        Emulator.waitFor(() -> GameWorld.dialogText != null, 5000);
        assertEquals(GameWorld.getText(3, 2), GameWorld.dialogText);
        Emulator.pressWhile(Emulator.DOWN, GameWorld::hasRunnableScript, 10000);
        assertEquals(null, GameWorld.player.attached);
    }

    @Test
    public void b_anEnemyTakesTheLastHealthAndYesRestartsTheLevel() throws Exception {
        play(2);
        GameWorld.cooldownA = 20;
        Emulator.walkRightUntil(() -> GameWorld.screenState == 12, 40000);
        assertEquals(0, GameWorld.cooldownA);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 5000);
        assertEquals("health is full again", GameWorld.cooldownB, GameWorld.cooldownA);
        assertEquals(60, GameWorld.player.posX);
    }

    @Test
    public void c_companionsJoinThePlayerAndFollow() throws Exception {
        play(3);
        Emulator.walkRightUntil(() -> Actor.debugDraw, 20000);
        Emulator.hold(Emulator.RIGHT, 30);
        int x = GameWorld.player.posX;
        assertTrue("companion A is close behind", Math.abs(GameWorld.companionA.posX - (x - 24)) <= 12);
        assertTrue("companion B further back", GameWorld.companionB.posX < GameWorld.companionA.posX);
    }

    @Test
    public void d_aRaftCarriesThePlayerOverTheRiver() throws Exception {
        play(5);
        Actor raft = Actor.riders[0];
        Emulator.walkRightUntil(() -> GameWorld.player.carriedRef == raft, 20000);
        Emulator.frames(2);
        assertTrue("the raft moves while carrying", Actor.scrollSpeed < 0);
        Emulator.waitFor(() -> raft.posX == 490, 15000);
        Emulator.walkRightUntil(() -> GameWorld.player.posX > 540, 5000);
        assertEquals("on the far bank", 280, GameWorld.player.posY);
    }

    @Test
    public void e_theLeaderFightsInPhasesAndItsDefeatReturnsToTheAboutScreen() throws Exception {
        play(8);
        Emulator.press('*');
        Actor leader = Actor.leader;
        assertEquals(3, leader.angle);
        Emulator.walkRightUntil(() -> GameWorld.bossMode && GameWorld.phase == 13, 30000);
        assertTrue("the player waits out the burst", (GameWorld.player.flags & 0x1000) != 0);
        Emulator.waitFor(() -> !GameWorld.bossMode, 10000);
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
