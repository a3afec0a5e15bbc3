package batman.android.addressbooks.cloud;

import android.content.Context;

import batman.addressbook.AddressBook;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

import java.util.Set;

/*
 * This is the main driver for address book updating operation with cloud server.
 * It starts uploading, downloading and deleting of addresses through the address syncer,
 * and user state updates through the profile updater.
 * 
 */
public class AddressSyncHandler {

	private String TAG = "AddressSyncHandler";

	private UserPrefs settings = null;

	private AddressCache addressStore = null;

	private Context context = null;

	private AddressBook cloudService = null;

	private SyncCallback callback = null;

	private AddressCloudSync syncer = null;

	/**
	 * 
	 * @param context
	 *            -- Application context
	 * @param callback
	 *            -- for updating status
	 */
	public AddressSyncHandler(Context context, SyncCallback callback) {

		this.context = context;
		// for communicating with cloud end points
		this.cloudService = CloudApiProvider.getService(context);

		this.callback = callback;
		// for storing app data like, latest timestamp
		this.settings = UserPrefs.getInstance();
		// for storing addresses and groups locally (a central cache)
		this.addressStore = AddressCache.getInstance();
	}

	// create a fresh instance of address syncer
	private void createSyncer() {
		// A new syncer per operation starts with no known server ids, so repeat detection covers
		// only one download and its single retry.
		this.syncer = new AddressCloudSync(this.context, this.callback,
				this.cloudService);
	}

	// update information about all address (in this device) from server
	private void downloadAddresses() {
		try {
			if (!this.settings.isUserLoggedIn(this.context)) {
				return;
			}
			// no cloud service available
			if (this.cloudService == null) {
				return;
			}
			// now start updating address info from server
			createSyncer();
			// Attempt 0 allows one automatic retry after a network error.
			this.syncer.downloadAddresses(0);
		} catch (Exception e) {
			Logger.error(this.TAG, "downloadAddresses Exception " + e);
		}
	}

	public void uploadAddresses() {
		try {
			if (!this.settings.isUserLoggedIn(this.context)) {
				return;
			}
			// no cloud service available
			if (this.cloudService == null) {
				return;
			}
			// if account status is not fine, dont allow backup
			if (this.settings.getUserStateForAccount(this.context) == 0) {
				return;
			}

			// now start updating address info to server
			createSyncer();
			this.syncer.uploadAddresses();
		} catch (Exception e) {
			Logger.error(this.TAG, "uploadAddresses Exception " + e);
		}
	}

	// update the current user state from the server
	public void startDownloadFor(int userState) {
		// Unlike startDownload, this does not check for a user state of 0.
		if (!this.settings.isUserLoggedIn(this.context)) {
			return;
		}
		// no cloud service available
		if (this.cloudService == null) {
			return;
		}
		new ProfileUpdater(this.context, this.callback, this.cloudService)
				.updateUserState(userState);
	}

	public void deleteAddresses() {
		try {
			Logger.debug(this.TAG, "deleteAddresses from sync handler");
			if (!this.settings.isUserLoggedIn(this.context)) {
				return;
			}
			// no cloud service available
			if (this.cloudService == null) {
				return;
			}
			// get the set of all buffered addresses that were deleted
			// locally
			Set<String> webIds = this.addressStore.getBufferedIds(
					"locally_deleted_address_ids", this.context);
			// An empty buffer creates no syncer and makes no callback.
			if (webIds != null && webIds.size() > 0) {
				// delete them all now
				createSyncer();
				String[] ids = new String[webIds.size()];
				this.syncer.deleteAddresses(webIds.toArray(ids));
			}
		} catch (Exception e) {
			Logger.error(this.TAG, "deleteAddresses Exception " + e);
		}
	}

	// triggers sync download if addresses were updated on cloud. Returns
	// false if the user state is not approved
	public boolean startDownloadIfRequested() {
		// Returns false only for a user state of 0. True means a download started or was not
		// needed.
		if (this.settings.getUserStateForAccount(this.context) == 0) {
			return false;
		}
		
		// if some addresses have been changed, download updated addresses info
		// from server
		if (this.addressStore.isAddressesUpdatedOnCloud(this.context)) {
			downloadAddresses();
		}
		return true;
	}

	public boolean startDownload() {
		// if user state is not approved, no download/upload of data happens
		if (this.settings.getUserStateForAccount(this.context) == 0) {
			return false;
		}
		// always download addresses from cloud when asked
		downloadAddresses();
		return true;
	}
}
