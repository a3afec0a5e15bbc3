package batman.android.addressbooks.dashboard;

import static batman.android.addressbooks.StartApp.launch;
import static batman.android.addressbooks.StartApp.settle;
import static batman.android.addressbooks.StartApp.shownNames;
import static batman.android.addressbooks.StartApp.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.view.GroupHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private Activity main;
    private Intent request;

    @Before
    public void newInstall() throws Exception {
        StartApp.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads.mkdirs();
    }

    private void store(String id, String name) {
        Address address = new Address(id, 999, id);
        address.setFullName(name);
        address.addPhone("555-000" + id, "Mobile", 0);
        AddressCache.getInstance().storeAddress(address, app);
    }

    /** Taps the drawer's settings row, which follows its 4 slots and the groups. */
    private Activity openSettings() throws Exception {
        RecyclerView drawer = main.findViewById(R.id.address_screen_left_drawer_list);
        int settingsRow = GroupHelper.getGroupNames(app).size() + 4;
        drawer.scrollToPosition(settingsRow);
        settle();
        tapDrawer(main, settingsRow);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, request).setup().visible().get();
    }

    private static void tapRow(View screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private static void tapSetting(Activity settings, int position) {
        tapRow(settings.getWindow().getDecorView(), R.id.settings_list, position);
    }

    /** Taps the named file in the file dialog's list. */
    private static void tapFile(android.app.DialogFragment dialog, int listId, String name) {
        ListView list = dialog.getView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                tapRow(dialog.getView(), listId, i);
            }
        }
    }

    private void backToMain(Activity settings) {
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
    }

    /** Picks a file through the Excel import row: the steps dialog, then the file list. */
    private void importExcel(String name) throws Exception {
        Activity settings = openSettings();
        tapSetting(settings, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        settings.getFragmentManager().executePendingTransactions();
        tapFile((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag(""), R.id.list_excel, name);
        backToMain(settings);
    }

    private void importVcf(String name) throws Exception {
        Activity settings = openSettings();
        tapSetting(settings, 1);
        settings.getFragmentManager().executePendingTransactions();
        tapFile((android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(settings.getString(R.string.vcf_files)), R.id.list_vcf, name);
        backToMain(settings);
    }

    private List<Address> shown(int listId) {
        Adapter adapter = ((AbsListView) main.findViewById(listId)).getAdapter();
        List<Address> addresses = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            addresses.add((Address) adapter.getItem(i));
        }
        return addresses;
    }

    private static String fields(Address address) {
        return address.getAddressesJson() + address.getPhonesJson() + address.getEmailsJson() + address.getJsonData()
                + address.getGroups();
    }

    private void writeSheet(String name, String[][] rows) throws Exception {
        WritableWorkbook book = Workbook.createWorkbook(new File(downloads, name));
        WritableSheet sheet = book.createSheet("Sheet", 0);
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                if (!rows[row][col].isEmpty()) {
                    sheet.addCell(new Label(col, row, rows[row][col]));
                }
            }
        }
        book.write();
        book.close();
    }

    @Test
    public void vCardFileIsImportedAfterTheStoragePermissionIsAllowed() throws Exception {
        Files.write(new File(downloads, "friends.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\n"
                + "TEL;TYPE=CELL:555-1234\r\nEMAIL;TYPE=HOME:ann@mail.example\r\n"
                + "ADR;TYPE=HOME:;;12 Oak Street;Springfield;;12345;\r\nBDAY:1990-03-05\r\n"
                + "NOTE:Met at the fair\r\nURL:http://ann.example\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Stone\r\nTEL;TYPE=WORK:555-9876\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        main = launch();
        Activity settings = openSettings();

        tapSetting(settings, 1);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settings.getFragmentManager().executePendingTransactions();
        tapFile((android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(settings.getString(R.string.vcf_files)), R.id.list_vcf, "friends.vcf");
        backToMain(settings);

        assertEquals(Arrays.asList("Ann Lee", "Bob Stone"), shownNames(main, R.id.addresseslist));
        String ann = fields(shown(R.id.addresseslist).get(0));
        for (String field : new String[] {"\"555-1234\",\"type\":\"Mobile\"", "ann@mail.example", "12 Oak Street",
                "1990\\\\\\/3\\\\\\/5", "Met at the fair", "ann.example"}) {
            assertTrue(field + " in " + ann, ann.contains(field));
        }
        assertTrue(fields(shown(R.id.addresseslist).get(1)).contains("555-9876"));
    }

    @Test
    public void excelFilesAreImportedInTheBackupAndInThePrintLayout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String title = app.getString(R.string.app_name);
        writeSheet("backup.xls", new String[][] {{title}, {},
                {"b1", "Ann Lee", "12 Oak Street", "Home", "48.2,16.3", "555-1234", "Mobile", "ann@mail.example", "Home", "Club", "Met at the fair"},
                {"", "", "1 Pier Road", "Work", ""}});
        writeSheet("print.xls", new String[][] {{}, {"", "", title}, {},
                {"", "Name", "Address", "Type", "Phone", "Type", "E-mail", "Type", "Group", "Notes", "Messenger", "Website", "Dates", "Type"},
                {"1", "Cy Xu", "3 Elm Road", "Home", "555-0003", "Mobile", "cy@mail.example", "Work", "Chess",
                        "Plays on Sundays", "cyxu", "http://cy.example", "2001/5/4", "Birthday"}});
        main = launch();

        importExcel("backup.xls");
        importExcel("print.xls");

        assertEquals(Arrays.asList("Ann Lee", "Cy Xu"), shownNames(main, R.id.addresseslist));
        String ann = fields(shown(R.id.addresseslist).get(0));
        String cy = fields(shown(R.id.addresseslist).get(1));
        for (String field : new String[] {"12 Oak Street", "48.2", "1 Pier Road", "555-1234", "ann@mail.example", "Met at the fair", "[Club]"}) {
            assertTrue(field + " in " + ann, ann.contains(field));
        }
        for (String field : new String[] {"3 Elm Road", "555-0003", "cy@mail.example", "Plays on Sundays", "cyxu", "cy.example",
                "2001\\\\\\/5\\\\\\/4", "[Chess]"}) {
            assertTrue(field + " in " + cy, cy.contains(field));
        }
        assertTrue(GroupHelper.getGroupNames(app).containsAll(Arrays.asList("Club", "Chess")));
    }

    @Test
    public void exportWritesTheStoredAddressesToAnExcelFileAndSharesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        store("1", "Bob Zane");
        store("2", "Amy Young");
        main = launch();
        Activity settings = openSettings();

        tapSetting(settings, 2);

        File file = new File(downloads, "address_book.xls");
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals("Amy Young", sheet.getCell(1, 4).getContents());
        assertEquals("555-0002", sheet.getCell(4, 4).getContents());
        assertEquals("Bob Zane", sheet.getCell(1, 6).getContents());
        assertEquals("555-0001", sheet.getCell(4, 6).getContents());
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(file)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sortChoiceReordersTheListAndStaysAfterARestart() throws Exception {
        store("1", "Amy Zane");
        store("3", "Bob Young");
        store("2", "Cy Xu");
        main = launch();
        int[] choices = {R.id.alpha_lastname, R.id.datewise, R.id.alpha};
        List<List<String>> orders = Arrays.asList(Arrays.asList("Cy Xu", "Bob Young", "Amy Zane"),
                Arrays.asList("Bob Young", "Cy Xu", "Amy Zane"), Arrays.asList("Amy Zane", "Bob Young", "Cy Xu"));

        for (int i = 0; i < choices.length; i++) {
            Activity settings = openSettings();
            tapSetting(settings, 3);
            DialogFragment sort = (DialogFragment) ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentByTag("Sorting");
            sort.getView().findViewById(choices[i]).performClick();
            settle();
            backToMain(settings);
            assertEquals(orders.get(i), shownNames(main, R.id.addresseslist));
            main = launch();
            assertEquals(orders.get(i), shownNames(main, R.id.addresseslist));
        }
    }

    @Test
    public void displayChoiceSwitchesTheMainScreenBetweenGridAndList() throws Exception {
        store("1", "Amy Zane");
        main = launch();

        for (int choice : new int[] {R.id.compactView, R.id.detailedView}) {
            Activity settings = openSettings();
            tapSetting(settings, 4);
            DialogFragment display = (DialogFragment) ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentByTag("Display");
            display.getView().findViewById(choice).performClick();
            settle();
            backToMain(settings);
            int shownList = choice == R.id.compactView ? R.id.addressesgrid : R.id.addresseslist;
            assertTrue(main.findViewById(shownList).isShown());
            assertEquals(Arrays.asList("Amy Zane"), shownNames(main, shownList));
        }
    }

    @Test
    public void chosenThemeColourIsTakenByTheScreens() throws Exception {
        main = launch();
        Activity settings = openSettings();
        int red = ContextCompat.getColor(app, R.color.red);

        tapSetting(settings, 5);
        DialogFragment themes = (DialogFragment) ((AppCompatActivity) settings).getSupportFragmentManager().findFragmentByTag("Theme");
        ((ViewGroup) themes.getView().findViewById(R.id.theme_colors)).getChildAt(6).performClick();
        settle();
        backToMain(settings);

        main = launch();
        assertEquals(red, ((ColorDrawable) main.findViewById(R.id.tool_bar).getBackground()).getColor());
        assertEquals(red, ((ColorDrawable) openSettings().findViewById(R.id.tool_bar).getBackground()).getColor());
    }

    @Test
    public void privacyPolicyRowOpensItsLink() throws Exception {
        main = launch();
        Activity settings = openSettings();

        tapSetting(settings, 6);

        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.app-developer.example/privacy-policy", view.getDataString());
    }

    @Test
    public void emptyVCardAndBrokenWorkbookImportNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(new File(downloads, "empty.vcf").toPath(), new byte[0]);
        Files.write(new File(downloads, "broken.xls").toPath(), "not a workbook".getBytes("UTF-8"));
        main = launch();

        importVcf("empty.vcf");
        assertEquals("0 " + app.getString(R.string.contacts), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        importExcel("broken.xls");
        assertEquals("0 " + app.getString(R.string.contacts), ShadowToast.getTextOfLatestToast());

        assertEquals(0, AddressCache.getInstance().getStoredAddressCount(app));
    }

    @Test
    public void aFileDialogRecreatedByARotationImportsTheTappedFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(new File(downloads, "friends.vcf").toPath(),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        writeSheet("backup.xls", new String[][] {{app.getString(R.string.app_name)}, {}, {"b1", "Cy Xu"}});
        main = launch();

        for (int row : new int[] {1, 0}) {
            Activity settings = openSettings();
            tapSetting(settings, row);
            if (row == 0) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
            }
            ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(settings), "controller");
            settings = (Activity) controller.recreate().get();
            settings.getFragmentManager().executePendingTransactions();
            tapFile((android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag(
                    row == 0 ? "" : settings.getString(R.string.vcf_files)),
                    row == 0 ? R.id.list_excel : R.id.list_vcf, row == 0 ? "backup.xls" : "friends.vcf");
            backToMain(settings);
        }

        assertEquals(Arrays.asList("Ann Lee", "Cy Xu"), shownNames(main, R.id.addresseslist));
    }

    @Test
    public void vCardsWithATextOrPartialBirthdayOrALinkedNumberAreImported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Files.write(new File(downloads, "friends.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Ann Lee\r\n"
                + "TEL;VALUE=uri;TYPE=cell:tel:+1-555-1234\r\nBDAY:--0305\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Bob Stone\r\nBDAY;VALUE=text:circa 1980\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        main = launch();

        importVcf("friends.vcf");

        assertEquals(Arrays.asList("Ann Lee", "Bob Stone"), shownNames(main, R.id.addresseslist));
        String ann = fields(shown(R.id.addresseslist).get(0));
        assertTrue(ann, ann.contains("\"+1-555-1234\",\"type\":\"Mobile\""));
    }
}
