/*
 * Decides at launch whether the operator can be signed in directly or must see the login screen.
 * When a terminal is bound and the stored login date and user name qualify, it signs in with
 * transApi.login and opens the main tabs on success. Otherwise it opens the login screen. With no
 * bound terminal it also opens the device list, so a reader can be paired.
 */
package com.icbc.mpos.core.ui;

import android.content.Intent;
import android.os.Bundle;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

public class LogonActivity extends BaseTransActivity{

	private static final String TAG ="LogonActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// 已有任务被带到前台时直接关闭
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.comm_progress_activity);
			doLogon();
		}
	}
	
	/**
	 * The login form is skipped only when a terminal is bound, the stored login date equals
	 * today's yyyyMMdd date, and a user name is stored.
	 */
	private void doLogon(){
		if(AppPara.getInstance().isBinded()){
			String lastLoginDate = AppPara.getInstance().getLoginDate();
			DebugHelper.d(TAG, "lastLoginDate="+lastLoginDate);
			String currentDate = BankUtil.getCurrentDate("yyyyMMdd");
			String userName = AppPara.getInstance().getUserName();
			if(currentDate.equals(lastLoginDate) && !"".equals(userName)){
				doLogin();
			}else{
				//if date is changed, then do login
				startLoginActivity();
			}
		}else{
			startLoginActivity();
			startMposListActivity();
		}
	}
	
	private void doLogin(){
		showProgressMsg("柜员签到...");
		// The stored user name is sent with an empty second argument, so no password is typed on
		// this path.
		transApi.login(AppPara.getInstance().getUserName(), "", new ResultCallbackListener() {
			
			@Override
			public void onTransProgressMsg(String curTrans, String msgStr) {
			}
			
			@Override
			public void onTransFail(int errorCode, String errorMsg,String curTrans,TransOutData tData) {
				DebugHelper.d(TAG, errorMsg);
				dismissProgressDialog();
				displayToast(errorMsg);
				// A failed automatic sign-in falls back to the manual login screen after the error
				// is shown.
				startLoginActivity();
			}
			
			@Override
			public void onResult(TransOutData outData) {
				DebugHelper.d(TAG, "柜员签到成功");
				dismissProgressDialog();
				//跳转到主菜单
				startMainTabActivity();
			}
		});
	}
}
