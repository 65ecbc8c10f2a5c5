/*
 * Holds the game's shared static state and the helpers that run on it. initTables fills the lookup
 * tables and buffers once, so it must run before persistState or the drawing helpers. Images are
 * reached through numbered slots: setSlot points a slot at a layerA sprite and a size, and
 * drawItem or drawSprite draw through that slot, swapping the palette while doing so. Text is
 * drawn through fonts, which loadCharTables and then loadFont set up, and numberBuffer is filled
 * by drawNumber. persistState packs the best scores and flags into one record, and loadLevelHeader
 * and loadCarParams read car data through MathUtil's entry reader.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// This file is the second of seven parts of the RaceGame class. It holds static lookup tables and their setup,
// the sprite and slot bookkeeping, text and number drawing, clipped fills, word wrapping,
// saved-score storage in a record store, and loading of level, car and font data.
// Used here, declared in other parts:
//   private static void setState(int state)
//   private static void allocateBoard()
public final class RaceGame extends Canvas implements Runnable {

    /**
     * Fixed integer tables filled by initTables; their values are only read by code elsewhere in
     * the class.
     */
    static int []  keyMapA, keyMapB, keyMapC, cityMenuIds, scoreThresholds, bonusTimes, heights;

    static int [][] curveTable;

    static int levelCount = 3;

    static int [][] itemLayout, boxes, dataGrid, frameData;

    static Graphics graphics = null;
    static long frameTime;
    static int clipMode, panelX, currentMode, animIndex;
    static boolean musicEnabled = true;

    static byte [] configBytes;

    static int auxCounter;
    static boolean hasBonus, braking;

    static int [] counters, activeIds;
    static boolean dirtyFlag;

    static int mapPosition;
    /**
     * One byte per level and slot, sized levelCount * 4 and zeroed by initTables.
     */
    static byte [] bestRanks;
    static int [] scoreBonus;
    static byte [] bonusOrder;
    static int listSize;
    static byte []levelUnlocked;
    static PngSprite []layerA;
    static PngSprite []iconSprites, fonts;
    /**
     * A 10000-byte work buffer that initTables also hands to PngSprite.buffer, so both use the
     * same memory.
     */
    static byte []sharedBuffer;
    /**
     * Parallel arrays indexed by slot: imageIds picks a layerA sprite and imageSizes holds that
     * slot's base size, both written by setSlot.
     */
    static int []imageIds, imageSizes;
    static byte [][] bitmapRows;
    static short [][] barValues;
    static Image bgImage;
    static int [] colB;

    static int dayTo;
    static Car currentTrack;
    static int frameCounter;
    static boolean firstCircuit;
    static short [][] carParams;

    static int bestScore, bestTime;
    static boolean bossActive;

    /**
     * Shared scratch buffer for drawNumber, filled from its end backwards; 12 bytes must hold the
     * digits, a decimal point, padding and any appended text.
     */
    static final byte [] numberBuffer = new byte[12];

    static int effectMode, tileSize;

    /**
     * Best results, levelCount * 4 entries (12 when levelCount is 3), stored in the first 48 bytes
     * of the saved record.
     */
    static int[] bestScores;

/**
 * Changes to state while remembering mode, so drawCurrent can switch back to it later.
 */
static void setMode(int state, int mode) {
    setState(state);
    currentMode = mode;
}

// Restores the last mode set with setMode
private static void drawCurrent() {
    setState(currentMode);
}

/**
 * Switches to the state number held in panelX.
 */
private static void restorePreviousState() {
    setState(panelX);
}

/**
 * Must run before anything that reads these arrays; persistState, for example, walks bestScores,
 * which is only allocated here.
 */
private static void initTables() throws Exception {
        bestScores = new int[levelCount*4];

        keyMapA = new int[] {
                2,
                3,
                7,
                4,
                5,
                6,
                8
            };

        keyMapB = new int[] {
                9,
                10,
                82
            };

        keyMapC = new int[]{
                1, 2, 3,
                4,
                7, 6, 8
        };

cityMenuIds = new int[]{
                49,
                50,
                51,
                52,
                53,
                54,
                55,
                56
        };

        curveTable = new int[][] {
            { 13, 11, 91, 6, 2, 13, 8, 9, 10, 12 },
            { 0, 93, 91 },
            { 19, 93, 91, 3 },
            { 20, 93, 91, 11 },
            { 0, 93, 91, 5, 1 },
            { 27 }, { 26 }, { -1 },
            { 16, 93, 91, 14 },
            { 17, 93, 12 },
            { 18, 93, 12 },
            { 21, 93, 91, 5 },
            { 14, 12, 91, -1, 7 },
            { 6, 11, 91 },
            { 14, 11, 91, -1, 15 },
            { 1 }
            };
        scoreThresholds = new int[]{ 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 900000, 900000 };

        bonusTimes = new int[] {
                10 * 1000,
                20 * 1000,
                50 * 1000
            };

        heights = new int[] {
                      24,
                      25,
                      26,
                      27
        };

        itemLayout = new int[][] { { 0, 102, 12880658, 0, 0x19, 0x21 },
                                   { 1, 103, 5398784, 0, 0x51, 0x0C },
                                   { 2, 104, 0xCCCCCC, 0, 0x58, 0x07 }
                                 };
        boxes = new int[][] {
                                { 0, 98 },
                                { 4, 95 },
                                { 3, 96 },
                                { 2, 94 },
                                { 1, 97 }
                            };
        dataGrid = new int[][] { new int[1] };
        frameData = new int[][] { new int[4], new int[4] };

        frameData[0][0] = 1;
        frameData[0][1] = 7;
        frameData[0][2] = 4;
        frameData[0][3] = 2;

        frameData[1][0] = 1;
        frameData[1][1] = 7;
        frameData[1][2] = 4;
        frameData[1][3] = 10;

        Car.sharedTable = null;
        hasBonus = false;

        braking = true;

        layerA = new PngSprite[ 11 ];
        iconSprites = new PngSprite[ 3 ];
        fonts = new PngSprite[ 1 ];

        sharedBuffer = new byte[ 10000 ];

        PngSprite.buffer = sharedBuffer;

        listSize = 0;
        levelUnlocked = new byte[levelCount];

        mapPosition = 0;

        configBytes = new byte[4];

        dirtyFlag = false;

        bestRanks = new byte[levelCount * 4];
        for (int i=0; i<bestRanks.length; ++i) bestRanks[i] = 0;

scoreBonus = new int [10];
bonusOrder = new byte[10];

       // scoreBonus falls from 10000 to 1000 in steps of 1000. bonusOrder puts i >> 1 in the low
       // bits and the low bit of i in bit 4, so i=3 gives 1 | 16 = 17.
       for (int i=0; i<10; ++i) {
            scoreBonus[i] = 1000 * (10 - i);
            bonusOrder[i] = (byte) ( i >> 1 | ((i & 1) << 4) );
        }

        counters = new int[ 18 ];
        // counters is allocated before allocateBoard runs.
        allocateBoard();

        animIndex = -1;

        frameCounter = 0;

        firstCircuit = false;

        // Prepares MathUtil before any loader below reads entries through it.
        MathUtil.prepare(7);

        AppConfig.init();
    }

    /**
     * Binds a drawing slot to a layerA sprite index and a base size. drawItem and drawSprite only
     * read these values back.
     */
    private static void setSlot(int slot, int imageId, int size) {
        imageIds[slot] = imageId;
        imageSizes[slot] = size;

    }

    /**
     * Draws the image in the given slot at (screenX, distance). The frame is picked from the
     * distance, or from the zoom (4096 = full size) when clipMode is 38.
     */
    static void drawItem(final int slot, int zoom, final int screenX, int distance) {
            // The frame depends on how far the item sits beyond the road's top edge. trackHeight
            // moves with colB at the current segment, and the space below it, out to 206, is split
            // into five bands.
            int size = imageSizes[slot];

            final int trackOffset = (colB[currentTrack.segment] * 360) >> 11;
            final int trackHeight = 19 + bgImage.getHeight() + (trackOffset << 1) - 30;

        final int pitchAtThisDistance = (206 - trackHeight - 20) / 5;
        int scale = 0;

            // Items at or above tileSize are not drawn at all.
            if (distance <= tileSize) return;

            // Farther distances get smaller frame numbers. With a 60-pixel-high bgImage and colB
            // 0, trackHeight is 19+60-30=49 and the band width is (206-49-20)/5=27, so distance 60
            // falls in the second band and gets scale 19. The third and fourth bands both use 17.
            if (distance <= trackHeight) scale = 20; else
            if (distance > trackHeight && distance <= trackHeight + pitchAtThisDistance) scale = 19; else
            if (distance > trackHeight + pitchAtThisDistance && distance <= trackHeight + pitchAtThisDistance*2) scale = 18; else
            if (distance > trackHeight + pitchAtThisDistance*2 && distance <= trackHeight + pitchAtThisDistance*3) scale = 17; else
            if (distance > trackHeight + pitchAtThisDistance*3 && distance <= trackHeight + pitchAtThisDistance*4) scale = 17; else
                scale = 16;

            // Zoom is capped at full size, so the scaled size never exceeds the slot's base size.
            if (zoom > 4096) zoom = 4096;

            // Scales size by zoom/4096, rounding down after subtracting one. Size 8 at zoom 2048
            // gives (16384-1)>>12 = 3.
            size = ((size*zoom)-1) >> 12;

        // saves previous palette
        int previousPalette = layerA[ imageIds[slot] ].paletteIndex;

        // the effect image gets the custom palette
        if ( imageIds[slot] == dayTo ) {

            // The palette is changed on the shared sprite object itself, so it must be put back
            // after drawing or every later draw of this image would use effectMode.
            layerA[ imageIds[slot] ].paletteIndex = effectMode;

        }

        if (clipMode == 38) {

            // In this mode the frame counts back from the last group, so a larger scaled size
            // picks a lower group index.
            layerA[imageIds[slot]].drawGroup(graphics, layerA[imageIds[slot]].partCounts.length-1-size, screenX, distance, 0,0,0);

        } else {

            layerA[imageIds[slot]].drawGroup(graphics, scale, screenX, distance, 0,0,0);

        }

        if ( imageIds[slot] == dayTo ) {

            // restore previous palette
            layerA[ imageIds[slot] ].paletteIndex = previousPalette;

        }

    }

    /**
     * Draws the slot's sprite at a fixed group, six from the end of partCounts, at the same
     * temporary palette swap as drawItem.
     */
    static void drawSprite(int slot, int x, int y) {
        int previousPalette = layerA[ imageIds[slot] ].paletteIndex;

        if ( imageIds[slot] == dayTo ) {
            layerA[ imageIds[slot] ].paletteIndex = effectMode;
        }

        layerA[imageIds[slot]].drawGroup(graphics,layerA[imageIds[slot]].partCounts.length-6, x, y, 0, 0, 0);

        if ( imageIds[slot] == dayTo ) {
            layerA[ imageIds[slot] ].paletteIndex = previousPalette;
        }

    }

    /**
     * Cuts the rectangle down to the current clip before filling it and draws nothing when the two
     * do not overlap. With a clip starting at x=0, a rectangle at x=-10 and width 30 becomes x=0
     * and width 20.
     */
    private static void fillClippedRect(int x, int y, int width, int height) {

        int posX = graphics.getClipX();

        if (x < posX+graphics.getClipWidth() && x+width >= posX &&
            y < graphics.getClipY()+graphics.getClipHeight() && y+height >= graphics.getClipY()) {

            if (x < posX) { width -= posX-x; x+= posX-x; }

            if (x+width >= posX+graphics.getClipWidth()) width -= x+width-(posX+graphics.getClipWidth());

            if (y < graphics.getClipY()) { height -= graphics.getClipY()-y; y+= graphics.getClipY()-y; }

            if (y+height >= graphics.getClipY()+graphics.getClipHeight()) height -= y+height-(graphics.getClipY()+graphics.getClipHeight());

        graphics.fillRect(x, y, width, height);
        }

    }

    /**
     * flags carries the minimum digit count in its upper 16 bits and the decimal position in its
     * lower 16 bits. The text for prefix, when prefix is not negative, is placed after the number
     * with a space between. Returns PngSprite.textWidth as it stands after drawing.
     */
    private static int drawNumber(int value, final int prefix, int flags, final int font, final int x, int y, final int anchor)     {
        int lastNonZero=0;

        final int maxAlign=flags >> 16;
        final int decimalPlaces=flags & 0xFFFF;

        int idx=numberBuffer.length-1;

        // The text is copied to the very end of the buffer first, so the digits can then be
        // written to its left.
        if (prefix>=0)
        {
            byte[] data=MathUtil.getText(prefix);

            idx-=data.length;

            System.arraycopy(data,0,numberBuffer,idx+1,data.length);

            numberBuffer[idx--]=' ';
        }

        // The do/while always writes at least one digit, so a value of 0 prints as "0".
        do
        {
            lastNonZero++;
            numberBuffer[idx--]= (byte) (value % 10 + '0');

            value /= 10;

            // The point goes in once decimalPlaces digits have been written. Value 1234 with
            // decimalPlaces 2 gives "12.34".
            if (decimalPlaces ==lastNonZero) numberBuffer[idx--]='.';
        }
        while (idx >= 0 && value > 0);

        // Pad the number
        for (int i=lastNonZero; i < maxAlign; i++) numberBuffer[idx--]='0';

        // Limits drawing to the filled tail of numberBuffer, from idx+1 to the end. Both fields
        // are reset to -1 afterwards so later text draws are not cut.
        PngSprite.clipStart =idx+1;
        PngSprite.clipLength =numberBuffer.length;

        drawBytes(numberBuffer,font,x,y,anchor);

        PngSprite.clipStart =-1;
        PngSprite.clipLength =-1;

        return PngSprite.textWidth;
    }

    // Returns where the line starting at start has to break to fit in maxWidth
    private static int wrapText(byte[] text, int font, int start, int maxWidth)
    {
        // Widths come from layoutText through PngSprite.textWidth. A word is measured only when
        // the space or line end after it is reached, and each space adds 4 pixels.
        int i=start,length=text.length,width=0;
        boolean wordMode=true; // true while inside a word
        int lastStart=start,lastWordStart=start;

        while (width < maxWidth)
        {
            if (i==length || text[i]=='\n') {

                if (wordMode) {
                    fonts[font].layoutText(text,lastWordStart,i);
                    width+= PngSprite.textWidth;
                }

                // When the last word overflows, the line breaks at the space before it. Otherwise
                // the index just past the newline is returned, or length at the end of the text.
                if (width>=maxWidth && start!=lastStart) return lastStart;

                    return i + (i < length ? 1 : 0);}

            if (wordMode)
            {
                if (text[i]==' ')
            {
            fonts[font].layoutText(text,lastWordStart,i);
            width+= PngSprite.textWidth;

            if (width>=maxWidth)
            {
                // A single word wider than maxWidth is still kept on its line and broken at the
                // space that follows it, so every call makes progress.
                if (start==lastStart) return i;
                return lastStart;
            }

            // lastStart records the index of this space as the latest point where the line can
            // break.
            lastStart=i;

            wordMode=false;
            continue;
        }

            i++;
        }
        else
            {
            if (text[i]==' ')
            {
                width+=4;
                i++;

            }
            else
            {
                lastWordStart=i;
                wordMode=true;
            }
            }
    }
    // Reached only when the spaces alone push the width to maxWidth.
    return lastStart;
}

/**
 * Returns a copy of the text and leaves the input unchanged; newline bytes are written into the
 * copy at the positions wrapText reports.
 */
private static byte[] wrapLines(byte[] text, int font, int maxWidth)
{
    int lastStart=0,length=text.length;

    byte[] newString=new byte[length];

    System.arraycopy(text,0,newString,0,length);

    int nextStart;

    while (lastStart!=length)
    {
        // A result equal to the start would loop forever, so in that case the rest of the text is
        // treated as a single line.
        if ((nextStart=wrapText(text,font,lastStart,maxWidth))==lastStart)
        {
            nextStart=length;
        }

        // The end position is not written, since index length is outside the copy.
        if (nextStart!=length) newString[nextStart] = '\n';

        lastStart=nextStart;
    }
    return newString;
}

private static void drawTextById(final int textId, final int font, final int x, final int y, final int anchor)
{
    drawBytes(MathUtil.getText(textId),font,x,y,anchor);
}
/**
 * Each char is cut to its low byte, so only single-byte character codes keep their value.
 */
private static void drawString(final String text, final int font, final int x, final int y, final int anchor)
{
    final byte [] bytes = new byte[text.length()];

    for (int i=0; i<text.length(); ++i) bytes[i] = (byte)text.charAt(i);


    drawBytes(bytes,font,x,y,anchor);
}

private static void drawBytes(final byte[] bytes, final int font, final int x, final int y, final int anchor)
{
    fonts[font].drawText(graphics,bytes,x,y,anchor);
}

private static void drawBytesShadow(final byte[] bytes, final int font, final int x, final int y, final int anchor)
{
    fonts[font].drawWrappedText(graphics,bytes,x,y,anchor);
}

private static byte[] concat(final byte[] source1, final byte[] source2)
{
    final byte[] concatenation=new byte[source1.length+source2.length];

    System.arraycopy(source1,0,concatenation,0,source1.length);
    System.arraycopy(source2,0,concatenation,source1.length,source2.length);

    return concatenation;
}

// Stores or loads the best scores and settings in the "Rally" record store
private static boolean persistState(final boolean storing) {
    // The record is opened by ID 1 and always holds 57 significant bytes in an 80-byte array: 48
    // for bestScores, 4 for bestScore, 4 for bestTime and 1 for bossActive.
    RecordStore recordStore=null;

    try {

        final byte[] data=new byte[80];

        recordStore=RecordStore.openRecordStore("Rally",true);

        int idx;
        if (storing) {
            idx=0;

            for (int i=0; i<bestScores.length; i++, idx+=4) {
                data[idx] = (byte) (bestScores[i] >>> 24);
                data[idx + 1] = (byte) (bestScores[i] >>> 16);
                data[idx + 2] = (byte) (bestScores[i] >>> 8);
                data[idx + 3] = (byte) (bestScores[i] & 255);
            }

            data[idx] = (byte) (bestScore >>> 24);
            data[idx+1] = (byte) (bestScore >>> 16);
            data[idx+2] = (byte) (bestScore >>> 8);
            data[idx+3] = (byte) (bestScore & 255);

            // The music setting is kept in the top bit of bestScore's first byte. Loading masks it
            // off with 0x7F, so bestScore must stay below 2^31 for the flag to be read back
            // correctly.
            if (!musicEnabled) data[idx] |= 0x80;

            data[idx+4] = (byte) (bestTime >>> 24);
            data[idx+5] = (byte) (bestTime >>> 16);
            data[idx+6] = (byte) (bestTime >>> 8);
            data[idx+7] = (byte) (bestTime & 255);

            data[idx+8] = (byte) (bossActive ? 1 : 0);

            // In a new store the first record added gets ID 1, which later saves then overwrite.
            if (recordStore.getNumRecords()==0)
            {
                recordStore.addRecord(data,0,data.length);
                return true;
            }
            else
            {
                recordStore.setRecord(1,data,0,data.length);
                return true;
            }
        }

        else {

            try
            {
                final byte[] record=recordStore.getRecord(1);

                idx=0;

                for (int i=0; i<bestScores.length; ++i, idx+=4)
                {
                    bestScores[i]=((record[idx] & 255) << 24) | ((record[idx + 1] & 255) << 16) | ((record[idx + 2] & 255) << 8) | (record[idx + 3] & 255);
                }

                // bestTime's top bit is also dropped on load, just like bestScore's.
                bestScore=((record[idx] & 0x7F) << 24) | ((record[idx + 1] & 255) << 16) | ((record[idx + 2] & 255) << 8) | (record[idx + 3] & 255);
                musicEnabled= (record[idx] & 0x80)==0;

                bestTime=((record[idx+4] & 0x7F) << 24) | ((record[idx+5] & 255) << 16) | ((record[idx+6] & 255) << 8) | (record[idx+7] & 255);
                bossActive=record[idx+8]==1;

                return true;
            }
            catch (final InvalidRecordIDException e)
            {
                // A store with no record yet reports false and leaves the fields as they were.
                return false;
            }
        }

        } catch (final RecordStoreException ignored) {
    } finally {
        // The store is closed on every path, including the returns inside the try block.
        if (recordStore!=null)
        { try {
            recordStore.closeRecordStore(); }
            catch (final RecordStoreException e) {

        }}

        System.gc();
    }

    return false;
}
    /**
     * Fills car from one entry of the "/8" data, chosen by level. Returns the first byte of the
     * entry, or -1 when reading fails. Any exception is swallowed, so car may be left partly
     * filled.
     */
    private static int loadLevelHeader(final int level, final Car car) {

        int check=-1;

        try {

            MathUtil.open("/8");
            MathUtil.selectEntry(level);

            car.initPosition(0, 0, 0, 0);

            check=MathUtil.readByte();

            car.traction = MathUtil.readShort() << 12;

            car.power=MathUtil.toFixed(MathUtil.readShort(),8);

            for (int i = 0; i < 4; i++) {
                // Every pass overwrites maxLoad, so only the fourth short is kept. The <<12 then
                // *10/36 scaling turns 36 into 36*4096*10/36 = 40960, which is 10 << 12.
                car.maxLoad = (MathUtil.readShort() << 12)*10/36;
            }

            int gearCount=MathUtil.readByte();

            // Slot 0 is fixed at 0, so there are gearCount+1 limits, each scaled the same way as
            // maxLoad.
            car.gearLimits=new int[gearCount+1];

            car.gearLimits[0]=0;

            for (int i=0; i<gearCount; i++) {
                int next = MathUtil.readShort();
                car.gearLimits[i+1] =  (next << 12)*10/36;
            }

            car.stats=new short[9];

            car.stats[0] = (short) (MathUtil.readByte()*10 << 2);
            car.stats[1] = (short) (MathUtil.readByte()*10 << 2);

            car.stats[2] = (short) (MathUtil.readByte()*100);
            car.progress = car.stats[2];

            car.stats[3] = (short) MathUtil.readByte();

            car.stats[4] = (short) (MathUtil.readByte()*10);
            car.stats[5] = (short) (MathUtil.readByte()*10);

            car.stats[6] = (short) MathUtil.readByte();

            car.stats[7] = (short) MathUtil.readByte();
            car.stats[8] = (short) MathUtil.readByte();

            car.energy = (byte)MathUtil.readByte();

        }

        catch (Exception e) {

        }

        return check;

    }

    /**
     * Reads from whatever data MathUtil already has open, since it opens nothing itself. The entry
     * comes from boxes, and activeIds and carParams must already be allocated for carId.
     */
    private static void loadCarParams(final int carId) throws Exception {
        MathUtil.selectEntry(boxes[carId][0]);
        activeIds[carId] =MathUtil.readByte();
        MathUtil.skip(12);
        // Skips a block whose length is given by a count byte: 2 bytes per item plus 9.
        MathUtil.skip(2 * MathUtil.readByte() + 9);
        MathUtil.readByte();

        carParams[carId][0] = (short) MathUtil.readByte();
        carParams[carId][1] = (short) MathUtil.readByte();
        carParams[carId][2] = (short) MathUtil.readByte();
        carParams[carId][3] = (short) MathUtil.readShort();
    }

    /**
     * Builds the code-to-glyph map for font 0 from entry 1. Each read code is mapped to its order
     * number, so if the sixth code read is 65, bitmapRows[0][65] = 5. Unlisted codes stay 0, and
     * read errors are ignored.
     */
    private static void loadCharTables()
        {
            bitmapRows = new byte[ 1 ][];
            barValues = new short[ 1 ][4];

            try
            {
                for (int i=0; i < 1; i++)
                {
                    int codeLen;
                    MathUtil.selectEntry(1 + i);
                    codeLen=MathUtil.readShort();
                    bitmapRows[i]=new byte[MathUtil.readShort() + 1];


                    for (int j=0; j<4; ++j) barValues [i][j]=(short)MathUtil.readShort();

                    for (int j=0; j < bitmapRows[i].length; j++) bitmapRows[i][j]= 0;

                    for (int j=0; j < codeLen; j++) {

                        bitmapRows[i][MathUtil.readShort()]=( byte) (j);

                    }
                }
            } catch (Exception ignored) {}
        }

    /**
     * Must run after loadCharTables, since it takes the font's charMap and spacing from the tables
     * built there.
     */
    private static void loadFont(final int imgId, final int fontIndex) throws Exception
        {

            fonts[fontIndex]=new PngSprite();

            fonts[fontIndex].parse(MathUtil.loadData(imgId),0);

            fonts[fontIndex].charMap=bitmapRows[fontIndex];
            fonts[fontIndex].spacing=barValues[fontIndex];
        }

}
