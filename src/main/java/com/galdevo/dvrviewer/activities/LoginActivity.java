/*
 * Runs a login handshake against a DVR before returning a connection to the calling activity. The
 * connection arrives as the "conn" intent extra, and onResume either connects at once or first
 * asks for an ID and password in a dialog. connect sends a live status request over http, retrying
 * once over https on NoConnectionError, and the response code decides success or failure. The
 * shared http_goal map records login progress as 0, 1 or -1, and connectionSuccess and
 * connectionAbnormal read it to choose between RESULT_OK, with the connection attached, and
 * RESULT_CANCELED.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends Activity {

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Ids for the managed dialogs that showDialog, dismissDialog and removeDialog pass to
     * onCreateDialog.
     */
    private static final int CONNECTING_PROGRESS_DIALOG = 0;
    private static final int LOG_IN_DIALOG = 1;

    /**
     * The connection being tried; it is replaced with a new instance when login details are typed
     * in or when a live status success finds no RTSP port.
     */
    Connection conn;

    /**
     * Never assigned in this class, so every Connection built here gets the default 0.
     */
    private long rowId;
    TimezoneController connTz;

    private RequestManager mRequestManager;
    private RequestQueue mRequestQueue;

    /**
     * bIsConnectStart stops onResume from starting a second attempt on later resumes;
     * bIsHttpsTried limits the https fallback to one try.
     */
    private boolean bIsConnectStart;
    private boolean bIsHttpsTried;

    /**
     * Progress per step, with 0 for not done, 1 for success and -1 for failure; initVars seeds
     * "http_login" so the unboxing reads in connectionSuccess and connectionAbnormal find a value.
     */
    private Map<String, Integer> http_goal = new HashMap<String, Integer>();

    /**
     * Handles the live status reply, whether it came over http or https.
     */
    private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            Map<String,String> responseMap = NfApiStringRequest.parseString(response);
            // The map is turned into a code that picks the branch below; codes outside 0 to 5
            // match no case, so the activity stays open with the progress dialog showing.
            int resultChkConn = NfApiStringRequest.checkResponse(responseMap);

            NfApiLiveStatusRequest.procLiveStatus(responseMap, resultChkConn);

            switch(resultChkConn) {
                case 0:

                    // With no usable RTSP port, the connection is rebuilt with the same host,
                    // ports and credentials so it can be returned to the caller.
                    if(conn.getRtspPort() <= 0)
                    {
                        conn =new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getIsSequrinet(), "", -1, "m",ITX.DEFAULT_SSL);
                    }
                    // Must be set before connectionSuccess, which only returns the connection when
                    // this value is 1.
                    http_goal.put("http_login", 1);
                    LoginActivity.this.connectionSuccess();

                    logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());

                    break;

                case 1:

                    Toast.makeText(getBaseContext(), "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();

                    // Cases 1 to 4 finish without calling setResult, so the caller receives
                    // Android's default RESULT_CANCELED and no intent data.
                    LoginActivity.this.finish();

                    break;

                case 2:

                    Toast.makeText(getBaseContext(), "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();

                    LoginActivity.this.finish();

                    break;

                case 3:


                    Toast.makeText(getBaseContext(), "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();

                    LoginActivity.this.finish();

                    break;

                case 4:


                    Toast.makeText(getBaseContext(), "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();

                    LoginActivity.this.finish();
                    break;

                case 5:
                    // Only this case puts the device's own return_msg ahead of the generic text.
                    Toast.makeText(getBaseContext(), responseMap.get("return_msg") + "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultChkConn), Toast.LENGTH_SHORT).show();
                    LoginActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Either retries over https or reports failure, depending on the error type and whether https
     * was already tried.
     */
    private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            //No connection: retry the live status request over https, once
            if (error instanceof NoConnectionError && !bIsHttpsTried) {
                // Set before sending the retry, so a second NoConnectionError from the https
                // request takes the failure branch and cannot loop.
                bIsHttpsTried = true;
                try {
                    // Same request as in connect, but over https, using the same listeners so
                    // replies are handled in the same way.
                    NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
                    liveStatusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    liveStatusRequest.setTag("login");
                    mRequestQueue.add(liveStatusRequest);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            } else {
                //live_status 접속 실패 처리


                http_goal.put("http_login", -1);
                // http_login was set to -1 just above, so connectionAbnormal reaches
                // connectionFail and the caller gets RESULT_CANCELED.
                Toast.makeText(getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.",
                        Toast.LENGTH_SHORT).show();
                // Drops any other request still tagged "login" so no late callback runs after the
                // activity finishes.
                mRequestManager.getRequestQueue().cancelAll("login");
                LoginActivity.this.connectionAbnormal();
                LoginActivity.this.finish();

            }
        }
    };

    /**
     * Records an info.js reply and applies its values to the DVR info before running
     * connectionSuccess, which ends the login only if http_login is already 1.
     */
    private Response.Listener<String> infojsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            http_goal.put("http_infojs", 1);

            Map<String,String> responseMap = NfApiInfoJsRequest.parseInfoJs(response);
            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(responseMap);

            LoginActivity.this.connectionSuccess();
        }
    };

    private Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // This path marks only http_infojs, so connectionAbnormal calls connectionFail only if
            // http_login was already -1; otherwise finish() ends the activity with the default
            // result.
            http_goal.put("http_infojs", -1);
            Toast.makeText(getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.",
                    Toast.LENGTH_SHORT).show();
            mRequestManager.getRequestQueue().cancelAll("login");
            LoginActivity.this.connectionAbnormal();
            LoginActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_up);

        // The caller must put a Parcelable Connection under "conn"; getExtras() returns null when
        // the intent has no extras.
        conn = getIntent().getExtras().getParcelable("conn");

        bIsConnectStart = false;

        initVars(conn);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!bIsConnectStart)
        {
            bIsConnectStart = true;

            // Branches are checked in order: a valid connection goes straight to connect; a
            // missing or empty ID or password opens the login dialog; a Sequrinet entry connects
            // anyway; anything else is rejected at once.
            if (conn.isValid())
            {
                connect(conn);
            }
            else if (null == conn || conn.getUserId() == null || conn.getUserId().equals("") || conn.getUserPw() == null || conn.getUserPw().equals(""))
            {
                this.showDialog(LOG_IN_DIALOG);
            }
            else if(conn.getIsSequrinet())
            {
                connect(conn);
            }
            else
            {
                Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initVars(Connection conn)
    {
        // "http_login" must be present before any listener calls connectionSuccess or
        // connectionAbnormal.
        http_goal.put("http_login", 0);
        http_goal.put("http_auth", 0);
    }

    private void connect(Connection connection)
    {
        // The spinner stays up until connectionSuccess removes it or the activity finishes.
        this.showDialog(CONNECTING_PROGRESS_DIALOG);

        RequestManager.init(this.getBaseContext());
        HttpStack stack = new NfOkHttpStack();
        // The OkHttp based stack is set on the shared RequestManager before its queue is fetched
        // for the request below.
        RequestManager.getInstance().setHttpStack(stack);
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();

        try {
            NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, "http", connection.getHost(), connection.getHttpPort(), liveStatusListener, liveStatusErrorListener);
            liveStatusRequest.setUserNamePassword(connection.getUserId(), connection.getUserPw());
            // The "login" tag lets the error listeners and onDestroy cancel this request and its
            // https retry as one group.
            liveStatusRequest.setTag("login");
            mRequestQueue.add(liveStatusRequest);

        } catch (MalformedURLException e) {
            // An invalid URL built from the host and port ends the attempt with RESULT_CANCELED.
            e.printStackTrace();
            Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.", Toast.LENGTH_SHORT).show();
            connectionFail();
        }
    }

    /**
     * Applies the same code-to-outcome mapping as liveStatusListener, but takes the code as an
     * argument and does not touch http_goal.
     */
    private void connect(Connection conn, int resultChkConn)
    {
        logger.debug("Try connect");
        switch(resultChkConn) {
            case 0:

                if(conn.getRtspPort() <= 0)
                {
                    // This assigns the parameter, not the field, so only the debug log below sees
                    // the rebuilt connection.
                    conn =new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getIsSequrinet(), "", -1, "m",ITX.DEFAULT_SSL);
                }
                LoginActivity.this.connectionSuccess();

                logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());

                break;

            case 1:

                Toast.makeText(this, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();

                LoginActivity.this.finish();

                break;

            case 2:

                Toast.makeText(this, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();

                LoginActivity.this.finish();

                break;

            case 3:


                Toast.makeText(this, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();

                LoginActivity.this.finish();

                break;

            case 4:


                Toast.makeText(this, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();

                LoginActivity.this.finish();
                break;

            case 5:
                Toast.makeText(this, "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultChkConn), Toast.LENGTH_SHORT).show();
                LoginActivity.this.finish();
                break;
        }
    }

    private void connectionSuccess()
    {
        // removeDialog discards the cached dialog, so a later showDialog rebuilds it with the
        // current host in its message.
        LoginActivity.this.dismissDialog(CONNECTING_PROGRESS_DIALOG);
        LoginActivity.this.removeDialog(CONNECTING_PROGRESS_DIALOG);

        // Only a finished login returns the connection, so an info.js success that comes first
        // only closes the spinner.
        if(http_goal.get("http_login") == 1)
        {

            Intent intent = new Intent();
            intent.putExtra("conn", conn);
            this.setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Ends the attempt only when the login step itself failed.
     */
    private void connectionAbnormal()
    {
        if(http_goal.get("http_login") == -1)
        {
            connectionFail();
        }
    }

    private void connectionFail()
    {
        // The result intent carries no extras, so the caller gets no connection back.
        Intent intent = new Intent();
        this.setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {

        // mRequestManager is still null if connect never ran, for example when the login dialog
        // was cancelled.
        if(mRequestManager != null)
        {
            mRequestManager.getRequestQueue().cancelAll("login");
        }
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called by showDialog the first time each id is shown; the dialog is kept and reused until
     * removeDialog is called for that id.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case LOG_IN_DIALOG:

                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.login_dialog, null);

                final EditText inputId = (EditText) textEntryView.findViewById(R.id.input_id);
                final EditText inputPw = (EditText) textEntryView.findViewById(R.id.input_password);

                // The fields are filled with the stored credentials, which may be null or empty,
                // since that is what opens this dialog.
                inputId.setText(conn.getUserId());
                inputPw.setText(conn.getUserPw());

                dialog = new AlertDialog.Builder(LoginActivity.this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle("Input ID & Password")
                        .setView(textEntryView)
                        .setMessage("Connect to " + conn.getDvrServerName() + "\n(http://" + conn.getHost() + ":" + conn.getHttpPort() + ")")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()	// Ok button click listener
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Builds a fresh connection from the typed ID and password,
                                // keeping the host, ports and flags, and then connects with it.
                                conn =new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), inputId.getText().toString(), inputPw.getText().toString(), conn.getAutoLogin(), conn.getIsSequrinet(),"", -1, "m",ITX.DEFAULT_SSL);
                                connect(conn);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                {
                                    // Returning false below leaves the back key to normal dialog
                                    // handling, which cancels the dialog after the result is set.
                                    connectionFail();
                                }
                                return false;
                            }
                        }).create();

                break;

            case CONNECTING_PROGRESS_DIALOG:
                ProgressDialog progressDialog  = new ProgressDialog( this );
                dialog = progressDialog;

                progressDialog.getWindow().setFlags(LayoutParams.FLAG_DIM_BEHIND, LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage( "Connecting to " + conn.getDvrServerName() + ".\n(" + conn.getHost() + ":" + conn.getHttpPort() + ")\nPlease wait..."  );
                // A touch outside or the back key cancels the spinner, and the cancel listener
                // then ends the attempt with RESULT_CANCELED; pending "login" requests are
                // cancelled in onDestroy.
                progressDialog.setCanceledOnTouchOutside( true );
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        connectionFail();
                    }
                });
                break;

            // Unknown ids return null, which showDialog treats as an error.
            default:
                break;
        }
        return dialog;
    }
}
