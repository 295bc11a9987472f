/*
 * Holds two process-wide boolean flags, write-file and inner-test, both false until their static
 * setters change them.
 */
package com.landicorp.landi_tms_send;

public final class L_Constants {
	private static boolean writeFile = false;
	private static boolean innerTest = false;

	public static boolean getFlagWriteFile() {
		return writeFile;
	}

	public static void setFlagWriteFile(boolean bWriteFile) {
		writeFile = bWriteFile;
	}

	public static boolean getFlagInnerTest() {
		return innerTest;
	}

	public static void setFlagInnerTest(boolean bInnerTest) {
		innerTest = bInnerTest;
	}
}
