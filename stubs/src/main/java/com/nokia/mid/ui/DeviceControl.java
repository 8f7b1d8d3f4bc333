// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl: keeps the backlight level that was asked for.
package com.nokia.mid.ui;

public class DeviceControl {

	private static int[] lights = new int[1];

	public static void setLights(int num, int level) {
		if (level < 0 || level > 100) {
			throw new IllegalArgumentException();
		}
		if (num >= 0 && num < lights.length) {
			lights[num] = level;
		}
	}
}
