/*
 * Stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound),
 * a device that no registry serves: it keeps the clip it was given and
 * whether it plays, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

	private byte[] clip;
	private boolean playing;

	public Sound(int frequency, long duration) {
	}

	public void init(byte[] data, int type) {
		clip = data;
	}

	public void play(int loop) {
		playing = clip != null;
	}

	public void stop() {
		playing = false;
	}
}
