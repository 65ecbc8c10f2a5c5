/*
 * Runs the game's full-screen canvas: a thread in run repaints about ten times a second while
 * clipMode is not negative, and each paint measures the time since the last frame, takes a
 * snapshot of the keys and draws the HUD. Key callbacks only update per-key counters in
 * frameBuffer; updateKeyStates copies them into keyDown once per frame and moves them on, so input
 * is read in step with drawing. setState is the single place that changes clipMode: it records the
 * previous state, resets per-state counters and, for some states, resets race data or draws a
 * static screen at once. hideNotify and showNotify pause and resume through the shared paused
 * flag, clearing keys and saving or restarting the current sound. All state is static and shared,
 * so only one instance is expected to drive it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so the constructor and the notify callbacks change state that all static
 * helpers read directly.
 */
public final class RaceGame
extends Canvas
implements Runnable {
    static int[] keyMapA;
    static int[] keyMapB;
    static int[] keyMapC;
    static int[] camera;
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
    static Graphics graphics = null;
    static long clockTicks;
    /**
     * Per-frame snapshot of frameBuffer over the 15 slots that mapKeyCode returns: a positive
     * value counts frames held, a negative one marks a key released since the last frame, and 0 is
     * idle.
     */
    static byte[] keyDown;
    /**
     * Live counters written by the key callbacks and moved on by updateKeyStates; positive counts
     * stop at 126 so the byte never overflows.
     */
    static byte[] frameBuffer;
    /**
     * True during exactly one rendered frame after each setState, because renderFrame copies
     * isPaused into it and then clears isPaused.
     */
    static boolean finished;
    static boolean isPaused;
    /**
     * While true, run skips repainting and renderFrame returns early; only pauseGame sets it and
     * only resumeGame clears it.
     */
    static boolean paused = false;
    static long frameNow;
    /**
     * renderFrame draws nothing until run sets this at start-up.
     */
    static boolean dirty = false;
    /**
     * Frames rendered since the last setState; states 31 and 34 do not advance it.
     */
    static int frameCount = 0;
    /**
     * Holds the milliseconds between the last two rendered frames, as renderFrame computes it.
     */
    static int cursorIndex = 0;
    /**
     * resumeGame resets this so the first delta after a pause leaves out the suspended time.
     */
    private static long lastFrameTime = 0L;
    static long elapsedTime = 0L;
    /**
     * Holds the sound id that MathUtil reported as current when the game was paused, so resumeGame
     * can restart it.
     */
    static int lastKey = -1;
    static long frameTime;
    /**
     * Milliseconds between the two most recent paint calls.
     */
    static long lastInputTime;
    /**
     * Cleared by hideNotify and showNotify and set by every paint, so paint only fakes a suspend
     * cycle when a frame was painted after the last notify.
     */
    static boolean debugMode = false;
    /**
     * Current game state; any negative value ends the loop in run.
     */
    static int clipMode;
    /**
     * Previous state, saved by setState; state 20 checks it to learn whether it was entered from
     * state 19.
     */
    static int panelX;
    static int currentMode;
    static int bonusPoints;
    static byte difficulty;
    static boolean hudVisible;
    static boolean justShown;
    static int deltaMs;
    static Graphics backBuffer;
    static Image bufferImage;
    static Graphics backGraphics = null;
    static int animIndex;
    static long stateStartMs;
    static Image spriteImage;
    static Image fadeImage;
    static byte[] byteBuffer;
    static boolean musicEnabled = true;
    static int cursorX;
    static int cursorY;
    static int[] cardCounts;
    static boolean hasChanged;
    static boolean[] loadedFlags;
    static int[] depthCounter;
    static int itemSizeA;
    static int currentNode;
    static byte[] configBytes;
    static int gameMode;
    /**
     * Race time in milliseconds; state 29 adds a lap time to it and state 25 displays it.
     */
    static int accumMs;
    static int bonusCount;
    static boolean hasBonus;
    static boolean braking;
    static boolean forceEnd;
    static int[] counters;
    static byte[] dataBuffer;
    static int levelIndex;
    static int maxLevels;
    static int currentLevel;
    static boolean hasPrior;
    static byte[] tempBuffer;
    static byte fadeLevel;
    static int currentX;
    static int cameraScale;
    static int maxScale;
    static int scrollX;
    static int hitX;
    static int hitY;
    static Image backdropImage;
    static byte[][][] animFrames;
    static int[][][] animData;
    static int[] activeIds;
    static int[] recentScores = new int[10];
    static int scoreA;
    static int scoreB;
    static int blinkTimer = 0;
    static int blinkPhase = -1;
    static boolean dirtyFlag;
    static boolean firstFrame = true;
    static int mapPosition;
    static int coins;
    static byte[] bestRanks;
    static int[] scoreBonus;
    static byte[] bufferN;
    static int listSize;
    static byte[] bufferP;
    static long frameTime2;
    static int dirtyFlags;
    static int menuCount;
    static int camAngle;
    static int prevCamAngle;
    static boolean flagDone;
    static boolean flashed;
    static PngSprite[] layerA;
    static PngSprite[] iconSprites;
    static byte[] bytesZ;
    static byte[][] byteRows;
    static Image[][] imageCache;
    static int[] imageIds;
    static int[] imageSizes;
    static int[][] collisionMap;
    static int fadeTimer;
    static PngSprite[] fonts;
    static PngSprite bgLayer;
    static byte[][] bitmapRows;
    static short[][] barValues;
    static int displayX;
    static int cameraOffset;
    static int horizonOffset;
    static boolean invincible = false;
    static int bankOffset;
    static int hudB;
    static int hudC;
    static int hudD;
    static int stageIndex;
    static int timerB;
    static int lineHeight = 12;
    static int tickCount;
    static int lives = 3;
    static int retries;
    static boolean pauseRequested;
    static int bounceScale;
    static boolean hasLanded;
    static int camX;
    static int camY;
    static int cellX;
    static int cellY;
    static int camTileY;
    static int camOffX;
    static int heightOffset;
    static int camOffY;
    static int mapOffsetB;
    static int jumpTimer;
    static int bottomLimit;
    static int[] heightTable;
    static Image bgImage;
    static int scrollX2;
    static int baseY;
    static int levelStart;
    static int fallTimer;
    static int displayZ;
    static int colorBackground;
    static int colorForeground;
    static int colorHighlight;
    static int colorShadow;
    static int ammo;
    static int rank;
    static Image[][] fontImages;
    static int accentColor;
    static int altColor;
    static int enemyCount;
    static int bulletCount;
    static byte alarmState;
    static short[] glyphWidths;
    static int cellWidth;
    static int cellOffset;
    static int bitCount;
    static int colCount;
    static int trackLength;
    static int[] colA;
    static int[] colB;
    static byte[] colC;
    static int chunkCount;
    static int actorCount;
    static int animCount;
    static byte[] animFrameCounts;
    static short[][][] animFrames2;
    static short[][] animDelays;
    static int cellIndex;
    static int[] entityIds;
    static int[][] entityPalettes;
    static byte[] entityTypes;
    static short[][] collisionGrid;
    static short[][] hitGrid;
    static int[] distances;
    static int[] angles;
    static int objectCount;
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
    static int cellTotal;
    static int[] actorStartX;
    static int[] screenY;
    static int[] actorWidth;
    static int mapHeight;
    static int colorEntryCount;
    static int[] colorTable;
    static short[] colorTableX;
    static short[] bonusList;
    static int[] dropList;
    static int[] dropCounts;
    static int[] dropTimes;
    static int dropMax;
    static int dropIndex;
    static Car player;
    static Car currentTrack;
    static int maxSteps;
    static int introMs;
    static boolean cheatEnabled = false;
    static int rankIndex = 0;
    static boolean flagDq;
    static int playMs;
    static int bestLap;
    /**
     * One time per lap for up to 10 laps; state 38 zeroes all of them.
     */
    static int[] lapTimes = new int[10];
    static int frameCounter;
    static boolean isPlaying;
    static int gameSpeed;
    static boolean rowWrap1;
    static int bonusA;
    static int bonusB;
    static int bonusC;
    static int bonusD;
    static int bonusE;
    static short[][] carParams;
    static int goalValue;
    static int goalScore;
    static int bestScore;
    static int bestTime;
    static boolean bossActive;
    static int chosenType;
    static int soundIndex;
    static int musicIndex;
    static final byte[] numberBuffer = new byte[12];
    static byte[] pngBuffer;
    static byte[] pngData;
    static int chunkLength;
    static int chunkStart;
    protected static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] ihdrChunkType = new byte[]{73, 72, 68, 82};
    protected static final byte[] plteChunkType = new byte[]{80, 76, 84, 69};
    protected static final byte[] trnsChunkType = new byte[]{116, 82, 78, 83};
    protected static final byte[] idatChunkType = new byte[]{73, 68, 65, 84};
    protected static final byte[] headerChunk;
    protected static final byte[] endChunk;
    public static int[] crcTable;
    static boolean[] deadFlags;
    static int effectMode;
    static int msgId;
    static int msgPriority;
    static int clipX;
    static int clipY;
    static int bitMask;
    static int rankBonus;
    static int bestMs;
    static int[] bestScores;
    static int hudX;
    static int bonusTimer;
    static int bonusValue;
    static int bonusLimit;
    static int remaining;
    /**
     * Set to 65280 at class load and again whenever state 38 starts a race.
     */
    public static int colorMask;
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
        deadFlags = null;
        byte[] pairTable = new byte[]{0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        clipX = 0;
        clipY = 0;
        colorMask = 65280;
        // bonusLimit still has its default 0 at this point, so currentColor starts at 0.
        currentColor = bonusLimit;
        // MIDlet.getAppProperty returns null when the property is absent, so appVersion can be
        // null.
        appVersion = ((MIDlet)GloftSTRC.instance).getAppProperty("MIDlet-Version");
    }

    RaceGame() {
        // Both arrays have 15 slots, one for each value mapKeyCode can return (0 to 14).
        keyDown = new byte[15];
        frameBuffer = new byte[15];
        // State 2 has no case in setState, so this only resets the common counters and sets
        // clipMode.
        RaceGame.setState(2);
        // setState just stored the old clipMode (0) in panelX; -1 replaces it so no previous state
        // is reported.
        panelX = -1;
        currentMode = -1;
        bonusPoints = -1;
        hudVisible = true;
    }

    public final void hideNotify() {
        // Outside states 13, 17, 19, 20 and 21, cardCounts[0] is zeroed unless it holds 1, 5 or 6;
        // cardCounts must already exist when this runs.
        if (clipMode != 21 && clipMode != 20 && clipMode != 19 && clipMode != 17 && clipMode != 13 && cardCounts[0] != 5 && cardCounts[0] != 6 && cardCounts[0] != 1) {
            cardCounts[0] = 0;
        }
        // Already paused: the flag and saved sound stay as they are.
        if (paused) {
            return;
        }
        // Cleared so paint does not start another pause and resume before a frame has been drawn.
        debugMode = false;
        RaceGame.pauseGame();
    }

    public final void showNotify() {
        debugMode = false;
        RaceGame.resumeGame();
    }

    private static void pauseGame() {
        // Repeated calls do nothing, so the sound saved in lastKey is not overwritten by a later
        // state.
        if (paused) {
            return;
        }
        paused = true;
        hudVisible = true;
        // Release events can be lost while the app is hidden, so all keys are zeroed to keep none
        // stuck down.
        RaceGame.clearKeyStates();
        lastKey = MathUtil.currentSound;
        // Sound errors are swallowed so the pause always completes.
        try {
            MathUtil.pauseSound();
        }
        catch (Exception exception) {
        }
    }

    private static void resumeGame() {
        hudVisible = true;
        justShown = true;
        RaceGame.clearKeyStates();
        // Done before the paused check, so even a resume without a pause restarts frame timing.
        lastFrameTime = System.currentTimeMillis();
        if (!paused) {
            return;
        }
        paused = false;
        // States 16, 17, 18 and 35 or above resume without restarting any sound.
        if (clipMode >= 35 || clipMode == 17 || clipMode == 18 || clipMode == 16) {
            return;
        }
        try {
            // Sound 0 is restarted with a second argument of 1; sounds 3, 4 and 5 use 0.
            if (lastKey == 0) {
                MathUtil.playSound(lastKey, 1);
            } else {
                // Sounds 3, 4 and 5 restart only outside states 32 and 34 and while neither
                // braking nor hasBonus is set; any other saved sound stays silent.
                if (lastKey != 3 && lastKey != 4 && lastKey != 5 || clipMode == 32 || clipMode == 34 || braking || hasBonus) {
                    return;
                }
                MathUtil.playSound(lastKey, 0);
            }
        }
        catch (Exception exception) {
        }
    }

    static void exitGame() {
        // The run loop exits on its next check and then destroys the MIDlet.
        clipMode = -1;
    }

    public final void run() {
        try {
            this.setFullScreenMode(true);
            dirty = true;
            // Each pass is one frame; it stops once clipMode goes negative.
            while (clipMode >= 0) {
                clockTicks = System.currentTimeMillis();
                if (!paused) {
                    this.repaint();
                    // serviceRepaints blocks until paint has finished, so drawing and timing stay
                    // on this thread's schedule.
                    this.serviceRepaints();
                }
                // When an exit URL is set the loop ends and the platform is asked to open it; a
                // failed request is ignored.
                if (AppConfig.exitUrl != null) {
                    clipMode = -1;
                    try {
                        ((MIDlet)GloftSTRC.instance).platformRequest(AppConfig.exitUrl);
                    }
                    catch (Exception exception) {
                    }
                }
                // Yields until 100 ms have passed since the pass began, which caps the rate at
                // about 10 frames per second; a frame that took longer gets no wait.
                while (System.currentTimeMillis() - clockTicks < 100L) {
                    Thread.yield();
                }
            }
        }
        catch (Exception exception) {
            // Any uncaught error stops the loop, and destroyApp below still runs.
            exception.printStackTrace();
            clipMode = -1;
        }
        // Reached on every way out of the loop, so the MIDlet is always destroyed when run ends.
        GloftSTRC.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        lastInputTime = System.currentTimeMillis() - frameTime;
        // a long gap between frames means the app was suspended without notification
        if (clipMode >= 11 && clipMode != 28 && clipMode != 4 && lastInputTime > 3000L && debugMode) {
            // Acts as a hide followed by a show: keys are cleared, frame timing restarts and the
            // saved sound is replayed. For example, paints 5000 ms apart in state 12 trigger it,
            // since 5000 > 3000.
            this.hideNotify();
            this.showNotify();
        }
        frameTime = System.currentTimeMillis();
        debugMode = true;
        this.renderFrame(graphics);
    }

    private void renderFrame(Graphics graphics) {
        if (!dirty) {
            return;
        }
        if (paused) {
            return;
        }
        frameNow = System.currentTimeMillis();
        // Frame delta: with lastFrameTime 1000 and now 1100, cursorIndex is 100 and elapsedTime
        // grows by 100.
        cursorIndex = (int)(frameNow - lastFrameTime);
        lastFrameTime = frameNow;
        elapsedTime += (long)cursorIndex;
        if (clipMode != 31 && clipMode != 34) {
            ++frameCount;
        }
        // Keys are snapshotted before drawing so renderHud sees one consistent input state for the
        // whole frame.
        RaceGame.updateKeyStates();
        try {
            RaceGame.graphics = graphics;
            // Any error while drawing ends the game by making clipMode negative.
            this.renderHud();
        }
        catch (Exception exception) {
            clipMode = -1;
        }
        System.currentTimeMillis();
        justShown = false;
        // Turns the flag setState raised into a one-frame signal for the next frame.
        finished = isPaused;
        isPaused = false;
    }

    protected final void keyPressed(int keyCode) {
        byte key = RaceGame.mapKeyCode(keyCode);
        // A key already counted as held ignores further press events, so auto-repeat does not
        // restart its count.
        if (frameBuffer[key] > 0) {
            return;
        }
        // A release not yet consumed is dropped, so a quick re-press starts a fresh count of 1.
        if (frameBuffer[key] < 0) {
            frameBuffer[key] = 0;
        }
        if (frameBuffer[key] < 126) {
            frameBuffer[key] = (byte)(frameBuffer[key] + 1);
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte key = RaceGame.mapKeyCode(keyCode);
        // a negative count marks a key released this frame
        if (frameBuffer[key] > 0) {
            // Negating keeps the held length: a key held 4 frames becomes -4 until the next
            // snapshot.
            frameBuffer[key] = (byte)(frameBuffer[key] * -1);
        }
    }

    /**
     * The codes 35, 42 and 48 to 57 are the MIDP KEY_POUND, KEY_STAR and KEY_NUM constants. Each
     * negative code shares a slot with a number key: -1 with 2, -2 with 8, -3 with 4, -4 with 6
     * and -5 with 5. Both -6 and -202 map to slot 13, and both -7 and -203 map to slot 14.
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
        if (keyCode == 35) {
            return 12;
        }
        if (keyCode == 42) {
            return 11;
        }
        if (keyCode == 48) {
            return 6;
        }
        if (keyCode == 49) {
            return 7;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 52) {
            return 3;
        }
        if (keyCode == 53) {
            return 5;
        }
        if (keyCode == 54) {
            return 4;
        }
        if (keyCode == 55) {
            return 9;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 57) {
            return 10;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        // Unknown codes all share slot 0, which hasHeldKey never checks.
        return 0;
    }

    private static void updateKeyStates() {
        for (int i = 0; i < 15; ++i) {
            // The snapshot is copied before the counter moves, so a release shows as negative in
            // keyDown for exactly one frame.
            keyDown[i] = frameBuffer[i];
            if (frameBuffer[i] == 0) continue;
            if (frameBuffer[i] < 0) {
                // A release seen by this snapshot is cleared, so it is not reported again.
                frameBuffer[i] = 0;
                continue;
            }
            if (frameBuffer[i] >= 126) continue;
            // A held key gains one per frame, which lets callers tell how long it has been down.
            frameBuffer[i] = (byte)(frameBuffer[i] + 1);
            // Slots 13 and 14 fall through to the release below.
            if (i < 13) continue;
            // soft keys are released automatically after one frame
            frameBuffer[i] = (byte)(frameBuffer[i] * -1);
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 15; ++i) {
            keyDown[i] = 0;
            frameBuffer[i] = 0;
        }
    }

    private static boolean hasHeldKey() {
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
        panelX = clipMode;
        clipMode = state;
        difficulty = 0;
        frameCount = 0;
        hudVisible = true;
        // Makes finished true on the first frame of the new state.
        isPaused = true;
        if (state == 29) {
            // Requires player to exist and player.lap to be 0 to 9, the range lapTimes covers.
            accumMs += lapTimes[player.lap];
            return;
        }
        // State 38 resets everything needed to start a race.
        if (state == 38) {
            camAngle = 1024;
            Car.relativeDistance = 99999;
            try {
                bestMs = 0;
                bonusLimit = player.stats[3];
                bonusValue = 0;
                bonusTimer = 0;
                hudX = 0;
                backdropImage = null;
                goalScore = 0;
                displayX = 200;
                cameraOffset = 1080;
                displayZ = 0;
                hasBonus = false;
                braking = false;
                hasLanded = false;
                bounceScale = 0;
                for (int i = 0; i < 10; ++i) {
                    lapTimes[i] = 0;
                }
                accumMs = 0;
                currentTrack.active = false;
                // Puts the player on the last track segment; placeOnTrack fills in segment, subPos
                // and trackX, which the camera setup below reads.
                player.placeOnTrack(0, trackLength - 1, 1023, 0);
                player.steer = 0;
                player.turnDir = 0;
                player.mode = 0;
                Car.gear = 1;
                player.active = true;
                camX = 0;
                camY = 0;
                cellX = player.segment;
                // The camera starts 620 units behind the player on the track.
                cellY = player.subPos - 620;
                camTileY = player.trackX;
                camOffX = 0;
                camOffY = 0;
                mapOffsetB = 0;
                // A negative offset moves back one segment of 1024 units and wraps below segment
                // 0. For example, segment 0 with subPos 200 gives cellY -420, which becomes 604 on
                // segment trackLength - 1.
                if (cellY < 0) {
                    cellY += 1024;
                    --cellX;
                    if (cellX < 0) {
                        cellX += trackLength;
                    }
                }
                scrollX2 = 0;
                bottomLimit = 76;
                flagDq = false;
                camTileY = player.trackX;
                Car.resetPlayer();
                // Mode 3 uses one step; every other mode uses one per actor.
                maxSteps = gameMode == 3 ? 1 : actorCount;
                frameTime2 = 0L;
                prevCamAngle = 1024;
                bestLap = 1;
                for (int i = 0; i < counters.length; ++i) {
                    counters[i] = 0;
                }
                if (gameMode == 3) {
                    bestLap = 2;
                }
                flagDone = false;
                levelStart = baseY;
                scrollX2 = 0;
                Car.resetTimer();
                dirtyFlags = 0;
                menuCount = maxSteps;
                prevCamAngle = 1024;
                horizonOffset = 0;
                jumpTimer = 0;
                heightOffset = 0;
                Car.effectTimer = 0;
                // The first three slots get base 30 and the rest 20, scaled by Car.scaleRatio /
                // 128; with scaleRatio 256 that gives 60 and 40. Index 0 copies index 1 and index
                // 2 stores the slot number.
                for (int i = 0; i < actorCount; ++i) {
                    int[] slot;
                    int index;
                    int base;
                    if (i < 3) {
                        slot = Car.slotStats[i];
                        index = 1;
                        base = 30;
                    } else {
                        slot = Car.slotStats[i];
                        index = 1;
                        base = 20;
                    }
                    slot[index] = base * Car.scaleRatio >> 7;
                    Car.slotStats[i][0] = Car.slotStats[i][1];
                    Car.slotStats[i][2] = i;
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
            bestMs = 0;
            bonusLimit = player.stats[3];
            bounceScale = 0;
            tickCount = 0;
            timerB = 0;
            stageIndex = 0;
            hudD = 0;
            hudC = 0;
            hudB = 0;
            bankOffset = 0;
            lineHeight = 12;
            lives = 3;
            forceEnd = false;
            hasLanded = false;
            pauseRequested = false;
            Car.stateCounter = 0;
            bonusValue = 0;
            bonusTimer = 0;
            hudX = 0;
            backdropImage = null;
            goalScore = 0;
            colorMask = 65280;
            hasLanded = false;
            bounceScale = 0;
            return;
        }
        switch (state) {
            case 28: 
            case 26: {
                RaceGame.pushGraphics();
                // States 26 and 28 blank the whole 176 by 206 screen area.
                RaceGame.fillClippedRect(0, 0, 176, 206);
                RaceGame.setClipRect(0, 0, 176, 206);
                RaceGame.popGraphics();
                return;
            }
            case 13: {
                // The sound is started only on the first entry into state 13 or 19, whichever
                // comes first.
                if (firstFrame) {
                    MathUtil.playSound(0, 1);
                    firstFrame = false;
                }
                RaceGame.startLevel(0);
                RaceGame.initShuffle(keyMapA.length);
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, 176, 206);
                RaceGame.drawBackdrop();
                RaceGame.drawButtons();
                RaceGame.setClipRect(0, 0, 176, 206);
                fonts[0].paletteIndex = 3;
                int menuY = 100;
                // The extended menu has one more visible row, so it starts 15 px higher.
                if (AppConfig.extendedMenu) {
                    menuY -= 15;
                }
                int row = 0;
                while (row < keyMapA.length) {
                    int item = row;
                    // without the extended menu the third entry is skipped
                    if (!AppConfig.extendedMenu && row >= 2) {
                        // When the third entry is skipped, every later row shows the next entry
                        // and the loop stops one row early. With five entries it draws entries 0,
                        // 1, 3 and 4.
                        if (row == keyMapA.length - 1) break;
                        item = row + 1;
                    }
                    // The entry whose id is 7 uses palette 1 and the others palette 3.
                    fonts[0].paletteIndex = keyMapA[item] == 7 ? 1 : 3;
                    iconSprites[0].drawFrame(graphics, 0, 0, menuY + row * 14 - 7, 0);
                    RaceGame.drawTextById(keyMapA[item], 0, 12 + row * 9, menuY + row * 14, 6);
                    // Stores the size of the text drawn for the entry that cardCounts[0] points
                    // at.
                    if (item == cardCounts[0]) {
                        hitX = PngSprite.textWidth;
                        hitY = PngSprite.textHeight;
                    }
                    // The cursor is placed at the left of the row showing entry 7, centred on its
                    // text height.
                    if (keyMapA[item] == 7) {
                        cursorX = 12;
                        cursorY = menuY + row * 14 - (PngSprite.textHeight >> 1);
                    }
                    ++row;
                }
                RaceGame.popGraphics();
                return;
            }
            case 19: {
                RaceGame.setPosition(itemLayout[0][4], itemLayout[0][5] + 20);
                cardCounts[0] = 0;
                // This replaces the 0 written just above, so the row starts from configBytes[1].
                cardCounts[0] = configBytes[1];
                hasPrior = false;
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, 176, 206);
                RaceGame.drawBackdrop();
                // Uses the real Graphics anchor 20 (TOP | LEFT) to put the backdrop image 20 px
                // down.
                graphics.drawImage(backdropImage, 0, 20, 20);
                int item = 0;
                while (item < 3) {
                    // Frame 15 is used when coins are fewer than animData[item][0][2], otherwise
                    // frame 16.
                    int frame = coins < animData[item][0][2] ? 15 : 16;
                    iconSprites[0].drawGroup(graphics, frame, itemLayout[item][4], itemLayout[item][5] + 20, 0, 0, 0);
                    ++item;
                }
                if (firstFrame) {
                    MathUtil.playSound(0, 1);
                    firstFrame = false;
                }
                iconSprites[0].drawGroup(graphics, 0, 0, 1, 0, 0, 0);
                fonts[0].paletteIndex = 1;
                RaceGame.drawTextById(20, 0, 88, 4, 17);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 97, 176, 13);
                graphics.setColor(0x7F7F7F);
                graphics.fillRect(0, 98, 176, 11);
                graphics.setColor(0x2F2D29);
                graphics.fillRect(0, 130, 176, 10);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(43, 0, 18, 131, 20);
                RaceGame.drawNumber(coins, -1, 0, 0, 88, 131, 20);
                RaceGame.drawButtons();
                RaceGame.popGraphics();
                return;
            }
            case 35: {
                // When MathUtil.playState is 0 all sound stops; otherwise chosenType plays unless
                // braking or hasBonus is set.
                if (MathUtil.playState == 0) {
                    MathUtil.stopAll();
                    return;
                }
                if (braking) return;
                if (hasBonus) return;
                MathUtil.playSound(chosenType, 0);
                return;
            }
            case 20: {
                int item = cardCounts[0];
                // cardCounts[0] is used only when this state is entered from state 19; from
                // anywhere else the row comes from configBytes[1].
                if (panelX != 19) {
                    item = configBytes[1];
                }
                // Zeroed after reading, so the row chosen above is kept only in the local item.
                cardCounts[0] = 0;
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, 176, 206);
                RaceGame.drawBackdrop();
                graphics.setColor(0x5A5654);
                graphics.fillRect(0, 22, 176, 34);
                graphics.setColor(0x3F413E);
                graphics.fillRect(0, 56, 176, 56);
                graphics.setColor(0x5D5B5E);
                graphics.fillRect(0, 116, 176, 13);
                graphics.setColor(0x2F2D29);
                graphics.fillRect(0, 129, 176, 13);
                graphics.setColor(0x888888);
                graphics.drawLine(0, 70, 176, 70);
                iconSprites[0].drawGroup(graphics, 0, 0, 1, 0, 0, 0);
                fonts[0].paletteIndex = 1;
                RaceGame.drawTextById(21, 0, 88, 4, 17);
                // Icon groups for the rows start at 5, so row n draws group n + 5.
                iconSprites[0].drawGroup(graphics, item + 5, 15, 116, 0, 0, 0);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(itemLayout[item][1], 0, 70, 119, 17);
                fonts[0].paletteIndex = 0;
                RaceGame.drawTextById(43, 0, 18, 131, 20);
                RaceGame.drawNumber(coins, -1, 0, 0, 88, 131, 20);
                RaceGame.drawButtons();
                RaceGame.popGraphics();
                return;
            }
            case 21: {
                cardCounts[0] = 0;
                RaceGame.pushGraphics();
                RaceGame.setClipRect(0, 0, 176, 206);
                RaceGame.drawBackdrop();
                graphics.setColor(0x3D423D);
                graphics.fillRect(0, 116, 176, 31);
                graphics.setColor(0x585755);
                graphics.fillRect(0, 21, 176, 90);
                graphics.setColor(0x2B2B29);
                graphics.fillRect(0, 150, 176, 10);
                graphics.setColor(0);
                graphics.drawLine(0, 20, 176, 20);
                graphics.drawLine(0, 115, 176, 115);
                graphics.drawLine(0, 111, 176, 111);
                graphics.drawLine(0, 147, 176, 147);
                iconSprites[0].drawGroup(graphics, 0, 0, 1, 0, 0, 0);
                fonts[0].paletteIndex = 1;
                RaceGame.drawTextById(22, 0, 88, 4, 17);
                fonts[0].paletteIndex = 0;
                // Three fixed text lines, 7 px apart, each with the same icon group 4 drawn at x
                // 78.
                RaceGame.drawTextById(99, 0, 9, 78, 20);
                RaceGame.drawTextById(100, 0, 9, 85, 20);
                RaceGame.drawTextById(101, 0, 9, 92, 20);
                iconSprites[0].drawGroup(graphics, 4, 78, 78, 0, 0, 0);
                iconSprites[0].drawGroup(graphics, 4, 78, 85, 0, 0, 0);
                iconSprites[0].drawGroup(graphics, 4, 78, 92, 0, 0, 0);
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
                graphics.fillRect(0, 0, 176, 206);
                // Text 84 is wrapped to 126 px and drawn at the screen centre, 88 by 103.
                RaceGame.drawBytesShadow(RaceGame.wrapText(MathUtil.loadText(84), 0, 126), 0, 88, 103, 3);
                RaceGame.popGraphics();
                return;
            }
            case 24: {
                RaceGame.pushGraphics();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 206);
                // Same layout as state 23 but with text 85.
                RaceGame.drawBytesShadow(RaceGame.wrapText(MathUtil.loadText(85), 0, 126), 0, 88, 103, 3);
                RaceGame.popGraphics();
                return;
            }
            case 25: {
                RaceGame.updateScore();
                // A result of -1 shows text 35 below in place of the number.
                rankIndex = RaceGame.findNextThreshold();
                RaceGame.pushGraphics();
                RaceGame.drawBackdrop();
                MathUtil.playSound(0, 1);
                try {
                    iconSprites[0].drawGroup(graphics, 14, 0, 0, 0, 0, 0);
                    iconSprites[0].drawGroup(graphics, 14, 0, 104, 0, 0, 0);
                    // The icon and text id (65 + maxSteps) both depend on maxSteps, which is 1 in
                    // mode 3 and actorCount otherwise.
                    iconSprites[0].drawFrame(graphics, 9 + maxSteps, 160, 105, 0);
                    iconSprites[0].drawGroup(graphics, 0, 0, 119, 0, 0, 0);
                    iconSprites[0].drawGroup(graphics, 0, 0, 134, 0, 0, 0);
                    iconSprites[0].drawGroup(graphics, 14, 0, 149, 0, 0, 0);
                    iconSprites[0].drawGroup(graphics, 14, 0, 164, 0, 0, 0);
                    iconSprites[0].drawGroup(graphics, 14, 0, 179, 0, 0, 0);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                RaceGame.drawTextById(64, 0, 88, 2, 17);
                RaceGame.drawTextById(65 + maxSteps, 0, 1, 107, 20);
                RaceGame.drawTextById(31, 0, 1, 122, 20);
                RaceGame.drawTextById(32, 0, 1, 137, 20);
                RaceGame.drawTextById(33, 0, 1, 152, 20);
                RaceGame.drawTextById(34, 0, 1, 167, 20);
                if (rankIndex == -1) {
                    RaceGame.drawTextById(35, 0, 1, 182, 20);
                } else {
                    RaceGame.drawTextById(36, 0, 1, 182, 20);
                    RaceGame.drawNumber(rankIndex, -1, 0, 0, 174, 182, 24);
                }
                RaceGame.drawNumber(rankBonus, -1, 0, 0, 174, 152, 24);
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
                    iconSprites[0].drawGroupEntry(graphics, 0, 0, (110 - i * 10 + 18) * 176 / 128, 141, 0, 0, 0);
                }
                RaceGame.popGraphics();
                // Called after popGraphics, once the results screen is fully drawn.
                RaceGame.setMessage(true);
                return;
            }
        }
    }
}
