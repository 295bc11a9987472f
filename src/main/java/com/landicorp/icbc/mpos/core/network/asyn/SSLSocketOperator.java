/*
 * Supplies AbstractSocketOperator with a TLS socket to ip and port, built from one BKS key store
 * that provides both the client key material and the trusted certificates. The handshake finishes
 * before the socket is returned.
 */
package com.landicorp.icbc.mpos.core.network.asyn;

import com.landicorp.icbc.mpos.core.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketOperator extends AbstractSocketOperator{

	private String ip;
	private int port;
	private String certificate;
	private String password;
	private int timeout;
	
	public SSLSocketOperator(String ip, int port,String certificate,String password, int timeout){
		this.ip = ip;
		this.port = port;
		this.certificate = certificate;
		this.password = password;
		this.timeout = timeout;
	}
	
	@Override
	public Socket createSocket() throws Exception {
		SSLContext sslContext = createSSLContext();
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(ip, port);
		sslSocket.setNeedClientAuth(false);
		// timeout is in milliseconds and bounds each later read; a longer wait throws and recv
		// reports RECEIIVE_FAILED.
		sslSocket.setSoTimeout(timeout);
		sslSocket.startHandshake();
		return sslSocket;
	}
	
	private SSLContext createSSLContext() throws Exception {
		// This is a JVM-wide property and is set again on each connect.
		System.setProperty("javax.net.debug","ssl,handshake");
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
		KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
		TrustManagerFactory trustManager = TrustManagerFactory.getInstance("X509");
		
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// certificate is turned into bytes by ByteUtil.hexString2ByteArray; the same password
		// opens the store and its private key.
		InputStream keyval = new ByteArrayInputStream(ByteUtil.hexString2ByteArray(certificate));
		
		keyStore.load(keyval,password.toCharArray());
		keyManager.init(keyStore, password.toCharArray());
		trustManager.init(keyStore);
		sslContext.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);
		return sslContext;
	}
}
