package com.landicorp.icbc.mpos.core.update.aisino;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * TMS下载用的C风格内存、字符串工具；多字节整数为大端
 */
public class I_TmsUtils {

	private static final Map<Integer, Long> timers = new HashMap<Integer, Long>();
	private static int lastTimer;

	/** src从start起到末尾 */
	public static byte[] subBytes(byte[] src, int start) {
		return subBytes(src, start, src.length - start);
	}

	/** 恰好len字节，超出src的部分补0 */
	public static byte[] subBytes(byte[] src, int start, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, start, out, 0, Math.max(0, Math.min(len, src.length - start)));
		return out;
	}

	public static void memcpy(byte[] dst, int dOff, byte[] src, int sOff, int n) {
		System.arraycopy(src, sOff, dst, dOff, n);
	}

	public static void memcpy(byte[] dst, int dOff, String src, int sOff, int n) {
		memcpy(dst, dOff, src.getBytes(), sOff, n);
	}

	public static void memcpy(byte[] dst, byte[] src, int n) {
		System.arraycopy(src, 0, dst, 0, n);
	}

	/** 复制两者中较短的长度 */
	public static void memcpy(byte[] dst, byte[] src) {
		memcpy(dst, src, Math.min(dst.length, src.length));
	}

	/** 字符串字节，截到dst长度 */
	public static void memcpy(byte[] dst, String src) {
		memcpy(dst, src.getBytes());
	}

	public static void memcpy(byte[] dst, String src, int n) {
		byte[] b = src.getBytes();
		memcpy(dst, b, Math.min(Math.min(n, b.length), dst.length));
	}

	public static void memset(byte[] b, int value, int n) {
		memset(b, 0, value, n);
	}

	public static void memset(byte[] b, int off, int value, int n) {
		for (int i = off; i < off + n && i < b.length; i++) {
			b[i] = (byte) value;
		}
	}

	/** 前n字节相等返回0 */
	public static int memcmp(byte[] a, byte[] b, int n) {
		for (int i = 0; i < n; i++) {
			if (a[i] != b[i]) {
				return (a[i] & 0xFF) - (b[i] & 0xFF);
			}
		}
		return 0;
	}

	/** 第一个0字节的位置，无则为长度 */
	public static int strlen(byte[] s) {
		for (int i = 0; i < s.length; i++) {
			if (s[i] == 0) {
				return i;
			}
		}
		return s.length;
	}

	public static void strcpy(byte[] dst, byte[] src) {
		int n = Math.min(strlen(src), dst.length);
		System.arraycopy(src, 0, dst, 0, n);
		if (n < dst.length) {
			dst[n] = 0;
		}
	}

	public static void strcpy(byte[] dst, String src) {
		strcpy(dst, src.getBytes());
	}

	public static void strcat(byte[] dst, String src) {
		int at = strlen(dst);
		byte[] b = src.getBytes();
		int n = Math.min(b.length, dst.length - at);
		System.arraycopy(b, 0, dst, at, n);
		if (at + n < dst.length) {
			dst[at + n] = 0;
		}
	}

	/** 在第一个0字节之前查找c，找到返回从c起的部分，否则null */
	public static byte[] strchr(byte[] s, char c) {
		int end = strlen(s);
		for (int i = 0; i < end; i++) {
			if (s[i] == c) {
				return subBytes(s, i);
			}
		}
		return null;
	}

	/** 解析prefix加两位十六进制的字节串，如"/x23/x23" */
	public static void memcpyHex(byte[] dst, String text, String prefix, String sep, int n) {
		String[] parts = text.split(java.util.regex.Pattern.quote(prefix));
		int i = 0;
		for (String part : parts) {
			String hex = sep.isEmpty() ? part : part.replace(sep, "");
			if (hex.length() >= 2 && i < n) {
				dst[i++] = (byte) Integer.parseInt(hex.substring(0, 2), 16);
			}
		}
	}

	/** ini文件中[section]下key的值，无则dflt */
	public static String getValue(String iniPath, String section, String key, String dflt) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(iniPath))) {
			boolean in = false;
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[")) {
					in = line.equals("[" + section + "]");
				} else if (in && line.startsWith(key + "=")) {
					return line.substring(key.length() + 1).trim();
				}
			}
		}
		return dflt;
	}

	public static synchronized int TimerSet_Api() {
		timers.put(++lastTimer, System.currentTimeMillis());
		return lastTimer;
	}

	/** 自TimerSet_Api起已过ms毫秒返回1 */
	public static synchronized int TimerCheck_Api(int id, int ms) {
		Long start = timers.get(id);
		return start == null || System.currentTimeMillis() - start >= ms ? 1 : 0;
	}

	public static int bytesToInt(byte[] b) {
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
