/*
 * Drives ReportingService against a local MeasurementServer on port 443 and checks what reaches
 * it, which rows stay unsent and what credit and award notifications follow. Each test starts the
 * app, records points through RecordingService or DatabaseHandler, stores magtivities and calls
 * ReportingService.report, whose work runs on plain threads. settle joins those threads and then
 * drains the main looper, so assertions run only after the upload has finished. Cases cover repeat
 * reports, network off, a refused app id, flight mode, the connectivity broadcast, a Messenger
 * reply, My Status refresh and the 1000-row limit per upload.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import gov.priretec.ngdc.standin.MeasurementServer;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.ActivityContainer;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.StatusContainer;
import gov.priretec.ngdc.wmm.fragments.CrowdMagFragment;
import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Uploads to the measurement server stand-in (www.ngdc.priretec.gov on 127.0.0.1:443). */
public class ReportingServiceTest extends AppTestBase {

	protected MeasurementServer server;
	private Set<Thread> before;
	private DatabaseHandler db;
	private MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new MeasurementServer(443, new File("target/standin/server.p12"), null);
		// Threads alive before the app starts, so settle joins only those started later.
		before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		activity = startApp().get();
		settle();
		db = DatabaseHandler.getInstance(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for the plain threads the app started (report()), then runs the main looper. */
	private void settle() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads with the default Thread-N names are joined, for at most 20 s each.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
		}
		idle();
	}

	/** Records n points as the recording alarm does, one every few ms, moving 0.3 degrees east each. */
	private long walk(int n) throws Exception {
		feedBoulder();
		long start = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			// 0.3 degrees of longitude per step puts each point in its own cell; the latitude
			// carries seven decimals to check rounding on upload.
			moveTo(40.0123456, -105.0 + 0.3 * i, 1600);
			RecordingService.onHandleIntentStaticFix(app, false);
			// Sleeping keeps the timestamps distinct and increasing.
			Thread.sleep(3);
		}
		return start;
	}

	/** Stop -> Save in My Data: the magtivity is stored and reported. */
	private void save(String name, long start) throws Exception {
		// Ensures the magtivity's end lies after the last point recorded by walk.
		Thread.sleep(3);
		db.insertActivity(name, start, System.currentTimeMillis());
		ReportingService.report(activity);
		settle();
	}

	private int unsent() {
		// Rows from time 0 to now that getDataForWebApp still returns, that is, those the server
		// has not yet accepted.
		return db.getDataForWebApp(0, System.currentTimeMillis()).size();
	}

	@Test
	public void walkingMagtivityIsPostedOnceAndCredited() throws Exception {
		save("Walk", walk(12));

		assertEquals(1, server.posts.size());
		assertEquals("/crowdmag/measurements", server.paths.get(0));
		assertEquals(12, server.entries.size());
		for (Map<String, Object> e : server.entries) {
			assertEquals(40.0123456, ((Number)e.get("latitude")).doubleValue(), 1e-5);
			// A scale of at most 5 means coordinates are sent with at most five decimals.
			assertTrue(new BigDecimal(e.get("latitude").toString()).scale() <= 5);
			assertTrue(new BigDecimal(e.get("longitude").toString()).scale() <= 5);
		}
		assertEquals(0, unsent());
		assertTrue(db.getActivities().get(0).isSentToWebApp());
		assertEquals(1, Settings.totalMagtivities);
		// 12 points 0.3 degrees apart: 12 quarter-degree cells, one point each
		assertEquals(12, (int)db.getNumOfPointsStatusInfo().second);
		assertEquals(12, (int)db.getUniqueLocationStatusInfo().second);
		// the 5th cell earned Bronze for areas; the notification opens My Status
		Notification award = notifications().getNotification(1001);
		assertEquals("Congratulations, you have earned Bronze status for areas covered!", award.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(award.contentIntent).getSavedIntent().getBooleanExtra("status_notify", false));
		assertEquals(1, notifications().size());

		// A second report with nothing pending posts nothing and credits nothing more.
		ReportingService.report(app);
		settle();
		assertEquals(1, server.posts.size());
		assertEquals(1, Settings.totalMagtivities);
	}

	@Test
	public void refusedOrForbiddenUploadLeavesRowsUnsent() throws Exception {
		long start = walk(12);
		// With network set to NO, save stores the magtivity but sends nothing.
		Settings.networkItem = Settings.NetworkItem.NO;
		save("Walk", start);
		// The server now refuses the app's id: no post is recorded, rows stay unsent and no credit
		// or status cell is stored.
		server.appId = "another.app";
		assertEquals(12, unsent());

		Settings.networkItem = Settings.NetworkItem.BEST;
		ReportingService.report(app);
		settle();
		assertEquals(0, server.posts.size());
		assertEquals(12, unsent());
		assertEquals(0, Settings.totalMagtivities);
		assertEquals(0, db.getStatusList().size());

		// With the expected id the same 12 rows go through on the next report.
		server.appId = "gov.priretec.ngdc.wmm";
		ReportingService.report(app);
		settle();
		assertEquals(12, server.entries.size());
		assertEquals(0, unsent());
	}

	@Test
	public void flightMagtivityPostsToFlightPath() throws Exception {
		feedBoulder();
		Settings.latestRecordingTime = System.currentTimeMillis();
		// Flight mode with flight number, origin, destination and a duration of 3600000 ms, one
		// hour.
		Settings.turnOnFlightMode(app, "UA123", "DEN", "SFO", 3600000);
		Thread.sleep(3);
		Location fix = fix(40.5, -106.0, 10500);
		for (int i = 0; i < 3; i++) {
			// Three points at 10500 m, offset by 1 ms each so their timestamps differ.
			db.recordData(System.currentTimeMillis() + i, SensorsHandler.getInstance(app).getMagData(), fix);
		}
		Thread.sleep(5);
		// Stores the flight's magtivity and returns its name, built from the flight number and the
		// two airport codes.
		String name = Settings.saveFlightModeMagtivity(app);
		ReportingService.report(app);
		settle();

		assertEquals("\u2708UA123_DEN_SFO", name);
		assertEquals(1, server.posts.size());
		assertEquals("/crowdmag/flight_measurements", server.paths.get(0));
		Map<String, Object> body = server.posts.get(0);
		// The flight endpoint's body carries the route and the flight number beside the entries.
		assertEquals("DEN", body.get("start"));
		assertEquals("SFO", body.get("end"));
		assertEquals("UA123", body.get("flight"));
		assertEquals(3, server.entries.size());
		assertEquals(0, unsent());
	}

	@Test
	public void connectivityBroadcastUploads() throws Exception {
		long start = walk(12);
		Settings.networkItem = Settings.NetworkItem.NO;
		save("Walk", start);
		Settings.networkItem = Settings.NetworkItem.BEST;

		// With network allowed again, the connectivity broadcast alone starts the upload; idle
		// delivers it and settle waits for the thread.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		settle();
		assertEquals(12, server.entries.size());
	}

	@Test
	public void intentWithMessengerIsAnsweredAfterAcceptedUpload() throws Exception {
		final int[] replies = new int[1];
		// The handler runs on the main looper, so idle() delivers any reply before the count is
		// checked.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies[0]++;
			}
		});
		Intent intent = new Intent(app, ReportingService.class).putExtra("reportCallBack", messenger);
		ReportingService service = Robolectric.buildService(ReportingService.class, intent).create().get();
		Method onHandleIntent = ReportingService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);

		onHandleIntent.invoke(service, intent);
		idle();
		assertEquals("nothing to send, no reply", 0, replies[0]);

		walk(3);
		onHandleIntent.invoke(service, intent);
		idle();
		// After three recorded points, one accepted upload yields exactly one reply.
		assertEquals(1, replies[0]);
		assertEquals(3, server.entries.size());
		assertEquals(0, unsent());
	}

	/** Needs My Status' layout (mystatus.xml, crowdmag_menu.xml) from the fourth tab's part. */
	@Test
	public void myStatusRefreshesAfterAcceptedUpload() throws Exception {
		db.insertActivity("Walk", walk(12), System.currentTimeMillis() + 1);
		((FragmentTabHost)activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		idle();
		CrowdMagFragment tab = (CrowdMagFragment)activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.crowdmag_fragment_title));
		TextView points, magtivities;
		// The upload holds the database's lock for its whole run: holding it here, My Status first shows the values before the upload
		synchronized (db) {
			tab.onOptionsItemSelected(new RoboMenuItem(R.id.my_status_button));
			AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
			points = (TextView)status.findViewById(R.id.num_of_points_label);
			magtivities = (TextView)status.findViewById(R.id.magtivity_status_label);
			assertEquals("Points: 0", points.getText().toString());
		}
		settle();
		// After the upload has run, the open dialog shows the new counts without being reopened.
		assertEquals("Points: 12", points.getText().toString());
		assertEquals("Magtivities: 1", magtivities.getText().toString());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void sentAndCreditRules() throws Exception {
		// Turned off so no award notification is posted, which the last assertion checks.
		Settings.pushNotifications = false;
		Location boulder = fix(40.13, -105.3, 1600), sameCell = fix(40.2, -105.2, 1600);
		SensorsHandler.MagContainer mag = new SensorsHandler.MagContainer();
		long t0 = System.currentTimeMillis() - 600000;
		// A 9-point magtivity: 7 points in the cell 40.25/-105.25, 1 nearby in the same cell, 1 without a location
		for (int i = 0; i < 9; i++) {
			db.recordData(t0 + i, mag, i == 8 ? null : i == 7 ? sameCell : boulder);
		}
		db.insertActivity("Nine", t0, t0 + 8);
		// 1005 more points: one upload sends at most 1000 rows per header
		for (int i = 0; i < 1005; i++) {
			db.recordData(t0 + 1000 + i, mag, fix(41.0, -104.0, 1600));
		}
		db.insertActivity("Long", t0 + 1000, t0 + 2004);

		ReportingService.report(app);
		settle();
		// The first report stops at 1000 entries, leaving 1014 - 1000 = 14 rows for the next.
		assertEquals(1000, server.entries.size());
		assertEquals(14, unsent());
		assertEquals("nine points earn no magtivity", 0, Settings.totalMagtivities);

		ReportingService.report(app);
		settle();
		assertEquals(1014, server.entries.size());
		assertEquals(0, unsent());
		// Once every row is sent, only Long counts as a magtivity, since Nine stays at nine
		// points.
		assertEquals(1, Settings.totalMagtivities);
		for (ActivityContainer a : db.getActivities()) assertTrue(a.isSentToWebApp());

		Map<String, Integer> cells = new TreeMap<String, Integer>();
		for (StatusContainer c : db.getStatusList()) cells.put(c.getLatitude() + "/" + c.getLongitude(), c.getNumOfData());
		// Locationless rows fall under the key 9999/9999; the other two keys hold 7 + 1 = 8 and
		// 1005 points.
		assertEquals("{40.25/-105.25=8, 41.0/-104.0=1005, 9999.0/9999.0=1}", cells.toString());
		// The 9999 cell is not a location, so only 2 unique locations are counted, while all 1014
		// points count toward the points status.
		assertEquals(2, (int)db.getUniqueLocationStatusInfo().second);
		assertEquals(1014, (int)db.getNumOfPointsStatusInfo().second);
		assertEquals(DatabaseHandler.NumOfPoints.SILVER, db.getNumOfPointsStatusInfo().first);
		assertEquals("no award notification with push notifications off", 0, notifications().size());
	}
}
