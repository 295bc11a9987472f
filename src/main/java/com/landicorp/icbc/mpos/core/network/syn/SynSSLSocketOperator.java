/*
 * Performs one blocking request and reply over a new TLS connection on each call.
 * exchangeDataWithService passes the bytes to sendSocketData, which opens and handshakes a socket
 * through createSocket. It then writes the request, reads a reply framed by a 2-byte length
 * header, and returns the header and body together. The calling thread waits until the reply
 * arrives or timeout expires.
 */
package com.landicorp.icbc.mpos.core.network.syn;

import com.icbc.mpos.api.listener.Commnunication;
import com.landicorp.icbc.mpos.core.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SynSSLSocketOperator implements Commnunication{ 

	private String ip;
	private int port;
	private String certificate;
	private String password;
	private int timeout;
	public SynSSLSocketOperator(String ip, int port, String certificate, String password, int timeout){
		this.ip = ip;
		this.port = port;
		this.certificate = certificate;
		this.password = password;
		this.timeout = timeout;
	}
	@Override
	public byte[] exchangeDataWithService(byte[] sendBuf) throws Exception {
		// sendBuf is written as is, so any framing the server expects must already be in it.
		return sendSocketData(sendBuf);
	}
	
	byte[] sendSocketData(byte[] sentData) throws Exception{
		// The socket is closed on every path, also when a write or read fails.
		try (Socket socket = createSocket()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream(); 
			//发送数据到服务端
			out.write(sentData);				
			out.flush();
			//接收服务器返回的数据，分段到达时读满为止
			byte[] lengthBytes = new byte[2];
			in.readFully(lengthBytes);
			// length is whatever ByteUtil.bytesToInt gives for the two header bytes; when it is
			// zero, no body is read.
			int length = ByteUtil.bytesToInt(lengthBytes);
			byte[] buffer = new byte[length];
			if(length > 0)
				in.readFully(buffer);
			// The returned array starts with the 2 header bytes, so a 300-byte body yields 302
			// bytes.
			byte[] data = ByteUtil.mergeByte(lengthBytes, buffer);					
			//关闭相关连接
			in.close();
			out.close();
			return data;
		}
	}
	
	private Socket createSocket() throws Exception{
		SSLContext sslContext = createSSLContext();
		// A failure here or in the handshake is thrown straight out of exchangeDataWithService,
		// because no socket exists yet.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(ip, port);
		sslSocket.setNeedClientAuth(false);
		// timeout is in milliseconds; a read that waits longer throws SocketTimeoutException to
		// the caller.
		sslSocket.setSoTimeout(timeout);
		sslSocket.startHandshake();
		return sslSocket;
	}
	
	private SSLContext createSSLContext() throws Exception {
		// This is a JVM-wide property and is set again on each exchange.
		System.setProperty("javax.net.debug","ssl,handshake");
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
		KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
		TrustManagerFactory trustManager = TrustManagerFactory.getInstance("X509");
		
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// certificate is turned into bytes by ByteUtil.hexString2ByteArray, and this one store
		// serves as both key source and trust source.
		InputStream keyval = new ByteArrayInputStream(ByteUtil.hexString2ByteArray(certificate));
		
		char[] charArr = password.toCharArray();
		keyStore.load(keyval,charArr);
		keyManager.init(keyStore, charArr);
		trustManager.init(keyStore);
		sslContext.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);
		return sslContext;
	}
}
