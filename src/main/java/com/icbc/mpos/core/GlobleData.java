/*
 * Process-wide singleton holding session state shared between components: the connection and
 * first-run flags, the UUID and login date that ConfigFileHelper.writeConfig saves to
 * configfile2.ini, and the latest third-party request and result. Every field is read and written
 * through plain accessors with no validation.
 */
package com.icbc.mpos.core;

import com.icbc.mpos.core.model.ThirdRequest;
import com.icbc.mpos.core.model.ThirdResult;

import java.io.Serializable;

/**
 * 全局变量数据处理单例类
 * 
 */
public class GlobleData implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * Created lazily by the first getGlobleData call and then reused for every later call.
	 */
	private static GlobleData instance = null;

	public boolean isTest = false;
	public boolean closeUserM = false;

	/**
	 * Starts true, so it reports a connection until a caller sets it false.
	 */
	private boolean connectMposSUCC = true;	//与mpos连接成功
	private boolean firstInFlag = true;	//判断是否是第一次执行MainActivity初始化

	// configfile2.ini文件 ： UUID||签到日期||
	private String uuid;
	/**
	 * Null until set; writeConfig then writes the text null in its place.
	 */
	private String loginDate; // 签到日期

	private ThirdResult thirdResult;	//第三方返回的封装数据
	private ThirdRequest thirdRequest;	//第三方请求的封装数据

	private GlobleData() {
	}

	public static GlobleData getGlobleData() {
		if (instance == null) {
			instance = new GlobleData();
		}
		return instance;
	}

	public boolean isFirstInFlag() {
		return firstInFlag;
	}

	public void setFirstInFlag(boolean firstInFlag) {
		this.firstInFlag = firstInFlag;
	}

	public boolean isConnectMposSUCC() {
		return connectMposSUCC;
	}

	public void setConnectMposSUCC(boolean connectMposSUCC) {
		this.connectMposSUCC = connectMposSUCC;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(String loginDate) {
		this.loginDate = loginDate;
	}

	public ThirdResult getThirdResult() {
		return thirdResult;
	}

	public void setThirdResult(ThirdResult thirdResult) {
		this.thirdResult = thirdResult;
	}

	public ThirdRequest getThirdRequest() {
		return thirdRequest;
	}

	public void setThirdRequest(ThirdRequest thirdRequest) {
		this.thirdRequest = thirdRequest;
	}
}
