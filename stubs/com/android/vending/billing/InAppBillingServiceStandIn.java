// Stand-in for the billing service the Play Store app provides: answers OK, owns nothing and knows
// no products until a test adds them; buy intents start nothing and buy nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    public static final String BUY_ACTION = "com.android.vending.billing.STAND_IN_BUY";

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    private final Map<String, String> ownedPurchases = new LinkedHashMap<String, String>();

    public InAppBillingServiceStandIn(Context context) {
        this.context = context;
    }

    // Test hook: makes getSkuDetails list this product with this price.
    public void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    // Test hook: makes getPurchases list this product as owned.
    public void addOwnedPurchase(String sku, String purchaseToken) {
        ownedPurchases.put(sku, purchaseToken);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // Only ITEM_ID_LIST is read, and apiVersion and packageName are ignored; entries hold just
        // productId, type and price, which are fewer fields than the Play Store returns.
        ArrayList<String> requested = skusBundle == null ? null
                : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (requested != null) {
            for (String sku : requested) {
                String price = prices.get(sku);
                if (price != null) {
                    details.add(json("productId", sku, "type", type, "price", price));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        // sku, type and developerPayload are ignored; the intent carries none of them.
        Intent intent = new Intent(BUY_ACTION);
        PendingIntent buyIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", buyIntent);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // continuationToken is ignored and no continuation token is returned, so every owned
        // product comes in one reply.
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String> purchase : ownedPurchases.entrySet()) {
                items.add(purchase.getKey());
                data.add(json("packageName", packageName, "productId", purchase.getKey(),
                        "purchaseToken", purchase.getValue()));
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    // Builds a JSON object string from name/value pairs.
    private static String json(String... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
