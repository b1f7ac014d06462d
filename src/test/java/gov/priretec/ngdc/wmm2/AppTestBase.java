package gov.priretec.ngdc.wmm2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The host's part for the tests: sensors, a fix and the location permission from Robolectric's
 * shadows, the device folder of Settings' file, and a fresh start of the app's singletons, which
 * outlive a test in Robolectric's class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Boulder, Colorado at 1.6 km, where the field is about 20.1 uT north, 2.1 uT east, 47.5 uT down. */
	public static final double LAT = 40.0, LON = -105.0, ALT_M = 1600;

	protected Application app;
	protected ShadowSensorManager sensors;
	protected Sensor magnetometer, gravity, accelerometer;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new File("/data/data/" + Settings.PACKAGE_NAME).mkdirs();
		new File("/data/data/" + Settings.PACKAGE_NAME + "/.crowdmagsettings").delete();
		resetApp();

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		sensors = shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE));
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(magnetometer);
		sensors.addSensor(gravity);
		sensors.addSensor(accelerometer);

		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LON, ALT_M));
	}

	/** Settings back to their defaults and the singletons dropped, as on a new install. */
	protected void resetApp() throws Exception {
		for (String name : new String[] {"gov.priretec.ngdc.wmm.util.SensorsHandler",
				"gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler", "gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler"}) {
			Field f = Class.forName(name).getDeclaredField("inst");
			f.setAccessible(true);
			f.set(null, null);
		}
		// FileProvider keeps the paths of the first test's folders; each test has new ones.
		Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>)cache.get(null)).clear();
		Settings.enableBackground = false;
		Settings.firstTimeOpenningApp = true;
		Settings.location = Settings.LocationItem.BEST;
		Settings.pollingRate = Settings.PollingRateItem.FASTEST;
		Settings.networkItem = Settings.NetworkItem.BEST;
		Settings.lastNotifyId = 0;
		Settings.pushNotifications = true;
		Settings.totalMagtivities = 0;
		Settings.latestRecordingTime = 0;
		Settings.turnOffFlightModeOnEstimation = true;
		Settings.flightModePassed = false;
		Settings.magtivityToLoad = null;
		Settings.myLocationPremissionChanged = false;
		Settings.numberOfTimesAppResumed = 0;
		Settings.numberOfTimesNeededToShowSurvey = 5;
		Settings.prevActions = new ArrayList<String>();
	}

	public static Location fix(double lat, double lon, double altM) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(altM);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/** A new fix from the GPS provider, delivered to the app's listeners. */
	protected void moveTo(double lat, double lon, double altM) {
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(lat, lon, altM));
		idle();
	}

	/**
	 * Feeds one reading of each sensor with the phone lying flat, its top towards azimuth
	 * headingDeg: the field is given in nT as north, east and down components.
	 */
	protected void feed(double northNT, double eastNT, double downNT, double headingDeg, int times) {
		double h = Math.toRadians(headingDeg);
		// Device axes: x to the right of the screen, y to its top, z out of the screen (up).
		float mx = (float)((eastNT * Math.cos(h) - northNT * Math.sin(h)) / 1000);
		float my = (float)((northNT * Math.cos(h) + eastNT * Math.sin(h)) / 1000);
		float mz = (float)(-downNT / 1000);
		for (int i = 0; i < times; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0f, 9.81f}).build(), gravity);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build(), accelerometer);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {mx, my, mz}).build(), magnetometer);
		}
	}

	/** Feeds the field of Boulder (about 52,000 nT) with the phone pointing north until the buffers are full. */
	protected void feedBoulder() {
		feed(20100, 2100, 47500, 0, 100);
	}

	/** Starts the app as the device does: the real MainActivity, created, started and resumed. */
	protected ActivityController<MainActivity> startApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
