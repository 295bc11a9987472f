/*
 * Exposes the DeviceManager singleton as an IDevice, or null before DeviceManager.init.
 */
package com.landicorp.icbc.mpos.core;

import com.landicorp.icbc.mpos.core.api.IDevice;

public class InnerInstance {

	public static IDevice getDeviceManager() {
		return DeviceManager.getInstance();
	}

}
