package lewis.sevenTimer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubs.ForecastServiceStub;

/** Helpers shared by the tests and the start command. */
public class TestSupport {
	/** Runs the forecast service stand-in around each test. */
	public static class Service extends ExternalResource {
		public ForecastServiceStub stub;

		@Override
		protected void before() throws Exception {
			stub = ForecastServiceStub.start();
		}

		@Override
		protected void after() {
			stub.stop();
		}
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** A device whose network provider knows where it is, with the location permission granted. */
	public static void deviceAt(double lat, double lng) {
		LocationManager lm = noFixYet();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(25);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	/** A device with the location permission granted whose network provider is on, with no fix yet. */
	public static LocationManager noFixYet() {
		LocationManager lm = locationPermitted();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	/** A device with the location permission granted but no location provider switched on. */
	public static void noLocationProvider() {
		LocationManager lm = locationPermitted();
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
	}

	private static LocationManager locationPermitted() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Saves the place as the current one, as the settings screen does. */
	public static void savePlace(String name, float lat, float lng, Integer offset) {
		UserPrefs prefs = Provider.GetPrefs(RuntimeEnvironment.getApplication());
		prefs.currentLocation = new UserPrefLocation();
		prefs.currentLocation.name = name;
		prefs.currentLocation.dblLat = lat;
		prefs.currentLocation.dblLong = lng;
		prefs.currentLocation.offset = offset;
		Provider.SavePrefs(RuntimeEnvironment.getApplication(), prefs);
	}

	/** Starts the manifest's launcher activity, Main2, and waits for its forecast columns. */
	public static Main2 startMain2() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lewis.sevenTimer2");
		assertEquals(Main2.class.getName(), launch.getComponent().getClassName());
		Main2 main = Robolectric.buildActivity(Main2.class, launch).setup().get();
		LinearLayout columns = main.findViewById(R.id.llMain);
		waitFor("the forecast", () -> columns.getChildCount() > 0);
		return main;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
