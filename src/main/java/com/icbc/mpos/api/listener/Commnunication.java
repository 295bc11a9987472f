package com.icbc.mpos.api.listener;

public interface Commnunication {
    /**
     * 60 * 1000 = 60000, which is one minute if read as milliseconds.
     */
    public static final int TIMEOUT = 60 * 1000;

    /***
     * socket通信
     *
     * @param sendBuf
     * @return
     * @throws Exception
     */
    public byte[] exchangeDataWithService(byte[] sendBuf) throws Exception;
}
