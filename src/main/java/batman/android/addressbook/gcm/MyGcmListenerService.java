/*
 * Handles incoming GCM messages. It logs the sender and the "message" value, and when the
 * ADDRESS_UPDATE value is "true" it tells the shared AddressCache that addresses have changed on
 * the cloud.
 */
package batman.android.addressbook.gcm;

import android.os.Bundle;

import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.Logger;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        String taggedPlaceUpdate = data.getString("TAGGED_PLACE_UPDATE");
        String addressUpdate = data.getString("ADDRESS_UPDATE");

        Logger.debug("MyGcmListenerService", "From: " + from);
        Logger.debug("MyGcmListenerService", "Message: " + message);

        // The match ignores case. A missing key gives null, which equalsIgnoreCase treats as no
        // match, so the cache flag is left alone.
        if("true".equalsIgnoreCase(addressUpdate)) {
            AddressCache.getInstance().setAddressesUpdatedOnCloud(true, this);
        }

        if (from.startsWith("/topics/")) {

        } else {

        }
    }
}
