/*
 * Static UI and data helpers for the payment screens: a reused Toast posted to the main thread,
 * card-number masking, date, time and amount formatting, EditText checks that toast and move
 * focus, read-only toggling, byte-array splitting on a single-byte or multi-byte separator, a
 * sleep that swallows interruption, and soft-keyboard hiding. The only shared state is the cached
 * Toast, which showToast creates once from the LandiTransation context and then reuses with new
 * text.
 */
package com.landicorp.icbc.mpos.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.landicorp.icbc.mpos.core.LandiTransation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * description : 辅助功能类
 * 各种辅助性方法
 * 
 * 
 */
public class MisposUtils {

	/**
	 * Reusing one Toast makes a new message replace the shown one instead of queueing behind it.
	 */
	private static Toast toastShow = null;

	/**
	 * 显示Toast，在前面显示的提示被覆盖掉。
	 * 
	 * @param message
	 */
	public static void showToast(final String message) {
		// Posting to the main Looper lets any thread call showToast; if the context is null when
		// the Runnable runs, the message is dropped.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (LandiTransation.getInstance().context != null) {
					if (toastShow == null) {
						// The Toast stays bound to the context present at its first creation, even
						// if LandiTransation's context changes later.
						toastShow = Toast.makeText(LandiTransation.getInstance().context, message, Toast.LENGTH_SHORT);
					} else {
						toastShow.setText(message);
					}
					toastShow.show();
				}
			}
		};

		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * 卡号长度超过10位时，加*显示，默认最大长度为10
	 * 
	 * @return
	 */
	public static String showCardNumber(String cardNumber) {
		if (cardNumber == null) {
			return "";
		}
		// Keeps the first 6 and last 4 characters and stars the rest: 6222021234567890 (16)
		// becomes 622202******7890; 10 or fewer characters come back unchanged.
		if (cardNumber.length() > 10) {
			StringBuilder builder = new StringBuilder();

			builder.append(cardNumber.substring(0, 6));

			// 中间位用*代替
			for (int i = 0; i < cardNumber.length() - 10; i++) {
				builder.append('*');
			}
			// cardNumber.length()-4至cardNumber.length()
			builder.append(cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
			return builder.toString();
		} else {
			return cardNumber;
		}
	}

	/**
	 * 统一去除所有空格
	 * 
	 * @param numberString
	 * @return
	 */
	public static String removeSpaceChar(String numberString) {
		// A null numberString throws NullPointerException.
		return numberString.replace(" ", "");
	}

	private static final int TIME_LEN = 6;
	private static final int DATE_LEN = 4;
	private static final int DATE_TIME_LEN = 10;

	/**
	 * 格式化日期时间显示(MM/dd、HH:mm:ss或MM/dd HH:mm:ss)
	 * 
	 * @param dateTime
	 * @return
	 */
	public static String formDateTime(String dateTime) {
		StringBuilder builder = new StringBuilder();
		// Only the length selects the format and the characters are not checked: 0315142530 gives
		// 03/15 14:25:30, 142530 gives 14:25:30, 0315 gives 03/15, and any other length comes back
		// unchanged.
		switch (dateTime.length()) {
		case TIME_LEN:
			builder.append(dateTime.substring(0, 2));
			builder.append(':');
			builder.append(dateTime.substring(2, 4));
			builder.append(':');
			builder.append(dateTime.substring(4, 6));
			return builder.toString();
		case DATE_LEN:
			builder.append(dateTime.substring(0, 2));
			builder.append('/');
			builder.append(dateTime.substring(2, 4));
			return builder.toString();
		case DATE_TIME_LEN:
			builder.append(dateTime.substring(0, 2));
			builder.append('/');
			builder.append(dateTime.substring(2, 4));
			builder.append(' ');
			builder.append(dateTime.substring(4, 6));
			builder.append(':');
			builder.append(dateTime.substring(6, 8));
			builder.append(':');
			builder.append(dateTime.substring(8, 10));
			return builder.toString();
		default:
			return dateTime;
		}
	}

	/**
	 * 检验输入金额是否满足最小金额
	 * 
	 * @param context
	 *            上下文对象
	 * @param editText
	 *            输入栏
	 * @param errorInfo
	 *            错误信息
	 * @param minPrice
	 *            最小金额
	 * @return
	 */
	public static boolean checkMinPrice(Activity context, EditText editText, String errorInfo, double minPrice) {

		// Non-empty input passes only when strictly above minPrice; text that is not a number
		// makes parseDouble throw NumberFormatException.
		if (editText != null && editText.length() > 0) {

			if (Double.parseDouble(editText.getText().toString()) <= minPrice) {
				// A double concatenates as "0.0", so zero gets its own message.
				if (minPrice == 0) {
					showToast("输入金额需大于0");
				} else {
					showToast("输入金额需大于" + minPrice);
				}

				editText.requestFocus();
				return false;
			} else {
				return true;
			}
		}

		else {
			// With empty input the first call only moves focus to the field, and a later call made
			// while it has focus shows errorInfo; a null editText reaches here and throws
			// NullPointerException.
			if (!editText.hasFocus()) {
				editText.requestFocus();
			} else {
				showToast(errorInfo);
			}
			return false;
		}

	}

	/**
	 * 检验输入长度是否满足最小长度
	 * 
	 * @param context
	 *            上下文对象
	 * @param editText
	 *            输入栏
	 * @param errorInfo
	 *            错误信息
	 * @param minLen
	 *            最小长度
	 * @return
	 */
	public static boolean checkMinLength(Activity context, EditText editText, String errorInfo, int minLen) {

		if (editText != null && editText.length() > 0) {

			// Length counts characters, so with minLen 6 the input 12345 is rejected.
			if (editText.length() < minLen) {

				showToast("最小输入长度不能小于" + minLen);
				editText.requestFocus();
				return false;
			} else {
				return true;
			}
		} else {
			if (!editText.hasFocus()) {
				// A field that cannot take focus is clicked instead, which runs its click listener
				// if it has one.
				if (editText.isFocusable()) {
					editText.requestFocus();
				} else {
					editText.performClick();
				}

			} else {
				showToast(errorInfo);
			}
			return false;
		}

	}

	/**
	 * 格式化输入金额显示
	 * 
	 * @param price
	 *            输入金额
	 * @return
	 */
	public static String formatPrice(double price) {
		// Two decimals with the dot removed gives cents, for example 12.5 becomes "12.50" and then
		// "1250", and ByteUtil.rightJustify then fits that to width 12 with '0' bytes;
		// DecimalFormat rounds half-even by default.
		DecimalFormat decimalFormat = new DecimalFormat("#0.00");
		return new String(ByteUtil.rightJustify(decimalFormat.format(price).replace(".", "")
				.getBytes(), 12, (byte) '0'));
	}

	/**
	 * 
	 * 转换为金额显示
	 * 
	 * @param fromData
	 *            原始金额数据
	 * @return
	 */
	public static String resolvePrice(byte[] fromData) {
		// The ByteUtil.byte2hex text is parsed as decimal cents and divided by 100, so "001250"
		// gives 12.50; any non-decimal character, such as a hex letter, makes parseDouble throw.
		String string = ByteUtil.byte2hex(fromData);
		if (string != null && string.length() > 0) {
			double doubleValue = Double.parseDouble(string) / 100;
			DecimalFormat decimalFormat = new DecimalFormat("##########0.00");
			return decimalFormat.format(doubleValue);
		} else {
			return "";
		}
	}

	/**
	 * 判断EditText是否为只读状态
	 * 
	 * @param editText
	 * @return
	 */
	public static boolean isEditTextReadOnly(EditText editText) {
		boolean isTextViewReadOnly = false;
		// Read-only means not both focusable and focusable in touch mode, matching what
		// setEditTextReadOnly sets; the flag is inverted on return, so a null editText fails
		// instanceof and is reported as read-only.
		if (editText instanceof EditText) {

			if (editText.isFocusable() && editText.isFocusableInTouchMode()) {
				isTextViewReadOnly = true;
			} else {
				isTextViewReadOnly = false;
			}
		}
		return !isTextViewReadOnly;
	}

	/**
	 * 设置EditText的只读状态
	 * 
	 * @param editText
	 * @return
	 */
	public static void setEditTextReadOnly(EditText editText, boolean isReadOnly) {
		// A null editText fails instanceof and nothing changes.
		if (editText instanceof EditText) {
			if (isReadOnly) {
				editText.setCursorVisible(false);// 设置输入框中的光标不可见
				editText.setFocusable(false);// 无焦点
				editText.setFocusableInTouchMode(false);// 触摸时也得不到焦点
			} else {
				editText.setCursorVisible(true);// 设置输入框中的光标可见
				editText.setFocusable(true);// 获取焦点
				editText.setFocusableInTouchMode(true);// 触摸时可以得到焦点
			}
		}
	}

	/**
	 * 从start位置起按分隔符拆分字节数组，忽略空段。
	 * @param start
	 * @param src
	 * @param seperator
	 * @return
	 */
	public static ArrayList<byte[]> split(int  start, byte[] src, byte seperator) {
		// Non-empty runs between separators are copied, and adjacent separators produce no empty
		// piece: start 0, src {1,0,2,2}, separator 0 give {1} and {2,2}.
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int offset = start;
		for (int i = start; i < src.length; ) {
			if (src[i] == seperator) {
				if (i > offset) {
					byte[] data = Arrays.copyOfRange(src, offset, i);
					list.add(data);
				}
				offset = i + 1;
			}
			i ++;
		}
		// The tail after the last separator is added unless src ends with a separator; an empty
		// src throws ArrayIndexOutOfBoundsException here.
		if (src[src.length - 1] != seperator) {
			byte[] data = Arrays.copyOfRange(src, offset, src.length);
			list.add(data);
		}
		return list;
	}
	
	/**
	 * Splits on each occurrence of the multi-byte mode, which must be non-empty, by searching from
	 * the front and restarting on what follows each match: src {1,9,9,2,9,9} with mode {9,9} gives
	 * {1} and {2}, and empty pieces are dropped.
	 */
	public static ArrayList<byte[]> split(byte[] src,byte[] mode){
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		byte[] data = src;
		int modeLength = mode.length;
		while(data.length >= modeLength) {
			boolean found = false;
			for (int i = 0; i < data.length - modeLength + 1; i++) {
				byte[] flag = Arrays.copyOfRange(data, i, i+ modeLength);
				if (Arrays.equals(flag, mode)) {
					if (i > 0) {
						byte[] dataTmp = Arrays.copyOfRange(data, 0, i);
						list.add(dataTmp);
					}
					data = Arrays.copyOfRange(data, i + modeLength, data.length);
					found = true;
					break;
				}
			}
			// 剩余数据中已无分隔符
			if (!found) {
				break;
			}
		}
		if (data != null && data.length >0) {
			list.add(data);
		}
		return list;
	}
	
	/**
	 * The interrupt is caught and printed, and because Thread.sleep clears the interrupt flag when
	 * it throws, callers never see it.
	 */
	public static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 隐藏软键盘
	 * 
	 * 
	 */
	public static void hideIme(Activity context)     
	{
		if (context != null)
		{
			// peekDecorView returns null before the window has a decor view, and without a decor
			// view and a window token there is no keyboard to hide.
			View v = context.getWindow().peekDecorView(); 
			if (v != null && v.getWindowToken() != null) 
			{   
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

		}
	}

}
