/*
 * Defines the numeric error codes reported to listeners and maps each to a Chinese message for
 * display. Device and protocol errors sit in the 2xx range and network and download errors in the
 * 3xx range. A few small or negative codes cover timeouts, Bluetooth loss and unknown errors.
 * getErrorDesc is the only way to read the table, which the static block fills once when the class
 * loads.
 */
package com.icbc.mpos.api.error;

import java.util.HashMap;

public class ErrorResult {
    public final static String DEBUG_TAG = "ErrorResult";
    public static final int DEF_ERROR_DEVICE_OPEN = 201; // 打开设备异常
    public static final int DEF_TIMEOUT_COMM = 202; // 通讯超时
    public static final int DEF_ERROR_DEVICE_NOT_OPEN = 203; // 设备未启动
    public static final int DEF_ERROR_EXCHANGERDATA = 204; // 与设备通信失败
    public static final int DEF_ABNORMAL_DISCONNECTED = 205; // 连接异常断开
    public static final int DEF_ERROR_UPDATE = 206; // 更新失败
    public static final int DEF_ERROR_PARAMS = 208; // 参数错误
    public static final int DEF_ERROR_APPFLOWNO = 209; // 发送应用流水号与返回应用流水号不一至
    public static final int DEF_ERROR_PATH = 210; // 数据流向错误
    public static final int DEF_ERROR_COMMAND = 211; // 解析终端返回指令码错误
    public static final int DEF_UNKONW_CMD_TYPE = 212; // 未定义指令码
    public static final int DEF_DEFERENT_CMD_TYPE = 213; // 指令码不一致
    public static final int DEF_TRADE_FAIL = 214; // 交易失败
    public static final int DEF_REQUEST_COMFIRM = 215; // 请求再确认
    public static final int DEF_TRADE_NAK = 216; // 终端拒绝
    public static final int DEF_CONNECT_ERROR = 300; // 网络连接异常
    public static final int DEF_DOWNLOAD_FAIL = 301; // 文件下载异常
    public static final int DEF_DOWNLOAD_CALCEL = 302; // 文件下载取消
    public static final int DEF_SEND_ERROR = 303; // 数据发送失败
    public static final int DEF_RECEIIVE_ERROR = 304; // 数据接收失败

    /**
     * COMM_TIMEOUT (5) is a separate code from DEF_TIMEOUT_COMM (202), and each has its own
     * message.
     */
    public static final int COMM_TIMEOUT = 5;
    public static final int UNKNOWN_ERROR = -10; // 未知错误
    public static final int BLUETOOTH_DISCONNECTED = 20;// 蓝牙连接断开

    /**
     * Only the static block writes this map; after class loading it is only read.
     */
    private static HashMap<Integer, String> errorDesc = new HashMap<Integer, String>();
    static {
        errorDesc.put(DEF_ERROR_DEVICE_OPEN, "打开设备失败");
        errorDesc.put(DEF_TIMEOUT_COMM, "通讯超时,请稍候再试");
        errorDesc.put(DEF_ERROR_DEVICE_NOT_OPEN, "设备未接入");
        errorDesc.put(DEF_ERROR_EXCHANGERDATA, "与设备通信失败");
        errorDesc.put(DEF_ABNORMAL_DISCONNECTED, "连接异常断开");
        errorDesc.put(DEF_ERROR_UPDATE, "更新失败");
        errorDesc.put(DEF_ERROR_PARAMS, "参数错误");
        errorDesc.put(DEF_ERROR_APPFLOWNO, "APP流水号与发起的不一致");
        errorDesc.put(DEF_ERROR_PATH, "数据流向错");
        errorDesc.put(DEF_ERROR_COMMAND, "解析终端返回指令码错误");
        errorDesc.put(DEF_UNKONW_CMD_TYPE, "未定义指令码");
        errorDesc.put(DEF_DEFERENT_CMD_TYPE, "指令码不一致");
        errorDesc.put(DEF_TRADE_FAIL, "交易失败");
        errorDesc.put(DEF_REQUEST_COMFIRM, "请求再确认");
        errorDesc.put(DEF_TRADE_NAK, "终端拒绝");
        errorDesc.put(DEF_CONNECT_ERROR, "网络连接异常");
        errorDesc.put(DEF_SEND_ERROR, "数据发送失败");
        errorDesc.put(DEF_RECEIIVE_ERROR, "数据接收失败");
        errorDesc.put(COMM_TIMEOUT, "通信超时");
        errorDesc.put(BLUETOOTH_DISCONNECTED, "蓝牙连接已断开");
        errorDesc.put(UNKNOWN_ERROR, "未知错误");
    }

    /**
     * Looks the code up and falls back to the UNKNOWN_ERROR text for any code without an entry.
     * For example, 301 and 302 have constants but no text, so they return the same message as -10.
     */
    public static String getErrorDesc(int errCode) {
        if (errorDesc.containsKey(new Integer(errCode))) {
            return errorDesc.get(errCode);
        } else {
            return errorDesc.get(UNKNOWN_ERROR);
        }
    }

}
