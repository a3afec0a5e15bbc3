/*
 * End-to-end sync tests: each starts from an app with no in-memory state and a fresh LocalBackend
 * whose root URL is published in a system property. Helpers sign in through the drawer,
 * runStartedServices runs the services the app starts, and switchPhone swaps preferences and
 * database, so one JVM can play two phones sharing a Google account. Tests seed addresses through
 * AddressCache, drive the UI with StartApp's helpers, then check the backend's held records, the
 * local store, the queued ids in AddressCache and the shown lists. backend.failWith injects HTTP
 * failures, and backend.stop simulates an unreachable server.
 */
package batman.android.addressbooks.cloud;

import static batman.android.addressbooks.StartApp.launch;
import static batman.android.addressbooks.StartApp.newProcess;
import static batman.android.addressbooks.StartApp.settle;
import static batman.android.addressbooks.StartApp.shownNames;
import static batman.android.addressbooks.StartApp.tapDrawer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import batman.addressbook.server.LocalBackend;
import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.dashboard.AddressScreen;
import batman.android.addressbooks.dashboard.MainScreen;
import batman.android.addressbooks.dashboard.ModifyAddress;
import batman.android.addressbooks.dashboard.SettingsActivity;
import batman.android.addressbooks.database.AddressBookStore;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.view.GroupHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private static final String ANN = "ann@example.com";
    private static final String BOB = "bob@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built again before every test and stopped after it, so no records carry over between tests.
     */
    private LocalBackend backend;

    @Before
    public void newInstallAndBackend() throws Exception {
        newProcess();
        backend = new LocalBackend(0);
        // Cleared in stopBackend, so the property always names the current test's backend.
        System.setProperty("addressbook.rootUrl", backend.rootUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("addressbook.rootUrl");
    }

    /**
     * Sets this phone's data (preferences and database) aside and gives the app the other phone's
     * (an empty map: a new phone), both signed in to the same Google account.
     */
    private Map<String, Object> switchPhone(Map<String, Object> other) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A copy, because the following clear() would otherwise empty what this phone is meant to
        // keep.
        Map<String, Object> mine = new HashMap<>(prefs.getAll());
        File db = app.getDatabasePath("AddressBook.db");
        // The database bytes share the map with the preferences, keyed by the database file name.
        // The forEach below tells them apart by type.
        mine.put("AddressBook.db", Files.readAllBytes(db.toPath()));
        // Deleting before writing makes the database file absent on a new phone, since an empty
        // map writes nothing back.
        app.deleteDatabase("AddressBook.db");
        SharedPreferences.Editor editor = prefs.edit().clear();
        // Values of any other type are skipped without notice, so only these six kinds survive a
        // switch.
        other.forEach((key, value) -> {
            if (value instanceof byte[]) write(db, (byte[]) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        });
        // commit() writes synchronously, so the relaunched app reads the swapped preferences.
        editor.commit();
        // Dropping in-memory state makes the next launch read the swapped files instead of the
        // previous phone's caches.
        newProcess();
        // Passing this map to a later switchPhone restores this phone exactly.
        return mine;
    }

    private static void write(File file, byte[] bytes) {
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            // Wrapped because the forEach lambda that calls it cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private void store(String id, String name, String group) {
        store(id, name, group, null);
    }

    private void store(String id, String name, String group, byte[] photo) {
        Address address = new Address(id, 999, id);
        address.setFullName(name);
        address.setPhoto(photo);
        address.setGroups(new ArrayList<>(Arrays.asList(group)));
        AddressCache.getInstance().storeAddress(address, app);
        // Storing the address alone is not enough: the id is also recorded under its group, which
        // the group queries check.
        AddressCache.getInstance().addToStorage(group, id, app);
    }

    /**
     * Null when the row at that position is not laid out.
     */
    private static View drawerRow(Activity main, int position) {
        RecyclerView drawer = main.findViewById(R.id.address_screen_left_drawer_list);
        return drawer.getLayoutManager().findViewByPosition(position);
    }

    /** Runs the services the app started, as the system would. */
    private void runStartedServices() throws Exception {
        // Drains the started-service queue, including services started by the services run here.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() == null) {
                continue; // the store's billing service, bound (StartApp's stand-in answers it)
            }
            Class<? extends Service> service =
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and start id 1 give an ordinary first start.
            Robolectric.buildService(service, started).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle(); // an IntentService works on a looper of its own
            }
            // Settling after each service lets its posted results and broadcasts reach the
            // activity before the next service runs.
            settle();
        }
    }

    /**
     * Taps the drawer's sign-in row, allows the contacts permission and answers the sign-in with
     * the account, which the phone also holds; then runs what the app starts.
     */
    private Activity signIn(String email, String name) throws Exception {
        Account account = new Account(email, "com.google");
        // The account is added only once, so signing in twice with the same email does not
        // duplicate it on the device.
        if (!Arrays.asList(AccountManager.get(app).getAccounts()).contains(account)) {
            shadowOf(AccountManager.get(app)).addAccount(account);
        }
        Activity main = launch();
        // Drawer row 0 is the one tapped to sign in.
        tapDrawer(main, 0);
        return answerSignIn(main, email, name);
    }

    private Activity answerSignIn(Activity main, String email, String name) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Calls the activity's permission callback directly with request code 101, as granted,
        // since Robolectric shows no permission dialog.
        main.onRequestPermissionsResult(101, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answers the sign-in activity with RESULT_OK and the email and display-name extras the
        // app reads.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, email).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name));
        settle();
        // Sign-in starts services for the upload, which only run here.
        runStartedServices();
        return main;
    }

    @Test
    public void signInShowsTheAccountAndUploadsTheStoredAddresses() throws Exception {
        store("1", "Bob Zane", "Family");
        store("2", "Amy Young", "Work");

        Activity main = signIn(ANN, "Ann Lee");

        assertEquals("Ann Lee", ((TextView) drawerRow(main, 0).findViewById(R.id.header_text)).getText().toString());
        assertEquals("(" + ANN + ")", ((TextView) drawerRow(main, 0).findViewById(R.id.user_emailid)).getText().toString());
        // Non-null here shows the sign-in went on to store a registration token.
        assertNotNull(UserPrefs.getInstance().getRegistrationToken(app));
        Map<String, Map<String, Object>> held = backend.addresses(ANN);
        assertEquals("Bob Zane", held.get("1").get("name"));
        assertEquals(Arrays.asList("Family"), held.get("1").get("group"));
        assertEquals(Arrays.asList("Work"), held.get("2").get("group"));
        // The websafeKey the server gave each record must be saved locally as that address's
        // webId.
        assertEquals(held.get("1").get("websafeKey"), new AddressBookStore(app).readAddress("1").getWebId());
        assertEquals(held.get("2").get("websafeKey"), new AddressBookStore(app).readAddress("2").getWebId());
    }

    @Test
    public void aSecondPhoneDownloadsTheAddressesAndTheirPhotos() throws Exception {
        store("1", "Bob Zane", "Family", new byte[] {1, 2, 3});
        signIn(ANN, "Ann Lee");

        // An empty map makes a new phone: no preferences, no database, same Google account.
        switchPhone(new HashMap<>());
        Activity main = signIn(ANN, "Ann Lee");

        // "Ann Lee" appears besides the stored address. The other tests show that signing in also
        // keeps an entry named after the account.
        assertEquals(Arrays.asList("Ann Lee", "Bob Zane"), shownNames(main, R.id.addresseslist));
        assertArrayEquals(new byte[] {1, 2, 3}, new AddressBookStore(app).readAddress("1").getPhoto());
        // The downloaded address must also be filed under its group, not just stored.
        assertEquals(Set.of("1"), AddressCache.getInstance().getPermanentlyStoredIds("Family", app));
    }

    @Test
    public void addedEditedAndDeletedAddressesReachTheOtherPhoneOnItsNextSync() throws Exception {
        store("1", "Bob Zane", "Family");
        store("2", "Amy Young", "Work");
        signIn(ANN, "Ann Lee");
        // The first phone's data is kept so this test can switch back to it later.
        Map<String, Object> firstPhone = switchPhone(new HashMap<>());
        Activity main = signIn(ANN, "Ann Lee");

        StartApp.addThroughEditor(main, "Cy Xu", "555-0003");
        edit(main, "Bob Zane", "Bob Zane Jr");
        delete(main, "Amy Young");
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();

        switchPhone(firstPhone);
        main = launch();
        // Before syncing, the first phone still shows its own data: Amy Young is present and Cy Xu
        // is absent.
        assertEquals(Arrays.asList("Amy Young", "Ann Lee", "Bob Zane"), shownNames(main, R.id.addresseslist));
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        // After one sync the add, the rename and the deletion made on the other phone have all
        // arrived.
        assertEquals(Arrays.asList("Ann Lee", "Bob Zane Jr", "Cy Xu"), shownNames(main, R.id.addresseslist));
    }

    @Test
    public void aPushMarksTheAddressesUpdatedAndTheNextStartDownloadsThem() throws Exception {
        signIn(ANN, "Ann Lee");
        Map<String, Object> firstPhone = switchPhone(new HashMap<>());
        Activity main = signIn(ANN, "Ann Lee");
        StartApp.addThroughEditor(main, "Cy Xu", "555-0003");
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        switchPhone(firstPhone);
        // Confirms the first phone does not yet have Cy Xu before the push arrives.
        assertEquals(Arrays.asList("Ann Lee"), shownNames(launch(), R.id.addresseslist));

        // A push as a messaging service would deliver it, with the ADDRESS_UPDATE flag set to
        // "true".
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "1234567890").putExtra("ADDRESS_UPDATE", "true");
        // Resolved through the manifest, so whichever service handles this action in the app is
        // the one started.
        ServiceInfo gcm = app.getPackageManager().resolveService(push, 0).serviceInfo;
        Robolectric.buildService(Class.forName(gcm.name).asSubclass(Service.class), push).create().startCommand(0, 1);
        // A new process between the push and the launch shows the push left its mark in files, not
        // just in memory.
        newProcess();

        assertEquals(Arrays.asList("Ann Lee", "Cy Xu"), shownNames(launch(), R.id.addresseslist));
    }

    @Test
    public void theSyncItemUploadsAndSignOutAsksForTheAccountAgain() throws Exception {
        Activity main = signIn(ANN, "Ann Lee");
        StartApp.addThroughEditor(main, "Cy Xu", "555-0003");
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        assertTrue(names(backend.addresses(ANN)).contains("Cy Xu"));

        shadowOf(AccountManager.get(app)).addAccount(new Account(BOB, "com.google"));
        ((MainScreen) main).signOut();
        settle();
        // Signing out leads to a new sign-in request, answered here with the second account.
        answerSignIn(main, BOB, "Bob Stone");

        assertEquals("Bob Stone", ((TextView) drawerRow(main, 0).findViewById(R.id.header_text)).getText().toString());
        assertEquals("(" + BOB + ")", ((TextView) drawerRow(main, 0).findViewById(R.id.user_emailid)).getText().toString());
        assertEquals(Arrays.asList("Bob Stone"), names(backend.addresses(BOB)));
        // Bob's sign-in leaves Ann's records on the server unchanged.
        assertEquals(Arrays.asList("Ann Lee", "Cy Xu"), names(backend.addresses(ANN)));
    }

    @Test
    public void aFailingOrDownServerKeepsTheQueueForTheNextSync() throws Exception {
        Activity main = signIn(ANN, "Ann Lee");
        StartApp.addThroughEditor(main, "Cy Xu", "555-0003");

        // Every backend call now answers 503.
        backend.failWith = 503;
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        assertEquals(app.getString(R.string.network_error_during_sync), ShadowToast.getTextOfLatestToast());
        // The failed upload leaves Cy Xu's id in the created-ids queue.
        assertEquals(1, AddressCache.getInstance().getBufferedIds("locally_created_address_ids", app).size());

        backend.failWith = 0;
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        assertEquals(0, AddressCache.getInstance().getBufferedIds("locally_created_address_ids", app).size());
        assertTrue(names(backend.addresses(ANN)).contains("Cy Xu"));

        StartApp.addThroughEditor(main, "Dee Vo", "555-0004");
        // Stopping the backend makes the next sync fail on the connection rather than on a status
        // code, and the queue must survive that too.
        backend.stop();
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        assertEquals(app.getString(R.string.network_error_during_sync), ShadowToast.getTextOfLatestToast());
        // Only Dee Vo's id is queued; Cy Xu's had already been uploaded and left the queue.
        assertEquals(1, AddressCache.getInstance().getBufferedIds("locally_created_address_ids", app).size());
    }

    private static List<Object> names(Map<String, Map<String, Object>> addresses) {
        List<Object> names = new ArrayList<>();
        addresses.values().forEach(address -> names.add(address.get("name")));
        // sort(null) uses natural ordering, so the list is independent of map order; the names
        // must be mutually comparable, such as Strings.
        names.sort(null);
        return names;
    }

    /** Opens the address from the list, taps edit and saves it under the new name. */
    private static void edit(Activity main, String name, String newName) {
        AbsListView list = main.findViewById(R.id.addresseslist);
        // The row index doubles as the child index, which only holds while the list is not
        // scrolled. A missing name gives -1 and a null child.
        int row = shownNames(main, R.id.addresseslist).indexOf(name);
        list.performItemClick(list.getChildAt(row), row, row);
        // The detail and editor activities are built from the intents the app started, like the
        // editor in StartApp.addThroughEditor.
        Activity detail = Robolectric.buildActivity(AddressScreen.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().visible().get();
        shadowOf(detail).clickMenuItem(R.id.action_edit_address);
        Activity editor = Robolectric.buildActivity(ModifyAddress.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().visible().get();
        ((EditText) editor.findViewById(R.id.modify_name)).setText(newName);
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        // Unlike StartApp.addThroughEditor, the editor's result is not fed back to main here.
        settle();
    }

    /** Selects the address in the list with a long press, deletes it and confirms. */
    private static void delete(Activity main, String name) {
        AbsListView list = main.findViewById(R.id.addresseslist);
        int row = shownNames(main, R.id.addresseslist).indexOf(name);
        // Calls the long-click listener directly, which selects the row so the delete action
        // applies to it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        shadowOf(main).clickMenuItem(R.id.action_delete_all_address);
        // The deletion only happens after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void aDeletionTheServerAnswersWithNoContentStaysQueued() throws Exception {
        Activity main = signIn(ANN, "Ann Lee");
        StartApp.addThroughEditor(main, "Cy Xu", "555-0003");
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();

        // The server answers 204 with no content, and the deletion must not count as done.
        backend.failWith = 204;
        delete(main, "Cy Xu");

        assertEquals(1, AddressCache.getInstance().getBufferedIds("locally_deleted_address_ids", app).size());
    }

    @Test
    public void aFailingPhotoDownloadEndsTheSyncWithTheNetworkError() throws Exception {
        Activity main = signIn(ANN, "Ann Lee");

        shadowOf(main).clickMenuItem(R.id.action_sync);
        // failWith is set between the click and settle. Because AsyncTasks run inline, the address
        // request has already succeeded, and only the work that runs during settle sees the 500.
        backend.failWith = 500; // the addresses came back; the photos' call that follows fails
        settle();

        assertEquals(app.getString(R.string.network_error_during_sync), ShadowToast.getTextOfLatestToast());
        // The sync's loading layout must be hidden even though it ended in an error.
        assertEquals(View.GONE, main.findViewById(R.id.sync_loading_layout).getVisibility());
    }

    @Test
    public void aQueuedPhotoOfADeletedAddressDoesNotStopTheOtherPhotos() throws Exception {
        store("1", "Bob Zane", "Family", new byte[] {1, 2, 3});
        store("2", "Amy Young", "Work", new byte[] {4, 5, 6});
        // With the server failing during sign-in, both photos stay queued for upload.
        backend.failWith = 503;
        Activity main = signIn(ANN, "Ann Lee");
        // Bob is deleted while his photo is still queued.
        delete(main, "Bob Zane");

        backend.failWith = 0;
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();

        // The later sync still uploads address 2's photo, and its id leaves the photo queue.
        assertFalse(AddressCache.getInstance().getBufferedIds("locally_created_images_address_ids", app).contains("2"));
    }

    @Test
    public void anotherAccountSignedInTakesItsOwnTheme() throws Exception {
        Activity main = signIn(ANN, "Ann Lee");
        // The settings row's drawer position is the number of groups plus 4.
        int settingsRow = GroupHelper.getGroupNames(app).size() + 4;
        ((RecyclerView) main.findViewById(R.id.address_screen_left_drawer_list)).scrollToPosition(settingsRow);
        settle();
        tapDrawer(main, settingsRow);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().visible().get();
        ListView list = settings.findViewById(R.id.settings_list);
        // getView builds a fresh view for settings item 5 to pass as the clicked view.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        settle();
        DialogFragment themes = (DialogFragment) ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentByTag("Theme");
        ((ViewGroup) themes.getView().findViewById(R.id.theme_colors)).getChildAt(6).performClick();
        settle();
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
        // Takes the activity the shadow's controller currently holds, which may be a new instance
        // if handling the result recreated it.
        main = ReflectionHelpers.<ActivityController<Activity>>getField(shadowOf(main), "controller").get();

        shadowOf(AccountManager.get(app)).addAccount(new Account(BOB, "com.google"));
        ((MainScreen) main).signOut();
        settle();
        answerSignIn(main, BOB, "Bob Stone");
        main.findViewById(R.id.add_address).performClick();
        Activity editor = Robolectric.buildActivity(ModifyAddress.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().visible().get();

        // Bob's editor toolbar shows R.color.ColorPrimary, the first THEME_COLORS entry, not Ann's
        // red.
        assertEquals(ContextCompat.getColor(app, R.color.ColorPrimary),
                ((ColorDrawable) editor.findViewById(R.id.tool_bar).getBackground()).getColor());
    }
}
