/*
 * Builds a visible EditText with a cursor, sized for a RelativeLayout, using the given id, input
 * type and width. Its height wraps its content.
 */
package batman.android.addressbooks.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class EditTextFactory {

    public static EditText createEditText(Context context, String hint, String text,
                                                         int width, int id, int inputType, boolean editable, int[] padding) {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);

        EditText view = new EditText(context);
        view.setId(id);
        view.setInputType(inputType);
        // The hint is set only when text is null. Any non-null text, even an empty string, is set
        // instead, and no hint is applied.
        if (text == null) {
            view.setHint(hint);
        } else {
            view.setText(text);
        }

        view.setCursorVisible(true);
        view.setGravity(Gravity.START);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        return view;
    }
}
