package com.torbebex.ad;

import android.util.Log;

/**
 * The SDK's log: one line per event, at the given level.
 */
public class TorbebexLogger {
	private static final String TAG = "Torbebex";

	public enum LogLevels { Debug, Error }

	public static void createLog(LogLevels level, String where, String message, String detail) {
		String line = where + " : " + message + " " + detail;
		if (level == LogLevels.Error) {
			Log.e(TAG, line);
		} else {
			Log.d(TAG, line);
		}
	}
}
