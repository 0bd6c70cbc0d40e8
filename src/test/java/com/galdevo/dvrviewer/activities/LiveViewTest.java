/*
 * Opens LiveViewActivity with a DvrScreens connection and "ctxPath" set to /tmp, attaches a
 * 320x240 Screen, and waits for the first picture. It then checks grids, HD, zoom and pinch,
 * snapshots, audio, PTZ commands and the permission refusal. The PTZ checks read the StandInDvr's
 * recorded commands through last and sent, which also wait for DvrScreens.pending to reach zero so
 * the screen has handled each answer. tearDown leaves the screen before closing DvrScreens.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.colour;
import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static com.galdevo.dvrviewer.activities.DvrScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallaria.stream.StreamTest;
import com.dallaria.videoview.VideoDrawer;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.view.PTZHelpDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The live view as the connection list opens it, against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	private DvrScreens dvr;
	private ActivityController<LiveViewActivity> c;
	private DvrScreens.Screen screen;

	/**
	 * Builds the DVR from the settings and opens the screen as the given user.
	 */
	private LiveViewActivity open(String user, String... settings) throws Exception {
		return open(new DvrScreens(settings), user);
	}

	/**
	 * Takes a ready DvrScreens, so a test can change ITX between starting the DVR and opening the
	 * screen.
	 */
	private LiveViewActivity open(DvrScreens dvr, String user) throws Exception {
		this.dvr = dvr;
		Intent intent = new Intent().putExtra("conn", dvr.conn(user)).putExtra("ctxPath", "/tmp");
		c = Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
		screen = DvrScreens.surface(c.get());
		// The first picture counts only once something is drawn and the progress bar is hidden.
		idleUntil("first picture", () -> screen.shown() != null && !c.get().progressbar.isShown());
		return c.get();
	}

	@After
	public void tearDown() {
		if (c != null)
			DvrScreens.leave(c);
		if (dvr != null)
			dvr.close();
	}

	/** Each grid button shows the DVR's channels, one a cell; channel 16's video is lost: NO SIGNAL (black). */
	@Test
	public void eachGridShowsTheChannels() throws Exception {
		LiveViewActivity a = open("admin", "channels=16", "vloss=16");
		// Each pair is a grid button and its cells per side; for example, the 9-channel button
		// gives a 3x3 grid.
		int[][] grids = {{R.id.live_view_4ch, 2}, {R.id.live_view_1ch, 1}, {R.id.live_view_9ch, 3},
				{R.id.live_view_16ch, 4}};
		for (int[] g : grids) {
			a.findViewById(g[0]).performClick();
			// Cell size in the 320x240 surface; for example, n=3 gives w=106 and h=80.
			int n = g[1], w = 320 / n, h = 240 / n;
			idleUntil(n * n + " channels", () -> {
				Bitmap shown = screen.shown();
				for (int ch = 0; ch < n * n; ch++) {
					// Samples 6 px inside each cell's bottom-right corner. For example, with n=4
					// and ch=5, the cell is 80x60 and the sample is at (1*80+74, 1*60+54) = (154,
					// 114).
					int p = shown.getPixel((ch % n) * w + w - 6, (ch / n) * h + h - 6);
					// Index 15 is channel 16, which vloss=16 leaves without video, so it must be
					// black. It is reached only in the 16-cell grid, and every other cell must
					// show its own channel's colour.
					if (ch == 15 ? p != Color.BLACK : !colour(ch, p))
						return false;
				}
				return true;
			});
		}
	}

	/** The app settings' HD tick starts on the first stream (the bigger picture), the HD button switches it; zoom scales the shown picture. */
	@Test
	public void hdSwitchesTheStreamAndZoomScalesThePicture() throws Exception {
		// The HD preference is written before the screen opens, so the activity reads it at start.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", 0).edit().putString("HD", "HD").commit();
		LiveViewActivity a = open("admin");
		a.findViewById(R.id.live_view_1ch).performClick();
		VideoDrawer drawer = a.mVideoView.getDrawer();
		// The first decoded buffer's width tells the streams apart: 640 for the first stream, 320
		// for the second.
		idleUntil("HD stream", () -> drawer.getBmdataBuf()[0] != null && drawer.getBmdataBuf()[0].getWidth() == 640);
		tap(a.findViewById(R.id.btn_hd_on_off));
		idleUntil("second stream", () -> drawer.getBmdataBuf()[0].getWidth() == 320);

		// The tallest white text line before zooming is the baseline the zoomed picture must
		// exceed.
		int before = textHeight(screen.shown());
		tap(a.findViewById(R.id.btn_zoom_on));
		for (int i = 0; i < 5; i++)
			tap(a.findViewById(R.id.btn_zoom_in));
		idleUntil("zoomed", () -> Math.abs(drawer.getTotalRatio() - 2) < 0.01);
		// each step scales about the picture as it then stands, so where the text lands depends on the frames between
		// the steps: it grows, but need not stay whole in view
		idleUntil("text higher than " + before, () -> textHeight(screen.shown()) > before);

		// a pinch of two steps of 1.2 with no frame between them (the drawer waits on the surface): both count
		synchronized (screen) {
			// Holding the Screen's monitor keeps the drawer from drawing between the moves. Each
			// span is 1.2 times the one before, and the expected ratio is 2 × 1.2 × 1.2 = 2.88.
			pinch(a.mVideoView, 180, 216, 259.2f, 311.04f);
		}
		idleUntil("pinched to 2.88", () -> Math.abs(drawer.getTotalRatio() - 2.88) < 0.01);

		// the slider's far end is the drawer's 4x
		for (int i = 0; i < 8; i++)
			tap(a.findViewById(R.id.btn_zoom_in));
		SeekBar slider = a.findViewById(R.id.zoom_seekbar);
		// Eight more steps from 2.88 would pass 4, so this expects the drawer to stop at 4 and the
		// slider to sit at its maximum.
		idleUntil("4x at the slider's end", () -> Math.abs(drawer.getTotalRatio() - 4) < 0.01 && slider.getProgress() == slider.getMax());
		tap(a.findViewById(R.id.btn_zoom_off));
		idleUntil("zoom off", () -> drawer.getTotalRatio() == 1);
	}

	/** A snapshot writes the shown channel's picture to a file; a covert channel is refused. */
	@Test
	public void snapshotWritesAPictureFileButNotOfACovertChannel() throws Exception {
		LiveViewActivity a = open("admin", "covert=2");
		// The storage permission is granted before the capture, which writes a file.
		shadowOf(a.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		a.findViewById(R.id.live_view_1ch).performClick();
		idleUntil("channel 1", () -> colour(0, screen.shown().getPixel(300, 200)));
		a.findViewById(R.id.title_btn_capture).performClick();
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("Snapshot Save Success as "));
		// 25 is the length of "Snapshot Save Success as ", so the rest of the toast is the file's
		// path.
		byte[] jpeg = Files.readAllBytes(Paths.get(saved.substring(25)));
		Bitmap file = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The saved JPEG has the stream's 320 px width, and the sampled pixel keeps channel 1's
		// colour.
		assertEquals(320, file.getWidth());
		assertTrue(colour(0, file.getPixel(300, 200)));

		// The swipe moves to the next channel, 2, which covert=2 makes covert.
		swipeLeft(a.mVideoView);
		assertEquals(2, ITX.current_view_channel);
		a.findViewById(R.id.title_btn_capture).performClick();
		assertEquals(a.getString(R.string.rtsp_no_data), ShadowToast.getTextOfLatestToast());
	}

	/** An audio channel chosen from the list is asked for and played: channel 3's tone is 500 Hz. */
	@Test
	public void audioOfTheChosenChannelIsPlayed() throws Exception {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// Writes and the final read may run on different threads, so every access to pcm locks it.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (AudioTrack t, byte[] data, AudioFormat f) -> {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
			}
		};
		// The listener is static in ShadowAudioTrack, so the finally block removes it and it
		// cannot collect audio in later tests.
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			LiveViewActivity a = open("admin");
			a.findViewById(R.id.audiobtn).performClick();
			a.findViewById(R.id.audioch3).performClick();
			// The audio button's label changes to the chosen channel as soon as it is clicked.
			assertEquals("AUDIO\n3CH", ((Button) a.findViewById(R.id.audiobtn)).getText().toString());
			idleUntil("a second of sound", () -> {
				synchronized (pcm) {
					return pcm.size() >= 16000;
				}
			});
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
		byte[] b;
		synchronized (pcm) {
			b = pcm.toByteArray();
		}
		// The check runs on every byte written while the test ran.
		StreamTest.assertTone500Hz(b);
	}

	/** Each kind of PTZ control reaches the DVR with its command (cmd and param1, or the focus cmd). */
	@Test
	public void eachPtzControlSendsItsCommand() throws Exception {
		// Built directly, so ITX can be cleared after the preload and before the screen opens.
		DvrScreens ipx = new DvrScreens("model=IPX_1600");
		// the list's login leaves the model unknown: the live view learns it from its own info.js
		ITX.infoModel = "";
		ITX.pRef = false;
		LiveViewActivity a = open(ipx, "admin");
		a.findViewById(R.id.live_view_1ch).performClick();
		a.findViewById(R.id.live_view_ptz).performClick();
		assertTrue(a.findViewById(R.id.live_view_ptz_controller).isShown());
		assertTrue("joystick", a.findViewById(R.id.joystickView).isShown());
		assertTrue("IPX focus", a.findViewById(R.id.focus_auto).isShown() && a.findViewById(R.id.focus_default).isShown());
		tap(a.findViewById(R.id.title_btn_help_ptz));
		assertTrue(ShadowDialog.getLatestDialog() instanceof PTZHelpDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// joystick: stops while centred, held to the right the move (power 100 sent as 255), stops on release
		View stick = a.findViewById(R.id.joystickView);
		idleUntil("joystick laid out", () -> stick.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		float x = stick.getWidth() / 2f, y = stick.getHeight() / 2f;
		stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		sent(2);
		// A move to twice the centre's x puts the stick at the view's right edge, which is full
		// power to the right.
		stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2 * x, y, 0));
		sent(3);
		// Advancing the looper's clock by 300 ms lets a repeat posted while the stick is held run,
		// adding one more command.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		sent(4);
		stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2 * x, y, 0));
		sent(6);

		// step moves, zoom and focus with the position step (1, then 2)
		tap(a.findViewById(R.id.finecontrol));
		// tap presses at (1,1) in each button, and the buttons are laid out before any is tapped.
		idleUntil("the step pad's buttons laid out, each with room to tap", () -> {
			for (int id : new int[] {R.id.controller_up, R.id.controller_left, R.id.controller_center,
					R.id.controller_right, R.id.controller_down})
				if (a.findViewById(id).getHeight() < 40)
					return false;
			return true;
		});
		tap(a.findViewById(R.id.controller_up));
		sent(7);
		tap(a.findViewById(R.id.position_step_control_up));
		tap(a.findViewById(R.id.zoom_in));
		sent(8);
		tap(a.findViewById(R.id.focus_far));
		sent(9);

		// continuous zoom in (29) and focus far (37) while the finger is held, then the stop (14)
		for (int[] held : new int[][] {{R.id.zoom_in_con, 29}, {R.id.focus_far_con, 37}}) {
			View v = a.findViewById(held[0]);
			DvrScreens.touch(v, MotionEvent.ACTION_DOWN);
			long end = System.currentTimeMillis() + 15000;
			// Polls until the continuous command is the last one received, giving up after 15 s.
			// Each pass advances the looper 500 ms and sends another move, so the hold keeps
			// going.
			while (!last("0:" + held[1] + " 50,0,0") && System.currentTimeMillis() < end) {
				// the finger's moves go on; the command goes out at most every 500 ms
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				DvrScreens.touch(v, MotionEvent.ACTION_MOVE);
				Thread.sleep(50);
			}
			DvrScreens.touch(v, MotionEvent.ACTION_UP);
			idleUntil("stop after " + held[1], () -> last("0:14 50,0,0"));
		}

		// preset 5: set, then go
		a.findViewById(R.id.preset_list).performClick();
		// The preset buttons are found by view id inside preset_num_layout, so id 5 is preset 5.
		a.findViewById(R.id.preset_num_layout).findViewById(5).performClick();
		a.findViewById(R.id.preset_set).performClick();
		idleUntil("preset set", () -> last("0:15 5"));
		assertEquals(a.getString(R.string.ptz_preset_set), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.preset_go).performClick();
		idleUntil("preset go", () -> last("0:17 5"));

		// the IPX camera's focus: one push, home
		a.findViewById(R.id.focus_auto).performClick();
		idleUntil("focus one push", () -> last("0:image_focus_one_push"));
		a.findViewById(R.id.focus_default).performClick();
		idleUntil("focus home", () -> last("0:image_focus_home"));

		// the DVR is gone: a step and a focus each fail, and so do their retries over the other protocol; each
		// leaves the pad free for the next command
		dvr.dvr.stop();
		tap(a.findViewById(R.id.controller_left));
		// pending at zero means the retry has finished too; ptzResponseFlag then shows the pad is
		// free.
		idleUntil("the pad free after the step's retry", () -> dvr.pending.get() == 0 && a.ptzResponseFlag);
		a.findViewById(R.id.focus_auto).performClick();
		idleUntil("the pad free after the focus's retry", () -> dvr.pending.get() == 0 && a.ptzResponseFlag);
	}

	/** A user without the PTZ right gets the no-permission message and stays out of PTZ mode. */
	@Test
	public void ptzWithoutTheRightIsRefused() throws Exception {
		LiveViewActivity a = open("user");
		a.findViewById(R.id.live_view_1ch).performClick();
		a.findViewById(R.id.live_view_ptz).performClick();
		// An identity check: the toast shown must be the activity's own tNoPermission object.
		assertTrue(ShadowToast.getLatestToast() == a.tNoPermission);
		assertEquals("No permission", ((TextView) a.tNoPermission.getView()).getText().toString());
		assertTrue(!a.findViewById(R.id.live_view_ptz_controller).isShown());
	}

	/** The last command the stand-in received, as channel:cmd param1. */
	private boolean last(String command) {
		// Returns false while any request is pending, so the last command is read only after the
		// screen has its answer; an empty list also returns false.
		if (dvr.pending.get() != 0 || dvr.dvr.commands.isEmpty())
			return false;
		Map<String, String> m = dvr.dvr.commands.get(dvr.dvr.commands.size() - 1);
		// For example, channel 0, cmd 15 and param1 5 give "0:15 5"; without param1 it is just
		// "0:15".
		return command.equals(m.get("channel") + ":" + m.get("cmd") + (m.containsKey("param1") ? " " + m.get("param1") : ""));
	}

	/** Waits until the DVR has had n PTZ or focus calls and the screen heard every answer. */
	private void sent(int n) throws InterruptedException {
		// The description includes the commands received, so a timeout shows what did arrive.
		idleUntil(n + " PTZ commands " + dvr.dvr.commands, () -> dvr.dvr.commands.size() >= n && dvr.pending.get() == 0);
	}

	/** Two fingers about the view's centre, half a span apart each side: down, then the spans in turn. */
	private static void pinch(View v, float... spans) {
		// The fingers sit on the line y=120, either side of x=160; for example, a span of 180 puts
		// them at x=70 and x=250.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			at[0].x = 160 - spans[i] / 2;
			at[1].x = 160 + spans[i] / 2;
			at[0].y = at[1].y = 120;
			// The first pass sends ACTION_DOWN for pointer 0 and then POINTER_DOWN for pointer 1;
			// later passes send moves 20 ms apart.
			if (i == 0)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			// Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going
			// down.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// The swipe runs from x=250 through 200, 150 and 100 to an up at 50: 200 px leftward in 40
		// ms.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 120, 0));
		for (int i = 1; i <= 3; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 50 * i, 120, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 120, 0));
	}

	/** The height of the tallest line of white text in the picture. */
	private static int textHeight(Bitmap b) {
		// Counts the longest run of consecutive rows holding at least one near-white pixel; for
		// example, rows 10 to 17 white and rows 9 and 18 not give 8.
		int best = 0, run = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			boolean white = false;
			for (int x = 0; x < b.getWidth() && !white; x++) {
				int p = b.getPixel(x, y);
				// In an ARGB int the low byte is blue, the next green and the next red; all three
				// must exceed 200.
				white = (p & 0xff) > 200 && (p >> 8 & 0xff) > 200 && (p >> 16 & 0xff) > 200;
			}
			run = white ? run + 1 : 0;
			best = Math.max(best, run);
		}
		return best;
	}
}
