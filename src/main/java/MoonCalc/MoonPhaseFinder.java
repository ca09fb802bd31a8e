package MoonCalc;

import java.util.Calendar;

/**
 * The moon's phase from the difference between the moon's and the sun's ecliptic longitudes.
 */
public class MoonPhaseFinder {
	private static final double DEG = Math.PI / 180;
	/** One mean day as a fraction of the 29.53-day cycle. */
	private static final double ONE_DAY = 1 / 29.530589;

	public enum MoonPhase {
		NEW, WAXINGCRESCENT, FIRSTQUARTER, WAXINGGIBBOUS, FULL, WANINGGIBBOUS, LASTQUARTER, WANINGCRESCENT
	}

	/** Phase angle in degrees, 0 to 360: 0 new, 90 first quarter, 180 full, 270 last quarter. */
	public static double getMoonAngle(Calendar cal, double lat, double lng, SunPosition sun, Integer offset) {
		long instant = cal.getTimeInMillis();
		return SunPosition.normalize(MoonPosition.ecliptic(instant)[0] - SunPosition.eclipticLongitude(instant));
	}

	/** Lit fraction of the disc, 0 to 1. */
	public static double getMoonVisiblePercent(Calendar cal, double lat, double lng, SunPosition sun, Integer offset) {
		long instant = cal.getTimeInMillis();
		double[] moon = MoonPosition.ecliptic(instant);
		double elongation = Math.cos(moon[1] * DEG)
				* Math.cos((moon[0] - SunPosition.eclipticLongitude(instant)) * DEG);
		return (1 - elongation) / 2;
	}

	/**
	 * Phase as a fraction of the cycle to its name. New, first quarter, full and last quarter
	 * are named for one mean day from their instant, so a day's phase taken at its end names
	 * the day on which the event falls.
	 */
	public static MoonPhase findMoonPhaseID(double phase) {
		MoonPhase[] quarters = {MoonPhase.NEW, MoonPhase.FIRSTQUARTER, MoonPhase.FULL, MoonPhase.LASTQUARTER};
		MoonPhase[] between = {MoonPhase.WAXINGCRESCENT, MoonPhase.WAXINGGIBBOUS, MoonPhase.WANINGGIBBOUS, MoonPhase.WANINGCRESCENT};
		double cycle = phase - Math.floor(phase);
		int quarter = (int) (cycle * 4);
		return cycle - quarter / 4.0 < ONE_DAY ? quarters[quarter] : between[quarter];
	}
}
