/*
 * Persists terminal settings, session values and paired-device details in the app's private
 * SharedPreferences file, named after the package, through one eagerly created singleton. init
 * must run before any getter or setter, because every accessor goes through the static pref field
 * that init assigns; until then pref is null. The typed getters and setters wrap the generic
 * helpers at the bottom, and each write commits synchronously on its own. Device records are split
 * across three keys per device, and Serializable objects are stored as hex text of their Java
 * serialization. The password is kept only in memory.
 */
package com.landicorp.icbc.mpos.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * 设备运行参数封装类
 */

public class AppPara {
	/**
	 * Static, so it is shared by all callers, including the static saveObject; only init assigns
	 * it, and a later init replaces it.
	 */
	private static SharedPreferences pref;

	private static final String APPMODE = "appMode";// 应用模式

	private static final String PRINT_PAGECOUNT = "printPageCount";// 打印联数

	private static final String NEED_ESIGN = "needESign";// 电子签名打印参数

	private static final String MPOS_VERSION = "mposVersion";// mpos版本号

	private static final String LAST_LOGINDATE = "lastLoginDate";// 上次登陆时间

	private static final String LOGINDATE = "loginDate";// 登陆时间

	private static final String UUID = "uuid";// 存储uuid

	private static final String TERMINAL_NO = "terminalNo";// 存储终端号

	private static final String MERCHANT_NAME = "merchantName";// 商户名称

	private static final String USERNAME = "username";// 保存用户名
	private static final String USERPASSWORD = "password";// 旧版本保存密码的键

	/**
	 * Created at class load, so getInstance never returns null, but the object is unusable until
	 * init has run.
	 */
	private static AppPara instance = new AppPara();

	public static AppPara getInstance() {
		return instance;
	}

	/**
	 * Uses the package name as the preference file name in private mode; calling it again with
	 * another Context rebinds the same static field.
	 */
	public void init(Context context) {
		pref = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取应用模式
	 */
	public String getAppMode() {
		return getStringValue(APPMODE, "");
	}

	/**
	 * 获得MPOS版本
	 */
	public String getMposVersion() {
		return getStringValue(MPOS_VERSION, "");
	}

	/**
	 * 保存MPOS版本
	 */
	public void setMposVersion(String mposVersion) {
		setStringValue(MPOS_VERSION, mposVersion);
	}

	/**
	 * 保存应用模式
	 * 
	 * @param appMode
	 *            运行模式
	 */
	public void setAppMode(String appMode) {
		setStringValue(APPMODE, appMode);
	}

	/**
	 * 获取打印联数
	 */
	public String getPrintPageCount() {
		// Returns the stored copy count as text, or "0" when it was never set; callers must parse
		// it themselves.
		return getStringValue(PRINT_PAGECOUNT, "0");
	}

	/**
	 * 保存打印联数
	 * 
	 * @param printPageCount
	 *            打印联数
	 */
	public void setPrintPageCount(String printPageCount) {
		setStringValue(PRINT_PAGECOUNT, printPageCount);
	}

	public String getNeedESign() {
		return getStringValue(NEED_ESIGN, "1");// 默认为1
	}

	public void setNeedESign(String needESign) {
		setStringValue(NEED_ESIGN, needESign);
	}

	/**
	 * 获取商户名
	 */
	public String getMerchantName() {
		return getStringValue(MERCHANT_NAME, "");
	}

	/**
	 * 保存商户名
	 * 
	 * @param merchantName
	 *            商户名
	 */
	public void setMerchantName(String merchantName) {
		setStringValue(MERCHANT_NAME, merchantName);
	}

	/**
	 * 获取终端号
	 */
	public String getTerminalNo() {
		return getStringValue(TERMINAL_NO, "");
	}

	/**
	 * 保存终端号
	 * 
	 * @param terminalNo
	 *            终端号
	 */
	public void setTerminalNo(String terminalNo) {
		setStringValue(TERMINAL_NO, terminalNo);
	}

	/**
	 * 获取uuid
	 */
	public String getUUID() {
		return getStringValue(UUID, "");
	}

	public void setUUID(String uuid) {
		setStringValue(UUID, uuid);
	}

	/**
	 * 获取登陆时间
	 */
	public String getLoginDate() {
		// Unlike most getters, this defaults to null, so null means a login date was never saved;
		// a saved null comes back as "" because setStringValue converts it.
		return getStringValue(LOGINDATE, null);
	}

	/**
	 * 保存登陆时间
	 */
	public void setLoginDate(String loginDate) {
		setStringValue(LOGINDATE, loginDate);
	}

	/**
	 * 获取上一次的登陆时间
	 */
	public String getLastLoginDate() {
		return getStringValue(LAST_LOGINDATE, null);
	}

	/**
	 * 保存上一次登陆的时间
	 */
	public void setLastLoginDate(String loginDate) {
		setStringValue(LAST_LOGINDATE, loginDate);
	}

	public String getUserName() {
		return getStringValue(USERNAME, "");
	}

	/**
	 * 保存用户名
	 */

	public void setUserName(String userName) {
		setStringValue(USERNAME, userName);
	}

	/** 密码只保存在内存中，不写入配置文件（并清除旧版本写入的密码） */
	private String userPassword = "";

	/**
	 * The instance is a process-wide singleton, so the password lasts until the process ends; the
	 * legacy key is overwritten with "" on every call, which leaves it present but empty rather
	 * than deleted.
	 */
	public void setUserPassword(String password) {
		userPassword = password;
		removeStringValue(USERPASSWORD);
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getServiceIp() {
		return getStringValue("ServiceIp", "192.168.0.247");
	}

	public void setServiceIp(String ip) {
		setStringValue("ServiceIp", ip);
	}

   public String getServicePort() {
		return getStringValue("ServicePort", "8888");
	}

	public void setServicePort(String port) {
		setStringValue("ServicePort", port);
	}

	/**
	 * Reads the flag stored under "Binded", and returns false when the key is absent.
	 */
	public boolean isBinded() {
		return getBooleanValue("Binded", false);
	}


	public void setBinded(boolean bind) {
			setBooleanValue("Binded", bind);
	}



	/**
	 * 保存M35 Device信息
	 * 
	 * @param device 设备信息
	 */
	public void saveM35DeviceInfo(DeviceInfo device) {
		// Each setStringValue commits separately, so if getDevChannel() returns null, the name and
		// identifier are already written when name() throws; the exception is only printed. A null
		// device throws before anything is written.
		try {
			setStringValue("M35device.name", device.getName());
			setStringValue("M35device.identifier", device.getIdentifier());
			setStringValue("M35device.channel", device.getDevChannel().name());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeM35DeviceInfo() {
		removeStringValue("M35device.name");
		removeStringValue("M35device.identifier");
		removeStringValue("M35device.channel");
	}

	/**
	 * 获取M35 Device信息
	 * 
	 * @return 设备信息
	 */
	public DeviceInfo getM35DeviceInfo() {
		// Keys never written give null here and keys cleared by removeM35DeviceInfo give "", and
		// both are copied into the DeviceInfo as they are.
		String deviceName = getStringValue("M35device.name");
		String deviceAddr = getStringValue("M35device.identifier");
		String devChannel = getStringValue("M35device.channel");
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setName(deviceName);
		deviceInfo.setIdentifier(deviceAddr);
		// An empty channel means none was saved or it was cleared, so the channel stays unset; a
		// non-empty text that matches no enum constant makes valueOf throw
		// IllegalArgumentException.
		if (devChannel != null && devChannel.length() > 0) {
			deviceInfo.setDevChannel(DeviceCommunicationChannel
					.valueOf(devChannel));
		}
		return deviceInfo;
	}
	
	
	/**
	 * 保存Printer Device信息
	 * 
	 * @param device 设备信息
	 */
	public void savePrinterDeviceInfo(DeviceInfo device) {
		try {
			setStringValue("Printerdevice.name", device.getName());
			setStringValue("Printerdevice.identifier", device.getIdentifier());
			setStringValue("Printerdevice.channel", device.getDevChannel().name());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void removePrinterDeviceInfo() {
		removeStringValue("Printerdevice.name");
		removeStringValue("Printerdevice.identifier");
		removeStringValue("Printerdevice.channel");
	}
	
	
	/**
	 * 获取Printer Device信息
	 * 
	 * @return 设备信息
	 */
	public DeviceInfo getPrinterDeviceInfo() {
		String deviceName = getStringValue("Printerdevice.name");
		String deviceAddr = getStringValue("Printerdevice.identifier");
		String devChannel = getStringValue("Printerdevice.channel");
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setName(deviceName);
		deviceInfo.setIdentifier(deviceAddr);
		// Same decoding as the M35 record: the channel is set only when stored text is non-empty,
		// and unknown text makes valueOf throw.
		if (devChannel != null && devChannel.length() > 0) {
			deviceInfo.setDevChannel(DeviceCommunicationChannel
					.valueOf(devChannel));
		}
		return deviceInfo;
	}
	
	
	
	// 以下为公共方法--------------------------------------------------------------------------

	public void setIntValue(String name, int value) {
		// commit writes synchronously and returns whether it succeeded, but the result is ignored
		// here and in the other setters.
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(name, value);
		edit.commit();
	}

	public int getIntValue(String name, int defaultValue) {
		return pref.getInt(name, defaultValue);
	}

	public void setBooleanValue(String name, boolean value) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(name, value);
		edit.commit();
	}

	public boolean getBooleanValue(String name, boolean defaultValue) {
		return pref.getBoolean(name, defaultValue);
	}

	public void setStringValue(String name, String value) {
		SharedPreferences.Editor edit = pref.edit();
		// Null is stored as "", so a stored key never reads back as null; a get with a null
		// default returns null only for absent keys.
		if (value == null) {
			value = "";
		}
		edit.putString(name, value);
		edit.commit();
	}

	public String getStringValue(String name, String defaultValue) {
		return pref.getString(name, defaultValue);
	}

	public String getStringValue(String name) {
		return pref.getString(name, null);
	}

	/**
	 * Does not delete the key but stores "", so getters then return "" instead of their defaults,
	 * e.g. getPrintPageCount yields "" rather than "0", and contains() stays true.
	 */
	public void removeStringValue(String name) {
		setStringValue(name, "");
	}

	/**
	 * Serializes the object with Java serialization into a byte array and stores its hex text from
	 * ByteUtil.byte2hex; an IOException, e.g. from a non-serializable field, is logged and nothing
	 * is committed.
	 */
	public static void saveObject(String key, Serializable object) {
		try {
			SharedPreferences.Editor editor = pref.edit();

			// 创建字节输出流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 创建对象输出流，并封装字节流
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// 将对象写入字节流
			oos.writeObject(object);
			// 将字节流编码成十六进制字符串
			editor.putString(key, ByteUtil.byte2hex(baos.toByteArray()));
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "保存obj失败");
		}
	}

	public Object readObject(Context context, String key) {

		try {
			// Returns null when the key is absent, holds "", or fails to decode or deserialize;
			// the Context argument plays no part.
			if (pref.contains(key)) {

				String hex = pref.getString(key, "");

				// 读取字节

				if (!TextUtils.isEmpty(hex)) {
					// Reverses saveObject, turning the hex text back into bytes and then
					// deserializing them, so the stored class must still be loadable or
					// ClassNotFoundException leads to null.
					byte[] bytes = ByteUtil.hex2byte(hex);

					// 封装到字节流
					ByteArrayInputStream bais = new ByteArrayInputStream(
							bytes);
					// 再次封装
					ObjectInputStream bis = new ObjectInputStream(bais);
					// 读取对象并返回
					return bis.readObject();
				}
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

}
