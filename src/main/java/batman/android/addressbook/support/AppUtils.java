/*
 * Static helpers for the address-book screens. They turn a contact's phone, email and address JSON
 * into short or multi-line summaries, filter and sort contact lists, show toasts, hide the
 * keyboard and apply the stored theme. They also start share and feedback intents and move cached
 * contacts into the database. The only shared state is a lazily cached app icon. Most methods
 * catch their own exceptions and log them, returning null, false or a partial result instead of
 * throwing.
 */
package batman.android.addressbook.support;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import jxl.write.WriteException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.database.AddressDao;
import batman.android.addressbook.export.ExcelExporter;
import batman.android.addressbook.permission.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Log tag for every Logger call in this class except the file-not-found message in
     * loadBitmapFromFile.
     */
    private static final String TAG = "m";
    /**
     * Filled by getWhatsAppIcon on its first successful lookup and kept for the life of the
     * process. It stays null while the lookup fails.
     */
    private static Drawable whatsAppIcon;

    /**
     * Returns the stored address count, the same figure RatePrompt compares with its
     * threshold.
     */
    public static int getStoredCount(Context context) {
        return AddressCache.getInstance().getStoredAddressCount(context);
    }

    /**
     * Sorts the caller's array in place and returns one more than the larger of lastId and the
     * highest used id. For example, {4, 9, 2} with lastId 5 sorts to {2, 4, 9} and returns 10,
     * while lastId 12 returns 13. An empty array throws ArrayIndexOutOfBoundsException. A maximum
     * of Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public static int nextFreeId(int[] usedIds, int lastId) {
        Arrays.sort(usedIds);
        int largestId = usedIds[usedIds.length - 1];

        // When lastId equals the largest id, the else branch gives the same result.
        if (lastId > largestId)
            return (lastId + 1);
        else
            return (largestId + 1);
    }

    /**
     * Decodes a bitmap from a file in the app's private files directory, resolved through
     * getFileStreamPath. It returns null when the file is missing or reading fails, and
     * BitmapFactory also returns null for data it cannot decode.
     */
    public static Bitmap loadBitmapFromFile(String fileName, Context ctxt) {
        try {
            File filePath = ctxt.getFileStreamPath(fileName);
            FileInputStream fi = new FileInputStream(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fi);
            fi.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            Logger.debug("ADebugTag", "File not found.");
            return null;
        } catch (IOException e) {
            Logger.error(TAG, "IOException: " + e);
            return null;
        }
    }

    /**
     * Fills a new DisplayMetrics from the activity window's default display.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        return displaymetrics;
    }

    /**
     * Milliseconds since the epoch as a decimal string, e.g. usable as a unique-ish name.
     */
    public static String currentTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }

    // Takes the first word of the first non-empty entry, checked in the order 2, 3, 1, 4
    public static String getFirstNameToken(SparseArray<String> displayNameArray) {
        // Stays null when the array is null or empty, or when every checked entry is blank.
        String firstName = null;
        String displayName;
        // SparseArray.get returns null for an absent key. If a key is checked before a non-blank
        // one is found and it is absent, trim throws and the empty catch returns null. For
        // example, a missing key 2 gives null even when key 3 holds a name.
        try {
            if (displayNameArray != null && displayNameArray.size() > 0) {
                if (displayNameArray.get(2).trim().length() > 0) {
                    displayName = displayNameArray.get(2).trim();
                } else if (displayNameArray.get(3).trim().length() > 0) {
                    displayName = displayNameArray.get(3).trim();
                } else if (displayNameArray.get(1).trim().length() > 0) {
                    displayName = displayNameArray.get(1).trim();
                } else if (displayNameArray.get(4).trim().length() > 0) {
                    displayName = displayNameArray.get(4).trim();
                } else {
                    return firstName;
                }
                // StringTokenizer splits on whitespace by default, so " Ann Marie Lee " trims to
                // "Ann Marie Lee" and yields "Ann".
                StringTokenizer strTokens = new StringTokenizer(displayName);
                if (strTokens.hasMoreTokens())
                    firstName = strTokens.nextToken();

            }
        } catch (Exception e) {

        }

        return firstName;
    }

    /**
     * Builds newline-terminated lines from the phone, email and address JSON in that order, taking
     * at most the first two entries of each. It stops as soon as two sections have been counted. A
     * section counts only when its whole parse succeeds. An empty array makes get(0) throw, which
     * is logged, and the section is skipped. If the second entry lacks its key, the first value is
     * already appended but the section is not counted.
     */
    public static String formatAddressGridFull(Contact contact) {

        // A null contact gives null, but a contact with nothing usable gives an empty string.
        String gridString = "";
        if (contact == null)
            return null;
        int fieldCount = 0;
        if (contact.getPhoneJson() != null) {
            try {
                JSONObject _jObj = new JSONObject(contact.getPhoneJson());
                JSONArray jPhoneArr = _jObj.getJSONArray("complete_phone");
                if (jPhoneArr != null && jPhoneArr.length() > 1) {
                    JSONObject jobj = (JSONObject) jPhoneArr.get(0);
                    gridString += jobj.getString("phone") + "\n";
                    jobj = (JSONObject) jPhoneArr.get(1);
                    gridString += jobj.getString("phone")+ "\n";
                } else {
                    JSONObject jobj = (JSONObject) jPhoneArr.get(0);
                    gridString += jobj.getString("phone") + "\n";
                }
                fieldCount++;
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }

        if (fieldCount > 1)
            return gridString;

        if (contact.getEmailJson() != null) {
            try {
                JSONObject _jObj = new JSONObject(contact.getEmailJson());
                JSONArray jArr = _jObj.getJSONArray("complete_email");
                if (jArr != null && jArr.length() > 1) {
                    JSONObject jobj = (JSONObject) jArr.get(0);
                    gridString += jobj.getString("email")+ "\n";
                    jobj = (JSONObject) jArr.get(1);
                    gridString += jobj.getString("email")+ "\n";
                } else {
                    JSONObject jobj = (JSONObject) jArr.get(0);
                    gridString += jobj.getString("email")+ "\n";
                }
                fieldCount++;
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }

        // Returns once phone and email were both counted. For example, three phones and one email
        // give "p1\np2\ne1\n".
        if (fieldCount > 1)
            return gridString;

        if (contact.getAddressJson() != null) {
            try {
                JSONObject _jObj = new JSONObject(contact.getAddressJson());
                JSONArray jArr = _jObj.getJSONArray("complete_address");
                if (jArr != null && jArr.length() > 1) {
                    JSONObject jobj = (JSONObject) jArr.get(0);
                    gridString += jobj.getString("address")+ "\n";
                    jobj = (JSONObject) jArr.get(1);
                    gridString += jobj.getString("address")+ "\n";
                } else {
                    JSONObject jobj = (JSONObject) jArr.get(0);
                    gridString += jobj.getString("address")+ "\n";
                }
                fieldCount++;
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }

        // Two of the three sections succeeded, so group text is left out.
        if (fieldCount > 1)
            return gridString;

        // Reached only when at most one section was counted. The line appended comes from
        // getGroupsText, while the check is on getGroups.
        if (contact.getGroups() != null) {
            gridString += contact.getGroupsText() + "\n";
        }
        return gridString;
    }

    /**
     * Keeps the contacts whose lowercased display name, address JSON, space-stripped phone JSON
     * and lowercased email JSON, joined by spaces, contain the lowercased query. Matching runs on
     * the raw JSON text. searchText, addressList and every display name must be non-null, or a
     * NullPointerException escapes. The result is a new list in input order.
     */
    public static ArrayList<Contact> searchAddresses(String searchText, ArrayList<Contact> addressList, Context ctxt) {
        AddressCache.getInstance();

        ArrayList<Contact> resultList = new ArrayList<>();
        // Lowercasing both sides makes the match case-insensitive, so "ann" finds "Joanne".
        String _filterText = searchText.toLowerCase();
        for (Contact _contact : addressList) {
            String _displayName = _contact.getDisplayName();
            String _contactString = _displayName.toLowerCase();

            String _address = _contact.getAddressJson() != null ? _contact.getAddressJson() : "";
            _address = _address.toLowerCase();

            String _phone = _contact.getPhoneJson() != null ? _contact.getPhoneJson() : "";
            // Spaces are removed from the stored phone text, so a stored "555 1234" matches the
            // query "5551234".
            _phone = _phone.replace(" ", "");
            Logger.debug(TAG, "_phone :" + _phone);
            String _email = _contact.getEmailJson() != null ? _contact.getEmailJson().toLowerCase() : "";
            if (_address != null)
                _contactString += " " + _address;
            if (_phone != null)
                _contactString += " " + _phone;
            if (_email != null)
                _contactString += " " + _email;

            // The match runs over the joined string, so a query could also span the space between
            // two fields.
            if (_contactString.contains(_filterText))
                resultList.add(_contact);
        }

        return resultList;
    }

    /**
     * Sorts the given list in place by display name, ignoring case, and returns that same list. A
     * null list gives null.
     */
    public static ArrayList<Contact> sortByName(ArrayList<Contact> addressList, Context ctxt) {
        if (addressList == null)
            return null;
        Collections.sort(addressList,
                new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByName((Contact) o1, (Contact) o2);
                    }

                    private int compareByName(Contact r1, Contact r2) {
                        try {
                            // If either display name is null, the exception is caught and the pair
                            // counts as equal. Lowercasing uses the default locale.
                            return r1.getDisplayName().toLowerCase().compareTo(r2.getDisplayName().toLowerCase());
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
        return addressList;
    }

    /**
     * Copies the set into a new list in the set's iteration order; null stays null.
     */
    public static ArrayList<String> toArrayList(Set<String> set) {
        if (set == null)
            return null;
        ArrayList<String> array = new ArrayList<>();
        array.addAll(set);
        return array;
    }

    /**
     * Duplicates collapse and order is lost; null stays null.
     */
    public static Set<String> toHashSet(ArrayList<String> list) {
        if (list == null)
            return null;
        return new HashSet<>(list);
    }

    /**
     * Hides the soft keyboard shown for the given field. Failures, such as a null activity or
     * field, are logged instead of thrown.
     */
    public static void hideKeyboard(Activity mAct, EditText mSearchEdit) {
        try {
            InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        } catch (Exception e) {
            Logger.error(TAG, "hideKeyBoard Exception: " + e);
        }

    }

    /**
     * Shows a short toast raised above the bottom edge by the size90dp dimension. getDimension
     * returns that dimension in pixels, and the cast truncates it.
     */
    public static void showShortToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        int height = (int) context.getResources().getDimension(R.dimen.size90dp);
        toast.setGravity(Gravity.BOTTOM, 0, height);
        toast.show();
    }

    /**
     * True only when the text parses as a JSON object, so an array text such as "[1]" gives false.
     */
    public static boolean isValidJson(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Returns the exporter's own result, or false after logging any exception from it. The
     * specific catches come before the general one, so each failure type gets its own log message.
     */
    public static boolean exportAddresses(ArrayList<Contact> addresses, Context context, String filePath, int requester) {
        ExcelExporter exporter = new ExcelExporter(filePath, addresses, context, requester);
        try {
            return exporter.saveToFile();
        } catch (WriteException w) {
            Logger.error(TAG, "WriteException: " + w);
        } catch (IOException e) {
            Logger.error(TAG, "IOException: " + e);
        } catch (Exception e) {
            Logger.error(TAG, "Exception: " + e);
        }
        return false;
    }

    /**
     * Looks up the icon of the package named in the call once and serves the cached drawable
     * afterwards. If the package is not installed it returns null, and the next call tries again.
     */
    public static Drawable getWhatsAppIcon(Context context) {
        Drawable icon = null;
        try {
            if (whatsAppIcon == null)
                whatsAppIcon = context.getPackageManager().getApplicationIcon("com.whatsapp");
            icon = whatsAppIcon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Returns a single value with no newline: the first phone, or else the first email, or else
     * the first address. When none of these is found, it falls back to group text and extra JSON.
     * For example, a contact with an empty phone array and one email returns just that email.
     */
    public static String formatAddressGridShort(Contact contact) {
        String gridString = "";
        if (contact == null)
            return null;
        int fieldCount = 0;
        if (contact.getPhoneJson() != null) {
            try {
                JSONObject _jObj = new JSONObject(contact.getPhoneJson());
                JSONArray jPhoneArr = _jObj.getJSONArray("complete_phone");
                // The length check lets an empty array fall through to the next section without an
                // exception.
                if (jPhoneArr != null && jPhoneArr.length() > 0) {
                    JSONObject jobj = (JSONObject) jPhoneArr.get(0);
                    gridString += jobj.getString("phone");
                    fieldCount++;
                }
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }

        if (fieldCount > 0)
            return gridString;

        if (contact.getEmailJson() != null) {
            try {
                JSONObject _jObj = new JSONObject(contact.getEmailJson());
                JSONArray jArr = _jObj.getJSONArray("complete_email");
                if (jArr != null && jArr.length() > 0) {
                    JSONObject jobj = (JSONObject) jArr.get(0);
                    gridString += jobj.getString("email");

                    fieldCount++;
                }
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }

        if (fieldCount > 0)
            return gridString;

        if (contact.getAddressJson() != null) {
            try {
                JSONObject _jObj = new JSONObject(contact.getAddressJson());
                JSONArray jArr = _jObj.getJSONArray("complete_address");
                if (jArr != null && jArr.length() > 0) {
                    JSONObject jobj = (JSONObject) jArr.get(0);
                    gridString += jobj.getString("address");
                    fieldCount++;
                }
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }

        if (fieldCount > 0)
            return gridString;

        // Only reached with nothing counted. Group text and then the raw extra JSON are appended
        // when present, with no separator between them.
        try {
            if (contact.getGroups() != null)
                gridString += contact.getGroupsText();

            if (fieldCount > 0)
                return gridString;

            if (contact.getExtraJson() != null)
                gridString += contact.getExtraJson();
        } catch (Exception e) {
            Logger.error(TAG, "formatAddressGrid Exception: " + e);
        }
        return gridString;
    }

    /**
     * Copies each contact's display name into its full name on the same objects, and returns a new
     * list holding those objects. If anything throws, such as a null list or a null element, it
     * logs the error and returns the argument.
     */
    public static ArrayList<Contact> fillFirstLastNames(ArrayList<Contact> addresses) {

        try {
            ArrayList<Contact> addresses2 = new ArrayList<>();
            for (Contact addr : addresses) {
                addr.setFullName(addr.getDisplayName());
                addresses2.add(addr);
            }
            return addresses2;
        } catch (Exception e) {
            Logger.error(TAG, "createFirstLastNames Exception: " + e);
        }
        return addresses;
    }

    /**
     * Same placement as showShortToast, but uses LENGTH_LONG.
     */
    public static void showLongToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        int height = (int) context.getResources().getDimension(R.dimen.size90dp);
        toast.setGravity(Gravity.BOTTOM, 0, height);
        toast.show();
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only media gives false.
     */
    public static boolean isExternalStorageMounted() {
        // Get the external storage state.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        else
            return false;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The returned flag is
     * whatever PermissionHelper.requestIfNeeded reports for the write-storage permission with
     * request code 1001.
     */
    public static boolean requestStoragePermission(Context context) {
        // Request any required permission.
        String[] storagePermissions = new String[]{WRITE_EXTERNAL_STORAGE};
        PermissionHelper phelp = new PermissionHelper((Activity) context, storagePermissions, 1001);
        return phelp.requestIfNeeded();
    }

    /**
     * Primary locale of the current resource configuration, or null for a null context.
     */
    public static Locale getLocale(Context context) {
        if (context != null)
            return context.getResources().getConfiguration().locale;
        else
            return null;
    }

    /**
     * Loads the contacts cached under "Stored_addresses" and sets each full name from its display
     * name before handing them to AddressDao.migrateAddresses. If the cached list is null,
     * fillFirstLastNames returns null, and the size() call throws. That exception is caught and
     * logged like any other failure, so nothing is migrated.
     */
    public static void updateDatabase(Context mContext) {
        try {
            AddressCache addrCache = AddressCache.getInstance();
            ArrayList<Contact> addrCached = addrCache.getAddressesForKey("Stored_addresses", mContext);
            addrCached = AppUtils.fillFirstLastNames(addrCached);
            Logger.debug(TAG, "updateDatabase addressList size: " + addrCached.size());
            AddressDao adao = new AddressDao(mContext);
            adao.migrateAddresses(addrCached);
        } catch (Exception e) {
            Logger.error(TAG, "updateDatabase Exception: " + e);
        }
    }

    /**
     * Walks the contacts cached under "Stored_addresses" and saves each one back after setting its
     * color. An exception stops the loop, and contacts saved before it keep their new color.
     */
    public static void migrateColorsToDb(Context mContext) {
        try {
            AddressCache addrCache = AddressCache.getInstance();
            ArrayList<Contact> addrList = addrCache.getAddressesForKey("Stored_addresses", mContext);
            for (Contact _addr : addrList) {
                // Each contact's color is taken from an int preference keyed by its contact
                // id, and the contact is saved back to the cache.
                _addr.setColor(addrCache.getIntPreference(_addr.getContactId(), mContext));
                addrCache.saveAddress(_addr, mContext);
            }
        } catch (Exception e) {
            Logger.error(TAG, "migrateColorsToDB Exception: " + e);
        }

    }

    /**
     * True while a network is connected or still connecting, and false when there is no active
     * network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Maps the cached sort order to a label: 3 gives date-wise, 2 gives last name, and any other
     * value gives first name.
     */
    public static String getSortLabel(Context ctxt) {
        String label = "";
        int sortOrder = AddressCache.getInstance().getSortingOrder(ctxt);
        if (sortOrder == 3)
            label = ctxt.getResources().getString(R.string.date_wise);
        else if (sortOrder == 2)
            label = ctxt.getResources().getString(R.string.last_name);
        else
            label = ctxt.getResources().getString(R.string.first_name);
        return label;
    }

    /**
     * Sends the app's store-listing link as plain text through ACTION_SEND, without a chooser. If
     * startActivity fails, for example because no app handles the intent, the error is logged.
     */
    public static void shareApp(Context mContext) {
        try {
            String shareBody = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName();
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("text/plain");
            mContext.startActivity(sharingIntent);
        } catch (Exception e) {
            Logger.error(TAG, "sharetheApp Exception: " + e);
        }
    }

    /**
     * Opens a mailto view intent addressed to the feedback mailbox. The subject is the app name
     * followed by the feedback string, and the body starts with the installed version name. If the
     * version lookup fails, the body is left out but the intent still starts.
     */
    public static void sendFeedback(Context mContext) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:?"));
            String[] recipients = new String[1];
            recipients[0] = "feedback@mail.example";
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.app_name) + " " + mContext.getResources().getString(R.string.feedback));
            try {
                String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                intent.putExtra(Intent.EXTRA_TEXT, "App version:" + versionName + "\n\n");
            } catch (PackageManager.NameNotFoundException e) {
            }
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "feedback Exception: " + e);
        }
    }

    /**
     * Compares the stored theme color with eight color resources and sets the matching style. An
     * unmatched color returns without calling setTheme. Android applies a theme set this way only
     * to views inflated after the call.
     */
    public static void applyTheme(Context context) {
        // With nothing stored this is ColorPrimary, which selects AppTheme.
        int color = PrefStore.getInstance().getThemeColor(context);
        int themeId;
        if (color == ContextCompat.getColor(context, R.color.black))
            themeId = R.style.BlackTheme;
        else if (color == ContextCompat.getColor(context, R.color.ColorPrimary))
            themeId = R.style.AppTheme;
        else if (color == ContextCompat.getColor(context, R.color.dark_green))
            themeId = R.style.DarkGreenTheme;
        else if (color == ContextCompat.getColor(context, R.color.orange))
            themeId = R.style.OrangeTheme;
        else if (color == ContextCompat.getColor(context, R.color.red))
            themeId = R.style.RedTheme;
        else if (color == ContextCompat.getColor(context, R.color.dark_grey))
            themeId = R.style.DarkGreyTheme;
        else if (color == ContextCompat.getColor(context, R.color.violet))
            themeId = R.style.VioletTheme;
        else if (color == ContextCompat.getColor(context, R.color.blue))
            themeId = R.style.BlueTheme;
        else
            return;
        context.setTheme(themeId);
    }
}
