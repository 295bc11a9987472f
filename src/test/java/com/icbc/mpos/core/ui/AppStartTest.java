/*
 * Robolectric tests that launch the app from its launcher activity through Host and Flows. They
 * drive binding to a simulated terminal, teller sign-in, printer choice, the main tabs and the
 * management tab. Flows.signedIn is the usual starting point. Tests that need a different terminal
 * setting change SimTerminal.all() before calling it, so the app sees the change when it signs in.
 * A test that changes process-wide defaults puts them back itself.
 */
package com.icbc.mpos.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.icbc.mpos.core.MyApplication;
import com.icbc.mpos.core.model.ChannelItem;
import com.icbc.mpos.core.model.ChannelManage;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.LandiTransation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.Host;
import run.RunApp;
import sim.SimTerminal;

/** The start, binding, sign-in, the main tabs and management, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
public class AppStartTest {

	@Test
	public void logonRoutesByBindingAndTodaysSignIn() {
		// not bound: the terminal list over the login screen
		assertEquals(MPosListActivity.class, Flows.start().top().getClass());
		// Binds the first terminal and signs in, leaving today's sign-in date stored for the next
		// start.
		Flows.signedIn();
		// bound and signed in today: a quick teller sign-in, straight to the tabs
		Host again = Flows.start();
		assertEquals(ShouyinActivity.class, again.top().getClass());
		assertTrue(again.top().getParent() instanceof MainTabActivity);
		// signed in another day: the login screen
		AppPara.getInstance().setLoginDate("0101".equals(AppPara.getInstance().getLoginDate()) ? "0102" : "0101");
		assertEquals(LoginActivity.class, Flows.start().top().getClass());
	}

	@Test
	public void bindListsOnlyTerminalsAndBindsThePickedOne() {
		Host h = Flows.start();
		ListView list = (ListView) h.view("list");
		// There are two entries, and the text of the second row starts with the terminal name that
		// picking index 1 then binds.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(Host.texts(list.getAdapter().getView(1, null, list)).startsWith("ICBC-IM35-0002"));
		h.step("item:list=1");
		assertTrue(AppPara.getInstance().isBinded());
		assertEquals("ICBC-IM35-0002", LandiTransation.getInstance().getMPosName());
		assertEquals(LoginActivity.class, h.top().getClass());
		assertEquals("绑定成功，请登录!", Flows.toast());
	}

	@Test
	public void loginChecksLengthsThenSignsInToTheTabs() {
		// Username 01 has two characters, one short of the required three, so login stays on the
		// login screen.
		Host h = Flows.start().step("item:list=0").step("type:username=01").step("type:password=123456").step("tap:login_button");
		assertEquals("用户名:最少长度不能小于3", Flows.toast());
		assertEquals(LoginActivity.class, h.top().getClass());
		h.step("type:username=001").step("tap:login_button");
		// the update check said nothing is newer and the cashier tab asks for a printer
		assertEquals(PrinterListActivity.class, h.top().getClass());
		h.step("item:list=0");
		assertEquals(ShouyinActivity.class, h.top().getClass());
		// Four tabs, the branch tab among them, because the default simulated terminal has a
		// script menu.
		assertEquals(4, ((MainTabActivity) h.top().getParent()).getTabWidget().getTabCount());
	}

	@Test
	public void branchTabOnlyWithAScriptMenu() {
		// An empty script menu gives the terminal no script items, and one tab fewer.
		SimTerminal.all().get(0).scriptMenu = "";
		Host h = Flows.signedIn();
		assertEquals(0, LandiTransation.getInstance().getScriptMenuCount());
		assertEquals(3, ((MainTabActivity) h.top().getParent()).getTabWidget().getTabCount());
	}

	@Test
	public void everyTileOpensItsScreen() {
		Host h = Flows.signedIn();
		// Each tile label is paired with the simple class name of the screen it must open; the
		// label also serves as the failure message.
		String[][] cashier = { { "消费", "ConsumeActivity" }, { "分期付款", "InstalmentActivity" },
				{ "积分消费", "CreditConsumeActivity" }, { "圈存", "TransferActivity" }, { "隔日退货", "RefundActivity" },
				{ "当日撤销", "VoidActivity" }, { "积分退货", "CreditRefundActivity" } };
		for (String[] tile : cashier) {
			h.step("item:dragGridView=" + tile[0]);
			assertEquals(tile[0], tile[1], h.top().getClass().getSimpleName());
			h.step("back");
		}
		h.step("tab:1");
		String[][] functions = { { "查询明细", "DetailQueryActivity" }, { "查询汇总", "CheckSummaryActivity" },
				{ "异常确认", "ExceptionConfirmActivity" }, { "消费积分查询", "ConsumeCreditQueryActivity" },
				{ "小费消费", "TipActivity" }, { "有奖消费兑奖", "PrizeConsumeAwardActivity" },
				{ "小费积分兑奖", "ConsumeCreditAwardActivity" }, { "有奖消费兑奖取消", "PrizeConsumeAwardVoidActivity" } };
		for (String[] tile : functions) {
			h.step("item:dragGridView=" + tile[0]);
			assertEquals(tile[0], tile[1], h.top().getClass().getSimpleName());
			h.step("back");
		}
	}

	@Test
	public void misModeRefusesTradeTiles() {
		// Mode 1 is the silent MIS mode, in which trade tiles are refused and the cashier screen
		// stays on top.
		SimTerminal.all().get(0).appMode = "1";
		Host h = Flows.signedIn();
		h.step("item:dragGridView=消费");
		assertEquals(ShouyinActivity.class, h.top().getClass());
		assertEquals("mis模式下不允许做交易 ", Flows.toast());
	}

	@Test
	public void draggedTileOrderIsKeptWhenTheScreenStops() {
		Host h = Flows.signedIn();
		GridView grid = (GridView) h.view("dragGridView");
		((com.icbc.mpos.core.ui.adpter.DragAdapter) grid.getAdapter()).exchange(0, 1);
		// Leaving through the management tab and opening settings stops the cashier screen, which
		// saves the swapped first two tiles.
		h.step("tab:3").step("tap:layout_set");
		// The swap also reaches the process-wide defaults, so the finally block swaps them back
		// for later tests.
		try {
			java.util.List<ChannelItem> saved = ChannelManage.getManage(MyApplication.getApp().getSQLHelper()).getShouyinChannel();
			assertEquals("分期付款", saved.get(0).getName());
			assertEquals("消费", saved.get(1).getName());
		} finally {
			// the defaults are shared by the whole process
			java.util.Collections.swap(ChannelManage.defaultShouyinChannels, 0, 1);
		}
	}

	@Test
	public void managementSignsInAndOutAndShowsTheSettings() {
		Host h = Flows.signedIn().step("tab:3").step("tap:layout_qiandao");
		assertEquals("签到成功", Flows.toast());
		// with a script menu the tabs are built anew
		assertEquals(ShouyinActivity.class, h.top().getClass());
		h.step("tab:3").step("tap:layout_set");
		assertEquals("工银测试商户", h.text("merchantName_tv"));
		assertEquals("102030405060001", h.text("termNo_tv"));
		// The settings screen shows the simulated merchant, the terminal and a receipt count of
		// one.
		assertEquals("1联", h.text("printNum_tv"));
		h.step("back").step("tap:layout_printer");
		assertEquals(PrinterListActivity.class, h.top().getClass());
		h.step("item:list=" + Host.PRINTER_NAME);
		assertTrue(com.icbc.mpos.core.Config.printerApi.isConnected());
		h.step("tap:layout_qiantui");
		assertEquals(LoginActivity.class, h.top().getClass());
		// Sign-out leaves a live login screen, not one that is already closing.
		assertFalse(h.top().isFinishing());
	}
}
