/*
 * Reacts to a refreshed push token by starting RegistrationIntentService, which fetches the new
 * token and broadcasts it.
 */
package batman.android.addressbooks.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {

        //Fetch an updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
