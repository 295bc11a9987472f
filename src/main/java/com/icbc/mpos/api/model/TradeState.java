/*
 * Lists the MPos-defined states a TradeRecord holds in its tradeState field.
 */
package com.icbc.mpos.api.model;

public enum TradeState {
    INCOMPLETE, // 未完整
    UNSIGN,
    CANCEL_SIGN, // 取消电子签名
    NO_SEND, // 未发送
    SIGNED, 
    UNKNOW
}
