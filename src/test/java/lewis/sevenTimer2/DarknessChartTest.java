/*
 * Checks the darkness chart screen. It has 365 day columns, each a vertical stack of nine bands
 * whose heights sum to about 500. The band heights are compared with the day, twilight and
 * darkness hours that SunPosition gives for London, Oslo, Edinburgh and Tromsø. The default zone
 * is set to UTC before each test and restored after, because the noonIn calendars and the HH:mm
 * and date texts all use it. The last test checks the selected-day texts and the Prev, Next and
 * column-tap navigation.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import MoonCalc.SunPosition;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DarknessChartTest {
	private TimeZone zone;
	private DarknessChart chart;

	@Before
	public void openForLondonAsMain2Does() {
		zone = TimeZone.getDefault();
		// UTC together with offset 0 makes the chart's local days line up with the test's
		// calendars.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		chart = open(51.5f, -0.13f, 0);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static Calendar noonIn(int days) {
		// Noon in the default zone, the given number of days from today; seconds are cleared but
		// milliseconds are kept.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		return day;
	}

	private static DarknessChart open(float lat, float lng, int offset) {
		// Latitude and longitude go in as float extras and the offset as an int.
		return Robolectric.buildActivity(DarknessChart.class, new Intent()
				.putExtra("lat", lat).putExtra("long", lng).putExtra("offset", offset)).setup().get();
	}

	/** Index of the column for the given date; column i is today plus i days. */
	private static int column(int month, int date) {
		// Finds the first day from today on with that month and date, which falls within the 365
		// columns.
		for (int i = 0; ; i++) {
			Calendar day = noonIn(i);
			if (day.get(Calendar.MONTH) == month && day.get(Calendar.DAY_OF_MONTH) == date) return i;
		}
	}

	/** Height of one band of a column (0 day, 3 and 5 astronomical twilight, 4 darkness). */
	private static int band(DarknessChart chart, int column, int band) {
		LinearLayout day = (LinearLayout) ((LinearLayout) chart.findViewById(R.id.llDarkChart2)).getChildAt(column);
		// Reads the layout-param height, as set by the chart, not a measured size.
		return day.getChildAt(band).getLayoutParams().height;
	}

	/**
	 * Where the sun can set before noon (Tromsø, days next to the polar night), the day band
	 * comes out negative, as the chart's noon-to-noon columns draw it; only the sum is checked.
	 */
	private static void assertBandsFillEveryColumn(DarknessChart chart, boolean noneNegative) {
		LinearLayout columns = chart.findViewById(R.id.llDarkChart2);
		assertEquals(365, columns.getChildCount());
		for (int i = 0; i < 365; i++) {
			int total = 0;
			// 500 units stand for 24 hours, so one hour is about 20.8 units; all nine bands must
			// sum to 500 within 2 for rounding.
			for (int band = 0; band < 9; band++) {
				assertTrue("column " + i + " band " + band, !noneNegative || band(chart, i, band) >= 0);
				total += band(chart, i, band);
			}
			assertEquals(500, total, 2);
		}
	}

	@Test
	public void drawsAYearOfBandsThatFollowTheSun() {
		assertBandsFillEveryColumn(chart, true);
		int winter = column(Calendar.DECEMBER, 21);
		int summer = column(Calendar.JUNE, 21);
		// in London the midwinter night is dark from about 18:05 to 06:10; midsummer has no darkness
		assertEquals(12 * 500 / 24.0, band(chart, winter, 4), 500 / 48.0);
		assertEquals(0, band(chart, summer, 4));
		// the winter day band, noon to sunset, is about four hours
		assertEquals(4 * 500 / 24.0, band(chart, winter, 0), 500 / 24.0);
	}

	@Test
	public void heightsTheSunDoesNotReachGetNoBand() {
		DarknessChart oslo = open(59.91f, 10.75f, 1);
		assertBandsFillEveryColumn(oslo, true);
		int summer = column(Calendar.JUNE, 21);
		// At latitude 59.91 the midsummer sun sinks only to about -(90 - 59.91 - 23.44) = -6.65
		// degrees, never reaching -12, so bands 3 to 5 are empty while band 2 is not.
		for (int band = 3; band <= 5; band++) assertEquals(0, band(oslo, summer, band));
		assertTrue(band(oslo, summer, 2) > 0);
		((LinearLayout) oslo.findViewById(R.id.llDarkChart2)).getChildAt(summer).performClick();
		assertEquals("None :o(", text(oslo, R.id.txtAstroTwilight));
		assertEquals("None :o(", text(oslo, R.id.txtAstroDark));
		assertBandsFillEveryColumn(open(55.95f, -3.19f, 0), true);

		// Tromsø: the midsummer sun never sets and the midwinter sun never rises
		DarknessChart tromso = open(69.65f, 18.96f, 1);
		assertBandsFillEveryColumn(tromso, false);
		// A sun that never sets fills the whole column, 500 units, with the day band; in midwinter
		// the day band and band 8 are 0 while band 1 is not.
		assertEquals(500, band(tromso, summer, 0));
		int winter = column(Calendar.DECEMBER, 21);
		assertEquals(0, band(tromso, winter, 0));
		assertEquals(0, band(tromso, winter, 8));
		assertTrue(band(tromso, winter, 1) > 0);
		// each column is the day that tapping it shows: its day band runs from noon to that day's sunset
		for (int i = 0; i < 365; i++) {
			Calendar noon = noonIn(i);
			Date sunset = new SunPosition(noon, 69.65f, 18.96f, 1).getSunSet();
			if (sunset != null) {
				// Expected day band = minutes from noon to sunset × 500 / 1440; e.g. a 15:00
				// sunset gives 180 × 500 / 1440 = 62.5, and a sunset before noon gives a negative
				// value. Days with no sunset are skipped.
				assertEquals("column " + i, (sunset.getTime() - noon.getTimeInMillis()) / 60000 * 500 / 1440.0, band(tromso, i, 0), 1);
			}
		}
	}

	@Test
	public void showsTheTimesOfTheSelectedDay() {
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy");
		SunPosition today = new SunPosition(noonIn(0), 51.5, -0.13, 0);
		assertEquals(date.format(noonIn(0).getTime()), text(chart, R.id.txtDay));
		// Each line pairs the evening time with the morning time of the same local day, so the
		// second time is earlier in the day than the first.
		assertEquals(time.format(today.getSunSet()) + " - " + time.format(today.civilTwilightEnd()), text(chart, R.id.txtCivilTwilight));
		assertEquals(time.format(today.astroTwilightStart()) + " - " + time.format(today.astroTwilightEnd()), text(chart, R.id.txtAstroTwilight));
		assertEquals(time.format(today.nauticalTwilightStart()) + " - " + time.format(today.nauticalTwilightEnd()), text(chart, R.id.txtNauticalTwilight));
		// Darkness shows None :o( when the sun never reaches -18 degrees that day.
		String dark = today.astroDarknessStart() == null ? "None :o("
				: time.format(today.astroDarknessStart()) + " - " + time.format(today.astroDarknessEnd());
		assertEquals(dark, text(chart, R.id.txtAstroDark));

		chart.findViewById(R.id.btnNext).performClick();
		chart.findViewById(R.id.btnNext).performClick();
		// Two Next clicks and then one Prev leave the selection one day after today.
		assertEquals(date.format(noonIn(2).getTime()), text(chart, R.id.txtDay));
		chart.findViewById(R.id.btnPrev).performClick();
		assertEquals(date.format(noonIn(1).getTime()), text(chart, R.id.txtDay));

		LinearLayout column = (LinearLayout) ((LinearLayout) chart.findViewById(R.id.llDarkChart2)).getChildAt(100);
		column.performClick();
		assertEquals(date.format(noonIn(100).getTime()), text(chart, R.id.txtDay));
		// Only the selected column shows an image in its first band: column 100 gains one, and
		// column 1, selected before, no longer has it.
		assertNotNull(((ImageView) column.getChildAt(0)).getDrawable());
		LinearLayout previous = (LinearLayout) ((LinearLayout) chart.findViewById(R.id.llDarkChart2)).getChildAt(1);
		assertNull(((ImageView) previous.getChildAt(0)).getDrawable());
	}
}
