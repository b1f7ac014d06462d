/*
 * Starts a background upload through ReportingService.report for every broadcast it receives.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReportingServiceReceiver extends BroadcastReceiver {

    public ReportingServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportingService.report(context);
    }

}
