/*
 * Tests the background clear-sky alert path. Main2 schedules a repeating alarm when paused and
 * cancels it when resumed; the alarm receiver fetches a forecast from the stubbed service and
 * posts at most one notification; and a boot broadcast re-arms the alarm. setUp fixes the
 * forecast's init time to the current whole hour and saves a Paris location with offset 1.
 * firstHour uses SunPosition to pick dark or light forecast hours, so the forecast figures decide
 * the outcome rather than the clock. Each alarm is fired by a direct broadcast followed by idling
 * the main looper.
 */
package lewis.sevenTimer2;

import static lewis.sevenTimer2.TestSupport.savePlace;
import static lewis.sevenTimer2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MoonCalc.SunPosition;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ForecastServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ClearSkyAlertsTest {
	private static final long HOUR = 3600000L;
	@Rule
	public final TestSupport.Service service = new TestSupport.Service();
	private Application app;
	private long init;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Rounds down to the whole hour, e.g. 10:47:12 becomes 10:00:00, so forecast points fall
		// at init plus whole hours.
		init = System.currentTimeMillis() / HOUR * HOUR;
		service.stub.setInit(init);
		savePlace("Paris", 48.85f, 2.35f, 1);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.app_notification_id);
	}

	/** The first forecast hour after the init time at which the sun is up (up = true) or down in Paris. */
	private int firstHour(boolean up, int after) {
		// Starts three hours past the given hour and steps by three, so the result is a multiple
		// of 3 strictly after it; only alternation of day and night ends the loop.
		for (int hours = after + 3; ; hours += 3) {
			Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			at.setTimeInMillis(init + hours * HOUR);
			// This parses as (height >= 0) == up, so a height of exactly 0 counts as up.
			if (new SunPosition(at, 48.85, 2.35, 1).getZenithAngle() >= 0 == up) {
				return hours;
			}
		}
	}

	private void fireAlarm() {
		// The explicit component and action make this the same broadcast the scheduled alarm
		// carries; idling the main looper delivers it.
		app.sendBroadcast(new Intent(Provider.ACTION_NAME).setClass(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingMain2StartsTheAlarmAndShowingItStopsIt() {
		ActivityController<Main2> main = Robolectric.buildActivity(Main2.class).setup();
		android.widget.LinearLayout columns = main.get().findViewById(R.id.llMain);
		// Waits for the forecast columns so that the pause happens after the screen has loaded.
		waitFor("the forecast", () -> columns.getChildCount() > 0);
		main.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm repeats every two hours and first fires about two hours after the pause,
		// within a minute.
		assertEquals(2 * HOUR, alarm.getIntervalMs());
		assertEquals(System.currentTimeMillis() + 2 * HOUR, alarm.getTriggerAtMs(), 60000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Provider.ACTION_NAME, fired.getAction());
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("417"));
		// Pausing also leaves the current location saved under the name Last location.
		assertEquals("Last location", Provider.GetPrefs(app).currentLocation.name);

		main.resume();
		// Resuming cancels the alarm, and pausing again schedules it anew.
		assertNull(alarms().peekNextScheduledAlarm());
		main.pause();
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void theAlarmPostsAClearSkyAlertForTheFirstClearDarkPoint() {
		int cloudyNight = firstHour(false, 0);
		int day = firstHour(true, cloudyNight);
		int night = firstHour(false, day);
		// Three points in time order: a dark hour given 8 where the others have 1 and 2, a
		// daylight hour, then a dark hour; only the third should trigger the alert.
		service.stub.setData(ForecastServiceStub.data(cloudyNight, 8, 3, 3, 5, "N", 2, 10)
				+ ForecastServiceStub.data(day, 1, 2, 2, 5, "N", 2, 10)
				+ ForecastServiceStub.data(night, 2, 2, 3, 5, "N", 2, 10));
		fireAlarm();
		waitFor("the alert", () -> posted() != null);

		Notification alert = posted();
		assertEquals("Clear sky alert", alert.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("417", alert.getChannelId());
		assertEquals(R.drawable.notify, alert.getSmallIcon().getResId());
		assertTrue(alert.extras.getString(Notification.EXTRA_TEXT).endsWith(
				"[" + new java.text.SimpleDateFormat("EEE 'at' ha z").format(new Date(init + night * HOUR + 1)) + "]"));
		UserPrefs prefs = Provider.GetPrefs(app);
		// The stored last-seen timestamp is that point plus 1 ms, and LastAlert is set to now.
		assertEquals(init + night * HOUR + 1, prefs.LastTimeStampSeen);
		assertEquals(System.currentTimeMillis(), prefs.LastAlert.getTime(), 60000);
	}

	@Test
	public void nothingIsPostedOutsideTheRules() throws Exception {
		int night = firstHour(false, 0);
		// First case: dark-hour data of 9, 8, 8, which must not alert; the error count is set to 3
		// so its return to 0 shows the fetch succeeded.
		service.stub.setData(ForecastServiceStub.data(night, 9, 8, 8, 5, "N", 2, 10));
		Provider.SaveBackgroundErrorCount(app, 3);
		fireAlarm();
		waitFor("the fetch", () -> Provider.GetBackgroundErrorCount(app) == 0);

		service.stub.setData(ForecastServiceStub.data(night, 1, 1, 1, 5, "N", 2, 10));
		UserPrefs prefs = Provider.GetPrefs(app);
		// Second case: data that would alert, but the last alert was one hour ago and three hours
		// are required.
		prefs.LastAlert = new Date(System.currentTimeMillis() - HOUR);
		prefs.AlertMinHoursSinceLastAlert = 3;
		Provider.SavePrefs(app, prefs);
		fireAlarm();
		prefs.LastAlert = new Date(0);
		// Third case: a one-hour window half a day from now; at 14 it is 2, and at 15 it is 3.
		int outside = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
		prefs.AlertMinHour = outside;
		prefs.AlertMaxHour = outside;
		Provider.SavePrefs(app, prefs);
		fireAlarm();
		// Nothing is posted here, so there is no event to wait for; a fixed pause lets the fetches
		// finish before the check.
		Thread.sleep(1500);
		assertNull(posted());
	}

	@Test
	public void afterSevenFailedFetchesItAsksToStartTheApp() {
		service.stub.stop();
		// With the service stopped, each alarm adds one failure; the loop waits for the count to
		// reach 1, then 2, up to 6, with nothing posted.
		for (int failures = 1; failures <= 6; failures++) {
			fireAlarm();
			final int expected = failures;
			waitFor(failures + " failures", () -> Provider.GetBackgroundErrorCount(app) == expected);
		}
		assertNull(posted());
		// The seventh failure posts the restart message and resets the count to 0.
		fireAlarm();
		waitFor("the notification", () -> posted() != null);
		assertEquals(app.getString(R.string.notify_restart_app), posted().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, Provider.GetBackgroundErrorCount(app));
	}

	@Test
	public void bootRestartsTheAlarm() {
		// The boot broadcast is limited to this package; the alarm it schedules carries the same
		// action as the one Main2 sets.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Provider.ACTION_NAME,
				shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
	}
}
