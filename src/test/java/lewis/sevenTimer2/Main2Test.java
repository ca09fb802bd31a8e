/*
 * Runs Main2 against a local forecast service stub held by the service rule, with places and
 * preferences saved through Provider and TestSupport before the activity starts. The tests cover
 * how the forecast columns show place, unit and local hours, and how the device location is
 * obtained through the permission request or a later fix. They also cover how DataPointAdapter
 * redraws a recycled row, switching between the overview and compact layouts, icon taps, the
 * menu's screens, reloading after settings, entering a place when none is found, and the error
 * dialog. Results arrive asynchronously, so many checks poll with waitFor.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.deviceAt;
import static lewis.sevenTimer2.TestSupport.savePlace;
import static lewis.sevenTimer2.TestSupport.startMain2;
import static lewis.sevenTimer2.TestSupport.text;
import static lewis.sevenTimer2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.ForecastServiceStub;

@RunWith(RobolectricTestRunner.class)
public class Main2Test {
	/**
	 * A JUnit rule that gives each test its own ForecastServiceStub as service.stub. Tests feed it
	 * an init time and data, or stop it outright.
	 */
	@Rule
	public final TestSupport.Service service = new TestSupport.Service();

	@Test
	public void showsTheForecastForTheSavedPlaceInItsUnitAndHours() {
		Calendar init = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		init.set(2026, Calendar.DECEMBER, 17, 0, 0, 0);
		// Forecast points are given as hours after this init time, so the first data call's 3
		// becomes 03:00 UTC.
		service.stub.setInit(init.getTimeInMillis());
		service.stub.setData(ForecastServiceStub.data(3, 2, 3, 4, 6, "NE", 2, 20)
				+ ForecastServiceStub.data(6, 9, 8, 8, 10, "S", 3, -5));
		// Saves Paris with offset 1 as the current place, which the header then labels as a saved
		// location.
		savePlace("Paris", 48.85f, 2.35f, 1);
		UserPrefs prefs = Provider.GetPrefs(RuntimeEnvironment.getApplication());
		// Fahrenheit changes both the header label and the values: the first point's 20 shows as
		// 20 × 9/5 + 32 = 68.
		prefs.TemperatureUnit = "F";
		Provider.SavePrefs(RuntimeEnvironment.getApplication(), prefs);

		Main2 main = startMain2();

		assertEquals("Paris (48.85 , 2.35)", text(main, R.id.txtLocation));
		assertEquals("[Saved Location]", text(main, R.id.txtAccuracy));
		assertEquals("Temp (°F)", text(main, R.id.txtTempLabel));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llHeaderLabelsCompact).getVisibility());
		LinearLayout columns = main.findViewById(R.id.llMain);
		// One column per data point, so two points give two columns.
		assertEquals(2, columns.getChildCount());
		View first = columns.getChildAt(0);
		// 03:00 UTC at offset +1
		assertEquals("04", ((android.widget.TextView) first.findViewById(R.id.txtHour)).getText().toString());
		assertEquals(R.drawable.cloud_icon1_8, first.findViewById(R.id.ivCloudCover).getTag());
		assertEquals("wind:NE,2", first.findViewById(R.id.ivWind).getTag());
		assertEquals("68", ((android.widget.TextView) first.findViewById(R.id.txtTemperature)).getText().toString());
	}

	@Test
	public void asksForTheLocationPermissionThenShowsTheDeviceLocation() {
		deviceAt(40.71, -74.0);
		// The device has a fix, but coarse location is denied, so Main2 must ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
		// The request is made asynchronously, so the test polls until Robolectric records it.
		waitFor("the permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
		assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_COARSE_LOCATION));

		// Robolectric shows no real dialog, so the grant is set in the shadow and the result
		// callback is called directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		main.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		LinearLayout columns = main.findViewById(R.id.llMain);
		waitFor("the forecast", () -> columns.getChildCount() > 0);

		assertEquals("Device (40.71 , -74.0)", text(main, R.id.txtLocation));
		// The accuracy comes from the fix that deviceAt set. With no data set by this test, the
		// stub's own series must give the 24 expected columns.
		assertEquals("25.0m", text(main, R.id.txtAccuracy));
		assertEquals(24, columns.getChildCount());
	}

	@Test
	public void withNoFixYetItWaitsForTheDeviceToFindItself() {
		// asked from the worker thread, the permission being granted already
		LocationManager lm = TestSupport.noFixYet();
		Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
		waitFor("the location request", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// A fix supplied afterwards must reach that listener and fill in the place.
		deviceAt(40.71, -74.0);
		waitFor("the device place", () -> text(main, R.id.txtLocation).equals("Device (40.71 , -74.0)"));

		// asked from the main thread, once the permission dialog is answered
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Main2 asked = Robolectric.buildActivity(Main2.class).setup().get();
		waitFor("the permission request", () -> shadowOf(asked).getLastRequestedPermission() != null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		asked.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		deviceAt(51.5, -0.13);
		waitFor("the device place", () -> text(asked, R.id.txtLocation).equals("Device (51.5 , -0.13)"));
	}

	@Test
	public void aRowDrawnAgainForAnotherPointShowsOnlyThatPoint() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Pinning UTC makes Calendar.getInstance and the day boundaries fall on UTC midnights. The
		// finally block restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// Paris around the new moon of 15 June 2026: the sun and moon are down at midnight, up at noon
			Calendar init = Calendar.getInstance();
			// clear() zeroes every field first, so init is exactly 15 June 2026 00:00.
			init.clear();
			init.set(2026, Calendar.JUNE, 15);
			service.stub.setInit(init.getTimeInMillis());
			String data = "";
			// Offsets of 18, 24, 33 and 36 hours give 18:00 on the 15th, then 00:00, 09:00 and
			// 12:00 on the 16th.
			for (int hours : new int[] {18, 24, 33, 36}) data += ForecastServiceStub.data(hours, 2, 3, 3, 6, "N", 2, 15);
			service.stub.setData(data);
			Context app = RuntimeEnvironment.getApplication();
			// The feed URL takes longitude, then latitude. The series is fetched straight from the
			// stub, with no activity involved.
			DataPoint[] points = Provider.GetDataSeries(String.format(app.getString(R.string.mainTimerFeedURL), "2.35", "48.85"),
					2.35, 48.85, 1).toArray(new DataPoint[0]);
			DataPointAdapter adapter = new DataPointAdapter(app, R.layout.datapoint_overview, R.id.txtHour, points, 2.35, 48.85, 1, "C");
			LinearLayout list = new LinearLayout(app);

			// Position 0 is drawn before position 1, and 2 before 3, in the order a list shows
			// them. Position 1 is 00:00, the first point of the 16th.
			adapter.getView(0, null, list);
			View row = adapter.getView(1, null, list);
			// after sunset, on a new day, with the sun and moon down
			assertEquals(View.VISIBLE, row.findViewById(R.id.llDayDivider).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.llDayDivider24).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.ivSun).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.mgMoon).getVisibility());

			adapter.getView(2, null, list);
			// Passing the old row as convertView must give the same view back. Every field set for
			// the midnight point is then checked after the noon point is drawn over it: dividers,
			// rise/set text, sun and moon.
			assertSame(row, adapter.getView(3, row, list));
			// the next hour of the same day, with the sun and moon up
			assertEquals(View.GONE, row.findViewById(R.id.llDayDivider).getVisibility());
			assertEquals("", ((TextView) row.findViewById(R.id.txtRiseSetTime)).getText().toString());
			assertEquals(View.INVISIBLE, row.findViewById(R.id.llDayDivider24).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.ivSun).getVisibility());
			View moon = row.findViewById(R.id.mgMoon);
			assertEquals(View.VISIBLE, moon.getVisibility());
			assertTrue(((RelativeLayout.LayoutParams) moon.getLayoutParams()).bottomMargin > 4);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void switchesBetweenOverviewAndCompact() {
		savePlace("Paris", 48.85f, 2.35f, 1);
		Main2 main = startMain2();
		LinearLayout columns = main.findViewById(R.id.llMain);

		main.findViewById(R.id.btnOverview).performClick();
		// The new layout arrives asynchronously, so the test waits for the first column to contain
		// summaryGraphic.
		waitFor("the overview", () -> columns.getChildAt(0).findViewById(R.id.summaryGraphic) != null);
		assertNotNull(columns.getChildAt(0).findViewById(R.id.summaryGraphic));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llHeaderLabelsOverview).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.llHeaderLabelsCompact).getVisibility());
		String date = ((android.widget.TextView) columns.getChildAt(0).findViewById(R.id.txtDate)).getText().toString();
		// The date reads as weekday name, day number and month name, for example Friday 18
		// December.
		assertTrue(date, date.matches("[A-Z][a-z]+day \\d+ [A-Z][a-z]+"));

		main.findViewById(R.id.btnCompact).performClick();
		// Switching back must replace the overview rows with compact ones, marked by the cloud
		// icon.
		waitFor("the compact layout", () -> columns.getChildAt(0).findViewById(R.id.ivCloudCover) != null);
		assertNotNull(columns.getChildAt(0).findViewById(R.id.ivCloudCover));
		assertEquals(View.GONE, main.findViewById(R.id.llHeaderLabelsOverview).getVisibility());
	}

	@Test
	public void aForecastIconOpensItsKeyAndAnIconWithoutDataSaysSo() {
		// The first point gives seeing 5 and wind W at 4. The second has zeros where the first has
		// 3, 5 and 2, so its cloud icon has no forecast behind it.
		service.stub.setData(ForecastServiceStub.data(3, 3, 5, 2, 6, "W", 4, 12)
				+ ForecastServiceStub.data(6, 0, 0, 0, 6, "W", 4, 12));
		savePlace("Paris", 48.85f, 2.35f, 1);
		Main2 main = startMain2();
		LinearLayout columns = main.findViewById(R.id.llMain);

		columns.getChildAt(0).findViewById(R.id.ivSeeing).performClick();
		// getNextStartedActivity takes the next intent off the shadow's queue, so each check sees
		// only the launch from its own tap.
		Intent key = shadowOf(main).getNextStartedActivity();
		assertEquals(IconKey.class.getName(), key.getComponent().getClassName());
		assertEquals("Seeing", key.getStringExtra("type"));
		assertEquals(5, key.getIntExtra("value", -1));

		columns.getChildAt(0).findViewById(R.id.ivWind).performClick();
		key = shadowOf(main).getNextStartedActivity();
		assertEquals("wind:W", key.getStringExtra("type"));
		assertEquals(4, key.getIntExtra("value", -1));

		columns.getChildAt(0).findViewById(R.id.mgMoon).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("type").startsWith("moon:"));

		columns.getChildAt(1).findViewById(R.id.ivCloudCover).performClick();
		// An item without data shows this dialog instead of opening the key.
		assertEquals("Sorry, no forecast data for this item.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theMenuOpensEachScreenAndAChangedSettingReloads() {
		savePlace("Paris", 48.85f, 2.35f, 1);
		Main2 main = startMain2();
		View menu = main.findViewById(R.id.llMenu);

		// btnMore shows the menu, and the MENU key hides it again.
		main.findViewById(R.id.btnMore).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, menu.getVisibility());

		main.findViewById(R.id.btnCredits).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.llCredits).getVisibility());

		main.findViewById(R.id.btnISS).performClick();
		ShadowWebView iss = shadowOf((android.webkit.WebView) main.findViewById(R.id.wvISS));
		// The ISS page is loaded into a WebView, with the saved place's lon and lat in its query.
		assertTrue(iss.getLastLoadedUrl(), iss.getLastLoadedUrl().contains("lon=2.35&lat=48.85"));

		main.findViewById(R.id.btnASig).performClick();
		Intent chart = shadowOf(main).getNextStartedActivity();
		assertEquals(DarknessChart.class.getName(), chart.getComponent().getClassName());
		// The darkness chart receives the saved place's offset of 1.
		assertEquals(1, chart.getIntExtra("offset", 0));
		main.findViewById(R.id.btnLunarCal).performClick();
		assertEquals(LunarCalendar.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.btnSettings).performClick();
		// Settings is started for a result, so its answer can trigger a reload.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MySettingsActivity.class.getName(), settings.getComponent().getClassName());

		// Rome is saved as the current place before the result arrives, so a reload on
		// refresh=true must show Rome.
		savePlace("Rome", 41.9f, 12.5f, 1);
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("refresh", true));
		waitFor("the reload", () -> text(main, R.id.txtLocation).startsWith("Rome"));
	}

	@Test
	public void withNoPlaceTheUserEntersOneAndItsForecastLoads() {
		TestSupport.noLocationProvider();
		Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
		// With no location provider, Main2 must report that the location could not be found.
		waitFor("the no-location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Sorry, your location could not be found"));

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the work queued by the click before the started activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AddLocation.class.getName(), add.getComponent().getClassName());
		// The result hands over Oslo with its coordinates, offset and refresh=true.
		shadowOf(main).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("name", "Oslo")
				.putExtra("lat", 59.91f).putExtra("long", 10.75f).putExtra("offset", 1).putExtra("refresh", true));

		LinearLayout columns = main.findViewById(R.id.llMain);
		waitFor("the forecast", () -> columns.getChildCount() > 0);
		assertEquals("Oslo (59.91 , 10.75)", text(main, R.id.txtLocation));
		// The entered place becomes both the first stored location and the current one.
		assertEquals("Oslo", Provider.GetLocations(main).get(0).name);
		assertEquals("Oslo", Provider.GetPrefs(main).currentLocation.name);
	}

	@Test
	public void aServiceThatCannotBeReachedGivesTheErrorDialog() {
		// Stopping the stub makes the forecast request fail, which must end in the error dialog.
		service.stub.stop();
		savePlace("Paris", 48.85f, 2.35f, 1);
		Robolectric.buildActivity(Main2.class).setup();
		// The title is checked as well, so the wait ends only on the error dialog rather than on
		// any dialog.
		waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Error"));
		assertEquals("Sorry, there was a problem contacting the 7Timer service.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
