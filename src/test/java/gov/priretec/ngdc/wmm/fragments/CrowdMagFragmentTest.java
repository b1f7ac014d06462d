/*
 * Checks the CrowdMag tab (index 3) and the database status rules behind it. It covers the map web
 * view and its refresh, the survey banner and tab badge that appear on certain resumes, and the My
 * Status dialog with its counts, badges, requirement text and share intent. It also covers opening
 * status once from a notification extra, and the thresholds of each status level. openTab keeps
 * the activity controller so that resume can cycle the lifecycle. sentPoint writes straight into
 * the database, so the counts do not depend on sensors.
 */
package gov.priretec.ngdc.wmm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.UniquePoints;
import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

public class CrowdMagFragmentTest extends AppTestBase {

	/**
	 * Kept by openTab so that resume can cycle pause and resume on the same activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void noUpload() {
		// Runs before every test and ahead of any app start, so each test begins with this network
		// setting.
		Settings.networkItem = Settings.NetworkItem.NO;
	}

	private CrowdMagFragment openTab() {
		controller = startApp();
		activity = controller.get();
		((FragmentTabHost)activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		idle();
		return (CrowdMagFragment)activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.crowdmag_fragment_title));
	}

	private void resume(int times) {
		// Each cycle is one pause and one resume. The resume from opening the tab is the first, so
		// resume(4) brings the count to five.
		for (int i = 0; i < times; i++) controller.pause().resume();
		idle();
	}

	/** Records one point at (lat, lon) and marks it sent, as an accepted upload does. */
	static void sentPoint(DatabaseHandler db, long t, Location loc) {
		SensorsHandler.MagContainer mc = new SensorsHandler.MagContainer();
		mc.setX(20100); mc.setY(2100); mc.setZ(47500);
		// The point's time t is also the key that markAsSent uses, so each call needs a distinct
		// t.
		db.recordData(t, mc, loc);
		db.markAsSent(t, true);
	}

	@Test
	public void mapRefreshAndSurveyBanner() {
		CrowdMagFragment fragment = openTab();
		WebView web = activity.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://maps.example/"));
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_button));
		// The refresh menu item reloads the web view exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		View banner = activity.findViewById(R.id.banner_layout);
		View badge = ((FragmentTabHost)activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(3).findViewById(R.id.tab_notification);
		assertEquals(View.GONE, banner.getVisibility());
		resume(4); // the fifth resume
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Closing the banner also hides the badge on the tab.
		activity.findViewById(R.id.banner_close_button).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, badge.getVisibility());
		// After the close, four more resumes (nine in all) leave it hidden and the fifth (ten)
		// shows it again, so it returns on every fifth resume.
		resume(4);
		assertEquals(View.GONE, banner.getVisibility());
		resume(1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Tapping the banner opens the survey link and clears the badge, and after that five more
		// resumes no longer bring the banner back.
		banner.performClick();
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(Uri.parse("https://survey.example/feedback"), shadowOf(app).getNextStartedActivity().getData());
		resume(5);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void myStatusShowsLevelsRequirementsAndShares() {
		CrowdMagFragment fragment = openTab();
		DatabaseHandler db = DatabaseHandler.getInstance(activity);
		long t0 = 1700000000000L;
		// Latitudes cycle 40, 40.5, 41, 41.5, 42 for i % 5, so the ten points cover five unique
		// locations.
		for (int i = 0; i < 10; i++) sentPoint(db, t0 + i * 1000, fix(40 + (i % 5) * 0.5, -105, 1600));
		// One magtivity spanning the points, marked sent, gives the count of 1.
		db.insertActivity("walk", t0, t0 + 9000);
		db.setActivityHasSent("walk");

		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.my_status_button));
		idle();
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(status.isShowing());
		assertEquals("Points: 10", ((TextView)status.findViewById(R.id.num_of_points_label)).getText().toString());
		assertEquals("Unique Locations: 5", ((TextView)status.findViewById(R.id.uniq_loc_label)).getText().toString());
		assertEquals("Magtivities: 1", ((TextView)status.findViewById(R.id.magtivity_status_label)).getText().toString());
		// Ten points and one magtivity reach no level and show the placeholder, while five unique
		// locations reach bronze.
		assertEquals(R.drawable.ic_placeholder, badge(status, R.id.num_of_points_image));
		assertEquals(R.drawable.ic_bronze, badge(status, R.id.uniq_loc_image));
		assertEquals(R.drawable.ic_placeholder, badge(status, R.id.magtivity_status_image));

		// Clicking a label opens the requirement list for that category. "<-I'm here!" follows the
		// line of the level already reached.
		status.findViewById(R.id.uniq_loc_label).performClick();
		String req = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(req, req.contains("Bronze status: 5 <-I'm here!\nSilver status: 20\n"));
		status.findViewById(R.id.num_of_points_label).performClick();
		// Points have no level yet, so their list carries no marker.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("<-I'm here!"));

		// The negative button shares: a chooser wraps an intent whose stream is a content URI
		// under the app's authority, and the status dialog stays open.
		status.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri image = ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://gov.priretec.ngdc.wmm2", image.getScheme() + "://" + image.getAuthority());
		assertTrue(status.isShowing());
	}

	@Test
	public void statusNotificationOpensMyStatusOnce() {
		// started from an award notification
		activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("status_notify", true)).setup().get();
		idle();
		FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3);
		idle();
		// Arriving at tab 3 opens the status dialog by itself.
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(status.findViewById(R.id.num_of_points_label));
		assertTrue(status.isShowing());
		status.dismiss();
		// Leaving and returning does not reopen it, so the extra is acted on only once.
		tabs.setCurrentTab(4);
		idle();
		tabs.setCurrentTab(3);
		idle();
		assertFalse(status.isShowing());
	}

	private static int badge(AlertDialog dialog, int id) {
		// Returns the resource id the image's drawable was created from, so the test can compare
		// it with drawable ids.
		return shadowOf(((ImageView)dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void statusLevels() {
		DatabaseHandler db = DatabaseHandler.getInstance(app);
		long t0 = 1700000000000L;
		// Latitudes 40.13, 41.13, 42.13 and 43.13 fall in four distinct cells.
		for (int i = 0; i < 4; i++) sentPoint(db, t0 + i * 1000, fix(40.13 + i, -105.3, 1600));
		sentPoint(db, t0 + 5000, null); // no location: counts as a point, not as a cell
		sentPoint(db, t0 + 6000, fix(40.2, -105.3, 1600)); // same quarter-degree cell as the first
		// Six points reach no points level yet.
		assertEquals(Integer.valueOf(6), db.getNumOfPointsStatusInfo().second);
		assertNull(db.getNumOfPointsStatusInfo().first);
		// Four cells reach no level. The fifth cell at latitude 45 gives bronze, which matches the
		// 5 in the requirement text.
		assertEquals(Integer.valueOf(4), db.getUniqueLocationStatusInfo().second);
		assertNull(db.getUniqueLocationStatusInfo().first);
		sentPoint(db, t0 + 7000, fix(45, -105.3, 1600));
		assertEquals(UniquePoints.BRONZE, db.getUniqueLocationStatusInfo().first);
		// Fifteen insertStatus rows lift both unique locations and points to silver, so both
		// levels read these rows as well as recorded points.
		for (int i = 0; i < 15; i++) db.insertStatus(i, 10, 70);
		assertEquals(UniquePoints.SILVER, db.getUniqueLocationStatusInfo().first);
		assertEquals(DatabaseHandler.NumOfPoints.SILVER, db.getNumOfPointsStatusInfo().first);
		// The magtivity level reads Settings.totalMagtivities, and 30 gives silver.
		Settings.totalMagtivities = 30;
		assertEquals(DatabaseHandler.MagtivityPoints.SILVER, db.getMagtivityStatusInfo().first);
	}
}
