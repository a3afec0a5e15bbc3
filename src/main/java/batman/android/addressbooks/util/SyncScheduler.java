/*
 * Decides whether a sync should start, from debug mode, the stored user states and the number of
 * stored address ids. A positive decision is latched in syncPending and kept until
 * resetSyncPending clears it.
 */
package batman.android.addressbooks.util;

import android.content.Context;

public class SyncScheduler {
    private static SyncScheduler instance;
    private static Context appContext;
    private static UserPrefs userPrefs;

    private boolean syncPending = false;
    private long syncIntervalMillis = 86400000L;
    /**
     * Compared with a strict greater-than: 7 stored ids don't trigger a sync, 8 do.
     */
    private int storedAddressThreshold = 7;

    /**
     * Each call replaces the shared context and UserPrefs reference, so later shouldSync calls use
     * the context passed most recently.
     */
    public static SyncScheduler getInstance(Context context)
    {
        if (instance == null) {
            instance = new SyncScheduler();
        }
        appContext = context;
        userPrefs = UserPrefs.getInstance();
        return instance;
    }

    /**
     * Debug mode always answers false. While not pending, user state 4 or account state 3 answers
     * false. Otherwise more stored ids than the threshold sets the latch. Once latched, it returns
     * true without rechecking. An exception returns false and leaves the latch as it was.
     */
    public boolean shouldSync()
    {
        if (Logger.debugMode) {
            return false;
        }
        try {
            if (!syncPending) {
                if (userPrefs.getUserState(appContext) == 4) {
                    syncPending = false;
                    return false;
                }

                if (userPrefs.getUserStateForAccount(appContext) == 3) {
                    syncPending = false;
                    return false;
                }

                if ((AddressCache.getInstance().getStoredAddressCount(appContext)) > storedAddressThreshold) {
                    syncPending = true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return syncPending;
    }

    public void resetSyncPending()
    {
        syncPending = false;
    }
}
