/*
 * Loads and tears down the game's resources in numbered stages and builds a strip image set for
 * each track width. runStage opens asset archives, reads records, sprites, fonts, level tables and
 * background images, and unloadLevel later frees them after copying the chosen entry's limits.
 * loadLayout takes one sprite's palette and pixels, mirrors each row (padSheet), samples one row
 * per width (scaleRow), tints the palette near the size limits and encodes each strip as an
 * indexed PNG in a shared buffer. These steps pass data through static fields such as rowBuffer,
 * pngBuffer, pngPos and chunkStart, so one build must finish before the next starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {

	static int[] recordRight;
	static int[] heights;
	static int[] horizonRight;
	static int[] scoreThresholds;
	static int ScreenScale = 3;
	static int itemLayout[][];
	static int difficulty2 = 1;
	static int[][] emptyGrid;
	static int parts[][];
	static Graphics mainGraphics = null;
	static boolean finished;
	static boolean finished2;
	static boolean paused = false;
	static int coins;

	static Graphics bufferGraphics;
	static Image bufferImage;

	static int lastKeyCode;
	static Image backImage;
	static byte[] choiceBuffer;
	static byte buffer[];
	static byte cursor;
	static Image iconImage;

	static byte[][] tileData[];
	static int[][][] gridData;
	static int[] activeIds;

	static Sprite[] spriteSetA;
	static Sprite[] spriteSetB;
	static Sprite[] fonts;
	static int healAmount;
	static int[] hudColors;
	static int colorGrass;
	static int colorTrack;
	/**
	 * Filled by loadLayout: 59 images in row 0, and row 1 holds the same array, so changing one
	 * row changes both.
	 */
	static Image[][] carImages;
	static byte laneCount2;
	/**
	 * Per-image width divided by laneCount2; entries stay 0 where carImages has no image.
	 */
	static short[] frameWidth;
	static short laneLeft[][];
	static short pathB[][];

	static int limitLeft;
	static int limitTop;
	static int limitRight;
	static int limitBottom;
	static int extra;

	static short[][] bonusZones;

    /**
     * Fixed size of pngBuffer; a PNG larger than this overflows it during writing.
     */
    private static final int bufsize = 4096;
    static byte pngBuffer[];
    static byte rowBuffer[];
    /**
     * pngPos is the write offset into pngBuffer; chunkStart marks where the current chunk's type
     * bytes begin, which is where its CRC coverage starts.
     */
    static int pngPos,
            chunkStart;
    protected static final byte[] pngSignature =
    {
        (byte) 137, 80, 78, 71, 13, 10, 26, 10
    };
    protected static final byte[] ihdrType =
    {
        73, 72, 68, 82
    };
    protected static final byte[] plteType =
    {
        80, 76, 84, 69
    };
    protected static final byte[] trnsType =
    {
        116, 82, 78, 83
    };
    protected static final byte[] idatType =
    {
        73, 68, 65, 84
    };
    protected static final byte[] gammaChunk;
    protected static final byte[] iendChunk;
    /**
     * Filled once by initCrcTable; crc32 reads it, so initCrcTable must run before any crc32 call.
     */
    public static int crcTable[];

	static boolean[] pendingRelease;

    /**
     * With keep false, the first slot of each non-null laneLeft entry and any non-negative first
     * slot of its pathB entry are flagged in pendingRelease. With keep true, the laneLeft slot
     * goes to setCarColorSlot at position 6+i instead, and a second pass clears the frame data of
     * each spriteSetA sprite named by pathB that still has paintPending set.
     */
    private static void unloadSlots(boolean keep)
    {
        for (int i = 0; i < laneLeft.length; i++)
        {
            if (laneLeft[i] != null)
            {
                short slot = laneLeft[i][0];
                if (keep)
                {
                    setCarColorSlot(6 + i, slot, 5);
                }
                else
                {
                    markReleased(slot);
                }
                if (pathB[i] != null)
                {
                    short s;
                    if ((s = pathB[i][0]) >= 0 && !keep)
                    {
                        markReleased(s);
                    }
                }
            }
        }

        if (keep)
        {
            for (int i = 0; i < laneLeft.length; i++)
            {
                if (pathB[i] != null)
                {
                    Sprite sprite = spriteSetA[pathB[i][0]];
                    if (sprite.paintPending != null)
                    {
                        sprite.resetFrame(0, 0, -1, -1);
                        sprite.frameData = (byte[][]) null;
                        sprite.paintPending = null;
                        sprite.paused = null;
                    }
                }
            }
        }
    }

	private static void loadLayout()
		throws Exception
	{
		// Row 1 is later replaced by row 0's array in buildScaledFrames; 59 matches the size steps
		// from 22 to 486 in steps of 8.
		carImages = new Image[2][59];
		byte[][] temp = new byte[2][];
		byte[][] raw = new byte[2][];
		// Both entries share one array; padSheet gives each its own padded copy.
		raw[0] = raw[1] = loadTilePixels();

		padSheet(temp, raw);
		// Sizes run 22 to 486 with strips 2 pixels high; hudColors[6], [5] and [4] give the near
		// size, far size and row divisor.
		buildScaledFrames(temp, carImages, 486, 22, 2, colorGrass, colorTrack,
			hudColors[6], hudColors[5], hudColors[4]);

		frameWidth = new short[59];
		for (int i = 0; i < 59; i++)
		{
			if (carImages[0][i] != null)
			{
				// Throws if laneCount2 is 0, and the integer division truncates.
				frameWidth[i] = (short) (carImages[0][i].getWidth() / laneCount2);
			}
		}

		raw[1] = null;
		raw[0] = null;
		temp[1] = null;
		temp[0] = null;
		// hudColors is dropped here, so loadLayout can only run once unless it is refilled.
		hudColors = null;
	}

	// Doubles the width of each row and mirrors its left half into the right half.
	private static void padSheet(byte[][] padded, byte[][] source)
	{
		for (int i = 0; i < 2; i++)
		{
			int width = source[i][0] & 0xff;
			int height = source[i][1] & 0xff;
			int stride = width * 2;

			// Layout is 2 bytes of width and height, 768 palette bytes (256 RGB triples), then
			// pixel rows; the new width is stored in one byte, so the source width must be at most
			// 127.
			padded[i] = new byte[770 + stride * height];
			padded[i][0] = (byte) stride;
			padded[i][1] = (byte) height;

			System.arraycopy(source[i], 2, padded[i], 2, 768);

			int srcPos = 770;
			int dstPos = 770;
			for (int row = 0; row < height; row++)
			{
				System.arraycopy(source[i], srcPos, padded[i], dstPos, width);
				srcPos += width;
				dstPos += stride;
			}

			// Mirror pass: each row's left half is copied reversed into its right half, so a
			// 3-pixel row abc becomes abccba.
			int s = 770;
			int d = 770 + stride - 1;
			for (int y = 0; y < height; y++)
			{
				for (int x = stride >> 1; x != 0; --x)
				{
					padded[i][d--] = padded[i][s++];
				}
				// After the inner loop d sits half a row back from the row end, so adding stride
				// plus half moves it to the last byte of the next row.
				d += stride + (stride >> 1);
				s += stride >> 1;
			}
		}
	}

	private static void writeBytes(byte[] data)
	{
		System.arraycopy(data, 0, pngBuffer, pngPos, data.length);
		pngPos += data.length;
	}

	private static void writeInt(int value)
	{
		pngBuffer[pngPos++] = (byte) ((value >> 24) & 0xff);
		pngBuffer[pngPos++] = (byte) ((value >> 16) & 0xff);
		pngBuffer[pngPos++] = (byte) ((value >> 8) & 0xff);
		pngBuffer[pngPos++] = (byte) (value & 0xff);
	}

	/**
	 * Writes the length, records where the type starts, then the type; the caller writes the data
	 * and then the CRC over type and data.
	 */
	private static void writeChunk(byte[] type, int length)
	{
		writeInt(length);
		chunkStart = pngPos;
		writeBytes(type);
	}

	/**
	 * Table-driven CRC-32 as used by PNG: the seed is inverted on entry and the result inverted on
	 * exit, so a seed of 0 starts a fresh checksum.
	 */
	private static int crc32(byte[] data, int offset, int length, int seed)
	{
		int crc = seed ^ -1;
		for (; length-- != 0;)
		{
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}

	private static boolean initCrcTable()
	{
		if (crcTable != null)
		{
			return false;
		}

		crcTable = new int[256];
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 8; k > 0; --k)
			{
				if ((c & 1) == 1)
				{
					c = 0xedb88320 ^ (c >>> 1);
				}
				else
				{
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
		return true;
	}

	/**
	 * Adler-32 as used by zlib: s1 sums the bytes and s2 sums the running s1 values, both modulo
	 * 65521; a seed of 1 starts a fresh checksum.
	 */
	private static long adler32(long seed, byte[] data, int offset, int length)
	{
		long s1 = seed & 0xffff;
		long s2 = (seed >> 16) & 0xffff;
		while (length-- > 0)
		{
			s1 += data[offset++] & 0xff;
			s2 += s1;
			s1 %= 0xfff1;
			s2 %= 0xfff1;
		}
		return (s2 << 16) | s1;
	}

	// Builds an indexed PNG with stored (uncompressed) image data; with reuseHeader
	// only the palette of the previously built PNG in the buffer is replaced.
	private static Image buildPngImage(short[] palette, boolean reuseHeader, byte[] pixels, int width, int height)
	{
		if (pngBuffer == null)
		{
			pngBuffer = new byte[bufsize];
		}
		initCrcTable();
		// Kept so a palette-only rewrite can restore the end of the previous PNG.
		int returnPos = pngPos;
		pngPos = 0;

		if (reuseHeader)
		{
			// Jumps to fixed offset 33 and overwrites the old palette chunk in place; this assumes
			// the earlier header section ended there and the new palette has the same entry count,
			// or the bytes after it no longer line up.
			pngPos = 33;
		}
		else
		{
			writeBytes(pngSignature);
			writeChunk(ihdrType, 13);
			writeInt(width);
			writeInt(height);
			writeBytes(gammaChunk);
			writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart,
				0));
		}

		writeChunk(plteType, palette.length * 3);
		for (int k = 0; k < palette.length; k++)
		{
			short s = palette[k];
			// Each 4-bit channel times 17 fills the 8-bit range, so 0xf becomes 255 and 0x8
			// becomes 136.
			pngBuffer[pngPos++] = (byte) (17 * ((s & 0xf00) >>> 8));
			pngBuffer[pngPos++] = (byte) (17 * ((s & 0xf0) >>> 4));
			pngBuffer[pngPos++] = (byte) (17 * (s & 0xf));
		}
		writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart,
			0));

		if (reuseHeader)
		{
			pngPos = returnPos;
		}
		else
		{
			writeChunk(trnsType, palette.length);
			for (int k = 0; k < palette.length; k++)
			{
				// The top nibble of each entry gives the alpha, scaled the same way.
				pngBuffer[pngPos++] = (byte) (((palette[k] & 0xf000) >> 12) * 17);
			}
			writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart,
				0));

			// Each row gets one extra byte, the filter type 0, so a 22 by 2 strip gives t = 46.
			int t = width * height + height;
			// Data length is t plus 2 zlib header bytes, 5 stored-block header bytes and 4 Adler
			// bytes; for t = 46 that is 57.
			writeChunk(idatType, t + 11);
			pngBuffer[pngPos++] = 0x78;
			pngBuffer[pngPos++] = (byte) 0xda;
			// Stored final block header: the length t in little-endian order, then its one's
			// complement; t must fit in 16 bits.
			pngBuffer[pngPos++] = 1;
			pngBuffer[pngPos++] = (byte) t;
			pngBuffer[pngPos++] = (byte) (t >>> 8);
			pngBuffer[pngPos++] = (byte) (~t);
			pngBuffer[pngPos++] = (byte) (~t >>> 8);

			int start = pngPos;
			for (int k = 0; k < height; k++)
			{
				pngBuffer[pngPos++] = 0;
				System.arraycopy(pixels, k * width, pngBuffer, pngPos, width);
				pngPos += width;
			}
			long checksum = adler32(1,
				pngBuffer, start, t);
			writeInt((int) checksum);
			writeInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart,
				0));
			writeBytes(iendChunk);
		}
		// Gives other threads a turn before the image decode.
		Thread.yield();
		return Image.createImage(pngBuffer, 0, pngPos);
	}

	private static byte[] loadTilePixels()
	{
		byte[] data = null;
		try
		{
			// The palette comes from the frame data entry indexed by choiceBuffer[1].
			byte slot = choiceBuffer[1];
			AssetLoader.open("/5");

			Sprite sprite;
			data = (sprite = loadFrame(10, false)).getPixels(0);
			int w = sprite.getWidth(0);
			int h = sprite.getHeight(0);
			byte[] buffer = new byte[770 + w * h];

			int pos = 0;
			buffer[pos++] = (byte) (w & 0xff);
			buffer[pos++] = (byte) (h & 0xff);

			// Entries beyond the sprite's palette are padded with black so the 768-byte palette
			// area is always full.
			int pad = 256 - sprite.frameData[slot].length / 3;
			int c = sprite.frameData[slot].length / 3;
			for (int i = 0; i < c; i++)
			{
				buffer[pos++] = sprite.frameData[slot][i * 3];
				buffer[pos++] = sprite.frameData[slot][i * 3 + 1];
				buffer[pos++] = sprite.frameData[slot][i * 3 + 2];
			}
			for (int i = 0; i < pad; i++)
			{
				buffer[pos++] = 0;
				buffer[pos++] = 0;
				buffer[pos++] = 0;
			}

			System.arraycopy(data, 0, buffer, 770, w * h);
			AssetLoader.close();
			data = buffer;
		}
		catch (Exception exception)
		{
			// Any failure, including an out-of-range slot, yields null instead of an exception.
			data = null;
		}
		return data;
	}

	// Samples one source row into rowBuffer, writing it from both ends towards the middle.
	private static void scaleRow(byte[] source, int outPos, int targetHeight, int rowIndex,
		int rowLength)
	{
		int half = targetHeight;
		int stride = source[0] & 0xff;
		// Positions are fixed-point with 8 fractional bits; 770 skips the header and palette to
		// reach the requested row.
		int pos = ((2 + 768 + stride * rowIndex) << 8);
		// For stride 44 and target 22 the step is 512, that is 2 source pixels per output pixel,
		// and idx starts half a step in.
		int step = (stride << 8) / targetHeight;
		int idx = pos + (step >> 1);
		rowBuffer = new byte[rowLength];
		// Each pass writes the same sample at both ends, so for target 22 the loop runs 12 times
		// and indices 10 and 11 are written from both sides.
		while (targetHeight >= half / 2)
		{
			rowBuffer[outPos++] = rowBuffer[--targetHeight] = (byte) (source[idx >> 8] & 0xff);
			idx += step;
		}
	}

	/**
	 * Mixes each palette entry with the tint by blend/256; blend 256 gives the pure tint and 0 the
	 * original colour, always fully opaque.
	 */
	private static void buildBlendedPalette(int[] palette, byte[] colors, int tint, int blend, int skipIndex)
	{
		// Tint channels are premultiplied once so each entry needs only one multiply per channel.
		int tintRed = ((tint >> 16) & 0xff) * blend;
		int tintGreen = ((tint >> 8) & 0xff) * blend;
		int tintBlue = (tint & 0xff) * blend;
		int inverse = 256 - blend;

		int pos = 2;
		int index = 0;
		while (index < 256)
		{
			int red = colors[pos++] & 0xff;
			int green = colors[pos++] & 0xff;
			int blue = colors[pos++] & 0xff;
			// The skipped index becomes fully transparent black; callers here pass -1, so no entry
			// is skipped.
			if (index == skipIndex)
			{
				palette[index++] = 0;
				continue;
			}
			palette[index++] = ((((tintRed + red * inverse) >> 8) << 16)
				| (((tintGreen + green * inverse) >> 8) << 8)
				| ((tintBlue + blue * inverse) >> 8)
				| 0xff000000);
		}
	}

	private static void buildPalette(int[] palette, byte[] colors, int skipIndex)
	{
		int pos = 2;
		int index = 0;
		while (index < 256)
		{
			int red = colors[pos++] & 0xff;
			int green = colors[pos++] & 0xff;
			int val = colors[pos++] & 0xff;
			if (index == skipIndex)
			{
				palette[index++] = 0;
				continue;
			}
			palette[index++] = 0xff000000 | red << 16 | green << 8 | val;
		}
	}

	// Builds one image per size step of 8, tinting the palette towards colorA/colorB near the size limits.
	private static void buildScaledFrames(byte[][] source, Image[][] images, int maxSize, int minSize,
		int frameHeight, int colorA, int colorB, int nearSize, int farSize, int divisor)
	{
		int[] palette = new int[256];
		for (int i8 = 0; i8 < 1; i8++)
		{
			int rows = (source[i8][1] & 0xff);
			int idx = 0;
			int start = 0;
			int blendColor = 0;
			// For sizes at or above nearSize the tint towards colorA grows to 256 at maxSize, and
			// at or below farSize the tint towards colorB grows to 256 at minSize; other sizes
			// keep the plain palette.
			for (int size = minSize; size <= maxSize; size += 8)
			{
				start = 0;
				if (size >= nearSize)
				{
					// Divides by zero if nearSize equals maxSize while the size reaches it.
					start = ((size - nearSize) << 8) / (maxSize - nearSize);
					blendColor = colorA;
				}
				else if (size <= farSize)
				{
					start = ((farSize - size) << 8) / (farSize - minSize);
					blendColor = colorB;
				}

				if (start != 0)
				{
					buildBlendedPalette(palette, source[i8], blendColor, start, -1);
				}
				else
				{
					buildPalette(palette, source[i8], -1);
				}

				// The source row depends on the size, so different widths show different rows; the
				// modulo keeps it inside the sheet.
				int row = (256000 / size * (rows - 1) / divisor) % rows;
				scaleRow(source[i8], 0, size, row, maxSize * 2);
				// Copies the first row into the second, giving the 2-row strip buildPngImage reads
				// at offset k * width.
				System.arraycopy(rowBuffer, 0, rowBuffer, size, size);

				short[] packed = new short[palette.length];
				for (int k = 0; k < packed.length; k++)
				{
					// Packs each ARGB colour into four 4-bit fields in the order alpha, red,
					// green, blue, matching what buildPngImage expands.
					packed[k] = (short) ((short) ((palette[k] & 0xff000000) >> 28 << 12)
						| (short) ((palette[k] & 0xff0000) >> 20 << 8)
						| (short) ((palette[k] & 0xff00) >> 12 << 4)
						| (short) ((palette[k] & 0xff) >> 4));
				}

				images[i8][idx] = buildPngImage(packed, false, rowBuffer, size,
					frameHeight);
				idx++;

				row++;
				if (row >= rows)
				{
				}
			}
		}

		images[1] = images[0];
		rowBuffer = null;
	}

	private static void markReleased(int slot)
	{
		pendingRelease[slot] = true;
	}

	/**
	 * Reads the record at index from the open archive; with clear set, every frame is reset and
	 * the frame data, paintPending and paused references are dropped.
	 */
	private static Sprite loadFrame(int index, boolean clear)
		throws Exception
	{
		Sprite sprite;
		(sprite = new Sprite()).load(AssetLoader.readRecord(index), 0);
		if (clear)
		{
			for (int k = 0; k < sprite.frameCount; k++)
			{
				sprite.resetFrame(k, 0, -1, -1);
			}
			sprite.frameData = (byte[][]) null;
			sprite.paintPending = null;
			sprite.paused = null;
		}
		return sprite;
	}

	private static void loadCachedFrame(int index, boolean clear)
		throws Exception
	{
		spriteSetB[index] = loadFrame(index, clear);
	}

	private static void unloadCachedFrame(int index)
	{
		spriteSetB[index] = null;
	}

	private static void loadActiveFrame(int index, boolean clear)
		throws Exception
	{
		spriteSetA[index] = loadFrame(index, clear);
	}

	private static void unloadActiveFrame(int index)
	{
		spriteSetA[index] = null;
	}

	// Runs one step of the staged resource loading; returns true only for the pause step.
	final static boolean runStage(int stage)
		throws Exception
	{
		switch (stage)
		{
			case 2:
			{
				// The five car records are read from the archive opened in stage 1, then closed
				// here.
				for (int slot = 0; slot < 5; slot++)
				{
					readCarRecord(slot);
				}
				AssetLoader.close();
				break;
			}
			case 3:
			{
				AssetLoader.open("/5");
				break;
			}
			case 1:
			{
				// Stage 1 also allocates bonusZones and activeIds before stage 8 loads one active
				// sprite per activeIds entry.
				persistState(true);
				bonusZones = new short[5][4];
				activeIds = new int[5];
				AssetLoader.open("/8");
				break;
			}
			case 4:
			{
				fonts[0] = null;
				loadFont(0, 0);
				break;
			}
			case 6:
			{
				System.gc();
				break;
			}
			case 7:
			{
				fonts[0].resetFrame(0, 0, -1, -1);
				fonts[0].resetFrame(1, 0, -1, -1);
				fonts[0].resetFrame(3, 0, -1, -1);
				fonts[0].resetFrame(2, 0, -1, -1);
				fonts[0].frameData = (byte[][]) null;
				fonts[0].paintPending = null;
				fonts[0].paused = null;
				break;
			}
			case 8:
			{
				for (int slot = 0; slot < 5; slot++)
				{
					loadActiveFrame(activeIds[slot], false);
				}
				break;
			}
			case 9:
			{
				AssetLoader.close();
				break;
			}
			case 10:
			{
				AssetLoader.open("/3");
				if (backImage == null)
				{
					Image source = AssetLoader.loadImage(4);
					backImage = Image.createImage(128, 140);
					Graphics graphics;
					(graphics = backImage.getGraphics()).drawImage(source, 0, 0,
						20);
					// Coins values 6 and 29 darken the background; for 29 stage 24 also skips
					// drawing it into the buffer.
					if (coins == 6 || coins == 29)
					{
						// Darken the background with a checkerboard of black pixels.
						graphics.setColor(0);
						for (int row = 0; row < 140; row++)
						{
							// Starting at row % 2 shifts each row by one, so every second pixel is
							// black in a checkerboard.
							for (int col = row % 2; col < 128; col += 2)
							{
								graphics.fillRect(col, row, 1, 1);
							}
						}
					}
				}
				iconImage = AssetLoader.loadImage(5);
				break;
			}
			case 11:
			{
				AssetLoader.close();
				break;
			}
			case 12:
			{
				AssetLoader.open("/7");
				break;
			}
			case 13:
			{
				// Loads one cached frame per emptyGrid entry up to difficulty2, then frame 0;
				// stage 15 adds frames 1 and 2.
				for (int k = 0; k < difficulty2; k++)
				{
					loadCachedFrame(emptyGrid[k][0], true);
				}
				loadCachedFrame(0, true);
				break;
			}
			case 15:
			{
				loadCachedFrame(1, true);
				loadCachedFrame(2, true);
				break;
			}
			case 16:
			{
				AssetLoader.close();
				break;
			}
			case 17:
			{
				AssetLoader.open("/1");
                int maxA, maxB, maxC;
                // The buffer size is the largest of 5 and ScreenScale, which is 5 while
                // ScreenScale is 3.
                buffer = new byte[maxC = Math.max(maxB = Math.max(maxA = Math.max(0, 5), ScreenScale), 5)];
				cursor = 0;
				AssetLoader.close();
				break;
			}
			case 18:
				tileData = new byte[ScreenScale][][];
				gridData = new int[ScreenScale][][];
				AssetLoader.open("/2");
				for (int level = 0; level < ScreenScale; level++)
				{
					// Each level's table starts at the offset in itemLayout[level][0] and begins
					// with a frame count byte.
					AssetLoader.seek(itemLayout[level][0]);
					int frameCount = AssetLoader.readByte();
					tileData[level] = new byte[frameCount][32];
					gridData[level] = new int[frameCount][14];
					for (int frame = 0;frame < frameCount; frame++)
					{
						// Fields are stored out of index order, so the read order must match the
						// record layout exactly.
						gridData[level][frame][0] = AssetLoader.readByte();
						gridData[level][frame][6] = AssetLoader.readShort();
						gridData[level][frame][7] = AssetLoader.readShort();
						gridData[level][frame][8] = AssetLoader.readShort();
						gridData[level][frame][1] = AssetLoader.readByte();
						gridData[level][frame][2] = AssetLoader.readShort();
						gridData[level][frame][3] = AssetLoader.readShort();
						gridData[level][frame][9] = AssetLoader.readByte();
						gridData[level][frame][10] = AssetLoader.readByte();
						gridData[level][frame][11] = AssetLoader.readByte();
						gridData[level][frame][12] = AssetLoader.readByte();
						gridData[level][frame][13] = AssetLoader.readByte();
						gridData[level][frame][4] = AssetLoader.readByte();
						gridData[level][frame][5] = AssetLoader.readByte();
						AssetLoader.readBytes(tileData[level][frame], 0, 32);
					}
					// Scales field 6 of entry 1 by 322/256, so 1000 becomes 1257; a level with
					// fewer than 2 entries throws here.
					gridData[level][1][6] *= 322;
					gridData[level][1][6] >>= 8;
				}
				AssetLoader.close();
				break;
			case 19:
			{
				AssetLoader.open("/4");
				AssetLoader.loadPair(0, lastKeyCode);
				AssetLoader.close();
				break;
			}
			case 20:
			{
				AssetLoader.open("/6");
				AssetLoader.releaseSlot(0);
				AssetLoader.releaseSlot(6);
				AssetLoader.close();
				break;
			}
			case 23:
			{
				// Created once and reused in later runs.
				if (bufferImage == null)
				{
					bufferImage = Image.createImage(128, 140);
					bufferGraphics = bufferImage.getGraphics();
				}
				break;
			}
			case 24:
			{
				if (coins != 29)
				{
					bufferGraphics.drawImage(backImage, 0, 0, 0);
				}
				break;
			}
			case 26:
			{
				// The only stage that returns true, after a one-second pause.
				Thread.sleep(1000);
				return true;
			}
			default:
				break;
		}
		return false;
	}

	private static void unloadLevel()
		throws Exception
	{
		// Must run while gridData and choiceBuffer are still set, since the chosen entry is read
		// below before gridData is cleared.
		bonusZones = (short[][]) null;
		// Frees active frames 0 to 10 and cached frames 0 to 2, the ranges the loading stages
		// fill.
		for (int i = 0; i < 11; i++)
		{
			unloadActiveFrame(i);
		}
		for (int i = 0; i < 3; i++)
		{
			unloadCachedFrame(i);
		}
		AssetLoader.clearCache();
		AssetLoader.unloadSlot(0);
		AssetLoader.unloadSlot(6);
		buffer = null;
		for (int i = 0; i < (fonts[0]).frameTimeNow[1].length; i++)
		{
			(fonts[0]).frameTimeNow[1][i] = null;
		}
		for (int i = 0; i < (fonts[0]).frameTimeNow[2].length; i++)
		{
			(fonts[0]).frameTimeNow[2][i] = null;
		}
		for (int i = 0; i < (fonts[0]).frameTimeNow[3].length; i++)
		{
			(fonts[0]).frameTimeNow[3][i] = null;
		}
		// choiceBuffer[1] selects the level and choiceBuffer[2] the entry; fields 9 to 13 become
		// the limits and extra, field 5 the race index.
		Race.raceIndex = gridData[choiceBuffer[1]][choiceBuffer[2]][5];
		limitLeft = gridData[choiceBuffer[1]][choiceBuffer[2]][9];
		limitTop = gridData[choiceBuffer[1]][choiceBuffer[2]][10];
		limitRight = gridData[choiceBuffer[1]][choiceBuffer[2]][11];
		limitBottom = gridData[choiceBuffer[1]][choiceBuffer[2]][12];
		extra = gridData[choiceBuffer[1]][choiceBuffer[2]][13];
		tileData = (byte[][][]) null;
		gridData = (int[][][]) null;
		activeIds = null;
		AssetLoader.release();
	}
}
