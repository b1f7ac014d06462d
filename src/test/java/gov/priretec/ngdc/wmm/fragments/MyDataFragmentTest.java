package gov.priretec.ngdc.wmm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.location.Location;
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

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDataFragmentTest extends AppTestBase {

	private MainActivity act;
	private DatabaseHandler db;

	private void start() {
		Settings.firstTimeOpenningApp = false;
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		act = startApp().get();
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
		ViewGroup content = view(R.id.realtabcontent);
		ViewGroup overlay = (ViewGroup)content.getChildAt(content.getChildCount() - 1);
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View b = overlay.getChildAt(i);
			if (b instanceof Button && ((Button)b).getText().toString().trim().startsWith(label)) {
				b.performClick();
				idleFor(300);
				return;
			}
		}
		fail("no " + label);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	/** The alarm goes off after the polling interval; waits for the recording thread's point. */
	private void fireAlarm(long afterMs) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(AlarmHandler.getInstance(app).isAlarmUp());
		idleFor(afterMs);
		int before = db.getAllPoints().size();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		for (int i = 0; i < 200 && db.getAllPoints().size() == before; i++) {
			idle();
			Thread.sleep(10);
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
		Field f = Marker.class.getDeclaredField("icon");
		f.setAccessible(true);
		Object d = f.get(m);
		Field b = d.getClass().getDeclaredField("bitmap");
		b.setAccessible(true);
		return ((Bitmap)b.get(d)).getPixel(28, 28);
	}

	/** Points of the graph's own series (the last one added). */
	private int graphPoints(int id) throws Exception {
		View g = ((ViewGroup)view(id)).getChildAt(0);
		Field f = LineGraphView.class.getDeclaredField("series");
		f.setAccessible(true);
		List<?> series = (List<?>)f.get(g);
		Method m = GraphViewSeries.class.getDeclaredMethod("getValues");
		m.setAccessible(true);
		return ((Object[])m.invoke(series.get(series.size() - 1))).length;
	}

	private Menu menu() {
		RoboMenu menu = new RoboMenu(act);
		frag().onPrepareOptionsMenu(menu);
		return menu;
	}

	private Notification latestNotification() {
		List<Notification> all = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	@Test
	public void walkingMagtivityIsRecordedPausedAndSaved() throws Exception {
		start();
		db.insertActivity("Used", 0, 1000);
		click(R.id.record_button);
		assertTrue(frag().isLayoutViewShowing());
		clickOverlay("Walking");
		assertTrue(AlarmHandler.getInstance(act).isAlarmUp());
		assertEquals("Pause", ((Button)view(R.id.record_button)).getText());
		assertEquals("Recording...", act.getActionBar().getTitle());
		assertEquals("Magtivity Started", latestNotification().extras.getString(Notification.EXTRA_TEXT));

		fireAlarm(10000);
		fireAlarm(10000);
		assertEquals(2, db.getAllPoints().size());
		assertEquals(2, markers().size());
		assertEquals(new LatLng(LAT, LON).latitude, markers().get(1).getPosition().latitude, 1e-4);
		assertNotEquals(0, colour(markers().get(1)));
		assertEquals("Total Intensity", markers().get(1).getTitle());
		assertTrue(markers().get(1).getSnippet().startsWith("51620 nT"));
		for (int id : new int[] {R.id.fmag_graph, R.id.hmag_graph, R.id.zmag_graph}) assertEquals(2, graphPoints(id));

		click(R.id.record_button);
		assertFalse(AlarmHandler.getInstance(act).isAlarmUp());
		assertTrue(frag().isPauseLayoutViewShowing());
		clickOverlay("Stop");
		AlertDialog save = dialog();
		assertEquals("You collected 2 mag points. Awesome!", shadowOf(save).getTitle().toString());
		Button saveButton = save.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(saveButton.isEnabled());
		EditText name = (EditText)shadowOf(save).getView();
		name.setText("Used");
		assertFalse(saveButton.isEnabled());
		name.setText("Walk");
		assertTrue(saveButton.isEnabled());
		saveButton.performClick();
		idle();
		assertEquals("Walk", db.getActivities().get(0).getSegmentName());
		assertEquals(2, db.getActivities().get(0).getNumOfData());
		assertEquals("Walk", act.getActionBar().getTitle());
		assertEquals("Record", ((Button)view(R.id.record_button)).getText());
	}
}
