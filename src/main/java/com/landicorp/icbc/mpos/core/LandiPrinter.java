/*
 * Printer front end that turns sale, settlement and detail records into byte blocks through
 * PrintUtils and hands them, or raw byte blocks, to the PrinterManager singleton. PrinterManager
 * also does the device search, connection and connection checks. Every print request funnels
 * through print, which wraps the caller's listener. When no printer is connected, print first
 * reconnects to the printer info saved in AppPara and only then prints.
 */
package com.landicorp.icbc.mpos.core;

import android.content.Context;

import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.IPrinter;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.landicorp.icbc.mpos.core.listenerwrapper.OpenDeviceWrapper;
import com.landicorp.icbc.mpos.core.listenerwrapper.PrintListenerWrapper;
import com.landicorp.icbc.mpos.core.util.PrintUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机管理类
 */
public class LandiPrinter implements IPrinter{
    /**
     * Eagerly created shared instance; getInstance always returns this same object.
     */
    private static LandiPrinter instance = new LandiPrinter();
    public static LandiPrinter getInstance()
    {
        return instance;
    }

    /**
     * Taken when the instance is created; supplies the merchant name printed on settlement and
     * detail slips.
     */
    private AppPara appPara = AppPara.getInstance();

    @Override
    public void searchDevices(CommunicationManagerBase.DeviceSearchListener dsl, int timeout, Context context) {
        PrinterManager.getInstance().searchDevices(context, dsl, timeout);
    }

    @Override
    public void stopSearching() {
        PrinterManager.getInstance().stopSearching();
    }

    @Override
    public void openDevice(DeviceInfo deviceInfo, OpenDeviceListener listener) {
        // Only the identifier of deviceInfo is passed on; the wrapper adapts the caller's listener
        // to the connect callback.
        PrinterManager.getInstance().connect(deviceInfo.getIdentifier(), new OpenDeviceWrapper(listener));
    }

    @Override
    public boolean isConnected() {
        return PrinterManager.getInstance().isConnected();
    }

    @Override
    public void print(final List<byte[]> data, final PrintListener listener) {
        final PrintListener printListener = new PrintListenerWrapper(listener);
        // There are three outcomes: if connected, it prints at once; if not connected but printer
        // info is saved, it reconnects and prints from onOpenSucc; if not connected and nothing is
        // saved, it fails with DEF_ERROR_DEVICE_NOT_OPEN and prints nothing.
        if(!isConnected()){
            //看一下有没有保存过打印机信息，如果有就进行连接.
            final DeviceInfo printer = AppPara.getInstance().getPrinterDeviceInfo();
            if(printer == null){
                printListener.onError(ErrorResult.DEF_ERROR_DEVICE_NOT_OPEN, "请先连接打印机");
            } else {
                // Printing waits for the open callback, so data reaches PrinterManager only after
                // the connection succeeds; an open failure is passed to the wrapped listener with
                // its code and text unchanged.
                openDevice(printer, new OpenDeviceListener() {
                    @Override
                    public void onError(int code, String errInfo) {
                        printListener.onError(code, errInfo);
                    }
                    @Override
                    public void onOpenSucc() {
                        PrinterManager.getInstance().print(data, printListener);
                    }
                });
            }

        } else {
            PrinterManager.getInstance().print(data, printListener);
        }
    }

    @Override
    public void printSaleSlip(boolean isRprint, TradeRecord record, PrintListener listener) {
        // Builds the slip bytes from the record; isRprint is passed straight to PrintUtils and
        // exceptions are not caught here.
        List<byte[]> rslist = PrintUtils.getPrintData(isRprint, record);
        print(rslist, listener);
    }

    @Override
    public void printCheckSum(List<HashMap<String, Object>> settlements, PrintListener listener) {
        try {
            // The whole settlement list becomes a single byte block, so print receives a
            // one-element list.
            byte[] sum = PrintUtils.getPrintSettlementData(settlements, appPara.getMerchantName());
            List<byte[]> data = new ArrayList<byte[]>();
            data.add(sum);
            print(data, new PrintListenerWrapper(listener));
        } catch (IOException e) {
            // Build errors are reported to the caller's own listener with code -1, and nothing is
            // sent to the printer.
            e.printStackTrace();
            listener.onError(-1, "打印数据不合法");
        }
    }

    @Override
    public void printDetails(List<Object> records, PrintListener listener) {
        try {
            // A ParseException and an IOException while building the detail block are both
            // reported as code -1 with the same message.
            byte[] details = PrintUtils.getPrinterRecordsData(records, appPara.getMerchantName());
            List<byte[]> data = new ArrayList<byte[]>();
            data.add(details);
            print(data, new PrintListenerWrapper(listener));
        } catch (ParseException e) {
            e.printStackTrace();
            listener.onError(-1, "打印数据不合法");
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(-1, "打印数据不合法");
        }
    }
}
