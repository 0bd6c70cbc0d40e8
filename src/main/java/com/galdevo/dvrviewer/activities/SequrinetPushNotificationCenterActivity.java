/*
 * Shows the server's list of push notifications for cameras and opens playback of a camera at the
 * time of a chosen notification. Each resume asks the push-list endpoint for a page of up to 100
 * items using the stored auth token, and the scroll listener asks for later pages. Every page's
 * items go into one shared JSONArray that backs the list adapter. Tapping a row builds a
 * Connection from the item's camera fields and stored credentials, keeps the event time and
 * channel in fields, and hands the Connection to LoginModule, which answers through mHandler; a
 * 401 from the server triggers a fresh login and a retry.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.EndlessScrollListener;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.NotificationCenterAdapter;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetPushNotificationCenterActivity extends Activity {

    Activity activity;
    NotificationCenterAdapter adapter;
    /**
     * All items of all loaded pages, in arrival order. The adapter wraps this same array, so a
     * list position indexes it directly; null means no page has arrived since the last pause.
     */
    JSONArray data = null;
    private int pageNo = 0;
    private ListView list;
    /**
     * Shown before each push-list request and dismissed by whichever listener answers.
     */
    private ProgressDialog prg;
    /**
     * Set by getPushList and also used by editDVRinfo, which works because onResume calls
     * getPushList before any row can be tapped.
     */
    private RequestQueue mRequestQueue;
    private RequestManager mRequestManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;
    /**
     * conn, timestamp and ch describe the last tapped row and are read by mHandler once
     * LoginModule reports success.
     */
    private Connection conn;
    private String timestamp;
    private int ch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the custom-title feature to be requested before setContentView, and the
        // title layout to be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.notificationcenter);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageButton btn = (ImageButton) getWindow().findViewById(R.id.btnMap);
        btn.setVisibility(View.GONE);
        // The singleton is set up with the NfOkHttpStack before getPushList, which takes its
        // request queue from this same RequestManager.
        RequestManager.init(activity);
        HttpStack httpstack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(httpstack);

        // prefs holds the X-AUTH-TOKEN that every request here sends as a header.
        prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
        edit = prefs.edit();

        // The last argument lets the user cancel the dialog; the response listeners dismiss it.
        prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);

        // pageNo is 0 on the first visit and after each pause, so every resume starts from the
        // first page.
        getPushList(pageNo);

        Button img_title_back = (Button) getWindow().findViewById(R.id.img_title_back);
        img_title_back.setVisibility(View.VISIBLE);
        // Returning true keeps the button receiving the whole gesture; only lifting the finger
        // navigates back.
        img_title_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onBackPressed();
                }
                return true;
            }
        });

        list = (ListView) findViewById(R.id.noticenter_listview);
        list.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Avoids opening a second dialog over one that is still showing.
                if (!prg.isShowing()) {
                    prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
                }
                // Each loaded page is appended to data in the order the responses arrive. pageNo
                // keeps the page asked for, which a re-login after an expired token asks for again.
                pageNo = page;
                getPushList(page);
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position matches the index in data because the adapter was built
                    // over this array. The item's "message" value is a JSON string that is parsed
                    // on its own.
                    JSONObject obj = (JSONObject) data.get(position);
                    JSONObject msg = new JSONObject(obj.getString("message"));

                    String ipaddr = obj.getString("camUrl");
                    int httpport = Integer.parseInt(obj.getString("camHttpPort"));
                    int rtspport = Integer.parseInt(obj.getString("camRtspPort"));
                    String mac = obj.getString("camMacAddress");
                    msg.getString("type");
                    String inputMode = obj.getString("camAdvanced");
                    int camIdx = obj.getInt("camIdx");

                    if (inputMode == null) {
                        inputMode = "a";
                    }

                    // The display name comes from the tapped row's view, not from the JSON item.
                    TextView serverName = (TextView) view.findViewById(R.id.noticenter_servername);
                    DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
                    mDBAdapter.open();
                    // Looks up stored credentials for this camera index. When no row comes back,
                    // the user id and password stay null and autoLogin stays 0, so a failed login
                    // cannot be retried from the dialog below.
                    Cursor cursor = mDBAdapter.fetchConnection_for_Sequri(1L, camIdx);
                    String userId = null;
                    String userPw = null;
                    int autoLogin = 0;
                    if (cursor.getCount() != 0) {
                        userId = cursor.getString(2);
                        userPw = cursor.getString(3);
                        autoLogin = cursor.getInt(4);
                    }
                    cursor.close();
                    mDBAdapter.close();
                    conn = new Connection(0L, serverName.getText().toString(), ipaddr, httpport, rtspport, userId, userPw, autoLogin, true, mac, camIdx, inputMode, ITX.DEFAULT_SSL);
                    // Kept as a string; mHandler parses it only after a successful connect.
                    timestamp = msg.getString("unixtimestamp");

                    JSONArray params = msg.getJSONArray("params");
                    // The channel is one-based. A JSON integer is read as zero-based, so 0 gives
                    // ch 1; any other type, such as the string "2", is taken as-is, giving 2. With
                    // no params, ch is 1.
                    if (params.length() >= 1) {
                        Object param1 = params.get(0);
                        if (param1 instanceof Integer) {
                            ch = Integer.parseInt(param1.toString()) + 1;
                        } else {
                            ch = Integer.parseInt(param1.toString());
                        }
                    } else {
                        ch = 1;
                    }
                    // The handler must be registered before tryConnect so the connect result
                    // reaches mHandler.
                    LoginModule.getInstance().setActivity_before_doConnect(activity, mHandler);
                    LoginModule.getInstance().tryConnect(conn);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private Response.ErrorListener getPushListErrorListener = new Response.ErrorListener(){
        @Override
        public void onErrorResponse(VolleyError error) {
            // A transport failure only closes the dialog and shows a toast; pageNo keeps the page
            // that failed.
            prg.dismiss();
            Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };

    private Response.Listener<JSONObject> getPushListListener = new Response.Listener<JSONObject> () {
        @Override
        public void onResponse(JSONObject response) {
            // Stays 0 when the response has no numeric "code", which lands in the final
            // network-error toast.
            int code = 0;
            prg.dismiss();
            try {
                code = response.getInt("code");
            } catch (Exception e) {
            }
            if (code == 200) {

                try {
                    JSONArray items = response.getJSONArray("data");
                    // Later pages are appended to the array the adapter already wraps, so
                    // notifying it is enough to show them.
                    if (data != null) {
                        for (int i = 0; i < items.length(); i++) {
                            data.put(items.get(i));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // On the first page the response's own array becomes data, and a new
                        // adapter is attached over it.
                        data = items;
                        adapter = new NotificationCenterAdapter(activity, data);
                        list.setAdapter(adapter);
                        list.invalidate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (code == 401) {// 토큰 만료
                // On success the dialog is reopened and the same page is requested again with the
                // token the login stored; if login fails, the alert's button closes the activity.
                SequrinetLoginModule module = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
                    @Override
                    public void funcAfterLogin() {
                        prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
                        getPushList(pageNo);
                    }

                    @Override
                    public void failToLogin() {
                        new AlertDialog.Builder(activity)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(getString(R.string.logout))
                                .setMessage(getString(R.string.logoutnetworkerror))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .create().show();
                    }
                });
                module.sequrinetLogin();
            } else if (code == 400) {
                Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
            } else if (code == 500) {
                Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
            } else if (code == 501) {// MAC ADDR ERROR!
                Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        }
    };


    private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }

    };

    private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Only a 401 is acted on; every other result of the update, including a missing code,
            // is ignored.
            int code = 0;
            try {
                code = response.getInt("code");
            } catch (Exception e) {
            }

            if (code == 401) {
                // After a successful re-login the update is sent again for the current conn field,
                // not necessarily for the Connection the first attempt used.
                SequrinetLoginModule module = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
                    @Override
                    public void funcAfterLogin() {
                        editDVRinfo(conn);
                    }

                    @Override
                    public void failToLogin() {
                        new AlertDialog.Builder(activity)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(getString(R.string.logout))
                                .setMessage(getString(R.string.logoutnetworkerror))
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .create().show();
                    }
                });
                module.sequrinetLogin();
            }
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing data and pageNo makes the next onResume ask for the first page and build a new
        // adapter instead of appending to the old list.
        data = null;
        pageNo = 0;
    }

    /**
     * Sends the camera's name, MAC, host, index and ports to the server as a PUT, then writes the
     * same values to the local database. The database update runs right after the request is
     * queued and does not wait for, or depend on, the server's answer.
     */
    private void editDVRinfo(final Connection con) {
        final SharedPreferences prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
        // An empty token is sent when none is stored, while getPushList falls back to "none".
        final String authToken = prefs.getString("X-AUTH-TOKEN", "");
        String path = "/service/ucg/info";

        int method = Request.Method.PUT;
        JSONObject jParam = new JSONObject();
        try {
            jParam.put("camName", con.getDvrServerName());
            jParam.put("camMacAddress", con.getMac());
            jParam.put("camInfoIdx", 1);
            jParam.put("url", con.getHost());
            jParam.put("camIdx", con.getSequrinetCamIdx());
            jParam.put("httpPort", con.getHttpPort());
            jParam.put("rtspPort", con.getRtspPort());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        IpexApiRequest request = new IpexApiRequest(method, path, jParam, update_deviceListener, update_deviceErrorListener);

        try {
            // Headers are read from the request, given the token, and set back before the request
            // is queued.
            Map<String, String> m = request.getHeaders();
            m.put("X-AUTH-TOKEN", authToken);
            request.setHeaders(m);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }

        mRequestQueue.add(request);

        // The stored SequriID, or an empty string, is saved with the updated connection row.
        String sequriId = prefs.getString("SequriID", "");
        DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
        mDBAdapter.open();

        mDBAdapter.updateConnection_SequrinetIdx(con.getDvrServerName(), con.getHost(), con.getHttpPort(), con.getRtspPort(), con.getUserId(), con.getUserPw(), con.getAutoLogin(), con
                .getMac(), sequriId, con.getSequrinetCamIdx());

        mDBAdapter.close();
    }

    /**
     * The parameter shadows the pageNo field, so a scroll passes its own page number. The request
     * body asks for that page with a page size of 100.
     */
    private void getPushList(int pageNo) {
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
        String path = "/service/v2/push/list";
        int method = Request.Method.POST;
        String authToken = prefs.getString("X-AUTH-TOKEN", "none");
        try {
            JSONObject jParam = new JSONObject();
            jParam.put("pageNo", pageNo);
            jParam.put("pageSize", 100);
            IpexApiRequest request = new IpexApiRequest(method, path, jParam, getPushListListener, getPushListErrorListener);
            try {
                Map<String, String> m = request.getHeaders();
                m.put("X-AUTH-TOKEN", authToken);
                request.setHeaders(m);
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            mRequestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives results from LoginModule on the main thread; each case first takes the Connection
     * carried in msg.obj into the conn field.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A system-info message leads to the server and local records being updated from
                // the received Connection.
                case ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEMINFO:
                    conn = (Connection) msg.obj;
                    editDVRinfo(conn);
                    break;
                case LoginModule.CONNECT_SUCCESS:
                    conn = (Connection) msg.obj;
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), PlaybackActivity.class);
                    intent.putExtra("conn", conn);
                    // Playback starts three seconds before the event, in milliseconds: a timestamp
                    // of "1000" gives (1000 - 3) * 1000 = 997000.
                    intent.putExtra("selTime", (Long.parseLong(timestamp) - 3) * 1000);
                    intent.putExtra("chId", ch);
                    intent.putExtra("back", 3);
                    intent.putExtra("message", 0);
                    intent.putExtra("IsSequrinet", conn.getIsSequrinet());
                    startActivity(intent);
                    break;
                case LoginModule.CONNECT_FAIL:
                    conn = (Connection) msg.obj;
                    // The failed Connection is given auto-login 1 before the dialog offers its
                    // user id and password for another attempt.
                    conn.setAutoLogin(1);
                    LoginFailConfirmDialog failDialog = new LoginFailConfirmDialog(activity,
                            activity.getString(R.string.failtologintitle),
                            activity.getString(R.string.failtologinmsg),
                            conn.getUserId(),
                            conn.getUserPw(),
                            new LoginFailConfirmDialog.RetryLogin() {
                                @Override
                                public void retryLogin() {
                                    // A retry is tried only when both user id and password are
                                    // non-empty; it calls doConnect directly rather than
                                    // tryConnect, and otherwise only a toast is shown.
                                    if (conn.getUserId() != null && conn.getUserPw() != null && !conn.getUserId().equals("")
                                            && !conn.getUserPw().equals("")) {
                                        LoginModule.getInstance().doConnect(conn);
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void failLogin() {

                                }
                            });
                    failDialog.show();
                    break;
                default:
                    break;
            }
        }
    };
}
