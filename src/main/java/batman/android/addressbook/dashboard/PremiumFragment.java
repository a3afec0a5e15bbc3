/*
 * Builds a premium purchase screen and hands the chosen product to the hosting context when the
 * buy button is tapped. a(Context) keeps the context and casts it to PurchaseListener. The
 * view-building method inflates the layout and puts an icon beside each of four feature labels. It
 * then picks a pair of product ids from the stored user state and labels the buy button with the
 * stored price. The view-building method relies on the context and listener fields that a(Context)
 * sets.
 */
package batman.android.addressbook.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;

public class PremiumFragment extends android.support.v4.app.f {
        /**
         * Set in a(Context) by casting the attached context. A host that does not implement
         * PurchaseListener fails there with ClassCastException.
         */
        private PurchaseListener listener;
        private Context context;
    private TextView unlimitedText, noAdsText, coffeeText, priorityText;
    private String logTag = PremiumFragment.class.getSimpleName();
    /**
     * Chosen while the view is built and read later by the buy click, which sends it as the
     * product to purchase.
     */
    private String pendingProductId;

    public interface PurchaseListener {
        public void onPurchaseRequested(String productid, boolean isPurchaseFlow);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.premium_version, container, false);
        Button buyButton = (Button) rootView.findViewById(R.id.buy_it);
        unlimitedText = (TextView) rootView.findViewById(R.id.buy_unlimited);
        noAdsText = (TextView) rootView.findViewById(R.id.no_ads);
        coffeeText = (TextView) rootView.findViewById(R.id.coffee);
        priorityText = (TextView) rootView.findViewById(R.id.priority);

        // Each label gets an icon on its left side only. The drawables are loaded through the
        // context field, so a(Context) must already have run.
        unlimitedText.setCompoundDrawablesWithIntrinsicBounds(
                android.support.v7.b.a.a_2.b(context, R.drawable.ic_cloud_24dp),
                null,
                null,
                null);
        noAdsText.setCompoundDrawablesWithIntrinsicBounds(
                android.support.v7.b.a.a_2.b(context, R.drawable.ic_check_circle_black_24dp),
                null,
                null,
                null);
        coffeeText.setCompoundDrawablesWithIntrinsicBounds(
                android.support.v7.b.a.a_2.b(context, R.drawable.ic_announcement_24dp),
                null,
                null,
                null);
        priorityText.setCompoundDrawablesWithIntrinsicBounds(
                android.support.v7.b.a.a_2.b(context, R.drawable.ic_person_pin_black_24dp),
                null,
                null,
                null);

        // The padding is given in pixels, so the gap between icon and text does not scale with
        // screen density.
        unlimitedText.setCompoundDrawablePadding(15);
        noAdsText.setCompoundDrawablePadding(15);
        coffeeText.setCompoundDrawablePadding(15);
        priorityText.setCompoundDrawablePadding(15);

        PrefStore prefStore = PrefStore.getInstance();
        String actualProductId;
        // User state 4 switches both ids to the ads-paid variant. The button shows the price
        // stored under actualProductId, but the purchase request carries pendingProductId, so each
        // pair must be changed together.
        if (prefStore.getUserState(o()) == 4) {
            actualProductId = "PREMIUM_CLOUD_STORAGE_ABOVE_1000_ADS_PAID";
            pendingProductId = "cloud_storage_ad_paid";
        } else {
            actualProductId = "PREMIUM_CLOUD_STORAGE_ABOVE_1000";
            pendingProductId = "address_book_1000_addresses";
        }
        String currentPrice = prefStore.getStoredPrice(actualProductId, o());
        // The label is the buy string, a space, and the stored price string exactly as stored.
        buyButton.setText(o().getResources().getString(R.string.buy) +" " + currentPrice);

        d().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true is passed as isPurchaseFlow, and c() runs only after the listener returns.
                listener.onPurchaseRequested(pendingProductId, true);
                c();
            }
        });
        return rootView;
    }

    @Override
    public void a(Context activity) {
        super.a(activity);
        context = activity;
        listener = (PurchaseListener) context;
        Logger.log(logTag,"onAttach");
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        Logger.log(logTag,"onActivityCreated");
    }

    @Override
    public void i() {
        super.i();
    }
}
