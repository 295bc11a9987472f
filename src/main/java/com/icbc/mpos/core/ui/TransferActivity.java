/*
 * Takes a transfer amount, runs a transfer through transApi, and on success opens the signature
 * screen for the returned voucher number. The isClicked flag lets one click be handled at a time;
 * it is cleared when the amount is empty, when the trade reports a result or failure, and on every
 * resume.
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

public class TransferActivity extends BaseTransActivity implements
		View.OnClickListener {

	private EditText amountEdit;

	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_activity);

		this.inintView();

		this.needExceptionConfirm = true;

	}

	private ImageButton backbtn;

	private void inintView() {
		TextView tv = (TextView) findViewById(R.id.titlebar_views);
		tv.setText("圈存");

		initLogoImage();

		Button confirmBtn = (Button) this.findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		amountEdit = (EditText) this.findViewById(R.id.jinger);
		amountEdit.setLongClickable(false);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doTransfer() {
		String amount = amountEdit.getText().toString().trim();
		// An empty amount after trimming refocuses the field and clears isClicked so the user can
		// retry; otherwise the text goes to transApi.transfer unparsed.
		if (amount.equals("")) {
			amountEdit.requestFocus();
			this.displayToast("请输入金额");
			isClicked = false;
		} else {

			showProgressMsg("开始交易...");
			transApi.transfer(amount,
					new ResultCallbackListener() {

						@Override
						public void onTransProgressMsg(String trans,
								String desc) {
							showProgressMsg(desc);
						}

						@Override
						public void onTransFail(int retCode, String retMsg,
								String transType, TransOutData transOutData) {
							// Failure handling is left to the base class, then clicks are
							// re-enabled.
							handlerTransFail(retCode, retMsg, transType,
									transOutData);
							isClicked = false;

						}

						@Override
						public void onResult(TransOutData result) {

							dismissProgressDialog();
							// The signature screen is opened for the voucher number from the
							// result.
							startSignActivity(result.appVoucherNo);

							isClicked = false;
						}
					});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the click guard whenever the screen returns to the foreground, e.g. after
		// signing.
		isClicked = false;
	}

	@Override
	public void onClick(View v) {
		// Only the first click since the last reset is handled; the back branch finishes the
		// screen and leaves the flag set.
		if (!isClicked) {
			isClicked = true;
			switch (v.getId()) {
			case R.id.confirm:
				doTransfer();
				break;
			case R.id.title_back:
				finish();
				break;
			}
		}
	}
}
