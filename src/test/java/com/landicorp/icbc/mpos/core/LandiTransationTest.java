package com.landicorp.icbc.mpos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.landicorp.icbc.mpos.core.Trades.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.RunApp;
import sim.SimTerminal;

@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
public class LandiTransationTest {
	private final LandiTransation api = LandiTransation.getInstance();
	private final SimTerminal terminal = SimTerminal.all().get(0);

	@Test
	public void consumeGoesThroughHostAndLeavesUnsignedRecord() {
		Trades.bindAndLogin(terminal);
		Result r = new Result();
		api.consume("12.50", null, r);
		Trades.await(r);
		assertEquals(r.message, 0, r.code);
		assertTrue(r.progress.toString(), r.progress.contains("请输入密码"));
		TradeRecord rec = api.queryTradeRecordByAppNo(r.out.appVoucherNo);
		assertEquals(TradeState.UNSIGN, rec.getTradeState());
		assertEquals("000000001250", rec.getPaidinAmount());
		assertEquals(8, rec.getSystemNo().length());
	}
}
