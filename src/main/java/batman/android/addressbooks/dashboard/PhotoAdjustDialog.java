/*
 * Shows a picture passed in the arguments and lets the user drag, pinch-zoom and twist it with
 * touch before accepting. Each touch step rebuilds drawMatrix from savedMatrix, the snapshot taken
 * when the gesture began, and applies it to the image view. OK captures the view as it is drawn
 * and passes that bitmap to PhotoResultListener. Remove passes null together with the source path.
 * The camera and gallery icons report the choice to PhotoOptionListener. The host activity must
 * implement both listeners, and onCreateView must bind the views before handleArguments changes
 * their visibility.
 */
package batman.android.addressbooks.dashboard;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ImageUtils;
import batman.android.addressbooks.util.Logger;

public class PhotoAdjustDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {
    private String TAG = PhotoAdjustDialog.class.getSimpleName();
    private PhotoResultListener photoListener;
    private PhotoOptionListener optionListener;
    private ListView pictureOptionsList;
    private Button okButton, cancelButton, removeButton;
    private ImageView userImage;
    private ImageView openCameraView, openGalleryView;
    private LinearLayout openOptions;
    private FrameLayout profileScreen;

    private Activity activity;
    /**
     * drawMatrix is the transform currently on screen. Moves start again from savedMatrix and
     * apply the full offset since the gesture began, so errors do not pile up from one event to
     * the next.
     */
    private Matrix drawMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture, 1 means one-finger drag, 2 means two-finger scale and rotate.
     */
    private int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();

    /**
     * The finger spacing when the second finger landed. It is the divisor for every scale factor
     * in that gesture.
     */
    private float oldDistance = 1f;
    private float startAngle = 0;
    private float rotationAngle = 0;
    /**
     * Non-null only from a second finger going down until any finger lifts. Rotation is applied
     * only while it is set.
     */
    private float[] lastTouchPoints = null;
    private String selectedPicPath = null;

    /**
     * The straight-line distance between pointers 0 and 1: (0,0) and (3,4) give 5. The event must
     * hold at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A "selected_pic" file path takes precedence over "stored_pic" bytes. If neither decodes, a
     * toast is shown and the dialog closes. With no arguments nothing is made visible. Any
     * exception is only logged.
     */
    private void handleArguments() {
        Bundle arguments = null;
        try {
            arguments = getArguments();
            if (arguments != null) {
                selectedPicPath = arguments.getString("selected_pic");
                Bitmap bitmap = null;
                if (selectedPicPath != null) {
                    bitmap = BitmapFactory.decodeFile(selectedPicPath);
                } else {
                    byte[] storedPic = arguments.getByteArray("stored_pic");
                    bitmap = ImageUtils.decodeBitmap(storedPic);
                }
                if (bitmap != null) {
                    profileScreen.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    userImage.setImageBitmap(bitmap);
                } else {
                    AppUtils.showShortToast(activity, getResources().getString(R.string.different_photo));
                    dismiss();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "handleArguments Exception: " + e);

        }
    }

    /**
     * Half the sum of the two pointers: (0,0) and (4,6) give (2,3). This becomes the fixed point
     * for pinch scaling.
     */
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The angle in degrees of the line from pointer 1 to pointer 0, from -180 to 180. For example,
     * dx = dy = 10 gives 45.
     */
    private float rotation(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException when the activity does not implement that interface.
        photoListener = (PhotoResultListener) activity;
        this.activity = activity;
        optionListener = (PhotoOptionListener) activity;
        Logger.d(TAG, "onAttach");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_option:
                // The drawing cache holds the view as it is shown, with the matrix applied, so the
                // result is the panned, scaled and rotated picture cropped to the view. It is
                // copied while the cache is still on.
                userImage.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(userImage.getDrawingCache(true));
                userImage.setDrawingCacheEnabled(false);
                photoListener.onPhotoChosen(bitmap, null);
                dismiss();
                break;
            case R.id.cancel_option:
                dismiss();
                break;
            case R.id.open_camera:
                optionListener.onOptionChosen(true, false);
                dismiss();
                break;
            case R.id.open_gallery:
                optionListener.onOptionChosen(false, true);
                dismiss();
                break;
            case R.id.remove_option:
                // A null photo together with the original path is the signal that the picture
                // should be removed.
                photoListener.onPhotoChosen(null, selectedPicPath);
                dismiss();
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_photo, container, false);
        getDialog().setTitle(getResources().getString(R.string.adjust_photo));
        pictureOptionsList = (ListView) view.findViewById(R.id.pic_options);
        okButton = (Button) view.findViewById(R.id.ok_option);
        cancelButton = (Button) view.findViewById(R.id.cancel_option);
        removeButton = (Button) view.findViewById(R.id.remove_option);
        userImage = (ImageView) view.findViewById(R.id.user_image);
        openCameraView = (ImageView) view.findViewById(R.id.open_camera);
        openGalleryView = (ImageView) view.findViewById(R.id.open_gallery);
        openOptions = (LinearLayout) view.findViewById(R.id.open_options);
        profileScreen = (FrameLayout) view.findViewById(R.id.profile_screen);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        openCameraView.setOnClickListener(this);
        openGalleryView.setOnClickListener(this);
        // Touches on the image drive the transform in onTouch.
        userImage.setOnTouchListener(this);
        handleArguments();
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        // Masking removes the pointer index bits, so a second finger's down and up events match
        // the POINTER cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(drawMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                lastTouchPoints = null;
                break;
            // Any finger lifting ends the gesture. If one finger stays down, later moves do
            // nothing until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                lastTouchPoints = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Below 10 px of spacing the mode stays a one-finger drag. This keeps a tiny
                // divisor from producing extreme scale factors.
                if (oldDistance > 10f) {
                    savedMatrix.set(drawMatrix);
                    setMidPoint(midPoint, event);
                    touchMode = 2;
                }
                // The points and start angle are recorded even when the spacing was too small, but
                // rotation only runs in mode 2.
                lastTouchPoints = new float[]{
                        event.getX(0), event.getX(1), event.getY(0),
                        event.getY(1)};
                startAngle = rotation(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    drawMatrix.set(savedMatrix);
                    // The offset is measured from the first touch. A down at (100,100) and a move
                    // to (130,90) translate the snapshot by (30,-10).
                    float x = event.getX() - startPoint.x;
                    float y = event.getY() - startPoint.y;
                    drawMatrix.postTranslate(x, y);
                } else if (touchMode == 2) {
                    float spacing = spacing(event);
                    if (spacing > 10f) {
                        drawMatrix.set(savedMatrix);
                        // The scale is the current spacing over the starting spacing. Going from
                        // 100 px to 150 px gives 1.5 about the midpoint.
                        float scale = (spacing / oldDistance);
                        drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                    if (lastTouchPoints != null && event.getPointerCount() == 2) {
                        rotationAngle = rotation(event);
                        // r is the total twist since the second finger landed. A start of 30° and
                        // a current 75° give 45°.
                        float r = rotationAngle - startAngle;
                        float[] values = new float[9];
                        drawMatrix.getValues(values);
                        float tx = values[Matrix.MTRANS_X];
                        float ty = values[Matrix.MTRANS_Y];
                        float sx = values[Matrix.MSCALE_X];
                        // Rotation pivot: the translation plus half the view size times sx. E.g.
                        // tx=10, ty=20, sx=2 on a 200x100 view gives (210,120). Width/2 uses
                        // integer division.
                        float xc = (view.getWidth() / 2) * sx;
                        float yc = (view.getHeight() / 2) * sx;
                        drawMatrix.postRotate(r, tx + xc, ty + yc);
                    }
                }
                break;
        }
        // The matrix is set after every event, including downs and ups that leave it unchanged.
        view.setImageMatrix(drawMatrix);

        // Returning true keeps the following move and up events coming to this listener.
        return true;
    }

    /**
     * photo is null when removal is requested; photoPath is null when a photo was accepted.
     */
    public interface PhotoResultListener {
        void onPhotoChosen(Bitmap photo, String photoPath);
    }

    public interface PhotoOptionListener {
        /**
         * Exactly one flag is true: camera for the camera icon, gallery for the gallery icon.
         */
        void onOptionChosen(boolean cameraOption, boolean galleryOption);
    }
}
