/*
 * Robolectric tests of the main screen: the list and grid of stored addresses, search, the
 * fast-scroll bar, groups in the drawer, selection actions, moving tagged places into storage, and
 * swipe actions. Each test stores addresses through AddressCache before launch, so the first
 * screen reads them. It then drives the screen with taps, synthetic touch events or menu clicks,
 * and checks the names shown, the intents started, toasts or the stored data. Dialog answers go
 * through answerDialog, which fills in and confirms the latest alert.
 */
package batman.android.addressbooks.dashboard;

import static batman.android.addressbooks.StartApp.launch;
import static batman.android.addressbooks.StartApp.settle;
import static batman.android.addressbooks.StartApp.shownNames;
import static batman.android.addressbooks.StartApp.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.database.TagHelper;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.GroupStorage;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newInstall() throws Exception {
        StartApp.newProcess();
    }

    /**
     * Each stored address has one mobile phone. The id doubles as the constructor's third
     * argument.
     */
    private void store(String id, String name, String phone) {
        Address address = new Address(id, 999, id);
        address.setFullName(name);
        address.addPhone(phone, "Mobile", 0);
        AddressCache.getInstance().storeAddress(address, context);
    }

    private static void answerDialog(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null leaves the field as it is, for confirm-only dialogs.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.custom_type)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Drags a finger dy pixels up or down over the view, starting near its far edge, and lifts it. */
    private static void drag(View view, int dy) {
        // One pixel past the touch slop, so the first move already counts as a drag. Upward drags
        // start near the bottom edge and downward ones near the top, leaving room to travel. With
        // a slop of 8 and a 600-pixel view, dy -300 goes down at 599, moves to 590, then to 290. A
        // further move to the same point 480 ms later leaves no speed at the lift, so the list
        // should not fling further.
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1;
        int from = dy < 0 ? view.getHeight() - 1 : 1, sign = dy < 0 ? -1 : 1;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, from + sign * slop, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, from + sign * slop + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 10, from + sign * slop + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 510, MotionEvent.ACTION_UP, 10, from + sign * slop + dy, 0));
        settle();
    }

    @Test
    public void startsOnStoredAddressesAsListAndAsGrid() throws Exception {
        store("1", "Bob Zane", "555-0001");
        store("2", "Amy Young", "555-0002");

        // Shown in name order, whatever order they were stored in.
        assertEquals(Arrays.asList("Amy Young", "Bob Zane"), shownNames(launch(), R.id.addresseslist));

        // The grid choice is saved, so the next launch shows the grid.
        AddressCache.getInstance().setSelectedView(context.getString(R.string.grid_view), context);
        assertEquals(Arrays.asList("Amy Young", "Bob Zane"), shownNames(launch(), R.id.addressesgrid));
    }

    @Test
    public void searchBoxFiltersTheList() throws Exception {
        store("1", "Bob Zane", "555-0001");
        store("2", "Amy Young", "555-0002");
        Activity activity = launch();

        StartApp.tap(activity.findViewById(R.id.action_address_search));
        EditText box = activity.findViewById(R.id.search_src_text);
        // Lower-case "amy" matches "Amy Young". Emptying the box brings back every address.
        box.setText("amy");
        settle();
        assertEquals(Arrays.asList("Amy Young"), shownNames(activity, R.id.addresseslist));

        box.setText("");
        settle();
        assertEquals(Arrays.asList("Amy Young", "Bob Zane"), shownNames(activity, R.id.addresseslist));
    }

    @Test
    public void draggingTheFastScrollBarPutsThePinsLetterAtTheTop() throws Exception {
        // Twelve first names with initials A through L.
        String[] names = {"Amy", "Bea", "Cid", "Dan", "Eve", "Farah", "Gus", "Hal", "Ida", "Jo", "Kai", "Lu"};
        for (int i = 0; i < names.length; i++) {
            store(String.valueOf(i), names[i] + " Doe", "555-000" + i);
        }
        Activity activity = launch();
        View bar = activity.findViewById(R.id.quickscroll);
        AbsListView list = activity.findViewById(R.id.addresseslist);
        long now = SystemClock.uptimeMillis();
        // Touches the bar's right edge at the top, then moves to half its height. Half of 12
        // letters is index 6, counting A as 0, which is G.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, bar.getWidth() - 1,
                bar.getHeight() / 2, 0));
        settle();

        // The pin's letter, with StartApp.texts' separators removed.
        String pin = StartApp.texts(bar).replace("|", "");
        Address top = (Address) list.getAdapter().getItem(list.getFirstVisiblePosition());
        assertEquals("G", pin);
        assertEquals("Gus Doe", top.getDisplayName());
    }

    @Test
    public void groupIsCreatedOpenedAndDeletedFromTheDrawer() throws Exception {
        store("1", "Bob Zane", "555-0001");
        AddressCache.getInstance().addToStorage("Club", "1", context);
        Activity activity = launch();
        // Drawer position of the create-group row.
        int createGroup = 3;

        tapDrawer(activity, createGroup);
        // An empty name is tried first. "Family" then names an existing group, which raises the
        // group_exists toast. "Club" is created last.
        answerDialog("");
        tapDrawer(activity, createGroup);
        answerDialog("Family");
        assertEquals(context.getString(R.string.group_exists), ShadowToast.getTextOfLatestToast());
        tapDrawer(activity, createGroup);
        answerDialog("Club");
        // Groups follow the create-group row in name order: Club, Family, Friends, Work.
        assertEquals(4 + 4 + 3, ((RecyclerView) activity.findViewById(R.id.address_screen_left_drawer_list))
                .getAdapter().getItemCount());

        // The drawer holds four rows up to create-group, then the four groups, then three more
        // rows. Position 4 is Club, the first group, and it lists Bob, who was added to it before
        // launch.
        tapDrawer(activity, 4);
        assertEquals(Arrays.asList("Bob Zane"), shownNames(activity, R.id.addresseslist));

        shadowOf(activity).clickMenuItem(R.id.action_delete_group);
        // Confirms deleting the open group, which leaves three groups in the drawer.
        answerDialog(null);
        assertEquals(4 + 3 + 3, ((RecyclerView) activity.findViewById(R.id.address_screen_left_drawer_list))
                .getAdapter().getItemCount());
        // Bob no longer lists the deleted group.
        assertFalse(AddressCache.getInstance().getAddress("1", context).getGroups().contains("Club"));
    }

    @Test
    public void selectedAddressesAreSharedAndDeleted() throws Exception {
        store("1", "Bob Zane", "555-0001");
        store("2", "Amy Young", "555-0002");
        store("3", "Cy Xu", "555-0003");
        Activity activity = launch();
        AbsListView list = activity.findViewById(R.id.addresseslist);
        // Long presses select rows 0 and 2, Amy and Cy in name order, leaving Bob.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);

        shadowOf(activity).clickMenuItem(R.id.action_share_address);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Amy Young") && text.contains("555-0002") && text.contains("Cy Xu"));
        assertFalse(text.contains("Bob Zane"));

        // Deletes only the selected addresses after confirmation, leaving one stored.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all_address);
        answerDialog(null);
        assertEquals(Arrays.asList("Bob Zane"), shownNames(activity, R.id.addresseslist));
        assertEquals(1, AddressCache.getInstance().getStoredAddressCount(context));
    }

    @Test
    public void taggedPlacesMoveIntoStoredAddressesOnFirstStart() throws Exception {
        // A place saved in TagHelper's user_tags table before first launch.
        ContentValues place = new ContentValues();
        place.put("tag_id", "77");
        place.put("name", "Old Mill");
        place.put("time", "1400000000000");
        place.put("lat", "48.2");
        place.put("lng", "16.3");
        new TagHelper(context).getWritableDatabase().insert("user_tags", null, place);

        Activity activity = launch();

        assertEquals(Arrays.asList("Old Mill"), shownNames(activity, R.id.addresseslist));
        // The tag id becomes the address id, and the coordinates are kept in the address.
        assertTrue(AddressCache.getInstance().getAddress("77", context).getAddressesJson().contains("48.2"));
    }

    @Test
    public void swipedRowOfASearchCallsThatAddressesPhone() throws Exception {
        store("1", "Bob Zane", "555-0001");
        store("2", "Amy Young", "555-0002");
        Activity activity = launch();
        // The search leaves only Bob, so row 0 below is his.
        StartApp.tap(activity.findViewById(R.id.action_address_search));
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("bob");
        settle();

        AbsListView list = activity.findViewById(R.id.addresseslist);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Swipes leftward from near the right edge across the middle of the row. This shows its
        // actions, and child 1 of the row's second child dials.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, row.getWidth() - 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, row.getWidth() - 300, y, 0));
        settle();
        StartApp.tap(((ViewGroup) row.getChildAt(1)).getChildAt(1));

        assertEquals("tel:555-0001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fastScrollPinOfAnAddressWithoutAFirstNameIsAPlus() throws Exception {
        // Seven addresses, and the one with id 0 has an empty name. Touching the top of the bar
        // pins "+".
        for (int i = 0; i < 7; i++) {
            store(String.valueOf(i), i == 0 ? "" : "Amy" + i + " Doe", "555-000" + i);
        }
        View bar = launch().findViewById(R.id.quickscroll);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 0, 0));

        assertEquals("+", StartApp.texts(bar).replace("|", ""));
    }

    @Test
    public void theImportRowOfTheDrawerShowsNoCountAfterScrollingBack() throws Exception {
        store("1", "Bob Zane", "555-0001");
        // Five more groups make the drawer tall enough to scroll.
        for (String group : new String[] {"Band", "Chess", "Golf", "Gym", "Team"}) {
            GroupStorage.getInstance().addToGroup("batman.android.addressbooks_GROUPS", group, context);
        }
        Activity activity = launch();
        RecyclerView drawer = activity.findViewById(R.id.address_screen_left_drawer_list);
        // The top of position 3 is the height of the header, stored and import rows above it.
        // Dragging up that far scrolls them out of sight; dragging back 50 pixels more returns to
        // the top.
        int rowsAbove = drawer.getLayoutManager().findViewByPosition(3).getTop();
        // The header, the stored row and the import row scroll out of sight, a group is created, and back.
        drag(drawer, -rowsAbove);
        tapDrawer(activity, 3);
        answerDialog("Club");
        drag(drawer, rowsAbove + 50);

        // After scrolling back, the import row's count field is empty.
        View importRow = drawer.getLayoutManager().findViewByPosition(2);
        assertEquals("", ((TextView) importRow.findViewById(R.id.sidebar_count)).getText().toString());
    }

    @Test
    public void searchFindsAnEmailWrittenWithCapitals() throws Exception {
        store("1", "Bob Zane", "555-0001");
        Address address = new Address("2", 999, "2");
        address.setFullName("Amy Young");
        address.addEmail("Amy@Work.COM", "Work", 0);
        AddressCache.getInstance().storeAddress(address, context);
        Activity activity = launch();

        // The lower-case search matches the e-mail written with capitals.
        StartApp.tap(activity.findViewById(R.id.action_address_search));
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("work.com");
        settle();
        assertEquals(Arrays.asList("Amy Young"), shownNames(activity, R.id.addresseslist));
    }
}
