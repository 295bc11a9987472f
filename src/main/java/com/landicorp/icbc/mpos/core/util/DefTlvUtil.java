/*
 * Splits a hex string of back-to-back BER-TLV items into tag and value hex pairs in input order; a
 * trailing tag with no length byte is dropped, and an overlong length is cut to the remaining
 * bytes.
 */
package com.landicorp.icbc.mpos.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV解码工具
 */
public class DefTlvUtil {

	/**
	 * 解析连续的BER-TLV十六进制串，按出现顺序返回
	 */
	public static List<BerTlv> decodingTLV(String hex) {
		List<BerTlv> list = new ArrayList<BerTlv>();
		byte[] data = ByteUtil.hex2byte(hex);
		int pos = 0;
		while (data != null && pos < data.length) {
			int tagStart = pos;
			// 低5位全1时标签延续，后续字节最高位为1时继续
			if ((data[pos++] & 0x1F) == 0x1F) {
				// The loop also takes the first byte whose high bit is clear, so 9F 02 gives the
				// two-byte tag 9F02.
				while (pos < data.length && (data[pos++] & 0x80) != 0) {
				}
			}
			String tag = ByteUtil.byte2hex(ByteUtil.subByte(data, tagStart, pos - tagStart));
			if (pos >= data.length) {
				break;
			}
			int len = data[pos++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = ByteUtil.toInt(data, pos, n);
				pos += n;
			}
			len = Math.min(len, data.length - pos);
			list.add(new BerTlv(tag, ByteUtil.byte2hex(ByteUtil.subByte(data, pos, len))));
			pos += len;
		}
		return list;
	}
}
