/*
 * Supplies list rows for contacts in a swipe-menu list and gives the quick-scroll bar a section
 * letter for each position. Each row shows the display name, a full address line, and either the
 * contact's photo or its first letter on the contact's color. Positions found in the caller's
 * shared selected list are drawn grey with a selection icon instead. Rows are recycled through a
 * ViewHolder stored as the view tag, so getView sets every visibility and background it may have
 * changed earlier for another contact.
 */
package batman.android.addressbook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbook.quickscroll.QuickScrollAdapter;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.BitmapUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.ui.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListAdapter extends com.baoyz.swipemenulistview.BaseSwipListAdapter
        implements QuickScrollAdapter {
    private String tag = ContactListAdapter.class.getSimpleName();
    private ArrayList<Contact> contacts;
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    private LayoutInflater inflater;
    private Context context;

    public ContactListAdapter(Context context, ArrayList<Contact> contacts, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.contacts = contacts;
        this.selectedPositions = selectedPositions;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the upper-cased first letter of the first name, so "anna" gives "A". The result is
     * "+" when the name JSON is invalid, lacks the expected shape or has an empty first name.
     */
    @Override
    public String getSectionTitle(int position, int scrollbarSize) {
        String ret = "+";
        String fullNameJson = contacts.get(position).getFullNameJson();
        if (AppUtils.isValidJson(fullNameJson)) {
            try {
                JSONObject fullNameObject = new JSONObject(fullNameJson);
                JSONArray jsonFullName = fullNameObject.getJSONArray("full_name");
                ret = jsonFullName.getJSONObject(0).getString("first");

            } catch (JSONException j) {
                Logger.debug(tag, "Full Name JSON Exception..." + j);
            }
        }
        // An empty "first" field also gives "+".
        return ret.isEmpty() ? "+" : Character.toString(ret.charAt(0)).toUpperCase();
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }


    /**
     * The scroll progress is passed through unchanged as the position.
     */
    @Override
    public int getScrollPosition(int progressPx, int maxProgress) {
        Logger.debug(tag, "scroll : " + progressPx);
        return progressPx;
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // The ViewHolder is created only for a freshly inflated row and kept as its tag, so
        // recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_screen_row_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.rowlayout);
            viewHolder.firstLetterLayout = (RelativeLayout) convertView.findViewById(R.id.firstLetterLayout);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.address_name);
            viewHolder.detailsView = (TextView) convertView.findViewById(R.id.address_details);
            viewHolder.firstLetterView = (TextView) convertView.findViewById(R.id.firstLetter);
            viewHolder.photoView = (CircleImageView) convertView.findViewById(R.id.addressPhoto);
            viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.selectedRow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Contact item = contacts.get(position);
        String name = null;
        if (item != null) {
            name = item.getDisplayName();
            // Falling back to "." keeps the first-letter substring below from failing on an empty
            // name.
            if (name == null || name.length() == 0) {
                name = ".";

            }

            viewHolder.nameView.setText(name);
            // Selected rows hide both the photo and the letter and show the selection icon on
            // grey.
            if (selectedPositions.contains(position)) {
                Logger.debug(tag, "set red: " + position);
                viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.normal_grey));
                viewHolder.firstLetterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.normal_grey));
                viewHolder.photoView.setVisibility(View.GONE);
                viewHolder.firstLetterView.setVisibility(View.GONE);
                viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedIcon.setVisibility(View.GONE);
                // The contact's ARGB color is the row's background.
                viewHolder.rowLayout.setBackgroundColor(item.getColor());
                viewHolder.firstLetterLayout.setBackgroundColor(item.getColor());
                Bitmap bitmap = BitmapUtils.decodeBytes(item.getPhotoBytes());
                // When decodeBytes yields no bitmap, the first letter of the name stands in for
                // the photo.
                if (bitmap == null) {
                    viewHolder.photoView.setVisibility(View.GONE);
                    viewHolder.firstLetterView.setText(name.substring(0, 1).toUpperCase());
                    viewHolder.firstLetterView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.firstLetterView.setVisibility(View.GONE);
                    viewHolder.photoView.setImageBitmap(bitmap);
                    viewHolder.photoView.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.detailsView.setText(AppUtils.formatAddressGridFull(item));
        }

        return convertView;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * Caches a row's child views so getView can reach them without searching the layout again.
     */
    private static class ViewHolder {
        private LinearLayout rowLayout;
        private RelativeLayout firstLetterLayout;
        private TextView nameView;
        private TextView detailsView;
        private TextView firstLetterView;
        ImageView photoView;
        ImageView selectedIcon;
    }
}
