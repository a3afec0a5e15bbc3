/*
 * Static wrappers over android.util.Log at debug, error, verbose and info levels; d and e do the
 * same as debug and error, and log writes at verbose. The class also holds two global flags that
 * other code reads.
 */
package batman.android.addressbooks.util;

import android.util.Log;

/**
 * The app's log: every level writes to android.util.Log under the caller's tag.
 */
public class Logger {

	/**
	 * While set, the app sends no analytics and never asks for a sync.
	 */
	public static boolean debugMode = false;

	/**
	 * While set, ads are requested as test ads.
	 */
	public static boolean debugEnabled = false;

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void log(String tag, String message) {
		Log.v(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}
}
