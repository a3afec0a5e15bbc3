/*
 * A single shared object reads and writes the app's default SharedPreferences: login flag, device
 * id, registration token, prices, selected account and per-account settings. Per-account keys are
 * the selected account name followed by a suffix. Some methods fall back to an unprefixed key when
 * no account is selected, while the others concatenate the name as it is, including null. The
 * device id, theme color and selected account name are also cached in memory.
 * setSelectedAccountName clears the cached theme color so that it is read again for the new
 * account. Writes use apply, except setUserStateSync, which uses commit.
 */
package batman.android.addressbook.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import batman.android.addressbook.R;

public class PrefStore {

    private static PrefStore mPrefStoreInstance;
    /**
     * Set only by setDeviceId. getDeviceId does not store what it reads, so it keeps reading
     * preferences until a set happens.
     */
    private String mDeviceId = null;
    private int mThemeColor = -1;
    /**
     * Cached after the first non-null read. If nothing is stored it stays null, and every call
     * reads the preferences again.
     */
    private String mSelectedAccountName = null;

    public static synchronized PrefStore getInstance() {
        if (mPrefStoreInstance == null)
            mPrefStoreInstance = new PrefStore();
        return mPrefStoreInstance;
    }

    //Store user Login status
    public boolean isUserLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("user_login_status", false);
    }

    /**
     * The Boolean is unboxed by putBoolean, so null throws NullPointerException.
     */
    public void setUserLoginStatus(Boolean status, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("user_login_status", status);

        editor.apply();
    }

    //Store latest address update timestamp
    public long getLatestAddressUpdateTimestamp(Context context) {
        String selectedAccount = getSelectedAccountName(context);
        // The account name is concatenated even when null, so with no account selected the key is
        // "null_Latest_address_update_timestamp". The default is 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(selectedAccount + "_Latest_address_update_timestamp", 0);
    }

    public void setLatestAddressUpdateTimestamp(long timestamp, Context context) {
        String selectedAccount = getSelectedAccountName(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putLong(selectedAccount + "_Latest_address_update_timestamp", timestamp);

        editor.apply();
    }

    //Store user state; without a selected account the unprefixed key is used
    public int getUserState(Context context) {
        String selectedAccount = getSelectedAccountName(context);
        // The default state is 1 when nothing is stored under the chosen key.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(selectedAccount != null ? selectedAccount + "_user_state" : "user_state", 1);
    }

    public void setUserState(Context context, int state) {
        String selectedAccount = getSelectedAccountName(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(selectedAccount != null ? selectedAccount + "_user_state" : "user_state", state);

        editor.apply();
    }

    public int getThemeColor(Context context) {
        // -1 marks "not loaded". Opaque white (0xFFFFFFFF) is also -1 as an int, so a stored white
        // is read again on every call. Once loaded, only setThemeColor changes the cached value,
        // until setSelectedAccountName drops it.
        if (mThemeColor == -1) {
            String selectedAccount = getSelectedAccountName(context);
            // The key is per account when one is selected. The default is the ColorPrimary
            // resource resolved for this context.
            mThemeColor = PreferenceManager.getDefaultSharedPreferences(context).getInt(selectedAccount != null ? selectedAccount + "_THEME_COLOR" : "THEME_COLOR", ContextCompat.getColor(context, R.color.ColorPrimary));
        }
        return mThemeColor;
    }

    public void setThemeColor(Context context, int color) {
        String selectedAccount = getSelectedAccountName(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(selectedAccount != null ? selectedAccount + "_THEME_COLOR" : "THEME_COLOR", color);

        editor.apply();

        // Updating the cache right away means getThemeColor returns the new color without waiting
        // for apply.
        mThemeColor = color;
    }

    /**
     * Returns the cached id when one was set in this process, and otherwise the stored value or
     * null.
     */
    public String getDeviceId(Context context) {
        if (mDeviceId != null)
            return mDeviceId;
        else
            return PreferenceManager.getDefaultSharedPreferences(context).getString("deviceId", null);
    }

    public void setDeviceId(String deviceId, Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("deviceId", deviceId);

        editor.apply();

        mDeviceId = deviceId;
    }

    /**
     * Every per-account key in this class is built from the name returned here.
     */
    public String getSelectedAccountName(Context context) {
        if (mSelectedAccountName == null)
            mSelectedAccountName = PreferenceManager.getDefaultSharedPreferences(context).getString("selected_account_name", null);
        return mSelectedAccountName;
    }

    /**
     * Changes the stored preference and the name cached by getSelectedAccountName.
     */
    public void setSelectedAccountName(String selectedAccountName, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("selected_account_name", selectedAccountName);

        editor.apply();

        mSelectedAccountName = selectedAccountName;
        // Resetting to -1 makes the next getThemeColor read the newly selected account's color.
        mThemeColor = -1;
    }

    public String getSelectedDisplayName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("selected_display_name", null);
    }

    public void setSelectedDisplayName(String displayName, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("selected_display_name", displayName);

        editor.apply();
    }

    /**
     * Any key with no stored value gives the same default price string.
     */
    public String getStoredPrice(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "4.99 $");
    }

    public String getRegistrationToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("registration_Token", null);
    }

    /**
     * Stores any string under any key, so the caller chooses keys that don't clash with the fixed
     * ones used here.
     */
    public void setPreference(String key, String value, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString(key, value);

        editor.apply();
    }

    public void setRegistrationToken(String registrationToken, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("registration_Token", registrationToken);

        editor.apply();
    }

    /**
     * commit writes synchronously and blocks until done. The key is always account-prefixed, the
     * same one getAccountUserState reads.
     */
    public void setUserStateSync(Context context, int state) {
        String selectedAccount = getSelectedAccountName(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(selectedAccount + "_user_state", state);

        editor.commit();
    }

    public int getAccountUserState(Context context) {
        String selectedAccount = getSelectedAccountName(context);
        // Always uses the prefixed key, with 1 as the default. With an account selected it reads
        // the same value as getUserState.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(selectedAccount + "_user_state", 1);
    }

    public boolean isNeverAskUserAboutSync(Context context) {
        String selectedAccount = getSelectedAccountName(context);
        // Per-account flag, false until set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(selectedAccount + "_never_ask_user_aboutsync", false);
    }

    public void setNeverAskUserAboutSync(Context context, boolean neverAsk) {
        String selectedAccount = getSelectedAccountName(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(selectedAccount + "_never_ask_user_aboutsync", neverAsk);

        editor.apply();
    }
}
