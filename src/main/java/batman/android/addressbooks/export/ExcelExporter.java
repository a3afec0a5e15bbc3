package batman.android.addressbooks.export;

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
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.sorting.AddressSorter;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.view.ViewUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will export address book data to an Excel file. It can
 * export the address book in two different layouts.
 */
public class ExcelExporter {

	private String filePath;
	private ArrayList<Address> addresses;
	private Context context;
	private String logTag = "ExportExcel";
	private int mode;

	/**
	 *
	 * @param filePath Where we want to save the file.
	 * @param addresses The address book entries that should be
	 * exported.
	 * @param context a reference to the context in which this exporter is
	 * running.
	 * @param mode The export mode, i.e. the thing that we are exporting.
	 */
	public ExcelExporter(String filePath, ArrayList<Address> addresses,
			Context context, int mode) {
		this.filePath = filePath;
		this.addresses = addresses;
		this.context = context;
		this.mode = mode;
	}

	/**
	 * export address book based on mode to Excel file.
	 *
	 * @return true if the file was written
	 */
	public boolean export() throws WriteException, java.io.IOException {
		// Returns false without a toast when storage is not mounted; only exceptions below show
		// the SD card error.
		if (!AppUtils.isExternalStorageMounted())
			return false;

		try {
			File file = new File(filePath);
			WorkbookSettings ws = new WorkbookSettings();
			ws.setLocale(AppUtils.getLocale(context));

			WritableWorkbook wb = Workbook.createWorkbook(file, ws);
			wb.createSheet(context.getResources().getString(R.string.app_name), 0);
			WritableSheet sheet = wb.getSheet(0);

			// Mode 100 puts the title at column 2, row 1, headers on row 3 and entries from row 4;
			// mode 101 puts the title at column 0, row 0 and entries from row 2.
			if (mode == 100) {
				putTitleCell(sheet, 2, 1, context.getResources().getString(R.string.app_name));
				writeAddressBook(sheet);
			} else if (mode == 101) {
				putTitleCell(sheet, 0, 0, context.getResources().getString(R.string.app_name));
				writeCompleteAddressBook(sheet);
			} else {
				// Any other mode returns false before wb.write() and wb.close() run.
				return false;
			}

			wb.write();
			wb.close();
		} catch (Exception e) {
			Logger.e(logTag, "save Exception :" + e);
			AppUtils.showShortToast(context,
					context.getResources().getString(R.string.sd_card_error));
			return false;
		}
		return true;

	}

	/**
	 * Writes the address book with a header row, one entry per block of rows.
	 *
	 * @param sheet a writable file sheet.
	 * @throws RowsExceededException
	 */
	private void writeAddressBook(WritableSheet sheet) throws RowsExceededException, WriteException {
		AddressCache addressCache = AddressCache.getInstance();
		ArrayList<Address> sortedAddressList = this.addresses;
		// A null list falls back to the addresses stored under "Stored_addresses"; either list is
		// then re-sorted by the saved sorting option.
		if (sortedAddressList == null) {
			sortedAddressList = addressCache.getAddressesForKey(
					"Stored_addresses", context);
		}
		sortedAddressList = AddressSorter.sortByMode(sortedAddressList,
				addressCache.getSortingOption(context));
		// Columns: 0 serial, 1 name, value/type pairs for address 2-3, phone 4-5 and email 6-7,
		// then 8 group, 9 notes, 10 messenger, 11 website, 12-13 dates.
		putHeaderCell(sheet, 1, 3, context.getResources().getString(R.string.name));

		putHeaderCell(sheet, 2, 3, context.getResources().getString(
				R.string.address));

		putHeaderCell(sheet, 3, 3, context.getResources().getString(R.string.type));

		putHeaderCell(sheet, 4, 3, context.getResources().getString(R.string.phone));

		putHeaderCell(sheet, 5, 3, context.getResources().getString(R.string.type));

		putHeaderCell(sheet, 6, 3, context.getResources().getString(R.string.email));

		putHeaderCell(sheet, 7, 3, context.getResources().getString(R.string.type));

		putHeaderCell(sheet, 8, 3, context.getResources().getString(R.string.group));

		putHeaderCell(sheet, 9, 3, context.getResources().getString(R.string.notes));

		putHeaderCell(sheet, 10, 3, context.getResources().getString(R.string.messenger));

		putHeaderCell(sheet, 11, 3, context.getResources().getString(R.string.website1));

		putHeaderCell(sheet, 12, 3, context.getResources().getString(R.string.dates));

		putHeaderCell(sheet, 13, 3, context.getResources().getString(R.string.type));

		// i is the 1-based serial in column 0; j is the first row of the current entry.
		int i = 1;
		int j = 4;
		for (Address entry : sortedAddressList) {
			// Each slot holds the row reached by one multi-row column of this entry; slots not
			// written stay 0.
			int[] maxRows = new int[10];

			// write values
			putInteger(sheet, 0, j, i++);
			Logger.d(logTag,"name :"+ entry.getDisplayName());
			putText(sheet, 1, j, entry.getDisplayName());

			String address = entry.getAddressesJson();
			if (address != null) {
				maxRows[0] = addEntries(address, "address", 2, sheet, j);
			}

			String phone = entry.getPhonesJson();
			if (phone != null) {
				maxRows[1] = addEntries(phone, "phone", 4, sheet, j);
			}

			String email = entry.getEmailsJson();
			if (email != null) {
				maxRows[2] = addEntries(email, "email", 6, sheet, j);
			}

			String group = ViewUtils.joinWithCommas(entry.getGroups());
			putText(sheet, 8, j, group);
			String notes;
			notes = entry.getJsonData();
			// notes is parsed as a JSON object; a parse error skips its remaining fields for this
			// entry but keeps cells already written.
			try {
				if (notes != null) {
					JSONObject extraInfo = new JSONObject(notes);
					if (extraInfo.has("notes")) {
						putText(sheet, 9, j, extraInfo.getString("notes"));
					}

					if (extraInfo.has("all_messenger")) {
						maxRows[3] = addNestedFields(extraInfo.getString("all_messenger"),
								new String[] { "messengers", "messenger" }, 10,
								sheet, j);
					}

					if (extraInfo.has("all_websites")) {
						maxRows[4] = addNestedFields(extraInfo.getString("all_websites"),
								new String[] { "websites", "website" }, 11,
								sheet, j);
					}

					if (extraInfo.has("all_dates")) {
						maxRows[5] = addNestedFields(extraInfo.getString("all_dates"),
								new String[] { "dates", "date" }, 12, sheet, j);
					}
				}
			} catch (JSONException e1) {
				Logger.d(logTag,"Excel Exception :"+e1);
			}
			maxRows[6] = 1;

			j = AppUtils.nextIndex(maxRows, j);

		}
	}

	/**
	 * Writes a number cell.
	 *
	 * @throws RowsExceededException
	 */
	private void putInteger(WritableSheet sheet, int column, int row, Integer integer) throws RowsExceededException, WriteException {

		sheet.addCell(new Number(column, row, integer));
	}

	/**
	 * Writes a text cell in the regular font.
	 *
	 * @throws RowsExceededException
	 */
	private void putText(WritableSheet sheet, int column, int row, String string) throws RowsExceededException, WriteException {
		WritableFont times10pt = new WritableFont(WritableFont.TIMES, 10, WritableFont.NO_BOLD, false);
		WritableCellFormat format = new WritableCellFormat(times10pt);
		sheet.addCell(new Label(column, row, string, format));
	}

	/**
	 * Writes each value of the "complete_" array with its type, one per row.
	 *
	 * @return the row after the last written one
	 */
	private int addEntries(String json, String key, int column, WritableSheet sheet, int row) {
		// A null string writes nothing and returns row unchanged.
		if (json != null) {
			try {

				JSONObject entriesObject = new JSONObject(json);
				// Expects {"complete_<key>": [{<key>: value, "type": type}, ...]}; two phones
				// starting at row 4 fill rows 4 and 5 and return 6.
				JSONArray entries = entriesObject.getJSONArray("complete_" + key);
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = (JSONObject) entries.get(i);
					String value = entry.getString(key);
					String type = entry.getString("type");
					putText(sheet, column, row, value);
					putText(sheet, column + 1, row++, type);
				}
			} catch (JSONException | WriteException e) {
				Logger.e(logTag, "addAddress exception: " + e);
			}
		}
		return row;
	}
	/**
	 * Writes the complete address book to the excel file.
	 *
	 * @param sheet a writable file sheet.
	 */
	private void writeCompleteAddressBook(WritableSheet sheet) throws RowsExceededException, WriteException {
		AddressCache addressCache = AddressCache.getInstance();
		ArrayList<Address> sortedAddressList = this.addresses;
		if (sortedAddressList == null) {
			sortedAddressList = addressCache.getAddressesForKey("Stored_addresses",
					context);
		}
		sortedAddressList = AddressSorter.sortByMode(sortedAddressList,
				addressCache.getSortingOption(context));

		// Entries start at row 2 with the entry id in column 0; addresses take columns 2-4, phone
		// 5-6, email 7-8, group 9 and the raw notes text 10.
		int j = 2;
		for (Address entry : sortedAddressList) {
			Logger.d(logTag, "complete address name :" + entry.getFullNameJson());

			int[] maxRows = new int[4];
			putText(sheet, 0, j, entry.getContactId());
			putText(sheet, 1, j, entry.getDisplayName());

			// address collections
			String address = entry.getAddressesJson();
			maxRows[0] = addAddresses(address, "address", 2, sheet, j);

			// phone collections
			String phone = entry.getPhonesJson();
			maxRows[1] = addEntries(phone, "phone", 5, sheet, j);

			// email collections
			String emailCol = entry.getEmailsJson();
			maxRows[2] = addEntries(emailCol, "email", 7, sheet, j);

			// group
			String group = ViewUtils.joinWithCommas(entry.getGroups());
			putText(sheet, 9, j, group);

			// notes
			String notes = entry.getJsonData();
			putText(sheet, 10, j, notes);

			maxRows[3] = 1;

			j = AppUtils.nextIndex(maxRows, j);

		}

	}

	/**
	 * Writes each address with its type and, if present, its coordinates.
	 *
	 * @return the row after the last written one
	 */
	private int addAddresses(String json, String key, int column, WritableSheet sheet, int row) {
		if (json != null) {
			try {

				JSONObject entriesObject = new JSONObject(json);

				JSONArray entries = entriesObject.getJSONArray("complete_" + key);
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = (JSONObject) entries.get(i);
					String value = entry.getString(key);
					String type = entry.getString("type");
					putText(sheet, column, row, value);
					putText(sheet, column + 1, row, type);

					/* latitude longitude information */
					try {

						String lat = entry.getString("lat");
						String lng = entry.getString("lng");

						// The pair is written only when both parse as non-zero numbers, so "12.5"
						// and "-77.6" give "12.5,-77.6"; zero values leave the cell blank.
						if (Double.valueOf(lat) != 0.0
								&& Double.valueOf(lng) != 0.0) {
							String latLong = lat + "," + lng;
							putText(sheet, column + 2, row, latLong);
						}

					} catch (Exception e) {
						Logger.e(logTag, "addAddress exception: " + e);
					}
					row++;
				}
			} catch (JSONException | WriteException e) {
				Logger.e(logTag, "addAddress exception: " + e);
				row++;
			}
		}
		return row;
	}

	/**
	 * Writes the entries of a nested array (array key, value key) with their
	 * types, one per row.
	 *
	 * @return the row after the last written one
	 */
	private int addNestedFields(String json, String[] keys, int column, WritableSheet sheet,
			int row) {
		// keys holds the array key and the value key; values go in column with types one to the
		// right, starting at row.
		if (json != null) {
			try {

				JSONObject fields = new JSONObject(json);
				if (fields.has(keys[0])) {
					JSONArray entries = fields.getJSONArray(keys[0]);
					for (int k = 0; k < entries.length(); k++) {
						JSONObject entry = (JSONObject) entries.get(k);
						// Objects without the value key are skipped and take no row; a missing
						// type leaves its cell empty.
						if (entry.has(keys[1])) {
							putText(sheet, column, row, entry.getString(keys[1]));
							if (entry.has("type")) {
								putText(sheet, column + 1, row,
										entry.getString("type"));
							}
							row++;
						}
					}
				}
			} catch (JSONException | WriteException e) {
				Logger.e(logTag, "addNotesFeilds exception: " + e);
			}

		}
		return row;
	}

	private void putHeaderCell(WritableSheet sheet, int column, int row, String string)
			throws RowsExceededException, WriteException {
		// Header cells use size 12, titles 14 and plain text 10, each format built anew per cell.
		WritableFont times12pt = new WritableFont(WritableFont.TIMES, 12, WritableFont.BOLD, false);
		WritableCellFormat format = new WritableCellFormat(times12pt);
		sheet.addCell(new Label(column, row, string, format));
	}

	private void putTitleCell(WritableSheet sheet, int column, int row, String string)
			throws RowsExceededException, WriteException {
		WritableFont times14pt = new WritableFont(WritableFont.TIMES, 14, WritableFont.BOLD, false);
		WritableCellFormat format = new WritableCellFormat(times14pt);
		sheet.addCell(new Label(column, row, string, format));
	}
}
