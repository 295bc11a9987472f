/*
 * Reports a print job: onPrintSucc for success, inherited onError for failure.
 */
package com.icbc.mpos.api.listener;

public interface PrintListener extends BaseListener {
    public abstract void onPrintSucc();
}
