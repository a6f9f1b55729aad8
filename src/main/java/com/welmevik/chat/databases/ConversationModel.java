/*
 * Plain holder for one row of the conversations table: row id, remote party, last message text,
 * its timestamp and that last message's status. timeStamp has a setter but no getter, so it can be
 * filled in but not read back through this class.
 */
package com.welmevik.chat.databases;

public class ConversationModel {

	private long id;
	private String remoteparty;
	private String lastText;
	private String timeStamp;
	private int lastMsgStatus;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getRemoteparty() {
		return remoteparty;
	}

	public void setRemoteparty(String remoteparty) {
		this.remoteparty = remoteparty;
	}

	public String getLastText() {
		return lastText;
	}

	public void setLastText(String lastText) {
		this.lastText = lastText;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getLastMsgStatus() {
		return lastMsgStatus;
	}

	public void setLastMsgStatus(int lastMsgStatus) {
		this.lastMsgStatus = lastMsgStatus;
	}
}
