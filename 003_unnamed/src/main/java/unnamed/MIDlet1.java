/*
 * Holds the app's shared singletons in static fields and runs the MIDlet lifecycle. The first
 * startApp builds AppUi, may initialise ByteSearch storage, and shows a new ReaderCanvas. A later
 * startApp after pauseApp only clears the paused flag, keeping the existing canvas. quit tears
 * down through destroyApp, then notifies the platform.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import storage.ByteSearch;

public class MIDlet1 extends MIDlet {
    public static MIDlet1 instance;
    public static ReaderCanvas canvas;
    public static CharTables decoder;
    public static AppUi appUi;
    public static boolean lowMemory;
    private boolean paused = false;

    public MIDlet1() {
        instance = this;
    }

    public final void startApp() {
        // A resume after pause reuses everything built on the first start.
        if (paused) {
            paused = false;
        } else {
            System.gc();
            AppUi.setLight(true);
            appUi = new AppUi();
            AppUi.collectGarbageIfLow();
            if (AppUi.hasStorage) {
                // lowMemory records the result ByteSearch.init returns, and is only set when
                // storage is present.
                lowMemory = ByteSearch.instance.init(true);
                System.gc();
            }

            canvas = new ReaderCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void pauseApp() {
        paused = true;
        // Pausing resets the canvas's timers.
        canvas.resetTimers();
    }

    public final void destroyApp(boolean force) {
        canvas.shutdown();
        Display.getDisplay(this).setCurrent(null);
        canvas = null;
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
