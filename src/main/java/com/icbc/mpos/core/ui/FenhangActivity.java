/*
 * Shows the script menu entries fetched from transApi as a list and runs the transaction behind
 * the tapped entry. initView turns each menu item into a one-key row map for a SimpleAdapter and
 * keeps the original list so a tapped position can be mapped back to its item. A tap shows a
 * progress dialog and calls scriptTrade with the item's transaction code. The callback feeds
 * progress text to the dialog, passes failures to handlerTransFail, and on success opens signing
 * with the returned voucher number.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.ScriptMenu;
import com.icbc.mpos.api.model.TransOutData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FenhangActivity extends BaseTransActivity {

	private ListView menuListView;
	private List<ScriptMenu.MenuItem> menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_fenhang);
		initView();
		// Base-class flag, set once here and never cleared on this screen, so it stays on for
		// every script trade started from it.
		needExceptionConfirm = true;
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_view)).setText("分行特色");
		menuListView = (ListView) findViewById(R.id.listView_menu);

		// Kept as a field because the click handler indexes it by list position; the adapter rows
		// carry only the menu name.
		menus = transApi.getScriptMenu();
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (ScriptMenu.MenuItem menuItem : menus) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("menuName", menuItem.getMenuName());
			data.add(map);
		}
		// The "menuName" key must match the key put into each row map, or the row's menu_name text
		// view stays empty.
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.scriptmenu_list_item, new String[] { "menuName" }, new int[] { R.id.menu_name });
		menuListView.setAdapter(adapter);

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Rows were built one per menu item in the same order, so the clicked position is
				// also the index into menus.
				final ScriptMenu.MenuItem item = menus.get(position);

				showProgressMsg(item.getMenuName() + "...");

				transApi.scriptTrade(item.getTransCode(), new ResultCallbackListener() {

					@Override
					public void onTransFail(int errorCode, String reason, String curTrans, TransOutData outData) {
						handlerTransFail(errorCode, reason, curTrans, outData);
					}

					@Override
					public void onResult(TransOutData outData) {
						displayToast("交易成功");
						dismissProgressDialog();
						startSignActivity(outData.appVoucherNo);
					}

					@Override
					public void onTransProgressMsg(String curTrans, String msg) {
						showProgressMsg(msg);
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back hands off to returnToDesktop instead of finishing this activity.
		returnToDesktop();
	}

}
