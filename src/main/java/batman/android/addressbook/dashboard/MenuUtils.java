/*
 * Builds the dashboard's delete prompt and source labels, and switches which action items and
 * search view are shown. getDeleteMessage turns a selection count into a confirmation question.
 * showDefaultMenu and showSearchMenu each apply one fixed layout of items.
 * updateDeleteGroupVisibility hides the delete-group action only when the current label equals the
 * first entry from getSourceOptions.
 */
package batman.android.addressbook.dashboard;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import batman.android.addressbook.R;

public class MenuUtils {
    /**
     * A count of 1 gives delete, the count, the singular address word and a question mark. A count
     * of 2 or more uses the addresses_created word instead. A count of 0 or below drops the number
     * and uses the delete_all_address wording.
     */
    protected static String getDeleteMessage(int selectedAddresses, Context mContext) {
        if (selectedAddresses == 1) {
            return(mContext.getResources().getString(R.string.delete) + " " + selectedAddresses
                    + " " + mContext.getResources().getString(R.string.address_in_small)+ "?");
        } else if (selectedAddresses > 1){
            return(mContext.getResources().getString(R.string.delete) + " " + selectedAddresses
                    + " " + mContext.getResources().getString(R.string.addresses_created)+ "?");
        } else {
            return(mContext.getResources().getString(R.string.delete_all_address) + " "
                    + mContext.getResources().getString(R.string.addresses_created)+ "?");
        }
    }

    protected static void showDefaultMenu(Menu pMenu, SearchView searchView) {
        // findItem returns null for an item that pMenu lacks. The first call on that item then
        // throws, the empty catch swallows it, and every later change in this block is skipped.
        try {
            MenuItem searchItem = pMenu.findItem(R.id.action_address_search);
            MenuItem deleteItem = pMenu.findItem(R.id.action_delete_all_address);
            MenuItem shareItem = pMenu.findItem(R.id.action_share_address);
            MenuItem syncItem = pMenu.findItem(R.id.action_sync);
            shareItem.setVisible(true);
            syncItem.setVisible(true);
            deleteItem.setVisible(true);
            searchItem.setVisible(false);
            // This overrides the setVisible(true) three lines above, so the sync item ends hidden
            // in this layout.
            syncItem.setVisible(false);
            searchView.setVisibility(View.GONE);
            shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {
        }
    }

    private static void hideDeleteGroupAction(Menu pMenu) {
        MenuItem deleteItem = pMenu.findItem(R.id.action_delete_group);
        if (deleteItem != null) {
            deleteItem.setVisible(false);
        }
    }

    private static void showDeleteGroupAction(Menu pMenu) {
        MenuItem deleteItem = pMenu.findItem(R.id.action_delete_group);
        if (deleteItem != null) {
            deleteItem.setVisible(true);
        }
    }

    protected static void updateDeleteGroupVisibility(Menu pMenu, String pMenuText, Context mContext) {
        // The check compares against the localized resource text, so any other label, null
        // included, shows the action.
        if (mContext.getResources().getString(R.string.stored_addresses).equals(pMenuText)) {
            hideDeleteGroupAction(pMenu);
        } else {
            showDeleteGroupAction(pMenu);
        }
    }

    protected static void showSearchMenu(Menu pMenu, SearchView searchView, Context mContext) {
        try {
            MenuItem searchItem = pMenu.findItem(R.id.action_address_search);
            MenuItem deleteItem = pMenu.findItem(R.id.action_delete_all_address);
            MenuItem shareItem = pMenu.findItem(R.id.action_share_address);
            MenuItem syncItem = pMenu.findItem(R.id.action_sync);
            searchItem.setVisible(true);
            searchView.setVisibility(View.VISIBLE);
            syncItem.setVisible(true);
            deleteItem.setVisible(false);
            shareItem.setVisible(false);
            // Resets the flags of the now hidden delete and share items, replacing the
            // SHOW_AS_ACTION_ALWAYS that showDefaultMenu gives share.
            deleteItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } catch (Exception e) {
        }
    }

    /**
     * Index 0 is the stored_addresses label that updateDeleteGroupVisibility checks for; index 1
     * is the contacts-import label.
     */
    protected static String[] getSourceOptions(Context mContext) {
        return new String[]{
                mContext.getResources().getString(R.string.stored_addresses),
                mContext.getResources().getString(R.string.import_from_contacts)};
    }
}
