/*
 * Tests the timeline search screen against DvrScreens. The screen draws one status bar per channel
 * as a bitmap background, and its play button starts PlaybackActivity. The first test makes the
 * DVR record from yesterday's noon and reads pixel colours of yesterday's bars. It then picks a
 * channel through ChannelSelectDialogActivity and a time through the picker, plays, and checks the
 * timestamp of the frame shown. NATIVE graphics mode makes the bitmaps hold real pixels to read,
 * and tearDown closes playback, then the search screen, then the DVR.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallaria.decoder.BitmapData;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.view.ChannelSelectDialogActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The timeline search as the live view opens it (extras "conn", "IsSequrinet"), against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchByTimelineTest {
	private DvrScreens dvr;
	private ActivityController<SearchByTimelineActivity> c;
	private ActivityController<PlaybackActivity> pb;

	@After
	public void tearDown() {
		if (pb != null)
			DvrScreens.leave(pb);
		if (c != null)
			c.pause().stop().destroy();
		dvr.close();
	}

	/** Yesterday's bars show the recording from its noon start; the chosen channel and time then play. */
	@Test
	public void showsTheRecordedBarsAndPlaysTheChosenChannelAndTime() throws Exception {
		// Today's UTC midnight in seconds, minus one day: at 1.5 days after the epoch, 129600000
		// ms gives 86400 - 86400 = 0.
		long yesterday = System.currentTimeMillis() / 86400000 * 86400 - 86400;
		// Recording starts at 12:00 UTC yesterday, so 06:00 has no recording and 18:00 has some.
		dvr = new DvrScreens("record.start=" + (yesterday + 12 * 3600));
		Intent intent = new Intent().putExtra("conn", dvr.conn("admin")).putExtra("IsSequrinet", false);
		c = Robolectric.buildActivity(SearchByTimelineActivity.class, intent).setup();
		SearchByTimelineActivity a = c.get();

		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTimeInMillis(yesterday * 1000);
		// Waits for the first bars to be drawn before changing the date, so their drawing cannot
		// be taken for yesterday's.
		idleUntil("today's bars", () -> TimelineLayout.mStatus[0].getBackground() instanceof BitmapDrawable);
		a.findViewById(R.id.search_by_timeline_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		ok();
		// Waits until channel 0's bar shows the recorded colour at three quarters of its width,
		// which is 18:00 of the day.
		idleUntil("yesterday's bars", () -> bar(0).getPixel(bar(0).getWidth() * 3 / 4, bar(0).getHeight() / 2) == 0xFF40D0CB);
		for (int ch = 0; ch < dvr.config.channels; ch++) {
			Bitmap bar = bar(ch);
			int w = bar.getWidth(), y = bar.getHeight() / 2;
			// A quarter of a 24-hour bar's width is 06:00.
			assertEquals("06:00 not recorded", 0xFF8A8D93, bar.getPixel(w / 4, y));
			assertEquals("18:00 recorded", 0xFF40D0CB, bar.getPixel(w * 3 / 4, y));
		}

		// channel 3 from the channel dialog, 18:30 from the time picker
		a.findViewById(R.id.search_by_timeline_ch).performClick();
		// The channel button starts ChannelSelectDialogActivity; the test builds it, confirms a
		// choice, and passes the result back itself with receiveResult.
		Intent choose = shadowOf(a).getNextStartedActivity();
		ChannelSelectDialogActivity dialog = Robolectric.buildActivity(ChannelSelectDialogActivity.class, choose).setup().get();
		((Spinner) dialog.findViewById(R.id.camera_select_spinner)).setSelection(2);
		dialog.findViewById(R.id.btn_channel_select_confirm).performClick();
		shadowOf(a).receiveResult(choose, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Spinner position 2 is the third entry, shown as channel "3".
		assertEquals("3", ((TextView) a.findViewById(R.id.search_timeline_input_ch)).getText().toString());
		a.findViewById(R.id.search_by_timeline_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
		ok();

		a.findViewById(R.id.title_btn_play).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		// 18:30 of yesterday in UTC, in milliseconds.
		long selTime = (yesterday + 18 * 3600 + 30 * 60) * 1000;
		assertEquals(selTime, play.getLongExtra("selTime", 0));
		assertEquals(3, play.getIntExtra("chId", 0));
		// The timeline screen passes back 1.
		assertEquals(1, play.getIntExtra("back", 0));

		pb = Robolectric.buildActivity(PlaybackActivity.class, play).setup();
		DvrScreens.surface(pb.get());
		BitmapData[] shown = pb.get().mVideoView.getDrawer().getBmdataBuf();
		// The wait uses buffer index 2 for channel 3.
		idleUntil("channel 3", () -> shown[2] != null);
		long t = shown[2].getItxHeader().getTimeStamp();
		// The frame shown must be stamped from selTime to 10 s after it.
		assertTrue("at " + t, t >= selTime / 1000 && t <= selTime / 1000 + 10);
	}

	/**
	 * Opened before the DVR's zone is known, the bars still come. With the DVR gone, a day's search is retried
	 * once and then reported as a lost connection, and so are the screen's first calls.
	 */
	@Test
	public void aLostDvrIsReported() throws Exception {
		dvr = new DvrScreens();
		ITX.mytzman = null;
		Intent intent = new Intent().putExtra("conn", dvr.conn("admin")).putExtra("IsSequrinet", false);
		c = Robolectric.buildActivity(SearchByTimelineActivity.class, intent).setup();
		idleUntil("today's bars", () -> TimelineLayout.mStatus[0].getBackground() instanceof BitmapDrawable);
		dvr.dvr.stop();
		c.get().findViewById(R.id.search_by_timeline_date).performClick();
		// Confirming the date dialog starts a day's search against the stopped DVR.
		ok();
		idleUntil("connection lost", () -> DvrScreens.alert("Connection lost"));
		// The alert's Ok closes the screen.
		ok();
		assertTrue(c.get().isFinishing());

		c.pause().stop().destroy();
		// A new screen built against the stopped DVR fails on its first calls and shows the same
		// alert.
		c = Robolectric.buildActivity(SearchByTimelineActivity.class, intent).setup();
		idleUntil("connection lost at the start", () -> DvrScreens.alert("Connection lost"));
	}

	/**
	 * Throws a ClassCastException if the background is not a bitmap yet, so callers first wait for
	 * a BitmapDrawable.
	 */
	private static Bitmap bar(int ch) {
		return ((BitmapDrawable) TimelineLayout.mStatus[ch].getBackground()).getBitmap();
	}

	/**
	 * Presses the latest dialog's positive button and idles, so the screen's reaction runs before
	 * the next step.
	 */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
