/*
 * Checks PngSprite against sprite blocks that sprite() builds byte by byte, in the layout
 * PackGen's Sprite.bytes also writes: loading, caching, drawing a frame straight and turned over,
 * and composite bounds. draw() renders frame 0 into a fresh 2x2 image and reads its pixels back as
 * ARGB for comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PngSpriteTest {
    static final int RED = 0xffff0000, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /**
     * Little-endian writers; ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each
     * shift selects the next byte.
     */
    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >> 16);
    }

    /**
     * PNG chunk checksum: CRC-32 over the four type bytes and then the data, its 32 bits kept in
     * an int.
     */
    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(), 0, 4);
        c.update(data, 0, data.length);
        return (int) c.getValue();
    }

    /**
     * 2x2 frames with raw indices 0 1 / 1 0; palette 0 is red and blue, palette 1 green and white
     * (stored blue, green, red). The part entries, four bytes each, make up part 0.
     */
    static byte[] sprite(int frames, int palettes, byte[] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[6], 0, 6);
        le16(out, frames);
        for (int f = 0; f < frames; f++) {
            out.write(2);
            out.write(2);
        }
        le16(out, parts.length / 4);
        out.write(parts, 0, parts.length);
        // When there are entries, a single part holds all of them from entry 0, followed by four
        // zero bytes.
        le16(out, parts.length > 0 ? 1 : 0); // part counts
        if (parts.length > 0) {
            out.write(parts.length / 4);
            out.write(0);
            le16(out, 0);
            le32(out, 0);
        }
        le16(out, 0); // group entries
        le16(out, 0); // groups
        le16(out, -30712);
        out.write(palettes);
        out.write(2); // colours
        byte[][] rgb = {{(byte) 255, 0, 0, 0, 0, (byte) 255}, {0, (byte) 255, 0, (byte) 255, (byte) 255, (byte) 255}};
        for (int p = 0; p < palettes; p++) {
            // The PLTE checksums below are taken over the rgb rows in their red-first order, not
            // this reversed one.
            out.write(new byte[] {rgb[p][2], rgb[p][1], rgb[p][0], rgb[p][5], rgb[p][4], rgb[p][3]}, 0, 6);
        }
        le16(out, 22018);
        for (int f = 0; f < frames; f++) {
            le16(out, 4);
            out.write(new byte[] {0, 1, 1, 0}, 0, 4);
        }
        for (int p = 0; p < palettes; p++) {
            le32(out, crc("PLTE", rgb[p]));
        }
        for (int p = 0; p < palettes; p++) {
            le32(out, crc("tRNS", new byte[] {-1, -1}));
        }
        for (int f = 0; f < frames; f++) {
            // IHDR data for a 2x2 image with bit depth 8 and colour type 3 (palette indices).
            le32(out, crc("IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0}));
        }
        out.write(new byte[8 * frames], 0, 8 * frames);
        return out.toByteArray();
    }

    /** Draws frame 0 with flags at (0, 0) of a 2x2 image and returns its pixels. */
    static int[] draw(PngSprite sprite, int flags) {
        // A mutable MIDP image starts all white, which is why untouched pixels read back as WHITE.
        Image target = Image.createImage(2, 2);
        sprite.drawFrame(target.getGraphics(), 0, 0, 0, flags);
        int[] px = new int[4];
        target.getRGB(px, 0, 2, 0, 0, 2, 2);
        return px;
    }

    @Test
    public void loadedFrameIsCachedAndDrawnStraightAndMirrored() {
        Midp.start();
        PngSprite sprite = new PngSprite();
        sprite.load(sprite(1, 1, new byte[0]), 0);
        sprite.cacheImages(0, 0, -1, -1);
        assertEquals(2, sprite.frameWidth(0));

        Image target = Image.createImage(6, 3);
        sprite.drawFrame(target.getGraphics(), 0, 0, 0, 0);
        sprite.drawFrame(target.getGraphics(), 0, 3, 0, 1);
        int[] px = new int[18];
        target.getRGB(px, 0, 6, 0, 0, 6, 3);
        // Straight at x 0 the stored 0 1 / 1 0 reads red, blue / blue, red; flag 1 at x 3 mirrors
        // each row; columns 2 and 5 and row 2 stay white.
        int[] row0 = {RED, BLUE, WHITE, BLUE, RED, WHITE};
        int[] row1 = {BLUE, RED, WHITE, RED, BLUE, WHITE};
        for (int x = 0; x < 6; x++) {
            assertEquals("row 0, x " + x, row0[x], px[x]);
            assertEquals("row 1, x " + x, row1[x], px[6 + x]);
            assertEquals("row 2, x " + x, WHITE, px[12 + x]);
        }
    }

    @Test
    public void aPartialFrameRangeIsCachedForEveryOrientationAndCopiedWhole() {
        Midp.start();
        PngSprite plain = new PngSprite();
        plain.load(sprite(2, 1, new byte[0]), 0);
        plain.cacheImages(0, 0, 0, -1);
        // Mirroring 0 1 / 1 0 swaps each row, so the pixels read blue, red / red, blue.
        assertArrayEquals(new int[] {BLUE, RED, RED, BLUE}, draw(plain, 1));

        // Part 0 shows frame 0 turned over both ways, so caching frame 0 builds orientation 3.
        PngSprite parts = new PngSprite();
        parts.load(sprite(2, 2, new byte[] {0, 0, 0, 3}), 0);
        parts.cacheImages(0, 0, 0, -1);
        parts.cacheImages(1, 0, 0, 0);
        parts.paletteIndex = 1;
        // Turning 0 1 / 1 0 over both ways leaves it unchanged, so the expected pixels are indices
        // 0, 1, 1, 0 shown in red and blue.
        assertArrayEquals(new int[] {RED, BLUE, BLUE, RED}, draw(parts, 3));
    }

    @Test
    public void theBoundsOfACompositeTakeInAPartLeftOfAndAboveTheFirst() {
        PngSprite sprite = new PngSprite();
        sprite.load(sprite(2, 1, new byte[] {0, 0, 0, 0, 1, -4, -4, 0}), 0);
        int[] bounds = new int[4];
        sprite.compositeBounds(bounds, 0, 0, 0, 0, 0, 0);
        // Frame 0 at (0, 0) spans 0..2 and frame 1 at (-4, -4) spans -4..-2, so the union is -4..2
        // on each axis, scaled by 256 in the result.
        assertArrayEquals(new int[] {-4 << 8, -4 << 8, 2 << 8, 2 << 8}, bounds);
    }
}
