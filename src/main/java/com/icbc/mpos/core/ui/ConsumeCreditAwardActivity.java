/*
 * Runs a points-redemption transaction. The user enters a point count and picks a type from a
 * spinner. doConsumeCreditAward validates the count, calls transApi.consumeCreditAward, and
 * forwards progress, failure and result callbacks to the base activity's helpers, opening the
 * signature screen with the voucher number on success. onClick and the callbacks share the
 * isClicked flag, so only one click is handled until validation fails, the transaction ends, or
 * the activity resumes.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;

public class ConsumeCreditAwardActivity extends BaseTransActivity implements
		OnClickListener {

	private ImageButton backbtn;
	private EditText creditNumEdit;
	private boolean isClicked;
	/**
	 * The selected position, not the item text, is what gets sent as the type.
	 */
	private Spinner creditType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_credit_award_activity);
		inintView();
		// This is enabled once the views are wired, before any click can reach
		// doConsumeCreditAward.
		needExceptionConfirm = true;
	}

	private void inintView() {
		// title
		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("消费积分兑奖");
		// logo
		initLogoImage();
		final Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);

		creditNumEdit = (EditText) findViewById(R.id.creditNum);
		creditNumEdit.setLongClickable(false);
		creditType = (Spinner) findViewById(R.id.creditType);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doConsumeCreditAward() {
		String creditNum = creditNumEdit.getText().toString().trim();
		// Two checks run in order: empty input, then input that is exactly the string "0". Each
		// one resets isClicked and returns, so the screen can take another press.
		if (creditNum.equals("")) {
			creditNumEdit.requestFocus();
			displayToast("请输入兑奖积分");
			isClicked = false;
			return;
		}
		if ("0".equals(creditNum)) {
			creditNumEdit.requestFocus();
			displayToast("兑奖积分必须大于0");
			isClicked = false;
			return;
		}
		// The position is turned into a decimal string, so the third entry (position 2) is sent as
		// "2".
		String type = creditType.getSelectedItemPosition() + "";
		showProgressMsg("开始交易...");
		transApi.consumeCreditAward(creditNum, type,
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
						// Here the flag is cleared only after the signature screen has been
						// started. onResume clears it too.
						dismissProgressDialog();
						startSignActivity(outData.appVoucherNo);
						isClicked = false;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
	}

	@Override
	public void onClick(View v) {
		// The first click claims the flag. While a transaction is pending, the back button is
		// ignored as well.
		if (!isClicked) {
			isClicked = true;
		} else {
			return;
		}
		switch (v.getId()) {
		case R.id.confirm:
			doConsumeCreditAward();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
}
