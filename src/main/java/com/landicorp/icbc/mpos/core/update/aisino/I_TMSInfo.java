/*
 * Serializes the LIST reply: a 276-byte header (32+32+211+1) followed by fcnt file entries of 52
 * bytes each, taken in order from arrFileInfo.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

import java.io.ByteArrayOutputStream;

/**
 * 文件列表(LIST)：应用版本(32) 参数版本(32) 保留(211) 文件数(1)，其后为各文件信息
 */
public class I_TMSInfo {
	public static final int MAX_FILES = 32;
	private final byte[] appVer = new byte[32];
	private final byte[] paramVer = new byte[32];
	private final byte[] reserved = new byte[211];
	private byte fcnt;
	/**
	 * Every slot starts as null, so callers must fill the first fcnt slots before calling toBytes.
	 */
	private final I_TMSFileInfo[] arrFileInfo = new I_TMSFileInfo[MAX_FILES];

	public byte[] getAppVer() {
		return appVer;
	}

	public byte[] getParamVer() {
		return paramVer;
	}

	public I_TMSFileInfo[] getArrFileInfo() {
		return arrFileInfo;
	}

	public byte getFcnt() {
		return fcnt;
	}

	public void setFcnt(byte fcnt) {
		this.fcnt = fcnt;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(appVer, 0, appVer.length);
		out.write(paramVer, 0, paramVer.length);
		out.write(reserved, 0, reserved.length);
		out.write(fcnt);
		// Masking with 0xFF reads fcnt as 0 to 255 instead of a negative number. fcnt must not
		// exceed 32. With fcnt 3 the output is 276 + 3*52 = 432 bytes.
		for (int i = 0; i < (fcnt & 0xFF); i++) {
			byte[] b = arrFileInfo[i].toBytes();
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}
}
