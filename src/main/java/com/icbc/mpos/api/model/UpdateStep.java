package com.icbc.mpos.api.model;

/**
 * Constant order fixes ordinal values; reordering changes ordinal() and compareTo results.
 */
public enum UpdateStep {
	START_DL_VERSION,//开始 下载版本更新代码
	END_DL_VERSION,//下载版本更新代码 结束
	REQUEST_UPDATE_UNS,// 询问是否更新UNS
	REQUEST_UPDATE_APK,// 提示更新APK
	DL_VERSIONTXT,// 下载版本文件
	READ_VERSIONTXT,// 读取版本文件
	CANCEL_UPDATE,// 取消更新
	DOWNLOADING_START,
	PROGRESS_UPDATE,
	DOWNLOADING_COMPLETE, 
	DL_TMSUNS,
	UPDATE_UNS,
	DL_APPAPK,
	UPDATE_APK 
	;
}
