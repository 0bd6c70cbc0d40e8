/*
 * A screen with an ID field and two buttons. The find button wraps the ID in a JSON body and
 * queues an IpexApiRequest to the password-find path, and the close button finishes. The reply
 * listener switches on the body's "code": 200 swaps the request pane for the result pane showing
 * the returned e-mail, 400 shows the invalid-login toast, and any other code or a transport error
 * shows the network toast.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Find password: the account ID is sent to the service, which mails the password to the account's e-mail
 * address; the result pane shows that address.
 */
public class SequrinetFindPasswordActivity extends Activity {
    /**
     * Kept for the listeners, which are field initialisers and show their toasts against this
     * activity.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.findpassword);
        activity = this;

        ((Button) findViewById(R.id.btn_findpasswd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jParam = new JSONObject();
                try {
                    // The ID is sent as typed; an empty field is not checked here and goes out as
                    // an empty ID.
                    jParam.put("userId", ((EditText) findViewById(R.id.edt_findpasswd_id)).getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // RequestManager.init is called on every click, before getInstance is used.
                RequestManager.init(activity);
                RequestManager.getInstance().getRequestQueue().add(
                        new IpexApiRequest("/service/user/password/find", jParam, findListener, findErrorListener));
            }
        });
        ((Button) findViewById(R.id.btn_findpasswd_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private Response.Listener<JSONObject> findListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // optInt gives 0 when "code" is missing or not a number, and 0 falls into the
            // network-error branch.
            int code = response.optInt("code");
            // On 200 the request pane is hidden and the result pane shown, so the find button is
            // no longer reachable on this screen.
            if (code == 200) {
                ((TextView) findViewById(R.id.txt_findpasswd_email)).setText(response.optJSONObject("data").optString("email"));
                ((LinearLayout) findViewById(R.id.layout_findpasswd_request)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.layout_findpasswd_result)).setVisibility(View.VISIBLE);
            } else if (code == 400) {
                Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Response.ErrorListener findErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };
}
