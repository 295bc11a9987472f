/*
 * Shows the cashier menu as a draggable grid of channel items read from the database. Tapping an
 * item opens the matching transaction screen, and the possibly reordered list is written back when
 * the activity stops. On a resume where the global first-in flag is set, a one-time start-up check
 * runs: it connects the saved printer when receipts are printed, then opens the
 * exception-confirmation screen if queryUnexceptedTradeCount reports any trades. Trades are
 * refused while the transaction API reports MIS mode, and Back goes to the desktop instead of
 * closing the activity.
 */
package com.icbc.mpos.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.model.AppMode;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.MyApplication;
import com.icbc.mpos.core.db.SQLHelper;
import com.icbc.mpos.core.model.ChannelItem;
import com.icbc.mpos.core.model.ChannelManage;
import com.icbc.mpos.core.ui.adpter.DragAdapter;
import com.icbc.mpos.core.ui.view.DragGrid;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;

public class ShouyinActivity extends BaseTransActivity implements
		AdapterView.OnItemClickListener {
	private DragGrid userGridView;
	ArrayList<ChannelItem> userChannelList = new ArrayList<ChannelItem>();
	DragAdapter userAdapter;
	/**
	 * While true, item taps are ignored.
	 */
	boolean isMove = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_shouyin);
		initView();
		// Must run after initView, because it attaches the adapter to userGridView, which initView
		// looks up.
		initData();
	}

	private void initData() {
		// The adapter gets this list; onStop saves from userAdapter.getChannelList() rather than
		// from this field.
		userChannelList = (ArrayList<ChannelItem>) ChannelManage.getManage(
				MyApplication.getApp().getSQLHelper()).getShouyinChannel();
		userAdapter = new DragAdapter(this, userChannelList);
		userGridView.setAdapter(userAdapter);
		userGridView.setOnItemClickListener(this);
	}

	private void initView() {
		TextView titleView =(TextView)findViewById(R.id.titlebar_view);
		titleView.setText("收银");
		initLogoImage();
		userGridView = (DragGrid) findViewById(R.id.dragGridView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkFirstIn();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		if (isMove) {
			return;
		}
		// Items are told apart by their id, which is compared with drawable resource ids; an id
		// with no case does nothing.
		int ids = userChannelList.get(position).getId();
		switch (ids) {
		case R.drawable.cancel:
			doClick(VoidActivity.class);
			break;
		case R.drawable.consume:
			doClick(ConsumeActivity.class);
			break;
		case R.drawable.credit_consume:
			doClick(CreditConsumeActivity.class);
			break;
		case R.drawable.credit_refund:
			doClick(CreditRefundActivity.class);
			break;
		case R.drawable.installment:
			doClick(InstalmentActivity.class);
			break;
		case R.drawable.refund:
			doClick(RefundActivity.class);
			break;
		case R.drawable.transfer:
			doClick(TransferActivity.class);
			break;
		default:
			break;
		}
	}

	private void doClick(Class<?> nextActivity) {
		// In AppMode.MIS every grid item only shows a toast.
		if (transApi.getMPosMode() == AppMode.MIS) {
			displayToast("mis模式下不允许做交易 ");
		} else {
			startActivity(new Intent(this, nextActivity));
		}

	}

	protected void checkFirstIn() {
		if (GlobleData.getGlobleData().isFirstInFlag()) {
			// The flag is cleared before any work, so later resumes skip the check even if the
			// printer connection fails.
			GlobleData.getGlobleData().setFirstInFlag(false);
			// With a receipt count of 0 the printer is skipped; otherwise the trade check runs
			// only after a successful connection.
			if (Config.transApi.getReceiptPrintCount() > 0) {
				connectPrinter();
			} else {
				checkUnexceptionTrade();
			}
		}
	}

	private void checkUnexceptionTrade() {
		int count = transApi.queryUnexceptedTradeCount();
		if (count > 0) {
			startActivity(new Intent(this, ExceptionConfirmActivity.class));
		}
	}

	private void connectPrinter() {
		DeviceInfo printerDeviceInfo = AppPara.getInstance()
				.getPrinterDeviceInfo();
		// With no saved printer, or one without a name, the user is sent to pick one, and the
		// trade check does not run on this path.
		if (printerDeviceInfo == null || printerDeviceInfo.getName() == null) {
			startPrinterListActivity();
		} else {
			DebugHelper.fwh("连接打印机:" + printerDeviceInfo.getName());

			showProgressMsg("连接打印机...");
			Config.printerApi.openDevice(printerDeviceInfo,
					new OpenDeviceListener() {

						@Override
						public void onOpenSucc() {
							DebugHelper.fwh("打印机连接成功");
							// The order here is state refresh, dialog dismissal, then the trade
							// check, which may open another screen.
							refreshDeviceState();
							dismissProgressDialog();
							checkUnexceptionTrade();
						}

						@Override
						public void onError(int code, String errInfo) {
							DebugHelper.fwh("打印机连接失败" + code + errInfo);
							dismissProgressDialog();
							startPrinterListActivity();
						}
					});
		}

	}

	
	public void onStop() {
		super.onStop();
		SQLHelper sqlHelper=MyApplication.getApp().getSQLHelper();
		
		// deleteAllChannel runs before the save, so the stored list follows the adapter's current
		// order after any drag.
		ChannelManage.getManage(sqlHelper).deleteAllChannel(0);
		ChannelManage.getManage(sqlHelper).saveShouyinChannel(
				userAdapter.getChannelList());
	}

	public void onBackPressed() {
		// Back goes to the desktop through the base class instead of finishing this activity.
		returnToDesktop();
	}
}
