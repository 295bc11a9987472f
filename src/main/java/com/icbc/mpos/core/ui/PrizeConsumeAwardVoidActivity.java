/*
 * Cancels an earlier transaction by its reference number through transApi.cancel, in the same flow
 * as the other transaction screens. One guarded click starts it behind a progress dialog. Failure
 * goes to handlerTransFail with the flag cleared. Success opens the signature screen with the
 * returned voucher number.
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

public class PrizeConsumeAwardVoidActivity extends BaseTransActivity implements View.OnClickListener{

	private EditText referNoEdit;
	private boolean isClicked;
	private TextView title_view;
	private ImageButton backbtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.void_activity);
		inintView();
		needExceptionConfirm = true;
	}
	
	private void inintView() {
		title_view=(TextView) findViewById(R.id.titlebar_views);
		title_view.setText("有奖消费兑奖取消");
		initLogoImage();
		Button confirmBtn=(Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		referNoEdit = (EditText) findViewById(R.id.jiansuohao);
		referNoEdit.setLongClickable(false);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		// Only the first click gets through; the flag is cleared by a failed length check, either
		// callback or onResume.
		if(!isClicked){
			isClicked = true;
			switch (v.getId()) {
			case R.id.confirm:
				doVoid();
				break;
			case R.id.title_back:
				// Falls through to the empty default, and the flag stays set while the screen
				// closes.
				finish();
			default:
				break;
			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		isClicked = false;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the screen directly with no confirmation, even while a transaction is
		// running.
		finish();
	}
	
	private void doVoid(){
		String referNo=referNoEdit.getText().toString().trim();
		// The length must be exactly 8 after trimming: "1234567" and "123456789" are both
		// rejected. Only the length is checked, not whether the characters are digits.
		if(referNo.length()!=8){
			referNoEdit.requestFocus();
			displayToast("请输入8位交易检索号");
			isClicked = false;
			return;	
		}
		showProgressMsg("开始交易...");
		transApi.cancel(referNo, new ResultCallbackListener() {
			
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
	

}
