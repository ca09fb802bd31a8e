/*
 * Drives the IconKey screen through Robolectric. Each case opens it with a type string, a level
 * and a selection flag, then checks the title, the description text, which section is shown and
 * which icon is highlighted. A second test checks that tapping a level returns the type and that
 * level only when selection is enabled.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconKeyTest {
	/**
	 * Builds the activity and runs it through its start-up lifecycle with the three extras the
	 * screen reads. Each call gives a fresh instance.
	 */
	private static IconKey open(String type, int value, boolean selection) {
		Intent intent = new Intent().putExtra("type", type).putExtra("value", value).putExtra("enableSelection", selection);
		return Robolectric.buildActivity(IconKey.class, intent).setup().get();
	}

	@Test
	public void eachTypeShowsItsSectionTitleAndDescription() {
		IconKey key = open("CloudCover", 3, false);
		assertEquals("Cloud Cover", text(key, R.id.txtType));
		assertEquals("31%-44%", text(key, R.id.txtValueDescription));
		assertEquals(View.VISIBLE, key.findViewById(R.id.llCloudCover).getVisibility());
		assertEquals(View.GONE, key.findViewById(R.id.llSeeing).getVisibility());
		// Only the icon for the passed level carries a background: level 3 marks cloud_icon3_8 and
		// leaves cloud_icon4_8 bare.
		assertNotNull(key.findViewById(R.id.cloud_icon3_8).getBackground());
		assertNull(key.findViewById(R.id.cloud_icon4_8).getBackground());

		key = open("Transparency", 8, false);
		assertEquals(">1", text(key, R.id.txtValueDescription));
		assertNotNull(key.findViewById(R.id.transparency_8).getBackground());

		key = open("humidity", 10, false);
		assertEquals("50%-55%", text(key, R.id.txtValueDescription));
		// Humidity has 21 dots, and level 10 selects the child at position 10 directly.
		LinearLayout dots = key.findViewById(R.id.llHumidityIcons);
		assertEquals(21, dots.getChildCount());
		assertNotNull(dots.getChildAt(10).getBackground());

		// A moon type packs a phase name and three numbers after the colon. The expected text
		// shows the first number as an altitude with two decimals and the second as a percentage.
		key = open("moon:Waxing Gibbous,12.345,0.98765,0.45", 12, false);
		assertEquals("Lunar Phase", text(key, R.id.txtType));
		assertEquals("Waxing Gibbous", text(key, R.id.txtValueDescription));
		assertEquals("12.34° (at 00:00)", text(key, R.id.txtMoonAlt));
		assertEquals("98.76%", text(key, R.id.txtMoonIllum));
		assertEquals(View.VISIBLE, key.findViewById(R.id.llMoon).getVisibility());

		key = open("wind:SW", 5, false);
		assertEquals("Direction: SW\nForce: 5\nSpeed: 10.8-17.2m/s (strong)", text(key, R.id.txtValueDescription));

		key = open("overview", 0, false);
		assertEquals(View.VISIBLE, key.findViewById(R.id.llOverview).getVisibility());
	}

	@Test
	public void inSelectionModeATapReturnsTheTypeAndLevel() {
		IconKey key = open("Seeing", 2, true);
		key.findViewById(R.id.seeing_6).performClick();
		// The tapped level 6 is returned, not the level 2 the screen was opened with.
		assertEquals(Activity.RESULT_OK, shadowOf(key).getResultCode());
		assertEquals("Seeing", shadowOf(key).getResultIntent().getStringExtra("type"));
		assertEquals(6, shadowOf(key).getResultIntent().getIntExtra("value", -1));

		// Without the selection flag, a tap leaves the screen open.
		key = open("CloudCover", 2, false);
		key.findViewById(R.id.cloud_icon0_8).performClick();
		assertEquals(false, key.isFinishing());
	}
}
