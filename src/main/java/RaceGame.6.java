/*
 * Renders one frame of a pseudo-3D race and runs the race's reset, scoring and menu logic.
 * drawFrame paints the backdrop band and road, queues the player and an optional second car by
 * track slice, and then drawScene walks the slices from far to near. Slice data comes from shared
 * static arrays that use 12-bit fixed-point scale factors, with screen x = 88 + (x * scale >> 12).
 * The menus are a node graph in curveTable, with a back stack in depthCounter and itemSizeA.
 * checkBounds and tryStep read keyDown, where a negative entry counts as a press, and the menu
 * cursor eases toward its target with animatePosition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scenery and actor drawing, the insertion of cars into the draw queues,
// the reset and scoring of a race, and the menu and soft-key handling of RaceGame.
public final class RaceGame extends Canvas implements Runnable {

    static final int SCR_W = 176;
    /**
     * drawFrame keeps drawing inside y = SCR_H - 176 = 30 down to 30 + 148 = 178.
     */
    static final int SCR_H = 206;

    /**
     * Each row is one menu node: [0] is the kind passed to setState, [1] and [2] are the right and
     * left soft-key ids, and [3 + branch] is the next node, or -1 to go back.
     */
    static int[][] curveTable;
    static int[] intValues;
    static int levelCount = 3;
    static int[][] intTable;
    static int[][] intGrid;
    static Graphics graphics = null;
    static long timeStamp;
    /**
     * Indexed by key slot; a negative value is treated as pressed throughout this code.
     */
    static byte[] keyDown;
    static boolean toggleFlag;
    static boolean pendingFlag = false;
    static long lastTick;
    static boolean holdFlag = false;
    static int frameCount = 0;
    static int tickCount = 0;
    static long tickTime = 0L;
    static int selectedIndex = -1;
    static long startMs;
    static long endMs;
    static boolean doneFlag = false;
    static int clipMode;
    static int stateParam;
    static int stateStep;
    static int stateTimer;
    static byte statusCode;
    static boolean hudVisible;
    static int deltaMs;
    static Graphics backBuffer;
    static Image bufferImage;
    static Graphics backGraphics = null;
    static Image fadeImage;
    /**
     * Per-menu selected option. loadedFlags marks menus whose selection was moved, depthCounter
     * holds visited nodes with itemSizeA as the stack depth, and hasChanged gates confirms in
     * checkBounds.
     */
    static int[] cardCounts;
    static boolean hasChanged;
    static boolean[] loadedFlags;
    static int[] depthCounter;
    static int itemSizeA;
    static int currentNode;
    static byte[] configBytes;
    static int gameMode;
    static int accumMs;
    static boolean hasBonus;
    static boolean braking;
    static int[] counters;
    static boolean hasPrior;
    /**
     * currentX and cameraScale are the cursor's current x and y; maxScale and scrollX are its
     * target.
     */
    static int currentX;
    static int cameraScale;
    static int maxScale;
    static int scrollX;
    static Image backdropImage;
    static int[][][] animData;
    /**
     * Holds the shuffled values written by initShuffle; scoreA is the slot that holds 0 and scoreB
     * is the slot count.
     */
    static int[] recentScores = new int[10];
    static int scoreA;
    static int scoreB;
    static int blinkTimer = 0;
    static int blinkPhase = -1;
    static boolean dirtyFlag;
    static int coins;
    static long frameTime2;
    static int dirtyFlags;
    static int menuCount;
    static int prevCamAngle;
    static boolean flagDone;
    static Sprite[] iconSprites;
    static int displayX;
    static int cameraOffset;
    static int horizonOffset;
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
    static Image bgImage;
    static int scrollX2;
    static int baseY;
    static int levelStart;
    static int displayZ;
    static int colorBackground;
    static int colorForeground;
    static int colorShadow;
    static int enemyCount;
    static int trackLength;
    static int actorCount;
    static byte[] animFrameCounts;
    static short[][][] animFrames2;
    static int[] distances;
    static byte[] compressed;
    static short[] frameIndex;
    static short[] frameIds;
    static int[] actorState;
    static int[] actorLaneY;
    static int[] accelX;
    static int[] accelY;
    static int[] actorActive;
    static int[] actorCountsRow;
    /**
     * actorQueueSizes[i] counts the cars in actorQueues[i], which are kept sorted by subPos,
     * largest first. actorQueueTails[i] counts the role-0 cars appended to actorQueueSlots[i].
     */
    static short[] actorQueueSizes;
    static Car[][] actorQueues;
    static short[] actorQueueTails;
    static Car[][] actorQueueSlots;
    static int cellTotal;
    static int[] actorStartX;
    static int[] actorWidth;
    static int mapHeight;
    static int[] colorTable;
    static short[] colorTableX;
    static short[] bonusList;
    static Car player;
    static Car currentTrack;
    static int maxSteps;
    static int introMs;
    static boolean flagDq;
    static int bestLap;
    static int[] lapTimes = new int[10];
    static short[][] carParams;
    static int goalScore;
    static int bestScore;
    static int bestTime;
    static int rankBonus;
    static int bestMs;
    /**
     * Best rank bonus per configuration, indexed configBytes[1] * 4 + configBytes[2]; sumScores
     * adds them all into coins.
     */
    static int[] bestScores;
    static int hudX;
    static int bonusTimer;
    static int bonusValue;
    static int bonusLimit;

    private static void drawScene() throws Exception {
        // Slice index i is the offset ahead of the camera segment actorState[0], so walking from 7
        // down to 0 paints far slices first and lets nearer ones overdraw them.
        for(int i = 7; i >= 0; i--) {
            // a is the segment number, o the lateral offset, yc the depth, yn the height and s the
            // 12-bit screen scale of this slice.
            int a = actorState[i];
            int o = actorLaneY[i];
            int yc = accelX[i];
            int yn = accelY[i];
            int s = actorActive[i];
            // Only segment 0 gets the checkered band, spanning heights 500 to 800 above the slice.
            // For example, with s = 512 and bottomLimit = 76, yy0 = 76 - 100 = -24 and yy1 = 76 -
            // 62 = 14.
            if(a == 0 && yc > 500) {
                int xs = actorStartX[i];
                int xe = xs + actorWidth[i];
                int yy0 = bottomLimit - ((yn + 800) * s >> 12);
                int yy1 = bottomLimit - ((yn + 500) * s >> 12);
                // Black-and-white checkered band: two rows of eight cells
                for(int ty = 0; ty < 2; ty++) {
                    // odd starts from the row parity and flips every cell, so row 0 begins black
                    // and row 1 begins white, giving a checkerboard.
                    int odd = ty & 1;
                    for(int tx = 0; tx < 8; tx++) {
                        graphics.setColor(odd == 0 ? 0 : 16777215);
                        // clipMode 38 moves the whole band down 15 pixels.
                        if(clipMode == 38) {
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
            int fi = frameIds[a];
            if(fi != 0 && yc > 500) {
                if((fi & 0xF000) == 0x3000 && i != 0 && i < 15) {
                    boolean mir = (fi & 0x0800) != 0;
                    int idx = fi & 0x07FF;
                    int wcol = 0;
                    // Command lists run in order and share one colour: 0 sets the colour, 1 fills
                    // a rectangle, 2 is skipped and 3 draws a line between two slices.
                    for(int k = 0; k < animFrameCounts[idx]; k++) {
                        short[] p = animFrames2[idx][k];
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
                            int ya = bottomLimit - (tb * s >> 12);
                            int yb = bottomLimit - (bb * s >> 12);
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
                                int msh = actorActive[mi];
                                int nsh = actorActive[ni];
                                if(msh != 0 && nsh != 0) {
                                    int map = (p[2] & 0x1FFF) + accelY[mi];
                                    int nan = (p[4] & 0x1FFF) + accelY[ni];
                                    int mpy;
                                    int npy;
                                    if(mir) {
                                        mpy = actorLaneY[mi] - p[1];
                                        npy = actorLaneY[ni] - p[3];
                                    } else {
                                        mpy = actorLaneY[mi] + p[1];
                                        npy = actorLaneY[ni] + p[3];
                                    }
                                    int mx = 88 + (mpy * msh >> 12);
                                    int nx = 88 + (npy * nsh >> 12);
                                    int my = bottomLimit - (map * msh >> 12);
                                    int ny = bottomLimit - (nan * nsh >> 12);
                                    graphics.setColor(wcol);
                                    graphics.drawLine(mx, my, nx, ny);
                                }
                            }
                        }
                    }
                }
                if((fi & 0xF000) == 0x2000) {
                    if(i >= 7) {
                        continue;
                    }
                    boolean mir = (fi & 0x0800) != 0;
                    int idx = fi & 0x07FF;
                    // The block's x offset is enemyCount + mapHeight, its width is
                    // colorTableX[idx] and its height is bonusList[idx]. For example, sx = 300 and
                    // wgap = 40 mirrored give the span -340 to -300.
                    int sx = enemyCount + mapHeight;
                    short wgap = colorTableX[idx];
                    if(mir)
                        sx = -sx - wgap;
                    int ex = sx + wgap;
                    int ax0 = 88 + ((o + sx) * s >> 12);
                    int ax1 = 88 + ((o + ex) * s >> 12);
                    int ya = bottomLimit - (s * (yn + bonusList[idx]) >> 12);
                    int yb = bottomLimit - (s * yn >> 12);
                    graphics.setColor(colorTable[idx]);
                    fillClippedRect(ax0, ya, ax1 - ax0, yb - ya);
                }
                // A type-1 sprite scales as (620 + horizonOffset) / depth, capped at 1.0 (4096).
                // For example, yc = 1240 with horizonOffset 0 gives 2048, half size.
                if((fi & 0xF000) == 0x1000) {
                    int idx = fi & 0x07FF;
                    short sy = frameIndex[idx];
                    int fm = compressed[idx] & 0xFF;
                    int ax = sy + o;
                    int ay = distances[fm] + yn;
                    drawItem(6 + fm, Math.min(4096, (620 + horizonOffset << 12) / yc), 88 + (ax * s >> 12), bottomLimit - (s * ay >> 12));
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
        // The image band is drawn only when actorCountsRow[8] is positive. j is the visible image
        // height and jj its bottom edge, clipped at cellTotal. For example, height 60, levelStart
        // 50 and cellTotal 100 give j = 50 and jj = 100.
        if(actorCountsRow[8] > 0) {
            int j = bgImage.getHeight();
            int jj = levelStart + j;
            if(jj > cellTotal) {
                j = cellTotal - levelStart;
                jj = cellTotal;
            }
            // Colour fills the gap between the top of the view (y 30) and the image.
            if(levelStart > (SCR_H - 176)) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, (SCR_H - 176), SCR_W, Math.min(levelStart, cellTotal) - (SCR_H - 176));
            }
            graphics.setColor(colorForeground);
            if(j > 0) {
                // The image is drawn twice, one screen width apart, so it wraps horizontally while
                // scrollX2 stays within 0 to SCR_W. Anchor 20 is TOP|LEFT, and the clip is then
                // narrowed back to the 148-pixel view.
                graphics.setClip(0, levelStart, SCR_W, SCR_H);
                graphics.drawImage(bgImage, scrollX2, levelStart, 20);
                graphics.drawImage(bgImage, scrollX2 - SCR_W, levelStart, 20);
                graphics.setClip(0, (SCR_H - 176), SCR_W, 148);
            }
            if(jj < cellTotal) {
                graphics.setColor(colorShadow);
                graphics.fillRect(0, jj, SCR_W, cellTotal - jj);
            }
        }
        drawRoad();
        // Cars are queued after the road and before drawScene, which reads the queues. insertActor
        // only appends, so the per-slice sizes and tails must start at zero each frame.
        if(currentTrack.slot >= 0) {
            insertActor(currentTrack);
        }
        insertActor(player);
        drawScene();
    }

    private static void insertActor(Car car) {
        if(!car.active)
            return;
        // This is the car's slice offset ahead of the camera, with track wrap. For example,
        // trackLength 200, camera segment 198 and car segment 2 give -196 + 200 = 4.
        int i = car.segment - actorState[0];
        if(i < 0)
            i += trackLength;
        // A car is queued when it is in slices 0 to 6, or in slice 7 with a subPos before cellY,
        // and only if projectToScreen returns true.
        if(i < 7 || i == 7 && car.subPos < cellY) {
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

    private static void resetGame() throws Exception {
        bestMs = 0;
        // bonusLimit is taken from player.stats[3] and is later subtracted, times 20, in
        // updateScore.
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
        for(int i = 0; i < 10; i++)
            lapTimes[i] = 0;
        accumMs = 0;
        currentTrack.active = false;
        // The player starts at the last subposition (1023) of the last segment, just before
        // segment 0.
        player.initPosition(0, trackLength - 1, 1023, 0);
        player.steer = 0;
        player.turnDir = 0;
        player.mode = 0;
        Car.gear = 1;
        player.active = true;
        camX = 0;
        camY = 0;
        cellX = player.segment;
        // The camera trails the player by 620 subunits and borrows a segment when the result is
        // negative. For example, subPos 100 gives -520, so cellY becomes 504 and cellX drops by
        // one, wrapping to trackLength - 1.
        cellY = player.subPos - 620;
        camTileY = player.trackX;
        camOffX = 0;
        camOffY = 0;
        mapOffsetB = 0;
        if(cellY < 0) {
            cellY += 1024;
            cellX--;
            if(cellX < 0)
                cellX += trackLength;
        }
        scrollX2 = 0;
        bottomLimit = 76;
        introMs = 0;
        flagDq = false;
        camTileY = player.trackX;
        Car.resetPlayer();
        // Mode 3 uses a single step and sets bestLap to 2; other modes use actorCount. menuCount
        // copies maxSteps.
        maxSteps = gameMode != 3 ? actorCount : 1;
        frameTime2 = 0L;
        prevCamAngle = 1024;
        bestLap = 1;
        for(int i = 0; i < counters.length; i++)
            counters[i] = 0;
        if(gameMode == 3)
            bestLap = 2;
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
        // For each car slot, entry 1 gets a base of 30 for slots 0 to 2 and 20 for the rest,
        // scaled by speedScale / 128. Entry 0 copies it and entry 2 stores the slot number. For
        // example, speedScale 128 gives 30.
        for(int i = 0; i < actorCount; i++) {
            int[] ai = Car.slotStats[i];
            int l = 1;
            int j = i < 3 ? 30 : 20;
            ai[l] = j * Car.speedScale >> 7;
            Car.slotStats[i][0] = Car.slotStats[i][1];
            Car.slotStats[i][2] = i;
        }
    }

    private static int findNextThreshold() {
        // 1048575 is a sentinel for "no threshold found".
        int i = 1048575;
        // smallest threshold that is still above the current coin total
        for(int j = 0; j < 5; j++) {
            if(coins < carParams[j][3]) {
                i = Math.min(i, carParams[j][3]);
            }
        }

        // Each level has four thresholds at animData[level][k][2]. For example, coins 150 with
        // thresholds 100, 200 and 300 returns 200.
        for(int j = 0; j < levelCount; j++) {
            for(int k = 0; k < 4; k++) {
                if(coins < animData[j][k][2]) {
                    i = Math.min(i, animData[j][k][2]);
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
        // The weighted sum is capped at 30000. For example, hudX 50, bonusTimer 300, bonusValue 2
        // and bonusLimit 10 give 5000 + 300 + 2000 - 200 = 7100.
        bestMs = hudX * 100 + bonusTimer + bonusValue * 1000 - bonusLimit * 20;
        if(bestMs > 30000) {
            bestMs = 30000;
        }
        // The base bonus depends on maxSteps: 0 gives 200, 1 gives 100, 2 gives 50, otherwise 0.
        // Then (30000 - bestMs) / 600 is added; for 7100 that is 38.
        rankBonus = maxSteps == 0 ? 200 : maxSteps == 1 ? 100 : maxSteps == 2 ? 50 : 0;
        rankBonus += (30000 - bestMs) / 600;
        // A result is stored only when hasPrior is false and it beats the stored best for this
        // configuration. The index implies that configBytes[2] stays in 0 to 3.
        if(!hasPrior && rankBonus > bestScores[configBytes[1] * 4 + configBytes[2]]) {
            // bestTime keeps the old bits here, and the XOR at the end leaves in it only the bits
            // set by this update.
            bestTime = bestScore;
            bestScores[configBytes[1] * 4 + configBytes[2]] = rankBonus;
            // i keeps the coin total from before sumScores recomputes it, so that thresholds
            // crossed now can be detected.
            int i = coins;
            sumScores();
            // set a bit for every threshold that the new total has just passed
            int j = 1;
            // Bits 0 to 11 belong to animData[k][l] at bit k * 4 + l, and bits 12 to 16 to
            // carParams[0..4]. For example, going from 90 to 130 coins past a threshold of 100 at
            // animData[1][2] sets bit 6.
            for(int k = 0; k < 3; k++) {
                for(int l = 0; l < 4; l++) {
                    int i1 = animData[k][l][2];
                    if(coins >= i1 && i < i1) {
                        bestScore |= j;
                    }
                    j <<= 1;
                }
            }
            for(int j1 = 0; j1 < 5; j1++) {
                short j2 = carParams[j1][3];
                if(coins >= j2 && i < j2) {
                    bestScore |= j;
                }
                j <<= 1;
            }
            bestTime ^= bestScore;
        }
    }

    // add all score to coins
    private static void sumScores() {
        coins = 0;
        for(int i = 0; i < bestScores.length; i++) {
            coins += bestScores[i];
        }

    }

    private static void allocateBoard() {
        // Ten entries each, so the menu index and the back-stack depth must stay below 10.
        cardCounts = new int[10];
        loadedFlags = new boolean[10];
        depthCounter = new int[10];
        hasChanged = true;
    }

    /**
     * Clears every menu selection and move flag, empties the back stack and makes node i current.
     */
    private static void startLevel(int i) {
        for(int j = 0; j < 10; j++) {
            cardCounts[j] = 0;
            loadedFlags[j] = false;
        }

        itemSizeA = 0;
        currentNode = i;
        hasChanged = true;
    }

    private static void advanceNode(int branch) {
        int next;
        // branch picks column 3 + branch of the current node; -1 there means go back.
        next = curveTable[currentNode][branch + 3];

        if(next == -1) {
            popNode();
            return;
        }
        int nodeKind = curveTable[next][0];
        // The current node is pushed before moving so that popNode can return to it. A target of
        // kind -1 calls persistState(true) before setState.
        depthCounter[itemSizeA] = currentNode;

        if(-1 == nodeKind) {
            persistState(true);
        }
        currentNode = next;
        setState(nodeKind);
        itemSizeA++;
    }

    private static void popNode() {
        // At depth 0 there is nothing to pop and the call does nothing.
        if(itemSizeA > 0) {
            itemSizeA--;
            currentNode = depthCounter[itemSizeA];
            hasChanged = true;

            // The node's kind is reapplied so that the state matches the node being returned to.
            int i = curveTable[currentNode][0];
            setState(i);
        }
    }

    private static boolean checkBounds(int i, int j, int rightKey, int leftKey, boolean flag) {
        // Key slot 5 or 13 confirms only while hasChanged is set, and the selection is then left
        // unchanged.
        if(hasChanged && (keyDown[5] < 0 || keyDown[13] < 0)) {
            return true;
        }
        // rightKey moves the selection down. From 0 it wraps to j - 1 only when flag is set,
        // otherwise it stays at 0. Either key marks loadedFlags even when nothing moved.
        if(keyDown[rightKey] < 0) {
            if(cardCounts[i] == 0) {
                if(flag) {
                    cardCounts[i] = j - 1;
                }
            } else {
                cardCounts[i] = cardCounts[i] - 1;
            }
            loadedFlags[i] = true;
        }
        if(keyDown[leftKey] < 0) {
            // leftKey moves the selection up, wrapping from j - 1 to 0 only when flag is set. For
            // example, with j = 2 and selection 1 it becomes 0.
            if(cardCounts[i] == j - 1) {
                if(flag) {
                    cardCounts[i] = 0;
                }
            } else {
                cardCounts[i] = cardCounts[i] + 1;
            }
            loadedFlags[i] = true;
        }
        return false;
    }

    // return confirm if action is chosen, if not, check whether cancel is pressed
    private static boolean tryStep(int i, int j, int rightKey, int leftKey) {

        if(checkBounds(i, j, rightKey, leftKey, true)) {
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
        drawSoftKey(curveTable[currentNode][2], false);
        drawSoftKey(curveTable[currentNode][1], true);
    }

    private static void drawSoftKey(int i, boolean flag) {
        // Id 10 means no soft key; ids other than 91 and 93 also draw nothing. Id 91 uses icon
        // frame 21 and id 93 uses frame 20, at x 166 or 167 on the right and x 0 on the left.
        if(i == 10)
            return;
        if(flag) {
            switch(i) {
                case 91:
                    iconSprites[0].drawFrame(graphics, 21, 166, 197, 0);
                    return;

                case 93:
                    iconSprites[0].drawFrame(graphics, 20, 167, 195, 0);
                    return;
            }
        } else {
            switch(i) {
                case 91:
                    iconSprites[0].drawFrame(graphics, 21, 0, 197, 0);
                    return;

                case 93:
                    iconSprites[0].drawFrame(graphics, 20, 0, 195, 0);
                    return;
            }
        }
    }

    private static void drawBackdrop() {
        // The full 176 x 206 screen is cleared to black before fadeImage is drawn over it.
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 206);

        graphics.drawImage(fadeImage, 0, 0, 0);
    }

    private static void setPosition(int i, int j) {
        currentX = i;

        cameraScale = j;
    }

    private static void setTargetPosition(int i, int j) {
        maxScale = i;

        scrollX = j;
    }

    private static boolean animatePosition() {
        boolean flag = false;
        if(currentX != maxScale) {
            // Each axis closes clamp(deltaMs * 7, 0, 4096) / 4096 of the remaining gap, then moves
            // one more pixel so that small gaps, which the shift rounds to zero, still close. For
            // example, deltaMs 50 from 0 toward 100 gives 8, then 9.
            currentX += Math.min(Math.max(deltaMs * 7, 0), 4096) * (maxScale - currentX) >> 12;
            if(currentX > maxScale)
                currentX--;
            else if(currentX < maxScale)
                currentX++;
            flag = true;
        }
        if(cameraScale != scrollX) {
            cameraScale += Math.min(Math.max(deltaMs * 7, 0), 4096) * (scrollX - cameraScale) >> 12;
            if(cameraScale > scrollX)
                cameraScale--;
            else if(cameraScale < scrollX)
                cameraScale++;
            flag = true;
        }
        // Returns true while either axis is still moving.
        return flag;
    }

    private static boolean handleSoftKey(int i) throws Exception {
        boolean flag = false;
        if(i == 0) {
            // Soft key 0 switches Util between buffers 0 and 1, and soft key 1 flips dirtyFlag.
            // Both act only when key slot 3, 4, 5 or 13 is pressed and then return true.
            if(keyDown[3] >= 0 && keyDown[4] >= 0 && keyDown[5] >= 0 && keyDown[13] >= 0)
                return flag;
            Util.selectBuffer((Util.bufferIndex + 1) % 2);
        } else if(i == 1) {
            if(keyDown[3] >= 0 && keyDown[4] >= 0 && keyDown[5] >= 0 && keyDown[13] >= 0)
                return flag;
            dirtyFlag = !dirtyFlag;
        } else {
            return flag;
        }
        flag = true;
        return flag;
    }

    private static void pushGraphics() {
        // There is one save slot, so each pushGraphics must be matched by popGraphics before the
        // next push, or the saved screen context is lost.
        backGraphics = graphics;

        graphics = backBuffer;
    }

    private static void popGraphics() {
        graphics = backGraphics;

        backGraphics = null;
    }

    private static void drawOverlay() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static void initShuffle(int i) {
        // Fills recentScores[0..i-1] with 0, 30, 60 and so on in random order, with 0 at scoreA,
        // so i must be 1 to 10.
        scoreB = i;
        Util.randomInt(0, 2);
        scoreA = Util.randomInt(0, i);
        for(int j = 0; j < i; j++)
            recentScores[j] = -1;

        recentScores[scoreA] = 0;
        for(int k = 1; k < i; k++) {
            int l = Util.randomInt(0, i);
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
        iconSprites[0].drawFrame(graphics, 14 + frameCount % 2, i, j, 0);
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

        int i1 = iconSprites[0].getGroupSize(l);
        iconSprites[0].drawGroupEntry(graphics, l, frameCount % i1, i, j, 0, 0, 0);
    }

    private static void drawLabelAt(int i, int j, boolean flag, int k) {
        // Offsets the label by (-7, -6) so that it is placed around the given point.
        drawLabel(i - 7, j - 6, flag, k);
    }

    private static boolean updateMenu(int i) {
        // On the first call, the static page (title and two options 14 pixels apart at y 143 and
        // 157) is drawn once into the back buffer, and the cursor snaps to the first option. Later
        // calls only copy that buffer.
        if(hudVisible) {
            cardCounts[i] = 0;
            hudVisible = false;
            pushGraphics();
            setClipRect(0, 0, 176, 206);
            setPosition(80, 143 + cardCounts[i] * 14);
            drawBackdrop();
            drawTextById(88, 0, 88, 100, 3);
            drawTextById(86, 0, 80, 143, 6);
            drawTextById(87, 0, 80, 157, 6);
            drawSoftKey(91, false);
            drawSoftKey(93, true);
            popGraphics();
            setClipRect(0, 0, 176, 206);
        }
        // The target is 2 pixels below the selected option's row, so the cursor eases there over
        // the next frames.
        setTargetPosition(80, 143 + cardCounts[i] * 14 + 2);
        animatePosition();
        drawOverlay();
        drawLabelAt(currentX, cameraScale, true, 0);
        // Key slot 14 cancels, resetting the selection to 0 and returning true, the same result as
        // a confirm.
        if(keyDown[14] < 0) {
            cardCounts[i] = 0;
            return true;
        }
        // Two options, with key slot 1 moving down and slot 2 moving up, both wrapping.
        return checkBounds(i, 2, 1, 2, true);
    }
}
