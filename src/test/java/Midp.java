import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.microemu.app.Headless;

/** Runs the MIDlet on MicroEmulator's headless device, as its Headless host does, and plays it with keys. */
final class Midp {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftSTRC"});
            started = true;
        }
    }

    /** Waits up to twenty seconds for a condition that the game's thread makes true. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }

    static void awaitState(int state) throws Exception {
        assertTrue("state " + state + ", at " + RaceGame.currentState, await(() -> RaceGame.currentState == state));
    }

    /** Presses and releases a key, leaving the game time to act on it. */
    static void key(int code) throws Exception {
        GloftSTRC.canvas.keyPressed(code);
        Thread.sleep(150);
        GloftSTRC.canvas.keyReleased(code);
        Thread.sleep(300);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Opens entry index of the main menu (wrapping over its seven entries) and waits for state. */
    static void mainMenuEntry(int index, int state) throws Exception {
        awaitState(13);
        keys(DOWN, (index - RaceGame.selections[0] + 7) % 7);
        key(FIRE);
        awaitState(state);
    }

    /** From the start: answers the sound question (0 off, 1 on) and leaves the title for the main menu. */
    static void toMainMenu(int sound) throws Exception {
        start();
        awaitState(11);
        keys(DOWN, sound);
        key(FIRE);
        awaitState(12);
        key(FIRE);
        awaitState(13);
    }
}
