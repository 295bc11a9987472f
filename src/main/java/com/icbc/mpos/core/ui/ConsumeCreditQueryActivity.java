/*
 * Queries points for the type picked in a spinner. A confirm click calls
 * transApi.consumeCreditQuery with the spinner position as a string and shows progress messages as
 * they arrive. On success it only dismisses the progress dialog, while failures go to the base
 * class's handlerTransFail. There is no typed input to validate, and isClicked blocks further
 * clicks until the query finishes or the activity resumes.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;

public class ConsumeCreditQueryActivity extends BaseTransActivity implements
		OnClickListener {
	private ImageButton backbtn;
	private boolean isClicked;
	private Spinner creditType;

	/**
	 * Unlike the consume, award, credit-consume and refund screens, this one leaves
	 * needExceptionConfirm untouched.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_credit_query_activity);
		inintView();
	}

	private void inintView() {
		// title
		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("消费积分查询");
		// logo
		initLogoImage();
		final Button confirmBtn = (Button) findViewById(R.id.confirm);
		confirmBtn.setOnClickListener(this);
		creditType = (Spinner) findViewById(R.id.creditType);
		backbtn = (ImageButton) findViewById(R.id.title_back);
		backbtn.setOnClickListener(this);
	}

	private void doQuery() {
		// The progress dialog is shown before the type is read. The position maps to a string as
		// on the award screen, so position 0 sends "0".
		showProgressMsg("开始交易...");
		String type = creditType.getSelectedItemPosition() + "";
		transApi.consumeCreditQuery(type, new ResultCallbackListener() {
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
				// The result data is not shown on this screen. Only the dialog and the click flag
				// are reset.
				dismissProgressDialog();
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
		// Debounce: while a query is pending, both confirm and back clicks return here without
		// effect.
		if (!isClicked) {
			isClicked = true;
		} else {
			return;
		}
		switch (v.getId()) {
		case R.id.confirm:
			doQuery();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
}
