/*
 * Checks the pack reader and text tables on small packs that Packs.write builds and openPack then
 * loads as resources "/t1" and "/t4".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void entriesAreReadInAnyOrderWithUnsignedBytesAndSignedShorts() throws Exception {
        // Entry 1 holds one unsigned byte 0xff, the little-endian short 0x34 0x12 = 0x1234, and
        // 0xff 0xff, which reads back signed as -1.
        Packs.write("t1", new byte[][] {bytes(1, 2, 3), bytes(0xff, 0x34, 0x12, 0xff, 0xff), bytes(7)});
        MathUtil.openPack("/t1");
        MathUtil.selectEntry(1);
        assertEquals(255, MathUtil.readByte());
        assertEquals(0x1234, MathUtil.readShort());
        assertEquals(-1, MathUtil.readShort());
        MathUtil.selectEntry(0);
        MathUtil.skip(2);
        assertEquals(3, MathUtil.readByte());
        // Reading entry 2 before entry 0 shows that entries can be read in any order.
        assertArrayEquals(bytes(7), MathUtil.readEntry(2));
        assertArrayEquals(bytes(1, 2, 3), MathUtil.readEntry(0));
        MathUtil.closePack();
        // The second closePack has no pack left to close and must not throw.
        MathUtil.closePack();
    }

    @Test
    public void textsComeFromTheTableLoadedLast() throws Exception {
        // Entry 0 holds one text, length 2, "hi". Entry 1 holds two texts, one empty and then "x",
        // so getText(1) only works once entry 1 is the loaded table.
        Packs.write("t4", new byte[][] {bytes(1, 0, 2, 0, 'h', 'i'), bytes(2, 0, 0, 0, 1, 0, 'x')});
        MathUtil.openPack("/t4");
        MathUtil.loadTable(0, 0);
        assertArrayEquals("hi".getBytes(), MathUtil.getText(0));
        MathUtil.loadBlock(1);
        assertArrayEquals("x".getBytes(), MathUtil.getText(1));
        MathUtil.closePack();
    }
}
