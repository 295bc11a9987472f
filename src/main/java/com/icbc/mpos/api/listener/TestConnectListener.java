/*
 * Reports a connection test: onACK when acknowledged, onNAK with a code and output data.
 */
package com.icbc.mpos.api.listener;

import com.icbc.mpos.api.model.TransOutData;

public interface TestConnectListener {

    public abstract void onACK();

    public abstract void onNAK(String code, TransOutData outPutData);

}
