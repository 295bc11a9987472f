package com.landicorp.landi_tms_send;

import android.util.Log;

/**
 * Static wrapper over android.util.Log that one process-wide flag can silence. The flag is shared
 * by every caller.
 */
public class L_BluetoothLog {
	/* using to debug */

	private final static String DEBUG_TAG = "BluetoothLog";

	private static boolean logEnable = true;

	/****************************************************************
	 * Function : get bluetooth log status
	 * Parameters :none
	 * Returns : current value of logStatus
	 ***************************************************************/
	public static boolean getBluetoothLogStatus() {
		return logEnable;
	}

	/**
	 * Function : set bluetooth log enable ,if this value is not set,the default enable is true
	 *
	 * @param Enable :input true to enbale log, false to disable log
	 */
	public static void setBluetoothLog(boolean Enable) {
		// This goes straight to Log, so the change is recorded even when logging is being turned
		// off.
		Log.d(DEBUG_TAG, "log enable=" + Enable);
		logEnable = Enable;
	}

	public static int v(String tag, String msg) {
		// When disabled this returns 1 instead of the byte count from Log, so the result cannot
		// show whether anything was written.
		return (logEnable ? Log.v(tag, msg) : 1);
	}

	public static int d(String tag, String msg) {

		return (logEnable ? Log.d(tag, msg) : 1);
	}

	public static int i(String tag, String msg) {
		return (logEnable ? Log.i(tag, msg) : 1);
	}

	public static int w(String tag, String msg) {
		return (logEnable ? Log.w(tag, msg) : 1);
	}

	public static int e(String tag, String msg) {
		return (logEnable ? Log.e(tag, msg) : 1);

	}

	public static int e(String tag, String msg, Throwable tr) {
		return (logEnable ? Log.e(tag, msg, tr) : 1);

	}
}
