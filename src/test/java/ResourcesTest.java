/*
 * Reads the packed files that ResourceGen writes through GameWorld's own loaders. The tests cover
 * text tables, the sine table, the font's line layout and an empty entry. Each test that reads
 * entries closes the resource before it uses them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The packed resource format as the loaders read it, and the font's text layout. */
public class ResourcesTest {

    @Test
    public void entriesReadBackWholeInAnyOrder() throws Exception {
        GameWorld.openResource("/15");
        // Entry 2 is read before entry 0, so readEntry must find each entry by its offset. Table 2
        // holds level 1's texts.
        byte[] level = GameWorld.readEntry(2);
        byte[] menu = GameWorld.readEntry(0);
        GameWorld.closeResource();
        GameWorld.parseTexts(0, menu);
        GameWorld.parseTexts(2, level);
        assertEquals("PRESS ANY KEY", GameWorld.getText(0, 10));
        assertEquals("GAME OVER", GameWorld.getText(0, 84));
        assertEquals("WELCOME TO LEVEL 1.", GameWorld.getText(2, 0));
    }

    @Test
    public void sineTableHoldsQuarterTurnsScaledBy256() throws Exception {
        // loadSineTable is private, so reflection calls it. sin and cos take degrees here: sin(90)
        // is 256 and cos(180) is -256.
        java.lang.reflect.Method load = GameWorld.class.getDeclaredMethod("loadSineTable");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(256, GameWorld.sin(90));
        assertEquals(0, GameWorld.sin(180));
        assertEquals(-256, GameWorld.cos(180));
    }

    @Test
    public void dialogTextIsLaidOutInLinesThatFitTheWidth() throws Exception {
        GameWorld.openResource("/1");
        Sprite font = new Sprite();
        font.load(GameWorld.readEntry(0), 0);
        GameWorld.closeResource();
        // At width 1000 both words fit on one line. At 60 the three words wrap at spaces onto
        // three lines. A newline forces a second line, and a 20-letter word in 40 pixels has to be
        // broken.
        font.setText("AAAA BBBB", 1000);
        assertEquals(1, GameWorld.lineCount);
        font.setText("AAAA BBBB CCCC", 60);
        assertEquals("words wrap at spaces", 3, GameWorld.lineCount);
        font.setText("AAAA\nB", 1000);
        assertEquals("a line break starts a line", 2, GameWorld.lineCount);
        font.setText("WWWWWWWWWWWWWWWWWWWW", 40);
        assertTrue("a word wider than the line is split", GameWorld.lineCount > 1);
    }

    @Test
    public void emptyEntryReadsAsNull() throws Exception {
        GameWorld.openResource("/16");
        // ResourceGen packs tileset slot 0 of file 16 as null, with no bytes between its offsets,
        // and readEntry must return null for it.
        assertNull(GameWorld.readEntry(0));
        GameWorld.closeResource();
    }
}
