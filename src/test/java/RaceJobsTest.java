/*
 * Plays one career through the MIDlet's screens, sending keys through Midp and waiting on
 * RaceGame's state numbers and static fields. Tests run in name order and each starts where the
 * previous one stopped, mostly at the main menu (state 13); f leaves a race running for g, and j
 * leaves the ending screen (23) for z. Coins, best scores and unlocks carry over, so one test's
 * result is the next one's precondition. drive() steers full races, while the '#' and '*' keys,
 * turned on in h, end later races at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The race jobs, played as one career in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        // The game is reached only here; no test starts it again.
        Midp.toMainMenu(0);
    }

    /** From the main menu through map, stage and car select and the intro to the race. */
    static void startCareerRace(int level, int stage, int car) throws Exception {
        Midp.mainMenuEntry(1, 19);
        assertTrue(Midp.await(() -> RaceGame.pendingMessages == 0));
        // RIGHT presses from the current map cursor to level, wrapping over three levels: cursor 2
        // and level 0 give (0 - 2 + 3) % 3 = 1 press.
        Midp.keys(Midp.RIGHT, (level - RaceGame.selections[0] + 3) % 3);
        Midp.key(Midp.FIRE);
        Midp.awaitState(20);
        // Stage and car are counted from the first entry, so each of these screens must open with
        // its cursor at 0.
        Midp.keys(Midp.RIGHT, stage);
        Midp.key(Midp.FIRE);
        Midp.awaitState(21);
        Midp.keys(Midp.RIGHT, car);
        Midp.key(Midp.FIRE);
        throughIntro();
    }

    static void throughIntro() throws Exception {
        Midp.awaitState(38);
        // FIRE is sent only once screenStep reaches 2; the race screen (35) must follow.
        assertTrue(Midp.await(() -> RaceGame.screenStep == 2));
        Midp.key(Midp.FIRE);
        Midp.awaitState(35);
    }

    /** Holds the throttle and steers back to the middle of the road until the race ends. */
    static void drive() throws Exception {
        RaceGame game = GloftSTRC.canvas;
        game.keyPressed(Midp.FIRE);
        int steering = 0;
        // Polls every 40 ms until the race is over or four minutes pass; a timeout leaves raceOver
        // false and fails the assert below.
        for (long end = System.currentTimeMillis() + 240000; !RaceGame.raceOver && System.currentTimeMillis() < end; Thread.sleep(40)) {
            int x = RaceGame.player.trackX;
            // Dead band of 120 either side of the road middle: trackX 150 wants LEFT, and the key
            // is released once trackX is back within 120.
            int want = x > 120 ? Midp.LEFT : x < -120 ? Midp.RIGHT : 0;
            if (want != steering) {
                // The old direction is released before the new one is pressed, so LEFT and RIGHT
                // are never held together.
                if (steering != 0) {
                    game.keyReleased(steering);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                steering = want;
            }
        }
        if (steering != 0) {
            game.keyReleased(steering);
        }
        game.keyReleased(Midp.FIRE);
        assertTrue(RaceGame.raceOver);
    }

    /** Waits for the car to stop and the race to hand over to the results (25) or the retry (33). */
    static void awaitRaceEnd(int state) throws Exception {
        // The results or retry state is awaited only after the car has stopped or the player is
        // gone.
        assertTrue(Midp.await(() -> RaceGame.player == null || RaceGame.player.speed == 0));
        Midp.awaitState(state);
    }

    /** From the map, once its messages are gone, back to the main menu. */
    static void mapToMainMenu() throws Exception {
        Midp.awaitState(19);
        // RIGHT_SOFT is sent only after the map's messages are gone.
        assertTrue(Midp.await(() -> RaceGame.pendingMessages == 0));
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(13);
    }

    static void pauseRow(int row) throws Exception {
        Midp.key(Midp.LEFT_SOFT);
        Midp.awaitState(31);
        // DOWN presses from the current pause row to row, wrapping over seven rows; +7 keeps the
        // count non-negative: row 5 to row 1 is 3 presses.
        Midp.keys(Midp.DOWN, (row - RaceGame.selections[0] + 7) % 7);
    }

    static void endRaceWithKey(int key) throws Exception {
        Midp.key(key);
        assertTrue(Midp.await(() -> RaceGame.raceOver));
    }

    @Test
    public void a_careerRaceIsDrivenToAWinAndItsBestUnlocksTheNextStages() throws Exception {
        startCareerRace(0, 0, 0);
        assertEquals(0, RaceGame.gameMode);
        // lastLap 1 means laps 0 and 1, so the finish shows as lap 2 and the total time as the sum
        // of both lap times.
        assertEquals(1, RaceGame.lastLap);
        // Ranks count from 0 (d expects 0 after a win), so 4 here is fifth place.
        assertEquals(4, RaceGame.playerRank);
        drive();
        assertEquals(2, RaceGame.player.lap);
        assertTrue(RaceGame.playerRank < 3);
        assertEquals(RaceGame.lapTimes[0] + RaceGame.lapTimes[1], RaceGame.accumMs);
        assertTrue(RaceGame.lapTimes[1] > 10000);
        awaitRaceEnd(25);
        assertTrue(RaceGame.bestScores[0] > 200);
        // Coins equal the first best score, so the career must begin with none.
        assertEquals(RaceGame.bestScores[0], RaceGame.coins);
        assertTrue((RaceGame.newUnlocks & 2) != 0);
        Midp.key(Midp.FIRE);
        Midp.awaitState(19);
        // The unlock leaves messages on the map, which mapToMainMenu waits out.
        assertTrue(RaceGame.pendingMessages != 0);
        mapToMainMenu();
    }

    @Test
    public void b_timeTrialIsWonWithinTheTimeGoal() throws Exception {
        startCareerRace(0, 1, 0);
        assertEquals(1, RaceGame.gameMode);
        assertEquals(90, RaceGame.goalValue);
        drive();
        // goalValue 90 is in seconds and accumMs in milliseconds, hence 90000.
        assertTrue(RaceGame.accumMs <= 90000);
        assertTrue(RaceGame.raceWon);
        assertEquals(0, RaceGame.playerRank);
        awaitRaceEnd(25);
        assertTrue(RaceGame.bestScores[1] > 0);
        Midp.key(Midp.FIRE);
        mapToMainMenu();
    }

    @Test
    public void c_distanceStageCountsTheDistanceDrivenOnTheRoad() throws Exception {
        // The distance stage is put second and the time trial third, so the stage and its mode
        // differ; the menu loader reads the level data afresh after the race.
        int[][] stages = RaceGame.stageInfo[0];
        int[] distance = stages[2];
        stages[2] = stages[1];
        stages[1] = distance;
        startCareerRace(0, 1, 0);
        assertEquals(2, RaceGame.gameMode);
        assertEquals(distance[6], RaceGame.goalValue);
        drive();
        int metres = (RaceGame.player.distance - (RaceGame.trackLength << 10)) / 10;
        // goalScore * 40 >> 12 turns the score into metres (99999 gives 3999960 >> 12 = 976),
        // allowed to differ by 2% (metres / 50) from the distance past one track length.
        assertEquals(metres, RaceGame.goalScore * 40 >> 12, metres / 50);
        assertTrue((RaceGame.goalScore * 40 >> 12) >= RaceGame.goalValue);
        assertTrue(RaceGame.raceWon);
        awaitRaceEnd(25);
        Midp.key(Midp.FIRE);
        mapToMainMenu();
    }

    @Test
    public void d_duelRunsTwoLapsAgainstOneRival() throws Exception {
        startCareerRace(0, 3, 0);
        assertEquals(3, RaceGame.gameMode);
        // lastLap 2 means three laps, finished when lap reaches 3.
        assertEquals(2, RaceGame.lastLap);
        // A single opponent distance means one rival car.
        assertEquals(1, Car.opponentDistances.length);
        drive();
        assertEquals(3, RaceGame.player.lap);
        assertTrue(RaceGame.rival.leaderGap() <= 0);
        assertEquals(0, RaceGame.playerRank);
        awaitRaceEnd(25);
        Midp.key(Midp.FIRE);
        mapToMainMenu();
    }

    @Test
    public void e_lockedLevelStageAndCarAreRefused() throws Exception {
        int coins = RaceGame.coins;
        Midp.mainMenuEntry(1, 19);
        assertTrue(Midp.await(() -> RaceGame.pendingMessages == 0));
        assertTrue(coins < RaceGame.stageInfo[2][0][2]);
        // LEFT presses that bring the cursor to level 2 from anywhere: from 0 one press wraps to
        // 2, from 1 two presses, from 2 none.
        Midp.keys(Midp.LEFT, (RaceGame.selections[0] + 1) % 3);
        assertEquals(2, RaceGame.selections[0]);
        Midp.key(Midp.FIRE);
        // A refused choice leaves the screen unchanged, so after half a second the state is still
        // the map.
        Thread.sleep(500);
        assertEquals(19, RaceGame.currentState);
        Midp.key(Midp.LEFT);
        Midp.key(Midp.FIRE);
        Midp.awaitState(20);
        Midp.keys(Midp.RIGHT, 3);
        assertTrue(coins < RaceGame.stageInfo[1][3][2]);
        Midp.key(Midp.FIRE);
        Thread.sleep(500);
        assertEquals(20, RaceGame.currentState);
        // Back to stage 0 of level 1 so the car screen can be reached.
        Midp.keys(Midp.LEFT, 3);
        Midp.key(Midp.FIRE);
        Midp.awaitState(21);
        Midp.keys(Midp.RIGHT, 4);
        assertEquals(4, RaceGame.selections[0]);
        assertTrue(coins < RaceGame.carParams[4][3]);
        Midp.key(Midp.FIRE);
        Thread.sleep(500);
        assertEquals(21, RaceGame.currentState);
        // RIGHT_SOFT backs out of car select to the stages and then to the map that mapToMainMenu
        // awaits.
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(20);
        Midp.key(Midp.RIGHT_SOFT);
        mapToMainMenu();
    }

    @Test
    public void f_aCrashOnARoadsideBlockRespawnsTheCarInTheMiddleOfTheRoad() throws Exception {
        startCareerRace(0, 0, 0);
        RaceGame game = GloftSTRC.canvas;
        game.keyPressed(Midp.FIRE);
        game.keyPressed(Midp.RIGHT);
        // Holding throttle and RIGHT drives off the road until the car crashes.
        assertTrue(Midp.await(() -> RaceGame.player.crashed));
        game.keyReleased(Midp.RIGHT);
        game.keyReleased(Midp.FIRE);
        assertEquals(1, RaceGame.crashCount);
        // The race (35) must resume directly from state 39 after the crash.
        assertTrue(Midp.await(() -> RaceGame.currentState == 35 && RaceGame.previousState == 39));
        assertFalse(RaceGame.player.crashed);
        assertEquals(0, RaceGame.player.trackX);
        // The test ends mid-race; g opens the pause menu from here.
        assertEquals(RaceGame.player.distance, RaceGame.respawnDistance);
    }

    @Test
    public void g_pauseMenuEntriesAndTheHelpInsideARace() throws Exception {
        // Pause rows used here: 1 restart, 2 sound, 3 units, 4 help (state 34), 5 main menu, 6
        // exit; state 32 is a confirmation answered with DOWN then FIRE.
        pauseRow(2);
        int sound = MathUtil.soundSetting;
        Midp.key(Midp.RIGHT);
        // The sound setting flips between 0 and 1.
        assertEquals(1 - sound, MathUtil.soundSetting);
        Midp.key(Midp.DOWN);
        boolean units = RaceGame.metricUnits;
        Midp.key(Midp.RIGHT);
        assertEquals(!units, RaceGame.metricUnits);
        Midp.key(Midp.DOWN);
        Midp.key(Midp.FIRE);
        Midp.awaitState(34);
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(31);
        // UP presses back to row 0, which resumes the race.
        Midp.keys(Midp.UP, RaceGame.selections[0]);
        Midp.key(Midp.FIRE);
        Midp.awaitState(35);
        pauseRow(1);
        Midp.key(Midp.FIRE);
        Midp.awaitState(32);
        Midp.key(Midp.DOWN);
        Midp.key(Midp.FIRE);
        throughIntro();
        // A restart puts the player back on lap 0.
        assertEquals(0, RaceGame.player.lap);
        pauseRow(5);
        Midp.key(Midp.FIRE);
        Midp.awaitState(32);
        Midp.key(Midp.DOWN);
        Midp.key(Midp.FIRE);
        Midp.awaitState(13);
    }

    @Test
    public void h_theRaceEndKeysWinOrLoseAndALostRaceOffersARetry() throws Exception {
        Midp.key(Midp.UP);
        Midp.key('1');
        Midp.key(Midp.RIGHT);
        Midp.key('9');
        // The keys sent on the main menu must have turned on the race-end keys: '#' loses and '*'
        // wins at once.
        assertTrue(RaceGame.raceEndKeys);
        startCareerRace(0, 0, 0);
        endRaceWithKey('#');
        // A loss ranks last and leads to the retry screen (33), where FIRE replays through the
        // intro.
        assertEquals(4, RaceGame.playerRank);
        assertFalse(RaceGame.raceWon);
        awaitRaceEnd(33);
        Midp.key(Midp.FIRE);
        throughIntro();
        endRaceWithKey('*');
        assertTrue(RaceGame.raceWon);
        awaitRaceEnd(25);
        Midp.key(Midp.FIRE);
        mapToMainMenu();
    }

    @Test
    public void i_quickRaceStoresNothing() throws Exception {
        Midp.mainMenuEntry(0, 38);
        // Main-menu entry 0 goes straight to the intro, without map, stage or car select.
        assertTrue(RaceGame.quickRace);
        // The chosen stage's best (level * 4 + stage) is cleared so a win would raise it if quick
        // races stored results; the clone is compared after the race.
        RaceGame.bestScores[RaceGame.choices[1] * 4 + RaceGame.choices[2]] = 0;
        int[] best = RaceGame.bestScores.clone();
        throughIntro();
        endRaceWithKey('*');
        awaitRaceEnd(25);
        assertTrue(java.util.Arrays.equals(best, RaceGame.bestScores));
        Midp.key(Midp.FIRE);
        // After a quick race, FIRE leads to the main menu, not the map.
        Midp.awaitState(13);
    }

    @Test
    public void j_theEndingFollowsTheResultsOnceEveryStageHasABest() throws Exception {
        // Every stage but level 0 stage 0 gets a best of at least 1, so winning that stage
        // completes all twelve.
        for (int i = 1; i < 12; i++) {
            RaceGame.bestScores[i] = Math.max(RaceGame.bestScores[i], 1);
        }
        RaceGame.bestScores[0] = 0;
        RaceGame.endingShown = false;
        startCareerRace(0, 0, 0);
        endRaceWithKey('*');
        awaitRaceEnd(25);
        Midp.key(Midp.FIRE);
        // With every best set, the results lead to the ending (23) instead of the map.
        Midp.awaitState(23);
        assertTrue(RaceGame.endingShown);
    }

    @Test
    public void z_exitFromThePauseMenuSavesAndEndsTheGame() throws Exception {
        Midp.awaitState(23);
        Thread.sleep(3000);
        Midp.key(Midp.FIRE);
        Midp.awaitState(24);
        Midp.key(Midp.FIRE);
        Midp.awaitState(6);
        // Screen 6 is left with FIRE before the main menu is used again.
        Midp.key(Midp.FIRE);
        Midp.mainMenuEntry(0, 38);
        throughIntro();
        // A best set just before exit must reach storage, where savedBest reads it back.
        RaceGame.bestScores[7] = 4321;
        pauseRow(6);
        Midp.key(Midp.FIRE);
        Midp.awaitState(32);
        Midp.key(Midp.DOWN);
        Midp.key(Midp.FIRE);
        // A negative state marks the game as ended.
        assertTrue(Midp.await(() -> RaceGame.currentState < 0));
        assertEquals(4321, MenuJobsTest.savedBest(7));
    }
}
