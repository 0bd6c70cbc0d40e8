/*
 * Provides the shared harness for the screen tests. It starts a StandInDvr from key=value
 * settings, points RequestManager's Volley queue at it with a listener that counts pending
 * requests, and preloads the ITX fields the connection list's login would fill (live status,
 * info.js, time zone). Those fields are fetched over a plain HttpURLConnection. Tests call conn to
 * set the login user and get the "conn" extra, then drive screens with tap, touch and idleUntil
 * and read pictures through Screen. They must call close, which unhooks the listener, stops the
 * DVR and restores the ITX fields that later tests read.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.StreamTest;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.connection.Connection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;

/** The DVR screens' tests: a stand-in DVR and the state the login leaves behind. */
class DvrScreens {
	/**
	 * Holds the ports, passwords and groups that get and conn read.
	 */
	final DvrConfig config;
	final StandInDvr dvr;
	/** Requests queued and not yet finished (the screens' answers delivered). */
	final AtomicInteger pending = new AtomicInteger();
	/**
	 * Counts QUEUED as +1 and FINISHED as -1; a request that is queued but never finishes keeps
	 * pending above zero, and waits on zero then time out.
	 */
	private final RequestQueue.RequestEventListener counter = (request, event) -> {
		if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
			pending.incrementAndGet();
		else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
			pending.decrementAndGet();
	};

	/** Starts a stand-in DVR with these key=value settings, as if its user had just logged in. */
	DvrScreens(String... settings) throws Exception {
		config = DvrConfig.fromArgs(settings);
		dvr = new StandInDvr(config);
		dvr.start();
		// Permissions are granted on the application before RequestManager is initialised and any
		// request is queued.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE");
		RequestManager.init(RuntimeEnvironment.getApplication());
		// a fresh queue: requests earlier tests left hanging must not hold its dispatchers
		RequestManager.getInstance().setHttpStack(new HurlStack());
		// The counter is added after the last setHttpStack, so it is attached to the queue
		// getRequestQueue returns from then on.
		RequestManager.getInstance().setHttpStack(new NfOkHttpStack());
		RequestManager.getInstance().getRequestQueue().addRequestEventListener(counter);
		// PlaybackTest sets this to another value and restores it to 4.
		ITX.eNT_Network_Connection = 4;
		// the DVR's live status, as the list's login reads it (channels, lost video, clock, swver)
		Map<String, String> status = NfApiStringRequest.parseString(get("/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status"));
		// The parsed map and checkResponse's verdict on it go together into procLiveStatus.
		NfApiLiveStatusRequest.procLiveStatus(status, NfApiStringRequest.checkResponse(status));
		// its info.js and time zone, as the screens read them
		NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs(get("/info/info.js")));
		ITX.mytzman = NfApiTimezoneRequest.procTimeZone(
				NfApiStringRequest.parseString(get("/cgi-bin/webra_fcgi.fcgi?api=get_setup.system.timezone")));
	}

	/**
	 * Always authenticates as admin:1234, whatever the test's user, so the preload works even for
	 * users without rights. HttpURLConnection's getInputStream throws on an error status, so a
	 * failed fetch aborts the constructor. The whole body is read as UTF-8.
	 */
	private String get(String path) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http", "127.0.0.1", config.httpPort, path).openConnection();
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:1234".getBytes()));
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The connection the list hands over, and the login's user. */
	Connection conn(String user) {
		// A user missing from the config gives a null password and group, since Map.get returns
		// null.
		String pw = config.passwords.get(user);
		// The ITX login fields are set before the Connection is built, so the screen and its
		// requests see the same user.
		ITX.userName = user;
		ITX.userPass = pw;
		ITX.loginUser = user;
		ITX.loginGroup = config.groups.get(user);
		return new Connection(1, "dvr", "127.0.0.1", config.httpPort, config.rtspPort, user, pw, 0, false, "", -1,
				"", "http");
	}

	void close() {
		// The listener comes off the long-lived queue first, so the next test's counter starts
		// alone. The ITX fields below go back to the values a fresh test expects.
		RequestManager.getInstance().getRequestQueue().removeRequestEventListener(counter);
		dvr.stop();
		ITX.mytzman = null;
		ITX.sf = null;
		ITX.play_mode = 1;
		ITX.current_view_cnt = 4;
		ITX.current_view_channel = 1;
		ITX.current_audio_channel = 0;
		ITX.infoModel = "";
		ITX.modelName = "";
		ITX.pRef = false;
		ITX.infoSupportWebra2 = false;
		ITX.isIframeOnly = false;
		ITX.infoDVRChannel = ITX.MAX_CHANNEL;
		// A fresh zeroed array, so one test's covert channels do not carry over to the next.
		ITX.infoCovertCh = new int[ITX.MAX_CHANNEL];
	}

	/** A finger on the view: down and up. */
	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	static void touch(View v, int action) {
		// Down and event time are the same instant, and the pointer sits at (1,1) inside the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/** Runs the main looper until cond holds; fails after 15 s. */
	static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
		// The deadline is wall-clock time because background threads (network, decoding) run in
		// real time. Each pass idles the looper, tests cond, then sleeps 20 ms. For example, a
		// condition that takes 300 ms holds around the 15th pass.
		long deadline = System.currentTimeMillis() + 15000;
		for (int i = 1; ; i++) {
			// decoded pictures hold native memory that only a collection frees
			if (i % 25 == 0)
				System.gc();
			// Idling before the check lets results posted from other threads to the main looper be
			// handled first.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out: " + what);
			Thread.sleep(20);
		}
	}

	/** Whether the latest dialog is a showing alert with this title. */
	static boolean alert(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		// String.valueOf turns a null title into "null", so an untitled alert is simply a mismatch
		// rather than a NullPointerException.
		return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
	}

	/** A 320x240 surface for the player screen's video, whose drawn picture can be read back. */
	static Screen surface(VideoPlayBaseActivity a) {
		Screen screen = new Screen();
		// The surface format is passed as 0; the 320x240 size is what every test's pixel
		// coordinates assume.
		a.mVideoView.surfaceChanged(screen, 0, 320, 240);
		return screen;
	}

	/** The player screen's 320x240 surface, whose drawn picture can be read back. */
	static class Screen extends StreamTest.TestHolder {
		Screen() {
			super(320, 240);
		}
	}

	/** The player screen leaves: its surface goes (the drawing stops), then pause, stop, destroy. */
	static void leave(ActivityController<? extends VideoPlayBaseActivity> c) {
		// Destroying the surface first stops the drawing before the activity's lifecycle teardown
		// runs.
		c.get().mVideoView.surfaceDestroyed(null);
		c.pause().stop().destroy();
	}

	/** Whether the pixel shows channel ch's (0-based) colour. */
	static boolean colour(int ch, int pixel) {
		// Turns assertColour's AssertionError into false, so a colour check can be polled inside
		// idleUntil.
		try {
			StreamTest.assertColour(ch, pixel);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}
}
