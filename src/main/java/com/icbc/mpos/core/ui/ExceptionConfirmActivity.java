/*
 * Lists trades whose state needs follow-up and lets the user resolve each one by tapping it. The
 * list reloads on every resume and after some outcomes, and a tap on a record from another
 * terminal only shows a toast. Otherwise the record's state picks the action: re-confirm the
 * trade, start signing, or re-upload the stored signature. The re-confirm and upload calls report
 * through ResultCallbackListener callbacks, which close the progress dialog and show the result.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.ui.adpter.TradeExeptionAdapter;
import com.icbc.mpos.util.CommUtil;

import java.util.List;

/**
 * 异常处理列表页面
 */
public class ExceptionConfirmActivity extends BaseTransActivity {
	/**
	 * Replaced on each reload; row clicks index into it, so it must be the same list the adapter
	 * was built from.
	 */
	private List<Object> listItems;
	private ListView listview;
	private TradeExeptionAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unexcetion_activity);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_views)).setText("异常交易");
		((ImageButton) findViewById(R.id.title_back)).setOnClickListener(backlistener);
		
		listview = (ListView) findViewById(R.id.listView);
		listview.setOnItemClickListener(mDeviceClickListener);
	}
	
	/**
	 * Description：页面获得焦点事件 <br>
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up state changes made while this screen was in the background, such
		// as after signing.
		reFreshListView();
	}
	
	/**
	 * Description：返回按钮事件 <br>
	 */
	private View.OnClickListener backlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			back();
		}
	};
	
	/**
	 * Description：返回 <br>
	 */
	private void back() {
		finish();
	}
	
	/**
	 * Description：物理返回按键 <br>
	 */
	@Override
	public void onBackPressed() {
		// The hardware back key takes the same path as the title-bar back button.
		back();
	}
	
	/**
	 * Description：更新异常交易界面 <br>
	 */
	private void reFreshListView() {
		// 获取状态异常的交易流水
		List<TradeRecord> records = transApi.queryUnexceptedTradeRecord();
		// Entries that are not TradeRecord are ignored by the click handler.
		listItems = CommUtil.turnRecordsByTermNo(records);
		mAdapter = new TradeExeptionAdapter(this, listItems);
		listview.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	/*
	 * 异常列表点击事件
	 * 1.非当前终端的异常交易做提示；
	 * 2.按交易状态重新确认交易、电子签名或重新上送签名
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object exceptionItem = listItems.get(position);
			
			if (exceptionItem instanceof TradeRecord) {
				TradeRecord tradeRecord = (TradeRecord)exceptionItem;
				TradeState tradeState = tradeRecord.getTradeState();
				String currentTermNo = tradeRecord.getTerminalNo();
				String appFlowNo = tradeRecord.getAppFlowNo();
				
				// The record's terminal number is compared with the one the API reports; a
				// mismatch blocks all three actions.
				if (!currentTermNo.equals(transApi.getTerminalNumber())) {//非当前终端的异常交易做提示；
					Toast.makeText(ExceptionConfirmActivity.this, "终端号不一致", Toast.LENGTH_LONG).show();
					
				} else {
					switch (tradeState) {
						case INCOMPLETE: // 交易待确认 						
							checkTrade(appFlowNo);
							break;
						case UNSIGN: // 签名待确认 
							startSignActivity(appFlowNo);
							break;
						case NO_SEND: // 未上送
							// The stored signature bytes are re-sent under the record's system
							// completed trace number, not its flow number.
							byte[] signData = tradeRecord.getEsignImageData();
							reSendEsign(tradeRecord.getSystemCompletedTraceNo(), signData);
							break;
						// Any other state is only logged, and the tap does nothing else.
						default:
							// 其他状态无需处理
							Log.e("ExceptionConfirmActivity", "未知交易状态或非异常交易状态：" + tradeState);
							break;
					}
				}
			}
		}
	};
	/**
	 * Description：交易重新确认 <br>
	 * @param appFlowNo 交易流水号
	 */
	private void checkTrade(final String appFlowNo) {
		showProgressMsg("交易确认中...");
		
		transApi.reConfirm(appFlowNo, new ResultCallbackListener() {
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			public void onTransFail(int resultCode, String errorInfo, String curTrans, TransOutData transData) {
				dismissProgressDialog();
				
				if (null == transData) {// 交易返回的结果为空时，显示错误信息
					displayToast(errorInfo);
				} else {// 交易明确失败
					// Code 0E asks for device rebinding and 89 sends the user to login, and
					// neither reloads the list. Any other failure reloads it so the record's
					// current state appears.
					if(TransOutData.RETURN_CODE_0E.equals(transData.resCode)) {
						displayToast("请重新绑定设备");
					} else if(TransOutData.RETURN_CODE_89.equals(transData.resCode)) {
						displayToast("请重新登录");
						startLoginActivity();
					} else {
						displayToast(errorInfo);
						reFreshListView();
					}
				}
			}
			
			public void onResult(TransOutData transData) {
				dismissProgressDialog();
				
				// 显示交易结果描述
				displayToast(transData.transResultDes);
				// Signing follows a successful confirm and is keyed by the flow number captured in
				// the final parameter.
				startSignActivity(appFlowNo);
			}
		});
	}
	
	/**
	 * Description：电子签名重新上送 <br>
	 * @param oldRefNo 原检索号
	 */
	private void reSendEsign(String oldRefNo, byte[] signdata) {
		showProgressMsg("上送电子签名中...");
		
		transApi.uploadESign(oldRefNo, signdata, new ResultCallbackListener() {
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			public void onTransFail(int resultCode, String errorInfo, String curTrans, TransOutData transData) {
				// On failure the list is not reloaded, so the record stays as shown.
				displayToast("上送失败：" + errorInfo);
				dismissProgressDialog();
			}
			
			public void onResult(TransOutData transData) {
				displayToast("上送成功");
				dismissProgressDialog();
				// Reloads after success to show the record's current state.
				reFreshListView();
			}
		});
	}
}
