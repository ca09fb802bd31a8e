package lewis.sevenTimer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ForecastServiceStub;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public final TestSupport.Service service = new TestSupport.Service();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theWidgetListsOneRowPerForecastPoint() throws Exception {
		PackageManager pm = app.getPackageManager();
		ComponentName provider = new ComponentName(app, SevenTimerAppWidgetProvider.class);
		assertEquals(R.xml.appwidget_info, pm.getReceiverInfo(provider, PackageManager.GET_META_DATA)
				.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		assertEquals(Manifest.permission.BIND_REMOTEVIEWS,
				pm.getServiceInfo(new ComponentName(app, MyWidgetService.class), 0).permission);

		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SevenTimerAppWidgetProvider.class, R.layout.appwidget);
		View shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		assertTrue(shown.findViewById(R.id.lvDataPoints) instanceof ListView);

		// Calendar.set keeps the current milliseconds, but setInit rounds down to the whole hour,
		// so the feed reports init 2026121700.
		Calendar init = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		init.set(2026, Calendar.DECEMBER, 17, 0, 0, 0);
		service.stub.setInit(init.getTimeInMillis());
		// The point at +3 h has cloud 1 and transparency 3. The point at +12 h has cloud 0, which
		// the test expects to show as the unknown icon.
		service.stub.setData(ForecastServiceStub.data(3, 1, 2, 3, 5, "N", 2, 4) + ForecastServiceStub.data(12, 0, 2, 8, 5, "N", 2, 6));
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(MyWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		// onCreate then onDataSetChanged is the order a widget host calls them in. The count is
		// checked with no waiting, so the rows must already be loaded when onDataSetChanged
		// returns.
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());

		// apply inflates the row's RemoteViews into real views under a throwaway parent, so their
		// text, drawables and background can be read.
		View night = rows.getViewAt(0).apply(app, new FrameLayout(app));
		assertEquals("03", ((TextView) night.findViewById(R.id.txtHour)).getText().toString());
		assertEquals(R.drawable.cloud_icon0_8, shadowOf(((ImageView) night.findViewById(R.id.ivCloudCover)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.transparency_3, shadowOf(((ImageView) night.findViewById(R.id.ivTransparency)).getDrawable()).getCreatedFromResId());
		// 0xFF000000 is opaque black. The 03 row is expected to have this background, and the 12
		// row a different one.
		assertEquals(0xFF000000, ((ColorDrawable) night.getBackground()).getColor());

		View day = rows.getViewAt(1).apply(app, new FrameLayout(app));
		assertEquals("12", ((TextView) day.findViewById(R.id.txtHour)).getText().toString());
		assertEquals(R.drawable.icon_unknown, shadowOf(((ImageView) day.findViewById(R.id.ivCloudCover)).getDrawable()).getCreatedFromResId());
		assertNotEquals(0xFF000000, ((ColorDrawable) day.getBackground()).getColor());
	}
}
