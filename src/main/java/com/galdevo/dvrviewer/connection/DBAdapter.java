/*
 * Keeps saved DVR connection entries, plus a second table of per-device login records, in a local
 * SQLite database and hands them to callers as cursors. A caller gets an adapter from getInstance,
 * calls open to build the helper and obtain mDb, then uses the add, fetch, update and delete
 * methods, which all go through that one handle, and calls close when done. DatabaseHelper creates
 * both tables on first use. When DATABASE_VERSION rises, it saves the connection list to a JSON
 * file, drops and recreates the table, then reinserts the saved entries. Fetch methods return
 * cursors already moved to their first row, and nothing here closes those cursors.
 */
package com.galdevo.dvrviewer.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {

    public static final String KEY_DVR_SERVER_NAME = "dvr_server_name";
    public static final String KEY_URL = "url";
    public static final String KEY_HTTP_PORT = "http_port";
    public static final String KEY_RTSP_PORT =  "rtsp_port";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_PW = "user_pw";
    public static final String KEY_AUTO_LOGIN = "auto_login";
    /**
     * Both tables use "_id" as the row key, the column name Android's cursor adapters look for.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_MACADDRESS = "mac";
    public static final String KEY_SEQURINETID = "sequrinet_id";
    public static final String KEY_IDX = "idx";
    
    

    private static final String DATABASE_NAME = "itxsec";
    private static final String DATABASE_TABLE = "connecting_info";
    /**
     * connecting_info holds one saved DVR per row; name, url and HTTP port are required, so an
     * insert missing any of the three fails.
     */
    private static final String DATABASE_CREATE = "create table connecting_info ("
    									+ KEY_ROWID
                                        + " integer primary key autoincrement, " + KEY_DVR_SERVER_NAME + " TEXT not null, "
                                        + KEY_URL + " TEXT not null, "
                                        + KEY_HTTP_PORT + " INTEGER not null, "
                                        + KEY_RTSP_PORT + " INTEGER, "
                                        + KEY_USER_ID + " TEXT, "
                                        + KEY_USER_PW + " TEXT, " +
                                        KEY_AUTO_LOGIN + " INTEGER" +
                                        "," + KEY_MACADDRESS + " TEXT"	
                                        + "," + KEY_SEQURINETID + " TEXT" +
                                        "," + KEY_IDX + " INTEGER" +
                                        ");";

    /**
     * Raising this number makes the helper run onUpgrade on the next open, and the same backup,
     * drop and restore steps run whatever the old version was, since onUpgrade ignores both
     * version arguments.
     */
    private static final int DATABASE_VERSION = 5;
	
    private static DBAdapter me = null; 

    public static DBAdapter getInstance(Context ctx) {
        if(me == null) {
            return new DBAdapter(ctx);
        } else {
            return me;
        }
    }

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        // The upgrade's backup folder, inside the app's own files
        private final String backupPath;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            backupPath = new File(context.getFilesDir(), "galdeVo").getPath();
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created here, so onUpgrade's call to onCreate also runs the
            // user_info statement; its "if not exists" keeps that table and its rows, while
            // connecting_info has just been dropped.
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_FOR_SECURI);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        	String strFileName = backupPath + "/backuplist.txt";
        	
    		try {
    			//초기 디렉토리 생성
    			File rootPath = new File(backupPath);
    			
    			if(!rootPath.exists()) rootPath.mkdir();
    			// 백업 리스트 저장
    			FileOutputStream fo = new FileOutputStream(new File(strFileName));
    			
    			// The brackets and commas are written by hand around each object's string so the
    			// file parses as one JSONArray; notFirst puts a comma before every entry except
    			// the first.
    			fo.write("[".getBytes());
    			
				// Only these seven columns are read, so mac, sequrinet_id, idx and the stored
				// auto_login never reach the backup.
				Cursor c = db.query(DATABASE_TABLE, new String[] {
						KEY_ROWID,            // 0
						KEY_DVR_SERVER_NAME,  // 1
						KEY_URL,              // 2
						KEY_HTTP_PORT,        // 3
						KEY_RTSP_PORT,        // 4
						KEY_USER_ID,          // 5
						KEY_USER_PW,          // 6
				}, null, null, null, null, null);
			
				boolean notFirst = false;
				
				String dvr_server_name, url, user_id, user_pw;
				int http_port, rtsp_port, auto_login;
				
				while(c.moveToNext()) {
					if(notFirst) {
						fo.write(",".getBytes());
					}
					
					if(c != null && c.getCount() > 0) {
						
						dvr_server_name = c.getString(c.getColumnIndexOrThrow(KEY_DVR_SERVER_NAME));
						url = c.getString(c.getColumnIndexOrThrow(KEY_URL));
						http_port = c.getInt(c.getColumnIndexOrThrow(KEY_HTTP_PORT));
						rtsp_port = c.getInt(c.getColumnIndexOrThrow(KEY_RTSP_PORT));
						user_id = c.getString(c.getColumnIndexOrThrow(KEY_USER_ID));
						user_pw = c.getString(c.getColumnIndexOrThrow(KEY_USER_PW));
						// Every backed-up entry is written with auto-login 1, whatever the row
						// held.
						auto_login = 1;
						
						Log.e("", dvr_server_name+url+http_port+rtsp_port+user_id);
						
						// Each value is turned into text with "" + value, so ports go out as
						// strings such as "8080", and a null user or password becomes the text
						// "null", which restore then inserts as that text.
						String jStr = new JSONObject().put("servername", "" + dvr_server_name).put("url", "" + url)
										.put("httpport", "" + http_port).put("rtspport", "" + rtsp_port)
										.put("user", "" + user_id)
										.put("pw", "" + user_pw)
										.put("autoLogin", "" + auto_login).toString();
						
						fo.write(jStr.getBytes());
					}
					
					notFirst = true;
				}
				fo.write("]".getBytes());
				fo.close();
    		} catch (IOException | JSONException e) {
    			// Without the backup the table is not dropped: the upgrade is rolled back
    			throw new SQLException("DVR list backup failed", e);
    		}
            
            
            
            // The backup file is already closed when the table is dropped, so the restore below
            // reads the complete list.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
            
            // 백업 파일을 읽어서 DB에 복원
    		try {
    			//초기 디렉토리 생성
    			File rootPath = new File(backupPath);
    			
    			if(!rootPath.exists()) rootPath.mkdir();
    			// The whole backup is read into one buffer sized to the file and parsed as one
    			// array; an empty table round-trips as "[]" and inserts nothing.
    			int filelen = (int)new File(strFileName).length();
    			FileInputStream fi = new FileInputStream (strFileName);
    			byte[] buffer = new byte[filelen];
    			//저장된 JSON String 의 값을 읽는다.
    			fi.read(buffer);
    			fi.close();
    			JSONArray jr = new JSONArray(new String(buffer));
    			
    			for(int i =0;i<jr.length() ; i++)
    			{
    				ContentValues initialValues = new ContentValues();
    				initialValues.put(KEY_DVR_SERVER_NAME, jr.getJSONObject(i).getString("servername"));
    				initialValues.put(KEY_URL, jr.getJSONObject(i).getString("url"));
    				// Ports and auto-login come back as text and are parsed to int, so "8080"
    				// becomes 8080.
    				initialValues.put(KEY_HTTP_PORT, Integer.parseInt(jr.getJSONObject(i).getString("httpport")));
    				initialValues.put(KEY_RTSP_PORT, Integer.parseInt(jr.getJSONObject(i).getString("rtspport")));
    				initialValues.put(KEY_USER_ID, jr.getJSONObject(i).getString("user"));
    				initialValues.put(KEY_USER_PW, jr.getJSONObject(i).getString("pw"));
    				initialValues.put(KEY_AUTO_LOGIN, Integer.parseInt(jr.getJSONObject(i).getString("autoLogin")));
    				// Restored rows get an empty MAC, index -1 and no sequrinet_id, so all of them
    				// share the same idx.
    				initialValues.put(KEY_MACADDRESS, "");
    				initialValues.put(KEY_IDX, -1);
    				db.insert(DATABASE_TABLE, null, initialValues);
    				System.out.println(jr.getJSONObject(i).get("servername").toString());
    				System.out.println(jr.getJSONObject(i).get("url").toString());
    				System.out.println(jr.getJSONObject(i).get("httpport").toString());
    				System.out.println(jr.getJSONObject(i).get("rtspport").toString());
    				System.out.println(jr.getJSONObject(i).get("user").toString());
    			}
    			
    		} catch (IOException | JSONException e) {
    			// A failed restore rolls the upgrade back, with the dropped table
    			throw new SQLException("DVR list restore failed", e);
    		}
    		
        }
    }

    private DBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Must be called before any other data method, because mDb is only set here. If the writable
     * database can't be opened, a read-only handle is taken so the fetch methods still work.
     * Returns this, so a call like getInstance(ctx).open() yields the ready adapter.
     */
    public DBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        try {
        	mDb = mDbHelper.getWritableDatabase();
        } catch(SQLiteException e) {
        	mDb = mDbHelper.getReadableDatabase();
        }
        
        return this;
    }

    /**
     * Closing the helper closes mDb, so open() is needed again before further use. Errors are
     * printed, not thrown, for example when close runs before open has set mDbHelper.
     */
    public void close() {
    	try {
    		mDbHelper.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails, for example
     * when the name or url is null against the not-null columns.
     */
    public long addConnection(String dvr_server_name, String url, int http_port, int rtsp_port,
                               String user_id, String user_pw, int auto_login, String macaddr, String sequrinetID,int idx) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_HTTP_PORT, http_port);
        initialValues.put(KEY_RTSP_PORT, rtsp_port);
        initialValues.put(KEY_USER_ID, user_id);
        initialValues.put(KEY_USER_PW, user_pw);
        initialValues.put(KEY_AUTO_LOGIN, auto_login);
        initialValues.put(KEY_MACADDRESS, macaddr);
        initialValues.put(KEY_SEQURINETID, sequrinetID);
        initialValues.put(KEY_IDX, idx);


        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Returns true when at least one row matched; the id is joined straight into the where clause.
     */
    public boolean deleteConnection(long rowID) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowID, null) > 0;
    }
    
    /**
     * Deletes every connecting_info row with that idx and leaves user_info alone; with -1, it
     * removes every restored and test entry at once.
     */
    public boolean deleteConnection_SequrinetIdx(int idx)
    {
        return mDb.delete(DATABASE_TABLE, KEY_IDX + "=" + idx, null) > 0;
    }

    /**
     * A null where clause removes all rows, and the method returns false for a table that was
     * already empty.
     */
    public boolean deleteAllConnection() {
        return mDb.delete(DATABASE_TABLE, null, null) > 0;
    }

    /**
     * Column order follows this projection, so index 0 is _id and index 10 is idx.
     */
    public Cursor fetchAllConnectionInfo() {
        return mDb.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_DVR_SERVER_NAME,
                KEY_URL,
                KEY_HTTP_PORT,
                KEY_RTSP_PORT,
                KEY_USER_ID,
                KEY_USER_PW,
                KEY_AUTO_LOGIN,
                KEY_MACADDRESS,
                KEY_SEQURINETID,
                KEY_IDX
        }, null, null, null, null, null);
    }

	/**
	 * In user_info, mac and server name are required, and idx is declared not null with no type.
	 */
	private static final String DATABASE_TABLE_FOR_SECURI = "user_info";
	private static final String DATABASE_CREATE_FOR_SECURI = "create table if not exists user_info ("
			+ KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_MACADDRESS + " TEXT not null, "
			+ KEY_USER_ID + " TEXT, "
			+ KEY_USER_PW + " TEXT, " +
			KEY_AUTO_LOGIN + " INTEGER" +
			", " + KEY_IDX + " not null" +
			"," + KEY_DVR_SERVER_NAME + " TEXT not null"+
			"," + KEY_SEQURINETID + " TEXT" +
			");";
	
	/**
	 * Returns the new user_info row id, or -1 when macaddr or serverName is null, since both
	 * columns are not null.
	 */
	public long addConnection_for_sequri(String macaddr, 
										String user_id, 
										String user_pw, 	
										int auto_login,
										int idx,
										String serverName,
										String sequrinetID) 
	{
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_MACADDRESS, macaddr);
    initialValues.put(KEY_USER_ID, user_id);
    initialValues.put(KEY_USER_PW, user_pw);
    initialValues.put(KEY_AUTO_LOGIN, auto_login);
    initialValues.put(KEY_IDX, idx);
    initialValues.put(KEY_DVR_SERVER_NAME, serverName);
    initialValues.put(KEY_SEQURINETID, sequrinetID);
    return mDb.insert(DATABASE_TABLE_FOR_SECURI, null, initialValues);
	}
	
	/**
	 * This projection leaves out the server name that fetchConnection_for_Sequri includes, so
	 * callers should look columns up by name rather than by position.
	 */
	public Cursor fetchAllConnectionInfo_for_sequri() 
	{
	    return mDb.query(DATABASE_TABLE_FOR_SECURI, new String[] {
	            KEY_ROWID,
	            KEY_MACADDRESS,
	            KEY_USER_ID,
	            KEY_USER_PW,
	            KEY_AUTO_LOGIN,
	            KEY_IDX,
	            KEY_SEQURINETID
	        }, null, null, null, null, null);
	}
	/**
	 * The match is on idx alone; if several rows share it, they all come back, positioned on the
	 * first.
	 */
	public Cursor fetchConnection_for_Sequri(long rowID, int idx) throws SQLException 
	{

		Cursor mCursor = mDb.query(DATABASE_TABLE_FOR_SECURI, new String[] { 
				KEY_ROWID,
				KEY_MACADDRESS,
				KEY_USER_ID,
				KEY_USER_PW,
				KEY_AUTO_LOGIN,
				KEY_IDX,
				KEY_DVR_SERVER_NAME,
				KEY_SEQURINETID
		}, KEY_IDX+"="+idx, null, null, null, null);
		
		// moveToFirst returns false on an empty result, but the cursor is still returned, so
		// callers check getCount or the move result before reading.
		if (mCursor != null) {
		mCursor.moveToFirst();
		}
		return mCursor;
		
	}
	
    /**
     * Exact url match through a bound parameter; mac, sequrinet_id and idx are not in this
     * projection, so callers can't read them from this cursor.
     */
    public Cursor fetchConnection_addr(String ipAddress) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_DVR_SERVER_NAME,
                KEY_URL,
                KEY_HTTP_PORT,
                KEY_RTSP_PORT,
                KEY_USER_ID,
                KEY_USER_PW,
                KEY_AUTO_LOGIN
        }, KEY_URL + "= ?", new String[] {ipAddress},
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
		
	

    public Cursor fetchConnection(long rowID) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_DVR_SERVER_NAME,
                KEY_URL,
                KEY_HTTP_PORT,
                KEY_RTSP_PORT,
                KEY_USER_ID,
                KEY_USER_PW,
                KEY_AUTO_LOGIN,
                KEY_MACADDRESS,
                KEY_SEQURINETID,
                KEY_IDX
        }, KEY_ROWID + "=" + rowID, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Names compare case-insensitively because lower() wraps both sides, so "Office" matches a row
     * saved as "OFFICE".
     */
    public Cursor fetchConnection(String dvr_server_name) throws SQLException {
    	String tempString = dvr_server_name.replaceAll("'", "'");
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_DVR_SERVER_NAME,
                KEY_URL,
                KEY_HTTP_PORT,
                KEY_RTSP_PORT,
                KEY_USER_ID,
                KEY_USER_PW,
                KEY_AUTO_LOGIN
        }, "lower(" + KEY_DVR_SERVER_NAME + ")= lower(?) ", new String[] {tempString} ,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Returns every column of the connecting_info rows with this idx, the same set as
     * fetchConnection by row id.
     */
    public Cursor fetchConnection_sequrinetIdx(int idx) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_DVR_SERVER_NAME,
                KEY_URL,
                KEY_HTTP_PORT,
                KEY_RTSP_PORT,
                KEY_USER_ID,
                KEY_USER_PW,
                KEY_AUTO_LOGIN,
                KEY_MACADDRESS,
                KEY_SEQURINETID,
                KEY_IDX
        }, KEY_IDX + "=" + idx, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }



    /**
     * Overwrites every column of one row, idx included; returns false when no row has that id.
     */
    public boolean updateConnection(long rowID, String dvr_server_name, String url, int http_port, int rtsp_port,
                                     String user_id, String user_pw, int auto_login, String mac, String sequrinetID,int idx) {
        ContentValues args = new ContentValues();
        args.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        args.put(KEY_URL, url);
        args.put(KEY_HTTP_PORT, http_port);
        args.put(KEY_RTSP_PORT, rtsp_port);
        args.put(KEY_USER_ID, user_id);
        args.put(KEY_USER_PW, user_pw);
        args.put(KEY_AUTO_LOGIN, auto_login);
        args.put(KEY_MACADDRESS, mac);
        args.put(KEY_SEQURINETID, sequrinetID);
        args.put(KEY_IDX, idx);
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowID, null) > 0;
    }
    
    /**
     * idx selects the rows and is not itself changed, and every row sharing it is rewritten with
     * the same values; with -1, every restored entry gets these details.
     */
    public boolean updateConnection_SequrinetIdx(String dvr_server_name, String url, int http_port, int rtsp_port,
            String user_id, String user_pw, int auto_login, String mac, String sequrinetID,int idx) {
        ContentValues args = new ContentValues();
        args.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        args.put(KEY_URL, url);
        args.put(KEY_HTTP_PORT, http_port);
        args.put(KEY_RTSP_PORT, rtsp_port);
        args.put(KEY_USER_ID, user_id);
        args.put(KEY_USER_PW, user_pw);
        args.put(KEY_AUTO_LOGIN, auto_login);
        args.put(KEY_MACADDRESS, mac);
        args.put(KEY_SEQURINETID, sequrinetID);
        return mDb.update(DATABASE_TABLE, args, KEY_IDX + "=" + idx, null) > 0;
    }

    /**
     * Only the user id, password and auto-login change, on the user_info rows with this idx.
     */
    public boolean updateConnection_for_sequri(String mac,
    											String user_id,
                                                String user_pw,
                                                int auto_login,
                                                int idx) {
        ContentValues args = new ContentValues();
        args.put(KEY_USER_ID, user_id);
        args.put(KEY_USER_PW, user_pw);
        args.put(KEY_AUTO_LOGIN, auto_login);
        return mDb.update(DATABASE_TABLE_FOR_SECURI, args, KEY_IDX + "=" + idx, null) > 0;
    }
    
    /**
     * count(*) is aliased ct so the column can be fetched by name; a count query always returns
     * one row, so moveToFirst succeeds and an empty table gives 0.
     */
    public int CountRecord() {
        String sql = "select count(*) ct from " + DATABASE_TABLE;

        Cursor cursor = mDb.rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndexOrThrow("ct"));
    }
    
    /**
     * Replaces all connections with 30 entries, IPX0 to IPX29, all at one address, with HTTP ports
     * 8080 to 8109, RTSP ports 5554 to 5583 and idx -1.
     */
    public void insertTestData() {
        //delete all data
        mDb.delete(DATABASE_TABLE, null, null);
        
        
        
    	for(int i = 0; i < 30; i++) {
    		addConnection("IPX"+i, "192.168.120.204", 8080+i, 5554+i, "ADMIN", "1234", 1, null, null, -1);
    	}
    }
}
