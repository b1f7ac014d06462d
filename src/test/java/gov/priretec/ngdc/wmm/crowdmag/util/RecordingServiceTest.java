/*
 * Runs RecordingService's toast path twice against a local MeasurementServer that serves a message
 * file. In the foreground it records a point, plays the click and shows a toast. In the background
 * it also reads the file and posts a notification only for messages whose latitude/longitude box
 * holds the phone's position.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import gov.priretec.ngdc.standin.MeasurementServer;
import gov.priretec.ngdc.wmm2.AppTestBase;
import gov.priretec.ngdc.wmm2.MainActivity;
import gov.priretec.ngdc.wmm2.R;
import gov.priretec.ngdc.wmm2.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** RecordingService as an IntentService with the "toast" extra. */
public class RecordingServiceTest extends AppTestBase {

	@Test
	public void toastIntentRecordsWithClickAndReadsMessageFileInBackground() throws Exception {
		File message = new File(app.getCacheDir(), "mobilemessage.json");
		// Two messages with adjacent boxes, 39 to 41 and 41 to 43 degrees of latitude over the
		// same longitudes, so the position decides which one applies.
		Files.write(message.toPath(), ("{\"id\": 42, \"messages\": [{\"latmin\": 39, \"latmax\": 41, \"longmin\": -106, \"longmax\": -104,"
				+ " \"starttime\": 0, \"expiretime\": 2000000000, \"message\": \"Survey in Boulder\"}, {\"latmin\": 41, \"latmax\": 43,"
				+ " \"longmin\": -106, \"longmax\": -104, \"starttime\": 0, \"expiretime\": 2000000000, \"message\": \"Survey in Wyoming\"}]}").getBytes("UTF-8"));
		MeasurementServer server = new MeasurementServer(443, new File("target/standin/server.p12"), message);
		try {
			startApp();
			feedBoulder();
			// Gives the shadow media player a length for the click resource so it can prepare and
			// start it; the create listener keeps the shadow of the player the service makes.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.click)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
			final ShadowMediaPlayer[] click = new ShadowMediaPlayer[1];
			ShadowMediaPlayer.setCreateListener((player, shadow) -> click[0] = shadow);

			Intent intent = new Intent(app, RecordingService.class).putExtra("toast", true);
			RecordingService service = Robolectric.buildService(RecordingService.class, intent).create().get();
			// onHandleIntent is not public, so it is called through reflection to run the service
			// synchronously on the test thread.
			Method onHandleIntent = RecordingService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
			idle();

			DatabaseHandler db = DatabaseHandler.getInstance(app);
			assertEquals(1, db.getAllPoints().size());
			assertEquals(ShadowMediaPlayer.State.STARTED, click[0].getState());
			assertEquals("New data recorded!", ShadowToast.getTextOfLatestToast());
			assertEquals("in the foreground the message file is not read", 0, Settings.lastNotifyId);

			// Leaving the foreground is what lets the service read the message file.
			MainActivity.inForeground = false;
			onHandleIntent.invoke(service, intent);
			idle();
			assertEquals(2, db.getAllPoints().size());
			assertEquals(42, Settings.lastNotifyId);
			// only the message whose box holds the phone is shown
			List<Notification> shown = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			assertEquals(1, shown.size());
			assertEquals("Survey in Boulder", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
			assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		} finally {
			// Stops the server even when an assertion fails, so port 443 is free for the next
			// test.
			server.stop();
		}
	}
}
