/*
 * Pairs an integer result code with a text description and defines the known transfer result codes
 * and their messages. The two fields are independent: a caller either passes both to the
 * constructor, or sets a code and then calls autoDespriction with that same code to fill in the
 * matching message. Nothing keeps the description in step with the code when either changes later.
 */
package com.landicorp.landi_tms_send;

public class L_ResultCode {
	/**
	 * Result code, normally one of the constants below. Zero means success.
	 */
	private int Code;

	/**
	 * Free text that nothing ties to Code; it can be null if the constructor is given null.
	 */
	private String CodeDespriction;

	/*---------------------------------------------*/
	/*
	 * constant values defined for parse data type
	 */
	/*---------------------------------------------*/
	public static final int TRANS_SUCCESS = 0;

	/**
	 * Codes 1 and 2 and their messages are protected, so only this package and subclasses see
	 * them, unlike the public codes that follow.
	 */
	protected static final int TRANS_ERROR_NOT_OVER = 1;

	protected static final String TRANS_ERROR_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";

	protected static final int TRANS_ERROR_ALREADY_OVER = 2;

	protected static final String TRANS_ERROR_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";

	public static final int TRANS_RECV_ERROR_HAS_NOISE = 3;

	public static final String TRANS_RECV_ERROR_HAS_NOISE_MESSAGE = "Failed to decode audio waveform, prompt send command again.";

	public static final int TRANS_RECV_ERROR_MALLOC_MEMORY = 4;

	public static final String TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";

	public static final int TRANS_ERROR_TIMEOUT = 5;

	public static final String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	public static final int TRANS_DECODE_ERROR_BYTEFORMAT = 6;

	public static final String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";

	public static final int TRANS_DECODE_ERROR_FRAMEFORMAT = 7;

	public static final String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";

	public static final int TRANS_ERROR_UNKNOWN = 8;

	public static final String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";

	public static final int TRANS_ERROR_TRACK_FAILED = 9;

	public static final String TRANS_ERROR_TRACK_FAILED_MESSAGE = "AudioTrack write data error, you must call openDevice again.";

	public static final int TRANS_ERROR_RECORD_FAILED = 10;

	public static final String TRANS_ERROR_RECORD_FAILED_MESSAGE = "AudioRecord read data error, you must call openDevice again.";

	public static final int TRANS_EXCHANGE_ERROR_STATE = 11;

	public static final String TRANS_EXCHANGE_ERROR_STATE_MESSAGE = "Exchage state error,prompt send command again.";

	public static final int TRANS_ERROR_USER_CANCEL_SUCCESS = 12;

	public static final String TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE = "Cancel success.";

	public static final int TRANS_ERROR_USER_CANCEL_FAILED = 13;

	public static final String TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE = "Cancel failed.";

	/**
	 * Shares its exact message text with code 5, so the description alone cannot tell the two
	 * timeouts apart.
	 */
	public static final int TRANS_ERROR_DATA_TIMEOUT = 14;

	public static final String TRANS_ERROR_DATA_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	/**
	 * Codes 17 and 18 have no message constants, and 15, 16 and 19 are not defined at all.
	 */
	public static final int TRANS_ERROR_REPEAT = 17;

	public static final int TRANS_ERROR_SUBFRAME = 18;

	public static final int TRANS_ERROR_BLUETOOTH_DISCONNECTED = 20;

	public static final String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";

	/**
	 * Stores both values as given, without checking that the description matches the code.
	 */
	public L_ResultCode(int code, String codeDespriction) {
		Code = code;
		CodeDespriction = codeDespriction;
	}

	/**
	 * Get resultCode.
	 *
	 * @return The resultCode.
	 */
	public int getCode() {
		return Code;
	}

	/**
	 * Set resultCode.
	 *
	 * @param code
	 *            The resultCode.
	 */
	public void setCode(int code) {
		// Changing the code leaves the old description in place; call autoDespriction with the new
		// code to refresh it.
		Code = code;
	}

	/**
	 * Get a description of the result code.
	 *
	 * @return A string infomation represent a description of the result code.
	 */
	public String getCodeDespriction() {
		return CodeDespriction;
	}

	/**
	 * Set a description of the result code.
	 *
	 * @param codeDespriction
	 *            A string infomation represent a description of the result
	 *            code.
	 */
	public void setCodeDespriction(String codeDespriction) {
		// Overwrites whatever autoDespriction or the constructor set.
		CodeDespriction = codeDespriction;
	}

	/**
	 * Add descriptions automatically for some commonly used codes.
	 */
	public void autoDespriction(int code) {
		// This reads only its argument, never Code, and leaves Code unchanged. Codes with no
		// message of their own, 0, 17 and 18, get the unknown-error message.
		switch (code) {

			// Example: after new L_ResultCode(5, null), calling autoDespriction(5) sets the
			// "Timeout,prompt check the device is power on. " text, while Code stays 5.
			case TRANS_ERROR_NOT_OVER:
				setCodeDespriction(TRANS_ERROR_NOT_OVER_MESSAGE);
				break;
			case TRANS_ERROR_ALREADY_OVER:
				setCodeDespriction(TRANS_ERROR_ALREADY_OVER_MESSAGE);
				break;
			case TRANS_RECV_ERROR_HAS_NOISE:
				setCodeDespriction(TRANS_RECV_ERROR_HAS_NOISE_MESSAGE);
				break;
			case TRANS_RECV_ERROR_MALLOC_MEMORY:
				setCodeDespriction(TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE);
				break;
			case TRANS_ERROR_TIMEOUT:
				setCodeDespriction(TRANS_ERROR_TIMEOUT_MESSAGE);
				break;
			case TRANS_DECODE_ERROR_BYTEFORMAT:
				setCodeDespriction(TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE);
				break;
			case TRANS_DECODE_ERROR_FRAMEFORMAT:
				setCodeDespriction(TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
				break;

			case TRANS_ERROR_TRACK_FAILED:
				setCodeDespriction(TRANS_ERROR_TRACK_FAILED_MESSAGE);
				break;
			case TRANS_ERROR_RECORD_FAILED:
				setCodeDespriction(TRANS_ERROR_RECORD_FAILED_MESSAGE);
				break;
			case TRANS_EXCHANGE_ERROR_STATE:
				setCodeDespriction(TRANS_EXCHANGE_ERROR_STATE_MESSAGE);
				break;
			case TRANS_ERROR_USER_CANCEL_SUCCESS:
				setCodeDespriction(TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
				break;
			case TRANS_ERROR_USER_CANCEL_FAILED:
				setCodeDespriction(TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
				break;
			case TRANS_ERROR_DATA_TIMEOUT:
				setCodeDespriction(TRANS_ERROR_DATA_TIMEOUT_MESSAGE);
				break;
			case TRANS_ERROR_BLUETOOTH_DISCONNECTED:
				setCodeDespriction(TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
				break;

			// Any code not listed above, such as 19 or -1, falls through here and gets the
			// unknown-error message.
			case TRANS_ERROR_UNKNOWN:
			default:
				setCodeDespriction(TRANS_ERROR_UNKNOWN_MESSAGE);
				break;

		}
	}

}
