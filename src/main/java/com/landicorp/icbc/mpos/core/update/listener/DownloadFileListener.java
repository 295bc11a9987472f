/*
 * Callbacks for a file download: the resulting files, a failure code and message, and progress
 * counts.
 */
package com.landicorp.icbc.mpos.core.update.listener;

import java.io.File;
import java.util.Vector;

public interface DownloadFileListener {
	void onResult(Vector<File> fileVector);
	void onFail(int code, String message);
	void onDownloading(int totalSize, int progress);
}
