/*
 * Runs one thread that takes raw frames from input_queue, reads the codec header at offset 0,
 * decodes the JPEG after it and puts the bitmap on output_queue_bmdata. put blocks once 32 bitmaps
 * are waiting. A stalled consumer therefore stops decoding, the 64-frame input queue fills, and
 * the RTSP task's offer then drops frames.
 */
package com.dallaria.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dallaria.util.icodecHeader.ITXCodecHeader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns the video frames the RTSP task puts into {@link #input_queue} (codec header + JPEG payload, as received)
 * into {@link BitmapData} in {@link #output_queue_bmdata}, the queue VideoDrawer draws from.
 */
public class ITXDecoder implements Runnable {
	public BlockingQueue<byte[]> input_queue = new LinkedBlockingQueue<byte[]>(64);
	public BlockingQueue<BitmapData> output_queue_bmdata = new LinkedBlockingQueue<BitmapData>(32);

	private Thread thread;
	private volatile boolean running;
	private volatile boolean skipFrame;
	private volatile int currentViewCnt = 1;

	public void start() {
		running = true;
		thread = new Thread(this, "ITXDecoder");
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null)
			thread.interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				byte[] frame = input_queue.take();
				// Reset for each new frame, so a call to setSkipFrame drops only the frame being
				// decoded at that moment.
				skipFrame = false;
				ITXCodecHeader header = new ITXCodecHeader(frame, 0);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// a cell of a 9 or 16 grid is small: half the size is enough
				opt.inSampleSize = currentViewCnt >= 9 ? 2 : 1;
				// Decodes header.getLength() bytes starting right after the header.
				// decodeByteArray returns null for undecodable data, and the next check drops it.
				Bitmap bitmap = BitmapFactory.decodeByteArray(frame, ITXCodecHeader.HEADER_SIZE, header.getLength(), opt);
				// a frame taken before the queues were cleared is not passed on
				if (bitmap != null && !skipFrame)
					output_queue_bmdata.put(new BitmapData(header, bitmap, true));
			} catch (InterruptedException e) {
				// interruptDecoder(): drop the frame in hand and go on
			}
		}
	}

	public BlockingQueue<byte[]> getInput_queue() {
		return input_queue;
	}

	public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
		return output_queue_bmdata;
	}

	public void setCurrentViewCnt(int viewCnt) {
		currentViewCnt = viewCnt;
	}

	/** The frame being decoded now belongs to the stream before the last change: drop it. */
	public void setSkipFrame() {
		skipFrame = true;
	}

	/**
	 * Breaks a blocking take or put. run catches the interrupt and goes on with the next frame
	 * while running is still true.
	 */
	public void interruptDecoder() {
		if (thread != null)
			thread.interrupt();
	}
}
