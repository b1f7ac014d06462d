/*
 * Keeps one process-wide scheduler that arms a single exact wake-up alarm broadcasting to
 * RecordingServiceReceiver. That receiver records and then calls updateAlarm again, so samples
 * repeat at the polling interval until stopAlarm breaks the chain. The alarm methods all build the
 * same intent with the same request code, which is how they refer to the same pending broadcast.
 * It also forwards refresh requests to a registered UI handler.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import gov.priretec.ngdc.wmm2.Settings;

public class AlarmHandler {

	private static AlarmHandler inst;
	private static final int REPORTING_INTERVAL_IN_MINUTES = 10;
	private static final long REPORTING_INTERVAL = 
	        1000l * 60 * REPORTING_INTERVAL_IN_MINUTES;
	private static final int MILLISECONDS_PER_MINUTE = 1000 * 60;

	private static int RECRODING_ID = 56134;
	private static int REPORTING_ID = 16783;
	
	private Handler refreshListener;
	
	private Context context;
	private AlarmManager alarmMgr;
	
	public static AlarmHandler getInstance(Context context) {
		if (inst == null) {
			// Stores the application context so the singleton never keeps an activity alive.
			inst = new AlarmHandler(context.getApplicationContext());
		}
		return inst;
	}
	
	private AlarmHandler(Context context) {
		this.context = context;
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);	
	}

	public boolean canScheduleAlarms() {
		// From Android 12 the exact-alarm permission can be withheld; then updateAlarm does
		// nothing and the repeating chain stops.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return alarmMgr.canScheduleExactAlarms();
		}

		return true;
	}

	public void updateAlarm() {
		if (!canScheduleAlarms()) {
			return;
		}
		else {
			Intent intent = new Intent(context, RecordingServiceReceiver.class);

			// FLAG_UPDATE_CURRENT reuses the existing pending broadcast, so setting a new time
			// replaces any armed alarm instead of adding a second one.
			PendingIntent pendingIntent =
					PendingIntent.getBroadcast(context, AlarmHandler.RECRODING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			long newTime = Settings.pollingRate.getTimeIntervalMillis();
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The idle-allowing variant still fires while the device dozes, and it exists only
                // from Marshmallow on.
                alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + newTime,
                    pendingIntent);
            } else {
                alarmMgr.setExact(
                    AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + newTime,
                    pendingIntent);
            }
        }
	}

	public boolean isAlarmUp() {
		Intent intent = new Intent(context, RecordingServiceReceiver.class);
		
		PendingIntent p = PendingIntent.getBroadcast
				(context, AlarmHandler.RECRODING_ID, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		
		return p != null;
	}
	
	public void stopAlarm() {
		Intent intent = new Intent(context, RecordingServiceReceiver.class);


		PendingIntent p = PendingIntent.getBroadcast(context, AlarmHandler.RECRODING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmMgr.cancel(p);
		// Cancelling the PendingIntent as well lets isAlarmUp report false afterwards.
		p.cancel();
	}
	
	public void sendMessageToRefreshViews() {
		if (refreshListener != null) {
			refreshListener.sendEmptyMessage(0);
		}
	}

	public void setRefreshListener(Handler refreshListener) {
		this.refreshListener = refreshListener;
	}
}
