/*
 * Shows a draggable grid of function tiles loaded from ChannelManage, runs the function behind a
 * tapped tile, and writes the grid back to storage when the activity stops. onCreate runs initView
 * before initData because initData attaches the adapter to the grid view that initView looks up. A
 * tap may open a screen directly, open one through doClick, which refuses in MIS mode, or start a
 * transApi query. The query callbacks drive the shared progress dialog and send failures to
 * handlerTransFail. onStop clears the stored channels and saves the adapter's current list, so a
 * drag reordering survives the next launch.
 */
package com.icbc.mpos.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.MyApplication;
import com.icbc.mpos.core.db.SQLHelper;
import com.icbc.mpos.core.model.ChannelItem;
import com.icbc.mpos.core.model.ChannelManage;
import com.icbc.mpos.core.ui.adpter.DragAdapter;
import com.icbc.mpos.core.ui.view.DragGrid;

import java.util.ArrayList;

public class GongnengActivity extends BaseTransActivity implements AdapterView.OnItemClickListener {

	private DragGrid gongnengGridView;
	/**
	 * Starts empty and is replaced in initData by the stored list; onItemClick reads the tapped
	 * tile from it by position.
	 */
	ArrayList<ChannelItem> gongnengChannelList = new ArrayList<ChannelItem>();
	DragAdapter gongnengAdapter;
	/**
	 * While true, onItemClick ignores taps.
	 */
	boolean isMove = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_gongneng);
		initView();
		initData();
	}

	private void initData() {
		// The cast requires getGongnengChannel to return an ArrayList; any other List type throws
		// ClassCastException here.
		gongnengChannelList = (ArrayList<ChannelItem>) ChannelManage.getManage(MyApplication.getApp().getSQLHelper()).getGongnengChannel();
		gongnengAdapter = new DragAdapter(this, gongnengChannelList);
		gongnengGridView.setAdapter(gongnengAdapter);
		gongnengGridView.setOnItemClickListener(this);
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_view)).setText("常用功能");
		initLogoImage();
		gongnengGridView = (DragGrid) findViewById(R.id.dragGridView);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isMove)
			return;
		// Each tile's id is compared with drawable resource ids, so a tile is identified by its
		// icon resource; an id with no matching case falls to default and the tap does nothing.
		int ids = gongnengChannelList.get(position).getId();
		switch (ids) {
		case R.drawable.consume_credit_awarding:
			// Screens that start a transaction go through doClick so MIS mode can block them;
			// query screens such as the credit query open directly.
			doClick(ConsumeCreditAwardActivity.class);
			break;
		case R.drawable.prize_consume_award:
			doClick(PrizeConsumeAwardActivity.class);
			break;
		case R.drawable.prize_consume_award_cancel:
			doClick(PrizeConsumeAwardVoidActivity.class);
			break;
		case R.drawable.comsume_credit_query:
			startActivity(new Intent(this, ConsumeCreditQueryActivity.class));
			break;
		case R.drawable.query_balance:
			doQueryBalance();
			break;
		case R.drawable.query_cash:
			doQueryQpbocBalance();
			break;
		case R.drawable.query_detail:
			startActivity(new Intent(this, DetailQueryActivity.class));
			break;
		case R.drawable.upload_qpboc:
			doUploadOff();
			break;
		case R.drawable.confirm_exception:
			startActivity(new Intent(this, ExceptionConfirmActivity.class));
			break;
		case R.drawable.query_stop_pay:
			doQueryStopPay();
			break;
		case R.drawable.tip:
			doClick(TipActivity.class);
			break;
		case R.drawable.query_sum:
			startActivity(new Intent(this, CheckSummaryActivity.class));
			break;
		default:
			break;
		}
	}
	
	
	private void doClick(Class<?> nextActivity) {
		// In MIS mode only a toast is shown and no activity starts; in any other mode the
		// requested screen opens.
		if (transApi.getMPosMode() == AppMode.MIS) {
			displayToast("mis模式下不允许做交易 ");
		} else {
			startActivity(new Intent(this, nextActivity));
		}
	}

	private void doQueryBalance() {
		showProgressMsg("查询余额...");
		transApi.balance(new ResultCallbackListener() {

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				handlerTransFail(errorCode, reason, curTrans, outData);
			}

			@Override
			public void onResult(TransOutData outData) {
				// Success only closes the dialog; this method does nothing with outData.
				dismissProgressDialog();
			}

		});
	}

	private void doQueryQpbocBalance() {
		showProgressMsg("查询电子现金余额...");
		transApi.quickBalance(new ResultCallbackListener() {

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				handlerTransFail(errorCode, reason, curTrans, outData);
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
			}

		});
	}

	private void doUploadOff() {
		showProgressMsg("脱机上送...");
		transApi.uploadOff(new ResultCallbackListener() {

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				handlerTransFail(errorCode, reason, curTrans, outData);
			}

			@Override
			public void onResult(TransOutData outData) {
				// The toast is shown before the dialog is dismissed; failures get no toast here,
				// only handlerTransFail.
				displayToast("脱机上送成功");
				dismissProgressDialog();
			}

		});
	}

	private void doQueryStopPay() {
		showProgressMsg("查询止付...");
		transApi.queryStopPay(new ResultCallbackListener() {

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				handlerTransFail(errorCode, reason, curTrans, outData);
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
			}

		});
	}

	private void doIdentityRecognite() {
		showProgressMsg("身份识别...");
		// The flag is raised only for this transaction and cleared in both callbacks. On failure
		// it is cleared after handlerTransFail, so that handler still sees it set.
		needExceptionConfirm = true;
		transApi.identityRecognite(new ResultCallbackListener() {

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}

			@Override
			public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
				handlerTransFail(errorCode, reason, curTrans, outData);
				needExceptionConfirm = false;
			}

			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				needExceptionConfirm = false;
				startSignActivity(outData.appVoucherNo);
			}

		});
	}

	@Override
	public void onStop() {
		super.onStop();
		SQLHelper sqlHelper = MyApplication.getApp().getSQLHelper();
		// Clearing must come before saving; the other order would wipe the list just written. The
		// argument 1 is passed to deleteAllChannel as given.
		ChannelManage.getManage(sqlHelper).deleteAllChannel(1);
		// gongnengAdapter is assigned in onCreate, so it is set by the time onStop runs.
		ChannelManage.getManage(sqlHelper).saveOtherChannel(gongnengAdapter.getChannelList());
	}

	@Override
	public void onBackPressed() {
		returnToDesktop();
	}
}
