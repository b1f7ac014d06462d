package gov.priretec.ngdc.wmm.util;

import android.location.Location;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The World Magnetic Model 2025: spherical-harmonic synthesis of the main field and its secular
 * variation at a WGS84 geodetic position (latitude, longitude in degrees, altitude in km). The
 * same engine serves WMMHRCalc with the coefficients of its own file.
 */
public class WMMCalc {

	/** WMM2025 coefficients in the COF form: n m g h dg/dt dh/dt in nT and nT/yr. */
	private static final String WMM2025_COF = "2025.0 WMM-2025 11/13/2024\n"
			+ "1 0 -29351.8 0 12 0\n1 1 -1410.8 4545.4 9.7 -21.5\n2 0 -2556.6 0 -11.6 0\n2 1 2951.1 -3133.6 -5.2 -27.7\n"
			+ "2 2 1649.3 -815.1 -8 -12.1\n3 0 1361 0 -1.3 0\n3 1 -2404.1 -56.6 -4.2 4\n3 2 1243.8 237.5 0.4 -0.3\n"
			+ "3 3 453.6 -549.5 -15.6 -4.1\n4 0 895 0 -1.6 0\n4 1 799.5 278.6 -2.4 -1.1\n4 2 55.7 -133.9 -6 4.1\n"
			+ "4 3 -281.1 212 5.6 1.6\n4 4 12.1 -375.6 -7 -4.4\n5 0 -233.2 0 0.6 0\n5 1 368.9 45.4 1.4 -0.5\n"
			+ "5 2 187.2 220.2 0 2.2\n5 3 -138.7 -122.9 0.6 0.4\n5 4 -142 43 2.2 1.7\n5 5 20.9 106.1 0.9 1.9\n"
			+ "6 0 64.4 0 -0.2 0\n6 1 63.8 -18.4 -0.4 0.3\n6 2 76.9 16.8 0.9 -1.6\n6 3 -115.7 48.8 1.2 -0.4\n"
			+ "6 4 -40.9 -59.8 -0.9 0.9\n6 5 14.9 10.9 0.3 0.7\n6 6 -60.7 72.7 0.9 0.9\n7 0 79.5 0 0 0\n"
			+ "7 1 -77 -48.9 -0.1 0.6\n7 2 -8.8 -14.4 -0.1 0.5\n7 3 59.3 -1 0.5 -0.8\n7 4 15.8 23.4 -0.1 0\n"
			+ "7 5 2.5 -7.4 -0.8 -1\n7 6 -11.1 -25.1 -0.8 0.6\n7 7 14.2 -2.3 0.8 -0.2\n8 0 23.2 0 -0.1 0\n"
			+ "8 1 10.8 7.1 0.2 -0.2\n8 2 -17.5 -12.6 0 0.5\n8 3 2 11.4 0.5 -0.4\n8 4 -21.7 -9.7 -0.1 0.4\n"
			+ "8 5 16.9 12.7 0.3 -0.5\n8 6 15 0.7 0.2 -0.6\n8 7 -16.8 -5.2 0 0.3\n8 8 0.9 3.9 0.2 0.2\n"
			+ "9 0 4.6 0 0 0\n9 1 7.8 -24.8 -0.1 -0.3\n9 2 3 12.2 0.1 0.3\n9 3 -0.2 8.3 0.3 -0.3\n"
			+ "9 4 -2.5 -3.3 -0.3 0.3\n9 5 -13.1 -5.2 0 0.2\n9 6 2.4 7.2 0.3 -0.1\n9 7 8.6 -0.6 -0.1 -0.2\n"
			+ "9 8 -8.7 0.8 0.1 0.4\n9 9 -12.9 10 -0.1 0.1\n10 0 -1.3 0 0.1 0\n10 1 -6.4 3.3 0 0\n"
			+ "10 2 0.2 0 0.1 0\n10 3 2 2.4 0.1 -0.2\n10 4 -1 5.3 0 0.1\n10 5 -0.6 -9.1 -0.3 -0.1\n"
			+ "10 6 -0.9 0.4 0 0.1\n10 7 1.5 -4.2 -0.1 0\n10 8 0.9 -3.8 -0.1 -0.1\n10 9 -2.7 0.9 0 0.2\n"
			+ "10 10 -3.9 -9.1 0 0\n11 0 2.9 0 0 0\n11 1 -1.5 0 0 0\n11 2 -2.5 2.9 0 0.1\n"
			+ "11 3 2.4 -0.6 0 0\n11 4 -0.6 0.2 0 0.1\n11 5 -0.1 0.5 -0.1 0\n11 6 -0.6 -0.3 0 0\n"
			+ "11 7 -0.1 -1.2 0 0.1\n11 8 1.1 -1.7 -0.1 0\n11 9 -1 -2.9 -0.1 0\n11 10 -0.2 -1.8 -0.1 0\n"
			+ "11 11 2.6 -2.3 -0.1 0\n12 0 -2 0 0 0\n12 1 -0.2 -1.3 0 0\n12 2 0.3 0.7 0 0\n"
			+ "12 3 1.2 1 0 -0.1\n12 4 -1.3 -1.4 0 0.1\n12 5 0.6 0 0 0\n12 6 0.6 0.6 0.1 0\n"
			+ "12 7 0.5 -0.1 0 0\n12 8 -0.1 0.8 0 0\n12 9 -0.4 0.1 0 0\n12 10 -0.2 -1 -0.1 0\n"
			+ "12 11 -1.3 0.1 0 0\n12 12 -0.7 0.2 -0.1 -0.1\n";

	private static final double A = 6378.137;                  // WGS84 semi-major axis, km
	private static final double F = 1 / 298.257223563;         // WGS84 flattening
	private static final double E2 = F * (2 - F);              // eccentricity squared
	private static final double RE = 6371.2;                   // geomagnetic reference radius, km

	private static WMMCalc inst;

	private double epoch;
	private int maxDegree;
	private double[][] g, h, dg, dh;

	public static WMMCalc getInst() {
		if (inst == null) {
			inst = new WMMCalc(WMM2025_COF);
		}
		return inst;
	}

	/**
	 * Reads a coefficient file in the COF form: a header line starting with the epoch, then lines
	 * of n m g h dg dh, up to the line of 9s.
	 */
	WMMCalc(String cof) {
		String[] lines = cof.split("\n");
		epoch = Double.parseDouble(lines[0].trim().split("\\s+")[0]);
		for (int i = 1; i < lines.length; i++) {
			String[] t = lines[i].trim().split("\\s+");
			if (t.length < 6 || t[0].startsWith("9999")) {
				break;
			}
			maxDegree = Math.max(maxDegree, Integer.parseInt(t[0]));
		}
		g = new double[maxDegree + 1][maxDegree + 1];
		h = new double[maxDegree + 1][maxDegree + 1];
		dg = new double[maxDegree + 1][maxDegree + 1];
		dh = new double[maxDegree + 1][maxDegree + 1];
		for (int i = 1; i < lines.length; i++) {
			String[] t = lines[i].trim().split("\\s+");
			if (t.length < 6 || t[0].startsWith("9999")) {
				break;
			}
			int n = Integer.parseInt(t[0]), m = Integer.parseInt(t[1]);
			g[n][m] = Double.parseDouble(t[2]);
			h[n][m] = Double.parseDouble(t[3]);
			dg[n][m] = Double.parseDouble(t[4]);
			dh[n][m] = Double.parseDouble(t[5]);
		}
	}

	/**
	 * The field at a position and date; month and day are 0-based (Calendar.MONTH, day of month - 1).
	 */
	public DataContainer calcGeoMag(double latitude, double longitude, int year, int month, int day, double altitude) {
		Calendar c = new GregorianCalendar(year, month, day + 1);
		double decimalYear = year + (c.get(Calendar.DAY_OF_YEAR) - 1) / (double) c.getActualMaximum(Calendar.DAY_OF_YEAR);
		return calcGeoMag(latitude, longitude, decimalYear, altitude);
	}

	DataContainer calcGeoMag(double latitude, double longitude, double decimalYear, double altitude) {
		double dt = decimalYear - epoch;
		double[] xyz = synthesis(latitude, longitude, altitude, dt, false);
		return new DataContainer(xyz[0], xyz[1], xyz[2]);
	}

	/**
	 * The annual change of each element at a position whose field is data: nT/yr, and degrees/yr
	 * for the declination and inclination.
	 */
	public DataContainer calcChange(double latitude, double longitude, double altitude, DataContainer data) {
		double[] d = synthesis(latitude, longitude, altitude, 0, true);
		DataContainer change = new DataContainer();
		change.x = d[0];
		change.y = d[1];
		change.z = d[2];
		change.h = (data.x * d[0] + data.y * d[1]) / data.h;
		change.f = (data.x * d[0] + data.y * d[1] + data.z * d[2]) / data.f;
		change.dec = Math.toDegrees((data.x * d[1] - data.y * d[0]) / (data.h * data.h));
		change.dip = Math.toDegrees((data.h * d[2] - data.z * change.h) / (data.f * data.f));
		return change;
	}

	/** The WMM2025 uncertainty of each element at a position whose field is data. */
	public DataContainer calcErrors(DataContainer data) {
		DataContainer errors = new DataContainer();
		errors.x = 137;
		errors.y = 89;
		errors.z = 141;
		errors.h = 133;
		errors.f = 138;
		errors.dip = 0.20;
		errors.dec = Math.sqrt(0.26 * 0.26 + Math.pow(5417 / data.h, 2));
		return errors;
	}

	public static float calculateF(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public static float calculateH(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	/** The model's total field in nT at the fix and today, 0 without a fix. */
	public static float getCurrentF(Location location) {
		return location == null ? 0 : (float) current(location).getIntensity();
	}

	/** The model's declination in degrees at the fix and today, 0 without a fix. */
	public static float getCurrentDec(Location location) {
		return location == null ? 0 : (float) current(location).getDeclination();
	}

	private static DataContainer current(Location location) {
		Calendar c = Calendar.getInstance();
		return getInst().calcGeoMag(location.getLatitude(), location.getLongitude(), c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1, location.getAltitude() / 1000d);
	}

	/**
	 * Sums the field (or, with secular, its annual change) in geocentric spherical coordinates and
	 * rotates it back to the geodetic north, east and down components.
	 */
	private double[] synthesis(double latitude, double longitude, double altitude, double dt, boolean secular) {
		// WGS84 geodetic to geocentric
		double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
		double rc = A / Math.sqrt(1 - E2 * Math.sin(lat) * Math.sin(lat));
		double xp = (rc + altitude) * Math.cos(lat);
		double zp = (rc * (1 - E2) + altitude) * Math.sin(lat);
		double r = Math.sqrt(xp * xp + zp * zp);
		double latC = Math.asin(zp / r);

		// Schmidt semi-normalised associated Legendre functions of the colatitude and their derivatives
		double ct = Math.sin(latC), st = Math.cos(latC);
		int nMax = maxDegree;
		double[][] p = new double[nMax + 1][nMax + 1], dp = new double[nMax + 1][nMax + 1];
		p[0][0] = 1;
		for (int n = 1; n <= nMax; n++) {
			for (int m = 0; m <= n; m++) {
				if (n == m) {
					double k = n == 1 ? 1 : Math.sqrt((2 * n - 1) / (2.0 * n));
					p[n][n] = k * st * p[n - 1][n - 1];
					dp[n][n] = k * (ct * p[n - 1][n - 1] + st * dp[n - 1][n - 1]);
				}
				else {
					double k1 = Math.sqrt(n * n - m * m);
					double k2 = n < 2 ? 0 : Math.sqrt((n - 1) * (n - 1) - m * m);
					double p2 = n < 2 || m > n - 2 ? 0 : p[n - 2][m], dp2 = n < 2 || m > n - 2 ? 0 : dp[n - 2][m];
					p[n][m] = ((2 * n - 1) * ct * p[n - 1][m] - k2 * p2) / k1;
					dp[n][m] = ((2 * n - 1) * (ct * dp[n - 1][m] - st * p[n - 1][m]) - k2 * dp2) / k1;
				}
			}
		}

		double bx = 0, by = 0, bz = 0;
		boolean pole = Math.abs(st) < 1e-10;
		for (int n = 1; n <= nMax; n++) {
			double rr = Math.pow(RE / r, n + 2);
			for (int m = 0; m <= n; m++) {
				double gnm = secular ? dg[n][m] : g[n][m] + dt * dg[n][m];
				double hnm = secular ? dh[n][m] : h[n][m] + dt * dh[n][m];
				double cm = Math.cos(m * lon), sm = Math.sin(m * lon);
				bx += rr * (gnm * cm + hnm * sm) * dp[n][m];
				// At a geographic pole P/sin(colatitude) tends to dP/dcolatitude / cos(colatitude)
				by += rr * m * (gnm * sm - hnm * cm) * (pole ? dp[n][m] / ct : p[n][m] / st);
				bz -= rr * (n + 1) * (gnm * cm + hnm * sm) * p[n][m];
			}
		}

		// rotate from geocentric to geodetic
		double psi = latC - lat;
		return new double[] { bx * Math.cos(psi) - bz * Math.sin(psi), by, bx * Math.sin(psi) + bz * Math.cos(psi) };
	}

	/** The seven elements of the field, of their annual change or of their uncertainty. */
	public static class DataContainer {
		private double dec, dip, f, h, x, y, z;

		DataContainer() {
		}

		DataContainer(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
			h = Math.sqrt(x * x + y * y);
			f = Math.sqrt(x * x + y * y + z * z);
			dec = Math.toDegrees(Math.atan2(y, x));
			dip = Math.toDegrees(Math.atan2(z, h));
		}

		public double getDeclination() { return dec; }
		public double getDipAngle() { return dip; }
		public double getIntensity() { return f; }
		public double getHorizontalIntensity() { return h; }
		public double getNorthIntensity() { return x; }
		public double getEastIntensity() { return y; }
		public double getVerticalIntensity() { return z; }
	}
}
