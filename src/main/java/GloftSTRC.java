/*
 * MIDlet entry point that starts the game once, keeping the display, canvas and worker in static
 * fields so that later startApp calls only show the canvas again. Pausing sets flags on RaceGame,
 * and destroying persists state before exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSTRC extends MIDlet
{
    static GloftSTRC instance;
    static RaceGame canvas;
    static Worker worker;
    static Display display;
    
    static {
        GloftSTRC.worker = null;
        GloftSTRC.canvas = null;
        GloftSTRC.display = null;
    }
    
    public GloftSTRC() {
        GloftSTRC.instance = this;
    }
    
    public final void startApp() {
        if (GloftSTRC.display == null) {
            GloftSTRC.display = Display.getDisplay(this);
        }
        // A null canvas means this is the first start, so the canvas and worker threads are
        // created exactly once.
        if (GloftSTRC.canvas == null) {
            GloftSTRC.canvas = new RaceGame();
            GloftSTRC.display.setCurrent(GloftSTRC.canvas);
            new Thread(GloftSTRC.canvas).start();
            GloftSTRC.worker = new Worker();
            new Thread(GloftSTRC.worker).start();
        }
        else {
            // Resuming: show the existing canvas again
            GloftSTRC.display.setCurrent(GloftSTRC.canvas);
        }
    }
    
    public final void pauseApp() {
        // Only sets flags; no thread is stopped here.
        RaceGame.paused = true;
        RaceGame.needsSetup = true;
    }
    
    public final void destroyApp(final boolean b) {
        // Saving and exit are skipped when startApp never created the canvas.
        if (GloftSTRC.canvas != null) {
            RaceGame.persistState(true);
            RaceGame.exitGame();
        }
        this.notifyDestroyed();
    }
}
