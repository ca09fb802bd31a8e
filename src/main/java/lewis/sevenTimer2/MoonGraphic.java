/*
 * Draws a moon for a given phase: the full-moon bitmap scaled into a square the width of the view,
 * overlaid with a translucent dark-gray shadow drawn one horizontal line per pixel row. Callers
 * set the bitmap and phase, then trigger a redraw.
 */
package lewis.sevenTimer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MoonGraphic extends ImageView
{
	private double phase;
	private Bitmap fullMoon;
	private Context context;

	public MoonGraphic(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
	}

	public void setFullMoonGraphic(Bitmap bitmap)
	{
		this.fullMoon = bitmap;
	}

	public void setPhase(double phase)
	{
		this.phase = phase;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int midpoint = getWidth() / 2;
		RectF oval = new RectF(0, 0, getWidth(), getWidth());
		Paint bg = new Paint();
		bg.setColor(Color.DKGRAY);
		bg.setAntiAlias(true);
		//Draw full moon
		if (fullMoon != null)
		{
			canvas.drawBitmap(this.fullMoon, null, oval, null);
		}
		// mod picks the shaded side, e.g. phase 0 shades every whole row, 0.25 the left half, 0.5
		// nothing (each line has zero length) and 0.75 the right half.
		int mod = phase < 0.5 ? 1 : -1;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.DKGRAY);
		paint.setAlpha(210);
		//Draw Shade
		for(int y = -midpoint; y <= midpoint; y++)
		{
			// x is the half-width of the disc at row y, and rx scales it by cos(2π·phase) to place
			// the terminator between the limb and the centre.
			int x = (int)(midpoint * Math.sqrt(1 - (double)(y * y) / (midpoint * midpoint)));
			int rx = (int)(midpoint * Math.cos(2 * Math.PI * phase) * Math.sqrt(1 - (double)(y * y) / (midpoint * midpoint)));
			canvas.drawLine(midpoint - x * mod - mod, midpoint + y, midpoint + rx * mod, midpoint + y, paint);
		}
	}
}
