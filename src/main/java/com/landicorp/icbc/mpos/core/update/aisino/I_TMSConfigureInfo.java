/*
 * Holds one 56-byte configuration entry from the merged file header; toBean slices it into its
 * fields.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

/**
 * 合并文件头中的一条配置(56)：版本(16) 起始地址(4) 结束地址(4) 保留(32)
 */
public class I_TMSConfigureInfo {
	private byte[] version = new byte[16];
	private byte[] startAddr = new byte[4];
	private byte[] endAddr = new byte[4];

	/**
	 * Reads only bytes 0 to 23: version at 0, start address at 16, end address at 20. The 32
	 * reserved bytes are not kept.
	 */
	public void toBean(byte[] b) {
		version = I_TmsUtils.subBytes(b, 0, 16);
		startAddr = I_TmsUtils.subBytes(b, 16, 4);
		endAddr = I_TmsUtils.subBytes(b, 20, 4);
	}

	public byte[] getVersion() {
		return version;
	}

	public byte[] getStartAddr() {
		return startAddr;
	}

	public byte[] getEndAddr() {
		return endAddr;
	}
}
