/*
 * Drives the app's Volley requests against a local DVR server from StandInDvr and checks what
 * their processing leaves in the shared ITX statics, NfAuthChecker and MyTimeZoneManager. Each
 * test calls start with settings such as "channels=8", which configure the server and build a
 * fresh queue; send then queues one request and pumps Robolectric's main looper until a listener
 * fires. Because results land in process-wide ITX fields, tests read them right after their own
 * request, and some reset a field first.
 */
package com.dallaria.httpapi.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;

/** The DVR HTTP layer against the stand-in DVR: login, device info, rights, time zone, PTZ, the sync controller. */
@RunWith(RobolectricTestRunner.class)
public class DvrHttpTest {
    private StandInDvr dvr;
    private RequestQueue queue;
    /**
     * Both listeners append here, so after send the first element is either the response String or
     * a VolleyError.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final Response.Listener<String> ok = r -> results.add(r);
    private final Response.ErrorListener failed = e -> results.add(e);

    private void start(String... settings) throws Exception {
        dvr = new StandInDvr(DvrConfig.fromArgs(settings));
        dvr.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        queue = MyVolley.newRequestQueue(app, new NfOkHttpStack());
    }

    @After
    public void stop() {
        queue.stop();
        dvr.stop();
    }

    /**
     * Results are cleared per call, so a test can send several requests. Volley delivers on the
     * main looper, which Robolectric runs only when idled, hence the polling; if nothing arrives
     * within 15 s, results.get(0) throws IndexOutOfBoundsException.
     */
    private Object send(NfApiStringRequest request, String user, String password) throws Exception {
        request.setUserNamePassword(user, password);
        results.clear();
        queue.add(request);
        for (long end = System.nanoTime() + 15_000_000_000L; results.isEmpty() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return results.get(0);
    }

    /**
     * Sends a live-status GET, parses the reply into a map and lets procLiveStatus copy the login
     * results into ITX, together with checkResponse's verdict; the map is returned so callers can
     * read return_code.
     */
    private Map<String, String> login(String user, String password) throws Exception {
        Object reply = send(new NfApiLiveStatusRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed),
                user, password);
        Map<String, String> map = NfApiStringRequest.parseString((String) reply);
        NfApiLiveStatusRequest.procLiveStatus(map, NfApiStringRequest.checkResponse(map));
        return map;
    }

    @Test
    public void liveStatusLoginWithBasic() throws Exception {
        // The configured channel count and software version must come back in ITX.infoDVRChannel
        // and ITX.swver, along with the group and user name.
        start("channels=8", "swver=50.1.0.58");
        assertEquals("0x00000000", login("admin", "1234").get("return_code"));
        assertEquals("ADMIN", ITX.loginGroup);
        assertEquals(8, ITX.infoDVRChannel);
        assertEquals("50.1.0.58", ITX.swver);
        assertEquals("admin", ITX.userName);
    }

    @Test
    public void liveStatusLoginWithDigest() throws Exception {
        // Same login under digest authentication, for a user configured as "op9,USER"; the group
        // checked below is that second field.
        start("auth=digest", "user.op=op9,USER");
        assertEquals("0x00000000", login("op", "op9").get("return_code"));
        assertEquals("USER", ITX.loginGroup);
        assertTrue(ITX.curr_gmttime > 0);
        // a challenge laid out otherwise: fields in another order, no qop, a padded nonce
        Map<String, String> challenge = Collections.singletonMap("WWW-Authenticate", "Digest nonce=\"bm9uY2U=\", realm=\"DVR\"");
        NfApiStringRequest request = new NfApiLiveStatusRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed);
        request.setUserNamePassword("op", "op9");
        request.setChallengeHeader(challenge);
        // Both request classes must build the Authorization header with realm before nonce and
        // copy the padded nonce unchanged, whatever order the challenge used.
        assertTrue(request.getHeaders().get("Authorization").contains("realm=\"DVR\", nonce=\"bm9uY2U=\""));
        ImaRequest ima = new ImaRequest("001122334455", new JSONObject(), null, null);
        ima.setChallengeHeader(challenge);
        assertTrue(ima.getHeaders().get("Authorization").contains("realm=\"DVR\", nonce=\"bm9uY2U=\""));
    }

    @Test
    public void wrongPasswordReachesTheErrorListener() throws Exception {
        // With default settings a wrong password must reach the error listener as
        // AuthFailureError, not as a String.
        start();
        Object reply = send(new NfApiLiveStatusRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed),
                "admin", "wrong");
        assertTrue(reply instanceof AuthFailureError);
    }

    @Test
    public void requestWithoutASchemeSendsItsParameters() throws Exception {
        // This constructor takes no scheme but a parameter map; the reply has to contain the
        // configured MAC for the "api" request to count as delivered.
        start("mac=00AABBCCDDEE");
        Object reply = send(new NfApiStringRequest(Request.Method.POST, "127.0.0.1", dvr.config.httpPort, "/cgi-bin/webra_fcgi.fcgi",
                Collections.singletonMap("api", "get_setup.system.info"), ok, failed), "admin", "1234");
        assertTrue((String) reply, ((String) reply).contains("macaddr=00AABBCCDDEE"));
    }

    @Test
    public void infoJsIntoITX() throws Exception {
        start("model=IPX_1600", "title.2=Door", "rtsp.port=8554", "covert=2");
        // Cleared first so the covert check can pass only on what this reply sets.
        ITX.infoCovertCh = null;
        Object reply = send(new NfApiInfoJsRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed,
                new Handler(Looper.getMainLooper())), "admin", "1234");
        // Channel-numbered settings land at index n-1: title.2 becomes infoCamTitle[1] and
        // covert=2 marks infoCovertCh[1].
        assertTrue(NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs((String) reply)));
        assertEquals("IPX_1600", ITX.infoModel);
        assertTrue(ITX.isSupportAdaptiveStream);
        assertEquals("Door", ITX.infoCamTitle[1]);
        assertEquals(8554, ITX.infoRTSPPort);
        assertEquals(1, ITX.infoCovertCh[1]);
    }

    @Test
    public void userAuthorityIntoNfAuthChecker() throws Exception {
        start("rights.USER=remote,arch,ptz");
        // The admin account must get PTZ, search and setup; the "user" account, under rights
        // "remote,arch,ptz", gets PTZ but not search.
        NfAuthChecker admin = new NfAuthChecker();
        admin.update(NfApiStringRequest.parseString((String) send(
                new NfApiAuthRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed), "admin", "1234")));
        assertTrue(admin.hasAuthority(ConnectController.PTZ_AUTHORITY) && admin.hasAuthority(ConnectController.SEARCH_AUTHORITY) && admin.hasAuthority(ConnectController.SETUP_AUTHORITY));
        NfAuthChecker user = new NfAuthChecker();
        user.update(NfApiStringRequest.parseString((String) send(
                new NfApiAuthRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed), "user", "1111")));
        assertTrue(user.hasAuthority(ConnectController.PTZ_AUTHORITY));
        assertFalse(user.hasAuthority(ConnectController.SEARCH_AUTHORITY));
    }

    @Test
    public void timeZoneIntoMyTimeZoneManager() throws Exception {
        start("tz.offset=-300", "dst=3,2,0,120,11,1,0,120,60");
        MyTimeZoneManager tz = NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString((String) send(
                new NfApiTimezoneRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed), "admin", "1234")));
        long july = 1782907200000L;     // 2026-07-01 12:00 UTC
        long january = 1767268800000L;  // 2026-01-01 12:00 UTC
        // 12:00 UTC must read as 07 in January and 08 in July, the extra hour coming from the DST
        // rule, which isDateAmongDST confirms for July only.
        assertEquals(8, tz.getCalendar(july).get(Calendar.HOUR_OF_DAY));
        assertEquals(7, tz.getCalendar(january).get(Calendar.HOUR_OF_DAY));
        assertTrue(tz.isDateAmongDST(july));
        assertFalse(tz.isDateAmongDST(january));
    }

    @Test
    public void ptzCommandKeepsItsOwnParametersAfterOtherRequestsWereBuilt() throws Exception {
        // ptz is built first and setPtz called only after two other requests were constructed, so
        // any parameter storage they shared would show up in the command the server records.
        start();
        ITX.swver = "49.0.0.1";
        NfApiPtzRequest ptz = new NfApiPtzRequest(Request.Method.POST, "http", "127.0.0.1", dvr.config.httpPort, ok, failed);
        new NfApiInfoJsRequest(Request.Method.GET, "http", "127.0.0.1", dvr.config.httpPort, ok, failed, null);
        new NfApiSystemInfoRequest(Request.Method.POST, "http", "127.0.0.1", dvr.config.httpPort,
                NfApiSystemInfoRequest.makeParam(), ok, failed);
        ptz.setPtz(1, 24, 60, 0, 0, 0);
        assertTrue(send(ptz, "admin", "1234") instanceof String);
        // commands holds what the server received, in order; index 0 is this PTZ call, and param1
        // "153,0,0" is the expected text for these arguments.
        Map<String, String> got = dvr.commands.get(0);
        assertEquals("set_live.live.ptz", got.get("api"));
        assertEquals("1", got.get("channel"));
        assertEquals("24", got.get("cmd"));
        assertEquals("153,0,0", got.get("param1"));
        assertEquals("0", got.get("param2"));
    }

    @Test
    public void connectControllerReadsInfoJsSynchronously() throws Exception {
        start("model=ANF_1234D", "channels=4", "mac=00AABBCCDDEE");
        // With sysdbCamTitle 0 and no titles configured, channel 4 is expected to be named "CAM
        // 4", at index 3.
        ITX.sysdbCamTitle = 0;
        Connection conn = new Connection(1, "dvr", "127.0.0.1", dvr.config.httpPort, 554, "admin", "1234", 1,
                false, "", -1, "m", "http");
        // checkConnection is expected to return 0 and to have filled ITX.macaddr and ITX.modelName
        // by the time it returns, with no looper pumping.
        assertEquals(0, ConnectController.getInstance(RuntimeEnvironment.getApplication()).checkConnection(conn, 4));
        assertEquals("00AABBCCDDEE", ITX.macaddr);
        assertEquals("ANF_1234D", ITX.modelName);
        assertEquals("CAM 4", ITX.infoCamTitle[3]);
    }
}
