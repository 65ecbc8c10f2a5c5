/*
 * Starts the MIDlet once on the headless device and checks that the canvas is shown and its frame
 * loop has run.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftSTRCTest {
    @Test
    public void theMidletShowsRaceGameAndItsLoopRuns() throws Exception {
        Midp.start();
        assertTrue(Midp.await(() -> GloftSTRC.canvas != null && RaceGame.frameCount > 0));
        assertSame(GloftSTRC.canvas, GloftSTRC.display.getCurrent());
    }
}
