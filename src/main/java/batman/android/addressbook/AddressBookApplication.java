package batman.android.addressbook;

import android.app.Application;
import android.content.Context;

import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Extend Application to keep track of users ad-free status
 */
public class AddressBookApplication extends Application {
    /**
     * Set in onCreate; isAdFree reads it, so it relies on onCreate having run first.
     */
    private static Context appContext;

    private String tag = "AddressBookApplication";
    private Boolean adFreeCache = null;

    /**
     * Determines if the user is ad-free or not; the result is cached
     *
     * @return boolean - true = user is ad-free, false = user will see ads
     */
    public boolean isAdFree() {
        try {
            // Computed once and kept until resetAdFreeCache clears it. An exception leaves the
            // cache unset, so the next call tries again.
            if (adFreeCache == null) {
                PrefStore prefStore = PrefStore.getInstance();
                int userState = prefStore.getUserState(appContext);
                int accountState = prefStore.getAccountUserState(appContext);
                boolean adFree = true;
                // The user is ad-free when the account state is 3 or the user state is 4. Every
                // other combination shows ads.
                if (accountState == 3 || userState == 4) {
                    adFree = true;
                } else {
                    adFree = false;
                }

                adFreeCache = adFree;
            }
            return adFreeCache;
        } catch(Exception upe) {
            Logger.error(tag, "userAdFree Exception: " + upe);
            // If the state cannot be read, the user is treated as ad-free, and that answer is not
            // cached.
            return true;
        }
    }

    /**
     * Resets the state of the adFreeCache and performs a query such that
     * adFreeCache will be reset
     */
    public void resetAdFreeCache() {
        adFreeCache = null;
        // Recomputes at once, so the fresh value is cached before the next read.
        isAdFree();
    }

    private Tracker tracker;

    /**
     * Gets the default {@link Tracker} for this {@link android.app.Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // Synchronized so that concurrent first calls create only one tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            tracker = analytics.newTracker(R.xml.app_tracker);
        }

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
