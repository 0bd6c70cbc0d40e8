/*
 * Runs the RTSP client ITXRTSPTask against a local RtspServer, with the real decoder, audio player
 * and a VideoPlayView drawing into TestHolder, so drawn frames can be read back. setUp sets ITX
 * statics, starts server, decoder and task, and waits for the ready callback; each test then
 * switches modes and polls the drawer or holder with await. tearDown stops everything and resets
 * several ITX statics.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import com.dallaria.decoder.BitmapData;
import com.dallaria.decoder.ITXAudioPlayer;
import com.dallaria.decoder.ITXDecoder;
import com.dallaria.stream.ITXRTSPTask.CannotTransitStateException;
import com.dallaria.utils.MySimpleTimeZone;
import com.dallaria.utils.MyTimeZoneManager;
import com.dallaria.videoview.VideoDrawer;
import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.dvr.Recording;
import standin.dvr.RtspServer;

/** The stream stack as the player screens drive it, against the stand-in DVR's stream. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamTest {
	/**
	 * Epoch seconds one hour before class load; the recording starts here, so START + 600 lies ten
	 * minutes into it.
	 */
	private static final long START = System.currentTimeMillis() / 1000 - 3600;

	private RtspServer server;
	private ITXDecoder decoder;
	private ITXAudioPlayer audio;
	private VideoPlayView view;
	private ITXRTSPTask task;
	/**
	 * ready opens when the task reports it is ready; eof when it reports the end of the stream.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	private final CountDownLatch eof = new CountDownLatch(1);
	private final TestHolder holder = new TestHolder(320, 240);

	/** What the base screen does for the task. */
	private final ITXRTSPTask.RtspTaskListener listener = new ITXRTSPTask.RtspTaskListener() {
		public void onRtspTaskReady() {
			ready.countDown();
		}

		public void onRtspTaskFirstFrameReceived(int what, Object obj) {
		}

		public void onRtspTaskEOFreceived(String msg) {
			eof.countDown();
		}

		// Empties the decoder's input and output queues and the audio queue and marks the next
		// frame as first, so frames from the previous stream are not drawn after a mode change.
		public void clearQueueAfterStream() {
			decoder.input_queue.clear();
			decoder.output_queue_bmdata.clear();
			SyncManager.getSyncManager().setIsFirstFrame(true);
			audio.clearAudioQueue();
		}

		public void onRtspTaskDisconnected(String msg) {
		}
	};

	@Before
	public void setUp() throws Exception {
		// These are process-wide statics the stream classes read, so they are set before anything
		// starts.
		ITX.infoDVRChannel = 4;
		ITX.loginGroup = "2";
		ITX.speed = 1;
		ITX.maxFrame = 3;
		ITX.isIframeOnly = false;
		ITX.mytzman = new MyTimeZoneManager(new MySimpleTimeZone(0, "GMT"));
		ITX.sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		server = new RtspServer(0, 4, Collections.singletonMap("admin", "1234"), new Recording(START));
		server.start();
		decoder = new ITXDecoder();
		decoder.start();
		audio = new ITXAudioPlayer();
		view = new VideoPlayView(RuntimeEnvironment.getApplication());
		view.setHandler(new Handler(Looper.getMainLooper()));
		view.setQueue(decoder.getOutput_queue_bmdata());
		// The view gets its surface size before the task starts, so the first frames already have
		// somewhere to draw; no ready signal within 5 s fails the test.
		view.surfaceChanged(holder, 0, holder.picture.getWidth(), holder.picture.getHeight());
		task = new ITXRTSPTask("127.0.0.1", server.getPort(), "admin", "1234", decoder, audio, listener);
		task.start();
		assertTrue(ready.await(5, TimeUnit.SECONDS));
	}

	@After
	public void tearDown() {
		// The task stops first so no frame reaches a destroyed surface or a stopped decoder.
		task.teardown();
		view.surfaceDestroyed(holder);
		decoder.stop();
		audio.release();
		server.stop();
		ITX.infoDVRChannel = ITX.MAX_CHANNEL;
		ITX.mytzman = null;
		ITX.sf = null;
		ITX.play_mode = 1;
		ITX.current_view_cnt = 4;
		ITX.current_view_channel = 1;
		ITX.maxFrame = 0;
	}

	@Test
	public void playbackFromATimeBackwardAndPause() throws Exception {
		ITX.play_mode = 2;
		ITX.current_view_cnt = 1;
		ITX.current_view_channel = 1;
		task.setChMask(1);
		// Single-view playback of channel 1 from START + 600; the first drawn frame's timestamp
		// must lie within 3 s after that point.
		long from = START + 600;
		task.playback((int) from, 0, 1, 1);
		VideoDrawer drawer = view.getDrawer();
		await(() -> drawer.getBmdataBuf()[0] != null);
		long first = drawer.getBmdataBuf()[0].getItxHeader().getTimeStamp();
		assertTrue(first >= from && first <= from + 3);

		// This call, with 0 first and from second, must run backward: timestamps drop below from -
		// 1 and isForward is false.
		task.playback(0, (int) from, 0, 1);
		await(() -> drawer.getBmdataBuf()[0].getItxHeader().getTimeStamp() < from - 1);
		assertTrue(!task.isForward());

		// After pause, the frame held at 800 ms must still be the same object 1.2 s later, and the
		// speed reads 0.
		task.pause();
		Thread.sleep(800);
		BitmapData paused = drawer.getBmdataBuf()[0];
		Thread.sleep(1200);
		assertTrue(paused == drawer.getBmdataBuf()[0]);
		assertEquals(0, task.getSpeed());

		// backward past the start of the recording: the end is reported
		task.playback(0, (int) START + 1, 0, 1);
		assertTrue(eof.await(5, TimeUnit.SECONDS));
	}

	/** Live with the frame-rate overlay on a DVR whose daylight saving is ahead (DST display off): picture and standard time. */
	@Test
	public void liveWithTheFrameRateShowsThePictureAtStandardTime() throws Exception {
		// DST runs from two to four months after the current month, so now is outside it and the
		// overlay must show plain GMT; % 12 wraps, e.g. November (10) gives January (0) to March
		// (2).
		int month = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MONTH);
		ITX.mytzman = new MyTimeZoneManager(new MySimpleTimeZone(0, "GMT", (month + 2) % 12, 1, 0, 0,
				(month + 4) % 12, 1, 0, 0, 3600000));
		ITX.infoDst = 0;
		Date[] shown = new Date[1];
		// Overriding the three-argument format captures each Date the overlay formats while still
		// producing the normal text.
		ITX.sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss") {
			public StringBuffer format(Date d, StringBuffer b, FieldPosition p) {
				shown[0] = d;
				return super.format(d, b, p);
			}
		};
		ITX.current_view_cnt = 1;
		view.getDrawer().setbFpsDraw(true);
		task.setChMask(1);
		task.live();
		await(() -> shown[0] != null);
		Thread.sleep(300);
		// The centre pixel of the 320x240 holder must have channel 1's colour (index 0), and the
		// overlay time must be within a minute of now.
		assertColour(0, holder.shown().getPixel(160, 120));
		assertTrue(shown[0].toString(), Math.abs(shown[0].getTime() - System.currentTimeMillis()) < 60000);
	}

	/**
	 * Each call the current state forbids throws CannotTransitStateException: play before any
	 * mode, pause in live, rev while playing forward.
	 */
	@Test
	public void callsTheStateDoesNotAllowThrow() throws Exception {
		try {
			task.play();
			fail("play before live or playback");
		} catch (CannotTransitStateException expected) {
		}
		task.live();
		try {
			task.pause();
			fail("pause in live");
		} catch (CannotTransitStateException expected) {
		}
		task.playback((int) START + 60, 0, 1, 1);
		try {
			task.rev(START + 60);
			fail("faster backward while playing forward");
		} catch (CannotTransitStateException expected) {
		}
	}

	/** A second of 16-bit samples is channel 3's tone: 500 Hz (1000 zero crossings in 8000 samples), at its loudness. */
	public static void assertTone500Hz(byte[] b) {
		// b must hold at least 16000 bytes, or the loop throws ArrayIndexOutOfBoundsException.
		int n = 8000, crossings = 0, peak = 0;
		short prev = 0;
		for (int i = 0; i < n; i++) {
			// Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign, so
			// bytes 0x00, 0x80 give -32768.
			short s = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			// A crossing is a sign change with zero counted as positive; the test allows 950 to
			// 1050 of them.
			if (i > 0 && (s >= 0) != (prev >= 0))
				crossings++;
			peak = Math.max(peak, Math.abs(s));
			prev = s;
		}
		assertTrue("crossings " + crossings, crossings > 950 && crossings < 1050);
		assertTrue("peak " + peak, peak > 7000 && peak < 9000);
	}

	public static void assertColour(int ch, int pixel) {
		// The expected colour is hue ch/16 at 0.9 saturation and brightness; the loop compares the
		// blue, green and red bytes (shifts 0, 8, 16) within 16 each and ignores alpha.
		int want = java.awt.Color.getHSBColor(ch / 16f, 0.9f, 0.9f).getRGB();
		for (int shift = 0; shift <= 16; shift += 8) {
			int d = Math.abs(((pixel >> shift) & 0xff) - ((want >> shift) & 0xff));
			assertTrue(String.format("channel %d: %08x, not %08x", ch + 1, pixel, want), d <= 16);
		}
	}

	/**
	 * Polls every 20 ms and fails after 10 s; the condition runs on the test thread while frames
	 * arrive from others.
	 */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** A surface whose last posted picture can be read back, without a new bitmap a frame (they are freed only by GC). */
	public static class TestHolder implements SurfaceHolder {
		final Bitmap picture;
		private final Bitmap posted;
		private final Canvas canvas;
		private final int[] pixels;
		private boolean any;

		public TestHolder(int w, int h) {
			picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			posted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(picture);
			pixels = new int[w * h];
		}

		/** A copy of the last posted picture, or null. */
		public synchronized Bitmap shown() {
			// any stays false until the first post, hence null before any frame.
			return any ? posted.copy(Bitmap.Config.ARGB_8888, false) : null;
		}

		public Canvas lockCanvas() {
			return canvas;
		}

		public Canvas lockCanvas(Rect dirty) {
			return canvas;
		}

		public synchronized void unlockCanvasAndPost(Canvas c) {
			int w = picture.getWidth(), h = picture.getHeight();
			picture.getPixels(pixels, 0, w, 0, 0, w, h);
			posted.setPixels(pixels, 0, w, 0, 0, w, h);
			any = true;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			// The frame is the bitmap's own size, 320x240 in these tests.
			return new Rect(0, 0, picture.getWidth(), picture.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
