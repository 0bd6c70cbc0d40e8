/*
 * Shows a DVR's camera setup web page in a WebView after first authenticating with the DVR over
 * HTTP through a Volley request queue. Each onResume builds the address from the parceled
 * Connection and queues either a JSON login (when ITX.infoSupportWebra2) or a plain auth request,
 * then picks a setup page and configures the WebView. A login answer stores session cookies for
 * that page and then loads it, while an auth answer updates an NfAuthChecker and, without setup
 * authority, posts a code to mHandler, which shows a dialog. Network errors either retry once with
 * the SSL mode switched or post the disconnect dialog, and every pause finishes the screen.
 */
package com.galdevo.dvrviewer.activities;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dallaria.NfAuthChecker;
import com.dallaria.httpapi.proc.NfApiAuthRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiWebra2Login;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DVRSetupActivity extends Activity {

	/**
	 * Negative ids used both as Handler message codes and as showDialog ids, so handleMessage and
	 * onCreateDialog switch on the same values.
	 */
	private final static int PERMISSION_DIALOG = -4;
	private final static int DISCONNECT_DIALOG = -5;

	Timer timer = new Timer();
	
	private CookieManager cookieManager;
	
	private WebView mWebView;
	private ImageView btnRefresh;
	private Button btnLiveView;
	ActivityManager am;
	/**
	 * Left at 0 unless this activity starts another screen itself, where it is set to 1 first so
	 * that the pause that follows skips restartPackage; reset to 0 on every resume.
	 */
	int chkPause;

	public Context app;
	
	Connection conn;
	URL url;
	String host;
	
	MyTimeZoneManager mytzman;

	/**
	 * Network listeners post codes here instead of opening dialogs themselves, so the dialogs are
	 * always opened from this Handler's handleMessage.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// the screen finishes when it pauses: a late answer shows no dialog on it
			if (isFinishing())
				return;
			switch (msg.what) {
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			case DISCONNECT_DIALOG:
				showDialog(DISCONNECT_DIALOG);
				break;
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	app = this;
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	setContentView(R.layout.setup);
    	
		CookieSyncManager.createInstance(this);
        
	    Bundle extras = getIntent().getExtras();
	    // The starting intent must carry a "conn" Parcelable; onResume reads conn without a null
	    // check, and the SSL retry later changes this same object.
	    conn = (Connection) extras.getParcelable("conn");

	    mytzman = ITX.mytzman;
	    
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // The queue is looked up again on every resume, because each pause finishes this activity.
        RequestManager.init(this.getBaseContext());
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();
    	
		CookieSyncManager.getInstance().startSync();
		cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
    	
        try {
			// If the URL constructor throws MalformedURLException, no request is queued, but the
			// button and WebView setup below still run.
			url = new URL(conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), "");
			if (ITX.infoSupportWebra2) {
				// The body is {"login":{"userid":...,"passwd":...,"maxage":"86400"}}, with the
				// credentials taken from ITX rather than from conn; maxage is sent as a string.
				final JSONObject params = new JSONObject();
				final JSONObject jparam = new JSONObject();
				try {
					jparam.put("userid", ITX.userName);
					jparam.put("passwd", ITX.userPass);
					jparam.put("maxage", "86400");
					params.put("login", jparam);
				} catch (JSONException e) {
					// A JSONException here leaves params partly filled, and the request is still
					// built and sent.
					e.printStackTrace();
				}
				
				webra2Login = new NfApiWebra2Login(
						Method.POST,
						conn.getUseSSLString(),
						conn.getHost(),
						conn.getHttpPort(), 
						params,
						NfApiWebra2Login.makeParam(),
						webra2Listener,
						webra2ErrorListener);
				try {
					// If getHeaders throws AuthFailureError, the login request is not queued.
					webra2Login.setHeaders(webra2Login.getHeaders());
					webra2Login.setTag(this);
					// A value of 0 marks the job as started; authListener sets 1 for the auth job
					// once it answers.
					httpInitJobs.put(NfApiWebra2Login.class.getSimpleName(), 0);
					mRequestQueue.add(webra2Login);
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
			} else {
		        // Failures go to httpLiveErrorListener, which allows one retry with the SSL mode
		        // switched.
		        authRequest = new NfApiAuthRequest(Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), authListener, httpLiveErrorListener);
		        authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
		        authRequest.setTag(this);
		        httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
		        mRequestQueue.add(authRequest);
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
        
        
        btnLiveView = (Button)findViewById(R.id.title_btn_liveview);
        btnRefresh = (ImageView)findViewById(R.id.title_btn_refresh);
        
        am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        
        chkPause = 0;
        btnLiveView.setOnClickListener(clickListener);
        btnRefresh.setOnClickListener(clickListener);
        
		host = "";
		if (ITX.infoSupportWebra2) {
			host = conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/#/setup/camera/title?no_frame";
		} else if (Pattern.matches(".*IPX.*", ITX.modelName)) {
			host = conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/html/setup_cam_title.htm?no_frame";
		} else {
			host = conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/html/setup_cam_cam.htm?no_frame";
		}

        String userName = conn.getUserId();
        String userPass = conn.getUserPw();
        String realm = "SmartView";
        
        mWebView = (WebView) findViewById(R.id.setup_webview);
        mWebView.setWebChromeClient(new SetupWebChromeClient());
        mWebView.setWebViewClient(new SetupWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Stores the credentials under this host and realm, so the stored pair is what
        // handler.useHttpAuthUsernamePassword reports on in onReceivedHttpAuthRequest.
        mWebView.setHttpAuthUsernamePassword(host, realm, userName, userPass);
        // a WEBRA2 page is loaded when its login has answered, so that it has the session's cookies
        if (!ITX.infoSupportWebra2)
            mWebView.loadUrl(host);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        
    }
    
    @Override
    protected void onPause() {
    	timer.cancel();
		CookieSyncManager.getInstance().stopSync();
        // restartPackage runs only when the screen is left without going through one of this
        // activity's own navigations.
        if(chkPause == 0)
        	am.restartPackage(getPackageName());
        // Finishing on every pause means each visit rebuilds everything from the intent, which is
        // why handleMessage checks isFinishing.
        finish();
        super.onPause();
    }
    
    private boolean checkUserAuthority() {
        // Meaningful only after authListener has fed the response into nfAuthChecker; before that,
        // the checker holds whatever it was created with.
        return nfAuthChecker.hasAuthority(ConnectController.SETUP_AUTHORITY);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	final Dialog dialog;
    	switch (id) {
    	case PERMISSION_DIALOG:
    		dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
    		break;
    	case DISCONNECT_DIALOG:
    		dialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
    		break;
    	default:
    		dialog = null;
    	}
    	return dialog;
    }
    
    public Dialog displayAlertDialog(Context context, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(message);
        
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        	    // Set before startActivity so that the pause caused by finish() skips
        	    // restartPackage.
        	    chkPause = 1;
        	    Intent intent = new Intent();
        	    // With no ITX.loginGroup the user goes back to the connection list; otherwise to
        	    // live view with the same conn. CLEAR_TOP drops any screens above the target if it
        	    // is already in the stack.
        	    if(ITX.loginGroup==null)
        	    {
        	    	intent.setClass(getBaseContext(), ConnectionListActivity.class);
        	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    }
        	    else
        	    {
        	    	intent.setClass(getBaseContext(), LiveViewActivity.class);
        	    	intent.putExtra("conn", conn);
        	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    }
        		startActivity(intent);
        		finish();
            }
        });
        // The dialog cannot be dismissed with Back; only Ok leaves it, and Ok always navigates
        // away.
        builder.setCancelable(false);
        
        return builder.create();
    }
    
    OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.title_btn_liveview) {
				// Set before leaving so that the pause that follows skips restartPackage.
				chkPause = 1;
    			Intent intent = new Intent();
    			intent.setClass(getBaseContext(), LiveViewActivity.class);
    			intent.putExtra("conn", conn);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    		} else if (v.getId() == R.id.title_btn_refresh) {
    			// Reloads the current page, including pages reached by links, not necessarily the
    			// starting host URL.
    			mWebView.reload(); 
    		}
		}
	};
    
    private class SetupWebChromeClient extends WebChromeClient {
    	/**
    	 * Page alerts become native dialogs; result.confirm runs only on OK, and returning true
    	 * tells the WebView that the alert was handled here.
    	 */
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		// app is this activity, set in onCreate, so the dialog has an activity context.
    		new AlertDialog.Builder(app)
    				.setTitle("Setup")
    				.setMessage(message)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,	int which) {
	    							result.confirm();
	    						}
	    				})
    				.setCancelable(false)
    				.create()
    				.show();
    		return true;
    	}
    }
    
    private class SetupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link opens in this same WebView; returning true after loadUrl stops the
            // default handling.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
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
            builder.setMessage(R.string.ssl_error_message)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
    	        			chkPause = 1;
    	        			Intent intent = new Intent();
    	        			intent.setClass(getBaseContext(), LiveViewActivity.class);
    	        			intent.putExtra("conn", conn);
    	        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        			startActivity(intent);
                        } 
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	handler.proceed();
                        }
                    });
            builder.show();
        }
    }

	protected NfApiWebra2Login webra2Login;
	
	protected RequestManager mRequestManager;
	protected RequestQueue mRequestQueue;
	protected NfApiAuthRequest authRequest;
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
	
	protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();
	
	protected Response.ErrorListener webra2ErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
            if (error instanceof AuthFailureError) {
            }
            // A failed login still loads the page, only without the session cookies that
            // webra2Listener would have set.
            mWebView.loadUrl(host);
		}
	};
	
	private Listener<String> authListener = new Listener<String>() {
        @Override
        public void onResponse(String response) {
            // The text body is parsed into a map that replaces the checker's data; the job is then
            // marked done with 1.
            Map<String, String> map = NfApiStringRequest.parseString(response);
            nfAuthChecker.update(map);
            
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
            
            if (!checkUserAuthority())
                mHandler.sendEmptyMessage(PERMISSION_DIALOG);
        }
    };

    private Listener<JSONObject> webra2Listener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
			try {
				// All four _session fields are read before any cookie is set, so a missing field
				// throws and sets no cookie at all.
				JSONObject data = response.getJSONObject("data");
				JSONObject _session = data.getJSONObject("_session");
				final String userid = _session.getString("userid");
				final String grpid = _session.getString("grpid");
				final String ISESSIONID = _session.getString("ISESSIONID");
				final String permission = _session.getString("permission");
				
				/*
				 * cookie setting
				 */
		        
		        Map<String, String> cookie = new HashMap<String, String>();
		        cookie.put("ISESSIONID", ISESSIONID);
		        cookie.put("userid", userid);
		        cookie.put("grpid", grpid);
		        cookie.put("permission", permission);
		        
		        // Each call sets one name=value pair for the page URL, so the page's own requests
		        // carry the session.
		        cookieManager.setCookie(host, "ISESSIONID=" + ISESSIONID);
		        cookieManager.setCookie(host, "userid=" + userid);
		        cookieManager.setCookie(host, "grpid=" + grpid);
		        cookieManager.setCookie(host, "permission=" + permission);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after both success and JSONException, so the page always loads once the login
			// has answered.
			mWebView.loadUrl(host);
        }
    };
    
	/**
	 * Used only for the SSL-switched retry, so any second failure ends in the disconnect dialog.
	 */
	private Response.ErrorListener getConnectionRetryErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("SetupActivity", "Connection error");
			mHandler.sendEmptyMessage(DISCONNECT_DIALOG);
		}
	};
    
	protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
			// Only NoConnectionError gets a retry, and it uses getConnectionRetryErrorListener so
			// there is at most one; a MalformedURLException ends with no retry and no dialog, and
			// any other error shows the disconnect dialog.
			if (error instanceof NoConnectionError) {
				// try it again with opposite SSL mode.
				try {
					conn.switchSSL();
					authRequest = new NfApiAuthRequest(Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), authListener, getConnectionRetryErrorListener);
					authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					authRequest.setTag(this);
					
					mRequestQueue.add(authRequest);
					
				} catch (MalformedURLException e) {
				}
			} else {
				mHandler.sendEmptyMessage(DISCONNECT_DIALOG);
			}
        }
    };
}
