/*
 * Shows a login form, sends the entered id and password as JSON through a Volley queue, and on a
 * 200 reply sends this device's push id, model and scheme to the token endpoint, using the
 * returned auth token as a header. The two requests run as a chain: loginListener queues the token
 * request, and updateTokenListener closes the progress dialog and ends the screen with
 * LOGIN_SUCCESS. The private preferences file "PrefName" is the shared state. onResume reads the
 * stored push id, the login listener saves the credentials and auth token, and the token listeners
 * set or clear enablePush.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.google.android.gcm.GCMRegistrar;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetLoginActivity extends Activity {

    // ----------------------------------------------------------------
    // member variables
    // ----------------------------------------------------------------
    private static final int LOGIN_SUCCESS = 200;
    /**
     * Set in onCreate so the anonymous listeners can pass the activity as a Context instead of
     * their own this.
     */
    private Activity activity;

    /**
     * Both are assigned in onResume, which always runs before any touch can start a login, so the
     * login listener can write through edit.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    /**
     * Starts as an unshown dialog created in onResume, so any listener can call dismiss on a
     * non-null object; each login tap replaces it with the shown dialog.
     */
    ProgressDialog prg;
    protected RequestQueue requestQueue;
    private HttpStack httpstack = new NfOkHttpStack();

    private String macAddr_for_PDC;

    // --- gcm register
    private String regId = "";

    // ----------------------------------------------------------------
    // core/subcriber
    // ----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.sequrinetlogin);

        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A failure here is only printed and leaves requestQueue null; a later add call then
            // throws inside the tap handler's own try and is printed there too.
            RequestManager.init(getBaseContext());
            // one queue for the screen, stopped in onDestroy
            if (requestQueue == null) requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);

        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = activity.getSharedPreferences("PrefName",
                Activity.MODE_PRIVATE);
        edit = prefs.edit();
        // An empty string means no push id has been stored yet, and that starts registration
        // below.
        regId = prefs.getString("mobileToken", "");

        if (regId.equals("")) {
            registGCM();
        } else {
            Log.e("deviceToken", "" + regId);
            Log.e("registerdonserver", "" + GCMRegistrar.isRegisteredOnServer(this));
        }

        Intent extra = getIntent();
        extra.getIntExtra("signup", 1);

        macAddr_for_PDC = extra.getStringExtra("macAddr");

        // Placeholder only; see the field comment on prg.
        prg = new ProgressDialog(activity);

        Button login = (Button) findViewById(R.id.sequrinet_login_btn);
        // onTouch fires for every motion event, so only ACTION_UP starts a login; returning false
        // leaves the event to the button's normal handling.
        login.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText edUserId = (EditText) findViewById(R.id.sequrinet_id_edit);
                    EditText edUserPwd = (EditText) findViewById(R.id.sequrinet_pw_edit);
                    String userId = edUserId.getText().toString();
                    String userPwd = edUserPwd.getText().toString();

                    try {
                        // login process

                        JSONObject jParam = new JSONObject();
                        jParam.put("j_username", userId);
                        jParam.put("j_password", userPwd);

                        // loginListener handles any reply that carries a body, and
                        // loginErrorListener handles transport or HTTP failures.
                        IpexApiRequest loginReq = new IpexApiRequest("/j_spring_security_check", jParam, loginListener, loginErrorListener);
                        requestQueue.add(loginReq);

                        // The dialog is indeterminate and cancelable. Volley delivers responses on
                        // the main thread, so even though the request is added first, no listener
                        // can dismiss the dialog before this line has run.
                        prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waitlogin), true, true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        TextView popup_signup = (TextView) findViewById(R.id.popup_signup);
        popup_signup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, SignUpActivity.class);
                    startActivity(intent);
                }
                // Returning true consumes the whole gesture, so the text view does no further
                // touch handling.
                return true;
            }
        });
        TextView txt_findpasswd = (TextView) findViewById(R.id.txt_findpasswd);
        txt_findpasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, SequrinetFindPasswordActivity.class);
                    startActivity(intent);

                }
                return true;
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a queue that failed to be created in onResume; stopping halts the
        // queue's dispatcher threads.
        if (requestQueue != null) requestQueue.stop();
    }

    // ----------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------
    private void registGCM() {
        GCMRegistrar.checkDevice(this);
        // Takes the id GCMRegistrar already holds. Only a non-empty id is copied to ITX.regId and
        // saved as mobileToken.
        regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            // register runs asynchronously, so the id read right afterwards can still be empty. In
            // that case nothing is saved here, and the login listener later checks ITX.regId.
            GCMRegistrar.register(this, getString(R.string.senderID));
            regId = GCMRegistrar.getRegistrationId(this);
        } else {
            ITX.regId = regId;

            SharedPreferences prefs = activity.getSharedPreferences(
                    "PrefName", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("mobileToken", regId);
            edit.commit();
        }

    }

    // ----------------------------------------------------------------
    // response listeners
    // ----------------------------------------------------------------

    private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // If the code key is missing, the JSONException is caught at the end and the
                // progress dialog stays shown.
                int code = response.getInt("code");
                // the response carries the auth token, so only the code is logged
                Log.d("devlog", "login response code: " + code);
                // On 200 the dialog is left open; the token request's listeners close it.
                if (LOGIN_SUCCESS == code) {
                    Toast.makeText(activity, R.string.ipex_logged_in, Toast.LENGTH_SHORT).show();

                    JSONObject data = response.getJSONObject("data");
                    String token = data.getString("X-AUTH-TOKEN");

                    // do update token

                    Log.e("sequrinet regid", "" + regId);
                    JSONObject jParam = new JSONObject();

                    // Uses ITX.regId when registration finished after onResume. If both are empty,
                    // the request still goes out with an empty deviceToken, and
                    // updateTokenListener then shows the register-failed message.
                    if (regId.equals("") && !ITX.regId.equals("")) {
                        regId = ITX.regId;
                    }
                    Log.e("scheme", getString(R.string.scheme));
                    jParam.put("deviceToken", regId);
                    jParam.put("deviceType", "android");
                    jParam.put("deviceName", Build.MODEL);
                    jParam.put("scheme", getString(R.string.scheme));

                    IpexApiRequest deviceReq = new IpexApiRequest("/service/user/token/info", jParam, updateTokenListener, updateTokenErrorListener);

                    try {
                        // The auth token from the login reply is added to the request's header
                        // map, and the map is set back. An AuthFailureError here is only printed,
                        // and the request is still queued without that header.
                        Map<String, String> params = deviceReq.getHeaders();
                        params.put("X-AUTH-TOKEN", token);
                        deviceReq.setHeaders(params);
                    } catch (AuthFailureError ae) {
                        ae.printStackTrace();
                    }
                    requestQueue.add(deviceReq);

                    // The fields are read again at reply time, so any text edited between the tap
                    // and the reply is what gets stored.
                    EditText sequriPW = (EditText) findViewById(R.id.sequrinet_pw_edit);
                    EditText edUserId = (EditText) findViewById(R.id.sequrinet_id_edit);

                    String userId = edUserId.getText().toString();

                    // These keys go through the editor opened in onResume. SequriAutologin marks
                    // that stored credentials are present.
                    edit.putString("SequriID", userId);
                    edit.putString("SequriPW", sequriPW.getText().toString());
                    edit.putString("X-AUTH-TOKEN", token);
                    edit.putBoolean("SequriAutologin", true);
                    edit.commit();

                } else {
                    // Codes 400, 401, 500 and 501 each show their own message; any other code, for
                    // example 403, shows the network error text.
                    prg.dismiss();
                    if (code == 400) {
                        Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
                    } else if (code == 401) {
                        Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
                    } else if (code == 500) {
                        Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
                    } else if (code == 501) {
                        Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // On a transport failure only the dialog and a toast change; the screen stays open so
            // the user can try again.
            prg.dismiss();
            Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };

    private Response.Listener<JSONObject> updateTokenListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // code stays 0 when the body has no readable code, and 0 falls into the generic
            // network error branch below.
            int code = 0;
            try {
                code = response.getInt("code");
            } catch (Exception e) {

            }
            if (code == 200) { // ok
                SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // A 200 with an empty regId means no push id was sent, so push is marked disabled.
                // The screen still finishes as a successful login.
                if (regId.equals("")) {
                    prg.dismiss();
                    Toast.makeText(activity, getString(R.string.ipex_register_failed), Toast.LENGTH_SHORT).show();
                    edit.putBoolean("enablePush", false);
                    edit.commit();
                    setResult(LOGIN_SUCCESS);
                    finish();
                } else {
                    int msgid = 0;
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // If data or tokenIdx is missing, the JSONException skips the whole
                        // commit, so none of these three keys is saved, yet the success toast and
                        // finish still follow.
                        int tokenIdx = data.getInt("tokenIdx");
                        edit.putInt("mobileTokenIDX", tokenIdx);
                        edit.putString("mobileToken", regId);
                        edit.putBoolean("enablePush", true);
                        edit.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    msgid = R.string.ipex_token_registered;
                    Toast.makeText(activity, msgid, Toast.LENGTH_SHORT).show();
                    prg.dismiss();
                    // ----------------------------------------------------
                    // finish action
                    // ----------------------------------------------------
                    setResult(LOGIN_SUCCESS);
                    finish();

                }
            } // ok

            else { // other code
                prg.dismiss();
                if (code == 400) {
                    Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
                } else if (code == 401) {
                    Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
                } else if (code == 500) {
                    Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
                } else if (code == 501) {
                    Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }

                // Any rejected token request still ends the screen with LOGIN_SUCCESS, because the
                // login step itself had already returned 200.
                setResult(LOGIN_SUCCESS);
                finish();
            }

        }
    };

    private Response.ErrorListener updateTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            prg.dismiss();
            SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Removing enablePush leaves the key absent instead of false. Unlike the response
            // listener, this path leaves the screen open.
            edit.remove("enablePush");
            edit.commit();
            Toast.makeText(getBaseContext(), R.string.ipex_token_register_failed, Toast.LENGTH_SHORT).show();
        }
    };

    private Response.Listener<JSONObject> regist_deviceListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            // As in updateTokenListener, an unreadable code stays 0 and counts as a failure.
            int code = 0;
            try {
                code = response.getInt("code");
            } catch (Exception e) {

            }
            // Only code 200 shows the registered message; every other value, 0 included, shows the
            // failure message.
            if (code == 200) { // success
                Toast.makeText(activity, getString(R.string.ipex_registered), Toast.LENGTH_SHORT).show();
            } else { // fail
                Toast.makeText(activity, getString(R.string.ipex_register_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Response.ErrorListener regist_deviceErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Any transport failure shows the same failure message as a non-200 code, and nothing
            // is stored or dismissed.
            Toast.makeText(activity, getString(R.string.ipex_register_failed), Toast.LENGTH_SHORT).show();
        }
    };
}
