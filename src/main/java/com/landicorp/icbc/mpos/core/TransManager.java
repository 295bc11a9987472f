/*
 * Runs one transaction with the device chosen in AppPara. startTrans opens that device, optionally
 * stores an INCOMPLETE TradeRecord, then calls sendData, which packs the MessageProtocol and sends
 * it through the device manager. handleReceive decodes each reply and routes it by its PATH value
 * to host-bound data, a final result, or progress text. Events pass through forwardingCallBack,
 * which relays to the last registered callback, so events with none registered are dropped.
 * startMessageProtocol keeps the opening request so its field011 can be stamped on later sends and
 * checked against replies.
 */
package com.landicorp.icbc.mpos.core;

import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.listener.ITransactionListeners;
import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.model.TradeRecord;
import com.icbc.mpos.api.model.TradeState;
import com.landicorp.icbc.mpos.core.db.SqliteDbHelper;
import com.landicorp.icbc.mpos.core.model.TransType;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.ByteUtil;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.nio.charset.Charset;
import java.util.Arrays;

public class TransManager {
	private static TransManager mSelf = null;

	/**
	 * All events go through this forwarder; with no callback registered they are dropped.
	 */
	private static TransCallBack forwardingCallBack = new TransCallBackBase();
	/**
	 * Static, so the last call to setTransCallBack on any caller replaces it for every
	 * transaction.
	 */
	private static TransCallBack registeredCallBack = null;// 保存主动注册的回调
	/**
	 * Set only after the device opens; sendData reads it before its try block, so a send before
	 * the first successful open throws instead of reporting onTradeFail.
	 */
	private static MessageProtocol startMessageProtocol = null;
	/**
	 * When false, path 1 replies are passed on without comparing field011.
	 */
	public static boolean checkAppVouchNo = true;

	/**
	 * @return 交易管理的实例对象
	 */
	public static synchronized TransManager getInstance() {
		if (mSelf == null) {
			mSelf = new TransManager();
		}
		return mSelf;
	}

	private TransManager() {
	}

	/**
	 * 初始化交易回调
	 * @param cb TransCallBack
     */
	public void setTransCallBack(TransCallBack cb) {
		registeredCallBack = cb;
	}

	/**
	 * 启动交易
	 * 
	 * @param msg
	 * @param timeout
	 *            交易超时时间
	 */
	public void startTrans(final MessageProtocol msg, final int timeout) {
		// The field000 text decides whether a record is stored: the TEST type is never saved to
		// the database.
		final String transType = new String(msg.fields.field000.value);
		DeviceInfo deviceInfo = AppPara.getInstance().getM35DeviceInfo();
		// With no device selected the failure is reported at once and nothing is opened.
		if (deviceInfo == null) {
			forwardingCallBack.onTradeFail(ErrorResult.DEF_ERROR_DEVICE_OPEN, "请选择设备");
			return;
		}
		
		InnerInstance.getDeviceManager().openDevice(deviceInfo,new OpenDeviceListener() {
			@Override
			public void onOpenSucc() {
				startMessageProtocol = msg;
				if(LandiTransation.getInstance().needSaveDB
						&& !transType.equalsIgnoreCase(TransType.TEST)){
					TradeRecord tr = new TradeRecord(msg, TradeState.INCOMPLETE);
					tr.setTradeType(TransType.getTransTypeName(transType));
					tr.setTradeDate(BankUtil.getCurrentDate("yyyyMMdd"));
					tr.setTradeTime(BankUtil.getCurrentDate("HHmmss"));
					SqliteDbHelper.getInstance().insert(tr);					
				}
				// The first send passes the start message itself, so the field011 copy in sendData
				// writes a value onto itself.
				sendData(msg, timeout);
			}

			@Override
			public void onError(int code, String errInfo) {
				forwardingCallBack.onTradeFail(ErrorResult.DEF_ERROR_DEVICE_OPEN, "连接设备失败");
			}
		});
	}

	/**
	 * 发送数据
	 * 
	 * @param msg
	 * @param timeout
	 *            交易超时时间
	 */
	public void sendData(final MessageProtocol msg,
			final int timeout) {
		// Every outgoing message, including follow-ups after onTradeToApp, carries the start
		// message's field011, which handleReceive later compares.
		msg.fields.field011.setValue(startMessageProtocol.fields.field011.getString());
		try {
			InnerInstance.getDeviceManager().sendData(msg.toByte(), true,	timeout,
					new ITransactionListeners.MessageCommListener() {

						@Override
						public void onSendOK() {
						}

						@Override
						public void onRecevie(byte[] data) {
							handleReceive(data);
						}
						
						@Override
						public void onProgress(byte[] data) {
							// The first byte is dropped and the rest shown in upper-case hex, so a
							// progress frame of 01 0A 1B is reported as 0A1B.
							String code = ByteUtil.byte2hex(Arrays.copyOfRange(data, 1, data.length));
							System.out.println("M35处理过程广播回调:"+code);
							forwardingCallBack.onTradeOperMessage(code.toUpperCase());
						}

						@Override
						public void onError(int code, String errInfo) {
							forwardingCallBack.onTradeFail(code, errInfo);
						}
					});
			
		} catch (Exception e) {
			e.printStackTrace();
			forwardingCallBack.onTradeFail(ErrorResult.DEF_ERROR_PARAMS, "发送数据打包错误！");
		}
	}
	private  byte[] pendingData = null; //粘包使用
	private boolean waitReadNextData(MessageProtocol msgDefine,byte[] data) {
		pendingData = ByteUtil.mergeByte(pendingData, data);//粘包使用，追加接收到的数据

		// The buffer is reset on success and on failure alike, so no bytes carry over into the
		// next reply.
		if(msgDefine.fromByte(pendingData)){ //未验证数据的真实完整性但可以取到域数据了，所以即使不调对应域的读取也可以使用数据域
			pendingData = null;//粘包使用，成功解码，清除缓存数据
			return true;
		}else {
			pendingData = null;
			return false;
		}
	}

	private void handleReceive(byte[] data) {
		// A new MessageProtocol is decoded for each reply, so no fields carry over from an earlier
		// one.
		MessageProtocol msgDefine = new MessageProtocol();
		if (!waitReadNextData(msgDefine,data)) {
			forwardingCallBack.onTradeFail(ErrorResult.DEF_ERROR_COMMAND,"指令解码错误");
			return;
		}



		String path = msgDefine.PATH.getStringValue();
		// PATH 0 goes to onTradeToApp, 1 ends the transaction with a result, 2 is progress text,
		// and any other value fails.
		if(path.equalsIgnoreCase("0")){//与服务器交互流向:
			forwardingCallBack.onTradeOperMessage("与主机交互中...");
			forwardingCallBack.onTradeToApp(msgDefine);
		}else if(path.equalsIgnoreCase("1")){//服务器流向终端
			// Only replies without field999 are checked: with a start field011 of 000123 and a
			// reply of 000124 the transaction fails with DEF_ERROR_APPFLOWNO instead of returning
			// a result.
			if(msgDefine.fields.field999.value ==null) {
				if (checkAppVouchNo && !msgDefine.fields.field011.getString().equalsIgnoreCase(startMessageProtocol.fields.field011.getString())) {
					forwardingCallBack.onTradeFail(ErrorResult.DEF_ERROR_APPFLOWNO, "APP流水号与发起的不一致");
					return;
				}
			}
			forwardingCallBack.onTradeResult(msgDefine);

		}else if(path.equalsIgnoreCase("2")){//读卡器流向终端
			// Progress replies set the device manager's communicating flag and carry their text in
			// field999, decoded as GB2312.
			DeviceManager.isCommunicating = true;
			forwardingCallBack.onTradeOperMessage(new String(msgDefine.fields.field999.value,Charset.forName("GB2312")));
		}else {
			forwardingCallBack.onTradeFail(ErrorResult.DEF_ERROR_PATH,"数据流向错");
		}

	}

	public interface TransCallBack {
		/**
		 * 交易失败回调
		 * @param retCode 错误码
		 * @param retMsg 错误信息
		 */
		public void onTradeFail(int retCode, String retMsg);
		/**
		 * 交易结果回调
		 * @param retPack 交易结果数据
		 */
		public void onTradeResult(MessageProtocol retPack);
		/**
		 * 交易过程操作
		 * @param operMessage 用户提示信息
		 */
		public void onTradeOperMessage(String operMessage);
		
		
		/**
		 * 需与主机交互的数据回调
		 * @param retPack 交易数据
		 */
		public void onTradeToApp(MessageProtocol retPack);
	}

	/**
	 * Forwards each event to registeredCallBack when one has been set.
	 */
	static class TransCallBackBase implements TransCallBack {

		@Override
		public void onTradeOperMessage(String operMessage) {
			if(registeredCallBack!=null)
				registeredCallBack.onTradeOperMessage(operMessage);
				
		}

		@Override
		public void onTradeFail(int retCode, String retMsg) {
			if (registeredCallBack != null)
				registeredCallBack.onTradeFail(retCode, retMsg);

		}

		@Override
		public void onTradeResult(MessageProtocol retPack) {
			if (registeredCallBack != null)
				registeredCallBack.onTradeResult(retPack);
			
		}

		@Override
		public void onTradeToApp(MessageProtocol retPack) {
			if (registeredCallBack != null)
				registeredCallBack.onTradeToApp(retPack);
			
		}
	}
	
}
