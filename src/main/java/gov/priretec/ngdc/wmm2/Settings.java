/*
 * Keeps app-wide preferences and counters in static fields, saves them as a text file with one
 * value per line in the app's data directory, and offers helpers for network use and flight-mode
 * recording. The static initializer calls load once, so the fields hold stored values or their
 * defaults before any caller reads them. Callers must call save after changing a field for the
 * change to last. load and save walk the fields in the same order, and enums are stored by
 * constant name so valueOf can parse them back. Flight-mode helpers delegate to the
 * DatabaseHandler singleton, whose latest header tells whether a flight is in progress.
 */
package gov.priretec.ngdc.wmm2;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import gov.priretec.ngdc.wmm.crowdmag.util.AlarmHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.crowdmag.util.RecordingService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Settings {
	/**
	 * Absolute path that both load and save open directly, without going through a Context.
	 */
	private static final String PATH = "/data/data/gov.priretec.ngdc.wmm2/.crowdmagsettings";
	private static final String FILE_NAME = ".crowdmagsettings";
	public static final String PACKAGE_NAME = "gov.priretec.ngdc.wmm2";
	public static final String BACKUP_VALIDATOR = "This is a valid crowdmag backup file!";
	public static final String BACKUP_ENCRYPT_PASSPHRASE = "PLACEHOLDER_KEY!";
	public static final int IMPORT_BACKUP_CODE = 1001;

	public static boolean enableBackground;
	public static boolean firstTimeOpenningApp = true;

	public static LocationItem location = LocationItem.BEST;
	public static PollingRateItem pollingRate = PollingRateItem.FASTEST;
	public static NetworkItem networkItem = NetworkItem.BEST;
	public static int lastNotifyId = 0;
	public static boolean pushNotifications = true;

	public static int totalMagtivities = 0;
	/**
	 * Start of the time window that saveFlightModeMagtivity searches for plot data from a finished
	 * flight.
	 */
	public static long latestRecordingTime = 0;
	
	public static boolean turnOffFlightModeOnEstimation = true;
	public static boolean flightModePassed = false;
	
	public static String magtivityToLoad = null;
	
	public static boolean myLocationPremissionChanged = false;
	
	public static int numberOfTimesAppResumed = 0;
	public static int numberOfTimesNeededToShowSurvey = 5;
	
	static {
		load();
	}

	private static void load() {
		BufferedReader br = null;
		// A missing file throws FileNotFoundException, which is an IOException, so a first run
		// keeps every default. A parse failure stops partway, leaving the fields already read set
		// and the rest at their defaults.
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(PATH)));
			// This line order must match the write order in save; if one line shifts, every later
			// parse gets the wrong value.
			firstTimeOpenningApp = Boolean.parseBoolean(br.readLine());
			enableBackground = Boolean.parseBoolean(br.readLine());
			// Enum lines hold the constant name written by getSuperToString. A missing line gives
			// null, valueOf then throws, and the catch below leaves this field and all later
			// fields at their defaults.
			location = LocationItem.valueOf(br.readLine());
			try {
				pollingRate = PollingRateItem.valueOf(br.readLine());
			} catch (IllegalArgumentException e) { // Unknown stored value falls back to MODERATE
				pollingRate = PollingRateItem.MODERATE;
			}
			networkItem = NetworkItem.valueOf(br.readLine());
			lastNotifyId = Integer.parseInt(br.readLine());
			pushNotifications = Boolean.parseBoolean(br.readLine());
			
			// The first seven lines are required. From here on, a missing line ends loading early
			// and leaves the remaining fields at their defaults, so a shorter file still loads.
			String line = br.readLine();
			if (line == null) {
				return;
			}
			totalMagtivities = Integer.parseInt(line);
			
			line = br.readLine();
			if (line == null) {
				return;
			}
			latestRecordingTime = Long.parseLong(line);
			
			line = br.readLine();
			if (line == null) {
				return;
			}
			turnOffFlightModeOnEstimation = Boolean.parseBoolean(line);
			
			line = br.readLine();
			if (line == null) {
				return;
			}
			numberOfTimesAppResumed = Integer.parseInt(line);
			
			line = br.readLine();
			if (line == null) {
				return;
			}
			numberOfTimesNeededToShowSurvey = Integer.parseInt(line);
		} catch (IOException e) {
			// Silently ignore
		} catch (RuntimeException e) {
			// Silently ignore
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Rewrites the whole file from the current static values and truncates any earlier contents.
	 * The last value has no trailing newline, which readLine still returns. Write errors are
	 * printed and otherwise swallowed, so a caller cannot tell whether the save succeeded.
	 */
	public static void save() {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(PATH)));
			bw.write(Boolean.toString(firstTimeOpenningApp));
			bw.newLine();
			bw.write(Boolean.toString(enableBackground));
			bw.newLine();
			bw.write(location.getSuperToString());
			bw.newLine();
			bw.write(pollingRate.getSuperToString());
			bw.newLine();
			bw.write(networkItem.getSuperToString());
			bw.newLine();
			bw.write(Integer.toString(lastNotifyId));
			bw.newLine();
			bw.write(Boolean.toString(pushNotifications));
			bw.newLine();
			bw.write(Integer.toString(totalMagtivities));
			bw.newLine();
			bw.write(Long.toString(latestRecordingTime));
			bw.newLine();
			bw.write(Boolean.toString(turnOffFlightModeOnEstimation));
			bw.newLine();
			bw.write(Integer.toString(numberOfTimesAppResumed));
			bw.newLine();
			bw.write(Integer.toString(numberOfTimesNeededToShowSurvey));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Returns false for NO and true for BEST without checking the device. Only WIFI queries the
	 * ConnectivityManager, and it allows a connection only when the WiFi network reports
	 * connected.
	 */
	public static boolean shouldMakeConnection(Context context) {
		if (Settings.networkItem == Settings.NetworkItem.NO) {
			return false;
		}
		if (Settings.networkItem == Settings.NetworkItem.BEST) {
			return true;
		}
		final ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi.isConnected()) {
			return true;
		}
		return false;
	}
	
	public static boolean flightMode(Context context) {
		DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
		return databaseHandler.isLatestHeaderFlightMode();
	}
	
	/**
	 * Inserts a non-flight header only when the latest header is a flight one, so repeated calls
	 * add no extra headers.
	 */
	public static void turnOffFlightMode(Context context) {
		DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
		if (!databaseHandler.isLatestHeaderFlightMode()) {
			return;
		}
		DatabaseHandler.getInstance(context).insertNonFlightHeader();
	}
	
	/**
	 * Starting a flight is recorded as a new flight header with the flight details and start time;
	 * no check is made for a flight already in progress.
	 */
	public static void turnOnFlightMode(Context context, String flightNo, String startLoc, String endLoc, long currentStartTime) {
		DatabaseHandler.getInstance(context).insertFlightHeader(flightNo, startLoc, endLoc, currentStartTime);
	}
	
	/**
	 * Ends a flight recording and stores it as a named activity. Returns null when not in flight
	 * mode or when no plot data was recorded since latestRecordingTime; otherwise returns the
	 * unique name it used.
	 */
	public static String saveFlightModeMagtivity(Context context) {
		if (!flightMode(context)) {
			return null;
		}
		
		// Cancel the alarm:
		AlarmHandler.getInstance(context).stopAlarm();
		
		// Cancel the notification:
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(RecordingService.RECORDING_NOTIFICATION_ID);
		
		// Calculate name:
		String name;
		
		DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
		DatabaseHandler.FlightHeaderContainer flightHeaderContainer = databaseHandler.getLatestFlightHeader();
		// The name is a fixed leading character followed by the flight number, start location and
		// end location joined by underscores. It is read from the header before flight mode is
		// switched off.
		name = "\u2708" + flightHeaderContainer.getFlightNo() + "_" + flightHeaderContainer.getStartLoc() + "_" + flightHeaderContainer.getEndLoc();
		
		// Turn off the flight mode:
		Settings.turnOffFlightMode(context);
		
		// Append a numeric suffix until the name is not used by an existing activity
		boolean nameTaken = true;
		List<DatabaseHandler.ActivityContainer> activityList = databaseHandler.getActivities();
		String nameBackup = name;
		// Each pass scans all activities; on a match, the name becomes the base plus the pass
		// number and the scan restarts. Example: if base and base_1 both exist, pass 1 yields
		// base_1, pass 2 yields base_2, and pass 3 finds no match and stops.
		for (int i = 1; nameTaken; i++) {
			nameTaken = false;
			for (DatabaseHandler.ActivityContainer activityContainer : activityList) {
				if (activityContainer.getSegmentName().equals(name)) {
					name = nameBackup + "_" + i;
					nameTaken = true;
					break;
				}
			}
		}
		
		// Test to see if there are entries:
		List<?> plotPointList = databaseHandler.getPlotData(Settings.latestRecordingTime, System.currentTimeMillis(), false, false);
		if (plotPointList.size() > 0) {
			databaseHandler.insertActivity(name, Settings.latestRecordingTime, System.currentTimeMillis());
		} else {
			name = null;
		}
		
		return name;
	}
	
	public static enum LocationItem {
        BEST("Best", "Recording your location to the highest level of accuracy"),
        PRIVACY("Privacy", "Recording your location within ~1 km radius");
        private String title, description;

        LocationItem(String title, String description) {
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return getTitle();
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Returns the constant name, such as BEST, because toString is overridden to return the
         * title. save writes this form so that valueOf in load can parse it.
         */
        public String getSuperToString() {
            return super.toString();
        }
    }

    public static enum PollingRateItem {
        QUICK("1 Sec", "Recording data at minimum every one second", 1),
        FASTEST("10 Secs", "Recording data at minimum every ten seconds", 10),
        MODERATE("30 Secs", "Recording data at minimum every thirty seconds", 30),
        SLOW("1 Min", "Recording data at minimum every one minute", 60);
        private String title, description;
        private int timeIntervalMin;

        PollingRateItem(String title, String description, int timeIntervalMin) {
            this.title = title;
            this.description = description;
            this.timeIntervalMin = timeIntervalMin;
        }

        @Override
        public String toString() {
            return getTitle();
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public String getSuperToString() {
            return super.toString();
        }
        
        /**
         * Multiplies the stored count by 1000; MODERATE holds 30 and yields 30000.
         */
        public int getTimeIntervalMillis() {
        	return timeIntervalMin * 1000;
        }
    }

    public static enum NetworkItem {
        BEST("Mob+", "Sending data on mobile or WiFi"),
        WIFI("WiFi", "Sending data only on WiFi"),
        NO("No", "Not sending you data");
        private String title, description;

        NetworkItem(String title, String description) {
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return getTitle();
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getSuperToString() {
            return super.toString();
        }
    }
    
    /**
     * Not written by save or read by load, so its contents last only while the process runs.
     */
    public static List<String> prevActions = new ArrayList<String>();
}
