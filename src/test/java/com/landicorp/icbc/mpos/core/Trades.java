package com.landicorp.icbc.mpos.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.icbc.mpos.api.listener.OpenDeviceListener;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sim.SimTerminal;

/** Test helper: runs ITransation calls to their end on the main looper. */
public class Trades {

	public static class Result implements ResultCallbackListener {
		public TransOutData out;
		public int code = -1;
		public String message;
		public final List<String> progress = new ArrayList<String>();
		public boolean done;

		@Override
		public void onResult(TransOutData result) {
			out = result;
			code = 0;
			done = true;
		}

		@Override
		public void onTransProgressMsg(String trans, String msg) {
			progress.add(msg);
		}

		@Override
		public void onTransFail(int errorCode, String msg, String trans, TransOutData data) {
			code = errorCode;
			message = msg;
			out = data;
			done = true;
		}
	}

	/** Idles the main looper until the condition holds (20 s at most). */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Waits for the end of the call, then for the next second: the app numbers trades by the
	 * second, as trades at a counter never come faster.
	 */
	/** Lets the app and the stand-ins run for ms of real time. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end);
	}

	public static Result await(Result r) {
		until(() -> r.done);
		nextSecond();
		return r;
	}

	/** Waits for the next second of the clock the app numbers trades by. */
	public static void nextSecond() {
		long second = new java.util.Date().getTime() / 1000;
		while (new java.util.Date().getTime() / 1000 == second) {
			SystemClock.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static DeviceInfo device(SimTerminal t) {
		DeviceInfo info = new DeviceInfo();
		info.setName(t.name);
		info.setIdentifier(t.address);
		info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_RAW);
		return info;
	}

	/** Opens the terminal, binds it (A002) and signs the teller in (A003). */
	public static void bindAndLogin(SimTerminal t) {
		final boolean[] open = { false };
		LandiTransation.getInstance().openDevice(device(t), new OpenDeviceListener() {
			@Override
			public void onOpenSucc() {
				open[0] = true;
			}

			@Override
			public void onError(int code, String message) {
			}
		});
		until(() -> open[0]);
		Result bind = new Result();
		LandiTransation.getInstance().bindTerminal(bind);
		assertTrue(bind.message, await(bind).code == 0);
		Result login = new Result();
		LandiTransation.getInstance().login("001", "123456", login);
		assertTrue(login.code + login.message, await(login).code == 0);
	}
}
