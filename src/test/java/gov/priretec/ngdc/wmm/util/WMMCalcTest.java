package gov.priretec.ngdc.wmm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

import gov.priretec.ngdc.wmm2.AppTestBase;

public class WMMCalcTest extends AppTestBase {

	/** Every row of the WMM2025 check values: X, Y, Z, H, F within 1 nT, I and D within 0.01 degree. */
	@Test
	public void modelMatchesCheckValues() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("wmm2025-testvalues.csv")));
		in.readLine();
		int rows = 0;
		for (String line; (line = in.readLine()) != null; rows++) {
			double[] v = new double[12];
			String[] t = line.split(",");
			for (int i = 0; i < 12; i++) {
				v[i] = Double.parseDouble(t[i]);
			}
			WMMCalc.DataContainer d = WMMCalc.getInst().calcGeoMag(v[2], v[3], v[0], v[1]);
			String at = line + ": ";
			assertEquals(at + "X", v[4], d.getNorthIntensity(), 1);
			assertEquals(at + "Y", v[5], d.getEastIntensity(), 1);
			assertEquals(at + "Z", v[6], d.getVerticalIntensity(), 1);
			assertEquals(at + "H", v[7], d.getHorizontalIntensity(), 1);
			assertEquals(at + "F", v[8], d.getIntensity(), 1);
			assertEquals(at + "I", v[9], d.getDipAngle(), 0.01);
			assertEquals(at + "D", v[10], d.getDeclination(), 0.01);
		}
		assertEquals(100, rows);

		// At a geographic pole, where the east component needs the pole's own sum, the field joins that just beside it
		WMMCalc.DataContainer pole = WMMCalc.getInst().calcGeoMag(90, 30, 2026.0, 0), near = WMMCalc.getInst().calcGeoMag(89.99999, 30, 2026.0, 0);
		assertEquals(near.getNorthIntensity(), pole.getNorthIntensity(), 0.1);
		assertEquals(near.getEastIntensity(), pole.getEastIntensity(), 0.1);
		assertEquals(near.getVerticalIntensity(), pole.getVerticalIntensity(), 0.1);
	}

	private static double[] elements(WMMCalc.DataContainer d) {
		return new double[] {d.getDeclination(), d.getDipAngle(), d.getIntensity(), d.getHorizontalIntensity(),
				d.getNorthIntensity(), d.getEastIntensity(), d.getVerticalIntensity()};
	}

	/** Annual change against the field a year apart, the error model, dates with 0-based month and day, and the current field at a fix. */
	@Test
	public void changeErrorsDatesAndCurrentField() {
		WMMCalc wmm = WMMCalc.getInst();
		double[][] points = {{40, -105, 1.6}, {-33, 109, 51}, {80, -96, 48}, {-64, 87, 82}};
		for (double[] p : points) {
			double[] change = elements(wmm.calcChange(p[0], p[1], p[2], wmm.calcGeoMag(p[0], p[1], 2027.0, p[2])));
			double[] before = elements(wmm.calcGeoMag(p[0], p[1], 2026.5, p[2])), after = elements(wmm.calcGeoMag(p[0], p[1], 2027.5, p[2]));
			for (int i = 0; i < 7; i++) {
				assertEquals(p[0] + " element " + i, after[i] - before[i], change[i], i < 2 ? 0.001 : 0.05);
			}
		}

		WMMCalc.DataContainer boulder = wmm.calcGeoMag(40, -105, 2026, 6, 0, 1.6);
		assertArrayEquals(new double[] {0.3685, 0.2, 138, 133, 137, 89, 141}, elements(wmm.calcErrors(boulder)), 0.0001);
		WMMCalc.DataContainer weak = wmm.calcGeoMag(85.5, 140, 2026, 6, 0, 0);
		assertEquals(Math.hypot(0.26, 5417 / weak.getHorizontalIntensity()), wmm.calcErrors(weak).getDeclination(), 1e-9);

		// 0-based month and day: 1 January is the epoch, 31 December of a leap year day 365 of 366
		assertArrayEquals(elements(wmm.calcGeoMag(-33, 109, 2025.0, 51)), elements(wmm.calcGeoMag(-33, 109, 2025, 0, 0, 51)), 1e-9);
		assertArrayEquals(elements(wmm.calcGeoMag(-33, 109, 2028 + 365 / 366.0, 51)), elements(wmm.calcGeoMag(-33, 109, 2028, 11, 30, 51)), 1e-9);
		assertArrayEquals(elements(boulder), elements(wmm.calcGeoMag(40, -105, 2026 + 181 / 365.0, 1.6)), 1e-9);

		// Today's field at a fix, its altitude in metres; 0 without a fix
		Calendar c = Calendar.getInstance();
		WMMCalc.DataContainer today = wmm.calcGeoMag(40, -105, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1, 1.6);
		assertEquals(today.getIntensity(), WMMCalc.getCurrentF(fix(40, -105, 1600)), 0.01);
		assertEquals(today.getDeclination(), WMMCalc.getCurrentDec(fix(40, -105, 1600)), 1e-5);
		assertEquals(0, WMMCalc.getCurrentF(null), 0);
		assertEquals(0, WMMCalc.getCurrentDec(null), 0);
	}
}
