/*
 * Management screen with six rows. Each row opens a screen or runs a terminal sign-in or sign-out
 * through transApi. isClicked acts as a double-tap guard: the first tap sets it and later taps are
 * ignored. It is reset in onResume, after returning from a started screen, and in the sign-in
 * callbacks. Sign-out goes to the login screen whatever the outcome. A successful sign-in either
 * reopens the main tabs or refreshes the device state, depending on the script menu count.
 */
package com.icbc.mpos.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.LandiTransation;

public class GuanliActivity extends BaseTransActivity implements View.OnClickListener {

	private LinearLayout updateLayout;
	private LinearLayout sltPrinterLayout;
	private LinearLayout termLoginLayout;
	private LinearLayout logoutLayout;
	private LinearLayout commSetLayout;
	private LinearLayout setlogoLayout;
	/**
	 * Set on the first accepted tap. Reset in onResume and in both termLogin outcomes. doLogout
	 * never resets it, since it leaves for the login screen.
	 */
	private boolean isClicked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_guanli);

		((TextView) findViewById(R.id.titlebar_view)).setText("管理");

		updateLayout = (LinearLayout) findViewById(R.id.layout_update);
		sltPrinterLayout = (LinearLayout) findViewById(R.id.layout_printer);
		termLoginLayout = (LinearLayout) findViewById(R.id.layout_qiandao);
		logoutLayout = (LinearLayout) findViewById(R.id.layout_qiantui);
		commSetLayout = (LinearLayout) findViewById(R.id.layout_set);
		setlogoLayout = (LinearLayout) findViewById(R.id.layout_setlogo);

		updateLayout.setOnClickListener(this);
		sltPrinterLayout.setOnClickListener(this);
		termLoginLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		commSetLayout.setOnClickListener(this);
		setlogoLayout.setOnClickListener(this);
	}

	private void doUpdate() {
		Intent intent = new Intent(GuanliActivity.this, UpdateActivity.class);
		startActivity(intent);
	}

	private void doLogout() {
		showProgressMsg("签退中 ...");

		transApi.loginOut(new ResultCallbackListener() {

			// Progress messages are ignored during sign-out, so the dialog keeps its initial text.
			@Override
			public void onTransProgressMsg(String curTrans, String msg) {

			}

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				// Failure is handled the same way as success: the dialog closes and the login
				// screen opens, with no error shown.
				dismissProgressDialog();
				startLoginActivity();
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				startLoginActivity();
			}
		});
	}

	private void doLogin() {
		showProgressMsg("终端签到...");
		transApi.termLogin(new ResultCallbackListener() {

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				// The reason is prefixed before it is passed to handlerTransFail, so the shown
				// error names the failed step.
				handlerTransFail(errorCode, "签到失败：" + reason, curTrans, outData);
				isClicked = false;
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				displayToast("签到成功");
				isClicked = false;
				// With script menus present, the main tab activity is started and this screen
				// finished, so it is not left beneath it; with none, only the device state is
				// refreshed.
				if (LandiTransation.getInstance().getScriptMenuCount() > 0) {
					startMainTabActivity();
					finish();
				} else {
					refreshDeviceState();
				}
			}

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}
		});
	}

	@Override
	public void onBackPressed() {
		returnToDesktop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets a tap through again after returning from an activity opened by an earlier tap.
		isClicked = false;
	}

	@Override
	public void onClick(View view) {
		// Taps that arrive while a previous one is still being handled are dropped silently.
		if (!isClicked) {
			isClicked = true;
			switch (view.getId()) {
			case R.id.layout_update:
				doUpdate();
				break;
			case R.id.layout_printer:
				startActivity(new Intent(this, PrinterListActivity.class));
				break;
			case R.id.layout_qiandao:
				doLogin();
				break;
			case R.id.layout_qiantui:
				doLogout();
				break;
			case R.id.layout_set:
				startActivity(new Intent(this, CommSetActivity.class));
				break;
			case R.id.layout_setlogo:
				startActivity(new Intent(this, SetLogoActivity.class));
				break;
			default:
				break;
			}
		}
	}

}
