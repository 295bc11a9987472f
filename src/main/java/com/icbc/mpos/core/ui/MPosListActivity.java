/*
 * Lists nearby card readers whose names match a fixed prefix and binds the one the user taps.
 * Opening the screen closes any open device through transApi, then initView starts a search. The
 * button stops the current search or starts a fresh one, using its own label as the state. A tap
 * stores that DeviceInfo in AppPara and runs the bind on a new thread. Success finishes the
 * screen; failure closes the device again and shows the error.
 */
package com.icbc.mpos.core.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.ui.adpter.DeviceInfoListAdapter;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.regex.Pattern;

public class MPosListActivity extends BaseTransActivity {

	public static BluetoothDevice bluedevice = null;
	private DeviceInfoListAdapter mAdapter;
	private Button searchButton;
	/**
	 * Anchored and matched with matches(), so the whole name must start with the literal prefix;
	 * the test is case-sensitive, so a lower-case prefix is dropped.
	 */
	private Pattern pattern = Pattern.compile("^ICBC.*");
	private static final String TAG = "MPosListActivity";
	static boolean isOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth);
	     transApi.closeDevice();
        initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		// Back stops the running search before finishing and returns true, so the key is consumed
		// here.
		case KeyEvent.KEYCODE_BACK:
			transApi.stopSearching();
			flag = true;	
			finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	private void initView() {
		TextView tv = (TextView) findViewById(R.id.titlebar_view);
		tv.setText("设备列表(选择MPOS)");
		searchButton = (Button) findViewById(R.id.start_seach);
		searchButton.setOnClickListener(searchButtonClickListener);
		searchButton.setText("停止搜索");
		mAdapter = new DeviceInfoListAdapter(this, R.layout.device_list_item);
		ListView mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);

		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showProgressMsg("绑定设备...");
				DeviceInfo deviceInfo = (DeviceInfo) mAdapter.getItem(position);
				// bindTerminal is given only a listener, no device, so the chosen device is stored
				// before the bind thread starts.
				AppPara.getInstance().saveM35DeviceInfo(deviceInfo);
				// The bind starts on a new thread rather than in the click handler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						doBanding();
					}
				}).start();
			}
		});
		doSearch();
	}

	private View.OnClickListener searchButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The label is the search state. A click while it reads "stop" only stops the search
			// and leaves the label; discoverComplete later sets the re-search label.
			if (searchButton.getText().equals("停止搜索")) {
				transApi.stopSearching();
			} else {
				searchButton.setText("停止搜索");
				doSearch();
			}
		}
	};

	protected void doSearch() {
		// Cleared first, so each run lists only the devices found in that run.
		mAdapter.clear();
		transApi.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			@Override
			public void discoverComplete() {
				searchButton.setText("重新搜索");
			}
			@Override
			public void discoverOneDevice(DeviceInfo deviceInfo) {
				try {
					// A device with a null name makes matcher() throw; the catch prints the trace
					// and skips that device.
					if (pattern.matcher(deviceInfo.getName()).matches()) {
						mAdapter.add(deviceInfo);
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},20000L,this);
	}
	
	private void doBanding(){
		transApi.bindTerminal(new ResultCallbackListener() {
			
			@Override
			public void onTransProgressMsg(String curTrans, String msgStr) {
				showProgressMsg(msgStr);
			}
			
			@Override
			public void onTransFail(int errorCode, String errorMsg,String curTrans,TransOutData tData) {
				// On failure the device is closed and the screen stays open, so the user can pick
				// another reader.
				transApi.closeDevice();
				dismissProgressDialog();
				DebugHelper.d(TAG, errorMsg);
				displayToast(errorMsg);
			}
			
			@Override
			public void onResult(TransOutData outData) {
				dismissProgressDialog();
				displayToast("绑定成功，请登录!");
				finish();
			}
		});
	}

}
