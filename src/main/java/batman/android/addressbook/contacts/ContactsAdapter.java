/*
 * Supplies a list of contacts to an adapter view. Each row shows a round profile picture, the
 * display name, and the details text that AppUtils.formatAddressGridFull builds. The adapter keeps
 * a reference to the caller's list rather than a copy, and getCount and getView read it directly.
 * Row views are reused through convertView and filled again for each position.
 */
package batman.android.addressbook.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.BitmapUtils;
import batman.android.addressbook.ui.CircleImageView;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {

    private final ArrayList<Contact> contacts;
    private Context context;
    private LayoutInflater inflater;


    public ContactsAdapter(Context context, ArrayList<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list positions and change if the list is
     * reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        // A recycled row is reused as it is. Its name, details and picture are all reset below,
        // except when the contact at this position is null, in which case the previous content
        // stays.
        if (convertView == null) {
            view = inflater.inflate(R.layout.contacts_row, parent, false);
        } else {
            view = convertView;
        }

        CircleImageView profilePic = (CircleImageView) view.findViewById(R.id.profile_pic);
        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView contactDetails = (TextView) view.findViewById(R.id.contact_details);
        Bitmap bitmap;
        Contact contact = contacts.get(position);
        if (contact != null) {
            // Contacts without a decodable picture get the default person icon. Setting one or the
            // other every time keeps a recycled row from showing the previous contact's photo.
            bitmap = BitmapUtils.decodeBytes(contact.getProfilePic());
            contactName.setText(contact.getDisplayName());
            contactDetails.setText(AppUtils.formatAddressGridFull(contact));
            if (bitmap != null)
                profilePic.setImageBitmap(bitmap);
            else
                profilePic.setImageResource(R.drawable.ic_person_black_24dp);
        }

        return view;

    }

}
