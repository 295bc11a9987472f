/*
 * Stand-in for the terminal maker's comm SDK (not in the repo). Behind it stand the simulated
 * terminals of sim.SimTerminal instead of a Bluetooth link.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.liu.comm.api.DownloadCallback;

import java.util.List;

import sim.SimTerminal;

public class CommunicationManagerBase {

	public enum DeviceCommunicationChannel {
		BLUETOOTH, BLUETOOTH_RAW
	}

	public interface DeviceSearchListener {
		void discoverOneDevice(DeviceInfo devInfo);

		void discoverComplete();
	}

	private static final CommunicationManagerBase INSTANCE = new CommunicationManagerBase();
	/** Names of Bluetooth devices in reach that are no terminal. */
	public static final String OTHER_DEVICE = "Phone-Headset";
	private static volatile boolean searching;

	private SimTerminal terminal;

	public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
		return INSTANCE;
	}

	/** Reports every device in reach on the main thread, then discoverComplete(). */
	public static void searchDevices(final DeviceSearchListener listener, boolean audio, boolean bluetooth,
			long timeout, Context context) {
		searching = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (SimTerminal t : SimTerminal.all()) {
					if (searching) {
						listener.discoverOneDevice(info(t.name, t.address));
					}
				}
				if (searching) {
					listener.discoverOneDevice(info(OTHER_DEVICE, "00:1A:7D:DA:71:13"));
				}
				searching = false;
				listener.discoverComplete();
			}
		});
	}

	private static DeviceInfo info(String name, String address) {
		DeviceInfo info = new DeviceInfo();
		info.setName(name);
		info.setIdentifier(address);
		info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH_RAW);
		return info;
	}

	public static void stopSearchDevices() {
		searching = false;
	}

	/** 0 when a terminal answers at that address. */
	public synchronized int openDevice(String address, CommunicationCallBack callBack) {
		SimTerminal t = SimTerminal.byAddress(address);
		if (t == null) {
			return -1;
		}
		t.connect(callBack);
		terminal = t;
		return 0;
	}

	public synchronized void closeDevice() {
		if (terminal != null) {
			terminal.disconnect();
		}
		terminal = null;
	}

	public void closeResource() {
	}

	public synchronized boolean isConnected() {
		return terminal != null;
	}

	/** Hands the bytes to the terminal, which answers later through the callback. */
	public synchronized int exchangeData(List<Byte> data, long timeout) {
		if (terminal == null) {
			return -1;
		}
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = data.get(i);
		}
		terminal.receive(bytes);
		return 0;
	}

	/** Sends a firmware file to the open terminal; blocks until done. */
	public void downLoad(String path, DownloadCallback callback) {
		SimTerminal t = terminal;
		if (t == null) {
			callback.onDownloadError(-5);
		} else {
			t.downLoad(path, callback);
		}
	}
}
