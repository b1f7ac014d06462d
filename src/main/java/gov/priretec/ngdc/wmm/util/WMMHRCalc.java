/*
 * Reads the high-resolution coefficient file from the raw resources once, hands it to WMMCalc's
 * package-private COF constructor and forwards the three calculations to that model, so results
 * use WMMCalc's units and conventions.
 */
package gov.priretec.ngdc.wmm.util;

import android.content.Context;

import gov.priretec.ngdc.wmm2.R;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The World Magnetic Model High Resolution 2025, synthesised by WMMCalc's engine to whatever
 * degree res/raw/wmmhr2025 holds.
 */
public class WMMHRCalc {

	private static WMMHRCalc inst;

	private WMMCalc model;

	private WMMHRCalc(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.wmmhr2025);
		// The \A delimiter makes next() return the whole stream as one string.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		model = new WMMCalc(s.next());
		s.close();
	}

	/**
	 * Only the first call's Context is used; later calls return the same instance.
	 */
	public static WMMHRCalc getInst(Context context) {
		if (inst == null) {
			inst = new WMMHRCalc(context);
		}
		return inst;
	}

	public WMMCalc.DataContainer calcGeoMag(double latitude, double longitude, int year, int month, int day, double altitude) {
		return model.calcGeoMag(latitude, longitude, year, month, day, altitude);
	}

	public WMMCalc.DataContainer calcChange(double latitude, double longitude, double altitude, WMMCalc.DataContainer data) {
		return model.calcChange(latitude, longitude, altitude, data);
	}

	public WMMCalc.DataContainer calcErrors(WMMCalc.DataContainer data) {
		return model.calcErrors(data);
	}
}
