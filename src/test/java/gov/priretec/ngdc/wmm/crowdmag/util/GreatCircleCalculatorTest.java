/*
 * Tests GreatCircleCalculator's distances in nautical miles, its flight time estimate from airport
 * codes and its evenly spaced points along the DEN to JFK route, after loading the airport table.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import gov.priretec.ngdc.wmm2.AppTestBase;

import java.util.List;

import org.junit.Test;

public class GreatCircleCalculatorTest extends AppTestBase {

	@Test
	public void flightTimeIsTheDistanceAt480KnotsPlus10Percent() {
		AirPortHashMap.initializeIfNeeded(app);
		// One degree of latitude along a meridian is 60 nautical miles.
		assertEquals(60, GreatCircleCalculator.distance(new LatLng(10, 20), new LatLng(11, 20)), 1e-9);
		// DEN to JFK is 1408.3 nm: 1408.3 / 480 * 1.1 h
		assertEquals(11618842, GreatCircleCalculator.calculateApproximateFlightTime("DEN", "JFK"), 1000);
		// An unknown airport code yields 0.
		assertEquals(0, GreatCircleCalculator.calculateApproximateFlightTime("DEN", "XXX"));
	}

	@Test
	public void pointsLieEvenlyOnTheGreatCircle() {
		AirPortHashMap.initializeIfNeeded(app);
		LatLng den = AirPortHashMap.getLatLngFromAirPortName("DEN"), jfk = AirPortHashMap.getLatLngFromAirPortName("JFK");
		List<LatLng> points = GreatCircleCalculator.latLngsAlongGreatCircle(den, jfk, 2);
		double total = GreatCircleCalculator.distance(den, jfk);
		// With 2 as the last argument the 1408.3 nm route gives 705 points, that is 704 equal
		// segments of total / 704, about 2 nm.
		assertEquals(705, points.size());
		assertEquals(den.latitude, points.get(0).latitude, 1e-9);
		assertEquals(jfk.longitude, points.get(704).longitude, 1e-9);
		// The midpoint of the arc, north of both airports
		assertEquals(41.2912, points.get(352).latitude, 1e-3);
		assertEquals(-89.3177, points.get(352).longitude, 1e-3);
		for (int i = 1; i < points.size(); i++) {
			// Each step matches the segment length and each point splits the total exactly, so all
			// points lie on the arc.
			assertEquals(total / 704, GreatCircleCalculator.distance(points.get(i - 1), points.get(i)), 1e-3);
			assertEquals(total, GreatCircleCalculator.distance(den, points.get(i)) + GreatCircleCalculator.distance(points.get(i), jfk), 1e-3);
		}
	}
}
