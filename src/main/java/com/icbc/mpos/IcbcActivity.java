/*
 * Serves as the entry screen for a third-party call: the caller's "SendData" extra is parsed into
 * a request, and a shared result object is filled in before reBack returns control. The request
 * and result are both published through GlobleData so later screens can read and update them.
 * Depending on the request's an2 value, the screen either stores a logo image or signs the teller
 * in and opens the requested transaction screen.
 */
package com.icbc.mpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.model.ThirdRequest;
import com.icbc.mpos.core.model.ThirdResult;
import com.icbc.mpos.core.ui.BaseTransActivity;
import com.icbc.mpos.util.BitmapUtil;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.io.File;

public class IcbcActivity extends BaseTransActivity {
	private static final String TAG = "IcbcActivity";
	private ThirdRequest request;
	private ThirdResult result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comm_progress_activity);
		// A missing extra is passed on to ThirdRequest.build, and a null request is handled below.
		final String sendData = getIntent().getStringExtra("SendData");
		DebugHelper.d(TAG, "第三方参数:" + sendData);
		request = ThirdRequest.build(sendData);
		result = new ThirdResult();
		// Both objects must be registered before start runs, because the screens launched later
		// work on these same instances.
		GlobleData.getGlobleData().setThirdRequest(request);
		GlobleData.getGlobleData().setThirdResult(result);

		// When the request cannot be built, control returns at once without any result type being
		// set here.
		if (request == null) {
			reBack();
		} else {
			start();
		}
	}


    private void start() {

        if (Config.SETLOGO.equals(request.getAn2())) {
            // Logo设置
            setLogo(request.getPath());
        } else {
            doLogon();
        }
    }

    /**
     * LOGO 设置
     */
    private void setLogo(final String imagePath) {
        if (imagePath == null) {
            result.setResultType(ThirdResult.ResultType.FAIL);
            result.setResultDes("图片地址为空");
            reBack();
            DebugHelper.d(TAG, "图片地址为null");
        } else {
            File file = new File(imagePath);
            // The limit is 1024 * 1024 * 1.5 = 1,572,864 bytes, so a 1,572,863-byte file is
            // accepted and a 1,572,864-byte file is rejected.
            if (file.exists() && file.length() < 1024 * 1024 * 1.5) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Decoding and saving run off the main thread, and onPostExecute then
                        // reports back on the UI thread.
                        return doSetLogo();
                    }


                    @Override
                    protected void onPostExecute(Boolean rs) {
                        if (rs) {
                            result.setResultType(ThirdResult.ResultType.SUCC);
                            result.setResultDes("LOGO设置成功");
                        } else {
                            result.setResultType(ThirdResult.ResultType.FAIL);
                            result.setResultDes("LOGO设置失败");
                        }
                        // reBack runs only after the result is filled in, on both success and
                        // failure.
                        reBack();
                    }

                }.execute();

            } else if (file.exists() && file.length() >= 1024 * 1024 * 1.5) {
                result.setResultType(ThirdResult.ResultType.FAIL);
                result.setResultDes("图片太大");
                reBack();
            } else {
                result.setResultType(ThirdResult.ResultType.FAIL);
                result.setResultDes("找不到对应地址的图片");
                reBack();
            }
        }
    }


    private boolean doSetLogo() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass only fills in the image's width and height without allocating pixels, so
        // computeSampleSize can choose a scale before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(request.getPath(), opts);
        // The arguments passed are 300 and 300 * 600 = 180,000.
        opts.inSampleSize = BitmapUtil.computeSampleSize(opts, 300,
                300 * 600);
        opts.inJustDecodeBounds = false;

        Bitmap bitmap;

        try {

            bitmap = BitmapFactory.decodeFile(request.getPath(), opts);

        } catch (OutOfMemoryError e) {
            // An image too large to fit in memory is reported as a failed logo set instead of
            // crashing the app.
            return false;
        }

        // 不是图片时解码为null，保存失败
        return BitmapUtil.saveImage(Config.IMAGE_AUTO_LOGO_FILE, bitmap);
    }

    /**
     * 登录
     */
    private void doLogon() {
        if (AppPara.getInstance().isBinded()) {
            String lastLoginDate = AppPara.getInstance().getLoginDate();
            String currentDate = BankUtil.getCurrentDate("yyyyMMdd");
            String userName = AppPara.getInstance().getUserName();
            // A direct sign-in is attempted only when the stored login date equals today's
            // yyyyMMdd date and a user name is stored; otherwise the login screen is shown.
            if (currentDate.equals(lastLoginDate) && !"".equals(userName)) {
                doLogin();
            } else {
                startThirdLoginActivity();
            }

        } else {
            // For an unbound device, the login screen and the mPOS list screen are both started.
            startThirdLoginActivity();
            startMposListActivity();
        }
    }

	private void doLogin() {
        showProgressMsg("柜员签到...");
        // Only the stored user name is sent, with an empty string as the second argument.
        transApi.login(AppPara.getInstance().getUserName(), "",
                new ResultCallbackListener() {
                    @Override
                    public void onTransProgressMsg(String curTrans, String msg) {

                    }

                    @Override
                    public void onTransFail(int code, String reason, String tradeType,
                            TransOutData data) {
                        DebugHelper.d(TAG, reason);
                        dismissProgressDialog();
                        displayToast(reason);
                        // On failure, the reason is shown as a toast and the flow falls back to
                        // the interactive login screen.
                        startThirdLoginActivity();
                    }

                    @Override
                    public void onResult(TransOutData data) {
                        DebugHelper.d(TAG, "柜员签到成功");
                        dismissProgressDialog();

                        // In POS mode the third-party request is refused; only the result
                        // description is set before returning.
                        if (transApi.getMPosMode() == AppMode.POS) {
                            result.setResultDes("拒绝第三方pos模式下交易");
                            reBack();
                        } else {
                            // 跳转
                            if (Config.SALE.equals(request.getAn2())) {
                                startThirdConsumeActivity();
                            } else if (Config.RECONFIRM.equals(request.getAn2())) {
                                startThirdResultActivity();
                            } else if (Config.SEARCH_DETAIL.equals(request.getAn2())) {
                                startDetailQueryActivity();
                            } else {
                                result.setResultDes("交易参数不合法");
                                reBack();
                            }

                        }

                    }
                });
	}
}
