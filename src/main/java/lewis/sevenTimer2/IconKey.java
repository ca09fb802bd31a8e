/*
 * Shows a key that explains one forecast icon. The launching intent supplies a "type" string and
 * an int "value"; onCreate uses type to pick a layout section to reveal, writes a text description
 * of the value's range and highlights the matching icon. The "moon" and "wind:" types carry extra
 * data inside the type string itself, after a colon. When the "enableSelection" extra is true, the
 * cloud, seeing and transparency icons become clickable, and a click returns that icon's tag value
 * and category as the result and closes the activity.
 */
package lewis.sevenTimer2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconKey extends Activity {
	
	private LinearLayout llCloudCover;
	private LinearLayout llSeeing;
	private LinearLayout llTransparency;
	private LinearLayout llHumidity;
	private LinearLayout llHumidityIcons;
	private LinearLayout llOverview;
	private LinearLayout llMoon;

	private TextView txtValueDescription;
	private TextView txtType;
	private TextView txtMoonAlt;
	private TextView txtMoonIllum;

	/**
	 * Draws the moon phase; it is only given a bitmap and a phase in the moon branch of onCreate.
	 */
	private MoonGraphic mgMoon;
	
	/**
	 * Set from the intent in onCreate, and checked again by each click listener before it returns
	 * a result.
	 */
	private boolean blnEnableSelection = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_key);
		
		// Both window dimensions are set to wrap content, so the key window takes the size of its
		// content instead of filling the screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    this.getWindow().setAttributes(params);
	    
		//set LL handles
	    llCloudCover = (LinearLayout) findViewById(R.id.llCloudCover);
	    llSeeing = (LinearLayout) findViewById(R.id.llSeeing);
	    llTransparency = (LinearLayout) findViewById(R.id.llTransparency);
	    llHumidity = (LinearLayout) findViewById(R.id.llHumidity);
	    llHumidityIcons = (LinearLayout) findViewById(R.id.llHumidityIcons);
	    llOverview = (LinearLayout) findViewById(R.id.llOverview);
	    llMoon = (LinearLayout) findViewById(R.id.llMoon);
	    
		//get TextBoxes
		txtType = (TextView) findViewById(R.id.txtType);
		txtValueDescription = (TextView) findViewById(R.id.txtValueDescription);
		txtMoonAlt = (TextView) findViewById(R.id.txtMoonAlt);
		txtMoonIllum = (TextView) findViewById(R.id.txtMoonIllum);
		
		//get moon image
		mgMoon = (MoonGraphic) findViewById(R.id.mgMoon);
		
    	// getExtras returns null when the intent carries no extras, and the next line would then
    	// throw.
    	final Bundle extras = getIntent().getExtras();
       	// A missing "type" extra gives null here, and the first type.equals below throws.
       	final String type = extras.getString("type");
       	// A missing "value" extra reads as 0.
       	final int value = extras.getInt("value");
       	// A missing flag reads as false, which leaves every icon without a click handler.
       	blnEnableSelection = extras.getBoolean("enableSelection");

		//hook up event handlers if applicable
		if(blnEnableSelection){
			//add click handlers
			View iconTMP;
			
			//cloud icons
			iconTMP = findViewById(R.id.cloud_icon0_8);
			// Each icon view must exist in the layout and carry an integer tag, because the
			// listener parses that tag as the value it returns.
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon1_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon2_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon3_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon4_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon5_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon6_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon7_8);
			iconTMP.setOnClickListener(selectCloud);
			iconTMP = findViewById(R.id.cloud_icon8_8);
			iconTMP.setOnClickListener(selectCloud);
			
			//seeing icons
			iconTMP = findViewById(R.id.seeing_1);
			// Eight seeing icons share one listener; the icon's own tag tells the listener which
			// level was picked.
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_2);
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_3);
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_4);
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_5);
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_6);
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_7);
			iconTMP.setOnClickListener(selectSeeing);
			iconTMP = findViewById(R.id.seeing_8);
			iconTMP.setOnClickListener(selectSeeing);
			
			//Transparency icons
			iconTMP = findViewById(R.id.transparency_1);
			// The transparency icons follow the same pattern as the seeing icons, with levels 1 to
			// 8.
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_2);
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_3);
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_4);
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_5);
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_6);
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_7);
			iconTMP.setOnClickListener(selectTransparency);
			iconTMP = findViewById(R.id.transparency_8);
			iconTMP.setOnClickListener(selectTransparency);
		}

		// Only one branch runs, and each branch reveals its own section, so exactly one key
		// section becomes visible when the type matches; any other type leaves every section as
		// laid out.
		if (type.equals("CloudCover")) {
			txtType.setText("Cloud Cover");
			// Cloud levels run 0 to 8. Any other value leaves the description text and every
			// highlight as laid out.
			llCloudCover.setVisibility(View.VISIBLE);
			switch (value) {
			case 0:
				txtValueDescription.setText("0%-6%");
				findViewById(R.id.cloud_icon0_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 1:
				txtValueDescription.setText("6%-19%");
				findViewById(R.id.cloud_icon1_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 2:
				txtValueDescription.setText("19%-31%");
				findViewById(R.id.cloud_icon2_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 3:
				txtValueDescription.setText("31%-44%");
				findViewById(R.id.cloud_icon3_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 4:
				txtValueDescription.setText("44%-56%");
				findViewById(R.id.cloud_icon4_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 5:
				txtValueDescription.setText("56%-69%");
				findViewById(R.id.cloud_icon5_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 6:
				txtValueDescription.setText("69%-81%");
				findViewById(R.id.cloud_icon6_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 7:
				txtValueDescription.setText("81%-94%");
				findViewById(R.id.cloud_icon7_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 8:
				txtValueDescription.setText("94%-100%");
				findViewById(R.id.cloud_icon8_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			}
		} else if (type.equals("Seeing")) {
			txtType.setText("Seeing");
			llSeeing.setVisibility(View.VISIBLE);
			// Seeing levels run 1 to 8; a 0 or any value outside that range leaves the description
			// empty and no icon highlighted.
			switch (value) {
			case 1:
				txtValueDescription.setText("<0.5\"");
				findViewById(R.id.seeing_1).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 2:
				txtValueDescription.setText("0.5\"-0.75\"");
				findViewById(R.id.seeing_2).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 3:
				txtValueDescription.setText("0.75\"-1\"");
				findViewById(R.id.seeing_3).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 4:
				txtValueDescription.setText("1\"-1.25\"");
				findViewById(R.id.seeing_4).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 5:
				txtValueDescription.setText("1.25\"-1.5\"");
				findViewById(R.id.seeing_5).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 6:
				txtValueDescription.setText("1.5\"-2\"");
				findViewById(R.id.seeing_6).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 7:
				txtValueDescription.setText("2\"-2.5\"");
				findViewById(R.id.seeing_7).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 8:
				txtValueDescription.setText(">2.5\"");
				findViewById(R.id.seeing_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			}
		} else if (type.equals("Transparency")) {
			txtType.setText("Transparency");
			llTransparency.setVisibility(View.VISIBLE);
			// Transparency also runs 1 to 8, and any other value highlights nothing.
			switch (value) {
			case 1:
				txtValueDescription.setText("<0.3");
				findViewById(R.id.transparency_1).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 2:
				txtValueDescription.setText("0.3-0.4");
				findViewById(R.id.transparency_2).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 3:
				txtValueDescription.setText("0.4-0.5");
				findViewById(R.id.transparency_3).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 4:
				txtValueDescription.setText("0.5-0.6");
				findViewById(R.id.transparency_4).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 5:
				txtValueDescription.setText("0.6-0.7");
				findViewById(R.id.transparency_5).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 6:
				txtValueDescription.setText("0.7-0.85");
				findViewById(R.id.transparency_6).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 7:
				txtValueDescription.setText("0.85-1");
				findViewById(R.id.transparency_7).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			case 8:
				txtValueDescription.setText(">1");
				findViewById(R.id.transparency_8).setBackgroundResource(R.drawable.selected_icon_background); 
				break;
			}
		} else if (type.equals("humidity")) {
			// The humidity section builds its 21 dots in code instead of taking them from the
			// layout, so it adds them to llHumidityIcons on each create.
			txtType.setText("Relative Humidity 2m");
			llHumidity.setVisibility(View.VISIBLE);
			
			// Converts 20dp to pixels; the result is both the side of each dot's square view and
			// the base for its padding. On a display with density 2.0 it is 40.
			int dipValueInPx = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			
			// One OvalShape is shared by every ShapeDrawable, and each drawable has its own paint
			// colour.
			OvalShape oval = new OvalShape();
			// Index i runs 0 to 20 inclusive, one dot per humidity step matching the description
			// switch below.
			for (int i = 0; i <= 20; i++) {
				
				ImageView iv = new ImageView(this);
				
				ShapeDrawable sd = new ShapeDrawable(oval);
				sd.setIntrinsicWidth(200);
				sd.setIntrinsicHeight(200);
				// Colour bands by index: 19 and 20 red, 18 orange, 16 and 17 yellow, 0 to 15
				// green.
				if(i > 18){
					sd.getPaint().setColor(Color.rgb(200, 0, 0));
				} else if(i > 17){
					sd.getPaint().setColor(Color.rgb(216, 154, 0));
				} else if(i > 15){
					sd.getPaint().setColor(Color.rgb(238, 228, 0));
				} else {
					sd.getPaint().setColor(Color.rgb(0, 160, 0));
				}
				
				// higher humidity gets less padding, so a larger dot
				float fltPercInverse = (1.0F - ((float) i / (float) 20)) * (float) dipValueInPx / 2.0F - 1.0F;
				// The padding comes from the computation above: (1 - i/20) * px/2 - 1, cast to
				// int. With px = 40, i = 0 gives 19 on every side and leaves 2 pixels for the
				// oval, and i = 10 gives 9 and leaves 22.
				iv.setPadding((int) fltPercInverse, (int) fltPercInverse, (int) fltPercInverse, (int) fltPercInverse);
				iv.setImageDrawable(sd);
				
				iv.setAdjustViewBounds(true);
				// Fixed layout params make every dot the same square size, so the padding alone
				// decides how large the oval looks.
				iv.setLayoutParams( new LinearLayout.LayoutParams(dipValueInPx, dipValueInPx));
				
				// Only the dot whose index equals value gets the highlight; a value outside 0 to
				// 20 highlights none.
				if(i == value){
					iv.setBackgroundResource(R.drawable.selected_icon_background); 
				}
				
				// Dots are added in index order, so the lowest humidity comes first.
				llHumidityIcons.addView(iv);
			}
			
			// Each index is a 5% band, with 19 and 20 as the narrower top bands; any other value
			// leaves the description as laid out.
			switch(value){
			case 0:
				txtValueDescription.setText("0%-5%");
				break;
			case 1:
				txtValueDescription.setText("5%-10%");
				break;
			case 2:
				txtValueDescription.setText("10%-15%");
				break;
			case 3:
				txtValueDescription.setText("15%-20%");
				break;
			case 4:
				txtValueDescription.setText("20%-25%");
				break;
			case 5:
				txtValueDescription.setText("25%-30%");
				break;
			case 6:
				txtValueDescription.setText("30%-35%");
				break;
			case 7:
				txtValueDescription.setText("35%-40%");
				break;
			case 8:
				txtValueDescription.setText("40%-45%");
				break;
			case 9:
				txtValueDescription.setText("45%-50%");
				break;
			case 10:
				txtValueDescription.setText("50%-55%");
				break;
			case 11:
				txtValueDescription.setText("55%-60%");
				break;
			case 12:
				txtValueDescription.setText("60%-65%");
				break;
			case 13:
				txtValueDescription.setText("65%-70%");
				break;
			case 14:
				txtValueDescription.setText("70%-75%");
				break;
			case 15:
				txtValueDescription.setText("75%-80%");
				break;
			case 16:
				txtValueDescription.setText("80%-85%");
				break;
			case 17:
				txtValueDescription.setText("85%-90%");
				break;
			case 18:
				txtValueDescription.setText("90%-95%");
				break;
			case 19:
				txtValueDescription.setText("95%-99%");
				break;
			case 20:
				txtValueDescription.setText("100%");
				break;
			}
		} else if (type.startsWith("moon")) {
			//data after the colon: phase name, altitude, illumination, phase
			llMoon.setVisibility(View.VISIBLE);
			// The type must look like "moon:" followed by four comma-separated fields. A missing
			// colon or fewer than four fields throws ArrayIndexOutOfBoundsException, and a field
			// that is not numeric makes parseDouble throw.
			final String[] moonData = type.split(":")[1].split(",");
			txtType.setText("Lunar Phase");
			txtValueDescription.setText(moonData[0]);

			double moonAlt = Double.parseDouble(moonData[1]);
			// For example, an altitude field of 35.678 becomes 35.67, because roundToDecimals
			// truncates.
			moonAlt = roundToDecimals(moonAlt, 2);

			double moonIllum = Double.parseDouble(moonData[2]);
			// The third field is scaled by 100 for display as a percentage: 0.5 becomes 50.0 and
			// is shown as "50.0%".
			moonIllum = moonIllum * 100.0;
			moonIllum = roundToDecimals(moonIllum, 2);

			// The fourth field is passed unchanged to the moon graphic as its phase.
			double phaseDecimalNutated = Double.parseDouble(moonData[3]);

			// The full-moon bitmap is decoded from resources on each create and handed to the
			// graphic together with the phase.
			mgMoon.setFullMoonGraphic(BitmapFactory.decodeResource(getResources(),
					R.drawable.full_moon_hi));
			mgMoon.setPhase(phaseDecimalNutated);

			// A value of 12 adds " (at 00:00)" after the altitude; every other value shows the
			// altitude and degree sign alone.
			if (value == 12) {
				txtMoonAlt.setText(String.valueOf(moonAlt).concat("°")
						.concat(" (at 00:00)"));
			} else {
				txtMoonAlt.setText(String.valueOf(moonAlt).concat("°"));
			}

			txtMoonIllum.setText(String.valueOf(moonIllum).concat("%"));
		} else if (type.startsWith("wind:")) {
			// The wind branch reveals no layout section; it fills only the type and description
			// text.
			txtType.setText("10m Wind Speed");
			
			//direction is the part after the colon
			final String direction = type.split(":")[1];

			// The type must contain a colon, or the split above throws; the direction is the text
			// between the first and second colon.
			String windSpeedDescription = "";
			
			//set wind speed details
			switch(value){
			// Forces 1 to 8 map to speed bands; any other force leaves the speed text empty.
			case 1:
				windSpeedDescription = "Below 0.3m/s (calm)";
				break;
			case 2:
				windSpeedDescription = "0.3-3.4m/s (light)";
				break;
			case 3:
				windSpeedDescription = "3.4-8.0m/s (moderate)";
				break;
			case 4:
				windSpeedDescription = "8.0-10.8m/s (fresh)";
				break;
			case 5:
				windSpeedDescription = "10.8-17.2m/s (strong)";
				break;
			case 6:
				windSpeedDescription = "17.2-24.5m/s (gale)";
				break;
			case 7:
				windSpeedDescription = "24.5-32.6m/s (storm)";
				break;
			case 8:
				windSpeedDescription = "Over 32.6m/s (hurricane)";
				break;
			}
			
			// For example, type "wind:NE" with value 3 shows "Direction: NE", "Force: 3" and
			// "Speed: 3.4-8.0m/s (moderate)" on three lines.
			txtValueDescription.setText("Direction: ".concat(direction).concat(
					"\nForce: ").concat(String.valueOf(value)).concat(
					"\nSpeed: ").concat(windSpeedDescription));
			
			
		} else if (type.equals("overview")) {
			// The overview type reveals a static example image section; value is ignored.
			txtType.setText("Overview");
			txtValueDescription.setText("Example overview image");
			llOverview.setVisibility(View.VISIBLE);
		}

	}
	
	//click event handlers
	private View.OnClickListener selectCloud = new View.OnClickListener() {
		// The tag of the clicked icon is the level sent back, so a level returned here is only as
		// right as the tag set in the layout.
		public void onClick(View v) {
			
			if(blnEnableSelection){
				// A null tag throws NullPointerException, and a tag that is not an integer string
				// throws NumberFormatException.
				int selValue = Integer.parseInt(v.getTag().toString());
				
				//close the calling Activity and return values
				Intent i = new Intent();
				// The result carries the same "value" and "type" keys and the same type string
				// that onCreate reads.
				i.putExtra("value", selValue);
				i.putExtra("type", "CloudCover");
				setResult(RESULT_OK, i);
				finish();
	
			}
			
		}
	};
	
	private View.OnClickListener selectSeeing = new View.OnClickListener() {
		// Works like the cloud listener but labels the result "Seeing".
		public void onClick(View v) {
			
			if(blnEnableSelection){
				// As with the cloud listener, the icon's tag must be an integer string.
				int selValue = Integer.parseInt(v.getTag().toString());
				
				//close the calling Activity and return values
				Intent i = new Intent();
				i.putExtra("value", selValue);
				i.putExtra("type", "Seeing");
				setResult(RESULT_OK, i);
				finish();
	
			}
			
		}
	};
	
	private View.OnClickListener selectTransparency = new View.OnClickListener() {
		// Works like the cloud listener but labels the result "Transparency".
		public void onClick(View v) {
			
			if(blnEnableSelection){
				// As with the cloud listener, the icon's tag must be an integer string.
				int selValue = Integer.parseInt(v.getTag().toString());
				
				//close the calling Activity and return values
				Intent i = new Intent();
				i.putExtra("value", selValue);
				i.putExtra("type", "Transparency");
				setResult(RESULT_OK, i);
				finish();
	
			}
			
		}
	};
	
	/**
	 * Truncates toward zero to c decimals instead of rounding: 35.678 with c = 2 gives 3567.8, cut
	 * to 3567, then 35.67, and -1.239 gives -1.23.
	 */
	public static double roundToDecimals(double d, int c) {
		// The cast to int clamps at Integer.MIN_VALUE and MAX_VALUE, so a scaled value outside the
		// int range comes back at that bound divided by 10^c.
		int temp = (int) (d * Math.pow(10, c));
		return ((double) temp) / Math.pow(10, c);
	}
	
}
