/*
 * Writes the game's resource packs /1 ... /8 in their plainest working form, in the container
 * layout MathUtil reads (see README.md). Art and sound are blank placeholders of the sizes the game
 * expects; texts are plain English; the font's glyphs are drawn from a system font.
 *
 *     java tools/PackGen.java src/main/resources
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

public class PackGen {

    static File dir;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        pack("1", sineTable(), charMap());
        pack("2", levels());
        pack("3", png(176, 40, 0), png(176, 40, 0), png(176, 40, 0), png(64, 32, 0xff000000), png(176, 206, 0xff000000),
                png(176, 77, 0xff000000));
        pack("4", texts(MENU), texts(RACE), texts(START));
        pack("5", raceSprites());
        byte[] clip = wav();
        pack("6", clip, clip, clip, clip, clip, clip, clip);
        pack("7", menuIcons(), pictures(15), pictures(4));
        pack("8", cars());
    }

    // ---- container -------------------------------------------------------------------------

    static void pack(String name, byte[]... entries) throws Exception {
        Out out = new Out();
        out.u16(entries.length);
        int offset = 0;
        for (int i = 0; i <= entries.length; i++) {
            out.u32(offset);
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
            out.writeTo(file);
        }
    }

    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out rgb(int c) {
            return u8(c >> 16).u8(c >> 8).u8(c);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    // ---- /1 ----------------------------------------------------------------------------------

    /** MathUtil.sin as the game reads it: entry i is 4096 * cos(2 pi i / 2048). */
    static byte[] sineTable() {
        Out out = new Out();
        for (int i = 0; i < 2048; i++) {
            out.u16((int) Math.round(4096 * Math.cos(2 * Math.PI * i / 2048)));
        }
        return out.toByteArray();
    }

    static final int FIRST_CHAR = 33, LAST_CHAR = 126, GLYPH_H = 10;

    /** Codes 33..126 map to glyphs 0..93; spacing: after a glyph, between lines, line height, space. */
    static byte[] charMap() {
        Out out = new Out().u16(LAST_CHAR - FIRST_CHAR + 1).u16(255).u16(1).u16(1).u16(GLYPH_H).u16(3);
        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            out.u16(c);
        }
        return out.toByteArray();
    }

    // ---- sprite blocks (PngSprite.load) ---------------------------------------------------------

    static final class Sprite {
        List<int[]> frames = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        List<int[][]> parts = new ArrayList<>();
        List<int[][]> groups = new ArrayList<>();
        int[][] palettes;

        Sprite(int[]... palettes) {
            this.palettes = palettes;
        }

        int frame(int w, int h, byte[] px) {
            frames.add(new int[] {w, h});
            pixels.add(px);
            return frames.size() - 1;
        }

        /** A frame of one colour index. */
        int fill(int w, int h, int index) {
            byte[] px = new byte[w * h];
            Arrays.fill(px, (byte) index);
            return frame(w, h, px);
        }

        int blank() {
            return frame(0, 0, new byte[0]);
        }

        /** A part of one frame standing on the point it is drawn at, centred across it. */
        int standing(int frame) {
            int[] f = frames.get(frame);
            parts.add(new int[][] {{frame, -f[0] / 2, -f[1], 0}});
            return parts.size() - 1;
        }

        /** A part of one entry per frame given, each at 0,0; no frames gives an empty part. */
        int part(int... frameIds) {
            int[][] entries = new int[frameIds.length][];
            for (int i = 0; i < frameIds.length; i++) {
                entries[i] = new int[] {frameIds[i], 0, 0, 0};
            }
            parts.add(entries);
            return parts.size() - 1;
        }

        void group(int... partIds) {
            int[][] entries = new int[partIds.length][];
            for (int i = 0; i < partIds.length; i++) {
                entries[i] = new int[] {partIds[i], 1, 0, 0, 0};
            }
            groups.add(entries);
        }

        byte[] bytes() {
            Out out = new Out();
            out.write(new byte[6], 0, 6);
            out.u16(frames.size());
            for (int[] f : frames) {
                out.u8(f[0]).u8(f[1]);
            }
            int entries = 0;
            for (int[][] p : parts) {
                entries += p.length;
            }
            out.u16(entries);
            for (int[][] p : parts) {
                for (int[] e : p) {
                    out.u8(e[0]).u8(e[1]).u8(e[2]).u8(e[3]);
                }
            }
            out.u16(parts.size());
            int first = 0;
            for (int[][] p : parts) {
                out.u8(p.length).u8(0).u16(first);
                first += p.length;
            }
            out.write(new byte[4 * parts.size()], 0, 4 * parts.size());
            entries = 0;
            for (int[][] g : groups) {
                entries += g.length;
            }
            out.u16(entries);
            for (int[][] g : groups) {
                for (int[] e : g) {
                    out.u8(e[0]).u8(e[1]).u8(e[2]).u8(e[3]).u8(e[4]);
                }
            }
            out.u16(groups.size());
            first = 0;
            for (int[][] g : groups) {
                out.u8(g.length).u8(0).u16(first);
                first += g.length;
            }
            if (frames.isEmpty()) {
                return out.toByteArray();
            }
            int colours = palettes[0].length;
            // BGRA palettes, 8-bit raw pixels
            out.u16(0x8888).u8(palettes.length).u8(colours & 0xff);
            for (int[] p : palettes) {
                for (int c : p) {
                    out.u8(c).u8(c >> 8).u8(c >> 16).u8(c >>> 24);
                }
            }
            out.u16(0x5602);
            for (byte[] px : pixels) {
                out.u16(px.length).bytes(px);
            }
            for (int[] p : palettes) {
                byte[] rgb = new byte[3 * colours];
                for (int i = 0; i < colours; i++) {
                    rgb[3 * i] = (byte) (p[i] >> 16);
                    rgb[3 * i + 1] = (byte) (p[i] >> 8);
                    rgb[3 * i + 2] = (byte) p[i];
                }
                out.u32(crc("PLTE", rgb));
            }
            for (int[] p : palettes) {
                byte[] alpha = new byte[colours];
                for (int i = 0; i < colours; i++) {
                    alpha[i] = (byte) (p[i] >>> 24);
                }
                out.u32(crc("tRNS", alpha));
            }
            for (int[] f : frames) {
                out.u32(crc("IHDR", new byte[] {0, 0, 0, (byte) f[0], 0, 0, 0, (byte) f[1], 8, 3, 0, 0, 0}));
            }
            out.write(new byte[8 * frames.size()], 0, 8 * frames.size());
            return out.toByteArray();
        }
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(), 0, 4);
        c.update(data, 0, data.length);
        return (int) c.getValue();
    }

    /** Index 0 transparent, 1 the colour given. */
    static int[] ink(int rgb) {
        return new int[] {0, 0xff000000 | rgb};
    }

    static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 9);

    /** A frame with the text drawn in colour index 1 on a transparent ground, GLYPH_H high. */
    static int glyph(Sprite s, String text) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(FONT);
        return glyph(s, text, Math.max(1, m.stringWidth(text)));
    }

    /** As glyph, in a frame w pixels wide. */
    static int glyph(Sprite s, String text, int w) {
        BufferedImage img = new BufferedImage(w, GLYPH_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(FONT);
        g.setColor(Color.WHITE);
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, GLYPH_H - 2);
        byte[] px = new byte[w * GLYPH_H];
        for (int y = 0; y < GLYPH_H; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
            }
        }
        return s.frame(w, GLYPH_H, px);
    }

    // ---- /5 and /7 ----------------------------------------------------------------------------

    /** Font 0: palettes white, yellow, grey and orange; group 0 holds one part per glyph. */
    static byte[] font() {
        Sprite s = new Sprite(ink(0xffffff), ink(0xffff40), ink(0x909090), ink(0xff9020));
        int[] parts = new int[LAST_CHAR - FIRST_CHAR + 1];
        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            parts[c - FIRST_CHAR] = s.part(glyph(s, String.valueOf((char) c)));
        }
        s.group(parts);
        return s.bytes();
    }

    /** /7 #0: 22 frames, 18 parts, groups 0..2; the cursors, markers, arrows and soft keys are plain fills. */
    static byte[] menuIcons() {
        Sprite s = new Sprite(new int[] {0, 0xffffd000, 0xffff4040, 0xff40c0ff, 0xffffffff});
        for (int f = 0; f < 22; f++) {
            switch (f) {
            case 13: s.fill(4, 12, 1); break;               // selected main-menu row
            case 14: s.fill(5, 5, 1); break;                // "new" marker, blinking with 15
            case 15: s.fill(5, 5, 2); break;
            case 16: s.fill(24, 3, 3); break;               // cursor under a picture
            case 17: s.fill(5, 5, 4); break;                // arrows of groups 1 and 2
            case 20: s.fill(9, 9, 2); break;                // soft key: back
            case 21: s.fill(9, 9, 1); break;                // soft key: select
            default: s.blank();
            }
        }
        for (int p = 0; p < 18; p++) {
            if (p == 14) {
                s.part(13);                                 // options cursor, result rows
            } else if (p == 8 || p == 9 || p == 10 || p == 11 || p == 16) {
                s.part(16);
            } else if (p == 1 || p == 15) {
                s.part(14);
            } else if (p == 2 || p == 3) {
                s.part(17);
            } else {
                s.part();
            }
        }
        s.group(1);
        s.group(2);
        s.group(3);
        return s.bytes();
    }

    /** Car or stage pictures: blank frames in two palettes. */
    static byte[] pictures(int count) {
        Sprite s = new Sprite(ink(0), ink(0));
        for (int f = 0; f < count; f++) {
            s.blank();
        }
        return s.bytes();
    }

    /** /5: font, wreck, car bodies, HUD, side sprite, instruction panel, road texture. */
    static byte[] [] raceSprites() {
        byte[] body = carBody();
        return new byte[][] {font(), wreck(), body, body, body, body, body, hud(), side(), panel(), road()};
    }

    static byte[] wreck() {
        Sprite s = new Sprite(ink(0x404040));
        s.standing(s.fill(30, 12, 1));
        return s.bytes();
    }

    /**
     * 21 parts of one plain frame each, standing on the point drawn at: 16..20 from near to far as
     * drawItem picks them by screen height, 15 the player's as drawSprite draws it.
     */
    static byte[] carBody() {
        Sprite s = new Sprite(ink(0xd02020), ink(0xd02020));
        int[] widths = {40, 32, 24, 16, 10};
        for (int p = 0; p < 21; p++) {
            int w = p >= 16 ? widths[p - 16] : 40;
            s.standing(s.fill(w, w / 2, 1));
        }
        return s.bytes();
    }

    /**
     * HUD: digits 0..9 at frames 4..13 and a colon at 14, all of fixed width; frame 1 clears the
     * timer, frame 53 is the status icon. Parts 1, 5, 6, 48 and 55 clear what the part drawn over
     * them shows next (needle, place, field size, gear, speed); 18..22 show the place, 33 + n the
     * field size, 49..54 the gear, 56 and 57 the curve signs.
     */
    static byte[] hud() {
        Sprite s = new Sprite(new int[] {0, 0xffffffff, 0xff3060c0, 0xff444455});
        for (int f = 0; f < 54; f++) {
            if (f >= 4 && f <= 13) {
                glyph(s, String.valueOf((char) ('0' + f - 4)), 6);
            } else if (f == 14) {
                glyph(s, ":", 3);
            } else if (f == 1) {
                s.fill(48, 28, 2);
            } else if (f == 53) {
                s.fill(8, 8, 1);
            } else if (f == 0) {
                s.fill(10, 11, 2);
            } else if (f == 2) {
                s.fill(18, 13, 3);
            } else if (f == 3) {
                s.fill(30, 12, 3);
            } else {
                s.blank();
            }
        }
        for (int p = 0; p < 58; p++) {
            if (p == 1) {
                s.parts.add(new int[][] {{2, -9, -9, 0}});
            } else if (p == 5 || p == 6) {
                s.parts.add(new int[][] {{0, p == 5 ? 40 : 60, 4, 0}});
            } else if (p >= 18 && p <= 22) {
                s.parts.add(new int[][] {{4 + p - 17, 42, 5, 0}});     // place 1..5
            } else if (p >= 34 && p <= 37) {
                s.parts.add(new int[][] {{4 + p - 32, 62, 5, 0}});     // field of 2..5 cars
            } else if (p == 48) {
                s.parts.add(new int[][] {{0, 0, -3, 0}});
            } else if (p >= 49 && p <= 54) {
                s.parts.add(new int[][] {{4 + p - 48, 1, -3, 0}});     // gear 1..6
            } else if (p == 55) {
                s.part(3);
            } else if (p == 56 || p == 57) {
                s.part(53);                                       // curve signs
            } else {
                s.part();
            }
        }
        return s.bytes();
    }

    /** Side sprite: parts 11..14 are the countdown 3, 2, 1, GO. */
    static byte[] side() {
        Sprite s = new Sprite(ink(0xffff40));
        String[] count = {"3", "2", "1", "GO"};
        for (int p = 0; p < 15; p++) {
            if (p >= 11) {
                s.part(glyph(s, count[p - 11]));
            } else {
                s.part();
            }
        }
        return s.bytes();
    }

    static byte[] panel() {
        Sprite s = new Sprite(ink(0));
        s.part(s.blank());
        return s.bytes();
    }

    /** Road texture: asphalt with a light edge and a centre line; one palette per level. */
    static byte[] road() {
        Sprite s = new Sprite(new int[] {0xff505050, 0xffe0e0e0}, new int[] {0xff706050, 0xffe0e0e0}, new int[] {0xff405040, 0xffe0e0e0});
        int w = 64, h = 8;
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            px[y * w] = px[y * w + 1] = 1;
            if (y < h / 2) {
                px[y * w + w - 1] = 1;
            }
        }
        s.frame(w, h, px);
        return s.bytes();
    }

    // ---- /2 and /8 ----------------------------------------------------------------------------

    static byte[][] levels() {
        byte[][] e = new byte[6][];
        for (int l = 0; l < 3; l++) {
            e[l] = e[l + 3] = level(l);
        }
        return e;
    }

    /**
     * Stage s of level l is race mode s and costs 600l + 150s coins, so level 0 stage 0 is
     * free; the opponents run at 100 + 15l percent. The goals are 90 s and 900 m (the '*' key's
     * distance, goalScore 99999, reads as 976 m), and field [3] is the track's length in metres.
     * The track has left and right curves, a hill and roadside blocks.
     */
    static byte[] level(int l) {
        Out out = new Out().u8(4);
        int[] goals = {0, 90, 900, 0};
        int[] curve = {0, 0, 0, 8, 8, 8, 0, 0, -8, -8, -8, 0, 0, 0, 6, 6, 0, -6, -6, 0};
        for (int s = 0; s < 4; s++) {
            out.u8(s).u16(goals[s]).u16(0).u16(0).u8(0).u16(600 * l + 150 * s).u16(curve.length * 1024 / 10);
            out.u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(100 + 15 * l);
            out.write(new byte[32], 0, 32);
        }
        out.u8(0).u8(4).u8(64);
        out.rgb(0x3060c0).rgb(0x80a0ff).rgb(0xffffff).rgb(0x306030).rgb(0);
        out.u16(0).u8(0).u8(0).u16(64).u16(0).u16(700);
        out.rgb(0x208020).rgb(0x30a030).u8(0).u8(0).u8(0);
        out.u16(512).u16(0);
        out.write(new byte[6], 0, 6);
        out.u8(0x23).u8(0).u8(0).u8(0).u8(255);
        out.write(new byte[15 + 6 + 6], 0, 27);
        out.u16(100).u8(0).u8(0).u8(0);
        // one roadside block, 300 wide and 400 high; no layers, command lists, patterns or objects
        out.u8(1).rgb(0xa05020).u16(300).u16(400);
        out.u16(0).u16(0).u16(0).u16(0).u8(0);
        // one track block
        int[] slope = {0, 0, 0, 0, 0, 0, 3, 6, 6, 3, 0, -3, -6, -6, -3, 0, 0, 0, 0, 0};
        out.u16(curve.length);
        for (int i = 0; i < curve.length; i++) {
            out.u16((curve[i] & 31) << 11 | (slope[i] & 31) << 6);
        }
        for (int i = 0; i < curve.length; i++) {
            // blocks on the right (kind 2) and, mirrored, on the left
            out.u16(i % 4 == 1 ? 0x2000 : i % 4 == 3 ? 0x2800 : 0);
        }
        for (int i = 0; i < curve.length; i++) {
            out.u8(0);
        }
        return out.toByteArray();
    }

    /** Five cars, entry ids 0..4; car c costs c * 300 coins, and its grip 4 + c is its traction. */
    static byte[][] cars() {
        byte[][] e = new byte[5][];
        int[] entryOfCar = {0, 4, 3, 2, 1};
        for (int c = 0; c < 5; c++) {
            Out out = new Out().u8(2 + c).u16(4 + c).u16(256).u16(0).u16(0).u16(0).u16(180 + 10 * c);
            out.u8(5);
            for (int g = 1; g <= 5; g++) {
                out.u16(g * (36 + 2 * c));
            }
            out.u8(25).u8(25).u8(10).u8(3).u8(20).u8(20).u8(0).u8(0).u8(0).u8(100);
            out.u8(4 + c).u8(4 + c).u8(6 - c).u16(c * 300);
            e[entryOfCar[c]] = out.toByteArray();
        }
        return e;
    }

    // ---- /3 and /6 ----------------------------------------------------------------------------

    static byte[] png(int w, int h, int argb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit, mono WAV. */
    static byte[] wav() {
        int n = 800;
        Out out = new Out();
        out.bytes("RIFF".getBytes()).u32(36 + n).bytes("WAVEfmt ".getBytes()).u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        out.bytes("data".getBytes()).u32(n);
        for (int i = 0; i < n; i++) {
            out.u8(128);
        }
        return out.toByteArray();
    }

    // ---- /4 -----------------------------------------------------------------------------------

    static byte[] texts(String[] table) {
        Out out = new Out().u16(table.length);
        for (String t : table) {
            byte[] b = t.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            out.u16(b.length).bytes(b);
        }
        return out.toByteArray();
    }

    static final String[] START = {"", "", "", "", "Loading"};

    static final String[] RACE = new String[34];
    static final String[] MENU = new String[158];

    static void put(String[] table, int id, String... texts) {
        for (String t : texts) {
            table[id++] = t;
        }
    }

    static {
        Arrays.fill(RACE, "");
        put(RACE, 0, "Press 5", "Resume", "Restart", "Sound: ", "Units: ", "", "Main menu", "Help", "Exit", "Off", "On",
                "Are you sure?", "No", "Yes", "", "Back", "Select",
                "5 or 2 Accelerate\n8 Brake\n4 Steer left\n6 Steer right\nLeft soft key\n  Pause menu\nStay off the\nroadside blocks",
                "TIME", "LAP", "You win!", "You lose", "Try again?", "", " m", "km/h", "mph",
                "Hold 5 to rev the engine. Release it when the light turns green.", "GOAL", "DIST",
                "Race: finish in the top three", "Time trial: beat the clock", "Distance: go the distance", "Duel: beat your rival");
        Arrays.fill(MENU, "");
        put(MENU, 0, "Press any key", "Street racing", "Quick race", "Career", "Options", "Help", "Credits", "More games",
                "Exit", "Sound: ", "Units: ");
        put(MENU, 12, "On", "Off", "Harbour circuit", "Desert circuit", "Mountain circuit");
        put(MENU, 20, "Career map", "Choose a stage", "Choose a car");
        put(MENU, 24, "Race", "Time trial", "Distance", "Duel", "Flat and fast", "Long and dusty", "Steep and narrow",
                "Time", "", "Points", "Coins", "All unlocked", "Next unlock at", "Best");
        put(MENU, 42, "Price", "Coins");
        put(MENU, 46, "km/h", "mph", " m",
                "Race on three tracks and win coins to open new stages and cars.",
                "Each track has four stages: race, time trial, distance and duel.",
                "Race: finish in the top three to win.",
                "Time trial: finish the lap before the time runs out.",
                "Distance: drive as far as the goal before the race ends.",
                "Duel: beat one rival over two laps.",
                "Keys: 5 or 2 accelerates, 8 brakes, 4 and 6 steer.",
                "The left soft key pauses the race.");
        put(MENU, 64, "Results", "1st place", "2nd place", "3rd place", "4th place", "5th place");
        put(MENU, 78, "New stages on the harbour track!", "New stages on the desert track!", "New stages on the mountain track!",
                "A new car is ready!", "Reset progress", "Locked",
                "You have won every stage. Well driven!", "All tracks and cars are yours. Race again any time.",
                "No", "Yes", "Are you sure?", "Turn sound on?");
        put(MENU, 94, "Bolt", "Comet", "Viper", "Storm", "Runner", "Speed", "Grip", "Power", "Harbour", "Desert", "Mountain");
        put(MENU, 105, "Credits", "Version ", "", "Game design", "The team", "", "Programming", "The team", "", "Art",
                "Placeholder art", "", "Sound", "Placeholder sound", "", "Thanks for playing");
    }
}
