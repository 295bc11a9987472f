/*
 * Wraps an OpenDeviceListener so that each callback, whatever thread raises it, is re-posted to
 * the Android main thread before it reaches the wrapped listener. Arguments are captured as finals
 * in the posted Runnable, and the listener receives them later in posting order.
 */
package com.landicorp.icbc.mpos.core.listenerwrapper;

import android.os.Handler;
import android.os.Looper;

import com.icbc.mpos.api.listener.OpenDeviceListener;

public class OpenDeviceWrapper implements OpenDeviceListener {
    private OpenDeviceListener mListener;
    private Handler mMainHandler;

    public OpenDeviceWrapper(OpenDeviceListener listener) {
        this.mListener = listener;
        // Handler bound to the main looper; posting to it queues the Runnable on the UI thread,
        // where the caller's listener can touch views.
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onError(final int errCode, final String errInfo) {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onError(errCode, errInfo);
                              }
                          }
        );
    }


    @Override
    public void onOpenSucc() {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onOpenSucc();
                              }
                          }
        );
    }
}
