/*
 * Holds the app's global settings as static fields: fixed constants for file paths, timeouts,
 * storage keys and transaction codes, plus mutable server settings (ip, port, SSL_FLAG, upd_ip,
 * upd_port) that ConfigFileHelper.readLandiConfig may overwrite at startup. MyApplication.onCreate
 * reads the server settings after that call to configure the transaction socket, so their final
 * values depend on that order. The path fields and the two API singletons are computed once, when
 * the class is first loaded.
 */
package com.icbc.mpos.core;

import android.os.Environment;

import com.icbc.mpos.api.IPrinter;
import com.icbc.mpos.api.ITransation;
import com.landicorp.icbc.mpos.core.LandiPrinter;
import com.landicorp.icbc.mpos.core.LandiTransation;

/**
 * 全局配置数据类
 * 
 */
public class Config {

	// 是否模拟报文
	public static final boolean DEBUG = false;

	// SSL证书密码
	public static final String PASSWORD = "123456";

	//APP版本号
	public static final int APP_VER = 20150712;


    //终端应用及参数的MD5验证
    public static final String APP_MD5_DATA = "B096571164999B3BBB67E6FF5A9D87E9";
	// 服务器地址
	public static String ip = "203.0.113.166";


	/**
	 * Mutable like ip; this value is only the default, kept when landimpos.ini is absent or gives
	 * no usable port.
	 */
	public static int port = 20444;

	/*
	 * ssl_flag,安全模式： =0：为非ssl模式 =1：为ssl模式
	 */
	public static int SSL_FLAG = 1;

	// 配置ssl算法加密 CA证书
	public static final String CERTIFICATE = "0000000100000014890f5d06a1e78292a8415e8061f0b01f5f7e7e30000004690100097365727665726b65790000014c30e750b8000000000005582e3530390000026830820264308201cda003020102020c663c27646b9e994eecc7e867300d06092a864886f70d0101050500304f310d300b06035504061e040043004e3111300f060355040b1e080049004300420043312b302906035504031e220049004300420043005f0049005500430041005f0052004f004f0054005f00430041301e170d3037303532363230313431385a170d3437303531363230313431385a304f310d300b06035504061e040043004e3111300f060355040b1e080049004300420043312b302906035504031e220049004300420043005f0049005500430041005f0052004f004f0054005f0043004130819f300d06092a864886f70d010101050003818d0030818902818100fbb2de5b7dbf9de67ade438107feeb39ea84bea5ba823d4741351e696427f9c22fd835cb12cfdaebca96537b183ab916a214bf7d33c0c46b6bac0cf2395a01ecd7d3a42e51f17f4e9c42c5438c3453a8187beeef270638fe60046a8c9cf30b96ab85175bbfc0d4bc2b06b11618fdb976a59bc0b08a991cbaef24ed890e70e2c90203010001a3453043300e0603551d0f010100040403020086300f0603551d13010100040530030101ff30200603551d0e01010004160414f13fda492033d9a1f22af1ecab1abe5ddb1b5403300d06092a864886f70d010105050003818100ddbb6561ed34f3e71c8ed0e2261eddaf9e80cc5572a2cc7aeafffc93ee7c81cc3144fbfd9e09354bd6d535ee491975c8a3d26ae9e6196751360c3c86ed4fa61d2e673548de8fa7c0fe9ba9f1ba2cd3cb93c01526d209f67f94eea9ca3500ab0e7bad22a9d88a785177729e5b8e1b79cf6c98dc40908601934d71d198854c1553001648ee8fbdb239f23ed50133b67ab401ebe2622e";

	//更新下载地址
	public static String upd_ip = "203.0.113.173";
	//更新下载端口
	public static int upd_port = 80;

    public static final boolean IS_SEND_TEST = true;

	/**
	 * Evaluated once at class initialization, so the external storage root is read then and the
	 * string does not change afterwards.
	 */
	public static final String IMAGE_AUTO_LOGO_FILE = Environment
		.getExternalStorageDirectory() + "/mpos/shoplogo.png"; // 图片标签的cache版本名称

	public static final String IMAGE_INNER_LOGO_FILE = Environment
			.getDataDirectory().getAbsolutePath() + "/mpos/shoplogo.png"; // 图片标签的inner版本名称

	public static final int TIMEOUT_DOWNLOAD = 10000;// 下载超时时间（毫秒）

	public static final int TIMEOUT_NETWORK = 60 * 1000; // gprs链路超时：1分钟
	/**
	 * MyApplication.onCreate creates this directory if absent, and ConfigFileHelper.writeConfig
	 * writes configfile2.ini into it; landimpos.ini is read from the same external /mpos folder.
	 */
	public static final String MPOS_FILEPATH = Environment
			.getExternalStorageDirectory() + "/mpos";

	/**
	 * Keys under which MyApplication saves and removes version data through the transaction API's
	 * string store; KEY_UPDATE_FLAG is saved separately and is not removed with the other four.
	 */
	public static final String KEY_APP_VERSION = "appVer";
	public static final String KEY_APP_VERSION_NAME = "appVerName";
	public static final String KEY_UNS_VERSION = "unsVer";
	public static final String KEY_UNS_VERSION_NAME = "unsVerName";
	public static final String KEY_UPDATE_FLAG = "updateFlag";
	public static final String VERTYPE = "正式";

	// 交易请求
	public static final String RECONFIRM = "1015";
	public static final String SEARCH_DETAIL = "1037";
	public static final String SALE = "1001";
	public static final String SETLOGO="1038";
	public static final int path2supportFlag=1;//0代表不支持path2,1代表支持path2
	public static final int encryptDESsupportFlag=0;//是否使用des加密
	/**
	 * Obtained during class initialization, so the first use of Config calls getInstance;
	 * MyApplication calls the same getInstance method for its own field.
	 */
	public static final ITransation transApi = LandiTransation.getInstance();

	public static final IPrinter printerApi = LandiPrinter.getInstance();
}
