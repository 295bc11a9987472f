/*
 * Callbacks that AbstractSocketOperator posts on the main looper; the error enum names the failed
 * step: connect, send or receive.
 */
package com.landicorp.icbc.mpos.core.network.asyn.listener;

public interface ISocketOperatorListener {

	public enum SocketOperatorError{
		CONNECTED_FIAILED,
		SEND_FAILED,
		RECEIIVE_FAILED
	}
	
	/**
	 * 监听连接成功
	 */
	public void onConnected();
	
	/**
	 * 监听连接断开
	 */
	public void onDisconnected();
	
	/**
	 * 监听数据发送
	 */
	public void onDataSent(byte[] data);
	
	/**
	 * 监听数据接收
	 */
	public void onDataReceived(byte[] data);
	
	/**
	 * 监听异常信息
	 */
	public void onError(SocketOperatorError error);
}
