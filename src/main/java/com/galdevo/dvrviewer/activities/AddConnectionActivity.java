/*
 * A form screen for one DVR entry. The save button runs save(), which checks the fields in a fixed
 * order and, only when all pass, opens the DB, hands the values to store() and finishes with
 * RESULT_OK. Cancel finishes with RESULT_CANCELED. store() is the hook a subclass overrides to
 * update a row instead of inserting one, and the protected fields let that subclass prefill the
 * form.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvero.bigbrother.common.Validator;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

/**
 * Adds a local DVR (name, address, ports, ID and password) to the DB. A local row has no MAC,
 * no cloud owner and idx -1. A missing name, address or port is refused with its message.
 */
public class AddConnectionActivity extends Activity {

	/**
	 * Protected so EditConnection can fill them from the stored row after onCreate has bound them.
	 */
	protected EditText edt_name;
	protected EditText edt_url;
	protected EditText edt_httpport;
	protected EditText edt_rtspport;
	protected EditText edt_userid;
	protected EditText edt_userpw;
	protected CheckBox chk_autologin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_connection);

		edt_name 		= (EditText) findViewById(R.id.dvr_server_name);
		edt_url 		= (EditText) findViewById(R.id.url);
		edt_httpport 	= (EditText) findViewById(R.id.http_port);
		edt_rtspport 	= (EditText) findViewById(R.id.rtsp_port);
		edt_userid 		= (EditText) findViewById(R.id.user_id);
		edt_userpw 		= (EditText) findViewById(R.id.user_pw);
		chk_autologin 	= (CheckBox) findViewById(R.id.chk_auto_login);

		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/** Checks the fields, stores them and closes; on a refused field it shows why and stays. */
	private void save() {
		String name = edt_name.getText().toString().trim();
		String url = edt_url.getText().toString().trim();
		// Unlike the name and address, the port texts are passed to the parser without trim().
		int httpPort = Validator.stringToInt(edt_httpport.getText().toString());
		int rtspPort = Validator.stringToInt(edt_rtspport.getText().toString());

		// Only the first failing check is reported, in this order: name, address, HTTP port parse,
		// HTTP range, RTSP parse, RTSP range; e.g. an empty name together with a bad port only
		// reports the name. A result of Integer.MIN_VALUE gets its own message before the 0-65535
		// range is tested.
		if(name.length() < 1) {
			Toast.makeText(this, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show();
		} else if(url.length() < 1) {
			Toast.makeText(this, getString(R.string.add_dvr_err_url), Toast.LENGTH_SHORT).show();
		} else if(httpPort == Integer.MIN_VALUE) {
			Toast.makeText(this, getString(R.string.add_dvr_err_httpport), Toast.LENGTH_SHORT).show();
		} else if(httpPort < 0 || httpPort > 65535) {
			// The range message is prefixed with the rejected number, e.g. 70000 directly followed
			// by the string.
			Toast.makeText(this, httpPort + getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
		} else if(rtspPort == Integer.MIN_VALUE) {
			Toast.makeText(this, getString(R.string.add_dvr_err_rtsport), Toast.LENGTH_SHORT).show();
		} else if(rtspPort < 0 || rtspPort > 65535) {
			Toast.makeText(this, rtspPort + getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
		} else {
			DBAdapter db = DBAdapter.getInstance(this);
			db.open();
			// The DB is opened only around the single store call and closed before the toast; the
			// auto-login box is stored as 1 or 0.
			store(db, name, url, httpPort, rtspPort, edt_userid.getText().toString(),
					edt_userpw.getText().toString(), chk_autologin.isChecked() ? 1 : 0);
			db.close();

			Toast.makeText(this, getString(R.string.save_server_list), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Called from save() with the DB already open; save() closes it after this returns.
	 * EditConnection overrides this to update its own row.
	 */
	protected void store(DBAdapter db, String name, String url, int httpPort, int rtspPort,
			String userId, String userPw, int autoLogin) {
		db.addConnection(name, url, httpPort, rtspPort, userId, userPw, autoLogin, "", null, -1);
	}
}
