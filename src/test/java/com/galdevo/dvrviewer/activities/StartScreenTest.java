/*
 * Tests the local DVR list on the start screen through its forms and through the database. fill()
 * types a whole form, rows() reads every stored connection into one string, and addDvr() inserts a
 * row directly to set up the edit and export tests. The assertions compare whole strings, so each
 * test needs the table to start empty; a table left with rows would fail every one of them.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Local DVRs on the start screen: add, edit, export and import of the list. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private static void fill(Activity a, String name, String url, String http, String rtsp) {
		((EditText) a.findViewById(R.id.dvr_server_name)).setText(name);
		((EditText) a.findViewById(R.id.url)).setText(url);
		((EditText) a.findViewById(R.id.http_port)).setText(http);
		((EditText) a.findViewById(R.id.rtsp_port)).setText(rtsp);
		((EditText) a.findViewById(R.id.user_id)).setText("admin");
		((EditText) a.findViewById(R.id.user_pw)).setText("1234");
	}

	/**
	 * Reads columns 1 to 6 and 10 of fetchAllConnectionInfo's cursor; the expected strings in the
	 * tests show them as name, address, HTTP port, RTSP port, id, password and cloud index.
	 */
	private static String rows() {
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.fetchAllConnectionInfo();
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(1)).append('@').append(c.getString(2)).append(':').append(c.getInt(3))
					.append('/').append(c.getInt(4)).append(' ').append(c.getString(5)).append('/')
					.append(c.getString(6)).append(" idx=").append(c.getInt(10)).append(';');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	private static long addDvr(String name) {
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		// A cloud index of -1, shown as idx=-1, which matches what the add screen stores for a
		// local DVR.
		long id = db.addConnection(name, "127.0.0.1", 8080, 554, "admin", "1234", 1, "", null, -1);
		db.close();
		return id;
	}

	@Test
	public void addLocalDvrWritesItToTheDatabase() {
		AddConnectionActivity a = Robolectric.buildActivity(AddConnectionActivity.class).setup().get();
		fill(a, "Shop", "127.0.0.1", "8080", "554");
		a.findViewById(R.id.save).performClick();

		assertTrue(a.isFinishing());
		assertEquals("Shop@127.0.0.1:8080/554 admin/1234 idx=-1;", rows());
	}

	@Test
	public void addRefusesAMissingNameAddressOrPort() {
		AddConnectionActivity a = Robolectric.buildActivity(AddConnectionActivity.class).setup().get();
		String[][] cases = {
				{"", "127.0.0.1", "80", "554", a.getString(R.string.add_dvr_err_servername)},
				{"Shop", "", "80", "554", a.getString(R.string.add_dvr_err_url)},
				{"Shop", "127.0.0.1", "", "554", a.getString(R.string.add_dvr_err_httpport)},
				{"Shop", "127.0.0.1", "80", "", a.getString(R.string.add_dvr_err_rtsport)},
		};
		// The same screen is reused; each case fills every field but one, so the toast must name
		// the field left empty.
		for (String[] c : cases) {
			fill(a, c[0], c[1], c[2], c[3]);
			a.findViewById(R.id.save).performClick();
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused saves finished the screen or wrote a row.
		assertTrue(!a.isFinishing());
		assertEquals("", rows());
	}

	@Test
	public void editConnectionChangesTheRow() {
		long id = addDvr("Shop");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditConnection.class);
		// _id selects the row the edit screen loads and saves back to.
		intent.putExtra("_id", id);
		EditConnection a = Robolectric.buildActivity(EditConnection.class, intent).setup().get();
		assertEquals("Shop", ((EditText) a.findViewById(R.id.dvr_server_name)).getText().toString());

		((EditText) a.findViewById(R.id.dvr_server_name)).setText("Garage");
		((EditText) a.findViewById(R.id.http_port)).setText("8081");
		a.findViewById(R.id.save).performClick();

		assertTrue(a.isFinishing());
		// Only the name and the HTTP port change, and there is still a single row.
		assertEquals("Garage@127.0.0.1:8081/554 admin/1234 idx=-1;", rows());
	}

	@Test
	public void exportThenImportBringsTheListBack() {
		addDvr("Shop");
		addDvr("Garage");
		String before = rows();
		GaldeVoSetupActivity a = Robolectric.buildActivity(GaldeVoSetupActivity.class).setup().get();
		a.findViewById(R.id.export_server_list).performClick();

		DBAdapter db = DBAdapter.getInstance(a);
		db.open();
		// Emptying the table between export and import shows that the import restores the rows,
		// not that the old ones were left in place.
		db.deleteAllConnection();
		db.close();
		assertEquals("", rows());

		a.findViewById(R.id.import_server_list).performClick();
		assertEquals(a.getString(R.string.server_list_update_done), ShadowToast.getTextOfLatestToast());
		// The same string means the same rows, in the same order.
		assertEquals(before, rows());
	}
}
