/*
 * Stand-in for the worker thread that GloftSTRC starts beside the canvas. It belongs to the outside
 * portal module; nothing in the game hands it work, so its run has nothing to do.
 */
final class Worker implements Runnable {

    public void run() {
    }
}
