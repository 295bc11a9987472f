/*
 * Hosts the main menu as tabs, each showing its own activity started with FLAG_ACTIVITY_CLEAR_TOP.
 * initTabHost builds the tabs. The starting tab comes from the "count" intent extra, defaulting to
 * 0, and the window keeps the screen on. A tab-change listener keeps currentTab in step with the
 * user's choice.
 */
package com.icbc.mpos.core.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.icbc.mpos.R;
import com.landicorp.icbc.mpos.core.LandiTransation;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity{
	private TabHost tabHost;
	private TabWidget tabWidget;
	private View shouyinTab;
	private View gongnengTab;
	private View fenhangTab;
	private View guanliTab;
	
	/**
	 * A position among the tabs as added, not a tab tag.
	 */
	private int currentTab=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		initTabHost();
		
		// Used as an index, not a tag. With the script tab absent, a count of 2 selects the tab
		// tagged "3".
		currentTab = getIntent().getIntExtra("count", 0);
		
		tabWidget.focusCurrentTab(currentTab);
		tabHost.setCurrentTab(currentTab);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				currentTab = tabHost.getCurrentTab();
			}
		});
	}
	//初始化TabHost
	private void initTabHost() {
		tabHost = this.getTabHost();
		tabWidget = tabHost.getTabWidget();
		// 初始化
		tabHost.setup();
		
		shouyinTab = LayoutInflater.from(this).inflate(R.layout.frame_shouyin, null);
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(shouyinTab).setContent(new Intent(this,ShouyinActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        gongnengTab = LayoutInflater.from(this).inflate(R.layout.frame_gongneng, null);
		tabHost.addTab(tabHost.newTabSpec("1").setIndicator(gongnengTab).setContent(new Intent(this,GongnengActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
        // The tab tagged "2" exists only when the script menu count is above zero. So there are
        // three or four tabs, and the tags skip "2" when it is absent.
        if(LandiTransation.getInstance().getScriptMenuCount()>0){
			fenhangTab = LayoutInflater.from(this).inflate(R.layout.frame_fenhang, null);
			tabHost.addTab(tabHost.newTabSpec("2").setIndicator(fenhangTab).setContent(new Intent(this,FenhangActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        }
        
        guanliTab = LayoutInflater.from(this).inflate(R.layout.frame_guanli, null);
		tabHost.addTab(tabHost.newTabSpec("3").setIndicator(guanliTab).setContent(new Intent(this,GuanliActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

	}
	
}
