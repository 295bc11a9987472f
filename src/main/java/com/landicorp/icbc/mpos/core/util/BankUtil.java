/*
 * Static helpers for bank transactions: date formatting and checking, a time-based trace number,
 * conversion between fen strings, yuan decimals and 12-digit zero-padded fields, card grouping and
 * masking, and a carrier code from a phone prefix. String-based amount methods cut past two
 * decimals; those going through double and DecimalFormat round. Every formatter is created per
 * call.
 */
package com.landicorp.icbc.mpos.core.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 支持银行交易Util工具类
 * @function
 *	获取当前日期
 *	时间格式转化
 *	生成流水号
 *	金额转变格式
 *	金额转换为长度为12的String
 */
public class BankUtil {

	/**
	 * *生成当前日期字符串
	 * @param formater
	 * @return 对应时间字符串
	 */
	public static String getCurrentDate(String formater) {
		Date currentTime = new Date();
		// An invalid pattern makes this constructor throw IllegalArgumentException; output uses
		// the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(formater);
		return formatter.format(currentTime);
	}

	/**
	 * 功能描述: 格式化时间
	 * @param time 时间
	 * @param from 时间格式
	 * @param to 想要的时间格式
	 * @return
	 * @throws ParseException
	 */
	public static String formatTime(String time,String from,String to) throws ParseException {
		DateFormat df = new SimpleDateFormat(from);
		// Parses with from and reformats with to, so "093015", "HHmmss", "HH:mm:ss" gives
		// "09:30:15"; text not matching from throws ParseException to the caller.
		Date dDate = df.parse(time);
		DateFormat df1 = new SimpleDateFormat(to);
		return df1.format(dDate);

	}

	/**
	 * 生成流水号
	 *
	 * @return
	 */

	public static String formatTraceNum() {
		// app流水号
		SimpleDateFormat fmt=new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal=Calendar.getInstance();
		String s=fmt.format(cal.getTime());
		// Characters 4 to 13 drop the year and keep MMddHHmmss, ten digits; two calls in the same
		// second return the same number.
		String t=s.substring(4,14);
		String t2=getCurrentDate("MMddHHmmss");
		System.out.println("app流水号="+t);
		System.out.println("app流水号="+t2);
		return  t;
	}

	/**
	 * 元金额格式化
	 *
	 * @param amount
	 * @return 如6999分 格式为69.99
	 */
	public static String resolvePrice(String amount) {
		String feed = "";
		if (amount != null && amount.length() > 0) {

				// Divides by 100 and formats with two decimals and no grouping: "6999" gives
				// "69.99", "5" gives "0.05"; non-numeric text throws NumberFormatException.
				double price = Double.parseDouble(amount) / 100;
				DecimalFormat d = new DecimalFormat("##########0.00");
				feed = d.format(price);

		}
		return feed;
	}

	/**
	 * 格式化金额
	 * 将默认分为单位的金额格式化为银行支持使用的定长金额型数据
	 * @param amount 金额
	 * @return
	 */
	public static String formatAmount(String amount) {
		String s = "";
		String tradeAmt = "000000000000";
		/* 去掉小数点，不带小数点时补两位0，小数不足两位时补0 */
		int m = amount.indexOf(".");
		if (m == -1) {
			s = amount + "00";
		} else {
			s = (amount + "00").substring(0, m + 3).replace(".", "");
		}
		// Left-pads to 12, so "1250" becomes "000000001250"; more than 12 digits makes the
		// substring end negative and throws StringIndexOutOfBoundsException.
		String consumeAmt = tradeAmt.substring(0, 12 - s.length()) + s;
		return consumeAmt;
	}

	/**
	 * 恢复格式化的金额
	 * @param formatAmount 格式化的金额，去掉两位“.00”
	 * @return formatAmount
	 */
	public static String recoverAmount(String formatAmount) {
		String consumeAmt = "";
		try {
			if (null != formatAmount && !"".equals(formatAmount)) {
				// Strips leading zeros: "000000001250" becomes "1250", then 12.5, then "12.50"; an
				// all-zero field becomes empty and maps to "0.00".
				String newStr = formatAmount.replaceFirst("^0*", "");
				if (newStr == null || "".equals(newStr)) {
					consumeAmt = "0.00";
				} else {
					double num = Double.valueOf(newStr);
					num = num / 100;
					DecimalFormat df=new DecimalFormat("0.00");
					consumeAmt=df.format(num);
				}
			} else {
				consumeAmt = "0.00";
			}
		} catch (Exception e) {
			// Any parse failure, such as non-digit text, is logged and returned as "0.00" instead
			// of thrown.
			Log.e("BankUtil.recoverAmount", e.getMessage() + ".金额参数不合法：" + formatAmount);
			consumeAmt = "0.00";
		}
		return consumeAmt;

	}

	/**
	 * 将外部输入的金额字符串转换为可以银行处理的金额，格式: 2000.00或2000.0或2000
	 * @param data ----------传入String类型的金额
	 * @return
	 */
	public static String formatTransAmount(String data) {
		String s = data;
		// "2000" gives "2000.00", "2000.5" gives "2000.50"; otherwise pad and cut to two, so
		// "2000.567" gives "2000.56" and "2000." gives "2000.00".
		int m = s.indexOf(".");
		if (m == -1) {
			s = s + ".00";
		} else {
			String amt = s.substring(m + 1);
			if (amt.length() == 1) { // 如果小数点后是一位加0
				s = s + "0";
			} else {
				s = (s + "00").substring(0, m + 3);
			}

		}

		return s;
	}

	/**
	 * 格式化金额<br>
	 * 将字符型的数据 如：2000.00或2000.0或2000，转换为定长12位， 去掉小数点的integer型。 例如：<br>
	 * 165.23 转为：<BR>
	 * 000000016523 <BR>
	 *
	 * @param data
	 * @return
	 */
	public static String formatTransAmountToFen(String data) {
		StringBuffer buf = new StringBuffer();
		String s = data;
		//判断是否包含小数点
		int m = s.indexOf(".");
		//不包含就在字符串末尾加“.00”
		if (m == -1) {
			s = s + ".00";
			// Appending ".00" and then removing the point just appends "00": "165" becomes
			// "16500".
			int value = s.indexOf(".");
			s = s.substring(0, value)+s.substring(value+1);
		} else {
			String amt = s.substring(m + 1);
			if (amt.length() == 1) { // 如果小数点后是一位加0
				s = s + "0";
			}
			//如果小数点后的位数超过两位，做截取操作（没有小数位时补0）
			s = (s + "00").substring(0, m + 3);
			//如果包含“.”，则去掉“.”
			s = s.replace(".", "");
		}
		//在字符串前补0
		for (int i = 0; i < (12 - s.length()); i++) {
			// Adds 12 minus the length zeros, so "16523" becomes "000000016523"; 12 or more digits
			// get none and come back longer than 12, where formatAmount would throw.
			buf = buf.append("0");
		}
		buf.append(s);
		//数据返回
		return buf.toString();
	}

	/**
	 * 格式化卡号<br>
	 * 在卡号每4位之间加1个空格<br>
	 * 例如：1234567890<br>
	 *		格式化为：1234 5678 90<br>
	 * @param cardNum<br>
	 * 			未格式化的卡号
	 * @return pattered<br>
	 *        格式化后的卡号<br>
	 */
	public static String patternCardNum(String cardNum) {
		String pattered = "";
		if (cardNum == null) {
			return pattered;
		}
		char[] cardCha = cardNum.toCharArray();
		for (int i = 0; i < cardCha.length; i++) {
			// A space follows every fourth character, the last included: "12345678" gives "1234
			// 5678 " with a trailing space.
			if ((i + 1) % 4 == 0) {
				pattered += cardCha[i] + " ";
			} else {
				pattered += cardCha[i];
			}
		}

		return pattered;
	}

	/**
	 * 将卡号显示为前6位加*号加后4位<br>
	 */
	public static String formatCard(String cardNo) {
		if (cardNo == null) {
			return "";
		}
		cardNo = cardNo.replace(" ", "");
		String strTemp;
		String firstStr = "";
		String endStr = "";
		int iLen = cardNo.length();
		// Only lengths over 10 are masked, keeping 6 leading and 4 trailing digits:
		// "1234567890123456" gives "123456******3456"; shorter input comes back unmasked, spaces
		// removed.
		if (iLen > 10) {
			firstStr = cardNo.substring(0, 6);

			endStr = cardNo.substring(iLen - 4);

			strTemp = getRepeatString("*", iLen - 10);
			cardNo = firstStr + strTemp + endStr;

		}
		return cardNo;
	}


	private static String getRepeatString(String s, int len) {
		String strTemp = "";
		for (int i = 0; i < len; i++) {
			strTemp += s;
		}
		return strTemp;
	}

	public static String getFormatAmount(Double d) {
		String amount = "";
		if (d == null) {
			// Otherwise DecimalFormat rounds half-even to two decimals, 12.5 giving "12.50".
			amount = "0.00";
		} else {
			DecimalFormat df = new DecimalFormat("0.00");
			amount = df.format(d);
		}
		return amount;
	}

	/***
	 * 根据手机号判断运营商类型 返回运营商的代码（01：移动，02：联通，03：电信）
	 *
	 * @param phoneNum
	 * @return
	 */
	public static String PhoneNumberType(String phoneNum) {
		// Only the first three characters decide; any prefix not listed falls through to "01", and
		// input shorter than three characters throws StringIndexOutOfBoundsException.
		String phoneStart = phoneNum.substring(0, 3);
		if ("133".equals(phoneStart) || "153".equals(phoneStart)
				|| "180".equals(phoneStart) || "189".equals(phoneStart)) {
			return "03"; // 电信
		} else if ("130".equals(phoneStart) || "131".equals(phoneStart)
				|| "132".equals(phoneStart) || "152".equals(phoneStart)
				|| "155".equals(phoneStart) || "156".equals(phoneStart)
				|| "185".equals(phoneStart) || "186".equals(phoneStart)) {
			return "02"; // 联通
		} else {
			return "01";// 移动
		}
	}

	/**
	 * 判斷日期字符串是否符合特定的格式
	 * @param strDate  日期字符串
	 * @param format   日期字符串格式，需要使用java.text.SimpleDateFormat匹配
	 *                 例如:   yy/MM/dd    或者    yy-MM-dd   或者   yyyyMMdd
	 * @return  如果日期字符串符合特定的格式，返回前为true;否则返回false
	 */
	public static boolean checkDateString(String strDate, String format) {
		if(strDate==null || format==null) return false;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date;
		try {
			date = sdf.parse(strDate);
		} catch (ParseException e) {
			// A parse failure prints the stack trace and reports false.
			e.printStackTrace();
			return false;
		}
		// Reformatting and comparing rejects strings the lenient parser accepts but rewrites, such
		// as month 13 under "yyyyMMdd", which rolls into the next year, or extra text after a
		// valid date.
		String tempFormat = formatDate(format, date);
		if(strDate.equals(tempFormat)) return true;
		else return false;
	}
	/**
	 * 按照特定的格式得到日期字符串
	 * @param format   日期字符串格式，需要使用java.text.SimpleDateFormat匹配
	 *                 例如:   yy/MM/dd    或者    yy-MM-dd   或者   yyyyMMdd
	 * @param date  Date日期对象
	 * @return      按照特定格式生成的日期字符串
	 */
	public static String formatDate(String format, Date date){
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}
}
