/*
 * Writes through android.util.Log at error level, with DownloadBooster as the default tag.
 */
package com.dalsavio.da.util;

import android.util.Log;

public class Logger {

	public static void log(String msg) {
		log("DownloadBooster", msg);
	}

	public static void log(String tag, String msg) {
		Log.e(tag, msg);
	}
}
