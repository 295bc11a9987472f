package run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher activity (or from another app's intent, the system
 * property "launch", CLASS,KEY=VALUE,...) with the stand-ins, prints each screen and follows the
 * steps given in the system property "steps", separated by ';'. The stand-ins' settings come from
 * system properties too: terminal.FIELD=VALUE for the simulated terminals (appMode, receiptCopies,
 * eSign, losesResults, keyedAmount, ...), host.stopList=CARD,... for the bank host, and serve=FOLDER
 * for the files the update server serves (the step set:KEY=VALUE changes them during a run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws ReflectiveOperationException {
		settings();
		String launch = System.getProperty("launch", "");
		Host host = launch.isEmpty() ? Host.launch(System.out) : Host.launch(System.out, Host.intent(launch));
		host.print();
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println(">>> " + step.trim());
				try {
					host.step(step.trim());
				} catch (RuntimeException e) {
					System.out.println("!!! the run stops at " + step.trim() + ": " + e);
					throw e;
				}
			}
		}
	}

	private static void settings() throws ReflectiveOperationException {
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("terminal.") || key.equals("host.stopList") || key.equals("serve")) {
				Host.set(key, System.getProperty(key));
			}
		}
	}
}
