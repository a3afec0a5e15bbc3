package batman.android.addressbooks.cloud;

import android.content.Context;

import batman.addressbook.AddressBook;
import batman.android.addressbook.R;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Builds the cloud endpoints API. Provides a static method to reset the cached API instance.
 */
public class CloudApiProvider {

    /**
     * Shared by every caller. Null means the next getService call builds a new instance.
     */
    static public AddressBook apiService = null;

    /**Get the current instance*/
    static public AddressBook getService(Context context) {
        // buildService returns null on failure, so a failed build is attempted again on the next
        // call.
        if (apiService == null) {
            apiService = buildService(context);
        }

        return apiService;
    }

    /**Force reset.*/
    static public void reset() {
        // The next getService rebuilds the service, reading the selected account name again.
        apiService = null;
    }

    /**
     * Returns null if any step throws. The exception is only logged.
     */
    private static AddressBook buildService(Context context) {
        AddressBook service = null;
        try {
            //Building the authenticator
            GoogleAccountCredential credential
                    = GoogleAccountCredential
                    .usingAudience(context,
                            "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");

            // The account is read only when the service is built, so changing accounts takes
            // effect only after reset().
            String actName = UserPrefs.getInstance().getSelectedAccountName(context);
            Logger.debug("CloudUtil", "actName in buildAPIService: " + actName);

            //Setting the account name
            credential.setSelectedAccountName(actName);

            //Instantiating the builder.
            AddressBook.Builder builder = new AddressBook.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(),
                    credential);

            //Setting the application name
            builder.setApplicationName(context.getResources().
                    getString(R.string.app_name));

            //Setting the root url (-Daddressbook.rootUrl=... points it at another server)
            builder.setRootUrl(System.getProperty("addressbook.rootUrl", "https://api.example/_ah/api"));

            //Building the service.
            service = builder.build();

        } catch (Exception e) {
            Logger.error("CloudUtil", "buildAPIService Exception: " + e);
        }

        return service;
    }
}
