/*
 * Ties ad startup and the ad-free cache to the application object, which must be an
 * AddressBookApplication or the casts fail. A static flag lets the ads service start at most once
 * per process.
 */
package batman.android.addressbooks.notifications;

import android.content.Context;

import batman.android.addressbooks.AddressBookApplication;

import com.google.android.gms.ads.MobileAds;

/**
 * Keeps the ads in step with the user's ad-free state; MainScreen calls both on every resume.
 */
public class NotificationHelper {

    /**
     * Process-wide. It stays false while the user is ad-free, so a later call made when the user
     * is no longer ad-free can still start the ads.
     */
    private static boolean adsStarted = false;

    /**
     * Starts the ads service once, and only for a user who is not ad-free.
     */
    public static void initImportant(Context context) {
        AddressBookApplication application = (AddressBookApplication) context.getApplicationContext();
        if (!adsStarted && !application.isUserAdFree()) {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
            adsStarted = true;
        }
    }

    /**
     * Reads the ad-free state again, so the lists show or drop their ad rows after a purchase.
     */
    public static void updateListData(Context context) {
        ((AddressBookApplication) context.getApplicationContext()).resetAdFreeCache();
    }
}
