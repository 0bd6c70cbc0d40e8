package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static int n;
    private StandInCloud cloud;
    private SharedPreferences prefs;
    private String user;

    @Before
    public void setUp() throws Exception {
        cloud = StandInCloud.shared();
        user = "user" + (++n) + System.nanoTime() % 100000;
        cloud.addAccount(user, "secret12", user + "@mail.example");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void touchUp(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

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
        assertEquals(200, shadowOf(a).getResultCode());
        assertEquals(user, cloud.tokens.get(prefs.getString("X-AUTH-TOKEN", "none")));
        String regId = GCMRegistrar.getRegistrationId(a);
        assertFalse(regId.isEmpty());
        assertEquals(regId, cloud.phones(user).get(0).get("deviceToken").getAsString());
        assertEquals(cloud.phones(user).get(0).get("tokenIdx").getAsInt(), prefs.getInt("mobileTokenIDX", -1));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        SequrinetLoginActivity a = login("wrong");
        waitFor(() -> a.getString(R.string.invalidlogininfo).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(prefs.getString("X-AUTH-TOKEN", null));
    }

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
    public void signUpCreatesAnAccountThatLogsIn() throws Exception {
        String id = "n" + user;
        SignUpActivity a = signUp(id);
        waitFor(a::isFinishing);
        prefs.edit().putString("SequriID", id).putString("SequriPW", "abcd1234").commit();
        AtomicBoolean in = new AtomicBoolean();
        new SequrinetLoginModule(a, new SequrinetLoginModule.AfterLogin() {
            public void funcAfterLogin() { in.set(true); }
            public void failToLogin() { }
        }).sequrinetLogin();
        waitFor(in::get);
        assertEquals(id, cloud.tokens.get(prefs.getString("X-AUTH-TOKEN", "")));
    }

    @Test
    public void signUpWithATakenIdIsRefused() throws Exception {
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
        waitFor(() -> a.findViewById(R.id.layout_findpasswd_result).getVisibility() == View.VISIBLE);
        assertEquals(user + "@mail.example", email.getText().toString());
    }

    @Test
    public void logoutClearsTokenAndId() throws Exception {
        cloud.tokens.put("token-" + user, user);
        prefs.edit().putString("X-AUTH-TOKEN", "token-" + user).putString("SequriID", user).commit();
        SequrinetSettingActivity a = Robolectric.buildActivity(SequrinetSettingActivity.class).setup().get();
        a.findViewById(R.id.btn_securinet_logout).performClick();
        waitFor(a::isFinishing);
        assertNull(prefs.getString("X-AUTH-TOKEN", null));
        assertNull(prefs.getString("SequriID", null));
        assertFalse(cloud.tokens.containsKey("token-" + user));
    }
}
