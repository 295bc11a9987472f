/*
 * Relays DownloadFileListener events to a wrapped listener on the Android main thread. Each method
 * captures its arguments as final values in a Runnable and posts it to a main-Looper Handler, so
 * calls return at once and delivery keeps posting order. The Vector given to onResult is passed on
 * as the same reference.
 */
package com.landicorp.icbc.mpos.core.update.listener;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Vector;

public class DownloadFileWrapper implements DownloadFileListener {

	private DownloadFileListener mListener;
	private Handler mMainHandler;

	public DownloadFileWrapper(DownloadFileListener listener) {
		mListener = listener;
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onResult(final Vector<File> fileVector) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onResult(fileVector);
			}
		});
	}

	@Override
	public void onFail(final int code, final String message) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onFail(code, message);
			}
		});
	}

	@Override
	public void onDownloading(final int totalSize, final int progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDownloading(totalSize, progress);
			}
		});
	}

}
