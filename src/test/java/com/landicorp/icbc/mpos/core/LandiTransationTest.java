/*
 * Exercises the LandiTransation singleton's public calls against the simulated terminal and host
 * that RunApp wires together, under Robolectric. Most tests first bind and log in to SimTerminal 0
 * through Trades.bindAndLogin. They then issue a call with a Trades.Result as listener and block
 * in Trades.await, or poll with Trades.until. Afterwards they check the result code and message,
 * the stored TradeRecord state and RunApp.host's side: balances, signatures and approvals. Some
 * tests change shared static or terminal state (des3Encry, losesResults, the host socket settings)
 * to provoke failures, and the printer test goes through PrinterManager and Robolectric's
 * Bluetooth shadow instead.
 */
package com.landicorp.icbc.mpos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;

import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.landicorp.icbc.mpos.core.Trades.Result;
import com.landicorp.icbc.mpos.core.model.MPosPrintLine;
import com.landicorp.icbc.mpos.core.model.MPosPrintTextLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import run.RunApp;
import sim.SimTerminal;

/** Every ITransation call through LandiTransation, as MyApplication joins it to the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
public class LandiTransationTest {
	private final LandiTransation api = LandiTransation.getInstance();
	/**
	 * Terminal 0 is the device found as ICBC-LM35-0001, whose serial number getTermSN reports as
	 * LM350001.
	 */
	private final SimTerminal terminal = SimTerminal.all().get(0);

	private Result run(java.util.function.Consumer<Result> call) {
		// A fresh Result is made for every call and passed in as the listener; Trades.await then
		// blocks until it completes, and callers read code, message, out and progress from it.
		Result r = new Result();
		call.accept(r);
		return Trades.await(r);
	}

	private Result consume(String amount) {
		// No app number is passed, so tests find the stored record through the appVoucherNo
		// returned in out.
		return run(r -> api.consume(amount, null, r));
	}

	@Test
	public void searchFindsTerminalsOnTheMainThreadAndBindStoresIt() {
		final List<String> found = new ArrayList<String>();
		final boolean[] complete = { false };
		api.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
			@Override
			public void discoverOneDevice(DeviceInfo info) {
				// Discovery callbacks must arrive on the main looper, checked for every device
				// reported.
				assertTrue(Looper.getMainLooper().isCurrentThread());
				found.add(info.getName());
			}

			@Override
			public void discoverComplete() {
				complete[0] = true;
			}
		}, 20000L, RunApp.getApp());
		// Results arrive asynchronously, so the test waits for discoverComplete rather than for a
		// device count.
		Trades.until(() -> complete[0]);
		assertTrue(found.containsAll(List.of("ICBC-LM35-0001", "ICBC-IM35-0002")));
		// Searching alone does not bind; the bound flag only turns true after bindAndLogin.
		assertFalse(AppPara.getInstance().isBinded());
		Trades.bindAndLogin(terminal);
		assertTrue(AppPara.getInstance().isBinded());
		assertTrue(api.isConnected());
		assertEquals("ICBC-LM35-0001", api.getMPosName());
	}

	@Test
	public void loginStoresMerchantTerminalVersionAndCipher() {
		// Version control code 01 gives a single-DES session, which the des3Encry check below
		// confirms.
		terminal.verCtrlCode = "01";
		Trades.bindAndLogin(terminal);
		assertEquals("工银测试商户", api.getMerchantName());
		assertEquals("102030405060001", api.getTerminalNumber());
		assertEquals("102030405060", api.getMerchantNo());
		assertEquals("100", api.getMposVersionNo());
		// the password fills the login form again but is not written to the preferences
		assertEquals("123456", api.getPassword());
		// The preferences file named after the package must hold no password, while getPassword
		// above still returns it.
		assertEquals("", RunApp.getApp().getSharedPreferences(RunApp.getApp().getPackageName(), 0).getString("password", ""));
		assertFalse(MessageProtocol.des3Encry);
		// a single-DES session still carries trades
		assertEquals(0, consume("1.00").code);
		// des3Encry is a static flag, so it is set back to true for the tests that follow.
		MessageProtocol.des3Encry = true;
	}

	@Test
	public void terminalSignInBringsTheScriptMenuAndScriptTradesRun() {
		Trades.bindAndLogin(terminal);
		// The menu text is a four-digit trans code followed by the name; terminal sign-in must
		// pass it on, giving one entry with code 6001.
		terminal.scriptMenu = "6001代缴学费";
		assertEquals(0, run(r -> api.termLogin(r)).code);
		assertEquals(1, api.getScriptMenuCount());
		assertEquals("6001", api.getScriptMenu().get(0).getTransCode());
		Result trade = run(r -> api.scriptTrade("6001", r));
		assertEquals(0, trade.code);
		TradeRecord rec = api.queryTradeRecordByAppNo(trade.out.appVoucherNo);
		assertEquals("代缴学费", rec.getTradeType());
		// The script trade's paid-in amount is whatever the simulated terminal reports as keyed
		// in.
		assertEquals(terminal.keyedAmount, rec.getPaidinAmount());
	}

	@Test
	public void consumeRecordsIncompleteThenUnsigned() {
		Trades.bindAndLogin(terminal);
		Result r = new Result();
		// Started without await so the record can be inspected while the trade is still running.
		api.consume("12.5", "T0001", r);
		Trades.until(() -> api.queryTradeRecordByAppNo("T0001") != null);
		// While the trade runs the record is INCOMPLETE; after success it becomes UNSIGN, waiting
		// for a signature.
		assertEquals(TradeState.INCOMPLETE, api.queryTradeRecordByAppNo("T0001").getTradeState());
		Trades.await(r);
		assertEquals(r.message, 0, r.code);
		assertTrue(r.progress.toString(), r.progress.containsAll(List.of("请刷卡或插卡", "请输入密码", "与主机交互中...")));
		TradeRecord rec = api.queryTradeRecordByAppNo("T0001");
		assertEquals(TradeState.UNSIGN, rec.getTradeState());
		// 12.5 is held as 1250 with two implied decimals, zero-padded to 12 digits, and the host
		// balance drops by the same 1250 from 1000000.
		assertEquals("000000001250", rec.getPaidinAmount());
		// Only the first six and last four card digits are kept in the record.
		assertEquals("622202******3445", rec.getCardNo());
		assertEquals(8, rec.getSystemNo().length());
		assertEquals(RunApp.host.balance(terminal.cardNo), 1000000 - 1250);
	}

	@Test
	public void hostDeclineRemovesTheRecord() {
		Trades.bindAndLogin(terminal);
		Result r = run(x -> api.consume("20000.00", "T0002", x));
		// Code 214 carries the host's decline text, here insufficient balance, and no record is
		// left for T0002.
		assertEquals(214, r.code);
		assertEquals("余额不足", r.message);
		assertNull(api.queryTradeRecordByAppNo("T0002"));
	}

	@Test
	public void voidAndRefundNeedAKnownReference() {
		Trades.bindAndLogin(terminal);
		// The system number of a completed consume is the reference that cancel and refund look
		// up.
		String ref = api.queryTradeRecordByAppNo(consume("30.00").out.appVoucherNo).getSystemNo();
		Result unknown = run(r -> api.cancel("99999999", r));
		assertEquals(214, unknown.code);
		assertEquals("原交易不存在", unknown.message);
		Result refund = run(r -> api.refund(ref, "001", "10.00", "20261215", r));
		assertEquals(0, refund.code);
		assertEquals("隔日退货", api.queryTradeRecordByAppNo(refund.out.appVoucherNo).getTradeType());
		// 25.00 on top of the 10.00 already refunded would pass the original 30.00, and the host
		// refuses it as over the limit.
		Result tooMuch = run(r -> api.refund(ref, "001", "25.00", "20261215", r));
		assertEquals("退货金额超限", tooMuch.message);
		Result cancel = run(r -> api.cancel(ref, r));
		assertEquals(0, cancel.code);
		// After the cancel the card is back at its starting balance of 1000000, and a second
		// cancel of the same reference is refused.
		assertEquals(1000000, RunApp.host.balance(terminal.cardNo));
		assertEquals("原交易不能撤销", run(r -> api.cancel(ref, r)).message);
	}

	@Test
	public void balanceShowsOnTheTerminal() {
		Trades.bindAndLogin(terminal);
		Result r = run(x -> api.balance(x));
		assertEquals(0, r.code);
		// The balance is reported through the progress messages rather than through the result's
		// out fields.
		assertTrue(r.progress.toString(), r.progress.contains("余额:10000.00"));
	}

	@Test
	public void eSignUploadMarksTheRecordSigned() {
		Trades.bindAndLogin(terminal);
		TradeRecord rec = api.queryTradeRecordByAppNo(consume("5.00").out.appVoucherNo);
		// The signature is sent against the completed trace number, while the record is read back
		// by app flow number and the host checks by system number.
		Result r = run(x -> api.uploadESign(rec.getSystemCompletedTraceNo(), new byte[] { 1, 2, 3 }, x));
		assertEquals(0, r.code);
		assertEquals(TradeState.SIGNED, api.queryTradeRecordByAppNo(rec.getAppFlowNo()).getTradeState());
		assertTrue(RunApp.host.isSigned(rec.getSystemNo()));
		// the host refuses a signature for an unknown trade
		Result refused = run(x -> api.uploadESign("99999999", new byte[] { 1 }, x));
		assertEquals(214, refused.code);
		assertEquals("原交易不存在", refused.message);
	}

	@Test
	public void silentTerminalKeepsTheTradeForReconfirm() {
		Trades.bindAndLogin(terminal);
		// losesResults makes the simulated terminal withhold the trade result, so the app hears
		// nothing after the host approves.
		terminal.losesResults = true;
		Result r = new Result();
		api.consume("8.00", "T0003", r);
		// the host approves, the terminal keeps the result but it never arrives
		Trades.until(() -> RunApp.host.approved("1001") == 1);
		Trades.idle(500);
		// the link's 120 s time-out passes
		SystemClock.sleep(121000);
		Trades.await(r);
		// 215 is the failure when no result comes back; the record stays INCOMPLETE and is counted
		// as the one trade awaiting reconfirmation.
		assertEquals(215, r.code);
		assertEquals(TradeState.INCOMPLETE, api.queryTradeRecordByAppNo("T0003").getTradeState());
		assertEquals(1, api.queryUnexceptedTradeCount());

		terminal.losesResults = false;
		// With results delivered again, reConfirm completes T0003 and moves it to UNSIGN; an app
		// number with no record gets the no-such-trade message.
		Result again = run(x -> api.reConfirm("T0003", x));
		assertEquals(again.message, 0, again.code);
		assertEquals(TradeState.UNSIGN, api.queryTradeRecordByAppNo("T0003").getTradeState());
		Result gone = run(x -> api.reConfirm("T9999", x));
		assertEquals("无此交易", gone.message);
	}

	@Test
	public void unreachableHostFailsWith300() throws Exception {
		Trades.bindAndLogin(terminal);
		String kept = consume("1.50").out.appVoucherNo;
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			// A port obtained from the OS and closed straight away, so connections to it are
			// refused.
			closed = s.getLocalPort();
		}
		api.setSocketOperator(0, "127.0.0.1", closed, null, null, 2000);
		// a failed trade removes its own record, not the one before it
		assertEquals(300, run(x -> api.instalment("6.00", "6", x)).code);
		assertEquals(TradeState.UNSIGN, api.queryTradeRecordByAppNo(kept).getTradeState());
		assertEquals(1, api.queryUnexceptedTradeCount());
		Result r = run(x -> api.consume("1.00", "T0004", x));
		// Connection failure gives code 300, and the record for T0004 is removed as for the
		// instalment above.
		assertEquals(300, r.code);
		assertNull(api.queryTradeRecordByAppNo("T0004"));
	}

	@Test
	public void terminalServicesAnswerLocally() {
		Trades.bindAndLogin(terminal);
		// The serial number comes back in out.termSN without a host exchange.
		assertEquals("LM350001", run(r -> api.getTermSN(new com.icbc.mpos.api.model.TransInData(true, null), r)).out.termSN);
		List<MPosPrintLine> lines = Collections.singletonList(
				new MPosPrintTextLine(MPosPrintLine.AlignPosition.LEFT, MPosPrintLine.FontSize.NORMAL, (byte) 0, "测试行"));
		assertEquals(0, run(r -> api.printData(false, 1, lines, r)).code);
		// The terminal's printed buffer is decoded as GBK to find the text line.
		assertTrue(new String(terminal.printed, Charset.forName("GBK")).contains("测试行"));
		TradeRecord rec = api.queryTradeRecordByAppNo(consume("6.00").out.appVoucherNo);
		assertEquals(0, run(r -> api.requestPrintSlip(true, rec, r)).code);
		String slip = new String(terminal.printed, Charset.forName("GBK"));
		// A reprint slip carries the merchant name, the trade's system number and the reprint
		// mark.
		assertTrue(slip, slip.contains("工银测试商户") && slip.contains(rec.getSystemNo()) && slip.contains("重打印"));
	}

	/** Opens the receipt printer at an address and waits for the outcome. */
	private static String openPrinter(String address) {
		// The outcome is filled by whichever callback runs, 'open' on success or the error code
		// otherwise, and returned once it is no longer empty.
		final StringBuilder outcome = new StringBuilder();
		PrinterManager.getInstance().connect(address, new OpenDeviceListener() {
			@Override
			public void onOpenSucc() {
				outcome.append("open");
			}

			@Override
			public void onError(int code, String message) {
				outcome.append(code);
			}
		});
		Trades.until(() -> outcome.length() > 0);
		return outcome.toString();
	}

	@Test
	public void printerCommandsClosesAndSwitchesPrinters() throws Exception {
		PrinterManager printer = PrinterManager.getInstance();
		// a command with no printer connected fails with a toast
		printer.selectCommand();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("设置指令失败！", ShadowToast.getTextOfLatestToast());
		// An address that is not a valid Bluetooth address makes connect fail with code 201.
		assertEquals("201", openPrinter("not an address"));
		// closing when no link was ever made leaves the printer usable
		printer.closeDevice();
		assertEquals("open", openPrinter("00:15:83:0C:BF:EB"));
		// The connected socket lives in a static field of PrinterManager, read by reflection to
		// compare before and after the switch.
		Field socket = PrinterManager.class.getDeclaredField("bluetoothSocket");
		socket.setAccessible(true);
		Object first = socket.get(null);
		// another printer replaces the connected one (a real adapter makes a socket for each
		// connection, Robolectric keeps one for all devices until told otherwise)
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		assertEquals("open", openPrinter("00:15:83:0C:BF:EC"));
		// A different socket object shows the second connect replaced the first rather than
		// reusing it.
		assertNotSame(first, socket.get(null));
	}

	@Test
	public void otherTradesAndUploadsGoThroughTheHost() {
		Trades.bindAndLogin(terminal);
		// Identity recognition is stored as a trade record like a consume and ends UNSIGN.
		Result id = run(r -> api.identityRecognite(r));
		assertEquals(0, id.code);
		assertEquals(TradeState.UNSIGN, api.queryTradeRecordByAppNo(id.out.appVoucherNo).getTradeState());
		assertEquals(0, run(r -> api.uploadOff(r)).code);
		assertEquals(0, run(r -> api.queryStopPay(r)).code);
		assertEquals(0, run(r -> api.updateVer(r)).code);
		// calls without a listener: the parameter updates, and uploadTC without the link test
		api.contactParaUpdate(new com.icbc.mpos.api.model.TransInData(true, null));
		Trades.until(() -> RunApp.host.approved("4024") == 1);
		Trades.idle(500);
		// The link test is turned off only around uploadTC and turned back on afterwards, since
		// the flag stays set for later calls.
		api.setNeedTestConnect(false);
		api.uploadTC(new com.icbc.mpos.api.model.TransInData(true, null));
		Trades.until(() -> RunApp.host.approved("4023") == 1);
		Trades.idle(500);
		api.setNeedTestConnect(true);
		// loginOut comes last, after every other call in this test has used the session.
		assertEquals(0, run(r -> api.loginOut(r)).code);
	}
}
