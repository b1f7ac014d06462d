package gov.priretec.ngdc.wmm2;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, the host here: `mvn -q test -Dtest=AppLauncher`. The host
 * supplies the magnetometer, gravity and accelerometer, a GPS fix and the location permission; the
 * app prints nothing itself, so this prints what a user sees.
 */
public class AppLauncher extends AppTestBase {

	@Test
	public void launch() throws InterruptedException {
		MainActivity activity = startApp().get();
		feedBoulder();
		// MagneticTimeTask posts the subtitle from its timer thread each second
		Thread.sleep(1500);
		idle();

		System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		System.out.println("Action bar: " + activity.getActionBar().getTitle() + " | " + activity.getActionBar().getSubtitle());
		FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
		TabWidget tabs = tabHost.getTabWidget();
		StringBuilder titles = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.append(" [").append(((TextView)tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText()).append("]");
		System.out.println(titles);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabHost.setCurrentTab(i);
			idle();
			activity.invalidateOptionsMenu();
			idle();
			System.out.println("Tab " + (i + 1) + " shows: " + activity.getActionBar().getTitle());
		}
	}
}
