/*
 * Manages one Bluetooth printer link for the whole process. A lazily created singleton registers a
 * broadcast receiver for discovery and disconnect events. It sends search, connect, close and
 * print requests as messages to one background HandlerThread, which runs them one at a time in the
 * order they were queued. Link state lives in isConnection, mDevice and the static socket and
 * stream; the receiver and the handler both update it, and selectCommand writes to the same stream
 * from the dialog. Search results go to the DeviceSearchListener and connect results to the
 * OpenDeviceListener. Each print job reports to the listener it was queued with.
 */
package com.landicorp.icbc.mpos.core;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;

import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.listener.PrintListener;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.icbc.mpos.core.util.MisposTimerhelper;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Description: 蓝牙打印机
 */
public class PrinterManager {

    /**
     * Built by the first getInstance call and shared after that.
     */
    private static PrinterManager instance;
    private Context context;
    private OpenDeviceListener mOpenListener;
    private CommunicationManagerBase.DeviceSearchListener mSearchListener;
    private PrintListener mPrintListener;
    private BluetoothAdapter mBluetoothAdapter;
    private CommunicationHandler mCommHandler;
    private HandlerThread mCommThread;
    /**
     * Held only by connect, so the null-adapter check, the lazy thread start and the queueing of
     * the open message happen together.
     */
    private Object mLocker = new Object();
    /**
     * Handed to the timer helper when a search runs; each searchDevices call overwrites it before
     * queueing, so it applies to that search.
     */
    private int mTimeout = 20000;
    private BluetoothDevice mDevice;
    private MisposTimerhelper timerhelper = new MisposTimerhelper();
    public static boolean connectFlag = false;
    /**
     * Static and set only by the handler thread on open, close or connect failure.
     */
    private static BluetoothSocket bluetoothSocket = null;
    /**
     * Public and static because selectCommand writes to it directly; it is null whenever no socket
     * is open.
     */
    public static OutputStream outputStream = null;
    /**
     * True from a successful open until a close, a failed print write or an ACL disconnect of
     * mDevice; print refuses to queue work while it is false.
     */
    private boolean isConnection = false;
    public static String uuidStr = "";
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when opening the printer
     * socket.
     */
    private static final UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static PrinterManager getInstance() {

        // The first call runs the constructor, which needs LandiTransation's context to be set
        // already.
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    private PrinterManager() {
        this.context = LandiTransation.getInstance().context;
        // Synchronized because the receiver adds names on the main thread while a search message
        // clears the list on the handler thread.
        listDeviceName = Collections.synchronizedList(new ArrayList<String>());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the application context so discovery and disconnect events keep arriving
        // after any single activity ends.
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * 检索蓝牙设备
     */
    public void searchDevices(Context context, CommunicationManagerBase.DeviceSearchListener listener,
                              int timeout) {
        // Stored before the message is queued because the handler and the receiver read these
        // fields when the search actually runs.
        mSearchListener = listener;
        mTimeout = timeout;
        // Whichever of searchDevices or connect runs first starts the communication thread; later
        // calls reuse it.
        if (mCommThread == null) {
            mCommThread = new HandlerThread("LandiPrinterCommunication");
            mCommThread.start();
            mCommHandler = new CommunicationHandler(mCommThread.getLooper());
        }
        mCommHandler.sendEmptyMessage(CommunicationHandler.MESSAGE_SEARCHDEVICE);

    }

    /**
     * 停止检索蓝牙设备
     */
    public void stopSearching() {
        // Needs mCommHandler, so searchDevices or connect must have run before; the handler then
        // stops discovery and the search timer.
        mCommHandler.sendEmptyMessage(CommunicationHandler.MESSAGE_STOP_SEARCH);
    }

    /**
     * 链接蓝牙打印机
     *
     * @param address :蓝牙地址
     */
    public void connect(String address, OpenDeviceListener listener) {
        mOpenListener = listener;
        // A null or empty address fails at once on the caller's thread, before any thread is
        // started.
        if (address == null || "".equals(address)) {
            mOpenListener.onError(ErrorResult.DEF_ERROR_DEVICE_OPEN, "蓝牙地址为空：" + address);
            return;
        }
        synchronized (mLocker) {
            if (mBluetoothAdapter == null) {
                mOpenListener.onError(ErrorResult.DEF_ERROR_DEVICE_OPEN, "蓝牙连接失败");
                return;
            }
            if (mCommThread == null) {
                mCommThread = new HandlerThread("LandiPrinterCommunication");
                mCommThread.start();
                mCommHandler = new CommunicationHandler(mCommThread.getLooper());
            }
            // The connect itself runs later on the handler thread, and its result reaches
            // mOpenListener from that thread.
            Message msg = Message.obtain();
            msg.what = CommunicationHandler.MESSAGE_OPEN_DEVICE;
            msg.obj = address;
            mCommHandler.sendMessage(msg);
        }
    }

    /**
     * 蓝牙是否已连接，当发生打印机断开连接时，该值为false
     *
     * @return :连接状态
     */
    public boolean isConnected() {
        // Returns the last value set by the handler thread or by the disconnect receiver.
        return isConnection;
    }

    /**
     * 关闭蓝牙
     */
    public void closeDevice() {
        DebugHelper.fwh("closeDevice");
        // Without a handler nothing was ever opened, so there is nothing to close.
        if (mCommHandler != null) {
            mCommHandler.sendEmptyMessage(CommunicationHandler.MESSAGE_CLOSE_DEVICE);
        }
    }

    /**
     * Each label's index picks the row of byteCommands with the same index, so both arrays must
     * keep the same order and length.
     */
    final String[] items = new String[]{"复位打印机", "标准ASCII字体", "压缩ASCII字体", "字体不放大", "宽高加倍", "取消加粗模式", "选择加粗模式", "取消倒置打印",
            "选择倒置打印", "取消黑白反显", "选择黑白反显", "取消顺时针旋转90°", "选择顺时针旋转90°"};
    final byte[][] byteCommands = {
            {0x1b, 0x40},// 复位打印机
            {0x1b, 0x4d, 0x00},// 标准ASCII字体
            {0x1b, 0x4d, 0x01},// 压缩ASCII字体
            {0x1d, 0x21, 0x00},// 字体不放大
            {0x1d, 0x21, 0x11},// 宽高加倍
            {0x1b, 0x45, 0x00},// 取消加粗模式
            {0x1b, 0x45, 0x01},// 选择加粗模式
            {0x1b, 0x7b, 0x00},// 取消倒置打印
            {0x1b, 0x7b, 0x01},// 选择倒置打印
            {0x1d, 0x42, 0x00},// 取消黑白反显
            {0x1d, 0x42, 0x01},// 选择黑白反显
            {0x1b, 0x56, 0x00},// 取消顺时针旋转90°
            {0x1b, 0x56, 0x01} // 选择顺时针旋转90°
    };

    /**
     * Sends one command outside the handler queue. It needs a context that can show a dialog;
     * without a connected device the command fails with a toast.
     */
    public void selectCommand() {

        new AlertDialog.Builder(context)
                .setTitle("请选择指令").setItems(items, new DialogInterface.OnClickListener() {
            // Runs on the UI thread, so the write can interleave with a print running on the
            // handler thread.
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // A missing stream becomes an IOException, so both the not-connected case and
                    // a failed write show the same toast.
                    if (outputStream == null) throw new IOException("未连接打印机");
                    outputStream.write(byteCommands[which]);
                } catch (IOException e) {
                    Toast.makeText(context, "设置指令失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }).create().show();
    }

    /**
     * 打印
     *
     * @param byteList 需要打印的byte[]的集合，可以封装为List传入
     */
    public void print(List<byte[]> byteList, PrintListener listener) {
        mPrintListener = listener;
        // Checked on the caller's thread; a disconnect after this check only shows up when the
        // write fails on the handler thread.
        if (mCommHandler == null || !isConnection) {
            mPrintListener.onError(ErrorResult.DEF_ERROR_DEVICE_NOT_OPEN, "未连接打印机");
            return;
        }
        Message msg = Message.obtain();
        msg.what = CommunicationHandler.MESSAGE_COMMUNICATE;
        // Each job carries its own listener, so a later print does not take over its result.
        msg.obj = new Pair<List<byte[]>, PrintListener>(byteList, listener);
        mCommHandler.sendMessage(msg);
    }

    /**
     * Names already reported in the current search; cleared when each search starts.
     */
    private List<String> listDeviceName;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        /**
         * 该方法在主线程回调
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Duplicates are found by name, not address: two printers with the same name
                // report only the first, and only one device with a null name is reported per
                // search.
                if (!listDeviceName.contains(device.getName())) {
                    listDeviceName.add(device.getName());
                    DeviceInfo deviceInfo = new DeviceInfo();
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                        deviceInfo.setBtPairedStatus(true);
                    else
                        deviceInfo.setBtPairedStatus(false);
                    deviceInfo.setName(device.getName());
                    deviceInfo.setIdentifier(device.getAddress());
                    deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    if (mSearchListener != null)
                        mSearchListener.discoverOneDevice(deviceInfo);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Disconnects of any device arrive here; only one matching mDevice's address
                // clears the flag, and the socket and stream are left for closeDevice.
                if (mDevice == null)
                    return;
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getAddress().equals(mDevice.getAddress())) {
                    DebugHelper.fwh("打印机断开:" + mDevice.getAddress());
                    isConnection = false;
                }
            }

        }
    };

    /**
     * Runs on mCommThread one message at a time, so a slow connect or a long multi-part print
     * delays every later request.
     */
    class CommunicationHandler extends Handler {

        public static final int MESSAGE_OPEN_DEVICE = 0;
        public static final int MESSAGE_CLOSE_DEVICE = 1;
        public static final int MESSAGE_COMMUNICATE = 2;
        public static final int MESSAGE_SEARCHDEVICE = 3;
        public static final int MESSAGE_STOP_SEARCH = 4;

        public CommunicationHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_OPEN_DEVICE:
                    // When already connected to the same address, socket setup is skipped and
                    // success is reported again; another address replaces the old link.
                    if (!isConnection || !mDevice.getAddress().equals(msg.obj)) {
                        try {
                            String btAddress = (String) msg.obj;
                            if (bluetoothSocket != null) {// 关闭旧连接
                                bluetoothSocket.close();
                            }
                            // Discovery is cancelled first because an active scan slows RFCOMM
                            // connections.
                            mBluetoothAdapter.cancelDiscovery();
                            if (!mBluetoothAdapter.isEnabled()) {// 蓝牙未打开则打开蓝牙
                                // enable only asks the adapter to turn on; if it is not up when
                                // connect runs, the connect throws and the failure branch reports
                                // it.
                                mBluetoothAdapter.enable();
                            }
                            if (BluetoothAdapter.checkBluetoothAddress(btAddress)) {// 判断蓝牙地址是否合法
                                mDevice = mBluetoothAdapter
                                        .getRemoteDevice(btAddress);
                            } else {
                                isConnection = false;
                                mDevice = null;
                                mOpenListener.onError(ErrorResult.DEF_ERROR_DEVICE_OPEN, "蓝牙地址无效");
                                return;
                            }
                            // connect blocks this thread until the link is up or an exception is
                            // thrown.
                            bluetoothSocket = mDevice
                                    .createRfcommSocketToServiceRecord(uuid);
                            bluetoothSocket.connect();
                            outputStream = bluetoothSocket
                                    .getOutputStream();
                        } catch (Exception e) {
                            // On any failure the partly built socket is closed and all link state
                            // is reset, so a later print sees no connection.
                            try {
                                if (bluetoothSocket != null) {
                                    bluetoothSocket.close();
                                }
                            } catch (IOException ignored) {
                            }
                            bluetoothSocket = null;
                            outputStream = null;
                            isConnection = false;
                            mDevice = null;
                            mOpenListener.onError(ErrorResult.DEF_ERROR_DEVICE_OPEN, "蓝牙连接失败");
                            return;
                        }
                    }
                    // Reached both after a new socket opens and when the existing link to the same
                    // address is reused.
                    isConnection = true;
                    mOpenListener.onOpenSucc();
                    break;
                case MESSAGE_CLOSE_DEVICE:
                    try {
                        if (bluetoothSocket != null) {
                            bluetoothSocket.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally, so the state reads as closed even when a close
                        // throws.
                        bluetoothSocket = null;
                        outputStream = null;
                        isConnection = false;
                    }
                    break;
                case MESSAGE_COMMUNICATE:
                    // Each job carries its own list and listener, so a result cannot reach a later
                    // job's listener.
                    Pair<List<byte[]>, PrintListener> job = (Pair<List<byte[]>, PrintListener>) msg.obj;
                    try {
                        List<byte[]> datas = job.first;// 获取要打印的内容
                        for (int i = 0; i < datas.size(); i++) {
                            // The 4-second pause comes only between parts: a list of three arrays
                            // spends at least 8 seconds sleeping on this thread, and a one-element
                            // list has no pause.
                            if (i > 0) {
                                try {
                                    Thread.sleep(4 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            byte[] bs = datas.get(i);
                            outputStream.write(bs, 0, bs.length);
                            outputStream.flush();
                        }
                        // Success is reported only after every part is written; an IOException on
                        // part two of three skips part three and clears isConnection, so later
                        // prints are refused until a new connect.
                        job.second.onPrintSucc();
                    } catch (IOException e) {
                        isConnection = false;
                        job.second.onError(ErrorResult.DEF_ERROR_EXCHANGERDATA, "报文发送失败");
                    }
                    break;
                case MESSAGE_SEARCHDEVICE:
                    // Clearing the names lets devices from an earlier search be reported again.
                    listDeviceName.clear();
                    mBluetoothAdapter.startDiscovery();
                    // When the timer fires, discovery is cancelled and discoverComplete is called
                    // on the listener current at that moment.
                    timerhelper.startTimeout(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("搜索超时：" + mTimeout);
                            mBluetoothAdapter.cancelDiscovery();
                            if (mSearchListener != null)
                                mSearchListener.discoverComplete();
                        }
                    }, mTimeout);
                    break;
                case MESSAGE_STOP_SEARCH:
                    // Stops the scan and ends the timer, so a manual stop does not rely on the
                    // timeout to finish.
                    mBluetoothAdapter.cancelDiscovery();
                    timerhelper.endTimeout();
                    break;
            }
        }
    }

}
