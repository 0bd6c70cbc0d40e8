/*
 * Starts ConnectionListActivity the way the app starts, with an optional intent, and works its
 * list of DVRs with touches, context menus, menu items and dialogs. Results are checked against
 * the adapter rows, the DBAdapter table and StandInCloud. Local DVRs go straight into the
 * database, while cloud DVRs need a cloud camera plus a local login row keyed by MAC. Child
 * screens started for a result are run by hand, and their results are handed back. Live view is
 * detected from the next started intent, whose "conn" extra is the Connection chosen. Static app
 * state is reset before each test, and every StandInDvr started is stopped after it.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.ServerInfo;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.StandInCloud;
import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;

/**
 * The start screen's DVR list (J1–J7, J24–J26), from the app's start: local DVRs, connecting, the cloud list
 * and the QR link, against the stand-in DVR, cloud and relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    /**
     * Every DVR a test starts, kept so tearDown can stop it even when an assertion fails partway.
     */
    private final List<StandInDvr> dvrs = new ArrayList<StandInDvr>();
    private Application app;
    private StandInCloud cloud;
    private String user;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        cloud = StandInCloud.shared();
        // These statics of ITX, ConnectController and ConnectionListFragment are cleared, so state
        // left by an earlier test cannot change this one's login or connection path.
        ITX.swver = null;
        ITX.serverList.clear();
        ReflectionHelpers.setStaticField(ConnectController.class, "connectionController", null);
        ReflectionHelpers.setStaticField(ConnectionListFragment.class, "prevLoginState", false);
    }

    @After
    public void tearDown() {
        for (StandInDvr d : dvrs)
            d.stop();
    }

    private StandInDvr dvr(String... settings) throws Exception {
        // Settings are "key=value" strings, e.g. "mac=00AABB001122" or "http.port=" plus a port.
        StandInDvr d = new StandInDvr(DvrConfig.fromArgs(settings));
        d.start();
        dvrs.add(d);
        return d;
    }

    private long addDvr(String name, int httpPort, String pw) {
        // Local DVRs default to RTSP port 554.
        return addDvr(name, httpPort, 554, pw);
    }

    private long addDvr(String name, int httpPort, int rtspPort, String pw) {
        DBAdapter db = DBAdapter.getInstance(app);
        db.open();
        long id = db.addConnection(name, "127.0.0.1", httpPort, rtspPort, "admin", pw, 1, "", null, -1);
        db.close();
        return id;
    }

    /**
     * Joins column 1 of every stored row with a trailing ';', e.g. "Shop;Garage;". An empty table
     * gives "".
     */
    private String dbNames() {
        DBAdapter db = DBAdapter.getInstance(app);
        db.open();
        Cursor c = db.fetchAllConnectionInfo();
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(1)).append(';');
        c.close();
        db.close();
        return sb.toString();
    }

    /** Logged in to the stand-in cloud as a fresh account, with the token the login screen stores. */
    private void logIn() {
        // nanoTime gives each test a new account, so cameras added by other tests never appear in
        // this list.
        user = "bob" + System.nanoTime();
        cloud.addAccount(user, "pw1", user + "@example.com");
        cloud.tokens.put("t-" + user, user);
        // Stores the id, password and token directly, skipping the login screen. The stored
        // password is what allows a new login once the token is refused.
        app.getSharedPreferences("PrefName", 0).edit().putString("SequriID", user).putString("SequriPW", "pw1")
                .putString("X-AUTH-TOKEN", "t-" + user).commit();
    }

    /** A camera on the account, with its DVR login stored as the add-camera screen stores it. */
    private int camera(String name, StandInDvr d) {
        // The cloud entry points at the DVR's loopback address and ports, and the local row holds
        // only the DVR login, matched by MAC and camIdx.
        int camIdx = cloud.addCamera(user, name, d.config.mac, "127.0.0.1", d.config.httpPort, d.config.rtspPort);
        DBAdapter db = DBAdapter.getInstance(app);
        db.open();
        db.addConnection_for_sequri(d.config.mac, "admin", "1234", 1, camIdx, name, user);
        db.close();
        return camIdx;
    }

    private static Activity start(Intent intent) {
        // A null intent is accepted, as a plain start.
        return Robolectric.buildActivity(ConnectionListActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /**
     * Asks the adapter to build each row, so rows outside the visible area are counted too. The
     * result has the same "a;b;" form as dbNames for comparison.
     */
    private static String names(Activity a) {
        ListView l = list(a);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            sb.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.item)).getText()).append(';');
        return sb.toString();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Checks the condition before each idle, and fails with an AssertionError once 30 seconds
        // of real time have passed.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.nanoTime() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void touch(View v) {
        // Idles after the event, so work the touch posts has run before the next step.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses row `position` and picks `item` from its context menu. */
    private static void contextMenu(Activity a, int position, int item) {
        ListView l = list(a);
        // getChildAt counts only visible rows, so the first visible position is subtracted. For
        // example, position 1 with row 0 at the top gives child 1.
        l.showContextMenuForChild(l.getChildAt(position - l.getFirstVisiblePosition()));
        shadowOf(Looper.getMainLooper()).idle();
        a.getWindow().performContextMenuIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog and lets its work run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the child screen the list started for a result through `act`, then hands its result back. */
    private static <T extends Activity> T child(Activity a, Class<T> type, java.util.function.Consumer<T> act) {
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Built without becoming visible, which is enough to fill fields and press buttons.
        T c = Robolectric.buildActivity(type, started.intent).create().start().resume().get();
        act.accept(c);
        // Only after this call does the list screen see the child's result code and data.
        shadowOf(a).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * The live-view intent last caught by awaitLiveView, used later to build LiveViewActivity
     * itself.
     */
    private Intent live;

    private Connection awaitLiveView(Activity a) throws Exception {
        // getNextStartedActivity removes the intent it returns, so the intent is kept in live for
        // later use.
        await(() -> (live = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        return live.getParcelableExtra("conn");
    }

    @Test
    public void listShowsTheSavedDvrsOrTheEmptyListText() {
        Activity a = start(null);
        // On a fresh database the list is empty, and both the empty-list text and the balloon are
        // shown.
        assertEquals(0, list(a).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_server_empty).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_balloon).getVisibility());

        addDvr("Shop", 80, "1234");
        addDvr("Garage", 80, "1234");
        // A new screen is needed to see the rows added after the first one was built. Rows appear
        // in insertion order.
        a = start(null);
        assertEquals("Shop;Garage;", names(a));
        assertEquals(View.GONE, a.findViewById(R.id.txt_server_empty).getVisibility());
    }

    @Test
    public void anUpgradedDatabaseKeepsItsDvrsAsLocalOnesFoundByTheirName() {
        // A quote, double quotes and a backslash check that values survive the upgrade unchanged.
        addDvr("Mum's \"Shop\"", 80, "12\\34");
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("itxsec").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Lowering the stored version before closing makes the next open by DBAdapter find an
        // older schema version.
        old.setVersion(4);  // an older version that already had the cloud logins' table
        old.close();
        DBAdapter db = DBAdapter.getInstance(app).open();
        Cursor c = db.fetchConnection("Mum's \"Shop\"");
        assertEquals(1, c.getCount());
        // Column 6 holds the password.
        assertEquals("12\\34", c.getString(6));
        c.close();
        c = db.fetchAllConnectionInfo();
        c.moveToFirst();
        assertEquals(-1, c.getInt(10));
        c.close();
        db.close();
    }

    @Test
    public void addEditDeleteAndDeleteAllChangeTheListAndTheDatabase() {
        addDvr("Shop", 80, "1234");
        Activity a = start(null);

        touch(a.findViewById(R.id.addserver));
        child(a, AddConnectionActivity.class, c -> {
            ((EditText) c.findViewById(R.id.dvr_server_name)).setText("Garage");
            ((EditText) c.findViewById(R.id.url)).setText("127.0.0.1");
            ((EditText) c.findViewById(R.id.http_port)).setText("8080");
            ((EditText) c.findViewById(R.id.rtsp_port)).setText("554");
            ((EditText) c.findViewById(R.id.user_id)).setText("admin");
            ((EditText) c.findViewById(R.id.user_pw)).setText("1234");
            c.findViewById(R.id.save).performClick();
        });
        assertEquals("Shop;Garage;", names(a));
        assertEquals("Shop;Garage;", dbNames());

        contextMenu(a, 1, R.id.m_edit);
        child(a, EditConnection.class, c -> {
            ((EditText) c.findViewById(R.id.dvr_server_name)).setText("Barn");
            c.findViewById(R.id.save).performClick();
        });
        assertEquals("Shop;Barn;", names(a));
        assertEquals("Shop;Barn;", dbNames());

        contextMenu(a, 0, R.id.m_delete);
        confirm();
        assertEquals("Barn;", names(a));
        assertEquals("Barn;", dbNames());

        addDvr("Shed", 80, "1234");
        // Delete-all is the options menu item at index 1. Shed was put only in the database, so an
        // empty result shows the whole table was cleared, not only the rows shown.
        shadowOf(a).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertEquals("", names(a));
        assertEquals("", dbNames());
        assertEquals("the empty-list text is back", View.VISIBLE, a.findViewById(R.id.txt_server_empty).getVisibility());
    }

    @Test
    public void tappingADvrLogsInAndOpensLiveViewAndAWrongPasswordShowsItsMessage() throws Exception {
        StandInDvr d = dvr();
        long id = addDvr("Shop", d.config.httpPort, "1234");
        // This is expected to be row id+1, which the second click passes along.
        addDvr("Garage", d.config.httpPort, "wrong");
        Activity a = start(null);

        // The row id passed with the click must come back as the opened connection's row id.
        list(a).performItemClick(list(a).getChildAt(0), 0, id);
        Connection opened = awaitLiveView(a);
        assertEquals(id, opened.getRowId());
        assertEquals(d.config.httpPort, opened.getHttpPort());

        list(a).performItemClick(list(a).getChildAt(1), 1, id + 1);
        await(() -> ShadowToast.getLatestToast() != null);
        // The wrong password ends in this toast; no live view is started.
        assertEquals("Fail to connect.\nCheck the connecting information.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leavingLiveViewLeavesAThumbnailOnTheRow() throws Exception {
        StandInDvr d = dvr();
        long id = addDvr("Shop", d.config.httpPort, d.config.rtspPort, "1234");
        Activity a = start(null);
        list(a).performItemClick(list(a).getChildAt(0), 0, id);
        awaitLiveView(a);
        // Builds the live view from the captured intent, since Robolectric does not start it.
        ActivityController<LiveViewActivity> c = Robolectric.buildActivity(LiveViewActivity.class, live).setup();
        DvrScreens.Screen screen = DvrScreens.surface(c.get());
        // Waits until a frame is shown and the drawer holds a buffer for the current channel. The
        // channel counts from 1 and the array from 0, hence the -1.
        await(() -> screen.shown() != null && c.get().mVideoView.getDrawer().getBmdataBuf()[ITX.current_view_channel - 1] != null);
        c.pause();  // leaving: the screen pauses before its surface goes
        c.get().mVideoView.surfaceDestroyed(null);
        c.stop().destroy();

        // A new list screen shows the thumbnail left on the first row after live view closed.
        assertTrue(((ServerInfo) list(start(null)).getAdapter().getItem(0)).preview != null);
    }

    @Test
    public void anUnreachableDvrShowsTheRetryDialogWhoseRetryTriesAgain() throws Exception {
        // Binds to port 0 to get a free port, then closes it, so nothing listens there until the
        // DVR below is started.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        addDvr("Shop", port, "1234");
        Activity a = start(null);

        list(a).performItemClick(list(a).getChildAt(0), 0, 1);
        await(() -> ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog);
        Dialog retry = ShadowDialog.getLatestDialog();
        // The DVR starts on the same port while the retry dialog is open, so only a new attempt
        // after the retry can connect.
        dvr("http.port=" + port);
        retry.findViewById(R.id.btn_loginfail_retry).performClick();
        assertEquals(port, awaitLiveView(a).getHttpPort());
    }

    @Test
    public void loggedInTheListShowsTheAccountsDvrsRefreshesAndDeletesThemAndLogsInAgainWhenTheTokenExpired()
            throws Exception {
        logIn();
        StandInDvr d = dvr();
        camera("Shop", d);
        Activity a = start(null);
        await(() -> list(a).getCount() == 1);
        assertEquals("Shop;", names(a));
        // The login line names the account whose token is in preferences.
        assertEquals("Logged in: " + user, ((TextView) a.findViewById(R.id.txt_loginmsg_serverlist)).getText().toString());

        camera("Garage", d);
        // Replaces the valid token with one the cloud does not know, so the refresh has to log in
        // again.
        app.getSharedPreferences("PrefName", 0).edit().putString("X-AUTH-TOKEN", "expired").commit();
        touch(a.findViewById(R.id.layout_refreshlist));
        await(() -> list(a).getCount() == 2);
        assertEquals("Shop;Garage;", names(a));
        // The newly stored token maps to the user, which shows that a new login took place.
        assertEquals(user, cloud.tokens.get(app.getSharedPreferences("PrefName", 0).getString("X-AUTH-TOKEN", "")));

        // Unlike a local delete, no confirmation is pressed here. The row goes only after the
        // cloud has dropped the camera.
        contextMenu(a, 0, R.id.m_delete);
        await(() -> cloud.cameras(user).size() == 1);
        await(() -> list(a).getCount() == 1);
        assertEquals("Garage;", names(a));
    }

    @Test
    public void aQrLinkOpenedWhileLoggedInAddsItsDvrToTheAccount() throws Exception {
        logIn();
        StandInDvr d = dvr("mac=00AABB001122");
        // A VIEW intent built on the app's own scheme, carrying the MAC, address and ports as id,
        // ddns, p1 and p2.
        Activity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme)
                + "://qr?id=00AABB001122&ddns=127.0.0.1&p1=" + d.config.httpPort + "&p2=" + d.config.rtspPort)));
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        child(a, AddConnectionForSequrinet.class, c -> {
            c.findViewById(R.id.finger).getAnimation().setAnimationListener(null);  // its hint restarts itself for good
            ((EditText) c.findViewById(R.id.dvr_server_name_for_sequrinet)).setText("Shop");
            ((EditText) c.findViewById(R.id.user_id_for_sequrinet)).setText("admin");
            ((EditText) c.findViewById(R.id.user_pw_for_sequrinet)).setText("1234");
            touch(c.findViewById(R.id.save_add_sequrinet_server));
        });
        await(() -> cloud.cameras(user).size() == 1);
        assertEquals("00AABB001122", cloud.cameras(user).get(0).get("camMacAddress").getAsString());
        // The address saved is the one in the link, even though nothing was typed into the address
        // field.
        assertEquals("the link's address", "127.0.0.1", cloud.cameras(user).get(0).get("url").getAsString());
    }

    @Test
    public void aCloudDvrWithARelayContractConnectsThroughTheRelay() throws Exception {
        logIn();
        StandInDvr d = dvr("mac=0011AABBCC01");
        // This property maps the DVR's MAC to its real loopback address and ports, the route the
        // relay uses.
        System.setProperty("pdc.dvr.0011AABBCC01", "127.0.0.1:" + d.config.httpPort + ":" + d.config.rtspPort);
        ServerSocket s = new ServerSocket(0);
        int unreachable = s.getLocalPort();
        s.close();
        // The cloud camera records a port where nothing listens, so a direct connection cannot
        // work.
        int camIdx = cloud.addCamera(user, "Shop", d.config.mac, "127.0.0.1", unreachable, d.config.rtspPort);
        // Changes the JSON object that cloud.cameras returned, giving the camera a contract
        // number.
        cloud.cameras(user).get(0).addProperty("contractNo", "C-1");
        DBAdapter db = DBAdapter.getInstance(app);
        db.open();
        db.addConnection_for_sequri(d.config.mac, "admin", "1234", 1, camIdx, "Shop", user);
        db.close();
        Activity a = start(null);
        await(() -> list(a).getCount() == 1);

        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        Connection opened = awaitLiveView(a);
        // The opened connection does not use the recorded port, so the DVR was reached another
        // way; the connection mode recorded in ITX must be 3.
        assertNotEquals(unreachable, opened.getHttpPort());
        assertEquals(3, ITX.eNT_Network_Connection);
    }

    @Test
    public void aCloudDvrReachedDirectlyPassesItsContractNumberOnToTheLiveView() throws Exception {
        logIn();
        camera("Shop", dvr("mac=0011AABBCC02"));  // no relay for this MAC: the DVR's own address answers
        cloud.cameras(user).get(0).addProperty("contractNo", "C-2");
        Activity a = start(null);
        await(() -> list(a).getCount() == 1);

        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        Parcel p = Parcel.obtain();
        // Writes the Connection to a Parcel and rewinds to position 0 before reading it back, so
        // the contract number must also survive parceling.
        awaitLiveView(a).writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals("C-2", Connection.CREATOR.createFromParcel(p).getContractNo());
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads; any new request queue adds more.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void resumesAndTheLoginStartNoNewRequestThreadsAndARefusedTokenAtTheLoginStillShowsTheList() throws Exception {
        addDvr("Shop", 80, "1234");
        ActivityController<ConnectionListActivity> c = Robolectric.buildActivity(ConnectionListActivity.class).setup();
        long threads = volleyThreads();
        for (int i = 0; i < 3; i++)
            c.pause().resume();
        assertEquals(threads, volleyThreads());

        logIn();
        app.getSharedPreferences("PrefName", 0).edit().putString("X-AUTH-TOKEN", "expired").commit();
        // After the refused token, the list must still show the local DVR once the progress dialog
        // closes, again without new request threads.
        c.pause().resume();  // the login: the account's DVRs are asked for, and the token is refused
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Shop;", names(c.get()));
        assertEquals(threads, volleyThreads());
    }
}
