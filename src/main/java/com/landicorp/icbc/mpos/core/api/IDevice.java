/*
 * Declares the operations a device link offers: discovering devices over Bluetooth and/or USB,
 * opening one by its DeviceInfo, sending raw byte frames whose results come back through a
 * listener, downloading firmware from a resource path, and closing the link.
 */
package com.landicorp.icbc.mpos.core.api;

import android.content.Context;

import com.icbc.mpos.api.listener.ITransactionListeners;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

public interface IDevice {

    void searchDevices(CommunicationManagerBase.DeviceSearchListener listener, boolean includeBluetooth,
                       boolean includeUsb,long bluetoothTimeout, Context context);

    void stopSearching();

    void openDevice(DeviceInfo deviceInfo, OpenDeviceListener listener);

    void sendData(byte[] data, final boolean isParallel, final ITransactionListeners.MessageCommListener listener);

    /**
     * Same as the other sendData but with an explicit timeout; the overload without one leaves the
     * wait to the implementation.
     */
    void sendData(byte[] data, final boolean isParallel, final int timeout,
                  final ITransactionListeners.MessageCommListener listener);

    void closeDevice();

    void updateFirmware(String resourcePath, DownloadCallback downloadCallback);

    boolean isConnected();

}
