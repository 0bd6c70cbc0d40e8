/*
 * An account settings screen that shows either a login pane or a logout pane. The choice depends
 * on whether prefs "PrefName" hold an X-AUTH-TOKEN other than the default "none", checked again on
 * every onResume. Login opens SequrinetLoginActivity for a result and, when it comes back with
 * 200, returns 200 to this screen's own caller and closes. Logout sends the stored token as a
 * header to the logout path and shows a progress dialog. A 200 or 401 reply clears the stored
 * account keys and ITX.serverList.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Cloud account settings. Logged out: a pane whose button opens the login screen (a login is passed back as
 * result 200). Logged in: the account ID and a logout button; logout ends the token at the service, then the
 * stored token, ID and password are removed and the cloud DVR list is dropped.
 */
public class SequrinetSettingActivity extends Activity {
    /**
     * The result code the login screen returns on success; this screen passes it on unchanged to
     * its caller.
     */
    private static final int LOGIN_SUCCESS = 200;
    /**
     * The request code for the login screen, matched in onActivityResult.
     */
    private static final int OPEN_LOGIN_SEQURI = 102;
    private Activity activity;
    SharedPreferences prefs;
    ProgressDialog prg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sequrinetsetting);
        activity = this;
        prefs = getSharedPreferences("PrefName", Activity.MODE_PRIVATE);

        ((Button) findViewById(R.id.btn_securinet_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(activity, SequrinetLoginActivity.class), OPEN_LOGIN_SEQURI);
            }
        });
        ((Button) findViewById(R.id.btn_securinet_logout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing token reads as "none", the same marker for logged out; logout removes the key
        // rather than writing "none".
        boolean loggedIn = !prefs.getString("X-AUTH-TOKEN", "none").equals("none");
        ((LinearLayout) findViewById(R.id.securinet_setting_login_layout)).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        ((LinearLayout) findViewById(R.id.securinet_setting_logout_layout)).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.txt_id_info)).setText(getString(R.string.loginedmsg) + prefs.getString("SequriID", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of login, leaves this screen open, and onResume
        // then redraws the panes.
        if (requestCode == OPEN_LOGIN_SEQURI && resultCode == LOGIN_SUCCESS) {
            setResult(LOGIN_SUCCESS);
            finish();
        }
    }

    private void logout() {
        IpexApiRequest req = new IpexApiRequest("/service/user/logout", new JSONObject(), logoutListener, logoutErrorListener);
        try {
            // The token is added to the request's header map before it is queued; if getHeaders
            // throws, the request is still sent, without the token.
            Map<String, String> headers = req.getHeaders();
            headers.put("X-AUTH-TOKEN", prefs.getString("X-AUTH-TOKEN", "none"));
            req.setHeaders(headers);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        RequestManager.init(activity);
        RequestManager.getInstance().getRequestQueue().add(req);
        // Shown after queuing, indeterminate and cancelable; both listeners dismiss it, so every
        // reply ends it.
        prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waitlogout), true, true);
    }

    private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            prg.dismiss();
            // A missing code reads as 0, takes the failure branch and keeps the stored token.
            int code = response.optInt("code");
            // 401: the token had already ended at the service, so the account is logged out there too
            if (code == 200 || code == 401) {
                // Token, ID, password and auto-login are removed together in one commit, so the
                // next check for a token finds the user logged out.
                prefs.edit().remove("X-AUTH-TOKEN").remove("SequriID").remove("SequriPW").remove("SequriAutologin").commit();
                // Drops the in-memory cloud DVR list.
                ITX.serverList.clear();
                Toast.makeText(activity, getString(R.string.ipex_logged_out), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(activity, getString(R.string.ipex_logout_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            prg.dismiss();
            Toast.makeText(activity, getString(R.string.ipex_logout_failed), Toast.LENGTH_SHORT).show();
        }
    };
}
