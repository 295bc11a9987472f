/*
 * Debug output gated by one static flag that starts true and is switched with setDebug. d writes
 * to the Android log and substitutes "null" for a null or empty message; the hex dumps write to
 * standard output, 16 bytes per row.
 */
package com.landicorp.icbc.mpos.core.util;

import android.util.Log;

import java.util.Arrays;

public final class DebugHelper {

	private static boolean DEBUG = true;
	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			if (msg != null && msg.length() > 0) {
				Log.d(tag, msg);
			}else {
				Log.d(tag, "null");
			}
		}
	}

	/**
	 * 自定义标签
	 *
	 * @param str
	 */
	public static void fwh(String str) {
		if (DEBUG) {
			d("fwh", "-------------" + str);
		}
	}

	/**
	 * 以16进制数据输出日志
	 *
	 * @param msg
	 * @param bytes
	 */
	public static void dumpHexOnly(String msg, byte[] bytes) {
		if (DEBUG) {
			byte [] data= new byte[20];
			System.out.print(msg);
			System.out.println();
			// Twenty spaces indent each hex row; each byte prints as two uppercase hex digits and
			// a space, 0x0A as "0A ".
			Arrays.fill(data, (byte )' ');

			System.out.println();
			System.out.printf(new String(data));

			for (int i = 0; i < bytes.length; i++) {
				// Breaks before every 16th byte except the first, whose row was started above.
				if (i % 16 == 0 && i!=0) {
					System.out.println();
					System.out.printf(new String(data));
				}
				System.out.printf("%02X ", bytes[i]);
			}
		}

	}

	/**
	 * 以16进制数据输出日志
	 *
	 * @param bytes
	 */
	public static void dumpHex(byte[] bytes) {
		dumpHex(null, bytes);
	}
	public static void dumpHex(String msg, byte[] bytes) {
		// Null bytes print nothing; the header shows the message, empty if null, and the length.
		if (DEBUG && bytes != null) {
			System.out.printf("--------------- %s(len:%d) -------------\n",
					msg == null ? "" : msg, bytes.length);
			StringBuilder sBuilder = new StringBuilder();

			for (int i = 0; i < bytes.length; i++) {
				// Also true for byte 0, so the hex starts on the line after the header.
				if (i % 16 == 0) {
					sBuilder.append("\n");
				}
				sBuilder.append(String.format("%02X ", bytes[i]));
			}
			System.out.println(sBuilder.toString());
			System.out.println("");
		}
	}
}
