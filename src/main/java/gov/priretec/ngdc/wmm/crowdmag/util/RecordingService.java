/*
 * Takes one magnetic sample with a location and stores it through DatabaseHandler, by two routes.
 * record runs onHandleIntentStaticFix on a new thread for alarm-driven samples, while
 * onHandleIntent serves intents that carry a toast flag. In flight mode the location is estimated
 * along the great circle between the current flight's airports, by how much of the estimated
 * duration has passed. Sensor starts, toasts and notifications are posted to the main looper.
 * After a sample, onHandleIntent may fetch a remote message list and show each message whose area
 * and time window contain the current place and time.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingService extends IntentService {
    
    public static final int RECORDING_NOTIFICATION_ID = 56831;
    private static final String NOTIFY_URL = "https://www.ngdc.priretec.gov/geomag/crowdmag/mobilemessage.json";
    /**
     * Boolean extra read by onHandleIntent to decide whether each outcome is reported with a
     * toast.
     */
    private static final String DISPLAY_TOAST_KEY = "toast";
    
    private Handler handler;
    /**
     * Shared by both routes, so a new message replaces the text of one toast instead of stacking
     * toasts.
     */
    private static Toast toast;

    /**
     * Longest wait, in milliseconds, for the magnetic buffer to fill when the app is in the
     * background.
     */
    private static int timeOut = 20000;
    
    public RecordingService() {
        super("CrowdMag");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created in onCreate, which runs on the main thread, so createToastMessage can show
    	// toasts from the worker thread that runs onHandleIntent.
    	handler = new Handler();
    }
    
    /**
     * Returns at once because the sample is taken on a fresh thread, so a caller such as a
     * broadcast receiver is not blocked.
     */
    public static void record(final Context context, final Boolean displayToast) {  	
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				onHandleIntentStaticFix(context, displayToast);
			}
		}).start();
    }
    
    public static void onHandleIntentStaticFix(final Context context, boolean displayToast) {
    	final DatabaseHandler db = DatabaseHandler.getInstance(context);

    	// Once the estimated flight has ended, the flight-mode session is saved and reported on
    	// the main thread, and this call takes no sample.
    	if (Settings.flightMode(context) && Settings.turnOffFlightModeOnEstimation) {
    		DatabaseHandler.FlightHeaderContainer currentFlight = db.getLatestFlightHeader();
    		long endTime = currentFlight.getStartTime() + currentFlight.getFlightDuration();
    		if (System.currentTimeMillis() > endTime) {
    			new Handler(Looper.getMainLooper()).post(new Runnable() {

    				@Override
    				public void run() {

    					Settings.magtivityToLoad = Settings.saveFlightModeMagtivity(context);
    					Intent notifyIntent =
    							new Intent(context, MainActivity.class);
    					notifyIntent.putExtra("status_notify", true);
    					showNotification(context, RECORDING_NOTIFICATION_ID, "Flight Mode magtivity has ended", notifyIntent);

    					AlarmHandler.getInstance(context).sendMessageToRefreshViews();

    				}
    			});	
    			return;
    		}
    	}

    	final SensorsHandler sh = SensorsHandler.getInstance(context);

    	// Caps the samples stored since Settings.latestRecordingTime: at 6800 or more rows this
    	// call stops without recording and without a toast.
    	if (db.getPlotData(Settings.latestRecordingTime, System.currentTimeMillis(), false, false).size() >= 6800) {
    		return;
    	}

    	// The start is posted and not awaited, so the reads below may see sensor state from before
    	// it.
    	new Handler(Looper.getMainLooper()).post(new Runnable() {

    		@Override
    		public void run() {
    			sh.startUpdates();
    		}
    	});

    	// A mock location ends the call silently, with no toast.
    	if (sh.isUsingMockLocation()) return;

    	Location loc = sh.getLocationData();
    	

    	if (Settings.flightMode(context)) {

    		// AirPortHashMap is filled on the main thread, and the latch holds this thread until
    		// that is done. An interrupt only ends the wait early.
    		CountDownLatch latch = new CountDownLatch(1);
    		new Handler(Looper.getMainLooper()).post(new Runnable() {

    			@Override
    			public void run() {

    				AirPortHashMap.initializeIfNeeded(context);
    				latch.countDown();
    			}
    		});	

    		try { // waiting for pushed code to execute before using Airport hashmap
    			latch.await();
    		} catch (InterruptedException e1) {
    		}

    		DatabaseHandler.FlightHeaderContainer currentFlight = db.getLatestFlightHeader();
    		// Points are about 2 nautical miles apart; for example, a 100 nm flight gives 51
    		// points.
    		List<LatLng> latLngs = GreatCircleCalculator.latLngsAlongGreatCircle
    				(
    						AirPortHashMap.getLatLngFromAirPortName(currentFlight.getStartLoc()),
    						AirPortHashMap.getLatLngFromAirPortName(currentFlight.getEndLoc()), 2
    						);
    		// The elapsed fraction of the flight is multiplied by the point count and truncated.
    		// Halfway through the 51 points above gives 0.5 * 51 = 25.5, so index 25. Before the
    		// start time the result can go negative, and after the estimated end it can reach or
    		// pass the size, which is why both clamps follow.
    		int indexOfCurrentLocation = (int) (((System.currentTimeMillis() - 
    				currentFlight.getStartTime()) 
    				/ (double)currentFlight.getFlightDuration()) * latLngs.size());

    		if (indexOfCurrentLocation < 0) {
    			indexOfCurrentLocation = 0;
    		}

    		if (indexOfCurrentLocation >= latLngs.size()) {
    			indexOfCurrentLocation = latLngs.size() - 1;
    		}

    		LatLng approxLoc = latLngs.get(indexOfCurrentLocation);

    		Location approxLocation = new Location("gps");
    		// The 10.5 km cruising height is stored as 10500 meters, and the 9999 m accuracy marks
    		// the fix as a rough estimate.
    		approxLocation.setAltitude(GreatCircleCalculator.AVERAGE_PLANE_HEIGHT * 1000);
    		approxLocation.setAccuracy(9999);
    		approxLocation.setLatitude(approxLoc.latitude);
    		approxLocation.setLongitude(approxLoc.longitude);

    		if (loc != null) {
    			// distanceBetween writes the distance in meters to element 0; the other elements
    			// hold bearings.
    			float[] distanceArray = new float[3];

    			Location.distanceBetween(
    					loc.getLatitude(), loc.getLongitude(),
    					approxLocation.getLatitude(), approxLocation.getLongitude(),
    					distanceArray
    					);

    			if (distanceArray[0] >= 100000) { // only use the approximate location if the device location is over 100km away from it
    				loc = approxLocation;
    			}

    		} else {
    			loc = approxLocation;
    		}

    		// Only the estimate is blurred in privacy mode; a real device fix passes through
    		// unchanged.
    		if (loc == approxLocation && Settings.location == Settings.LocationItem.PRIVACY) {
    			// degrade the precision by 2 decimal places, don't worry about specific location
                double longitude = Math.floor(loc.getLongitude() * 100) / 100;
                // Worked example: longitude -105.2718 floors to -105.28, then a random value from
                // 0 up to 0.01 is added, so the result lands in [-105.28, -105.27).
                longitude += Math.random() / 100;
                loc.setLongitude(longitude);
                double latitude = Math.floor(loc.getLatitude() * 100) / 100;
                latitude += Math.random() / 100;
                loc.setLatitude(latitude);
    		}
    	}

    	// Only a known location together with a full magnetic buffer leads to a stored sample. In
    	// flight mode loc is always set by this point.
    	if(loc==null){
    		if (displayToast) {
    			createToastMessageFix(context, "New data not recorded, phone's location is unknown ");
    		}
    	}
    	else if(!sh.isMagneticBufferFull()){
    		if (displayToast) {
    			createToastMessageFix(context, "New data not recorded, not enough magnetic data");
    		}
    	}
    	else{
    		db.recordData(System.currentTimeMillis(),
    				sh.getMagData(),
    				loc);

    	}
    }
    
    
    /**
     * Can be called from any thread; the toast is built with the first caller's context and reused
     * afterwards.
     */
    public static void createToastMessageFix(final Context context, final String message) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {

                	if (toast == null) {
                        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    }
                    toast.setText(message);
                    toast.show();
                }
            });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SensorsHandler sh = SensorsHandler.getInstance(this);
        sh.startUpdates();
        long startTime = System.currentTimeMillis();
        
        // In the background the sensors were only just started, so this loop spins until the
        // magnetic buffer fills or timeOut elapses, restarting updates if they stop. In the
        // foreground there is no wait.
        if (!MainActivity.inForeground) {
            int numMilis = 0;
            while(!sh.isMagneticBufferFull() && numMilis < timeOut){
                if (!sh.isRunning()) {
                    sh.startUpdates();
                }
                numMilis = (int) (System.currentTimeMillis() - startTime);
            }
        }
        
    	DatabaseHandler db = DatabaseHandler.getInstance(this);

        Bundle extras = intent.getExtras();
        boolean displayToast =  extras.getBoolean(DISPLAY_TOAST_KEY);
        Location loc=sh.getLocationData();
        // In flight mode a null location does not stop this chain, so the sample may be stored
        // with loc as it is.
        if (!Settings.flightMode(getApplicationContext()) && loc == null) {
            if (displayToast) {
                createToastMessage("New data not recorded, phone's location is unknown " );
            }
        }
        else if(!sh.isMagneticBufferFull()){
            if (displayToast) {
                createToastMessage("New data not recorded, not enough magnetic data" );
            }
        }
        else{
            db.recordData(System.currentTimeMillis(), 
                    sh.getMagData(), 
                    loc
                    );
            if (displayToast) {
                MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.click);    
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
                createToastMessage("New data recorded!");
            }
        }

        // Runs after every outcome, including those where nothing was stored.
        checkForNotification(loc, this);

        // Sensors are stopped only in the background, so they stay running while the app is
        // visible.
        if (!MainActivity.inForeground) {
            sh.stopUpdates();
        }
    }

    private void createToastMessage(final String message) {

        handler.post(new Runnable() {

                @Override
                public void run() {

                    if (toast == null) {
                        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    }
                    toast.setText(message);
                    toast.show();
                }
            });
    }

    /**
     * Shows message as a CrowdMag notification under id; a tap on it starts intent.
     */
    static void showNotification(Context context, int id, String message, Intent intent) {
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(context, "CROWDMAG_CHANNEL_ID1")
    			.setSmallIcon(R.drawable.ic_globe)
    			.setContentTitle("CrowdMag")
    			.setContentText(message)
    			.setOngoing(false)
    			.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

    	// The parent stack makes Back from the opened screen go through MainActivity's declared
    	// parents.
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    	stackBuilder.addParentStack(MainActivity.class);
    	stackBuilder.addNextIntent(intent);

    	PendingIntent resultPendingIntent;
    	// FLAG_IMMUTABLE is added only from Marshmallow on. Request code 0 is shared, so each new
    	// notification updates the extras of the same pending intent.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		resultPendingIntent = stackBuilder.getPendingIntent(0,
    				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	} else {
    		resultPendingIntent = stackBuilder.getPendingIntent(0,
    				PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	mBuilder.setContentIntent(resultPendingIntent);

    	NotificationManager mNotificationManager =
    			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Reusing an id replaces the notification already shown under that id.
    	mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Runs only when connections are allowed, the location is known, the app is in the background
     * and push notifications are on.
     */
    private static void checkForNotification(Location loc, Context context) {
    	if (!Settings.shouldMakeConnection(context)) {
    		return;
    	}
    	if (loc == null) {
    		return;
    	}
    	if (!MainActivity.inForeground) {
    		if (Settings.pushNotifications) {
    			InputStream in = null;
    			try {
    				URL url = new URL(NOTIFY_URL);

    				in = url.openStream();

    				BufferedReader reader = new BufferedReader(
    						new InputStreamReader(in, Charset.forName("UTF-8")));

    				StringBuffer responseString = new StringBuffer();
    				char[] buf = new char[1024];
    				int readLen = 0;
    				while ((readLen = reader.read(buf)) != -1) {
    					responseString.append(buf, 0, readLen);
    				}

    				JSONObject outerObject = new JSONObject(responseString.toString());
    				int id = outerObject.getInt("id");
    				// A list already handled under this id is skipped entirely.
    				if (id != Settings.lastNotifyId) {
    					JSONArray jsonArray = outerObject.getJSONArray("messages");
    					for (int i = 0, size = jsonArray.length(); i < size; i++) {
    						JSONObject obj = jsonArray.getJSONObject(i);
    						// All bounds are strict, and starttime and expiretime are compared
    						// with the current time in seconds.
    						if (loc.getLatitude() > obj.getDouble("latmin") &&
    								loc.getLatitude() < obj.getDouble("latmax") &&
    								loc.getLongitude() > obj.getDouble("longmin") &&
    								loc.getLongitude() < obj.getDouble("longmax") &&
    								(System.currentTimeMillis()/1000) < obj.getInt("expiretime") &&
    								(System.currentTimeMillis()/1000) > obj.getInt("starttime")) {


    							Intent intent = new Intent(context, MainActivity.class);
    							
    							String message = obj.getString("message");
    							
    							// Every match uses the same notification id, so a later match
    							// replaces an earlier one on screen.
    							showNotification(context, id, message, intent);
    						}

    					}
    					
    					// Stored even when nothing matched, so the same list is not checked again.
    					// On any caught error it stays unchanged, and the next call retries.
    					Settings.lastNotifyId = id;
    					Settings.save();
    				}
    			} catch (MalformedURLException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			} finally {
    				if (in != null) {
    					try {
    						in.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		}
    	}
    }
}
