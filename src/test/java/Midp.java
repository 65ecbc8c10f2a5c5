import org.microemu.app.Headless;

/** Sets up MicroEmulator's headless device once per test run, the way its Headless host does. */
final class Midp {
    private static boolean started;

    static synchronized void device() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory"});
            started = true;
        }
    }
}
