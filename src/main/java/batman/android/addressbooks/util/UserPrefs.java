/*
 * Singleton wrapper over the default SharedPreferences for user and account settings. Many keys
 * are prefixed with the selected account name, which is itself read from preferences and cached.
 * The device id, theme color and account name are also kept in fields. setSelectedAccountName
 * resets the cached theme color so getThemeColor reloads it for the new account.
 */
package batman.android.addressbooks.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import batman.android.addressbook.R;

public class UserPrefs {
	
	private static UserPrefs instance;
	
	/**
	 * Set by setDeviceId. getDeviceId reads preferences while this is null but does not store the
	 * result here.
	 */
	private String deviceId = null;
	/**
	 * -1 means not loaded; getThemeColor reloads whenever it sees this value.
	 */
	private int themeColor = -1;
	private String selectedAccountName = null;
	
	public static synchronized UserPrefs getInstance()
	{
		if (instance == null) {
			instance = new UserPrefs();
		}
		return instance;
	}

	public String getRegistrationToken(Context context)
    {
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getString("registration_Token", null);
    }

    /**
     * The key is the account name plus a suffix; with no account selected, Java string
     * concatenation makes the prefix "null".
     */
    public void setLatestAddressUpdateTimestamp(long timestamp, Context context)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putLong(accountName + "_Latest_address_update_timestamp", timestamp);
        editor.apply();
    }
    /**
     * Uses "user_state" without an account and the prefixed key with one, matching getUserState.
     */
    public void setUserState(Context context, int state)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        if (accountName == null) {
            editor.putInt("user_state", state);
        } else {
            editor.putInt(accountName + "_user_state", state);
        }
        editor.apply();
    }

    public void setNeverAskUserAboutSync(Context context, boolean val) {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean(accountName + "_never_ask_user_aboutsync", val);
        editor.apply();
    }

    public void setUserLoginStatus(Boolean status, Context context)
    {
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean("user_login_status", status);
        editor.apply();
    }

    public void setRegistrationToken(String token, Context context)
    {
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putString("registration_Token", token);
        editor.apply();
    }

    public void putStringPref(String key, String value, Context context)
    {
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getDeviceId(Context context)
    {
        if (this.deviceId != null) {
            return this.deviceId;
        }
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getString("deviceId", null);
    }

    public void setThemeColor(Context context, int themeColor)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        if (accountName != null) {
            editor.putInt(accountName + "_THEME_COLOR", themeColor);
        } else {
            editor.putInt("THEME_COLOR", themeColor);
        }
        editor.apply();
        this.themeColor = themeColor;
    }

    public void setDeviceId(String id, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putString("deviceId", id);
        editor.apply();
        this.deviceId = id;
    }

    /**
     * Once a non-null name is cached it is returned without rereading. setSelectedAccountName
     * writes the preference and the cached name.
     */
    public String getSelectedAccountName(Context context)
    {
        // While no name has been stored, every call reads preferences again, because a null result
        // is not cached as a value.
        if (selectedAccountName == null) {
            android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
            selectedAccountName =  prfs.getString("selected_account_name", null);
        }
        return selectedAccountName;
    }

    /**
     * Same prefixed key as setUserState with an account, but commit writes synchronously before
     * returning.
     */
    public void setUserStateCommit(Context context, int state)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putInt(accountName + "_user_state", state);
        editor.commit();
    }

    public void setSelectedAccountName(String accountName, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putString("selected_account_name", accountName);
        editor.apply();
        selectedAccountName = accountName;
        // Resetting to -1 makes the next getThemeColor load the color saved for the new account.
        themeColor = -1;
    }

    public String getSelectedDisplayName(Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getString("selected_display_name", null);
    }

    public void setSelectedDisplayName(String displayName, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor editor = prfs.edit();
        editor.putString("selected_display_name", displayName);
        editor.apply();
    }

    /**
     * Returns a fixed non-null default string when the key is absent.
     */
    public String getStringPref(String key, Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getString(key, "4.99 $");
    }

    public boolean isUserLoggedIn(Context context)
    {
        android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getBoolean("user_login_status", false);
    }

    public long getLatestAddressUpdateTimestamp(Context context)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no timestamp is stored for the account.
        return prfs.getLong(accountName + "_Latest_address_update_timestamp", 0);
    }

    public int getUserState(Context context)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (accountName == null) {
            // Defaults to 1 in both branches when no state is stored.
            return prfs.getInt("user_state", 1);
        }
        return prfs.getInt(accountName + "_user_state", 1);
    }

    public int getThemeColor(Context context)
    {
        // Loaded once, then cached until the account changes.
        if (themeColor == -1) {
            String accountName = getSelectedAccountName(context);
            android.content.SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
            if (accountName != null) {
                themeColor = prfs.getInt(accountName + "_THEME_COLOR",
                        ContextCompat.getColor(context, R.color.ColorPrimary));
            } else {
                themeColor = prfs.getInt("THEME_COLOR",
                        ContextCompat.getColor(context, R.color.ColorPrimary));
            }
        }
        return themeColor;
    }

    /**
     * Unlike getUserState, this reads the prefixed key even with no account selected, so it can
     * differ from getUserState in that case.
     */
    public int getUserStateForAccount(Context context)
    {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getInt(accountName + "_user_state", 1);
    }

    /**
     * Defaults to false, and the key is per account like the setter's.
     */
    public boolean isNeverAskUserAboutSync(Context context) {
        String accountName = getSelectedAccountName(context);
        android.content.SharedPreferences prfs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return prfs.getBoolean(accountName + "_never_ask_user_aboutsync", false);
    }
}
