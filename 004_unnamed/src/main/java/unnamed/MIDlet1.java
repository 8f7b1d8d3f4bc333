/*
 * Entry point that builds the shared resources and the book canvas on first start and keeps them
 * in static fields for the rest of the program. A resume after pauseApp only clears the paused
 * flag. exit tears down the canvas and then notifies the platform.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import storage.ByteSearch;

public class MIDlet1 extends MIDlet {
  public static MIDlet1 instance;
  public static BookCanvas canvas;
  public static CharTables charTables;
  public static Resources resources;
  public static boolean storageReady;
  private boolean paused = false;

  public MIDlet1() {
    instance = this;
  }

  public final void startApp() {
    if (paused == true)
      paused = false;
    else {
      System.gc();
      Resources.setLight(true);
      resources = new Resources();
      Resources.collectGarbageIfLow();
      // The storage index is set up before the canvas is created.
      if (Resources.hasStorage) {
        // storageReady keeps the result of initialising ByteSearch.
        storageReady = ByteSearch.instance.init(true);
        System.gc();
      }

      canvas = new BookCanvas();
      Display.getDisplay(this).setCurrent(canvas);

    }
  }

  public final void pauseApp() {
    paused = true;
    canvas.resetTimer();
  }

  public final void destroyApp(boolean flag) {
    canvas.shutdown();
    Display.getDisplay(this).setCurrent(null);
    canvas = null;
  }

  public static final void exit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
