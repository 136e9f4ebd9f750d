package com.zallalia.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallalia.util.Log;
import com.zallalia.util.Util;

public class LocalStorage {

	private static final String TAG = "LocalStorage";
	
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_USER = "user";
    public static final String KEY_PASSKEY = "passkey";
    public static final String KEY_BACKGROUND = "background";

    private static final String DATABASE_NAME = "history";
    private static final String DATABASE_TABLE = "friends";
    /**
     * Raising this version makes onUpgrade drop the table, losing every stored row.
     */
    private static final int DATABASE_VERSION = 5;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * Creates the friends table on first open and recreates it empty on any version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_CREATE =
            "create table friends (_id integer primary key autoincrement, "
                    + "ssid text not null, user text not null, passkey text not null, background number);";
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.d(TAG, DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS friends");
            onCreate(db);
        }
    }    
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created.
     * 
     * @param ctx the Context within which to work
     */
    public LocalStorage(Context ctx) {
        // No database is opened here; open() must be called before any query, and before close().
        this.mCtx = ctx;
    }
    
    /**
     * Open the history database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public LocalStorage open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }
    
    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long addUser(String ssid, String user, int bg, String key) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SSID, ssid);
        initialValues.put(KEY_USER, user);
        initialValues.put(KEY_PASSKEY, key);
        initialValues.put(KEY_BACKGROUND, bg);
        Log.d(TAG, "added " + ssid + " user " + user + " bg " + bg);        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    /**
     * Delete the entry with the given rowId
     * 
     * @param rowId id of entry to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteEntry(long rowId) {

        // True if at least one row with this id was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all entries in the database
     * 
     * @return Cursor over all entries
     */
    public Cursor fetchAllEntries() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SSID, KEY_USER, KEY_PASSKEY, KEY_BACKGROUND},
        		null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the entry that matches the given rowId
     * 
     * @param rowId id of entry to retrieve
     * @return Cursor positioned to matching entry, if found
     */
    public Cursor fetchEntry(long rowId) throws SQLException {

        Cursor cursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SSID, KEY_USER, KEY_PASSKEY, KEY_BACKGROUND},
            		KEY_ROWID + "=" + rowId, null, null, null, null, null);
        // On an empty result moveToFirst fails and the cursor has no current row; callers must
        // check before reading.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    /**
     * See if SSID exists already
     * 
     * @param ssid SSID to check
     * @return user if found or else ""
     */
    public String checkSSID(String ssid) {

    	Cursor c = null;
    	String user = "";
    	try {
            // Column order fixes the indexes used below: 1 is the SSID and 2 the user.
            c = mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_SSID, KEY_USER, KEY_BACKGROUND, KEY_PASSKEY},
            		null, null, null, null, null);
    	}
    	catch (SQLiteException e) {
    		// A failed query leaves c null, so the method returns "".
    		Log.d(TAG, e.toString());
    	}
    	if (c != null) {
        	Log.d(TAG, "history items: " + c.getCount());        	
            c.moveToFirst();
        	for (int i=0; i<c.getCount(); i++) {
        		String tmpSSID = c.getString(1);
        		// Every row is scanned, so with duplicate SSIDs the last matching row's user wins.
        		if (Util.removeQuotes(tmpSSID).equals(ssid)) {
        			user = c.getString(2);
        			Log.d(TAG, "found " + user);
        		}
        		c.moveToNext();
        	}
    		c.close();
    		return(user);
    	}
    	else {
        	Log.d(TAG, "No history found locally");
    		return("");
    	}
    }
    
    /**
     * Update the entry using the details provided. The entry to be updated is
     * specified using the rowId, and it is altered to use the SSID, user and
     * key values passed in; the background flag is reset to 0
     * 
     * @param rowId id of entry to update
     * @param ssid SSID to set
     * @param user user to set
     * @param key passkey to set
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateEntry(long rowId, String ssid, String user, String key) {
        ContentValues args = new ContentValues();
        args.put(KEY_SSID, ssid);
        args.put(KEY_USER, user);
        args.put(KEY_PASSKEY, key);
        // Every update clears the background value to 0 regardless of its previous value.
        args.put(KEY_BACKGROUND, 0);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
