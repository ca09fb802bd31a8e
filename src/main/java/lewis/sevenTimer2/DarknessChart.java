/*
 * Draws a scrollable chart of 365 columns, one per day from today, and shows the sun's darkness
 * times for a selected day. onResume builds each column from a MoonCalc.SunPosition for that
 * date's noon and the lat, long and offset from the intent. Each column stacks nine coloured bands
 * whose heights map noon to the next noon onto 500 pixels: white, then greys darkening to black
 * and back. Tapping a column, or Prev and Next, calls showDay, which recomputes that day's times
 * through getDates, writes them with displayTimes and overlays a highlight. currentDay and
 * _lastHighlightDay hold the selection between calls.
 */
package lewis.sevenTimer2;

import MoonCalc.SunPosition;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DarknessChart extends Activity {

	private LinearLayout chart;
	private LinearLayout chart2;
	private TextView txtAstroDark;
	private TextView txtAstroTwilight;
	private TextView txtNauticalTwilight;
	private TextView txtCivilTwilight;
	private TextView txtNight;
	private HorizontalScrollView hsvChart2;
	private TextView txtDay;
	private double _lat;
	private double _lng;
	/**
	 * Stays null when the intent has no "offset" extra; the null is passed to SunPosition as is.
	 */
	private Integer _offset;
	private int currentDay;


	/**
	 * Column now carrying the highlight; reset on each rebuild so showDay never touches a removed
	 * column.
	 */
	private LinearLayout _lastHighlightDay = null;

	private View.OnClickListener dayClick
	= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the column index set in onResume, which showDay treats as days after
			// today.
			int d = ((Integer)v.getTag(R.id.tag_darkness_day)).intValue();

			showDay(d, (LinearLayout) v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.darkness_chart);

		// Read as floats and widened to double; a missing extra gives 0.
		_lat = getIntent().getFloatExtra("lat", 0);
		_lng = getIntent().getFloatExtra("long", 0);
		_offset = null;
		if (getIntent().getExtras().containsKey("offset"))
		{
			try
			{
				_offset = getIntent().getIntExtra("offset", 0);
			}
			catch(Exception ex)
			{
				//TODO: adjust for offset = null
			}
		}

		chart = (LinearLayout) findViewById(R.id.llDarkChart);
		chart2 = (LinearLayout) findViewById(R.id.llDarkChart2);

		txtAstroDark = (TextView) findViewById(R.id.txtAstroDark);
		txtAstroTwilight = (TextView) findViewById(R.id.txtAstroTwilight);
		txtNauticalTwilight = (TextView) findViewById(R.id.txtNauticalTwilight);
		txtCivilTwilight = (TextView) findViewById(R.id.txtCivilTwilight);
		txtNight = (TextView) findViewById(R.id.txtNight);
		hsvChart2 = (HorizontalScrollView) findViewById(R.id.hsvChart2);
		txtDay = (TextView) findViewById(R.id.txtDay);

	}

	@Override
	protected void onResume() {
		//Rebuild the chart from scratch on every resume
		chart2.removeAllViews();
		_lastHighlightDay = null;

		Calendar cToday = Calendar.getInstance();
		SunPosition sunPosition;
		long date2;
		Date dSunset;
		Date dntStart;
		Date datStart;
		Date datEnd;
		Date dadEnd = null;
		Date dadStart = null;
		Date dntEnd;
		Date dctEnd;
		// Each column's time axis starts at noon, so an evening and the following morning fall
		// inside one column.
		cToday.set(Calendar.HOUR_OF_DAY, 12);
		cToday.set(Calendar.MINUTE, 0);
		cToday.set(Calendar.SECOND, 0);
		Calendar cDate = Calendar.getInstance();
		// Pixels per column, standing for 1440 minutes: a time t minutes after noon sits at t *
		// 500 / 1440, so a 20:00 sunset, 480 minutes in, lands at 166.
		int iHeight = 500;
		ImageView divider;

		for (int i = 0; i < 365; i++)
		{

			// Column i is computed for today plus i days, the day that showDay(i) displays.

			sunPosition = new SunPosition(cToday, _lat, _lng, _offset);

			dSunset = sunPosition.getSunSet();
			dntStart = sunPosition.nauticalTwilightStart();
			datStart = sunPosition.astroTwilightStart();
			datEnd = sunPosition.astroTwilightEnd();
			dadStart = sunPosition.astroDarknessStart();
			dadEnd = sunPosition.astroDarknessEnd();
			dntEnd = sunPosition.nauticalTwilightEnd();
			dctEnd = sunPosition.civilTwilightEnd();

			// A height the sun does not reach gives its bands zero height: its morning edge takes
			// the next outer one (noon next day for sunrise), and its evening edge joins it, or,
			// when the sun stays below that height all day, takes the next outer evening edge.
			double dHeight = sunPosition.getZenithAngle();
			// For example, with no civil twilight end, dctEnd becomes noon next day, position 500,
			// and with dHeight below 0 dSunset becomes today's noon, position 0, leaving no white
			// evening band.
			if (dctEnd == null)
			{
				dctEnd = new Date(cToday.getTimeInMillis() + 86400000L);
				dSunset = dHeight < 0 ? cToday.getTime() : dctEnd;
			}
			if (dntEnd == null)
			{
				dntEnd = dctEnd;
				dntStart = dHeight < -6 ? dSunset : dntEnd;
			}
			if (datEnd == null)
			{
				datEnd = dntEnd;
				datStart = dHeight < -12 ? dntStart : datEnd;
			}

			//Adjust for civil twilight end the next day (!)
			//eg startafternoon + (24h00m - endmorn) + startmorn

			cDate.setTime(dSunset);
			cDate.set(Calendar.YEAR, dSunset.getYear() + 1900);
			date2 = cDate.getTimeInMillis();
			// Sunset is taken to fall after noon, so this position is not wrapped.
			long iSD = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);

			cDate.setTime(dntStart);
			cDate.set(Calendar.YEAR, dntStart.getYear() + 1900);
			date2 = cDate.getTimeInMillis();
			long iNDS = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);
			// A time before noon on cToday's date wraps into the morning part: 04:48 is -432
			// minutes, giving -150 and then 350, the same place 04:48 next day takes.
			if (iNDS < 0)
			{
				iNDS += iHeight;
			}

			cDate.setTime(datStart);
			cDate.set(Calendar.YEAR, datStart.getYear() + 1900);
			date2 = cDate.getTimeInMillis();
			long iADS = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);
			if (iADS < 0)
			{
				iADS += iHeight;
			}

			cDate.setTime(datEnd);
			cDate.set(Calendar.YEAR, datEnd.getYear() + 1900);
			date2 = cDate.getTimeInMillis();
			long iADE = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);
			if (iADE < 0)
			{
				iADE += iHeight;
			}
			long iDKS; 
			long iDKE; 
			// With no astronomical darkness both edges sit at the astroTwilightEnd position, so
			// the black band has zero height and the dark grey band before it runs up to that
			// edge.
			if (dadStart == null)
			{
				iDKS = iDKE = iADE;
			}
			else
			{
				cDate.setTime(dadStart);
				cDate.set(Calendar.YEAR, dadStart.getYear() + 1900);
				date2 = cDate.getTimeInMillis();
				iDKS = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);

				cDate.setTime(dadEnd);
				cDate.set(Calendar.YEAR, dadEnd.getYear() + 1900);
				date2 = cDate.getTimeInMillis();
				iDKE = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);
			}

			if (iDKS < 0)
			{
				iDKS += iHeight;
			}
			if (iDKE < 0)
			{
				iDKE += iHeight;
			}

			cDate.setTime(dntEnd);
			cDate.set(Calendar.YEAR, dntEnd.getYear() + 1900);
			date2 = cDate.getTimeInMillis();
			long iNTE = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);
			if (iNTE < 0)
			{
				iNTE += iHeight;
			}

			cDate.setTime(dctEnd);
			cDate.set(Calendar.YEAR, dctEnd.getYear() + 1900);
			date2 = cDate.getTimeInMillis();
			long iDE = (int)(((date2 - cToday.getTimeInMillis()) / 1000L / 60L) * iHeight / 1440L);
			if (iDE < 0)
			{
				iDE += iHeight;
			}

			LinearLayout day = new LinearLayout(DarknessChart.this);
			day.setOrientation(LinearLayout.VERTICAL);

			ImageView divider1 = new ImageView(DarknessChart.this);

			// Each band's height is the gap between two consecutive edge positions, top to bottom;
			// the last band runs from iDE to 500.
			divider1.setLayoutParams(new LinearLayout.LayoutParams(10, (int) iSD));
			divider1.setBackgroundColor(Color.argb(255, 255, 255, 255));
			day.addView(divider1);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iNDS - iSD)));
			divider.setBackgroundColor(Color.argb(255, 153, 153, 153));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iADS - iNDS)));
			divider.setBackgroundColor(Color.argb(255, 102, 102, 102));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iDKS - iADS)));
			divider.setBackgroundColor(Color.argb(255, 51, 51, 51));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);

			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iDKE - iDKS)));
			divider.setBackgroundColor(Color.argb(255, 0, 0, 0));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iADE - iDKE)));
			divider.setBackgroundColor(Color.argb(255, 51, 51, 51));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iNTE - iADE)));
			divider.setBackgroundColor(Color.argb(255, 102, 102, 102));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iDE - iNTE)));
			divider.setBackgroundColor(Color.argb(255, 153, 153, 153));
			day.addView(divider);

			divider = new ImageView(DarknessChart.this);
			divider.setLayoutParams(new LinearLayout.LayoutParams(10, (int) (iHeight - iDE)));
			divider.setBackgroundColor(Color.argb(255, 255, 255, 255));
			day.addView(divider);

			// The tag index equals the child index in chart2, which showDay relies on when it is
			// called with no column.
			day.setTag(R.id.tag_darkness_day, Integer.valueOf(i));
			day.setOnClickListener(dayClick);
			chart2.addView(day);
			// Moves to the next date's noon for the next column.
			cToday.add(Calendar.DATE, 1);
		}

		Button btnPrev = (Button)findViewById(R.id.btnPrev);
		Button btnNext = (Button)findViewById(R.id.btnNext);

		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Limits 0 and 364 match the 365 columns.
				if (currentDay > 0)
				{
					currentDay--;
					showDay(currentDay, null);
				}
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentDay < 364)
				{
					currentDay++;
					showDay(currentDay, null);
				}
			}
		});
		//Display today
		showDay(0, null);

		super.onResume();
	}

	private void showDay(int day, LinearLayout ll)
	{

		// Builds its own date from now plus day days at noon, the same date that column was drawn
		// for.
		Calendar cDay = Calendar.getInstance();

		//Increase to desired day:
		cDay.add(Calendar.DATE, day);
		//Set to midday
		cDay.set(Calendar.HOUR_OF_DAY, 12);
		cDay.set(Calendar.MINUTE, 0);
		cDay.set(Calendar.SECOND, 0);

		DarknessDates dates = getDates(cDay, _lat, _lng, _offset);
		displayTimes(dates);
		
		if (ll == null)
		{
			// When called from Prev or Next, the column is found by its index.
			ll = (LinearLayout) chart2.getChildAt(day);
		}
		//Highlight day
		if (_lastHighlightDay != null)
		{
			//Remove old highlight
			for (int i = 0; i < _lastHighlightDay.getChildCount(); i++)
			{
				// Clearing the image removes only the overlay; the band's background colour stays.
				ImageView iv = (ImageView) _lastHighlightDay.getChildAt(i);
				iv.setImageDrawable(null);
			}
		}
		_lastHighlightDay = ll;
		for (int i = 0; i < ll.getChildCount(); i++)
		{
			ImageView iv = (ImageView) ll.getChildAt(i);
			// Overlays the day_select drawable on every band of the chosen column.
			iv.setImageDrawable(getResources().getDrawable(R.drawable.day_select));
		}

		// Kept in sync here so Prev and Next also step from a tapped column.
		currentDay = day;
	}

	private void displayTimes(
			DarknessDates dates) {
		
		// Both formats use the device's default time zone and locale.
		DateFormat time = new SimpleDateFormat("HH:mm");
		DateFormat date = new SimpleDateFormat("dd MMM yyyy");
		

		txtDay.setText(date.format(dates.day.getTime()));
		// Each line needs both edges; if either is null it shows "None :o(" instead of a range.
		if (dates.adStart != null && dates.adEnd != null)
		{
			txtAstroDark.setText(time.format(dates.adStart) + " - " +
					time.format(dates.adEnd));
		}
		else
		{
			txtAstroDark.setText("None :o(");
		}
		if (dates.datStart != null && dates.datEnd != null)
		{
			txtAstroTwilight.setText(time.format(dates.datStart) + " - " +
					time.format(dates.datEnd));
		}
		else
		{
			txtAstroTwilight.setText("None :o(");
		}
		if (dates.dntStart != null && dates.dntEnd != null)
		{
			txtNauticalTwilight.setText(time.format(dates.dntStart) + " - " +
					time.format(dates.dntEnd));
		}
		else
		{
			txtNauticalTwilight.setText("None :o(");
		}
		if (dates.dSunset != null && dates.dctEnd != null)
		{
			txtCivilTwilight.setText(time.format(dates.dSunset) + " - " +
					time.format(dates.dctEnd));
		}
		else
		{
			txtCivilTwilight.setText("None :o(");
		}
		// The night line shows the same sunset to civilTwilightEnd range as the civil twilight
		// line.
		if (dates.dSunset != null && dates.dctEnd != null)
		{
			txtNight.setText(time.format(dates.dSunset) + " - " +
					time.format(dates.dctEnd));
		}
		else
		{
			txtNight.setText("None :o(");
		}
	}

	/**
	 * One day's times from SunPosition, filled by getDates and read by displayTimes; adStart and
	 * dadStart both hold astroDarknessStart.
	 */
	private class DarknessDates {
		Calendar day;
		SunPosition sunPosition;
		Date dSunset;
		Date dntStart;
		Date datStart;
		Date datEnd;
		Date adStart;
		Date adEnd;
		Date dadStart;
		Date dntEnd;
		Date dctEnd;
	}

	/**
	 * Unlike the chart loop in onResume, leaves missing times null so displayTimes prints "None
	 * :o(" for them.
	 */
	private DarknessDates getDates(Calendar cDay, double _lat, double _lng, Integer _offset) {

		DarknessDates d = new DarknessDates();

		d.day = cDay;

		d.sunPosition = new SunPosition(cDay, _lat, _lng, _offset);

		d.dSunset = d.sunPosition.getSunSet();
		d.dntStart = d.sunPosition.nauticalTwilightStart();
		d.datStart = d.sunPosition.astroTwilightStart();
		d.datEnd = d.sunPosition.astroTwilightEnd();
		d.adStart = d.sunPosition.astroDarknessStart();
		d.dadStart = d.sunPosition.astroDarknessStart();
		d.adEnd = d.sunPosition.astroDarknessEnd();
		d.dntEnd = d.sunPosition.nauticalTwilightEnd();
		d.dctEnd = d.sunPosition.civilTwilightEnd();

		return d;
	}

}
