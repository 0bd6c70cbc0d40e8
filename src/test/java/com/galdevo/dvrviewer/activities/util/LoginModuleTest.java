/*
 * Tests connecting to DVRs through the LoginModule singleton, with a plain Activity and a Handler
 * in place of the DVR list. The handler copies every message it receives into messages, and
 * await() idles the main looper until a message with the wanted what arrives. This lets a test
 * wait for results posted later from network threads. setActivity_before_doConnect must come
 * before tryConnect, as connect() shows, and every DVR started here is kept in dvrs and stopped
 * after the test.
 */
package com.galdevo.dvrviewer.activities.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.ConnectionListFragment;
import com.galdevo.dvrviewer.activities.LoginActivity;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.LoginInputDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;

/**
 * Connecting to a DVR through LoginModule as the DVR list drives it (J5, J26), for what the list's own tests
 * don't reach: a plain Activity stands in for ConnectionListFragment, and the handler keeps LoginModule's messages.
 * Also LoginActivity, the login screen started with the DVR's connection as its "conn" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginModuleTest {
    static {
        // Set in a static block, so the property is in place when the class loads, before any test
        // runs.
        System.setProperty("dvrviewer.ima.host", "http://127.0.0.1:9");  // connection log: nothing listens
    }

    private final List<StandInDvr> dvrs = new ArrayList<StandInDvr>();
    private final List<Message> messages = new ArrayList<Message>();
    private Activity activity;

    /**
     * The handler runs on the main looper, so messages are handled only when the test idles that
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Copies the message, because the one passed in is recycled once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ITX.swver = null;
        // Clears ConnectController's static instance so it is created again with this test's
        // context.
        ReflectionHelpers.setStaticField(ConnectController.class, "connectionController", null);  // keeps its first context
    }

    @After
    public void tearDown() {
        for (StandInDvr d : dvrs)
            d.stop();
    }

    /**
     * settings are key=value strings read by DvrConfig.fromArgs.
     */
    private StandInDvr dvr(String... settings) throws Exception {
        StandInDvr d = new StandInDvr(DvrConfig.fromArgs(settings));
        d.start();
        dvrs.add(d);
        return d;
    }

    private static Connection local(int httpPort, String id, String pw) {
        // The false flag and the cloud index of -1 make this a local DVR, unlike the connections
        // below that pass true.
        return new Connection(7, "Shop", "127.0.0.1", httpPort, 554, id, pw, 1, false, "", -1, "m", ITX.DEFAULT_SSL);
    }

    /** Connects as the list does (openLive), then waits for the message `what`. */
    private Message connect(Connection conn, int what) throws Exception {
        LoginModule.getInstance().setActivity_before_doConnect(activity, handler);
        LoginModule.getInstance().tryConnect(conn);
        return await(what);
    }

    private Message await(int what) throws Exception {
        // Polls for up to 40 s; the whole list is searched on every round, so a second await can
        // return a message that arrived earlier.
        for (long end = System.nanoTime() + 40_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages)
                if (m.what == what)
                    return m;
            Thread.sleep(10);
        }
        // The failure names the first message received, if any, to show what came instead.
        throw new AssertionError("no message " + what + ", got " + (messages.isEmpty() ? "none" : messages.get(0).what));
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksForIdAndPasswordThenLogsInWithTheLiveStatusCall() throws Exception {
        // Empty id and password in the connection make the module ask for them in a dialog.
        StandInDvr dvr = dvr("auth=digest", "user.op=op9,MANAGER");  // Digest only: Basic is answered 401
        LoginModule.getInstance().setActivity_before_doConnect(activity, handler);
        LoginModule.getInstance().tryConnect(local(dvr.config.httpPort, "", ""));
        // Idling lets the module show its input dialog before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof LoginInputDialog);
        ((EditText) input.findViewById(R.id.input_id)).setText("op");
        ((EditText) input.findViewById(R.id.input_password)).setText("op9");
        click(input, R.id.btn_logindialog_ok);

        Connection opened = (Connection) await(LoginModule.CONNECT_SUCCESS).obj;
        assertEquals(dvr.config.httpPort, opened.getHttpPort());
        assertEquals("op", opened.getUserId());
        // The login group is what the DVR gives for the op user, as set by "user.op=op9,MANAGER".
        assertEquals("MANAGER", ITX.loginGroup);
        assertEquals(4, ITX.eNT_Network_Connection);
    }

    @Test
    public void aCloudDvrWithoutItsMacReportsTheMacTheDvrGives() throws Exception {
        StandInDvr dvr = dvr("mac=0011AABBCCDD");
        activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("SequriID", "ann").commit();
        // A cloud connection (flag true, cloud index 42) with an empty mac.
        Connection noMac = new Connection(-1, "Shop", "127.0.0.1", dvr.config.httpPort, 554, "admin", "1234", 1, true,
                "", 42, "a", ITX.DEFAULT_SSL);
        connect(noMac, LoginModule.CONNECT_SUCCESS);
        // After CONNECT_SUCCESS, a second message carries a Connection holding the mac the DVR
        // reported.
        assertEquals("0011AABBCCDD", ((Connection) await(ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEMINFO).obj).getMac());
    }

    private static LoginActivity loginScreen(Connection conn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("conn", conn);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void theLoginScreenEndsWithAFailureWhenNoDvrAnswersOrThePortIsNoPort() throws Exception {
        // Binding port 0 yields a free port; closing the socket leaves nothing listening on it
        // when the screen connects.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        LoginActivity a = loginScreen(local(port, "admin", "1234"));  // neither http nor then https answers
        for (long end = System.nanoTime() + 20_000_000_000L; !a.isFinishing() && System.nanoTime() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue("still connecting", a.isFinishing());
        // The failure ends as RESULT_CANCELED, with a result intent that is not null.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNotNull("the failure is the result", shadowOf(a).getResultIntent());

        // a cloud DVR's connection is tried even with a port below 0, which makes no address
        Connection noPort = new Connection(7, "Shop", "127.0.0.1", -2, 554, "admin", "1234", 1, true, "", -1, "m", ITX.DEFAULT_SSL);
        // No wait is needed here: the screen is already finishing when setup returns.
        assertTrue(loginScreen(noPort).isFinishing());
    }
}
