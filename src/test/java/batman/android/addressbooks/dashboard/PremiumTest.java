/*
 * Robolectric tests for the premium offer: starting from a new install with eight stored
 * addresses, they check the ad row in the list, the premium drawer entry, the price on the buy
 * button and the user state after purchases. The store object passed to StartApp.launch supplies
 * the prices and owned purchases the app sees at start. buy taps through the premium dialog and
 * captures the intent-sender request the app starts. answer then replays the store's reply through
 * onActivityResult. The cloud-storage test also starts a LocalBackend, points the app at it
 * through a system property and signs in with a Google account.
 */
package batman.android.addressbooks.dashboard;

import static batman.android.addressbooks.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.WrapperListAdapter;

import batman.addressbook.server.LocalBackend;
import batman.android.addressbook.R;
import batman.android.addressbooks.StartApp;
import batman.android.addressbooks.adapters.AdInsertingAdapter;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.UserPrefs;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The same address is used for the device account and for the sign-in answer, so both refer to
     * one account.
     */
    private static final String ANN = "ann@example.com";
    private static final String UNLIMITED = "address_book_1000_addresses";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated for every test in the setup, so prices and owned purchases never carry over.
     */
    private InAppBillingServiceStandIn store;

    @Before
    public void newInstallWithEightAddresses() throws Exception {
        StartApp.newProcess();
        // Eight addresses are stored before launch, so the list has rows for the ad-inserting
        // adapter to work on.
        for (int i = 1; i <= 8; i++) {
            Address address = new Address("" + i, 999, "" + i);
            address.setFullName("Name " + i);
            AddressCache.getInstance().storeAddress(address, app);
        }
        store = new InAppBillingServiceStandIn(app);
        store.setPrice(UNLIMITED, "2,99 €");
        store.setPrice("cloud_storage_ad_paid", "1,49 €");
    }

    /** Whether the list's rows come through the adapter that puts an ad row in front. */
    private static boolean showsAds(Activity main) {
        AbsListView list = main.findViewById(R.id.addresseslist);
        // The list's adapter is expected to be a WrapperListAdapter, and the cast fails otherwise;
        // only the adapter it wraps is checked.
        return ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter() instanceof AdInsertingAdapter;
    }

    private static boolean offersPremium(Activity main) {
        return main.findViewById(R.id.premium_option).getVisibility() == View.VISIBLE;
    }

    /** Taps the drawer's premium row and returns the dialog's buy button. */
    private static Button openPremium(Activity main) {
        main.findViewById(R.id.premium_option).performClick();
        settle();
        // The premium dialog is found by its fragment tag after settle, since it only exists once
        // the click has been handled.
        DialogFragment premium = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("upgrade fragment");
        return premium.getDialog().findViewById(R.id.buy_it);
    }

    /** Taps buy in the premium dialog; the store's buy intent is started for a result. */
    private static IntentSenderRequest buy(Activity main) {
        openPremium(main).performClick();
        settle();
        // The buy intent is started through an intent sender, so the test reads the last such
        // request and not a normal started intent.
        return shadowOf(main).getLastIntentSenderRequest();
    }

    /** The store answers the buy intent, as Play does, with the purchase of the product, which it then owns. */
    private static void answer(Activity main, IntentSenderRequest request, int resultCode, String sku) {
        // Only a successful answer registers the purchase on StartApp.billing, with token t1, so a
        // cancelled answer leaves nothing owned.
        if (resultCode == Activity.RESULT_OK) {
            StartApp.billing.addOwnedPurchase(sku, "t1");
        }
        // RESPONSE_CODE 0 and purchase data naming the sku with token t1 make up the reply; the
        // signature is empty.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t1\"}");
        shadowOf(main).callOnActivityResult(request.requestCode, resultCode, data);
        settle();
    }

    @Test
    public void withNothingBoughtTheListHasAdsAndPremiumOffersTheStorePrice() throws Exception {
        Activity main = StartApp.launch(store);

        AbsListView list = main.findViewById(R.id.addresseslist);
        assertNotNull(list.getChildAt(0).findViewById(R.id.listview_native_adView));
        assertTrue(offersPremium(main));
        // The button text is built from the price set in the setup.
        assertEquals("Buy 2,99 €", openPremium(main).getText().toString());
    }

    @Test
    public void buyingUnlimitedStorageMakesTheUserPremiumAndTheAdsGo() throws Exception {
        Activity main = StartApp.launch(store);

        IntentSenderRequest request = buy(main);
        // Buying unlimited storage uses request code 10001, while the cloud storage purchase below
        // uses 10003.
        assertEquals(10001, request.requestCode);
        answer(main, request, Activity.RESULT_OK, UNLIMITED);

        assertEquals(3, UserPrefs.getInstance().getUserStateForAccount(app));
        assertFalse(offersPremium(main));
        assertFalse(showsAds(main));
    }

    @Test
    public void anOwnedPurchaseAtStartRestoresPremium() throws Exception {
        store.addOwnedPurchase(UNLIMITED, "t1");
        Activity main = StartApp.launch(store);

        // The owned purchase is found at start without any buy flow, and the state then matches
        // the one reached by buying.
        assertEquals(3, UserPrefs.getInstance().getUserStateForAccount(app));
        assertFalse(offersPremium(main));
        // A second launch with the same store also shows the list without the ad adapter.
        assertFalse(showsAds(StartApp.launch(store)));
    }

    /** Taps the drawer's sign-in row and answers the sign-in with the phone's Google account. */
    private Activity signIn(InAppBillingServiceStandIn device) throws Exception {
        Activity main = StartApp.launch(device);
        // The drawer's first row starts the sign-in, which is answered with RESULT_OK and the
        // account's email and display name.
        StartApp.tapDrawer(main, 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, ANN).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann"));
        settle();
        return main;
    }

    @Test
    public void buyingCloudStorageAfterRemovedAdsReachesTheServerAndAnotherPhone() throws Exception {
        // The system property points the app at this backend; the finally block stops it and
        // clears the property, so later tests are not affected.
        LocalBackend backend = new LocalBackend(0);
        System.setProperty("addressbook.rootUrl", backend.rootUrl());
        try {
            shadowOf(AccountManager.get(app)).addAccount(new Account(ANN, "com.google"));
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            // Owning remove_ads before sign-in leads to state 4, in which the premium dialog
            // offers cloud storage at its own price.
            store.addOwnedPurchase("remove_ads", "t0");
            signIn(store);
            Activity main = StartApp.launch(store);
            assertEquals(4, UserPrefs.getInstance().getUserState(app));
            assertEquals("Buy 1,49 €", openPremium(main).getText().toString());

            IntentSenderRequest request = buy(main);
            assertEquals(10003, request.requestCode);
            answer(main, request, Activity.RESULT_OK, "cloud_storage_ad_paid");
            assertEquals(3, UserPrefs.getInstance().getUserStateForAccount(app));

            // Preferences, database and process state are wiped, and the new billing instance owns
            // nothing, so the backend is the only place left from which the sync can bring back
            // state 3.
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            app.deleteDatabase("AddressBook.db");
            StartApp.newProcess();
            shadowOf(signIn(new InAppBillingServiceStandIn(app))).clickMenuItem(R.id.action_sync);
            settle();
            assertEquals(3, UserPrefs.getInstance().getUserStateForAccount(app));
        } finally {
            backend.stop();
            System.clearProperty("addressbook.rootUrl");
        }
    }

    @Test
    public void aCancelledOrFailedPurchaseChangesNothing() throws Exception {
        Activity main = StartApp.launch(store);

        // The first buy is cancelled, so answer registers no purchase.
        answer(main, buy(main), Activity.RESULT_CANCELED, UNLIMITED);
        // The second buy returns RESULT_OK but with RESPONSE_CODE 6 and no purchase data, and it
        // too leaves the state at 1, with the premium offer and ads still shown.
        shadowOf(main).callOnActivityResult(buy(main).requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 6));
        settle();

        assertEquals(1, UserPrefs.getInstance().getUserStateForAccount(app));
        assertTrue(offersPremium(main));
        assertTrue(showsAds(main));
    }
}
