/*
 * Imports contacts from the first sheet of an Excel workbook read with jxl, in one of two layouts:
 * a backup layout, recognized by the app name in cell A1, and a printable layout otherwise.
 * readContacts resets the shared static map. The chosen reader then walks the sheet row by row and
 * column by column and stores each Contact under its id, and collectContacts returns the map's
 * values as a list. A contact may span several rows when it has more than one address, phone,
 * e-mail and so on, and hasContinuation decides when a further row still belongs to it. Groups not
 * yet known are added to the suggestion store.
 */
package batman.android.addressbook.support;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import android.content.Context;

import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.ui.LabelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ContactImporter {
    private static String TAG = "f";
    /**
     * Shared by both readers and by collectContacts. readContacts replaces it at the start of
     * every import, so one import's results hold only until the next call begins.
     */
    private static HashMap<String, Contact> contacts;

    /**
     * Reads three adjacent columns: address, its type and a "lat,lng" text. An empty coordinate cell
     * leaves both values at 0.0. A value without a comma throws, and the caller stops reading the
     * sheet.
     */
    private static Contact readAddressWithCoordinates(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String address = sheet.getCell(currentColumn, currentRow).getContents();
        String type = sheet.getCell(currentColumn + 1, currentRow).getContents();

        double lat = 0.0;
        double lng = 0.0;

        String coordinates = sheet.getCell(currentColumn + 2, currentRow).getContents();

        if (coordinates != null && coordinates.length() > 0) {
            // Example: "48.1,11.5" gives lat 48.1 and lng 11.5. Anything after a second comma is
            // ignored.
            String[] parts = coordinates.split(",");
            lat = Double.valueOf(parts[0]);
            lng = Double.valueOf(parts[1]);
        }

        contact.addAddress(address, type, lat, lng, 0);

        return contact;
    }

    private static Contact readGroups(Sheet sheet, int currentColumn, int currentRow, Contact contact, Context context) {
        String list = sheet.getCell(currentColumn, currentRow).getContents();

        ArrayList<String> groups = new ArrayList<String>();

        // Tokens are split on commas only. Empty tokens between repeated commas are skipped and
        // spaces are kept, so "work, family" yields "work" and " family".
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            groups.add(token);
            // Each group the label helper does not know yet is recorded in the suggestion store
            // under the groups key. addEntry itself ignores values already stored.
            if (!LabelHelper.isGroupAvailable(token, context)) {
                SuggestionStore.getInstance().addEntry("batman.android.addressbooks_GROUPS", token, context);
            }
        }

        // An empty cell still calls setGroups, with an empty list.
        contact.setGroups(groups);

        return contact;
    }

    public static ArrayList<Contact> readContacts(String filePath, Context context) {
        File file = new File(filePath);

        // A fresh map for each import, so contacts from an earlier file are not returned again.
        contacts = new HashMap<String, Contact>();

        if (file.exists()) {
            try {
                Sheet sheet = Workbook.getWorkbook(file).getSheet(0);

                Cell filecheck = sheet.getCell(0, 0);

                // Cell A1 holding exactly the app name marks a backup. Any other content,
                // including an empty cell, selects the printable layout.
                if (filecheck.getContents() != null && context.getResources().getString(R.string.app_name).equals(filecheck.getContents())) {
                    readBackupVersion(sheet, context);
                } else {
                    readPrintVersion(sheet, context);
                }
            } catch (Exception e) {
                // Both readers catch their own exceptions. This catch therefore only sees failures
                // in opening the workbook, getting the first sheet or checking A1, and these give
                // null, as a missing file does.
                return null;
            }

            // Reader failures are logged, not returned, so a partly read sheet still yields the
            // contacts stored before the failure.
            return collectContacts(contacts);
        } else {
            return null;
        }
    }

    private static ArrayList<Contact> collectContacts(HashMap<String, Contact> contacts) {
        ArrayList<Contact> list = new ArrayList<Contact>();

        try {
            // HashMap iteration order is unspecified, so the list does not follow the row order of
            // the sheet.
            for (String key : contacts.keySet()) {
                list.add(contacts.get(key));
            }

        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Printable layout: data starts at row 4 (zero-based) and column 0 is not read. The columns
     * are 1 name, 2-3 address and type, 4-5 phone and type, 6-7 e-mail and type, 8 groups, 9
     * notes, 10 messenger, 11 website, and 12-13 date and type. The contact id is the row number
     * of the row holding its name.
     */
    private static void readPrintVersion(Sheet sheet, Context context) {
        try {
            int aRows = sheet.getRows();
            int aCols = sheet.getColumns();

            int currentRow = 4;

            while (currentRow < aRows) {
                // maxRows tracks the last row used by any multi-row list of this contact, so the
                // next contact starts after the longest one. Example: a name at row 4, phones in
                // rows 4-5 and e-mails in rows 4-6 give maxRows 6, and the next contact is read
                // from row 7.
                int maxRows = currentRow;
                int currentColumn = 1;
                // Each row starts with no contact. When column 1 is empty, the first value read
                // throws on the null contact, and the outer catch ends the import of the rest of
                // the sheet.
                Contact contact = null;

                while (currentColumn < aCols) {
                    Cell cell = sheet.getCell(currentColumn, currentRow);
                    // Empty cells are skipped. A non-empty cell in a column with no case, such as
                    // a type column whose value column was empty, ends the scan of this row
                    // through the default branch.
                    if (!cell.getContents().isEmpty()) {
                        String name = "";
                        String id = "";

                        int tmp;

                        switch (currentColumn) {
                            case 1:
                                name = cell.getContents();
                                id = String.valueOf(currentRow);
                                contact = new Contact(id, 999, String.valueOf(System.currentTimeMillis() + currentRow));
                                contact.setFullName(name);
                                contacts.put(id, contact);
                                break;
                            case 2:
                                contact = readAddress(sheet, currentColumn, currentRow, contact);
                                contacts.put(contact.getContactId(), contact);
                                tmp = currentRow;
                                // Reading continues while the next row has a value in this same
                                // column and no name. Each extra row adds another entry to the
                                // same contact.
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    contact = readAddress(sheet, currentColumn, tmp, contact);
                                    contacts.put(contact.getContactId(), contact);
                                }
                                if (maxRows < tmp) {
                                    maxRows = tmp;
                                }
                                // the second column of the pair has been read as well
                                currentColumn++;
                                break;
                            case 4:
                                contact = readPhone(sheet, currentColumn, currentRow, contact);
                                contacts.put(contact.getContactId(), contact);
                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    contact = readPhone(sheet, currentColumn, tmp, contact);
                                    contacts.put(contact.getContactId(), contact);
                                }
                                if (maxRows < tmp) {
                                    maxRows = tmp;
                                }
                                currentColumn++;
                                break;
                            case 6:
                                contact = readEmail(sheet, currentColumn, currentRow, contact);
                                contacts.put(contact.getContactId(), contact);
                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    contact = readEmail(sheet, currentColumn, tmp, contact);
                                    contacts.put(contact.getContactId(), contact);
                                }
                                if (maxRows < tmp) {
                                    maxRows = tmp;
                                }
                                currentColumn++;
                                break;
                            case 8:
                                contact = readGroups(sheet, currentColumn, currentRow, contact, context);
                                break;
                            case 9:
                                contact = readNotes(sheet, currentColumn, currentRow, contact);
                                break;
                            case 10:
                                contact = readMessenger(sheet, currentColumn, currentRow, contact);
                                contacts.put(contact.getContactId(), contact);
                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    if (currentRow < sheet.getRows()) {
                                        tmp++;
                                        contact = readMessenger(sheet, currentColumn, tmp, contact);
                                        contacts.put(contact.getContactId(), contact);
                                    }
                                }
                                if (maxRows < tmp) {
                                    maxRows = tmp;
                                }
                                // Messenger and website fill a single column, so unlike the paired
                                // cases the column is not advanced an extra step.
                                break;
                            case 11:
                                contact = readWebsite(sheet, currentColumn, currentRow, contact);
                                contacts.put(contact.getContactId(), contact);
                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    contact = readWebsite(sheet, currentColumn, tmp, contact);
                                    contacts.put(contact.getContactId(), contact);
                                }
                                if (maxRows < tmp) {
                                    maxRows = tmp;
                                }
                                break;
                            case 12:
                                contact = readDate(sheet, currentColumn, currentRow, contact);
                                contacts.put(contact.getContactId(), contact);
                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    contact = readDate(sheet, currentColumn, tmp, contact);
                                    contacts.put(contact.getContactId(), contact);
                                }
                                if (maxRows < tmp) {
                                    maxRows = tmp;
                                }
                                // Column 13, the date type, was read together with the date.
                                currentColumn++;
                                break;
                            default:
                                currentColumn = aCols;
                                break;
                        }
                    }
                    currentColumn++;
                }
                // Continues with the row after the furthest continuation row, so rows already used
                // by this contact are not read again as new contacts.
                currentRow = maxRows + 1;
            }

        } catch (Exception e) {
            // Any failure stops reading the rest of the sheet. Contacts already in the map stay
            // there and are returned.
            e.printStackTrace();
            Logger.error(TAG, "readthePrintVersion Exception" + e);
        }
    }

    // true if the next row holds a further value in the column before the given one
    private static boolean hasContinuation(int row, int column, Sheet sheet) {
        Logger.debug(TAG, "rows :" + sheet.getColumns());
        // In the next row, a null cell counts as a continuation and an empty one ends it. A name
        // in column 1 starts the next contact, so that row is no continuation.
        if (sheet.getRows() > row + 1) {
            Cell cell = sheet.getCell(column - 1, row + 1);
            if (cell == null) {
                return true;
            } else if (!cell.getContents().isEmpty() && sheet.getCell(1, row + 1).getContents().isEmpty()) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Adds address and address type only. The coordinates stay 0.0.
     */
    private static Contact readAddress(Sheet sheet, int column, int row, Contact contact) {
        String address = sheet.getCell(column, row).getContents();
        String type = sheet.getCell(column + 1, row).getContents();

        contact.addAddress(address, type, 0.0, 0.0, 0);
        return contact;
    }

    /**
     * Backup layout: data starts at row 2. Column 0 is the id, 1 the name, 2-4 address, type and
     * coordinates, 5-6 phone and type, 7-8 e-mail and type, 9 groups and 10 notes. Reading the
     * notes ends the row.
     */
    private static void readBackupVersion(Sheet sheet, Context context) {
        try {
            int aRows = sheet.getRows();
            int aCols = sheet.getColumns();

            int currentRow = 2;

            while (currentRow < aRows) {
                int currentColumn = 0;
                // maxLines works like maxRows in the printable reader: the next contact starts
                // after the last row used by any of this contact's lists.
                int maxLines = currentRow;
                String id = null;
                Contact currentContact = null;
                int tmp;

                while (currentColumn < aCols) {
                    Cell cell = sheet.getCell(currentColumn, currentRow);
                    String name = "";

                    if (!cell.getContents().isEmpty()) {
                        switch (currentColumn) {
                            case 0:
                                // The id must be read before column 1 builds the contact. An empty
                                // id cell leaves it null, and the contact is then stored under a
                                // null key, which HashMap allows.
                                id = cell.getContents();
                                break;
                            case 1:
                                name = cell.getContents();
                                currentContact = new Contact(id, 999, String.valueOf(System.currentTimeMillis() + currentRow));
                                currentContact.setFullName(name);
                                // A later row with the same id replaces the earlier contact in the
                                // map.
                                contacts.put(id, currentContact);
                                break;
                            case 2:
                                // Columns 2 to 4 hold address, address type and coordinates.
                                currentContact = readAddressWithCoordinates(sheet, currentColumn, currentRow, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    currentContact = readAddressWithCoordinates(sheet, currentColumn, tmp, currentContact);
                                    contacts.put(currentContact.getContactId(), currentContact);
                                }
                                if (maxLines < tmp) {
                                    maxLines = tmp;
                                }
                                // address, type and coordinates columns have been read
                                currentColumn += 2;
                                break;
                            // From column 2, the step of 2 plus the loop's increment lands here on
                            // 5, the phone column.
                            case 5:
                                currentContact = readPhone(sheet, currentColumn, currentRow, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);

                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    currentContact = readPhone(sheet, currentColumn, tmp, currentContact);
                                    contacts.put(currentContact.getContactId(), currentContact);
                                }
                                if (maxLines < tmp) {
                                    maxLines = tmp;
                                }
                                currentColumn++;
                                break;
                            case 7:
                                currentContact = readEmail(sheet, currentColumn, currentRow, currentContact);

                                contacts.put(currentContact.getContactId(), currentContact);

                                tmp = currentRow;
                                while (hasContinuation(tmp, currentColumn + 1, sheet)) {
                                    tmp++;
                                    currentContact = readEmail(sheet, currentColumn, tmp, currentContact);
                                    contacts.put(currentContact.getContactId(), currentContact);
                                }
                                if (maxLines < tmp) {
                                    maxLines = tmp;
                                }
                                currentColumn++;
                                break;
                            case 9:
                                currentContact = readGroups(sheet, currentColumn, currentRow, currentContact, context);
                                break;
                            case 10:
                                currentContact = readNotes(sheet, currentColumn, currentRow, currentContact);
                                // Notes are the last backup column, so the row ends after them.
                                currentColumn = aCols;
                                break;
                            default:
                                currentColumn = aCols;
                                break;
                        }
                    }
                    currentColumn++;
                }
                currentRow = maxLines + 1;
            }

        } catch (Exception e) {
            // As in the printable reader, a failure stops reading the rest of the sheet but keeps
            // the contacts already stored.
            Logger.error(TAG, "readtheBackupVersion Exception");
        }
    }

    /**
     * The phone and its type sit in adjacent columns. Continuation rows call this again with the
     * same column and the next row, which adds a further phone to the same contact.
     */
    private static Contact readPhone(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String phone = sheet.getCell(currentColumn, currentRow).getContents();
        String type = sheet.getCell(currentColumn + 1, currentRow).getContents();

        contact.addPhone(phone, type, 0);
        return contact;
    }

    private static Contact readEmail(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String email = sheet.getCell(currentColumn, currentRow).getContents();
        String type = sheet.getCell(currentColumn + 1, currentRow).getContents();

        contact.addEmail(email, type, 0);
        return contact;
    }

    private static Contact readDate(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String date = sheet.getCell(currentColumn, currentRow).getContents();
        String type = sheet.getCell(currentColumn + 1, currentRow).getContents();

        contact.addDate(date, type);
        return contact;
    }

    /**
     * Messenger and website values take one column and carry no type.
     */
    private static Contact readMessenger(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String messenger = sheet.getCell(currentColumn, currentRow).getContents();
        contact.addMessenger(messenger);
        return contact;
    }

    private static Contact readWebsite(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String website = sheet.getCell(currentColumn, currentRow).getContents();
        contact.addWebsite(website);
        return contact;
    }

    /**
     * Replaces the notes with the cell text. Unlike the list readers, this is never called for
     * continuation rows.
     */
    private static Contact readNotes(Sheet sheet, int currentColumn, int currentRow, Contact contact) {
        String value = sheet.getCell(currentColumn, currentRow).getContents();
        contact.setNotes(value);
        return contact;
    }
}
