/*
 * Stores magnetometer readings and the bookkeeping around them in one local SQLite database, and
 * answers the app's queries over them. One shared instance, obtained through getInstance, runs its
 * public methods inside synchronized(this). Readings enter through recordData, which checks each
 * one against model field values from WMMCalc and can pass a copy to a registered Handler.
 * markAsSent sets the sent flag for a timestamp and can add the reading to a per-quarter-degree
 * tally in user_status, which drives the badge notifications. Activity rows name time windows over
 * the readings, and flight-header rows mark intervals with optional flight details.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm.util.WMMCalc;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Extends SQLiteOpenHelper, so the first getReadableDatabase or getWritableDatabase call creates
 * or upgrades the file through onCreate or onUpgrade.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes onUpgrade run, which only adds missing tables and the duration
	 * column and keeps existing rows.
	 */
	private static final int DATABASE_VERSION = 8;
	private static final String DATABASE_NAME = "crowdmagManager";
	/**
	 * Every method shares this formatter. SimpleDateFormat is not thread-safe, and each public
	 * method that uses it runs inside synchronized(this).
	 */
	SimpleDateFormat utcSDF;
	/**
	 * Sentinel written as both latitude and longitude in user_status for readings that have no
	 * location. It lies outside any valid coordinate range, so getUniqueLocationStatusInfo can
	 * exclude it.
	 */
	private static final int MISS_LOC = 9999;
    /**
     * Largest absolute difference recordData allows between a measured value and the model value
     * for intensity, horizontal intensity or the vertical component, in the units those values
     * share.
     */
    private static final int QC_RANGE = 10000; 

	// MAG Table
	public static final String KEY_TIMESTAMP = "obsTime";
	public static final String KEY_X = "elem_X";
	public static final String KEY_Y = "elem_Y";
	public static final String KEY_Z = "elem_Z";
	public static final String KEY_LAT = "latitude";
	public static final String KEY_LONG = "longitude";
	public static final String KEY_ALT = "altitude";
	public static final String KEY_ACC = "accuracy";
	/**
	 * Stored as 1 when recordData's model check accepted the reading; the plot queries can filter
	 * on it.
	 */
	private static final String KEY_QC = "qc";
	private static final String KEY_SENT_TO_WEBAPP = "sent";

	// user_status Table
	private static final String KEY_NUM_DATA = "num_data";

	// flightheader Table
	private static final String KEY_FLIGHT_CODE = "flightcode";
	private static final String KEY_FLIGHT_START = "flightstart";
	private static final String KEY_FLIGHT_END = "flightend";
	private static final String KEY_START_TIMESTAMP = "startTime";
	private static final String KEY_END_TIMESTAMP = "endTime";
	private static final String KEY_FLIGHT_DURATION = "flightduration";

	/**
	 * Holds one row per rounded location cell with a running count of sent readings.
	 * insertDataToUserStatus reads the count by position as column 2.
	 */
	private static final String TABLE_USER_STATUS = "user_status";
	/**
	 * Columns in creation order are timestamp, X, Y, Z, latitude, longitude, altitude, accuracy,
	 * qc, sent. getListFromQuery reads them by position 0 to 9, so any new column must be appended
	 * after sent.
	 */
	private static final String TABLE_MAG = "crowdmag";
	/**
	 * Written in SQLite datetime modifier form; cleanUp prefixes it with a minus sign to give '-7
	 * days'.
	 */
	private static final String MAX_TIME_SPAN = "7 days";

	/**
	 * Columns are start, end, code, flight start, flight end, and then the duration column that
	 * the ALTER adds at position 5. The readers below use these positions.
	 */
	private static final String TABLE_FLIGHT = "flightheaders";
	
	/**
	 * Each row names a segment with its start and end strings, a sent flag and the number of
	 * readings counted when it was inserted.
	 */
	private static final String TABLE_ACTIVITY = "activities";
	private static final String KEY_SEGMENT_NAME = "segmentName";
	
	private static DatabaseHandler inst;
	/**
	 * Receives a Message for each recorded reading and an empty message with what 0 after
	 * clearData. Only one handler is held at a time.
	 */
	private Handler listener;
	private Context context;

	/**
	 * Created lazily on first use. The application context is passed so the instance does not hold
	 * on to the caller's Activity.
	 */
	public static DatabaseHandler getInstance(Context context) {
		if (inst == null) {
			inst = new DatabaseHandler(context.getApplicationContext());
		}
		
		return inst;
	}

	private DatabaseHandler(Context context) {
		// The null argument selects the default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// Fixed-width fields with milliseconds. Locale.ENGLISH keeps the digits ASCII on every
		// device, so stored strings sort in time order.
		utcSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		// Stored times are UTC, which matches what SQLite's datetime('now') returns in cleanUp and
		// in getPlotData(String, boolean).
		utcSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTablesIfNeeded(db);
	}

	/**
	 * Reuses the create path. Existing tables keep their data, and only a missing table or the
	 * duration column is added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		createTablesIfNeeded(db);
	}

	private void createTablesIfNeeded(SQLiteDatabase db) {
		// Every statement here uses IF NOT EXISTS, so the method can run on each create or upgrade
		// without error.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MAG + "(" + KEY_TIMESTAMP
				+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP," + KEY_X + " FLOAT," + KEY_Y + " FLOAT,"
				+ " " + KEY_Z + " FLOAT, " + KEY_LAT + " FLOAT, " + KEY_LONG + " FLOAT, "
				+ KEY_ALT + " INT, " + KEY_ACC + " INT, " + KEY_QC + " BOOLEAN, "
				+ KEY_SENT_TO_WEBAPP + " BOOLEAN)");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USER_STATUS + "(" + KEY_LAT
				+ " FLOAT, " + KEY_LONG + " FLOAT, " + KEY_NUM_DATA + " INT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FLIGHT + "(" + KEY_START_TIMESTAMP
				+ " TIMESTAMP, " + KEY_END_TIMESTAMP + " TIMESTAMP, " + KEY_FLIGHT_CODE
				+ " STRING, " + KEY_FLIGHT_START + " STRING, " + KEY_FLIGHT_END + " STRING)");
		// The CREATE above has no duration column, so this ALTER adds it on a new database and on
		// older ones. When the column already exists SQLite raises an exception, which is ignored.
		try {
			db.execSQL("ALTER TABLE " + TABLE_FLIGHT + " ADD COLUMN " + KEY_FLIGHT_DURATION
					+ " INT default null");
		} catch (SQLiteException exception) {
			// Already there, nothing changes.
		}

		// Counts header rows so that an empty table gets one seed row.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_FLIGHT, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();

		// The seed row has an epoch start and a null end, so it counts as an open non-flight
		// header until insertFlightHeader closes every open row.
		if (count == 0) {
			ContentValues values = new ContentValues();
			values.put(KEY_START_TIMESTAMP, utcSDF.format(new Date(0)));
			db.insert(TABLE_FLIGHT, null, values);
		}
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACTIVITY + "(" + KEY_SEGMENT_NAME
				+ " STRING, " + KEY_START_TIMESTAMP + " TIMESTAMP, " + KEY_END_TIMESTAMP + " TIMESTAMP, " 
				+ KEY_SENT_TO_WEBAPP + " BOOLEAN, " + KEY_NUM_DATA + " INT)");
		
	}

	/**
	 * Rounds a sent reading's location to a 0.25-degree cell, then either raises that cell's count
	 * or creates the cell. It then totals all rows and sends a badge notification when a total
	 * lands exactly on a threshold. The caller passes in the open database and holds the lock.
	 */
	private void insertDataToUserStatus(float latitude, float longitude, SQLiteDatabase db, boolean locValid) {
		// Rounds to the nearest quarter degree; for example 40.13 * 4 = 160.52, which rounds to
		// 161, and 161 / 4 gives 40.25. Multiples of 0.25 are exact in binary floating point, so
		// the equality tests in the SQL below match the stored values.
		latitude = (Math.round(latitude * 4)) / 4f;
        longitude = (Math.round(longitude * 4)) / 4f;
        // A reading without a location skips the rounded values, and all such readings share the
        // single 9999/9999 row.
        if (!locValid) {
            latitude = MISS_LOC;
            longitude = MISS_LOC;
        }
        int numData = 0;
		Cursor cursor = db.rawQuery("SELECT " + KEY_NUM_DATA + " FROM " + TABLE_USER_STATUS + " WHERE "
				+ KEY_LAT + " = " + latitude + " AND " + KEY_LONG + " = " + longitude, null);
		if (cursor.moveToFirst()) {
			numData = cursor.getInt(0);
		}
		cursor.close();
		
		boolean newSegment = false;
		// A positive count means the cell row already exists; a missing row leaves numData at 0.
		if (numData > 0) {
			numData++;
			db.execSQL("UPDATE " + TABLE_USER_STATUS + " SET " + KEY_NUM_DATA + " = " + numData + " WHERE "
					+ KEY_LAT + " = " + latitude + " AND " + KEY_LONG + " = " + longitude);
		} else {
			ContentValues values = new ContentValues();
			values.put(KEY_LAT, latitude);
			values.put(KEY_LONG, longitude);
			values.put(KEY_NUM_DATA, 1);
			db.insert(TABLE_USER_STATUS, null, values);
			// Only a new cell can change the number of cells, so only then are the area badges
			// checked.
			newSegment = true;
		}
		
		// Counts every row, including the 9999 no-location row. getUniqueLocationStatusInfo leaves
		// that row out, so the two counts can differ by one.
		cursor = db.rawQuery("SELECT * FROM " + TABLE_USER_STATUS, null);
		int totalData = 0;
		int totalSegment = 0;
		if (cursor.moveToFirst()) {
			do {
				totalSegment++;
				totalData += cursor.getInt(2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Uses equality, not >=, so a badge message goes out only on the call that brings the
		// total to the threshold. Because each call adds exactly one reading, the 100th reading
		// triggers Bronze and the 101st does not.
		for (NumOfPoints points : NumOfPoints.values()) {
			if (points.getRequiredScore() == totalData) {
				String title = points.getTitle();
				createStatusNotification("Congratulations, you have earned " + title 
                        + " status for data contributed!", 1000);
				break;
			}
		}
		
		if (newSegment) {
			for (UniquePoints points : UniquePoints.values()) {
				if (points.getRequiredScore() == totalSegment) {
					String title = points.getTitle();
					createStatusNotification("Congratulations, you have earned " + title 
	                        + " status for areas covered!", 1001);
					break;
				}
			}
		}
	}

    /**
     * For each activity still marked unsent, loads all readings in its window and marks the
     * activity sent once none of them has the sent flag still clear. An activity with no readings
     * in its window gets an empty list and is marked sent as well. The nested synchronized calls
     * work because Java monitors are reentrant.
     */
    public void checkForSentActivities() {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            
            // Names are collected and the cursor closed before getPlotData and setActivityHasSent
            // run their own queries and updates.
            List<String> segmentNames = new ArrayList<String>();
            Cursor cursor = db.rawQuery("SELECT " + KEY_SEGMENT_NAME + " FROM " + TABLE_ACTIVITY
                    + " WHERE " + KEY_SENT_TO_WEBAPP + " = 0", null);
            if (cursor.moveToFirst()) {
                do {
                    segmentNames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (String segmentName : segmentNames) {
                List<DatabaseContainer> dList = getPlotData(segmentName, false, false);
                boolean allSent = true;
                for (DatabaseContainer databaseContainer : dList) {
                    if (!databaseContainer.getSentToWebApp()) {
                        allSent = false;
                        break;
                    }
                }
                if (allSent) {
                    setActivityHasSent(segmentName);
                }
            }
        }
    }
    
	/**
	 * Returns every activity, newest start string first. If a time string fails to parse, that
	 * start or end is left at 0.
	 */
	public List<ActivityContainer> getActivities() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            
            List<ActivityContainer> list = new ArrayList<ActivityContainer>();
            Cursor cursor = db.rawQuery("SELECT " + KEY_SEGMENT_NAME + ", " + KEY_SENT_TO_WEBAPP + ", " + KEY_NUM_DATA 
                    + ", " + KEY_START_TIMESTAMP + ", " + KEY_END_TIMESTAMP + " FROM " + TABLE_ACTIVITY
                    + " ORDER BY " + KEY_START_TIMESTAMP + " DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    ActivityContainer container = new ActivityContainer();
                    container.setSegmentName(cursor.getString(0));
                    boolean sent = false;
                    // SQLite keeps booleans as integers, and ContentValues writes true as 1, so
                    // any nonzero value counts as sent.
                    if (cursor.getInt(1) != 0) {
                        sent = true;
                    }
                    container.setSentToWebApp(sent);
                    container.setNumOfData(cursor.getInt(2));
                    try {
                        container.setStartTime(utcSDF.parse(cursor.getString(3)).getTime());
                        container.setEndTime(utcSDF.parse(cursor.getString(4)).getTime());
                    } catch (ParseException e) {}
                    list.add(container);
                } while (cursor.moveToNext());
            }
            cursor.close();
            
            return list;
        }
	}
	
	/**
	 * Records a named window. The reading count is a snapshot taken now over the inclusive window
	 * and is not updated when later readings fall inside it.
	 */
	public void insertActivity(String segmentName, long startTime, long endTime) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            List<DatabaseContainer> dList = getPlotData(startTime, endTime, false, false);
            int numOfData = dList.size();
            
            ContentValues values = new ContentValues();
            values.put(KEY_SEGMENT_NAME, segmentName);
            values.put(KEY_START_TIMESTAMP, utcSDF.format(new Date(startTime)));
            values.put(KEY_END_TIMESTAMP, utcSDF.format(new Date(endTime)));
            values.put(KEY_SENT_TO_WEBAPP, false);
            values.put(KEY_NUM_DATA, numOfData);
            db.insert(TABLE_ACTIVITY, null, values);
        }
	}
	
	/**
	 * Looks up the named activity's window and returns the readings inside it, optionally only
	 * QC-accepted ones and optionally thinned by the sampling below. When several activities share
	 * the name, only the first row returned is used.
	 */
	public List<DatabaseContainer> getPlotData(String segment, boolean qc, boolean sample) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + KEY_START_TIMESTAMP + " , " + KEY_END_TIMESTAMP
                    + " FROM " + TABLE_ACTIVITY + " WHERE " + KEY_SEGMENT_NAME + " = ?",
                    new String[] { String.valueOf(segment) });
            
            String query;
            String startTime = "";
            String endTime = "";
            
            if (cursor.moveToFirst()) {
                startTime = cursor.getString(0);
                endTime = cursor.getString(1);
            }
            cursor.close();
            
            // BETWEEN on the formatted strings includes both ends, and because the format is fixed
            // width the string order equals time order.
            query = "SELECT * FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " BETWEEN '" + startTime 
                    + "' AND '" + endTime + "'";
            if (qc)
                query = query + " AND " + KEY_QC + " = 1";
            
            // Ascending order makes the list chronological, so the stride below keeps evenly
            // spaced points in time order.
            query = query + " ORDER BY  " + KEY_TIMESTAMP + " ASC";
            
            List<DatabaseContainer> list = getListFromQuery(query);
            if (!sample) {
                return list;
            }
            // The stride grows by one for each 500 rows, up to a cap of 6. For example, 1200 rows
            // give a stride of 3 and keep indexes 0, 3, ... 1197, which is 400 points; 3000 rows
            // give a stride of 6 and keep 500 points, and larger lists keep more because the
            // stride stops at 6.
            int skipIndex = 1;
            int listSize = list.size();
            if (listSize > 500) {
                skipIndex = 2;
            }
            if (listSize > 1000) {
                skipIndex = 3;
            }
            if (listSize > 1500) {
                skipIndex = 4;
            }
            if (listSize > 2000) {
                skipIndex = 5;
            }
            if (listSize > 2500) {
                skipIndex = 6;
            }

            List<DatabaseContainer> outList = new ArrayList<DatabaseContainer>();
            for (int i = 0; i < listSize; i+=skipIndex) {
                outList.add(list.get(i));
            }
            return outList;
        }
	}
	
	/**
	 * Same as the segment version, except the window comes from epoch milliseconds formatted to
	 * UTC strings. Both ends are inclusive, and the same sampling rule applies.
	 */
	public List<DatabaseContainer> getPlotData(long startTime, long endTime, boolean qc, boolean sample) {
        synchronized (this) {
            String query = "SELECT * FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " BETWEEN '" + utcSDF.format(new Date(startTime))
                    + "' AND '" + utcSDF.format(new Date(endTime)) + "'";
            if (qc) {
                query = query + " AND " + KEY_QC + " = 1";
            }
            query = query + " ORDER BY  " + KEY_TIMESTAMP + " ASC";
            List<DatabaseContainer> list = getListFromQuery(query);
            if (!sample) {
                return list;
            }
            int skipIndex = 1;
            int listSize = list.size();
            if (listSize > 500) {
                skipIndex = 2;
            }
            if (listSize > 1000) {
                skipIndex = 3;
            }
            if (listSize > 1500) {
                skipIndex = 4;
            }
            if (listSize > 2000) {
                skipIndex = 5;
            }
            if (listSize > 2500) {
                skipIndex = 6;
            }

            List<DatabaseContainer> outList = new ArrayList<DatabaseContainer>();
            for (int i = 0; i < listSize; i+=skipIndex) {
                outList.add(list.get(i));
            }
            return outList;
        }
	}
	
	/**
	 * Every reading with no ordering and no QC filter.
	 */
	public List<DatabaseContainer> getAllPoints() {
        synchronized (this) {
            String query = "SELECT * FROM " + TABLE_MAG;
            
            return getListFromQuery(query);
        }
	}

	/**
	 * Does nothing unless Settings.pushNotifications is set. The id keeps the data-count and area
	 * badge messages separate.
	 */
	private void createStatusNotification(String message, int id) {
		if (Settings.pushNotifications) {
			// the fourth tab opens My Status for it
			Intent notifyIntent = new Intent(context, MainActivity.class);
			// The boolean extra tells MainActivity the intent came from a status notification.
			notifyIntent.putExtra("status_notify", true);
			RecordingService.showNotification(context, id, message, notifyIntent);
		}
	}

	/**
	 * Common shape of the three badge ladders. getRequiredScore is the threshold a count must
	 * reach.
	 */
	public interface StatusItem {
		String getTitle();
	
		int getRequiredScore();
		
		int getDrawable();
	}
	
	/**
	 * Thresholds on the number of distinct location cells. Constants are declared in ascending
	 * order, and the status lookups below rely on that: the last constant passed in the loop is
	 * the highest badge reached.
	 */
	public enum UniquePoints implements StatusItem {
		BRONZE("Bronze", 5, R.drawable.ic_bronze),
		SILVER("Silver", 20, R.drawable.ic_silver),
		GOLD("Gold", 50, R.drawable.ic_gold),
		PLATINUM("Platinum", 100, R.drawable.ic_platinum);
		
		private String title;
		private int requiredScore;
		private int drawable;
		
		UniquePoints(String title, int score, int drawable) {
			this.title = title;
			this.requiredScore = score;
			this.drawable = drawable;
		}
		
		@Override
		public String getTitle() {
			return this.title;
		}
	
		@Override
		public int getRequiredScore() {
			return this.requiredScore;
		}
		
		@Override
		public int getDrawable() {
			return this.drawable;
		}
	};
	
	/**
	 * Thresholds on the total number of sent readings tallied in user_status, in ascending order.
	 */
	public enum NumOfPoints implements StatusItem {
		BRONZE("Bronze", 100, R.drawable.ic_bronze),
		SILVER("Silver", 1000, R.drawable.ic_silver),
		GOLD("Gold", 10000, R.drawable.ic_gold),
		PLATINUM("Platinum", 100000, R.drawable.ic_platinum);
		
		private String title;
		private int requiredScore;
		private int drawable;
		
		NumOfPoints(String title, int score, int drawable) {
			this.title = title;
			this.requiredScore = score;
			this.drawable = drawable;
		}

		@Override
		public String getTitle() {
			return this.title;
		}
	
		@Override
		public int getRequiredScore() {
			return this.requiredScore;
		}
		
		@Override
		public int getDrawable() {
			return this.drawable;
		}
	};

	/**
	 * Thresholds on Settings.totalMagtivities, in ascending order.
	 */
	public enum MagtivityPoints implements StatusItem {
		BRONZE("Bronze", 10, R.drawable.ic_bronze),
		SILVER("Silver", 30, R.drawable.ic_silver), 
		GOLD("Gold", 100, R.drawable.ic_gold), 
		PLATINUM("Platinum", 1000, R.drawable.ic_platinum);
		
		private String title;
		private int requiredScore;
		private int drawable;
		
		MagtivityPoints(String title, int score, int drawable) {
			this.title = title;
			this.requiredScore = score;
			this.drawable = drawable;
		}
		
		@Override
		public String getTitle() {
			return this.title;
		}

		@Override
		public int getRequiredScore() {
			return this.requiredScore;
		}
		
		@Override
		public int getDrawable() {
			return this.drawable;
		}
	};
	
	/**
	 * Replaces any previous handler; passing null stops the messages.
	 */
	public void setOnDatabaseListener(Handler handler) {
		this.listener = handler;
	}

	/**
	 * Stores one reading with its UTC timestamp, the components and the optional location, plus a
	 * QC flag and a cleared sent flag. The QC flag comes from comparing the reading with the model
	 * field at that location. When a listener is set, it posts a container with the same values
	 * and the QC result in arg1.
	 */
	public void recordData(long currentTimeMillis,
			SensorsHandler.MagContainer magContainer, Location loc) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // This formatted string later identifies the reading in markAsSent, so two readings
            // stamped in the same millisecond share one key.
            values.put(KEY_TIMESTAMP, utcSDF.format(new Date(currentTimeMillis)));
            values.put(KEY_X, magContainer.getX());
            values.put(KEY_Y, magContainer.getY());
            values.put(KEY_Z, magContainer.getZ());
            // Without a location, the four location columns stay NULL. getListFromQuery treats a
            // NULL latitude as no location.
            if (loc != null) {
                values.put(KEY_LAT, loc.getLatitude());
                values.put(KEY_LONG, loc.getLongitude());
                values.put(KEY_ALT, loc.getAltitude());
                values.put(KEY_ACC, loc.getAccuracy());
            }

            // Derived values from the components, compared below with the model's intensity and
            // horizontal intensity.
            double elem_f = WMMCalc.calculateF(magContainer.getX(), magContainer.getY(), magContainer.getZ());
            double elem_h = WMMCalc.calculateH(magContainer.getX(), magContainer.getY());
            // The model date comes from the device clock at call time, not from currentTimeMillis.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            boolean qc_accept = true;
            // Without a location no model value exists, so the reading keeps qc_accept true.
            if (loc != null) {
                // Calendar.MONTH is zero-based and one is subtracted from the day, so both are
                // passed zero-based; for example, the 15th of the fourth month arrives as month 3,
                // day 14. Altitude goes from metres to kilometres, so 1500 m becomes 1.5.
                WMMCalc.DataContainer wmmData = WMMCalc.getInst().calcGeoMag(loc.getLatitude(), loc.getLongitude(), cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) - 1, loc.getAltitude() / 1000d);
                // Written as !(diff < QC_RANGE), so a difference of QC_RANGE or more, or a NaN
                // difference, rejects the reading.
                if (!(Math.abs(wmmData.getIntensity() - elem_f) < QC_RANGE)
                        || !(Math.abs(wmmData.getHorizontalIntensity() - elem_h) < QC_RANGE)
                        || !(Math.abs(wmmData.getVerticalIntensity() - magContainer.getZ()) < QC_RANGE)) {
                    qc_accept = false;
                }
            }
            values.put(KEY_QC, qc_accept);
            
            values.put(KEY_SENT_TO_WEBAPP, false);
            db.insert(TABLE_MAG, null, values);

            // The container carries timestamp, location and components but no altitude or
            // accuracy. Latitude and longitude are narrowed to float.
            if (listener != null) {
                // Message.obtain reuses a pooled message rather than allocating a new one.
                Message msg = Message.obtain();
                msg.arg1 = (qc_accept ? 1 : 0);

                DatabaseContainer container = new DatabaseContainer();
                container.setTimestamp(currentTimeMillis);
                if (loc != null) {
                    container.setLocValid(true);
                    container.setLatitude((float) loc.getLatitude());
                    container.setLongitude((float) loc.getLongitude());
                } else {
                    container.setLocValid(false);
                }
                container.setX(magContainer.getX());
                container.setY(magContainer.getY());
                container.setZ(magContainer.getZ());
                msg.obj = container;
                listener.sendMessage(msg);
            }
        }
	}

	/**
	 * Sets the sent flag on every reading whose timestamp string matches. The flag is set to 1
	 * whatever the sent argument is; that argument only decides whether the reading is also
	 * tallied into user_status.
	 */
	public void markAsSent(long time, boolean sent) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + TABLE_MAG + " SET " + KEY_SENT_TO_WEBAPP + " = 1 " + " WHERE "
                    + KEY_TIMESTAMP + " = '" + utcSDF.format(new Date(time)) + "'");
            if (!sent) {
                return;
            }

            // Reads the row back to get its location. isNull on latitude decides validity because
            // getFloat on a NULL returns 0, which would look like a real coordinate. Only the
            // first matching row is tallied.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " = '"
                    + utcSDF.format(new Date(time)) + "'", null);
            if (cursor.moveToFirst()) {
                insertDataToUserStatus(cursor.getFloat(4), cursor.getFloat(5), db,
                        !cursor.isNull(4));
            }
            cursor.close();
        }
	}
	
	/**
	 * Marks the named activity sent, then counts one completed activity in Settings when its
	 * window holds at least 10 readings. The counter grows on every call that passes that check;
	 * checkForSentActivities calls this only for activities still marked unsent.
	 */
	public void setActivityHasSent(String segementName) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + TABLE_ACTIVITY + " SET " + KEY_SENT_TO_WEBAPP + " = 1 " + " WHERE "
                    + KEY_SEGMENT_NAME + " = ?", new Object[] { String.valueOf(segementName) });
            List<DatabaseContainer> list = getPlotData(segementName, false, false);
            
            if (list.size() < 10) {
                return;
            }

            Settings.totalMagtivities++;
            Settings.save();
        }
	}
	
	@SuppressWarnings("unused")
	private void cleanUp(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " < datetime('now', '-" + MAX_TIME_SPAN + "')");
		db.execSQL("DELETE FROM " + TABLE_FLIGHT + " WHERE " + KEY_END_TIMESTAMP + " IS NOT NULL AND " 
					+ KEY_END_TIMESTAMP + " < datetime('now', '-" + MAX_TIME_SPAN + "')");
	}

	/**
	 * timeSpan becomes a datetime modifier, so "24 hours" gives datetime('now', '-24 hours'). The
	 * comparison is strict and the result is in ascending time order.
	 */
	public List<DatabaseContainer> getPlotData(String timeSpan, boolean qc) {
        synchronized (this) {
            String query = "SELECT  * FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " > datetime('now', '-" + timeSpan
                    + "')";

            if (qc) {
                query = query + " AND " + KEY_QC + " = 1";
            }
            query = query + " ORDER BY  " + KEY_TIMESTAMP + " ASC";

            return getListFromQuery(query);
        }
	}

	/**
	 * Closes every open header at now and then inserts a new header starting at the same instant,
	 * so one header's end equals the next one's start. The update must come first, or it would
	 * also close the row just inserted. A null code leaves the flight columns NULL, which makes
	 * the row a non-flight header.
	 */
	public void insertFlightHeader(String code, String start, String end, long flightDuration) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            long now = System.currentTimeMillis();

            String updateQuery = "UPDATE " + TABLE_FLIGHT + " SET " + KEY_END_TIMESTAMP + " = '" + utcSDF.format(new Date(now))
                    + "' WHERE " + KEY_END_TIMESTAMP + " IS NULL";
            db.execSQL(updateQuery);

            ContentValues values = new ContentValues();
            values.put(KEY_START_TIMESTAMP, utcSDF.format(new Date(now)));
            if (code != null) {
                values.put(KEY_FLIGHT_CODE, code);
                values.put(KEY_FLIGHT_START, start);
                values.put(KEY_FLIGHT_END, end);
                values.put(KEY_FLIGHT_DURATION, flightDuration);
            }

            db.insert(TABLE_FLIGHT, null, values);
        }
	}

    /**
     * Inserts a header with explicit times and does not close any open header. An endTime of 0
     * stores a NULL end, which marks the row as open.
     */
    public void insertFlightHeaderWithTimes(String code, String start, String end,
                                            long startTime, long endTime, long flightDuration) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_START_TIMESTAMP, utcSDF.format(new Date(startTime)));
            if (endTime == 0) {
                // The cast picks the String overload of put; a bare null would be ambiguous among
                // the put overloads.
                values.put(KEY_END_TIMESTAMP, (String) null);
            } else {
                values.put(KEY_END_TIMESTAMP, utcSDF.format(new Date(endTime)));
            }

            values.put(KEY_FLIGHT_CODE, code);
            values.put(KEY_FLIGHT_START, start);
            values.put(KEY_FLIGHT_END, end);
            values.put(KEY_FLIGHT_DURATION, flightDuration);

            db.insert(TABLE_FLIGHT, null, values);
        }
    }

	/**
	 * Closes open headers and starts a non-flight one at now.
	 */
	public void insertNonFlightHeader() {
        synchronized (this) {
            insertFlightHeader(null, null, null, 0);
        }
	}

    public void insertNonFlightHeaderWithTimes(long startTime, long endTime) {
        synchronized (this) {
            insertFlightHeaderWithTimes(null, null, null, startTime, endTime, 0);
        }
    }

	/**
	 * Returns every header in the order the query yields them. An open header, one with a NULL
	 * end, gets the current time as its end. A header is flight mode only when code, start place
	 * and end place are all non-null, and only then is the duration read; getInt on a NULL
	 * duration gives 0.
	 */
	public List<FlightHeaderContainer> getFlightHeaders() {
        synchronized (this) {
            List<FlightHeaderContainer> list = new ArrayList<FlightHeaderContainer>();

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FLIGHT, null);
            if (cursor.moveToFirst()) {
                do {
                    FlightHeaderContainer container = new FlightHeaderContainer();
                    try {
                        container.setStartTime(utcSDF.parse(cursor.getString(0)).getTime());
                    } catch (ParseException e) {
                    }

                    if (cursor.isNull(1)) {
                        container.setEndTime(System.currentTimeMillis());
                    } else {
                        try {
                            container.setEndTime(utcSDF.parse(cursor.getString(1)).getTime());
                        } catch (ParseException e) {
                        }
                    }

                    if (cursor.isNull(2) || cursor.isNull(3) || cursor.isNull(4)) {
                        container.setFlightMode(false);
                    } else {
                        container.setFlightMode(true);
                        container.setFlightNo(cursor.getString(2));
                        container.setStartLoc(cursor.getString(3));
                        container.setEndLoc(cursor.getString(4));
                        container.setFlightDuration(cursor.getInt(5));
                    }
                    list.add(container);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return list;
        }
	}

	/**
	 * Unsent readings in the inclusive window, capped at 1000 rows with no ordering. Rows marked
	 * sent drop out of later results, so marking and querying again moves on through the rest.
	 */
	public List<DatabaseContainer> getDataForWebApp(long fromTime, long toTime) {
        synchronized (this) {
            String query = "SELECT  * FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " BETWEEN '" + utcSDF.format(new Date(fromTime))
                    + "' AND '" + utcSDF.format(new Date(toTime)) + "' AND " + KEY_SENT_TO_WEBAPP + " = 0 LIMIT 1000";

            return getListFromQuery(query);
        }
	}

	/**
	 * Maps rows of a SELECT * on the readings table by column position. Altitude and accuracy are
	 * read as int, so fractional parts are dropped. A timestamp that fails to parse leaves 0, and
	 * the qc column at position 8 is not read.
	 */
	private List<DatabaseContainer> getListFromQuery(String query) {
		List<DatabaseContainer> list = new ArrayList<DatabaseContainer>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				DatabaseContainer container = new DatabaseContainer();
				try {
					container.setTimestamp(utcSDF.parse(cursor.getString(0)).getTime());
				} catch (ParseException e) {
				}
				container.setX(cursor.getFloat(1));
				container.setY(cursor.getFloat(2));
				container.setZ(cursor.getFloat(3));
				if (!cursor.isNull(4)) {
					container.setLocValid(true);
					container.setLatitude(cursor.getFloat(4));
					container.setLongitude(cursor.getFloat(5));
					container.setAltitude(cursor.getInt(6));
					container.setAccuracy(cursor.getInt(7));
				} else {
					container.setLocValid(false);
				}
                boolean sent = false;
                if (cursor.getInt(9) != 0) {
                    sent = true;
                }
                container.setSentToWebApp(sent);
				list.add(container);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * Empties readings, activities and flight headers, then adds back the same epoch seed header
	 * that createTablesIfNeeded writes. user_status is left as it is. The listener gets what 0.
	 */
	public void clearData() {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_MAG);
            db.execSQL("DELETE FROM " + TABLE_ACTIVITY);
            db.execSQL("DELETE FROM " + TABLE_FLIGHT);
            ContentValues values = new ContentValues();
            values.put(KEY_START_TIMESTAMP, utcSDF.format(new Date(0)));
            db.insert(TABLE_FLIGHT, null, values);

            if (listener != null)
                listener.sendEmptyMessage(0);
        }
	}

	/**
	 * Unlike clearData, no seed header is added back, so the table can stay empty until the next
	 * header insert.
	 */
	public void clearFlightModeCompletely() {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_FLIGHT);
        }
	}

	/**
	 * Clears the location tally and resets the in-memory activity counter.
	 */
	public void clearMyStatus() {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_USER_STATUS);
            Settings.totalMagtivities = 0;
        }
	}
	
	/**
	 * Deletes every reading inside the named activity's window, including readings that another
	 * overlapping activity also covers, and then deletes the activity row itself.
	 */
	public void clearDataWithSegment(String segement) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + KEY_START_TIMESTAMP + " , " + KEY_END_TIMESTAMP
                    + " FROM " + TABLE_ACTIVITY + " WHERE " + KEY_SEGMENT_NAME + " = ?",
                    new String[] { String.valueOf(segement) });
            String startTime = "";
            String endTime = "";
            if (cursor.moveToFirst()) {
                startTime = cursor.getString(0);
                endTime = cursor.getString(1);
            }
            db.execSQL("DELETE FROM " + TABLE_MAG + " WHERE " + KEY_TIMESTAMP + " BETWEEN '" + startTime 
                    + "' AND '" + endTime + "'");
            cursor.close();

            db.execSQL("DELETE FROM " + TABLE_ACTIVITY + " WHERE " + KEY_SEGMENT_NAME + " = ?",
                    new Object[] { String.valueOf(segement) });
            cursor.close();
        }
	}

    /**
     * Finds the flight header whose start string equals the named activity's start string exactly.
     * It returns null when the activity does not exist or when the matching header is a non-flight
     * one, and it also returns null when no header matches. An open header gets the current time
     * as its end.
     */
    public FlightHeaderContainer getFlightHeaderWithSegmentName(String segementName) {
        synchronized (this) {
            FlightHeaderContainer container = null;

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + KEY_START_TIMESTAMP + " FROM " + TABLE_ACTIVITY
                    + " WHERE " + KEY_SEGMENT_NAME + " = ?", new String[] { String.valueOf(segementName) });
            String startTime = "";
            if (cursor.moveToFirst()) {
                startTime = cursor.getString(0);
            }
            cursor.close();
            if (startTime.isEmpty()) {
                return null;
            }

            Cursor flightCursor = db.rawQuery("SELECT * FROM " + TABLE_FLIGHT + " WHERE "
                    + KEY_START_TIMESTAMP + " = '" + startTime + "'", null);
            if (flightCursor.moveToFirst()) {
                container = new FlightHeaderContainer();
                try {
                    container.setStartTime(utcSDF.parse(flightCursor.getString(0)).getTime());
                } catch (ParseException e) {
                }

                if (flightCursor.isNull(2) || flightCursor.isNull(3) || flightCursor.isNull(4)) {
                    flightCursor.close();
                    return null;
                }

                container.setFlightMode(true);
                if (flightCursor.isNull(1)) {
                    container.setEndTime(System.currentTimeMillis());
                } else {
                    try {
                        container.setEndTime(utcSDF.parse(flightCursor.getString(1)).getTime());
                    } catch (ParseException e) {
                    }
                }

                container.setFlightNo(flightCursor.getString(2));
                container.setStartLoc(flightCursor.getString(3));
                container.setEndLoc(flightCursor.getString(4));
                container.setFlightDuration(flightCursor.getInt(5));
            }
            flightCursor.close();
            return container;
        }
    }
	
	/**
	 * Counts cells, leaving out the 9999 row, and picks the highest badge reached. The badge is
	 * null below 5; for example, 23 cells give Silver, with 23 as the paired count.
	 */
	public Pair<StatusItem, Integer> getUniqueLocationStatusInfo() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            int totalLocations = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + TABLE_USER_STATUS
                    + " WHERE " + KEY_LAT + " != " + MISS_LOC , null);

            UniquePoints unique = null;
            for (UniquePoints points :  UniquePoints.values()) {
                if (totalLocations >= points.getRequiredScore()) {
                    unique = points;
                }
            }

            return new Pair<DatabaseHandler.StatusItem, Integer>(unique, totalLocations);
        }
	}

	/**
	 * Sums counts over all cells, including the no-location row. For example, a sum of 1500 gives
	 * Silver; any sum below 100 gives a null badge.
	 */
	public Pair<StatusItem, Integer> getNumOfPointsStatusInfo() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor numberCursor = db.rawQuery("SELECT " + KEY_NUM_DATA + " FROM " + TABLE_USER_STATUS, null);
            int total = 0;
            if (numberCursor.moveToFirst()) {
                do {
                    total += numberCursor.getInt(0);
                } while (numberCursor.moveToNext());
            }
            numberCursor.close();

            NumOfPoints num = null;
            for (NumOfPoints points : NumOfPoints.values()) {
                if (total >= points.getRequiredScore()) {
                    num = points;
                }
            }

            return new Pair<DatabaseHandler.StatusItem, Integer>(num, total);
        }
	}

	/**
	 * Reads the counter that setActivityHasSent increments; the badge is null below 10.
	 */
	public Pair<StatusItem, Integer> getMagtivityStatusInfo() {
        synchronized (this) {
            int magtivity = Settings.totalMagtivities;

            MagtivityPoints mag = null;
            for (MagtivityPoints points : MagtivityPoints.values()) {
                if (magtivity >= points.getRequiredScore()) {
                    mag = points;
                }
            }

            return new Pair<DatabaseHandler.StatusItem, Integer>(mag, magtivity);
        }
	}

	/**
	 * Looks at the first open header only. All four flight columns, duration included, must be
	 * non-null, whereas getLatestFlightHeader checks only code and the two places.
	 */
	public boolean isLatestHeaderFlightMode() {
        synchronized (this) {
            boolean isFlightMode = false;
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FLIGHT + " WHERE " + KEY_END_TIMESTAMP + " IS NULL", null);
            if (cursor.moveToFirst()) {
                if ((!cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4) && !cursor.isNull(5))) {
                    isFlightMode = true;
                }
            }
            cursor.close();
            return isFlightMode;
        }
	}
	
    /**
     * Returns the first open header with its end set to now, or null when no header is open.
     */
    public FlightHeaderContainer getLatestFlightHeader() {
        synchronized (this) {
            FlightHeaderContainer container = null;

            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FLIGHT + " WHERE " + KEY_END_TIMESTAMP + " IS NULL", null);
            if (cursor.moveToFirst()) {
                container = new FlightHeaderContainer();
                try {
                    container.setStartTime(utcSDF.parse(cursor.getString(0)).getTime());
                } catch (ParseException e) {
                }

                container.setEndTime(System.currentTimeMillis());

                if (cursor.isNull(2) || cursor.isNull(3) || cursor.isNull(4)) {
                    container.setFlightMode(false);
                } else {
                    container.setFlightMode(true);
                    container.setFlightNo(cursor.getString(2));
                    container.setStartLoc(cursor.getString(3));
                    container.setEndLoc(cursor.getString(4));
                    container.setFlightDuration(cursor.getInt(5));
                }
            }
            cursor.close();

            return container;
        }
    }

	/**
	 * Returns one entry per user_status row, including any 9999 no-location row.
	 */
	public List<StatusContainer> getStatusList() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT " + KEY_LAT + "," + KEY_LONG + "," + KEY_NUM_DATA + " FROM " + TABLE_USER_STATUS, null);
            List<StatusContainer> list = new ArrayList<StatusContainer>();
            if (cursor.moveToFirst()) {
                do {
                    StatusContainer container = new StatusContainer();
                    container.setLatitude(cursor.getFloat(0));
                    container.setLongitude(cursor.getFloat(1));
                    container.setNumOfData(cursor.getInt(2));
                    list.add(container);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list;
        }
	}

	/**
	 * Adds a row without checking for an existing one with the same coordinates.
	 */
	public void insertStatus(float latitude, float longitude, int numOfData) {
        synchronized (this) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_LAT, latitude);
            values.put(KEY_LONG, longitude);
            values.put(KEY_NUM_DATA, numOfData);
            db.insert(TABLE_USER_STATUS, null, values);
        }
	}

	/**
	 * Moves the open header's start by matching its current start string. Re-formatting the parsed
	 * milliseconds reproduces that string when it was written by utcSDF. Does nothing when no
	 * header is open.
	 */
	public void updateLatestFlightModeTime(long startTime) {
        synchronized (this) {
            FlightHeaderContainer latestHeader = getLatestFlightHeader();
            if (latestHeader == null) {
                return;
            }
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE " + TABLE_FLIGHT + " SET " + KEY_START_TIMESTAMP + " = '" + utcSDF.format(new Date(startTime))
                    + "' WHERE " + KEY_START_TIMESTAMP + " = '" + utcSDF.format(new Date(latestHeader.getStartTime())) + "'");
        }
	}

    /**
     * The setters are private, and Java lets the enclosing class use them, so only DatabaseHandler
     * fills these objects and callers see them read-only.
     */
    public static class ActivityContainer {
        private String segmentName;
        private int numOfData;
        private boolean sentToWebApp;
        private long startTime;
        private long endTime;

        public String getSegmentName() {
            return segmentName;
        }

        private void setSegmentName(String segmentName) {
            this.segmentName = segmentName;
        }

        public int getNumOfData() {
            return numOfData;
        }

        private void setNumOfData(int numOfData) {
            this.numOfData = numOfData;
        }

        public boolean isSentToWebApp() {
            return sentToWebApp;
        }

        private void setSentToWebApp(boolean sent) {
            this.sentToWebApp = sent;
        }

        public long getStartTime() {
            return startTime;
        }

        private void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        private void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * One tally cell: rounded coordinates, or 9999 when there is no location, and its reading
     * count.
     */
    public static class StatusContainer {
		private float latitude;
		private float longitude;
		private int numOfData;

		public float getLatitude() {
			return latitude;
		}
		private void setLatitude(float latitude) {
			this.latitude = latitude;
		}
		public float getLongitude() {
			return longitude;
		}
		private void setLongitude(float longitude) {
			this.longitude = longitude;
		}
		public int getNumOfData() {
			return numOfData;
		}
		private void setNumOfData(int numOfData) {
			this.numOfData = numOfData;
		}

	}
	
	/**
	 * For open headers, endTime holds the time the header was read, not a stored end.
	 */
	public static class FlightHeaderContainer {
		private long startTime;
		private long endTime;
		private boolean flightMode;
		private String flightNo;
		private String startLoc;
		private String endLoc;
        private long flightDuration;

		public long getStartTime() {
			return startTime;
		}
		private void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		public long getEndTime() {
			return endTime;
		}
		private void setEndTime(long endtime) {
			this.endTime = endtime;
		}
		public boolean isFlightMode() {
			return flightMode;
		}
		private void setFlightMode(boolean flightMode) {
			this.flightMode = flightMode;
		}
		public String getFlightNo() {
			return flightNo;
		}
		private void setFlightNo(String flightNo) {
			this.flightNo = flightNo;
		}
		public String getStartLoc() {
			return startLoc;
		}
		private void setStartLoc(String startLoc) {
			this.startLoc = startLoc;
		}
		public String getEndLoc() {
			return endLoc;
		}
		private void setEndLoc(String endLoc) {
			this.endLoc = endLoc;
		}

		public long getFlightDuration() {
			return this.flightDuration;
		}

		private void setFlightDuration(long flightDuration) {
			this.flightDuration = flightDuration;
		}
	}

	/**
	 * One reading as read back from the table. Location fields mean something only when locValid
	 * is true.
	 */
	public static class DatabaseContainer {
		private float longitude;
		private float latitude;
		private float x;
		private float y;
		private float z;
		private int altitude;
		private int accuracy;
		private long timestamp;
		private boolean locValid;
        private boolean sentToWebApp;
		
		public float getLongitude() {
			return longitude;
		}
		private void setLongitude(float longitude) {
			this.longitude = longitude;
		}
		/**
		 * Stored as int and returned widened to float, as is accuracy below.
		 */
		public float getAltitude() {
			return altitude;
		}
		private void setAltitude(int altitude) {
			this.altitude = altitude;
		}
		public float getAccuracy() {
			return accuracy;
		}
		private void setAccuracy(int accuracy) {
			this.accuracy = accuracy;
		}
		public float getLatitude() {
			return latitude;
		}
		private void setLatitude(float latitude) {
			this.latitude = latitude;
		}
		public long getTimestamp() {
			return timestamp;
		}
		private void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public float getX() {
			return x;
		}
		private void setX(float x) {
			this.x = x;
		}
		public float getY() {
			return y;
		}
		private void setY(float y) {
			this.y = y;
		}
		public float getZ() {
			return z;
		}
		private void setZ(float z) {
			this.z = z;
		}
		public boolean isLocValid() {
			return locValid;
		}
		private void setLocValid(boolean locValid) {
			this.locValid = locValid;
		}
        private void setSentToWebApp(boolean sentToWebApp) {
            this.sentToWebApp = sentToWebApp;
        }
        public boolean getSentToWebApp() {
            return sentToWebApp;
        }
	}
}
