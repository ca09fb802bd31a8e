/*
 * Logs each received broadcast and runs Provider.CheckForNotifications on a new thread, outside
 * the receiver's own onReceive call.
 */
package lewis.sevenTimer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
		Log.d("AstroPanel", "Alarm Received");

		new Thread(new Runnable() {
			public void run()
			{
				Provider.CheckForNotifications(context);
			}
		}).start();
    }
}
