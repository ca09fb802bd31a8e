/*
 * Draws a forecast summary tile by stacking full-size image layers in a RelativeLayout: a day or
 * night sky, a seeing image at night, a tinted transparency layer, then a cloud image. render must
 * be called after the constructor has stored the context; it records the data point and a corner
 * radius in pixels that dispatchDraw uses to clip every layer to a rounded rectangle. Each render
 * call adds new layers on top of any earlier ones.
 */
package lewis.sevenTimer2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SummaryGraphic extends RelativeLayout
{
	private DataPoint c_dataPoint = null;
	private float c_fltCornerRadius;
	private Context c_context;
	
	public void render(DataPoint i_dataPoint, double i_dblLat, double i_dblLong, float i_fltCornerRadiusDp)
	{
		/* Store data point and corner radius */
		c_dataPoint = i_dataPoint;
		// Converts the radius from dp to pixels for the current screen density; until render runs
		// the radius is 0 and dispatchDraw clips to square corners.
		c_fltCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i_fltCornerRadiusDp, c_context.getResources().getDisplayMetrics());

		/* The background will depend on whether it is Daytime (sky) or
		 * Night (sky or seeing) */
		ImageView imView;
		RelativeLayout.LayoutParams lp;

		/* Create a View for the back ground */
		imView = new ImageView(c_context);
		imView.setAdjustViewBounds(true);
		// One MATCH_PARENT params object is reused for every layer, and the order of addView calls
		// sets the stacking, so later layers draw over earlier ones.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		/* Do Day or Night stuff */
		if (c_dataPoint.sunPos.getZenithAngle() >= 0)
		{
			//DAY
			/* Daytime background */
			imView.setBackgroundResource(R.drawable.overview_day_sky);
			
			/* Done with the background */
			addView(imView, lp);
		}
		else
		{
			//NIGHT
			imView.setBackgroundResource(R.drawable.overview_night_sky);
			addView(imView, lp);

			/* Night time Seeing Image */
			ImageView imSeeing;
			imSeeing = new ImageView(c_context);
			// A seeing value outside 1 to 8 leaves this view without an image, so only the night
			// sky shows beneath.
			switch(c_dataPoint.seeing)
			{
				case 1:		
					imSeeing.setImageResource(R.drawable.overview_seeing_1);
					break;
				case 2:
					imSeeing.setImageResource(R.drawable.overview_seeing_2);
					break;
				case 3:
					imSeeing.setImageResource(R.drawable.overview_seeing_3);
					break;
				case 4:
					imSeeing.setImageResource(R.drawable.overview_seeing_4);
					break;
				case 5:
					imSeeing.setImageResource(R.drawable.overview_seeing_5);
					break;
				case 6:
					imSeeing.setImageResource(R.drawable.overview_seeing_6);
					break;
				case 7:
					imSeeing.setImageResource(R.drawable.overview_seeing_7);
					break;
				case 8:
					imSeeing.setImageResource(R.drawable.overview_seeing_8);
					break;
			}
			
			imSeeing.setAdjustViewBounds(true);
			addView(imSeeing, lp);
		}
		
		/* Create Transparency Background */
		ImageView imTransparency = new ImageView(c_context);
		
		/* Get alpha value out of transparency reading */
		int argb = (c_dataPoint.transparency * 256)/12;
		
		/* Set view background */
		if (c_dataPoint.sunPos.getZenithAngle() >= 0)
			imTransparency.setBackgroundColor(Color.argb(argb, 145, 145, 145));
		else
			imTransparency.setBackgroundColor(Color.argb(argb, 234, 168, 95));

		/* Add to layout */
		imTransparency.setAdjustViewBounds(true);
		addView(imTransparency, lp);

		/* Create an image view for clouds */
		ImageView imCloud = new ImageView(c_context);

		/* Set cloud picture */
		switch (c_dataPoint.cloudCover)
		{
			case 2:
				imCloud.setImageResource(R.drawable.overview_cloud_1);
				break;
			case 3:
				imCloud.setImageResource(R.drawable.overview_cloud_2);
				break;
			case 4:
				imCloud.setImageResource(R.drawable.overview_cloud_3);
				break;
			case 5:
				imCloud.setImageResource(R.drawable.overview_cloud_4);
				break;
			case 6:
				imCloud.setImageResource(R.drawable.overview_cloud_5);
				break;
			case 7:
				imCloud.setImageResource(R.drawable.overview_cloud_6);
				break;
			case 8:
				imCloud.setImageResource(R.drawable.overview_cloud_7);
				break;
			case 9:
				imCloud.setImageResource(R.drawable.overview_cloud_8);
				break;
		}

		/* Add to the layout */
		imCloud.setAdjustViewBounds(true);
		addView(imCloud, lp);
	}
	
	public SummaryGraphic(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    c_context = context;
	}
	
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path clipPath = new Path();
        int w = this.getWidth();
        int h = this.getHeight();
        // Clipping before super.dispatchDraw makes all child layers draw inside the rounded
        // rectangle, using the current size on each draw.
        clipPath.addRoundRect(new RectF(0, 0, w, h), c_fltCornerRadius, c_fltCornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
