/*
 * Offers four extra contact field types (dates, group, messenger, website) in a multi-choice alert
 * and returns the checked indices through AdditionalFieldsListener when OK is pressed. The
 * constructor fills a label map keyed 0 to 3 from string resources, and showMultiChoiceDialog
 * builds its items from those labels in key order. Each index passed to the listener is therefore
 * the same key that getLabel accepts.
 */
package batman.android.addressbook.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import batman.android.addressbook.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdditionalFieldsDialog {

    /**
     * Receives the checked indices in the order they were checked; the list is empty if OK is
     * pressed with nothing checked.
     */
    interface AdditionalFieldsListener {

        public void onSelected(ArrayList<Integer> fields);
    }

    /**
     * Maps each field index, 0 to 3, to its display text; it is built once per instance.
     */
    private HashMap<Integer, String> labels = null;

    private String TAG = "AdditionalFieldsDialog";

    public AdditionalFieldsDialog(Context context) {
        initLabels(context);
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

    /**
     * Returns null for any key outside 0 to 3.
     */
    public String getLabel(int label) {
        return labels.get(label);
    }

    public void showMultiChoiceDialog(Context context, final AdditionalFieldsListener listener, String message) {

        try {
            final String[] additionalFields = new String[4];
            additionalFields[0] = getLabel(0);
            additionalFields[1] = getLabel(1);
            additionalFields[2] = getLabel(2);
            additionalFields[3] = getLabel(3);

            // Updated as boxes change; this same list object is handed to the listener.
            final ArrayList<Integer> selected = new ArrayList<Integer>();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(message);
            // The null argument means no item starts checked.
            builder.setMultiChoiceItems(additionalFields, null,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int indexSelected,
                                            boolean isChecked) {
                            if (isChecked) {
                                Log.d(TAG, "indexSelected checked : " + indexSelected);
                                // If the user checked the item, add it to the selected items
                                selected.add(indexSelected);
                            } else if (selected.contains(indexSelected)) {
                                Log.d(TAG, "indexSelected removed : " + indexSelected);
                                // Else, if the item is already in the array, remove it
                                selected.remove(Integer.valueOf(indexSelected));
                            }
                        }
                    });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    listener.onSelected(selected);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "Dialog Exception :" + e);
        }
    }
}
