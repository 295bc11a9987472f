/*
 * Collects a reference number and a win number and submits both, trimmed, to
 * transApi.prizeConsumeAward. Progress messages update the dialog. Failure goes to
 * handlerTransFail, and success opens the signature screen with the result's voucher number.
 * isClicked lets one click through at a time; it is cleared by a failed field check, either
 * transaction callback or onResume.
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

public class PrizeConsumeAwardActivity extends BaseTransActivity implements View.OnClickListener{

	private EditText referNoEdit;
	private EditText winNumEdit;
	private boolean isClicked;
	private ImageButton backbtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prize_consume_award_activity);
		inintView();
		needExceptionConfirm = true;
	}
	private void inintView() {
		TextView title_view = (TextView) findViewById(R.id.titlebar_views);
		title_view.setText("有奖消费兑奖");
		initLogoImage();
		Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		referNoEdit = (EditText) findViewById(R.id.referenNo);
		referNoEdit.setLongClickable(false);
		winNumEdit = (EditText) findViewById(R.id.winNum);
		winNumEdit.setLongClickable(false);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}
	
	private void doPrizeConsumeAward(){				
		// Trimmed, so input made only of spaces counts as empty.
		String referNo=referNoEdit.getText().toString().trim();
		if(referNo.equals("")){
			referNoEdit.requestFocus();
			displayToast("请输入金额");
			// Each failed check clears the flag; without this the confirm button would stay
			// inactive until onResume.
			isClicked = false;
			return;	
		}
		String winNum=winNumEdit.getText().toString().trim();
		if(winNum.equals("")){
			winNumEdit.requestFocus();
			displayToast("请输入分期期数");
			isClicked = false;
			return;	
		}
		showProgressMsg("开始交易...");
		transApi.prizeConsumeAward(referNo, winNum, new ResultCallbackListener() {
			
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
		// Coming back to this screen, for example from the signature screen, enables clicks again.
		isClicked = false;
	}
	
	@Override
	public void onClick(View v) {
		// Double-tap guard: the first click sets the flag and later clicks are ignored until it is
		// cleared.
		if(!isClicked){
			isClicked = true;
			switch (v.getId()) {
			case R.id.confirm:
				doPrizeConsumeAward();
				break;

			case R.id.title_back:
				// Falls through to the empty default. The flag stays set, so further taps are
				// ignored while the screen closes.
				finish();
			default:
				break;
			}
		}
	}
}
