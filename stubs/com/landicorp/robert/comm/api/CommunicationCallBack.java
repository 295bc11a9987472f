/*
 * Stand-in for the terminal maker's comm SDK (not in the repo): replies of an open terminal link.
 */
package com.landicorp.robert.comm.api;

public interface CommunicationCallBack {
	void onSendOK();

	void onProgress(byte[] data);

	/** A chunk of the terminal's answer; one frame may come in several chunks. */
	void onReceive(byte[] data);

	/** Code 20: the Bluetooth link dropped. */
	void onError(int code, String info);

	void onTimeout();
}
