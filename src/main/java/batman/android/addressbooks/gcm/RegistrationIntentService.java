/*
 * Fetches a GCM registration token and broadcasts it within the app under the action
 * registration_Complete. The work runs in onHandleIntent, on the worker thread that IntentService
 * provides, where the blocking getToken call may safely run.
 */
package batman.android.addressbooks.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        // token stays null if fetching fails, and the broadcast below is still sent. Receivers
        // must therefore read a null registration_Token extra as a failed registration.
        String token = null;
        try{
            //get token
            String senderId = "YOUR_SENDER_ID";
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken(senderId, "GCM", null);

            Log.i("RegIntentService", "GCM Registration Token received");
        }
        catch (Exception e)
        {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }

        //Notify that registration is complete.
        Intent registrationComplete = new Intent("registration_Complete");
        registrationComplete.putExtra("registration_Token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
