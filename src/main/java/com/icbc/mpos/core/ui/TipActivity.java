/*
 * Collects a tip amount and reference number, starts a tip trade through transApi, and on success
 * opens the signature screen for the returned voucher number. The isClicked flag lets one click be
 * handled at a time; it is cleared when an input check fails, when the trade reports a result or
 * failure, and on every resume.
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

public class TipActivity extends BaseTransActivity implements View.OnClickListener {

	private EditText amountEdit;
	private EditText referNoEdit;
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_activity);

		this.inintView();

		this.needExceptionConfirm = true;
	}

	private ImageButton backbtn;

	private void inintView() {
		TextView tv = (TextView) findViewById(R.id.titlebar_views);
		tv.setText("小费交易");

		initLogoImage();

		Button confirmBtn = (Button) this.findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		amountEdit = (EditText) this.findViewById(R.id.jinger);
		// Long-click is turned off on both inputs, which blocks the text selection and paste menu.
		amountEdit.setLongClickable(false);
		referNoEdit = (EditText) this.findViewById(R.id.referenNo);
		referNoEdit.setLongClickable(false);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doTip() {
		String amount = amountEdit.getText().toString().trim();
		// Each empty field, after trimming, moves focus to that field and clears isClicked so the
		// user can correct and tap again; the amount text is passed on unparsed.
		if (amount.equals("")) {
			amountEdit.requestFocus();
			this.displayToast("请输入金额");
			isClicked = false;
		} else {
			String referNo = referNoEdit.getText().toString().trim();
			if (referNo.equals("")) {
				referNoEdit.requestFocus();
				this.displayToast("请输入交易检索号");
				isClicked = false;
			} else {
				showProgressMsg("开始交易...");
				transApi.tip(amount, referNo,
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
								startSignActivity(result.appVoucherNo);
								isClicked = false;
							}
						});
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables clicks when returning, e.g. from the signature screen.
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
				doTip();
				break;
			case R.id.title_back:
				this.finish();
				break;
			}
		}

	}

}
