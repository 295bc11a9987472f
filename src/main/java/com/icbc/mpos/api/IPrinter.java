/*
 * Declares the printer-side contract: open a device from a DeviceInfo, search for devices and stop
 * searching, check the link, then print raw byte lines, detail lists, checksum summaries or a sale
 * slip built from a TradeRecord. Opening reports through OpenDeviceListener and each print call
 * through PrintListener, either as success or as the onError(code, message) both inherit from
 * BaseListener.
 */
package com.icbc.mpos.api;

import android.content.Context;

import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.HashMap;
import java.util.List;

/**
 * The search timeout here is an int, while ITransation's searchDevices takes a long, so a caller
 * holding a long must narrow it for this interface.
 */
public interface IPrinter {
    /**
     * 打开通信设备
     * 
     * @param deviceInfo 蓝牙：填充蓝牙设备地址
     */
    public abstract void openDevice(DeviceInfo deviceInfo, OpenDeviceListener openDeviceListener);

    /**
     * 搜索打印
     */
    public abstract void searchDevices(CommunicationManagerBase.DeviceSearchListener deviceSearchListener,
            int timeout, Context context);

    /**
     * 停止搜索
     */
    public abstract void stopSearching();

    /**
     * 当前是否已连接
     */
    public abstract boolean isConnected();

    /**
     * 打印任务
     */
    public abstract void print(List<byte[]> data, PrintListener printListener);

    /**
     * 打印明细
     * 
     * @param dataList
     */
    public abstract void printDetails(List<Object> dataList, PrintListener printListener);

    /**
     * 打印汇总
     * 
     * @param dataList
     */
    public abstract void printCheckSum(List<HashMap<String, Object>> dataList,
            PrintListener printListener);

    /**
     * 打印签单
     * 
     * @param showFooter
     *            是否显示票据底部
     * @param record
     */
    public abstract void printSaleSlip(boolean showFooter, TradeRecord record,
            PrintListener printListener);

}
