/*
 * Holds one card transaction as the app keeps and prints it: amounts, trace numbers, card and
 * merchant data, signature state and special print lines, mostly as strings. The two-argument
 * constructor fills it from a parsed MessageProtocol reply. It reads plain fields as strings,
 * decodes several raw fields as GB2312 text and takes terminal number, print count and signature
 * need from the shared AppPara settings. The no-arg constructor and the setters rebuild a record
 * field by field. Special print lines are passed in as the single comma-joined string that
 * getSpecialPrintDataStr produces.
 */
package com.icbc.mpos.api.model;

import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.MessageProtocol;
import com.landicorp.icbc.mpos.core.util.BerTlv;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DefTlvUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TradeRecord implements Serializable {
    /**
     * Kept fixed at 1; changing it makes records serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 二磁道信息
     */
    private String unsheildCardNo;
    /**
     * 交易金额
     */
    private String moneyAmount;
    /**
     * 实付金额
     */
    private String paidinAmount;
    /**
     * 应用流水号
     */
    private String appFlowNo;
    /**
     * 交易时间
     */
    private String tradeTime;
    /**
     * 交易日期
     */
    private String tradeDate;
    /**
     * 有效期
     */
    private String expiry;
    /**
     * 系统跟踪号
     */
    private String systemNo;
    /**
     * 授权 码
     */
    private String authorizeCode;

    /**
     * 终端号
     */
    private String terminalNo;

    /**
     * 商户号
     */
    private String merchantNo;

    /**
     * 电子签名码
     */
    private String esignCode;
    /**
     * 签单打印分数
     */
    private int printReciptCount;
    /**
     * 是否需要电子签名(1 需要电子签名 0 可选电子签名 2  无电子签名 3 不签字)
     */
    private int isNeedEsign;

    /**
     * UMS 交易流水号
     */
    private String systemCompletedTraceNo;
    /**
     * UMS商户号
     */
    private String umsMerchantNo;
    /**
     * 终端平台流水号
     */
    private String terminalTraceNo;
    /**
     * IC卡卡序列号
     */
    private String cardSerialNo;
    /**
     * 掩码交易卡号
     */
    private String cardNo;
    /**
     * TC值
     */
    private String tc;
    /**
     * MPos定义的交易结果
     */
    private TradeState tradeState;
    /**
     * 是否是提现交易
     */
    private Boolean isWithdraw;

    // 以下为tlv字段信息

    /**
     * 商户名称
     */
    private String merchantName;
    /**
     * 卡类型
     */
    private String cardType;
    /**
     * 银行标志
     */
    private String tradeType;
    /**
     * 文字交易提示
     */
    private String remarkMsg;

    /**
     * 特色打印信息
     */
    private List<String> specialPrintData;

    /**
     * 信用卡  支持
     */
    private String deductAmount;
    /**
     * 原系统跟踪号
     */
    private String oldSystemNo;

    /**
     * 电子签名
     */
    private byte[] esignImageData;

    public String getAppFlowNo() {
        return appFlowNo;
    }

    /**
     * When the record is built from a message, this value comes from the shared AppPara setting;
     * the field comment lists what 0 to 3 mean.
     */
    public int getIsNeedEsign() {
        return isNeedEsign;
    }

    public void setIsNeedEsign(int isNeedEsign) {
        this.isNeedEsign = isNeedEsign;
    }

    public void setAppFlowNo(String appFlowNo) {
        this.appFlowNo = appFlowNo;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getUmsMerchantNo() {
        return umsMerchantNo;
    }

    public void setUmsMerchantNo(String umsMerchantNo) {
        this.umsMerchantNo = umsMerchantNo;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(String tradeTime) {
        this.tradeTime = tradeTime;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getSystemNo() {
        return systemNo;
    }

    public void setSystemNo(String systemNo) {
        this.systemNo = systemNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getUnsheildCardNo() {
        return unsheildCardNo;
    }

    public void setUnsheildCardNo(String unsheildCardNo) {
        this.unsheildCardNo = unsheildCardNo;
    }

    public String getTerminalTraceNo() {
        return terminalTraceNo;
    }

    public void setTerminalTraceNo(String terminalTraceNo) {
        this.terminalTraceNo = terminalTraceNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardSerialNo() {
        return cardSerialNo;
    }

    public void setCardSerialNo(String cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getAuthorizeCode() {
        return authorizeCode;
    }

    public void setAuthorizeCode(String authorizeCode) {
        this.authorizeCode = authorizeCode;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getMoneyAmount() {
        return moneyAmount;
    }

    public void setMoneyAmount(String moneyAmount) {
        this.moneyAmount = moneyAmount;
    }

    public String getPaidinAmount() {
        return paidinAmount;
    }

    public void setPaidinAmount(String paidinAmount) {
        this.paidinAmount = paidinAmount;
    }

    public String getSystemCompletedTraceNo() {
        return systemCompletedTraceNo;
    }

    public void setSystemCompletedTraceNo(String systemCompletedTraceNo) {
        this.systemCompletedTraceNo = systemCompletedTraceNo;
    }

    public int getPrintReciptCount() {
        return printReciptCount;
    }

    public void setPrintReciptCount(int printReciptCount) {
        this.printReciptCount = printReciptCount;
    }

    public String getEsignCode() {
        return esignCode;
    }

    public void setEsignCode(String esignCode) {
        this.esignCode = esignCode;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show in the record.
     */
    public byte[] getEsignImageData() {
        return esignImageData;
    }

    public void setEsignImageData(byte[] esignImageData) {
        this.esignImageData = esignImageData;
    }

    public TradeState getTradeState() {
        return tradeState;
    }

    public void setTradeState(TradeState tradeState) {
        this.tradeState = tradeState;
    }

    /**
     * Records built with the no-arg constructor return null here until the setter is called, so
     * unboxing the result to boolean would throw a NullPointerException.
     */
    public Boolean getIsWithdraw() {
        return isWithdraw;
    }

    public void setIsWithdraw(Boolean isWithdraw) {
        this.isWithdraw = isWithdraw;
    }

    /**
     * Maps an unset remark to an empty string, so callers can print it directly.
     */
    public String getRemarkMsg() {
        return remarkMsg == null ? "" : remarkMsg;
    }

    public void setRemarkMsg(String remarkMsg) {
        this.remarkMsg = remarkMsg;
    }

    /**
     * Returns the live list, or null until the message constructor or setSpecialPrintData fills
     * it.
     */
    public List<String> getSpecialPrintData() {
        return specialPrintData;
    }

    public String getOldSystemNo() {
        return oldSystemNo;
    }

    public void setOldSystemNo(String oldSystemNo) {
        this.oldSystemNo = oldSystemNo;
    }

    public String getDeductAmount() {
        return deductAmount;
    }

    public void setDeductAmount(String deductAmount) {
        this.deductAmount = deductAmount;
    }

    // 分隔符
    private static final String SPLIT = ",";

    /**
     * Leaves the object fields null and the two int fields 0; the setters fill them in.
     */
    public TradeRecord() {

    }

    /**
     * Splits the comma-joined text from getSpecialPrintDataStr back into a new list; "A,B," gives
     * ["A","B"] because split drops trailing empty strings. A null or empty argument leaves the
     * current list untouched rather than clearing it. A line that itself contains a comma comes
     * back as two lines.
     */
    public void setSpecialPrintData(String spcPrintDataStr) {
        if (spcPrintDataStr != null && !"".equals(spcPrintDataStr)) {
            specialPrintData = new ArrayList<String>();
            String[] strs = spcPrintDataStr.split(SPLIT);
            for (String t : strs) {
                specialPrintData.add(t);
            }
        }
    }

    /**
     * Writes a comma after each line, so ["A","B"] gives "A,B,". An empty list and a null list
     * both give "". setSpecialPrintData drops the trailing comma again when it splits the text.
     */
    public String getSpecialPrintDataStr() {
        if (specialPrintData != null) {
            StringBuffer buf = new StringBuffer();
            for (String str : specialPrintData) {
                buf.append(str).append(SPLIT);
            }
            return buf.toString();
        }
        return "";
    }

    /**
     * Builds the record from a parsed reply message and the state the caller assigns. With a null
     * message every field stays unset, as with the no-arg constructor, and the state is ignored.
     */
    public TradeRecord(MessageProtocol msg, TradeState state) {
        if (msg != null) {
            this.unsheildCardNo = msg.fields.field002.getString();
            this.moneyAmount = msg.fields.field004.getString();
            this.paidinAmount = msg.fields.field005.getString();
            // Each amount falls back to the other when it is empty, so one filled field is enough:
            // an empty field004 with field005 "000000001000" sets both to "000000001000". If both
            // are empty, both stay empty.
            if ("".equals(this.moneyAmount)) {
                this.moneyAmount = this.paidinAmount;
            }
            if ("".equals(this.paidinAmount)) {
                this.paidinAmount = this.moneyAmount;
            }

            this.appFlowNo = msg.fields.field011.getString();
            this.tradeTime = msg.fields.field012.getString();
            this.tradeDate = msg.fields.field013.getString();

            this.expiry = msg.fields.field014.getString();
            this.systemNo = msg.fields.field037.getString();
            this.authorizeCode = msg.fields.field038.getString();

            // Terminal number, print count and signature need come from the shared AppPara
            // settings rather than from the message. A record therefore keeps the values in force
            // when it was built.
            this.terminalNo = AppPara.getInstance().getTerminalNo();
            // 商户号
            this.merchantNo = msg.fields.field042.getString();
            // 电子签名码
            this.esignCode = msg.fields.field410.getString();
            // 打印份数
            this.printReciptCount = Integer.valueOf(AppPara.getInstance().getPrintPageCount());
            this.isNeedEsign = Integer.valueOf(AppPara.getInstance().getNeedESign());
            // ums流水号
            this.systemCompletedTraceNo = msg.fields.field837.getString();
            // ums商户号
            this.umsMerchantNo = msg.fields.field842.getString();
            // 终端平台流水号
            this.terminalTraceNo = msg.fields.field902.getString();
            // IC卡序列号
            this.cardSerialNo = msg.fields.field904.getString();
            // 掩码卡号
            this.cardNo = msg.fields.field911.getString();

            // 交易TC
            this.tc = msg.fields.field055.getString();

            this.tradeState = state;

            // Every record built from a message starts as not a withdrawal; only setIsWithdraw
            // changes that.
            this.isWithdraw = false;

            // TLV 字段
            this.merchantName = ByteUtil.getGB2312Str(msg.fields.field901.value);
            // These fields hold raw bytes, so their value arrays are decoded as GB2312 text, as is
            // the merchant name above.
            this.cardType = ByteUtil.getGB2312Str(msg.fields.field907.value);
            this.tradeType = ByteUtil.getGB2312Str(msg.fields.field908.value);
            this.remarkMsg = ByteUtil.getGB2312Str(msg.fields.field906.value);

            // 特色打印
            if (msg.fields.field059.value != null) {
                // Field 059 holds TLV-encoded lines. Its bytes are turned into hex for the TLV
                // decoder, and each entry's hex value is turned back into bytes and decoded as
                // GB2312 text, keeping the entries' order. This builds a new list; when field 059
                // has no value the list stays null.
                List<BerTlv> listTLV = DefTlvUtil.decodingTLV(ByteUtil.byte2hex(msg.fields.field059.value));
                specialPrintData = new ArrayList<String>();
                for (BerTlv tlv : listTLV) {
                    String v = ByteUtil.getGB2312Str(ByteUtil.hexString2ByteArray(tlv.getValue()));
                    specialPrintData.add(v);
                }
            }

            this.deductAmount = msg.fields.field006.getString();
            this.oldSystemNo = msg.fields.field407.getString();
        }
    }
}
