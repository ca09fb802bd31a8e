/*
 * Feeds rows to an Android home-screen widget's list, one row per forecast DataPoint. onCreate
 * builds the Provider, and onDataSetChanged uses it to fetch a data series into the shared results
 * list. getCount and getViewAt then read that list. Each row gets a background shade from the
 * sun's zenith angle, a two-digit hour and icons for cloud cover and transparency. Its click
 * fill-in carries the row position, so the framework should call onDataSetChanged before it asks
 * for views.
 */
package lewis.sevenTimer2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;

class MyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Created in onCreate; onDataSetChanged depends on it being set first.
     */
    private Provider objDP;
    private Context mContext;
    private int mAppWidgetId;
    /**
     * Starts empty, so getCount returns 0 until a fetch succeeds.
     */
    private ArrayList<DataPoint> results = new ArrayList<DataPoint>();
    /**
     * Hours added to the GMT hour in getViewAt; it starts at 0, so rows show GMT.
     */
    private Integer c_offset=0;

    public MyRemoteViewsFactory(Context context, Intent intent)
    {
        mContext=context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate()
    {
        objDP = new Provider(mContext);
    }

    @Override
    public void onDestroy()
    {
        // Drops the cached rows; a later getCount returns 0 until the data is fetched again.
        results.clear();
    }

    @Override
    public int getCount()
    {
       return results.size();
    }

    @Override
    public long getItemId(int i)
    {
        // Ids are positions, which hasStableIds reports as stable.
        return i;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Null makes the framework show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int i)
    {
        // Throws if the position is outside results, so positions must come from getCount.
        final DataPoint dp = results.get(i);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.datapoint_appwidget);
        double z = dp.sunPos.getZenithAngle();
        if (z >= 0.0)
        {
            // Intensity grows with the angle: z=0 gives 0.1 and z=90 gives 0.6, so the colour
            // ranges from (20,21,15) to (125,129,95).
            double intensity = 0.1 + (z * 0.5 / 90);
            int destR = (int) (209 * intensity);
            int destG = (int) (216 * intensity);
            int destB = (int) (159 * intensity);
            rv.setInt(R.id.llRow, "setBackgroundColor", Color.rgb(destR, destG, destB));
        }
        else
            rv.setInt(R.id.llRow, "setBackgroundColor", Color.rgb(0, 0, 0));
        Calendar cal = Calendar.getInstance();
        cal.setTime(dp.timeStamp);
        // Shift the local hour to GMT, then apply the configured offset
        int amt = dp.timeStamp.getHours();
        if (c_offset != null)
        {
            // The zone offset is in milliseconds and integer division truncates, so +1h gives 1
            // while +5:30 gives 5. For example, local hour 0 with a +2h zone gives -2, and the
            // loop below wraps that to 22.
            amt = amt - (cal.getTimeZone().getOffset(dp.timeStamp.getTime()) / 3600000) + c_offset;
            while (amt < 0)
                amt = amt + 24;
            while (amt >= 24)
                amt = amt - 24;
        }
        // Gives a two-digit hour, so 7 becomes "07".
        String timeFormatted = String.format("%02d", amt).replace(' ', '0');
        rv.setTextViewText(R.id.txtHour, timeFormatted);

        // Values 1 to 9 map to the nine cloud icons from zero to eight eighths. Any other value,
        // including 0, shows the unknown icon.
        switch (dp.cloudCover)
        {
            case 1:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon0_8);
                break;
            }
            case 2:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon1_8);
                break;
            }
            case 3:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon2_8);
                break;
            }
            case 4:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon3_8);
                break;
            }
            case 5:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon4_8);
                break;
            }
            case 6:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon5_8);
                break;
            }
            case 7:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon6_8);
                break;
            }
            case 8:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon7_8);
                break;
            }
            case 9:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.cloud_icon8_8);
                break;
            }
            default:
            {
                rv.setImageViewResource(R.id.ivCloudCover, R.drawable.icon_unknown);
                break;
            }
        }

        // Values 1 to 8 pick the matching transparency icon. Anything else shows the unknown icon.
        switch (dp.transparency)
        {
            case 1:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_1);
                break;
            }
            case 2:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_2);
                break;
            }
            case 3:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_3);
                break;
            }
            case 4:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_4);
                break;
            }
            case 5:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_5);
                break;
            }
            case 6:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_6);
                break;
            }
            case 7:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_7);
                break;
            }
            case 8:
            {
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.transparency_8);
                break;
            }
            default:
                rv.setImageViewResource(R.id.ivTransparency, R.drawable.icon_unknown);
        }

        Bundle extras = new Bundle();
        extras.putInt(SevenTimerAppWidgetProvider.EXTRA_ITEM, i);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The framework merges this position extra into the click template set on the widget's
        // collection view.
        rv.setOnClickFillInIntent(R.id.llRow, fillInIntent);

        return rv;
    }

    @Override
    public int getViewTypeCount()
    {
        // Every row uses the same layout.
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * The widget framework calls this when the data is marked changed, and it may block while
     * fetching.
     */
    @Override
    public void onDataSetChanged()
    {
        //location = -0.2,52.1

        double longitude = -0.2;
        double latitude = 52.1;

        Provider.GetPrefs(this.mContext);
        // Fills the feed URL template with fixed coordinates as strings, separately from the
        // doubles passed below.
        String url = String.format(this.mContext.getString(R.string.mainTimerFeedURL), "-0.2", "52.1");
        try {
            ArrayList<DataPoint> res = objDP.GetDataSeries(url, longitude, latitude, 0);
            // A null result keeps the previous rows instead of emptying the list.
            if (res != null)
                results = res;
        } catch (SocketException e) {
            // On a socket failure only the stack trace is printed, and the old rows stay in place.
            e.printStackTrace();
        }
    }
}
