/*
 * A sign-up form. signUp() reads the four fields and works out one warning per group (ID, e-mail,
 * password), where the first failing rule wins. It then shows or hides each group's warning line
 * and stops on any warning or an unticked agreement box. Only after that is the JSON body sent to
 * the sign-up path, with a progress dialog. The reply's code selects success, an ID-taken warning
 * under the ID field, a parameter error or a network error.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
 * Creates a cloud account: ID, e-mail and password (twice), checked here, then sent to the service; a taken
 * ID is refused by the service. On success it returns to the login screen.
 */
public class SignUpActivity extends Activity {
    private Activity activity;
    ProgressDialog prg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up);
        activity = this;

        Button done = (Button) findViewById(R.id.btn_signup_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void signUp() {
        String id = ((EditText) findViewById(R.id.edt_signup_id)).getText().toString();
        String email = ((EditText) findViewById(R.id.edt_signup_email)).getText().toString();
        String pw = ((EditText) findViewById(R.id.edt_signup_pw)).getText().toString();
        String pwConfirm = ((EditText) findViewById(R.id.edt_signup_pw_confirm)).getText().toString();

        // 0 means no warning; any other value is a string resource id for showWarning. The ID
        // rules apply in order: not empty, 4-20 characters, a letter first, then ASCII letters and
        // digits only; e.g. "1abc" passes the length rule and fails on its first character.
        int idWarning = 0;
        if (id.length() == 0)
            idWarning = R.string.signupwarningid;
        else if (id.length() < 4 || id.length() > 20)
            idWarning = R.string.signupwarningidlength;
        else if (!Character.isLetter(id.charAt(0)))
            idWarning = R.string.signupwarningbeginletter;
        else if (!id.matches("[A-Za-z0-9]+"))
            idWarning = R.string.signupwarningonlyletter;

        // An empty address gets its own message; otherwise Android's EMAIL_ADDRESS pattern must
        // match the whole string.
        int emailWarning = 0;
        if (email.length() == 0)
            emailWarning = R.string.signupwarningemail;
        else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
            emailWarning = R.string.signupwarninginvalidemail;

        int pwWarning = 0;
        // The password rules apply in order: 8-20 characters, at least one ASCII letter and one
        // digit, then equal to the confirmation. For example, "abcdefgh" fails as weak, and a
        // mismatch is only reported once the password itself passes.
        if (pw.length() < 8)
            pwWarning = R.string.signupwarningpwshort;
        else if (pw.length() > 20)
            pwWarning = R.string.signupwarningpwlong;
        else if (!pw.matches(".*[A-Za-z].*") || !pw.matches(".*[0-9].*"))
            pwWarning = R.string.signupwarningpwweak;
        else if (!pw.equals(pwConfirm))
            pwWarning = R.string.signupwarningpwelse;

        // All three lines are refreshed on every attempt, so a warning from an earlier try
        // disappears once its group passes.
        showWarning(R.id.validate_id_warning_msg, idWarning);
        showWarning(R.id.validate_email_warning_msg, emailWarning);
        showWarning(R.id.validate_pw_warning_msg, pwWarning);
        if (idWarning != 0 || emailWarning != 0 || pwWarning != 0) {
            Toast.makeText(activity, getString(R.string.signupwarninginvalidentry), Toast.LENGTH_SHORT).show();
            return;
        }
        // The agreement is only checked once all fields pass, so its toast never appears together
        // with field warnings.
        if (!((CheckBox) findViewById(R.id.chk_signup_agree)).isChecked()) {
            Toast.makeText(activity, getString(R.string.signupwarningagree), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jParam = new JSONObject();
        try {
            jParam.put("userId", id);
            jParam.put("email", email);
            jParam.put("password", pw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IpexApiRequest req = new IpexApiRequest("/service/user/signup", jParam, signUpListener, signUpErrorListener);
        RequestManager.init(activity);
        RequestManager.getInstance().getRequestQueue().add(req);
        // Shown after queuing and cancelable; both listeners dismiss it.
        prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waitsignup), true, true);
    }

    /**
     * msg 0 hides the line; any other value goes to setText(int) as a string resource id.
     */
    private void showWarning(int viewId, int msg) {
        TextView warning = (TextView) findViewById(viewId);
        if (msg == 0) {
            warning.setVisibility(View.GONE);
        } else {
            warning.setText(msg);
            warning.setVisibility(View.VISIBLE);
        }
    }

    private Response.Listener<JSONObject> signUpListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            prg.dismiss();
            int code = response.optInt("code");
            if (code == 200) {
                Toast.makeText(activity, getString(R.string.completesignup), Toast.LENGTH_SHORT).show();
                finish();
            } else if (code == 409) {
                showWarning(R.id.validate_id_warning_msg, R.string.idduplicate);
            } else if (code == 400) {
                Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Response.ErrorListener signUpErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            prg.dismiss();
            Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };
}
