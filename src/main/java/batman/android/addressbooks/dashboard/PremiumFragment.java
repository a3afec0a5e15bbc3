/*
 * Dialog offering one purchase: it inflates four feature lines with leading icons and a buy
 * button, picks a product id and a price preference key from the user state, and labels the button
 * with the stored price. The host activity must implement PurchaseListener. onAttach keeps both
 * the listener and the Context, and onCreateView then uses the Context for drawables, so attach
 * must come first, as the fragment lifecycle ensures. Pressing buy reports the product id to the
 * listener and closes the dialog.
 */
package batman.android.addressbooks.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

public class PremiumFragment extends DialogFragment {
    /**
     * Set in onAttach and used to load the icon drawables in onCreateView.
     */
    private Context context;
    private TextView buyUnlimitedView;
    private String tag = PremiumFragment.class.getSimpleName();
    /**
     * Chosen in onCreateView and read by the buy click handler, so a click sends the id picked
     * when the view was last created.
     */
    private String productId;
    private TextView noAdsView;
    private TextView coffeeView;
    private TextView priorityView;
    /**
     * The attached host, cast from its Context; it is null until onAttach runs.
     */
    private PurchaseListener listener;

    public PremiumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.premium_version, container, false);
        final Button buy = (Button) rootView.findViewById(R.id.buy_it);
        buyUnlimitedView = (TextView) rootView.findViewById(R.id.buy_unlimited);
        noAdsView = (TextView) rootView.findViewById(R.id.no_ads);
        coffeeView = (TextView) rootView.findViewById(R.id.coffee);
        priorityView = (TextView) rootView.findViewById(R.id.priority);

        buyUnlimitedView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_cloud_24dp),
                null, null, null);

        noAdsView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_check_circle_black_24dp),
                null, null, null);

        coffeeView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_announcement_24dp),
                null, null, null);

        priorityView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(context, R.drawable.ic_person_pin_black_24dp),
                null, null, null);

        // These values are raw pixels, not dp.
        buyUnlimitedView.setCompoundDrawablePadding(15);
        noAdsView.setCompoundDrawablePadding(15);
        coffeeView.setCompoundDrawablePadding(15);
        priorityView.setCompoundDrawablePadding(15);

        UserPrefs prefs = UserPrefs.getInstance();
        String paisaFekiyo;
        // State 4 selects the ad-paid product id and price key; any other value falls to the else
        // branch.
        int currentUserState = prefs.getUserState(getActivity());
        if (currentUserState == 4) {
            productId = "cloud_storage_ad_paid";
            paisaFekiyo = "PREMIUM_CLOUD_STORAGE_ABOVE_1000_ADS_PAID";
        } else {
            productId = "address_book_1000_addresses";
            paisaFekiyo = "PREMIUM_CLOUD_STORAGE_ABOVE_1000";
        }
        // The variable first holds a preference key and is then overwritten with the value stored
        // under that key, which becomes the price suffix; a stored "2.99" gives the button text
        // buy + " 2.99".
        paisaFekiyo = prefs.getStringPref(paisaFekiyo, getActivity());
        buy.setText(getActivity().getResources().getString(R.string.buy) + " " + paisaFekiyo);
        // Called here because a window feature must be requested before the dialog's content view
        // is set, which DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The second argument is always true, so every purchase from this dialog is
                // requested as a subscription.
                listener.onPurchaseRequested(productId, true);
                dismiss();
            }
        });


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host does not implement PurchaseListener.
        listener = (PremiumFragment.PurchaseListener) context;
        Logger.log(tag, "onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(tag, "onActivityCreated");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the host activity to receive the product id chosen in this dialog.
     */
    public interface PurchaseListener {
        void onPurchaseRequested(String productId, boolean subscription);
    }
}
