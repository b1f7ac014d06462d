package gov.priretec.ngdc.wmm.util;

import android.content.Context;

/* SKELETON: to be written */
public class WMMHRCalc {

	public static WMMHRCalc getInst(Context context) { return new WMMHRCalc(); }

	public WMMCalc.DataContainer calcGeoMag(double latitude, double longitude, int year, int month, int day, double altitude) { return new WMMCalc.DataContainer(); }

	public WMMCalc.DataContainer calcChange(double latitude, double longitude, double altitude, WMMCalc.DataContainer data) { return new WMMCalc.DataContainer(); }

	public WMMCalc.DataContainer calcErrors(WMMCalc.DataContainer data) { return new WMMCalc.DataContainer(); }
}
