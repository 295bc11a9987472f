package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.mpos.core.ui.LogonActivity;
import com.icbc.mpos.core.ui.view.PaintView;
import com.landicorp.icbc.mpos.core.AppPara;
import com.landicorp.icbc.mpos.core.DeviceManager;
import com.landicorp.icbc.mpos.core.PrinterManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import sim.SimTerminal;

/**
 * The host's part of a run: drives the app under Robolectric the way a phone would. It launches
 * the activities the app starts, makes the receipt printer "MPT-II" discoverable while the app
 * searches, keeps what the app prints on it, prints each screen with what came out since the last
 * one (broadcasts, the printer's paper, the terminals' screens) and follows steps:
 * tap:ID|TEXT, type:ID=TEXT, item:ID=INDEX|TEXT, popup:INDEX|TEXT, tab:INDEX, dialog:BUTTON, sign, back,
 * wait:MS (device time), intent:CLASS[,KEY=VALUE...], icon, nextday, gallery:FILE, crop, set:KEY=VALUE.
 */
public class Host {
	public static final String PRINTER_NAME = "MPT-II";
	public static final String PRINTER_ADDRESS = "00:15:83:0C:BF:EB";

	/** The app's activities, bottom first, with whether each is stopped. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Boolean> stopped = new ArrayList<>();
	/** How long the app must be quiet for a step to be over. */
	private static final long QUIET_MS = 1000;
	private final PrintStream out;
	/** Everything the receipt printer received. */
	public final ByteArrayOutputStream paper = new ByteArrayOutputStream();
	/** Intents the app sent outside itself (gallery, installer, home). */
	public final List<Intent> external = new ArrayList<Intent>();
	private BluetoothSocket readSocket;
	private int toastsShown;
	/** What of the broadcasts, the paper and the terminals' screens has been printed. */
	private int broadcastsShown;
	private int paperShown;
	private final int[] screenShown = new int[SimTerminal.all().size()];

	private Host(PrintStream out) {
		this.out = out;
		broadcastsShown = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		toastsShown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		for (int i = 0; i < screenShown.length; i++) {
			screenShown[i] = SimTerminal.all().get(i).screen.size();
		}
	}

	/** Another app's intent from "CLASS,KEY=VALUE,...": the class to start and its string extras. */
	public static Intent intent(String spec) {
		String[] parts = spec.split(",");
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), parts[0].trim());
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			intent.putExtra(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
		}
		return intent;
	}

	/** Starts the app from its launcher activity. */
	public static Host launch(PrintStream out) {
		return launch(out, new Intent(RuntimeEnvironment.getApplication(), LogonActivity.class));
	}

	/** Starts the app from the given intent, as another app starting it would. */
	public static Host launch(PrintStream out, Intent intent) {
		Host host = new Host(out);
		host.start(intent);
		host.settle(5000);
		return host;
	}

	/** Starts an activity of the app on top; the one below it pauses and stops. */
	private void start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			int below = stack.size() - 1;
			if (below >= 0 && !stopped.get(below) && !stack.get(below).get().isFinishing()) {
				stack.get(below).pause().stop();
				stopped.set(below, true);
			}
			stack.add(Robolectric.buildActivity(type, intent).setup());
			stopped.add(false);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Destroys finished activities; the new top comes back to the front. */
	private void finishDone() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				if (!stopped.get(i)) {
					c.pause().stop();
				}
				c.destroy();
				stack.remove(i);
				stopped.remove(i);
			}
		}
		int top = stack.size() - 1;
		if (top >= 0 && stopped.get(top)) {
			stack.get(top).restart().resume();
			stopped.set(top, false);
		}
	}

	/**
	 * Runs the app in real and device time until it has been quiet (nothing for the main thread,
	 * nothing started, no terminal exchange) for QUIET_MS, or ms have passed.
	 */
	public void settle(long ms) {
		long start = System.currentTimeMillis();
		long end = start + ms;
		long quietSince = start;
		do {
			int before = stack.size();
			if (!shadowOf(Looper.getMainLooper()).isIdle() || DeviceManager.isCommunicating) {
				quietSince = System.currentTimeMillis();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// the shadow hands the started intents back newest first
			List<Intent> started = new ArrayList<Intent>();
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				started.add(0, next);
			}
			for (Intent intent : started) {
				next = intent;
				if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.icbc.mpos")) {
					start(next);
				} else {
					// another app's screen comes to the front
					external.add(next);
					out.println("  [request to another app] " + describe(next));
					int top = stack.size() - 1;
					if (top >= 0 && !stopped.get(top) && !stack.get(top).get().isFinishing()) {
						stack.get(top).pause().stop();
						stopped.set(top, true);
					}
				}
			}
			finishDone();
			printerSide();
			if (stack.size() != before) {
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS);
	}

	/** The receipt printer: found while the app discovers, and read once connected. */
	private void printerSide() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
			BluetoothDevice device = adapter.getRemoteDevice(PRINTER_ADDRESS);
			shadowOf(device).setName(PRINTER_NAME);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		try {
			Field f = PrinterManager.class.getDeclaredField("bluetoothSocket");
			f.setAccessible(true);
			BluetoothSocket socket = (BluetoothSocket) f.get(null);
			if (socket != null && socket != readSocket) {
				readSocket = socket;
				final InputStream sink = shadowOf(socket).getOutputStreamSink();
				Thread reader = new Thread(() -> {
					byte[] buf = new byte[1024];
					try {
						int n;
						while ((n = sink.read(buf)) > 0) {
							synchronized (paper) {
								paper.write(buf, 0, n);
							}
						}
					} catch (Exception e) {
						// socket closed
					}
				}, "printer");
				reader.setDaemon(true);
				reader.start();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app run until the given screen is in front (20 s at most). */
	public Host until(Class<? extends Activity> screen) {
		long end = System.currentTimeMillis() + 20000;
		while ((top() == null || top().getClass() != screen) && System.currentTimeMillis() < end) {
			settle(500);
		}
		return this;
	}

	/** The other app answers the app's last request and the app comes back to the front. */
	public Host result(int resultCode, Intent data) {
		int top = stack.size() - 1;
		shadowOf(stack.get(top).get()).receiveResult(external.get(external.size() - 1), resultCode, data);
		if (stopped.get(top)) {
			stack.get(top).restart().resume();
			stopped.set(top, false);
		}
		settle(5000);
		return this;
	}

	/** What the receipt printer printed, as GBK text. */
	public String printed() {
		synchronized (paper) {
			return new String(paper.toByteArray(), Charset.forName("GBK"));
		}
	}

	/** The activity in front, or null once the app has closed. */
	public Activity top() {
		if (stack.isEmpty()) {
			return null;
		}
		Activity a = topWindow();
		if (a instanceof TabActivity) {
			Activity child = ((TabActivity) a).getLocalActivityManager().getCurrentActivity();
			return child != null ? child : a;
		}
		return a;
	}

	private Activity topWindow() {
		return stack.get(stack.size() - 1).get();
	}

	/** The shown view with that id name on the top screen. */
	public View view(String id) {
		int res = RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "com.icbc.mpos");
		if (res == 0) {
			res = RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "android");
		}
		final int wanted = res;
		View found = res == 0 ? null : find(topWindow().getWindow().getDecorView(), v -> v.getId() == wanted);
		if (found == null) {
			// a shown button with that text, for buttons without an id
			found = find(topWindow().getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(id));
		}
		if (found == null) {
			throw new IllegalArgumentException("no view " + id + " on " + top().getClass().getSimpleName() + " (last toast: "
					+ ShadowToast.getTextOfLatestToast() + ")");
		}
		return found;
	}

	/** The first shown view of a view tree that passes the test. */
	private static View find(View v, Predicate<View> test) {
		if (!v.isShown()) {
			return null;
		}
		if (test.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), test);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	public String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Follows one step, lets the app run, and prints the screen. */
	public Host step(String step) {
		int colon = step.indexOf(':');
		String verb = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		String id = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
		String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
		long wait = 5000;
		switch (verb) {
		case "tap":
			view(id).performClick();
			break;
		case "type":
			((EditText) view(id)).setText(value);
			wait = 50;
			break;
		case "item":
			AdapterView<?> list = (AdapterView<?>) view(id);
			int index = position(list, value);
			list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
			break;
		case "popup":
			AdapterView<?> menu = (AdapterView<?>) findOf(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), AdapterView.class);
			int item = position(menu, arg);
			menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
			break;
		case "tab":
			((TabActivity) topWindow()).getTabHost().setCurrentTab(Integer.parseInt(arg));
			break;
		case "dialog":
			Dialog d = ShadowDialog.getLatestDialog();
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.getText().toString().equals(arg)) {
					b.performClick();
				}
			}
			break;
		case "sign":
			sign();
			break;
		case "back":
			top().onBackPressed();
			break;
		case "wait":
			// that much of the device's time passes (time-outs run out), then the app runs on
			wait = Long.parseLong(arg);
			SystemClock.sleep(wait);
			wait = Math.max(wait, 5000);
			break;
		case "intent":
			// another app starts one of the app's activities
			start(intent(arg));
			break;
		case "icon":
			// the app's screens close and a tap on its icon starts it again
			for (ActivityController<? extends Activity> c : stack) {
				c.get().finish();
			}
			finishDone();
			start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), LogonActivity.class));
			break;
		case "nextday":
			// a day has passed since the sign-in (the device's clock can't move here)
			AppPara.getInstance().setLoginDate(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L)));
			break;
		case "set":
			try {
				set(id, value);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("no setting " + id, e);
			}
			wait = 50;
			break;
		case "gallery":
			// the gallery answers the app's pick with that picture file
			result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
			break;
		case "crop":
			result(Activity.RESULT_OK, new Intent().putExtra("data", crop(external.get(external.size() - 1))));
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
		settle(wait);
		print();
		return this;
	}

	/** The item whose position or text is given. */
	private static int position(AdapterView<?> list, String value) {
		if (value.matches("\\d+")) {
			return Integer.parseInt(value);
		}
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (texts(adapter.getView(i, null, list)).contains(value)) {
				return i;
			}
		}
		throw new IllegalArgumentException("no item " + value);
	}

	/**
	 * A setting of the stand-ins: terminal.FIELD for the simulated terminals, host.stopList
	 * (cards, comma separated) for the bank host, serve (a folder) for the update server.
	 */
	public static void set(String key, String value) throws ReflectiveOperationException {
		if (key.startsWith("terminal.")) {
			Field f = SimTerminal.class.getField(key.substring("terminal.".length()));
			for (SimTerminal t : SimTerminal.all()) {
				f.set(t, f.getType() == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
			}
		} else if (key.equals("host.stopList")) {
			RunApp.host.stopList.clear();
			for (String card : value.split(",")) {
				if (!card.trim().isEmpty()) {
					RunApp.host.stopList.add(card.trim());
				}
			}
		} else if (key.equals("serve")) {
			RunApp.updates.root = new File(value);
		} else {
			throw new NoSuchFieldException(key);
		}
	}

	/** The crop app's answer: the middle of the picture at the asked ratio, scaled to the asked size. */
	private static Bitmap crop(Intent request) {
		Bitmap picture = BitmapFactory.decodeFile(request.getData().getPath());
		int ax = request.getIntExtra("aspectX", 1), ay = request.getIntExtra("aspectY", 1);
		int w = Math.min(picture.getWidth(), picture.getHeight() * ax / ay);
		int h = w * ay / ax;
		Bitmap middle = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
		return Bitmap.createScaledBitmap(middle, request.getIntExtra("outputX", w), request.getIntExtra("outputY", h), true);
	}

	/** An intent to another app: its action, data, type and extras. */
	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
		sb.append(intent.getData() != null ? " " + intent.getData() : "").append(intent.getType() != null ? " " + intent.getType() : "");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : new TreeSet<String>(extras.keySet())) {
				sb.append(" ").append(key).append("=").append(extras.get(key));
			}
		}
		return sb.toString();
	}

	/** Draws a signature: four rows of loops across the pad. */
	private void sign() {
		PaintView pad = (PaintView) findOf(top().getWindow().getDecorView(), PaintView.class);
		long t = SystemClock.uptimeMillis();
		float w = pad.getWidth(), h = pad.getHeight();
		for (int row = 0; row < 4; row++) {
			float cy = h * (0.15f + 0.22f * row);
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.05f, cy, 0));
			for (int i = 1; i <= 60; i++) {
				double a = i * 0.9 + row;
				float x = (float) (w * (0.05 + 0.9 * i / 60) + Math.cos(a) * w * 0.03);
				float y = (float) (cy + Math.sin(a) * h * 0.08);
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y, 0));
			}
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 61, MotionEvent.ACTION_UP, w * 0.95f, cy, 0));
		}
	}

	/** The first view of that type in a view tree. */
	private static View findOf(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findOf(((ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Prints the top screen: its activity, the texts shown with their view ids, dialog, toast. */
	public void print() {
		if (stack.isEmpty()) {
			out.println("=== (the app has closed)");
			printOutputs();
			return;
		}
		out.println("=== " + top().getClass().getSimpleName());
		dump(topWindow().getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			out.println("  [dialog] " + texts(d.getWindow().getDecorView()));
		}
		// every toast since the last screen
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			out.println("  [toast] " + toastText(toasts.get(toastsShown)));
		}
		printOutputs();
	}

	private static String toastText(Toast toast) {
		try {
			Field f = ShadowToast.class.getDeclaredField("text");
			f.setAccessible(true);
			return String.valueOf(f.get(org.robolectric.shadow.api.Shadow.extract(toast)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What came out since the last screen: result broadcasts, the printer's paper, the terminals' screens. */
	private void printOutputs() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (; broadcastsShown < sent.size(); broadcastsShown++) {
			Intent b = sent.get(broadcastsShown);
			if ("cn.abel.action.broadcast".equals(b.getAction())) {
				out.println("  [broadcast cn.abel.action.broadcast] RecvData=" + b.getStringExtra("RecvData"));
			}
		}
		byte[] paperNow;
		synchronized (paper) {
			paperNow = paper.toByteArray();
		}
		if (paperNow.length > paperShown) {
			// the slip's text, without the printer's control bytes
			String text = new String(paperNow, paperShown, paperNow.length - paperShown, Charset.forName("GBK"));
			out.println("  [printer]");
			for (String line : text.replaceAll("[\\x00-\\x09\\x0b-\\x1f]", "").split("\n")) {
				out.println("    | " + line);
			}
			paperShown = paperNow.length;
		}
		for (int i = 0; i < screenShown.length; i++) {
			SimTerminal t = SimTerminal.all().get(i);
			for (; screenShown[i] < t.screen.size(); screenShown[i]++) {
				out.println("  [terminal " + t.name + " screen] " + t.screen.get(screenShown[i]));
			}
		}
	}

	private void dump(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		String name = v.getId() > 0 ? name(v.getId()) : "";
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			out.println(indent + "[" + name + "] list of " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()));
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.println(indent + "  " + i + ": " + texts(((ListAdapter) list.getAdapter()).getView(i, null, list)));
			}
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t.getHint() != null) {
				text = "(" + t.getHint() + ")";
			}
			if (!text.isEmpty() || !name.isEmpty()) {
				out.println(indent + "[" + name + "] " + text);
			}
		} else if (v instanceof ImageView && !name.isEmpty() && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			// a picture: its size tells which one it is
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			out.println(indent + "[" + name + "] (picture " + b.getWidth() + "x" + b.getHeight() + ")");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	private static String name(int id) {
		try {
			return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return String.valueOf(id);
		}
	}

	/** All texts of a view tree, joined. */
	public static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty()) {
					sb.append(sb.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
