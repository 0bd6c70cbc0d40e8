/*
 * Shows a device's setup web pages in a WebView for the connection passed in the launching intent,
 * while a separate Volley auth request checks the user's setup authority. onResume builds both the
 * auth request and the page address from that Connection. authListener updates nfAuthChecker and
 * posts PERMISSION_DIALOG to mHandler when authority is missing. httpLiveErrorListener retries
 * once over https after a NoConnectionError on plain http, otherwise posts DISCONNECT_DIALOG.
 * Dialogs come from onCreateDialog and displayAlertDialog, whose Ok button leaves this screen, and
 * chkPause tells onPause whether leaving was this screen's own navigation.
 */
package com.galdevo.dvrviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.RequestManager;
import com.dallaria.utils.MyTimeZoneManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class SetupActivity extends Activity {
	// Dialog ids shared by mHandler's message what values and onCreateDialog; both switch on them,
	// so a new dialog needs a case in each.
	private final static int DISCONNECT_DIALOG = -5;
	private final static int PERMISSION_DIALOG = -4;

	public Context app;
	Connection conn;
	URL url;
	Timer timer = new Timer();
	private Button btnLiveView;
	private ImageView btnRefresh;
	ActivityManager am;

	private WebView mWebView;

	MyTimeZoneManager mytzman;
	protected RequestManager mRequestManager;
	protected RequestQueue mRequestQueue;

	protected NfApiAuthRequest authRequest;

	// Reset to 0 in onResume and set to 1 by each in-app exit (live view button, dialog Ok, SSL
	// Cancel) so that onPause skips restartPackage for that exit.
	int chkPause;

	/* shows the requested dialog */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// the screen finishes when it pauses: a late answer shows no dialog on it
			if (isFinishing())
				return;
			// Unknown what values are ignored, just as onCreateDialog returns null for unknown
			// ids.
			switch (msg.what) {
			case DISCONNECT_DIALOG:
				showDialog(DISCONNECT_DIALOG);
				break;
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			default:
				break;
			}
		}

	};

	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
	// Keyed by request class simple name: 0 once queued, 1 after a successful answer; the https
	// retry does not reset the entry.
	protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setup);

		// Requires a Parcelable Connection under the key conn; getExtras() returns null when the
		// intent has no extras, so starting without one throws here.
		conn = getIntent().getExtras().getParcelable("conn");
		mytzman = ITX.mytzman;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getting a request queue
		RequestManager.init(getBaseContext());
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();

		try {
			// If this URL or the request constructor throws MalformedURLException, no auth request
			// is queued, but the setup page below still loads.
			url = new URL(conn.getUseSSLString(), conn.getHost(),
					conn.getHttpPort(), "");

			// live auth request
			authRequest = new NfApiAuthRequest(Method.GET,
					conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(),
					this.authListener, this.httpLiveErrorListener);
			authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			authRequest.setTag(this);
			// Marked 0 before queuing; authListener sets it to 1 when an answer arrives.
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
			mRequestQueue.add(authRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}


		btnLiveView = (Button) findViewById(R.id.title_btn_liveview);
		btnRefresh = (ImageView) findViewById(R.id.title_btn_refresh);

		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		chkPause = 0;

		btnLiveView.setOnClickListener(clickListener);
		btnRefresh.setOnClickListener(clickListener);

		String addr = "";

		// Pattern.matches must match the whole string, so .*IPX.* means the model name contains
		// IPX anywhere: a model named XIPX2 opens setup_cam_title.htm, any other opens
		// setup_cam_cam.htm.
		if (Pattern.matches(".*IPX.*", ITX.modelName)) {
			addr = conn.getUseSSLString() + "://" + conn.getHost() + ":"
					+ conn.getHttpPort() + "/html/setup_cam_title.htm?no_frame";
		} else {
			addr = conn.getUseSSLString() + "://" + conn.getHost() + ":"
					+ conn.getHttpPort() + "/html/setup_cam_cam.htm?no_frame";
		}

		// Credentials are stored for addr under this realm; onReceivedHttpAuthRequest answers
		// challenges with conn's credentials directly.
		String realm = "SmartView";

		mWebView = (WebView) findViewById(R.id.setup_webview);
		mWebView.setWebChromeClient(new SetupWebChromeClient());
		mWebView.setWebViewClient(new SetupWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHttpAuthUsernamePassword(addr, realm, conn.getUserId(),
				conn.getUserPw());
		mWebView.loadUrl(addr);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
	}

	@Override
	protected void onPause() {
		timer.cancel();

		// 0 means this pause came from outside this screen's own navigation, so the package is
		// restarted; either way the activity finishes, and coming back always goes through
		// onCreate and onResume again.
		if (chkPause == 0) {
			am.restartPackage(getPackageName());
		}
		finish();
		super.onPause();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// FLAG_ACTIVITY_CLEAR_TOP brings an existing LiveViewActivity in the task forward and
			// clears the activities above it.
			if (v.getId() == R.id.title_btn_liveview) {
				chkPause = 1;

				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (v.getId() == R.id.title_btn_refresh) {
				mWebView.reload();
			}
		}
	};

	// Reads the state last stored by nfAuthChecker.update in authListener; until an answer arrives
	// it reflects nfAuthChecker's initial state.
	private boolean checkUserAuthority() {

		return nfAuthChecker.hasAuthority(ConnectController.SETUP_AUTHORITY);
	}

	private Response.Listener<String> authListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			// parse the response
			Map<String, String> responseMap = NfApiStringRequest
					.parseString(response);
			nfAuthChecker.update(responseMap);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);

			// Lacking authority does not close the page by itself; the dialog is not cancelable,
			// so its Ok button is what leaves.
			if (!checkUserAuthority())
				mHandler.sendEmptyMessage(PERMISSION_DIALOG);

		}
	};

	// Attached only to the https retry, so a second failure of any kind ends in the disconnect
	// dialog with no further attempts.
	private Response.ErrorListener getConnectionRetryErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(SetupActivity.class.getSimpleName(), "Connection error");
			mHandler.sendEmptyMessage(DISCONNECT_DIALOG);
		}
	};


	protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Only a NoConnectionError while on http triggers the retry; any other error, or any
			// error already on https, shows the disconnect dialog. switchSSL changes conn itself,
			// so the WebView address built earlier keeps http while later intents carry conn with
			// https.
			if (error instanceof NoConnectionError && !conn.getUseSSL()) {
				try {
					conn.switchSSL();
					authRequest = new NfApiAuthRequest(Method.GET,
							conn.getUseSSLString(), conn.getHost(),
							conn.getHttpPort(), authListener,
							getConnectionRetryErrorListener);
					authRequest.setUserNamePassword(conn.getUserId(),
							conn.getUserPw());
					authRequest.setTag(this);
					mRequestQueue.add(authRequest);
				} catch (MalformedURLException e) {
				}
			} else {
				mHandler.sendEmptyMessage(DISCONNECT_DIALOG);
			}
		}
	};

	// showDialog calls this once per id and keeps the built dialog, reusing it on later showDialog
	// calls with the same id.
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DISCONNECT_DIALOG:
			dialog = displayAlertDialog(this, "Connection lost",
					"Unable to connect to the server at this time.\n"
							+ "Please try again in a little while.");
			break;
		case PERMISSION_DIALOG:
			dialog = displayAlertDialog(this, "No permission",
					"User authority setting has been changed by administrator.");
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	// Ok marks chkPause so onPause skips the restart, opens the connection list when
	// ITX.loginGroup is null, otherwise live view with conn, then finishes this activity.
	public Dialog displayAlertDialog(Context context, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						chkPause = 1;
						Intent intent = new Intent();
						if (ITX.loginGroup == null) {
							intent.setClass(getBaseContext(),
									ConnectionListActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						} else {
							intent.setClass(getBaseContext(),
									LiveViewActivity.class);
							intent.putExtra("conn", conn);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						}
						startActivity(intent);
						finish();

					}
				});
		builder.setCancelable(false);
		return builder.create();
	}

	// Web chrome client handler
	private class SetupWebChromeClient extends WebChromeClient {
		/**
		 * Returning true marks the alert as handled here; result.confirm on Ok resumes the page's
		 * script, and the dialog cannot be dismissed any other way.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			new AlertDialog.Builder(app).setTitle("Setup").setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();

			return true;
		}
	}

	private class SetupWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// the DVR's login goes to the DVR alone, once: a refused one or another host's is cancelled
			if (handler.useHttpAuthUsernamePassword() && host.equalsIgnoreCase(conn.getHost()))
				handler.proceed(conn.getUserId(), conn.getUserPw());
			else
				handler.cancel();
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			AlertDialog.Builder builder = new AlertDialog.Builder(app);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle(R.string.ssl_error_title);
			builder.setMessage(R.string.ssl_error_message);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();

					chkPause = 1;
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.show();
		}
	}
}
