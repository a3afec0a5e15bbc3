/*
 * Fetches a GCM registration token on the IntentService worker thread. It reports the result as a
 * local "registration_Complete" broadcast that carries the token under "registration_Token".
 */
package batman.android.addressbook.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] scopes = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stays null if getToken throws. The broadcast below is still sent in that case, with a
        // null token, so receivers must handle null.
        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            // getToken blocks on network I/O, which is why it runs in onHandleIntent and not on
            // the main thread.
            token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token received");
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registration_Complete");
        registrationComplete.putExtra("registration_Token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
