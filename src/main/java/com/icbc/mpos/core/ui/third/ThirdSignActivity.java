/*
 * Signature screen for third-party trades. On close it looks up the stored trade and marks the
 * shared third-party result as success or exception from the trade's state, then calls reBack.
 */
package com.icbc.mpos.core.ui.third;

import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.model.ThirdResult;
import com.icbc.mpos.core.model.ThirdResult.ResultType;
import com.icbc.mpos.core.ui.SignActivity;

/**
 * 第三方交易的签名界面：同签名界面，结束时按交易状态把结果广播回调用方
 */
public class ThirdSignActivity extends SignActivity {
	/**
	 * False until the first finish call. After that, finish goes straight to the superclass.
	 */
	private boolean reported;

	@Override
	public void finish() {
		if (reported) {
			super.finish();
			return;
		}
		// reBack广播结果后再次调用finish
		reported = true;
		ThirdResult result = GlobleData.getGlobleData().getThirdResult();
		TradeRecord record = transApi.queryTradeRecordByAppNo(getIntent().getStringExtra(NAME_APPFLOWNO));
		if (result != null && record != null) {
			// A signed trade and a trade with the signature declined both count as success, and
			// every other state counts as an exception. If the result or the record is missing,
			// reBack still runs and the result is left unchanged.
			if (TradeState.SIGNED == record.getTradeState() || TradeState.CANCEL_SIGN == record.getTradeState()) {
				result.setResultType(ResultType.SUCC);
				result.setResultDes("交易成功");
			} else {
				result.setResultType(ResultType.EXCEPTION);
				result.setResultDes("交易异常");
			}
		}
		reBack();
	}
}
