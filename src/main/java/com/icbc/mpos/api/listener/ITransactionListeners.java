/*
 * Groups nested listener types; MessageCommListener reports a completed send, received data and
 * receive progress, plus errors through the inherited onError.
 */
package com.icbc.mpos.api.listener;

/**
 * 交易接口
 * 
 * 
 */
public interface ITransactionListeners {
    public interface MessageCommListener extends BaseListener {
        /**
         * 数据发送成功
         */
        void onSendOK();

        /**
         * 数据接收成功
         * 
         * @param data
         */
        void onRecevie(byte[] data);

        /**
         * 接收数据进度
         * 
         */
        void onProgress(byte[] data);

    }

}
