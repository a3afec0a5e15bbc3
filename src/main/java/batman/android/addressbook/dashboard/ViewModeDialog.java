/*
 * Offers a choice between the list and grid address layouts as two radio buttons, saves the pick
 * to AddressCache, tells the host activity and then closes. onAttach stores the host as both
 * context and listener, and onCreateDialog sets the title and theme. onCreateView checks the
 * button for the saved mode, and onCheckedChanged acts on the button that turns on.
 */
package batman.android.addressbook.dashboard;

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
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.Logger;

public class ViewModeDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    private String tag = SortDialogFragment.class.getSimpleName();
    private ViewModeListener listener;
    private RadioButton detailedRadio;
    private RadioButton compactRadio;
    private Activity activity;

    /**
     * Only a value equal to the list_view string selects the detailed button; anything else, null
     * included, selects compact.
     */
    private void updateRadioButtons(String viewType) {
        if (getResources().getString(R.string.list_view).equals(viewType)) {
            detailedRadio.setChecked(true);
            compactRadio.setChecked(false);
        } else {
            detailedRadio.setChecked(false);
            compactRadio.setChecked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.display_addresses, container, false);
        detailedRadio = (RadioButton) v.findViewById(R.id.detailedView);
        compactRadio = (RadioButton) v.findViewById(R.id.compactView);
        AddressCache store = AddressCache.getInstance();
        // activity is set in onAttach, which runs before onCreateView.
        String selectedView = store.getSelectedView(activity);
        updateRadioButtons(selectedView);
        // Listeners are added after the initial check, so restoring the saved mode does not save,
        // notify and dismiss.
        detailedRadio.setOnCheckedChangeListener(this);
        compactRadio.setOnCheckedChangeListener(this);
        Logger.log(tag, "onCreateView");
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.listener = (ViewModeListener) this.activity;
        Logger.log(tag, "onAttach");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle must come before super.onCreateDialog, which builds the dialog with the chosen
        // theme; older versions keep the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getResources().getString(R.string.display));
        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String changedViewTo = null;

        if (buttonView.getId() == R.id.compactView) {
            changedViewTo = getResources().getString(R.string.grid_view);
        } else {
            changedViewTo = getResources().getString(R.string.list_view);
        }

        // Unchecking a button also calls back here, including the setChecked(false) inside
        // updateRadioButtons. Only the button turning on acts, so each choice is handled once.
        if (isChecked) {
            AddressCache store = AddressCache.getInstance();
            store.setSelectedView(changedViewTo, activity);
            updateRadioButtons(changedViewTo);
            listener.onViewModeChanged(changedViewTo);
            dismiss();
        }

    }

    public interface ViewModeListener {
        void onViewModeChanged(String mode);
    }
}
