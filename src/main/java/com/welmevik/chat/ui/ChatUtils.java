package com.welmevik.chat.ui;

import com.bririvex.dialer.BuildConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChatUtils {

	public static boolean isDebug = BuildConfig.DEBUG;

	/**
	 * Turns "dd-MMM-yyyy hh:mm:ss a" (default locale) into "yyyy-MM-dd HH:mm:ss", which sorts
	 * as text in time order. Text that does not parse is returned as it is.
	 */
	public static String parseDateToyyyyMMdd_hhmmss(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
					new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a").parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
			return time;
		}
	}
}
