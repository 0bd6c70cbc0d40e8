package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.ITXRTSPTask.CannotTransitStateException;
import com.dallaria.stream.StreamTest;
import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;

/** The player base as the live view uses it: from a logged-in connection to a live picture on the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayBaseTest {

	/** The live view's use of the base, without its controls. */
	public static class Player extends VideoPlayBaseActivity {
		@Override
		protected boolean checkUserAuthority() {
			return checkUserAuthority(0);
		}

		@Override
		protected void setLayout() {
			FrameLayout root = new FrameLayout(this);
			mVideoView = new VideoPlayView(this);
			progressbar = new ProgressBar(this);
			root.addView(mVideoView);
			root.addView(progressbar);
			setContentView(root);
		}

		@Override
		protected void initControlItems() {
		}

		@Override
		public void doPlay() {
			super.doPlay();
			try {
				mRtspTask.live();
			} catch (CannotTransitStateException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void liveViewGetsTheDvrZoneAndShowsThePicture() throws Exception {
		Properties p = new Properties();
		p.setProperty("tz.offset", "60");
		DvrConfig config = new DvrConfig(p);
		StandInDvr dvr = new StandInDvr(config);
		dvr.start();
		// what the login left behind
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
		RequestManager.init(RuntimeEnvironment.getApplication());
		RequestManager.getInstance().setHttpStack(new NfOkHttpStack());
		ITX.loginGroup = "ADMIN";
		ITX.infoDVRChannel = config.channels;
		ITX.sf = null;
		ITX.mytzman = null;
		ITX.current_view_cnt = 1;
		ITX.current_view_channel = 2;
		ITX.play_mode = 1;
		Connection conn = new Connection(1, "dvr", "127.0.0.1", config.httpPort, config.rtspPort, "admin", "1234", 0,
				false, "", -1, "", "http");
		ActivityController<Player> c = Robolectric.buildActivity(Player.class,
				new Intent().putExtra("conn", conn)).setup();
		StreamTest.TestHolder holder = new StreamTest.TestHolder(320, 240);
		c.get().mVideoView.surfaceChanged(holder, 0, 320, 240);
		try {
			Bitmap shown = null;
			for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idle();
				shown = holder.shown();
				if (shown != null && !c.get().progressbar.isShown())
					break;
			}
			assertEquals(3600000, ITX.mytzman.getTimezone(0).getRawOffset());
			assertTrue(ITX.sf != null);
			StreamTest.assertColour(1, holder.shown().getPixel(300, 200));
			assertTrue(c.get().mVideoView.getDrawer().videoPlaying[1] == 1);
		} finally {
			c.get().mVideoView.surfaceDestroyed(holder);
			c.pause().stop().destroy();
			dvr.stop();
			ITX.mytzman = null;
			ITX.sf = null;
			ITX.current_view_cnt = 4;
			ITX.current_view_channel = 1;
		}
	}
}
