/*
 * Holds the outcome of a transaction and turns it, in toString, into the '|'-separated tagged
 * string sent back to the calling app. The header fields come from the request, resultType and
 * resultDes from the outcome, and setValues copies the card, merchant and voucher details from a
 * TransOutData. toString writes the header tags, the 039 result code and the 999 description for
 * every command. addOtherResultTag adds the detail tags only when an2 equals Config.SALE or
 * Config.RECONFIRM. toString also changes state: it replaces a null an2, appFlowNo or amount with
 * "".
 */
package com.icbc.mpos.core.model;

import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.Config;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.io.Serializable;

public class ThirdResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String an2; // 交易指令
	private String appFlowNo;// 手机应用系统流水号(P4-011)
	private String amount;// 交易金额(P4-004)
	/**
	 * Until it is set, a result reports FAIL, written as 039 code 03, with the default description
	 * in tag 999.
	 */
	private ResultType resultType = ResultType.FAIL;
	private String resultDes = "未知错误";
	private String tag_620;// (P4-620)
	private String tradeTime;//012
	private String tradeDate;//013
	private String validDate;//014
	private String cardNo;//002
	private String cardType;//907
	private String transName;//908
	private String voucherNo;//037
	private String authNo;//038
	private String TC;//055
	private String termNo;//041
	private String merchantNO;//042
	private String merchantENName;//900
	private String merchantCHName;//901
	private String terminalVoucherNo;//902
	private String terminalBatchNo;//903
	private String ICCardSn;//904
	private String outsideCardVoucherNo;//905
	private String initVouchNoFlag;//910
	private String maskedCardNo;//911
	private String engTransName;//912
	private String remark;//906
	private String yl_MerchantNO;//842
	private String eleAmount;//702
	private String indexRefNO;//837
	private String signSpecialCode;//410

	/**
	 * toString turns each value into a two-digit 039 code: SUCC 00, CANCEL 01, EXCEPTION 02, FAIL
	 * 03.
	 */
	public static enum ResultType {
		SUCC, CANCEL, EXCEPTION, FAIL
	}

	@Override
	public String toString() {
		// an2 is written first, with no tag; a request that could not be read has none, and it is
		// written back as "" like appFlowNo and amount below.
		if (an2 == null) {
			an2 = "";
		}
		// Example: an2 "ABCD", appFlowNo "1234", amount "100", tag_620 null, SUCC and description
		// "OK" give "ABCD|0111234|004100|03900|999OK". Detail tags follow only when "ABCD" equals
		// Config.SALE or Config.RECONFIRM.
		StringBuffer rsBuf = new StringBuffer(an2);
		if(appFlowNo == null){
			appFlowNo = "";
		}
		// Tags 011 and 004 are always written; the value is empty when the field was null.
		rsBuf.append("|").append("011").append(appFlowNo);
		if(amount == null){
			amount = "";
		}
		rsBuf.append("|").append("004").append(amount);
		// Unlike 011 and 004, tag 620 is left out entirely when null, while an empty string is
		// still written as a bare "620".
		if (tag_620!=null) {
			rsBuf.append("|").append("620").append(tag_620);
		}
		// resultType starts as FAIL and the default branch writes 03, so FAIL and any value other
		// than the three named ones end up there.
		switch (resultType) {
		case SUCC:
			rsBuf.append("|").append("039").append("00");
			break;
		case CANCEL:
			rsBuf.append("|").append("039").append("01");
			break;
		case EXCEPTION:
			rsBuf.append("|").append("039").append("02");
			break;
		default:
			rsBuf.append("|").append("039").append("03");
			break;
		}
		// resultDes is appended as it is, after the result code and before any detail tag.
		rsBuf.append("|").append("999").append(resultDes);
		// This must run after an2 has been made non-null above, because addOtherResultTag calls
		// an2.equals.
		addOtherResultTag(rsBuf);
		
		// Every toString call logs the whole reply through DebugHelper.d, so calling toString for
		// any other reason logs it too.
		DebugHelper.d("ThirdResult", rsBuf.toString());
		return rsBuf.toString();
	}

	/**
	 * For any an2 other than the sale and reconfirm commands, the reply ends at tag 999. Each
	 * detail field is written as '|' plus its three-digit tag plus its value, in this fixed order,
	 * and is skipped when null or empty. For example, a cardNo of "123" with nothing else set adds
	 * only "|002123".
	 */
	private void addOtherResultTag(StringBuffer rsBuf) {
		if(an2.equals(Config.SALE)||an2.equals(Config.RECONFIRM)){
			if(tradeTime!=null&&!"".equals(tradeTime)){
				rsBuf.append("|").append("012").append(tradeTime);
			}
			if(tradeDate!=null&&!"".equals(tradeDate)){
				rsBuf.append("|").append("013").append(tradeDate);
			}
			if(validDate!=null&&!"".equals(validDate)){
				rsBuf.append("|").append("014").append(validDate);
			}
			// cardNo (002) and maskedCardNo (911) are separate tags, so both are written when both
			// are set.
			if(cardNo!=null&&!"".equals(cardNo)){
				rsBuf.append("|").append("002").append(cardNo);
			}
			if(cardType!=null&&!"".equals(cardType)){
				rsBuf.append("|").append("907").append(cardType);
			}
			if(transName!=null&&!"".equals(transName)){
				rsBuf.append("|").append("908").append(transName);
			}
			if(voucherNo!=null&&!"".equals(voucherNo)){
				rsBuf.append("|").append("037").append(voucherNo);
			}
			if(authNo!=null&&!"".equals(authNo)){
				rsBuf.append("|").append("038").append(authNo);
			}
			if(TC!=null&&!"".equals(TC)){
				rsBuf.append("|").append("055").append(TC);
			}
			if(termNo!=null&&!"".equals(termNo)){
				rsBuf.append("|").append("041").append(termNo);
			}
			if(merchantNO!=null&&!"".equals(merchantNO)){
				rsBuf.append("|").append("042").append(merchantNO);
			}
			if(merchantENName!=null&&!"".equals(merchantENName)){
				rsBuf.append("|").append("900").append(merchantENName);
			}
			if(merchantCHName!=null&&!"".equals(merchantCHName)){
				rsBuf.append("|").append("901").append(merchantCHName);
			}
			if(terminalVoucherNo!=null&&!"".equals(terminalVoucherNo)){
				rsBuf.append("|").append("902").append(terminalVoucherNo);
			}
			if(terminalBatchNo!=null&&!"".equals(terminalBatchNo)){
				rsBuf.append("|").append("903").append(terminalBatchNo);
			}
			if(ICCardSn!=null&&!"".equals(ICCardSn)){
				rsBuf.append("|").append("904").append(ICCardSn);
			}
			if(outsideCardVoucherNo!=null&&!"".equals(outsideCardVoucherNo)){
				rsBuf.append("|").append("905").append(outsideCardVoucherNo);
			}
			if(initVouchNoFlag!=null&&!"".equals(initVouchNoFlag)){
				rsBuf.append("|").append("910").append(initVouchNoFlag);
			}
			if(maskedCardNo!=null&&!"".equals(maskedCardNo)){
				rsBuf.append("|").append("911").append(maskedCardNo);
			}
			if(engTransName!=null&&!"".equals(engTransName)){
				rsBuf.append("|").append("912").append(engTransName);
			}
			if(remark!=null&&!"".equals(remark)){
				rsBuf.append("|").append("906").append(remark);
			}
			if(yl_MerchantNO!=null&&!"".equals(yl_MerchantNO)){
				rsBuf.append("|").append("842").append(yl_MerchantNO);
			}
			if(eleAmount!=null&&!"".equals(eleAmount)){
				rsBuf.append("|").append("702").append(eleAmount);
			}
			if(indexRefNO!=null&&!"".equals(indexRefNO)){
				rsBuf.append("|").append("837").append(indexRefNO);
			}
			// Tag 410 is the last one written, so a detail tag added after this block lands at the
			// end of the reply.
			if(signSpecialCode!=null&&!"".equals(signSpecialCode)){
				rsBuf.append("|").append("410").append(signSpecialCode);
			}
			
			
		}
	}

	/**
	 * Returns "" rather than null once toString has run, because toString replaces a null an2;
	 * appFlowNo and amount behave the same way.
	 */
	public String getAn2() {
		return an2;
	}

	public void setAn2(String an2) {
		this.an2 = an2;
	}

	public String getAppFlowNo() {
		return appFlowNo;
	}

	public void setAppFlowNo(String appFlowNo) {
		this.appFlowNo = appFlowNo;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	public String getResultDes() {
		return resultDes;
	}

	public void setResultDes(String resultDes) {
		this.resultDes = resultDes;
	}

	public String getTag_620() {
		return tag_620;
	}

	public void setTag_620(String tag_620) {
		this.tag_620 = tag_620;
	}
	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getTransName() {
		return transName;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getAuthNo() {
		return authNo;
	}

	public void setAuthNo(String authNo) {
		this.authNo = authNo;
	}

	public String getTC() {
		return TC;
	}

	public void setTC(String tC) {
		TC = tC;
	}

	public String getTermNo() {
		return termNo;
	}

	public void setTermNo(String termNo) {
		this.termNo = termNo;
	}

	public String getMerchantNO() {
		return merchantNO;
	}

	public void setMerchantNO(String merchantNO) {
		this.merchantNO = merchantNO;
	}

	public String getMerchantENName() {
		return merchantENName;
	}

	public void setMerchantENName(String merchantENName) {
		this.merchantENName = merchantENName;
	}

	public String getMerchantCHName() {
		return merchantCHName;
	}

	public void setMerchantCHName(String merchantCHName) {
		this.merchantCHName = merchantCHName;
	}

	public String getTerminalVoucherNo() {
		return terminalVoucherNo;
	}

	public void setTerminalVoucherNo(String terminalVoucherNo) {
		this.terminalVoucherNo = terminalVoucherNo;
	}

	public String getTerminalBatchNo() {
		return terminalBatchNo;
	}

	public void setTerminalBatchNo(String terminalBatchNo) {
		this.terminalBatchNo = terminalBatchNo;
	}

	public String getICCardSn() {
		return ICCardSn;
	}

	public void setICCardSn(String iCCardSn) {
		ICCardSn = iCCardSn;
	}

	public String getOutsideCardVoucherNo() {
		return outsideCardVoucherNo;
	}

	public void setOutsideCardVoucherNo(String outsideCardVoucherNo) {
		this.outsideCardVoucherNo = outsideCardVoucherNo;
	}

	public String getInitVouchNoFlag() {
		return initVouchNoFlag;
	}

	public void setInitVouchNoFlag(String initVouchNoFlag) {
		this.initVouchNoFlag = initVouchNoFlag;
	}

	public String getMaskedCardNo() {
		return maskedCardNo;
	}

	public void setMaskedCardNo(String maskedCardNo) {
		this.maskedCardNo = maskedCardNo;
	}

	public String getEngTransName() {
		return engTransName;
	}

	public void setEngTransName(String engTransName) {
		this.engTransName = engTransName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getYl_MerchantNO() {
		return yl_MerchantNO;
	}

	public void setYl_MerchantNO(String yl_MerchantNO) {
		this.yl_MerchantNO = yl_MerchantNO;
	}
	public String getEleAmount() {
		return eleAmount;
	}

	public void setEleAmount(String eleAmount) {
		this.eleAmount = eleAmount;
	}
	
	public String getIndexRefNO() {
		return indexRefNO;
	}

	public void setIndexRefNO(String indexRefNO) {
		this.indexRefNO = indexRefNO;
	}
	
	public String getSignSpecialCode() {
		return signSpecialCode;
	}

	public void setSignSpecialCode(String signSpecialCode) {
		this.signSpecialCode = signSpecialCode;
	}


	/**
	 * Copies the detail fields from transOutData, overwriting earlier values even with nulls; a
	 * null argument leaves everything unchanged. an2, appFlowNo, amount, tag_620, resultType and
	 * resultDes are not touched here and must be set through their own setters.
	 */
	public void setValues(TransOutData transOutData) {
		if(transOutData!=null){
			// Some names differ between the two types: transTime goes to tradeTime, transDate to
			// tradeDate and terminalNo to termNo.
			this.tradeTime = transOutData.transTime;
			this.tradeDate = transOutData.transDate;
			this.validDate = transOutData.validDate;
			this.cardNo = transOutData.cardNo;
			this.cardType = transOutData.cardType;
			this.transName = transOutData.transName;
			this.voucherNo = transOutData.voucherNo;
			this.authNo = transOutData.authNo;
			this.TC = transOutData.TC;
			this.termNo = transOutData.terminalNo;
			this.merchantNO = transOutData.merchantNO;
			this.merchantENName = transOutData.merchantENName;
			this.merchantCHName = transOutData.merchantCHName;
			this.terminalVoucherNo = transOutData.terminalVoucherNo;
			this.terminalBatchNo = transOutData.terminalBatchNo;
			this.ICCardSn = transOutData.ICCardSn;
			this.outsideCardVoucherNo = transOutData.outsideCardVoucherNo;
			this.initVouchNoFlag = transOutData.initVouchNoFlag;
			this.maskedCardNo = transOutData.maskedCardNo;
			this.engTransName = transOutData.engTransName;
			this.remark = transOutData.remark;
			this.yl_MerchantNO = transOutData.yl_MerchantNO;
			this.eleAmount = transOutData.eleAmount;
			this.indexRefNO = transOutData.indexRefNO;
			this.signSpecialCode = transOutData.signSpecialCode;
		}
		
	}

}
