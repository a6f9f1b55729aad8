package com.welmevik.chat.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.Message;

/**
 * Uploads an image to the chat server's /upload/ folder, then sends its link to the peer in msg.
 * The row goes UPLOADING, then SEND, or UPLOAD_FAIL when the upload does not go through.
 */
public class FileUploadsHandler extends AsyncTask<ArrayList<?>, Void, Void> {

	private Context mContext;
	private String filePath;
	private String sendTo;
	private Message msg;

	public FileUploadsHandler(Context context, String filePath, String sendTo, Message msg) {
		this.mContext = context;
		this.filePath = filePath;
		this.sendTo = sendTo;
		this.msg = msg;
	}

	@Override
	protected Void doInBackground(ArrayList<?>... params) {
		MyChatManager chatManager = MyChatManager.getInstance(mContext);
		chatManager.changeMsgStatus(sendTo, msg.getPacketID(), MyChatManager.Status.UPLOADING.intValue);

		File file = new File(filePath);
		String url = "http://" + chatManager.HOST + "/upload/" + msg.getPacketID() + "_" + file.getName();
		try {
			if (file.isFile()) {
				HttpPut put = new HttpPut(url);
				put.setEntity(new FileEntity(file, "application/octet-stream"));
				HttpResponse response = new DefaultHttpClient().execute(put);
				EntityUtils.consume(response.getEntity());
				int code = response.getStatusLine().getStatusCode();
				if (code >= 200 && code < 300) {
					msg.setBody(MyChatManager.HTTP_MSG_IMAGE_HEADER + url);
					// SEND goes first, so that a fast receipt's DELIVERED is not overwritten.
					chatManager.changeMsgStatus(sendTo, msg.getPacketID(), MyChatManager.Status.SEND.intValue);
					chatManager.sendMsgUsingMessageObject(msg);
					return null;
				}
			}
		} catch (Exception e) {
			Log.e("FileUploadsHandler", "Upload of " + filePath + " failed: " + e);
		}
		chatManager.changeMsgStatus(sendTo, msg.getPacketID(), MyChatManager.Status.UPLOAD_FAIL.intValue);
		return null;
	}
}
