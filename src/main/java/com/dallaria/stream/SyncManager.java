/*
 * Paces decoded frames against the wall clock through the one shared instance that getSyncManager
 * returns. The first frame, or the first after any of the three flags is set, records a base pair
 * of stream and wall time and is let through at once. Each later frame's due time is counted from
 * that base. Every method locks the instance, so a decoder thread and the code setting the flags
 * can call in any order.
 */
package com.dallaria.stream;

import com.dallaria.util.icodecHeader.ITXCodecHeader;
import com.dorvero.bigbrother.common.ITX;

/**
 * Paces decoded frames by their header time: the first frame after a (re)start fixes the link between stream
 * time and wall time; every later frame is due when as much wall time has passed as stream time (divided by the
 * playback speed, in either direction).
 */
public class SyncManager {
	private static SyncManager instance;

	private boolean isFirstFrame = true;
	private boolean outputQueueclearFlag = false;
	private boolean inputQueueclearFlag = false;
	private long baseStreamMs;
	private long baseWallMs;
	private long lastFrameTimeStamp;

	public static synchronized SyncManager getSyncManager() {
		if (instance == null)
			instance = new SyncManager();
		return instance;
	}

	/**
	 * @return ms to wait before the frame is shown; 1..2999 means show it, 0 or less means it is late, above 5000
	 *         means the stream jumped
	 */
	public synchronized int getDelayTime(ITXCodecHeader h, int viewCnt, boolean iframeOnly) {
		// Stream time in ms is seconds times 1000 plus the sub-second byte times 5. The byte is
		// masked because 199 does not fit a signed byte. For example, 100 s and sub-second 40 give
		// 100200.
		long ts = h.getTimeStamp() * 1000L + (h.getSubSec() & 0xff) * 5L;
		long now = System.currentTimeMillis();
		if (isFirstFrame || outputQueueclearFlag || inputQueueclearFlag) {
			isFirstFrame = outputQueueclearFlag = inputQueueclearFlag = false;
			baseStreamMs = ts;
			baseWallMs = now;
			lastFrameTimeStamp = ts;
			return 1;
		}
		// A speed below 1 counts as 1. Example: base stream 100000, frame 108000 and speed 4 give
		// due = base wall time + 2000 ms. abs lets reverse playback, where stream time falls, pace
		// the same way.
		int speed = Math.max(1, ITX.speed);
		long due = baseWallMs + Math.abs(ts - baseStreamMs) / speed;
		long delay = due - now;
		// frames of several channels share a time, and sparse (grid or I-frame-only) streams come in bursts: a
		// frame that is a little late is still shown at once
		long late = (viewCnt > 1 || iframeOnly) ? 1000 : 300;
		// With one channel at full frame rate, a frame 200 ms late becomes 1 and is shown, but one
		// 500 ms late stays negative.
		if (delay <= 0 && delay > -late)
			delay = 1;
		if (delay > 0 && delay < 3000)
			lastFrameTimeStamp = ts;
		// Saturates instead of wrapping when a far-off frame gives a delay beyond int.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, delay));
	}

	public synchronized void setIsFirstFrame(boolean isFirstFrame) {
		this.isFirstFrame = isFirstFrame;
	}

	public synchronized void setOutputQueueclearFlag(boolean flag) {
		outputQueueclearFlag = flag;
	}

	public synchronized void setInputQueueclearFlag(boolean flag) {
		inputQueueclearFlag = flag;
	}

	/** ms since 1970 of the last frame let through. */
	public synchronized long getLastFrameTimeStamp() {
		return lastFrameTimeStamp;
	}
}
