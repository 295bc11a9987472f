/*
 * Robolectric tests that run trades from the app's screens against a simulated terminal and the
 * test bank host in RunApp, through to signature upload and printed slips. Each test signs in with
 * Flows.signedIn and keeps the Host in h. It then uses trade to open a tile, fill in its fields
 * and confirm until the signature screen appears. Records are checked through LandiTransation and
 * SqliteDbHelper, the host through RunApp.host, and printed text through h.printed. Tests that
 * change shared socket settings or SimTerminal flags set them back before their final checks.
 */
package com.icbc.mpos.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;

import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.core.Config;
import com.landicorp.icbc.mpos.core.LandiTransation;
import com.landicorp.icbc.mpos.core.db.SqliteDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;

import com.landicorp.icbc.mpos.core.Trades;

import run.Host;
import run.RunApp;
import sim.SimTerminal;

/** Trades from the screens through the terminal and the bank host, to signature and slip. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = RunApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeScreensTest {
	private final LandiTransation api = LandiTransation.getInstance();

	private Host h;

	/** The record of the trade on the signature screen. */
	private TradeRecord signing() {
		assertEquals(SignActivity.class, h.top().getClass());
		// The signature screen's intent carries the app flow number that keys the stored record.
		return api.queryTradeRecordByAppNo(h.top().getIntent().getStringExtra("appFlowNo"));
	}

	/** Runs a cashier or function tile's screen up to the signature screen. */
	private TradeRecord trade(String tile, String... steps) {
		h.step("item:dragGridView=" + tile);
		for (String step : steps) {
			h.step(step);
		}
		// until waits for the signature screen; if it never appears, the assertion message names
		// the tile and the latest toast.
		h.step("tap:confirm").until(SignActivity.class);
		assertEquals(tile + " " + Flows.toast(), SignActivity.class, h.top().getClass());
		return signing();
	}

	@Test
	public void consumeIsSignedUploadedAndPrinted() {
		h = Flows.signedIn();
		TradeRecord rec = trade("消费", "type:jinger=12.50");
		// sign draws a signature, so OK uploads it instead of asking for one.
		h.step("sign").step("tap:okBtn");
		assertEquals("电子签名上送成功", Flows.toast());
		assertEquals(TradeState.SIGNED, api.queryTradeRecordByAppNo(rec.getAppFlowNo()).getTradeState());
		assertTrue(RunApp.host.isSigned(rec.getSystemNo()));
		// Lets printing finish after the upload before the slip is read, and the slip must be a
		// merchant copy.
		h.settle(1000);
		String slip = h.printed();
		assertTrue(slip, slip.contains("工银测试商户") && slip.contains("622202******3445") && slip.contains("RMB 12.50")
				&& slip.contains(rec.getSystemNo()) && slip.contains("商户存根"));
	}

	@Test
	public void signatureChecksAndCancelPrintsWithoutIt() {
		h = Flows.signedIn();
		TradeRecord rec = trade("消费", "type:jinger=3.00");
		// OK with an empty pad only asks for a signature; cancel then marks the trade CANCEL_SIGN
		// and still prints the slip.
		h.step("tap:okBtn");
		assertEquals("请签名", Flows.toast());
		h.step("tap:cancelBtn");
		assertEquals(TradeState.CANCEL_SIGN, api.queryTradeRecordByAppNo(rec.getAppFlowNo()).getTradeState());
		assertTrue(h.printed().contains("RMB 3.00"));
		assertEquals("打印数据发送成功", Flows.toast());
	}

	@Test
	public void failedUploadTurnsIntoResendAndTheExceptionScreenResends() throws Exception {
		h = Flows.signedIn();
		TradeRecord rec = trade("消费", "type:jinger=4.00");
		h.step("sign");
		int closed;
		// Opens and closes a socket on a free port, so the port number is known and nothing
		// listens on it; uploads then fail within the 2000 ms timeout.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		api.setSocketOperator(0, "127.0.0.1", closed, null, null, 2000);
		h.step("tap:okBtn");
		assertEquals("重新上送", h.text("okBtn"));
		assertNotNull(((BitmapDrawable) ((ImageView) h.view("img_sign")).getDrawable()).getBitmap());
		assertEquals(TradeState.NO_SEND, api.queryTradeRecordByAppNo(rec.getAppFlowNo()).getTradeState());
		// Points the API back at the test host before the resend from the exception screen.
		api.setSocketOperator(0, "127.0.0.1", RunApp.host.port(), null, null, Config.TIMEOUT_NETWORK);
		h.step("back").step("back").step("tab:1").step("item:dragGridView=异常确认").step("item:listView=1");
		assertEquals("上送成功", Flows.toast());
		assertEquals(TradeState.SIGNED, api.queryTradeRecordByAppNo(rec.getAppFlowNo()).getTradeState());
	}

	@Test
	public void cashierTradesReachTheSignatureScreen() {
		h = Flows.signedIn();
		String ref = null;
		// Each row is a tile followed by its steps. REF is replaced by the system number of the
		// first trade, the installment, which has no REF of its own.
		String[][] trades = { { "分期付款", "type:jinger=600", "type:perNo=6" }, { "积分消费", "type:creditNum=300" },
				{ "圈存", "type:jinger=50" }, { "隔日退货", "type:jinger=10", "type:tradeNo=REF", "type:termNo=001", "type:tradeDate=20261201" },
				{ "积分退货", "type:jinger=5", "type:tradeNo=REF", "type:termNo=001", "type:tradeDate=20261201" },
				{ "当日撤销", "type:jiansuohao=REF" } };
		for (String[] t : trades) {
			String[] steps = new String[t.length - 1];
			for (int i = 1; i < t.length; i++) {
				steps[i - 1] = t[i].replace("REF", ref == null ? "" : ref);
			}
			Trades.nextSecond();
			TradeRecord rec = trade(t[0], steps);
			// Every cashier trade must reach the signature screen unsigned.
			assertEquals(t[0], TradeState.UNSIGN, rec.getTradeState());
			if (ref == null) {
				ref = rec.getSystemNo();
			}
			h.step("back").step("back");
		}
	}

	@Test
	public void tradeScreensCheckTheirInput() {
		h = Flows.signedIn().step("item:dragGridView=隔日退货").step("type:jinger=1");
		// Field values persist, so each row fixes the previous error and exposes the next one.
		// Seven digits fail and eight move on to the terminal number; 0001 has four digits where 3
		// or 15 are allowed; 001 passes on to the missing date; and 20261399 has month 13.
		String[][] checks = { { "type:tradeNo=1234567", "请输入8位交易检索号" }, { "type:tradeNo=12345678", "请输入3位或15位原终端号" },
				{ "type:termNo=0001", "请输入3位或15位原终端号" }, { "type:termNo=001", "请输入原交易日期" },
				{ "type:tradeDate=20261399", "原交易日期不合法" } };
		for (String[] c : checks) {
			h.step(c[0]).step("tap:confirm");
			assertEquals(c[1], Flows.toast());
		}
		h.step("back").step("item:dragGridView=当日撤销").step("type:jiansuohao=123").step("tap:confirm");
		assertEquals("请输入8位交易检索号", Flows.toast());
		// Installment without a period count is refused, and the screen stays open.
		h.step("back").step("item:dragGridView=分期付款").step("type:jinger=5").step("tap:confirm");
		assertEquals("请输入分期期数", Flows.toast());
		assertEquals(InstalmentActivity.class, h.top().getClass());
	}

	@Test
	public void functionTradesRun() {
		h = Flows.signedIn();
		TradeRecord paid = trade("消费", "type:jinger=20");
		String ref = paid.getSystemNo();
		h.step("back").step("back").step("tab:1");
		// Tip and prize award refer to the first consume by its system number.
		String[][] signed = { { "小费消费", "type:jinger=2", "type:referenNo=" + ref }, { "有奖消费兑奖", "type:referenNo=" + ref, "type:winNum=7" },
				{ "小费积分兑奖", "type:creditNum=100" }, { "有奖消费兑奖取消", "type:jiansuohao=" + ref } };
		for (String[] t : signed) {
			Trades.nextSecond();
			trade(t[0], java.util.Arrays.copyOfRange(t, 1, t.length));
			h.step("back").step("back");
		}
		h.step("item:dragGridView=脱机上送");
		assertEquals("脱机上送成功", Flows.toast());
		String[][] queries = { { "查余额", "2002" }, { "查询电子现金余额", "2012" }, { "查询止付", "2001" } };
		for (String[] query : queries) {
			h.step("item:dragGridView=" + query[0]);
			// Waits until the host has approved exactly one request under the paired code, then
			// lets the screen settle.
			com.landicorp.icbc.mpos.core.Trades.until(() -> RunApp.host.approved(query[1]) == 1);
			h.settle(2000);
		}
		h.step("item:dragGridView=消费积分查询").step("tap:confirm");
		com.landicorp.icbc.mpos.core.Trades.until(() -> RunApp.host.approved("2004") == 1);
		// a points award stored without a whole number of points still lists
		paid.setAppFlowNo("P0001");
		paid.setTradeType("消费积分兑奖");
		paid.setPaidinAmount("");
		paid.setTradeState(TradeState.SIGNED);
		SqliteDbHelper.getInstance().insert(paid);
		h.step("back").step("item:dragGridView=查询明细");
		ListView list = (ListView) h.view("listView_mingxi");
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(Host.texts(list.getAdapter().getView(i, null, list)));
		}
		assertTrue(rows.toString(), rows.toString().contains("消费积分兑奖"));
	}

	@Test
	public void detailQueryFiltersShowsVoidsAndPrints() {
		h = Flows.signedIn().step("tab:1").step("item:dragGridView=查询明细");
		// With no trades yet, printing the details only shows a toast.
		h.step("tap:print_details_tv");
		assertEquals("无交易记录", Flows.toast());
		h.step("back").step("tab:0");
		trade("消费", "type:jinger=7.00");
		h.step("sign").step("tap:okBtn").step("back");
		Trades.nextSecond();
		TradeRecord eight = trade("消费", "type:jinger=8.00");
		// The 8.00 trade is left with a cancelled signature, but it still lists.
		h.step("tap:cancelBtn").step("back");
		h.step("tab:1").step("item:dragGridView=查询明细");
		ListView list = (ListView) h.view("listView_mingxi");
		// Three rows: the terminal number heads the list at index 0, followed by the two trades.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("102030405060001", list.getAdapter().getItem(0));
		h.step("tap:pop_btn").step("popup:检索号").step("type:searchName=" + eight.getSystemNo()).step("tap:research_btn");
		list = (ListView) h.view("listView_mingxi");
		// Searching by the second trade's system number leaves the header and that one trade; a
		// search with no match removes even the header.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(Host.texts(list.getAdapter().getView(1, null, list)).contains(eight.getSystemNo()));
		h.step("tap:pop_btn").step("popup:流水号").step("type:searchName=999999").step("tap:research_btn");
		assertEquals(0, ((ListView) h.view("listView_mingxi")).getAdapter().getCount());
		h.step("tap:pop_btn").step("popup:卡号").step("tap:print_details_tv");
		assertTrue(h.printed().contains("交易明细"));
		h.step("item:listView_mingxi=1");
		assertEquals(DetailActivity.class, h.top().getClass());
		h.step("tap:print");
		// Reprinting from the detail screen marks the slip as a reprint.
		assertTrue(h.printed().contains("重打印"));
		h.step("tap:chixiao");
		// Voiding from the detail screen opens signing for a same-day void, and the original
		// trade's type gains the voided suffix.
		assertEquals("当日撤销", signing().getTradeType());
		assertEquals("消费(已撤销)", api.queryTradeRecordByAppNo(eight.getAppFlowNo()).getTradeType());
	}

	@Test
	public void summaryTotalsAndPrints() {
		h = Flows.signedIn();
		trade("消费", "type:jinger=10");
		h.step("tap:cancelBtn").step("back");
		Trades.nextSecond();
		trade("消费", "type:jinger=5");
		h.step("tap:cancelBtn").step("back");
		h.step("tab:1").step("item:dragGridView=查询汇总");
		// Consumes of 10 and 5 give a count of two and a total of 15.00.
		assertEquals("2", h.text("consumeCount"));
		assertEquals("15.00元", h.text("consumeAmount"));
		h.step("tap:print_details_tv");
		assertTrue(h.printed().contains("结算汇总单"));
	}

	@Test
	public void exceptionConfirmReconfirmsATimedOutTrade() {
		h = Flows.signedIn().step("item:dragGridView=消费").step("type:jinger=9");
		// The simulated terminal drops its replies, so the trade never completes.
		SimTerminal.all().get(0).losesResults = true;
		h.step("tap:confirm");
		// the link's time-out passes
		SystemClock.sleep(121000);
		h.settle(3000);
		assertEquals(ExceptionConfirmActivity.class, h.top().getClass());
		// The stuck trade is listed as INCOMPLETE for exception confirmation.
		TradeRecord rec = api.queryUnexceptedTradeRecord().get(0);
		assertEquals(TradeState.INCOMPLETE, rec.getTradeState());
		SimTerminal.all().get(0).losesResults = false;
		// With replies restored, reconfirming completes the trade as UNSIGN and opens signing.
		h.step("item:listView=1");
		assertEquals(TradeState.UNSIGN, signing().getTradeState());
		// an unsigned trade goes to signing from the list too
		h.step("back").step("item:listView=1");
		assertEquals(rec.getAppFlowNo(), signing().getAppFlowNo());
	}

	@Test
	public void branchScriptTradesLeadToSigning() {
		// Each item in the branch tab's script menu runs a trade named after that item.
		h = Flows.signedIn().step("tab:2");
		for (String item : new String[] { "缴费", "充值" }) {
			Trades.nextSecond();
			h.step("item:listView_menu=" + item);
			assertEquals(item, signing().getTradeType());
			h.step("back");
		}
	}

	@Test
	public void quickPayStartedByIntent() {
		h = Flows.signedIn();
		// Opens the quick-pay screen directly with an intent and gives it 2000 ms to settle.
		h.top().startActivity(new Intent(RuntimeEnvironment.getApplication(), QpbocActivity.class));
		h.settle(2000);
		h.step("type:jinger=1.50").step("tap:confirm");
		assertEquals("快速消费", signing().getTradeType());
	}
}
