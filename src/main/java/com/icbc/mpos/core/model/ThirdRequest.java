/*
 * Parses a request string from another app into fields. The string is a four-character command
 * followed by '|'-separated fields, each starting with a three-digit tag. build is the only way to
 * get an instance: it maps the known tags onto fields through the setters and returns null if any
 * step of the parse throws. Fields whose tags are absent keep their starting values.
 */
package com.icbc.mpos.core.model;

public class ThirdRequest {
	private String an2;//交易指令
	private String appFlowNo;// 手机应用系统流水号(P4-011)
	private String amount;// 交易金额(P4-004)
	/**
	 * tag_620 and the eight display fields start as "", while an2, appFlowNo, amount and path stay
	 * null when their tags are absent.
	 */
	private String tag_620 = "";// (P4-620)
	
	//展示内容
	private String showData_1 = "";
	private String showData_2 = "";
	private String showData_3 = "";
	private String showData_4 = "";
	private String showData_5 = "";
	private String showData_6 = "";
	private String showData_7 = "";
	private String showData_8 = "";
	
	/**
	 * Filled from tag 050.
	 */
	private String path;
	
	/**
	 * Private, so instances come only from build.
	 */
	private ThirdRequest(){}
	
	
	/**
	 * Example: "ABCD|0111234|004100" gives an2 "ABCD", appFlowNo "1234" and amount "100". The
	 * character at index 4 is skipped whatever it is.
	 */
	public static ThirdRequest build(String sendData) {
		ThirdRequest request = null;
		try {
			request = new ThirdRequest();
			// A null input, or one shorter than four characters, throws here, and the method then
			// returns null.
			request.setAn2(sendData.substring(0, 4));
			// A five-character input sets only an2; from six characters on, everything after index
			// 4 is trimmed and split on '|'.
			if(sendData.length()>=6){
				String []arr = sendData.substring(5).trim().split("\\|");
				for(int i = 0; i < arr.length; i++){
					// The first three characters of each field pick the target and the rest is its
					// value; unknown tags are ignored, and a repeated tag keeps its last value. A
					// field shorter than three characters, such as the empty one between "||" or
					// an all-blank tail, throws and makes the whole result null.
					if(arr[i].substring(0,3).equals("011")){
						request.setAppFlowNo(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("004")){
						request.setAmount(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("620")){
						request.setTag_620(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("061")){
						request.setShowData_1(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("062")){
						request.setShowData_2(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("063")){
						request.setShowData_3(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("064")){
						request.setShowData_4(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("065")){
						request.setShowData_5(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("066")){
						request.setShowData_6(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("067")){
						request.setShowData_7(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("068")){
						request.setShowData_8(arr[i].substring(3, arr[i].length()));
					}else if(arr[i].substring(0,3).equals("050")){
						request.setPath(arr[i].substring(3, arr[i].length()));
					}
				}
			}
		} catch (Exception e) {
			// Any failure throws away the partly filled request, so callers get either a complete
			// parse or null.
			e.printStackTrace();
			request = null;
		}
		return request;
	}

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

	public String getTag_620() {
		return tag_620;
	}

	public void setTag_620(String tag_620) {
		this.tag_620 = tag_620;
	}


	public String getShowData_1() {
		return showData_1;
	}


	public void setShowData_1(String showData_1) {
		this.showData_1 = showData_1;
	}


	public String getShowData_2() {
		return showData_2;
	}


	public void setShowData_2(String showData_2) {
		this.showData_2 = showData_2;
	}


	public String getShowData_3() {
		return showData_3;
	}


	public void setShowData_3(String showData_3) {
		this.showData_3 = showData_3;
	}


	public String getShowData_4() {
		return showData_4;
	}


	public void setShowData_4(String showData_4) {
		this.showData_4 = showData_4;
	}


	public String getShowData_5() {
		return showData_5;
	}


	public void setShowData_5(String showData_5) {
		this.showData_5 = showData_5;
	}


	public String getShowData_6() {
		return showData_6;
	}


	public void setShowData_6(String showData_6) {
		this.showData_6 = showData_6;
	}


	public String getShowData_7() {
		return showData_7;
	}


	public void setShowData_7(String showData_7) {
		this.showData_7 = showData_7;
	}


	public String getShowData_8() {
		return showData_8;
	}


	public void setShowData_8(String showData_8) {
		this.showData_8 = showData_8;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}

	
}
