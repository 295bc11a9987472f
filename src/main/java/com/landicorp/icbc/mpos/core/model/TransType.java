/*
 * Defines the 4-character transaction codes carried as a message's command code and maps them to
 * Chinese display names. A static table is filled once when the class loads. getTransTypeName
 * answers from that table first, and for codes not in it asks SqliteDbHelper for a menu name. ACK
 * and TEST share the code "9999", so both resolve to the name registered for ACK.
 */
package com.landicorp.icbc.mpos.core.model;

import com.landicorp.icbc.mpos.core.db.SqliteDbHelper;

import java.util.HashMap;

public class TransType {
    /**
     * 消费
     */
    public final static String CONSUME = "1001";
    /**
     * 当日撤销
     */
    public final static String CANCEL = "1101";
    /**
     * 隔日退货
     */
    public final static String REFUND = "1102";
    /**
     * 快速消费
     */
    public final static String QUICKPAY = "1015";
    /**
     * 再确认
     */
    public final static String RECONFIRM = "A005";
    /**
     * 余额查询
     */
    public final static String BALANCE = "2002";
    /**
     * 电子现金余额
     */
    public final static String QUICKBALANCE = "2012";
    /**
     * 确认
     */
    public final static String ACK = "9999";
    /**
     * 拒绝
     */
    public final static String NAK = "8888";
    /**
     * 连接
     */
    public final static String TEST = "9999";
    /**
     * 签名
     */
    public final static String SIGN = "4009";
    /**
     * 脱机批上送
     */
    public final static String UPLOADOFF = "4007";

    /**
     * TC批上送
     */
    public final static String UPLOADTC = "4023";

    /**
     * 公钥参数更新
     */
    public final static String PUBKEYPARAUPDATE = "4022";

    /**
     * 接触式参数更新
     */
    public final static String CONTACTPARAUPDATE = "4024";

    /**
     * 非接触参数更新
     */
    public final static String NONTOUCHPARAUPDATE = "4025";

    /**
     * 更新mPOS版本
     */
    public final static String UPDATETERM = "A006";

    /**
     * 柜员签退
     */
    public final static String LOGINOUT = "A004";

    /**
     * 终端签到
     */
    public final static String TERMLOGIN = "4001";

    /**
     * 终端绑定
     */
    public final static String BINDTERMINAL = "A002";

    /**
     * 柜员签到
     */
    public final static String LOGIN = "A003";

    /**
     * 终端序列号
     */
    public final static String GETTERMSN = "LD01";

    /**
     * 打印数据
     */
    public final static String PRINTDATA = "LD02";

    /**
     * 分期
     */
    public final static String INSTALMENT = "1003";

    public final static String TIP = "1007";

    public final static String QUERY_STOP_PAY="2001"; //查询止付

    public final static String IDENTITY_RECOGNITE="1020"; //身份识别交易

    public final static String PRIZE_CONSUME_AWARD="3001"; //有奖消费兑奖

    public final static String CONSUME_CREDIT_AWARD="3003"; //消费积分兑奖

    public final static String CREDIT_REFUND="1110"; //积分退货

    public final static String CONSUME_CREDIT_QUERY="2004"; //消费积分查询

    public final static String CREDIT_CONSUME="3004"; //积分消费

    public final static String TRANSFER="1016"; //圈存

    /**
     * Code-to-name table. HashMap accepts the null key registered at the end of the static block.
     * No code in this class changes the table after class loading.
     */
    private static HashMap<String, String> transDesc = new HashMap<String, String>();

    static {
        // Entries with the same code would overwrite each other; here only ACK and TEST share a
        // value, and TEST is never put.
        transDesc.put(TIP, "小费交易");
        transDesc.put(TRANSFER, "圈存");
        transDesc.put(INSTALMENT, "分期付款");
        transDesc.put(CREDIT_CONSUME, "积分消费");
        transDesc.put(CREDIT_REFUND, "积分退货");
        transDesc.put(QUERY_STOP_PAY, "查询止付");
        transDesc.put(IDENTITY_RECOGNITE, "身份识别交易");
        transDesc.put(PRIZE_CONSUME_AWARD, "有奖消费兑奖");
        transDesc.put(CONSUME_CREDIT_AWARD, "消费积分兑奖");
        transDesc.put(BINDTERMINAL, "绑定终端");
        transDesc.put(LOGIN, "柜员签到");
        transDesc.put(TERMLOGIN, "终端签到");
        transDesc.put(LOGINOUT, "签退");
        transDesc.put(UPDATETERM, "更新mPOS版本");
        transDesc.put(CONTACTPARAUPDATE, "接触式参数更新");
        transDesc.put(NONTOUCHPARAUPDATE, "非接触参数更新");
        transDesc.put(PUBKEYPARAUPDATE, "公钥参数更新");
        transDesc.put(CANCEL, "当日撤销");
        transDesc.put(REFUND, "隔日退货");
        transDesc.put(CONSUME, "消费");
        transDesc.put(QUICKPAY, "快速消费");
        transDesc.put(RECONFIRM, "再确认");
        transDesc.put(SIGN, "电子签名");
        transDesc.put(UPLOADTC, "TC批上送");
        transDesc.put(UPLOADOFF, "脱机批上送");
        transDesc.put(BALANCE, "余额查询");
        transDesc.put(QUICKBALANCE, "电子现金余额");
        // This single "9999" entry names both ACK and TEST.
        transDesc.put(ACK, "确认");
        transDesc.put(NAK, "拒绝");
        // Maps a null code to an empty name, so getTransTypeName(null) returns "" without reaching
        // the database.
        transDesc.put(null, "");
    }

    /**
     * Returns the table name when the code is listed. Codes such as GETTERMSN ("LD01") and
     * PRINTDATA ("LD02") are not in the table and go to the database lookup.
     */
    public static String getTransTypeName(String code) {
        if(transDesc.containsKey(code)){
            return transDesc.get(code);
        }else{
            // Whatever queryMenuName returns for the code, including for codes it does not know,
            // is passed back unchanged.
            return SqliteDbHelper.getInstance().queryMenuName(code);
        }
    }
}
