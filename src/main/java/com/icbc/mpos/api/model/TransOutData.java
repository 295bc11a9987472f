/*
 * Carries the results of one transaction as public fields and can be serialized. toString builds a
 * readable multi-line report with Chinese labels. It writes one "label:value" line for each
 * non-empty field, in a fixed order that differs from the order of the declarations. scriptMenu is
 * rendered through its own toString only when it is present. The string constants give the return
 * codes "00", "89" and "0E", which are two-character text codes rather than numbers.
 */
package com.icbc.mpos.api.model;

import java.io.Serializable;

public class TransOutData implements Serializable {
	/**
	 * Fixed at 1. Any stream written with a different serialVersionUID will be rejected when it is
	 * deserialized into this class.
	 */
	private static final long serialVersionUID = 1L;
		public String indexRefNO;
		public String transName;
		public String merchantCHName ;
		public String ICCardSn ;
		/**ic参数版本**/
		public String contactICParaVer ;
		/**无接触参数**/
		public  String nonTouchICParaVer;
		public String pubKeyParaVer ;
		public String amount ;
		/**电子金额**/
		public String eleAmount ;
		public String TC ;
		/**签名特征码**/
		public String signSpecialCode ;
		public String printPageCount ;
		public String trueAmount ;
		/**版本控制码**/
		public String verCtrCode ;
		public String remark;
		public String transCode;
		public String needSign;
		public String transResultDes;
		public String mPosVersion ;
		public String outsideCardVoucherNo ;
		public String authNo;
	    public String resCode ;
		public String transTime ;
		public String transDate ;
		public String terminalNo;
		public String terminalBatchNo;
		/**初始化流水标识**/
		public String initVouchNoFlag;
		public String appMode;
		
		public String termSN;
		
		public String appVoucherNo ;
		public String yl_MerchantNO ;
		public ScriptMenu scriptMenu;
		public String merchantNO;
		public String merchantENName;
		public String terminalVoucherNo;
		public String validDate ;
		/**主机流水号**/
		public String voucherNo ;
		public String cardNo ;
		public String cardType ;

		public static final String RETURN_CODE_00 = "00";
		public static final String RETURN_CODE_89 = "89";
		public static final String RETURN_CODE_0E = "0E";
		
		@Override
		public String toString() {
			// Fields that are null or empty produce no line at all. So two results with different
			// missing fields give reports of different lengths.
			StringBuffer sbBuffer = new StringBuffer();
			append(sbBuffer,"指令代码",transCode);
			append(sbBuffer,"APP流水号",appVoucherNo);
			append(sbBuffer,"终端号",terminalNo);
			// The label keeps two trailing spaces, so this line reads "返回码  :" followed by the
			// code.
			append(sbBuffer,"返回码  ",resCode);
			append(sbBuffer,"mPOS版本号",mPosVersion);
			append(sbBuffer,"中文商户名称",merchantCHName);
			append(sbBuffer,"接触式IC卡参数版本号",contactICParaVer);
			append(sbBuffer,"非接触IC卡参数版本号",nonTouchICParaVer);
			append(sbBuffer,"IC卡公钥版本号",pubKeyParaVer);
			append(sbBuffer,"交易金额",amount);
			append(sbBuffer,"交易时间",transTime);
			append(sbBuffer,"交易日期",transDate);
			append(sbBuffer,"有效期",validDate);
			append(sbBuffer,"卡号",cardNo);
			append(sbBuffer,"卡类型",cardType);
			append(sbBuffer,"交易名称",transName);
			append(sbBuffer,"主机流水号",voucherNo);
			append(sbBuffer,"授权码",authNo);
			append(sbBuffer,"TC",TC);
			append(sbBuffer,"商户号",merchantNO);
			append(sbBuffer,"英文商户名称",merchantENName);
			
			append(sbBuffer,"终端流水号",terminalVoucherNo);
			append(sbBuffer,"终端批次号",terminalBatchNo);
			append(sbBuffer,"IC卡序列号",ICCardSn);
			append(sbBuffer,"外卡流水号",outsideCardVoucherNo);
			append(sbBuffer,"初始化流水标志",initVouchNoFlag);
			// maskedCardNo and engTransName are declared below the methods. Field order does not
			// affect access here, but it does affect where they appear in this report.
			append(sbBuffer,"屏蔽后的卡号",maskedCardNo);
			append(sbBuffer,"英文交易名称",engTransName);
			append(sbBuffer,"工行备注信息（中奖信息）",remark);
			append(sbBuffer,"银联商户号",yl_MerchantNO);
			append(sbBuffer,"23位检索参考号",indexRefNO);
			append(sbBuffer,"电子签名特征码",signSpecialCode);
			append(sbBuffer,"电子现金余额",eleAmount);
			append(sbBuffer,"交易结果描述",transResultDes);
			append(sbBuffer,"版本控制码",verCtrCode);
			append(sbBuffer,"APP模式",appMode);
			append(sbBuffer,"凭条数",printPageCount);
			append(sbBuffer,"电子签名",needSign);
			append(sbBuffer,"实际入账金额",trueAmount);
			append(sbBuffer,"终端序列号",termSN);
			// The null check keeps scriptMenu.toString() from being called on null. Passing null
			// to append then skips the line.
			append(sbBuffer,"特色脚本菜单",scriptMenu == null ? null : scriptMenu.toString());
			return sbBuffer.toString();
		}
		/**
		 * Package-private helper that returns the same buffer it was given. For example, the name
		 * "卡号" with the value "6222" appends "卡号:6222\n", while an empty value appends nothing.
		 */
		StringBuffer append(StringBuffer sbBuffer,String name,String value){
			if (value!=null && value.length()>0){
				sbBuffer.append(name+":"+value+"\n");
			}
			return sbBuffer;
		}



		public String maskedCardNo;
		public String engTransName;
		
	
}
