package batman.android.addressbook.cloud;

import android.content.Context;

import batman.android.addressbook.R;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;
import batman.addressbook.AddressBook;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Cloud endpoints provider
 */
public class CloudApiProvider {

    /* Address book service in a cloud */
    public static AddressBook service;

    /**
     * Return address book service in a cloud
     */
    public static AddressBook getService(Context context) {
        // The service is built on first use and then shared. If building fails, null is returned
        // and nothing is cached, so the next call tries again.
        if (null == service) {
            service = buildService(context);
        }
        return service;
    }

    /**
     * Clear the cached address book service
     */
    public static void clearService() {
        // The next getService call builds a new service, so an account name changed in PrefStore
        // only takes effect after this call.
        service = null;
    }

    /**
     * Return the Address book service API in the cloud
     * @param context android context
     * @return the service, or null if it could not be built
     */
    private static AddressBook buildService(Context context) {
        // Any failure while building is logged and turned into a null return, which callers of
        // getService must handle.
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(context,
                    "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
            // The account is read once, at build time. The cached service keeps using it until
            // clearService is called.
            String actName = PrefStore.getInstance().getAccountName(context);
            Logger.debug("CloudUtil", "actName in buildAPIService: " + actName);
            credential.setSelectedAccountName(actName);

            return new AddressBook.Builder(AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(), credential)
                    .setRootUrl("https://cloud-endpoints.example/_ah/api")
                    .setApplicationName(context.getResources().getString(R.string.app_name))
                    .build();
        } catch (Exception e) {
            Logger.error("CloudUtil", "buildAPIService Exception: " + e);
        }
        return null;
    }

}
