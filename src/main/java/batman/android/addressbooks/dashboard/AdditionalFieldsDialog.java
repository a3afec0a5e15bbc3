/*
 * Offers a multi-choice alert listing four extra field labels and returns the ticked indexes
 * through SelectionListener when OK is pressed. The labels are loaded from string resources in the
 * constructor and looked up by index 0 to 3.
 */
package batman.android.addressbooks.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import batman.android.addressbook.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdditionalFieldsDialog {
    private String tag = "AdditionalFieldsDialog";
    /**
     * Maps each index to its label and is filled once; an index outside 0 to 3 gives null from
     * getLabel.
     */
    private HashMap<Integer, String> labels;

    interface SelectionListener {
        void onSelected(ArrayList<Integer> selectedIndexes);
    }

    private void initLabels(Context context) {
        if (labels == null) {
            labels = new HashMap<>();
            labels.put(0, context.getString(R.string.dates));
            labels.put(1, context.getString(R.string.group));
            labels.put(2, context.getString(R.string.messenger));
            labels.put(3, context.getString(R.string.website1));
        }
    }

    public AdditionalFieldsDialog(Context context) {
        initLabels(context);
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    /**
     * Builds the dialog with no item pre-checked. The selected list keeps ticks in the order they
     * were made, and unticking removes that value. OK passes this same list to the listener;
     * Cancel closes without calling it. An exception while building or showing is only logged.
     */
    public void showSelectionDialog(Context context, final SelectionListener listener, String title) {
        try {
            String items[] = {getLabel(0), getLabel(1),
                    getLabel(2), getLabel(3)};
            final ArrayList<Integer> selected = new ArrayList<Integer>();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        Log.d(tag, "indexSelected checked : " + which);
                        selected.add(which);
                    } else if (selected.contains(which)) {
                        Log.d(tag, "indexSelected removed : " + which);
                        // Integer.valueOf makes this remove(Object), deleting the value.
                        // remove(which) with an int would remove by position instead.
                        selected.remove(Integer.valueOf(which));
                    }
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onSelected(selected);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
            Log.d(tag,"Dialog Exception :"+e);
        }
    }
}
