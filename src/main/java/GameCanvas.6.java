/*
 * Renders a pseudo-3D road view on a 128-pixel-wide screen whose play area is rows 20 to 120, and
 * advances the camera each step. updateCamera runs vehicle updates, works out the race rank, eases
 * sway, elevation and pitch, then places the camera a fixed distance behind the player and
 * positions the sky. drawScene paints sky, then road strips from near to far, then scenery and
 * vehicles from far to near. All state is in static fields, so the order inside drawScene matters:
 * drawRoad leaves clipBottom and the slot clips set, and addVehicle fills the per-slot vehicle
 * lists before prepareTrackSlots reads them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  static int[] workInts;
  static int[] dataInts;
  static int[] tableInts;
  static int mode = 3;
  static int stage = 1;
  static Graphics graphics = null;
  static byte[] rawBytes;
  static boolean flagReady;
  static boolean flagActive;
  static boolean flagPending = false;
  static long lastTime;
  static boolean flagBusy = false;
  static int counter = 0;
  static int layout;
  static Command command;
  static int[] extraInts;
  static int raceType;
  static boolean raceOver;
  /**
   * Bit 2 is set by updateCamera whenever the rank shown on screen changes.
   */
  static int dirtyFlags;
  static int shownRank;
  static boolean swayDisabled;
  static int viewDistance;
  static int angleOffset;
  static int cameraAngle;
  static int cameraPitch;
  static int cameraSegment;
  static int cameraSegmentPos;
  static int cameraX;
  /**
   * Lateral camera offset, eased toward the player's turn rate and limited to plus or minus 150;
   * added to cameraX unless swayDisabled is set.
   */
  static int sway;
  static int cameraElevation;
  static int skyOffsetX;
  static int skyOffsetY;
  static int horizonY;
  static Image skyImage;
  static int skyX;
  static int skyBaseY;
  static int skyY;
  static int skyScale;
  static int horizonShift;
  static int skyColor;
  static int horizonColor;
  static int groundColor;
  static Image[][] roadImages;
  static int roadColorEven;
  static int roadColorOdd;
  /**
   * Added to scrollPhase to give the horizontal offset of banner rectangles.
   */
  static int scrollOffset;
  /**
   * Lanes across the road; lane closures are measured against it, and closures reaching it
   * collapse the road to a centre line.
   */
  static byte laneCount;
  static short[] laneWidths;
  static int segmentCount;
  static int[] segmentCurves;
  static int[] segmentHills;
  static byte[] segmentLanes;
  static byte[] pathLengths;
  static short[][][] pathCommands;
  static int[] sideWidths;
  static int[][] sideColors;
  static byte[] sideFlags;
  static int[] spriteHeights;
  static byte[] spriteTypes;
  static short[] spriteOffsets;
  /**
   * Per-segment object code: the top nibble picks the kind (0x1000 sprite, 0x2000 banner, 0x3000
   * path shape), bit 0x800 mirrors it, and the low 11 bits index its tables.
   */
  static short[] segmentObjects;
  /**
   * When bits 0xc0 equal 0x40, a roadside of the type in the low nibble is drawn; bit 0x20 makes
   * the roadside edges be recomputed for the next segment.
   */
  static byte[] segmentFlags;
  /**
   * Per-slot projection inputs that prepareTrackSlots reads: segment, world x, depth, world y and
   * scale, where a scale of 4096 means 1.0.
   */
  static int[] slotSegments;
  static int[] slotX;
  static int[] slotDepth;
  static int[] slotY;
  static int[] slotScale;
  static int[] slotClipTop;
  static int[] slotClipLeft;
  static int[] slotClipRight;
  static short[] slotVehicleCount;
  static Vehicle[][] slotVehicles;
  static short[] slotMarkerCount;
  static Vehicle[][] slotMarkers;
  /**
   * Screen row above which farther slots may still draw; it moves up as nearer road strips are
   * painted, so far road never overwrites near road.
   */
  static int clipBottom;
  /**
   * Road edge per slot boundary: entry slot is the near edge and slot+1 the far edge, so nine
   * entries are read for eight slots.
   */
  static int[] edgeLeft;
  static int[] edgeY;
  static int[] edgeWidth;
  static int scrollPhase;
  static int[] bannerColors;
  static short[] bannerWidths;
  static short[] bannerHeights;
  static Vehicle player;
  static Vehicle rival;
  /**
   * Race position worked out in updateCamera; 0 means the player is ahead of any rank the base
   * adds.
   */
  static int rank;
  static int roadTop;

  /**
   * Paints roadside and road strips for eight slots from nearest to farthest, keeping clipBottom
   * as an occlusion line so each slot only fills rows still uncovered.
   */
  private static void drawRoad()
  {
    // 121, the lowest road row, so the minimum below records the topmost strip drawn.
    roadTop = 121;
    int spare0 = 0;
    int spare1 = 0;
    int spare2 = 0;
    int spare3 = 0;
    int spare4 = 0;
    int spare5 = 0;
    int spare6 = 0;
    int spare7 = 0;
    int spare8 = 0;
    // Lane closures of the previous slot; if they change, the roadside edges are rebuilt from the
    // new road outline.
    int prevLeftLanes = 0;
    int prevRightLanes = 0;
    int leftEdge = 0;
    int rightEdge = 0;
    // Once set, the far roadside edge of one slot is reused as the near edge of the next, so the
    // bands join without gaps.
    int edgesReady = 0;
    int hasLeftSide = 0;
    int hasRightSide = 0;
    // Slot 0 starts at the camera's segment, and each slot advances one segment, wrapping at
    // segmentCount.
    int seg = cameraSegment;
    clipBottom = 121;
    int topY = 121;
    graphics.setColor(16711680);
    for(int slot = 0; slot < 8; slot++)
    {
      int leftDone = 0;
      int rightDone = 0;
      // A zero-width slot draws nothing, but its segment is still consumed so later slots stay
      // aligned.
      if(edgeWidth[slot] == 0)
      {
        if(++seg >= segmentCount)
          seg = 0;
      } else
      {
        slotClipTop[slot] = topY;
        slotClipLeft[slot] = 0;
        slotClipRight[slot] = 128;
        int nearX = edgeLeft[slot];
        int nearY = edgeY[slot];
        int nearW = edgeWidth[slot];
        int farX = edgeLeft[slot + 1];
        int farY = edgeY[slot + 1];
        int farW = edgeWidth[slot + 1];
        // Bits 2-3 and 4-5 give the number of lanes closed from the left and from the right.
        int leftLanes = segmentLanes[seg] >> 2 & 3;
        int rightLanes = segmentLanes[seg] >> 4 & 3;
        int roadNearX;
        int roadFarX;
        int roadNearW;
        int roadFarW;
        if(leftLanes <= 0 && rightLanes <= 0)
        {
          roadNearX = nearX;
          roadFarX = farX;
          roadNearW = nearW;
          roadFarW = farW;
        } else if(leftLanes + rightLanes >= laneCount)
        {
          roadNearX = nearX + (nearW >> 1);
          roadFarX = farX + (farW >> 1);
          roadNearW = 0;
          roadFarW = 0;
        } else
        {
          // Example: nearW 60, laneCount 3, one lane closed on the left gives laneNearW 20,
          // roadNearX nearX+20 and roadNearW 40.
          int laneNearW = nearW / laneCount;
          int laneFarW = farW / laneCount;
          int shiftNear = laneNearW * leftLanes;
          int shiftFar = laneFarW * leftLanes;
          roadNearX = nearX + shiftNear;
          roadNearW = nearW - (shiftNear + laneNearW * rightLanes);
          roadFarX = farX + shiftFar;
          roadFarW = farW - (shiftFar + laneFarW * rightLanes);
        }
        int farRoadW = roadFarW;
        if(leftLanes != prevLeftLanes || rightLanes != prevRightLanes)
          edgesReady = 0;
        prevLeftLanes = leftLanes;
        prevRightLanes = rightLanes;
        byte flags = segmentFlags[seg];
        // Only slots whose span overlaps the 20 to 121 row band are painted.
        if(nearY >= 20 && farY <= 121)
        {
          // The near edge lies above the far edge here, so the road dips out of sight; only the
          // top clip is raised, and nothing is filled.
          if(nearY < farY)
          {
            if(nearY < topY)
              topY = nearY + 1;
            slotClipTop[slot] = topY;
          } else if(nearY >= farY)
          {
            int y = nearY;
            int clampY;
            // Starts at most two rows above the last drawn row, or at row 119, so nothing below
            // already painted road is overdrawn.
            if(nearY >= clipBottom)
            {
              clampY = clipBottom - 2;
              y = clampY;
            } else if(y >= 121)
            {
              clampY = 119;
              y = clampY;
            }
            if(farY < 20)
              farY = 20;
            if(y >= farY && slotClipRight[slot] > 0)
            {
              int roadColor = (seg & 1) == 0 ? roadColorEven : roadColorOdd;
              // Roadside colours and widths come from the side type, with the colour alternating
              // by segment parity like the road.
              if((flags & 0xc0) == 64)
              {
                int sideType = flags & 0xf;
                int sideColor = sideColors[sideType][seg & 1];
                int sideWidth = sideWidths[sideType];
                int farScale = slotScale[slot + 1];
                if(edgesReady == 0)
                {
                  hasLeftSide = 0;
                  hasRightSide = 0;
                  byte sideMask = sideFlags[sideType];
                  // The roadside width is scaled by slot scale; for example, width 400 at scale
                  // 2048 gives 200.
                  int nearSide = sideWidth * slotScale[slot] >> 12;
                  if((sideMask & 1) != 0)
                  {
                    leftEdge = roadNearX - nearSide;
                    hasLeftSide = 1;
                  }
                  if((sideMask & 2) != 0)
                  {
                    rightEdge = roadNearX + roadNearW + nearSide;
                    hasRightSide = 1;
                  }
                  edgesReady = 1;
                }
                int farSide = sideWidth * farScale >> 12;
                int rightStart = 0;
                int done;
                // With all lanes closed, the whole row band is filled with roadside colour and the
                // plain road fills below are skipped.
                if(roadNearW == 0 && farRoadW == 0)
                {
                  graphics.setColor(sideColor);
                  graphics.fillRect(0, farY, 128, nearY - farY);
                  done = leftDone = 1;
                  rightDone = done;
                } else
                {
                  if(hasLeftSide != 0)
                  {
                    int prevEdge = leftEdge;
                    int nextEdge;
                    leftEdge = nextEdge = roadFarX - farSide;
                    drawTrackBand(prevEdge, nextEdge, roadNearX + 4, roadFarX + 4, nearY, farY, 0, roadColor, sideColor);
                    leftDone = 1;
                    // Stops the right band's road fill from reaching left of the road, where the
                    // left band has already drawn.
                    rightStart = Math.max(roadNearX, roadFarX);
                  }
                  if(hasRightSide != 0)
                  {
                    int prevEdge = rightEdge;
                    int nextEdge;
                    rightEdge = nextEdge = roadFarX + farRoadW + farSide;
                    drawTrackBandRight(prevEdge, nextEdge, roadNearX + roadNearW - 4, roadFarX + farRoadW - 4, nearY, farY, rightStart, 128, roadColor, sideColor);
                    done = 1;
                    rightDone = done;
                  }
                }
              }
              // With no left roadside, road colour fills from the screen edge to 4 pixels inside
              // the road's wider left edge, under the strip images.
              if(leftDone == 0)
              {
                int edge;
                int min = Math.min(edge = Math.max(roadNearX, roadFarX) + 4, 128);
                if(0 < min)
                {
                  graphics.setColor(roadColor);
                  graphics.fillRect(0, farY, min - 0, nearY - farY);
                }
              }
              if(rightDone == 0)
              {
                int edge;
                int max = Math.max(edge = Math.min(roadNearX + roadNearW, roadFarX + farRoadW) - 4, 0);
                if(128 > max)
                {
                  graphics.setColor(roadColor);
                  graphics.fillRect(max, farY, 128 - max, nearY - farY);
                }
              }
              // 16.16 fixed-point steps per screen row, sloped to the far edge's projected row, not
              // to the clamped farY
              int stepX = (farX - nearX << 16) / (edgeY[slot + 1] - nearY - 1);
              int stepW = (farW - nearW << 16) / (edgeY[slot + 1] - nearY - 1);
              int accX = (nearX << 16) + (y - nearY) * stepX;
              int accW = (nearW << 16) + (y - nearY) * stepW;
              int stepX2 = stepX << 1;
              int stepW2 = stepW << 1;
              int newClip;
              // With every lane closed there are no strip images; the whole span up to farY counts
              // as covered.
              if(leftLanes + rightLanes < laneCount)
              {
                Image[] images = roadImages[seg & 1];
                // road strips are drawn every second row, bottom to top
                while(y >= farY)
                {
                  int level;
                  // Strip width picks the image: width 46 gives level 24 and image 3, so each
                  // image covers 8 pixels of width starting at 22.
                  int stripWidth = level = accW >> 16;
                  level -= 22;
                  int imageIndex = level >> 3;
                  int width;
                  // Centres the image on the interpolated strip, since an image can be wider than
                  // the strip.
                  int drawX = (accX >> 16) - ((width = images[imageIndex].getWidth()) - stripWidth >> 1);
                  int laneShift = laneWidths[imageIndex] * leftLanes;
                  int left;
                  int overflow;
                  // A strip that would start left of the slot's clip keeps its left edge at the
                  // clip, and the extra shift is added to the lane offset so the image itself
                  // stays put at left minus laneShift; only its part from laneShift on is drawn,
                  // at left, which skips the closed lanes.
                  if((overflow = (left = drawX + laneShift) - slotClipLeft[slot]) < 0)
                  {
                    laneShift -= overflow;
                    left = slotClipLeft[slot];
                  }
                  if(laneShift < width)
                    graphics.drawRegion(images[imageIndex], laneShift, 0, width - laneShift, images[imageIndex].getHeight(), 0, left, y, 20);
                  // roadTop ends as the highest row that got a strip this frame.
                  roadTop = Math.min(roadTop, y);
                  y -= 2;
                  accX -= stepX2;
                  accW -= stepW2;
                }
                // y was lowered past the last drawn row, so adding 2 back gives that row as the
                // new clip.
                newClip = y + 2;
              } else
              {
                newClip = farY;
              }
              clipBottom = newClip;
            }
          }
        }
        if(++seg >= segmentCount)
          seg = 0;
        // The clear happens after the segment is drawn, so the next slot rebuilds its edges from
        // its own road outline.
        if((flags & 0x20) != 0)
          edgesReady = 0;
      }
    }
    // Slot 8 stands for the area beyond the road; its clip is reset to the full width.
    slotClipLeft[8] = 0;
    slotClipRight[8] = 128;
  }

  /**
   * Steps player and rival, applies physics, and collision only while the player isn't halted and
   * the rival is active, then updates rank, camera and sky.
   */
  private static void updateCamera(int delta)
    throws Exception
  {
    player.updatePlayer(delta);
    player.move(delta);
    rival.updateAi(delta);
    rival.move(delta);
    player.applyPhysics();
    if(!player.halted && rival.active)
    {
      rival.applyPhysics();
      rival.applyCollision();
    }
    int newRank;
    // In race type 3, rank comes from rival.progress() when the rival is inactive, otherwise it is
    // 1 only if the rival is ahead of the player.
    if(raceType == 3)
    {
      if(!raceOver)
      {
        if(!rival.active)
        {
          newRank = rival.progress() <= 0 ? 0 : 1;
          rank = newRank;
        } else
        {
          rank = 0;
          if(rival.compareProgress(player) > 0)
          {
            newRank = rank + 1;
            rank = newRank;
          }
        }
      }
    } else if(!raceOver)
    {
      // Other race types take a base rank from the rival's path entry, plus one when the active
      // rival is ahead of the player.
      rank = rival.pathIndex >= 0 ? Vehicle.pathData[rival.pathIndex][2] : 0;
      if(rival.active && rival.compareProgress(player) > 0)
      {
        newRank = rank + 1;
        rank = newRank;
      }
    }
    if(shownRank != rank)
    {
      dirtyFlags |= 2;
      shownRank = rank;
    }
    horizonY = 60 + (horizonShift >> 1);
    // Exponential easing: the blend factor is delta/4096, clamped to 0..4096. Example: delta 1024,
    // target 100, sway 0 gives sway 25.
    sway += Math.min(Math.max(delta, 0), 4096) * ((-player.turnRate >> 4) - sway) >> 12;
    if(Math.abs(sway) > 150)
      sway = (sway >= 0 ? 1 : -1) * 150;
    // Elevation eases five times faster than sway, and pitch three times faster, with the same
    // 4096 cap.
    cameraElevation += Math.min(Math.max(delta * 5, 0), 4096) * (player.elevation - cameraElevation) >> 12;
    cameraSegment = player.segment;
    // The camera sits 640+viewDistance units behind the player; segments are 1024 units long, so a
    // negative position wraps into the previous segment.
    cameraSegmentPos = player.segmentPos - (640 + viewDistance);
    int camX;
    short[] table;
    int base;
    int angle;
    if(cameraSegmentPos < 0)
    {
      cameraSegmentPos += 1024;
      cameraSegment--;
      if(cameraSegment < 0)
        cameraSegment += segmentCount;
      // Behind the player's segment, the camera first steps back one full segment along the angle
      // table, a quarter turn (512) from the angle, and then uses the angle of the previous
      // segment.
      cameraAngle = (-(segmentCurves[player.segment] * player.segmentPos) >> 10) + angleOffset;
      cameraX = player.offsetX;
      cameraX -= Trig.table[512 - cameraAngle & 0x7ff] << 10 >> 12;
      camX = cameraX;
      table = Trig.table;
      base = 512;
      angle = cameraAngle + segmentCurves[player.segment];
    } else
    {
      cameraAngle = (segmentCurves[player.segment] * (1024 - player.segmentPos) >> 10) + angleOffset;
      camX = player.offsetX;
      table = Trig.table;
      base = 512;
      angle = cameraAngle;
    }
    // The angle table wraps at 2048 entries; the player's distance into the segment times the
    // table value, in 1/4096 units, moves the camera sideways.
    cameraX = camX - (table[base - angle & 0x7ff] * player.segmentPos >> 12);
    if(!swayDisabled)
      cameraX += sway;
    cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentHills[cameraSegment] - cameraPitch) >> 12;
    // Sky x follows curve progress minus twice angleOffset, divided by skyScale, wrapped to
    // 0..2047 and mapped to 0..127 pixels.
    skyX = 128 * ((skyOffsetX + (segmentCurves[player.segment] * player.segmentPos >> 10) - (angleOffset << 1) << 5) / skyScale & 0x7ff) >> 11;
    int hill = skyOffsetY + (segmentHills[player.segment] * player.segmentPos >> 10);
    int pitchShift = ((Trig.table[512 - cameraPitch & 0x7ff] << 11) / skyScale >> 12) + horizonShift;
    skyY = skyBaseY + (hill << 0) / skyScale + pitchShift;
    // Keeps the sky below row 20, the top of the play area.
    if(skyY <= 20)
      skyY = 21;
  }

  /**
   * Goes through slots from far (7) to near (0), so nearer scenery and vehicles are painted over
   * farther ones.
   */
  private static void prepareTrackSlots()
    throws Exception
  {
    for(int slot = 7; slot >= 0; slot--)
    {
      int seg = slotSegments[slot];
      int baseX = slotX[slot];
      int depth = slotDepth[slot];
      int baseY = slotY[slot];
      int scale = slotScale[slot];
      // black and white checkered band over the first segment
      if(seg == 0 && depth > 500)
      {
        int topH = baseY + 800;
        int bottomH = baseY + 500;
        int left;
        int right = (left = edgeLeft[slot]) + edgeWidth[slot];
        // Points are projected as y = horizonY - y*scale/4096 and x = 64 + x*scale/4096; for
        // example, x 100 at scale 2048 gives 114.
        int top = horizonY - (topH * scale >> 12);
        int bottom = horizonY - (bottomH * scale >> 12);
        // Two rows of eight cells, with colours alternating per cell and the starting colour
        // flipped on each row.
        for(int row = 0; row < 2; row++)
        {
          int checker = row & 1;
          for(int col = 0; col < 8; col++)
          {
            Graphics g;
            int color;
            if(checker == 0)
            {
              g = graphics;
              color = 0;
            } else
            {
              g = graphics;
              color = 16777215;
            }
            g.setColor(color);
            int cellX;
            int cellY;
            int cellBase;
            // With layout 38, the band is drawn 15 rows below its projected position.
            if(layout == 38)
            {
              cellX = ((right - left) * col >> 3) + left;
              cellY = ((bottom - top) * row >> 1) + top;
              cellBase = 15;
            } else
            {
              cellX = ((right - left) * col >> 3) + left;
              cellY = (bottom - top) * row >> 1;
              cellBase = top;
            }
            fillClipRect(cellX, cellY + cellBase, (right - left >> 3) + 1, (bottom - top >> 1) + 1);
            checker = checker + 1 & 1;
          }
        }
      }
      short object;
      if((object = segmentObjects[seg]) != 0 && depth > 500)
      {
        // Path shapes are skipped in slot 0; command 0 sets an RGB colour from three bytes,
        // command 1 fills a rectangle, command 3 draws a line, and other commands draw nothing.
        if((object & 0xf000) == 12288 && slot != 0 && slot < 15)
        {
          int mirrored = (object & 0x800) != 0 ? 1 : 0;
          int shape = object & 0x7ff;
          int color = 0;
          for(int cmdIndex = 0; cmdIndex < pathLengths[shape]; cmdIndex++)
          {
            short[] cmd;
            if((cmd = pathCommands[shape][cmdIndex])[0] == 0)
            {
              color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
            } else if(cmd[0] == 1)
            {
              int xa;
              int xb;
              if(mirrored != 0)
              {
                xb = (xa = -cmd[1] + baseX) - cmd[3];
              } else
              {
                xa = (xb = cmd[1] + baseX) + cmd[3];
              }
              int ya;
              int yb = (ya = cmd[2] + baseY) + cmd[4];
              int sx0 = 64 + (xb * scale >> 12);
              int sx1 = 64 + (xa * scale >> 12);
              int sy0 = horizonY - (yb * scale >> 12);
              int sy1 = horizonY - (ya * scale >> 12);
              graphics.setColor(color);
              fillClipRect(sx0, sy0, sx1 - sx0, sy1 - sy0);
            } else if(cmd[0] != 2 && cmd[0] == 3)
            {
              // The top bits of each y field pick a slot offset, so a line can run across slots
              // with a different depth at each end; the low 13 bits hold the y offset.
              int slotA = slot + (cmd[2] >> 14);
              int slotB = slot + (cmd[4] >> 14);
              // Lines that reach past slot 8 or have an end with zero scale are not drawn.
              if(slotA <= 8 && slotB <= 8)
              {
                int scaleA = slotScale[slotA];
                int scaleB = slotScale[slotB];
                if(scaleA != 0 && scaleB != 0)
                {
                  int yA = (cmd[2] & 0x1fff) + slotY[slotA];
                  int yB = (cmd[4] & 0x1fff) + slotY[slotB];
                  int xA;
                  int dxB;
                  if(mirrored != 0)
                  {
                    xA = -cmd[1] + slotX[slotA];
                    dxB = -cmd[3];
                  } else
                  {
                    xA = cmd[1] + slotX[slotA];
                    dxB = cmd[3];
                  }
                  int xB = dxB + slotX[slotB];
                  int sx0 = 64 + (xA * scaleA >> 12);
                  int sx1 = 64 + (xB * scaleB >> 12);
                  int sy0 = horizonY - (yA * scaleA >> 12);
                  int sy1 = horizonY - (yB * scaleB >> 12);
                  graphics.setColor(color);
                  graphics.drawLine(sx0, sy0, sx1, sy1);
                }
              }
            }
          }
        }
        // Banners are not drawn in slots 7 and beyond; the slot's vehicles still are.
        if((object & 0xf000) == 8192 && slot < 7)
        {
          int mirrored = (object & 0x800) != 0 ? 1 : 0;
          int index = object & 0x7ff;
          // Mirroring flips the banner to the other side of the road around the slot's x.
          int offset = scrollOffset + scrollPhase;
          short width = bannerWidths[index];
          if(mirrored != 0)
            offset = -offset - width;
          int end = offset + width;
          int sx0 = 64 + ((baseX + offset) * scale >> 12);
          int sx1 = 64 + ((baseX + end) * scale >> 12);
          int sy0 = horizonY - ((baseY + bannerHeights[index]) * scale >> 12);
          int sy1 = horizonY - (baseY * scale >> 12);
          int color = bannerColors[index];
          graphics.setColor(color);
          fillClipRect(sx0, sy0, sx1 - sx0, sy1 - sy0);
        }
        if((object & 0xf000) == 4096)
        {
          int index = object & 0x7ff;
          short offset = spriteOffsets[index];
          int type = spriteTypes[index] & 0xff;
          int x = offset + baseX;
          int y = spriteHeights[type] + baseY;
          // Sprite scale is the near-plane distance over depth, capped at 4096; for example,
          // viewDistance 0 at depth 1280 gives 2048.
          drawTrackItem(6 + type, Math.min(4096, (640 + viewDistance << 12) / depth), 64 + (x * scale >> 12), horizonY - (y * scale >> 12));
        }
      }
      if(slot <= 12)
      {
        Vehicle[] vehicles = slotVehicles[slot];
        short count = slotVehicleCount[slot];
        for(int k = 0; k < count; k++)
        {
          // Vehicles draw in the order addVehicle sorted them.
          vehicles[k].draw();
        }
      }
    }
  }

  /**
   * Fills a left roadside band between two rows: road colour from the inner edge to the road's
   * wider edge, and roadside colour from clipLeft out to the inner edge.
   */
  private static void drawTrackBand(int edgeA, int edgeB, int roadA, int roadB, int bottom, int top, int clipLeft, int roadColor, int sideColor)
  {
    int low;
    int high;
    if(edgeB > edgeA)
    {
      if(edgeA < clipLeft)
        edgeA = clipLeft;
      low = edgeA;
      high = edgeB;
    } else
    {
      if(edgeB < clipLeft)
        edgeB = clipLeft;
      low = edgeB;
      high = edgeA;
    }
    int highEdge = high;
    int max;
    // Nothing is drawn when the road lies entirely left of clipLeft.
    if((max = Math.max(roadA, roadB)) > clipLeft)
    {
      if(max > highEdge)
      {
        graphics.setColor(roadColor);
        graphics.fillRect(low, top, max - low, bottom - top);
      }
      graphics.setColor(sideColor);
      if(low > clipLeft)
        graphics.fillRect(clipLeft, top, low - clipLeft, bottom - top);
    }
  }

  /**
   * Mirror image of drawTrackBand for the right side: road colour from the road's narrower edge
   * out to the outer roadside edge, and roadside colour from there to clipRight.
   */
  private static void drawTrackBandRight(int edgeA, int edgeB, int roadA, int roadB, int bottom, int top, int clipLeft, int clipRight, int roadColor, int sideColor)
  {
    int high;
    int low;
    if(edgeB < edgeA)
    {
      if(edgeA > clipRight)
        edgeA = clipRight;
      high = edgeA;
      low = edgeB;
    } else
    {
      if(edgeB > clipRight)
        edgeB = clipRight;
      high = edgeB;
      low = edgeA;
    }
    int lowEdge = low;
    int min;
    if((min = Math.min(roadA, roadB)) < clipRight)
    {
      if(min < lowEdge)
      {
        graphics.setColor(roadColor);
        // Keeps the road fill from going past clipLeft into the area the left band owns.
        if(min < clipLeft)
          min = clipLeft;
        graphics.fillRect(min, top, high - min, bottom - top);
      }
      graphics.setColor(sideColor);
      if(high < clipRight)
        graphics.fillRect(high, top, clipRight - high, bottom - top);
    }
  }

  /**
   * Paints the sky band, then the road, then buckets vehicles into slots and draws scenery; the
   * sky reads clipBottom and skyY, so it is drawn before drawRoad changes the clip.
   */
  private static void drawScene()
    throws Exception
  {
    prepareView();
    if(slotClipRight[8] > 0)
    {
      int height = skyImage.getHeight();
      int bottom;
      if((bottom = skyY + height) > clipBottom)
      {
        height = clipBottom - skyY;
        bottom = clipBottom;
      }
      if(skyY > 20)
      {
        graphics.setColor(skyColor);
        graphics.fillRect(0, 20, 128, Math.min(skyY, clipBottom) - 20);
      }
      graphics.setColor(horizonColor);
      if(height > 0)
      {
        // The sky image is drawn twice, 128 pixels apart, so a wrapped skyX still covers the full
        // width; the clip then goes back to rows 20..120.
        graphics.setClip(0, skyY, 128, 140);
        graphics.drawImage(skyImage, skyX, skyY, 20);
        graphics.drawImage(skyImage, skyX - 128, skyY, 20);
        graphics.setClip(0, 20, 128, 101);
      }
      // Ground colour fills the gap between the bottom of the sky image and the road clip.
      if(bottom < clipBottom)
      {
        graphics.setColor(groundColor);
        graphics.fillRect(0, bottom, 128, clipBottom - bottom);
      }
    }
    drawRoad();
    if(rival.pathIndex >= 0)
      addVehicle(rival);
    addVehicle(player);
    prepareTrackSlots();
  }

  /**
   * Inserts an active vehicle into the draw list of the slot its segment falls in, provided it
   * projects onto the screen.
   */
  private static void addVehicle(Vehicle vehicle)
  {
    if(!vehicle.active)
      return;
    int slot;
    // Segment distance from slot 0, wrapped; for example, segment 3 against slot segment 98 of 100
    // gives slot 5.
    if((slot = vehicle.segment - slotSegments[0]) < 0)
      slot += segmentCount;
    // Slot 7 only takes vehicles that are behind the camera's position within that segment.
    if((slot < 7 || slot == 7 && vehicle.segmentPos < cameraSegmentPos) && vehicle.project(slot))
    {
      short count = slotVehicleCount[slot];
      Vehicle[] vehicles = slotVehicles[slot];
      int pos = 0;
      // A full slot list drops the vehicle from drawing; vehicles of kind 0 are still appended to
      // the slot's marker list.
      if(count < vehicles.length)
      {
        // keep the slot's list ordered by descending position within the segment
        for(; pos < count && vehicles[pos].segmentPos >= vehicle.segmentPos; pos++) {}
        for(int k = count; k > pos; k--)
          vehicles[k] = vehicles[k - 1];
        vehicles[pos] = vehicle;
        slotVehicleCount[slot]++;
      }
      if(vehicle.kind == 0)
      {
        slotMarkers[slot][slotMarkerCount[slot]] = vehicle;
        slotMarkerCount[slot]++;
      }
    }
  }
}
