/*
 * Robolectric tests of the address detail screen and the full map screen. The open helper stores
 * an address, launches the main screen, taps the first row and builds AddressScreen from the
 * intent that tap started. It records the main activity and that intent in fields, so a test can
 * hand the detail screen's result back to the main list. Tests then tap rows and menu items and
 * inspect the intents the screen starts, or compare section texts. StartApp.texts gives each text
 * followed by "|", so "Phone|Mobile|555-0101|" is a heading, a label and a value.
 */
package batman.android.addressbooks.dashboard;

import static batman.android.addressbooks.StartApp.launch;
import static batman.android.addressbooks.StartApp.settle;
import static batman.android.addressbooks.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.googlemaps.MapFullView;
import batman.android.addressbooks.googlemaps.MapState;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.ImageUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddressScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The main activity started by open, which later receives the detail screen's result.
     */
    private Activity main;
    /**
     * The intent that opened the detail screen. The result goes back to main against this request.
     */
    private Intent opened;

    @Before
    public void newInstall() throws Exception {
        StartApp.newProcess();
    }

    /**
     * Ann has coordinates 48.2, 16.3, which the map tests check, plus one mobile phone and one
     * work e-mail.
     */
    private static Address annLee() {
        Address address = new Address("42", 999, "42");
        address.setFullName("Ann Lee");
        address.addAddress("1 Main St, Springfield", "Home", 48.2, 16.3, 0);
        address.addPhone("555-0101", "Mobile", 0);
        address.addEmail("ann@example.com", "Work", 0);
        return address;
    }

    /** Stores the address, starts the app and taps the address's row of the main list. */
    private ActivityController<AddressScreen> open(Address address) throws Exception {
        // Stored before launch so the main list shows it. Tests that store another address first
        // use a name sorting after Ann, so Ann stays at position 0.
        AddressCache.getInstance().storeAddress(address, context);
        main = launch();
        AbsListView list = main.findViewById(R.id.addresseslist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        opened = shadowOf(main).getNextStartedActivity();
        ActivityController<AddressScreen> screen =
                Robolectric.buildActivity(AddressScreen.class, opened).setup().visible();
        settle();
        return screen;
    }

    /** A content provider of the device; each test overrides what it answers. */
    private static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns no cursor. Tests override query to serve rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void showsEveryPartOfTheAddressInSections() throws Exception {
        // Every kind of field is filled, so each section container has content.
        Address address = annLee();
        address.addDate("1990-04-01", "Birthday");
        address.addWebsite("ann.example.com");
        address.addMessenger("ann_skype");
        address.setNotes("Likes tea");
        address.setGroups(new ArrayList<>(Arrays.asList("Family")));
        address.setPhoto(ImageUtils.toPngBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        AddressScreen screen = open(address).get();

        assertEquals("Ann Lee", screen.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.profilePic)).getDrawable());
        // Website and Messenger entries have no label, which is why their texts hold an empty
        // field between the separators.
        assertEquals("Address|Home|1 Main St, Springfield|", texts(screen.findViewById(R.id.address_container)));
        assertEquals("Phone|Mobile|555-0101|", texts(screen.findViewById(R.id.phone_container)));
        assertEquals("E-mail|Work|ann@example.com|", texts(screen.findViewById(R.id.email_container)));
        assertEquals("Dates|Birthday|1990-04-01|", texts(screen.findViewById(R.id.dates_container)));
        assertEquals("Website||ann.example.com|", texts(screen.findViewById(R.id.website_container)));
        assertEquals("Messenger||ann_skype|", texts(screen.findViewById(R.id.messenger_container)));
        assertEquals("Notes|Likes tea|", texts(screen.findViewById(R.id.notes_container)));
        assertEquals("Group|Family|", texts(screen.findViewById(R.id.groups_container)));
    }

    @Test
    public void rowsCallTextMailWhatsAppAndNavigate() throws Exception {
        // The phone's contacts hold a WhatsApp entry (data row 77) for Ann's number.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Provider() {
            // Answers with one row (data id 77, a WhatsApp id) only when the selection arguments
            // hold "42", Ann's contact id. The row's two values fill the first two columns of the
            // requested projection.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (Arrays.asList(args).contains("42")) cursor.addRow(new Object[] {77, "5550101@s.whatsapp.net"});
                return cursor;
            }
        });
        AddressScreen screen = open(annLee()).get();
        ViewGroup phones = screen.findViewById(R.id.phone_container);
        // Child 0 of the phone container is the heading, child 1 Ann's phone row, and child 2 the
        // WhatsApp row, which is present only because the query above found a row.
        ViewGroup phoneRow = (ViewGroup) phones.getChildAt(1), whatsAppRow = (ViewGroup) phones.getChildAt(2);

        ((ViewGroup) phoneRow.getChildAt(0)).getChildAt(1).performClick();
        // Child 1 of the row's first group is the number, and tapping it dials. The row's own
        // child 1 is the text-message button.
        assertEquals("tel:555-0101", shadowOf(screen).getNextStartedActivity().getDataString());
        phoneRow.getChildAt(1).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:555-0101", sms.getDataString());

        // The WhatsApp row shows the phone number, not the WhatsApp id.
        assertEquals("WhatsApp|555-0101|", texts(whatsAppRow));
        ((ViewGroup) whatsAppRow.getChildAt(0)).getChildAt(0).performClick();
        // Tapping opens data row 77 of the contacts provider in the WhatsApp package.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals("content://com.android.contacts/data/77", call.getDataString());
        assertEquals("com.whatsapp", call.getPackage());
        whatsAppRow.getChildAt(1).performClick();
        // The message button targets the number without its dash.
        assertEquals("smsto:5550101", shadowOf(screen).getNextStartedActivity().getDataString());

        // Child 1 of the e-mail container is Ann's row.
        ViewGroup emailRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.email_container)).getChildAt(1);
        ((ViewGroup) emailRow.getChildAt(0)).getChildAt(1).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        // The address goes in EXTRA_EMAIL, and the mailto uri stays empty.
        assertEquals("mailto:?", mail.getDataString());
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Navigation is asked for by the encoded address text, not by the coordinates.
        ViewGroup addressRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.address_container)).getChildAt(1);
        ((ViewGroup) addressRow.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("google.navigation:q=" + Uri.encode("1 Main St, Springfield"),
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressCopiesToTheClipboard() throws Exception {
        ActivityController<AddressScreen> screen = open(annLee());
        ViewGroup phoneRow = (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.phone_container)).getChildAt(1);
        View number = ((ViewGroup) phoneRow.getChildAt(0)).getChildAt(1);

        // The long press copies; the tap after it must start no activity.
        number.performLongClick();
        number.performClick();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // The clipboard is read after the screen pauses.
        screen.pause();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text starts with a line break before the number.
        assertEquals("\n555-0101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sharesTheAddressAsText() throws Exception {
        AddressScreen screen = open(annLee()).get();

        shadowOf(screen).clickMenuItem(R.id.action_share_address);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // One block per section separated by blank lines, each line "label : value" and headed by
        // the section name.
        assertEquals("Name : Ann Lee\n\nAddress\nHome : 1 Main St, Springfield\n\nPhone\nMobile : 555-0101"
                + "\n\nE-mail\nWork : ann@example.com", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAfterConfirmRemovesItFromListAndDatabase() throws Exception {
        // Zed sorts after Ann, so Ann is still row 0 when open taps it.
        Address other = new Address("7", 999, "7");
        other.setFullName("Zed Roe");
        AddressCache.getInstance().storeAddress(other, context);
        AddressScreen screen = open(annLee()).get();

        shadowOf(screen).clickMenuItem(R.id.action_delete_address);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(screen.isFinishing());
        // The screen's result goes back to the main activity as the answer to the opening request,
        // which refreshes its list to just Zed.
        shadowOf(main).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
        AbsListView list = main.findViewById(R.id.addresseslist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Zed Roe", ((Address) list.getAdapter().getItem(0)).getDisplayName());
        // Ann is also gone from the cache and the database.
        assertNull(AddressCache.getInstance().getAddress("42", context));
    }

    @Test
    public void mapShowsThePlaceAndFullMapSwitchesTypeAndSharesScreenshot() throws Exception {
        AddressScreen screen = open(annLee()).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_layout).getVisibility());
        // MapState is a single shared instance, and its first marker sits at Ann's coordinates.
        LatLng place = MapState.getInstance().markers.get(0).getPosition();
        assertEquals(48.2, place.latitude, 1e-9);
        assertEquals(16.3, place.longitude, 1e-9);

        // This image opens the full-size map.
        screen.findViewById(R.id.imageView123).performClick();
        Intent full = shadowOf(screen).getNextStartedActivity();
        MapFullView map = Robolectric.buildActivity(MapFullView.class, full).setup().visible().get();
        settle();
        // The full map still holds one marker, at the same place.
        assertEquals(1, MapState.getInstance().markers.size());
        assertEquals(48.2, MapState.getInstance().markers.get(0).getPosition().latitude, 1e-9);

        // Each tap switches the map type: the first to 11, the second back to 10.
        map.findViewById(R.id.map_type).performClick();
        settle();
        assertEquals(11, (int) ReflectionHelpers.getField(map, "mapType"));
        map.findViewById(R.id.map_type).performClick();
        settle();
        assertEquals(10, (int) ReflectionHelpers.getField(map, "mapType"));

        // Sharing a screenshot asks for storage permission. The test grants it and delivers the
        // result by hand, since no system dialog appears.
        map.findViewById(R.id.share_screenshot).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.onRequestPermissionsResult(shadowOf(map).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();

        // A chooser wraps the share intent, which carries a JPEG whose stream is MediaStore image
        // row 1.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // StartApp.media records the inserted images. The file is written to the app's files
        // directory and decodes as a bitmap.
        File shot = new File(StartApp.media.images.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(context.getFilesDir(), shot.getParentFile());
        assertNotNull(BitmapFactory.decodeFile(shot.getPath()));
    }

    @Test
    public void editOpensTheEditorAndShowsTheEditedAddress() throws Exception {
        AddressScreen screen = open(annLee()).get();

        shadowOf(screen).clickMenuItem(R.id.action_edit_address);
        // The editor is started for a result, and its intent is reused to build it.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ModifyAddress.class, request).setup().visible().get();
        EditText name = editor.findViewById(R.id.modify_name);
        assertEquals("Ann Lee", name.getText().toString());
        name.setText("Ann Lee-Smith");
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        // The editor's result goes back to the detail screen, which shows the new name while the
        // other sections stay the same.
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals("Ann Lee-Smith", screen.getSupportActionBar().getTitle());
        assertEquals("Phone|Mobile|555-0101|", texts(screen.findViewById(R.id.phone_container)));
    }

    @Test
    public void addressWithoutCoordinatesOrPhoneShowsWithoutThoseRows() throws Exception {
        // Coordinates 0, 0, with no phone and no e-mail.
        Address address = new Address("5", 999, "5");
        address.setFullName("Bo Ray");
        address.addAddress("Nowhere Lane", "Home", 0, 0, 0);

        AddressScreen screen = open(address).get();

        assertEquals("Address|Home|Nowhere Lane|", texts(screen.findViewById(R.id.address_container)));
        // An address at 0, 0 gets no map, and the phone and e-mail sections are hidden rather than
        // left empty.
        assertEquals(View.GONE, screen.findViewById(R.id.map_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.phone_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.email_container).getVisibility());
    }

    @Test
    public void turningThePhoneKeepsTheAddressShown() throws Exception {
        ActivityController<AddressScreen> screen = open(annLee());

        // recreate destroys and rebuilds the activity, as rotating the phone does. The address
        // must survive it.
        screen.recreate();
        settle();

        assertFalse(screen.get().isFinishing());
        assertEquals("Ann Lee", screen.get().getSupportActionBar().getTitle());
    }

    @Test
    public void afterAnEditTheMapHoldsOneMarkerPerAddress() throws Exception {
        AddressScreen screen = open(annLee()).get();

        shadowOf(screen).clickMenuItem(R.id.action_edit_address);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ModifyAddress.class, request).setup().visible().get();
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();

        // Reads the private markers list of MapState's map. After the edit and return, the map
        // still holds one marker for Ann's one address.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(MapState.getInstance().map, "markers").size());
    }
}
