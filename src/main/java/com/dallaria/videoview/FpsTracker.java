/*
 * Counts calls per window of at least one second and keeps the rate of the last closed window.
 */
package com.dallaria.videoview;

/** Frames a second of one channel, over the last second. */
public class FpsTracker {
	private long windowStart = System.currentTimeMillis();
	private int count = 0;
	private float fps = 0;

	public void touchFps() {
		long now = System.currentTimeMillis();
		count++;
		if (now - windowStart >= 1000) {
			// Sixteen calls closing a window after 1250 ms give 12.8. Until the first window
			// closes, the rate is 0.
			fps = count * 1000f / (now - windowStart);
			count = 0;
			windowStart = now;
		}
	}

	public float getFps() {
		return fps;
	}
}
