/*
 * Builds receipt output for two printer kinds: GBK-encoded ESC/POS byte streams for a Bluetooth
 * printer, and text lines plus a copy count for the terminal's own printer. Both sale-slip paths
 * share slipLines for the body and copies for the number of copies. The Bluetooth path renders one
 * stream per copy, headed by that copy's name, while the terminal path passes the count to
 * PrintContent. The settlement and detail reports reuse escPos, which frames any list of lines
 * with a printer reset and trailing feeds.
 */
package com.landicorp.icbc.mpos.core.util;

import com.icbc.mpos.api.model.TradeRecord;
import com.landicorp.icbc.mpos.core.model.MPosPrintLine;
import com.landicorp.icbc.mpos.core.model.MPosPrintLine.AlignPosition;
import com.landicorp.icbc.mpos.core.model.MPosPrintLine.FontSize;
import com.landicorp.icbc.mpos.core.model.MPosPrintTextLine;
import com.landicorp.icbc.mpos.core.model.PrintContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 打印数据组装：蓝牙打印机的ESC/POS数据与终端打印机(LD02)的打印行
 */
public class PrintUtils {

	/**
	 * Every line is encoded with this charset, so Chinese text reaches the printer as double-byte
	 * GBK.
	 */
	private static final Charset GBK = Charset.forName(MPosPrintLine.CHARSET_NAME);
	/**
	 * ESC @, which resets the printer at the start of each stream.
	 */
	private static final byte[] ESC_INIT = { 0x1B, 0x40 };
	private static final String[] COPY_NAMES = { "商户存根", "持卡人存根", "银行存根" };
	private static final String RULE = "--------------------------------";

	/** 签购单内容（不含联名） */
	private static List<String> slipLines(boolean isReprint, TradeRecord r) {
		List<String> lines = new ArrayList<String>();
		lines.add("商户名称:" + r.getMerchantName());
		lines.add("商户编号:" + r.getMerchantNo());
		lines.add("终端编号:" + r.getTerminalNo());
		lines.add("卡号:" + r.getCardNo());
		lines.add("卡类型:" + r.getCardType());
		lines.add("交易类型:" + r.getTradeType());
		lines.add("流水号:" + r.getTerminalTraceNo());
		lines.add("参考号:" + r.getSystemNo());
		lines.add("授权码:" + r.getAuthorizeCode());
		lines.add("日期时间:" + r.getTradeDate() + " " + r.getTradeTime());
		lines.add("金额:RMB " + BankUtil.recoverAmount(r.getPaidinAmount()));
		if (r.getRemarkMsg() != null && r.getRemarkMsg().length() > 0) {
			lines.add("备注:" + r.getRemarkMsg());
		}
		if (r.getSpecialPrintData() != null) {
			lines.addAll(r.getSpecialPrintData());
		}
		if (isReprint) {
			lines.add("***重打印凭证***");
		}
		lines.add(RULE);
		lines.add("持卡人签名:");
		lines.add("");
		lines.add("本人确认以上交易，同意将其记入本卡账户");
		return lines;
	}

	/**
	 * Clamps the stored receipt count to 1..3, the number of copy names: 0 gives 1 and 5 gives 3,
	 * so COPY_NAMES[i] in getPrintData stays within the array.
	 */
	private static int copies(TradeRecord r) {
		return Math.max(1, Math.min(r.getPrintReciptCount(), COPY_NAMES.length));
	}

	/** ESC/POS数据，每联一份 */
	public static List<byte[]> getPrintData(boolean isReprint, TradeRecord record) {
		List<byte[]> data = new ArrayList<byte[]>();
		for (int i = 0; i < copies(record); i++) {
			List<String> lines = new ArrayList<String>();
			lines.add("签购单");
			lines.add(COPY_NAMES[i]);
			lines.addAll(slipLines(isReprint, record));
			data.add(escPos(lines));
		}
		return data;
	}

	/** 终端打印机的打印内容，联数为记录的凭条份数 */
	public static PrintContent getLdPrintData(boolean isReprint, TradeRecord record) {
		List<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
		// Only the title is centred at double size; the body lines follow in normal left-aligned
		// text.
		lines.add(new MPosPrintTextLine(AlignPosition.MID, FontSize.ZOME2X2, (byte) 0, "签购单"));
		for (String line : slipLines(isReprint, record)) {
			lines.add(new MPosPrintTextLine(AlignPosition.LEFT, FontSize.NORMAL, (byte) 0, line));
		}
		return new PrintContent(copies(record), lines);
	}

	/** 结算汇总单，键名同查询汇总列表 */
	public static byte[] getPrintSettlementData(List<HashMap<String, Object>> settlements, String merchantName)
			throws IOException {
		// Each pair is a printed label and the map key for its amount; the count lives under the
		// same key with "count" appended, so Pay is read from Pay and Paycount.
		String[][] items = { { "消费", "Pay" }, { "快速消费", "QuickPay" }, { "撤销", "Undo" }, { "退货", "Return" },
				{ "积分消费", "CreditPay" }, { "积分退货", "CreditReturn" }, { "消费积分兑奖", "PayCreditAward" },
				{ "小费", "Tip" }, { "有奖消费兑奖", "PrizePayAward" }, { "分期付款", "Installment" },
				{ "圈存", "Transfer" } };
		List<String> lines = new ArrayList<String>();
		lines.add("结算汇总单");
		lines.add("商户名称:" + merchantName);
		for (HashMap<String, Object> map : settlements) {
			lines.add(RULE);
			lines.add("终端号:" + map.get("terminalNo"));
			for (String[] item : items) {
				Object amount = map.get(item[1]);
				// A missing amount prints just the label and the count.
				lines.add(item[0] + " " + map.get(item[1] + "count") + "笔" + (amount == null ? "" : " " + amount));
			}
		}
		return escPos(lines);
	}

	/** 交易明细单，列表中字符串为终端号，其后为该终端的交易记录 */
	public static byte[] getPrinterRecordsData(List<Object> records, String merchantName)
			throws ParseException, IOException {
		List<String> lines = new ArrayList<String>();
		lines.add("交易明细");
		lines.add("商户名称:" + merchantName);
		for (Object item : records) {
			// A String starts a new terminal section; every other item is cast to TradeRecord, so
			// any other type fails with ClassCastException.
			if (item instanceof String) {
				lines.add(RULE);
				lines.add("终端号:" + item);
			} else {
				TradeRecord r = (TradeRecord) item;
				// Date and time are joined into one yyyyMMddHHmmss value, e.g. 20261201 and 093000
				// become 2026-12-01 09:30:00.
				lines.add(r.getTradeType() + " " + BankUtil.formatTime(r.getTradeDate() + r.getTradeTime(),
						"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
				lines.add("  " + r.getCardNo() + " " + r.getSystemNo() + " " + BankUtil.recoverAmount(r.getPaidinAmount()));
			}
		}
		return escPos(lines);
	}

	private static byte[] escPos(List<String> lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ESC_INIT, 0, ESC_INIT.length);
		for (String line : lines) {
			byte[] b = (line + "\n").getBytes(GBK);
			out.write(b, 0, b.length);
		}
		out.write('\n');
		out.write('\n');
		return out.toByteArray();
	}
}
