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
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		chart = Robolectric.buildActivity(DarknessChart.class, new Intent()
				.putExtra("lat", 51.5f).putExtra("long", -0.13f).putExtra("offset", 0)).setup().get();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static Calendar noonIn(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		return day;
	}

	/** Height of one band of the column for today plus i + 1 days (0 day, 4 darkness). */
	private int band(int column, int band) {
		LinearLayout day = (LinearLayout) ((LinearLayout) chart.findViewById(R.id.llDarkChart2)).getChildAt(column);
		return day.getChildAt(band).getLayoutParams().height;
	}

	@Test
	public void drawsAYearOfBandsThatFollowTheSun() {
		LinearLayout columns = chart.findViewById(R.id.llDarkChart2);
		assertEquals(365, columns.getChildCount());
		int winter = -1;
		int summer = -1;
		for (int i = 0; i < 365; i++) {
			Calendar day = noonIn(i + 1);
			if (day.get(Calendar.MONTH) == Calendar.DECEMBER && day.get(Calendar.DAY_OF_MONTH) == 21) winter = i;
			if (day.get(Calendar.MONTH) == Calendar.JUNE && day.get(Calendar.DAY_OF_MONTH) == 21) summer = i;
			int total = 0;
			for (int band = 0; band < 9; band++) {
				assertTrue("column " + i + " band " + band, band(i, band) >= 0);
				total += band(i, band);
			}
			assertEquals(500, total, 2);
		}
		// in London the midwinter night is dark from about 18:05 to 06:10; midsummer has no darkness
		assertEquals(12 * 500 / 24.0, band(winter, 4), 500 / 48.0);
		assertEquals(0, band(summer, 4));
		// the winter day band, noon to sunset, is about four hours
		assertEquals(4 * 500 / 24.0, band(winter, 0), 500 / 24.0);
	}

	@Test
	public void showsTheTimesOfTheSelectedDay() {
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy");
		SunPosition today = new SunPosition(noonIn(0), 51.5, -0.13, 0);
		assertEquals(date.format(noonIn(0).getTime()), text(chart, R.id.txtDay));
		assertEquals(time.format(today.getSunSet()) + " - " + time.format(today.civilTwilightEnd()), text(chart, R.id.txtCivilTwilight));
		assertEquals(time.format(today.astroTwilightStart()) + " - " + time.format(today.astroTwilightEnd()), text(chart, R.id.txtAstroTwilight));
		assertEquals(time.format(today.nauticalTwilightStart()) + " - " + time.format(today.nauticalTwilightEnd()), text(chart, R.id.txtNauticalTwilight));
		String dark = today.astroDarknessStart() == null ? "None :o("
				: time.format(today.astroDarknessStart()) + " - " + time.format(today.astroDarknessEnd());
		assertEquals(dark, text(chart, R.id.txtAstroDark));

		chart.findViewById(R.id.btnNext).performClick();
		chart.findViewById(R.id.btnNext).performClick();
		assertEquals(date.format(noonIn(2).getTime()), text(chart, R.id.txtDay));
		chart.findViewById(R.id.btnPrev).performClick();
		assertEquals(date.format(noonIn(1).getTime()), text(chart, R.id.txtDay));

		LinearLayout column = (LinearLayout) ((LinearLayout) chart.findViewById(R.id.llDarkChart2)).getChildAt(100);
		column.performClick();
		assertEquals(date.format(noonIn(100).getTime()), text(chart, R.id.txtDay));
		assertNotNull(((ImageView) column.getChildAt(0)).getDrawable());
		LinearLayout previous = (LinearLayout) ((LinearLayout) chart.findViewById(R.id.llDarkChart2)).getChildAt(1);
		assertNull(((ImageView) previous.getChildAt(0)).getDrawable());
	}
}
