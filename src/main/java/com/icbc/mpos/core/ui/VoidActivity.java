/*
 * Handles same-day voids: the user enters an 8-character reference number, confirming calls
 * transApi.cancel, progress messages are shown, and a success opens the signature screen with the
 * returned voucher number, while failures go to the base class handler. isClicked blocks repeated
 * taps until a result arrives, validation fails or the screen resumes.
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

public class VoidActivity extends BaseTransActivity implements View.OnClickListener{
	
	private TextView title_view;
	private ImageButton backbtn;
	private EditText referNoEdit;
	/**
	 * Set on the first handled tap; cleared on resume, after validation fails and in both
	 * transaction callbacks.
	 */
	private boolean isClicked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.void_activity);
		inintView();
		needExceptionConfirm = true;
	}

	private void inintView(){
		title_view = (TextView) this.findViewById(R.id.titlebar_views);
		title_view.setText("当日撤销");
		initLogoImage();
		Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		referNoEdit = (EditText) this.findViewById(R.id.jiansuohao);
		// Disables long-press on the field, so the reference number has to be typed in.
		referNoEdit.setLongClickable(false);
		backbtn = (ImageButton) this.findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Taps are ignored while a previous one is still being handled.
		if (!isClicked) {
			isClicked = true;
			switch (v.getId()) {
			case R.id.confirm:
				doVoid();
				break;
			case R.id.title_back:
				finish();
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming re-enables taps, for example when returning from the signature screen.
		isClicked = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void doVoid() {
		String referNo = referNoEdit.getText().toString().trim();
		// 交易检索号必须为8位
		if (referNo.length() != 8) {
			referNoEdit.requestFocus();
			displayToast("请输入8位交易检索号");
			// Re-enables the buttons so the user can correct the input.
			isClicked = false;
		}else{
			showProgressMsg("开始交易...");
			transApi.cancel(referNo, new ResultCallbackListener() {
				@Override
				public void onTransProgressMsg(String curTrans, String msg) {
					showProgressMsg(msg);
				}
				
				@Override
				public void onTransFail(int errCode,
						String exceptionMsg, String curTrans, TransOutData data) {
					handlerTransFail(errCode, exceptionMsg, curTrans, data);
					isClicked = false;
				}
				
				@Override
				public void onResult(TransOutData data) {
					dismissProgressDialog();
					// The voucher number from the result is handed on to the signature screen.
					startSignActivity(data.appVoucherNo);
					isClicked = false;
				}

			});
		}
	}
}
