/*
 * Reuses the add form for an existing entry. onCreate lets the parent build the form, then reads
 * the row for the extra "_id" and fills the fields. store() is overridden, so save() updates that
 * row instead of adding one.
 */
package com.galdevo.dvrviewer.activities;

import android.database.Cursor;
import android.os.Bundle;

import com.galdevo.dvrviewer.connection.DBAdapter;

/**
 * Edits the local DVR whose DB row id is the extra "_id", with the same form and checks as
 * AddConnectionActivity. The row's MAC, cloud owner and idx are kept.
 */
public class EditConnection extends AddConnectionActivity {

	private long rowId;
	private String mac;
	private String sequrinetId;
	private int idx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 when no "_id" extra was passed.
		rowId = getIntent().getLongExtra("_id", -1);

		DBAdapter db = DBAdapter.getInstance(this);
		db.open();
		Cursor c = db.fetchConnection(rowId);
		// Columns are read by position 1-10 in the DB's order. With no matching row the form stays
		// empty, and mac, sequrinetId and idx keep their Java defaults (null, null, 0), which the
		// update then writes back.
		if(c.getCount() > 0) {
			edt_name.setText(c.getString(1));
			edt_url.setText(c.getString(2));
			edt_httpport.setText(Integer.toString(c.getInt(3)));
			edt_rtspport.setText(Integer.toString(c.getInt(4)));
			edt_userid.setText(c.getString(5));
			edt_userpw.setText(c.getString(6));
			chk_autologin.setChecked(c.getInt(7) != 0);
			mac = c.getString(8);
			sequrinetId = c.getString(9);
			idx = c.getInt(10);
		}
		c.close();
		db.close();
	}

	@Override
	protected void store(DBAdapter db, String name, String url, int httpPort, int rtspPort,
			String userId, String userPw, int autoLogin) {
		db.updateConnection(rowId, name, url, httpPort, rtspPort, userId, userPw, autoLogin, mac, sequrinetId, idx);
	}
}
