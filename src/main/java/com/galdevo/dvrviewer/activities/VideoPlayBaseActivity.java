/*
 * Connects a streaming screen's lifecycle to its HTTP and RTSP work. The first onResume asks the
 * subclass for its layout and controls, and every onResume restarts the decoder and queues three
 * HTTP requests tagged with this activity. Each listener sets its flag and calls onHttpDataReady,
 * which continues only once all three are in; it checks the subclass's authority and starts a new
 * ITXRTSPTask, whose ready callback runs doPlay on the UI thread. doTearDown cancels the tagged
 * requests and stops the task, audio and decoder; it runs on pause unless chkPause is nonzero, and
 * always on destroy.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.NfAuthChecker;
import com.dallaria.decoder.ITXAudioPlayer;
import com.dallaria.decoder.ITXDecoder;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiInfoJsRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiTimezoneRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.stream.ITXRTSPTask;
import com.dallaria.stream.ITXRTSPTask.CannotTransitStateException;
import com.dallaria.stream.SendRequestMsg;
import com.dallaria.videoview.VideoDrawer;
import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the live view and playback screens. On every resume it asks the DVR for its info.js (camera titles,
 * date format), the user's authority and its time zone (the picture's date is drawn in these), checks the screen's authority, opens the RTSP session to
 * conn's host and RTSP port and calls doPlay() once the session is ready; on leaving it tears the session down.
 * It owns the video view, decoder and audio player, the channel and audio masks, and the gestures on the
 * video: a tap shows or hides the controls, in zoom mode a pinch zooms and a drag pans, otherwise a sideways
 * fling in the one-channel view goes to the next or previous channel.
 */
public abstract class VideoPlayBaseActivity extends Activity implements GestureDetector.OnGestureListener,
		ITXRTSPTask.RtspTaskListener {
	/**
	 * Dialog ids for showDialog. Only DIALOG_NO_PERMISSION is built here; any other id,
	 * DIALOG_PTZ_PERMISSION included, goes to super.onCreateDialog.
	 */
	private static final int DIALOG_NO_PERMISSION = -1;
	protected static final int DIALOG_PTZ_PERMISSION = -3;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected Activity context;
	protected Connection conn;
	protected VideoPlayView mVideoView;
	protected ProgressBar progressbar;
	protected SeekBar zoom_seekbar;
	protected ITXRTSPTask mRtspTask;
	protected ITXDecoder mDecoder;
	protected ITXAudioPlayer audio;
	protected NfAuthChecker nfAuthChecker;
	protected Toast tNoPermission;
	/**
	 * Nonzero makes onPause skip the teardown; it is reset to 0 on every resume.
	 */
	protected int chkPause = 0;
	/**
	 * When set, onHttpDataReady also checks PTZ authority and shows the PTZ dialog when it is
	 * missing, but the stream still starts.
	 */
	protected boolean isPtzMode = false;
	protected boolean showControlPanel = true;
	/**
	 * "HD" or "NOTHD", read from the settings in onCreate and changed by play1stStream.
	 */
	protected String HDorNot;
	protected boolean enablePTZ = false;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Set by setVisibleControlls(false). It lets pinch and drag act on the picture and blocks the
	 * channel fling.
	 */
	private boolean zoomMode = false;
	private boolean layoutDone = false;
	/**
	 * One flag per request of requestHttpData; onHttpDataReady starts the stream only when all are
	 * true, so the answers may arrive in any order.
	 */
	private boolean infoReady, authReady, timezoneReady;

	/** 1: the first frame is drawn; 2: a new stream is asked for; 0xfb: the drawer's zoom may have changed. */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive before the first onResume has built the layout; until there is a
			// progress bar they are dropped.
			if (progressbar == null)
				return;
			switch (msg.what) {
			case 1:
				progressbar.setVisibility(View.GONE);
				break;
			case 2:
				progressbar.setVisibility(View.VISIBLE);
				// Shows the spinner again and tells the drawer, as after a channel change in
				// onFling.
				mVideoView.getDrawer().progressbarIsShown = true;
				break;
			case 0xfb:
				if (zoom_seekbar != null)
					zoom_seekbar.setProgress((int) Math.round((mVideoView.getDrawer().getTotalRatio() - 1) * 10));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
		// The connection passed by the caller; all three requests and the RTSP session use its
		// host, ports and credentials.
		conn = (Connection) getIntent().getParcelableExtra("conn");
		nfAuthChecker = new NfAuthChecker();
		TextView noPermission = new TextView(this);
		noPermission.setText("No permission");
		tNoPermission = new Toast(this);
		tNoPermission.setView(noPermission);
		tNoPermission.setDuration(Toast.LENGTH_SHORT);
		// the app settings' HD tick ("HD" = "HD"/"NOTHD") picks the stream the screen starts on
		HDorNot = getSharedPreferences("PrefName", MODE_PRIVATE).getString("HD", "NOTHD");
		// onHttpDataReady maps "1" to stream index 1 and anything else to 2.
		SendRequestMsg.HD = HDorNot.equals("HD") ? "1" : "2";
		mDecoder = new ITXDecoder();
		audio = new ITXAudioPlayer();
		gestureDetector = new GestureDetector(this, this);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to 1..4; e.g. a total of 2, a pending ratio of 1 and a pinch factor of
				// 1.5 ask for 3, while a factor of 2.5 would ask for 5 and gets 4.
				VideoDrawer drawer = mVideoView.getDrawer();
				// from the zoom still pending (drawer.ratio), so the steps between two frames add up
				drawer.doScaleCanvas(Math.max(1, Math.min(4, drawer.getTotalRatio() * drawer.ratio * detector.getScaleFactor())));
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume enables the teardown on pause again.
		chkPause = 0;
		// once: the subclass's controls need its onCreate done, and are built only once
		if (!layoutDone) {
			setLayout();
			initControlItems();
			mVideoView.setHandler(handler);
			// The view draws from the decoder's output queue, the same queue that teardown and
			// clearQueueAfterStream empty.
			mVideoView.setQueue(mDecoder.getOutput_queue_bmdata());
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// The scale detector only sees events in zoom mode; the gesture detector sees
					// all of them.
					if (zoomMode)
						scaleDetector.onTouchEvent(event);
					gestureDetector.onTouchEvent(event);
					// Lifting or cancelling the touch ends a pan by clearing the flag that
					// onScroll sets.
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						mVideoView.getDrawer().touchingFlag = false;
					return true;
				}
			});
			layoutDone = true;
		}
		// Runs first with whatever model info ITX already holds; infoListener runs both again once
		// info.js is parsed.
		hideHDControll();
		changePTZVisibility();
		// The spinner stays until handler message 1 reports the first drawn frame.
		progressbar.setVisibility(View.VISIBLE);
		mVideoView.getDrawer().progressbarIsShown = true;
		mDecoder.start();
		requestHttpData();
		requestSubClassHttpData();
	}

	@Override
	protected void onPause() {
		if (chkPause == 0)
			doTearDown();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// a screen that left with chkPause set (playback's back and live view buttons) still closes its session
		doTearDown();
		audio.release();
		super.onDestroy();
	}

	/** info.js, the user's authority and the DVR's time zone; the stream starts when all three are in. */
	private void requestHttpData() {
		// Cleared on each resume so flags from an earlier round cannot start the stream early.
		infoReady = authReady = timezoneReady = false;
		RequestManager.init(getBaseContext());
		RequestQueue queue = RequestManager.getInstance().getRequestQueue();
		try {
			NfApiInfoJsRequest infoRequest = new NfApiInfoJsRequest(Request.Method.GET, conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(), infoListener, httpErrorListener, handler);
			infoRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			// Tagged with this activity so doTearDown and the error listener can cancel all three
			// at once.
			infoRequest.setTag(this);
			queue.add(infoRequest);
			NfApiAuthRequest authRequest = new NfApiAuthRequest(Request.Method.GET, conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(), authListener, httpErrorListener);
			authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			authRequest.setTag(this);
			queue.add(authRequest);
			NfApiTimezoneRequest tzRequest = new NfApiTimezoneRequest(Request.Method.GET, conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(), timezoneListener, httpErrorListener);
			tzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			tzRequest.setTag(this);
			queue.add(tzRequest);
		} catch (MalformedURLException e) {
			logger.warn("DVR address: {}", e.toString());
		}
	}

	private Response.Listener<String> infoListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			// the cameras' titles and the date format (ITX.sf) the frames are drawn with
			NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs(response));
			// the model is known now: the PTZ and HD controls are decided again for it
			hideHDControll();
			changePTZVisibility();
			infoReady = true;
			onHttpDataReady();
		}
	};

	private Response.Listener<String> authListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			nfAuthChecker.update(NfApiStringRequest.parseString(response));
			authReady = true;
			onHttpDataReady();
		}
	};

	private Response.Listener<String> timezoneListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			// VideoDrawer draws each frame's date in this zone
			ITX.mytzman = NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString(response));
			timezoneReady = true;
			onHttpDataReady();
		}
	};

	private Response.ErrorListener httpErrorListener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			logger.warn("Http Error : {}", error.toString());
			// one dialog: the other request's answer no longer matters
			RequestManager.getInstance().getRequestQueue().cancelAll(VideoPlayBaseActivity.this);
			// No dialog once the screen is finishing, e.g. after the OK of another dialog.
			if (!isFinishing())
				displayRtspDisconnectDialog(context, "Disconnected", "The DVR does not answer.").show();
		}
	};

	private void onHttpDataReady() {
		// Called after every answer; only the last of the three gets past this check, and a
		// finishing screen never starts a session.
		if (!infoReady || !authReady || !timezoneReady || isFinishing())
			return;
		// Each subclass decides which authority its screen needs; checkUserAuthority(code) is the
		// helper for that check.
		if (!checkUserAuthority()) {
			showDialog(DIALOG_NO_PERMISSION);
			return;
		}
		if (isPtzMode && !nfAuthChecker.hasAuthority(ConnectController.PTZ_AUTHORITY))
			showDialog(DIALOG_PTZ_PERMISSION);
		// A new task for each round; onRtspTaskReady compares against this field, so a ready
		// callback from an older task is ignored.
		mRtspTask = new ITXRTSPTask(conn.getHost(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), mDecoder,
				audio, this);
		// SendRequestMsg.HD "1" maps to stream index 1, and anything else to 2.
		mRtspTask.setStreamIndex(SendRequestMsg.HD.equals("1") ? 1 : 2);
		mRtspTask.start();
	}

	/** Tears the session down: TEARDOWN, no more decoding or sound. Safe to call twice. */
	protected void doTearDown() {
		// Cancels every request tagged with this activity, so an answer that arrives after leaving
		// does not start a session.
		RequestManager.init(getBaseContext());
		RequestManager.getInstance().getRequestQueue().cancelAll(this);
		// No task exists until all three HTTP answers have arrived, hence the null check.
		if (mRtspTask != null)
			mRtspTask.teardown();
		audio.pauseAudio();
		mDecoder.stop();
		mDecoder.getInput_queue().clear();
		mDecoder.getOutput_queue_bmdata().clear();
	}

	/** The session is set up: start the screen's stream with the current channels, audio and stream. */
	public void doPlay() {
		// Uses the ITX grid and audio values current at this call.
		mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
		mRtspTask.setChMask(setChannelMask());
		mRtspTask.setAudioChMask(setAudioChannelMask());
		// Audio starts only for a channel above 0 and only if it is not already playing, so a
		// repeated doPlay does not start it twice.
		if (ITX.current_audio_channel > 0 && !audio.getAudioPlaying())
			audio.playAudio();
	}

	public void onRtspTaskReady() {
		// The task is captured before posting; if a newer task has replaced mRtspTask in the
		// meantime, this ready signal is dropped.
		final ITXRTSPTask task = mRtspTask;
		runOnUiThread(new Runnable() {
			public void run() {
				if (task == mRtspTask && !isFinishing())
					doPlay();
			}
		});
	}

	public void onRtspTaskDisconnected(final String msg) {
		// Posted to the UI thread because the dialog is built and shown there.
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing())
					displayRtspDisconnectDialog(context, "Disconnected",
							"The connection to the DVR was closed (" + msg + ").").show();
			}
		});
	}

	public void onRtspTaskFirstFrameReceived(int what, Object obj) {
	}

	public void onRtspTaskEOFreceived(String msg) {
	}

	/** After a new PLAY: what was queued belongs to the stream before. */
	public void clearQueueAfterStream() {
		// Both queues are emptied and the decoder interrupted so no frame of the old stream is
		// drawn, and the sync manager treats the next frame as the first.
		mDecoder.getInput_queue().clear();
		mDecoder.getOutput_queue_bmdata().clear();
		mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
		mDecoder.interruptDecoder();
		audio.clearAudioQueue();
	}

	protected Dialog displayRtspDisconnectDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		// Not cancelable: the only way out is OK, which closes the screen.
		builder.setCancelable(false);
		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_NO_PERMISSION)
			return super.onCreateDialog(id);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("No permission");
		builder.setMessage("You have no permission for this screen.");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}

	protected abstract boolean checkUserAuthority();

	protected boolean checkUserAuthority(int code) {
		return nfAuthChecker.hasAuthority(code);
	}

	/** Sets the content view, mVideoView and progressbar. */
	protected abstract void setLayout();

	protected abstract void initControlItems();

	protected void requestSubClassHttpData() {
	}

	/** false: zoom mode (pinch and drag act on the picture); true: back to normal. */
	protected void setVisibleControlls(boolean isShow) {
		// Zoom mode is the controls being hidden; onScroll and onFling both test it.
		zoomMode = !isShow;
	}

	protected void showHideControls(boolean isShow) {
	}

	public void hideHDControll() {
	}

	public void changeIconOn(int viewCnt) {
	}

	/** Over P2P or relay the screen tells the user that functions are limited. */
	protected void setLimitFunctionForP2P() {
		// The live and playback layouts use different ids; whichever one exists is shown, and when
		// neither exists nothing happens.
		View warning = findViewById(R.id.warning_msg_p2p);
		if (warning == null)
			warning = findViewById(R.id.warning_msg_p2p_playback);
		if (warning != null)
			warning.setVisibility(View.VISIBLE);
	}

	/** Continuous PTZ (the joystick) on the newer models. */
	protected void changePTZVisibility() {
		// Follows ITX.pRef; infoListener calls this again once info.js is parsed.
		enablePTZ = ITX.pRef;
	}

	protected void play1stStream(boolean hd_on) {
		HDorNot = hd_on ? "HD" : "NOTHD";
	}

	protected void changeIframeOnly(boolean iframeOnly) {
		ITX.isIframeOnly = iframeOnly;
	}

	/** The channels of the grid: bit i = channel i+1, from current_view_channel, current_view_cnt of them. */
	protected int setChannelMask() {
		// For example, a view count of 4 from channel 5 on a 16-channel DVR sets bits 4-7, giving
		// mask 0xF0. With 6 channels only bits 4 and 5 are set, giving 0x30.
		int mask = 0;
		for (int i = 0; i < ITX.current_view_cnt; i++) {
			int ch = ITX.current_view_channel - 1 + i;
			if (ch < ITX.infoDVRChannel && ch < ITX.MAX_CHANNEL)
				mask |= 1 << ch;
		}
		return mask;
	}

	/** The audio channel: bit i = channel i+1, 0 = off. */
	protected int setAudioChannelMask() {
		// e.g. channel 3 gives 1 << 2 = 4.
		return ITX.current_audio_channel > 0 ? 1 << (ITX.current_audio_channel - 1) : 0;
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// Each tap flips the state; subclasses show or hide their controls in showHideControls.
		showControlPanel = !showControlPanel;
		showHideControls(showControlPanel);
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		VideoDrawer drawer = mVideoView.getDrawer();
		// Panning only applies when zoomed past 1; otherwise the scroll is not consumed.
		if (!zoomMode || drawer.getTotalRatio() <= 1)
			return false;
		drawer.touchingFlag = true;
		// Negated because the detector reports the last position minus the current one; the
		// picture follows the finger.
		drawer.panning(-distanceX, -distanceY);
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	/** In the one-channel view a sideways fling goes to the next (leftwards) or previous channel. */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Ignored in zoom mode, in multi-channel grids, for mostly vertical flings, while the
		// spinner is up (a switch still loading) and when there is no session.
		if (zoomMode || ITX.current_view_cnt != 1 || Math.abs(velocityX) < Math.abs(velocityY)
				|| progressbar.isShown() || mRtspTask == null)
			return false;
		int n = ITX.infoDVRChannel;
		// Wraps within 1..n: leftward (velocityX < 0) adds 1, and rightward adds n - 1, which is
		// one back. For example, with n = 8, channel 8 flung leftward goes to 1, and channel 1
		// flung rightward goes to 8.
		ITX.current_view_channel = (ITX.current_view_channel - 1 + (velocityX < 0 ? 1 : n - 1)) % n + 1;
		// Shows the spinner, which also blocks further flings until the new channel's first frame
		// is drawn.
		handler.sendEmptyMessage(2);
		mRtspTask.setChMask(setChannelMask());
		// When ITX.play_mode is 2, the last drawn frame's timestamp divided by 1000 becomes the
		// start time when playing forward and the end time otherwise, so the new channel continues
		// from that point.
		if (ITX.play_mode == 2) {
			long last = mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000;
			if (mRtspTask.isForward())
				mRtspTask.setPbStartTime(last);
			else
				mRtspTask.setPbEndTime(last);
		}
		try {
			mRtspTask.play();
		} catch (CannotTransitStateException e) {
			logger.warn("channel change: {}", e.getMessage());
		}
		return true;
	}
}
