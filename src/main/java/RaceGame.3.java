/*
 * Loads one level record from resource /2 into static tables (track segments, colors, layers,
 * animations, entities, objects, racer slots) and builds 85 mirrored, width-scaled strip images,
 * each encoded as an in-memory indexed PNG. loadLevel must run before loadTileImages, which reads
 * heightTable, columnCount and the highlight and shadow colors it sets, then sets heightTable to
 * null. Image building runs loadPaletteBytes, then decodeImagePairs, then buildImages. For each
 * width, buildImages blends a palette, samples one source row into pngData with scaleRow, and
 * passes both to createPngImage. The PNG writer keeps its state in the shared pngBuffer, pngPos
 * and chunkStart, so its calls must not interleave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RaceGame extends Canvas implements Runnable {
    static int[][] routes;
    static int levelCount = 3;
    static int[][] waypoints;
    static int level = 1;
    static int[][] checkpoints;
    static boolean running;
    static boolean paused = false;
    /**
     * Byte 1 selects which sprite palette loadPaletteBytes copies.
     */
    static byte[] configBytes;
    static int gameMode;
    static PngSprite[] sprites;
    /**
     * These four arrays are sized 6 + layer count by loadLevel, and loadSpriteSheet puts layer k
     * in slot 6 + k.
     */
    static byte[][] decompressedRows;
    static Image[][] frameCaches;
    static int[] frameSizes;
    static int[] assetIds;
    /**
     * Index 4 is the divisor for source-row selection, 5 the width at or below which the shadow
     * blend starts, and 6 the width at or above which the highlight blend starts; loadTileImages
     * sets the array to null once the images exist.
     */
    static int[] heightTable;
    static int leftBound;
    static int rightBound;
    static int colorBackground;
    static int colorForeground;
    static int colorHighlight;
    static int colorShadow;
    static int colorAccent;
    static int rank;
    /**
     * Row 1 is set to the same array as row 0 by buildImages, so both rows share the same 85
     * images.
     */
    static Image[][] fontImages;
    static int paletteColor;
    static int altColor;
    static int speedStep;
    static int highlightTimer;
    static byte columnCount;
    /**
     * Each image's width divided by columnCount, computed in loadTileImages.
     */
    static short[] glyphWidths;
    static int columnStep;
    static int columnOffset;
    static int activeColumns;
    static int columnMask;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentLengths;
    /**
     * -1 when the stored byte is 255.
     */
    static int markerIndex;
    static int racerCount;
    static int animCount;
    static byte[] animFrameCounts;
    static short[][][] animFrames;
    static short[][] animDelays;
    static int entityCount;
    static int[] entityIds;
    static int[][] entityPalettes;
    static byte[] entityTypes;
    static short[][] layerSprites;
    static short[][] layerOverlays;
    static int[] distances;
    static int[] angles;
    static int objectCount;
    static byte[] objectTypes;
    static short[] objectValues;
    static short[] segmentValues;
    static byte[] segmentTypes;
    static int distanceLimit;
    static int stripeCount;
    static int[] stripeColors;
    static short[] stripeStarts;
    static short[] stripeEnds;
    static int[] shieldAssetIds;
    static int[] shieldSizes;
    static int[] shieldParams;
    /**
     * One 4096-byte scratch buffer reused for every PNG; it is allocated once and never grows, so
     * each whole encoded image must fit in it.
     */
    static byte[] pngBuffer;
    static byte[] pngData;
    static int pngPos;
    /**
     * Offset of the current chunk's type field, where the chunk CRC starts.
     */
    static int chunkStart;
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] CHUNK_IHDR = {73, 72, 68, 82};
    protected static final byte[] CHUNK_PLTE = {80, 76, 84, 69};
    protected static final byte[] CHUNK_TRNS = {116, 82, 78, 83};
    protected static final byte[] CHUNK_IDAT = {73, 68, 65, 84};
    protected static final byte[] IHDR_TAIL;
    protected static final byte[] PNG_END;
    /**
     * Standard CRC-32 lookup table, built on first use by initCrcTable.
     */
    public static int[] crcTable;
    /**
     * Indexed by sprite id.
     */
    static boolean[] dirtySprites;

    /**
     * Reads the level entry from /2 in a fixed byte order, so every read, including the discarded
     * ones, keeps later fields aligned. Any exception ends loading silently and leaves later
     * fields at their previous values.
     */
    private static void loadLevel(int key, int mode) {
        // Mode 2 entries follow the levelCount entries of the other mode.
        if (mode == 2) {
            key += levelCount;
        }
        try {
            DataBuffer.open("/2");
            DataBuffer.selectEntry(key);
            int entryCount = DataBuffer.readByte();
            // The header is entryCount records of 51 bytes after the count byte; this reads byte 8
            // of the record for this mode.
            DataBuffer.skip(51 * mode + 7);
            int skippedBlocks = DataBuffer.readByte();
            // Together with the first skip, this always lands at 51 * entryCount + 1. Example:
            // entryCount 3, mode 1: skip 58, read one byte (now at 60), skip 94, ending at 154 =
            // 51 * 3 + 1.
            DataBuffer.skip(51 * (entryCount - mode - 1) + 43);
            heightTable = new int[7];
            heightTable[0] = DataBuffer.readByte();
            leftBound = DataBuffer.readByte();
            rightBound = DataBuffer.readByte();
            colorBackground = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            colorForeground = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            colorHighlight = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            colorShadow = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            colorAccent = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            rank = DataBuffer.readShort();
            heightTable[2] = DataBuffer.readByte();
            heightTable[3] = DataBuffer.readByte();
            heightTable[4] = DataBuffer.readShort();
            heightTable[5] = DataBuffer.readShort();
            heightTable[6] = DataBuffer.readShort();
            paletteColor = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            altColor = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            speedStep = DataBuffer.readShort();
            highlightTimer = DataBuffer.readShort();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            // high nibble: number of columns, low nibble: mask of active columns
            byte columnBits = (byte) DataBuffer.readByte();
            // Bits 4 to 6 give the column count, and bits 0 to 3 give the active-column mask.
            columnCount = (byte) ((columnBits & 0x70) >> 4);
            columnMask = (byte) (columnBits & 0xF);
            columnStep = speedStep * 2 / columnCount;
            // The offset centers the columns around zero. Example: speedStep 30, 3 columns gives
            // step 20 and offset -30 + 10 = -20, so the columns sit at -20, 0 and 20.
            columnOffset = -(columnStep * columnCount) / 2 + columnStep / 2;
            activeColumns = 0;
            // Counts only mask bits below columnCount. Example: mask 0101 with 3 columns gives 2.
            for (int k = 0; k < columnCount; ++k) {
                if ((columnMask >> k & 1) == 1) {
                    ++activeColumns;
                }
            }
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            markerIndex = DataBuffer.readByte();
            if (markerIndex == 255) {
                markerIndex = -1;
            }
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readShort();
            DataBuffer.readShort();
            DataBuffer.readShort();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            distanceLimit = DataBuffer.readShort();
            DataBuffer.readByte();
            DataBuffer.readByte();
            DataBuffer.readByte();
            // Each stripe is a color followed by a start short and an end short.
            stripeCount = DataBuffer.readByte();
            if (stripeCount != 0) {
                stripeColors = new int[stripeCount];
                stripeStarts = new short[stripeCount];
                stripeEnds = new short[stripeCount];
                for (int k = 0; k < stripeCount; ++k) {
                    stripeColors[k] = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
                    stripeStarts[k] = (short) DataBuffer.readShort();
                    stripeEnds[k] = (short) DataBuffer.readShort();
                }
            } else {
                stripeColors = null;
                stripeStarts = null;
                stripeEnds = null;
            }
            int layerCount = DataBuffer.readShort();
            distances = new int[layerCount];
            angles = new int[layerCount];
            layerSprites = new short[layerCount][];
            layerOverlays = new short[layerCount][];
            if (layerCount > 0) {
                for (int k1 = 0; k1 < layerCount; ++k1) {
                    int n1 = DataBuffer.readByte();
                    // 255 means an absent id, so it becomes -1.
                    if (n1 == 255) n1 = -1;
                    int n2 = DataBuffer.readByte();
                    if (n2 == 255) n2 = -1;
                    int n3 = DataBuffer.readByte();
                    if (n3 == 255) n3 = -1;
                    int n4 = DataBuffer.readByte();
                    if (n4 == 255) n4 = -1;
                    // A sprite pair or overlay is stored only when both of its ids are present;
                    // otherwise that entry stays null, and loadSpriteSheet skips null entries.
                    if (n1 >= 0 && n2 >= 0) {
                        layerSprites[k1] = new short[2];
                        layerSprites[k1][0] = (short) n1;
                        layerSprites[k1][1] = (short) n2;
                    }
                    if (n3 >= 0 && n4 >= 0) {
                        layerOverlays[k1] = new short[3];
                        layerOverlays[k1][0] = (short) n3;
                        layerOverlays[k1][1] = (short) n4;
                        layerOverlays[k1][2] = (short) 0;
                    }
                    distances[k1] = DataBuffer.readShort();
                    angles[k1] = DataBuffer.readShort();
                }
            }
            animCount = DataBuffer.readShort();
            if (animCount > 0) {
                animFrameCounts = new byte[animCount];
                animFrames = new short[animCount][][];
                animDelays = new short[animCount][];
                for (int k1 = 0; k1 < animCount; ++k1) {
                    int delayCount;
                    if ((delayCount = DataBuffer.readByte()) > 0) {
                        // Delays are stored as delayCount pairs of shorts.
                        animDelays[k1] = new short[delayCount * 2];
                        for (int k2 = 0; k2 < animDelays[k1].length; ++k2) animDelays[k1][k2] = (short) DataBuffer.readShort();
                    }
                    animFrameCounts[k1] = (byte) DataBuffer.readByte();
                    animFrames[k1] = new short[animFrameCounts[k1]][];
                    for (int k3 = 0; k3 < animFrameCounts[k1]; ++k3) {
                        byte by2 = (byte) DataBuffer.readByte();
                        // Frame kind 0 carries three byte arguments, kinds 1 and 3 four shorts,
                        // and kind 2 six shorts. Any other kind reads nothing and leaves that
                        // frame null.
                        if (by2 == (byte) 0) {
                            animFrames[k1][k3] = new short[4];
                            animFrames[k1][k3][0] = (short) by2;
                            animFrames[k1][k3][1] = (short) DataBuffer.readByte();
                            animFrames[k1][k3][2] = (short) DataBuffer.readByte();
                            animFrames[k1][k3][3] = (short) DataBuffer.readByte();
                            continue;
                        }
                        if (by2 != (byte) 1 && by2 != (byte) 3) {
                            if (by2 == (byte) 2) {
                                animFrames[k1][k3] = new short[7];
                                animFrames[k1][k3][0] = (short) by2;
                                animFrames[k1][k3][1] = (short) DataBuffer.readShort();
                                animFrames[k1][k3][2] = (short) DataBuffer.readShort();
                                animFrames[k1][k3][3] = (short) DataBuffer.readShort();
                                animFrames[k1][k3][4] = (short) DataBuffer.readShort();
                                animFrames[k1][k3][5] = (short) DataBuffer.readShort();
                                animFrames[k1][k3][6] = (short) DataBuffer.readShort();
                            }
                            continue;
                        }
                        animFrames[k1][k3] = new short[5];
                        animFrames[k1][k3][0] = (short) by2;
                        animFrames[k1][k3][1] = (short) DataBuffer.readShort();
                        animFrames[k1][k3][2] = (short) DataBuffer.readShort();
                        animFrames[k1][k3][3] = (short) DataBuffer.readShort();
                        animFrames[k1][k3][4] = (short) DataBuffer.readShort();
                    }
                }
            }
            entityCount = DataBuffer.readShort();
            if (entityCount > 0) {
                entityIds = new int[entityCount];
                entityTypes = new byte[entityCount];
                entityPalettes = new int[entityCount][2];
                for (int k = 0; k < entityCount; ++k) {
                    entityIds[k] = DataBuffer.readShort();
                    entityTypes[k] = (byte) DataBuffer.readByte();
                    for (int j = 0; j < 2; ++j) entityPalettes[k][j] = 0xFF000000 | DataBuffer.readByte() << 16 | (DataBuffer.readByte() & 0xFF) << 8 | DataBuffer.readByte() & 0xFF;
                }
            }
            objectCount = DataBuffer.readShort();
            if (objectCount > 0) {
                objectTypes = new byte[objectCount];
                objectValues = new short[objectCount];
                for (int k = 0; k < objectCount; ++k) {
                    objectTypes[k] = (byte) DataBuffer.readByte();
                    objectValues[k] = (short) DataBuffer.readShort();
                }
            }
            // This checks the static gameMode, not the mode parameter.
            racerCount = gameMode == 3 ? 1 : 4;
            // One more slot is allocated than is filled, and the extra slot stays all zeros.
            Engine.racerSlots = new int[racerCount + 1][];
            for (int k = 0; k < racerCount + 1; ++k) Engine.racerSlots[k] = new int[3];
            for (int k = 0; k < racerCount; ++k) {
                int[] arrn = Engine.racerSlots[k];
                int n5 = 1;
                // Slots 0 to 2 get 30 and slot 3 gets 20, scaled by Engine.scale / 128. Example:
                // scale 256 gives 60 and 40. Field 0 copies field 1, and field 2 holds the racer's
                // index.
                int n6 = k < 3 ? 30 : 20;
                arrn[n5] = n6 * Engine.scale >> 7;
                Engine.racerSlots[k][0] = Engine.racerSlots[k][1];
                Engine.racerSlots[k][2] = k;
            }
            DataBuffer.readByte();
            // skip the segment blocks that belong to the other tracks
            for (int k = 0; k < skippedBlocks; ++k) {
                segmentCount = DataBuffer.readShort();
                DataBuffer.skip(segmentCount * 5);
            }
            segmentCount = DataBuffer.readShort();
            segmentCurves = new int[segmentCount];
            segmentSlopes = new int[segmentCount];
            segmentLengths = new byte[segmentCount];
            for (int k = 0; k < segmentCount; ++k) {
                // packed: 5-bit signed curve, 5-bit signed slope, 6-bit length
                int packed = DataBuffer.readShort();
                int n7;
                // Values above 15 are sign-extended from 5 bits. Example: 30 becomes -2, and (-2
                // << 11) / 360 = -4096 / 360 = -11, because integer division truncates toward
                // zero.
                if ((n7 = packed >> 11 & 31) > 15) n7 -= 32;
                segmentCurves[k] = (n7 << 11) / 360;
                int n8;
                if ((n8 = packed >> 6 & 31) > 15) n8 -= 32;
                segmentSlopes[k] = (n8 << 11) / 360;
                segmentLengths[k] = (byte) (packed & 63);
            }
            segmentValues = new short[segmentCount];
            for (int k = 0; k < segmentCount; ++k) {
                short value = (short) DataBuffer.readShort();
                segmentValues[k] = value;
            }
            segmentTypes = new byte[segmentCount];
            for (int k = 0; k < segmentCount; ++k) {
                segmentTypes[k] = (byte) DataBuffer.readByte();
            }
            // The first six slots come before the per-layer slots used by loadSpriteSheet.
            frameCaches = new Image[6 + layerCount][];
            frameSizes = new int[6 + layerCount];
            assetIds = new int[6 + layerCount];
            decompressedRows = new byte[6 + layerCount][];
            shieldAssetIds = new int[4];
            shieldAssetIds[0] = 280;
            shieldAssetIds[1] = 280;
            shieldAssetIds[2] = 260;
            shieldAssetIds[3] = 250;
            shieldSizes = new int[4];
            shieldSizes[0] = 200;
            shieldSizes[1] = 200;
            shieldSizes[2] = 120;
            shieldSizes[3] = 115;
            shieldParams = new int[4];
            shieldParams[0] = 0;
            shieldParams[1] = 0;
            shieldParams[2] = 10;
            shieldParams[3] = 20;
            DataBuffer.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * With loadB set, each layer's sprite is loaded into slot 6 + k, and then every overlay sprite
     * that still holds frames has its decoded data released. Without loadB, the sprite and overlay
     * ids are only flagged in dirtySprites.
     */
    private static void loadSpriteSheet(boolean loadB) {
        for (int k = 0; k < layerSprites.length; ++k) {
            if (layerSprites[k] == null) continue;
            short spriteId = layerSprites[k][0];
            if (loadB) {
                loadLayerSprite(6 + k, spriteId, 5);
            } else markDirty(spriteId);
            short overlayId;
            // Overlays are marked dirty only when loadB is false and the id is not negative.
            if (layerOverlays[k] == null || (overlayId = layerOverlays[k][0]) < 0 || loadB) continue;
            markDirty(overlayId);
        }
        if (loadB) {
            for (int k = 0; k < layerSprites.length; ++k) {
                if (layerOverlays[k] == null) continue;
                PngSprite bsp = sprites[layerOverlays[k][0]];
                if (bsp.frames == null) continue;
                // The frame, palette and data references are cleared so that their memory can be
                // reclaimed.
                bsp.reset(0, 0, -1, -1);
                bsp.palettes = null;
                bsp.frames = null;
                bsp.frameData = null;
            }
        }
    }

    private static void loadTileImages() throws Exception {
        // 85 slots match buildImages, which covers widths 22, 30, ... 694, stepping by 8 up to the
        // limit 700.
        fontImages = new Image[2][0x55];
        byte[][] cachedBlocks = new byte[2][];
        byte[][] sourceBlocks = new byte[2][];
        // Both entries share one array; decodeImagePairs writes separate outputs, and buildImages
        // reads only entry 0. If loading failed, the null here makes the next call throw.
        sourceBlocks[0] = sourceBlocks[1] = loadPaletteBytes();
        decodeImagePairs(cachedBlocks, sourceBlocks);
        buildImages(cachedBlocks, fontImages, 700, 22, 1, colorHighlight, colorShadow, heightTable[6], heightTable[5], heightTable[4]);
        glyphWidths = new short[0x55];
        // Requires columnCount from loadLevel, and integer division drops any remainder.
        for (int k = 0; k < 0x55; ++k) if (fontImages[0][k] != null) glyphWidths[k] = (short) (fontImages[0][k].getWidth() / columnCount);
        sourceBlocks[1] = null;
        sourceBlocks[0] = null;
        cachedBlocks[1] = null;
        cachedBlocks[0] = null;
        // After this, heightTable cannot be used until loadLevel runs again.
        heightTable = null;
    }

    // Doubles each image horizontally: left half is the source, right half its mirror.
    private static void decodeImagePairs(byte[][] arrby, byte[][] arrby2) {
        for (int i = 0; i < 2; ++i) {
            int n = arrby2[i][0] & 255;
            int n2 = arrby2[i][1] & 255;
            int doubled = n * 2;
            arrby[i] = new byte[768 + 2 + doubled * n2];
            arrby[i][0] = (byte) doubled;
            arrby[i][1] = (byte) n2;
            System.arraycopy(arrby2[i], 2, arrby[i], 2, 768);
            int n3 = 768 + 2;
            int n4 = 768 + 2;
            int n5 = 0;
            while (n5 < n2) {
                // The first pass puts each source row into the left half of a row twice as wide.
                System.arraycopy(arrby2[i], n3, arrby[i], n4, n);
                n3 += n;
                n4 += doubled;
                ++n5;
            }
            n3 = 768 + 2;
            n4 = 768 + 2 + doubled - 1;
            n5 = 0;
            while (n5 < n2) {
                // The second pass reads the left half forward while writing backward from the
                // row's last byte.
                int n6 = doubled >> 1;
                while (n6 != 0) {
                    arrby[i][n4--] = arrby[i][n3++];
                    --n6;
                }
                // After writing half a row, n4 sits one byte before the middle; adding 1.5 rows
                // moves it to the last byte of the next row, while n3 moves to that row's start.
                n4 += doubled + (doubled >> 1);
                n3 += doubled >> 1;
                ++n5;
            }
        }
    }

    private static void writeBytes(byte[] data) {
        System.arraycopy(data, 0, pngBuffer, pngPos, data.length);
        pngPos += data.length;
    }

    private static void writeInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte) (value & 0xff);
    }

    /**
     * The CRC must cover the type and data but not the length, so chunkStart marks the type field.
     */
    private static void beginChunk(byte[] type, int length) {
        writeInt(length);
        chunkStart = pngPos;
        writeBytes(type);
    }

    /**
     * Table-driven CRC-32 with inversion before and after, so passing 0 starts a new checksum.
     */
    private static int crc32(byte[] data, int offset, int length, int crc) {
        int value = ~crc;
        while (length-- != 0) {
            value = crcTable[(value ^ data[offset++]) & 0xff] ^ (value >>> 8);
        }
        return ~value;
    }

    /**
     * Returns false when the table already exists; createPngImage ignores the result.
     */
    private static boolean initCrcTable() {
        if (crcTable != null) {
            return false;
        }
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int bit = 8; bit > 0; bit--) {
                c = (c & 1) == 1 ? c >>> 1 ^ 0xedb88320 : c >>> 1;
            }
            crcTable[n] = c;
        }
        return true;
    }

    /**
     * Adler-32 as used in zlib, with s1 in the low 16 bits and s2 in the high 16 bits. Starting
     * from 1 gives s1 = 1 and s2 = 0, and both are reduced modulo 65521 after every byte.
     */
    private static long adler32(long adler, byte[] data, int offset, int length) {
        long s1 = adler & 0xffffL;
        long s2 = adler >> 16 & 0xffffL;
        while (length-- > 0) {
            s1 += data[offset++] & 0xff;
            s2 += s1;
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return s2 << 16 | s1;
    }

    // Builds an indexed PNG in memory; with paletteOnly set, only the palette of the previous image is replaced.
    private static Image createPngImage(short[] colors, boolean paletteOnly, byte[] pixels, int width, int height) {
        if (pngBuffer == null) {
            pngBuffer = new byte[4096];
        }
        initCrcTable();
        int savedPos = pngPos;
        pngPos = 0;
        if (paletteOnly) {
            // 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk (length, type, 13 data
            // bytes, CRC), which is where PLTE begins.
            pngPos = 33;
        } else {
            writeBytes(PNG_SIGNATURE);
            beginChunk(CHUNK_IHDR, 13);
            writeInt(width);
            writeInt(height);
            writeBytes(IHDR_TAIL);
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        }
        beginChunk(CHUNK_PLTE, colors.length * 3);
        for (int k = 0; k < colors.length; k++) {
            short color = colors[k];
            pngBuffer[pngPos++] = (byte) (((color & 0xf00) >>> 8) * 17);
            pngBuffer[pngPos++] = (byte) (((color & 0xf0) >>> 4) * 17);
            pngBuffer[pngPos++] = (byte) ((color & 0xf) * 17);
        }
        writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        if (paletteOnly) {
            pngPos = savedPos;
        } else {
            beginChunk(CHUNK_TRNS, colors.length);
            for (int k = 0; k < colors.length; k++) {
                pngBuffer[pngPos++] = (byte) (((colors[k] & 0xf000) >> 12) * 17);
            }
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            // Each row gets one leading filter byte of 0, so height is added to the pixel count.
            int dataLength = width * height + height;
            // The 11 extra bytes are 2 for the zlib header, 5 for the stored-block header and 4
            // for the Adler-32 checksum. A stored block's 16-bit length limits this data to 65535
            // bytes.
            beginChunk(CHUNK_IDAT, dataLength + 11);
            // zlib header followed by a single stored block
            pngBuffer[pngPos++] = 120;
            pngBuffer[pngPos++] = -38;
            // 1 marks the final block, stored without compression, followed by the length and its
            // one's complement, low byte first.
            pngBuffer[pngPos++] = 1;
            pngBuffer[pngPos++] = (byte) dataLength;
            pngBuffer[pngPos++] = (byte) (dataLength >>> 8);
            pngBuffer[pngPos++] = (byte) ~dataLength;
            pngBuffer[pngPos++] = (byte) (~dataLength >>> 8);
            int dataStart = pngPos;
            for (int row = 0; row < height; row++) {
                pngBuffer[pngPos++] = 0;
                System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
                pngPos += width;
            }
            writeInt((int) adler32(1L, pngBuffer, dataStart, dataLength));
            writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
            writeBytes(PNG_END);
        }
        Thread.yield();
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Builds the same width, height, palette and pixels layout that decodeImagePairs expects, from
     * sprite 10 of /5. The palette comes from configBytes[1] and is zero-padded to 256 entries.
     * Width and height are kept in one byte each, so values above 255 wrap. Returns null on any
     * exception.
     */
    private static byte[] loadPaletteBytes() {
        byte[] byArray;
        try {
            byte by2 = configBytes[1];
            DataBuffer.open("/5");
            PngSprite pngSprite = openSprite(10, false);
            byte[] byArray2 = pngSprite.getPixels(0);
            int frameWidth = pngSprite.getFrameWidth(0);
            int frameHeight2 = pngSprite.getFrameHeight(0);
            byArray = new byte[768 + 2 + frameWidth * frameHeight2];
            byArray[0] = (byte) (frameWidth & 255);
            byArray[1] = (byte) (frameHeight2 & 255);
            int n2 = 2;
            int n3 = pngSprite.palettes[by2].length / 3;
            int n4 = 256 - n3;
            int count = 0;
            while (n3 != 0) {
                byArray[n2++] = pngSprite.palettes[by2][count * 3];
                byArray[n2++] = pngSprite.palettes[by2][count * 3 + 1];
                byArray[n2++] = pngSprite.palettes[by2][count * 3 + 2];
                --n3;
                ++count;
            }
            while (n4 != 0) {
                byArray[n2++] = 0;
                byArray[n2++] = 0;
                byArray[n2++] = 0;
                --n4;
            }
            System.arraycopy(byArray2, 0, byArray, 768 + 2, frameWidth * frameHeight2);
            DataBuffer.close();
        }
        catch (Exception exception) {
            byArray = null;
        }
        return byArray;
    }

    /**
     * Samples source row n3 in 8.8 fixed point with a step of srcWidth * 256 / n2, starting half a
     * step in. Each sample is written at both the front index and the back index as they move
     * toward each other, so the output is symmetric. Example: source width 64 and target width 128
     * give step 128, which is half a source pixel.
     */
    private static void scaleRow(byte[] arrby, int n, int n2, int n3, int n4) {
        int n5 = n2;
        int srcWidth = arrby[0] & 255;
        int pos = srcWidth * n3 + 768 + 2 << 8;
        int step = (srcWidth << 8) / n2;
        pos += step >> 1;
        pngData = new byte[n4];
        for (; n2 >= n5 / 2; n2--) {
            pngData[n++] = pngData[n2] = (byte) (arrby[pos >> 8] & 255);
            pos += step;
        }
    }

    /**
     * Blends every palette entry toward color n by n2 / 256: each channel is (c * n2 + src * (256
     * - n2)) >> 8. Example: red 255, source 0, n2 128 gives 127. Entry n3 becomes fully
     * transparent (0); -1 leaves every entry opaque.
     */
    private static void buildPalette(int[] arrn, byte[] arrby, int n, int n2, int n3) {
        int n8 = (n >> 16 & 255) * n2;
        int n9 = (n >> 8 & 255) * n2;
        int n10 = (n & 255) * n2;
        int keep = 256 - n2;
        int n6 = 2;
        int n7 = 0;
        while (n7 < 256) {
            int red = arrby[n6++] & 255;
            int n11 = arrby[n6++] & 255;
            int n12 = arrby[n6++] & 255;
            if (n7 == n3) {
                arrn[n7++] = 0;
                continue;
            }
            arrn[n7++] = 0xFF000000 | n8 + red * keep >> 8 << 16 | n9 + n11 * keep >> 8 << 8 | n10 + n12 * keep >> 8;
        }
    }

    /**
     * Copies the palette unblended as opaque ARGB, with entry n made transparent.
     */
    private static void buildPaletteSimple(int[] arrn, byte[] arrby, int n) {
        int n3 = 2;
        int n4 = 0;
        while (n4 < 256) {
            int n2 = arrby[n3++] & 255;
            int n5 = arrby[n3++] & 255;
            int n6 = arrby[n3++] & 255;
            if (n4 == n) {
                arrn[n4++] = 0;
                continue;
            }
            arrn[n4++] = 0xFF000000 | n2 << 16 | n5 << 8 | n6;
        }
    }

    /**
     * Makes one single-row image per width, from n2 up to n in steps of 8. Widths at or above n6
     * blend toward n4, and widths at or below n7 blend toward n5, more strongly the further they
     * lie past the threshold. Example: n 700, n6 600, width 650 gives (50 << 8) / 100 = 128, a
     * half blend.
     */
    private static void buildImages(byte[][] arrby, Image[][] arrimage, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        int[] arrn = new int[256];
        for (int i = 0; i < 1; ++i) {
            int n15 = arrby[i][1] & 255;
            int n13 = 0;
            int n10 = n2;
            int n12 = 0;
            while (n10 <= n) {
                int n11 = 0;
                if (n10 >= n6) {
                    n11 = (n10 - n6 << 8) / (n - n6);
                    n12 = n4;
                } else if (n10 <= n7) {
                    n11 = (n7 - n10 << 8) / (n7 - n2);
                    n12 = n5;
                }
                if (n11 != 0) buildPalette(arrn, arrby[i], n12, n11, -1);
                else buildPaletteSimple(arrn, arrby[i], -1);
                // The source row shrinks as width grows and wraps modulo the source height.
                // Example: width 100, source height 64, n8 50: 2560 * 63 / 50 = 3225, and 3225 %
                // 64 = 25.
                int n14 = 256000 / n10 * (n15 - 1) / n8 % n15;
                scaleRow(arrby[i], 0, n10, n14, n * 2);
                System.arraycopy(pngData, 0, pngData, n10, n10);
                short[] arrs = new short[arrn.length];
                // Reduces each ARGB entry to 4 bits per channel. The arithmetic shift of the alpha
                // byte gives all ones, which the short cast trims to 0xF000.
                for (int j = 0; j < arrs.length; ++j)
                    arrs[j] = (short) ((short) ((arrn[j] & ~0xffffff) >> 28 << 12)
                            | (short) ((arrn[j] & 0xff0000) >> 20 << 8) | (short) ((arrn[j] & 0xff00) >> 12 << 4)
                            | (short) ((arrn[j] & 0xff) >> 4));
                arrimage[i][n13] = createPngImage(arrs, false, pngData, n10, n3);
                n10 += 8;
                ++n13;
                if (++n14 >= n15) {}
            }
        }
        arrimage[1] = arrimage[0];
        pngData = null;
    }

    private static void markDirty(int n) {
        dirtySprites[n] = true;
    }
}
