/*
 * Manages one raw Bluetooth connection to a device by posting open, close and send requests as
 * messages to a single HandlerThread, so device work runs in order on that thread. init creates
 * the singleton and the communication manager; openDevice or closeDevice lazily creates the thread
 * and its CommunicationHandler, and a close tears both down again. The current call's listener is
 * kept in mListener and receives at most one error before handlerError clears it. Incoming bytes
 * reach CommunicationCallBackImp, which either passes them straight through or reassembles framed
 * replies, while a TimeoutHandler on the same looper reports an error if no complete reply arrives
 * in time.
 */
package com.landicorp.icbc.mpos.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.listener.BaseListener;
import com.icbc.mpos.api.listener.ITransactionListeners.MessageCommListener;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.landicorp.icbc.mpos.core.api.IDevice;
import com.landicorp.icbc.mpos.core.listenerwrapper.OpenDeviceWrapper;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备连接管理类
 */
public class DeviceManager implements IDevice {

	private static final String TAG = "DeviceManager";
	/**
	 * Stays null until init, so getInstance returns null if called before init.
	 */
	private static DeviceManager mSelf;
	private static CommunicationManagerBase mCommManager;

	private Context mContext;
	/**
	 * Set true when an exchange is sent and false on every resetCommunication; onError uses it to
	 * suppress disconnect reports that happen outside an exchange.
	 */
	public static boolean isCommunicating = false;
	/**
	 * Default reply timeout in milliseconds, used by the shorter sendData overload.
	 */
	public static final int TIMEOUT = 20000;
	/**
	 * Set by each sendData call; true routes received bytes through frame reassembly, and false
	 * hands each chunk straight to the listener.
	 */
	private boolean mNeedCheck = true;

	/**
	 * volatile because the handler thread sets it to null on close while caller threads read it in
	 * sendData.
	 */
	private volatile CommunicationHandler mCommHandler;
	private HandlerThread mCommThread;

	/**
	 * Replaced by each openDevice or sendData, so a new request takes over the callbacks of one
	 * still in flight.
	 */
	private BaseListener mListener;

	// channel的锁
	private Object mLocker = new Object();

	private DeviceManager(Context context) {
		this.mContext = context;
	}

	public static DeviceManager getInstance() {
		return mSelf;
	}

	/**
	 * Re-running init builds a new singleton and a new manager; the earlier instance and its
	 * handler thread are left as they are.
	 */
	public static synchronized void init(Context context) {
		mSelf = new DeviceManager(context);
		mCommManager = CommunicationManagerBase.getInstance(
				DeviceCommunicationChannel.BLUETOOTH_RAW, context);
	}

	@Override
	public void searchDevices(DeviceSearchListener dsl,
			boolean detectAudioDevice, boolean detectBluetoothDevice,
			long timeout, Context activity) {
		CommunicationManagerBase.searchDevices(dsl, detectAudioDevice,
				detectBluetoothDevice, timeout, activity);
	}

	@Override
	public void stopSearching() {
		CommunicationManagerBase.stopSearchDevices();
	}

	@Override
	public void openDevice(DeviceInfo devInfo, OpenDeviceListener listener) {
		DebugHelper.d(TAG, "openDevice:" + devInfo.getName());
		// The listener is set before the lock is taken, so even the early failure below reaches it
		// through handlerError.
		mListener = new OpenDeviceWrapper(listener);
		synchronized (mLocker) {
			// mCommManager is null here only if getInstance returned null in init; it is retried
			// once, and the call fails through the listener if it is still null.
			if (mCommManager == null) {
				mCommManager = CommunicationManagerBase.getInstance(
						DeviceCommunicationChannel.BLUETOOTH_RAW, mContext);
				if (mCommManager == null) {
					handlerError(ErrorResult.DEF_ERROR_DEVICE_OPEN, "蓝牙连接失败");
					return;
				}
			}
			Message msg = Message.obtain();
			msg.what = CommunicationHandler.MESSAGE_OPEN_DEVICE;
			msg.obj = devInfo.getIdentifier();
			// The open itself runs later on the handler thread, so success or failure comes back
			// through the listener and not from this call.
			getCommHandler().sendMessage(msg);
		}
	}

	@Override
	public void closeDevice() {
		// Creates the handler thread if none exists, so closing while already closed starts a
		// thread only for the close message to stop it.
		getCommHandler().sendEmptyMessage(CommunicationHandler.MESSAGE_CLOSE_DEVICE);
	}

	/**
	 * Lazily starts the handler thread and binds a CommunicationHandler to its looper; after
	 * closeDevice nulls both, the next call starts a fresh thread.
	 */
	private CommunicationHandler getCommHandler() {
		if (mCommHandler == null) {
			if (mCommThread == null) {
				mCommThread = new HandlerThread("LandiCommunicationBlue");
				mCommThread.start();
			}
			mCommHandler = new CommunicationHandler(mCommThread.getLooper());
		}
		return mCommHandler;
	}

	@Override
	public void sendData(byte[] data, boolean needCheck,
			MessageCommListener listener) {
		this.sendData(data, needCheck, TIMEOUT, listener);
	}

	@Override
	public void sendData(byte[] data, boolean needCheck, int timeout,
			MessageCommListener listener) {
		mListener = listener;
		mNeedCheck = needCheck;
		// mCommHandler exists only after openDevice or closeDevice has queued work and is cleared
		// again by a close, so a send without an open fails with 203.
		// Read once: the handler thread may clear the field meanwhile.
		CommunicationHandler handler = mCommHandler;
		if (handler == null) {
			handlerError(ErrorResult.DEF_ERROR_DEVICE_NOT_OPEN, "设备未连接");
		} else {
			Message msg = handler.obtainMessage();
			msg.what = CommunicationHandler.MESSAGE_COMMUNICATE;
			msg.obj = data;
			msg.arg1 = timeout;
			msg.sendToTarget();
		}
	}

	@Override
	public void updateFirmware(final String filePath, final DownloadCallback cb) {
		// Runs the download on a new thread rather than the handler thread, so it is not ordered
		// with queued open, close or send messages.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mCommManager != null) {
					mCommManager.downLoad(filePath, cb);
				} else {
					cb.onDownloadError(ErrorResult.DEF_ERROR_UPDATE);
				}
			}
		}).start();
	}

	@Override
	public boolean isConnected() {
		// Reflects the communication manager's own state, and is false when the manager was never
		// created.
		boolean conn = false;
		if (mCommManager != null) {
			conn = mCommManager.isConnected();
		}
		return conn;
	}

	// ------------------------------------------------------------------------------------------
	// tools

	private void handlerError(final int code, final String info) {
		// Delivers at most one error per listener: clearing it drops any later error until a new
		// open or send installs another listener.
		if (mListener != null) {
			mListener.onError(code, info);
			mListener = null;
		}
	}

	private void log(String msg) {
		DebugHelper.d(TAG, msg);
	}

	/**
	 * Bound to the handler thread's looper, so the timeout callback is serialized with the
	 * messages CommunicationHandler processes.
	 */
	class TimeoutHandler extends Handler {

		private CommunicationCallBack mCallBack;
		/**
		 * Inside this class, TIMEOUT means this message code 0, which shadows the outer 20000 ms
		 * constant.
		 */
		public static final int TIMEOUT = 0;

		public TimeoutHandler(Looper looper, CommunicationCallBack callBack) {
			super(looper);
			this.mCallBack = callBack;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT:
				mCallBack.onTimeout();
				break;
			default:
				Log.e("DeviceManager", "Error what in TimeoutHandler : "
						+ msg.what);
				break;
			}
		}
	}

	class CommunicationHandler extends Handler {

		private static final String TAG = "CommunicationHandler";
		/**
		 * One callback object lives as long as this handler, so its reassembly buffer carries over
		 * between exchanges until resetCommunication clears it.
		 */
		private CommunicationCallBackImp mCallBack = new CommunicationCallBackImp();
		private TimeoutHandler mTimeoutHandler;

		public CommunicationHandler(Looper looper) {
			super(looper);
			mTimeoutHandler = new TimeoutHandler(looper, mCallBack);
		}

		public static final int MESSAGE_OPEN_DEVICE = 0;
		public static final int MESSAGE_CLOSE_DEVICE = 1;
		public static final int MESSAGE_COMMUNICATE = 2;
		public static final int MESSAGE_UPDATE_FIRMWARE = 3;

		/**
		 * Overriding dispatchMessage handles every message directly, including those posted with a
		 * callback.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_OPEN_DEVICE:
				String addr = (String) msg.obj;
				openDevice(addr);
				break;
			case MESSAGE_CLOSE_DEVICE:
				closeDevice();
				break;
			case MESSAGE_COMMUNICATE:
				// Discards any partial frame and any pending timeout from the previous exchange
				// before this one starts.
				resetCommunication();
				isCommunicating = true;
				byte[] instr = (byte[]) msg.obj;
				long timeout = msg.arg1;
				if (instr == null) {
					Log.e(TAG, "Instruction is null");
					handlerError(ErrorResult.DEF_ERROR_PARAMS, "数据错误");
					break;
				}
				// exchangeData takes a List of Byte, so the array is boxed element by element.
				List<Byte> send = new ArrayList<Byte>();
				for (int i = 0; i < instr.length; i++) {
					send.add(instr[i]);
				}

				if (mCommManager == null) {
					Log.e(TAG, "mCommManager is null");
					handlerError(ErrorResult.DEF_ABNORMAL_DISCONNECTED, "异常连接断开");
					break;
				}

				// A return of zero means the data was accepted; any other code fails the exchange
				// without arming the timeout.
				int res = mCommManager.exchangeData(send, timeout);
				if (res != 0) {
					Log.d(TAG, "exchangeData error : " + res);
					handlerError(ErrorResult.DEF_ERROR_EXCHANGERDATA, "与设备通信失败");
				} else {
					// resetCommunication removes this message when a complete frame, an error or a
					// new exchange arrives; if none comes within timeout ms, onTimeout reports an
					// error.
					mTimeoutHandler.sendEmptyMessageDelayed(
							TimeoutHandler.TIMEOUT, timeout);
					Log.d(TAG, "timeout is " + timeout);
				}
				break;
			case MESSAGE_UPDATE_FIRMWARE:
				// Expects the path under "filepath" in the message Bundle and the callback in obj.
				String filePath = (String) msg.getData().get("filepath");
				DownloadCallback cb = (DownloadCallback) msg.obj;
				if (mCommManager != null) {
					mCommManager.downLoad(filePath, cb);
				} else {
					cb.onDownloadError(ErrorResult.DEF_ERROR_UPDATE);
				}
				break;
			}
		}

		private void openDevice(String addr) {
			synchronized (mLocker) {
				// Resets state before opening so that stale buffer bytes or a pending timeout do
				// not carry into the new connection.
				resetCommunication();
				int ret = 0;
				if (mCommManager != null) {
					// A non-zero return falls through to the failure report below, and so does a
					// missing manager, which leaves ret at 0.
					ret = mCommManager.openDevice(addr, mCallBack);
					if (ret == 0) {
						if (mListener != null
								&& mListener instanceof OpenDeviceListener) {
							((OpenDeviceListener) mListener).onOpenSucc();
						}
						return;
					}
				}
				DebugHelper.d(TAG, "openDevice return " + ret);
				handlerError(ErrorResult.DEF_ERROR_DEVICE_OPEN, "连接设备失败");
			}
		}

		/**
		 * Stops the link, drops every pending message on both handlers and quits the looper;
		 * nulling mCommHandler makes sendData fail until a new open, while mCommManager is kept
		 * for reuse.
		 */
		private void closeDevice() {
			synchronized (mLocker) {
				if (mCommManager != null) {
					mCommManager.closeDevice();
					mCommManager.closeResource();
				}
				mTimeoutHandler.removeCallbacksAndMessages(null);
				mCommHandler.removeCallbacksAndMessages(null);
				mCommHandler = null;
				Looper looper = mCommThread.getLooper();
				if (looper != null) {
					looper.quit();
				}
				mCommThread = null;
			}
		}

		private void resetCommunication() {
			log("resetCommunication");
			isCommunicating = false;
			mCallBack.resetBuffer();
			mTimeoutHandler.removeMessages(TimeoutHandler.TIMEOUT);
		}

		class CommunicationCallBackImp implements CommunicationCallBack {

			private int readLength = 0;
			private ByteArrayOutputStream buffer = new ByteArrayOutputStream(
					3 * 1024);

			@Override
			public void onError(int code, final String errInfo) {
				DebugHelper.d(TAG, "onError, errorCode is " + code
						+ ";errorinfo is" + errInfo + ";isCommunicating="
						+ isCommunicating);
				// 错误码20时关闭设备，未在通信中则不回调错误
				if (code == ErrorResult.BLUETOOTH_DISCONNECTED) {
					closeDevice();
				}
				// Any other error code, or a disconnect during an exchange, resets the buffer and
				// reaches the listener with the code's description.
				if (code == ErrorResult.BLUETOOTH_DISCONNECTED
						&& !isCommunicating)
					return;
				resetCommunication();
				handlerError(code, ErrorResult.getErrorDesc(code));
			}

			@Override
			public void onProgress(byte[] arg0) {
				// Progress is forwarded only when the current listener is a MessageCommListener;
				// an open listener does not receive it.
				if (mListener != null
						&& mListener instanceof MessageCommListener) {
					((MessageCommListener) mListener).onProgress(arg0);
				}
			}

			@Override
			public void onReceive(byte[] data) {
				log("receive data " + ByteUtil.byte2hex(data));
				if (mNeedCheck) {
					handleReceive(data);
				} else {
					// 不需要校验的
					if (mListener != null&& mListener instanceof MessageCommListener) {
						((MessageCommListener) mListener).onRecevie(data);
						// In pass-through mode, state resets after each chunk, which also cancels
						// the pending timeout; with no MessageCommListener nothing resets, and the
						// timeout still fires.
						resetCommunication();
					}
				}
			}

			/**
			 * Reassembles frames that start with 0x02 and carry a two-byte length at indexes 1 and
			 * 2, with a total frame size of that length plus 5. For example, length 10 means 15
			 * bytes: with 12 buffered, flag is -3 and it waits; with 15, flag is 0 and the frame
			 * is delivered; with 20, the first 15 are delivered and the other 5 are fed back in as
			 * a new chunk.
			 */
			private void handleReceive(byte data[]) {
				if (data == null || data.length == 0) {
					errorCallback("终端返回报文为空");
					return;
				}

				// Only the first chunk of a frame must start with 0x02; later chunks are appended
				// without that check.
				if (readLength < 1&& data[0] != 0x02) {
					errorCallback("终端返回报文有误:非0x20开头");

				} else {
					readToBuffer(data);
					byte[] tempReadByte = buffer.toByteArray();
					// Fewer than 3 bytes cannot yet hold the length field, so it waits for more
					// data.
					if (tempReadByte.length < 3) {
						log("#########continue to compose");
					} else {
						int msgLength = ByteUtil.toInt(tempReadByte, 1, 2);// 从下标1起读取2字节的包长度
						// readLength - 包长度 -5 为多出的数据
						
						int flag = readLength - msgLength - 5;
						if (flag < 0) {
							log("#########@continue to compose");
						} else if (flag == 0) {
							receiveCallback(tempReadByte);
						} else {
							int firstMsgLen = msgLength + 5;
							byte firstMsg[] = new byte[firstMsgLen];
							System.arraycopy(tempReadByte, 0, firstMsg, 0,
									firstMsgLen);
							receiveCallback(firstMsg);
							byte restMsg[] = new byte[(flag)];
							System.arraycopy(tempReadByte, firstMsgLen,
									restMsg, 0, flag);
							log("#########多报文handlerRecive:"
									+ ByteUtil.byte2hex(restMsg));
							// Recursion handles any number of frames packed into one chunk, and a
							// trailing fragment stays in the freshly reset buffer.
							handleReceive(restMsg);

						}
					}
				}
			}

			/**
			 * Failing a frame clears the buffer, so the next chunk is judged as the start of a new
			 * frame.
			 */
			private void errorCallback(String errInfo) {
				log("wrong data" + errInfo);
				resetCommunication();
				handlerError(ErrorResult.DEF_ERROR_EXCHANGERDATA, errInfo);
			}

			private void receiveCallback(byte[] data) {
				// Resetting first clears the buffer, readLength and the pending timeout, so in
				// the split path the remainder starts as a fresh frame that must again begin with
				// 0x02.
				resetCommunication();
				if (mListener != null&& mListener instanceof MessageCommListener) {
					((MessageCommListener) mListener).onRecevie(data);
				}
			}

			/**
			 * 将数据放到缓存
			 */
			private void readToBuffer(byte[] data) {
				try {
					buffer.write(data);
				} catch (IOException e) {
					Log.e(TAG, "组包错误", e);
				}
				// Counts the bytes buffered since the last resetBuffer, which clears this count
				// and the buffer together.
				readLength += data.length;
				log(" read " + readLength);
			}

			void resetBuffer() {
				readLength = 0;
				buffer.reset();
			}

			@Override
			public void onSendOK() {
				log("onSendOK");
				if (mListener != null && mListener instanceof MessageCommListener) {
					((MessageCommListener) mListener).onSendOK();
				}
			}

			@Override
			public void onTimeout() {
				log("onTimeout");
				resetCommunication();
				handlerError(ErrorResult.DEF_TIMEOUT_COMM, "设备通信超时");
			}
		}
	}
}
