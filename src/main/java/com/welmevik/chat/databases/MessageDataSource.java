/*
 * Stores chat messages in SQLite with one table per remote party, named by an underscore plus the
 * party string and quoted as an identifier. open(tableName) picks the current table and asks the
 * helper to add it, and the insert, update and delete methods then act only on that table.
 * getAllMessage instead reads whichever party's table it is given, with no use of the current
 * table. Rows become MessageModel objects by column position in cursorToMessage.
 */
package com.welmevik.chat.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welmevik.chat.ui.ChatUtils;
import com.welmevik.chat.ui.MyChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper_MES dbHelper;
	Context mContext;
	private String[] allColumns = { "_id",
			"sender", "text",
			"timestamp",
			"status",
			"message_delievery_id" };
	/**
	 * Holds the already quoted table name set by open(), and stays null until open() is called.
	 */
	private String tableName;

	public MessageDataSource(Context context) {
		dbHelper = new MySQLiteHelper_MES(context);
		mContext = context;

	}

	/**
	 * For example, a party "123" gives the table name "_123" in double quotes, and addTable is
	 * called for that name every time this opens.
	 */
	public void open(String tableName) throws SQLException {
		this.tableName = quoteIdentifier("_" + tableName);
		database = dbHelper.getWritableDatabase();
		dbHelper.addTable(database, this.tableName);
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Stamps the row with the current time. The time is first formatted as "dd-MMM-yyyy hh:mm:ss
	 * a" and then converted by ChatUtils before it is stored.
	 */
	public MessageModel createMessage(String sendBy, String text,
			int messageStatus, String delieveryID) {

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
		String currentDateTimeString = df.format(c.getTime());
		currentDateTimeString = ChatUtils
				.parseDateToyyyyMMdd_hhmmss(currentDateTimeString);
		ContentValues values = new ContentValues();

		values.put("sender", sendBy);
		values.put("text", text);
		values.put("timestamp", currentDateTimeString);
		values.put("status", messageStatus);
		values.put("message_delievery_id", delieveryID);

		// Reads the row back by its new _id so the returned model includes the generated id.
		long insertId = database.insert(tableName, null, values);
		Cursor cursor = database.query(tableName, allColumns,
				"_id" + " = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		MessageModel newMessage = cursorToMessage(cursor);
		cursor.close();
		return newMessage;
	}

	/**
	 * Changes only rows whose status is UNREAD, and only in the table chosen by open().
	 */
	public void updateAllMsgStatusAsReadFromUnread() {
		ContentValues cv = new ContentValues();
		cv.put("status", MyChatManager.Status.READ.intValue);
		database.update(tableName, cv,"status"
				+ "=" + MyChatManager.Status.UNREAD.intValue, null);
	}

	/**
	 * Matches on the delivery id, so every row sharing that id gets the new status.
	 */
	public void updateMsgStatusAsReceivedInMsgTable(String delieveryId,
			int msgstatus) {
		ContentValues cv = new ContentValues();
		cv.put("status", msgstatus);
		database.update(tableName, cv,"message_delievery_id = ?",
				new String[]{String.valueOf(delieveryId)});
	}

	/**
	 * Overwrites the message text with the given path and sets the status in the same update.
	 */
	public void updateMsgPathAsReceivedInMsgTable(String delieveryId,
			int msgstatus, String path) {
		ContentValues cv = new ContentValues();
		cv.put("text", path);
		cv.put("status", msgstatus);
		database.update(tableName, cv,"message_delievery_id = ?",
				new String[]{String.valueOf(delieveryId)});
	}

	public void deleteMessage(MessageModel message) {
		long id = message.getId();
		if (ChatUtils.isDebug)
			System.out.println("Comment deleted with id: " + id);

		database.delete(tableName, "_id"
				+ " = " + id, null);

	}

	/**
	 * Builds the table name the same way open() does, so the same party string reaches the same
	 * table.
	 */
	public List<MessageModel> getAllMessage(String remoteParty) {
		remoteParty = quoteIdentifier("_" + remoteParty);
		List<MessageModel> messages = new ArrayList<MessageModel>();
		Cursor cursor = database.query(remoteParty, allColumns, null, null,
				null, null,"timestamp" + " ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MessageModel message = cursorToMessage(cursor);
			messages.add(message);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return messages;
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Column positions follow allColumns: 0 is _id and 5 is message_delievery_id.
	 */
	private MessageModel cursorToMessage(Cursor cursor) {
		MessageModel message = new MessageModel();
		message.setId(cursor.getLong(0));
		message.setSender(cursor.getString(1));
		message.setText(cursor.getString(2));
		message.setTimeStamp(cursor.getString(3));
		message.setStatus(cursor.getInt(4));
		message.setDelieveryID(cursor.getString(5));
		return message;
	}
}
