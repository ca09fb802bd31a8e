/*
 * Builds the home-screen widget for each widget ID on update. From Honeycomb on, the lvDataPoints
 * list is bound to MyWidgetService through an intent carrying the widget ID, and the list data is
 * marked changed. Older versions instead format the feed URL for fixed coordinates and request the
 * data series directly.
 */
package lewis.sevenTimer2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.net.SocketException;

@SuppressWarnings("deprecation")
public class SevenTimerAppWidgetProvider extends AppWidgetProvider {
	public static final String EXTRA_ITEM = "Lewis.severTimer2.EXTRA_ITEM";
	private Provider objDP;
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		 final int N = appWidgetIds.length;
		 
		 // Created once per provider instance and reused by later updates.
		 if (objDP == null)
			 objDP =  new Provider(context);


	        // Perform this loop procedure for each App Widget that belongs to this provider
	        for (int i=0; i<N; i++) {
	            int appWidgetId = appWidgetIds[i];
	            	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
	            
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	
	            Intent svcIntent = new Intent(context, MyWidgetService.class);
	            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	            // Intent equality ignores extras, so storing the intent's own URI as its data
	            // keeps each widget ID's service intent distinct.
	            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
				views.setRemoteAdapter(appWidgetIds[i], R.id.lvDataPoints,
						svcIntent);
				
			} else {
				Provider.GetPrefs(context);
				String feedURL = String.format(
						context.getString(R.string.mainTimerFeedURL),
						String.valueOf(-0.2),
						String.valueOf(52.1));
				// A SocketException is printed and the loop goes on to update the widget anyway.
				try {

					Provider.GetDataSeries(feedURL, -0.2,
							52.1, 0);

				} catch (SocketException e) {
					e.printStackTrace();
				}
				
				
				
			}
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
	    	// Makes the list's factory reload its data, so each update shows fresh data points.
	    	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.lvDataPoints);

	        }

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	

}
