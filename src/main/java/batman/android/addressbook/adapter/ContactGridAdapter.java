/*
 * Supplies grid cells for a list of contacts. Each cell shows a truncated display name and a short
 * address line on the contact's own color, or on grey when its position is in the selected list.
 * The contact list and the selected positions are both held by reference from the caller;
 * setContacts swaps the list and refreshes the grid.
 */
package batman.android.addressbook.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbook.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactGridAdapter extends BaseAdapter {
    private List<Contact> contacts = null;
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    private LayoutInflater inflater;
    private Context context;

    public ContactGridAdapter(Context context, List<Contact> contacts, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.contacts = contacts;
        this.selectedPositions = selectedPositions;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Names longer than 15 characters keep their first 14 and gain "..", so a 20-character name
     * becomes 16 characters; null passes through unchanged.
     */
    private String truncateName(String name) {
        String ret = name;
        if (name != null && name.length() > 15) {
            ret = name.substring(0, 14) + "..";
        }
        return ret;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are reused, but their children are looked up again on every call because no holder
        // is kept.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_screen_grid_layout, null);
        }
        LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.grid_rowlayout);
        TextView nameView = (TextView) convertView.findViewById(R.id.address_grid);
        TextView detailsView = (TextView) convertView.findViewById(R.id.address_grid_details);

        Contact item = contacts.get(position);
        String name = null;
        int rowBackgroundColor;
        // A null contact leaves the recycled cell's earlier content in place.
        if (item != null) {

            // contains boxes the position, so it matches Integer entries by value.
            if (selectedPositions.contains(position)) {
                rowBackgroundColor = ContextCompat.getColor(context, R.color.normal_grey);

            } else {
                // The contact's color is used directly as an ARGB value.
                rowBackgroundColor = item.getColor();
            }
            rowLayout.setBackgroundColor(rowBackgroundColor);


            String name_full = item.getDisplayName();

            name = truncateName(name_full);

            nameView.setText(name);
            detailsView.setText(AppUtils.formatAddressGridShort(item));
        }

        return convertView;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
