/*
 * Settings screen that loads the stored preferences into its spinners, check boxes, radio buttons
 * and icon views, and writes them back when the user leaves through OK or Back. Saved locations
 * are shown in a spinner whose position 0 is always a "Device Location" entry added in memory by
 * PopulateLocations, so stored indexes are shifted by one. Adding a location and picking an alert
 * icon each run as a separate activity, and their answers come back through onActivityResult. Save
 * builds the result intent, whose "refresh" extra compares the location, temperature unit and GPS
 * choice with the values captured on the first onResume.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;

public class MySettingsActivity extends Activity {
	/**
	 * Coordinates received from the launching intent (0 when absent), passed on unchanged to the
	 * add-location screen.
	 */
	float  currentLat;
	float  currentLong;
	Spinner spLocations;
	Button btnNewLocation;
	Button btnDeleteLocation;
	Button btnOK;
	private CheckBox chkGPS;
	
	private Spinner spMinHour;
	private Spinner spMaxHour;
	private Spinner spMaxHoursInAdvance;
	private Spinner spMinHourseSinceAlert;
	private ImageView ivCloudCover;
	private ImageView ivSeeing;
	private ImageView ivTransparency;
	private CheckBox chkNightOnly;
	private RadioButton rgTempUnitC;
	private RadioButton rgTempUnitF;
	 /**
	  * Spinner position of the stored current location when the list was last populated, compared
	  * in Save to decide whether a refresh is needed.
	  */
	 private int oldLocIndex;
	Provider provider;
	
	/**
	 * Location list bound to spLocations; while on screen it holds the "Device Location" entry at
	 * index 0 followed by the stored locations.
	 */
	private ArrayList<UserPrefLocation> locations;
	
	/**
	 * Request codes that onActivityResult uses to tell the add-location result from the
	 * icon-selection result.
	 */
	private final static int PICK_LOCATION = 1;
	private final static int SELECT_ICON = 2;
	
	
	/**
	 * In-memory preferences edited by the icon picker and by Save, and written back to storage
	 * only in Save.
	 */
	private UserPrefs prefs;
	/**
	 * Spinner position to select on the next onResume after a location is added; 0 means nothing
	 * is pending.
	 */
	private int intNewSelection = 0;
	/**
	 * Baseline temperature unit and GPS choice, null until the first onResume fills them, so
	 * returning from child screens does not move the baseline.
	 */
	private String oldTempUnit = null;


	private Boolean oldGPS;

	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        spLocations = (Spinner)findViewById(R.id.spLocations);
        btnNewLocation = (Button)findViewById(R.id.btnAddLocation);
        btnDeleteLocation = (Button)findViewById(R.id.btnDeleteLocation)       ;
        chkGPS  = (CheckBox)findViewById(R.id.chkGPS);
        btnOK =(Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(okClick);
        btnDeleteLocation.setOnClickListener(deleteLocationClick);

        spMinHour = (Spinner)findViewById(R.id.spMinHour);
        spMaxHour = (Spinner)findViewById(R.id.spMaxHour);
        spMaxHoursInAdvance = (Spinner)findViewById(R.id.spMaxHoursInAdvance);
        spMinHourseSinceAlert = (Spinner)findViewById(R.id.spMinHourseSinceAlert);
        ivCloudCover = (ImageView)findViewById(R.id.ivCloudCover);
        ivSeeing = (ImageView)findViewById(R.id.ivSeeing);
        ivTransparency = (ImageView)findViewById(R.id.ivTransparency);
        chkNightOnly = (CheckBox)findViewById(R.id.chkNightOnly);
        rgTempUnitC = (RadioButton)findViewById(R.id.rgTempUnitC);
        rgTempUnitF = (RadioButton)findViewById(R.id.rgTempUnitF);
        
        //load prefs and populate controls
        prefs = Provider.GetPrefs(this);
        
        // Hours 0 to 23 are stored at the same index, so the stored hour is passed straight to
        // setSelection.
        Integer[] arrHours = new Integer[24];
        for(int i=0;i<24;i++){
        	arrHours[i]=i;
        }
        ArrayAdapter aaHours = new ArrayAdapter(this,android.R.layout.simple_spinner_item,arrHours);
        spMinHour.setAdapter(aaHours);
        spMinHour.setSelection(prefs.AlertMinHour);
        spMaxHour.setAdapter(aaHours);
        spMaxHour.setSelection(prefs.AlertMaxHour);
        
        // Holds 8 to 96, 89 values, at index value minus 8, e.g. a stored 48 selects position 40.
        Integer[] arrHoursInAdvance = new Integer[89];
        for(int i=8;i<97;i++){
        	arrHoursInAdvance[i-8]=i;
        }
        ArrayAdapter aaHoursInAdvance = new ArrayAdapter(this,android.R.layout.simple_spinner_item,arrHoursInAdvance);
        spMaxHoursInAdvance.setAdapter(aaHoursInAdvance);
        spMaxHoursInAdvance.setSelection(prefs.AlertMaxHoursInAdvance -8);
        
        // Holds 1 to 12 at index value minus 1, e.g. a stored 3 selects position 2.
        Integer[] arrHoursSinceAlert = new Integer[12];
        for(int i=1;i<13;i++){
        	arrHoursSinceAlert[i-1]=i;
        }
        ArrayAdapter aaHoursSinceAlert = new ArrayAdapter(this,android.R.layout.simple_spinner_item,arrHoursSinceAlert);
        spMinHourseSinceAlert.setAdapter(aaHoursSinceAlert);
        spMinHourseSinceAlert.setSelection(prefs.AlertMinHoursSinceLastAlert-1);


        // Each set*Icon call below leaves a drawable ID in the view's tag, which iconClick reads
        // back to know which setting and level was tapped.
        ivCloudCover.setOnClickListener(iconClick);
        setCloudIcon(prefs.AlertMaxCloudCover);
        ivSeeing.setOnClickListener(iconClick);
        setSeeingIcon(prefs.AlertMaxSeeing);
        ivTransparency.setOnClickListener(iconClick);
        setTransparencyIcon(prefs.AlertMaxTransparency);
        
        chkNightOnly.setChecked(prefs.AlertOnlyWhenDark);
        // If the stored unit is neither "C" nor "F", both buttons stay unchecked and Save keeps
        // the old unit.
        rgTempUnitC.setChecked(prefs.TemperatureUnit.equals("C"));
        rgTempUnitF.setChecked(prefs.TemperatureUnit.equals("F"));


        provider = new Provider(this);
        btnNewLocation.setOnClickListener(newLocationClick);
        chkGPS.setChecked(prefs.tryGPS);
        
        //Get the current lat long passed in so we can pass it to the location activity
        currentLat =  getIntent().getFloatExtra("lat", 0);
        currentLong =  getIntent().getFloatExtra("long", 0);
        
           
    }
	/**
	 * Maps a cloud-cover level 0 to 8 to its drawable and stores that drawable ID as the tag; any
	 * other value changes only the tag, to icon_unknown, and leaves the image as it was.
	 */
	private void setCloudIcon(int value)
	{
		switch(value)
		{
		case 0:
			ivCloudCover.setImageResource( R.drawable.cloud_icon0_8);
			ivCloudCover.setTag(R.drawable.cloud_icon0_8);
			break;
		case 1:
			ivCloudCover.setImageResource( R.drawable.cloud_icon1_8);
			ivCloudCover.setTag(R.drawable.cloud_icon1_8);
			break;
		case 2:
			ivCloudCover.setImageResource( R.drawable.cloud_icon2_8);
			ivCloudCover.setTag(R.drawable.cloud_icon2_8);
			break;
		case 3:
			ivCloudCover.setImageResource( R.drawable.cloud_icon3_8);
			ivCloudCover.setTag(R.drawable.cloud_icon3_8);
			break;
		case 4:
			ivCloudCover.setImageResource( R.drawable.cloud_icon4_8);
			ivCloudCover.setTag(R.drawable.cloud_icon4_8);
			break;
		case 5:
			ivCloudCover.setImageResource( R.drawable.cloud_icon5_8);
			ivCloudCover.setTag(R.drawable.cloud_icon5_8);
			break;
		case 6:
			ivCloudCover.setImageResource( R.drawable.cloud_icon6_8);
			ivCloudCover.setTag(R.drawable.cloud_icon6_8);
			break;
		case 7:
			ivCloudCover.setImageResource( R.drawable.cloud_icon7_8);
			ivCloudCover.setTag(R.drawable.cloud_icon7_8);
			break;
		case 8:
			ivCloudCover.setImageResource( R.drawable.cloud_icon8_8);
			ivCloudCover.setTag(R.drawable.cloud_icon8_8);
			break;
		default:
			ivCloudCover.setTag(R.drawable.icon_unknown);
		}
		
		
	}
	/**
	 * Same mapping as setCloudIcon for seeing levels 1 to 8; 0 and values out of range fall to the
	 * icon_unknown tag.
	 */
	private void setSeeingIcon(int value)
	{
		switch(value)
		{
		case 1:
			ivSeeing.setImageResource( R.drawable.seeing_1);
			ivSeeing.setTag(R.drawable.seeing_1);
			break;
		case 2:
			ivSeeing.setImageResource( R.drawable.seeing_2);
			ivSeeing.setTag(R.drawable.seeing_2);
			break;
		case 3:
			ivSeeing.setImageResource( R.drawable.seeing_3);
			ivSeeing.setTag(R.drawable.seeing_3);
			break;
		case 4:
			ivSeeing.setImageResource( R.drawable.seeing_4);
			ivSeeing.setTag(R.drawable.seeing_4);
			break;
		case 5:
			ivSeeing.setImageResource( R.drawable.seeing_5);
			ivSeeing.setTag(R.drawable.seeing_5);
			break;
		case 6:
			ivSeeing.setImageResource( R.drawable.seeing_6);
			ivSeeing.setTag(R.drawable.seeing_6);
			break;
		case 7:
			ivSeeing.setImageResource( R.drawable.seeing_7);
			ivSeeing.setTag(R.drawable.seeing_7);
			break;
		case 8:
			ivSeeing.setImageResource( R.drawable.seeing_8);
			ivSeeing.setTag(R.drawable.seeing_8);
			break;
		default:
			ivSeeing.setTag(R.drawable.icon_unknown);
		}
		
		
	}
	/**
	 * Same mapping for transparency levels 1 to 8, with the icon_unknown tag for any other value.
	 */
	private void setTransparencyIcon(int value)
	{
		switch(value)
		{
		case 1:
			ivTransparency.setImageResource( R.drawable.transparency_1);
			ivTransparency.setTag(R.drawable.transparency_1);
			break;
		case 2:
			ivTransparency.setImageResource( R.drawable.transparency_2);
			ivTransparency.setTag(R.drawable.transparency_2);
			break;
		case 3:
			ivTransparency.setImageResource( R.drawable.transparency_3);
			ivTransparency.setTag(R.drawable.transparency_3);
			break;
		case 4:
			ivTransparency.setImageResource( R.drawable.transparency_4);
			ivTransparency.setTag(R.drawable.transparency_4);
			break;
		case 5:
			ivTransparency.setImageResource( R.drawable.transparency_5);
			ivTransparency.setTag(R.drawable.transparency_5);
			break;
		case 6:
			ivTransparency.setImageResource( R.drawable.transparency_6);
			ivTransparency.setTag(R.drawable.transparency_6);
			break;
		case 7:
			ivTransparency.setImageResource( R.drawable.transparency_7);
			ivTransparency.setTag(R.drawable.transparency_7);
			break;
		case 8:
			ivTransparency.setImageResource( R.drawable.transparency_8);
			ivTransparency.setTag(R.drawable.transparency_8);
			break;
		default:
			ivTransparency.setTag(R.drawable.icon_unknown);
		}
		
		
	}
	
	
        @Override
        protected void onResume() {
         super.onResume();

         


         // Reloaded from storage each time, since PopulateLocations inserts the "Device Location"
         // entry again and a result from a child screen may have saved a change.
         locations = Provider.GetLocations(this);         
         
         PopulateLocations();
         if (oldTempUnit == null)
        	 oldTempUnit = prefs.TemperatureUnit;
         if (oldGPS == null)
        	 oldGPS = prefs.tryGPS;	 
         // A location added in onActivityResult is selected here, after the list has been rebuilt
         // with the new entry.
         if (intNewSelection != 0 && intNewSelection != spLocations.getSelectedItemPosition()){
        	 spLocations.setSelection(intNewSelection, true);
        	 intNewSelection = 0;
         }
              
        }
        /**
         * Runs before onResume when a child screen returns, so what it sets is picked up by the
         * reload there.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    		super.onActivityResult(requestCode, resultCode, intent); 
    		 switch(requestCode) {
             case (PICK_LOCATION) : {
                 if (resultCode == Activity.RESULT_OK) {
                	 UserPrefLocation pl = new UserPrefLocation();
                	 pl.dblLat = intent.getFloatExtra("lat", 0);
                	 pl.dblLong = intent.getFloatExtra("long", 0);
                	 pl.name = intent.getStringExtra("name");
                     pl.offset = intent.getIntExtra("offset", 0);
                     // The list still holds the "Device Location" entry at 0; it is removed so
                     // only real locations are saved. E.g. [Device, A, B] plus C gives [A, B, C]
                     // saved, and size 3 is C's position once onResume puts Device back at 0.
                     locations.add(pl);
                     locations.remove(0);
                     Provider.SaveLocations(locations, this);
                     intNewSelection = locations.size();     
                 }
                 break;
             }
             case (SELECT_ICON) : {
            	 // Only the in-memory prefs and the icon change here; the value is written to
            	 // storage when Save runs.
            	 if (resultCode == Activity.RESULT_OK) {
            		 String type = intent.getStringExtra("type");
            		 int value = intent.getIntExtra("value", 1);
                     if (type.equals("CloudCover")){
                    	 setCloudIcon(value);
                    	 prefs.AlertMaxCloudCover = value;
                     }
                     else if (type.equals("Seeing")) {
                    	 setSeeingIcon(value);
                    	 prefs.AlertMaxSeeing = value;
                     }
                     else if (type.equals("Transparency")) {
                    	 setTransparencyIcon(value);
                    	 prefs.AlertMaxTransparency = value;
                     }
            	 }
            		 
            		 
            	 }
            	 
            	 
         }
        }	        
	 
	/**
	 * Puts the "Device Location" entry at index 0, binds the list to the spinner, then selects the
	 * entry whose latitude, longitude and name all equal the stored current location. The
	 * comparison uses the preferences read back from storage, not the edited prefs field; with no
	 * stored location, index 0 is recorded, and with no match the spinner and oldLocIndex keep
	 * their previous values.
	 */
	private void PopulateLocations()
	{
		// add a default location option to the top of the list
		UserPrefLocation pl = new UserPrefLocation();
		pl.name="Device Location";
		locations.add(0, pl);
        ArrayAdapter aa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,locations);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLocations.setAdapter(aa);
        UserPrefs prefs = Provider.GetPrefs(this);

        if (prefs.currentLocation != null)
        {
        int i=0;
         for (UserPrefLocation location: locations)
         {
        	 if (location.dblLat == prefs.currentLocation.dblLat && location.dblLong == prefs.currentLocation.dblLong && location.name.equals(prefs.currentLocation.name))
        	 {
        		 oldLocIndex = i;
        		 spLocations.setSelection(i);
        		 return;
        	 }
        	 i++;
        	 
         
         }
        }
        else
        	oldLocIndex = 0;
        
	}
	
	/**
	 * Opens the add-location screen with the coordinates received at start; the result arrives in
	 * onActivityResult as PICK_LOCATION.
	 */
	private OnClickListener newLocationClick = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	Intent myIntent = new Intent(MySettingsActivity.this, AddLocation.class);
	    	myIntent.putExtra("lat", currentLat);
	    	myIntent.putExtra("long", currentLong);
	    	startActivityForResult(myIntent, PICK_LOCATION);
	    	
	    	
	    }
	};
	/**
	 * Asks for confirmation, then removes the entry at the selected spinner position from the
	 * in-memory list, saves that list, and posts to locationDeleted to rebuild the spinner.
	 */
	private OnClickListener deleteLocationClick = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	new AlertDialog.Builder(MySettingsActivity.this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Confirm")
	        .setMessage("Delete location; are you sure?")
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	    {

	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	locations.remove(spLocations.getSelectedItemPosition());
	        	Provider.SaveLocations(locations,MySettingsActivity.this);
	        	locationDeleted.sendEmptyMessage(0);
	        }

	    })
	    .setNegativeButton("No", null)
	    .show();
	    	
	    	
	    }
	};
	/**
	 * Created on the thread that builds the activity, so the reload runs there as a separate
	 * message after the dialog click returns, then selects "Device Location".
	 */
	private Handler locationDeleted = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	locations = Provider.GetLocations(MySettingsActivity.this);
			PopulateLocations();
        	spLocations.setSelection(0, true);
        	
      
        }
	};
	
	
	
	/**
	 * Save sets the activity result before finish, so the caller receives the "refresh" extra.
	 */
	private OnClickListener okClick = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	Save();
	    	finish();
	    }
	};
	/**
	 * Turns the tapped view's tag back into a setting type and level and opens the icon key with
	 * selection enabled. Every icon view has a tag from the set*Icon calls in onCreate; the
	 * icon_unknown tag opens the key on Seeing level 1. The choice returns as SELECT_ICON.
	 */
	private OnClickListener iconClick = new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    int value = -1;
	    String type = null;
	    // The tag holds a boxed drawable ID, so its string form parses back to the same int the
	    // cases compare against.
	    switch(Integer.parseInt(String.valueOf(v.getTag())))
	    {

	    case R.drawable.cloud_icon0_8:
	    	type = "CloudCover";
	    	value = 0;
	    	break;
	    case R.drawable.cloud_icon1_8:
	    	type = "CloudCover";
	    	value = 1;
	    	break;
	    case R.drawable.cloud_icon2_8:
	    	type = "CloudCover";
	    	value = 2;
	    	break;
	    case R.drawable.cloud_icon3_8:
	    	type = "CloudCover";
	    	value = 3;
	    	break;
	    case R.drawable.cloud_icon4_8:
	    	type = "CloudCover";
	    	value = 4;
	    	break;
	    case R.drawable.cloud_icon5_8:
	    	type = "CloudCover";
	    	value = 5;
	    	break;
	    case R.drawable.cloud_icon6_8:
	    	type = "CloudCover";
	    	value = 6;
	    	break;
	    case R.drawable.cloud_icon7_8:
	    	type = "CloudCover";
	    	value = 7;
	    	break;
	    case R.drawable.cloud_icon8_8:
	    	type = "CloudCover";
	    	value = 8;
	    	break;
	    case R.drawable.seeing_1:
	    	type = "Seeing";
	    	value = 1;
	    	break;
	    case R.drawable.seeing_2:
	    	type = "Seeing";
	    	value = 2;
	    	break;
	    case R.drawable.seeing_3:
	    	type = "Seeing";
	    	value = 3;
	    	break;
	    case R.drawable.seeing_4:
	    	type = "Seeing";
	    	value = 4;
	    	break;
	    case R.drawable.seeing_5:
	    	type = "Seeing";
	    	value = 5;
	    	break;
	    case R.drawable.seeing_6:
	    	type = "Seeing";
	    	value = 6;
	    	break;
	    case R.drawable.seeing_7:
	    	type = "Seeing";
	    	value = 7;
	    	break;
	    case R.drawable.seeing_8:
	    	type = "Seeing";
	    	value = 8;
	    	break;
	    case R.drawable.transparency_1:
	    	type = "Transparency";
	    	value =1;
	    	break;
	    case R.drawable.transparency_2:
	    	type = "Transparency";
	    	value =2;
	    	break;
	    case R.drawable.transparency_3:
	    	type = "Transparency";
	    	value =3;
	    	break;
	    case R.drawable.transparency_4:
	    	type = "Transparency";
	    	value =4;
	    	break;
	    case R.drawable.transparency_5:
	    	type = "Transparency";
	    	value =5;
	    	break;
	    case R.drawable.transparency_6:
	    	type = "Transparency";
	    	value =6;
	    	break;
	    case R.drawable.transparency_7:
	    	type = "Transparency";
	    	value =7;
	    	break;
	    case R.drawable.transparency_8:
	    	type = "Transparency";
	    	value =8;
	    	break;
	    case R.drawable.icon_unknown:
			value = 1;
			type = "Seeing";
			break;
	    }
    		Intent intent = new Intent(MySettingsActivity.this, IconKey.class);
    		Bundle bundle = new Bundle();
    		bundle.putString("type", type);
    		bundle.putInt("value",value);
    		bundle.putBoolean("enableSelection", true);
    		intent.putExtras(bundle);
    		startActivityForResult(intent,SELECT_ICON);
	    }
	    };
	    
		/**
		 * Back also saves and sets the result, so leaving without OK still keeps the changes.
		 */
		@Override
		public void onBackPressed() {
			Save();
			super.onBackPressed();
		}
	/**
	 * Position 0 is the "Device Location" entry and is stored as no current location; other
	 * positions are read from the list that contains that entry, so the index needs no shift.
	 */
	private void Save(){
		int newLocIndex = spLocations.getSelectedItemPosition();
		if (newLocIndex != 0)
    		prefs.currentLocation = locations.get(newLocIndex);
    	else
    		prefs.currentLocation = null;
		// Each spinner item is an Integer, so its text parses back to the chosen value, e.g.
		// position 40 of the advance spinner gives 48.
		prefs.AlertMinHour = Integer.valueOf(spMinHour.getSelectedItem().toString());
		prefs.AlertMaxHour = Integer.valueOf(spMaxHour.getSelectedItem().toString());
		prefs.AlertMaxHoursInAdvance = Integer.valueOf(spMaxHoursInAdvance.getSelectedItem().toString());
		prefs.AlertMinHoursSinceLastAlert = Integer.valueOf(spMinHourseSinceAlert.getSelectedItem().toString());
		prefs.AlertOnlyWhenDark = chkNightOnly.isChecked();
		
		if (rgTempUnitC.isChecked())
			prefs.TemperatureUnit = "C";
		else if (rgTempUnitF.isChecked())
			prefs.TemperatureUnit = "F";  
		prefs.tryGPS = chkGPS.isChecked();
		Provider.SavePrefs(this, prefs);
		Intent intent = new Intent();
		// A refresh is asked for when the location position, the temperature unit or the GPS
		// choice differs from the baseline captured on the first onResume.
		intent.putExtra("refresh", (oldLocIndex != newLocIndex || !prefs.TemperatureUnit.equals(oldTempUnit) || oldGPS.booleanValue() != prefs.tryGPS));
		setResult(Activity.RESULT_OK, intent);
	}
}
