/*
 * Lets the user enter a latitude, longitude and name, optionally filling the coordinates from the
 * device's last known location, and returns them to the caller with an offset from
 * Provider.GetOffset. okClick parses and checks the input, shows a progress dialog and starts a
 * worker thread. That thread stores the offset in c_offset and signals offsetGot, which runs on
 * the main thread, closes the dialog, puts lat, long, name, offset and a refresh flag in the
 * result intent and finishes. The c_ fields carry the values between these steps.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class AddLocation extends Activity {
	private EditText txtLat;
	private EditText txtLong;
	private EditText txtName;
	/**
	 * Cached fix from the best enabled provider, set in onCreate; btnCurrent stays enabled only
	 * when this is non-null, so currentClick never runs with it null.
	 */
	private Location locLast;
	private ImageButton btnCurrent;
	private float currentLat;
	private float currentLong;
	/**
	 * Written by okClick and the worker thread, read by offsetGot once the thread signals.
	 */
	private String c_name;
	private int c_offset;
	private float c_fltLat;
	private float c_fltLong;
	private LocationManager locManager;
	Provider objDP;
	ProgressDialog pd;
	private View.OnClickListener currentClick
	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			txtLat.setText(String.valueOf(locLast.getLatitude()));
			txtLong.setText(String.valueOf(locLast.getLongitude()));

		}
	};
	private View.OnClickListener okClick
	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try
			{
				//Get values
				c_fltLat = Float.parseFloat(txtLat.getText().toString());
				c_fltLong = Float.parseFloat(txtLong.getText().toString());
				// Coordinates are parsed first, so an empty or non-numeric lat or long throws into
				// the catch and shows the error alert even when the name is also blank.
				if (txtName.getText() == null
						|| txtName.getText().toString() == null
						|| txtName.getText().toString().equals("")
				)
				{
					alertbox("Validation", "Please enter a name for this location");
					return;
				}

				//Look up the timezone offset in the background, then return the location
				c_name = txtName.getText().toString();
				pd = ProgressDialog.show(AddLocation.this, "Please wait", "Looking up timezone offest...");
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Runs off the main thread; longitude is passed before latitude. The field
						// is set before the message is sent, so offsetGot reads the looked-up
						// value.
						c_offset = objDP.GetOffset(c_fltLong, c_fltLat);
						offsetGot.sendEmptyMessage(0);
					}
				}).start();
			}
			catch(Exception ex)
			{
				alertbox("Error", "Sorry, there was an error. Did you enter a valid long, lat and name?");
			}
		}
	};
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may close the
	 * dialog and finish the activity; only the arrival of the message matters, not its contents.
	 */
	private Handler offsetGot = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			Intent intentMyLocation = new Intent();
			intentMyLocation.putExtra("lat", c_fltLat);
			intentMyLocation.putExtra("long", c_fltLong);
			intentMyLocation.putExtra("name", c_name);
			intentMyLocation.putExtra("offset", c_offset);
			intentMyLocation.putExtra("refresh", true);

			setResult(RESULT_OK, intentMyLocation);
			finish();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_location);

		objDP = new Provider(this);
		Button btnOK = (Button) findViewById(R.id.btnOK);
		txtLat = (EditText) findViewById(R.id.txtLat);
		txtLong = (EditText) findViewById(R.id.txtLong);
		txtName = (EditText) findViewById(R.id.txtName);
		btnCurrent = (ImageButton) findViewById(R.id.btnCurrent);

		btnOK.setOnClickListener(okClick);

		//Get received location
		currentLat = getIntent().getFloatExtra("lat", 0);
		currentLong = getIntent().getFloatExtra("long", 0);

		//Setup location manager, determine current location
		locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		// Asks for a coarse, low-power enabled provider; null means none is enabled, which leaves
		// the button disabled.
		String providerName = locManager.getBestProvider(c, true);
		if (providerName != null)
		{
			btnCurrent.setEnabled(true);
			btnCurrent.setOnClickListener(currentClick );
			// Only the cached fix is used and no updates are requested, so the button reflects
			// whatever the provider last stored.
			locLast = locManager.getLastKnownLocation(providerName);
			if (locLast == null)
			{
				//Dont show current boton
				btnCurrent.setEnabled(false);
			}
		}
		else
		{
			btnCurrent.setEnabled(false);
		}
	}
	
    private void alertbox(String title, String mymessage)
    {
            new AlertDialog.Builder(AddLocation.this)
              .setMessage(mymessage)
              .setTitle(title)
              .setCancelable(true)
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton){}
              })
              .show();
    }
}
