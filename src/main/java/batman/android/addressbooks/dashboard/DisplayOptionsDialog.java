/*
 * Shows a dialog with two radio buttons for choosing between the list-style and grid-style address
 * view, and saves the choice. onAttach keeps the host activity, which must implement
 * ViewModeListener. onCreateView reads the stored mode from AddressCache and checks the matching
 * button. Checking a button saves the mode back to AddressCache, reports it to the activity and
 * closes the dialog.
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

public class DisplayOptionsDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    private String TAG = SortDialogFragment.class.getSimpleName();
    private ViewModeListener listener;
    private RadioButton detailedRadio, compactRadio;
    private Activity activity;

    /**
     * Only the list_view string selects the detailed button. Any other value, including null,
     * selects the compact one, so the two buttons always end up in opposite states.
     */
    private void updateSelection(String selectedView) {
        if (getResources().getString(R.string.list_view).equals(selectedView)) {
            detailedRadio.setChecked(true);
            compactRadio.setChecked(false);
        } else {
            detailedRadio.setChecked(false);
            compactRadio.setChecked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_addresses, container, false);
        detailedRadio = (RadioButton) view.findViewById(R.id.detailedView);
        compactRadio = (RadioButton) view.findViewById(R.id.compactView);

        String selectedView = AddressCache.getInstance().getSelectedView(activity);
        updateSelection(selectedView);
        // The listeners are attached after updateSelection. Otherwise the initial setChecked calls
        // would reach onCheckedChanged, which would save the mode and dismiss the dialog as soon
        // as it opens.
        detailedRadio.setOnCheckedChangeListener(this);
        compactRadio.setOnCheckedChangeListener(this);
        Logger.d(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast throws ClassCastException when the host activity does not implement
        // ViewModeListener.
        listener = (ViewModeListener) this.activity;
        Logger.d(TAG, "onAttach");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // setStyle has to run before super.onCreateDialog, because the base class builds the
        // dialog with the theme set here. Below Lollipop the default dialog style is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getResources().getString(R.string.display));
        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String selectedMode;
        if (buttonView.getId() == R.id.compactView) {
            selectedMode = getResources().getString(R.string.grid_view);
        } else {
            selectedMode = getResources().getString(R.string.list_view);
        }
        // A switch fires twice, once to uncheck the old button and once to check the new one. Only
        // the checked event acts, so the mode is saved and reported once.
        if (isChecked) {
            AddressCache.getInstance().setSelectedView(selectedMode, activity);
            updateSelection(selectedMode);
            listener.onViewModeChanged(selectedMode);
            dismiss();
        }
    }

    public interface ViewModeListener {
        void onViewModeChanged(String mode);
    }
}
