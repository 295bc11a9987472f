/*
 * Version-file download listener that reports a VersionFileBean; the Vector-based onResult is a
 * no-op, so subclasses implement the bean overload, onFail and onDownloading.
 */
package com.landicorp.icbc.mpos.core.update.listener;

import com.landicorp.icbc.mpos.core.update.model.VersionFileBean;

import java.io.File;
import java.util.Vector;

public abstract class DownloadVersionFileListener implements DownloadFileListener{

	public abstract void onResult(VersionFileBean versionFileBean);
	public abstract void onFail(int code, String message);
	@Override
	public void onResult(Vector<File> fileVector) {
	}

}
