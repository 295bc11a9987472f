/*
 * Declares storage for trade records: inserting them, looking one up by application number,
 * filtering by a column and pattern, reading settlement summaries as key-value rows, and deleting.
 * It also updates withdraw state, trade state (keyed by trace number or by application flow
 * number), whole records and electronic signature data.
 */
package com.landicorp.icbc.mpos.core.db;

import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;

import java.util.HashMap;
import java.util.List;

public interface IDbHelper {

    void insert(TradeRecord tradeRecord);

    TradeRecord queryByAppNo(String applicationNo);

    /**
     * column selects which field the pattern is matched against; how it is numbered is left to the
     * implementation.
     */
    List<TradeRecord> queryDetailBy(int column, String pattern);

    List<HashMap<String, Object>> querySettmentInfo();

    void delete(String applicationNo);

    void updateWithDrawState(Boolean withDraw,String systemNo);

    void updateTradeStateByTraceNo(TradeState state,String traceNo);

    void updateTradeStateByAppFlowNo(TradeState state,String appNo);

    void updateTradeRecord(TradeRecord record);

    void addESignData(byte[] eSign,String traceNo);

    void cancelEsign(String traceNo);

    List<TradeRecord> queryUnexceptionTradeRecord();

    int queryUnexceptionTradeCount();

}
