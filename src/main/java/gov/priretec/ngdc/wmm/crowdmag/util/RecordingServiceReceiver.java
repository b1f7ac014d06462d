/*
 * Each alarm broadcast starts a sample without toasts on a background thread, then arms the next
 * alarm to keep the repeating chain going.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecordingServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    RecordingService.record(context, false);
        AlarmHandler.getInstance(context).updateAlarm();
	}
}
