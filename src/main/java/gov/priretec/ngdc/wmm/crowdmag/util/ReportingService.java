/*
 * Uploads stored readings to a web endpoint as JSON, one HTTPS POST per flight header's time
 * range, and marks a batch's readings as sent only when the server answers 201. Two entry paths
 * run the same flow. The static report methods start a thread that runs onHandleIntentStaticFix,
 * and the IntentService path runs onHandleIntent for each started intent. Both check Settings
 * first, then read headers and readings from DatabaseHandler. When at least one batch is accepted,
 * they can notify a Messenger with an empty Message.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.DatabaseContainer;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler.FlightHeaderContainer;
import gov.priretec.ngdc.wmm2.Settings;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportingService extends IntentService {

    /**
     * Non-flight batches are posted here; flight-mode batches go to FLIGHT_WEB_APP_URL.
     */
    private static final String WEB_APP_URL =
            "https://www.ngdc.priretec.gov/crowdmag/measurements";
    private static final String FLIGHT_WEB_APP_URL =
            "https://www.ngdc.priretec.gov/crowdmag/flight_measurements";

    /**
     * Sent as app_id in every request body.
     */
    private static final String APP_ID = "gov.priretec.ngdc.wmm";

    /**
     * Extras key under which onHandleIntent looks for the caller's Messenger.
     */
    private static final String CALL_MESSAGE = "reportCallBack";

    public ReportingService() {
        // The name labels the IntentService worker thread.
        super("CrowdMag");
    }

    /**
     * Each call starts a new thread because the upload does network I/O, which Android does not
     * allow on the main thread; no result is reported back.
     */
    public static void report(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onHandleIntentStaticFix(context, null);
            }
        }).start();
    }

    /**
     * Works like report(Context), but wraps the Handler in a Messenger, so a success Message
     * reaches that Handler's thread if any batch gets a 201.
     */
    public static void report(final Context context, final Handler callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onHandleIntentStaticFix(context, new Messenger(callBack));
            }
        }).start();
    }

    /**
     * Runs the whole upload on the calling thread and blocks on network I/O. It returns at once,
     * with no callback, when Settings says no connection should be made.
     */
    public static void onHandleIntentStaticFix(Context context, Messenger callBack) {
        if (!Settings.shouldMakeConnection(context)) {
            return;
        }

        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // Holds the lock on the handler object for the whole upload, so callers that get the same
        // instance run one after another.
        synchronized (db) {
            db.checkForSentActivities();
            List<FlightHeaderContainer> flightHeaders = db.getFlightHeaders();
            // Turns true once any batch is accepted; a single 201 is enough for the callback even
            // if other batches fail.
            boolean madeConnection = false;
            for (FlightHeaderContainer flightHeader : flightHeaders) {
                List<DatabaseContainer> activities =
                        db.getDataForWebApp(flightHeader.getStartTime(), flightHeader.getEndTime());
                int activityCount = activities.size();
                // A header with no readings in its range sends no request.
                if (activityCount == 0) {
                    continue;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("device", Build.MODEL);
                    json.put("app_id", APP_ID);
                    // Route and flight number are added only for flight-mode headers.
                    if (flightHeader.isFlightMode()) {
                        json.put("start", flightHeader.getStartLoc());
                        json.put("end", flightHeader.getEndLoc());
                        json.put("flight", flightHeader.getFlightNo());
                    }

                    JSONArray jas = new JSONArray();
                    for (int i = 0; i < activityCount; i++) {
                        DatabaseContainer container = activities.get(i);
                        JSONObject ja = new JSONObject();

                        ja.put("obsTime", container.getTimestamp());
                        // Without a valid fix, all four location fields are left out and only the
                        // time and the three components are sent.
                        if (container.isLocValid()) {
                            // Coordinates rounded to five decimal places
                            ja.put("longitude", (double)Math.round(container.getLongitude() * 100000) / 100000);
                            // Latitude uses the same rounding as longitude: 40.0149856 * 100000 =
                            // 4001498.56, Math.round gives 4001499, and dividing back gives
                            // 40.01499.
                            ja.put("latitude", (double)Math.round(container.getLatitude() * 100000) / 100000);
                            ja.put("altitude", container.getAltitude());
                            ja.put("accuracy", container.getAccuracy());
                        }
                        // If the getter returns a fractional value, the int cast truncates toward
                        // zero, so 23456.9 becomes 23456 and -12.7 becomes -12.
                        ja.put("elem_X", (int)container.getX());
                        ja.put("elem_Y", (int)container.getY());
                        ja.put("elem_Z", (int)container.getZ());

                        jas.put(ja);
                    }
                    json.put("data", jas);

                    URL url;
                    // The flight-mode flag picks both the extra body fields and the endpoint.
                    if (flightHeader.isFlightMode()) {
                        url = new URL(FLIGHT_WEB_APP_URL);
                    } else {
                        url = new URL(WEB_APP_URL);
                    }

                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // setDoOutput(true) must come before getOutputStream so the request can carry
                    // a body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStreamWriter writer =
                            new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    writer.write(json.toString());
                    writer.flush();

                    // getResponseCode blocks until the server's status arrives. Any code other
                    // than 201 leaves the batch unmarked.
                    int respCode = connection.getResponseCode();
                    writer.close();
                    if (respCode == 201) {
                        madeConnection = true;
                        // Readings are marked by timestamp, the same value sent as obsTime.
                        for (int i = 0; i < activityCount; i++) {
                            DatabaseContainer container = activities.get(i);
                            db.markAsSent(container.getTimestamp(), true);
                        }
                        // Runs again after each accepted batch, while the lock is still held.
                        db.checkForSentActivities();
                    }
                } catch (MalformedURLException e) {
                } catch (IOException e) {
                } catch (JSONException e) {
                }
            }
            // No message is sent when every batch failed or was skipped.
            if (madeConnection && callBack != null) {
                // The Message carries no data; its arrival alone signals success.
                Message successMessage = Message.obtain();
                try {
                    callBack.send(successMessage);
                } catch (RemoteException e) {
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Settings.shouldMakeConnection(this)) {
            return;
        }

        DatabaseHandler db = DatabaseHandler.getInstance(this);
        List<FlightHeaderContainer> flightHeaders = db.getFlightHeaders();
        boolean madeConnection = false;
        for (FlightHeaderContainer flightHeader : flightHeaders) {
            List<DatabaseContainer> activities =
                    db.getDataForWebApp(flightHeader.getStartTime(), flightHeader.getEndTime());
            int activityCount = activities.size();
            if (activityCount == 0) {
                continue;
            }

            JSONObject json = new JSONObject();
            try {
                json.put("device", Build.MODEL);
                json.put("app_id", APP_ID);
                if (flightHeader.isFlightMode()) {
                    json.put("start", flightHeader.getStartLoc());
                    json.put("end", flightHeader.getEndLoc());
                    json.put("flight", flightHeader.getFlightNo());
                }

                JSONArray jas = new JSONArray();
                for (int i = 0; i < activityCount; i++) {
                    DatabaseContainer container = activities.get(i);
                    JSONObject ja = new JSONObject();

                    ja.put("obsTime", container.getTimestamp());
                    if (container.isLocValid()) {
                        ja.put("longitude", container.getLongitude());
                        ja.put("latitude", container.getLatitude());
                        ja.put("altitude", container.getAltitude());
                        ja.put("accuracy", container.getAccuracy());
                    }
                    ja.put("elem_X", container.getX());
                    ja.put("elem_Y", container.getY());
                    ja.put("elem_Z", container.getZ());

                    jas.put(ja);
                }
                json.put("data", jas);

                URL url;
                if (flightHeader.isFlightMode()) {
                    url = new URL(FLIGHT_WEB_APP_URL);
                } else {
                    url = new URL(WEB_APP_URL);
                }

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStreamWriter writer =
                        new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write(json.toString());
                writer.flush();

                int respCode = connection.getResponseCode();
                writer.close();
                // Only a 201 marks readings; failures and exceptions leave this header's readings
                // untouched.
                if (respCode == 201) {
                    for (int i = 0; i < activityCount; i++) {
                        DatabaseContainer container = activities.get(i);
                        db.markAsSent(container.getTimestamp(), true);
                    }
                    // Set only after marking; this flag decides whether the caller is notified.
                    madeConnection = true;
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (JSONException e) {
            }
        }
        if (madeConnection) {
            // The Messenger is optional: with no extras or no value under CALL_MESSAGE, the result
            // goes unreported.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The stored value must be a Messenger; any other type makes this cast throw.
                Messenger callBack = (Messenger) extras.get(CALL_MESSAGE);
                if (callBack != null) {
                    Message successMessage = Message.obtain();
                    try {
                        callBack.send(successMessage);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

}
