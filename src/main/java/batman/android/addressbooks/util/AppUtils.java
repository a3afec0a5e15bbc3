/*
 * Static helpers used across the address-book screens. They read counts, lists and the sort option
 * from the AddressCache singleton, and turn an Address's phone, email and address JSON into short
 * display text. They also filter and sort Address lists and wrap platform services: toasts, the
 * keyboard, connectivity, storage state, share and mail intents, and theme selection. Two
 * migration helpers read the cached "Stored_addresses" list and write it back, one through
 * AddressBookStore and one through the cache, address by address. Many methods catch exceptions
 * and log them through Logger, returning null, false or partial text instead of throwing.
 */
package batman.android.addressbooks.util;

import jxl.write.WriteException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.database.AddressBookStore;
import batman.android.addressbooks.export.ExcelExporter;
import batman.android.addressbooks.permissions.PermissionHelper;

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
    private final static String TAG = "AppUtils";
    /**
     * Application icon cached by getWhatsAppIcon after its first successful lookup and shared by
     * every later call. A failed lookup leaves it null, so the next call tries again.
     */
    private static Drawable whatsAppIcon;

    /**
     * Delegates to the AddressCache singleton and returns whatever count it reports for this
     * context.
     */
    public static int getStoredCount(Context context) {
        return AddressCache.getInstance().getStoredAddressCount(context);
    }

    /**
     * Returns one more than the larger of firstInt and the array's maximum. For example, {4, 9, 2}
     * with firstInt 5 gives 10, and with firstInt 12 gives 13. Arrays.sort reorders the caller's
     * array in place. An empty array throws ArrayIndexOutOfBoundsException when the last element
     * is read.
     */
    public static int nextIndex(int[] intArray, int firstInt) {
        Arrays.sort(intArray);
        int lastInt = intArray[intArray.length - 1];
        if (firstInt > lastInt)
            return ++firstInt;
        return ++lastInt;
    }

    public static Bitmap loadBitmap(String filename, Context context) {
        try {
            // Resolves the name inside the app's private files directory, and try-with-resources
            // closes the stream after decoding. The method returns null if the file is missing or
            // reading fails. decodeStream also returns null when the bytes are not a decodable
            // image.
            File file = context.getFileStreamPath(filename);
            try (FileInputStream in = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (FileNotFoundException e) {
            Logger.debug("ADebugTag", "File not found.");
            return null;
        } catch (IOException e) {
            Logger.error(TAG, "IOException: " + e);
            return null;
        }
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        // Fills a fresh DisplayMetrics from the default display of the activity's window.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static String getTimestamp() {
        // Milliseconds since the Unix epoch, as a decimal string.
        return String.valueOf(System.currentTimeMillis());
    }

    // Takes the first non-empty entry (keys 2, 3, 1, 4 in that order) and returns its first word.
    public static String getFirstToken(SparseArray<String> map) {
        // If a non-empty map lacks one of the keys checked, get returns null and the trim call
        // throws. The empty catch turns that into a null result.
        try {
            String entry = "";
            if (map != null && map.size() > 0) {
                if (map.get(2).trim().length() > 0)
                    entry = map.get(2);
                else if (map.get(3).trim().length() > 0)
                    entry = map.get(3);
                else if (map.get(1).trim().length() > 0)
                    entry = map.get(1);
                else if (map.get(4).trim().length() > 0)
                    entry = map.get(4);
                // entry stays empty only when all four candidates are blank after trimming, and
                // then null is returned. For example, {2: " ", 3: "  Ann Lee"} skips key 2 and
                // returns "Ann".
                if (!entry.isEmpty()) {
                    entry = entry.trim();
                    StringTokenizer st = new StringTokenizer(entry);
                    if (st.hasMoreTokens())
                        return st.nextToken();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds multi-line text from the phones, emails and addresses JSON, in that order, taking up
     * to two values from each array. Each value is followed by a newline. index counts the
     * sections that parsed fully, and once two have, the rest are skipped. If fewer than two
     * sections contributed, the joined groups line is added last. For example, phones ["1","2"]
     * and emails ["a"] give "1\n2\na\n".
     */
    public static String formatAddressGrid(Address address) {
        if (address == null)
            return null;
        String format = "";
        int index = 0;
        JSONArray jsonArray;
        if (address.getPhonesJson() != null) {
            try {
                // Expects an object whose "complete_phone" array holds objects with a "phone"
                // string. Bad JSON, a missing key or an empty array throws into the catch. A
                // section that fails after its first line keeps that line in format but does not
                // count toward index.
                jsonArray = new JSONObject(address.getPhonesJson()).getJSONArray("complete_phone");
                if (jsonArray != null && jsonArray.length() > 1) {
                    format += ((JSONObject) jsonArray.get(0)).getString("phone") + "\n";
                    format += ((JSONObject) jsonArray.get(1)).getString("phone") + "\n";
                } else {
                    format += ((JSONObject) jsonArray.get(0)).getString("phone") + "\n";
                }
                ++index;
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);

            }
        }
        if (index > 1)
            return format;
        if (address.getEmailsJson() != null) {
            try {
                jsonArray = new JSONObject(address.getEmailsJson()).getJSONArray("complete_email");
                if (jsonArray != null && jsonArray.length() > 1) {
                    format += ((JSONObject) jsonArray.get(0)).getString("email") + "\n";
                    format += ((JSONObject) jsonArray.get(1)).getString("email") + "\n";
                } else {
                    format += ((JSONObject) jsonArray.get(0)).getString("email") + "\n";
                }
                ++index;
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }
        if (index > 1)
            return format;
        if (address.getAddressesJson() != null) {
            try {
                jsonArray = new JSONObject(address.getAddressesJson()).getJSONArray("complete_address");
                if (jsonArray != null && jsonArray.length() > 1) {
                    format += ((JSONObject) jsonArray.get(0)).getString("address") + "\n";
                    format += ((JSONObject) jsonArray.get(1)).getString("address") + "\n";
                } else {
                    format += ((JSONObject) jsonArray.get(0)).getString("address") + "\n";
                }
                ++index;
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }
        if (index > 1)
            return format;
        // Reached only when fewer than two sections counted. joinGroups supplies the text.
        if (address.getGroups() != null)
            format += address.joinGroups() + "\n";
        return format;
    }


    /**
     * Matches the lowercased query as a substring of one string. That string joins the display
     * name with the raw addresses, phones and emails JSON text, so key names inside the JSON are
     * searched too. The context and cache are not consulted.
     */
    public static ArrayList<Address> filterAddresses(String query, ArrayList<Address> allAddresses, Context context) {
        AddressCache addressCache = AddressCache.getInstance();
        ArrayList<Address> filteredList = new ArrayList<Address>();
        query = query.toLowerCase();

        for (Address addr : allAddresses) {
            String addressName = addr.getDisplayName().toLowerCase();
            String address = "";
            if (addr.getAddressesJson() != null)
                address = addr.getAddressesJson().toLowerCase();

            String phone = "";
            if (addr.getPhonesJson() != null)
                phone = addr.getPhonesJson();

            // Spaces are removed from the phone text only, so a query "5551234" matches a stored
            // "555 1234". The phone text is not lowercased.
            phone = phone.replace(" ", "");

            Logger.debug(TAG, "phone :" + phone);

            String email = "";
            if (addr.getEmailsJson() != null)
                email = addr.getEmailsJson().toLowerCase();

            String targetable = addressName;
            if (address != null)
                targetable += " " + address;
            if (phone != null)
                targetable += " " + phone;
            if (email != null)
                targetable += " " + email;
            // An empty query matches every address, because every string contains the empty
            // string.
            if (targetable.contains(query))
                filteredList.add(addr);
        }
        return filteredList;
    }

    /**
     * Sorts the given list in place by lowercased display name and returns that same list. A
     * comparison that throws, for instance on a null display name, counts the pair as equal.
     */
    public static ArrayList<Address> sortByName(ArrayList<Address> list, Context context) {
        if (list == null)
            return null;
        Collections.sort(list, new Comparator<Address>() {
            public int compareAddresses(Address a1, Address a2) {
                try {
                    return a1.getDisplayName().toLowerCase().compareTo(a2.getDisplayName().toLowerCase());
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override
            public int compare(Address a1, Address a2) {
                return compareAddresses(a1, a2);
            }
        });
        return list;
    }

    /**
     * Copies the set into a new list in the set's iteration order. Null in gives null out.
     */
    public static ArrayList<String> toList(Set<String> strList) {
        if (strList == null)
            return null;
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(strList);
        return list;
    }

    public static Set<String> toSet(ArrayList<String> strList) {
        if (strList == null)
            return null;
        // Duplicates collapse, and HashSet keeps no order, so a round trip through toList may
        // reorder the strings.
        return new HashSet<String>(strList);
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        try {
            // Asks the input method service to hide the soft keyboard bound to the edit text's
            // window. Any exception is only logged.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            Logger.error(TAG, "hideKeyBoard Exception: " + e);
        }
    }

    public static void showShortToast(Context context, String txt) {
        Toast toast = Toast.makeText(context, txt, Toast.LENGTH_SHORT);
        // Places the toast at the bottom, raised by the size90dp dimension converted to pixels and
        // truncated to an int.
        toast.setGravity(Gravity.BOTTOM, 0, (int) context.getResources().getDimension(R.dimen.size90dp));
        toast.show();
    }

    public static boolean isValidJson(String json) {
        try {
            // Only a JSON object counts as valid. Array text such as "[1]" makes the JSONObject
            // constructor throw, so it returns false.
            new JSONObject(json);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Passes the exporter's own boolean result through. WriteException from jxl, IOException and
     * any other exception are logged and reported as false.
     */
    public static boolean exportContacts(ArrayList<Address> addressList, Context context, String filename, int option) {
        ExcelExporter excelExporter = new ExcelExporter(filename, addressList, context, option);
        try {
            return excelExporter.export();
        } catch (WriteException e) {
            Logger.error(TAG, "WriteException: " + e);
        } catch (IOException e) {
            Logger.error(TAG, "IOException: " + e);
        } catch (Exception e) {
            Logger.error(TAG, "Exception: " + e);
        }
        return false;
    }

    /**
     * Looks up the icon of the application installed under the fixed package name. If that package
     * is absent, the stack trace is printed and null is returned.
     */
    public static Drawable getWhatsAppIcon(Context context) {
        try {
            if (whatsAppIcon == null)
                whatsAppIcon = context.getPackageManager().getApplicationIcon("com.whatsapp");
            return whatsAppIcon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Single-line variant of formatAddressGrid. It returns the first phone if one exists,
     * otherwise the first email, otherwise the first address. Failing those, it returns the joined
     * groups followed by the raw JSON data when present, or "" when nothing is set.
     */
    public static String formatAddressSummary(Address address) {
        if (address == null)
            return null;
        int index = 0;
        String format = "";
        JSONArray jsonArray;
        if (address.getPhonesJson() != null) {
            try {
                jsonArray = new JSONObject(address.getPhonesJson()).getJSONArray("complete_phone");
                // Unlike the grid version, an empty array is tested here and simply adds nothing.
                if (jsonArray != null && jsonArray.length() > 0) {
                    format += ((JSONObject) jsonArray.get(0)).getString("phone");
                    ++index;
                }
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);

            }
        }
        if (index > 0)
            return format;
        if (address.getEmailsJson() != null) {
            try {
                jsonArray = new JSONObject(address.getEmailsJson()).getJSONArray("complete_email");
                if (jsonArray != null && jsonArray.length() > 0) {
                    format += ((JSONObject) jsonArray.get(0)).getString("email");
                    ++index;
                }
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }
        if (index > 0)
            return format;
        if (address.getAddressesJson() != null) {
            try {
                jsonArray = new JSONObject(address.getAddressesJson()).getJSONArray("complete_address");
                if (jsonArray != null && jsonArray.length() > 0) {
                    format += ((JSONObject) jsonArray.get(0)).getString("address");
                    ++index;
                }
            } catch (Exception e) {
                Logger.error(TAG, "formatAddressGrid Exception: " + e);
            }
        }
        if (index > 0)
            return format;
        // When both groups and raw JSON data exist they are concatenated with no separator between
        // them.
        try {
            if (address.getGroups() != null)
                format += address.joinGroups();
            if (index > 0)
                return format;
            if (address.getJsonData() != null)
                format += address.getJsonData();
        } catch (Exception e) {
            Logger.error(TAG, "formatAddressGrid Exception: " + e);
        }
        return format;
    }

    public static ArrayList<Address> fillFirstLastNames(ArrayList<Address> addressList) {
        // Full names are set on the caller's Address objects in place. If an exception occurs,
        // the input list reference is returned and may be only partly updated. A null input also
        // returns null.
        try {

            // On success the returned list is a new object, but it holds the same Address objects
            // in the same order.
            ArrayList<Address> contactList = new ArrayList<>();
            for (Address a : addressList) {
                a.setFullName(a.getDisplayName());
                contactList.add(a);
            }
            addressList = contactList;
        } catch (Exception e) {
            Logger.error(TAG, "createFirstLastNames Exception: " + e);
        }

        return addressList;
    }

    public static void showLongToast(Context context, String txt) {
        Toast toast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, (int) context.getResources().getDimension(R.dimen.size90dp));
        toast.show();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }


    /**
     * The context is cast to Activity, so any other context throws ClassCastException. It asks
     * PermissionHelper for write access to external storage with request code 1001 and returns
     * what ensurePermissions reports.
     */
    public static boolean requestStoragePermission(Context context) {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        PermissionHelper permissionHelper = new PermissionHelper((Activity) context, perms, 1001);
        return permissionHelper.ensurePermissions();
    }

    public static Locale getLocale(Context context) {
        // A null context yields null; otherwise the locale comes from the resource configuration.
        Locale locale = null;
        if (context != null)
            locale = context.getResources().getConfiguration().locale;
        return locale;
    }

    /**
     * Sets each cached address's full name to its display name, then hands the list to
     * upgradeAndInsertAddresses. If the cache returns null, fillFirstLastNames returns null and
     * the size log throws. Nothing is written, and the error is logged.
     */
    public static void updateDatabase(Context context) {
        try {
            AddressCache addrCache = AddressCache.getInstance();
            ArrayList<Address> addressList = addrCache.getAddressesForKey("Stored_addresses", context);
            addressList = fillFirstLastNames(addressList);
            Logger.debug(TAG, "updateDatabase addressList size: " + addressList.size());
            AddressBookStore store = new AddressBookStore(context);
            store.upgradeAndInsertAddresses(addressList);
        } catch (Exception e) {
            Logger.error(TAG, "updateDatabase Exception: " + e);
        }
    }

    /**
     * An exception on one address ends the loop. Addresses before it stay stored with their
     * colour, and later ones are not processed.
     */
    public static void migrateColorsToDatabase(Context context) {
        try {
            AddressCache addrCache = AddressCache.getInstance();
            ArrayList<Address> addressList = addrCache.getAddressesForKey("Stored_addresses", context);
            // Each address takes its colour from the int preference keyed by its contact id, and
            // is then stored back one at a time.
            for (Address a : addressList) {
                a.setColor(addrCache.getIntPref(a.getContactId(), context));
                addrCache.storeAddress(a, context);
            }

        } catch (Exception e) {
            Logger.error(TAG, "migrateColorsToDB Exception: " + e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network gives false; otherwise the result follows
        // isConnectedOrConnecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static String getSortLabel(Context context) {
        String label = "";
        int option = AddressCache.getInstance().getSortingOption(context);
        // Option 3 maps to the date label and 2 to the last-name label. Any other value, including
        // unknown ones, maps to the first-name label.
        if (option == 3)
            label = context.getResources().getString(R.string.date_wise);
        else if (option == 2)
            label = context.getResources().getString(R.string.last_name);
        else
            label = context.getResources().getString(R.string.first_name);
        return label;
    }

    public static void shareApp(Context context) {
        try {
            // The shared text is a link built from this app's package name. Without a chooser the
            // system resolves the target, and a failure such as no matching activity is only
            // logged.
            String shareBody = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("text/plain");
            context.startActivity(sharingIntent);
        } catch (Exception e) {
            Logger.error(TAG, "sharetheApp Exception: " + e);
        }

    }


    public static void sendFeedback(Context context) {
        try {
            // Opens a mailto: view intent with a fixed recipient and a subject made of the app
            // name and the feedback string.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:?"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "" + context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.feedback));
            String versionName = "";
            // If the package lookup fails, the mail still opens, just without the version body
            // text.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                intent.putExtra(Intent.EXTRA_TEXT, "App version:" + versionName + "\n\n");
            } catch (PackageManager.NameNotFoundException e) {
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "feedback Exception: " + e);
        }

    }

    /**
     * Compares the stored theme colour against colour resources in turn: black, primary, dark
     * green, orange, red, dark grey, violet, then blue. It applies the matching style. An
     * unmatched colour returns without calling setTheme, so the context keeps its current theme.
     * Like any setTheme call, it takes effect only if made before the views are inflated.
     */
    public static void applyTheme(Context context) {
        int color = UserPrefs.getInstance().getThemeColor(context);
        int black = ContextCompat.getColor(context, R.color.black);
        int theme;
        if (color == black)
            theme = R.style.BlackTheme;
        else if (color == ContextCompat.getColor(context, R.color.ColorPrimary))
            theme = R.style.AppTheme;
        else {
            // Colours are resolved only when the earlier comparisons fail, so later resources are
            // not read once a match is found.
            int darkGreen = ContextCompat.getColor(context, R.color.dark_green);
            if (color == darkGreen)
                theme = R.style.DarkGreenTheme;
            else {
                int orange = ContextCompat.getColor(context, R.color.orange);
                if (color == orange)
                    theme = R.style.OrangeTheme;
                else {
                    int red = ContextCompat.getColor(context, R.color.red);
                    if (color == red)
                        theme = R.style.RedTheme;
                    else {
                        int dark_grey = ContextCompat.getColor(context, R.color.dark_grey);
                        if (color == dark_grey)
                            theme = R.style.DarkGreyTheme;
                        else {
                            int violet = ContextCompat.getColor(context, R.color.violet);
                            if (color == violet)
                                theme = R.style.VioletTheme;
                            else if (color == ContextCompat.getColor(context, R.color.blue))
                                theme = R.style.BlueTheme;
                            else
                                return;
                        }
                    }
                }
            }
        }
        context.setTheme(theme);
    }
}
