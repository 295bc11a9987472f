/*
 * Runs the login chain: operator login with user name and password, then terminal sign-in, then
 * the update screen opened with the login flag. The login button works only once AppPara reports a
 * bound device; otherwise it opens the device list, as the select button always does. The fields
 * are prefilled from transApi's stored credentials. New credentials are stored only after the
 * operator login succeeds. Back asks for confirmation before closing the device and leaving the
 * app.
 */
package com.icbc.mpos.core.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

public class LoginActivity extends BaseTransActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_view)).setText("ICBC-mPOS收银系统");
		initLogoImage();
		((TextView) findViewById(R.id.appver)).setText("中国工商银行移动收单系统20150712版");

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);

		// Prefills the last saved user name and password so a repeat login needs only a tap.
		username.setText(transApi.getUserName());
		password.setText(transApi.getPassword());

		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.selectMpos_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.login_button:
			if (AppPara.getInstance().isBinded()) {
				doLogin();
			} else {
				startActivity(new Intent(LoginActivity.this, MPosListActivity.class));
			}
			break;
		case R.id.selectMpos_button:
			startActivity(new Intent(LoginActivity.this, MPosListActivity.class));
			break;

		default:
			break;
		}

	}

	private void doLogin() {
		// Both checks use equal minimum and maximum bounds: 3 characters for the user name, 6 for
		// the password. The password is checked only if the user name passes.
		if (checkMinMaxLength(username, 3, 3, "用户名") && checkMinMaxLength(password, 6, 6, "密码")) {

			showProgressMsg("柜员签到...");
			transApi.login(username.getText().toString(), password.getText().toString(), new ResultCallbackListener() {

				@Override
				public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
					DebugHelper.d(TAG, reason);
					dismissProgressDialog();
					displayToast(reason);
				}

				@Override
				public void onResult(TransOutData outData) {
					// Credentials are stored only after a successful operator login. The dialog is
					// left open, and doTermLogin replaces its message.
					transApi.saveLoginInfo(username.getText().toString(), password.getText().toString());
					DebugHelper.d(TAG, "柜员签到成功");
					doTermLogin();
				}

				@Override
				public void onTransProgressMsg(String curTrans, String msg) {
					showProgressMsg(msg);
				}
			});
		}
	}

	private void doTermLogin() {
		showProgressMsg("终端签到...");
		transApi.termLogin(new ResultCallbackListener() {

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				DebugHelper.d(TAG, reason);
				dismissProgressDialog();
				displayToast(reason);
				// Only result code 89 keeps the user on this screen. Any other failure, including
				// a null outData, still continues to the main tab activity.
				if (outData != null && TransOutData.RETURN_CODE_89.equals(outData.resCode)) {
					// 返回码为89时停留在登录界面
				} else {
					startMainTabActivity();
				}
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				displayToast("终端签到成功");
				// A successful sign-in goes on to the update screen rather than straight to the
				// main tabs.
				checkUpdate();
			}

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}
		});
	}

	private void checkUpdate() {
		Intent intent = new Intent(LoginActivity.this, UpdateActivity.class);
		// Tells the update screen it was opened from the login flow.
		intent.putExtra(NAME_ISLOGIN, true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		AlertDialog exitDialog = new AlertDialog.Builder(LoginActivity.this).create();
		exitDialog.setTitle("提示");
		exitDialog.setMessage("是否退出程序");
		exitDialog.setButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On confirm it closes the device, cancels notification id 0, finishes this
				// activity, then asks ActivityManager to kill the package's background processes.
				transApi.closeDevice();
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
				LoginActivity.this.finish();
				String packagename = getApplication().getPackageName();
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				manager.killBackgroundProcesses(packagename);
			}
		});

		// The negative button does nothing beyond the dialog's own dismissal, so the user stays on
		// the login screen.
		exitDialog.setButton2("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		exitDialog.show();
	}
}
