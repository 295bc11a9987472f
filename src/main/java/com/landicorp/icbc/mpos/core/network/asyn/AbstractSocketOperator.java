/*
 * Runs a client socket on a background HandlerThread and reports each outcome to an
 * ISocketOperatorListener on the main thread. connect, send, recv and disconnect only queue
 * messages to SocketHandler, whose handleMessage does the socket work one message at a time, in
 * queue order. send and recv need an earlier connect, because mSocketHandler is created there.
 * Subclasses supply the socket through createSocket. The thread and handler fields are shared
 * between callers and the socket thread, guarded by mLocker during connect and teardown.
 */
package com.landicorp.icbc.mpos.core.network.asyn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.icbc.mpos.core.network.asyn.listener.ISocketOperatorListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class AbstractSocketOperator {
	
	private static final String DEBUG_TAG = "AbstracSocket";
	
	private HandlerThread mSocketHandlerThread;
	
	/**
	 * Bound to the main looper in the constructor, so every listener callback runs on the main
	 * thread after the socket thread has moved on.
	 */
	private Handler mUIHandler;
	
	private ISocketOperatorListener mListener;
	
	private SocketHandler mSocketHandler;   
	
	/**
	 * Guards the thread and handler fields between connect on the caller's thread and the failure
	 * and disconnect teardown on the socket thread.
	 */
	private Object mLocker = new Object();
	
	private boolean mSocketConnected;
	
	public AbstractSocketOperator(){
		this.mSocketConnected = false;
		this.mUIHandler = new Handler(Looper.getMainLooper());
	}
	
	public void setSocketOperatorListener(ISocketOperatorListener listener){
		this.mListener = listener;
	}
	
	/**
	 * 创建socket
	 */
	public abstract Socket createSocket() throws Exception;
	
	/**
	 * 连接
	 */
	public void connect(){
		// The thread and handler are created only when absent. A completed disconnect or a failed
		// connect clears both, so the next connect starts a fresh thread.
		synchronized (mLocker) {
			if (mSocketHandlerThread == null) {
				mSocketHandlerThread = new HandlerThread("SocketOperator");
				mSocketHandlerThread.start();
				mSocketHandler = new SocketHandler(mSocketHandlerThread.getLooper());
			}
			mSocketHandler.connect();
		}
	}
	
	/**
	 * 发送数据
	 */
	public synchronized void send(byte[] data){		
		mSocketHandler.send(data);
	}
		
	/**
	 * 接收返回的数据
	 */
	public synchronized void recv(){
		mSocketHandler.recv();
	}
		
	/**
	 * 断开连接
	 */
	public synchronized void disconnect(){
		// A disconnect is queued behind a connect that the socket thread has not finished yet.
		if (mSocketHandler != null) {
			mSocketHandler.disconnect();
		}
	}
	
	/**
	 * Turns each public call into a message on the socket thread's looper; the socket and its
	 * streams are touched only from handleMessage on that thread.
	 */
	private class SocketHandler extends Handler{
		
		private final int SOCKET_CONNECT = 1;
		private final int SOCKET_SEND = 2;
		private final int SOCKET_RECV = 3;
		private final int SOCKET_DISCONNECT = 4;
		
		private Socket mSocket;
		private InputStream mInputStream;
		private OutputStream mOutputStream;

		public SocketHandler(Looper looper) {
			super(looper);
		}
		
		public void connect(){
			Message connectMessage = Message.obtain();
			connectMessage.what = SOCKET_CONNECT;
			sendMessage(connectMessage);
		}

		public void send(byte[] data){			
			Message sendMessage = Message.obtain();
			sendMessage.what = SOCKET_SEND;
			sendMessage.obj = data;
			sendMessage(sendMessage);
		}
		
		public void recv(){
			Message recvMessage = Message.obtain();
			recvMessage.what = SOCKET_RECV;
			sendMessage(recvMessage);
		}

		public void disconnect(){
			Message disconnectMessage = Message.obtain();
			disconnectMessage.what = SOCKET_DISCONNECT;
			sendMessage(disconnectMessage);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Because messages run one at a time, a recv queued after a send starts reading only
			// once the write has been flushed.
			switch (msg.what) {
			case SOCKET_CONNECT:
				// With mLocker held here and in connect, a concurrent connect either queues before
				// this teardown or afterwards sees the cleared fields and starts a new thread.
				synchronized (mLocker) {
					try {
						mSocket = createSocket();
						mInputStream = mSocket.getInputStream();
						mOutputStream = mSocket.getOutputStream(); 
						mSocketConnected = true;
						mUIHandler.post(new Runnable() {							
							@Override
							public void run() {
								if(mListener != null){
									mListener.onConnected();
								}
							}
						});
					} catch (Exception e) {
						// Exceptions from createSocket, such as an unreachable host or a failed
						// TLS handshake, arrive here.
						mSocketConnected = false;
						// Nothing is open, so the socket thread ends here; the next connect starts a new one.
						mSocketHandlerThread.quit();
						mSocketHandlerThread = null;
						mSocketHandler = null;
						mUIHandler.post(new Runnable() {							
							@Override
							public void run() {
								if(mListener != null){
									mListener.onError(ISocketOperatorListener.SocketOperatorError.CONNECTED_FIAILED);
								}
							}
						});
					}
				}
				break;
			case SOCKET_SEND:
				try {
					final byte[] data = (byte[]) msg.obj;
					mOutputStream.write(data);				
					mOutputStream.flush();
					// data is the same array the caller passed to send, handed back in onDataSent.
					mUIHandler.post(new Runnable() {						
						@Override
						public void run() {
							if(mListener != null){
								mListener.onDataSent(data);
							}
							
						}
					});
				} catch (Exception e) {
					mUIHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mListener != null){
								mListener.onError(ISocketOperatorListener.SocketOperatorError.SEND_FAILED);
							}
						}
					});
				}
				break;
			case SOCKET_RECV:
				try {
					// readFully waits for every byte of a reply that arrives in several pieces.
					DataInputStream in = new DataInputStream(mInputStream);
					byte[] lengthBytes = new byte[2];
					in.readFully(lengthBytes);
					// The two header bytes form an unsigned big-endian length from 0 to 65535:
					// 0x01 0x2C gives 1*256+44 = 300 body bytes.
					int length = (lengthBytes[0] & 0xFF) * 256 + (lengthBytes[1] & 0xFF);
					
					byte[] buffer = new byte[length];
					// For length 0 no body is read, and the callback gets only the 2 header bytes.
					if(length != 0)
						in.readFully(buffer);
	
					// The reply keeps its header, so data.length is length + 2, which is 302 in
					// the example above.
					final byte[] data = new byte[2+buffer.length];
					System.arraycopy(lengthBytes, 0, data, 0, lengthBytes.length);
					System.arraycopy(buffer, 0, data, lengthBytes.length, buffer.length);
					mUIHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mListener != null)
								mListener.onDataReceived(data);
						}
					});
				} catch (Exception e) {
					// A read timeout, a closed stream or a stream that ends before the full frame
					// all land here.
					mUIHandler.post(new Runnable() {						
						@Override
						public void run() {
							if(mListener != null)
								mListener.onError(ISocketOperatorListener.SocketOperatorError.RECEIIVE_FAILED);
						}
					});
				}
				break;
			case SOCKET_DISCONNECT:
				synchronized (mLocker) {
					try {
						mInputStream.close();
						mOutputStream.close();
						mSocket.close();
						mSocketConnected = false;
						
						// getLooper returns null once the thread has ended; quitting stops the
						// thread after this message and drops any messages still queued.
						Looper looper = mSocketHandlerThread.getLooper();
						if(looper != null)
							looper.quit();
						mSocketHandlerThread = null;
						mSocketHandler = null;
						
						// The listener is captured now, so onDisconnected goes to the listener set
						// at disconnect time even if setSocketOperatorListener runs before the
						// post.
						final ISocketOperatorListener listener = mListener;
						mUIHandler.post(new Runnable() {							
							@Override
							public void run() {
								if(listener != null){
									listener.onDisconnected();
									// The listener is dropped after onDisconnected unless a new one
									// was set meanwhile for the next connect.
									if (mListener == listener)
										mListener = null;
								}								
							}
						});						
					} catch (IOException e) {
						// If any close throws, the thread, handler and listener are kept and no
						// onDisconnected is posted.
						mSocketConnected = false;
					}			
				}
				break;
			default:
				break;
			}
		}
	}
}
