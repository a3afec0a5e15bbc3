// Stand-in for Google Play services maps, which no registry serves: a map that keeps its markers,
// map type and camera (target and zoom) but draws no map; a snapshot is a picture of its view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private Runnable animation;
    private CancelableCallback animationCallback;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {

        void onSnapshotReady(Bitmap snapshot);
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        apply(update);
    }

    /**
     * The camera does not move in steps here: it keeps its old target and zoom until durationMs
     * has passed, then jumps; a zero or negative duration runs as zero, where the real map throws
     * IllegalArgumentException.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        animationCallback = callback;
        animation = () -> {
            CancelableCallback finished = animationCallback;
            animation = null;
            animationCallback = null;
            apply(update);
            if (finished != null) {
                finished.onFinish();
            }
        };
        handler.postDelayed(animation, Math.max(0, durationMs));
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(() -> {
            View view = fragment.getView();
            int width = view == null ? 0 : view.getWidth();
            int height = view == null ? 0 : view.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                    Bitmap.Config.ARGB_8888);
            if (view != null && width > 0 && height > 0) {
                view.draw(new Canvas(bitmap));
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    private void cancelAnimation() {
        if (animation == null) {
            return;
        }
        CancelableCallback cancelled = animationCallback;
        handler.removeCallbacks(animation);
        animation = null;
        animationCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    private void apply(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // Centres the camera on the box and, once the view has a size, picks the largest zoom at which
    // the box (in Web Mercator, 256 dp tiles) fits inside the view less the padding.
    private void fit(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        View view = fragment.getView();
        // Before layout the real map throws IllegalStateException for a bounds update; here the
        // camera is only centred and the zoom is kept.
        if (view == null) {
            return;
        }
        float tile = 256f * view.getResources().getDisplayMetrics().density;
        int width = view.getWidth() - 2 * padding;
        int height = view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            return;
        }
        double lngFraction = (ne.longitude - sw.longitude) / 360.0;
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoomX = log2(width / tile / lngFraction);
        double zoomY = log2(height / tile / latFraction);
        zoom = (float) Math.min(zoomX, zoomY);
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0, Math.min(85.0, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
