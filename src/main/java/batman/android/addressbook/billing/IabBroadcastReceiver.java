package batman.android.addressbook.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Used to listen for broadcasts sent by the in-app purchases
 *
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        /**
         * Broadcasts that arrive while no listener is set are dropped without notice.
         */
        void onBroadcast();
    }

    private Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcast();
        }
    }
}
