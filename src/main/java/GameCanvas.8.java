/*
 * Runs a MIDP game on a 128×140 canvas as a numbered state machine. updateState is called once per
 * frame and switches on state. Each case draws its own screen into graphics, reads keyStates, and
 * moves on through setScreen, showScreenWithReturn, returnToNextState, goBack or openMenu. The
 * cases cover the splash and loading screens, the menus, course, race and car selection, the race
 * itself, and the pause and result screens. They share static fields rather than passing values:
 * subStep, needsRedraw, stateEntered, menuSelection, menuDirty and the race fields. Two small
 * helpers draw the loading bar and convert an internal speed into a number for display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field declared here is static, so all methods share one set of game state no matter which
 * instance is running.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Text ids of the main menu entries that state 13 draws. The array length is the number of
     * entries handleMenuKeys cycles through.
     */
    static int[] mainMenuItems;
    /**
     * Text ids of the option rows in state 16. Rows 0 and 1 have a current value printed beside
     * them, and the other rows are centered labels.
     */
    static int[] optionMenuItems;
    /**
     * Text ids of the pause menu rows in state 31. Rows 2 and 3 have the current sound or unit
     * setting appended.
     */
    static int[] pauseMenuItems;
    /**
     * One text id per help page. menuSelection[0] picks the page that state 17 shows.
     */
    static int[] helpPages;
    /**
     * Ascending thresholds scanned on entry to state 25. The rank is the last index whose
     * following threshold is still below score minus raceStats[14].
     */
    static int[] rankThresholds;
    static int[] valueTable;
    static int[] indexTable;
    /**
     * Number of courses. Each course owns four consecutive slots in bestRecords and in the
     * newRecordFlags bits.
     */
    static int courseCount = 3;
    /**
     * Per course: [1] is the name text, [2] is the color of the name band, and [4] and [5] are the
     * map marker position. Map drawing adds 20 to [5].
     */
    static int[][] courseInfo;
    /**
     * Per car: [1] is the text id of the car name shown in state 21.
     */
    static int[][] carInfo;
    static int modeSetting = 1;
    static int[][] mapData;
    /**
     * Two sequences of keyStates indices. Completing [0] toggles unlockCheat and completing [1]
     * toggles debugCheat, both from the main menu.
     */
    static int[][] cheatSequences;
    static Graphics graphics = null;
    static long startTime;
    /**
     * Per-key state read by index. A negative entry is a press on this frame, and state 38 revs
     * the engine while entry 5 is positive.
     */
    static byte[] keyStates;
    static byte[] prevKeyStates;
    /**
     * Read only together with needsRedraw, to reset a menu selection when a screen is first shown
     * rather than redrawn.
     */
    static boolean stateEntered;
    static boolean pauseEntered;
    static boolean paused = false;
    static long currentTime;
    static boolean running = false;
    /**
     * Frame count used for blinking (stateFrames >>> 1 alternates every two frames) and for short
     * delays. State 19 resets it to 0 after each unlock message.
     */
    static int stateFrames = 0;
    /**
     * Elapsed time of the last frame. It is added straight to lapTimes and scaled by four into
     * timeStep.
     */
    static int frameDelta = 0;
    /**
     * Running time. The test (totalTime & 0x1ff) <= 255 is true for the first half of every
     * 512-unit cycle, which makes the prompt texts blink.
     */
    static long totalTime = 0L;
    /**
     * Music id replayed when the pause menu resumes a race, but only for ids 1 and 2.
     */
    static int currentMusic = -1;
    static long lastFrameTime;
    static boolean initialized = false;
    static int state;
    static int previousState;
    static int nextState;
    /**
     * State saved when the pause menu opens, so state 30 can return to it.
     */
    static int pausedState;
    /**
     * Step counter inside the current state. Loading screens advance it once per frame and the
     * race intro sets it from introTimer.
     */
    static byte subStep;
    /**
     * Set when a screen must be fully redrawn. Most menu cases rebuild their static parts while it
     * is set and then clear it.
     */
    static boolean needsRedraw;
    static boolean pauseRequested;
    static Command commandOk;
    static Command commandBack;
    static Command commandSelect;
    static Command commandExit;
    static int timeStep;
    /**
     * Graphics of the 128×140 offscreen image created in state 3. Menus draw their fixed parts
     * into it between beginBuffer and endBuffer and blit it each frame.
     */
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int language;
    static long splashStart;
    static Image splashImage;
    static Image shadeImage;
    static byte[] loadingText;
    /**
     * Current selection per menu level: [0] for the main list of a screen and [1] for dialogs
     * opened on top of it.
     */
    static int[] menuSelection;
    static boolean selectionUnlocked;
    /**
     * Parallel to menuSelection. A true entry makes the matching menu redraw its panel on the next
     * frame.
     */
    static boolean[] menuDirty;
    static int[] difficultyValues;
    static int difficulty;
    static int difficultyValue;
    /**
     * Race setup: [0] is the car, [1] is the course, [2] is the race within the course, and [3] is
     * read as the place after a won single-winner race.
     */
    static byte[] raceSelection;
    static int raceType;
    /**
     * Added to the lap time when a time-limit race checks its remaining time.
     */
    static int timeOffset;
    static int titleTimer;
    static boolean raceWon;
    static boolean raceFinished;
    static boolean forceFinish;
    /**
     * Per-race counters filled during a race and read on the result screen. Indices 13, 14, 16 and
     * 17 are the ones touched here.
     */
    static int[] raceStats;
    static byte[] creditsText;
    static int creditsPos;
    static int creditsTextId;
    static int creditsScroll;
    static boolean quickRace;
    /**
     * List of raceStats indices built in state 25, and itemCount holds its length.
     */
    static byte[] unlockQueue;
    static byte itemCount;
    static int cursorX;
    static int cursorY;
    static int selectedTextWidth;
    static int selectedTextHeight;
    /**
     * Indexed [course][race][field]: [0] is the race type, [2] is the points needed to unlock, [3]
     * is the number shown in the race list, and [6] is the time or distance target.
     */
    static int[][][] raceData;
    static boolean metricUnits;
    static boolean playTitleMusic = true;
    static int score;
    static int totalPoints;
    /**
     * Best place per race at index course * 4 + race, stored as place + 1 so that 0 means no
     * result yet.
     */
    static byte[] bestResults;
    static long resultTimer;
    static boolean hitFlag;
    static Sprite[] hudSprites;
    static Sprite[] menuSprites;
    static int crashTimer;
    static Sprite[] fonts;
    static Sprite hudSprite;
    /**
     * Font metrics. Entry [0][2] is lowered by 3 around the wrapped start hint in state 38 and
     * restored right after.
     */
    static short[][] fontMetrics;
    static int cameraHeight;
    static int cameraDistance;
    static int shakeAmount;
    static int shakeOffset;
    static int cameraTrackPos;
    static int cameraBlendTimer;
    static int cameraPitch;
    static int highlightColor;
    static int skyColor;
    static int slopeCount;
    /**
     * Slope value per track segment. The race reads five segments ahead of the player, clamped to
     * slopeCount - 1.
     */
    static int[] slopes;
    /**
     * Camera targets indexed by player.cameraMode, which the race blends toward while
     * cameraBlendTimer runs.
     */
    static int[] cameraDistances;
    static int[] cameraHeights;
    static int[] cameraPitches;
    static Car player;
    static Car rival;
    static int finishPosition;
    static int introTimer;
    static boolean startPressed = false;
    static boolean inCrash;
    static int crashTime;
    static int lapCount;
    /**
     * Time accumulated per lap from frameDelta. A time-limit race compares timeOffset plus the
     * current lap entry with raceTarget * 1000.
     */
    static int[] lapTimes = new int[10];
    static int unlockCheatStep;
    static boolean unlockCheat;
    static int debugCheatStep;
    static boolean debugCheat;
    /**
     * Per car: [0] to [2] are bar lengths out of 10, and [3] is the total points needed to unlock
     * the car.
     */
    static short[][] carStats;
    static int raceTarget;
    static int distance;
    /**
     * Blinking new-record markers. Bit course * 4 + race marks a race, and bit 12 + car marks a
     * car.
     */
    static int newRecordFlags;
    /**
     * Pending unlock messages, one group per nibble. State 19 shows and clears them lowest nibble
     * first.
     */
    static int unlockMessages;
    static boolean allClearShown;
    static int uphillFrames;
    static int downhillFrames;
    static int raceTime;
    /**
     * Best record per race at index course * 4 + race. A zero entry means the race has not been
     * cleared, which the all-clear check relies on.
     */
    static int[] bestRecords;
    public static int flashColor;
    static String versionText;

    /**
     * Runs one frame of the state machine. Each case draws its own screen and reads keys, and most
     * leave through setScreen or returnToNextState. A negative keyStates entry means the key was
     * pressed on this frame. timeStep is frameDelta times four, and the timers and blends below
     * use that value.
     */
    private void updateState() throws Exception {
        // rank is only computed on the frame state 25 is entered. On every other frame it stays 0,
        // so the rank >= 10 test there can only pass on that first frame.
        int rank = 0;
        // For example, a frameDelta of 50 gives a timeStep of 200. State 38 overrides it with a
        // fixed 500.
        timeStep = frameDelta << 2;
        // Enter the pause menu during a race
        if (state >= 35 && (pauseRequested || keyStates[13] < 0)) {
            // The current race state is kept so that resuming returns to it. clearKeys stops the
            // same press from also acting inside the pause menu.
            pausedState = state;
            setScreen(31);
            clearKeys();
        }
        switch (state) {
            // Exit sequence spread over three frames: blank the screen and stop sound, then save,
            // then leave with setScreen(-1). Each step returns, so each runs on its own frame.
            case 0:
                if (subStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    Resources.stopSound();
                    subStep++;
                    return;
                }
                if (subStep == 1) {
                    syncSaveData(true);
                    subStep++;
                    return;
                }
                setScreen(-1);
                return;
            case 1:
                {
                    // Wipes all progress (records, flags, messages and points), resets the course
                    // choice to the first course, and saves before calling goBack twice.
                    for (int i = 0; i < bestRecords.length; i++) {
                        bestRecords[i] = 0;
                    }
                    newRecordFlags = 0;
                    unlockMessages = 0;
                    totalPoints = 0;
                    raceSelection[1] = 0;
                    syncSaveData(true);
                    goBack();
                    goBack();
                    return;
                }
            // Loads the splash image from resource group "/3" and draws it centered, since anchor
            // 3 is HCENTER | VCENTER in MIDP Graphics. splashStart lets state 3 keep the splash up
            // for at least 3000 time units.
            case 2:
                {
                    Resources.open("/3");
                    splashImage = Resources.loadImage(3);
                    Resources.close();
                    clipTo(0, 0, 128, 140);
                    graphics.setColor(0);
                    fillArea(0, 0, 128, 140);
                    graphics.drawImage(splashImage, 64, 70, 3);
                    splashStart = currentTime;
                    setScreen(3);
                    return;
                }
            // The startup load is split into one step per frame so the splash stays on screen. A
            // frame with needsRedraw set only clears it, and a frame at subStep 0 only advances to
            // 1. Steps 1 to 4 then load save data, course data, the offscreen buffer and sprites
            // in that order.
            case 3:
                if (subStep != 0 && !needsRedraw) {
                    if (subStep == 1) {
                        openRecordStore();
                        syncSaveData(false);
                        initGame();
                        Resources.open("/1");
                        Resources.loadData(0, -1, -1);
                        loadCourse();
                        Resources.close();
                        subStep++;
                        return;
                    }
                    if (subStep == 2) {
                        Resources.open("/4");
                        Resources.loadGroup(2);
                        Resources.close();
                        // The offscreen image is first created here, so the menu states that blit
                        // bufferImage depend on this step having run.
                        bufferImage = Image.createImage(128, 140);
                        bufferGraphics = bufferImage.getGraphics();
                        subStep++;
                        return;
                    }
                    if (subStep == 3) {
                        Resources.open("/5");
                        loadSprites(0, 0);
                        fonts[0].load(0, 0, -1, -1);
                        Resources.close();
                        subStep++;
                        return;
                    }
                    if (subStep == 4) {
                        subStep++;
                        return;
                    }
                    // Step 5 waits until 3000 time units have passed since the splash started.
                    // language is set to 0 just above, so the else branch runs: it loads loading
                    // text 4 and shows loading state 9, which then returns to state 11.
                    if (subStep == 5 && currentTime - splashStart > 3000L) {
                        language = 0;
                        int loadingState;
                        if (language == -1) {
                            language = 0;
                            loadingState = 8;
                        } else {
                            loadingText = Resources.getText(4 + language);
                            loadingState = 9;
                        }
                        showScreenWithReturn(loadingState, 11);
                        // Drops the splash image reference once the loading screen takes over.
                        splashImage = null;
                        return;
                    }
                    break;
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    return;
                }
                subStep++;
                return;
            // Loading screen. Its bar shows subStep out of 26, and it leaves once subStep equals
            // 27, clearing keys so no press carries over.
            case 9:
                if (needsRedraw) {
                    clipTo(0, 0, 128, 140);
                    graphics.setColor(0);
                    fillArea(0, 0, 128, 140);
                    needsRedraw = false;
                }
                drawProgressBar(64, 120, subStep, 26);
                if (subStep == 27) {
                    clearKeys();
                    returnToNextState();
                    needsRedraw = true;
                    return;
                }
                break;
            case 10:
                returnToNextState();
                loadStep();
                return;
            // Two-entry choice screen. The cursor target is row i at y 70 + i * 15 + 2, and a
            // confirmed choice passes the selected index to Resources.setLanguage before moving on
            // to state 12.
            case 11:
                {
                    if (needsRedraw) {
                        if (stateEntered) {
                            menuSelection[0] = 0;
                        }
                        // setCursor places the cursor at once, while moveCursorTo in the loop only
                        // sets a target that updateCursor moves toward each frame.
                        setCursor(51, 70 + menuSelection[0] * 15 + 2);
                        initCursor();
                        setSoftKey(91, false);
                        setSoftKey(11, true);
                    }
                    clipTo(0, 0, 128, 140);
                    graphics.setColor(0);
                    fillArea(0, 0, 128, 140);
                    fonts[0].palette = 0;
                    drawText(89, 0, 64, 40, 3);
                    for (int i = 0; i < 2; i++) {
                        drawText(86 + i, 0, 64, 70 + i * 15, 3);
                        if (i == menuSelection[0]) {
                            moveCursorTo(51, 70 + i * 15 + 2);
                        }
                    }
                    updateCursor();
                    drawCursor(cursorX, cursorY, true, 0);
                    needsRedraw = false;
                    menuDirty[0] = false;
                    if (handleMenuKeys(0, 2, 1, 2, true)) {
                        Resources.setLanguage(menuSelection[0]);
                        setScreen(12);
                        return;
                    }
                    break;
                }
            // Title screen. Sound 0 starts only when playTitleMusic is set, and the flag is
            // cleared so later visits stay quiet until a race exit sets it again.
            case 12:
                if (subStep == 0) {
                    setSoftKey(11, true);
                    setSoftKey(12, false);
                    if (playTitleMusic) {
                        Resources.playSound(0, 1);
                        playTitleMusic = false;
                    }
                    clipTo(0, 0, 128, 140);
                    graphics.drawImage(bufferImage, 0, 0, 0);
                    if ((totalTime & 0x1ffL) <= 255L) {
                        drawText(0, 0, 64, 125, 33);
                    }
                    drawText(1, 0, 64, 135, 33);
                    if (isConfirmPressed()) {
                        titleTimer = 4000;
                        subStep++;
                        // Darken the shade image with a checkerboard pattern
                        Graphics shade = shadeImage.getGraphics();
                        shade.setColor(0);
                        for (int y = 0; y < 140; y++) {
                            for (int x = y % 2; x < 128; x += 2) {
                                shade.fillRect(x, y, 1, 1);
                            }
                        }
                    }
                    break;
                }
                // The frame after confirm still sees titleTimer at 4000, so it only zeroes the
                // timer. The next frame finds 0 and opens state 13.
                if (titleTimer <= 0) {
                    setScreen(13);
                }
                titleTimer = 0;
                return;
            case 13:
                {
                    // Key sequence cheats
                    if (keyStates[cheatSequences[0][unlockCheatStep]] < 0) {
                        unlockCheatStep++;
                    } else if (isConfirmPressed()) {
                        unlockCheatStep = 0;
                    }
                    if (unlockCheatStep == cheatSequences[0].length) {
                        unlockCheatStep = 0;
                        unlockCheat = !unlockCheat;
                    }
                    if (keyStates[cheatSequences[1][debugCheatStep]] < 0) {
                        debugCheatStep++;
                    } else if (isConfirmPressed()) {
                        debugCheatStep = 0;
                    }
                    if (debugCheatStep == cheatSequences[1].length) {
                        debugCheatStep = 0;
                        debugCheat = !debugCheat;
                    }
                    // With the cheat on, points are forced to 9999 every frame, which unlocks
                    // anything that requires fewer points.
                    if (unlockCheat) {
                        totalPoints = 9999;
                    }
                    clipTo(0, 0, 128, 140);
                    drawBackground();
                    int count = mainMenuItems.length;
                    fonts[0].palette = 0;
                    // Only the selected entry is drawn, with its highlight sprite and label on a
                    // diagonal. For example, entry 2 sits at x 30 and y 91.
                    for (int i = 0; i < count; i++) {
                        if (i == menuSelection[0]) {
                            menuSprites[0].draw(graphics, 13, 0, 63 + i * 14 - 7, 0);
                            drawText(mainMenuItems[i], 0, 12 + i * 9, 63 + i * 14, 6);
                            // Sprite.textWidth and textHeight hold the size of the text just
                            // drawn, so they are read straight after the selected label.
                            selectedTextWidth = Sprite.textWidth;
                            selectedTextHeight = Sprite.textHeight;
                        }
                    }
                    setCursor(12 + menuSelection[0] * 9, 63 + menuSelection[0] * 14 - 1);
                    if (keyStates[1] < 0 || keyStates[2] < 0) {
                        needsRedraw = true;
                    }
                    if (handleMenuKeys(0, count, 1, 2, true)) {
                        openMenu(menuSelection[0]);
                        return;
                    }
                    break;
                }
            case 14:
                if (handleSubMenu(1)) {
                    openMenu(menuSelection[1]);
                    return;
                }
                break;
            // Options screen. The fixed background is rendered into the buffer only when
            // needsRedraw or menuDirty[0] is set. The highlight and rows are then drawn over the
            // blitted buffer every frame.
            case 16:
                {
                    if (needsRedraw || menuDirty[0]) {
                        if (needsRedraw && stateEntered) {
                            menuSelection[0] = 0;
                            setCursor(24, 75 + menuSelection[0] * 14);
                        }
                        itemCount = (byte) optionMenuItems.length;
                        beginBuffer();
                        clipTo(0, 0, 128, 140);
                        drawMenuBackground();
                        fonts[0].palette = 0;
                        drawText(4, 0, 49, 50, 6);
                        drawTitleBar();
                        endBuffer();
                        needsRedraw = false;
                        menuDirty[0] = false;
                    }
                    moveCursorTo(24, 75 + menuSelection[0] * 14);
                    updateCursor();
                    drawBackground();
                    menuSprites[0].drawFrame(graphics, 14, 0, cursorY - 7, 0, 0, 0);
                    for (int i = 0; i < itemCount; i++) {
                        int valueText = -1;
                        if (i == 0) {
                            valueText = Resources.soundMode == 0 ? 13 : 12;
                        } else if (i == 1) {
                            valueText = metricUnits ? 46 : 47;
                        }
                        if (i < 2) {
                            // Center the label and its value together
                            byte[] label = Resources.getText(optionMenuItems[i]);
                            fonts[0].measureText(label, 0, label.length);
                            int labelWidth = Sprite.textWidth;
                            byte[] value = Resources.getText(valueText);
                            fonts[0].measureText(value, 0, value.length);
                            int valueWidth = Sprite.textWidth;
                            drawText(optionMenuItems[i], 0, 128 - labelWidth - valueWidth >> 1, 75 + i * 14, 6);
                            drawBytes(Resources.getText(valueText), 0, 128 + labelWidth - valueWidth >> 1, 75 + i * 14, 6);
                        } else {
                            drawText(optionMenuItems[i], 0, 64, 75 + i * 14, 3);
                        }
                    }
                    // A confirmed row 2 opens menu 0 and a confirmed row 3 opens screen 7. Rows 0
                    // and 1 change through toggleOption below instead.
                    if (handleMenuKeys(0, itemCount, 1, 2, true)) {
                        if (menuSelection[0] == 2) {
                            openMenu(0);
                        } else if (menuSelection[0] == 3) {
                            setScreen(7);
                        }
                    }
                    // toggleOption's result marks the panel for redrawing. When the sound row
                    // changed, a soundMode of 0 is switched to 1, and otherwise sound 6 is played.
                    menuDirty[0] = toggleOption(menuSelection[0]);
                    if (menuDirty[0] && menuSelection[0] == 0) {
                        if (Resources.soundMode == 0) {
                            Resources.setSoundMode(1);
                        } else {
                            Resources.playSound(6, 1);
                        }
                    }
                    if (keyStates[14] < 0) {
                        goBack();
                        return;
                    }
                    break;
                }
            // Help pages. Keys 3 and 4 page through helpPages with no wrap, the side arrows hide
            // on the first and last page, and a page is re-rendered into the buffer only while
            // menuDirty[0] is set.
            case 17:
                {
                    if (needsRedraw) {
                        if (stateEntered) {
                            menuSelection[0] = 0;
                        }
                        menuDirty[0] = true;
                        needsRedraw = false;
                        clipTo(0, 0, 128, 140);
                    }
                    if (menuDirty[0]) {
                        beginBuffer();
                        clipTo(0, 0, 128, 140);
                        drawMenuBackground();
                        graphics.setColor(0);
                        fonts[0].palette = 1;
                        drawText(5, 0, 2, 1, 20);
                        fonts[0].palette = 0;
                        drawTitleBar();
                        // The page text is wrapped to a width of 118 and drawn as a block centered
                        // at x 64, y 70.
                        drawTextBlock(wrapText(Resources.getText(helpPages[menuSelection[0]]), 0, 118), 0, 64, 70, 3);
                        endBuffer();
                        menuDirty[0] = false;
                    }
                    drawBackground();
                    drawOverlay();
                    if (menuSelection[0] != 0) {
                        drawArrow(9, 66, true, 1);
                    }
                    if (menuSelection[0] != helpPages.length - 1) {
                        drawArrow(121, 66, true, 0);
                    }
                    handleMenuKeys(0, helpPages.length, 3, 4, false);
                    if (keyStates[14] < 0) {
                        goBack();
                        return;
                    }
                    break;
                }
            // Credits scroller. The offscreen buffer is a ring of twelve 10 px rows (120 px), and
            // a new text row is rendered into it each time the scroll position crosses a multiple
            // of 10.
            case 18:
                {
                    if (needsRedraw) {
                        clipTo(0, 0, 128, 140);
                        graphics.setColor(0);
                        fillArea(0, 0, 128, 140);
                        fonts[0].palette = 1;
                        drawText(6, 0, 2, 1, 20);
                        fonts[0].palette = 0;
                        drawTitleBar();
                        if (stateEntered) {
                            creditsTextId = 105;
                            creditsPos = 0;
                            creditsText = Resources.getText(creditsTextId);
                            creditsScroll = -1;
                            beginBuffer();
                            clipTo(0, 0, 128, 140);
                            graphics.setColor(0);
                            fillArea(0, 0, 128, 140);
                            endBuffer();
                        }
                        needsRedraw = false;
                    }
                    // On entry creditsScroll is -1, so scroll is 0. Java division gives -1 / 10 =
                    // 0, the same row, so the first line is rendered when scroll reaches 10.
                    int scroll = (creditsScroll + 1) % 120;
                    int row = scroll / 10;
                    // A new text row scrolled into view: render the next line into the buffer
                    if (creditsScroll / 10 != row) {
                        // When the current text runs out, the next id is loaded, up to 157. Past
                        // that, creditsText keeps its last content with creditsPos at its end, so
                        // the id climbs by one per row while blank rows are drawn.
                        if (creditsPos >= creditsText.length) {
                            creditsTextId++;
                            if (creditsTextId <= 157) {
                                creditsText = null;
                                byte[] line = Resources.getText(creditsTextId);
                                // Text 106 gets versionText appended, with "0.0.0" used when it is
                                // null or empty.
                                if (creditsTextId == 106) {
                                    if (versionText == null || versionText.length() == 0) {
                                        versionText = "0.0.0";
                                    }
                                    line = concat(line, versionText.getBytes());
                                }
                                creditsText = line;
                                creditsPos = 0;
                            }
                        }
                        beginBuffer();
                        int lineY = row * 10;
                        fillArea(0, lineY, 128, 10);
                        if (creditsTextId <= 157) {
                            int start;
                            // Skips leading spaces (byte 32). findLineEnd then returns where this
                            // line ends within a width of 108, and that end becomes the start of
                            // the next row.
                            for (start = creditsPos; start < creditsText.length && creditsText[start] == 32; start++) {}
                            creditsPos = findLineEnd(creditsText, 0, start, 108);
                            // The range limits drawBytes to the slice from start to creditsPos. It
                            // is reset to -1 afterward so later text draws are not clipped.
                            Sprite.rangeStart = start;
                            Sprite.rangeEnd = creditsPos;
                            drawBytes(creditsText, 0, 64, lineY, 17);
                            Sprite.rangeStart = -1;
                            Sprite.rangeEnd = -1;
                        }
                        endBuffer();
                    }
                    drawOverlay();
                    creditsScroll = scroll;
                    // The ring is drawn in two clipped parts. At scroll 30, the first blit puts
                    // the buffer at y -25, so screen rows 15 to 95 show buffer rows 40 to 120. The
                    // second blit at y 95 shows buffer rows 0 to 30. The row just rendered, 30 to
                    // 39, stays out of view.
                    if (scroll < 110) {
                        clipTo(0, 15, 128, 110 - scroll);
                        graphics.drawImage(bufferImage, 0, 15 - scroll - 10, 0);
                    }
                    int visible = Math.min(scroll, 110);
                    clipTo(0, 125 - visible, 128, visible);
                    graphics.drawImage(bufferImage, 0, 125 - scroll, 0);
                    // The screen ends when the id passes 170 or key 14 is pressed. Ids 158 to 170
                    // give 13 blank rows, which let the last lines scroll away first.
                    if (creditsTextId <= 170 && keyStates[14] >= 0) {
                        break;
                    }
                    goBack();
                    return;
                }
            // Course map. The cursor glides toward the selected course marker, and the lock or
            // open marker is drawn only once it has arrived exactly on it.
            case 19:
                {
                    int markerX = courseInfo[menuSelection[0]][4] + 0;
                    int markerY = courseInfo[menuSelection[0]][5] + 20;
                    moveCursorTo(markerX, markerY);
                    updateCursor();
                    drawBackground();
                    graphics.setColor(courseInfo[menuSelection[0]][2]);
                    graphics.fillRect(0, 99, 128, 9);
                    fonts[0].palette = 0;
                    drawText(courseInfo[menuSelection[0]][1], 0, 64, 100, 17);
                    menuSprites[0].drawFrame(graphics, 5 + menuSelection[0], 64, 114, 0, 0, 0);
                    graphics.setColor(65280);
                    graphics.drawLine(cursorX, 22, cursorX, 81);
                    graphics.drawLine(2, cursorY, 125, cursorY);
                    if (cursorX == markerX && cursorY == markerY) {
                        int required = raceData[menuSelection[0]][0][2];
                        if (totalPoints < required) {
                            menuSprites[0].drawFrame(graphics, 15, markerX, markerY, 0, 0, 0);
                            drawText(42, 0, 10, 90, 20);
                            drawNumber(required, -1, 0, 0, 97, 90, 20);
                        } else {
                            menuSprites[0].drawFrame(graphics, 16, markerX, markerY, 0, 0, 0);
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        // 1 << i * 4 is 1 << (i * 4), the bit of race 0 of course i. The blinking
                        // marker only shows for courses the player has unlocked.
                        if ((newRecordFlags & 1 << i * 4) > 0 && totalPoints >= raceData[i][0][2]) {
                            int frame = 14 + (stateFrames >>> 1) % 2;
                            int x = courseInfo[i][4] + 0 + 5;
                            int y;
                            if (i == 2) {
                                y = courseInfo[i][5] + 20 - 3;
                            } else {
                                y = courseInfo[i][5] + 20;
                            }
                            menuSprites[0].draw(graphics, frame, x, y, 0);
                        }
                    }
                    drawArrow(46, 116, true, 1);
                    drawArrow(84, 116, true, 0);
                    selectionUnlocked = totalPoints >= raceData[menuSelection[0]][0][2];
                    // One pending message is shown per visit, chosen by the lowest nonzero nibble.
                    // It is dismissed on confirm or when stateFrames equals 20. Clearing with
                    // masks of growing width removes that nibble and every lower one. For example,
                    // 0x110 shows text 79, becomes 0x100 and then shows text 80.
                    if (unlockMessages != 0) {
                        graphics.setColor(9224868);
                        graphics.fillRect(0, 28, 128, 48);
                        graphics.setColor(684595);
                        graphics.fillRect(0, 29, 128, 46);
                        if (stateFrames != 20 && !isConfirmPressed()) {
                            int message = (unlockMessages & 0xf) != 0 ? 78
                                    : (unlockMessages & 0xf0) != 0 ? 79 : (unlockMessages & 0xf00) != 0 ? 80 : 81;
                            drawTextBlock(wrapText(Resources.getText(message), 0, 118), 0, 64, 52, 3);
                            return;
                        }
                        unlockMessages = (unlockMessages & 0xf) != 0 ? unlockMessages & ~0xf
                                : (unlockMessages & 0xf0) != 0 ? unlockMessages & ~0xff
                                : (unlockMessages & 0xf00) != 0 ? unlockMessages & ~0xfff : 0;
                        // Each dismissal is saved at once, and stateFrames restarts at 0 for the
                        // next message.
                        syncSaveData(true);
                        stateFrames = 0;
                        return;
                    }
                    int selected = menuSelection[0];
                    // When the side keys confirm, the index taken before the key handling is
                    // compared with the stored course. Only a change stores it and resets the race
                    // choice to 0.
                    if (handleSideKeys(0, courseCount, 3, 4) && selected != raceSelection[1]) {
                        raceSelection[1] = (byte) selected;
                        raceSelection[2] = 0;
                        return;
                    }
                    break;
                }
            // Race list for the chosen course. All four races are drawn, and those needing more
            // points than totalPoints use palette 1 with a lock frame on top.
            case 20:
                {
                    drawBackground();
                    for (int i = 0; i < 4; i++) {
                        boolean locked = totalPoints < raceData[raceSelection[1]][i][2];
                        menuSprites[2].palette = locked ? 1 : 0;
                        menuSprites[2].draw(graphics, i, 8 + i * 28, 28, 0);
                        if (locked) {
                            menuSprites[0].drawFrame(graphics, 15, 8 + i * 28 + 5, 28, 0, 0, 0);
                        }
                    }
                    fonts[0].palette = 0;
                    menuSprites[0].drawFrame(graphics, 10 + stateFrames % 2, menuSelection[0] * 28 + 8, 28, 0, 0, 0);
                    drawText(menuSelection[0] + 24, 0, 8, 61, 20);
                    drawText(14 + raceSelection[1], 0, 8, 73, 20);
                    drawNumber(raceData[raceSelection[1]][menuSelection[0]][3], 48, 0, 0, 8, 83, 20);
                    drawText(28 + raceSelection[1], 0, 8, 93, 20);
                    drawText(37, 0, 8, 102, 20);
                    // The best record shown uses the same course * 4 + race index as bestRecords
                    // and newRecordFlags.
                    drawNumber(bestRecords[raceSelection[1] * 4 + menuSelection[0]], -1, 0, 0, 50, 103, 20);
                    for (int i = 0; i < 4; i++) {
                        if ((newRecordFlags & 1 << raceSelection[1] * 4 + i) > 0) {
                            menuSprites[0].draw(graphics, 14 + (stateFrames >>> 1) % 2, i * 28 + 8 + 13, 29, 0);
                        }
                    }
                    // A locked race covers the info area with the required points, and
                    // selectionUnlocked is set for this frame's key handling.
                    int required = raceData[raceSelection[1]][menuSelection[0]][2];
                    selectionUnlocked = required <= totalPoints;
                    if (!selectionUnlocked) {
                        graphics.setColor(4145470);
                        graphics.fillRect(0, 71, 128, 41);
                        drawText(42, 0, 45, 80, 17);
                        drawNumber(required, -1, 0, 0, 43, 101, 20);
                    }
                    if (handleMenuKeys(subStep, 4, 3, 4, true)) {
                        // A confirmed race is stored as raceSelection[2] before opening menu 0.
                        raceSelection[2] = (byte) menuSelection[0];
                        openMenu(0);
                    }
                    if (keyStates[14] < 0) {
                        goBack();
                        return;
                    }
                    break;
                }
            // Car select. before and after count the cars on each side of the selection, so keys 3
            // and 4 are handed to handleMenuKeys only when there is a car in that direction, and
            // the list never wraps.
            case 21:
                {
                    int before = 0;
                    int after = 0;
                    for (int i = 0; i < menuSelection[0]; i++) {
                        before++;
                    }
                    for (int i = menuSelection[0] + 1; i < 5; i++) {
                        after++;
                    }
                    int selected = menuSelection[0];
                    if (keyStates[3] < 0 && before > 0 || keyStates[4] < 0 && after > 0) {
                        selectionUnlocked = false;
                        handleMenuKeys(0, 5, 3, 4, false);
                    }
                    // First of the three cars shown in the bottom strip
                    int first = 0;
                    if (menuSelection[0] > 2) {
                        first = 2;
                    }
                    if (after > 0 && menuSelection[0] == 2) {
                        first++;
                    }
                    drawBackground();
                    // Stat bars scale to 62 px for a value of 10. For example, a stat of 5 draws
                    // 62 * 5 / 10 = 31 px. Locked cars get a plain box and palette 1 instead of
                    // bars.
                    if (totalPoints >= carStats[menuSelection[0]][3]) {
                        menuSprites[1].palette = 0;
                        graphics.setColor(16711680);
                        graphics.fillRect(55, 79, 62 * carStats[menuSelection[0]][0] / 10, 2);
                        graphics.fillRect(55, 86, 62 * carStats[menuSelection[0]][1] / 10, 2);
                        graphics.fillRect(55, 93, 62 * carStats[menuSelection[0]][2] / 10, 2);
                    } else {
                        graphics.setColor(5789525);
                        graphics.fillRect(7, 76, 112, 23);
                        menuSprites[1].palette = 1;
                    }
                    menuSprites[1].draw(graphics, menuSelection[0] + 0, 32, 22, 0);
                    menuSprites[1].palette = 0;
                    menuSprites[1].draw(graphics, menuSelection[0] + 10, 9, 27, 0);
                    drawText(carInfo[menuSelection[0]][1], 0, 64, 62, 17);
                    if (totalPoints < carStats[menuSelection[0]][3]) {
                        drawText(83, 0, 36, 45, 20);
                        drawText(83, 0, 36, 45, 20);
                        drawText(42, 0, 27, 75, 20);
                        drawNumber(carStats[menuSelection[0]][3], -1, 0, 0, 32, 85, 20);
                    }
                    for (int i = 0; i < 3; i++) {
                        menuSprites[1].palette = totalPoints >= carStats[i + first][3] ? 0 : 1;
                        menuSprites[1].draw(graphics, first + i + 5, 8 + i * 40, 108, 0);
                        if (totalPoints < carStats[i + first][3]) {
                            menuSprites[0].drawFrame(graphics, 17, 13 + i * 40, 107, 0, 0, 0);
                        }
                    }
                    if (menuSelection[0] > 0) {
                        drawArrow(20, 49, true, 1);
                    }
                    if (menuSelection[0] < 4) {
                        drawArrow(110, 49, true, 0);
                    }
                    for (int i = 0; i < 3; i++) {
                        // Car new-record bits start at bit 12, after the twelve race bits.
                        if ((newRecordFlags & 1 << 12 + first + i) > 0) {
                            menuSprites[0].draw(graphics, 14 + (stateFrames >>> 1) % 2, i * 40 + 8 + 13, 116, 0);
                        }
                    }
                    int slot = 0;
                    switch (selected) {
                        case 0:
                            break;
                        case 4:
                            slot = 2;
                            break;
                        default:
                            slot = 1;
                            break;
                    }
                    menuSprites[0].drawFrame(graphics, 8 + stateFrames % 2, slot * 40 + 8, 108, 0, 0, 0);
                    selectionUnlocked = totalPoints >= carStats[menuSelection[0]][3];
                    // A confirmed choice stores the car in raceSelection[0].
                    if (handleSideKeys(0, 1, 0, 0)) {
                        raceSelection[0] = (byte) menuSelection[0];
                        return;
                    }
                    break;
                }
            // Save screen over three frames. needsRedraw resets subStep to 0, the first frame only
            // advances it, the second saves, and the third moves to state 13 after a quick race or
            // state 19 otherwise.
            case 22:
                if (needsRedraw) {
                    needsRedraw = false;
                    subStep = 0;
                }
                if (subStep == 1) {
                    syncSaveData(true);
                    subStep++;
                    return;
                }
                if (subStep == 2) {
                    setScreen(quickRace ? 13 : 19);
                    return;
                }
                subStep++;
                return;
            // Confirm is ignored for the first 25 frames counted in stateFrames, so a press
            // carried over from the previous screen cannot skip it.
            case 23:
                drawBackground();
                if (stateFrames > 25) {
                    if ((totalTime & 0x1ffL) <= 255L) {
                        drawText(0, 0, 64, 125, 17);
                    }
                    if (isConfirmPressed()) {
                        setScreen(24);
                        return;
                    }
                }
                break;
            case 24:
                drawBackground();
                if ((totalTime & 0x1ffL) <= 255L) {
                    drawText(0, 0, 64, 125, 17);
                }
                if (isConfirmPressed()) {
                    returnToNextState();
                    return;
                }
                break;
            // Result screen. Stars come from raceTime: under 5000 gives 5, under 10000 gives 4,
            // and so on down to 0 at 30000 or more. For example, 12000 gives 3 stars. A lost race
            // always shows none.
            case 25:
                {
                    int stars = raceTime < 5000 ? 5 : raceTime < 10000 ? 4 : raceTime < 15000 ? 3 : raceTime < 20000 ? 2 : raceTime < 30000 ? 1 : 0;
                    if (!raceWon) {
                        stars = 0;
                    }
                    setSoftKey(11, true);
                    setSoftKey(12, false);
                    clipTo(0, 0, 128, 140);
                    if (stateEntered) {
                        itemCount = -1;
                        subStep = 0;
                        menuDirty[0] = true;
                        // raceStats[16] and [17] are zeroed on entry before setupResult runs.
                        // After the skip keys, unlockQueue lists only the entries that are
                        // positive at that moment.
                        raceStats[17] = 0;
                        raceStats[16] = 0;
                        for (rank = 0; rank < rankThresholds.length - 1 && score - raceStats[14] > rankThresholds[rank + 1]; rank++) {}
                        itemCount = -1;
                        needsRedraw = false;
                        setupResult(0);
                        nextState = 13;
                    }
                    if (keyStates[5] < 0 || keyStates[13] < 0 || rank >= 10) {
                        itemCount = 0;
                        if (raceStats[17] > 0) {
                            unlockQueue[itemCount] = 17;
                            itemCount++;
                        }
                        if (raceStats[16] > 0) {
                            unlockQueue[itemCount] = 16;
                            itemCount++;
                        }
                        subStep = 1;
                        menuDirty[0] = true;
                    }
                    drawBackground();
                    clipTo(0, 0, 128, 140);
                    // Stars are laid from x 128 leftward in 10 px steps, and each is animated with
                    // the same stateFrames-based frame.
                    for (int i = 0; i < stars; i++) {
                        int frameCount = menuSprites[0].getFrameCount(0);
                        menuSprites[0].drawAnimFrame(graphics, 0, stateFrames % frameCount, 110 - i * 10 + 18, 75, 0, 0, 0);
                    }
                    if ((totalTime & 0x1ffL) <= 255L) {
                        drawText(0, 0, 64, 130, 17);
                    }
                    // All races count as cleared only when every bestRecords slot across
                    // courseCount courses of four races is nonzero.
                    boolean allCleared = true;
                    for (int course = 0; course < courseCount; course++) {
                        for (int race = 0; race < 4; race++) {
                            if (bestRecords[course * 4 + race] == 0) {
                                allCleared = false;
                            }
                        }
                    }
                    if (isConfirmPressed()) {
                        Resources.stopSound();
                        // The first confirm after everything is cleared goes to state 23 once, and
                        // allClearShown is saved so it is not shown again. Otherwise the screen
                        // returns to nextState 13, and menu 1 opens unless this was a quick race.
                        if (allCleared && !allClearShown) {
                            allClearShown = true;
                            syncSaveData(true);
                            setScreen(23);
                            return;
                        }
                        returnToNextState();
                        if (!quickRace) {
                            openMenu(1);
                            return;
                        }
                    }
                    break;
                }
            // Quick race. unlocked counts the leading courses whose first race needs no more than
            // totalPoints, stopping at the first locked one. For example, requirements of 0, 50
            // and 200 with 60 points give 2. A random course in that range is picked, and its race
            // 0 is always used.
            case 26:
                {
                    quickRace = true;
                    int unlocked;
                    for (unlocked = 0; unlocked < courseCount && raceData[unlocked][0][2] <= totalPoints; unlocked++) {}
                    raceSelection[1] = (byte) Resources.random(0, unlocked);
                    raceSelection[2] = 0;
                    setScreen(27);
                    return;
                }
            case 27:
                setSoftKey(10, true);
                setSoftKey(10, false);
                Resources.playSound(6, 1);
                // Entry [0] of a race is its type: 0 is position, 1 is time limit, 2 is distance
                // and 3 is a single winner. Time and distance races read their target from index
                // 6 of the same race, at [course][race].
                raceType = raceData[raceSelection[1]][raceSelection[2]][0];
                if (raceType == 1 || raceType == 2) {
                    byte course = raceSelection[1];
                    // raceTarget is only set for time and distance races. Other types keep
                    // whatever value it already held.
                    raceTarget = raceData[course][raceSelection[2]][6];
                }
                // Shows loading state 10, which hands back to state 28 for the loading bar.
                showScreenWithReturn(10, 28);
                return;
            case 28:
                drawBackground();
                drawProgressBar(64, 120, subStep, 26);
                return;
            // Leaves a race through loading state 9. A won race goes to the result screen 25, a
            // finished career race to the map 19, and anything else to the main menu 13.
            // playTitleMusic makes the title music play again.
            case 29:
                {
                    setSoftKey(10, true);
                    setSoftKey(10, false);
                    unloadLevel();
                    int loadingState;
                    int target;
                    if (raceWon) {
                        loadingState = 9;
                        target = 25;
                    } else if (raceFinished && !quickRace) {
                        loadingState = 9;
                        target = 19;
                    } else {
                        loadingState = 9;
                        target = 13;
                    }
                    showScreenWithReturn(loadingState, target);
                    playTitleMusic = true;
                    needsRedraw = true;
                    return;
                }
            // Resume step. It reopens the pause menu if a pause is still requested, and otherwise
            // restores pausedState. Clearing keys keeps the resuming press from reaching the race.
            case 30:
                if (pauseRequested) {
                    setScreen(31);
                    clearKeys();
                    return;
                }
                setScreen(pausedState);
                clearKeys();
                return;
            // Pause menu drawn over a frozen race frame. Seven 13 px rows start at y 24, and the
            // panel is only redrawn while menuDirty[0] is set.
            case 31:
                if (needsRedraw) {
                    setSoftKey(91, false);
                    setSoftKey(93, true);
                    renderScene();
                    drawHud();
                    if (pauseEntered || stateEntered) {
                        menuSelection[0] = 0;
                    }
                    menuDirty[0] = true;
                    needsRedraw = false;
                    Resources.stopSound();
                }
                if (menuDirty[0]) {
                    clipTo(0, 0, 128, 140);
                    drawPanel(7, 4473941, 15, 16);
                    for (int i = 0; i < 7; i++) {
                        if (i == menuSelection[0]) {
                            graphics.setColor(highlightColor);
                            graphics.fillRect(15, 24 + 13 * i, 98, 13);
                            graphics.setColor(0);
                            graphics.drawRect(15, 24 + 13 * i, 97, 12);
                        }
                        int valueText = -1;
                        if (i == 2) {
                            valueText = Resources.soundMode == 0 ? 9 : 10;
                        } else if (i == 3) {
                            valueText = metricUnits ? 25 : 26;
                        }
                        if (valueText == -1) {
                            drawText(pauseMenuItems[i], 0, 64, 24 + 13 * i + 3, 17);
                        } else {
                            drawBytes(concat(Resources.getText(pauseMenuItems[i]), Resources.getText(valueText)), 0, 64, 24 + 13 * i + 3, 17);
                        }
                    }
                    menuDirty[0] = false;
                }
                // Rows 2 and 3 toggle their setting while highlighted. Row 3 is always marked
                // dirty, so it is redrawn every frame.
                if (menuSelection[0] == 2) {
                    menuDirty[0] = toggleOption(0);
                    if (menuDirty[0] && Resources.soundMode > 0) {
                        Resources.playSound(6, 1);
                    }
                }
                if (menuSelection[0] == 3) {
                    menuDirty[0] = toggleOption(1);
                    menuDirty[0] = true;
                }
                if (handleMenuKeys(0, pauseMenuItems.length, 1, 2, true)) {
                    // Row 0 resumes, replaying music 1 or 2 when the pause came from a race state.
                    // Rows 1, 5 and 6 open confirm dialog 32, and row 4 opens help 34.
                    switch (menuSelection[0]) {
                        case 0:
                            setScreen(30);
                            if (pausedState >= 35 && (currentMusic == 1 || currentMusic == 2)) {
                                try {
                                    Resources.playSound(currentMusic, 1);
                                } catch (Exception ignored) {}
                            }
                            setSoftKey(5, false);
                            setSoftKey(11, true);
                            break;
                        case 1:
                            setScreen(32);
                            break;
                        case 4:
                            setScreen(34);
                            break;
                        case 5:
                            setScreen(32);
                            break;
                        case 6:
                            setScreen(32);
                            break;
                        default:
                            break;
                    }
                }
                if (keyStates[14] < 0) {
                    setScreen(30);
                    setSoftKey(5, false);
                    setSoftKey(11, true);
                    return;
                }
                break;
            // Confirm dialog for the pause menu. Choice 0 or key 14 goes back to state 31. The
            // other choice acts on the pause row still held in menuSelection[0]: 5 leaves the
            // race, 6 runs the exit sequence of state 0, and 1 restarts the race at the intro.
            case 32:
                if (needsRedraw) {
                    renderScene();
                    drawHud();
                    menuSelection[1] = 0;
                    menuDirty[1] = true;
                    needsRedraw = false;
                }
                if (menuDirty[1]) {
                    clipTo(0, 0, 128, 140);
                    // drawPanel returns the y the dialog rows are placed from.
                    int rowY = drawPanel(3, 4473941, 15, 16);
                    rowY += 6;
                    drawText(11, 0, 64, rowY + 1, 3);
                    rowY += 13;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuSelection[1]) {
                            drawHighlight(rowY - 6, i, highlightColor);
                        }
                        drawText(i == 0 ? 12 : 13, 0, 64, rowY + 13 * i, 3);
                    }
                    menuDirty[1] = false;
                }
                if (keyStates[14] < 0) {
                    setScreen(31);
                    return;
                }
                if (handleMenuKeys(1, 2, 1, 2, true)) {
                    if (menuSelection[1] == 0) {
                        setScreen(31);
                        return;
                    }
                    // Both flags are cleared so that state 29 sends an abandoned race to the main
                    // menu.
                    raceWon = false;
                    raceFinished = false;
                    if (menuSelection[0] == 5) {
                        setScreen(29);
                        return;
                    }
                    if (menuSelection[0] == 6) {
                        setScreen(0);
                        return;
                    }
                    if (menuSelection[0] == 1) {
                        restartRace();
                        setScreen(38);
                        return;
                    }
                }
                break;
            // Lost-race dialog, which starts on choice 1. Choice 0 leaves through state 29 and
            // resets the difficulty to level 1, while choice 1 restarts the race at the intro.
            case 33:
                if (needsRedraw) {
                    Resources.stopSound();
                    renderScene();
                    drawHud();
                    menuSelection[1] = 1;
                    menuDirty[1] = true;
                    needsRedraw = false;
                    setSoftKey(91, true);
                    setSoftKey(11, true);
                }
                if (menuDirty[1]) {
                    clipTo(0, 0, 128, 140);
                    int rowY = drawPanel(3, 4473941, -1, 16);
                    rowY += 6;
                    drawText(22, 0, 64, rowY + 2, 3);
                    rowY += 13;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuSelection[1]) {
                            drawHighlight(rowY - 6, i, highlightColor);
                        }
                        drawText(i == 0 ? 12 : 13, 0, 64, rowY + 13 * i, 3);
                    }
                    menuDirty[1] = false;
                }
                if (handleMenuKeys(1, 2, 1, 2, true)) {
                    if (menuSelection[1] == 0) {
                        setScreen(29);
                        difficulty = 1;
                        difficultyValue = difficultyValues[difficulty];
                        return;
                    }
                    restartRace();
                    setScreen(38);
                    return;
                }
                break;
            // In-race help text. Its line count is the number of newline bytes (10) plus one,
            // which sizes the panel. For example, 3 lines are centered at top + 19.
            case 34:
                if (needsRedraw) {
                    if (stateEntered) {
                        menuSelection[1] = 0;
                    }
                    menuDirty[1] = true;
                    needsRedraw = false;
                }
                if (menuDirty[1]) {
                    setSoftKey(11, false);
                    setSoftKey(93, true);
                    byte[] text = Resources.getText(17);
                    int lines = 1;
                    for (int i = 0; i < text.length; i++) {
                        if (text[i] == 10) {
                            lines++;
                        }
                    }
                    renderScene();
                    // needsRedraw is raised only for the drawHud call and lowered right after.
                    needsRedraw = true;
                    drawHud();
                    needsRedraw = false;
                    clipTo(0, 0, 128, 140);
                    int top = drawPanel(lines, 4473941, 15, -1);
                    drawTextBlock(text, 0, 64, top + 13 * lines / 2, 3);
                    menuDirty[1] = false;
                }
                // Key 14 first steps menuSelection[1] back while it is above 0, and at 0 it leaves
                // the help through leaveHelp.
                if (keyStates[14] < 0) {
                    if (menuSelection[1] > 0) {
                        menuDirty[1] = true;
                        menuSelection[1]--;
                        return;
                    }
                    leaveHelp();
                    setSoftKey(5, false);
                    setSoftKey(11, true);
                    return;
                }
                break;
            // Main race frame, drawn into the play area from y 20 to 121.
            case 35:
                graphics.setClip(0, 20, 128, 101);
                // Debug keys that end the race at once
                if (debugCheat) {
                    // Key 11 sets the lap past lapCount so the race ends: position races get a
                    // random place, single-winner races get first, and distance races get a huge
                    // distance. Key 12 ends the race in place 4.
                    if (keyStates[11] < 0) {
                        player.lap = lapCount + 1;
                        if (raceType == 0) {
                            finishPosition = (byte) Resources.random(0, 3);
                        } else if (raceType == 3) {
                            finishPosition = 0;
                        } else if (raceType == 2) {
                            distance = 99999;
                            forceFinish = true;
                        }
                    }
                    if (keyStates[12] < 0) {
                        player.lap = lapCount + 1;
                        finishPosition = 4;
                    }
                }
                graphics.setColor(skyColor);
                prepareGameView();
                graphics.fillRect(0, 20, 128, 101);
                // The race ends when the laps are done, when a time-limit race runs past
                // raceTarget * 1000, or when forceFinish is set.
                raceFinished = player.lap > lapCount;
                raceFinished |= raceType == 1 && timeOffset + lapTimes[player.lap] > raceTarget * 1000;
                raceFinished |= forceFinish;
                if (!raceFinished) {
                    // Lap time stops accumulating once the race is over, so the result checks read
                    // a fixed value.
                    lapTimes[player.lap] += frameDelta;
                }
                if (shakeAmount > 0) {
                    // For example, a timeStep of 200 lowers the shake by (200 * 200) >> 12 = 9
                    // each frame, clamped at 0.
                    shakeAmount -= 200 * timeStep >> 12;
                    if (shakeAmount < 0) {
                        shakeAmount = 0;
                    }
                }
                updatePlayer(timeStep);
                updateCars(timeStep);
                if (hitFlag) {
                    hitFlag = false;
                }
                renderScene();
                // Blend the camera towards the settings of the current camera mode
                if (cameraBlendTimer > 0) {
                    cameraBlendTimer -= timeStep;
                    if (cameraBlendTimer < 0) {
                        cameraBlendTimer = 0;
                    }
                    int distanceTarget = cameraDistances[player.cameraMode];
                    // Each frame keeps the share timer / 6000 of the remaining gap. For example, a
                    // distance of 400, a target of 280 and a timer of 3000 give 280 + 120 * 3000 /
                    // 6000 = 340, and the value reaches the target when the timer hits 0.
                    cameraDistance = distanceTarget + (cameraDistance - distanceTarget) * cameraBlendTimer / 6000;
                    int heightTarget = cameraHeights[player.cameraMode];
                    cameraHeight = heightTarget + (cameraHeight - heightTarget) * cameraBlendTimer / 6000;
                    int pitchTarget = cameraPitches[player.cameraMode];
                    cameraPitch = pitchTarget + (cameraPitch - pitchTarget) * cameraBlendTimer / 6000;
                }
                // The outcome is recomputed every frame after the finish. Position races win in
                // the top three, time races win inside the limit, distance races win at the
                // target, and single-winner races win only in first place.
                if (raceFinished) {
                    raceWon = false;
                    if (raceType == 0) {
                        raceWon = finishPosition < 3;
                    } else if (raceType == 1) {
                        raceWon = true;
                        if (timeOffset + lapTimes[player.lap] <= raceTarget * 1000) {
                            finishPosition = 0;
                        } else {
                            finishPosition = 3;
                            raceWon = false;
                        }
                    } else if (raceType == 2) {
                        // distance * 40 >> 12 is the shown distance. For example, 409600 gives
                        // 4000, which is compared with raceTarget.
                        if ((distance * 40 >> 12) >= raceTarget) {
                            raceWon = true;
                            finishPosition = 0;
                        } else {
                            finishPosition = 3;
                            raceWon = false;
                        }
                    } else if (raceType == 3) {
                        raceWon = false;
                        if (finishPosition == 0) {
                            raceWon = true;
                        }
                    }
                    graphics.setColor(0);
                    // Black lines on every second row from y 63 to 75 stripe the band behind the
                    // result text.
                    for (int y = 63; y < 77; y += 2) {
                        fillArea(0, y, 128, 1);
                    }
                    drawBytes(Resources.getText(raceWon ? 20 : 21), 0, 64, 70, 3);
                    // Once the car has stopped, the result music starts on the first frame, when
                    // resultTimer is still 0. resultTimer then grows by timeStep until it passes
                    // 20000, which is about 100 frames at a timeStep of 200.
                    if (player.speed == 0) {
                        int music = raceWon ? 1 : 2;
                        if (resultTimer == 0L) {
                            Resources.stopSound();
                            Resources.playSound(music, 1);
                        }
                        if (resultTimer > 20000L || resultTimer > 40000L) {
                            int place = 0;
                            if (raceType == 3) {
                                if (!raceWon) {
                                    place = 3;
                                    raceStats[13] = 0;
                                    raceStats[0] = 0;
                                } else {
                                    place = raceSelection[3];
                                }
                            } else if (raceType == 0) {
                                raceStats[0] = 0;
                                raceStats[13] = 0;
                                if (finishPosition < 3) {
                                    raceStats[13] = 0;
                                }
                                place = finishPosition;
                            } else if (raceType == 1) {
                                place = 0;
                            }
                            if (raceWon) {
                                // The score is clamped to eight digits. bestResults keeps the
                                // lowest place + 1, and only places 0 to 2 are recorded.
                                if (score > 99999999) {
                                    score = 99999999;
                                }
                                if (place <= 2) {
                                    int index = raceSelection[1] * 4 + raceSelection[2];
                                    if (bestResults[index] == 0 || bestResults[index] > place + 1) {
                                        bestResults[index] = (byte) (place + 1);
                                    }
                                }
                                setScreen(29);
                                return;
                            }
                            setScreen(33);
                            return;
                        }
                        resultTimer += (long) timeStep;
                    }
                } else if (raceType != 2) {
                    // Slope warning for the road ahead
                    int slope = slopes[Math.min(player.segment + 5, slopeCount - 1)];
                    // The warning icon shows for the first 25 frames of a downhill or uphill
                    // stretch. Meeting the opposite slope or a flat stretch restarts its counter.
                    if (slope < -4) {
                        uphillFrames = 0;
                        if (downhillFrames++ < 25) {
                            hudSprite.drawFrame(graphics, 56, 64, 30, 0, 0, 0);
                        }
                    } else if (slope > 4) {
                        downhillFrames = 0;
                        if (uphillFrames++ < 25) {
                            hudSprite.drawFrame(graphics, 57, 64, 30, 0, 0, 0);
                        }
                    } else {
                        downhillFrames = 0;
                        uphillFrames = 0;
                    }
                }
                if (raceType == 1) {
                    // Seconds left in a time-limit race, clamped at 0 so the display never goes
                    // negative.
                    int remaining = raceTarget * 1000 - timeOffset - lapTimes[player.lap];
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    drawNumber(remaining / 1000, -1, 0, 0, 20, 110, 17);
                } else if (raceType == 2) {
                    drawText(29, 0, 24, 40, 20);
                    drawNumber(distance * 40 >> 12, 24, 0, 0, 104, 40, 20);
                    drawText(28, 0, 24, 30, 20);
                    drawNumber(raceTarget, 24, 0, 0, 104, 30, 20);
                }
                drawHud();
                needsRedraw = false;
                break;
            // Crash handling for one frame. It sets the blackout length crashTimer to 400, shows
            // state 39, which returns to 35, and pushes the rival away when it is near and not
            // spinning or in state 2 or 3.
            case 36:
                {
                    updateCrash();
                    crashTime += timeStep;
                    renderScene();
                    keyStates[5] = 0;
                    inCrash = false;
                    crashTimer = 400;
                    showScreenWithReturn(39, 35);
                    if (rival.active && !rival.spinning && rival.state != 3 && rival.state != 2 && Math.abs(player.distanceTo(rival)) < 10000) {
                        rival.push(player, 10240);
                        return;
                    }
                    break;
                }
            case 38:
                {
                    // Race start sequence with the countdown
                    timeStep = 500;
                    graphics.setClip(0, 20, 128, 101);
                    if (subStep == 2 && keyStates[5] < 0) {
                        startPressed = true;
                    }
                    // At step 2 the timer stops until key 5 is pressed. The 10800 step then clears
                    // startPressed.
                    if (subStep != 2 || startPressed) {
                        introTimer += timeStep;
                    }
                    Car.updateAll(timeStep);
                    int message = -1;
                    if (introTimer > 6000) {
                        subStep = 1;
                    }
                    if (introTimer > 8400 && startPressed) {
                        subStep = 2;
                    }
                    if (introTimer > 10800) {
                        subStep = 3;
                        startPressed = false;
                    }
                    if (introTimer > 13200) {
                        subStep = 4;
                    }
                    if (introTimer > 15600) {
                        subStep = 5;
                    }
                    if (introTimer > 18000) {
                        subStep = 6;
                    }
                    switch (subStep) {
                        case 0:
                            {
                                cameraDistance = 280;
                                // The camera pulls in with a squared ease over the first 6000. At
                                // 0 the distance is 280 + 800 = 1080. At 3000, remaining is 2048
                                // and eased is 1024, giving 280 + 200 = 480.
                                int remaining = 4096 - (introTimer << 12) / 6000;
                                int eased = remaining * remaining >> 12;
                                cameraDistance += 800 * eased >> 12;
                                setSoftKey(5, false);
                                setSoftKey(11, true);
                                player.cameraMode = 0;
                                if (introTimer > 6000) {
                                    subStep++;
                                }
                                break;
                            }
                        case 1:
                            cameraDistance = 280;
                            if (introTimer > 8400) {
                                subStep++;
                            }
                            break;
                        case 2:
                            cameraDistance = 280;
                            message = 11;
                            if (introTimer > 10800 && startPressed) {
                                subStep++;
                            }
                            break;
                        case 3:
                            cameraDistance = 280;
                            message = 12;
                            if (introTimer > 13200) {
                                subStep++;
                            }
                            break;
                        case 4:
                            cameraDistance = 280;
                            message = 13;
                            if (introTimer > 15600) {
                                subStep++;
                            }
                            break;
                        case 5:
                            cameraDistance = 280;
                            // From step 5 the camera switches to mode 1, and step 6 starts the
                            // race in state 35 from zero speed.
                            player.cameraMode = 1;
                            message = 14;
                            if (introTimer > 18000) {
                                subStep++;
                            }
                            break;
                        case 6:
                            cameraDistance = 280;
                            player.speed = 0;
                            setScreen(35);
                            clearKeys();
                            break;
                        default:
                            break;
                    }
                    renderScene();
                    player.speed = 0;
                    drawHud();
                    graphics.setClip(0, 0, 128, 140);
                    if (introTimer >= 6000 && introTimer < 8400 && startPressed) {
                        drawText(0, 0, 64, 81, 17);
                    }
                    if (!startPressed && subStep == 2) {
                        graphics.setColor(7829367);
                        graphics.fillRect(0, 101, 128, 20);
                        hudSprites[9].drawFrame(graphics, 0, 128, 101, 0, 0, 0);
                        fontMetrics[0][2] -= 3;
                        drawTextBlock(wrapText(Resources.getText(27), 0, 108), 0, 64, 102, 17);
                        fontMetrics[0][2] += 3;
                        drawText(30 + raceType, 0, 64, 35, 17);
                    }
                    if (message != -1) {
                        Car.messageSprite.drawFrame(graphics, message, 64, 70, 0, 0, 0);
                    }
                    // Revving the engine on the grid
                    int topSpeed = player.speedTable[1];
                    if (keyStates[5] > 0) {
                        player.accelerate(timeStep);
                        // Speed moves toward 1.5 times speedTable[1] by min(timeStep * 3, 4096) /
                        // 4096 of the gap, and without the key it moves toward 0. speed was set to
                        // 0 just above, so with a timeStep of 500 and a top speed of 1000 each
                        // frame gives 1500 * 1500 >> 12 = 549.
                        player.speed = player.speed + (Math.min(Math.max(timeStep * 3, 0), 4096) * (topSpeed * 150 / 100 - player.speed) >> 12);
                        return;
                    }
                    player.speed = player.speed + (Math.min(Math.max(timeStep * 3, 0), 4096) * (0 - player.speed) >> 12);
                    return;
                }
            // Blackout after a crash. crashTimer falls by timeStep, and once it is below 0 the
            // player is reset on its lap, segment and lane at speed 0, the camera jumps to it, all
            // cars reset, and the race resumes. With a timeStep of 200 that takes three frames.
            case 39:
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 140);
                graphics.fillRect(0, 0, 128, 140);
                flashColor = 65280;
                crashTimer -= timeStep;
                if (crashTimer < 0) {
                    player.resetTo(player.lap, player.segment, player.lane, 0);
                    cameraTrackPos = player.position;
                    player.crashed = false;
                    player.spinning = false;
                    player.spinTime = 0;
                    Car.resetAll();
                    returnToNextState();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 14 px bar centered on y: the band is cleared to black and then filled with the
     * 16711680 color in proportion to progress / total. For example, 13 of 26 fills 64 px. Then
     * loadingText and progress % 3 animated dots are drawn, with the dots placed from
     * Sprite.textWidth left by drawBytes.
     */
    private static void drawProgressBar(int x, int y, int progress, int total) {
        y -= 7;
        graphics.setColor(0);
        fillArea(0, y, 128, 14);
        graphics.setColor(16711680);
        fillArea(0, y, progress * 128 / total, 14);
        // During loading steps 4 to 7 of state 9, the centre of the bar shows the matching strip
        // of bufferImage instead of the text.
        if (state == 9 && subStep >= 4 && subStep <= 7) {
            graphics.setClip(34, y, 60, 14);
            graphics.drawImage(bufferImage, 0, y, 0);
            graphics.setClip(0, 0, 128, 140);
            return;
        }
        drawBytes(loadingText, 0, 64, y + 7, 3);
        // Animated dots after the loading text
        int dotX = 3;
        for (int i = 0; i < progress % 3; i++) {
            fonts[0].drawAnimFrame(graphics, 0, 17, dotX + 64 + Sprite.textWidth / 2, y + 7 - 4, 0, 0, 0);
            dotX += 5;
        }
    }

    /**
     * Scales an internal speed by 3.6 for metric or 2.2 otherwise, then drops 12 fraction bits.
     * For example, 40960 gives 40960 * 36 / 10 >> 12 = 36 metric or 22 otherwise.
     */
    private static int toDisplaySpeed(int speed) {
        if (speed == 0) {
            return 0;
        }
        int factor;
        if (metricUnits) {
            factor = 36;
        } else {
            factor = 22;
        }
        return speed * factor / 10 >> 12;
    }
}
