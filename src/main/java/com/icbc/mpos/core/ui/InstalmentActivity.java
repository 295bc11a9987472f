/*
 * Collects an amount and a number of instalment periods and runs transApi.instalment. On success
 * it opens signing with the returned voucher number. Input is checked in order: empty amount,
 * empty period count, then a count of "0". Each rejection focuses the field, shows a toast and
 * resets isClicked so the user can retry. Both values go to transApi as trimmed strings. isClicked
 * blocks a second confirm or back tap until onResume or a callback clears it.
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

public class InstalmentActivity extends BaseTransActivity implements View.OnClickListener {
	private EditText amountEdit;
	private EditText perNoEdit;

	private ImageButton backbtn;
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instalment_activity);
		inintView();
		// Stays set for this activity's lifetime; nothing here clears it.
		needExceptionConfirm = true;
	}

	private void inintView() {
		((TextView) findViewById(R.id.titlebar_views)).setText("分期付款");
		initLogoImage();

		Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);

		amountEdit = (EditText) findViewById(R.id.jinger);
		// Disabling long-press on both fields blocks the text selection and paste menu, so values
		// can only be typed.
		amountEdit.setLongClickable(false);

		perNoEdit = (EditText) findViewById(R.id.perNo);
		perNoEdit.setLongClickable(false);

		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doInstalment() {
		String amount = amountEdit.getText().toString().trim();
		if (amount.equals("")) {
			amountEdit.requestFocus();
			displayToast("请输入金额");
			isClicked = false;
			return;
		}

		String perCount = perNoEdit.getText().toString().trim();
		if (perCount.equals("")) {
			perNoEdit.requestFocus();
			displayToast("请输入分期期数");
			isClicked = false;
			return;
		}
		
		// Compared as text against "0"; the count is passed on as a string.
		if (perCount.equals("0")) {
			perNoEdit.requestFocus();
			displayToast("分期期数必须大于0");
			isClicked = false;
			return;
		}

		showProgressMsg("开始交易...");

		// The amount and count are sent as entered, without numeric conversion. isClicked stays
		// set until one of the callbacks below resets it.
		transApi.instalment(amount, perCount, new ResultCallbackListener() {

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				handlerTransFail(errorCode, reason, curTrans, outData);
				isClicked = false;
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				isClicked = false;
				startSignActivity(outData.appVoucherNo);
			}

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
	}

	@Override
	public void onClick(View view) {
		if (!isClicked) {
			isClicked = true;
			switch (view.getId()) {
			case R.id.confirm:
				doInstalment();
				break;
			case R.id.title_back:
				// The back button is also behind the isClicked guard, so it is ignored while a
				// confirm is in progress.
				finish();
				break;
			default:
				break;
			}
		}
	}

}
