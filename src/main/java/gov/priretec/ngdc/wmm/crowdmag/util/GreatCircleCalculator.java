package gov.priretec.ngdc.wmm.crowdmag.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GreatCircleCalculator {

	public static final int AVERAGE_SPEED_OF_PLANE = 480;
	public static final double AVERAGE_PLANE_HEIGHT = 10.5;
	
	/**
	 * Haversine distance in nautical miles, since one arc minute of central angle is one nautical
	 * mile. Example: points 1 degree apart on a meridian give 60.
	 */
	public static double distance(LatLng latLng1, LatLng latLng2) {
		double centralAngle;

		// convert to radians
		double lat1 = Math.toRadians(latLng1.latitude);
		double long1 = Math.toRadians(latLng1.longitude);
		double lat2 = Math.toRadians(latLng2.latitude);
		double long2 = Math.toRadians(latLng2.longitude);

		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2.0);
		double b = Math.pow(Math.sin((long2 - long1) / 2), 2.0);
		// The min guards against rounding just above 1, which would make asin return NaN.
		centralAngle = 2 * Math.asin(Math.min(1.0, Math.sqrt(a + Math.cos(lat1) * Math.cos(lat2) * b)));

		// convert radians to arc minutes (nautical miles)
		return Math.toDegrees(centralAngle) * 60.0;
	}
	
	/**
	 * Returns numPoints + 1 points from start to end inclusive, about lengthInMin nautical miles
	 * apart. Example: 100 nm with 2 gives 50 segments and 51 points. Ends closer than half of
	 * lengthInMin still give one segment, so the two ends themselves.
	 */
	public static List<LatLng> latLngsAlongGreatCircle(LatLng latLng1, LatLng latLng2, int lengthInMin) {

		int numPoints = Math.max(1, (int)Math.round(distance(latLng1, latLng2) / lengthInMin));
		
		List<LatLng> latLngs = new ArrayList<LatLng>();

		{ // plot pt list

			double lat1 = latLng1.latitude;
			double lon1 = latLng1.longitude;
			double lat2 = latLng2.latitude;
			double lon2 = latLng2.longitude;

			lat1 = lat1 * Math.PI / 180;
			lon1 = lon1 * Math.PI / 180;
			lat2 = lat2 * Math.PI / 180;
			lon2 = lon2 * Math.PI / 180;

			double d = 2 * Math.asin(Math.sqrt(
					+ Math.pow(Math.sin((lat1 - lat2) / 2), 2) 
					+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon1 - lon2) / 2), 2)
					));

			double bearing = 
					Math.atan2(
							Math.sin(lon1-lon2) * Math.cos(lat2),
							Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon1-lon2)
							);

			for (int i = 0; i < numPoints + 1; i++) {
				double f = i * (1.0/numPoints);

				{ // formulas for interpolation of points
					// Spherical interpolation: A and B weight the two endpoint unit vectors, so f
					// = 0 yields the start and f = 1 the end.
					double A=d == 0 ? 1-f : Math.sin((1-f)*d)/Math.sin(d);
					double B=d == 0 ? f : Math.sin(f*d)/Math.sin(d);
					double x = A * Math.cos(lat1) * Math.cos(lon1) + B * Math.cos(lat2) * Math.cos(lon2);
					double y = A * Math.cos(lat1) * Math.sin(lon1) + B * Math.cos(lat2) * Math.sin(lon2);
					double z = A * Math.sin(lat1) + B * Math.sin(lat2);
					double lat3 = Math.atan2(z, Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
					double lon3 = Math.atan2(y,x);		
					latLngs.add(new LatLng((lat3 / (Math.PI / 180)), (lon3 / (Math.PI / 180))));
				}
			}
		}
		
		return latLngs;

	}
	
	/**
	 * Returns 0 when either airport is unknown. Example: 480 nm takes 1 h, padded to 3,960,000 ms.
	 */
	public static long calculateApproximateFlightTime(String airportStart, String airportEnd) {

		LatLng start = AirPortHashMap.getLatLngFromAirPortName(airportStart);
		LatLng end = AirPortHashMap.getLatLngFromAirPortName(airportEnd);

		long flightTimeInMillis = 0;
		if (start != null && end != null) {
			double flightDistance = distance(start, end);
			// nautical miles / knots, padded by 10%, converted from hours to milliseconds
			flightTimeInMillis = (long) (flightDistance / AVERAGE_SPEED_OF_PLANE * 1.1 * 3600000.0);
		}

		return flightTimeInMillis;
	}
}
