/*
 * Reports the outcome of a third-party trade looked up by the request's app flow number, and
 * offers a recovery step when the trade is unfinished. refreshView queries the stored record and
 * fills the amount, card and time rows. It maps the trade state onto both the status text and the
 * shared ThirdResult type and description. Unfinished, unsigned and unsent states each wire the
 * one exception button to a different listener: re-confirm, re-sign or re-upload the e-signature.
 * Each action first checks that the bound terminal matches the record's. refreshView runs again
 * after a failed re-confirm or a successful upload, so the screen and shared result follow the new
 * state.
 */
package com.icbc.mpos.core.ui.third;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.model.ThirdRequest;
import com.icbc.mpos.core.model.ThirdResult;
import com.icbc.mpos.core.model.ThirdResult.ResultType;
import com.icbc.mpos.core.ui.BaseTransActivity;
import com.landicorp.icbc.mpos.core.util.BankUtil;

/**
 * @Description: 查询交易结果
 **/
public class ThirdResultActivity extends BaseTransActivity {
	private TextView tv_result;
	private LinearLayout ll_amount, ll_tradestate, ll_cardno, ll_tradetime;
	private Button btnBack;
	private Button exceptionBtn;
	/**
	 * Replaced on every refreshView; the recovery listeners and isCurrentDeviceNo read this field,
	 * so they act on the record last shown.
	 */
	private TradeRecord record;
	private TextView tv_tradestate, tv_amount, tv_cardno, tv_tradetime;
	private String tradeAmount;// 交易金额

	private ThirdRequest request = GlobleData.getGlobleData().getThirdRequest();
	private ThirdResult result = GlobleData.getGlobleData().getThirdResult();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_result_activity);

		initView();
	}

	// 初始化组件
	private void initView() {
		// The title bar's back and the bottom back button share one listener.
		findViewById(R.id.title_back).setOnClickListener(backListener);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(backListener);
		// 交易结果
		tv_result = (TextView) findViewById(R.id.tv_result);
		// 异常按钮
		exceptionBtn = (Button) findViewById(R.id.btnException);
		// 交易状态
		tv_tradestate = (TextView) findViewById(R.id.tv_tradestate);
		// 交易金额
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		// 交易状态的线性布局
		ll_tradestate = (LinearLayout) findViewById(R.id.ll_tradestate);
		// 交易金额的线性布局
		ll_amount = (LinearLayout) findViewById(R.id.ll_amount);
		// 交易卡号的线性布局
		ll_cardno = (LinearLayout) findViewById(R.id.ll_cardno);
		// 交易时间的线性布局
		ll_tradetime = (LinearLayout) findViewById(R.id.ll_tradetime);

		// 交易卡号
		tv_cardno = (TextView) findViewById(R.id.tv_cardno);
		// 交易时间
		tv_tradetime = (TextView) findViewById(R.id.tv_tradetime);

		refreshView();
	}

	// 查询交易结果
	private void refreshView() {
		// 根据交易流水号查询交易详细信息
		record = transApi.queryTradeRecordByAppNo(request.getAppFlowNo());
		// With no record, every detail row and the exception button are hidden, so none of the
		// listeners that read record can be reached.
		if (null == record) {
			ll_tradestate.setVisibility(View.GONE);
			ll_amount.setVisibility(View.GONE);
			ll_cardno.setVisibility(View.GONE);
			ll_tradetime.setVisibility(View.GONE);
			exceptionBtn.setVisibility(View.GONE);

			result.setResultType(ResultType.FAIL);
			result.setResultDes("无原交易记录");

			tv_result.setText("无原交易记录");
		} else {
			// 获得交易金额
			tradeAmount = BankUtil.recoverAmount(record.getPaidinAmount());
			tv_amount.setText("￥" + tradeAmount);
			ll_amount.setVisibility(View.VISIBLE);
			// 判断卡号是否为空
			if (null != record.getCardNo() && !("").equals(record.getCardNo())) {
				tv_cardno.setText(record.getCardNo());
				ll_cardno.setVisibility(View.VISIBLE);
			} else {
				ll_cardno.setVisibility(View.GONE);
			}
			// 获得交易时间
			try {
				// The row is made visible before formatting so the catch can hide it again if any
				// step throws, such as a date and time that do not match the yyyyMMdd HHmmss
				// pattern.
				ll_tradetime.setVisibility(View.VISIBLE);
				String tradetime = BankUtil.formatTime(record.getTradeDate()
						+ " " + record.getTradeTime(), "yyyyMMdd HHmmss",
						"yyyy-MM-dd HH:mm:ss");
				tv_tradetime.setText(tradetime);
			} catch (Exception e) {
				ll_tradetime.setVisibility(View.GONE);
			}

			ll_tradestate.setVisibility(View.VISIBLE);
			// Red is applied for every state, including success.
			tv_tradestate.setTextColor(Color.RED);
			// 根据交易状态判断
			if (TradeState.INCOMPLETE == record.getTradeState()) {// 未完成
				result.setResultType(ResultType.EXCEPTION);
				result.setResultDes("交易异常");

				tv_tradestate.setText("未完成");
				tv_result.setText("交易异常");
				exceptionBtn.setVisibility(View.VISIBLE);
				exceptionBtn.setText("再确认");
				exceptionBtn.setOnClickListener(checkTradeListener);
			} else if (TradeState.UNSIGN == record.getTradeState()) {// 未签名
				result.setResultType(ResultType.EXCEPTION);
				result.setResultDes("交易异常");

				tv_tradestate.setText("未签名");
				tv_result.setText("交易异常");
				exceptionBtn.setVisibility(View.VISIBLE);
				exceptionBtn.setText("重新签名");
				exceptionBtn.setOnClickListener(reSignListener);
			} else if (TradeState.NO_SEND == record.getTradeState()) {// 未上送
				result.setResultType(ResultType.EXCEPTION);
				result.setResultDes("交易异常");

				tv_tradestate.setText("未上送");
				tv_result.setText("交易异常");
				exceptionBtn.setVisibility(View.VISIBLE);
				exceptionBtn.setText("重新上送");
				exceptionBtn.setOnClickListener(reSendListener);
			} else if (TradeState.SIGNED == record.getTradeState()
					|| TradeState.CANCEL_SIGN == record.getTradeState()) {// 已签名或取消签名
				exceptionBtn.setVisibility(View.GONE);

				result.setResultType(ResultType.SUCC);
				result.setResultDes("交易成功");

				tv_tradestate.setText("交易成功");
				tv_result.setText("交易成功");
			} else {
				exceptionBtn.setVisibility(View.GONE);

				result.setResultType(ResultType.EXCEPTION);
				result.setResultDes("未知交易状态");

				tv_tradestate.setText("未知交易状态");
				tv_result.setText("交易异常");
			}
		}
	}

	// 再确认按钮
	private OnClickListener checkTradeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is sent when the terminals differ; isCurrentDeviceNo shows its own toast.
			if (isCurrentDeviceNo()) {
				transApi.reConfirm(request.getAppFlowNo(),
						new ResultCallbackListener() {
							@Override
							public void onTransProgressMsg(String curTrans,
									String msg) {
								showProgressMsg(msg);
							}

							@Override
							public void onTransFail(int code, String reason,
									String tradeType, TransOutData outData) {
								dismissProgressDialog();
								// With no output data only the reason is shown, and the device
								// state is not refreshed, unlike the 0E case and the fallback
								// case.
								if (outData == null) {
									displayToast(reason);
									return;
								} else if (TransOutData.RETURN_CODE_0E.equals(outData.resCode)) {
									displayToast("请重新绑定设备");
								} else if (TransOutData.RETURN_CODE_89.equals(outData.resCode)) {
									displayToast("请重新登录");
									// Code 89 leaves for login at once and skips the device
									// refresh.
									startThirdLoginActivity();
									return;
								} else {
									// Other failures query the record again, so the screen and
									// shared result show whatever state the failed re-confirm left
									// behind.
									refreshView();
									displayToast(reason);
								}
								refreshDeviceState();
							}

							@Override
							public void onResult(TransOutData data) {
								dismissProgressDialog();
								displayToast(data.transResultDes);
								// Signing is keyed here by the request's flow number, while the
								// consume screen passes the voucher number from its output.
								startThirdSignActivity(request.getAppFlowNo());
							}
						});
			}
		}
	};
	// 重新签名按钮
	private OnClickListener reSignListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isCurrentDeviceNo()) {
				startThirdSignActivity(request.getAppFlowNo());
			}
		}
	};
	// 重新上送按钮
	private OnClickListener reSendListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isCurrentDeviceNo()) {
				showProgressMsg("上送电子签名中...");
				// The trace number and signature image come from the record stored by the last
				// refreshView.
				transApi.uploadESign(record.getSystemCompletedTraceNo(),
						record.getEsignImageData(),
						new ResultCallbackListener() {
							@Override
							public void onTransProgressMsg(String curTrans,
									String msg) {
								showProgressMsg(msg);
							}

							@Override
							public void onTransFail(int code, String reason,
									String tradeType, TransOutData data) {
								displayToast("电子签名上送失败：" + reason);
								dismissProgressDialog();
								refreshDeviceState();
							}

							@Override
							public void onResult(TransOutData data) {
								displayToast("电子签名上送成功");
								dismissProgressDialog();
								refreshDeviceState();
								// 刷新查询结果
								refreshView();
							}
						});
			}
		}
	};

	private OnClickListener backListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The shared result is left exactly as refreshView last set it.
			reBack();
		}
	};
	// 判断当前绑定的终端号是否是原交易的终端号
	private boolean isCurrentDeviceNo() {
		boolean is = false;
		// Called only from the exception button's listeners, which are reachable only when record
		// is non-null. The number from transApi is the receiver of equals, so it must not be null.
		if (transApi.getTerminalNumber().equals(record.getTerminalNo())) {
			is = true;
		} else {
			Toast.makeText(this, "终端号不一致", Toast.LENGTH_SHORT).show();
		}
		return is;
	}

	@Override
	public void onBackPressed() {
		// System back is routed through the bottom button, so it returns without changing the
		// shared result.
		btnBack.performClick();
	}
}
