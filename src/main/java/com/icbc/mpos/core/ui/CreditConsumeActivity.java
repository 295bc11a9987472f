/*
 * Runs a points-spending transaction from a single point-count field. doCreditConsume rejects
 * empty input; otherwise it calls transApi.creditConsume and relays progress, failure and success
 * through the base activity, opening the signature screen with the returned voucher number.
 * onClick sets the isClicked flag, and it is cleared on validation failure, on either result
 * callback and in onResume. While a transaction is pending, further clicks, back included, are
 * ignored.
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

public class CreditConsumeActivity extends BaseTransActivity implements
		OnClickListener {
	private ImageButton backbtn;
	private EditText creditNumEdit;
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_consume_activity);
		inintView();
		// This is enabled after the views are wired, so it is already true when the first confirm
		// click can start a transaction.
		needExceptionConfirm = true;
	}

	private void inintView() {
		// title
		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("积分消费");
		// logo
		initLogoImage();
		final Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		creditNumEdit = (EditText) findViewById(R.id.creditNum);
		// Disabling long press on the field keeps the text-selection and paste menu from appearing
		// on it.
		creditNumEdit.setLongClickable(false);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doCreditConsume() {
		String creditNum = creditNumEdit.getText().toString().trim();
		// Only empty input is rejected on this screen. Unlike the award screen, a value of "0"
		// passes through to the transaction.
		if (creditNum.equals("")) {
			creditNumEdit.requestFocus();
			displayToast("请输入消费积分");
			isClicked = false;
		} else {
			showProgressMsg("开始交易...");
			transApi.creditConsume(creditNum, new ResultCallbackListener() {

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
					dismissProgressDialog();
					// outData.appVoucherNo is what links the signature screen to this transaction.
					startSignActivity(outData.appVoucherNo);
					isClicked = false;
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
	}

	@Override
	public void onClick(View v) {
		// The first click claims the flag, and later clicks return early until one of the reset
		// points runs.
		if (!isClicked) {
			isClicked = true;
		} else {
			return;
		}
		switch (v.getId()) {
		case R.id.confirm:
			doCreditConsume();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
}
