package com.icbc.mpos.core.network.cer;

import java.io.InputStream;

/**
 * 证书信息定义
 */
public abstract class CertInfo {

	/**
	 * CA证书流
	 * 
	 * @return InputStream
	 */
	public abstract InputStream getCAInputStream();

	/**
	 * 双向验证客户端证书流
	 * 
	 * @return InputStream
	 */
	public InputStream getClientInputStream()
	{
		return null;
	}

	/**
	 * 获取证书库密码
	 */
	public String getCAPassword()
	{
		return null;
	}

	/**
	 * 获取client端证书库密码
	 */
	public  String getClientKey()
	{
		return null;
	}
}
