/*
 * Creates a Spinner whose entries come from a SparseArray of names, and later inserts extra
 * entries into the same adapter before its last item. Both methods rely on the adapter being the
 * ArrayAdapter of strings that createSpinner installs.
 */
package batman.android.addressbooks.view;

import android.app.ActionBar;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class SpinnerFactory {

    public static Spinner createSpinner(Context context,
                                        SparseArray<String> tagNames, int width, int id, int selectedItemId) {
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                width, ActionBar.LayoutParams.WRAP_CONTENT);

        Spinner spinner = new Spinner(context);

        spinner.setLayoutParams(params);
        spinner.setId(id);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>
                (context, android.R.layout.simple_spinner_item, android.R.id.text1);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // valueAt walks the SparseArray in ascending key order, so keys 1, 2 and 3 become
        // positions 0, 1 and 2.
        int size = tagNames.size();
        for(int i = 0;i < size;i++)
        {
            spinnerArrayAdapter.add(tagNames.valueAt(i));
        }

        spinner.setAdapter(spinnerArrayAdapter);

        // selectedItemId counts from 1, so it is shifted down by one to get a position. With keys
        // starting at 1, id 2 selects position 1.
        spinner.setSelection(selectedItemId - 1);

        spinnerArrayAdapter.notifyDataSetChanged();

        return spinner;
    }

    public static Spinner addSpinnerItem(Spinner spinner, String text)
    {
        // The cast holds only for spinners made by createSpinner. Inserting X into [A, B, C] gives
        // [A, B, X, C]. An empty adapter yields index -1, which insert rejects.
        ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>)spinner.getAdapter();

        //insert before the last item
        spinnerArrayAdapter.insert(text, spinnerArrayAdapter.getCount() - 1);

        spinner.setAdapter(spinnerArrayAdapter);

        spinnerArrayAdapter.notifyDataSetChanged();

        return spinner;
    }
}
