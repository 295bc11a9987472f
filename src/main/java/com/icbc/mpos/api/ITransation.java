package com.icbc.mpos.api;

import android.content.Context;

import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.api.model.ScriptMenu;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TransInData;
import com.landicorp.icbc.mpos.core.model.MPosPrintLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Transaction side of the API. Calls that take a ResultCallbackListener report later: onResult on
 * success, onTransProgressMsg for progress text, and onTransFail with a code, message, command and
 * any output data. Getters and the query methods return their values directly instead. Money
 * amounts, instalment periods and trace numbers are all passed as strings, not numbers, so callers
 * keep whatever formatting the host expects.
 */
public interface ITransation {
    /**
     * Sets the socket parameters used for host traffic: type 1 is TLS with the client key store
     * and its password, any other type plain TCP. The timeout is in milliseconds.
     */
    public void setSocketOperator(int socketOperatorType, String url, int port, String cliCertPath,
            String cliPassword, int timeout);

    /**
     * 打开通信设备
     * 
     * @param openDeviceListener
     */
    public abstract void openDevice(DeviceInfo deviceInfo, OpenDeviceListener openDeviceListener);

    /**
     * 关闭通信设备
     */
    public abstract void closeDevice();

    /**
     * 搜索打印
     */
    public abstract void searchDevices(CommunicationManagerBase.DeviceSearchListener deviceSearchListener,
            long timeout, Context context);

    /**
     * 停止搜索
     */
    public abstract void stopSearching();

    /**
     * 设置MPOS通信是否需要测试连接
     */
    public abstract void setNeedTestConnect(boolean isTest);

    /**
     * 当前是否已连接
     */
    public abstract boolean isConnected();

    /**
     * 用户登录接口
     */
    public abstract void login(String userName, String password,
            ResultCallbackListener resultCallbackListener);

    /**
     * 用户退出接口
     *
     * @param resultCallbackListener
     */
    public abstract void loginOut(ResultCallbackListener resultCallbackListener);

    /***
     * 获取终端编号
     *
     * @return
     */
    public abstract String getTerminalNumber();

    /***
     * 终端签到
     *
     * @param resultCallbackListener
     */
    public abstract void termLogin(ResultCallbackListener resultCallbackListener);

    /**
     * 终端绑定申请
     */
    public abstract void bindTerminal(ResultCallbackListener resultCallbackListener);

    /**
     * 获取版本信息接口
     * 
     * @param resultCallbackListener
     */
    public abstract void updateVer(ResultCallbackListener resultCallbackListener);

    /**
     * 离线交易上送接口
     * 
     * @param resultCallbackListener
     */
    public abstract void uploadOff(ResultCallbackListener resultCallbackListener);

    /**
     * 持卡人身份识别
     * 
     * @param resultCallbackListener
     */
    public abstract void identityRecognite(ResultCallbackListener resultCallbackListener);

    /**
     * 停止支付设置
     * 
     * @param resultCallbackListener
     */
    public abstract void queryStopPay(ResultCallbackListener resultCallbackListener);

    /**
     * 特色脚本执行接口
     * 
     * @param transType 交易类型
     */
    public abstract void scriptTrade(String transType,
            ResultCallbackListener resultCallbackListener);

    /**
     * 消费交易
     * 
     * @param moneyAmount 交易金额
     * @param thirdAppFlowNo 第三方APP流水号
     * @param resultCallbackListener
     */
    public abstract void consume(String moneyAmount, String thirdAppFlowNo,
            ResultCallbackListener resultCallbackListener);

    /***
     * 余额查询
     * 
     * @param resultCallbackListener
     */
    public abstract void balance(ResultCallbackListener resultCallbackListener);

    /**
     * 分期交易
     * 
     * @param money 消费金额
     * @param period 分期期数
     * @param resultCallbackListener
     */
    public abstract void instalment(String money, String period,
            ResultCallbackListener resultCallbackListener);

    /**
     * 撤销交易
     * 
     * @param oldRefNo 原交易检索参考号
     * @param resultCallbackListener
     */
    public abstract void cancel(String oldRefNo, ResultCallbackListener resultCallbackListener);

    /**
     * 退货交易
     * 
     * @param oldRefNo 原交易检索参考号
     * @param oldTermNo 原终端号
     * @param oldAmount 原交易金额
     * @param oldDate 原交易日期
     * @param resultCallbackListener
     */
    public abstract void refund(String oldRefNo, String oldTermNo, String oldAmount, String oldDate,
            ResultCallbackListener resultCallbackListener);

    /**
     * 信用卡退款
     * 
     * @param oldRefNo
     * @param oldTermNo
     * @param oldAmount
     * @param oldDate
     * @param resultCallbackListener
     */
    public abstract void creditRefund(String oldRefNo, String oldTermNo, String oldAmount, String oldDate,
            ResultCallbackListener resultCallbackListener);

    /**
     * 信用卡消费
     * 
     * @param amount
     * @param resultCallbackListener
     */
    public abstract void creditConsume(String amount,
            ResultCallbackListener resultCallbackListener);

    /***
     * 快速交易
     * 
     * @param money
     * @param resultCallbackListener
     */
    public abstract void quickPay(String money, ResultCallbackListener resultCallbackListener);

    /***
     * 转账交易
     * 
     * @param amount
     * @param resultCallbackListener
     */
    public abstract void transfer(String amount, ResultCallbackListener resultCallbackListener);

    /**
     * 小费交易
     * 
     * @param amount
     * @param oldRefNo
     * @param resultCallbackListener
     */
    public abstract void tip(String amount, String oldRefNo, ResultCallbackListener resultCallbackListener);

    /**
     * 消费积分查询
     * 
     * @param type
     * @param resultCallbackListener
     */
    public abstract void consumeCreditQuery(String type,
            ResultCallbackListener resultCallbackListener);

    /**
     * 消费积分抵现
     * @param creditNum
     * @param type
     * @param resultCallbackListener
     */
    public void consumeCreditAward(String creditNum, String type,
                                 ResultCallbackListener resultCallbackListener);
    /**
     * 奖品积分兑换
     * 
     * @param referNo
     * @param winNum
     * @param resultCallbackListener
     */
    public abstract void prizeConsumeAward(String referNo, String winNum,
            ResultCallbackListener resultCallbackListener);

    /**
     * 获取结算日志汇总
     * 
     * @return
     */
    public abstract List<HashMap<String, Object>> querySettmentInfo();

    /**
     * 快捷余额查询
     *
     * @param resultCallbackListener
     */
    public abstract void quickBalance(ResultCallbackListener resultCallbackListener);

    /**
     * 请求打印签单
     * @param record
     * @param resultCallbackListener
     */
    public abstract void requestPrintSlip(boolean isReprint, TradeRecord record,
            ResultCallbackListener resultCallbackListener);

    /**
     * 请求印签(仅打印后调用)
     * @param appNo
     * @param resultCallbackListener
     */
    public abstract void reConfirm(String appNo,
            ResultCallbackListener resultCallbackListener);

    /**
     * 取消电子签名
     * @param appNo
     */
    public abstract void cancelEsign(String appNo);

    /**
     * 获取交易流水
     * @param column 查询条件：0卡号，1检索参考号，2流水号
     * @param pattern 查询内容
     * @return
     */
    public abstract List<TradeRecord> queryTradeRecordsBy(int column, String pattern);

    /**
     * 根据流水号获取交易记录
     * @param appNo
     * @return
     */
    public abstract TradeRecord queryTradeRecordByAppNo(String appNo);

    /**
     * Unlike the other getters, this one takes TransInData input and delivers its answer through
     * the listener instead of a return value.
     */
    public abstract void getTermSN(TransInData transInData, ResultCallbackListener resultCallbackListener);

    /***
     * 获取商户名称
     *
     * @return
     */
    public abstract String getMerchantName();

    /***
     * 获取商户号
     *
     * @return
     */
    public abstract String getMerchantNo();

    /***
     * 获取POS密码
     *
     * @return
     */
    public abstract String getPassword();

    /**
     * 获取
     * @param key
     * @param defaultValue
     * @return
     */
    public abstract String getStringValue(String key, String defaultValue);

    /**
     * 保存
     * @param key
     * @param value
     */
    public abstract void saveStringValue(String key, String value);

    /**
     * 删除
     * @param key
     */
    public abstract void removeStringValue(String key);

    /**
     * 账单打印接口
     * @param needLogo 是否打印LOGO
     * @param pageCount 打印联数
     * @param data         显示数据
     * @param resultCallbackListener
     */
    public abstract void printData(boolean needLogo, int pageCount, List<MPosPrintLine> data,
            ResultCallbackListener resultCallbackListener);

    /**
     * 请求pos版本号
     * 
     * @return
     */
    public abstract String getMposVersionNo();

    /**
     * 获取MPOS名称
     * @return
     */
    public abstract String getMPosName();

    /**
     * 获取打印机名称
     * @return
     */
    public abstract String getPrinterName();

    /**
     * 是否需要电子签名
     * @return
     */
    public abstract Boolean isNeedESign();

    /**
     * 获取当前MPOS模式
     * @return
     */
    public abstract AppMode getMPosMode();

    /**
     * 获取签单打印份数
     * @return
     */
    public abstract int getReceiptPrintCount();

    /**
     * 获取特色脚本菜单数量
     * @return
     */
    public abstract int getScriptMenuCount();

    /**
     * 获取特销脚本菜单数据
     * @return
     */
    public abstract List<ScriptMenu.MenuItem> getScriptMenu();

    /**
     * 上送电子签名
     * @param indexNo
     * @param imageData
     * @param resultCallbackListener
     */
    public abstract void uploadESign(String indexNo, byte[] imageData, ResultCallbackListener resultCallbackListener);

    /**
     * 获取未处理异常交易数量
     * @return
     */
    public abstract int queryUnexceptedTradeCount();

    /**
     * 获取未处理异常交易列表
     */
    public abstract List<TradeRecord> queryUnexceptedTradeRecord();

    /**
     * 保存登录信息
     * @param userName
     * @param password
     */
    public abstract void saveLoginInfo(String userName, String password);

    /**
     * 获取用户名
     * @return
     */
    public abstract String getUserName();
}
