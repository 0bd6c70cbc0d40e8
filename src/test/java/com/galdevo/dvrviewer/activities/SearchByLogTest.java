/*
 * Tests the event-log search screen, opened with a "conn" extra from DvrScreens, which wraps a
 * running DVR and gives a connection for a named user. open() builds the DvrScreens and the
 * activity and keeps both in fields, so tearDown can end the activity and then close the DVR.
 * pick() drives the date and time pickers through their dialogs, setting every value in UTC. The
 * tests wait on the main looper with idleUntil, because the screen fills its range and its list
 * from replies that arrive later.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The event-log search as the live view opens it (extra "conn"), against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class SearchByLogTest {
	private DvrScreens dvr;
	private ActivityController<SearchByLogActivity> c;

	/**
	 * settings are passed to DvrScreens as key=value strings, such as a group's rights.
	 */
	private SearchByLogActivity open(String user, String... settings) throws Exception {
		dvr = new DvrScreens(settings);
		c = Robolectric.buildActivity(SearchByLogActivity.class, new Intent().putExtra("conn", dvr.conn(user))).setup();
		return c.get();
	}

	@After
	public void tearDown() {
		// The activity is taken through pause, stop and destroy in lifecycle order before the DVR
		// is closed.
		if (c != null)
			c.pause().stop().destroy();
		dvr.close();
	}

	/** Lists the DVR's alarm and motion events of a range; refuses a start after the end; a channel event plays. */
	@Test
	public void listsTheEventsOfARangeAndPlaysAChannelEvent() throws Exception {
		SearchByLogActivity a = open("admin");
		TextView date1 = (TextView) a.findViewById(R.id.log_view_date1);
		// Waits until the screen has set its own default range before the test changes it.
		idleUntil("the screen's range", () -> date1.getText().length() > 0);
		// end is the current minute rounded down, in seconds, minus one hour; start is one hour
		// before that. At 10:37:20, end is 09:37:00 and start is 08:37:00.
		long end = System.currentTimeMillis() / 60000 * 60 - 3600, start = end - 3600;

		// A start two days after the range's start puts it after the end, which the search refuses
		// with a toast.
		pick(a, R.id.log_view_date1, start + 86400 * 2);
		a.findViewById(R.id.title_btn_search).performClick();
		assertEquals(a.getString(R.string.searchbylogTimeerror), ShadowToast.getTextOfLatestToast());

		pick(a, R.id.log_view_date1, start);
		pick(a, R.id.log_view_time1, start);
		pick(a, R.id.log_view_date2, end);
		pick(a, R.id.log_view_time2, end);
		// The expected count below takes every nonzero event, so both the alarm and the motion
		// boxes are clicked for the search.
		a.findViewById(R.id.log_view_check_alarm).performClick();
		a.findViewById(R.id.log_view_check_motion).performClick();
		a.findViewById(R.id.title_btn_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.log_view_log_list);
		idleUntil("events", () -> list.getAdapter().getCount() > 0);

		// Counts the events the DVR's config gives for each minute and channel, over the same
		// inclusive range the search used.
		int events = 0;
		for (long t = start; t <= end; t += 60)
			for (int ch = 0; ch < dvr.config.channels; ch++)
				if (dvr.config.recording.eventAt(ch, t) != 0)
					events++;
		assertEquals(events, list.getAdapter().getCount());
		LogItem first = (LogItem) list.getAdapter().getItem(0);
		assertTrue(first.getMilliseconds() >= start * 1000 && first.getMilliseconds() <= end * 1000);

		// Only the position matters to the click handler here, so no row view is passed.
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(first.getMilliseconds(), play.getLongExtra("selTime", 0));
		assertEquals(Integer.parseInt(first.getCh()), play.getIntExtra("chId", 0));
		// This screen passes back 2, where the push routes pass 3 and the timeline passes 1.
		assertEquals(2, play.getIntExtra("back", 0));
		assertEquals(dvr.config.httpPort, ((Connection) play.getParcelableExtra("conn")).getHttpPort());
	}

	/** A user without the search right gets "No permission"; its Ok closes the screen. */
	@Test
	public void withoutTheSearchRightOkClosesTheScreen() throws Exception {
		// The USER group's rights are set to remote and arch only.
		SearchByLogActivity a = open("user", "rights.USER=remote,arch");
		idleUntil("no permission", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No permission", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// After Ok, neither playback nor any other screen is started.
		assertNull("nothing more is started", shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Opened before the DVR's zone is known, on a device whose date is another: the default range starts at 00:00
	 * of the DVR's day. With the DVR gone, a search is retried and then reported as a lost connection.
	 */
	@Test
	public void theDefaultRangeIsTheDvrsDayAndALostDvrIsReported() throws Exception {
		TimeZone device = TimeZone.getDefault();
		// Picks GMT-12 in the first half of the UTC day and GMT+14 in the second, so the device
		// date always differs from the UTC date: 08:00 UTC is 20:00 of the day before in GMT-12,
		// and 13:00 UTC is 03:00 of the next day in GMT+14.
		TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() % 86400000 < 43200000 ? "GMT-12:00" : "GMT+14:00"));
		try {
			dvr = new DvrScreens();
			// Clearing ITX.mytzman opens the screen before the DVR's zone is known, which is the
			// case this test covers.
			ITX.mytzman = null;
			c = Robolectric.buildActivity(SearchByLogActivity.class, new Intent().putExtra("conn", dvr.conn("admin"))).setup();
			SearchByLogActivity a = c.get();
			TextView date1 = (TextView) a.findViewById(R.id.log_view_date1);
			idleUntil("the screen's range", () -> date1.getText().length() > 0);
			SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
			day.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The expected day is ITX.curr_gmttime formatted in UTC, that is, the DVR's day and
			// not the device's.
			assertEquals(day.format(new Date(ITX.curr_gmttime * 1000L)), date1.getText().toString());
			assertEquals("00:00:00", ((TextView) a.findViewById(R.id.log_view_time1)).getText().toString());
		} finally {
			// Restored in finally, so the changed default zone never leaks into other tests.
			TimeZone.setDefault(device);
		}

		// With the DVR stopped, the next search fails; the alert appears only after the screen's
		// retries, hence the wait.
		dvr.dvr.stop();
		c.get().findViewById(R.id.title_btn_search).performClick();
		idleUntil("connection lost", () -> DvrScreens.alert("Connection lost"));
	}

	/** Sets a date or time picker of the screen to this UTC second (the stand-in's zone), as the user does. */
	private static void pick(SearchByLogActivity a, int id, long sec) {
		// A UTC calendar, so the fields match the DVR's clock and not the device zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(sec * 1000);
		a.findViewById(id).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// A date field opens a DatePickerDialog and a time field a TimePickerDialog; seconds are
		// dropped because the time picker takes only hour and minute.
		if (d instanceof DatePickerDialog)
			((DatePickerDialog) d).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		else
			((TimePickerDialog) d).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the screen handle the picked value before the next pick or the search.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
