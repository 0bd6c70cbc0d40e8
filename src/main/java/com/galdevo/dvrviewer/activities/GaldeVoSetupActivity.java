/*
 * A settings screen wiring four controls: an HD checkbox mirrored into the shared preferences
 * "PrefName", an about dialog, and export and import buttons. Export and import move the DVR list
 * between the DB and a JSON array file on external storage. Export writes every row with its
 * numbers as strings, and import parses the same shape and passes each entry to addConnection as a
 * local row. Both paths open the DB themselves, close it in finally, and report success or any
 * JSON or IO error with a toast.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App settings: the HD preference (prefs "HD" = "HD" or "NOTHD"), about, and export and import of
 * the DVR list. The list file is galdeVo/backuplist.txt on external storage, in the JSON form of
 * DBAdapter's upgrade backup.
 */
public class GaldeVoSetupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galdevo_setup_layout);

		// The same preference file and key that VideoPlayBaseActivity reads in onCreate; a missing
		// key reads as "NOTHD", so the box starts unchecked.
		final SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);

		CheckBox chk_hd = (CheckBox) findViewById(R.id.check_galdevo_setup_hd);
		chk_hd.setChecked(prefs.getString("HD", "NOTHD").equals("HD"));
		chk_hd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written on every toggle with commit(), which writes synchronously, so a screen
				// opened right afterwards already sees the new value.
				prefs.edit().putString("HD", isChecked ? "HD" : "NOTHD").commit();
			}
		});

		TextView about = (TextView) findViewById(R.id.about_third);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(GaldeVoSetupActivity.this)
						.setTitle(R.string.about)
						.setMessage(getString(R.string.app_name) + " " + getString(R.string.version))
						.setPositiveButton(R.string.button_ok, null)
						.show();
			}
		});

		TextView export = (TextView) findViewById(R.id.export_server_list);
		export.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exportServerList();
			}
		});

		TextView load = (TextView) findViewById(R.id.import_server_list);
		load.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				importServerList();
			}
		});
	}

	private File backupFile() {
		// One fixed path: export replaces the same file that import reads.
		return new File(new File(Environment.getExternalStorageDirectory(), "galdeVo"), "backuplist.txt");
	}

	/** Writes every DVR of the list to the backup file. */
	private void exportServerList() {
		DBAdapter db = DBAdapter.getInstance(this);
		db.open();
		Cursor c = db.fetchAllConnectionInfo();
		try {
			JSONArray list = new JSONArray();
			// Columns by position: 1 name, 2 address, 3 and 4 the HTTP and RTSP ports, 5 and 6 ID
			// and password, 7 auto-login. The MAC, cloud owner and idx are not exported.
			while(c.moveToNext()) {
				JSONObject o = new JSONObject();
				o.put("servername", c.getString(1));
				o.put("url", c.getString(2));
				// Numbers are written as strings (e.g. "80"), the form that import parses back
				// with Integer.parseInt.
				o.put("httpport", Integer.toString(c.getInt(3)));
				o.put("rtspport", Integer.toString(c.getInt(4)));
				o.put("user", c.getString(5));
				o.put("pw", c.getString(6));
				o.put("autoLogin", Integer.toString(c.getInt(7)));
				list.put(o);
			}
			File file = backupFile();
			// Creates the galdeVo directory when it is missing; the FileOutputStream then replaces
			// any earlier backup.
			file.getParentFile().mkdirs();
			FileOutputStream fo = new FileOutputStream(file);
			fo.write(list.toString().getBytes("UTF-8"));
			fo.close();
			Toast.makeText(this, getString(R.string.complete_export_server_list), Toast.LENGTH_SHORT).show();
		} catch(JSONException e) {
			Toast.makeText(this, getString(R.string.erroroccured), Toast.LENGTH_SHORT).show();
		} catch(IOException e) {
			Toast.makeText(this, getString(R.string.erroroccured), Toast.LENGTH_SHORT).show();
		} finally {
			// The cursor and DB are released on success and after either caught error.
			c.close();
			db.close();
		}
	}

	/** Adds the DVRs of the backup file to the list as local DVRs. */
	private void importServerList() {
		File file = backupFile();
		// With no file there is only a toast, and the DB is not opened.
		if(!file.exists()) {
			Toast.makeText(this, getString(R.string.cannot_found_server_list), Toast.LENGTH_SHORT).show();
			return;
		}
		DBAdapter db = DBAdapter.getInstance(this);
		db.open();
		try {
			// The buffer is sized to the file's length and decoded as UTF-8, the encoding export
			// writes.
			byte[] buffer = new byte[(int) file.length()];
			FileInputStream fi = new FileInputStream(file);
			fi.read(buffer);
			fi.close();
			JSONArray list = new JSONArray(new String(buffer, "UTF-8"));
			// Each object needs all seven keys as export writes them. A missing key throws
			// JSONException and ends the loop, and entries added before it stay in the DB.
			for(int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				// Imported rows are always stored as local, with an empty MAC, a null owner and
				// idx -1, whatever they were when exported.
				db.addConnection(o.getString("servername"), o.getString("url"),
						Integer.parseInt(o.getString("httpport")), Integer.parseInt(o.getString("rtspport")),
						o.getString("user"), o.getString("pw"), Integer.parseInt(o.getString("autoLogin")),
						"", null, -1);
			}
			Toast.makeText(this, getString(R.string.server_list_update_done), Toast.LENGTH_SHORT).show();
		} catch(JSONException e) {
			Toast.makeText(this, getString(R.string.erroroccured), Toast.LENGTH_SHORT).show();
		} catch(IOException e) {
			Toast.makeText(this, getString(R.string.erroroccured), Toast.LENGTH_SHORT).show();
		} finally {
			db.close();
		}
	}
}
