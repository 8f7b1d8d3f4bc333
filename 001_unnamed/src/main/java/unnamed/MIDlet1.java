/*
 * Application entry point. The first startApp creates the UiHelper and ReaderCanvas and shows the
 * canvas, while a later call after pauseApp only clears the paused flag.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
	
	public static MIDlet1 instance;
	public static ReaderCanvas canvas;
	
	public static TextCodec decoder;
	public static UiHelper uiHelper;
	
	private boolean paused = false;
	
	public MIDlet1() {
		instance = this;
	}
	
	public final void startApp() {
		
		if (paused) {
			paused = false;
			return;				// resuming after pauseApp
		}
		
		System.gc();				// init phase memory advise
		UiHelper.setBacklight(true);
		
		uiHelper = new UiHelper();
			
		UiHelper.gcIfLowMemory();
		
		canvas = new ReaderCanvas();
		
		Display.getDisplay(this).setCurrent(canvas);
		
	}
	
	public final void pauseApp() {
		paused = true;
		
		canvas.stopAutoScroll();
	}
	
	public final void destroyApp(boolean unconditional) {
		
		canvas.destroy();
		
		Display.getDisplay(this).setCurrent(null);
		canvas = null;
	}	
	
	/**
	 * Tears down the canvas, tells the platform the app is finished, and then clears the static
	 * instance.
	 */
	public static final void quit() {
		MIDlet1.instance.destroyApp(true);
		MIDlet1.instance.notifyDestroyed();
		MIDlet1.instance = null;
	}
}
