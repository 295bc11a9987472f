/*
 * Wraps a main-looper Handler as a single one-shot timeout. startTimeout posts a Runnable after a
 * delay and first removes any pending one. resetTimeout cancels it only while canReset is true,
 * and endTimeout cancels it in every case and restores the 15-second default. The runnable field
 * tells whether a timeout is pending and is cleared on cancel, not when the Runnable fires.
 */
package com.landicorp.icbc.mpos.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler类型的定时器
 * 
 * 
 */
public class MisposTimerhelper {
	// 定义Handler，保证Runnable在UI线程执行
	private Handler handler = new Handler(Looper.getMainLooper());
	// 定时Runnable
	private Runnable runnable = null;
	// 定时时间
	private int timeout = 15*1000;
	// 是否可以重置定时器（即定时器失效）
	private boolean canReset = true;

	/**
	 * 开始定时，超时时调用函数run
	 * 
	 * @param run
	 *            超时要执行的函数
	 * @param timeOut
	 *            定时时间
	 */
	public void startTimeout(Runnable run, int timeOut) {
		// Only one timeout is pending at a time; a null run cancels the old one without posting a
		// new one, and the field still points at the cancelled Runnable.
		if (this.runnable != null) {
			handler.removeCallbacks(this.runnable);
		}
		if (run!=null) {
			this.runnable = run;
			this.timeout = timeOut;
			// The delay is in milliseconds, and the Runnable runs on the main thread.
			handler.postDelayed(this.runnable, this.timeout);
		
		}
		
	}

	/**
	 * 设置是否可以重置定时器, 大部分情况下，用户按键后，需要将定时器停止，该定时器用于设置是否可以重置
	 * 
	 * @param canReset
	 *            true:可以重置，也就是执行resetTimeout()函数将定时停止，false,不可以重置
	 */
	public void setCanReset(boolean canReset) {
		this.canReset = canReset;
	}

	/**
	 * 重置定时器
	 */
	public void resetTimeout() {
		// 当runnable和canReset同时生效时才重置（停止）定时器
		if (runnable != null && canReset) {
			// A locked timer (canReset false) keeps running here and can only be stopped by
			// endTimeout.
			handler.removeCallbacks(runnable);
			// 重置后置空
			runnable = null;
		}
	}

	/**
	 * 结束定时器
	 */
	public void endTimeout() {
		// 当runnable不为空时才结束（停止）定时器
		if (runnable != null) {
			handler.removeCallbacks(runnable);
			// Only endTimeout restores the 15000 ms default; resetTimeout leaves the last timeout
			// value.
			timeout = 15*1000;
			runnable = null;
		}
	}

}
