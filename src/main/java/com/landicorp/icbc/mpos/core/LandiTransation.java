/*
 * Implements ITransation as a single shared object that turns each trade request into a terminal
 * message and hands it to TransManager; most trades first run a connection test. Results come back
 * through commTransCallBack. onTradeToApp relays a terminal message to the bank host over the
 * configured socket and passes the host's reply back to the terminal. onTradeResult reads the
 * final reply, updates AppPara and the SQLite trade records, and reports to the wrapped listener.
 * Each trade overwrites curTrans, mCallbackListener, needSaveDB, appFlowNo and traceNo, so only
 * one trade can be in flight at a time. init must run before device or trade calls, and
 * setSocketOperator before any trade the terminal forwards to the host.
 */
package com.landicorp.icbc.mpos.core;

import android.content.Context;
import android.util.Log;

import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.ITransation;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.listener.TestConnectListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.api.model.ScriptMenu;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.api.model.TransInData;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.api.IDevice;
import com.landicorp.icbc.mpos.core.db.SqliteDbHelper;
import com.landicorp.icbc.mpos.core.listenerwrapper.ResultCallbackListenerWrapper;
import com.landicorp.icbc.mpos.core.listenerwrapper.TestConnectListenerWrapper;
import com.landicorp.icbc.mpos.core.model.MPosPrintLine;
import com.landicorp.icbc.mpos.core.model.PrintContent;
import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.model.TransType;
import com.landicorp.icbc.mpos.core.network.asyn.AbstractSocketOperator;
import com.landicorp.icbc.mpos.core.network.asyn.SSLSocketOperator;
import com.landicorp.icbc.mpos.core.network.asyn.TCPClientSocketOperator;
import com.landicorp.icbc.mpos.core.network.asyn.listener.ISocketOperatorListener;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.icbc.mpos.core.util.DefUtil;
import com.landicorp.icbc.mpos.core.util.PrintUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

public class LandiTransation implements ITransation {

    /**
     * Timeout given to TransManager for every trade except the connection test, and for host
     * replies relayed back to the terminal.
     */
    private final static int TIMEOUT = 120000;

    /**
     * Shorter timeout used only when curTrans is TEST, so a dead link fails fast before the real
     * trade starts.
     */
    private final static int TEST_TIMEOUT = 4000;

    private final static String VERSION = "0.0.3";

    /**
     * Static, so one setting covers every caller; read only by startTransWithTestConnect.
     */
    private static boolean needTestConnect = true;

    /**
     * Eagerly built singleton; the constructor is package-private, so other callers go through
     * getInstance.
     */
    private static LandiTransation instance = new LandiTransation();

    /**
     * Type code of the trade in flight. startTrans sets it, and every callback reads it to route
     * the reply. During a connection test it holds TEST until onACK starts the real trade and
     * overwrites it.
     */
    private String curTrans = "";
    private IDevice deviceApi;
    private TestConnectListener mTestConnectListener;
    /**
     * Set by each public trade method and set to null by handlerResult or handlerFail, so a trade
     * is reported at most once. testConnectState leaves it alone, so the pending trade's listener
     * survives the test.
     */
    private ResultCallbackListener mCallbackListener;
    private AbstractSocketOperator socketOperator;
    /**
     * True for trades that leave a stored record (consume, refund, cancel, tip and similar). On
     * failure it makes handlerFail and onTradeResult delete the record; on success it makes
     * onTradeResult write a TradeRecord.
     */
    protected boolean needSaveDB = false;

    /**
     * Copied from the TransInData built for a stored trade; handlerFail uses it to delete that
     * trade's record.
     */
    private String appFlowNo;
    /**
     * Set by cancel (the original reference number) and by uploadESign (the index number); read
     * after a reply to update that record.
     */
    private String traceNo;
    /**
     * login keeps the credentials here; they are written to AppPara only when the LOGIN reply
     * succeeds.
     */
    private String password;
    private String userName;

    private AppPara appPara = AppPara.getInstance();

    public Context context;

    /**
     * Registered with TransManager by every startTrans call, so all terminal traffic for the
     * current trade comes back through these four hooks.
     */
    private TransManager.TransCallBack commTransCallBack = new TransManager.TransCallBack() {

        @Override
        public void onTradeResult(final MessageProtocol msg) {
            // This early return also covers TEST replies, so a test gets no ACK or NAK callback
            // while mCallbackListener is null.
            if (mCallbackListener == null) return;
            // field000 carries the reply's command type, which is compared with ACK, NAK and
            // curTrans. field039 carries the response code.
            String retCode = msg.fields.field000.getString();
            String responseCode = msg.fields.field039.getString();
            // This local shadows the appFlowNo field. The RECONFIRM branch and the failure branch
            // below therefore use the number from the reply, not the one stored when the trade
            // started.
            String appFlowNo = msg.fields.field011.getString();
            final TransOutData transOutData = DefUtil.changeData(msg);

            // A test reply goes only to mTestConnectListener; startTransWithTestConnect decides
            // from it whether the real trade runs.
            if (curTrans.equalsIgnoreCase(TransType.TEST)) {
                if (retCode.equalsIgnoreCase(TransType.ACK)) {
                    mTestConnectListener.onACK();
                } else if (retCode.equalsIgnoreCase(TransType.NAK)) {
                    if (msg.fields.field999.value != null) {
                        // field999 holds the host's error text as GB2312 bytes; when it is absent,
                        // a generic failure text is used instead.
                        String errCodeStr = new String(msg.fields.field999.value, Charset.forName("GB2312"));
                        mTestConnectListener.onNAK(errCodeStr, transOutData);
                    } else {
                        mTestConnectListener.onNAK("交易失败", transOutData);
                    }
                } else {
                    // The reply type was neither ACK nor NAK, so the test counts as failed.
                    handlerFail(ErrorResult.DEF_UNKONW_CMD_TYPE, "未定义返回码", curTrans, transOutData);
                }
            } else if (curTrans.equalsIgnoreCase(TransType.RECONFIRM)) {
                // Reconfirming a trade: with 00 the record becomes UNSIGN; with 0E or 89 it fails
                // but the record is kept; any other code deletes the record before the failure is
                // reported.
                if (responseCode.equalsIgnoreCase(MessageProtocol.RETURN_CODE_00)) {
                    SqliteDbHelper.getInstance().updateTradeStateByAppFlowNo(TradeState.UNSIGN, appFlowNo);
                    handlerResult(transOutData);
                } else if (responseCode.equalsIgnoreCase(MessageProtocol.RETURN_CODE_0E)
                        || responseCode.equalsIgnoreCase(MessageProtocol.RETURN_CODE_89)) {
                    mCallbackListener.onTransFail(ErrorResult.DEF_TRADE_FAIL, "交易失败", curTrans, transOutData);
                } else {
                    SqliteDbHelper.getInstance().delete(appFlowNo);
                    String errCodeStr = "交易失败";
                    if (msg.fields.field999.value != null) {
                        errCodeStr = new String(msg.fields.field999.value, Charset.forName("GB2312"));
                    }
                    mCallbackListener.onTransFail(ErrorResult.DEF_TRADE_FAIL, errCodeStr, curTrans, transOutData);
                }
            } else {

                // A successful signature upload marks the record found by traceNo as SIGNED. It
                // skips the checks below and goes straight to handlerResult.
                if (curTrans.equalsIgnoreCase(TransType.SIGN) && responseCode.equalsIgnoreCase(MessageProtocol.RETURN_CODE_00)) {//上送电子签名成功
                    SqliteDbHelper.getInstance().updateTradeStateByTraceNo(TradeState.SIGNED, traceNo);
                } else {
                    // Any code other than 00 removes the stored record of a saving trade and
                    // reports the host text, or a generic text when there is none.
                    if (!responseCode.equalsIgnoreCase(MessageProtocol.RETURN_CODE_00)) {
                        //清除库记录
                        if (!curTrans.equalsIgnoreCase(TransType.TEST) && needSaveDB)
                            SqliteDbHelper.getInstance().delete(appFlowNo);
                        if (msg.fields.field999.value != null) {
                            String errCodeStr = new String(msg.fields.field999.value, Charset.forName("GB2312"));
                            mCallbackListener.onTransFail(ErrorResult.DEF_TRADE_FAIL, errCodeStr, curTrans, transOutData);
                        } else {
                            mCallbackListener.onTransFail(ErrorResult.DEF_TRADE_FAIL, "交易失败", curTrans, transOutData);
                        }
                        return;
                    } else {//银行返回00交易成功
                        // The reply must echo the type that was sent. For example, a CONSUME
                        // request answered with another type is reported as DEF_DEFERENT_CMD_TYPE,
                        // and nothing is stored.
                        if (!curTrans.equalsIgnoreCase(retCode)) {
                            mCallbackListener.onTransFail(ErrorResult.DEF_DEFERENT_CMD_TYPE, "结果交易类型不一致",
                                    curTrans, transOutData);
                            return;
                        }

                        String resp = msg.fields.field039.getString();
                        if (resp.length() > 0 && !resp.equalsIgnoreCase(MessageProtocol.RETURN_CODE_00)) {
                            mCallbackListener.onTransFail(ErrorResult.DEF_TRADE_FAIL, resp + "码，交易失败", curTrans, transOutData);
                            return;
                        }
                        // Every successful reply refreshes these AppPara values; getMPosMode,
                        // getReceiptPrintCount and isNeedESign read them later.
                        appPara.setAppMode(transOutData.appMode);
                        appPara.setPrintPageCount(transOutData.printPageCount);
                        appPara.setNeedESign(transOutData.needSign);
                        if (curTrans.equalsIgnoreCase(TransType.BINDTERMINAL)) {
                            //绑定成功
                            appPara.setBinded(true);
                        } else if (curTrans.equalsIgnoreCase(TransType.LOGIN)) {
                            //登陆成功
                            appPara.setLoginDate(BankUtil.getCurrentDate("yyyyMMdd"));
                            // Credentials, login date, merchant, terminal and version are saved
                            // only after a successful LOGIN.
                            appPara.setUserName(userName);
                            appPara.setUserPassword(password);//交易初始化时已设置。
                            appPara.setMerchantName(transOutData.merchantCHName);
                            appPara.setTerminalNo(transOutData.terminalNo);
                            appPara.setMposVersion(transOutData.mPosVersion);
                            // The reply's version control code selects single DES or 3DES for all
                            // later messages; the script menu is refreshed too.
                            setEncryType(transOutData.verCtrCode);
                            SqliteDbHelper.getInstance().updateScriptMenu(transOutData.scriptMenu);
                        } else if (curTrans.equalsIgnoreCase(TransType.CANCEL)) {
                            // A cancel marks the original record (traceNo holds its reference
                            // number) as withdrawn, then stores the cancel itself as UNSIGN.
                            SqliteDbHelper.getInstance().updateWithDrawState(true, traceNo);
                            TradeRecord tr = new TradeRecord(msg, TradeState.UNSIGN);
                            SqliteDbHelper.getInstance().updateTradeRecord(tr);
                        } else {
                            // Other saving trades store the reply as an UNSIGN record awaiting
                            // signature. TERMLOGIN saves nothing, so it only refreshes the script
                            // menu.
                            if (!curTrans.equalsIgnoreCase(TransType.TEST) && needSaveDB) {
                                TradeRecord tr = new TradeRecord(msg, TradeState.UNSIGN);
                                SqliteDbHelper.getInstance().updateTradeRecord(tr);
                            } else if (curTrans.equalsIgnoreCase(TransType.TERMLOGIN)) {
                                SqliteDbHelper.getInstance().updateScriptMenu(transOutData.scriptMenu);
                            }
                        }
                    }
                }
                // Reached by a successful signature upload and by every 00 reply that passed the
                // checks above.
                handlerResult(transOutData);
            }
        }

        @Override
        public void onTradeFail(int errCode, String normalStr) {
            // Failures raised by TransManager itself are reported under the current trade type
            // with no output data.
            handlerFail(errCode, normalStr, curTrans, null);
        }

        @Override
        public void onTradeToApp(MessageProtocol msg) {

            socketOperator.setSocketOperatorListener(new ISocketOperatorListener() {
                @Override
                public void onError(SocketOperatorError error) {
                    DebugHelper.fwh("socket onError:" + error);
                    String errInfo;
                    int errCode;
                    // Each socket failure maps to its own error code and text; any other value is
                    // reported as DEF_REQUEST_COMFIRM.
                    switch (error) {
                        case CONNECTED_FIAILED:{
                            errCode = ErrorResult.DEF_CONNECT_ERROR;
                            errInfo = "网络连接失败";
                            break;
                        }
                        case SEND_FAILED:{
                            errCode = ErrorResult.DEF_SEND_ERROR;
                            errInfo = "数据发送失败";
                            break;
                        }
                        case RECEIIVE_FAILED:{
                            errCode = ErrorResult.DEF_RECEIIVE_ERROR;
                            errInfo = "数据接收失败";
                            break;
                        }
                        default:{
                            errCode = ErrorResult.DEF_REQUEST_COMFIRM;
                            errInfo = "网络异常";
                        }
                    }
                    // Order matters. The socket is closed, then sendNAK clears the TransManager
                    // callback so the terminal's answer to the NAK never reaches onTradeResult,
                    // and only then is the failure reported once.
                    socketOperator.disconnect();
                    sendNAK();
                    handlerFail(errCode, errInfo, curTrans, null);
                }

                @Override
                public void onDisconnected() {
                    DebugHelper.fwh("socket onDisconnected");
                }

                @Override
                public void onDataSent(byte[] dataSent) {
                    DebugHelper.fwh("socket onDataSent,start recv");
                    // Reading starts only after the request has been fully sent.
                    socketOperator.recv();
                }

                @Override
                public void onDataReceived(byte[] dataReceived) {
                    DebugHelper.dumpHex("8583 form service",dataReceived);
                    MessageProtocol tmp = MessageProtocol.get8583Message(dataReceived);
                    // The host's reply goes back to the terminal, not to the app; the app hears
                    // only the terminal's final result.
                    transManager.sendData(tmp, TIMEOUT);
                }

                @Override
                public void onConnected() {
                    DebugHelper.dumpHex("8583 send to service",msg.CONTISO8583.getValue());
                    // The raw ISO 8583 bytes from the terminal message are sent unchanged.
                    socketOperator.send(msg.CONTISO8583.getValue());

                }


            });
            socketOperator.connect();
        }

        @Override
        public void onTradeOperMessage(String msg) {
            if (mCallbackListener != null) {
                // Progress text is passed on without clearing the listener, so any number of
                // messages may precede the final result.
                mCallbackListener.onTransProgressMsg(curTrans, msg);
            }
        }
    };
    private TransManager transManager = TransManager.getInstance();

    LandiTransation() {

    }

    public static LandiTransation getInstance() {
        return instance;
    }

    /*引导操作界面调用此方法初始化application*/

    public void init(Context context) {
        // Sets up the database, device manager and AppPara before deviceApi is fetched; deviceApi
        // depends on DeviceManager.init having run.
        Log.i("LandiTransation", "icbc mpos android SDK version=" + VERSION);
        this.context = context;
        SqliteDbHelper.init(context);
        DeviceManager.init(context);
        appPara.init(context);
        deviceApi = DeviceManager.getInstance();
    }


    @Override
    public void setSocketOperator(int type,String url,int port,String cliCertPath,String cliPassword,int timeout) {
        if (type == 1) {
            socketOperator = new SSLSocketOperator(url,port,cliCertPath,cliPassword,timeout);
        } else {
            socketOperator = new TCPClientSocketOperator(url,port,timeout);
        }
    }

    @Override
    public void setNeedTestConnect(boolean need) {
        needTestConnect = need;
    }

    /**
     * Skips the connection test and stores nothing; the request is built with encryption off.
     */
    @Override
    public void getTermSN(TransInData inData, ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTrans(inData, TransType.GETTERMSN);

    }

    /**
     * Builds the slip from the stored record and always prints the logo; the page count comes from
     * the built content.
     */
    @Override
    public void requestPrintSlip(boolean isRprint, TradeRecord tradeRecord, final ResultCallbackListener lis) {
        PrintContent content = PrintUtils.getLdPrintData(isRprint, tradeRecord);

        printData(true, content.getPage(), content.getContents(), lis);

    }

    /**
     * 打印数据
     *
     *
     * @param pageCount  打印联数
     * @param printLines 打印内容
     * @param lis
     */
    @Override
    public void printData(final boolean needLogo, int pageCount, List<MPosPrintLine> printLines, ResultCallbackListener lis) {
        // Print content is serialized into ldPrintData, and the logo choice is sent as "1" or "0".
        // PRINTDATA goes unencrypted and without a connection test.
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        TransInData inData = new TransInData(true, null);
        PrintContent content = new PrintContent(pageCount, printLines);
        inData.ldPrintData = content.toByte();
        inData.needPrintLogo = needLogo? "1":"0";
        startTrans(inData, TransType.PRINTDATA);
    }

    /**
     * The search runs on a new thread so the caller is not blocked for the timeout.
     */
    @Override
    public void searchDevices(final CommunicationManagerBase.DeviceSearchListener dsl, final long timeout, final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                deviceApi.searchDevices(dsl, false, true, timeout, context);
            }
        };
        thread.start();

    }

    @Override
    public void stopSearching() {
        deviceApi.stopSearching();
    }

    /**
     * On success the device info is saved to AppPara before the caller is told, so getMPosName
     * already returns the new name.
     */
    @Override
    public void openDevice(final DeviceInfo deviceInfo, final OpenDeviceListener lis) {
        deviceApi.openDevice(deviceInfo, new OpenDeviceListener() {
            @Override
            public void onError(int errCode, String reason) {
                lis.onError(errCode, reason);

            }

            @Override
            public void onOpenSucc() {
                appPara.saveM35DeviceInfo(deviceInfo);
                lis.onOpenSucc();
            }

        });
    }

    @Override
    public void closeDevice() {
        deviceApi.closeDevice();
    }

    @Override
    public boolean isConnected() {
        return deviceApi.isConnected();
    }


    /**
     * Binding goes without a connection test; a successful reply sets the bound flag in AppPara.
     */
    @Override
    public void bindTerminal(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTrans(new TransInData(true, null), TransType.BINDTERMINAL);
    }

    /**
     * The credentials stay in fields until onTradeResult sees a successful LOGIN; a fixed version
     * control code is sent.
     */
    @Override
    public void login(String username, String password, ResultCallbackListener lis) {
        needSaveDB = false;
        TransInData inData = new TransInData(true, null);
        inData.userName = username;
        inData.userPWD = password;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.userName = inData.userName;
        this.password = inData.userPWD;
        inData.verCtlCode = "01";
        startTrans(inData, TransType.LOGIN);
    }

    /**
     * Runs after a connection test when one is enabled; on success only the script menu is saved.
     */
    @Override
    public void termLogin(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(new TransInData(true, null), TransType.TERMLOGIN);
    }

    @Override
    public void loginOut(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(new TransInData(true, null), TransType.LOGINOUT);

    }

    /**
     * Version update goes straight to the terminal without a connection test.
     */
    @Override
    public void updateVer(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTrans(new TransInData(true, null), TransType.UPDATETERM);
    }

    /**
     * These parameter updates set no listener, so their result goes to whatever listener is still
     * set, or nowhere.
     */
    public void contactParaUpdate(TransInData inData) {
        needSaveDB = false;
        startTrans(inData, TransType.CONTACTPARAUPDATE);

    }

    public void nonTouchParaUpdate(TransInData inData) {
        needSaveDB = false;
        startTrans(inData, TransType.NONTOUCHPARAUPDATE);

    }

    public void pubKeyParaUpdate(TransInData inData) {
        needSaveDB = false;
        startTrans(inData, TransType.PUBKEYPARAUPDATE);
    }

    /**
     * Stored trade. traceNo keeps the original reference so a successful reply can mark the
     * original record as withdrawn.
     */
    @Override
    public void cancel(String oldRefNo, ResultCallbackListener lis) {
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.oldRefNo = oldRefNo;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        this.traceNo = inData.oldRefNo;
        startTransWithTestConnect(inData, TransType.CANCEL);
    }

    @Override
    public void refund(String oldRefNo, String oldTermNO, String oldAmount, String oldDate, ResultCallbackListener lis) {
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.amount = oldAmount;
        inData.oldRefNo = oldRefNo;
        inData.oldTermNO = oldTermNO;
        inData.oldTransDate = oldDate;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.REFUND);
    }

    /**
     * The third-party flow number is handed to TransInData, and the appFlowNo it ends up with is
     * kept for deleting the record if the trade fails.
     */
    @Override
    public void consume(String cost, String thirdAppflowNo, ResultCallbackListener lis) {
        needSaveDB = true;
        TransInData inData = new TransInData(true, thirdAppflowNo);
        inData.amount = cost;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.CONSUME);
    }

    @Override
    public void balance(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(new TransInData(true, null), TransType.BALANCE);
    }

    /**
     * 线上快速返回余额
     */
    @Override
    public void quickBalance(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(new TransInData(true, null), TransType.QUICKBALANCE);

    }

    /**
     * 线上已买单,快速返回买单结果(pos小票线上打印)
     *
     * @param amount
     * @param listener
     */
    @Override
    public void quickPay(String amount, ResultCallbackListener listener) {
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.amount = amount;
        mCallbackListener = new ResultCallbackListenerWrapper(listener);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.QUICKPAY);
    }

    /**
     * needSaveDB is false, yet the RECONFIRM branch updates or deletes the record itself, keyed by
     * the reply's field011.
     */
    @Override
    public void reConfirm(String appflowNo, ResultCallbackListener lis) {
        needSaveDB = false;
        TransInData inData = new TransInData(true, null);
        inData.appFlowNo = appflowNo;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(inData, TransType.RECONFIRM);
    }

    /**
     * The signature is written to the database under the index number before the upload starts, so
     * it is kept even when the upload fails.
     */
    @Override
    public void uploadESign(String indexNo, byte[] esignStr, ResultCallbackListener lis) {
        needSaveDB = false;
        TransInData inData = new TransInData(true, null);
        inData.oldIndexRefNo = indexNo;
        inData.signData = esignStr;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);

        traceNo = inData.oldIndexRefNo;
        SqliteDbHelper.getInstance().addESignData(inData.signData, traceNo);
        startTransWithTestConnect(inData, TransType.SIGN);
    }

    /**
     * No listener is set here, as with the parameter updates.
     */
    public void uploadTC(TransInData inData) {
        needSaveDB = false;
        startTransWithTestConnect(inData, TransType.UPLOADTC);
    }

    @Override
    public void uploadOff(ResultCallbackListener lis) {
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(new TransInData(true, null), TransType.UPLOADOFF);
    }

    /**
     * Replaces only the test listener; mCallbackListener, and with it the pending trade's
     * listener, is left in place.
     */
    public void testConnectState(TransInData inData, TestConnectListener tlis) {
        mTestConnectListener = new TestConnectListenerWrapper(tlis);
        startTrans(inData, TransType.TEST);
    }

    public void setCheckAppFlowNO(boolean check) {
        // Static flag on TransManager, so it affects every later trade.
        TransManager.checkAppVouchNo = check;
    }

    /**
     * des加密
     *
     * @param versionCtlCode
     */
    private void setEncryType(String versionCtlCode) {
        // Static flag read by MessageProtocol for all later messages. Only "01" selects single
        // DES; any other value, null included, selects 3DES.
        if ("01".equals(versionCtlCode)) {
            DebugHelper.fwh("采用单des加密");
            MessageProtocol.des3Encry = false;
        } else {
            DebugHelper.fwh("采用3des加密");
            MessageProtocol.des3Encry = true;
        }
    }

    /**
     * 需要时先测试连接，成功后再发起交易
     *
     * @param inData
     */
    private void startTransWithTestConnect(final TransInData inData, final String transType) {
        // When tests are enabled, a TEST message carrying an XOR value derived from the stored
        // UUID goes first. ACK starts the real trade; NAK fails it with DEF_TRADE_NAK under the
        // real type. curTrans is TEST at that point, so handlerFail deletes no record.
        if (needTestConnect) {

            TransInData transInData = new TransInData(false, null);
            transInData.UUIDXOR = DefUtil.getUUIDXOR(appPara.getUUID());
            DebugHelper.fwh("UUIDXOR:" + transInData.UUIDXOR);
            testConnectState(transInData, new TestConnectListener() {
                @Override
                public void onNAK(String errorInfo, TransOutData transOutData) {
                    handlerFail(ErrorResult.DEF_TRADE_NAK, errorInfo, transType, transOutData);
                }

                @Override
                public void onACK() {
                    DebugHelper.fwh("onACK:startTrans-------------");
                    startTrans(inData, transType);
                }
            });

        } else {
            startTrans(inData, transType);
        }
    }

    private void startTrans(TransInData inData, String transType) {
        DebugHelper.fwh("指令类型：" + transType);
        // curTrans must be set before any reply arrives, since every callback routes on it.
        curTrans = transType;

        TagFields fields = TransInData.toTagFields(inData);
        // The type in field000 is what a reply must echo for the check in onTradeResult to pass.
        fields.field000.setValue(curTrans);
        MessageProtocol msg = MessageProtocol.getTermMessage(fields);

        // These five types go out unencrypted; all others are encrypted with the key held as hex
        // in field401.
        if (curTrans.equalsIgnoreCase(TransType.TEST)
                || curTrans.equalsIgnoreCase(TransType.LOGIN)
                || curTrans.equalsIgnoreCase(TransType.BINDTERMINAL)
                || curTrans.equalsIgnoreCase(TransType.GETTERMSN)
                || curTrans.equalsIgnoreCase(TransType.PRINTDATA)) {
            MessageProtocol.setEncry(false, ByteUtil.hex2byte(fields.field401.getString()));
        } else {
            MessageProtocol.setEncry(true, ByteUtil.hex2byte(fields.field401.getString()));
        }

        int timeout = TIMEOUT;
        if (curTrans.equalsIgnoreCase(TransType.TEST))
            timeout = TEST_TIMEOUT;

        // The callback is registered again on every start because sendNAK sets it to null.
        transManager.setTransCallBack(commTransCallBack);
        transManager.startTrans(msg, timeout);
    }

    /********************************************
     * 接口ITransaction实现方法
     */


    @Override
    public String getMerchantName() {
        return appPara.getMerchantName();
    }

    @Override
    public String getMerchantNo() {
        // Drops the last three characters of the terminal number; for example "12345678" gives
        // "12345". A null number, or one of three characters or fewer, gives "".
        String merchantNo = "";
        String terminalNo = getTerminalNumber();
        if (null != terminalNo && terminalNo.length() > 3) {
            merchantNo = terminalNo.substring(0, terminalNo.length() - 3);
        }
        return merchantNo;
    }

    @Override
    public String getTerminalNumber() {
        return appPara.getTerminalNo();
    }

    @Override
    public String getMPosName() {
        DeviceInfo deviceInfo = appPara.getM35DeviceInfo();
        return deviceInfo == null ? "" : deviceInfo.getName();
    }

    @Override
    public String getPrinterName() {
        DeviceInfo deviceInfo = appPara.getPrinterDeviceInfo();
        return deviceInfo == null ? "" : deviceInfo.getName();

    }

    @Override
    public AppMode getMPosMode() {
        String appMode = appPara.getAppMode();
        // "0" maps to POS and "1" to MIS; any other value, null included, maps to NONE.
        return "0".equals(appMode) ? AppMode.POS : "1".equals(appMode) ? AppMode.MIS : AppMode.NONE;

    }

    @Override
    public Boolean isNeedESign() {
        String needEsign = appPara.getNeedESign();
        // Only "0" turns e-signing off; null or any other value means it is needed.
        return !"0".equals(needEsign);
    }

    @Override
    public int getReceiptPrintCount() {
        String printPageCount = appPara.getPrintPageCount();
        int pageCount;
        try {
            // A null or non-numeric stored value makes valueOf throw, and the method returns 0.
            pageCount = Integer.valueOf(printPageCount);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        DebugHelper.fwh("打印凭条数：" + pageCount);
        return pageCount;
    }

    @Override
    public int queryUnexceptedTradeCount() {
        return SqliteDbHelper.getInstance().queryUnexceptionTradeCount();
    }

    @Override
    public void cancelEsign(String appFlowNo) {
        DebugHelper.fwh("quiteEsign");
        SqliteDbHelper.getInstance().cancelEsign(appFlowNo);
    }

    @Override
    public List<TradeRecord> queryUnexceptedTradeRecord() {
        return SqliteDbHelper.getInstance().queryUnexceptionTradeRecord();
    }

    @Override
    public List<HashMap<String, Object>> querySettmentInfo() {
        return SqliteDbHelper.getInstance().querySettmentInfo();
    }

    @Override
    public List<TradeRecord> queryTradeRecordsBy(int type,
                                                 String querydate) {
        return SqliteDbHelper.getInstance().queryDetailBy(type, querydate);
    }

    @Override
    public TradeRecord queryTradeRecordByAppNo(String appNo) {
        DebugHelper.fwh("queryTradeRecordByAppNo:" + appNo);
        return SqliteDbHelper.getInstance().queryByAppNo(appNo);
    }

    @Override
    public int getScriptMenuCount() {
        return SqliteDbHelper.getInstance().getScriptMenuCount(null);
    }

    @Override
    public List<ScriptMenu.MenuItem> getScriptMenu() {
        return SqliteDbHelper.getInstance().getScriptMenu();
    }

    @Override
    public String getMposVersionNo() {
        String ver = "";
        try {
            // Strips dots, "F-POSC" and spaces; "F-POSC 1.2.3" becomes "123". A null version
            // throws inside the try and yields "".
            ver = appPara.getMposVersion().replaceAll("\\.", "").replaceAll("F\\-POSC", "").replaceAll(" ", "");
        } catch (Exception e) {
        }

        return ver;
    }

    private void sendNAK() {
        // The callback is cleared first so the terminal's answer to the NAK cannot reach
        // onTradeResult for the aborted trade.
        transManager.setTransCallBack(null);
        TagFields fields = new TagFields();
        fields.field000.setValue(TransType.NAK);
        MessageProtocol tmp = MessageProtocol.getTermMessage(fields);
        transManager.sendData(tmp, TIMEOUT);
    }

    @Override
    public void instalment(String amount, String instalCount, ResultCallbackListener lis) {
        // Stored trade; the instalment count travels in perCount next to the amount.
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.amount = amount;
        inData.perCount = instalCount;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.INSTALMENT);
    }


    /**
     * The amount goes formatted into general IO tag AMT1, not into inData.amount.
     */
    @Override
    public void creditConsume(String amount, ResultCallbackListener lis) {
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.appendGeneralIO(TransInData.GeneralIOTag.AMT1, BankUtil.formatAmount(amount));
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.CREDIT_CONSUME);
    }

    /**
     * 转帐交易
     *
     * @param amount
     * @param lis
     */
    @Override
    public void transfer(String amount, ResultCallbackListener lis) {
        // Stored trade carrying only the amount.
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.amount = amount;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.TRANSFER);
    }

    /**
     * 小费交易
     *
     * @param amount
     * @param oldRefNo
     * @param lis
     */
    @Override
    public void tip(String amount, String oldRefNo, ResultCallbackListener lis) {
        // The tip goes in tipAmount, and the original trade is identified by oldRefNo.
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.tipAmount = amount;
        inData.oldRefNo = oldRefNo;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.TIP);
    }

    @Override
    public void prizeConsumeAward(String referNo, String winNum, ResultCallbackListener lis) {
        // The win number and reference go into general IO tags I1 and I2.
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.appendGeneralIO(TransInData.GeneralIOTag.I1, winNum);
        inData.appendGeneralIO(TransInData.GeneralIOTag.I2, referNo);
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.PRIZE_CONSUME_AWARD);
    }

    @Override
    public void creditRefund(String oldRefNo, String oldTermNO, String oldAmount, String oldDate, ResultCallbackListener lis) {
        // The old amount is formatted into AMT1, the old date, reference and terminal go into I3
        // to I5, and the reference is also set in oldRefNo.
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.appendGeneralIO(TransInData.GeneralIOTag.AMT1, BankUtil.formatAmount(oldAmount));
        inData.appendGeneralIO(TransInData.GeneralIOTag.I3, oldDate);
        inData.appendGeneralIO(TransInData.GeneralIOTag.I4, oldRefNo);
        inData.appendGeneralIO(TransInData.GeneralIOTag.I5, oldTermNO);
        inData.oldRefNo = oldRefNo;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.CREDIT_REFUND);
    }

    @Override
    public void consumeCreditQuery(String type, ResultCallbackListener lis) {
        // A query that stores nothing; the type goes in tag I1.
        needSaveDB = false;
        TransInData inData = new TransInData(true, null);
        inData.appendGeneralIO(TransInData.GeneralIOTag.I1, type);
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(inData, TransType.CONSUME_CREDIT_QUERY);
    }

    @Override
    public void queryStopPay(ResultCallbackListener lis) {
        // A query that stores nothing and carries no input.
        needSaveDB = false;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        startTransWithTestConnect(new TransInData(true, null), TransType.QUERY_STOP_PAY);
    }

    @Override
    public void consumeCreditAward(String creditNum, String type, ResultCallbackListener lis) {
        // Unlike creditConsume, the value placed in AMT1 is not passed through formatAmount.
        needSaveDB = true;
        TransInData inData = new TransInData(true, null);
        inData.appendGeneralIO(TransInData.GeneralIOTag.AMT1, creditNum);
        inData.appendGeneralIO(TransInData.GeneralIOTag.I2, type);
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.CONSUME_CREDIT_AWARD);
    }

    /**
     * 客户识别
     *
     * @param lis
     */
    @Override
    public void identityRecognite(ResultCallbackListener lis) {
        // Stored trade with no inputs beyond the generated flow number.
        needSaveDB = true;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        TransInData inData = new TransInData(true, null);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, TransType.IDENTITY_RECOGNITE);
    }

    /**
     * 脚本操作指令
     *
     * @param transType 交易类型
     * @param lis
     */
    @Override
    public void scriptTrade(String transType, ResultCallbackListener lis) {
        // The caller's type string is sent as is, so it decides how onTradeResult routes the
        // reply; the trade is always treated as stored.
        needSaveDB = true;
        mCallbackListener = new ResultCallbackListenerWrapper(lis);
        TransInData inData = new TransInData(true, null);
        this.appFlowNo = inData.appFlowNo;
        startTransWithTestConnect(inData, transType);
    }

    @Override
    public void saveStringValue(String key, String value) {
        // Key-value storage is handed straight to AppPara.
        appPara.setStringValue(key, value);
    }

    @Override
    public String getStringValue(String key, String def) {
        return appPara.getStringValue(key, def);
    }

    @Override
    public void removeStringValue(String key) {
        appPara.removeStringValue(key);
    }

    @Override
    public void saveLoginInfo(String username, String psw) {
        // Writes the credentials directly, without a LOGIN trade.
        appPara.setUserName(username);
        appPara.setUserPassword(psw);
    }

    @Override
    public String getUserName() {
        return appPara.getUserName();
    }

    @Override
    public String getPassword() {
        return appPara.getUserPassword();
    }

    /**
     * 调用失败回调
     *
     * @param errCode
     * @param errInfo
     */
    private void handlerFail(int errCode, String errInfo, String tradeType, TransOutData transOutData) {
        // For a stored trade, any failure deletes the record found by the appFlowNo field, except
        // DEF_TIMEOUT_COMM and BLUETOOTH_DISCONNECTED. For example, a DEF_SEND_ERROR consume
        // deletes its record, while a DEF_TIMEOUT_COMM consume keeps it.
        if (mCallbackListener != null) {
            if (!curTrans.equalsIgnoreCase(TransType.TEST) && needSaveDB) {
                DebugHelper.fwh("handlerFail-code:" + errCode + ",reason:" + errInfo);
                if (errCode != ErrorResult.DEF_TIMEOUT_COMM && errCode != ErrorResult.BLUETOOTH_DISCONNECTED) {
                    SqliteDbHelper.getInstance().delete(appFlowNo);
                } else {
                    // 这两类错误保留库记录，并按网络异常上报
                    errCode = ErrorResult.DEF_REQUEST_COMFIRM;
                }
            }
            mCallbackListener.onTransFail(errCode, errInfo, tradeType, transOutData);
        }
        // Cleared even when it was already null, so any later reply for this trade is dropped by
        // the early return in onTradeResult.
        mCallbackListener = null;
    }

    /**
     * 回显回调
     */
    private void handlerResult(TransOutData transOutData) {
        // Success is reported once; the listener is then cleared just as in handlerFail.
        if (mCallbackListener != null) {
            mCallbackListener.onResult(transOutData);
        }
        mCallbackListener = null;
    }
}
