/*
 * Binds a list of Address objects to swipeable list rows and also answers position-based lookups
 * for the ValueLookup interface. getView inflates a row once, caches its child views in a
 * ViewHolder stored as the row's tag, and on every call resets colors, visibility and text, since
 * a recycled row may still show another address. A row whose position is in the caller-owned
 * selectedPositions list turns grey with only the selected icon; any other row uses the address's
 * color and shows either its decoded photo or the first letter of its name. getText derives a
 * letter from the full-name JSON rather than the display name.
 */
package batman.android.addressbooks.adapters;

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
import batman.android.addressbooks.effects.ValueLookup;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ImageUtils;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.view.ProfileImageView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends BaseSwipListAdapter implements ValueLookup {

    private ArrayList<Address> addresses = null;
    private String tag = AddressListAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    /**
     * The selection list is kept by reference; the caller changes it and then asks for a redraw.
     */
    public AddressListAdapter(Context context, ArrayList<Address> addresses, ArrayList<Integer> selectedPositons) {
        this.context = context;
        this.addresses = addresses;
        this.selectedPositions = selectedPositons;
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
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup _parent) {
        final ViewHolder viewHolder;
        // Only a fresh inflate looks up the child views; recycled rows fetch them back from the
        // tag set here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_screen_row_list, _parent, false);
            viewHolder = new ViewHolder();

            viewHolder.rowLayout = (LinearLayout) convertView
                    .findViewById(R.id.rowlayout);
            viewHolder.firstLetterLayout = (RelativeLayout) convertView.findViewById(R.id.firstLetterLayout);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.address_name);
            viewHolder.detailsView = (TextView) convertView.findViewById(R.id.address_details);
            viewHolder.firstLetterView = (TextView) convertView.findViewById(R.id.firstLetter);
            viewHolder.photo = (ProfileImageView) convertView.findViewById(R.id.addressPhoto);
            viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.selectedRow);


            convertView.setTag(viewHolder);
        } else {
            viewHolder =  (ViewHolder) convertView.getTag();

        }

        // object item based on the position
        Address objAddress = addresses.get(position);

        if (objAddress != null) {
            String name = objAddress.getDisplayName();
            // The "." fallback also keeps the later substring(0,1) from failing on an empty name.
            if (name == null || name.length() == 0) {
                name = ".";
            }
            viewHolder.nameView.setText(name);
            // Each branch sets the visibility of the photo, first letter and selected icon,
            // because a recycled row may carry the opposite state.
            if (selectedPositions.contains(position)) {
                Logger.debug(tag,"set red: "+position);
                viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.normal_grey));
                viewHolder.firstLetterLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.normal_grey));
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.firstLetterView.setVisibility(View.GONE);
                viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedIcon.setVisibility(View.GONE);
                int color = objAddress.getColor();

                viewHolder.rowLayout.setBackgroundColor(color);
                viewHolder.firstLetterLayout.setBackgroundColor(color);
                // A null bitmap means no usable photo, so the first letter stands in, e.g. "anna"
                // shows "A".
                Bitmap profileImage = ImageUtils.decodeBitmap(objAddress.getPhoto());
                if (profileImage == null) {
                    viewHolder.photo.setVisibility(View.GONE);
                    viewHolder.firstLetterView.setText(name.substring(0,1).toUpperCase());
                    viewHolder.firstLetterView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.firstLetterView.setVisibility(View.GONE);
                    viewHolder.photo.setImageBitmap(profileImage);
                    viewHolder.photo.setVisibility(View.VISIBLE);
                }

            }


            viewHolder.detailsView.setText(AppUtils.formatAddressGrid(objAddress));
        }
        return convertView;
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private static class ViewHolder {
        private LinearLayout rowLayout;
        private RelativeLayout firstLetterLayout;
        private TextView nameView;
        private TextView detailsView;
        private TextView firstLetterView;
        ImageView photo;
        ImageView selectedIcon;
    }

    /**
     * Returns the position unchanged; the scroll position is not used.
     */
    @Override
    public int getNumber(int position, int scrollPosition) {
        Logger.debug(tag,"scroll : "+position);
        return position;
    }

    // first letter of the first name, "+" when there is none
    @Override
    public String getText(int position, int scrollPosition) {
        // "+" is the result whenever the JSON is not valid, cannot be parsed, or gives an empty
        // first name.
        String fullName = "+";

        // Reads full_name[0].first, the layout Address.setFullName writes. If parsing fails, this
        // is only logged and "+" is kept.
        String fullNameJson = addresses.get(position).getFullNameJson();
        if (AppUtils.isValidJson(fullNameJson)) {
            try {
                fullName = new JSONObject(fullNameJson).getJSONArray("full_name").getJSONObject(0).getString("first");
            } catch (JSONException e) {
                Logger.debug(tag,"Full Name JSON Exception..."+e);
            }
        }
        // For {"full_name":[{"first":"maria"}]} this returns "M"; only the first character is
        // upper-cased.
        return fullName.isEmpty() ? "+" : Character.toString(fullName.charAt(0)).toUpperCase();
    }
}
