/*
 * Shows a dialog whose only content is a pie of seven colour slices, and reports the colour under
 * the user's finger through OnColorSelectedListener. The constructor sizes the window and installs
 * the inner view. That view paints the slices in onDraw, and onTouchEvent reads the touched pixel
 * back from the view's drawing cache, so a slice can only be picked after it has been drawn. The
 * colors list drives both painting and matching, so each slice index must stay aligned with its
 * list index.
 */
package batman.android.addressbooks.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class ColorPickerDialog extends Dialog 
{
	private String TAG = ColorPickerDialog.class.getSimpleName();
	private OnColorSelectedListener listener;
	private int size;

	public interface OnColorSelectedListener 
	{
		public void onColorSelected(int color);
	}

	/**
	 * Width is size pixels and height is 1.3 times that, truncated, so size 600 gives a 600 by 780
	 * window.
	 */
	public ColorPickerDialog(Context context, final OnColorSelectedListener listener, int size, String title) 
	{
		super(context);
		this.listener = listener;
		// Removes the dimming effect behind the dialog.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setTitle(title);
		this.size =  size;
		setContentView(new ColorWheelView(getContext()));
		getWindow().setLayout(size, (int) (size*1.3));
	}

	private class ColorWheelView extends View 
	{	
		/**
		 * List order is slice order: drawWheel passes indexes 0 to 6 into this list, with white
		 * last.
		 */
		ArrayList<Integer> colors = new ArrayList<>();
		private Rect bounds = new Rect();
		private int centerX = 0;
		private int centerY = 0;
		int inset = 4;

		public ColorWheelView(Context context) 
		{
			super(context);
			colors.add(Palette.color1);
			colors.add(Palette.color2);
			colors.add(Palette.color3);
			colors.add(Palette.color4);
			colors.add(Palette.color5);
			colors.add(Palette.color6);
			// white
			colors.add(Color.WHITE);
			// Keeps a bitmap copy of the drawn view so pixelColorAt can read pixel values back
			// from it.
			setDrawingCacheEnabled(true);
		}

		private Paint createSlicePaint(int color)
		{
			Paint slicePaint = new Paint();
			slicePaint.setAlpha(50);
			slicePaint.setStyle(Paint.Style.FILL);
			slicePaint.setAntiAlias(true);
			slicePaint.setColor(color);
			return slicePaint;
		}

		private void drawSlice(Canvas canvas, RectF arc, float startAngle, float sweepAngle, int index)
		{
			Paint slicePaint = createSlicePaint(colors.get(index));
			canvas.drawArc(arc, startAngle, sweepAngle, true, slicePaint);
		}

		/**
		 * Six slices of 52 degrees and a last one of 48 add up to 360. Canvas.drawArc starts
		 * angles at three o'clock and runs them clockwise. The oval sits 4 pixels inside the
		 * square bounds on every side.
		 */
		public void drawWheel(Canvas canvas, Rect bounds) 
		{	
			RectF wheel = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
			drawSlice(canvas, wheel, 0F, 52F, 0);
			drawSlice(canvas, wheel, 52F, 52F, 1);
			drawSlice(canvas, wheel, 104F, 52F, 2);
			drawSlice(canvas, wheel, 156F, 52F, 3);
			drawSlice(canvas, wheel, 208F, 52F, 4);
			drawSlice(canvas, wheel, 260F, 52F, 5);
			drawSlice(canvas, wheel, 312F, 48F, 6);
		}

		//finds what color was touched
		private int pixelColorAt(int x, int y)
		{
			// Throws when (x, y) lies outside the cache bitmap or no cache is available;
			// onTouchEvent absorbs that.
			int color = getDrawingCache().getPixel(x, y);
			// Only exact palette values count, so anti-aliased edges and background report white.
			// Opaque white also returns white.
			if (color!=Color.WHITE && colors.contains(color))
			{
				return color;
			}
			else
			{
				return Color.WHITE;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) 
		{
			canvas.getClipBounds(bounds);

			// Centres the largest square that fits the clip area. A 400 by 520 area gives diameter
			// 400, wWidth 0 and wHeight 60, so 60 pixels come off both top and bottom. The shared
			// bounds field is overwritten on every draw.
			int cWidth = bounds.right - bounds.left;
			int cHeight = bounds.bottom - bounds.top;
			int diameter = Math.min(cWidth, cHeight);
			int wWidth = (cWidth - diameter) / 2;
			int wHeight = (cHeight - diameter) / 2;

			bounds.left += wWidth;
			bounds.right -= wWidth;
			bounds.top += wHeight;
			bounds.bottom -= wHeight;

			centerX = bounds.left + diameter / 2 + wWidth;
			centerY = bounds.top + diameter / 2 + wHeight;
			drawWheel(canvas, bounds);
		}
		
		
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			float[] p = {event.getX(), event.getY()};
			// Any failure, such as a pixel outside the cache bitmap, is swallowed, and that touch
			// reports nothing.
			try
			{
				float xp = p[0], yp = p[1];
				//check that the touch isn't off the canvas:
				if (xp>0&&xp<size&&yp>0&&yp<getHeight())
				{
					listener.onColorSelected(pixelColorAt((int)p[0], (int)p[1]));
				}
			}
			catch (Exception e)
			{

			}
			// Always consuming the event keeps the move and up events of the gesture coming here,
			// so one drag can report several colours.
			return true;		
		}
	}
}
