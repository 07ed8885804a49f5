/*
 * Wraps android.util.Log behind one shared instance, ErrorLogger, and writes every level under the
 * single tag "App". The overloads that take only a Throwable use its string form as the message,
 * so the log line is never empty.
 */
package common.util.log;

import android.util.Log;

/**
 * The app's logger, over android.util.Log. Code logs through the shared instance, Logger.ErrorLogger.
 */
public class Logger {

	public static final Logger ErrorLogger = new Logger();

	private static final String TAG = "App";

	public void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void debug(String msg, Throwable t) {
		Log.d(TAG, msg, t);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void info(String msg, Throwable t) {
		Log.i(TAG, msg, t);
	}

	/**
	 * String.valueOf gives "null" instead of throwing when t is null.
	 */
	public void info(Throwable t) {
		Log.i(TAG, String.valueOf(t), t);
	}

	public void warn(String msg) {
		Log.w(TAG, msg);
	}

	public void warn(String msg, Throwable t) {
		Log.w(TAG, msg, t);
	}

	public void error(String msg) {
		Log.e(TAG, msg);
	}

	public void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public void error(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
