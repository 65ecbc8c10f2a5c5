/*
 * Runs the game's full-screen canvas: a thread in run repaints about ten times a second while
 * currentState is not negative, and each paint measures the time since the last frame, takes a
 * snapshot of the keys and draws the HUD. Key callbacks only update per-key counters in
 * keyCounters; updateKeyStates copies them into keyDown once per frame and moves them on, so input
 * is read in step with drawing. setState is the single place that changes currentState: it records
 * the previous state, resets per-state counters and, for some states, resets race data or draws a
 * static screen at once. hideNotify and showNotify pause and resume through the shared paused
 * flag, clearing keys and saving or restarting the current sound. All state is static and shared,
 * so only one instance is expected to drive it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so the constructor and the notify callbacks change state that all static
 * helpers read directly, and screens pass data to later screens by leaving values in these fields
 * rather than through arguments.
 */
public final class RaceGame
extends Canvas
implements Runnable {
    static final int SCR_W = 176;
    /**
     * drawFrame keeps drawing inside y = SCR_H - 176 = 30 down to 30 + 148 = 178.
     */
    static final int SCR_H = 206;
    /**
     * Fixed integer tables filled by initTables; their values are only read by code elsewhere in
     * the class.
     */
    static int[] mainMenuIds;
    static int[] optionsMenuIds;
    static int[] pauseMenuIds;
    /**
     * Text ids of the pages shown by screen 17; selections[0] pages through them and the arrows
     * hide at either end.
     */
    static int[] helpPageIds;
    /**
     * Each row is one menu node: [0] is the kind passed to setState, [1] and [2] are the right and
     * left soft-key ids, and [3 + branch] is the next node, or -1 to go back.
     */
    static int[][] menuNodes;
    static int[] scoreThresholds;
    static int[] bonusTimes;
    static int[] heights;
    /**
     * Number of levels walked by the map, the quick race pick and the completion check; bestScores
     * is indexed level*4+stage, so it needs levelCount*4 entries.
     */
    static int levelCount = 3;
    /**
     * Per level: [1] is the name text id, [2] the banner fill colour, and [4] and [5] the map point,
     * to which the map adds 0 and 20.
     */
    static int[][] levelInfo;
    static int[][] carInfo;
    static int iconSpriteCount = 1;
    static int[][] iconSpriteIds;
    /**
     * Two key sequences whose entries are indexes into keyDown; coinsCheatStep and raceEndCheatStep
     * hold the progress through sequence 0 and sequence 1.
     */
    static int[][] cheatCodes;
    static Graphics graphics = null;
    static long passStart;
    /**
     * Per-frame snapshot of keyCounters over the 15 slots that mapKeyCode returns: a positive
     * value counts frames held, a negative one marks a key released since the last frame, and 0 is
     * idle.
     * Indexed by key slot; a negative value is treated as pressed throughout this code.
     */
    static byte[] keyDown;
    /**
     * Live counters written by the key callbacks and moved on by updateKeyStates; positive counts
     * stop at 126 so the byte never overflows.
     */
    static byte[] keyCounters;
    /**
     * True during exactly one rendered frame after each setState, because renderFrame copies
     * stateChanged into it and then clears stateChanged.
     */
    static boolean firstStateFrame;
    static boolean stateChanged;
    /**
     * While true, run skips repainting and renderFrame returns early; only pauseGame sets it and
     * only resumeGame clears it.
     */
    static boolean paused = false;
    static long frameNow;
    /**
     * renderFrame draws nothing until run sets this at start-up.
     */
    static boolean loopStarted = false;
    /**
     * Frames rendered since the last setState; states 31 and 34 do not advance it.
     * Only set here; loadRaceStep and the loaders never read it.
     */
    static int frameCount = 0;
    /**
     * Holds the milliseconds between the last two rendered frames, as renderFrame computes it.
     */
    static int frameMs = 0;
    /**
     * resumeGame resets this so the first delta after a pause leaves out the suspended time.
     */
    private static long lastFrameTime = 0L;
    static long elapsedTime = 0L;
    /**
     * Holds the sound id that MathUtil reported as current when the game was paused, so resumeGame
     * can restart it.
     */
    static int pausedSound = -1;
    static long lastPaintTime;
    /**
     * Milliseconds between the two most recent paint calls.
     */
    static long paintGap;
    /**
     * Cleared by hideNotify and showNotify and set by every paint, so paint only fakes a suspend
     * cycle when a frame was painted after the last notify.
     */
    static boolean paintedSinceNotify = false;
    /**
     * Current game state; any negative value ends the loop in run.
     * Current screen number dispatched by runStateMachine; values of 35 and above are race screens,
     * which the pause check at the top guards.
     */
    static int currentState;
    /**
     * Previous state, saved by setState; state 20 checks it to learn whether it was entered from
     * state 19.
     */
    static int previousState;
    static int nextState;
    /**
     * Race screen saved when the pause menu opens; state 30 returns to it.
     */
    static int pausedState;
    /**
     * Per-screen step counter: loading screens advance it one step per frame, the title uses it for
     * its two phases, and the race intro uses it for its countdown phase.
     */
    static byte screenStep;
    /**
     * When set on entry to a screen, that screen runs its one-time setup and clears it; screens 9
     * and 29 set it again before handing over.
     */
    static boolean needsSetup;
    static boolean justShown;
    static int deltaMs;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics savedGraphics = null;
    static int screenAnimCounter;
    static long logoTime;
    static Image titleImage;
    static Image fadeImage;
    static byte[] captionText;
    static boolean portalUnvisited = true;
    static int cursorX;
    static int cursorY;
    /**
     * Per-menu selected option. redrawFlags marks menus whose selection was moved, nodeStack
     * holds visited nodes with nodeDepth as the stack depth, and confirmEnabled gates confirms in
     * updateSelection.
     * Selection index per menu depth: [0] for the main lists and the pause menu, [1] for the
     * confirmation dialogs and the help pager.
     */
    static int[] selections;
    static boolean confirmEnabled;
    /**
     * Redraw requests paired with selections: a set entry makes the screen repaint its static panel
     * once and then clear it.
     */
    static boolean[] redrawFlags;
    static int[] nodeStack;
    static int nodeDepth;
    static int currentNode;
    /**
     * Byte 1 selects which sprite palette loadRoadTexture copies.
     * [0] is the chosen car, [1] the chosen level and [2] the chosen stage, giving slot [1]*4+[2];
     * race mode 3 reads [3] as the finishing rank.
     */
    static byte[] choices;
    /**
     * Mode 3 starts the race at playerRank 1 (loadRaceStep step 22) and sets lastLap to 2.
     */
    static int gameMode;
    /**
     * Race time in milliseconds; state 29 adds a lap time to it and state 25 displays it.
     */
    static int accumMs;
    static int menuTimer;
    static boolean raceWon;
    static boolean raceOver;
    static boolean forceFinish;
    static int[] counters;
    static byte[] creditsText;
    static int creditsPos;
    static int creditsTextId;
    static int creditsRow;
    static boolean quickRace;
    static byte[] tempBuffer;
    static byte itemCount;
    /**
     * selectorX and selectorY are the cursor's current x and y; selectorTargetX and selectorTargetY
     * are its target.
     */
    static int selectorX;
    static int selectorY;
    static int selectorTargetX;
    static int selectorTargetY;
    static int hitX;
    static int hitY;
    static Image mapImage;
    static byte[][][] stageBytes;
    static int[][][] stageInfo;
    static int[] carSpriteIds;
    /**
     * Holds the shuffled values written by initShuffle; scoreA is the slot that holds 0 and scoreB
     * is the slot count.
     */
    static int[] recentScores = new int[10];
    static int scoreA;
    static int scoreB;
    static int blinkTimer = 0;
    static int blinkPhase = -1;
    static boolean metricUnits;
    static boolean menuMusicPending = true;
    static int mapPosition;
    static int coins;
    /**
     * One byte per level and slot, sized levelCount * 4 and zeroed by initTables.
     * Best finishing rank per level*4+stage slot, stored as rank+1, so 0 means no recorded finish
     * and a smaller nonzero value is better.
     */
    static byte[] bestRanks;
    static int[] scoreBonus;
    static byte[] bonusOrder;
    static int carsRaced;
    static byte[] stagesRaced;
    static long resultTimer;
    /**
     * Reset to 0 by loadRaceStep step 24, after the race arrays are built.
     * Bit 2 asks for a redraw of the first status icon, bit 4 the second, and bit 16 is cleared
     * every frame; -1 marks every bit after a full HUD redraw.
     */
    static int hudDirty;
    static int shownRank;
    /**
     * Needle angle in the 2048-step circle used by every MathUtil.sin lookup (indexes are masked
     * with 0x7FF).
     */
    static int needleAngle;
    static int shownNeedleAngle;
    static boolean justBumped;
    static boolean flashed;
    static PngSprite[] raceSprites;
    static PngSprite[] menuSprites;
    /**
     * A 10000-byte work buffer that initTables also hands to PngSprite.buffer, so both use the
     * same memory.
     */
    static byte[] sharedBuffer;
    /**
     * These four arrays are sized 6 + layer count by loadLevel, and loadScenery puts layer k
     * in slot 6 + k.
     */
    static byte[][] dirtyMap;
    static Image[][] bufferTiles;
    /**
     * Parallel arrays indexed by slot: slotSprites picks a raceSprites sprite and slotSizes holds
     * that slot's base size, both written by setSlot.
     */
    static int[] slotSprites;
    static int[] slotSizes;
    static int[][] collisionMap;
    static int respawnTimer;
    static PngSprite[] fonts;
    static PngSprite hudSprite;
    static byte[][] charMaps;
    static short[][] fontSpacings;
    static int focalLength;
    static int eyeHeight;
    static int cameraPullback;
    static boolean portalOpen = false;
    static int bankOffset;
    static int respawnDistance;
    static int hudC;
    static int hudD;
    static int stageIndex;
    static int timerB;
    static int lineHeight = 12;
    static int tickCount;
    static int lives = 3;
    static int retries;
    static boolean pauseRequested;
    static int slipstreamGauge;
    static boolean hasLanded;
    static int camHeading;
    static int camPitch;
    /**
     * Track segment the camera is in; camSubPos is its offset into that segment, 0..1023.
     */
    static int camSegment;
    static int camSubPos;
    static int camLateral;
    static int camSway;
    static int smoothedHeight;
    static int camOffY;
    static int mapOffsetB;
    static int jumpTimer;
    static int horizonY;
    /**
     * Index 4 is the divisor for source-row selection, 5 the width at or below which the shadow
     * blend starts, and 6 the width at or above which the highlight blend starts; buildRoadImages
     * sets the array to null once the images exist.
     */
    static int[] roadImageParams;
    static Image bgImage;
    static int backdropScroll;
    static int backdropBaseY;
    static int backdropY;
    static int backdropScale;
    static int cameraTilt;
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
    static Image[][] roadImages;
    static int accentColor;
    static int altColor;
    /**
     * Half the road width in world units: projectTrack uses cpX - roadHalfWidth as the left edge
     * and twice it as the width.
     */
    static int roadHalfWidth;
    static int highlightTimer;
    /**
     * Lane count: drawRoad divides a section's width by it and compares fold counts against it.
     */
    static byte laneCount;
    /**
     * Each image's width divided by laneCount, computed in buildRoadImages.
     */
    static short[] laneImageWidths;
    static int laneStep;
    static int laneOffset;
    static int activeLanes;
    static int laneMask;
    static int trackLength;
    /**
     * Per segment, segmentCurves is added to the heading at each section and segmentPitches is the
     * segment's absolute pitch; segmentFolds bits 2-3 and 4-5 give the lanes folded away on the
     * left and on the right.
     * Per-segment curve values; the race shows a warning sign when the value five segments ahead is
     * beyond plus or minus 4.
     */
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] segmentFolds;
    /**
     * -1 when the stored byte is 255.
     */
    static int markerIndex;
    static int actorCount;
    static int shapeCount;
    static byte[] shapeSizes;
    static short[][][] shapeCommands;
    static short[][] animDelays;
    static int patternCount;
    static int[] patternOffsets;
    static int[][] patternColors;
    static byte[] patternSides;
    static short[][] layerSprites;
    static short[][] layerOverlays;
    static int[] layerHeights;
    static int[] angles;
    static int objectCount;
    static byte[] objectLayers;
    static short[] objectOffsets;
    static short[] segmentScenery;
    static byte[] segmentFlags;
    static int[] sliceSegments;
    static int[] sliceX;
    static int[] sliceZ;
    static int[] sliceY;
    static int[] sliceStepX;
    static int[] sliceStepZ;
    static int[] sliceStepY;
    static int[] sliceScales;
    static int[] sliceClipBottom;
    static int[] sliceClipLeft;
    static int[] sliceClipWidths;
    /**
     * actorQueueSizes[i] counts the cars in actorQueues[i], which are kept sorted by subPos,
     * largest first. actorQueueTails[i] counts the role-0 cars appended to actorQueueSlots[i].
     */
    static short[] actorQueueSizes;
    static Car[][] actorQueues;
    static short[] actorQueueTails;
    static Car[][] actorQueueSlots;
    static int paintedTop;
    /**
     * Slot arrays filled by projectTrack for indexes 0..8: screen x of the left edge, screen y,
     * width, and in sliceScales the 12-bit projection scale (0 marks a culled section).
     */
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceWidths;
    static int blockOffset;
    static int blockCount;
    static int[] blockColors;
    static short[] blockWidths;
    static short[] blockHeights;
    /**
     * Camera targets indexed by player.viewMode; the race blends the current camera toward them
     * while slipstreamGauge runs.
     */
    static int[] viewEyeHeights;
    static int[] viewFocalLengths;
    static int[] viewTilts;
    /**
     * Index into raceSprites of the player's body sprite. loadRaceStep step 11 sets it from
     * loadCar, and steps 14 to 16 and setSlot use it.
     */
    static int playerSpriteId;
    /**
     * Cursor for loadRaceStep step 12, which advances it from 0 to 11 one call at a time and then
     * resets it to 0.
     */
    static int spriteLoadIndex;
    static Car player;
    static Car rival;
    static int playerRank;
    static int introMs;
    static boolean introKeyPressed = false;
    static int nextPrice = 0;
    static boolean flagDq;
    static int pauseTime;
    /**
     * Starts at 1 for each race, or 2 when gameMode is 3 (loadRaceStep step 22).
     */
    static int lastLap;
    /**
     * One time per lap for up to 10 laps; state 38 zeroes all of them.
     * Times in milliseconds, indexed by lap number.
     * Time per lap, indexed by player.lap; it grows by frameMs each race frame until the race
     * ends.
     */
    static int[] lapTimes = new int[10];
    static int coinsCheatStep;
    static boolean coinsCheat;
    static int raceEndCheatStep;
    static boolean raceEndKeys;
    static int bonusA;
    static int bonusB;
    static int bonusC;
    static int bonusD;
    static int bonusE;
    static short[][] carParams;
    static int goalValue;
    static int goalScore;
    /**
     * Bitmask: loadRaceStep step 1 clears bit choices[1]*4+choices[2] and bit
     * 12+choices[0].
     * Bit mask: bit level*4+stage marks a stage as newly unlocked (updateScore sets it when the
     * coins pass its price), and bits from 12 up mark the cars in the strip of screen 21.
     */
    static int newUnlocks;
    /**
     * Queued unlock messages, one per nibble; the map shows the lowest nonzero nibble first.
     */
    static int pendingMessages;
    static boolean endingShown;
    static int raceMusic;
    static int rightSignTicks;
    static int leftSignTicks;
    /**
     * Shared scratch buffer for drawNumber, filled from its end backwards; 12 bytes must hold the
     * digits, a decimal point, padding and any appended text.
     */
    static final byte[] numberBuffer = new byte[12];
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
    protected static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] CHUNK_IHDR = new byte[]{73, 72, 68, 82};
    protected static final byte[] CHUNK_PLTE = new byte[]{80, 76, 84, 69};
    protected static final byte[] CHUNK_TRNS = new byte[]{116, 82, 78, 83};
    protected static final byte[] CHUNK_IDAT = new byte[]{73, 68, 65, 84};
    protected static final byte[] headerChunk;
    protected static final byte[] endChunk;
    /**
     * Standard CRC-32 lookup table, built on first use by initCrcTable.
     */
    public static int[] crcTable;
    /**
     * Indexed by sprite id.
     * Allocated all false by loadRaceStep step 1 and dropped in step 24. In between, each true
     * entry makes step 12 load the raceSprites sprite with that index.
     */
    static boolean[] spritesWanted;
    static int playerPalette;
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
    static int roadTopRow;
    static int raceScore;
    static int penalty;
    /**
     * Best results, levelCount * 4 entries (12 when levelCount is 3), stored in the first 48 bytes
     * of the saved record.
     * Best race score per configuration, indexed choices[1] * 4 + choices[2]; sumScores
     * adds them all into coins.
     */
    static int[] bestScores;
    static int bumpCount;
    static int offRoadTime;
    static int crashCount;
    static int bonusLimit;
    static int remaining;
    /**
     * Set to 65280 at class load and again whenever state 38 starts a race.
     */
    public static int colorMask;
    /**
     * Remembers the colour argument of the last drawStatusIcon call, so that a repeated call can
     * pick colorMask.
     */
    public static int currentColor;
    static String appVersion;

    static {
        byte[] endType = new byte[]{73, 69, 78, 68};
        byte[] rgbaHeaderTail = new byte[]{8, 6, 0, 0, 0};
        headerChunk = new byte[]{8, 3, 0, 0, 0};
        byte[] transparentChunk = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueChunk = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        endChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        crcTable = null;
        spritesWanted = null;
        byte[] pairTable = new byte[]{0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        clipX = 0;
        clipY = 0;
        colorMask = 65280;
        // bonusLimit still has its default 0 at this point, so currentColor starts at 0.
        currentColor = bonusLimit;
        // MIDlet.getAppProperty returns null when the property is absent, so appVersion can be
        // null.
        appVersion = GloftSTRC.instance.getAppProperty("MIDlet-Version");
    }

    RaceGame() {
        // Both arrays have 15 slots, one for each value mapKeyCode can return (0 to 14).
        keyDown = new byte[15];
        keyCounters = new byte[15];
        // State 2 has no case in setState, so this only resets the common counters and sets
        // currentState.
        RaceGame.setState(2);
        // setState just stored the old currentState (0) in previousState; -1 replaces it so no
        // previous state is reported.
        previousState = -1;
        nextState = -1;
        pausedState = -1;
        needsSetup = true;
    }

    public final void hideNotify() {
        // Outside states 13, 17, 19, 20 and 21, selections[0] is zeroed unless it holds 1, 5 or 6;
        // selections must already exist when this runs.
        if (currentState != 21 && currentState != 20 && currentState != 19 && currentState != 17 && currentState != 13 && selections[0] != 5 && selections[0] != 6 && selections[0] != 1) {
            selections[0] = 0;
        }
        // Already paused: the flag and saved sound stay as they are.
        if (paused) {
            return;
        }
        // Cleared so paint does not start another pause and resume before a frame has been drawn.
        paintedSinceNotify = false;
        RaceGame.pauseGame();
    }

    public final void showNotify() {
        paintedSinceNotify = false;
        RaceGame.resumeGame();
    }

    private static void pauseGame() {
        // Repeated calls do nothing, so the sound saved in pausedSound is not overwritten by a
        // later state.
        if (paused) {
            return;
        }
        paused = true;
        needsSetup = true;
        // Release events can be lost while the app is hidden, so all keys are zeroed to keep none
        // stuck down.
        RaceGame.clearKeyStates();
        pausedSound = MathUtil.currentSound;
        // Sound errors are swallowed so the pause always completes.
        try {
            MathUtil.pauseSound();
        }
        catch (Exception exception) {
        }
    }

    private static void resumeGame() {
        needsSetup = true;
        justShown = true;
        RaceGame.clearKeyStates();
        // Done before the paused check, so even a resume without a pause restarts frame timing.
        lastFrameTime = System.currentTimeMillis();
        if (!paused) {
            return;
        }
        paused = false;
        // States 16, 17, 18 and 35 or above resume without restarting any sound.
        if (currentState >= 35 || currentState == 17 || currentState == 18 || currentState == 16) {
            return;
        }
        try {
            // Sound 0 is restarted with a second argument of 1; sounds 3, 4 and 5 use 0.
            if (pausedSound == 0) {
                MathUtil.playSound(pausedSound, 1);
            } else {
                // Sounds 3, 4 and 5 restart only outside states 32 and 34 and while neither
                // raceOver nor raceWon is set; any other saved sound stays silent.
                if (pausedSound != 3 && pausedSound != 4 && pausedSound != 5 || currentState == 32 || currentState == 34 || raceOver || raceWon) {
                    return;
                }
                MathUtil.playSound(pausedSound, 0);
            }
        }
        catch (Exception exception) {
        }
    }

    static void exitGame() {
        // The run loop exits on its next check and then destroys the MIDlet.
        currentState = -1;
    }

    public final void run() {
        try {
            this.setFullScreenMode(true);
            loopStarted = true;
            // Each pass is one frame; it stops once currentState goes negative.
            while (currentState >= 0) {
                passStart = System.currentTimeMillis();
                if (!paused) {
                    this.repaint();
                    // serviceRepaints blocks until paint has finished, so drawing and timing stay
                    // on this thread's schedule.
                    this.serviceRepaints();
                }
                // When an exit URL is set the loop ends and the platform is asked to open it; a
                // failed request is ignored.
                if (AppConfig.exitUrl != null) {
                    currentState = -1;
                    try {
                        GloftSTRC.instance.platformRequest(AppConfig.exitUrl);
                    }
                    catch (Exception exception) {
                    }
                }
                // Yields until 100 ms have passed since the pass began, which caps the rate at
                // about 10 frames per second; a frame that took longer gets no wait.
                while (System.currentTimeMillis() - passStart < 100L) {
                    Thread.yield();
                }
            }
        }
        catch (Exception exception) {
            // Any uncaught error stops the loop, and destroyApp below still runs.
            exception.printStackTrace();
            currentState = -1;
        }
        // Reached on every way out of the loop, so the MIDlet is always destroyed when run ends.
        GloftSTRC.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        paintGap = System.currentTimeMillis() - lastPaintTime;
        // a long gap between frames means the app was suspended without notification
        if (currentState >= 11 && currentState != 28 && currentState != 4 && paintGap > 3000L && paintedSinceNotify) {
            // Acts as a hide followed by a show: keys are cleared, frame timing restarts and the
            // saved sound is replayed. For example, paints 5000 ms apart in state 12 trigger it,
            // since 5000 > 3000.
            this.hideNotify();
            this.showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        paintedSinceNotify = true;
        this.renderFrame(graphics);
    }

    private void renderFrame(Graphics graphics) {
        if (!loopStarted) {
            return;
        }
        if (paused) {
            return;
        }
        frameNow = System.currentTimeMillis();
        // Frame delta: with lastFrameTime 1000 and now 1100, frameMs is 100 and elapsedTime
        // grows by 100.
        frameMs = (int)(frameNow - lastFrameTime);
        lastFrameTime = frameNow;
        elapsedTime += frameMs;
        if (currentState != 31 && currentState != 34) {
            ++frameCount;
        }
        // Keys are snapshotted before drawing so runStateMachine sees one consistent input state for the
        // whole frame.
        RaceGame.updateKeyStates();
        try {
            RaceGame.graphics = graphics;
            // Any error while drawing ends the game by making currentState negative.
            this.runStateMachine();
        }
        catch (Exception exception) {
            currentState = -1;
        }
        justShown = false;
        // Turns the flag setState raised into a one-frame signal for the next frame.
        firstStateFrame = stateChanged;
        stateChanged = false;
    }

    protected final void keyPressed(int keyCode) {
        byte key = RaceGame.mapKeyCode(keyCode);
        // A key already counted as held ignores further press events, so auto-repeat does not
        // restart its count.
        if (keyCounters[key] > 0) {
            return;
        }
        // A release not yet consumed is dropped, so a quick re-press starts a fresh count of 1.
        if (keyCounters[key] < 0) {
            keyCounters[key] = 0;
        }
        if (keyCounters[key] < 126) {
            keyCounters[key] = (byte)(keyCounters[key] + 1);
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte key = RaceGame.mapKeyCode(keyCode);
        // a negative count marks a key released this frame
        if (keyCounters[key] > 0) {
            // Negating keeps the held length: a key held 4 frames becomes -4 until the next
            // snapshot.
            keyCounters[key] = (byte)(keyCounters[key] * -1);
        }
    }

    /**
     * Each negative code shares a slot with a number key: -1 with 2, -2 with 8, -3 with 4, -4
     * with 6 and -5 with 5. Both -6 and -202 map to slot 13, and both -7 and -203 map to slot 14.
     */
    private static byte mapKeyCode(int keyCode) {
        if (keyCode == -202) {
            return 13;
        }
        if (keyCode == -203) {
            return 14;
        }
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -3) {
            return 3;
        }
        if (keyCode == -4) {
            return 4;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -5) {
            return 5;
        }
        if (keyCode == KEY_POUND) {
            return 12;
        }
        if (keyCode == KEY_STAR) {
            return 11;
        }
        if (keyCode == KEY_NUM0) {
            return 6;
        }
        if (keyCode == KEY_NUM1) {
            return 7;
        }
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        if (keyCode == KEY_NUM3) {
            return 8;
        }
        if (keyCode == KEY_NUM4) {
            return 3;
        }
        if (keyCode == KEY_NUM5) {
            return 5;
        }
        if (keyCode == KEY_NUM6) {
            return 4;
        }
        if (keyCode == KEY_NUM7) {
            return 9;
        }
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        if (keyCode == KEY_NUM9) {
            return 10;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        // Unknown codes all share slot 0, which anyKeyReleased never checks.
        return 0;
    }

    private static void updateKeyStates() {
        for (int i = 0; i < 15; ++i) {
            // The snapshot is copied before the counter moves, so a release shows as negative in
            // keyDown for exactly one frame.
            keyDown[i] = keyCounters[i];
            if (keyCounters[i] == 0) continue;
            if (keyCounters[i] < 0) {
                // A release seen by this snapshot is cleared, so it is not reported again.
                keyCounters[i] = 0;
                continue;
            }
            if (keyCounters[i] >= 126) continue;
            // A held key gains one per frame, which lets callers tell how long it has been down.
            keyCounters[i] = (byte)(keyCounters[i] + 1);
            // Slots 13 and 14 fall through to the release below.
            if (i < 13) continue;
            // soft keys are released automatically after one frame
            keyCounters[i] = (byte)(keyCounters[i] * -1);
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 15; ++i) {
            keyDown[i] = 0;
            keyCounters[i] = 0;
        }
    }

    private static boolean anyKeyReleased() {
        // Slot 0 is skipped; the result is true when any other slot is negative in the snapshot,
        // meaning a key was released this frame.
        for (int i = 1; i < 15; ++i) {
            if (keyDown[i] >= 0) continue;
            return true;
        }
        return false;
    }

    private static void setState(int state) {
        // Saves the outgoing state before it is replaced.
        previousState = currentState;
        currentState = state;
        screenStep = 0;
        frameCount = 0;
        needsSetup = true;
        // Makes finished true on the first frame of the new state.
        stateChanged = true;
        if (state == 29) {
            // Requires player to exist and player.lap to be 0 to 9, the range lapTimes covers.
            accumMs += lapTimes[player.lap];
            return;
        }
        // State 38 resets everything needed to start a race.
        if (state == 38) {
            needleAngle = 1024;
            Car.relativeDistance = 99999;
            try {
                penalty = 0;
                bonusLimit = player.stats[3];
                crashCount = 0;
                offRoadTime = 0;
                bumpCount = 0;
                mapImage = null;
                goalScore = 0;
                focalLength = 200;
                eyeHeight = 1080;
                cameraTilt = 0;
                raceWon = false;
                raceOver = false;
                hasLanded = false;
                slipstreamGauge = 0;
                for (int i = 0; i < 10; ++i) {
                    lapTimes[i] = 0;
                }
                accumMs = 0;
                rival.active = false;
                // Puts the player on the last track segment; placeOnTrack fills in segment, subPos
                // and trackX, which the camera setup below reads.
                player.placeOnTrack(0, trackLength - 1, 1023, 0);
                player.steer = 0;
                player.turnDir = 0;
                player.mode = 0;
                Car.gear = 1;
                player.active = true;
                camHeading = 0;
                camPitch = 0;
                camSegment = player.segment;
                // The camera starts 620 units behind the player on the track.
                camSubPos = player.subPos - 620;
                camLateral = player.trackX;
                camSway = 0;
                camOffY = 0;
                mapOffsetB = 0;
                // A negative offset moves back one segment of 1024 units and wraps below segment
                // 0. For example, segment 0 with subPos 200 gives camSubPos -420, which becomes 604
                // on segment trackLength - 1.
                if (camSubPos < 0) {
                    camSubPos += 1024;
                    --camSegment;
                    if (camSegment < 0) {
                        camSegment += trackLength;
                    }
                }
                backdropScroll = 0;
                horizonY = 76;
                flagDq = false;
                camLateral = player.trackX;
                Car.placeOnGrid();
                // Mode 3 uses one step; every other mode uses one per actor.
                playerRank = gameMode == 3 ? 1 : actorCount;
                resultTimer = 0L;
                shownNeedleAngle = 1024;
                lastLap = 1;
                for (int i = 0; i < counters.length; ++i) {
                    counters[i] = 0;
                }
                if (gameMode == 3) {
                    lastLap = 2;
                }
                justBumped = false;
                backdropY = backdropBaseY;
                backdropScroll = 0;
                Car.startGrace();
                hudDirty = 0;
                shownRank = playerRank;
                shownNeedleAngle = 1024;
                cameraPullback = 0;
                jumpTimer = 0;
                smoothedHeight = 0;
                Car.effectTimer = 0;
                // The first three slots get base 30 and the rest 20, scaled by
                // Car.opponentSpeedScale / 128; with opponentSpeedScale 256 that gives 60 and 40.
                // Index 0 copies index 1 and index 2 stores the slot number.
                for (int i = 0; i < actorCount; ++i) {
                    Car.opponents[i][1] = (i < 3 ? 30 : 20) * Car.opponentSpeedScale >> 7;
                    Car.opponents[i][0] = Car.opponents[i][1];
                    Car.opponents[i][2] = i;
                }
            }
            catch (Exception exception) {
            }
            // These resets also sit outside the try block, so they take effect even when an error
            // cut the block short.
            for (int i = 0; i < 10; ++i) {
                lapTimes[i] = 0;
            }
            accumMs = 0;
            penalty = 0;
            bonusLimit = player.stats[3];
            slipstreamGauge = 0;
            tickCount = 0;
            timerB = 0;
            stageIndex = 0;
            hudD = 0;
            hudC = 0;
            respawnDistance = 0;
            bankOffset = 0;
            lineHeight = 12;
            lives = 3;
            forceFinish = false;
            hasLanded = false;
            pauseRequested = false;
            Car.stateCounter = 0;
            crashCount = 0;
            offRoadTime = 0;
            bumpCount = 0;
            mapImage = null;
            goalScore = 0;
            colorMask = 65280;
            hasLanded = false;
            slipstreamGauge = 0;
            return;
        }
        switch (state) {
            case 28: 
            case 26: {
                RaceGame.pushGraphics();
                // States 26 and 28 blank the whole 176 by 206 screen area.
                RaceGame.fillClippedRect(0, 0, SCR_W, SCR_H);
                RaceGame.setClipRect(0, 0, SCR_W, SCR_H);
                RaceGame.popGraphics();
                return;
            }
            case 13: {
                // The sound is started only on the first entry into state 13 or 19, whichever
                // comes first.
                if (menuMusicPending) {
                    MathUtil.playSound(0, 1);
                    menuMusicPending = false;
                }
                RaceGame.resetMenu(0);
                RaceGame.initShuffle(mainMenuIds.length);
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, SCR_W, SCR_H);
                RaceGame.drawBackdrop();
                RaceGame.drawButtons();
                RaceGame.setClipRect(0, 0, SCR_W, SCR_H);
                fonts[0].paletteIndex = 3;
                int menuY = 100;
                // The extended menu has one more visible row, so it starts 15 px higher.
                if (AppConfig.extraMenuEnabled) {
                    menuY -= 15;
                }
                int row = 0;
                while (row < mainMenuIds.length) {
                    int item = row;
                    // without the extended menu the third entry is skipped
                    if (!AppConfig.extraMenuEnabled && row >= 2) {
                        // When the third entry is skipped, every later row shows the next entry
                        // and the loop stops one row early. With five entries it draws entries 0,
                        // 1, 3 and 4.
                        if (row == mainMenuIds.length - 1) break;
                        item = row + 1;
                    }
                    // The entry whose id is 7 uses palette 1 and the others palette 3.
                    fonts[0].paletteIndex = mainMenuIds[item] == 7 ? 1 : 3;
                    menuSprites[0].drawFrame(graphics, 0, 0, menuY + row * 14 - 7, 0);
                    RaceGame.drawTextById(mainMenuIds[item], 0, 12 + row * 9, menuY + row * 14, 6);
                    // Stores the size of the text drawn for the entry that selections[0] points
                    // at.
                    if (item == selections[0]) {
                        hitX = PngSprite.textWidth;
                        hitY = PngSprite.textHeight;
                    }
                    // The cursor is placed at the left of the row showing entry 7, centred on its
                    // text height.
                    if (mainMenuIds[item] == 7) {
                        cursorX = 12;
                        cursorY = menuY + row * 14 - (PngSprite.textHeight >> 1);
                    }
                    ++row;
                }
                RaceGame.popGraphics();
                return;
            }
            case 19: {
                RaceGame.setSelector(levelInfo[0][4], levelInfo[0][5] + 20);
                // The row starts from choices[1].
                selections[0] = choices[1];
                quickRace = false;
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, SCR_W, SCR_H);
                RaceGame.drawBackdrop();
                // Uses the real Graphics anchor 20 (TOP | LEFT) to put the backdrop image 20 px
                // down.
                graphics.drawImage(mapImage, 0, 20, 20);
                int item = 0;
                while (item < 3) {
                    // Frame 15 is used when coins are fewer than stageInfo[item][0][2], otherwise
                    // frame 16.
                    int frame = coins < stageInfo[item][0][2] ? 15 : 16;
                    menuSprites[0].drawComposite(graphics, frame, levelInfo[item][4], levelInfo[item][5] + 20, 0, 0, 0);
                    ++item;
                }
                if (menuMusicPending) {
                    MathUtil.playSound(0, 1);
                    menuMusicPending = false;
                }
                menuSprites[0].drawComposite(graphics, 0, 0, 1, 0, 0, 0);
                fonts[0].paletteIndex = 1;
                RaceGame.drawTextById(20, 0, 88, 4, 17);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 97, SCR_W, 13);
                graphics.setColor(0x7F7F7F);
                graphics.fillRect(0, 98, SCR_W, 11);
                graphics.setColor(0x2F2D29);
                graphics.fillRect(0, 130, SCR_W, 10);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(43, 0, 18, 131, 20);
                RaceGame.drawNumber(coins, -1, 0, 0, 88, 131, 20);
                RaceGame.drawButtons();
                RaceGame.popGraphics();
                return;
            }
            case 35: {
                // When MathUtil.soundSetting is 0 all sound stops; otherwise raceMusic plays unless
                // raceOver or raceWon is set.
                if (MathUtil.soundSetting == 0) {
                    MathUtil.stopSound();
                    return;
                }
                if (raceOver) return;
                if (raceWon) return;
                MathUtil.playSound(raceMusic, 0);
                return;
            }
            case 20: {
                int item = selections[0];
                // selections[0] is used only when this state is entered from state 19; from
                // anywhere else the row comes from choices[1].
                if (previousState != 19) {
                    item = choices[1];
                }
                // Zeroed after reading, so the row chosen above is kept only in the local item.
                selections[0] = 0;
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, SCR_W, SCR_H);
                RaceGame.drawBackdrop();
                graphics.setColor(0x5A5654);
                graphics.fillRect(0, 22, SCR_W, 34);
                graphics.setColor(0x3F413E);
                graphics.fillRect(0, 56, SCR_W, 56);
                graphics.setColor(0x5D5B5E);
                graphics.fillRect(0, 116, SCR_W, 13);
                graphics.setColor(0x2F2D29);
                graphics.fillRect(0, 129, SCR_W, 13);
                graphics.setColor(0x888888);
                graphics.drawLine(0, 70, SCR_W, 70);
                menuSprites[0].drawComposite(graphics, 0, 0, 1, 0, 0, 0);
                fonts[0].paletteIndex = 1;
                RaceGame.drawTextById(21, 0, 88, 4, 17);
                // Icon groups for the rows start at 5, so row n draws group n + 5.
                menuSprites[0].drawComposite(graphics, item + 5, 15, 116, 0, 0, 0);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(levelInfo[item][1], 0, 70, 119, 17);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(43, 0, 18, 131, 20);
                RaceGame.drawNumber(coins, -1, 0, 0, 88, 131, 20);
                RaceGame.drawButtons();
                RaceGame.popGraphics();
                return;
            }
            case 21: {
                selections[0] = 0;
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, SCR_W, SCR_H);
                RaceGame.drawBackdrop();
                graphics.setColor(0x3D423D);
                graphics.fillRect(0, 116, SCR_W, 31);
                graphics.setColor(0x585755);
                graphics.fillRect(0, 21, SCR_W, 90);
                graphics.setColor(0x2B2B29);
                graphics.fillRect(0, 150, SCR_W, 10);
                graphics.setColor(0);
                graphics.drawLine(0, 20, SCR_W, 20);
                graphics.drawLine(0, 115, SCR_W, 115);
                graphics.drawLine(0, 111, SCR_W, 111);
                graphics.drawLine(0, 147, SCR_W, 147);
                menuSprites[0].drawComposite(graphics, 0, 0, 1, 0, 0, 0);
                fonts[0].paletteIndex = 1;
                RaceGame.drawTextById(22, 0, 88, 4, 17);
                fonts[0].paletteIndex = 0;
                // Three fixed text lines, 7 px apart, each with the same icon group 4 drawn at x
                // 78.
                RaceGame.drawTextById(99, 0, 9, 78, 20);
                RaceGame.drawTextById(100, 0, 9, 85, 20);
                RaceGame.drawTextById(101, 0, 9, 92, 20);
                menuSprites[0].drawComposite(graphics, 4, 78, 78, 0, 0, 0);
                menuSprites[0].drawComposite(graphics, 4, 78, 85, 0, 0, 0);
                menuSprites[0].drawComposite(graphics, 4, 78, 92, 0, 0, 0);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(43, 0, 18, 151, 20);
                RaceGame.drawNumber(coins, -1, 0, 0, 88, 151, 20);
                RaceGame.drawButtons();
                RaceGame.popGraphics();
                return;
            }
            case 23: {
                RaceGame.pushGraphics();
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCR_W, SCR_H);
                // Text 84 is wrapped to 126 px and drawn at the screen centre, 88 by 103.
                RaceGame.drawBytesShadow(RaceGame.wrapLines(MathUtil.getText(84), 0, 126), 0, 88, 103, 3);
                RaceGame.popGraphics();
                return;
            }
            case 24: {
                RaceGame.pushGraphics();
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCR_W, SCR_H);
                // Same layout as state 23 but with text 85.
                RaceGame.drawBytesShadow(RaceGame.wrapLines(MathUtil.getText(85), 0, 126), 0, 88, 103, 3);
                RaceGame.popGraphics();
                return;
            }
            case 25: {
                RaceGame.updateScore();
                // A result of -1 shows text 35 below in place of the number.
                nextPrice = RaceGame.findNextPrice();
                RaceGame.pushGraphics();
                RaceGame.drawBackdrop();
                MathUtil.playSound(0, 1);
                try {
                    menuSprites[0].drawComposite(graphics, 14, 0, 0, 0, 0, 0);
                    menuSprites[0].drawComposite(graphics, 14, 0, 104, 0, 0, 0);
                    // The icon and text id (65 + playerRank) both depend on the finishing rank.
                    menuSprites[0].drawFrame(graphics, 9 + playerRank, 160, 105, 0);
                    menuSprites[0].drawComposite(graphics, 0, 0, 119, 0, 0, 0);
                    menuSprites[0].drawComposite(graphics, 0, 0, 134, 0, 0, 0);
                    menuSprites[0].drawComposite(graphics, 14, 0, 149, 0, 0, 0);
                    menuSprites[0].drawComposite(graphics, 14, 0, 164, 0, 0, 0);
                    menuSprites[0].drawComposite(graphics, 14, 0, 179, 0, 0, 0);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                RaceGame.drawTextById(64, 0, 88, 2, 17);
                RaceGame.drawTextById(65 + playerRank, 0, 1, 107, 20);
                RaceGame.drawTextById(31, 0, 1, 122, 20);
                RaceGame.drawTextById(32, 0, 1, 137, 20);
                RaceGame.drawTextById(33, 0, 1, 152, 20);
                RaceGame.drawTextById(34, 0, 1, 167, 20);
                if (nextPrice == -1) {
                    RaceGame.drawTextById(35, 0, 1, 182, 20);
                } else {
                    RaceGame.drawTextById(36, 0, 1, 182, 20);
                    RaceGame.drawNumber(nextPrice, -1, 0, 0, 174, 182, 24);
                }
                RaceGame.drawNumber(raceScore, -1, 0, 0, 174, 152, 24);
                RaceGame.drawNumber(coins, -1, 0, 0, 174, 167, 24);
                // total time as minutes:seconds:hundredths
                RaceGame.drawNumber(accumMs / 1000 / 60, -1, 131072, 0, 122, 122, 24);
                RaceGame.drawString(":", 0, 123, 122, 20);
                RaceGame.drawNumber(accumMs / 1000 % 60, -1, 131072, 0, 133, 122, 20);
                RaceGame.drawString(":", 0, 151, 122, 20);
                RaceGame.drawNumber(accumMs % 1000 / 10, -1, 131072, 0, 160, 122, 20);
                for (int i = 0; i < 5; ++i) {
                    // x is (128 - 10i) * 176 / 128, so the five icons run from x 176 for i = 0
                    // down to 121 for i = 4.
                    menuSprites[0].drawGroupEntry(graphics, 0, 0, (110 - i * 10 + 18) * SCR_W / 128, 141, 0, 0, 0);
                }
                RaceGame.popGraphics();
                // Called after popGraphics, once the results screen is fully drawn.
                RaceGame.persistState(true);
                return;
            }
        }
    }

    /*
     * Holds the game's shared static state and the helpers that run on it. initTables fills the lookup
     * tables and buffers once, so it must run before persistState or the drawing helpers. Images are
     * reached through numbered slots: setSlot points a slot at a raceSprites sprite and a size, and
     * drawItem or drawSprite draw through that slot, swapping the palette while doing so. Text is
     * drawn through fonts, which loadCharTables and then loadFont set up, and numberBuffer is filled
     * by drawNumber. persistState packs the best scores and flags into one record, and loadCar
     * and loadCarParams read car data through MathUtil's entry reader.
     */
    // Static lookup tables and their setup, the sprite and slot bookkeeping, text and number drawing,
    // clipped fills, word wrapping, saved-score storage in a record store, and loading of level, car
    // and font data.

    /**
 * Changes to state while remembering next, so enterNextState can switch to it later.
 */
static void setStateThen(int state, int next) {
    setState(state);
    nextState = next;
}

    // Enters the state remembered by setStateThen
private static void enterNextState() {
    setState(nextState);
}

    /**
 * Switches to the state number held in previousState.
 */
private static void restorePreviousState() {
    setState(previousState);
}

    /**
 * Must run before anything that reads these arrays; persistState, for example, walks bestScores,
 * which is only allocated here.
 */
private static void initTables() throws Exception {
        bestScores = new int[levelCount*4];

        mainMenuIds = new int[] {
                2,
                3,
                7,
                4,
                5,
                6,
                8
            };

        optionsMenuIds = new int[] {
                9,
                10,
                82
            };

        pauseMenuIds = new int[]{
                1, 2, 3,
                4,
                7, 6, 8
        };

helpPageIds = new int[]{
                49,
                50,
                51,
                52,
                53,
                54,
                55,
                56
        };

        menuNodes = new int[][] {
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

        levelInfo = new int[][] { { 0, 102, 12880658, 0, 0x19, 0x21 },
                                   { 1, 103, 5398784, 0, 0x51, 0x0C },
                                   { 2, 104, 0xCCCCCC, 0, 0x58, 0x07 }
                                 };
        carInfo = new int[][] {
                                { 0, 98 },
                                { 4, 95 },
                                { 3, 96 },
                                { 2, 94 },
                                { 1, 97 }
                            };
        iconSpriteIds = new int[][] { new int[1] };
        cheatCodes = new int[][] { new int[4], new int[4] };

        cheatCodes[0][0] = 1;
        cheatCodes[0][1] = 7;
        cheatCodes[0][2] = 4;
        cheatCodes[0][3] = 2;

        cheatCodes[1][0] = 1;
        cheatCodes[1][1] = 7;
        cheatCodes[1][2] = 4;
        cheatCodes[1][3] = 10;

        Car.opponentDistances = null;
        raceWon = false;

        raceOver = true;

        raceSprites = new PngSprite[ 11 ];
        menuSprites = new PngSprite[ 3 ];
        fonts = new PngSprite[ 1 ];

        sharedBuffer = new byte[ 10000 ];

        PngSprite.buffer = sharedBuffer;

        carsRaced = 0;
        stagesRaced = new byte[levelCount];

        mapPosition = 0;

        choices = new byte[4];

        metricUnits = false;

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
        // counters is allocated before allocateMenus runs.
        allocateMenus();

        screenAnimCounter = -1;

        coinsCheatStep = 0;

        coinsCheat = false;

        // Prepares MathUtil before any loader below reads entries through it.
        MathUtil.prepare(7);

        AppConfig.init();
    }

    /**
     * Binds a drawing slot to a raceSprites sprite index and a base size. drawItem and drawSprite
     * only read these values back.
     */
    private static void setSlot(int slot, int imageId, int size) {
        slotSprites[slot] = imageId;
        slotSizes[slot] = size;

    }

    /**
     * Draws the image in the given slot at (screenX, distance). The frame is picked from the
     * distance, or from the zoom (4096 = full size) when currentState is 38.
     */
    static void drawItem(final int slot, int zoom, final int screenX, int distance) {
            // The frame depends on how far the item sits beyond the road's top edge. trackHeight
            // moves with segmentPitches at the current segment, and the space below it, out to 206,
            // is split into five bands.
            int size = slotSizes[slot];

            final int trackOffset = (segmentPitches[rival.segment] * 360) >> 11;
            final int trackHeight = 19 + bgImage.getHeight() + (trackOffset << 1) - 30;

        final int pitchAtThisDistance = (SCR_H - trackHeight - 20) / 5;
        int scale = 0;

            // Items at or above roadTopRow are not drawn at all.
            if (distance <= roadTopRow) return;

            // Farther distances get smaller frame numbers. With a 60-pixel-high bgImage and
            // segmentPitches 0, trackHeight is 19+60-30=49 and the band width is (206-49-20)/5=27,
            // so distance 60 falls in the second band and gets scale 19. The third and fourth bands
            // both use 17.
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
        int previousPalette = raceSprites[ slotSprites[slot] ].paletteIndex;

        // the effect image gets the custom palette
        if ( slotSprites[slot] == playerSpriteId ) {

            // The palette is changed on the shared sprite object itself, so it must be put back
            // after drawing or every later draw of this image would use playerPalette.
            raceSprites[ slotSprites[slot] ].paletteIndex = playerPalette;

        }

        if (currentState == 38) {

            // In this mode the frame counts back from the last group, so a larger scaled size
            // picks a lower group index.
            raceSprites[slotSprites[slot]].drawComposite(graphics, raceSprites[slotSprites[slot]].partCounts.length-1-size, screenX, distance, 0,0,0);

        } else {

            raceSprites[slotSprites[slot]].drawComposite(graphics, scale, screenX, distance, 0,0,0);

        }

        if ( slotSprites[slot] == playerSpriteId ) {

            // restore previous palette
            raceSprites[ slotSprites[slot] ].paletteIndex = previousPalette;

        }

    }

    /**
     * Draws the slot's sprite at a fixed group, six from the end of partCounts, at the same
     * temporary palette swap as drawItem.
     */
    static void drawSprite(int slot, int x, int y) {
        int previousPalette = raceSprites[ slotSprites[slot] ].paletteIndex;

        if ( slotSprites[slot] == playerSpriteId ) {
            raceSprites[ slotSprites[slot] ].paletteIndex = playerPalette;
        }

        raceSprites[slotSprites[slot]].drawComposite(graphics,raceSprites[slotSprites[slot]].partCounts.length-6, x, y, 0, 0, 0);

        if ( slotSprites[slot] == playerSpriteId ) {
            raceSprites[ slotSprites[slot] ].paletteIndex = previousPalette;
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
        PngSprite.clipEnd =numberBuffer.length;

        drawBytes(numberBuffer,font,x,y,anchor);

        PngSprite.clipStart =-1;
        PngSprite.clipEnd =-1;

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
    fonts[font].drawTextLines(graphics,bytes,x,y,anchor);
}

private static byte[] concat(final byte[] source1, final byte[] source2)
{
    final byte[] concatenation=new byte[source1.length+source2.length];

    System.arraycopy(source1,0,concatenation,0,source1.length);
    System.arraycopy(source2,0,concatenation,source1.length,source2.length);

    return concatenation;
}

    // Stores or loads the best scores and settings in the "Rally" record store
static boolean persistState(final boolean storing) {
    // The record is opened by ID 1 and always holds 57 significant bytes in an 80-byte array: 48
    // for bestScores, 4 for newUnlocks, 4 for pendingMessages and 1 for endingShown.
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

            data[idx] = (byte) (newUnlocks >>> 24);
            data[idx+1] = (byte) (newUnlocks >>> 16);
            data[idx+2] = (byte) (newUnlocks >>> 8);
            data[idx+3] = (byte) (newUnlocks & 255);

            // The portal flag is kept in the top bit of newUnlocks's first byte. Loading masks it
            // off with 0x7F, so newUnlocks must stay below 2^31 for the flag to be read back
            // correctly.
            if (!portalUnvisited) data[idx] |= 0x80;

            data[idx+4] = (byte) (pendingMessages >>> 24);
            data[idx+5] = (byte) (pendingMessages >>> 16);
            data[idx+6] = (byte) (pendingMessages >>> 8);
            data[idx+7] = (byte) (pendingMessages & 255);

            data[idx+8] = (byte) (endingShown ? 1 : 0);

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

                // pendingMessages's top bit is also dropped on load, just like newUnlocks's.
                newUnlocks=((record[idx] & 0x7F) << 24) | ((record[idx + 1] & 255) << 16) | ((record[idx + 2] & 255) << 8) | (record[idx + 3] & 255);
                portalUnvisited= (record[idx] & 0x80)==0;

                pendingMessages=((record[idx+4] & 0x7F) << 24) | ((record[idx+5] & 255) << 16) | ((record[idx+6] & 255) << 8) | (record[idx+7] & 255);
                endingShown=record[idx+8]==1;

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
    private static int loadCar(final int entry, final Car car) {

        int check=-1;

        try {

            MathUtil.openPack("/8");
            MathUtil.selectEntry(entry);

            car.placeOnTrack(0, 0, 0, 0);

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
     * comes from carInfo, and carSpriteIds and carParams must already be allocated for carId.
     */
    private static void loadCarParams(final int carId) throws Exception {
        MathUtil.selectEntry(carInfo[carId][0]);
        carSpriteIds[carId] =MathUtil.readByte();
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
     * number, so if the sixth code read is 65, charMaps[0][65] = 5. Unlisted codes stay 0, and
     * read errors are ignored.
     */
    private static void loadCharTables()
        {
            charMaps = new byte[ 1 ][];
            fontSpacings = new short[ 1 ][4];

            try
            {
                for (int i=0; i < 1; i++)
                {
                    int codeLen;
                    MathUtil.selectEntry(1 + i);
                    codeLen=MathUtil.readShort();
                    charMaps[i]=new byte[MathUtil.readShort() + 1];


                    for (int j=0; j<4; ++j) fontSpacings [i][j]=(short)MathUtil.readShort();

                    for (int j=0; j < charMaps[i].length; j++) charMaps[i][j]= 0;

                    for (int j=0; j < codeLen; j++) {

                        charMaps[i][MathUtil.readShort()]=( byte) (j);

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

            fonts[fontIndex].load(MathUtil.readEntry(imgId),0);

            fonts[fontIndex].charMap=charMaps[fontIndex];
            fonts[fontIndex].spacing=fontSpacings[fontIndex];
        }

    /*
     * Loads one level record from resource /2 into static tables (track segments, colors, layers,
     * animations, entities, objects, racer slots) and builds 85 mirrored, width-scaled strip images,
     * each encoded as an in-memory indexed PNG. loadLevel must run before buildRoadImages, which
     * reads roadImageParams, laneCount and the highlight and shadow colors it sets, then sets
     * roadImageParams to null. Image building runs loadRoadTexture, then mirrorTextures, then
     * buildImages. For each width, buildImages blends a palette, samples one source row into
     * pngData with scaleRow, and passes both to createPngImage. The PNG writer keeps its state in
     * the shared pngBuffer, pngPos and chunkStart, so its calls must not interleave.
     */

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
            MathUtil.openPack("/2");
            MathUtil.selectEntry(key);
            int entryCount = MathUtil.readByte();
            // The header is entryCount records of 51 bytes after the count byte; this reads byte 8
            // of the record for this mode.
            MathUtil.skip(51 * mode + 7);
            int skippedBlocks = MathUtil.readByte();
            // Together with the first skip, this always lands at 51 * entryCount + 1. Example:
            // entryCount 3, mode 1: skip 58, read one byte (now at 60), skip 94, ending at 154 =
            // 51 * 3 + 1.
            MathUtil.skip(51 * (entryCount - mode - 1) + 43);
            roadImageParams = new int[7];
            roadImageParams[0] = MathUtil.readByte();
            backdropBaseY = MathUtil.readByte();
            backdropScale = MathUtil.readByte();
            colorBackground = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            colorForeground = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            colorHighlight = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            colorShadow = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            colorAccent = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            rank = MathUtil.readShort();
            roadImageParams[2] = MathUtil.readByte();
            roadImageParams[3] = MathUtil.readByte();
            roadImageParams[4] = MathUtil.readShort();
            roadImageParams[5] = MathUtil.readShort();
            roadImageParams[6] = MathUtil.readShort();
            accentColor = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            altColor = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            roadHalfWidth = MathUtil.readShort();
            highlightTimer = MathUtil.readShort();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            // high nibble: number of columns, low nibble: mask of active columns
            byte columnBits = (byte) MathUtil.readByte();
            // Bits 4 to 6 give the column count, and bits 0 to 3 give the active-column mask.
            laneCount = (byte) ((columnBits & 0x70) >> 4);
            laneMask = (byte) (columnBits & 0xF);
            laneStep = roadHalfWidth * 2 / laneCount;
            // The offset centers the columns around zero. Example: roadHalfWidth 30, 3 columns
            // gives step 20 and offset -30 + 10 = -20, so the columns sit at -20, 0 and 20.
            laneOffset = -(laneStep * laneCount) / 2 + laneStep / 2;
            activeLanes = 0;
            // Counts only mask bits below laneCount. Example: mask 0101 with 3 columns gives 2.
            for (int k = 0; k < laneCount; ++k) {
                if ((laneMask >> k & 1) == 1) {
                    ++activeLanes;
                }
            }
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            markerIndex = MathUtil.readByte();
            if (markerIndex == 255) {
                markerIndex = -1;
            }
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            blockOffset = MathUtil.readShort();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            // Each stripe is a color followed by a start short and an end short.
            blockCount = MathUtil.readByte();
            if (blockCount != 0) {
                blockColors = new int[blockCount];
                blockWidths = new short[blockCount];
                blockHeights = new short[blockCount];
                for (int k = 0; k < blockCount; ++k) {
                    blockColors[k] = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
                    blockWidths[k] = (short) MathUtil.readShort();
                    blockHeights[k] = (short) MathUtil.readShort();
                }
            } else {
                blockColors = null;
                blockWidths = null;
                blockHeights = null;
            }
            int layerCount = MathUtil.readShort();
            layerHeights = new int[layerCount];
            angles = new int[layerCount];
            layerSprites = new short[layerCount][];
            layerOverlays = new short[layerCount][];
            if (layerCount > 0) {
                for (int k1 = 0; k1 < layerCount; ++k1) {
                    int sprite0 = MathUtil.readByte();
                    // 255 means an absent id, so it becomes -1.
                    if (sprite0 == 255) sprite0 = -1;
                    int sprite1 = MathUtil.readByte();
                    if (sprite1 == 255) sprite1 = -1;
                    int overlay0 = MathUtil.readByte();
                    if (overlay0 == 255) overlay0 = -1;
                    int overlay1 = MathUtil.readByte();
                    if (overlay1 == 255) overlay1 = -1;
                    // A sprite pair or overlay is stored only when both of its ids are present;
                    // otherwise that entry stays null, and loadScenery skips null entries.
                    if (sprite0 >= 0 && sprite1 >= 0) {
                        layerSprites[k1] = new short[2];
                        layerSprites[k1][0] = (short) sprite0;
                        layerSprites[k1][1] = (short) sprite1;
                    }
                    if (overlay0 >= 0 && overlay1 >= 0) {
                        layerOverlays[k1] = new short[3];
                        layerOverlays[k1][0] = (short) overlay0;
                        layerOverlays[k1][1] = (short) overlay1;
                        layerOverlays[k1][2] = (short) 0;
                    }
                    layerHeights[k1] = MathUtil.readShort();
                    angles[k1] = MathUtil.readShort();
                }
            }
            shapeCount = MathUtil.readShort();
            if (shapeCount > 0) {
                shapeSizes = new byte[shapeCount];
                shapeCommands = new short[shapeCount][][];
                animDelays = new short[shapeCount][];
                for (int k1 = 0; k1 < shapeCount; ++k1) {
                    int delayCount;
                    if ((delayCount = MathUtil.readByte()) > 0) {
                        // Delays are stored as delayCount pairs of shorts.
                        animDelays[k1] = new short[delayCount * 2];
                        for (int k2 = 0; k2 < animDelays[k1].length; ++k2) animDelays[k1][k2] = (short) MathUtil.readShort();
                    }
                    shapeSizes[k1] = (byte) MathUtil.readByte();
                    shapeCommands[k1] = new short[shapeSizes[k1]][];
                    for (int k3 = 0; k3 < shapeSizes[k1]; ++k3) {
                        byte kind = (byte) MathUtil.readByte();
                        // Frame kind 0 carries three byte arguments, kinds 1 and 3 four shorts,
                        // and kind 2 six shorts. Any other kind reads nothing and leaves that
                        // frame null.
                        if (kind == 0) {
                            shapeCommands[k1][k3] = new short[4];
                            shapeCommands[k1][k3][0] = (short) kind;
                            shapeCommands[k1][k3][1] = (short) MathUtil.readByte();
                            shapeCommands[k1][k3][2] = (short) MathUtil.readByte();
                            shapeCommands[k1][k3][3] = (short) MathUtil.readByte();
                            continue;
                        }
                        if (kind != 1 && kind != 3) {
                            if (kind == 2) {
                                shapeCommands[k1][k3] = new short[7];
                                shapeCommands[k1][k3][0] = (short) kind;
                                shapeCommands[k1][k3][1] = (short) MathUtil.readShort();
                                shapeCommands[k1][k3][2] = (short) MathUtil.readShort();
                                shapeCommands[k1][k3][3] = (short) MathUtil.readShort();
                                shapeCommands[k1][k3][4] = (short) MathUtil.readShort();
                                shapeCommands[k1][k3][5] = (short) MathUtil.readShort();
                                shapeCommands[k1][k3][6] = (short) MathUtil.readShort();
                            }
                            continue;
                        }
                        shapeCommands[k1][k3] = new short[5];
                        shapeCommands[k1][k3][0] = (short) kind;
                        shapeCommands[k1][k3][1] = (short) MathUtil.readShort();
                        shapeCommands[k1][k3][2] = (short) MathUtil.readShort();
                        shapeCommands[k1][k3][3] = (short) MathUtil.readShort();
                        shapeCommands[k1][k3][4] = (short) MathUtil.readShort();
                    }
                }
            }
            patternCount = MathUtil.readShort();
            if (patternCount > 0) {
                patternOffsets = new int[patternCount];
                patternSides = new byte[patternCount];
                patternColors = new int[patternCount][2];
                for (int k = 0; k < patternCount; ++k) {
                    patternOffsets[k] = MathUtil.readShort();
                    patternSides[k] = (byte) MathUtil.readByte();
                    for (int j = 0; j < 2; ++j) patternColors[k][j] = 0xFF000000 | MathUtil.readByte() << 16 | (MathUtil.readByte() & 0xFF) << 8 | MathUtil.readByte() & 0xFF;
                }
            }
            objectCount = MathUtil.readShort();
            if (objectCount > 0) {
                objectLayers = new byte[objectCount];
                objectOffsets = new short[objectCount];
                for (int k = 0; k < objectCount; ++k) {
                    objectLayers[k] = (byte) MathUtil.readByte();
                    objectOffsets[k] = (short) MathUtil.readShort();
                }
            }
            // This checks the static gameMode, not the mode parameter.
            actorCount = gameMode == 3 ? 1 : 4;
            // One more slot is allocated than is filled, and the extra slot stays all zeros.
            Car.opponents = new int[actorCount + 1][];
            for (int k = 0; k < actorCount + 1; ++k) Car.opponents[k] = new int[3];
            for (int k = 0; k < actorCount; ++k) {
                // Slots 0 to 2 get 30 and slot 3 gets 20, scaled by Car.opponentSpeedScale / 128.
                // Example: scale 256 gives 60 and 40. Field 0 copies field 1, and field 2 holds the
                // racer's index.
                Car.opponents[k][1] = (k < 3 ? 30 : 20) * Car.opponentSpeedScale >> 7;
                Car.opponents[k][0] = Car.opponents[k][1];
                Car.opponents[k][2] = k;
            }
            MathUtil.readByte();
            // skip the segment blocks that belong to the other tracks
            for (int k = 0; k < skippedBlocks; ++k) {
                trackLength = MathUtil.readShort();
                MathUtil.skip(trackLength * 5);
            }
            trackLength = MathUtil.readShort();
            segmentCurves = new int[trackLength];
            segmentPitches = new int[trackLength];
            segmentFolds = new byte[trackLength];
            for (int k = 0; k < trackLength; ++k) {
                // packed: 5-bit signed curve, 5-bit signed slope, 6-bit length
                int packed = MathUtil.readShort();
                int curve;
                // Values above 15 are sign-extended from 5 bits. Example: 30 becomes -2, and (-2
                // << 11) / 360 = -4096 / 360 = -11, because integer division truncates toward
                // zero.
                if ((curve = packed >> 11 & 31) > 15) curve -= 32;
                segmentCurves[k] = (curve << 11) / 360;
                int pitch;
                if ((pitch = packed >> 6 & 31) > 15) pitch -= 32;
                segmentPitches[k] = (pitch << 11) / 360;
                segmentFolds[k] = (byte) (packed & 63);
            }
            segmentScenery = new short[trackLength];
            for (int k = 0; k < trackLength; ++k) {
                segmentScenery[k] = (short) MathUtil.readShort();
            }
            segmentFlags = new byte[trackLength];
            for (int k = 0; k < trackLength; ++k) {
                segmentFlags[k] = (byte) MathUtil.readByte();
            }
            // The first six slots come before the per-layer slots used by loadScenery.
            bufferTiles = new Image[6 + layerCount][];
            slotSprites = new int[6 + layerCount];
            slotSizes = new int[6 + layerCount];
            dirtyMap = new byte[6 + layerCount][];
            viewEyeHeights = new int[4];
            viewEyeHeights[0] = 280;
            viewEyeHeights[1] = 280;
            viewEyeHeights[2] = 260;
            viewEyeHeights[3] = 250;
            viewFocalLengths = new int[4];
            viewFocalLengths[0] = 200;
            viewFocalLengths[1] = 200;
            viewFocalLengths[2] = 120;
            viewFocalLengths[3] = 115;
            viewTilts = new int[4];
            viewTilts[0] = 0;
            viewTilts[1] = 0;
            viewTilts[2] = 10;
            viewTilts[3] = 20;
            MathUtil.closePack();
        }
        catch (Exception ex) {
        }
    }

    /**
     * With loadB set, each layer's sprite is loaded into slot 6 + k, and then every overlay sprite
     * that still holds frames has its decoded data released. Without loadB, the sprite and overlay
     * ids are only flagged in spritesWanted.
     */
    private static void loadScenery(boolean loadB) {
        for (int k = 0; k < layerSprites.length; ++k) {
            if (layerSprites[k] == null) continue;
            short spriteId = layerSprites[k][0];
            if (loadB) {
                setSlot(6 + k, spriteId, 5);
            } else requestSprite(spriteId);
            short overlayId;
            // Overlays are requested only when loadB is false and the id is not negative.
            if (layerOverlays[k] == null || (overlayId = layerOverlays[k][0]) < 0 || loadB) continue;
            requestSprite(overlayId);
        }
        if (loadB) {
            for (int k = 0; k < layerSprites.length; ++k) {
                if (layerOverlays[k] == null) continue;
                PngSprite bsp = raceSprites[layerOverlays[k][0]];
                if (bsp.pixelData == null) continue;
                // The frame, palette and data references are cleared so that their memory can be
                // reclaimed.
                bsp.cacheImages(0, 0, -1, -1);
                bsp.palette = null;
                bsp.pixelData = null;
                bsp.pixelOffsets = null;
            }
        }
    }

    private static void buildRoadImages() throws Exception {
        // 85 slots match buildImages, which covers widths 22, 30, ... 694, stepping by 8 up to the
        // limit 700.
        roadImages = new Image[2][0x55];
        byte[][] cachedBlocks = new byte[2][];
        byte[][] sourceBlocks = new byte[2][];
        // Both entries share one array; mirrorTextures writes separate outputs, and buildImages
        // reads only entry 0. If loading failed, the null here makes the next call throw.
        sourceBlocks[0] = sourceBlocks[1] = loadRoadTexture();
        mirrorTextures(cachedBlocks, sourceBlocks);
        buildImages(cachedBlocks, roadImages, 700, 22, 1, colorHighlight, colorShadow, roadImageParams[6], roadImageParams[5], roadImageParams[4]);
        laneImageWidths = new short[0x55];
        // Requires laneCount from loadLevel, and integer division drops any remainder.
        for (int k = 0; k < 0x55; ++k) if (roadImages[0][k] != null) laneImageWidths[k] = (short) (roadImages[0][k].getWidth() / laneCount);
        sourceBlocks[1] = null;
        sourceBlocks[0] = null;
        cachedBlocks[1] = null;
        cachedBlocks[0] = null;
        // After this, roadImageParams cannot be used until loadLevel runs again.
        roadImageParams = null;
    }

    // Doubles each image horizontally: left half is the source, right half its mirror.
    private static void mirrorTextures(byte[][] mirrored, byte[][] sources) {
        for (int i = 0; i < 2; ++i) {
            int width = sources[i][0] & 255;
            int height = sources[i][1] & 255;
            int doubled = width * 2;
            mirrored[i] = new byte[768 + 2 + doubled * height];
            mirrored[i][0] = (byte) doubled;
            mirrored[i][1] = (byte) height;
            System.arraycopy(sources[i], 2, mirrored[i], 2, 768);
            int src = 768 + 2;
            int dst = 768 + 2;
            int row = 0;
            while (row < height) {
                // The first pass puts each source row into the left half of a row twice as wide.
                System.arraycopy(sources[i], src, mirrored[i], dst, width);
                src += width;
                dst += doubled;
                ++row;
            }
            src = 768 + 2;
            dst = 768 + 2 + doubled - 1;
            row = 0;
            while (row < height) {
                // The second pass reads the left half forward while writing backward from the
                // row's last byte.
                int left = doubled >> 1;
                while (left != 0) {
                    mirrored[i][dst--] = mirrored[i][src++];
                    --left;
                }
                // After writing half a row, dst sits one byte before the middle; adding 1.5 rows
                // moves it to the last byte of the next row, while src moves to that row's start.
                dst += doubled + (doubled >> 1);
                src += doubled >> 1;
                ++row;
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
            writeBytes(headerChunk);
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
            writeBytes(endChunk);
        }
        Thread.yield();
        return Image.createImage(pngBuffer, 0, pngPos);
    }

    /**
     * Builds the same width, height, palette and pixels layout that mirrorTextures expects, from
     * sprite 10 of /5. The palette comes from choices[1] and is zero-padded to 256 entries.
     * Width and height are kept in one byte each, so values above 255 wrap. Returns null on any
     * exception.
     */
    private static byte[] loadRoadTexture() {
        byte[] texture;
        try {
            byte paletteId = choices[1];
            MathUtil.openPack("/5");
            PngSprite pngSprite = loadSprite(10, false);
            byte[] pixels = pngSprite.framePixels(0);
            int frameWidth = pngSprite.frameWidth(0);
            int frameHeight = pngSprite.frameHeight(0);
            texture = new byte[768 + 2 + frameWidth * frameHeight];
            texture[0] = (byte) (frameWidth & 255);
            texture[1] = (byte) (frameHeight & 255);
            int pos = 2;
            int colors = pngSprite.palette[paletteId].length / 3;
            int padding = 256 - colors;
            int count = 0;
            while (colors != 0) {
                texture[pos++] = pngSprite.palette[paletteId][count * 3];
                texture[pos++] = pngSprite.palette[paletteId][count * 3 + 1];
                texture[pos++] = pngSprite.palette[paletteId][count * 3 + 2];
                --colors;
                ++count;
            }
            while (padding != 0) {
                texture[pos++] = 0;
                texture[pos++] = 0;
                texture[pos++] = 0;
                --padding;
            }
            System.arraycopy(pixels, 0, texture, 768 + 2, frameWidth * frameHeight);
            MathUtil.closePack();
        }
        catch (Exception exception) {
            texture = null;
        }
        return texture;
    }

    /**
     * Samples the source row in 8.8 fixed point with a step of srcWidth * 256 / back, starting
     * half a step in. Each sample is written at both the front index and the back index as they move
     * toward each other, so the output is symmetric. Example: source width 64 and target width 128
     * give step 128, which is half a source pixel.
     */
    private static void scaleRow(byte[] texture, int front, int back, int row, int length) {
        int width = back;
        int srcWidth = texture[0] & 255;
        int pos = srcWidth * row + 768 + 2 << 8;
        int step = (srcWidth << 8) / back;
        pos += step >> 1;
        pngData = new byte[length];
        for (; back >= width / 2; back--) {
            pngData[front++] = pngData[back - 1] = (byte) (texture[pos >> 8] & 255);
            pos += step;
        }
    }

    /**
     * Blends every palette entry toward color by weight / 256: each channel is (c * weight + src *
     * (256 - weight)) >> 8. Example: red 255, source 0, weight 128 gives 127. Entry transparent
     * becomes fully transparent (0); -1 leaves every entry opaque.
     */
    private static void buildPalette(int[] palette, byte[] texture, int color, int weight, int transparent) {
        int redPart = (color >> 16 & 255) * weight;
        int greenPart = (color >> 8 & 255) * weight;
        int bluePart = (color & 255) * weight;
        int keep = 256 - weight;
        int pos = 2;
        int index = 0;
        while (index < 256) {
            int red = texture[pos++] & 255;
            int green = texture[pos++] & 255;
            int blue = texture[pos++] & 255;
            if (index == transparent) {
                palette[index++] = 0;
                continue;
            }
            palette[index++] = 0xFF000000 | redPart + red * keep >> 8 << 16 | greenPart + green * keep >> 8 << 8 | bluePart + blue * keep >> 8;
        }
    }

    /**
     * Copies the palette unblended as opaque ARGB, with entry transparent made transparent.
     */
    private static void buildPaletteSimple(int[] palette, byte[] texture, int transparent) {
        int pos = 2;
        int index = 0;
        while (index < 256) {
            int red = texture[pos++] & 255;
            int green = texture[pos++] & 255;
            int blue = texture[pos++] & 255;
            if (index == transparent) {
                palette[index++] = 0;
                continue;
            }
            palette[index++] = 0xFF000000 | red << 16 | green << 8 | blue;
        }
    }

    /**
     * Makes one single-row image per width, from minWidth up to maxWidth in steps of 8. Widths at
     * or above wideFrom blend toward wideColor, and widths at or below narrowTo blend toward
     * narrowColor, more strongly the further they lie past the threshold. Example: maxWidth 700,
     * wideFrom 600, width 650 gives (50 << 8) / 100 = 128, a half blend.
     */
    private static void buildImages(byte[][] textures, Image[][] images, int maxWidth, int minWidth, int height, int wideColor, int narrowColor, int wideFrom, int narrowTo, int rowDivisor) {
        int[] argb = new int[256];
        for (int i = 0; i < 1; ++i) {
            int sourceHeight = textures[i][1] & 255;
            int index = 0;
            int width = minWidth;
            int blendColor = 0;
            while (width <= maxWidth) {
                int weight = 0;
                if (width >= wideFrom) {
                    weight = (width - wideFrom << 8) / (maxWidth - wideFrom);
                    blendColor = wideColor;
                } else if (width <= narrowTo) {
                    weight = (narrowTo - width << 8) / (narrowTo - minWidth);
                    blendColor = narrowColor;
                }
                if (weight != 0) buildPalette(argb, textures[i], blendColor, weight, -1);
                else buildPaletteSimple(argb, textures[i], -1);
                // The source row shrinks as width grows and wraps modulo the source height.
                // Example: width 100, source height 64, rowDivisor 50: 2560 * 63 / 50 = 3225, and
                // 3225 % 64 = 25.
                int sourceRow = 256000 / width * (sourceHeight - 1) / rowDivisor % sourceHeight;
                scaleRow(textures[i], 0, width, sourceRow, maxWidth * 2);
                System.arraycopy(pngData, 0, pngData, width, width);
                short[] colors = new short[argb.length];
                // Reduces each ARGB entry to 4 bits per channel. The arithmetic shift of the alpha
                // byte gives all ones, which the short cast trims to 0xF000.
                for (int j = 0; j < colors.length; ++j)
                    colors[j] = (short) ((short) ((argb[j] & ~0xffffff) >> 28 << 12)
                            | (short) ((argb[j] & 0xff0000) >> 20 << 8) | (short) ((argb[j] & 0xff00) >> 12 << 4)
                            | (short) ((argb[j] & 0xff) >> 4));
                images[i][index] = createPngImage(colors, false, pngData, width, height);
                width += 8;
                ++index;
            }
        }
        images[1] = images[0];
        pngData = null;
    }

    private static void requestSprite(int n) {
        spritesWanted[n] = true;
    }

    /*
     * Loads and frees game resources in numbered stages for a MIDP canvas, and adds small drawing and
     * message helpers. loadMenuStep builds menu assets one step per call. It opens and closes
     * resource packs through MathUtil so that each read happens while its pack is open.
     * releaseMenuAssets frees those assets but first copies the values it still needs out of
     * stageInfo. loadRaceStep builds a race the same way: it allocates per-actor arrays, places the
     * player and camera, and caches sprite frames; releaseRaceAssets then nulls all of it. Every
     * piece of state is a static field, so the order of these calls decides which fields are valid.
     */

    /**
     * Parses the entry with this id from the pack that is currently open. When clear is true, it
     * caches frames for every palette and then drops palette, pixelData and pixelOffsets. Those
     * fields are nulled, so the returned sprite can still draw cached frames but cannot build new
     * ones.
     */
    private static PngSprite loadSprite(int id, boolean clear) throws Exception {
        PngSprite entry;
        (entry = new PngSprite()).load(MathUtil.readEntry(id), 0);
        if (clear) {
            for (int idx = 0; idx < entry.paletteCount; idx++)
                entry.cacheImages(idx, 0, -1, -1);
            entry.palette = null;
            entry.pixelData = null;
            entry.pixelOffsets = null;
        }
        return entry;
    }

    /**
     * Stores into menuSprites, so id must be within that array's bounds.
     */
    private static void loadMenuSprite(int id, boolean clear) throws Exception {
        menuSprites[id] = loadSprite(id, clear);
    }

    private static void releaseMenuSprite(int id) {
        menuSprites[id] = null;
    }

    private static void loadRaceSprite(int id, boolean clear) throws Exception {
        raceSprites[id] = loadSprite(id, clear);
    }

    private static void releaseRaceSprite(int id) {
        raceSprites[id] = null;
    }

    // Runs one loading step; returns true once the last step is reached.
    private static boolean loadMenuStep(int step) throws Exception {
        // Step numbers with no case (5, 14, 21, 22, 25) fall through and return false, doing
        // nothing.
        switch (step) {
            case 1:
                // Pack "/8" stays open through step 2, where five car parameter records are read
                // into carParams and the pack is closed.
                persistState(true);
                carParams = new short[5][4];
                carSpriteIds = new int[5];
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
                // is why releaseMenuAssets can only clear the cached images in slots 1 to 3, not
                // rebuild them.
                fonts[0].cacheImages(0, 0, -1, -1);
                fonts[0].cacheImages(1, 0, -1, -1);
                fonts[0].cacheImages(3, 0, -1, -1);
                fonts[0].cacheImages(2, 0, -1, -1);
                fonts[0].palette = null;
                fonts[0].pixelData = null;
                fonts[0].pixelOffsets = null;
                break;
            case 8:
                for (int idx = 0; idx < 5; idx++)
                    raceSprites[carSpriteIds[idx]] = loadSprite(carSpriteIds[idx], false);
                break;
            case 9:
                MathUtil.closePack();
                break;
            case 10:
                MathUtil.openPack("/3");
                // The darkened copy is built only once. It is rebuilt only after loadRaceStep step
                // 1 nulls fadeImage.
                if (fadeImage == null) {
                    Image image = MathUtil.loadImage(4);
                    fadeImage = Image.createImage(SCR_W, SCR_H);
                    Graphics graphics;
                    (graphics = fadeImage.getGraphics()).drawImage(image, 0, 0, 20);
                    // For panel values 6 and 29, every other pixel is painted black in a
                    // checkerboard pattern. Row 0 fills columns 0, 2, 4…; row 1 fills columns 1,
                    // 3, 5…. This covers 206*88 pixels.
                    if (previousState == 6 || previousState == 29) {
                        graphics.setColor(0);
                        for (int row = 0; row < SCR_H; row++)
                            for (int col = row % 2; col < SCR_W; col += 2)
                                graphics.fillRect(col, row, 1, 1);
                    }
                }
                mapImage = MathUtil.loadImage(5);
                break;
            case 11:
                MathUtil.closePack();
                break;
            case 12:
                MathUtil.openPack("/7");
                break;
            case 13:
                // Loads one icon sprite per entry of iconSpriteIds, up to iconSpriteCount entries,
                // each keyed by column 0. Sprite 0 is then loaded as well; all of them are cached
                // and stripped.
                for (int idx = 0; idx < iconSpriteCount; idx++)
                    loadMenuSprite(iconSpriteIds[idx][0], true);
                loadMenuSprite(0, true);
                break;
            case 15:
                loadMenuSprite(1, true);
                loadMenuSprite(2, true);
                break;
            case 16:
                MathUtil.closePack();
                break;
            case 17:
                MathUtil.openPack("/1");
                // With the default levelCount of 3 the buffer has 5 bytes; with levelCount 8 it
                // would have 8.
                tempBuffer = new byte[Math.max(5, levelCount)];
                itemCount = 0;
                MathUtil.closePack();
                break;
            case 18:
                // Allocated per level. releaseMenuAssets later indexes them with choices[1] as the
                // level and choices[2] as the entry.
                stageBytes = new byte[levelCount][][];
                stageInfo = new int[levelCount][][];
                MathUtil.openPack("/2");
                for (int level = 0; level < levelCount; level++) {
                    // Column 0 of levelInfo gives the pack entry that holds this level's records.
                    MathUtil.selectEntry(levelInfo[level][0]);
                    int count = MathUtil.readByte();
                    stageBytes[level] = new byte[count][32];
                    stageInfo[level] = new int[count][14];
                    for (int entry = 0; entry < count; entry++) {
                        // The stream order is field 0, 6, 7, 8, 1, 2, 3, 9 to 13, 4, 5, followed
                        // by 32 frame bytes. Changing the read order or the slot indexes would
                        // scramble every record.
                        stageInfo[level][entry][0] = MathUtil.readByte();
                        stageInfo[level][entry][6] = MathUtil.readShort();
                        stageInfo[level][entry][7] = MathUtil.readShort();
                        stageInfo[level][entry][8] = MathUtil.readShort();
                        stageInfo[level][entry][1] = MathUtil.readByte();
                        stageInfo[level][entry][2] = MathUtil.readShort();
                        stageInfo[level][entry][3] = MathUtil.readShort();
                        stageInfo[level][entry][9] = MathUtil.readByte();
                        stageInfo[level][entry][10] = MathUtil.readByte();
                        stageInfo[level][entry][11] = MathUtil.readByte();
                        stageInfo[level][entry][12] = MathUtil.readByte();
                        stageInfo[level][entry][13] = MathUtil.readByte();
                        stageInfo[level][entry][4] = MathUtil.readByte();
                        stageInfo[level][entry][5] = MathUtil.readByte();
                        MathUtil.readBytes(stageBytes[level][entry], 0, 32);
                    }
                    // Multiplying by 256 and then shifting right by 8 sign-extends the low 24
                    // bits. A value in 16-bit range is unchanged (300 becomes 76800, then 300
                    // again). This line needs at least two records per level, or it throws.
                    stageInfo[level][1][6] *= 256;
                    stageInfo[level][1][6] >>= 8;
                }
                MathUtil.closePack();
                break;
            case 19:
                MathUtil.openPack("/4");
                MathUtil.loadTable(0, screenAnimCounter);
                MathUtil.closePack();
                break;
            case 20:
                MathUtil.openPack("/6");
                MathUtil.loadClip(0);
                MathUtil.loadClip(6);
                MathUtil.closePack();
                break;
            case 23:
                if (bufferImage == null) {
                    // Created once and reused across loads. Step 24 draws into bufferGraphics, so
                    // step 23 must run before it.
                    bufferImage = Image.createImage(SCR_W, SCR_H);
                    bufferGraphics = bufferImage.getGraphics();
                }
                break;
            case 24:
                // Copies the darkened background built in step 10 into the back buffer, except
                // when previousState is 29.
                if (previousState != 29) {
                    bufferGraphics.drawImage(fadeImage, 0, 0, 0);
                }
                break;
            case 26:
                // Only step 26 ends the sequence; every other step returns false.
                return true;
        }
        return false;
    }

    private static void releaseMenuAssets() throws Exception {
        carParams = null;
        // Frees layer slots 0 to 10 and icon slots 0 to 2, whether or not each was loaded.
        for (int idx = 0; idx < 11; idx++)
            releaseRaceSprite(idx);
        for (int idx = 0; idx < 3; idx++)
            releaseMenuSprite(idx);
        MathUtil.stopSound();
        MathUtil.releaseClip(0);
        MathUtil.releaseClip(6);
        tempBuffer = null;
        // Clears font palette caches 1 to 3 but keeps slot 0, which stays usable for drawing after
        // this stage.
        for (int idx = 0; idx < fonts[0].imageCache[1].length; idx++)
            fonts[0].imageCache[1][idx] = null;
        for (int idx = 0; idx < fonts[0].imageCache[2].length; idx++)
            fonts[0].imageCache[2][idx] = null;
        for (int idx = 0; idx < fonts[0].imageCache[3].length; idx++)
            fonts[0].imageCache[3][idx] = null;
        // These six values must be copied before stageInfo is nulled two lines below.
        // choices[1] and [2] choose the level and record; field 5 becomes the top speed and
        // fields 9 to 13 the bonus values.
        Car.opponentSpeed = stageInfo[choices[1]][choices[2]][5];
        bonusA = stageInfo[choices[1]][choices[2]][9];
        bonusB = stageInfo[choices[1]][choices[2]][10];
        bonusC = stageInfo[choices[1]][choices[2]][11];
        bonusD = stageInfo[choices[1]][choices[2]][12];
        bonusE = stageInfo[choices[1]][choices[2]][13];
        stageBytes = null;
        stageInfo = null;
        carSpriteIds = null;
        MathUtil.cleanup();
    }

    // Runs one race loading step; returns false once the last step is reached.
    private static boolean loadRaceStep(int event) throws Exception {
        switch (event) {
            case 1:
                // Example: level 2, entry 3 clears bit 11; choices[0] of 1 clears bit 13.
                newUnlocks &= ~(1 << choices[1] * 4 + choices[2]);
                newUnlocks &= ~(1 << 12 + choices[0]);
                fonts[0].palette = null;
                fonts[0].pixelData = null;
                fonts[0].pixelOffsets = null;
                // Marks entry choices[2] as used in the per-level byte for choices[1].
                // carsRaced gets bit choices[0] set in the same way.
                stagesRaced[choices[1]] |= 1 << choices[2];
                carsRaced |= 1 << choices[0];
                persistState(true);
                // Frees the menu's darkened background so that loadMenuStep step 10 builds it again
                // next time.
                fadeImage = null;
                // Eleven flags match the eleven raceSprites slots that step 12 walks through.
                spritesWanted = new boolean[11];
                MathUtil.openPack("/4");
                MathUtil.loadTable(1, screenAnimCounter);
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
                switch (Math.abs(new Random().nextInt()) % 3) {
                    case 0:
                        MathUtil.loadClip(3);
                        raceMusic = 3;
                        break;
                    case 1:
                        MathUtil.loadClip(4);
                        raceMusic = 4;
                        break;
                    case 2:
                        MathUtil.loadClip(5);
                        raceMusic = 5;
                        break;
                }
                MathUtil.closePack();
                // Per-actor arrays are sized 8 or 9 and the queues hold 10 cars each. All of them
                // are nulled again in releaseRaceAssets.
                sliceSegments = new int[8];
                sliceX = new int[9];
                sliceZ = new int[9];
                sliceY = new int[9];
                sliceStepX = new int[8];
                sliceStepZ = new int[8];
                sliceStepY = new int[8];
                sliceScales = new int[9];
                sliceClipBottom = new int[8];
                sliceClipLeft = new int[9];
                sliceClipWidths = new int[9];
                actorQueueSizes = new short[8];
                actorQueues = new Car[8][10];
                actorQueueTails = new short[8];
                actorQueueSlots = new Car[8][10];
                sliceScreenX = new int[9];
                sliceScreenY = new int[9];
                sliceWidths = new int[9];
                focalLength = 200;
                eyeHeight = 1080;
                cameraTilt = 0;
                raceWon = false;
                break;
            case 3:
                loadLevel(levelInfo[choices[1]][0], choices[2]);
                break;
            case 5:
                MathUtil.openPack("/3");
                bgImage = MathUtil.loadImage(choices[1]);
                break;
            case 7:
                buildRoadImages();
                MathUtil.closePack();
                break;
            case 8:
                loadScenery(false);
                break;
            case 9:
                requestSprite(1);
                break;
            case 10:
                requestSprite(7);
                requestSprite(8);
                requestSprite(9);
                break;
            case 11:
                player = new Car(0);
                // loadCar fills the player from the column-0 entry of carInfo for
                // choices[0] and returns the body sprite index. That index is reused as
                // playerSpriteId and passed to requestSprite.
                playerSpriteId = loadCar(carInfo[choices[0]][0], player);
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
                requestSprite(playerSpriteId);
                rival = new Car(1);
                // The second car starts as a copy of the player with stats[5] halved, e.g. 200
                // becomes 100.
                rival.copyFrom(player);
                rival.stats[5] >>= 1;
                spriteLoadIndex = 0;
                MathUtil.openPack("/5");
                break;
            case 12:
                // Loads at most one sprite per call, from the pack opened in step 11, and only for
                // slots whose spritesWanted entry is true.
                if (spritesWanted[spriteLoadIndex]) {
                    loadRaceSprite(spriteLoadIndex, false);
                }
                spriteLoadIndex++;
                if (spriteLoadIndex < 11) {
                    // Decremented on each of the first ten calls. On the eleventh call
                    // spriteLoadIndex resets to 0 and the pack is closed instead.
                    screenStep--;
                    break;
                } else {
                    spriteLoadIndex = 0;
                    MathUtil.closePack();
                    break;
                }
            case 14:
                // Layers 1, 7, 8, 9 and playerSpriteId must have been loaded in step 12 (their
                // spritesWanted true), or these calls throw NullPointerException.
                raceSprites[1].cacheImages(0, 0, -1, -1);
                raceSprites[1].palette = null;
                raceSprites[1].pixelData = null;
                raceSprites[1].pixelOffsets = null;
                raceSprites[8].cacheImages(0, 0, -1, -1);
                raceSprites[8].palette = null;
                raceSprites[8].pixelData = null;
                raceSprites[8].pixelOffsets = null;
                raceSprites[9].cacheImages(0, 0, -1, -1);
                raceSprites[9].palette = null;
                raceSprites[9].pixelData = null;
                raceSprites[9].pixelOffsets = null;
                raceSprites[7].cacheImages(0, 0, -1, -1);
                raceSprites[7].palette = null;
                raceSprites[7].pixelData = null;
                raceSprites[7].pixelOffsets = null;
                hudSprite = raceSprites[7];
                Car.sideSprite = raceSprites[8];
                Car.bodySprite = raceSprites[playerSpriteId];
                Car.wreckSprite = raceSprites[1];
                break;
            case 15:
                PngSprite layer = raceSprites[playerSpriteId];
                // Caches the palette-1 frames of the body sprite while its raw data still exists.
                // Step 16 strips that data, so step 15 has to run first.
                raceSprites[playerSpriteId].paletteIndex = 1;
                layer.cacheImages(1, 0, -1, -1);
                playerPalette = 1;
                setSlot(0, playerSpriteId, 3);
                setSlot(1, playerSpriteId, 1);
                break;
            case 16:
                PngSprite entry;
                (entry = raceSprites[playerSpriteId]).paletteIndex = 0;
                entry.cacheImages(0, 0, -1, -1);
                entry.palette = null;
                entry.pixelData = null;
                entry.pixelOffsets = null;
                break;
            case 19:
                loadScenery(true);
                break;
            case 22:
                camHeading = 0;
                camPitch = 0;
                camSegment = player.segment;
                // Puts the camera 640 units behind the player and borrows from the previous
                // segment if the result is negative. For example, subPos 100 on segment 0 gives
                // -540; that becomes 484 on segment trackLength-1. The default start of 1023 gives
                // 383 with no wrap.
                camSubPos = player.subPos - 640;
                camLateral = player.trackX;
                camSway = 0;
                camOffY = 0;
                mapOffsetB = 0;
                if (camSubPos < 0) {
                    camSubPos += 1024;
                    camSegment--;
                    if (camSegment < 0) {
                        camSegment += trackLength;
                    }
                }
                backdropScroll = 0;
                horizonY = 76;
                // Mode 3 starts at rank 1 and every other mode at rank actorCount. shownRank
                // copies this value in step 24.
                playerRank = gameMode == 3 ? 1 : actorCount;
                introMs = 0;
                flagDq = false;
                camLateral = player.trackX;
                Car.placeOnGrid();
                resultTimer = 0L;
                lastLap = 1;
                if (gameMode == 3) {
                    lastLap = 2;
                }
                justBumped = false;
                break;
            case 24:
                backdropY = backdropBaseY;
                backdropScroll = 0;
                Car.graceTime = -1;
                hudDirty = 0;
                shownRank = playerRank;
                // 1024 is the starting value for the camera-angle comparison, matching the
                // sub-position range used above.
                shownNeedleAngle = 1024;
                cameraPullback = 0;
                // The load flags are needed only during steps 12 to 14, so they are freed once
                // setup ends.
                spritesWanted = null;
                break;
            case 26:
                // The only case that returns false; every other event, including numbers with no
                // case, returns true.
                return false;
        }
        return true;
    }

    private static void releaseRaceAssets() throws Exception {
        roadImageParams = null;
        // Stops playback before releasing the race's clips 1 to 6 so that no clip is freed while it
        // is playing.
        MathUtil.stopSound();
        MathUtil.releaseClip(1);
        MathUtil.releaseClip(2);
        MathUtil.releaseClip(5);
        MathUtil.releaseClip(4);
        MathUtil.releaseClip(3);
        MathUtil.releaseClip(6);
        sliceSegments = null;
        sliceX = null;
        sliceZ = null;
        sliceY = null;
        sliceStepX = null;
        sliceStepZ = null;
        sliceStepY = null;
        sliceScales = null;
        sliceClipBottom = null;
        sliceClipLeft = null;
        sliceClipWidths = null;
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
        sliceScreenX = null;
        sliceScreenY = null;
        sliceWidths = null;
        bgImage = null;
        segmentCurves = null;
        segmentPitches = null;
        segmentFolds = null;
        blockColors = null;
        blockWidths = null;
        blockHeights = null;
        layerHeights = null;
        angles = null;
        laneImageWidths = null;
        if (layerSprites != null) {
            for (int idx = 0; idx < layerSprites.length; idx++) {
                layerSprites[idx] = null;
            }
            layerSprites = null;
        }
        if (layerOverlays != null) {
            for (int idx = 0; idx < layerOverlays.length; idx++) {
                layerOverlays[idx] = null;
            }
            layerOverlays = null;
        }
        objectLayers = null;
        objectOffsets = null;
        segmentScenery = null;
        segmentFlags = null;
        if (roadImages != null) {
            for (int idx = 0; idx < roadImages.length; idx++) {
                if (roadImages[idx] != null) {
                    for (int sub = 0; sub < roadImages[idx].length; sub++) {
                        roadImages[idx][sub] = null;
                    }
                }
                roadImages[idx] = null;
            }
            roadImages = null;
        }
        shapeSizes = null;
        animDelays = null;
        if (shapeCommands != null) {
            for (int idx = 0; idx < shapeCommands.length; idx++) {
                if (shapeCommands[idx] != null) {
                    for (int sub = 0; sub < shapeCommands[idx].length; sub++) {
                        shapeCommands[idx][sub] = null;
                    }
                    shapeCommands[idx] = null;
                }
            }
            shapeCommands = null;
        }
        viewEyeHeights = null;
        viewFocalLengths = null;
        viewTilts = null;
        Car.sideSprite = null;
        Car.bodySprite = null;
        Car.wreckSprite = null;
        hudSprite = null;
        if (player != null) {
            // clearStats is called before the reference is dropped, both for the player and for
            // the copy made in loadRaceStep step 11.
            player.clearStats();
            player = null;
        }
        if (rival != null) {
            rival.clearStats();
            rival = null;
        }
        if (Car.opponents != null) {
            for (int idx = 0; idx < Car.opponents.length; idx++) {
                Car.opponents[idx] = null;
            }
            Car.opponents = null;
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
        // Frees the eleven raceSprites slots filled in steps 12 to 16, including those that
        // hudSprite and the Car sprite fields pointed to.
        for (int idx = 0; idx < 11; idx++)
            releaseRaceSprite(idx);
        patternOffsets = null;
        patternSides = null;
        patternColors = null;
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
        setClipRect(0, 30, SCR_W, 148);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // When currentState is 35 or higher the clip is left unchanged.
        if (currentState < 35) {
            graphics.setClip(x - clipX, y - clipY, w, h);
        }
    }

    private static void setRedColor() {
        // 16711680 is 0xFF0000 in the RGB form that Graphics.setColor takes.
        graphics.setColor(16711680);
    }

    private static void drawStatusIcon(int color) {
        int rgb;
        // The first call with a new colour value draws with 16711680; a repeat of the same value
        // draws with colorMask. currentColor is updated at the end, so alternating values always
        // take the 16711680 branch.
        if (color == currentColor) {
            rgb = colorMask;
        } else {
            rgb = 16711680;
        }
        graphics.setColor(rgb);
        // Resets the clip to the whole 176x206 canvas so that the icon at (125, 189) is never cut
        // off by an earlier setClipRect.
        graphics.setClip(0, 0, SCR_W, SCR_H);
        // The filled rectangle is exactly the size of frame 53, so the frame is drawn over a solid
        // patch of the chosen colour.
        graphics.fillRect(125, 189, hudSprite.frameWidth(53), hudSprite.frameHeight(53));
        hudSprite.drawFrame(graphics, 53, 125, 189, 0);
        currentColor = color;
    }

    /*
     * Draws the race screen and advances the camera each frame. updatePhysics runs the cars, updates
     * the rival count and marks HUD icons dirty, then eases the camera state: segment camSegment,
     * offset camSubPos, heading camHeading, lateral camLateral, pitch camPitch and height
     * smoothedHeight. projectTrack turns that state into nine screen slots (x, y, width, scale) for
     * the road ahead, and drawRoad reads slots i and i+1 as the near and far ends of each section,
     * so projectTrack must run first. drawHud draws the HUD from hudDirty and needleAngle, and
     * stores shownNeedleAngle, which updateNeedle eases from next time.
     */
    // Race HUD drawing, road projection and drawing, and the per-frame camera update.

    /**
     * Every call redraws only some HUD parts, picked by blinkMask, unless needsSetup forces a full
     * redraw of both status bars.
     */
    private static void drawHud() throws Exception {
        graphics.setClip(0, 0, SCR_W, SCR_H);

        // one bit per frame, cycling through six phases
        int blinkMask = 1 << frameCount % 6;

        setClipRect(0, 0, SCR_W, SCR_H);
        if (needsSetup) {
            // full redraw of the top and bottom status bars
            blinkMask |= 64;
            graphics.setColor(colorBackground);
            fillClippedRect(0, 0, SCR_W, 30);

            graphics.setColor(0x444455);
            fillClippedRect(0, 178, SCR_W, 28);

            graphics.setColor(colorBackground);
            graphics.drawLine(0, 29, SCR_W, 29);

            setRedColor();
            hudSprite.drawComposite(graphics, 0, 88, 0, 0, 0, 0);
            drawTextById(18, 0, 25 + hudSprite.frameWidth(4) * 8, 5, 20);
            drawTextById(19, 0, 25 + hudSprite.frameWidth(4) * 8, 20, 20);
            hudSprite.drawComposite(graphics, 1, 41, 202, 0, 0, 0);
            hudDirty = -1;
        }

        graphics.setColor(0x444455);
        fillClippedRect(0, 178, SCR_W, 1);

        // refresh the status icons flagged as dirty
        if (hudDirty != 0) {
            graphics.setColor(colorBackground);
            int iconX;
            // A set dirty bit waits for a phase-3 or full-redraw frame, so an icon change can show
            // up to five frames late.
            if ((hudDirty & 2) != 0 && (blinkMask & 72) != 0) {
                hudSprite.drawComposite(graphics, 5, 88, 0, 0, 0, 0);
                // The group index follows the count, e.g. playerRank 1 draws group 19; other modes
                // draw a white bar instead.
                iconX = 18 + playerRank;
                if (gameMode == 0 || gameMode == 3) {
                    hudSprite.drawComposite(graphics, iconX, 88, 0, 0, 0, 0);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(144, 20, 7, 1);
                }
                // Only bit 2 is cleared; -3 is every bit but 2.
                hudDirty &= -3;
            }

            if ((hudDirty & 4) != 0 && (blinkMask & 72) != 0) {
                hudSprite.drawComposite(graphics, 6, 88, 0, 0, 0, 0);
                // Same scheme as above for the second icon, with group 33 plus actorCount and bit
                // 4 (mask -5).
                iconX = 33 + actorCount;
                if (gameMode == 0 || gameMode == 3) {
                    hudSprite.drawComposite(graphics, iconX, 88, 0, 0, 0, 0);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(166, 20, 7, 1);
                }
                hudDirty &= -5;
            }
        }

        // draw timer
        if ((blinkMask & 68) != 0) {
            hudSprite.drawFrame(graphics, 1, 24, 0, 0);

            // Race time is the running lap time plus the stored value for this lap; 83456 ms shows
            // as 1:23:45.
            int time    = accumMs + lapTimes[player.lap];
            int spareX = hudSprite.frameWidth(4) + 2;
            int colonW = hudSprite.frameWidth(14);

            int v        = time / 1000 / 60;
            int x        = 25;
            // Minutes are drawn right to left from x 25 one digit per step; the do-while draws a
            // single 0 for under one minute.
            do {
                hudSprite.drawFrame(graphics, 4 + v % 10, x, 5, 0);
                v /= 10;
                x -= spareX;
            } while (v != 0);

            x = 25 + spareX;
            hudSprite.drawFrame(graphics, 14, x, 5, 0);
            x += colonW;
            drawTwoDigits(hudSprite, 4, time / 1000 % 60, x, 5, spareX);
            x += spareX * 2;
            hudSprite.drawFrame(graphics, 14, x, 5, 0);
            x += colonW;
            // Milliseconds become hundredths, 0..99, which drawTwoDigits needs.
            time = time % 1000 / 10;
            drawTwoDigits(hudSprite, 4, time, x, 5, spareX);

            // Second row at y 20 shows the stored time of the best lap, capped at the current lap,
            // in the same layout.
            time = lapTimes[Math.min(lastLap, player.lap)];
            v        = time / 1000 / 60;
            x        = 25;
            do {
                hudSprite.drawFrame(graphics, 4 + v % 10, x, 20, 0);
                x -= spareX;
            } while ((v /= 10) != 0);

            x = 25 + spareX;
            hudSprite.drawFrame(graphics, 14, x, 20, 0);
            x += colonW;
            drawTwoDigits(hudSprite, 4, time / 1000 % 60, x, 20, spareX);
            x += spareX * 2;
            hudSprite.drawFrame(graphics, 14, x, 20, 0);
            x += colonW;
            time = time % 1000 / 10;
            drawTwoDigits(hudSprite, 4, time, x, 20, spareX);
        }

        // draw speedometer needle
        hudSprite.drawComposite(graphics, 1, 41, 202, 0, 0, 0);
        // Needle tip 8 px from the centre (41,202): table values are scaled by 4096, so *8>>12
        // yields pixels, and index 512 - angle is a quarter turn away, giving the other axis.
        int spareX = 41 + (MathUtil.sin[needleAngle & 0x7FF] * 8 >> 12);
        int spareAbs = 202 + (MathUtil.sin[512 - needleAngle & 0x7FF] * 8 >> 12);
        graphics.setColor(0xff0000);
        graphics.drawLine(41, 202, spareX, spareAbs);
        // Stored so updateNeedle eases from the angle just drawn.
        shownNeedleAngle = needleAngle;

        // draw gear
        int g = Car.gear;
        if (raceOver && Car.gear > 1) {
            Car.gear -= 1;
        }
        hudSprite.drawComposite(graphics, 48, 75, 199, 0, 0, 0);
        // Gear 1 uses group 49, gear 2 group 50, and so on.
        hudSprite.drawComposite(graphics, 49 + g - 1, 75, 199, 0, 0, 0);
        hudSprite.drawComposite(graphics, 55, 95, 190, 0, 0, 0);
        drawNumber(toDisplaySpeed(player.speed), -1, 0, 0, 107, 195, 3);
        hudDirty &= -17;
        int[] corner = new int[4];
        // Bounds of group 4 come back with 8 fractional bits, hence the shifts; corner[3] -
        // corner[1] is its height.
        hudSprite.compositeBounds(corner, 4, 0, 0, 0, 0, 0);
        corner[0] >>= 8;
        corner[1] >>= 8;
        corner[2] >>= 8;
        corner[3] >>= 8;
        int standOffset = slipstreamGauge;
        // The clip top rises with slipstreamGauge out of 6000: a 40 px gauge at 3000 starts at 202
        // - 20 = 182, showing the bottom half.
        int landingHeight = 202 - (corner[3] - corner[1]) * standOffset / 6000;
        graphics.setClip(-clipX, landingHeight - clipY, SCR_W, SCR_H);

        // gauge fill, clipped to slipstreamGauge out of 6000
        if (landingHeight != 202) {
            hudSprite.drawComposite(graphics, 4, 41, 202, 0, 0, 0);
        }

        graphics.setClip(0, 0, SCR_W, SCR_H);

        // gauge frame, flashing while the gauge is full
        hudSprite.drawComposite(graphics, standOffset == 6000 ? 2 + frameCount % 2 : 2, 41, 202, 0, 0, 0);
        drawStatusIcon(bonusLimit);
        // A black strip clears the last three rows; from currentState 35 a small white triangle (5,
        // 3 and 1 px wide) sits at its left.
        graphics.setColor(0);
        graphics.fillRect(0, 203, SCR_W, 3);
        graphics.setColor(0xffffff);
        if (currentState >= 35) {
            graphics.fillRect(1, 203, 5, 1);
            graphics.fillRect(2, 204, 3, 1);
            graphics.fillRect(3, 205, 1, 1);
        }
    }

    // Draws a framed box for the given number of lines with its two bottom labels; returns the box's top y.
    private static int drawDialogBox(int rows, int bgColor, int rightTextId, int leftTextId) {
        int height = 13 * (rows + 1);
        int y = (SCR_H - height) / 2;
        graphics.setColor(bgColor);
        fillClippedRect(3, y, 170, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(3, y - 1, 169, height - 1);
        graphics.drawLine(3, y + height - 13, 172, y + height - 13);

        if (rightTextId >= 0) {
            drawTextById(rightTextId, 0, 164, y + height - 6, 10);
        }
        if (leftTextId >= 0) {
            drawTextById(leftTextId, 0, 12, y + height - 6, 6);
        }
        return y;
    }

    /**
     * Highlights a row of a box from drawDialogBox, using the same 13 px row height: row 2 starts
     * 25 px below the box's y.
     */
    private static void fillRow(int y, int row, int color) {
        graphics.setColor(color);
        graphics.fillRect(8, y + 13 * row - 1, 160, 13);
        graphics.setColor(0);
        graphics.drawRect(8, y + 13 * row - 1, 159, 12);
    }

    /**
     * Values under 10 get a leading zero (7 draws frames idA+0 and idA+7); values over 99 draw
     * nothing, and idB is the digit spacing.
     */
    private static void drawTwoDigits(PngSprite font, int idA, int value, int x, int y, int idB) {
        if (value > 99) {
            return;
        }

        int tens   = value / 10;
        int ones   = value % 10;
        font.drawFrame(graphics, idA + tens, x, y, 0);
        font.drawFrame(graphics, idA + ones, x + idB, y, 0);
    }

    /**
     * Eases the speedometer needle angle toward the player's speed within the current gear.
     */
    private static void updateNeedle(int dt) {
        int base = 1024;
        // Car.gear must be at least 1, since the previous gear's limit is read at index gear - 1.
        int stepLen = player.gearLimits[Car.gear - 1];
        int gearLen = player.gearLimits[Car.gear];
        // Speed through the gear maps to 0..512, e.g. limits 0 and 100 at speed 50 give 256, so a
        // target of 1280.
        int fill = (player.speed - stepLen) * 512 / (gearLen - stepLen);

        // Up to 768 is allowed, so the needle can keep moving up to half a gear range past the
        // limit.
        if (fill > 768) {
            fill = 768;
        } else if (fill < 0) {
            fill = 0;
        }
        base += fill;

        // The easing factor is dt*5 out of 4096: dt 40 moves 200/4096 of the gap, and from dt 820
        // the needle jumps straight to its target.
        int bank = Math.min(Math.max(dt * 5, 0), 4096);
        needleAngle = shownNeedleAngle + (bank * ((base & 0x7FF) - shownNeedleAngle) >> 12);
    }

    /**
     * Camera space here has X sideways, Z depth and Y height; each section is 1024 units long, and
     * nine slots are written (index 8 after the loop), so every slot array needs at least nine
     * entries.
     */
    private static void projectTrack() throws Exception {
        // walk the 8 road sections ahead of the camera in camera space and project
        // the near end of each section to screen coordinates
        int farX = 0;
        int farZ = 0;
        int farY = 0;
        int cellIdx = camSegment;
        int curveAccum = camHeading;
        // Heading starts at camHeading and accumulates segmentCurves, while pitch is each segment's
        // segmentPitches relative to the camera pitch camPitch.
        int angle = segmentPitches[cellIdx] - camPitch;
        int cpX = -camLateral;
        // The path starts camSubPos units behind the camera's segment start, so the camera sits at
        // z 0.
        int cpZ = -camSubPos;
        int eyeY = -eyeHeight;
        // Height of the player within its segment, from subPos and the pitch; when the camera is a
        // segment behind, a full 1024-unit section's worth is added.
        int rise = player.subPos * MathUtil.sin[512 - (segmentPitches[player.segment] - camPitch) & 0x7FF] >> 12;
        if (player.segment != camSegment) {
            rise += MathUtil.sin[512 - (segmentPitches[camSegment] - camPitch) & 0x7FF] << 10 >> 12;
        }
        // Lowers the road by the eye height and the smoothed player height, so the eye sits at y
        // 0.
        int cpY = eyeY - (rise + smoothedHeight);
        int roadW = roadHalfWidth << 1;

        int i;
        for (i = 0; i < 8; i++) {
            actorQueueSizes[i] = 0;
            actorQueueTails[i] = 0;

            // direction of this section
            int stepX = -MathUtil.sin[512 - curveAccum & 0x7FF];
            short stepZ = MathUtil.sin[angle & 0x7FF];
            short stepY = MathUtil.sin[512 - angle & 0x7FF];
            // Each section's segment, start point and direction are kept per slot alongside its
            // screen slot.
            sliceSegments[i] = cellIdx;
            sliceX[i] = cpX;
            sliceZ[i] = cpZ;
            sliceY[i] = cpY;
            sliceStepX[i] = stepX;
            sliceStepZ[i] = stepZ;
            sliceStepY[i] = stepY;

            int nearX = cpX - roadHalfWidth;
            int nearZ = cpZ;
            int nearY = cpY;
            // Direction components are scaled by 4096, so <<10>>12 advances the point by at most
            // 1024 per axis.
            cpX += stepX << 10 >> 12;
            cpZ += stepZ << 10 >> 12;
            cpY += stepY << 10 >> 12;
            farX = cpX - roadHalfWidth;
            farZ = cpZ;
            farY = cpY;
            sliceWidths[i] = 0;
            sliceScales[i] = 0;
            // Sections ending inside z 500 stay at width 0 and scale 0, which drawRoad skips.
            if (farZ >= 500) {
                if (nearZ < 500) {
                    // clip the near end to the z = 500 plane
                    nearX = (farX - nearX) * (500 - nearZ) / (farZ - nearZ) + nearX;
                    nearY = (farY - nearY) * (500 - nearZ) / (farZ - nearZ) + nearY;
                    nearZ = 500;
                }

                // focalLength over depth in 12-bit fixed point, e.g. focalLength 200 at z 800 gives
                // 1024 (a quarter); 88 is the horizontal centre of the 176 px screen.
                int scale = (focalLength << 12) / nearZ;
                int y = horizonY - (nearY * scale >> 12);
                int x = 88 + (nearX * scale >> 12);
                int w = roadW * scale >> 12;

                // clamp the projected width to a min (22 px) so the edge is never pinched
                if (w < 22) {
                    // A width of 10 becomes 22 with x moved 6 px left, keeping the centre.
                    x += w - 22 >> 1;
                    w = 22;
                } else if (w > 700) {
                    // clamp it to a max (700 px), re-shifting so it stays on screen
                    int overshoot = w - 700;
                    // Half the overshoot recentres the edge and a further part proportional to
                    // camLateral over the road width follows the camera's sideways offset; w 900
                    // with camLateral 0 moves x by 100.
                    x += (overshoot >> 1) + overshoot * camLateral / (roadHalfWidth << 1);
                    w = 700;
                }

                // write this section's screen slot
                sliceScreenX[i] = x;
                sliceScreenY[i] = y;
                sliceWidths[i] = w;
                sliceScales[i] = scale;
            }

            // advance to the next road section (wrapping) and accumulate its curvature
            cellIdx++;
            if (cellIdx >= trackLength) {
                cellIdx = 0;
            }

            // Curvature accumulates from section to section, but pitch is taken from each segment
            // directly.
            curveAccum += segmentCurves[cellIdx];
            angle = segmentPitches[cellIdx] - camPitch;
        }

        // project the far end of the last section
        if (farZ != 0) {
            int scale = (focalLength << 12) / farZ;
            int y = horizonY - (farY * scale >> 12);
            int x = 88 + (farX * scale >> 12);
            int w = roadW * scale >> 12;
            sliceX[i] = cpX;
            sliceZ[i] = cpZ;
            sliceY[i] = cpY;
            if (w < 22) {
                x += w - 22 >> 1;
                w = 22;
            }

            sliceScreenX[i] = x;
            sliceScreenY[i] = y;
            sliceWidths[i] = w;
            sliceScales[i] = scale;
        } else {
            sliceWidths[i] = 0;
            sliceScales[i] = 0;
        }
    }

    /**
     * Nearest sections go first; paintedTop holds the topmost row already painted, starting at 178
     * just above the bottom bar, and each band's bottom is clamped under it, so road behind a
     * nearer rise is never drawn.
     */
    private static void drawRoad() {
        // draw each projected section as a band of scanlines, nearest first, bottom up
        roadTopRow = 0;
        int prevLeftEdgeX = 0;
        int prevRightEdgeX = 0;
        int leftBandX = 0;
        int rightBandX = 0;
        int drawBandHereFlag = 0;
        boolean patternDrawnFlagLeft = false;
        boolean patternDrawnFlagRight = false;
        int startIdx = camSegment;
        paintedTop = 178;
        int frameLimit = 178;

        graphics.setColor(0xff0000);
        for (int depthIdx = 0; depthIdx < 8; depthIdx++) {
            boolean leftBandDrawnFlagLeft = false;
            boolean rightBandDrawnFlagRight = false;
            // Culled sections still advance startIdx, keeping it on the same segment as
            // projectTrack's slot.
            if (sliceWidths[depthIdx] == 0) {
                startIdx++;
                if (startIdx >= trackLength) {
                    startIdx = 0;
                }
            } else {
                sliceClipBottom[depthIdx] = frameLimit;
                sliceClipLeft[depthIdx] = 0;
                sliceClipWidths[depthIdx] = SCR_W;

                int leftEV = sliceScreenX[depthIdx];
                int elyV = sliceScreenY[depthIdx];
                int ewV = sliceWidths[depthIdx];
                int rightEV = sliceScreenX[depthIdx + 1];
                int rlyV = sliceScreenY[depthIdx + 1];
                int rwV = sliceWidths[depthIdx + 1];

                // lanes cut off on the left and on the right of this section
                int leftFoldFactor = segmentFolds[startIdx] >> 2 & 3;
                int rightFoldFactor = segmentFolds[startIdx] >> 4 & 3;
                int leftBandLoDepthX;
                int leftBandHiX;
                int bandHalfWidthEachSideLo;
                int bandHalfWidthEachSideHi;

                // No folds draw the full road; folds covering every lane collapse it to a
                // zero-width centre; otherwise, e.g. width 120 with 4 lanes, one folded each side,
                // starts 30 px in and is 60 px wide.
                if (leftFoldFactor <= 0 && rightFoldFactor <= 0) {
                    leftBandLoDepthX = leftEV;
                    leftBandHiX = rightEV;
                    bandHalfWidthEachSideLo = ewV;
                    bandHalfWidthEachSideHi = rwV;
                } else if (leftFoldFactor + rightFoldFactor >= laneCount) {
                    leftBandLoDepthX = leftEV + (ewV >> 1);
                    leftBandHiX = rightEV + (rwV >> 1);
                    bandHalfWidthEachSideLo = 0;
                    bandHalfWidthEachSideHi = 0;
                } else {
                    int laneNear = ewV / laneCount;
                    int laneFar = rwV / laneCount;
                    int shiftNear = laneNear * leftFoldFactor;
                    int shiftFar = laneFar * leftFoldFactor;
                    leftBandLoDepthX = leftEV + shiftNear;
                    bandHalfWidthEachSideLo = ewV - (shiftNear + laneNear * rightFoldFactor);
                    leftBandHiX = rightEV + shiftFar;
                    bandHalfWidthEachSideHi = rwV - (shiftFar + laneFar * rightFoldFactor);
                }

                // A change in the fold counts restarts the side-pattern run.
                if (leftFoldFactor != prevLeftEdgeX || rightFoldFactor != prevRightEdgeX) {
                    drawBandHereFlag = 0;
                }

                prevLeftEdgeX = leftFoldFactor;
                prevRightEdgeX = rightFoldFactor;

                byte cellFlag = segmentFlags[startIdx];
                // Slot i is the near end (larger y) and slot i+1 the far end; a section seen from
                // behind (near above far) paints nothing and only tightens frameLimit.
                if (elyV >= 30 && rlyV <= 178) {
                    if (elyV < rlyV) {
                        if (elyV < frameLimit) {
                            frameLimit = elyV + 1;
                        }
                        sliceClipBottom[depthIdx] = frameLimit;
                    } else if (elyV >= rlyV) {
                        int bandFillBottomY = elyV;
                        // Clamps the band bottom under what nearer sections painted, or to row
                        // 177.
                        if (elyV >= paintedTop) {
                            bandFillBottomY = paintedTop - 1;
                        } else if (bandFillBottomY >= 178) {
                            bandFillBottomY = 177;
                        }

                        if (rlyV < 30) {
                            rlyV = 30;
                        }

                        if (bandFillBottomY >= rlyV && sliceClipWidths[depthIdx] > 0) {
                            // Segment parity alternates the two stripe colours.
                            int bandColor = (startIdx & 1) == 0 ? accentColor : altColor;
                            // Top two flag bits 01 mark a side-pattern section; the low four bits
                            // choose the pattern's two parity colours, its outer distance in world
                            // units and, in patternSides, bit 1 for the left side and bit 2 for the
                            // right.
                            if ((cellFlag & 0xc0) == 64) {
                                int patIdx = cellFlag & 0xf;
                                int bandPatternId = patternColors[patIdx][startIdx & 1];
                                int widthBefore = patternOffsets[patIdx];
                                int depthFwdLo = sliceScales[depthIdx + 1];
                                // On the first section of a run the outer x is set from the near
                                // scale, e.g. distance 300 at scale 2048 lies 150 px outside the
                                // edge; later sections continue from the previous far x.
                                if (drawBandHereFlag == 0) {
                                    patternDrawnFlagLeft = false;
                                    patternDrawnFlagRight = false;

                                    byte bandSide = patternSides[patIdx];
                                    int bandOuterOffset = widthBefore * sliceScales[depthIdx] >> 12;
                                    if ((bandSide & 1) != 0) {
                                        leftBandX = leftBandLoDepthX - bandOuterOffset;
                                        patternDrawnFlagLeft = true;
                                    }

                                    if ((bandSide & 2) != 0) {
                                        rightBandX = leftBandLoDepthX + bandHalfWidthEachSideLo + bandOuterOffset;
                                        patternDrawnFlagRight = true;
                                    }

                                    drawBandHereFlag = 1;
                                }

                                int bandHalf = widthBefore * depthFwdLo >> 12;
                                int leftBandEnd = 0;

                                // A collapsed road fills the whole band width with the pattern
                                // colour.
                                if (bandHalfWidthEachSideLo == 0 && bandHalfWidthEachSideHi == 0) {
                                    graphics.setColor(bandPatternId);
                                    graphics.fillRect(0, rlyV, SCR_W, elyV - rlyV);
                                    leftBandDrawnFlagLeft = rightBandDrawnFlagRight = true;
                                } else {
                                    if (patternDrawnFlagLeft) {
                                        int prevLeftBandX = leftBandX;
                                        leftBandX = leftBandHiX - bandHalf;
                                        // Fills from the outer pattern edge to 4 px inside the
                                        // road edge; leftBandEnd then keeps the right-hand fill
                                        // from starting left of it.
                                        fillBandLeft(prevLeftBandX, leftBandX, leftBandLoDepthX + 4, leftBandHiX + 4, elyV, rlyV, 0, bandColor, bandPatternId);
                                        leftBandDrawnFlagLeft = true;
                                        leftBandEnd = Math.max(leftBandLoDepthX, leftBandHiX);
                                    }

                                    if (patternDrawnFlagRight) {
                                        int prevRightBandX = rightBandX;
                                        rightBandX = leftBandHiX + bandHalfWidthEachSideHi + bandHalf;
                                        fillBandRight(prevRightBandX, rightBandX, leftBandLoDepthX + bandHalfWidthEachSideLo - 4, leftBandHiX + bandHalfWidthEachSideHi - 4, elyV, rlyV, leftBandEnd, SCR_W, bandColor, bandPatternId);
                                        rightBandDrawnFlagRight = true;
                                    }
                                }
                            }

                            // left border
                            if (!leftBandDrawnFlagLeft) {
                                int borderTo = Math.min(Math.max(leftBandLoDepthX, leftBandHiX) + 4, SCR_W);
                                if (0 < borderTo) {
                                    graphics.setColor(bandColor);
                                    graphics.fillRect(0, rlyV, borderTo - 0, elyV - rlyV);
                                }
                            }

                            // right border
                            if (!rightBandDrawnFlagRight) {
                                int borderFrom = Math.max(Math.min(leftBandLoDepthX + bandHalfWidthEachSideLo, leftBandHiX + bandHalfWidthEachSideHi) - 4, 0);
                                if (SCR_W > borderFrom) {
                                    graphics.setColor(bandColor);
                                    graphics.fillRect(borderFrom, rlyV, SCR_W - borderFrom, elyV - rlyV);
                                }
                            }

                            // road surface: per-scanline x and width in 16.16 fixed point,
                            // sloped to the far end's projected row, not to the clamped rlyV
                            int xStep = (rightEV - leftEV << 16) / (sliceScreenY[depthIdx + 1] - elyV - 1);
                            int wStep = (rwV - ewV << 16) / (sliceScreenY[depthIdx + 1] - elyV - 1);
                            // Starts at the clamped bottom row, which can sit above elyV.
                            int xFx = (leftEV << 16) + (bandFillBottomY - elyV) * xStep;
                            int wFx = (ewV << 16) + (bandFillBottomY - elyV) * wStep;
                            int bandCursorY;
                            // Road images are drawn only while some lane remains; otherwise the
                            // band counts as covered from rlyV.
                            if (leftFoldFactor + rightFoldFactor < laneCount) {
                                Image[] trapezoidImages = roadImages[startIdx & 1];
                                while (bandFillBottomY >= rlyV) {
                                    int rowW = wFx >> 16;
                                    // Images come in 8 px width steps from 22, the minimum width:
                                    // a 70 px row uses index 6 and a 700 px row index 84.
                                    int imgIdx = rowW - 22 >> 3;
                                    int imgPixW = trapezoidImages[imgIdx].getWidth();
                                    // Centres the image on the row by half the difference between
                                    // image width and row width.
                                    int rowX = (xFx >> 16) - (imgPixW - rowW >> 1);
                                    // Shifts by laneImageWidths times the left fold count to skip
                                    // folded lanes.
                                    int trapW = laneImageWidths[imgIdx] * leftFoldFactor;
                                    int drawX = rowX + trapW;
                                    int overhang = drawX - sliceClipLeft[depthIdx];
                                    if (overhang < 0) {
                                        trapW -= overhang;
                                        drawX = sliceClipLeft[depthIdx];
                                    }
                                    // The image keeps its place at drawX - trapW; only the part
                                    // from trapW on is drawn, at drawX, and none when the row lies
                                    // wholly left of the clip. 20 is Graphics.TOP | Graphics.LEFT.
                                    if (trapW < imgPixW)
                                        graphics.drawRegion(trapezoidImages[imgIdx], trapW, 0, imgPixW - trapW, 1, 0, drawX, bandFillBottomY, 20);
                                    roadTopRow = Math.min(roadTopRow, bandFillBottomY);

                                    bandFillBottomY--;
                                    xFx -= xStep;
                                    wFx -= wStep;
                                }

                                // The last row drawn becomes paintedTop, the limit for farther
                                // sections.
                                bandCursorY = bandFillBottomY + 1;
                            } else {
                                bandCursorY = rlyV;
                            }
                            paintedTop = bandCursorY;
                        }
                    }
                }

                startIdx++;
                if (startIdx >= trackLength) {
                    startIdx = 0;
                }

                // Flag bit 32 ends a pattern run, so the next pattern section restarts its outer
                // positions.
                if ((cellFlag & 32) != 0) {
                    drawBandHereFlag = 0;
                }
            }
        }

        // Defaults for slot 8, which has no section of its own.
        sliceClipLeft[8] = 0;
        sliceClipWidths[8] = SCR_W;
    }

    /**
     * The player moves before the rival, and the rival's scan and collision run only while the
     * player isn't crashing and the rival is active.
     */
    private static void updatePhysics(int dt) throws Exception {
        player.update(dt);
        player.updateRecovery(dt);
        rival.updateAi(dt);
        rival.updateRecovery(dt);
        player.scanTrackObjects();
        if (player.crashing == false && rival.active) {
            rival.scanTrackObjects();
            rival.collide();
        }

        // The rank shown by the first HUD icon is frozen once the race is over; a rival ahead of
        // the player adds one.
        if (gameMode == 3) {
            if (raceOver == false) {
                if (rival.active == false) {
                    playerRank = rival.leaderGap() > 0 ? 1 : 0;
                } else {
                    playerRank = 0;
                    if (rival.distanceTo(player) > 0) {
                        playerRank++;
                    }
                }
            }
        } else if (raceOver == false) {
            playerRank = rival.slot >= 0 ? Car.opponents[rival.slot][2] : 0;
            if (rival.active && rival.distanceTo(player) > 0) {
                playerRank++;
            }
        }
        // A changed rank marks icon bit 2 for drawHud.
        if (shownRank != playerRank) {
            hudDirty |= 2;
            shownRank = playerRank;
        }

        // vertical screen centre of the projection
        horizonY = 76 + (cameraTilt >> 1);
        // Eases toward -steer/16 by dt out of 4096: steer 1600 at dt 40 moves -4000>>12 = -1, then
        // the offset is capped to ±150.
        camSway += Math.min(Math.max(dt, 0), 4096) * ((-player.steer >> 4) - camSway) >> 12;
        if (Math.abs(camSway) > 150) {
            camSway = ((camSway >= 0) ? 1 : -1) * 150;
        }

        smoothedHeight += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - smoothedHeight) >> 12;

        // place the camera a fixed distance behind the player along the track
        camSegment = player.segment;
        // The camera trails the player by 620 + cameraPullback units; subPos 300 gives -320, so the
        // camera moves to offset 704 of the previous segment, wrapping from 0 to trackLength - 1.
        camSubPos = player.subPos - (620 + cameraPullback);

        if (camSubPos < 0) {
            camSubPos += 1024;
            camSegment -= 1;
            if (camSegment < 0) {
                camSegment += trackLength;
            }

            // Heading and sideways position are interpolated back along the player's segment by
            // subPos out of 1024, plus a whole section's sideways drift when the camera is one
            // segment behind.
            camHeading = (-(segmentCurves[player.segment] * player.subPos) >> 10) + bankOffset;
            camLateral = player.trackX;
            camLateral -= MathUtil.sin[512 - camHeading & 0x7FF] << 10 >> 12;
            camLateral -= MathUtil.sin[512 - (camHeading + segmentCurves[player.segment]) & 0x7FF] * player.subPos >> 12;
        } else {
            camHeading = (segmentCurves[player.segment] * (1024 - player.subPos) >> 10) + bankOffset;
            camLateral = player.trackX;
            camLateral -= MathUtil.sin[512 - camHeading & 0x7FF] * player.subPos >> 12;
        }

        if (!justBumped)
            camLateral += camSway;
        // Pitch eases toward the camera segment's segmentPitches three times faster than dt alone.
        camPitch += Math.min(Math.max(dt * 3, 0), 4096) * (segmentPitches[camSegment] - camPitch) >> 12;

        // Heading mapped to 0..2047 by backdropScale, then scaled to a 0..175 scroll with *176>>11.
        backdropScroll = SCR_W * ((camOffY + (segmentCurves[player.segment] * player.subPos >> 10) - (bankOffset << 1) << 5) / backdropScale & 2047) >> 11;
        int pitch = mapOffsetB + (segmentPitches[player.segment] * player.subPos >> 10);
        int tilt = ((MathUtil.sin[512 - camPitch & 0x7FF] << 11) / backdropScale >> 12) + cameraTilt;
        backdropY = backdropBaseY + pitch / backdropScale + tilt;
        // Kept at row 31 or lower, below the top status bar.
        if (backdropY <= 30) {
            backdropY = 31;
        }
    }

    /*
     * Renders one frame of a pseudo-3D race and runs the race's reset, scoring and menu logic.
     * drawFrame paints the backdrop band and road, queues the player and an optional second car by
     * track slice, and then drawScene walks the slices from far to near. Slice data comes from shared
     * static arrays that use 12-bit fixed-point scale factors, with screen x = 88 + (x * scale >> 12).
     * The menus are a node graph in menuNodes, with a back stack in nodeStack and nodeDepth.
     * updateSelection and updateSelectionOrBack read keyDown, where a negative entry counts as a
     * press, and the menu cursor eases toward its target with animateSelector.
     */
    // Scenery and actor drawing, the insertion of cars into the draw queues,
    // the reset and scoring of a race, and the menu and soft-key handling of RaceGame.

    private static void drawScene() throws Exception {
        // Slice index i is the offset ahead of the camera segment sliceSegments[0], so walking from
        // 7 down to 0 paints far slices first and lets nearer ones overdraw them.
        for(int i = 7; i >= 0; i--) {
            // a is the segment number, o the lateral offset, yc the depth, yn the height and s the
            // 12-bit screen scale of this slice.
            int a = sliceSegments[i];
            int o = sliceX[i];
            int yc = sliceZ[i];
            int yn = sliceY[i];
            int s = sliceScales[i];
            // Only segment 0 gets the checkered band, spanning heights 500 to 800 above the slice.
            // For example, with s = 512 and horizonY = 76, yy0 = 76 - 100 = -24 and yy1 = 76 -
            // 62 = 14.
            if(a == 0 && yc > 500) {
                int xs = sliceScreenX[i];
                int xe = xs + sliceWidths[i];
                int yy0 = horizonY - ((yn + 800) * s >> 12);
                int yy1 = horizonY - ((yn + 500) * s >> 12);
                // Black-and-white checkered band: two rows of eight cells
                for(int ty = 0; ty < 2; ty++) {
                    // odd starts from the row parity and flips every cell, so row 0 begins black
                    // and row 1 begins white, giving a checkerboard.
                    int odd = ty & 1;
                    for(int tx = 0; tx < 8; tx++) {
                        graphics.setColor(odd == 0 ? 0 : 16777215);
                        // currentState 38 moves the whole band down 15 pixels.
                        if(currentState == 38) {
                            // Cell tx starts at (width * tx) >> 3, and one extra pixel covers
                            // rounding gaps. For width 100, cell 3 starts at xs + 37 and is 13
                            // wide.
                            fillClippedRect(xs + ((xe - xs) * tx >> 3), yy0 + ((yy1 - yy0) * ty >> 1) + 15, (xe - xs >> 3) + 1, (yy1 - yy0 >> 1) + 1);
                        } else {
                            fillClippedRect(xs + ((xe - xs) * tx >> 3), yy0 + ((yy1 - yy0) * ty >> 1), (xe - xs >> 3) + 1, (yy1 - yy0 >> 1) + 1);
                        }
                        odd = (odd + 1) & 1;
                    }
                }
            }
            // The top nibble selects the scenery kind (1 sprite, 2 block, 3 command list), bit
            // 0x0800 mirrors it and the low 11 bits index its data. Nothing is drawn unless the
            // depth is above 500.
            int fi = segmentScenery[a];
            if(fi != 0 && yc > 500) {
                if((fi & 0xF000) == 0x3000 && i != 0 && i < 15) {
                    boolean mir = (fi & 0x0800) != 0;
                    int idx = fi & 0x07FF;
                    int wcol = 0;
                    // Command lists run in order and share one colour: 0 sets the colour, 1 fills
                    // a rectangle, 2 is skipped and 3 draws a line between two slices.
                    for(int k = 0; k < shapeSizes[idx]; k++) {
                        short[] p = shapeCommands[idx][k];
                        if(p[0] == 0) {
                            // The colour is packed from three bytes; for example p = {0, 255, 128,
                            // 0} gives 0xFF8000.
                            wcol = (p[1] << 16) + (p[2] << 8) + p[3];
                        } else if(p[0] == 1) {
                            int sx, ex;
                            // When mirrored, the span is reflected about the lane offset o, so
                            // p[1] measures leftward from o and the span ends there.
                            if(mir) {
                                ex = o - p[1];
                                sx = ex - p[3];
                            } else {
                                sx = o + p[1];
                                ex = sx + p[3];
                            }
                            int bb = yn + p[2];
                            int tb = bb + p[4];
                            // Both edges project with the same slice scale; for example sx = 100
                            // and s = 2048 give x = 88 + 50 = 138.
                            int ax0 = 88 + (sx * s >> 12);
                            int ax1 = 88 + (ex * s >> 12);
                            int ya = horizonY - (tb * s >> 12);
                            int yb = horizonY - (bb * s >> 12);
                            graphics.setColor(wcol);
                            fillClippedRect(ax0, ya, ax1 - ax0, yb - ya);
                        } else if(p[0] == 2) {
                            // type 2 is not drawn
                        } else if(p[0] == 3) {
                            // The bits above 14 in p[2] and p[4] pick a slice relative to i, and
                            // the low 13 bits give a height on that slice. This lets one line join
                            // two slices that are projected with different scales.
                            int mi = i + (p[2] >> 14);
                            int ni = i + (p[4] >> 14);
                            // A line is drawn only when both end slices lie within the first nine
                            // and both have a non-zero scale.
                            if(mi <= 8 && ni <= 8) {
                                int msh = sliceScales[mi];
                                int nsh = sliceScales[ni];
                                if(msh != 0 && nsh != 0) {
                                    int map = (p[2] & 0x1FFF) + sliceY[mi];
                                    int nan = (p[4] & 0x1FFF) + sliceY[ni];
                                    int mpy;
                                    int npy;
                                    if(mir) {
                                        mpy = sliceX[mi] - p[1];
                                        npy = sliceX[ni] - p[3];
                                    } else {
                                        mpy = sliceX[mi] + p[1];
                                        npy = sliceX[ni] + p[3];
                                    }
                                    int mx = 88 + (mpy * msh >> 12);
                                    int nx = 88 + (npy * nsh >> 12);
                                    int my = horizonY - (map * msh >> 12);
                                    int ny = horizonY - (nan * nsh >> 12);
                                    graphics.setColor(wcol);
                                    graphics.drawLine(mx, my, nx, ny);
                                }
                            }
                        }
                    }
                }
                // Blocks are drawn only in slices 0 to 6; the slice's cars are still drawn below.
                if((fi & 0xF000) == 0x2000 && i < 7) {
                    boolean mir = (fi & 0x0800) != 0;
                    int idx = fi & 0x07FF;
                    // The block's x offset is roadHalfWidth + blockOffset, its width is
                    // blockWidths[idx] and its height is blockHeights[idx]. For example, sx = 300
                    // and wgap = 40 mirrored give the span -340 to -300.
                    int sx = roadHalfWidth + blockOffset;
                    short wgap = blockWidths[idx];
                    if(mir)
                        sx = -sx - wgap;
                    int ex = sx + wgap;
                    int ax0 = 88 + ((o + sx) * s >> 12);
                    int ax1 = 88 + ((o + ex) * s >> 12);
                    int ya = horizonY - (s * (yn + blockHeights[idx]) >> 12);
                    int yb = horizonY - (s * yn >> 12);
                    graphics.setColor(blockColors[idx]);
                    fillClippedRect(ax0, ya, ax1 - ax0, yb - ya);
                }
                // A type-1 sprite scales as (620 + cameraPullback) / depth, capped at 1.0 (4096).
                // For example, yc = 1240 with cameraPullback 0 gives 2048, half size.
                if((fi & 0xF000) == 0x1000) {
                    int idx = fi & 0x07FF;
                    short sy = objectOffsets[idx];
                    int fm = objectLayers[idx] & 0xFF;
                    int ax = sy + o;
                    int ay = layerHeights[fm] + yn;
                    drawItem(6 + fm, Math.min(4096, (620 + cameraPullback << 12) / yc), 88 + (ax * s >> 12), horizonY - (s * ay >> 12));
                }
            }
            // After its scenery, each slice draws its queued cars in queue order, largest subPos
            // first.
            if(i <= 12) {
                Car[] q = actorQueues[i];
                short n = actorQueueSizes[i];
                for(int k = 0; k < n; k++)
                    q[k].draw();
            }
        }
    }

    // Fills a band in two colours: rj from the nearer edge to the farther one,
    // sf from rstart up to the nearer edge.
    private static void fillBandLeft(int j, int jj, int ws, int wje, int istart, int jstart, int rstart, int rj, int sf) {
        int ss;
        int rr;
        // ss becomes the smaller edge, clamped so it never lies left of rstart, and rr becomes the
        // larger edge.
        if(jj > j) {
            if(j < rstart)
                j = rstart;
            ss = j;
            rr = jj;
        } else {
            if(jj < rstart)
                jj = rstart;
            ss = jj;
            rr = j;
        }
        // The fill extends to the larger of ws and wje. For example, j = 30, jj = 50, rstart = 10,
        // ws = 70 and wje = 60 fill rj over 30 to 70 and sf over 10 to 30.
        int they = Math.max(wje, ws);
        if(they > rstart) {
            if(they > rr) {
                graphics.setColor(rj);
                graphics.fillRect(ss, jstart, they - ss, istart - jstart);
            }
            graphics.setColor(sf);
            if(ss > rstart) {
                graphics.fillRect(rstart, jstart, ss - rstart, istart - jstart);
            }
        }
    }

    // Fills a band in two colours, clamped at rstop: rj from the nearer edge
    // (not left of rstart) to the farther one, sf from there up to rstop.
    private static void fillBandRight(int j, int jj, int ws, int wje, int istart, int jstart, int rstart, int rstop, int rj, int sf) {
        int rr;
        int ss;
        // This mirrors fillBandLeft: rr is the larger edge, clamped to rstop, and ss is the
        // smaller one.
        if(jj < j) {
            if(j > rstop)
                j = rstop;
            rr = j;
            ss = jj;
        } else {
            if(jj > rstop)
                jj = rstop;
            rr = jj;
            ss = j;
        }
        // The fill starts at the smaller of ws and wje, clamped to rstart. For example, j = 120,
        // jj = 140, ws = 100, wje = 90, rstart = 10 and rstop = 166 fill rj over 90 to 140 and sf
        // over 140 to 166.
        int they = Math.min(wje, ws);
        if(they < rstop) {
            if(they < ss) {
                graphics.setColor(rj);
                graphics.fillRect(they < rstart ? rstart : they, jstart, rr - (they < rstart ? rstart : they), istart - jstart);
            }
            graphics.setColor(sf);
            if(rr < rstop) {
                graphics.fillRect(rr, jstart, rstop - rr, istart - jstart);
            }
        }
    }

    private static void drawFrame() throws Exception {
        projectTrack();
        // The image band is drawn only when sliceClipWidths[8] is positive. j is the visible image
        // height and jj its bottom edge, clipped at paintedTop. For example, height 60, backdropY
        // 50 and paintedTop 100 give j = 50 and jj = 100.
        if(sliceClipWidths[8] > 0) {
            int j = bgImage.getHeight();
            int jj = backdropY + j;
            if(jj > paintedTop) {
                j = paintedTop - backdropY;
                jj = paintedTop;
            }
            // Colour fills the gap between the top of the view (y 30) and the image.
            if(backdropY > (SCR_H - 176)) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, (SCR_H - 176), SCR_W, Math.min(backdropY, paintedTop) - (SCR_H - 176));
            }
            graphics.setColor(colorForeground);
            if(j > 0) {
                // The image is drawn twice, one screen width apart, so it wraps horizontally while
                // backdropScroll stays within 0 to SCR_W. Anchor 20 is TOP|LEFT, and the clip is
                // then narrowed back to the 148-pixel view.
                graphics.setClip(0, backdropY, SCR_W, SCR_H);
                graphics.drawImage(bgImage, backdropScroll, backdropY, 20);
                graphics.drawImage(bgImage, backdropScroll - SCR_W, backdropY, 20);
                graphics.setClip(0, (SCR_H - 176), SCR_W, 148);
            }
            if(jj < paintedTop) {
                graphics.setColor(colorShadow);
                graphics.fillRect(0, jj, SCR_W, paintedTop - jj);
            }
        }
        drawRoad();
        // Cars are queued after the road and before drawScene, which reads the queues. queueCar
        // only appends, so the per-slice sizes and tails must start at zero each frame.
        if(rival.slot >= 0) {
            queueCar(rival);
        }
        queueCar(player);
        drawScene();
    }

    private static void queueCar(Car car) {
        if(!car.active)
            return;
        // This is the car's slice offset ahead of the camera, with track wrap. For example,
        // trackLength 200, camera segment 198 and car segment 2 give -196 + 200 = 4.
        int i = car.segment - sliceSegments[0];
        if(i < 0)
            i += trackLength;
        // A car is queued when it is in slices 0 to 6, or in slice 7 with a subPos before
        // camSubPos, and only if projectToScreen returns true.
        if(i < 7 || i == 7 && car.subPos < camSubPos) {
            if(car.projectToScreen(i)) {
                short j = actorQueueSizes[i];
                Car[] acars = actorQueues[i];
                // A full queue drops the car from drawing, but a role-0 car is still recorded in
                // actorQueueSlots below.
                if(j < acars.length) {
                    int k;
                    // This is an insertion sort that keeps subPos descending, with ties placed
                    // after existing cars. For example, [900, 500] plus 600 gives k = 1 and [900,
                    // 600, 500].
                    for(k = 0; k < j && acars[k].subPos >= car.subPos; k++)
                        ;
                    for(int l = j; l > k; l--)
                        acars[l] = acars[l - 1];
                    acars[k] = car;
                    actorQueueSizes[i]++;
                }
                if(car.role == 0) {
                    actorQueueSlots[i][actorQueueTails[i]] = car;
                    actorQueueTails[i]++;
                }
            }
        }
    }

    private static void resetRace() throws Exception {
        penalty = 0;
        // bonusLimit is taken from player.stats[3] and is later subtracted, times 20, in
        // updateScore.
        bonusLimit = player.stats[3];
        crashCount = 0;
        offRoadTime = 0;
        bumpCount = 0;
        mapImage = null;
        goalScore = 0;
        focalLength = 200;
        eyeHeight = 1080;
        cameraTilt = 0;
        raceWon = false;
        raceOver = false;
        hasLanded = false;
        slipstreamGauge = 0;
        for(int i = 0; i < 10; i++)
            lapTimes[i] = 0;
        accumMs = 0;
        rival.active = false;
        // The player starts at the last subposition (1023) of the last segment, just before
        // segment 0.
        player.placeOnTrack(0, trackLength - 1, 1023, 0);
        player.steer = 0;
        player.turnDir = 0;
        player.mode = 0;
        Car.gear = 1;
        player.active = true;
        camHeading = 0;
        camPitch = 0;
        camSegment = player.segment;
        // The camera trails the player by 620 subunits and borrows a segment when the result is
        // negative. For example, subPos 100 gives -520, so camSubPos becomes 504 and camSegment
        // drops by one, wrapping to trackLength - 1.
        camSubPos = player.subPos - 620;
        camLateral = player.trackX;
        camSway = 0;
        camOffY = 0;
        mapOffsetB = 0;
        if(camSubPos < 0) {
            camSubPos += 1024;
            camSegment--;
            if(camSegment < 0)
                camSegment += trackLength;
        }
        backdropScroll = 0;
        horizonY = 76;
        introMs = 0;
        flagDq = false;
        camLateral = player.trackX;
        Car.placeOnGrid();
        // Mode 3 starts at rank 1 and sets lastLap to 2; other modes start at rank actorCount.
        // shownRank copies playerRank.
        playerRank = gameMode != 3 ? actorCount : 1;
        resultTimer = 0L;
        shownNeedleAngle = 1024;
        lastLap = 1;
        for(int i = 0; i < counters.length; i++)
            counters[i] = 0;
        if(gameMode == 3)
            lastLap = 2;
        justBumped = false;
        backdropY = backdropBaseY;
        backdropScroll = 0;
        Car.startGrace();
        hudDirty = 0;
        shownRank = playerRank;
        shownNeedleAngle = 1024;
        cameraPullback = 0;
        jumpTimer = 0;
        smoothedHeight = 0;
        Car.effectTimer = 0;
        // For each car slot, entry 1 gets a base of 30 for slots 0 to 2 and 20 for the rest,
        // scaled by opponentSpeedScale / 128. Entry 0 copies it and entry 2 stores the slot number.
        // For example, opponentSpeedScale 128 gives 30.
        for(int i = 0; i < actorCount; i++) {
            Car.opponents[i][1] = (i < 3 ? 30 : 20) * Car.opponentSpeedScale >> 7;
            Car.opponents[i][0] = Car.opponents[i][1];
            Car.opponents[i][2] = i;
        }
    }

    private static int findNextPrice() {
        // 1048575 is a sentinel for "no threshold found".
        int i = 1048575;
        // smallest threshold that is still above the current coin total
        for(int j = 0; j < 5; j++) {
            if(coins < carParams[j][3]) {
                i = Math.min(i, carParams[j][3]);
            }
        }

        // Each level has four thresholds at stageInfo[level][k][2]. For example, coins 150 with
        // thresholds 100, 200 and 300 returns 200.
        for(int j = 0; j < levelCount; j++) {
            for(int k = 0; k < 4; k++) {
                if(coins < stageInfo[j][k][2]) {
                    i = Math.min(i, stageInfo[j][k][2]);
                }
            }
        }

        // The method returns -1 once coins has reached every threshold.
        if(i == 1048575) {
            return -1;
        }
        return i;
    }

    private static void updateScore() {
        // The weighted sum is capped at 30000. For example, bumpCount 50, offRoadTime 300,
        // crashCount 2 and bonusLimit 10 give 5000 + 300 + 2000 - 200 = 7100.
        penalty = bumpCount * 100 + offRoadTime + crashCount * 1000 - bonusLimit * 20;
        if(penalty > 30000) {
            penalty = 30000;
        }
        // The base bonus depends on playerRank: 0 gives 200, 1 gives 100, 2 gives 50, otherwise 0.
        // Then (30000 - penalty) / 600 is added; for 7100 that is 38.
        raceScore = playerRank == 0 ? 200 : playerRank == 1 ? 100 : playerRank == 2 ? 50 : 0;
        raceScore += (30000 - penalty) / 600;
        // A result is stored only when quickRace is false and it beats the stored best for this
        // configuration. The index implies that choices[2] stays in 0 to 3.
        if(!quickRace && raceScore > bestScores[choices[1] * 4 + choices[2]]) {
            // pendingMessages keeps the old bits here, and the XOR at the end leaves in it only the bits
            // set by this update.
            pendingMessages = newUnlocks;
            bestScores[choices[1] * 4 + choices[2]] = raceScore;
            // i keeps the coin total from before sumScores recomputes it, so that thresholds
            // crossed now can be detected.
            int i = coins;
            sumScores();
            // set a bit for every threshold that the new total has just passed
            int j = 1;
            // Bits 0 to 11 belong to stageInfo[k][l] at bit k * 4 + l, and bits 12 to 16 to
            // carParams[0..4]. For example, going from 90 to 130 coins past a threshold of 100 at
            // stageInfo[1][2] sets bit 6.
            for(int k = 0; k < 3; k++) {
                for(int l = 0; l < 4; l++) {
                    int i1 = stageInfo[k][l][2];
                    if(coins >= i1 && i < i1) {
                        newUnlocks |= j;
                    }
                    j <<= 1;
                }
            }
            for(int j1 = 0; j1 < 5; j1++) {
                short j2 = carParams[j1][3];
                if(coins >= j2 && i < j2) {
                    newUnlocks |= j;
                }
                j <<= 1;
            }
            pendingMessages ^= newUnlocks;
        }
    }

    // add all score to coins
    private static void sumScores() {
        coins = 0;
        for(int i = 0; i < bestScores.length; i++) {
            coins += bestScores[i];
        }

    }

    private static void allocateMenus() {
        // Ten entries each, so the menu index and the back-stack depth must stay below 10.
        selections = new int[10];
        redrawFlags = new boolean[10];
        nodeStack = new int[10];
        confirmEnabled = true;
    }

    /**
     * Clears every menu selection and move flag, empties the back stack and makes node i current.
     */
    private static void resetMenu(int i) {
        for(int j = 0; j < 10; j++) {
            selections[j] = 0;
            redrawFlags[j] = false;
        }

        nodeDepth = 0;
        currentNode = i;
        confirmEnabled = true;
    }

    private static void advanceNode(int branch) {
        int next;
        // branch picks column 3 + branch of the current node; -1 there means go back.
        next = menuNodes[currentNode][branch + 3];

        if(next == -1) {
            popNode();
            return;
        }
        int nodeKind = menuNodes[next][0];
        // The current node is pushed before moving so that popNode can return to it. A target of
        // kind -1 calls persistState(true) before setState.
        nodeStack[nodeDepth] = currentNode;

        if(-1 == nodeKind) {
            persistState(true);
        }
        currentNode = next;
        setState(nodeKind);
        nodeDepth++;
    }

    private static void popNode() {
        // At depth 0 there is nothing to pop and the call does nothing.
        if(nodeDepth > 0) {
            nodeDepth--;
            currentNode = nodeStack[nodeDepth];
            confirmEnabled = true;

            // The node's kind is reapplied so that the state matches the node being returned to.
            int i = menuNodes[currentNode][0];
            setState(i);
        }
    }

    private static boolean updateSelection(int i, int j, int rightKey, int leftKey, boolean flag) {
        // Key slot 5 or 13 confirms only while confirmEnabled is set, and the selection is then
        // left unchanged.
        if(confirmEnabled && (keyDown[5] < 0 || keyDown[13] < 0)) {
            return true;
        }
        // rightKey moves the selection down. From 0 it wraps to j - 1 only when flag is set,
        // otherwise it stays at 0. Either key marks redrawFlags even when nothing moved.
        if(keyDown[rightKey] < 0) {
            if(selections[i] == 0) {
                if(flag) {
                    selections[i] = j - 1;
                }
            } else {
                selections[i] = selections[i] - 1;
            }
            redrawFlags[i] = true;
        }
        if(keyDown[leftKey] < 0) {
            // leftKey moves the selection up, wrapping from j - 1 to 0 only when flag is set. For
            // example, with j = 2 and selection 1 it becomes 0.
            if(selections[i] == j - 1) {
                if(flag) {
                    selections[i] = 0;
                }
            } else {
                selections[i] = selections[i] + 1;
            }
            redrawFlags[i] = true;
        }
        return false;
    }

    // return confirm if action is chosen, if not, check whether cancel is pressed
    private static boolean updateSelectionOrBack(int i, int j, int rightKey, int leftKey) {

        if(updateSelection(i, j, rightKey, leftKey, true)) {
            advanceNode(0);
            return true;
        }
        // Key slot 14 goes back one node but still returns false; only a confirm returns true.
        if(keyDown[14] < 0) {
            popNode();
        }
        return false;
    }

    private static void drawButtons() {
        // Column 2 is drawn at the left edge and column 1 at the right.
        drawSoftKey(menuNodes[currentNode][2], false);
        drawSoftKey(menuNodes[currentNode][1], true);
    }

    private static void drawSoftKey(int i, boolean flag) {
        // Id 10 means no soft key; ids other than 91 and 93 also draw nothing. Id 91 uses icon
        // frame 21 and id 93 uses frame 20, at x 166 or 167 on the right and x 0 on the left.
        if(i == 10)
            return;
        if(flag) {
            switch(i) {
                case 91:
                    menuSprites[0].drawFrame(graphics, 21, 166, 197, 0);
                    return;

                case 93:
                    menuSprites[0].drawFrame(graphics, 20, 167, 195, 0);
                    return;
            }
        } else {
            switch(i) {
                case 91:
                    menuSprites[0].drawFrame(graphics, 21, 0, 197, 0);
                    return;

                case 93:
                    menuSprites[0].drawFrame(graphics, 20, 0, 195, 0);
                    return;
            }
        }
    }

    private static void drawBackdrop() {
        // The full 176 x 206 screen is cleared to black before fadeImage is drawn over it.
        graphics.setColor(0);
        fillClippedRect(0, 0, SCR_W, SCR_H);

        graphics.drawImage(fadeImage, 0, 0, 0);
    }

    private static void setSelector(int i, int j) {
        selectorX = i;

        selectorY = j;
    }

    private static void setSelectorTarget(int i, int j) {
        selectorTargetX = i;

        selectorTargetY = j;
    }

    private static boolean animateSelector() {
        boolean flag = false;
        if(selectorX != selectorTargetX) {
            // Each axis closes clamp(deltaMs * 7, 0, 4096) / 4096 of the remaining gap, then moves
            // one more pixel so that small gaps, which the shift rounds to zero, still close. For
            // example, deltaMs 50 from 0 toward 100 gives 8, then 9.
            selectorX += Math.min(Math.max(deltaMs * 7, 0), 4096) * (selectorTargetX - selectorX) >> 12;
            if(selectorX > selectorTargetX)
                selectorX--;
            else if(selectorX < selectorTargetX)
                selectorX++;
            flag = true;
        }
        if(selectorY != selectorTargetY) {
            selectorY += Math.min(Math.max(deltaMs * 7, 0), 4096) * (selectorTargetY - selectorY) >> 12;
            if(selectorY > selectorTargetY)
                selectorY--;
            else if(selectorY < selectorTargetY)
                selectorY++;
            flag = true;
        }
        // Returns true while either axis is still moving.
        return flag;
    }

    private static boolean toggleOption(int i) throws Exception {
        boolean flag = false;
        if(i == 0) {
            // Option 0 toggles MathUtil's sound setting between 0 and 1, and option 1 flips
            // metricUnits. Both act only when key slot 3, 4, 5 or 13 is pressed and then return
            // true.
            if(keyDown[3] >= 0 && keyDown[4] >= 0 && keyDown[5] >= 0 && keyDown[13] >= 0)
                return flag;
            MathUtil.setSoundSetting((MathUtil.soundSetting + 1) % 2);
        } else if(i == 1) {
            if(keyDown[3] >= 0 && keyDown[4] >= 0 && keyDown[5] >= 0 && keyDown[13] >= 0)
                return flag;
            metricUnits = !metricUnits;
        } else {
            return flag;
        }
        flag = true;
        return flag;
    }

    private static void pushGraphics() {
        // There is one save slot, so each pushGraphics must be matched by popGraphics before the
        // next push, or the saved screen context is lost.
        savedGraphics = graphics;

        graphics = bufferGraphics;
    }

    private static void popGraphics() {
        graphics = savedGraphics;

        savedGraphics = null;
    }

    private static void drawOverlay() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static void initShuffle(int i) {
        // Fills recentScores[0..i-1] with 0, 30, 60 and so on in random order, with 0 at scoreA,
        // so i must be 1 to 10.
        scoreB = i;
        MathUtil.randomInt(0, 2);
        scoreA = MathUtil.randomInt(0, i);
        for(int j = 0; j < i; j++)
            recentScores[j] = -1;

        recentScores[scoreA] = 0;
        for(int k = 1; k < i; k++) {
            int l = MathUtil.randomInt(0, i);
            // Linear probing from a random slot finds the next free one. For example, i = 3 and
            // scoreA = 1 give [-1, 0, -1], then [-1, 0, 30], then [60, 0, 30].
            while(recentScores[l] >= 0)
                l = (l + 1) % i;
            recentScores[l] = 30 * k;
        }
    }

    private static void tickBlink() {
        // Phase -1 counts blinkTimer down by frame time and switches to phase 0 at zero or below.
        // After that, every call resets the timer to 16000 and advances the phase.
        if(blinkPhase == -1) {
            blinkTimer -= deltaMs;
            if(blinkTimer > 0) {
                return;
            }
            blinkPhase = 0;
            return;
        } else {
            blinkTimer = 16000;
            blinkPhase++;
            return;
        }
    }

    private static void drawCursor(int i, int j) {
        // Frames 14 and 15 alternate with frame parity.
        menuSprites[0].drawFrame(graphics, 14 + frameCount % 2, i, j, 0);
    }

    private static void drawLabel(int i, int j, boolean flag, int k) {
        int l = 0;
        // Without flag, group 0 is drawn. With flag, an even k uses group 1 and an odd k uses
        // group 2 shifted 8 pixels left. The frame cycles through the group with frameCount.
        if(flag) {
            if((k & 1) == 0) {
                l = 1;
            } else {
                l = 2;
                i -= 8;
            }
        }

        int i1 = menuSprites[0].groupSize(l);
        menuSprites[0].drawGroupEntry(graphics, l, frameCount % i1, i, j, 0, 0, 0);
    }

    private static void drawLabelAt(int i, int j, boolean flag, int k) {
        // Offsets the label by (-7, -6) so that it is placed around the given point.
        drawLabel(i - 7, j - 6, flag, k);
    }

    private static boolean updateYesNo(int i) {
        // On the first call, the static page (title and two options 14 pixels apart at y 143 and
        // 157) is drawn once into the back buffer, and the cursor snaps to the first option. Later
        // calls only copy that buffer.
        if(needsSetup) {
            selections[i] = 0;
            needsSetup = false;
            pushGraphics();
            setClipRect(0, 0, SCR_W, SCR_H);
            setSelector(80, 143 + selections[i] * 14);
            drawBackdrop();
            drawTextById(88, 0, 88, 100, 3);
            drawTextById(86, 0, 80, 143, 6);
            drawTextById(87, 0, 80, 157, 6);
            drawSoftKey(91, false);
            drawSoftKey(93, true);
            popGraphics();
            setClipRect(0, 0, SCR_W, SCR_H);
        }
        // The target is 2 pixels below the selected option's row, so the cursor eases there over
        // the next frames.
        setSelectorTarget(80, 143 + selections[i] * 14 + 2);
        animateSelector();
        drawOverlay();
        drawLabelAt(selectorX, selectorY, true, 0);
        // Key slot 14 cancels, resetting the selection to 0 and returning true, the same result as
        // a confirm.
        if(keyDown[14] < 0) {
            selections[i] = 0;
            return true;
        }
        // Two options, with key slot 1 moving down and slot 2 moving up, both wrapping.
        return updateSelection(i, 2, 1, 2, true);
    }

    /*
     * Runs the menus, loading screens, race and dialogs of a racing game as one frame-driven state
     * machine on a MIDP Canvas. runStateMachine switches on currentState. Each screen draws itself,
     * reads the keyDown array, and moves on through setState or setStateThen. Long loads are spread
     * over several frames with a per-screen step counter kept in screenStep. All state sits in
     * static fields shared between screens: selections holds the selected menu entries, choices the
     * chosen car, level and stage, and coins, newUnlocks, bestScores and bestRanks the progress
     * that persistState writes out. When a race is paused, the race screen is saved in pausedState
     * and state 30 returns to it.
     */

    /**
   * Main state machine: runs one frame of the screen selected by {@code currentState}.
   * During a race ({@code currentState >= 35}) a hidden canvas or the pause key opens the pause
   * menu.
   */
  private void runStateMachine() throws Exception {

    // Frame duration derived from the tick count, for example 5 ticks give 20; the race intro
    // overrides it with a fixed 500.
    deltaMs = frameMs << 2;

    // A hidden canvas or key 13 during a race stores the race screen in pausedState and opens the
    // pause menu; keys are cleared so the pausing press is not read again by that menu.
    if (currentState >= 35 && (justShown || keyDown[13] < 0)) {
      pausedState = currentState;
      setState(31);
      clearKeyStates();
    }

    switch (currentState) {

      case 0:
        // Exit runs over three frames: the first blanks the screen and stops sound, the second
        // saves, and the third moves to state -1.
        if (screenStep == 0) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, SCR_W, SCR_H);
          MathUtil.stopSound();
          screenStep++;
          return;
        }
        if (screenStep == 1) {
          persistState(true);
          screenStep++;
          return;
        }
        setState(-1);
        return;

      /* Reset the saved progress. */
      case 1: {
        // Progress reset: every stage score and best rank, the win mask, the queued messages and
        // the coins are zeroed, and the chosen level goes back to the first before the save.
        for (int i = 0; i < bestScores.length; i++) {
          bestScores[i] = 0;
          bestRanks[i] = 0;
        }
        newUnlocks = 0;
        pendingMessages = 0;
        coins = 0;
        choices[1] = 0;

        persistState(true);

        popNode();
        popNode();
        return;
      }

      case 2: {
        // Every resource load in this file is bracketed by openPack and closePack.
        MathUtil.openPack("/3");
        titleImage = MathUtil.loadImage(3);
        MathUtil.closePack();

        setClipRect(0, 0, SCR_W, SCR_H);
        graphics.setColor(0);
        fillClippedRect(0, 0, SCR_W, SCR_H);

        // Anchor 3 is HCENTER|VCENTER in MIDP, so the logo is centred on 88,103, the middle of the
        // 176 by 206 area.
        graphics.drawImage(titleImage, 88, 103, 3);
        // Start of the logo display, which step 5 of state 3 measures against 3000.
        logoTime = frameNow;
        setState(3);
        return;
      }

      /* Load the menu resources step by step while the logo is shown. */
      case 3:
        // The first pass only clears needsSetup; the next one moves screenStep from 0 to 1. Steps
        // 1 to 4 then each load one resource per frame: text tables, the background block with a
        // back buffer, and the first font.
        if (screenStep != 0 && !needsSetup) {

          if (screenStep == 1) {
            initTables();
            persistState(false);
            sumScores();

            MathUtil.openPack("/1");
            MathUtil.loadData(0, -1, -1);
            loadCharTables();
            MathUtil.closePack();

            screenStep++;
            return;
          }

          if (screenStep == 2) {
            MathUtil.openPack("/4");
            MathUtil.loadBlock(2);
            MathUtil.closePack();

            bufferImage = Image.createImage(SCR_W, SCR_H);
            bufferGraphics = bufferImage.getGraphics();

            screenStep++;
            return;
          }

          if (screenStep == 3) {
            MathUtil.openPack("/5");
            loadFont(0, 0);
            fonts[0].cacheImages(0, 0, -1, -1);
            MathUtil.closePack();

            screenStep++;
            return;
          }

          if (screenStep == 4) {
            screenStep++;
            return;
          }

          // Step 5 waits until the logo has been shown for over 3000 units of frameNow. Until then
          // control falls to the break and the logo stays on screen.
          if (screenStep == 5 && frameNow - logoTime > 3000L) {
            screenAnimCounter = 0;

            int dir;

            if (screenAnimCounter == -1) {
              screenAnimCounter = 0;
              dir = 8;
            } else {
              // Caption that drawProgressBar prints on the loading screen.
              captionText = MathUtil.getText(4 + screenAnimCounter);
              dir = 9;
            }

            setStateThen(dir, 11);

            titleImage = null;
            return;
          }
          break;
        }

        if (needsSetup) {
          needsSetup = false;
          return;
        }
        screenStep++;
        return;

      case 6: {
        // First frame only: portalOpen marks the dialog as started, portalUnvisited is cleared,
        // progress is saved, and AppConfig gets the caption text.
        if (!portalOpen) {
          portalUnvisited = false;
          portalOpen = true;

          persistState(true);
          setStateThen(10, 6);

          AppConfig.setText(new String(captionText));
        }

        int t;

        // Pressed keys map to a command code for AppConfig.update; the first match in this order
        // wins, and 0 is passed when nothing is pressed.
        if (keyDown[1] < 0) {
          t = 21;
        } else if (keyDown[2] < 0) {
          t = 32;
        } else if (keyDown[3] < 0) {
          t = 23;
        } else if (keyDown[4] < 0) {
          t = 24;
        } else if (keyDown[5] < 0 || keyDown[13] < 0) {
          t = 25;
        } else if (keyDown[14] < 0) {
          t = 26;
        } else {
          t = 0;
        }

        boolean finished = AppConfig.update(t);
        AppConfig.paint(graphics);

        // When AppConfig reports completion, the same background block, back buffer and font that
        // state 3 loads are loaded again before the menu flow continues.
        if (finished) {
          portalOpen = false;

          MathUtil.openPack("/4");
          MathUtil.loadBlock(2);
          MathUtil.closePack();

          bufferImage = Image.createImage(SCR_W, SCR_H);
          bufferGraphics = bufferImage.getGraphics();

          MathUtil.openPack("/5");
          loadFont(0, 0);
          fonts[0].cacheImages(0, 0, -1, -1);
          MathUtil.closePack();

          setStateThen(9, 13);
        }
        break;
      }

      /* Loading screen with progress bar. */
      case 9:
        if (needsSetup) {
          setClipRect(0, 0, SCR_W, SCR_H);
          graphics.setColor(0);
          fillClippedRect(0, 0, SCR_W, SCR_H);

          needsSetup = false;
        }

        // The bar shows step screenStep out of 26; for example, step 13 fills 13*176/26 = 88
        // pixels.
        drawProgressBar(180, screenStep, 26);

        // loadMenuStep receives the step number; a true result ends loading, so keys are cleared,
        // enterNextState runs and needsSetup is set for the next screen's setup.
        if (loadMenuStep(screenStep)) {
          clearKeyStates();
          enterNextState();
          needsSetup = true;
          return;
        }

        screenStep++;
        return;

      case 10:
        enterNextState();
        releaseMenuAssets();
        return;

      case 11: {
        if (needsSetup) {
          // On first entry the selection starts at 0, and setSelector places the marker at once
          // instead of animating it.
          if (firstStateFrame) {
            selections[0] = 0;
          }
          setSelector(75, 103 + selections[0] * 15 + 2);
        }

        setClipRect(0, 0, SCR_W, SCR_H);
        graphics.setColor(0);
        fillClippedRect(0, 0, SCR_W, SCR_H);

        fonts[0].paletteIndex = 0;
        drawTextById(89, 0, 88, 73, 3);

        drawSoftKey(91, false);
        drawSoftKey(11, true);

        // Two entries at y 103 and 118; the selected one sets the marker target 13 pixels left of
        // the text centre, and animateSelector moves the marker there.
        for (int i = 0; i < 2; i++) {
          drawTextById(86 + i, 0, 88, 103 + i * 15, 3);
          if (i == selections[0]) {
            setSelectorTarget(75, 103 + i * 15 + 2);
          }
        }

        animateSelector();
        drawLabelAt(selectorX, selectorY, true, 0);

        needsSetup = false;
        redrawFlags[0] = false;

        // The confirmed index becomes the sound setting before the title screen opens.
        if (updateSelection(0, 2, 1, 2, true)) {
          MathUtil.setSoundSetting(selections[0]);
          setState(12);
          return;
        }
        break;
      }

      /* Title screen; a key press darkens the picture and opens the main menu. */
      case 12:
        if (screenStep == 0) {
          if (menuMusicPending) {
            MathUtil.playSound(0, 1);
            menuMusicPending = false;
          }

          setClipRect(0, 0, SCR_W, SCR_H);
          graphics.drawImage(bufferImage, 0, 0, 0);

          // Blink: the prompt shows while the low 9 bits of elapsedTime are at most 255, that is,
          // during the first half of every 512-unit period.
          if ((elapsedTime & 0x1ffL) <= 255L) {
            drawTextById(0, 0, 88, 191, 33);
          }
          drawTextById(1, 0, 88, 201, 33);

          // Any held key starts the second phase with menuTimer at 4000 and darkens fadeImage with
          // a checkerboard.
          if (anyKeyReleased()) {
            menuTimer = 4000;
            screenStep++;

            Graphics fadeGraphics = fadeImage.getGraphics();
            fadeGraphics.setColor(0);

            // Black checkerboard over the fade image
            for (int y = 0; y < SCR_H; y++) {
              // x starts at y%2, so the filled pixels are those where x and y have the same
              // parity. That is half of all pixels, shifted by one on each row.
              for (int x = y % 2; x < SCR_W; x += 2) {
                fadeGraphics.fillRect(x, y, 1, 1);
              }
            }
          }
          break;
        }

        // In the second phase, menuTimer is 4000 on the first pass and then set to 0, so the main
        // menu opens one frame later.
        if (menuTimer <= 0) {
          setState(13);
        }
        menuTimer = 0;
        return;

      /* Main menu; two key sequences toggle the cheats. */
      case 13: {
        // A press matching the next key of the sequence advances it; any other held key restarts
        // it. Sequence 1 below works the same way.
        if (keyDown[cheatCodes[0][coinsCheatStep]] < 0) {
          coinsCheatStep++;
        } else if (anyKeyReleased()) {
          coinsCheatStep = 0;
        }

        // Completing sequence 0 toggles coinsCheat, which pins coins at 9999 on every frame while
        // it is on.
        if (coinsCheatStep == cheatCodes[0].length) {
          coinsCheatStep = 0;
          coinsCheat = !coinsCheat;
        }

        if (keyDown[cheatCodes[1][raceEndCheatStep]] < 0) {
          raceEndCheatStep++;
        } else if (anyKeyReleased()) {
          raceEndCheatStep = 0;
        }

        // Completing sequence 1 toggles raceEndKeys, which enables the two race-ending keys in
        // state 35.
        if (raceEndCheatStep == cheatCodes[1].length) {
          raceEndCheatStep = 0;
          raceEndKeys = !raceEndKeys;
        }

        if (coinsCheat) {
          coins = 9999;
        }

        // Top y of the menu list: 100, or 85 when the extra entry is shown.
        int coins1 = 100;

        if (AppConfig.extraMenuEnabled) {
          coins1 -= 15;
        }

        setClipRect(0, 0, SCR_W, SCR_H);

        drawOverlay();

        int len2 = mainMenuIds.length;

        fonts[0].paletteIndex = 0;

        if (!AppConfig.extraMenuEnabled) {
          len2--;
        }

        // Entry i sits at x 12+i*9 and y coins1+i*14, forming a diagonal. Only the selected entry
        // is drawn here, in palette 1 when its text id is 7, and its text size is kept in hitX
        // and hitY.
        for (int i = 0; i < len2; i++) {

          int bk = i;

          // Without the extra entry, the item at index 2 is skipped
          if (!AppConfig.extraMenuEnabled && i >= 2) {

            if (i == mainMenuIds.length - 1) {
              break;
            }

            bk++;
          }

          if (i == selections[0]) {

            fonts[0].paletteIndex = mainMenuIds[bk] == 7 ? 1 : 0;

            menuSprites[0].drawFrame(graphics, 13, 0, coins1 + i * 14 - 7, 0);

            drawTextById(mainMenuIds[bk], 0, 12 + i * 9, coins1 + i * 14, 6);

            hitX = PngSprite.textWidth;
            hitY = PngSprite.textHeight;
          }
        }

        // The marker sits at the selected entry, one pixel above its text line.
        setSelector(12 + selections[0] * 9, coins1 + selections[0] * 14 - 1);

        if (AppConfig.extraMenuEnabled && portalUnvisited) {
          setClipRect(0, 0, SCR_W, SCR_H);
          drawCursor(cursorX, cursorY);
        }

        if (keyDown[1] < 0 || keyDown[2] < 0) {
          needsSetup = true;
        }

        if (updateSelection(0, len2, 1, 2, true)) {

          int id = selections[0];

          // The same index shift applies to the confirmed choice, so advanceNode receives the
          // mainMenuIds position, not the list position.
          if (!AppConfig.extraMenuEnabled && id >= 2) {
            id++;
          }

          advanceNode(id);
          return;
        }
        break;
      }

      case 14:
        if (updateYesNo(1)) {
          advanceNode(selections[1]);
          return;
        }
        break;

      case 16: {
        // The static panel is repainted on entry, or when the previous frame's toggleOption
        // reported a changed value through redrawFlags[0].
        if (needsSetup || redrawFlags[0]) {

          if (needsSetup && firstStateFrame) {
            selections[0] = 0;
            setSelector(48, 125 + selections[0] * 14);
          }

          itemCount = (byte) optionsMenuIds.length;

          pushGraphics();

          setClipRect(0, 0, SCR_W, SCR_H);
          drawBackdrop();

          fonts[0].paletteIndex = 0;

          drawTextById(4, 0, 73, 90, 6);

          drawButtons();

          popGraphics();

          needsSetup = false;
          redrawFlags[0] = false;
        }

        setSelectorTarget(48, 125 + selections[0] * 14);
        animateSelector();
        drawOverlay();

        menuSprites[0].drawComposite(graphics, 14, 0, selectorY - 7, 0, 0, 0);

        for (int i = 0; i < itemCount; i++) {

          int shop = -1;

          // Entries 0 and 1 show a value after their label: text 13 or 12 from
          // MathUtil.soundSetting, and text 46 or 47 from metricUnits.
          if (i == 0) {
            shop = MathUtil.soundSetting == 0 ? 13 : 12;
          } else if (i == 1) {
            shop = metricUnits ? 46 : 47;
          }

          if (i < 2) {
            byte[] buffer = MathUtil.getText(optionsMenuIds[i]);
            fonts[0].layoutText(buffer, 0, buffer.length);
            int len1 = PngSprite.textWidth;

            byte[] valueText = MathUtil.getText(shop);
            fonts[0].layoutText(valueText, 0, valueText.length);
            int len2 = PngSprite.textWidth;

            // Label and value are centred as one string: the label starts at (176-len1-len2)/2 and
            // the value starts len1 further on. For example, len1 60 and len2 20 give 48 and 108.
            drawTextById(optionsMenuIds[i], 0, SCR_W - len1 - len2 >> 1, 125 + i * 14, 6);
            drawBytes(MathUtil.getText(shop), 0, SCR_W + len1 - len2 >> 1, 125 + i * 14, 6);
          } else {
            drawTextById(optionsMenuIds[i], 0, 88, 125 + i * 14, 3);
          }
        }

        // Only entries 2 and 3 respond to confirm; entries 0 and 1 change through toggleOption
        // below.
        if (updateSelection(0, itemCount, 1, 2, true)) {
          if (selections[0] == 2) {
            advanceNode(0);
          } else if (selections[0] == 3) {
            setState(7);
          }
        }

        redrawFlags[0] = toggleOption(selections[0]);

        // After the sound entry changes, all sound stops when the setting is 0; otherwise track 6
        // plays as feedback.
        if (redrawFlags[0] && selections[0] == 0) {
          if (MathUtil.soundSetting == 0) {
            MathUtil.stopSound();
          } else {
            MathUtil.playSound(6, 1);
          }
        }

        if (keyDown[14] < 0) {
          popNode();
          return;
        }
        break;
      }

      case 17: {
        if (needsSetup) {
          if (firstStateFrame) {
            selections[0] = 0;
          }

          redrawFlags[0] = true;
          needsSetup = false;

          setClipRect(0, 0, SCR_W, SCR_H);
        }

        if (redrawFlags[0]) {

          pushGraphics();
          setClipRect(0, 0, SCR_W, SCR_H);

          drawBackdrop();

          graphics.setColor(0);

          fonts[0].paletteIndex = 1;
          drawTextById(5, 0, 2, 1, 20);

          fonts[0].paletteIndex = 0;

          drawButtons();

          // The page text is wrapped to 96 pixels and centred on 88,103.
          drawBytesShadow(wrapLines(MathUtil.getText(helpPageIds[selections[0]]), 0, 96), 0, 88, 103, 3);

          popGraphics();

          redrawFlags[0] = false;
        }

        drawOverlay();

        tickBlink();

        // An arrow is drawn only when there is a page in that direction.
        if (selections[0] != 0) {
          drawLabel(13, 102, true, 1);
        }

        if (selections[0] != helpPageIds.length - 1) {
          drawLabel(167, 102, true, 0);
        }

        updateSelection(0, helpPageIds.length, 3, 4, false);

        if (keyDown[14] < 0) {
          popNode();
          return;
        }
        break;
      }

      /* Scrolling credits: a new text row is drawn into the buffer every 10 pixels. */
      case 18: {
        if (needsSetup) {

          setClipRect(0, 0, SCR_W, SCR_H);
          graphics.setColor(0);

          fillClippedRect(0, 0, SCR_W, SCR_H);

          fonts[0].paletteIndex = 1;
          drawTextById(6, 0, 2, 1, 20);

          fonts[0].paletteIndex = 0;

          drawButtons();

          if (firstStateFrame) {

            // Credits start at text 105 with a cleared buffer. creditsRow is -1, so relY starts at
            // 2, and the first row is drawn when relY crosses 10.
            creditsTextId = 105;
            creditsPos = 0;

            creditsText = MathUtil.getText(creditsTextId);
            creditsRow = -1;

            pushGraphics();
            setClipRect(0, 0, SCR_W, SCR_H);
            graphics.setColor(0);

            fillClippedRect(0, 0, SCR_W, SCR_H);

            popGraphics();
          }

          needsSetup = false;
        }

        // The credits scroll 3 pixels per frame around a 180-row ring in bufferImage. A row is
        // filled when relY enters a new 10-pixel band; for example, creditsRow 8 gives relY 11 and
        // dY 1, while 8/10 is 0, so the band at y 10 is cleared and drawn.
        int relY = (creditsRow + 3) % 180;
        int dY = relY / 10;

        if (creditsRow / 10 != dY) {

          // When the current text is used up, the next id is loaded, up to 157. Id 106 gets
          // appVersion appended, with "0.0.0" used when it is null or empty.
          if (creditsPos >= creditsText.length) {

            creditsTextId++;

            if (creditsTextId <= 157) {

              creditsText = null;

              byte[] lineText = MathUtil.getText(creditsTextId);

              if (creditsTextId == 106) {
                if (appVersion == null || appVersion.length() == 0) {
                  appVersion = "0.0.0";
                }
                lineText = concat(lineText, appVersion.getBytes());
              }

              creditsText = lineText;

              creditsPos = 0;
            }
          }

          pushGraphics();
          int len = dY * 10;

          fillClippedRect(0, len, SCR_W, 10);

          if (creditsTextId <= 157) {

            int pos;

            // Leading spaces are skipped so that a wrapped line never starts with a blank.
            for (pos = creditsPos; pos < creditsText.length && creditsText[pos] == 32; pos++) {
            }

            // wrapText returns the end index of the text that fits in 156 pixels. clipStart and
            // clipEnd limit drawBytes to that span and are reset to -1 afterwards so later text
            // draws are unaffected.
            creditsPos = wrapText(creditsText, 0, pos, 156);
            PngSprite.clipStart = pos;
            PngSprite.clipEnd = creditsPos;

            drawBytes(creditsText, 0, 88, len, 17);
            PngSprite.clipStart = -1;
            PngSprite.clipEnd = -1;
          }

          popGraphics();
        }

        tickBlink();

        creditsRow = relY;

        // The ring is shown as two slices, oldest rows on top. For example, at relY 50, buffer
        // rows 60 to 180 appear at screen y 20 to 140, and rows 0 to 50 appear at 140 to 190.
        if (relY < 170) {
          setClipRect(0, 20, SCR_W, 170 - relY);
          graphics.drawImage(bufferImage, 0, 20 - relY - 10, 0);
        }

        int min = Math.min(relY, 170);
        setClipRect(0, 190 - min, SCR_W, min);
        graphics.drawImage(bufferImage, 0, 190 - relY, 0);

        // The credits end on key 14 or once creditsTextId exceeds 176.
        if (creditsTextId <= 176 && keyDown[14] >= 0) {
          break;
        }

        popNode();
        return;
      }

      /* Level select map. */
      case 19: {
        // The target is the level's map point moved down 20; the pointer animates toward it each
        // frame.
        int targetX = levelInfo[selections[0]][4] + 0;
        int targetY = levelInfo[selections[0]][5] + 20;

        setSelectorTarget(targetX, targetY);
        animateSelector();
        drawOverlay();

        graphics.setColor(levelInfo[selections[0]][2]);
        graphics.fillRect(0, 99, SCR_W, 9);

        fonts[0].paletteIndex = 0;
        drawTextById(levelInfo[selections[0]][1], 0, 88, 100, 17);

        menuSprites[0].drawComposite(graphics, 5 + selections[0], 88, 114, 0, 0, 0);

        graphics.setColor(65280);
        // Crosshair lines through the pointer, spanning the map area.
        graphics.drawLine(selectorX, 22, selectorX, 81);
        graphics.drawLine(2, selectorY, 173, selectorY);

        // The lock icon and price, or the open icon, appear only once the pointer has reached the
        // target.
        if (selectorX == targetX && selectorY == targetY) {
          int price = stageInfo[selections[0]][0][2];
          if (coins < price) {
            menuSprites[0].drawComposite(graphics, 15, targetX, targetY, 0, 0, 0);
            drawTextById(42, 0, 10, 88, 20);
            drawNumber(price, -1, 0, 0, 97, 88, 20);
          } else {
            menuSprites[0].drawComposite(graphics, 16, targetX, targetY, 0, 0, 0);
          }
        }

        for (int level = 0; level < 3; level++) {
          // A level gets a blinking star when its stage 0 is newly unlocked (bit level*4) and the
          // level is affordable; level 2's star is raised 3 pixels.
          if ((newUnlocks & 1 << level * 4) > 0 && coins >= stageInfo[level][0][2]) {
            if (level == 2) {
              menuSprites[0].drawFrame(graphics, 14 + (frameCount >>> 1) % 2, levelInfo[level][4] + 0 + 5, levelInfo[level][5] + 20 - 3, 0);
            } else {
              menuSprites[0].drawFrame(graphics, 14 + (frameCount >>> 1) % 2, levelInfo[level][4] + 0 + 5, levelInfo[level][5] + 20, 0);
            }
          }
        }

        drawLabel(63, 116, true, 1);
        drawLabel(115, 116, true, 0);

        // Records whether the selected level's price is covered by coins.
        confirmEnabled = coins >= stageInfo[selections[0]][0][2];

        // Show queued unlock messages one nibble at a time
        if (pendingMessages != 0) {
          graphics.setColor(9224868);
          graphics.fillRect(0, 28, SCR_W, 48);
          graphics.setColor(684595);
          graphics.fillRect(0, 29, SCR_W, 46);

          // A message stays until frameCount reaches 20 or a key is held. For example, 0x110 shows
          // text 79, is then cleared to 0x100 and shows text 80, and is then cleared to 0; each
          // clearing is saved.
          if (frameCount != 20 && !anyKeyReleased()) {
            int textId = (pendingMessages & 0xf) != 0 ? 78
                : (pendingMessages & 0xf0) != 0 ? 79
                : (pendingMessages & 0xf00) != 0 ? 80 : 81;
            drawBytesShadow(wrapLines(MathUtil.getText(textId), 0, 166), 0, 88, 52, 3);
            return;
          }

          pendingMessages = (pendingMessages & 0xf) != 0 ? pendingMessages & ~0xf
              : (pendingMessages & 0xf0) != 0 ? pendingMessages & ~0xff
              : (pendingMessages & 0xf00) != 0 ? pendingMessages & ~0xfff : 0;
          persistState(true);
          frameCount = 0;
          return;
        }

        // The selection is captured before updateSelectionOrBack, which may move selections[0];
        // confirming a different level resets the stage to 0.
        int selected = selections[0];

        if (updateSelectionOrBack(0, levelCount, 3, 4) && selected != choices[1]) {
          choices[1] = (byte) selected;
          choices[2] = 0;
          return;
        }
        break;
      }

      /* Stage select within the chosen level. */
      case 20: {
        drawOverlay();

        for (int i = 0; i < 4; i++) {
          // A stage is locked when its price in field [2] exceeds coins; locked stages use palette
          // 1 and get a lock icon.
          boolean m0 = coins < stageInfo[choices[1]][i][2];

          menuSprites[2].paletteIndex = m0 ? 1 : 0;
          // 8 + i*28*176/128 spreads a 28-pixel step across the 176-pixel width; for example, i=1
          // gives 46 and i=3 gives 123.
          menuSprites[2].drawFrame(graphics, i, 8 + i * 28 * SCR_W / 128, 26, 0);

          if (m0) {
            menuSprites[0].drawComposite(graphics, 15, 8 + i * 28 * SCR_W / 128 + 5, 26, 0, 0, 0);
          }
        }

        fonts[0].paletteIndex = 0;

        menuSprites[0].drawComposite(graphics, 10 + frameCount % 2, selections[0] * 28 * SCR_W / 128 + 8, 26, 0, 0, 0);

        drawTextById(selections[0] + 24, 0, 8, 61, 20);

        drawTextById(14 + choices[1], 0, 8, 73, 20);
        drawNumber(stageInfo[choices[1]][selections[0]][3], 48, 0, 0, 8, 83, 20);

        drawTextById(28 + choices[1], 0, 8, 93, 20);
        drawTextById(37, 0, 8, 102, 20);
        // The best score is read from slot level*4+stage.
        drawNumber(bestScores[choices[1] * 4 + selections[0]], -1, 0, 0, 50, 103, 20);

        for (int i = 0; i < 4; i++) {
          // Stars mark newly unlocked stages, bit level*4+i of newUnlocks.
          if ((newUnlocks & 1 << choices[1] * 4 + i) > 0) {
            menuSprites[0].drawFrame(graphics, 14 + (frameCount >>> 1) % 2, i * 28 * SCR_W / 128 + 8 + 13, 29, 0);
          }
        }

        int price;

        // A grey panel with the price replaces the details while the stage costs more than coins.
        confirmEnabled = (price = stageInfo[choices[1]][selections[0]][2]) <= coins;

        if (!confirmEnabled) {
          graphics.setColor(4145470);
          graphics.fillRect(0, 71, SCR_W, 41);

          drawTextById(42, 0, 45, 80, 17);
          drawNumber(price, -1, 0, 0, 43, 101, 20);
        }

        // The confirmed stage is stored in choices[2].
        if (updateSelection(screenStep, 4, 3, 4, true)) {
          choices[2] = (byte) selections[0];
          advanceNode(0);
        }

        if (keyDown[14] < 0) {
          popNode();
          return;
        }
        break;
      }

      /* Car select. */
      case 21: {
        // m0 counts the cars before the selection and m5 the cars after it, out of 5; for example,
        // car 1 gives 1 and 3.
        int m0 = 0;
        int m5 = 0;

        for (int i = 0; i < selections[0]; i++) {
          m0++;
        }

        for (int i = selections[0] + 1; i < 5; i++) {
          m5++;
        }

        int id = selections[0];

        // Left or right moves only when a car exists in that direction.
        if (keyDown[3] < 0 && m0 > 0 || keyDown[4] < 0 && m5 > 0) {
          confirmEnabled = false;
          updateSelection(0, 5, 3, 4, false);
        }

        // First car shown in the strip of three at the bottom
        int j = 0;

        // The strip shows cars j to j+2: j is 0 for cars 0 and 1, 1 for car 2, and 2 for cars 3
        // and 4, so the selected car is always in view.
        if (selections[0] > 2) {
          j = 2;
        }

        if (m5 > 0 && selections[0] == 2) {
          j++;
        }

        drawOverlay();

        // An affordable car shows three stat bars, each 62 pixels per 10 points of carParams[0] to
        // [2]. A locked car gets a grey panel and palette 1.
        if (coins >= carParams[selections[0]][3]) {
          menuSprites[1].paletteIndex = 0;

          graphics.setColor(16711680);
          graphics.fillRect(79, 79, 62 * carParams[selections[0]][0] / 10, 2);
          graphics.fillRect(79, 86, 62 * carParams[selections[0]][1] / 10, 2);
          graphics.fillRect(79, 93, 62 * carParams[selections[0]][2] / 10, 2);

        } else {
          graphics.setColor(5789525);
          graphics.fillRect(7, 76, 154, 23);

          menuSprites[1].paletteIndex = 1;
        }

        menuSprites[1].drawFrame(graphics, selections[0] + 0, 47, 22, 0);

        menuSprites[1].paletteIndex = 0;
        menuSprites[1].drawFrame(graphics, selections[0] + 10, 9, 27, 0);

        graphics.setColor(5789525);
        graphics.fillRect(0, 102, SCR_W, 10);

        drawTextById(carInfo[selections[0]][1], 0, 88, 102, 17);

        if (coins < carParams[selections[0]][3]) {
          drawTextById(83, 0, 36, 45, 20);
          drawTextById(83, 0, 88, 45, 17);
          drawTextById(42, 0, 88, 75, 17);
          drawNumber(carParams[selections[0]][3], -1, 0, 0, 88, 85, 17);
        }

        for (int i = 0; i < 3; i++) {
          menuSprites[1].paletteIndex = coins >= carParams[i + j][3] ? 0 : 1;
          menuSprites[1].drawFrame(graphics, j + i + 5, 8 + i * 40 * SCR_W / 128, 118, 0);

          if (coins < carParams[i + j][3]) {
            menuSprites[0].drawComposite(graphics, 17, 13 + i * 40 * SCR_W / 128, 117, 0, 0, 0);
          }
        }

        if (selections[0] > 0) {
          drawLabel(20, 49, true, 1);
        }
        if (selections[0] < 4) {
          drawLabel(151, 49, true, 0);
        }

        for (int i = 0; i < 3; i++) {
          if ((newUnlocks & 1 << 12 + j + i) > 0) {
            menuSprites[0].drawFrame(graphics, 14 + frameCount % 2, i * 40 * SCR_W / 128 + 8 + 13, 126, 0);
          }
        }

        // Slot of the highlight in the strip: 0 for car 0, 2 for car 4, and otherwise the middle.
        // With the window above this lands on the selected car; for example, car 3 gives j 2 and
        // slot 1.
        int idx = 0;

        switch (id) {
          case 0:
            break;
          case 4:
            idx = 2;
            break;
          default:
            idx = 1;
            break;
        }

        menuSprites[0].drawComposite(graphics, 8 + frameCount % 2, idx * 40 * SCR_W / 128 + 8, 118, 0, 0, 0);

        confirmEnabled = coins >= carParams[selections[0]][3];

        // The confirmed car is stored in choices[0].
        if (updateSelectionOrBack(0, 1, 0, 0)) {
          choices[0] = (byte) selections[0];
          return;
        }
        break;
      }

      case 22:
        // The save happens one frame after entry. The next screen is the main menu after a quick
        // race (quickRace) and the map otherwise.
        if (needsSetup) {
          needsSetup = false;
          screenStep = 0;
        }

        if (screenStep == 1) {
          persistState(true);
          screenStep++;
          return;
        }

        if (screenStep == 2) {
          setState(quickRace ? 13 : 19);
          return;
        }

        screenStep++;
        return;

      case 23:
        drawOverlay();

        // Screen 23 waits more than 25 frames before a key can move on to screen 24, which leads
        // to screen 6.
        if (frameCount > 25) {
          if ((elapsedTime & 0x1ffL) <= 255L) {
            drawTextById(0, 0, 88, 191, 17);
          }

          if (anyKeyReleased()) {
            setState(24);
            return;
          }
        }
        break;

      case 24:
        drawOverlay();

        if ((elapsedTime & 0x1ffL) <= 255L) {
          drawTextById(0, 0, 88, 191, 17);
        }

        if (anyKeyReleased()) {
          setState(6);
          return;
        }
        break;

      /* Race results: stars depend on the best time. */
      case 25: {
        int len3 = 0;
        // Stars from penalty: under 5000 gives five, and each further band gives one fewer. For
        // example, 12000 gives 3, and 30000 or more gives 0; a lost race always gives 0.
        int stars = penalty < 5000 ? 5 : penalty < 10000 ? 4 : penalty < 15000 ? 3 : penalty < 20000 ? 2 : penalty < 30000 ? 1 : 0;

        if (!raceWon) {
          stars = 0;
        }

        drawSoftKey(11, true);
        drawSoftKey(12, false);

        setClipRect(0, 0, SCR_W, SCR_H);

        if (firstStateFrame) {

          itemCount = -1;
          screenStep = 0;

          redrawFlags[0] = true;

          counters[17] = 0;
          counters[16] = 0;

          // Counts how many thresholds mapPosition minus counters[14] exceeds. len3 is local and
          // computed only on first entry, so the len3 >= 10 test below can act only on that frame.
          for (len3 = 0; len3 < scoreThresholds.length - 1 && mapPosition - counters[14] > scoreThresholds[len3 + 1]; len3++) {
          }

          itemCount = -1;

          needsSetup = false;

          resetMenu(0);

          nextState = 13;
        }

        // Key 5, key 13 or a high count lists the positive counters 17 and 16 in tempBuffer and
        // moves to step 1.
        if (keyDown[5] < 0 || keyDown[13] < 0 || len3 >= 10) {

          itemCount = 0;

          if (counters[17] > 0) {
            tempBuffer[itemCount] = 17;
            itemCount++;
          }

          if (counters[16] > 0) {
            tempBuffer[itemCount] = 16;
            itemCount++;
          }

          screenStep = 1;

          redrawFlags[0] = true;
        }

        drawOverlay();

        setClipRect(0, 0, SCR_W, SCR_H);

        for (int i = 0; i < stars; i++) {
          int w = menuSprites[0].groupSize(0);

          // Stars are placed right to left at (128-10i)*176/128; for example, i=0 is at 176 and
          // i=1 at 162.
          menuSprites[0].drawGroupEntry(graphics, 0, frameCount % w, (110 - i * 10 + 18) * SCR_W / 128, 141, 0, 0, 0);
        }

        if ((elapsedTime & 0x1ffL) <= 255L) {
          drawTextById(0, 0, 88, 196, 17);
        }

        // Stays true only when every stage of every level has a nonzero best score.
        boolean deadFlag2 = true;

        for (int j = 0; j < levelCount; j++) {
          for (int m = 0; m < 4; m++) {
            if (bestScores[j * 4 + m] == 0) {
              deadFlag2 = false;
            }
          }
        }

        if (anyKeyReleased()) {

          MathUtil.stopSound();

          // The first full completion sets endingShown and saves it, so screen 23 opens only once.
          if (deadFlag2 && !endingShown) {
            endingShown = true;

            persistState(true);

            setState(23);
            return;
          }

          enterNextState();

          if (!quickRace) {
            advanceNode(1);
            return;
          }
        }
        break;
      }

      /* Quick race: pick a random unlocked level. */
      case 26: {
        quickRace = true;

        int i;

        // i counts levels from level 0 up to the first one whose price exceeds coins. The random
        // level is drawn from that prefix and always starts at stage 0.
        for (i = 0; i < levelCount && stageInfo[i][0][2] <= coins; i++) {
        }

        choices[1] = (byte) MathUtil.randomInt(0, i);
        choices[2] = 0;

        setState(27);
        return;
      }

      case 27:
        drawSoftKey(10, true);
        drawSoftKey(10, false);

        MathUtil.playSound(6, 1);

        // The race mode comes from field [0] of the stage data. Modes 1 and 2 read their goal from
        // field [6] of the same stage.
        gameMode = stageInfo[choices[1]][choices[2]][0];

        if (gameMode == 1 || gameMode == 2) {
          goalValue = stageInfo[choices[1]][choices[2]][6];
        }

        setStateThen(10, 28);
        return;

      /* Race loading screen. */
      case 28:
        drawOverlay();

        drawProgressBar(180, screenStep, 26);

        // loadRaceStep gets the step number; a false result ends loading. The intro then starts,
        // the car's stat [3] is kept, and the bonus values and all counters are zeroed.
        if (!loadRaceStep(screenStep++)) {
          setState(38);

          bonusLimit = player.stats[3];

          crashCount = 0;
          offRoadTime = 0;
          bumpCount = 0;

          for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
          }
        }
        break;

      case 29: {
        releaseRaceAssets();

        int idx;

        // Next screen after a race: results when won, the map when the race ended and it was not a
        // quick race, and the main menu otherwise.
        if (raceWon) {
          idx = 25;
        } else if (raceOver && !quickRace) {
          idx = 19;
        } else {
          idx = 13;
        }

        setStateThen(9, idx);
        // menuMusicPending makes the title screen start its music again.
        menuMusicPending = true;

        needsSetup = true;
        return;
      }

      case 30:
        // Resume returns to the saved race screen unless the canvas was hidden again, in which
        // case the pause menu stays.
        if (justShown) {
          setState(31);
          clearKeyStates();
          return;
        }
        setState(pausedState);
        clearKeyStates();
        return;

      /* Pause menu. */
      case 31: {
        if (needsSetup) {

          drawFrame();
          drawHud();

          if (stateChanged || firstStateFrame) {
            selections[0] = 0;
          }

          redrawFlags[0] = true;
          needsSetup = false;

          MathUtil.stopSound();
        }

        if (redrawFlags[0]) {

          setClipRect(0, 0, SCR_W, SCR_H);
          // Seven rows of 13 pixels from y 51; the selected row is filled with colorBackground and
          // outlined in black.
          drawDialogBox(7, 4473941, 15, 16);

          for (int i = 0; i < 7; i++) {

            if (i == selections[0]) {
              graphics.setColor(colorBackground);
              graphics.fillRect(15, 51 + 13 * i, 146, 13);
              graphics.setColor(0);
              graphics.drawRect(15, 51 + 13 * i, 145, 12);
            }

            int shop = -1;

            // Rows 2 and 3 append a value text: text 9 or 10 from the sound setting, and text 25
            // or 26 from metricUnits.
            if (i == 2) {
              shop = MathUtil.soundSetting == 0 ? 9 : 10;
            } else if (i == 3) {
              shop = metricUnits ? 25 : 26;
            }

            if (shop == -1) {
              drawTextById(pauseMenuIds[i], 0, 88, 51 + 13 * i + 3, 17);
            } else {
              drawBytes(concat(MathUtil.getText(pauseMenuIds[i]), MathUtil.getText(shop)), 0, 88, 51 + 13 * i + 3, 17);
            }
          }

          redrawFlags[0] = false;
        }

        // Row 2 toggles sound through toggleOption(0) and plays track 6 when sound is on. Row 3
        // always requests a redraw after its toggleOption call.
        if (selections[0] == 2) {

          redrawFlags[0] = toggleOption(0);

          if (redrawFlags[0] && MathUtil.soundSetting > 0) {
            MathUtil.playSound(6, 1);
          }
        }

        if (selections[0] == 3) {
          redrawFlags[0] = toggleOption(1);
          redrawFlags[0] = true;
        }

        if (updateSelection(0, pauseMenuIds.length, 1, 2, true)) {

          switch (selections[0]) {

            // Resume to the race screen saved in pausedState can restart music track pausedSound
            // when it is 1 or 2; any exception from playSound is swallowed so that resuming still
            // goes ahead.
            case 0:
              setState(30);

              if (pausedState >= 35 && (pausedSound == 1 || pausedSound == 2)) {
                try {
                  MathUtil.playSound(pausedSound, 1);
                } catch (Exception e) {
                }
              }
              break;

            case 1:
              setState(32);
              break;

            case 4:
              setState(34);
              break;

            case 5:
              setState(32);
              break;

            case 6:
              setState(32);
              break;

            default:
              break;
          }
        }

        if (keyDown[14] < 0) {
          setState(30);
          return;
        }
        break;
      }

      /* Yes/no confirmation for the pause menu entries. */
      case 32: {
        if (needsSetup) {

          drawFrame();
          drawHud();

          selections[1] = 0;

          redrawFlags[1] = true;
          needsSetup = false;
        }

        if (redrawFlags[1]) {

          setClipRect(0, 0, SCR_W, SCR_H);

          int posY = drawDialogBox(3, 4473941, 15, 16);

          posY += 6;

          drawTextById(11, 0, 88, posY + 1, 3);
          posY += 13;

          for (int i = 0; i < 2; i++) {

            if (i == selections[1]) {
              // The selected option row is filled with colorBackground behind its text.
              fillRow(posY - 6, i, colorBackground);
            }

            drawTextById(i == 0 ? 12 : 13, 0, 88, posY + 13 * i, 3);
          }

          redrawFlags[1] = false;
        }

        if (keyDown[14] < 0) {
          setState(31);
          return;
        }

        // Option 0 returns to the pause menu. Otherwise raceWon and raceOver are cleared, so pause
        // row 5 leaves through state 29 to the main menu, row 6 exits through state 0, and row 1
        // restarts the race intro after resetRace.
        if (updateSelection(1, 2, 1, 2, true)) {

          if (selections[1] == 0) {
            setState(31);
            return;
          }

          raceWon = false;
          raceOver = false;

          if (selections[0] == 5) {
            setState(29);
            return;
          }

          if (selections[0] == 6) {
            setState(0);
            return;
          }

          if (selections[0] == 1) {
            resetRace();
            setState(38);
            return;
          }
        }
        break;
      }

      /* Yes/no dialog after a lost race. */
      case 33: {
        if (needsSetup) {

          MathUtil.stopSound();

          drawFrame();
          drawHud();

          // The dialog opens with option 1 selected.
          selections[1] = 1;

          redrawFlags[1] = true;
          needsSetup = false;
        }

        if (redrawFlags[1]) {

          setClipRect(0, 0, SCR_W, SCR_H);

          int posY = drawDialogBox(3, 4473941, -1, 16);

          posY += 6;

          drawTextById(22, 0, 88, posY + 2, 3);

          posY += 13;

          for (int i = 0; i < 2; i++) {

            if (i == selections[1]) {
              fillRow(posY - 6, i, colorBackground);
            }

            drawTextById(i == 0 ? 12 : 13, 0, 88, posY + 13 * i, 3);
          }

          redrawFlags[1] = false;
        }

        if (updateSelection(1, 2, 1, 2, true)) {

          // Option 0 leaves through state 29; after a lost race, raceWon is false and raceOver
          // true, so that goes to the map unless the race was a quick race. Option 1 restarts the
          // race.
          if (selections[1] == 0) {

            setState(29);

            nodeDepth = 1;
            currentNode = nodeStack[nodeDepth];
            return;
          }

          resetRace();
          setState(38);
          return;
        }
        break;
      }

      /* Help text viewer. */
      case 34: {
        if (needsSetup) {

          if (firstStateFrame) {
            selections[1] = 0;
          }

          redrawFlags[1] = true;
          needsSetup = false;
        }

        if (redrawFlags[1]) {

          byte[] buffer = MathUtil.getText(17);

          // Line count is the number of newline bytes plus one; for example, 2 newlines give 3
          // lines, which size the panel. The text is centred at posY+13*lines/2.
          int lines = 1;

          for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 10) {
              lines++;
            }
          }

          drawFrame();

          needsSetup = true;
          drawHud();

          needsSetup = false;

          setClipRect(0, 0, SCR_W, SCR_H);

          int posY = drawDialogBox(lines, 4473941, 15, -1);

          drawBytesShadow(buffer, 0, 88, posY + 13 * lines / 2, 3);

          redrawFlags[1] = false;
        }

        if (keyDown[14] < 0) {

          // Key 14 steps back a page while selections[1] is above 0, and closes the help on page
          // 0.
          if (selections[1] > 0) {
            redrawFlags[1] = true;
            selections[1]--;
            return;
          }

          restorePreviousState();
          return;
        }
        break;
      }

      /* Race in progress. */
      case 35: {
        // Drawing is clipped to the play area from y 30 to 178.
        graphics.setClip(0, 30, SCR_W, 148);

        // Debug keys that end the race at once
        if (raceEndKeys) {
          // Key 11 finishes the race at once: a random rank in mode 0, rank 0 in mode 3, and in
          // mode 2 a distance of 99999 with forceFinish. Key 12 finishes with rank 4.
          if (keyDown[11] < 0) {
            player.lap = lastLap + 1;
            if (gameMode == 0) {
              playerRank = MathUtil.randomInt(0, 3);
            } else if (gameMode == 3) {
              playerRank = 0;
            } else if (gameMode == 2) {
              goalScore = 99999;
              forceFinish = true;
            }
          }
          if (keyDown[12] < 0) {
            player.lap = lastLap + 1;
            playerRank = 4;
          }
        }

        graphics.setColor(colorForeground);
        setFullClip();
        graphics.fillRect(0, 30, SCR_W, 148);

        // The race ends when the player passes lastLap laps, when mode 1's used time exceeds
        // goalValue*1000, or when forceFinish is set.
        raceOver = player.lap > lastLap;
        raceOver |= gameMode == 1 && accumMs + lapTimes[player.lap] > goalValue * 1000;
        raceOver |= forceFinish;

        if (!raceOver) {
          // The lap time stops once the race ends, so the results see the final time.
          lapTimes[player.lap] += frameMs;
        }

        if (cameraPullback > 0) {
          // The pull-back decays by 200*deltaMs>>12 per frame and is clamped at 0; for example,
          // deltaMs 40 removes 1, while deltaMs 20 removes 0.
          cameraPullback -= 200 * deltaMs >> 12;
          if (cameraPullback < 0) {
            cameraPullback = 0;
          }
        }

        updatePhysics(deltaMs);
        updateNeedle(deltaMs);

        if (justBumped) {
          justBumped = false;
        }

        drawFrame();

        // Blend the camera towards the values of the current view
        if (slipstreamGauge > 0) {
          // Linear blend over 6000 units: target 280, offset 880 and timer 3000 give
          // 280+600*3000/6000 = 580, and the timer reaching 0 lands exactly on the target.
          slipstreamGauge -= deltaMs;
          if (slipstreamGauge < 0) {
            slipstreamGauge = 0;
          }
          int targetOffset = viewEyeHeights[player.viewMode];
          eyeHeight = targetOffset + (eyeHeight - targetOffset) * slipstreamGauge / 6000;
          int targetHeight = viewFocalLengths[player.viewMode];
          focalLength = targetHeight + (focalLength - targetHeight) * slipstreamGauge / 6000;
          int targetTilt = viewTilts[player.viewMode];
          cameraTilt = targetTilt + (cameraTilt - targetTilt) * slipstreamGauge / 6000;
        }

        if (raceOver) {
          raceWon = false;
          // Win rule by mode: 0 needs a rank under 3, 1 needs the time within the goal, 2 needs
          // the distance to reach the goal, and 3 needs rank 0. Losing modes 1 and 2 set rank 3.
          if (gameMode == 0) {
            raceWon = playerRank < 3;
          } else if (gameMode == 1) {
            raceWon = true;
            if (accumMs + lapTimes[player.lap] <= goalValue * 1000) {
              playerRank = 0;
            } else {
              playerRank = 3;
              raceWon = false;
            }
          } else if (gameMode == 2) {
            // Distance in 12-bit fixed point times 40; for example, 10240 gives 100, which is
            // compared with goalValue.
            if ((goalScore * 40 >> 12) >= goalValue) {
              raceWon = true;
              playerRank = 0;
            } else {
              playerRank = 3;
              raceWon = false;
            }
          } else if (gameMode == 3) {
            raceWon = false;
            if (playerRank == 0) {
              raceWon = true;
            }
          }

          graphics.setColor(0);
          // Dark stripes on every other line from 96 to 108 behind the result text.
          for (int y = 96; y < 110; y += 2) {
            fillClippedRect(0, y, SCR_W, 1);
          }
          drawBytes(MathUtil.getText(raceWon ? 20 : 21), 0, 88, 103, 3);

          // The result waits for the car to stop. The music starts once, while resultTimer is 0,
          // and the timer then counts deltaMs until it passes 20000.
          if (player.speed == 0) {
            int music = raceWon ? 1 : 2;
            if (resultTimer == 0L) {
              MathUtil.stopSound();
              MathUtil.playSound(music, 1);
            }

            if (resultTimer > 20000L) {
              int rank = 0;
              if (gameMode == 3) {
                if (!raceWon) {
                  rank = 3;
                  counters[13] = 0;
                  counters[0] = 0;
                } else {
                  rank = choices[3];
                }
              } else if (gameMode == 0) {
                counters[0] = 0;
                counters[13] = 0;
                if (playerRank < 3) {
                  counters[13] = 0;
                }
                rank = playerRank;
              } else if (gameMode == 1) {
                rank = 0;
              }

              if (raceWon) {
                if (mapPosition > 99999999) {
                  mapPosition = 99999999;
                }
                // Ranks 0 to 2 are recorded as rank+1 when the slot is empty or worse; for
                // example, level 2, stage 1 and rank 0 store 1 in bestRanks[9].
                if (rank <= 2) {
                  int slot = choices[1] * 4 + choices[2];
                  if (bestRanks[slot] == 0 || bestRanks[slot] > rank + 1) {
                    bestRanks[slot] = (byte) (rank + 1);
                  }
                }
                // A win goes through state 29 to the results; a loss opens the dialog of state 33.
                setState(29);
                return;
              }
              setState(33);
              return;
            }
            resultTimer += deltaMs;
          }
        } else if (gameMode != 2) {
          // Curve warning signs a few segments ahead
          int curve = segmentCurves[Math.min(player.segment + 5, trackLength - 1)];
          if (curve < -4) {
            rightSignTicks = 0;
            if (leftSignTicks++ < 25) {
              hudSprite.drawComposite(graphics, 56, 88, 30, 0, 0, 0);
            }
          } else if (curve > 4) {
            leftSignTicks = 0;
            if (rightSignTicks++ < 25) {
              hudSprite.drawComposite(graphics, 57, 88, 30, 0, 0, 0);
            }
          } else {
            leftSignTicks = 0;
            rightSignTicks = 0;
          }
        }

        if (gameMode == 1) {
          // Seconds left in mode 1, floored at 0; for example, goal 60 with 45500 used shows 14.
          int remaining = goalValue * 1000 - accumMs - lapTimes[player.lap];
          if (remaining < 0) {
            remaining = 0;
          }
          drawNumber(remaining / 1000, -1, 0, 0, 88, 83, 17);
        } else if (gameMode == 2) {
          drawTextById(29, 0, 48, 40, 20);
          drawNumber(goalScore * 40 >> 12, 24, 0, 0, 128, 40, 20);
          drawTextById(28, 0, 48, 30, 20);
          drawNumber(goalValue, 24, 0, 0, 128, 30, 20);
        }

        drawHud();
        needsSetup = false;

        if ((frameCount & 7) == 0) {
          return;
        }
        break;
      }

      case 36: {
        clearMessage();
        // Respawn setup: respawnTimer starts at 400, and state 39 counts it down. A rival that is
        // in play and within 10000 of the player in either direction follows the player.
        pauseTime += deltaMs;
        drawFrame();

        keyDown[5] = 0;
        flagDq = false;
        respawnTimer = 400;

        setStateThen(39, 35);

        if (rival.active && !rival.outOfControl && rival.state != 3 && rival.state != 2
            && Math.abs(player.distanceTo(rival)) < 10000) {
          rival.dropBehind(player, 10240);
          return;
        }
        break;
      }

      /* Race intro: camera travel and countdown before the start. */
      case 38: {
        // The intro always runs with a fixed step of 500, so each 2400-unit phase lasts about five
        // frames.
        deltaMs = 500;
        graphics.setClip(0, 30, SCR_W, 148);

        // Phase 2 shows the instructions and holds introMs still until key 5 sets introKeyPressed;
        // the time thresholds then move the phase on, and introKeyPressed is cleared after 10800.
        if (screenStep == 2 && keyDown[5] < 0) {
          introKeyPressed = true;
        }

        if (screenStep != 2 || introKeyPressed) {
          introMs += deltaMs;
        }

        Car.tickGrace(deltaMs);
        int sideSpriteIndex = -1;

        // The phase is recomputed from introMs every frame: 6000, 8400, 10800, 13200, 15600 and
        // 18000 mark phases 1 to 6.
        if (introMs > 6000) {
          screenStep = 1;
        }

        if (introMs > 8400 && introKeyPressed) {
          screenStep = 2;
        }

        if (introMs > 10800) {
          screenStep = 3;
          introKeyPressed = false;
        }

        if (introMs > 13200) {
          screenStep = 4;
        }

        if (introMs > 15600) {
          screenStep = 5;
        }

        if (introMs > 18000) {
          screenStep = 6;
        }

        switch (screenStep) {
          case 0: {
            eyeHeight = 280;
            // Phase 0 eases the camera in quadratically; for example, introMs 3000 gives k2 2048,
            // squared to 1024, adding 200 for an offset of 480. It starts at 1080 and ends at 280.
            int k2 = 4096 - (introMs << 12) / 6000;
            k2 = k2 * k2 >> 12;
            eyeHeight += 800 * k2 >> 12;

            drawSoftKey(5, false);
            drawSoftKey(11, true);

            player.viewMode = 0;

            if (introMs > 6000) {
              screenStep++;
            }
            break;
          }
          case 1:
            eyeHeight = 280;

            if (introMs > 8400) {
              screenStep++;
            }
            break;

          case 2:
            eyeHeight = 280;
            // Phases 2 to 5 show side sprites 11 to 14 in the middle of the screen, and phase 5
            // switches to view mode 1.
            sideSpriteIndex = 11;
            if (introMs > 10800 && introKeyPressed) {
              screenStep++;
            }
            break;

          case 3:
            eyeHeight = 280;
            sideSpriteIndex = 12;
            if (introMs > 13200) {
              screenStep++;
            }
            break;

          case 4:
            eyeHeight = 280;
            sideSpriteIndex = 13;
            if (introMs > 15600) {
              screenStep++;
            }
            break;

          case 5:
            eyeHeight = 280;
            player.viewMode = 1;
            sideSpriteIndex = 14;
            if (introMs > 18000) {
              screenStep++;
            }
            break;

          case 6:
            eyeHeight = 280;
            player.speed = 0;

            // Phase 6 starts the race with the car at rest and the keys cleared.
            setState(35);
            clearKeyStates();
            break;

          default:
            break;
        }

        drawFrame();

        player.speed = 0;
        drawHud();

        graphics.setClip(0, 0, SCR_W, SCR_H);

        if (introMs >= 6000 && introMs < 8400 && introKeyPressed) {
          drawTextById(0, 0, 88, 81, 17);
        }

        if (!introKeyPressed && screenStep == 2) {
          graphics.setColor(7829367);
          graphics.fillRect(0, 158, SCR_W, 20);
          raceSprites[9].drawComposite(graphics, 0, SCR_W, 158, 0, 0, 0);
          // The bar value is lowered by 3 only while the instruction text is drawn, then restored.
          fontSpacings[0][2] -= 3;
          drawBytesShadow(wrapLines(MathUtil.getText(27), 0, 156), 0, 88, 168, 3);
          fontSpacings[0][2] += 3;
          drawTextById(30 + gameMode, 0, 88, 53, 17);
        }

        if (sideSpriteIndex != -1) {
          Car.sideSprite.drawComposite(graphics, sideSpriteIndex, 88, 103, 0, 0, 0);
        }

        int level = player.gearLimits[1];

        // Revving the engine on the grid
        if (keyDown[5] > 0) {
          player.accelerate(deltaMs);
          player.speed = player.speed + (Math.min(Math.max(deltaMs * 3, 0), 4096) * (level * 150 / 100 - player.speed) >> 12);
          return;
        }

        player.speed = player.speed + (Math.min(Math.max(deltaMs * 3, 0), 4096) * (0 - player.speed) >> 12);
        return;
      }

      /* Black screen before the car is put back on the track. */
      case 39:
        graphics.setColor(0);
        graphics.setClip(0, 0, SCR_W, SCR_H);
        graphics.fillRect(0, 0, SCR_W, SCR_H);

        colorMask = 65280;

        respawnTimer -= deltaMs;

        // After the countdown, the car is placed again on its lap, segment and lane,
        // respawnDistance records its distance, and its crash state is cleared.
        if (respawnTimer < 0) {
          player.placeOnTrack(player.lap, player.segment, player.subPos, 0);
          respawnDistance = player.distance;

          player.crashed = false;
          player.outOfControl = false;
          player.crashTimer = 0;

          Car.startGrace();

          enterNextState();
          return;
        }
        break;

      default:
        break;
    }
  }

    /**
   * Draws a 14-pixel bar centred on y, filled cur*176/max pixels, with the captionText caption at
   * y. For example, y 180, cur 13 and max 26 give a bar from 173 to 187 with 88 pixels filled.
   */
  private static void drawProgressBar(int y, int cur, int max) {

    y -= 7;

    graphics.setColor(0);
    fillClippedRect(0, y, SCR_W, 14);
    graphics.setColor(16711680);
    fillClippedRect(0, y, cur * SCR_W / max, 14);

    drawBytes(captionText, 0, 88, y + 7, 3);
  }

    /**
   * Scales a 12-bit fixed-point value by 3.6 when metricUnits is set and by 2.2 otherwise, then
   * drops the fraction; 4096 gives 3 or 2. Zero returns early, and value*36 leaves the int range
   * above about 59.6 million.
   */
  private static int toDisplaySpeed(int value) {
    if (value == 0) {
      return 0;
    }
    int mul = metricUnits ? 36 : 22;
    return (value * mul / 10) >> 12;
  }
}
