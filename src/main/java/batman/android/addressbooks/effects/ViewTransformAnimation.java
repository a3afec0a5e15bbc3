/*
 * Keeps one zero-length, fill-after Animation attached to a view so that its transformation stays
 * applied, giving the view rotation, scale and translation. getInstance caches one instance per
 * view and creates a new one when the view's current animation is something else. A setter records
 * the bounds before the change, updates the field and invalidates the parent over the union of the
 * old and new bounds. applyTransformation then rebuilds the matrix from the fields on each draw.
 */
package batman.android.addressbooks.effects;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/* Animation that applies rotation, scale and translation to a single view */
public final class ViewTransformAnimation extends Animation {
    /**
     * Parses the string SDK field; this is true below API 11.
     */
    public static final boolean PRE_HONEYCOMB = Integer.valueOf(
            Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
    /**
     * Keys are weak, and each value reaches its view only through viewRef, so the cache does not
     * keep a view alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> INSTANCES
            = new WeakHashMap<View, ViewTransformAnimation>();
    private final Camera camera = new Camera();
    private final WeakReference<View> viewRef;
    private float pivotX;
    private float pivotY;
    private boolean pivotSet;
    private float alpha = 1.0f;
    private float rotationX;
    private float rotationY;
    private float rotationZ;
    private float translationX;
    private float translationY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private final RectF bounds = new RectF();
    private final RectF tempBounds = new RectF();
    private final Matrix matrix = new Matrix();


    public static ViewTransformAnimation getInstance(final View v) {
        ViewTransformAnimation instance = INSTANCES.get(v);
        // A cached instance is reused only while it is still the view's animation; if another
        // animation replaced it, a fresh instance with default values is created and attached.
        if (instance == null || instance != v.getAnimation()) {
            instance = new ViewTransformAnimation(v);
            INSTANCES.put(v, instance);
        }
        return instance;
    }

    private ViewTransformAnimation(final View v) {
        // Zero duration with fill-after makes the transformation take effect at once and persist
        // after the animation ends.
        setDuration(0);
        setFillAfter(true);
        v.setAnimation(this);

        this.viewRef = new WeakReference<View>(v);
    }

    private void refreshBounds() {
        final View v = viewRef.get();
        if (v != null) {
            computeBounds(bounds, v);
        }
    }

    private void computeMatrix(final Matrix m, final View v) {
        final float width = v.getWidth();
        final float height = v.getHeight();

        // Without an explicit pivot, transforms happen around the view centre, for example (50,
        // 20) for a 100x40 view.
        final float pivotX = this.pivotSet ? this.pivotX : width / 2.0f;
        final float pivotY = this.pivotSet ? this.pivotY : height / 2.0f;

        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if (rotationX != 0.0f || rotationY != 0.0f || rotationZ != 0.0f) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(m);
            camera.restore();

            // Moves the pivot to the origin before the camera rotation and back after it, so the
            // rotation turns about the pivot.
            m.preTranslate(-pivotX, -pivotY);
            m.postTranslate(pivotX, pivotY);
        }

        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            m.postScale(scaleX, scaleY);
            // This shift keeps the pivot fixed under scaling: with width 100, pivot 50 and scale
            // 2, the shift is 0.5 * (-200 + 100) = -50, so x 50 scales to 100 and returns to 50.
            final float sdx = pivotX / width;
            final float sdy = pivotY / height;
            m.postTranslate(sdx * (-scaleX * width + width), sdy * (-scaleY * height + height));
        }

        // Translation is applied last, after rotation and scale, so it is not scaled.
        m.postTranslate(this.translationX, this.translationY);
    }

    /**
     * Produces the transformed view rectangle in parent coordinates, which is used as the region
     * to invalidate.
     */
    private void computeBounds(final RectF bounds, final View v) {
        bounds.set(0, 0, v.getWidth(), v.getHeight());

        final Matrix m = this.matrix;
        m.reset();
        computeMatrix(m, v);
        m.mapRect(bounds);

        bounds.offset(v.getLeft(), v.getTop());

        // Swaps any edges that come out inverted, so that left <= right and top <= bottom hold for
        // the union and the rounding below.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }

        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    /**
     * Repaints both the old position saved in bounds and the new one; a view at top 0 with height
     * 100 moved down by 20 repaints 0 to 120.
     */
    private void invalidateParent() {
        final View v = viewRef.get();
        if (v != null && v.getParent() != null) {
            final RectF bounds = this.tempBounds;
            computeBounds(bounds, v);
            bounds.union(this.bounds);

            ((View) v.getParent()).invalidate(
                    (int) Math.floor(bounds.left),
                    (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right),
                    (int) Math.ceil(bounds.bottom));
        }
    }

    public void setTranslationY(final float translationY) {
        if (this.translationY != translationY) {
            // The bounds must be captured before the field changes, because invalidateParent
            // unions them with the new bounds.
            refreshBounds();
            this.translationY = translationY;
            invalidateParent();
        }
    }

    @Override
    protected void applyTransformation(final float interpolatedTime,
                                       final Transformation transformation) {
        // interpolatedTime is unused, so the result depends only on the fields; if the view has
        // been collected, the transformation is left as passed.
        final View v = this.viewRef.get();

        if (v != null) {
            transformation.setAlpha(this.alpha);
            computeMatrix(transformation.getMatrix(), v);
        }
    }
}
