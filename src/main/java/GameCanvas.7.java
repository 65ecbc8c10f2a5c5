/*
 * Holds the shared static state and helpers that a race game canvas uses for race setup, scoring,
 * menus and menu drawing. resetGame clears the race counters and places the hero and camera, and
 * commitScore turns the finish position and clock into points and unlock bits. Menu nodes are rows
 * of itemTable: column 0 is the screen state, columns 1 and 2 are soft key codes, and columns 3
 * onward are child node indices. initArrays must run before resetNavigation, tryMove or
 * updateItem, because it allocates the arrays they index. Each swapToBuffer call must be paired
 * with a restoreGraphics call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    static int[] intData;
    static int[][] itemTable;
    static int[] intValues;
    static int totalCategories = 3;
    static int[][] grid;
    static int[][] matrix;
    static Graphics graphics = null;
    static long lastTick;
    static byte[] keyStates;
    static boolean active;
    static int tick = 0;
    static int subTick = 0;
    static long tickTime = 0L;
    static int pendingState = -1;
    static long frameStart;
    static long frameEnd;
    static boolean interrupted = false;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static byte lastKey;
    static boolean needsRedraw;
    static Command cmdLeft;
    static Command cmdCenter;
    static Command cmdBack;
    static Command cmdBack2;
    static Command cmdHelp;
    static Command cmdExit;
    static Command cmdAlt;
    static Command cmdExit2;
    static int frameDelta;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics savedGraphics = null;
    static Image backImage;
    static int[] CursorPos;
    static boolean canAfford;
    static boolean[] itemDirty;
    static int[] levelTimes;
    static int navDepth;
    static int currentNode;
    static byte[] selection;
    static int gameMode;
    static int bonusTile;
    static boolean usedWaves;
    static boolean modeActive;
    static int[] progress;
    static boolean recordsDisabled;
    static int cursorX;
    static int cursorY;
    static int targetX;
    static int targetY;
    static Image animImage;
    static int[][][] gridData;
    static int[] slotDelays = new int[10];
    static int firstSlot;
    static int slotCount;
    static int blinkTimer = 0;
    static int currentHilight = -1;
    static boolean optionEnabled;
    static int totalScore;
    static long raceClock;
    static int checkpoint;
    static int lastPosition;
    static int scale;
    static boolean finished;
    static Sprite[] menuButtons;
    static int startY;
    static int startX;
    static int bumpCount;
    static int startWave;
    static boolean bonusActive;
    static int camHeading;
    static int camY;
    static int camSegment;
    static int camOffset;
    static int camHeight;
    static int shiftX;
    static int tilt;
    static int shiftY;
    static int shake;
    static int drift;
    static int startDelay;
    static int boostTime;
    static int baseEnergy;
    static int energy;
    static int zoom;
    static int segmentCount;
    static int carCount;
    static CarModel hero;
    static CarModel enemy;
    static int position;
    static int laps;
    static boolean raceOver;
    static int stageCount;
    static int[] slotValues = new int[10];
    static short[][] bonusTable;
    static int dropIndex;
    static int unlockedMask;
    static int newUnlocks;
    static int score;
    static int raceTime;
    static int[] bestScores;
    static int timeHundreds;
    static int timeUnits;
    static int timeThousands;
    static int timeBonus;

    private static void resetGame() throws Exception
    {
        raceTime = 0;
        // The time bonus is read from the hero's fourth attribute, and commitScore subtracts 20
        // time units for each point of it.
        timeBonus = hero.attributes[3];
        timeThousands = 0;
        timeUnits = 0;
        timeHundreds = 0;
        animImage = null;
        dropIndex = 0;
        startY = 128;
        startX = 1080;
        zoom = 0;
        usedWaves = false;
        modeActive = false;
        bonusActive = false;
        startWave = 0;

        for(int index=0;index<10;index++)
            slotValues[index] = 0;

        bonusTile = 0;
        enemy.active = false;
        // The hero starts on the last segment, so the camera derived below usually sits in that
        // segment too.
        hero.placeAt(0, segmentCount - 1, 1023, 0);
        hero.speed = 0;
        hero.acceleration = 0;
        hero.steering = 0;
        CarModel.phase = 1;
        hero.active = true;
        camHeading = 0;
        camY = 0;
        camSegment = hero.segment;
        camOffset = hero.segmentPos - 640;
        camHeight = hero.height;
        shiftX = 0;
        shiftY = 0;
        shake = 0;
        // Step the camera back into the previous segment when the offset underflows
        if(camOffset < 0)
        {
            // Worked example: a segmentPos of 300 gives an offset of -340, which becomes 684 in
            // the previous segment; from segment 0 the camera wraps to segmentCount - 1.
            camOffset += 1024;
            camSegment--;
            if(camSegment < 0)
                camSegment += segmentCount;
        }
        boostTime = 0;
        startDelay = 60;
        laps = 0;
        raceOver = false;
        camHeight = hero.height;
        CarModel.prepareRace();
        // In mode 3 the hero starts at position 1; in other modes it starts at carCount, behind
        // every car.
        position = gameMode == 3 ? 1 : carCount;
        raceClock = 0L;
        scale = 1024;
        stageCount = 1;
        for(int index=0;index<progress.length;index++)
            progress[index] = 0;

        // Mode 3 races over two stages instead of one.
        if(gameMode == 3)
            stageCount = 2;

        finished = false;
        energy = baseEnergy;
        boostTime = 0;
        CarModel.resetCars();
        checkpoint = 0;
        lastPosition = position;
        scale = 1024;
        bumpCount = 0;
        drift = 0;
        tilt = 0;
        CarModel.eventCount = 0;
        // The first three cars get a higher base speed than the rest; with a speedScale of 128
        // that is 30 against 20. Columns 0 and 1 start equal, and column 2 records the car's own
        // index.
        for (int index = 0; index < carCount; index++)
        {
            if (index < 3)
            {
                CarModel.carStates[index][1] = (30 * CarModel.speedScale) >> 7;
                CarModel.carStates[index][0] = CarModel.carStates[index][1];
                CarModel.carStates[index][2] = index;
            }
            else
            {
                CarModel.carStates[index][1] = (20 * CarModel.speedScale) >> 7;
                CarModel.carStates[index][0] = CarModel.carStates[index][1];
                CarModel.carStates[index][2] = index;
            }
        }
    }

    /**
     * Returns the smallest unlock bar still above totalScore, taken from column 3 of the five
     * bonusTable rows and from column 2 of every gridData entry. For example, a total of 150 with
     * bars of 100, 200 and 300 gives 200. If no bar lies above the total, the sentinel is never
     * lowered and the method returns -1.
     */
    private static int findNextThreshold()
    {
        int next = 1048575;
        for (int brand = 0; brand < 5; brand++)
            if (totalScore < bonusTable[brand][3])
                next = Math.min(next, bonusTable[brand][3]);

        for (int category = 0; category < totalCategories; category++)
            for (int player = 0; player < 4; player++)
                if (totalScore < gridData[category][player][2])
                    next = Math.min(next, gridData[category][player][2]);

        if (next == 1048575)
            return -1;
        return next;
    }


    // Scores the race, stores a new best and collects the thresholds crossed by the new total
    private static void commitScore()
    {
        // The clock is held as separate thousands, hundreds and units. For example, 1, 2 and 34
        // with a time bonus of 5 give 1000 + 200 + 34 - 100 = 1134.
        raceTime = 100 * timeHundreds + timeUnits + 1000 * timeThousands - timeBonus * 20;
        // The cap keeps 30000 - raceTime from going below zero, so slow races earn no negative
        // time points.
        if (raceTime > 30000)
            raceTime = 30000;

        // Placement points go 200, 100 and 50 for positions 0 to 2, and then 0. Continuing the
        // example, 1134 adds 28866 / 600 = 48, so a first place scores 248.
        score = position == 0 ? 200 : position == 1 ? 100 : position == 2 ? 50 : 0;
        score += (30000 - raceTime) / 600;
        // Best scores are kept per selection, at index selection[1] * 4 + selection[2]. Only a new
        // best, with records enabled, can change the total or unlock anything.
        if (!recordsDisabled && score > bestScores[selection[1] * 4 + selection[2]])
        {
            // newUnlocks first holds the old mask. The XOR below then leaves only the bits set by
            // this call, because bits are only ever ORed in.
            newUnlocks = unlockedMask;
            bestScores[selection[1] * 4 + selection[2]] = score;
            int oldTotal = totalScore;
            recalcTotal();
            // Bits 0 to 11 stand for the 3x4 gridData entries, in the order category * 4 + player.
            // Bits 12 to 16 stand for the five bonusTable rows.
            int mask = 1;
            for (int category = 0; category < 3; category++)
            {
                for (int player = 0; player < 4; player++)
                {
                    int bar = gridData[category][player][2];
                    // A bar counts as crossed only if the old total was below it and the new total
                    // reaches it, so bars passed earlier are not set again.
                    if (totalScore >= bar && oldTotal < bar)
                        unlockedMask |= mask;

                    mask <<= 1;
                }
            }

            for (int brand = 0; brand < 5; brand++)
            {
                short bar = bonusTable[brand][3];
                if (totalScore >= bar && oldTotal < bar)
                    unlockedMask |= mask;

                mask <<= 1;
            }
            newUnlocks ^= unlockedMask;
        }
    }


    /**
     * totalScore is the plain sum of every stored best score.
     */
    private static void recalcTotal()
    {
        totalScore = 0;
        for (int index = 0; index < bestScores.length; index++)
            totalScore += bestScores[index];
    }

    /**
     * Each array has 10 entries, so menu item indices and the navigation depth must stay below 10.
     */
    private static void initArrays()
    {
        CursorPos = new int[10];
        itemDirty = new boolean[10];
        levelTimes = new int[10];
        canAfford = true;
    }

    /**
     * Clears every cursor and dirty flag and empties the back stack, making node the root.
     */
    private static void resetNavigation(int node)
    {
        for (int index = 0; index < 10; index++)
        {
            CursorPos[index] = 0;
            itemDirty[index] = false;
        }

        navDepth = 0;
        currentNode = node;
        canAfford = true;
    }

    /**
     * levelTimes works as a stack of parent nodes indexed by navDepth. A child entry of -1 means
     * going back instead of going forward.
     */
    private static void navigate(int choice)
    {
        int next = itemTable[currentNode][choice + 3];
        if (next == -1)
        {
            navigateBack();
            return;
        }

        int state = itemTable[next][0];
        levelTimes[navDepth] = currentNode;
        // If the target's state is -1, persistState(true) is called before the screen switches.
        if (-1 == state)
            persistState(true);

        currentNode = next;
        setScreen(state);
        navDepth++;
    }


    /**
     * At depth 0 there is no parent, so the call does nothing.
     */
    private static void navigateBack()
    {
        if (navDepth > 0)
        {
            navDepth--;
            currentNode = levelTimes[navDepth];
            canAfford = true;
            setScreen(itemTable[currentNode][0]);
        }
    }

    /**
     * A negative keyStates entry counts as pressed. If canAfford is set, a press on key 5 or 13
     * confirms at once and returns true without moving the cursor. keyNav moves the cursor down by
     * one and keyBack moves it up. With wrap, three options and a cursor at 0, keyNav goes to 2;
     * without wrap the cursor stays at the ends.
     */
    private static boolean tryMove(int item, int numOptions, int keyNav, int keyBack, boolean wrap)
    {
        if (canAfford && (keyStates[5] < 0 || keyStates[13] < 0))
            return true;
        if (keyStates[keyNav] < 0)
        {
            if (CursorPos[item] == 0)
            {
                if (wrap)
                    CursorPos[item] = numOptions - 1;
            } else
                CursorPos[item] = CursorPos[item] - 1;

            itemDirty[item] = true;
        }

        if (keyStates[keyBack] < 0)
        {
            if (CursorPos[item] == numOptions - 1)
            {
                if (wrap)
                    CursorPos[item] = 0;
            } else
                CursorPos[item] = CursorPos[item] + 1;

            itemDirty[item] = true;
        }

        return false;
    }

    /**
     * A confirm always follows child 0 of the current node. Otherwise, key 14 pops back one level.
     */
    private static boolean moveOrBack(int item, int numOptions, int keyNav, int keyBack)
    {

        if (tryMove(item, numOptions, keyNav, keyBack, true))
        {
            navigate(0);
            return true;
        } else {
            if (keyStates[14] < 0)
                navigateBack();
            return false;
        }
    }


    /**
     * The left soft key is set from column 2 and the center one from column 1.
     */
    private static void updateCommands()
    {
        setSoftKey(itemTable[currentNode][2], false);
        setSoftKey(itemTable[currentNode][1], true);
    }


    /**
     * The slot's old command is removed before the switch. Codes 10 and any unlisted code return
     * early, which leaves that slot with no command.
     */
    private static void setSoftKey(int code, boolean center)
    {
        Displayable screen = GloftSTRC.screen;
        if (center)
        {
            screen.removeCommand(cmdCenter);
            switch (code)
            {
                case 91:
                    cmdCenter = cmdBack2;
                    break;

                case 93:
                    cmdCenter = cmdBack;
                    break;

                case 5:
                    cmdCenter = cmdExit;
                    break;

                case 92:
                    cmdCenter = cmdHelp;
                    break;

                case 12:
                    cmdCenter = cmdExit2;
                    break;

                case 10:
                    return;

                case 11:
                    cmdCenter = cmdAlt;
                    break;

                default:
                    return;
            }
            screen.addCommand(cmdCenter);
        } else {
            screen.removeCommand(cmdLeft);
            switch (code)
            {
                case 91:
                    cmdLeft = cmdBack2;
                    break;

                case 93:
                    cmdLeft = cmdBack;
                    break;

                case 5:
                    cmdLeft = cmdExit;
                    break;

                case 92:
                    cmdLeft = cmdHelp;
                    break;

                case 12:
                    cmdLeft = cmdExit2;
                    break;

                case 10:
                    return;

                case 11:
                    cmdLeft = cmdAlt;
                    break;

                default:
                    return;
            }
            screen.addCommand(cmdLeft);
        }
    }

    /**
     * Clears the whole 128x140 area to black before the background image goes on top.
     */
    private static void drawBackground()
    {
        graphics.setColor(0);
        fillClipRect(0, 0, 128, 140);
        graphics.drawImage(backImage, 0, 0, 0);
    }

    private static void setCursorPos(int x, int y)
    {
        cursorX = x;
        cursorY = y;
    }

    private static void setTargetPos(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    // Eases the cursor towards the target, always moving at least one pixel
    private static boolean moveCursor()
    {
        boolean flag = false;
        if(cursorX != targetX)
        {
            // The easing factor is frameDelta * 7 in units of 1/4096, held between 0 and 4096. For
            // example, with a frameDelta of 100 the factor is 700, and a cursor at 0 heading for
            // 100 moves by 700 * 100 >> 12 = 17, plus the one extra pixel, to 18.
            int move = Math.min(Math.max(frameDelta * 7, 0), 0x1000);
            cursorX += (move * (targetX - cursorX)) >> 12;
            // The extra pixel lets the cursor finish even when the scaled step rounds down to 0.
            // It is skipped if the step has already landed on the target.
            if(cursorX > targetX)
                cursorX--;
            else
            if(cursorX < targetX)
                cursorX++;
            flag = true;
        }
        if(cursorY != targetY)
        {
            int move = Math.min(Math.max(frameDelta * 7, 0), 0x1000);
            cursorY += (move * (targetY - cursorY)) >> 12;
            if(cursorY > targetY)
                cursorY--;
            else
            if(cursorY < targetY)
                cursorY++;
            flag = true;
        }
        return flag;
    }

    /**
     * On axis 0, any of keys 3, 4, 5 or 13 flips Util.option between 0 and 1. On axis 1, the same
     * keys flip optionEnabled. Returns true only when a flip happened.
     */
    private static boolean handleBoundary(int axis) throws Exception
    {
        boolean flag = false;
        if(axis == 0)
        {
            if(keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[13] < 0)
            {
                int nextOption = (Util.option + 1) % 2;
                Util.setOption(nextOption);
                flag = true;
            }
        } else
        if(axis == 1 && (keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[13] < 0))
        {
            optionEnabled = !optionEnabled;
            flag = true;
        }
        return flag;
    }

    /**
     * Drawing goes to the off-screen buffer until restoreGraphics. A second swap before the
     * restore would lose the real screen graphics.
     */
    private static void swapToBuffer()
    {
        savedGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void restoreGraphics()
    {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    /**
     * Copies the finished off-screen buffer to the current graphics in one draw.
     */
    private static void drawSplash()
    {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    // A random slot starts at once; the others get staggered delays in random free slots
    private static void initSlots(int totalSlots)
    {
        slotCount = totalSlots;
        // Draws one random value and discards it before the starting slot is picked.
        Util.random(0, 2);
        firstSlot = Util.random(0, totalSlots);
        for(int i = 0; i < totalSlots; i++)
            slotDelays[i] = -1;

        slotDelays[firstSlot] = 0;
        for(int i = 1; i < totalSlots; i++)
        {
            // Linear probing moves to the next free slot, wrapping at totalSlots. With 3 slots,
            // the remaining two get delays of 30 and 60. totalSlots must be between 1 and 10, the
            // length of slotDelays.
            int slot = Util.random(0, totalSlots);
            while(slotDelays[slot] >= 0)
                slot = (slot + 1) % totalSlots;
            slotDelays[slot] = 30 * i;
        }

    }

    /**
     * While nothing is highlighted, frameDelta counts the timer down until highlight 0 begins.
     * After that, each call moves to the next highlight and sets the timer back to 16000 without
     * counting it down.
     */
    private static void advanceBlink()
    {
        if(currentHilight == -1)
        {
            blinkTimer -= frameDelta;
            if(blinkTimer > 0)
                return;
            currentHilight = 0;
        } else
        {
            blinkTimer = 16000;
            currentHilight++;
        }
    }

    private static void drawSprite(int x, int y, boolean vert, int frame)
    {
        // Vertical cursors use animation 1 for even frames and animation 2, drawn 8 pixels further
        // left, for odd frames. Other cursors use animation 0. The frame shown cycles with tick.
        int flip = 0;
        if(vert)
            if((frame & 1) == 0)
                flip = 1;
            else
            {
                flip = 2;
                x -= 8;
            }
        int frameCount = menuButtons[0].getFrameCount(flip);
        menuButtons[0].drawFrame(graphics, flip, tick % frameCount, x, y, 0, 0, 0);
    }

    private static void drawSpriteCentered(int x, int y, boolean vert, int frame)
    {
        drawSprite(x - 7, y - 7, vert, frame);
    }

    /**
     * The static screen is drawn into the buffer only when needsRedraw is set. Every call then
     * eases the cursor toward row 106 or 120, shifted down 2, copies the buffer and draws the
     * cursor. Key 14 also returns true, with the cursor set to 0. Otherwise the call returns
     * tryMove over two wrapping options on keys 1 and 2.
     */
    private static boolean updateItem(int item)
    {
        if(needsRedraw)
        {
            CursorPos[item] = 0;
            needsRedraw = false;
            swapToBuffer();
            clipTo(0, 0, 128, 140);
            setCursorPos(50, 106 + CursorPos[item] * 14);
            drawBackground();
            drawResourceText(88, 0, 64, 63, 3);
            drawResourceText(86, 0, 50, 106, 6);
            drawResourceText(87, 0, 50, 120, 6);
            setSoftKey(91, false);
            setSoftKey(93, true);
            restoreGraphics();
            clipTo(0, 0, 128, 140);
        }
        setTargetPos(50, 106 + CursorPos[item] * 14 + 2);
        moveCursor();
        drawSplash();
        drawSpriteCentered(cursorX, cursorY, true, 0);
        if(keyStates[14] < 0)
        {
            CursorPos[item] = 0;
            return true;
        }
        return tryMove(item, 2, 1, 2, true);
    }

}
