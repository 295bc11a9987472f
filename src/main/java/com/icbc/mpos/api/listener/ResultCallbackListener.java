/*
 * Receives transaction outcomes: onResult with the TransOutData on success, progress text while
 * the transaction runs, and on failure an error code, a message, the curTrans value and any output
 * data.
 */
package com.icbc.mpos.api.listener;

import com.icbc.mpos.api.model.TransOutData;

public interface ResultCallbackListener {

    public void onResult(TransOutData result);

    /**
     * 显示交易进度
     */
    public void onTransProgressMsg(String curTrans, String showMsg);

    /**
     * 交易失败
     * @param errorCode
     * @param message
     * @param curTrans
     */
    public abstract void onTransFail(int errorCode, String message, String curTrans,
            TransOutData outputData);
}
