/*
 * Shows a month grid of days, each with a moon graphic and phase worked out for the latitude,
 * longitude and optional offset passed in the launching intent. onCreate reads those extras,
 * selects the current month and calls Populate. The left and right buttons shift the shared year
 * and month fields and call Populate again, which rebuilds every row. Each day's moon view carries
 * a tag string with the phase name, moon altitude, visible percent and scaled angle. Touching a
 * moon view highlights it, and clicking it opens IconKey with that string.
 */
package lewis.sevenTimer2;

import MoonCalc.MoonPhaseFinder;
import MoonCalc.MoonPosition;
import MoonCalc.SunPosition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class LunarCalendar extends Activity
{
	private TextView txtMonth;
	private Bitmap fullMoon;
	private int year = 2011;
	/**
	 * Month is 1-based (1 to 12), unlike Calendar's 0-based months. Both defaults are overwritten
	 * in onCreate before the first Populate.
	 */
	private int month = 10;
	private Calendar calCurrentView;
	private double lat;
	private double lng;
	/**
	 * Stays null when the "offset" extra is absent or could not be read, and is passed as-is to
	 * every sun and moon calculation.
	 */
	private Integer offset;
	/**
	 * The last moon view that received ACTION_DOWN, kept so its highlight can be cleared on the
	 * next touch event.
	 */
	private View vIconClicked;
	
	 private View.OnClickListener leftClick = new View.OnClickListener()
	   {
	   	public void onClick(View v)
	   	{
	   		// Wraps across the year boundary, so month 1 of 2024 becomes month 12 of 2023; the
	   		// right button does the reverse.
	   		month--;
	   		if(month < 1)
	   		{
	   			month = 12;
	   			year--;
	   		}
	   		Populate();
	   	}
	   };
	   
	   private View.OnClickListener rightClick = new View.OnClickListener()
	   {
	   	public void onClick(View v)
	   	{
	   		month++;
	   		if(month > 12)
	   		{
	   			month = 1;
	   			year++;
	   		}
	   		Populate();
	   	}
	   };
	   
		@Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.lunar_calendar);
	        // Shrinks the window to its content instead of filling the screen.
	        WindowManager.LayoutParams params =  getWindow().getAttributes();
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);
			
			txtMonth = (TextView)findViewById(R.id.txtMonth);
			fullMoon = BitmapFactory.decodeResource(getResources(), R.drawable.full_moon);
			
			//previous and next month buttons
	        ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeft);
	        ImageButton btnRight = (ImageButton)findViewById(R.id.btnRight);
	        btnLeft.setOnClickListener(leftClick);
	        btnRight.setOnClickListener(rightClick);
	        // Both coordinates default to 0 when the "lat" or "long" float extras are missing.
	        lat = getIntent().getFloatExtra("lat", 0);
			lng = getIntent().getFloatExtra("long", 0);
			offset = null;
			if(getIntent().getExtras().containsKey("offset"))
			{
				try
				{
					offset = getIntent().getIntExtra("offset", 0);
				}
				catch(Exception e)
				{
					offset = null;
				}
			}
			Calendar currDate = Calendar.getInstance();
	        year = currDate.get(Calendar.YEAR);
	        
	        //add 1 because months start a 0
	        month = currDate.get(Calendar.MONTH) + 1;
			Populate();
	    }
		
		private void Populate()
		{
            Provider.GetPrefs(this);
            LinearLayout vg = (LinearLayout)findViewById(R.id.llIcons);
            vg.removeAllViews(); //we clear all rows because we want to start over each time

            // sub_row will contain the 7 individual cells
            LinearLayout sub_row = new LinearLayout(this);
            // 34dp converted to pixels for the size of the blank cells that pad the grid.
            Float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,34,getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size.intValue(),size.intValue());
            calCurrentView = Calendar.getInstance();
            // Each day's moon values are computed at 23:59:59 of that day, because the later
            // three-argument set calls change only the date and keep this time.
            calCurrentView.set(year, month - 1, 1, 23,59,59);
            int max = calCurrentView.getActualMaximum(Calendar.DAY_OF_MONTH);
            int day = 1;
            Calendar today = Calendar.getInstance();

            txtMonth.setText(getMonthName(calCurrentView.get(Calendar.MONTH)).concat(" ").concat(String.valueOf(year)));
            // At most seven rows are built; the loop ends early once the month's last day has been
            // placed.
            for(int i = 0; i<=6;i++)
            {
                for(int j = 1; j<=7; j++)
                {
                    // Columns run Monday (1) to Sunday (7). For example, a month starting on a
                    // Wednesday gets blank cells in columns 1 and 2, and day 1 goes in column 3.
                    if(getOrdinalDayOfWeek(calCurrentView.get(Calendar.DAY_OF_WEEK)) == j) //the current day falls in this slot
                    {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
						View v = vi.inflate(R.layout.calendar_day, null);
						if(today.get(Calendar.YEAR) == calCurrentView.get(Calendar.YEAR) && today.get(Calendar.MONTH) == calCurrentView.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) == calCurrentView.get(Calendar.DAY_OF_MONTH))
						{
							v.setBackgroundResource(R.drawable.selected_icon_background);
						}
						TextView txt = (TextView) v.findViewById(R.id.txtDay);
						
						MoonGraphic mg = (MoonGraphic)v.findViewById(R.id.mgMoon);
						mg.setFullMoonGraphic(fullMoon);
						SunPosition sun = new SunPosition(calCurrentView, lat, lng, offset);
						double angle = MoonPhaseFinder.getMoonAngle(calCurrentView, lat, lng, sun, offset);
						// The same scaled angle drives the graphic, the phase lookup and the tag.
						angle /= 360.0;
						mg.setPhase(angle);
						MoonPhaseFinder.MoonPhase phase = MoonPhaseFinder.findMoonPhaseID(angle);
						MoonPosition moon = new MoonPosition(calCurrentView, lat, lng, offset);
						double visible = MoonPhaseFinder.getMoonVisiblePercent(calCurrentView, lat, lng, sun, offset);
						String moonphase = "";
						 switch(phase)
						 {
							case FIRSTQUARTER:
							 moonphase = "First Quarter";
							 break;
							case LASTQUARTER:
							 moonphase = "Last Quarter";
							 break;
							case FULL:
							 moonphase = "Full Moon";
							 break;
							case NEW:
							 moonphase = "New Moon";
							 break;
							case WANINGCRESCENT:
							 moonphase = "Waning Crescent";
							 break;
							case WANINGGIBBOUS:
							 moonphase = "Waning Gibbous";
							 break;
							case WAXINGCRESCENT:
							 moonphase = "Waxing Crescent";
							 break;
							case WAXINGGIBBOUS:
							 moonphase = "Waxing Gibbous";
							 break;
						 }
						// Tag format is "moon:<phase>,<altitude>,<visible>,<angle>", read back as
						// a whole string by iconClick.
						mg.setTag("moon:".concat(moonphase).concat(",").concat(String.valueOf(moon.getAltitude())).concat(",").concat(String.valueOf(visible)).concat(",").concat(String.valueOf(angle)));
						mg.setOnTouchListener(iconTouch);
						mg.setOnClickListener(iconClick);
						txt.setText(String.valueOf(day));
						day +=1;
						sub_row.addView(v);
						// Moves to the next date only while it still lies in this month; otherwise
						// the break leaves the column loop, so the last row is not padded with
						// blanks.
						if(day <= max)
						{
							calCurrentView.set(year, month - 1, day);
						}
						else	//we've come to the end of days so this row is done
						{
							break;
						}
                    }
                    else    //this is just an empty <ImageView>
                    {
						ImageView t = new ImageView(this);
						t.setLayoutParams(lp);
						sub_row.addView(t);
                    }
                
                }
			//now we've gotten all days lets finish this row
			vg.addView(sub_row);
			// Starts a fresh row after adding the finished one; the row for the next pass is
			// always new, so views are never added twice.
			sub_row = new LinearLayout(this);
			sub_row.setOrientation(LinearLayout.HORIZONTAL);
			if(day > max) //we're finished with all the days for this month
			{
				break;
			}
            }
		// stack the rows vertically
		vg.setOrientation(LinearLayout.VERTICAL);
		}
		
		/**
		 * Maps Calendar weekday constants to Monday=1 through Sunday=7. Any other value returns 0,
		 * which matches no column.
		 */
		private int getOrdinalDayOfWeek(int c)
		{
	            switch(c)
	            {
	            	case Calendar.SUNDAY:
	            		return 7;
	            	case Calendar.MONDAY:
	            		return 1;
	            	case Calendar.TUESDAY:
	            		return 2;
	            	case Calendar.WEDNESDAY:
	            		return 3;
	            	case Calendar.THURSDAY:
	            		return 4;
	            	case Calendar.FRIDAY:
	            		return 5;
	            	case Calendar.SATURDAY:
	            		return 6;
	            	default:
	            		return 0;
	            }
		}
		
		private String getMonthName(int i)
		{
			String[] months ={"January","February","March","April","May","June","July","August","September","October","November","December"}; 
			// Expects a 0-based month index as returned by Calendar.MONTH, so 0 gives "January".
			return months[i];
		}
		private View.OnTouchListener iconTouch = new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Highlights on press; any other action, such as up, move or cancel, clears the
				// highlight of the last pressed view.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.selected_icon_background);
					vIconClicked = v;
				}
				else
				{
					if(vIconClicked != null)
					{
						vIconClicked.setBackgroundResource(0);
					}
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		};
		
		private View.OnClickListener iconClick = new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
                    // The tag is the moon string built in Populate, passed to IconKey under
                    // "type".
                    String type = String.valueOf(v.getTag());
                    
                    Intent intent = new Intent(LunarCalendar.this,IconKey.class);
                   
                    Bundle bundle = new Bundle();
                   
                    bundle.putString("type", type);
                    bundle.putInt("value", 12);
                    intent.putExtras(bundle);
               
                    startActivity(intent);
            }
		};
   }
