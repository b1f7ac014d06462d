package gov.priretec.ngdc.wmm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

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
	}
}
