/*
 * A single process-wide front for the magnetic and location handlers, device-state checks and
 * warning dialogs. getInstance builds it from the application context, while the dialogs use the
 * calling Activity. startUpdates and stopUpdates switch both handlers together under the running
 * flag, and the magnetic readers lock the same object, so a read never overlaps a start or stop.
 * Each display method pairs with a dismiss method through a stored dialog field.
 */
package gov.priretec.ngdc.wmm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

public class SensorsHandler {
	
	private static SensorsHandler inst;

	private MagneticFieldHandler mag;
	private LocationHandler lh;
    private AlertDialog batterySaverAlert;
    private AlertDialog locationSpoofingAlert;
    private Context context;
    private boolean running;

    /**
     * Once an instance exists, later calls ignore their context and return it.
     */
    public static SensorsHandler getInstance(Context context){
		if(inst == null){
			inst = new SensorsHandler(context.getApplicationContext());
		}
		return inst;
	}

	private SensorsHandler(Context context){
		mag = new MagneticFieldHandler(context);
		lh = new LocationHandler(context);
		this.context = context;
		running = false;
	}

	public void startMonitoringCalibrationAlert(Activity activity){
		mag.startMonitoringCalibrationAlert(activity);
	}

	public void stopMonitoringCalibrationAlert(){
		mag.stopMonitoringCalibrationAlert();
	}
	
	public static class MagContainer{
		private float x, y, z;
		public float getX() {
			return x;
		}
		public void setX(float x) {
			this.x = x;
		}
		public float getY() {
			return y;
		}
		public void setY(float y) {
			this.y = y;
		}
		public float getZ() {
			return z;
		}
		public void setZ(float z) {
			this.z = z;
		}
	}
	
	/**
	 * Each value is the median of up to 100 rotated samples, in nanotesla, or 0 when there are no
	 * samples.
	 */
	public MagContainer getMagData(){
	    synchronized (SensorsHandler.this) {
            MagContainer result = new MagContainer();
            result.setX(mag.getX());
            result.setY(mag.getY());
            result.setZ(mag.getZ());
            return result;
        }
	}

    /**
     * The latest reading in device axes, scaled to nanotesla, without smoothing.
     */
    public MagContainer getRawMagData(){
        synchronized (SensorsHandler.this) {
            MagContainer result = new MagContainer();
            result.setX(mag.getXRaw());
            result.setY(mag.getYRaw());
            result.setZ(mag.getZRaw());
            return result;
        }
    }

    public int currentMagneticBufferSize(){
        return mag.currentBufferSize();
    }

    public boolean isMagneticBufferFull(){
        return mag.isBufferFull();
    }
	
	public Location getLocationData() {
		return lh.getLoc();
	}
	
	public void startUpdates() {
        synchronized (SensorsHandler.this) {
            // The flag makes repeated starts or stops no-ops.
            if(!running) {
                running = true;
                mag.startUpdates();
                lh.startUpdates();
            }
        }
	}

	public void stopUpdates() {
        synchronized (SensorsHandler.this) {
            if(running) {
                running = false;
                lh.stopUpdates();
                mag.stopUpdates();
            }
        }
	}

    public boolean dispalyLocationAlertIfNeeded(Activity activity){
		return lh.displayAlertIfNeeded(activity);
	}

	public void dismissLocationAlertIfNeeded(){
		lh.dismissAlertIfNeeded();
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isPhonePluggedIn() {
		// Registering a null receiver for the sticky battery broadcast returns its latest intent.
		// Only AC and USB count as plugged in, and a missing extra reads as -1.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}

	public boolean isAirPlaneModeOn() {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	public boolean isUsingMockLocation(){
		Location loc = lh.getLoc();
		// No fix yet counts as not mocked.
		if(loc != null){
			return loc.isFromMockProvider();
		}
		return false;
	}

	/**
	 * Returns true while the current fix is mocked, and opens a dialog only if none is already
	 * showing. The running parameter shadows the field and only picks the message wording.
	 */
	public boolean displayLocationSpoofingAlertIfNeeded(final Activity activity, boolean running){
		if(!isUsingMockLocation()) {
			return false;
		}
		if(locationSpoofingAlert != null && locationSpoofingAlert.isShowing()){
			return true;
		}

		String stateMessage;
		if(running){
			stateMessage = "You turned on location spoofing in the middle of recoding or the current location received is spoofed, please turn it off for science (new data will not be recorded until you do)! Make " +
					"sure to turn off the select mock location option and nothing else.";
		} else {
			stateMessage = "You have location spoofing turned on or the last location recorded was spoofed, please turn it off for science! Make sure to turn off" +
					" the select mock location option and nothing else.";
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(stateMessage)
				.setCancelable(false)
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						activity.startActivity(new Intent(
								Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		locationSpoofingAlert = builder.create();
		locationSpoofingAlert.show();
		return true;
	}

	public void dismissLocationSpoofingAlertIfNeeded(){
		if(locationSpoofingAlert != null) {
			locationSpoofingAlert.dismiss();
			locationSpoofingAlert = null;
		}
	}


    /**
     * Returns whether power saving is on, showing a dialog each time it is. Returns false when the
     * power service is unavailable.
     */
    public boolean displayBatterySavingModeAlertIfNeeded(final Activity activity){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            if (powerManager.isPowerSaveMode()) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Battery saver mode is on, in order to reliably record data, we recommend turning off battery saver.")
                        .setCancelable(false)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                activity.startActivity(new Intent(
                                        Settings.ACTION_BATTERY_SAVER_SETTINGS));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                batterySaverAlert = builder.create();
                batterySaverAlert.show();

            }
            return powerManager.isPowerSaveMode();
        }
        return false;
    }

    public void dismissBatterySavingAlertIfNeeded(){
        if(batterySaverAlert != null) {
            batterySaverAlert.dismiss();
            batterySaverAlert = null;
        }
    }

    /**
     * Azimuth from 0 to 360 taken from the latest sensor event.
     */
    public float getCompassDeg(){
		return mag.getCompassDeg();
	}

	/**
	 * Shares the live array, so callers see later updates.
	 */
	public float[] getAccelerometers() {
		return mag.getAccelerometers();
	}
}
