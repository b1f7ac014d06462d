/*
 * Drives the app in Robolectric to the Compass tab and checks what it shows for fed sensor
 * readings: the heading text and true heading against the live model's declination, the anomaly
 * gauge's position and colour, the 3D sphere's axis labels, back navigation through the toggle
 * history, the help dialog and tutorial, and the calibration dialog. Every test calls
 * openCompassTab first, because it fills the activity and fragment fields that the other helpers
 * read. frames moves the looper clock before each draw, so the clock-driven animations advance.
 * feed, idle and startApp are inherited from the base class.
 */
package gov.priretec.ngdc.wmm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import gov.priretec.ngdc.wmm.util.ArcMeasureView;
import gov.priretec.ngdc.wmm.util.CompassView;
import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm.util.SphereView;
import gov.priretec.ngdc.wmm.util.WMMCalc;
import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Compass tab. The views animate by the clock between frames, which Robolectric never
 * draws: frames() draws them about 0.1 s apart (they skip gaps over 0.2 s), and the util package
 * is instrumented so that their System.currentTimeMillis() follows the looper's clock.
 */
@Config(instrumentedPackages = "gov.priretec.ngdc.wmm.util")
public class CompassFragmentTest extends AppTestBase {

	/** Boulder's field as fed (north 20100, east 2100, down 47500 nT): 5.97° east of north, F 51620 nT. */
	private static final double FED_DEC = Math.toDegrees(Math.atan2(2100, 20100)), FED_F = 51620.4;

	/**
	 * Set by openCompassTab and null until it runs, so every helper below needs that call first.
	 */
	private MainActivity activity;
	private CompassFragment fragment;

	/** From the start to the Compass tab, with the welcome dialog answered. */
	private void openCompassTab() {
		// Right after start the latest alert dialog is the welcome dialog, and its positive button
		// closes it before the tab is switched.
		activity = startApp().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		((FragmentTabHost)activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		// Rebuilds the options menu for the Compass tab so that clickMenuItem can later find its
		// help and tutorial items.
		activity.invalidateOptionsMenu();
		idle();
		fragment = (CompassFragment)activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.compass_fragment_title));
	}

	/**
	 * Each of the n rounds moves the looper 100 ms and then draws into a fresh bitmap the size of
	 * the view, so n = 60 covers 6 s. The view must already be laid out, because
	 * Bitmap.createBitmap throws on a zero width or height. Only the last canvas is returned.
	 */
	private Canvas frames(int id, int n) {
		View view = activity.findViewById(id);
		Canvas canvas = null;
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
			view.draw(canvas);
		}
		return canvas;
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so the field must be declared there
	 * and not in a superclass, or NoSuchFieldException is thrown.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private String heading() {
		return ((TextView)activity.findViewById(R.id.degree_text_view)).getText().toString();
	}

	/**
	 * Only the last of the three canvases is read. Its text history holds every string drawn in
	 * that frame, including the axis labels.
	 */
	private List<String> sphereLabels() {
		ShadowCanvas canvas = shadowOf(frames(R.id.sphere_view, 3));
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			labels.add(canvas.getDrawnTextEvent(i).text);
		return labels;
	}

	/**
	 * Goes through the dispatcher so that back callbacks registered by the fragment get the press
	 * before the activity does.
	 */
	private void back() {
		activity.getOnBackPressedDispatcher().onBackPressed();
		idle();
	}

	/** Heading and gauge: needs the real WMMCalc (WMM2025 at Boulder, 2026-2030: D 7.5°, F 51,000 nT). */
	@Test
	public void headingFollowsReadingsAndModelAndGaugeFollowsF() throws Exception {
		openCompassTab();
		assertEquals("Compass", activity.getActionBar().getTitle());

		// the phone's top 90.4° east of true north reads 84.4° magnetic; the model adds 7.5°
		feed(20100, 2100, 47500, 90.4, 100);
		// Six seconds of frames let the dial settle. 90.4 − 5.97 + 7.5 = 91.93, shown rounded as
		// "92°".
		frames(R.id.compass_view, 60);
		assertEquals("92°", heading());
		// 300.4 − 5.97 + 7.5 = 301.93, shown as "302°".
		feed(20100, 2100, 47500, 300.4, 100);
		frames(R.id.compass_view, 60);
		assertEquals("302°", heading());
		CompassView compass = activity.findViewById(R.id.compass_view);
		// Uses the live model's declination instead of the fixed 7.5, so the check still holds if
		// the model value changes, within 0.1°.
		assertEquals(300.4 - FED_DEC + WMMCalc.getCurrentDec(SensorsHandler.getInstance(app).getLocationData()), compass.getCurrentTrueHeading(), 0.1);

		ArcMeasureView gauge = activity.findViewById(R.id.magnetic_anomaly_arc);
		double model = WMMCalc.getCurrentF(SensorsHandler.getInstance(app).getLocationData());
		// A range check that the real model is in use, within 500 nT of the expected intensity.
		assertEquals(51000, model, 500);
		// the model's own field on a fresh gauge: already at its middle, green
		double s = model / FED_F;
		// Scaling all three components by s scales the total intensity by s, so the fed F equals
		// the model's F, a ratio of 1.
		feed(20100 * s, 2100 * s, 47500 * s, 0, 100);
		frames(R.id.magnetic_anomaly_arc, 12);
		assertEquals(Color.GREEN, field(gauge, "currentColor"));
		// At 1.6 times the model's F the gauge is pinned at its far end (position 1) and turns
		// red.
		s = 1.6 * model / FED_F;
		feed(20100 * s, 2100 * s, 47500 * s, 0, 100);
		frames(R.id.magnetic_anomaly_arc, 12);
		assertEquals(1f, (float)field(gauge, "currentPos"), 0.001);
		assertEquals(Color.RED, field(gauge, "currentColor"));
		// Back at ratio 1 the gauge must return to 0.5 and green, which shows it moves back as
		// well as forward.
		s = model / FED_F;
		feed(20100 * s, 2100 * s, 47500 * s, 0, 100);
		frames(R.id.magnetic_anomaly_arc, 12);
		assertEquals(0.5f, (float)field(gauge, "currentPos"), 0.001);
		assertEquals(Color.GREEN, field(gauge, "currentColor"));
	}

	@Test
	public void dimensionButtonShows3DSphereAndBackReturnsTo2D() {
		openCompassTab();
		// The dimension button swaps the 2D compass for the 3D sphere.
		activity.findViewById(R.id.compass_dimension_button).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_view_3D).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.compass_view_2D).getVisibility());

		// the sphere's axes follow the phone's own axes: flat with its top to the north, then to the south
		feed(20100, 2100, 47500, 0, 1);
		assertTrue(sphereLabels().containsAll(Arrays.asList("+X", "+Y", "-Z")));
		// Turning the azimuth to 180 flips the X and Y labels. The phone stays flat, so −Z stays.
		feed(20100, 2100, 47500, 180, 1);
		assertTrue(sphereLabels().containsAll(Arrays.asList("-X", "-Y", "-Z")));
		activity.findViewById(R.id.reset_sphere_button).performClick();
		// Checked straight after the click, with no idle, so the reset is still in progress.
		assertTrue(((SphereView)activity.findViewById(R.id.sphere_view)).isResetingAngles());

		// Back first undoes the toggle to 3D instead of leaving the tab.
		back();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_view_2D).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.compass_view_3D).getVisibility());
	}

	/** Each press adds "CompassToggle"; back pops one and toggles without adding, then leaves the tab. */
	@Test
	public void backUndoesEachToggleThenReturnsToPreviousTab() {
		openCompassTab();
		View button = activity.findViewById(R.id.compass_dimension_button);
		button.performClick();
		button.performClick();
		// "My Data" is the entry for the tab open before Compass, and each of the two clicks adds
		// one toggle entry.
		assertEquals(Arrays.asList("My Data", "CompassToggle", "CompassToggle"), Settings.prevActions);
		back();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_view_3D).getVisibility());
		assertEquals(Arrays.asList("My Data", "CompassToggle"), Settings.prevActions);
		back();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_view_2D).getVisibility());
		assertEquals(Arrays.asList("My Data"), Settings.prevActions);
		back();
		// The third back empties the list and returns to tab 0.
		assertEquals(0, ((FragmentTabHost)activity.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(Settings.prevActions.isEmpty());
	}

	@Test
	public void helpAndTutorialFromMenuStepForwardAndBack() {
		openCompassTab();
		shadowOf(activity).clickMenuItem(R.id.help_button);
		// Only the start of the help text is checked.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The outer green dial turns to true north"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		shadowOf(activity).clickMenuItem(R.id.tutorial_button);
		idle();
		ShowcaseView showcase = fragment.getShowcaseView();
		assertTrue(showcase.isShowing());
		// The tutorial steps through these views in this order.
		int[] targets = { R.id.compass_view, R.id.compass_dimension_button, R.id.magnetic_anomaly_arc };
		for (int i = 0; i < targets.length; i++) {
			// The first target shows with no click. Each later one needs a press of the showcase's
			// next button, and the 1 s idle lets the showcase finish moving.
			if (i > 0) showcase.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertCentredOn(showcase, targets[i]);
		}
		// back steps the tutorial back, not the app
		back();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertCentredOn(showcase, R.id.compass_dimension_button);
		// This back moves the tutorial to its first target, the compass view.
		back();
		// at the first target back hides it, also when pressed again while it fades out
		activity.getOnBackPressedDispatcher().onBackPressed();
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The fragment drops its showcase reference and the view is detached. prevActions is
		// unchanged, so none of the backs reached the app's own history.
		assertNull(fragment.getShowcaseView());
		assertNull(showcase.getParent());
		assertEquals(Arrays.asList("My Data"), Settings.prevActions);
	}

	/**
	 * Both coordinates use integer halves, so a target at x 40 with width 101 must give a showcase
	 * x of 90.
	 */
	private void assertCentredOn(ShowcaseView showcase, int id) {
		View target = activity.findViewById(id);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		assertEquals(at[0] + target.getWidth() / 2, showcase.getShowcaseX());
		assertEquals(at[1] + target.getHeight() / 2, showcase.getShowcaseY());
	}

	@Test
	public void lowCompassAccuracyShowsCalibrationDialogAndNotNowClosesIt() throws Exception {
		openCompassTab();
		// The low-accuracy callback goes to every registered listener, so whichever one the
		// fragment registered receives it.
		for (SensorEventListener l : sensors.getListeners())
			l.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please calibrate your phone's compass", shadowOf(dialog).getTitle().toString());
		// The dialog's body is a WebView that loads the calibration animation from the assets.
		assertEquals("file:///android_asset/calibrate.gif", shadowOf((WebView)shadowOf(dialog).getView()).getLastLoadedUrl());
		// The WebView does not render here, so ImageIO reads the asset on the JVM to check that it
		// decodes as an image.
		assertNotNull(javax.imageio.ImageIO.read(app.getAssets().open("calibrate.gif")));
		// The negative button is the "Not now" choice, and it closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}
}
