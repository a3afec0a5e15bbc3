/*
 * Supplies the rows of the main sidebar list. The rows are a profile header, the fixed menu items,
 * a group heading, one row per group, and then settings, share and feedback rows. getItemViewType
 * maps a position to a row kind from items.length and groups.size(). createSidebarViewHolder
 * inflates the layout for that kind, and the holder looks up only that layout's views.
 * bindSidebarViewHolder fills the header from UserPrefs and AddressCache and the counts from
 * stored data. setItems and setGroups swap the data and redraw every row, because each position
 * after a change can shift.
 */
package batman.android.addressbooks.dashboard;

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
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.ImageUtils;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.views.HeaderImageView;

import java.util.ArrayList;

public class MainScreenAdapter extends RecyclerView.Adapter {

    /**
     * Row-kind codes. Each one selects a layout in createSidebarViewHolder and the set of views
     * SidebarViewHolder looks up.
     */
    private static int VIEW_TYPE_HEADER = 0;
    private static int VIEW_TYPE_SIDEBAR = 1;
    private static int VIEW_TYPE_GROUP_HEADER = 2;
    private static int VIEW_TYPE_GROUP = 3;
    private static int VIEW_TYPE_SETTINGS = 4;
    private static int VIEW_TYPE_SHARE = 5;
    private static int VIEW_TYPE_FEEDBACK = 6;
    private String TAG = "MainScreenAdapter";
    private String[] items = null;
    private ArrayList<String> groups = null;
    /**
     * Index of the first group row. It counts the profile header, the items and the group heading,
     * which equals items.length + extraCount.
     */
    private int headerCount = 0;
    /**
     * The three trailing rows: settings, then share, then feedback.
     */
    private int footerCount = 3;
    /**
     * The two rows that are not backed by either array: the profile header and the group heading.
     */
    private int extraCount = 2;
    private Context context;
    private UserPrefs userPrefs;
    private AddressCache addressCache;

    /**
     * items must be non-null here because its length is read at once. groups must be non-null
     * before the first getItemCount call.
     */
    public MainScreenAdapter(Context context, String[] items, ArrayList<String> groups) {
        this.context = context;
        this.items = items;
        this.groups = groups;
        headerCount = this.items.length + extraCount;
        userPrefs = UserPrefs.getInstance();
        addressCache = AddressCache.getInstance();
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    private boolean isGroupPosition(int position) {
        return position >= headerCount && position < getItemCount() - footerCount;
    }

    private boolean isSettingsPosition(int position) {
        return position == getItemCount() - footerCount;
    }

    private boolean isSharePosition(int position) {
        return position == getItemCount() - (footerCount - 1);
    }

    private boolean isFeedbackPosition(int position) {
        return position == getItemCount() - (footerCount - 2);
    }

    /**
     * Only indexes 0 and 1 have icons. Any other index returns 0.
     */
    private int iconForPosition(int position) {
        int icon = 0;
        switch (position) {
            case 0:
                icon = R.drawable.ic_storage_black_24dp;
                break;
            case 1:
                icon = R.drawable.ic_import_contacts_black_24dp;
                break;

        }
        return icon;
    }

    @Override
    public int getItemCount() {
        // For example, 2 items and 3 groups give 2 + 3 + 3 + 2 = 10 rows: 0 header, 1–2 items, 3
        // group heading, 4–6 groups, 7 settings, 8 share, 9 feedback.
        return items.length + groups.size() + footerCount + extraCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return VIEW_TYPE_HEADER;
        } else if (position == headerCount - 1) {
            return VIEW_TYPE_GROUP_HEADER;
        } else if (isSettingsPosition(position)) {
            return VIEW_TYPE_SETTINGS;
        } else if (isSharePosition(position)) {
            return VIEW_TYPE_SHARE;
        } else if (isFeedbackPosition(position)) {
            return VIEW_TYPE_FEEDBACK;
        } else if (isGroupPosition(position)) {
            return VIEW_TYPE_GROUP;
        } else {
            // What remains are positions 1 to items.length, the fixed menu items.
            return VIEW_TYPE_SIDEBAR;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row kind uses the same holder class, and the kind is stored in it, so binding can
        // branch on holder.viewType.
        return createSidebarViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createSidebarViewHolder.
        bindSidebarViewHolder((SidebarViewHolder) holder, position);

    }

    public void bindSidebarViewHolder(SidebarViewHolder holder, int position) {

        if (holder.viewType == VIEW_TYPE_HEADER && position == 0) {
            String realName = userPrefs.getSelectedDisplayName(context);
            String emailId = userPrefs.getSelectedAccountName(context);
            holder.headerLayout.setBackgroundColor(userPrefs.getThemeColor(context));
            // A stored display name means an account is selected. The header then shows the name,
            // the email and a photo when one exists. Otherwise it shows the app name and the
            // sign-in prompt.
            if (realName != null) {
                Bitmap headerImage = null;
                // The photo is read from the cache under a fixed key. When that entry is missing
                // or its bytes do not decode, the default displayImage is shown instead.
                Address displayAddress = addressCache.getAddress("selected_display_photo", context);
                if (displayAddress != null) {
                    headerImage = ImageUtils.decodeBitmap(displayAddress.getPhoto());
                }
                if (headerImage != null) {
                    holder.headerImage.setImageBitmap(headerImage);
                    holder.headerImage.setVisibility(View.VISIBLE);
                    holder.displayImage.setVisibility(View.GONE);
                } else if (headerImage == null) {
                    holder.displayImage.setVisibility(View.VISIBLE);
                    holder.headerImage.setVisibility(View.GONE);
                }
                holder.headerText.setText(realName);
                holder.tapToSignIn.setVisibility(View.GONE);
                holder.userEmail.setText("(" + emailId + ")");
                holder.userEmail.setVisibility(View.VISIBLE);
            } else {
                holder.headerImage.setVisibility(View.GONE);
                holder.userEmail.setVisibility(View.GONE);
                holder.tapToSignIn.setVisibility(View.VISIBLE);
                holder.displayImage.setVisibility(View.VISIBLE);
                holder.headerText.setText(context.getString(R.string.app_name));
            }
        } else if (holder.viewType == VIEW_TYPE_SIDEBAR) {
            // Only rows 1 and 2 are filled in. Row 1 also shows the stored count, row 2 none.
            // items is indexed position-1 because row 0 is the header.
            switch (position) {
                case 1:
                    holder.sidebarName.setText(items[position - 1]);
                    // Row 1's count is whatever AppUtils reports as stored.
                    holder.sidebarCount.setText(AppUtils.getStoredCount(context) + "");
                    break;
                case 2:
                    holder.sidebarName.setText(items[position - 1]);
                    holder.sidebarCount.setText("");
                    break;
                default:
                    return;
            }
            // Row 1 gets icon index 0 and row 2 gets icon index 1. Other positions returned
            // earlier and never reach this line.
            holder.sidebarImage.setImageResource(iconForPosition(position - 1));
        } else if (holder.viewType == VIEW_TYPE_GROUP) {
            // The group index is the position minus headerCount. With headerCount 4, position 4
            // reads groups.get(0).
            if (position < getItemCount() - footerCount) {
                String groupName = groups.get(position - headerCount);
                holder.sidebarName.setText(groupName);
                // The count shown is the number of ids the cache holds permanently for that group
                // name.
                holder.sidebarCount.setText(addressCache.getPermanentlyStoredIds(groupName, context).size() + "");
            }
        }
    }

    /**
     * Adding or removing groups moves the settings, share and feedback rows, so the whole list is
     * redrawn rather than single rows.
     */
    public void setGroups(ArrayList<String> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    public void setItems(String[] items) {
        this.items = items;
        // headerCount must be recomputed, because the group heading, the group rows and the
        // trailing rows all move with items.length.
        headerCount = this.items.length + extraCount;
        notifyDataSetChanged();
    }

    /**
     * Each of the seven kinds returned by getItemViewType has a branch here that gives a non-null
     * view.
     */
    public SidebarViewHolder createSidebarViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        if (viewType == VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header, viewGroup, false);
        } else if (viewType == VIEW_TYPE_SIDEBAR) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sidebar_text_layout, viewGroup, false);
        } else if (viewType == VIEW_TYPE_GROUP_HEADER) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_header_sidebar, viewGroup, false);
        } else if (viewType == VIEW_TYPE_GROUP) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_sidebar_layout, viewGroup, false);
        } else if (viewType == VIEW_TYPE_SHARE) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.share_app_sidebar, viewGroup, false);
        } else if (viewType == VIEW_TYPE_SETTINGS) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_sidebar, viewGroup, false);
        } else if (viewType == VIEW_TYPE_FEEDBACK) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feedback_sidebar, viewGroup, false);
        }
        return new SidebarViewHolder(view, viewType);
    }

    /**
     * Only the fields belonging to the row kind are looked up. The rest stay null. Settings, share
     * and feedback rows look up none, and binding leaves them untouched.
     */
    protected static class SidebarViewHolder extends RecyclerView.ViewHolder {
        TextView sidebarCount;
        TextView sidebarName;
        ImageView sidebarImage;
        int viewType;
        LinearLayout headerLayout;
        TextView headerText, tapToSignIn, userEmail;
        HeaderImageView headerImage;
        ImageView displayImage;

        public SidebarViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == VIEW_TYPE_SIDEBAR) {
                sidebarName = (TextView) itemView.findViewById(R.id.sidebar_name);
                sidebarImage = (ImageView) itemView.findViewById(R.id.sidebar_image);
                sidebarCount = (TextView) itemView.findViewById(R.id.sidebar_count);
            } else if (viewType == VIEW_TYPE_HEADER) {
                headerLayout = (LinearLayout) itemView.findViewById(R.id.header_layout);
                headerText = (TextView) itemView.findViewById(R.id.header_text);
                headerImage = (HeaderImageView) itemView.findViewById(R.id.header_img);
                tapToSignIn = (TextView) itemView.findViewById(R.id.tap_to_signin);
                displayImage = (ImageView) itemView.findViewById(R.id.display_img);
                userEmail = (TextView) itemView.findViewById(R.id.user_emailid);
            } else if (viewType == VIEW_TYPE_GROUP_HEADER) {
                sidebarName = (TextView) itemView.findViewById(R.id.group_name);
                sidebarImage = (ImageView) itemView.findViewById(R.id.group_image);
            } else if (viewType == VIEW_TYPE_GROUP) {
                sidebarName = (TextView) itemView.findViewById(R.id.group_sidebar_name);
                sidebarCount = (TextView) itemView.findViewById(R.id.group_sidebar_count);
            }
            this.viewType = viewType;
        }
    }

}
