/*
 * Collects a sale amount, runs it through transApi.consume and shows the callback's progress
 * messages, then opens the signature screen with the voucher number on success. The isClicked flag
 * ties onClick, doConsume and the callbacks together. The first click sets it, and every later
 * click, back included, is ignored until something clears it: a failed validation, a transaction
 * result or failure, or onResume.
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

public class ConsumeActivity extends BaseTransActivity implements
		OnClickListener {

	private ImageButton backbtn;
	private EditText amountEdit;
	/**
	 * True from the moment a click is accepted until validation fails, the transaction reports
	 * back, or the activity resumes.
	 */
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_activity);
		inintView();
		// This is set after the views are wired, but clicks can only arrive after onCreate
		// returns, so it is already true before any transaction can start.
		this.needExceptionConfirm = true;
	}

	private void inintView() {
		// title
		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("消费");
		// logo
		initLogoImage();
		final Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);

		amountEdit = (EditText) findViewById(R.id.jinger);
		amountEdit.setLongClickable(false);

		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doConsume() {
		String amount = amountEdit.getText().toString().trim();
		// Only an amount that is empty after trimming is rejected here. The flag is reset so the
		// user can correct the field and press again.
		if (amount.equals("")) {
			amountEdit.requestFocus();
			displayToast("请输入金额");
			isClicked = false;
		} else {
			showProgressMsg("开始交易...");
			transApi.consume(amount, null, new ResultCallbackListener() {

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
					// The flag is cleared before dismissing the dialog and leaving for the
					// signature screen. onResume clears it again if the user comes back.
					isClicked = false;
					dismissProgressDialog();
					startSignActivity(outData.appVoucherNo);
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
		// Debounce check-and-set. Click callbacks run on the UI thread, so this plain field needs
		// no lock.
		if (!isClicked) {
			isClicked = true;
		} else {
			return;
		}
		switch (v.getId()) {
		case R.id.confirm:
			doConsume();
			break;
		case R.id.title_back:
			// Only this screen's back path hides the soft keyboard before finishing, since the
			// amount field may still hold focus.
			hideSoftInputFromWindow();
			finish();
			break;
		default:
			break;
		}

	}
}
