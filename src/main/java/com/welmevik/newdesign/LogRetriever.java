/*
 * Appends lines to a log file in the external storage root. appendLog is synchronized so lines
 * from concurrent callers do not interleave, and write errors are only logged.
 */
package com.welmevik.newdesign;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log file on external storage.
 */
public class LogRetriever {

	public static File getLogFile() {
		return new File(Environment.getExternalStorageDirectory(), "bririvex_log.txt");
	}

	public static synchronized void appendLog(String text) {
		try {
			// true opens in append mode; an absent file is created.
			FileWriter writer = new FileWriter(getLogFile(), true);
			try {
				writer.write(text + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e("LogRetriever", "Cannot write the log file: " + e);
		}
	}
}
