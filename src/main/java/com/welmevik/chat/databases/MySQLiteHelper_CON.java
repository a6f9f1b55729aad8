/*
 * Opens conversations.db and creates its single conversations table on first open. An upgrade
 * drops the table and rebuilds it empty, so every stored conversation is lost.
 */
package com.welmevik.chat.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The conversations database: one summary row per remote party.
 */
public class MySQLiteHelper_CON extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "conversations.db";
	/**
	 * Raising this number runs onUpgrade on the next open, which discards all conversation rows.
	 */
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper_CON(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table conversations (_id integer primary key autoincrement, "
				+ "remoteparty text, lasttext text, timestamp text, lastmsgstatus integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists conversations");
		onCreate(db);
	}
}
