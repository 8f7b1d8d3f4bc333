// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound: a tone of a frequency and duration,
// played through the MIDP 2.0 tone generator.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound {

	private int note;
	private int duration;

	public Sound(int freq, long duration) {
		// MIDI note of the frequency, 440 Hz being note 69
		note = 69 + (int) Math.round(12 * Math.log(freq / 440.0) / Math.log(2));
		this.duration = (int) duration;
	}

	public void play(int loop) {
		// loop 0 plays once, not endlessly as on Nokia.
		for (int i = 0; i < Math.max(loop, 1); i++) {
			try {
				Manager.playTone(note, duration, 100);
			} catch (Exception e) {
				return;
			}
		}
	}

	public void release() {
		duration = 0;
	}
}
