/*
 * Content provider over one messages table in sipmessages.db, addressed by three URI shapes. where
 * and args turn a URI into its own SQL condition and bound values, then append the caller's
 * selection and arguments after them, so query, update and delete all filter the same way. insert
 * accepts only the plain messages URI and returns the new row's URI built from
 * SipMessage.MESSAGE_URI.
 */
package com.welmevik.dialer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The app's SIP message store: messages, messages/<id>, and thread/<party> (every message that
 * party sent or received). The columns stand in the order that MsgManager reads by position.
 */
public class MsgProvider extends ContentProvider {

	private static final String TABLE = "messages";
	private static final int MESSAGES = 1;
	private static final int MESSAGE_ID = 2;
	private static final int THREAD = 3;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(MsgManager.AUTHORITY, "messages", MESSAGES);
		// # matches only numeric segments, so messages/abc matches nothing and where throws for
		// it.
		matcher.addURI(MsgManager.AUTHORITY, "messages/#", MESSAGE_ID);
		// * matches one segment of any text; that segment becomes both bound values of the thread
		// condition.
		matcher.addURI(MsgManager.AUTHORITY, "thread/*", THREAD);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Nothing is opened here; the helper creates or opens the file on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new SQLiteOpenHelper(getContext(), "sipmessages.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, sender text, "
						+ "receiver text, body text, contact text, mime_type text, date integer, type integer, "
						+ "status integer, read integer default 0, msg text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case MESSAGES:
		case THREAD:
			return MsgManager.BASE_DIR_TYPE;
		case MESSAGE_ID:
			return MsgManager.BASE_ITEM_TYPE;
		default:
			return null;
		}
	}

	/** The uri's own condition, joined to the caller's selection; its values come first. */
	private String where(Uri uri, String selection) {
		String own;
		switch (matcher.match(uri)) {
		case MESSAGES:
			// The plain URI adds no condition, so a null selection touches every row.
			return selection;
		case MESSAGE_ID:
			own = "_id=?";
			break;
		case THREAD:
			own = "(sender=? OR receiver=?)";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Example: thread/1002 with selection "read=0" gives "(sender=? OR receiver=?) AND
		// (read=0)"; the parentheses stop an OR in the caller's text from loosening the uri's
		// condition.
		return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		String segment = uri.getLastPathSegment();
		String[] own;
		switch (matcher.match(uri)) {
		case MESSAGE_ID:
			own = new String[] { segment };
			break;
		case THREAD:
			own = new String[] { segment, segment };
			break;
		default:
			// Unknown URIs also land here, but every caller evaluates where first, which has
			// already thrown for them.
			return selectionArgs;
		}
		if (selectionArgs == null) {
			return own;
		}
		// Own values go first to line up with where's placeholders, e.g. thread/1002 with args
		// {"0"} gives {"1002", "1002", "0"}.
		String[] all = new String[own.length + selectionArgs.length];
		System.arraycopy(own, 0, all, 0, own.length);
		System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != MESSAGES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		// A failed insert gives id -1 and so the URI messages/-1.
		return ContentUris.withAppendedId(SipMessage.MESSAGE_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
	}
}
