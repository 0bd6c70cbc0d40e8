/*
 * Ties a SurfaceView's lifecycle to the VideoDrawer. surfaceChanged starts a drawer on the surface
 * and records its size in ITX.newWidth/newHeight. A new size, or a drawer that has stopped, makes
 * it retire that drawer and start a replacement. The handler and queue are remembered so that each
 * replacement drawer gets them.
 */
package com.dallaria.videoview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dallaria.decoder.BitmapData;
import com.dorvero.bigbrother.common.ITX;

import java.util.concurrent.BlockingQueue;

/**
 * The video surface (layout id itxsurfaceview). It owns the VideoDrawer: hands it the surface and its size
 * (ITX.newWidth/newHeight), starts it when the surface has a size and stops it when the surface goes. A drawer's
 * thread runs once, so a new surface or size gets a new drawer with the same handler and queue.
 */
public class VideoPlayView extends SurfaceView implements SurfaceHolder.Callback {
	private VideoDrawer drawer;
	private boolean started = false;
	private Handler handler;
	private BlockingQueue<BitmapData> queue;

	public VideoPlayView(Context context) {
		this(context, null);
	}

	public VideoPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawer = new VideoDrawer(context);
		getHolder().addCallback(this);
	}

	public VideoDrawer getDrawer() {
		return drawer;
	}

	/** The handler the drawer tells (first frame drawn, zoom changed). */
	public void setHandler(Handler handler) {
		this.handler = handler;
		drawer.setHandler(handler);
	}

	/** The decoder's output the drawer draws from. */
	public void setQueue(BlockingQueue<BitmapData> queue) {
		this.queue = queue;
		drawer.setQueue(queue);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (started) {
			// The same size with a drawer still running means nothing changed, so the current
			// drawer keeps going.
			if (width == ITX.newWidth && height == ITX.newHeight && drawer.isRunning())
				return;
			stopDrawer();
		}
		ITX.newWidth = width;
		ITX.newHeight = height;
		drawer.setDisplay(holder);
		drawer.startDraw();
		started = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopDrawer();
	}

	private void stopDrawer() {
		if (!started)
			return;
		// The old drawer is told to stop and is dropped. Its progress bar flag moves to the new
		// one, so a bar that was shown stays shown.
		drawer.setRunning(false);
		boolean progress = drawer.progressbarIsShown;
		drawer = new VideoDrawer(getContext());
		drawer.progressbarIsShown = progress;
		drawer.setHandler(handler);
		drawer.setQueue(queue);
		// Cleared so that a second stop, such as a destroy after a size change, does nothing.
		started = false;
	}
}
