/*
 * Lets the user frame a photo with drag, pinch-zoom and two-finger rotation, then returns the
 * framed image, a removal request or a camera/gallery choice to the host activity. onAttach casts
 * the host to both listener interfaces. onCreateView binds the views and makes this object their
 * click and touch listener, then handleArguments loads the picture and reveals the edit buttons.
 * onTouch runs a gesture state machine over mode, rebuilds matrix from savedMatrix on each move
 * and applies it to the image.
 */
package batman.android.addressbook.dashboard;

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
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.BitmapUtils;
import batman.android.addressbook.support.Logger;

public class PhotoAdjustDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    private String tag = PhotoAdjustDialog.class.getSimpleName();
    private PhotoChangeListener photoListener;
    private PhotoSourceListener sourceListener;
    private ListView optionsList;
    private Button okButton;
    private Button removeButton;
    private Button cancelButton;
    private ImageView cameraButton;
    private ImageView galleryButton;
    private LinearLayout openOptions;
    private FrameLayout profileScreen;
    private ImageView userImage;
    /**
     * matrix is the transform shown on the image, and savedMatrix is its snapshot at the start of
     * a gesture. Each move therefore applies the total change since the gesture began instead of
     * adding up per-event steps.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means idle, 1 one-finger drag, 2 two-finger scale and rotate.
     */
    private int mode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1f;
    private float oldAngle = 0f;
    private float rotation = 0f;
    /**
     * Non-null only from a second finger going down until any finger lifts; the rotation step
     * checks only that it is non-null.
     */
    private float[] touchCoords = null;
    /**
     * Set only when the dialog was opened with a file path; handed back on removal.
     */
    private String selectedPath = null;
    private Activity activity;

    /**
     * Straight-line distance between pointers 0 and 1, so the event must carry two pointers; e.g.
     * (0,0) and (30,40) give 50.
     */
    private float getFingerSpacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx+ dy * dy);
    }

    /**
     * Must run after the views are found. A file path under "selected_pic" wins over bytes under
     * "stored_pic", and a picture that fails to decode shows a toast and closes the dialog.
     * Without arguments the controls keep their layout visibility; any exception is only logged.
     */
    private void handleArguments() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                selectedPath = bundle.getString("selected_pic");
                Bitmap bitmap = (selectedPath != null) ? BitmapFactory.decodeFile(selectedPath) :
                        BitmapUtils.decodeBytes(bundle.getByteArray("stored_pic"));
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
            Logger.logError(tag, "handleArguments Exception: " + e);
        }
    }

    /**
     * Average of the two pointers, used as the zoom pivot; e.g. (100,200) and (300,400) give
     * (200,300).
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float midX = event.getX(0) + event.getX(1);
        float midY = event.getY(0) + event.getY(1);
        point.set(midX / 2, midY / 2);
    }

    /**
     * Degrees of the line between the pointers, in -180..180 from atan2; e.g. dx 10 and dy 10 give
     * 45.
     */
    private float getRotationAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces, or these casts throw ClassCastException.
        this.photoListener = (PhotoChangeListener) activity;
        this.activity = activity;
        this.sourceListener = (PhotoSourceListener) activity;
        Logger.log(tag, "onAttach");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_option:
                // The drawing cache holds what the view shows, with the matrix applied and clipped
                // to the view bounds, so the result is the framed photo rather than the source
                // file.
                userImage.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(userImage.getDrawingCache(true));
                userImage.setDrawingCacheEnabled(false);
                // A bitmap with a null path means a new photo; remove sends a null bitmap with the
                // path.
                photoListener.onPhotoChanged(bitmap, null);
                dismiss();
                break;
            case R.id.remove_option:
                photoListener.onPhotoChanged(null, selectedPath);
                dismiss();
                break;
            case R.id.cancel_option:
                dismiss();
                break;
            case R.id.open_camera:
                // Exactly one flag is true: (true, false) for camera, (false, true) for gallery.
                sourceListener.onPhotoSourceChosen(true, false);
                dismiss();
                break;
            case R.id.open_gallery:
                sourceListener.onPhotoSourceChosen(false, true);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_photo, container, false);
        getDialog().setTitle(getResources().getString(R.string.adjust_photo));
        optionsList = (ListView) view.findViewById(R.id.pic_options);
        okButton = (Button) view.findViewById(R.id.ok_option);
        cancelButton = (Button) view.findViewById(R.id.cancel_option);
        removeButton = (Button) view.findViewById(R.id.remove_option);
        userImage = (ImageView) view.findViewById(R.id.user_image);
        cameraButton = (ImageView) view.findViewById(R.id.open_camera);
        galleryButton = (ImageView) view.findViewById(R.id.open_gallery);
        openOptions = (LinearLayout) view.findViewById(R.id.open_options);
        profileScreen = (FrameLayout) view.findViewById(R.id.profile_screen);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        userImage.setOnTouchListener(this);
        handleArguments();
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger changed.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1;
                touchCoords = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = getFingerSpacing(event);
                // At 10 px or less the fingers count as too close and mode stays as it was. This
                // keeps the later scale ratio from blowing up; e.g. 5 px growing to 50 px would
                // zoom 10x.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    mode = 2;
                }
                touchCoords = new float[4];
                touchCoords[0] = event.getX(0);
                touchCoords[1] = event.getX(1);
                touchCoords[2] = event.getY(0);
                touchCoords[3] = event.getY(1);
                oldAngle = getRotationAngle(event);
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture. The finger left down moves nothing until a
            // fresh ACTION_DOWN starts another gesture.
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                touchCoords = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    matrix.set(savedMatrix);
                    // Offset is measured from the gesture start, e.g. start (100,100) and now
                    // (130,90) translate by (30,-10).
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.postTranslate(dx, dy);
                } else if (mode == 2) {
                    float newDistance = getFingerSpacing(event);
                    if (newDistance > 10f) {
                        matrix.set(savedMatrix);
                        // Scale is relative to the spacing when the pinch began, e.g. 100 px
                        // growing to 150 px gives 1.5 about the midpoint.
                        float scale = (newDistance / oldDistance);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }

                    // Rotates by the angle change since the pinch began. The pivot is the point
                    // (half width, half height) mapped through the matrix, rotation included, e.g.
                    // width 400 and sx 2 with no rotation give xc = 400.
                    if (touchCoords != null && event.getPointerCount() == 2) {
                        rotation = getRotationAngle(event);
                        // e.g. 30 degrees at pinch start and 45 now turn the image by 15.
                        float newAngle = rotation - oldAngle;
                        float[] values = new float[9];
                        matrix.getValues(values);
                        float tx = values[2];
                        float ty = values[5];
                        float sx = values[0];
                        // width / 2 and height / 2 are integer divisions, so odd sizes round down,
                        // e.g. 401 gives 200.
                        float xc = (view.getWidth() / 2) * sx + (view.getHeight() / 2) * values[1];
                        float yc = (view.getWidth() / 2) * values[3] + (view.getHeight() / 2) * values[4];
                        matrix.postRotate(newAngle, tx + xc, ty + yc);
                    }
                }
                break;
        }

        view.setImageMatrix(matrix);
        // Returning true consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * A callback interface that all activities containing this PhotoAdjustDialog fragment must implement.
     * This mechanism allows activities to be notified of photo changes.
     */
    public interface PhotoChangeListener {

        /**
         * Called with the adjusted photo, or with the path of the photo to remove.
         */
        void onPhotoChanged(Bitmap byteArray, String selectedPath);
    }

    public interface PhotoSourceListener {

        void onPhotoSourceChosen(boolean camera, boolean gallery);
    }
}
