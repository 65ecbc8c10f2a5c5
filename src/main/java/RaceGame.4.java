/*
 * Loads and frees game resources in numbered stages for a MIDP canvas, and adds small drawing and
 * message helpers. handleStep builds menu assets one step per call. It opens and closes resource
 * packs through MathUtil so that each read happens while its pack is open. unloadStage frees those
 * assets but first copies the values it still needs out of animData. handleEvent builds a race the
 * same way: it allocates per-actor arrays, places the player and camera, and caches sprite frames;
 * releaseResources then nulls all of it. Every piece of state is a static field, so the order of
 * these calls decides which fields are valid.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame extends Canvas implements Runnable {
    static int[] keyMapB;
    static int[][] curveTable;
    static int[] scoreThresholds;
    static int[] bonusTimes;
    static int[] heights;
    static int levelCount = 3;
    static int[][] itemLayout;
    static int[][] boxes;
    static int currentLevel2 = 1;
    static int[][] dataGrid;
    static int[][] frameData;
    static Graphics screenGraphics = null;
    static long clockTicks;
    static byte[] keyDown;
    static byte[] keyUp;
    static boolean finished;
    static boolean started;
    static boolean paused = false;
    static boolean dirty = false;
    /**
     * Only set here; handleEvent and the loaders never read it.
     */
    static int frameCount = 0;
    static int lastKey = -1;
    static long frameTime;
    static int clipMode;
    static int panelX;
    static byte difficulty;
    static Graphics bufferGraphics;
    static Image backBuffer;
    static int animIndex;
    static Image fadeImage;
    static boolean[] loadedFlags;
    static int[] depthCounter;
    static byte[] configBytes;
    /**
     * Mode 3 limits the race setup in handleEvent step 22 to one step (maxSteps) and sets bestLap
     * to 2.
     */
    static int gameMode;
    static int bonusCount;
    static boolean hasBonus;
    static boolean braking;
    static byte[] frameCache2;
    static byte fadeAlpha;
    static Image bg2;
    static byte[][][] animFrames;
    static int[][][] animData;
    static int[] activeIds;
    static int listSize;
    static byte[] bufferP;
    static long frameTime2;
    /**
     * Reset to 0 by handleEvent step 24, after the race arrays are built.
     */
    static int dirtyFlags;
    static int menuCount;
    static int prevCamAngle;
    static boolean flagDone;
    static PngSprite[] layerA;
    static PngSprite[] iconSprites;
    static byte[][] dirtyMap;
    static Image[][] bufferTiles;
    static int[][] collisionMap;
    static PngSprite[] fonts;
    static PngSprite bgLayer;
    static int displayX;
    static int cameraOffset;
    static int horizonOffset;
    static int camX;
    static int camY;
    static int cellX;
    static int cellY;
    static int camTileY;
    static int camOffX;
    static int camOffY;
    static int mapOffsetB;
    static int bottomLimit;
    static int[] heightTable;
    static Image bgImage;
    static int scrollX2;
    static int baseY;
    static int levelStart;
    static int displayZ;
    static Image[][] fontImages;
    static short[] glyphWidths;
    static int trackLength;
    static int[] colA;
    static int[] colB;
    static byte[] colC;
    static int actorCount;
    static byte[] animFrameCounts;
    static short[][][] animFrames2;
    static short[][] animDelays;
    static int[] entityIds;
    static int[][] entityPalettes;
    static byte[] entityTypes;
    static short[][] collisionGrid;
    static short[][] frameData2;
    static int[] distances;
    static int[] angles;
    static byte[] compressed;
    static short[] frameIndex;
    static short[] frameIds;
    static byte[] rawBytes;
    static int[] actorState;
    static int[] actorLaneY;
    static int[] accelX;
    static int[] accelY;
    static int[] posX;
    static int[] animIdx;
    static int[] animTimer;
    static int[] actorActive;
    static int[] clipTop;
    static int[] clipLeft;
    static int[] actorCountsRow;
    static short[] actorQueueSizes;
    static Car[][] actorQueues;
    static short[] actorQueueTails;
    static Car[][] actorQueueSlots;
    static int[] actorStartX;
    static int[] screenY;
    static int[] actorWidth;
    static int[] colorTable;
    static short[] colorTableX;
    static short[] bonusList;
    static int[] dropList;
    static int[] dropCounts;
    static int[] dropTimes;
    /**
     * Index into layerA of the player's body sprite. handleEvent step 11 sets it from
     * loadLevelHeader, and steps 14 to 16 and setSlot use it.
     */
    static int dropMax;
    /**
     * Cursor for handleEvent step 12, which advances it from 0 to 11 one call at a time and then
     * resets it to 0.
     */
    static int dropIndex;
    static Car player;
    static Car currentTrack;
    static int maxSteps;
    static int introMs;
    static boolean flagDq;
    /**
     * Starts at 1 for each race, or 2 when gameMode is 3 (handleEvent step 22).
     */
    static int bestLap;
    static int bonusA;
    static int bonusB;
    static int bonusC;
    static int bonusD;
    static int bonusE;
    static short[][] carParams;
    /**
     * Bitmask: handleEvent step 1 clears bit configBytes[1]*4+configBytes[2] and bit
     * 12+configBytes[0].
     */
    static int bestScore;
    static int chosenType;
    /**
     * Allocated all false by handleEvent step 1 and dropped in step 24. In between, each true
     * entry makes step 12 load the layerA sprite with that index.
     */
    static boolean[] deadFlags;
    static int effectMode;
    /**
     * Zero or negative means no message is shown; while it is positive, setMessage compares
     * priorities against msgPriority.
     */
    static int msgId;
    static int msgPriority;
    /**
     * Subtracted from every rectangle in setClipRect, so callers pass screen coordinates and
     * clipX, clipY shift them.
     */
    static int clipX;
    static int clipY;
    public static int colorMask;
    /**
     * Remembers the colour argument of the last drawStatusIcon call, so that a repeated call can
     * pick colorMask.
     */
    public static int currentColor;

    
    /**
     * Parses the entry with this id from the pack that is currently open. When clear is true, it
     * caches frames for every palette and then drops palette, pixelData and pixelOffsets. Those
     * fields are nulled, so the returned sprite can still draw cached frames but cannot build new
     * ones.
     */
    private static PngSprite loadLayer(int id, boolean clear) throws Exception {
        PngSprite entry;
        (entry = new PngSprite()).parse(MathUtil.readEntry(id), 0);
        if (clear) {
            for (int idx = 0; idx < entry.paletteCount; idx++)
                entry.cacheFrames(idx, 0, -1, -1);
            entry.palette = null;
            entry.pixelData = null;
            entry.pixelOffsets = null;
        }
        return entry;
    }

    
    /**
     * Stores into iconSprites, so id must be within that array's bounds.
     */
    private static void loadLayerB(int id, boolean clear) throws Exception {
        iconSprites[id] = loadLayer(id, clear);
    }

    
    private static void releaseLayerB(int id) {
        iconSprites[id] = null;
    }

    
    private static void loadLayerA(int id, boolean clear) throws Exception {
        layerA[id] = loadLayer(id, clear);
    }

    
    private static void releaseLayerA(int id) {
        layerA[id] = null;
    }

    
    // Runs one loading step; returns true once the last step is reached.
    private static boolean handleStep(int step) throws Exception {
        // Step numbers with no case (5, 14, 21, 22, 25) fall through and return false, doing
        // nothing.
        switch (step) {
            case 1:
                // Pack "/8" stays open through step 2, where five car parameter records are read
                // into carParams and the pack is closed.
                persistState(true);
                carParams = new short[5][4];
                activeIds = new int[5];
                MathUtil.openPack("/8");
                break;
            case 2:
                for (int idx = 0; idx < 5; idx++)
                    loadCarParams(idx);
                MathUtil.closePack();
                break;
            case 3:
                // This pack stays open until step 9, so the font load in step 4 and the layer
                // loads in step 8 both read from it.
                MathUtil.openPack("/5");
                break;
            case 4:
                // Drops any old font before reloading, so the memory can be reclaimed before the
                // step 6 gc.
                fonts[0] = null;
                loadFont(0, 0);
                break;
            case 6:
                System.gc();
                break;
            case 7:
                // Caches palettes 0, 1, 3 and 2 of the font. Raw data is freed afterwards, which
                // is why unloadStage can only clear the cached images in slots 1 to 3, not rebuild
                // them.
                fonts[0].cacheFrames(0, 0, -1, -1);
                fonts[0].cacheFrames(1, 0, -1, -1);
                fonts[0].cacheFrames(3, 0, -1, -1);
                fonts[0].cacheFrames(2, 0, -1, -1);
                fonts[0].palette = null;
                fonts[0].pixelData = null;
                fonts[0].pixelOffsets = null;
                break;
            case 8:
                for (int idx = 0; idx < 5; idx++)
                    layerA[activeIds[idx]] = loadLayer(activeIds[idx], false);
                break;
            case 9:
                MathUtil.closePack();
                break;
            case 10:
                MathUtil.openPack("/3");
                // The darkened copy is built only once. It is rebuilt only after handleEvent step
                // 1 nulls fadeImage.
                if (fadeImage == null) {
                    Image image = MathUtil.loadImage(4);
                    fadeImage = Image.createImage(176, 206);
                    Graphics graphics;
                    (graphics = fadeImage.getGraphics()).drawImage(image, 0, 0, 20);
                    // For panel values 6 and 29, every other pixel is painted black in a
                    // checkerboard pattern. Row 0 fills columns 0, 2, 4…; row 1 fills columns 1,
                    // 3, 5…. This covers 206*88 pixels.
                    if (panelX == 6 || panelX == 29) {
                        graphics.setColor(0);
                        for (int row = 0; row < 206; row++)
                            for (int col = row % 2; col < 176; col += 2)
                                graphics.fillRect(col, row, 1, 1);
                    }
                }
                bg2 = MathUtil.loadImage(5);
                break;
            case 11:
                MathUtil.closePack();
                break;
            case 12:
                MathUtil.openPack("/7");
                break;
            case 13:
                // Loads one icon sprite per entry of dataGrid, up to currentLevel2 entries, each
                // keyed by column 0. Sprite 0 is then loaded as well; all of them are cached and
                // stripped.
                for (int idx = 0; idx < currentLevel2; idx++)
                    loadLayerB(dataGrid[idx][0], true);
                loadLayerB(0, true);
                break;
            case 15:
                loadLayerB(1, true);
                loadLayerB(2, true);
                break;
            case 16:
                MathUtil.closePack();
                break;
            case 17:
                MathUtil.openPack("/1");
                int idx = 0;
                int limit2;
                int limit1;
                int limit;
                // The nested maxima reduce to max(5, levelCount). With the default levelCount of 3
                // the buffer has 5 bytes; with levelCount 8 it would have 8.
                frameCache2 = new byte[limit = Math.max(limit1 = Math.max(limit2 = Math.max(0, 5), levelCount), 5)];
                fadeAlpha = 0;
                MathUtil.closePack();
                break;
            case 18:
                // Allocated per level. unloadStage later indexes them with configBytes[1] as the
                // level and configBytes[2] as the entry.
                animFrames = new byte[levelCount][][];
                animData = new int[levelCount][][];
                MathUtil.openPack("/2");
                for (int level = 0; level < levelCount; level++) {
                    // Column 0 of itemLayout gives the pack entry that holds this level's records.
                    MathUtil.seekEntry(itemLayout[level][0]);
                    int count = MathUtil.readByte();
                    animFrames[level] = new byte[count][32];
                    animData[level] = new int[count][14];
                    for (int entry = 0; entry < count; entry++) {
                        // The stream order is field 0, 6, 7, 8, 1, 2, 3, 9 to 13, 4, 5, followed
                        // by 32 frame bytes. Changing the read order or the slot indexes would
                        // scramble every record.
                        animData[level][entry][0] = MathUtil.readByte();
                        animData[level][entry][6] = MathUtil.readShort();
                        animData[level][entry][7] = MathUtil.readShort();
                        animData[level][entry][8] = MathUtil.readShort();
                        animData[level][entry][1] = MathUtil.readByte();
                        animData[level][entry][2] = MathUtil.readShort();
                        animData[level][entry][3] = MathUtil.readShort();
                        animData[level][entry][9] = MathUtil.readByte();
                        animData[level][entry][10] = MathUtil.readByte();
                        animData[level][entry][11] = MathUtil.readByte();
                        animData[level][entry][12] = MathUtil.readByte();
                        animData[level][entry][13] = MathUtil.readByte();
                        animData[level][entry][4] = MathUtil.readByte();
                        animData[level][entry][5] = MathUtil.readByte();
                        MathUtil.readBytes(animFrames[level][entry], 0, 32);
                    }
                    // Multiplying by 256 and then shifting right by 8 sign-extends the low 24
                    // bits. A value in 16-bit range is unchanged (300 becomes 76800, then 300
                    // again). This line needs at least two records per level, or it throws.
                    animData[level][1][6] *= 256;
                    animData[level][1][6] >>= 8;
                }
                MathUtil.closePack();
                break;
            case 19:
                MathUtil.openPack("/4");
                MathUtil.loadTable(0, animIndex);
                MathUtil.closePack();
                break;
            case 20:
                MathUtil.openPack("/6");
                MathUtil.loadClip(0);
                MathUtil.loadClip(6);
                MathUtil.closePack();
                break;
            case 23:
                if (backBuffer == null) {
                    // Created once and reused across loads. Step 24 draws into bufferGraphics, so
                    // step 23 must run before it.
                    backBuffer = Image.createImage(176, 206);
                    bufferGraphics = backBuffer.getGraphics();
                }
                break;
            case 24:
                // Copies the darkened background built in step 10 into the back buffer, except
                // when panelX is 29.
                if (panelX != 29) {
                    bufferGraphics.drawImage(fadeImage, 0, 0, 0);
                }
                break;
            case 26:
                // Only step 26 ends the sequence; every other step returns false.
                return true;
        }
        return false;
    }

    
    private static void unloadStage() throws Exception {
        carParams = null;
        // Frees layer slots 0 to 10 and icon slots 0 to 2, whether or not each was loaded.
        for (int idx = 0; idx < 11; idx++)
            releaseLayerA(idx);
        for (int idx = 0; idx < 3; idx++)
            releaseLayerB(idx);
        MathUtil.stopAll();
        MathUtil.releaseClip(0);
        MathUtil.releaseClip(6);
        frameCache2 = null;
        // Clears font palette caches 1 to 3 but keeps slot 0, which stays usable for drawing after
        // this stage.
        for (int idx = 0; idx < fonts[0].imageCache[1].length; idx++)
            fonts[0].imageCache[1][idx] = null;
        for (int idx = 0; idx < fonts[0].imageCache[2].length; idx++)
            fonts[0].imageCache[2][idx] = null;
        for (int idx = 0; idx < fonts[0].imageCache[3].length; idx++)
            fonts[0].imageCache[3][idx] = null;
        // These six values must be copied before animData is nulled two lines below.
        // configBytes[1] and [2] choose the level and record; field 5 becomes the top speed and
        // fields 9 to 13 the bonus values.
        Car.maxSpeed = animData[configBytes[1]][configBytes[2]][5];
        bonusA = animData[configBytes[1]][configBytes[2]][9];
        bonusB = animData[configBytes[1]][configBytes[2]][10];
        bonusC = animData[configBytes[1]][configBytes[2]][11];
        bonusD = animData[configBytes[1]][configBytes[2]][12];
        bonusE = animData[configBytes[1]][configBytes[2]][13];
        animFrames = null;
        animData = null;
        activeIds = null;
        MathUtil.cleanup();
    }

    
    // Runs one race loading step; returns false once the last step is reached.
    private static boolean handleEvent(int event) throws Exception {
        switch (event) {
            case 1:
                // Example: level 2, entry 3 clears bit 11; configBytes[0] of 1 clears bit 13.
                bestScore &= ~(1 << configBytes[1] * 4 + configBytes[2]);
                bestScore &= ~(1 << 12 + configBytes[0]);
                fonts[0].palette = null;
                fonts[0].pixelData = null;
                fonts[0].pixelOffsets = null;
                // Marks entry configBytes[2] as used in the per-level byte for configBytes[1].
                // listSize gets bit configBytes[0] set in the same way.
                bufferP[configBytes[1]] |= 1 << configBytes[2];
                listSize |= 1 << configBytes[0];
                persistState(true);
                // Frees the menu's darkened background so that handleStep step 10 builds it again
                // next time.
                fadeImage = null;
                // Eleven flags match the eleven layerA slots that step 12 walks through.
                deadFlags = new boolean[11];
                MathUtil.openPack("/4");
                MathUtil.loadTable(1, animIndex);
                MathUtil.closePack();
                break;
            case 2:
                MathUtil.openPack("/6");
                // Sets up seven clip slots. Clip 6 and the fixed clips 1 and 2 are loaded, plus
                // one of clips 3 to 5 picked at random below.
                MathUtil.allocClips(7);
                MathUtil.loadClip(6);
                MathUtil.loadClip(1);
                MathUtil.loadClip(2);
                int type;
                switch (Math.abs(new Random().nextInt()) % 3) {
                    case 0:
                        MathUtil.loadClip(3);
                        type = 3;
                        chosenType = type;
                        break;
                    case 1:
                        MathUtil.loadClip(4);
                        type = 4;
                        chosenType = type;
                        break;
                    case 2:
                        MathUtil.loadClip(5);
                        type = 5;
                        chosenType = type;
                        break;
                }
                MathUtil.closePack();
                // Per-actor arrays are sized 8 or 9 and the queues hold 10 cars each. All of them
                // are nulled again in releaseResources.
                actorState = new int[8];
                actorLaneY = new int[9];
                accelX = new int[9];
                accelY = new int[9];
                posX = new int[8];
                animIdx = new int[8];
                animTimer = new int[8];
                actorActive = new int[9];
                clipTop = new int[8];
                clipLeft = new int[9];
                actorCountsRow = new int[9];
                actorQueueSizes = new short[8];
                actorQueues = new Car[8][10];
                actorQueueTails = new short[8];
                actorQueueSlots = new Car[8][10];
                actorStartX = new int[9];
                screenY = new int[9];
                actorWidth = new int[9];
                displayX = 200;
                cameraOffset = 1080;
                displayZ = 0;
                hasBonus = false;
                break;
            case 3:
                loadLevel(itemLayout[configBytes[1]][0], configBytes[2]);
                break;
            case 5:
                MathUtil.openPack("/3");
                bgImage = MathUtil.loadImage(configBytes[1]);
                break;
            case 7:
                loadTileImages();
                MathUtil.closePack();
                break;
            case 8:
                updateSprites(false);
                break;
            case 9:
                markDirty(1);
                break;
            case 10:
                markDirty(7);
                markDirty(8);
                markDirty(9);
                break;
            case 11:
                player = new Car(0);
                // loadLevelHeader fills the player from the column-0 entry of boxes for
                // configBytes[0] and returns the body sprite index. That index is reused as
                // dropMax and passed to markDirty.
                dropMax = loadLevelHeader(boxes[configBytes[0]][0], player);
                // The player starts on the last segment at sub-position 1023, the end of a
                // 1024-unit segment. The prev fields are set equal so that the first frame sees no
                // movement.
                player.segment = trackLength - 1;
                player.subPos = 1023;
                player.lap = 0;
                player.prevSegment = player.segment;
                player.prevSubPos = player.subPos;
                player.prevLap = player.lap;
                player.mode = 0;
                Car.gear = 1;
                player.active = true;
                markDirty(dropMax);
                currentTrack = new Car(1);
                // The second car starts as a copy of the player with stats[5] halved, e.g. 200
                // becomes 100.
                currentTrack.copyFrom(player);
                currentTrack.stats[5] >>= 1;
                dropIndex = 0;
                MathUtil.openPack("/5");
                break;
            case 12:
                // Loads at most one sprite per call, from the pack opened in step 11, and only for
                // slots whose deadFlags entry is true.
                if (deadFlags[dropIndex]) {
                    loadLayerA(dropIndex, false);
                }
                dropIndex++;
                if (dropIndex < 11) {
                    // Decremented on each of the first ten calls. On the eleventh call dropIndex
                    // resets to 0 and the pack is closed instead.
                    difficulty--;
                    break;
                } else {
                    dropIndex = 0;
                    MathUtil.closePack();
                    break;
                }
            case 14:
                // Layers 1, 7, 8, 9 and dropMax must have been loaded in step 12 (their deadFlags
                // true), or these calls throw NullPointerException.
                layerA[1].cacheFrames(0, 0, -1, -1);
                layerA[1].palette = null;
                layerA[1].pixelData = null;
                layerA[1].pixelOffsets = null;
                layerA[8].cacheFrames(0, 0, -1, -1);
                layerA[8].palette = null;
                layerA[8].pixelData = null;
                layerA[8].pixelOffsets = null;
                layerA[9].cacheFrames(0, 0, -1, -1);
                layerA[9].palette = null;
                layerA[9].pixelData = null;
                layerA[9].pixelOffsets = null;
                layerA[7].cacheFrames(0, 0, -1, -1);
                layerA[7].palette = null;
                layerA[7].pixelData = null;
                layerA[7].pixelOffsets = null;
                bgLayer = layerA[7];
                Car.sideSprite = layerA[8];
                Car.bodySprite = layerA[dropMax];
                Car.wreckSprite = layerA[1];
                break;
            case 15:
                PngSprite layer = layerA[dropMax];
                // Caches the palette-1 frames of the body sprite while its raw data still exists.
                // Step 16 strips that data, so step 15 has to run first.
                layerA[dropMax].paletteIndex = 1;
                layer.cacheFrames(1, 0, -1, -1);
                effectMode = 1;
                setSlot(0, dropMax, 3);
                setSlot(1, dropMax, 1);
                break;
            case 16:
                PngSprite entry;
                (entry = layerA[dropMax]).paletteIndex = 0;
                entry.cacheFrames(0, 0, -1, -1);
                entry.palette = null;
                entry.pixelData = null;
                entry.pixelOffsets = null;
                break;
            case 19:
                updateSprites(true);
                break;
            case 22:
                camX = 0;
                camY = 0;
                cellX = player.segment;
                // Puts the camera 640 units behind the player and borrows from the previous
                // segment if the result is negative. For example, subPos 100 on segment 0 gives
                // -540; that becomes 484 on segment trackLength-1. The default start of 1023 gives
                // 383 with no wrap.
                cellY = player.subPos - 640;
                camTileY = player.trackX;
                camOffX = 0;
                camOffY = 0;
                mapOffsetB = 0;
                if (cellY < 0) {
                    cellY += 1024;
                    cellX--;
                    if (cellX < 0) {
                        cellX += trackLength;
                    }
                }
                scrollX2 = 0;
                bottomLimit = 76;
                // Mode 3 runs a single step and every other mode runs actorCount steps. menuCount
                // copies this value in step 24.
                maxSteps = gameMode == 3 ? 1 : actorCount;
                introMs = 0;
                flagDq = false;
                camTileY = player.trackX;
                Car.resetPlayer();
                frameTime2 = 0L;
                bestLap = 1;
                if (gameMode == 3) {
                    bestLap = 2;
                }
                flagDone = false;
                break;
            case 24:
                levelStart = baseY;
                scrollX2 = 0;
                Car.timerState = -1;
                dirtyFlags = 0;
                menuCount = maxSteps;
                // 1024 is the starting value for the camera-angle comparison, matching the
                // sub-position range used above.
                prevCamAngle = 1024;
                horizonOffset = 0;
                // The load flags are needed only during steps 12 to 14, so they are freed once
                // setup ends.
                deadFlags = null;
                break;
            case 26:
                // The only case that returns false; every other event, including numbers with no
                // case, returns true.
                return false;
        }
        return true;
    }

    
    private static void releaseResources() throws Exception {
        heightTable = null;
        // Stops playback before releasing clips 0 to 5 so that no clip is freed while it is
        // playing.
        MathUtil.stopAll();
        MathUtil.releaseClip(1);
        MathUtil.releaseClip(2);
        MathUtil.releaseClip(5);
        MathUtil.releaseClip(4);
        MathUtil.releaseClip(3);
        MathUtil.releaseClip(0);
        actorState = null;
        actorLaneY = null;
        accelX = null;
        accelY = null;
        posX = null;
        animIdx = null;
        animTimer = null;
        actorActive = null;
        clipTop = null;
        clipLeft = null;
        actorCountsRow = null;
        actorQueueSizes = null;
        actorQueueTails = null;
        // Each row is nulled before the outer array, so nothing keeps the cars alive even if
        // another reference to a row remains.
        if (actorQueues != null) {
            for (int idx = 0; idx < actorQueues.length; idx++) {
                actorQueues[idx] = null;
            }
            actorQueues = null;
        }
        if (actorQueueSlots != null) {
            for (int idx = 0; idx < actorQueueSlots.length; idx++) {
                actorQueueSlots[idx] = null;
            }
            actorQueueSlots = null;
        }
        actorStartX = null;
        screenY = null;
        actorWidth = null;
        bgImage = null;
        colA = null;
        colB = null;
        colC = null;
        colorTable = null;
        colorTableX = null;
        bonusList = null;
        distances = null;
        angles = null;
        glyphWidths = null;
        if (collisionGrid != null) {
            for (int idx = 0; idx < collisionGrid.length; idx++) {
                collisionGrid[idx] = null;
            }
            collisionGrid = null;
        }
        if (frameData2 != null) {
            for (int idx = 0; idx < frameData2.length; idx++) {
                frameData2[idx] = null;
            }
            frameData2 = null;
        }
        compressed = null;
        frameIndex = null;
        frameIds = null;
        rawBytes = null;
        if (fontImages != null) {
            for (int idx = 0; idx < fontImages.length; idx++) {
                if (fontImages[idx] != null) {
                    for (int sub = 0; sub < fontImages[idx].length; sub++) {
                        fontImages[idx][sub] = null;
                    }
                }
                fontImages[idx] = null;
            }
            fontImages = null;
        }
        animFrameCounts = null;
        animDelays = null;
        if (animFrames2 != null) {
            for (int idx = 0; idx < animFrames2.length; idx++) {
                if (animFrames2[idx] != null) {
                    for (int sub = 0; sub < animFrames2[idx].length; sub++) {
                        animFrames2[idx][sub] = null;
                    }
                    animFrames2[idx] = null;
                }
            }
            animFrames2 = null;
        }
        dropList = null;
        dropCounts = null;
        dropTimes = null;
        Car.sideSprite = null;
        Car.bodySprite = null;
        Car.wreckSprite = null;
        bgLayer = null;
        if (player != null) {
            // clearStats is called before the reference is dropped, both for the player and for
            // the copy made in handleEvent step 11.
            player.clearStats();
            player = null;
        }
        if (currentTrack != null) {
            currentTrack.clearStats();
            currentTrack = null;
        }
        if (Car.slotStats != null) {
            for (int idx = 0; idx < Car.slotStats.length; idx++) {
                Car.slotStats[idx] = null;
            }
            Car.slotStats = null;
        }
        if (dirtyMap != null) {
            for (int idx = 0; idx < dirtyMap.length; idx++) {
                dirtyMap[idx] = null;
            }
            dirtyMap = null;
        }
        if (bufferTiles != null) {
            for (int idx = 0; idx < bufferTiles.length; idx++) {
                bufferTiles[idx] = null;
            }
            bufferTiles = null;
        }
        if (collisionMap != null) {
            for (int idx = 0; idx < collisionMap.length; idx++) {
                collisionMap[idx] = null;
            }
            collisionMap = null;
        }
        MathUtil.cleanup();
        // Frees the eleven layerA slots filled in steps 12 to 16, including those that bgLayer and
        // the Car sprite fields pointed to.
        for (int idx = 0; idx < 11; idx++)
            releaseLayerA(idx);
        entityIds = null;
        entityTypes = null;
        entityPalettes = null;
    }

    
    /**
     * A new message replaces the current one when none is shown (msgId zero or negative) or when
     * its priority is at least the stored one. For example, a message at priority 2 blocks a
     * priority-1 message but is replaced by another at priority 2. The two middle arguments are
     * ignored.
     */
    static void setMessage(int message, int unused1, int unused2, int priority) {
        if (msgId <= 0 || msgPriority <= priority) {
            msgPriority = priority;
            msgId = message;
        }
    }

    
    private static void clearMessage() {
        msgId = 0;
    }

    
    private static void setFullClip() {
        // The play area runs from y 30 to 178 at full width, less the clipX and clipY shift
        // applied in setClipRect.
        setClipRect(0, 30, 176, 148);
    }

    
    private static void setClipRect(int x, int y, int w, int h) {
        // When clipMode is 35 or higher the clip is left unchanged.
        if (clipMode < 35) {
            screenGraphics.setClip(x - clipX, y - clipY, w, h);
        }
    }

    
    private static void setRedColor() {
        // 16711680 is 0xFF0000 in the RGB form that Graphics.setColor takes.
        screenGraphics.setColor(16711680);
    }

    
    private static void drawStatusIcon(int color) {
        Graphics graphics;
        int rgb;
        // The first call with a new colour value draws with 16711680; a repeat of the same value
        // draws with colorMask. currentColor is updated at the end, so alternating values always
        // take the 16711680 branch.
        if (color == currentColor) {
            graphics = screenGraphics;
            rgb = colorMask;
        } else {
            graphics = screenGraphics;
            rgb = 16711680;
        }
        graphics.setColor(rgb);
        // Resets the clip to the whole 176x206 canvas so that the icon at (125, 189) is never cut
        // off by an earlier setClipRect.
        screenGraphics.setClip(0, 0, 176, 206);
        // The filled rectangle is exactly the size of frame 53, so the frame is drawn over a solid
        // patch of the chosen colour.
        screenGraphics.fillRect(125, 189, bgLayer.getFrameWidth(53), bgLayer.getFrameHeight(53));
        bgLayer.drawFrame(screenGraphics, 53, 125, 189, 0);
        currentColor = color;
    }
}
