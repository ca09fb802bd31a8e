/*
 * Binds an array of DataPoint forecast entries to list rows, filling in whichever widgets the
 * inflated layout holds: hour, day and sunrise/sunset dividers, sky-shaded background, sun and
 * moon markers, rating icons, a rotated wind arrow, a coloured temperature and a humidity circle.
 * getView carries state from one call to the next (previous zenith angle, previous rise/set label,
 * previous day of month), so dividers follow the order in which rows are requested. Each clickable
 * widget gets a tag describing what it shows. The shared click listener decodes that tag into a
 * detail name and rating for the registered ForecastIconClickListener, or shows a dialog when
 * there is no data.
 */
package lewis.sevenTimer2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps its own copies of the array and layout id rather than reading them back from ArrayAdapter;
 * getView indexes c_items directly.
 */
public class DataPointAdapter extends ArrayAdapter<DataPoint> {
    private Context c_context;
    private int c_layoutResourceId;
    private DataPoint[] c_items;
    /**
     * Passed unchanged to SummaryGraphic.render for each row.
     */
    private double c_dblLat, c_dblLon;
    /**
     * The location's UTC offset in whole hours; null leaves the hour in the device's time zone.
     */
    private Integer c_offset;
    /**
     * Decoded once in the constructor and handed to every MoonGraphic, so rows share one bitmap.
     */
    Bitmap c_fullMoon;
    Bitmap c_windBitmap;
    /**
     * One oval shape shared by every humidity ShapeDrawable; only the paint colour differs per
     * row.
     */
    private Shape c_sOval;
    /**
     * Null until the first row is drawn, so the first row requested never shows a rise/set
     * divider.
     */
    private Double c_dblPreviousSunAngle = null;
    /**
     * The rise/set label of the last row drawn; a sunrise time is written into it, one row behind
     * the transition.
     */
    TextView txtPreviousRiseSetTime = null;
    private ForecastIconClickListener c_iconClickListener;
    /**
     * Starts at -1, which no day of month can equal, so the first row drawn always shows its date
     * header.
     */
    private int c_intPreviousItemDay = -1;
    /**
     * Background of the last daylit row; it is also used behind the rise/set labels and stays
     * unchanged while the sun is below the horizon.
     */
    private int datapointBGColor;
    private int clickedOriginalBackground;
    private int c_windWidth;
    private int c_windHeight;
    /**
     * Scaled copy of the wind arrow, reused as the source for each row's rotated arrow.
     */
    private Bitmap c_windBitmapScaled = null;
    /**
     * Only the exact string "F" converts to Fahrenheit; any other value shows temp2m as stored.
     */
    private String c_strTempUnit;

    /**
     * Longitude comes before latitude in the parameter list, the reverse of the field order.
     * layoutResourceId is what getView inflates, while textViewResourceId goes only to the
     * superclass.
     */
    public DataPointAdapter(Context context, int layoutResourceId, int textViewResourceId, DataPoint[] objects, double dlon,
                            double dlat, Integer offset, String iTemperatureUnit) {
        super(context, textViewResourceId, objects);
        c_context = context;
        c_items = objects;
        c_layoutResourceId = layoutResourceId;
        c_dblLat = dlat;
        c_dblLon = dlon;
        c_offset = offset;
        // Both icons are decoded once here so that getView does not decode a resource for every
        // row.
        c_fullMoon = BitmapFactory.decodeResource(c_context.getResources(), R.drawable.full_moon);
        c_windBitmap =
                BitmapFactory.decodeResource(c_context.getResources(), R.drawable.wind_icon);
        c_sOval = new OvalShape();
        c_strTempUnit = iTemperatureUnit;
    }//constructor

    /**
     * Fills one row and returns it. The steps run in a fixed order because the divider checks read
     * and then overwrite the previous-row fields. Every widget is optional, so one method serves
     * several row layouts.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row keeps whatever the last item set on it, so each block below has to
        // overwrite visibility, text and tags instead of relying on layout defaults.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(c_layoutResourceId, null);
        }

        // A null entry returns the row untouched, which for a recycled view means the previous
        // item's content stays on screen.
        DataPoint item = c_items[position];
        if (item != null) {
            // findViewById returns null for widgets the current layout lacks, which is why each
            // section below checks for null first.
            TextView txtHour = (TextView) row.findViewById(R.id.txtHour);
            TextView txtHourLong = (TextView) row.findViewById(R.id.txtHourLong);
            ImageView ivCloudCover = (ImageView) row.findViewById(R.id.ivCloudCover);
            ImageView ivSeeing = (ImageView) row.findViewById(R.id.ivSeeing);
            ImageView ivTransparency = (ImageView) row.findViewById(R.id.ivTransparency);
            TextView txtMoonIllum = (TextView) row.findViewById(R.id.txtMoonIllum);
            TextView txtMoonAngle = (TextView) row.findViewById(R.id.txtMoonAngle);
            LinearLayout llDayDivider = (LinearLayout) row.findViewById(R.id.llDayDivider);
            LinearLayout llDayDivider24 = (LinearLayout) row.findViewById(R.id.llDayDivider24);
            SummaryGraphic summary = (SummaryGraphic) row.findViewById(R.id.summaryGraphic);
            TextView txtRiseSetTime = (TextView) row.findViewById(R.id.txtRiseSetTime);
            LinearLayout llParentLayout = (LinearLayout) row.findViewById(R.id.llParent);
            TextView txtWindSpeed = (TextView) row.findViewById(R.id.txtWindSpeed);
            ImageView ivWind = (ImageView) row.findViewById(R.id.ivWind);
            TextView txtTemperature = (TextView) row.findViewById(R.id.txtTemperature);
            TextView txtDate = (TextView) row.findViewById(R.id.txtDate);
            ImageView ivSun = (ImageView) row.findViewById(R.id.ivSun);
            MoonGraphic moonGraphic = (MoonGraphic) row.findViewById(R.id.mgMoon);

            ImageView ivHumidity = (ImageView) row.findViewById(R.id.ivHumidity);

            // The Calendar is used only to get the device's time zone offset at this instant.
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.timeStamp);
            // Date.getHours reads the hour in the device's default time zone, before any shift to
            // the location.
            int hour = item.timeStamp.getHours();


            if (c_offset != null) {
                // shift the hour from the device time zone to the location's offset
                int offset = cal.getTimeZone().getOffset(item.timeStamp.getTime()) / (1000 * 60 * 60);
                // Example: device at UTC+1, location offset 9 and a local hour of 22 give 22 - 1 +
                // 9 = 30, which the loops below wrap to 6. Because the offset is divided in
                // integer arithmetic, a half-hour zone is cut toward zero.
                hour = hour + (-offset + c_offset);

                // The two loops bring any shifted hour back into 0..23, whatever its size in
                // either direction.
                while (hour < 0)
                    hour += 24;
                while (hour >= 24)
                    hour -= 24;

            }

            if (txtHour != null)
                txtHour.setText(String.format("%02d", hour));
            if (txtHourLong != null)
                txtHourLong.setText(String.format("%02d:00", hour));

            double degSunZenithAngle = item.sunPos.getZenithAngle();
            if (llParentLayout != null) {
                // Negative angles leave the background and datapointBGColor as they were.
                if (degSunZenithAngle >= 0d) {
                    // The coefficient runs from 0.1 at 0 to 0.6 at 90. For example 45 gives 0.35
                    // and rgb(73, 75, 55).
                    double dblSunColorCoe = degSunZenithAngle / 90 * 0.5d + 0.1d;
                    datapointBGColor = Color.rgb((int) (dblSunColorCoe * 209), (int) (dblSunColorCoe * 216), (int) (dblSunColorCoe * 159));
                    llParentLayout.setBackgroundColor(datapointBGColor);
                }
            }

            // Divider logic compares this row with the row rendered just before it, through
            // c_dblPreviousSunAngle and txtPreviousRiseSetTime, not with position - 1. Its result
            // therefore depends on the order in which the list asks for rows. A non-negative
            // zenith value counts as the sun being up: going from negative to non-negative is a
            // rise, and the reverse is a set. A recycled row first drops its old divider and label.
            if (llDayDivider != null)
                llDayDivider.setVisibility(View.GONE);
            if (txtRiseSetTime != null)
                txtRiseSetTime.setText("");
            if (llDayDivider != null && c_dblPreviousSunAngle != null) {
                // Sunrise: the time goes into the label of the row drawn before this one, so it
                // sits just above the first daylit row.
                if (degSunZenithAngle >= 0d &&
                        c_dblPreviousSunAngle < 0d) {
                    llDayDivider.setVisibility(View.VISIBLE);
                    if (txtPreviousRiseSetTime != null) {
                        SimpleDateFormat simpleDateFormat =
                                new SimpleDateFormat("HH:mm");

                        txtPreviousRiseSetTime.setText(
                                simpleDateFormat.format(item.sunPos.getSunRise()));
                        txtPreviousRiseSetTime.setBackgroundColor(datapointBGColor);
                    }
                } else if (degSunZenithAngle < 0d &&
                        c_dblPreviousSunAngle >= 0d) {
                    llDayDivider.setVisibility(View.VISIBLE);
                    if (txtPreviousRiseSetTime != null) {
                        SimpleDateFormat simpleDateFormat =
                                new SimpleDateFormat("HH:mm");
                        // The cast needs txtRiseSetTime to sit directly inside a LinearLayout; its
                        // gravity is set both as a layout param and as text gravity.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txtRiseSetTime.getLayoutParams();
                        layoutParams.gravity = Gravity.LEFT;
                        txtRiseSetTime.setText(
                                simpleDateFormat.format(item.sunPos.getSunSet()));
                        txtRiseSetTime.setBackgroundColor(datapointBGColor);
                        txtRiseSetTime.setGravity(Gravity.LEFT);
                    }
                }
            }
            // Saved only after the checks above, so the next call compares against this row.
            c_dblPreviousSunAngle = Double.valueOf(degSunZenithAngle);
            txtPreviousRiseSetTime = txtRiseSetTime;

            if (llDayDivider24 != null) {
                SimpleDateFormat simpleDateFormat;
                // getDate gives the day of month in device time. A change from the last row drawn
                // marks a new day, and any row whose day repeats hides its header.
                if (item.timeStamp.getDate() != c_intPreviousItemDay) {
                    llDayDivider24.setVisibility(View.VISIBLE);
                    // The overview layout shows the full weekday, day and short month (for example
                    // "Monday 3 Mar"). Other layouts show only the short weekday. Names follow the
                    // default locale.
                    if (c_layoutResourceId == R.layout.datapoint_overview) {
                        simpleDateFormat =
                                new SimpleDateFormat("EEEE");
                        txtDate.setText(
                                simpleDateFormat.format(item.timeStamp).concat(" ")
                                        .concat(String.valueOf(item.timeStamp.getDate())).concat(" ")
                                        .concat(new SimpleDateFormat("MMM").format(item.timeStamp)));
                    } else {
                        simpleDateFormat =
                                new SimpleDateFormat("EEE");
                        txtDate.setText(
                                simpleDateFormat.format(item.timeStamp));
                    }
                } else {
                    // INVISIBLE, unlike GONE, keeps the header's space, so rows keep their height.
                    llDayDivider24.setVisibility(View.INVISIBLE);
                }
            }
            // Stored even when the layout has no day divider, so the comparison stays current
            // across layouts.
            c_intPreviousItemDay = item.timeStamp.getDate();

            if (summary != null) {
                summary.render(item, c_dblLat, c_dblLon, 15f);
                // The "overview" tag is what iconClick matches to send the overview detail with
                // rating 0.
                summary.setTag("overview");
                summary.setOnTouchListener(iconTouch);
                summary.setOnClickListener(iconClick);
            }

            if (txtMoonIllum != null) {
                // moonIllum is a fraction; it is scaled and truncated, so 0.876 shows as "87%".
                String strIllum = String.valueOf((int) (item.moonIllum * 100.0)).concat("%");
                txtMoonIllum.setText(strIllum);
            }

            if (txtMoonAngle != null) {
                // Rounded to whole degrees, so 12.6 shows as "13°". Grey text marks a moon below
                // the horizon.
                String strAngle = String.valueOf(Math.round(item.moonPos.getAltitude())).concat("\u00b0");
                txtMoonAngle.setText(strAngle);
                if (item.moonPos.getAltitude() < 0d) {
                    txtMoonAngle.setTextColor(Color.GRAY);
                } else {
                    txtMoonAngle.setTextColor(Color.rgb(220, 220, 220));
                }
            }

            if (ivCloudCover != null) {
                ivCloudCover.setOnTouchListener(iconTouch);
                ivCloudCover.setOnClickListener(iconClick);

                // Cloud values 1..9 map to the eighths icons 0_8..8_8, one less than the value.
                // The drawable id is also stored as the tag, which iconClick turns back into a
                // rating. Any other value sets only the unknown tag, so a click shows the no-data
                // dialog.
                switch (item.cloudCover) {
                    case 9:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon8_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon8_8);
                        break;
                    case 8:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon7_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon7_8);
                        break;
                    case 7:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon6_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon6_8);
                        break;
                    case 6:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon5_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon5_8);
                        break;
                    case 5:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon4_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon4_8);
                        break;
                    case 4:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon3_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon3_8);
                        break;
                    case 3:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon2_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon2_8);
                        break;
                    case 2:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon1_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon1_8);
                        break;
                    case 1:
                        ivCloudCover.setImageResource(R.drawable.cloud_icon0_8);
                        ivCloudCover.setTag(R.drawable.cloud_icon0_8);
                        break;
                    default:
                        ivCloudCover.setTag(R.drawable.icon_unknown);
                        break;
                }
            }

            if (ivSeeing != null) {
                ivSeeing.setOnTouchListener(iconTouch);
                ivSeeing.setOnClickListener(iconClick);

                // Seeing values 1..8 map straight to the icon of the same number; the tag again
                // carries the drawable id for iconClick.
                switch (item.seeing) {
                    case 8:
                        ivSeeing.setImageResource(R.drawable.seeing_8);
                        ivSeeing.setTag(R.drawable.seeing_8);
                        break;
                    case 7:
                        ivSeeing.setImageResource(R.drawable.seeing_7);
                        ivSeeing.setTag(R.drawable.seeing_7);
                        break;
                    case 6:
                        ivSeeing.setImageResource(R.drawable.seeing_6);
                        ivSeeing.setTag(R.drawable.seeing_6);
                        break;
                    case 5:
                        ivSeeing.setImageResource(R.drawable.seeing_5);
                        ivSeeing.setTag(R.drawable.seeing_5);
                        break;
                    case 4:
                        ivSeeing.setImageResource(R.drawable.seeing_4);
                        ivSeeing.setTag(R.drawable.seeing_4);
                        break;
                    case 3:
                        ivSeeing.setImageResource(R.drawable.seeing_3);
                        ivSeeing.setTag(R.drawable.seeing_3);
                        break;
                    case 2:
                        ivSeeing.setImageResource(R.drawable.seeing_2);
                        ivSeeing.setTag(R.drawable.seeing_2);
                        break;
                    case 1:
                        ivSeeing.setImageResource(R.drawable.seeing_1);
                        ivSeeing.setTag(R.drawable.seeing_1);
                        break;
                    default:
                        ivSeeing.setTag(R.drawable.icon_unknown);
                        break;
                }
            }

            if (ivTransparency != null) {
                ivTransparency.setOnTouchListener(iconTouch);
                ivTransparency.setOnClickListener(iconClick);

                // Transparency works like seeing: values 1..8 pick the matching icon and tag, and
                // anything else is tagged unknown.
                switch (item.transparency) {
                    case 8:
                        ivTransparency.setImageResource(R.drawable.transparency_8);
                        ivTransparency.setTag(R.drawable.transparency_8);
                        break;
                    case 7:
                        ivTransparency.setImageResource(R.drawable.transparency_7);
                        ivTransparency.setTag(R.drawable.transparency_7);
                        break;
                    case 6:
                        ivTransparency.setImageResource(R.drawable.transparency_6);
                        ivTransparency.setTag(R.drawable.transparency_6);
                        break;
                    case 5:
                        ivTransparency.setImageResource(R.drawable.transparency_5);
                        ivTransparency.setTag(R.drawable.transparency_5);
                        break;
                    case 4:
                        ivTransparency.setImageResource(R.drawable.transparency_4);
                        ivTransparency.setTag(R.drawable.transparency_4);
                        break;
                    case 3:
                        ivTransparency.setImageResource(R.drawable.transparency_3);
                        ivTransparency.setTag(R.drawable.transparency_3);
                        break;
                    case 2:
                        ivTransparency.setImageResource(R.drawable.transparency_2);
                        ivTransparency.setTag(R.drawable.transparency_2);
                        break;
                    case 1:
                        ivTransparency.setImageResource(R.drawable.transparency_1);
                        ivTransparency.setTag(R.drawable.transparency_1);
                        break;
                    default:
                        ivTransparency.setTag(R.drawable.icon_unknown);
                        break;
                }
            }

            if (ivWind != null) {

                Matrix matrix = new Matrix();
                // The layout width and height are read as dp and converted to pixels. They must be
                // fixed positive sizes, because createScaledBitmap is given the result.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        ivWind.getLayoutParams().width, c_context.getResources().getDisplayMetrics());
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        ivWind.getLayoutParams().height, c_context.getResources().getDisplayMetrics());

                if (c_windBitmapScaled == null ||
                        width != c_windWidth ||
                        height != c_windHeight) {
                    c_windBitmapScaled = Bitmap.createScaledBitmap(c_windBitmap, width, height, true);
                }

                // rotate the arrow around its centre according to the wind direction
                matrix.preTranslate(-c_windBitmapScaled.getWidth() / 2,
                        -c_windBitmapScaled.getHeight() / 2);

                // The eight compass points turn clockwise in 45-degree steps. Any other string
                // leaves the arrow unrotated, the same as "N".
                if (item.windDirection.equals("N")) {
                    matrix.postRotate(0);
                } else if (item.windDirection.equals("NE")) {
                    matrix.postRotate(45);
                } else if (item.windDirection.equals("E")) {
                    matrix.postRotate(90);
                } else if (item.windDirection.equals("SE")) {
                    matrix.postRotate(135);
                } else if (item.windDirection.equals("S")) {
                    matrix.postRotate(180);
                } else if (item.windDirection.equals("SW")) {
                    matrix.postRotate(225);
                } else if (item.windDirection.equals("W")) {
                    matrix.postRotate(270);
                } else if (item.windDirection.equals("NW")) {
                    matrix.postRotate(315);
                }

                // Moving back by half the size makes the rotation turn about the bitmap's centre
                // instead of its top-left corner.
                matrix.postTranslate(
                        c_windBitmapScaled.getWidth() / 2, c_windBitmapScaled.getHeight() / 2);
                // createBitmap applies the matrix to a new bitmap each time, so each row gets its
                // own rotated arrow and the cached scaled one stays upright.
                Bitmap bmrot =
                        Bitmap.createBitmap(
                                c_windBitmapScaled, 0, 0, c_windBitmapScaled.getWidth(),
                                c_windBitmapScaled.getHeight(), matrix, true);

                ivWind.setImageDrawable(new BitmapDrawable(bmrot));
                // CENTER draws the rotated bitmap unscaled in the middle of the view, even when
                // rotation enlarges its bounds.
                ivWind.setScaleType(ImageView.ScaleType.CENTER);

                // The tag has the form "wind:NE,<speed>". iconClick splits it at the comma, so the
                // detail becomes "wind:NE" and the rating is parsed from the speed text.
                String strTag = "wind:".concat(item.windDirection.concat(",")
                        .concat(String.valueOf(item.windSpeed)));
                ivWind.setTag(strTag);
                ivWind.setOnTouchListener(iconTouch);
                ivWind.setOnClickListener(iconClick);
            }

            if (txtWindSpeed != null) {
                txtWindSpeed.setText(String.valueOf(item.windSpeed));
            }

            if (txtTemperature != null) {
                // Each colour channel ramps over its own temperature range, so cold shows blue,
                // mild green and warm red.
                int r = 0, g = 0, b = 0;

                if (item.temp2m >= 5) {
                    // Red climbs 15.3 per degree above 5 and reaches 255 near 21.7. It is computed
                    // only from 5 up, so it can never go negative.
                    r = (int) ((double) (item.temp2m - 5) * 382.5 / 25);
                }
                if (item.temp2m <= 11) {
                    // Blue falls from 255 at 2 to 0 at 11; values below 2 exceed 255 and are
                    // clamped below.
                    b = (int) ((float) (11 - item.temp2m) * 255 / (float) (11 - 2));
                }
                if (item.temp2m <= 20) {
                    // Green rises to 255 at 20 and falls to 0 at 30. Example: 15 gives r=153,
                    // g=191, b=0, a yellow-green.
                    g = (int) ((float) (item.temp2m) / 20 * 255);
                } else {
                    g = (int) ((float) (30 - item.temp2m) / 10 * 255);
                }

                if (r > 255) {
                    r = 255;
                }
                if (g > 255) {
                    g = 255;
                }
                if (b > 255) {
                    b = 255;
                }
                if (g < 0) {
                    g = 0;
                }
                if (b < 0) {
                    b = 0;
                }

                // The Fahrenheit value is truncated toward zero after scaling: 15 shows 59 and -3
                // shows 27.
                txtTemperature.setText(String.valueOf(c_strTempUnit.equals("F") ? (int) (1.8f * item.temp2m) + 32 : item.temp2m));
                txtTemperature.setTextColor(Color.rgb(r, g, b));
            }

            if (ivSun != null) {
                if (item.sunPos.getZenithAngle() >= 0d) {
                    // The sun's parent must be a RelativeLayout with fixed layout sizes, since
                    // those sizes set how far the marker can move.
                    int containerHeight = ((RelativeLayout) ivSun.getParent()).getLayoutParams().height;
                    int containerWidth = ((RelativeLayout) ivSun.getParent()).getLayoutParams().width;
                    int imgHeight = ivSun.getLayoutParams().height;
                    int imgWidth = ivSun.getLayoutParams().width;

                    // The height is proportional to the angle. Example: container 60, image 20 and
                    // angle 45 give a bottom margin of 20 and a top margin of 20. The left margin
                    // keeps the icon 5 px from the right edge.
                    int bottomMargin = (int) (item.sunPos.getZenithAngle() / 90d * (containerHeight - imgHeight));
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ivSun.getLayoutParams());
                    layoutParams.bottomMargin = bottomMargin;
                    layoutParams.topMargin = containerHeight - bottomMargin - imgHeight;
                    layoutParams.rightMargin = 5;
                    layoutParams.leftMargin = containerWidth - 5 - imgWidth;
                    ivSun.setLayoutParams(layoutParams);
                    ivSun.setVisibility(View.VISIBLE);
                } else {
                    ivSun.setVisibility(View.GONE);
                }
            }

            if (moonGraphic != null) {
                moonGraphic.setPhase(item.moonPhase);
                moonGraphic.setFullMoonGraphic(c_fullMoon);

                double dblMoonAlt = item.moonPos.getAltitude();

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(moonGraphic.getLayoutParams());

                // The moon is positioned only when its tag is "altitudeMargin". The tag is
                // replaced with the "moon:" string further down, so the mark is also kept under
                // the view's id for when the row is recycled.
                if (moonGraphic.getTag() != null) {
                    if (moonGraphic.getTag().equals("altitudeMargin") || moonGraphic.getTag(R.id.mgMoon) != null) {
                        moonGraphic.setTag(R.id.mgMoon, "altitudeMargin");
                        if (dblMoonAlt >= 0d) {
                            int containerHeight = ((RelativeLayout) moonGraphic.getParent()).getLayoutParams().height;
                            int containerWidth = ((RelativeLayout) moonGraphic.getParent()).getLayoutParams().width;
                            int imgHeight = moonGraphic.getLayoutParams().height;
                            int imgWidth = moonGraphic.getLayoutParams().width;

                            // Four pixels are kept free at top and bottom. Example: container 60,
                            // image 20 and altitude 90 give a bottom margin of 36 and a top margin
                            // of 4. The moon sits 8 px from the left edge.
                            layoutParams.bottomMargin = (int) (dblMoonAlt / 90d * (containerHeight - 8 - imgHeight)) + 4;
                            layoutParams.topMargin = containerHeight - layoutParams.bottomMargin - imgHeight;
                            layoutParams.rightMargin = containerWidth - 8 - imgWidth;
                            layoutParams.leftMargin = 8;
                            moonGraphic.setLayoutParams(layoutParams);
                            moonGraphic.setVisibility(View.VISIBLE);
                        } else {
                            moonGraphic.setVisibility(View.GONE);
                        }
                    }
                }


                String strPhase = "";

                // An unmatched phase leaves the name empty, but the tag is still built.
                switch (item.moonPhaseID) {
                    case WAXINGCRESCENT:
                        strPhase = "Waxing Crescent";
                        break;
                    case FIRSTQUARTER:
                        strPhase = "First Quarter";
                        break;
                    case WAXINGGIBBOUS:
                        strPhase = "Waxing Gibbous";
                        break;
                    case FULL:
                        strPhase = "Full Moon";
                        break;
                    case WANINGGIBBOUS:
                        strPhase = "Waning Gibbous";
                        break;
                    case LASTQUARTER:
                        strPhase = "Last Quarter";
                        break;
                    case WANINGCRESCENT:
                        strPhase = "Waning Crescent";
                        break;
                    case NEW:
                        strPhase = "New Moon";
                        break;
                }

                // The tag reads "moon:<name>,<altitude>,<illumination>,<phase>"; iconClick passes
                // it on whole with rating 0.
                moonGraphic.setTag("moon:".concat(strPhase)
                        .concat(",").concat(String.valueOf(item.moonPos.getAltitude()))
                        .concat(",").concat(String.valueOf(item.moonIllum))
                        .concat(",").concat(String.valueOf(item.moonPhase)));
                moonGraphic.setOnTouchListener(iconTouch);
                moonGraphic.setOnClickListener(iconClick);
            }

            if (ivHumidity != null) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(c_sOval);
                shapeDrawable.setIntrinsicWidth(200);
                shapeDrawable.setIntrinsicHeight(200);
                // The integer arithmetic gives thresholds of 14, 13 and 11: above 14 is red, 14 is
                // orange, 12 and 13 are yellow, and 11 or below is green.
                if (item.rh2m > 100 * 14 / 100)
                    shapeDrawable.getPaint().setColor(Color.rgb(200, 0, 0));     //red
                else if (item.rh2m > 100 * 13 / 100)                                //orange
                    shapeDrawable.getPaint().setColor(Color.rgb(0xd8, 0x9a, 0));
                else if (item.rh2m > 100 * 11 / 100)                                //yellow
                    shapeDrawable.getPaint().setColor(Color.rgb(0xee, 0xe4, 0));
                else
                    shapeDrawable.getPaint().setColor(Color.rgb(0, 160, 0));        //green

                int size = ivHumidity.getLayoutParams().width;
                // The padding shrinks the circle as rh2m + 4 falls below 20. Example: width 40 and
                // rh2m 6 give (1 - 10/20) × 40 / 2 - 1 = 9 px on each side.
                int pad = (int) (((float) size * (1f - (float) (item.rh2m + 4) / 20f)) / 2f - 1f);

                ivHumidity.setPadding(pad, pad, pad, pad);
                ivHumidity.setImageDrawable(shapeDrawable);
                // iconClick reads the number after the comma as the rating, so "humidity,10" gives
                // rating 10.
                ivHumidity.setTag("humidity,".concat(String.valueOf(item.rh2m + 4)));
                ivHumidity.setOnTouchListener(iconTouch);
                ivHumidity.setOnClickListener(iconClick);
            }
        }

        return row;
    }


    /**
     * Highlights a widget when the finger goes down, and clears the highlight on any later event
     * (move, up or cancel). Returning false lets the click listener still run.
     */
    private View.OnTouchListener iconTouch = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.selected_icon_background);
                // Remembered so that a later event can clear the highlight on the widget that was
                // actually pressed.
                vIconClicked = view;
            } else {
                if (vIconClicked != null) {
                    vIconClicked.setBackgroundResource(0);
                }
            }
            return false;
        }
    };


    /**
     * The last widget pressed, shared by every row this adapter fills.
     */
    private View vIconClicked;


    // maps the clicked icon's tag to a detail name and rating for the listener
    private View.OnClickListener iconClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // These defaults mean no data; unless a branch below sets both values, the dialog is
            // shown.
            String strDetail = null;
            int intRate = -1;

            switch (String.valueOf(v.getTag())) {
                case "overview":
                    strDetail = "overview";
                    intRate = 0;
                    break;
                default:
                    // Moon tags are passed on whole as the detail, with rating 0.
                    if (String.valueOf(v.getTag()).startsWith("moon")) {
                        strDetail = String.valueOf(v.getTag());
                        intRate = 0;
                    } else if (String.valueOf(v.getTag()).startsWith("wind") ||
                            String.valueOf(v.getTag()).startsWith("humidity")) {
                        // Everything before the first comma becomes the detail, and the text after
                        // it must parse as an int.
                        strDetail = String.valueOf(v.getTag()).split(",")[0];
                        intRate = Integer.parseInt(String.valueOf(v.getTag()).split(",")[1]);
                    } else {
                        // Any other tag is expected to be a drawable id stored by getView; its
                        // text is parsed back to an int and matched against the icon ids.
                        switch (Integer.parseInt(String.valueOf(v.getTag()))) {
                            case R.drawable.cloud_icon8_8:
                                strDetail = "CloudCover";
                                intRate = 8;
                                break;
                            case R.drawable.cloud_icon7_8:
                                strDetail = "CloudCover";
                                intRate = 7;
                                break;
                            case R.drawable.cloud_icon6_8:
                                strDetail = "CloudCover";
                                intRate = 6;
                                break;
                            case R.drawable.cloud_icon5_8:
                                strDetail = "CloudCover";
                                intRate = 5;
                                break;
                            case R.drawable.cloud_icon4_8:
                                strDetail = "CloudCover";
                                intRate = 4;
                                break;
                            case R.drawable.cloud_icon3_8:
                                strDetail = "CloudCover";
                                intRate = 3;
                                break;
                            case R.drawable.cloud_icon2_8:
                                strDetail = "CloudCover";
                                intRate = 2;
                                break;
                            case R.drawable.cloud_icon1_8:
                                strDetail = "CloudCover";
                                intRate = 1;
                                break;
                            case R.drawable.cloud_icon0_8:
                                strDetail = "CloudCover";
                                intRate = 0;
                                break;
                            case R.drawable.seeing_8:
                                strDetail = "Seeing";
                                intRate = 8;
                                break;
                            case R.drawable.seeing_7:
                                strDetail = "Seeing";
                                intRate = 7;
                                break;
                            case R.drawable.seeing_6:
                                strDetail = "Seeing";
                                intRate = 6;
                                break;
                            case R.drawable.seeing_5:
                                strDetail = "Seeing";
                                intRate = 5;
                                break;
                            case R.drawable.seeing_4:
                                strDetail = "Seeing";
                                intRate = 4;
                                break;
                            case R.drawable.seeing_3:
                                strDetail = "Seeing";
                                intRate = 3;
                                break;
                            case R.drawable.seeing_2:
                                strDetail = "Seeing";
                                intRate = 2;
                                break;
                            case R.drawable.seeing_1:
                                strDetail = "Seeing";
                                intRate = 1;
                                break;
                            case R.drawable.transparency_8:
                                strDetail = "Transparency";
                                intRate = 8;
                                break;
                            case R.drawable.transparency_7:
                                strDetail = "Transparency";
                                intRate = 7;
                                break;
                            case R.drawable.transparency_6:
                                strDetail = "Transparency";
                                intRate = 6;
                                break;
                            case R.drawable.transparency_5:
                                strDetail = "Transparency";
                                intRate = 5;
                                break;
                            case R.drawable.transparency_4:
                                strDetail = "Transparency";
                                intRate = 4;
                                break;
                            case R.drawable.transparency_3:
                                strDetail = "Transparency";
                                intRate = 3;
                                break;
                            case R.drawable.transparency_2:
                                strDetail = "Transparency";
                                intRate = 2;
                                break;
                            case R.drawable.transparency_1:
                                strDetail = "Transparency";
                                intRate = 1;
                                break;
                            // The unknown icon keeps the rating at -1 and the detail at null,
                            // which leads to the dialog.
                            case R.drawable.icon_unknown:
                                intRate = -1;
                                break;
                        }
                    }
                    break;
            }

            // Rating 0 is valid here (clear sky, overview, moon); only -1 or a missing detail
            // means no data.
            if (strDetail != null && intRate != -1) {
                c_iconClickListener.iconClick(strDetail, intRate);
            } else {
                // A cancellable notice whose OK button only closes it.
                new AlertDialog.Builder(c_context)
                        .setMessage("Sorry, no forecast data for this item.")
                        .setTitle("Unknown")
                        .setCancelable(true)
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
            }

        }
    };


    /**
     * Registers the receiver of icon clicks. It must be set before a widget with known data is
     * clicked, because iconClick calls it without a null check.
     */
    public void setOnIconClickListener(ForecastIconClickListener listener) {
        c_iconClickListener = listener;
    }

}
