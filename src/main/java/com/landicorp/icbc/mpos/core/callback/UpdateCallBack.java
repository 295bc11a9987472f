/*
 * Receives the outcome of a firmware download: completion, an error message, or progress as
 * downloaded size out of total file size.
 */
package com.landicorp.icbc.mpos.core.callback;

public interface UpdateCallBack {

    void onDownloadComplete();

    void onDownloadError(String errMsg);

    void onDownloadProgress(int downloadSize, int fileSize);


}
