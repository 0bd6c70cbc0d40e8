/*
 * Runs one login attempt to a DVR and reports the outcome through a Handler that the caller
 * supplies. tryConnect resets the shared state and either connects at once with saved credentials
 * or asks for them in a LoginInputDialog. doConnect picks a direct (DDNS) path, a PDC path, or
 * both by the Connection's fields, and each path sends a live-status request to the device. Shared
 * flags let the first successful path post CONNECT_SUCCESS and cancel the rest, and CONNECT_FAIL
 * is posted only once every started path has failed. After a success, sendIMA posts a report that
 * carries the per-path results and the connect delay. setActivity_before_doConnect must be called
 * first, because every later step uses the stored context and handler.
 */
package com.galdevo.dvrviewer.activities.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dallaria.httpapi.proc.ImaRequest;
import com.dallaria.httpapi.proc.NfApiLiveStatusRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.nomad.pdc.Pdc;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.ConnectionListFragment;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.LoginInputDialog;

import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single shared instance holding the state of the current attempt; initVars resets it at the start
 * of each tryConnect, so only one attempt should run at a time.
 */
public class LoginModule {

    /**
     * Message.what codes sent to mHandler. For CONNECT_SUCCESS, obj is the Connection whose path
     * answered first; for CONNECT_FAIL, obj is the connection given to tryConnect.
     */
    public static final int CONNECT_SUCCESS = 1001;
    public static final int CONNECT_FAIL = 1002;
    /**
     * Sent when the user cancels the progress dialog or backs out of the login dialog.
     */
    public static final int CLOSE_ACTIVITY = 1005;

    /**
     * Set in initVars; pdcConnect uses it to build the PDC connection, and the PDC path is
     * finalized through it when it loses or fails.
     */
    private ConnectController connCtrl;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static LoginModule instance = null;
    private RequestManager mRequestManager;
    private RequestQueue mRequestQueue;
    /**
     * Stored as a Context but cast to Activity inside doConnect, so it must be the Activity passed
     * to setActivity_before_doConnect.
     */
    private Context activity;
    private ProgressDialog progressDialog;
    /**
     * Receives every result message; it stays null until setActivity_before_doConnect is called.
     */
    private Handler mHandler = null;
    /**
     * The connection passed to tryConnect. It is used for dialog text, for the login dialog's
     * edits, for the failure message and for setMacAddress.
     */
    private Connection conn;
    /**
     * Per-path connections: connect and pdcConnect overwrite them, the listeners may replace them
     * with new objects, and sendIMA reads whichever one succeeded.
     */
    private Connection ddnsConn;
    private Connection pdcConn;
    private Thread ddnsThread;
    private Thread pdcThread;
    /**
     * Gate the queueing of live-status requests. They are cleared on success or failure, so a
     * later resend, such as the SSL-scheme retry, is built but never queued.
     */
    private boolean ddnsConnectingFlag = false;
    private boolean pdcConnectingFlag = false;
    /**
     * Mark a path as started and not yet failed. The failure handlers ignore reports for a path
     * whose flag is false, and they end the attempt only when both flags are false.
     */
    private boolean ddnsConnFlag = false;
    private boolean pdcConnFlag = false;
    private Thread sendIMAThread;
    /**
     * Base for delay_ms in the report sent by sendIMA.
     */
    private long connectionStartTime = 0;

    /**
     * Record which path reached connectionSuccess first, so a later success from the other path is
     * dropped.
     */
    private static boolean connectedDDNSFlag = false;
    private static boolean connectedPdcFlag = false;

    /**
     * Lazy creation without locking; the check and the assignment are not atomic, so first use
     * should come from a single thread.
     */
    public static LoginModule getInstance() {
        if (instance == null) {
            instance = new LoginModule();
        }
        return instance;
    }

    /**
     * Must precede tryConnect or openLoginDialog. The activity is used for toasts, dialogs, string
     * resources and the request queue, and the handler is used for every result.
     */
    public void setActivity_before_doConnect(Activity activity, Handler mViewHandler) {
        this.activity = activity;
        this.mHandler = mViewHandler;
    }

    /**
     * 초기화 작업
     * @param conn
     */
    private void initVars(Connection conn) {
        // Arms both connecting gates and clears all other flags. A path counts as active only once
        // doConnect sets its ddnsConnFlag or pdcConnFlag.
        this.conn = conn;
        ddnsConnFlag = false;
        pdcConnFlag = false;
        ddnsConnectingFlag = true;
        pdcConnectingFlag = true;
        connectedDDNSFlag = false;
        connectedPdcFlag = false;
        connCtrl = ConnectController.getInstance(activity);

        RequestManager.init(activity); // 최초 객체 생성시 한번 초기화가 필요함.
        // A new OkHttp-based stack is installed on every attempt, and the queue is read after that
        // so requests use this stack.
        HttpStack httpstack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(httpstack);
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
    }

    /**
     * 로그인을 시도하다.
     * id, pw, autologin값을 가져와 로그인을 실시한다.
     * @param conn Connection 객체
     */
    public void tryConnect(Connection conn) {
        // Connects straight away only with a non-empty id and password and autoLogin not 0. For
        // example, saved credentials with autoLogin 0 still open the login dialog.
        initVars(conn);
        if (conn.getUserId() != null && !conn.getUserId().equals("") && conn.getUserPw() != null && !conn.getUserPw().equals("") && conn.getAutoLogin() != 0)
            doConnect(conn);
        else
            showDialog(PROGRESS_DIALOG_TYPE.LOG_IN_DIALOG);
    }

    /**
     * 연결을 시작한다. Connection 객체를 참조하여 연결한다.
     * Idea : 요청 방식
     * case1: 외부 연결정보만 있는경우
     * case2: 외부, PDC 연결정보가 모두 있는경우
     * case3: PDC 연결정보가 없는 경우
     * case4: MAC 정보 없이 연결 후 MAC 주소 조회
     * @param conn Connection객체
     */
    public void doConnect(final Connection conn) {
        // A retry after a failure comes straight here: the failure cleared these, so set them again
        ddnsConnectingFlag = true;
        pdcConnectingFlag = true;
        // the connection log's delay counts from here on every path
        connectionStartTime = System.currentTimeMillis();
        // case1: 외부 연결정보만 있는경우
        if (conn.isValid() && !conn.getIsSequrinet()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the spinner only if none is visible, so a retry from the login
                            // dialog or a second path does not stack dialogs.
                            if (progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    // Set before the request is sent so that the failure handlers count this path
                    // as active.
                    ddnsConnFlag = true;
                    connect(conn);
                }
            });
            thread.run();
        }
        // case2: 외부, PDC 연결정보가 모두 있는경우
        else if (!conn.getMac().equals("") && conn.getIsSequrinet() && !conn.getContractNo().equals("null")) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    connectionStartTime = System.currentTimeMillis();
                    // Each path gets its own copy, so a scheme switch or a host replacement on one
                    // path does not touch the other path or conn.
                    pdcConn = new Connection(conn);
                    ddnsConn = new Connection(conn);
                    pdcThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pdcConnect(pdcConn);
                        }
                    });
                    ddnsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connect(ddnsConn);
                        }
                    });
                    // sw ver 체크해서 pdc만 or ddns + pdc 구분해서 진행
                    String swVer = "";
                    if (ITX.swver != null) {
                        swVer = ITX.swver.split("\\.")[3];
                    }
                    // Set before either thread starts. Otherwise a fast DDNS failure could find
                    // both flags false and report a failure for the whole attempt while PDC is
                    // still pending.
                    pdcConnFlag = true;
                    // pdc only 버전 체크
                    if (!swVer.equals("58")) {
                        ddnsConnFlag = true;
                        ddnsThread.start();
                    }
                    pdcThread.start();
                }
            });
            // The setup runs on a new thread, and the two request builders then run on their own
            // threads.
            thread.start();
        }
        // case3: PDC 연결정보가 없는 경우
        else if (!conn.getMac().equals("") && conn.getIsSequrinet() && conn.getContractNo().equals("null")) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    ddnsConnFlag = true;
                    connect(conn);
                }
            });
            thread.run();
        }
        // case4: MAC 정보 없이 연결 후 MAC 주소 조회
        else if (conn.getMac().equals("") && conn.getIsSequrinet()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null || !progressDialog.isShowing()) {
                                showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
                            }
                        }
                    });
                    ddnsConnFlag = true;
                    connect(conn);
                    // Queued right after the live-status request. Its result reaches the handler
                    // as MODIFY_DB_BY_P2P_GET_SYSTEMINFO, whether or not the login succeeds.
                    setMacAddress();
                }
            });
            thread.start();
        } else {
            // No case matched, for example an invalid non-Sequrinet connection.
            // connectionAbnormal(NONE) always passes its guard, clears every flag and cancels
            // queued requests; no handler message is sent.
            Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
            connectionAbnormal(CONN_TYPE.NONE);
        }
    }

    /**
     * 외부 연결 시도
     * @param conn
     */
    private void connect(Connection conn) {
        Log.d("LoginModule", "Try ddns connection");
        // Reassigned so that the error listener's scheme switch and retry act on this same object.
        ddnsConn = conn;
        try {
            NfApiLiveStatusRequest liveStatusRequest = null;

            liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, ddnsConn.getUseSSLString(), ddnsConn.getHost(), ddnsConn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
            liveStatusRequest.setUserNamePassword(ddnsConn.getUserId(), ddnsConn.getUserPw());
            // The tag lets cancelAll(this) remove the request once either path has succeeded or
            // the user cancels.
            liveStatusRequest.setTag(this);
            // After a success or failure on this path the gate is false, so a retry built here is
            // dropped without a callback.
            if (ddnsConnectingFlag) {
                mRequestQueue.add(liveStatusRequest);
            }
            Log.d("LoginModule", "connect to " + ddnsConn.getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A URL that cannot be built counts as a transport failure of the direct path.
            connectionFail(CONN_TYPE.DDNS);
        }
    }


    /**
     * PDC와의 연결 시도한다.
     * Connection 객체 중 NULL 여부를 따져야한다.
     * connection 객체를 연결파트가 아닌 다른 스레드에서 변경할 경우 문제가 발생할 수 있다.
     * @param conn Connection객체
     */
    private void pdcConnect(final Connection conn) {
        Log.d("LoginModule", "Try pdc connection");
        pdcConn = conn;
        if (pdcConn.getIsSequrinet()) {
            // Builds the PDC connection from the stored fields. A null result means no PDC route,
            // and the path fails.
            Connection conn_tmp = connCtrl.setConnectionForSequrinet(pdcConn.getRowId(), pdcConn.getMac(), pdcConn.getDvrServerName(), pdcConn.getUserId(), pdcConn.getUserPw(), pdcConn.getAutoLogin(), pdcConn.getSequrinetCamIdx(), pdcConn.getInputMode(), 1);
            if (conn != pdcConn) {
                Log.d("test", "test");
            } else if (conn_tmp == null) {
                connectionFail(CONN_TYPE.PDC);
            } else {
                // Carries the scheme already chosen for this connection over to the built PDC
                // connection before the request uses it.
                conn_tmp.setUseSSL(pdcConn.getUseSSL());
                pdcConn = conn_tmp;
                try {
                    NfApiLiveStatusRequest liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET, pdcConn.getUseSSLString(), pdcConn.getHost(), pdcConn.getHttpPort(), pdcLiveStatusListener, pdcLiveStatusErrorListener);
                    liveStatusRequest.setUserNamePassword(pdcConn.getUserId(), pdcConn.getUserPw());
                    liveStatusRequest.setTag(this);
                    if (pdcConnectingFlag) {
                        mRequestQueue.add(liveStatusRequest);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A non-Sequrinet connection has no PDC route, so only this path is marked failed.
            connectionFail(CONN_TYPE.PDC);
        }
    }

    /**
     * Parses the reply into a key/value map and reduces it to a code. 0 is success, 1 to 5 are
     * device or API refusals, each shown in a toast and then reported as abnormal. Any other code
     * changes no state.
     */
    private Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("LoginModule", "ddns connection response");
            Map<String, String> map = NfApiStringRequest.parseString(response);
            int resultChkConn = NfApiStringRequest.checkResponse(map);
            NfApiLiveStatusRequest.procLiveStatus(map, resultChkConn);

            switch (resultChkConn) {
                case 0:
                    if (ddnsConn.getRtspPort() <= 0) {
                        ddnsConn = new Connection(ddnsConn);
                    }
                    connectionSuccess(CONN_TYPE.DDNS);
                    logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());
                    break;
                case 1:
                    Toast.makeText(activity, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.DDNS);
                    break;
                case 2:
                    Toast.makeText(activity, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.DDNS);
                    break;
                case 3:
                    Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.DDNS);
                    break;
                case 4:
                    Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.DDNS);
                    break;
                case 5:
                    // Code 5 puts the device's own return_msg in front of the generic text.
                    Toast.makeText(activity, map.get("return_msg") + "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultChkConn), Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.DDNS);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A NoConnectionError or other transport error on the default scheme switches the scheme and
     * tries again once. A failure on the other scheme switches back and fails the path. For
     * example, the default scheme fails, then the other scheme fails, and connectionFail(DDNS)
     * runs. An AuthFailureError fails at once with no retry.
     */
    private Response.ErrorListener liveStatusErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("LoginModule", "ddns connection error");
            if (error instanceof NoConnectionError) {
                if (ddnsConn.getUseSSLString() == ITX.DEFAULT_SSL) {
                    ddnsConn.switchSSL();
                    connect(ddnsConn);
                } else {
                    ddnsConn.switchSSL(); // flip back, so that a retry (doConnect on this conn) tries both schemes again
                    connectionFail(CONN_TYPE.DDNS);
                }
            } else if (error instanceof AuthFailureError) {
                connectionAbnormal(CONN_TYPE.DDNS);
            } else if (error instanceof TimeoutError || error != null) {
                if (ddnsConn.getUseSSLString() == ITX.DEFAULT_SSL) {
                    ddnsConn.switchSSL();
                    connect(ddnsConn);
                } else {
                    ddnsConn.switchSSL(); // flip back, so that a retry (doConnect on this conn) tries both schemes again
                    connectionFail(CONN_TYPE.DDNS);
                }
            }
        }
    };

    /**
     * Same code handling as the direct-path listener, but it reports as CONN_TYPE.PDC and reads
     * pdcConn.
     */
    private Response.Listener<String> pdcLiveStatusListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("LoginModule", "pdc connection response");
            Map<String, String> map = NfApiStringRequest.parseString(response);
            int resultChkConn = NfApiStringRequest.checkResponse(map);
            NfApiLiveStatusRequest.procLiveStatus(map, resultChkConn);

            switch (resultChkConn) {
                case 0:
                    if (pdcConn.getRtspPort() <= 0) {
                        pdcConn = new Connection(pdcConn);
                    }
                    connectionSuccess(CONN_TYPE.PDC);
                    logger.debug("SUCCESS_TO_CONNECT: call LiveViewOverlay. conn.getRtspPort() : " + conn.getRtspPort());
                    break;
                case 1:
                    Toast.makeText(activity, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.PDC);
                    break;
                case 2:
                    Toast.makeText(activity, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.PDC);
                    break;
                case 3:
                    Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.PDC);
                    break;
                case 4:
                    Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.PDC);
                    break;
                case 5:
                    Toast.makeText(activity, map.get("return_msg") + "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultChkConn), Toast.LENGTH_SHORT).show();
                    connectionAbnormal(CONN_TYPE.PDC);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The PDC path has no scheme retry: any error tears the PDC session down and fails this path.
     */
    private Response.ErrorListener pdcLiveStatusErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("LoginModule", "pdc connection error");
            connCtrl.pdc_finalize();
            connectionFail(CONN_TYPE.PDC);
        }
    };

    /**
     * Connect 여부 결정
     * @param connType
     */
    private synchronized void connectionSuccess(final CONN_TYPE connType) {
        Message msg = Message.obtain();
        if (connType == CONN_TYPE.DDNS) {
            ddnsConnectingFlag = false;
            if (connectedPdcFlag) {
                return;
            } else {
                // The direct path marks the network type as 4. The PDC path copies 1, 2 or 3 from
                // the library, or sets 0 for any other value.
                ITX.eNT_Network_Connection = 4;
                connectedDDNSFlag = true;
                msg.obj = ddnsConn;
            }
        } else if (connType == CONN_TYPE.PDC) {
            pdcConnectingFlag = false;
            if (connectedDDNSFlag) {
                connCtrl.pdc_finalize();
                return;
            } else {
                // PDC 연결 방식 조회
                int network_type = Pdc.pdc_get_int(3);
                // connectedPdcFlag is set only for types 2 and 3. After a type 1 or unknown PDC
                // success, a DDNS success that follows is not blocked.
                switch (network_type) {
                    case 1:
                        ITX.eNT_Network_Connection = 1;
                        break;
                    case 2:
                        ITX.eNT_Network_Connection = 2;
                        connectedPdcFlag = true;
                        break;
                    case 3:
                        ITX.eNT_Network_Connection = 3;
                        connectedPdcFlag = true;
                        break;
                    default:
                        ITX.eNT_Network_Connection = 0;
                        break;
                }
                msg.obj = pdcConn;
            }
        }

        if (mRequestManager != null) {
            // Drops every pending request tagged with this module, such as the other path's
            // live-status request or an SSL retry. The untagged MAC request from setMacAddress is
            // not affected.
            mRequestManager.getRequestQueue().cancelAll(this);
        }

        msg.what = CONNECT_SUCCESS;
        mHandler.sendMessage(msg);
        // The report goes out on a new thread after the handler is told, so it does not delay the
        // success message.
        sendIMAThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendIMA();
            }
        });
        sendIMAThread.start();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * connection error
     * connection exception
     * @param connType
     */
    private synchronized void connectionAbnormal(final CONN_TYPE connType) {

        if ((connType == CONN_TYPE.DDNS && !ddnsConnFlag) || (connType == CONN_TYPE.PDC && !pdcConnFlag)) {
            return;
        }

        switch (connType) {
            case DDNS:
                ddnsConnFlag = false;
                ddnsConnectingFlag = false;
                break;
            case PDC:
                pdcConnectingFlag = false;
                pdcConnFlag = false;
                break;
            case BOTH:
            case NONE:
                ddnsConnFlag = false;
                pdcConnFlag = false;
                ddnsConnectingFlag = false;
                pdcConnectingFlag = false;
                // Cancelling here stops a user-cancelled or rejected attempt from delivering late
                // responses.
                if (mRequestManager != null) {
                    mRequestManager.getRequestQueue().cancelAll(this);
                }
                break;
            default:
                Log.e("LoginModule", "Return Not OK, but unknown TYPE");
                break;
        }

        if (ddnsConnFlag || pdcConnFlag) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(activity, "Fail to connect.\nCheck the connecting information.", Toast.LENGTH_SHORT).show();

        sendIMAThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendIMA();
            }
        });
        sendIMAThread.start();
        ITX.eNT_Network_Connection = 0;

    }

    /**
     * connection error
     * connection exception
     * @param connType
     */
    private synchronized void connectionFail(final CONN_TYPE connType) {

        if ((connType == CONN_TYPE.DDNS && !ddnsConnFlag) || (connType == CONN_TYPE.PDC && !pdcConnFlag)) {
            return;
        }

        switch (connType) {
            case DDNS:
                ddnsConnectingFlag = false;
                ddnsConnFlag = false;
                break;
            case PDC:
                pdcConnectingFlag = false;
                pdcConnFlag = false;
                break;
            case BOTH:
            case NONE:
                ddnsConnFlag = false;
                pdcConnFlag = false;
                ddnsConnectingFlag = false;
                pdcConnectingFlag = false;
                break;
            default:
                Log.e("LoginModule", "Return Not OK, but unknown TYPE");
                break;
        }

        if (ddnsConnFlag || pdcConnFlag) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ITX.eNT_Network_Connection = 0;

        Message msg = Message.obtain();
        msg.what = CONNECT_FAIL;
        // Carries the caller's original connection, not the per-path copies, so the receiver sees
        // the settings it passed in.
        msg.obj = conn;
        mHandler.sendMessage(msg);

        sendIMAThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendIMA();
            }
        });
        sendIMAThread.start();

    }

    /**
     * Needs conn to be set by an earlier tryConnect, because the dialog text and the entered
     * values use it.
     */
    public void openLoginDialog() {
        showDialog(PROGRESS_DIALOG_TYPE.LOG_IN_DIALOG);
    }

    private void showDialog(PROGRESS_DIALOG_TYPE dialogType) {
        switch (dialogType) {
            case CONNECTING_PROGRESS_DIALOG:
                progressDialog = new ProgressDialog(activity);
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Connecting to " + conn.getDvrServerName() + "\nPlease wait...");
                // A tap outside the dialog cancels it, which leads to onCancel below.
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clears every flag and cancels queued requests, then tells the view to
                        // close.
                        connectionAbnormal(CONN_TYPE.BOTH);
                        mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
                    }
                });
                // If show throws, the error is logged and progressDialog keeps the unshown dialog,
                // so the next isShowing check creates another one.
                try {

                    progressDialog.show();
                } catch (Exception e) {
                    Log.d("LoginMoudle", "Dialog show error");
                }
                break;
            case LOG_IN_DIALOG:
                String msg = activity.getString(R.string.inputdialogmsg) + " " + conn.getDvrServerName() + "\n(http://" + conn.getHost() + ":" + conn.getHttpPort() + ")";
                LoginInputDialog dialog = new LoginInputDialog(activity, activity.getString(R.string.inputdialogtitle), msg, conn.getUserId(), conn.getUserPw(), new LoginInputDialog.TryLogin() {

                    @Override
                    public void tryLogin(String id, String pw, int auto) {
                        // The entered values are stored on conn even when empty. Only a non-empty
                        // id and password go on to doConnect, which does not call initVars again.
                        conn.setAutoLogin(auto);
                        conn.setUserId(id);
                        conn.setUserPw(pw);
                        if (conn.getUserId() == null || conn.getUserPw() == null || conn.getUserId().equals("") || conn.getUserPw().equals("")) {
                            Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
                        } else {
                            doConnect(conn);
                        }
                    }

                    @Override
                    public void failLogin() {
                        // Backing out of the login dialog ends the attempt with NONE and closes
                        // the view.
                        connectionAbnormal(CONN_TYPE.NONE);
                        mHandler.sendEmptyMessage(CLOSE_ACTIVITY);

                    }
                });
                dialog.show();
                break;
            default:
                break;
        }

    }

    private enum PROGRESS_DIALOG_TYPE {
        CONNECTING_PROGRESS_DIALOG,
        LOG_IN_DIALOG,
    }

    /**
     * DDNS and PDC name one path, and NONE and BOTH name the whole attempt; the failure handlers
     * treat NONE and BOTH the same.
     */
    private enum CONN_TYPE {
        DDNS,
        PDC,
        NONE,
        BOTH,
    }

    /**
     * Reads "macaddr" from the system-info reply and stores it on ddnsConn, which connect set to
     * this same conn in case 4. The handler then gets the updated connection.
     */
    private Response.Listener<String> setMacListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String, String> map = NfApiStringRequest.parseString(response);
            String mac = map.get("macaddr");
            ddnsConn.setMac(mac);
            Message msg = Message.obtain();
            msg.obj = ddnsConn;
            msg.what = ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEMINFO;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * On failure only a warning is logged, and the connection's MAC stays empty.
     */
    private Response.ErrorListener setMacErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            logger.warn("Http Error : {}", error.toString());
        }
    };

    /**
     * POSTs the system-info request with conn's credentials. The request manager is set up again
     * as in initVars, and mRequestQueue is replaced with its queue.
     */
    private void setMacAddress() {
        try {
            NfApiSystemInfoRequest sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), setMacListener, setMacErrorListener);
            sysInfoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            RequestManager.init(activity); // 최초 객체 생성시 한번 초기화가 필요함.
            HttpStack httpstack = new NfOkHttpStack();
            RequestManager.getInstance().setHttpStack(httpstack);
            mRequestManager = RequestManager.getInstance();
            mRequestQueue = mRequestManager.getRequestQueue();
            mRequestQueue.add(sysInfoRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * c is set only for a path that succeeded, and PDC overrides DDNS because it is checked
     * second. When neither succeeded, as in calls from connectionFail or connectionAbnormal, c
     * stays null and the method returns without a request.
     */
    private void sendIMA() {
        JSONObject param = new JSONObject();
        Connection c = null;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        ConnectController connectController = ConnectController.getInstance(activity);
        try {
            if (connectedDDNSFlag) {
                c = ddnsConn;
                param.put("result_ddns", 1);

            } else {
                param.put("result_ddns", 0);
            }

            if (connectedPdcFlag) {
                c = pdcConn;
                switch (ITX.eNT_Network_Connection) {
                    case 2:
                        param.put("result_pdc", 1);
                        break;
                    case 3:
                        param.put("result_pdc", 2);
                        break;
                    case 0:
                        if (Pdc.pdc_proxy_get_ip(connectController.mHandle).equals("127.0.0.1")) {
                            param.put("result_pdc", 500);
                        } else {
                            param.put("result_pdc", 3);
                        }
                        break;
                    default:
                        //에러 처리
                        Log.e("sendIma", "unknown pdc network type");
                        break;
                }
            } else {
                param.put("result_pdc", 0);
            }


            // Only Sequrinet connections are reported; for any other connection the method returns
            // here.
            if (c != null && c.getIsSequrinet()) {

                String swVer = "";
                if (ITX.swver != null) {
                    swVer = ITX.swver.split("\\.")[3];
                }

                param.put("device_id", c.getMac());
                param.put("device_fwver", ITX.swver);
                param.put("client_model", Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT);
                param.put("client_os", Build.VERSION.SDK_INT);
                param.put("client_swver", activity.getResources().getString(R.string.version));
                if (wifi.isConnected()) {
                    param.put("client_network", "wifi");
                } else {
                    param.put("client_network", "wwan");
                }
                // Milliseconds since doConnect marked the start. For example, a start at 10000 and
                // a send at 12350 give 2350.
                param.put("delay_ms", System.currentTimeMillis() - connectionStartTime);
                Log.d("sendIma", param.toString());
            } else {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Addressed by the device MAC. The response and the error callbacks both only log the
        // time, and nothing is retried.
        ImaRequest request = new ImaRequest(c.getMac(), param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("sendIma end time", "" + System.currentTimeMillis());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("sendIma end time", "" + System.currentTimeMillis());
            }
        });
        if ("release".equals("release")) {
            Log.d("sendIma start time", "" + System.currentTimeMillis());
            mRequestQueue.add(request);
        }
    }
}
