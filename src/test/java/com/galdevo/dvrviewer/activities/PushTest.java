/*
 * Drives the push-message screens against a cloud account and a running StandInDvr, and checks
 * that each route ends by starting PlaybackActivity with the right extras. setUp gives each test a
 * fresh account and puts a token for it in the cloud's token map. It also writes the id, password
 * and token to the "PrefName" preferences the screens read, so the screens start already logged
 * in. camera() must run before any addPush, because every message names the camera index camera()
 * returns. Replies arrive on other threads, so the tests poll the main looper until the list grows
 * or an activity is started.
 */
package com.galdevo.dvrviewer.activities;

import static com.galdevo.dvrviewer.activities.DvrScreens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.StandInCloud;
import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;

/**
 * Push messages (J27, J28): the stand-in cloud holds an account's messages, each naming a camera that is the
 * stand-in DVR; the notification centre lists them and a push link opens one, both ending in playback 3 s before
 * the event on its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A fixed event second; messages are stamped T0 + i, so their order by time is known in
     * advance.
     */
    private static final long T0 = 1754000000L;
    private StandInCloud cloud;
    private StandInDvr dvr;
    private Application app;
    private String user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // ITX.swver is a static field, so it is reset here instead of keeping whatever value an
        // earlier test left in it.
        ITX.swver = null;
        // shared() hands every test the same cloud, so tests stay apart only by their own user
        // name.
        cloud = StandInCloud.shared();
        dvr = new StandInDvr(new DvrConfig());
        dvr.start();
        // The nanoTime suffix makes the user name unique in the shared cloud, so accounts and
        // messages from other tests never mix into this one's lists.
        user = "ann" + System.nanoTime();
        cloud.addAccount(user, "pw1", user + "@example.com");
        String token = "t-" + user;
        // Registering the token directly lets the screens call the cloud without logging in first;
        // the tests that store "expired" rely on that string not being a key of this map.
        cloud.tokens.put(token, user);
        // These are the keys the screens read; commit() writes synchronously, so an activity built
        // right after already sees them.
        app.getSharedPreferences("PrefName", 0).edit().putString("SequriID", user).putString("SequriPW", "pw1")
                .putString("X-AUTH-TOKEN", token).commit();
    }

    @After
    public void tearDown() {
        // Stops the DVR started in setUp; each test starts its own.
        dvr.stop();
    }

    /** A cloud camera that is the stand-in DVR, with its login stored as the add-camera screen stores it. */
    private int camera() {
        // The DVR's mac and ports go into the cloud's camera record, so a message for camIdx leads
        // to this DVR.
        int camIdx = cloud.addCamera(user, "Shop", dvr.config.mac, "127.0.0.1", dvr.config.httpPort, dvr.config.rtspPort);
        DBAdapter db = DBAdapter.getInstance(app);
        db.open();
        // Stores the login admin/1234 under the same mac and camIdx the cloud record uses, so the
        // screens can find it from a message's camera.
        db.addConnection_for_sequri(dvr.config.mac, "admin", "1234", 1, camIdx, "Shop", user);
        db.close();
        return camIdx;
    }

    /**
     * Polls for up to 30 s, idling the main looper every 10 ms so callbacks posted from network
     * threads run. It returns the first activity started and fails if that is not
     * PlaybackActivity. If nothing is started in time, it throws.
     */
    private static Intent awaitPlayback(Activity a) throws Exception {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                assertEquals(PlaybackActivity.class.getName(), next.getComponent().getClassName());
                return next;
            }
        }
        throw new AssertionError("playback not opened");
    }

    private static void assertPlayback(Intent i, long event, int ch) {
        // selTime is in milliseconds, 3 s before the event: an event at second 100 gives 97000.
        assertEquals((event - 3) * 1000, i.getLongExtra("selTime", 0));
        assertEquals(ch, i.getIntExtra("chId", 0));
        assertEquals(3, i.getIntExtra("back", 0));
        // The default of -1 makes this pass only if the extra is actually present with 0.
        assertEquals(0, i.getIntExtra("message", -1));
        assertEquals(true, i.getBooleanExtra("IsSequrinet", false));
        assertNotNull(i.getParcelableExtra("conn"));
    }

    @Test
    public void notificationCentreListsPagesAndATapOpensPlaybackBeforeTheEvent() throws Exception {
        int camIdx = camera();
        // 101 messages against a page of 100 leave only this oldest one on the second page, so its
        // row proves that the second page was loaded.
        cloud.addPush(user, camIdx, 3, "motion", T0);  // the oldest: the only one on the second page of 100
        for (int i = 1; i <= 100; i++)
            cloud.addPush(user, camIdx, 1, "alarm", T0 + i);
        Activity a = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class,
                new Intent(app, SequrinetPushNotificationCenterActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.noticenter_listview);
        // Waits up to 20 s, but stops as soon as the first page's 100 rows are in.
        for (long end = System.nanoTime() + 20_000_000_000L; list.getCount() < 100 && System.nanoTime() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, list.getCount());

        // Selecting the last row of the first page is what makes the screen ask for the next page.
        list.setSelection(99);  // scrolled to its end: the next page is asked for
        for (long end = System.nanoTime() + 20_000_000_000L; list.getCount() < 101 && System.nanoTime() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, list.getCount());

        list.setSelection(100);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so list position 100 is offset by
        // getFirstVisiblePosition.
        android.view.View row = list.getChildAt(100 - list.getFirstVisiblePosition());
        // "CH3" is the channel 3 given to addPush for this message.
        assertEquals("CH3", ((TextView) row.findViewById(R.id.eventch)).getText().toString());
        list.performItemClick(row, 100, 100);
        Intent play = awaitPlayback(a);
        assertPlayback(play, T0, 3);
        // The port in the conn extra shows the connection was built from this DVR's camera record.
        assertEquals(dvr.config.httpPort, ((Connection) play.getParcelableExtra("conn")).getHttpPort());
    }

    @Test
    public void anExpiredTokenLogsInAgainAndLoadsTheList() throws Exception {
        cloud.addPush(user, camera(), 1, "motion", T0);
        // Replaces the token with one the cloud does not hold, so the screen's first list call is
        // refused.
        app.getSharedPreferences("PrefName", 0).edit().putString("X-AUTH-TOKEN", "expired").commit();
        Activity a = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class,
                new Intent(app, SequrinetPushNotificationCenterActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.noticenter_listview);
        for (long end = System.nanoTime() + 20_000_000_000L; list.getCount() < 1 && System.nanoTime() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        // After loading, the stored token must be one the cloud maps to this user, which means a
        // token obtained by logging in again.
        assertEquals(user, cloud.tokens.get(app.getSharedPreferences("PrefName", 0).getString("X-AUTH-TOKEN", "")));
    }

    @Test
    public void aTokenThatExpiresBeforeTheNextPageLogsInAgainAndLoadsThatPage() throws Exception {
        int camIdx = camera();
        // i runs from 0 to 100, giving 101 messages: a full first page and one more on the second.
        for (int i = 0; i <= 100; i++)
            cloud.addPush(user, camIdx, 1, "alarm", T0 + i);
        Activity a = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class,
                new Intent(app, SequrinetPushNotificationCenterActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.noticenter_listview);
        idleUntil("first page", () -> list.getCount() >= 100);
        // The token expires only after the first page has loaded, so the refusal hits the
        // next-page call.
        app.getSharedPreferences("PrefName", 0).edit().putString("X-AUTH-TOKEN", "expired").commit();
        list.setSelection(99);
        idleUntil("second page", () -> list.getCount() > 100);
        // Exactly 101 rows shows that the second page loaded after the new login and that the
        // first page was not appended a second time.
        assertEquals("the first page and the second, once each", 101, list.getCount());
    }

    @Test
    public void pushLinkOpensPlaybackBeforeItsMessagesEvent() throws Exception {
        int camIdx = camera();
        int msgIdx = cloud.addPush(user, camIdx, 2, "motion", T0);
        // A later message on channel 4, so opening the wrong message would show up as channel 4
        // instead of 2.
        cloud.addPush(user, camIdx, 4, "alarm", T0 + 60);
        // The scheme comes from the app's resources; msgidx is the index addPush returned for the
        // first message.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://push?msgidx=" + msgIdx));
        // Checks that the app resolves this link to PushActivity, not only that PushActivity
        // handles it when built directly.
        assertEquals(PushActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity a = Robolectric.buildActivity(PushActivity.class, link).setup().get();
        assertPlayback(awaitPlayback(a), T0, 2);
    }

    /** The network loses a push link's request for its message: the screen says so and closes. */
    @Test
    public void aPushLinkWhoseMessageCannotBeFetchedSaysSoAndCloses() throws Exception {
        int msgIdx = cloud.addPush(user, camera(), 2, "motion", T0);
        RequestManager.init(app);
        // Setting the stack here gives the same queue the screen will use, so the listener below
        // sees the screen's requests.
        RequestManager.getInstance().setHttpStack(new NfOkHttpStack());  // the queue the screen takes
        RequestQueue queue = RequestManager.getInstance().getRequestQueue();
        // As soon as the push list request is queued, it is handed a NoConnectionError and
        // cancelled, so the screen gets only that error and never a reply from the cloud.
        RequestQueue.RequestEventListener lose = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/service/v2/push/list")) {
                request.deliverError(new NoConnectionError());
                request.cancel();
            }
        };
        queue.addRequestEventListener(lose);
        try {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://push?msgidx=" + msgIdx));
            Activity a = Robolectric.buildActivity(PushActivity.class, link).setup().get();
            idleUntil("closed", a::isFinishing);
            assertEquals(app.getString(R.string.networkerror), ShadowToast.getTextOfLatestToast());
        } finally {
            // Removed in finally, since the queue belongs to RequestManager's instance and would
            // otherwise keep failing later list requests.
            queue.removeRequestEventListener(lose);
        }
    }
}
