/*
 * Shows a dialog holding a round wheel of seven colored wedges and reports the color under the
 * first touch point to a listener. The wheel view renders itself into its drawing cache. A touch
 * is mapped to a color by reading that cached pixel back, so the colors drawn and the palette list
 * must match exactly. The window is size wide and 1.3 times size tall, with no dimming behind it.
 * size also limits which touches count.
 */
package batman.android.addressbook.support;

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

public class ColorPickerDialog extends Dialog {
    private String TAG = ColorPickerDialog.class.getSimpleName();

    private OnColorSelectedListener listener;
    private int size;

    public interface OnColorSelectedListener {
        public void onColorSelected(int color);
    }

    // This is the base view used to display the color wheel
    private class ColorWheelView extends View {
        // Colors of the wheel segments
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // The rectangle the color wheel will fit in
        private Rect bounds = new Rect();
        // The center of this view
        private int centerX = 0, centerY = 0;

        /**
         * Pixels left between the fitted square and the wheel on every side.
         */
        int inset = 4;

        /**
         * The order of the list matches the segment indexes used in drawWheel, so white fills the
         * last wedge.
         */
        public ColorWheelView(Context context) {
            super(context);

            colors.add(ColorPalette.COLOR_1);
            colors.add(ColorPalette.COLOR_2);
            colors.add(ColorPalette.COLOR_3);
            colors.add(ColorPalette.COLOR_4);
            colors.add(ColorPalette.COLOR_5);
            colors.add(ColorPalette.COLOR_6);
            colors.add(Color.WHITE);

            // Enabling the cache lets getDrawingCache give colorAt a bitmap of the drawn wheel.
            this.setDrawingCacheEnabled(true);
        }

        /**
         * Compares the exact pixel with the palette. Anti-aliased edge pixels and anything outside
         * the wheel match no entry and come back as white.
         */
        private int colorAt(int x, int y) {
            int clr = this.getDrawingCache().getPixel(x, y);

            if (clr == Color.WHITE || !colors.contains(clr)) {
                return Color.WHITE;
            } else {
                return clr;
            }
        }

        private Paint createPaint(int color) {
            Paint slice = new Paint();
            slice.setAlpha(50);
            slice.setStyle(Paint.Style.FILL);
            slice.setAntiAlias(true);
            slice.setColor(color);
            return slice;
        }

        /**
         * Draws a filled pie wedge. With useCenter set to true, the arc is closed through the
         * center of r.
         */
        private void drawSegment(Canvas canvas, RectF r, float start_angle, float sweep_angle, int colorIndex) {
            Paint slice = createPaint(colors.get(colorIndex));
            canvas.drawArc(r, start_angle, sweep_angle, true, slice);
        }

        public void drawWheel(Canvas canvas, Rect bound) {
            RectF r = new RectF(bound.left + inset, bound.top + inset, bound.right - inset,
                    bound.bottom - inset);

            // Angles are in degrees, clockwise from the three o'clock position. Six wedges of 52
            // degrees reach 312, and the white wedge takes the last 48 to close the 360.
            drawSegment(canvas, r, 0, 52, 0);
            drawSegment(canvas, r, 52, 52, 1);
            drawSegment(canvas, r, 104, 52, 2);
            drawSegment(canvas, r, 156, 52, 3);
            drawSegment(canvas, r, 208, 52, 4);
            drawSegment(canvas, r, 260, 52, 5);
            drawSegment(canvas, r, 312, 48, 6);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The clip is the area being drawn, and the wheel is fitted into its largest centered
            // square. Example: a 300 by 390 clip gives a side of 300, an x_offset of 0 and a
            // y_offset of 45, so 45 pixels are trimmed at the top and at the bottom.
            canvas.getClipBounds(bounds);
            int square_size = bounds.right - bounds.left;
            square_size = Math.min(square_size, bounds.bottom - bounds.top);

            int x_offset = (bounds.right - bounds.left - square_size) / 2;
            int y_offset = (bounds.bottom - bounds.top - square_size) / 2;

            bounds.left = bounds.left + x_offset;
            bounds.right = bounds.right - x_offset;
            bounds.top = bounds.top + y_offset;
            bounds.bottom = bounds.bottom - y_offset;

            centerX = bounds.left + square_size / 2 + x_offset;
            centerY = bounds.top + square_size / 2 + y_offset;

            drawWheel(canvas, bounds);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] coords = {event.getX(), event.getY()};

            try {
                // Only touches strictly inside 0..size across and 0..the view's height down are
                // handled, where size is the constructor value, and only when the finger goes down,
                // so one tap reports one color. Any failure while reading the pixel is swallowed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && coords[0] > 0 && coords[0] < size && coords[1] > 0 && coords[1] < getHeight()) {
                    listener.onColorSelected(colorAt((int) coords[0], (int) coords[1]));
                }
            } catch (Exception e) {
                // touches that cannot be mapped to a pixel are ignored
            }

            // Returning true consumes the event, so the view keeps receiving the rest of the
            // gesture, although only the down action is used.
            return true;
        }
    }

    /**
     * The window flags and the title are set through getWindow, which the Dialog constructor has
     * already created.
     */
    public ColorPickerDialog(Context context, OnColorSelectedListener listener, int size, String hint) {
        super(context);
        this.listener = listener;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setTitle(hint);

        this.size = size;

        ColorWheelView v = new ColorWheelView(this.getContext());
        this.setContentView(v);
        // A size of 300 gives a window 300 wide and 390 tall. Touches further right than size are
        // ignored by the wheel.
        getWindow().setLayout(size, (int) (size * 1.3));
    }
}
