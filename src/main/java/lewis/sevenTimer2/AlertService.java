/*
 * A started Android service that checks hourly on a background timer whether a forecast point
 * meets the user's sky thresholds, and posts a notification if one does. onStartCommand stores
 * device coordinates taken from the start intent. Each timer tick starts a worker thread that
 * reads the user prefs and uses the saved location, or else those device coordinates. The worker
 * fetches the data series from Provider and filters its points. The first point that passes every
 * filter updates and saves the prefs, then shows a notification with a randomly chosen message.
 */
package lewis.sevenTimer2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AlertService extends Service {
    /**
     * 1000 * 60 * 60 is 3,600,000 ms, one hour; with UPDATE_DELAY the first check runs an hour
     * after creation and then once an hour.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 60;
    private static final long UPDATE_DELAY = 1000 * 60 * 60;

    private Timer pollJobsTimer;
    private Provider objDP;
    private NotificationManager notificationMgr;
    
    /**
     * Null means no usable device coordinate; onStartCommand writes these fields and the worker
     * threads read them.
     */
    private Double dblDeviceLat = null;
    private Double dblDeviceLong = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        objDP = new Provider(getApplicationContext());

        notificationMgr = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        
        pollJobsTimer = new Timer();
        // The task runs on the Timer's own thread and only launches a new thread, so the fetch
        // does not hold up later ticks.
        pollJobsTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    CheckForNotifications();
                }        
            }, UPDATE_DELAY, UPDATE_INTERVAL);
    }
    
    @Override
    public void onDestroy() {
        // Cancelling stops future ticks only; a worker thread already running still finishes.
        pollJobsTimer.cancel();
        super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent leaves the stored coordinates as they were.
    	if (intent != null){
    		// getFloatExtra returns 0 when the extra is missing, and the checks below turn 0 into
    		// null, so a coordinate of exactly 0 also counts as absent.
    		dblDeviceLat = (double) intent.getFloatExtra("lat",0);
    		dblDeviceLong = (double) intent.getFloatExtra("long",0);
    		
    		if (dblDeviceLat == 0){
    			dblDeviceLat = null;
    		}
    		
    		if (dblDeviceLong == 0){
    			dblDeviceLong = null;
    		}
    		
    	}
    	
    	// START_STICKY asks the system to recreate the service after it is killed; the fields then
    	// start as null until a start intent supplies coordinates.
    	return START_STICKY;
    }
    
    
    private void CheckForNotifications() {

        Thread ft = new Thread(new Runnable() {	
			public void run() {
				
				Double dblLat = null;
				Double dblLong = null;
				Integer intOffset = null;
				
				
				// get the user prefs
                UserPrefs up = Provider.GetPrefs(getApplicationContext());
                // A saved location takes precedence and brings its offset; device coordinates are
                // used with a null offset.
                if (up.currentLocation != null){
                	dblLat = (double) up.currentLocation.dblLat;
                	dblLong = (double) up.currentLocation.dblLong;
                	intOffset = up.currentLocation.offset;
                }
                else{
                	if ((dblDeviceLat != null) && (dblDeviceLong != null)){
                		dblLat = dblDeviceLat;
                		dblLong = dblDeviceLong;
                		intOffset = null;
                	}	
                	else{
                		// there is no current location from the prefs or the device
                		return;
                	}
                }
                
                if ((dblLat == null) || (dblLong == null)){
            		return;
                }
                
                String strURL = String.format(getApplicationContext().getString(R.string.mainTimerFeedURL), String.valueOf(dblLong), String.valueOf(dblLat));
                
                Date dteNow = new Date();
                
                // Example: with AlertMinHoursSinceLastAlert at 12 the limit is 43,200,000 ms, so
                // an alert 11 hours ago stops this check.
                long lngLastAlertAgeMS = (new Date()).getTime() - up.LastAlert.getTime();
                
				if (lngLastAlertAgeMS <= up.AlertMinHoursSinceLastAlert * 1000 * 60 * 60){
					return;
				}
                
                // getHours gives the local hour 0 to 23 and both bounds are inclusive: with min 20
                // and max 23, hours 20 to 23 pass.
                if (dteNow.getHours() < up.AlertMinHour){
                	return;
                }
                
                if (dteNow.getHours() > up.AlertMaxHour){
                	return;
                }
                
                ArrayList<DataPoint> alData = objDP.GetDataSeries(strURL, dblLong, dblLat, intOffset);
                
            	for (DataPoint dp : alData) {
            		// check to see if this data point has already been tested and alerted by checking it's date
            		if (dp.timeStamp.getTime() <= up.LastTimeStampSeen){
            			continue;
            		}
            		
            		// Each threshold is an upper bound; a value equal to it passes.
            		if (dp.cloudCover > up.AlertMaxCloudCover){
            			continue;
            		}
            		
            		if (dp.transparency > up.AlertMaxTransparency){
            			continue;
            		}
            		
            		if (dp.seeing > up.AlertMaxSeeing){
            			continue;
            		}
            		
                    // The point must lie between now and AlertMaxHoursInAdvance ahead; with 24
                    // hours, only points within 86,400,000 ms of now pass.
                    if ((dp.timeStamp.getTime() < dteNow.getTime()) || (dp.timeStamp.getTime() - dteNow.getTime()) > (up.AlertMaxHoursInAdvance * 1000 * 60 * 60)){
                    	continue;
                    }
                    
                    // A negative zenith angle counts as dark; this filter applies only when
                    // AlertOnlyWhenDark is set.
                    if ((up.AlertOnlyWhenDark) && !(dp.sunPos.getZenithAngle() < 0)){
                    	continue;
                    }

            		// if we got here then we are ready to send an alert
            		up.LastAlert = new Date();
                    up.LastTimeStampSeen = dp.timeStamp.getTime();
                    
            		// save the user prefs
                    Provider.SavePrefs(getApplicationContext(), up);
                    
                    // notify the user
                    DisplayNotificationMessage(dp);
                    
            		
            		// Stopping after the first match gives at most one notification per check.
            		break;
            	}
				
			}
		});
        ft.start();
       
    }
    
    
    private void DisplayNotificationMessage(DataPoint dataPoint) {
  	  
  	  	String strMessage = GetRandomMessage();
  	  	
      	String strFullMessage = strMessage.concat(" [at ").concat(dataPoint.timeStamp.toString()).concat("]" );
  	  
      	Notification notification = new Notification(R.drawable.notify, strFullMessage, System.currentTimeMillis());
                  
      	Intent notifyIntent = new Intent(this, Main2.class);
      	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      	notification.setLatestEventInfo(this, getString(R.string.app_name), strFullMessage, contentIntent);
      	notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                  
        // The fixed id makes each new alert replace the previous notification.
        notificationMgr.notify(R.id.app_notification_id, notification);

    }
    
    

  private String GetRandomMessage() {
    String strResult = "Clear sky alert!";
    // Math.random is in [0, 1), so the cast gives 0 to 9 and every case is reachable; "Clear sky
    // alert!" fills cases 0 and 9, so it appears about 20% of the time.
    int messageNum = (int) (Math.random() * 10);
    switch (messageNum) {
    case 0:
    	strResult = "Clear sky alert!";
        break;
    case 1:
    	strResult = "Whip your scope out!";
        break;
    case 2:
    	strResult = "Overservatortunity!";
        break;
    case 3:
    	strResult = "Clear sky scoped out!";
        break;
    case 4:
    	strResult = "...and the clouds parted!";
        break;
    case 5:
    	strResult = "I'm seeing stars!";
        break;
    case 6:
    	strResult = "You might be foregoing some sleep!";
        break;
    case 7:
    	strResult = "Unpack your eyepieces!";
        break;
    case 8:
    	strResult = "Cosmic Contingency!";
        break;
    case 9:
    	strResult = "Clear sky alert!";
        break;
    }
    
    return strResult;
  }
      
 
}
