package com.icbc.mpos.core.ui;

import java.io.OutputStream;
import java.io.PrintStream;

import org.robolectric.shadows.ShadowToast;

import run.Host;

/** Test helper: the app from its start, driven as the start command drives it. */
public class Flows {
	private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

	public static Host start() {
		return Host.launch(QUIET);
	}

	/** Bound to the first terminal, teller signed in, printer chosen: the cashier tab. */
	public static Host signedIn() {
		return start().until(MPosListActivity.class).step("item:list=0").until(LoginActivity.class)
				.step("type:username=001").step("type:password=123456").step("tap:login_button")
				.until(PrinterListActivity.class).step("item:list=0").until(ShouyinActivity.class);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
