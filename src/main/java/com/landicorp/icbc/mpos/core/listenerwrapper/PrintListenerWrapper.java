/*
 * Wraps a PrintListener so that error and success callbacks are posted to the Android main thread
 * and delivered to the wrapped listener there, in the order they were raised.
 */
package com.landicorp.icbc.mpos.core.listenerwrapper;

import android.os.Handler;
import android.os.Looper;

import com.icbc.mpos.api.listener.PrintListener;

public class PrintListenerWrapper implements PrintListener {

    private PrintListener mListener;
    private Handler mMainHandler;

    /**
     * listener is not checked for null; a null one only fails when a posted callback runs on the
     * main thread.
     */
    public PrintListenerWrapper(PrintListener listener) {
        this.mListener = listener;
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
    public void onPrintSucc() {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onPrintSucc();
                              }
                          }
        );
    }
}
