/*
 * Plays the menu screens by key presses in one run of the MIDlet. The tests run in name order and
 * share its state: the sound answer, the main menu selection and the record store. Except for the
 * last, each test starts at the main menu (state 13) and goes back to it. The tests pause after
 * each key, so they depend on timing. z_ runs last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, played in one run of the MIDlet from its start to its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Midp.toMainMenu(1);
    }

    /**
     * Best scores are saved in record 1 of the store, four bytes each, big-endian. For example,
     * slot 1 is bytes 4 .. 7.
     */
    static int savedBest(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Rally", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return (record[slot * 4] & 255) << 24 | (record[slot * 4 + 1] & 255) << 16 | (record[slot * 4 + 2] & 255) << 8 | record[slot * 4 + 3] & 255;
    }

    @Test
    public void a_startAnswersTheSoundQuestionAndReachesTheMainMenu() {
        // toMainMenu(1) pressed DOWN once on the sound question, which chose on.
        assertEquals(1, MathUtil.soundSetting);
    }

    @Test
    public void b_mainMenuWraps() throws Exception {
        // UP from entry 0 wraps to the last of the seven entries, 6. DOWN wraps back to 0.
        Midp.key(Midp.UP);
        assertEquals(6, RaceGame.selections[0]);
        Midp.key(Midp.DOWN);
        assertEquals(0, RaceGame.selections[0]);
    }

    @Test
    public void c_optionsTurnSoundAndUnits() throws Exception {
        // On the options screen, RIGHT on the first row turns sound off and FIRE turns it on
        // again. LEFT on the next row flips the units.
        Midp.mainMenuEntry(3, 16);
        Midp.key(Midp.RIGHT);
        assertEquals(0, MathUtil.soundSetting);
        Midp.key(Midp.FIRE);
        assertEquals(1, MathUtil.soundSetting);
        boolean units = RaceGame.metricUnits;
        Midp.key(Midp.DOWN);
        Midp.key(Midp.LEFT);
        assertEquals(!units, RaceGame.metricUnits);
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(13);
    }

    @Test
    public void d_resetProgressAsksFirstAndClearsAndSaves() throws Exception {
        // The score is saved to the store first, so the test can show that only the confirmed
        // reset clears the saved copy.
        RaceGame.bestScores[1] = 300;
        RaceGame.persistState(true);
        Midp.mainMenuEntry(3, 16);
        Midp.keys(Midp.DOWN, 2);
        Midp.key(Midp.FIRE);
        Midp.awaitState(14);
        // The question's first answer goes back to options and keeps the score.
        Midp.key(Midp.FIRE);
        Midp.awaitState(16);
        assertEquals(300, RaceGame.bestScores[1]);
        Midp.keys(Midp.DOWN, 2);
        Midp.key(Midp.FIRE);
        Midp.awaitState(14);
        Midp.key(Midp.DOWN);
        Midp.key(Midp.FIRE);
        Midp.awaitState(16);
        assertEquals(0, RaceGame.bestScores[1]);
        assertEquals(0, RaceGame.coins);
        assertEquals(0, savedBest(1));
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(13);
    }

    @Test
    public void e_helpPagesTurnWithLeftAndRightAndStopAtTheEnds() throws Exception {
        // LEFT on the first help page stays there. Pressing RIGHT helpPageIds.length times from
        // page 1 stops at the last page.
        Midp.mainMenuEntry(4, 17);
        Midp.key(Midp.LEFT);
        assertEquals(0, RaceGame.selections[0]);
        Midp.key(Midp.RIGHT);
        assertEquals(1, RaceGame.selections[0]);
        Midp.keys(Midp.RIGHT, RaceGame.helpPageIds.length);
        assertEquals(RaceGame.helpPageIds.length - 1, RaceGame.selections[0]);
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(13);
    }

    @Test
    public void f_creditsScrollAndGoBack() throws Exception {
        Midp.mainMenuEntry(5, 18);
        // Credits advance without keys, so the test waits until they have moved by more than two
        // lines.
        int line = RaceGame.creditsTextId;
        assertTrue(Midp.await(() -> RaceGame.creditsTextId > line + 2));
        Midp.key(Midp.RIGHT_SOFT);
        Midp.awaitState(13);
    }

    @Test
    public void g_portalEntryOpensTheStandInScreenAndComesBack() throws Exception {
        Midp.mainMenuEntry(2, 6);
        Midp.key(Midp.FIRE);
        Midp.awaitState(13);
        assertFalse(RaceGame.portalUnvisited);
    }

    @Test
    public void h_hidingTheMidletPausesAndShowingResumes() throws Exception {
        // While the MIDlet is hidden, frameCount must not change for 400 ms. Once it is shown
        // again, frames must run again.
        GloftSTRC.canvas.hideNotify();
        assertTrue(RaceGame.paused);
        int frames = RaceGame.frameCount;
        Thread.sleep(400);
        assertEquals(frames, RaceGame.frameCount);
        GloftSTRC.canvas.showNotify();
        assertFalse(RaceGame.paused);
        assertTrue(Midp.await(() -> RaceGame.frameCount > frames));
    }

    @Test
    public void i_theTwoKeySequencesToggleTheirCheats() throws Exception {
        boolean coinsCheat = RaceGame.coinsCheat;
        boolean raceEndKeys = RaceGame.raceEndKeys;
        // UP, '1', RIGHT, DOWN toggles coinsCheat and sets coins to 9999. Ending the sequence with
        // '9' instead toggles raceEndKeys. The first sequence, entered again, turns coinsCheat
        // back.
        Midp.key(Midp.UP);
        Midp.key('1');
        Midp.key(Midp.RIGHT);
        Midp.key(Midp.DOWN);
        assertEquals(!coinsCheat, RaceGame.coinsCheat);
        assertEquals(9999, RaceGame.coins);
        Midp.key(Midp.UP);
        Midp.key('1');
        Midp.key(Midp.RIGHT);
        Midp.key('9');
        assertEquals(!raceEndKeys, RaceGame.raceEndKeys);
        Midp.key(Midp.UP);
        Midp.key('1');
        Midp.key(Midp.RIGHT);
        Midp.key(Midp.DOWN);
        assertEquals(coinsCheat, RaceGame.coinsCheat);
    }

    @Test
    public void j_progressIsSavedAndReadBack() {
        // persistState(true) writes the store and persistState(false) reads it back, so the 77
        // returns after it was cleared in memory.
        RaceGame.bestScores[5] = 77;
        RaceGame.persistState(true);
        RaceGame.bestScores[5] = 0;
        RaceGame.persistState(false);
        assertEquals(77, RaceGame.bestScores[5]);
    }

    @Test
    public void z_exitAsksThenSavesAndEnds() throws Exception {
        // The score is set only in memory. Saving it to the store must come from the exit itself.
        // DOWN picks the answer that exits, and a negative state marks the end.
        RaceGame.bestScores[6] = 55;
        Midp.mainMenuEntry(6, 14);
        Midp.key(Midp.DOWN);
        Midp.key(Midp.FIRE);
        assertTrue(Midp.await(() -> RaceGame.currentState < 0));
        assertEquals(55, savedBest(6));
    }
}
