/*
 * Shows a multi-day sky forecast for one location and hosts side panels and screens for it.
 * Refresh runs run() on a worker thread, which either takes the stored current location or asks
 * the location service for a fix. Either way the handler Handler then runs on the main thread,
 * shows the coordinates and starts a second worker that downloads the data series. dataLoaded
 * turns that series into one view per point in llMain. dblLat, dblLong, offset and intAlt are
 * shared by these steps and by the buttons that open other screens or load the web views, and
 * onPause stores the location so the next run() reads it back.
 */
package lewis.sevenTimer2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Picture;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so Refresh can run the location lookup in run() on a new thread, with this
 * activity as the task.
 */
public class Main2 extends Activity implements Runnable {
	
	/**
	 * Current coordinates as floats, set from a stored location, a device fix or a picked place,
	 * and read by the URLs and extras built below.
	 */
	private float dblLat;
	private float dblLong;
	/**
	 * Time zone offset in hours for the location, or null when none is stored; GetOffset then
	 * falls back to the device zone and the child screens get no offset extra.
	 */
	private Integer offset;
	private String strLocName;
	/**
	 * Altitude in metres, set only from a device fix and left as it was when a stored or picked
	 * location is used.
	 */
	private int intAlt;
	/**
	 * Set after a place is picked so the next handler pass shows an accuracy instead of "[Saved
	 * Location]"; the handler clears it again.
	 */
	private boolean blnNewManualLoc = false;
	private Location locLast;
	/**
	 * Ten-second watchdog for a device fix; a cancelled Timer cannot be scheduled again, so each
	 * new wait creates a new one.
	 */
	private Timer timeoutTimer;
	private ProgressDialog pd;
	ProgressDialog pdDownloading;
	LocationManager locManager;
	private UserPrefLocation savedLoc;
	
	/**
	 * Whether each web view has loaded for the current coordinates; Refresh and a new fix clear
	 * both so the next tap reloads the page.
	 */
	private boolean blnASigLoaded;
	private boolean blnISSLoaded;
	
	/**
	 * Request codes that onActivityResult uses to tell the settings result from the
	 * picked-location result.
	 */
	private static final int SETTINGS = 2;
	private static final int PICK_LOCATION = 1;

	/**
	 * Forecast points from the last download, written by the download thread and read by
	 * dataLoaded; null after a failed download.
	 */
	private ArrayList<DataPoint> c_alDataPoints;
	/**
	 * Layout for each forecast column; dataLoaded also uses it to pick which header label row to
	 * show.
	 */
	private int c_intDatapointResource = R.layout.datapoint_compact;
	/**
	 * Lets the key hint toast appear once per activity instance, after the first successful
	 * render.
	 */
	private boolean blnKeyToast = true;
	
	private boolean isVisible;

    private TextView txtLocation, txtAccuracy, txtTempLabel;
    private HorizontalScrollView hsvForecast;
    private LinearLayout llMain, llHeaderLabelsOverview, llHeaderLabelsCompact, llCredits;
    private WebView wvASig, wvISS;
    private RelativeLayout llMenu;
    private ImageButton btnSettings, btnLunarCal;
	
    private View.OnClickListener ASigClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		
    		if(blnASigLoaded == false)
    		{
	    		pd = ProgressDialog.show(Main2.this, "Please Wait", "Getting data...");
	    		String strASigURL = String.format(getString(R.string.ASigURL), String.valueOf(dblLong), String.valueOf(dblLat), GetOffset());
	    		wvASig.loadUrl(strASigURL);
    		}
    		
    		wvISS.setVisibility(View.GONE);
            hsvForecast.setVisibility(View.GONE);
            wvASig.setVisibility(View.VISIBLE);
            llMenu.setVisibility(View.GONE);
            llHeaderLabelsCompact.setVisibility(View.GONE);
        	llHeaderLabelsOverview.setVisibility(View.GONE);
        	llCredits.setVisibility(View.GONE);
	    }
    };
    
    private View.OnClickListener ISSClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		
    		// The pass page loads only once per set of coordinates; ImageLoaded, called from
    		// onPageFinished, dismisses the dialog shown here.
    		if(blnISSLoaded == false)
    		{
	    		pd = ProgressDialog.show(Main2.this, "Please Wait", "Getting data...");
	    		
	    		// Fills the URL with longitude, latitude, altitude and the zone name from
	    		// GetUTCTimezoneName, in that order.
	    		String strISSURL = String.format(getString(R.string.ISSPassURL), String.valueOf(dblLong), String.valueOf(dblLat), String.valueOf(intAlt), GetUTCTimezoneName());
	    		wvISS.loadUrl(strISSURL);
    		}
    		
    		// Shows the pass page and hides every other panel, including the menu.
    		wvISS.setVisibility(View.VISIBLE);
            hsvForecast.setVisibility(View.GONE);
            llHeaderLabelsCompact.setVisibility(View.GONE);
        	llHeaderLabelsOverview.setVisibility(View.GONE);
            wvASig.setVisibility(View.GONE);
            llMenu.setVisibility(View.GONE);
            llCredits.setVisibility(View.GONE);
	    }
    };
    
    /**
     * Shows only the credits panel and hides the forecast, both web views and the menu.
     */
    private View.OnClickListener creditsClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {

    		wvISS.setVisibility(View.GONE);
            hsvForecast.setVisibility(View.GONE);
            llHeaderLabelsCompact.setVisibility(View.GONE);
        	llHeaderLabelsOverview.setVisibility(View.GONE);
            wvASig.setVisibility(View.GONE);
            llMenu.setVisibility(View.GONE);
            llCredits.setVisibility(View.VISIBLE);
	    }
    };
    
    /**
     * Closes the menu and opens the lunar calendar with the coordinates as float extras; offset is
     * added only when set, so the receiver must cope with its absence.
     */
    private View.OnClickListener lunarCalClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            llMenu.setVisibility(View.GONE);
    		
    		Intent i = new Intent(Main2.this, LunarCalendar.class);
    		i.putExtra("lat", dblLat);
    		i.putExtra("long", dblLong);
    		if(offset != null) i.putExtra("offset", offset.intValue());
    		
    		startActivity(i);
    	}
    };
    
    /**
     * Passes the same extras as the lunar calendar button; onCreate wires btnASig to this
     * listener.
     */
    private View.OnClickListener darknessClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            llMenu.setVisibility(View.GONE);
    		
    		Intent i = new Intent(Main2.this, DarknessChart.class);
    		i.putExtra("lat", dblLat);
    		i.putExtra("long", dblLong);
    		if(offset != null) i.putExtra("offset", offset.intValue());
    		
    		startActivity(i);
    	}
    };
    
    /**
     * Opens settings with the coordinates; onActivityResult reruns Refresh when the result carries
     * refresh=true.
     */
    private View.OnClickListener settingsClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		Intent i = new Intent(Main2.this, MySettingsActivity.class);
    		i.putExtra("lat", dblLat);
    		i.putExtra("long", dblLong);
    		startActivityForResult(i, SETTINGS);
		}
	};
	
    private View.OnClickListener refreshClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		Refresh();
		}
	};
    
    /**
     * Switching layouts redraws the points already downloaded through dataLoaded, with no new
     * download; tapping the layout already shown only brings back its header row.
     */
    private View.OnClickListener overviewClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            wvISS.setVisibility(View.GONE);
    		hsvForecast.setVisibility(View.VISIBLE);
    		wvASig.setVisibility(View.GONE);
    		llMenu.setVisibility(View.GONE);
    		llCredits.setVisibility(View.GONE);
    		
    		if(c_intDatapointResource != R.layout.datapoint_overview)
    		{
	    		c_intDatapointResource = R.layout.datapoint_overview;
	    		dataLoaded.sendEmptyMessage(0); 
    		}
    		else llHeaderLabelsOverview.setVisibility(View.VISIBLE);
    	}
    };
    
    /**
     * Same flow as overviewClick, for the compact layout.
     */
    private View.OnClickListener compactClick = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            wvISS.setVisibility(View.GONE);
    		hsvForecast.setVisibility(View.VISIBLE);
    		wvASig.setVisibility(View.GONE);
    		llMenu.setVisibility(View.GONE);
    		llCredits.setVisibility(View.GONE);
    		
    		if(c_intDatapointResource != R.layout.datapoint_compact) 
    		{
    			c_intDatapointResource = R.layout.datapoint_compact;
	    		dataLoaded.sendEmptyMessage(0); 
    		}
    		else llHeaderLabelsCompact.setVisibility(View.VISIBLE);
    	}
    };
	
    /**
     * The web view calls this as its content is drawn, possibly several times; each call marks the
     * page loaded and dismisses pd, and any failure is swallowed.
     */
    private WebView.PictureListener pListenASig = new WebView.PictureListener() {
		
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			try
			{
				blnASigLoaded = true;
				ImageLoaded();
			}
			catch(Exception e) {}
		}
	};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);

        isVisible = true;
        
        txtLocation = (TextView)findViewById(R.id.txtLocation);
        txtAccuracy = (TextView)findViewById(R.id.txtAccuracy);
        llMenu = (RelativeLayout)findViewById(R.id.llMenu);
        llMain = (LinearLayout)findViewById(R.id.llMain);
        ImageButton btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
        ImageButton btnOverview = (ImageButton)findViewById(R.id.btnOverview);
        ImageButton btnCompact = (ImageButton)findViewById(R.id.btnCompact);
        llHeaderLabelsOverview = (LinearLayout)findViewById(R.id.llHeaderLabelsOverview);
        llHeaderLabelsCompact = (LinearLayout)findViewById(R.id.llHeaderLabelsCompact);
        llCredits = (LinearLayout)findViewById(R.id.llCredits);
        
        hsvForecast = (HorizontalScrollView)findViewById(R.id.hsvForecast);
        
        wvASig = (WebView)findViewById(R.id.wvASig);
        wvISS = (WebView)findViewById(R.id.wvISS);
        
        ImageButton btnASig = (ImageButton)findViewById(R.id.btnASig);
        ImageButton btnISS = (ImageButton)findViewById(R.id.btnISS);
        
        ImageButton btnCredits = (ImageButton)findViewById(R.id.btnCredits);
        
        Button btnMore = (Button)findViewById(R.id.btnMore);
        btnSettings = (ImageButton)findViewById(R.id.btnSettings);
        btnLunarCal = (ImageButton)findViewById(R.id.btnLunarCal);
        
        txtTempLabel = (TextView)findViewById(R.id.txtTempLabel);
        
    	// The web views scale against a 600-pixel-wide screen: at 1080 pixels the pass page starts
    	// at 132 × 1.8 = 237 percent and the other page at 155 × 1.8 = 279.
    	int dis = getResources().getDisplayMetrics().widthPixels;
    	
        wvISS.getSettings().setBuiltInZoomControls(true);
        wvASig.getSettings().setBuiltInZoomControls(true);
        
        wvISS.setInitialScale((int)((132f) * ((float)(dis)/600f)));
        wvASig.setInitialScale((int)((155f) * ((float)(dis)/600f)));
        
        wvASig.setBackgroundColor(this.getResources().getColor(android.R.color.black));
        
        wvASig.setPictureListener(pListenASig);
        // Once the pass page finishes loading, marks it loaded, closes the progress dialog and
        // scrolls it 90 pixels down.
        wvISS.setWebViewClient(new WebViewClient() { 
            @Override
            public void onPageFinished(WebView view, String url) { 
            	blnISSLoaded = true;
            	ImageLoaded();
            	wvISS.scrollTo(0, 90);
            }
        });
        
        btnOverview.setOnClickListener(overviewClick);
        btnCompact.setOnClickListener(compactClick);
        btnMore.setOnClickListener(menuClick);
        btnASig.setOnClickListener(darknessClick);
        btnISS.setOnClickListener(ISSClick);
        btnCredits.setOnClickListener(creditsClick);
        btnSettings.setOnClickListener(settingsClick);
        btnLunarCal.setOnClickListener(lunarCalClick);
        btnRefresh.setOnClickListener(refreshClick);
        
        // The location manager and timer must exist before Refresh, since the lookup it starts
        // uses both.
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        timeoutTimer = new Timer();
        Refresh();
    }

    /**
     * Clear-sky alerts are stopped while this screen is in front and started again in onPause.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		isVisible = true;
		
		Provider.stopClearSkyAlerts(this);
	}

	/**
	 * Stores the shown coordinates and offset as the current location named "Last location", so
	 * the next run() uses them instead of asking for a device fix.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		isVisible = false;
		
		//set last location
		UserPrefs up = Provider.GetPrefs(this);
		up.currentLocation = new UserPrefLocation();
		up.currentLocation.dblLat = dblLat;
		up.currentLocation.dblLong = dblLong;
		up.currentLocation.offset = offset;
		up.currentLocation.name = "Last location";
		Provider.SavePrefs(getApplicationContext(), up);
		
		Provider.startClearSkyAlerts(getApplicationContext());
	}

	/**
	 * pd stays null until a web view load shows a dialog, and it may already be dismissed; the
	 * catch covers both cases.
	 */
	private void ImageLoaded()
    {
    	try
    	{
    		pd.dismiss();
    	}catch(Exception e){}
    }
    
    /**
     * Clears both web view flags so they reload for the new location, shows "Finding..." and runs
     * run() on a new thread.
     */
    private void Refresh()
    {
		//start location listener
		blnASigLoaded = false;
    	blnISSLoaded = false;
		LocationLoading();
		Thread t = new Thread(this);
		t.start();
    }
  
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		//continue regardless of which permissions were granted or denied;
		//the permission is checked again before the location is requested
		permissionGrantedSoContinue();
	}

    
    
    /**
     * Runs on the worker thread started by Refresh. A stored location is used only when both
     * coordinates are non-zero, so a point with latitude or longitude exactly 0 goes to the device
     * lookup. handler is created with the activity on the main thread, so its messages run where
     * views may be touched.
     */
    @Override
	public void run() {
    	//first check for saved current location
    	
    	UserPrefs up = Provider.GetPrefs(this);
    	if(up != null  && up.currentLocation != null 
    			&& up.currentLocation.dblLat != 0f && up.currentLocation.dblLong != 0f)
    	{
    		dblLat = up.currentLocation.dblLat;
    		dblLong = up.currentLocation.dblLong;
    		strLocName = up.currentLocation.name;
    		offset = up.currentLocation.offset;
    		
    		// The message value is 1 here and 0 elsewhere; handler ignores it.
    		handler.sendEmptyMessage(1);
    	}
    	else //no current location set, go get device location
    	{
    		// A null offset makes GetOffset use the device time zone for the device position.
    		strLocName = "Device";
    		offset = null;

			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				//ask for the location permissions at runtime; the result arrives in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
						Provider.PERMISSION_LOCATIONS); // the request code is not checked in the callback
			}
			else
			{
				//continue with location method
				permissionGrantedSoContinue();
			}
		}

	}

	/**
	 * With tryGPS set, the GPS provider is used directly and the criteria go unused. Otherwise the
	 * best enabled provider for the chosen accuracy at low power is taken, and a null from
	 * getBestProvider raises the no-location alert.
	 */
	private void permissionGrantedSoContinue()
	{
		//determine which location provider to use
		UserPrefs up = Provider.GetPrefs(this);
		Criteria c = new Criteria();
		if(up.tryGPS)
			c.setAccuracy(Criteria.ACCURACY_FINE);
		else
			c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);

		String strProvider = (up.tryGPS) ? LocationManager.GPS_PROVIDER
				: locManager.getBestProvider(c, true);

		if(strProvider != null) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				//permission was not granted, let the user choose another way
				alertNoLocation.sendEmptyMessage(0);
			}
			else {
				//request fresh updates if there is no last known location or it is older than 10 hours
				locLast = locManager.getLastKnownLocation(strProvider);
				// 3600000 × 10 = 36,000,000 ms, ten hours, which fits in an int; a fix 11 hours
				// old counts as stale and fresh updates are requested.
				if (locLast == null || locLast.getTime() < new Date().getTime() - 3600000 * 10) {
					// This runs on the main thread after the permission dialog and on a worker
					// thread that ends here otherwise, so callbacks go to the main looper.
					try {
						// Clears any earlier registration of lListen before the new request.
						locManager.removeUpdates(lListen);
					} catch (Exception e) {
					}
					locManager.requestLocationUpdates(strProvider, 0, 0, lListen, Looper.getMainLooper());
					timeoutTimer = new Timer();
					// If this timer runs out after 10,000 ms, MyTimerTask shows the no-location
					// alert.
					timeoutTimer.schedule(new MyTimerTask(), 1000 * 10);
				}
				// A last known fix, fresh or stale, is passed to handler at once.
				if (locLast != null) {
					dblLat = (float) locLast.getLatitude();
					dblLong = (float) locLast.getLongitude();
					intAlt = (int) locLast.getAltitude();

					handler.sendEmptyMessage(0);
				}
			}
		}
		else alertNoLocation.sendEmptyMessage(0);
	}




    
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A picked place is added to the saved list with no check for an existing entry, so
        // picking the same place twice stores it twice. It then becomes the current location in
        // prefs, so later runs use it, and the forecast reloads only when the result has
        // refresh=true.
        if(requestCode == PICK_LOCATION)
    	{
    		if(resultCode == RESULT_OK)
    		{
    			dblLat = data.getFloatExtra("lat", 0f);
    			dblLong = data.getFloatExtra("long", 0f);
    			strLocName = data.getStringExtra("name");
    			
    			boolean blnRefresh = data.getBooleanExtra("refresh", false);
    			
    			//save selected location
    			
    			ArrayList<UserPrefLocation> pls = Provider.GetLocations(Main2.this);
    			UserPrefLocation loc = new UserPrefLocation();
    			loc.dblLat = dblLat;
    			loc.dblLong = dblLong;
    			loc.name = strLocName;
    			pls.add(loc);
    			Provider.SaveLocations(pls, Main2.this);
    			
    			UserPrefs up = Provider.GetPrefs(Main2.this);
    			up.currentLocation = loc;
    			Provider.SavePrefs(Main2.this, up);
    			
    			blnNewManualLoc = true;
    			LocationLoading();
    			if(blnRefresh) handler.sendEmptyMessage(0);
    		}
    		else if (resultCode == RESULT_CANCELED)
    		{
    			// Cancelling the picker leaves the label at "n/a".
    			LocationNotLoaded();
    		}
    	}
    	else if(requestCode == SETTINGS)
    	{
    		// Settings reruns the whole lookup only when it reports refresh=true.
    		boolean blnRefresh = data.getBooleanExtra("refresh", false);
    		if(blnRefresh) Refresh();
    	}
    }
    
    /**
     * Callbacks arrive on the main looper passed to requestLocationUpdates.
     */
    private final LocationListener lListen = new LocationListener() {		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status other than AVAILABLE shows the no-location alert.
			if(status != LocationProvider.AVAILABLE) alertNoLocation.sendEmptyMessage(0);
		}
		
		@Override
		public void onProviderEnabled(String provider) {}
		
		@Override
		public void onProviderDisabled(String provider) 
		{ 
			alertNoLocation.sendEmptyMessage(0);
		}
		
		// A new fix clears both web view flags and hands the position to handler, which stops
		// further updates and the timeout.
		@Override
		public void onLocationChanged(Location location) 
		{
			locLast = location;
			blnASigLoaded = false;
			blnISSLoaded = false;
			dblLat = (float)locLast.getLatitude();
			dblLong = (float)locLast.getLongitude();
			intAlt = (int)locLast.getAltitude();
			
			handler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Runs on the timer's own thread; it cancels that timer and posts the alert so the dialog is
	 * built on the main thread.
	 */
	private class MyTimerTask extends TimerTask
	{
		@Override
		public void run() {
			timeoutTimer.cancel();
			alertNoLocation.sendEmptyMessage(0);
		}
	}
    
    private void LocationLoading()
	{
		txtLocation.setText("Finding...");
	}
	
	private void LocationNotLoaded()
	{
		txtLocation.setText("n/a");
	}
	
	/**
	 * Runs on the main thread for both stored locations and device fixes. It stops location
	 * updates and the timeout first, so a late fix or timer does not fire after the position is
	 * settled, then fills the labels and starts the download thread.
	 */
	private Handler handler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
    		try
    		{
    			locManager.removeUpdates(lListen);
    		}
    		catch(Exception e){}
    		
    		try
    		{
    			timeoutTimer.cancel();
    		}catch(Exception e){}
    		
    		// Gives, for example, "Device (51.5 , -0.12)".
    		txtLocation.setText(strLocName.
    				concat(" (").
    				concat(String.valueOf(dblLat)).
    				concat(" , ").concat(String.valueOf(dblLong)).
    				concat(")"));
    		
    		// A stored location has no fix to report. After a pick with no earlier fix, locLast is
    		// null, the catch keeps "??" and the label reads "??m".
    		if(locLast == null && blnNewManualLoc == false) txtAccuracy.setText("[Saved Location]");
    		else
    		{
    			String acc = "??";
	    		try
	    		{
	    			acc = String.valueOf(locLast.getAccuracy());
	    		}catch(Exception e){}
	    		txtAccuracy.setText(acc.concat("m"));
	    		blnNewManualLoc = false;
    		}
    		
    		UserPrefs up = Provider.GetPrefs(Main2.this);
    		// Any unit other than "F" shows the Celsius label.
    		if(up != null && txtTempLabel != null)
    		{
    			if(up.TemperatureUnit.equals("F")) txtTempLabel.setText("Temp (°F)");
    			else txtTempLabel.setText("Temp (°C)");
    		}
    	
    		// The last argument lets the user cancel the dialog; cancelling does not stop the
    		// download thread.
    		pdDownloading = ProgressDialog.show(Main2.this, "Please Wait", "Downloading and calculating...", true, true);
    	
    		//use lat and long to start async web request and get data series
    		new Thread(new Runnable() {
				@Override
				public void run() {
		    		// The feed URL takes longitude before latitude.
		    		String strURL = String.format(getString(R.string.mainTimerFeedURL), String.valueOf(dblLong), String.valueOf(dblLat));
		    		Provider.GetPrefs(Main2.this);
					try
					{
			    		// A thrown error retries on the alternate host, and an error on that retry
			    		// is printed, not rethrown.
			    		c_alDataPoints = Provider.GetDataSeries(strURL, dblLong, dblLat, offset);
					}
					catch(Exception ex)
					{
						//try an alternate IP
						strURL = strURL.replace("www.7timer.com", getString(R.string.ip_alt));
						try
						{
							c_alDataPoints = Provider.GetDataSeries(strURL, dblLong, dblLat, offset);
						}catch(Exception e){ex.printStackTrace();}
					 }
					
					// A null result that threw nothing is retried here against the URL as it now
					// stands.
					if(c_alDataPoints == null)
					{
						//try an alternate IP
						strURL = strURL.replace("www.7timer.com", getString(R.string.ip_alt));
						try
						{
							c_alDataPoints = Provider.GetDataSeries(strURL, dblLong, dblLat, offset);
						}catch(Exception e){e.printStackTrace();}
					}
					
					// Sent whether or not data arrived; dataLoaded shows the error dialog on null.
					dataLoaded.sendEmptyMessage(0);
				}
			}).start();
    	}
    };
    
    /**
     * Renders c_alDataPoints into llMain on the main thread; the layout buttons also send it to
     * redraw existing data. With no data it shows an error whose OK button closes the activity.
     */
    private Handler dataLoaded = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
    		
    		if(c_alDataPoints == null)
    		{
    			new AlertDialog.Builder(Main2.this)
    			.setMessage("Sorry, there was a problem contacting the 7Timer service.")
    			.setTitle("Error")
    			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				}).show();
    		}
    		else
    		{
    			UserPrefs up = Provider.GetPrefs(Main2.this);
    			String tempUnit = "C";
    			if(up != null) tempUnit = up.TemperatureUnit;
    			
	    		if(c_intDatapointResource == R.layout.datapoint_compact)
	    		{
	    			llHeaderLabelsOverview.setVisibility(View.GONE);
	    			llHeaderLabelsCompact.setVisibility(View.VISIBLE);
	    		}
	    		else if(c_intDatapointResource == R.layout.datapoint_overview)
	    		{
	    			llHeaderLabelsOverview.setVisibility(View.VISIBLE);
	    			llHeaderLabelsCompact.setVisibility(View.GONE);
	    		}
	    		
	    		// The adapter builds each column from the array with the chosen layout; getView is
	    		// called directly with no recycled view, because the columns go into a
	    		// LinearLayout.
	    		DataPoint[] dps = new DataPoint[c_alDataPoints.size()];
	    		DataPointAdapter dpa = new DataPointAdapter(Main2.this, 
						c_intDatapointResource, R.id.txtHour, 
						c_alDataPoints.toArray(dps), dblLong, dblLat, offset,
						tempUnit);
	    		// Old columns are removed so that a redraw in the other layout replaces them
	    		// rather than appending.
	    		llMain.removeAllViews();

				long lastTimeStamp = 0;
	    		for(int j = 0; j < c_alDataPoints.size(); j++)
	    		{
	    			View v = dpa.getView(j, null, llMain);
	    			llMain.addView(v);
	    			// Each column takes the scroll view's current height.
	    			v.setLayoutParams(new LinearLayout.LayoutParams(
	    				LinearLayout.LayoutParams.WRAP_CONTENT, 
	    				hsvForecast.getHeight()));
                    // Ends up holding the last point's time; with an empty list it stays 0, and 0
                    // is saved.
                    lastTimeStamp = c_alDataPoints.get(j).timeStamp.getTime();
	    		}

	    		dpa.setOnIconClickListener(forecastIconClick);
	    		
	    		try
	    		{
	    			pdDownloading.dismiss();
	    		}catch(Exception e){}
	    		
	    		if(blnKeyToast)
	    		{
	    			Toast t = Toast.makeText(Main2.this, "Tap an icon for key", Toast.LENGTH_SHORT);
	    			t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
					t.show();
					blnKeyToast = false;
	    		}

				//remember the timestamp of the last forecast point shown
				if(up != null)
				{
					up.LastTimeStampSeen = lastTimeStamp;
					Provider.SavePrefs(Main2.this, up);
				}
    		}
    	}
    };
    
    /**
     * Opens the key screen with the tapped icon's type and value.
     */
    private ForecastIconClickListener forecastIconClick = new ForecastIconClickListener()
    {
		@Override
		public void iconClick(String strType, int intAstroType) 
		{
			Intent i = new Intent(Main2.this, IconKey.class);
			Bundle b = new Bundle();
			b.putString("type", strType);
			b.putInt("value", intAstroType);
			i.putExtras(b);
			startActivity(i);
		}
    };
    
    /**
     * Handles the "Wait 10s" choice: the old timer is cancelled and a new one made, because a
     * cancelled Timer cannot be scheduled again.
     */
    private Handler continueWait = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
    		timeoutTimer.cancel();
    		timeoutTimer = new Timer();
    		timeoutTimer.schedule(new MyTimerTask(), 1000 * 10);
    	}
    };
    
    /**
     * Offers three ways on: wait another 10 s, open settings with request code SETTINGS, or pick a
     * place with PICK_LOCATION, handled in onActivityResult. Any failure building or showing the
     * dialog is swallowed.
     */
    private Handler alertNoLocation = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
    		
    		try
    		{
    			new AlertDialog.Builder(Main2.this).setMessage("Sorry, your location could not be found automatically. Please enter " +
        				"manually or review location settings.").setTitle("Warning").setCancelable(true)
        				.setPositiveButton("Wait 10s", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							continueWait.sendEmptyMessage(0);
    						}
    					})
        				.setNegativeButton("MySettingsActivity", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							Intent i = new Intent(Main2.this, MySettingsActivity.class);
    							startActivityForResult(i, SETTINGS);
    						}
    					})
    					.setNeutralButton("Enter Manually", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Main2.this, AddLocation.class);
			    				startActivityForResult(i, PICK_LOCATION);
							}
						})
    					.show();
    		}
    		catch(Exception e){}
    	}
    };
    
    private View.OnClickListener menuClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			ToggleMenu();
		}	
	};
    
    /**
     * The menu key toggles llMenu and consumes the event; other keys get the default handling.
     */
    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ToggleMenu();
			return true;
        }
		else if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			return super.onKeyDown(keyCode, event);
		}
		else return super.onKeyDown(keyCode, event);
	}

	/**
	 * Moves llMenu only between GONE and VISIBLE; any other state is treated as shown and hides
	 * it.
	 */
	private void ToggleMenu()
    {
    	if(llMenu.getVisibility() == View.GONE) llMenu.setVisibility(View.VISIBLE);
    	else llMenu.setVisibility(View.GONE);
    }
	
	/**
	 * Uses the raw offset, so daylight saving is ignored, and integer division truncates toward
	 * zero. For example, -5 h gives "UCT5", +2 h gives "UCtm2", +5:30 gives 5 and "UCtm5", and 0
	 * stays "UCT".
	 */
	private String GetUTCTimezoneName()
	{
		TimeZone tz = TimeZone.getDefault();
		int milliseconds = tz.getRawOffset();
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;
		
		String UCTZ = "UCT";
		
		if(hours < 0) UCTZ = UCTZ.concat(String.valueOf(Math.abs(hours)));
		else if(hours > 0) UCTZ = "UCtm".concat(String.valueOf(hours));
		
		return UCTZ;
	}
	
    private String GetTimezone()
    {
    	TimeZone tz = TimeZone.getDefault();
    	boolean blnDST = tz.inDaylightTime(new Date());
    	
    	return tz.getDisplayName(blnDST, TimeZone.SHORT);
    }
    
    /**
     * A stored offset wins. Otherwise the device zone's current offset, including daylight saving,
     * is cut to whole hours: 7,200,000 ms gives "2" and -12,600,000 ms (-3:30) gives "-3".
     */
    private String GetOffset()
    {
    	if(offset != null) return String.valueOf(offset);
    	else
	    {
	    	TimeZone tz = TimeZone.getDefault();
	    	int millis = tz.getOffset(System.currentTimeMillis());
	    	millis = millis / 3600000;
	    	return String.valueOf(millis);
	    }
    }
}
