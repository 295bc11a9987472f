/*
 * Captures a customer's handwritten signature for the trade found by the app flow number in the
 * intent, then uploads it and prints a slip, or on cancel prints the slip without a signature.
 * initView fills the title and amount line and adds a PaintView sized to its container once layout
 * has run. onClick checks the JBIG-encoded signature's byte length before uploading. The shared
 * isPrinted flag lets each confirm or cancel action run once per screen. resetToReSend clears that
 * flag after a failed upload, so only a retry of the same bytes can follow.
 */
package com.icbc.mpos.core.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.ui.view.PaintView;
import com.landicorp.common.jbigUtils;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

public class SignActivity extends BaseTransActivity implements
		View.OnClickListener {
	private static final String DEBUG_TAG = "SignActivity";
	private Button clearBtn = null;
	private Button confirmBtn = null;
	private Button cancelBtn = null;

	private FrameLayout frameLayout;
	private PaintView mView;

	private String appFlowNo;
	private TradeRecord mTradeRecord;
	private byte[] mSignData;

	private boolean isPrinted = false;

	private TextView title_view;
	private String amount;
	private RelativeLayout amount_layout;
	private String esignCode;

	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_activity);

		this.appFlowNo = this.getIntent().getStringExtra(NAME_APPFLOWNO);
		mTradeRecord = transApi.queryTradeRecordByAppNo(appFlowNo);

		// Without a record nothing can be shown or signed, so the screen opens
		// ExceptionConfirmActivity and finishes instead of building its views.
		if (mTradeRecord == null) {
			displayToast("交易异常:" + this.appFlowNo);
			Log.e(DEBUG_TAG, "交易异常:" + this.appFlowNo);

			this.startActivity(new Intent(this, ExceptionConfirmActivity.class));
			this.finish();
		} else {
			initView();
		}

	}

	private void initView() {
		String strTitle = mTradeRecord.getTradeType();
		title_view = (TextView) findViewById(R.id.titlebar_view);
		title_view.setText(strTitle);

		initLogoImage();

		clearBtn = (Button) findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(this);

		cancelBtn = (Button) findViewById(R.id.cancelBtn);

		// When no receipts are to be printed the cancel button is hidden and gets no listener, so
		// cancelling is only reachable when at least one receipt will print.
		if (transApi.getReceiptPrintCount() < 1) {
			cancelBtn.setVisibility(View.INVISIBLE);
		} else {
			cancelBtn.setOnClickListener(this);
		}

		confirmBtn = (Button) findViewById(R.id.okBtn);
		confirmBtn.setOnClickListener(this);
		confirmBtn.setText("确定");

		amount_layout = (RelativeLayout) findViewById(R.id.amount_layout);
		esignCode = mTradeRecord.getEsignCode();

		// The code handed to PaintView is cut to its first 8 characters, e.g. "1234567890" becomes
		// "12345678"; a null or shorter code is passed unchanged.
		if (esignCode != null && esignCode.length() >= 8) {
			esignCode = esignCode.substring(0, 8);
		}

		// Identity-recognition trades show no amount; points-redemption trades show the paid-in
		// value as a whole number of points; every other trade shows it converted by
		// BankUtil.recoverAmount in yuan.
		if (strTitle.indexOf("身份识别") != -1) {
			amount_layout.setVisibility(View.GONE);
		} else {
			if (strTitle.indexOf("积分兑奖") != -1) {
				amount = Integer.valueOf(mTradeRecord.getPaidinAmount()) + "积分";

				TextView infoname = (TextView) findViewById(R.id.infoName);
				infoname.setText("消费积分");
			} else {
				TextView infoname = (TextView) findViewById(R.id.infoName);
				infoname.setText("交易金额");
				amount = BankUtil.recoverAmount(mTradeRecord.getPaidinAmount())
						+ "元";
			}

			TextView infoValue = (TextView) findViewById(R.id.infoValue);
			infoValue.setText(amount);
		}

		frameLayout = (FrameLayout) findViewById(R.id.paint_container);

		// The container has no size until layout has run, so PaintView is built here; the listener
		// removes itself first so only one PaintView is ever added.
		ViewTreeObserver vto = frameLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				frameLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				int width = frameLayout.getWidth();
				int height = frameLayout.getHeight();

				mView = new PaintView(SignActivity.this, width, height,
						esignCode);
				frameLayout.addView(mView);
				mView.requestFocus();

			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.clearBtn:
			// 清空
			mView.clear(true);
			break;
		case R.id.okBtn:
			if (!mView.hasDraw()) {
				displayToast("请签名");
			} else {

				mSignData = getSignData();

				// The encoded length must fall in [300, 800): 299 bytes is rejected as too simple
				// and 800 as too complex, while 300 and 799 pass; a rejection clears the canvas
				// for a new attempt.
				if (mSignData.length < 300) {
					mView.clear(true);
					displayToast("签名太简单，请重新签名");
					break;
				}

				if (mSignData.length >= 800) {
					mView.clear(true);
					displayToast("签名太复杂，请重新签名");
					break;
				}

				// The flag is set before uploading so repeated taps cannot resend; printing starts
				// straight away without waiting for the upload result.
				if (!isPrinted) {
					isPrinted = true;
					mTradeRecord.setEsignImageData(mSignData);
					sendSign(mSignData);// 上送电子签名
					// 用户自行选择是否打印，此处，当已经点击签名按钮后，直接打印单据，不让客户选择了
					doPrint();
				}
			}

			break;
		case R.id.cancelBtn:// 取消签名
			if (transApi.getReceiptPrintCount() == 0) {
				displayToast("打印凭条数为0，不允许取消签名");

			} else {
				if (!isPrinted) {
					isPrinted = true;
					showProgressMsg("打印凭条...");
					// The record is marked as cancelled-signature and as not needing a signature
					// before printing, so the slip is printed from that updated state.
					transApi.cancelEsign(appFlowNo);// 标记电子签名
					// 打印单据前修改交易记录
					mTradeRecord.setIsNeedEsign(0);
					mTradeRecord.setTradeState(TradeState.CANCEL_SIGN);
					// 取消电子签名上送，直接打印单据
					printerApi.printSaleSlip(false, mTradeRecord,
							new PrintListener() {

								// Either print outcome ends the screen, so a failed print is not
								// retried here.
								@Override
								public void onError(int reason, String desc) {
									dismissProgressDialog();
									displayToast("打印失败：" + desc);
									finish();
								}

								@Override
								public void onPrintSucc() {
									dismissProgressDialog();
									displayToast("打印数据发送成功");

									finish();
								}
							});

				}
			}

			break;
		}
	}

	/**
	 * 根据交易信息打印单据。
	 */
	private void doPrint() {
		// A print count of 0 skips printing; print results are only logged, and whether the screen
		// closes depends on the upload callback in sendSign.
		if (mTradeRecord.getPrintReciptCount() != 0) {
			printerApi.printSaleSlip(false, mTradeRecord, new PrintListener() {
				@Override
				public void onError(int reason, String desc) {
					DebugHelper.fwh("打印失败：" + desc);
				}

				@Override
				public void onPrintSucc() {
					DebugHelper.fwh("打印成功");
				}
			});
		}
	}

	private void sendSign(byte[] signData) {
		showProgressMsg("上送电子签名...");
		// The upload is keyed by the record's system completed trace number; success closes the
		// screen, failure switches it to resend mode.
		transApi.uploadESign(mTradeRecord.getSystemCompletedTraceNo(),
				signData, new ResultCallbackListener() {

					@Override
					public void onTransProgressMsg(String trans, String desc) {
						showProgressMsg(desc);
					}

					@Override
					public void onTransFail(int retCode, String retMsg,
							String transType, TransOutData transOutData) {
						displayToast(retMsg);
						dismissProgressDialog();
						refreshDeviceState();
						resetToReSend();

					}

					@Override
					public void onResult(TransOutData result) {
						displayToast("电子签名上送成功");
						dismissProgressDialog();
						finish();

					}
				});
	}

	/**
	 * 电子签名上送失败时将确定按钮修改成重新发送
	 */
	private void resetToReSend() {
		// The confirm button gets a new listener that resends the stored bytes without the length
		// checks, and it clears isPrinted so one retry can run; a further failure calls this
		// method again.
		confirmBtn.setText("重新上送");
		isPrinted = false;
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isPrinted) {
					isPrinted = true;
					sendSign(mSignData);
				}
			}
		});

		// Clearing and cancelling are disabled so the uploaded signature stays the one on record.
		clearBtn.setTextColor(Color.LTGRAY);
		clearBtn.setClickable(false);

		cancelBtn.setTextColor(Color.LTGRAY);
		cancelBtn.setClickable(false);

		// The drawing surface is replaced by a static image decoded from the bytes that were sent;
		// with no bytes the image is hidden.
		frameLayout.removeView(mView);
		ImageView imgSign = (ImageView) findViewById(R.id.img_sign);
		if (mSignData == null || mSignData.length == 0) {
			imgSign.setVisibility(View.GONE);
		} else {
			jbigUtils jbig = new jbigUtils();
			Bitmap bitmap = jbig.convertToBitmap(mSignData);
			imgSign.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes the screen without uploading or printing.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap captured by getSignData; the bitmap decoded in resetToReSend is a local
		// and is not handled here.
		if (bitmap != null && !bitmap.isRecycled()) {
			DebugHelper.d(DEBUG_TAG, "recycle bitmap");
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
	}

	private byte[] getSignData() {
		bitmap = mView.getBitmap();
		// The drawing is encoded as JBIG at 240 by 80, and the length of this encoding is what
		// onClick checks.
		byte[] signData = jbigUtils.saveBmpToJbg(bitmap, 240, 80);
		DebugHelper.fwh("signData=" + ByteUtil.byte2hex(signData));
		return signData;
	}
}
