/*
 * Robolectric tests for importing the phone's contacts into the address book. PhoneContacts is
 * registered under the contacts authority and answers every query from one static list of rows,
 * which the setup and the tests fill. openImport performs the steps a user and the system would
 * take: it taps the drawer's import row, answers the permission request, then runs the contacts
 * service the app started, leaving the import dialog to read or confirm. Rows a test adds after
 * the setup are still served, because the list is read at query time and not when the provider is
 * registered.
 */
package batman.android.addressbooks.contacts;

import static batman.android.addressbooks.StartApp.launch;
import static batman.android.addressbooks.StartApp.settle;
import static batman.android.addressbooks.StartApp.shownNames;
import static batman.android.addressbooks.StartApp.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.dashboard.AddressScreen;
import batman.android.addressbooks.database.AddressBookStore;
import batman.android.addressbooks.util.AddressCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImportContactsTest {

    /** The phone's contacts provider: rows the test defines, answered for the queries made. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Every row holds a "kind" key that query matches: "contacts" for contact rows, a data
         * kind's item type for data rows, and "groups" for group rows. The list is static so the
         * provider instance Robolectric creates and the test code see the same rows.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /**
         * Image file served by openFile for any uri, so a contact's photo_thumb_uri always
         * resolves to it.
         */
        static File photo;
        /**
         * Counts queries so a test can prove that nothing was read, as
         * refusedPermissionReadsNothing does.
         */
        static int queries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Counted before the uri is looked at, so even a query that matches no rows is
            // counted.
            queries++;
            String segment = uri.getLastPathSegment();
            // The last path segment chooses the rows: "phones", "emails" and "postals" map to
            // their data kinds; "data" takes the kind from the first selection argument; any other
            // segment, such as "contacts" or "groups", is matched as it stands.
            String kind = segment.equals("phones") ? Phone.CONTENT_ITEM_TYPE
                    : segment.equals("emails") ? Email.CONTENT_ITEM_TYPE
                    : segment.equals("postals") ? StructuredPostal.CONTENT_ITEM_TYPE
                    : segment.equals("data") ? args[0] : segment;
            // With no projection, the cursor gets every column the contact and data rows set.
            String[] columns = projection != null ? projection : new String[] {"_id", "contact_id",
                    "display_name", "photo_thumb_uri", "in_default_directory", "name_raw_contact_id",
                    "contact_last_updated_timestamp", "data1", "data2", "data3"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                // The selection is not applied, so a query receives every row of the kind, for all
                // contacts. A column the row lacks comes back as null, because ContentValues.get
                // returns null for a missing key.
                if (kind.equals(row.getAsString("kind"))) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        values[i] = row.get(columns[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The uri and mode are ignored and the photo file is always opened read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newInstallOnAPhoneWithContacts() throws Exception {
        StartApp.newProcess();
        // The static rows and counter would otherwise carry over from one test into the next.
        PhoneContacts.rows.clear();
        PhoneContacts.queries = 0;
        // A real 4x4 PNG is written so the photo read through openFile decodes into image bytes,
        // which lets the first test assert that Ann's photo is present.
        PhoneContacts.photo = new File(app.getCacheDir(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(PhoneContacts.photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Three contacts in this order. Ann has two phones, a work e-mail, a home postal address
        // and a photo; Bob has one work phone; Cy has one home e-mail.
        contact("1", "Ann Lee", "content://com.android.contacts/contacts/1/photo");
        data("1", Phone.CONTENT_ITEM_TYPE, "555-1234", Phone.TYPE_MOBILE);
        data("1", Phone.CONTENT_ITEM_TYPE, "555-9876", Phone.TYPE_HOME);
        data("1", Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_WORK);
        data("1", StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St, Springfield", StructuredPostal.TYPE_HOME);
        contact("2", "Bob Stone", null);
        data("2", Phone.CONTENT_ITEM_TYPE, "555-0002", Phone.TYPE_WORK);
        contact("3", "Cy Xu", null);
        data("3", Email.CONTENT_ITEM_TYPE, "cy@example.com", Email.TYPE_HOME);
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
    }

    /**
     * A contact row. Its raw contact id equals its id, and every contact shares the same fixed
     * update timestamp.
     */
    private static void contact(String id, String name, String photo) {
        ContentValues row = new ContentValues();
        row.put("kind", "contacts");
        row.put("_id", id);
        row.put("display_name", name);
        row.put("photo_thumb_uri", photo);
        row.put("in_default_directory", "1");
        row.put("name_raw_contact_id", id);
        row.put("contact_last_updated_timestamp", "1400000000000");
        PhoneContacts.rows.add(row);
    }

    /**
     * A data row linked to its contact by contact_id. data1 holds the value and data2 holds the
     * type number as a string.
     */
    private static void data(String contactId, String kind, String value, int type) {
        ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put("contact_id", contactId);
        row.put("data1", value);
        row.put("data2", String.valueOf(type));
        PhoneContacts.rows.add(row);
    }

    /** Taps the drawer's import row, answers the contacts permission as the user, runs the started service. */
    private ImportContactsFragment openImport(Activity activity, boolean allow) {
        // Position of the import row in the drawer list.
        int importRow = 2;
        // Checked before the tap. Once an earlier openImport in the same test has granted the
        // permission, no request is made and the permission step below is skipped.
        boolean asks = app.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
        tapDrawer(activity, importRow);
        if (asks) {
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Only READ_CONTACTS may be requested.
            assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(request.requestedPermissions));
            if (allow) {
                // The shadow application's permission state is set before the result is delivered,
                // so any later permission check agrees with the answer.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            // No system dialog appears under Robolectric, so the result is handed to the activity
            // directly.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            settle();
        }
        // The billing bind at the start is recorded among the started services too: pass over it.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (new Intent(app, AccessContactsService.class).filterEquals(service)) {
                Robolectric.buildIntentService(AccessContactsService.class, service).create().handleIntent();
                settle();
            }
        }
        // Null when no dialog was shown, which the refused-permission test relies on.
        return (ImportContactsFragment) ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("Import");
    }

    private static ListView contactsList(ImportContactsFragment dialog) {
        return dialog.getDialog().findViewById(R.id.extractedcontacts_list);
    }

    private static void tapOk(ImportContactsFragment dialog) {
        dialog.getDialog().findViewById(R.id.list_ok_button).performClick();
        settle();
    }

    @Test
    public void importDialogListsThePhonesContacts() throws Exception {
        // A single call launches the app, grants the permission and runs the contacts service.
        ListView list = contactsList(openImport(launch(), true));

        // One row per contact, in the provider's row order: Ann, Bob, Cy.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.contact_details)).getText().toString()
                .contains("555-1234"));
        Address ann = (Address) list.getAdapter().getItem(0);
        // The type numbers TYPE_MOBILE and TYPE_HOME are stored as the labels "Mobile" and "Home".
        assertTrue(ann.getPhonesJson().contains("Mobile") && ann.getPhonesJson().contains("Home"));
        assertTrue(ann.getEmailsJson().contains("ann@example.com"));
        assertTrue(ann.getAddressesJson().contains("1 Main St, Springfield"));
        // The photo is read through the provider's openFile.
        assertNotNull(ann.getPhoto());
        assertEquals("Bob Stone", ((Address) list.getAdapter().getItem(1)).getDisplayName());
        assertEquals("Cy Xu", ((Address) list.getAdapter().getItem(2)).getDisplayName());
    }

    @Test
    public void twoSelectedAreStoredThenStoreAllStoresEvery() throws Exception {
        Activity activity = launch();
        ImportContactsFragment dialog = openImport(activity, true);
        ListView list = contactsList(dialog);
        // Selects Ann at position 0 and Cy at position 2, leaving Bob unselected.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        tapOk(dialog);

        // The toast counts only the selected contacts.
        assertEquals("2 contacts imported", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann Lee", "Cy Xu"), shownNames(activity, R.id.addresseslist));
        // Stored addresses are keyed by the phone contact's id, so "1" finds Ann.
        Address ann = AddressCache.getInstance().getAddress("1", app);
        assertTrue(ann.getPhonesJson().contains("555-9876") && ann.getAddressesJson().contains("Springfield"));
        assertTrue(AddressCache.getInstance().getAddress("3", app).getEmailsJson().contains("cy@example.com"));

        // The permission is already granted, so nothing is asked. Tapping OK with no selection
        // stores all three contacts.
        tapOk(openImport(activity, true));

        assertEquals("3 contacts imported", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cy Xu"), shownNames(activity, R.id.addresseslist));
    }

    @Test
    public void importingAStoredContactAgainUpdatesIt() throws Exception {
        // The first import stores all three contacts. Bob then gains a home phone that only the
        // second import can see.
        tapOk(openImport(launch(), true));
        data("2", Phone.CONTENT_ITEM_TYPE, "555-7777", Phone.TYPE_HOME);

        // A fresh activity, so the second import reads the provider again.
        Activity activity = launch();
        tapOk(openImport(activity, true));

        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cy Xu"), shownNames(activity, R.id.addresseslist));
        // Still three stored rows, so importing Bob again replaced his row rather than adding a
        // second one.
        assertEquals(3, new AddressBookStore(app).readAllAddresses().size());
        // The cache is read after StartApp.newProcess, so the new phone must have reached storage.
        StartApp.newProcess();
        assertTrue(AddressCache.getInstance().getAddress("2", app).getPhonesJson().contains("555-7777"));
    }

    @Test
    public void aContactsTwoNotesAreBothShownOnItsDetailScreen() throws Exception {
        // Two note rows for Bob, in this order.
        data("2", Note.CONTENT_ITEM_TYPE, "Prefers e-mail", 0);
        data("2", Note.CONTENT_ITEM_TYPE, "Call after 6pm", 0);
        Activity activity = launch();
        tapOk(openImport(activity, true));

        AbsListView list = activity.findViewById(R.id.addresseslist);
        // Position 1 of the main list is Bob, since the list is ordered Ann, Bob, Cy.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The detail screen is built from the intent the main screen started for the tap.
        Activity detail = Robolectric.buildActivity(AddressScreen.class, shadowOf(activity).getNextStartedActivity())
                .setup().visible().get();
        String shown = StartApp.texts(detail.findViewById(R.id.main_scrollview));
        // Both notes are shown, joined by a line break in row order. The shown text is the failure
        // message.
        assertTrue(shown, shown.contains("Prefers e-mail\nCall after 6pm"));
    }

    @Test
    public void refusedPermissionReadsNothing() throws Exception {
        // A refused permission shows no dialog and the provider is never queried.
        assertNull(openImport(launch(), false));
        assertEquals(0, PhoneContacts.queries);
    }

    @Test
    public void closingTheImportDialogLeavesNoReceiverBehind() throws Exception {
        ImportContactsFragment dialog = openImport(launch(), true);

        dialog.getDialog().findViewById(R.id.list_cancel_button).performClick();
        settle();

        // mActions is LocalBroadcastManager's map from action to registered receivers. After
        // cancel, "Stored_addresses" must have no entry.
        assertNull(ReflectionHelpers.<Map<?, ?>>getField(LocalBroadcastManager.getInstance(app), "mActions")
                .get("Stored_addresses"));
    }

    @Test
    public void postalRowsWithoutTextOrTypeAndAnUnknownGroupSkipNothingElse() throws Exception {
        // Bob gets a postal row whose text is null.
        data("2", StructuredPostal.CONTENT_ITEM_TYPE, null, StructuredPostal.TYPE_HOME);
        // Cy gets a postal row whose type column is set to null below, because data() always
        // writes data2.
        data("3", StructuredPostal.CONTENT_ITEM_TYPE, "3 Elm St", 0);
        PhoneContacts.rows.get(PhoneContacts.rows.size() - 1).putNull("data2");
        // A group row with id 10, titled Friends, served for queries on the "groups" segment.
        ContentValues friends = new ContentValues();
        friends.put("kind", "groups");
        friends.put("_id", "10");
        friends.put("title", "Friends");
        PhoneContacts.rows.add(friends);
        // Ann is a member of group 99, which has no group row; Cy is a member of group 10.
        data("1", GroupMembership.CONTENT_ITEM_TYPE, "99", 0);
        data("3", GroupMembership.CONTENT_ITEM_TYPE, "10", 0);

        // Item 2 is Cy. Opening the dialog must not fail on the incomplete rows.
        Address cy = (Address) contactsList(openImport(launch(), true)).getAdapter().getItem(2);

        assertTrue(cy.getAddressesJson().contains("3 Elm St"));
        // Group id 10 is resolved to its title, and the unknown group 99 does not affect Cy.
        assertEquals(Arrays.asList("Friends"), cy.getGroups());
    }
}
