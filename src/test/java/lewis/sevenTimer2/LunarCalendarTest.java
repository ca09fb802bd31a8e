/*
 * Tests the LunarCalendar screen. The month grid starts on Monday with today marked, the arrow
 * buttons step one month at a time across a year end, April 2024 names its phases on the expected
 * days, and tapping a moon opens IconKey with that moon's tag. The default time zone is pinned to
 * UTC around each test so that days and phases fall on the expected dates.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {
	/**
	 * The zone in force before the test, put back by restoreZone.
	 */
	private TimeZone zone;
	private LunarCalendar calendar;

	@Before
	public void openAsMain2Does() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		calendar = Robolectric.buildActivity(LunarCalendar.class, new Intent()
				.putExtra("lat", 51.5f).putExtra("long", -0.13f).putExtra("offset", 0)).setup().get();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The cell of the given day of the shown month. */
	private View day(int number) {
		// Scans every row and cell for a txtDay label with that number. Cells without a label are
		// skipped, and null is returned when the day is not in the grid.
		LinearLayout rows = calendar.findViewById(R.id.llIcons);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView label = row.getChildAt(c).findViewById(R.id.txtDay);
				if (label != null && label.getText().toString().equals(String.valueOf(number))) {
					return row.getChildAt(c);
				}
			}
		}
		return null;
	}

	private String moon(int number) {
		// The moon image's tag is the same type string that IconKey receives when the moon is
		// tapped.
		return String.valueOf(day(number).findViewById(R.id.mgMoon).getTag());
	}

	@Test
	public void showsTheMonthMondayFirstWithTodayHighlighted() {
		Calendar today = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.US).format(today.getTime()), text(calendar, R.id.txtMonth));
		// Today's cell is the one given a background.
		assertNotNull(day(today.get(Calendar.DAY_OF_MONTH)).getBackground());

		Calendar first = (Calendar) today.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7. So (d + 5) % 7 puts Monday at 0
		// and Sunday at 6 blank cells before day 1.
		int spacers = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.llIcons)).getChildAt(0);
		assertEquals(day(1), firstRow.getChildAt(spacers));
	}

	@Test
	public void stepsThroughMonthsAndYearsAndNamesTheAlmanacsPhases() {
		Calendar today = Calendar.getInstance();
		// Clicks right 12 minus the current month index times, which lands on January of next
		// year. Starting from March (index 2), that is ten clicks.
		for (int i = today.get(Calendar.MONTH); i < 12; i++) {
			calendar.findViewById(R.id.btnRight).performClick();
		}
		assertEquals("January " + (today.get(Calendar.YEAR) + 1), text(calendar, R.id.txtMonth));
		// From January of year Y+1, 12*(Y+1-2024) clicks reach January 2024, and three fewer stop
		// at April 2024. With Y = 2026, that is 33 clicks.
		for (int i = 0; i < 12 * (today.get(Calendar.YEAR) + 1 - 2024) - 3; i++) {
			calendar.findViewById(R.id.btnLeft).performClick();
		}
		// April 2024: new moon on the 8th (18:21 UTC), first quarter on the 15th (19:13 UTC)
		assertEquals("April 2024", text(calendar, R.id.txtMonth));
		assertTrue(moon(7), moon(7).startsWith("moon:Waning Crescent,"));
		assertTrue(moon(8), moon(8).startsWith("moon:New Moon,"));
		assertTrue(moon(15), moon(15).startsWith("moon:First Quarter,"));
		// A day other than today has no background.
		assertNull(day(1).getBackground());
		// 1 April 2024 was a Monday
		assertEquals(day(1), ((ViewGroup) ((ViewGroup) calendar.findViewById(R.id.llIcons)).getChildAt(0)).getChildAt(0));

		day(8).findViewById(R.id.mgMoon).performClick();
		Intent key = shadowOf(calendar).getNextStartedActivity();
		assertEquals(IconKey.class.getName(), key.getComponent().getClassName());
		// The started key carries the cell's own tag and level 12.
		assertEquals(moon(8), key.getStringExtra("type"));
		assertEquals(12, key.getIntExtra("value", 0));
	}
}
