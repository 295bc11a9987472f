/*
 * Base for transaction screens, adding a progress dialog, device status display, result return for
 * third-party calls, input checks and shared failure handling. The dialog is driven by sticky
 * broadcasts on an action tied to the task: showProgressMsg and dismissProgressDialog post them,
 * and the receiver registered in onResume applies them. Because the broadcast is sticky, a screen
 * that resumes later in the same task receives the last posted state as soon as it registers.
 * reBack builds the result from GlobleData's request and result, broadcasts it and finishes.
 */
package com.icbc.mpos.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.api.IPrinter;
import com.icbc.mpos.api.ITransation;
import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.model.ThirdRequest;
import com.icbc.mpos.core.model.ThirdResult;
import com.icbc.mpos.util.CommUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

public class BaseTransActivity extends BaseActivity {

	private ProgressDialog mProgressDialog;
	protected ITransation transApi = Config.transApi;
	protected IPrinter printerApi = Config.printerApi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be cancelled by back or outside taps; only a cmd 1 broadcast or
		// onPause dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		dialogChangedListener=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent data) {
				// cmd 0 shows the dialog with the given text; cmd 1 dismisses it; any other value,
				// including the -1 default, is ignored.
				int cmd=data.getIntExtra("cmd",-1);
				switch (cmd) {
				case 0: {
					showProgressText(data.getStringExtra("text"));
					break;
				}
				case 1: {
					 // The sticky broadcast is removed on dismissal so a screen registering later
					 // does not receive an old show or dismiss command.
					 removeStickyBroadcast(new Intent(getDialogChangedAction()));
					dismissDialogInner();
					break;
				}
				
			}
			}
		};
	}
	
	protected void showProgressMsg(String msg){
		sendStickyBroadcast(new Intent(getDialogChangedAction())
		.putExtra("cmd", 0)
		.putExtra("text", msg));
	}
	protected String getDialogChangedAction(){
		// Uses the parent's task id when hosted inside a parent activity, so parent and child
		// share one action; for package p and task 12 the action is "p:dialog@12".
		int taskId=getTaskId();
		Activity parent = getParent();
		if (parent != null) {
			taskId = parent.getTaskId();
		}
		return new StringBuilder(getPackageName())
				.append(":dialog@").append(taskId).toString();
	}
	protected void dismissProgressDialog() {
		sendStickyBroadcast(new Intent(getDialogChangedAction())
				.putExtra("cmd", 1));
	}
	private  void dismissDialogInner() {
		if(mProgressDialog!=null&&mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	private  void showProgressText(String pText) {
		// A finishing activity can no longer show a dialog window, so the request is dropped then;
		// the keyboard is hidden first so it does not cover the dialog.
		if (!isFinishing()) {
			hideSoftInputFromWindow();
			mProgressDialog.setMessage(pText);
			mProgressDialog.show();
		} 
	}

	

	private BroadcastReceiver dialogChangedListener;
	@Override
	protected void onResume() {
		super.onResume();
		refreshDeviceState();
		
		// Registered in onResume and removed in onPause, so only the visible screen reacts to
		// dialog commands.
		registerReceiver(dialogChangedListener, new IntentFilter(getDialogChangedAction()));
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dialogChangedListener);
		runOnUiThread(new Runnable() {
			public void run() {
				// Dismissed when the screen pauses, since the receiver that would dismiss it is no
				// longer registered.
				mProgressDialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}



	/**
	 * Each view lookup may return null because not every subclass layout has the status bar, so
	 * each part is updated only if its view exists.
	 */
	protected void refreshDeviceState() {
		TextView posname = (TextView) findViewById(R.id.mPosName);
		TextView printer = (TextView) findViewById(R.id.printerName);
		
		if (posname != null) {
			posname.setText(transApi.getMPosName());

			ImageView mpos_type = (ImageView) findViewById(R.id.mpos_type);
			if (mpos_type != null) {

				if (transApi.isConnected()) {
					mpos_type.setImageResource(R.drawable.on);
				} else {
					mpos_type.setImageResource(R.drawable.off);
				}
			}
		}

		if (printer != null) {
			String printerName = transApi.getPrinterName();
			// An empty or null printer name means no printer is set, and the printer area is
			// hidden but keeps its space.
			if (printerName == null || "".equals(printerName)) {
				findViewById(R.id.printerView).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.printerView).setVisibility(View.VISIBLE);
				printer.setText(printerName);

				ImageView printer_type = (ImageView) findViewById(R.id.printer_type);
				if (printer_type != null) {
					if (printerApi.isConnected()) {
						printer_type.setImageResource(R.drawable.on);
					} else {
						printer_type.setImageResource(R.drawable.off);
					}
				}
			}
		}
	}

	/**
	 * 交易返回的处理 凋用底层接口获得返回数据
	 */
	protected void reBack() {
		sendResultBroad(getRecvData());

	}

	private String getRecvData() {
		ThirdRequest request = GlobleData.getGlobleData().getThirdRequest();
		ThirdResult result = GlobleData.getGlobleData().getThirdResult();
		// Without a request the result carries only an error description; otherwise the request's
		// fields are copied, with amount taken from the request only when the result has none.
		if (request == null) {
			result.setResultDes("交易参数不合法");
		} else {
			result.setAn2(request.getAn2());
			if (request.getAppFlowNo() != null) {
				result.setAppFlowNo(request.getAppFlowNo());
			}
			if (result.getAmount() == null) {
				result.setAmount(request.getAmount());
			}
			if (request.getTag_620() != null) {
				result.setTag_620(request.getTag_620());
			}
		}
		DebugHelper.d(getClass().getSimpleName(), result.toString());
		return result.toString();
	}

	public void sendResultBroad(String msg) {
		// The global result is cleared once sent so a later trade starts from a fresh result;
		// getRecvData must read it before this point.
		GlobleData.getGlobleData().setThirdResult(null);
		Intent intent = new Intent();
		intent.setAction("cn.abel.action.broadcast");
		intent.putExtra("RecvData", msg);

		sendBroadcast(intent);
		this.finish();
	}

	public boolean checkMinMaxLength(EditText editText, int min, int max,
			String showName) {
		boolean result = false;
		String temp = null;
		if (editText == null) {
			displayToast(showName + ":为NULL");
		} else {
			temp = editText.getText().toString();
			if (temp.length() < min) {
				displayToast(showName + ":最少长度不能小于" + min);
			} else if (max >0&&temp.length() > max ) {
				displayToast(showName + ":最大长度不能大于" + max);
			} else {
				result = true;
			}
		}
		return result;
	}

	public void displayToast(final String text) {
		// Posted to the UI thread so print and transaction callbacks on other threads can call it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//默认长时间显示
				Toast.makeText(BaseTransActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
		
	}

	protected void initLogoImage() {
		TextView merchantNameTV = (TextView) findViewById(R.id.shangjia_logo);
		String merchantName = transApi.getMerchantName();
		if (merchantNameTV != null && merchantName != null) {
			merchantNameTV.setText(merchantName);
		}
		
		ImageView imageView_logo = (ImageView) findViewById(R.id.imageView_logo);
		if (imageView_logo != null) {
			String f = Config.IMAGE_AUTO_LOGO_FILE;
			try {
				// Logo fallback order is the auto logo file, then the inner logo file, then the
				// built-in drawable, which is also used if decoding throws.
				if (! CommUtil.isFileExists(f)) {
					f = Config.IMAGE_INNER_LOGO_FILE;
					if (!CommUtil.isFileExists(f)) {
						imageView_logo.setImageResource(R.drawable.icbc);
						return;
					}
				}
				Bitmap logoImage = BitmapFactory.decodeFile(f);
				imageView_logo.setImageBitmap(logoImage);
			} catch (Exception e) {
				imageView_logo.setImageResource(R.drawable.icbc);
			}
		}
	}
	protected void hideSoftInputFromWindow(){
		View view=getWindow().peekDecorView();
		if(view!=null){
			InputMethodManager inputManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);	
		}
	}

	public void returnToDesktop() {

		final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
		exitDialog.setTitle("提示");
		exitDialog.setMessage("返回桌面");
		exitDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts the home screen without finishing this activity, so the app stays
						// in its current state behind it.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addCategory(Intent.CATEGORY_HOME);
						startActivity(intent);

					}
				});
		exitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitDialog.dismiss();
					}
				});
		exitDialog.show();

	}
	protected void handlerTransFail(int eCode,String errMsg, String errDetailType, TransOutData retData ) {
		dismissProgressDialog();
		displayToast(errMsg);
		// The confirm screen opens only when the error code asks for confirmation and the subclass
		// has set needExceptionConfirm; return code 89 sends the user to login instead.
		if (eCode == ErrorResult.DEF_REQUEST_COMFIRM&&needExceptionConfirm) {
			
			startActivity(new Intent(BaseTransActivity.this, ExceptionConfirmActivity.class));
		} else if(retData != null && TransOutData.RETURN_CODE_89.equals(retData.resCode)){
			startLoginActivity();
		} else {
			refreshDeviceState();
		}
	}
	/**
	 * False by default; subclasses set it to route confirm-request errors to
	 * ExceptionConfirmActivity.
	 */
	protected boolean needExceptionConfirm=false;
	@Override
	public void startSignActivity(String appFlowNo){
		TradeRecord tradeRecord=transApi.queryTradeRecordByAppNo(appFlowNo);
		// A non-zero e-sign flag opens the sign screen; otherwise e-sign is cancelled for the
		// trade and the slip is printed only when the record's print count is non-zero.
		if (0 != tradeRecord.getIsNeedEsign()){ 
			super.startSignActivity(appFlowNo);
		} else {
			transApi.cancelEsign(appFlowNo);
			if (0!= tradeRecord.getPrintReciptCount()) {// 发送打印报文
				printerApi.printSaleSlip(false, tradeRecord,new PrintListener() {
					@Override
					public void onError(int reason, String errInfo) {
						displayToast("打印失败："+errInfo);
					}

					@Override
					public void onPrintSucc() {
						displayToast("打印数据发送成功");
					}
				});
			}
		}
	}
}
