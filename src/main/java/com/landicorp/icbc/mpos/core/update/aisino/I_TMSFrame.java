/*
 * Decodes and encodes a TMS frame: a 4-byte header (STX, 2-byte length, command) followed by a
 * fixed 4096-byte data area.
 */
package com.landicorp.icbc.mpos.core.update.aisino;

/**
 * TMS帧：STX(1) 长度(2) 命令(1) 数据(含异或、MAC、ETX)
 */
public class I_TMSFrame {
	private byte stx;
	private final byte[] length = new byte[2];
	public byte cmd;
	public byte[] data = new byte[4096];

	public void setStx(byte stx) {
		this.stx = stx;
	}

	public byte[] getLength() {
		return length;
	}

	public byte getCmd() {
		return cmd;
	}

	public byte[] getData() {
		return data;
	}

	/** 解析收到的帧，数据区先清零 */
	public void toBean(byte[] frame) {
		// The frame must hold at least 4 bytes.
		stx = frame[0];
		length[0] = frame[1];
		length[1] = frame[2];
		cmd = frame[3];
		java.util.Arrays.fill(data, (byte) 0);
		// Copies at most 4096 payload bytes. Clearing first keeps the tail of a longer earlier
		// frame out of a shorter one. A 104-byte frame fills data[0..99] and leaves the rest zero.
		System.arraycopy(frame, 4, data, 0, Math.min(frame.length - 4, data.length));
	}

	public byte[] toBytes() {
		// Always 4100 bytes. The whole data area is sent, not cut down to the length field.
		byte[] out = new byte[4 + data.length];
		out[0] = stx;
		out[1] = length[0];
		out[2] = length[1];
		out[3] = cmd;
		System.arraycopy(data, 0, out, 4, data.length);
		return out;
	}
}
