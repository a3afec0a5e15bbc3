package batman.android.addressbooks.effects;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Sets view properties, going through {@link ViewTransformAnimation} when
 * {@link ViewTransformAnimation#PRE_HONEYCOMB} is set.
 */
public final class ViewTranslator {
    /**
     * Set the translationY property on a view.
     * 
     * @param view
     *            The view to modify.
     * @param translationY
     *            The value to set.
     */
    public static void setTranslationY(View view, float translationY) {
        // Below Honeycomb, View has no setTranslationY. The value is then kept on this view's
        // ViewTransformAnimation wrapper instead.
        if (ViewTransformAnimation.PRE_HONEYCOMB) {
            ViewTransformAnimation.getInstance(view).setTranslationY(
                    translationY);
        } else {
            HoneycombTranslator.applyTranslationY(view, translationY);
        }
    }

    /**
     * Holds the direct call to View.setTranslationY, so that the NewApi lint
     * warning is suppressed only here.
     */
    @SuppressLint("NewApi")
    private static final class HoneycombTranslator {
        static void applyTranslationY(View view, float translationY) {
            view.setTranslationY(translationY);
        }
    }
}
