/*
 * Dialog that lets the user pick one of three address sort orders with radio buttons. On creation
 * it reads the saved mode from AddressCache and checks the matching button. When a button becomes
 * checked, it saves the new mode, re-syncs the buttons, tells the host through SortChangeListener
 * and dismisses. Mode 1 maps to the alpha button, 2 to alpha_lastname and 3 to datewise. The host
 * activity is captured in onAttach, before onCreateView needs it.
 */
package batman.android.addressbooks.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.Logger;

public class SortDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    private RadioButton dateRadio;
    private RadioButton alphaRadio;
    private RadioButton alphaLastNameRadio;
    private Activity activity;
    /**
     * Rewritten on every checked-state change, not only when a button becomes checked.
     */
    int sortMode;
    private SortChangeListener listener;
    private String tag = SortDialogFragment.class.getSimpleName();

    public SortDialogFragment() {
    }

    /**
     * Any mode other than 2 or 3, such as 1 or an unexpected 0, checks the alpha button, so alpha
     * is the fallback.
     */
    private void updateRadioButtons(int sortMode) {
        switch (sortMode) {
            case 2:
                alphaRadio.setChecked(false);
                alphaLastNameRadio.setChecked(true);
                dateRadio.setChecked(false);
                break;
            case 3:
                alphaRadio.setChecked(false);
                alphaLastNameRadio.setChecked(false);
                dateRadio.setChecked(true);
                break;
            default:
                alphaRadio.setChecked(true);
                alphaLastNameRadio.setChecked(false);
                dateRadio.setChecked(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sort_addresses, container, false);
        alphaRadio = (RadioButton) v.findViewById(R.id.alpha);
        dateRadio = (RadioButton) v.findViewById(R.id.datewise);
        alphaLastNameRadio = (RadioButton) v.findViewById(R.id.alpha_lastname);

        // The buttons are synced before their listeners are attached, so this initial check
        // triggers no save and no callback.
        sortMode = AddressCache.getInstance().getSortingOption(activity);
        updateRadioButtons(sortMode);
        alphaRadio.setOnCheckedChangeListener(this);
        alphaLastNameRadio.setOnCheckedChangeListener(this);
        dateRadio.setOnCheckedChangeListener(this);
        Logger.log(tag, "onCreateView");
        return v;
    }

    /**
     * Captures the host activity, which getSortingOption and saveSortingOption receive; it must
     * implement SortChangeListener, or the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        listener = (SortChangeListener) this.activity;
        Logger.log(tag, "onAttach");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Material alert theme exists only from Lollipop, so older devices keep the default
        // style; setStyle must run before super.onCreateDialog, which builds the dialog with that
        // style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getResources().getString(R.string.sort_by));
        return dialog;
    }

    public interface SortChangeListener {
        public void onSortSelected(int buttonId);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // This fires for both checking and unchecking, and the id picks the mode; any id other
        // than alpha and alpha_lastname is treated as date.
        int radioButtonID = button.getId();
        if (radioButtonID == R.id.alpha) {
            sortMode = 1;
        } else if (radioButtonID == R.id.alpha_lastname) {
            sortMode = 2;
        } else {
            sortMode = 3;
        }
        // Only the newly checked button acts; the uncheck events raised by updateRadioButtons
        // below return without saving or dismissing.
        if (checked) {
            AddressCache.getInstance().saveSortingOption(sortMode, activity);
            updateRadioButtons(sortMode);
            // the listener receives the id of the selected radio button
            listener.onSortSelected(radioButtonID);
            dismiss();
        }
    }

}
