/*
 * Drives the settings tab of a started app under Robolectric. It checks the stored location,
 * network and polling choices and the alarm they schedule, the version text and links, CSV export,
 * clearing of magtivities, and an encrypted backup that must restore the database exactly.
 * openSettings starts the activity once per test and keeps it, its controller and its
 * DatabaseHandler in fields that the helpers share. Each helper idles the main looper after
 * acting, so assertions see the handlers' results.
 */
package gov.priretec.ngdc.wmm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.*;
import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;
import gov.priretec.ngdc.wmm2.Settings.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SettingsFragmentTest extends AppTestBase {

	/**
	 * T1 is one hour (3,600,000 ms) after T0, so the points recorded from each start fall only in
	 * their own magtivity's time range.
	 */
	private static final long T0 = 1700000000000L, T1 = T0 + 3600000;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private DatabaseHandler db;

	@Before
	public void noUpload() {
		Settings.networkItem = NetworkItem.NO;
	}

	/**
	 * The app starts only on the first call, and later calls reuse it. TabHost ignores a switch to
	 * the tab already shown, so the detour through tab 3 makes the settings tab rebuild from
	 * Settings, which the flight-mode check relies on.
	 */
	private void openSettings() {
		if (controller == null) {
			controller = startApp();
			activity = controller.get();
			db = DatabaseHandler.getInstance(activity);
		}
		FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3);
		tabs.setCurrentTab(4);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * Matches by identity, which works because the spinner items are the enum constants; an absent
	 * item leaves the selection unchanged.
	 */
	private void select(int spinnerId, Object item) {
		Spinner s = activity.findViewById(spinnerId);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i) == item) s.setSelection(i);
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks the list entry of the latest dialog that starts with the given text. */
	private void choose(String start) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (d.getListView().getItemAtPosition(i).toString().startsWith(start)) { shadowOf(d).clickOnItem(i); break; }
		idle();
	}

	private Uri sharedFile() {
		// Each call consumes one started activity from the shadow's queue; the file's Uri is the
		// EXTRA_STREAM of the intent the chooser wraps.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
	}

	private byte[] read(Uri uri) throws Exception {
		InputStream in = app.getContentResolver().openInputStream(uri);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** n points a second apart from t, recorded as RecordingService does. */
	private void record(long t, int n) {
		// Point i is at latitude 40 + 0.5·i, longitude -105, altitude 1600, time t + 1000·i; for n
		// = 3 the latitudes are 40, 40.5 and 41.
		for (int i = 0; i < n; i++) CrowdMagFragmentTest.sentPoint(db, t + i * 1000, fix(40 + i * 0.5, -105, 1600));
	}

	@Test
	public void spinnersVersionAndLinks() throws Exception {
		openSettings();
		select(R.id.location_spinner, LocationItem.PRIVACY);
		assertEquals(LocationItem.PRIVACY, Settings.location);
		assertEquals(LocationItem.PRIVACY.getDescription(), ShadowToast.getTextOfLatestToast());
		select(R.id.network_spinner, NetworkItem.WIFI);
		assertEquals(NetworkItem.WIFI, Settings.networkItem);

		// Exact alarms are allowed so updateAlarm can schedule; after the rate change exactly one
		// alarm must be due about 30,000 ms ahead, within 1 s.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		AlarmHandler.getInstance(activity).updateAlarm();
		select(R.id.polling_rate_spinner, PollingRateItem.MODERATE);
		assertEquals(PollingRateItem.MODERATE, Settings.pollingRate);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(30000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);

		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertNotNull(versionName);
		assertEquals("Version: " + versionName, ((TextView)activity.findViewById(R.id.version_number_text)).getText().toString());

		// Tutorial and privacy start view intents with the asserted addresses, while feedback goes
		// through a chooser whose wrapped intent carries the recipient.
		click(R.id.tutorial_button);
		assertEquals("https://help.example/crowdmag-tutorial", shadowOf(app).getNextStartedActivity().getDataString());
		click(R.id.privacy_policy_button);
		assertEquals("https://help.example/crowdmag-privacy-policy", shadowOf(app).getNextStartedActivity().getDataString());
		click(R.id.feedback_button);
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// a new start reads the choices back from the settings file
		controller.pause();
		// These differ from the values just chosen, so the asserts after load prove it read the
		// saved choices back.
		Settings.location = LocationItem.BEST;
		Settings.pollingRate = PollingRateItem.FASTEST;
		Settings.networkItem = NetworkItem.BEST;
		Method load = Settings.class.getDeclaredMethod("load");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(LocationItem.PRIVACY, Settings.location);
		assertEquals(PollingRateItem.MODERATE, Settings.pollingRate);
		assertEquals(NetworkItem.WIFI, Settings.networkItem);

		// flight mode offers 10 s, 30 s and 1 min only
		controller.resume();
		Settings.networkItem = NetworkItem.NO;
		// With flight mode on, reopening must cut the list to three entries and move the earlier
		// QUICK rate to the first one, FASTEST, in Settings and in the spinner.
		Settings.pollingRate = PollingRateItem.QUICK;
		Settings.turnOnFlightMode(activity, "UA1", "DEN", "SFO", 7200000);
		openSettings();
		Spinner poll = activity.findViewById(R.id.polling_rate_spinner);
		assertEquals(3, poll.getCount());
		assertEquals(PollingRateItem.FASTEST, poll.getItemAtPosition(0));
		assertEquals(PollingRateItem.FASTEST, Settings.pollingRate);
		assertEquals(PollingRateItem.FASTEST, poll.getSelectedItem());
	}

	@Test
	public void exportCsvAndClearData() throws Exception {
		openSettings();
		record(T0, 3);
		db.insertActivity("walk", T0, T0 + 2000);
		record(T1, 2);
		db.insertActivity("run", T1, T1 + 1000);

		click(R.id.export_data_button);
		choose("walk (3)");
		Uri csv = sharedFile();
		// The authority is the app's package, so the CSV is served through the app's own content
		// provider.
		assertEquals("gov.priretec.ngdc.wmm2", csv.getAuthority());
		String[] lines = new String(read(csv)).split("\n");
		// One header plus walk's three points; run's points must not appear.
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("Time (UTC),Latitude (deg),Longitude (deg)"));
		assertTrue(lines[1], lines[1].startsWith("2023-11-14 22:13:20,40,-105,51620.4"));
		assertTrue(lines[3], lines[3].startsWith("2023-11-14 22:13:22,41,-105,") && lines[3].endsWith(",47500"));

		click(R.id.clear_data_button);
		// Clearing walk removes it and its three points, leaving run with its two.
		choose("walk");
		assertEquals(1, db.getActivities().size());
		assertEquals("run", db.getActivities().get(0).getSegmentName());
		assertEquals(2, db.getAllPoints().size());
		click(R.id.clear_data_button);
		choose("Clear All");
		assertTrue(db.getActivities().isEmpty());
		assertTrue(db.getAllPoints().isEmpty());
		click(R.id.export_data_button);
		assertEquals("No magtivity to show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Flattens all points, magtivities, status rows, flight headers and the magtivity total into
	 * strings, so two database states compare with one assertEquals. The last flight header prints
	 * "open" in place of its end time, leaving that value out of the comparison.
	 */
	private List<String> snapshot() {
		List<String> s = new ArrayList<String>();
		for (DatabaseContainer p : db.getAllPoints())
			s.add(p.getTimestamp() + " " + p.isLocValid() + " " + p.getLatitude() + " " + p.getLongitude() + " " + p.getZ() + " " + p.getSentToWebApp());
		for (ActivityContainer a : db.getActivities())
			s.add(a.getSegmentName() + " " + a.getStartTime() + " " + a.getEndTime() + " " + a.isSentToWebApp());
		for (StatusContainer c : db.getStatusList())
			s.add(c.getLatitude() + " " + c.getLongitude() + " " + c.getNumOfData());
		List<FlightHeaderContainer> flights = db.getFlightHeaders();
		for (FlightHeaderContainer f : flights)
			s.add(f.isFlightMode() + " " + f.getStartTime() + " " + (f == flights.get(flights.size() - 1) ? "open" : f.getEndTime())
					+ " " + f.getFlightNo() + " " + f.getStartLoc() + " " + f.getEndLoc() + " " + f.getFlightDuration());
		s.add("magtivities " + Settings.totalMagtivities);
		return s;
	}

	private void importFile(Uri uri) {
		// Import first asks for confirmation. Its positive button must lead to a GET_CONTENT pick,
		// which is then answered with the given Uri.
		click(R.id.import_backup_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	@Test
	public void backupRoundTrip() throws Exception {
		openSettings();
		// Thirteen points in all: walk's 10, marked sent, then run's 2 and one point at T1+2000
		// with no fix; flight mode on then off adds flight headers.
		record(T0, 10);
		db.insertActivity("walk", T0, T0 + 9000);
		db.setActivityHasSent("walk");
		record(T1, 2);
		CrowdMagFragmentTest.sentPoint(db, T1 + 2000, null);
		db.insertActivity("run", T1, T1 + 2000);
		Settings.turnOnFlightMode(activity, "UA1", "DEN", "SFO", 7200000);
		Settings.turnOffFlightMode(activity);
		List<String> before = snapshot();
		assertEquals("magtivities 1", before.get(before.size() - 1));

		click(R.id.export_backup_button);
		Uri backup = sharedFile();
		Cipher cipher = Cipher.getInstance("AES");
		// The backup is decrypted with an AES key made from the passphrase's bytes before its
		// lines are checked.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Settings.BACKUP_ENCRYPT_PASSPHRASE.getBytes(), "AES"));
		String[] lines = new String(cipher.doFinal(read(backup))).split("\n");
		assertEquals(Settings.BACKUP_VALIDATOR, lines[0]);
		assertEquals("-", lines[14]); // 13 points, then magtivities, status, total and flights
		// The fifth line from the end must equal the total checked above. The last line is a
		// flight header with flight mode off and no flight number or places.
		assertEquals("1", lines[lines.length - 5]);
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("false,\\d+,0,null,null,null,0"));

		click(R.id.clear_data_button);
		// Clear All empties the database, so a matching snapshot after import can only come from
		// the backup.
		choose("Clear All");
		assertTrue(db.getAllPoints().isEmpty());

		importFile(backup);
		assertEquals("Data and status are successfully imported", ShadowToast.getTextOfLatestToast());
		assertEquals(before, snapshot());
	}

	@Test
	public void importRejectsWhatIsNoBackup() throws Exception {
		openSettings();
		record(T0, 2);
		File plain = new File(app.getCacheDir(), "notes.txt");
		FileOutputStream out = new FileOutputStream(plain);
		out.write("a shopping list\n".getBytes());
		out.close();
		importFile(Uri.fromFile(plain));
		assertEquals("Error importing", ShadowToast.getTextOfLatestToast());

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Settings.BACKUP_ENCRYPT_PASSPHRASE.getBytes(), "AES"));
		out = new FileOutputStream(plain);
		// Text encrypted with the right key whose first line is not BACKUP_VALIDATOR is rejected
		// as an invalid file. Neither failed import may touch the two points.
		out.write(cipher.doFinal("a shopping list\n-\n".getBytes()));
		out.close();
		importFile(Uri.fromFile(plain));
		assertEquals("Invalid file chosen", ShadowToast.getTextOfLatestToast());
		assertEquals(2, db.getAllPoints().size());
	}
}
