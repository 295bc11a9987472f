/*
 * Serializable record of version data: an APK version number and name, plus a TMS version number,
 * version name and list of TMS file names. It holds plain fields with getters and setters and no
 * checks; the tmsName Vector is stored and returned as the same reference.
 */
package com.landicorp.icbc.mpos.core.update.model;

import java.io.Serializable;
import java.util.Vector;

/**
 * 版本数据实体类<br>
 * 用于存放版本号， 文件名等
 *
 */
public class VersionFileBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String tmsVerName;
	private int apkVer;
	private int tmsVer;
	private String apkName;
	private Vector<String> tmsName;


	public String getTmsVerName() {
		return tmsVerName;
	}

	public void setTmsVerName(String tmsVerName) {
		this.tmsVerName = tmsVerName;
	}
	
	public int getApkVer() {
		return apkVer;
	}

	public void setApkVer(int apkVer) {
		this.apkVer = apkVer;
	}


	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public int getTmsVer() {
		return tmsVer;
	}

	public void setTmsVer(int tmsVer) {
		this.tmsVer = tmsVer;
	}

	public Vector<String> getTmsName() {
		return tmsName;
	}

	public void setTmsName(Vector<String> tmsName) {
		this.tmsName = tmsName;
	}



}
