/*
 * Loads airport names and coordinates from a bundled raw resource into a static map once, then
 * answers lookups by name. initializeIfNeeded must run before the other methods, because they read
 * the map directly. The name array is built from the map's keys on first request and then cached.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import gov.priretec.ngdc.wmm2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AirPortHashMap {

    private static Map<String, LatLng> airPortHashMap;

    private static String[] airPortNames;

    public static void initializeIfNeeded(Context context) {

        // A non-null map means loading already ran, even if it stopped early on a read error, so
        // loading is never retried.
        if (airPortHashMap != null) {
            return;
        }

        airPortHashMap = new HashMap<String, LatLng>();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(R.raw.airportdata)));

        String line = null;
        try {
            while ((line = in.readLine()) != null) {
                // Each line is read as name, latitude, longitude; a repeated name keeps the
                // coordinates from its later line.
                String[] airPortLatLngInfo = line.split(",");
                LatLng latLng = new LatLng(Double.parseDouble(airPortLatLngInfo[1]), Double.parseDouble(airPortLatLngInfo[2]));
                airPortHashMap.put(airPortLatLngInfo[0], latLng);
            }
            in.close();
        } catch (IOException e) {
            // do nothing (we should still have some of the data)
        }

    }

    public static String[] getAirPortArrayNames() {
        if (airPortNames == null) {
            airPortNames = airPortHashMap.keySet().toArray(new String[]{});
        }
        return airPortNames;
    }

    public static boolean contains(String key) {
        return airPortHashMap.containsKey(key);
    }

    public static LatLng getLatLngFromAirPortName(String key) {
        return airPortHashMap.get(key);
    }
}
