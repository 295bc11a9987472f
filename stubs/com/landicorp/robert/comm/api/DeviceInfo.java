/*
 * Stand-in for the terminal maker's comm SDK (not in the repo): a found device.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

public class DeviceInfo {
	private String name;
	private String identifier;
	private DeviceCommunicationChannel devChannel;
	private boolean btPairedStatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The Bluetooth address. */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public DeviceCommunicationChannel getDevChannel() {
		return devChannel;
	}

	public void setDevChannel(DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}

	public boolean getBtPairedStatus() {
		return btPairedStatus;
	}

	public void setBtPairedStatus(boolean btPairedStatus) {
		this.btPairedStatus = btPairedStatus;
	}
}
