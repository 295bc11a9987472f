/*
 * Builds and parses the framed messages exchanged with the terminal: STX, a 2-byte body length, a
 * 2-byte header length, a one-byte path, a TLV header from TagFields, an optional 8583 body, ETX
 * and an XOR LRC. toByte encrypts, measures, frames and checksums the current item values.
 * fromByte does the reverse: it splits a frame into the items, decrypts them, then loads the
 * header TLVs into fields. Encryption is governed by static state set through setEncry and
 * des3Encry and shared by every instance, so the key must be set before a message on a path other
 * than "2" is built or read.
 */
package com.landicorp.icbc.mpos.core;

import com.landicorp.icbc.mpos.core.model.ItemDefine;
import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DESedeUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.util.Arrays;

/**
 * 与Ｍ３５的通讯消息协议
 * 
 */

public class MessageProtocol{
	public static final String FIX_ACK = "9999";
	public static final String FIX_8583ACK = "00";
	/**
	 * decry compares the first four header bytes against this string; a match leaves the message
	 * undecrypted.
	 */
	public static final String FIX_NAK = "8888";

	public static final String RETURN_CODE_00 = "00";
	public static final String RETURN_CODE_0E = "0E";
	public static final String RETURN_CODE_89 = "89";

	/**
	 * One key serves both directions; it is set only by setEncry and shared by all instances.
	 */
	private static byte[] encryKey;

	/**
	 * Chooses triple DES when true and single DES when false, in both encry and decry.
	 */
	public static boolean des3Encry = true;
	private static boolean needDesEncry = true;

	final byte FIX_STX = 2;
	final byte FIX_ETX = 3;

	public ItemDefine	STX 			= new ItemDefine("报文起始",	1,new byte[]{FIX_STX});
	/**
	 * LEN counts HEADLEN's two bytes plus path, header and body; HEADLEN counts path plus header.
	 * toByte or fromByte fills both in.
	 */
	public ItemDefine	LEN 			= new ItemDefine("通信正文长度",2,null);
	public ItemDefine	HEADLEN 		= new ItemDefine("通信报文头长度",2,null);
	public ItemDefine	PATH 			= new ItemDefine("路径",	1,null);
	public ItemDefine	HEADCONT 		= new ItemDefine("通信报文头",0,null);
	public ItemDefine	CONTISO8583 	= new ItemDefine("８５８３报文",0,null);
	public ItemDefine	ETX 			= new ItemDefine("报文终止",	1,new byte[]{FIX_ETX});
	public ItemDefine	LRC 			= new ItemDefine("LRC",	1,null);

	public TagFields fields = new TagFields();

	public MessageProtocol(){
	}

	//构造通讯协议
	public MessageProtocol(String path, TagFields fields,byte[] content8583){
		// toByte sends HEADCONT as set here and does not re-encode fields.
		PATH.setValue(path);
		this.fields = fields;
		HEADCONT.setValue(fields.toTLVByte());
		CONTISO8583.setValue(content8583);
	}
	//构建MessageProtocol
	public static MessageProtocol getTermMessage(TagFields fields) {
		// Path "1" carries a TLV header and no 8583 body; path "0" carries an empty tag set plus
		// the given body.
		return new MessageProtocol("1", fields, null);
	}
	public  static MessageProtocol get8583Message(byte[] content8583){
		return new MessageProtocol("0",new TagFields(),content8583);
	}
	//组合数据
	public byte[] toByte() throws Exception{
		// Encryption replaces HEADCONT and CONTISO8583 in place, so the lengths below are taken
		// from the encrypted values and the items hold ciphertext afterward; path "2" is sent in
		// the clear.
		if(!"2".equals(PATH.getStringValue())){
			encry();
		}
		byte[] retValue = ByteUtil.mergeByte(PATH.getValue(),HEADCONT.getValue());

		// Example: a 10-byte header and a 20-byte body give HEADLEN 11 (path plus header) and LEN
		// 33 (11 + 20 + the 2 HEADLEN bytes), for a 38-byte frame once STX, ETX and LRC are added.
		HEADLEN.setValue(ByteUtil.int2Bytes(retValue.length, 2));
		retValue = ByteUtil.mergeByte(retValue, CONTISO8583.getValue());

		LEN.setValue(ByteUtil.int2Bytes(retValue.length+2, 2));
		retValue = ByteUtil.mergeByte(HEADLEN.getValue(),retValue);
		retValue = ByteUtil.mergeByte(LEN.getValue(),retValue);
		retValue = ByteUtil.mergeByte(retValue,ETX.getValue());
		//计数校验
		LRC.setValue(getLrc(retValue));
		retValue = ByteUtil.mergeByte(STX.getValue(), retValue);
		retValue = ByteUtil.mergeByte(retValue,LRC.getValue());

		DebugHelper.dumpHex("向Ｍ３５发送数据", retValue);
		printDebug(this);
		fields.printDebugMsg();
		return retValue;
	}
	
	//解包
	public boolean fromByte(byte[] data){
		DebugHelper.dumpHex("接收Ｍ３５数据", data);
		try{
			// Any failure below, including an index beyond the array, is caught and turns into
			// false; items already set keep their partial values.
			if(data == null ||data.length<=8)
				throw new Exception("接收长度小于８");

			if(data[0]!=FIX_STX)
				throw new Exception("报文起始不是" + FIX_STX);
			STX.setValue(new byte[]{FIX_STX});
			byte[] bLen = Arrays.copyOfRange(data, 1, 3);
			int len= ByteUtil.toInt(bLen);
			LEN.setValue(bLen);
			byte[] bHeadLen = Arrays.copyOfRange(data, 3, 5);
			int headlen = ByteUtil.toInt(bHeadLen);
			HEADLEN.setValue(bHeadLen);


			// The path byte must be one of the ASCII characters '0' to '2'.
			if(data[5]<='2'&&data[5]>='0')
				PATH.setValue(new byte[]{data[5]});
			else
				throw new Exception("路径不合法"+data[5]);
			// Header content ends at 6 + headlen - 1 because headlen includes the path byte; the
			// body then takes len - headlen - 2 bytes, the 2 being HEADLEN itself. With headlen 11
			// and len 33, the header is bytes 6 to 15, the body is bytes 16 to 35, ETX is at 36
			// and LRC is at 37.
			int iEnd = 6+headlen-1;
			byte[] bHeadCon = Arrays.copyOfRange(data, 6, iEnd);
			HEADCONT.setValue(bHeadCon);
			int start = iEnd;
			iEnd = iEnd + len-headlen-2;
			byte[] iso8583 = Arrays.copyOfRange(data,start,iEnd);
			CONTISO8583.setValue(iso8583);
			// Decryption runs before the TLVs are parsed, so fields sees the plain header; path
			// "2" is not decrypted.
			if(!"2".equals(PATH.getStringValue()))
				decry();
			fields.resolveData(HEADCONT.getValue());

			//报文终止　３
			if(data[iEnd]!=FIX_ETX)
				throw new Exception("报文终止不是" + FIX_ETX);
			ETX.setValue(Arrays.copyOfRange(data, iEnd, iEnd+1));
			//计数校验
			LRC.setValue(Arrays.copyOfRange(data, iEnd+1, iEnd+2));
			// Recomputes the LRC over everything between STX and the final byte, so the frame is
			// expected to end right after the LRC.
			byte[] subData = Arrays.copyOfRange(data, 1, data.length-1);
			byte checkLrc = getLrc(subData)[0];
			if(checkLrc!=LRC.getValue()[0])
				throw new Exception("LRC校验错");
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}

		printDebug(this);
		fields.printDebugMsg();
		//解包成功
		return true;
	}

	byte[] getLrc(byte[] retValue){
		// XOR of all bytes; an empty array yields 0.
		byte value = 0;
		for(int i=0;i<retValue.length;i++)
			value = (byte)(retValue[i]^value);
		return new byte[]{value};
	}


	void printDebug(MessageProtocol msg){
		DebugHelper.d(msg.STX.name, ByteUtil.byte2hex(msg.STX.value));
		DebugHelper.d(msg.LEN.name, ByteUtil.byte2hex(msg.LEN.value));
		DebugHelper.d(msg.HEADLEN.name, ByteUtil.byte2hex(msg.HEADLEN.value));
		DebugHelper.d(msg.PATH.name, ByteUtil.byte2hex(msg.PATH.value));
		DebugHelper.d(msg.HEADCONT.name, ByteUtil.byte2hex(msg.HEADCONT.value));
		DebugHelper.d(msg.CONTISO8583.name, ByteUtil.byte2hex(msg.CONTISO8583.value));
		DebugHelper.d(msg.ETX.name, ByteUtil.byte2hex(msg.ETX.value));
		DebugHelper.d(msg.LRC.name, ByteUtil.byte2hex(msg.LRC.value));
	}

	/**
	 * Same items as printDebug, gathered into one string and followed by the header tag dump from
	 * fields.
	 */
	public String getString()
	{
		StringBuffer sbBuffer = new StringBuffer();
		addItemDefine(sbBuffer,STX);
		addItemDefine(sbBuffer,LEN);
		addItemDefine(sbBuffer,HEADLEN);
		addItemDefine(sbBuffer,PATH);
		addItemDefine(sbBuffer,HEADCONT);
		addItemDefine(sbBuffer,CONTISO8583);
		addItemDefine(sbBuffer,ETX);
		addItemDefine(sbBuffer,LRC);
		sbBuffer.append("********信息头***********\n");
		sbBuffer.append(fields.getString());
		return sbBuffer.toString();
	}

	void addItemDefine(StringBuffer sb, ItemDefine item)
	{
		sb.append(item.name+":"+ByteUtil.byte2hex(item.value)+"\n");
	}

	//是否加密
	public static void setEncry(boolean needEncry,byte[] key){
		// Affects every instance, in both directions, from the next toByte or fromByte on.
		needDesEncry = needEncry;
		encryKey = key;
	}

	void decry(){
		if(needDesEncry){
			// The first 4 header bytes stay in the clear; if they equal FIX_NAK the method returns
			// at once, leaving both the header and the 8583 body undecrypted.
			if(HEADCONT.value != null && HEADCONT.value.length>4){
				byte[] temp = Arrays.copyOfRange(HEADCONT.value, 0, 4);
				if(FIX_NAK.equals(new String(temp)))
				{
					return;
				}else{
					// Only whole 8-byte blocks after the clear prefix go through DES, and the
					// remainder stays as is. Example: a 23-byte header leaves bytes 0 to 3 clear,
					// decrypts bytes 4 to 19 and keeps the last 3.
					int leftNum = (HEADCONT.value.length -4 ) % 8;
					byte[] result;
					if(des3Encry){
						result = DESedeUtil.UnTDes(encryKey, Arrays.copyOfRange(HEADCONT.value,4,HEADCONT.value.length-leftNum));
					}else{
						result = DESedeUtil.UnDes(encryKey, Arrays.copyOfRange(HEADCONT.value,4,HEADCONT.value.length-leftNum));
					}
					temp = ByteUtil.mergeByte(temp,result);
					HEADCONT.setValue(ByteUtil.mergeByte(temp,Arrays.copyOfRange(HEADCONT.value,HEADCONT.value.length-leftNum,HEADCONT.value.length)));
				}
			}
			// The body keeps its first 2 bytes in the clear and handles its tail the same way as
			// the header.
			if(CONTISO8583.value != null && CONTISO8583.value.length>2){
				byte[] temp = Arrays.copyOfRange(CONTISO8583.value, 0, 2);
				int leftNum = (CONTISO8583.value.length -2 ) % 8;
				byte[] result;
				if(des3Encry){
					result = DESedeUtil.UnTDes(encryKey, Arrays.copyOfRange(CONTISO8583.value,2,CONTISO8583.value.length-leftNum));
				}else{
					result = DESedeUtil.UnDes(encryKey, Arrays.copyOfRange(CONTISO8583.value,2,CONTISO8583.value.length-leftNum));
				}
				temp = ByteUtil.mergeByte(temp,result);
				CONTISO8583.setValue(ByteUtil.mergeByte(temp,Arrays.copyOfRange(CONTISO8583.value,CONTISO8583.value.length-leftNum,CONTISO8583.value.length)));
			}
		}
	}

	/**
	 * Mirror of decry with the same clear prefixes and tails but no FIX_NAK check, so every header
	 * longer than 4 bytes is encrypted.
	 */
	void encry(){
		if(needDesEncry){
			if(HEADCONT.value != null && HEADCONT.value.length>4){
				byte[] temp = Arrays.copyOfRange(HEADCONT.value, 0, 4);
				int leftNum = (HEADCONT.value.length -4 ) % 8;
				byte[] result;
				if(des3Encry){
					result = DESedeUtil.TDes(encryKey, Arrays.copyOfRange(HEADCONT.value,4,HEADCONT.value.length-leftNum));
				}else{
					result = DESedeUtil.Des(encryKey, Arrays.copyOfRange(HEADCONT.value,4,HEADCONT.value.length-leftNum));
				}
				temp = ByteUtil.mergeByte(temp,result);
				HEADCONT.setValue(ByteUtil.mergeByte(temp,Arrays.copyOfRange(HEADCONT.value,HEADCONT.value.length-leftNum,HEADCONT.value.length)));
			}
			if(CONTISO8583.value != null && CONTISO8583.value.length>2){
				byte[] temp = Arrays.copyOfRange(CONTISO8583.value, 0, 2);
				int leftNum = (CONTISO8583.value.length -2 ) % 8;
				byte[] result;
				if(des3Encry){
					result = DESedeUtil.TDes(encryKey, Arrays.copyOfRange(CONTISO8583.value,2,CONTISO8583.value.length-leftNum));
				}else{
					result = DESedeUtil.Des(encryKey, Arrays.copyOfRange(CONTISO8583.value,2,CONTISO8583.value.length-leftNum));
				}
				temp = ByteUtil.mergeByte(temp,result);
				CONTISO8583.setValue(ByteUtil.mergeByte(temp,Arrays.copyOfRange(CONTISO8583.value,CONTISO8583.value.length-leftNum,CONTISO8583.value.length)));
			}
		}
	}
}
