package com.welmevik.chat.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messages database: one table a remote party, made on first use by addTable.
 */
public class MySQLiteHelper_MES extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "messages.db";
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper_MES(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * tableName must already be a quoted identifier, as MessageDataSource makes it.
	 */
	public void addTable(SQLiteDatabase database, String tableName) {
		database.execSQL("create table if not exists " + tableName
				+ " (_id integer primary key autoincrement, sender text, text text, "
				+ "timestamp text, status integer, message_delievery_id text)");
	}
}
