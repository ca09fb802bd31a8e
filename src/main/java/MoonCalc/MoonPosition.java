package MoonCalc;

import java.util.Calendar;

/**
 * The moon's place from the low-precision lunar series (about 0.3 degrees), and its height seen
 * from the observer, parallax included.
 */
public class MoonPosition {
	private static final double DEG = Math.PI / 180;

	private final double altitude;

	public MoonPosition(Calendar cal, double lat, double lng, Integer offset) {
		long instant = cal.getTimeInMillis();
		double[] ecl = ecliptic(instant);
		double[] eq = SunPosition.toEquatorial(ecl[0], ecl[1], instant);
		double geocentric = SunPosition.altitude(eq[0], eq[1], instant, lat, lng);
		altitude = geocentric - ecl[2] * Math.cos(geocentric * DEG);
	}

	/** The moon's height above the horizon in degrees. */
	public double getAltitude() {
		return altitude;
	}

	/** Ecliptic longitude, latitude and horizontal parallax of the moon, in degrees. */
	static double[] ecliptic(long millis) {
		double t = (SunPosition.julianDay(millis) - 2451545.0) / 36525;
		double lambda = 218.32 + 481267.881 * t
				+ 6.29 * sin(135.0 + 477198.87 * t) - 1.27 * sin(259.3 - 413335.36 * t)
				+ 0.66 * sin(235.7 + 890534.22 * t) + 0.21 * sin(269.9 + 954397.74 * t)
				- 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.5 + 966404.03 * t);
		double beta = 5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
				- 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t);
		double parallax = 0.9508 + 0.0518 * cos(135.0 + 477198.87 * t)
				+ 0.0095 * cos(259.3 - 413335.36 * t) + 0.0078 * cos(235.7 + 890534.22 * t)
				+ 0.0028 * cos(269.9 + 954397.74 * t);
		return new double[] {SunPosition.normalize(lambda), beta, parallax};
	}

	private static double sin(double degrees) {
		return Math.sin(degrees * DEG);
	}

	private static double cos(double degrees) {
		return Math.cos(degrees * DEG);
	}
}
