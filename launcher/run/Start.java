package run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher activity with the stand-ins, prints each screen and
 * follows the steps given in the system property "steps", separated by ';'.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() {
		Host host = Host.launch(System.out);
		host.print();
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			if (!step.trim().isEmpty()) {
				System.out.println(">>> " + step.trim());
				host.step(step.trim());
			}
		}
	}
}
