/*
 * Plays back recorded DVR video through an RTSP task and decoder owned by the base activity, and
 * wires the playback screen's controls to that stream. onResume reads the launch extras and
 * attaches listeners for zoom, HD and audio channel, and for a draggable warning label; doPlay
 * then sets the channel mask and starts playback at the selected time. itemClickListener handles
 * layout switches (1, 4, 9 or 16 tiles), transport commands and navigation. Each command restarts
 * the stream from the drawer sync manager's last frame timestamp divided by 1000 and clears the
 * decoder queues. State is shared through static ITX fields (speed, current_view_channel,
 * current_view_cnt, current_audio_channel) and SendRequestMsg.HD, which play1stStream writes and
 * the HD toggle and layout handlers read.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dallaria.stream.ITXRTSPTask.CannotTransitStateException;
import com.dallaria.stream.SendRequestMsg;
import com.dallaria.utils.MyTimeZoneManager;
import com.dallaria.videoview.VideoPlayView;
import com.galdevo.dvrviewer.R;

import java.util.ArrayList;

public class PlaybackActivity extends VideoPlayBaseActivity implements OnGestureListener {

	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Same value that onResume writes into ITX.play_mode.
	 */
	protected final int playMode = 2;
	/**
	 * Local copy of the playback speed. It is refreshed from mRtspTask.getSpeed() after each
	 * transport command and mirrored into ITX.speed; pause sets it to 0.
	 */
	int speed;
	private GestureDetector gestureScanner;
	/**
	 * Requested start time from the launch extras. doPlay passes selTime / 1000 to playback, and
	 * the time is put back into the extras when navigating to the timeline caller.
	 */
	long selTime;
	/**
	 * Identifies the launching screen and is compared with the PREV_STEP_* constants to choose
	 * where back navigation goes; any value other than 1, 2 or 3 takes the CLEAR_TOP restart
	 * branch.
	 */
	int back;
	/**
	 * Screen size, read in onResume, bounds where the warning label may be dragged.
	 */
	int screenWidth;
	int screenHeight;
	ImageView hdOnOff;

	private final int PREV_STEP_TIMELINE_ACTIVITY = 1;
	private final int PREV_STEP_LOGVIEW_ACTIVITY = 2;
	private final int PREV_STEP_PUSH_ACTIVITY = 3;
	ActivityManager am;

	Spinner audioChSpinner;
	Button audiobtn;

	/**
	 * Bundle received from the caller and put back unchanged on the return intent, so the caller's
	 * state makes the round trip.
	 */
	private Bundle instanceState;

	View playbackController;
	View titleBarController;
	View btnBack;
	View title;
	View btnLiveview;
	View channelController;
	View btn1ch;
	View btn4ch;
	View btn9ch;
	View btn16ch;
	View ctrlBox;
	View ctrlFasterBackward;
	View ctrlPlayBackward;
	View ctrlPause;
	View ctrlPlayForward;
	View ctrlFasterForward;
	View playbackStatusInfo;
	View infoStatus;
	View infoSpeed;
	/**
	 * Channel from the extras, copied into ITX.current_view_channel. CAMERA_MODEL and videoPlaying
	 * are indexed with channel - 1, so the value is 1-based.
	 */
	int chId;
	/**
	 * One-shot flag set before reverse, fast and forward commands. clearQueueAfterStream consumes
	 * it by telling the sync manager the next frame is a first frame, then resets it to false.
	 */
	boolean needIsFirstFrametrue = false;

	ImageView btn_zoom_on;
	ImageView btn_zoom_off;
	private MyTimeZoneManager mytzman;

	/**
	 * Touch-down offset inside the warning label, kept so the label does not jump under the finger
	 * while being dragged.
	 */
	float pointX = 0, pointY = 0;

	/**
	 * Setup is done in onResume instead, so the intent extras are reread each time the activity
	 * returns to the front.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		// The extras decide the start time, channel and return target. Speed is reset to normal
		// (1) on every resume.
		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		ITX.doBuffering = true;
		instanceState = b.getBundle("instanceState");
		selTime = b.getLong("selTime");
		chId = b.getInt("chId");
		back = b.getInt("back");
		int message = b.getInt("message");
		speed = 1;
		ITX.speed = 1;
		Display dis = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		screenWidth = dis.getWidth();
		screenHeight = dis.getHeight();

		// The message extra is -1 only when a DST adjustment toast should appear. getInt returns 0
		// for a missing key, so that case falls to default and shows nothing.
		switch (message) {
		case -1:
			Toast.makeText(PlaybackActivity.this, "DST Applied", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		
		
		super.onResume();
		
		// These globals are written after the base resume. Later handlers index arrays with
		// current_view_channel - 1, so chId must be at least 1.
		ITX.current_view_channel = chId;
		ITX.play_mode = 2;
		// On finger up this enters zoom mode: the scale resets to progress 0 (1.0x), then
		// setVisibleControlls(false) swaps the channel and transport controls for the zoom
		// controller.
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

		// Leaves zoom mode by restoring the normal controls and resetting the drawer to its
		// default, unzoomed screen.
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

		// Seekbar progress p maps to scale p / 10 + 1, so 0 gives 1.0x and 5 gives 1.5x. Only user
		// drags are applied here; programmatic setProgress calls from the zoom buttons scale the
		// canvas themselves.
		zoom_seekbar = (SeekBar) findViewById(R.id.zoom_seekbar);
		zoom_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					mVideoView.getDrawer().doScaleCanvas(
							(double) progress / 10 + 1);

				}

			}
		});

		// Each tap adds 2 steps (0.2x). setProgress clamps to the seekbar's range, so the scale is
		// computed from the clamped getProgress(); for example, 4 becomes 6, which scales to 1.6x.
		// Returning false leaves the event unconsumed.
		ImageView btn_zoom_in = (ImageView) findViewById(R.id.btn_zoom_in);
		btn_zoom_in.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(zoom_seekbar.getProgress() + 2);
					mVideoView.getDrawer().doScaleCanvas(
							(double) zoom_seekbar.getProgress() / 10 + 1);

				}
				return false;
			}
		});

		// Removes 2 steps per tap. At progress 1 or 0 the value clamps to 0, giving a 1.0x scale.
		ImageView btn_zoom_out = (ImageView) findViewById(R.id.btn_zoom_out);
		btn_zoom_out.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(zoom_seekbar.getProgress() - 2);
					mVideoView.getDrawer().doScaleCanvas(
							(double) zoom_seekbar.getProgress() / 10 + 1);
				}
				return false;
			}
		});

		// Lets the P2P warning label be dragged. ACTION_DOWN stores the finger's offset inside the
		// view, and ACTION_MOVE re-lays the view from raw screen coordinates.
		TextView warning_msg_p2p = (TextView) findViewById(R.id.warning_msg_p2p_playback);
		warning_msg_p2p.setOnTouchListener(new OnTouchListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					pointX = event.getX();
					pointY = event.getY();
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Horizontally the view keeps the finger at its stored offset: with rawX 300,
					// pointX 20 and width 200, the bounds become 280..480. Vertically the view is
					// placed so its bottom edge sits at the finger's raw Y.
					int left = (int) (event.getRawX() - pointX);
					int top = (int) (event.getRawY() - v.getHeight());
					int right = (int) (event.getRawX() + v.getWidth() - pointX);
					int bottom = (int) (event.getRawY() + v.getHeight() - v
							.getHeight());

					// A move that would push any edge off screen is ignored, so the view stays at
					// its last in-bounds position.
					if (left >= 0 && top >= 0 && right <= screenWidth
							&& bottom <= screenHeight) {
						v.layout(left, top, right, bottom);
					}
				}
				return false;
			}
		});

		// Toggles between the HD stream and the second stream. When HD is currently "1" it
		// switches down and disables I-frame-only mode; otherwise it switches to HD unless the
		// device blocks it.
		hdOnOff = (ImageView) findViewById(R.id.btn_hd_on_off_playback);
		hdOnOff.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (SendRequestMsg.HD.equals("1")) {
						play1stStream(false);
						changeIframeOnly(false);
					} else {
						// On SDK versions up to JELLY_BEAN, a fixed list of camera models for the
						// current channel cannot play HD. The toast is shown and the touch is
						// consumed early, so the stream and play() call are left untouched.
						if (ITX.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN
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
												.equals("INB-3007PRH") || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
											.equals("INB-3005PR") || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
											.equals("IND-3005PR") || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
											.equals("INDi-3005PR") || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
											.equals("NMZ-3000") || ITX.CAMERA_MODEL[ITX.current_view_channel - 1]
											.equals("IND-5005PR"))) {
							Toast.makeText(
									context,
									getString(R.string.warning_hd_not_support),
									Toast.LENGTH_SHORT).show();
							return true;

						} else {
							play1stStream(true);
						}
					}

					// The stream switch takes effect only after play() restarts the RTSP session;
					// a refused state transition is just logged.
					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

				}
				return true;
			}
		});

		audioChSpinner = (Spinner) findViewById(R.id.audioch_select_spinner_pb);
		// Entry 0 is "OFF" and entries 1..16 are channel numbers, so the spinner position equals
		// the audio channel number.
		ArrayList<String> ch = new ArrayList<String>();
		ch.add("OFF");
		for (int i = 1; i <= 16; i++) {
			ch.add(Integer.toString(i));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinnerlayout, ch);
		audioChSpinner.setAdapter(adapter);
		audioChSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						ITX.current_audio_channel = position;
						// Position 0 only pauses audio. Any other position starts audio if needed,
						// then sends the new channel mask and replays so the server delivers that
						// channel.
						if (position == 0)
							audio.pauseAudio();
						else {
							if (!audio.getAudioPlaying())
								audio.playAudio();
							if (mRtspTask != null) {
								mRtspTask.setAudioChMask(setAudioChannelMask());
								Log.d("PlaybackActivity", "Audio ch change "
										+ ITX.current_audio_channel);
								try {
									mRtspTask.play();
								} catch (CannotTransitStateException e) {
									e.printStackTrace();
								}
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// All 17 audio buttons share one listener, which tells them apart by view id.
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
		Button audio11ch = (Button) findViewById(R.id.audioch11);
		audio11ch.setOnClickListener(audioItemClickListener);
		Button audio12 = (Button) findViewById(R.id.audioch12);
		audio12.setOnClickListener(audioItemClickListener);
		Button audio13 = (Button) findViewById(R.id.audioch13);
		audio13.setOnClickListener(audioItemClickListener);
		Button audio14 = (Button) findViewById(R.id.audioch14);
		audio14.setOnClickListener(audioItemClickListener);
		Button audio15 = (Button) findViewById(R.id.audioch15);
		audio15.setOnClickListener(audioItemClickListener);
		Button audio16ch = (Button) findViewById(R.id.audioch16);
		audio16ch.setOnClickListener(audioItemClickListener);
		audiobtn = (Button) findViewById(R.id.audiobtn);
		// Toggles the audio channel list. Only GONE becomes VISIBLE; any other state, including
		// INVISIBLE, becomes GONE.
		audiobtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ScrollView audiochlayout = (ScrollView) findViewById(R.id.audiochlayout);
				if (audiochlayout.getVisibility() == View.GONE)
					audiochlayout.setVisibility(View.VISIBLE);
				else
					audiochlayout.setVisibility(View.GONE);
			}
		});
		// When opened from a push notification (back == 3), the jump-to-live-view button is
		// hidden.
		if (PREV_STEP_PUSH_ACTIVITY == back)
			((Button) findViewById(R.id.title_btn_liveview))
					.setVisibility(View.GONE);
		if (SendRequestMsg.HD.equals("1")) {
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
		}

		// Syncs the layout icons with the current tile count and hides the HD button if HD is
		// unusable.
		changeIconOn(ITX.current_view_cnt);
		hideHDControll();
	}

	@Override
	protected void requestSubClassHttpData() {

	}

	@Override
	protected boolean checkUserAuthority() {
		return super.checkUserAuthority(3);
	}




	/**
	 * chkPause is set before the base handling runs, then navigation follows the back value.
	 */
	@Override
	public void onBackPressed() {
		chkPause = 1;
		super.onBackPressed();
		Intent intent;

		intent = new Intent();
		// The timeline caller gets RESULT_OK and this activity finishes. The log-view and push
		// callers just finish through context. Any other value starts the prepared intent with
		// CLEAR_TOP.
		if (back == PREV_STEP_TIMELINE_ACTIVITY) {
			intent.setClass(getBaseContext(), SearchByTimelineActivity.class);

			intent.putExtra("selTime", selTime);
			intent.putExtra("conn", conn);
			intent.putExtra("instanceState", instanceState);
			setResult(RESULT_OK);
			onPause();
			finish();
		} else if (back == PREV_STEP_LOGVIEW_ACTIVITY) {
			intent.setClass(getBaseContext(), SearchByLogActivity.class);
			context.finish();
		} else if (back == PREV_STEP_PUSH_ACTIVITY) {
			context.finish();
		} else {
			intent.putExtra("selTime", selTime);
			intent.putExtra("conn", conn);
			intent.putExtra("instanceState", instanceState);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * When HD is unusable, "NOTHD" is saved under the "HD" key of the "PrefName" preferences and
	 * the HD button is hidden. commit writes synchronously.
	 */
	@Override
	public void hideHDControll() {
		if (!ITX.usableHD) {
			SharedPreferences prefs = context.getSharedPreferences("PrefName",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("HD", "NOTHD");
			edit.commit();
			hdOnOff.setVisibility(View.GONE);
		}
	}

	/**
	 * A tap first closes an open audio channel list and does nothing else. Otherwise it shows or
	 * hides the overlays.
	 */
	@Override
	protected void showHideControls(boolean isShow) {
		ScrollView audiochlayout = (ScrollView) findViewById(R.id.audiochlayout);
		if (audiochlayout.getVisibility() == View.VISIBLE) {
			audiochlayout.setVisibility(View.GONE);
		} else if (isShow) {

			RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
			// Nothing is restored while the zoom controller is on screen, so zoom mode keeps its
			// own control set. The HD and zoom buttons appear only in the single-tile layout.
			if (!zoomController.isShown()) {
				ctrlBox.setVisibility(View.VISIBLE);
				playbackStatusInfo.setVisibility(View.VISIBLE);
				playbackController.setVisibility(View.VISIBLE);
				if (ITX.current_view_cnt == 1) {
					if (ITX.usableHD) {
						hdOnOff.setVisibility(View.VISIBLE);
					}
					btn_zoom_on.setVisibility(View.VISIBLE);
				}
			}
		} else {

			// The playback controller hides only outside zoom mode. In single-tile view the HD and
			// zoom buttons stay visible even while hiding.
			RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
			if (!zoomController.isShown())
				playbackController.setVisibility(View.GONE);
			if (ITX.current_view_cnt == 1) {
				if (ITX.usableHD) {
					hdOnOff.setVisibility(View.VISIBLE);
				}
				btn_zoom_on.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The menu key is used as a panel toggle. The flag always flips, but visibility changes only
	 * in single-tile view when nothing is loading. Returning false keeps Android from showing an
	 * options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		showControlPanel = !showControlPanel;
		if ((progressbar.isShown() == false) && (ITX.current_view_cnt == 1)) {
			if (showControlPanel) {
				playbackController.setVisibility(View.VISIBLE);
			} else {
				playbackController.setVisibility(View.GONE);
			}
		}
		return false;
	}

	public void initRTSP() {

	}

	/**
	 * Inflates the overlay layout and finds the video view, which the zoom handlers and transport
	 * commands reach through getDrawer(). Sync is turned on in the drawer, and the loading
	 * progress bar is looked up.
	 */
	@Override
	protected void setLayout() {
		setContentView(R.layout.playback_overlay_surface);
		mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);
		mVideoView.getDrawer().setUseSync(true);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}

	/**
	 * false enters zoom mode and true leaves it. Entry happens only when the current channel's
	 * videoPlaying flag is 1 and a single tile is shown; otherwise the call does nothing.
	 */
	@Override
	protected void setVisibleControlls(boolean flag) {
		if (!flag) {
			// videoPlaying is indexed by current_view_channel - 1, so channel 1 reads element 0.
			if (mVideoView.getDrawer().videoPlaying[ITX.current_view_channel - 1] == 1) {
				if (ITX.current_view_cnt == 1) {
					super.setVisibleControlls(flag);
					// In zoom mode the playback controller stays visible to host the zoom
					// controller, while the channel, transport and audio controls are hidden.
					playbackController.setVisibility(View.VISIBLE);
					RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
					zoomController.setVisibility(View.VISIBLE);
					RelativeLayout channel_controller = (RelativeLayout) findViewById(R.id.channel_controller);
					channel_controller.setVisibility(View.GONE);
					RelativeLayout playback_ctrl_box = (RelativeLayout) findViewById(R.id.playback_ctrl_box);
					playback_ctrl_box.setVisibility(View.GONE);
					LinearLayout layout_playback_controll = (LinearLayout) findViewById(R.id.layout_playback_controll);
					layout_playback_controll.setVisibility(View.GONE);
					ScrollView audiochlayout = (ScrollView) findViewById(R.id.audiochlayout);
					audiochlayout.setVisibility(View.GONE);
					Button audiobtn = (Button) findViewById(R.id.audiobtn);
					audiobtn.setVisibility(View.GONE);
				}
			}
		} else {

			if (flag) {
				// Restores the channel, transport and audio controls and hides the zoom
				// controller. The audio channel list itself is not reopened.
				super.setVisibleControlls(flag);
				playbackController.setVisibility(View.VISIBLE);
				RelativeLayout zoomController = (RelativeLayout) findViewById(R.id.zoom_controller);
				zoomController.setVisibility(View.GONE);
				RelativeLayout channel_controller = (RelativeLayout) findViewById(R.id.channel_controller);
				channel_controller.setVisibility(View.VISIBLE);
				RelativeLayout playback_ctrl_box = (RelativeLayout) findViewById(R.id.playback_ctrl_box);
				playback_ctrl_box.setVisibility(View.VISIBLE);
				LinearLayout layout_playback_controll = (LinearLayout) findViewById(R.id.layout_playback_controll);
				layout_playback_controll.setVisibility(View.VISIBLE);
				Button audiobtn = (Button) findViewById(R.id.audiobtn);
				audiobtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Every layout icon is first set to off, then the one matching ch is lit. Any value other than
	 * 1, 4, 9 or 16 leaves all four off.
	 */
	@Override
	public void changeIconOn(int ch) {
		ImageView playback_view_1ch = (ImageView) findViewById(R.id.playback_view_1ch);
		ImageView playback_view_4ch = (ImageView) findViewById(R.id.playback_view_4ch);
		ImageView playback_view_9ch = (ImageView) findViewById(R.id.playback_view_9ch);
		ImageView playback_view_16ch = (ImageView) findViewById(R.id.playback_view_16ch);

		playback_view_1ch
				.setBackgroundResource(R.drawable.live_view_1ch_off);
		playback_view_4ch
				.setBackgroundResource(R.drawable.live_view_4ch_off);
		playback_view_9ch
				.setBackgroundResource(R.drawable.live_view_9ch_off);
		playback_view_16ch
                .setBackgroundResource(R.drawable.live_view_16ch_off);

		if (ch == 1) {
			playback_view_1ch
                    .setBackgroundResource(R.drawable.live_view_1ch_on);
		} else if (ch == 4) {
			playback_view_4ch
                    .setBackgroundResource(R.drawable.live_view_4ch_on);
		} else if (ch == 9) {
			playback_view_9ch
                    .setBackgroundResource(R.drawable.live_view_9ch_on);
		} else if (ch == 16) {
			playback_view_16ch
                    .setBackgroundResource(R.drawable.live_view_16ch_on);
		}
	}

	/**
	 * Binds the title, layout and transport views; every clickable one routes through
	 * itemClickListener. Layout buttons are hidden by the DVR channel count.
	 */
	@Override
	protected void initControlItems() {
		playbackController = findViewById(R.id.playback_controller);
		titleBarController = findViewById(R.id.title_bar);
		btnBack = findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(this.itemClickListener);
		title = findViewById(R.id.title);
		btnLiveview = findViewById(R.id.title_btn_liveview);
		btnLiveview.setOnClickListener(this.itemClickListener);
		channelController = findViewById(R.id.channel_controller);
		btn1ch = findViewById(R.id.playback_view_1ch);
		btn1ch.setOnClickListener(this.itemClickListener);
		btn4ch = findViewById(R.id.playback_view_4ch);
		btn4ch.setOnClickListener(this.itemClickListener);
		// Fewer than 4 channels hides the 4-tile button, fewer than 8 hides 9-tile, and fewer than
		// 16 hides 16-tile. For example, an 8-channel DVR shows the 1, 4 and 9 buttons.
		if (ITX.infoDVRChannel < 4)
			btn4ch.setVisibility(View.GONE);
		btn9ch = findViewById(R.id.playback_view_9ch);
		btn9ch.setOnClickListener(this.itemClickListener);
		if (ITX.infoDVRChannel < 8)
			btn9ch.setVisibility(View.GONE);
		btn16ch = findViewById(R.id.playback_view_16ch);
		btn16ch.setOnClickListener(this.itemClickListener);
		if (ITX.infoDVRChannel < 16)
			btn16ch.setVisibility(View.GONE);
		ctrlBox = findViewById(R.id.playback_ctrl_box);
		ctrlFasterBackward = findViewById(R.id.playback_faster_backward);
		ctrlFasterBackward.setOnClickListener(this.itemClickListener);
		ctrlPlayBackward = findViewById(R.id.playback_play_backward);
		ctrlPlayBackward.setOnClickListener(this.itemClickListener);
		ctrlPause = findViewById(R.id.playback_pause);
		ctrlPause.setOnClickListener(this.itemClickListener);
		ctrlPlayForward = findViewById(R.id.playback_play_forward);
		ctrlPlayForward.setOnClickListener(this.itemClickListener);
		ctrlFasterForward = findViewById(R.id.playback_faster_forward);
		ctrlFasterForward.setOnClickListener(this.itemClickListener);
		playbackStatusInfo = findViewById(R.id.playback_stauts_info);
		infoStatus = findViewById(R.id.playback_status);
		infoSpeed = findViewById(R.id.speed_rate);
	}

	/**
	 * Starts playback once the base class is ready. P2P limits apply whenever
	 * eNT_Network_Connection is not 4.
	 */
	@Override
	public void doPlay() {
		super.doPlay();

		if (ITX.eNT_Network_Connection != 4) {
			setLimitFunctionForP2P();
		}

		try {
			Log.d("PlaybackActivity", "playback time " + selTime);
			// The channel mask must be set before playback so the request covers the right
			// channels. selTime is divided by 1000 and cast to int, so 90000 becomes 90. Forward
			// requests put the time first with 0 second, mirroring the start/end convention used
			// with setPbStartTime and setPbEndTime below.
			mRtspTask.setChMask(setChannelMask());
			mRtspTask.playback((int) (selTime / 1000), 0, 1, 1);
		} catch (CannotTransitStateException e) {
			e.printStackTrace();
		}
		setInfoStatus();
	}

	@Override
	protected void setLimitFunctionForP2P() {

		super.setLimitFunctionForP2P();

	}

	/**
	 * Handles every title, layout and transport button plus taps on the video surface. All clicks
	 * are ignored while the progress bar is visible.
	 */
	OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (progressbar.isShown() == false) {
				// A surface tap toggles the playback controller, but only in single-tile view.
				if (v.getId() == R.id.itxsurfaceview) {
					if (ITX.current_view_cnt == 1) {
						showControlPanel = !showControlPanel;
						if (showControlPanel) {
							playbackController.setVisibility(View.VISIBLE);
						} else {
							playbackController.setVisibility(View.GONE);
						}
					}
				}
				else if (v.getId() == R.id.title_btn_back) {
					// Same routing as onBackPressed, except onPause is called explicitly before
					// finishing.
					chkPause = 1;
					onPause();
					Intent intent;

					intent = new Intent();
					if (back == PREV_STEP_TIMELINE_ACTIVITY) {
						intent.setClass(getBaseContext(),
								SearchByTimelineActivity.class);

						intent.putExtra("selTime", selTime);
						intent.putExtra("conn", conn);
						intent.putExtra("instanceState", instanceState);
						setResult(RESULT_OK);
						onPause();
						finish();
					} else if (back == PREV_STEP_LOGVIEW_ACTIVITY) {
						intent.setClass(getBaseContext(),
								SearchByLogActivity.class);
						onPause();
						context.finish();
					} else if (back == PREV_STEP_PUSH_ACTIVITY) {
						onPause();
						context.finish();
					} else {
						intent.putExtra("selTime", selTime);
						intent.putExtra("conn", conn);
						intent.putExtra("instanceState", instanceState);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}

				else if (v.getId() == R.id.title_btn_liveview) {
					// Jumps to live view with the same connection; CLEAR_TOP reuses an existing
					// LiveViewActivity in the task instead of stacking another.
					chkPause = 1;
					onPause();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else if (v.getId() == R.id.playback_view_1ch) {

					if (progressbar.isShown() == false) {
						// Posts message 2 to the handler before the layout change, as every layout
						// and most transport handlers do.
						Message msg1 = handler.obtainMessage();
						msg1.what = 2;
						msg1.arg2 = 0;
						msg1.obj = null;
						handler.sendMessage(msg1);
					}
					ctrlBox.setVisibility(View.VISIBLE);
					playbackStatusInfo.setVisibility(View.VISIBLE);
					if (ITX.usableHD) {
						hdOnOff.setVisibility(View.VISIBLE);
					}
					btn_zoom_on.setVisibility(View.VISIBLE);
					// The global tile count must change before the decoder is told and before
					// setChannelMask builds the mask.
					ITX.current_view_cnt = 1;

					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
					// The channel rounds down to the first of its block of four: channel 7 gives
					// (6 / 4) * 4 + 1 = 5, and channel 4 gives 1.
					ITX.current_view_channel = (((ITX.current_view_channel - 1) / 4) * 4) + 1;
					ITX.maxFrame = 15;
					changeIconOn(ITX.current_view_cnt);
					
					// The single-tile view keeps the user's HD choice; the non-HD path also turns
					// off I-frame-only mode.
					if(SendRequestMsg.HD.equals("1")){
						play1stStream(true);
					}
					else{
						play1stStream(false);
						changeIframeOnly(false);
					}
					
					mRtspTask.setChMask(setChannelMask());

					// The session resumes from the last drawn frame. Playing forward sets it as
					// the start with end 0, and playing backward sets it as the end with start 0;
					// play() then applies the new mask and stream.
					if (mRtspTask.isForward()) {
						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);
					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);
					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

				} else if (v.getId() == R.id.playback_view_4ch) {
					if (progressbar.isShown() == false) {
						Message msg1 = handler.obtainMessage();
						msg1.what = 2;
						msg1.arg2 = 0;
						msg1.obj = null;
						handler.sendMessage(msg1);
					}
					// Multi-tile layouts hide HD and zoom and always use the second stream.
					hdOnOff.setVisibility(View.GONE);
					btn_zoom_on.setVisibility(View.GONE);
					ITX.current_view_cnt = 4;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
					ITX.current_view_channel = (((ITX.current_view_channel - 1) / 4) * 4) + 1;
					ITX.maxFrame = 15;
					changeIconOn(ITX.current_view_cnt);

					mRtspTask.setChMask(setChannelMask());

					play1stStream(false);

					// The version check uses the fourth dot-separated field of ITX.swver. When
					// swver is null, the field stays empty and never matches "58".
					String swver = "";
					if(ITX.swver !=null) {
						swver = ITX.swver.split("\\.")[3];
					}

					// Full frames are used on connection type 4 or 2. On type 3, full frames are
					// used only when the field is "58", otherwise I-frames only. Any other type
					// leaves the I-frame setting as play1stStream left it (off).
					if(ITX.eNT_Network_Connection == 4 ) {
						changeIframeOnly(false);
					} else {
						switch (ITX.eNT_Network_Connection) {
							case 2:
								changeIframeOnly(false);
								break;
							case 3:
								if(swver.equals("58")) {
									changeIframeOnly(false);
								} else {
									changeIframeOnly(true);
								}
								break;
						}
					}

					if (mRtspTask.isForward()) {

						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);

					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);

					}
					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

				} else if (v.getId() == R.id.playback_view_9ch) {
					if (progressbar.isShown() == false) {
						Message msg1 = handler.obtainMessage();
						msg1.what = 2;
						msg1.arg2 = 0;
						msg1.obj = null;
						handler.sendMessage(msg1);
					}
					hdOnOff.setVisibility(View.GONE);
					btn_zoom_on.setVisibility(View.GONE);
					ITX.current_view_cnt = 9;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
					// Nine and sixteen tile layouts always start at channel 1 and request I-frames
					// only. The 9-tile layout sets maxFrame to 0, while the others use 15.
					ITX.current_view_channel = 1;
					ITX.maxFrame = 0;
					changeIconOn(ITX.current_view_cnt);

					mRtspTask.setChMask(setChannelMask());

					play1stStream(false);
					changeIframeOnly(true);


					if (mRtspTask.isForward()) {

						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);

					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);

					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}


				} else if (v.getId() == R.id.playback_view_16ch) {
					if (progressbar.isShown() == false) {
						Message msg1 = handler.obtainMessage();
						msg1.what = 2;
						msg1.arg2 = 0;
						msg1.obj = null;
						handler.sendMessage(msg1);
					}
					hdOnOff.setVisibility(View.GONE);
					btn_zoom_on.setVisibility(View.GONE);
					ITX.current_view_cnt = 16;
					mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
					ITX.current_view_channel = 1;
					ITX.maxFrame = 15;
					changeIconOn(ITX.current_view_cnt);

					mRtspTask.setChMask(setChannelMask());

					play1stStream(false);
					changeIframeOnly(true);


					if (mRtspTask.isForward()) {

						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);
						mRtspTask.setPbEndTime(0);

					} else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000);

					}

					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}


				}

				else if (v.getId() == R.id.playback_faster_backward) {
					// Speeds up only when already playing backward; otherwise the click just
					// refreshes the status icons. rev is given the last frame time, then the stale
					// queues are cleared and the decoder is told to skip frames.
					if (!mRtspTask.isForward()) {
						if (progressbar.isShown() == false) {
							Message msg1 = handler.obtainMessage();
							msg1.what = 2;
							msg1.arg2 = 0;
							msg1.obj = null;
							handler.sendMessage(msg1);
						}
						speed = mRtspTask.getSpeed();
						needIsFirstFrametrue = true;
						try {
							mRtspTask.rev(mVideoView.getDrawer().mSyncManager
									.getLastFrameTimeStamp() / 1000);
							clearQueueAfterStream();
							mDecoder.setSkipFrame();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}
						// The speed is read again after rev, since the task decides the new rate;
						// setInfoStatus shows it from ITX.speed.
						speed = mRtspTask.getSpeed();
						ITX.speed = speed;
					}
					setInfoStatus();

				} else if (v.getId() == R.id.playback_play_backward) {

					if (progressbar.isShown() == false) {
						Message msg1 = handler.obtainMessage();
						msg1.what = 2;
						msg1.arg2 = 0;
						msg1.obj = null;
						handler.sendMessage(msg1);
					}
					speed = mRtspTask.getSpeed();
					try {

						Log.d("PlaybackActivity", "timestamp "
								+ mVideoView.getDrawer().mSyncManager
										.getLastFrameTimeStamp());
						// Reverse playback passes the last frame time as the second argument with
						// 0 first. The decoder queues are cleared here directly rather than
						// through clearQueueAfterStream, so needIsFirstFrametrue stays true until
						// the next clear.
						mRtspTask.playback(0, (int) (mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000), 0, 1);
						needIsFirstFrametrue = true;
						mDecoder.getInput_queue().clear();
						mDecoder.getOutput_queue_bmdata().clear();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

					speed = mRtspTask.getSpeed();
					ITX.speed = speed;
					setInfoStatus();

				} else if (v.getId() == R.id.playback_pause) {
					// The pause icon is set directly because setInfoStatus has no case for speed 0
					// and would pick a direction icon.
					speed = 0;
					ITX.speed = 0;
					try {
						mRtspTask.pause();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

					infoStatus
							.setBackgroundResource(R.drawable.playback_speed_pause);
					infoSpeed.setVisibility(View.INVISIBLE);

				} else if (v.getId() == R.id.playback_play_forward) {

					if (progressbar.isShown() == false) {
						Message msg1 = handler.obtainMessage();
						msg1.what = 2;
						msg1.arg2 = 0;
						msg1.obj = null;
						handler.sendMessage(msg1);
					}
					// Forward playback always resets to normal speed (ITX.speed = 1) from the last
					// frame time. setPbParameter records the resume point before playback restarts
					// the stream.
					if (ITX.direction == false)
						ITX.direction = true;
					ITX.speed = 1;
					speed = mRtspTask.getSpeed();

					try {

						mRtspTask.setPbParameter((int) (mVideoView
								.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000),
								true, 0);

						mRtspTask.playback((int) (mVideoView.getDrawer().mSyncManager
								.getLastFrameTimeStamp() / 1000), 0, 1, 1);

						mDecoder.getInput_queue().clear();
						mDecoder.getOutput_queue_bmdata().clear();

						needIsFirstFrametrue = true;
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

					setInfoStatus();

				} else if (v.getId() == R.id.playback_faster_forward) {
					// Speeds up only when already playing forward. Unlike the backward case, the
					// status refresh is inside the check, so a click while reversing changes
					// nothing.
					if (mRtspTask.isForward()) {

						if (progressbar.isShown() == false) {
							Message msg1 = handler.obtainMessage();
							msg1.what = 2;
							msg1.arg2 = 0;
							msg1.obj = null;
							handler.sendMessage(msg1);
						}
						speed = mRtspTask.getSpeed();
						needIsFirstFrametrue = true;
						try {
							mRtspTask.ff(mVideoView.getDrawer().mSyncManager
									.getLastFrameTimeStamp() / 1000);
							clearQueueAfterStream();
							mDecoder.setSkipFrame();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}
						speed = mRtspTask.getSpeed();
						ITX.speed = speed;

						setInfoStatus();
					}
				}
			}
		}
	};

	/**
	 * The icon is chosen by direction plus whether ITX.speed is 1; any other speed counts as fast.
	 * For example, forward at speed 8 shows the faster-forward icon with an x8 badge.
	 */
	private void setInfoStatus() {
		if (mRtspTask.isForward()) {
			if (ITX.speed == 1) {
				infoStatus
						.setBackgroundResource(R.drawable.playback_speed_play_forward);
			} else {
				infoStatus
						.setBackgroundResource(R.drawable.playback_speed_faster_forward);
			}
		} else {
			if (ITX.speed == 1) {
				infoStatus
						.setBackgroundResource(R.drawable.playback_speed_play_backward);
			} else {
				infoStatus
						.setBackgroundResource(R.drawable.playback_speed_faster_backward);
			}
		}

		// Speed 1 hides the badge and 2 through 64 in powers of two show the matching badge. Any
		// other value, such as 0, leaves the badge as it was.
		switch (ITX.speed) {
		case 1:
			infoSpeed.setVisibility(View.INVISIBLE);
			break;
		case 2:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed
					.setBackgroundResource(R.drawable.playback_speed_x2);
			break;
		case 4:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed
					.setBackgroundResource(R.drawable.playback_speed_x4);
			break;
		case 8:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed
					.setBackgroundResource(R.drawable.playback_speed_x8);
			break;
		case 16:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x16);
			break;
		case 32:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x32);
			break;
		case 64:
			infoSpeed.setVisibility(View.VISIBLE);
			infoSpeed.setBackgroundResource(R.drawable.playback_speed_x64);
			break;
		default:
			break;

		}

	}

	/**
	 * Discards buffered data after a stream change: decoder queues are cleared, the sync manager
	 * is flagged to clear its queues, and the audio queue is emptied.
	 */
	@Override
	public void clearQueueAfterStream() {

		mDecoder.getInput_queue().clear();
		mDecoder.getOutput_queue_bmdata().clear();

		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
		audio.clearAudioQueue();
		// The first-frame flag is consumed once, so only the first clear after a command resets
		// the sync manager's frame timing.
		if (needIsFirstFrametrue) {
			mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
			needIsFirstFrametrue = false;
		}

		// Interrupts the drawer's timer and the decoder after the queues are emptied.
		mVideoView.getDrawer().timer.interrupt();
		mDecoder.interruptDecoder();
	}

	@Override
	public void onRtspTaskFirstFrameReceived(int what, Object obj) {

	}

	@Override
	protected int setAudioChannelMask() {
		return super.setAudioChannelMask();
	}

	/**
	 * Every channel button text is reset to opaque black (0xff000000) before the tapped one is
	 * painted blue, so exactly one button looks selected.
	 */
	OnClickListener audioItemClickListener = new OnClickListener() {
		public void onClick(View v) {
			Button audioch0 = (Button) findViewById(R.id.audioch0);
			audioch0.setTextColor(0xff000000);
			Button audioch1 = (Button) findViewById(R.id.audioch1);
			audioch1.setTextColor(0xff000000);
			Button audioch2 = (Button) findViewById(R.id.audioch2);
			audioch2.setTextColor(0xff000000);
			Button audioch3 = (Button) findViewById(R.id.audioch3);
			audioch3.setTextColor(0xff000000);
			Button audioch4 = (Button) findViewById(R.id.audioch4);
			audioch4.setTextColor(0xff000000);
			Button audioch5 = (Button) findViewById(R.id.audioch5);
			audioch5.setTextColor(0xff000000);
			Button audioch6 = (Button) findViewById(R.id.audioch6);
			audioch6.setTextColor(0xff000000);
			Button audioch7 = (Button) findViewById(R.id.audioch7);
			audioch7.setTextColor(0xff000000);
			Button audioch8 = (Button) findViewById(R.id.audioch8);
			audioch8.setTextColor(0xff000000);
			Button audioch9 = (Button) findViewById(R.id.audioch9);
			audioch9.setTextColor(0xff000000);
			Button audioch10 = (Button) findViewById(R.id.audioch10);
			audioch10.setTextColor(0xff000000);
			Button audioch11 = (Button) findViewById(R.id.audioch11);
			audioch11.setTextColor(0xff000000);
			Button audioch12 = (Button) findViewById(R.id.audioch12);
			audioch12.setTextColor(0xff000000);
			Button audioch13 = (Button) findViewById(R.id.audioch13);
			audioch13.setTextColor(0xff000000);
			Button audioch14 = (Button) findViewById(R.id.audioch14);
			audioch14.setTextColor(0xff000000);
			Button audioch15 = (Button) findViewById(R.id.audioch15);
			audioch15.setTextColor(0xff000000);
			Button audioch16 = (Button) findViewById(R.id.audioch16);
			audioch16.setTextColor(0xff000000);
			Button audiobtn = (Button) findViewById(R.id.audiobtn);
			// Button 0 only pauses audio and relabels the button. It leaves
			// ITX.current_audio_channel and the open list unchanged.
			if (v.getId() == R.id.audioch0) {
				audio.pauseAudio();
				audiobtn.setText("AUDIO\nOFF");
				audiobtn.invalidate();
			} else {
				// Any other button sets the channel from its id and labels the main button, for
				// example "AUDIO\n3CH". It then starts audio if needed, sends the new mask and
				// replays, and closes the list.
				if (v.getId() == R.id.audioch1)
					ITX.current_audio_channel = 1;
				else if (v.getId() == R.id.audioch2)
					ITX.current_audio_channel = 2;
				else if (v.getId() == R.id.audioch3)
					ITX.current_audio_channel = 3;
				else if (v.getId() == R.id.audioch4)
					ITX.current_audio_channel = 4;
				else if (v.getId() == R.id.audioch5)
					ITX.current_audio_channel = 5;
				else if (v.getId() == R.id.audioch6)
					ITX.current_audio_channel = 6;
				else if (v.getId() == R.id.audioch7)
					ITX.current_audio_channel = 7;
				else if (v.getId() == R.id.audioch8)
					ITX.current_audio_channel = 8;
				else if (v.getId() == R.id.audioch9)
					ITX.current_audio_channel = 9;
				else if (v.getId() == R.id.audioch10)
					ITX.current_audio_channel = 10;
				else if (v.getId() == R.id.audioch11)
					ITX.current_audio_channel = 11;
				else if (v.getId() == R.id.audioch12)
					ITX.current_audio_channel = 12;
				else if (v.getId() == R.id.audioch13)
					ITX.current_audio_channel = 13;
				else if (v.getId() == R.id.audioch14)
					ITX.current_audio_channel = 14;
				else if (v.getId() == R.id.audioch15)
					ITX.current_audio_channel = 15;
				else if (v.getId() == R.id.audioch16)
					ITX.current_audio_channel = 16;

				audiobtn.setText("AUDIO\n" + ITX.current_audio_channel + "CH");
				audiobtn.invalidate();
				if (!audio.getAudioPlaying())
					audio.playAudio();
				if (mRtspTask != null) {
					mRtspTask.setAudioChMask(setAudioChannelMask());
					Log.d("PlaybackActivity", "Audio ch change "
							+ ITX.current_audio_channel);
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
	 * After the base switch, HD "1" selects stream index 1 and HD "2" selects index 2, and the HD
	 * icon is updated to match. HD on SDK versions up to JELLY_BEAN also forces I-frame-only mode;
	 * the non-HD stream always turns it off.
	 */
	@Override
	protected void play1stStream(boolean hd_on) {
		super.play1stStream(hd_on);
		if (hd_on) {
			SendRequestMsg.HD = "1";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
			mRtspTask.setStreamIndex(1);
			if (ITX.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN) {
				changeIframeOnly(true);
			}
		} else {
			SendRequestMsg.HD = "2";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
			mRtspTask.setStreamIndex(2);
			changeIframeOnly(false);
		}
	}

	@Override
	public void onRtspTaskEOFreceived(String msg) {

	}

	/**
	 * Builds a dialog that cannot be cancelled, so Back cannot dismiss it. OK stops the receiver
	 * and view loops through the ITX flags, returns RTSP_DISCONNECT_BY_RELAY to the caller, and
	 * finishes.
	 */
	@Override
	protected Dialog displayRtspDisconnectDialog(Context context,
			String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						ITX.Receiver_run = false;
						ITX.View_run = false;
						setResult(LiveViewActivity.RTSP_DISCONNECT_BY_RELAY);
						finish();
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}
}
