import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the maker's in-game promotion ("more games") service, which is not rebuilt
 * here. It reports the service as available so that the menu items and states 7 and 27 run, paints
 * a plain screen of its own and hands control back on the back key. It sells and fetches nothing.
 */
final class DrawUtil {
    private static String title = "";

    static void init(MIDlet midlet, Object canvas, int width, int height) {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isReady() {
        return true;
    }

    static boolean canSave() {
        return true;
    }

    static boolean canLoad() {
        return true;
    }

    static void start(String text, int mode) {
        title = text;
    }

    static void showMessage(String text, int mode) {
        title = text;
    }

    static void showWarning(String text, int mode) {
        title = text;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(title, 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("More games: none here", 120, 170, Graphics.TOP | Graphics.HCENTER);
    }

    /** Key codes as the game passes them; 26 is the back key, which ends this screen. */
    static boolean handleKey(int key) {
        return key == 26;
    }
}
