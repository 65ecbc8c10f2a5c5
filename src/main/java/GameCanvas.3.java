/*
 * Static part of a canvas class: fields shared by all its methods, helpers that draw numbers and
 * wrapped byte text through sprite fonts, saving and loading of scores and unlock masks in a
 * record store, and loaders that decode car, font and level tables from packed resources through
 * AssetLoader. The loaders only fill static fields, which the drawing helpers and other code read
 * later, so their order matters. loadCourseTables must run before loadFont, because loadFont
 * copies its character tables. loadLevel sizes slotX and the other per-slot arrays that drawSprite
 * indexes. drawNumber hands its digit range to the font through Sprite.textOffset and
 * Sprite.textLimit, then resets both to -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends
        Canvas implements Runnable, CommandListener
{
    static int[] pendingEvents;
    /**
     * Added to levelId in loadLevel when the variant is 2.
     */
    static int phase = 3;
    static int[][] levelLayout;
    static Graphics screenGraphics = null;
    static boolean wasPainting;
    static byte bootIndex;
    static Command cmdExit, cmdPause;
    static int[] levelTimes;
    static int gameMode;
    static int[] activeIds;
    static Sprite[] spriteSetA;
    static byte[][] spriteData;
    static Image[][] frameImages;
    static int[] slotX, slotY;
    static Sprite[] fonts;
    static byte[][] charMap;
    static short[][] charWidths;
    static int drawBusy;
    static int[] hudColors;
    static int bgColor;
    static int colorMain;
    static int colorSky;
    static int colorRoad;
    static int colorGrass;
    static int colorTrack;
    static int colorLine;
    static int segmentCount;
    static int colorCar;
    static int colorRival;
    /**
     * Half the track width as read from the level; loadLevel divides twice this value among the
     * lanes.
     */
    static int halfTrackWidth;
    static int pieceStep;
    /**
     * Lane count from bits 4 to 6 of the level flags byte; laneMask holds bits 0 to 3, and
     * activeLanes counts the mask bits set below laneCount.
     */
    static byte laneCount;
    static int laneStep;
    static int laneOffset;
    static int activeLanes;
    static int laneMask;
    /**
     * Number of entries in the kept level block; curveTable, propY, propKind, objectSpriteIds and
     * propScale all have this length.
     */
    static int mapWidth;
    static int[] curveTable;
    static int[] propY;
    static byte[] propKind;
    static int startFrame;
    static int positionCount;
    static int objectCount;
    static byte[] mapData2;
    static short[][][] collisionGrid;
    static short[][] collisionRows;
    static int signCount;
    static int[] bandWidths;
    static int[][] bandColors;
    static byte[] bandFlags;
    static short[][] leftEdge;
    static short[][] pathB;
    static int[] edgeTopY;
    static int[] edgeBottomY;
    static int markerCount;
    static byte[] markerKind;
    static short[] markerPos;
    static short[] objectSpriteIds;
    static byte[] propScale;
    static int gateCount;
    static int tileCount;
    static int[] sectionColors;
    static short[] cornerX;
    static short[] cornerY;

    /**
     * Four fixed entries per axis, filled with constants at the end of loadLevel.
     */
    static int[] cameraTargetX;
    static int[] cameraTargetY;
    static int[] cameraTargetZ;

    /**
     * Slot whose sprite drawSprite draws with focusColor swapped into its lastFrameTime field.
     */
    static int focusSlot;
    static short[][] bonusZones;
    static int lapMask;
    static int newUnlockMask;
    static boolean bonusShown;

    /**
     * Scratch buffer for drawNumber, filled from its last byte toward the front; one shared
     * instance, so each call overwrites the previous contents.
     */
    static final byte[] digitBuffer = new byte[12];

    static int focusColor;

    /**
     * Serialized by persistState as four big-endian bytes per entry into an 80-byte record, so it
     * must have at most 17 entries to leave room for the nine trailing bytes.
     */
    static int[] bestScores2;

    static void drawSprite(int spriteIndex, int x, int y)
    {
        // Saves the field so the focusColor override lasts for this one draw only; later draws of
        // the same sprite see the original value again.
        int lastFrameTime = spriteSetA[slotX[spriteIndex]].lastFrameTime;
        if (slotX[spriteIndex] == focusSlot)
            spriteSetA[slotX[spriteIndex]].lastFrameTime = focusColor;
        // Draws the frame that sits six entries before the end of the sprite's frame data, at the
        // given position.
        spriteSetA[slotX[spriteIndex]].drawFrame(screenGraphics,
                (spriteSetA[slotX[spriteIndex]].frameData.length - 6), x, y, 0, 0,
                0);
        if (slotX[spriteIndex] == focusSlot)
            spriteSetA[slotX[spriteIndex]].lastFrameTime = lastFrameTime;
    }

    // Fills the part of the rectangle that lies inside the current clip region.
    private static void fillClipRect(int x, int y, int w, int h)
    {
        int x2, y2;
        final int right = (x2 = screenGraphics.getClipX()) + screenGraphics.getClipWidth();
        final int bottom = (y2 = screenGraphics.getClipY()) + screenGraphics.getClipHeight();
        // A rectangle ending exactly on the clip's left or top edge passes this test: with x=0,
        // w=10 and clip x 10, x+w is not below 10, and the trim below sets w to 0, so fillRect
        // draws nothing.
        if (x >= right || x + w < x2 || y >= bottom || y + h < y2)
            return;
        // Trims the left overflow and moves x onto the clip edge, so the right edge of the
        // rectangle stays where it was.
        if (x < x2)
        {
            w -= x2 - x;
            x += x2 - x;
        }
        // Cuts the width back to the clip's right edge: with a clip from 0 to 100, x=90 and w=20
        // become x=90 and w=10.
        if (x + w >= right)
            w -= x + w - right;
        if (y < y2)
        {
            h -= y2 - y;
            y += y2 - y;
        }
        if (y + h >= bottom)
            h -= y + h - bottom;
        screenGraphics.fillRect(x, y, w, h);
    }

    // format: high 16 bits hold the minimum digit count, low 16 bits the decimal point position.
    private static int drawNumber(int value, int prefixId,
                                  int format, int fontIndex, int x, int y, int flags)
    {

        // The number is written right to left into digitBuffer. With value 1234 and format
        // (6<<16)|2, the bytes 4 and 3 go in first, then a '.' after the second digit, then 2 and
        // 1, then two padding zeros, giving "0012.34". The padding counts digits, not the dot.
        int digits = 0;
        final int width = format >> 16;
        final int decimalAt = format & 0xffff;

        int pos = digitBuffer.length - 1;

        // The resource text ends up after the number: it fills the tail of the buffer, a space
        // goes just before it, and the digits are written in front of that space.
        if (prefixId >= 0)
        {
            byte[] prefix;
            final int length =
                    (prefix = AssetLoader.readResource(prefixId)).length;
            final int start = pos - length;
            System.arraycopy(prefix, 0, digitBuffer, start + 1, length);
            digitBuffer[start] = ' ';
            pos = start - 1;
        }

        // A do-while, so a value of 0 still writes a single '0'.
        do
        {
            ++digits;
            digitBuffer[pos--] = (byte) ((value % 10) + '0');
            value /= 10;
            if (decimalAt == digits)
                digitBuffer[pos--] = '.';
        }
        while (pos >= 0 && value > 0);

        for (int j = digits; j < width; ++j)
            digitBuffer[pos--] = (byte) '0';

        // Restricts the font to the filled tail of the buffer; resetting both fields to -1 after
        // the draw keeps the range from applying to later text.
        Sprite.textOffset = pos + 1;
        Sprite.textLimit = digitBuffer.length;
        drawBytes(digitBuffer, fontIndex, x, y, flags);
        Sprite.textOffset = Sprite.textLimit = -1;

        // Returns the width the font leaves in Sprite.lastWidth after the draw.
        return Sprite.lastWidth;
    }

    /**
     * Returns the index where the line starting at start should break. That is the space after the
     * last word that fit, or the end of the text, or the index just past a newline. Words are
     * measured through the font, which reports its width in Sprite.lastWidth, and each space
     * counts as 4. If the first word already overflows, the line breaks at the space after it, so
     * an overlong word still gets a line of its own.
     */
    private static int findLineBreak(byte[] text, int fontIndex,
                                     int start, int maxWidth)
    {
        int pos = start;
        int len = text.length;
        boolean inWord = true;

        int measured = 0;
        int breakPos = pos;
        int wordStart = pos;

        // Spaces alone can push measured past maxWidth; the loop then exits and returns the last
        // recorded break.
        while (measured < maxWidth)
        {
            // At the end of the text or a newline, the last word is measured. With maxWidth 50 and
            // "ab cd" where each word is 30 wide, 30 + 4 + 30 = 64, which overflows, so the break
            // at index 2 is returned.
            if (pos == len || text[pos] == '\n')
            {
                if (inWord)
                {
                    fonts[fontIndex].measure(text, wordStart, pos);
                    measured += Sprite.lastWidth;
                }
                if (measured >= maxWidth && start != breakPos)
                    return breakPos;
                // step past the newline, if there is one
                return pos + (pos >= len ? 0 : 1);
            }

            // A call that starts on a space measures an empty word there and records that space as
            // breakPos. breakPos then still equals start, so an overflow in the next word returns
            // the space after that word instead.
            if (inWord)
            {
                if (text[pos] == ' ')
                {
                    fonts[fontIndex].measure(text, wordStart, pos);
                    measured += Sprite.lastWidth;
                    if (measured >= maxWidth)
                    {
                        if (start == breakPos)
                            return pos;
                        return breakPos;
                    }
                    breakPos = pos;
                    inWord = false;
                }
                else
                    ++pos;
            }
            else
            {
                if (text[pos] == ' ')
                {
                    measured += 4;
                    ++pos;
                }
                else
                {
                    wordStart = pos;
                    inWord = true;
                }
            }
        }

        return breakPos;
    }

    private static byte[] wrapLines(byte[] text, int fontIndex,
                                    int maxWidth)
    {
        int pos = 0;
        int len;

        // Works on a copy, so the input array is left as it was; findLineBreak keeps measuring the
        // input, not the copy.
        byte[] wrapped = new byte[len = text.length];
        System.arraycopy(text, 0, wrapped, 0, len);

        while (pos != len)
        {
            int next = findLineBreak(text, fontIndex, pos, maxWidth);
            // If no progress is made, the loop jumps to the end so it always terminates; the rest
            // of the text is then left unwrapped.
            if (next == pos)
                next = len;
            // Writes a '\n' at each returned break index other than the end, so the wrapped array
            // keeps the original length.
            if (next != len)
                wrapped[next] = '\n';
            pos = next;
        }
        return wrapped;
    }

    private static void drawResourceText(int resId, int fontIndex, int x, int y, int flags)
    {
        drawBytes(AssetLoader.readResource(resId), fontIndex, x, y, flags);
    }

    private static void drawString(String text, int fontIndex, int x, int y, int flags)
    {
        byte[] bytes = new byte[text.length()];
        // Each char is cast to byte, so only its low 8 bits reach the font.
        for (int j = 0; j < text.length(); ++j)
            bytes[j] = (byte) text.charAt(j);
        drawBytes(bytes, fontIndex, x, y, flags);
    }

    private static void drawBytes(byte[] bytes, int fontIndex, int x, int y, int flags)
    {
        fonts[fontIndex].draw(screenGraphics, bytes, x, y, flags);
    }

    private static void drawBytesAlt(byte[] bytes, int fontIndex, int x, int y, int flags)
    {
        fonts[fontIndex].drawAlt(screenGraphics, bytes, x, y, flags);
    }

    private static byte[] concatBytes(byte[] first, byte[] second)
    {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }


    //FILE HANDLE
    private static boolean persistState(boolean save)
    {
        RecordStore store = null;
        int i, j;
        try
        {
            // Record layout: 4 big-endian bytes per bestScores2 entry, then lapMask, then
            // newUnlockMask (4 bytes each), then a bonusShown byte; the remaining bytes of the 80
            // stay zero.
            byte[] buf = new byte[80];
            store = RecordStore.openRecordStore("Rally", true);
            if (save)
            {
                // i advances four bytes per score, so after the loop it points at the first byte
                // after the scores, where the masks go.
                for (i = 0, j = 0; j < bestScores2.length; ++j, i += 4)
                {
                    buf[i] = (byte) (bestScores2[j] >>> 24);
                    buf[i + 1] = (byte) (bestScores2[j] >>> 16);
                    buf[i + 2] = (byte) (bestScores2[j] >>> 8);
                    buf[i + 3] = (byte) (bestScores2[j] & 0xff);
                }
                buf[i] = (byte) (lapMask >>> 24);
                buf[i + 1] = (byte) (lapMask >>> 16);
                buf[i + 2] = (byte) (lapMask >>> 8);
                buf[i + 3] = (byte) (lapMask & 0xff);
                buf[i + 4] = (byte) (newUnlockMask >>> 24);
                buf[i + 5] = (byte) (newUnlockMask >>> 16);
                buf[i + 6] = (byte) (newUnlockMask >>> 8);
                buf[i + 7] = (byte) (newUnlockMask & 0xff);
                buf[i + 8] = (byte) (bonusShown ? 1 : 0);
                // An empty store gets its first record added, and in a record store that record
                // has ID 1, which is the ID used by setRecord and getRecord here.
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(buf, 0, buf.length);
                    return true;
                }
                store.setRecord(1, buf, 0, buf.length);
                return true;
            }
            try
            {
                byte[] record = store.getRecord(1);
                // Loading assumes record 1 is at least as long as the save layout; a shorter
                // record throws an exception that no catch here handles.
                for (i = 0, j = 0; i < bestScores2.length; ++i, j += 4)
                {
                    bestScores2[i] =
                            ((record[j] & 0xff) << 24) |
                                    ((record[j + 1] & 0xff) << 16) |
                                    ((record[j + 2] & 0xff) << 8) |
                                    (record[j + 3] & 0xff);
                }
                // The top byte is masked with 0x7f, so the sign bit is cleared: a mask saved with
                // bit 31 set loads without it.
                lapMask =
                        ((record[j] & 0x7f) << 24) |
                                ((record[j + 1] & 0xff) << 16) |
                                ((record[j + 2] & 0xff) << 8) |
                                (record[j + 3] & 0xff);
                newUnlockMask =
                        ((record[j + 4] & 0x7f) << 24) |
                                ((record[j + 5] & 0xff) << 16) |
                                ((record[j + 6] & 0xff) << 8) |
                                (record[j + 7] & 0xff);
                bonusShown = (record[j + 8] == 1);
                return true;
            }
            catch (InvalidRecordIDException iriExp)
            {
                return (false);
            }
        }
        catch (RecordStoreException rsExp)
        {
            return (false);
        }
        finally
        {
            // Closes the store on every path, including the early returns, and ignores a failure
            // to close.
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException rsExp)
                {
                }
            }
            System.gc();
        }
    }

    //CAR MODEL
    private static int loadCarModel(int index, CarModel model)
    {
        // Returns the first byte of the entry, or -1 if reading throws before it; any exception is
        // swallowed, so the model may be left partly filled.
        int j, offset = -1;
        try
        {
            AssetLoader.open("/8");
            AssetLoader.seek(index);
            model.drag(0, 0, 0, 0);
            offset = AssetLoader.readByte();
            // Shorts shifted left by 12 become fixed-point values with 12 fraction bits.
            model.baseWidth = AssetLoader.readShort() << 12;
            model.gearRatios = AssetLoader.readBits(AssetLoader.readShort(), 8);
            // Four shorts are read and each one overwrites ratio, so only the last value stays;
            // the others just move the stream forward. The scale is 10/36: a raw 36 gives
            // (36<<12)*10/36 = 40960, which is 10.0 in this fixed point.
            for (j = 0; j < 4; ++j)
                model.ratio = (AssetLoader.readShort() << 12) * 10 / 36;
            int gears = AssetLoader.readByte();
            // One more slot than gears, with entry 0 fixed at 0, so entry g+1 holds gear g's value
            // in the same 10/36 fixed-point scale.
            model.rpmCurve = new int[gears + 1];
            model.rpmCurve[0] = 0;
            for (j = 0; j < gears; j++)
                model.rpmCurve[j + 1] = ((AssetLoader.readShort() << 12) * 10) / 36;
            model.rpmTable = new short[9];
            model.rpmTable[0] = (short) ((AssetLoader.readByte() * 10) << 2);
            model.rpmTable[1] = (short) ((AssetLoader.readByte() * 10) << 2);
            // This entry is scaled by 100 and also copied into maxSpeed.
            model.rpmTable[2] = (short) (AssetLoader.readByte() * 100);
            model.maxSpeed = model.rpmTable[2];
            model.rpmTable[3] = (short) (AssetLoader.readByte());
            model.rpmTable[4] = (short) (AssetLoader.readByte() * 10);
            model.rpmTable[5] = (short) (AssetLoader.readByte() * 10);
            model.rpmTable[6] = (short) (AssetLoader.readByte());
            model.rpmTable[7] = (short) (AssetLoader.readByte());
            model.rpmTable[8] = (short) (AssetLoader.readByte());
            model.handling = (byte) AssetLoader.readByte();
        }
        catch (Exception e)
        {
        }
        return offset;
    }

    /**
     * Reads from whichever resource AssetLoader has open, so the caller must open it first. Needs
     * levelLayout[i], activeIds and a bonusZones[i] of at least four entries. Exceptions go to the
     * caller.
     */
    private static void readCarRecord(int i) throws Exception
    {
        AssetLoader.seek(levelLayout[i][0]);
        activeIds[i] = AssetLoader.readByte();
        AssetLoader.skip(12);
        // Skips a variable block whose size is twice the byte just read plus 9.
        AssetLoader.skip(AssetLoader.readByte() * 2 + 9);
        AssetLoader.readByte();
        bonusZones[i][0] = (short) AssetLoader.readByte();
        bonusZones[i][1] = (short) AssetLoader.readByte();
        bonusZones[i][2] = (short) AssetLoader.readByte();
        bonusZones[i][3] = (short) AssetLoader.readShort();
    }

    //FONT

    private static void loadCourseTables()
    {
        // Builds one lookup table that maps a character code to a glyph index, from entry 1 of the
        // resource AssetLoader already has open.
        charMap = new byte[1][];
        charWidths = new short[1][4];
        int i = 0;
        try
        {
            for (i = 0; i < 1; ++i)
            {
                AssetLoader.seek(1 + i);
                final int count = AssetLoader.readShort();
                // The table length is the stored highest code plus one. Example: codes 65, 66 and
                // 67 with highest code 67 give 68 entries, with [65]=0, [66]=1 and [67]=2.
                charMap[i] = new byte[(AssetLoader.readShort()) + 1];
                for (int j = 0; j < 4; ++j)
                    charWidths[i][j] = (short) AssetLoader.readShort();
                // Zeroes every entry first, so a code that is not listed maps to glyph 0, the same
                // as the first listed code.
                for (int j = 0; j < charMap[i].length; ++j)
                    charMap[i][j] = 0;
                for (int j = 0; j < count; ++j)
                    charMap[i][AssetLoader.readShort()] = (byte) j;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Must run after loadCourseTables; charMap and charWidths each have one entry there, so only
     * fontIndex 0 finds its tables. fonts must already be allocated.
     */
    private static void loadFont(int index, int fontIndex) throws Exception
    {
        fonts[fontIndex] = new Sprite();
        fonts[fontIndex].load(AssetLoader.readBlock(index), 0);
        fonts[fontIndex].charMap = charMap[fontIndex];
        fonts[fontIndex].charWidths = charWidths[fontIndex];
    }

    //LEVEL
    private static void loadLevel(int levelId, int variant)
    {
        // Variant 2 reads a different entry, moved by the current phase.
        if (variant == 2)
            levelId += phase;
        int i, j;
        try
        {
            AssetLoader.open("/2");
            AssetLoader.seek(levelId);
            // Each level entry has one 51-byte block per section. The two skips and the byte read
            // between them add up to 51 times sections, so only the byte at offset 7 of the chosen
            // variant's block is kept. Example: 3 sections, variant 1: skip 58, read 1, skip 94,
            // for 153 bytes.
            final int sections = AssetLoader.readByte();
            AssetLoader.skip(7 + (51 * variant));
            final int extra = AssetLoader.readByte();
            AssetLoader.skip(43 + (51 * (sections - variant - 1)));
            hudColors = new int[7];
            hudColors[0] = AssetLoader.readByte();
            bgColor = AssetLoader.readByte();
            colorMain = AssetLoader.readByte();
            // Operands are evaluated left to right, so the three bytes are read as red, green,
            // blue. The red byte is not masked with 0xFF, so this depends on readByte returning
            // values in 0..255.
            colorSky = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            colorRoad = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            colorGrass = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            colorTrack = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            colorLine = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            segmentCount = AssetLoader.readShort();
            hudColors[2] = AssetLoader.readByte();
            hudColors[3] = AssetLoader.readByte();
            hudColors[4] = AssetLoader.readShort();
            hudColors[5] = AssetLoader.readShort();
            hudColors[6] = AssetLoader.readShort();
            colorCar = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            colorRival = 0xff000000 | (AssetLoader.readByte() << 16)
                    | ((AssetLoader.readByte() & 0xFF) << 8) | AssetLoader.readByte() & 0xFF;
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            halfTrackWidth = AssetLoader.readShort();
            pieceStep = AssetLoader.readShort();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            byte flagsByte;
            // Bits 4 to 6 of the flags byte give the lane count, and bits 0 to 3 the lane mask.
            laneCount = (byte) (((flagsByte = (byte) AssetLoader.readByte()) & 0x70) >> 4);
            laneMask = (byte) (flagsByte & 0x0f);
            // Lanes split the full width evenly, and laneOffset centres them. halfTrackWidth 300
            // and 3 lanes give a step of 200 and an offset of -200, so lanes sit at -200, 0 and
            // 200. A lane count of 0 throws here, and the outer catch stops the rest of the load.
            laneStep = (halfTrackWidth * 2) / laneCount;
            laneOffset = -(laneStep * laneCount) / 2 + laneStep / 2;
            activeLanes = 0;
            for (i = 0; i < laneCount; ++i)
            {
                if (((laneMask >> i) & 0x01) == 1)
                {
                    ++activeLanes;
                }
            }
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            startFrame = AssetLoader.readByte();
            // 255 in the file means no start frame, stored as -1.
            if (startFrame == 255)
                startFrame = -1;
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readShort();
            AssetLoader.readShort();
            AssetLoader.readShort();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            gateCount = AssetLoader.readShort();
            AssetLoader.readByte();
            AssetLoader.readByte();
            AssetLoader.readByte();
            tileCount = AssetLoader.readByte();
            // With no tiles the three arrays are set to null, so readers must check them before
            // use.
            if (tileCount != 0)
            {
                sectionColors = new int[tileCount];
                cornerX = new short[tileCount];
                cornerY = new short[tileCount];
                for (i = 0; i < tileCount; ++i)
                {
                    sectionColors[i] = 0xff000000 |
                            (AssetLoader.readByte() << 16) |
                            ((AssetLoader.readByte() & 0xff) << 8) |
                            (AssetLoader.readByte() & 0xff);
                    cornerX[i] = (short) (AssetLoader.readShort());
                    cornerY[i] = (short) (AssetLoader.readShort());
                }
            }
            else
            {
                sectionColors = null;
                cornerX = cornerY = null;
            }
            edgeTopY = new int[AssetLoader.readShort()];
            edgeBottomY = new int[edgeTopY.length];
            leftEdge = new short[edgeTopY.length][];
            pathB = new short[edgeTopY.length][];

            if (edgeTopY.length > 0)
            {
                for (i = 0; i < edgeTopY.length; ++i)
                {
                    // Each entry has four bytes where 0xff means absent. A pair is stored only
                    // when both of its values are present; otherwise its row stays null.
                    final int rawEdgeA = AssetLoader.readByte();
                    int edgeA = rawEdgeA == 0xff ? -1 : rawEdgeA;
                    final int rawEdgeB = AssetLoader.readByte();
                    int edgeB = rawEdgeB == 0xff ? -1 : rawEdgeB;
                    final int rawPathA = AssetLoader.readByte();
                    int pathStart = rawPathA == 0xff ? -1 : rawPathA;
                    final int rawPathB = AssetLoader.readByte();
                    int pathEnd = rawPathB == 0xff ? -1 : rawPathB;
                    if (edgeA >= 0 && edgeB >= 0)
                    {
                        leftEdge[i] = new short[2];
                        leftEdge[i][0] = (short) (edgeA);
                        leftEdge[i][1] = (short) (edgeB);
                    }
                    if (pathStart >= 0 && pathEnd >= 0)
                    {
                        pathB[i] = new short[3];
                        pathB[i][0] = (short) (pathStart);
                        pathB[i][1] = (short) (pathEnd);
                        // The third element starts at 0 and is not read from the file.
                        pathB[i][2] = 0;
                    }
                    edgeTopY[i] = AssetLoader.readShort();
                    edgeBottomY[i] = AssetLoader.readShort();
                }
            }
            objectCount = AssetLoader.readShort();
            if (objectCount > 0)
            {
                mapData2 = new byte[objectCount];
                collisionGrid = new short[objectCount][][];
                collisionRows = new short[objectCount][];
                for (i = 0; i < objectCount; ++i)
                {
                    // Each object has an optional header of hdrLen pairs of shorts, then a shape
                    // count, then its shapes.
                    int hdrLen = AssetLoader.readByte();
                    if (hdrLen > 0)
                    {
                        collisionRows[i] = new short[hdrLen * 2];
                        for (int k = 0; k < collisionRows[i].length; ++k)
                            collisionRows[i][k] =
                                    (short) (AssetLoader.readShort());
                    }
                    mapData2[i] = (byte) AssetLoader.readByte();
                    collisionGrid[i] = new short[mapData2[i]][];
                    for (j = 0; j < mapData2[i]; ++j)
                    {
                        byte kind = (byte) AssetLoader.readByte();
                        // Element 0 of each shape keeps its kind. Kind 0 reads three bytes, kinds
                        // 1 and 3 read four shorts, and kind 2 reads six shorts. Any other kind
                        // leaves the entry null and reads nothing more.
                        if (kind == 0)
                        {
                            collisionGrid[i][j] = new short[4];
                            collisionGrid[i][j][0] = kind;
                            collisionGrid[i][j][1] = (short) (AssetLoader.readByte());
                            collisionGrid[i][j][2] = (short) (AssetLoader.readByte());
                            collisionGrid[i][j][3] =
                                    (short) (AssetLoader.readByte());
                        }
                        else if (kind == 1 || kind == 3)
                        {
                            collisionGrid[i][j] = new short[5];
                            collisionGrid[i][j][0] = kind;
                            collisionGrid[i][j][1] = (short) (AssetLoader.readShort());
                            collisionGrid[i][j][2] = (short) (AssetLoader.readShort());
                            collisionGrid[i][j][3] = (short)
                                    (AssetLoader.readShort());
                            collisionGrid[i][j][4] = (short) (AssetLoader.readShort());
                        }
                        else if (kind == 2)
                        {
                            collisionGrid[i][j] = new short[7];
                            collisionGrid[i][j][0] = kind;
                            collisionGrid[i][j][1] = (short) (AssetLoader.readShort());
                            collisionGrid[i][j][2] = (short) (AssetLoader.readShort());
                            collisionGrid[i][j][3] = (short)
                                    (AssetLoader.readShort());
                            collisionGrid[i][j][4] = (short)
                                    (AssetLoader.readShort());
                            collisionGrid[i][j][5] = (short) (AssetLoader.readShort());
                            collisionGrid[i][j][6] = (short) (AssetLoader.readShort());
                        }
                    }
                }
            }
            signCount = AssetLoader.readShort();
            if (signCount > 0)
            {
                bandWidths = new int[signCount];
                bandFlags = new byte[signCount];
                bandColors = new int[signCount][2];
                for (i = 0; i < signCount; ++i)
                {
                    bandWidths[i] = AssetLoader.readShort();
                    bandFlags[i] = (byte) AssetLoader.readByte();
                    for (j = 0; j < 2; ++j)
                        bandColors[i][j] = 0xff000000
                                | (AssetLoader.readByte() << 16)
                                | ((AssetLoader.readByte() & 0xFF) << 8)
                                | AssetLoader.readByte() & 0xFF;
                }
            }
            markerCount = AssetLoader.readShort();
            if (markerCount > 0)
            {
                markerKind = new byte[markerCount];
                markerPos = new short[markerCount];
                for (i = 0; i < markerCount; ++i)
                {
                    markerKind[i] = (byte) AssetLoader.readByte();
                    markerPos[i] = (short) AssetLoader.readShort();
                }
            }
            // Game mode 3 gets a single position and every other mode four. slotIndexes has one
            // extra row, which stays all zeros.
            positionCount = ((gameMode == 3) ? 1 : 4);
            CarModel.slotIndexes = new int[positionCount + 1][];
            for (j = 0; j < positionCount + 1; ++j)
                CarModel.slotIndexes[j] = new int[3];
            for (j = 0; j < positionCount; ++j)
            {
                // The first three positions get 30*scale>>7 and later ones 20*scale>>7; a scale of
                // 128 gives 30 and 20.
                CarModel.slotIndexes[j][1] =
                        (j < 3 ? (30 * CarModel.scale) : (20 * CarModel.scale)) >> 7;
                CarModel.slotIndexes[j][0] = CarModel.slotIndexes[j][1];
                CarModel.slotIndexes[j][2] = j;
            }
            AssetLoader.readByte();
            // Skips the earlier blocks, each 5 bytes per entry, the same layout as the kept block
            // read below: a short, a short and a byte per entry. mapWidth is overwritten by each
            // block and ends with the kept block's count.
            for (i = 0; i < extra; ++i)
            {
                mapWidth = AssetLoader.readShort();
                AssetLoader.skip(mapWidth * 5);
            }
            mapWidth = AssetLoader.readShort();
            curveTable = new int[mapWidth];
            propY = new int[mapWidth];
            propKind = new byte[mapWidth];
            for (i = 0; i < mapWidth; ++i)
            {
                // Each short packs two signed 5-bit fields and a 6-bit kind. Example: 0x0880 has 1
                // in bits 11 to 15 and 2 in bits 6 to 10, so curveTable gets 2048/360 = 5 and
                // propY gets 4096/360 = 11. A field value of 16 becomes -16, giving -91.
                int angle = AssetLoader.readShort();
                int angle2 = (angle >> 11) & 0x1f;
                if (angle2 > 15)
                    angle2 -= 32;
                curveTable[i] = (angle2 << 11) / 360;
                angle2 = (angle >> 6) & 0x1f;
                if (angle2 > 15)
                    angle2 -= 32;
                propY[i] = (angle2 << 11) / 360;
                propKind[i] = (byte) (angle & 0x3f);
            }
            objectSpriteIds = new short[mapWidth];
            for (i = 0; i < mapWidth; ++i)
            {
                short sprite = (short) AssetLoader.readShort();
                objectSpriteIds[i] = (short) (sprite);
            }
            propScale = new byte[mapWidth];
            for (i = 0; i < mapWidth; ++i)
                propScale[i] = (byte) AssetLoader.readByte();
            // Six fixed slots plus one per edge entry read above.
            frameImages = new Image[6 + edgeTopY.length][];
            slotX = new int[6 + edgeTopY.length];
            slotY = new int[slotX.length];
            spriteData = new byte[slotX.length][];
            cameraTargetX = new int[4];
            cameraTargetX[0] = 280;
            cameraTargetX[1] = 280;
            cameraTargetX[2] = 260;
            cameraTargetX[3] = 250;
            cameraTargetY = new int[4];
            cameraTargetY[0] = 128;
            cameraTargetY[1] = 128;
            cameraTargetY[2] = 120;
            cameraTargetY[3] = 115;
            cameraTargetZ = new int[4];
            cameraTargetZ[0] = 0;
            cameraTargetZ[1] = 0;
            cameraTargetZ[2] = 10;
            cameraTargetZ[3] = 20;
            AssetLoader.close();
        }
        catch (Exception e)
        {
        }
    }

}
