/*
 * Reacts to a token refresh by starting RegistrationIntentService, which fetches a new token.
 */
package batman.android.addressbook.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    // invoked when we need to refresh the token
    @Override
    public void onTokenRefresh() {
        // An explicit intent, so only that service is started.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
