/*
 * Extends the library's DownloadCallback with a failure callback that carries an error code and a
 * message.
 */
package com.icbc.mpos.api.listener;

import com.landicorp.liu.comm.api.DownloadCallback;

public interface UpdateListener2 extends DownloadCallback {
    public abstract void onFail(int errorCode, String errorMsg);
}
