/*
 * Binds a list of Address objects to the rows of a list view. Each row shows the display name and
 * a summary text built by AppUtils.formatAddressGrid. It also shows the contact's photo, decoded
 * from its stored bytes, or a default person icon when decoding gives null. getView inflates the
 * contacts_row layout only when no recycled convertView is passed.
 */
package batman.android.addressbooks.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ImageUtils;
import batman.android.addressbooks.view.ProfileImageView;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes to it reach the
     * adapter.
     */
    private final ArrayList<Address> contacts;
    private LayoutInflater inflater;

    public ContactsAdapter(Context context, ArrayList<Address> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if(view == null){
            view =  inflater.inflate(R.layout.contacts_row, parent, false);
        }

        ProfileImageView profilePic = (ProfileImageView) view.findViewById(R.id.profile_pic);
        TextView name = (TextView) view.findViewById(R.id.contact_name);
        TextView details = (TextView) view.findViewById(R.id.contact_details);

        Address contact = contacts.get(position);

        // A null entry leaves a recycled view showing the text and image of whichever row used it
        // before.
        if(contact!=null){
            Bitmap profileBitmap = ImageUtils.decodeBitmap(contact.getPhoto());

            name.setText(contact.getDisplayName());

            String contactDetails = AppUtils.formatAddressGrid(contact);
            details.setText(contactDetails);

            // The image is set in both branches because a recycled view would otherwise keep the
            // previous row's picture.
            if(profileBitmap != null){
                profilePic.setImageBitmap(profileBitmap);
            }else{
                profilePic.setImageResource(R.drawable.ic_person_black_24dp);
            }
        }

        return view;
    }
}
