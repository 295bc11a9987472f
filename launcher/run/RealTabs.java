/*
 * Lets a TabActivity's tabs run as real activities under Robolectric. The LocalActivityManager
 * shadow keeps one controller per tab id, built on the first startActivity for that id and reused
 * after that, and tracks the tab in front as current. Its lifecycle calls share the stopped set,
 * so stop and restart each happen once per stop and come in Android's order. The three empty
 * shadows take the place of Robolectric's defaults for those classes.
 */
package run;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows fake the tabs and never start their
 * activities; these replace them and implement nothing, so the framework's real tab code runs.
 * The framework's LocalActivityManager cannot start activities under Robolectric, so its
 * stand-in here builds each tab's activity with Robolectric and hands its window to the tab.
 */
public class RealTabs {
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@RealObject
		private LocalActivityManager real;
		/**
		 * Tab controllers by tab id; nothing removes an entry, so going back to a tab resumes its
		 * existing activity instead of building a new one.
		 */
		private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
		/**
		 * Activities of tabs that dispatchStop has stopped; dispatchResume takes the current one
		 * out again.
		 */
		private final Set<Activity> stopped = new HashSet<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// Leaving a tab pauses it, unless it is already stopped or the same tab id is asked
			// for again.
			if (current != null && current != tabs.get(id) && !stopped.contains(current.get())) {
				current.pause();
			}
			current = tabs.get(id);
			if (current == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					current = Robolectric.buildActivity(type, intent).create();
					// a tab's activity is a child of the tab screen
					Field parent = Activity.class.getDeclaredField("mParent");
					parent.setAccessible(true);
					Field host = LocalActivityManager.class.getDeclaredField("mParent");
					host.setAccessible(true);
					parent.set(current.get(), host.get(real));
					Shadows.shadowOf(current.get()).setParent((Activity) host.get(real));
					// A new tab is only started here; dispatchResume below brings it to resumed,
					// for new and reused tabs alike.
					current.start().postCreate(null);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				tabs.put(id, current);
			}
			dispatchResume();
			return current.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !current.get().isFinishing()) {
				// remove returns true only for a stopped activity, and only that one needs restart
				// before resume.
				if (stopped.remove(current.get())) {
					current.restart();
				}
				current.resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null && !stopped.contains(current.get())) {
				current.pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> tab : tabs.values()) {
				// add returns false for a tab that is already stopped, so each tab is stopped
				// once; tabs that are finishing are left alone.
				if (!tab.get().isFinishing() && stopped.add(tab.get())) {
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
