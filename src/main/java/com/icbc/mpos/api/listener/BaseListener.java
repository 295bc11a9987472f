/*
 * Base callback reporting an error as a numeric code with a message.
 */
package com.icbc.mpos.api.listener;

public interface BaseListener {

    public abstract void onError(int code, String message);
}
