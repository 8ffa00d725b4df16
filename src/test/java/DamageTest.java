/*
 * Two ordered tests share one level 2 session, each lowering health to 20 and walking into enemies
 * until game over, state 12. The left soft key then restarts the level at full health, while the
 * right soft key opens the level select.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2: damage, game over and the retry question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DamageTest {

    @Test
    public void anEnemyTakesTheLastHealthAndYesRestartsTheLevel() throws Exception {
        Emulator.playLevel(2);
        GameWorld.health = 20;
        Emulator.walkRightUntil(() -> GameWorld.screenState == 12, 40000);
        assertEquals(0, GameWorld.health);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 8, 5000);
        assertEquals("health is full again", GameWorld.maxHealth, GameWorld.health);
        assertEquals(60, GameWorld.player.posX);
    }

    /**
     * Runs on the session the first test left in play; no new boot happens.
     */
    @Test
    public void noOpensTheLevelSelectOnTheLevelPlayedPastTheHighestUnlockedOne() throws Exception {
        GameWorld.health = 20;
        Emulator.walkRightUntil(() -> GameWorld.screenState == 12, 40000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 19 && GameWorld.worldTransition == 0, 10000);
        // Level 2 was reached by the cheat while nothing was unlocked, so the select shows 2 with
        // maxLevel still 0. Left then steps the choice down to 1.
        assertEquals(2, GameWorld.selectedLevel);
        assertEquals(0, GameWorld.maxLevel);
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor(() -> GameWorld.selectedLevel == 1, 3000);
    }
}
