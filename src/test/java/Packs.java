/*
 * Builds a pack in memory as a 16-bit entry count, a table of 32-bit offsets and the entries back
 * to back, all little-endian, and writes it into the class path root.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Writes a pack in the layout MathUtil reads onto the test class path, under /name. */
final class Packs {
    static void write(String name, byte[][] entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.length);
        out.write(entries.length >> 8);
        int offset = 0;
        // Runs once past the last entry so the table ends with the total size: entries of 3 and 5
        // bytes give offsets 0, 3, 8.
        for (int i = 0; i <= entries.length; i++) {
            for (int b = 0; b < 32; b += 8) {
                out.write(offset >> b);
            }
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (byte[] entry : entries) {
            out.write(entry, 0, entry.length);
        }
        File root = new File(Packs.class.getResource("/").toURI());
        try (FileOutputStream file = new FileOutputStream(new File(root, name))) {
            out.writeTo(file);
        }
    }
}
