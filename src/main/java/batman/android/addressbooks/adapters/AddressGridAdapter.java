/*
 * Binds a list of Address objects to grid cells, one inflated cell per item, painting each cell's
 * background and filling its name and summary text. Cells whose position is in selectedPositions
 * get a fixed grey background instead of the address's own color. That list is the caller's own
 * object, held by reference, so the caller edits it and must call notifyDataSetChanged for cells
 * to repaint. setAddresses swaps the whole data list and triggers that redraw itself.
 */
package batman.android.addressbooks.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AddressGridAdapter extends BaseAdapter {

    private List<Address> addresses = null;

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * selectedPositions is stored as given, not copied, so later changes by the caller are seen on
     * the next getView.
     */
    public AddressGridAdapter(Context context, List<Address> addresses, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.addresses = addresses;
        this.selectedPositions = selectedPositions;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    /**
     * Ids are just positions, so they change meaning whenever setAddresses replaces the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled cells are reused as they are, so every field they show is set again below.
        if (convertView == null) {
            v = inflater.inflate(R.layout.main_screen_grid_layout, null);
        }
        LinearLayout rowlayout = (LinearLayout) v.findViewById(R.id.grid_rowlayout);
        TextView addressName = (TextView) v.findViewById(R.id.address_grid);
        TextView addressLetter = (TextView) v.findViewById(R.id.address_grid_details);

        // object item based on the position
        Address objAddress = addresses.get(position);

        if (objAddress != null) {
            // contains compares boxed Integer values, so any list holding this position marks the
            // cell grey.
            if (selectedPositions.contains(position)) {
                rowlayout.setBackgroundColor(ContextCompat.getColor(context, R.color.normal_grey));
            } else {
                int color = objAddress.getColor();
                rowlayout.setBackgroundColor(color);
            }

            addressName.setText(abbreviate(objAddress.getDisplayName()));
            addressLetter.setText(AppUtils.formatAddressSummary(objAddress));

        }

        return v;
    }

    /**
     * Names longer than 15 characters keep their first 14 and gain "..", e.g. a 20-character name
     * becomes 16 characters; a name of exactly 15 is kept whole.
     */
    private String abbreviate(String fullName) {
        int upperLimit = 15;
        if (fullName.length() > upperLimit) {
            fullName = fullName.substring(0, upperLimit-1) + "..";
        }
        return fullName;
    }

}
