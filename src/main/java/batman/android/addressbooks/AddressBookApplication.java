/*
 * Application subclass that keeps a static application context for code without a Context of its
 * own. It caches whether the user counts as ad-free and lazily creates one shared analytics
 * Tracker. isUserAdFree reads appContext, so it needs onCreate to have run first.
 */
package batman.android.addressbooks;

import android.app.Application;
import android.content.Context;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AddressBookApplication extends Application {
	
	private String TAG = "AddressBookApplication";

	private Boolean adFreeCache = null;
	
	private Tracker tracker;
	
	private static Context appContext;
	
	public boolean isUserAdFree() {
		try{
		    if (adFreeCache == null) {
			UserPrefs prefs = UserPrefs.getInstance();
			boolean result = false;
			int state = prefs.getUserState(appContext);
			int twoAccounts = prefs.getUserStateForAccount(appContext);
			// Either state code makes the user ad-free.
			if (twoAccounts == 3 || state == 4) {
			result = true;
			}
			
			adFreeCache = result;
		    }
		    return adFreeCache;
		}catch (Exception e){
		    Logger.error(TAG, "userAdFree Exception: " + e);
		    return true;
		}
	  }
	
	public void resetAdFreeCache(){
	    this.adFreeCache = null;
	    // Clears the cached value and then recomputes it at once from the current prefs.
	    isUserAdFree();
	}
	
	  /**
	   * synchronized so that concurrent first calls create only one Tracker.
	   */
	  synchronized public Tracker getTracker() {
		    if (tracker == null) {
		      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		      tracker = analytics.newTracker(R.xml.app_tracker);
		    }
		    return tracker;
		  }
	
	@Override
	 public void onCreate() {
		 super.onCreate();
		 appContext = getApplicationContext();
	 }
}
