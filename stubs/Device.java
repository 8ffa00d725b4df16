import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A plain stand-in for the availability checks of the maker's in-game promotion ("more games")
 * service, which is not rebuilt here: both promotion menu items are offered, and their "new" icon
 * is drawn as given.
 */
final class Device {

    static boolean soundSupported() {
        return true;
    }

    static boolean volumeSupported() {
        return true;
    }

    static void drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon != null) {
            g.drawImage(icon, x, y, anchor);
        }
    }

    static void drawIconMirrored(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon != null) {
            g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), 2, x, y, anchor);
        }
    }
}
