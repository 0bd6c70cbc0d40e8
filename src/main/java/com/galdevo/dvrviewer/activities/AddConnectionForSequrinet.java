/*
 * Collects a camera's name, MAC, address, ports and login from a form, registers or updates the
 * camera on a remote service through Volley, and on success stores it in the local database and
 * the shared ITX.serverList before closing. In MAC mode the save button goes straight to editCam.
 * In DDNS mode tryRenewMacAddress first queries the device, and its success listener writes the
 * returned MAC into the form and then calls editCam. editCam sends a create or a PUT update
 * depending on funcNum, and the matching listener turns the reply code into database writes, a
 * re-login that reruns editCam, or an error toast. Form values are copied into fields when a
 * request is sent, and the listeners read those fields later. onResume wires every listener and,
 * in edit and QR modes, refills the form from the launch intent, which is why a QR scan writes its
 * results back into that intent.
 */
package com.galdevo.dvrviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.dallaria.httpapi.MyVolley;
import com.dallaria.httpapi.proc.IpexApiRequest;
import com.dallaria.httpapi.proc.NfApiStringRequest;
import com.dallaria.httpapi.proc.NfApiSystemInfoRequest;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.util.CheckPermissionDialog;
import com.galdevo.dvrviewer.activities.util.SequrinetLoginModule;
import com.galdevo.dvrviewer.activities.util.ServerInfo;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that registers a camera with the Sequrinet service or edits an existing one, then mirrors
 * the result into the local database and ITX.serverList. The "funcNum" extra picks the mode: 103
 * adds, 104 edits with the fields prefilled from extras, and 108 adds with MAC, address and ports
 * taken from extras. Two input modes exist: MAC mode sends the typed MAC address, and DDNS mode first
 * asks the device at the given address for its MAC.
 */
public class AddConnectionForSequrinet extends Activity {
	/**
	 * MAC sent to the service and written to the database; editCam reloads it from the form on
	 * each save, and the edit or QR extras and a QR scan also set it.
	 */
	private String mac;
	/**
	 * Obtained in onResume; the listeners open and close it around each group of writes.
	 */
	private DBAdapter mDBAdapter = null;
	/**
	 * Login used both for the device lookup in DDNS mode and for the stored connection; refreshed
	 * from the form by editCam and tryRenewMacAddress.
	 */
	private String userId;
	private String userPw;
	
	private String serverName;
	private String url;
	/**
	 * onCreate checks insertMAC and the touch handlers keep the pair exclusive; the save button
	 * reads insertDDNS to decide whether a MAC lookup comes before editCam.
	 */
	private ToggleButton insertMAC;
	private ToggleButton insertDDNS;
	/**
	 * 1 when the auto-login box is checked, otherwise 0; set in editCam and set again in the
	 * update listener before the database write.
	 */
	private int autologin;
	/**
	 * Last validated ports. When a port field is empty, editCam leaves the previous value in
	 * place, so a first save with an empty field sends 0.
	 */
	private int httpPort;
	private int rtspPort;
	
	/**
	 * Launch intent kept so the update listener can read the original "idx" and so a QR scan can
	 * write its values back before onResume reads them again.
	 */
	private Intent intent;
	private Activity activity;
	/**
	 * Shared busy dialog: shown once a request is queued and dismissed by the response listeners,
	 * including before the https retry of the lookup.
	 */
	ProgressDialog pgd;
	/**
	 * Queue for the service requests built in editCam; the device lookup in tryRenewMacAddress
	 * uses RequestManager's queue instead.
	 */
	protected RequestQueue requestQueue;
	
	/**
	 * Mode from the launch intent's "funcNum" extra, 103 when the extra is absent.
	 */
	private int funcNum = 103;
	/**
	 * Camera index on the service: taken from the "idx" extra when editing, sent in the PUT body,
	 * and overwritten from the reply's data.camIdx on success.
	 */
	private int camIdx;
	private final int ADD_SERVER_SEQURI = 103;
	private final int EDIT_SERVER_SEQURI = 104;
	private final int ADD_SERVER_BY_QRCODE = 108;
	private final int CAMERA_PERMISSION = 1000;
	/**
	 * Scheme for the device lookup. The save button resets it to ITX.DEFAULT_SSL; when a lookup
	 * made with that scheme fails, setMacErrorListener switches it to "https" and retries.
	 */
	private String ssl = ITX.DEFAULT_SSL;
	/**
	 * HTTP stack handed to MyVolley when the screen's queue is created.
	 */
	private HttpStack httpstack = new NfOkHttpStack();
	
	/**
	 * Only inflates the layout with the custom title and selects MAC mode. All listeners and
	 * intent handling are in onResume, so they are set up again each time the screen comes back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, or the window rejects the feature;
		// setFeatureInt then installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.add_connection_to_sequrinet);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        activity = this;
        insertMAC = (ToggleButton) findViewById(R.id.MAC);
        insertDDNS = (ToggleButton) findViewById(R.id.DDNS);
        
        insertMAC.setChecked(true);
	}

	/**
	 * Runs on every resume, including after the QR scanner returns. It rebuilds the form state,
	 * reattaches every listener and creates a new progress dialog each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The shared title layout has a map button that this screen hides.
		ImageButton btnMap = (ImageButton) getWindow().findViewById(R.id.btnMap);
		btnMap.setVisibility(View.GONE);		
		
		intent = getIntent();
		// Values other than 104 and 108 get no prefilled fields; editCam sends nothing for a value
		// other than 103, 104 or 108.
		funcNum = intent.getIntExtra("funcNum", ADD_SERVER_SEQURI);
		mDBAdapter = DBAdapter.getInstance(activity);
		
	    CheckBox chk_manually = (CheckBox) findViewById(R.id.chk_manually);
		if(funcNum ==EDIT_SERVER_SEQURI)
		{
		    // Edit mode takes the ports as int extras with 0 as default, so a missing port shows
		    // as "0" in the form.
		    camIdx = intent.getIntExtra("idx",0);
			url = intent.getStringExtra("url");
		    int rtspport;
		    int httpport;

			rtspport = intent.getIntExtra("rtspport",0);
			httpport = intent.getIntExtra("httpport",0);
			serverName = intent.getStringExtra("serverName");
			userId = intent.getStringExtra("userId");
			userPw = intent.getStringExtra("userPw");
			mac = intent.getStringExtra("mac");
			autologin = intent.getIntExtra("autologin", 0);
			intent.getStringExtra("inputmode");
			
		    EditText edt_serverName = (EditText) findViewById(R.id.dvr_server_name_for_sequrinet);
		    EditText edt_macaddr = (EditText) findViewById(R.id.macaddr_add);
		    EditText edt_userId = (EditText) findViewById(R.id.user_id_for_sequrinet);
		    EditText edt_userPw = (EditText) findViewById(R.id.user_pw_for_sequrinet);
	        EditText edt_url = (EditText) findViewById(R.id.ipaddr_add);
	        EditText edt_rtspport = (EditText) findViewById(R.id.rtspport_add);
	        EditText edt_httpport = (EditText) findViewById(R.id.httpport_add);
		    CheckBox chk_autologin = (CheckBox) findViewById(R.id.chk_auto_login_for_sequrinet);
		    
		    edt_serverName.setText(serverName);
		    edt_macaddr.setText(mac);
		    edt_userId.setText(userId);
		    edt_userPw.setText(userPw);
		    edt_url.setText(url);
	        edt_rtspport.setText(Integer.toString(rtspport));
	        edt_httpport.setText(Integer.toString(httpport));
		    if(autologin ==1){
		    	chk_autologin.setChecked(true);
		    }else{
		    	chk_autologin.setChecked(false);
		    }
		    chk_manually.setVisibility(View.GONE);
		}		
		
	    
		// QR mode takes the ports as string extras and copies them to the fields without checking
		// them; editCam validates them at save.
		if(funcNum ==ADD_SERVER_BY_QRCODE){			
			EditText edt_macaddr = (EditText) findViewById(R.id.macaddr_add);
	        EditText edt_url = (EditText) findViewById(R.id.ipaddr_add);
	        EditText edt_rtspport = (EditText) findViewById(R.id.rtspport_add);
	        EditText edt_httpport = (EditText) findViewById(R.id.httpport_add);
	        
	        url = intent.getStringExtra("url");
	        String rtspport = intent.getStringExtra("rtspport");
	        String httpport = intent.getStringExtra("httpport");
	        mac = intent.getStringExtra("mac");
	        
	        edt_macaddr.setText(mac);
	        edt_url.setText(url);
	        edt_rtspport.setText(rtspport);
	        edt_httpport.setText(httpport);
		}
		
		try {			
			RequestManager.init(activity);
			// one queue for the screen, stopped in onDestroy
			if(requestQueue == null) requestQueue = MyVolley.newRequestQueue(activity, httpstack);
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	
		
		// Hidden in every mode, yet editCam still reads its checked state for the "advanced"
		// value.
		chk_manually.setVisibility(View.GONE);
		
		final LinearLayout layout_mac = (LinearLayout) findViewById(R.id.Mac);
		final LinearLayout layout_ddns = (LinearLayout) findViewById(R.id.layout_connectinfo);

		// Restores the visible panel from the toggle state, so the MAC panel shows on a fresh
		// start and the last chosen panel shows after a resume.
		if(insertMAC.isChecked()){
			insertMAC.setTextColor(Color.parseColor("#FFFFFF"));
			layout_mac.setVisibility(View.VISIBLE);
			layout_ddns.setVisibility(View.GONE);
		}
		
		if(insertDDNS.isChecked()){
			insertDDNS.setTextColor(Color.parseColor("#FFFFFF"));
			layout_mac.setVisibility(View.GONE);
			layout_ddns.setVisibility(View.VISIBLE);
		}
		
        // Returning true consumes the touch, so the ToggleButton never toggles by itself. These
        // explicit setChecked calls keep exactly one of the pair checked, and tapping a toggle
        // that is already selected leaves it selected.
        insertMAC.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){

					insertDDNS.setChecked(false);
					insertMAC.setChecked(true);
					insertMAC.setTextColor(Color.parseColor("#FFFFFF"));
					insertDDNS.setTextColor(Color.parseColor("#555D69"));

					LinearLayout layout_mac = (LinearLayout) findViewById(R.id.Mac);
					LinearLayout layout_ddns = (LinearLayout) findViewById(R.id.layout_connectinfo);
					layout_mac.setVisibility(View.VISIBLE);
					layout_ddns.setVisibility(View.GONE);

					Animation ani = AnimationUtils.loadAnimation (activity, android.R.anim.fade_in);
					ani.setDuration(1200);
					layout_mac.startAnimation(ani);
				}
				return true;
			}
		});
		
        // Counterpart of the MAC handler: selects DDNS mode, which shows the address panel and
        // makes the save button look up the MAC first.
        insertDDNS.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){

					insertDDNS.setChecked(true);
					insertMAC.setChecked(false);
					insertDDNS.setTextColor(Color.parseColor("#FFFFFF"));
					insertMAC.setTextColor(Color.parseColor("#555D69"));

					LinearLayout layout_mac = (LinearLayout) findViewById(R.id.Mac);
					LinearLayout layout_ddns = (LinearLayout) findViewById(R.id.layout_connectinfo);
					layout_mac.setVisibility(View.GONE);
					layout_ddns.setVisibility(View.VISIBLE);
					Animation ani = AnimationUtils.loadAnimation (activity, android.R.anim.fade_in);		
					ani.setDuration(1200);
					layout_ddns.startAnimation(ani);
				}
				return true;
			}
		});
        
        
        // Cancelable, so the user can dismiss it while a request is still pending; the response
        // listeners still run when the reply arrives.
        pgd = new ProgressDialog(activity);
		pgd.setMessage("Please wait");
		pgd.setCancelable(true);
        		
        Button save_add_sequrinet_server = (Button) findViewById(R.id.save_add_sequrinet_server);
   	 	// Acts on ACTION_UP and consumes the touch. Resetting ssl here means each save starts the
   	 	// lookup on the default scheme, even if the last attempt fell back to https.
   	 	save_add_sequrinet_server.setOnTouchListener(new View.OnTouchListener() {
         	public boolean onTouch(View v, MotionEvent event){
         		if(event.getAction()==MotionEvent.ACTION_UP){
					ssl = ITX.DEFAULT_SSL;
         			if(insertDDNS.isChecked())
						{
							tryRenewMacAddress();         			
						}
						else{
							editCam();
						}
         		}
				return true;
         	}
         });

		
   	 	Button cancel_add_sequrinet_server = (Button) findViewById(R.id.cancel_add_sequrinet_server);
   	 	// Returning false lets the button's normal press handling continue after finish() is
   	 	// requested.
   	 	cancel_add_sequrinet_server.setOnTouchListener(new View.OnTouchListener() {
         	public boolean onTouch(View v, MotionEvent event){
         		if(event.getAction()==MotionEvent.ACTION_UP){
         			finish();
         		}
         		return false;
         	}
         });
   	 	
   	 	// Acts on ACTION_DOWN. From API 23 the camera permission is checked at run time. Without
   	 	// it, a dialog explains the need first, and only proceed() requests the permission, whose
   	 	// answer arrives in onRequestPermissionsResult.
   	 	RelativeLayout btnQrcode = (RelativeLayout) findViewById(R.id.conn_add_by_qrcode_for_sequrinet);
		btnQrcode.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if( Build.VERSION.SDK_INT > 22 &&
						ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						String title = getString(R.string.qr_permission_title);
						String msg = getString(R.string.qr_permission_msg);
						CheckPermissionDialog permissiondialog = new CheckPermissionDialog(activity, CAMERA_PERMISSION, title, msg , new CheckPermissionDialog.TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
							}

							@Override
							public void back() {
							}
						});
						permissiondialog.show();
					}
					else {
						// Request code 3008 is the one onActivityResult matches to parse the scan.
						Intent intent = new Intent("com.dallaria.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						startActivityForResult(intent, 3008);
					}
				}
				return true;
			}
		}); 
		 
		 
		// Starts the looping hint animation on the finger image; it starts again on every resume.
		finger_appear();
       
		// Returning false lets the checkbox's own click run afterwards, so isChecked() here reads
		// the state from before this tap.
		chk_manually.setOnTouchListener(new View.OnTouchListener(){
	   	 	public boolean onTouch(View v, MotionEvent event){
         		if(event.getAction()==MotionEvent.ACTION_UP){
         			CheckBox chk_manually = (CheckBox) findViewById(R.id.chk_manually);
         			LinearLayout layout_connectinfo = (LinearLayout) findViewById(R.id.layout_connectinfo);
         			if(chk_manually.isChecked()){
         				layout_connectinfo.setVisibility(View.GONE);
         			}else
         			{
         				layout_connectinfo.setVisibility(View.VISIBLE);
						Animation ani = AnimationUtils.loadAnimation (activity, android.R.anim.fade_in);
						ani.setDuration(1200);
         				layout_connectinfo.startAnimation(ani);
         			}
         		}
         		return false;
         	}
       	});
	}

	/**
	 * Stops the screen's queue so pending service replies are not delivered to a finished
	 * activity; the lookup queue from RequestManager is not touched here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(requestQueue != null) requestQueue.stop();
	}
	
	/**
	 * Second half of the QR flow from API 23 on: once the permission is granted, it launches the
	 * same scanner intent as the button's direct path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult){
		if(requestCode ==CAMERA_PERMISSION){
			if(grantResult[0] == PackageManager.PERMISSION_GRANTED){

				Intent intent = new Intent("com.dallaria.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

				startActivityForResult(intent, 3008);
			}
			else{
				Log.e("QRCODE", "Permission error");
			}
		}
	}
	private void finger_fadeout(){
		ImageView imageView = (ImageView)findViewById(R.id.finger);
		Animation ani = AnimationUtils.loadAnimation (this, android.R.anim.fade_out);
		ani.setDuration(2500);
		ani.setAnimationListener(new AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ImageView imageview = (ImageView)findViewById(R.id.finger);
				imageview.setVisibility(View.GONE);
			}
		});
		imageView.startAnimation(ani);
	}
	/**
	 * Success path of the DDNS lookup. NfApiStringRequest.parseString turns the reply into
	 * key/value pairs, and the "macaddr" value goes into the MAC field. editCam then reads the MAC
	 * from that field, so the registration carries the MAC the device reported. If the map has no
	 * such entry, the field ends up empty and editCam's length check stops the save.
	 */
	private Response.Listener<String> setMacListener = new Response.Listener<String>(){

		@Override
		public void onResponse(String response) {
			Map<String,String> res = NfApiStringRequest.parseString(response);
			String mac = res.get("macaddr");
			EditText edt_macaddr = (EditText)findViewById(R.id.macaddr_add);
			edt_macaddr.setText(mac);
			pgd.dismiss();
			editCam();
		}	
	};
	 
	/**
	 * Failure path of the DDNS lookup. A failure on the default scheme triggers a retry over https
	 * through tryRenewMacAddress, which validates the ports again and shows the dialog again. A
	 * failure on another scheme ends the attempt with a toast chosen by error type.
	 */
	private Response.ErrorListener setMacErrorListener = new Response.ErrorListener(){
		 @Override
		 public void onErrorResponse(VolleyError error){
			 if(ssl.equals(ITX.DEFAULT_SSL))
			 {
				 // retry once over https
				 ssl = "https";
				 pgd.dismiss();
				 tryRenewMacAddress();
			 }
			 else{
				 pgd.dismiss();
				 // Authentication failures get the invalid login message; every other error gets
				 // the connection failure message.
				 if(error instanceof AuthFailureError){
					 Log.e("setMacaddr","timeout error");
					 Toast.makeText(activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
				 }
				 else
					 Toast.makeText(activity, getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
			 }
		 }
	 };	
	 
	 /**
	  * Builds a 2.5-second set of a fade-in and a slide from 10% below to 30% above the image's
	  * own height. onAnimationEnd calls this method again, so the hint keeps looping while the
	  * screen lives.
	  */
	 private void finger_appear(){
		 ImageView imageView = (ImageView)findViewById(R.id.finger);
		 Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		 AnimationSet aniset = new AnimationSet(true);
		 
		 ani.setDuration(2500);
		 
		 aniset.addAnimation(ani);
		
		 Animation ani1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, -0.3f);
		 ani1.setDuration(2500);
		 
		 aniset.addAnimation(ani1);
		 
		 aniset.setAnimationListener(new AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {				
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				finger_appear();
			}
		});	
		imageView.startAnimation(aniset);
	 }
    
	 /**
	  * Reads the whole form into fields, validates it and queues either the create or the update
	  * request. Checks run in this order: HTTP port, RTSP port, name, ID and password, then MAC.
	  * The first failure shows a toast and nothing is sent. The 401 handlers also call this method
	  * to retry, so it must work with the form as the user left it.
	  */
	 private void editCam() {
		 EditText edt_serverName = (EditText) findViewById(R.id.dvr_server_name_for_sequrinet);
        
		 EditText edt_macaddr = (EditText) findViewById(R.id.macaddr_add);
	    
		 EditText edt_userId = (EditText) findViewById(R.id.user_id_for_sequrinet);
		 EditText edt_userPw = (EditText) findViewById(R.id.user_pw_for_sequrinet);
		 CheckBox chk_autologin = (CheckBox) findViewById(R.id.chk_auto_login_for_sequrinet);
		 EditText ipaddress_add = (EditText) findViewById(R.id.ipaddr_add);
		 EditText edt_httpport = (EditText) findViewById(R.id.httpport_add);
	     EditText edt_rtspport = (EditText) findViewById(R.id.rtspport_add);
	     
		 serverName = edt_serverName.getText().toString();
		 mac = edt_macaddr.getText().toString();
		 userId = edt_userId.getText().toString();
		 userPw = edt_userPw.getText().toString();
		 url = ipaddress_add.getText().toString();
		
		 // Example: "8080" passes, while "70000" shows "70000" followed by the error text and
		 // returns before anything is sent.
		 if(edt_httpport.getText().toString().length() > 0){
			 httpPort = Validator.stringToInt(edt_httpport.getText().toString());
			 // Valid ports are 0 to 65535. An out-of-range value, or one too long for an int,
			 // aborts the save before any request is sent.
			 if(httpPort < 0 || httpPort > 65535) {
				 Toast.makeText(activity, 
						 edt_httpport.getText().toString() + getString(R.string.add_dvr_err_httpabalable), 
						 Toast.LENGTH_SHORT).show();
				 return;
			 }
		 }
		 if(edt_rtspport.getText().toString().length() > 0){
			 rtspPort = Validator.stringToInt(edt_rtspport.getText().toString());
			 if(rtspPort < 0 || rtspPort > 65535){
				 Toast.makeText(activity, 
						 edt_rtspport.getText().toString() + getString(R.string.add_dvr_err_rtspabalable), 
						 Toast.LENGTH_SHORT).show();
				 return;
			 }
		 }		
		 // Sets autologin from the box, checked or not.
		 if(chk_autologin.isChecked()){
			 autologin = 1;
		 } else {
			 autologin = 0;
		 }
		// Only the name, ID, password and MAC are required; an empty address is sent as an empty
		// url.
		if (serverName.length() < 1){
			Toast.makeText(activity, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show();
		}			
		else if (userId.length() < 1 || userPw.length() < 1) {
			Toast.makeText(activity, "Input ID / PWD", Toast.LENGTH_SHORT).show();
		}
		// mac address must have at least 12 characters
		else if (mac.length() < 12) {
			 Toast.makeText(activity, getString(R.string.add_dvr_err_mac), Toast.LENGTH_SHORT).show();
		} 		
		else			
		{	 
			// Shown only once validation passes; the response listeners dismiss it.
			pgd.show();
			// QR mode registers in the same way as a plain add; only the prefill in onResume
			// differs.
			if(funcNum == ADD_SERVER_SEQURI || funcNum == ADD_SERVER_BY_QRCODE){
								 
				SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);	
				// The token stored under "X-AUTH-TOKEN" goes out as a header and is sent even when
				// empty; a 401 reply leads to a new login and another run of editCam.
				String authToken = prefs.getString("X-AUTH-TOKEN", "");
								
				JSONObject jParam = new JSONObject();
		    	 try {
		    		 	jParam.put("camName", serverName);
		    		 	jParam.put("camMacAddress", mac);
		    		 	jParam.put("camInfoIdx", 1);
		    		 	jParam.put("url", url);
		    		 	jParam.put("httpPort", httpPort);
		    		 	jParam.put("rtspPort", rtspPort);
						jParam.put("sync", "true");
						CheckBox chk_manually = (CheckBox) findViewById(R.id.chk_manually);
						String manual = "a";
						if(chk_manually.isChecked())
							manual = "m";
						jParam.put("advanced", manual);
				 } catch (JSONException e1) {
		        				e1.printStackTrace();
		        			}
				 IpexApiRequest request = new IpexApiRequest("/service/ucg/info", jParam, regist_deviceListener, regist_deviceErrorListener);
				 try {
		        				// The token is added to the request's existing headers instead of
		        				// replacing them.
		        				Map<String,String> map = request.getHeaders();
		        				map.put("X-AUTH-TOKEN", authToken);			        				
		        				request.setHeaders(map);
				} catch (AuthFailureError e) {
		        				e.printStackTrace();
				 }
				requestQueue.add(request);
				 	
				
			}
			else if(funcNum == EDIT_SERVER_SEQURI)
			{
				// The update body is the create body plus camIdx, which names the camera being
				// changed; it goes out with PUT and is answered by update_deviceListener.
				SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
				String authToken = prefs.getString("X-AUTH-TOKEN", "");
				 
				JSONObject jParam = new JSONObject();
		    	 try {
		    		 	jParam.put("camName", serverName);
		    		 	jParam.put("camMacAddress", mac);
		    		 	jParam.put("camInfoIdx", 1);
		    		 	jParam.put("url", url);
		    		 	jParam.put("camIdx",camIdx);
		    		 	jParam.put("httpPort", httpPort);
		    		 	jParam.put("rtspPort", rtspPort);
						jParam.put("sync", "true");
						CheckBox chk_manually = (CheckBox) findViewById(R.id.chk_manually);
						String manual = "a";
						if(chk_manually.isChecked())
							manual = "m";

						jParam.put("advanced", manual);

				 } catch (JSONException e1) {
		        				e1.printStackTrace();
		        			}
		        			
		        		IpexApiRequest request = new IpexApiRequest(Request.Method.PUT, "/service/ucg/info", jParam, update_deviceListener, update_deviceErrorListener); 
		        			 try {
		        				Map<String,String> map = request.getHeaders();
		        				map.put("X-AUTH-TOKEN", authToken);			        				
		        				request.setHeaders(map);
		    				} catch (AuthFailureError e) {
		        				e.printStackTrace();
		    				}
		        			
		        			requestQueue.add(request);
		        			
			}
            
         }
	 }	
	 
	 
	 /**
	  * Writes the full connection row to the local database and returns the new row id. Typed form
	  * values take precedence over the service's values. For example, with the HTTP field empty
	  * and a reply port of 80 the row stores 80, but with "8080" typed it stores 8080. Name,
	  * login, auto-login and MAC come from the fields set by editCam.
	  */
	 private long addServerToLocallist(String serverurl, int serverhttp, int serverrtsp, int camIdx) {
         EditText ipaddress_add = (EditText) findViewById(R.id.ipaddr_add);
	     EditText edt_httpport = (EditText) findViewById(R.id.httpport_add);
	     EditText edt_rtspport = (EditText) findViewById(R.id.rtspport_add);
		
		 long rowid;

		 String Sequri_login;

		 String ipAddress;
		 if(ipaddress_add.getText().toString().length()>0){
			 ipAddress = ipaddress_add.getText().toString();
		 }
		 else{
			 ipAddress = serverurl;
		 }
		
		 int httpPort;		
		 if(edt_httpport.getText().toString().length() > 0){
			 httpPort = Integer.parseInt(edt_httpport.getText().toString());
		 }
		 else {
			 httpPort = serverhttp;
		 }
		 
		 int rtspPort;
		 if(edt_rtspport.getText().toString().length() > 0){
			 rtspPort = Integer.parseInt(edt_rtspport.getText().toString());
		 }
		 else {
			 rtspPort = serverrtsp;
		 }
			    		  
    	 SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);	    	
    	 // Login id saved in preferences, or "1" when none is stored; it is saved with the row.
    	 Sequri_login = prefs.getString("SequriID", "1");
    	 // The adapter is opened only for this insert and closed right after it.
    	 mDBAdapter.open();
    	 rowid = mDBAdapter.addConnection(serverName, ipAddress, httpPort, rtspPort, userId, userPw, autologin,mac,Sequri_login,camIdx);
		 mDBAdapter.close();	 
    		     		
    	 return rowid;
     }
	 
	 /**
	  * Handles the QR scanner's reply for request code 3008. The SCAN_RESULT text is parsed as a
	  * URI, and its query parameters fill both the form and the matching fields.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if(requestCode ==3008){
			 if(resultCode== RESULT_OK){
				 Log.e("QRCode","Success :" + data.getStringExtra("SCAN_RESULT"));
			 }
			 // Parsing runs whenever data is present, whatever the result code.
			 if(data != null){
			 	Uri qrcodeData = Uri.parse(data.getStringExtra("SCAN_RESULT"));
			 	// The scanned URI must carry the id, ddns, p1 and p2 query parameters, which hold
			 	// the MAC, the address, the HTTP port and the RTSP port. If any of them is
			 	// missing, or a port is not a number of up to five digits, the whole scan is rejected.
			 	String macaddr = qrcodeData.getQueryParameter("id");
			 	String url = qrcodeData.getQueryParameter("ddns");
			 	String httpport = qrcodeData.getQueryParameter("p1");
			 	String rtspport = qrcodeData.getQueryParameter("p2");
			 	
			 	if(macaddr != null && url != null && httpport != null && rtspport != null
			 			&& httpport.matches("[0-9]{1,5}") && rtspport.matches("[0-9]{1,5}")){
			 		EditText edt_macaddr = (EditText) findViewById(R.id.macaddr_add);
			 		EditText edt_ipaddr = (EditText) findViewById(R.id.ipaddr_add);
			 		EditText edt_httpport = (EditText) findViewById(R.id.httpport_add);
			 		EditText edt_rtspport = (EditText) findViewById(R.id.rtspport_add);
			 		
			 		edt_macaddr.setText(macaddr);
			 		edt_ipaddr.setText(url);
			 		edt_httpport.setText(httpport);
			 		edt_rtspport.setText(rtspport);
			 		
			 		mac = macaddr;
			 		this.url = url;
			 		httpPort = Integer.parseInt(httpport);
			 		rtspPort = Integer.parseInt(rtspport);
			 		
			 		// onResume runs right after this method and, in edit and QR mode, refills the
			 		// fields from the launch intent. Writing the scanned values into it, with the
			 		// port type that the mode reads, keeps them from being overwritten.
			 		intent.putExtra("mac", mac);
			 		intent.putExtra("url", this.url);
			 		// Example: a scan with p1=8080 stores the string "8080" in QR mode and the int
			 		// 8080 otherwise, matching the getStringExtra and getIntExtra calls in
			 		// onResume.
			 		if(funcNum == ADD_SERVER_BY_QRCODE){
			 			intent.putExtra("httpport", httpport);
			 			intent.putExtra("rtspport", rtspport);
			 		}else{
			 			intent.putExtra("httpport", httpPort);
			 			intent.putExtra("rtspport", rtspPort);
			 		}
			 		
			 	} else {
			 		Toast.makeText(activity, "Invalid QR CODE detected", Toast.LENGTH_SHORT).show();
			 	}
			 }
		 }
		 
	 }
	
	 /**
	  * Asks the device at the typed address for its system info, using the typed ID and password,
	  * so DDNS mode can fill in the MAC. It validates the ports again, shows the dialog and queues
	  * an NfApiSystemInfoRequest on RequestManager's queue with the current ssl scheme. The reply
	  * goes to setMacListener or setMacErrorListener.
	  */
	 private void tryRenewMacAddress()
	 {		
		 RequestManager.init(this);				
		 HttpStack httpstack = new NfOkHttpStack();
		 RequestManager.getInstance().setHttpStack(httpstack);			
		 RequestManager mRequestManager = RequestManager.getInstance();
		 RequestQueue mRequestQueue = mRequestManager.getRequestQueue();
		 	       
		 EditText ipaddress_add = (EditText) findViewById(R.id.ipaddr_add);
		 
		 EditText edt_userId = (EditText) findViewById(R.id.user_id_for_sequrinet);
		 EditText edt_userPw = (EditText) findViewById(R.id.user_pw_for_sequrinet);
		 EditText edt_httpport = (EditText) findViewById(R.id.httpport_add);
		 EditText edt_rtspport = (EditText) findViewById(R.id.rtspport_add);
		
		 userId = edt_userId.getText().toString();
		 userPw = edt_userPw.getText().toString();
		 url = ipaddress_add.getText().toString();
		
		 // This HTTP port is the one the lookup connects to; an empty field keeps the previous
		 // httpPort, which is 0 on a first try.
		 if(edt_httpport.getText().toString().length() > 0){
			 httpPort = Validator.stringToInt(edt_httpport.getText().toString());
			 if(httpPort < 0 || httpPort > 65535) {
				 Toast.makeText(activity, 
				edt_httpport.getText().toString() + getString(R.string.add_dvr_err_httpabalable), 
				Toast.LENGTH_SHORT).show();
				return;
			 }
		 }			
		 if(edt_rtspport.getText().toString().length() > 0){
			 rtspPort = Validator.stringToInt(edt_rtspport.getText().toString());
			 if(rtspPort < 0 || rtspPort > 65535){
				 Toast.makeText(activity, 
				 edt_rtspport.getText().toString() + getString(R.string.add_dvr_err_rtspabalable), 
				 Toast.LENGTH_SHORT).show();
				 return;
			 }
		 }		
		 
		 pgd.show();
		 try {
			 NfApiSystemInfoRequest sysInfoRequest = 
					 	new NfApiSystemInfoRequest(
								Request.Method.POST,
								ssl,
								url,
								httpPort,
								NfApiSystemInfoRequest.makeParam(),
								setMacListener,
								setMacErrorListener);
			sysInfoRequest.setUserNamePassword(userId, userPw);
			sysInfoRequest.setTag(this);
			mRequestQueue.add(sysInfoRequest);
		} catch (MalformedURLException e) {
			// A URL that cannot be built from the scheme, address and port fails here at once,
			// with no network call, and ends the attempt with the connection failure toast.
			e.printStackTrace();
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
		}
	}

	 /**
	  * Transport failures on the create request only dismiss the dialog and show the network
	  * error, with no retry.
	  */
	 private Response.ErrorListener regist_deviceErrorListener = new Response.ErrorListener(){
		@Override
		public void onErrorResponse(VolleyError error) {			    		
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	 };
	 /**
	  * Same handling for transport failures on the update request.
	  */
	 private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener(){			

			@Override
		public void onErrorResponse(VolleyError error) {			    		
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
    };
	 /**
	  * Handles the reply to the PUT update. A missing or unreadable "code" leaves 0, which falls
	  * through to the network error toast. On 200 the returned data replaces camIdx, the address
	  * and the local ports. If a field fails to parse, the fields after it are not read and keep
	  * their defaults.
	  */
	 private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject response) {
			// Use response value to update the stored connection and the list
			int code = 0;
			try{
				code =  response.getInt("code");
				 }
				 catch(Exception e){
			}
			// Dismissed before branching, so the rerun of editCam on 401 shows the dialog again.
			pgd.dismiss();
			
			if(code == 200){
				 	int http = 0;
					int rtsp = 0;
					String camname = "";
					String swver = "";
					String url="";
					boolean https = false;
					try {
						JSONObject data = response.getJSONObject("data");
						camIdx =  data.getInt("camIdx");
						swver = data.getString("contractNo");
						https = data.getBoolean("https");
						url = data.getString("url");
						camname = data.getString("camName");
						http = data.getInt("localHttpPort");
		    			rtsp = data.getInt("localRtspPort");	
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        
			        String advanced = "m";
			    	mDBAdapter.open();
					SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);
					String sequriId = prefs.getString("SequriID", "");
						
					CheckBox chk_autologin = (CheckBox)findViewById(R.id.chk_auto_login_for_sequrinet);					

					// As editCam does, this sets autologin from the checkbox in both directions.
					if(chk_autologin.isChecked()){
						autologin = 1;
					}else{
						autologin = 0;
					}
					// Two writes: the first gets the returned address, ports and camIdx, and the
					// second gets only the login fields and the launch intent's "idx".
					mDBAdapter.updateConnection_SequrinetIdx(serverName, url, http, rtsp, userId, userPw, autologin,mac,sequriId,camIdx);
					
					Toast.makeText(activity, getString(R.string.ipex_registered), Toast.LENGTH_SHORT).show();
					mDBAdapter.updateConnection_for_sequri(mac, userId, userPw, autologin,intent.getIntExtra("idx", 0));			  					
					
					mDBAdapter.close();
					
	    	    	// Replaces each ITX.serverList entry whose idx equals the intent's "idx". The
	    	    	// replacement is built with -1*i as its first argument, so position 2 gets -2,
	    	    	// and it uses the form's server name instead of the returned camName, with
	    	    	// advanced set to "m".
	    	    	for(int i = 0; i < ITX.serverList.size(); i++){
	    	    		if(ITX.serverList.get(i).idx ==intent.getIntExtra("idx", 0))
	    	    			ITX.serverList.set(i, new ServerInfo((-1*i),serverName,null,true,mac,userId,userPw,camIdx,url,http,rtsp,autologin,advanced,swver,https));
	    	    	}
	    	    		    	    	
	    	    	Toast.makeText(activity, getString(R.string.save_server_list), Toast.LENGTH_SHORT).show();								
	    	    	finish();
	    	    			
			}
			else if(code == 401){
				// On 401 the login module signs in again and, on success, reruns editCam, which
				// reads the form again and resends; on failure only an alert is shown.
				new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
					@Override
					public void funcAfterLogin() {
						editCam();
					}
					@Override
					public void failToLogin() {
						new AlertDialog.Builder(activity)
		            	.setIcon(R.drawable.alert_dialog_icon)
		            	.setTitle(getString(R.string.failtologintitle))
		            	.setMessage(getString(R.string.failtoconnect))
		            	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create().show();
					}
				}).sequrinetLogin();
			}
			else if(code ==400){
				// The remaining codes map to fixed messages: 400 parameter error, 500 server
				// error, 501 MAC error, and any other code network error.
				Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
			}				
			else if(code == 500){    
				Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
			}			
			else if(code == 501){
				Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
			}			
			else{
				Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			}
		}
	 };
	
	 /**
	  * Handles the reply to the create request. On 200 it stores the camera twice in the local
	  * database: once through addConnection_for_sequri with the service camIdx, and once as a full
	  * connection row through addServerToLocallist. It then appends the camera to ITX.serverList
	  * and closes the screen. Other codes are handled as in update_deviceListener.
	  */
	 private Response.Listener<JSONObject> regist_deviceListener = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				int code = 0;		
				try{
				code =  response.getInt("code");
				}
			catch(Exception e){
				}
			if(code == 200){

				int http = 0;
				int rtsp = 0;
				String camname = "";
				String swver = "";
				String url="";
				boolean https = false;
				
				try {
					JSONObject data = response.getJSONObject("data");
					camIdx =  data.getInt("camIdx");
					swver = data.getString("contractNo");
					https = data.getBoolean("https");
					url = data.getString("url");
					camname = data.getString("camName");
					http = data.getInt("localHttpPort");
	    			rtsp = data.getInt("localRtspPort");	
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        
		        String advanced = "m";
		        String Sequri_login = "";
		    	SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);	
		    	Sequri_login = prefs.getString("SequriID", "1");   					
		    	mDBAdapter.open();						
		    	// Uses the fields captured by editCam at send time, so changes made to the form
		    	// while the request was pending are ignored here; only addServerToLocallist reads
		    	// the address and port fields again.
		    	mDBAdapter.addConnection_for_sequri(mac, userId, userPw, autologin, camIdx, serverName,Sequri_login);					
		    	mDBAdapter.close();			    	
		    	addServerToLocallist(url,http,rtsp,camIdx);
		    	    	        
		        
				// The first argument is one below minus the list's current size: with three
				// entries it is -4. This entry uses the returned camName, unlike the edit path.
				ITX.serverList.add(new ServerInfo((-1*(ITX.serverList.size()+1)),camname,null,true,mac,userId,userPw,camIdx,url,http,rtsp,autologin,advanced,swver,https));
				pgd.dismiss();
				finish();
			}
			else{
			pgd.dismiss();
			if(code == 401){
				new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
					@Override
					public void funcAfterLogin() {
						editCam();
					}
					@Override
					public void failToLogin() {
						new AlertDialog.Builder(activity)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(getString(R.string.failtologintitle))
						.setMessage(getString(R.string.failtoconnect))
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create().show();
					}
				}).sequrinetLogin();
			}
			else if(code ==400){
				Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
			}				
			else if(code == 500){    
				Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
			}			
			else if(code == 501){
				Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
			}			
			else{
				Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			}
			}
			}
			};
	 private Response.Listener<JSONObject> ReqServerListListener = new Response.Listener<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						try {
							int code = response.getInt("code");
							
							Cursor c;
							if(200 == code){	
								
								JSONArray arr_sequry = response.getJSONArray("data");						
								
								String serverName;
								String mac; 								
								ArrayList<Integer> db_userinfo_locallist_for_sequri = new ArrayList<Integer>();
								
								
								mDBAdapter = DBAdapter.getInstance(activity);						
								mDBAdapter.open();
								c = mDBAdapter.fetchAllConnectionInfo_for_sequri();
								
								/* Make db user info list*/
								int temp_camIdx;
								while (c.moveToNext() ) {
									if (c.getCount() == -1 )
										break;
									temp_camIdx = c.getInt(5);
									db_userinfo_locallist_for_sequri.add(temp_camIdx);
									
								}
								c.close();
								
								
								for(int i = 0; i < arr_sequry.length(); i++){
									
									serverName = arr_sequry.getJSONObject(i).getString("camName");
									mac = arr_sequry.getJSONObject(i).getString("camMacAddress");						
									int idx = arr_sequry.getJSONObject(i).getInt("camIdx");
									
									int j;
									for(j=0;j<db_userinfo_locallist_for_sequri.size();j ++)
									{
										if(idx ==db_userinfo_locallist_for_sequri.get(j))
											{
												break;
											}
									}
									
									if(j == db_userinfo_locallist_for_sequri.size())
									{
										String Sequri_login = "";				
				    					SharedPreferences prefs = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE);	    	
				    			    	Sequri_login = prefs.getString("SequriID", "1");				 
				    			    	mDBAdapter.addConnection_for_sequri(mac, userId, userPw, autologin,idx,serverName,Sequri_login);
				    					
				    			    	camIdx = idx;
									}
								}								
								mDBAdapter.close();			    	
								pgd.dismiss();
								finish();
		    					 }
							  
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}		
	 };
	 private Response.ErrorListener ReqServerListErrorListener = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(activity, "ServerList receive fail", Toast.LENGTH_SHORT).show();
			}
	 };
}
