/*
 * Relays the three update events of UpdateListener, each tagged with an UpdateStep and a message,
 * to a wrapped listener on the Android main thread. Every call is posted as a Runnable to a
 * Handler on the main Looper, so it returns at once and the listener sees events in the order they
 * were posted.
 */
package com.landicorp.icbc.mpos.core.update.listener;

import android.os.Handler;
import android.os.Looper;

import com.icbc.mpos.api.listener.UpdateListener;
import com.icbc.mpos.api.model.UpdateStep;

public class UpdateListenerWrapper implements UpdateListener {

	private UpdateListener mListener;

	private Handler mMainHandler;
	public UpdateListenerWrapper(UpdateListener listener) {
		mListener = listener;
		mMainHandler = new Handler(Looper.getMainLooper());
	}
	@Override
	public void onFail(final UpdateStep updateStep, final String message) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onFail(updateStep, message);
			}
		});
	}

	@Override
	public void onSucc(final UpdateStep updateStep, final String message) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onSucc(updateStep, message);
			}
		});
	}

	@Override
	public void onProgress(final UpdateStep updateStep, final String message) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onProgress(updateStep, message);
			}
		});
	}

}
