/*
 * Relays each DownloadCallback event to a wrapped listener on the Android main thread. Every
 * method posts a Runnable to a Handler bound to the main Looper, so the reporting thread returns
 * at once and the wrapped listener sees events in posting order.
 */
package com.landicorp.icbc.mpos.core.update.listener;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.liu.comm.api.DownloadCallback;

public class DownloadCallbackWrapper implements DownloadCallback {

	private DownloadCallback mListener;
	private Handler mMainHandler;
	public DownloadCallbackWrapper(DownloadCallback listener) {
		mListener = listener;
		// Bound to the main Looper, whatever thread builds the wrapper.
		mMainHandler = new Handler(Looper.getMainLooper());
	}
	@Override
	public void onDownloadComplete() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDownloadComplete();
			}
		});
	}

	@Override
	public void onDownloadError(final int error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDownloadError(error);
			}
		});
	}

	@Override
	public void onDownloadProgress(final int totalSize, final int progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onDownloadProgress(totalSize, progress);
			}
		});
	}

}
