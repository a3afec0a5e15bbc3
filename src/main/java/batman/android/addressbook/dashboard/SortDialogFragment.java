/*
 * Shows a dialog of three radio buttons for choosing how addresses are sorted. When the view is
 * built, it reads the stored sort code from AddressCache and checks the matching button. Checking
 * a button saves the new code and resyncs the buttons. It then passes the button's view id to the
 * host activity and closes the dialog. onAttach must run before onCreateView, because both the
 * stored-order lookup and the listener depend on the activity it keeps.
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

public class SortDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    private RadioButton alphaButton;
    private RadioButton dateButton;
    private RadioButton alphaLastNameButton;
    private SortSelectedListener listener;
    private String logTag = SortDialogFragment.class.getSimpleName();
    private Activity mActivity;
    /**
     * Holds the 1 to 3 code. It is loaded from AddressCache when the view is built and reassigned
     * on every checked change, unchecks included.
     */
    int sortMode;


    public interface SortSelectedListener {
        void onSortSelected(int id);
    }

    // 1 = alphabetical, 2 = alphabetical by last name, 3 = by date
    private void updateRadioButtons(int id) {
        // Any code other than 2 or 3 checks the alphabetical button. The date branch returns early
        // because the shared last step unchecks dateButton and would undo its own check. For
        // example, id 3 leaves only dateButton checked, and id 2 leaves only alphaLastNameButton
        // checked.
        if (id == 2) {
            alphaButton.setChecked(false);
            alphaLastNameButton.setChecked(true);
        } else if(id == 3) {
            alphaButton.setChecked(false);
            alphaLastNameButton.setChecked(false);
            dateButton.setChecked(true);
            return;
        } else {
            alphaButton.setChecked(true);
            alphaLastNameButton.setChecked(false);
        }
        dateButton.setChecked(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sort_addresses, container, false);
        alphaButton = (RadioButton) rootView.findViewById(R.id.alpha);
        dateButton = (RadioButton) rootView.findViewById(R.id.datewise);
        alphaLastNameButton = (RadioButton) rootView.findViewById(R.id.alpha_lastname);
        sortMode = AddressCache.getInstance().getSortingOrder(mActivity);
        // The buttons are synced before the listeners are attached. Otherwise restoring the stored
        // choice would run onCheckedChanged and save, notify and dismiss while the dialog is still
        // opening.
        updateRadioButtons(sortMode);
        alphaButton.setOnCheckedChangeListener(this);
        alphaLastNameButton.setOnCheckedChangeListener(this);
        dateButton.setOnCheckedChangeListener(this);
        Logger.log(logTag,"onCreateView");
        return rootView;
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        mActivity = pActivity;
        // The cast throws ClassCastException if the activity does not implement
        // SortSelectedListener.
        listener = (SortSelectedListener) mActivity;
        Logger.log(logTag,"onAttach");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // setStyle runs before super.onCreateDialog so the dialog is built with the Material light
        // alert theme on API 21 and above. Older versions keep the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getResources().getString(R.string.sort_by));
        return dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        // Any id that is neither alpha nor alpha_lastname maps to 3. For example, checking
        // datewise gives 3 and checking alpha_lastname gives 2.
        sortMode =
                id == R.id.alpha ?
                        1 :
                        id == R.id.alpha_lastname ?
                                2 :
                                3;
        // Unchecking a button also arrives here with isChecked false, including from updateRadioButtons
        // below. Only a newly checked button is saved. The listener receives the view id, not the
        // 1 to 3 code.
        if (isChecked) {

            // The new code is saved first. Then the other buttons are unchecked, the host is
            // notified, and the dialog closes.
            AddressCache.getInstance().setSortingOrder(sortMode, mActivity);
            updateRadioButtons(sortMode);
            listener.onSortSelected(id);
            dismiss();
        }
    }
}
