/*
 * Runs a response timer around each exchange when the wait time is positive: a successful send
 * starts it, progress data restarts it, and a reply, error or timeout stops it. With a wait time
 * of zero or less, every callback does nothing, so setWaitTimeout must be called before the send
 * for the timer to run.
 */
package com.landicorp.icbc.mpos.core.callback;

import com.landicorp.icbc.mpos.core.util.MisposTimerhelper;
import com.landicorp.robert.comm.api.CommunicationCallBack;

public class TimeOutCallBack  implements CommunicationCallBack {
    private MisposTimerhelper timerhelper = new MisposTimerhelper();
    /**
     * Wait time passed to startTimeout; it is 0 by default, which turns off all timer handling.
     */
    private int time;
    public void setWaitTimeout(int time)
    {
        this.time = time;
    }

    @Override
    public void onError(int errType, String errMsg) {
            if (time > 0) {
                timerhelper.endTimeout();
            }
    }

    @Override
    public void onProgress(byte[] arg0) {
            if (time > 0) {
                timerhelper.resetTimeout();
            }
    }


    @Override
    public void onReceive(final byte[] data) {
        if (time > 0)
            timerhelper.endTimeout();  //收到回复后停止定时器
    }


    @Override
    public void onSendOK() {
            if (time > 0) {
                // When the timer fires it calls onTimeout, which only ends the timer; a subclass
                // can override onTimeout to react.
                timerhelper.startTimeout(new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                }, time);
            }
    }


    @Override
    public void onTimeout() {
            if (time > 0) {
                timerhelper.endTimeout();
            }
    }
}
