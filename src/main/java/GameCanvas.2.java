/*
 * Handles screen changes and one-off screen setup for a game canvas. setScreen records the old
 * screen, resets per-screen counters, and then runs setup for certain screen ids: resetting all
 * race state, starting music, or drawing a whole menu frame between beginFrame and swapToBuffer.
 * showScreenWithReturn, go and swapBack build simple navigation on top of it through returnScreen
 * and previousScreen. initTables fills the static lookup tables and allocates sprite arrays and
 * buffers, then asks AssetLoader for resources. drawCarSlot picks a car frame either from the
 * car's screen height or, on screen 38, from a progress value. Every field is static, so all of
 * these methods share one copy of state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides being the drawing surface, the canvas implements Runnable and receives soft-key commands
 * through commandAction.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int[] mainMenuTextIds;
    static int[] pauseMenuTextIds;
    static int[] menuScreenOrder;
    static int[] numberKeyCodes;
    static int[][] menuDefinitions;
    static int[] scoreThresholds;
    static int[] bonusValues;
    static int[] helpTextIds;
    /**
     * Sizes the record arrays in initTables: recordValues and recordBytes get recordCount * 4
     * entries (12 with the default of 3), and recordFlags gets recordCount entries.
     */
    static int recordCount = 3;
    static int[][] levelLayout;
    static int[][] optionTextPairs;
    static int[][] scratchGrid;
    static int[][] mapData;
    static Graphics graphics = null;
    static long startTime;
    static byte[] scratchBytes;
    static byte[] saveBytes;
    static boolean running;
    static boolean needsRepaint;
    static boolean keyHeld = false;
    static boolean exitRequested = false;
    static int stateTicks = 0;
    static int frameCount = 0;
    static long lastFrameTime = 0L;
    static int pendingScreen = -1;
    static long timerStart;
    static boolean loading = false;
    static int screen;
    static int previousScreen;
    static int returnScreen;
    static int screenParam;
    static byte screenStep;
    static boolean screenChanged;
    static Command leftSoftCommand;
    static Command rightSoftCommand;
    static Command firstTextCommand;
    static Command secondTextCommand;
    static Command thirdTextCommand;
    static Command fourthTextCommand;
    static Command firstBlankCommand;
    static Command secondBlankCommand;
    static Image splashImage;
    static int highlightIndex;
    static Image logoImage;
    static byte[] loadingText;
    static int[] cursor;
    static int[] trackOffsets;
    static byte[] selections;
    static int gameMode;
    static int raceTime;
    static boolean musicPaused;
    static boolean musicOff;
    static boolean finishReached;
    static int[] raceStats;
    static boolean confirmShown;
    static int selectedTextX;
    static int selectedTextY;
    static Image trackImage;
    static int[][][] trackRequirements;
    static boolean dataLoaded;
    static boolean firstMusicPlay = true;
    static int recordIndex;
    static int credits;
    static byte[] recordBytes;
    static int[] highScores;
    static byte[] highScoreTracks;
    static int bufferPos;
    static byte[] recordFlags;
    static long raceStartTime;
    static int currentLap;
    static int racersLeft;
    static int speedScale;
    static int zoom;
    static boolean raceFinished;
    static Sprite[] carSprites;
    static Sprite[] uiSprites;
    static byte[] sharedBuffer;
    static int[] slotSprite;
    static int[] slotFrames;
    static Sprite[] fontSprites;
    static int cameraOffset;
    static int cameraDistance;
    static int shakeAmount;
    static int bumpTimer;
    static int bumpCount;
    static int skidTimer;
    static int skidCount;
    static int passCount;
    static int bestLapTime;
    /**
     * Starting boost charge; screen 38 setup puts it back to 12.
     */
    static int boostCharge = 12;
    static int boostTimer;
    /**
     * Starting boost count; screen 38 setup puts it back to 3.
     */
    static int boostsLeft = 3;
    static boolean warningShown;
    static int warningTimer;
    static boolean warningActive;
    static int cameraSpeed;
    static int cameraTurn;
    static int cameraSegment;
    static int cameraSegmentPos;
    static int cameraLane;
    static int cameraDeltaX;
    static int cameraDeltaY;
    static int cameraDrift;
    static int cameraBounce;
    static int cameraSway;
    static int cameraLag;
    static Image horizonImage;
    static int curveOffset;
    static int savedPosition;
    static int currentPosition;
    static int curveTarget;
    static int segmentCount;
    static int[] segmentHeights;
    static int racerCount;
    static int playerSpriteIndex;
    static CarModel playerCar;
    static CarModel focusCar;
    static int activeRacers;
    static int recordRank = 0;
    static boolean raceStarted;
    static int lapTotal;
    /**
     * One time per lap, indexed by playerCar.lap when screen 29 is entered, and zeroed whenever
     * screen 38 is set up.
     */
    static int[] lapTimes = new int[10];
    static int inputDelay;
    static boolean inputLocked;
    static int countdown;
    static int musicTrack;
    static int playerPalette;
    static int horizonY;
    static int raceScore;
    static int scoreBonus;
    static int[] recordValues;
    static int comboCount;
    static int comboTimer;
    static int comboLevel;
    static int carDurability;
    public static int hudColor;
    static StartupTask startupTask;

    /**
     * previousScreen must be saved before screen is overwritten, because swapBack depends on it.
     * screenStep and stateTicks restart at zero for every screen, and screenChanged and
     * needsRepaint are raised. Two separate if-chains follow, so a screen can match one branch in
     * each; screen 28 clears the buffer in the first chain and starts the startup thread in the
     * second.
     */
    static void setScreen(int newScreen) {
        previousScreen = screen;
        screen = newScreen;
        screenStep = 0;
        stateTicks = 0;
        screenChanged = true;
        needsRepaint = true;
        if (newScreen == 29) {
            // Adds the time of the lap the player is on to the running total; with raceTime 30000
            // and lapTimes[lap] 45000, raceTime becomes 75000.
            raceTime += lapTimes[playerCar.lap];
        } else if (newScreen == 38) {
            // Screen 38 resets every race variable before a race starts.
            speedScale = 1024;
            CarModel.lapRecord = 99999;
            // Any exception in this block is caught and dropped, which leaves the remaining fields
            // unchanged. The resets after the catch run either way, which is why several of them
            // appear twice.
            try {
                scoreBonus = 0;
                carDurability = playerCar.attributes[3];
                comboLevel = 0;
                comboTimer = 0;
                comboCount = 0;
                trackImage = null;
                countdown = 0;
                cameraOffset = 128;
                cameraDistance = 1080;
                curveTarget = 0;
                musicPaused = false;
                musicOff = false;
                warningActive = false;
                warningTimer = 0;
                for (int index = 0; index < 10; index++) {
                    lapTimes[index] = 0;
                }
                raceTime = 0;
                focusCar.active = false;
                playerCar.placeAt(0, segmentCount - 1, 1023, 0);
                playerCar.speed = 0;
                playerCar.steer = 0;
                playerCar.accel = 0;
                CarModel.raceState = 1;
                playerCar.active = true;
                cameraSpeed = 0;
                cameraTurn = 0;
                cameraSegment = playerCar.segment;
                // Starts the camera 640 position units behind the car, where a segment is 1024
                // units long. With segmentPos 300 this gives -340, and the wrap below turns it
                // into 684 in the preceding segment.
                cameraSegmentPos = playerCar.segmentPos - 640;
                cameraLane = playerCar.lane;
                cameraDeltaX = 0;
                cameraDrift = 0;
                cameraBounce = 0;
                // Camera sits behind the car: wrap back into the previous segment
                if (cameraSegmentPos < 0) {
                    cameraSegmentPos += 1024;
                    cameraSegment--;
                    // Going back from segment 0 wraps to the last segment; with segmentCount 40
                    // the camera ends up in segment 39.
                    if (cameraSegment < 0) {
                        cameraSegment += segmentCount;
                    }
                }
                curveOffset = 0;
                cameraLag = 60;
                raceStarted = false;
                cameraLane = playerCar.lane;
                CarModel.resetRacers();
                // Mode 3 races with one active racer and two laps (set just below); every other
                // mode uses racerCount racers and one lap.
                activeRacers = gameMode == 3 ? 1 : racerCount;
                raceStartTime = 0L;
                zoom = 1024;
                lapTotal = 1;
                // Clears all raceStats entries; initTables allocates 18 of them.
                for (int index = 0; index < raceStats.length; index++) {
                    raceStats[index] = 0;
                }
                if (gameMode == 3) {
                    lapTotal = 2;
                }
                raceFinished = false;
                currentPosition = savedPosition;
                curveOffset = 0;
                CarModel.placeRacers();
                currentLap = 0;
                racersLeft = activeRacers;
                zoom = 1024;
                shakeAmount = 0;
                cameraSway = 0;
                cameraDeltaY = 0;
                CarModel.finishedCount = 0;
                // The first three racers get a base value of 30 * speedFactor >> 7 and the rest
                // get 20 * speedFactor >> 7. With speedFactor 128 that is 30 and 20. Column 0
                // copies column 1, and column 2 stores the racer's own index.
                for (int racer = 0; racer < racerCount; racer++) {
                    if (racer < 3) {
                        CarModel.racerStats[racer][1] = 30 * CarModel.speedFactor >> 7;
                    } else {
                        CarModel.racerStats[racer][1] = 20 * CarModel.speedFactor >> 7;
                    }
                    CarModel.racerStats[racer][0] = CarModel.racerStats[racer][1];
                    CarModel.racerStats[racer][2] = racer;
                }
            } catch (Exception exception) {
            }
            // These resets sit outside the try, so they take effect even if the block above threw
            // partway through.
            for (int index = 0; index < 10; index++) {
                lapTimes[index] = 0;
            }
            raceTime = 0;
            scoreBonus = 0;
            carDurability = playerCar.attributes[3];
            warningTimer = 0;
            boostTimer = 0;
            bestLapTime = 0;
            passCount = 0;
            skidCount = 0;
            skidTimer = 0;
            bumpCount = 0;
            bumpTimer = 0;
            boostCharge = 12;
            boostsLeft = 3;
            finishReached = false;
            warningActive = false;
            warningShown = false;
            CarModel.collisionCount = 0;
            comboLevel = 0;
            comboTimer = 0;
            comboCount = 0;
            trackImage = null;
            countdown = 0;
            // 65280 is 0x00FF00, pure green in the 0xRRGGBB form that Graphics.setColor takes.
            hudColor = 65280;
            warningActive = false;
            warningTimer = 0;
        } else if (newScreen == 28 || newScreen == 26) {
            beginFrame();
            clearArea(0, 0, 128, 140);
            clipTo(0, 0, 128, 140);
            swapToBuffer();
        } else if (newScreen == 35) {
            // If the music state is 0, music 0 is started; otherwise the race's music track
            // resumes unless music has been switched off or paused.
            if (AssetLoader.musicState == 0) {
                AssetLoader.startMusic(0);
            } else if (!musicOff && !musicPaused) {
                AssetLoader.playMusic(musicTrack, 0);
            }
        } else if (newScreen == 24) {
            // Screens 24 and 23 use the same layout: the screen is filled black and one wrapped
            // loader text (85 here, 84 below) is drawn at 64,70.
            beginFrame();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 140);
            drawBytesAlt(wrapLines(AssetLoader.getText(85), 0, 78), 0, 64, 70, 3);
            swapToBuffer();
        } else if (newScreen == 23) {
            beginFrame();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 140);
            drawBytesAlt(wrapLines(AssetLoader.getText(84), 0, 78), 0, 64, 70, 3);
            swapToBuffer();
        } else if (newScreen == 13) {
            // firstMusicPlay makes menu music start only the first time either the main menu or
            // track select is shown; screen 19 clears the same flag.
            if (firstMusicPlay) {
                AssetLoader.playMusic(0, 1);
                firstMusicPlay = false;
            }
            resetNavigation(0);
            // The slot count equals the number of main menu entries, six from initTables.
            initSlots(mainMenuTextIds.length);
            beginFrame();
            clipTo(0, 0, 128, 140);
            drawBackground();
            updateCommands();
            clipTo(0, 0, 128, 140);
            fontSprites[0].palette = 3;
            // Item n is drawn with its text at y 63 + 14n and its backing sprite 7 pixels higher,
            // so item 2 has text at 91 and sprite at 84. The text x grows by 9 per row, from 12 to
            // 57, which staggers the list.
            for (int item = 0; item < mainMenuTextIds.length; item++) {
                uiSprites[0].paint(graphics, 0, 0, 63 + item * 14 - 7,
                        0);
                drawResourceText(mainMenuTextIds[item], 0, 12 + item * 9, 63 + item * 14, 6);
                // Stores where the highlighted item's text was drawn, read from the position
                // Sprite recorded for the last text drawn.
                if (item == cursor[0]) {
                    selectedTextX = Sprite.lastTextX;
                    selectedTextY = Sprite.lastTextY;
                }
            }
            swapToBuffer();
        } else if (newScreen == 19) {
            // Screen 19 is track select. The cursor sprite is placed at track 0's marker position,
            // with y shifted down 20 to match where the track image is drawn, and the cursor index
            // comes from the saved selection.
            setCursorPos(levelLayout[0][4] + 0, levelLayout[0][5] + 20);
            cursor[0] = 0;
            cursor[0] = selections[1];
            confirmShown = false;
            beginFrame();
            clipTo(0, 0, 128, 140);
            drawBackground();
            // Anchor 20 is TOP | LEFT in MIDP, so the image's top-left corner goes at 0,20.
            graphics.drawImage(trackImage, 0, 20, 20);
            for (int track = 0; track < 3; track++) {
                // A track whose credit requirement is above the player's credits gets frame 15 and
                // any other track gets frame 16. With 500 credits and a requirement of 1000, frame
                // 15 is used.
                if (credits < trackRequirements[track][0][2]) {
                    uiSprites[0].paintFrame(graphics, 15, levelLayout[track][4] + 0,
                            levelLayout[track][5] + 20, 0, 0, 0);
                } else {
                    uiSprites[0].paintFrame(graphics, 16, levelLayout[track][4] + 0,
                            levelLayout[track][5] + 20, 0, 0, 0);
                }
            }
            if (firstMusicPlay) {
                AssetLoader.playMusic(0, 1);
                firstMusicPlay = false;
            }
            uiSprites[0].paintFrame(graphics, 0, 0, 1, 0, 0, 0);
            fontSprites[0].palette = 1;
            drawResourceText(20, 0, 64, 4, 17);
            // Draws a white bar with a grey inside (y 97 to 110) and a dark strip at the bottom.
            // The strip holds text 43 and the credit total at x 88, a footer that screens 20 and
            // 21 repeat.
            graphics.setColor(16777215);
            graphics.fillRect(0, 97, 128, 13);
            graphics.setColor(8355711);
            graphics.fillRect(0, 98, 128, 11);
            graphics.setColor(3091753);
            graphics.fillRect(0, 130, 128, 10);
            fontSprites[0].palette = 0;
            drawResourceText(43, 0, 18,
                    131, 20);
            drawNumber(credits, -1, 0, 0,
                    88, 131, 20);
            updateCommands();
            swapToBuffer();
        } else if (newScreen == 20) {
            // Arriving from track select, the track comes from the cursor there; from any other
            // screen it comes from the saved selection. It has to be read before cursor[0] is
            // reset on the next lines.
            int track = cursor[0];
            if (previousScreen != 19) {
                track = selections[1];
            }
            cursor[0] = 0;
            beginFrame();
            clipTo(0, 0, 128, 140);
            drawBackground();
            graphics.setColor(5920340);
            graphics.fillRect(0, 22, 128, 34);
            graphics.setColor(4145470);
            graphics.fillRect(0, 56, 128, 56);
            graphics.setColor(6118238);
            graphics.fillRect(0, 116, 128, 13);
            graphics.setColor(3091753);
            graphics.fillRect(0, 129, 128, 13);
            graphics.setColor(8947848);
            graphics.drawLine(0, 70, 128, 70);
            uiSprites[0].paintFrame(graphics, 0, 0, 1, 0, 0, 0);
            fontSprites[0].palette = 1;
            drawResourceText(21, 0, 64, 4, 17);
            // Track sprite frames begin at 5, so tracks 0 to 2 use frames 5 to 7. The name text id
            // comes from levelLayout column 1 (102 to 104).
            uiSprites[0].paintFrame(graphics, 5 + track, 15, 116, 0, 0, 0);
            fontSprites[0].palette = 0;
            drawResourceText(levelLayout[track][1], 0, 70, 119, 17);
            fontSprites[0].palette = 0;
            drawResourceText(43, 0, 18,
                    131, 20);
            drawNumber(credits, -1, 0, 0,
                    88, 131, 20);
            updateCommands();
            swapToBuffer();
        } else if (newScreen == 21) {
            cursor[0] = 0;
            beginFrame();
            clipTo(0, 0, 128, 140);
            drawBackground();
            graphics.setColor(4014653);
            graphics.fillRect(0, 106, 128, 21);
            graphics.setColor(5789525);
            graphics.fillRect(0, 21, 128, 80);
            graphics.setColor(2829097);
            graphics.fillRect(0, 130, 128, 10);
            graphics.setColor(0);
            graphics.drawLine(0, 20, 128, 20);
            graphics.drawLine(0, 105, 128, 105);
            graphics.drawLine(0, 101, 128, 101);
            graphics.drawLine(0, 127, 128, 127);
            uiSprites[0].paintFrame(graphics, 0, 0, 1, 0, 0, 0);
            fontSprites[0].palette = 1;
            drawResourceText(22, 0, 64, 4, 17);
            fontSprites[0].palette = 0;
            // Three rows of text (ids 99 to 101) sit 7 pixels apart, starting at y 78, each with
            // sprite frame 4 drawn at x 54 on the same row.
            drawResourceText(99, 0, 9, 78, 20);
            drawResourceText(100, 0, 9, 85, 20);
            drawResourceText(101, 0, 9, 92, 20);
            uiSprites[0].paintFrame(graphics, 4, 54, 78, 0, 0, 0);
            uiSprites[0].paintFrame(graphics, 4, 54, 85, 0, 0, 0);
            uiSprites[0].paintFrame(graphics, 4, 54, 92, 0, 0, 0);
            fontSprites[0].palette = 0;
            drawResourceText(43, 0, 18,
                    131, 20);
            drawNumber(credits, -1, 0, 0,
                    88, 131, 20);
            updateCommands();
            swapToBuffer();
        } else if (newScreen == 25) {
            // Screen 25 is the results screen. The score is committed before the record rank is
            // computed; persistState(true) runs after the frame is shown.
            commitScore();
            recordRank = computeRecordRank();
            beginFrame();
            drawBackground();
            AssetLoader.playMusic(0, 1);
            try {
                uiSprites[0].paintFrame(graphics, 14, 0, 0, 0, 0, 0);
                uiSprites[0].paintFrame(graphics, 14, 0, 38, 0, 0, 0);
                // The position graphic and, below, the result text (65 + activeRacers) both depend
                // on the number of active racers.
                uiSprites[0].paint(graphics, 9 + activeRacers, 110, 39, 0);
                uiSprites[0].paintFrame(graphics, 0, 0, 53, 0, 0, 0);
                uiSprites[0].paintFrame(graphics, 0, 0, 68, 0, 0, 0);
                uiSprites[0].paintFrame(graphics, 14, 0, 83, 0, 0, 0);
                uiSprites[0].paintFrame(graphics, 14, 0, 98, 0, 0, 0);
                uiSprites[0].paintFrame(graphics, 14, 0, 113, 0, 0, 0);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            drawResourceText(64, 0, 64, 2, 17);
            drawResourceText(65 + activeRacers, 0, 1, 41, 20);
            drawResourceText(31, 0, 1, 56, 20);
            drawResourceText(32, 0, 1, 71, 20);
            drawResourceText(33, 0, 1, 86, 20);
            drawResourceText(34, 0, 1, 101, 20);
            // A rank of -1 shows text 35 in place of a rank number; any other rank shows text 36
            // with the number right-aligned at x 126.
            if (recordRank == -1) {
                drawResourceText(35, 0, 1, 116, 20);
            } else {
                drawResourceText(36, 0, 1, 116, 20);
                drawNumber(recordRank, -1, 0, 0, 126, 116, 24);
            }
            drawNumber(raceScore, -1, 0, 0, 126, 86, 24);
            drawNumber(credits, -1, 0, 0, 126, 101, 24);
            // raceTime is in milliseconds and is shown as minutes, seconds and hundredths: 83456
            // gives 83456/1000/60 = 1, 83 % 60 = 23 and 456/10 = 45, so 1:23:45.
            drawNumber(raceTime / 1000 / 60, -1, 131072, 0, 89, 56, 24);
            drawString(":", 0, 90, 56, 20);
            drawNumber(raceTime / 1000 % 60, -1, 131072, 0, 97, 56, 20);
            drawString(":", 0, 110, 56, 20);
            drawNumber(raceTime % 1000 / 10, -1, 131072, 0, 117, 56, 20);
            // Five sprites are drawn at x 128 - 10 * star, that is at 128, 118, 108, 98 and 88.
            for (int star = 0; star < 5; star++) {
                uiSprites[0].paintRegion(graphics, 0, 0, 110 - star * 10 + 18, 75, 0, 0, 0);
            }
            swapToBuffer();
            persistState(true);
        }
        // Screen 9 draws the loading text at the top of the screen and starts the startup task
        // with its loading flag set; screen 28 starts the same task with the flag cleared. Each
        // call starts a new Thread on the same task object.
        if (newScreen == 9) {
            beginFrame();
            graphics.setClip(0, 0, 128, 140);
            graphics.setColor(0);
            graphics.fillRect(34, 0, 60, 14);
            findLineBreak(loadingText, 0, 64, 7, 3);
            swapToBuffer();
            StartupTask.showLoading = true;
            new Thread(startupTask).start();
        } else if (newScreen == 28) {
            StartupTask.showLoading = false;
            new Thread(startupTask).start();
        }
    }

    /**
     * returnScreen is set after setScreen, so any setup inside setScreen still sees the previous
     * return target; go later moves to the new one.
     */
    static void showScreenWithReturn(int newScreen, int nextScreen) {
        setScreen(newScreen);
        returnScreen = nextScreen;
    }

    private static void go() {
        setScreen(returnScreen);
    }

    /**
     * setScreen saves the current screen as previousScreen first, so calling this twice in a row
     * switches back and forth between the same two screens.
     */
    private static void swapBack() {
        setScreen(previousScreen);
    }

    /**
     * Command type 8 is Command.ITEM in MIDP, and all six commands use priority 1. Four labels
     * come from loader text ids 93, 91, 92 and 90; the other two have blank labels.
     */
    private static void createCommands() {
        firstTextCommand = new Command(new String(AssetLoader.getText(93)), 8, 1);
        secondTextCommand = new Command(new String(AssetLoader.getText(91)), 8, 1);
        thirdTextCommand = new Command(new String(AssetLoader.getText(92)), 8, 1);
        fourthTextCommand = new Command(new String(AssetLoader.getText(90)), 8, 1);
        firstBlankCommand = new Command("  ", 8, 1);
        secondBlankCommand = new Command("  ", 8, 1);
    }

    /**
     * Commands are matched by identity, and the two soft commands are passed on as key codes 21
     * and 22, so soft keys go through the same handling as real key presses. Any other command is
     * ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == leftSoftCommand) {
            this.keyPressed(21);
        } else if (command == rightSoftCommand) {
            this.keyPressed(22);
        }
    }

    private static void initTables() throws Exception {
        // Must come before the record arrays further down, all of which are sized from
        // recordCount.
        recordValues = new int[recordCount * 4];
        mainMenuTextIds = new int[6];
        mainMenuTextIds[0] = 2;
        mainMenuTextIds[1] = 3;
        mainMenuTextIds[2] = 4;
        mainMenuTextIds[3] = 5;
        mainMenuTextIds[4] = 6;
        mainMenuTextIds[5] = 8;
        pauseMenuTextIds = new int[3];
        pauseMenuTextIds[0] = 9;
        pauseMenuTextIds[1] = 10;
        pauseMenuTextIds[2] = 82;
        menuScreenOrder = new int[7];
        menuScreenOrder[0] = 1;
        menuScreenOrder[1] = 2;
        menuScreenOrder[2] = 3;
        menuScreenOrder[3] = 4;
        menuScreenOrder[4] = 7;
        menuScreenOrder[5] = 6;
        menuScreenOrder[6] = 8;
        numberKeyCodes = new int[8];
        // 49 to 56 are the character codes of the digits 1 to 8, which MIDP uses as the key codes
        // of the number keys 1 to 8.
        numberKeyCodes[0] = 49;
        numberKeyCodes[1] = 50;
        numberKeyCodes[2] = 51;
        numberKeyCodes[3] = 52;
        numberKeyCodes[4] = 53;
        numberKeyCodes[5] = 54;
        numberKeyCodes[6] = 55;
        numberKeyCodes[7] = 56;
        // Fifteen rows of different lengths. The values 91 and 93 that appear in many rows are the
        // same text ids createCommands loads for command labels.
        menuDefinitions = new int[15][];
        menuDefinitions[0] = new int[9];
        menuDefinitions[0][0] = 13;
        menuDefinitions[0][1] = 11;
        menuDefinitions[0][2] = 91;
        menuDefinitions[0][3] = 6;
        menuDefinitions[0][4] = 2;
        menuDefinitions[0][5] = 8;
        menuDefinitions[0][6] = 9;
        menuDefinitions[0][7] = 10;
        menuDefinitions[0][8] = 12;
        menuDefinitions[1] = new int[3];
        menuDefinitions[1][1] = 93;
        menuDefinitions[1][2] = 91;
        menuDefinitions[2] = new int[4];
        menuDefinitions[2][0] = 19;
        menuDefinitions[2][1] = 93;
        menuDefinitions[2][2] = 91;
        menuDefinitions[2][3] = 3;
        menuDefinitions[3] = new int[4];
        menuDefinitions[3][0] = 20;
        menuDefinitions[3][1] = 93;
        menuDefinitions[3][2] = 91;
        menuDefinitions[3][3] = 11;
        menuDefinitions[4] = new int[5];
        menuDefinitions[4][1] = 93;
        menuDefinitions[4][2] = 91;
        menuDefinitions[4][3] = 5;
        menuDefinitions[4][4] = 1;
        menuDefinitions[5] = new int[1];
        menuDefinitions[5][0] = 27;
        menuDefinitions[6] = new int[1];
        menuDefinitions[6][0] = 26;
        menuDefinitions[7] = new int[1];
        menuDefinitions[7][0] = -1;
        menuDefinitions[8] = new int[4];
        menuDefinitions[8][0] = 16;
        menuDefinitions[8][1] = 93;
        menuDefinitions[8][2] = 91;
        menuDefinitions[8][3] = 13;
        menuDefinitions[9] = new int[3];
        menuDefinitions[9][0] = 17;
        menuDefinitions[9][1] = 93;
        menuDefinitions[9][2] = 12;
        menuDefinitions[10] = new int[3];
        menuDefinitions[10][0] = 18;
        menuDefinitions[10][1] = 93;
        menuDefinitions[10][2] = 12;
        menuDefinitions[11] = new int[4];
        menuDefinitions[11][0] = 21;
        menuDefinitions[11][1] = 93;
        menuDefinitions[11][2] = 91;
        menuDefinitions[11][3] = 5;
        menuDefinitions[12] = new int[5];
        menuDefinitions[12][0] = 14;
        menuDefinitions[12][1] = 12;
        menuDefinitions[12][2] = 91;
        menuDefinitions[12][3] = -1;
        menuDefinitions[12][4] = 7;
        menuDefinitions[13] = new int[5];
        menuDefinitions[13][0] = 14;
        menuDefinitions[13][1] = 11;
        menuDefinitions[13][2] = 91;
        menuDefinitions[13][3] = -1;
        menuDefinitions[13][4] = 14;
        menuDefinitions[14] = new int[1];
        menuDefinitions[14][0] = 1;
        // 31 thresholds in ascending order, in steps of 20000 up to 300000 and then of 50000; the
        // last three are all 900000.
        scoreThresholds = new int[31];
        scoreThresholds[0] = 0;
        scoreThresholds[1] = 8000;
        scoreThresholds[2] = 20000;
        scoreThresholds[3] = 40000;
        scoreThresholds[4] = 60000;
        scoreThresholds[5] = 80000;
        scoreThresholds[6] = 100000;
        scoreThresholds[7] = 120000;
        scoreThresholds[8] = 140000;
        scoreThresholds[9] = 160000;
        scoreThresholds[10] = 180000;
        scoreThresholds[11] = 200000;
        scoreThresholds[12] = 220000;
        scoreThresholds[13] = 240000;
        scoreThresholds[14] = 260000;
        scoreThresholds[15] = 280000;
        scoreThresholds[16] = 300000;
        scoreThresholds[17] = 350000;
        scoreThresholds[18] = 400000;
        scoreThresholds[19] = 450000;
        scoreThresholds[20] = 500000;
        scoreThresholds[21] = 550000;
        scoreThresholds[22] = 600000;
        scoreThresholds[23] = 650000;
        scoreThresholds[24] = 700000;
        scoreThresholds[25] = 750000;
        scoreThresholds[26] = 800000;
        scoreThresholds[27] = 850000;
        scoreThresholds[28] = 900000;
        scoreThresholds[29] = 900000;
        scoreThresholds[30] = 900000;
        bonusValues = new int[3];
        bonusValues[0] = 10000;
        bonusValues[1] = 20000;
        bonusValues[2] = 50000;
        helpTextIds = new int[4];
        helpTextIds[0] = 24;
        helpTextIds[1] = 25;
        helpTextIds[2] = 26;
        helpTextIds[3] = 27;
        // Each track row holds its index, the name text id used by screen 20, a colour, an unset
        // column 3 and the marker position (columns 4 and 5) that screen 19 draws at y + 20.
        levelLayout = new int[3][6];
        levelLayout[0][0] = 0;
        levelLayout[0][1] = 102;
        levelLayout[0][2] = 12880658;
        levelLayout[0][4] = 25;
        levelLayout[0][5] = 33;
        levelLayout[1][0] = 1;
        levelLayout[1][1] = 103;
        levelLayout[1][2] = 5398784;
        levelLayout[1][4] = 81;
        levelLayout[1][5] = 12;
        levelLayout[2][0] = 2;
        levelLayout[2][1] = 104;
        levelLayout[2][2] = 13421772;
        levelLayout[2][4] = 88;
        levelLayout[2][5] = 7;
        optionTextPairs = new int[5][2];
        optionTextPairs[0][0] = 0;
        optionTextPairs[0][1] = 98;
        optionTextPairs[1][0] = 4;
        optionTextPairs[1][1] = 95;
        optionTextPairs[2][0] = 3;
        optionTextPairs[2][1] = 96;
        optionTextPairs[3][0] = 2;
        optionTextPairs[3][1] = 94;
        optionTextPairs[4][0] = 1;
        optionTextPairs[4][1] = 97;
        scratchGrid = new int[1][1];
        mapData = new int[2][];
        mapData[0] = new int[4];
        mapData[1] = new int[4];
        mapData[0][0] = 1;
        mapData[0][1] = 7;
        mapData[0][2] = 4;
        mapData[0][3] = 2;
        mapData[1][0] = 1;
        mapData[1][1] = 7;
        mapData[1][2] = 4;
        mapData[1][3] = 10;
        // racerStats is cleared here; screen 38 setup writes rows into it.
        CarModel.racerStats = (int[][]) null;
        musicPaused = false;
        musicOff = true;
        carSprites = new Sprite[11];
        uiSprites = new Sprite[3];
        fontSprites = new Sprite[1];
        // The 10000-byte buffer is handed to Sprite as its shared buffer, so sprite data and this
        // class use the same array.
        sharedBuffer = new byte[10000];
        Sprite.buffer = sharedBuffer;
        bufferPos = 0;
        recordFlags = new byte[recordCount];
        recordIndex = 0;
        selections = new byte[4];
        dataLoaded = false;
        recordBytes = new byte[recordCount * 4];
        for (int index = 0; index < recordBytes.length; index++) {
            recordBytes[index] = 0;
        }
        highScores = new int[10];
        highScoreTracks = new byte[10];
        // Default high scores run from 10000 down to 1000. The track byte keeps index >> 1 in its
        // low bits and the index's parity in bit 4: index 3 gives 1 | 16 = 17, and index 4 gives
        // 2.
        for (int index = 0; index < 10; index++) {
            highScores[index] = (10 - index) * 1000;
            highScoreTracks[index] = (byte) (index >> 1 | (index & 1) << 4);
        }
        raceStats = new int[18];
        initArrays();
        highlightIndex = -1;
        inputDelay = 0;
        inputLocked = false;
        // Resource loading comes last, once every table and array above exists.
        AssetLoader.loadResources(7);
    }

    /**
     * Links a car colour slot to a sprite index in carSprites and its frame count, which
     * drawCarSlot reads back.
     */
    private static void setCarColorSlot(int slot, int sprite, int frames) {
        slotSprite[slot] = sprite;
        slotFrames[slot] = frames;
    }

    static void drawCarSlot(int slot, int progress, int x, int y) {
        int frames = slotFrames[slot];
        // The hill height of the focus car's segment is scaled by 360/2048 and added twice to the
        // road top. Example: a horizon image 30 pixels high on a flat segment gives roadTop 49 and
        // bandHeight (140 - 49 - 20) / 4 = 17.
        int hillHeight = segmentHeights[focusCar.segment] * 360 >> 11;
        int roadTop = 19 + horizonImage.getHeight() + (hillHeight << 1);
        int bandHeight = (140 - roadTop - 20) / 4;
        // Cars at or above the horizon line are not drawn at all.
        if (y <= horizonY) {
            return;
        }
        // Cars further down the screen use the larger frames
        int frame = y <= roadTop ? 18
                : y > roadTop && y <= roadTop + bandHeight ? 18
                : y > roadTop + bandHeight && y <= roadTop + bandHeight * 2 ? 17
                : y > roadTop + bandHeight * 2 && y <= roadTop + bandHeight * 3 ? 17 : 16;
        // progress is a fraction out of 4096 and is capped there, so the frame index never goes
        // past the last frame.
        if (progress > 4096) {
            progress = 4096;
        }
        // Scales progress to a frame: with 8 frames, progress 2048 gives (16384 - 1) >> 12 = 3 and
        // progress 4096 gives 7.
        int frameIndex = frames * progress - 1 >> 12;
        // The player's sprite is temporarily drawn in playerPalette; the saved palette is put back
        // afterwards so other uses of that sprite keep their colours.
        int savedPalette = carSprites[slotSprite[slot]].palette;
        if (slotSprite[slot] == playerSpriteIndex) {
            carSprites[slotSprite[slot]].palette = playerPalette;
        }
        if (screen == 38) {
            // On screen 38 frames are counted back from the sprite's last frame, so a larger
            // progress picks an earlier frame.
            carSprites[slotSprite[slot]].paintFrame(graphics, carSprites[slotSprite[slot]].frames.length - 1 - frameIndex, x, y, 0, 0, 0);
        } else {
            carSprites[slotSprite[slot]].paintFrame(graphics, frame, x, y, 0, 0, 0);
        }
        if (slotSprite[slot] == playerSpriteIndex) {
            carSprites[slotSprite[slot]].palette = savedPalette;
        }
    }
}
