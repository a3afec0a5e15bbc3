/*
 * Reads the first sheet of an Excel workbook through jxl into Address objects. importSheet picks a
 * layout by cell A1: if it holds the app name, the sheet is read as a backup, with data from row 2
 * and a key in column 0. Otherwise it is read as a print layout, with data from row 4 and a key
 * made from the row number. Both readers fill the static contacts map, which importSheet replaces
 * at the start of each call and then turns into the returned list. A field with several values
 * continues down the following rows in its own column; the readers follow those rows and record
 * the last one consumed in continues, so the outer loop does not read them again as new contacts.
 */
package batman.android.addressbooks.util;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import android.content.Context;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.view.GroupHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SheetImporter
{
    private static String TAG = "SheetImporter";
    
    /**
     * Filled by the readers while an import runs, keyed by contact id. Putting a key again
     * replaces the earlier entry.
     */
    private static HashMap<String, Address> contacts;

    /**
     * Uses columns col, col+1 and col+2 of the row: address, type, then coordinates.
     */
    private static Address readLocation(Sheet sheet, int col, int row, Address target)
    {
        String address = sheet.getCell(col, row).getContents();
        String type = sheet.getCell(col+1, row).getContents();
        String coordinates = sheet.getCell(col+2, row).getContents();// coordinates as "lat,lng"
        double lat = 0;
        double lng = 0;
        // Empty coordinates leave 0,0. Text such as "52.5,13.4" gives lat 52.5 and lng 13.4. Text
        // without a comma, or with a non-number, throws, and readBackupVersion's catch then ends
        // the pass.
        if (coordinates!=null && coordinates.length()>0) 
        {
            String[] vals = coordinates.split(",");
            lat = Double.valueOf(vals[0]);
            lng = Double.valueOf(vals[1]);
        }
        target.addAddress(address, type, lat, lng, 0);
        return target;
    }

    private static Address readGroups(Sheet sheet, int col, int row, Address target, Context context) 
    {
        GroupStorage groupStorage = GroupStorage.getInstance();

        String groups = sheet.getCell(col, row).getContents();

        ArrayList<String> list = new ArrayList<>();

        // StringTokenizer drops empty pieces and does not trim: "Family,,Work" gives Family and
        // Work, while "Family, Work" gives Family and " Work".
        StringTokenizer st = new StringTokenizer(groups, ",");
        while (st.hasMoreTokens()) 
        {
            String token = st.nextToken();
            list.add(token);
            // Names that GroupHelper does not know are stored as new groups. The whole token list
            // is set on the contact either way.
            if (!GroupHelper.groupExists(token, context))
            {
                groupStorage.addToGroup("batman.android.addressbooks_GROUPS", token, context);
            }
        }
        target.setGroups(list);
        return target;
    }

    /**
     * Returns null when the file is missing, or when opening the workbook or reading cell A1
     * throws. Errors inside the two readers are caught there, so contacts read before such an
     * error are still returned.
     */
    public static ArrayList<Address>  importSheet(String fullpath, Context context)
    {
        File sheetFile = new File(fullpath);
        contacts = new HashMap<>();
        ArrayList<Address> result = null;
        if (sheetFile.exists())
        {	
            try {
                // Only the first sheet of the workbook is read.
                Sheet sheet = Workbook.getWorkbook(sheetFile).getSheet(0);
                Cell cell = sheet.getCell(0,0);
                if (cell.getContents()!=null && context.getResources().getString(R.string.app_name).equals(cell.getContents()))
                {
                    readBackupVersion(sheet, context);
                }
                else
                {
                    readPrintVersion(sheet, context);
                }
            } catch (Exception e) 
            {
                return result;
            }

            result = valuesOf(contacts);
        }
        return result;
    }

    /**
     * Order follows the HashMap's key iteration, so it does not match the row order of the sheet.
     */
    private static ArrayList<Address> valuesOf(HashMap<String, Address> map)
    {
        ArrayList <Address> list = new ArrayList<>();
        try
        {
            for (String key: map.keySet())
            {
                list.add(map.get(key));
            }
        } 
        catch (Exception e)
        {

        }
        return list;
    }

    @SuppressWarnings("unused")
    private static void readPrintVersion(Sheet sheet, Context context)
    {
        try 
        {
            int rows = sheet.getRows();
            int cols = sheet.getColumns();
            int continues = 0;
            // Reading starts at row 4 and column 1, and column 0 is never read. Each non-empty
            // column is handled by its position, and the start columns are 1, 2, 4, 6, 8, 9, 10,
            // 11 and 12.
            for (int row=4;row<rows;row++)
            {
                // skip rows already read as continuation lines
                if (row<=continues) continue;
                Address currentContact =  null;
                for (int col=1; col<cols;col++)
                {
                    Cell cell = sheet.getCell(col, row);
                    if (!cell.getContents().isEmpty())
                    {	
                        int old = col;
                        if (col==1) 
                        {
                            // The row index becomes the map key. Adding the row to the timestamp
                            // gives different values to rows read within the same millisecond.
                            String key = String.valueOf(row);
                            String name = cell.getContents();
                            currentContact = new Address(key, 999, String.valueOf(System.currentTimeMillis()+row));
                            currentContact.setFullName(name);
                            contacts.put(key, currentContact);

                        }
                        else if (col==2)
                        {
                            // Column 2 holds the address and column 3 its type. A row needs a name
                            // in column 1; otherwise currentContact is null here, the read throws,
                            // and the catch ends the whole pass.
                            currentContact = readAddress(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            // col now points at the type column. isRowContinued checks col-1, the
                            // address column, of the next row, and the continuation reads also use
                            // col-1.
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readAddress(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            // Example: a contact on row 5 with addresses on rows 5 to 7 and phones
                            // on rows 5 and 6. The address loop sets continues to 7, the phone
                            // loop leaves it at 7, and the outer loop skips rows 6 and 7.
                            if (continues<r)
                            {
                                continues=r;
                            }
                            // old+1 is the type column, and the for loop's increment then moves on
                            // to column 4, so the type column is never visited as a field of its
                            // own.
                            col=old+1;// skip to next column

                        }
                        else if (col==4)
                        {
                            // Column 4 holds the number and column 5 its type, with the same
                            // continuation handling as addresses.
                            currentContact = readPhoneValue(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readPhoneValue(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                            col=old+1;// skip to next column
                        }
                        else if (col==6)
                        {
                            // Column 6 holds the email and column 7 its type; the loop then moves
                            // on to column 8.
                            currentContact = readEmail(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readEmail(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                            col=old+1;// skip to next column
                        }
                        else if (col==8)
                        {
                            // Groups and notes each take one cell and are not followed down the
                            // rows.
                            currentContact = readGroups(sheet, col, row, currentContact, context);
                        }
                        else if (col==9)
                        {
                            currentContact = readNotes(sheet, col, row, currentContact);
                        }
                        else if (col==10)
                        {
                            // Messenger uses a single column, so col is set back to old and the
                            // increment moves straight on to column 11.
                            currentContact = readMessenger(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                if (row<sheet.getRows())
                                {
                                    r++;
                                    currentContact = readMessenger(sheet, col-1, r, currentContact);
                                    contacts.put(currentContact.getContactId(), currentContact);
                                }

                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                            col=old;// skip to next column
                        }
                        else if (col==11)
                        {
                            // Website also uses one column; resetting col to old leads on to
                            // column 12.
                            currentContact = readWebsite(sheet, col,row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readWebsite(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                            col=old;// skip to next column
                        }
                        else if (col==12)
                        {
                            // Column 12 holds the date text and column 13 its type; old+1 makes
                            // the loop continue at column 14.
                            currentContact = readDate(sheet, col,row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readDate(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                            col=old+1;// skip to next column
                        }
                        else
                        {
                            // Any other non-empty column ends the row. This includes a type column
                            // that is reached because its value column was empty.
                            break;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            // An exception ends the whole pass, but contacts already put in the map are kept.
            e.printStackTrace();
            Logger.error(TAG, "readthePrintVersion Exception" + e);
        }
    }

    /**
     * Returns true when row r+1 exists and its cell in column col-1 is not empty; a null cell also
     * counts as continued. With 10 rows and r = 9 there is no next row, so the result is false.
     * Callers pass the column after the value column, so col-1 is the value column itself.
     */
    private static boolean isRowContinued(int r, int col, Sheet sheet)
    {
        boolean yes = false;
        Logger.debug(TAG, "rows :" + sheet.getColumns());
        int rows = sheet.getRows();
        if (rows>r+1)
        {
            Cell next = sheet.getCell(col-1, r+1);
            if (next!=null)
            {
                if (!next.getContents().isEmpty())
                {
                    yes = true;
                }
            }
            else
            {
                yes = true;
            }
        }
        return yes;
    }

    @SuppressWarnings("unused")
    private static void readBackupVersion(Sheet sheet, Context context)
    {
        try 
        {
            int rows = sheet.getRows();
            int cols = sheet.getColumns();
            int continues = 0;
            // Reading starts at row 2 and column 0. Column 0 is read before the name in column 1
            // and supplies its key; if column 0 is empty, the key stays null.
            for (int row=2;row<rows;row++)
            {
                // skip rows already read as continuation lines
                if (row<=continues) continue;
                Address currentContact = null;
                String key=null;
                for (int col=0; col<cols;col++)
                {
                    Cell cell = sheet.getCell(col, row);
                    if (!cell.getContents().isEmpty())
                    {
                        if (col==0)
                        {
                            key = cell.getContents();
                        }
                        else if (col==1) 
                        {
                            String name = cell.getContents();
                            currentContact = new Address(key, 999, String.valueOf(System.currentTimeMillis()+row));
                            currentContact.setFullName(name);
                            contacts.put(key, currentContact);
                        }
                        else if (col==2)
                        {
                            // Columns 2, 3 and 4 hold address, type and coordinates. Continuation
                            // rows are read from the same three columns.
                            currentContact = readLocation(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readLocation(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                            // Together with the earlier increment and the loop's own, this moves
                            // on to column 5, past the type and coordinates columns.
                            col++; // skip the coordinates column
                        }
                        else if (col==5)
                        {
                            // Column 5 holds the number and column 6 its type. Leaving col at 6
                            // lets the loop continue at column 7.
                            currentContact = readPhoneValue(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readPhoneValue(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                        }
                        else if (col==7)
                        {
                            // Column 7 holds the email and column 8 its type; the loop then
                            // continues at column 9.
                            currentContact = readEmail(sheet, col, row, currentContact);
                            contacts.put(currentContact.getContactId(), currentContact);
                            col++; // skip to next column
                            int r=row;
                            while (isRowContinued(r,col, sheet))
                            {
                                r++;
                                currentContact = readEmail(sheet, col-1, r, currentContact);
                                contacts.put(currentContact.getContactId(), currentContact);
                            }
                            if (continues<r)
                            {
                                continues=r;
                            }
                        }
                        else if (col==9)
                        {
                            currentContact = readGroups(sheet, col, row, currentContact, context);
                        }
                        else if (col==10)
                        {
                            // Notes in column 10 are the last field read; break ends the row here.
                            readNotes(sheet, col, row, currentContact);
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Only a message is logged. Rows read before the failure stay in the map.
            Logger.error(TAG, "readtheBackupVersion Exception");
        }
    }

    /**
     * Address in col, type in col+1; coordinates are always 0,0.
     */
    private static Address readAddress(Sheet sheet, int col, int row, Address target)
    {
        String address = sheet.getCell(col, row).getContents();
        String type = sheet.getCell(col+1, row).getContents();
        target.addAddress(address, type, 0.0, 0.0, 0);
        return target;
    }

    private static Address readPhoneValue(Sheet sheet, int col, int row, Address target)
    {
        // The value comes from col and the type from col+1, both as the cell's display text.
        // readEmail and readDate follow the same pattern.
        String val = sheet.getCell(col, row).getContents();
        String type = sheet.getCell(col+1, row).getContents();
        target.addPhone(val, type, 0);
        return target;

    }

    private static Address readEmail(Sheet sheet, int col, int row, Address target)
    {
        String val = sheet.getCell(col, row).getContents();
        String type = sheet.getCell(col+1, row).getContents();
        target.addEmail(val, type, 0);
        return target;
    }

    private static Address readDate(Sheet sheet, int col, int row, Address target)
    {
        // The date is passed on as the cell's text, without parsing.
        String val = sheet.getCell(col, row).getContents();
        String type = sheet.getCell(col+1, row).getContents();
        target.addDate(val, type);
        return target;
    }

    private static Address readMessenger(Sheet sheet, int col, int row, Address target)
    {
        // Messenger and website entries have no type column.
        String val = sheet.getCell(col, row).getContents();
        target.addMessenger(val);
        return target;
    }

    private static Address readWebsite(Sheet sheet, int col, int row, Address target)
    {
        String val = sheet.getCell(col, row).getContents();
        target.addWebsite(val);
        return target;
    }
    private static Address readNotes(Sheet sheet, int col, int row, Address target)
    {
        // Each reader calls this at most once per row.
        String val = sheet.getCell(col, row).getContents();
        target.setNotes(val);
        return target;
    }
}
