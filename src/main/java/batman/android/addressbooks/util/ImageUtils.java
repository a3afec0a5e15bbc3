/*
 * Converts contact pictures between Bitmap and byte form, and shrinks them to a fixed-size square
 * thumbnail.
 */
package batman.android.addressbooks.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;

public class ImageUtils 
{
    private static String TAG = "ImageUtils";

    public static Bitmap createThumbnail(Bitmap image, Context context)
    {
        try
        {
            Logger.debug(TAG, "incoming image byte count: " + image.getByteCount());
            Logger.debug(TAG, "incoming img size: "+image.getWidth() +", "+ image.getHeight());
            // Converts 120 dp to pixels by screen density, for example 240 at density 2.0.
            // extractThumbnail scales and centre-crops to that square, so the aspect ratio is not
            // kept.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());
            Bitmap picThumb = ThumbnailUtils.extractThumbnail(image, size, size);
            Logger.debug(TAG, "thumbnail byte count: " + picThumb.getByteCount());
            Logger.debug(TAG, "thumbnail img size: " + picThumb.getWidth() + ", " + picThumb.getHeight());
            return picThumb;
        }
        catch (Exception e)
        {
            // A null image or any other failure yields null, so callers must check the result.
            return null;
        }
    }

    public static Bitmap decodeBitmap(byte[] data)
    {
        Bitmap bitmap = null;
        if (data!=null)
        {
            // decodeByteArray gives null for bytes it cannot decode, so null comes back both for
            // missing data and for bad data.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    public static byte[] toPngBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
