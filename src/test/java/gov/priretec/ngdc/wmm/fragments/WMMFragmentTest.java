/*
 * Drives the WMM calculator tab and checks its results dialog, email, location button, warnings
 * and input filters. openTab shows tab 2 and fills a default location, altitude and date before
 * each test; its fields give the helpers their views. calculate presses the button and returns the
 * newest dialog. table reads the 21 result cells, map fetches the results map, and warning reads
 * the warning text and closes the dialog.
 */
package gov.priretec.ngdc.wmm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;

public class WMMFragmentTest extends AppTestBase {

	/**
	 * Value, annual change and uncertainty rows in that order, each as D, I, F, H, X, Y, Z; table
	 * joins the cells in this order, and the expected strings follow it.
	 */
	private static final int[] CELLS = {R.id.d_value, R.id.i_value, R.id.f_value, R.id.h_value, R.id.x_value, R.id.y_value, R.id.z_value,
			R.id.d_change, R.id.i_change, R.id.f_change, R.id.h_change, R.id.x_change, R.id.y_change, R.id.z_change,
			R.id.d_error, R.id.i_error, R.id.f_error, R.id.h_error, R.id.x_error, R.id.y_error, R.id.z_error};

	private MainActivity activity;
	private WMMFragment fragment;
	private EditText lat, lon, alt;

	/** The app started and its WMM tab shown, with Boulder on 1 July 2026 filled in. */
	@Before
	public void openTab() {
		activity = startApp().get();
		FragmentTabHost tabHost = activity.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(2);
		idle();
		// The fragment is found by the current tab's tag so tests can call its
		// onOptionsItemSelected directly.
		fragment = (WMMFragment) activity.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
		lat = activity.findViewById(R.id.latitude_text);
		lon = activity.findViewById(R.id.longitude_text);
		alt = activity.findViewById(R.id.altitude_text);
		// 40 N, 105 W, 1.6 km; DatePicker months count from 0, so the 6 on the next line is July.
		fill("40.0", R.id.north, "105.0", R.id.west, "1.6");
		((DatePicker) activity.findViewById(R.id.date_picker)).updateDate(2026, 6, 1);
	}

	/**
	 * Text holds unsigned numbers; the radio groups give the hemisphere.
	 */
	private void fill(String latitude, int ns, String longitude, int ew, String altitude) {
		lat.setText(latitude);
		((RadioGroup) activity.findViewById(R.id.latitude_radiogroup)).check(ns);
		lon.setText(longitude);
		((RadioGroup) activity.findViewById(R.id.longitude_radiogroup)).check(ew);
		alt.setText(altitude);
	}

	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** Presses Calculate and returns the results dialog. */
	private AlertDialog calculate() {
		activity.findViewById(R.id.calculate_button).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String table(AlertDialog dialog) {
		StringBuilder s = new StringBuilder();
		for (int id : CELLS) {
			s.append(((TextView) dialog.findViewById(id)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	private GoogleMap map() {
		// The getMapAsync callback runs only once the looper idles. The one-element array lets the
		// lambda hand back the map, which stays null if the callback has not run.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.simple_results)).getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	private String warning(AlertDialog dialog) {
		String text = ((TextView) dialog.findViewById(R.id.warnning_text)).getText().toString();
		// The positive button closes the results dialog, after which the map shows no markers.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return text;
	}

	@Test
	public void calculatorShowsWMM2025ForBoulderWithBothModels() {
		// Position 0 is WMM2025, the model the email names for this selection.
		select(R.id.model_spinner, 0);
		AlertDialog dialog = calculate();
		assertTrue(dialog.isShowing());
		// The simple view (map) first; the toggle shows the table
		assertEquals(View.GONE, dialog.findViewById(R.id.advance_results).getVisibility());
		dialog.findViewById(R.id.toggle_results).performClick();
		assertEquals(View.GONE, dialog.findViewById(R.id.simple_results).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.advance_results).getVisibility());
		// WMM2025 at 40 N 105 W 1.6 km on 2026-07-01 (decimal year 2026.496): values, annual change, uncertainty
		String wmm = table(dialog);
		assertEquals("7.54° 66.06° 51131 20749.4 20569.8 2724 46731.5 "
				+ "-0.08° -0.05° -121.99 -8.62 -4.73 -29.97 -129.65 "
				+ "0.37° 0.2° 138 133 137 89 141", wmm);
		// The marker snippet repeats D and F from the table's first row.
		assertEquals("Declination: 7.54° Total Field: 51131 nT", map().getMarkers().get(0).getSnippet());
		assertTrue(warning(dialog).startsWith("Warning: The height validity"));
		assertEquals(0, map().getMarkers().size());

		// WMMHR through its stand-in coefficient file gives the same
		select(R.id.model_spinner, 1);
		// A fresh calculation with WMMHR gives the same 21 cells and brings back one marker.
		assertEquals(wmm, table(calculate()));
		assertEquals(1, map().getMarkers().size());
	}

	@Test
	public void emailHoldsInputsAndTable() {
		select(R.id.model_spinner, 0);
		AlertDialog dialog = calculate();
		dialog.findViewById(R.id.email_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("World Magnetic Model Data", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// Inputs come first, coordinates unsigned with hemisphere letters, the date as
		// year-month-day.
		assertTrue(body, body.startsWith("Latitude: 40° N\nLongitude: 105° W\nAltitude: 1.6 Kilometers\nDate: 2026-07-01\nModel used : WMM2025\n"));
		assertTrue(body, body.matches("(?s).*\\| *Field *\\| *Value *\\| *Change/yr *\\| *Uncertainty *\\|.*"));
		assertTrue(body, body.matches("(?s).*\\| *D \\(°\\) *\\| *7\\.54° *\\| *-0\\.08° *\\| *0\\.37° *\\|.*"));
		// The table uses pipes and padded columns, so the regexes allow any spaces; the warning
		// text follows the Z row.
		assertTrue(body, body.matches("(?s).*\\| *Z \\(nT\\) *\\| *46731\\.5 *\\| *-129\\.65 *\\| *141 *\\|.*\nWarning: The height validity.*"));
	}

	@Test
	public void myLocationFillsFieldsFromFix() {
		// The fix is south and east, opposite to the buttons set, and altitude unit 1 is metres.
		// The asserts show the hemispheres flip, coordinates round to three decimals, and 58 m
		// stays 58.
		moveTo(-33.8688, 151.2093, 58);
		fill("0", R.id.north, "0", R.id.west, "0");
		select(R.id.altitude_spinner, 1);
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.location_button));
		assertEquals("33.869", lat.getText().toString());
		assertEquals(R.id.south, ((RadioGroup) activity.findViewById(R.id.latitude_radiogroup)).getCheckedRadioButtonId());
		assertEquals("151.209", lon.getText().toString());
		assertEquals(R.id.east, ((RadioGroup) activity.findViewById(R.id.longitude_radiogroup)).getCheckedRadioButtonId());
		assertEquals("58", alt.getText().toString());

		// With location services off it asks to turn them on
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.location_button));
		assertEquals("Your location service seems to be disabled, do you want to enable it?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void warningsAndEmptyLatitude() {
		// -2 km is below the MilSpec range (the default model is WMMHR)
		alt.setText("-2");
		assertTrue(warning(calculate()).startsWith("Warning: WMMHR will not meet MilSpec at this altitude."));
		// Near the north magnetic pole: H about 170 nT
		fill("85.5", R.id.north, "140", R.id.east, "0");
		assertTrue(warning(calculate()).startsWith("Warning: location is in the blackout zone"));
		// ... and some degrees from it, the caution
		fill("80", R.id.north, "140", R.id.east, "0");
		assertTrue(warning(calculate()).startsWith("Caution: location is approaching the blackout zone"));
		// An empty latitude counts as 0
		fill("", R.id.north, "105", R.id.west, "1.6");
		calculate();
		// The marker's latitude must be exactly 0.
		assertEquals(0, map().getMarkers().get(0).getPosition().latitude, 0);
		String empty = table(ShadowAlertDialog.getLatestAlertDialog());
		// Dismissing the dialog makes the next calculate's dialog the latest.
		warning(ShadowAlertDialog.getLatestAlertDialog());
		fill("0", R.id.south, "105", R.id.west, "1.6");
		assertEquals(empty, table(calculate()));
		assertTrue(empty.startsWith("7.03° "));
	}

	@Test
	public void altitudeUnitsAndInputFilters() {
		// Typing that makes a latitude over 90 is refused, deletions included; text not yet a number passes
		lat.getText().replace(0, 4, "40");
		lat.getText().append("0");
		assertEquals("40", lat.getText().toString());
		lat.getText().replace(0, 2, "9.5");
		lat.getText().delete(1, 2);
		assertEquals("9.5", lat.getText().toString());
		// "-" alone is not yet a number and passes; "-11" is under the km limit and refused,
		// "-1.6" is taken, and the delete leaves "1.6".
		alt.getText().replace(0, 3, "-");
		assertEquals("-", alt.getText().toString());
		alt.getText().append("11");
		assertEquals("-", alt.getText().toString());
		alt.getText().append("1.6");
		assertEquals("-1.6", alt.getText().toString());
		alt.getText().delete(0, 1);

		// km -> m -> ft -> km, a limit snapping to the other unit's limit
		select(R.id.altitude_spinner, 1);
		assertEquals("1600", alt.getText().toString());
		select(R.id.altitude_spinner, 2);
		assertEquals("5249.343832", alt.getText().toString());
		select(R.id.altitude_spinner, 0);
		assertEquals("1.6", alt.getText().toString());
		alt.setText("-10");
		// -10 km is about -32808 ft, past the feet limit, so it snaps to -32800.
		select(R.id.altitude_spinner, 2);
		assertEquals("-32800", alt.getText().toString());
		// The filter now takes the feet limits: below -32800 ft is refused, -5000 (out of the km range) taken
		alt.getText().append("0");
		assertEquals("-32800", alt.getText().toString());
		alt.getText().replace(0, 6, "-5000");
		assertEquals("-5000", alt.getText().toString());
	}
}
