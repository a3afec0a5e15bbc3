/*
 * Robolectric tests that drive the address editor the way a user would and then check what the
 * main list, the detail screen and the user_addresses table show afterwards. Each test starts from
 * a new install and reaches the editor through the main screen's add button or the detail screen's
 * edit action. It then replays the started intent by building ModifyAddress from it. Saving only
 * reaches the caller once the test hands the editor's result code and intent back with
 * receiveResult. settle is called after each click that opens a dialog or delivers a result, and
 * before the test reads the screen.
 */
package batman.android.addressbooks.dashboard;

import static batman.android.addressbooks.StartApp.launch;
import static batman.android.addressbooks.StartApp.settle;
import static batman.android.addressbooks.StartApp.shownNames;
import static batman.android.addressbooks.StartApp.tapDrawer;
import static batman.android.addressbooks.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.database.AddressBookHelper;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.Palette;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyAddressTest {

    /**
     * The same application context is used to read strings, write files and open the database
     * helper, so the test sees the data the app wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newInstall() throws Exception {
        // Runs before every test, so no address, preference or cached state carries over from an
        // earlier test.
        StartApp.newProcess();
    }

    private static Activity openEditor(Intent request) {
        // setup and visible run the editor through its creation and attach its views, so
        // findViewById and clicks work on a laid-out screen.
        return Robolectric.buildActivity(ModifyAddress.class, request).setup().visible().get();
    }

    /** A typed row of a section: the type spinner, then the text. */
    private static ViewGroup row(Activity editor, int containerId, int index) {
        // In these tests the first typed row of a section is at index 1 and each added row follows
        // it, so index 2 is the row created by the first add click.
        return (ViewGroup) ((ViewGroup) editor.findViewById(containerId)).getChildAt(index);
    }

    private static void fill(ViewGroup row, String text, String type) {
        Spinner spinner = (Spinner) row.getChildAt(0);
        // Every entry equal to type is selected in turn, so with duplicates the last one wins, and
        // with no match the spinner keeps its current entry; choosing Custom opens a dialog, which
        // callers wait for with settle.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (type.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        ((EditText) row.getChildAt(1)).setText(text);
    }

    /** The stored rows, one "name|phone|email|groups|notes" line each. */
    private List<String> databaseRows() {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when a read fails; a null column is turned
        // into the text null by the string concatenation.
        try (Cursor cursor = new AddressBookHelper(context).getReadableDatabase()
                .rawQuery("SELECT name, phone, email, groups, notes FROM user_addresses", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2)
                        + "|" + cursor.getString(3) + "|" + cursor.getString(4));
            }
        }
        return rows;
    }

    @Test
    public void addsAnAddressWithTwoPhonesAnEmailAndAGroup() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.add_address).performClick();
        // The editor is built from the intent that the add button started, so the request extras
        // are the same as in the app.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity editor = openEditor(request);

        ((EditText) editor.findViewById(R.id.modify_name)).setText("Ann Lee");
        fill(row(editor, R.id.phones_container, 1), "555-0001", "Mobile");
        editor.findViewById(R.id.add_phone).performClick();
        fill(row(editor, R.id.phones_container, 2), "555-0002", "Work");
        fill(row(editor, R.id.emails_container, 1), "ann@example.com", "Home");
        editor.findViewById(R.id.more_fields).performClick();
        // The second entry of the extra-fields list is chosen, and confirming it makes the groups
        // field available, which is tapped next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        editor.findViewById(R.id.groups_text).performClick();
        settle();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // The checkbox's parent is its row and the row's parent is the list, so walking up twice
        // finds the list without knowing its id.
        ListView groupList = (ListView) groups.findViewById(R.id.group_checkbox).getParent().getParent();
        // Only the rows the list has laid out are searched, so this finds Friends while it is
        // among the visible rows.
        for (int i = 0; i < groupList.getChildCount(); i++) {
            TextView label = groupList.getChildAt(i).findViewById(R.id.group_SelectOption);
            if ("Friends".equals(label.getText().toString())) {
                ((CheckBox) groupList.getChildAt(i).findViewById(R.id.group_checkbox)).performClick();
            }
        }
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Friends", ((TextView) editor.findViewById(R.id.groups_text)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        // The editor's result is passed back to the main screen by hand, as the platform would
        // when the editor finishes.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();

        assertEquals(context.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann Lee"), shownNames(main, R.id.addresseslist));
        tapDrawer(main, 5); // the groups follow the create-group row: Family, Friends, Work
        assertEquals("Friends", ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Ann Lee"), shownNames(main, R.id.addresseslist));
        List<String> rows = databaseRows();
        assertEquals(1, rows.size());
        String stored = rows.get(0);
        // The name, phones and emails are stored as JSON text inside single columns, so the checks
        // look for fragments; the |Friends| fragment matches the whole groups column, between the
        // email and notes fields of the joined row.
        assertTrue(stored, stored.contains("\"first\":\"Ann\",\"last\":\"Lee\"")
                && stored.contains("{\"phone\":\"555-0001\",\"type\":\"Mobile\"")
                && stored.contains("{\"phone\":\"555-0002\",\"type\":\"Work\"")
                && stored.contains("{\"email\":\"ann@example.com\",\"type\":\"Home\"")
                && stored.contains("|Friends|"));
    }

    @Test
    public void editsAnAddressFromItsDetailScreen() throws Exception {
        // The address is stored before launch, so the main list shows it as its only row at
        // position 0.
        Address address = new Address("1", 999, "1");
        address.setFullName("Bob Stone");
        address.addPhone("555-0001", "Mobile", 0);
        address.addPhone("555-0002", "Other", 0);
        AddressCache.getInstance().storeAddress(address, context);
        Activity main = launch();
        AbsListView list = main.findViewById(R.id.addresseslist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = Robolectric.buildActivity(AddressScreen.class, shadowOf(main).getNextStartedActivity())
                .setup().visible().get();

        shadowOf(detail).clickMenuItem(R.id.action_edit_address);
        Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
        Activity editor = openEditor(request);
        // Row 2 holds the second phone, so this shows that a stored type other than the default is
        // selected again when an address is edited.
        assertEquals("Other", ((Spinner) row(editor, R.id.phones_container, 2).getChildAt(0)).getSelectedItem());
        ((EditText) editor.findViewById(R.id.modify_name)).setText("Rob Stone");
        ((EditText) row(editor, R.id.phones_container, 1).getChildAt(1)).setText("");
        ((EditText) editor.findViewById(R.id.modify_notes)).setText("Call after six");
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        // The result goes to the detail screen, which started the editor, and that screen is then
        // expected to show the new name and fields.
        shadowOf(detail).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();

        assertEquals("Rob Stone", ((AppCompatActivity) detail).getSupportActionBar().getTitle().toString());
        String shown = texts(detail.findViewById(R.id.main_scrollview));
        assertTrue(shown, shown.contains("555-0002") && !shown.contains("555-0001") && shown.contains("Call after six"));
        List<String> rows = databaseRows();
        assertEquals(1, rows.size());
        String stored = rows.get(0);
        assertTrue(stored, stored.contains("\"first\":\"Rob\",\"last\":\"Stone\"")
                && stored.contains("{\"complete_phone\":[{\"phone\":\"555-0002\",\"type\":\"Other\"")
                && !stored.contains("555-0001") && stored.contains("Call after six"));
    }

    @Test
    public void savingWithoutANameIsRefused() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.add_address).performClick();
        Activity editor = openEditor(shadowOf(main).getNextStartedActivityForResult().intent);
        fill(row(editor, R.id.phones_container, 1), "555-0001", "Mobile");

        shadowOf(editor).clickMenuItem(R.id.action_save_address);

        assertEquals(context.getString(R.string.name_required), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the editor open and writes no row, so the typed phone is not lost.
        assertFalse(editor.isFinishing());
        assertEquals(0, databaseRows().size());
    }

    @Test
    public void aCustomTypeIsKeptForTheNextRows() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.add_address).performClick();
        Activity editor = openEditor(shadowOf(main).getNextStartedActivityForResult().intent);

        fill(row(editor, R.id.phones_container, 1), "555-0001", "Custom");
        // Picking Custom opens a dialog asking for the type name; settle lets it show before it is
        // read.
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.custom_type)).setText("Boat");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        editor.findViewById(R.id.add_phone).performClick();

        // The first row keeps the new type Boat as its selection.
        assertEquals("Boat", ((Spinner) row(editor, R.id.phones_container, 1).getChildAt(0)).getSelectedItem());
        Spinner next = (Spinner) row(editor, R.id.phones_container, 2).getChildAt(0);
        // In the row added afterwards, Boat sits second to last, just before the Custom entry that
        // stays at the end of the list.
        assertEquals("Boat", next.getItemAtPosition(next.getCount() - 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureFromTheGalleryBecomesTheAddressPhoto() throws Exception {
        // The picture is 400 by 250: red everywhere, then blue over the right half from x 200 to
        // 400, so its left and right sides can be told apart in the stored photo.
        Bitmap picture = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(200, 0, 400, 250);
        canvas.drawColor(Color.BLUE);
        // The PNG is written to the app's cache directory, and its file Uri is returned as the
        // gallery's answer.
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity main = launch();
        main.findViewById(R.id.add_address).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity editor = openEditor(request);
        ((EditText) editor.findViewById(R.id.modify_name)).setText("Ann Lee");

        StartApp.tap(editor.findViewById(R.id.modify_photo));
        // The gallery button belongs to the fragment tagged photo_dialog, which the photo tap
        // opens.
        StartApp.tap(editor.getFragmentManager().findFragmentByTag("photo_dialog").getView().findViewById(R.id.open_gallery));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick intent is answered with RESULT_OK and the file Uri, as a gallery app would
        // answer it.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        StartApp.tap(editor.getFragmentManager().findFragmentByTag("photo_dialog").getView().findViewById(R.id.ok_option));
        StartApp.tap(editor.findViewById(R.id.action_save_address));
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();

        // The photo is read back from the database, not from the screen, so the check covers what
        // was saved.
        byte[] stored = AddressCache.getInstance().getAllAddressesFromDb(context).get(0).getPhoto();
        Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // Whatever size was picked, the saved photo is 120 by 120 pixels.
        assertEquals(120, photo.getWidth());
        assertEquals(120, photo.getHeight());
        // At mid-height, x 5 is red and x 115 is blue, so the photo still has the red left side
        // and the blue right side of the source.
        assertEquals(Color.RED, photo.getPixel(5, 60));
        assertEquals(Color.BLUE, photo.getPixel(115, 60));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public void aColourOnTheLowerPartOfTheWheelIsChosen() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.add_address).performClick();
        Activity editor = openEditor(shadowOf(main).getNextStartedActivityForResult().intent);

        editor.findViewById(R.id.choose_color).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View wheel = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The touch is on the vertical centre line, 8 pixels above (height + width) / 2, which is
        // where the lowest point of a circle of diameter width centred in the view would fall; for
        // example, with a width of 600 and a height of 800 it is at y 692.
        float x = wheel.getWidth() / 2f, y = (wheel.getHeight() + wheel.getWidth()) / 2f - 8;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();

        // A single touch both chooses the colour and closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(Palette.color2, ((ColorDrawable) editor.findViewById(R.id.modify_scrollview).getBackground()).getColor());
    }

    @Test
    public void aCustomDateTypeKeepsTheDefaultDateTypes() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.add_address).performClick();
        Activity editor = openEditor(shadowOf(main).getNextStartedActivityForResult().intent);
        editor.findViewById(R.id.more_fields).performClick();
        // The first entry of the extra-fields list is chosen, which makes the dates section
        // available for row 1 below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        fill(row(editor, R.id.dates_container, 1), "2001/5/4", "Custom");
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.custom_type)).setText("Graduation");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        editor.findViewById(R.id.add_date).performClick();

        Spinner next = (Spinner) row(editor, R.id.dates_container, 2).getChildAt(0);
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < next.getCount(); i++) {
            types.add(next.getItemAtPosition(i));
        }
        // The new type Graduation is put just before Custom, and the three built-in date types
        // stay in their order ahead of it.
        assertEquals(Arrays.asList("Anniversary", "Other", "Birthday", "Graduation", "Custom"), types);
    }
}
