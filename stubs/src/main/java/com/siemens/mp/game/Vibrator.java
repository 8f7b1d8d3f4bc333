// Stand-in for the Siemens game API class com.siemens.mp.game.Vibrator (vendor API, not
// available). The host has no vibrator: it beeps, and the last duration asked for (milliseconds)
// is kept in the system property com.siemens.mp.game.Vibrator.
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.setProperty("com.siemens.mp.game.Vibrator", String.valueOf(duration));
		try {
			java.awt.Toolkit.getDefaultToolkit().beep();
		} catch (Throwable t) {
			// headless host
		}
	}
}
