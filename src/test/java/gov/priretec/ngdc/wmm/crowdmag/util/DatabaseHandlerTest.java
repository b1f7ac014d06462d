/*
 * Tests DatabaseHandler's quality check against the WMM field at the fix, and its thinning of plot
 * data, recording readings one second apart so each can be queried alone.
 */
package gov.priretec.ngdc.wmm.crowdmag.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import gov.priretec.ngdc.wmm.util.SensorsHandler;
import gov.priretec.ngdc.wmm.util.WMMCalc;
import gov.priretec.ngdc.wmm2.AppTestBase;

import java.util.Calendar;

import org.junit.Test;

public class DatabaseHandlerTest extends AppTestBase {

	private long time = 1_700_000_000_000L;

	/**
	 * Puts h in the Y component and z in Z and advances time by 1000 ms, so every reading gets its
	 * own timestamp.
	 */
	private void record(float h, float z, Location loc) {
		SensorsHandler.MagContainer mag = new SensorsHandler.MagContainer();
		mag.setY(h);
		mag.setZ(z);
		DatabaseHandler.getInstance(app).recordData(time += 1000, mag, loc);
	}

	private boolean accepted(float h, float z, Location loc) {
		record(h, z, loc);
		return DatabaseHandler.getInstance(app).getPlotData(time, time, true, false).size() == 1;
	}

	/** Needs the real WMMCalc: the skeleton's model field is 0. */
	@Test
	public void qcRejectsReadings10000nTOffTheModel() {
		Location boulder = fix(LAT, LON, ALT_M);
		Calendar now = Calendar.getInstance();
		WMMCalc.DataContainer model = WMMCalc.getInst().calcGeoMag(LAT, LON, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH) - 1, ALT_M / 1000);
		float h = (float)model.getHorizontalIntensity(), z = (float)model.getVerticalIntensity();
		assertTrue(accepted(20209, 47500, boulder)); // Boulder's field, about 52,000 nT
		// Offsets of 9999 nT pass and 10001 nT fail, in Z or in the horizontal value, so the limit
		// lies at 10000 nT off the model.
		assertTrue(accepted(h, z + 9999, boulder));
		assertFalse(accepted(h, z + 10001, boulder));
		assertFalse(accepted(h + 10001, z, boulder));
		assertTrue(accepted(0, 500000, null)); // without a location nothing is rejected
	}

	@Test
	public void plotDataIsSampledInStepsOfUpToSix() {
		DatabaseHandler db = DatabaseHandler.getInstance(app);
		long start = time + 1;
		// Pairs of cumulative row count and expected sampled size: every k-th row is kept with k =
		// ceil(count / 500) capped at 6, e.g. 1001 rows give k = 3 and 334 rows, and 3100 give k =
		// 6 and 517.
		int[][] countAndSampled = {{500, 500}, {501, 251}, {1000, 500}, {1001, 334}, {1501, 376}, {2001, 401}, {2501, 417}, {3100, 517}};
		int n = 0;
		for (int[] c : countAndSampled) {
			// n carries over between pairs, so each pair only tops the table up to its count.
			for (; n < c[0]; n++) record(0, 50000, null);
			assertEquals(c[1], db.getPlotData(start, time, false, true).size());
		}
		assertEquals(3100, db.getPlotData(start, time, false, false).size());
		db.insertActivity("All", start, time);
		assertEquals(517, db.getPlotData("All", false, true).size());
	}
}
