/*
 * Collects the details of an earlier sale (amount, 8-character retrieval number, 3- or
 * 15-character terminal number, yyyyMMdd date), checks them in field order and passes them to
 * transApi.refund. The isClicked flag is set in onClick and cleared by each validation failure, by
 * the fail and result callbacks and by onResume, so a second tap cannot start another refund while
 * one is pending. Progress messages from the transaction feed the progress dialog, and success
 * opens the signature screen with the returned voucher number.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.util.BankUtil;

public class RefundActivity extends BaseTransActivity implements
		View.OnClickListener {
	private TextView title_view;
	private EditText amountEdit;
	private EditText tradeNo;
	private EditText termNo;
	private EditText tradeDate;
	private ImageButton backbtn;
	/**
	 * Guards onClick: true from a tap until that tap's work ends or the activity resumes.
	 */
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund_activity);
		inintView();
		needExceptionConfirm = true;
	}

	private void inintView() {
		title_view = (TextView) findViewById(R.id.titlebar_views);
		title_view.setText("隔日退货");
		initLogoImage();

		Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);

		amountEdit = (EditText) this.findViewById(R.id.jinger);
		// Long-press is turned off on each input field, so long-press gestures do nothing on them.
		amountEdit.setLongClickable(false);
		tradeNo = (EditText) findViewById(R.id.tradeNo);
		tradeNo.setLongClickable(false);
		termNo = (EditText) findViewById(R.id.termNo);
		termNo.setLongClickable(false);
		tradeDate = (EditText) findViewById(R.id.tradeDate);
		tradeDate.setLongClickable(false);

		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that arrive while the flag is set are dropped; the back case never clears it
		// because the activity finishes.
		if (!isClicked) {
			isClicked = true;
			switch (v.getId()) {
			case R.id.confirm:
				doRefund();
				break;
			case R.id.title_back:
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
	}

	private void doRefund() {
		String amount = amountEdit.getText().toString().trim();
		if (amount.equals("")) {
			amountEdit.requestFocus();
			displayToast("请输入金额");
			isClicked = false;
			return;
		}

		String No = tradeNo.getText().toString().trim();
		// Only the length is checked, not the characters: "1234567" (7) is rejected and any 8
		// characters pass.
		if (No.length() != 8) {
			tradeNo.requestFocus();
			displayToast("请输入8位交易检索号");
			isClicked = false;
			return;
		}

		String temNoStr = termNo.getText().toString().trim();
		// Exactly 3 or 15 characters are accepted; lengths 4 through 14 are rejected.
		if (temNoStr.length() != 15 && temNoStr.length() != 3) {
			termNo.requestFocus();
			displayToast("请输入3位或15位原终端号");
			isClicked = false;
			return;
		}

		String date = tradeDate.getText().toString().trim();
		if ("".equals(date)) {
			tradeDate.requestFocus();
			displayToast("请输入原交易日期");
			isClicked = false;
			return;
		}

		// Runs only after the empty check, so an empty date gets its own message before BankUtil
		// checks the text against the yyyyMMdd pattern.
		if (!BankUtil.checkDateString(date, "yyyyMMdd")) {
			tradeDate.requestFocus();
			displayToast("原交易日期不合法");
			isClicked = false;
			return;
		}

		showProgressMsg("开始交易...");
		// The argument order differs from the field order: retrieval number, terminal number,
		// amount, date.
		transApi.refund(No, temNoStr, amount, date,
				new ResultCallbackListener() {

					@Override
					public void onTransProgressMsg(String curTrans, String msg) {
						showProgressMsg(msg);
					}

					@Override
					public void onTransFail(int code, String reason,
							String tradeType, TransOutData data) {
						// The base class reports the failure; the flag is cleared afterwards so
						// the user can retry.
						handlerTransFail(code, reason, tradeType, data);
						isClicked = false;
					}

					@Override
					public void onResult(TransOutData data) {
						dismissProgressDialog();
						// The progress dialog closes before the signature screen opens with the
						// voucher number from the result.
						startSignActivity(data.appVoucherNo);
						isClicked = false;
					}
				});
	}
}
