/*
 * Signs the cashier and then the terminal in before a third-party request is carried out. The form
 * is prefilled from AppPara, and login runs only when a device is bound; otherwise the device list
 * opens. A successful cashier login is refused in POS mode; otherwise terminal login follows. Its
 * success and most of its failures lead to startNextActivity, which picks the consume,
 * result-query or detail screen from the request's An2 value. Back, or an unknown An2 value, ends
 * the flow through reBack with the shared result's description set.
 */
package com.icbc.mpos.core.ui.third;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.model.ThirdRequest;
import com.icbc.mpos.core.model.ThirdResult;
import com.icbc.mpos.core.model.ThirdResult.ResultType;
import com.icbc.mpos.core.ui.BaseTransActivity;
import com.icbc.mpos.core.ui.MPosListActivity;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

/**
 * @Description: 登录界面
 **/
public class ThirdLoginActivity extends BaseTransActivity implements
		OnClickListener {
	private static final String TAG = "LoginActivity";
	private EditText password;
	private EditText username;
	private ThirdResult result = GlobleData.getGlobleData().getThirdResult();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		initView();
	}

	private void initView() {
		TextView tv = (TextView) findViewById(R.id.titlebar_view);
		tv.setText("ICBC-mPOS收银系统");
		initLogoImage();
		TextView tv_ver = (TextView) findViewById(R.id.appver);
		tv_ver.setText("中国工商银行移动收单系统20150712版");

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);

		username.setText(AppPara.getInstance().getUserName());
		password.setText(AppPara.getInstance().getUserPassword());

		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.selectMpos_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login_button:

			if (AppPara.getInstance().isBinded()) {
				doLogin();
			} else {
				startActivity(new Intent(ThirdLoginActivity.this,
						MPosListActivity.class));
			}
			break;
		// 设备管理
		case R.id.selectMpos_button:
			startActivity(new Intent(ThirdLoginActivity.this,
					MPosListActivity.class));
			break;

		default:
			break;
		}
	}

	private void doLogin() {
		// The same number is passed as both bounds for each field: 3 for the user name and 6 for
		// the password. The server call is made only when both checks return true.
		if (checkMinMaxLength(username, 3, 3, "用户名")
				&& checkMinMaxLength(password, 6, 6, "密码")) {
			showProgressMsg("柜员签到...");
			transApi.login(username.getText().toString(), password.getText()
					.toString(), new ResultCallbackListener() {

				public void onTransProgressMsg(String curTrans, String msg) {
					showProgressMsg(msg);
				}

				public void onTransFail(int errCode, String errMsg,
						String curTrans, TransOutData outData) {
					DebugHelper.d(TAG, errMsg);
					dismissProgressDialog();
					displayToast(errMsg);
				}

				public void onResult(TransOutData result) {
					DebugHelper.d(TAG, "柜员签到成功");
					dismissProgressDialog();
					if (transApi.getMPosMode() == AppMode.POS) {
						// The callback's parameter named result hides the field, so the outer
						// instance is named explicitly to reach the shared third-party result.
						ThirdLoginActivity.this.result
								.setResultDes("拒绝第三方pos模式下交易");
						ThirdLoginActivity.this.reBack();
					} else {
						// Terminal login runs only after the cashier login succeeded and the mode
						// is not POS.
						doTermLogin();
					}
				}
			});
		}
	}

	private void doTermLogin() {
		showProgressMsg("终端签到...");
		transApi.termLogin(new ResultCallbackListener() {

			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			public void onTransFail(int errCode, String errMsg,
					String curTrans, TransOutData outData) {
				DebugHelper.d(TAG, errMsg);
				dismissProgressDialog();
				displayToast(errMsg);
				// A failed terminal login still goes on to the requested screen, including when
				// outData is null. Only resCode "89" keeps the user here to log in again.
				if (outData == null || !TransOutData.RETURN_CODE_89.equals(outData.resCode)) {
					startNextActivity();
				}
			}

			public void onResult(TransOutData transOutData) {
				dismissProgressDialog();
				displayToast("终端签到成功");
				startNextActivity();
			}
		});
	}

	private void startNextActivity() {
		ThirdRequest request = GlobleData.getGlobleData().getThirdRequest();
		// Each constant is the receiver of equals, so a null An2 falls through to the final else
		// instead of throwing.
		if (Config.SALE.equals(request.getAn2())) {
			startThirdConsumeActivity();// 消费
		} else if (Config.RECONFIRM.equals(request.getAn2())) {
			startThirdResultActivity();// 结果查询
		} else if (Config.SEARCH_DETAIL.equals(request.getAn2())) {
			startDetailQueryActivity();// 查询明细
		} else {
			result.setResultDes("交易参数不合法");
			reBack();
		}
	}

	@Override
	public void onBackPressed() {
		// Back here sets both the type and the description before leaving, so the caller sees a
		// cancel rather than a stale value.
		result.setResultType(ResultType.CANCEL);
		result.setResultDes("取消交易");
		reBack();
	}
}
