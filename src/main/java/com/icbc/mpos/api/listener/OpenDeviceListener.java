/*
 * Reports device opening: onOpenSucc for success, inherited onError for failure.
 */
package com.icbc.mpos.api.listener;

public interface OpenDeviceListener extends BaseListener {
    public abstract void onOpenSucc();

}
