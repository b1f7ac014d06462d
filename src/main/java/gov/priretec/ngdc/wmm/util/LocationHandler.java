/*
 * Tracks the device position from the network and GPS providers and hands it out, optionally
 * coarsened. startUpdates registers this object as the listener and seeds loc from a cached fix.
 * onLocationChanged then replaces loc, fills in missing altitude and stamps lastLocationUpdate,
 * which getLoc uses to mark stale fixes. displayAlertIfNeeded and dismissAlertIfNeeded share
 * locationAlert, so either can close a dialog the other opened.
 */
package gov.priretec.ngdc.wmm.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import gov.priretec.ngdc.wmm2.Settings;

import java.util.Random;

class LocationHandler implements LocationListener {
    private LocationManager lm;
    /**
     * Wall-clock milliseconds of the last accepted fix. It stays 0 until the first callback, so
     * getLoc treats a seeded fix as stale.
     */
    private long lastLocationUpdate = 0;
    private Location loc;
    private double lastKnownAltitude;
    private Context context;
    private AlertDialog locationAlert;
    private Random rand;

    LocationHandler(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }

    /**
     * Treats location as off when neither the GPS nor the network provider is enabled, or, on API
     * 23 and later, when neither fine nor coarse permission is granted. In that case it shows a
     * non-cancelable dialog whose Yes button opens the system location settings. Returns true
     * exactly when the dialog was shown.
     */
    boolean displayAlertIfNeeded(final Activity activity) {
        boolean locationEnabled = false;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && locationEnabled) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationEnabled = false;
            }
        }
        if (!locationEnabled) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Your location service seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int id) {
                            activity.startActivity(new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int id) {
                            dialog.cancel();
                        }
                    });
            locationAlert = builder.create();
            locationAlert.show();
        }
        return !locationEnabled;
    }

    void dismissAlertIfNeeded() {
        if (locationAlert != null) {
            locationAlert.dismiss();
            locationAlert = null;
        }
    }

    Location getLoc() {
        long timeDiff = Math.abs(lastLocationUpdate - System.currentTimeMillis());
        if (Settings.location == Settings.LocationItem.PRIVACY && loc != null) {
            if (rand == null)
                rand = new Random();
            // Truncate to two decimals and add random jitter so the exact position is not exposed
            Location privateLoc = new Location("privateProvider");
            // Floors the value to a 0.01 degree grid, then adds a jitter in [0, 0.01). For
            // example, 12.3456 becomes 12.34 plus 0.0073, which is 12.3473.
            privateLoc.setLongitude(Math.floor(loc.getLongitude() * 100) / 100 + rand.nextFloat() / 100);
            privateLoc.setLatitude(Math.floor(loc.getLatitude() * 100) / 100 + rand.nextFloat() / 100);
            privateLoc.setAltitude(loc.getAltitude());
            // Widens the reported accuracy by 1000 m to match the coarsening.
            privateLoc.setAccuracy(loc.getAccuracy() + 1000);
            if(timeDiff > 20000){
                privateLoc.setAccuracy(9999);
            }
            return privateLoc;
        }
        // Fixes older than 20 s get accuracy 9999. On this path the stored loc itself is changed,
        // so that value stays until a new fix replaces it.
        if(timeDiff > 20000 && loc != null){
            loc.setAccuracy(9999);
        }
        return loc;
    }

    void startUpdates() {
        try {
            // Removing first keeps repeated calls from registering this listener twice.
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // Prefers the cached GPS fix over the network one, so getLoc has a value before the
            // first callback.
            loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (loc != null) {
                lastKnownAltitude = loc.getAltitude();
            }
        } catch (SecurityException e) {
            return;
        }
    }

    void stopUpdates() {
        lm.removeUpdates(this);
        lastKnownAltitude = 0d;
        loc = null;
    }

    @Override
    public void onLocationChanged(Location newLoc) {
        long timeDiff = Math.abs(lastLocationUpdate - System.currentTimeMillis());
        // GPS fixes are always taken. Network fixes are taken only when more than 10 s have passed
        // since the last accepted fix, so a network fix cannot replace a GPS fix accepted within
        // that window.
        if (newLoc.getProvider().equals(LocationManager.GPS_PROVIDER) ||
                (newLoc.getProvider().equals(LocationManager.NETWORK_PROVIDER) &&
                timeDiff > 10000)) {
            // A fix without altitude inherits the last known one; for example, a network fix after
            // a GPS fix at 120 m reports 120 m.
            if (!newLoc.hasAltitude()) {
                newLoc.setAltitude(lastKnownAltitude);
            } else {
                lastKnownAltitude = newLoc.getAltitude();
            }
            loc = newLoc;
            lastLocationUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
