import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PngSpriteTest {
    static final int RED = 0xffff0000, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >> 16);
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(), 0, 4);
        c.update(data, 0, data.length);
        return (int) c.getValue();
    }

    /** One 2x2 frame, palette red and blue (stored blue, green, red), raw indices 0 1 / 1 0. */
    static byte[] block() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[6], 0, 6);
        le16(out, 1);
        out.write(2);
        out.write(2);
        le16(out, 0); // parts
        le16(out, 0); // part counts
        le16(out, 0); // group entries
        le16(out, 0); // groups
        le16(out, -30712);
        out.write(1); // palettes
        out.write(2); // colours
        out.write(new byte[] {0, 0, (byte) 255, (byte) 255, 0, 0}, 0, 6);
        le16(out, 22018);
        le16(out, 4);
        out.write(new byte[] {0, 1, 1, 0}, 0, 4);
        byte[] ihdr = {0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0};
        le32(out, crc("PLTE", new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}));
        le32(out, crc("tRNS", new byte[] {-1, -1}));
        le32(out, crc("IHDR", ihdr));
        le32(out, 0);
        le32(out, 0);
        return out.toByteArray();
    }

    @Test
    public void loadedFrameIsCachedAndDrawnStraightAndMirrored() {
        Midp.start();
        PngSprite sprite = new PngSprite();
        sprite.load(block(), 0);
        sprite.cacheImages(0, 0, -1, -1);
        assertEquals(2, sprite.frameWidth(0));

        Image target = Image.createImage(6, 3);
        sprite.drawFrame(target.getGraphics(), 0, 0, 0, 0);
        sprite.drawFrame(target.getGraphics(), 0, 3, 0, 1);
        int[] px = new int[18];
        target.getRGB(px, 0, 6, 0, 0, 6, 3);
        int[] row0 = {RED, BLUE, WHITE, BLUE, RED, WHITE};
        int[] row1 = {BLUE, RED, WHITE, RED, BLUE, WHITE};
        for (int x = 0; x < 6; x++) {
            assertEquals("row 0, x " + x, row0[x], px[x]);
            assertEquals("row 1, x " + x, row1[x], px[6 + x]);
            assertEquals("row 2, x " + x, WHITE, px[12 + x]);
        }
    }
}
