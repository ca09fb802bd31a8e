/*
 * Exercises the animation screen end to end. It waits for the frames to load into an
 * AnimationDrawable and checks the frame count, durations and bitmap width. It then opens the
 * settings screen from the exact intent that was started, changes four list preferences through
 * their change listeners, and passes the settings result back. Finally it checks the rebuilt
 * animation and the frame list that Provider builds for the new view, location and resolution. A
 * second test checks that an unreadable frame shrinks the animation by one.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
	@Rule
	public final TestSupport.Service service = new TestSupport.Service();

	private static AnimationDrawable playing(AnimTest screen, int frames) {
		// Polls until the background is an AnimationDrawable with exactly the expected frame
		// count, so an earlier animation with a different count does not satisfy it.
		ImageView view = screen.findViewById(R.id.imgSimpleAnim);
		waitFor(frames + " frames", () -> view.getBackground() instanceof AnimationDrawable
				&& ((AnimationDrawable) view.getBackground()).getNumberOfFrames() == frames);
		return (AnimationDrawable) view.getBackground();
	}

	private static void choose(AnimPrefs prefs, String key, String value) {
		ListPreference preference = (ListPreference) prefs.findPreference(key);
		// Mimics a user choice: the value is stored only when the listener accepts it, and the
		// enabled-state assertions after each call rely on that listener having run.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
	}

	@Test
	public void downloadsAndPlaysTheFramesAndRebuildsThemForNewSettings() {
		AnimTest screen = Robolectric.buildActivity(AnimTest.class).setup().get();
		AnimationDrawable animation = playing(screen, 6);
		assertTrue(animation.isRunning());
		// The last frame is held three times as long as the first, 1500 against 500 ms.
		assertEquals(1500, animation.getDuration(5));
		assertEquals(500, animation.getDuration(0));
		assertEquals(800, ((BitmapDrawable) animation.getFrame(0)).getBitmap().getWidth());

		screen.findViewById(R.id.btnSettings).performClick();
		// Building AnimPrefs from the intent that AnimTest started for a result carries over
		// whatever extras that intent holds.
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		AnimPrefs prefs = Robolectric.buildActivity(AnimPrefs.class, open).setup().get();
		choose(prefs, "viewPref", "EVIEW");
		// Choosing EVIEW disables the IR location list and enables the EVIEW one.
		assertFalse(prefs.findPreference("IRlocationPref").isEnabled());
		assertTrue(prefs.findPreference("EVIEWLocationPref").isEnabled());
		choose(prefs, "EVIEWLocationPref", "EVIEW_2");
		choose(prefs, "AnimFramesPref", "3");
		choose(prefs, "AnimResolutionPref", "600");
		assertTrue(shadowOf(prefs).getResultIntent().getBooleanExtra("changed", false));

		// Handing the settings result back is what the second playing call waits on: three frames,
		// now 600 pixels wide.
		shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		animation = playing(screen, 3);
		assertEquals(600, ((BitmapDrawable) animation.getFrame(0)).getBitmap().getWidth());
		// frame times carry an AM/PM marker: read them where it is now afternoon
		TimeZone zone = TimeZone.getDefault();
		// The zone becomes GMT plus (14 minus the current UTC hour), so local time is about 14:00;
		// for example, at 09 UTC it is GMT+5, and at 23 UTC it is GMT-9.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
				14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
		try {
			ArrayList<AnimFrame> frames = new Provider(screen).GetAnimFrames(AnimFrameType.EVIEW);
			assertTrue(frames.get(0).url, frames.get(0).url.contains("/EVIEW_2/600/"));
			// The first frame is expected about 15 minutes in the past, with 16 minutes of slack.
			assertEquals(System.currentTimeMillis() - 15 * 60000, frames.get(0).date.getTime(), 16 * 60000);
		} finally {
			// The default zone is process-wide, so it is put back even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFrameThatIsNoPictureIsLeftOut() {
		// With frame 2 unreadable, five frames are expected where the default settings give six.
		service.stub.setUnreadableFrame(2);
		playing(Robolectric.buildActivity(AnimTest.class).setup().get(), 5);
	}
}
