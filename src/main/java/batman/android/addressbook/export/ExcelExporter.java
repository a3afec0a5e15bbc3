/*
 * Writes contacts into a single-sheet Excel workbook with the jxl library, in one of two layouts
 * chosen by the export type. saveToFile creates the workbook and writes a title. It then hands the
 * sheet to writeContacts for type 100 or to writeCompleteContacts for type 101. Both take the
 * given contact list, or the cached stored addresses when it is null, sort it by the saved order,
 * and write one block of rows per contact. The field writers each return the row after their last
 * entry, and AppUtils.nextFreeId combines those end rows to find where the next contact starts.
 */
package batman.android.addressbook.export;

import jxl.write.biff.RowsExceededException;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.Workbook;
import jxl.WorkbookSettings;

import android.content.Context;

import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.sorting.ContactSorter;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.ui.ViewUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExcelExporter {
    private String TAG = "ExportExcel";
    /**
     * Contacts to export; when null, the cached Stored_addresses list is used instead.
     */
    private ArrayList<Contact> addresses;

    private String filePath;
    private Context context;
    /**
     * Selects the layout in saveToFile: 100 gives the headed list and 101 the complete dump. Any
     * other value makes saveToFile return false.
     */
    private int exportType;

    public ExcelExporter(String filePath, ArrayList<Contact> addresses, Context context, int exportType) {
        this.filePath = filePath;
        this.addresses = addresses;
        this.context = context;
        this.exportType = exportType;
    }

    /**
     * Writes each entry of the complete_<type> array as its value, its type, and a lat,lng pair in
     * the third column, one entry per row starting at row. It returns the row after the last
     * entry, so three entries starting at row 5 return 8. A null json returns row unchanged, while
     * a parse or write failure adds one row after whatever was already written.
     */
    private int writeCompleteAddresses(String json, String type, int column, WritableSheet sheet, int row) {
        if (json != null) {
            try {
                JSONObject parsedAddress = new JSONObject(json);
                JSONArray addresses = parsedAddress.getJSONArray("complete_" + type);
                for (int j = 0; j < addresses.length(); j++) {
                    JSONObject address = (JSONObject) addresses.get(j);
                    String value = address.getString(type);
                    String valueType = address.getString("type");
                    writeTextCell(sheet, column, row, value);
                    writeTextCell(sheet, column + 1, row, valueType);
                    // A missing or non-numeric coordinate is only logged, so the entry keeps its
                    // value and type and the row still advances.
                    try {
                        String lat = address.getString("lat");
                        String lng = address.getString("lng");
                        // Coordinates are written only when both are set (non-zero), so a pair
                        // like -33.9,18.4 is kept.
                        if (Double.valueOf(lat) != 0 && Double.valueOf(lng) != 0) {
                            writeTextCell(sheet, column + 2, row, lat + "," + lng);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "addAddress exception: " + e);
                    }
                    row++;
                }
            } catch (JSONException | WriteException e) {
                Logger.error(TAG, "addAddress exception: " + e);
                row++;
            }
        }
        return row;
    }

    /**
     * Reads the array named fields[0] and writes each element's fields[1] value in column, with
     * its optional type in the next column. Elements lacking the value key use no row. Two
     * messenger entries starting at row 4 return 6. On failure it logs and returns the row reached
     * so far, without the extra row that writeCompleteAddresses adds.
     */
    private int writeAddressExtras(String json, String[] fields, int column, WritableSheet sheet, int row) {
        if (json != null) {
            try {
                JSONObject parsedAddress = new JSONObject(json);

                if (parsedAddress.has(fields[0])) {
                    JSONArray tempArray = parsedAddress.getJSONArray(fields[0]);
                    for (int i = 0; i < tempArray.length(); i++) {
                        JSONObject temp = (JSONObject) tempArray.get(i);
                        if (temp.has(fields[1])) {
                            writeTextCell(sheet, column, row, temp.getString(fields[1]));
                            if(temp.has("type")){
                                writeTextCell(sheet, column + 1, row, temp.getString("type"));
                            }
                            row++;
                        }
                    }
                }
            } catch (JSONException | WriteException e) {
                Logger.error(TAG, "addNotesFeilds exception: " + e);
            }
        }
        return row;
    }

    private void writeContacts(WritableSheet sheet) throws RowsExceededException, WriteException {
        // Header labels go on row 3 and the first contact on row 4, below the title that
        // saveToFile writes at row 1.
        int itemcount = 4;
        // Sort contacts based on preference
        Contact contact = null;
        AddressCache dataCache = AddressCache.getInstance();
        ArrayList<Contact> sortedAddressList = null;
        if (addresses != null) {
            sortedAddressList = addresses;
        } else {
            sortedAddressList = dataCache.getAddressesForKey(
                    "Stored_addresses", context);
        }
        // The sorted list replaces the input reference before the loop, so serial numbers follow
        // the sorted order.
        sortedAddressList = ContactSorter.sortContacts(sortedAddressList, dataCache.getSortingOrder(context));
        writeBoldCell(sheet, 1, 3, "" + context.getResources().getString(R.string.name));
        writeBoldCell(sheet, 2, 3, "" + context.getResources().getString(R.string.address));
        writeBoldCell(sheet, 3, 3, "" + context.getResources().getString(R.string.type));
        writeBoldCell(sheet, 4, 3, "" + context.getResources().getString(R.string.phone));
        writeBoldCell(sheet, 5, 3, "" + context.getResources().getString(R.string.type));
        writeBoldCell(sheet, 6, 3, "" + context.getResources().getString(R.string.email));
        writeBoldCell(sheet, 7, 3, "" + context.getResources().getString(R.string.type));
        writeBoldCell(sheet, 8, 3, "" + context.getResources().getString(R.string.group));
        writeBoldCell(sheet, 9, 3, "" + context.getResources().getString(R.string.notes));
        writeBoldCell(sheet, 10, 3, "" + context.getResources().getString(R.string.messenger));
        writeBoldCell(sheet, 11, 3, "" + context.getResources().getString(R.string.website1));
        writeBoldCell(sheet, 12, 3, "" + context.getResources().getString(R.string.dates));
        writeBoldCell(sheet, 13, 3, "" + context.getResources().getString(R.string.type));

        // Serial numbers start at 1 in column 0 and count contacts, not rows.
        int slno = 1;
        int row = itemcount;

        for (int i = 0; i < sortedAddressList.size(); i++) {
            // Each slot holds the next free row reported by one field writer. Slots 0 to 6 are
            // used here, and those for absent fields stay 0.
            int rowInc[] = new int[10];

            contact = sortedAddressList.get(i);
            writeIntCell(sheet, 0, row, slno++);

            Logger.debug(TAG, "name :" + contact.getDisplayName());
            writeTextCell(sheet, 1, row, contact.getDisplayName());

            // add all addresses
            String address = contact.getAddressJson();
            if (address != null) {
                // This layout writes addresses through writeFieldValues, so coordinates are not
                // exported here.
                rowInc[0] = writeFieldValues(address, "address", 2, sheet, row);
            }
            // add all phones
            String phone = contact.getPhoneJson();
            if (phone != null) {
                rowInc[1] = writeFieldValues(phone, "phone", 4, sheet, row);
            }
            // add all emails
            String email = contact.getEmailJson();
            if (email != null) {
                rowInc[2] = writeFieldValues(email, "email", 6, sheet, row);
            }
            //groups
            writeTextCell(sheet, 8, row, ViewUtils.joinCommaSeparated(contact.getGroups()));

            try {
                if (contact.getExtraJson() != null) {
                    // The extra info is a JSON object whose all_messenger, all_websites and
                    // all_dates values are themselves JSON text, parsed again by
                    // writeAddressExtras, while notes goes into a single cell.
                    JSONObject extraInfo = new JSONObject(contact.getExtraJson());

                    if (extraInfo.has("notes")) {
                        writeTextCell(sheet, 9, row,extraInfo.getString("notes"));
                    }

                    if (extraInfo.has("all_messenger")) {
                        String messengers = extraInfo.getString("all_messenger");
                        String[] messengerFields = new String[2];
                        messengerFields[0] = "messengers";
                        messengerFields[1] = "messenger";
                        rowInc[3] = writeAddressExtras(messengers,
                                messengerFields, 10, sheet, row);
                    }

                    if (extraInfo.has("all_websites")) {
                        String websites = extraInfo.getString("all_websites");
                        String[] websiteFields = new String[2];
                        websiteFields[0] = "websites";
                        websiteFields[1] = "website";
                        rowInc[4] = writeAddressExtras(websites,
                                websiteFields, 11, sheet, row);
                    }

                    if (extraInfo.has("all_dates")) {
                        String dates = extraInfo.getString("all_dates");
                        String[] dateFields = new String[2];
                        dateFields[0] = "dates";
                        dateFields[1] = "date";
                        rowInc[5] = writeAddressExtras(dates,
                                dateFields, 12, sheet, row);
                    }
                }

            } catch (JSONException e) {
                // A malformed extras object skips only the remaining extras of this contact; the
                // row still advances below.
                Logger.debug(TAG, "Excel Exception :" + e);
            }
            // every contact takes at least one row
            rowInc[6] = 1;
            // nextFreeId receives every writer's end row together with the current row, and its
            // result becomes the first row of the next contact.
            row = AppUtils.nextFreeId(rowInc, row);
        }
    }

    /**
     * The Integer is unboxed into a numeric cell, so serial numbers and contact ids are stored as
     * numbers rather than text.
     */
    private void writeIntCell(WritableSheet sheet, int col, int row, Integer intValue) throws RowsExceededException, WriteException {
        sheet.addCell(new Number(col, row, intValue));
    }

    /**
     * Plain 10pt Times label; a new font and format are built for every cell written.
     */
    private void writeTextCell(WritableSheet sheet, int col, int row, String txt) throws RowsExceededException, WriteException {
        /** Create a font for the cell */
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10, WritableFont.NO_BOLD, false);
        /** Define the cell format */
        WritableCellFormat times = new WritableCellFormat(times10pt);
        sheet.addCell(new Label(col, row, txt, times));
    }

    /**
     * Follows the same walk as writeCompleteAddresses but without coordinates: the value goes in
     * column and the type in the next, one row per entry of complete_<type>. The post-increment in
     * the type write moves on only after both cells of an entry are written, so two phones
     * starting at row 4 return 6. An entry missing either key stops the loop, and the rows already
     * written are kept.
     */
    private int writeFieldValues(String json, String type, int column, WritableSheet sheet, int row) {
        if (json != null) {
            try {
                JSONObject parsedAddress = new JSONObject(json);
                JSONArray addresses = parsedAddress.getJSONArray("complete_" + type);
                for (int j = 0; j < addresses.length(); j++) {
                    JSONObject address = (JSONObject) addresses.get(j);
                    String value = address.getString(type);
                    String valueType = address.getString("type");
                    writeTextCell(sheet, column, row, value);
                    writeTextCell(sheet, column + 1, row++, valueType);
                }
            } catch (JSONException | WriteException e) {
                Logger.error(TAG, "addAddress exception: " + e);
            }
        }
        return row;
    }

    /**
     * The complete layout has no header row. Contacts start at row 2, each with its id in column 0
     * and its name in 1. Addresses with type and coordinates fill columns 2 to 4, phones 5 and 6,
     * emails 7 and 8, groups 9, and the raw extra JSON text 10. Write failures in the id, name,
     * groups or extra cells propagate to saveToFile, which then returns false.
     */
    private void writeCompleteContacts(WritableSheet sheet) throws RowsExceededException, WriteException {
        // Sort contacts based on preference
        Contact contact = null;
        AddressCache dataCache = AddressCache.getInstance();
        ArrayList<Contact> sortedAddressList = null;
        if (addresses != null) {
            sortedAddressList = addresses;
        } else {
            sortedAddressList = dataCache.getAddressesForKey(
                    "Stored_addresses", context);
        }
        sortedAddressList = ContactSorter.sortContacts(sortedAddressList, dataCache.getSortingOrder(context));
        int row = 2;
        for (int i = 0; i < sortedAddressList.size(); i++) {

            contact = sortedAddressList.get(i);
            Logger.debug(TAG, "complete address name :" + contact.getFullNameJson());
            int rowInc[] = new int[4];
            writeIntCell(sheet, 0, row, contact.getContactId());
            writeTextCell(sheet, 1, row, contact.getDisplayName());

            // add all addresses
            String addressJson = contact.getAddressJson();
            rowInc[0] = writeCompleteAddresses(addressJson, "address", 2, sheet, row);

            // add all phones
            String phonejson = contact.getPhoneJson();
            rowInc[1] = writeFieldValues(phonejson, "phone", 5, sheet, row);
            // add all emails
            String emailJson = contact.getEmailJson();
            rowInc[2] = writeFieldValues(emailJson, "email", 7, sheet, row);

            //groups
            writeTextCell(sheet, 9, row, ViewUtils.joinCommaSeparated(contact.getGroups()));
            //extra
            String extraJson = contact.getExtraJson();
            writeTextCell(sheet, 10, row,extraJson);

            // Guarantees at least one row per contact even when every multi-valued field is empty.
            rowInc[3] = 1;
            //all elements will have same incrementor
            row = AppUtils.nextFreeId(rowInc, row);

        }
    }

    /**
     * Bold 12pt Times label, used for the header row of the headed layout.
     */
    private void writeBoldCell(WritableSheet sheet, int col, int row, String txt) throws RowsExceededException, WriteException {
        /** Create a font for the cell */
        WritableFont times12pt = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, false);
        /** Define the cell format */
        WritableCellFormat times = new WritableCellFormat(times12pt);
        sheet.addCell(new Label(col, row, txt, times));
    }

    /**
     * Bold 14pt Times label, used once for the sheet title.
     */
    private void writeTitleCell(WritableSheet sheet, int col, int row, String txt) throws RowsExceededException, WriteException {
        /** Create a font for the cell */
        WritableFont times14pt = new WritableFont(WritableFont.TIMES, 14, WritableFont.BOLD, false);
        /** Define the cell format */
        WritableCellFormat times = new WritableCellFormat(times14pt);
        sheet.addCell(new Label(col, row, txt, times));
    }

    /**
     * Function to save the excel file to file
     */
    public boolean saveToFile() {
        // Without mounted external storage no file is created and false is returned.
        if (!AppUtils.isExternalStorageMounted()) {
            return false;
        }

        try {
            File file = new File(this.filePath);
            /** Class to set properties of the excel file */
            WorkbookSettings settings = new WorkbookSettings();
            settings.setLocale(AppUtils.getLocale(context));
            WritableWorkbook workbook = Workbook.createWorkbook(file, settings);
            // The only sheet is named after the app and sits at index 0, which the next line
            // fetches back.
            workbook.createSheet(context.getResources().getString(R.string.app_name), 0);

            WritableSheet sheet = workbook.getSheet(0);
            // The title position depends on the layout: column 2, row 1 above the headers for 100,
            // and the top-left cell for 101.
            if (exportType == 100) {
                writeTitleCell(sheet, 2, 1, context.getResources().getString(R.string.app_name));
                writeContacts(sheet);
            } else if (exportType == 101) {
                writeTitleCell(sheet, 0, 0, context.getResources().getString(R.string.app_name));
                writeCompleteContacts(sheet);
            } else {
                return false;
            }
            workbook.write();
            // closing the workbook
            workbook.close();
            return true;
        } catch (Exception e) {
            // Any failure, including exceptions thrown by the writers, is logged and reported to
            // the user with a short storage error toast before false is returned.
            Logger.error(TAG, "save Exception :" + e);
            AppUtils.showShortToast(context, context.getResources().getString(R.string.sd_card_error));
            return false;
        }
    }
}
