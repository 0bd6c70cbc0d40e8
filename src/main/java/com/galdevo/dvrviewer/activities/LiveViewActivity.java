/*
 * Runs the live-view screen of a multi-channel recorder client. It binds the layout, chooses which
 * channels, view count and stream quality the RTSP task plays, and sends pan, tilt, zoom, focus
 * and preset commands as HTTP requests through a Volley queue. The overridden setLayout and
 * initControlItems bind the views; onResume then wires the remaining touch handlers, builds the
 * reusable PTZ and focus requests, and queues the system-info and camera-name requests. State is
 * shared through static ITX fields (current channel, view count, audio channel, preset number) and
 * through ptzResponseFlag, which allows only one step command in flight at a time. Each error
 * listener retries once, after switching SSL or the HTTP method, and then ends in a listener that
 * only logs and reopens that gate.
 */
package com.galdevo.dvrviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.LiveController;
import com.dallaria.httpapi.proc.NfApiCameraNameRequest;
import com.dallaria.httpapi.proc.NfApiFocusRequest;
import com.dallaria.httpapi.proc.NfApiPtzRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.ITXRTSPTask.CannotTransitStateException;
import com.dallaria.stream.SendRequestMsg;
import com.dallaria.utils.CovertConfigure;
import com.dallaria.videoview.OnImageSaveListener;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.CheckPermissionDialog;
import com.galdevo.dvrviewer.activities.util.DiskLruImageCache;
import com.galdevo.dvrviewer.activities.util.JoystickView;
import com.galdevo.dvrviewer.view.PTZHelpDialog;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class LiveViewActivity extends VideoPlayBaseActivity implements
        GestureDetector.OnGestureListener {

    /**
     * Live-mode value. onResume writes the same 1 into the shared ITX.play_mode directly instead
     * of reading this field.
     */
    protected final int playMode = 1;

    /**
     * Continuous-move command code that halts motion. It is also the starting value of contPtzMode
     * and contPrevMode, and it is what every hold button sends when the finger lifts.
     */
    private final int CONT_PTZ_STOP = 14;

    /**
     * Preset command codes that presetItemClickListener passes to setPtzParams, together with the
     * preset number as a string and a trailing "0".
     */
    private final int PTZ_CMD_SET_PRESET = 15;
    private final int PTZ_CMD_CLEAR_PRESET = 16;
    private final int PTZ_CMD_GOTO_PRESET = 17;

    /**
     * Codes for the eight joystick directions and for the continuous zoom and focus buttons. The
     * joystick listener maps direction values 1 to 8 onto them, running counterclockwise from
     * right through up, left and down.
     */
    private final int CONT_PTZ_UP = 26;
    private final int CONT_PTZ_DOWN = 27;
    private final int CONT_PTZ_LEFT = 24;
    private final int CONT_PTZ_RIGHT = 25;
    private final int CONT_PTZ_LEFTUP = 30;
    private final int CONT_PTZ_LEFTDOWN = 31;
    private final int CONT_PTZ_ZOOMIN = 29;
    private final int CONT_PTZ_ZOOMOUT = 28;
    private final int CONT_PTZ_RIGHTUP = 32;
    private final int CONT_PTZ_RIGHTDOWN = 33;
    private final int CONT_PTZ_FOCUS_FAR = 37;
    private final int CONT_PTZ_FOCUS_NEAR = 36;

    /**
     * Static, so every instance of the screen shares it. It is raised just before a preset-set
     * request is queued, and ptzListener clears it after showing the confirmation toast. The next
     * successful PTZ response after a preset-set is therefore the one that confirms the save.
     */
    private static boolean PTZ_PRESET_SET_FLAG = false;

    /**
     * Request code given both to CheckPermissionDialog and to ActivityCompat.requestPermissions.
     * onRequestPermissionsResult matches on it to finish a snapshot once storage access is
     * granted.
     */
    private final int WRITE_EXTERNAL_STORAGE = 1002;

    /**
     * Both are obtained in onResume from the RequestManager singleton. Every HTTP request in this
     * class, including the retries built in the error listeners, goes into mRequestQueue.
     */
    protected RequestQueue mRequestQueue;
    protected RequestManager mRequestManager;

    View mSearch, mDisconnect, mSetup, mLogview;
    /**
     * Status bar height in pixels from getStatusBarHeight, recomputed on every resume. It is 0 on
     * extra-large screens.
     */
    int TitleBarHeight;

    /**
     * Display size in pixels, read again on each resume. It forms the right and bottom limits when
     * the warning label is dragged.
     */
    int screenWidth, screenHeight;

    /**
     * Set to this in onCreate so that inner listeners and getStatusBarHeight can reach the
     * activity. getStatusBarHeight therefore needs onCreate to have run first.
     */
    Activity activity;

    ArrayAdapter<CharSequence> adapterSpnPositionStepItem;

    Button audiobtn;
    Button presetList, preset_set, preset_go;
    View preset_scroll;

    View liveViewController, liveViewPtzController;
    View btnPtz, btn1ch, btn4ch, btn9ch, btn16ch;
    View btnBack, btnCapture, title;
    View ctrlUp, ctrlDown, ctrlLeft, ctrlRight, ctrlCenter;

    View zoomIn, zoomIn_con, zoomOut, zoomOut_con;
    View focusFar, focusFar_con, focusNear, focusNear_con, focusAuto, focusDefault;
    ImageView btn_zoom_on, btn_zoom_off;

    View title_btn_help_ptz;

    /**
     * Request code used when the timeline search screen is started with startActivityForResult.
     */
    public static final int SEARCH_BY_TIMELINE_ACTIVITY = 5001;
    public static final int SEARCH_BY_LOG_ACTIVITY = 5001;

    public static final int PLAYBACK_FOR_RESULT = 3009;
    /**
     * Result code checked in onActivityResult. A child activity that returns it makes this screen
     * finish as well.
     */
    public static final int RTSP_DISCONNECT_BY_RELAY = 5011;

    /**
     * HD toggle button, assigned only in the full-build branch of initControlItems.
     * initTouchEvent, play1stStream, showHideControls and the view-count buttons all dereference
     * it.
     */
    ImageView hdOnOff;

    /**
     * Step size sent with each step PTZ command. The step buttons keep it between 1 and 10, and
     * itemSelectedListener sets it to the spinner position plus one.
     */
    int positionStep = 1;
    /**
     * Gate for step PTZ and focus commands. Each sender checks it, queues one request and clears
     * it, so further taps are dropped until ptzListener, focusListener,
     * getConnectionRetryErrorListener, or a failed rebuild in an error listener sets it back to
     * true. The joystick and the hold-to-move buttons do not consult it.
     */
    boolean ptzResponseFlag = true;

    /**
     * The system-info request most recently queued. getMacAddrErrorListener replaces it with its
     * GET retry.
     */
    private NfApiSystemInfoRequest request;
    /**
     * One long-lived request object per kind, built on every resume. Each command changes this
     * same object through setPtz, setPtzParams, or setChannel and setCmd, and then adds it to the
     * queue again. The error listeners replace it with a copy built from the failed request.
     */
    NfApiPtzRequest ptzRequest;
    NfApiFocusRequest focusRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only records the activity reference here. Views are bound in the overridden layout
        // hooks, and requests and handlers are set up in onResume.
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These shared ITX flags are written on every resume, so returning from another screen
        // puts live mode back and turns buffering off again.
        ITX.play_mode = 1; // live mode

        ITX.doBuffering = false;

        TitleBarHeight = getStatusBarHeight();

        Display dis = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        // Display.getWidth and getHeight return the current size in pixels. Because they are
        // reread on each resume, the drag limits follow the current orientation.
        screenWidth = dis.getWidth();
        screenHeight = dis.getHeight();

        SharedPreferences pre = getSharedPreferences("PrefName", MODE_PRIVATE);

        List<String> ch = new ArrayList<String>();
        ch.add("OFF");
        for (int i = 1; i <= 16; i++) {
            ch.add(Integer.toString(i));
        }

        ArrayAdapter channel = new ArrayAdapter(this, R.layout.spinnerlayout,
                ch);

        // initTouchEvent dereferences hdOnOff and other fields that initControlItems assigns, so
        // it relies on initControlItems having already run. It also registers every listener again
        // on each resume, replacing the earlier ones.
        initTouchEvent();

        try {
            // The manager is initialised with the base context before getInstance is called, and
            // the queue used by every request below is taken from that instance.
            RequestManager.init(getBaseContext());
            mRequestManager = RequestManager.getInstance();
            mRequestQueue = mRequestManager.getRequestQueue();

            // Request system info (mac address) with POST; on a connection
            // or server error, getMacAddrErrorListener retries with GET.
            request = new NfApiSystemInfoRequest(Request.Method.POST, conn.getUseSSLString(),
                    conn.getHost(), conn.getHttpPort(),
                    NfApiSystemInfoRequest.makeParam(),
                    getMacAddrListener, getMacAddrErrorListener);
            request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            request.setTag(this);
            // Queued without waiting for a result. On success getMacAddrListener stores the parsed
            // mac address in ITX.macaddr; on failure getMacAddrErrorListener decides whether to
            // retry.
            mRequestQueue.add(request);
        } catch (MalformedURLException e){
            e.printStackTrace();
        }

        try {
            // Built once but not queued here. The PTZ handlers later set a command on this object
            // and add it to the queue. A failure reaches ptzErrorListener, which retries once with
            // the SSL setting switched.
            ptzRequest = new NfApiPtzRequest(Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), ptzListener, ptzErrorListener);
            ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            ptzRequest.setTag(this);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            // Same pattern for the auto and default focus commands. A failure goes to
            // focusErrorListener.
            focusRequest = new NfApiFocusRequest(Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), focusListener, focusErrorListener);
            focusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            focusRequest.setTag(this);

            // The auto and default focus buttons show only when ITX.infoModel contains "IPX", the
            // same rule hideHDControll applies. Because this sits inside the catch-all try, any
            // exception here is only logged and does not stop the camera-name request below.
            if (ITX.infoModel.indexOf("IPX") < 0) {
                focusAuto.setVisibility(View.GONE);
                focusDefault.setVisibility(View.GONE);
            } else {
                focusAuto.setVisibility(View.VISIBLE);
                focusDefault.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e("LiveViewActivity", "Live Overlay" + e.toString());
        }

        try {
            // Queued without a tag. camnameListener hands the body to
            // NfApiCameraNameRequest.parseCameraName. camnameErrorListener switches SSL and tries
            // once more.
            NfApiCameraNameRequest cameraRequest = new NfApiCameraNameRequest(Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), camnameListener, camnameErrorListener);
            cameraRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            mRequestQueue.add(cameraRequest);
        } catch (Exception e) {
            Log.e("LiveViewActivity", "Cam name error");
        }
    }

    @Override
    protected void requestSubClassHttpData() {
    }

    /**
     * Binds the handlers for the PTZ help button, the fine-control toggle, the joystick, the
     * draggable warning, digital zoom, hold-to-move zoom and focus, the HD toggle, the step size
     * and the audio channels. Handlers that act on ACTION_UP return true so that they keep
     * receiving the rest of the gesture.
     */
    private void initTouchEvent() {
        title_btn_help_ptz = findViewById(R.id.title_btn_help_ptz);
        title_btn_help_ptz.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The dialog opens on ACTION_UP. Returning true consumes the whole gesture, so the
                // view never turns it into a click.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PTZHelpDialog dialog = new PTZHelpDialog(activity);
                    dialog.show();
                }
                return true;
            }
        });

        // Switches between two PTZ layouts: the joystick with the continuous focus row, or the
        // step pad with the step-size row and the step focus row. fine_control records which one
        // is shown: true after this handler reveals the step pad, false after it reveals the
        // joystick. changePTZVisibility sets the same views from enablePTZ but leaves fine_control
        // unchanged.
        final ImageView fine_control_btn = (ImageView) findViewById(R.id.finecontrol);
        fine_control_btn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LinearLayout ptz_position_step = (LinearLayout) findViewById(R.id.ptz_position_step);
                    JoystickView joystickView = (JoystickView) findViewById(R.id.joystickView);
                    TableLayout ptz_controller = (TableLayout) findViewById(R.id.ptz_controller);
                    TableLayout focus_controller_con = (TableLayout) findViewById(R.id.focus_controller_con);
                    TableLayout focus_controller = (TableLayout) findViewById(R.id.focus_controller);
                    ImageView fine_control_btn = (ImageView) findViewById(R.id.finecontrol);
                    if (fine_control) {
                        fine_control = false;
                        ptz_position_step.setVisibility(View.GONE);
                        ptz_controller.setVisibility(View.GONE);
                        // The focus row is made INVISIBLE rather than GONE, and the other focus
                        // row is handled the same way in the other branch, so whichever row is
                        // hidden keeps its space in the layout.
                        focus_controller.setVisibility(View.INVISIBLE);
                        joystickView.setVisibility(View.VISIBLE);
                        focus_controller_con.setVisibility(View.VISIBLE);
                        fine_control_btn.setImageResource(R.drawable.ptz_fine_ctrl_off);
                    } else {
                        fine_control = true;
                        ptz_position_step.setVisibility(View.VISIBLE);
                        ptz_controller.setVisibility(View.VISIBLE);
                        focus_controller.setVisibility(View.VISIBLE);
                        joystickView.setVisibility(View.GONE);
                        focus_controller_con.setVisibility(View.INVISIBLE);
                        fine_control_btn.setImageResource(R.drawable.ptz_fine_ctrl_on);
                    }
                }
                return true;
            }
        });

        JoystickView joystick = (JoystickView) findViewById(R.id.joystickView);
        // Turns each joystick callback into a continuous command. contPrevMode holds the previous
        // mode; a change of direction first sends STOP and resets systemtimeForPTZ to 0, so the
        // next callback in the same direction passes the 500 ms check at once. Example: up at
        // t=1000 sends STOP; at t=1100 it sends UP and stores 1100; at t=1300 it sends nothing; at
        // t=1600 it sends UP again. power is passed as setPtz's third argument.
        joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int angle, int power, int direction) {
                contPrevMode = contPtzMode;
                // map joystick direction to a continuous PTZ command
                switch (direction) {
                    case 1:
                        contPtzMode = CONT_PTZ_RIGHT;
                        break;
                    case 2:
                        contPtzMode = CONT_PTZ_RIGHTUP;
                        break;
                    case 3:
                        contPtzMode = CONT_PTZ_UP;
                        break;
                    case 4:
                        contPtzMode = CONT_PTZ_LEFTUP;
                        break;
                    case 5:
                        contPtzMode = CONT_PTZ_LEFT;
                        break;
                    case 6:
                        contPtzMode = CONT_PTZ_LEFTDOWN;
                        break;
                    case 7:
                        contPtzMode = CONT_PTZ_DOWN;
                        break;
                    case 8:
                        contPtzMode = CONT_PTZ_RIGHTDOWN;
                        break;
                    // Any direction outside 1 to 8 stops motion immediately, before the change
                    // check below runs.
                    default:
                        contPtzMode = CONT_PTZ_STOP;
                        // ITX.current_view_channel is one-based, while the channel argument of
                        // every PTZ call here is that value minus one. Channel 1 goes out as 0.
                        ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, power, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        break;
                }
                if (contPrevMode != contPtzMode) {
                    ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, power, 0, 0, 0);
                    mRequestQueue.add(ptzRequest);
                    systemtimeForPTZ = 0;
                } else {
                    if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), contPtzMode, power, 0, 0, 0);
                        // The "count" tag is set on the shared ptzRequest object, so later
                        // commands sent through that same object carry it too.
                        ptzRequest.setTag("count");
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = System.currentTimeMillis();
                    }
                }
            }
        }, 100);

        // Lets the user drag the warning label. ACTION_DOWN records where the finger sits inside
        // the view. Each move then lays the view out with its left edge at rawX minus that offset
        // and its bottom edge at rawY, but only when the whole view stays within screenWidth by
        // screenHeight. Example: width 200, offset 50 and rawX 300 give left 250 and right 450.
        TextView warning_msg_p2p = (TextView) findViewById(R.id.warning_msg_p2p);
        warning_msg_p2p.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pointX = event.getX();
                    pointY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if ((int) (event.getRawX() - pointX) >= 0
                            && (int) (event.getRawY() - v.getHeight()) >= 0
                            && (int) (event.getRawX() + v.getWidth() - pointX) <= screenWidth
                            && (int) (event.getRawY() + v.getHeight() - v.getHeight()) <= screenHeight) {
                        v.layout((int) (event.getRawX() - pointX),
                                (int) (event.getRawY() - v.getHeight()),
                                (int) (event.getRawX() + v.getWidth() - pointX),
                                (int) (event.getRawY() + v.getHeight() - v
                                        .getHeight()));
                    }
                }
                // Returning false lets the label's own onTouchEvent handle each event as well.
                return false;
            }
        });

        // Enters digital zoom. It resets the seek bar to 0, which is scale 1.0, and calls
        // setVisibleControlls(false); that call shows the zoom controls only when the current
        // channel is playing in single view.
        btn_zoom_on = (ImageView) findViewById(R.id.btn_zoom_on);
        btn_zoom_on.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    zoom_seekbar.setProgress(0);
                    setVisibleControlls(false);
                }
                return true;
            }
        });

        // Leaves digital zoom: restores the normal menu and channel bar, then resets the drawer to
        // its default screen.
        btn_zoom_off = (ImageView) findViewById(R.id.btn_zoom_off);
        btn_zoom_off.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setVisibleControlls(true);
                    mVideoView.getDrawer().setDefaultScreen();
                }
                return true;
            }
        });

        zoom_seekbar = (SeekBar) findViewById(R.id.zoom_seekbar);
        zoom_seekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // The drawer scale is progress / 10 + 1, so progress 0 is 1.0x and progress 15
                    // is 2.5x. Only user drags are applied here. The step buttons below call
                    // setProgress, which reports fromUser as false, so they apply the scale
                    // themselves.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser)
                            mVideoView.getDrawer().doScaleCanvas(
                                    (((double) progress / 10) + 1));
                    }
                });

        // Hold-to-zoom-in for the joystick layout. ACTION_DOWN only records the mode and swaps the
        // icons. The first move sees contPrevMode differ from ZOOMIN, sends STOP, resets the timer
        // and adopts the mode; later moves resend ZOOMIN at most every 500 ms. Lifting sends STOP,
        // so a press held perfectly still sends only that STOP. The third setPtz argument is fixed
        // at 50.
        zoomIn_con = findViewById(R.id.zoom_in_con);
        zoomIn_con.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    contPrevMode = contPtzMode;
                    contPtzMode = CONT_PTZ_ZOOMIN;
                    ((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_t);
                    ((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_nt);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    contPtzMode = CONT_PTZ_STOP;
                    ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                    mRequestQueue.add(ptzRequest);
                    ((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_n);
                    ((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_n);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
                    } else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();
                        }
                    }
                }
                return true;
            }
        });

        // Same hold-and-throttle sequence as zoomIn_con, using CONT_PTZ_ZOOMOUT. Both buttons
        // share contPtzMode, contPrevMode and systemtimeForPTZ with the joystick.
        zoomOut_con = findViewById(R.id.zoom_out_con);
        zoomOut_con.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    contPrevMode = contPtzMode;
                    contPtzMode = CONT_PTZ_ZOOMOUT;
                    ((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_nt);
                    ((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_t);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    contPtzMode = CONT_PTZ_STOP;
                    ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                    mRequestQueue.add(ptzRequest);
                    ((ImageView) zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_n);
                    ((ImageView) zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_n);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
                    } else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();
                        }
                    }
                }
                return true;
            }
        });

        // Same sequence for continuous far focus. The icons of the far and near pair swap to show
        // which one is held.
        focusFar_con = findViewById(R.id.focus_far_con);
        focusFar_con.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    contPrevMode = contPtzMode;
                    contPtzMode = CONT_PTZ_FOCUS_FAR;
                    ((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_t);
                    ((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_nt);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    contPtzMode = CONT_PTZ_STOP;
                    ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                    mRequestQueue.add(ptzRequest);
                    ((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);
                    ((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
                    } else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();
                        }
                    }
                }
                return true;
            }
        });

        // Same sequence for continuous near focus, mirroring focusFar_con.
        focusNear_con = findViewById(R.id.focus_near_con);
        focusNear_con.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    contPrevMode = contPtzMode;
                    contPtzMode = CONT_PTZ_FOCUS_NEAR;
                    ((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_nt);
                    ((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_t);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    contPtzMode = CONT_PTZ_STOP;
                    ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                    mRequestQueue.add(ptzRequest);
                    ((ImageView) focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);
                    ((ImageView) focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (contPrevMode != contPtzMode) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), CONT_PTZ_STOP, 50, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        systemtimeForPTZ = 0;
                        contPrevMode = contPtzMode;
                    } else {
                        if (System.currentTimeMillis() - systemtimeForPTZ >= 500) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), contPtzMode, 50, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            systemtimeForPTZ = System.currentTimeMillis();
                        }
                    }
                }
                return true;
            }
        });

        // Each lift adds 2 to the progress, which is 0.2 on the scale. setProgress clamps at the
        // bar's maximum, and the scale is computed from the clamped value read back from the bar.
        ImageView btn_zoom_in = (ImageView) findViewById(R.id.btn_zoom_in);
        btn_zoom_in.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    zoom_seekbar.setProgress(zoom_seekbar.getProgress() + 2);
                    mVideoView.getDrawer().doScaleCanvas(
                            (((double) zoom_seekbar.getProgress() / 10) + 1));
                }
                return false;
            }
        });

        // Each lift subtracts 2. setProgress clamps at 0, so this button never takes the scale
        // below 1.0.
        ImageView btn_zoom_out = (ImageView) findViewById(R.id.btn_zoom_out);
        btn_zoom_out.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    zoom_seekbar.setProgress(zoom_seekbar.getProgress() - 2);
                    mVideoView.getDrawer().doScaleCanvas(
                            (((double) zoom_seekbar.getProgress() / 10) + 1));
                }
                return false;
            }
        });

        // Switches single view between the two stream indexes. A SendRequestMsg.HD value of "1"
        // goes with the HD-on icon and play1stStream(true). Any other value counts as off, so
        // tapping then turns HD on.
        hdOnOff.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    if (SendRequestMsg.HD.equals("1")) {
                        SendRequestMsg.HD = "2";
                        view.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
                        play1stStream(false);
                        changeIframeOnly(false);
                    } else {
                        // On devices at or below JELLY_BEAN, HD is refused when the current
                        // channel's camera model is in this list. A toast appears, and the handler
                        // returns before HD or the stream is changed.
                        if ((ITX.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN)
                                && (ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INX-5007P")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INB-5007PRH")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("IND-5007PRH")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INDi-5007PR")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("Sunell 4M camera")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INDi-3007PR")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("IND-3007PRH")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INB-3007PRH")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INB-3005PR")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("IND-3005PR")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("INDi-3005PR")
                                || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("NMZ-3000") || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
                                .equals("IND-5005PR"))) {
                            Toast.makeText(
                                    LiveViewActivity.this.activity,
                                    LiveViewActivity.this
                                            .getString(R.string.warning_hd_not_support),
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        SendRequestMsg.HD = "1";
                        view.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
                        play1stStream(true);
                        changeIframeOnly(false);
                    }

                    // A message with what 2 goes to the base handler first. mRtspTask.play() is
                    // called only after the stream index has changed, and a
                    // CannotTransitStateException from it is only printed.
                    try {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.arg2 = 0;
                        msg.obj = null;
                        handler.sendMessage(msg);

                        mRtspTask.play();

                    } catch (CannotTransitStateException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        // Lowers positionStep by one per lift, stopping at 1, and shows the new value.
        ImageView position_step_control_down = (ImageView) findViewById(R.id.position_step_control_down);
        position_step_control_down.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (positionStep > 1) {
                        positionStep--;
                        TextView position_step_txt = (TextView) findViewById(R.id.position_step_txt);
                        position_step_txt.setText(Integer.toString(positionStep));
                        position_step_txt.invalidate();
                    }
                }
                return true;
            }
        });

        // Raises positionStep by one per lift, stopping at 10, and shows the new value.
        ImageView position_step_control_up = (ImageView) findViewById(R.id.position_step_control_up);
        position_step_control_up.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (positionStep < 10) {
                        positionStep++;
                        TextView position_step_txt = (TextView) findViewById(R.id.position_step_txt);
                        position_step_txt.setText(Integer.toString(positionStep));
                        position_step_txt.invalidate();
                    }
                }
                return true;
            }
        });

        // All seventeen audio buttons share audioItemClickListener, which tells them apart by view
        // id. audioch0 turns audio off.
        Button audio0 = (Button) findViewById(R.id.audioch0);
        audio0.setOnClickListener(audioItemClickListener);
        Button audio1 = (Button) findViewById(R.id.audioch1);
        audio1.setOnClickListener(audioItemClickListener);
        Button audio2 = (Button) findViewById(R.id.audioch2);
        audio2.setOnClickListener(audioItemClickListener);
        Button audio3 = (Button) findViewById(R.id.audioch3);
        audio3.setOnClickListener(audioItemClickListener);
        Button audio4 = (Button) findViewById(R.id.audioch4);
        audio4.setOnClickListener(audioItemClickListener);
        Button audio5 = (Button) findViewById(R.id.audioch5);
        audio5.setOnClickListener(audioItemClickListener);
        Button audio6 = (Button) findViewById(R.id.audioch6);
        audio6.setOnClickListener(audioItemClickListener);
        Button audio7 = (Button) findViewById(R.id.audioch7);
        audio7.setOnClickListener(audioItemClickListener);
        Button audio8 = (Button) findViewById(R.id.audioch8);
        audio8.setOnClickListener(audioItemClickListener);
        Button audio9 = (Button) findViewById(R.id.audioch9);
        audio9.setOnClickListener(audioItemClickListener);

        Button audio10 = (Button) findViewById(R.id.audioch10);
        audio10.setOnClickListener(audioItemClickListener);
        Button audio11 = (Button) findViewById(R.id.audioch11);
        audio11.setOnClickListener(audioItemClickListener);
        Button audio12 = (Button) findViewById(R.id.audioch12);
        audio12.setOnClickListener(audioItemClickListener);
        Button audio13 = (Button) findViewById(R.id.audioch13);
        audio13.setOnClickListener(audioItemClickListener);
        Button audio14 = (Button) findViewById(R.id.audioch14);
        audio14.setOnClickListener(audioItemClickListener);
        Button audio15 = (Button) findViewById(R.id.audioch15);
        audio15.setOnClickListener(audioItemClickListener);
        Button audio16 = (Button) findViewById(R.id.audioch16);
        audio16.setOnClickListener(audioItemClickListener);

        // Opens or closes the audio channel list. showHideControls also closes the list when it is
        // open.
        audiobtn = (Button) findViewById(R.id.audiobtn);
        audiobtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrollView audiochlayout = (ScrollView) findViewById(R.id.audiochlayout);
                if (audiochlayout.getVisibility() == View.GONE) {
                    audiochlayout.setVisibility(View.VISIBLE);
                } else {
                    audiochlayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs the base play sequence first. Then, if ITX.eNT_Network_Connection is 4, it hides the
     * peer-to-peer warning; otherwise it applies setLimitFunctionForP2P. Last, it switches the
     * RTSP task to live, printing a CannotTransitStateException if one is thrown.
     */
    @Override
    public void doPlay() {
        super.doPlay();

        if (ITX.eNT_Network_Connection == 4) {
            TextView tv = (TextView) activity.findViewById(R.id.warning_msg_p2p);
            tv.setVisibility(View.GONE);
        } else {
            setLimitFunctionForP2P(); // limit function for peer to peer
        }
        try {
            mRtspTask.live();
        } catch (CannotTransitStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setLimitFunctionForP2P() {
        super.setLimitFunctionForP2P();
    }

    /**
     * Looks up the platform's "status_bar_height" dimension by name in the android package and
     * returns it in pixels. Extra-large screens get 0, and so does any device where getIdentifier
     * returns 0 because the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int scrnSize = activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (scrnSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int resourceId = activity.getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(
                        resourceId);
            }
        }

        return result;
    }

    /**
     * When ITX.usableHD is false, stores "NOTHD" under "HD" in the PrefName preferences, using
     * commit so the write is synchronous, and hides the HD button. The focus-button rule is the
     * same as in onResume: they show only when ITX.infoModel contains "IPX".
     */
    @Override
    public void hideHDControll() {
        if (!ITX.usableHD) {
            SharedPreferences pre = context.getSharedPreferences("PrefName",
                    MODE_PRIVATE);
            SharedPreferences.Editor edit = pre.edit();
            edit.putString("HD", "NOTHD");
            edit.commit();
            hdOnOff.setVisibility(View.GONE);
        }

        if (ITX.infoModel.indexOf("IPX") < 0) {
            focusAuto.setVisibility(View.GONE);
            focusDefault.setVisibility(View.GONE);
        } else {
            focusAuto.setVisibility(View.VISIBLE);
            focusDefault.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the base pause, saves a preview image for this connection if the disk cache has none.
     * The key is the row id, or "s" plus the index when getSequrinetCamIdx is not -1: row 12 gives
     * "12" and index 3 gives "s3". An image already in the cache is never replaced here.
     */
    @Override
    protected void onPause() {
        String key = Long.toString(conn.getRowId());
        if(conn.getSequrinetCamIdx() != -1){
            key = "s" + conn.getSequrinetCamIdx();
        }
        Bitmap old = DiskLruImageCache.getDiskLruImageCache(context, "", 0, Bitmap.CompressFormat.JPEG, 70).getBitmap(key);
        if( old == null ) {
            mVideoView.getDrawer().imageSaveForPreview(context, key);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A child screen returning RTSP_DISCONNECT_BY_RELAY closes this screen too. Every other
        // result only reaches the base class.
        if(resultCode == RTSP_DISCONNECT_BY_RELAY){
            finish();
        }
    }

    @Override
    protected boolean checkUserAuthority() {
        return super.checkUserAuthority(0);
    }

    /**
     * The string resource R.string.full selects the layout, "full" or "lite". Any other value sets
     * no content view, and the two lookups below then return null. Both layouts must contain
     * itxsurfaceview and progressbar.
     */
    @Override
    protected void setLayout() {

        String version = getString(R.string.full);
        if (version.equals("full")) {
            setContentView(R.layout.live_view_overlay_surface);
        } else if (version.equals("lite")) {
            setContentView(R.layout.live_view_lite_overlay_surface);
        }
        mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
    }


    /**
     * Finishes a snapshot that was waiting on the storage permission. A granted result saves the
     * current channel, and a false return from imageSave is passed to imageSaveListener so the
     * failure toast still appears. A denial, or an empty result array (what the platform returns
     * when the request is interrupted), is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean result = mVideoView.getDrawer().imageSave(ITX.current_view_channel - 1,
                            getBaseContext(), imageSaveListener);

                    if (!result) {
                        imageSaveListener.onImageSaveProc(result, null);
                    }
                } else {
                    Log.e("LiveViewActivity",
                            "Write external storage Permission error");
                }
                break;
        }
    }
    /**
     * Switches between the digital-zoom controls and the normal channel bar. Hiding works only
     * when the current channel's videoPlaying entry is 1 and a single channel is shown; otherwise
     * nothing changes. setVisibilityLiveViewControll first makes the menu and channel bar visible,
     * and the lines after it hide both again, so only the zoom controller remains.
     */
    @Override
    protected void setVisibleControlls(boolean isShow) {
        if (!isShow) {
            if (mVideoView.getDrawer().videoPlaying[ITX.current_view_channel - 1] == 1
                    && ITX.current_view_cnt == 1) {
                super.setVisibleControlls(isShow);
                setVisibilityLiveViewControll(View.VISIBLE);
                RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
                zoomController.setVisibility(View.VISIBLE);
                RelativeLayout channel_controller = (RelativeLayout) findViewById(R.id.channel_controller);
                channel_controller.setVisibility(View.GONE);
                TableLayout live_view_menu = (TableLayout) findViewById(R.id.live_view_menu);
                live_view_menu.setVisibility(View.GONE);
            }
        } else {
            if (isShow) {
                super.setVisibleControlls(isShow);
                setVisibilityLiveViewControll(View.VISIBLE);
                RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
                zoomController.setVisibility(View.GONE);
                RelativeLayout channel_controller = (RelativeLayout) findViewById(R.id.channel_controller);
                channel_controller.setVisibility(View.VISIBLE);
                TableLayout live_view_menu = (TableLayout) findViewById(R.id.live_view_menu);
                live_view_menu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds views for the build selected by R.string.full. The full build wires the view-count,
     * PTZ, preset, navigation and step buttons and creates 256 preset buttons. The lite build
     * binds only the 1ch and 4ch buttons and disconnect.
     */
    @Override
    protected void initControlItems() {

        String version = getString(R.string.full);
        if (version.equals("full")) {

            liveViewController = findViewById(R.id.live_view_controller);

            hdOnOff = (ImageView) findViewById(R.id.btn_hd_on_off);
            // HDorNot is inherited from the base class. Only the value "HD" starts the toggle on
            // its on icon.
            if (HDorNot.equals("HD")) {
                hdOnOff
                        .setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
            }
            btnPtz = findViewById(R.id.live_view_ptz);
            btnPtz.setOnClickListener(itemClickListener);
            btn1ch = findViewById(R.id.live_view_1ch);
            btn1ch.setOnClickListener(itemClickListener);
            btn4ch = findViewById(R.id.live_view_4ch);
            btn4ch.setOnClickListener(itemClickListener);
            // Each view-count button shows only when the recorder has enough channels: 4ch needs
            // at least 4, 9ch at least 8 and 16ch at least 16. A recorder with 8 channels
            // therefore shows 1ch, 4ch and 9ch.
            if (ITX.infoDVRChannel < 4) {
                btn4ch.setVisibility(View.GONE);
            }
            btn9ch = findViewById(R.id.live_view_9ch);
            btn9ch.setOnClickListener(itemClickListener);
            if (ITX.infoDVRChannel < 8) {
                btn9ch.setVisibility(View.GONE);
            }
            btn16ch = findViewById(R.id.live_view_16ch);
            btn16ch.setOnClickListener(itemClickListener);
            if (ITX.infoDVRChannel < 16) {
                btn16ch.setVisibility(View.GONE);
            }

            preset_scroll = findViewById(R.id.preset_scrollview);

            presetList = (Button) findViewById(R.id.preset_list);
            presetList.setOnClickListener(presetItemClickListener);
            preset_set = (Button) findViewById(R.id.preset_set);
            preset_set.setOnClickListener(presetItemClickListener);
            preset_go = (Button) findViewById(R.id.preset_go);
            preset_go.setOnClickListener(presetItemClickListener);

            // Highlights on press and acts on lift. The lift calls onPause directly, which saves
            // the preview if none is cached, then onBackPressed, and afterwards resets the look.
            // ACTION_CANCEL only resets the look.
            mDisconnect = findViewById(R.id.live_view_disconnect);
            mDisconnect.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    TextView txt_disconnect = (TextView) findViewById(R.id.txt_disconnect);
                    ImageView img_disconnect = (ImageView) findViewById(R.id.img_disconnect);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        txt_disconnect
                                .setTextColor(Color.rgb(57, 181, 255));
                        img_disconnect
                                .setImageResource(R.drawable.live_view_disconnect_on);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        onPause();
                        onBackPressed();

                        txt_disconnect.setTextColor(Color.WHITE);
                        img_disconnect
                                .setImageResource(R.drawable.live_view_disconnect_off);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        txt_disconnect.setTextColor(Color.WHITE);
                        img_disconnect
                                .setImageResource(R.drawable.live_view_disconnect_off);
                    }

                    return true;
                }
            });
            // Opens the log search screen only for users with SEARCH_AUTHORITY. chkPause is set
            // and the stream is torn down before SearchByLogActivity starts for a result with the
            // connection. Without authority, the no-permission toast shows unless it is already on
            // screen.
            mLogview = findViewById(R.id.live_view_logview);
            mLogview.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    TextView txt_logview = (TextView) findViewById(R.id.txt_logview);
                    ImageView img_logview = (ImageView) findViewById(R.id.img_logview);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        txt_logview.setTextColor(Color.rgb(57, 181, 255));
                        img_logview
                                .setImageResource(R.drawable.live_view_logview_on);

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (nfAuthChecker.hasAuthority(ConnectController.SEARCH_AUTHORITY)) {
                            chkPause = 1;
                            doTearDown();
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    SearchByLogActivity.class);
                            intent.putExtra("conn", conn);
                            startActivityForResult(intent,
                                    SEARCH_BY_LOG_ACTIVITY);
                        } else {
                            if (!tNoPermission.getView().isShown()) {
                                tNoPermission.show();
                            }
                        }

                        txt_logview.setTextColor(Color.WHITE);
                        img_logview
                                .setImageResource(R.drawable.live_view_logview_off);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        txt_logview.setTextColor(Color.WHITE);
                        img_logview
                                .setImageResource(R.drawable.live_view_logview_off);
                    }

                    return true;
                }
            });
            // Same flow for the timeline search. That screen also receives the getIsSequrinet
            // value as an extra.
            mSearch = findViewById(R.id.live_view_search);
            mSearch.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    TextView txt_search = (TextView) findViewById(R.id.txt_search);
                    ImageView img_search = (ImageView) findViewById(R.id.img_search);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        txt_search.setTextColor(Color.rgb(57, 181, 255));
                        img_search
                                .setImageResource(R.drawable.live_view_search_on);

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (nfAuthChecker.hasAuthority(ConnectController.SEARCH_AUTHORITY)) {
                            chkPause = 1;
                            doTearDown();
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    SearchByTimelineActivity.class);
                            intent.putExtra("conn", conn);
                            intent.putExtra("IsSequrinet", conn.getIsSequrinet());
                            startActivityForResult(intent,
                                    SEARCH_BY_TIMELINE_ACTIVITY);
                        } else {
                            if (!tNoPermission.getView().isShown()) {
                                tNoPermission.show();
                            }
                        }

                        txt_search.setTextColor(Color.WHITE);
                        img_search
                                .setImageResource(R.drawable.live_view_search_off);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        txt_search.setTextColor(Color.WHITE);
                        img_search
                                .setImageResource(R.drawable.live_view_search_off);
                    }

                    return true;
                }
            });
            // Setup requires SETUP_AUTHORITY and is started without a result, so onActivityResult
            // never hears back from it.
            mSetup = findViewById(R.id.live_view_setup);
            mSetup.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    TextView txt_setup = (TextView) findViewById(R.id.txt_setup);
                    ImageView img_setup = (ImageView) findViewById(R.id.img_setup);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        txt_setup.setTextColor(Color.rgb(57, 181, 255));
                        img_setup
                                .setImageResource(R.drawable.live_view_setup_on);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (nfAuthChecker.hasAuthority(ConnectController.SETUP_AUTHORITY)) {
                            chkPause = 1;
                            doTearDown();
                            Intent intent = new Intent();
                            intent.setClass(getBaseContext(),
                                    DVRSetupActivity.class);
                            intent.putExtra("conn", conn);
                            startActivity(intent);
                        } else {
                            if (!tNoPermission.getView().isShown()) {
                                tNoPermission.show();
                            }
                        }

                        txt_setup.setTextColor(Color.WHITE);
                        img_setup
                                .setImageResource(R.drawable.live_view_setup_off);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        txt_setup.setTextColor(Color.WHITE);
                        img_setup
                                .setImageResource(R.drawable.live_view_setup_off);
                    }

                    return true;
                }
            });

            // Builds 256 transparent buttons whose view ids are the preset numbers 0 to 255;
            // presetItemClickListener reads the number back from the id. Sizes scale with the
            // system density: at density 2.0, 60 dp becomes 120 px wide and 5 dp of padding
            // becomes 10 px.
            LinearLayout preset_num_layout = (LinearLayout) findViewById(R.id.preset_num_layout);
            Button[] preset_nums = new Button[256];
            float scale = Resources.getSystem().getDisplayMetrics().density;
            int padding = (int) (5 * scale);
            int preset_width = (int) (60 * scale);

            // item for 0 preset num
            preset_nums[0] = new Button(activity);
            // Id 0 means no preset. Choosing it resets the label to PRESET, and preset_set then
            // refuses to save.
            preset_nums[0].setId(0);
            preset_nums[0].setGravity(Gravity.CENTER);
            preset_nums[0].setBackgroundColor(Color.parseColor("#00ffffff"));
            preset_nums[0].setLayoutParams(new ViewGroup.LayoutParams(preset_width, ViewGroup.LayoutParams.WRAP_CONTENT));
            preset_nums[0].setPadding(0, padding, 0, padding);
            preset_nums[0].setText("preset");
            preset_nums[0].setTextColor(Color.parseColor("#000000"));
            preset_nums[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            preset_nums[0].setOnClickListener(presetItemClickListener);
            preset_num_layout.addView(preset_nums[0]);
            // item for 0 preset num finished

            // items for 1 ~ 255 preset num
            for (int i = 1; i < 256; i++) {
                preset_nums[i] = new Button(activity);
                preset_nums[i].setId(i);
                preset_nums[i].setGravity(Gravity.CENTER);
                preset_nums[i].setBackgroundColor(Color.parseColor("#00ffffff"));
                preset_nums[i].setLayoutParams(new ViewGroup.LayoutParams(preset_width, ViewGroup.LayoutParams.WRAP_CONTENT));
                preset_nums[i].setPadding(0, padding, 0, padding);
                preset_nums[i].setText(String.valueOf(i));
                preset_nums[i].setTextColor(Color.parseColor("#000000"));
                preset_nums[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                preset_nums[i].setOnClickListener(presetItemClickListener);
                preset_num_layout.addView(preset_nums[i]);
            }
            // items for 1 ~ 255 preset num finished

            liveViewPtzController = findViewById(R.id.live_view_ptz_controller);

            btnBack = findViewById(R.id.title_btn_back);
            btnBack.setOnClickListener(itemClickListener);
            title = findViewById(R.id.title);
            btnCapture = findViewById(R.id.title_btn_capture);
            btnCapture.setOnClickListener(itemClickListener);
            // Sends a step tilt-up on lift, only while ptzResponseFlag is open, using positionStep
            // as the step. A press highlights this arrow and dims the others; lift and cancel
            // restore all five icons. The other arrow views are assigned further down, and this
            // handler uses them on the first touch.
            ctrlUp = findViewById(R.id.controller_up);
            ctrlUp.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_t);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_TILT_UP, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    }

                    return true;
                }
            });

            // Same pattern, sending a step pan to the left.
            ctrlLeft = findViewById(R.id.controller_left);
            ctrlLeft.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_t);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_PAN_LEFT, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    }

                    return true;
                }
            });

            // No handler of its own. The centre image only changes when the arrows are pressed.
            ctrlCenter = findViewById(R.id.controller_center);

            // Same pattern, sending a step pan to the right.
            ctrlRight = findViewById(R.id.controller_right);
            ctrlRight.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_t);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_PAN_RIGHT, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    }

                    return true;
                }
            });

            // Same pattern, sending a step tilt down.
            ctrlDown = findViewById(R.id.controller_down);
            ctrlDown.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_t);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_TILT_DOWN, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
                        ((ImageView) ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
                        ((ImageView) ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
                        ((ImageView) ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
                        ((ImageView) ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
                    }

                    return true;
                }
            });

            // Sends a step zoom toward tele on lift, gated by ptzResponseFlag and sized by
            // positionStep.
            zoomIn = findViewById(R.id.zoom_in);
            zoomIn.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_t);
                        ((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_nt);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_ZOOM_TELE, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
                        ((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
                        ((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
                    }

                    return true;
                }
            });

            // Sends a step zoom toward wide on lift, under the same gate and step size.
            zoomOut = findViewById(R.id.zoom_out);
            zoomOut.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_nt);
                        ((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_t);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_ZOOM_WIDE, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
                        ((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
                        ((ImageView) zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
                    }

                    return true;
                }
            });

            // Sends a step far focus on lift, under the same gate and step size.
            focusFar = findViewById(R.id.focus_far);
            focusFar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_t);
                        ((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_nt);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_FOCUS_FAR, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
                        ((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
                        ((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
                    }

                    return true;
                }
            });

            // Sends a step near focus on lift, under the same gate and step size.
            focusNear = findViewById(R.id.focus_near);
            focusNear.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_nt);
                        ((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_t);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (ptzResponseFlag) {
                            ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_FOCUS_NEAR, positionStep, 0, 0, 0);
                            mRequestQueue.add(ptzRequest);
                            ptzResponseFlag = false;
                        }

                        ((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
                        ((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        ((ImageView) focusFar).setImageResource(R.drawable.ptz_focus_far_n);
                        ((ImageView) focusNear).setImageResource(R.drawable.ptz_focus_near_n);
                    }

                    return true;
                }
            });

            // Auto and default focus go through itemClickListener, which sends a named command on
            // focusRequest instead of a PTZ code.
            focusAuto = findViewById(R.id.focus_auto);
            focusAuto.setOnClickListener(itemClickListener);
            focusDefault = findViewById(R.id.focus_default);
            focusDefault.setOnClickListener(itemClickListener);

            adapterSpnPositionStepItem = ArrayAdapter.createFromResource(this, R.array.ptz_position_step_item, R.layout.ptz_positionstep_spinner_textlayout);
            adapterSpnPositionStepItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        } else if (version.equals("lite")) {
            // The lite build binds only the view-count and disconnect buttons. Its disconnect uses
            // itemClickListener rather than a touch handler.
            liveViewController = findViewById(R.id.live_view_lite_controller);
            btn1ch = findViewById(R.id.live_view_1ch);
            btn1ch.setOnClickListener(itemClickListener);
            btn4ch = findViewById(R.id.live_view_4ch);
            btn4ch.setOnClickListener(itemClickListener);
            mDisconnect = findViewById(R.id.live_view_disconnect);
            mDisconnect.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Acts as a toggle for the control panel, not as a menu. Returning false stops the options
     * menu from appearing. The toggle is skipped while the progress bar is showing, and in PTZ
     * mode showing the panel reveals only the PTZ controller in the full build.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (!progressbar.isShown()) {
            showControlPanel = !showControlPanel;

            if (showControlPanel) {
                if (isPtzMode) {
                    if (getString(R.string.full).equals("full")) {
                        liveViewPtzController.setVisibility(View.VISIBLE);
                    }
                } else {
                    setVisibilityLiveViewControll(View.VISIBLE);
                }
            } else {
                setVisibilityLiveViewControll(View.GONE);
                if (getString(R.string.full).equals("full")) {
                    liveViewPtzController.setVisibility(View.GONE);
                }
            }
        }
        return false;
    }

    /**
     * Adds the PTZ permission dialog alongside the base dialogs; it is used only when the base
     * returns null for the id. The dialog cannot be cancelled, so OK is the only way out. OK
     * leaves PTZ mode and brings back the normal controls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = super.onCreateDialog(id);
        if (dlg == null) {
            switch (id) {
                case DIALOG_PTZ_PERMISSION:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.alert_dialog_icon);
                    builder.setTitle("No permission");
                    builder.setMessage("User authority setting has been changed by administrator.");
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    isPtzMode = false;
                                    liveViewPtzController.setVisibility(View.GONE);
                                    setVisibilityLiveViewControll(View.VISIBLE);
                                }
                            });

                    builder.setCancelable(false);
                    dlg = builder.create();
                    break;
            }
        }
        return dlg;
    }

    /**
     * An open audio list takes priority: the call only closes it. Otherwise, showing in PTZ mode
     * swaps in the PTZ controller. Outside PTZ mode in single view, it also restores the PTZ, HD
     * (when usable) and zoom buttons and resets the drawer's default screen.
     */
    @Override
    protected void showHideControls(boolean isShow) {
        ScrollView audiochlayout = (ScrollView) findViewById(R.id.audiochlayout);
        if (audiochlayout.getVisibility() == View.VISIBLE) {
            audiochlayout.setVisibility(View.GONE);
        } else if (isShow) { // otherwise, show controllers
            if (getString(R.string.full).equals("full")) {
                if (isPtzMode) {
                    if (liveViewPtzController != null) {
                        liveViewPtzController.setVisibility(View.VISIBLE);
                    }
                    setVisibilityLiveViewControll(View.GONE);
                } else {
                    if (liveViewPtzController != null) {
                        liveViewPtzController.setVisibility(View.GONE);
                        if (ITX.current_view_cnt == 1) {
                            btnPtz.setVisibility(View.VISIBLE);
                            if (ITX.usableHD) {
                                hdOnOff.setVisibility(View.VISIBLE);
                            }
                            btn_zoom_on.setVisibility(View.VISIBLE);
                            setVisibleControlls(true);
                            mVideoView.getDrawer().setDefaultScreen();
                        }
                    }
                    setVisibilityLiveViewControll(View.VISIBLE);
                }
            } else {
                setVisibilityLiveViewControll(View.VISIBLE);
            }
        } else { // hide controllers
            if (getString(R.string.full).equals("full")) {
                liveViewPtzController.setVisibility(View.GONE);
            }

            RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
            // While the zoom controller is on screen, the menu and channel bar are left as they
            // are.
            if (zoomController.isShown()) {
            } else {
                setVisibilityLiveViewControll(View.GONE);
            }

            // In single view, the PTZ button comes back only when ITX.eNT_Network_Connection is 4,
            // and the HD button only when ITX.usableHD is true.
            if (ITX.current_view_cnt == 1) {
                if (ITX.eNT_Network_Connection == 4) {
                    btnPtz.setVisibility(View.VISIBLE);
                }
                if (ITX.usableHD) {
                    hdOnOff.setVisibility(View.VISIBLE);
                }
                btn_zoom_on.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets all four view-count icons to off, then lights the one matching viewCnt. Any count other
     * than 1, 4, 9 or 16 leaves all four off. All four image views must exist in the current
     * layout.
     */
    @Override
    public void changeIconOn(int viewCnt) {
        ImageView live_view_1ch = (ImageView) findViewById(R.id.live_view_1ch);
        ImageView live_view_4ch = (ImageView) findViewById(R.id.live_view_4ch);
        ImageView live_view_9ch = (ImageView) findViewById(R.id.live_view_9ch);
        ImageView live_view_16ch = (ImageView) findViewById(R.id.live_view_16ch);

        live_view_1ch.setBackgroundResource(R.drawable.live_view_1ch_off);
        live_view_4ch.setBackgroundResource(R.drawable.live_view_4ch_off);
        live_view_9ch.setBackgroundResource(R.drawable.live_view_9ch_off);
        live_view_16ch.setBackgroundResource(R.drawable.live_view_16ch_off);

        if (viewCnt == 1) {
            live_view_1ch.setBackgroundResource(R.drawable.live_view_1ch_on);
        } else if (viewCnt == 4) {
            live_view_4ch.setBackgroundResource(R.drawable.live_view_4ch_on);
        } else if (viewCnt == 9) {
            live_view_9ch.setBackgroundResource(R.drawable.live_view_9ch_on);
            live_view_9ch.invalidate();
        } else if (viewCnt == 16) {
            live_view_16ch.setBackgroundResource(R.drawable.live_view_16ch_on);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Clears the decoder's input and output queues and tells the sync manager that both were
     * cleared and that it should treat the next frame as the first. Then it interrupts the
     * decoder, clears queued audio and interrupts the drawer's timer thread.
     */
    @Override
    public void clearQueueAfterStream() {
        mDecoder.input_queue.clear();
        mDecoder.output_queue_bmdata.clear();
        mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
        mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
        mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
        mDecoder.interruptDecoder();
        audio.clearAudioQueue();
        mVideoView.getDrawer().timer.interrupt();
    }

    @Override
    public void onRtspTaskFirstFrameReceived(int what, Object obj) {
    }

    /**
     * Applies one visibility to both the menu table and the channel bar. A caller that needs them
     * to differ must set one of them afterwards, as setVisibleControlls does.
     */
    private void setVisibilityLiveViewControll(int visible) {
        TableLayout live_view_menu = (TableLayout) findViewById(R.id.live_view_menu);
        RelativeLayout channel_controller = (RelativeLayout) findViewById(R.id.channel_controller);

        live_view_menu.setVisibility(visible);
        channel_controller.setVisibility(visible);
    }

    @Override
    protected int setAudioChannelMask() {
        return super.setAudioChannelMask();
    }

    /**
     * After the base update, enablePTZ chooses the layout: the joystick with continuous focus, or
     * the step pad with the step-size and step focus rows. In the step-pad case the fine-control
     * button is made invisible, so the user cannot switch to the joystick from there.
     */
    @Override
    protected void changePTZVisibility() {
        super.changePTZVisibility();

        final LinearLayout ptz_position_step = (LinearLayout) findViewById(R.id.ptz_position_step);
        final JoystickView joystickView = (JoystickView) findViewById(R.id.joystickView);
        final TableLayout ptz_controller = (TableLayout) findViewById(R.id.ptz_controller);
        final TableLayout focus_controller_con = (TableLayout) findViewById(R.id.focus_controller_con);
        final TableLayout focus_controller = (TableLayout) findViewById(R.id.focus_controller);
        final ImageView fine_control_btn = (ImageView) findViewById(R.id.finecontrol);
        if (enablePTZ) {
            ptz_position_step.setVisibility(View.GONE);
            ptz_controller.setVisibility(View.GONE);
            focus_controller.setVisibility(View.INVISIBLE);
            joystickView.setVisibility(View.VISIBLE);
            focus_controller_con.setVisibility(View.VISIBLE);
            fine_control_btn.setImageResource(R.drawable.ptz_fine_ctrl_off);
        } else {
            ptz_position_step.setVisibility(View.VISIBLE);
            ptz_controller.setVisibility(View.VISIBLE);
            focus_controller.setVisibility(View.VISIBLE);
            joystickView.setVisibility(View.GONE);
            focus_controller_con.setVisibility(View.INVISIBLE);
            fine_control_btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses stream index 1 when HD is on and 2 when it is off, updating SendRequestMsg.HD and
     * the icon to match. With HD on, devices at or below JELLY_BEAN also switch to I-frame-only;
     * with HD off in single view, I-frame-only is switched off. Playback is not restarted here, so
     * callers follow this with mRtspTask.play().
     */
    @Override
    protected void play1stStream(boolean hd_on) {
        super.play1stStream(hd_on);
        if (hd_on) {
            SendRequestMsg.HD = "1";
            hdOnOff
                    .setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
            mRtspTask.setStreamIndex(1);
            if (ITX.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN) {
                changeIframeOnly(true);
            }
        } else {
            SendRequestMsg.HD = "2";
            hdOnOff
                    .setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
            mRtspTask.setStreamIndex(2);
            if (ITX.current_view_cnt == 1) {
                changeIframeOnly(false);
            }
        }
    }

    @Override
    public void onRtspTaskEOFreceived(String msg) {

    }

    /**
     * Converts a zero-based spinner position into positionStep: position 0 gives step 1 and
     * position 9 gives step 10.
     */
    OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v,
                                   int position, long id) {
            positionStep = position + 1;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Toasts the snapshot outcome. On success, obj is appended to the message as it is.
     */
    OnImageSaveListener imageSaveListener = new OnImageSaveListener() {
        String msgSave;

        @Override
        public void onImageSaveProc(boolean save, Object obj) {
            if (save) {
                msgSave = "Snapshot Save Success as " + obj;
            } else {
                msgSave = "Snapshot Save Fail";
            }
            Toast.makeText(LiveViewActivity.this, msgSave, Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * One click handler serving most buttons, told apart by view id. Nothing happens while the
     * progress bar is showing.
     */
    OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!progressbar.isShown()) {
                // Entering PTZ mode requires PTZ_AUTHORITY. It hides the menu and channel bar and
                // shows the PTZ controller.
                if (v.getId() == R.id.live_view_ptz) {
                    if (nfAuthChecker.hasAuthority(ConnectController.PTZ_AUTHORITY)) {
                        isPtzMode = true;
                        setVisibilityLiveViewControll(View.GONE);
                        liveViewPtzController.setVisibility(View.VISIBLE);
                        liveViewPtzController.setSelected(true);
                    } else {
                        if (!tNoPermission.getView().isShown()) {
                            tNoPermission.show();
                        }
                    }

                } else if (v.getId() == R.id.live_view_1ch) {
                    // Single view shows the PTZ, HD and zoom buttons, keeps the current HD choice
                    // and restarts playback.
                    if (getString(R.string.full).equals("full")) {
                        btnPtz.setVisibility(View.VISIBLE);
                    }
                    if (ITX.usableHD) {
                        hdOnOff.setVisibility(View.VISIBLE);
                    }

                    btn_zoom_on.setVisibility(View.VISIBLE);
                    ITX.current_view_cnt = 1;
                    mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

                    changeIconOn(ITX.current_view_cnt);

                    // Moves to the first channel of the current block of four. Channel 7 gives (6
                    // / 4) * 4 + 1 = 5, and channel 4 gives 1. The channel mask is then recomputed
                    // from the new view count and channel before play.
                    ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
                    ITX.maxFrame = 15;

                    mRtspTask.setChMask(setChannelMask());

                    // Keeps the previous HD choice: "1" replays stream 1, and any other value
                    // replays stream 2 with I-frame-only off.
                    if (SendRequestMsg.HD.equals("1")) {
                        play1stStream(true);
                    } else {
                        play1stStream(false);
                        changeIframeOnly(false);
                    }

                    try {
                        mRtspTask.play();
                    } catch (CannotTransitStateException e) {
                        e.printStackTrace();
                    }

                } else if (v.getId() == R.id.live_view_4ch) {
                    // Quad view hides the single-view buttons, moves to the start of the block of
                    // four and chooses I-frame-only mode from the connection type.
                    if (getString(R.string.full).equals("full")) {
                        btnPtz.setVisibility(View.INVISIBLE);
                    }
                    hdOnOff.setVisibility(View.GONE);
                    btn_zoom_on.setVisibility(View.GONE);
                    ITX.current_view_cnt = 4;
                    mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

                    changeIconOn(ITX.current_view_cnt);

                    ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
                    ITX.maxFrame = 3;

                    mRtspTask.setChMask(setChannelMask());

                    // When ITX.swver is set, its fourth dot-separated field is compared below.
                    // With no swver, the empty string never equals "58".
                    String swver = "";

                    if (ITX.swver != null) {
                        String[] separated = ITX.swver.split("\\.");
                        swver = separated[3];
                    }

                    // Connection types 4 and 2 turn I-frame-only off. Type 3 turns it off only
                    // when the field is "58" and on otherwise. Any other type leaves the setting
                    // as it was.
                    if (ITX.eNT_Network_Connection == 4) {
                        changeIframeOnly(false);
                    } else {
                        switch (ITX.eNT_Network_Connection) {
                            case 2:
                                changeIframeOnly(false);
                                break;
                            case 3:
                                if (swver.equals("58")) {
                                    changeIframeOnly(false);
                                } else {
                                    changeIframeOnly(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    play1stStream(false);
                    try {
                        mRtspTask.play();
                    } catch (CannotTransitStateException e) {
                        e.printStackTrace();
                    }

                } else if (v.getId() == R.id.live_view_9ch) {
                    // Nine-channel view always starts at channel 1, forces I-frame-only and uses
                    // stream 2.
                    btnPtz.setVisibility(View.INVISIBLE);
                    hdOnOff.setVisibility(View.GONE);
                    btn_zoom_on.setVisibility(View.GONE);
                    ITX.current_view_cnt = 9;
                    mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

                    changeIconOn(ITX.current_view_cnt);

                    ITX.current_view_channel = 1;
                    ITX.maxFrame = 0;

                    mRtspTask.setChMask(setChannelMask());

                    changeIframeOnly(true);
                    play1stStream(false);
                    try {
                        mRtspTask.play();
                    } catch (CannotTransitStateException e) {
                        e.printStackTrace();
                    }

                } else if (v.getId() == R.id.live_view_16ch) {
                    // Sixteen-channel view follows the same steps as nine-channel view, with a
                    // view count of 16.
                    btnPtz.setVisibility(View.INVISIBLE);
                    hdOnOff.setVisibility(View.GONE);
                    btn_zoom_on.setVisibility(View.GONE);
                    ITX.current_view_cnt = 16;
                    mDecoder.setCurrentViewCnt(ITX.current_view_cnt);

                    changeIconOn(ITX.current_view_cnt);

                    ITX.current_view_channel = 1;
                    ITX.maxFrame = 0;

                    mRtspTask.setChMask(setChannelMask());

                    changeIframeOnly(true);
                    play1stStream(false);
                    try {
                        mRtspTask.play();
                    } catch (CannotTransitStateException e) {
                        e.printStackTrace();
                    }

                } else if (v.getId() == R.id.live_view_disconnect) { //DISCONNECT
                    // Lite-build disconnect: the same onPause-then-onBackPressed sequence as the
                    // full build's touch handler.
                    onPause();
                    onBackPressed();

                } else if (v.getId() == R.id.live_view_setup) { //SETTING
                    if (nfAuthChecker.hasAuthority(ConnectController.SETUP_AUTHORITY)) {
                        chkPause = 1;
                        doTearDown();
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), DVRSetupActivity.class);
                        intent.putExtra("conn", conn);
                        startActivity(intent);
                    } else {
                        if (!tNoPermission.getView().isShown()) {
                            tNoPermission.show();
                        }
                    }
                } else if (v.getId() == R.id.title_btn_back) { //PTZ BACK
                    // Leaves PTZ mode and restores the normal menu and channel bar.
                    isPtzMode = false;
                    setVisibilityLiveViewControll(View.VISIBLE);
                    liveViewPtzController.setVisibility(View.GONE);

                } else if (v.getId() == R.id.title_btn_capture) {
                    // A covert channel gets a no-data toast instead of a snapshot. Otherwise,
                    // above LOLLIPOP_MR1 and without storage permission, a dialog explains the
                    // need; its proceed callback requests the permission with
                    // WRITE_EXTERNAL_STORAGE, and onRequestPermissionsResult completes the save.
                    // When permission is already held, the snapshot is taken at once.
                    if (!CovertConfigure.getCovert(ITX.current_view_channel - 1)) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                                && ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String title = getString(R.string.storage_permission_title);
                            String msg = getString(R.string.storage_permission_msg);

                            CheckPermissionDialog permissiondialog = new CheckPermissionDialog(
                                    context, WRITE_EXTERNAL_STORAGE, title, msg, new CheckPermissionDialog.TryCheckPermission() {
                                @Override
                                public void proceed() {
                                    ActivityCompat.requestPermissions(
                                            LiveViewActivity.this.context,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            WRITE_EXTERNAL_STORAGE);
                                }
                                @Override
                                public void back() {
                                    // not implemented
                                }
                            });
                            permissiondialog.show();
                        } else {
                            boolean result = mVideoView.getDrawer().imageSave(ITX.current_view_channel - 1,
                                    getBaseContext(), imageSaveListener);

                            if (!result) {
                                imageSaveListener.onImageSaveProc(result, null);
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.rtsp_no_data), Toast.LENGTH_LONG).show();
                    }

                } else if (v.getId() == R.id.controller_up) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_TILT_UP, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.controller_left) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_PAN_LEFT, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.controller_right) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_PAN_RIGHT, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.controller_down) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_TILT_DOWN, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.zoom_in) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_ZOOM_TELE, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.zoom_out) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_ZOOM_WIDE, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.focus_far) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_FOCUS_FAR, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.focus_near) {
                    if (ptzResponseFlag) {
                        ptzRequest.setPtz((ITX.current_view_channel - 1), NfApiPtzRequest.PTZ_CMD_FOCUS_NEAR, positionStep, 0, 0, 0);
                        mRequestQueue.add(ptzRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.focus_auto) {
                    // Auto and default focus send a named command through focusRequest and share
                    // the ptzResponseFlag gate with step PTZ. focusListener or an error listener
                    // reopens the gate.
                    if (ptzResponseFlag) {
                        focusRequest.setChannel((ITX.current_view_channel - 1));
                        focusRequest.setCmd("image_focus_one_push");
                        mRequestQueue.add(focusRequest);
                        ptzResponseFlag = false;
                    }
                } else if (v.getId() == R.id.focus_default) {
                    if (ptzResponseFlag) {
                        focusRequest.setChannel((ITX.current_view_channel - 1));
                        focusRequest.setCmd("image_focus_home");
                        mRequestQueue.add(focusRequest);
                        ptzResponseFlag = false;
                    }
                }
            }
        }
    };

    /**
     * preset_list opens or closes the preset scroll list and flips ITX.ptz_list. preset_set saves
     * the chosen preset and preset_go moves to it. Any other view is one of the generated number
     * buttons, and its id becomes the chosen preset.
     */
    OnClickListener presetItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.preset_list) {

                presetList = (Button) findViewById(R.id.preset_list);
                preset_scroll = findViewById(R.id.preset_scrollview);

                if (ITX.ptz_list) {
                    presetList
                            .setBackgroundResource(R.drawable.live_view_quality_non_off);
                    ITX.ptz_list = false;
                    preset_scroll.setVisibility(View.GONE);
                } else {
                    presetList
                            .setBackgroundResource(R.drawable.live_view_quality_non_on);
                    ITX.ptz_list = true;
                    preset_scroll.setVisibility(View.VISIBLE);
                }

            } else if (v.getId() == R.id.preset_set) {
                // Preset 0 cannot be saved: a toast explains and nothing is sent.
                if (ITX.current_ptz_preset_num == 0) {
                    Toast.makeText(context, getResources().getString(R.string.ptz_preset_set_null), Toast.LENGTH_SHORT).show();
                } else if (ptzRequest != null) {
                    ptzRequest.setPtzParams((ITX.current_view_channel - 1), PTZ_CMD_SET_PRESET, String.valueOf(ITX.current_ptz_preset_num), "0");
                    // The flag is raised before the request is queued so that ptzListener knows to
                    // confirm the save.
                    PTZ_PRESET_SET_FLAG = true;
                    mRequestQueue.add(ptzRequest);
                }
            } else if (v.getId() == R.id.preset_go) {
                if (ptzRequest != null) {
                    // Go-to is sent with whatever preset is chosen, 0 included.
                    ptzRequest.setPtzParams((ITX.current_view_channel - 1), PTZ_CMD_GOTO_PRESET, String.valueOf(ITX.current_ptz_preset_num), "0");
                    mRequestQueue.add(ptzRequest);
                }
            } else {
                // Choosing a number closes the list and labels the button with it, or with plain
                // PRESET for 0.
                ITX.current_ptz_preset_num = v.getId();
                presetList = (Button) findViewById(R.id.preset_list);
                presetList
                        .setBackgroundResource(R.drawable.live_view_quality_non_off);
                ITX.ptz_list = false;
                preset_scroll.setVisibility(View.GONE);

                if (ITX.current_ptz_preset_num == 0) {
                    presetList.setText("PRESET");
                } else {
                    presetList.setText("PRESET " + ITX.current_ptz_preset_num);
                }
            }
        }
    };

    /**
     * Sets all seventeen channel buttons to black, applies the choice and colours the tapped
     * button blue. Channel 0 pauses audio and labels the button OFF, but leaves
     * ITX.current_audio_channel and the open list as they were. Any other channel updates the
     * label, starts audio if it is stopped, sends a new audio mask to the RTSP task, replays and
     * closes the list.
     */
    OnClickListener audioItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Button audioch = (Button) findViewById(R.id.audioch0);
            audioch.setTextColor(Color.BLACK);
            Button audioch1 = (Button) findViewById(R.id.audioch1);
            audioch1.setTextColor(Color.BLACK);
            Button audioch2 = (Button) findViewById(R.id.audioch2);
            audioch2.setTextColor(Color.BLACK);
            Button audioch3 = (Button) findViewById(R.id.audioch3);
            audioch3.setTextColor(Color.BLACK);
            Button audioch4 = (Button) findViewById(R.id.audioch4);
            audioch4.setTextColor(Color.BLACK);
            Button audioch5 = (Button) findViewById(R.id.audioch5);
            audioch5.setTextColor(Color.BLACK);
            Button audioch6 = (Button) findViewById(R.id.audioch6);
            audioch6.setTextColor(Color.BLACK);
            Button audioch7 = (Button) findViewById(R.id.audioch7);
            audioch7.setTextColor(Color.BLACK);
            Button audioch8 = (Button) findViewById(R.id.audioch8);
            audioch8.setTextColor(Color.BLACK);
            Button audioch9 = (Button) findViewById(R.id.audioch9);
            audioch9.setTextColor(Color.BLACK);
            Button audioch10 = (Button) findViewById(R.id.audioch10);
            audioch10.setTextColor(Color.BLACK);
            Button audioch11 = (Button) findViewById(R.id.audioch11);
            audioch11.setTextColor(Color.BLACK);
            Button audioch12 = (Button) findViewById(R.id.audioch12);
            audioch12.setTextColor(Color.BLACK);
            Button audioch13 = (Button) findViewById(R.id.audioch13);
            audioch13.setTextColor(Color.BLACK);
            Button audioch14 = (Button) findViewById(R.id.audioch14);
            audioch14.setTextColor(Color.BLACK);
            Button audioch15 = (Button) findViewById(R.id.audioch15);
            audioch15.setTextColor(Color.BLACK);
            Button audioch16 = (Button) findViewById(R.id.audioch16);
            audioch16.setTextColor(Color.BLACK);

            Button audiobtn = (Button) findViewById(R.id.audiobtn);

            if (v.getId() == R.id.audioch0) {
                audio.pauseAudio();
                audiobtn.setText("AUDIO\nOFF");
                audiobtn.invalidate();
            } else if (v.getId() == R.id.audioch1) {
                ITX.current_audio_channel = 1;
            } else if (v.getId() == R.id.audioch2) {
                ITX.current_audio_channel = 2;
            } else if (v.getId() == R.id.audioch3) {
                ITX.current_audio_channel = 3;
            } else if (v.getId() == R.id.audioch4) {
                ITX.current_audio_channel = 4;
            } else if (v.getId() == R.id.audioch5) {
                ITX.current_audio_channel = 5;
            } else if (v.getId() == R.id.audioch6) {
                ITX.current_audio_channel = 6;
            } else if (v.getId() == R.id.audioch7) {
                ITX.current_audio_channel = 7;
            } else if (v.getId() == R.id.audioch8) {
                ITX.current_audio_channel = 8;
            } else if (v.getId() == R.id.audioch9) {
                ITX.current_audio_channel = 9;
            } else if (v.getId() == R.id.audioch10) {
                ITX.current_audio_channel = 10;
            } else if (v.getId() == R.id.audioch11) {
                ITX.current_audio_channel = 11;
            } else if (v.getId() == R.id.audioch12) {
                ITX.current_audio_channel = 12;
            } else if (v.getId() == R.id.audioch13) {
                ITX.current_audio_channel = 13;
            } else if (v.getId() == R.id.audioch14) {
                ITX.current_audio_channel = 14;
            } else if (v.getId() == R.id.audioch15) {
                ITX.current_audio_channel = 15;
            } else if (v.getId() == R.id.audioch16) {
                ITX.current_audio_channel = 16;
            }

            if (v.getId() != R.id.audioch0) {
                audiobtn.setText("AUDIO\n" + ITX.current_audio_channel + "CH");
                audiobtn.invalidate();

                if (!audio.getAudioPlaying()) {
                    audio.playAudio();
                }

                // The mask and replay are skipped when the RTSP task does not exist yet, but the
                // chosen channel is still stored.
                if (mRtspTask != null) {
                    mRtspTask.setAudioChMask(setAudioChannelMask());

                    try {
                        mRtspTask.play();
                    } catch (CannotTransitStateException e) {
                        e.printStackTrace();
                    }
                }
                ScrollView audiochlayout = (ScrollView) findViewById(R.id.audiochlayout);
                audiochlayout.setVisibility(View.GONE);
            }

            ((Button) v).setTextColor(Color.rgb(17, 145, 226));
        }
    };

    /**
     * Stores the "macaddr" field of the parsed response in ITX.macaddr.
     */
    private Response.Listener<String> getMacAddrListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            ITX.macaddr = NfApiStringRequest.parseString(response).get("macaddr");
        }
    };

    /**
     * Reopens the command gate on any successful PTZ response. If a preset-set is pending, it
     * confirms the save with a toast and clears the flag.
     */
    private Response.Listener<String> ptzListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            ptzResponseFlag = true;
            if (PTZ_PRESET_SET_FLAG) {
                Toast.makeText(context, getResources().getString(R.string.ptz_preset_set), Toast.LENGTH_SHORT).show();
                PTZ_PRESET_SET_FLAG = false;
            }
        }
    };
    /**
     * Prints the raw response to standard output and reopens the gate.
     */
    private Response.Listener<String> focusListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            System.out.println(response);
            ptzResponseFlag = true;
        }
    };
    /**
     * Hands the body to NfApiCameraNameRequest.parseCameraName and keeps nothing in this class.
     */
    private Response.Listener<String> camnameListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            NfApiCameraNameRequest.parseCameraName(response);
        }
    };
    /**
     * The error listener used by every retry. It only logs and reopens the gate, so a failed retry
     * ends the chain instead of retrying again.
     */
    private Response.ErrorListener getConnectionRetryErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("LiveViewActivity", "Connection error");
            ptzResponseFlag = true;
        }
    };
    /**
     * Logs the failure. Only for NoConnectionError or ServerError does it repeat the system-info
     * request with GET, and that retry uses the final listener, so it happens at most once. Other
     * errors end here.
     */
    private Response.ErrorListener getMacAddrErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            logger.warn("Http Error : {}", error.toString());
            if (error instanceof NoConnectionError || error instanceof ServerError) {
                try {
                    // after a connection or server error, retry with GET method.
                    request = new NfApiSystemInfoRequest(Request.Method.GET, conn.getUseSSLString(),
                            conn.getHost(), conn.getHttpPort(),
                            NfApiSystemInfoRequest.makeParam(),
                            getMacAddrListener, getConnectionRetryErrorListener);
                    request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                    // Inside this anonymous listener, this refers to the listener, so the retry is
                    // tagged with the listener rather than the activity.
                    request.setTag(this);
                    mRequestQueue.add(request);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Switches the connection's SSL setting, rebuilds ptzRequest from the failed one and queues it
     * once more with the final listener. If building the retry throws, the gate is reopened at
     * once, since no response will ever arrive.
     */
    private Response.ErrorListener ptzErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                conn.switchSSL();
                ptzRequest = new NfApiPtzRequest(ptzRequest, Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), ptzListener, getConnectionRetryErrorListener);
                ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                ptzRequest.setTag(this);
                mRequestQueue.add(ptzRequest);
            } catch (MalformedURLException e) {
                ptzResponseFlag = true;
                e.printStackTrace();
            } catch (AuthFailureError e) {
                ptzResponseFlag = true;
                e.printStackTrace();
            }
        }
    };
    /**
     * The same single retry with switched SSL for focusRequest, reopening the gate if building the
     * retry throws.
     */
    private Response.ErrorListener focusErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                conn.switchSSL();
                focusRequest = new NfApiFocusRequest(focusRequest, Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), focusListener, getConnectionRetryErrorListener);
                focusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                focusRequest.setTag(this);
                mRequestQueue.add(focusRequest);
            } catch (MalformedURLException e) {
                ptzResponseFlag = true;
                e.printStackTrace();
            } catch (AuthFailureError e) {
                ptzResponseFlag = true;
                e.printStackTrace();
            }
        }
    };
    /**
     * The same single retry with switched SSL for the camera-name request. This one builds a new
     * request rather than copying the failed one.
     */
    private Response.ErrorListener camnameErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                conn.switchSSL();
                NfApiCameraNameRequest camnameRequest = new NfApiCameraNameRequest(Request.Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), camnameListener, getConnectionRetryErrorListener);
                camnameRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
                camnameRequest.setTag(this);
                mRequestQueue.add(camnameRequest);

            } catch (MalformedURLException e) {
                ptzResponseFlag = true;
                e.printStackTrace();
            }

        }
    };

    LiveController liveCtrl = new LiveController();

    /**
     * Current continuous command, shared by the joystick and the hold buttons. It starts at
     * CONT_PTZ_STOP.
     */
    private int contPtzMode = CONT_PTZ_STOP;
    /**
     * Previous continuous command, compared with contPtzMode so that STOP is sent whenever the
     * command changes. It is declared after contPtzMode so its initializer reads the value already
     * set there.
     */
    private int contPrevMode = contPtzMode;

    /**
     * Time in milliseconds of the last repeated continuous command. A value of 0 makes the next
     * repeat send at once.
     */
    private long systemtimeForPTZ = 0;
    /**
     * True while the fine-control toggle shows the step pad; it starts false.
     */
    private boolean fine_control = false;
    /**
     * Offset of the finger inside the warning label, recorded on ACTION_DOWN and used while
     * dragging.
     */
    float pointX = 0f;
    float pointY = 0f;

}
