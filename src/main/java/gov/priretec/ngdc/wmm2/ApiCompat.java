/*
 * Wraps platform calls that exist only from API level M or O in static methods marked
 * @RequiresApi, so the version check stays with each caller. Each method just forwards its
 * arguments to the platform call.
 */
package gov.priretec.ngdc.wmm2;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

/* Version specific calls go here */
public final class ApiCompat {

	@RequiresApi(api = Build.VERSION_CODES.M)
	public static int getColor(FragmentActivity context, int id) {
		return context.getColor(id);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public static void requestPermissions(MainActivity activity, String[] perms, int requestCode) {
		activity.requestPermissions(perms, requestCode);
	}
}
