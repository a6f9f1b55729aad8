/*
 * Value object for one row of MsgProvider's messages table. The constructor takes every field
 * except read, which callers set directly before getContentValues maps each field to its column
 * name for an insert; _id and status are not among the values put.
 */
package com.welmevik.dialer;

import android.content.ContentValues;
import android.net.Uri;

/**
 * One SIP message as MsgProvider stores it; msg is the message's object id.
 */
public class SipMessage {

	/**
	 * Base of the whole table; MsgProvider.insert appends the new row id to it.
	 */
	public static final Uri MESSAGE_URI = Uri.parse("content://" + MsgManager.AUTHORITY + "/messages");
	/** thread/<party>: every message that party sent or received */
	public static final Uri THREAD_ID_URI_BASE = Uri.parse("content://" + MsgManager.AUTHORITY + "/thread");

	private String sender;
	private String receiver;
	private String contact;
	private String body;
	private String mimeType;
	private long date;
	private int type;
	private String msg;
	public boolean read;

	public SipMessage(String sender, String receiver, String contact, String body, String mimeType,
			long date, int type, String msg) {
		this.sender = sender;
		this.receiver = receiver;
		this.contact = contact;
		this.body = body;
		this.mimeType = mimeType;
		this.date = date;
		this.type = type;
		this.msg = msg;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("receiver", receiver);
		values.put("contact", contact);
		values.put("body", body);
		values.put("mime_type", mimeType);
		values.put("date", date);
		values.put("type", type);
		// SQLite stores this boolean as 1 or 0 in the integer read column.
		values.put("read", read);
		values.put("msg", msg);
		return values;
	}
}
