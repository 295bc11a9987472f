/*
 * Stand-in for the terminal maker's comm SDK (not in the repo): the firmware download callback.
 */
package com.landicorp.liu.comm.api;

public interface DownloadCallback {
	/** Progress as (bytes sent, total bytes). */
	void onDownloadProgress(int current, int total);

	void onDownloadComplete();

	void onDownloadError(int code);
}
