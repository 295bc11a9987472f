/*
 * Wraps a TestConnectListener so that ACK and NAK replies are posted to the Android main thread
 * and delivered to the wrapped listener there. The thread that raised the reply never calls the
 * listener directly.
 */
package com.landicorp.icbc.mpos.core.listenerwrapper;

import android.os.Handler;
import android.os.Looper;

import com.icbc.mpos.api.listener.TestConnectListener;
import com.icbc.mpos.api.model.TransOutData;

public class TestConnectListenerWrapper implements TestConnectListener {

    private TestConnectListener mListener;
    private Handler mMainHandler;

    public TestConnectListenerWrapper(TestConnectListener listener) {
        this.mListener = listener;
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The NAK error code arrives as a String together with the transaction output data, and both
     * are passed on unchanged.
     */
    @Override
    public void onNAK(final String errCode, final TransOutData transOutData) {
        mMainHandler.post(new Runnable() {

                              @Override
                              public void run() {
                                  mListener.onNAK(errCode, transOutData);
                              }
                          }
        );
    }

    @Override
    public void onACK() {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onACK();
                              }
                          }
        );
    }
}
