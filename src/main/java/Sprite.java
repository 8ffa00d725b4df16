import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprites and its bitmap font. A sprite entry of the resource files holds, little-endian:
 * <pre>
 * u8 palette count; per palette: u8 colour count, that many int32 ARGB colours
 * u16 frame count; per frame: u16 width, u16 height, s16 x offset, s16 y offset, then
 *     width * height colour indices, row by row (255 is transparent)
 * u16 animation count; per animation: u8 length, that many u16 frame indices
 * </pre>
 * In the font, frame c - 32 is the glyph of character c. Frame images are built on demand for the
 * current palette and kept in frameImages, frames or the static pool caches.
 */
final class Sprite {
    /** One image cache per pool; setPoolLimit sizes it, clearPool empties it. */
    static Image[][] cache = new Image[4][0];
    private static Sprite[][] cacheOwners = new Sprite[4][0];
    private static int[] poolNext = new int[4];
    /** Sprites bound to fixed slots of pool 0 by the level loader. */
    static Sprite[] slots = new Sprite[23];
    /** Width in pixels of the last string drawn with drawString. */
    static int textWidth;

    int palette;
    /** Extra pixels between characters. */
    int textOffset;
    /** Extra pixels between lines. */
    int lineOffset;
    /** Images by [frame][palette], made by buildImage and cacheFrames. */
    Image[][] frameImages;
    /** Images by [palette][frame], made by setSequence and reload. */
    Image[][] frames;

    private int[][] colours;
    private int[] widths;
    private int[] heights;
    private int[] offsetsX;
    private int[] offsetsY;
    private byte[][] pixels;
    private int[][] animations;
    private int pool = -1;
    private int poolBase;
    private int[] sequence;

    static void setPoolLimit(int pool, int limit) {
        cache[pool] = new Image[limit];
        cacheOwners[pool] = new Sprite[limit];
    }

    static void clearPool(int pool) {
        for (int i = 0; i < cache[pool].length; i++) {
            cache[pool][i] = null;
            cacheOwners[pool][i] = null;
        }
        poolNext[pool] = 0;
    }

    void load(byte[] data, int offset) {
        int paletteCount = data[offset++] & 0xff;
        colours = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            colours[p] = new int[data[offset++] & 0xff];
            for (int c = 0; c < colours[p].length; c++, offset += 4) {
                colours[p][c] = GameWorld.readInt(data, offset);
            }
        }
        int count = GameWorld.readShort(data, offset) & 0xffff;
        offset += 2;
        widths = new int[count];
        heights = new int[count];
        offsetsX = new int[count];
        offsetsY = new int[count];
        pixels = new byte[count][];
        for (int f = 0; f < count; f++) {
            widths[f] = GameWorld.readShort(data, offset) & 0xffff;
            heights[f] = GameWorld.readShort(data, offset + 2) & 0xffff;
            offsetsX[f] = GameWorld.readShort(data, offset + 4);
            offsetsY[f] = GameWorld.readShort(data, offset + 6);
            offset += 8;
            pixels[f] = new byte[widths[f] * heights[f]];
            System.arraycopy(data, offset, pixels[f], 0, pixels[f].length);
            offset += pixels[f].length;
        }
        animations = new int[GameWorld.readShort(data, offset) & 0xffff][];
        offset += 2;
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new int[data[offset++] & 0xff];
            for (int i = 0; i < animations[a].length; i++, offset += 2) {
                animations[a][i] = GameWorld.readShort(data, offset) & 0xffff;
            }
        }
        frameImages = new Image[count][paletteCount];
        frames = new Image[paletteCount][count];
    }

    /** Keeps the images this sprite builds in the given pool's cache. */
    void setPool(int pool) {
        this.pool = pool;
        poolBase = poolNext[pool];
        poolNext[pool] += widths.length * colours.length;
    }

    /** Builds frame's image in a palette into frameImages; width and height -1 take the whole frame. */
    void buildImage(int frame, int palette, int width, int height) {
        frameImages[frame][palette] = createImage(frame, palette, width, height);
    }

    /** Chooses the image that reload builds into frames[palette][frame]. */
    void setSequence(byte palette, int frame, int width, int height) {
        sequence = new int[] {palette, frame, width, height};
    }

    void reload() {
        frames[sequence[0]][sequence[1]] = createImage(sequence[1], sequence[0], sequence[2], sequence[3]);
    }

    /** Builds the images of every frame from firstFrame on in a palette, ready for releaseData. */
    void cacheFrames(int palette, int firstFrame, int width, int height) {
        for (int f = firstFrame; f < widths.length; f++) {
            frameImages[f][palette] = createImage(f, palette, width, height);
        }
    }

    /** Drops the pixel data; only images already built can be drawn afterwards. */
    void releaseData() {
        pixels = null;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= widths.length) {
            return;
        }
        Image image = image(frame);
        if (image == null) {
            return;
        }
        int ox = (flags & 1) != 0 ? -offsetsX[frame] - widths[frame] : offsetsX[frame];
        int oy = (flags & 2) != 0 ? -offsetsY[frame] - heights[frame] : offsetsY[frame];
        int transform = (flags & 1) != 0 ? ((flags & 2) != 0 ? 3 : 2) : ((flags & 2) != 0 ? 1 : 0);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + ox + dx, y + oy + dy,
                Graphics.TOP | Graphics.LEFT);
    }

    void drawAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        if (anim < 0 || anim >= animations.length || animations[anim].length == 0) {
            return;
        }
        drawFrame(g, animations[anim][frame % animations[anim].length], x, y, flags, dx, dy);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        textWidth = width(text);
        drawLine(g, text, x, y, anchor);
    }

    /**
     * Wraps text to width and draws lines firstLine.. (lines of them, -1 for all) one under the
     * other from y; anchor 2 centres the block on y. Returns the y under the last line drawn.
     */
    int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int width, int firstLine, int lines) {
        if (text == null) {
            return y;
        }
        String[] all = wrap(text, width);
        int last = lines < 0 ? all.length : Math.min(all.length, firstLine + lines);
        int lineHeight = heights[0] + lineOffset + 2;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - firstLine) * lineHeight / 2;
        }
        for (int i = firstLine; i < last; i++, y += lineHeight) {
            drawLine(g, all[i], x, y, anchor & ~Graphics.VCENTER | Graphics.TOP);
        }
        return y;
    }

    /** Lays a dialog text out at a width: the dialogs page through its lines. */
    void setText(String text, int width) {
        GameWorld.lineCount = wrap(text, width).length;
    }

    private void drawLine(Graphics g, String text, int x, int y, int anchor) {
        int w = width(text);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= heights[0] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heights[0];
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyph(text.charAt(i));
            drawFrame(g, glyph, x, y, 0, 0, 0);
            x += widths[glyph] + textOffset;
        }
    }

    private int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += widths[glyph(text.charAt(i))] + textOffset;
        }
        return w;
    }

    private int glyph(char c) {
        return c >= 32 && c - 32 < widths.length ? c - 32 : '?' - 32;
    }

    private String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < text.length() && text.charAt(end) != '\n') {
                w += widths[glyph(text.charAt(end))] + textOffset;
                if (w > width && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private Image image(int frame) {
        int p = palette >= 0 && palette < colours.length ? palette : 0;
        if (frameImages[frame][p] != null) {
            return frameImages[frame][p];
        }
        if (pixels == null) {
            return null;
        }
        int index = poolBase + frame * colours.length + p;
        if (pool >= 0 && index < cache[pool].length && cacheOwners[pool][index] == this
                && cache[pool][index] != null) {
            return cache[pool][index];
        }
        Image image = createImage(frame, p, -1, -1);
        if (pool >= 0 && index < cache[pool].length) {
            cache[pool][index] = image;
            cacheOwners[pool][index] = this;
        }
        return image;
    }

    private Image createImage(int frame, int palette, int width, int height) {
        int w = width < 0 ? widths[frame] : Math.min(width, widths[frame]);
        int h = height < 0 ? heights[frame] : Math.min(height, heights[frame]);
        if (w == 0 || h == 0) {
            return null;
        }
        int[] argb = new int[w * h];
        int[] colour = colours[palette < colours.length ? palette : 0];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = pixels[frame][row * widths[frame] + col] & 0xff;
                argb[row * w + col] = c < colour.length ? colour[c] : 0;
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }
}
