/*
 * Debug logging that stays off until setLogFlag(true). Messages go to the Android debug log under
 * one fixed tag, with the caller's tag as a prefix.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

import android.util.Log;

import com.landicorp.icbc.mpos.core.util.ByteUtil;

/**
 * TMS下载日志，默认关闭
 */
public class I_Log {
	private static final String TAG = "I_tms";
	private static boolean logFlag = false;

	public static void setLogFlag(boolean flag) {
		logFlag = flag;
	}

	public static void writeLog(String tag, String msg) {
		if (logFlag) {
			Log.d(TAG, tag + ":" + msg);
		}
	}

	/** 十六进制输出 */
	public static void writeLog(String tag, byte[] data) {
		// Builds the hex text with ByteUtil, then passes it through the same flag check.
		writeLog(tag, ByteUtil.byte2hex(data));
	}

	public static void writeLog(Throwable t) {
		if (logFlag) {
			Log.e(TAG, "", t);
		}
	}
}
