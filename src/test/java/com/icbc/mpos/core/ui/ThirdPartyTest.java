/*
 * Robolectric tests of the entry point other apps use. Each call launches IcbcActivity with a
 * pipe-separated SendData string, and the app replies with a broadcast whose RecvData the tests
 * read back. A request starts with a four-digit code, followed by fields tagged with three-digit
 * prefixes. The replies checked here carry a 039 result field and a 999 message field. Most trades
 * need the silent MIS mode set on the simulated terminal before sign-in, and the last test drives
 * the shop-logo screen from the management tab instead.
 */
package com.icbc.mpos.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.icbc.mpos.IcbcActivity;
import com.icbc.mpos.api.model.TradeState;
import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.ui.third.ThirdConsumeActivity;
import com.icbc.mpos.core.ui.third.ThirdLoginActivity;
import com.icbc.mpos.core.ui.third.ThirdResultActivity;
import com.icbc.mpos.core.ui.third.ThirdSignActivity;
import com.landicorp.icbc.mpos.core.LandiTransation;
import com.landicorp.icbc.mpos.core.db.SqliteDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import run.Host;
import run.RunApp;
import sim.SimTerminal;

/** Other apps' entry (IcbcActivity with SendData, answered by broadcast) and the shop logo. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = RunApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThirdPartyTest {

	private static Host call(String sendData) {
		// Each call starts a fresh activity with its own Host and discards that run's console
		// output.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IcbcActivity.class).putExtra("SendData", sendData);
		return Host.launch(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()), intent);
	}

	/** The RecvData of the last result broadcast. */
	private static String answer() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Walks the broadcasts from newest to oldest, so the answer to the latest call wins;
		// returns null when none was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("cn.abel.action.broadcast".equals(sent.get(i).getAction())) {
				return sent.get(i).getStringExtra("RecvData");
			}
		}
		return null;
	}

	/** Signed in today on a terminal in silent (MIS) mode, the mode other apps trade in. */
	private static void signedInSilent() {
		SimTerminal.all().get(0).appMode = "1";
		Flows.signedIn();
	}

	private static File picture(String name, int size) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// Creates a blue PNG of size by size/2, so 400 gives 400x200 and the width of the saved
		// logo can be checked.
		Bitmap b = Bitmap.createBitmap(size, size / 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void setLogoSavesThePictureOrSaysWhy() throws IOException {
		// Removes any earlier logo, so the file check after the call proves this call wrote it.
		new File(Config.IMAGE_AUTO_LOGO_FILE).delete();
		call("1038|050" + picture("logo.png", 400).getPath());
		assertTrue(answer(), answer().startsWith("1038|") && answer().contains("|03900|999LOGO设置成功"));
		assertTrue(new File(Config.IMAGE_AUTO_LOGO_FILE).isFile());
		// The app is not bound, so start shows the terminal list, and back reveals the login
		// screen showing the logo.
		Host h = Flows.start();
		h.step("back");
		assertTrue(h.top() instanceof LoginActivity);
		assertEquals(400, ((android.graphics.drawable.BitmapDrawable) ((ImageView) h.view("imageView_logo")).getDrawable()).getBitmap().getWidth());

		call("1038|050/nowhere/logo.png");
		assertTrue(answer(), answer().contains("|03903|999找不到对应地址的图片"));
		File big = new File(Environment.getExternalStorageDirectory(), "big.png");
		try (FileOutputStream out = new FileOutputStream(big)) {
			// 1600 KiB of zeros, refused on size.
			out.write(new byte[1600 * 1024]);
		}
		call("1038|050" + big.getPath());
		assertTrue(answer(), answer().contains("|999图片太大"));
		File text = new File(Environment.getExternalStorageDirectory(), "logo.txt");
		// A file that exists but is not a picture gets the failure answer rather than the
		// not-found answer.
		Files.write(text.toPath(), "not a picture".getBytes());
		call("1038|050" + text.getPath());
		assertTrue(answer(), answer().contains("|03903|999LOGO设置失败"));
	}

	@Test
	public void consumeFromAnotherAppIsSignedAndAnswered() {
		signedInSilent();
		// Field 004 holds 1250, shown as ￥12.50, and app flow number F0001 is later used to find
		// the stored record.
		Host h = call("1001|011F0001|0041250|620ref-7|061商品|062书");
		assertEquals(ThirdConsumeActivity.class, h.top().getClass());
		assertEquals("￥12.50", h.text("tv_amount"));
		// the screen's buttons call confirm and cancel from the layout
		((ThirdConsumeActivity) h.top()).confirm(null);
		// Gives the trade time to run against the simulated terminal and host before the signature
		// screen is checked.
		h.settle(5000);
		assertEquals(ThirdSignActivity.class, h.top().getClass());
		h.step("sign").step("tap:okBtn");
		String answer = answer();
		assertTrue(answer, answer.startsWith("1001|011F0001|0041250|620ref-7|03900|999交易成功"));
		// The card number may come back masked or in full.
		assertTrue(answer, answer.contains("622202******3445") || answer.contains("6222020200112233445"));
		assertEquals(TradeState.SIGNED, LandiTransation.getInstance().queryTradeRecordByAppNo("F0001").getTradeState());
	}

	@Test
	public void consumeCallsThatCannotRun() {
		// not bound: the terminal list over the login screen
		Host first = call("1001|011F0002|004100");
		assertEquals(MPosListActivity.class, first.top().getClass());
		assertEquals(ThirdLoginActivity.class, first.step("back").top().getClass());
		Flows.signedIn();
		// standard (POS) mode refuses other apps' trades
		call("1001|011F0002|004100");
		assertTrue(answer(), answer().contains("|999拒绝第三方pos模式下交易"));
		SimTerminal.all().get(0).appMode = "1";
		// After the simulated terminal switches to MIS mode, terminal sign-in is run again and
		// given 1500 ms before the next call.
		LandiTransation.getInstance().termLogin(new com.landicorp.icbc.mpos.core.Trades.Result());
		com.landicorp.icbc.mpos.core.Trades.idle(1500);
		call("1001|011F0002");
		assertTrue(answer(), answer().contains("|03903|999参数不正确：金额为空"));
		// Thirteen amount digits, one more than the twelve allowed.
		call("1001|011F0002|0041234567890123");
		assertTrue(answer(), answer().contains("|999参数不正确：金额长度>12"));
		Host back = call("1001|011F0003|004100");
		// Backing out of the consume screen answers with result 01.
		back.step("back");
		assertTrue(answer(), answer().contains("|03901|999取消交易"));
		// A bare 10 is refused as invalid parameters.
		call("10");
		assertTrue(answer(), answer().contains("|999交易参数不合法"));
	}

	@Test
	public void resultQueryShowsEachTradeState() {
		signedInSilent();
		// An app flow number with no stored trade still opens the result screen, and that screen's
		// back button sends the not-found answer.
		Host h = call("1015|011NOPE");
		assertEquals(ThirdResultActivity.class, h.top().getClass());
		assertEquals("无原交易记录", h.text("tv_result"));
		h.step("tap:btn_back");
		assertTrue(answer(), answer().contains("|999无原交易记录"));

		// A trade run directly through the API is left unsigned, and the result screen then offers
		// to sign it again.
		LandiTransation.getInstance().consume("2.00", "F0100", new com.landicorp.icbc.mpos.core.Trades.Result());
		com.landicorp.icbc.mpos.core.Trades.idle(2000);
		h = call("1015|011F0100");
		assertEquals("未签名", h.text("tv_tradestate"));
		assertEquals("重新签名", h.text("btnException"));
		h.step("tap:btnException");
		assertEquals(ThirdSignActivity.class, h.top().getClass());
		// Cancelling the signature still answers success with 00.
		h.step("tap:cancelBtn");
		assertTrue(answer(), answer().contains("|03900|999交易成功"));
		h = call("1015|011F0100");
		assertEquals("交易成功", h.text("tv_tradestate"));
		// Forcing the stored state to UNKNOW makes the result query answer 02.
		SqliteDbHelper.getInstance().updateTradeStateByAppFlowNo(TradeState.UNKNOW, "F0100");
		call("1015|011F0100").step("tap:btn_back");
		assertTrue(answer(), answer().contains("|03902|999未知交易状态"));
	}

	@Test
	public void detailQueryFromAnotherApp() {
		signedInSilent();
		assertEquals(DetailQueryActivity.class, call("1037").top().getClass());
	}

	@Test
	public void shopLogoIsPickedCroppedSavedAndReset() {
		// The logo screen asks for a picture before saving. Picking runs two outside activities, a
		// gallery pick and then a crop; each is captured in h.external and answered through
		// h.result, with the crop returning its bitmap in the data extra.
		Host h = Flows.signedIn().step("tab:3").step("tap:layout_setlogo");
		h.step("tap:sureuse");
		assertEquals("请选择图片!", Flows.toast());
		h.step("tap:comeinpicture");
		Intent pick = h.external.get(h.external.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		h.result(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = h.external.get(h.external.size() - 1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);
		h.result(Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		h.step("tap:sureuse").step("dialog:确定");
		assertEquals("设置Logo成功", Flows.toast());
		assertTrue(new File(Config.IMAGE_AUTO_LOGO_FILE).isFile());
		// a dismissed question leaves the buttons working
		h.step("tap:picdefault");
		Dialog asked = ShadowDialog.getLatestDialog();
		asked.cancel();
		h.settle(100);
		h.step("tap:picdefault");
		// A second tap opens a new dialog instead of reusing the cancelled one, and confirming it
		// resets the logo by deleting the saved file.
		assertNotSame(asked, ShadowDialog.getLatestDialog());
		h.step("dialog:确定");
		assertTrue(!new File(Config.IMAGE_AUTO_LOGO_FILE).exists());
	}
}
