/*
 * Static helpers that a dashboard screen uses to set up its options menu. One pair of methods
 * switches the menu items and the search view between a default state and a search state. Another
 * pair shows or hides the delete-group item depending on the chosen address source, and the rest
 * build the delete confirmation text and the source choices. All text comes from string resources
 * through the passed Context. The two strings from getSourceOptions are the same ones
 * updateDeleteGroupItem compares against.
 */
package batman.android.addressbooks.dashboard;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import batman.android.addressbook.R;

public class MenuHelper {

    /**
     * Chooses the wording by count: 1 gives delete + " 1 " + the singular address string + "?",
     * and 3 gives the same with 3 and the plural string. Zero or a negative count falls through to
     * the delete-all text with no number.
     */
    protected static String buildDeleteMessage(int selectedCount, Context context) {
        String message;
        if (selectedCount == 1) {
            message = context.getResources().getString(R.string.delete) + " " + selectedCount + " " + context.getResources().getString(R.string.address_in_small) + "?";
        } else if (selectedCount > 1) {
            message = context.getResources().getString(R.string.delete) + " " + selectedCount + " " + context.getResources().getString(R.string.addresses_created) + "?";
        } else {
            message = context.getResources().getString(R.string.delete_all_address) + " " + context.getResources().getString(R.string.addresses_created) + "?";
        }
        return message;
    }

    /**
     * A menu without the delete-group item is left unchanged, because findItem returns null for
     * it.
     */
    private static void hideDeleteGroupItem(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.action_delete_group);
        if (deleteItem != null) {
            deleteItem.setVisible(false);
        }
    }

    protected static void applyDefaultMenuState(Menu menu, SearchView searchView) {
        // Menu.findItem returns null for an item absent from this menu; the resulting
        // NullPointerException is caught below, so the steps after it are skipped without notice.
        try {
            MenuItem search = menu.findItem(R.id.action_address_search);
            MenuItem delete = menu.findItem(R.id.action_delete_all_address);
            MenuItem share = menu.findItem(R.id.action_share_address);
            MenuItem sync = menu.findItem(R.id.action_sync);

            share.setVisible(true);
            sync.setVisible(true);
            delete.setVisible(true);
            search.setVisible(false);
            sync.setVisible(false);
            searchView.setVisibility(View.GONE);
            // Only share is pinned to the action bar in this state.
            share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Reverses the default state: search and sync are shown, while delete and share are hidden and
     * set to with-text display; exceptions are swallowed as in applyDefaultMenuState.
     */
    protected static void applySearchMenuState(Menu menu, SearchView searchView, Context context) {

        try {
            MenuItem search = menu.findItem(R.id.action_address_search);
            MenuItem delete = menu.findItem(R.id.action_delete_all_address);
            MenuItem share = menu.findItem(R.id.action_share_address);
            MenuItem sync = menu.findItem(R.id.action_sync);


            search.setVisible(true);
            searchView.setVisibility(View.VISIBLE);
            sync.setVisible(true);

            delete.setVisible(false);
            share.setVisible(false);

            delete.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } catch (Exception e) {

        }
    }

    protected static void updateDeleteGroupItem(Menu menu, String selectedValue, Context context) {
        // The comparison is against the localized stored-addresses string, so selectedValue must
        // be a string from getSourceOptions in the same locale; any other value, including null,
        // shows the item.
        if (context.getResources().getString(R.string.stored_addresses).equals(selectedValue)) {
            hideDeleteGroupItem(menu);
        } else {
            showDeleteGroupItem(menu);
        }
    }

    /**
     * Index 0 is the stored-addresses entry for which updateDeleteGroupItem hides the delete-group
     * item; index 1 is the contacts-import entry.
     */
    protected static String[] getSourceOptions(Context context) {
        return new String[]{context.getResources().getString(R.string.stored_addresses),
                context.getResources().getString(R.string.import_from_contacts)};
    }

    private static void showDeleteGroupItem(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.action_delete_group);
        if (deleteItem != null) {
            deleteItem.setVisible(true);
        }
    }
}
