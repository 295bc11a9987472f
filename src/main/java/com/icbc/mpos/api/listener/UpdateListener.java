/*
 * Reports an update step by step; each success, progress and failure callback carries the
 * UpdateStep and a message.
 */
package com.icbc.mpos.api.listener;

import com.icbc.mpos.api.model.UpdateStep;

public interface UpdateListener {
    public abstract void onSucc(UpdateStep step, String message);

    public abstract void onProgress(UpdateStep step, String message);

    public abstract void onFail(UpdateStep step, String message);
}
