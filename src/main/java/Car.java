/*
 * One car of the race: the player (role 0) or the rival (role 1), with the shared race state in
 * statics. Positions are along the track in segments of 1024 units (segment, subPos) with trackX
 * across it, 0 being the middle of the road and RaceGame.roadHalfWidth its half width; distance
 * counts the units from the start of lap 0. Speeds are in m/s << 12 and dt is frame ms << 2, so
 * 4096 is about a second; a metre is 10 units, and 1024 / 10 of RaceGame.goalScore, which it
 * shows as goalScore * 40 >> 12 metres. RaceGame loads a car's data through
 * loadCar, places it, and calls the update methods once per race frame.
 *
 * The field is the player against actorCount virtual opponents, one row each in opponents: [0]
 * its speed and [1] the speed it returns to, both in m/s, and [2] the number of opponents ahead of
 * it. Their distances are in opponentDistances. The rival car stands for the opponent nearest the
 * player while it is within sight; out of sight it is inactive, and its slot is the opponent just
 * behind the player, or the extra last row when all of them are ahead, so that the player's place
 * is opponents[slot][2], plus one when the active rival is ahead.
 */
import javax.microedition.lcdui.Graphics;

final class Car {

    /**
     * Current gear of the player, 1 .. gearLimits.length - 1.
     */
    static int gear;
    /**
     * One row per virtual opponent: [0] and [1] its speed, [2] the number of opponents ahead of it.
     */
    static int[][] opponents;
    /**
     * Opponent speed scale, 128 = 1.0; placeOnGrid takes it from the stage's opponentSpeed.
     */
    static int opponentSpeedScale = 128;
    static PngSprite bodySprite;
    static PngSprite sideSprite;
    static PngSprite wreckSprite;
    /**
     * Byte 5 of the stage record: the opponents' speed in percent.
     */
    static int opponentSpeed;
    /**
     * Distance from the player to the nearest opponent, 99999 when none is known.
     */
    static int relativeDistance;
    static int stateCounter;
    static int effectTimer;
    /**
     * Time left in which the player cannot crash, counted down by tickGrace; -1 when idle. The
     * time set when a race is set up runs out in its intro, so only a respawn leaves some to race.
     */
    static int graceTime;
    /**
     * Distances of the virtual opponents, built by placeOnGrid.
     */
    static int[] opponentDistances;

    /**
     * Starting gap between two cars on the grid.
     */
    static final int GRID_GAP = 400;
    /**
     * How near along the track an opponent must be for the rival car to stand for it.
     */
    static final int SIGHT = 6000;
    /**
     * Half the width of a car across the track.
     */
    static final int HALF_WIDTH = 90;
    /**
     * Time without crashes after a respawn.
     */
    static final int GRACE = 6000;

    int role;
    int segment;
    int subPos;
    int lap;
    int prevSegment;
    int prevSubPos;
    int prevLap;
    int trackX;
    int distance;
    int height;
    int speed;
    int steer;
    int turnDir;
    int[] gearLimits;
    short[] stats = new short[9];
    int traction;
    int power;
    int maxLoad;
    int progress;
    byte energy;
    int mode;
    int state;
    boolean active;
    /**
     * Row of opponents this car stands for, -1 for none.
     */
    int slot = -1;
    boolean crashing;
    boolean crashed;
    boolean outOfControl;
    int crashTimer;
    int viewMode;

    private int screenX;
    private int screenY;
    private int zoom;
    private int slice;

    Car(int role) {
        this.role = role;
    }

    /**
     * Sets the position and makes it the previous one too, so the first frame sees no movement.
     */
    void placeOnTrack(int lap, int segment, int subPos, int trackX) {
        this.lap = prevLap = lap;
        this.segment = prevSegment = segment;
        this.subPos = prevSubPos = subPos;
        this.trackX = trackX;
        distance = (lap * RaceGame.trackLength + segment << 10) + subPos;
    }

    /**
     * Places the car at a distance from the start of lap 0.
     */
    private void placeAtDistance(int d) {
        int lapLength = RaceGame.trackLength << 10;
        placeOnTrack(d / lapLength, (d % lapLength) >> 10, d & 1023, trackX);
    }

    /**
     * Copies another car's data; the arrays are copied, not shared.
     */
    void copyFrom(Car car) {
        placeOnTrack(car.lap, car.segment, car.subPos, car.trackX);
        height = car.height;
        speed = car.speed;
        gearLimits = new int[car.gearLimits.length];
        System.arraycopy(car.gearLimits, 0, gearLimits, 0, gearLimits.length);
        stats = new short[car.stats.length];
        System.arraycopy(car.stats, 0, stats, 0, stats.length);
        traction = car.traction;
        power = car.power;
        maxLoad = car.maxLoad;
        progress = car.progress;
        energy = car.energy;
    }

    void clearStats() {
        gearLimits = null;
        stats = null;
    }

    /**
     * Signed distance along the track from car to this car: above 0 when this car is ahead.
     */
    int distanceTo(Car car) {
        return distance - car.distance;
    }

    /**
     * Puts the opponents on the grid ahead of the player, the last one in sight as the rival.
     */
    static void placeOnGrid() {
        Car player = RaceGame.player;
        Car rival = RaceGame.rival;
        int count = RaceGame.actorCount;
        opponentSpeedScale = opponentSpeed * 128 / 100;
        opponentDistances = new int[count];
        for (int k = 0; k < count; k++) {
            opponentDistances[k] = player.distance + (count - k) * GRID_GAP;
        }
        opponents[count][0] = opponents[count][1] = 0;
        opponents[count][2] = count;
        rival.slot = count - 1;
        rival.speed = 0;
        rival.trackX = laneOf(rival.slot);
        rival.placeAtDistance(opponentDistances[rival.slot]);
        rival.active = true;
        rival.crashed = rival.outOfControl = rival.crashing = false;
        player.speed = 0;
        player.height = 0;
        player.crashed = player.outOfControl = player.crashing = false;
        player.crashTimer = 0;
        relativeDistance = 99999;
    }

    private static int laneOf(int slot) {
        return ((slot & 1) == 0 ? -1 : 1) * (RaceGame.roadHalfWidth >> 1);
    }

    /**
     * A fresh time without crashes, after a respawn; the intro uses up the one set at the start.
     */
    static void startGrace() {
        graceTime = GRACE;
    }

    static void tickGrace(int dt) {
        if (graceTime > 0) {
            graceTime = Math.max(0, graceTime - dt);
        }
    }

    /**
     * The player's frame: keys, speed and gears, steering, the push out of curves, and the move
     * along the track with its laps.
     */
    void update(int dt) {
        byte[] keys = RaceGame.keyDown;
        int top = gearLimits[gearLimits.length - 1];
        boolean onRoad = Math.abs(trackX) <= RaceGame.roadHalfWidth;
        tickGrace(dt);
        if (crashed) {
            speed = 0;
        } else if (RaceGame.raceOver || keys[2] > 0) {
            // the brake key, or the race is over: brake to a standstill
            speed = Math.max(0, speed - (int) ((20L << 12) * dt >> 12));
        } else if (keys[5] > 0 || keys[1] > 0) {
            accelerate(dt);
        } else {
            speed = Math.max(0, speed - (int) ((2L << 12) * dt >> 12));
        }
        if (!onRoad && speed > top * 2 / 5) {
            speed = Math.max(top * 2 / 5, speed - (int) ((15L << 12) * dt >> 12));
            RaceGame.offRoadTime += dt >> 2;
        }
        if (!RaceGame.raceOver) {
            for (gear = 1; gear < gearLimits.length - 1 && speed > gearLimits[gear]; gear++) {
            }
        }
        // steering, faster with speed; the camera leans against it
        turnDir = crashed ? 0 : (keys[4] > 0 ? 1 : 0) - (keys[3] > 0 ? 1 : 0);
        int pace = (int) ((long) speed * 4096 / top);
        trackX += (int) ((long) turnDir * 600 * pace * dt >> 24);
        steer = turnDir * pace * 3 / 5;
        // a curve pushes the car to its outside, the less the more traction (grip << 12) it has
        trackX += (int) ((long) RaceGame.segmentCurves[segment] * (speed >> 12) * dt / (6000L * traction >> 12));
        int limit = RaceGame.roadHalfWidth * 3 / 2;
        trackX = Math.max(-limit, Math.min(limit, trackX));
        int units = (int) ((long) speed * dt * 10 >> 24);
        advance(units);
        if (onRoad && !RaceGame.raceOver) {
            RaceGame.goalScore += units * 1024 / 100;
        }
    }

    /**
     * Moves the car forward; crossing from the last segment to segment 0 starts a lap, and the
     * finished lap's time is added to the race time.
     */
    private void advance(int units) {
        prevLap = lap;
        prevSegment = segment;
        prevSubPos = subPos;
        subPos += units;
        while (subPos >= 1024) {
            subPos -= 1024;
            segment++;
            if (segment >= RaceGame.trackLength) {
                segment = 0;
                if (lap < 9) {
                    RaceGame.accumMs += RaceGame.lapTimes[lap];
                    lap++;
                }
            }
        }
        distance = (lap * RaceGame.trackLength + segment << 10) + subPos;
    }

    /**
     * Throttle: the car gains speed toward its top speed, the faster the more power it has.
     */
    void accelerate(int dt) {
        int top = gearLimits[gearLimits.length - 1];
        long push = (10L << 12) * power / 4096 * (top - speed) / top + (1 << 12);
        speed = Math.min(top, speed + (int) (push * dt >> 12));
    }

    /**
     * A crashed player waits a second and then goes to the respawn screen; a rival that was hit
     * drives again after its time.
     */
    void updateRecovery(int dt) {
        if (crashed || outOfControl) {
            crashTimer -= dt;
            if (crashTimer <= 0) {
                outOfControl = false;
                if (crashed && role == 0) {
                    RaceGame.setStateThen(36, 35);
                } else {
                    crashed = false;
                }
            }
        }
        crashing = crashed || outOfControl;
    }

    /**
     * Moves the virtual opponents, ranks them, and makes the rival car stand for the one nearest
     * the player.
     */
    void updateAi(int dt) {
        Car player = RaceGame.player;
        int[] pos = opponentDistances;
        int count = pos.length;
        for (int k = 0; k < count; k++) {
            int[] row = opponents[k];
            // rounded up, so that an opponent slowed by a bump gets back to its speed
            row[0] += ((row[1] - row[0]) * Math.min(dt, 4096) + (1 << 14) - 1) >> 14;
            if (!(active && k == slot && outOfControl)) {
                pos[k] += (int) ((long) row[0] * dt * 10 >> 12);
            }
        }
        int nearest = -1;
        int behind = -1;
        for (int k = 0; k < count; k++) {
            int ahead = 0;
            for (int j = 0; j < count; j++) {
                if (pos[j] > pos[k] || pos[j] == pos[k] && j < k) {
                    ahead++;
                }
            }
            opponents[k][2] = ahead;
            int gap = pos[k] - player.distance;
            if (nearest < 0 || Math.abs(gap) < Math.abs(pos[nearest] - player.distance)) {
                nearest = k;
            }
            if (gap <= 0 && (behind < 0 || pos[k] > pos[behind])) {
                behind = k;
            }
        }
        relativeDistance = Math.abs(pos[nearest] - player.distance);
        if (relativeDistance < SIGHT) {
            if (!active || slot != nearest) {
                trackX = laneOf(nearest);
                outOfControl = false;
            }
            slot = nearest;
            active = true;
            speed = opponents[slot][0] << 12;
            trackX += (laneOf(slot) - trackX) * Math.min(dt, 4096) >> 13;
            placeAtDistance(pos[slot]);
        } else {
            active = false;
            slot = behind >= 0 ? behind : count;
        }
        if (active && !player.crashing && distanceTo(player) > 0 && distanceTo(player) < 800
                && Math.abs(trackX - player.trackX) < 200) {
            // slipstream behind the rival fills the gauge
            RaceGame.slipstreamGauge = Math.min(6000, RaceGame.slipstreamGauge + 2 * dt);
        }
    }

    /**
     * The player crashes on a roadside block or sprite object of the segment it is in, unless it
     * has just respawned.
     */
    void scanTrackObjects() {
        if (role != 0 || crashed || graceTime > 0 || subPos > 300) {
            return;
        }
        int value = RaceGame.segmentScenery[segment];
        int kind = value & 0xF000;
        int index = value & 0x7FF;
        int left;
        int right;
        if (kind == 0x2000) {
            left = RaceGame.roadHalfWidth + RaceGame.blockOffset;
            right = left + RaceGame.blockWidths[index];
        } else if (kind == 0x1000) {
            left = RaceGame.objectOffsets[index] - HALF_WIDTH;
            right = left + 2 * HALF_WIDTH;
        } else {
            return;
        }
        // RaceGame mirrors only the blocks; a kind-1 object stands where it is, mirrored or not
        if (kind == 0x2000 && (value & 0x800) != 0) {
            int l = left;
            left = -right;
            right = -l;
        }
        if (trackX + HALF_WIDTH > left && trackX - HALF_WIDTH < right) {
            crashed = true;
            crashTimer = 4096;
            speed = 0;
            RaceGame.cameraPullback = 400;
            RaceGame.crashCount++;
            if (RaceGame.bonusLimit > 0) {
                RaceGame.bonusLimit--;
            }
        }
    }

    /**
     * The rival and the player bump: the one behind loses speed, both are pushed apart and the
     * rival drifts for a second.
     */
    void collide() {
        Car player = RaceGame.player;
        int gap = distanceTo(player);
        int across = player.trackX - trackX;
        if (outOfControl || Math.abs(gap) > 150 || Math.abs(across) > 2 * HALF_WIDTH) {
            return;
        }
        if (gap > 0) {
            player.speed = Math.min(player.speed, speed) * 3 / 4;
        } else {
            opponents[slot][0] = opponents[slot][0] * 3 / 4;
        }
        player.trackX += across >= 0 ? 120 : -120;
        outOfControl = true;
        crashTimer = 4096;
        RaceGame.cameraPullback = 200;
        RaceGame.justBumped = true;
        RaceGame.bumpCount++;
    }

    /**
     * How far the leading opponent is ahead of the player; 0 or less when none is.
     */
    int leaderGap() {
        int lead = Integer.MIN_VALUE;
        for (int k = 0; k < opponentDistances.length; k++) {
            lead = Math.max(lead, opponentDistances[k] - RaceGame.player.distance);
        }
        return lead;
    }

    /**
     * The opponent this car stands for goes back to follow car by gap.
     */
    void dropBehind(Car car, int gap) {
        opponentDistances[slot] = car.distance - gap;
        placeAtDistance(opponentDistances[slot]);
    }

    /**
     * Works out where the car stands on the screen from the slice that projectTrack left; false
     * when it is behind the near plane.
     */
    boolean projectToScreen(int slice) {
        int along = subPos;
        int x = RaceGame.sliceX[slice] + (RaceGame.sliceStepX[slice] * along >> 12) + trackX;
        int z = RaceGame.sliceZ[slice] + (RaceGame.sliceStepZ[slice] * along >> 12);
        int y = RaceGame.sliceY[slice] + (RaceGame.sliceStepY[slice] * along >> 12);
        if (z < 500) {
            return false;
        }
        int s = (RaceGame.focalLength << 12) / z;
        screenX = 88 + (x * s >> 12);
        screenY = RaceGame.horizonY - (y * s >> 12);
        zoom = (620 + RaceGame.cameraPullback << 12) / z;
        this.slice = slice;
        return true;
    }

    /**
     * The player through drawing slot 0, the rival through slot 1, or the wreck after a crash;
     * clipped to what the road in front leaves visible.
     */
    void draw() {
        Graphics g = RaceGame.graphics;
        g.setClip(RaceGame.sliceClipLeft[slice], 30, RaceGame.sliceClipWidths[slice], RaceGame.sliceClipBottom[slice] - 30);
        if (crashed) {
            wreckSprite.drawComposite(g, 0, screenX, screenY, 0, 0, 0);
        } else if (role == 0) {
            RaceGame.drawSprite(0, screenX, screenY);
        } else {
            RaceGame.drawItem(1, zoom, screenX, screenY);
        }
        g.setClip(0, 30, 176, 148);
    }
}
