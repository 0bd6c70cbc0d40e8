package com.galdevo.dvrviewer.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved DVR list (table connecting_info). */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    @Test
    public void addFetchUpdateDeleteAConnection() {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
        long row = db.addConnection("Shop", "127.0.0.1", 8080, 554, "admin", "1234", 1, "", "", -1);
        assertTrue(db.updateConnection(row, "Shop 2", "127.0.0.1", 8081, 554, "admin", "4321", 0, "", "", -1));
        Cursor c = db.fetchConnection(row);
        assertEquals("Shop 2", c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_DVR_SERVER_NAME)));
        assertEquals(8081, c.getInt(c.getColumnIndexOrThrow(DBAdapter.KEY_HTTP_PORT)));
        assertEquals("4321", c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_USER_PW)));
        c.close();
        assertTrue(db.deleteConnection(row));
        c = db.fetchConnection(row);
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }
}
