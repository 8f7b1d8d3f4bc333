// Stand-in for the Siemens game API class com.siemens.mp.game.Light (vendor API, not available).
// The host has no backlight: the state is kept in the system property com.siemens.mp.game.Light
// ("on" / "off").
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.setProperty("com.siemens.mp.game.Light", "on");
	}

	public static void setLightOff() {
		System.setProperty("com.siemens.mp.game.Light", "off");
	}
}
