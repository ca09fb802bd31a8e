/*
 * On each broadcast, Android 8.0 and later start the received intent as a foreground service, then
 * clear-sky alerts are started on every version through Provider.
 */
package lewis.sevenTimer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class ServiceNotifyReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // startForegroundService exists only from API 26, so the call is kept in a helper marked
        // for that level.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            startForegroundService(context, intent);

        Provider.startClearSkyAlerts(context.getApplicationContext());

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundService(Context context, Intent intent){

        context.startForegroundService(intent);

    }
}
