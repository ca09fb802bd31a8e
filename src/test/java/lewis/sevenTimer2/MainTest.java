/*
 * Tests the Main screen, which shows forecast and reference pages in WebViews. It checks the saved
 * place's forecast URL and label, and the page menu that shows one page at a time and sets the
 * current-page button's picture. It also checks the MENU key toggling that menu, and Refresh
 * replacing the remembered place with the device's. The remaining tests cover waiting for a first
 * fix, and entering coordinates by hand or remembering them through EnterLocation.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.deviceAt;
import static lewis.sevenTimer2.TestSupport.savePlace;
import static lewis.sevenTimer2.TestSupport.text;
import static lewis.sevenTimer2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The six page views, of which assertOnlyVisible expects exactly one to be visible.
	 */
	private static final int[] VIEWS = {R.id.imgMain, R.id.imgKey, R.id.imgExtended, R.id.imgExtendedKey, R.id.imgISS, R.id.imgASig};

	private static String loaded(Activity main, int id) {
		// Null until the WebView has loaded something; the waits rely on this.
		return shadowOf((WebView) main.findViewById(id)).getLastLoadedUrl();
	}

	private static String forecastUrl(Activity main, String lng, String lat) {
		// The forecast URL format takes longitude first, then latitude.
		return String.format(main.getString(R.string.mainTimerImageURL), lng, lat);
	}

	private static void assertOnlyVisible(Main main, int id) {
		for (int view : VIEWS) {
			assertEquals(view == id ? View.VISIBLE : View.GONE, main.findViewById(view).getVisibility());
		}
		// Choosing a page must also close the menu.
		assertEquals(View.GONE, main.findViewById(R.id.llMenu).getVisibility());
	}

	private static int picture(Main main) {
		// The resource id the button's current drawable was created from, which identifies the
		// page icon it shows.
		return shadowOf(((ImageButton) main.findViewById(R.id.btnCurrent)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheForecastPagesForTheSavedPlaceAndRefreshForgetsIt() {
		savePlace("Paris", 48.85f, 2.35f, 1);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor("the forecast page", () -> loaded(main, R.id.imgMain) != null);
		assertEquals(forecastUrl(main, "2.35", "48.85"), loaded(main, R.id.imgMain));
		assertEquals("48.85 , 2.35", text(main, R.id.txtLocation));
		assertEquals("Remembered. Refresh for new location.", text(main, R.id.txtAccuracy));

		// Each row holds a menu button, the page view it shows and the icon the current-page
		// button must then carry. Forecast comes last, so the loop ends on the starting page.
		int[][] tabs = {{R.id.btnKey, R.id.imgKey, R.drawable.key}, {R.id.btnExtended, R.id.imgExtended, R.drawable.forecast_extended},
				{R.id.btnExtendedKey, R.id.imgExtendedKey, R.drawable.key_extended}, {R.id.btnISS, R.id.imgISS, R.drawable.iss},
				{R.id.btnASig, R.id.imgASig, R.drawable.asig}, {R.id.btnForecast, R.id.imgMain, R.drawable.forecast}};
		for (int[] tab : tabs) {
			// The current-page button opens the menu before each choice.
			main.findViewById(R.id.btnCurrent).performClick();
			assertEquals(View.VISIBLE, main.findViewById(R.id.llMenu).getVisibility());
			main.findViewById(tab[0]).performClick();
			assertOnlyVisible(main, tab[1]);
			assertEquals(tab[2], picture(main));
		}
		// Each MENU key-up toggles the menu: open, then closed.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llMenu).getVisibility());
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, main.findViewById(R.id.llMenu).getVisibility());

		deviceAt(40.71, -74.0);
		// Refresh swaps the remembered place for the device fix and clears currentLocation in the
		// stored prefs.
		main.findViewById(R.id.btnRefresh).performClick();
		waitFor("the device place", () -> text(main, R.id.txtLocation).equals("40.71 , -74.0"));
		assertEquals("25.0m", text(main, R.id.txtAccuracy));
		assertEquals(forecastUrl(main, "-74.0", "40.71"), loaded(main, R.id.imgMain));
		assertNull(Provider.GetPrefs(main).currentLocation);
	}

	@Test
	public void withNoFixYetTheDeviceLocationIsAwaited() {
		LocationManager lm = TestSupport.noFixYet();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main registers for updates while no fix is known, and the place must appear once a fix
		// arrives.
		waitFor("the location request", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		deviceAt(40.71, -74.0);
		waitFor("the device place", () -> text(main, R.id.txtLocation).equals("40.71 , -74.0"));
	}

	@Test
	public void withNoPlaceTheUserEntersOneByHand() {
		TestSupport.noLocationProvider();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor("the no-location dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent enter = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EnterLocation.class.getName(), enter.getComponent().getClassName());

		// Robolectric does not launch started activities, so EnterLocation is built from the
		// intent Main sent.
		EnterLocation screen = Robolectric.buildActivity(EnterLocation.class, enter).setup().get();
		((EditText) screen.findViewById(R.id.txtLat)).setText("north");
		((EditText) screen.findViewById(R.id.txtLong)).setText("10.75");
		// A latitude that is not a number gives the error dialog and keeps the screen open.
		screen.findViewById(R.id.btnOK).performClick();
		assertEquals("Sorry, there was an error. Did you enter a valid long and lat?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
		((EditText) screen.findViewById(R.id.txtLat)).setText("59.91");
		screen.findViewById(R.id.btnOK).performClick();

		// The screen's result is delivered to Main by hand, and Main must then load the forecast
		// for those coordinates.
		shadowOf(main).receiveResult(enter, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor("the forecast page", () -> loaded(main, R.id.imgMain) != null);
		assertEquals(forecastUrl(main, "10.75", "59.91"), loaded(main, R.id.imgMain));
		assertEquals("59.91 , 10.75", text(main, R.id.txtLocation));
	}

	@Test
	public void aPlaceEnteredWithRememberTickedIsUsedOnTheNextStart() {
		// The same place is entered twice, first without and then with Remember ticked. Only the
		// ticked run stores currentLocation.
		for (boolean remember : new boolean[] {false, true}) {
			EnterLocation screen = Robolectric.buildActivity(EnterLocation.class).setup().get();
			((EditText) screen.findViewById(R.id.txtLat)).setText("-34.1");
			((EditText) screen.findViewById(R.id.txtLong)).setText("18.4");
			((CheckBox) screen.findViewById(R.id.chkRemember)).setChecked(remember);
			screen.findViewById(R.id.btnOK).performClick();
			assertEquals(remember, Provider.GetPrefs(screen).currentLocation != null);
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A fresh Main must show the remembered place along with its note.
		waitFor("the remembered place", () -> text(main, R.id.txtLocation).equals("-34.1 , 18.4"));
		assertEquals("Remembered. Refresh for new location.", text(main, R.id.txtAccuracy));
	}
}
