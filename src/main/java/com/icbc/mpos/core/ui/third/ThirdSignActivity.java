package com.icbc.mpos.core.ui.third;

import com.icbc.mpos.core.ui.SignActivity;

/**
 * 第三方交易的签名界面：同签名界面，结束时把交易结果广播回调用方
 */
public class ThirdSignActivity extends SignActivity {
	private boolean reported;

	@Override
	public void finish() {
		if (reported) {
			super.finish();
		} else {
			// reBack广播结果后再次调用finish
			reported = true;
			reBack();
		}
	}
}
