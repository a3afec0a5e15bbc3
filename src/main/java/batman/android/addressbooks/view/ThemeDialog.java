/*
 * Shows one tappable row per entry of THEME_COLORS, each labelled from R.array.theme_names and
 * painted in that colour, plus a Cancel button. Every tap, a colour or Cancel, makes exactly one
 * call to the host's onThemeSelected and then dismisses the dialog. The host is captured in
 * onAttach, before onCreateView builds the rows, so the click handlers can use it.
 */
package batman.android.addressbooks.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import batman.android.addressbook.R;

/**
 * Offers the theme colours that AppUtils.applyTheme knows. Tapping one passes its colour value to
 * the host activity, which must implement ThemeListener; Cancel passes 0 (nothing chosen).
 */
public class ThemeDialog extends DialogFragment {
    // Same order as R.array.theme_names.
    private static final int[] THEME_COLORS = {R.color.ColorPrimary, R.color.black, R.color.blue,
            R.color.dark_green, R.color.dark_grey, R.color.orange, R.color.red, R.color.violet};

    /**
     * Set only in onAttach, so it is null until the fragment is attached; both click handlers read
     * it.
     */
    private ThemeListener listener;

    public interface ThemeListener {
        void onThemeSelected(int colorSelected);
    }

    public static ThemeDialog newInstance() {
        return new ThemeDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The unchecked cast throws ClassCastException at attach time if the host activity does
        // not implement ThemeListener.
        listener = (ThemeListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.theme_dialog, container, false);
        getDialog().setTitle(R.string.theme);
        LinearLayout colorList = (LinearLayout) view.findViewById(R.id.theme_colors);
        String[] names = getResources().getStringArray(R.array.theme_names);
        // Indexes names with the same i, so theme_names must hold at least THEME_COLORS.length (8)
        // entries, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < THEME_COLORS.length; i++) {
            // Turns the resource id into the actual ARGB value. The final local is what the click
            // handler captures, so the listener gets a colour, not a resource id.
            final int color = ContextCompat.getColor(getActivity(), THEME_COLORS[i]);
            // Inflated with colorList as parent but attachToRoot false, so the row takes that
            // parent's layout params and is added explicitly further on.
            TextView row = (TextView) inflater.inflate(R.layout.theme_dialog_row, colorList, false);
            row.setText(names[i]);
            row.setBackgroundColor(color);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onThemeSelected(color);
                    dismiss();
                }
            });
            colorList.addView(row);
        }
        Button cancel = (Button) view.findViewById(R.id.theme_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is also the ARGB value of fully transparent black, so a listener cannot tell
                // Cancel apart from a theme colour whose value is 0.
                listener.onThemeSelected(0);
                dismiss();
            }
        });
        return view;
    }
}
