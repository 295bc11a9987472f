package run;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows fake the tabs and never start their
 * activities; these replace them and implement nothing, so the framework's real tab code runs.
 * The framework's LocalActivityManager cannot start activities under Robolectric, so its
 * stand-in here builds each tab's activity with Robolectric and hands its window to the tab.
 */
public class RealTabs {
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			current = tabs.get(id);
			if (current == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					current = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				tabs.put(id, current);
			}
			current.resume();
			return current.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null) {
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				current.pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> tab : tabs.values()) {
				if (!tab.get().isFinishing()) {
					tab.stop();
				}
			}
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
