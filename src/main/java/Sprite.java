import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    static Image[][] cache = new Image[3][];
    static Sprite[] slots = new Sprite[23];
    static int textWidth;

    int palette;
    int textOffset;
    int lineOffset;
    Image[][] frameImages;
    Image[][] frames;

    static void setPoolLimit(int pool, int limit) {
    }

    static void clearPool(int pool) {
    }

    void load(byte[] data, int offset) {
    }

    void setPool(int pool) {
    }

    void buildImage(int frame, int palette, int a, int b) {
    }

    void setSequence(byte sequence, int palette, int a, int b) {
    }

    void reload() {
    }

    void cacheFrames(int palette, int a, int b, int c) {
    }

    void releaseData() {
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
    }

    void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int width, int firstLine, int lines) {
        return 0;
    }

    void setText(String text, int width) {
    }
}
