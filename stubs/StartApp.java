/*
 * The start command (see README): launches the app's launcher activity from the manifest in
 * Robolectric, with the device at the place given by -Dlat and -Dlong and the forecast service
 * stand-in answering, then prints what the screen shows and saves a screenshot PNG (-Dshot).
 */
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import lewis.sevenTimer2.R;
import lewis.sevenTimer2.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		ForecastServiceStub.start();
		TestSupport.deviceAt(Double.parseDouble(System.getProperty("lat", "51.5")),
				Double.parseDouble(System.getProperty("long", "-0.13")));
		Activity activity = TestSupport.startMain2();
		LinearLayout columns = activity.findViewById(R.id.llMain);

		System.out.println("Location: " + text(activity, R.id.txtLocation) + " " + text(activity, R.id.txtAccuracy));
		System.out.println("Header:   " + text(activity, R.id.txtTempLabel));
		for (int i = 0; i < columns.getChildCount(); i++) {
			View column = columns.getChildAt(i);
			System.out.println(String.format("%-4s %-4s %-13s %-9s %-15s wind %-8s %s %s  moon %s %s",
					text(column, R.id.txtDate), text(column, R.id.txtHour), tag(column, R.id.ivCloudCover),
					tag(column, R.id.ivSeeing), tag(column, R.id.ivTransparency), tag(column, R.id.ivWind),
					tag(column, R.id.ivHumidity), text(column, R.id.txtTemperature),
					text(column, R.id.txtMoonIllum), text(column, R.id.txtMoonAngle)));
		}

		View root = activity.getWindow().getDecorView();
		TestSupport.waitFor("the layout", () -> root.getWidth() > 0);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		String file = System.getProperty("shot", "target/screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	private static String text(Object parent, int id) {
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	private static String tag(View column, int id) {
		Object tag = column.findViewById(id).getTag();
		return tag instanceof Integer ? column.getResources().getResourceEntryName((Integer) tag) : String.valueOf(tag);
	}
}
