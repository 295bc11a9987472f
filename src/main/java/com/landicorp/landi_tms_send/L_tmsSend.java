/*
 * Downloads every entry of a folder over a Bluetooth socket, using one L_landiDownload per entry,
 * with all the work done inside the constructor. The outcome is left in the public errCode (0 or
 * 1) and errMsg fields, for the caller to read once construction returns.
 */
package com.landicorp.landi_tms_send;

import android.bluetooth.BluetoothSocket;

import java.io.File;

public class L_tmsSend {
	private static final String DEBUG_TAG = "L_tmsSend";

	/**
	 * Only grows: each outcome appends its text with no separator, so two successful files leave
	 * "tmsSend successful" twice, back to back.
	 */
	public String errMsg = "";

	public int errCode = 0;

	public L_tmsSend(BluetoothSocket bluetoothSocket, String path) {
		if ((bluetoothSocket == null) || (path == null)) {
			L_BluetoothLog.e(DEBUG_TAG, "(bluetoothSocket==null)||(path==null)");
			errCode = 1;
			errMsg += "bluetoothSocket=null||path=null";
			return;
		}

		L_BluetoothLog.d(DEBUG_TAG, "bluetoothSocket=" + bluetoothSocket + ",path=" + path);
		File folder = new File(path);
		// listFiles returns null when the path is not a directory or cannot be read, and its order
		// is not defined. An empty folder leaves errCode 0 and errMsg empty.
		File[] filelist = folder.listFiles();

		if (filelist == null) {
			errMsg += "path error";
			errCode = 1;
			return;
		}

		// download every file of the folder, stop at the first failure
		for (int i = 0; i < filelist.length; i++) {

			L_BluetoothLog.d(DEBUG_TAG, "i=" + i + ",file name=" + filelist[i].getName());
			String filePath = filelist[i].getAbsolutePath();
			L_BluetoothLog.d(DEBUG_TAG, "i=" + i + ",filePath=" + filePath);

			L_landiDownload landiDownload = new L_landiDownload(bluetoothSocket, filePath);

			int dlRet = landiDownload.downLoad(filePath, null);
			if (dlRet != 0) {
				L_BluetoothLog.e(DEBUG_TAG, "landiDownload.downLoad failed,ret=" + dlRet);
				errCode = 1;
				switch (dlRet) {
					case -1:
						errMsg += "unsurpported file error";
						break;
					case -2:
						errMsg += "handshark error";
						break;
					case -3:
						errMsg += "file path error";
						break;
					case -4:
						errMsg += "Failed to operate the file";
						break;
					case -5:
						errMsg += "file transmit error";
						break;
					case -7:
						errMsg += "it is downloading currently, it can not download now.";
						break;
					// Unmapped failures such as -6 are reported as "unknown error".
					default:
						errMsg += "unknown error";
						break;
				}
			} else {
				errMsg += "tmsSend successful";
				errCode = 0;
			}
			// Runs after every attempt, failed or not, before the loop can stop.
			landiDownload.downloadEnd();
			if (errCode != 0) {
				L_BluetoothLog.e(DEBUG_TAG, "i=" + i + ",download error happen");
				break;
			}
		}
	}
}
