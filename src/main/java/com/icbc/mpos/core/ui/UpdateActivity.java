/*
 * Runs the update check and download for the app and terminal firmware. On first creation it
 * fetches a version file, compares firmware and app versions, and then either asks the user or
 * closes. Screen state is not set directly: each step posts a sticky broadcast on a per-task
 * action, and the receiver registered between onResume and onPause passes it to setView, so a
 * resumed or recreated screen replays the latest step. The firmware path downloads the file,
 * requests the update through transApi, then flashes it; when both parts are due, the APK download
 * follows.
 */
package com.icbc.mpos.core.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.R;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.MyApplication;
import com.icbc.mpos.util.CommUtil;
import com.landicorp.icbc.mpos.core.LandiTransation;
import com.landicorp.icbc.mpos.core.update.UpdateManager;
import com.landicorp.icbc.mpos.core.update.listener.DownloadFileListener;
import com.landicorp.icbc.mpos.core.update.listener.DownloadVersionFileListener;
import com.landicorp.icbc.mpos.core.update.model.VersionFileBean;
import com.landicorp.icbc.mpos.core.util.APKUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.liu.comm.api.DownloadCallback;

import java.io.File;
import java.util.Vector;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Reads "cmd" as the step and hands it, with the intent, to setView; broadcasts arriving while
	 * finishing are ignored.
	 */
	private BroadcastReceiver stateChangedListener;
	private static final String KEY_VERSIONBEAN = "versionBean";
	private static final String KEY_UPDATE_STEP = "updateStep";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_FILE_SIZE = "fileSize";
	private static final String KEY_DOWN_COUNT = "downCount";

	private VersionFileBean versionBean;
	/**
	 * -1 means not computed in this instance, and getUpdateFlag then falls back to the saved
	 * value; otherwise firmware contributes 1 and APK contributes 2.
	 */
	private int updateFlag = -1;
	private int updateStep = -1;// 1:询问是否更新, 2:显示进度
	private ProgressBar progressBar;
	private TextView tipView;
	private TextView percentView;
	private LinearLayout layoutBtn;
	private LinearLayout layoutProgress;
	private UpdateManager manager;
	private boolean isLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_activity);
		// Decides where a null-target exit goes in nextActivity: to the main tab when true, or
		// just closing when false.
		isLogin = getIntent().getBooleanExtra(NAME_ISLOGIN, false);
		stateChangedListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				if (!isFinishing()) {
					updateStep = data.getIntExtra("cmd", -1);
					setView(updateStep, data);
				}
			}
		};
		progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
		tipView = (TextView) findViewById(R.id.show_message);
		percentView = (TextView) findViewById(R.id.textview_persent);
		layoutBtn = (LinearLayout) findViewById(R.id.layout_btn);
		layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
		Button okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);

		// On recreation only the bean and step are restored, and step 2 gets null data; the sticky
		// intent redelivered on registration in onResume then refills the progress views.
		if (savedInstanceState != null) {
			versionBean = (VersionFileBean) savedInstanceState
					.getSerializable(KEY_VERSIONBEAN);
			updateStep = savedInstanceState.getInt(KEY_UPDATE_STEP);
			setView(updateStep, null);
		} else {
			// Runs only on a fresh start, so recreation does not download the version file again.
			start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering for a sticky action immediately delivers the last posted intent, which
		// replays the current step.
		registerReceiver(stateChangedListener, new IntentFilter(
				getDialogChangedAction()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, only the latest sticky intent is kept, and it is applied on the next
		// resume.
		unregisterReceiver(stateChangedListener);
	}

	/** 显示提示 */
	private void showDialog(String msg) {
		// Step 1 shows the ask-to-update buttons.
		sendStickyBroadcast(new Intent(getDialogChangedAction()).putExtra(
				"cmd", 1).putExtra(KEY_MESSAGE, msg));
	}

	private void changeView(String msg, int fSize, int downCount) {
		// Step 2 shows progress; the units of fSize and downCount depend on the caller: file sizes
		// for downloads, frame counts for flashing.
		sendStickyBroadcast(new Intent(getDialogChangedAction())
				.putExtra("cmd", 2).putExtra(KEY_FILE_SIZE, fSize)
				.putExtra(KEY_DOWN_COUNT, downCount).putExtra(KEY_MESSAGE, msg));
	}

	/**
	 * Yields "<package>:dialog@<taskId>", using the parent's task when embedded, so for task 12
	 * only receivers listening on "...:dialog@12" get the updates.
	 */
	protected String getDialogChangedAction() {
		int taskId = getTaskId();
		Activity parent = getParent();
		if (parent != null) {
			taskId = parent.getTaskId();
		}
		return new StringBuilder(getPackageName()).append(":dialog@")
				.append(taskId).toString();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// updateFlag is not saved here; getUpdateFlag recovers it from the value stored in
		// MyApplication.
		outState.putSerializable(KEY_VERSIONBEAN, versionBean);
		outState.putInt(KEY_UPDATE_STEP, updateStep);
		super.onSaveInstanceState(outState);
	}

	/** 步骤1-查询，步骤2-下载，其他-检查， */
	private void setView(int step, Intent data) {
		switch (step) {
		case 1:
			tipView.setText("发现新版本，是否更新？");
			layoutBtn.setVisibility(View.VISIBLE);
			layoutProgress.setVisibility(View.GONE);
			break;
		case 2:
			if(data != null){
				String message = data.getStringExtra(KEY_MESSAGE);
				tipView.setText(message);
				int fileSize = data.getIntExtra(KEY_FILE_SIZE, 0);
				int downCount = data.getIntExtra(KEY_DOWN_COUNT, 0);
				layoutBtn.setVisibility(View.GONE);
				layoutProgress.setVisibility(View.VISIBLE);
				// A size of 0, as sent when a phase starts, resets the bar to 0% in the else
				// branch.
				if (fileSize > 0) {
					// Counts outside 0..fileSize leave the bar at its previous value.
					if (downCount >= 0 && downCount <= fileSize) {
						// The long cast keeps downCount * 100 from overflowing int for large
						// counts; for example, 512000 of 2048000 gives 25.
						int percent = (int) ((long) downCount * 100 / fileSize);
						progressBar.setProgress(percent);
						percentView.setText(new StringBuilder()
								.append(percent).append("%").toString());
						// For example, 1048576 of 2097152 appends "(1.00M/2.00M)".
						if (fileSize > 1024) {// 总数据不足1K不显示
							tipView.append("("
									+ String.format("%.2f",
											(downCount / 1024.0 / 1024.0))
									+ "M/"
									+ String.format("%.2f",
											(fileSize / 1024.0 / 1024.0))
									+ "M)");
						}
					}
				} else {
					progressBar.setProgress(0);
					percentView.setText("0%");
				}
			}
			break;
		// Covers -1 from a fresh start or any unknown step.
		default:
			tipView.setText("正在检查版本...");
			layoutBtn.setVisibility(View.GONE);
			layoutProgress.setVisibility(View.GONE);
			break;
		}

	}

	private void start() {
		this.downloadVersionFile();
	}

	// 开始更新流程
	private void downloadVersionFile() {
		// Without a network, the screen exits with a message and no request is made.
		if (!CommUtil.networkIsAvailable(this)) {
			this.finish("请检查网络是否正常", null);
		} else {
			this.getManager().downloadVersionFile(
					new DownloadVersionFileListener() {
						@Override
						public void onResult(VersionFileBean vfile) {
							// 保存成功，则检查版本
							MyApplication.getApp().saveVersionInfo(vfile);
							versionBean = vfile;
							// Any exception from the comparison, such as a non-numeric terminal
							// version, ends the screen with the re-sign-in message.
							try {
								checkVer();
							} catch (Exception e) {
								UpdateActivity.this.finish("版本号不正确，请重新签到",
										null);
							}
						}

						@Override
						public void onFail(int result, String errInfo) {
							UpdateActivity.this.finish(errInfo, null);
						}

						@Override
						public void onDownloading(int fileSize, int currentSize) {
						}

						@Override
						public void onResult(Vector<File> files) {
						}
					});
		}
	}

	private void checkVer() throws Exception {
		String curTmsVerStr = LandiTransation.getInstance().getMposVersionNo();// 取终端上的TMS版本号
		// parseInt throws NumberFormatException on a non-numeric string, which propagates to the
		// caller's catch.
		int curTmsVer = Integer.parseInt(curTmsVerStr);
		boolean isUpdateUns = versionBean.getTmsVer() > curTmsVer;// 比较固件版本
		boolean isUpdateApk = versionBean.getApkVer() > Config.APP_VER;// 比较APK版本号
		// 0:无更新, 1:固件, 2:APK, 3:固件和APK
		this.updateFlag = (isUpdateUns ? 1 : 0) + (isUpdateApk ? 2 : 0);
		// Persisted so that getUpdateFlag can recover it after the activity is recreated.
		MyApplication.getApp().saveUpdateFlag(this.updateFlag);
		if (this.updateFlag != 0) {
			this.showDialog("发现新版本是否更新?");
		} else {
			this.finish("无新版本", null);
		}
	}

	/**
	 * Navigates, shows the message, then removes the sticky broadcast so a later launch does not
	 * replay this run's last step.
	 */
	private void finish(String msg, Class<? extends Activity> activity) {
		nextActivity(activity);
		toastMsg(msg);
		removeStickyBroadcast(new Intent(this.getDialogChangedAction()));
	}

	/**
	 * A non-null target is started before closing; a null target defers to isLogin.
	 */
	private void nextActivity(Class<? extends Activity> nextAct) {
		if (nextAct == null) {
			if (this.isLogin) {
				this.startMainTabActivity();
			} else {
				this.finish();
			}
		} else {
			startActivity(new Intent(this, nextAct));
			this.finish();
		}
	}

	private void toastMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Back is swallowed, so only the OK and cancel buttons leave this screen.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okBtn:
			// Flags 1 and 3 start with the firmware; for 3, finishUpdateUNS continues with the APK
			// afterwards.
			switch (getUpdateFlag()) {
			case 1:
			case 3:
				this.downloadUns();
				break;
			case 2:
				this.downloadApk();
				break;
			default:
				this.finish("不需要更新",null);
				break;
			}
			break;
		case R.id.cancelBtn:
			nextActivity(null);
			break;
		default:
			break;
		}

	}

	private void downloadUns() {
		// Passing 0, 0 resets the progress to 0% for the new phase.
		this.changeView("正在下载固件" + MyApplication.getApp().getStringValue(Config.KEY_UNS_VERSION_NAME), 0, 0);
		this.getManager().downloadUnsFile(versionBean,
				new DownloadFileListener() {
					@Override
					public void onResult(Vector<File> files) {
						DebugHelper.fwh("固件下载完成");
						requestUpdateUns();
					}

					@Override
					public void onFail(int result, String errInfo) {
						finishUpdateUNS(errInfo, null);
					}

					@Override
					public void onDownloading(int fsize, int currentSize) {
						changeView("正在下载"
								+ MyApplication.getApp().getStringValue(Config.KEY_UNS_VERSION_NAME),
								fsize, currentSize);
					}
				});
	}

	private void downloadApk() {
		this.changeView("正在下载" + MyApplication.getApp().getStringValue(Config.KEY_APP_VERSION_NAME), 0, 0);
		this.getManager().downloadApkFile(versionBean,
				new DownloadFileListener() {
					@Override
					public void onResult(Vector<File> files) {
						DebugHelper.fwh("apk下载完成");
						// Only the first file is installed; the screen is finished before the
						// installer is launched.
						if (files != null && files.size() > 0) {
							finish("APK下载成功", null);
							APKUtil.installApk(files.get(0),
									MyApplication.getApp());
						} else {
							finish("找不到APP安装文件", null);
						}
					}

					@Override
					public void onFail(int result, String errInfo) {
						finish(errInfo, null);
					}

					@Override
					public void onDownloading(int fileSize, int currentSize) {
						changeView("正在下载" + MyApplication.getApp().getStringValue(Config.KEY_APP_VERSION_NAME),
								fileSize, currentSize);
					}
				});
	}

	private void requestUpdateUns() {
		changeView("固件更新中，请勿断电", 0, 0);
		// The update request goes through transApi before flashing; a failure with return code 89
		// routes the exit to LoginActivity.
		Config.transApi.updateVer(new ResultCallbackListener() {
			@Override
			public void onTransFail(int reason, String exceptionMsg,
					String curTrans, TransOutData data) {
				if (data != null && TransOutData.RETURN_CODE_89.equals(data.resCode)) {
					finishUpdateUNS(exceptionMsg, LoginActivity.class);
				} else {
					finishUpdateUNS(exceptionMsg, null);
				}
			}

			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				DebugHelper.fwh("onTransProgressMsg:" + msg);
			}

			@Override
			public void onResult(TransOutData data) {
				// 直接更新UNS
				doUpdateUns();
			}
		});
	}

	private void doUpdateUns() {
		// Flash progress arrives as frames and goes through the same progress step as downloads.
		this.getManager().updateUns(new DownloadCallback() {
			@Override
			public void onDownloadProgress(int currentFrame, int allFrames) {
				changeView("固件更新中，请勿断电", allFrames, currentFrame);
			}

			@Override
			public void onDownloadError(int reason) {
				finishUpdateUNS("固件升级失败" + reason, null);
			}

			@Override
			public void onDownloadComplete() {
				// 固件升级成功
				finishUpdateUNS("升级成功", null);
			}
		});
	}

	private int getUpdateFlag() {
		if (updateFlag == -1) {// 未设置时从保存的值中读取
			String temp = MyApplication.getApp()
					.getStringValue(Config.KEY_UPDATE_FLAG);
			if (temp != null) {
				// Integer.valueOf throws NumberFormatException if the stored text is not numeric.
				this.updateFlag = Integer.valueOf(temp);
			}
		}
		return this.updateFlag;
	}

	private void finishUpdateUNS(String msg, Class<? extends Activity> activity) {
		// When both updates are due, the firmware outcome (success or failure) is only toasted and
		// the APK download starts, so any activity target is dropped.
		if (this.getUpdateFlag() == 3) {
			toastMsg(msg);
			this.downloadApk();
		} else {
			this.finish(msg, activity);
		}
	}

	private UpdateManager getManager() {
		if (this.manager == null) {
			StringBuffer buffer = new StringBuffer("http").append("://").append(Config.upd_ip).append(":").append(Config.upd_port).append("/mpos/");
			String downloadUrl = buffer.toString();
			this.manager = UpdateManager.getInstance(downloadUrl);
		}
		return this.manager;
	}
}
