import org.microemu.app.Headless;

/** Starts the MIDlet once per test run on MicroEmulator's headless device, as its Headless host does. */
final class Midp {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftSTRC"});
            started = true;
        }
    }

    /** Waits up to ten seconds for a condition that the game's thread makes true. */
    static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }
}
