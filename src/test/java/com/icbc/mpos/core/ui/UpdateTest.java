/*
 * Drives the version-update flow through the app's screens under Robolectric. Each test writes a
 * version list and the files it names into RunApp.updates.root, signs in on one of the two
 * simulated terminals and opens the update entry. It then checks the toast, the screen left on top
 * and where the downloaded bytes ended up: terminal firmware, TMS files or an install intent. One
 * test calls the download task's onPostExecute by reflection with a folder in place of the version
 * file. Another points Config.upd_port at a closed port to see the failure at login.
 */
package com.icbc.mpos.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.icbc.mpos.core.Config;
import com.landicorp.icbc.mpos.core.update.DownloadFileAsynTask;
import com.landicorp.icbc.mpos.core.update.listener.DownloadVersionFileListener;
import com.landicorp.icbc.mpos.core.update.model.VersionFileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import run.Host;
import run.RunApp;
import sim.SimTerminal;

/** Version check, firmware for both terminal series and the APK, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = RunApp.class)
public class UpdateTest {

	private static byte[] serve(String name, String content) throws IOException {
		// Text content is encoded as US-ASCII, so served text files must stay within that
		// character set.
		return serve(name, content.getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] serve(String name, byte[] content) throws IOException {
		// Writes into the update root, replacing any file of the same name; returning the content
		// lets a test compare what was delivered against exactly what was served.
		Files.write(new File(RunApp.updates.root, name).toPath(), content);
		return content;
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// A position-dependent pattern (index 0 gives 7, index 1 gives 38), so a truncated,
			// shifted or zero-filled copy does not compare equal.
			b[i] = (byte) (i * 31 + 7);
		}
		return b;
	}

	/** Signed in on the given terminal (0: L series, 1: I series). */
	private static Host signedIn(int terminal) {
		// Picks the terminal by its list index, logs in, picks the first printer and stops at the
		// cashier screen; tests read the same index from SimTerminal.all() in their assertions.
		return Flows.start().until(MPosListActivity.class).step("item:list=" + terminal).until(LoginActivity.class)
				.step("type:username=001").step("type:password=123456").step("tap:login_button")
				.until(PrinterListActivity.class).step("item:list=0").until(ShouyinActivity.class);
	}

	/** 管理 → 版本更新. */
	private static Host update(Host h) {
		// Callers chain further steps on the returned host, such as tapping okBtn on the
		// confirmation dialog.
		return h.step("tab:3").step("tap:layout_update");
	}

	@Test
	public void nothingNewerSaysSo() {
		// Nothing is written to the update root in this test, so the check ends with the
		// no-new-version toast and the management screen stays on top.
		Host h = update(signedIn(0));
		assertEquals("无新版本", Flows.toast());
		assertEquals(GuanliActivity.class, h.top().getClass());
	}

	@Test
	public void lSeriesFirmwareGoesThroughTheSdkDownload() throws IOException {
		Host h = signedIn(0);
		// Each line is type|version|file names; the APK entry has an earlier version than the one
		// in the APK test, and this test expects only the firmware outcome.
		serve("version.txt", "APK|20150712|mpos.apk\nICBC-LM|1.0.1|ICBCM35.uns\n");
		byte[] firmware = serve("ICBCM35.uns", bytes(5000));
		update(h);
		assertEquals("发现新版本，是否更新？", h.text("show_message"));
		h.step("tap:okBtn");
		assertEquals("升级成功", Flows.toast());
		// The firmware must arrive byte for byte on terminal 0, the one signed in on.
		assertArrayEquals(firmware, SimTerminal.all().get(0).firmware);
		assertEquals(GuanliActivity.class, h.top().getClass());
	}

	@Test
	public void iSeriesFirmwareGoesThroughTheTmsFrames() throws IOException {
		Host h = signedIn(1);
		serve("version.txt", "ICBC-IM|1.0.1|tms.ini|app.bin|param.dat\n");
		serve("tms.ini", "[appinfo]\nappver=V1.0.1\nparamver=P1\n[tmsfile]\napp.bin=V1.0.1\nparam.dat=P1\n");
		byte[] app = serve("app.bin", bytes(6100));
		byte[] param = serve("param.dat", bytes(700));
		update(h).step("tap:okBtn");
		assertEquals("升级成功", Flows.toast());
		SimTerminal terminal = SimTerminal.all().get(1);
		assertArrayEquals(app, terminal.tms.files.get("app.bin"));
		assertArrayEquals(param, terminal.tms.files.get("param.dat"));
		// Besides both files arriving intact, the simulated terminal must have its finished flag
		// set.
		assertTrue(terminal.tms.finished);
		assertEquals(GuanliActivity.class, h.top().getClass());
	}

	@Test
	public void newerApkIsDownloadedAndHandedToTheInstaller() throws IOException {
		Host h = signedIn(0);
		serve("version.txt", "APK|20160101|mpos.apk\n");
		byte[] apk = serve("mpos.apk", bytes(3000));
		update(h).step("tap:okBtn");
		assertEquals("APK下载成功", Flows.toast());
		// The install request is the last intent the host recorded as leaving the app; its data
		// path is read back and compared with the served APK.
		Intent install = h.external.get(h.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void firmwareThenApk() throws IOException {
		Host h = signedIn(0);
		// Firmware and a newer APK are both listed; the firmware is checked on the terminal and
		// the last toast is the APK one, so the APK download still follows the firmware.
		serve("version.txt", "APK|20160101|mpos.apk\nICBC-LM|1.0.1|ICBCM35.uns\n");
		byte[] firmware = serve("ICBCM35.uns", bytes(2000));
		serve("mpos.apk", bytes(100));
		update(h).step("tap:okBtn");
		assertArrayEquals(firmware, SimTerminal.all().get(0).firmware);
		assertEquals("APK下载成功", Flows.toast());
		assertTrue(h.external.get(h.external.size() - 1).getData().getPath().endsWith("mpos.apk"));
	}

	@Test
	public void unreadableVersionFileSaysSo() throws Exception {
		StringBuilder said = new StringBuilder();
		DownloadFileAsynTask task = new DownloadFileAsynTask(new DownloadVersionFileListener() {
			public void onResult(VersionFileBean bean) {
				said.append("result");
			}

			public void onFail(int code, String message) {
				said.append(message);
			}

			public void onDownloading(int totalSize, int progress) {
			}
		});
		// onPostExecute is not public, so it is reached by reflection with the Vector of files it
		// takes, skipping the network download.
		Method done = DownloadFileAsynTask.class.getDeclaredMethod("onPostExecute", Vector.class);
		done.setAccessible(true);
		// a folder where the version file should be: it cannot be opened for reading
		done.invoke(task, new Vector<File>(List.of(Files.createTempDirectory("version").toFile())));
		// Only onFail ran, with the no-new-version-found message; an onResult call would have
		// added text and broken the equality.
		assertEquals("未发现新版本", said.toString());
	}

	@Test
	public void unreachableServerSaysNetworkErrorAndGoesOn() throws IOException {
		// Binding port 0 gets a free port from the OS, and closing the socket at the end of the
		// try leaves that port with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			Config.upd_port = s.getLocalPort();
		}
		Host h = Flows.start().step("item:list=0").step("type:username=001").step("type:password=123456").step("tap:login_button");
		// With the update port closed the login still reports the network-error toast and carries
		// on to the printer list.
		assertEquals("网络异常", Flows.toast());
		// on to the tabs, whose cashier tab asks for the printer
		assertEquals(PrinterListActivity.class, h.top().getClass());
	}
}
