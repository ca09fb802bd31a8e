/*
 * Drives the location-entry screen under Robolectric. Each test fills the name, latitude and
 * longitude fields and clicks OK, then checks one of two outcomes: the result intent handed back
 * when the input is good, or the alert dialog message when it is not. A third test checks that the
 * current-location button copies the device position into the fields, with that position set
 * before the screen is built.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.deviceAt;
import static lewis.sevenTimer2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddLocationTest {
	/**
	 * JUnit applies a rule only through a public field, so the service is set up around every test
	 * here.
	 */
	@Rule
	public final TestSupport.Service service = new TestSupport.Service();

	/**
	 * Each call is one full submission: all three fields are overwritten, and an empty string
	 * leaves a field blank before OK is clicked.
	 */
	private static void type(AddLocation screen, String name, String lat, String lng) {
		((EditText) screen.findViewById(R.id.txtName)).setText(name);
		((EditText) screen.findViewById(R.id.txtLat)).setText(lat);
		((EditText) screen.findViewById(R.id.txtLong)).setText(lng);
		screen.findViewById(R.id.btnOK).performClick();
	}

	private static String lastMessage() {
		// Reads only the most recently shown dialog, so after several submissions it reflects the
		// last one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void returnsThePlaceWithTheOffsetLookedUpForIt() {
		AddLocation screen = Robolectric.buildActivity(AddLocation.class).setup().get();
		type(screen, "Tokyo", "35.68", "139.69");
		// Polls until the screen is finishing, since the result intent and code are read only
		// after that.
		waitFor("the result", screen::isFinishing);

		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Tokyo", result.getStringExtra("name"));
		// Float extras are compared with a 0.001 tolerance because 35.68f is not exact in binary.
		assertEquals(35.68f, result.getFloatExtra("lat", 0), 0.001);
		assertEquals(139.69f, result.getFloatExtra("long", 0), 0.001);
		// For these Tokyo coordinates the returned offset is expected to be 9 hours.
		assertEquals(9, result.getIntExtra("offset", 0));
		assertEquals(true, result.getBooleanExtra("refresh", false));
	}

	@Test
	public void checksTheNameAndTheNumbers() {
		AddLocation screen = Robolectric.buildActivity(AddLocation.class).setup().get();
		// The three submissions cover an empty name, a latitude that is not a number and an empty
		// longitude; the last two share one message.
		type(screen, "", "35.68", "139.69");
		assertEquals("Please enter a name for this location", lastMessage());
		type(screen, "Tokyo", "north", "139.69");
		assertEquals("Sorry, there was an error. Did you enter a valid long, lat and name?", lastMessage());
		type(screen, "Tokyo", "35.68", "");
		assertEquals("Sorry, there was an error. Did you enter a valid long, lat and name?", lastMessage());
		// None of the bad submissions may close the screen.
		assertEquals(false, screen.isFinishing());
	}

	@Test
	public void theCurrentLocationButtonFillsInTheDevicePlace() {
		deviceAt(-33.87, 151.21);
		AddLocation screen = Robolectric.buildActivity(AddLocation.class).setup().get();
		screen.findViewById(R.id.btnCurrent).performClick();
		// The fields show the coordinates in the same decimal form they were given, -33.87 and
		// 151.21.
		assertEquals("-33.87", ((EditText) screen.findViewById(R.id.txtLat)).getText().toString());
		assertEquals("151.21", ((EditText) screen.findViewById(R.id.txtLong)).getText().toString());
	}
}
