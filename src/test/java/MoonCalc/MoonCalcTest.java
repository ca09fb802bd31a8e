package MoonCalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Checked against almanac figures: rise and set times, a solstice noon height, and 2024's April eclipse-season moons. */
public class MoonCalcTest {
	private static final long MINUTE = 60000;

	private static Calendar utc(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal;
	}

	private static void assertAt(Calendar expected, Date actual) {
		assertEquals(expected.getTime().toString() + " vs " + actual, expected.getTimeInMillis(), actual.getTime(), 3 * MINUTE);
	}

	@Test
	public void sunriseAndSunsetMatchTheAlmanac() {
		// London, 21 June 2024: rises 04:43 and sets 21:21 BST
		SunPosition london = new SunPosition(utc(2024, 6, 21, 12, 0), 51.5074, -0.1278, 1);
		assertAt(utc(2024, 6, 21, 3, 43), london.getSunRise());
		assertAt(utc(2024, 6, 21, 20, 21), london.getSunSet());
		assertAt(utc(2024, 6, 21, 3, 43), london.civilTwilightEnd());
		// New York, 21 December 2024: rises 07:17 and sets 16:32 EST
		SunPosition newYork = new SunPosition(utc(2024, 12, 21, 17, 0), 40.7128, -74.0060, -5);
		assertAt(utc(2024, 12, 21, 12, 17), newYork.getSunRise());
		assertAt(utc(2024, 12, 21, 21, 32), newYork.getSunSet());
	}

	@Test
	public void theOffsetDecidesWhichLocalDayTheTimesBelongTo() {
		// 01:00 UTC on 22 December is still the 21st in New York
		Calendar instant = utc(2024, 12, 22, 1, 0);
		assertAt(utc(2024, 12, 21, 21, 32), new SunPosition(instant, 40.7128, -74.0060, -5).getSunSet());
		assertAt(utc(2024, 12, 22, 21, 32), new SunPosition(instant, 40.7128, -74.0060, null).getSunSet());
	}

	@Test
	public void heightAndTwilightFollowTheSun() {
		// at the June solstice the noon sun stands 90 - 51.5 + 23.44 degrees high in London
		assertEquals(61.94, new SunPosition(utc(2024, 6, 21, 12, 2), 51.5074, -0.1278, 1).getZenithAngle(), 0.3);
		assertTrue(new SunPosition(utc(2024, 6, 21, 0, 0), 51.5074, -0.1278, 1).getZenithAngle() < -10);

		// no astronomical darkness in a London midsummer night, but astronomical twilight
		SunPosition june = new SunPosition(utc(2024, 6, 21, 12, 0), 51.5074, -0.1278, 1);
		assertNull(june.astroDarknessStart());
		assertNull(june.astroDarknessEnd());
		assertNotNull(june.astroTwilightStart());
		// in winter the edges come in order: set, -6, -12, -18 in the evening; -18, -12, -6, rise in the morning
		SunPosition winter = new SunPosition(utc(2024, 12, 21, 12, 0), 51.5074, -0.1278, 0);
		long[] evening = {winter.getSunSet().getTime(), winter.nauticalTwilightStart().getTime(),
				winter.astroTwilightStart().getTime(), winter.astroDarknessStart().getTime()};
		long[] morning = {winter.astroDarknessEnd().getTime(), winter.astroTwilightEnd().getTime(),
				winter.nauticalTwilightEnd().getTime(), winter.civilTwilightEnd().getTime()};
		for (int i = 1; i < 4; i++) {
			assertTrue(evening[i] - evening[i - 1] > 20 * MINUTE && evening[i] - evening[i - 1] < 60 * MINUTE);
			assertTrue(morning[i] - morning[i - 1] > 20 * MINUTE && morning[i] - morning[i - 1] < 60 * MINUTE);
		}
		assertTrue(morning[3] < utc(2024, 12, 21, 12, 0).getTimeInMillis());
	}

	@Test
	public void phaseAndLitFractionMatchKnownNewAndFullMoons() {
		// new moon 8 April 2024 18:21 UTC (the total solar eclipse), full moon 23 April 2024 23:49 UTC
		Calendar newMoon = utc(2024, 4, 8, 18, 21);
		double angle = MoonPhaseFinder.getMoonAngle(newMoon, 0, 0, null, null);
		assertTrue(String.valueOf(angle), angle < 2 || angle > 358);
		assertTrue(MoonPhaseFinder.getMoonVisiblePercent(newMoon, 0, 0, null, null) < 0.01);
		Calendar fullMoon = utc(2024, 4, 23, 23, 49);
		assertEquals(180, MoonPhaseFinder.getMoonAngle(fullMoon, 0, 0, null, null), 2);
		assertTrue(MoonPhaseFinder.getMoonVisiblePercent(fullMoon, 0, 0, null, null) > 0.99);
		// first quarter 15 April 2024 19:13 UTC: half lit
		Calendar quarter = utc(2024, 4, 15, 19, 13);
		assertEquals(90, MoonPhaseFinder.getMoonAngle(quarter, 0, 0, null, null), 2);
		assertEquals(0.5, MoonPhaseFinder.getMoonVisiblePercent(quarter, 0, 0, null, null), 0.03);
	}

	@Test
	public void phaseNamesFallOnTheDayOfTheEvent() {
		// new moon 8 April 18:21, first quarter 15 April 19:13, full moon 23 May 2024 13:53 UTC
		assertEquals(MoonPhaseFinder.MoonPhase.WANINGCRESCENT, phaseAtEndOf(2024, 4, 7));
		assertEquals(MoonPhaseFinder.MoonPhase.NEW, phaseAtEndOf(2024, 4, 8));
		assertEquals(MoonPhaseFinder.MoonPhase.WAXINGCRESCENT, phaseAtEndOf(2024, 4, 9));
		assertEquals(MoonPhaseFinder.MoonPhase.FIRSTQUARTER, phaseAtEndOf(2024, 4, 15));
		assertEquals(MoonPhaseFinder.MoonPhase.WAXINGGIBBOUS, phaseAtEndOf(2024, 5, 22));
		assertEquals(MoonPhaseFinder.MoonPhase.FULL, phaseAtEndOf(2024, 5, 23));
		assertEquals(MoonPhaseFinder.MoonPhase.WANINGGIBBOUS, phaseAtEndOf(2024, 5, 24));
		assertEquals(MoonPhaseFinder.MoonPhase.LASTQUARTER, MoonPhaseFinder.findMoonPhaseID(0.76));
		assertEquals(MoonPhaseFinder.MoonPhase.NEW, MoonPhaseFinder.findMoonPhaseID(1.0));
	}

	private static MoonPhaseFinder.MoonPhase phaseAtEndOf(int year, int month, int day) {
		Calendar end = utc(year, month, day, 23, 59);
		return MoonPhaseFinder.findMoonPhaseID(MoonPhaseFinder.getMoonAngle(end, 0, 0, null, null) / 360);
	}

	@Test
	public void theMoonStandsOppositeTheSunWhenFull() {
		// at the full moon of 23 April 2024, 23:49 UTC, the sun stands over about 177 E and 13 N,
		// so the moon stands near the zenith at about 3 W and 13 S
		Calendar fullMoon = utc(2024, 4, 23, 23, 49);
		double sunHeight = new SunPosition(fullMoon, 0, 0, 0).getZenithAngle();
		double moonHeight = new MoonPosition(fullMoon, 0, 0, 0).getAltitude();
		assertEquals(-sunHeight, moonHeight, 6);
		assertTrue(new MoonPosition(fullMoon, -13, -3, 0).getAltitude() > 70);
	}
}
