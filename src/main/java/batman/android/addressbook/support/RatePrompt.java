/*
 * Decides, as one shared instance, whether to show the rating prompt. It shows once the stored
 * address count exceeds the minimum, unless either user-state check rules it out. A yes stays
 * latched until resetPrompt clears it.
 */
package batman.android.addressbook.support;

import android.app.AlarmManager;
import android.content.Context;

public class RatePrompt {
    private static RatePrompt instance = null;
    private static PrefStore prefs;
    /**
     * Each getInstance call replaces the context used by later checks.
     */
    private static Context context;
    private boolean shouldShow = false;
    private long intervalMillis = AlarmManager.INTERVAL_DAY;
    /**
     * The comparison is strict, so at least 8 stored addresses are needed.
     */
    private int minAddresses = 7;

    public static RatePrompt getInstance(Context ctxt) {
        if (instance == null) {
            instance = new RatePrompt();

        }
        context = ctxt;
        prefs = PrefStore.getInstance();
        return instance;
    }

    public boolean shouldShowPrompt () {
        // With Logger.DEBUG set, the prompt is never shown.
        if (Logger.DEBUG)
            return false;
        try {

            // Once true, the checks are skipped and true is returned until resetPrompt.
            if (!shouldShow) {
                if (prefs.getUserState(context) == 4) {
                    shouldShow = false;
                    return shouldShow;
                }
                if (prefs.getAccountUserState(context) == 3) {
                    shouldShow = false;
                    return shouldShow;
                }

                int addressCount = AddressCache.getInstance().getStoredAddressCount(context);
                if (addressCount > minAddresses)
                    shouldShow = true;
            }
        } catch (Exception e) {
            return  false;
        }

        return shouldShow;
    }

    public void resetPrompt () {
        shouldShow = false;
    }
}
