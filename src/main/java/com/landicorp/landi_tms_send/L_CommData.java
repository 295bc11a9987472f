package com.landicorp.landi_tms_send;

import java.util.List;

/**
 * Decoded message made of a type byte and a payload. The frame counter and done flag track
 * payloads split over several frames.
 */
public class L_CommData {

	private byte Type;

	private List<Byte> Data;

	/* for multi-frame data processing */
	private int mFrameNum;
	private boolean mFrameOver;

	/**
	 * The list is kept by reference, not copied. For types 65 and 78 any given data is dropped and
	 * the payload stays null.
	 */
	public L_CommData(byte type, List<Byte> data) {
		this.Type = type;
		// types 65 and 78 carry no payload
		if ((this.Type == 65)
				|| (this.Type == 78))
			this.Data = null;
		else
			this.Data = data;
	}

	/**
	 * Defaults to type 65 with no payload, frame number 0 and frame-over false.
	 */
	public L_CommData() {
		this.Type = 65;
		this.Data = null;
	}

	/**
	 * Get the type field of communication data.
	 *
	 * @return The type field of communication data
	 */
	public byte getType() {
		return Type;
	}

	/**
	 * Set the type field of communication data.
	 *
	 * @param type
	 *            The type field of communication data
	 */
	public void setType(byte type) {
		this.Type = type;
	}

	/**
	 * Set the payload field of communication data.
	 *
	 * @param data
	 *            The payload field of communication data.
	 */
	public void setData(List<Byte> data) {
		// This setter skips the type 65/78 rule, so those types can hold data if it is set here.
		this.Data = data;
	}

	/**
	 * Get the payload field of communication data.
	 *
	 * @return The payload field of communication data.
	 */
	public List<Byte> getData() {
		return Data;
	}

	/* multi-frame data support */

	public int getFrameNum() {
		return mFrameNum;
	}

	public void setFrameNum(int frameNum) {
		this.mFrameNum = frameNum;
	}

	public boolean isFrameOver() {
		return mFrameOver;
	}

	public void setFrameOver(boolean bIsOver) {
		this.mFrameOver = bIsOver;
	}

}
