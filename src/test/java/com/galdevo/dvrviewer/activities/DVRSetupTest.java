package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.galdevo.dvrviewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The DVR's web setup as the live view opens it (extra "conn"): the setup page, logged in. */
@RunWith(RobolectricTestRunner.class)
public class DVRSetupTest {
	private DvrScreens dvr;
	private ActivityController<DVRSetupActivity> c;

	private WebView open(String... settings) throws Exception {
		dvr = new DvrScreens(settings);
		c = Robolectric.buildActivity(DVRSetupActivity.class, new Intent().putExtra("conn", dvr.conn("admin"))).setup();
		return (WebView) c.get().findViewById(R.id.setup_webview);
	}

	@After
	public void tearDown() {
		if (c != null)
			c.pause().stop().destroy();
		dvr.close();
	}

	/** A WEBRA2 DVR: the app logs in with JSON and gives the page the session's cookies. */
	@Test
	public void webra2PageGetsTheSessionCookie() throws Exception {
		WebView web = open("webra2=true");
		String url = "http://127.0.0.1:" + dvr.config.httpPort + "/#/setup/camera/title?no_frame";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		idleUntil("session cookie", () -> CookieManager.getInstance().getCookie(url) != null
				&& CookieManager.getInstance().getCookie(url).contains("ISESSIONID="));
		String cookie = CookieManager.getInstance().getCookie(url);
		assertTrue(cookie, cookie.contains("userid=admin"));
	}

	/** Other DVRs: the camera setup page, whose login challenge the app answers with the connection's user. */
	@Test
	public void pageLoginIsAnsweredWithTheConnectionsUser() throws Exception {
		WebView web = open();
		assertEquals("http://127.0.0.1:" + dvr.config.httpPort + "/html/setup_cam_cam.htm?no_frame",
				shadowOf(web).getLastLoadedUrl());
		String[] given = new String[2];
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				given[0] = user;
				given[1] = password;
			}
		}, "127.0.0.1", "SmartView");
		assertEquals("admin:1234", given[0] + ":" + given[1]);
	}
}
