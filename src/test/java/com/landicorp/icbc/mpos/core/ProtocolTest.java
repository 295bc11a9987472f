/*
 * Checks the terminal message layer without a terminal. It covers MessageProtocol framing with and
 * without encryption, TagFields encoding and decoding, and the conversions built on them into
 * TradeRecord, TransOutData, TransInData, ThirdRequest and ScriptMenu, plus the ByteUtil and
 * DESedeUtil helpers the frames use. message() builds one sample message, and roundTrip() parses a
 * frame and checks that the same fields come back. Encryption mode is static state on
 * MessageProtocol, so plain() resets it after every test.
 */
package com.landicorp.icbc.mpos.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icbc.mpos.api.model.ScriptMenu;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.api.model.TransInData;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.model.ThirdRequest;
import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DESedeUtil;
import com.landicorp.icbc.mpos.core.util.DefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.Arrays;

import run.RunApp;

/** The terminal frame format and the messages built from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
public class ProtocolTest {
	/**
	 * A 16-byte key given in hex, used for both the triple-DES and the single-DES runs.
	 */
	private static final byte[] KEY = ByteUtil.hex2byte("0123456789ABCDEFFEDCBA9876543210");

	@After
	public void plain() {
		// setEncry and des3Encry are static, so without this reset a test that turns encryption on
		// would leave later frames encrypted.
		MessageProtocol.setEncry(false, null);
		MessageProtocol.des3Encry = true;
	}

	private static MessageProtocol message() {
		TagFields f = new TagFields();
		f.field000.setValue("1001");
		f.field004.setValue("000000001250");
		f.field011.setValue("1216101010");
		f.field402.setValue("teller-001");
		// The last argument is the CONTISO8583 part, which roundTrip expects back unchanged.
		return new MessageProtocol("1", f, ByteUtil.hex2byte("0008A1A2A3A4A5A6A7A8"));
	}

	private static MessageProtocol roundTrip(byte[] frame) {
		MessageProtocol back = new MessageProtocol();
		// fromByte returns false for a frame it rejects, so a failed parse stops here before the
		// field checks.
		assertTrue(back.fromByte(frame));
		assertEquals("1001", back.fields.field000.getString());
		assertEquals("000000001250", back.fields.field004.getString());
		assertEquals("teller-001", back.fields.field402.getString());
		assertEquals("0008A1A2A3A4A5A6A7A8", ByteUtil.byte2hex(back.CONTISO8583.getValue()));
		return back;
	}

	@Test
	public void frameRoundTripsPlainAndEncrypted() throws Exception {
		byte[] plain = message().toByte();
		// Byte 0 must be 2 and the second-last byte 3, and bytes 1-2 hold the length of all but
		// the 5 framing bytes: start, two length bytes, end marker and the last byte that the lrc
		// case below corrupts.
		assertEquals(2, plain[0]);
		assertEquals(3, plain[plain.length - 2]);
		assertEquals(plain.length - 5, ByteUtil.toInt(plain, 1, 2));
		roundTrip(plain);

		for (boolean des3 : new boolean[] { true, false }) {
			MessageProtocol.des3Encry = des3;
			MessageProtocol.setEncry(true, KEY);
			byte[] secret = message().toByte();
			// ISO-8859-1 maps every byte to one char, so the teller text must not appear in clear
			// anywhere in the encrypted frame.
			assertFalse(new String(secret, Charset.forName("ISO-8859-1")).contains("teller-001"));
			roundTrip(secret);
		}
	}

	@Test
	public void badFramesAreRefused() throws Exception {
		byte[] good = message().toByte();
		byte[] stx = good.clone();
		stx[0] = 5;
		byte[] lrc = good.clone();
		lrc[lrc.length - 1] ^= 1;
		byte[] path = good.clone();
		// Changing byte 5 to '7' must be refused, just like a bad start byte, a flipped last bit
		// or a 3-byte frame too short to hold a message.
		path[5] = '7';
		for (byte[] bad : Arrays.asList(stx, lrc, path, new byte[] { 2, 0, 1 })) {
			assertFalse(new MessageProtocol().fromByte(bad));
		}
	}

	@Test
	public void tagFieldsDecodeWhatTheyEncode() throws Exception {
		TagFields f = new TagFields();
		f.field000.setValue("A003");
		f.field402.setValue("001");
		f.field901.setValue("商户".getBytes("GB2312"));
		TagFields back = new TagFields();
		// toTLVByte and resolveData must be inverses for every field set, including field901,
		// which holds GB2312 bytes rather than a string.
		back.resolveData(f.toTLVByte());
		assertEquals("A003", back.field000.getString());
		assertEquals("001", back.field402.getString());
		assertEquals("商户", ByteUtil.getGB2312Str(back.field901.value));
		// A field never set decodes to null, not to an empty value.
		assertNull(back.field004.value);
		// an empty field between two separators is skipped
		back.resolveData("1001||004100".getBytes());
		assertEquals("100", back.field004.getString());
		try {
			// A 5-character command before the first separator is refused with the decode-error
			// message, while the 4-character one above passes.
			back.resolveData("10012|004100|".getBytes());
			throw new AssertionError("a 5-character command was accepted");
		} catch (Exception expected) {
			assertEquals("指令解码错误", expected.getMessage());
		}
	}

	@Test
	public void tradeRecordTakesAmountFallbackAndSpecialPrintLines() throws Exception {
		MessageProtocol msg = message();
		// With field004 cleared, both the money and paid-in amounts are taken from field005.
		msg.fields.field004.value = null;
		msg.fields.field005.setValue("000000000990");
		// two TLVs: tag 9F01 (two-byte tag) "第一行", tag C1 with a 0x81 length "L2"
		byte[] line1 = "第一行".getBytes("GB2312");
		byte[] tlv = ByteUtil.mergeByte(ByteUtil.mergeByte(new byte[] { (byte) 0x9F, 0x01, (byte) line1.length }, line1),
				new byte[] { (byte) 0xC1, (byte) 0x81, 2, 'L', '2' });
		msg.fields.field059.setValue(tlv);
		TradeRecord r = new TradeRecord(msg, TradeState.UNSIGN);
		assertEquals("000000000990", r.getMoneyAmount());
		assertEquals("000000000990", r.getPaidinAmount());
		// The values come back in TLV order, with the GB2312 line decoded to text.
		assertEquals(Arrays.asList("第一行", "L2"), r.getSpecialPrintData());
		assertEquals(TradeState.UNSIGN, r.getTradeState());
	}

	@Test
	public void changeDataReadsModeAndSignFlagFromTheirFields() throws Exception {
		MessageProtocol msg = message();
		msg.fields.field497.setValue("1");
		msg.fields.field498.setValue("2");
		msg.fields.field499.setValue("0");
		msg.fields.field901.setValue("测试商户".getBytes("GB2312"));
		msg.fields.field496.setValue("5001缴费".getBytes("GB2312"));
		// changeData maps field497 to appMode, field498 to printPageCount and field499 to
		// needSign, and splits field496 into a script menu entry of code and name.
		TransOutData out = DefUtil.changeData(msg);
		assertEquals("1", out.appMode);
		assertEquals("2", out.printPageCount);
		assertEquals("0", out.needSign);
		assertEquals("测试商户", out.merchantCHName);
		assertEquals("缴费", out.scriptMenu.getMenus().get(0).getMenuName());

		// When the message lacks those fields, changeData takes appMode and needSign from AppPara
		// instead.
		AppPara.getInstance().setAppMode("0");
		AppPara.getInstance().setNeedESign("1");
		TransOutData fallback = DefUtil.changeData(message());
		assertEquals("0", fallback.appMode);
		assertEquals("1", fallback.needSign);
	}

	@Test
	public void inputDataKeepsEachFieldAndPaddingUpTo8IsRemoved() {
		TransInData in = new TransInData(true, "F1");
		in.pubKeyParaVer = "0002";
		in.oldRefNo = "00001234";
		// pubKeyParaVer goes into field407 and oldRefNo into field037.
		TagFields f = TransInData.toTagFields(in);
		assertEquals("0002", f.field407.getString());
		assertEquals("00001234", f.field037.getString());
		// a last byte of 0x80 or more is data, not padding
		byte[] data = { 1, 2, (byte) 0x90 };
		assertArrayEquals(data, DESedeUtil.delPadding(data));
		// Here the last byte 2 is read as a padding count, so two bytes go and only {1} is left.
		assertArrayEquals(new byte[] { 1 }, DESedeUtil.delPadding(new byte[] { 1, 2, 2 }));
	}

	@Test
	public void thirdRequestBuildsOrRefuses() {
		// Parts are split on '|', a 4-character command first, then entries of a three-digit tag
		// and its value: 011 carries the flow number F0001, 004 the amount 100, 620 'keep', 061
		// the first show line.
		ThirdRequest r = ThirdRequest.build("1001|011F0001|004100|620keep|061卡号");
		assertEquals("1001", r.getAn2());
		assertEquals("F0001", r.getAppFlowNo());
		assertEquals("100", r.getAmount());
		assertEquals("keep", r.getTag_620());
		assertEquals("卡号", r.getShowData_1());
		// A part too short to hold a tag, a command too short, or null gives null rather than a
		// request.
		assertNull(ThirdRequest.build("1001|01"));
		assertNull(ThirdRequest.build("10"));
		assertNull(ThirdRequest.build(null));
	}

	@Test
	public void scriptMenuParsesOrGivesNull() {
		// Entries are comma-separated, each a four-digit code followed by the name; one malformed
		// entry or an empty string makes the whole menu null.
		ScriptMenu menu = ScriptMenu.create("5001缴费,5002充值");
		assertEquals(2, menu.getMenus().size());
		assertEquals("5002", menu.getMenus().get(1).getTransCode());
		assertEquals("充值", menu.getMenus().get(1).getMenuName());
		assertNull(ScriptMenu.create("5001缴费,50"));
		assertNull(ScriptMenu.create(""));
	}

	@Test
	public void byteRulesTheFramesRestOn() {
		// mergeByte treats a null side as empty, and byte2hex of null gives an empty string rather
		// than failing.
		assertArrayEquals(new byte[] { 1, 2 }, ByteUtil.mergeByte(null, new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1 }, ByteUtil.mergeByte(new byte[] { 1 }, null));
		assertEquals("", ByteUtil.byte2hex(null));
		// toInt reads bytes big-endian and unsigned, so FF FE gives 0xFFFE, and int2Bytes(258, 2)
		// gives 01 02 in the same order.
		assertEquals(0xFFFE, ByteUtil.toInt(new byte[] { (byte) 0xFF, (byte) 0xFE }));
		assertArrayEquals(new byte[] { 0x01, 0x02 }, ByteUtil.int2Bytes(258, 2));
		// rightJustify pads on the left up to the width, giving the 12-digit amount form used in
		// field004.
		assertEquals("000000001250", new String(ByteUtil.rightJustify("1250".getBytes(), 12, (byte) '0')));
	}
}
