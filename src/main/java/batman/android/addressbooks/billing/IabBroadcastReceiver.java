package batman.android.addressbooks.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver
 * for
 * in-app billing.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	
	public interface Listener {
        /**
         * Called when a change is detected.
         */
		void onBroadcast();
    }
	
	  private Listener listener;

	    @Override
	    /**
	     * Receives broadcast of change
	     */
	    public void onReceive(Context context, Intent intent) {
	        // With no listener attached the broadcast is dropped, and nothing is kept for a
	        // listener set later.
	        if (listener != null) 
	        	listener.onBroadcast();
	    }

}
