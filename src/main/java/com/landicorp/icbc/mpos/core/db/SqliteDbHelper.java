/*
 * Stores payment trade records and a script menu in the SQLite file Tlog3.DB, through one helper
 * instance and one static writable connection. init builds the helper, and its constructor opens
 * the database, which runs onCreate or onUpgrade. getInstance then returns that instance, but
 * first purges finished trades whenever the stored last-login date differs from today. Trade rows
 * are keyed by appFlowNo and move between TradeState values through the update methods; the query
 * methods read them back as TradeRecord objects or as per-terminal settlement totals. Each
 * statement catches SQLException and logs it, so a failure shows up only as a null, zero, empty or
 * unchanged result.
 */
package com.landicorp.icbc.mpos.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.icbc.mpos.api.model.ScriptMenu;
import com.icbc.mpos.api.model.ScriptMenu.MenuItem;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements IDbHelper on SQLiteOpenHelper with an eagerly set singleton. init(Context) must run
 * before any getInstance call, because getInstance returns mSelf and its purge uses mDb.
 */
public class SqliteDbHelper extends SQLiteOpenHelper implements IDbHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the next open run onUpgrade,
	 * which drops and recreates both tables for any stored version of 16 or above, losing their
	 * rows.
	 */
	public static final int VERSION = 18;
	public static final String TABLENAME = "TradeRecord";
	public static final String TABLENAME_SCRIPTMENU = "ScriptMenu";
	/**
	 * Shared by every instance method and by the static purge. It is assigned in the constructor
	 * and also inside onCreate and onUpgrade, because those callbacks run within
	 * getWritableDatabase before the constructor's own assignment takes effect.
	 */
	private static SQLiteDatabase mDb;
	private static SqliteDbHelper mSelf;

	/**
	 * Synchronized, so two callers can't run the date check and the purge at the same time. Any
	 * call may delete rows, so callers always see the already purged table.
	 */
	public static synchronized SqliteDbHelper getInstance() {
		deleteLastDayTradeRecord();
		return mSelf;
	}

	/**
	 * Each call builds a new helper and replaces the singleton; mDb then points at the newest
	 * connection.
	 */
	public static void init(Context context) {
		mSelf = new SqliteDbHelper(context);
	}

	private SqliteDbHelper(Context context) {
		// Opens Tlog3.DB. The legacy Tlog3 table read during an upgrade lives in this same file.
		super(context, "Tlog3" + ".DB", null, VERSION);
		Log.i("SqliteDbHelper", "Database VERSION =" + VERSION);
		// Opening here rather than lazily runs onCreate or onUpgrade immediately, inside the
		// constructor.
		mDb = this.getWritableDatabase();
	}

	/**
	 * Legacy table whose mpos_* columns getOldRecords reads when upgrading from a version below
	 * 16.
	 */
	public static final String OldTABLENAME = "Tlog3";

	/**
	 * A null element stays null, so a missing field is stored as SQL NULL.
	 */
	private static String[] toArgs(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf turns enums such as TradeState into their toString text and numbers
			// into decimal text. This matches how states are concatenated into SQL elsewhere, and
			// how TradeState.valueOf reads them back.
			args[i] = values[i] == null ? null : String.valueOf(values[i]);
		}
		return args;
	}

	// 获取老版本的数据库记录
	private List<TradeRecord> getOldRecords() {
		List<TradeRecord> records = null;
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("select *").append(" from ").append(OldTABLENAME).append(" where ").append(" mpos_status='")
					.append("未完成").append("' or mpos_status!='").append("未签名").append("' or mpos_status!='")
					.append("签名未上送").append("';");
			DebugHelper.d("getOldRecords", sqlBuf.toString());
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), null);
			// The list is created only after rawQuery succeeds, so a query failure leads straight
			// to the null result.
			records = new ArrayList<TradeRecord>();
			while (cur.moveToNext()) {
				TradeRecord item = new TradeRecord();
				// Each legacy mpos_* column is copied into the matching TradeRecord field. The
				// legacy signature is hex text and is decoded with ByteUtil.hex2byte, as
				// esignImageData is elsewhere.
				item.setAppFlowNo(cur.getString(cur.getColumnIndex("mpos_011")));
				item.setTerminalTraceNo(cur.getString(cur.getColumnIndex("mpos_902")));
				item.setMerchantName(cur.getString(cur.getColumnIndex("mpos_901")));
				item.setMerchantNo(cur.getString(cur.getColumnIndex("mpos_042")));
				item.setUmsMerchantNo(cur.getString(cur.getColumnIndex("mpos_842")));
				item.setTradeTime(cur.getString(cur.getColumnIndex("mpos_012")));
				item.setTradeDate(cur.getString(cur.getColumnIndex("mpos_013")));
				item.setTradeType(cur.getString(cur.getColumnIndex("mpos_908")));
				item.setCardNo(cur.getString(cur.getColumnIndex("mpos_911")));
				item.setPaidinAmount(cur.getString(cur.getColumnIndex("mpos_005")));
				item.setTerminalNo(cur.getString(cur.getColumnIndex("current_termNo")));
				item.setSystemNo(cur.getString(cur.getColumnIndex("mpos_037")));
				item.setUnsheildCardNo(cur.getString(cur.getColumnIndex("mpos_002")));
				item.setCardType(cur.getString(cur.getColumnIndex("mpos_907")));
				item.setCardSerialNo(cur.getString(cur.getColumnIndex("mpos_904")));
				item.setAuthorizeCode(cur.getString(cur.getColumnIndex("mpos_038")));
				item.setExpiry(cur.getString(cur.getColumnIndex("mpos_014")));
				item.setMoneyAmount(cur.getString(cur.getColumnIndex("mpos_004")));
				item.setSystemCompletedTraceNo(cur.getString(cur.getColumnIndex("mpos_837")));
				item.setPrintReciptCount(cur.getInt(cur.getColumnIndex("mpos_498")));
				// Every migrated record is marked as needing a signature, whatever its legacy
				// state.
				item.setIsNeedEsign(1);
				item.setEsignCode(cur.getString(cur.getColumnIndex("mpos_410")));
				String signData = cur.getString(cur.getColumnIndex("mpos_410_1"));
				item.setEsignImageData(ByteUtil.hex2byte(signData));
				// A trade type that contains 撤销 counts as withdrawn unless it is exactly 当日撤销. For
				// example, a type ending in (已撤销) gives true, while 当日撤销 and a null type give
				// false.
				if (item.getTradeType() != null && item.getTradeType().indexOf("撤销") != -1 && !item.getTradeType().equals("当日撤销")) {
					item.setIsWithdraw(true);
				} else {
					item.setIsWithdraw(false);
				}
				// Maps the legacy status label onto TradeState. Any label outside the five known
				// ones, null included, becomes UNKNOW.
				String status = cur.getString(cur.getColumnIndex("mpos_status"));
				if ("未完成".equals(status)) {
					item.setTradeState(TradeState.INCOMPLETE);
				} else if ("未签名".equals(status)) {
					item.setTradeState(TradeState.UNSIGN);
				} else if ("放弃签名".equals(status)) {
					item.setTradeState(TradeState.CANCEL_SIGN);
				} else if ("签名未上送".equals(status)) {
					item.setTradeState(TradeState.NO_SEND);
				} else if ("签名完成".equals(status)) {
					item.setTradeState(TradeState.SIGNED);
				} else {
					item.setTradeState(TradeState.UNKNOW);
				}

				records.add(item);
			}
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
			records = null;
		}
		return records;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugHelper.fwh("Tlog3.DB---" + "onCreate");
		// mDb must point at the callback's db, because createTable uses mDb and the constructor
		// has not stored its connection yet.
		mDb = db;
		createTable();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugHelper.fwh("Tlog3.DB---" + "onUpgrade");
		mDb = db;
		// Below 16, the legacy table is migrated row by row into the new schema. It is dropped
		// only when reading it succeeded, so a failed read leaves it in place.
		if (oldVersion < 16) {
			// 第一个版本
			createTable();
			List<TradeRecord> oldRecords = getOldRecords();
			if (oldRecords != null) {
				for (TradeRecord r : oldRecords) {
					// insert catches its own SQLException. A legacy row that fails to insert, such
					// as one with a duplicate appFlowNo, is skipped, and the old table is still
					// dropped.
					insert(r);
				}
				dropOldTable();
			}
		} else {
			// 老版本重新创建
			dropTable();
			// From version 16 up, the tables are rebuilt empty: both current tables have just been
			// dropped, so their rows are lost.
			createTable();
		}
	}

	/**
	 * The two drops are separate statements. If one fails, for example because its table is
	 * missing, the error is logged and the other still runs.
	 */
	private void dropTable() {
		deleteTradeRecordTable();
		deleteScriptMenuTable();
	}

	private void createTable() {
		createTradeRecordTable();
		createScriptMenuTable();
	}

	/**
	 * Every column is text, counts and flags included, and querySettmentInfo relies on SQLite
	 * summing amount text numerically. appFlowNo is the primary key, so a second insert with the
	 * same non-null appFlowNo fails.
	 */
	private void createTradeRecordTable() {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("CREATE TABLE ").append(TABLENAME)
					.append(" (appFlowNo text primary key, merchantName text,merchantNo  text,umsMerchantNo text,")
					.append("tradeTime text, tradeDate text,tc text, terminalNo text,")
					.append("systemNo text, cardNo text,unsheildCardNo text, terminalTraceNo text,")
					.append("cardType text, cardSerialNo text,tradeType text, authorizeCode text,")
					.append("expiry text,moneyAmount text, paidinAmount text,systemCompletedTraceNo text, printReciptCount text, ")
					.append("isNeedEsign text,esignCode text, esignImageData text,tradeState text, isWithdraw text")
					.append(",specialPrintData text,remarkMsg text,oldSystemNo text,deductAmount text").append(");");
			// On SQLException, for example when the table already exists, only a log line is
			// written and the caller carries on.
			mDb.execSQL(sqlBuf.toString());
			DebugHelper.fwh("表创建成功");
		} catch (SQLException e) {
			DebugHelper.fwh("表创建失败");
			e.printStackTrace();
		}
	}

	private void deleteTradeRecordTable() {
		try {
			// There is no IF EXISTS, so dropping a missing table raises SQLException, which is
			// caught here.
			String sql = "drop TABLE " + TABLENAME + ";";
			DebugHelper.d("deleteTradeRecordTable", sql);
			mDb.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void deleteScriptMenuTable() {
		try {
			String sql = "drop TABLE " + TABLENAME_SCRIPTMENU + ";";
			DebugHelper.d("deleteScriptMenuTable", sql);
			mDb.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void dropOldTable() {
		try {
			String sql = "drop TABLE " + OldTABLENAME + ";";
			DebugHelper.d("dropOldTable", sql);
			mDb.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<HashMap<String, Object>> querySettmentInfo() {
		// Builds one conditional-aggregation query grouped by terminalNo and turns each group into
		// a map. It returns an empty list for an empty table and null on SQLException.
		List<HashMap<String, Object>> items = null;
		try {
			// Only signed or signature-declined trades enter any total, because every category
			// condition below ends with this clause.
			String state = "(" + "tradeState='" + TradeState.SIGNED + "'" + " or " + "tradeState='"
					+ TradeState.CANCEL_SIGN + "')";

			// 消费_有账号
			String PayWhere = "(tradeType='消费' or tradeType='消  费'" + " or tradeType='消费(已撤销)' or tradeType='消  费(已撤销)') and "
					+ state;
			// 快速消费
			String QuickpayWhere = "(tradeType='快速消费' or tradeType='脱机消费'" + " or tradeType='快速消费(已撤销)' or tradeType='脱机消费(已撤销)') and "
					+ state;
			// 当日撤销
			String UndoWhere = "(tradeType like '当日撤销%') and " + state;
			// 隔日退货
			String ReturnWhere = "(tradeType='隔日退货' or tradeType='隔日退货(已撤销)') and " + state;

			// 小费
			String TipWhere = "(tradeType='小费' or tradeType='小费(已撤销)') and " + state;

			// 积分消费
			String CreditPayWhere = "(tradeType='积分消费' or tradeType='积分消费(已撤销)') and " + state;

			// 积分退货
			String CreditReturnWhere = "(tradeType='积分退货' or tradeType='积分退货(已撤销)') and " + state;

			// 消费积分兑奖
			String PayCreditAwardWhere = "(tradeType='消费积分兑奖' or tradeType='消费积分兑奖(已撤销)') and " + state;

			// 有奖消费兑奖
			String PrizePayAwardWhere = "(tradeType='有奖消费兑奖' or tradeType='有奖消费兑奖(已撤销)') and " + state;

			// 分期付款
			String InstallmentWhere = "(tradeType='分期付款' or tradeType='分期付款(已撤销)') and " + state;

			// 圈存转账
			String TransferWhere = "(tradeType like '%圈存' or tradeType like '%圈存(已撤销)') and " + state;

			// 存储结果
			items = new ArrayList<HashMap<String, Object>>();
			// 1.查询，根据不同的交易类型统计金额
			StringBuffer sqlBuf = new StringBuffer();
			// Each category uses sum(case when cond then amount end), which is NULL when no row
			// matches, so IFNULL turns it into 0. count(case ...) counts only matching rows,
			// because rows that don't match yield NULL. For example, two matching rows with
			// paidinAmount 100 and 250 give Pay 350 and Paycount 2.
			sqlBuf.append("select terminalNo,");
			// 1.1 金额
			sqlBuf.append("IFNULL(sum(case when ").append(PayWhere).append("then paidinAmount end),0) as Pay");// 消费
			sqlBuf.append(",IFNULL(sum(case when ").append(QuickpayWhere).append("then paidinAmount end),0) as QuickPay");// 快速消费
			sqlBuf.append(",IFNULL(sum(case when ").append(UndoWhere).append("then paidinAmount end),0) as Undo");// 当日撤销
			sqlBuf.append(",IFNULL(sum(case when ").append(ReturnWhere).append("then paidinAmount end),0) as Return");// 隔日退货
			sqlBuf.append(",IFNULL(sum(case when ").append(TipWhere).append("then paidinAmount end),0) as Tip");// 小费

			sqlBuf.append(",IFNULL(sum(case when ").append(CreditPayWhere).append("then paidinAmount end),0) as CreditPay");// 积分消费
			// The two credit categories also sum moneyAmount, so the loop can derive the bonus
			// part as the moneyAmount total minus the paidinAmount total.
			sqlBuf.append(",IFNULL(sum(case when ").append(CreditPayWhere).append("then moneyAmount end),0) as CreditPayTradeAmount");// 积分消费
			sqlBuf.append(",IFNULL(sum(case when ").append(CreditReturnWhere).append("then paidinAmount end),0) as CreditReturn");// 积分退货
			sqlBuf.append(",IFNULL(sum(case when ").append(CreditReturnWhere).append("then moneyAmount end),0) as CreditReturnTradeAmount");// 积分退货

			sqlBuf.append(",IFNULL(sum(case when ").append(PayCreditAwardWhere).append("then paidinAmount end),0) as PayCreditAward");// 消费积分兑奖
			sqlBuf.append(",IFNULL(sum(case when ").append(PrizePayAwardWhere).append("then paidinAmount end),0) as PrizePayAward");// 有奖消费兑奖
			sqlBuf.append(",IFNULL(sum(case when ").append(InstallmentWhere).append("then paidinAmount end),0) as Installment");// 分期付款
			sqlBuf.append(",IFNULL(sum(case when ").append(TransferWhere).append("then paidinAmount end),0) as Transfer");// 圈存转账
			// 1.2 数量
			sqlBuf.append(",count(case when ").append(PayWhere).append("then paidinAmount end) as Paycount");// 消费
			sqlBuf.append(",count(case when ").append(QuickpayWhere).append("then paidinAmount end) as QuickPaycount");// 快速消费
			sqlBuf.append(",count(case when ").append(UndoWhere).append("then paidinAmount end) as Undocount");// 当日撤销
			sqlBuf.append(",count(case when ").append(ReturnWhere).append("then paidinAmount end) as Returncount");// 隔日退货
			sqlBuf.append(",count(case when ").append(TipWhere).append("then paidinAmount end) as Tipcount");// 小费
			sqlBuf.append(",count(case when ").append(CreditPayWhere).append("then paidinAmount end) as CreditPaycount");// 积分消费
			sqlBuf.append(",count(case when ").append(CreditReturnWhere).append("then paidinAmount end) as CreditReturncount");// 积分退货
			sqlBuf.append(",count(case when ").append(PrizePayAwardWhere).append("then paidinAmount end) as PrizePayAwardcount");// 有奖消费兑奖
			sqlBuf.append(",count(case when ").append(PayCreditAwardWhere).append("then paidinAmount end) as PayCreditAwardcount");// 消费积分兑奖
			sqlBuf.append(",count(case when ").append(InstallmentWhere).append("then paidinAmount end) as Installmentcount");// 分期付款
			sqlBuf.append(",count(case when ").append(TransferWhere).append("then paidinAmount end) as Transfercount");// 圈存转账

			// The grouping covers all rows. A terminal whose trades are all in other states still
			// gets a map, with every sum and count at 0.
			sqlBuf.append(" from ").append(TABLENAME).append("  group by terminalNo");
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), null);
			while (cur.moveToNext()) {
				// 终端号
				String terminalNo = cur.getString(cur.getColumnIndex("terminalNo"));
				// 消费笔数
				int Paycount = cur.getInt(cur.getColumnIndex("Paycount"));
				// 快速消费笔数
				int QuickPaycount = cur.getInt(cur.getColumnIndex("QuickPaycount"));
				// 当日撤销笔数
				int Undocount = cur.getInt(cur.getColumnIndex("Undocount"));
				// 隔日退货笔数
				int Returncount = cur.getInt(cur.getColumnIndex("Returncount"));
				// 积分消费笔数
				int CreditPaycount = cur.getInt(cur.getColumnIndex("CreditPaycount"));
				// 积分退货笔数
				int CreditReturncount = cur.getInt(cur.getColumnIndex("CreditReturncount"));

				// 小费笔数
				int Tipcount = cur.getInt(cur.getColumnIndex("Tipcount"));
				// 有奖消费兑换笔数
				int PrizePayAwardcount = cur.getInt(cur.getColumnIndex("PrizePayAwardcount"));
				// 消费积分兑换笔数
				int PayCreditAwardcount = cur.getInt(cur.getColumnIndex("PayCreditAwardcount"));
				int Installmentcount = cur.getInt(cur.getColumnIndex("Installmentcount"));//分期付款笔数
				int Transfercount = cur.getInt(cur.getColumnIndex("Transfercount"));//圈存转账笔数

				// Sums are read as text and formatted with BankUtil.recoverAmount; the counts
				// above go into the map as Integers.
				String payStr = cur.getString(cur.getColumnIndex("Pay"));// 消费
				String QuickPayStr = cur.getString(cur.getColumnIndex("QuickPay"));// 快速消费
				String UndoStr = cur.getString(cur.getColumnIndex("Undo"));// 当日撤销
				String ReturnStr = cur.getString(cur.getColumnIndex("Return"));// 隔日退货
				String CreditReturnStr = cur.getString(cur.getColumnIndex("CreditReturn"));// 积分退货
				String CreditReturnTradeAmountStr = cur.getString(cur.getColumnIndex("CreditReturnTradeAmount"));// 积分退货
				String TipStr = cur.getString(cur.getColumnIndex("Tip"));// 小费
				String PrizePayAwardStr = cur.getString(cur.getColumnIndex("PrizePayAward"));
				String CreditPayStr = cur.getString(cur.getColumnIndex("CreditPay"));// 积分消费
				String CreditPayTradeAmountStr = cur.getString(cur.getColumnIndex("CreditPayTradeAmount"));// 积分消费中含的金额
				String PayCreditAwardStr = cur.getString(cur.getColumnIndex("PayCreditAward"));
				String InstallmentStr = cur.getString(cur.getColumnIndex("Installment"));//分期付款
				String TransferStr = cur.getString(cur.getColumnIndex("Transfer"));//圈存转账

				String Pay = BankUtil.recoverAmount(payStr);// 消费
				String QuickPay = BankUtil.recoverAmount(QuickPayStr);// 快速消费
				String Undo = BankUtil.recoverAmount(UndoStr);// 当日撤销
				String Return = BankUtil.recoverAmount(ReturnStr);// 隔日退货
				String CreditPay = BankUtil.recoverAmount(CreditPayStr);// 积分消费
				String CreditReturn = BankUtil.recoverAmount(CreditReturnStr);// 积分退货

				// 积分消费中含的金额
				String cpBonus = new String(
						(Integer.valueOf(CreditPayTradeAmountStr) - Integer.valueOf(CreditPayStr)) + "");
				// The bonus is the credit trade amount total minus the paid total, both parsed
				// with Integer.valueOf. It is then passed to ByteUtil.rightJustify with length 12
				// and fill '0' before formatting. For example, CreditPayTradeAmount 10000 and
				// CreditPay 8000 give cpBonus "2000".
				String CreditPayBonusStr = new String(ByteUtil.rightJustify(cpBonus.getBytes(), 12, (byte) ('0')));
				String CreditPayBonus = BankUtil.recoverAmount(CreditPayBonusStr);

				// 积分退货
				String crBonus = new String((Integer.valueOf(CreditReturnTradeAmountStr)
						- Integer.valueOf(CreditReturnStr)) + "");
				// Same derivation for credit returns, from CreditReturnTradeAmount minus
				// CreditReturn.
				String CreditReturnBonusStr = new String(ByteUtil.rightJustify(crBonus.getBytes(), 12, (byte) ('0')));
				String CreditReturnBonus = BankUtil.recoverAmount(CreditReturnBonusStr);
				String Tip = BankUtil.recoverAmount(TipStr);
				String PrizePayAward = BankUtil.recoverAmount(PrizePayAwardStr);
				// PayCreditAward goes into the map as an int parsed from the raw sum, unlike the
				// other amounts, which go through recoverAmount.
				int PayCreditAward = Integer.valueOf(PayCreditAwardStr);
				String Installment = BankUtil.recoverAmount(InstallmentStr);//分期付款
				String Transfer = BankUtil.recoverAmount(TransferStr);//圈存转账

				// Map keys match the SQL aliases. Amount values are Strings except PayCreditAward,
				// and count values are Integers.
				HashMap<String, Object> itemMap = new HashMap<String, Object>();
				itemMap.put("terminalNo", terminalNo);
				itemMap.put("Pay", Pay);
				itemMap.put("QuickPay", QuickPay);
				itemMap.put("Undo", Undo);
				itemMap.put("Return", Return);

				itemMap.put("Paycount", Paycount);
				itemMap.put("QuickPaycount", QuickPaycount);
				itemMap.put("Undocount", Undocount);
				itemMap.put("Returncount", Returncount);

				itemMap.put("CreditPay", CreditPay);
				itemMap.put("CreditPayBonus", CreditPayBonus);
				itemMap.put("CreditPaycount", CreditPaycount);

				itemMap.put("CreditReturn", CreditReturn);
				itemMap.put("CreditReturnBonus", CreditReturnBonus);
				itemMap.put("CreditReturncount", CreditReturncount);

				itemMap.put("Tip", Tip);
				itemMap.put("Tipcount", Tipcount);

				itemMap.put("PrizePayAward", PrizePayAward);
				itemMap.put("PrizePayAwardcount", PrizePayAwardcount);
				itemMap.put("PayCreditAward", PayCreditAward);
				itemMap.put("PayCreditAwardcount", PayCreditAwardcount);
				
				itemMap.put("Installment", Installment);
				itemMap.put("Installmentcount", Installmentcount);
				
				itemMap.put("Transfer", Transfer);
				itemMap.put("Transfercount", Transfercount);

				items.add(itemMap);
			}
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	/**
	 * The first call with no stored date only records today and deletes nothing. On a later date,
	 * the date is saved before the delete, so a failed delete is not retried that day. The delete
	 * keeps only INCOMPLETE, NO_SEND and UNSIGN rows, which are the same three states that
	 * queryUnexceptionTradeCount reports.
	 */
	private static void deleteLastDayTradeRecord() {
		// Dates are compared as yyyyMMdd strings by equality, so any change of day, forward or
		// backward, triggers the purge.
		String currentDate = BankUtil.getCurrentDate("yyyyMMdd");
		String lastLoginDate = AppPara.getInstance().getLastLoginDate();
		if (lastLoginDate == null) {
			AppPara.getInstance().setLastLoginDate(currentDate);
			return;
		}
		try {
			if (!lastLoginDate.equals(currentDate)) {
				AppPara.getInstance().setLastLoginDate(currentDate);
				StringBuffer sqlBuf = new StringBuffer();// 删除表中陈旧的数据
				// Rows with a NULL tradeState are kept as well. Their comparisons evaluate to
				// NULL, and delete removes only rows where the WHERE clause is true.
				sqlBuf.append("delete from  ").append(TABLENAME).append(" where ").append(" tradeState!='")
						.append(TradeState.INCOMPLETE).append("' and tradeState!='").append(TradeState.NO_SEND)
						.append("' and tradeState!='").append(TradeState.UNSIGN).append("';");
				DebugHelper.d("deleteLastDayTradeRecord", sqlBuf.toString());
				mDb.execSQL(sqlBuf.toString());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(String appNo) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Deletes by primary key, so at most one row goes. An unknown or null appFlowNo
			// deletes nothing, because appFlowNo=NULL never matches.
			sqlBuf.append("delete from ").append(TABLENAME).append(" where appFlowNo=?;");
			DebugHelper.fwh(sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(appNo));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int queryUnexceptionTradeCount() {
		// Stays 0 when the query throws SQLException, so a failure looks the same as having no
		// pending trades.
		int count = 0;
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("select ");
			sqlBuf.append("count(*)");
			sqlBuf.append(" from ").append(TABLENAME).append(" where ").append(" tradeState ='")
					.append(TradeState.UNSIGN).append("'").append(" or tradeState='").append(TradeState.NO_SEND)
					.append("'").append(" or tradeState='").append(TradeState.INCOMPLETE).append("'").append(";");
			DebugHelper.fwh(sqlBuf.toString());
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), null);
			// count(*) without grouping yields exactly one row, so moveToFirst followed by
			// getInt(0) reads the total.
			cur.moveToFirst();
			count = cur.getInt(0);
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;

	}

	@Override
	public List<TradeRecord> queryUnexceptionTradeRecord() {
		List<TradeRecord> items = null;
		try {
			items = new ArrayList<TradeRecord>();
			StringBuffer sqlBuf = new StringBuffer();
			// DESC binds only to tradeTime, so rows sort by tradeDate ascending and, within one
			// date, by tradeTime descending. An earlier day's trades come first, and within a day
			// the latest time comes first.
			sqlBuf.append("select ")
					.append("appFlowNo,terminalTraceNo,tradeTime,tradeDate,tradeState,tradeType,cardNo,paidinAmount,terminalNo,systemCompletedTraceNo,esignImageData")
					.append(" from ").append(TABLENAME).append(" where ").append(" tradeState ='")
					.append(TradeState.UNSIGN).append("'").append(" or tradeState='").append(TradeState.NO_SEND)
					.append("'").append(" or tradeState='").append(TradeState.INCOMPLETE).append("'")
					.append(" order by tradeDate,tradeTime DESC;");
			DebugHelper.fwh(sqlBuf.toString());
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), null);
			while (cur.moveToNext()) {
				TradeRecord item = new TradeRecord();
				item.setAppFlowNo(cur.getString(cur.getColumnIndex("appFlowNo")));
				item.setTerminalTraceNo(cur.getString(cur.getColumnIndex("terminalTraceNo")));
				item.setTradeTime(cur.getString(cur.getColumnIndex("tradeTime")));
				item.setTradeDate(cur.getString(cur.getColumnIndex("tradeDate")));

				// TradeState.valueOf needs the stored text to be a constant name. Only the three
				// pending states pass the WHERE clause, so each row carries one of them.
				item.setTradeState(TradeState.valueOf(cur.getString(cur.getColumnIndex("tradeState"))));
				item.setTradeType(cur.getString(cur.getColumnIndex("tradeType")));
				item.setCardNo(cur.getString(cur.getColumnIndex("cardNo")));
				item.setPaidinAmount(cur.getString(cur.getColumnIndex("paidinAmount")));
				item.setSystemCompletedTraceNo(cur.getString(cur.getColumnIndex("systemCompletedTraceNo")));
				item.setTerminalNo(cur.getString(cur.getColumnIndex("terminalNo")));
				// esignImageData is stored as hex text and is decoded back to bytes here.
				item.setEsignImageData(ByteUtil.hex2byte(cur.getString(cur.getColumnIndex("esignImageData"))));
				items.add(item);
			}
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	@Override
	public List<TradeRecord> queryDetailBy(int column, String pattern) {
		// Searches finished trades (SIGNED or CANCEL_SIGN) with a substring match on the chosen
		// column: 0 is cardNo, 1 is systemNo and 2 is terminalTraceNo.
		List<TradeRecord> items = null;
		try {
			items = new ArrayList<TradeRecord>();
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("select ")
					.append("appFlowNo,terminalTraceNo,tradeTime,tradeDate,systemNo,tradeType,cardNo,paidinAmount,terminalNo")
					.append(" from ").append(TABLENAME).append(" where ").append("(tradeState='")
					.append(TradeState.SIGNED).append("'").append(" or tradeState='").append(TradeState.CANCEL_SIGN)
					.append("') ");
			// 查询条件以参数绑定，避免拼接用户输入
			String[] selectionArgs = null;
			// For any other column value, no filter is added and selectionArgs stays null, so
			// every finished trade is returned. The pattern is wrapped in % on both sides; for
			// example, "1234" with column 0 matches any cardNo containing 1234. A % or _ inside
			// the pattern still acts as a LIKE wildcard.
			switch (column) {
			case 0:
				sqlBuf.append("and (cardNo like ?) ");
				selectionArgs = new String[] { "%" + pattern + "%" };
				break;
			case 1:
				sqlBuf.append("and (systemNo like ?)  ");
				selectionArgs = new String[] { "%" + pattern + "%" };
				break;
			case 2:
				sqlBuf.append("and (terminalTraceNo like ?) ");
				selectionArgs = new String[] { "%" + pattern + "%" };
				break;
			}
			// Sorting both keys descending puts the latest date first, and the latest time first
			// within that date.
			sqlBuf.append("order by tradeDate DESC,tradeTime DESC;");
			DebugHelper.fwh(sqlBuf.toString());
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), selectionArgs);
			while (cur.moveToNext()) {
				TradeRecord item = new TradeRecord();

				item.setAppFlowNo(cur.getString(cur.getColumnIndex("appFlowNo")));
				item.setTerminalTraceNo(cur.getString(cur.getColumnIndex("terminalTraceNo")));
				item.setTradeTime(cur.getString(cur.getColumnIndex("tradeTime")));
				item.setTradeDate(cur.getString(cur.getColumnIndex("tradeDate")));
				item.setSystemNo(cur.getString(cur.getColumnIndex("systemNo")));
				item.setTradeType(cur.getString(cur.getColumnIndex("tradeType")));
				item.setCardNo(cur.getString(cur.getColumnIndex("cardNo")));
				item.setPaidinAmount(cur.getString(cur.getColumnIndex("paidinAmount")));
				item.setTerminalNo(cur.getString(cur.getColumnIndex("terminalNo")));
				items.add(item);
			}
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	@Override
	public void insert(TradeRecord record) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Writes 29 columns through 29 placeholders, in the same order as the args below.
			// deductAmount is not among them, so a new row holds NULL there until
			// updateTradeRecord sets it.
			sqlBuf.append("insert into ").append(TABLENAME)
					.append("(appFlowNo, merchantName,merchantNo , umsMerchantNo ,")
					.append("tradeTime , tradeDate ,tc , terminalNo ,")
					.append("systemNo , cardNo ,unsheildCardNo , terminalTraceNo ,")
					.append("cardType , cardSerialNo ,tradeType , authorizeCode ,")
					.append("expiry ,moneyAmount , paidinAmount ,systemCompletedTraceNo , printReciptCount,isNeedEsign, ")
					.append("esignCode , esignImageData ,tradeState , isWithdraw,specialPrintData,remarkMsg,oldSystemNo ) ")
					.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
			// Signature bytes are stored as hex text via ByteUtil.byte2hex, isWithdraw as 1 or 0,
			// and tradeState through String.valueOf. Null fields are bound as SQL NULL.
			String[] args = toArgs(record.getAppFlowNo(), record.getMerchantName(), record.getMerchantNo(),
					record.getUmsMerchantNo(),

					record.getTradeTime(), record.getTradeDate(), record.getTc(), record.getTerminalNo(),

					record.getSystemNo(), record.getCardNo(), record.getUnsheildCardNo(), record.getTerminalTraceNo(),

					record.getCardType(), record.getCardSerialNo(), record.getTradeType(), record.getAuthorizeCode(),

					record.getExpiry(), record.getMoneyAmount(), record.getPaidinAmount(),
					record.getSystemCompletedTraceNo(), record.getPrintReciptCount(), record.getIsNeedEsign(),

					record.getEsignCode(), ByteUtil.byte2hex(record.getEsignImageData()), record.getTradeState(),
					record.getIsWithdraw() ? 1 : 0, record.getSpecialPrintDataStr(), record.getRemarkMsg(),
					record.getOldSystemNo());

			DebugHelper.d("insert", sqlBuf.toString());
			// A duplicate appFlowNo violates the primary key; the SQLException is caught and the
			// stored row stays as it was.
			mDb.execSQL(sqlBuf.toString(), args);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateTradeRecord(TradeRecord record) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Rewrites every column except appFlowNo and oldSystemNo on the row with that
			// appFlowNo. If no such row exists, nothing is written and nothing is inserted.
			sqlBuf.append("update ").append(TABLENAME).append(" set ").append("merchantName=?")
					.append(",merchantNo=?").append(",umsMerchantNo=?").append(",tradeTime=?")
					.append(",tradeDate=?").append(",tc=?").append(",terminalNo=?").append(",systemNo=?")
					.append(",cardNo=?").append(",unsheildCardNo=?").append(",terminalTraceNo=?")
					.append(",cardType=?").append(",cardSerialNo=?").append(",tradeType=?")
					.append(",authorizeCode=?").append(",expiry=?").append(",moneyAmount=?")
					.append(",paidinAmount=?").append(",systemCompletedTraceNo=?").append(",printReciptCount=?")
					.append(",isNeedEsign=?").append(",esignCode=?").append(",esignImageData=?")
					.append(",tradeState=?").append(",isWithdraw=?").append(",specialPrintData=?")
					.append(",remarkMsg=?").append(",deductAmount=?").append(" where ").append("appFlowNo=?;");
			// The argument order must follow the SET list exactly, with appFlowNo last for the
			// WHERE placeholder.
			String[] args = toArgs(record.getMerchantName(), record.getMerchantNo(), record.getUmsMerchantNo(),
					record.getTradeTime(), record.getTradeDate(), record.getTc(), record.getTerminalNo(),
					record.getSystemNo(), record.getCardNo(), record.getUnsheildCardNo(),
					record.getTerminalTraceNo(), record.getCardType(), record.getCardSerialNo(),
					record.getTradeType(), record.getAuthorizeCode(), record.getExpiry(), record.getMoneyAmount(),
					record.getPaidinAmount(), record.getSystemCompletedTraceNo(), record.getPrintReciptCount(),
					record.getIsNeedEsign(), record.getEsignCode(), ByteUtil.byte2hex(record.getEsignImageData()),
					record.getTradeState(), record.getIsWithdraw() ? 1 : 0, record.getSpecialPrintDataStr(),
					record.getRemarkMsg(), record.getDeductAmount(), record.getAppFlowNo());
			DebugHelper.d("updateTradeRecord", sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), args);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public TradeRecord queryByAppNo(String appFlowNo) {
		// Returns the full row for appFlowNo, or null when there is no row or the read fails.
		TradeRecord record = null;
		Cursor cur = null;
		try {
			// A null columns array selects every column. appFlowNo is the primary key, so at most
			// one row matches.
			cur = mDb.query(TABLENAME, null, "appFlowNo=?", toArgs(appFlowNo),
					null, // no need to group
					null, // no need to filter row group
					null); // use default sort order
			if (cur.getCount() < 1) {
				record = null;
				cur.close();
			} else {
				record = new TradeRecord();
				cur.moveToFirst();
				if (!cur.isAfterLast()) {
					record.setAppFlowNo(appFlowNo);

					record.setMerchantName(cur.getString(cur.getColumnIndex("merchantName")));
					record.setMerchantNo(cur.getString(cur.getColumnIndex("merchantNo")));
					record.setUmsMerchantNo(cur.getString(cur.getColumnIndex("umsMerchantNo")));

					record.setTradeTime(cur.getString(cur.getColumnIndex("tradeTime")));
					record.setTradeDate(cur.getString(cur.getColumnIndex("tradeDate")));
					record.setTc(cur.getString(cur.getColumnIndex("tc")));
					record.setTerminalNo(cur.getString(cur.getColumnIndex("terminalNo")));

					record.setSystemNo(cur.getString(cur.getColumnIndex("systemNo")));
					record.setCardNo(cur.getString(cur.getColumnIndex("cardNo")));
					record.setUnsheildCardNo(cur.getString(cur.getColumnIndex("unsheildCardNo")));
					record.setTerminalTraceNo(cur.getString(cur.getColumnIndex("terminalTraceNo")));

					record.setCardType(cur.getString(cur.getColumnIndex("cardType")));
					record.setCardSerialNo(cur.getString(cur.getColumnIndex("cardSerialNo")));
					record.setTradeType(cur.getString(cur.getColumnIndex("tradeType")));
					record.setAuthorizeCode(cur.getString(cur.getColumnIndex("authorizeCode")));

					record.setExpiry(cur.getString(cur.getColumnIndex("expiry")));
					record.setMoneyAmount(cur.getString(cur.getColumnIndex("moneyAmount")));
					record.setPaidinAmount(cur.getString(cur.getColumnIndex("paidinAmount")));
					record.setSystemCompletedTraceNo(cur.getString(cur.getColumnIndex("systemCompletedTraceNo")));

					// Counts and flags are stored as text and read back with getInt, which
					// converts numeric text. isWithdraw maps 1 to true and anything else to false.
					record.setPrintReciptCount(cur.getInt(cur.getColumnIndex("printReciptCount")));
					record.setIsNeedEsign(cur.getInt(cur.getColumnIndex("isNeedEsign")));
					record.setEsignCode(cur.getString(cur.getColumnIndex("esignCode")));
					record.setEsignImageData(ByteUtil.hex2byte(cur.getString(cur.getColumnIndex("esignImageData"))));

					record.setIsWithdraw(cur.getInt(cur.getColumnIndex("isWithdraw")) == 1);
					// An unrecognised tradeState text makes TradeState.valueOf throw
					// IllegalArgumentException, which the catch below turns into a null result.
					record.setTradeState(TradeState.valueOf(cur.getString(cur.getColumnIndex("tradeState"))));
					record.setSpecialPrintData(cur.getString(cur.getColumnIndex("specialPrintData")));
					record.setRemarkMsg(cur.getString(cur.getColumnIndex("remarkMsg")));
					record.setOldSystemNo(cur.getString(cur.getColumnIndex("oldSystemNo")));
					record.setDeductAmount(cur.getString(cur.getColumnIndex("deductAmount")));
				}
				cur.close();
			}
		} catch (SQLException | IllegalArgumentException e) {// 流水号为null时没有记录
			if (cur != null) {
				cur.close();
			}
			e.printStackTrace();
			record = null;
		}
		return record;
	}

	@Override
	public void updateTradeStateByAppFlowNo(TradeState state, String appFlowNo) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Changes only tradeState, on the single row that has this primary key.
			sqlBuf.append("update ").append(TABLENAME).append(" set  ").append("tradeState=?")
					.append(" where ").append(" appFlowNo=?;");
			DebugHelper.fwh(sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(state, appFlowNo));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateTradeStateByTraceNo(TradeState state, String traceNo) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Matches on systemCompletedTraceNo, which is not unique, so every row carrying that
			// value gets the new state.
			sqlBuf.append("update ").append(TABLENAME).append(" set  ").append("tradeState=?")
					.append(" where ").append(" systemCompletedTraceNo=?;");
			DebugHelper.fwh(sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(state, traceNo));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateWithDrawState(Boolean isCancel, String systemNo) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Applies only to finished trades, signed or declined, whose systemNo matches. The
			// suffix is concatenated in SQL onto the current tradeType.
			sqlBuf.append("update ").append(TABLENAME).append(" set ")
					.append("tradeType=tradeType||'(已撤销)',isWithdraw='")
					.append(isCancel ? 1 : 0)
					.append("' where ").append("(tradeState='").append(TradeState.CANCEL_SIGN).append("'")
					.append(" or ").append("tradeState='").append(TradeState.SIGNED).append("')")
					.append(" and ").append("systemNo=?;");
			DebugHelper.d("updateWithDrawState", sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(systemNo));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addESignData(byte[] signData, String oldReferNo) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Stores the signature as hex and moves every row whose systemCompletedTraceNo equals
			// oldReferNo to NO_SEND. That state keeps the row among the pending trades and out of
			// the daily purge.
			sqlBuf.append("update ").append(TABLENAME).append(" set").append(" tradeState='")
					.append(TradeState.NO_SEND).append("',").append("esignImageData=?")
					.append(" where ").append(" systemCompletedTraceNo=?;");
			DebugHelper.fwh(sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(ByteUtil.byte2hex(signData), oldReferNo));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void createScriptMenuTable() {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("CREATE TABLE ").append(TABLENAME_SCRIPTMENU)
					.append(" (_id integer primary key autoincrement,transCode text, menuName text);");
			mDb.execSQL(sqlBuf.toString());
			DebugHelper.fwh("ScriptMenuTable表创建成功");
		} catch (SQLException e) {
			DebugHelper.fwh("ScriptMenuTable表创建失败");
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole menu: the table is emptied first, then each item is inserted, and a null
	 * menu just empties it. The steps are separate statements, so a failed insert is logged and
	 * the rest still go in.
	 */
	public void updateScriptMenu(ScriptMenu menu) {
		clearScriptMenu();
		if (menu != null) {
			List<MenuItem> menus = menu.getMenus();
			for (MenuItem item : menus) {
				insertScriptMenu(item);
			}
		}
	}

	// 清空脚本菜单
	private void clearScriptMenu() {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Removes every row but keeps the table, so because of autoincrement the _id values
			// keep rising after a refill.
			sqlBuf.append("delete from  ").append(TABLENAME_SCRIPTMENU).append(";");
			DebugHelper.fwh(sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 更新一条脚本菜单记录
	private void updateScriptMenu(MenuItem item) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Renames every row that has the given transCode.
			sqlBuf.append("update ").append(TABLENAME_SCRIPTMENU).append(" set menuName=?")
					.append(" where transCode=?;");
			DebugHelper.fwh(sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(item.getMenuName(), item.getTransCode()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 添加一条脚本菜单记录
	private void insertScriptMenu(MenuItem item) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("insert into ").append(TABLENAME_SCRIPTMENU).append("(transCode, menuName)")
					.append(" values(?,?);");
			DebugHelper.d("insert", sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(item.getTransCode(), item.getMenuName()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 查询某脚本菜单是否存在
	private boolean exists(String transCode) {
		int count = 0;
		try {
			String sql = "select count(*) from " + TABLENAME_SCRIPTMENU + " where transCode=?;";
			DebugHelper.fwh(sql);
			Cursor cur = mDb.rawQuery(sql, toArgs(transCode));
			cur.moveToFirst();
			count = cur.getInt(0);
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// True when at least one row has that transCode; a failed query counts as absent.
		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * where is appended directly after the table name, so a non-empty value must start with a
	 * space and carry its own where keyword, e.g. " where transCode='A1'". Null or empty counts
	 * the whole table, and the result is 0 if the query fails.
	 */
	public int getScriptMenuCount(String where) {
		int count = 0;
		try {
			String whereStr = " ";
			if (!(null == where || "".equals(where))) {
				whereStr = where;
			}
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("select count(*) from ").append(TABLENAME_SCRIPTMENU).append(whereStr).append(";");
			DebugHelper.fwh(sqlBuf.toString());
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), null);
			cur.moveToFirst();
			count = cur.getInt(0);
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns items in the order the cursor yields them: an empty list for an empty table, and
	 * null on SQLException.
	 */
	public List<MenuItem> getScriptMenu() {
		List<MenuItem> menus = new ArrayList<MenuItem>();
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("select * from ").append(TABLENAME_SCRIPTMENU).append(";");
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), null);
			while (cur.moveToNext()) {
				MenuItem item = new MenuItem();
				item.setTransCode(cur.getString(cur.getColumnIndex("transCode")));
				item.setMenuName(cur.getString(cur.getColumnIndex("menuName")));
				menus.add(item);
			}
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
			menus = null;
		}
		return menus;
	}

	/**
	 * Returns the name from the first matching row the cursor gives, or an empty string when none
	 * matches or the query fails.
	 */
	public String queryMenuName(String transCode) {
		String menuName = "";
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("select menuName").append(" from ").append(TABLENAME_SCRIPTMENU).append(" where ")
					.append("transCode=?;");
			Cursor cur = mDb.rawQuery(sqlBuf.toString(), toArgs(transCode));
			if (cur.moveToNext()) {
				menuName = cur.getString(cur.getColumnIndex("menuName"));
			}
			cur.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return menuName;
	}

	@Override
	public void cancelEsign(String appFlowNo) {
		try {
			StringBuffer sqlBuf = new StringBuffer();
			// Declining a signature moves the trade to CANCEL_SIGN and clears isNeedEsign. That
			// state counts as finished, so the trade enters settlement totals and detail searches
			// and is removed by the next daily purge.
			sqlBuf.append("update ").append(TABLENAME).append(" set ").append("tradeState='")
					.append(TradeState.CANCEL_SIGN).append("', isNeedEsign='0'").append(" where ")
					.append("appFlowNo=?;");
			DebugHelper.d("cancelEsign", sqlBuf.toString());
			mDb.execSQL(sqlBuf.toString(), toArgs(appFlowNo));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
