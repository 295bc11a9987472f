/*
 * Performs one blocking request and reply over a new plain TCP connection on each call. It reads a
 * reply framed by a 2-byte length header and returns the header and body together.
 */
package com.landicorp.icbc.mpos.core.network.syn;

import com.icbc.mpos.api.listener.Commnunication;
import com.landicorp.icbc.mpos.core.util.ByteUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SynTcpSocketOperator implements Commnunication{

	private String ip;
	private int port;
	private int timeout;
	
	public SynTcpSocketOperator(String ip, int port, int timeout){
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}
	
	@Override
	public byte[] exchangeDataWithService(byte[] sendBuf) throws Exception {
		return sendSocketData(sendBuf);
	}

	public byte[]  sendSocketData(byte[] sentData) throws Exception{
		//创建socket连接，出错时也关闭
		try (Socket socket = new Socket()) {
			InetSocketAddress remoteAddr = new InetSocketAddress(ip, port);
			// The connect waits at most 30000 ms; timeout is set afterwards and bounds only the
			// reads.
			socket.connect(remoteAddr,30000);
			socket.setSoTimeout(timeout);
			
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream(); 
			
			//发送数据到服务端
			out.write(sentData);				
			out.flush();
						
			//接收服务器返回的数据，分段到达时读满为止
			byte[] lengthBytes = new byte[2];
			in.readFully(lengthBytes);
			// length comes from ByteUtil.bytesToInt on the header; for zero, only the header is
			// returned.
			int length = ByteUtil.bytesToInt(lengthBytes);
			byte[] buffer = new byte[length];
			if(length > 0)
				in.readFully(buffer);
			// The returned array keeps the 2 header bytes ahead of the body, so its length is
			// length + 2.
			byte[] data = ByteUtil.mergeByte(lengthBytes, buffer);					
			
			//关闭相关连接
			in.close();
			out.close();
			return data;
		}
	}
}
