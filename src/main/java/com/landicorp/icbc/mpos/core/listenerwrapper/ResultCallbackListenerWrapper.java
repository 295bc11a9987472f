/*
 * Wraps a ResultCallbackListener so that progress messages, failures and final results are each
 * posted to the Android main thread and reach the wrapped listener there. The caller's thread
 * returns at once, and the listener sees the callbacks in posting order.
 */
package com.landicorp.icbc.mpos.core.listenerwrapper;

import android.os.Handler;
import android.os.Looper;

import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;

public class ResultCallbackListenerWrapper implements ResultCallbackListener {

    private ResultCallbackListener mListener;
    private Handler mMainHandler;

    public ResultCallbackListenerWrapper(ResultCallbackListener listener) {
        this.mListener = listener;
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onTransProgressMsg(final String curTrans, final String msg) {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onTransProgressMsg(curTrans, msg);
                              }
                          }
        );
    }

    /**
     * All four arguments are captured as finals so the posted Runnable can pass them on after this
     * method has returned.
     */
    @Override
    public void onTransFail(final int errCode, final String errMsg, final String curTrans, final TransOutData transOutData) {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onTransFail(errCode, errMsg, curTrans, transOutData);
                              }
                          }
        );
    }

    /**
     * transOutData is passed by reference, so changes made to it after posting but before the main
     * thread runs are visible to the listener.
     */
    @Override
    public void onResult(final TransOutData transOutData) {
        mMainHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  mListener.onResult(transOutData);
                              }

                          }
        );
    }
}
