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
        Packs.write("t1", new byte[][] {bytes(1, 2, 3), bytes(0xff, 0x34, 0x12, 0xff, 0xff), bytes(7)});
        MathUtil.openPack("/t1");
        MathUtil.selectEntry(1);
        assertEquals(255, MathUtil.readByte());
        assertEquals(0x1234, MathUtil.readShort());
        assertEquals(-1, MathUtil.readShort());
        MathUtil.selectEntry(0);
        MathUtil.skip(2);
        assertEquals(3, MathUtil.readByte());
        assertArrayEquals(bytes(7), MathUtil.readEntry(2));
        assertArrayEquals(bytes(1, 2, 3), MathUtil.readEntry(0));
        MathUtil.closePack();
        MathUtil.closePack();
    }

    @Test
    public void openingAnotherPackClosesTheOneOpen() throws Exception {
        Packs.write("t2", new byte[][] {bytes(10)});
        Packs.write("t3", new byte[][] {bytes(20), bytes(30)});
        MathUtil.openPack("/t2");
        MathUtil.openPack("/t3");
        MathUtil.selectEntry(1);
        assertEquals(30, MathUtil.readByte());
        MathUtil.selectEntry(0);
        assertEquals(20, MathUtil.readByte());
        MathUtil.closePack();
    }

    @Test
    public void textsComeFromTheTableLoadedLastAndAMissingIdIsEmpty() throws Exception {
        Packs.write("t4", new byte[][] {bytes(1, 0, 2, 0, 'h', 'i'), bytes(2, 0, 0, 0, 1, 0, 'x')});
        MathUtil.openPack("/t4");
        MathUtil.loadTable(0, -1);
        assertArrayEquals("hi".getBytes(), MathUtil.getText(0));
        MathUtil.loadBlock(1);
        assertArrayEquals("x".getBytes(), MathUtil.getText(1));
        assertEquals(0, MathUtil.getText(2).length);
        MathUtil.closePack();
    }

    /** A short silent 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int n = 800;
        byte[] b = new byte[44 + n];
        byte[] head = bytes('R', 'I', 'F', 'F', 36 + n, n >> 8, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', n, n >> 8, 0, 0);
        System.arraycopy(head, 0, b, 0, 44);
        java.util.Arrays.fill(b, 44, b.length, (byte) 128);
        return b;
    }

    @Test
    public void soundOffPlaysNothingAndAClipTheDeviceRefusesIsSkipped() throws Exception {
        Packs.write("t5", new byte[][] {wav()});
        MathUtil.prepare(7);
        MathUtil.openPack("/t5");
        MathUtil.loadClip(0);
        MathUtil.closePack();
        MathUtil.setSoundSetting(0);
        MathUtil.playSound(0, 1);
        assertEquals(-1, MathUtil.currentSound);
        MathUtil.setSoundSetting(1);
        MathUtil.playSound(0, 0);
        MathUtil.stopSound();
        assertEquals(-1, MathUtil.currentSound);
        MathUtil.releaseClip(0);
    }
}
