/*
 * Background task that fetches a chat image over HTTP and records the result in the message table.
 * doInBackground cuts the link prefix off body, saves the response under the app's files folder
 * and returns the file's path, or null on any failure. onPostExecute then uses that path or null
 * to mark the row of sendBy and packetID as downloaded or as failed.
 */
package com.welmevik.chat.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the image whose link follows HTTP_MSG_IMAGE_HEADER in body into the app's files
 * folder; once done, the row of packetID holds LOCAL_MSG_IMAGE_HEADER and the local path.
 */
public class FileDownloadHandler extends AsyncTask<Void, Void, String> {

	private Context mContext;
	private String sendBy;
	private String body;
	private String packetID;

	public FileDownloadHandler(Context context, String sendBy, String body, String packetID) {
		this.mContext = context;
		this.sendBy = sendBy;
		this.body = body;
		this.packetID = packetID;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The link is everything after the header's length; body must therefore begin with that
		// header.
		String url = body.substring(MyChatManager.HTTP_MSG_IMAGE_HEADER.length());
		// The file takes the link's last path segment, e.g. ".../upload/p_a.png" saves as
		// files/p_a.png; links sharing that segment share one file.
		File file = new File(mContext.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			// Any status but 200 counts as failure, and no file is opened.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				response.getEntity().writeTo(out);
			} finally {
				// Closing in finally releases the stream even when writeTo throws.
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("FileDownloadHandler", "Download of " + url + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		// onPostExecute runs on the UI thread, after doInBackground returns.
		MyChatManager chatManager = MyChatManager.getInstance(mContext);
		if (path != null) {
			chatManager.updateMsgPathAsReceivedInMsgTable(sendBy, packetID,
					MyChatManager.Status.DOWNLOAD_COMPLETED.intValue, MyChatManager.LOCAL_MSG_IMAGE_HEADER + path);
		} else {
			chatManager.changeMsgStatus(sendBy, packetID, MyChatManager.Status.DOWNLOAD_FAILED.intValue);
		}
	}
}
