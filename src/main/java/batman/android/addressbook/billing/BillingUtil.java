/*
 * Reads localized prices for two fixed product ids from a service and saves each price into the
 * preferences, and decides whether the upgrade offer applies to the current user. Both methods are
 * static and catch every exception by logging it. The price query stores nothing unless the
 * response code is 0, and the upgrade check answers false whenever a lookup fails.
 */
package batman.android.addressbook.billing;

import android.content.Context;
import android.os.Bundle;

import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtil {
    private static String TAG = "BillingUtil";
	/**
	 * Queries the localized prices of the in-app items and stores them in the preferences.
	 *
	 * @param context
	 * @param mService
	 */
	public static void queryProductPrice(final Context context, final com.a.a.a.a_2 mService) {
		try {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add("address_book_1000_addresses");
            skuList.add("cloud_storage_ad_paid");
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			Bundle skuDetails = mService.a(3, context.getPackageName(),
					"inapp", querySkus);
			// The bundle returned by the service call carries RESPONSE_CODE and, when it is 0, a
			// DETAILS_LIST of JSON strings, each of which is parsed for productId and price.
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
                    Logger.debug(TAG, "price........................." + price);
					// Each known product id maps to its own preference key, so a list holding both
					// ids stores two prices. Entries with any other id are only logged.
					if ("address_book_1000_addresses".equals(sku)) {
						PrefStore.getInstance().setPreference("PREMIUM_CLOUD_STORAGE_ABOVE_1000", price, context);
					}
					if ("cloud_storage_ad_paid".equals(sku)) {
						PrefStore.getInstance().setPreference("PREMIUM_CLOUD_STORAGE_ABOVE_1000_ADS_PAID", price, context);
					}
				}
			}
		} catch (JSONException e) {
            // A parse failure on one entry ends the loop, so prices for entries after it are not
            // saved.
            Logger.error(TAG, "queryProductPrice JSONException: " + e);
		} catch (Exception e) {
            Logger.error(TAG, "queryProductPrice Exception: " + e);
        }
	}

    /**
     * Returns true only when the user is logged in, at least 2000 ids are stored under
     * Stored_addresses, and the account state is not 3. For example, 2500 stored ids with state 1
     * gives true, while 1999 ids gives false whatever the state.
     */
    public static boolean isUpgradeAvailable(Context mContext) {
        try{
            //User is not logged in
            if (!PrefStore.getInstance().isUserLoggedIn(mContext)) {
                return false;
            }
            //User has less than 2000contacts
            int localStoredCount = AddressCache.getInstance().getPermanentlyStoredIds(
                    "Stored_addresses", mContext).size();
            if (localStoredCount < 2000) {
                return false;
            }
            //User has already upgraded
           int state =  PrefStore.getInstance().getAccountUserState(mContext);
           if(3 != state){
               return true;
           }
        }catch (Exception e) {
            // Any exception from the preference or cache lookups ends here, and the method reports
            // no upgrade.
            Logger.error(TAG, "userAvailableUpgrade Exception: " + e);
        }
        return false;
    }
}
