/*
 * Holds the input of one transaction request as public fields. toTagFields copies these fields
 * into a new TagFields object for sending on. The constructor can fill UUID from AppPara, and it
 * fills appFlowNo with a generated value when the caller passes none. generalIO is built up only
 * through the two appendGeneralIO overloads, and toTagFields then copies it as a single field.
 */
package com.icbc.mpos.api.model;

import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.model.TagFields;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.DefUtil;
import com.landicorp.icbc.mpos.core.util.MisposUtils;

public class TransInData {
	
	public enum GeneralIOTag{
		AMT1,
		I1,
		I2,
		I3,
		I4,
		I5
	}

	public String saveData;
	public String mPosVer;
	public String oldRefNo;
	public String oldTermNO;
	public String validDate;
	public byte[] ldPrintData;
	public byte[] signData;
	public String userName;
	public String userPWD;
	public String cardNo;
	public String amount;
	public String tipAmount;
	public String tradeCode;
	public String contactICParaVer;
	public String nonTouchICParaVer;
	public String pubKeyParaVer;
	public String paraValue;
	public String endFlag;
	/**UUID**/
	public String UUID;
	public byte[] UUIDXOR;
	public String oldTransDate;
	public String verCtlCode;
	public String printData;
	public String appFlowNo;
	public String oldIndexRefNo;
	public String showCard;
	
	public String perCount;
	public String needPrintLogo;
	/** Comma-separated list of "TAG=value" entries. */
	public String generalIO;

	/**
	 * The first call starts from an empty string, so no leading comma appears. For example,
	 * appending "AMT1=5" and then "I1=2" gives "AMT1=5,I1=2".
	 */
	public void appendGeneralIO(String appendVal){
		if (generalIO == null){
			generalIO = "";
		}else{
			generalIO += ",";
		}
		generalIO += appendVal;
	}
	/**
	 * Builds the entry as the tag name, "=" and val, then passes it to the String overload. Java
	 * string concatenation turns a null val into the text "null".
	 */
	public void appendGeneralIO(GeneralIOTag tag ,String val){
		String rs="";
		switch(tag){
		case AMT1:
			rs="AMT1="+val;
				break;
		case I1:
			rs="I1="+val;
			break;
		case I2:
			rs="I2="+val;
			break;
		case I3:
			rs="I3="+val;
			break;
		case I4:
			rs="I4="+val;
			break;
		case I5:
			rs="I5="+val;
			break;
		}
		appendGeneralIO(rs);
	}

	/**
	 * With needUUID, only an empty stored UUID triggers generating a new one, which is then saved
	 * so later instances reuse it. A null appFlowNo gets a freshly generated flow number.
	 */
	public TransInData(boolean needUUID, String appFlowNo) {
		// When needUUID is false, UUID stays null, and toTagFields then leaves field401 unset.
		if (needUUID) {
			UUID = AppPara.getInstance().getUUID();
			// Only an empty string causes a new UUID to be generated. If getUUID returns null,
			// UUID stays null, because "".equals(null) is false.
			if ("".equals(UUID)) {
				UUID = DefUtil.getUUID();
				AppPara.getInstance().setUUID(UUID);
			}
		}
		if (appFlowNo == null) {
			this.appFlowNo = DefUtil.getAppFlowNo();
		} else {
			this.appFlowNo = appFlowNo;
		}
	}

	/** Copies the input data into tag fields; empty values are skipped. */
	public static TagFields toTagFields(TransInData inData) {
        // Each field is copied through addField, so null or empty inputs leave their tags
        // untouched. The two amount fields are wrapped so that a formatting failure skips just
        // that tag.
        TagFields f = new TagFields();
    	addField(f.field002, inData.cardNo);
    	try{	    	
    		// Any exception thrown while formatting the amount leaves field004 unset, and the rest
    		// of the conversion continues.
    		addField(f.field004, BankUtil.formatAmount(inData.amount));
    	}catch(Exception e){}
    	try{
    		// Double.parseDouble throws on null or non-numeric text. Because the exception is
    		// swallowed, a missing tip leaves field006 unset. For example, "1.5" is parsed to 1.5
    		// before formatPrice runs.
    		addField(f.field006, MisposUtils.formatPrice(Double.parseDouble(inData.tipAmount)));
    	}catch(Exception e){}
        addField(f.field011, inData.appFlowNo);
        addField(f.field014, inData.validDate);
        addField(f.field037, inData.oldRefNo);
        addField(f.field041, inData.oldTermNO);
        addField(f.field059, inData.printData);
		addField(f.field401, inData.UUID);
		addField(f.field402, inData.userName);
		addField(f.field403, inData.userPWD);
		addField(f.field405, inData.contactICParaVer);
		addField(f.field406, inData.nonTouchICParaVer);
		addField(f.field407, inData.pubKeyParaVer);
		addField(f.field408, inData.paraValue);
		addField(f.field409, inData.endFlag);
		addField(f.field410, inData.signData);
		addField(f.field411, inData.mPosVer);
		addField(f.field413, inData.UUIDXOR);
		addField(f.field414, inData.verCtlCode);
		addField(f.field800, inData.oldTransDate);
		addField(f.field620,inData.saveData);
		addField(f.field837, inData.oldIndexRefNo);
		addField(f.field915, inData.showCard);
		addField(f.fieldLD2, inData.ldPrintData);
		addField(f.field001, inData.tradeCode);
		addField(f.field757, inData.generalIO);
		addField(f.fieldLD3, inData.needPrintLogo);
		addField(f.field054, inData.perCount);
		return f;
	}
	
	/**
	 * Sets the tag only when the value is non-null and non-empty. A tag that is skipped keeps
	 * whatever value the new TagFields gave it.
	 */
	private static void addField(TagFields.TagDefine tagDefine, String value) {
		if ((value != null)&&(value.length() > 0)){
			tagDefine.setValue(value);
		}
		
	}
	/**
	 * Unlike the String overload, this sets a zero-length array; only null is skipped.
	 */
	private static void addField(TagFields.TagDefine tagDefine, byte[] value) {
		if ((value != null)){
			tagDefine.setValue(value);
		}
		
	}}
