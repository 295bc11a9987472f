/*
 * Shows the settlement summary returned by the transaction API in a list and lets the user print
 * it. The list is reloaded on each onResume, so it reflects the latest summary after returning to
 * the screen. The print action is refused when the list is empty; otherwise it shows the shared
 * progress dialog and hides it from either print callback.
 */
package com.icbc.mpos.core.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.PrintListener;
import com.icbc.mpos.core.ui.adpter.CheckAdapter;

import java.util.HashMap;
import java.util.List;

public class CheckSummaryActivity extends BaseTransActivity implements OnClickListener {
    private ListView      listview;

    private List<HashMap<String, Object>> listItems;

    private TextView      print_details_tv;

    private CheckAdapter  mAdapter;

    private OnClickListener backlistener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_summary_activity);

        initView();
    }

    private void initView() {
        TextView tv = (TextView) findViewById(R.id.titlebar_views);
        tv.setText("查询汇总");
        ImageButton ib = (ImageButton) findViewById(R.id.title_back);
        ib.setOnClickListener(backlistener);

        print_details_tv = (TextView) findViewById(R.id.print_details_tv);
        print_details_tv.setVisibility(View.VISIBLE);
        print_details_tv.setOnClickListener(this);

        listview = (ListView) findViewById(R.id.listView1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the query returns null, mAdapter keeps its previous value, which is null on the
        // first resume, and the list is shown empty.
        listItems = transApi.querySettmentInfo();
        if (null != listItems) {
            mAdapter = new CheckAdapter(this, listItems);
        }

        listview.setAdapter(mAdapter);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.print_details_tv:
            // A null or empty summary has nothing to print, so a short toast is shown instead.
            if (listItems == null || listItems.size() < 1) {
                Toast.makeText(this, "无交易记录", Toast.LENGTH_SHORT).show();
                break;
            }
            doPrint();
            break;
        default:
            break;
        }
    }

    private void doPrint() {
    	// The dialog is shown before the print call and dismissed in both callbacks, so it never
    	// stays open after a print result arrives.
    	showProgressMsg("打印中...");
    	printerApi.printCheckSum(listItems, new PrintListener() {
			@Override
			public void onPrintSucc() {
				dismissProgressDialog();
				displayToast("打印报文发送成功");
			}
			@Override
			public void onError(int reason, String errInfo) {
				dismissProgressDialog();
				displayToast("打印失败："+errInfo);
			}
		});
    }
}
