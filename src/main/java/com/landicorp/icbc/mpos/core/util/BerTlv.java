package com.landicorp.icbc.mpos.core.util;

/**
 * 一个BER-TLV数据元，标签与值均为十六进制串。
 */
public class BerTlv {
	private final String tag;
	private final String value;

	public BerTlv(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	/** 值的十六进制串 */
	public String getValue() {
		return value;
	}
}
