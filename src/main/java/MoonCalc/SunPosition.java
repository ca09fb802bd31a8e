package MoonCalc;

import java.util.Calendar;
import java.util.Date;

/**
 * The sun's height at one instant and the rise, set and twilight times of that instant's local
 * day, from low-precision solar formulas (good to about a minute of time).
 */
public class SunPosition {
	private static final double DEG = Math.PI / 180;
	private static final long DAY = 86400000L;
	/** Height of the sun's upper limb at rise and set, refraction included. */
	private static final double RISE_SET = -0.833;

	private final double lat;
	private final double lng;
	private final double altitude;
	/** Noon of the local day: the calendar's date at offset hours from UTC, or in its own zone. */
	private final long localNoon;

	public SunPosition(Calendar cal, double lat, double lng, Integer offset) {
		this.lat = lat;
		this.lng = lng;
		long instant = cal.getTimeInMillis();
		long zone = offset != null ? offset * 3600000L : cal.getTimeZone().getOffset(instant);
		localNoon = Math.floorDiv(instant + zone, DAY) * DAY - zone + DAY / 2;
		double[] sun = equatorial(instant);
		altitude = altitude(sun[0], sun[1], instant, lat, lng);
	}

	/** The sun's height above the horizon in degrees: 90 overhead, negative at night. */
	public double getZenithAngle() {
		return altitude;
	}

	public Date getSunRise() {
		return crossing(RISE_SET, true);
	}

	public Date getSunSet() {
		return crossing(RISE_SET, false);
	}

	/** Evening: the sun reaches -6 degrees. */
	public Date nauticalTwilightStart() {
		return crossing(-6, false);
	}

	/** Evening: the sun reaches -12 degrees. */
	public Date astroTwilightStart() {
		return crossing(-12, false);
	}

	/** Evening: the sun reaches -18 degrees. */
	public Date astroDarknessStart() {
		return crossing(-18, false);
	}

	/** Morning: the sun rises past -18 degrees. */
	public Date astroDarknessEnd() {
		return crossing(-18, true);
	}

	/** Morning: the sun rises past -12 degrees. */
	public Date astroTwilightEnd() {
		return crossing(-12, true);
	}

	/** Morning: the sun rises past -6 degrees. */
	public Date nauticalTwilightEnd() {
		return crossing(-6, true);
	}

	/** Morning: the end of civil twilight is sunrise. */
	public Date civilTwilightEnd() {
		return getSunRise();
	}

	/**
	 * The instant of the local day at which the sun passes the given height, rising in the
	 * morning or setting in the evening; null when, with the day's noon declination, it never
	 * does, so a day has both its morning and its evening edge or neither.
	 */
	private Date crossing(double height, boolean morning) {
		double cosNoon = hourAngleCosine(height, equatorial(localNoon)[1]);
		if (cosNoon < -1 || cosNoon > 1) {
			return null;
		}
		long t = localNoon + (morning ? -DAY / 4 : DAY / 4);
		for (int i = 0; i < 4; i++) {
			double[] sun = equatorial(t);
			double cosH = Math.max(-1, Math.min(1, hourAngleCosine(height, sun[1])));
			double target = Math.acos(cosH) / DEG * (morning ? -1 : 1);
			double hourAngle = siderealTime(t) + lng - sun[0];
			t += (long) (normalize180(target - hourAngle) / 360.98564736629 * DAY);
		}
		return new Date(t);
	}

	/** Cosine of the hour angle at which the sun, at this declination, stands at the height. */
	private double hourAngleCosine(double height, double declination) {
		return (Math.sin(height * DEG) - Math.sin(lat * DEG) * Math.sin(declination * DEG))
				/ (Math.cos(lat * DEG) * Math.cos(declination * DEG));
	}

	static double julianDay(long millis) {
		return millis / (double) DAY + 2440587.5;
	}

	static double normalize(double degrees) {
		double d = degrees % 360;
		return d < 0 ? d + 360 : d;
	}

	private static double normalize180(double degrees) {
		double d = normalize(degrees);
		return d > 180 ? d - 360 : d;
	}

	/** Greenwich mean sidereal time in degrees. */
	static double siderealTime(long millis) {
		return normalize(280.46061837 + 360.98564736629 * (julianDay(millis) - 2451545.0));
	}

	/** Obliquity of the ecliptic in degrees. */
	static double obliquity(long millis) {
		return 23.439 - 0.0000004 * (julianDay(millis) - 2451545.0);
	}

	/** The sun's ecliptic longitude in degrees. */
	static double eclipticLongitude(long millis) {
		double d = julianDay(millis) - 2451545.0;
		double g = normalize(357.528 + 0.9856003 * d) * DEG;
		return normalize(280.460 + 0.9856474 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
	}

	/** Right ascension and declination in degrees of a point on the ecliptic. */
	static double[] toEquatorial(double lambda, double beta, long millis) {
		double e = obliquity(millis) * DEG;
		double l = lambda * DEG;
		double b = beta * DEG;
		double x = Math.cos(b) * Math.cos(l);
		double y = Math.cos(e) * Math.cos(b) * Math.sin(l) - Math.sin(e) * Math.sin(b);
		double z = Math.sin(e) * Math.cos(b) * Math.sin(l) + Math.cos(e) * Math.sin(b);
		return new double[] {normalize(Math.atan2(y, x) / DEG), Math.asin(z) / DEG};
	}

	private static double[] equatorial(long millis) {
		return toEquatorial(eclipticLongitude(millis), 0, millis);
	}

	/** Height in degrees above the horizon of a body at the given right ascension and declination. */
	static double altitude(double ra, double dec, long millis, double lat, double lng) {
		double h = (siderealTime(millis) + lng - ra) * DEG;
		return Math.asin(Math.sin(lat * DEG) * Math.sin(dec * DEG)
				+ Math.cos(lat * DEG) * Math.cos(dec * DEG) * Math.cos(h)) / DEG;
	}
}
