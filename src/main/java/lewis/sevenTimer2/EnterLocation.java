/*
 * Reads a latitude and longitude typed by the user when OK is pressed and returns them to the
 * calling activity as float extras with RESULT_OK. If the remember box is ticked, the pair is
 * first stored through Provider as the current location in the user preferences. Input that fails
 * to parse shows an error dialog and keeps the screen open.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class EnterLocation extends Activity {
	private EditText txtLat;
	private EditText txtLong;
	private CheckBox chkRemember;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //sets the content view to the .xml for this window
        setContentView(R.layout.enter_location);

        //get buttons
        final Button btnOK = (Button) this.findViewById(R.id.btnOK);
        
        //get EditText Views
        txtLat = (EditText) this.findViewById(R.id.txtLat);
        txtLong = (EditText) this.findViewById(R.id.txtLong);
        
        //get Checkboxes
        chkRemember = (CheckBox) this.findViewById(R.id.chkRemember);
        
        //set onclick listeners
        btnOK.setOnClickListener(okClick);
}

	/**
	 * Parsing, the optional save and the result all run inside one try, so a failure at any step
	 * leaves no result set and the activity stays open.
	 */
	private View.OnClickListener okClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Empty or non-numeric text makes Float.parseFloat throw, and so does any exception
			// from loading or saving preferences; each lands in the single catch below.
			try {
				
				//get values
				float fltLat = Float.parseFloat(txtLat.getText().toString());
				float fltLong = Float.parseFloat(txtLong.getText().toString());
				
				//if checkbox checked, save settings
				if(chkRemember.isChecked()){
					//get user prefs
					UserPrefs objPrefs = Provider.GetPrefs(EnterLocation.this);
					// A fresh UserPrefLocation replaces whatever location was stored before; only
					// the lat and long fields are set on it.
					objPrefs.currentLocation = new UserPrefLocation();
					objPrefs.currentLocation.dblLat = fltLat;
					objPrefs.currentLocation.dblLong = fltLong;
					
					//save
					Provider.SavePrefs(EnterLocation.this, objPrefs);
					
				}
				
				//close the calling Activity and return values
				Intent i = new Intent();
				
				// The caller must read these extras as floats under the keys "lat" and "long".
				i.putExtra("lat", fltLat);
				i.putExtra("long", fltLong);
				
				// setResult has to run before finish, or the calling activity would not receive
				// the values.
				setResult(RESULT_OK, i);
				finish();		        
		        
				
			} catch (Exception ex) {
				alertbox("Error", "Sorry, there was an error. Did you enter a valid long and lat?");
			}
			
		}
	};
	
	/**
	 * Shows a cancelable dialog with one OK button whose handler is empty, so pressing OK or back
	 * only dismisses it.
	 */
	private void alertbox(String title, String strMsg) {
		new AlertDialog.Builder(this)
				.setMessage(strMsg)
				.setTitle(title)
				.setCancelable(true)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
}
