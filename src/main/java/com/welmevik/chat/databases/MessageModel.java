/*
 * Plain holder for one row of a per-party message table: row id, sender, text, timestamp, status
 * and delivery id. Status and path updates find a row by its delivery id, as ChatStorageTest
 * updates "id2" by the id given to createMessage. timeStamp can be set but not read here.
 */
package com.welmevik.chat.databases;

public class MessageModel {

	private long id;
	private String sender;
	private String text;
	private String timeStamp;
	private int status;
	private String delieveryID;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDelieveryID() {
		return delieveryID;
	}

	public void setDelieveryID(String delieveryID) {
		this.delieveryID = delieveryID;
	}
}
