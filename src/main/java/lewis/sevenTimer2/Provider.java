/*
 * Stores user settings and saved locations in one private SharedPreferences file, turns an XML
 * forecast feed into a list of DataPoint objects with sun and moon positions, looks up a time zone
 * offset and animation frame lists, and schedules the repeating alarm used for clear sky alerts.
 * CheckForNotifications ties these together on its own thread: it reads settings through GetPrefs,
 * fetches the feed through GetDataSeries, retries an alternate host when that returns null, and
 * writes LastAlert and LastTimeStampSeen back through SavePrefs before it posts a notification. A
 * consecutive failure count kept in the same preferences file is shared between NotifyStartApp and
 * the success path of CheckForNotifications. startClearSkyAlerts creates the notification channel
 * before it sets the alarm, so the channel exists before any alert is built.
 */
package lewis.sevenTimer2;

import MoonCalc.MoonPhaseFinder;
import MoonCalc.MoonPosition;
import MoonCalc.SunPosition;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Provider {

	/**
	 * Used only by the instance methods GetAnimFrames and GetOffset, for string resources and the
	 * default preferences.
	 */
	private Context c_appContext = null;
	
	/**
	 * Name of the private preferences file that every static getter and saver here reads or
	 * writes, so they all see the same keys.
	 */
	private static final String PREFS_USER = "APanelUserPrefs";
	/**
	 * Must match the id used in createNotificationChannel, because both notification builders post
	 * to this channel.
	 */
	private static final String CHANNEL_ID = "417";
	/**
	 * 60 * 60 * 2 * 1000 = 7,200,000 ms, which is two hours between repeats of the alert alarm.
	 */
	private static final long UPDATE_INTERVAL = 60 * 60 * 2 * 1000;
	private static final long UPDATE_DELAY = 60 * 60 * 2 * 1000;
	private static final boolean debugAlarms = false;
	/**
	 * The alarm intent is built with this action in startClearSkyAlerts,
	 * isAlarmBroadcastRegistered and stopClearSkyAlerts. All three must use the same action so the
	 * FLAG_NO_CREATE lookup finds the PendingIntent created earlier.
	 */
	public static final String ACTION_NAME = "lewis.sevenTimer2.ALERTALARM";
	public static final int PERMISSION_LOCATIONS = 0;


    public Provider(Context appContext){
    	c_appContext = appContext;
    }

    
    /**
     * Builds a UserPrefs from the stored keys, with a default for each key that was never saved.
     * The defaults give a 0 to 23 hour window, 96 hours ahead, at least 3 hours between alerts and
     * limits of 3, 7 and 7 for cloud cover, transparency and seeing.
     */
    public static UserPrefs GetPrefs(Context context){
    	UserPrefs prefs = new UserPrefs();
    	SharedPreferences userPrefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    	
    	//if there's a saved location then load it
    	if(userPrefs != null 
    			&& userPrefs.getFloat("SavedLong", 0f) != 0
				&& userPrefs.getFloat("SavedLat", 0f) != 0){
    		
    		// A location is loaded only when both stored coordinates are nonzero, so a saved
    		// coordinate of exactly 0 reads the same as no location at all.
    		prefs.currentLocation = new UserPrefLocation();
    		prefs.currentLocation.dblLong = userPrefs.getFloat("SavedLong", 0f);
			prefs.currentLocation.dblLat = userPrefs.getFloat("SavedLat", 0f);
			prefs.currentLocation.name = userPrefs.getString("SavedLocName", "");
			prefs.currentLocation.offset = userPrefs.getInt("SavedLocOffset", 0);
			if(prefs.currentLocation.offset == 0){
				prefs.currentLocation.offset = null;	//a zero offset is treated as not yet known
			}
		} 
    	
    	//load the remaining settings
    	prefs.AlertMinHour = userPrefs.getInt("AlertMinHour", 0);
		// With AlertMinHour at its default of 0, a default of 23 lets every hour of the day pass
		// the hour check in CheckForNotifications.
		prefs.AlertMaxHour = userPrefs.getInt("AlertMaxHour", 23);
		// 4 * 24 = 96 hours, the furthest ahead a forecast point may be and still raise an alert.
		prefs.AlertMaxHoursInAdvance = userPrefs.getInt("AlertMaxHoursInAdvance", 4 * 24);
		prefs.AlertMinHoursSinceLastAlert = userPrefs.getInt("AlertMinHoursSinceLastAlert", 3);
		prefs.AlertMaxCloudCover = userPrefs.getInt("AlertMaxCloudCover", 3);
		prefs.AlertMaxTransparency = userPrefs.getInt("AlertMaxTransparency", 7);
		prefs.AlertMaxSeeing = userPrefs.getInt("AlertMaxSeeing", 7);
		// 0 means no point has raised an alert yet, so any forecast timestamp is newer than it.
		prefs.LastTimeStampSeen = userPrefs.getLong("LastTimeStampSeen", 0);
		// Defaults to the epoch, so on the first run the time since the last alert is always long
		// enough.
		prefs.LastAlert = new Date(userPrefs.getLong("LastAlert", 0));
		prefs.AlertOnlyWhenDark = userPrefs.getBoolean("AlertOnlyWhenDark", true);
		prefs.TemperatureUnit = userPrefs.getString("TemperatureUnit", "C");
		prefs.tryGPS = userPrefs.getBoolean("TryGPS", false);

		return prefs;
    	
    }
    
    
    /**
     * Writes every UserPrefs field back under the keys GetPrefs reads. If prefs is null, only an
     * empty edit is committed and nothing stored changes.
     */
    public static void SavePrefs(Context context, UserPrefs prefs){
    	SharedPreferences userPrefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = userPrefs.edit();
    	
    	if(prefs != null){
			if(prefs.currentLocation != null){
				edit.putFloat("SavedLong", prefs.currentLocation.dblLong);
				edit.putFloat("SavedLat", prefs.currentLocation.dblLat);
				edit.putString("SavedLocName", prefs.currentLocation.name);

				// A null offset removes the key, so GetPrefs reads the default 0 and turns it back
				// into null.
				if(prefs.currentLocation.offset != null)
					edit.putInt("SavedLocOffset", prefs.currentLocation.offset);
				else
					edit.remove("SavedLocOffset");
			}else{
				// Removing the coordinate keys makes GetPrefs see no saved location on its next
				// read.
				try{edit.remove("SavedLong");}catch(Exception e){}
				try{edit.remove("SavedLat");}catch(Exception e){}
				try{edit.remove("SavedLocName");}catch(Exception e){}
			}
			edit.putInt("AlertMinHour", prefs.AlertMinHour);
			edit.putInt("AlertMaxHour", prefs.AlertMaxHour);
			edit.putInt("AlertMaxHoursInAdvance", prefs.AlertMaxHoursInAdvance);
			edit.putInt("AlertMinHoursSinceLastAlert", prefs.AlertMinHoursSinceLastAlert);
			edit.putInt("AlertMaxCloudCover", prefs.AlertMaxCloudCover);
			edit.putInt("AlertMaxTransparency", prefs.AlertMaxTransparency);
			edit.putInt("AlertMaxSeeing", prefs.AlertMaxSeeing);
			edit.putLong("LastTimeStampSeen", prefs.LastTimeStampSeen);
			// LastAlert must be non-null here, because getTime is called on it directly.
			edit.putLong("LastAlert", prefs.LastAlert.getTime());
			edit.putBoolean("AlertOnlyWhenDark", prefs.AlertOnlyWhenDark);
			edit.putString("TemperatureUnit", prefs.TemperatureUnit);
			edit.putBoolean("TryGPS", prefs.tryGPS);
		}
    	
		// commit writes synchronously, so a GetPrefs call made right after this one reads the new
		// values.
		edit.commit();

    }
    
    
    /**
     * Rebuilds the saved location list from one pipe-separated string. Entries that are empty or
     * have no comma are skipped. A key that was never saved, or an empty string, gives an empty
     * list, because "".split returns a single empty entry that the check below drops.
     */
    public static ArrayList<UserPrefLocation> GetLocations(Context context){
    	ArrayList<UserPrefLocation> locations = new ArrayList<UserPrefLocation>();
    	SharedPreferences userPrefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    	
    	String savedLocations = userPrefs.getString("Locations", null);
    	
    	//the pipe separator is a regex metacharacter, so it has to be quoted for split
    	
    	if(savedLocations != null){
    		String[] savedLocationArray = savedLocations.split(Pattern.quote("|"));

    		for(String savedLocation : savedLocationArray){
    			if(savedLocation != null && savedLocation.equals("") == false && savedLocation.contains(",")){
    				UserPrefLocation thisLoc = UserPrefLocation.fromSettings(savedLocation);
    				locations.add(thisLoc);
    			}
    		}
    	}
    	
    	return locations;
    	
    }

    /**
     * Stores the count of consecutive background fetch failures. NotifyStartApp increments it and
     * CheckForNotifications resets it to 0 after a successful fetch.
     */
    public static void SaveBackgroundErrorCount(Context context, int count){
		SharedPreferences userPrefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = userPrefs.edit();
		edit.putInt("BACKGROUND_ERROR_COUNT", count);
		edit.commit();
	}

	public static int GetBackgroundErrorCount(Context context){
        SharedPreferences userPrefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        return userPrefs.getInt("BACKGROUND_ERROR_COUNT", 0);
    }

    /**
     * Joins the locations into the pipe-separated string that GetLocations splits. Each location
     * must have a non-null name, because name.equals is called on it.
     */
    public static void SaveLocations(ArrayList<UserPrefLocation> locations, Context context){
    	
    	SharedPreferences userPrefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = userPrefs.edit();
    	
    	String savedLocations = "";
    	for(UserPrefLocation loc : locations){
			//a pipe separates multiple locations in the locations string because
			//the comma already separates the values of a single location
			if(!loc.name.equals("Device Location")) {
				// The separator goes only before the second and later entries, so two locations
				// give "A|B" with no leading or trailing pipe.
				if (!savedLocations.equals("")) savedLocations += "|"; 
				savedLocations += loc.toSettingsString();
			}
    	}
    	
    	edit.putString("Locations", savedLocations);
    	edit.commit();

    }


	/**
	 * Downloads the feed at url, parses it as XML and returns one DataPoint per data element, each
	 * with its sun position, moon illumination, phase and position for the given coordinates and
	 * offset. It returns null if no data elements are found or if a parser, URL, SAX or other IO
	 * error is caught and printed. A SocketException is passed to the caller instead, so
	 * CheckForNotifications can tell an unreachable host from an empty or unreadable result.
	 */
	public static ArrayList<DataPoint> GetDataSeries(String url, double dblLong, double dblLat, Integer offset) throws SocketException {
        InputStream sourceResult = null;
        ArrayList<DataPoint> dataPoints = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 
		/* Get the DocumentBuilder */
		DocumentBuilder parser;

		try {
			// Get a DocumentBuilder from the factory
			parser = factory.newDocumentBuilder();

			URLConnection conn = new URL(url).openConnection();
            sourceResult = conn.getInputStream();

			// Parse the input
			Document document = parser.parse(sourceResult);

			// Normalize the xml structure
			document.getDocumentElement().normalize();

            // The init element holds the time of the forecast run as a ten-digit yyyyMMddHH
            // string, and every point's timestamp is worked out from it.
            Node nInit = document.getElementsByTagName("init").item(0);


            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dateOfReport = null;
            // Parsed with the formatter set to UTC, so dateOfReport is the run time as a UTC
            // instant.
            try {dateOfReport = sdf.parse(getNodeValue(nInit));} catch (ParseException e) {e.printStackTrace(); dateOfReport = null;}

            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            String strDateOfReport = sdf.format(dateOfReport);

            try {sdf.parse(strDateOfReport);} catch (ParseException e) {e.printStackTrace(); dateOfReport = null;}


            // Each data element is one forecast time point, given as an hour offset from the run
            // time.
            NodeList nodes = document.getElementsByTagName("data");

            if(nodes != null && nodes.getLength() > 0)
            {
                dataPoints = new ArrayList<DataPoint>();
					
				for(int idx = 0; idx < nodes.getLength(); idx++)
				{
						DataPoint dp = new DataPoint();

                    // The timepoint attribute must be present and numeric after the "h" is
                    // removed. Otherwise getNamedItem or parseInt throws, and none of the catches
                    // below handle that.
                    Node node = nodes.item(idx);

                    //get the timepoint from the timepoint attribute.  it will be a string like "-5h"
                    dp.timePoint = Integer.parseInt(node.getAttributes().getNamedItem("timepoint").getNodeValue().replace("h", ""));


                    //determine the projected timestamp from the dateofreport anchor
                    Calendar calTemp = Calendar.getInstance();
                    // A fixed zero-offset zone keeps the hour arithmetic free of daylight saving
                    // shifts.
                    calTemp.setTimeZone(new SimpleTimeZone(0, "utc"));
                    calTemp.setTime(dateOfReport);

                    // For example, timepoint "6h" gives the run time plus 6 hours and 1 ms.
                    calTemp.add(Calendar.HOUR, dp.timePoint);
                    calTemp.add(Calendar.MILLISECOND, 1);   //put an extra ms in
                    dp.timeStamp = calTemp.getTime();


                    // The children include whitespace text nodes between elements. Their names
                    // match none of the cases below, so they are ignored, and any field whose
                    // element is missing keeps the value DataPoint already has.
                    NodeList nlDataValues = node.getChildNodes();

                    //for the current node (this single timepoint)
					for(int idxNodeValue = 0; idxNodeValue < nlDataValues.getLength(); idxNodeValue++){

						// A non-numeric value in any of the integer fields throws
						// NumberFormatException from parseInt, and that exception leaves this
						// method.
						Node n = nlDataValues.item(idxNodeValue);

						if(n.getNodeName().equals("cloudcover"))
                              dp.cloudCover = Integer.parseInt(getNodeValue(n));
                        else if(n.getNodeName().equals("seeing"))
                              dp.seeing = Integer.parseInt(getNodeValue(n));
                        else if(n.getNodeName().equals("transparency"))
                              dp.transparency = Integer.parseInt(getNodeValue(n));
						else if(n.getNodeName().equals("lifted_index"))
                              dp.lifted_index = Integer.parseInt(getNodeValue(n));
                        else if(n.getNodeName().equals("rh2m"))
                              dp.rh2m = Integer.parseInt(getNodeValue(n));
						else if(n.getNodeName().equals("wind10m_direction"))
                              dp.windDirection = getNodeValue(n);
                        else if(n.getNodeName().equals("wind10m_speed"))
                              dp.windSpeed = Integer.parseInt(getNodeValue(n));
                        else if(n.getNodeName().equals("temp2m"))
								dp.temp2m = Integer.parseInt(getNodeValue(n));
						else if(n.getNodeName().equals("prec_type"))
                              dp.prec_type = getNodeValue(n);
						
                    }


                    //build the sun and moon positions for this timestamp
					Calendar cal = Calendar.getInstance();
					// The astronomy calls all get the same UTC calendar at the point's timestamp,
					// plus the observer's coordinates and offset.
					cal.setTimeZone(new SimpleTimeZone(0, "utc"));
					cal.setTime(dp.timeStamp);
					
					double dblMoonPhaseDec = 0.0;
					
					dp.sunPos = new SunPosition(cal, dblLat, dblLong, offset);
					dp.moonIllum = MoonPhaseFinder.getMoonVisiblePercent(cal, dblLat, dblLong,dp.sunPos, offset);
					// Dividing by 360 turns the angle into a fraction of the cycle. For example,
					// an angle of 90 gives 0.25, and findMoonPhaseID gets that fraction.
					dblMoonPhaseDec = MoonPhaseFinder.getMoonAngle(cal, dblLat, dblLong, dp.sunPos, offset) / 360;
					dp.moonPhase = dblMoonPhaseDec;
					
					dp.moonPhaseID = MoonPhaseFinder.findMoonPhaseID(dblMoonPhaseDec);
					
					dp.moonPos = new MoonPosition(cal, dblLat, dblLong, offset);
					
                    dataPoints.add(dp);
					
				}
            }
			
		} catch (SocketException e){
			// SocketException is a subclass of IOException, so this catch has to come before the
			// IOException one to be reached.
			throw e;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// The finally block closes the stream on every path, including the rethrown
			// SocketException.
			try {
				if(sourceResult != null){
					sourceResult.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return dataPoints;
	} 
	
	
	/**
	 * Joins the values of a node's direct text children. Any other child type, CDATA sections
	 * included, is skipped with a message on stderr. An element with no text children gives an
	 * empty string.
	 */
	public static String getNodeValue( Node node ) {
        StringBuffer result = new StringBuffer();

        NodeList nlValues = node.getChildNodes(); 
        
        for(int idx = 0; idx < nlValues.getLength(); idx++){
            Node subnode = nlValues.item(idx);
            if( subnode.getNodeType() != Node.TEXT_NODE ) {
            	System.err.println(
                    "Mixed content! Skipping child element " + subnode.getNodeName() );
            }
            else{
            	result.append(subnode.getNodeValue());
            }
            
        }

        return result.toString(); 
    }
	

	/**
	 * Builds the frame list URL from the default preferences and reads each parsed frame's url and
	 * date. The "IR" view takes its type from IRlocationPref and any other view from
	 * EVIEWLocationPref. The [type], [width] and [frames] placeholders in the frames_url resource
	 * are replaced with those values.
	 */
	public ArrayList<AnimFrame> GetAnimFrames(AnimFrameType frameType){
		SimpleXMLParser parser = new SimpleXMLParser();
		
		try{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c_appContext);
			String type = "";
			String view = preferences.getString("viewPref", "IR");
			if(view.equals("IR")){
				type = preferences.getString("IRlocationPref", "IR039_WEurope");
			}else{
				type = preferences.getString("EVIEWLocationPref", "EVIEW_4");

			}

			String resolution = preferences.getString("AnimResolutionPref", "800");
			String animFrames = preferences.getString("AnimFramesPref", "6");

			URL frames = new URL(c_appContext.getString(R.string.frames_url).replace("[type]", type).replace("[width]", resolution).replace("[frames]", animFrames));

			// Each result row is a table of values for one frame element, and url and date are
			// read from it.
			parser.parseData(frames, "frame");
			
			Iterator<Hashtable<String, String>> i = parser.getResults().iterator();
			
			ArrayList<AnimFrame> animFrameList = new ArrayList<AnimFrame>();
			
			while (i.hasNext()) {
				Hashtable<String, String> row = i.next();
               
               
                AnimFrame animFrame = new AnimFrame();
                animFrame.url = row.get("url");
                
                // A 12-hour format with an AM/PM marker, parsed in the device's default zone and
                // locale. A date that fails to parse leaves animFrame.date as it was, and the
                // frame is still added.
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                try {
                	animFrame.date = format.parse(row.get("date"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
                
                animFrameList.add(animFrame);
            }
			
			return animFrameList;
			
		}catch(MalformedURLException murle){
			murle.printStackTrace();
			try {
				
				throw murle;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only after a MalformedURLException, so callers get null instead of a list.
		return null;
		
	}

	/**
	 * Looks up the UTC offset for a coordinate. Note that the lookup URL takes latitude first and
	 * then longitude, the reverse of the main feed URL. Any exception, whether from the network,
	 * the parser or parseInt, is swallowed and gives 0, the same value GetPrefs maps to an unknown
	 * offset.
	 */
	public int GetOffset(double dblLong, double dblLat){
		String offsetLookupURL = c_appContext.getString(R.string.offsetLookupURL);
		offsetLookupURL = String.format(offsetLookupURL, String.valueOf(dblLat), String.valueOf(dblLong));
		
		InputStream is = null;
		int offset = 0;

		try {
			// Get a DocumentBuilder from the factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();

			URL url = new URL(offsetLookupURL);
			URLConnection conn = url.openConnection();
			is = conn.getInputStream();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();

			// Scans the children of the document's first child and stops at the first element
			// named offset.
			NodeList nlTop = doc.getChildNodes().item(0).getChildNodes();
			for(int idx = 0; idx < nlTop.getLength(); idx++){
				Node nOffset = nlTop.item(idx);
				if(nOffset.getNodeName().equals("offset")){
					offset = Integer.parseInt(getNodeValue(nOffset));
					break;
				}
			}

		} catch (Exception e) {
		}
		finally{
			try{
				if(is != null)
					is.close();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		
		return offset;
	}
	
	
	//creates a repeating background alarm every 2 hours if none is registered yet
    public static void startClearSkyAlerts(Context context){
    	// The alarm is scheduled only when no matching PendingIntent exists. Repeated calls
    	// therefore leave the current schedule alone instead of pushing the first trigger another
    	// two hours later.
    	if(Provider.isAlarmBroadcastRegistered(context, Provider.ACTION_NAME, AlarmReceiver.class) == false){

    		// On API 26 and later the channel has to exist before either notification builder can
    		// post to CHANNEL_ID.
    		createNotificationChannel(context);

	    	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	Intent intent = new Intent(Provider.ACTION_NAME);
	    	intent.setClass(context, AlarmReceiver.class);
	    	// Request code 0, this action and AlarmReceiver together must match the intent in
	    	// isAlarmBroadcastRegistered, or the registration check will not find this
	    	// PendingIntent.
	    	PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

	    	// RTC_WAKEUP uses wall clock time and wakes the device. The first trigger comes about
	    	// two hours from now and the next ones about every two hours, because inexact alarms
	    	// can be batched by the system.
	    	alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + UPDATE_DELAY, UPDATE_INTERVAL, alarmIntent);

    	}
    	
    }
    
    
    
    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this check reports
     * whether one exists without changing anything.
     */
    public static boolean isAlarmBroadcastRegistered(Context context, String alarmAction, Class cls) {
        Intent intent = new Intent(alarmAction);
        intent.setClass(context, cls);

        PendingIntent isRegistered = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

        return isRegistered != null;
    }
    
    
    public static void stopClearSkyAlerts(Context context){
    	if(isAlarmBroadcastRegistered(context, Provider.ACTION_NAME, AlarmReceiver.class) == true){
	    	AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	Intent intent = new Intent(Provider.ACTION_NAME);
	    	intent.setClass(context, AlarmReceiver.class);
	    	PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
	    	// Cancelling only the alarm would leave the PendingIntent in place, and the
	    	// registration check would still return true.
	    	alarmMgr.cancel(alarmIntent);
	    	// Cancelling the PendingIntent itself makes isAlarmBroadcastRegistered return false,
	    	// so a later startClearSkyAlerts can schedule the alarm again.
	    	alarmIntent.cancel();
    	}
    }

    /**
     * Returns at once and does the fetch and the checks on a new thread, because GetDataSeries
     * makes a blocking network call.
     */
    public static void CheckForNotifications(final Context ctx){
        /******************************************************************
         This runs on a background thread, grabs the user's preferences and attempts
         to alert them when the forecast matches their observing
         preferences
        *******************************************************************/

        new Thread(new Runnable() {
            @Override
            public void run() {
                UserPrefs prefs = Provider.GetPrefs(ctx);

                Double dblLat = null;
                Double dblLong = null;
                Integer offset = null;
                // Without a saved location both coordinates stay null and the thread ends without
                // fetching.
                if(prefs.currentLocation != null){
                    dblLat = (double)prefs.currentLocation.dblLat;
                    dblLong = (double)prefs.currentLocation.dblLong;
                    offset = prefs.currentLocation.offset;
                }

                if(dblLat != null && dblLong != null){

                    String timerFeedURL = ctx.getString(R.string.mainTimerFeedURL);
                    // The main feed URL takes longitude first and then latitude.
                    timerFeedURL = String.format(timerFeedURL, String.valueOf(dblLong), String.valueOf(dblLat));

                    Date dtNow = new Date();
                    // With the default LastAlert at the epoch, this is the whole current time in
                    // milliseconds, which passes the gap check.
                    long millisSinceLastAlert = new Date().getTime() - prefs.LastAlert.getTime();
                    int millisPerHour = 1000 * 60 * 60;

                    // For example, AlertMinHoursSinceLastAlert 3 needs more than 10,800,000 ms
                    // since the last alert. The hour window uses the device's local hour and
                    // includes both ends, so min 20 and max 23 allows 20:00 to 23:59. If min is
                    // greater than max, no hour passes.
                    if(millisSinceLastAlert > prefs.AlertMinHoursSinceLastAlert * millisPerHour
                            && dtNow.getHours() >= prefs.AlertMinHour && dtNow.getHours() <= prefs.AlertMaxHour){

                        ArrayList<DataPoint> dps = null;
                        try{
                            //try fetching using the default connection
                            dps = Provider.GetDataSeries(timerFeedURL, dblLong, dblLat, offset);
                        }catch(SocketException se){
                            //this will fire any time the service cannot be reached via its primary domain name
                            Provider.NotifyStartApp(ctx);
                            return; //quit because there's nothing more to be done
                        }
                        // A null result means the primary host answered with nothing usable or the
                        // parse failed, so the same request is tried once more against the
                        // alternate address.
                        if(dps == null){
                            String altURL = timerFeedURL.replace("www.7timer.com", ctx.getString(R.string.ip_alt));
                            try{
                                dps = Provider.GetDataSeries(altURL, dblLong, dblLat, offset);
                            }catch(SocketException se){
                                //this will fire any time the service cannot be reached via its alternate address
                                Provider.NotifyStartApp(ctx);
                                return; //quit because there's nothing more to be done
                            }
                        }
                        if (dps != null){

                            //the fetch worked, so reset the background error count
                            Provider.SaveBackgroundErrorCount(ctx, 0);

                            // Points are checked in feed order and only the first one that
                            // qualifies raises an alert. A point qualifies when it is newer than
                            // the last alerted point, at or under each limit, not in the past and
                            // within AlertMaxHoursInAdvance. For example, 96 hours allows up to
                            // 345,600,000 ms ahead.
                            for(DataPoint dp : dps){
                                //don't act on old readings
                                if(dp.timeStamp.getTime() > prefs.LastTimeStampSeen
                                        && dp.cloudCover <= prefs.AlertMaxCloudCover
                                        && dp.transparency <= prefs.AlertMaxTransparency
                                        && dp.seeing <= prefs.AlertMaxSeeing
                                        && dp.timeStamp.getTime() >= dtNow.getTime()
                                        && dp.timeStamp.getTime() - dtNow.getTime() <= prefs.AlertMaxHoursInAdvance * (1000 * 60 * 60)){

                                    // When AlertOnlyWhenDark is set, the point also needs a
                                    // negative zenith angle from its SunPosition.
                                    if(prefs.AlertOnlyWhenDark == false || dp.sunPos.getZenithAngle() < 0){
                                        //if there's a cloud clear - alert the user and quit the rest of the loop
                                        //this thread is launched again by the next alarm
                                        prefs.LastAlert = new Date();
                                        prefs.LastTimeStampSeen = dp.timeStamp.getTime();
                                        Provider.SavePrefs(ctx, prefs);

                                        //now display the message
                                        Provider.DisplayNotificationMessage(ctx, dp);
                                        return; //quit because there's nothing more to be done
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Counts a failed fetch. A stored count of 6 becomes 7 here, which is over the limit, so the
     * restart notification is posted and 0 is stored. The seventh consecutive failure is therefore
     * the one that shows it.
     */
    private static void NotifyStartApp(Context ctx){
        //if we get here, the app failed to reach the service
        //count consecutive failures and ask the user to start the app
        //once there have been more than 6 of them
        int errCount = Provider.GetBackgroundErrorCount(ctx) + 1;
        if(errCount > 6){
            NotificationManager NM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent startAppIntent = new Intent(ctx, Main2.class);
            PendingIntent PI = PendingIntent.getActivity(ctx, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // This uses the same notification id as the clear sky alert, so either notification
            // replaces the other if it is still showing.
            NM.notify(R.id.app_notification_id,
                    new NotificationCompat.Builder(ctx.getApplicationContext(), CHANNEL_ID)
                            .setSmallIcon(R.drawable.notify)
                            .setContentTitle("Astro Panel")
                            .setContentText(ctx.getString(R.string.notify_restart_app))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.notify_restart_app)))
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(PI)
                            .setAutoCancel(true).build());
            errCount = 0;
        }

        Provider.SaveBackgroundErrorCount(ctx, errCount);
    }

    /**
     * Posts the alert with a random line followed by the point's time in brackets. The time is
     * formatted as weekday, "at", the hour with its AM/PM marker and the zone, for example "Clear
     * sky alert! [Sat at 11PM GMT]", using the device's default zone.
     */
    private static void DisplayNotificationMessage(Context ctx, DataPoint dp){
        NotificationManager NM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE 'at' ha z");
        String strMessage = GetRandomMessage();
        strMessage = strMessage.concat(" [").concat(sdf.format(dp.timeStamp)).concat("]");
        Intent startAppIntent = new Intent(ctx, Main2.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for both notifications
        // and refreshes its extras.
        PendingIntent PI = PendingIntent.getActivity(ctx, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NM.notify(R.id.app_notification_id,
                new NotificationCompat.Builder(ctx.getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.notify)
                        .setContentTitle("Clear sky alert")
                        .setContentText(strMessage)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(PI)
                        .setAutoCancel(true).build());
    }

    private static void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.channel_name);
            String description = ctx.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }


    /**
     * Math.random() * 10 truncated gives 0 to 9. Cases 0 to 8 each pick one line, and 9 matches no
     * case and keeps the initial text. "Clear sky alert!" therefore comes up with a chance of 2 in
     * 10 and each other line with 1 in 10.
     */
    private static String GetRandomMessage(){
        String strMessage = "Clear sky alert!";

        int random = (int)(Math.random() * 10);

        switch(random){
            case 0:
                strMessage = "Clear sky alert!";
                break;
            case 1:
                strMessage = "Whip your scope out!";
                break;
            case 2:
                strMessage = "Overservatortunity!";
                break;
            case 3:
                strMessage = "Clear sky scoped out!";
                break;
            case 4:
                strMessage = "...and the clouds parted!";
                break;
            case 5:
                strMessage = "I'm seeing stars!";
                break;
            case 6:
                strMessage = "You might be foregoing some sleep!";
                break;
            case 7:
                strMessage = "Unpack your eyepieces!";
                break;
            case 8:
                strMessage = "Cosmic Contingency!";
                break;
        }

        return strMessage;

    }

}
