/*
 * Builds the navigation drawer as one RecyclerView list whose row kind is worked out from the
 * position alone. The order is a profile header, one text row per entry of names, a group header,
 * one row per entry of contacts, then three footer rows. getItemViewType picks the kind,
 * createSidebarHolder inflates its layout and the holder looks up that layout's views.
 * bindSidebarItem fills the header, text and contact rows from the PrefStore and AddressCache
 * singletons. contactStart must stay names.length + 2, which the constructor and setNames both
 * keep.
 */
package batman.android.addressbook.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.BitmapUtils;
import batman.android.addressbook.support.PrefStore;
import batman.android.addressbook.ui.CircleImageView;

import java.util.ArrayList;

public class SidebarAdapter extends RecyclerView.Adapter<SidebarAdapter.SidebarViewHolder> {

    private Context context;
    private String[] names = null;
    /**
     * Must be non-null, as must names, since getItemCount reads both sizes.
     */
    private ArrayList<String> contacts = null;
    // View types of the sidebar rows
    private static int TYPE_HEADER = 0;
    private static int TYPE_TEXT = 1;
    private static int TYPE_GROUP_HEADER = 2;
    private static int TYPE_GROUP = 3;
    private static int TYPE_SETTINGS = 4;
    private static int TYPE_SHARE = 5;
    private static int TYPE_FEEDBACK = 6;
    /**
     * Position of the first contact row, after the header, the names rows and the group header.
     */
    private int contactStart = 0;
    private String tag = "MainScreenAdapter";
    private PrefStore profileStore;
    private AddressCache contactStore;
    /**
     * footerCount counts the three rows after the contacts, and bottomCount counts the header and
     * the group header. With 2 names and 3 contacts the list has 2 + 3 + 3 + 2 = 10 rows.
     */
    private int footerCount = 3;
    private int bottomCount = 2;

    public SidebarAdapter(Context context, String[] names, ArrayList<String> contacts) {
        this.context = context;
        this.names = names;
        this.contacts = contacts;
        contactStart = this.names.length + 2;
        profileStore = PrefStore.getInstance();
        contactStore = AddressCache.getInstance();
    }

    private boolean isHeader(int itemPosition) {
        return itemPosition == 0;
    }

    private boolean isContact(int itemPosition) {
        // With 2 names and 3 contacts, contactStart is 4 and count - footerCount is 7, so
        // positions 4 to 6 are contact rows; with no contacts the range is empty.
        return itemPosition >= contactStart && itemPosition < getItemCount() - footerCount;
    }

    /**
     * The three footer checks address the last three positions: count - 3, count - 2 and count -
     * 1.
     */
    private boolean isShareItem(int itemPosition) {
        return itemPosition == (getItemCount() - footerCount);
    }

    private boolean isSettingsItem(int itemPosition) {
        return itemPosition == (getItemCount() - (footerCount - 1));
    }

    private boolean isFeedbackItem(int itemPosition) {
        return itemPosition == (getItemCount() - (footerCount - 2));
    }

    /**
     * Only indices 0 and 1 have icons; any other index returns 0.
     */
    private int getIconRes(int defaultIndex) {
        int iconImage = 0;
        switch (defaultIndex) {
            case 0:
                iconImage = R.drawable.ic_storage_black_24dp;
                break;
            case 1:
                iconImage = R.drawable.ic_import_contacts_black_24dp;
                break;
            default:
                break;
        }
        return iconImage;
    }

    @Override
    public int getItemCount() {
        return names.length + contacts.size() + footerCount + bottomCount;
    }

    /**
     * Order matters. The header and group header are checked before the footers, the footers
     * before the contact range, and any unmatched position falls through to a text row. With 2
     * names and 3 contacts: 0 header, 1-2 text, 3 group header, 4-6 group rows, 7 TYPE_SETTINGS, 8
     * TYPE_SHARE, 9 TYPE_FEEDBACK.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_HEADER;
        } else if (position == contactStart - 1) {
            return TYPE_GROUP_HEADER;
        } else if (isShareItem(position)) {
            return TYPE_SETTINGS;
        } else if (isSettingsItem(position)) {
            return TYPE_SHARE;
        } else if (isFeedbackItem(position)) {
            return TYPE_FEEDBACK;
        } else if (isContact(position)) {
            return TYPE_GROUP;
        }
        return TYPE_TEXT;
    }

    @Override
    public SidebarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSidebarHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SidebarViewHolder holder, int position) {
        bindSidebarItem(holder, position);
    }

    /**
     * Only header, text and group rows are filled; group header and footer rows show their layouts
     * as inflated.
     */
    public void bindSidebarItem(SidebarViewHolder holder, int position) {
        if (holder.viewType == TYPE_HEADER && position == 0) {
            // A null display name is read as signed out.
            String headerText = profileStore.getSelectedDisplayName(context);
            String emailText = profileStore.getSelectedAccountName(context);
            holder.headerLayout.setBackgroundColor(profileStore.getThemeColor(context));
            // Each branch sets the visibility of both images, the sign-in prompt and the email
            // line, so a recycled header never keeps an earlier state.
            if (headerText != null) {
                // The profile photo bytes are looked up under a fixed cache key. A missing entry
                // or a null decode result falls back to the placeholder image.
                Contact headerContact = contactStore.getAddress("selected_display_photo", context);
                Bitmap headerBitmap = null;
                if (headerContact != null) {
                    headerBitmap = BitmapUtils.decodeBytes(headerContact.getPhotoBytes());
                }
                if (headerBitmap != null) {
                    holder.headerImage.setImageBitmap(headerBitmap);
                    holder.headerImage.setVisibility(View.VISIBLE);
                    holder.displayImage.setVisibility(View.GONE);
                } else if (headerBitmap == null) {
                    holder.displayImage.setVisibility(View.VISIBLE);
                    holder.headerImage.setVisibility(View.GONE);
                }
                holder.headerText.setText(headerText);
                holder.signInText.setVisibility(View.GONE);
                holder.emailText.setText("(" + emailText + ")");
                holder.emailText.setVisibility(View.VISIBLE);
            } else {
                holder.headerImage.setVisibility(View.GONE);
                holder.emailText.setVisibility(View.GONE);
                holder.signInText.setVisibility(View.VISIBLE);
                holder.displayImage.setVisibility(View.VISIBLE);
                holder.headerText.setText(context.getString(R.string.app_name));
            }
        } else if (holder.viewType == TYPE_TEXT) {
            // Only positions 1 and 2 are bound, mapped to names indices 0 and 1 by position - 1;
            // only the first of them shows a stored count.
            switch (position) {
                case 1:
                    holder.nameText.setText(names[position - 1]);
                    holder.countText.setText("" + AppUtils.getStoredCount(context));
                    holder.iconImage.setImageResource(getIconRes(position - 1));
                    break;
                case 2:
                    holder.nameText.setText(names[position - 1]);
                    holder.countText.setText("");
                    holder.iconImage.setImageResource(getIconRes(position - 1));
                    break;
            }
        } else if (holder.viewType == TYPE_GROUP && position < getItemCount() - footerCount) {
            // position - contactStart turns the row into a contacts index, e.g. contactStart 4 and
            // position 5 give index 1. The stored string is both the label and the lookup key for
            // the count.
            String persistedId = contacts.get(position - contactStart);
            holder.nameText.setText(persistedId);
            holder.countText.setText("" + contactStore.getPermanentlyStoredIds(persistedId, context).size());
        }
    }

    /**
     * Replaces the list by reference and redraws all rows; contactStart depends only on names, so
     * it stays valid.
     */
    public void setContacts(ArrayList<String> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void setNames(String[] names) {
        this.names = names;
        // Keeps contactStart in step with the new names length before the redraw.
        this.contactStart = names.length + 2;
        notifyDataSetChanged();
    }

    /**
     * A viewType outside the seven constants leaves itemView null, which the ViewHolder
     * constructor rejects.
     */
    public SidebarViewHolder createSidebarHolder(ViewGroup parent, int viewType) {
        View itemView = null;

        if (viewType == TYPE_HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
        } else if (viewType == TYPE_TEXT) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_text_layout, parent, false);
        } else if (viewType == TYPE_GROUP_HEADER) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_header_sidebar, parent, false);
        } else if (viewType == TYPE_GROUP) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_sidebar_layout, parent, false);
        } else if (viewType == TYPE_SHARE) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.share_app_sidebar, parent, false);
        } else if (viewType == TYPE_SETTINGS) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_sidebar, parent, false);
        } else if (viewType == TYPE_FEEDBACK) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feedback_sidebar, parent, false);
        }

        return new SidebarViewHolder(itemView, viewType);
    }

    /**
     * Caches references to text view and image views for each item
     */
    protected static class SidebarViewHolder extends RecyclerView.ViewHolder {

        CircleImageView headerImage;
        ImageView iconImage;
        ImageView displayImage;
        TextView headerText;
        TextView nameText;
        TextView emailText;
        TextView countText;
        TextView signInText;
        LinearLayout headerLayout;
        int viewType;

        /**
         * Only the header, text, group header and group types look up views; for the footer types
         * every field except viewType stays null.
         */
        public SidebarViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == TYPE_TEXT) {
                nameText = (TextView) itemView.findViewById(R.id.sidebar_name);
                iconImage = (ImageView) itemView.findViewById(R.id.sidebar_image);
                countText = (TextView) itemView.findViewById(R.id.sidebar_count);
            } else if (viewType == TYPE_HEADER) {
                headerLayout = (LinearLayout) itemView.findViewById(R.id.header_layout);
                headerText = (TextView) itemView.findViewById(R.id.header_text);
                headerImage = (CircleImageView) itemView.findViewById(R.id.header_img);
                signInText = (TextView) itemView.findViewById(R.id.tap_to_signin);
                displayImage = (ImageView) itemView.findViewById(R.id.display_img);
                emailText = (TextView) itemView.findViewById(R.id.user_emailid);
            } else if (viewType == TYPE_GROUP_HEADER) {
                nameText = (TextView) itemView.findViewById(R.id.group_name);
                iconImage = (ImageView) itemView.findViewById(R.id.group_image);
            } else if (viewType == TYPE_GROUP) {
                nameText = (TextView) itemView.findViewById(R.id.group_sidebar_name);
                countText = (TextView) itemView.findViewById(R.id.group_sidebar_count);
            }
            this.viewType = viewType;
        }
    }
}
