/*
 * Drives the real MainActivity under Robolectric from the outside, starting each test from the
 * fresh settings AppTestBase sets, with firstTimeOpenningApp true and prevActions empty. One test
 * checks the five tab titles and the subtitle worked out from fed sensor readings. It also checks
 * the first-run welcome dialog and the location request it leads to. The other test checks that
 * back retraces the visited tabs and then sends the task to the back.
 */
package gov.priretec.ngdc.wmm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsFiveTabsFieldWelcomeAndPermission() throws InterruptedException {
		MainActivity activity = startApp().get();
		FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
		String[] titles = {"My Data", "Compass", "WMM", "CrowdMag", "Settings"};
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++)
			assertEquals(titles[i], ((TextView)tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString());

		// The subtitle shows F of the fed field from the timer each second
		feed(30000, 0, 40000, 0, 100);
		String subtitle = "";
		// The subtitle comes from a timer thread, so this polls up to 50 times at 100 ms, about 5
		// s, idling the main looper each time until a non-zero F shows.
		for (int i = 0; i < 50 && !subtitle.matches("F: [1-9]\\d* nT"); i++) {
			Thread.sleep(100);
			idle();
			subtitle = String.valueOf(activity.getActionBar().getSubtitle());
		}
		assertTrue(subtitle, subtitle.matches("F: \\d+ nT"));
		// The fed field is 30,000 nT north and 40,000 nT down, so F = sqrt(30000² + 40000²) =
		// 50,000 nT. Stripping the non-digits leaves that number, and the 2 nT delta allows for
		// float rounding.
		assertEquals(50000, Integer.parseInt(subtitle.replaceAll("\\D", "")), 2);

		// First run: the welcome dialog, whose Ok asks for the location permission
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome to CrowdMag", shadowOf(welcome).getTitle().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(Settings.firstTimeOpenningApp);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// The granted permission rebuilds the current tab
		tabHost.setCurrentTab(1);
		// Tab 1 is selected first, so the check below shows that rebuilding after the grant keeps
		// the current tab.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		assertTrue(Settings.myLocationPremissionChanged);
		assertEquals(1, tabHost.getCurrentTab());
	}

	@Test
	public void backWalksBackThroughTabs() {
		MainActivity activity = startApp().get();
		FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(2);
		idle();
		tabHost.setCurrentTab(4);
		idle();
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		// Back takes the visits in reverse: from tab 4 to tab 2, then from tab 2 to the start tab
		// 0, which leaves prevActions empty.
		assertEquals(2, tabHost.getCurrentTab());
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertEquals(0, tabHost.getCurrentTab());
		assertTrue(Settings.prevActions.isEmpty());

		// With nothing to walk back to, back sends the app to the background
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
