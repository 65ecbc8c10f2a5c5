/*
 * The game's shared utilities: the reader for the resource packs /1 ... /8 in the jar, the text
 * table behind getText, image loading, sound through javax.microedition.media, the sine table and
 * the random numbers. Every member is static, like the rest of the game.
 *
 * A pack is one jar resource: a little-endian 16-bit entry count n, then n + 1 little-endian 32-bit
 * offsets measured from the end of that table (entry i runs from offset i to offset i + 1), then
 * the entries' bytes. A text table entry is a 16-bit count followed by that many texts, each a
 * 16-bit length and its single-byte codes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MathUtil {

    /**
     * 2048 steps to a full turn, 4096 = 1.0; entry i is the cosine of i/2048 of a turn, as the road
     * projection and the speed needle read it. loadData fills it from pack /1.
     */
    static short[] sin = new short[2048];
    /**
     * 0 = sound off, 1 = on; playSound plays nothing while it is 0.
     */
    static int soundSetting;
    /**
     * Id of the clip playSound started last, or -1 once stopSound has run.
     */
    static int currentSound = -1;

    private static byte[] pack;
    private static int dataStart;
    private static int pos;
    private static byte[][] texts;
    private static Player[] clips;
    private static Random random = new Random();

    /**
     * Opens a pack by its resource name, closing the one open before.
     */
    static void openPack(String name) throws Exception {
        closePack();
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new Exception("no pack " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        pack = out.toByteArray();
        dataStart = 2 + 4 * (entryCount() + 1);
        pos = dataStart;
    }

    /**
     * Harmless when no pack is open.
     */
    static void closePack() {
        pack = null;
    }

    private static int entryCount() {
        return (pack[0] & 0xff) | (pack[1] & 0xff) << 8;
    }

    /**
     * Start of an entry's bytes; offset(n) is the end of the last entry.
     */
    private static int offset(int entry) {
        int at = 2 + 4 * entry;
        return dataStart + ((pack[at] & 0xff) | (pack[at + 1] & 0xff) << 8 | (pack[at + 2] & 0xff) << 16 | (pack[at + 3] & 0xff) << 24);
    }

    /**
     * Puts the cursor at the first byte of an entry; entries can be selected in any order.
     */
    static void selectEntry(int entry) {
        if (entry < 0 || entry >= entryCount()) {
            throw new ArrayIndexOutOfBoundsException("entry " + entry);
        }
        pos = offset(entry);
    }

    static void skip(int count) {
        pos += count;
    }

    /**
     * One byte, unsigned: 0..255.
     */
    static int readByte() {
        return pack[pos++] & 0xff;
    }

    /**
     * Two bytes, little-endian and signed.
     */
    static int readShort() {
        int low = pack[pos++] & 0xff;
        return low | pack[pos++] << 8;
    }

    static void readBytes(byte[] dst, int off, int len) {
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    /**
     * A fresh copy of a whole entry of the open pack.
     */
    static byte[] readEntry(int entry) {
        selectEntry(entry);
        byte[] data = new byte[offset(entry + 1) - pos];
        readBytes(data, 0, data.length);
        return data;
    }

    /**
     * Reads the whole sine table from an entry of 16-bit values; first and last are -1, the
     * table's first and last index, at its one call.
     */
    static void loadData(int entry, int first, int last) {
        selectEntry(entry);
        for (int i = 0; i < sin.length; i++) {
            sin[i] = (short) readShort();
        }
    }

    static Image loadImage(int entry) {
        byte[] data = readEntry(entry);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Makes an entry of the open pack the text table that getText reads.
     */
    static void loadBlock(int entry) {
        selectEntry(entry);
        byte[][] table = new byte[readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[readShort()];
            readBytes(table[i], 0, table[i].length);
        }
        texts = table;
    }

    /**
     * As loadBlock; sel is 0 at every call, and the whole table is loaded.
     */
    static void loadTable(int entry, int sel) {
        loadBlock(entry);
    }

    /**
     * Callers copy before changing it.
     */
    static byte[] getText(int id) {
        return texts[id];
    }

    /**
     * Closes the pack and frees its bytes; the text table and the clips stay.
     */
    static void cleanup() {
        closePack();
        System.gc();
    }

    /**
     * Run once at start: clip slots for sound ids 0 .. clipCount - 1.
     */
    static void prepare(int clipCount) {
        allocClips(clipCount);
        currentSound = -1;
    }

    static void allocClips(int count) {
        clips = new Player[count];
    }

    /**
     * Entry id of the open pack (/6) becomes sound id; a clip already loaded stays, and one the
     * device cannot play is left out.
     */
    static void loadClip(int id) {
        if (clips[id] != null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(readEntry(id)), "audio/x-wav");
            player.realize();
            clips[id] = player;
        } catch (Exception ignored) {}
    }

    static void releaseClip(int id) {
        if (clips[id] == null) {
            return;
        }
        if (currentSound == id) {
            stopSound();
        }
        clips[id].close();
        clips[id] = null;
    }

    /**
     * loops is the number of plays, 0 meaning until stopped. Plays nothing while sound is off or
     * the clip is not loaded.
     */
    static void playSound(int id, int loops) {
        stopSound();
        if (soundSetting == 0 || clips[id] == null) {
            return;
        }
        try {
            clips[id].setLoopCount(loops == 0 ? -1 : loops);
            clips[id].start();
            currentSound = id;
        } catch (Exception ignored) {}
    }

    static void stopSound() {
        if (currentSound >= 0 && clips[currentSound] != null) {
            try {
                clips[currentSound].stop();
                clips[currentSound].setMediaTime(0);
            } catch (Exception ignored) {}
        }
        currentSound = -1;
    }

    /**
     * The game replays the saved sound with playSound on resume, so pausing stops it.
     */
    static void pauseSound() {
        stopSound();
    }

    static void setSoundSetting(int setting) {
        soundSetting = setting;
        if (setting == 0) {
            stopSound();
        }
    }

    /**
     * A value in [lo, hi).
     */
    static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    /**
     * v with the given number of fraction bits, on the 12-bit scale (4096 = 1.0).
     */
    static int toFixed(int v, int bits) {
        return v << 12 - bits;
    }
}
