/*
 * Lets a user pick a start and end date and time plus event-type checkboxes, asks a recorder over
 * HTTP for the matching event log entries, and lists them; tapping an entry that carries a channel
 * opens playback at that moment. Each resume queues three setup requests (info, auth, timezone) on
 * a Volley queue, and each success listener marks its key in httpInitJobs true and calls init(),
 * which does its work only once every registered key is true. Network callbacks post message codes
 * to mHandler, which shows dialogs, hides the progress spinner or repaints the list. The error
 * listeners share one retry counter and flip the connection's SSL mode before resending. The
 * chosen range and filters are kept in instanceState and sent with the playback intent under the
 * same key that onCreate reads.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.views.LogListAdapter;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.NfApiSearchEventlogModel;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiSearchEventLogRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchByLogActivity extends Activity {
    /**
     * showDialog ids are these four, IN_PROGRESS and the three alert codes PERMISSION_DENIED,
     * DISCONNECT and FAIL_GET_LOG, so the switch in onCreateDialog needs all of them to stay
     * distinct.
     */
    public static final int DATE1_DIALOG_ID = 0;
    public static final int DATE2_DIALOG_ID = 1;
    public static final int TIME1_DIALOG_ID = 2;
    public static final int TIME2_DIALOG_ID = 3;
    /**
     * Read from the "conn" extra and used for host, port, SSL string and credentials of every
     * request; the retry paths call switchSSL() on this one object, so every request built after a
     * retry uses the switched mode.
     */
    Connection conn;
    /**
     * From the "selTime" extra; init replaces 0 with the server time in milliseconds, e.g.
     * ITX.curr_gmttime 1000 becomes 1000000.
     */
    long timeMill;
    /**
     * Sent to playback as the "back" extra.
     */
    private final int PREV_STEP_LOGVIEW_ACTIVITY = 2;
    /**
     * Starts as ITX.mytzman in onResume and is replaced, together with ITX.mytzman, by the
     * timezone response; init asks it for the zone at a given instant for cal1 and cal2.
     */
    private MyTimeZoneManager mytzman;
    private TextView mDateDisplay1; // 캘린더1의 날짜 표시 위젯
    private TextView mTimeDisplay1; // 캘린더1의 시간 표시 위젯
    private TextView mDateDisplay2; // 캘린더2의 날짜 표시 위젯
    private TextView mTimeDisplay2; // 캘린더2의 시간 표시 위젯
    private Button btnLiveView;
    private ImageView btnSearch;
    private CheckBox mAlarm; // 알람 체크박스
    private CheckBox mMotion; // 모션 체크박스
    private CheckBox mRecord; // 레코딩 체크박스
    private CheckBox mEtc; // 기타 체크박스
    private ListView mLogList; // 로그리스트 리스트뷰
    /**
     * Backing list of logAdapter; updateLogDisplay2 clears and refills it before notifying the
     * adapter, and the item click indexes it by list position.
     */
    private ArrayList<LogItem> logItemList = new ArrayList<LogItem>();
    private LogListAdapter logAdapter; // 로그리스트를 위한 어댑터
    /**
     * cal1 and cal2 are the start and end of the search range; init sets them, the pickers edit
     * their fields, and getLogData sends both to the search request.
     */
    private Calendar cal1 = new GregorianCalendar();
    private Calendar cal2 = new GregorianCalendar();
    /**
     * 0 makes onPause call am.restartPackage; every exit this screen starts itself (live view
     * button, alert Ok, playback) sets 1 first, and onResume resets it to 0.
     */
    int chkPause;
    ActivityManager am;
    /**
     * Snapshot of the four checkboxes and the range in milliseconds; when it is non-null at init
     * the values are restored and a search runs at once. getLogData and updateLogDisplay2 rewrite
     * it.
     */
    private Bundle instanceState;
    /**
     * Shared by all four error listeners; retries stop once it reaches 3.
     */
    int connectionRetryCount = 0;
    /**
     * Each of the three success listeners calls init, so this flag keeps init's work to one run
     * per activity instance.
     */
    private boolean isInit = false;
    /**
     * Updated from the auth response before init runs, and read by checkUserAuthority.
     */
    protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
    /**
     * Handler codes are negative so they never match INITIALIZE_OK (0) or TOAST_MESSAGE (1) in
     * handleMessage; PROGRESS_SHOW and PROGRESS_GONE map to the IN_PROGRESS dialog id.
     */
    private static final int LOG_REPAINT = -9;
    protected static final int PROGRESS_GONE = -7;
    protected static final int PROGRESS_SHOW = -8;
    private static final int PERMISSION_DENIED = -4;
    private static final int DISCONNECT = -5;
    private static final int FAIL_GET_LOG = -6;
    private static final int IN_PROGRESS = 4;

    final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Base context set in onResume; the click listener and updateLogDisplay2 use it for toasts.
     */
    private Context mContext;

    /**
     * 한번만 초기화 하기 위해 초기화 작업이 있는 경우,
     * 이 HashMap을 사용하여 초기화 작업이 모두 정상으로 처리된 경우,
     * init()이 수행되도록 한다.
     */
    protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();


    /**
     * initialize()를 수행토록 하는 메시지.
     */
    protected static final int INITIALIZE_OK = 0;
    /**
     * toastMessage reads msg.obj as the text and msg.arg1 as the Toast duration.
     */
    private static final int TOAST_MESSAGE = 1;

    /**
     * UI에서 출력할 폴백용 메시지를 전달받는다..
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created without a Looper argument, so it handles messages on the
            // thread that constructed the activity, and callbacks touch the UI by posting codes
            // here.
            switch (msg.what) {

                case INITIALIZE_OK:
                    initialize();
                    break;
                case TOAST_MESSAGE:
                    toastMessage(msg);
                    break;


                case PERMISSION_DENIED:
                    showDialog(PERMISSION_DENIED);
                    break;

                case DISCONNECT:
                    showDialog(DISCONNECT);
                    break;

                case LOG_REPAINT:
                    // obj carries the map parsed from the search response; the cast to Map is
                    // unchecked.
                    updateLogDisplay2((Map) msg.obj);
                    break;

                case FAIL_GET_LOG:
                    showDialog(FAIL_GET_LOG);
                    break;

                case PROGRESS_SHOW:
                    // Routing the spinner through showDialog and dismissDialog with one id lets
                    // onCreateDialog build it once and reuse it.
                    showDialog(IN_PROGRESS);
                    break;

                case PROGRESS_GONE:
                    // Activity.dismissDialog throws IllegalArgumentException for an id never
                    // passed to showDialog; getLogData always posts PROGRESS_SHOW before any
                    // search, so a GONE follows a SHOW.
                    dismissDialog(IN_PROGRESS);
                    break;

                default:
                    break;
            }

        }
    };

    private void toastMessage(Message msg) {
        // arg1 must be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(this, (String) msg.obj, msg.arg1).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 잠금 방지
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.log_view);

        // Requires the launching intent to carry extras; without them b is null and the next line
        // throws.
        Bundle b = getIntent().getExtras();
        conn = b.getParcelable("conn");

        // A bundle here makes init restore the previous filters and range and search immediately
        // instead of using defaults.
        instanceState = b.getBundle("instanceState");


    }

    protected RequestManager mRequestManager;
    protected RequestQueue mRequestQueue;

    @Override
    protected void onResume() {
        super.onResume();

        mContext = this.getBaseContext();

        Bundle b = getIntent().getExtras();
        conn = b.getParcelable("conn");

        timeMill = b.getLong("selTime");

        // The HTTP stack is set on the singleton before getRequestQueue is called below.
        RequestManager.init(this.getBaseContext());

        HttpStack httpstack =new NfOkHttpStack();

        RequestManager.getInstance().setHttpStack(httpstack);

        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();

        // title_log_view.xml
        btnLiveView = (Button) findViewById(R.id.title_btn_liveview);
        btnSearch = (ImageView) findViewById(R.id.title_btn_search);
        // 이벤트 핸들러 등록
        btnLiveView.setOnClickListener(clickListener);
        btnSearch.setOnClickListener(clickListener);

        // log_view.xml
        mDateDisplay1 = (TextView) findViewById(R.id.log_view_date1);
        mTimeDisplay1 = (TextView) findViewById(R.id.log_view_time1);
        mDateDisplay2 = (TextView) findViewById(R.id.log_view_date2);
        mTimeDisplay2 = (TextView) findViewById(R.id.log_view_time2);
        // 이벤트 핸들러 등록
        mDateDisplay1.setOnClickListener(clickListener);
        mDateDisplay2.setOnClickListener(clickListener);
        mTimeDisplay1.setOnClickListener(clickListener);
        mTimeDisplay2.setOnClickListener(clickListener);

        mAlarm = (CheckBox) findViewById(R.id.log_view_check_alarm);
        mMotion = (CheckBox) findViewById(R.id.log_view_check_motion);
        mRecord = (CheckBox) findViewById(R.id.log_view_check_record);
        mEtc = (CheckBox) findViewById(R.id.log_view_check_etc);

        // log_view_log_list.xml
        mLogList = (ListView) findViewById(R.id.log_view_log_list);
        // The adapter wraps logItemList itself, so changing the list and calling
        // notifyDataSetChanged is enough to refresh the view.
        logAdapter = new LogListAdapter(this, R.layout.log_view_log_list,
                logItemList);
        mLogList.setAdapter(logAdapter);
        // 이벤트 핸들러 등록
        mLogList.setOnItemClickListener(itemClickListener);

        // Each resume starts a fresh retry budget for the three setup requests and the search.
        connectionRetryCount = 0;


        // Each call puts its key as false in httpInitJobs; if building a request throws
        // MalformedURLException, that key is never put and nothing is queued, so init waits only
        // on the others.
        requestInfoJs(infoJsListener, infoJsErrorListener);
        requestAuth(authListener, authErrorListener);
        requestTimezone(timezoneListener, timezoneErrorListener);


        // Fresh resume, so leaving now by other means triggers the restart in onPause again.
        chkPause = 0;
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mytzman = ITX.mytzman;


    }

    /**
     * Builds a GET from conn's scheme string, host and port, also handing it mHandler; tagging
     * with this lets onDestroy cancel it with cancelAll(this).
     */
    private void requestInfoJs(Response.Listener<String> listener, Response.ErrorListener errorListener) {

        NfApiInfoJsRequest infoJsRequest;

        try {
            infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET,  conn.getUseSSLString(),conn.getHost(), conn.getHttpPort(), listener, errorListener, mHandler);
            infoJsRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            infoJsRequest.setTag(this);
            // Marking the job pending before it is queued keeps isPrepared false until
            // infoJsListener sets it true.
            httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), false); //worker


            mRequestQueue.add(infoJsRequest);
        } catch (MalformedURLException e) {

        }

    }

    /**
     * Same pattern as requestInfoJs for the auth request; its key stays false until authListener
     * runs.
     */
    private void requestAuth(Response.Listener<String> listener, Response.ErrorListener errorListener) {

        try {
            NfApiAuthRequest authRequest = new NfApiAuthRequest(Request.Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), listener, errorListener);
            authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            authRequest.setTag(this);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), false); //worker

            mRequestQueue.add(authRequest);
        } catch (MalformedURLException e) {
        }

    }

    /**
     * Timezone request; unlike the other two, it puts its key after add.
     */
    private void requestTimezone(Response.Listener<String> listener, Response.ErrorListener errorListener) {

        try {
            NfApiTimezoneRequest tzRequest = new NfApiTimezoneRequest(Request.Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), listener, errorListener);
            tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            tzRequest.setTag(this);
            mRequestQueue.add(tzRequest);
            httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), false); //worker
        } catch (MalformedURLException e) {

        }

    }

    /**
     * Parses the response, logs its return_code, hands the map to the DVR info setter, then marks
     * its job done and tries init.
     */
    private Response.Listener<String> infoJsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String string) {

            Map<String, String> infoJsMap;

            infoJsMap = NfApiInfoJsRequest.parseInfoJs(string);

            logger.info("{} SUCCESS {}", "InfoJs", infoJsMap.get("return_code"));

            NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(infoJsMap);

            httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), true); //worker
            init();

        }
    };

    /**
     * nfAuthChecker is updated before the job is marked done, so checkUserAuthority in init sees
     * this response.
     */
    private Response.Listener<String> authListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String string) {

            Map<String, String> authMap;


            authMap = NfApiStringRequest.parseString(string);
            logger.info("{} SUCCESS {}", "Auth", authMap.get("return_code"));
            nfAuthChecker.update(authMap);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), true); //worker
            init();

        }
    };

    private Response.Listener<String> timezoneListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String string) {

            Map<String, String> timezoneMap;

            timezoneMap = NfApiStringRequest.parseString(string);
            logger.info("{} SUCCESS {}", "TZ", timezoneMap.get("return_code"));
            // One chained assignment updates both the activity field and the shared ITX.mytzman
            // with the zone built from the response.
            mytzman = ITX.mytzman = NfApiTimezoneRequest.procTimeZone(timezoneMap);
            httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), true); //worker

            init();
        }

    };


    /**
     * Runs its body only when not yet initialized and every registered job is true. Example: info
     * and auth done, timezone pending, so isPrepared returns false and "not ready to init" is
     * logged; when the timezone response arrives the third call runs the body.
     */
    private void init() {

        if (isInit == false && isPrepared()) {


            // Posting PERMISSION_DENIED does not stop init; the rest still runs, and the dialog's
            // Ok button later finishes the activity.
            if (checkUserAuthority() != true) {
                mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
            }

            // 파라메터로 들어오는 값이 없으면 현재 unix 시간으로 셋팅
            if (timeMill == 0) {
                timeMill = ITX.curr_gmttime * 1000L;
            }

            logger.info("time stamp for unit time : " + timeMill);

            if (ITX.infoTimeZone != Integer.MIN_VALUE) {
                TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]);
            } else {
                TimeZone.getDefault();
            }


            // Restoring from the saved snapshot; the checkbox keys and
            // "startTimeInMills"/"endTimeInMills" match those written by getLogData.
            if (instanceState != null) {
                mAlarm.setChecked(instanceState.getBoolean("mAlarmIsChecked"));
                mMotion.setChecked(instanceState.getBoolean("mMotionIsChecked"));
                mRecord.setChecked(instanceState.getBoolean("mContinuousIsChecked"));
                mEtc.setChecked(instanceState.getBoolean("mEtcIsChecked"));

                // setTimeInMillis fixes the instant first and setTimeZone then only changes how
                // its fields read, so the stored moment is kept.
                cal1.setTimeInMillis(instanceState.getLong("startTimeInMills"));
                cal1.setTimeZone(mytzman.getTimezone(instanceState.getLong("startTimeInMills")));
                cal2.setTimeInMillis(instanceState.getLong("endTimeInMills"));
                cal2.setTimeZone(mytzman.getTimezone(instanceState.getLong("endTimeInMills")));

                // Runs the saved search straight away with the restored range and mask.
                getLogData();
            } else {
                mAlarm.setChecked(false);
                mMotion.setChecked(false);
                mRecord.setChecked(false);
                mEtc.setChecked(false);

                // The default range runs from 00:00:00 today to the current server time, in the
                // zone from mytzman; at 14:25:10 the range is 00:00:00 to 14:25:10. cal1 takes the
                // zone before the instant, so its fields are computed in that zone before hour,
                // minute and second are cleared.
                cal1.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));
                cal1.setTimeInMillis(ITX.curr_gmttime * 1000L);
                cal2.setTimeInMillis(ITX.curr_gmttime * 1000L);
                cal2.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));
                cal1.set(Calendar.HOUR_OF_DAY, 0);
                cal1.set(Calendar.MINUTE, 0);
                cal1.set(Calendar.SECOND, 0);
            }

            // Called after cal1 and cal2 are set in either branch, so the four text views show the
            // range that will be searched.
            initDateTimeDisplay();

            // Set last, after the displays are filled.
            isInit = true;
        } else {
            logger.info("not ready to init");
        }


    }

    /**
     * Walks every registered job and returns false at the first that is not true; with no
     * registered jobs it returns true.
     */
    private boolean isPrepared() {
        for (Entry<String, Boolean> entry : httpInitJobs.entrySet()) {
            if (entry.getValue() != true) {
                logger.info("Job {} is not ready", entry.getKey());
                return false;
            } else if (entry.getValue() != true) {
                logger.info("Job {} error {}", entry.getKey(), entry.getValue());
                return false;
            } else {
                logger.info("Job {} complete", entry.getKey());
            }
        }
        logger.info("Job all Completed");
        return true;
    }

    private void initialize() {

    }

    /**
     * When playback comes back with RTSP_DISCONNECT_BY_RELAY, this screen passes the same result
     * to its caller and finishes, so the whole chain closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == LiveViewActivity.PLAYBACK_FOR_RESULT) && (resultCode == LiveViewActivity.RTSP_DISCONNECT_BY_RELAY)) {
            setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);
            finish();
        }
    }


    @Override
    protected void onPause() {
        // Leaving by any path that did not set chkPause to 1 calls restartPackage on this app's
        // package.
        if (chkPause == 0) {
            am.restartPackage(this.getPackageName());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels every queued request tagged with this activity, including retries, since they
        // are tagged the same way.
        mRequestQueue.cancelAll(this);
        super.onDestroy();
    }

    /**
     * Writes YYYY/MM/DD and HH:MM:SS from each calendar in its own zone; MONTH is 0-based, so a
     * field value of 2 is shown as "03".
     */
    private void initDateTimeDisplay() {
        // 현재 날짜와 시간으로 초기화
        mDateDisplay1.setText(new StringBuilder()
                .append(cal1.get(Calendar.YEAR)).append("/").append(pad(cal1.get(Calendar.MONTH) + 1)).append("/")
                .append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
        mDateDisplay2.setText(new StringBuilder()
                .append(cal2.get(Calendar.YEAR)).append("/").append(pad(cal2.get(Calendar.MONTH) + 1)).append("/")
                .append(pad(cal2.get(Calendar.DAY_OF_MONTH))));

        mTimeDisplay1.setText(new StringBuilder().append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":")
                .append(pad(cal1.get(Calendar.MINUTE))).append(":").append(pad(cal1.get(Calendar.SECOND))));
        mTimeDisplay2.setText(new StringBuilder().append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":")
                .append(pad(cal2.get(Calendar.MINUTE))).append(":").append(pad(cal2.get(Calendar.SECOND))));
    }

    /**
     * 사용자 권한 레벨 체크
     * return boolean
     */
    private boolean checkUserAuthority() {
        // True only when the auth data from the last auth response grants
        // ConnectController.SEARCH_AUTHORITY.
        return nfAuthChecker.hasAuthority(ConnectController.SEARCH_AUTHORITY);
    }

    /**
     * Shows the spinner, saves the current filters and range to instanceState, builds the event
     * mask and sends the search; the spinner is hidden by the response or by the final error
     * branch.
     */
    private void getLogData() {

        mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));

        instanceState = new Bundle();
        instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
        instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
        instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
        instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
        instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
        instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

        getUnixTimestamp(cal1);
        getUnixTimestamp(cal2);

        // 검색할 이벤트 종류의 비트 마스크
        long mask = 0;
        // Each checkbox adds bits: Alarm 1, Motion 2, Record 4. Alarm plus Motion gives 3, all
        // four boxes give 0x7F (127), and with none checked 0 is sent as it is.
        if (mAlarm.isChecked()) mask |= 1L;
        if (mMotion.isChecked()) mask |= 2L;
        if (mRecord.isChecked()) mask |= 4L;
        // Etc sets four bits at once: 8 | 0x10 | 0x20 | 0x40 = 0x78 (120), so Alarm plus Etc gives
        // 0x79 (121).
        if (mEtc.isChecked()) mask |= 8L
                | 0x10L
                | 0x20L
                | 0x40L;

        requestSearchEventLog(searchLogListener, searchLogErrorListener, mask);

    }

    /**
     * POSTs the body built by makeParam from the mask and both calendars with the credentials of
     * conn, tagged with this for cancellation.
     */
    private void requestSearchEventLog(Response.Listener<String> listener, Response.ErrorListener errorListener, long mask) {

        try {
            NfApiSearchEventLogRequest logRequest = new NfApiSearchEventLogRequest(Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(),
                NfApiSearchEventLogRequest.makeParam(mask, cal1, cal2, true), listener, errorListener);
        logRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
        logRequest.setTag(this);

        mRequestQueue.add(logRequest);
        } catch (MalformedURLException e) {

        }
    }

    /**
     * Parses the response into a map, then posts PROGRESS_GONE before LOG_REPAINT so the spinner
     * closes before the list is rebuilt.
     */
    private Response.Listener<String> searchLogListener = new Response.Listener<String>() {
        @Override
        public void onResponse(final String string) {
            Map<String, String> nfValueMap;

            nfValueMap = NfApiStringRequest.parseString(string);

            mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
            mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, nfValueMap));
        }

    };

    private Response.ErrorListener searchLogErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            logger.warn("Http Error : {}", error.toString());


            // On NoConnectionError or ServerError the same search is sent again after switchSSL(),
            // from the retry budget that connectionRetryCount shares with the setup requests. The
            // progress dialog stays up on this path because PROGRESS_GONE is only sent in the
            // other branch, which also takes the error once the budget is spent.
            if ((error instanceof NoConnectionError || error instanceof ServerError) && connectionRetryCount < 3) {
                connectionRetryCount++;
                conn.switchSSL();
                getLogData();
            } else {
                mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));


                // networkResponse is null when no HTTP reply arrived; a 401 reply is shown as the
                // permission dialog, and every other failure is shown as FAIL_GET_LOG.
                if ((error.networkResponse != null) && error.networkResponse.statusCode == 401) {


                    mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
                } else {

                    mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
                }
            }
        }
    };

    protected Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // connectionRetryCount is shared by the InfoJs, Auth, Timezone and search error
            // listeners, so together they get at most three retries, not three each. Every retry
            // calls switchSSL() on the one shared conn before rebuilding the request from it.
            if (connectionRetryCount < 3) {
                connectionRetryCount++;
                conn.switchSSL();
                requestInfoJs(infoJsListener, infoJsErrorListener);


            } else {
                // Once the shared budget is spent, the DISCONNECT dialog is shown directly, and
                // its Ok button finishes the activity.
                showDialog(DISCONNECT);
            }
        }
    };

    /**
     * Same retry rule as infoJsErrorListener; every retry puts the auth key back to false before
     * queueing.
     */
    protected Response.ErrorListener authErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (connectionRetryCount < 3) {
                connectionRetryCount++;
                conn.switchSSL();
                requestAuth(authListener, authErrorListener);
            } else {
                showDialog(DISCONNECT);
            }
        }
    };

    /**
     * Same retry rule for the timezone request, drawing on the same counter.
     */
    protected Response.ErrorListener timezoneErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (connectionRetryCount < 3) {
                connectionRetryCount++;
                conn.switchSSL();
                requestTimezone(timezoneListener, timezoneErrorListener);
            } else {
                showDialog(DISCONNECT);
            }
        }
    };

    /**
     * Get UNIX time stamp from calender.
     */
    private long getUnixTimestamp(Calendar cal) {
        // Milliseconds to whole seconds, truncating toward zero: 1500 ms gives 1, -1500 ms gives
        // -1; a null calendar gives 0.
        long nUnixTimestamp = 0;
        if (cal != null)
            nUnixTimestamp = cal.getTimeInMillis() / 1000;
        return nUnixTimestamp;
    }

    /**
     * Fills the list from a model whose dates hold seconds as decimal strings: "12.5" becomes
     * 12500 ms. Items are numbered from 1 in response order.
     */
    private void updateLogDisplay(NfApiSearchEventlogModel logModel) {
        btnSearch.setEnabled(false);

        instanceState = new Bundle();
        instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
        instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
        instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
        instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
        instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
        instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

        long _datetime;
        String _log;
        LogItem _logItem;
        // Integer.valueOf throws NumberFormatException if result_count is null or not numeric.
        int nResCnt = Integer.valueOf(logModel.result_count);
        if (nResCnt == 0) {
            logItemList.clear();
            Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
        } else {
            logItemList.clear();
            for (int i = 0; i < nResCnt; i++) {
                _datetime = (long) (Double.parseDouble(logModel.dates.get(i)) * 1000);
                _log = logModel.logs.get(i);
                _logItem = new LogItem(i + 1, _datetime, _log);
                logItemList.add(_logItem);
            }
        }
        logAdapter.notifyDataSetChanged();
        btnSearch.setEnabled(true);
    }

    private void updateLogDisplay2(Map<String, String> map) {
        // The search button stays disabled while the list is rebuilt and is enabled again at the
        // end.
        btnSearch.setEnabled(false);

        instanceState = new Bundle();
        instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
        instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
        instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
        instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
        instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
        instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

        long _datetime;
        String _log;
        LogItem _logItem;
        int nResCnt = 0;
        // A missing result_count leaves the count at 0, which leads to the empty-list toast.
        String strCnt = map.get("result_count");

        if (strCnt != null) {
            nResCnt = Integer.valueOf(strCnt);
        }

        // Pattern.matches must match the whole string, so ".*UTM.*" accepts any model name that
        // contains UTM; this toast does not stop the list from being filled.
        if (Pattern.matches(".*UTM.*", ITX.modelName) && (ITX.modelType == 1)) {
            Toast.makeText(mContext, "OLD UTM cannot use Search By Event.", Toast.LENGTH_SHORT).show();
        }

        if (nResCnt == 0) {
            logItemList.clear(); //clear all
            Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
        } else {
            logItemList.clear();
            // Entries come as keys "date0"/"log0" up to count minus one; every index below the
            // count needs a date key, since parseDouble(null) throws.
            for (int i = 0; i < nResCnt; i++) {
                _datetime = (long) (Double.parseDouble(map.get("date" + i)) * 1000);
                _log = map.get("log" + i);
                _logItem = null;
                try {
                    // Logs arrive URL-encoded and are decoded as UTF-8, e.g. "a%20b" and "a+b"
                    // both become "a b"; if the charset is unsupported the raw text is kept, and
                    // finally adds whichever item was built.
                    _logItem = new LogItem(i + 1, _datetime, URLDecoder.decode(_log, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    _logItem = new LogItem(i + 1, _datetime, _log);
                } finally {
                    logItemList.add(_logItem); // add item .
                }
            }

        }
        logAdapter.notifyDataSetChanged();
        btnSearch.setEnabled(true);
    }



    /**
     * Called with the display TextView itself, so its id picks which one of the four fields is
     * rewritten from cal1 or cal2.
     */
    private void updateDisplay(View v) {
        if (v.getId() == R.id.log_view_date1)
            mDateDisplay1.setText(new StringBuilder().append(cal1.get(Calendar.YEAR)).append("/")
                    .append(pad(cal1.get(Calendar.MONTH) + 1)).append("/").append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
        else if (v.getId() == R.id.log_view_date2)
            mDateDisplay2.setText(new StringBuilder().append(cal2.get(Calendar.YEAR)).append("/")
                    .append(pad(cal2.get(Calendar.MONTH) + 1)).append("/").append(pad(cal2.get(Calendar.DAY_OF_MONTH))));
        else if (v.getId() == R.id.log_view_time1)
            mTimeDisplay1.setText(new StringBuilder().append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":")
                    .append(pad(cal1.get(Calendar.MINUTE))).append(":").append(pad(cal1.get(Calendar.SECOND))));
        else if (v.getId() == R.id.log_view_time2)
            mTimeDisplay2.setText(new StringBuilder().append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":")
                    .append(pad(cal2.get(Calendar.MINUTE))).append(":").append(pad(cal2.get(Calendar.SECOND))));
    }

    /**
     * Zero-pads to two digits: 7 gives "07", 12 gives "12".
     */
    private String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Activity.showDialog calls this only the first time an id is shown and then reuses that
     * dialog, so a picker starts from the calendar values it had when first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        DatePickerDialog.OnDateSetListener listener = null;
        TimePickerDialog.OnTimeSetListener timelistener = null;
        ProgressDialog pgdialog = null;

        // From API 23 (M) on, the pickers use the Material alert theme; earlier versions use the
        // default theme.
        int sdk_int = Build.VERSION.SDK_INT;

        switch (id) {
            case PERMISSION_DENIED:
                dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
                break;

            case DISCONNECT:
                dialog =  displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;

            case FAIL_GET_LOG:
                // FAIL_GET_LOG shows the same title and text as DISCONNECT.
                dialog =  displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;

            case DATE1_DIALOG_ID:
                listener = mDateSetListener1;
                // Date1 Dialog를 생성하여 리턴

                if (sdk_int >= Build.VERSION_CODES.M) {
                    dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, listener, cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
                } else {
                    dialog = new DatePickerDialog(this, listener, cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
                }

                break;
            case DATE2_DIALOG_ID:
                listener = mDateSetListener2; // Date2 Dialog를 생성하여 리턴
                if (sdk_int >= Build.VERSION_CODES.M) {
                    dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, listener, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
                } else {
                    dialog = new DatePickerDialog(this, listener, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
                }

                break;
            case TIME1_DIALOG_ID:
                timelistener = mTimeSetListener1;
                // Time1 Dialog를 생성하여 리턴
                if (sdk_int >= Build.VERSION_CODES.M) {
                    // false selects 12-hour mode; the picker has no seconds, so the time listener
                    // clears them.
                    dialog = new TimePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, timelistener, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE),
                            false);
                } else {
                    dialog = new TimePickerDialog(this, timelistener, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), false);
                }

                break;
            case TIME2_DIALOG_ID:
                timelistener = mTimeSetListener2; // Time2 Dialog를 생성하여 리턴
                if (sdk_int >= Build.VERSION_CODES.M) {
                    dialog = new TimePickerDialog(this, android.R.style.Theme_Material_Dialog_Alert, timelistener, cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE),
                            false);
                } else {
                    dialog = new TimePickerDialog(this, timelistener, cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), false);
                }

                break;
            case IN_PROGRESS:
                pgdialog = new ProgressDialog(this);
                pgdialog.setMessage("Please wait while loading...");
                pgdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                pgdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelable, so back can close the spinner; a later PROGRESS_GONE still finds the
                // managed dialog.
                pgdialog.setCancelable(true);
                pgdialog.setIndeterminate(true);
                dialog = pgdialog;
                break;
        }
        return dialog;
    }

    /**
     * Builds a non-cancelable alert whose only way out is Ok, which marks the exit as intentional
     * for onPause and finishes the activity.
     */
    public Dialog displayAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                chkPause = 1;
                if (ITX.loginGroup == null) setResult(5011); // 호출한 화면도 결과 5011로 finish
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }


    // title_log_view.xml
    // LiveView Listener
    OnClickListener clickListener = new OnClickListener() {
        // The model check comes first, so for those models every button, live view included, only
        // shows the toast.
        public void onClick(View v) {

            if (Pattern.matches(".*UTM.*", ITX.modelName) && (ITX.modelType == 1)) {
                Toast.makeText(mContext, "OLD UTM cannot use Search By Event.", Toast.LENGTH_SHORT).show();
            } else if (v.getId() == R.id.title_btn_liveview) {
                chkPause = 1;
                finish();
            } else if (v.getId() == R.id.title_btn_search) {
                long starttime = cal1.getTimeInMillis();
                long endtime = cal2.getTimeInMillis();
                // Only a start later than the end is refused; equal times are allowed through to
                // the search.
                if (starttime > endtime) {
                    Toast.makeText(mContext, getString(R.string.searchbylogTimeerror), Toast.LENGTH_SHORT).show();
                } else {
                    getLogData();
                }

            } else if (v.getId() == R.id.log_view_date1) {
                showDialog(DATE1_DIALOG_ID);
            } else if (v.getId() == R.id.log_view_date2) {
                showDialog(DATE2_DIALOG_ID);
            } else if (v.getId() == R.id.log_view_time1) {
                showDialog(TIME1_DIALOG_ID);
            } else if (v.getId() == R.id.log_view_time2) {
                showDialog(TIME2_DIALOG_ID);
            }
        }
    };

    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Only items with a channel open playback; the channel string is parsed with
            // Integer.parseInt, so it must be numeric.
            long nLogTime = logItemList.get(position).getMilliseconds();
            String sLogCh = logItemList.get(position).getCh();
            if (sLogCh != null) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(nLogTime);
                // Setting GMT does not move the instant, so selTime carries the same milliseconds,
                // and ITX.start_time gets whole seconds, e.g. 12500 ms gives 12.
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                ITX.start_time = getUnixTimestamp(calendar);
                chkPause = 1;
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), PlaybackActivity.class);
                intent.putExtra("conn", conn);
                intent.putExtra("selTime", calendar.getTimeInMillis());
                intent.putExtra("chId", Integer.parseInt(sLogCh));
                intent.putExtra("back", PREV_STEP_LOGVIEW_ACTIVITY);
                intent.putExtra("instanceState", instanceState);

                // Started for result so that onActivityResult can pass a relay disconnect back up.
                startActivityForResult(intent, LiveViewActivity.PLAYBACK_FOR_RESULT);
            }
        }
    };

    // date1 Listener
    private OnDateSetListener mDateSetListener1 = new OnDateSetListener() {
        // Replaces only year, month and day, keeping cal1's time of day, then refreshes the start
        // date text.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cal1.set(Calendar.YEAR, year);
            cal1.set(Calendar.MONTH, monthOfYear);
            cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay(mDateDisplay1);
        }
    };
    // date2 Listener
    private OnDateSetListener mDateSetListener2 = new OnDateSetListener() {
        // Same as mDateSetListener1, applied to the end of the range.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            cal2.set(Calendar.YEAR, year);
            cal2.set(Calendar.MONTH, monthOfYear);
            cal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay(mDateDisplay2);
        }
    };
    // time1 Listener
    private TimePickerDialog.OnTimeSetListener mTimeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
        // Seconds are cleared because the picker has none: choosing 14:25 gives 14:25:00.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            cal1.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal1.set(Calendar.MINUTE, minute);
            cal1.set(Calendar.SECOND, 0);
            updateDisplay(mTimeDisplay1);

        }
    };
    // time2 Listener
    private TimePickerDialog.OnTimeSetListener mTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
        // Same as mTimeSetListener1, applied to the end of the range.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            cal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal2.set(Calendar.MINUTE, minute);
            cal2.set(Calendar.SECOND, 0);
            updateDisplay(mTimeDisplay2);
        }
    };
}
