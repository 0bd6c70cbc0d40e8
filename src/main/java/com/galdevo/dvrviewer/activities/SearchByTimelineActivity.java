/*
 * Lets the user pick a day, a time and a channel, fetches that day's per-channel recording
 * timeline from the DVR over HTTP through a Volley queue, draws it as status bars with a movable
 * cursor, and starts playback at the chosen moment. onCreate sends three setup requests at once
 * (info, auth, timezone); each success marks its entry in httpInitJobs and calls init(), which
 * acts only once every entry is true. init then checks search authority, fills the date fields
 * from the DVR's zone and asks for the timeline starting at midnight of the chosen day. The reply
 * is parsed, adjusted for a daylight-saving change, stored in strTimelineData and repainted
 * through mHandler. The date/time fields nYear through nSecond are shared by the pickers, touch
 * handling, the display and every request built from them.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.Timeline;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiSearchByTimeLineRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MySimpleTimeZone;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.view.ChannelSelectDialogActivity;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The selected moment lives in nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute and nSecond,
 * read in the DVR's zone with a 0-based month as Calendar uses it; every request start time and
 * the playback time are rebuilt from these fields by getUnixTimestamp.
 */
public class SearchByTimelineActivity extends Activity {
    private LinearLayout chSelectLayout;
    private LinearLayout timeSelectLayout;
    private LinearLayout dateSelectLayout;
    private Button btnLiveview, btnPlay;

    /**
     * These are what.values for mHandler; DISCONNECT, PERMISSION_DENIED, FAIL_GET_TIMELINE and
     * IN_PROGRESS are also passed to showDialog as dialog ids, so they must stay distinct from
     * DATE_DIALOG_ID (0) and TIME_DIALOG_ID (1).
     */
    protected static final int INITIALIZE_OK = 0;
    protected static final int PROGRESS_GONE = -7;
    protected static final int PROGRESS_SHOW = -8;

    private static final int TIMELINE_REPAINT = -9;

    private static final int DISCONNECT = -5;
    private static final int PERMISSION_DENIED = -4;
    private static final int IN_PROGRESS = 2;
    private static final int FAIL_GET_TIMELINE = -6;

    /**
     * Both go into every search request; nCount is also the number of status characters per
     * channel in the reply, so fillTimeLine, applyDST and getTimelineData all expect a reply of
     * exactly ITX.infoDVRChannel * nCount characters.
     */
    private static int nResolution = 600;
    private static int nCount = 144;

    private Connection conn;
    private Bundle instanceState;
    private int nYear;
    private int nMonthOfYear;
    private int nDayOfMonth;
    private int nHourOfDay;
    private int nMinute;
    private int nSecond;
    /**
     * Layout geometry in pixels, filled by drawTimelineBar and read by onTouchEvent to turn a
     * touch x into a time; all of it is zero until the first repaint has run.
     */
    private int nTLLayoutLeft;
    private int nTLLayoutTop;
    private int nTLLayoutRight;
    private int nTLLayoutBottom;
    private int nTLLayoutWidth;
    private int nTLLayoutHeight;
    private int nTLStatusLeft;
    private int nTLStatusTop;
    private int nTLStatusRight;
    private int nTLStatusBottom;
    private int nTLStatusWidth;
    private int nTLStatusHeight;
    /**
     * nTLScopeMinX to nTLScopeMaxX is the horizontal span a touch is clamped to; its width equals
     * nTLStatusWidth, which maps to a full 24-hour day.
     */
    private int nTLScopeMinX;
    private int nTLScopeMinY;
    private int nTLScopeMaxX;
    private int nTLScopeMaxY;

    private ImageView mTimeMargin;

    private MyTimeZoneManager mytzman;
    private MySimpleTimeZone mTimeZone;
    /**
     * Calendar in the DVR's zone for timeMill; stays null until mytzman exists, and initDateTime
     * does nothing while it is null.
     */
    private Calendar mCalendar;
    private boolean isAmongDST;
    final Logger logger = LoggerFactory.getLogger(getClass());

    public static final int DATE_DIALOG_ID = 0;
    public static final int TIME_DIALOG_ID = 1;

    /**
     * Sent to PlaybackActivity as the "back" extra.
     */
    private final int PREV_STEP_TIMELINE_ACTIVITY = 1;

    private View mTimelineBar;
    private View mTimelineLayout;

    /**
     * RTRes string of the last accepted search reply, or null when the reply was rejected;
     * fillTimeLine draws only the base image for a null value.
     */
    private String strTimelineData;
    /**
     * onPause calls am.restartPackage only while this is 0; the liveview and play buttons set it
     * to 1 before starting the next activity.
     */
    int chkPause;

    ActivityManager am;
    Context context;

    /**
     * Keyed by the simple class name of each setup request; set to false when the request is
     * queued and to true when its reply arrives, and isPrepared requires every entry to be true.
     */
    protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();
    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    /**
     * Milliseconds since the epoch; 0 means no time came with the intent, in which case
     * ITX.curr_gmttime (seconds) times 1000 is used.
     */
    long timeMill = 0;
    private TextView mDateDisplay;
    private TextView mTimeDisplay;

    protected RequestManager mRequestManager;
    protected RequestQueue mRequestQueue;

    /**
     * Volley listeners post here instead of touching dialogs or views directly, so dialogs and
     * drawing run on the thread that created the activity.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INITIALIZE_OK:
                    initialize();
                    break;
                case PROGRESS_GONE:
                    dismissDialog(IN_PROGRESS);
                    break;
                case PROGRESS_SHOW:
                    showDialog(IN_PROGRESS);
                    break;
                case TIMELINE_REPAINT:
                    drawTimelineBar();
                    break;
                case DISCONNECT:
                    showDialog(DISCONNECT);
                    break;
                case PERMISSION_DENIED:
                    showDialog(PERMISSION_DENIED);
                    break;
            }
        }
    };

    /**
     * For the setup requests this counts failures per request, starting at 0; for the search
     * request only the presence of its key matters, marking that the one protocol-switch retry has
     * been used.
     */
    private Map<String, Integer> httpTryCount = new HashMap<String, Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the timeline screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        setContentView(R.layout.search_by_timeline);

        // The intent must carry extras with "conn"; "selTime" is optional and reads as 0 when
        // absent.
        final Bundle b = getIntent().getExtras();
        instanceState = b.getBundle("instanceState");
        conn = b.getParcelable("conn");
        timeMill = b.getLong("selTime");

        // RequestManager must be initialised with a context before getInstance returns the shared
        // queue used by all requests below.
        RequestManager.init(getBaseContext());
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();

        chSelectLayout = (LinearLayout) findViewById(R.id.search_by_timeline_ch);
        chSelectLayout.setOnClickListener(clickListener);

        timeSelectLayout = (LinearLayout) findViewById(R.id.search_by_timeline_time);
        timeSelectLayout.setOnClickListener(clickListener);

        dateSelectLayout = (LinearLayout) findViewById(R.id.search_by_timeline_date);
        dateSelectLayout.setOnClickListener(clickListener);

        btnLiveview = (Button) findViewById(R.id.title_btn_liveview);
        btnPlay = (Button) findViewById(R.id.title_btn_play);

        btnLiveview.setOnClickListener(clickListener);
        btnPlay.setOnClickListener(clickListener);

        mDateDisplay = (TextView) findViewById(R.id.search_timeline_input_date);
        mTimeDisplay = (TextView) findViewById(R.id.search_timeline_input_time);

        chkPause = 0;
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        mytzman = ITX.mytzman;
        // Falls back to the DVR clock held in ITX.curr_gmttime, converted from seconds to
        // milliseconds.
        if (timeMill == 0)
            timeMill = ITX.curr_gmttime * 1000L;

        logger.info("time stamp for unit time : " + timeMill);
        // mytzman may still be null before the timezone reply; init() repeats this setup once that
        // reply has set it.
        if (mytzman != null) {
            mCalendar = mytzman.getCalendar(timeMill);
            isAmongDST = mytzman.isDateAmongDST(timeMill);
        }

        initDateTime(timeMill);

        mTimeMargin = (ImageView) findViewById(R.id.timeline_margin);
        mTimelineBar = findViewById(R.id.timeline_bar);
        mTimelineLayout = findViewById(R.id.timeline_layout);

        // Seeding 0 lets the error listeners add 1 to the stored value without unboxing a null.
        httpTryCount.put(NfApiInfoJsRequest.class.getSimpleName(), 0);
        httpTryCount.put(NfApiAuthRequest.class.getSimpleName(), 0);
        httpTryCount.put(NfApiTimezoneRequest.class.getSimpleName(), 0);

        // The three replies may arrive in any order; each success calls init(), and only the last
        // of them finds every job ready and sends the timeline search.
        requestInfoJs(infoJsListener, infoJsErrorListener);
        requestAuth(authListener, authErrorListener);
        requestTimezone(timezoneListener, timezoneErrorListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Setting chkPause first keeps onPause from restarting the package while switching to
            // live view; CLEAR_TOP returns to an existing LiveViewActivity in the back stack.
            if (v.getId() == R.id.title_btn_liveview) {
                chkPause = 1;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), LiveViewActivity.class);
                intent.putExtra("conn", conn);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (v.getId() == R.id.search_by_timeline_ch) {
                Intent intent = new Intent(context, ChannelSelectDialogActivity.class);
                // Request code 1001 is matched in onActivityResult to read the chosen channel.
                startActivityForResult(intent, 1001);
            } else if (v.getId() == R.id.title_btn_play) {
                chkPause = 1;
                // Fields are converted to Unix seconds in the DVR zone and multiplied by 1000;
                // ITX.start_time gets the same moment back in seconds.
                long selTimeMillisec = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute, nSecond,
                        mTimeZone) * 1000;
                ITX.start_time = selTimeMillisec / 1000;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), PlaybackActivity.class);
                intent.putExtra("conn", conn);
                intent.putExtra("selTime", selTimeMillisec);
                // playbackCh is 1 unless the channel dialog has returned another value.
                intent.putExtra("chId", playbackCh);
                intent.putExtra("back", PREV_STEP_TIMELINE_ACTIVITY);
                intent.putExtra("message", 0);
                intent.putExtra("IsSequrinet", conn.getIsSequrinet());
                startActivityForResult(intent, LiveViewActivity.PLAYBACK_FOR_RESULT);
            } else if (v.getId() == R.id.search_by_timeline_date) {
                showDialog(DATE_DIALOG_ID);
            } else if (v.getId() == R.id.search_by_timeline_time) {
                showDialog(TIME_DIALOG_ID);
            }
        }
    };

    /**
     * The job entry is written only after the request object is built, so a MalformedURLException
     * leaves no entry for it and isPrepared does not wait on it; isInit is cleared so a later
     * success may run init again.
     */
    private void requestInfoJs(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        try {
            final NfApiInfoJsRequest infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET, conn.getUseSSLString(),
                    conn.getHost(), conn.getHttpPort(), listener, errorListener, mHandler);
            infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            // Tagging with the activity lets the shared queue match these requests to this screen
            // via cancelAll(tag).
            infoJsRequest.setTag(this);
            httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), false);
            isInit = false;
            mRequestQueue.add(infoJsRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void requestAuth(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        try {
            final NfApiAuthRequest authRequest = new NfApiAuthRequest(Request.Method.GET, conn.getUseSSLString(),
                    conn.getHost(), conn.getHttpPort(), listener, errorListener);
            authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            authRequest.setTag(this);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), false);
            isInit = false;
            mRequestQueue.add(authRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void requestTimezone(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        try {
            final NfApiTimezoneRequest tzRequest = new NfApiTimezoneRequest(Request.Method.GET, conn.getUseSSLString(),
                    conn.getHost(), conn.getHttpPort(), listener, errorListener);
            tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            tzRequest.setTag(this);
            httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), false);
            isInit = false;
            mRequestQueue.add(tzRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * startTime is in Unix seconds, as every caller passes getUnixTimestamp for midnight of the
     * selected day; this request is not tracked in httpInitJobs, so it never holds back init.
     */
    private void requestSearchByTimeline(Response.Listener<String> listener, Response.ErrorListener errorListener,
                                         long startTime) {
        try {
            final NfApiSearchByTimeLineRequest searchByTimeLineRequest = new NfApiSearchByTimeLineRequest(
                    Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(),
                    NfApiSearchByTimeLineRequest.makeParam(startTime, nResolution, nCount, 1), listener, errorListener);
            searchByTimeLineRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            searchByTimeLineRequest.setTag(this);
            mRequestQueue.add(searchByTimeLineRequest);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void defaultHttpErrorHandler() {

    }

    /**
     * Any failure of a setup request counts the attempt and shows the disconnect dialog, whose OK
     * button finishes the activity.
     */
    private Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            httpTryCount.put(NfApiInfoJsRequest.class.getSimpleName(), httpTryCount.get(NfApiInfoJsRequest.class.getSimpleName()) + 1);
            mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
        }
    };

    private Response.ErrorListener authErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            httpTryCount.put(NfApiAuthRequest.class.getSimpleName(), httpTryCount.get(NfApiAuthRequest.class.getSimpleName()) + 1);
            mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
        }
    };

    private Response.ErrorListener timezoneErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            httpTryCount.put(NfApiTimezoneRequest.class.getSimpleName(), httpTryCount.get(NfApiTimezoneRequest.class.getSimpleName()) + 1);
            mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
        }
    };

    private Response.Listener<String> searchByTimelineListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // an answer gives the next search its own retry
            httpTryCount.remove(NfApiSearchByTimeLineRequest.class.getSimpleName());
            // Refreshes the date and time text before the reply is parsed, so the labels match the
            // day the bars are drawn for.
            updateDisplay();
            strTimelineData = getTimelineData(response);
            mHandler.sendMessage(Message.obtain(mHandler, TIMELINE_REPAINT));
        }
    };

    private Response.ErrorListener searchByTimelineErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only the first NoConnectionError or ServerError since the last successful search
            // gets a retry; the key stays present until a success removes it, so a second such
            // failure falls through to the else branch.
            if ((error instanceof NoConnectionError || error instanceof ServerError)
                    && !httpTryCount.containsKey(NfApiSearchByTimeLineRequest.class.getSimpleName())) {
                // retry once more over the other protocol (http/https)
                httpTryCount.put(NfApiSearchByTimeLineRequest.class.getSimpleName(), 1);
                // conn.switchSSL() flips the protocol stored in conn, so the retry and every later
                // request built from conn use the other one.
                conn.switchSSL();

                // The retry asks again for midnight of the day currently selected, which may
                // differ from the first attempt if the user changed the date meanwhile.
                requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener,
                        getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
            } else {
                // The disconnect message is always posted; a 401 status then adds the permission
                // message, any other failure the timeline-failure message.
                mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_TIMELINE));
                }
            }
        }
    };

    private Response.Listener<String> infoJsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // The parsed values are handed to NfApiInfoJsRequest.SetDVRInfoUsingInfoJs before the
            // job is marked done and init is tried.
            Map<String, String> map = NfApiInfoJsRequest.parseInfoJs(response);

            logger.info("{} SUCCESS {}", "InfoJs", map.get("return_code"));
            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(map);
            httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), true);
            init();
        }
    };

    private Response.Listener<String> authListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String, String> map = NfApiStringRequest.parseString(response);

            logger.info("{} SUCCESS {}", "Auth", map.get("return_code"));
            // nfAuthChecker keeps the parsed rights that checkUserAuthority later queries for
            // SEARCH_AUTHORITY.
            nfAuthChecker.update(map);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), true);
            init();
        }
    };

    private Response.Listener<String> timezoneListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String, String> map = NfApiStringRequest.parseString(response);

            logger.info("{} SUCCESS {}", "TZ", map.get("return_code"));
            // Replaces both the local manager and the shared ITX.mytzman, so init's calendar and
            // the DST helpers use the zone reported by the DVR.
            mytzman = ITX.mytzman = NfApiTimezoneRequest.procTimeZone(map);
            httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), true);
            init();
        }
    };

    /**
     * Set once the first search has been sent so later setup replies do not send it again; each
     * request* setup method resets it to false.
     */
    private boolean isInit = false;

    /**
     * Returns false at the first job whose value is false and logs each finished one; an empty map
     * returns true.
     */
    private boolean isPrepared() {
        for (Map.Entry<String, Boolean> job : httpInitJobs.entrySet()) {
            if (!job.getValue()) {
                logger.info("Job {} is not ready", job.getKey());
                return false;
            }

            if (!job.getValue()) {
                logger.info("Job {} error {}", job.getKey(), job.getValue());
                return false;
            }

            logger.info("Job {} complete", job.getKey());
        }

        logger.info("Job all Completed");
        return true;
    }

    private boolean checkUserAuthority() {
        return (nfAuthChecker.hasAuthority(ConnectController.SEARCH_AUTHORITY));
    }

    /**
     * Runs the first search only when not yet initialised and all setup jobs have succeeded; a
     * missing search right posts the permission dialog but does not stop the request below, and
     * that dialog's OK ends the activity.
     */
    private void init() {
        if (!isInit && isPrepared()) {
            if (!checkUserAuthority()) {
                mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
            }

            // Repeats onCreate's time setup because mytzman may only now exist after the timezone
            // reply.
            if (timeMill == 0)
                timeMill = ITX.curr_gmttime * 1000L;
            logger.info("time stamp for unit time : " + timeMill);
            if (mytzman != null) {
                mCalendar = mytzman.getCalendar(timeMill);
                isAmongDST = mytzman.isDateAmongDST(timeMill);
            }
            initDateTime(timeMill);
            // The search always starts at 00:00:00 of the selected day, whatever hour is selected.
            requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener,
                    getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
            isInit = true;
        } else {
            logger.info("not ready to init");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initialize() {

    }

    @Override
    protected void onPause() {
        // Any pause that was not started by the liveview or play buttons leads to
        // am.restartPackage for this app's package.
        if (chkPause == 0)
            am.restartPackage(getPackageName());
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Builds one channel's bar: the base image is scaled to nTLStatusWidth by 11 pixels, rows 2 to
     * 8 of each column are painted, then the result is scaled to the status height.
     */
    private Bitmap fillTimeLine(int channel) {
        Bitmap res_0 = BitmapFactory.decodeResource(getResources(), R.drawable.search_timeline_status_0);
        Bitmap tmpRes = Bitmap.createScaledBitmap(res_0, nTLStatusWidth, 11, false);

        if (strTimelineData != null) {
            // channel is 0-based; channel 1 with nCount 144 takes characters 144 to 287, which
            // getTimelineData's length check keeps in range.
            String strRes = strTimelineData.substring(nCount * channel, nCount * (channel + 1));

            for (int i = 0; i < nTLStatusWidth; i++) {
                // Each pixel column maps to one slot; with a width of 288, column 2 gives
                // 144*2/288 = slot 1, so two columns share each slot.
                int tmp = (nCount * i) / nTLStatusWidth;
                // Only '0' gets the first color; any other character, including the 'A', 'B' and
                // 'C' marks written by applyDST, gets the second color.
                if (strRes.charAt(tmp) == '0') {
                    tmpRes.setPixel(i, 2, 0xFF8A8D93);
                    tmpRes.setPixel(i, 3, 0xFF8A8D93);
                    tmpRes.setPixel(i, 4, 0xFF8A8D93);
                    tmpRes.setPixel(i, 5, 0xFF8A8D93);
                    tmpRes.setPixel(i, 6, 0xFF8A8D93);
                    tmpRes.setPixel(i, 7, 0xFF8A8D93);
                    tmpRes.setPixel(i, 8, 0xFF8A8D93);
                } else {
                    tmpRes.setPixel(i, 2, 0xFF40D0CB);
                    tmpRes.setPixel(i, 3, 0xFF40D0CB);
                    tmpRes.setPixel(i, 4, 0xFF40D0CB);
                    tmpRes.setPixel(i, 5, 0xFF40D0CB);
                    tmpRes.setPixel(i, 6, 0xFF40D0CB);
                    tmpRes.setPixel(i, 7, 0xFF40D0CB);
                    tmpRes.setPixel(i, 8, 0xFF40D0CB);
                }
            }
        }

        return Bitmap.createScaledBitmap(tmpRes, nTLStatusWidth, nTLStatusHeight, false);
    }

    /**
     * Managed dialogs are created once per id and then reused; onPrepareDialog refreshes the
     * pickers each time they are shown. From Android M on the pickers use the material alert
     * theme.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        int sdk_int = Build.VERSION.SDK_INT;

        switch (id) {
            case DISCONNECT:
                dialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\n"
                        + "Please try again in a little while.");
                break;
            case PERMISSION_DENIED:
                dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
                break;
            case FAIL_GET_TIMELINE:
                dialog = displayAlertDialog(this, "Fail get time line", "Failed to retrieve data..\n"
                        + "Please try again in a little while.");
                break;
            case DATE_DIALOG_ID:
                if (sdk_int >= Build.VERSION_CODES.M)
                    dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, mDateSetListener,
                            nYear, nMonthOfYear, nDayOfMonth);
                else
                    dialog = new DatePickerDialog(this, mDateSetListener, nYear, nMonthOfYear, nDayOfMonth);
                break;
            case TIME_DIALOG_ID:
                if (sdk_int >= Build.VERSION_CODES.M)
                    dialog = new TimePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, mTimeSetListener,
                            nHourOfDay, nMinute, false);
                else
                    dialog = new TimePickerDialog(this, mTimeSetListener, nHourOfDay, nMinute, false);
                break;

            case IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait while loading...");
                progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Every alert built here is non-cancelable and its only button finishes the activity, so any
     * error dialog ends this screen.
     */
    public Dialog displayAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SearchByTimelineActivity.this.finish();
            }
        });
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Needed because a managed picker keeps the values from when it was first created; without
     * this it would reopen on an old date or time.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(nYear, nMonthOfYear, nDayOfMonth);
                break;
            case TIME_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(nHourOfDay, nMinute);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the date fields from mCalendar; when ITX.infoDst is not 1 and the time falls in
     * daylight time, the fields come from a calendar shifted back by the DST savings, so with
     * savings of 3600000 ms a clock reading of 14:30 gives fields of 13:30.
     */
    private void initDateTime(long timeMills) {
        if (mCalendar != null) {
            // nYear is read before the shift, while the other fields are read after it.
            nYear = mCalendar.get(Calendar.YEAR);
            mTimeZone = (MySimpleTimeZone) mCalendar.getTimeZone();
            if (ITX.infoDst != 1 && mTimeZone.inDaylightTime(mCalendar.getTime())) {
                mCalendar = mytzman.getCalendar(timeMills - mTimeZone.getDSTSavings());
                nMonthOfYear = mCalendar.get(Calendar.MONTH);
                nDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
                nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
                nMinute = mCalendar.get(Calendar.MINUTE);
                nSecond = mCalendar.get(Calendar.SECOND);
                // mCalendar is restored to the unshifted time so later users of it see the real
                // moment.
                mCalendar = mytzman.getCalendar(timeMills);
            } else {
                nMonthOfYear = mCalendar.get(Calendar.MONTH);
                nDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
                nHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
                nMinute = mCalendar.get(Calendar.MINUTE);
                nSecond = mCalendar.get(Calendar.SECOND);
            }
        }
    }

    /**
     * Inverse of initDateTime's field mapping: the fields are set in timeZone and, when
     * ITX.infoDst is 0 and the result is in daylight time, the savings are added back, so 13:30
     * fields with 3600000 ms savings yield the timestamp of 14:30. The two conditions agree when
     * infoDst is 0 or 1.
     */
    private long getUnixTimestamp(int year, int month, int day, int hour, int minute, int second,
                                  MySimpleTimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.set(year, month, day, hour, minute, second);
        // cal.set leaves the milliseconds of the current time in place; the integer division by
        // 1000 drops them.
        long nUnixTimestamp = cal.getTimeInMillis() / 1000;
        if (ITX.infoDst == 0 && mTimeZone.inDaylightTime(cal.getTime())) {
            nUnixTimestamp = nUnixTimestamp + mTimeZone.getDSTSavings() / 1000;
        }
        return nUnixTimestamp;
    }

    /**
     * Rewrites RTRes in map only on a day whose start and end differ in daylight time, marking the
     * slots around the transition; map must be the parsed reply and startTimeInMills midnight of
     * that day in milliseconds.
     */
    private void applyDST(long startTimeInMills, Map<String, String> map) {
        String str = map.get("RTRes");

        if (str != null) {
            StringBuffer sBuf = new StringBuffer(str);
            // Milliseconds per slot: with nCount 144 this is 86400000 / 144 = 600000.
            int resol = (24 * 60 * 60 * 1000) / nCount;
            Calendar cal1 = mytzman.getCalendar(startTimeInMills);
            Calendar cal2 = mytzman.getCalendar(startTimeInMills + (60 * 60 * 24 * 1000) - 1);
            boolean inDST1 = mTimeZone.inDaylightTime(cal1.getTime());
            boolean inDST2 = mTimeZone.inDaylightTime(cal2.getTime());

            // only a day on which DST starts or ends needs to be adjusted
            if (!(inDST1 == inDST2)) {
                // Number of slots the DST savings cover: 3600000 ms gives 60 minutes, divided by
                // 10 gives 6 slots.
                int dstLen = (mTimeZone.getDSTSavings() / 1000 / 60) / 10;
                int start, end;

                // inDST1 true means the day starts in daylight time, so the transition in this day
                // is its end and getDstEndTime() places the window; otherwise getDstStartTime()
                // does.
                if (inDST1) {
                    long endTime = mTimeZone.getDstEndTime();

                    for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
                        // getDstEndTime() divided by resol gives the slot index inside the
                        // channel, offset by nCount per channel.
                        start = (int) (nCount * ch + (endTime / resol));
                        end = start + dstLen;

                        for (int pos = start; pos < end; pos++) {
                            // Each slot in the window is compared with the slot dstLen later;
                            // reads come from the original str and writes go to sBuf, so earlier
                            // marks never feed later comparisons.
                            int posDST = pos + dstLen;
                            int posMax = nCount * (ch + 1);

                            // Stops at the end of the channel or of the whole string so a window
                            // near midnight never reads into the next channel.
                            if (posDST >= nCount * ITX.infoDVRChannel || posDST >= posMax || pos >= posMax)
                                break;

                            // Both recorded gives 'A', only the later slot gives 'B', only this
                            // slot gives 'C'; both '0' leaves the slot unchanged.
                            if (str.charAt(pos) != '0' && str.charAt(posDST) != '0')
                                sBuf.setCharAt(pos, 'A');
                            else if (str.charAt(pos) == '0' && str.charAt(posDST) != '0')
                                sBuf.setCharAt(pos, 'B');
                            else if (str.charAt(pos) != '0' && str.charAt(posDST) == '0')
                                sBuf.setCharAt(pos, 'C');
                        }
                    }
                } else {
                    long dstStartTime = mTimeZone.getDstStartTime();
                    char[] v = new char[dstLen];
                    Arrays.fill(v, '0');
                    String zero = new String(v);

                    for (int ch = 0; ch < ITX.infoDVRChannel; ch++) {
                        // Same marking as above, with the window placed by getDstStartTime()
                        // instead.
                        start = (int) (nCount * ch + (dstStartTime / resol));
                        end = start + dstLen;

                        for (int pos = start; pos < end; pos++) {
                            int posDST = pos + dstLen;
                            int posMax = nCount * (ch + 1);

                            if (posDST >= nCount * ITX.infoDVRChannel || posDST >= posMax || pos >= posMax)
                                break;

                            if (str.charAt(pos) != '0' && str.charAt(posDST) != '0')
                                sBuf.setCharAt(pos, 'A');
                            else if (str.charAt(pos) == '0' && str.charAt(posDST) != '0')
                                sBuf.setCharAt(pos, 'B');
                            else if (str.charAt(pos) != '0' && str.charAt(posDST) == '0')
                                sBuf.setCharAt(pos, 'C');
                        }
                    }
                }

                map.put("RTRes", sBuf.toString());
            }
        }
    }

    /**
     * Returns RTRes only when return_code is exactly "0x00000000" and the string holds nCount
     * characters for each of ITX.infoDVRChannel channels; anything else returns null and the bars
     * are drawn without status.
     */
    private String getTimelineData(String response) {
        long nStartTime = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
        Map<String, String> map = NfApiStringRequest.parseString(response);

        // nStartTime is in seconds while applyDST takes milliseconds, hence the factor 1000; the
        // DST rewrite keeps the length, so the check below still holds.
        applyDST(nStartTime * 1000, map);

        if (map.get("return_code") != null && map.get("RTRes") != null
                && map.get("return_code").equals("0x00000000")
                && map.get("RTRes").length() == ITX.infoDVRChannel * nCount) {
            return map.get("RTRes");
        } else {
            return null;
        }
    }

    /**
     * Shows the date as year.MM.dd and the time as HH:mm:ss; the month is stored 0-based and shown
     * plus one.
     */
    private void updateDisplay() {
        mDateDisplay.setText(new StringBuilder().append(nYear).append(".").append(pad(nMonthOfYear + 1)).append(".")
                .append(pad(nDayOfMonth)));
        mTimeDisplay.setText(new StringBuilder().append(pad(nHourOfDay)).append(":").append(pad(nMinute)).append(":")
                .append(pad(nSecond)));
    }

    /**
     * Picking a new date or a new time both re-request the whole day from midnight, then refresh
     * the labels.
     */
    private void retrieveTimeLine() {
        requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener,
                getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
        updateDisplay();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            nYear = year;
            nMonthOfYear = monthOfYear;
            nDayOfMonth = dayOfMonth;
            retrieveTimeLine();
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            nHourOfDay = hourOfDay;
            nMinute = minute;
            // The time picker has no seconds field, so seconds are reset.
            nSecond = 0;
            retrieveTimeLine();
        }
    };

    /**
     * Reads geometry from the first status view and its grandparent layout, paints each channel's
     * status view, then moves the cursor to the selected time.
     */
    private void drawTimelineBar() {
        // TimelineLayout.mStatus holds one status view per channel, indexed from 0 to
        // ITX.infoDVRChannel - 1.
        View timelineStatus = TimelineLayout.mStatus[0];
        View timelineLayout = (View) timelineStatus.getParent().getParent();

        nTLLayoutLeft = timelineLayout.getLeft();
        nTLLayoutHeight = timelineLayout.getHeight();

        nTLStatusLeft = timelineStatus.getLeft();
        nTLStatusWidth = timelineStatus.getWidth();
        nTLStatusHeight = timelineStatus.getHeight();

        // The touch span starts at the layout's left edge plus the status view's left offset and
        // is nTLStatusWidth wide.
        nTLScopeMinX = nTLLayoutLeft + nTLStatusLeft;
        nTLScopeMaxX = nTLScopeMinX + nTLStatusWidth;
        nTLScopeMinY = nTLStatusTop;
        nTLScopeMaxY = nTLLayoutHeight;

        mTimeMargin.setMinimumWidth(nTLScopeMinX);
        // One Timeline drawable is shared as the foreground of every channel, while each gets its
        // own background bitmap from fillTimeLine.
        Drawable d = new Timeline(nTLStatusWidth, nTLStatusHeight);
        for (int i = 0; i < ITX.infoDVRChannel; i++) {
            TimelineLayout.mStatus[i].setImageDrawable(d);
            TimelineLayout.mStatus[i].setMinimumHeight(nTLStatusHeight);
            Drawable bg = new BitmapDrawable(fillTimeLine(i));
            TimelineLayout.mStatus[i].setBackgroundDrawable(bg);
        }

        // Cursor x for the selected minute of the day: with width 720 and 12:00 selected,
        // 720*720/1440 = 360 pixels right of nTLScopeMinX.
        final int nNow = nTLScopeMinX + (nTLStatusWidth * (nHourOfDay * 60 + nMinute)) / (24 * 60);
        // The cursor is placed by left padding, offset by 8 pixels, the same offset onTouchEvent
        // uses.
        mTimelineBar.setPadding(nNow - 8, 0, -8, 0);
    }

    /**
     * Two-digit zero padding for values below 10: 5 gives "05", 12 gives "12".
     */
    private String pad(int c) {
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /**
     * Handles touches that reach the activity, turning the touch x into an hour and minute; it
     * only moves the cursor and labels and does not send a request. Always returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        int nTotalMinute;

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clamping keeps the cursor and the derived time inside the drawn bar.
                if (x < nTLScopeMinX)
                    x = nTLScopeMinX;
                else if (x > nTLScopeMaxX)
                    x = nTLScopeMaxX;

                mTimelineBar.setPadding((int) x - 8, 0, -8, 0);
                mTimelineBar.invalidate();

                // With width 720 and x at nTLScopeMinX + 540, 540*1440/720 = 1080 minutes, giving
                // 18:00.
                nTotalMinute = (int) ((x - nTLScopeMinX) * (24 * 60) / nTLStatusWidth);
                nHourOfDay = nTotalMinute / 60;
                nMinute = nTotalMinute % 60;
                nSecond = 0;
                updateDisplay();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (x < nTLScopeMinX)
                    x = nTLScopeMinX;
                else if (x > nTLScopeMaxX)
                    x = nTLScopeMaxX;

                mTimelineBar.setPadding((int) x - 8, 0, -8, 0);
                mTimelineBar.invalidate();

                nTotalMinute = (int) ((x - nTLScopeMinX) * (24 * 60) / nTLStatusWidth);
                nHourOfDay = nTotalMinute / 60;
                nMinute = nTotalMinute % 60;
                nSecond = 0;
                updateDisplay();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Channel passed to playback as "chId"; 1 until the channel dialog returns a choice.
     */
    private int playbackCh = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A relay disconnect reported by playback is passed on to this activity's caller and this
        // screen closes.
        if (requestCode == LiveViewActivity.PLAYBACK_FOR_RESULT && resultCode == LiveViewActivity.RTSP_DISCONNECT_BY_RELAY) {
            setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);
            finish();
        }

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // The channel dialog returns its choice as a decimal string in the "ch" extra, which
            // is also shown in the channel label.
            playbackCh = Integer.parseInt(data.getStringExtra("ch"));
            TextView search_timeline_input_ch = (TextView) findViewById(R.id.search_timeline_input_ch);
            search_timeline_input_ch.setText(Integer.toString(playbackCh));
        } else if (requestCode == LiveViewActivity.PLAYBACK_FOR_RESULT && resultCode == RESULT_OK) {
            requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener,
                    getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
        }
    }

}
