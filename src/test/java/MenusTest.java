/*
 * Walks the main menu with the device's keys. The tests run in name order, so each one starts
 * where the previous one stopped. Boot answers the sound prompt with the left soft key. The tests
 * then visit the cursor wrap, the sound item, help, about, the promotion screen and the new-game
 * story, and each waits for state 2 again before it ends. The numbers passed to Emulator.choose
 * match the items' texts in table 0: 7 is HELP and 9 is EXIT. The exit test stops the midlet, so
 * it has to sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens around play, driven from the main menu with the device's keys; each returns there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Runs once for the class. The left soft key answers the sound prompt, and the first test
     * reads that answer back as music on.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Emulator.toMainMenu(Emulator.LEFT_SOFT);
    }

    @Test
    public void a_soundAnswerAndTitleLeadToTheMenuWithoutASave() throws Exception {
        assertTrue("left soft turned music on", GameWorld.soundOn);
        // menuId 0 is the menu shown while no save exists; PlayTest expects 2 once progress is
        // saved.
        assertEquals(0, Emulator.field("menuId"));
        assertEquals(0, GameWorld.cursorIndex);
    }

    @Test
    public void b_menuCursorWrapsBothWays() throws Exception {
        // Up from index 0 wraps to 6, and down from 6 wraps back to 0.
        Emulator.press(Emulator.UP);
        assertEquals(6, GameWorld.cursorIndex);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, GameWorld.cursorIndex);
    }

    @Test
    public void c_soundItemTurnsMusicOffAndOn() throws Exception {
        Emulator.choose(6);
        // Two frames let the game act on the choice before the field is read; sound off must leave
        // no MIDI player.
        Emulator.frames(2);
        assertFalse(GameWorld.soundOn);
        assertNull("no player with sound off", Emulator.field("midiPlayer"));
        // Fire on the same item turns music back on, and a menu sound creates a player again.
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertTrue(GameWorld.soundOn);
        assertNotNull("a menu sound plays", Emulator.field("midiPlayer"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
    }

    @Test
    public void d_helpPagesTurnAndBackReturns() throws Exception {
        Emulator.choose(7);
        Emulator.waitFor(() -> GameWorld.screenState == 5, 3000);
        // Right turns the page; the cursor index counts pages, so it reads 1 after one turn.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameWorld.cursorIndex);
        // Waiting for state 2 makes sure the next test begins at the menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
    }

    @Test
    public void e_aboutScrollsWithTheVersionAndBackReturns() throws Exception {
        Emulator.choose(8);
        Emulator.waitFor(() -> GameWorld.screenState == 6, 3000);
        // The offset is sampled here and must be lower three frames later, because the about text
        // scrolls upwards.
        int y = (Integer) Emulator.field("scrollTextY");
        Emulator.frames(3);
        assertTrue("the text scrolls up", (Integer) Emulator.field("scrollTextY") < y);
        // The generated text 28 reads VERSION X.X.X, yet the text getText returns must carry
        // 1.0.0.
        assertTrue(GameWorld.getText(0, 28).contains(" 1.0.0"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
    }

    @Test
    public void f_moreGamesOpensThePromotionScreenAndBackReturns() throws Exception {
        Emulator.choose(4);
        Emulator.waitFor(() -> GameWorld.screenState == 7, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
    }

    @Test
    public void g_newGameWritesDefaultsAndShowsTheStory() throws Exception {
        // Item 1 writes the default save before the story, state 20. The shorts at offsets 32 and
        // 60 hold 1 and 60, and 60 is the maximum energy PlayTest expects Continue to restore.
        Emulator.choose(1);
        Emulator.waitFor(() -> GameWorld.screenState == 20, 3000);
        assertEquals(1, GameWorld.readShort(GameWorld.saveBuffer, 32));
        assertEquals(60, GameWorld.readShort(GameWorld.saveBuffer, 60));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> GameWorld.screenState == 2, 3000);
    }

    @Test
    public void h_exitAsksFirstThenEndsTheMidlet() throws Exception {
        // Exit opens a confirmation instead of quitting at once. Yes on the left soft key clears
        // isRunning and leaves state 11.
        Emulator.choose(9);
        assertTrue("a confirmation is open", (Boolean) Emulator.field("confirmOpen"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> !GameWorld.isRunning, 3000);
        assertEquals(11, GameWorld.screenState);
    }
}
