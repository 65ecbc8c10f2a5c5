/*
 * Loads a packed sprite resource and draws it through MIDP Graphics. The resource holds palettes,
 * frames of colour indices, parts that place frames or nested parts at offsets with mirror flags,
 * and groups of parts. To show a frame, its indices are decoded into a shared buffer and wrapped
 * with one palette in an indexed PNG built in memory, which Image.createImage turns into an Image;
 * cacheImages stores these per palette, frame and orientation, and drawFrame builds any missing
 * one for a single call. Bounds use 8.8 fixed point, drawing recurses from groups through parts to
 * frames combining flip bits by XOR, and group 0 doubles as a font for the text methods, which
 * read charMap and spacing. load must run first, and the static buffer, write cursor, text layout
 * arrays and clip range are shared by all instances, so calls must not interleave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PngSprite {

    /**
     * Scratch area that decodePixels fills with one colour index per pixel; every instance shares
     * it, so its contents hold only until the next decode, and a frame's width times height must
     * fit its 4096 bytes.
     */
    static byte buffer[] = new byte[0x1000];
    /**
     * Together with cacheIndex, names the instance and frame whose indices buffer last held; both
     * start at -1 so a first lookup cannot match.
     */
    static int cacheOwnerHash;
    static int cacheIndex;
    int frameCount;
    byte frameWidths[];
    byte frameHeights[];
    /**
     * Per part, how many consecutive four-byte entries of partData it uses and the first one's
     * index; entry n of part k starts at byte (partOffsets[k] + n) * 4.
     */
    byte partCounts[];
    short partOffsets[];
    /**
     * Four bytes per part entry: a frame index (a nested part index when flag bit 0x10 is set),
     * signed x and y offsets in pixels, and flags whose bit 0 mirrors horizontally and bit 1
     * vertically.
     */
    byte partData[];
    /**
     * Per group, the entry count and first entry index into groupEntries, addressed like the part
     * tables but five bytes per entry.
     */
    byte groupCounts[];
    short groupOffsets[];
    /**
     * Five bytes per group entry: a part index, the byte groupEntryFrame returns, signed x and y
     * offsets, and flags whose low four bits are XORed into the caller's.
     */
    byte groupEntries[];
    /**
     * Up to 16 palettes, each stored as three bytes red, green, blue per colour; alphaTable holds
     * the matching alpha byte per colour.
     */
    byte palette[][];
    byte alphaTable[][];
    int paletteCount;
    /**
     * Palette used by drawFrame and checked by decodePixels; cacheImages points it at the palette
     * being built and restores it afterwards.
     */
    public int paletteIndex;
    short pixelFormat;
    /**
     * For the run-length pixel format, bitMask extracts the colour index from a byte and bitShift
     * brings the run field down; load sizes both from the colour count.
     */
    int bitMask;
    int bitShift;
    byte pixelData[];
    /**
     * Start of each frame's packed pixels in pixelData, read as unsigned 16-bit, so all frames
     * together may span at most 65535 bytes.
     */
    short pixelOffsets[];
    /**
     * Images indexed by palette, frame and orientation (flags & 3); every level is allocated
     * lazily, and a null slot makes drawFrame build the image for that call.
     */
    Image imageCache[][][];
    /**
     * Per-palette 32-bit values from the resource; buildFlippedFramePng writes paletteAnchorX as
     * the checksum of the palette chunk and paletteAnchorY as that of the alpha chunk.
     */
    int paletteAnchorX[];
    int paletteAnchorY[];
    /**
     * Per-frame values; frameAnchorX fills the checksum slot of the generated header chunk, which
     * depends on the frame's size.
     */
    int frameAnchorX[];
    int frameAnchorY[];
    int frameFlags[];
    /**
     * Length of the PNG most recently built; Image.createImage reads this many bytes, so the image
     * must be created before another build.
     */
    static int bufferLength;
    /**
     * Shared write cursor for writeInt and the PNG builder.
     */
    static int write;
    static final byte pngSignature[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    /**
     * The 21-byte header chunk template; each build copies it and patches the low bytes of the
     * width and height fields.
     */
    static final byte ihdrChunk[] = {
        0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 
        8, 3, 0, 0, 0
    };
    /**
     * Seven bytes written at the start of the image-data chunk, just before the little-endian row
     * length and its complement.
     */
    static final byte idatHeader[] = {
        73, 68, 65, 84, 120, -100, 1
    };
    static final byte iendChunk[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    /**
     * Lookup table for the standard CRC-32 that PNG chunks carry, filled once in the static block.
     */
    static int crcTable[] = new int[256];
    /**
     * Results of layoutText: overall width and height in pixels and, per laid-out glyph, its x,
     * its y offset and its glyph index; the arrays hold at most 100 glyphs.
     */
    static int textWidth;
    static int textHeight;
    static int lineCount;
    static int lineStarts[] = new int[100];
    static int lineYOffsets[] = new int[100];
    static byte lineCharCodes[] = new byte[100];
    /**
     * Maps a character byte to an entry of group 0, which is drawn as that glyph.
     */
    byte charMap[];
    /**
     * Text metrics: [0] gap after each glyph, [1] extra gap between lines, [2] line height, [3]
     * width of a space.
     */
    short spacing[];
    /**
     * Character range [clipStart, clipEnd) that drawText lays out; -1 means from the start or to
     * the end of the text. drawTextLines sets it per line and resets it.
     */
    static int clipStart;
    static int clipEnd;

    static 
    {
        cacheOwnerHash = -1;
        cacheIndex = -1;
        // Each entry is its index shifted right eight times, XORing the reflected polynomial
        // 0xedb88320 whenever a 1 bit drops out.
        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int i = 8; i > 0; i--)
                c = (c & 1) == 1 ? 0xedb88320 ^ c >>> 1 : c >>> 1;

            crcTable[n] = c;
        }

        clipStart = -1;
        clipEnd = -1;
    }

    // Parses the sprite data starting at the given offset.
    final void load(byte data[], int i)
    {
        // Any exception while reading, such as an index past the end of a truncated resource, ends
        // loading silently and leaves the fields filled so far.
        try
        {
            // Skips six leading bytes; every count and offset after them is little-endian, read as
            // the low byte plus the high byte shifted left 8.
            i += 6;

            frameCount = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            // Width and height are one unsigned byte each, so frames are at most 255 pixels on a
            // side.
            if (frameCount > 0)
            {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for (int n = 0; n < frameCount; n++)
                {
                    frameWidths[n] = data[i++];
                    frameHeights[n] = data[i++];
                }
            }

            int cnt;
            if ((cnt = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0)
            {
                // The part entries, four bytes each, are copied as they stand.
                partData = new byte[cnt << 2];
                System.arraycopy(data, i, partData, 0, partData.length);
                i += partData.length;
            }

            if ((cnt = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0)
            {
                partCounts = new byte[cnt];
                partOffsets = new short[cnt];
                for (int n = 0; n < cnt; n++)
                {
                    partCounts[n] = data[i++];
                    // The byte after each count is skipped.
                    i++;
                    partOffsets[n] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

                // Four more bytes per part follow the table and are skipped unread, keeping the
                // cursor aligned with the group section.
                i += cnt << 2;
            }

            if ((cnt = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0)
            {
                groupEntries = new byte[cnt * 5];
                System.arraycopy(data, i, groupEntries, 0, groupEntries.length);
                i += groupEntries.length;
            }

            if ((cnt = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8)) > 0)
            {
                groupCounts = new byte[cnt];
                groupOffsets = new short[cnt];
                for (int n = 0; n < cnt; n++)
                {
                    groupCounts[n] = data[i++];
                    i++;
                    groupOffsets[n] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

            }

            // Without frames there are no palettes or pixels to read; part and group tables are
            // still kept.
            if (frameCount <= 0)
            {
                return;
            }

            short format = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            // c is the colour count per palette, with 0 standing for 256, so one byte covers 1 to
            // 256 colours.
            paletteCount = data[i++] & 0xff;
            int c;
            if ((c = data[i++] & 0xff) == 0)
                c = 256;

            // Room for 16 palettes is allocated whatever paletteCount says.
            palette = new byte[16][];
            alphaTable = new byte[16][];
            int p;
            for (p = 0; p < paletteCount; p++)
            {
                palette[p] = new byte[3 * c];
                alphaTable[p] = new byte[c];
                // The format code picks how each stored colour expands to 8-bit red, green, blue
                // and alpha.
                switch (format)
                {
                // Two bytes per colour; each 4-bit field is copied into both halves of its byte,
                // so 0xF becomes 0xFF and 0x3 becomes 0x33. The low byte gives alpha and red, the
                // high byte green and blue.
                case 17476: 
                    for (int n = 0; n < c; n++)
                    {
                        int hi;
                        int lo;
                        hi = data[i++] & 0xff;
                        lo = data[i++] & 0xff;
                        alphaTable[p][n] = (byte)(lo & 0xf0 | lo >> 4);
                        palette[p][n * 3] = (byte)(lo << 4 | lo & 0xf);
                        palette[p][n * 3 + 1] = (byte)(hi & 0xf0 | hi >> 4);
                        palette[p][n * 3 + 2] = (byte)(hi << 4 | hi & 0xf);
                    }

                    break;

                // One byte per colour with 3 bits red, 3 green and 2 blue, left aligned; only the
                // value 192 is made fully transparent.
                case 12803: 
                    for (int n = 0; n < c; n++)
                    {
                        int color = data[i++] & 0xff;
                        alphaTable[p][n] = (byte)(color != 192 ? -1 : 0);
                        palette[p][n * 3] = (byte)(color & 0xe0);
                        palette[p][n * 3 + 1] = (byte)((color & 0x1c) << 3);
                        palette[p][n * 3 + 2] = (byte)((color & 3) << 6);
                    }

                    break;

                // Sixteen-bit colour with 5 bits red, 6 green and 5 blue, and only the value 63519
                // transparent; 0xF800 yields red 0xF8, green 0, blue 0.
                case 25861: 
                    for (int n = 0; n < c; n++)
                    {
                        int color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                        alphaTable[p][n] = (byte)(color != 63519 ? -1 : 0);
                        palette[p][n * 3] = (byte)((color & 0xf800) >> 8);
                        palette[p][n * 3 + 1] = (byte)((color & 0x7e0) >> 3);
                        palette[p][n * 3 + 2] = (byte)((color & 0x1f) << 3);
                    }

                    break;

                // Sixteen-bit colour whose top bit chooses opaque or transparent, followed by 5
                // bits each of red, green and blue.
                case 21781: 
                    for (int n = 0; n < c; n++)
                    {
                        int color = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                        alphaTable[p][n] = (byte)((color & 0x8000) == 0 ? 0 : -1);
                        palette[p][n * 3] = (byte)((color & 0x7c00) >> 7);
                        palette[p][n * 3 + 1] = (byte)((color & 0x3e0) >> 2);
                        palette[p][n * 3 + 2] = (byte)((color & 0x1f) << 3);
                    }

                    break;

                // Four bytes per colour in the order blue, green, red, alpha.
                case -30584: 
                    for (int n = 0; n < c; n++)
                    {
                        palette[p][n * 3 + 2] = (byte)(data[i++] & 0xff);
                        palette[p][n * 3 + 1] = (byte)(data[i++] & 0xff);
                        palette[p][n * 3] = (byte)(data[i++] & 0xff);
                        alphaTable[p][n] = (byte)(data[i++] & 0xff);
                    }

                    break;

                // Three bytes per colour in the order blue, green, red, always opaque.
                case -30712: 
                    for (int n = 0; n < c; n++)
                    {
                        palette[p][n * 3 + 2] = (byte)(data[i++] & 0xff);
                        palette[p][n * 3 + 1] = (byte)(data[i++] & 0xff);
                        palette[p][n * 3] = (byte)(data[i++] & 0xff);
                        alphaTable[p][n] = -1;
                    }

                    break;
                }
            }

            pixelFormat = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if (pixelFormat == 25840)
            {
                // run-length format: low bits hold the colour index, high bits the run length
                bitMask = 1;
                bitShift = 0;
                // With 16 colours n runs 15, 7, 3, 1, giving bitShift 4 and bitMask 15; a pixel
                // byte 0x35 then means index 5 repeated 3 + 1 times in decodePixels.
                for (int n = c - 1; n != 0; n >>= 1)
                {
                    bitMask <<= 1;
                    bitShift++;
                }

                bitMask--;
            }
            // Each frame's block is prefixed with its 16-bit length. A first pass with its own
            // cursor z only sums the lengths to size pixelData and record where each block lands;
            // the second pass then copies the blocks while advancing i.
            if (frameCount > 0)
            {
                pixelOffsets = new short[frameCount];
                p = 0;
                int z = i;
                for (int n = 0; n < frameCount; n++)
                {
                    int len = (data[z++] & 0xff) + ((data[z++] & 0xff) << 8);
                    pixelOffsets[n] = (short)p;
                    z += len;
                    p += len;
                }

                pixelData = new byte[p];
                for (int n = 0; n < frameCount; n++)
                {
                    p = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                    System.arraycopy(data, i, pixelData, pixelOffsets[n] & 0xffff, p);
                    i += p;
                }

                paletteAnchorX = new int[paletteCount];
                paletteAnchorY = new int[paletteCount];
                frameAnchorX = new int[frameCount];
                frameAnchorY = new int[frameCount];
                frameFlags = new int[frameCount];
                // Five tables of 32-bit little-endian values follow: two per palette, then three
                // per frame.
                for (int n = 0; n < paletteCount; n++)
                    paletteAnchorX[n] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);

                for (int n = 0; n < paletteCount; n++)
                    paletteAnchorY[n] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);

                for (int n = 0; n < frameCount; n++)
                    frameAnchorX[n] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);

                for (int n = 0; n < frameCount; n++)
                    frameAnchorY[n] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);

                for (int n = 0; n < frameCount; n++)
                    frameFlags[n] = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8) + ((data[i++] & 0xff) << 16) + ((data[i++] & 0xff) << 24);

            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Ensures the cache path for palette p and the frame exists, then builds only the orientation
     * flags & 3 if it is missing; the loop matches exactly one n. The Image is created right after
     * the build because bufferLength belongs to the latest build.
     */
    private void cacheFrameImage(int p, int frame, int flags)
    {
        if (imageCache == null)
            imageCache = new Image[paletteCount][][];

        if (imageCache[p] == null)
            imageCache[p] = new Image[frameCount][];

        if (imageCache[p][frame] == null)
            imageCache[p][frame] = new Image[4];

        for (int n = 0; n <= 3; n++)
            if (imageCache[p][frame][n] == null && (flags & 3) == n)
                imageCache[p][frame][n] = Image.createImage(buildFlippedFramePng(p, frame, n), 0, bufferLength);

    }

    /**
     * Caches orientation 0 of every non-empty frame, then walks every part and group so each
     * orientation they reference is cached too.
     */
    private void cacheAllImages(int p)
    {
        for (int n = 0; n < frameCount; n++)
            if ((frameWidths[n] & 0xff) > 0 && (frameHeights[n] & 0xff) > 0)
                cacheFrameImage(p, n, 0);

        if (partCounts != null)
        {
            for (int n = 0; n < partCounts.length; n++)
                cachePartImages(p, n);

        }
        if (groupCounts != null)
        {
            for (int n = 0; n < groupCounts.length; n++)
                cacheGroupImages(p, n);

        }
    }

    /**
     * Fills imageCache for palette p over frames first..last, with last -1 meaning the final
     * frame; a full range goes to cacheAllImages. Otherwise a source of 0 or more shares that
     * palette's Image objects for each frame it has, and a negative source builds images: from the
     * part list when present, only the orientations plain entries use for frames in range, else
     * orientation 0 of each non-empty frame.
     */
    final void cacheImages(int p, int first, int last, int source)
    {
        // Nothing can be built before frames and palettes are loaded.
        if (frameCount == 0 || palette == null)
        {
            return;
        }
        if (last == -1)
            last = frameCount - 1;
        if (first == 0 && last == frameCount - 1)
        {
            cacheAllImages(p);
            return;
        }
        if (imageCache == null)
            imageCache = new Image[paletteCount][][];
        if (imageCache[p] == null)
            imageCache[p] = new Image[frameCount][];
        if (source >= 0)
        {
            for (int n = first; n <= last; n++)
            {
                // A frame the source palette has not cached stays uncached here too; the others
                // get all four orientations.
                if (imageCache[source][n] == null)
                    continue;
                imageCache[p][n] = new Image[4];
                for (int flip = 0; flip < 4; flip++)
                    imageCache[p][n][flip] = imageCache[source][n][flip];

            }

        } else
        {
            int paletteIndex0 = paletteIndex;
            // decodePixels returns null when palette[paletteIndex] is missing, so the index points
            // at p during the builds and is restored afterwards.
            paletteIndex = p;
            int len = 0;
            Runtime.getRuntime().freeMemory();
            if (partData != null)
            {
                for (int n = 0; n < partData.length; n += 4)
                {
                    // Entries with bit 0x10 name nested parts, not frames, and are skipped, so
                    // this path does not cache their orientations.
                    if ((partData[n + 3] & 0x10) != 0)
                        continue;
                    int frame = partData[n] & 0xff;
                    if (frame < first || frame > last || (frameWidths[frame] & 0xff) <= 0 || (frameHeights[frame] & 0xff) <= 0)
                        continue;
                    cacheFrameImage(p, frame, partData[n + 3]);
                }

            } else
            {
                for (int n = first; n <= last; n++)
                    if ((frameWidths[n] & 0xff) > 0 && (frameHeights[n] & 0xff) > 0)
                    {
                        imageCache[p][n] = new Image[4];
                        imageCache[p][n][0] = Image.createImage(buildFramePng(p, n), 0, bufferLength);
                    }

            }
            paletteIndex = paletteIndex0;
        }
    }

    private void cachePartImages(int p, int part)
    {
        cachePartImagesFlipped(p, part, 0);
    }

    /**
     * XORs each entry's low four flag bits into the inherited flags, so two mirrorings cancel; a
     * nested-part entry recurses with the combined flags and a frame entry caches the resulting
     * orientation.
     */
    private void cachePartImagesFlipped(int p, int part, int flags)
    {
        int count = partCount(part);
        for (int n = 0; n < count; n++)
        {
            int offset = (partOffsets[part] + n) << 2;
            int frame = partData[offset] & 0xff;
            int partFlags = partData[offset + 3] & 0xff;
            if ((partFlags & 0x10) != 0)
                cachePartImagesFlipped(p, frame, flags ^ partFlags & 0xf);
            else
            if ((frameWidths[frame] & 0xff) > 0 && (frameHeights[frame] & 0xff) > 0)
                cacheFrameImage(p, frame, flags ^ partFlags & 0xf);
        }

    }

    /**
     * Caches each entry's part with the entry's own flag bits as the starting orientation.
     */
    private void cacheGroupImages(int p, int group)
    {
        int ce = groupSize(group);
        for (int n = 0; n < ce; n++)
        {
            int offset = (groupOffsets[group] + n) * 5;
            int part = groupEntries[offset] & 0xff;
            int entryFlags = groupEntries[offset + 4] & 0xff;
            cachePartImagesFlipped(p, part, entryFlags & 0xf);
        }

    }

    private byte[] buildFramePng(int p, int frame)
    {
        return buildFlippedFramePng(p, frame, 0);
    }

    // Builds an indexed-colour PNG for one frame in memory; flip bit 0 mirrors horizontally, bit 1 vertically.
    private byte[] buildFlippedFramePng(int p, int frame, int flip)
    {
        int width = frameWidths[frame] & 0xff;
        int height = frameHeights[frame] & 0xff;

        if (width <= 0 || height <= 0)
        return null;

        byte data[] = null;

        // Each row is a filter byte followed by width index bytes, carried unchanged in one
        // uncompressed block.
        int rLength = height * (width + 1);
        int fLength = rLength + 11;

        int pLength = palette[p].length;
        int trLength = pLength / 3;
        // Sizes the file up front: 45 covers signature 8, header chunk 21, its checksum 4 and the
        // palette chunk's length, type and checksum; each 12 is another chunk's length, type and
        // checksum; fLength adds 11 around the rows. A 10 by 4 frame with 16 colours gives 45 + 48
        // + 12 + 16 + 12 + 55 + 12 = 200 bytes.
        int totalLength = 45 + pLength + 12 + trLength + 12 + fLength + 12;

        // bufferLength records the size for the Image.createImage call that follows.
        data = new byte[(bufferLength = totalLength)];

        System.arraycopy(pngSignature, 0, data, 0, 8);
        System.arraycopy(ihdrChunk, 0, data, 8, 21);

        // Only the low byte of each big-endian size is patched; the upper bytes stay zero since
        // frame sizes come from single bytes.
        data[19] = (byte) width;
        data[23] = (byte) height;
        write = 29;

        // The checksums of the header, palette and alpha chunks come from values stored in the
        // resource, not from computation.
        writeInt(data, frameAnchorX[frame]);
        writeInt(data, pLength);

        data[write++] = 0x50;
        data[write++] = 0x4C;
        data[write++] = 0x54;
        data[write++] = 0x45;
        System.arraycopy(palette[p], 0, data, write, pLength);
        write += pLength;

        writeInt(data, paletteAnchorX[p]);
        writeInt(data, trLength);

        data[write++] = 0x74;
        data[write++] = 0x52;
        data[write++] = 0x4E;
        data[write++] = 0x53;
        // One alpha byte per palette colour.
        System.arraycopy(alphaTable[p], 0, data, write, trLength);
        write += trLength;

        writeInt(data, paletteAnchorY[p]);
        writeInt(data, fLength);

        int chunkIndex = write;
        System.arraycopy(idatHeader, 0, data, write, 7);
        write += 7;

        // The stored block's length little-endian, then its one's complement, as deflate stored
        // blocks require; rLength stays below 65536 because width and height are at most 255.
        data[write++] = (byte) (rLength & 0xff);
        data[write++] = (byte) ((rLength & 0xff00) >> 8);
        data[write++] = (byte) (~rLength & 0xff);
        data[write++] = (byte) ((~rLength & 0xff00) >> 8);

        int start = write;

        // The indices sit in the shared buffer, so they are copied into the rows before anything
        // else decodes.
        byte pixels[] = decodePixels(frame);

        int n;
        // Every row starts with filter byte 0. Case 1 copies each row from its end backwards, case
        // 2 takes rows bottom up by stepping back two widths after each, and case 3 reads the
        // whole frame backwards, flipping both ways at once.
        switch (flip)
        {
            case 0:
                for (int ri = 0; ri < height; ri++)
                {
                    data[write++] = 0;
                    System.arraycopy(pixels, ri * width, data, write, width);
                    write += width;
                }

                break;
            case 1: // mirror with x
                for (int ri = 0; ri < height; ri++)
                {
                    data[write++] = 0;
                    for (n = (ri + 1) * width; n != ri * width; n--)
                    data[write++] = pixels[n - 1];
                }

                break;
            case 2: // mirror with y
                n = (height - 1) * width;
                for (int ri = 0; ri < height; ri++)
                {
                    data[write++] = 0;
                    for (int z = 0; z < width; z++)
                    data[write++] = pixels[n++];

                    n -= width << 1;
                }

                break;
            case 3: // mirror with xy
                n = height * width;
                for (int ri = 0; ri < height; ri++)
                {
                    data[write++] = 0;
                    for (int z = 0; z < width; z++)
                    data[write++] = pixels[--n];

                }

                break;
        }
        // The Adler-32 of the raw rows ends the stream; the chunk CRC then covers everything from
        // the chunk type through that checksum.
        int crc = (int) adler32(1L, data, start, rLength);

        writeInt(data, crc);
        crc = crc32(data, chunkIndex, write - chunkIndex);
        writeInt(data, crc);

        System.arraycopy(iendChunk, 0, data, write, 12);
        write += 12;

        return data;
    }

    /**
     * Returns byte 1 of the given entry of the group.
     */
    final int groupEntryFrame(int group, int entry)
    {
        int offset = (groupOffsets[group] + entry) * 5;
        return groupEntries[offset + 1] & 0xff;
    }

    final int groupSize(int group)
    {
        return groupCounts[group] & 0xff;
    }

    private int partCount(int part)
    {
        return partCounts[part] & 0xff;
    }

    /**
     * The entry's own offsets move the anchor only when flags has bit 0x20, added or subtracted
     * per flip bit.
     */
    private void groupEntryBounds(int bounds[], int group, int entry, int x, int y, int flags, int anchorX, int anchorY)
    {
        int n = (groupOffsets[group] + entry) * 5;
        int part = groupEntries[n] & 0xff;
        if ((flags & 0x20) != 0)
        {
            anchorX = (flags & 1) == 0 ? anchorX - groupEntries[n + 2] : anchorX + groupEntries[n + 2];
            anchorY = (flags & 2) == 0 ? anchorY - groupEntries[n + 3] : anchorY + groupEntries[n + 3];
        }
        compositeBounds(bounds, part, x, y, flags ^ groupEntries[n + 4] & 0xf, anchorX, anchorY);
    }

    /**
     * The caller's array serves as scratch for each entry and holds the result on return as left,
     * top, right and bottom.
     */
    final void compositeBounds(int bounds[], int part, int x, int y, int flags, int anchorX, int anchorY)
    {
        // 0xff00 is a starting minimum larger than any single frame bound, and -0xff00 a starting
        // maximum below any; the coordinates here are in 8.8 fixed point, so frame sizes are
        // shifted left by 8. w and h hold the far edges until every part is seen, since a later
        // part may still lie left of or above the earlier ones.
        int max_x = 0xff00;
        int max_y = 0xff00;
        int w = -0xff00;
        int h = -0xff00;
        int ce = partCounts[part] & 0xff;
        for (int n = 0; n < ce; n++)
        {
            partBounds(bounds, part, n, x, y, flags, anchorX, anchorY);
            if (bounds[0] < max_x)
                max_x = bounds[0];
            if (bounds[1] < max_y)
                max_y = bounds[1];
            if (bounds[2] > w)
                w = bounds[2];
            if (bounds[3] > h)
                h = bounds[3];
        }
        // w and h become the box size, and the box is placed relative to x, y with anchorX and
        // anchorY in whole pixels. With entries spanning pixels 2 to 10 and anchorX 0, the box is
        // 512..2560 unflipped and -2560..-512 when bit 0 mirrors it about x.
        w -= max_x;
        h -= max_y;

        int anchX = anchorX << 8;
        int anchY = anchorY << 8;
        anchX = (flags & 1) != 0 ? anchX + (max_x + w) : anchX - max_x;
        anchY = (flags & 2) != 0 ? anchY + (max_y + h) : anchY - max_y;
        bounds[0] = x - anchX;
        bounds[1] = y - anchY;
        bounds[2] = bounds[0] + w;
        bounds[3] = bounds[1] + h;
    }

    /**
     * Entry offsets are signed bytes scaled to 8.8; a frame entry's box ignores the flip bits,
     * while a nested part is measured at the origin with the combined flags and then moved by x, y
     * and the entry offset.
     */
    private void partBounds(int bounds[], int part, int index, int x, int y, int flags, int anchorX, int anchorY)
    {
        int n = partOffsets[part] + index << 2;
        int partFlags = partData[n + 3] & 0xff;
        int frameIndex = partData[n] & 0xff;
        int offX = partData[n + 1] << 8;
        int offY = partData[n + 2] << 8;
        if ((partFlags & 0x10) != 0)
        {
            compositeBounds(bounds, frameIndex, 0, 0, flags ^ partFlags & 0xf, anchorX, anchorY);
            bounds[0] += x + offX;
            bounds[1] += y + offY;
            bounds[2] += x + offX;
            bounds[3] += y + offY;
        } else
        {
            frameBounds(bounds, frameIndex, x + offX, y + offY);
        }
    }

    private void frameBounds(int bounds[], int frame, int x, int y)
    {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + ((frameWidths[frame] & 0xff) << 8);
        bounds[3] = y + ((frameHeights[frame] & 0xff) << 8);
    }

    /**
     * Returns the shared decode buffer, valid only until the next decode by any instance.
     */
    final byte[] framePixels(int frame)
    {
        return decodePixels(frame);
    }

    final int frameWidth(int frame)
    {
        return frameWidths[frame] & 0xff;
    }

    final int frameHeight(int frame)
    {
        return frameHeights[frame] & 0xff;
    }

    /**
     * Moves the anchor by the entry's offsets, negated per flip bit, and draws the entry's part
     * from there with the entry's flags XORed in.
     */
    final void drawGroupEntry(Graphics graphics, int group, int entry, int x, int y, int flags, int anchorX, int anchorY)
    {
        int n = (groupOffsets[group] + entry) * 5;
        int part = groupEntries[n] & 0xff;
        int offX = (flags & 1) != 0 ? anchorX + groupEntries[n + 2] : anchorX - groupEntries[n + 2];
        int offY = (flags & 2) != 0 ? anchorY + groupEntries[n + 3] : anchorY - groupEntries[n + 3];
        drawComposite(graphics, part, x - offX, y - offY, flags ^ groupEntries[n + 4] & 0xf, offX, offY);
    }

    /**
     * Entries are drawn in table order, so later ones paint over earlier ones.
     */
    final void drawComposite(Graphics graphics, int part, int x, int y, int flags, int anchorX, int anchorY)
    {
        int ce = partCounts[part] & 0xff;
        for (int n = 0; n < ce; n++)
            drawPart(graphics, part, n, x, y, flags, anchorX, anchorY);

    }

    /**
     * Mirroring negates the entry offset, and for a frame also subtracts its width or height so
     * the image fills the mirrored span: at x 100, offset 10 and width 20, a horizontal flip draws
     * at 70, covering 70 to 90 instead of 110 to 130.
     */
    private void drawPart(Graphics graphics, int part, int index, int x, int y, int flags, int anchorX, int anchorY)
    {
        int n = partOffsets[part] + index << 2;
        int partFlags = partData[n + 3] & 0xff;
        int frame = partData[n] & 0xff;
        int drawX = (flags & 1) != 0 ? x - partData[n + 1] : x + partData[n + 1];
        int drawY = (flags & 2) != 0 ? y - partData[n + 2] : y + partData[n + 2];
        if ((partFlags & 0x10) != 0)
        {
            drawComposite(graphics, frame, drawX, drawY, flags ^ partFlags & 0xf, anchorX, anchorY);
            return;
        }
        if ((flags & 1) != 0)
            drawX -= (frameWidths[frame] & 0xff);
        if ((flags & 2) != 0)
            drawY -= (frameHeights[frame] & 0xff);
        drawFrame(graphics, frame, drawX, drawY, flags ^ partFlags & 0xf);
    }

    final void drawFrame(Graphics graphics, int frame, int x, int y, int flags)
    {
        int width = frameWidths[frame] & 0xff;
        int height = frameHeights[frame] & 0xff;
        if (width <= 0 || height <= 0)
        {
            return;
        }
        Image img = null;
        // Uses the cached image when every cache level exists; otherwise a fresh Image is built
        // for this one draw and not stored.
        if (imageCache != null && paletteIndex < imageCache.length && imageCache[paletteIndex] != null && imageCache[paletteIndex][frame] != null)
            img = imageCache[paletteIndex][frame][3 & flags];
        if (img == null)
            img = Image.createImage(buildFlippedFramePng(paletteIndex, frame, 3 & flags), 0, bufferLength);
        if (img == null)
            return;
        if (width == 0)
            width = (int)img.getWidth();
        if (height == 0)
            height = (int)img.getHeight();
        // MIDP treats anchor 0 as top-left, so x, y is the image's top-left corner.
        graphics.drawImage(img, x - 0, y - 0, 0);
    }

    // Unpacks a frame's colour indices into the shared buffer.
    private byte[] decodePixels(int frame)
    {
        // Without pixel data or the current palette there is nothing to return; palette contents
        // are not read, since only indices are produced.
        if (pixelData == null || pixelOffsets == null)
            return null;
        // A repeat request for the frame already in buffer from the same instance returns it
        // without decoding.
        if (frame == cacheIndex && hashCode() == cacheOwnerHash)
        {
            cacheIndex = frame;
            cacheOwnerHash = hashCode();
            return buffer;
        }

        // Decoding stops once width times height indices are written; the packed formats write a
        // whole byte's worth, so the last byte may add a few past size.
        int size = (frameWidths[frame] & 0xff) * (frameHeights[frame] & 0xff);

        byte data[] = buffer;
        int dataOffset = 0;

        byte colors[];
        if ((colors = palette[paletteIndex]) == null)
            return null;

        byte pixels[] = pixelData;
        int pixelOffset = pixelOffsets[frame] & 0xffff;

        if (pixelFormat == 25840)
        {
            while (dataOffset < size)
            {
                int p = pixels[pixelOffset++] & 0xff;
                byte idx = (byte) (p & bitMask);

                // p-- >= 0 runs p + 1 times, so a run field of 0 still writes one pixel.
                for (p = p >> bitShift; p-- >= 0;)
                    data[dataOffset++] = idx;

            }

        } else
        if (pixelFormat == 10225)
        {
            // A byte 0 to 127 is one literal index; a byte with the top bit set gives a run of
            // (byte - 128) copies of the next byte, so 0x82 0x07 writes index 7 twice. Literal
            // indices therefore stay below 128.
            byte idx = 0;

            while (dataOffset < size)
            {
                if ((idx = (byte) (pixels[pixelOffset++] & 0xff)) >= 0)
                {
                    data[dataOffset++] = idx;
                    continue;
                }
                byte value = (byte) (pixels[pixelOffset++] & 0xff);

                for (byte count = (byte) (idx + 128); count-- > 0;)
                    data[dataOffset++] = value;

            }
        } else
        if (pixelFormat == 5632)
        {
            // Two 4-bit indices per byte, high nibble first.
            while (dataOffset < size)
            {
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 4 & 0xf);
                data[dataOffset++] = (byte) (pixels[pixelOffset] & 0xf);
                pixelOffset++;
            }
        } else
        if (pixelFormat == 1024)
        {
            // Four 2-bit indices per byte, most significant first.
            while (dataOffset < size)
            {
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 6 & 3);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 4 & 3);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 2 & 3);
                data[dataOffset++] = (byte) (pixels[pixelOffset] & 3);
                pixelOffset++;
            }
        } else
        if (pixelFormat == 512)
        {
            // Eight 1-bit indices per byte, most significant bit first.
            while (dataOffset < size)
            {
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 7 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 6 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 5 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 4 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 3 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 2 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] >> 1 & 1);
                data[dataOffset++] = (byte) (pixels[pixelOffset] & 1);
                pixelOffset++;
            }
        } else
        if (pixelFormat == 22018)
        {
            // One index per byte, copied unchanged.
            while (dataOffset < size)
                data[dataOffset++] = (byte) (pixels[pixelOffset++] & 0xff);

        }
        else if (pixelFormat == 22258)
        {
            // A count byte above 127 is followed by count - 128 literal indices; otherwise the
            // next byte repeats count times. So 0x83 1 2 3 copies three indices and 0x05 0x09
            // writes index 9 five times.
            while (dataOffset < size)
            {
                int count;
                if ((count =pixels[pixelOffset++] & 0xff) > 127)
                {
                    count -= 128;
                    while (count-- > 0)
                        data[dataOffset++] = (byte) (pixels[pixelOffset++] & 0xff);

                }
                else
                {
                    int idx = pixels[pixelOffset++] & 0xff;
                    while (count-- > 0)
                        data[dataOffset++] = (byte) idx;

                }

            }

        }
        // Returns the shared buffer itself, usually longer than the frame; callers read only width
        // times height entries and must finish before the next decode.
        return data;
    }

    /**
     * Writes value big-endian at the shared cursor and advances it by four, as PNG length and
     * checksum fields require.
     */
    private static void writeInt(byte bytes[], int value)
    {
        bytes[write++] = (byte) (value >> 24 & 0xff);
        bytes[write++] = (byte) (value >> 16 & 0xff);
        bytes[write++] = (byte) (value >> 8 & 0xff);
        bytes[write++] = (byte) (value & 0xff);
    }

    /**
     * Starts with all bits set, folds each byte through crcTable, and inverts the result.
     */
    private static int crc32(byte data[], int offset, int length)
    {
        int c = 0xffffffff;
        for (int remaining = length; remaining-- != 0;)
            c = crcTable[(c ^ data[offset++]) & 0xff] ^ c >>> 8;

        return ~c;
    }

    /**
     * Adler-32: low sums the bytes and high sums the running low values, both reduced modulo 65521
     * after at most 5552 bytes; starting from 1 gives the checksum a zlib stream ends with.
     */
    private static long adler32(long adler, byte bytes[], int offset, int length)
    {
        long low = adler & 0xffffL;
        long high = adler >> 16 & 0xffffL;
        while (length > 0)
        {
            int chunk = length >= 5552 ? 5552 : length;
            length -= chunk;
            for (int k = chunk; k-- != 0;)
            {
                low += (long) (bytes[offset++] & 0xff);
                high += low;
            }

            low %= 65521L;
            high %= 65521L;
        }

        // high goes to the upper 16 bits, low to the lower.
        long result = high;
        result <<= 16;
        return result | low;
    }

    // Lays out the glyphs of text[start..end) and measures the text.
    final void layoutText(byte text[], int start, int end)
    {
        // Bytes above 32 map through charMap to a group 0 entry, whose width plus spacing[0]
        // advances x; a space adds spacing[3], a newline moves down spacing[1] + spacing[2], other
        // bytes below 32 are ignored. With widths 8, 6, 7, spacing 1, 2, 10 and "AB\nC", glyphs
        // sit at (0,0), (9,0), (0,12); width ends 16 - 1 = 15, height 12 + 10 = 22.
        textWidth = 0;
        textHeight = 0;
        int x = 0;
        int bounds[] = new int[4];
        int count = 0;
        for (int n = start; n < end; n++)
        {
            int code;
            if ((code = text[n] & 0xff) > 32)
            {
                int chr = charMap[code] & 0xff;
                lineStarts[count] = x;
                lineYOffsets[count] = textHeight;
                lineCharCodes[count] = (byte) chr;
                count++;
                // Flags 0 leave the entry offsets out, so only the glyph's own width counts.
                groupEntryBounds(bounds, 0, chr, 0, 0, 0, 0, 0);
                x += (bounds[2] - bounds[0] >> 8) + spacing[0];
                continue;
            }
            if (code == 32)
            {
                x += spacing[3];
                continue;
            }
            if (code != 10)
                continue;
            if (x > textWidth)
                textWidth = x;
            x = 0;
            textHeight += spacing[1] + spacing[2];
        }

        if (x > textWidth)
            textWidth = x;
        // The gap after the last glyph is dropped from the width.
        if (textWidth > 0)
            textWidth -= spacing[0];
        textHeight += spacing[2];
        lineCount = count;
    }

    /**
     * Shifts x, y by the measured size per MIDP anchor bits: RIGHT (8) moves left a full width,
     * HCENTER (1) half; BOTTOM (0x20) up a full height, VCENTER (2) half. Each glyph is then drawn
     * as its group 0 entry.
     */
    final void drawText(Graphics graphics, byte text[], int x, int y, int anchor)
    {
        layoutText(text, clipStart < 0 ? 0 : clipStart, clipEnd < 0 ? text.length : clipEnd);
        if ((anchor & 8) != 0)
            x -= textWidth;
        else
        if ((anchor & 1) != 0)
            x -= textWidth >> 1;
        if ((anchor & 0x20) != 0)
            y -= textHeight;
        else
        if ((anchor & 2) != 0)
            y -= textHeight >> 1;
        for (int n = 0; n < lineCount; n++)
            drawGroupEntry(graphics, 0, lineCharCodes[n] & 0xff, x + lineStarts[n], y + lineYOffsets[n], 0, 0, 0);
    }

    /**
     * Splits text at newlines into at most 100 lines, draws each through drawText with the clip
     * range set to that line, and steps down spacing[2] + spacing[1] per line.
     */
    final void drawTextLines(Graphics graphics, byte text[], int x, int y, int anchor)
    {
        char lines = '\0';
        int length = text.length;
        int lineEnds[] = new int[100];
        for (int n = 0; n < length; n++)
            if (text[n] == 10)
                lineEnds[lines++] = n;

        lineEnds[lines++] = length;
        short spacingA = spacing[2];
        short spacingB = spacing[1];
        int totalHeight = spacingA * lines + spacingB * (lines - 1);
        // drawText subtracts one line height again per line, so only totalHeight - spacingA goes
        // here. With 3 lines, spacing[2] 10 and spacing[1] 2, totalHeight is 34; bottom-anchored
        // at y 100, lines start at 66, 78 and 90, the last ending at 100.
        if ((anchor & 0x20) != 0)
            y -= totalHeight - spacingA;
        else
        if ((anchor & 2) != 0)
            y -= totalHeight - spacingA >> 1;
        for (int n = 0; n < lines; n++)
        {
            clipStart = n <= 0 ? 0 : lineEnds[n - 1] + 1;
            clipEnd = lineEnds[n];
            drawText(graphics, text, x, y + n * (spacingA + spacingB), anchor);
        }

        // Resets the clip so later drawText calls use the whole text.
        clipStart = -1;
        clipEnd = -1;
    }

}
