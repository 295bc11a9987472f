/*
 * Builds the FDAT payload from static buffers shared by every instance. Callers fill the arrays
 * through the static getters, then call toBytes to lay them out in order.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

/**
 * 文件数据(FDAT)：文件名(32) 偏移(4) 数据长度(4) 数据；发送中只有一个，故各项为静态
 */
public class I_TMSDownFileResp {
	private static final byte[] fname = new byte[32];
	private static final byte[] foff = new byte[4];
	private static final byte[] dataLen = new byte[4];
	private static final byte[] data = new byte[2048];

	public static byte[] getFname() {
		return fname;
	}

	public static byte[] getFoff() {
		return foff;
	}

	public static byte[] getDataLen() {
		return dataLen;
	}

	public static byte[] getData() {
		return data;
	}

	public byte[] toBytes() {
		// Always 2088 bytes, a 40-byte header plus 2048 data bytes, whatever dataLen says. Data
		// bytes past the real length keep whatever was last written to the shared buffer.
		byte[] out = new byte[40 + data.length];
		System.arraycopy(fname, 0, out, 0, 32);
		System.arraycopy(foff, 0, out, 32, 4);
		System.arraycopy(dataLen, 0, out, 36, 4);
		System.arraycopy(data, 0, out, 40, data.length);
		return out;
	}
}
