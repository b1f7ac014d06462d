/*
 * Exercises the My Data tab: recording a walking magtivity, flight-mode recording along a great
 * circle, and showing a stored magtivity by channel, map layer, filter, graph or map format, and
 * summary. Native graphics mode gives real bitmap pixels, which the marker colour checks read. The
 * whole app package is instrumented, so its clock follows the looper. start sets that clock,
 * allows exact alarms, opens the app and feeds a Boulder reading. fireAlarm moves time forward and
 * fires the recording alarm, then waits for the background recording thread. Reflection helpers
 * read marker icons and graph series that have no public getters.
 */
package gov.priretec.ngdc.wmm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import gov.priretec.ngdc.wmm.crowdmag.util.AirPortHashMap;
import gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.GreatCircleCalculator;
import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "gov.priretec.ngdc")
public class MyDataFragmentTest extends AppTestBase {

	/** The app's clock here follows the looper's; it starts on 1 June 2026. */
	private static final long NOW = 1_780_272_000_000L;
	/**
	 * Both are set by start, which every test runs before using them.
	 */
	private MainActivity act;
	private DatabaseHandler db;

	private void start() {
		// Turns off the first-run path before the app starts.
		Settings.firstTimeOpenningApp = false;
		// Allows exact alarms, which recording schedules.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Set before start so the app's first timestamps come from NOW.
		android.os.SystemClock.setCurrentTimeMillis(NOW);
		act = startApp().get();
		// The fed reading supplies the location, LAT, that recorded points carry.
		feedBoulder();
		idle();
		db = DatabaseHandler.getInstance(act);
	}

	private MyDataFragment frag() {
		return (MyDataFragment)act.getSupportFragmentManager().findFragmentByTag(act.getString(R.string.mydata_fragment_title));
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <T extends View> T view(int id) {
		return act.findViewById(id);
	}

	/** Clicks a button of the overlay that Record / Pause lays over the tab. */
	private void clickOverlay(String label) {
		// The overlay is assumed to be the last child added to the tab content, so it must be
		// showing when this is called.
		ViewGroup content = view(R.id.realtabcontent);
		ViewGroup overlay = (ViewGroup)content.getChildAt(content.getChildCount() - 1);
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View b = overlay.getChildAt(i);
			// Labels are trimmed and matched by prefix, so "Walking" matches a button whose text
			// starts with that word.
			if (b instanceof Button && ((Button)b).getText().toString().trim().startsWith(label)) {
				b.performClick();
				idleFor(300);
				return;
			}
		}
		// Reached only when no child button matches the label.
		fail("no " + label);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	/** The alarm goes off after the polling interval; waits for the recording thread to end. */
	private void fireAlarm(long afterMs) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		// Precondition: recording must have armed its alarm.
		assertTrue(AlarmHandler.getInstance(app).isAlarmUp());
		// Moves the clock by the interval so the recorder sees that much time pass, for example 10
		// s between points.
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
		idle();
		// A thread snapshot taken before firing, so that only threads started by the alarm are
		// waited on.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		// the receiver's recording thread; in flight mode it waits for the main looper
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// New threads with default "Thread-" names are joined 10 ms at a time, with idle
			// between joins. In flight mode the thread waits on the main looper, so a plain join
			// would never return.
			while (!before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive()) {
				idle();
				t.join(10);
			}
		}
		idleFor(100);
	}

	private static AlertDialog dialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private List<Marker> markers() {
		return frag().map.getMarkers();
	}

	private static int colour(Marker m) throws Exception {
		// Reads Marker's private icon and then that object's bitmap, and takes one fixed pixel as
		// the marker's colour.
		Field f = Marker.class.getDeclaredField("icon");
		f.setAccessible(true);
		Object d = f.get(m);
		Field b = d.getClass().getDeclaredField("bitmap");
		b.setAccessible(true);
		return ((Bitmap)b.get(d)).getPixel(28, 28);
	}

	/** Points of the graph's own series (the last one added). */
	private int graphPoints(int id) throws Exception {
		// The graph is the first child of the container. series and getValues are private, so
		// reflection reaches the last series added and counts its points.
		View g = ((ViewGroup)view(id)).getChildAt(0);
		Field f = LineGraphView.class.getDeclaredField("series");
		f.setAccessible(true);
		List<?> series = (List<?>)f.get(g);
		Method m = GraphViewSeries.class.getDeclaredMethod("getValues");
		m.setAccessible(true);
		return ((Object[])m.invoke(series.get(series.size() - 1))).length;
	}

	private Menu menu() {
		// A fresh menu prepared by the fragment on each call, so its items and titles match the
		// fragment's current state.
		RoboMenu menu = new RoboMenu(act);
		frag().onPrepareOptionsMenu(menu);
		return menu;
	}

	private Notification latestNotification() {
		List<Notification> all = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Takes the last notification posted, and throws when none exists.
		return all.get(all.size() - 1);
	}

	@Test
	public void walkingMagtivityIsRecordedPausedAndSaved() throws Exception {
		start();
		// A stored activity named "Used", so saving under that name must be refused.
		db.insertActivity("Used", 0, 1000);
		// Record lays the overlay over the tab, and choosing "Walking" arms the alarm.
		click(R.id.record_button);
		assertTrue(frag().isLayoutViewShowing());
		clickOverlay("Walking");
		assertTrue(AlarmHandler.getInstance(act).isAlarmUp());
		assertEquals("Pause", ((Button)view(R.id.record_button)).getText());
		assertEquals("Recording...", act.getActionBar().getTitle());
		assertEquals("Magtivity Started", latestNotification().extras.getString(Notification.EXTRA_TEXT));

		// Two alarms 10 s apart record two points, each shown as a marker and a graph point.
		fireAlarm(10000);
		fireAlarm(10000);
		assertEquals(2, db.getAllPoints().size());
		assertEquals(2, markers().size());
		assertEquals(LAT, markers().get(1).getPosition().latitude, 1e-4);
		assertNotEquals(0, colour(markers().get(1)));
		assertEquals("Total Intensity", markers().get(1).getTitle());
		// The snippet begins with the fed reading's total intensity.
		assertTrue(markers().get(1).getSnippet().startsWith("51620 nT"));
		for (int id : new int[] {R.id.fmag_graph, R.id.hmag_graph, R.id.zmag_graph}) assertEquals(2, graphPoints(id));

		// Pause cancels the alarm and shows the pause overlay.
		click(R.id.record_button);
		assertFalse(AlarmHandler.getInstance(act).isAlarmUp());
		assertTrue(frag().isPauseLayoutViewShowing());
		clickOverlay("Stop");
		AlertDialog save = dialog();
		assertEquals("You collected 2 mag points. Awesome!", shadowOf(save).getTitle().toString());
		Button saveButton = save.getButton(AlertDialog.BUTTON_POSITIVE);
		// Save stays disabled until the name is valid.
		assertFalse(saveButton.isEnabled());
		EditText name = (EditText)shadowOf(save).getView();
		// An existing name, that name with a trailing space, and blanks are all refused, so names
		// are compared after trimming.
		for (String used : new String[] {"Used", "Used ", "  "}) {
			name.setText(used);
			assertFalse(used, saveButton.isEnabled());
		}
		name.setText("Walk");
		assertTrue(saveButton.isEnabled());
		saveButton.performClick();
		idle();
		// The new "Walk" comes before the older "Used" in getActivities.
		assertEquals("Walk", db.getActivities().get(0).getSegmentName());
		assertEquals(2, db.getActivities().get(0).getNumOfData());
		assertEquals("Walk", act.getActionBar().getTitle());
		assertEquals("Record", ((Button)view(R.id.record_button)).getText());
	}

	private View flightView() {
		return shadowOf(dialog()).getView();
	}

	private String submitFlight(String no, String from, String to) {
		((EditText)flightView().findViewById(R.id.flight_no_text)).setText(no);
		((AutoCompleteTextView)flightView().findViewById(R.id.start_flight_text)).setText(from);
		((AutoCompleteTextView)flightView().findViewById(R.id.end_flight_text)).setText(to);
		return submit();
	}

	private String submit() {
		// Clicks submit on the flight form. If a different dialog answered while the form stays
		// open, the answer is dismissed and the shadow reset, so the next call's latest dialog is
		// the form again. The answer's message is returned.
		AlertDialog flight = dialog();
		flight.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog answer = dialog();
		String text = message(answer);
		if (answer != flight && flight.isShowing()) {
			answer.dismiss();
			ShadowAlertDialog.reset();
			flight.show();
			idle();
		}
		return text;
	}

	@Test
	public void flightIsRecordedAlongTheGreatCircleAndEndsByItsEstimate() throws Exception {
		start();
		click(R.id.record_button);
		clickOverlay("Flying");
		assertEquals("Flight number can't be empty", submitFlight("", "DEN", "JFK"));
		assertEquals("Start and end airport locations are invalid!", submitFlight("UA1", "XXX", "YYY"));
		assertEquals("Start airport location is invalid!", submitFlight("UA1", "XXX", "JFK"));
		assertEquals("End airport location is invalid!", submitFlight("UA1", "DEN", "YYY"));
		// "den" and "DEN" count as the same airport, so airport codes are compared without regard
		// to case.
		assertEquals("Start and end airport can't be the same!", submitFlight("UA1", "DEN", "den"));
		((AutoCompleteTextView)flightView().findViewById(R.id.start_flight_text)).setText("den");
		((AutoCompleteTextView)flightView().findViewById(R.id.end_flight_text)).setText("JFK");
		// 11,618,842 ms is 3 h 13 min 38.8 s, shown as 03:13.
		assertEquals("Est. Flight Time 03:13", ((TextView)flightView().findViewById(R.id.flight_duration_message)).getText());
		TimePicker picker = flightView().findViewById(R.id.flight_duration_picker);
		// A zero duration is refused before the form is sent.
		picker.setHour(0);
		picker.setMinute(0);
		assertEquals("Flight time can't be 00:00", submit());

		long estimate = 11618842; // 1408 nm at 480 kn, plus 10%
		assertEquals("You're all set, press the record button when flight takes off", submitFlight("UA1", "den", "JFK"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the ready dialog turns flight mode on.
		assertTrue(Settings.flightMode(act));
		idleFor(1000);
		// The label is read twice, a second apart. If the first read is still "Record", the second
		// must be "Take Off", which allows for a delayed relabel.
		String label = ((Button)view(R.id.record_button)).getText().toString();
		idleFor(1000);
		assertEquals("Take Off", label.equals("Record") ? ((Button)view(R.id.record_button)).getText() : label);
		assertEquals(2, markers().size()); // the two airports
		click(R.id.record_button);
		assertEquals("Pause", ((Button)view(R.id.record_button)).getText());

		// Ten seconds after take-off the point still sits at the fed location.
		fireAlarm(10000);
		DatabaseHandler.DatabaseContainer nearDenver = db.getAllPoints().get(0);
		assertEquals(LAT, nearDenver.getLatitude(), 1e-4);
		// One more hour makes 3,610,000 ms since take-off.
		fireAlarm(3600000);
		List<LatLng> route = GreatCircleCalculator.latLngsAlongGreatCircle(AirPortHashMap.getLatLngFromAirPortName("DEN"),
				AirPortHashMap.getLatLngFromAirPortName("JFK"), 2);
		DatabaseHandler.DatabaseContainer inFlight = db.getAllPoints().get(1);
		// Takes the route point at that share of the estimate: 3,610,000 / 11,618,842 ≈ 0.311 of
		// the route's size.
		LatLng expected = route.get((int)(3610000.0 / estimate * route.size())); // 1 h 10 s after take-off
		assertEquals(expected.latitude, inFlight.getLatitude(), 0.05);
		assertEquals(expected.longitude, inFlight.getLongitude(), 0.05);
		// In-flight points carry a fixed altitude of 10500 and an accuracy of 9999.
		assertEquals(10500, inFlight.getAltitude(), 0);
		assertEquals(9999, inFlight.getAccuracy(), 0);
		// Four markers: the two airports and the two recorded points.
		assertEquals(4, markers().size());

		// Reaching the estimate ends the flight without a new point. Flight mode and the alarm are
		// off, and the magtivity is named from the flight number and uppercased airports.
		fireAlarm(estimate);
		assertEquals(2, db.getAllPoints().size());
		assertFalse(Settings.flightMode(act));
		assertFalse(AlarmHandler.getInstance(act).isAlarmUp());
		assertEquals("Flight Mode magtivity has ended", latestNotification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("\u2708UA1_DEN_JFK", db.getActivities().get(0).getSegmentName());
		assertEquals("\u2708UA1_DEN_JFK", act.getActionBar().getTitle());
	}

	private void seed(long t, double lat, float y, float z) {
		SensorsHandler.MagContainer m = new SensorsHandler.MagContainer();
		m.setY(y);
		m.setZ(z);
		// A latitude of 0 stores the point with no location, and X is left unset.
		db.recordData(t, m, lat == 0 ? null : fix(lat, LON, ALT_M));
	}

	@Test
	public void magtivityIsShownByChannelLayerFilterFormatAndSummary() throws Exception {
		// The clock is set before seeding, so the points fall inside the activity's window ending
		// at now.
		android.os.SystemClock.setCurrentTimeMillis(NOW);
		db = DatabaseHandler.getInstance(app);
		long now = System.currentTimeMillis();
		seed(now - 3000, 40.0, 20000, -300000); // far off any model: rejected
		seed(now - 2000, 40.1, 90000, -200000); // rejected
		seed(now - 1000, 0, 20000, -47000); // no location: accepted
		db.insertActivity("Loop", now - 5000, now);
		// The app starts only after seeding, so it loads the stored data.
		start();

		frag().onOptionsItemSelected(menu().findItem(R.id.magtivity_button));
		AlertDialog list = dialog();
		// The list shows each name with its point count.
		assertEquals("Loop (3)", list.getListView().getAdapter().getItem(0));
		shadowOf(list).clickOnItem(0);
		idleFor(500);
		assertEquals("Loop", act.getActionBar().getTitle());
		// Only the two located points become markers, and all three reach the graph.
		assertEquals(2, markers().size());
		assertEquals(3, graphPoints(R.id.fmag_graph));
		int a = colour(markers().get(0));
		assertNotEquals(a, colour(markers().get(1)));
		// sqrt(20000² + 300000²) ≈ 300665.9, shown as 300665nT.
		assertEquals("300665nT", ((TextView)view(R.id.upperbound)).getText());
		((RadioGroup)view(R.id.channel_radiogroup)).getChildAt(1).performClick();
		idle();
		assertEquals("Horizontal Component", markers().get(0).getTitle());
		assertEquals(a, colour(markers().get(1))); // the largest value is red in either channel
		assertNotEquals(a, colour(markers().get(0)));
		assertEquals("20000nT", ((TextView)view(R.id.lowerbound)).getText());
		assertEquals("90000nT", ((TextView)view(R.id.upperbound)).getText());
		((RadioGroup)view(R.id.channel_radiogroup)).getChildAt(2).performClick();
		idle();
		assertEquals("-47000nT", ((TextView)view(R.id.upperbound)).getText());

		Spinner layers = view(R.id.layer_spinner);
		click(R.id.layer_button);
		// Layers 1 and 2 each give two ground overlays, and 0 clears them.
		for (int layer : new int[] {1, 2, 0}) {
			layers.setSelection(layer);
			idleFor(100);
			assertEquals(layer == 0 ? 0 : 2, frag().map.getGroundOverlays().size());
		}

		Menu menu = menu();
		// The filter hides both located points and keeps one graph point. The item's title then
		// offers "All Data", and pressing it again restores both markers.
		frag().onOptionsItemSelected(menu.findItem(R.id.filter_button));
		assertEquals("All Data", menu.findItem(R.id.filter_button).getTitle());
		assertEquals(0, markers().size());
		assertEquals(1, graphPoints(R.id.fmag_graph));
		frag().onOptionsItemSelected(menu.findItem(R.id.filter_button));
		assertEquals(2, markers().size());

		// The format button swaps to the graph, and back swaps to the map instead of leaving the
		// tab.
		click(R.id.data_format_button);
		assertEquals(View.VISIBLE, view(R.id.mydata_graph).getVisibility());
		assertEquals(View.GONE, view(R.id.mydata_map).getVisibility());
		act.getOnBackPressedDispatcher().onBackPressed();
		idle();
		assertEquals(View.GONE, view(R.id.mydata_graph).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.mydata_map).getVisibility());

		click(R.id.summary_button);
		idleFor(50);
		view(R.id.mydata_graph).getViewTreeObserver().dispatchOnGlobalLayout(); // another layout pass within 100 ms
		// Waits up to 20 × 200 ms for a new dialog to replace the list.
		for (int i = 0; i < 20 && dialog() == list; i++) idleFor(200);
		idleFor(2000);
		// Only one summary dialog is shown, even after the extra layout pass.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.summary_title) != null).count());
		View summary = shadowOf(dialog()).getView();
		assertEquals("Loop\n3 magpoints!", ((TextView)summary.findViewById(R.id.summary_title)).getText());
		for (int id : new int[] {R.id.summary_graph_view, R.id.summary_map_view})
			assertTrue(((BitmapDrawable)((ImageView)summary.findViewById(id)).getDrawable()).getBitmap().getWidth() > 1);
		assertEquals(View.VISIBLE, view(R.id.mydata_map).getVisibility());
	}
}
