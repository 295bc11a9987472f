/*
 * Holds a DOWN request payload. toBean replaces each field with a slice of the input, and the
 * getters return those arrays as they are.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

/**
 * 下载请求(DOWN)：文件名(32) 偏移(4) 块数(2) 块大小(2) 速率(4) 机型(8)
 */
public class I_TMSDownFileReq {
	private byte[] fname = new byte[32];
	private byte[] foff = new byte[4];
	private byte[] blkNum = new byte[2];
	private byte[] blkSize = new byte[2];
	private byte[] rate = new byte[4];
	private byte[] posModel = new byte[8];

	/**
	 * The field sizes sum to 32+4+2+2+4+8 = 52 bytes, so b must hold at least 52 bytes.
	 */
	public void toBean(byte[] b) {
		fname = I_TmsUtils.subBytes(b, 0, 32);
		foff = I_TmsUtils.subBytes(b, 32, 4);
		blkNum = I_TmsUtils.subBytes(b, 36, 2);
		blkSize = I_TmsUtils.subBytes(b, 38, 2);
		rate = I_TmsUtils.subBytes(b, 40, 4);
		posModel = I_TmsUtils.subBytes(b, 44, 8);
	}

	public byte[] getFname() {
		return fname;
	}

	public byte[] getFoff() {
		return foff;
	}

	public byte[] getBlkNum() {
		return blkNum;
	}

	public byte[] getBlkSize() {
		return blkSize;
	}

	public byte[] getRate() {
		return rate;
	}

	public byte[] getPosModel() {
		return posModel;
	}
}
