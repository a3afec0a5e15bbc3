/*
 * Receives push messages and, when the ADDRESS_UPDATE field equals "true" in any letter case,
 * marks the AddressCache as having newer addresses on the cloud. The sender and message text are
 * only logged.
 */
package batman.android.addressbooks.gcm;

import android.os.Bundle;

import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.Logger;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    public MyGcmListenerService() {
    }

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String message = bundle.getString("message");
        String addressUpdate = bundle.getString("ADDRESS_UPDATE");

        Logger.debug("MyGcmListenerService", "From: " + from);
        Logger.debug("MyGcmListenerService", "Message: " + message);

        // A missing field gives null, which equalsIgnoreCase treats as no match, so the cache flag
        // is left untouched.
        if ("true".equalsIgnoreCase(addressUpdate))
        {
            AddressCache.getInstance().setAddressesUpdatedOnCloud(true, this);
        }

        from.startsWith("/topics/");
    }
}
