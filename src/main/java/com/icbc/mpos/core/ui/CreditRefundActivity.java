/*
 * Collects the original transaction's amount, retrieval number, terminal number and date for a
 * points refund. doRefund validates each in turn and sends them to transApi.creditRefund. The
 * callbacks relay progress and failure to the base activity and open the signature screen with the
 * voucher number on success. onClick, doRefund and the callbacks share the isClicked flag, which
 * blocks further clicks until a check fails, the transaction ends, or onResume runs.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.util.BankUtil;

public class CreditRefundActivity extends BaseTransActivity implements
		OnClickListener {
	private ImageButton backbtn;
	private EditText amountEdit;
	private EditText tradeNo;
	private EditText termNo;
	private EditText tradeDate;
	/**
	 * Set on an accepted click. It is reset by each failing check in doRefund, by both result
	 * callbacks, and by onResume.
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
		// title
		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("积分退货");
		// logo
		initLogoImage();
		final Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);

		// Long press is disabled on every input field, which keeps the text-selection and paste
		// menu off them.
		amountEdit = (EditText) findViewById(R.id.jinger);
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
		// Debounce: once set, both confirm and back clicks are dropped until the flag is cleared.
		if (!isClicked) {
			isClicked = true;
		} else {
			return;
		}
		switch (v.getId()) {
		case R.id.confirm:
			doRefund();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
	}

	private void doRefund() {
		// Checks run in screen order and stop at the first failure, which gets focus and a toast.
		// For example, an amount of "10" with a 7-character retrieval number stops at the second
		// check.
		String amount = amountEdit.getText().toString().trim();
		if (amount.equals("")) {
			amountEdit.requestFocus();
			displayToast("请输入金额");
			isClicked = false;
			return;
		}
		String referNo = tradeNo.getText().toString().trim();
		// The length must be exactly 8 characters, with no content check: 7 or 9 characters fail,
		// and any 8 characters pass.
		if (referNo.length() != 8) {
			tradeNo.requestFocus();
			displayToast("请输入8位交易检索号");
			isClicked = false;
			return;
		}

		String termNoStr = termNo.getText().toString().trim();
		// The terminal number must be exactly 3 characters after trimming. Its content is not
		// checked here.
		if (termNoStr.length() != 3) {
			termNo.requestFocus();
			displayToast("请输入3位原终端号");
			isClicked = false;
			return;
		}

		String date = tradeDate.getText().toString().trim();
		// The empty check comes first, so a blank date gets its own message rather than the
		// invalid-date one.
		if ("".equals(date)) {
			tradeDate.requestFocus();
			displayToast("请输入原交易日期");
			isClicked = false;
			return;
		}
		// BankUtil.checkDateString decides whether the text is valid against the yyyyMMdd pattern,
		// and a rejected date stops the refund here.
		if (!BankUtil.checkDateString(date, "yyyyMMdd")) {
			tradeDate.requestFocus();
			displayToast("原交易日期不合法");
			isClicked = false;
			return;
		}
		showProgressMsg("开始交易...");
		// The arguments go in a different order from the screen: retrieval number, terminal
		// number, amount, then date.
		transApi.creditRefund(referNo, termNoStr, amount, date,
				new ResultCallbackListener() {

					@Override
					public void onTransProgressMsg(String curTrans, String msg) {
						showProgressMsg(msg);
					}

					@Override
					public void onTransFail(int errCode, String errTitle,
							String errMsg, TransOutData outData) {
						handlerTransFail(errCode, errTitle, errMsg, outData);
						isClicked = false;
					}

					@Override
					public void onResult(TransOutData outData) {
						// The dialog is dismissed before the signature screen starts, and the flag
						// is cleared last.
						dismissProgressDialog();
						startSignActivity(outData.appVoucherNo);
						isClicked = false;
					}
				});
	}
}
