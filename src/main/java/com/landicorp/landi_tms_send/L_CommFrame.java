package com.landicorp.landi_tms_send;

import java.util.ArrayList;
import java.util.List;

/**
 * One link frame. It is written as STX, type, number (2 bytes, high first), length (2 bytes, high
 * first), payload, LRC, ETX, then the extension bytes.
 */
public class L_CommFrame {

	private byte frameSTX = 0;

	private byte frameETX = 0;

	private int frameNumber = 0;

	private short frameLength = 0;

	private byte frameType = 0;

	private byte frameLRC = 0;

	private List<Byte> frameData = null;

	private List<Byte> frameExtension = null;

	/**
	 * 构造默认帧
	 */
	public L_CommFrame() {
		// frameExtension is not reset here and stays null from its initializer.
		this.frameSTX = 0;
		this.frameETX = 0;
		this.frameNumber = 0;
		this.frameLength = 0;
		this.frameType = 0; // type没定义，此处赋值为0
		this.frameLRC = 0;
		this.frameData = null;
	}

	/**
	 * Get the type field of the frame.
	 *
	 * @return The type field of the frame.
	 */
	public byte getFrameType() {
		return this.frameType;
	}

	/**
	 * Set the type field of the frame.
	 *
	 * @param frametype
	 *            The type field of the frame.
	 */
	public void setFrameType(byte frametype) {
		this.frameType = frametype;
	}

	/**
	 * Get the number field of the frame.
	 *
	 * @return The number field of the frame
	 */
	public int getFrameNumber() {
		return this.frameNumber;
	}

	/**
	 * Set the number field of frame .
	 *
	 * @param frame_num
	 *            The number field of frame .
	 */
	public void setFrameNumber(int frame_num) {
		this.frameNumber = frame_num;
	}

	/**
	 * Get the length field of frame .
	 *
	 * @return The length field of frame .
	 */
	public short getFrameLength() {
		return this.frameLength;
	}

	/**
	 * Set the length field of frame .
	 *
	 * @param frame_len
	 *            The length field of frame .
	 */
	public void setFrameLength(short frame_len) {
		this.frameLength = frame_len;
	}

	/**
	 * Get the LRC field of frame .
	 *
	 * @return The LRC field of frame .
	 */
	public byte getFrameLRC() {
		return this.frameLRC;
	}

	/**
	 * Set the LRC field of frame .
	 *
	 * @param LRC
	 *            The LRC field of frame .
	 */
	public void setFrameLRC(byte LRC) {
		this.frameLRC = LRC;
	}

	/**
	 * Get STX field of frame .
	 *
	 * @return STX field of frame .
	 */
	public byte getSTX() {
		return this.frameSTX;
	}

	/**
	 * Set STX field of frame .
	 *
	 * @param STX
	 *            STX field of frame .
	 */
	public void setSTX(byte STX) {
		this.frameSTX = STX;
	}

	/**
	 * Get ETX field of frame .
	 *
	 * @return ETX field of frame .
	 */
	public byte getETX() {
		return this.frameETX;
	}

	/**
	 * Set ETX field of frame.
	 *
	 * @param ETX
	 *            ETX field of frame .
	 */
	public void setETX(byte ETX) {
		this.frameETX = ETX;
	}

	/**
	 * Get extension field of frame .
	 *
	 * @return extension field of frame .
	 */
	public List<Byte> getFrameExtension() {
		return this.frameExtension;
	}

	/**
	 * Set extension field of frame .
	 *
	 * @param Extension
	 *            extension field of frame .
	 */
	public void setFrameExtension(List<Byte> Extension) {
		this.frameExtension = Extension;
	}

	/**
	 * Get payload field of frame .
	 *
	 * @return the payload field of frame .
	 */
	public List<Byte> getFrameData() {
		return this.frameData;
	}

	/**
	 * Set Payload field of frame .
	 *
	 * @param framedata
	 *            The payload field of frame .
	 */
	public void setFrameData(List<Byte> framedata) {
		this.frameData = framedata;
	}

	/**
	 * To byte array.
	 *
	 * @return The frames converted to byte array.
	 */
	public byte[] toByteArray() {
		// The output is 8 fixed bytes plus payload plus extension. For example, a 3-byte payload
		// with no extension gives 11 bytes. A null list adds nothing.
		int i = 0;

		/*------Get total length of frame.------*/
		int Fra_Len = 0;
		if (frameExtension != null)
			Fra_Len += frameExtension.size();
		if (frameData != null)
			Fra_Len += frameData.size();
		// The 8 fixed bytes are STX, type, two number bytes, two length bytes, LRC and ETX.
		Fra_Len += 8;

		/*------Malloc memory for byte array.------*/
		byte[] Fra_Out = new byte[Fra_Len];

		/*------Convert frames to byte array.------*/
		// Put STX field.
		Fra_Out[i++] = frameSTX;
		// Put Type field.
		Fra_Out[i++] = frameType;
		// Conver number field to high/low bytes order, then put it.
		int temp = frameNumber;
		// Only the low 16 bits of frameNumber are sent, so 65537 goes out as 00 01.
		Fra_Out[i++] = (byte) ((temp >> 8) & 0xFF);
		Fra_Out[i++] = (byte) (temp & 0xFF);
		// The stored frameLength is written as is. Nothing here checks it against the payload
		// size.
		Fra_Out[i++] = (byte) ((frameLength >> 8) & 0xFF);
		Fra_Out[i++] = (byte) (frameLength & 0xFF);
		if (frameData != null) {
			for (int j = 0; j < frameData.size(); j++) {
				Fra_Out[i++] = frameData.get(j);
			}
		}
		// LRC and ETX are copied as set, and nothing here computes the LRC. The extension follows
		// ETX.
		Fra_Out[i++] = frameLRC;
		Fra_Out[i++] = frameETX;
		if (frameExtension != null) {
			for (int k = 0; k < frameExtension.size(); k++) {
				// A null element in the extension list throws on unboxing.
				Fra_Out[i++] = (byte) frameExtension.get(k);
			}
		}

		return Fra_Out;
	}

	/**
	 * Convert frame to list<Byte>.
	 *
	 * @return The frames converted to list of Byte.
	 */
	public List<Byte> toByteList() {
		/*------Get total length of frame.------*/
		int nFraLen = 0;
		if (frameExtension != null)
			nFraLen += frameExtension.size();
		if (frameData != null)
			nFraLen += frameData.size();
		nFraLen += 8;

		/*------Malloc memory for list.------*/
		List<Byte> byteList = new ArrayList<Byte>(nFraLen);

		/*------Convert frames to byte list.------*/
		// Put STX field.
		byteList.add(frameSTX);
		// Put Type field.
		byteList.add(frameType);
		// Conver number field to high/low bytes order, then put it.
		int temp = frameNumber;
		byteList.add((byte) ((temp >> 8) & 0xFF));
		byteList.add((byte) (temp & 0xFF));

		byteList.add((byte) ((frameLength >> 8) & 0xFF));
		byteList.add((byte) (frameLength & 0xFF));

		if (frameData != null) {
			byteList.addAll(frameData);
		}

		byteList.add(frameLRC);
		byteList.add(frameETX);

		if (frameExtension != null) {
			byteList.addAll(frameExtension);
		}

		return byteList;
	}
}
