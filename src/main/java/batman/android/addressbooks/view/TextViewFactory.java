/*
 * Builds a visible TextView with the given id, width, gravity, colour and padding, showing the
 * text with surrounding whitespace trimmed.
 */
package batman.android.addressbooks.view;

import android.app.ActionBar;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TextViewFactory
{
	public static TextView createTextView(Context context, CharSequence text,
                                          int width, int id, float textSize, int gravity, int[] padding, int textColor) {

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				width, ActionBar.LayoutParams.WRAP_CONTENT);

		TextView view = new TextView(context);
		view.setId(id);
		view.setText(text.toString().trim());
		view.setGravity(gravity);
        view.setTextColor(textColor);
		// textSize is taken in raw pixels, so callers must convert sp or dp values first.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.setLayoutParams(params);

        // padding must hold at least four values, in left, top, right, bottom order.
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);

		view.setVisibility(View.VISIBLE);
		return view;
	}

}
