/*
 * One car of the race: the player (role 0) or the rival (role 1), with the shared race state in
 * statics. Positions are along the track in segments of 1024 units (segment, subPos) with trackX
 * across it; speeds are in m/s << 12 and gear limits in the same unit. RaceGame loads a car's data
 * through loadLevelHeader, places it, and calls the update methods once per race frame.
 */
final class Car {

    /**
     * Current gear of the player, 1 .. gearLimits.length - 1.
     */
    static int gear;
    /**
     * One row per virtual opponent: [0] and [1] its speed, [2] the number of cars ahead of it.
     */
    static int[][] slotStats;
    /**
     * Opponent speed scale, 128 = 1.0.
     */
    static int scaleRatio = 128;
    static PngSprite bodySprite;
    static PngSprite sideSprite;
    static PngSprite wreckSprite;
    /**
     * Byte 5 of the stage record.
     */
    static int maxSpeed;
    static int relativeDistance;
    static int stateCounter;
    static int effectTimer;
    static int timerState;
    static int[] sharedTable;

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
     * Row of slotStats this car stands for, -1 for none.
     */
    int slot = -1;
    boolean crashing;
    boolean crashed;
    boolean outOfControl;
    int crashTimer;
    int viewMode;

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

    static void resetPlayer() {
    }

    static void resetTimer() {
    }

    static void tickTimer(int dt) {
    }

    void update(int dt) {
    }

    void updateRecovery(int dt) {
    }

    void updateAi(int dt) {
    }

    void scanTrackObjects() {
    }

    void collide() {
    }

    int getHealth() {
        return 0;
    }

    void followTarget(Car car, int gap) {
    }

    void accelerate(int dt) {
    }

    boolean projectToScreen(int slice) {
        return false;
    }

    void draw() {
    }
}
