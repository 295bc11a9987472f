/*
 * Runs a quick payment for an amount the user types. The trimmed text goes to transApi.quickPay as
 * a string. Progress updates the dialog, failures go to handlerTransFail, and success opens the
 * signature screen with the voucher number. isClicked allows one submission at a time and is
 * cleared by the empty-field check, either callback or onResume.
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

public class QpbocActivity extends BaseTransActivity implements View.OnClickListener {
	
	private EditText amountEdit;
	private boolean isClicked;
	private TextView title_view;
	private ImageButton backbtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qpboc_activity);
		inintView();
		needExceptionConfirm = true;
	}
	private void inintView() { 
		title_view = (TextView) findViewById(R.id.titlebar_views);
		title_view.setText("快速消费");
		initLogoImage();
		Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		amountEdit = (EditText) findViewById(R.id.jinger);
		amountEdit.setLongClickable(false);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Double-tap guard: later clicks are ignored until the flag is cleared.
		if(!isClicked){
			isClicked = true;
			switch (v.getId()) {
			case R.id.confirm:
				doQpboc();
				break;
			case R.id.title_back:
				// Falls through to the empty default, leaving the flag set while the screen
				// closes.
				finish();
			default:
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void doQpboc(){
		String amount = amountEdit.getText().toString().trim();
		// Only emptiness is checked here. A value such as "abc" or "0" is passed on unchanged,
		// leaving format and range to quickPay.
		if(amount.equals("")){
			amountEdit.requestFocus();
			displayToast("请输入金额");
			isClicked = false;
			return;
		}
		showProgressMsg("开始交易...");
		transApi.quickPay(amount, new ResultCallbackListener() {
			
			@Override
			public void onTransProgressMsg(String curTrans, String msgStr) {
				showProgressMsg(msgStr);
			}
			
			@Override
			public void onTransFail(int errorCode, String errorMsg,String curTrans,TransOutData tData) {
				handlerTransFail(errorCode ,errorMsg , curTrans,tData);
				isClicked = false;
			}
			
			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				startSignActivity(outData.appVoucherNo);
				isClicked = false;
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back, for example from the signature screen, enables the buttons again.
		isClicked = false;
	}
}
