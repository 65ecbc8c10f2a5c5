/*
 * Builds a pseudo-3D race step by step from resource packs into static fields, draws the in-race
 * HUD and projects the road ahead of the camera onto the screen. runLoadPhase runs one numbered
 * loading step per call, and unloadRace releases what those steps created. Everything is static
 * and shared: phase 22 sets the camera fields, projectRoad writes the slice arrays from them, and
 * the sprites wired up in phase 14 are the ones the HUD code draws with. Phases depend on earlier
 * ones; phase 11 needs segmentCount from the track loaded in phase 7, and phase 14 needs sprites
 * loaded in phases 9 to 11. The HUD redraws its parts in turn over six frames unless fullRedraw
 * forces all of them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int[] valueTable;
    static int[] indexTable;
    static int difficulty = 3;
    static int[][] cupTracks;
    static int[][] carModels;
    static int controlMode = 1;
    static Graphics graphics = null;
    static long lastTick;
    static byte[] saveData;
    static byte[] optionData;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean initialized = false;
    static int frameCount = 0;
    static int selectedItem = -1;
    static int gameState;
    static byte loadPhase;
    static boolean fullRedraw;
    static int textVariant;
    static Image splashImage;
    static Image titleImage;
    static byte[] selection;
    static int gameMode;
    static int raceTime;
    static boolean raceStarted;
    static boolean downshiftPressed;
    static int completedCars;
    static byte[] completedTracks;
    static long raceClock;
    /**
     * Bit flags of HUD parts still to redraw: 2 for the lap count, 4 for the lap setting, 0x10 for
     * the speed; a full redraw sets it to -1, which sets every bit.
     */
    static int hudDirty;
    static int shownLaps;
    /**
     * Needle angle in sine-table steps, where 2048 steps make a full turn (the table is indexed
     * with & 0x7ff); the rev range starts at 1024.
     */
    static int needleAngle;
    static int lastNeedleAngle;
    static boolean raceFinished;
    static AnimSprite[] sprites;
    static byte[][] spriteData;
    static Image[][] spriteImages;
    static int[][] spriteOffsets;
    static AnimSprite[] titleSprites;
    static AnimSprite hudSprite;
    static int focalLength;
    static int cameraHeight;
    static int resultPage;
    static int turboLevel;
    static int cameraCurve;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraPosition;
    static int cameraLateral;
    static int cameraSway;
    static int cameraLift;
    static int bumpOffset;
    static int bumpTimer;
    static int horizonY;
    static int[] resultValues;
    static Image backgroundImage;
    static int countdownTimer;
    static int countdownLength;
    static int countdown;
    static int cameraShift;
    static int hudColor;
    static Image[][] sceneryImages;
    static int roadHalfWidth;
    static short[] roadColors;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] segmentTypes;
    static int lapSetting;
    static byte[] tileMap;
    static short[][][] tileLayers;
    static short[][] tileRows;
    static int[] objectIds;
    static int[][] objectBounds;
    static byte[] objectFlags;
    static short[][] sceneryLeft;
    static short[][] sceneryRight;
    static int[] sceneryLeftPos;
    static int[] sceneryRightPos;
    static byte[] signTypes;
    static short[] signX;
    static short[] signY;
    static byte[] signFlags;
    /**
     * Per-slice output of projectRoad for the eight road slices ahead of the camera; the arrays
     * sized 9 carry one extra entry for the far edge of the last slice.
     */
    static int[] sliceSegments;
    static int[] sliceX;
    static int[] sliceY;
    static int[] sliceZ;
    static int[] sliceDx;
    static int[] sliceDy;
    static int[] sliceDz;
    static int[] sliceScale;
    static int[] sliceClipTop;
    static int[] sliceLeft;
    static int[] sliceRight;
    static short[] sliceCarCount;
    static Car[][] sliceCars;
    static short[] sliceObjectCount;
    static Car[][] sliceObjects;
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceScreenWidth;
    static int[] checkpoints;
    static short[] mapX;
    static short[] mapY;
    static int[] opponentTargets;
    static int[] opponentSpeeds;
    static int[] opponentLanes;
    static int playerSpriteIndex;
    static int itemLoadIndex;
    static Car playerCar;
    static Car ghostCar;
    static int raceLaps;
    static int finishedCount;
    static boolean raceOver;
    static int recordLap;
    /**
     * Indexed by the player's lap and by recordLap for the two time rows of the HUD.
     */
    static int[] lapTimes = new int[10];
    /**
     * Bit i*4+j marks track j of cup i as new, and bit 12+n marks car n; phase 1 clears the bits
     * of the chosen track and car.
     */
    static int newContentFlags;
    static int skyIndex;
    static boolean[] itemsToLoad;
    static int playerAnimState;
    static int messageId;
    static int messagePriority;
    static int viewOffsetX;
    static int viewOffsetY;
    static int pendingIndicator;
    public static int indicatorColor;
    public static int indicatorState;

    // One step of the race loading sequence; returns false when the step only waited.
    static final boolean runLoadPhase(int i) throws Exception {
        switch (i) {
            case 1:
                {
                    // Example: cup 1, track 2 clears bit 6. The track and car are then recorded as
                    // completed and saved before the title assets are dropped.
                    newContentFlags &= ~(1 << selection[1] * 4 + selection[2]);
                    newContentFlags &= ~(1 << 12 + selection[0]);
                    titleSprites[0].frameData = (byte[][]) null;
                    titleSprites[0].frameImages = null;
                    titleSprites[0].frameOffsets = null;
                    completedTracks[selection[1]] |= 1 << selection[2];
                    completedCars |= 1 << selection[0];
                    saveProgress(true);
                    titleImage = null;
                    // One flag for each of the 11 item indices that phase 12 walks.
                    itemsToLoad = new boolean[11];
                    Resources.openPack("/4");
                    Resources.loadSection(1, textVariant);
                    Resources.closePack();
                    break;
                }
            case 2:
                {
                    Resources.openPack("/6");
                    Resources.skipEntries(7);
                    Resources.loadEntry(6);
                    Resources.loadEntry(1);
                    Resources.loadEntry(2);
                    int i1;
                    // one of three sky variants at random
                    switch (Math.abs(new Random().nextInt()) % 3) {
                        case 0:
                            Resources.loadEntry(3);
                            i1 = 3;
                            // skyIndex records which of the three sky entries was loaded.
                            skyIndex = i1;
                            break;
                        case 1:
                            Resources.loadEntry(4);
                            i1 = 4;
                            skyIndex = i1;
                            break;
                        case 2:
                            Resources.loadEntry(5);
                            i1 = 5;
                            skyIndex = i1;
                            break;
                        default:
                            break;
                    }
                    Resources.closePack();
                    // Eight slices, with edge arrays of size 9; each slice can list up to 10 cars
                    // and 10 objects.
                    sliceSegments = new int[8];
                    sliceX = new int[9];
                    sliceY = new int[9];
                    sliceZ = new int[9];
                    sliceDx = new int[8];
                    sliceDy = new int[8];
                    sliceDz = new int[8];
                    sliceScale = new int[9];
                    sliceClipTop = new int[8];
                    sliceLeft = new int[9];
                    sliceRight = new int[9];
                    sliceCarCount = new short[8];
                    sliceCars = new Car[8][10];
                    sliceObjectCount = new short[8];
                    sliceObjects = new Car[8][10];
                    sliceScreenX = new int[9];
                    sliceScreenY = new int[9];
                    sliceScreenWidth = new int[9];
                    // projectRoad divides focalLength by depth to get the screen scale and starts
                    // cameraHeight below the camera.
                    focalLength = 128;
                    cameraHeight = 1080;
                    cameraShift = 0;
                    raceStarted = false;
                    break;
                }
            case 3:
                // Passes the first entry of the chosen cup's track list and the index of the track
                // within the cup.
                loadTrackData(cupTracks[selection[1]][0], selection[2]);
                break;
            case 5:
                {
                    // Pack "/3" stays open until phase 7 closes it after loadTrack, so phases 5
                    // and 7 run as a pair. Phases with no case fall to default and report success.
                    Resources.openPack("/3");
                    backgroundImage = Resources.loadImage(selection[1]);
                    break;
                }
            case 7:
                loadTrack();
                Resources.closePack();
                break;
            case 8:
                setupCars(false);
                break;
            case 9:
                loadSprite(1);
                break;
            case 10:
                loadSprite(7);
                loadSprite(8);
                loadSprite(9);
                break;
            case 11:
                {
                    // The player starts at position 1023, the last unit of the final segment,
                    // because each segment spans positions 0 to 1023. The prev fields are copied
                    // from the current ones so the first update sees no movement.
                    playerCar = new Car(0);
                    playerSpriteIndex = loadCarSprite(carModels[selection[0]][0], playerCar);
                    playerCar.segment = segmentCount - 1;
                    playerCar.position = 1023;
                    playerCar.lap = 0;
                    playerCar.prevSegment = playerCar.segment;
                    playerCar.prevPosition = playerCar.position;
                    playerCar.prevLap = playerCar.lap;
                    playerCar.status = 0;
                    Car.gear = 1;
                    playerCar.isPlayer = true;
                    loadSprite(playerSpriteIndex);
                    // The ghost takes a copy of the player's state, with stats[5] halved.
                    ghostCar = new Car(1);
                    ghostCar.copyFrom(playerCar);
                    ghostCar.stats[5] >>= 1;
                    itemLoadIndex = 0;
                    // Pack "/5" stays open over every repeat of phase 12 and is closed there once
                    // all items are done.
                    Resources.openPack("/5");
                    break;
                }
            case 12:
                // loads one item per call and repeats this phase until all are done
                if (itemsToLoad[itemLoadIndex]) {
                    loadItem(itemLoadIndex, false);
                }
                itemLoadIndex++;
                if (itemLoadIndex >= 11) {
                    itemLoadIndex = 0;
                    Resources.closePack();
                    break;
                }
                loadPhase--;
                break;
            case 14:
                // Sprites 1, 7, 8 and 9 are rewound to animation 0 and their per-sprite frame
                // references are cleared. They are then handed to the HUD and to Car as shared
                // sprites.
                sprites[1].setAnimation(0, 0, -1, -1);
                sprites[1].frameData = (byte[][]) null;
                sprites[1].frameImages = null;
                sprites[1].frameOffsets = null;
                sprites[8].setAnimation(0, 0, -1, -1);
                sprites[8].frameData = (byte[][]) null;
                sprites[8].frameImages = null;
                sprites[8].frameOffsets = null;
                sprites[9].setAnimation(0, 0, -1, -1);
                sprites[9].frameData = (byte[][]) null;
                sprites[9].frameImages = null;
                sprites[9].frameOffsets = null;
                sprites[7].setAnimation(0, 0, -1, -1);
                sprites[7].frameData = (byte[][]) null;
                sprites[7].frameImages = null;
                sprites[7].frameOffsets = null;
                hudSprite = sprites[7];
                Car.effectSprite = sprites[8];
                Car.playerSprite = sprites[playerSpriteIndex];
                Car.shadowSprite = sprites[1];
                break;
            case 15:
                {
                    // Phase 15 sets the player sprite to action and animation 1 and assigns two
                    // colour slots. Phase 16 returns it to action 0 and clears its frame
                    // references.
                    AnimSprite sprite = sprites[playerSpriteIndex];
                    sprites[playerSpriteIndex].action = 1;
                    sprite.setAnimation(1, 0, -1, -1);
                    playerAnimState = 1;
                    setCarColorSlot(0, playerSpriteIndex, 3);
                    setCarColorSlot(1, playerSpriteIndex, 1);
                    break;
                }
            case 16:
                {
                    AnimSprite sprite;
                    (sprite = sprites[playerSpriteIndex]).action = 0;
                    sprite.setAnimation(0, 0, -1, -1);
                    sprite.frameData = (byte[][]) null;
                    sprite.frameImages = null;
                    sprite.frameOffsets = null;
                    break;
                }
            case 19:
                setupCars(true);
                break;
            case 22:
                // The camera starts 640 units behind the player car. Example: car at position 300
                // gives -340, which becomes 684 in the previous segment. Segment 0 wraps to
                // segmentCount-1.
                cameraCurve = 0;
                cameraPitch = 0;
                cameraSegment = playerCar.segment;
                cameraPosition = playerCar.position - 640;
                cameraLateral = playerCar.lateral;
                cameraSway = 0;
                bumpOffset = 0;
                bumpTimer = 0;
                // camera sits behind the car, possibly in the previous segment
                if (cameraPosition < 0) {
                    cameraPosition += 1024;
                    cameraSegment--;
                    if (cameraSegment < 0) {
                        cameraSegment += segmentCount;
                    }
                }
                countdownTimer = 0;
                horizonY = 60;
                // Mode 3 races a single lap and uses lapTimes[2] as the reference row. Every other
                // mode uses lapSetting laps and lapTimes[1].
                raceLaps = gameMode == 3 ? 1 : lapSetting;
                finishedCount = 0;
                raceOver = false;
                cameraLateral = playerCar.lateral;
                Car.resetRace();
                raceClock = 0L;
                recordLap = 1;
                if (gameMode == 3) {
                    recordLap = 2;
                }
                raceFinished = false;
                break;
            case 24:
                // lastNeedleAngle 1024 is the bottom of the needle range, so the first needle
                // update blends from rest. itemsToLoad is no longer needed once loading has
                // finished.
                countdown = countdownLength;
                countdownTimer = 0;
                Car.leader = -1;
                hudDirty = 0;
                shownLaps = raceLaps;
                lastNeedleAngle = 1024;
                resultPage = 0;
                itemsToLoad = null;
                break;
            case 26:
                // The only step that reports waiting: it sleeps one second and returns false.
                Thread.sleep(1000L);
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Releases everything the loading phases built. Nested arrays are emptied row by row before
     * the outer reference is dropped. The null checks on nested arrays and on the two cars let it
     * run after a load that stopped partway, as far as those fields go. Resources.freeAll runs
     * after the Car and HUD sprite references are cleared, and the 11 items are unloaded after it.
     */
    private static void unloadRace() throws Exception {
        resultValues = null;
        Resources.releaseCache();
        Resources.freeEntry(1);
        Resources.freeEntry(2);
        Resources.freeEntry(5);
        Resources.freeEntry(4);
        Resources.freeEntry(3);
        Resources.freeEntry(0);
        sliceSegments = null;
        sliceX = null;
        sliceY = null;
        sliceZ = null;
        sliceDx = null;
        sliceDy = null;
        sliceDz = null;
        sliceScale = null;
        sliceClipTop = null;
        sliceLeft = null;
        sliceRight = null;
        sliceCarCount = null;
        sliceObjectCount = null;
        if (sliceCars != null) {
            for (int i = 0; i < sliceCars.length; i++) {
                sliceCars[i] = null;
            }
            sliceCars = (Car[][]) null;
        }
        if (sliceObjects != null) {
            for (int i = 0; i < sliceObjects.length; i++) {
                sliceObjects[i] = null;
            }
            sliceObjects = (Car[][]) null;
        }
        sliceScreenX = null;
        sliceScreenY = null;
        sliceScreenWidth = null;
        backgroundImage = null;
        segmentCurves = null;
        segmentPitches = null;
        segmentTypes = null;
        checkpoints = null;
        mapX = null;
        mapY = null;
        sceneryLeftPos = null;
        sceneryRightPos = null;
        roadColors = null;
        if (sceneryLeft != null) {
            for (int i = 0; i < sceneryLeft.length; i++) {
                sceneryLeft[i] = null;
            }
            sceneryLeft = (short[][]) null;
        }
        if (sceneryRight != null) {
            for (int i = 0; i < sceneryRight.length; i++) {
                sceneryRight[i] = null;
            }
            sceneryRight = (short[][]) null;
        }
        signTypes = null;
        signX = null;
        signY = null;
        signFlags = null;
        if (sceneryImages != null) {
            for (int i = 0; i < sceneryImages.length; i++) {
                if (sceneryImages[i] != null) {
                    for (int i1 = 0; i1 < sceneryImages[i].length; i1++) {
                        sceneryImages[i][i1] = null;
                    }
                }
                sceneryImages[i] = null;
            }
            sceneryImages = (Image[][]) null;
        }
        tileMap = null;
        tileRows = (short[][]) null;
        if (tileLayers != null) {
            for (int i = 0; i < tileLayers.length; i++) {
                if (tileLayers[i] != null) {
                    for (int i1 = 0; i1 < tileLayers[i].length; i1++) {
                        tileLayers[i][i1] = null;
                    }
                    tileLayers[i] = (short[][]) null;
                }
            }
            tileLayers = (short[][][]) null;
        }
        opponentTargets = null;
        opponentSpeeds = null;
        opponentLanes = null;
        Car.effectSprite = null;
        Car.playerSprite = null;
        Car.shadowSprite = null;
        hudSprite = null;
        if (playerCar != null) {
            playerCar.dispose();
            playerCar = null;
        }
        if (ghostCar != null) {
            ghostCar.dispose();
            ghostCar = null;
        }
        if (Car.routes != null) {
            for (int i = 0; i < Car.routes.length; i++) {
                Car.routes[i] = null;
            }
            Car.routes = (int[][]) null;
        }
        if (spriteData != null) {
            for (int i = 0; i < spriteData.length; i++) {
                spriteData[i] = null;
            }
            spriteData = (byte[][]) null;
        }
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
            spriteImages = (Image[][]) null;
        }
        if (spriteOffsets != null) {
            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = null;
            }
            spriteOffsets = (int[][]) null;
        }
        Resources.freeAll();
        for (int i = 0; i < 11; i++) {
            unloadItem(i);
        }
        objectIds = null;
        objectFlags = null;
        objectBounds = (int[][]) null;
    }

    // A message replaces the current one only if none is shown or its priority is not lower.
    static void postMessage(int message, int i, int i1, int priority) {
        // Example: with priority 5 on screen, a message of priority 3 is dropped and one of 5 or
        // more replaces it. While messageId is 0 or below, any message is accepted. The two middle
        // arguments are not stored.
        if (messageId <= 0 || messagePriority <= priority) {
            messagePriority = priority;
            messageId = message;
        }
    }

    private static void clearMessage() {
        messageId = 0;
    }

    /**
     * Limits drawing to rows 20 to 120, the gap between the top HUD bar and the bottom bar at row
     * 121.
     */
    private static void clipToView() {
        clipTo(0, 20, 128, 101);
    }

    /**
     * The clip is shifted by the view offset. From gameState 35 upward the call leaves the clip
     * unchanged.
     */
    private static void clipTo(int i, int i1, int i2, int i3) {
        if (gameState < 35) {
            graphics.setClip(i - viewOffsetX, i1 - viewOffsetY, i2, i3);
        }
    }

    // Draws the indicator icon; its background turns red when the state changed.
    private static void drawIndicator(int state) {
        Graphics target;
        int color;
        if (state == indicatorState) {
            target = graphics;
            color = indicatorColor;
        } else {
            target = graphics;
            color = 16711680;
        }
        target.setColor(color);
        // The clip is widened to the full 128x140 screen so the bottom bar can be drawn. The box
        // behind icon frame 52 matches that frame's size. Storing the state means the next call
        // with the same state uses indicatorColor again.
        graphics.setClip(0, 0, 128, 140);
        graphics.fillRect(100, 126, hudSprite.frameWidth(52), hudSprite.frameHeight(52));
        hudSprite.drawFrame(graphics, 52, 100, 126, 0);
        indicatorState = state;
    }

    private static void drawHud() throws Exception {
        graphics.setClip(0, 0, 128, 140);
        // mask of HUD parts refreshed this frame, cycling over six frames
        int i = 1 << frameCount % 6;
        clipTo(0, 0, 128, 140);
        if (fullRedraw) {
            i |= 0x40;
            graphics.setColor(hudColor);
            fillArea(0, 0, 128, 20);
            graphics.setColor(4473941);
            fillArea(0, 121, 128, 19);
            graphics.setColor(hudColor);
            graphics.drawLine(0, 19, 128, 19);
            hudSprite.drawModule(graphics, 0, 64, 0, 0, 0, 0);
            // Both labels start just right of the minutes, seconds and hundredths digits: seven
            // digit widths after x = 25, minus 5.
            drawLabel(18, 0, 25 + hudSprite.frameWidth(3) * 7 - 5, 2, 20);
            drawLabel(19, 0, 25 + hudSprite.frameWidth(3) * 7 - 5, 11, 20);
            hudSprite.drawModule(graphics, 1, 17, 139, 0, 0, 0);
            hudDirty = -1;
        }
        graphics.setColor(4473941);
        fillArea(0, 121, 128, 1);
        if (hudDirty != 0) {
            graphics.setColor(hudColor);
            // Modes other than 0 and 3 draw a short white bar in place of the lap digit.
            if ((hudDirty & 2) != 0 && (i & 0x48) != 0) {
                hudSprite.drawModule(graphics, 5, 64, 0, 0, 0, 0);
                int i1 = 0;
                int i2 = 18 + raceLaps;
                if (gameMode != 0 && gameMode != 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(109, 10, 7, 1);
                } else {
                    hudSprite.drawModule(graphics, i2, 64, 0, 0, 0, 0);
                }
                hudDirty &= ~2;
                hudDirty &= ~2;
            }
            if ((hudDirty & 4) != 0 && (i & 0x48) != 0) {
                hudSprite.drawModule(graphics, 6, 64, 0, 0, 0, 0);
                int i1 = 33 + lapSetting;
                if (gameMode != 0 && gameMode != 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(120, 10, 7, 1);
                } else {
                    hudSprite.drawModule(graphics, i1, 64, 0, 0, 0, 0);
                }
                hudDirty &= ~4;
            }
        }
        if ((i & 0x44) != 0) {
            // current time and reference lap time as minutes:seconds:hundredths
            hudSprite.drawFrame(graphics, 0, 24, 0, 0);
            int i1 = 0;
            // The top row shows raceTime plus the lapTimes entry for the player's current lap. The
            // second row shows lapTimes at recordLap, or at the current lap while that is lower.
            int i2 = raceTime + lapTimes[playerCar.lap];
            int digitWidth = hudSprite.frameWidth(3);
            int colonWidth = hudSprite.frameWidth(13);
            // Minutes are drawn right to left from x = 25, so extra digits grow leftwards. Seconds
            // and hundredths follow after each colon. Example: 83456 ms gives 1, 23 and 45.
            int i3 = i2 / 1000 / 60;
            int i4 = 25;
            do {
                hudSprite.drawFrame(graphics, 3 + i3 % 10, i4, 3, 0);
                i3 /= 10;
                i4 -= digitWidth;
            } while (i3 != 0);
            int i5 = 25 + digitWidth;
            hudSprite.drawFrame(graphics, 13, i5, 3, 0);
            int i6 = i5 + colonWidth;
            drawTwoDigits(hudSprite, 3, i2 / 1000 % 60, i6, 3, digitWidth);
            int i7 = i6 + digitWidth * 2;
            hudSprite.drawFrame(graphics, 13, i7, 3, 0);
            drawTwoDigits(hudSprite, 3, i2 % 1000 / 10, i7 + colonWidth, 3, digitWidth);
            int i8;
            int i9 = (i8 = lapTimes[Math.min(recordLap, playerCar.lap)]) / 1000 / 60;
            i4 = 25;
            do {
                hudSprite.drawFrame(graphics, 3 + i9 % 10, i4, 12, 0);
                i4 -= digitWidth;
            } while ((i9 /= 10) != 0);
            int i10 = 25 + digitWidth;
            hudSprite.drawFrame(graphics, 13, i10, 12, 0);
            int i11 = i10 + colonWidth;
            drawTwoDigits(hudSprite, 3, i8 / 1000 % 60, i11, 12, digitWidth);
            int i12 = i11 + digitWidth * 2;
            hudSprite.drawFrame(graphics, 13, i12, 12, 0);
            drawTwoDigits(hudSprite, 3, i8 % 1000 / 10, i12 + colonWidth, 12, digitWidth);
        }
        hudSprite.drawModule(graphics, 1, 17, 139, 0, 0, 0);
        // The needle pivots at (17,139) with a length of 8 pixels. Subtracting the angle from 512,
        // a quarter of the 2048-step turn, gives the second axis. The products are shifted right
        // by 12 because the sine values are 12-bit fixed point.
        int i1 = 17 + (Resources.sine[needleAngle & 0x7ff] * 8 >> 12);
        int i2 = 139 + (Resources.sine[512 - needleAngle & 0x7ff] * 8 >> 12);
        graphics.setColor(16711680);
        graphics.drawLine(17, 139, i1, i2);
        lastNeedleAngle = needleAngle;
        // The gear is captured before a pending downshift lowers Car.gear, so this frame still
        // draws the previous gear. The downshift never goes below gear 1.
        int i3 = Car.gear;
        if (downshiftPressed && Car.gear > 1) {
            Car.gear--;
        }
        hudSprite.drawModule(graphics, 48, 45, 136, 0, 0, 0);
        hudSprite.drawModule(graphics, 49 + i3 - 1, 45, 136, 0, 0, 0);
        hudSprite.drawModule(graphics, 55, 60, 127, 0, 0, 0);
        drawNumber(displaySpeed(playerCar.speed), -1, 0, 0, 60, 127, 20);
        hudDirty &= ~0x10;
        int[] bounds = new int[4];
        // getBounds returns values with 8 fractional bits, so each one is shifted right by 8 to
        // get pixels.
        hudSprite.getBounds(bounds, 4, 0, 0, 0, 0, 0);
        bounds[0] >>= 8;
        bounds[1] >>= 8;
        bounds[2] >>= 8;
        bounds[3] >>= 8;
        // turbo gauge is filled up to the height matching the turbo level
        int turbo = turboLevel;
        // Example: a gauge 40 pixels tall at turbo 2385 gives 139 - 20 = 119. The clip then starts
        // at row 119, so only the lower half of module 4 shows. At turbo 0 the result is 139 and
        // the fill is skipped.
        int i4 = 139 - (bounds[3] - bounds[1]) * turbo / 4770;
        graphics.setClip(-viewOffsetX, i4 - viewOffsetY, 128, 140);
        if (i4 != 139) {
            hudSprite.drawModule(graphics, 4, 17, 139, 0, 0, 0);
        }
        graphics.setClip(0, 0, 128, 140);
        AnimSprite sprite;
        Graphics target;
        int i5;
        // A full gauge at 4770 alternates modules 2 and 3 every frame, so it blinks.
        if (turbo == 4770) {
            sprite = hudSprite;
            target = graphics;
            i5 = 2 + frameCount % 2;
        } else {
            sprite = hudSprite;
            target = graphics;
            i5 = 2;
        }
        sprite.drawModule(target, i5, 17, 139, 0, 0, 0);
        drawIndicator(pendingIndicator);
    }

    // Fills a vertically centred panel for the given number of rows and returns its top.
    private static int drawPanel(int i, int i1, int i2, int i3) {
        // Each row is 13 pixels. Example: 4 rows give a height of 52 and a top of (140 - 52) / 2 =
        // 44. The last argument is unused.
        int i4 = 13 * i;
        int i5 = (140 - i4) / 2;
        graphics.setColor(i1);
        fillArea(3, i5, 122, i4);
        return i5;
    }

    /**
     * Highlights row i1 of a panel whose first row starts at i. The 111x12 outline fits inside the
     * 112x13 fill.
     */
    private static void drawMenuRow(int i, int i1, int i2) {
        graphics.setColor(i2);
        graphics.fillRect(8, i + 13 * i1 - 1, 112, 13);
        graphics.setColor(0);
        graphics.drawRect(8, i + 13 * i1 - 1, 111, 12);
    }

    /**
     * Draws tens then units as frames counted from frame i, spaced i4 apart, so 7 is drawn as 0
     * then 7. Values over 99 draw nothing.
     */
    private static void drawTwoDigits(AnimSprite sprite, int i, int i1, int i2, int i3, int i4) {
        if (i1 > 99) {
            return;
        }
        int i5 = i1 / 10;
        int i6 = i1 % 10;
        sprite.drawFrame(graphics, i + i5, i2, i3, 0);
        sprite.drawFrame(graphics, i + i6, i2 + i4, i3, 0);
    }

    // Moves the rev needle towards the angle for the speed within the current gear.
    private static void updateNeedle(int i) {
        // Example: gear speeds 100 and 200 at speed 150 give (50 * 512) / 100 = 256, so the target
        // is 1280. The offset is clamped to 0..768 above the base of 1024. The two gear speeds
        // must differ, and Car.gear must be at least 1.
        needleAngle = 1024;
        int i1 = playerCar.gearSpeeds[Car.gear - 1];
        int i2 = playerCar.gearSpeeds[Car.gear];
        int i3;
        int i4;
        if ((i3 = (playerCar.speed - i1) * 512 / (i2 - i1)) > 768) {
            i4 = 768;
            i3 = i4;
        } else if (i3 < 0) {
            i4 = 0;
            i3 = i4;
        }
        needleAngle += i3;
        // The weight i*5 is clamped to 0..4096, a 12-bit fraction of the way from lastNeedleAngle
        // to the target. Example: i = 410 gives 2050, about half the gap; i = 820 or more jumps
        // all the way.
        needleAngle = lastNeedleAngle + (Math.min(Math.max(i * 5, 0), 4096) * ((needleAngle & 0x7ff) - lastNeedleAngle) >> 12);
    }

    // Projects the eight road segments ahead of the camera onto the screen.
    private static void projectRoad() throws Exception {
        int i = 0;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int segment = cameraSegment;
        int curve = cameraCurve;
        // Pitch is taken relative to the camera so that a level camera sees its own segment as
        // flat.
        int i4 = segmentPitches[segment] - cameraPitch;
        int i5 = -cameraLateral;
        int i6 = -cameraPosition;
        int i7 = -cameraHeight;
        // The player's height gain along its segment's slope. If the player is already one segment
        // ahead of the camera, a full 1024-unit segment's gain is added. Subtracting it and
        // cameraLift from the start height keeps the camera level with the car.
        int i8 = playerCar.position * Resources.sine[512 - (segmentPitches[playerCar.segment] - cameraPitch) & 0x7ff] >> 12;
        if (playerCar.segment != cameraSegment) {
            i8 += Resources.sine[512 - (segmentPitches[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int i9 = i7 - (i8 + cameraLift);
        int i10 = roadHalfWidth << 1;
        int i11;
        for (i11 = 0; i11 < 8; i11++) {
            sliceCarCount[i11] = 0;
            sliceObjectCount[i11] = 0;
            // The slice's direction comes from the accumulated curve and the relative pitch. Each
            // step shifts the direction components left by 10 and right by 12, which multiplies
            // 12-bit fixed-point values by 1024 units, the length of a segment.
            int i12 = -Resources.sine[512 - curve & 0x7ff];
            short s = Resources.sine[i4 & 0x7ff];
            short s1 = Resources.sine[512 - i4 & 0x7ff];
            sliceSegments[i11] = segment;
            sliceX[i11] = i5;
            sliceY[i11] = i6;
            sliceZ[i11] = i9;
            sliceDx[i11] = i12;
            sliceDy[i11] = s;
            sliceDz[i11] = s1;
            int i13 = i5 - roadHalfWidth;
            int i14 = i6;
            int i15 = i9;
            i5 += i12 << 10 >> 12;
            i6 += s << 10 >> 12;
            i9 += s1 << 10 >> 12;
            i1 = i5 - roadHalfWidth;
            i2 = i6;
            i3 = i9;
            sliceScreenWidth[i11] = 0;
            sliceScale[i11] = 0;
            // A slice whose far end is nearer than depth 500 keeps width and scale 0.
            if (i2 >= 500) {
                // clip the slice against the near plane
                if (i14 < 500) {
                    // The near end is moved along the slice to depth 500. Example: a near end at
                    // 300 and a far end at 800 move 200/500 of the way.
                    i13 = (i1 - i13) * (500 - i14) / (i2 - i14) + i13;
                    i15 = (i3 - i15) * (500 - i14) / (i2 - i14) + i15;
                    i14 = 500;
                }
                // The scale is the focal length over depth with 12 fractional bits. Example: depth
                // 1024 gives 512, so lateral offsets shrink to one eighth around screen centre x =
                // 64. Screen y is rounded up to an even row.
                int i16 = (focalLength << 12) / i14;
                int i17 = horizonY - (i15 * i16 >> 12);
                int i18 = 64 + (i13 * i16 >> 12);
                int i19 = i10 * i16 >> 12;
                int i20 = i17 + 1 & ~1;
                int i21;
                // The on-screen width is clamped to 22..486. When an over-wide slice is narrowed,
                // x moves by half the excess plus a share of it set by cameraLateral over the full
                // road width.
                if (i19 < 22) {
                    i18 += i19 - 22 >> 1;
                    i21 = 22;
                    i19 = i21;
                } else if (i19 > 486) {
                    int i22 = i19 - 486;
                    i18 += (i22 >> 1) + i22 * cameraLateral / (roadHalfWidth << 1);
                    i21 = 486;
                    i19 = i21;
                }
                sliceScreenX[i11] = i18;
                sliceScreenY[i11] = i20;
                sliceScreenWidth[i11] = i19;
                sliceScale[i11] = i16;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            curve += segmentCurves[segment];
            i4 = segmentPitches[segment] - cameraPitch;
        }
        int[] target;
        int i12;
        int i13;
        // After the loop, i1 to i3 hold the far edge of the last slice, which fills entry 8. Here
        // the width has only a lower bound. At depth 0, the scale and width of entry 8 are both
        // set to 0.
        if (i2 != 0) {
            int i14 = (focalLength << 12) / i2;
            int i15 = horizonY - (i3 * i14 >> 12);
            int i16 = 64 + (i1 * i14 >> 12);
            int i17 = i10 * i14 >> 12;
            int i18 = i15 + 1 & ~1;
            sliceX[i11] = i5;
            sliceY[i11] = i6;
            sliceZ[i11] = i9;
            if (i17 < 22) {
                i16 += i17 - 22 >> 1;
                i17 = 22;
            }
            sliceScreenX[i11] = i16;
            sliceScreenY[i11] = i18;
            sliceScreenWidth[i11] = i17;
            target = sliceScale;
            i12 = i11;
            i13 = i14;
        } else {
            sliceScale[i11] = 0;
            target = sliceScreenWidth;
            i12 = i11;
            i13 = 0;
        }
        target[i12] = i13;
    }
}
