package batman.android.addressbooks.billing;

import android.content.Context;
import android.os.Bundle;

import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtil {

    private static String TAG = "BillingUtil";

    /**
     * obtaining in app products cost through product key
     * and stored in prefernces
     *
     * @param context  holding interface information
     * @param mService medium for billing process
     */
    public static void queryProductPrices(final Context context, final IInAppBillingService mService) {
        try {
            ArrayList<String> proList = new ArrayList<String>();
            proList.add("address_book_1000_addresses");
            proList.add("cloud_storage_ad_paid");

            // Only the two ids in proList get stored prices; any other id in the reply is ignored.
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", proList);
            Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // Any response code other than 0 leaves the previously stored prices as they were.
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                // A missing DETAILS_LIST throws here and is only logged.
                for (String thisResponse : responseList) {
                    // A malformed entry ends the loop, but prices already stored from earlier
                    // entries are kept.
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    Logger.d(TAG, "price........................." + price);
                    if ("address_book_1000_addresses".equals(sku))
                        UserPrefs.getInstance().putStringPref("PREMIUM_CLOUD_STORAGE_ABOVE_1000", price, context);
                    if ("cloud_storage_ad_paid".equals(sku))
                        UserPrefs.getInstance().putStringPref("PREMIUM_CLOUD_STORAGE_ABOVE_1000_ADS_PAID", price, context);

                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "queryProductPrice JSONException: " + e);
        } catch (Exception e) {
            Logger.e(TAG, "queryProductPrice Exception: " + e);
        }

    }

    /**
     * checks if upgradation is available or not
     *
     * @param context holding information of interface
     * @return availability of upgradation
     */
    public static boolean isUpgradeAvailable(Context context) {
        // True only for a signed-in user with at least 2000 stored addresses whose account state is
        // not 3; any exception counts as no upgrade.
        int purchaseLevel;
        try {
            if (!UserPrefs.getInstance().isUserLoggedIn(context))
                return false;
            if (AddressCache.getInstance().getPermanentlyStoredIds("Stored_addresses", context).size() < 2000)
                return false;
            purchaseLevel = UserPrefs.getInstance().getUserStateForAccount(context);
        } catch (Exception e) {
            Logger.e(TAG, "userAvailableUpgrade Exception: " + e);
            return false;
        }
        return 3 != purchaseLevel;
    }
}
