/*
 * Searches for printers through printerApi, lists those whose names match a fixed prefix, and
 * connects to the one the user taps. After a successful open the device is saved in AppPara and
 * the screen closes. On error the code and message are shown and the list stays open. Back is held
 * by a dialog while receipts are expected and no printer is connected. The search button stops or
 * restarts the search by comparing its label with the stop_search string.
 */
package com.icbc.mpos.core.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.core.ui.adpter.DeviceInfoListAdapter;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.regex.Pattern;

public class PrinterListActivity extends BaseTransActivity {

	public static BluetoothDevice bluedevice = null;
	private DeviceInfoListAdapter mAdapter;
	private Button searchButton;
	/**
	 * Whole-name, case-sensitive match: only names beginning with the literal prefix are listed.
	 */
	private Pattern pattern = Pattern.compile("^MPT-.*");
	static boolean isOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth);
		initView();
	}

	@Override
	public void onBackPressed() {
		back();
	}


	private void back(){
		// Example: a receipt print count of 2 with no connection shows the dialog and keeps the
		// screen; a count of 0 lets back finish even with no printer connected.
		if(transApi.getReceiptPrintCount() > 0 && ! printerApi.isConnected()){
			// setCancelable(false) means the dialog closes only through its one button, and that
			// button does nothing else, so the user stays on this screen.
			new AlertDialog.Builder(PrinterListActivity.this).setMessage("请连接打印机保证交易正常").setCancelable(false).setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}else{
			printerApi.stopSearching();
			finish();
		}
	}
	
	private void initView() {
		TextView tv = (TextView) findViewById(R.id.titlebar_view);
		tv.setText("设备列表(选择打印机)");
		searchButton = (Button) findViewById(R.id.start_seach);
		searchButton.setOnClickListener(searchButtonClickListener);
		searchButton.setText(getText(R.string.stop_search));
		mAdapter = new DeviceInfoListAdapter(this, R.layout.device_list_item);
		ListView mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);

		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final DeviceInfo deviceInfo = (DeviceInfo) mAdapter.getItem(position);
				showProgressMsg("连接打印机...");
				printerApi.openDevice(deviceInfo, new OpenDeviceListener() {
					@Override
					public void onOpenSucc() {
						dismissProgressDialog();
						// Saved only after the open succeeds, so a failed attempt stores nothing.
						AppPara.getInstance().savePrinterDeviceInfo(deviceInfo);
						finish();
					}
					@Override
					public void onError(int errorCode, String errorMsg) {
						dismissProgressDialog();
						// The code is concatenated straight before the message with no separator:
						// code 5 with message "timeout" shows "5timeout".
						displayToast(errorCode+errorMsg);
					}
				});
			}
		});
		doSearch();
	}

	private View.OnClickListener searchButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the reader list, stopping here sets the re-search label at once, and
			// discoverComplete sets it again.
			if (searchButton.getText().equals(getText(R.string.stop_search))) {
				printerApi.stopSearching();
				searchButton.setText(getText(R.string.research));
			} else {
				searchButton.setText(getText(R.string.stop_search));
				doSearch();
			}
		}
	};

	protected void doSearch() {
		// Cleared first, so a restarted search shows only devices found in that run.
		mAdapter.clear();
		printerApi.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			@Override
			public void discoverComplete() {
				searchButton.setText(getText(R.string.research));
			}
			@Override
			public void discoverOneDevice(DeviceInfo deviceInfo) {
				try {
					System.out.println(deviceInfo.getName());
					if (pattern.matcher(deviceInfo.getName()).matches()) {
						mAdapter.add(deviceInfo);
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},20000,this);
	}

}
