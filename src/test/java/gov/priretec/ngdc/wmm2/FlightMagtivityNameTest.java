/*
 * Saves the same flight three times, each with one recorded point, and checks that the names run
 * from the bare name through _1 and _2. A fourth flight without a point saves nothing, so only
 * three activities are stored.
 */
package gov.priretec.ngdc.wmm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import gov.priretec.ngdc.wmm.crowdmag.util.DatabaseHandler;
import gov.priretec.ngdc.wmm.util.SensorsHandler;

import org.junit.Test;

public class FlightMagtivityNameTest extends AppTestBase {

	@Test
	public void aTakenFlightNameGetsTheNextNumber() throws InterruptedException {
		for (String name : new String[] {"\u2708UA1_DEN_JFK", "\u2708UA1_DEN_JFK_1", "\u2708UA1_DEN_JFK_2", null}) {
			Settings.turnOnFlightMode(app, "UA1", "DEN", "JFK", 3600000);
			// The point is stamped 1 ms ahead of now, and the sleep below lets the clock pass it
			// before saving.
			Settings.latestRecordingTime = System.currentTimeMillis() + 1;
			if (name != null) DatabaseHandler.getInstance(app).recordData(Settings.latestRecordingTime, new SensorsHandler.MagContainer(), null);
			// the save looks up to its own clock, which must have passed the point
			Thread.sleep(2);
			// A flight without points saves nothing
			assertEquals(name, Settings.saveFlightModeMagtivity(app));
			assertFalse(Settings.flightMode(app));
		}
		// There is one activity for each non-null name; the null round added none.
		assertEquals(3, DatabaseHandler.getInstance(app).getActivities().size());
	}
}
