/*
 * Drives the account and add-camera screens through Robolectric against the shared StandInCloud,
 * then checks what the cloud and the app's SharedPreferences and DBAdapter tables hold afterwards.
 * setUp gives every test its own cloud account. Screens are built with setup(), filled through
 * their EditTexts and triggered by click or touch. The waitFor and saveAndGetCamera helpers then
 * run the main looper until the background replies have been handled. The add-camera tests pause
 * the choreographer first and start StandInDvr instances or QR images for the app to read.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

import standin.cloud.StandInCloud;
import standin.dvr.DvrConfig;
import standin.dvr.StandInDvr;
import standin.scanner.ScanActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Counts setUp calls in this JVM, so account ids stay distinct even when two tests start
     * within the same nanoTime remainder.
     */
    private static int n;
    /**
     * One cloud instance is shared by every test, so its accounts, tokens and cameras pile up
     * across tests and each test works only on its own fresh user.
     */
    private StandInCloud cloud;
    /**
     * The "PrefName" file from the test application, where the tests look for X-AUTH-TOKEN,
     * SequriID and mobileTokenIDX or place them.
     */
    private SharedPreferences prefs;
    private String user;

    @Before
    public void setUp() throws Exception {
        cloud = StandInCloud.shared();
        // Builds an id from the counter and the last five decimal digits of nanoTime. For example,
        // call 3 with nanoTime ending in 12345 gives "user312345".
        user = "user" + (++n) + System.nanoTime() % 100000;
        cloud.addAccount(user, "secret12", user + "@mail.example");
        // Opened after the account exists; nothing is written here, so a test starts with whatever
        // the test application's preferences hold.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
    }

    /**
     * Polls for up to ten real seconds. Each pass runs everything queued on the paused main
     * looper, then sleeps 10 ms so network threads can post their replies.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more after the loop, so a success on the very last pass still
        // counts and a timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Dispatches a lone ACTION_UP at (0,0) with zero times, with no ACTION_DOWN before it,
     * straight into the view.
     */
    static void touchUp(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Returns as soon as the button is released; the login completes asynchronously, so callers
     * must wait on the returned activity.
     */
    private SequrinetLoginActivity login(String pw) {
        SequrinetLoginActivity a = Robolectric.buildActivity(SequrinetLoginActivity.class).setup().get();
        type(a, R.id.sequrinet_id_edit, user);
        type(a, R.id.sequrinet_pw_edit, pw);
        touchUp(a.findViewById(R.id.sequrinet_login_btn));
        return a;
    }

    @Test
    public void loginStoresTokenAndSendsPushId() throws Exception {
        SequrinetLoginActivity a = login("secret12");
        waitFor(a::isFinishing);
        // The screen finishes with result code 200, not RESULT_OK.
        assertEquals(200, shadowOf(a).getResultCode());
        // The "none" default cannot be a key in cloud.tokens, so the check fails if no token was
        // stored. Otherwise the stored token must map back to this user.
        assertEquals(user, cloud.tokens.get(prefs.getString("X-AUTH-TOKEN", "none")));
        String regId = GCMRegistrar.getRegistrationId(a);
        assertFalse(regId.isEmpty());
        // The registration id must reach the cloud as the deviceToken of the account's first phone
        // entry.
        assertEquals(regId, cloud.phones(user).get(0).get("deviceToken").getAsString());
        // The -1 default makes the check fail if the app never stored the index that the cloud
        // assigned.
        assertEquals(cloud.phones(user).get(0).get("tokenIdx").getAsInt(), prefs.getInt("mobileTokenIDX", -1));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        SequrinetLoginActivity a = login("wrong");
        // The refusal shows only as a toast, so the wait polls the latest toast text.
        waitFor(() -> a.getString(R.string.invalidlogininfo).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // A null default separates "never stored" from any stored value.
        assertNull(prefs.getString("X-AUTH-TOKEN", null));
    }

    /**
     * Fills a valid form with matching passwords and the agreement box ticked, so only the id
     * decides between acceptance and refusal.
     */
    private SignUpActivity signUp(String id) {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(a, R.id.edt_signup_id, id);
        type(a, R.id.edt_signup_email, "new@mail.example");
        type(a, R.id.edt_signup_pw, "abcd1234");
        type(a, R.id.edt_signup_pw_confirm, "abcd1234");
        ((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
        a.findViewById(R.id.btn_signup_done).performClick();
        return a;
    }

    @Test
    public void signUpCreatesAnAccount() throws Exception {
        // Prefixing "n" gives an id that no account has yet, e.g. "nuser312345".
        String id = "n" + user;
        SignUpActivity a = signUp(id);
        waitFor(a::isFinishing);
        assertTrue(cloud.accounts.containsKey(id));
    }

    @Test
    public void signUpWithATakenIdIsRefused() throws Exception {
        // Reuses the id that setUp already registered, so the cloud reports a duplicate.
        SignUpActivity a = signUp(user);
        TextView warning = a.findViewById(R.id.validate_id_warning_msg);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.idduplicate), warning.getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void findPasswordShowsTheEmail() throws Exception {
        SequrinetFindPasswordActivity a = Robolectric.buildActivity(SequrinetFindPasswordActivity.class).setup().get();
        type(a, R.id.edt_findpasswd_id, user);
        a.findViewById(R.id.btn_findpasswd).performClick();
        TextView email = a.findViewById(R.id.txt_findpasswd_email);
        // The email text is read only once the result layout is shown, because the request
        // completes off the main thread.
        waitFor(() -> a.findViewById(R.id.layout_findpasswd_result).getVisibility() == View.VISIBLE);
        assertEquals(user + "@mail.example", email.getText().toString());
    }

    @Test
    public void logoutClearsTokenAndId() throws Exception {
        // Places the same token in the cloud and in preferences that a real login would leave, so
        // the logout request is accepted.
        cloud.tokens.put("token-" + user, user);
        prefs.edit().putString("X-AUTH-TOKEN", "token-" + user).putString("SequriID", user).commit();
        SequrinetSettingActivity a = Robolectric.buildActivity(SequrinetSettingActivity.class).setup().get();
        a.findViewById(R.id.btn_securinet_logout).performClick();
        waitFor(a::isFinishing);
        assertNull(prefs.getString("X-AUTH-TOKEN", null));
        assertNull(prefs.getString("SequriID", null));
        // Logout must also invalidate the token on the cloud side, not only clear it locally.
        assertFalse(cloud.tokens.containsKey("token-" + user));
    }

    // AddConnectionForSequrinet's finger hint restarts itself when it ends, so with Robolectric's default
    // choreographer (each frame advances the clock) the main looper never goes idle. Paused, a frame waits
    // for the clock: saveAndGetCamera advances it in bounded steps, which also lets the view traversal
    // (whose sync barrier holds back Volley's replies) run.
    private AddConnectionForSequrinet addScreen(Intent intent) {
        ShadowChoreographer.setPaused(true);
        // Gives the screen a logged-in state whose token the cloud accepts, so its camera requests
        // are authorised.
        cloud.tokens.put("token-" + user, user);
        prefs.edit().putString("X-AUTH-TOKEN", "token-" + user).putString("SequriID", user).commit();
        return Robolectric.buildActivity(AddConnectionForSequrinet.class, intent).setup().get();
    }

    /**
     * Builds the screen's intent with the funcNum extra; the tests use 103, 104 and 108.
     */
    private static Intent mode(int funcNum) {
        return new Intent(RuntimeEnvironment.getApplication(), AddConnectionForSequrinet.class).putExtra("funcNum", funcNum);
    }

    /** The cloud refuses a MAC another camera has, so each test makes its own. */
    private static String newMac() {
        // Keeps the low 48 bits and prints them as 12 zero-padded upper-case hex digits. For
        // example, low bits 0x1F give "00000000001F".
        return String.format("%012X", System.nanoTime() & 0xFFFFFFFFFFFFL);
    }

    /**
     * Fills the camera name and the DVR login, saves, then looks up the camera the cloud now lists
     * under that name.
     */
    private JsonObject saveAndGetCamera(AddConnectionForSequrinet a, String name) throws Exception {
        type(a, R.id.dvr_server_name_for_sequrinet, name);
        type(a, R.id.user_id_for_sequrinet, "admin");
        type(a, R.id.user_pw_for_sequrinet, "1234");
        touchUp(a.findViewById(R.id.save_add_sequrinet_server));
        long end = System.currentTimeMillis() + 10000;
        // Each pass moves the virtual clock 20 ms, letting paused frames and Volley replies run,
        // and sleeps 10 ms of real time for network threads. The loop ends when the screen
        // finishes or ten seconds pass.
        while (!a.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Puts the latest toast in the failure message, since a refused save usually explains
        // itself there.
        assertTrue("not saved; last toast: " + ShadowToast.getTextOfLatestToast(), a.isFinishing());
        // Returns the first cloud camera with this exact name, or null if none matches.
        for (JsonObject cam : cloud.cameras(user))
            if (cam.get("camName").getAsString().equals(name))
                return cam;
        return null;
    }

    @Test
    public void addByFormRegistersTheMacReadFromTheDvr() throws Exception {
        Properties p = new Properties();
        p.setProperty("mac", newMac());
        // The DVR is set up with a known MAC; the form below never types one.
        StandInDvr d = new StandInDvr(new DvrConfig(p));
        d.start();
        AddConnectionForSequrinet a = addScreen(mode(103));
        // DDNS is released before the address and port fields are typed.
        touchUp(a.findViewById(R.id.DDNS));
        type(a, R.id.ipaddr_add, "127.0.0.1");
        type(a, R.id.httpport_add, "" + d.config.httpPort);
        type(a, R.id.rtspport_add, "" + d.config.rtspPort);
        JsonObject cam = saveAndGetCamera(a, "Shop");
        d.stop();
        // The cloud holds the MAC the DVR was configured with, so the app must have read it from
        // the running DVR.
        assertEquals(d.config.mac, cam.get("camMacAddress").getAsString());
        DBAdapter db = DBAdapter.getInstance(a).open();
        // The local row is looked up by the camIdx the cloud assigned, which links the two
        // records.
        Cursor c = db.fetchConnection_sequrinetIdx(cam.get("camIdx").getAsInt());
        assertTrue(c.moveToFirst());
        assertEquals("127.0.0.1", c.getString(c.getColumnIndexOrThrow("url")));
        c.close();
        db.close();
    }

    /** In the graphics mode that the app's start command runs in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addByQrScanRegistersTheScannedDvr() throws Exception {
        String mac = newMac();
        // The scanned text carries the MAC as id, the address as ddns, and the HTTP and RTSP ports
        // as p1 and p2.
        BitMatrix m = new QRCodeWriter().encode("http://qr.example/add?id=" + mac + "&ddns=dvr.example&p1=8080&p2=554",
                BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Copies the 200x200 matrix into pixels: set modules become black (0) and the rest white
        // (0xFFFFFF).
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File png = File.createTempFile("scan", ".png");
        ImageIO.write(img, "png", png);
        // Publishes the image path under standin.scanner.image before the scan screen is started.
        System.setProperty("standin.scanner.image", png.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddConnectionForSequrinet a = addScreen(mode(103));
        // This control is pressed with ACTION_DOWN, whereas the save control is released with
        // ACTION_UP.
        a.findViewById(R.id.conn_add_by_qrcode_for_sequrinet)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The screen must ask for a result with request code 3008, and the intent must resolve to
        // ScanActivity.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3008, scan.requestCode);
        assertEquals(ScanActivity.class.getName(),
                a.getPackageManager().resolveActivity(scan.intent, 0).activityInfo.name);
        // Runs the scanner on a copy of the intent, then returns its result code and data to the
        // add screen as if the scan had finished.
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class, new Intent(scan.intent)).setup().get();
        shadowOf(a).receiveResult(scan.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        JsonObject cam = saveAndGetCamera(a, "Gate");
        png.delete();
        assertEquals(mac, cam.get("camMacAddress").getAsString());
        // The address and HTTP port saved to the cloud come from the scanned ddns and p1 values.
        assertEquals("dvr.example", cam.get("url").getAsString());
        assertEquals(8080, cam.get("httpPort").getAsInt());
    }

    @Test
    public void editChangesTheCameraInTheAccountAndLocally() throws Exception {
        String mac = newMac();
        // Sets up an existing camera in both places: the cloud entry, then a local row bound to
        // the same MAC, user and camIdx.
        int camIdx = cloud.addCamera(user, "Old", mac, "old.example", 80, 554);
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
        db.addConnection("Old", "old.example", 80, 554, "admin", "1234", 0, mac, user, camIdx);
        db.close();
        // Mode 104 takes the current values from extras, so the form opens filled with the
        // camera's old settings.
        AddConnectionForSequrinet a = addScreen(mode(104).putExtra("idx", camIdx).putExtra("url", "old.example")
                .putExtra("httpport", 80).putExtra("rtspport", 554).putExtra("serverName", "Old")
                .putExtra("userId", "admin").putExtra("userPw", "1234").putExtra("mac", mac).putExtra("autologin", 0));
        type(a, R.id.ipaddr_add, "new.example");
        JsonObject cam = saveAndGetCamera(a, "New");
        assertEquals("new.example", cam.get("url").getAsString());
        // Reopens the same adapter closed above to read the row after the screen's update.
        db.open();
        Cursor c = db.fetchConnection_sequrinetIdx(camIdx);
        assertTrue(c.moveToFirst());
        assertEquals("New", c.getString(c.getColumnIndexOrThrow("dvr_server_name")));
        assertEquals("new.example", c.getString(c.getColumnIndexOrThrow("url")));
        c.close();
        db.close();
    }

    @Test
    public void aPortTooLongForANumberGetsTheRangeMessage() throws Exception {
        AddConnectionForSequrinet a = addScreen(mode(103));
        type(a, R.id.dvr_server_name_for_sequrinet, "Shop");
        type(a, R.id.macaddr_add, newMac());
        // 80,800,000,000 has eleven digits and is above Integer.MAX_VALUE (2,147,483,647), so it
        // is out of int range.
        type(a, R.id.httpport_add, "80800000000");
        touchUp(a.findViewById(R.id.save_add_sequrinet_server));
        // The toast is read right after the release, with no wait, so this check runs
        // synchronously. The message starts with the rejected text.
        assertEquals("80800000000" + a.getString(R.string.add_dvr_err_httpabalable), ShadowToast.getTextOfLatestToast());
        touchUp(a.findViewById(R.id.DDNS));
        type(a, R.id.httpport_add, "80");
        // The HTTP port is valid this time, so only the oversized RTSP port can be rejected.
        type(a, R.id.rtspport_add, "55400000000");
        touchUp(a.findViewById(R.id.save_add_sequrinet_server));
        assertEquals("55400000000" + a.getString(R.string.add_dvr_err_rtspabalable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanInQrModeKeepsItsPortsAndACodeWithAWordForAPortIsRefused() throws Exception {
        // Mode 108 starts with the ports as string extras 80 and 554, which the scan result must
        // replace.
        AddConnectionForSequrinet a = addScreen(mode(108).putExtra("mac", newMac()).putExtra("url", "dvr.example")
                .putExtra("httpport", "80").putExtra("rtspport", "554"));
        String code = "http://qr.example/add?id=" + newMac() + "&ddns=dvr.example";
        // Calls onActivityResult directly with request code 3008, skipping the scanner screen.
        a.onActivityResult(3008, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code + "&p1=8080&p2=5540"));
        a.onResume();  // back from the scanner
        // The scanned ports survive the resume and are not reset to the 80 and 554 from the
        // intent.
        assertEquals("8080", ((EditText) a.findViewById(R.id.httpport_add)).getText().toString());
        assertEquals("5540", ((EditText) a.findViewById(R.id.rtspport_add)).getText().toString());

        // A non-numeric p1 makes the whole code invalid.
        a.onActivityResult(3008, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code + "&p1=web&p2=554"));
        assertEquals("Invalid QR CODE detected", ShadowToast.getTextOfLatestToast());
    }
}
