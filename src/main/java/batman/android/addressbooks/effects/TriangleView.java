/*
 * Custom view that fills a right-pointing triangle, in a translucent dark gray by default. The
 * path is rebuilt in onLayout only when the bounds change and is painted in onDraw; setColor swaps
 * the fill.
 */
package batman.android.addressbooks.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class TriangleView extends View {
    private Path path;
    private Paint paint;
    private static final int SHADOW_COLOR = Color.argb(224, 66, 66, 66);

    public TriangleView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        setColor(SHADOW_COLOR);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        if (changed) {
            path.reset();
            // For a 100x40 view the corners are (0,40), (100,20) and (0,0); integer division
            // rounds the tip down for odd heights.
            path.moveTo(0, getHeight());
            path.lineTo(getWidth(), getHeight() / 2);
            path.lineTo(0, 0);
            path.close();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setColor(final int color) {
        paint.setColor(color);
    }
}
