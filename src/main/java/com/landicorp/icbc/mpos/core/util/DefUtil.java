/*
 * Helpers for the transaction flow: a flow number from the current date, a 32-character uppercase
 * id from a random UUID, left padding and space strings, an 8-byte XOR fold of a hex id, Chinese
 * labels for TradeState values, and the copy of a MessageProtocol into a TransOutData. changeData
 * reads most fields with getString, falls back to AppPara singleton settings for three fields when
 * the received text is empty, and decodes some raw fields as GB2312 only when their byte arrays
 * are non-null. All methods are static and share no state.
 */
package com.landicorp.icbc.mpos.core.util;

import com.icbc.mpos.api.model.ScriptMenu;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.MessageProtocol;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 手机支付商户辅助工具类
 * 
 * 
 */
public class DefUtil {

	/**
	 * 获取交易流水号
	 * 
	 * @return 交易流水号
	 */
	public static String getAppFlowNo() {
		// The MMddHHmmss pattern has second precision and no year, so two calls within the same
		// second give the same number.
		return BankUtil.getCurrentDate("MMddHHmmss");
	}
	
	/**
	 * 获取UUID
	 * 
	 * @return UUID
	 */
	public static String getUUID(){
		UUID uuid = UUID.randomUUID();
		String strId = uuid.toString();
		if(strId == null||"".equals(strId)){
			return "";
		}
		// Removing the four hyphens from the 36-character canonical UUID form leaves 32 hex
		// digits, which are then uppercased.
		strId = strId.replaceAll("-", "").toUpperCase();
		// The two length checks force exactly 32 characters: longer values are cut, and shorter
		// ones are left-padded with '0' through fillStr.
		if(strId.length()>32){
			strId = strId.substring(0,32);
		}
		if(strId.length()<32){
			strId = fillStr(strId,'0', 32);
		}
System.out.println(" UUID:"+strId);
		return strId;
	}
	/**
	 * Left-pads instr with fillChar up to len characters, for example fillStr("7A", '0', 4) gives
	 * "007A"; input already len or longer comes back unchanged and is never truncated, and a null
	 * instr throws NullPointerException.
	 */
	public static String fillStr(String instr,char fillChar,int len){
		String outstr="";
		if(len > instr.length()){
			int tmplen = len - instr.length();
			String tmpstr="";
			for(int i=0;i<tmplen;i++){
				tmpstr +=fillChar;
			}
			outstr = tmpstr + instr;
		}else{
			outstr= instr;
		}
		return outstr;
	}

	/**
	 * 产生空格字符串
	 * 
	 * @param length
	 * @return
	 */
	public static String getSpaceString(int length) {
		// A zero or negative length skips the loop and yields an empty string.
		StringBuffer spaceBuff = new StringBuffer();
		for (int j = 0; j < length; j++) {
			spaceBuff.append(" ");
		}
		return spaceBuff.toString();
	}
	// 将UUID的前8字节与后8字节异或
	public static byte[] getUUIDXOR(String inUUID){
		// The array from ByteUtil.hex2byte must hold at least 16 bytes, or reading indata[i+8]
		// throws ArrayIndexOutOfBoundsException; byte i of the result is byte i XOR byte i+8, for
		// example 0x12 and 0x34 give 0x26.
		byte[] indata = ByteUtil.hex2byte(inUUID);
		byte[] outdata = new byte[8];
		for(int i=0;i<8;i++){
			outdata[i] = (byte)(indata[i] ^ indata[i+8]);
			
		}
		return outdata;
	}
	/**
	 * SIGNED maps to the completed label, any value without a case gets the unknown-state label,
	 * and a null state throws NullPointerException at the switch.
	 */
	public static String getStateName(TradeState state) {
		switch (state) {
		case INCOMPLETE:
			return "未完成";
			
		case UNSIGN:
			return "未签名";
			
		case CANCEL_SIGN:
			return "放弃签名";
			
		case NO_SEND:
			return "未上送";
			
		case SIGNED:
			return "已完成";

		default:
			return "未知状态";
		}
		
		
	}

	/**
	 * 将MessageProtocol数据转成TransOutData
	 * 
	 * @param data
	 * @return
	 */
	public static TransOutData changeData(MessageProtocol data) {
		// A null data skips all copying, so the caller always gets a TransOutData object, never
		// null.
		TransOutData transData = new TransOutData();
		if (data != null) {
			// Plain fields are copied as the text that getString returns, without any checks.
			transData.transCode = data.fields.field000.getString();// 交易代码
			transData.cardNo = data.fields.field002.getString();// 帐号(交易卡)
			transData.amount = data.fields.field004.getString();// 金额
			transData.trueAmount = data.fields.field005.getString();// 实际消费金额
			transData.appVoucherNo = data.fields.field011.getString();// 应用传票号
			transData.transTime = data.fields.field012.getString();// 交易时间
			transData.transDate = data.fields.field013.getString();// 交易日期
			transData.validDate = data.fields.field014.getString();// 有效期
			transData.voucherNo = data.fields.field037.getString();// 中心传票号
			transData.authNo = data.fields.field038.getString();// 授权号
			transData.resCode = data.fields.field039.getString();// 应用响应码
			transData.terminalNo = data.fields.field041.getString();// 终端代码
			transData.merchantNO = data.fields.field042.getString();// 商户代码
			transData.TC = data.fields.field055.getString();// TC，包含55域
			transData.mPosVersion = data.fields.field404.getString();// PC_mPos交易框架版本
			transData.contactICParaVer = data.fields.field405.getString();// 接触_IC卡参数版本
			transData.nonTouchICParaVer = data.fields.field406.getString();// 非接触_IC卡参数版本
			transData.pubKeyParaVer = data.fields.field407.getString();// 公钥参数版本
			transData.signSpecialCode = data.fields.field410.getString();// 签名专用字段
			transData.verCtrCode = data.fields.field414.getString();// 基本版本控制码
			// 如果域为空取参数值
			AppPara appPara = AppPara.getInstance();
			// Fields 499, 498 and 497 take the AppPara setting only when the received string is
			// empty; any non-empty received value wins.
			if ("".equals(data.fields.field499.getString())) {
				transData.needSign = appPara.getNeedESign();// 是否要电子签名
			} else {
				transData.needSign = data.fields.field499.getString();
			}

			if ("".equals(data.fields.field498.getString())) {
				// The int print count is turned into text by concatenation, so 2 becomes "2".
				transData.printPageCount = appPara.getPrintPageCount() + "";// 打印份数
			} else {
				transData.printPageCount = data.fields.field498.getString();
			}
			if ("".equals(data.fields.field497.getString())) {
				transData.appMode = appPara.getAppMode();// 应用模式
			} else {
				transData.appMode = data.fields.field497.getString();
			}
			transData.eleAmount = data.fields.field702.getString();
			transData.indexRefNO = data.fields.field837.getString();// 索引参考号
			transData.yl_MerchantNO = data.fields.field842.getString();// 运营商商户号
			transData.merchantENName = data.fields.field900.getString();// 商户英文名
			// Chinese text fields are decoded from their raw bytes as GB2312 rather than through
			// getString; when value is null the target field keeps its default.
			if (data.fields.field901.value != null) {
				transData.merchantCHName = new String(
						data.fields.field901.value, Charset.forName("GB2312"));// 商户中文名
			}
			transData.terminalVoucherNo = data.fields.field902.getString();// 终端凭证号
			transData.terminalBatchNo = data.fields.field903.getString();// 终端批次号
			transData.ICCardSn = data.fields.field904.getString(); // IC卡序列号
			transData.outsideCardVoucherNo = data.fields.field905.getString();// 外卡收单凭证号
			if (data.fields.field906.value != null) {
				transData.remark = new String(data.fields.field906.value,
						Charset.forName("GB2312"));// 商户自定义备注
			}
			transData.cardType = data.fields.field907.getString();// 卡标识
			if (data.fields.field908.value != null) {
				transData.transName = new String(data.fields.field908.value,
						Charset.forName("GB2312"));// 交易中文类型名称
			}
			transData.initVouchNoFlag = data.fields.field910.getString();// 冲正重复写标记(手机专用)
			transData.maskedCardNo = data.fields.field911.getString();// 屏蔽卡号(显示)
			transData.engTransName = data.fields.field912.getString();// 交易英文名称
			transData.termSN = data.fields.fieldLD1.getString();// 终端序列号
			if (data.fields.field999.value != null) {
				transData.transResultDes = new String(
						data.fields.field999.value, Charset.forName("GB2312"));// 交易描述
			}
			// The script menu is parsed by ScriptMenu.create from the GB2312 text of field 496 and
			// is left unset when no raw bytes arrived.
			if (data.fields.field496.value != null) {
				transData.scriptMenu = ScriptMenu.create(
						new String(data.fields.field496.value, Charset.forName("GB2312")));// 脚本菜单
			}
		}
		return transData;
	}
}
