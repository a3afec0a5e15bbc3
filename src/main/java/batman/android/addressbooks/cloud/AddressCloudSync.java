package batman.android.addressbooks.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import batman.addressbook.AddressBook;
import batman.addressbook.model.AddressInput;
import batman.addressbook.model.AddressPhotoInput;
import batman.addressbook.model.AddressPhotoRecord;
import batman.addressbook.model.AddressPhotosResponse;
import batman.addressbook.model.AddressRecord;
import batman.addressbook.model.AddressesSyncResponse;
import batman.addressbook.model.DeleteAddressBody;
import batman.addressbook.model.SaveAddressPicBody;
import batman.addressbook.model.SaveAllAddressesBody;
import batman.addressbook.model.UserStateSyncBody;
import batman.android.addressbook.R;
import batman.android.addressbooks.AddressBookApplication;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.GroupStorage;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;
import batman.android.addressbooks.view.GroupHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * 
 * Utility class to sync address book with the cloud.
 * It has methods to upload/download addresses and photos. It persists downloaded addresses to local db
 * and deletes locally buffered addresses from the cloud.
 * 
 */
public class AddressCloudSync {

	// log tag
	private final String logTag = "AddressBookEndPoints";

	/**
	 * Used both for local storage calls and for toasts and string lookups in the onPostExecute
	 * handlers.
	 */
	private Context context;

	private SyncCallback callback;

	private AddressBook cloudService = null;

	// app setting storage
	private UserPrefs syncSettings = null;

	// address persistence storage
	private AddressCache addressStore = null;

	// address ids of the previously downloaded batch, used for duplicate filtering
	private List<String> knownServerIds = null;

	/**
	 * 
	 * @param context
	 *            application context
	 * @param callback
	 *            for updating status
	 * @param cloudService
	 *            endpoints api interface
	 */
	public AddressCloudSync(Context context, SyncCallback callback,
			AddressBook cloudService) {
		this.context = context;
		this.callback = callback;

		this.cloudService = cloudService;
		// storage for addresses retrieved from cloud
		this.addressStore = AddressCache.getInstance();
		// storage for app settings
		this.syncSettings = UserPrefs.getInstance();
	}

	/**
	 * Result object for this class
	 * 
	 */
	private class SyncResult {

		// set if sync should be retried again
		private boolean tryAgain = false;

		private boolean aborted = false;

		// set to true if sync attempt succeeds
		private boolean success = false;

		private boolean paused = false;

		// set true when some network error has occured during connection
		private boolean networkError = false;

		// count of addresses updated
		private int count = 0;

		private int pendingCount = 0;

		// current attempt
		private int attempt = 0;

		public int getAttempt() {
			return attempt;
		}

		public void setAttempt(int attempt) {
			this.attempt = attempt;
		}

		public void setTryAgain(boolean tryAgain) {
			this.tryAgain = tryAgain;
		}

		public int getCount() {
			return count;
		}

		public void setPendingCount(int pendingCount) {
			this.pendingCount = pendingCount;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public boolean isTryAgain() {
			return tryAgain;
		}

		public void setNetworkError(boolean networkError) {
			this.networkError = networkError;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public boolean isSuccess() {
			return success;
		}

		public boolean isNetworkError() {
			return networkError;
		}

		/**
		 * Constructor
		 */
		public SyncResult() {

		}

	}

	// converts and copies address info from local 'Address' class to
	// 'AddressInput' class during upload.
	private List<AddressInput> toCloudAddresses(ArrayList<Address> addresses) {
		// One AddressInput per Address, in the same order. The creation time, the colour and the
		// JSON data as notes go out; persistAddresses maps these fields back the same way.
		List<AddressInput> cloudAddresses = new ArrayList<AddressInput>(
				addresses.size());

		for (Address address : addresses) {
			AddressInput addr = new AddressInput();
			addr.setAddressId(address.getContactId());
			addr.setName(address.getDisplayName());
			addr.setAddress(address.getAddressesJson());
			addr.setPhone(address.getPhonesJson());
			addr.setEmail(address.getEmailsJson());
			addr.setCreationTime(address.getCreationTime());
			addr.setGroup(address.getGroups());
			addr.setNotes(address.getJsonData());
			addr.setColor(address.getColor());
			// The web id holds the server's websafe key, set by persistAddresses or after an
			// upload. A null key leaves the web id unset, so the server sees the address as new.
			String websafeKey = address.getWebId();
			if (websafeKey != null) {
				addr.setWebId(websafeKey);
			}
			cloudAddresses.add(addr);
		}
		return cloudAddresses;
	}

	// takes at most partitionSize elements from the set
	private Set<String> partitionSet(int partitionSize,
			Set<String> listOfAddressIds) {
		// Returns up to partitionSize ids from a HashSet, so which ids are picked is arbitrary.
		// For example, 120 ids with a size of 50 gives 50 ids. A partitionSize of 0 never matches
		// the counter and returns every id. If iteration throws, it returns null.
		try {
			Set<String> currentSet = new HashSet<String>();
			// process addresses in fixed size chunks
			int processed = 0;
			Iterator<String> iterator = listOfAddressIds.iterator();
			while (iterator.hasNext()) {
				String addressId = iterator.next();
				currentSet.add(addressId);
				processed++;
				if (processed == partitionSize) {
					return currentSet;
				}
			}
			return currentSet;
		} catch (Exception partitionException) {
			Logger.error(logTag, "partitionSet Exception: " + partitionException);
		}
		return null;
	}

	// copy address groups info from local storage 'Address' object to address
	// cache db, creating missing groups
	private void addAddressGroups(Address address, AddressCache addressStore,
			Context context) {
		// Addresses with no groups are skipped. A missing group is registered under the group list
		// key before the contact is added to it.
		ArrayList<String> groupNames = address.getGroups();
		if (groupNames == null) {
			return;
		}
		for (String groupName : groupNames) {
			if (!GroupHelper.groupExists(groupName, context)) {
				GroupStorage.getInstance().addToGroup("batman.android.addressbooks_GROUPS", groupName,
						context);
			}
			addressStore.addToStorage(groupName, address.getContactId(),
					context);
		}
	}

	// returns true if the fetched batch has the same address ids as the
	// previously fetched batch, which means the download is repeating itself
	private boolean hasSameServerIds(List<AddressRecord> addresses) {
		// The first call only records the ids and returns false. After that, it returns true when
		// the sizes match and every id in the batch is already known, in any order; the known ids
		// are then left unchanged. For example, known [a,b] with batch [b,a] gives true, while
		// batch [a,c] gives false and makes [a,c] the known ids. Any exception gives false.
		try {
			if (null == knownServerIds) {
				// first time collect server ids
				knownServerIds = new ArrayList<String>();
				for (AddressRecord record : addresses) {
					knownServerIds.add(record.getAddressId());
				}
				return false;
			}

			if (knownServerIds.size() != addresses.size()) {
				return false;
			}

			// net matching ids to identify duplicate addresses
			int netMatchingIds = 0;
			for (AddressRecord record : addresses) {
				if (knownServerIds.contains(record.getAddressId())) {
					netMatchingIds++;
				}
			}
			// check if every ids match
			if (netMatchingIds == knownServerIds.size()) {
				return true;
			}
			// update known server ids
			knownServerIds.clear();
			for (AddressRecord record : addresses) {
				knownServerIds.add(record.getAddressId());
			}
		} catch (Exception identifyException) {

		}
		return false;
	}

	// stores addresses to local storage, useful during download
	private void persistAddresses(List<AddressRecord> addresses) {
		try {
			for (AddressRecord addr : addresses) {
				// The creation time comes back as toCloudAddresses sends it.
				Address address = new Address(addr.getAddressId(), 999,
						addr.getCreationTime());
				address.setFullName(addr.getName());
				address.setAddressesJson(addr.getAddress());
				address.setEmailsJson(addr.getEmail());
				address.setPhonesJson(addr.getPhone());
				address.setGroups(addr.getGroup());
				address.setJsonData(addr.getNotes());
				address.setColor(addr.getColor());
				address.setWebId(addr.getWebsafeKey());

				// The address is stored before its groups are added. An exception stops the rest
				// of the batch, leaves earlier addresses stored, and is only logged at debug
				// level.
				this.addressStore.storeAddress(address, this.context);

				// also store contact groups for addresses if there are any
				addAddressGroups(address, this.addressStore, context);
			}
		} catch (Exception persistException) {
			Logger.debug(this.logTag,
					"persistAddress Exception: " + persistException);
		}
	}

	/*
	 * helper method for downloading addresses
	 */
	public void downloadAddresses(int attemptNo) {
		// attemptNo 0 marks a first try. On a network error, DownloadAddressesTask retries once
		// with 1.
		if (AppUtils.isNetworkAvailable(this.context)) {
			new DownloadAddressesTask().execute(attemptNo);
		} else {
			AppUtils.showShortToast(
					this.context,
					this.context.getResources().getString(
							R.string.network_not_available));
		}
	}

	// delete addresses that were buffered earlier
	public void deleteAddresses(String[] addressIds) {
		// With no network this does nothing: no toast and no callback.
		if (AppUtils.isNetworkAvailable(this.context)) {
			new DeleteAddressesTask().execute(addressIds);
		}
	}

	// uploads all newly added addresses to cloud db
	public void uploadAddresses() {
		if (AppUtils.isNetworkAvailable(this.context)) {
			new UploadAddressesTask().execute();
		} else {
			AppUtils.showShortToast(
					this.context,
					this.context.getResources().getString(
							R.string.network_not_available));
		}
	}

	// uploads address images
	public void uploadPhotos() {
		// No network check here; it runs only after a successful address upload.
		new UploadPhotosTask().execute();
	}

	// Async task to upload addresses to server
	private class UploadAddressesTask extends AsyncTask<Void, Integer, SyncResult> {

		/**
		 * Uploads the "locally_created_address_ids" buffer in blocks of at most 50. Ids leave the
		 * buffer only after the server accepts their block, so any early return leaves them for
		 * the next sync.
		 */
		@Override
		protected SyncResult doInBackground(Void... params) {

			SyncResult result = new SyncResult();

			try {
				Set<String> allAddressIds = addressStore.getBufferedIds(
						"locally_created_address_ids", context);
				result.setPendingCount(allAddressIds.size());

				int addressBlockSize = 50; // maximum number of addresses to
											// send at one time
				int uploadedCount = 0;

				// The buffer is read again on each pass because ids are cleared after each
				// accepted block. For example, 120 ids go up as 50, 50 and 20, and the fourth read
				// is empty.
				while (true) {
					// first get all the locally stored addresses, from the
					// buffer that needs to be uploaded to cloud
					Set<String> listOfAddressIds = addressStore
							.getBufferedIds("locally_created_address_ids",
									context);
					if (null == listOfAddressIds
							|| listOfAddressIds.size() == 0) {
						break;
					}

					// process total list of addresses in blocks of a 'block'
					int total = listOfAddressIds.size();
					Logger.debug(logTag,
							"uploading addresses........................");

					// iterate in blocks with a fixed maximum limit
					if (addressBlockSize < listOfAddressIds.size()) {
						listOfAddressIds = partitionSet(addressBlockSize,
								listOfAddressIds);
					}
					uploadedCount += listOfAddressIds.size();

					// extract all 'address described in current block'
					ArrayList<Address> addresses = addressStore
							.loadAddressesFromDb(listOfAddressIds, context);
					// A null load ends the whole upload as a success, with this block still
					// buffered, and photo upload follows.
					if (null == addresses) {
						result.setSuccess(true);
						return result;
					}
					// create address array for current block
					List<AddressInput> cloudAddresses = toCloudAddresses(addresses);

					SaveAllAddressesBody addrDelegate = new SaveAllAddressesBody();
					addrDelegate.setCompleteAddressesList(cloudAddresses);
					addrDelegate.setDeviceType("Android");
					addrDelegate.setUserState(syncSettings
							.getUserStateForAccount(context));
					String deviceId = syncSettings.getDeviceId(context);
					if (deviceId != null) {
						addrDelegate.setDeviceId(deviceId);
					}
					// upload current address block and wait for response
					AddressesSyncResponse syncResp = cloudService
							.saveAllAddresses(addrDelegate).execute();
					// A null response or error code -2 ends the task with tryAgain set. The
					// current block stays buffered.
					if (null == syncResp) {
						result.setTryAgain(true);
						result.setPendingCount(0);
						return result;
					}
					Logger.debug(logTag, "Server response:::::::::::::::::::::"
							+ syncResp);

					if (syncResp.getErrorCode() == -2) {
						result.setTryAgain(true);
						result.setPendingCount(0);
						return result;
					}

					// assign web-ids that are assigned by server for the
					// uploaded addresses
					List<AddressRecord> addrList = syncResp
							.getModifiedAddressList();

					// Saving the server's websafe key as the web id lets later uploads and photo
					// uploads carry the web id.
					if (addrList != null && addrList.size() > 0) {
						for (AddressRecord addr : addrList) {
							Address currentAddr = addressStore.getAddress(
									addr.getAddressId(), context);
							if (currentAddr != null) {
								currentAddr.setWebId(addr.getWebsafeKey());
								addressStore.storeAddress(currentAddr, context);
							}
						}
					}
					// update latest address sync tiem stamp
					long syncTimeStamp = syncResp.getSyncUpTimeStamp();

					Logger.debug(logTag, "syncTimeStamp from server: "
							+ syncTimeStamp);

					// save current timestamp
					syncSettings.setLatestAddressUpdateTimestamp(syncTimeStamp,
							context);

					// set device id if not set already
					if (syncSettings.getDeviceId(context) == null) {
						Logger.debug(logTag,
								"Setting device id in SaveAllAdressesAsyncTask: "
										+ syncResp.getDeviceId());
						syncSettings.setDeviceId(syncResp.getDeviceId(),
								context);
					}
					// finally clear all addresses that are saved to cloud db
					addressStore.clearBufferIds(listOfAddressIds, context,
							"locally_created_address_ids");
					publishProgress(uploadedCount, total);
				}

				result.setSuccess(true);
			} catch (Exception uploadException) {
				Logger.error(logTag, "uploadAddresses exception: "
						+ uploadException);
				// Any exception, including from the blocking .execute() call, is reported as a network
				// error.
				result.setNetworkError(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			// On success no callback is made here. The chain goes on to photo upload, and a later
			// stage reports the result.
			if (null == result) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
				return;
			}
			if (result.isSuccess()) {
				// now upload photos
				uploadPhotos();
			} else if (result.isTryAgain()) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
				AppUtils.showShortToast(
						context,
						context.getResources().getString(
								R.string.error_msg_try_again));
			} else if (result.isNetworkError()) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
				AppUtils.showShortToast(
						context,
						context.getResources().getString(
								R.string.network_error_during_sync));
			} else {
				callback.onSyncStateChanged(false, 0, false, 0, false);
			}
		}
	}

	/**
	 * Async Task to upload a block of address photos to server
	 */
	private class UploadPhotosTask extends AsyncTask<Void, Integer, SyncResult> {

		@Override
		protected SyncResult doInBackground(Void... params) {

			SyncResult result = new SyncResult();

			// Photos are sent in blocks of 5 photos, not 5 ids. Ids whose address has no photo
			// still go into webIds and are cleared along with their block. The ids are cleared
			// only when their block held at least one photo.
			try {
				String deviceId = syncSettings.getDeviceId(context);
				Set<String> addressIds = null;
				// first get all the locally stored addresses, from the buffer
				// that needs to be uploaded to cloud
				addressIds = addressStore.getBufferedIds(
						"locally_created_images_address_ids", context);
				if (null == addressIds || addressIds.size() == 0) {
					result.setSuccess(true);
					return result;
				}

				int totalAddresses = addressIds.size();
				int counter = 0;
				
				// Each pass reads the buffer again and iterates from its start. counter counts
				// every id visited, including ids visited again. The loop ends once it reaches the
				// starting size; for example, 12 ids that all have photos end after passes
				// reaching 5, 10 and 12.
				while (true) {
					addressIds = addressStore.getBufferedIds(
							"locally_created_images_address_ids", context);
					if (counter >= totalAddresses) {
						break;
					}
					ArrayList<String> webIds = new ArrayList<String>();
					ArrayList<AddressPhotoInput> imageList = new ArrayList<AddressPhotoInput>();
					Iterator<String> it = addressIds.iterator();
					// prepare one block of photo data for uploading
					while (it.hasNext()) {
						counter++;
						String addressId = it.next();
						Address address = addressStore.getAddress(addressId,
								context);
						// A buffered id whose address is no longer stored has no photo to send.
						if (address == null) {
							continue;
						}
						webIds.add(address.getContactId());
						byte[] bytes = address.getPhoto();
						// include photos that are locally available
						if (bytes != null) {
							AddressPhotoInput addressPhoto = new AddressPhotoInput();
							addressPhoto.setDeviceId(deviceId);
							addressPhoto.setAddressId(address.getContactId());
							addressPhoto.setWebId(address.getWebId());
							try {
								// If encoding fails, the photo is skipped, but its id stays in
								// webIds and is cleared with the block.
								String encodedImage = Base64.encodeToString(
										bytes, Base64.DEFAULT);
								addressPhoto.setImage(encodedImage);
								imageList.add(addressPhoto);
							} catch (Exception imageExc) {
								Log.e(logTag, "Encoding exception imageupload: "
										+ imageExc);
							}
						}
						int blockSize = 5;
						if (imageList.size() >= blockSize) {
							break;
						}
					}

					Logger.debug(logTag, "uploading photos: " + imageList.size());
					// upload current block of photos if any
					if (imageList.size() > 0) {
						SaveAddressPicBody photosDelegate = new SaveAddressPicBody();
						photosDelegate.setCompleteAddressPicForms(imageList);
						photosDelegate.setDeviceId(deviceId);
						photosDelegate.setDeviceType("Android");
						// make upload call and wait for response
						AddressPhotosResponse response = cloudService
								.saveAddressPic(photosDelegate).execute();
						if (null == response) {
							result.setTryAgain(true);
							return result;
						}
						// since photos are now sync-ed with server, remove them
						// from the local list of buffered photos that needed
						// upload
						Set<String> bufferIds = AppUtils.toSet(webIds);
						addressStore.clearBufferIds(bufferIds, context,
								"locally_created_images_address_ids");
						Logger.debug(logTag, "Resp: " + response);
					}
				}

				result.setSuccess(true);
			} catch (Exception uploadImageException) {
				Logger.error(logTag, "UploadAddressesPhotos exception: "
						+ uploadImageException);
			}
			Logger.debug(logTag, "Done with image uploading...");
			return result;
		}

		@Override
		protected void onPostExecute(SyncResult result) {

			// After a successful photo upload, buffered deletions are sent next. If there are
			// none, this is the final callback of the chain.
			if (null != result && result.isSuccess()) {
				// now delete locally buffered addresses from cloud
				Set<String> webIds = addressStore.getBufferedIds(
						"locally_deleted_address_ids", context);
				if (webIds != null && webIds.size() > 0) {
					String[] ids = new String[webIds.size()];
					deleteAddresses(webIds.toArray(ids));
				} else {
					callback.onSyncStateChanged(false, 0, result.isSuccess(), 0, false);
				}
			} else {
				callback.onSyncStateChanged(false, 0, false, 0, false);
			}
		}

	}

	// Async task to download addresses stored so far from server
	private class DownloadAddressesTask extends
			AsyncTask<Integer, Integer, SyncResult> {

		@Override
		protected SyncResult doInBackground(Integer... params) {

			SyncResult result = new SyncResult();
			// Kept so onPostExecute can allow exactly one retry, when the attempt is 0.
			result.setAttempt(params[0]);

			try {
				// download all addresses and store in local db
				while (true) {
					// prepare server request here
					UserStateSyncBody addressDelegate = new UserStateSyncBody();

					String registrationId = syncSettings
							.getRegistrationToken(context);

					if (registrationId != null) {
						Logger.debug(logTag, "deviceRegistrationToken present");

						addressDelegate
								.setDeviceRegistrationToken(registrationId);
					}
					// set last stored device id
					String deviceId = syncSettings.getDeviceId(context);
					if (deviceId != null) {
						addressDelegate.setDeviceId(deviceId);
					}

					// set last stored timestamp
					addressDelegate
							.setTimeStamp(syncSettings
									.getLatestAddressUpdateTimestamp(context));
					// set device type as "Android"
					addressDelegate.setDeviceType("Android");
					// set user state
					addressDelegate.setUserState(syncSettings
							.getUserStateForAccount(context));
					// get total address count already stored in local db
					addressDelegate.setAddressCount(AppUtils
							.getStoredCount(context));
					// get stored web ids first
					ArrayList<Address> storedAddresses = addressStore.getAddressesForKey(
							"Stored_addresses", context);
					// collate all address ids as list
					ArrayList<String> servedWebIds = addressStore
							.getAddressIds(storedAddresses);
					// The server is sent the web ids already held locally.
					addressDelegate.setClientStoredWebIds(servedWebIds);
					// call end point api to get all addersses stored in cloud
					AddressesSyncResponse syncResponse = cloudService
							.getAddressesNew(addressDelegate).execute();
					// null response, try again next time
					if (null == syncResponse) {
						result.setTryAgain(true);
						return result;
					}
					// check if error is there
					if (syncResponse.getErrorCode() == -2) {
						result.setTryAgain(true);
						return result;
					}

					long syncTimeStamp = syncResponse.getSyncUpTimeStamp();
					Logger.debug(logTag, "syncTimeStamp from server: "
							+ syncTimeStamp);

					// store all downloaded addresses
					List<AddressRecord> addresses = syncResponse
							.getModifiedAddressList();
					if (addresses != null && addresses.size() > 0) {
						// A batch repeating the previous ids ends the loop as a success. It is not
						// persisted again, and the deleted ids and timestamp in this response are
						// not applied.
						if (hasSameServerIds(addresses)) {
							result.setCount(addresses.size());
							addressStore.setAddressesUpdatedOnCloud(false,
									context);
							result.setSuccess(true);
							return result;
						}
						persistAddresses(addresses);
						result.setCount(addresses.size());
						Logger.debug(logTag, "addresses downloaded from cloud: "
								+ addresses.size());
					}

					// also delete addresses that were deleted on the server
					List<String> deletedAddresses = syncResponse
							.getDeletedAddressIds();
					if (deletedAddresses != null && deletedAddresses.size() > 0) {
						ArrayList<String> webIds = new ArrayList<String>(
								deletedAddresses.size());
						webIds.addAll(deletedAddresses);
						result.setCount(deletedAddresses.size());
						addressStore.removeAddressesByIds(webIds, context);

						// also remove locally cached web address ids
						addressStore.removeAddressIdsFromKey(webIds,
								"Stored_addresses", context);
					}
					// assign device id, if it is first time
					if (syncSettings.getDeviceId(context) == null) {
						Logger.debug(logTag,
								"Setting device id in DownloadAdressesAsyncTask: "
										+ syncResponse.getDeviceId());
						syncSettings.setDeviceId(syncResponse.getDeviceId(),
								context);
					}

					Logger.debug(logTag,
							"server incoming state:"
									+ syncResponse.getUserState());
					// The commit is set before the state. The cast requires the application
					// context to be an AddressBookApplication; if it is not, the exception ends
					// the task as a network error.
					if (null != syncResponse.getUserState()) {
						// keep pending commit on
						syncSettings.setUserStateCommit(context,
								syncResponse.getUserState());
						// set user state to whatever server says
						syncSettings.setUserState(context,
								syncResponse.getUserState());
						AddressBookApplication.class
							.cast(context.getApplicationContext())
							.resetAdFreeCache();
					}
					// save last timestamp now
					syncSettings.setLatestAddressUpdateTimestamp(syncTimeStamp,
							context);

					// The loop stops only on an explicit false. A null value keeps requesting
					// until a batch repeats or a request fails.
					if (syncResponse.getSomeMoreLeft() != null
							&& !syncResponse.getSomeMoreLeft()) {
						break;
					}
				}
				// The cloud-updated flag is cleared only after the whole loop finishes.
				addressStore.setAddressesUpdatedOnCloud(false, context);
				result.setSuccess(true);
			} catch (Exception downloadException) {
				Logger.error(logTag, "DownloadAdresses exception: "
						+ downloadException);
				result.setNetworkError(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(SyncResult result) {

			// On success the chain goes on to image download. A network error is retried once
			// through downloadAddresses(1); tryAgain is not retried.
			if (null == result) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
				AppUtils.showShortToast(
						context,
						context.getResources().getString(
								R.string.error_msg_try_again));
				return;
			}

			if (result.isSuccess()) {
				// now download images too
				new DownloadImagesTask().execute();
			} else if (result.isTryAgain()) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
				AppUtils.showShortToast(
						context,
						context.getResources().getString(
								R.string.error_msg_try_again));
			} else if (result.isNetworkError()) {
				// try again just once if server request fails earlier
				if (result.getAttempt() <= 0) {
					downloadAddresses(1);
				} else {
					callback.onSyncStateChanged(false, 0, false, 0, false);
					AppUtils.showShortToast(
							context,
							context.getResources().getString(
									R.string.network_error_during_sync));
				}

			}
		}
	}

	/*
	 * Async Task to download images stored so far from server
	 */
	private class DownloadImagesTask extends
			AsyncTask<Void, Integer, SyncResult> {

		@Override
		protected SyncResult doInBackground(Void... params) {

			SyncResult result = new SyncResult();

			// Requests go on until the server marks a batch as final. Each saved timestamp feeds
			// the next request.
			try {
				// establish whether current batch is final batch or not. If it
				// is, stop after this iteration
				boolean finalBatch;

				// download all images and store in local db
				while (true) {
					// prepare server request here
					UserStateSyncBody profileDelegate = new UserStateSyncBody();

					// get last device registration token
					String registrationId = syncSettings
							.getRegistrationToken(context);
					if (registrationId != null) {
						profileDelegate
								.setDeviceRegistrationToken(registrationId);
					}
					// set last stored device id
					String deviceId = syncSettings.getDeviceId(context);
					if (deviceId != null) {
						profileDelegate.setDeviceId(deviceId);
					}
					// set last timestamp for updating address
					profileDelegate.setTimeStamp(syncSettings
							.getLatestAddressUpdateTimestamp(context));
					// set device type to android
					profileDelegate.setDeviceType("Android");
					// mention User state
					profileDelegate.setUserState(syncSettings
							.getUserStateForAccount(context));
					// a batch is final unless the server says more are left
					finalBatch = true;
					// set address count as zero
					profileDelegate.setAddressCount(0);

					// first get stored addresses that have images
					List<String> storedIds = addressStore.getAddressIdsWithImage(
							addressStore.getAddressesForKey(
									"Stored_addresses", context));

					// append ids of images that had no local address
					Set<String> invalidImageIds = addressStore
							.getPermanentlyStoredIds("invalid_image_ids",
									context);
					// Adding the ids that had no local address keeps the server from sending those
					// images again.
					storedIds.addAll(invalidImageIds);

					profileDelegate.setClientStoredWebIds(storedIds);

					// with no stored ids, ask for all images
					if (null != storedIds && storedIds.size() == 0) {
						// With no stored ids, a timestamp of 0 asks for every image.
						profileDelegate.setTimeStamp(0L);
					}
					// now use web address ids and ask server to send back
					// only missed images
					AddressPhotosResponse getPicsResponse = cloudService
							.getAddressPhotosNew(profileDelegate).execute();

					// null response, try again next time
					if (null == getPicsResponse) {
						result.setTryAgain(true);
						return result;
					}

					// save last timestamp now
					syncSettings.setLatestAddressUpdateTimestamp(
							getPicsResponse.getSyncUpTimeStamp(), context);

					if (null != getPicsResponse.getMorePicsLeft()) {
						finalBatch = !getPicsResponse.getMorePicsLeft();
					}

					// store all encoded images
					List<AddressPhotoRecord> picList = getPicsResponse
							.getPicsList();

					if (picList != null) {
						// The count holds only the size of the latest batch.
						result.setCount(picList.size());
						for (AddressPhotoRecord pic : picList) {
							String webId = pic.getAddressId();
							// now decode image
							byte[] bytes = Base64.decode(pic.getImage(),
									Base64.DEFAULT);
							// save actual bytes
							if (bytes != null) {
								Address currentAddress = addressStore
										.getAddress(webId, context);
								if (currentAddress != null) {
									currentAddress.setPhoto(bytes);
									addressStore.updateAddress(currentAddress,
											context);
									Logger.debug(logTag,
											"image downloaded.......................");
								} else {
									// no local address for this image yet:
									// remember its id permanently
									Set<String> invalidIds = addressStore
											.getPermanentlyStoredIds(
													"invalid_image_ids",
													context);

									invalidIds.add(webId);

									// now store these ids again
									addressStore
											.permanentlyStoreIds(
													"invalid_image_ids",
													invalidIds, context);
								}
							}
						}
					}

					if (!finalBatch) {
						continue;
					}
					result.setSuccess(true);
					return result;
				}
			} catch (Exception downloadException) {
				Logger.error(logTag, "DownloadAddressImageAsyncTask exception: "
						+ downloadException);
				result.setNetworkError(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			if (null != result) {
				if (result.isSuccess()) {
					// When the latest batch held any image, the "selected_display_photo" entry is
					// removed from both upload buffers before the upload stage starts.
					if (result.getCount() > 0) {
						Set<String> ids = new HashSet<String>();
						ids.add("selected_display_photo");
						addressStore.clearBufferIds(ids, context,
								"locally_created_address_ids");
						addressStore
								.clearBufferIds(ids, context,
										"locally_created_images_address_ids");
					}
					// now upload locally buffered addresses
					uploadAddresses();
				} else if (result.isTryAgain()) {
					callback.onSyncStateChanged(false, 0, false, 0, false);
					AppUtils.showShortToast(
							context,
							context.getResources().getString(
									R.string.error_msg_try_again));
				} else if (result.isNetworkError()) {
					callback.onSyncStateChanged(false, 0, false, 0, false);
					AppUtils.showShortToast(
							context,
							context.getResources().getString(
									R.string.network_error_during_sync));
				}
			} else {
				callback.onSyncStateChanged(false,
						0, false, 0, false);
				AppUtils.showShortToast(
						context,
						context.getResources().getString(
								R.string.error_msg_try_again));
			}
		}
	}

	/**
	 * Async Task to delete a list of address ids from server
	 */
	private class DeleteAddressesTask extends
			AsyncTask<String, Integer, SyncResult> {

		@Override
		protected SyncResult doInBackground(String... params) {

			SyncResult result = new SyncResult();

			try {
				// call delete address api
				DeleteAddressBody body = new DeleteAddressBody();
				// The ids are sent as given. They come from the "locally_deleted_address_ids"
				// buffer.
				body.setWebSafeAddressIds(Arrays.asList(params));
				body.setDeviceId(UserPrefs.getInstance()
						.getDeviceId(context));
				// make the call and wait for response
				AddressesSyncResponse deleteResponse = cloudService
						.deleteAddress(body).execute();
				// A null response or error code -2 asks for a retry.
				if (deleteResponse == null || deleteResponse.getErrorCode() == -2) {
					result.setTryAgain(true);
				} else {
					Logger.debug(logTag, "Delete address done...: "
							+ deleteResponse);
					result.setSuccess(true);
				}
			} catch (Exception deleteException) {
				Logger.error(logTag, "DeleteAdressesAsyncTask exception: "
						+ deleteException);
				// The buffer is kept, so the ids are sent again on a later sync.
				result.setTryAgain(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(SyncResult result) {

			if (null == result) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
				AppUtils.showShortToast(
						context,
						context.getResources().getString(
								R.string.error_msg_try_again));
				return;
			}

			if (result.isSuccess()) {
				// The whole deleted-ids buffer is cleared, not only the ids sent.
				addressStore.clearBuffer(context,
						"locally_deleted_address_ids");
				// The last stage of a full sync. It reports success only through the feedback
				// flag.
				callback.onSyncStateChanged(false, 0, false, 0, result.isSuccess());
			} else if (result.isTryAgain()) {
				callback.onSyncStateChanged(false, 0, false, 0, false);
			} else {
				callback.onSyncStateChanged(false, 0, false, 0, false);
			}
		}
	}
}
