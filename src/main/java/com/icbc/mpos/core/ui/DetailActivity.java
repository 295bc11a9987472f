/*
 * Shows one stored trade, looked up by the app flow number passed in the launching intent, and
 * offers void and receipt reprint from the same screen. initView fills the date, time, card, type,
 * reference and trace fields, builds the remark rows, decodes the signature image and greys out
 * buttons that do not apply. doVoid sends a cancel request keyed by the reference number kept in a
 * field. On success, refreshDetail re-reads the record so the type text and void button show the
 * new state, and then signing starts. onClick dispatches the back, void and print buttons.
 */
package com.icbc.mpos.core.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.ui.view.RemarkMsgLayout;
import com.landicorp.common.jbigUtils;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.text.ParseException;
import java.util.List;

/**
 * 交易详情页面
 *
 */
public class DetailActivity extends BaseTransActivity implements View.OnClickListener {
	/**
	 * Loaded in initView and reloaded by refreshDetail; doReprint prints whichever record this
	 * holds at the moment of the click.
	 */
	private TradeRecord mTradeRecord;
	// 应用流水号
	private String appFlowNo;
	// 交易参考号
	private String referenceNo;
	// 交易类型
	private String tradeType;

	private Button voidBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity);
		// Sole key for both record lookups on this screen.
		appFlowNo = getIntent().getStringExtra(NAME_APPFLOWNO);

		initView();
	}

	private void initView() {
		((ImageButton) findViewById(R.id.title_back)).setOnClickListener(this);//返回
		((TextView) findViewById(R.id.titlebar_views)).setText("交易明细");
		voidBtn = (Button) findViewById(R.id.chixiao);
		voidBtn.setOnClickListener(this);
		Button printBtn = (Button) findViewById(R.id.print);
		printBtn.setOnClickListener(this);
		

		mTradeRecord = transApi.queryTradeRecordByAppNo(appFlowNo);

		String tradeDate = mTradeRecord.getTradeDate();
		String tradeTime = mTradeRecord.getTradeTime();

		// If a parse throws, the catch only logs and the raw stored text is shown. A date failure
		// also skips the time formatting, since both calls share one try. A stored time of
		// "093015" becomes "09:30:15".
		try {
			tradeDate = BankUtil.formatTime(tradeDate, "yyyyMMdd",
					"yyyy-MM-dd");
			tradeTime = BankUtil.formatTime(tradeTime, "HHmmss",
					"HH:mm:ss");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		String cardNo = mTradeRecord.getCardNo();
		// Kept in fields because doVoid reads referenceNo and the button rules read tradeType.
		tradeType = mTradeRecord.getTradeType();
		referenceNo = mTradeRecord.getSystemNo();
		String tradeNo = mTradeRecord.getTerminalTraceNo();
		
		((TextView) findViewById(R.id.tdate)).setText(tradeDate);//日期
		((TextView) findViewById(R.id.ttime)).setText(tradeTime);//时间
		((TextView) findViewById(R.id.cardNo)).setText(cardNo);//卡号
		((TextView) findViewById(R.id.ttype)).setText(tradeType);//交易类型
		((TextView) findViewById(R.id.Tjianshuohao)).setText(referenceNo);//检索号
		((TextView) findViewById(R.id.liushui)).setText(tradeNo);//流水号
		//备注	
		String remarkMsg = mTradeRecord.getRemarkMsg();
	
		// Remark rows come from the first source that exists: the remark text, else the special
		// print lines, else two rows built from the paid-in and money amounts.
		if (remarkMsg != null && !"".equals(remarkMsg)) {
			String[] arr = remarkMsg.split("\\\n");//按照换行符换分割字符串
			for (String line: arr) {
				// Splits on an ASCII or full-width colon and shows only the first two parts.
				// "A:B:C" gives label A and value B, and a line with no colon adds no row.
				String[] remark = line.split(":|：");
				if (remark.length > 1) {
					RemarkMsgLayout layout = new RemarkMsgLayout(this,remark[0], remark[1]);
					((LinearLayout) findViewById(R.id.ll_remark_msg)).addView(layout);
				}
			}
		} else {
			List<String> spcData = mTradeRecord.getSpecialPrintData();
			if (spcData != null) {
				for (String line: spcData) {
					// Same label/value rule as for the remark text.
					String[] remark = line.split(":|：");
					if (remark.length > 1) {
						RemarkMsgLayout layout = new RemarkMsgLayout(this,remark[0], remark[1]);
						((LinearLayout) findViewById(R.id.ll_remark_msg)).addView(layout);
					}
				}
			} else {
				String pAmount = BankUtil.recoverAmount(mTradeRecord.getPaidinAmount());//总计
				String mAmount = BankUtil.recoverAmount(mTradeRecord.getMoneyAmount());//交易金额
				RemarkMsgLayout layout = new RemarkMsgLayout(this, "总计(TOTAL)", "RMB" + pAmount);
				((LinearLayout) findViewById(R.id.ll_remark_msg)).addView(layout); 		
				layout = new RemarkMsgLayout(this, "交易金额(AMOUNT)", "RMB" + mAmount);
				((LinearLayout) findViewById(R.id.ll_remark_msg)).addView(layout);
			}
		}

		byte[] signBytes = mTradeRecord.getEsignImageData();
		ImageView imgSign = (ImageView) findViewById(R.id.img_sign);
		// A null or empty signature hides the image view entirely instead of showing a blank area.
		if (signBytes == null || signBytes.length == 0) {
			imgSign.setVisibility(View.GONE);
		} else {
			// The stored signature bytes go to jbigUtils, and the bitmap it returns is shown as
			// is.
			jbigUtils jbig = new jbigUtils();
			Bitmap bitmap = jbig.convertToBitmap(signBytes);
			imgSign.setImageBitmap(bitmap);
		}

		int printCount = mTradeRecord.getPrintReciptCount();
		// Printing is disabled when either the API-wide receipt count or this record's own count
		// is zero. The button is greyed and made unclickable but stays visible.
		if (0 == transApi.getReceiptPrintCount() || 0 == printCount) {//无需打印小票或该交易打印联数为0
			printBtn.setBackgroundColor(Color.GRAY);//设置打印按钮的背景颜色变灰
			printBtn.setClickable(false);//不可点击
		}
		//撤销或圈存交易、已标记撤回的交易以及MIS模式下，撤销按钮不可用
		if (tradeType.indexOf("撤销") != -1 || tradeType.indexOf("圈存") != -1 || mTradeRecord.getIsWithdraw() || AppMode.MIS == transApi.getMPosMode()) {
			// Any one of the conditions disables voiding. The type test is a substring match, so
			// any type name containing "撤销" or "圈存" counts.
			voidBtn.setBackgroundColor(Color.GRAY);//设置按钮背景颜色变灰
			voidBtn.setClickable(false);
		}
	}

	/**
	 * Called after a successful void. It re-reads the record and updates only the type text and
	 * the void button, leaving the other fields as first loaded. It only ever disables the button,
	 * and unlike initView it does not test for "圈存".
	 */
	private void refreshDetail() {
		mTradeRecord = transApi.queryTradeRecordByAppNo(appFlowNo);
		tradeType = mTradeRecord.getTradeType();
		((TextView) findViewById(R.id.ttype)).setText(tradeType);

		if (tradeType.indexOf("撤销") != -1 || mTradeRecord.getIsWithdraw() || AppMode.MIS == transApi.getMPosMode()) {
			voidBtn.setBackgroundColor(Color.GRAY);
			voidBtn.setClickable(false);
		}
	}

	/**
	 * Description：执行撤销 <br>
	 */
	public void doVoid() {
		// When the receipt count is above zero, a disconnected printer stops the void before any
		// reference check runs.
		if (0 < transApi.getReceiptPrintCount() && !printerApi.isConnected()) {
			displayToast("请先连接打印机");
		} else {
			if (null == referenceNo || "".equals(referenceNo)) {
				displayToast("交易检索号不能为空");
				return;
			}
			// The reference number must be exactly 8 characters; a 12-character value is rejected
			// here and no cancel request is sent.
			if (referenceNo.length() != 8) {
				displayToast("交易检索号必须为8位");
				return;
			}
			//撤销交易中，展现进度条
			showProgressMsg("撤销交易中...");
			// Progress messages reuse the same dialog; failures are passed to handlerTransFail
			// from the base class.
			transApi.cancel(referenceNo, new ResultCallbackListener() {
				public void onTransProgressMsg(String curTrans, String msg) {
					// 显示交易过程信息
					showProgressMsg(msg);
				}

				public void onTransFail(int resultCode, String errorInfo, String curTrans, TransOutData transData) {
					handlerTransFail(resultCode, errorInfo, curTrans, transData);
				}

				public void onResult(TransOutData transData) {
					// The record is refreshed before the dialog closes. Signing then starts with
					// the voucher number returned by the void, not with this screen's flow number.
					refreshDetail();//更新界面
					dismissProgressDialog();
					// 电子签名
					startSignActivity(transData.appVoucherNo);
				}
			});
		}
	}
	/**
	 * Description：补打小票 <br>
	 */
	private void doReprint() {
		//打印中，展示进度对话框
		showProgressMsg("打印中...");
		// Prints the record currently held in mTradeRecord, which is the refreshed one after a
		// void. Both callbacks close the progress dialog.
		printerApi.printSaleSlip(true, mTradeRecord, new PrintListener() {

			@Override
			public void onError(int error, String errMsg) {
				DebugHelper.fwh("打印失败：" + errMsg);
				dismissProgressDialog();//打印失败，关闭进度对话框
				displayToast("打印失败：" + errMsg);
			}

			@Override
			public void onPrintSucc() {
				dismissProgressDialog();//打印成功，取消进度对话框
				displayToast("打印报文发送成功");
			}
		});
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.chixiao:
				doVoid();
				break;
			case R.id.print:
				doReprint();
				break;
			default:
				break;
		}
	}
}
