/*
 * One file-list entry. Callers write into the returned arrays, and toBytes puts them in field
 * order.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

/**
 * 文件列表中的一项：文件名(32) 版本(16) 大小(4)
 */
public class I_TMSFileInfo {
	private final byte[] fname = new byte[32];
	private final byte[] ver = new byte[16];
	private final byte[] fsize = new byte[4];

	public byte[] getFname() {
		return fname;
	}

	public byte[] getVer() {
		return ver;
	}

	public byte[] getFsize() {
		return fsize;
	}

	/**
	 * 32+16+4 = 52 bytes.
	 */
	public int size() {
		return fname.length + ver.length + fsize.length;
	}

	public byte[] toBytes() {
		byte[] out = new byte[size()];
		// The fields sit at offsets 0, 32 and 48.
		System.arraycopy(fname, 0, out, 0, 32);
		System.arraycopy(ver, 0, out, 32, 16);
		System.arraycopy(fsize, 0, out, 48, 4);
		return out;
	}
}
