/*
 * Generates every file the game loads into src/main/resources. These are the font and background,
 * 53 sprites, text tables, a sine table, a script table, five tunes, tilesets, nine levels, three
 * world maps and two PNGs. Each numbered file is a list of entries handed to pack, which writes
 * the offset table that readers seek by. Sprites are collected in SpriteData and serialised in one
 * pass. Levels join actor records, script bytecode, a collision map and tile layers. Values are
 * little-endian, except the text tables, the script table and the MIDI data, which use
 * DataOutputStream's big-endian order.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources: java tools/ResourceGen.java
 * Packed files: u16 entry count, u16 chunk count (1), u16 first entry of the chunk (0), then
 * count + 1 int32 absolute offsets, then each entry as one pad byte and its data. A sprite entry is
 * the format Sprite.load reads. Art is plain placeholder boxes; the font is drawn from a system font.
 */
public class ResourceGen {
    /**
     * The path is relative, so the tool has to be run from the project root.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Index 255 means no colour. The font and outline frames leave empty pixels at T, and the
     * second tile layers mark cells without an overlay tile with it.
     */
    static final int T = 255;

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        // File 1 holds the font at entry 0, which ResourcesTest loads as a Sprite, and a
        // full-screen background at entry 1.
        pack("1", font(), background(0xFF102040));
        List<byte[]> sprites = new ArrayList<>();
        for (int id = 0; id < 53; id++) {
            // File 2 is indexed by sprite id: 35 is the HUD, 33 the pieces, and every other id is
            // a placeholder box.
            sprites.add(id == 35 ? hud() : id == 33 ? pieces() : placeholder(id));
        }
        pack("2", sprites.toArray(new byte[0][]));
        pack("15", texts());
        pack("17", sine());
        pack("18", scriptTable());
        pack("19", midi(new int[] {60, 64, 67, 72, 67, 64}), midi(new int[] {57, 60, 64, 60, 62, 65}),
                midi(new int[] {50, 53, 57, 53, 55, 58}), midi(new int[] {64, 62, 60, 62, 64, 64}),
                midi(new int[] {45, 48, 52, 55, 52, 48}));
        // Only slots 3, 4, 7, 8, 11 and 12 get a tileset. pack writes the null slots with no
        // bytes, which is why entry 0 of file 16 reads back as null.
        byte[][] tilesets = new byte[13][];
        for (int i : new int[] {3, 4, 7, 8, 11, 12}) {
            tilesets[i] = tileset(i);
        }
        pack("16", tilesets);
        // Levels 0 to 8 go to files 3 to 11, and world maps 0 to 2 go to files 12 to 14, clear of
        // files 15 to 19.
        for (int level = 0; level < 9; level++) {
            pack(String.valueOf(3 + level), level(level));
        }
        for (int world = 0; world < 3; world++) {
            pack(String.valueOf(12 + world), worldMap(world));
        }
        png("logo.png", 100, 40, 0xFF204080);
        png("new.png", 16, 9, 0xFFE03020);
    }

    // ---- packing ----

    static void pack(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is three u16 fields (6 bytes) plus one int32 offset per entry and one closing
        // offset. With 3 entries it is 6 + 4 * 4 = 22 bytes, so the first entry starts at 22.
        int header = 6 + 4 * (entries.length + 1);
        le16(out, entries.length);
        le16(out, 1);
        le16(out, 0);
        int offset = header;
        for (byte[] e : entries) {
            le32(out, offset);
            // Each entry adds its pad byte plus its length, and a null adds nothing. With entries
            // of 10 bytes, null and 5 bytes, the offsets are 22, 33, 33 and 39. Equal offsets mark
            // an empty entry, and the closing offset ends the last entry.
            offset += e == null ? 0 : e.length + 1;
        }
        le32(out, offset);
        for (byte[] e : entries) {
            if (e != null) {
                // The pad byte is counted in the offsets, so it has to be written for exactly the
                // non-null entries, or every later offset misses its data.
                out.write(0);
                out.write(e);
            }
        }
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(out.toByteArray());
        }
    }

    /**
     * Writes the low byte first and drops bits above 16. A negative short such as -4 comes out as
     * 0xFC 0xFF.
     */
    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 255);
        o.write(v >> 8 & 255);
    }

    /**
     * The shift is unsigned, so the high half of a value such as 0xFF000000 keeps its top bits.
     */
    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v & 0xffff);
        le16(o, v >>> 16);
    }

    // ---- sprites ----

    static final class SpriteData {
        final List<int[]> palettes = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>(); // w, h, ox, oy
        final List<byte[]> pixels = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        /**
         * Returns the new frame's index, which the callers use to build animation sequences.
         */
        int frame(int w, int h, int ox, int oy, byte[] px) {
            frames.add(new int[] {w, h, ox, oy});
            pixels.add(px);
            return frames.size() - 1;
        }

        /** A box of colour index 0 with a border of index 1. */
        int box(int w, int h, int ox, int oy) {
            // Edge pixels get index 1 and the rest index 0, so a 3x3 box has only its centre at 0.
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
                }
            }
            return frame(w, h, ox, oy, px);
        }

        /**
         * Writes a palette count byte, then each palette as a colour count byte and int32 colours.
         * Next come a u16 frame count and each frame's four u16 fields followed by its w * h pixel
         * bytes. Last come a u16 animation count and each animation as a length byte and u16 frame
         * numbers. Single-byte counts hold at most 255.
         */
        byte[] bytes() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(palettes.size());
            for (int[] p : palettes) {
                o.write(p.length);
                for (int c : p) {
                    le32(o, c);
                }
            }
            le16(o, frames.size());
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                for (int v : f) {
                    le16(o, v);
                }
                // Pixels are written without a length, so a reader takes the size from w * h.
                o.write(pixels.get(i), 0, pixels.get(i).length);
            }
            le16(o, anims.size());
            for (int[] a : anims) {
                o.write(a.length);
                for (int v : a) {
                    le16(o, v);
                }
            }
            return o.toByteArray();
        }
    }

    /**
     * Draws characters 32 to 126 in order, so a character's frame is its code minus 32: space is
     * frame 0 and 'A' is frame 33. Each glyph is its advance width plus one column wide and ascent
     * plus descent plus one row high, which leaves room for the shadow.
     */
    static byte[] font() {
        SpriteData s = new SpriteData();
        // The three palettes share index 0 for the glyph and 1 for the shadow, in white, gold and
        // green.
        s.palettes.add(new int[] {0xFFFFFFFF, 0xFF000000});
        s.palettes.add(new int[] {0xFFFFD040, 0xFF000000});
        s.palettes.add(new int[] {0xFF80FF80, 0xFF000000});
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        int h = m.getAscent() + m.getDescent() + 1;
        for (char c = 32; c < 127; c++) {
            int w = m.charWidth(c) + 1;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // With antialiasing off, pixels are nearly all solid or empty, and the alpha test
            // above 128 sorts them.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, m.getAscent());
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean on = (img.getRGB(x, y) >>> 24) > 128;
                    // A pixel is shadow when it is off and its upper-left neighbour is on, which
                    // casts the shadow one pixel down and right.
                    boolean shadow = !on && x > 0 && y > 0 && (img.getRGB(x - 1, y - 1) >>> 24) > 128;
                    px[y * w + x] = (byte) (on ? 0 : shadow ? 1 : T);
                }
            }
            s.frame(w, h, 0, 0, px);
        }
        return s.bytes();
    }

    static byte[] background(int colour) {
        SpriteData s = new SpriteData();
        s.palettes.add(new int[] {colour, 0xFF3060A0});
        s.box(240, 320, 0, 0);
        return s.bytes();
    }

    /** Sprite 35: the gauge panel, icons, markers and cursors the screens draw. */
    static byte[] hud() {
        SpriteData s = new SpriteData();
        // The fill colour has alpha 0xC0, a partly see-through panel colour.
        s.palettes.add(new int[] {0xC0202020, 0xFFE0A040});
        s.box(200, 34, 0, 0); // 0: gauge panel
        s.box(8, 8, -4, -4); // 1
        for (int i = 0; i < 3; i++) {
            s.frame(50, 34, 0, 0, outline(50, 34)); // 2..4: panel overlays
        }
        s.box(16, 10, 0, 0); // 5: corner icon
        s.box(8, 8, -4, -4); // 6
        s.box(8, 8, -4, -4); // 7: level marker
        for (int i = 8; i < 17; i++) {
            s.box(8, 8, -4, -4);
        }
        s.box(24, 24, -12, -12); // 17: empty piece slot
        // The frame number is taken before each group is added, so the animations below can point
        // at it. Eighteen frames precede the group, so first is 18, arrow is 26 and cursor is 29.
        int first = s.frames.size();
        for (int i = 0; i < 8; i++) {
            // Odd frames are 12x12 and even frames 10x10. The origin moves by the same amount, so
            // the box stays centred.
            s.box(10 + (i & 1) * 2, 10 + (i & 1) * 2, -5 - (i & 1), -5 - (i & 1));
        }
        int arrow = s.frames.size();
        for (int i = 0; i < 3; i++) {
            s.box(8, 6 + i, -4, -3);
        }
        int cursor = s.frames.size();
        for (int i = 0; i < 3; i++) {
            s.box(10 - i * 2, 10, -5 + i, -5);
        }
        s.anims.add(seq(first, 8)); // 0: level select cursor
        // Animations 1 and 3 show frame 1 alone.
        s.anims.add(seq(1, 1));
        s.anims.add(seq(first, 2)); // 2: marker over the player
        s.anims.add(seq(1, 1));
        s.anims.add(seq(arrow, 3)); // 4: more-text arrow
        s.anims.add(seq(cursor, 3)); // 5: menu cursor
        return s.bytes();
    }

    /** Sprite 33: the pieces. */
    static byte[] pieces() {
        SpriteData s = new SpriteData();
        s.palettes.add(new int[] {0xFF40C040, 0xFFFFFFFF});
        s.palettes.add(new int[] {0xFFC04040, 0xFFFFFFFF});
        s.box(20, 20, -10, -10);
        s.box(20, 20, -10, -10);
        for (int i = 0; i < 4; i++) {
            s.anims.add(seq(i & 1, 2));
        }
        return s.bytes();
    }

    static byte[] placeholder(int id) {
        SpriteData s = new SpriteData();
        // The id sets the fill colour: id times 0x3A5F17, kept to 24 bits under full alpha. Id 1
        // gives 0xFF3A5F17 and id 2 gives 0xFF74BE2E.
        s.palettes.add(new int[] {0xFF000000 | (id * 0x3A5F17 & 0xFFFFFF), 0xFFFFFFFF});
        // The origin (-8, -16) puts the reference point at the bottom centre of the 16x16 box.
        s.box(16, 16, -8, -16);
        s.box(16, 16, -8, -16);
        // All 32 animations play frames 0 and 1, so any animation number below 32 exists.
        for (int i = 0; i < 32; i++) {
            s.anims.add(seq(0, 2));
        }
        return s.bytes();
    }

    static byte[] outline(int w, int h) {
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : T);
            }
        }
        return px;
    }

    /**
     * Builds consecutive frame numbers; seq(26, 3) is {26, 27, 28}.
     */
    static int[] seq(int first, int count) {
        int[] a = new int[count];
        for (int i = 0; i < count; i++) {
            a[i] = first + i;
        }
        return a;
    }

    // ---- tiles and levels ----

    /** Tile numbers of the tilesets: sky, ground, ground top, brick, platform, overlay grass. */
    static final int SKY = 0, GROUND = 1, TOP = 2, BRICK = 3, PLATFORM = 4, GRASS = 5, W = 40, H = 16;

    /** A tileset sprite: frame 0 is a 120x20 image of six 20x20 tiles. */
    static byte[] tileset(int id) {
        SpriteData s = new SpriteData();
        // shade lightens the first two colours per tileset; for id 3 it is 27, giving 0xFF4070DB.
        int shade = id * 9;
        s.palettes.add(new int[] {0xFF4070C0 + shade, 0xFF4878C8 + shade, 0xFF7A5030, 0xFF5A3820, 0xFF40A040,
            0xFF7A5030, 0xFF906060, 0xFF603030, 0xFFA08040, 0xFF604020, 0xFF60C060, 0x00000000});
        byte[] px = new byte[120 * 20];
        for (int tile = 0; tile < 6; tile++) {
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    boolean border = x == 0 || y == 0 || x == 19 || y == 19;
                    // Each tile uses two colours, tile * 2 inside and tile * 2 + 1 on its border,
                    // so BRICK uses 6 and 7. The lines below override this for TOP, GRASS and SKY.
                    int c = tile * 2 + (border ? 1 : 0);
                    if (tile == TOP && y < 5) {
                        c = 8 + 2;
                    }
                    if (tile == GRASS) {
                        // Grass fills the bottom five rows with colour 10 except every fourth
                        // column. Colour 11 is fully transparent, so the rest of the tile shows
                        // through.
                        c = y > 14 && (x & 3) != 0 ? 10 : 11;
                    }
                    if (tile == SKY) {
                        c = 0;
                    }
                    // Tile n takes columns n * 20 to n * 20 + 19 of the 120-pixel strip.
                    px[y * 120 + tile * 20 + x] = (byte) c;
                }
            }
        }
        s.frame(120, 20, 0, 0, px);
        return s.bytes();
    }

    /** The solid cells of a level: floor, walls at both ends, four platforms and a low wall. */
    static boolean[][] solids(int level) {
        boolean[][] solid = new boolean[H][W];
        for (int x = 0; x < W; x++) {
            // Rows 14 and 15 form the floor, so its top is at y 14 * 20 = 280.
            solid[14][x] = solid[15][x] = true;
        }
        for (int y = 0; y < H; y++) {
            solid[y][0] = solid[y][W - 1] = true;
        }
        for (int p = 0; p < 4; p++) {
            for (int i = 0; i < 4; i++) {
                // Platform p covers columns 4 + 9p to 7 + 9p of row 11; platform 3 covers 31 to
                // 34.
                solid[11][4 + p * 9 + i] = true;
            }
        }
        solid[12][19] = solid[13][19] = true;
        return solid;
    }

    static byte[][] level(int level) throws IOException {
        boolean[][] solid = solids(level);
        if (level == 5) {
            // The river: no floor under columns 14..25, crossed on a raft.
            for (int x = 14; x < 26; x++) {
                // The cleared rows 12 to 15 take the floor and the low wall at column 19 out of
                // the gap. The row 11 platforms over it stay.
                solid[12][x] = solid[13][x] = solid[14][x] = solid[15][x] = false;
            }
        }
        byte[] collision = new byte[W * H];
        byte[] layerA = new byte[W * H];
        byte[] layerB = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                // Solid cells get collision value 24 and open cells 0.
                collision[i] = (byte) (solid[y][x] ? 24 : 0);
                boolean top = solid[y][x] && (y == 0 || !solid[y - 1][x]);
                // Open cells are SKY and the end columns BRICK. Other solid cells above row 14,
                // the platforms and the low wall, are PLATFORM. Floor cells are TOP when open
                // above and GROUND otherwise, so the floor under the low wall at column 19 is
                // GROUND.
                layerA[i] = (byte) (!solid[y][x] ? SKY : x == 0 || x == W - 1 ? BRICK : y < 14 ? PLATFORM
                        : top ? TOP : GROUND);
                // Grass grows on every third open cell that rests on a solid one. The y < H - 1
                // test keeps solid[y + 1] inside the grid.
                layerB[i] = (byte) (!solid[y][x] && y < H - 1 && solid[y + 1][x] && x % 3 == 0 ? GRASS : T);
            }
        }
        // The pieces sit at x 120 and 480, two cells into platforms 0 and 2, at y 220, the top of
        // row 11.
        int p0 = 4 * 20 + 40;
        int p2 = 22 * 20 + 40;
        List<short[]> records = new ArrayList<>();
        // Each record is a list of shorts. This first one holds the x 60 that PlayTest expects
        // after a restart, and y 280, the floor top.
        records.add(new short[] {0, 1, 60, 280, 16, 30, 0});
        // This record spans the whole map, 800 by 320 pixels.
        records.add(new short[] {22, 2, 0, 0, W * 20, H * 20, 0});
        records.add(new short[] {35, 10, (short) p0, 220, 16, 16, 0});
        records.add(new short[] {35, 11, (short) p2, 220, 16, 16, 1});
        records.add(new short[] {10, 3, 560, 280, 16, 16, 0, 520, 280, 680, 280});
        // The goal stands at x (40 - 3) * 20 = 740. Its last value, 100, matches the id of the
        // level-end script.
        records.add(new short[] {28, 6, (W - 3) * 20, 280, 20, 40, 100});
        if (level == 0) {
            records.add(new short[] {35, 13, 180, 280, 16, 16, 0});
            // The last values 101, 103 and 102 in these records match the ids of the scripts that
            // each level writes.
            records.add(new short[] {20, 12, 360, 280, 20, 80, 101});
            records.add(new short[] {50, 7, 470, 280, 16, 30, 0});
        } else if (level == 1) {
            records.add(new short[] {20, 12, 360, 280, 20, 80, 103});
        } else if (level == 3) {
            records.add(new short[] {0x45, 4, 120, 280, 16, 30, 0});
            records.add(new short[] {0x45, 5, 140, 280, 16, 30, 0});
        } else if (level == 5) {
            // The raft starts at x 310 over the gap, which spans x 280 to 519. Its last value,
            // 490, is the x where RiverTest waits for it to stop.
            records.add(new short[] {89, 8, 310, 290, 60, 10, 0, 490});
        } else if (level == 8) {
            records.add(new short[] {84, 9, 570, 280, 30, 40, 3, 102});
        }
        byte[] dims = dims(W, H);
        // The entries are actor records, scripts, the collision map with its size and an empty
        // slot, then each tile layer with its size and a zeroed block. The block has one byte per
        // four cells, rounded up: (640 + 3) / 4 = 160.
        return new byte[][] {actorRecords(records), scripts(level), collision, dims, null, layerA, dims,
            new byte[(W * H + 3) / 4], layerB, dims, new byte[(W * H + 3) / 4]};
    }

    /**
     * The level scripts as GameWorld.loadScripts reads them: a count, then per script its id, a row
     * count, two unused bytes and the rows. A row is its type (1 the camera, 2 an actor by id, 3 a
     * script actor of a sprite), a pad byte, the id for types 2 and 3, a command count, then per
     * command its step, an opcode count and the opcodes with their arguments. Each command of a
     * row needs a later step than the one before it.
     */
    static byte[] scripts(int level) {
        List<byte[]> list = new ArrayList<>();
        // 100: the level end, opcode 38 with effect 3.
        list.add(script(100, row(1, 0, cmd(0, op(38, u16(3), u16(0))))));
        if (level == 0) {
            // 101: a quake and music, the camera pans and back, an actor by id animates, moves,
            // turns and fades; a script actor glides in and out; then a message.
            list.add(script(101,
                row(1, 0, cmd(0, op(104, u16(6)), op(102, u16(1), new byte[] {0})),
                    cmd(8, op(11, u16(440), u16(0))), cmd(12, op(111, new byte[] {2, 1, 0, 0}, u16(470), u16(230)))),
                row(2, 7, cmd(0, op(22, new byte[] {1})), cmd(4, op(100, u16(7), u16(520), u16(280))),
                    cmd(5, op(120, new byte[] {1})), cmd(6, op(106, new byte[] {(byte) 160}))),
                row(3, 18, cmd(0, op(21, u16(400), u16(200)), op(23, u16(1), u16(0))),
                    cmd(8, op(21, u16(560), u16(200))), cmd(9, op(24, u16(1), u16(0))))));
        } else if (level == 1) {
            // 103: opcode 114 places a sprite and calls script 104 when it ends.
            list.add(script(103, row(1, 0, cmd(0, op(114, u16(104), u16(104))), cmd(6, op(104, u16(4))))));
            list.add(script(104, row(1, 0, cmd(0, op(111, new byte[] {3, 2, 1, 0}, u16(150), u16(200))))));
        } else if (level == 8) {
            // 102: the leader's defeat returns to the about screen (phase 18).
            list.add(script(102, row(1, 0, cmd(0, op(121)))));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The script count is one byte, so a level holds at most 255 scripts.
        o.write(list.size());
        for (byte[] s : list) {
            o.write(s, 0, s.length);
        }
        return o.toByteArray();
    }

    /**
     * The same little-endian order as le16, returned as an array for cat.
     */
    static byte[] u16(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    /**
     * No argument length is written, so a reader has to know each opcode's argument size.
     */
    static byte[] op(int opcode, byte[]... args) {
        return cat(new byte[] {(byte) opcode}, cat(args));
    }

    /**
     * cmd(0, op(121)) encodes to 00 00 01 79: step 0, one opcode, opcode 121.
     */
    static byte[] cmd(int step, byte[]... ops) {
        return cat(u16(step), new byte[] {(byte) ops.length}, cat(ops));
    }

    static byte[] row(int type, int id, byte[]... cmds) {
        // row(1, 0, cmd(0, op(121))) gives 01 00 for the type and pad, no id, 01 00 for one
        // command, then the command's bytes.
        return cat(new byte[] {(byte) type, 0}, type == 1 ? new byte[0] : u16(id), u16(cmds.length), cat(cmds));
    }

    static byte[] script(int id, byte[]... rows) {
        // The id is a u16 and the row count a single byte, followed by two zero bytes; script 102
        // begins 66 00 01 00 00.
        return cat(u16(id), new byte[] {(byte) rows.length, 0, 0}, cat(rows));
    }

    /** A world map of the level select: hills under a sky, 24x16 cells. */
    static byte[][] worldMap(int world) {
        int w = 24;
        byte[] layerA = new byte[w * H];
        byte[] layerB = new byte[w * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < w; x++) {
                // The ground row is 9 plus ((x + 3 * world) % 6) / 2, which gives row 9, 10 or 11,
                // each for two columns. In world 0, column 4 gets row 11.
                int ground = 9 + (x + world * 3) % 6 / 2;
                layerA[y * w + x] = (byte) (y < ground ? SKY : y == ground ? TOP : GROUND);
                // Grass goes one row above the ground in every fourth column, shifted by the world
                // number.
                layerB[y * w + x] = (byte) (y == ground - 1 && x % 4 == world ? GRASS : T);
            }
        }
        byte[] dims = dims(w, H);
        // Each layer has the same three entries as a level's layers: tiles, size and a zeroed
        // block.
        return new byte[][] {layerA, dims, new byte[(w * H + 3) / 4], layerB, dims, new byte[(w * H + 3) / 4]};
    }

    static byte[] dims(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, w);
        le16(o, h);
        return o.toByteArray();
    }

    /**
     * Each record is written as a length byte and its u16 values, with no total count before the
     * records.
     */
    static byte[] actorRecords(List<short[]> records) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (short[] r : records) {
            o.write(r.length);
            for (short v : r) {
                le16(o, v);
            }
        }
        return o.toByteArray();
    }

    // ---- texts ----

    static final String[] TABLE0 = {
        "MAIN MENU", "NEW GAME", "CONTINUE", "LEVEL SELECT", "MORE GAMES", "TOP GAMES", "SOUND", "HELP",
        "ABOUT", "EXIT", "PRESS ANY KEY", "-", "RESUME", "RESTART LEVEL",
        "ARE YOU SURE?", "YES", "NO", "OK", "BACK", "-", "MENU", "SELECT", "ENABLE SOUND?", "ON", "OFF",
        "MORE GAMES", "CHOOSE A LEVEL", "TRY AGAIN?",
        "A PLATFORM GAME\nVERSION X.X.X\n\nA PLATFORMER FOR 240X320 PHONES.\n\nTHANKS FOR PLAYING!",
        "LEFT SOFT KEY", "-",
        "MOVE WITH 4 AND 6 OR THE ARROWS. PAUSE WITH #SK.",
        "JUMP WITH 2 OR UP. HOLD IT TO JUMP HIGHER.",
        "FIND THE PIECES HIDDEN IN EACH LEVEL. FOUR PIECES RAISE A GAUGE.",
        "WATCH YOUR HEALTH GAUGE. AT ZERO THE LEVEL IS LOST.",
        "REACH THE END OF A LEVEL TO OPEN THE NEXT ONE.",
        "-", "VISIT MORE GAMES?", "START A NEW GAME? SAVED PROGRESS WILL BE LOST.", "-",
        "THE DEEP HAS WOKEN. ITS SHADOW CREEPS OVER THE LAND. ONLY YOU CAN FOLLOW IT DOWN AND PUT IT TO REST.",
        "LEVEL", "THE SHORE", "THE CLIFFS", "THE FOREST", "THE CAVES", "THE RUINS", "THE RIVER", "THE TOWER",
        "THE DEPTHS", "THE SHADOW",
        "-", "-", "-", "-", "-",
        "# MORE PIECES TO RAISE YOUR ENERGY", "# MORE PIECES TO RAISE YOUR HEALTH",
        "ENERGY RAISED!", "HEALTH RAISED!", "-",
        "PRESS #SK TO PAUSE THE GAME.", "TIP: PRESS #SK TO PAUSE.", "TIP: JUMP ONTO PLATFORMS TO REACH PIECES.",
        "TIP: #SK OPENS THE MENU.", "TIP: THE GAME SAVES AT THE END OF EACH LEVEL.",
        "TIP: FOUR PIECES RAISE A GAUGE BY 10.", "TIP: WATCH YOUR HEALTH.", "TIP: LOOK FOR HIDDEN WAYS.",
        "-", "-", "-", "-", "-", "-", "-", "-",
        "HERO", "GUARD", "ELDER", "SHADOW", "FRIEND", "STRANGER", "VOICE", "GAME OVER", "LEVEL COMPLETE",
    };

    static byte[][] texts() throws IOException {
        // Table 0 holds the shared texts and table 1 a single dash. Tables 2 to 10 give each level
        // its texts, numbered t - 1, so table 2 welcomes level 1.
        byte[][] tables = new byte[11][];
        tables[0] = table(TABLE0);
        tables[1] = table(new String[] {"-"});
        for (int t = 2; t < 11; t++) {
            tables[t] = table(new String[] {
                "WELCOME TO LEVEL " + (t - 1) + ".", "SOMETHING MOVES AHEAD. THE GROUND SHAKES AND THE OLD GUARD"
                    + " TURNS TO WATCH YOU PASS. KEEP GOING AND FIND THE WAY OUT.", "A GIFT FOR THE ROAD.",
                "BE CAREFUL.",
            });
        }
        return tables;
    }

    /**
     * Six zero bytes come first, then a big-endian string count. writeUTF gives each string a u16
     * length and modified UTF-8 bytes.
     */
    static byte[] table(String[] strings) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[6]);
        d.writeShort(strings.length);
        for (String s : strings) {
            d.writeUTF(s);
        }
        return b.toByteArray();
    }

    // ---- tables ----

    static byte[] sine() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) {
            // There are 256 steps per full turn, each sin scaled by 256 and rounded: entry 64 is
            // 256 and entry 128 is 0.
            le32(o, (int) Math.round(Math.sin(i * 2 * Math.PI / 256) * 256));
        }
        return o.toByteArray();
    }

    static byte[] scriptTable() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The table holds a single big-endian int of 0.
        new DataOutputStream(b).writeInt(0);
        return b.toByteArray();
    }

    // ---- music ----

    /** A type 0 MIDI file playing the notes as quarter notes on a piano, then stopping. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Selects program 0 at delta 0. Each note then turns on at velocity 90 and off 96 ticks
        // later, and the end-of-track event closes the track. 96 fits in one delta byte because it
        // is below 128.
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int n : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 90});
            track.write(new byte[] {96, (byte) 0x80, (byte) n, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        // The header gives a length of 6, format 0, one track and 96 ticks per quarter note, so
        // each 96-tick note lasts a quarter.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return b.toByteArray();
    }

    static void png(String name, int w, int h, int colour) throws IOException {
        // Fills the image with one colour and writes it as a PNG under OUT.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, colour);
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }
}
