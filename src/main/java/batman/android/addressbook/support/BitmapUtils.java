/*
 * Converts between encoded image bytes and Bitmaps, and makes square thumbnails whose side is a
 * fixed size in density-independent pixels.
 */
package batman.android.addressbook.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    private static String TAG = "e";

    public static Bitmap decodeBytes(byte[] bytes) {
        Bitmap bmp = null;

        // Null input gives null. BitmapFactory also returns null for bytes it cannot decode, so
        // callers must check the result.
        if (bytes != null) {
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        return bmp;
    }

    public static Bitmap createThumbnail(Bitmap source, Context context) {
        try {
            Logger.debug(TAG, "incoming image byte count: " + source.getByteCount());
            Logger.debug(TAG, "incoming img size: " + source.getWidth() + ", " + source.getHeight());


            // 120 dp is converted to pixels for this screen. At a density of 2.0 that is 240, so
            // the thumbnail is 240 by 240.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());
            // extractThumbnail scales and center-crops. A source that is not square loses the
            // edges of its longer side and is not stretched.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, px, px);

            Logger.debug(TAG, "thumbnail byte count: " + thumbnail.getByteCount());
            Logger.debug(TAG, "thumbnail img size: " + thumbnail.getWidth() + ", " + thumbnail.getHeight());

            return thumbnail;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodePng(Bitmap src) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value 100 does not change the output.
        src.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
