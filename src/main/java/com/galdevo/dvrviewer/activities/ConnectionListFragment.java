/*
 * Lists stored DVR connections and, when an auth token is saved in preferences, merges them with
 * the camera list that a remote HTTP API returns for the logged-in user id, keeping the local
 * database in step with that reply. Replies fill serverList and the shared ITX.serverList;
 * getConnectionList then walks the database rows, writes back changed values, appends rows not yet
 * shown and binds a new ServerListAdapter. onResume picks the path: no token reads only the
 * database, the first resume after a login sends a fresh request, and other resumes copy
 * ITX.serverList again. Picking a row builds a Connection for LoginModule, whose replies arrive on
 * mHandler and open the live view or a retry dialog. A 401 reply to a list, delete or update
 * request runs a new login and repeats the call.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gcm.GCMRegistrar;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.DiskLruImageCache;
import com.galdevo.dvrviewer.activities.util.LoginModule;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.activities.util.ServerInfo;
import com.galdevo.dvrviewer.activities.util.ServerListAdapter;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.ConnectListDialogFragment;
import com.galdevo.dvrviewer.view.LoginFailConfirmDialog;
import com.galdevo.dvrviewer.view.ProgressDialogFragment;
import com.galdevo.dvrviewer.view.SequrinetCoverDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The delete dialogs are shown with this fragment as target and request codes 2 (one row) and 3
 * (all rows); onDialogListSelection and onActivityResult both switch on those numbers.
 */
public class ConnectionListFragment extends ListFragment implements
		ConnectListDialogFragment.OnCloseListDialogListener {

	/**
	 * Request code for the setup screen and for editing a remote entry, where it is also sent as
	 * the funcNum extra; on return onActivityResult clears serverList before reloading it.
	 */
	private static final int EDIT_SERVER_SEQURI 	= 104;
	/**
	 * Request code for the notification screen; onActivityResult has no case for it, so a return
	 * only runs the common reload.
	 */
	private static final int NOTIFICATION_CENTER 	= 105;
	/**
	 * Public handler code: mHandler is passed to LoginModule, and a message with this what value
	 * must carry a Connection in obj, which the handler stores in conn and sends to editDVRinfo.
	 */
	public static final int MODIFY_DB_BY_P2P_GET_SYSTEMINFO = 109;

	public interface ConnDialogListener {
		void onConnDialogDismissed(int dialogId);
	}

	private static final int ACTIVITY_ID_CONNECTION = 256;
	/**
	 * Request code for the local add screen, used from the add controls when no token is stored
	 * and from the options menu; like NOTIFICATION_CENTER it only triggers the common reload.
	 */
	private static final int ADD_SERVER = 101;

	/**
	 * Request code for the login and account-setting screens; a return clears serverList so the
	 * reload starts empty.
	 */
	private static final int OPEN_LOGIN_SEQURI 		= 102;
	private static final int ADD_SERVER_SEQURI 		= 103;
	/**
	 * Request code for the add screen opened from a scanned code; the same value goes in its
	 * funcNum extra.
	 */
	private static final int ADD_SERVER_BY_QRCODE 	= 108;

	/**
	 * Result code that, when any screen returns it, resets prevLoginState so the onResume that
	 * follows treats the user as newly logged in and sends a full list request.
	 */
	private static final int LOGIN_SUCCESS = 200;

	/**
	 * Cache subfolder for previews: remote entries are keyed "s" plus their camera index, local
	 * rows by their row id as a decimal string, so keys such as "s5" and "5" never collide.
	 */
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes; each getDiskLruImageCache call here passes this size,
	 * the same folder, JPEG and quality 70.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	/**
	 * Static, so it outlives this fragment instance; onResume compares it with the current login
	 * state and a false-to-true change starts the full server fetch.
	 */
	private static boolean prevLoginState = false;

	private final int OPEN_LIVE = 106;
	/**
	 * what values for mHandler; posting OPEN_LIVE defers the connect to a later pass of the
	 * message loop.
	 */
	private final int SHOW_TOAST = 107;

	/**
	 * Row id of the last tapped or connected entry; set in onListItemClick and from selectedId
	 * before a context-menu connect.
	 */
	public long selected_row_id = 0;

	final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Connection built by tryLoginOpenLive or taken from a handler message; openLive, the retry
	 * dialog and the 401 retry of editDVRinfo all read this field when they run, so a newer tap or
	 * message replaces what they use.
	 */
	private Connection conn;
	private ConnectController connCtrl;

	/**
	 * Cursor over all connection rows, replaced and closed by getConnectionList and getScreenShots
	 * and closed in onDestroyView; the add paths read its getCount to enforce DVR_MAX.
	 */
	private Cursor mDBCursor;

	ProgressDialogFragment progressFrag;

	protected RequestQueue requestQueue;
	/**
	 * Stack passed to MyVolley when the queue is built in onResume.
	 */
	HttpStack httpstack = new NfOkHttpStack();
	DiskLruImageCache mDiskLrucache = null;
	/**
	 * List bound to the adapter; list and context-menu positions index it directly. Entries built
	 * from a reply get rowID 0, -1, -2 … by position, while entries built from database rows keep
	 * their row id.
	 */
	ArrayList<ServerInfo> serverList = new ArrayList();
	/**
	 * Null until the first bind; getConnectionList builds a new one each call, while the reply
	 * handler and getScreenShots reuse it and notify.
	 */
	ServerListAdapter serveradapter;

	/**
	 * Camera index of the remote entry being deleted; set by deleteDVRServer before the DELETE is
	 * queued and read by delServerListListener when code 200 arrives.
	 */
	int sequrinetCamIdx = 0;
	/**
	 * Singleton fetched in onCreateView; each use here opens it first and closes it afterwards.
	 */
	private DBAdapter mDBAdapter = null;
	Activity activity;
	ActivityManager am;
	/**
	 * Kept so the after-login callback in serverAddByQRCode can read the scanned query parameters.
	 */
	Uri qrcodeInfo;

	private Intent intent = new Intent();
	View rootView;
	/**
	 * Assigned in onResume; the list, request and menu handlers read it, so they rely on onResume
	 * having run first.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	ProgressDialog progress;
	ProgressDialog prg;
	ImageLoader.ImageCache imageCache;

	/**
	 * Limit checked against the stored row count before the local add screen opens.
	 */
	private final static int DVR_MAX 			= 9999;
	private static boolean isFirst;
	private boolean sequrynetServerListReceived = false;
	/**
	 * True until onResume first offers the cover dialog, so it is offered at most once per
	 * fragment instance.
	 */
	private boolean sequrinetCover 				= true;


	/**
	 * Row id of the entry long-pressed, taken when the context menu opens; the edit and delete
	 * paths, the delete dialogs' results and the 401 delete retry all use it, so a later
	 * long-press changes their target.
	 */
	private long selectedId;

	/**
	 * Transport failure of the refresh request: the progress dialog closes and a toast appears; no
	 * reload from stored rows follows.
	 */
	private Response.ErrorListener ReqServerListErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError response) {
			progress.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	};


	/**
	 * Handles the refresh reply. With code 200 it adds database rows for new cameras, rebuilds
	 * serverList from the reply, deletes rows of this user id whose camera is gone, fills stored
	 * credentials and republishes the list to ITX.serverList. Other codes show a toast, and 401
	 * logs in again first.
	 */
	private Response.Listener<JSONObject> ReqServerListListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			progress.dismiss();
			try{
				// A reply without an integer "code" throws here and jumps to the catch, after
				// which getConnectionList still runs.
				int code = response.getInt("code");
				if(200 == code) {
					
					if(serverList == null) {
						serverList = new ArrayList();

					}

					serverList.clear();
					JSONArray arr_sequry = response.getJSONArray("data");

					//check DB is updated with Sequrinet.
					mDBAdapter.open();
					// Column 5 of this cursor is compared with each reply's camIdx below to find
					// cameras not yet stored.
					Cursor c = mDBAdapter.fetchAllConnectionInfo_for_sequri();
					
					
					//add Sequrinet idx stored in DB to arraylist
					ArrayList db_idx_list_for_sequri = new ArrayList();
					while(c.moveToNext()){
						if(c.getCount() != -1)
							db_idx_list_for_sequri.add(c.getInt(5));
						else break;
					}
					c.close();

					//if DVR is not exist in DB, add DVR to DB
					for(int i=0; i<arr_sequry.length(); i++) {
						String serverName 		= arr_sequry.getJSONObject(i).getString("camName");
						String mac 				= arr_sequry.getJSONObject(i).getString("camMacAddress");
						int idx 				= arr_sequry.getJSONObject(i).getInt("camIdx");
						int j;
						for(j=0; j<db_idx_list_for_sequri.size(); j++) {
							if(idx == (int)db_idx_list_for_sequri.get(j) ) {
								break;
							}
						}//dvr에서 sequri의 idx값이 db에 없을 "for" loop 이 종료됨. j==db_idx_list_for_sequri.size()
						if(j == db_idx_list_for_sequri.size()) {
							String userId = prefs.getString("SequriID", "");
							mDBAdapter.addConnection_for_sequri(mac, "", "", 0, idx, serverName, userId);
						}
					}


					//make new serverList array
					for(int i=0; i<arr_sequry.length(); i++) {
						String mac = arr_sequry.getJSONObject(i).getString("camMacAddress");
						String camname = arr_sequry.getJSONObject(i).getString("camName");
						int idx = arr_sequry.getJSONObject(i).getInt("camIdx");
						String url = arr_sequry.getJSONObject(i).getString("url");
						Bitmap bmp = null;
						// Preview comes from the disk cache under "s" plus the camera index; a
						// miss leaves it null.
						if(mDiskLrucache != null){
							bmp = mDiskLrucache.getBitmap("s" + idx);
						}
						int http = arr_sequry.getJSONObject(i).getInt("httpPort");
						int rtsp = arr_sequry.getJSONObject(i).getInt("rtspPort");
						String swver = arr_sequry.getJSONObject(i).getString("contractNo");
						boolean ssl = arr_sequry.getJSONObject(i).getBoolean("https");
						String inputMode = arr_sequry.getJSONObject(i).getString("advanced");
						if(inputMode == null) inputMode = "a"; 

						// The list was cleared above, so add(i, …) appends; rowID -1*i gives 0,
						// -1, -2 … for the first three cameras.
						serverList.add(i, new ServerInfo(-1*i, camname, bmp, true, mac, "", "", idx, url, http, rtsp, 0, inputMode, swver, ssl));
					}//DVR에서 받은 리스트로 serverList 구성

					//check DB status that server is deleted or not

					int i;
					// Local cursor shadowing the field, so the field's cursor used for the DVR_MAX
					// check stays as it was.
					Cursor mDBCursor = mDBAdapter.fetchAllConnectionInfo();
					//if dvrList doesn't contain DB list...Delete server
					String userId = prefs.getString("SequriID", "");
					// Rows with -1 in column 10 and rows whose column 9 differs from the stored
					// user id are skipped; a remaining row is deleted when no entry matches both
					// its mac (column 8) and index (column 10). Example: a row with mac M and
					// index 4, when only an entry M/5 exists, is deleted.
					while(mDBCursor.moveToNext()){
						if(mDBCursor.getInt(10) == -1) continue;
						//skip servers of other users
						if(!mDBCursor.getString(9).equals(userId)) continue;
						
						for(i = 0; i < serverList.size(); i++){							
							if(serverList.get(i).mac.equals(mDBCursor.getString(8)) 
									&& 	(serverList.get(i).idx == mDBCursor.getInt(10))) 
								break;
						}
						//Delete
						if(i == serverList.size()){
							mDBAdapter.deleteConnection(mDBCursor.getLong(0));
						}
					}
					mDBCursor.close();

					//insert userid and pw to serverList array
					for(i = 0; i < serverList.size(); i++){
						// Credentials and auto-login come from the stored row for this camera
						// index; when none exists the entry keeps the values it was built with.
						Cursor cu = mDBAdapter.fetchConnection_for_Sequri(1, serverList.get(i).idx);
						if(cu.getCount() == 0) { cu.close(); continue; }
						serverList.get(i).userId = cu.getString(2);
						serverList.get(i).userPw = cu.getString(3);
						serverList.get(i).auto_login = cu.getInt(4); 
						cu.close();
					}					
					mDBAdapter.close();
					// later resumes rebuild the list from ITX.serverList, so it takes the refreshed list
					ITX.serverList.clear();
					ITX.serverList.addAll(serverList);

					// The first reply binds a new adapter; later ones only notify, and
					// getConnectionList at the end rebinds anyway.
					if(serveradapter == null) {
						serveradapter = new ServerListAdapter(getActivity(), serverList);
						setListAdapter(serveradapter);	
					}
					else serveradapter.notifyDataSetChanged();
					sequrynetServerListReceived = true;

					// A non-empty reply hides both hints; an empty one shows the balloon hint and
					// leaves the empty-text view as it was.
					TextView txt_server_empty = (TextView) rootView.findViewById(R.id.txt_server_empty);
					if(serverList.size() > 0) {
						txt_server_empty.setVisibility(View.GONE);
						LinearLayout txt_balloon = (LinearLayout)rootView.findViewById(R.id.txt_balloon);
						txt_balloon.setVisibility(View.GONE);							
					}
					else{
						LinearLayout txt_balloon = (LinearLayout)rootView.findViewById(R.id.txt_balloon);
						txt_balloon.setVisibility(View.VISIBLE);
					}
				}
				else if (code==401) {
					// Code 401: a new login runs, and on success the refresh is sent again; on
					// failure a dialog shows and the stored rows are listed. getConnectionList
					// below also runs on this path.
					SequrinetLoginModule SqrLoginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {

						@Override
						public void funcAfterLogin() {
							getSequrinetServerList();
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
							.create()
							.show();
							getConnectionList();

						}
					});
					SqrLoginModule.sequrinetLogin();
				}
				else if (code==400) {
					// The remaining codes only show a toast: 400, 500 and 501 each have their own
					// message and any other value uses the network-error text.
					Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				}
				else if (code==500) {
					Toast.makeText(activity,getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				}
				else if (code==501) {
					Toast.makeText(activity,getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				}		//code 별 처리	
			}catch(JSONException e) {
				e.printStackTrace();
			}
			// Runs after every code and after a JSONException, merging stored rows into serverList
			// and rebinding the adapter.
			getConnectionList();
		}
	};



	/**
	 * Used only on the login transition. It fills the shared ITX.serverList instead of the
	 * fragment's list, and then getSequrinetServerListFromDB copies it in. The progress dialog is
	 * dismissed at the end of getConnectionList, which that call reaches, as does any other code
	 * or an unreadable reply, with the stored rows alone.
	 */
	private Response.Listener<JSONObject> ReqServerDBListListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try{
				int code = response.getInt("code");
				// Same reply format as the refresh path, but built into a local list with a
				// DBAdapter instance fetched here, and published only through ITX.serverList.
				if(code == 200){
					DBAdapter mDBAdapter = DBAdapter.getInstance(activity);
					ArrayList<ServerInfo> serverlist = new ArrayList<ServerInfo>();

					DiskLruImageCache mDiskLrucache = DiskLruImageCache.getDiskLruImageCache(activity, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);

					serverlist.clear();
					JSONArray dataArray = response.getJSONArray("data");

					//check DB is updated with Sequrinet.
					mDBAdapter.open();				
					Cursor c = mDBAdapter.fetchAllConnectionInfo_for_sequri();
					//add Sequrinet idx stored in DB to arraylist

					ArrayList db_idx_list_for_sequri = new ArrayList();
					// Collects the stored camera indexes (column 5) so that new cameras can be
					// found below.
					while(c.moveToNext()){
						if(c.getCount() != -1)
							db_idx_list_for_sequri.add(c.getInt(5));
						else break;
					}
					c.close();

					//if db_idx_list doesn't contain sequrinet_camidx, add to db
					for (int idx = 0; idx < dataArray.length(); idx++) {		//idx : loop counter

						// One pass both adds missing cameras to the database and builds the entry;
						// the counter serves as list position and rowID source, so the entry at
						// position 2 gets rowID -2.
						String serverName 	= dataArray.getJSONObject(idx).getString("camName");
						String swver 		= dataArray.getJSONObject(idx).getString("contractNo");
						String mac  		= dataArray.getJSONObject(idx).getString("camMacAddress");
						int camidx 			= dataArray.getJSONObject(idx).getInt("camIdx");
						String url 			= dataArray.getJSONObject(idx).getString("url");
						int http 			= dataArray.getJSONObject(idx).getInt("httpPort");
						int rtsp 			= dataArray.getJSONObject(idx).getInt("rtspPort");
						boolean ssl 		= dataArray.getJSONObject(idx).getBoolean("https");
						String inputMode 	= dataArray.getJSONObject(idx).getString("advanced");
						if(inputMode == null) inputMode = "a";  

						Bitmap bmp = null;

						//if sequri's cam_idx doesn't equal to db sequrinet idx value, add db
						int j ;
						for(j=0; j<db_idx_list_for_sequri.size(); j++) {
							if(camidx == (int)db_idx_list_for_sequri.get(j) ) {
								break;	//if sequrinet id is found in db, then break;			
							}
						}//db_idx_list_for_sequri를 다 읽고 db에 추가하는 loop background
						// Same linear search as the refresh path: j equals the size only when
						// camidx is not stored, and only then a row is added.
						if(j == db_idx_list_for_sequri.size()) {
							//add sequri_id to db
							String userId = prefs.getString("SequriID", "");
							mDBAdapter.addConnection_for_sequri(mac, "", "", 0, camidx, serverName, userId);
						}

						//get bitmap image
						if(mDiskLrucache != null) bmp = mDiskLrucache.getBitmap("s" + camidx);
						serverlist.add(idx, new ServerInfo(-1*idx, serverName, bmp, true, mac, "", "", camidx, url, http, rtsp, 0, inputMode, swver, ssl));
					}//DVR에서 받아온 camera-list로 serverlist 를 새로 구성.

					//check sequrinet_idx in DB that is not in camlist sequrinet
					int i;
					Cursor mDBCursor = mDBAdapter.fetchAllConnectionInfo();
					//if dvrList doesn't contain DB list...Delete server
					String userId = prefs.getString("SequriID", "");
					while(mDBCursor.moveToNext()){
						// Same rule as the refresh path: rows with -1 in column 10 and other
						// users' rows are kept; any other row is kept only if some entry has its
						// mac and index.
						if(mDBCursor.getInt(10) == -1) continue;
						if(!mDBCursor.getString(9).equals(userId)) continue;
						for(i = 0; i < serverlist.size(); i++){							
							if(serverlist.get(i).mac.equals(mDBCursor.getString(8)) 
									&& 	(serverlist.get(i).idx == mDBCursor.getInt(10))) 
								break;
						}
						//delete DVR from db
						if(i == serverlist.size()){
							mDBAdapter.deleteConnection(mDBCursor.getLong(0));
						}
					}
					mDBCursor.close();

					//insert userid and pw to serverList array
					for(i = 0; i < serverlist.size(); i++){
						// Stored credentials overwrite the built values when a row for that index
						// exists.
						Cursor cu = mDBAdapter.fetchConnection_for_Sequri(1, serverlist.get(i).idx);
						if(cu.getCount() == 0) { cu.close(); continue; }
						serverlist.get(i).userId = cu.getString(2);
						serverlist.get(i).userPw = cu.getString(3); 
						serverlist.get(i).auto_login = cu.getInt(4); 
						cu.close();
					}
					mDBAdapter.close();

					// 여기서 ITX Server List에 연동된 리스트를 넣고 Preview 이미지 관련 설정
					ITX.serverList.clear();
					for(i=0; i<serverlist.size(); i++) {
						ITX.serverList.add(serverlist.get(i));
					}

					// Cleared once the login-time fetch succeeds.
					isFirst = false;
					// Copies ITX.serverList into serverList with fresh previews and ends in
					// getConnectionList, which closes the progress dialog.
					getSequrinetServerListFromDB();
				}else{
					// Any other code, 401 included, falls back to the stored rows without a new
					// login.
					getConnectionList();
				}

			}catch(JSONException e) {
				e.printStackTrace();
				getConnectionList();
			}
		}
	};

	/**
	 * A transport failure only closes the progress dialog; unlike the JSON failure path no reload
	 * from stored rows happens here.
	 */
	private Response.ErrorListener ReqServerDBListErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError response) {
			Log.e("ConnectionListFragment", "DB test error");
			if(progress.isShowing()) progress.dismiss();	
		}
	};


	/**
	 * Delete request failed in transport: toast only; deleteDVRServer has already removed the
	 * entry from ITX.serverList.
	 */
	private Response.ErrorListener delServerListErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError response) {
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	};

	private Response.Listener<JSONObject> delServerListListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				int code = response.getInt("code");
				// Code 200 removes the local rows for sequrinetCamIdx and rebuilds serverList from
				// ITX.serverList, which no longer holds that camera.
				if(200==code) {
					mDBAdapter.open();
					mDBAdapter.deleteConnection_SequrinetIdx(sequrinetCamIdx);
					mDBAdapter.close();
					serverList.clear();
					getSequrinetServerListFromDB();
					Toast.makeText(activity, "ServerList delete success", Toast.LENGTH_SHORT).show();
				}
				else if (code==401) {
					// On 401, after a new login deleteDVRServer runs again with the current
					// selectedId, which a later long-press may have changed.
					SequrinetLoginModule SqrLoginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {

						@Override
						public void funcAfterLogin() {
							deleteDVRServer(selectedId);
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
							.create()
							.show();
							getConnectionList();
						}
					});
					SqrLoginModule.sequrinetLogin();
				}
				else if (code==400) {
					// 400, 500, 501 and other codes only show a toast; no reload follows.
					Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				}
				else if (code==500) {
					Toast.makeText(activity,getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				}
				else if (code==501) {
					Toast.makeText(activity,getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				}		//code 별 처리	
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Joins the app cache directory and the given name: "thumbnails" yields a File named
	 * thumbnails inside getCacheDir(); nothing is created on disk.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath =  context.getCacheDir().getPath();
		return new File(cachePath + File.separator + uniqueName);
	}


	/**
	 * Runs after onCreateView, so rootView is set. A tap on the empty-list text opens the local
	 * add screen without a token and the remote add screen with one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView txt_empty = (TextView) rootView.findViewById(R.id.txt_server_empty);
		txt_empty.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Acts on ACTION_UP only and returns true for every event, so this view consumes
				// the whole gesture.
				if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
					if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")) {
						Intent intent = new Intent(getActivity(), AddConnectionActivity.class);
						startActivityForResult(intent, ADD_SERVER);
					} else {
						Intent intent = new Intent(getActivity(), AddConnectionForSequrinet.class);
						intent.putExtra("funcNum", ADD_SERVER_SEQURI);
						startActivityForResult(intent, ADD_SERVER_SEQURI);
					}
				}

				return true;
			}
		});
	}

	/**
	 * Inflates without a parent and fetches the DBAdapter singleton; onActivityCreated, onResume
	 * and the list methods need both fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.connection_list_fragment, null);
		mDBAdapter = DBAdapter.getInstance(getActivity());

		return rootView;
	}

	/**
	 * position indexes serverList directly, so the adapter must show serverList in its own order.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		selected_row_id = id;
		tryLoginOpenLive(position);
	}

	/**
	 * Caches the activity and builds the shared progress dialog; the mode flag is true only when
	 * the string resource reads exactly "enable".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		activity = getActivity();
		progress = new ProgressDialog(activity);
		// 연동 모드 받기 
		ITX.modeSequrinet = getString(R.string.enablesequrinet).equals("enable");

		Log.d("memory_curr","" + Runtime.getRuntime().totalMemory());
		Log.d("memory_limit2","" + Runtime.getRuntime().maxMemory());
	}

	/**
	 * Rebuilds the screen on each resume: push registration, request queue, then either the
	 * scanned-code path or a list reload chosen by login state plus wiring of every button. It
	 * runs after each return from a child screen, so listeners are set again each time.
	 */
	public void onResume() {
		// Any dialog fragment tagged "progress_dialog" left from an earlier run is dismissed and
		// removed before the list is rebuilt.
		Fragment f = getFragmentManager().findFragmentByTag("progress_dialog");
		if (f != null) {
			DialogFragment df = (DialogFragment) f;
			df.dismiss();
			getFragmentManager().beginTransaction().remove(f).commit();
		}

		super.onResume();

		connCtrl 		= ConnectController.getInstance(getActivity());
		ListView listView 	= getListView();

		registerForContextMenu(listView);

		// Returns false so the list still handles the touch; a press only hides the pop-up menu.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					LinearLayout menu_layout = (LinearLayout)rootView.findViewById(R.id.menu_layout);
					menu_layout.setVisibility(View.GONE);
				}
				return false;
			}
		});

		LinearLayout menu_layout = (LinearLayout)rootView.findViewById(R.id.menu_layout);
		menu_layout.setVisibility(View.GONE);


		// Preferences named "PrefName" hold the token, user id, push token and flags read
		// throughout the class.
		prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		edit = prefs.edit();		
		// The push token comes from "mobileToken", then from GCMRegistrar; only when both are
		// empty does a registration start with the sender id from resources.
		String regId = prefs.getString("mobileToken", "");
		if(regId.equals("")){
			regId = GCMRegistrar.getRegistrationId(activity);	
		}
		if(regId.equals("")){
			GCMRegistrar.register(activity, getString(R.string.senderID));
		}		

		// The request queue is created on the first resume and stopped in onDestroy. A failure is
		// only logged and leaves null.
		try{
			RequestManager.init(activity);
			if(requestQueue == null) requestQueue = MyVolley.newRequestQueue(activity, httpstack);
		}catch(Exception e1){
			e1.printStackTrace();
		}	

		String userId = prefs.getString("SequriID", "");

		//sequri qrcode scan process	
		String authToken = prefs.getString("X-AUTH-TOKEN", "none");
		// A launch carrying intent data while a user id is stored goes to serverAddByQRCode, and
		// the rest of this method, list load and button wiring, is skipped for this resume.
		Uri data = activity.getIntent().getData();
		if(data != null && !userId.equals("")){ //qrcode send data and already logined
			serverAddByQRCode(data);

		}else{
			// Logged in here means a non-empty stored user id; the token decides which list path
			// runs.
			boolean curLoginState = false;
			//Get current login state.
			if(!userId.equals("")){
				curLoginState = true;
			}

			//clear serverList that prepared for displaying 
			if(serverList != null) serverList.clear();

			LinearLayout btn_refresh = (LinearLayout) rootView.findViewById(R.id.layout_refreshlist);
			LinearLayout layout_for_width_replace = (LinearLayout) rootView.findViewById(R.id.layout_for_width_replace);

			// No token: database rows only, and the refresh control is hidden.
			if(authToken.equals("none")){
				getConnectionList();
				btn_refresh.setVisibility(View.GONE);
				layout_for_width_replace.setVisibility(View.GONE);
			}else{
				// Example: just after a login prevLoginState is false and the user id is "abc", so
				// the progress dialog shows and the full request runs; the next resume sees true
				// and true and only copies ITX.serverList. A token with an empty user id also
				// takes the copy path.
				if(prevLoginState == false && curLoginState == true){
					progress.show();
					adaptServerListToDBAdapter();
				}else{
					getSequrinetServerListFromDB();
				}
				btn_refresh.setVisibility(View.VISIBLE);
				layout_for_width_replace.setVisibility(View.INVISIBLE);
			}
			prevLoginState = curLoginState;

			//refresh handler
			btn_refresh.setOnTouchListener(new View.OnTouchListener(){
				// Refresh empties serverList and sends the list request; the reply handler refills
				// it.
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP){
						if(serverList != null){
							serverList.clear();
							getSequrinetServerList();
						}
					}
					return true;
				}
			});

			ImageButton img_addserver = (ImageButton) rootView.findViewById(R.id.addserver);		
			img_addserver.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")) {
							// Row count from the field cursor, which getScreenShots sets later in
							// this resume before any tap can arrive.
							if(mDBCursor.getCount() < DVR_MAX) {
								Intent intent = new Intent(getActivity(), AddConnectionActivity.class);
								startActivityForResult(intent, ADD_SERVER);
							}else{
								Toast.makeText(getActivity(), "DVR cannot be added more than " + DVR_MAX, Toast.LENGTH_SHORT).show();
							}
						}else{
							Intent intent = new Intent(getActivity(), AddConnectionForSequrinet.class);
							intent.putExtra("funcNum", ADD_SERVER_SEQURI);
							startActivityForResult(intent, ADD_SERVER_SEQURI);
						}
					}

					return true;
				}
			});


			// Must be set before getScreenShots below, which reads from this cache without a null
			// check.
			mDiskLrucache = DiskLruImageCache.getDiskLruImageCache(activity, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);


			// Hides the empty hints when an adapter from an earlier pass already has rows.
			if(listView.getCount() > 0) {
				TextView txt_empty = (TextView) rootView.findViewById(R.id.txt_server_empty);
				txt_empty.setVisibility(View.GONE);	
				LinearLayout txt_balloon = (LinearLayout)rootView.findViewById(R.id.txt_balloon);
				txt_balloon.setVisibility(View.GONE);
			}

			// Message and non-cancelable flag apply to later shows; the show at the login
			// transition above may come first.
			progress.setMessage("Please wait to Device Info...");
			progress.setCancelable(false);

			LinearLayout tabbtn_sequri = (LinearLayout) rootView.findViewById(R.id.tabbtn_sequri);
			if(!ITX.modeSequrinet) tabbtn_sequri.setVisibility(View.GONE);


			TextView txt_loginmsg_serverlist = (TextView) rootView.findViewById(R.id.txt_loginmsg_serverlist);
			txt_loginmsg_serverlist.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						TextView txt_login = (TextView) rootView.findViewById(R.id.txt_loginmsg_serverlist);
						// The tag is set near the end of this method: "login" means a user id is
						// stored and opens settings, "logout" opens the login screen.
						if(txt_login.getTag().equals("login")){
							Intent intent = new Intent(activity, SequrinetSettingActivity.class);
							startActivityForResult(intent, OPEN_LOGIN_SEQURI);
						}else if(txt_login.getTag().equals("logout")){
							Intent intent = new Intent(activity, SequrinetLoginActivity.class);
							startActivityForResult(intent, OPEN_LOGIN_SEQURI);
						}
					}
					return true;
				}
			});


			TextView txt_need_login = (TextView) rootView.findViewById(R.id.txt_need_login);
			txt_need_login.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent(activity, SequrinetLoginActivity.class);
						startActivityForResult(intent, OPEN_LOGIN_SEQURI);
					}
					return true;
				}
			});

			// The map button lives in the activity window, not rootView; its listener returns
			// false so the long-press for its context menu can still reach the view.
			final ImageButton btnMap = (ImageButton) activity.getWindow().findViewById(R.id.btnMap);
			btnMap.setVisibility(View.VISIBLE);
			registerForContextMenu(btnMap);

			btnMap.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						LinearLayout menu_layout = (LinearLayout)rootView.findViewById(R.id.menu_layout);
						if(menu_layout.getVisibility() == View.VISIBLE) 	menu_layout.setVisibility(View.GONE);
						else												menu_layout.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});

			LinearLayout btn_setup_config = (LinearLayout) rootView.findViewById(R.id.btn_setup_config);
			btn_setup_config.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
						Intent intent = new Intent(activity, GaldeVoSetupActivity.class);
						startActivityForResult(intent, EDIT_SERVER_SEQURI);
					}					
					return true;
				}
			});

			LinearLayout btn_setup_sequrinet = (LinearLayout) rootView.findViewById(R.id.btn_setup_sequrinet);
			if(!ITX.modeSequrinet) btn_setup_sequrinet.setVisibility(View.GONE);
			btn_setup_sequrinet.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
						Intent intent 			= new Intent(activity, SequrinetSettingActivity.class);
						startActivityForResult(intent, OPEN_LOGIN_SEQURI);
					}
					return true;
				}
			});

			LinearLayout btn_notificationcenter = (LinearLayout) rootView.findViewById(R.id.btn_notificationcenter);
			// Shown only with the mode flag on and a token stored; the click handler checks the
			// token again at tap time.
			if(!ITX.modeSequrinet || authToken.equals("none")) {
				btn_notificationcenter.setVisibility(View.GONE);
			} else {
				btn_notificationcenter.setVisibility(View.VISIBLE);	
			}

			btn_notificationcenter.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
						if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")) {
							Toast.makeText(activity, getString(R.string.need_to_login_ipex), Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(activity, SequrinetPushNotificationCenterActivity.class);
							startActivityForResult(intent, NOTIFICATION_CENTER);
						}
					}					
					return true;
				}
			});


			// Fills previews for entries with a stored row id before the login text is set.
			getScreenShots();
			TextView txt_login = (TextView) rootView.findViewById(R.id.txt_loginmsg_serverlist);
			if(userId.equals("")) {
				txt_login.setText(getString(R.string.serverlistloginmsg));
				txt_login.setTag("logout");
			} else {
				txt_login.setText(getString(R.string.loginedmsg) + userId);
				txt_login.setTag("login");
			}

			// Offered only without a token and with the mode on; showSequrinetInfoDialog also
			// honours the "showSequriCover" preference.
			if(sequrinetCover && authToken.equals("none") && ITX.modeSequrinet) {
				showSequrinetInfoDialog();
				sequrinetCover = false;
			}	
		}
	}

	/**
	 * With a token, serverList becomes a new list holding the same ServerInfo objects as
	 * ITX.serverList, their previews reloaded from the cache under "s" plus index, and
	 * getConnectionList then merges database rows and rebinds. A missing token defaults to ""
	 * here, not "none" as elsewhere. Without a token only the need-login hint changes.
	 */
	private void getSequrinetServerListFromDB(){
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		String userId = prefs.getString("SequriID", "");

		if(!authToken.equals("")){
			// A new list, so the adapter bound before keeps the old list until getConnectionList
			// binds a new adapter.
			serverList = new ArrayList();

			DiskLruImageCache mDiskLrucache = DiskLruImageCache.getDiskLruImageCache(activity, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);

			for(int i=0; i<ITX.serverList.size(); i++){
				serverList.add(ITX.serverList.get(i));
				if(mDiskLrucache != null){
					Bitmap bmp = mDiskLrucache.getBitmap("s" + serverList.get(i).idx);
					serverList.get(i).preview = bmp;
					ITX.serverList.get(i).preview = bmp;
				}
			}

			getConnectionList();

			TextView txt_need_login = (TextView) rootView.findViewById(R.id.txt_need_login);
			txt_need_login.setVisibility(View.GONE);

			ImageButton img_addserver = (ImageButton) rootView.findViewById(R.id.addserver);
			img_addserver.setVisibility(View.VISIBLE);
		}
		else {
			TextView txt_need_login = (TextView) rootView.findViewById(R.id.txt_need_login);
			txt_need_login.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Sends POST /service/ucg/infos/user with {"userId": id} and the token in X-AUTH-TOKEN;
	 * ReqServerListListener handles the reply. The progress dialog shows after queueing; if
	 * queueing throws, the catch logs it and the dialog stays hidden.
	 */
	private void getSequrinetServerList(){
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		String userId = prefs.getString("SequriID", "");

		if(!authToken.equals("")){

			try{
				JSONObject jParam = new JSONObject();
				jParam.put("userId", userId);

				IpexApiRequest request = new IpexApiRequest(Request.Method.POST,
						"/service/ucg/infos/user",
						jParam,
						ReqServerListListener, 
						ReqServerListErrorListener);

				// The request's header map is edited and set back; an AuthFailureError is only
				// logged and the request is queued without the token header.
				try {
					Map<String, String> map = request.getHeaders();
					map.put("X-AUTH-TOKEN", authToken);
					request.setHeaders(map);
				} catch (AuthFailureError e) {
					e.printStackTrace();
				}

				requestQueue.add(request);			
				progress.show();
			}catch(Exception e){
				e.printStackTrace();
			}

			TextView txt_need_login = (TextView) rootView.findViewById(R.id.txt_need_login);
			txt_need_login.setVisibility(View.GONE);

			ImageButton img_addserver = (ImageButton) rootView.findViewById(R.id.addserver);
			img_addserver.setVisibility(View.VISIBLE);
		}
		else {
			TextView txt_need_login = (TextView) rootView.findViewById(R.id.txt_need_login);
			txt_need_login.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Uses its own prefs instead of the fragment field, and the fragment's request queue. The
	 * reply goes to ReqServerDBListListener.
	 */
	public void adaptServerListToDBAdapter(){

		SharedPreferences prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		String userId = prefs.getString("SequriID", "");

		try{
			// Without a token no request is sent.
			if(!authToken.equals("")){
				JSONObject jParam = new JSONObject();
				jParam.put("userId",userId);

				// Same endpoint and body as getSequrinetServerList, but replies go to the
				// login-time listeners and no progress is shown here; onResume shows it before
				// calling.
				IpexApiRequest request = new IpexApiRequest(Request.Method.POST, 
						"/service/ucg/infos/user",
						jParam,
						ReqServerDBListListener,
						ReqServerDBListErrorListener);

				try {
					Map<String, String> map = request.getHeaders();
					map.put("X-AUTH-TOKEN", authToken);
					request.setHeaders(map);

				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
				requestQueue.add(request);							

			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Stops the queue created lazily in onResume, so no further requests are dispatched once the
	 * fragment is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		if(this.prg != null) this.prg.dismiss();
		if(requestQueue != null) requestQueue.stop();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Closes the field cursor with the view; cursors opened inside methods are closed where they
	 * are opened.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mDBCursor != null) mDBCursor.close();
	}


	/**
	 * Merges all database rows into serverList, binds a new adapter, updates the empty hints and
	 * closes the progress dialog. Entries already in the list take precedence: their values are
	 * written back to any row sharing their camera index.
	 */
	private void getConnectionList() {
		mDBAdapter.open();
		if (mDBCursor != null) mDBCursor.close();
		mDBCursor = mDBAdapter.fetchAllConnectionInfo();
		String[] from = new String[] { "dvr_server_name" };
		int[] to = new int[] { R.id.item };

		if(serverList == null) serverList = new ArrayList();	

		Bitmap bmp = null;

		String userId = prefs.getString("SequriID", "");

		// length is fixed before the loop, so rows appended in this pass are compared only with
		// entries present on entry, never with each other.
		int length = serverList.size();		

		while(mDBCursor.moveToNext()) {

			boolean addserver = true;

			for(int i=0; i<length; i++) {

				// A row whose column 10 equals an entry's idx is compared on seven fields (mac,
				// name, host, both ports, user id and password), and on any difference the entry's
				// values are written to the database.
				if(mDBCursor.getInt(10) == serverList.get(i).idx){
					boolean diffVal = false;					
					if(!mDBCursor.getString(8).equals(serverList.get(i).mac))	diffVal = true;//mac					
					if(!mDBCursor.getString(1).equals(serverList.get(i).servername)) diffVal = true;//servername					
					if(!mDBCursor.getString(2).equals(serverList.get(i).host)) diffVal = true;//host					
					if(mDBCursor.getInt(3) != serverList.get(i).httpport) diffVal = true;//httpport					
					if(mDBCursor.getInt(4) != serverList.get(i).rtspport) diffVal = true;//rtspport					
					if(!mDBCursor.getString(5).equals(serverList.get(i).userId)) diffVal = true;//userId					
					if(!mDBCursor.getString(6).equals(serverList.get(i).userPw)) diffVal = true;//userpw					

					if(diffVal){//update DB value
						mDBAdapter.updateConnection_SequrinetIdx(serverList.get(i).servername, serverList.get(i).host, serverList.get(i).httpport, serverList.get(i).rtspport, serverList.get(i).userId, serverList.get(i).userPw, serverList.get(i).auto_login, serverList.get(i).mac, userId, serverList.get(i).idx);
					}					
				}

				// The same stored user id and the same mac as any entry means the row is already
				// listed. Example: entry mac M, row mac M with user "abc" while "abc" is stored,
				// so the row is not added.
				if(userId.equals(mDBCursor.getString(9)) && serverList.get(i).mac.equals(mDBCursor.getString(8))){
					//same user and same mac: already in the list
					addserver = false;
				}
			}
			if(addserver){
				// The flag is set when column 9 is not null and a user id is stored; flagged rows
				// go before the first unflagged entry, so [A flagged, B not] plus flagged C gives
				// [A, C, B], and with no unflagged entry they are appended.
				boolean sequrinetLogo = false;

				String sequrinetId = prefs.getString("SequriID", "");
				if(mDBCursor.getString(9) != null && !sequrinetId.equals(""))
					sequrinetLogo = true;

				// Row-built entries carry no preview, input mode "m", an empty swver and https
				// off; previews come from getScreenShots.
				ServerInfo info = new ServerInfo(mDBCursor.getLong(0), mDBCursor.getString(1),bmp, sequrinetLogo, mDBCursor.getString(8), mDBCursor.getString(5), mDBCursor.getString(6), mDBCursor.getInt(10), mDBCursor.getString(2), mDBCursor.getInt(3), mDBCursor.getInt(4), mDBCursor.getInt(7), "m", "", false);
				if(sequrinetLogo){
					//find first location that meet serverlist.get(i).sequrinetLogo == false
					int index = -1;
					for(int i=0; i<serverList.size(); i++){
						if(serverList.get(i).sequryLogo == false)
							if(index == -1)
								index = i;

					}
					if(index != -1)
						serverList.add(index, info);
					else
						serverList.add(info);	
				}else{
					serverList.add(info);
				}
			}
		}

		// A new adapter each call, so earlier adapters and their list references are dropped.
		serveradapter = new ServerListAdapter(getActivity(), serverList);
		setListAdapter(serveradapter);


		TextView txt_empty = (TextView) rootView.findViewById(R.id.txt_server_empty);
		LinearLayout txt_balloon = (LinearLayout)rootView.findViewById(R.id.txt_balloon);
		if(serverList.size() == 0) {
			txt_empty.setVisibility(View.VISIBLE);
			txt_balloon.setVisibility(View.VISIBLE);
		} else {
			txt_empty.setVisibility(View.GONE);
			txt_balloon.setVisibility(View.GONE);
		}

		TextView txt_need_login = (TextView) rootView.findViewById(R.id.txt_need_login);
		txt_need_login.setVisibility(View.GONE);

		mDBAdapter.close();

		// On the login-time path this is where the progress dialog shown in onResume closes.
		if(progress.isShowing()) progress.dismiss();

	}


	/**
	 * For each database row, looks up the cache under the row id as text (row 12 gives "12") and
	 * sets that preview on entries with the same rowID, then creates or notifies the adapter after
	 * each hit. mDiskLrucache must be set first, as onResume does.
	 */
	public void getScreenShots(){

		mDBAdapter.open();
		if (mDBCursor != null) mDBCursor.close();
		mDBCursor = mDBAdapter.fetchAllConnectionInfo();	

		while(mDBCursor.moveToNext()) {
			long rowID = mDBCursor.getLong(0);
			Bitmap bmp =  mDiskLrucache.getBitmap(Long.toString(rowID));

			if(bmp!=null && serverList!=null) {
				for(int i=0; i<serverList.size(); i++) {
					ServerInfo info = serverList.get(i);
					if(info.rowID==rowID) {
						info.preview = bmp;
					}					
				}
				if(serveradapter == null) {
					serveradapter = new ServerListAdapter(getActivity(), serverList);
					setListAdapter(serveradapter);
				} else {
					serveradapter.notifyDataSetChanged();
				}
			}
		}

		mDBAdapter.close();
	}

	/**
	 * Adds item ids 0 (add, with its intent), 1 (delete all) and 3 (settings, with its intent);
	 * onOptionsItemSelected switches on these ids.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, 0, 0, R.string.menu_conn_add).setIntent(
				new Intent(getActivity(), AddConnectionActivity.class));		

		menu.add(0, 1, 0, R.string.menu_conn_delall);
		menu.add(0, 3, 0, R.string.menu_conn_pref).setIntent(new Intent(getActivity(), GaldeVoSetupActivity.class));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		DialogFragment dialogFrag;
		switch(item.getItemId()) {
		case 0:
			// Same DVR_MAX check as the add button, on the field cursor's row count.
			if(mDBCursor.getCount() < DVR_MAX) {
				startActivityForResult(item.getIntent(), ADD_SERVER);	
			}else{
				Toast.makeText(getActivity(), "DVR cannot be added more than " + DVR_MAX, Toast.LENGTH_SHORT).show();

			}

			break;


		case 1:
			// delete-all confirmation dialog
			dialogFrag = ConnectListDialogFragment.newInstance(3);
			// Request code 3 routes the dialog's result to deleteAllServer in onActivityResult.
			dialogFrag.setTargetFragment(this, 3);
			dialogFrag.show(getFragmentManager(), "dialogAllT");
			break;

		case 3:
			startActivity(item.getIntent());	
			break;

		case 4:
			startActivityForResult(item.getIntent(), OPEN_LOGIN_SEQURI);
			break;
		}

		// Returns true for every id, so the item counts as handled.
		return true;

	}

	/**
	 * selectedId is captured when the menu opens because the edit and delete paths need it after
	 * the menu closes; the cast expects the list's AdapterContextMenuInfo.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		menu.setHeaderIcon(R.drawable.network_server_database);
		MenuInflater inflater = getActivity().getMenuInflater();

		inflater.inflate(R.menu.connection_list_ctx, menu);
		selectedId = info.id;

	}

	/**
	 * Copies the fields of the entry at position into a new Connection, including its contract
	 * number from swver, hands mHandler to LoginModule and posts OPEN_LIVE, so tryConnect runs in
	 * a later pass of the message loop. ITX.isFirst is set before the post.
	 */
	private void tryLoginOpenLive(int position) {

		DBAdapter mDBAdapter = DBAdapter.getInstance(activity);


		String mac 			= serverList.get(position).mac;
		int idx 			= serverList.get(position).idx;
		String serverName 	= serverList.get(position).servername;
		String host 		= serverList.get(position).host;
		int httpport 		= serverList.get(position).httpport;
		int rtspport 		= serverList.get(position).rtspport;
		String userId 		= serverList.get(position).userId;
		String userPw 		= serverList.get(position).userPw;
		int auto_login 		= serverList.get(position).auto_login;		
		String inputMode 	= serverList.get(position).inputMode;
		long rowId 			= serverList.get(position).rowID;

		String sequrinetId 	= prefs.getString("SequriID", "");
		boolean isSequrinet = serverList.get(position).sequryLogo;
		String contractNo   = serverList.get(position).swver;

		conn = new Connection(rowId, serverName, host, httpport,
				rtspport, userId, userPw, auto_login, isSequrinet, mac, idx, inputMode, serverList.get(position).https);

		conn.setContractNo(contractNo);

		if(conn != null) 
			LoginModule.getInstance().setActivity_before_doConnect(getActivity(), mHandler);


		// Closes any progress dialog still open before the connect starts.
		progress.dismiss();
		if(conn != null) {
			ITX.isFirst = true;
			mHandler.sendEmptyMessage(OPEN_LIVE);

		} else {
			Message msg = Message.obtain();
			msg.what = SHOW_TOAST;
			msg.obj = activity.getString(R.string.msg_connect_fail);
			mHandler.sendMessage(msg);
		}	
	}

	/**
	 * Connect uses the menu position; edit and delete use selectedId.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int position = info.position;

		if (item.getItemId() == R.id.m_connect) {
			selected_row_id = selectedId;
			tryLoginOpenLive(position);
		} else if (item.getItemId() == R.id.m_edit) {
			String authToken = prefs.getString("X-AUTH-TOKEN", "none");
			// Entries without the flag open EditConnection with their row id; flagged ones open
			// the remote edit screen filled from serverList.
			if(!serverList.get(position).sequryLogo){
				intent.setClass(getActivity(), EditConnection.class);
				intent.putExtra("_id", selectedId);
				startActivityForResult(intent, 1);
			} else {
				// serverList is rebuilt from ITX.serverList first, so the lookup below goes by
				// rowID, not by position.
				getSequrinetServerListFromDB();

				// Defaults apply when no entry has that rowID: index 0, RTSP port 554, HTTP port
				// 80, null strings, auto-login 0 and input mode "a". With several matches the last
				// one wins.
				int idx = 0;
				String url = null;
				int rtspPort = 554;
				int httpPort = 80;
				String servername = null;
				String userId = null;
				String userPw = null;
				String mac = null;
				int autologin = 0;
				String inputMode = "a";
				for(int i=0; i<serverList.size(); i++){

					if(serverList.get(i).rowID == selectedId){
						idx 		= serverList.get(i).idx;
						url 		= serverList.get(i).host;
						rtspPort	= serverList.get(i).rtspport;
						httpPort 	= serverList.get(i).httpport;
						servername 	= serverList.get(i).servername;
						userId 		= serverList.get(i).userId;
						userPw 		= serverList.get(i).userPw;
						mac 		= serverList.get(i).mac;
						autologin 	= serverList.get(i).auto_login;
						inputMode   = serverList.get(i).inputMode;
					}
				}
				Intent intent = new Intent(activity, AddConnectionForSequrinet.class);
				intent.putExtra("funcNum", EDIT_SERVER_SEQURI);
				intent.putExtra("idx", idx);
				intent.putExtra("url", url);
				intent.putExtra("rtspport", rtspPort);
				intent.putExtra("httpport", httpPort);
				intent.putExtra("serverName", servername);
				intent.putExtra("userId", userId);
				intent.putExtra("userPw", userPw);
				intent.putExtra("mac", mac);
				intent.putExtra("autologin", autologin);
				intent.putExtra("inputmode", inputMode);
				startActivityForResult(intent, EDIT_SERVER_SEQURI);

			}

		} else if (item.getItemId() == R.id.m_delete) {
			deleteDVRServer(selectedId);
		}
		return true;
	}


	/**
	 * open rtsp live connection.
	 */
	private void openLive() {
		// Registers again right before tryConnect so its result messages reach mHandler.
		LoginModule.getInstance().setActivity_before_doConnect(getActivity(), mHandler);
		LoginModule.getInstance().tryConnect(conn);
	}

	/**
	 * Bound to the looper of the thread that creates the fragment; it receives the OPEN_LIVE and
	 * SHOW_TOAST posts from this class and the messages LoginModule sends once it holds this
	 * handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case OPEN_LIVE:
				openLive();
				break;
			case SHOW_TOAST:
				String text = (String)msg.obj;
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				break;
			case MODIFY_DB_BY_P2P_GET_SYSTEMINFO:
				conn = (Connection) msg.obj;
				editDVRinfo(conn);
				break;
			case LoginModule.CONNECT_SUCCESS:
			{
				// login succeeded: open live view
				Connection targetConn = new Connection((Connection) msg.obj);
				// The connection is copied before it goes into the intent, along with the cache
				// directory path under "ctxPath".
				Intent intent = new Intent(getActivity(),
						LiveViewActivity.class);
				intent.putExtra("ctxPath",
						activity.getCacheDir().getPath());
				intent.putExtra("conn", targetConn);
				startActivity(intent);
				break;
			}
			case LoginModule.CONNECT_FAIL:
				// login failed: offer a retry
				logger.debug("RESULT CANCELED");
				// Stores the failed connection in conn and sets auto-login to 1 before the dialog
				// opens; the dialog receives its id and password.
				conn = (Connection) msg.obj;
				conn.setAutoLogin(1);
				final LoginFailConfirmDialog LoginFailConfirm = new LoginFailConfirmDialog(activity, activity.getString(R.string.failtologintitle), activity.getString(R.string.failtologinmsg), conn.getUserId(), conn.getUserPw(),
						new LoginFailConfirmDialog.RetryLogin() {

					@Override
					public void retryLogin() {
						// Retry reads conn at tap time; a null or empty id or password shows a
						// toast and no connect runs, otherwise doConnect is called directly rather
						// than tryConnect.
						if(conn.getUserId() == null || conn.getUserPw() == null || conn.getUserId().equals("") || conn.getUserPw().equals("")){
							Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
						}else{
							LoginModule.getInstance().doConnect(conn);
						}
					}
					public void failLogin() {
					}
				});
				LoginFailConfirm.show();
				break;

			default:
				break;
			}
		}
	};


	/**
	 * Request codes 2 and 3 come from the delete dialogs; the local edit (1), the local add and
	 * the scanned-code add have no case. After the switch the list reloads: without a token
	 * serverList is cleared and database rows are read, with one ITX.serverList is copied.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final String authToken = prefs.getString("X-AUTH-TOKEN", "none"); //token
		switch(requestCode) {
		case 2:
			deleteServer(selectedId);
			break;
		case 3:
			deleteAllServer();
			break;
		case OPEN_LOGIN_SEQURI:

			//clear serverList that prepared for displaying 
			if(serverList != null) serverList.clear();
			break;

		case ADD_SERVER_SEQURI:

			//clear serverList that prepared for displaying 
			if(serverList != null) serverList.clear();
			break;

		case EDIT_SERVER_SEQURI:

			//clear serverList that prepared for displaying 
			if(serverList != null) serverList.clear();
			break;
		}

		// LOGIN_SUCCESS from any screen makes the following onResume start a full fetch.
		if(resultCode == LOGIN_SUCCESS) prevLoginState = false;

		if(authToken.equals("none")) {
			serverList.clear();
			getConnectionList();
		} 
		else {
			getSequrinetServerListFromDB();
		}
	}
	/**
	 * Type 2 confirms a single delete of selectedId; without a token the database list reloads,
	 * with one a fresh server list is requested. Other types are ignored here.
	 */
	@Override
	public void onDialogListSelection(int dialogT) {
		switch(dialogT) {
		case 2:
			// single delete confirmed
			mDBAdapter.open();
			mDBAdapter.deleteConnection(selectedId);			
			mDBAdapter.close();

			if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")) getConnectionList();
			else {
				//sequrinet.
				getSequrinetServerList();
			}
			break;
		}
	}


	/**
	 * Only removes the database row; onActivityResult reloads the list afterwards.
	 */
	private void deleteServer(long selectedId){
		mDBAdapter.open();
		mDBAdapter.deleteConnection(selectedId);
		mDBAdapter.close();

		prefs.getString("X-AUTH-TOKEN", "none"); //token
	}

	/**
	 * Removes all stored rows, then reloads from the database or requests the server list,
	 * depending on the token.
	 */
	private void deleteAllServer(){
		mDBAdapter.open();
		mDBAdapter.deleteAllConnection();
		mDBAdapter.close();

		String authToken = prefs.getString("X-AUTH-TOKEN", "none"); //token
		if(authToken.equals("none")) getConnectionList();
		else	getSequrinetServerList();

	}


	private void insertTestServer() {
		mDBAdapter.open();
		mDBAdapter.insertTestData();
		mDBAdapter.close();

	}


	private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};

	/**
	 * A missing or unreadable code leaves 0, which matches no branch; 200 needs no action because
	 * editDVRinfo has already written the database.
	 */
	private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			int code = 0;
			try{
				code = response.getInt("code");
			}catch(Exception e){}
			if(200==code) {

			}
			else if (code==401) {
				// On 401 a new login runs and editDVRinfo is repeated with whatever conn holds by
				// then; a failed login only shows the dialog.
				SequrinetLoginModule SqrLoginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {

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
						.create()
						.show();
					}
				});
				SqrLoginModule.sequrinetLogin();
			}
		} 
	};


	/**
	 * Sends PUT /service/ucg/info with the connection's name, mac, url, camera index and ports,
	 * plus camInfoIdx 1 and the token header, then writes the same values to the database at once
	 * without waiting for the reply.
	 */
	private void editDVRinfo(Connection connection){
		SharedPreferences prefs = activity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		String authToken = prefs.getString("X-AUTH-TOKEN", "");

		JSONObject jParam = new JSONObject();
		try {
			jParam.put("camName", connection.getDvrServerName());
			jParam.put("camMacAddress", connection.getMac());
			jParam.put("camInfoIdx", 1);
			jParam.put("url", connection.getHost());
			jParam.put("camIdx", connection.getSequrinetCamIdx());
			jParam.put("httpPort", connection.getHttpPort());
			jParam.put("rtspPort", connection.getRtspPort());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		IpexApiRequest request = new IpexApiRequest(Request.Method.PUT, 
				"/service/ucg/info",
				jParam,
				update_deviceListener,
				update_deviceErrorListener);

		try {
			Map<String, String> map = request.getHeaders();
			map.put("X-AUTH-TOKEN", authToken);
			request.setHeaders(map);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		requestQueue.add(request);

		String sequriId 	= prefs.getString("SequriID", "");
		mDBAdapter.open();

		mDBAdapter.updateConnection_SequrinetIdx(connection.getDvrServerName(), connection.getHost(), connection.getHttpPort(), connection.getRtspPort(), connection.getUserId(), connection.getUserPw(), connection.getAutoLogin(), connection.getMac(), sequriId, connection.getSequrinetCamIdx());
		mDBAdapter.close();		
	}

	private void showSequrinetInfoDialog(){
		// The cover dialog shows unless "showSequriCover" has been stored as false.
		if(prefs.getBoolean("showSequriCover", true) == true){
			SequrinetCoverDialog dialog = new SequrinetCoverDialog(activity);
			dialog.show();
		}		
	}


	/**
	 * Finds the entry with selectedId. A flagged entry with a token stored is removed from
	 * ITX.serverList by camera index and deleted remotely; any other entry goes through the
	 * confirmation dialog with type 2 and request code 2.
	 */
	private void deleteDVRServer(long selectedId) {
		String authToken = prefs.getString("X-AUTH-TOKEN", "none"); //token		
		int j;
		for(j=0; j<serverList.size(); j++)			
			if(serverList.get(j).rowID == selectedId) 	break;			
		//Sequri 연동 장치 삭제
		if(serverList.get(j).sequryLogo && !authToken.equals("none")) {


			for(int i=0; i<serverList.size(); i++){
				if(serverList.get(i).rowID == selectedId){
					sequrinetCamIdx = serverList.get(i).idx;
					//find that server in ITX Serverlist 

					for(j = 0; j < ITX.serverList.size(); j++){
						if(sequrinetCamIdx == ITX.serverList.get(j).idx){
							ITX.serverList.remove(j);
						}
					}
				}
			}

			// Example: camera index 42 gives DELETE /service/ucg/info/42 with an empty JSON body
			// and the token header; delServerListListener handles the reply.
			JSONObject jParam = new JSONObject();
			IpexApiRequest request = new IpexApiRequest(Request.Method.DELETE,
					"/service/ucg/info/" + sequrinetCamIdx,
					jParam,
					delServerListListener,
					delServerListErrorListener);
			try {		
				Map<String, String> map = request.getHeaders();
				map.put("X-AUTH-TOKEN", authToken);
				request.setHeaders(map);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}

			requestQueue.add(request);		
		} else {
			// local server: ask for confirmation first
			DialogFragment dialogFrag = ConnectListDialogFragment.newInstance(2);
			dialogFrag.setTargetFragment(this, 2);
			dialogFrag.show(getFragmentManager(), "dialogT");
		}
	}

	/**
	 * Logs in first; on success opens the remote add screen with the scanned "id", "ddns", "p1"
	 * and "p2" query values as mac, url, HTTP and RTSP port, passed as strings, and clears the
	 * activity's intent data so the next onResume does not take the scanned-code path again. On
	 * failure the stored rows are listed.
	 */
	private void serverAddByQRCode(Uri data){
		qrcodeInfo = data;

		SequrinetLoginModule SqrLoginModule = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {

			@Override
			public void funcAfterLogin() {
				Intent intent = new Intent(activity, AddConnectionForSequrinet.class);
				intent.putExtra("funcNum", ADD_SERVER_BY_QRCODE);
				intent.putExtra("mac", qrcodeInfo.getQueryParameter("id"));
				intent.putExtra("url", qrcodeInfo.getQueryParameter("ddns"));
				intent.putExtra("httpport", qrcodeInfo.getQueryParameter("p1"));
				intent.putExtra("rtspport", qrcodeInfo.getQueryParameter("p2"));

				//clear intent
				activity.getIntent().setData(null);							
				startActivityForResult(intent, ADD_SERVER_BY_QRCODE);
			}
			@Override
			public void failToLogin() {
				getConnectionList();

			}
		});
		SqrLoginModule.sequrinetLogin();
	}


}
