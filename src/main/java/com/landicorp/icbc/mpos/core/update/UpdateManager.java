/*
 * Drives the update flow: downloading the version file, the TMS firmware files and the app
 * package, then pushing firmware to the connected terminal. Each download method wraps its
 * listener, records mType, lazily starts one HandlerThread and posts MESSAGE_DOWNLOAD_FILES
 * carrying a FileParams array in a Bundle, from which the handler starts a DownloadFileAsynTask.
 * updateUns posts MESSAGE_UPDATE_UNS, which picks by a character of the terminal name between a
 * firmware update through the device manager and streaming with I_tmsSend. updateUns uses
 * mHandler, so it must follow one of the download calls.
 */
package com.landicorp.icbc.mpos.core.update;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.listener.ITransactionListeners;
import com.landicorp.icbc.mpos.core.InnerInstance;
import com.landicorp.icbc.mpos.core.LandiTransation;
import com.landicorp.icbc.mpos.core.update.aisino.I_tmsSend;
import com.landicorp.icbc.mpos.core.update.listener.DownloadCallbackWrapper;
import com.landicorp.icbc.mpos.core.update.listener.DownloadFileListener;
import com.landicorp.icbc.mpos.core.update.listener.DownloadFileWrapper;
import com.landicorp.icbc.mpos.core.update.listener.DownloadVersionFileListener;
import com.landicorp.icbc.mpos.core.update.listener.DownloadVersionFileWrapper;
import com.landicorp.icbc.mpos.core.update.model.FileParams;
import com.landicorp.icbc.mpos.core.update.model.VersionFileBean;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.liu.comm.api.DownloadCallback;

import java.util.Vector;

/**
 * 升级文件管理
 */
public class UpdateManager {
	private static final String DEBUG_TAG = "UpdateManager";
	private static UpdateManager mSelf;
	private static final String vfName = "version.txt";
	private static final String landiUnsName = "ICBCM35.uns";
	/**
	 * Both paths end with "/" because DownloadFileAsynTask appends the file name directly.
	 */
	private static final String vfSavePath = Environment.getExternalStorageDirectory() + "/mpos/"; //文件路径地址
	private static final String unsSavePath = Environment.getExternalStorageDirectory() + "/mpos/tms/"; 
	
	private String downloadUrl;
	private DownloadVersionFileListener vFileListener;
	private DownloadFileListener tmsFileListener;
	private DownloadFileListener apkFileListener;
	private DownloadCallback updateListener;
	private HandlerThread mThread;

	/**
	 * Records which kind of download was requested most recently.
	 */
	protected ListenerType mType = ListenerType.None;
	private TmsUpdateHandler mHandler;
	
	enum ListenerType{
		None,
		VersionListenerType,
		TmsListenerType,
		ApkListenerType	
	}

	private UpdateManager(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Only the first call's downloadUrl is kept; later calls return the same instance and ignore
	 * their argument.
	 */
	public static synchronized UpdateManager getInstance(String downloadUrl) {
		if (mSelf == null) {
			mSelf = new UpdateManager(downloadUrl);
		}
		return mSelf;
	}

	/**
	 * 下载版本配置文件
	 */
	public void downloadVersionFile(final DownloadVersionFileListener listener) {
		vFileListener = new DownloadVersionFileWrapper(listener);
		mType = ListenerType.VersionListenerType;
		// The worker thread is created once and reused, so all messages are handled one at a time
		// in posting order.
		if (mThread == null) {
			mThread = new HandlerThread("UpdateManagerThread");
			mThread.start();
			mHandler = new TmsUpdateHandler(mThread.getLooper());
		}
		
		//发消息到工作线程
		Message msg = Message.obtain();
		msg.what = TmsUpdateHandler.MESSAGE_DOWNLOAD_FILES;
		// The listener travels in the message, so each task gets the listener of its own request
		// even if the field is replaced later.
		msg.obj = vFileListener;
		// downloadUrl is used as a plain prefix of the file name.
		FileParams param = new FileParams(downloadUrl + vfName,vfName,vfSavePath);
		Bundle bundle = new Bundle();
		FileParams[] pArr = new FileParams[]{param};
		bundle.putParcelableArray("FileParams", pArr);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * 下载升级文件
	 * @param fileBean 版本文件信息
	 */
	public void downloadUnsFile(VersionFileBean fileBean,final DownloadFileListener listener) {
		tmsFileListener = new DownloadFileWrapper(listener);
		mType = ListenerType.TmsListenerType;
		if (mThread == null) {
			mThread = new HandlerThread("UpdateManagerThread");
			mThread.start();
			mHandler = new TmsUpdateHandler(mThread.getLooper());
		}

		Message msg = Message.obtain();
		msg.what = TmsUpdateHandler.MESSAGE_DOWNLOAD_FILES;
		msg.obj = tmsFileListener;
		
		// One FileParams per TMS name: names [a.uns, b.uns] give two downloads into unsSavePath;
		// an empty list gives an empty array and an empty result vector.
		int count = fileBean.getTmsName().size();
		FileParams[] pArr = new FileParams[count];
		Vector<String> tmsNames = fileBean.getTmsName();
		for(int i=0;i<count;i++){
			String unsName = tmsNames.get(i);
			FileParams param = new FileParams(downloadUrl + unsName,unsName,unsSavePath);  //TMS下载地址，uns的名字，uns的存放本地路径
			pArr[i] = param;
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("FileParams", pArr);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 更新uns文件到pos
	 */
	public synchronized void updateUns(DownloadCallback listener){
		// Progress and outcome of the firmware push go to this wrapper; handlerError and onSuccess
		// clear it after reporting.
		updateListener = new DownloadCallbackWrapper(listener);
		Message msg = Message.obtain();
		msg.what = TmsUpdateHandler.MESSAGE_UPDATE_UNS;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 下载更新最新app
	 * @param fileBean 版本文件信息
	 */
	public void downloadApkFile(VersionFileBean fileBean,final DownloadFileListener listener){
		apkFileListener = new DownloadFileWrapper(listener);
		mType = ListenerType.ApkListenerType;
		if (mThread == null) {
			mThread = new HandlerThread("UpdateManagerThread");
			mThread.start();
			mHandler = new TmsUpdateHandler(mThread.getLooper());
		}

		Message msg = Message.obtain();
		msg.what = TmsUpdateHandler.MESSAGE_DOWNLOAD_FILES;
		msg.obj = apkFileListener;
		String apkName = fileBean.getApkName();
		// The app package is saved in the same folder as the version file.
		FileParams param = new FileParams(downloadUrl + apkName,apkName,vfSavePath);
		FileParams[] pArr = new FileParams[]{param};
		Bundle bundle = new Bundle();
		bundle.putParcelableArray("FileParams", pArr);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs on the UpdateManagerThread looper.
	 */
	class TmsUpdateHandler extends Handler{
		public static final int MESSAGE_DOWNLOAD_FILES = 0x00;
		public static final int MESSAGE_UPDATE_UNS = 0x01;
		
		public TmsUpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MESSAGE_DOWNLOAD_FILES:
				//下载开启异步线程
				DownloadFileListener listener = (DownloadFileListener)msg.obj;
				FileParams[] params = (FileParams[])msg.getData().get("FileParams"); //上面设置到的FileParams[]
				DownloadFileAsynTask downloadTask = new DownloadFileAsynTask(listener); //直接开始下载
				downloadTask.execute(params);
				break;
			case MESSAGE_UPDATE_UNS:
				String mposNameTag;
				try {
					// Uses the sixth character of the terminal name: "L" updates firmware from the
					// fixed file ICBCM35.uns, "I" streams through I_tmsSend, any other letter does
					// nothing and the listener is never called. A name under six characters throws
					// and is reported as DEF_ERROR_PARAMS.
					mposNameTag = LandiTransation.getInstance().getMPosName().substring(5, 6).toUpperCase();
					if(mposNameTag.equals("L")){
					    InnerInstance.getDeviceManager().updateFirmware(unsSavePath + landiUnsName,updateListener);
					}else if(mposNameTag.equals("I")){
						doUpdateISeries();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handlerError(ErrorResult.DEF_ERROR_PARAMS);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 升级I系列POS
	 */
	private void doUpdateISeries(){
		// I_tmsSend is given the folder holding the downloaded uns files.
		I_tmsSend tmsSend = new I_tmsSend(unsSavePath);
		tmsSend.setSendDataDelegate(new I_tmsSend.SendDataDelegate(){
			// Counts the bytes handed to the terminal so far, for this delegate only.
			private int sentLen = 0;

			@Override
			public void willSend(byte[] sendBytes) {
				if(updateListener !=null){
					DebugHelper.fwh("已下载的升级文件：" +  sentLen);
					// Progress is reported before adding the current chunk, against a fixed total:
					// with 1024-byte chunks the first call reports 0, the second 1024.
					updateListener.onDownloadProgress(sentLen,355624);
					sentLen += sendBytes.length;
				}
				
				InnerInstance.getDeviceManager().sendData(sendBytes, false,new ITransactionListeners.MessageCommListener(){
					@Override
					public void onError(int code, String errInfo) {
						handlerError(code);
					}

					@Override
					public void onSendOK() {

					}

					@Override
					public void onRecevie(byte[] data) {
						// Each reply from the terminal is passed back to tmsSend.
						tmsSend.didReceiveData(data);
					}

					@Override
					public void onProgress(byte[] data) {
						
					}	
				});
			}

			@Override
			public void onSuccess() {
				if(updateListener !=null){
					updateListener.onDownloadComplete();
					// Clearing the listener means no later success or error is reported for this
					// update.
					updateListener = null;
				}
			}

			@Override
			public void onError(int error) {
				handlerError(error);
			}
			
		});
		
		// Starts the exchange; everything after this runs through the delegate callbacks.
		tmsSend.SendDLLReady();
	}
	
	/**
	 * 异常处理
	 * @param code 错误码
	 */
	private void handlerError(int code){
		if(updateListener != null){
			updateListener.onDownloadError(code);
			updateListener = null;
		}
	}
}
