/*
 * Reads the stored ID and password and posts them as j_username and j_password to the login path
 * through the shared Volley queue. On success, the returned token is saved under X-AUTH-TOKEN in
 * the same preferences file. Exactly one of the two callbacks runs for each call.
 */
package com.galdevo.dvrviewer.activities.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silent re-login to the cloud with the ID and password the login screen stored, for when the service says
 * the token has expired (code 401). A new token is stored before funcAfterLogin runs; no stored account, a
 * refused login or no answer calls failToLogin. Both run on the main thread.
 */
public class SequrinetLoginModule {
    public interface AfterLogin {
        void funcAfterLogin();

        void failToLogin();
    }

    private final Activity activity;
    private final AfterLogin afterLogin;

    public SequrinetLoginModule(Activity activity, AfterLogin afterLogin) {
        this.activity = activity;
        this.afterLogin = afterLogin;
    }

    public void sequrinetLogin() {
        final SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
        String userId = prefs.getString("SequriID", "");
        String userPw = prefs.getString("SequriPW", "");
        // If either value is missing, the login fails at once, without a network call.
        if (userId.equals("") || userPw.equals("")) {
            afterLogin.failToLogin();
            return;
        }
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("j_username", userId);
            jParam.put("j_password", userPw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IpexApiRequest loginReq = new IpexApiRequest("/j_spring_security_check", jParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing code, data or token throws JSONException and falls through to
                    // failToLogin, as does any code other than 200.
                    if (response.getInt("code") == 200) {
                        String token = response.getJSONObject("data").getString("X-AUTH-TOKEN");
                        // commit writes synchronously, so the token is saved before funcAfterLogin
                        // runs and can retry the request with it.
                        prefs.edit().putString("X-AUTH-TOKEN", token).commit();
                        afterLogin.funcAfterLogin();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                afterLogin.failToLogin();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here.
                afterLogin.failToLogin();
            }
        });
        RequestManager.init(activity);
        // The request is queued and the method returns at once; the answer comes later to one of
        // the listeners.
        RequestManager.getInstance().getRequestQueue().add(loginReq);
    }
}
