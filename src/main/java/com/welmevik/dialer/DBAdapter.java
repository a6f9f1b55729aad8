/*
 * Call log kept in the calls table of calllog.db. open must run before insertCall or getAllCalls,
 * since both use the database it stores; close closes the helper and with it that database.
 */
package com.welmevik.dialer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's call log.
 */
public class DBAdapter {

	private static final String TABLE = "calls";
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		// The table is created on first open; with version fixed at 1, onUpgrade is never reached.
		helper = new SQLiteOpenHelper(context, "calllog.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, date integer, "
						+ "name text, number text, type integer, new integer, label text, duration integer, "
						+ "contactid text, username text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public DBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public long insertCall(long date, String name, String number, int type, int isNew, String label,
			long duration, String contactId, String username) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("name", name);
		values.put("number", number);
		values.put("type", type);
		values.put("new", isNew);
		values.put("label", label);
		values.put("duration", duration);
		values.put("contactid", contactId);
		values.put("username", username);
		// Returns the new row id, or -1 when SQLite rejects the row.
		return db.insert(TABLE, null, values);
	}

	/** Every call, newest first. */
	public Cursor getAllCalls() {
		// Only these six columns come back, so label, duration and username are not readable
		// through this cursor; callers look columns up by name.
		return db.query(TABLE, new String[] { "_id", "date", "name", "number", "type", "contactid" },
				null, null, null, null, "date DESC");
	}
}
