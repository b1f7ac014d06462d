package gov.priretec.ngdc.wmm.util;

import android.location.Location;

/* SKELETON: to be written */
public class WMMCalc {

	public static WMMCalc getInst() { return new WMMCalc(); }

	public DataContainer calcGeoMag(double latitude, double longitude, int year, int month, int day, double altitude) { return new DataContainer(); }

	public DataContainer calcChange(double latitude, double longitude, double altitude, DataContainer data) { return new DataContainer(); }

	public DataContainer calcErrors(DataContainer data) { return new DataContainer(); }

	public static float calculateF(float x, float y, float z) { return (float)Math.sqrt(x*x + y*y + z*z); }

	public static float calculateH(float x, float y) { return (float)Math.sqrt(x*x + y*y); }

	public static float getCurrentF(Location location) { return 0; }

	public static float getCurrentDec(Location location) { return 0; }

	public static class DataContainer {
		public double getDeclination() { return 0; }
		public double getDipAngle() { return 0; }
		public double getIntensity() { return 0; }
		public double getHorizontalIntensity() { return 0; }
		public double getNorthIntensity() { return 0; }
		public double getEastIntensity() { return 0; }
		public double getVerticalIntensity() { return 0; }
	}
}
