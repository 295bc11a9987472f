/*
 * Holds one message of a pipe-delimited tag protocol: a bare command code, then segments of a tag
 * followed by its value, with each piece closed by the byte 0x7C. Each TagDefine adds itself to
 * the shared map under its tag as the instance's fields are initialized. That map is the registry
 * that toTLVByte walks to encode, that resolveData uses to route decoded values, and that the
 * debug and string dumps read back. Values live in the TagDefine objects, so decoding into an
 * instance overwrites only the tags present in the input and leaves the rest as they were.
 */
package com.landicorp.icbc.mpos.core.model;

import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.icbc.mpos.core.util.MisposUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TagFields
{
	/**
	 * Inner, non-static class, so each TagFields instance builds its own set of definitions. len
	 * is recorded, but nothing in this class reads it when encoding or decoding.
	 */
	public class TagDefine
	{
		TagDefine(String tag, int len, String name, HashMap<String, TagDefine> map)
		{
			this.tag = tag;
			this.len = len;
			this.name = name;
			if(map!=null)
			{
				// A later definition with the same tag replaces the earlier one in the map. The
				// field reference to the earlier object then falls out of encoding and decoding.
				map.put(tag, this);
			}
		}

		public String tag;
		public int len;
		public String name;
		public byte[] value;

		public void setValue(String str)
		{
			// Encodes with the platform default charset, while printDebugMsg and
			// TagFields.getString decode values as GB2312.
			value = str.getBytes();
		}

		public void setValue(byte[] value)
		{
			this.value = value;
		}

		public String getString()
		{
			return value == null ? "" : new String(value);
		}

		// tag + value, terminated by the '|' (0x7C) separator
		public byte[] toTLVbyte()
		{
			// Stays null when the field has no value. For example, tag "004" with value "1000"
			// gives the bytes of "0041000|".
			byte[] b = null;
			if (value != null)
			{
				b = ByteUtil.mergeByte(tag.getBytes(), value);
				b = ByteUtil.mergeByte(b, new byte[] { 0x7C });
			}
			return b;
		}
	}

	/**
	 * Placeholder length given to variable-length tags; like every len here, it is not used by the
	 * encoding or decoding in this class.
	 */
	int undef = 100;

	public HashMap<String,TagDefine> map = new HashMap<String, TagDefine>();

	/**
	 * The command code is kept apart from the tagged segments. toTLVByte writes it first without a
	 * tag, and resolveData fills it from the first segment. Its tag "-1" has two characters, so no
	 * three-byte segment tag can reach it through the map.
	 */
	public TagDefine field000 = new TagDefine("-1", 2, "指令号",map);
	public TagDefine field002=new TagDefine("002",20,"卡号",map);
	public TagDefine field004=new TagDefine("004",12,"金额",map);
	public TagDefine field005=new TagDefine("005",12,"实扣金",map);
	public TagDefine field006=new TagDefine("006",12,"小费金额",map);
	public TagDefine field009=new TagDefine("009",6,"批次号",map);
	public TagDefine field011= new TagDefine("011",6,"MIS流水号（原值返回）",map);
	public TagDefine field012=new TagDefine("012",6,"交易时间",map);
	public TagDefine field013=new TagDefine("013",8,"交易日期",map);
	public TagDefine field014=new TagDefine("014",4,"卡有效期---手输卡号使用",map);
	public TagDefine field035=new TagDefine("035",37,"磁道信息35",map);
	public TagDefine field036=new TagDefine("036",37,"磁道信息36",map);
	public TagDefine field037 =new TagDefine("037",8,"保留最后的8个检索参考号",map);
	public TagDefine field038=new TagDefine("038",6,"授权码",map);
	public TagDefine field039=new TagDefine("039",2,"返回码",map);
	public TagDefine field041=new TagDefine("041",15,"终端号",map);
	public TagDefine field042=new TagDefine("042",12,"商户号",map);
	public TagDefine field054=new TagDefine("054",2,"期数",map);
	public TagDefine field055=new TagDefine("055",16,"TC",map);
	public TagDefine field059=new TagDefine("059",16,"特色打印数据",map);
	public TagDefine field401 =new TagDefine("401",32,"设备UUID\t",map);
	public TagDefine field402 =new TagDefine("402",undef,"用户名",map);
	public TagDefine field403 =new TagDefine("403",undef,"用户密码",map);
	public TagDefine field404 =new TagDefine("404",undef,"mPOS版本号",map);
	public TagDefine field405 =new TagDefine("405",undef,"接触式IC卡参数版本号",map);
	public TagDefine field406 =new TagDefine("406",undef,"非接触IC卡参数版本号",map);
	public TagDefine field407 =new TagDefine("407",undef,"公钥参数版本号",map);
	public TagDefine field408 =new TagDefine("408",undef,"参数值",map);
	public TagDefine field409 =new TagDefine("409",1,"是否结束标志",map);
	public TagDefine field410 =new TagDefine("410",1,"电子签名特征码/电子签名数据",map);

	public TagDefine field411 =new TagDefine("411",undef,"mPOS版本号",map);
	public TagDefine field413 =new TagDefine("413",8,"UUID异或值",map);
	public TagDefine field414 =new TagDefine("414",2,"版本控制码",map);
	public TagDefine field497 =new TagDefine("497",undef,"APP模式0x30标准  0x31静默",map);
	public TagDefine field498 =new TagDefine("498",undef,"凭条0x30关闭 0x31一张 0x32二张 0x33三张",map);
	public TagDefine field499 =new TagDefine("499",undef,"电子签0x30关闭  0x31打开",map);

	public TagDefine field620 =new TagDefine("620",undef,"需要前置保存的业务关联数据",map);
	public TagDefine field702 =new TagDefine("702",undef,"电子现金余额",map);
	public TagDefine field800=new TagDefine("800",8,"原授权日期YYYYMMDD",map);
	public TagDefine field837 =new TagDefine("837",undef,"原交易检索参考号",map);
	public TagDefine field842=new TagDefine("842",undef,"银联商户号",map);
	public TagDefine field900 =new TagDefine("900",40,"英文商户名称",map);
	public TagDefine field901 =new TagDefine("901",40,"中文商户名称",map);
	public TagDefine field902=new TagDefine("902",6,"终端流水号",map);
	public TagDefine field903=new TagDefine("903",6,"终端批次号",map);
	public TagDefine field904=new TagDefine("904",3,"IC卡序列号",map);
	public TagDefine field905=new TagDefine("905",22,"外卡流水号",map);
	public TagDefine field906 =new TagDefine("906",300,"工行备注信息（中奖信息）",map);
	public TagDefine field907=new TagDefine("907",20,"卡类型",map);
	public TagDefine field908 =new TagDefine("908",20,"交易名称",map);
	public TagDefine field910 =new TagDefine("910",undef,"初始化流水标志",map);
	public TagDefine field911 =new TagDefine("911",undef,"屏蔽后的卡号",map);
	public TagDefine field912 =new TagDefine("912",undef,"英文交易名称",map);
	public TagDefine field915 =new TagDefine("915",1,"刷卡后需要回显确认",map);


	public TagDefine fieldLD1=new TagDefine("LD1",8,"终端序列号",map);
	public TagDefine fieldLD2=new TagDefine("LD2",1200,"打印数据",map);
	public TagDefine field001 = new TagDefine("001",4, "交易代码",map);
	public TagDefine field757 = new TagDefine("757",undef,"通用输入",map);
	public TagDefine fieldLD3 = new TagDefine("LD3",1,"是否打印LOGO",map);
	public TagDefine field496 = new TagDefine("496",undef,"特色脚本菜单",map);
	public TagDefine field999=new TagDefine("999",100,"错误描述信息",map);



	public byte[] toTLVByte()
	{

		// Output starts with the bare command code and a separator, for example "1001|", before
		// any tagged segment. field000.value must already be set by the caller or by resolveData.
		byte[] b = ByteUtil.mergeByte(field000.value, new byte[] { 0x7C });
		Set<String> set = this.map.keySet();
		// Segments come out in HashMap iteration order, not declaration order, so tag order in the
		// output is not fixed.
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();)
		{
			String key = iterator.next();
			TagDefine field = map.get(key);
			// Skips the command field, which is already written untagged above.
			if(!field.tag.equalsIgnoreCase(field000.tag))
			{
				b = ByteUtil.mergeByte(b, field.toTLVbyte());
			}
		}
		return b;
	}

	public void resolveData(byte[] data) throws Exception
	{

		// Null or empty input returns without touching any field, so earlier values remain.
		if (data == null || data.length < 1)
			return ;
		ArrayList<byte[]> bytes = MisposUtils.split(0, data, (byte)0x7c);

		// The first segment is the command code and must be exactly 4 bytes. Anything else throws
		// before any field is changed.
		if (bytes.size() < 1 || bytes.get(0).length != 4)
			throw new Exception("指令解码错误");

		this.field000.value = Arrays.copyOfRange(bytes.get(0), 0,4);

		for (int i = 1; i < bytes.size(); i++)
		{
			// Segments shorter than a 3-byte tag are skipped.
			if(bytes.get(i).length < 3)
				continue;
			// For example, segment "0041000" splits into tag "004" and value "1000". A bare 3-byte
			// segment such as "039" yields an empty value.
			String tag = new String(Arrays.copyOfRange(bytes.get(i), 0,3));

			TagDefine tagField = map.get(tag);
			if(tagField == null)
			{
				// Unknown tags are only logged, and decoding continues with the remaining
				// segments.
				DebugHelper.fwh("不存在此TAG：" + tag);
			}else
			{
				tagField.value = Arrays.copyOfRange(bytes.get(i), 3, bytes.get(i).length);
			}
		}
	}

	public void printDebugMsg()
	{
		Set<String> set = this.map.keySet();
		DebugHelper.d("------------", "---------------信息头---------------");
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();)
		{
			String key = iterator.next();
			TagDefine field = map.get(key);
			// Fields with no value or an empty value are left out of the dump.
			if (field.value == null || field.value.length <=0)
				continue;
			// The command code is shown with its transaction name from TransType, so "1001" shows
			// 消费. Other values are decoded as GB2312 text next to their hex form.
			if (field.tag.equalsIgnoreCase("-1"))
			{
				String transTypeName = TransType.getTransTypeName(field.getString());
				DebugHelper.d(field.name + "(" + field.tag + ")", ByteUtil.byte2hex(field.value) + "    中文:" + transTypeName);
			} else
			{
				DebugHelper.d(field.name + "(" + field.tag + ")", ByteUtil.byte2hex(field.value) + "    中文:" + new String(field.value, Charset.forName("GB2312")));
			}
		}
	}

	/**
	 * Builds the same per-field text as printDebugMsg into one string, one line per non-empty
	 * field.
	 */
	public String getString()
	{
		StringBuffer sb = new StringBuffer();
		Set<String> set = this.map.keySet();
		for (Iterator<String> iterator = set.iterator(); iterator.hasNext();)
		{
			String key = iterator.next();
			TagDefine field = map.get(key);
			if (field.value == null || field.value.length <=0)
				continue;
			if (field.tag.equalsIgnoreCase("-1"))
			{
				String transTypeName = TransType.getTransTypeName(field.getString());
				sb.append(field.name + "(" + field.tag + "):" + ByteUtil.byte2hex(field.value) + "    中文:" + transTypeName + "\n");
			} else
			{
				sb.append(field.name + "(" + field.tag + "):" + ByteUtil.byte2hex(field.value) + "    中文:" + new String(field.value, Charset.forName("GB2312")) + "\n");
			}
		}
		return sb.toString();
	}
}
