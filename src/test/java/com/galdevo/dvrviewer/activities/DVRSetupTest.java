/*
 * Drives DVRSetupActivity and SetupActivity under Robolectric against a StandInDvr on 127.0.0.1.
 * It checks the page their setup WebView loads, how the page's client answers HTTP auth
 * challenges, and the "No permission" alert. Each test builds a DvrScreens, which starts the DVR
 * and fills the shared ITX login state, then opens a screen with that user's Connection. tearDown
 * destroys the activity before DvrScreens.close resets ITX, so the screen is gone before its
 * shared state is cleared.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The DVR's web setup as the live view opens it (extra "conn"): the setup page, logged in; and the older setup screen. */
@RunWith(RobolectricTestRunner.class)
public class DVRSetupTest {
	/**
	 * Both are set by each test and read by tearDown, which closes dvr without a null check, so
	 * every test must create a DvrScreens.
	 */
	private DvrScreens dvr;
	private ActivityController<? extends Activity> c;

	/**
	 * The DVR must be running before conn is called, because conn reads its ports and setup() may
	 * already start the page load and the rights check.
	 */
	private WebView open(Class<? extends Activity> screen, String user, String... settings) throws Exception {
		dvr = new DvrScreens(settings);
		c = Robolectric.buildActivity(screen, new Intent().putExtra("conn", dvr.conn(user))).setup();
		return (WebView) c.get().findViewById(R.id.setup_webview);
	}

	/** How the page's client answers a login request from host ("user:password" or "cancel"); first: not yet refused. */
	private static String answer(WebView web, String host, boolean first) {
		// A one-element array lets the anonymous handler record its answer; it stays null if the
		// client neither proceeds nor cancels, and then the caller's assertEquals fails.
		String[] given = new String[1];
		// Calls the activity's WebViewClient directly, so the answer is recorded before this
		// method returns.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public boolean useHttpAuthUsernamePassword() {
				// Per Android's HttpAuthHandler, false means stored credentials were already
				// rejected for this request, so the client should not send them again.
				return first;
			}

			@Override
			public void proceed(String user, String password) {
				given[0] = user + ":" + password;
			}

			@Override
			public void cancel() {
				given[0] = "cancel";
			}
		}, host, "SmartView");
		return given[0];
	}

	/**
	 * The camera setup page, whose login challenge the app answers with the connection's user (login), to the DVR,
	 * once: a login it refused is not sent again, another host gets none.
	 */
	private void assertCameraPage(WebView web, String login) {
		// The page sits on the DVR's httpPort and carries "?no_frame"; a different port or path
		// fails here first.
		assertEquals("http://127.0.0.1:" + dvr.config.httpPort + "/html/setup_cam_cam.htm?no_frame",
				shadowOf(web).getLastLoadedUrl());
		assertEquals(login, answer(web, "127.0.0.1", true));
		// With first=false the handler reports a refusal, and the client must cancel rather than
		// resend the login.
		assertEquals("refused", "cancel", answer(web, "127.0.0.1", false));
		assertEquals("another host", "cancel", answer(web, "other.example", true));
	}

	private static void assertNoPermission() throws InterruptedException {
		// The rights check answers asynchronously, so the main looper is run until the alert
		// titled "No permission" is showing.
		idleUntil("no permission", () -> DvrScreens.alert("No permission"));
	}

	@After
	public void tearDown() {
		// c is null when buildActivity threw, and then there is nothing to tear down.
		if (c != null)
			c.pause().stop().destroy();
		dvr.close();
	}

	/** A WEBRA2 DVR: the app logs in with JSON and loads the page when it has the session's cookies. */
	@Test
	public void webra2PageGetsTheSessionCookie() throws Exception {
		dvr = new DvrScreens("webra2=true");
		// The listener blocks each Volley network dispatch until countDown, so no login answer can
		// arrive before the early URL is read; afterwards the latch stays at zero and later
		// dispatches pass straight through.
		CountDownLatch login = new CountDownLatch(1);  // the login is sent once the screen is up
		RequestManager.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
			if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_STARTED)
				try {
					login.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		});
		c = Robolectric.buildActivity(DVRSetupActivity.class, new Intent().putExtra("conn", dvr.conn("admin"))).setup();
		WebView web = (WebView) c.get().findViewById(R.id.setup_webview);
		String early = shadowOf(web).getLastLoadedUrl();
		// The latch is released before the assertion, so a failure does not leave the queue's
		// dispatchers blocked.
		login.countDown();
		assertNull("no page before the login has answered", early);
		String url = "http://127.0.0.1:" + dvr.config.httpPort + "/#/setup/camera/title?no_frame";
		idleUntil("page", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The session cookies are read from CookieManager for the page's own URL, where the
		// WebView will send them.
		String cookie = CookieManager.getInstance().getCookie(url);
		assertTrue(cookie, cookie != null && cookie.contains("ISESSIONID=") && cookie.contains("userid=admin"));
	}

	/** Other DVRs: the camera setup page, whose login challenge the app answers with the connection's user. */
	@Test
	public void pageLoginIsAnsweredWithTheConnectionsUser() throws Exception {
		assertCameraPage(open(DVRSetupActivity.class, "admin"), "admin:1234");
		// Waits until every queued request has finished, so the rights answer has been delivered
		// before checking that no dialog appeared.
		idleUntil("user's rights", () -> dvr.pending.get() == 0);
		assertNull("the admin may set up", ShadowDialog.getLatestDialog());
	}

	/** A user without the setup right (the stand-in's USER group by default) gets "No permission". */
	@Test
	public void withoutTheSetupRightSaysNoPermission() throws Exception {
		open(DVRSetupActivity.class, "user");
		assertNoPermission();
	}

	/** The older setup screen (extra "conn"): its page and its login as above, and the setup right. */
	@Test
	public void olderSetupScreenAnswersItsPagesLoginAndChecksTheSetupRight() throws Exception {
		// The login answer uses the user's own password from the DVR's config, here for a user who
		// lacks the setup right.
		assertCameraPage(open(SetupActivity.class, "user"), "user:1111");
		assertNoPermission();
	}
}
