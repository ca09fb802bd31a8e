/*
 * Tests MySettingsActivity over stored preferences. Before each test, two saved places are stored
 * with Rome current, and fixed alert values are set. The tests check that the controls show these
 * values and that OK saves changes with refresh=true. They also check that Back, after changing
 * only the hours-since-alert spinner, saves with refresh=false, and that places are added through
 * AddLocation and deleted after a confirmation dialog.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.savePlace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MySettingsActivityTest {
	/**
	 * Kept so that a test can pause and resume the activity around a result.
	 */
	private ActivityController<MySettingsActivity> controller;
	private MySettingsActivity settings;

	@Before
	public void openWithTwoPlaces() {
		ArrayList<UserPrefLocation> places = new ArrayList<>();
		// The strings hold the same name, coordinates and offset that savePlace receives for Rome.
		places.add(UserPrefLocation.fromSettings("Paris,48.85,2.35,1"));
		places.add(UserPrefLocation.fromSettings("Rome,41.9,12.5,1"));
		Provider.SaveLocations(places, RuntimeEnvironment.getApplication());
		// Rome is also made the current place, which the places spinner must select.
		savePlace("Rome", 41.9f, 12.5f, 1);
		UserPrefs prefs = Provider.GetPrefs(RuntimeEnvironment.getApplication());
		prefs.AlertMinHour = 20;
		prefs.AlertMaxHoursInAdvance = 24;
		prefs.AlertMinHoursSinceLastAlert = 5;
		prefs.AlertMaxSeeing = 4;
		prefs.AlertOnlyWhenDark = false;
		prefs.tryGPS = true;
		Provider.SavePrefs(RuntimeEnvironment.getApplication(), prefs);
		// The lat and long extras are the coordinates later passed on to AddLocation.
		controller = Robolectric.buildActivity(MySettingsActivity.class,
				new Intent().putExtra("lat", 41.9f).putExtra("long", 12.5f)).setup();
		settings = controller.get();
	}

	private Spinner spinner(int id) {
		return settings.findViewById(id);
	}

	@Test
	public void showsTheStoredSettingsAndSavesTheChangesWithTheRefreshFlag() {
		assertEquals(20, spinner(R.id.spMinHour).getSelectedItem());
		// AlertMaxHour is not set here, so 23 is the value the stored prefs already hold.
		assertEquals(23, spinner(R.id.spMaxHour).getSelectedItem());
		assertEquals(24, spinner(R.id.spMaxHoursInAdvance).getSelectedItem());
		assertEquals(5, spinner(R.id.spMinHourseSinceAlert).getSelectedItem());
		assertFalse(((CheckBox) settings.findViewById(R.id.chkNightOnly)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.chkGPS)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.rgTempUnitC)).isChecked());
		// AlertMaxSeeing 4 shows as the seeing_4 icon, recorded in the view's tag.
		assertEquals(R.drawable.seeing_4, settings.findViewById(R.id.ivSeeing).getTag());
		Spinner places = spinner(R.id.spLocations);
		// Position 0 of the places spinner is Device Location, ahead of the stored places.
		assertEquals("Device Location", places.getItemAtPosition(0).toString());
		assertEquals("Rome", places.getSelectedItem().toString());

		settings.findViewById(R.id.ivSeeing).performClick();
		Intent key = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(IconKey.class.getName(), key.getComponent().getClassName());
		assertEquals("Seeing", key.getStringExtra("type"));
		assertEquals(4, key.getIntExtra("value", 0));
		// The key opens in selection mode, so a tapped level comes back as the result.
		assertTrue(key.getBooleanExtra("enableSelection", false));
		shadowOf(settings).receiveResult(key, Activity.RESULT_OK, new Intent().putExtra("type", "Seeing").putExtra("value", 2));
		// Returning level 2 swaps the icon to seeing_2, and that level is what OK saves.
		assertEquals(R.drawable.seeing_2, settings.findViewById(R.id.ivSeeing).getTag());

		// Spinner positions here equal hours, so position 21 saves 21.
		spinner(R.id.spMaxHour).setSelection(21);
		((RadioButton) settings.findViewById(R.id.rgTempUnitF)).setChecked(true);
		settings.findViewById(R.id.btnOK).performClick();

		UserPrefs saved = Provider.GetPrefs(settings);
		assertEquals(2, (int) saved.AlertMaxSeeing);
		assertEquals(21, (int) saved.AlertMaxHour);
		assertEquals(24, (int) saved.AlertMaxHoursInAdvance);
		assertEquals("F", saved.TemperatureUnit);
		assertEquals("Rome", saved.currentLocation.name);
		// A changed setting puts refresh=true in the result before the screen finishes.
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("refresh", false));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void backWithNothingChangedSavesWithoutRefresh() {
		spinner(R.id.spMinHourseSinceAlert).setSelection(0);
		settings.onBackPressed();
		// Position 0 of this spinner saves as 1 hour.
		assertEquals(1, (int) Provider.GetPrefs(settings).AlertMinHoursSinceLastAlert);
		// The default passed is true, so this holds only if the result sets refresh to false
		// explicitly.
		assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra("refresh", true));
	}

	@Test
	public void addsAPlaceThroughAddLocationAndDeletesOneAfterConfirmation() {
		settings.findViewById(R.id.btnAddLocation).performClick();
		Intent add = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(AddLocation.class.getName(), add.getComponent().getClassName());
		assertEquals(41.9f, add.getFloatExtra("lat", 0), 0.001);
		// Pausing before the result and resuming after it follows the lifecycle of a real return
		// from AddLocation.
		controller.pause();
		shadowOf(settings).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("name", "Oslo")
				.putExtra("lat", 59.91f).putExtra("long", 10.75f).putExtra("offset", 1));
		controller.resume();
		Spinner places = spinner(R.id.spLocations);
		// Device Location plus three places; the added place is stored and selected.
		assertEquals(4, places.getCount());
		assertEquals("Oslo", places.getSelectedItem().toString());
		assertEquals(3, Provider.GetLocations(settings).size());

		// Position 1 is Paris, the first stored place.
		places.setSelection(1);
		settings.findViewById(R.id.btnDeleteLocation).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete location; are you sure?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the confirm button before the stored list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[Rome, Oslo]", Provider.GetLocations(settings).toString());
		// After a delete, the selection falls back to Device Location.
		assertEquals("Device Location", places.getSelectedItem().toString());
		assertEquals(3, places.getCount());
	}
}
