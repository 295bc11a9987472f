/*
 * Supplies AbstractSocketOperator with a plain TCP socket to ip and port.
 */
package com.landicorp.icbc.mpos.core.network.asyn;

import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPClientSocketOperator extends AbstractSocketOperator{

	private String ip;
	private int port;
	private int timeout;
	
	public TCPClientSocketOperator(String ip, int port, int timeout){
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}
	
	@Override
	public Socket createSocket() throws Exception{
		Socket socket = new Socket();
		InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
		// The connect waits up to 30000 ms and then throws, which is reported as
		// CONNECTED_FIAILED; timeout bounds only later reads.
		socket.connect(remoteAddr,30000);
		socket.setSoTimeout(timeout);
		return socket;
	}
}
