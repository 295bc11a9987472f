/*
 * Shows a read-only settings summary. On creation it inflates the layout and fills text views with
 * merchant, receipt, signature, mode and terminal values read from transApi. The title-bar back
 * button closes the screen, and nothing here writes settings back.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.model.AppMode;

public class CommSetActivity extends BaseTransActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commset_activity);
		initView();
	}

	private void initView() {
		// title
		TextView titleView = (TextView) findViewById(R.id.titlebar_views);
		titleView.setText("常用设置");
		ImageButton back = (ImageButton) findViewById(R.id.title_back);
		back.setOnClickListener(backlistener);

		TextView merchantName_tv = (TextView) findViewById(R.id.merchantName_tv);
		merchantName_tv.setText(transApi.getMerchantName());

		TextView merchantNO_tv = (TextView) findViewById(R.id.merchantNO_tv);
		merchantNO_tv.setText(transApi.getMerchantNo());

		TextView printCount_tv = (TextView) findViewById(R.id.printNum_tv);
		// The count is concatenated with a fixed unit suffix, so a count of 2 displays as "2"
		// followed by that suffix.
		printCount_tv.setText(transApi.getReceiptPrintCount() + "联");

		TextView signFlag_tv = (TextView) findViewById(R.id.signFlag_tv);
		if (transApi.isNeedESign()) {
			signFlag_tv.setText("启用");

		} else {
			signFlag_tv.setText("关闭");
		}

		TextView workType_tv = (TextView) findViewById(R.id.workType_tv);
		// Only AppMode.MIS gets the MIS label. Any other mode value falls through to the POS
		// label.
		if (transApi.getMPosMode() == AppMode.MIS) {
			workType_tv.setText("MIS模式 ");

		} else {
			workType_tv.setText("POS模式 ");
		}

		TextView termNo_tv = (TextView) findViewById(R.id.termNo_tv);
		termNo_tv.setText(transApi.getTerminalNumber());
		
		TextView appVer_tv = (TextView) findViewById(R.id.appver);
		appVer_tv.setText("中国工商银行移动收单系统"+"20150712"+"正式版");
	}
	/**
	 * The field initializer runs at construction, before onCreate, so the listener already exists
	 * when initView attaches it.
	 */
	private OnClickListener backlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

}
