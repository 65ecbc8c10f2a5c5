/*
 * Draws the race screen and advances the camera each frame. updatePhysics runs the cars, updates
 * the rival count and marks HUD icons dirty, then eases the camera state: segment cellX, offset
 * cellY, heading camX, lateral camTileY, pitch camY and height heightOffset. projectTrack turns
 * that state into nine screen slots (x, y, width, scale) for the road ahead, and drawRoad reads
 * slots i and i+1 as the near and far ends of each section, so projectTrack must run first.
 * renderFrame draws the HUD from dirtyFlags and camAngle, and stores prevCamAngle, which
 * updateCamera eases from next time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Race HUD drawing, road projection and drawing, and the per-frame camera update.
// Members used here but not declared here are declared in the other parts of this class:
//   private static void setClipRect(int, int, int, int)
//   private static void fillClippedRect(int, int, int, int)
//   private static void setRedColor()
//   private static int drawNumber(int, int, int, int, int, int, int)
//   private static int scaleByMode(int)
//   private static void drawStatusIcon(int)
//   static void drawTextById(int, int, int, int, int)
//   static void fillBandLeft(int, int, int, int, int, int, int, int, int)
//   static void fillBandRight(int, int, int, int, int, int, int, int, int, int)
public final class RaceGame extends Canvas implements Runnable {

    static int[][] curveTable;
    static int[][] itemLayout;
    static int[][] boxes;
    static int currentLevel2 = 1;
    static Graphics graphics = null;
    static byte[] frameBuffer;
    static boolean finished;
    static boolean isPaused;
    static boolean paused = false;
    static int frameCount = 0;
    static int clipMode;
    static boolean hudVisible;
    static int gameMode;
    static int accumMs;
    static boolean braking;
    /**
     * Bit 2 asks for a redraw of the first status icon, bit 4 the second, and bit 16 is cleared
     * every frame; -1 marks every bit after a full HUD redraw.
     */
    static int dirtyFlags;
    static int menuCount;
    /**
     * Needle angle in the 2048-step circle used by every MathUtil.sin lookup (indexes are masked
     * with 0x7FF).
     */
    static int camAngle;
    static int prevCamAngle;
    static boolean flagDone;
    static SpriteSet bgLayer;
    static int displayX;
    static int cameraOffset;
    static int horizonOffset;
    static int bankOffset;
    static int bounceScale;
    static int camX;
    static int camY;
    /**
     * Track segment the camera is in; cellY is its offset into that segment, 0..1023.
     */
    static int cellX;
    static int cellY;
    static int camTileY;
    static int camOffX;
    static int heightOffset;
    static int camOffY;
    static int mapOffsetB;
    static int bottomLimit;
    static int scrollX2;
    static int baseY;
    static int levelStart;
    static int fallTimer;
    static int displayZ;
    static int colorBackground;
    static Image[][] fontImages;
    static int accentColor;
    static int altColor;
    /**
     * Half the road width in world units: projectTrack uses cpX - enemyCount as the left edge and
     * twice it as the width.
     */
    static int enemyCount;
    /**
     * Lane count: drawRoad divides a section's width by it and compares fold counts against it.
     */
    static byte alarmState;
    static short[] glyphWidths;
    static int trackLength;
    /**
     * Per segment, colA is added to the heading at each section and colB is the segment's absolute
     * pitch; colC bits 2-3 and 4-5 give the lanes folded away on the left and on the right.
     */
    static int[] colA;
    static int[] colB;
    static byte[] colC;
    static int actorCount;
    static int[] entityIds;
    static int[][] entityPalettes;
    static byte[] entityTypes;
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
    static short[] actorQueueTails;
    static int cellTotal;
    /**
     * Slot arrays filled by projectTrack for indexes 0..8: screen x of the left edge, screen y,
     * width, and in actorActive the 12-bit projection scale (0 marks a culled section).
     */
    static int[] actorStartX;
    static int[] screenY;
    static int[] actorWidth;
    static Car player;
    static Car currentTrack;
    static int maxSteps;
    static int bestLap;
    /**
     * Times in milliseconds, indexed by lap number.
     */
    static int[] lapTimes = new int[10];
    static int clipX, clipY, bitMask;
    static int bonusLimit;

    /**
     * Every call redraws only some HUD parts, picked by blinkMask, unless hudVisible forces a full
     * redraw of both status bars.
     */
    private static void renderFrame() throws Exception {
        graphics.setClip(0, 0, 176, 206);

        // one bit per frame, cycling through six phases
        int blinkMask = 1 << frameCount % 6;

        setClipRect(0, 0, 176, 206);
        if (hudVisible) {
            // full redraw of the top and bottom status bars
            blinkMask |= 64;
            graphics.setColor(colorBackground);
            fillClippedRect(0, 0, 176, 30);

            graphics.setColor(0x444455);
            fillClippedRect(0, 178, 176, 28);

            graphics.setColor(colorBackground);
            graphics.drawLine(0, 29, 176, 29);

            setRedColor();
            bgLayer.drawGroup(graphics, 0, 88, 0, 0, 0, 0);
            drawTextById(18, 0, 25 + bgLayer.getFrameWidth(4) * 8, 5, 20);
            drawTextById(19, 0, 25 + bgLayer.getFrameWidth(4) * 8, 20, 20);
            bgLayer.drawGroup(graphics, 1, 41, 202, 0, 0, 0);
            dirtyFlags = -1;
        }

        graphics.setColor(0x444455);
        fillClippedRect(0, 178, 176, 1);

        // refresh the status icons flagged as dirty
        if (dirtyFlags != 0) {
            graphics.setColor(colorBackground);
            int iconX;
            // A set dirty bit waits for a phase-3 or full-redraw frame, so an icon change can show
            // up to five frames late.
            if ((dirtyFlags & 2) != 0 && (blinkMask & 72) != 0) {
                bgLayer.drawGroup(graphics, 5, 88, 0, 0, 0, 0);
                // The group index follows the count, e.g. maxSteps 1 draws group 19; other modes
                // draw a white bar instead.
                iconX = 18 + maxSteps;
                if (gameMode == 0 || gameMode == 3) {
                    bgLayer.drawGroup(graphics, iconX, 88, 0, 0, 0, 0);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(144, 20, 7, 1);
                }
                // Only bit 2 is cleared; -3 is every bit but 2.
                dirtyFlags = dirtyFlags & -3 & -3;
            }

            if ((dirtyFlags & 4) != 0 && (blinkMask & 72) != 0) {
                bgLayer.drawGroup(graphics, 6, 88, 0, 0, 0, 0);
                // Same scheme as above for the second icon, with group 33 plus actorCount and bit
                // 4 (mask -5).
                iconX = 33 + actorCount;
                if (gameMode == 0 || gameMode == 3) {
                    bgLayer.drawGroup(graphics, iconX, 88, 0, 0, 0, 0);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(166, 20, 7, 1);
                }
                dirtyFlags &= -5;
            }
        }

        // draw timer
        if ((blinkMask & 68) != 0) {
            bgLayer.drawFrame(graphics, 1, 24, 0, 0);

            // Race time is the running lap time plus the stored value for this lap; 83456 ms shows
            // as 1:23:45.
            int time    = accumMs + lapTimes[player.lap];
            int spareX = bgLayer.getFrameWidth(4) + 2;
            int colonW = bgLayer.getFrameWidth(14);

            int v        = time / 1000 / 60;
            int x        = 25;
            // Minutes are drawn right to left from x 25 one digit per step; the do-while draws a
            // single 0 for under one minute.
            do {
                bgLayer.drawFrame(graphics, 4 + v % 10, x, 5, 0);
                v /= 10;
                x -= spareX;
            } while (v != 0);

            x = 25 + spareX;
            bgLayer.drawFrame(graphics, 14, x, 5, 0);
            x += colonW;
            drawTwoDigits(bgLayer, 4, time / 1000 % 60, x, 5, spareX);
            x += spareX * 2;
            bgLayer.drawFrame(graphics, 14, x, 5, 0);
            x += colonW;
            // Milliseconds become hundredths, 0..99, which drawTwoDigits needs.
            time = time % 1000 / 10;
            drawTwoDigits(bgLayer, 4, time, x, 5, spareX);

            // Second row at y 20 shows the stored time of the best lap, capped at the current lap,
            // in the same layout.
            time = lapTimes[Math.min(bestLap, player.lap)];
            v        = time / 1000 / 60;
            do {
                bgLayer.drawFrame(graphics, 4 + v % 10, 25, 20, 0);
            } while ((v /= 10) != 0);

            x = 25 + spareX;
            bgLayer.drawFrame(graphics, 14, x, 20, 0);
            x += colonW;
            drawTwoDigits(bgLayer, 4, time / 1000 % 60, x, 20, spareX);
            x += spareX * 2;
            bgLayer.drawFrame(graphics, 14, x, 20, 0);
            x += colonW;
            time = time % 1000 / 10;
            drawTwoDigits(bgLayer, 4, time, x, 20, spareX);
        }

        // draw speedometer needle
        bgLayer.drawGroup(graphics, 1, 41, 202, 0, 0, 0);
        // Needle tip 8 px from the centre (41,202): table values are scaled by 4096, so *8>>12
        // yields pixels, and index 512 - angle is a quarter turn away, giving the other axis.
        int spareX = 41 + (MathUtil.sin[camAngle & 0x7FF] * 8 >> 12);
        int spareAbs = 202 + (MathUtil.sin[512 - camAngle & 0x7FF] * 8 >> 12);
        graphics.setColor(0xff0000);
        graphics.drawLine(41, 202, spareX, spareAbs);
        // Stored so updateCamera eases from the angle just drawn.
        prevCamAngle = camAngle;

        // draw gear
        int g = Car.gear;
        if (braking && Car.gear > 1) {
            Car.gear -= 1;
        }
        bgLayer.drawGroup(graphics, 48, 75, 199, 0, 0, 0);
        // Gear 1 uses group 49, gear 2 group 50, and so on.
        bgLayer.drawGroup(graphics, 49 + g - 1, 75, 199, 0, 0, 0);
        bgLayer.drawGroup(graphics, 55, 95, 190, 0, 0, 0);
        drawNumber(scaleByMode(player.speed), -1, 0, 0, 107, 195, 3);
        dirtyFlags &= -17;
        int[] corner = new int[4];
        // Bounds of group 4 come back with 8 fractional bits, hence the shifts; corner[3] -
        // corner[1] is its height.
        bgLayer.measureGroup(corner, 4, 0, 0, 0, 0, 0);
        corner[0] >>= 8;
        corner[1] >>= 8;
        corner[2] >>= 8;
        corner[3] >>= 8;
        int standOffset = bounceScale;
        // The clip top rises with bounceScale out of 6000: a 40 px gauge at 3000 starts at 202 -
        // 20 = 182, showing the bottom half.
        int landingHeight = 202 - (corner[3] - corner[1]) * standOffset / 6000;
        graphics.setClip(-clipX, landingHeight - clipY, 176, 206);

        // gauge fill, clipped to bounceScale out of 6000
        if (landingHeight != 202) {
            bgLayer.drawGroup(graphics, 4, 41, 202, 0, 0, 0);
        }

        graphics.setClip(0, 0, 176, 206);

        // gauge frame, flashing while the gauge is full
        bgLayer.drawGroup(graphics, standOffset == 6000 ? 2 + frameCount % 2 : 2, 41, 202, 0, 0, 0);
        drawStatusIcon(bonusLimit);
        // A black strip clears the last three rows; from clipMode 35 a small white triangle (5, 3
        // and 1 px wide) sits at its left.
        graphics.setColor(0);
        graphics.fillRect(0, 203, 176, 3);
        graphics.setColor(0xffffff);
        if (clipMode >= 35) {
            graphics.fillRect(1, 203, 5, 1);
            graphics.fillRect(2, 204, 3, 1);
            graphics.fillRect(3, 205, 1, 1);
        }
    }

    // Draws a framed box for the given number of lines with its two bottom labels; returns the box's top y.
    private static int drawDialogBox(int linesFont, int bgColor, int leftId, int rightId) {
        int lines = 13 * (linesFont + 1);
        int y = (206 - lines) / 2;
        graphics.setColor(bgColor);
        fillClippedRect(3, y, 170, lines);
        graphics.setColor(0xffffff);
        graphics.drawRect(3, y - 1, 169, lines - 1);
        graphics.drawLine(3, y + lines - 13, 172, y + lines - 13);

        int cursorX = leftId;
        int anchorX = rightId;
        int levelToGo = cursorX;
        if (cursorX >= 0) {
            drawTextById(levelToGo, 0, 164, y + lines - 6, 10);
        }
        if (anchorX >= 0) {
            drawTextById(anchorX, 0, 12, y + lines - 6, 6);
        }
        return y;
    }

    /**
     * Highlights row rowFont of a box from drawDialogBox, using the same 13 px row height: row 2
     * starts 25 px below the box's y.
     */
    private static void fillRow(int y, int rowFont, int color) {
        graphics.setColor(color);
        graphics.fillRect(8, y + 13 * rowFont - 1, 160, 13);
        graphics.setColor(0);
        graphics.drawRect(8, y + 13 * rowFont - 1, 159, 12);
    }

    /**
     * Values under 10 get a leading zero (7 draws frames idA+0 and idA+7); values over 99 draw
     * nothing, and idB is the digit spacing.
     */
    private static void drawTwoDigits(SpriteSet font, int idA, int value, int x, int y, int idB) {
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
    private static void updateCamera(int dt) {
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
        camAngle = prevCamAngle + (bank * ((base & 0x7FF) - prevCamAngle) >> 12);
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
        int cellIdx = cellX;
        int curveAccum = camX;
        // Heading starts at camX and accumulates colA, while pitch is each segment's colB relative
        // to the camera pitch camY.
        int angle = colB[cellIdx] - camY;
        int cpX = -camTileY;
        // The path starts cellY units behind the camera's segment start, so the camera sits at z
        // 0.
        int cpZ = -cellY;
        int eyeY = -cameraOffset;
        // Height of the player within its segment, from subPos and the pitch; when the camera is a
        // segment behind, a full 1024-unit section's worth is added.
        int rise = player.subPos * MathUtil.sin[512 - (colB[player.segment] - camY) & 0x7FF] >> 12;
        if (player.segment != cellX) {
            rise += MathUtil.sin[512 - (colB[cellX] - camY) & 0x7FF] << 10 >> 12;
        }
        // Lowers the road by the eye height and the smoothed player height, so the eye sits at y
        // 0.
        int cpY = eyeY - (rise + heightOffset);
        int roadW = enemyCount << 1;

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
            actorState[i] = cellIdx;
            actorLaneY[i] = cpX;
            accelX[i] = cpZ;
            accelY[i] = cpY;
            posX[i] = stepX;
            animIdx[i] = stepZ;
            animTimer[i] = stepY;

            int nearX = cpX - enemyCount;
            int nearZ = cpZ;
            int nearY = cpY;
            // Direction components are scaled by 4096, so <<10>>12 advances the point by at most
            // 1024 per axis.
            cpX += stepX << 10 >> 12;
            cpZ += stepZ << 10 >> 12;
            cpY += stepY << 10 >> 12;
            farX = cpX - enemyCount;
            farZ = cpZ;
            farY = cpY;
            actorWidth[i] = 0;
            actorActive[i] = 0;
            // Sections ending inside z 500 stay at width 0 and scale 0, which drawRoad skips.
            if (farZ >= 500) {
                if (nearZ < 500) {
                    // clip the near end to the z = 500 plane
                    nearX = (farX - nearX) * (500 - nearZ) / (farZ - nearZ) + nearX;
                    nearY = (farY - nearY) * (500 - nearZ) / (farZ - nearZ) + nearY;
                    nearZ = 500;
                }

                // displayX over depth in 12-bit fixed point, e.g. displayX 200 at z 800 gives 1024
                // (a quarter); 88 is the horizontal centre of the 176 px screen.
                int scale = (displayX << 12) / nearZ;
                int y = bottomLimit - (nearY * scale >> 12);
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
                    // camTileY over the road width follows the camera's sideways offset; w 900
                    // with camTileY 0 moves x by 100.
                    x += (overshoot >> 1) + overshoot * camTileY / (enemyCount << 1);
                    w = 700;
                }

                // write this section's screen slot
                actorStartX[i] = x;
                screenY[i] = y;
                actorWidth[i] = w;
                actorActive[i] = scale;
            }

            // advance to the next road section (wrapping) and accumulate its curvature
            cellIdx++;
            if (cellIdx >= trackLength) {
                cellIdx = 0;
            }

            // Curvature accumulates from section to section, but pitch is taken from each segment
            // directly.
            curveAccum += colA[cellIdx];
            angle = colB[cellIdx] - camY;
        }

        // project the far end of the last section
        if (farZ != 0) {
            int scale = (displayX << 12) / farZ;
            int y = bottomLimit - (farY * scale >> 12);
            int x = 88 + (farX * scale >> 12);
            int w = roadW * scale >> 12;
            actorLaneY[i] = cpX;
            accelX[i] = cpZ;
            accelY[i] = cpY;
            if (w < 22) {
                x += w - 22 >> 1;
                w = 22;
            }

            actorStartX[i] = x;
            screenY[i] = y;
            actorWidth[i] = w;
            actorActive[i] = scale;
        } else {
            actorWidth[i] = 0;
        }
    }

    /**
     * Nearest sections go first; cellTotal holds the topmost row already painted, starting at 178
     * just above the bottom bar, and each band's bottom is clamped under it, so road behind a
     * nearer rise is never drawn.
     */
    private static void drawRoad() {
        // draw each projected section as a band of scanlines, nearest first, bottom up
        bitMask = 0;
        int prevLeftEdgeX = 0;
        int prevRightEdgeX = 0;
        int leftBandX = 0;
        int rightBandX = 0;
        int drawBandHereFlag = 0;
        boolean patternDrawnFlagLeft = false;
        boolean patternDrawnFlagRight = false;
        int startIdx = cellX;
        cellTotal = 178;
        int frameLimit = 178;

        graphics.setColor(0xff0000);
        for (int depthIdx = 0; depthIdx < 8; depthIdx++) {
            boolean leftBandDrawnFlagLeft = false;
            boolean rightBandDrawnFlagRight = false;
            // Culled sections still advance startIdx, keeping it on the same segment as
            // projectTrack's slot.
            if (actorWidth[depthIdx] == 0) {
                startIdx++;
                if (startIdx >= trackLength) {
                    startIdx = 0;
                }
            } else {
                clipTop[depthIdx] = frameLimit;
                clipLeft[depthIdx] = 0;
                actorCountsRow[depthIdx] = 176;

                int leftEV = actorStartX[depthIdx];
                int elyV = screenY[depthIdx];
                int ewV = actorWidth[depthIdx];
                int rightEV = actorStartX[depthIdx + 1];
                int rlyV = screenY[depthIdx + 1];
                int rwV = actorWidth[depthIdx + 1];

                // lanes cut off on the left and on the right of this section
                int leftFoldFactor = colC[startIdx] >> 2 & 3;
                int rightFoldFactor = colC[startIdx] >> 4 & 3;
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
                } else if (leftFoldFactor + rightFoldFactor >= alarmState) {
                    leftBandLoDepthX = leftEV + (ewV >> 1);
                    leftBandHiX = rightEV + (rwV >> 1);
                    bandHalfWidthEachSideLo = 0;
                    bandHalfWidthEachSideHi = 0;
                } else {
                    int laneNear = ewV / alarmState;
                    int laneFar = rwV / alarmState;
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

                byte cellFlag = rawBytes[startIdx];
                // Slot i is the near end (larger y) and slot i+1 the far end; a section seen from
                // behind (near above far) paints nothing and only tightens frameLimit.
                if (elyV >= 30 && rlyV <= 178) {
                    if (elyV < rlyV) {
                        if (elyV < frameLimit) {
                            frameLimit = elyV + 1;
                        }
                        clipTop[depthIdx] = frameLimit;
                    } else if (elyV >= rlyV) {
                        int bandFillBottomY = elyV;
                        // Clamps the band bottom under what nearer sections painted, or to row
                        // 177.
                        if (elyV >= cellTotal) {
                            bandFillBottomY = cellTotal - 1;
                        } else if (bandFillBottomY >= 178) {
                            bandFillBottomY = 177;
                        }

                        if (rlyV < 30) {
                            rlyV = 30;
                        }

                        if (bandFillBottomY >= rlyV && actorCountsRow[depthIdx] > 0) {
                            // Segment parity alternates the two stripe colours.
                            int bandColor = (startIdx & 1) == 0 ? accentColor : altColor;
                            // Top two flag bits 01 mark a side-pattern section; the low four bits
                            // choose the pattern's two parity colours, its outer distance in world
                            // units and, in entityTypes, bit 1 for the left side and bit 2 for the
                            // right.
                            if ((cellFlag & 0xc0) == 64) {
                                int patIdx = cellFlag & 0xf;
                                int bandPatternId = entityPalettes[patIdx][startIdx & 1];
                                int widthBefore = entityIds[patIdx];
                                int depthFwdLo = actorActive[depthIdx + 1];
                                // On the first section of a run the outer x is set from the near
                                // scale, e.g. distance 300 at scale 2048 lies 150 px outside the
                                // edge; later sections continue from the previous far x.
                                if (drawBandHereFlag == 0) {
                                    patternDrawnFlagLeft = false;
                                    patternDrawnFlagRight = false;

                                    byte bandSide = entityTypes[patIdx];
                                    int bandOuterOffset = widthBefore * actorActive[depthIdx] >> 12;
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
                                    graphics.fillRect(0, rlyV, 176, elyV - rlyV);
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
                                        fillBandRight(prevRightBandX, rightBandX, leftBandLoDepthX + bandHalfWidthEachSideLo - 4, leftBandHiX + bandHalfWidthEachSideHi - 4, elyV, rlyV, leftBandEnd, 176, bandColor, bandPatternId);
                                        rightBandDrawnFlagRight = true;
                                    }
                                }
                            }

                            // left border
                            if (!leftBandDrawnFlagLeft) {
                                int borderTo = Math.min(Math.max(leftBandLoDepthX, leftBandHiX) + 4, 176);
                                if (0 < borderTo) {
                                    graphics.setColor(bandColor);
                                    graphics.fillRect(0, rlyV, borderTo - 0, elyV - rlyV);
                                }
                            }

                            // right border
                            if (!rightBandDrawnFlagRight) {
                                int borderFrom = Math.max(Math.min(leftBandLoDepthX + bandHalfWidthEachSideLo, leftBandHiX + bandHalfWidthEachSideHi) - 4, 0);
                                if (176 > borderFrom) {
                                    graphics.setColor(bandColor);
                                    graphics.fillRect(borderFrom, rlyV, 176 - borderFrom, elyV - rlyV);
                                }
                            }

                            // road surface: per-scanline x and width in 16.16 fixed point
                            int xStep = (rightEV - leftEV << 16) / (rlyV - elyV - 1);
                            int wStep = (rwV - ewV << 16) / (rlyV - elyV - 1);
                            // Starts at the clamped bottom row, which can sit above elyV.
                            int xFx = (leftEV << 16) + (bandFillBottomY - elyV) * xStep;
                            int wFx = (ewV << 16) + (bandFillBottomY - elyV) * wStep;
                            int bandCursorY;
                            // Road images are drawn only while some lane remains; otherwise the
                            // band counts as covered from rlyV.
                            if (leftFoldFactor + rightFoldFactor < alarmState) {
                                Image[] trapezoidImages = fontImages[startIdx & 1];
                                while (bandFillBottomY >= rlyV) {
                                    int rowW = wFx >> 16;
                                    // Images come in 8 px width steps from 22, the minimum width:
                                    // a 70 px row uses index 6 and a 700 px row index 84.
                                    int imgIdx = rowW - 22 >> 3;
                                    int imgPixW = trapezoidImages[imgIdx].getWidth();
                                    // Centres the image on the row by half the difference between
                                    // image width and row width.
                                    int rowX = (xFx >> 16) - (imgPixW - rowW >> 1);
                                    // Shifts by glyphWidths times the left fold count to skip
                                    // folded lanes.
                                    int trapW = glyphWidths[imgIdx] * leftFoldFactor;
                                    int drawX = rowX + trapW;
                                    int overhang = drawX - clipLeft[depthIdx];
                                    if (overhang < 0) {
                                        trapW -= overhang;
                                        drawX = clipLeft[depthIdx];
                                    }
                                    // 20 is Graphics.TOP | Graphics.LEFT.
                                    graphics.drawImage(trapezoidImages[imgIdx], drawX - trapW, bandFillBottomY, 20);
                                    bitMask = Math.min(bitMask, bandFillBottomY);

                                    bandFillBottomY--;
                                    xFx -= xStep;
                                    wFx -= wStep;
                                }

                                // The last row drawn becomes cellTotal, the limit for farther
                                // sections.
                                bandCursorY = bandFillBottomY + 1;
                            } else {
                                bandCursorY = rlyV;
                            }
                            cellTotal = bandCursorY;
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
        clipLeft[8] = 0;
        actorCountsRow[8] = 176;
    }

    /**
     * The player moves before the rival, and the rival's scan and collision run only while the
     * player isn't crashing and the rival is active.
     */
    private static void updatePhysics(int dt) throws Exception {
        player.update(dt);
        player.updateRecovery(dt);
        currentTrack.updateAi(dt);
        currentTrack.updateRecovery(dt);
        player.scanTrackObjects();
        if (player.crashing == false && currentTrack.active) {
            currentTrack.scanTrackObjects();
            currentTrack.collide();
        }

        // The count shown by the first HUD icon is frozen while braking; a positive
        // distanceToRival adds one.
        if (gameMode == 3) {
            if (braking == false) {
                if (currentTrack.active == false) {
                    maxSteps = currentTrack.getHealth() > 0 ? 1 : 0;
                } else {
                    maxSteps = 0;
                    if (currentTrack.distanceToRival(player) > 0) {
                        int n2 = maxSteps;
                        maxSteps = n2 + 1;
                    }
                }
            }
        } else if (braking == false) {
            maxSteps = currentTrack.slot >= 0 ? Car.slotStats[currentTrack.slot][2] : 0;
            if (currentTrack.active && currentTrack.distanceToRival(player) > 0) {
                int n2 = maxSteps;
                maxSteps = n2 + 1;
            }
        }
        // A changed count marks icon bit 2 for renderFrame.
        if (menuCount != maxSteps) {
            dirtyFlags |= 2;
            menuCount = maxSteps;
        }

        // vertical screen centre of the projection
        bottomLimit = 76 + (displayZ >> 1);
        // Eases toward -steer/16 by dt out of 4096: steer 1600 at dt 40 moves -4000>>12 = -1, then
        // the offset is capped to ±150.
        camOffX += Math.min(Math.max(dt, 0), 4096) * ((-player.steer >> 4) - camOffX) >> 12;
        if (Math.abs(camOffX) > 150) {
            camOffX = ((camOffX >= 0) ? 1 : -1) * 150;
        }

        heightOffset += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - heightOffset) >> 12;

        // place the camera a fixed distance behind the player along the track
        cellX = player.segment;
        // The camera trails the player by 620 + horizonOffset units; subPos 300 gives -320, so the
        // camera moves to offset 704 of the previous segment, wrapping from 0 to trackLength - 1.
        cellY = player.subPos - (620 + horizonOffset);

        if (cellY < 0) {
            cellY += 1024;
            cellX -= 1;
            if (cellX < 0) {
                cellX += trackLength;
            }

            // Heading and sideways position are interpolated back along the player's segment by
            // subPos out of 1024, plus a whole section's sideways drift when the camera is one
            // segment behind.
            camX = (-(colA[player.segment] * player.subPos) >> 10) + bankOffset;
            camTileY = player.trackX;
            camTileY -= MathUtil.sin[512 - camX & 0x7FF] << 10 >> 12;
            camTileY -= MathUtil.sin[512 - (camX + colA[player.segment]) & 0x7FF] * player.subPos >> 12;
        } else {
            camX = (colA[player.segment] * (1024 - player.subPos) >> 10) + bankOffset;
            camTileY = player.trackX;
            camTileY -= MathUtil.sin[512 - camX & 0x7FF] * player.subPos >> 12;
        }

        if (!flagDone)
            camTileY = camTileY + (camOffX);
        // Pitch eases toward the camera segment's colB three times faster than dt alone.
        camY += Math.min(Math.max(dt * 3, 0), 4096) * (colB[cellX] - camY) >> 12;

        // Heading mapped to 0..2047 by fallTimer, then scaled to a 0..175 scroll with *176>>11.
        scrollX2 = 176 * ((camOffY + (colA[player.segment] * player.subPos >> 10) - (bankOffset << 1) << 5) / fallTimer & 2047) >> 11;
        int pitch = mapOffsetB + (colB[player.segment] * player.subPos >> 10);
        int tilt = ((MathUtil.sin[512 - camY & 0x7FF] << 11) / fallTimer >> 12) + displayZ;
        levelStart = baseY + pitch / fallTimer + tilt;
        // Kept at row 31 or lower, below the top status bar.
        if (levelStart <= 30) {
            levelStart = 31;
        }
    }

}
