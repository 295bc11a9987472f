/*
 * Lists stored trades and lets the user filter them by card number, reference number or trace
 * number, print the listed set, or open one trade in DetailActivity. menuIndex holds the chosen
 * filter and is passed to both the query and the adapter. onResume reloads with an empty filter,
 * while searchTransDetail uses the typed text. Every reload replaces listItems and the adapter,
 * and listItems is what the print action and the row click read.
 */
package com.icbc.mpos.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.core.ui.adpter.DetailQueryAdapter;
import com.icbc.mpos.core.ui.view.PopMenu;
import com.icbc.mpos.util.CommUtil;

import java.util.List;

public class DetailQueryActivity extends BaseTransActivity implements PopMenu.OnItemClickListener, View.OnClickListener {
	private ListView listview;
	/**
	 * Built by CommUtil.turnRecordsByTermNo as a list of Object, so it may hold entries other than
	 * TradeRecord; only TradeRecord rows open a detail view.
	 */
	List<Object> listItems;
	private TextView print_details_tv;
	private EditText searchName;
	private Button research_btn;
	private Button bian_btn;
	private Button pop_btn;
	// 查询条件
	private int menuIndex = 0;
	private PopMenu popMenu;
	private DetailQueryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_query_activity);
		initView();
	}
	
	private void initView() {
		print_details_tv = (TextView) findViewById(R.id.print_details_tv);
		print_details_tv.setVisibility(View.VISIBLE);
		print_details_tv.setOnClickListener(this);
		
		((TextView) findViewById(R.id.titlebar_views)).setText("查询明细");
		((ImageButton) findViewById(R.id.title_back)).setOnClickListener(backlistener);
		
		pop_btn = (Button) findViewById(R.id.pop_btn);
		bian_btn = (Button) findViewById(R.id.bian_btn);
		research_btn = (Button) findViewById(R.id.research_btn);
		research_btn.setOnClickListener(this);
		searchName = (EditText) findViewById(R.id.searchName);
		// The 19-character limit matches the default card-number filter; onItemClick swaps it for
		// 8 or 6 when the filter changes.
		searchName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
		searchName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchTransDetail();
				}
				// Returning false lets the keyboard's default Done handling run after the search.
				return false;
			}
		});
		
		// Column header for the default filter; onItemClick keeps it in step with pop_btn.
		bian_btn.setText("卡号/交易金额");
		pop_btn.setOnClickListener(this);
		popMenu = new PopMenu(this);
		// Item order matters because the tapped position becomes menuIndex: 0 is card number, 1 is
		// reference number and 2 is trace number.
		popMenu.addItems(new String[]{"卡号","检索号","流水号"});
		popMenu.setOnItemClickListener(this);
		listview = (ListView) findViewById(R.id.listView_mingxi);
		listview.setOnItemClickListener(recordClickListener);
	}
	
	/**
	 * Description：页面获得焦点事件 <br>
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return from DetailActivity, always with an empty filter.
		// Any text left in the search box is not applied until the user searches again.
		List<TradeRecord> records = transApi.queryTradeRecordsBy(menuIndex, "");
		listItems = CommUtil.turnRecordsByTermNo(records);
		mAdapter = new DetailQueryAdapter(this, listItems, menuIndex);
		listview.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Description：条件搜索 <br>
	 */
	private void searchTransDetail() {
		InputMethodManager imm = (InputMethodManager) searchName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchName.getApplicationWindowToken(), 0);
		// 输入框中填写的值
		String filterStr = searchName.getText().toString();
		// An empty box gives the same query as onResume. A new adapter is built on each search,
		// carrying the current menuIndex.
		List<TradeRecord> records = transApi.queryTradeRecordsBy(menuIndex, filterStr);
		listItems = CommUtil.turnRecordsByTermNo(records);	
		mAdapter = new DetailQueryAdapter(this, listItems, menuIndex);
		listview.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Description：切换查询条件 <br>
	 */
	@Override
	public void onItemClick(int i) {
		// Set before the switch so the search triggered below already uses the new filter.
		menuIndex = i;
		
		switch (i) {
			case 0:
				pop_btn.setText("卡号");
				bian_btn.setText("卡号/交易金额");
				searchName.setText("");
				searchName.setHint("请输入卡号");
				searchName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
				// performClick goes through onClick to searchTransDetail. The box was just
				// cleared, so this runs the new filter with empty text.
				research_btn.performClick();
				break;
			case 1:
				pop_btn.setText("检索号");
				bian_btn.setText("检索号/交易金额");
				searchName.setText("");
				searchName.setHint("请输入检索参考号");
				searchName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
				research_btn.performClick();
				break;
			case 2:
				pop_btn.setText("流水号");
				bian_btn.setText("流水号/交易金额");
				searchName.setText("");
				searchName.setHint("请输入流水号");
				searchName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
				research_btn.performClick();
				break;
			// An index outside 0 to 2 still updates menuIndex, but it changes no view and runs no
			// search.
			default:
				break;
		}
	}

	/**
	 * Description：按钮点击事件 <br>
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.pop_btn:
				popMenu.showAsDropDown(v);
				break;
			case R.id.research_btn:
				searchTransDetail();
				break;
			case R.id.print_details_tv:
				// An empty result shows a toast instead of calling the printer.
				if (listItems.size() < 1){
					Toast.makeText(DetailQueryActivity.this, "无交易记录", Toast.LENGTH_SHORT).show();
				} else {
					doPrint();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Description：打印 <br>
	 */
	private void doPrint() {
		//打印中，展示进度对话框
		showProgressMsg("打印中...");
		// The whole current list, filtered or not, is sent to the printer.
		printerApi.printDetails(listItems, new PrintListener() {

			@Override
			public void onError(int error, String errMsg) {
				dismissProgressDialog();//打印失败，隐藏进度条
				displayToast("打印失败：" + errMsg);
			}

			@Override
			public void onPrintSucc() {
				dismissProgressDialog();//打印成功，隐藏进度条
				displayToast("打印报文发送成功");
			}
		});
	}
	

	/*
	 * 明细列表点击事件，进入交易详情
	 */
	private AdapterView.OnItemClickListener recordClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes listItems directly, which holds only while the adapter was built
			// from this same list.
			Object detailItem = listItems.get(position);
			
			if (detailItem instanceof TradeRecord) {
				TradeRecord tradeRecord = (TradeRecord)detailItem;
				// 创建DetailActivity的intent
				Intent intent = new Intent(DetailQueryActivity.this, DetailActivity.class);
				// DetailActivity reads this flow number to look the record up again.
				intent.putExtra(NAME_APPFLOWNO, tradeRecord.getAppFlowNo());
				startActivity(intent);
			}
		}
	};
	/**
	 * Description：返回按钮事件 <br>
	 *
	 */
	private View.OnClickListener backlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
}
