package run;

import android.os.Environment;

import com.icbc.mpos.core.Config;
import com.icbc.mpos.core.MyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import sim.BankHost;
import sim.SimTerminal;
import sim.UpdateServer;

/**
 * The Application of runs and tests: starts the stand-ins (bank host, update server, simulated
 * terminals as new), points landimpos.ini at them, then starts the app as it is.
 */
public class RunApp extends MyApplication {
	public static BankHost host;
	public static UpdateServer updates;

	/** The app's process-wide singletons: a new run starts without them, as a new process would. */
	private static final String[][] SINGLETONS = {
			{ "com.icbc.mpos.core.GlobleData", "instance" },
			{ "com.icbc.mpos.core.model.ChannelManage", "channelManage" },
			{ "com.landicorp.icbc.mpos.core.PrinterManager", "instance" },
			{ "com.landicorp.icbc.mpos.core.PrinterManager", "bluetoothSocket" },
			{ "com.landicorp.icbc.mpos.core.PrinterManager", "outputStream" },
			{ "com.landicorp.icbc.mpos.core.update.UpdateManager", "mSelf" } };

	@Override
	public void onCreate() {
		try {
			for (String[] s : SINGLETONS) {
				Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		try {
			host = BankHost.start();
			host.reset();
			updates = UpdateServer.start();
			File dir = new File(Environment.getExternalStorageDirectory(), "mpos");
			updates.root = new File(dir, "server");
			updates.root.mkdirs();
			// nothing newer than this build until a run or test serves more
			try (FileWriter version = new FileWriter(new File(updates.root, "version.txt"))) {
				version.write("APK|" + Config.APP_VER + "|mpos.apk\n");
			}
			SimTerminal.resetAll();
			try (FileWriter ini = new FileWriter(new File(dir, "landimpos.ini"))) {
				ini.write("mpos||127.0.0.1||" + host.port() + "||0||127.0.0.1||" + updates.port() + "\n");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
