/*
 * Opens playback of a camera event from a push-notification link. On each resume the activity logs
 * in through SequrinetLoginModule. On the first pass it sends the launching link's msgidx to the
 * push list endpoint and builds a Connection from the first returned entry, using stored
 * credentials and the event's channel and time. handler passes that connection to LoginModule,
 * whose result messages reach mHandler: success starts PlaybackActivity, failure offers a retry,
 * and a system-info message updates the camera record on the server and locally. Clearing
 * firstPass when playback starts makes the next resume finish the activity.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends Activity  {

	/**
	 * Holds this activity so the anonymous listeners and handlers can use it as their Context.
	 */
	Activity activity;
	private RequestManager mRequestManager;
	private RequestQueue mRequestQueue;
	final int CONNECT_FAIL = 101;
	String macaddr;
	private Connection conn;

	/**
	 * Serves twice: as the "back" extra for PlaybackActivity, and as a number of seconds
	 * subtracted from the event time.
	 */
	private final int PREV_STEP_PUSH_ACTIVITY = 3; //뒤로가기 back 변수 값	
	/**
	 * Channel and event time in Unix seconds, set by openPlayback and read by mHandler once the
	 * connection succeeds.
	 */
	int ch = 1;
	long timestamp = 0;
	
	/**
	 * True until playback is launched, so funcAfterLogin can tell a fresh launch from a return out
	 * of PlaybackActivity.
	 */
	private boolean firstPass = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activity = this;
		// Android requires the custom-title feature to be requested before setContentView, and
		// setFeatureInt only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.pushloginbackground);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new login runs on every resume, including the one after returning from playback.
		SequrinetLoginModule module = new SequrinetLoginModule(activity,new SequrinetLoginModule.AfterLogin() {
			
			@Override
			public void funcAfterLogin() {
				// onResume logs in on every resume; firstPass decides whether this is the first pass or
				// a return from playback.
				if(firstPass){
					
					Intent pushIntent = getIntent();
					onRequest(pushIntent);
				} else {
					
					finish();
				}
			}
			
			@Override
			public void failToLogin() {
				new AlertDialog.Builder(activity)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getString(R.string.logout))
				.setMessage(getString(R.string.logoutnetworkerror))
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						// The Ok button closes the activity, because nothing can be shown without
						// a login.
						PushActivity.this.activity.finish();
					}
				}).create().show();
			}
		});
		module.sequrinetLogin();
		
	}
	/**
	 * If the scheme resource contains one of the two names, action is replaced by that name, and
	 * the second check wins when both match. Processing continues when the action is VIEW, the
	 * action equals the scheme, or the link's scheme equals it.
	 */
	private void onRequest(Intent intent){
		String action = intent.getAction();
		Uri data = intent.getData();
		if(getString(R.string.scheme).contains("nvidecon"))
			action ="nvidecon";
		if(getString(R.string.scheme).contains("ncbc"))
			action ="ncbc";
		String uriScheme = intent.getScheme();
		String uriType = intent.getType();

		if(action.equals(Intent.ACTION_VIEW) ||   action.equals(getString(R.string.scheme)) || uriScheme.equals(getString(R.string.scheme))){

			// The msgidx query parameter identifies the push message whose details are fetched.
			String msgIdx = data.getQueryParameter("msgidx");
			getPushList(msgIdx);

		}

	}
	/**
	 * Receives LoginModule's result messages, after handler has registered it with
	 * setActivity_before_doConnect.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEMINFO:
				conn = (Connection)msg.obj;
				editDVRinfo(conn);
				break;
			case LoginModule.CONNECT_SUCCESS:

				conn  = (Connection)msg.obj;
				
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				// The event time is rewound by PREV_STEP_PUSH_ACTIVITY seconds and converted to
				// milliseconds, e.g. 1000 s gives (1000-3)*1000 = 997000.
				intent.putExtra("selTime", 1000*(timestamp-PREV_STEP_PUSH_ACTIVITY));
				intent.putExtra("chId",ch);
				intent.putExtra("back", PREV_STEP_PUSH_ACTIVITY);
				intent.putExtra("message", 0);  
				intent.putExtra("IsSequrinet", conn.getIsSequrinet());
				// Cleared before startActivity, so the resume after playback finishes this screen
				// rather than fetching the push again.
				firstPass = false;
				startActivity(intent);
				break;

			case LoginModule.CONNECT_FAIL:
				conn = (Connection) msg.obj;

				// Auto-login is switched on before the retry dialog is offered.
				conn.setAutoLogin(1);
				
				LoginFailConfirmDialog failDialog = new LoginFailConfirmDialog(activity,
						activity.getString(R.string.failtologintitle), activity.getString(R.string.failtologinmsg),conn.getUserId(),conn.getUserPw(),new LoginFailConfirmDialog.RetryLogin() {
							
							@Override
							public void retryLogin() {
								
								// A retry is only attempted with a non-null, non-empty user id and
								// password; otherwise a toast is shown and the dialog's outcome is
								// left to it.
								if(conn.getUserId()==null||conn.getUserPw()==null||conn.getUserId().equals("")||conn.getUserPw().equals("")){
									Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
								}else{

									LoginModule.getInstance().doConnect(conn);
								}
								
							}
							
							@Override
							public void failLogin() {
								finish();
							}
						});
				failDialog.show();

				break;


			case LoginModule.CLOSE_ACTIVITY:
				finish();
				break;

			}
		}
	};
	/**
	 * Reads no field of the message it gets; it registers mHandler and connects with the conn
	 * field built in openPlayback.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			LoginModule.getInstance().setActivity_before_doConnect(activity, mHandler);
			LoginModule.getInstance().tryConnect(conn);
		}
	};
	private Response.Listener<JSONObject> getPushListListener = new Response.Listener<JSONObject>(){

		public void onResponse(JSONObject response) {
			
			// A missing or unreadable code stays 0 and, like any non-200 reply, ends the screen with
			// a toast.
			int code = 0;
			try{
				code = response.getInt("code");
			}catch(Exception e){}
			if(code == 200){
				JSONObject push = null;
				
				try {
					// Only the first element of the data array is used, and its alert and message
					// fields hold JSON text that is parsed a second time.
					push = 	response.getJSONArray("data").getJSONObject(0);
					JSONObject alert = new JSONObject(push.getString("alert"));
					// A single message object supplies three values: the event type, the params
					// array and the event's unixtimestamp.
					JSONObject msg = new JSONObject(push.getString("message"));//needed params : type, params[], unixtimestamp 
					String mac = push.getString("camMacAddress");//needed mac
					String ipaddr = push.getString("camUrl");//needed ipaddr
					String httpPort = push.getString("camHttpPort");  // need httpport

					String rtspPort = push.getString("camRtspPort");  // need rtspport


					String dvrServerName = push.getString("camName");
					String type = msg.getString("type");

					String inputMode = push.getString("camAdvanced");
					if(inputMode==null)inputMode="a";
					int channel = 1;
					int camIdx = push.getInt("camIdx");

					JSONArray params = msg.getJSONArray("params");
					if(params.length()>=1){
						// The channel stays 1 unless the first parameter is an Integer, e.g.
						// params [2] gives channel 3.
						Object o = params.get(0);
						
						// the first parameter is the zero-based channel index
						if(o instanceof Integer) channel = Integer.parseInt(o.toString())+1;
					}
					int timestamp = msg.getInt("unixtimestamp");
					// Any JSONException above shows a server error and finishes instead of opening
					// playback.
					openPlayback(mac, ipaddr,httpPort,rtspPort , channel, timestamp, inputMode,camIdx,dvrServerName);

				}catch(JSONException e){
					e.printStackTrace();
					Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	};

	private Response.ErrorListener getPushListErrorListener = new Response.ErrorListener() {

		public void onErrorResponse(VolleyError error) {
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener(){

		// A failed device update is ignored and leaves the screen open.
		public void onErrorResponse(VolleyError error) {
		}
	};
	private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>(){
		public void onResponse(JSONObject response) {
			int code = 0;
			try{
			code = response.getInt("code");
			}catch(Exception e){}
			// A 200 reply needs nothing further. A 401 logs in again and repeats editDVRinfo with
			// the current conn. Any other code is ignored.
			if(code==200){
				
				
			}else if(code==401){
				SequrinetLoginModule module = new SequrinetLoginModule(activity,new SequrinetLoginModule.AfterLogin() {
					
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
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
					}
				});
				module.sequrinetLogin();
			}
		}
	};
	
	/**
	 * Sends the connection's camera details by PUT with the saved auth token. It then writes the
	 * same details to the local database without waiting for the reply, because the request runs
	 * asynchronously.
	 */
	private void editDVRinfo(Connection con){
		SharedPreferences prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		String authToken = prefs.getString("X-AUTH-TOKEN", "");

		JSONObject jParam = new JSONObject();
		try {
			jParam.put("camName", con.getDvrServerName());
			jParam.put("camMacAddress", con.getMac());
			// camInfoIdx is always sent as 1.
			jParam.put("camInfoIdx", 1);
			jParam.put("url", con.getHost());
			jParam.put("camIdx", con.getSequrinetCamIdx());
			jParam.put("httpPort", con.getHttpPort());
			jParam.put("rtspPort", con.getRtspPort());

		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		IpexApiRequest request = null;
		request = new IpexApiRequest(
				com.android.volley.Request.Method.PUT,
				"/service/ucg/info",
				jParam,
				update_deviceListener,
				update_deviceErrorListener);
		try {
			// The request's header map is taken, extended with the token and set back, so the
			// existing headers are kept.
			Map<String, String> map = request.getHeaders();
			map.put("X-AUTH-TOKEN", authToken);
			request.setHeaders(map);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		HttpStack httpstack = null;
		httpstack = new NfOkHttpStack();
		try {
			RequestManager.init(activity);

			// The shared RequestManager queue, on the same stack as the push list's.
			RequestManager.getInstance().setHttpStack(httpstack);
			RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
			// The shared RequestManager queue is used, on the same OkHttp stack as the push list
			// request.
			requestQueue.add(request);
		} catch (Exception e) {

			e.printStackTrace();
		} 
		// serverName, host, httpPort, rtspPort, userId, userPw, autoLogin, mac, sequriId, sequrinetCamIdx
		DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
		// The local row is matched using the stored SequriID together with the connection's
		// fields.
		String sequriId = prefs.getString("SequriID", "");
		mDBAdapter.open();
		mDBAdapter.updateConnection_SequrinetIdx(con.getDvrServerName(), con.getHost(), con.getHttpPort(),con.getRtspPort(),
				con.getUserId(), con.getUserPw(), con.getAutoLogin(),
				con.getMac(), sequriId, con.getSequrinetCamIdx());
		mDBAdapter.close();

	}

	/**
	 * Posts msgIdx to the push list endpoint. The reply goes to getPushListListener, and errors go
	 * to getPushListErrorListener, which finishes the screen. The token defaults to "none" here,
	 * unlike the empty default in editDVRinfo.
	 */
	private void getPushList(String msgIdx){
		RequestManager.init(activity);
		HttpStack httpstack = null;
		httpstack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(httpstack);
		// Keeps the manager and queue in fields, after the OkHttp stack is installed on the shared
		// instance.
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();

		SharedPreferences prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		String authToken = prefs.getString("X-AUTH-TOKEN",
				"none");
		try {
			JSONObject jParam = new JSONObject();
			jParam.put("msgIdx", msgIdx);
			IpexApiRequest request = null;
			request = new IpexApiRequest(
					com.android.volley.Request.Method.POST,
					"/service/v2/push/list",
					jParam,
					getPushListListener,
					getPushListErrorListener);
			try {
				Map<String, String> map = request.getHeaders();
				map.put("X-AUTH-TOKEN", authToken);
				request.setHeaders(map);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			mRequestQueue.add(request);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	private void openPlayback(String mac,String ipaddr, String httpport,String rtspport, int ch,final int timestamp ,String inputMode, final int camIdx,String dvrServerName){
		// Both ports arrive from the server as strings and are parsed to int.
		int httpPort = Integer.parseInt(httpport);
		int rtspPort = Integer.parseInt(rtspport);
		String userId=null,userPw=null;
		int auto_login=0;
		Long rowId = -1L;
		DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
		mDBAdapter.open();
		// Stored credentials are looked up by the fixed key 1L and the camera index. Columns 2, 3
		// and 4 give user id, password and auto-login. With no row, the id and password stay null
		// and auto-login stays 0.
		Cursor c = mDBAdapter.fetchConnection_for_Sequri(1L, camIdx);
		if(c.getCount()!=0){
			userId = c.getString(2);
			userPw = c.getString(3);
			auto_login = c.getInt(4);
		}
		c.close();
		mDBAdapter.close();
		// The MAC is stored in the static ITX.macaddr, where it is visible outside this activity.
		ITX.macaddr = mac;
		this.ch = ch;
		this.timestamp = timestamp;
		// The row id -1 marks a connection built from the push rather than loaded from a stored
		// row.
		conn = new Connection(rowId, 
				dvrServerName, ipaddr, httpPort, rtspPort, userId, userPw, auto_login, true, mac, camIdx, inputMode,ITX.DEFAULT_SSL);
		
		// The message carries the channel and timestamp, but handler uses only the fact that it
		// arrived.
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = ch;
		msg.obj = timestamp;
		handler.sendMessage(msg);
	}
	
}
