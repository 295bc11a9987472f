/*
 * Base activity for the app's screens, keeping the screen on and giving subclasses one place to
 * switch screens. Most start methods launch the target and call finish(), so the current screen
 * leaves the back stack. startPrinterListActivity and startSignActivity do not finish, so the
 * caller stays beneath the new screen. The NAME_ constants are the extra keys that screens use to
 * pass values through intents.
 */
package com.icbc.mpos.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.ui.third.ThirdConsumeActivity;
import com.icbc.mpos.core.ui.third.ThirdLoginActivity;
import com.icbc.mpos.core.ui.third.ThirdResultActivity;
import com.icbc.mpos.core.ui.third.ThirdSignActivity;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

public class BaseActivity extends Activity {
	// intent传递数据使用
	public static final String NAME_ISEXCEPTIONTRADE = "isExceptionTrade";
	public static final String NAME_ISTHIRDTRADE = "isThirdTrade";
	public static final String NAME_ISLOGIN= "isLogin";
	public static final String NAME_TRADERECORD= "tradeRecord";
	public static final String NAME_APPFLOWNO= "appFlowNo";
	public static final String NAME_AMOUNT= "amount";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 保持屏幕常亮
		super.onCreate(savedInstanceState);
		// Applied after super.onCreate so the window exists; the flag keeps the display lit during
		// a transaction.
		this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected void startDetailQueryActivity(){
		startActivity(new Intent(this, DetailQueryActivity.class));
		finish();
	}
	protected void startThirdResultActivity(){
		startActivity(new Intent(this, ThirdResultActivity.class));
		finish();
	}
	public void startThirdSignActivity(String appFlowNo){
		Intent intent = new Intent(this, ThirdSignActivity.class);
		// The flow number is passed under NAME_APPFLOWNO so the sign screen can identify the
		// trade.
		intent.putExtra(NAME_APPFLOWNO, appFlowNo);
		startActivity(intent);
		finish();
	}
	
	protected void startThirdConsumeActivity(){
		startActivity(new Intent(this, ThirdConsumeActivity.class));
		finish();
	}
	protected void startThirdLoginActivity(){
		startActivity(new Intent(this, ThirdLoginActivity.class));
		finish();
	}
	/**
	 * 启动主界面
	 */
	public void startMainTabActivity() {
		// The first-entry flag is set in shared global data before the main tab screen starts, so
		// that screen can read it on creation.
		GlobleData.getGlobleData().setFirstInFlag(true);
		startActivity(new Intent(this, MainTabActivity.class));
		finish();
	}
	public void startLoginActivity(){
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes any screens above an existing LoginActivity in the task instead of
		// stacking a second login screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	public void startMposListActivity() {
		startActivity(new Intent(this, MPosListActivity.class));
		finish();
	}
	
	public void startPrinterListActivity(){
		Intent intent = new Intent(this, PrinterListActivity.class);
		startActivity(intent);
	}
	public void startSignActivity(String appFlowNo){
		Intent intent = new Intent(this, SignActivity.class);
		intent.putExtra(NAME_APPFLOWNO, appFlowNo);
		// No finish() here, so after signing the user returns to this screen; BaseTransActivity
		// overrides this to skip signing when the trade needs none.
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugHelper.d(getClass().getSimpleName(), "onDestroy...");
	}
}
