/*
 * Opens PlaybackActivity with the extras the timeline search passes (conn, selTime in ms, chId,
 * back, message, IsSequrinet) and attaches the 320x240 Screen. The drawer's BitmapData buffers are
 * read to follow the recording's timestamps. rate measures speed by comparing picture time with
 * wall time, and assertBadge compares the status and speed badges' drawables. tearDown leaves the
 * screen before closing DvrScreens.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.colour;
import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dallaria.decoder.BitmapData;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Playback as the timeline search opens it, against the stand-in DVR's recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	private DvrScreens dvr;
	private ActivityController<PlaybackActivity> c;
	/**
	 * The drawer's buffer array, read by time and ms; the first test waits on element 1 for
	 * channel 2.
	 */
	private BitmapData[] shown;

	@After
	public void tearDown() {
		if (c != null)
			DvrScreens.leave(c);
		dvr.close();
	}

	/** Pause, backward, forward and faster change the pictures' direction and speed, with the badge. */
	@Test
	public void transportButtonsChangeDirectionAndSpeed() throws Exception {
		dvr = new DvrScreens();
		// Three hours before now, in seconds; it is passed as selTime in milliseconds.
		long from = System.currentTimeMillis() / 1000 - 3 * 3600;
		Intent intent = new Intent().putExtra("conn", dvr.conn("admin")).putExtra("selTime", from * 1000)
				.putExtra("chId", 2).putExtra("back", 1).putExtra("message", 0).putExtra("IsSequrinet", false);
		c = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		PlaybackActivity a = c.get();
		DvrScreens.surface(a);
		shown = a.mVideoView.getDrawer().getBmdataBuf();
		idleUntil("channel 2 from the chosen time", () -> shown[1] != null && !a.progressbar.isShown());
		// The first picture must lie within 5 s after the chosen time.
		assertTrue(time() >= from && time() < from + 5);
		assertEquals(1, rate(a, 1), 0.5);
		assertBadge(a, R.drawable.playback_speed_play_forward, 0);

		a.findViewById(R.id.playback_pause).performClick();
		assertBadge(a, R.drawable.playback_speed_pause, 0);
		// While paused, picture time must barely move: a rate of 0 ± 0.3.
		assertEquals(0, rate(a, 0), 0.3);

		a.findViewById(R.id.playback_play_backward).performClick();
		assertBadge(a, R.drawable.playback_speed_play_backward, 0);
		assertEquals(-1, rate(a, -1), 0.5);
		a.findViewById(R.id.playback_faster_backward).performClick();
		assertBadge(a, R.drawable.playback_speed_faster_backward, R.drawable.playback_speed_x2);
		// One faster-backward step must play backward at more than 1.4 times normal speed.
		assertTrue("faster backward", rate(a, -1) < -1.4);

		a.findViewById(R.id.playback_play_forward).performClick();
		assertBadge(a, R.drawable.playback_speed_play_forward, 0);
		assertEquals(1, rate(a, 1), 0.5);
		a.findViewById(R.id.playback_faster_forward).performClick();
		// Two faster steps give the x4 badge and a measured rate above 2.
		a.findViewById(R.id.playback_faster_forward).performClick();
		assertBadge(a, R.drawable.playback_speed_faster_forward, R.drawable.playback_speed_x4);
		assertTrue("faster forward", rate(a, 1) > 2);
	}

	/**
	 * CH3 of a 4-channel DVR, direct: its 4-grid shows channels 3 and 4, the cells past the last channel stay
	 * empty, and no relay warning. Back returns to the timeline search (which reloads on RESULT_OK); Live View opens the live view.
	 */
	@Test
	public void backReturnsToTheSearchAndLiveViewToTheLiveView() throws Exception {
		dvr = new DvrScreens();
		Intent intent = new Intent().putExtra("conn", dvr.conn("admin"))
				.putExtra("selTime", System.currentTimeMillis() - 3600000).putExtra("chId", 3).putExtra("back", 1)
				.putExtra("message", 0).putExtra("IsSequrinet", false);
		c = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		PlaybackActivity a = c.get();
		DvrScreens.Screen screen = DvrScreens.surface(a);
		// In the 2x2 grid of 160x120 cells, these points lie 6 px inside the top cells'
		// bottom-right corners, so they show channels 3 and 4 (0-based 2 and 3).
		idleUntil("channels 3 and 4", () -> screen.shown() != null && colour(2, screen.shown().getPixel(154, 114))
				&& colour(3, screen.shown().getPixel(314, 114)));
		// This point lies in the bottom-left cell, past the DVR's fourth channel, which must keep
		// the empty fill.
		assertEquals(0xff010101, screen.shown().getPixel(154, 234));
		assertEquals("no relay warning on a direct connection", View.GONE,
				a.findViewById(R.id.warning_msg_p2p_playback).getVisibility());
		// over the relay's connection type 3, on a firmware other than 58, the 4-grid asks for I-frames only
		ITX.eNT_Network_Connection = 3;
		a.findViewById(R.id.playback_view_4ch).performClick();
		assertTrue("I-frames only", ITX.isIframeOnly);
		ITX.eNT_Network_Connection = 4;

		a.findViewById(R.id.title_btn_liveview).performClick();
		// The live view is only requested; Robolectric records the intent rather than starting it.
		Intent live = shadowOf(a).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		assertTrue((live.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(live.getParcelableExtra("conn") != null);

		// Resuming after the live view request must bring the picture back before Back is tested.
		c.resume();
		idleUntil("picture again", () -> !a.progressbar.isShown());
		a.findViewById(R.id.title_btn_back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** Pictures' seconds per second of wall time, over two seconds, once they go the new way. */
	private double rate(PlaybackActivity a, int way) throws InterruptedException {
		// First waits until picture time has moved 1000 ms in the asked direction (skipped when
		// way is 0), then lets 1 s pass, then measures over 2 s. Calling idleUntil with a
		// condition that is always true idles the looper once, so shown holds the latest picture.
		// For example, 4000 ms of picture time in 2000 ms of wall time gives 2.0.
		long t = ms();
		// Multiplying by way makes a backward drop count; for example, with way=-1 a fall of 1200
		// ms gives 1200 > 1000.
		idleUntil("pictures going " + way, () -> way == 0 || (ms() - t) * way > 1000);
		Thread.sleep(1000);
		idleUntil("pictures", () -> true);
		long t0 = ms(), w0 = System.currentTimeMillis();
		Thread.sleep(2000);
		idleUntil("pictures", () -> true);
		return (double) (ms() - t0) / (System.currentTimeMillis() - w0);
	}

	/** The direction badge and the speed badge (0: none shown). */
	private static void assertBadge(PlaybackActivity a, int status, int speed) {
		View s = a.findViewById(R.id.playback_status), x = a.findViewById(R.id.speed_rate);
		// Matching constant states shows the view's background came from the same drawable
		// resource.
		assertEquals(a.getDrawable(status).getConstantState(), s.getBackground().getConstantState());
		assertEquals(speed != 0, x.getVisibility() == View.VISIBLE);
		if (speed != 0)
			assertEquals(a.getDrawable(speed).getConstantState(), x.getBackground().getConstantState());
	}

	private long time() {
		return shown[1].getItxHeader().getTimeStamp();
	}

	private long ms() {
		// Seconds times 1000, plus the low byte of subSec in 5 ms units; for example, timestamp
		// 100 and subSec 40 give 100200.
		return time() * 1000 + (shown[1].getItxHeader().getSubSec() & 0xff) * 5;
	}
}
