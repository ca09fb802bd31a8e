/*
 * Shows a location-based forecast and five related pages in six WebViews that share one screen
 * area, with a toggled menu choosing which one is visible. run() finds the location on a worker
 * thread: a stored preference location comes first, then the best provider's last known fix, then
 * live updates. If no provider is available, a dialog opens a manual entry screen, and its result
 * returns through onActivityResult. Each path ends in handler, which shows the coordinates and
 * accuracy and loads the main forecast; when that page draws, pListen loads the other pages from
 * the same coordinates. The worker thread, the listener and the handlers all read and write the
 * coordinate fields and locLast.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

public class Main extends Activity implements Runnable
{
	/**
	 * Request code used when alertNoLocation starts EnterLocation; onActivityResult acts only on
	 * this code.
	 */
	private static final int PICK_LOCATION = 1;

	/**
	 * Each page button makes one of these views visible and hides the other five.
	 */
	private WebView wvKey, wvMain, wvExtended, wvExtendedKey, wvISS, wvASig;
	private RelativeLayout llMenu;
	private ProgressDialog pd;
	/**
	 * Written by run() on the worker thread, by onLocationChanged and by onActivityResult, then
	 * read by handler and pListen. Every page URL formats them as longitude first, then latitude.
	 */
	private float dblLat, dblLong;
	private int intAlt;
	private ImageButton btnCurrent;
	private TextView txtLocation, txtAccuracy;
	private LinearLayout llImageLoading;
	/**
	 * Each bln...Loaded flag is set once its view has drawn or finished loading, so later switches
	 * to that page skip the loading indicator. blnNewManualLoc marks a location entered by hand,
	 * so handler shows the accuracy branch instead of the "Remembered" text.
	 */
	private boolean blnKeyLoaded, blnExtendedLoaded, blnExtendedKeyLoaded, blnISSLoaded, blnASigLoaded, 
		blnNewManualLoc = false;
	/**
	 * Stays null until a provider fix arrives; handler uses null to tell a remembered location
	 * from a fresh one.
	 */
	private Location locLast;
	LocationManager locManager;
	private String strMainURL;
	
	/**
	 * Wires buttons and views, sets zoom and load callbacks, then calls Refresh last so the
	 * location search starts only after every view it touches has been found.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    ImageButton btnKey = (ImageButton) findViewById(R.id.btnKey);
	    ImageButton btnForecast = (ImageButton) findViewById(R.id.btnForecast);
	    ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
	    ImageButton btnExtended = (ImageButton) findViewById(R.id.btnExtended);
	    ImageButton btnExtendedKey = (ImageButton) findViewById(R.id.btnExtendedKey);
	    ImageButton btnISS = (ImageButton) findViewById(R.id.btnISS);
	    ImageButton btnASig = (ImageButton) findViewById(R.id.btnASig);
	    
	    btnCurrent = (ImageButton) findViewById(R.id.btnCurrent);
	    
	    txtLocation = (TextView) findViewById(R.id.txtLocation);
	    txtAccuracy = (TextView) findViewById(R.id.txtAccuracy);
	    llImageLoading = (LinearLayout) findViewById(R.id.llImageLoading);
	    
	    btnKey.setOnClickListener(keyClick);
	    btnForecast.setOnClickListener(forecastClick);
	    btnRefresh.setOnClickListener(refreshClick);
	    btnExtended.setOnClickListener(extendedClick);
	    btnExtendedKey.setOnClickListener(extendedKeyClick);
	    btnISS.setOnClickListener(ISSClick);
	    btnASig.setOnClickListener(ASigClick);
	    btnCurrent.setOnClickListener(currentClick);
	    
	    llMenu = (RelativeLayout) findViewById(R.id.llMenu);
	    
	    wvKey = (WebView) findViewById(R.id.imgKey);
	    wvMain = (WebView) findViewById(R.id.imgMain);
	    wvExtended = (WebView) findViewById(R.id.imgExtended);
	    wvExtendedKey = (WebView) findViewById(R.id.imgExtendedKey);
	    wvISS = (WebView) findViewById(R.id.imgISS);
	    wvASig = (WebView) findViewById(R.id.imgASig);
	    
	    wvKey.getSettings().setBuiltInZoomControls(true); 
	    wvMain.getSettings().setBuiltInZoomControls(true); 
	    wvExtended.getSettings().setBuiltInZoomControls(true); 
	    wvExtendedKey.getSettings().setBuiltInZoomControls(true); 
	    wvISS.getSettings().setBuiltInZoomControls(true); 
	    wvASig.getSettings().setBuiltInZoomControls(true); 
	    
	    //Setup zoom levels
	    int intWidth = 800;
	    
	    // If the display metrics cannot be read, the width stays at 800.
	    try
	    {
	    	DisplayMetrics dm = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	intWidth = dm.widthPixels;
	    }
	    catch (Exception ex)
	    {
	    	
	    }

	    // Scales are percentages relative to a 600-pixel-wide screen, e.g. a width of 1200 gives
	    // 1200/600*88 = 176 for the key, and the default 800 gives 133 for the main view.
	    wvKey.setInitialScale((int)(((intWidth * 1f) / 600) * 88));
	    wvMain.setInitialScale((int)(((intWidth * 1f) / 600) * 100));
	    wvExtended.setInitialScale((int)(((intWidth * 1f) / 600) * 100));
	    wvExtendedKey.setInitialScale((int)(((intWidth * 1f) / 600) * 88));
	    wvISS.setInitialScale((int)(((intWidth * 1f) / 600) * 132));
	    wvASig.setInitialScale((int)(((intWidth * 1f) / 600) * 155));
	    
	    wvMain.setBackgroundColor(getResources().getColor(android.R.color.black));
	    wvExtended.setBackgroundColor(getResources().getColor(android.R.color.black));
	    wvASig.setBackgroundColor(getResources().getColor(android.R.color.black));
	 
	    //Setup webview events
	    wvMain.setPictureListener(pListen);
	    wvKey.setPictureListener(pListenKey);
	    wvExtended.setPictureListener(pListenExtended);
	    wvExtendedKey.setPictureListener(pListenExtendedKey);
	    wvASig.setPictureListener(pListenASig);
	    
	    // The ISS page gets its loaded flag from onPageFinished instead of a picture listener, and
	    // is then scrolled down 90 pixels.
	    wvISS.setWebViewClient(new WebViewClient()
	    {
	    	public void onPageFinished(WebView wv, String url)
	    	{
	    		blnISSLoaded = true;
	    		ImageLoaded();
	    		
	    		wvISS.scrollTo(0, 90);
	    	}
	    });
	    
	    //Setup location manager
	    locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	    
	    //Finally, load the main forecast if a location is available
	    Refresh();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the updates that run() may have registered with lListen, so they do not reach this
		// activity after it is destroyed.
		locManager.removeUpdates(lListen);
		super.onDestroy();
	}
	
	/**
	 * Shows "Finding..." first, then runs run() on a new thread, so each call starts its own
	 * search.
	 */
	private void Refresh()
	{
		LocationLoading();

		Thread thread =  new Thread(this);
        thread.start();
	}
	
	/**
	 * Runs off the UI thread, so it changes no views itself and reports only through handler and
	 * alertNoLocation.
	 */
	public void run()
	{
		//Check if we have a position stored, and use this if so
    	UserPrefs prefs = Provider.GetPrefs(Main.this);
    	UserPrefLocation userloc = prefs.currentLocation;
    	
    	// A stored location counts only when both coordinates are nonzero; otherwise the provider
    	// search below runs.
    	if (userloc != null && userloc.dblLat != 0 && userloc.dblLong != 0)
    	{
    		dblLat = userloc.dblLat;
    		dblLong = userloc.dblLong;
    		handler.sendEmptyMessage(1);
    		
    		return;
    	}

    	//Find the best available location provider
    	Criteria criteria = new Criteria();
    	
    	// tryGPS picks fine accuracy, which can select GPS; otherwise coarse accuracy is asked
    	// for.
    	if (prefs.tryGPS == true)
    	{
    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	}
    	else
    	{
    		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    	}
    	
    	criteria.setPowerRequirement(Criteria.POWER_LOW);
    	criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);
	    criteria.setSpeedRequired(false);
	    criteria.setCostAllowed(true);
	    
	    // With enabledOnly set to true, getBestProvider returns null when no enabled provider
	    // matches, and that leads to the manual-entry dialog.
	    String bestProvider = locManager.getBestProvider(criteria, true);
	    
	    if (bestProvider != null)
	    {
	    	// locLast stays null here, so handler shows the "Remembered" text for these fixed
	    	// coordinates.
	    	if (Build.PRODUCT.equals("sdk")) 
	    		//Fixed default location when running under the emulator
	    	{
	    		dblLong = (float) -0.26;
	    		dblLat = (float) 52.52;
	    		intAlt = 0;
	    		handler.sendEmptyMessage(0);
	    	}
	    	else
	    	{
	    		//Use the last known location, or listen for updates if there is none
	    		locLast = locManager.getLastKnownLocation(bestProvider);
	    		
	    		if (locLast == null)
	    		{
	    			// This worker thread ends here and has no looping Looper, so updates are
	    			// delivered on the main looper. Updates are asked for at most every 1800000 ms
	    			// (30 minutes) and after 2000 m of movement; onDestroy stops them.
	    			locManager.requestLocationUpdates(bestProvider, 1800000, 2000, lListen, Looper.getMainLooper());
	    		}
	    		else
	    		{
		    		// Coordinates are narrowed to float and the altitude is truncated to whole
		    		// metres before they go into the URLs.
		    		dblLat = (float) locLast.getLatitude();
		    		dblLong = (float) locLast.getLongitude();
		    		intAlt = (int) locLast.getAltitude();
		    		
		    		handler.sendEmptyMessage(0);
	    		}
	    	}
	    }
	    else
	    {
	    	// The dialog must be built on the UI thread, so the worker thread posts to this
	    	// handler instead of showing it.
	    	alertNoLocation.sendEmptyMessage(0);
	    }
	}
	
	/**
	 * Handles the result of EnterLocation for PICK_LOCATION only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
				
	    switch(requestCode) 
    	{ 
	    	case PICK_LOCATION : 
	    	{ 
	    		if (resultCode == Activity.RESULT_OK) 
	    	    {
	    			// Both extras default to 0 if absent. This location is not written back to the
	    			// preferences.
	    			dblLat = data.getFloatExtra("lat", 0);
	    			dblLong = data.getFloatExtra("long", 0);
	    			
	    			blnNewManualLoc = true;
	    			
	    			LocationLoading();
	    			// locLast may still be null here, so handler's accuracy text becomes "??m".
	    			handler.sendEmptyMessage(0);
	    	    } 
	    	    else if (resultCode == Activity.RESULT_CANCELED) 
	    	    {
	    	    	// Cancelling entry leaves the coordinates unchanged and marks the location as
	    	    	// unavailable.
	    	    	LocationNotLoaded();
	    	    }
	    	    break; 
	    	}
    	} 
    }
	
	/**
	 * All six views share one indicator, so whichever load finishes first hides it.
	 */
	private void ImageLoading()
	{
		llImageLoading.setVisibility(View.VISIBLE);
	}
	
	private void ImageLoaded()
	{
		llImageLoading.setVisibility(View.GONE);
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
	 * Clears the stored location first, so run() skips the remembered branch and asks a provider.
	 */
	private View.OnClickListener refreshClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			//Forget the stored location and search again
			UserPrefs prefs = Provider.GetPrefs(Main.this);
			prefs.currentLocation = null;
			Provider.SavePrefs(Main.this, prefs);
			
			Refresh();
		}
	};
	
	/**
	 * Same toggle as the menu key in onKeyUp.
	 */
	private View.OnClickListener currentClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			if (llMenu.getVisibility() == View.GONE)
		    {
		    	llMenu.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	llMenu.setVisibility(View.GONE);
		    }
		}
	};
	
	/**
	 * Shows the loading indicator only if the ISS page has not finished yet. The view switch
	 * pattern matches the other page buttons: hide five views, show one, close the menu and set
	 * btnCurrent's icon.
	 */
	private View.OnClickListener ISSClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			if (!blnISSLoaded)
			{
				ImageLoading();
			}
			
			wvMain.setVisibility(View.GONE);
			wvExtended.setVisibility(View.GONE);
			wvExtendedKey.setVisibility(View.GONE);
			wvKey.setVisibility(View.GONE);
			wvISS.setVisibility(View.VISIBLE);
			wvASig.setVisibility(View.GONE);
			
			llMenu.setVisibility(View.GONE);
			
			btnCurrent.setImageDrawable(getResources().getDrawable(R.drawable.iss));
		}
	};
	
	private View.OnClickListener keyClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			if (!blnKeyLoaded)
			{
				ImageLoading();
			}
			
			wvMain.setVisibility(View.GONE);
			wvExtended.setVisibility(View.GONE);
			wvExtendedKey.setVisibility(View.GONE);
			wvKey.setVisibility(View.VISIBLE);
			wvISS.setVisibility(View.GONE);
			wvASig.setVisibility(View.GONE);
			
			llMenu.setVisibility(View.GONE);
			
			btnCurrent.setImageDrawable(getResources().getDrawable(R.drawable.key));
		}
	};
	
	/**
	 * Has no loaded flag check, so switching back to the main forecast never shows the indicator.
	 */
	private View.OnClickListener forecastClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			wvMain.setVisibility(View.VISIBLE);
			wvExtended.setVisibility(View.GONE);
			wvExtendedKey.setVisibility(View.GONE);
			wvKey.setVisibility(View.GONE);
			wvISS.setVisibility(View.GONE);
			wvASig.setVisibility(View.GONE);
			
			llMenu.setVisibility(View.GONE);
			
			btnCurrent.setImageDrawable(getResources().getDrawable(R.drawable.forecast));
		}
	};
	
	private View.OnClickListener extendedClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			if (!blnExtendedLoaded)
			{
				ImageLoading();
			}
			
			wvMain.setVisibility(View.GONE);
			wvExtended.setVisibility(View.VISIBLE);
			wvExtendedKey.setVisibility(View.GONE);
			wvKey.setVisibility(View.GONE);
			wvISS.setVisibility(View.GONE);
			wvASig.setVisibility(View.GONE);
			
			llMenu.setVisibility(View.GONE);
			
			btnCurrent.setImageDrawable(getResources().getDrawable(R.drawable.forecast_extended));
		}
	};
	
	private View.OnClickListener extendedKeyClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{	
			if (!blnExtendedKeyLoaded)
			{
				ImageLoading();
			}
			
			wvMain.setVisibility(View.GONE);
			wvExtended.setVisibility(View.GONE);
			wvExtendedKey.setVisibility(View.VISIBLE);
			wvKey.setVisibility(View.GONE);
			wvISS.setVisibility(View.GONE);
			wvASig.setVisibility(View.GONE);
			
			llMenu.setVisibility(View.GONE);
			
			btnCurrent.setImageDrawable(getResources().getDrawable(R.drawable.key_extended));
		}
	};
	
	private View.OnClickListener ASigClick = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			if (!blnASigLoaded)
			{
				ImageLoading();
			}
			
			wvMain.setVisibility(View.GONE);
			wvExtended.setVisibility(View.GONE);
			wvExtendedKey.setVisibility(View.GONE);
			wvKey.setVisibility(View.GONE);
			wvISS.setVisibility(View.GONE);
			wvASig.setVisibility(View.VISIBLE);
			
			llMenu.setVisibility(View.GONE);
			
			btnCurrent.setImageDrawable(getResources().getDrawable(R.drawable.asig));
		}
	};
	
	// Receives location updates when no last known location was available
	private final LocationListener lListen = new LocationListener()
	{
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}
	
		public void onProviderEnabled(String provider)
		{

		}
		
		public void onProviderDisabled(String provider)
		{

		}
		
		// Delivered on the main looper, as requested in run(). Setting locLast makes handler show
		// this fix's accuracy, and every update reloads the main forecast.
		public void onLocationChanged(Location location)
		{
			locLast = location;
			dblLat = (float) locLast.getLatitude();
			dblLong = (float) locLast.getLongitude();
			intAlt = (int) locLast.getAltitude();
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Created as a field while the activity is built on the main thread, so messages run there.
	 * msg.what is ignored, so messages 0 and 1 behave the same.
	 */
	private Handler handler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			txtLocation.setText(String.valueOf(dblLat).concat(" , ").concat(String.valueOf(dblLong)));
  
			// The "Remembered" text appears when there is no provider fix and no manual entry, as
			// with a stored preference or the emulator default.
			if (locLast == null && !blnNewManualLoc)
			{
				txtAccuracy.setText("Remembered. Refresh for new location.");
			}
			else
			{
				String strAccuracy = "??";
				
				// getAccuracy throws on a null locLast after a manual entry, leaving "??" in
				// place.
				try
				{
					strAccuracy = String.valueOf(locLast.getAccuracy());
				}
				catch (Exception ex)
				{
					
				}
				
				txtAccuracy.setText(strAccuracy.concat("m"));
				
				blnNewManualLoc = false;
			}
			
			// Show the forecast web view
			strMainURL = String.format(getString(R.string.mainTimerImageURL), String.valueOf(dblLong), String.valueOf(dblLat));
			
			ImageLoading();
			
			wvMain.loadUrl(strMainURL);
		}
	};
	
	/**
	 * Runs on every new picture of the main view, scrolls it to the bottom and reloads all five
	 * other pages each time. Any exception is swallowed, so a later failure skips the remaining
	 * loads.
	 */
	private WebView.PictureListener pListen = new WebView.PictureListener()
	{
		public void onNewPicture(WebView wvBrowser, Picture picture)
		{
			try
			{
				ImageLoaded();
				
				wvMain.pageDown(true);
				
				wvKey.loadUrl(getString(R.string.keyImageURL));
				
				String strUrl = String.format(getString(R.string.mainTimerExtendedImageURL), String.valueOf(dblLong), String.valueOf(dblLat));
			   
				wvExtended.loadUrl(strUrl);
				
				wvExtendedKey.loadUrl(getString(R.string.keyExtendedImageURL));
				
				// The ISS URL takes longitude, latitude, integer altitude and the time zone name
				// from GetUTCTimezoneName.
				strUrl = String.format(getString(R.string.ISSPassURL), String.valueOf(dblLong), String.valueOf(dblLat), intAlt, GetUTCTimezoneName());
				wvISS.loadUrl(strUrl);
				
				strUrl = String.format(getString(R.string.ASigURL), String.valueOf(dblLong), String.valueOf(dblLat), GetOffset());
				wvASig.loadUrl(strUrl);
			}
			catch (Exception ex) 
			{
				
			}
		}
	};
	
	private WebView.PictureListener pListenKey = new WebView.PictureListener()
	{
		public void onNewPicture(WebView wvBrowser, Picture picture)
		{
			try
			{
				blnKeyLoaded = true;
				
				ImageLoaded();
				
			}
			catch (Exception ex) 
			{
				
			}
		}
	};
	
	/**
	 * Besides setting its flag, scrolls the extended forecast to the bottom like the main view.
	 */
	private WebView.PictureListener pListenExtended = new WebView.PictureListener()
	{
		public void onNewPicture(WebView wvBrowser, Picture picture)
		{
			try
			{
				blnExtendedLoaded = true;
				
				ImageLoaded();
				
				wvExtended.pageDown(true);
			}
			catch (Exception ex) 
			{
				
			}
		}
	};
	
	private WebView.PictureListener pListenExtendedKey = new WebView.PictureListener()
	{
		public void onNewPicture(WebView wvBrowser, Picture picture)
		{
			try
			{
				blnExtendedKeyLoaded = true;
				ImageLoaded();
			}
			catch (Exception ex) 
			{
				
			}
		}
	};
	
	private WebView.PictureListener pListenASig = new WebView.PictureListener()
	{
		public void onNewPicture(WebView wvBrowser, Picture picture)
		{
			try
			{
				blnASigLoaded = true;
				ImageLoaded();
			}
			catch (Exception ex) 
			{
				
			}
		}
	};
	
	/**
	 * OK opens EnterLocation. Dismissing the dialog by cancel leaves "Finding..." showing, because
	 * no result comes back.
	 */
	private Handler alertNoLocation = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			new AlertDialog.Builder(Main.this)
	    	.setMessage("Sorry, your location could not be found automatically. Please enter manually.")
	    	.setTitle("Warning").setCancelable(true)
	    	.setNeutralButton(android.R.string.ok,
	    		new DialogInterface.OnClickListener() 
	    		{
	    			public void onClick(DialogInterface dialog, int whichButton)
	    			{
	    				Intent intent = new Intent(Main.this, EnterLocation.class);
	    				startActivityForResult(intent, PICK_LOCATION);
	    			}
    			}
    			)
    		.show();	
		}
	};
	
	private String GetTimezone()
	{
		TimeZone tz = TimeZone.getDefault();
		
		return tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.SHORT);
	}
	
	/**
	 * Uses the current offset including daylight time, in whole hours truncated toward zero, e.g.
	 * +5:30 (19800000 ms) gives "5" and -3:30 gives "-3".
	 */
	private String GetOffset()
	{
		TimeZone tz = TimeZone.getDefault();
		
		int intOffset = tz.getOffset(System.currentTimeMillis());

		return String.valueOf(intOffset / 3600000);
	}
	
	/**
	 * Uses the raw offset, which ignores daylight time, in whole hours, e.g. -5 h gives "UCT5", +1
	 * h gives "UCtm1" and 0 gives "UCT".
	 */
	private String GetUTCTimezoneName()
	{
		TimeZone tz = TimeZone.getDefault();

		int intOffset = tz.getRawOffset() / 1000 / 60 / 60;
		
		if(intOffset < 0)
		{
			return "UCT".concat(String.valueOf(Math.abs(intOffset)));
		}
		else if (intOffset > 0)
		{
			return "UCtm".concat(String.valueOf(intOffset));
		}
		else
		{
			return "UCT";
		}
	}
	
	/**
	 * Returns true for every key, consuming all key-up events, but only the menu key has an
	 * effect, toggling the menu.
	 */
	@Override
	public boolean onKeyUp(int keycode, KeyEvent event)
	{
		switch (keycode)
		{		
			case KeyEvent.KEYCODE_MENU : 
				if (llMenu.getVisibility() == View.GONE)
			    {
			    	llMenu.setVisibility(View.VISIBLE);
			    }
			    else
			    {
			    	llMenu.setVisibility(View.GONE);
			    }
		}
		
		return true;
	}
}
