/*
 * Syncs the local address cache with a cloud address service through a chain of AsyncTasks, where
 * each task's onPostExecute starts the next step. A full pass from downloadAddresses fetches
 * modified addresses page by page, then photo pages, then uploads locally created addresses in
 * batches of 50, then pending photos in batches of up to 5, and finally sends locally deleted ids.
 * Progress lives in AddressCache id sets such as "locally_created_address_ids", which each step
 * shrinks only after the server accepts data, and in the server timestamp and device id kept in
 * PrefStore. A step that stops the chain reports through SyncListener, often with a toast.
 */
package batman.android.addressbook.cloud;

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
import batman.android.addressbook.AddressBookApplication;
import batman.android.addressbook.R;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;
import batman.android.addressbook.support.SuggestionStore;
import batman.android.addressbook.ui.LabelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds one sync chain's context, listener and services; cachedServerIds lives as long as the
 * instance, so a new instance starts with no remembered server batch.
 */
public class AddressCloudSync {

	private Context context = null;
	private SyncListener syncListener = null;
	private AddressBook cloudService = null;
	private PrefStore syncPrefs  = null;
	private AddressCache addressStore = null;
	
	/**
	 * Ids of the last server batch seen by isSameServerList; null until the first non-empty
	 * download page arrives.
	 */
	private List<String> cachedServerIds = null;
	
	private final String tag = "AddressBookEndPoints";
	
	/**
	 * Outcome of one background task, read by that task's handleResult on the UI thread. Handlers
	 * test success first, then retry, then networkError, so success wins when more than one flag
	 * is set.
	 */
	private class SyncResult{
		private boolean retry = false;
		private boolean cancelled = false;
		private boolean success = false;
		private boolean paused = false;
		private boolean networkError = false;
		/**
		 * count holds the size of the latest list handled, not a running sum; requested carries
		 * the downloadAddresses argument so the handler can decide on one retry.
		 */
		private int count = 0;
		private int total = 0;
		private int requested = 0;
		/**
		 * @return the requested
		 */
		public int getRequested() {
			return requested;
		}
		/**
		 * @param requested the requested to set
		 */
		public void setRequested(int requested) {
			this.requested = requested;
		}
		/**
		 * @param retry the retry to set
		 */
		public void setRetry(boolean retry) {
			this.retry = retry;
		}
		/**
		 * @return the count
		 */
		public int getCount() {
			return count;
		}
		/**
		 * @param total the total to set
		 */
		public void setTotal(int total) {
			this.total = total;
		}
		/**
		 * @param success the success to set
		 */
		public void setSuccess(boolean success) {
			this.success = success;
		}
		/**
		 * @param count the count to set
		 */
		public void setCount(int count) {
			this.count = count;
		}
		/**
		 * @return the retry
		 */
		public boolean isRetry() {
			return retry;
		}
		/**
		 * @return the networkError
		 */
		public boolean isNetworkError() {
			return networkError;
		}
		/**
		 * @param networkError the networkError to set
		 */
		public void setNetworkError(boolean networkError) {
			this.networkError = networkError;
		}
		/**
		 * @return the success
		 */
		public boolean isSuccess() {
			return success;
		}
	}
	
	
	/**
	 * The stores are fetched once here, so every task started by this object works on the same
	 * AddressCache and PrefStore references.
	 */
	public AddressCloudSync(Context context, SyncListener syncListener,AddressBook cloudService){
		this.context = context;
		this.syncListener = syncListener;
		this.cloudService = cloudService;
		this.addressStore = AddressCache.getInstance();
		syncPrefs = PrefStore.getInstance();
	}
	
	/**
	 * Maps pending local contacts to upload records: creation time, color and web id.
	 * persistAddresses maps them back, so both methods must change together.
	 */
	private List<AddressInput> toCloudAddresses(ArrayList<Contact> phoneAddresses){
		
		List<AddressInput> cloudAddresses = new ArrayList<AddressInput>(phoneAddresses.size());
		
		for (Contact each : phoneAddresses) {
			
			AddressInput cloudAddress = new AddressInput();
			
			cloudAddress.setAddressId(each.getContactId());
			
			cloudAddress.setName(each.getDisplayName());
			
			cloudAddress.setAddress(each.getAddressJson());
			
			cloudAddress.setPhone(each.getPhoneJson());
			
			cloudAddress.setEmail(each.getEmailJson());
			
			cloudAddress.setCreationTime(each.getCreationTime());
			
			cloudAddress.setGroup(each.getGroups());
			
			cloudAddress.setNotes(each.getExtraJson());
			
			// The contact's color is boxed for the request; persistAddresses unboxes it on the way
			// back.
			cloudAddress.setColor(Integer.valueOf(each.getColor()));
			
			// The web id holds the server's web-safe key, which is set after an upload or
			// download. Without one, webId stays unset.
			String webSafeKey = each.getWebId();
			
			if(webSafeKey != null){
			
				cloudAddress.setWebId(webSafeKey);
			}
			
			cloudAddresses.add(cloudAddress);
		}
		
		return cloudAddresses;
	}
	
	/**
	 * Copies up to size elements in the set's iteration order, which for a HashSet is not
	 * insertion order; for example size 50 on a set of 120 gives some 50 of them. A smaller set is
	 * copied whole, and a size of 0 or less never matches ++count, so it copies everything too.
	 * Returns null only when an exception is caught.
	 */
	private Set<String> partitionSet(int size,Set<String> set){
		
		try{
			Set<String> partitionedSet = new HashSet<String>();
			
			Iterator<String> iterator = set.iterator();
			
			int count = 0;
			
			while(iterator.hasNext()){
			
				partitionedSet.add(iterator.next());
				
				if(++count == size){
					
					break;
				}
			}
			
			return partitionedSet;
		}
		catch(Exception e){
			Logger.error(tag,"partitionSet Exception: " + e);
		}
		
		return null;
	}
	
	/**
	 * For each group of the contact, unknown group names are offered to the suggestion store, then
	 * the contact id is linked to the group in the cache. A contact whose groups list is null is
	 * skipped.
	 */
	private void saveGroups(Contact address,AddressCache addressStore,Context context){
			
		ArrayList<String> groups = address.getGroups();
		
		if(groups == null){
			
			return;
		}
		
		for (String group : groups) {
			
			if(!LabelHelper.isGroupAvailable(group, context)){
				
				// This local tag is the key passed to addEntry, not the log tag used elsewhere in
				// the class.
				String tag = "batman.android.addressbooks_GROUPS";
				SuggestionStore.getInstance().addEntry(tag,group,context);
			}
			
			addressStore.addToStorage(group, address.getContactId(), context);
		}
	}
	
	// Remembers the ids of the last server batch; true when the server sends the same ids again
	private boolean isSameServerList(List<AddressRecord> latestCloudAddresses){
		
		try{
			// The first call only records the ids and reports the batch as new.
			if(cachedServerIds == null){
				
				cachedServerIds = new ArrayList<String>();
				
				for (AddressRecord each : latestCloudAddresses) {
					
					cachedServerIds.add(each.getAddressId());
				}
				
				return false;
			}
			
			else{
				
				// A size mismatch counts as new but leaves the cached ids as they were, so the
				// next same-size batch is compared with the older one.
				if(cachedServerIds.size() != latestCloudAddresses.size()){
					
					return false;
				}
				
				else{
					
					int count = 0;
					
					// Counts incoming ids that were cached; with equal sizes, cached [a,b] and
					// incoming [b,a] give count 2 and match. Duplicate incoming ids each count, so
					// cached [a,b] and incoming [a,a] also give 2 and match.
					for (AddressRecord each : latestCloudAddresses) {
						
						if(cachedServerIds.contains(each.getAddressId())){
							
							count++;
						}
					}
					
					if(count == cachedServerIds.size()){
						
						return true;
					}
					
					else{
						
						// On a mismatch the cache is replaced by this batch's ids for the next
						// comparison.
						cachedServerIds.clear();
						
						for (AddressRecord each : latestCloudAddresses) {
							
							cachedServerIds.add(each.getAddressId());
						}
						
						return false;
					}
				}
			}
		}
		catch(Exception e){
			
		}
		
		// Reached only after an exception; the batch then counts as new.
		return false;
	}
	
	/**
	 * Writes each server record into the cache as a Contact keyed by the server's addressId, then
	 * registers its groups. One exception stops the loop, so records after the failing one are not
	 * saved in this call; the error is only logged.
	 */
	private void persistAddresses(List<AddressRecord> cloudAddresses){

		try{
			for (AddressRecord each : cloudAddresses) {
				
				Contact localAddress = new Contact(each.getAddressId(),999,each.getCreationTime());
			
				localAddress.setFullName(each.getName());
				
				localAddress.setAddressJson(each.getAddress());
				
				localAddress.setEmailJson(each.getEmail());
				
				localAddress.setPhoneJson(each.getPhone());
				
				localAddress.setGroups(each.getGroup());
				
				localAddress.setExtraJson(each.getNotes());
				
				// getColor() is unboxed, so a record without a color throws and ends the loop
				// here.
				localAddress.setColor(each.getColor().intValue());
				
				String websafeKey = each.getWebsafeKey();
				
				localAddress.setWebId(websafeKey);
				
				addressStore.saveAddress(localAddress, context);
				
				saveGroups(localAddress,addressStore, context);
			}
		}
		
		catch(Exception e){
			Logger.debug(tag, "persistAddress Exception: " + e);
		}
	}
	
	
	/**
	 * Unlike the other entry points this starts without a network check; a failure inside the task
	 * ends the chain through its handler.
	 */
	public void uploadPhotos(){
		
		UploadPhotosTask uploadPhotosAsyncTask = new UploadPhotosTask();
		uploadPhotosAsyncTask.execute();
	}
	
	/**
	 * requested is 0 for a first attempt; after a network error the handler restarts once with 1.
	 * Without a network only a toast is shown and the listener is not called.
	 */
	public void downloadAddresses(final int requested){
		
		if(AppUtils.isNetworkAvailable(context)){
			DownloadAddressesTask downloadAddressesAsyncTask = new DownloadAddressesTask();
			downloadAddressesAsyncTask.execute(requested);
		}
		
		else{
			AppUtils.showShortToast(context, context.getResources().getString(R.string.network_not_available));
		}
	}
	
	/**
	 * Without a network nothing happens: no toast, no listener call, and the caller's buffered ids
	 * are left for a later call.
	 */
	public void deleteAddresses(String[] ids){
		
		if(AppUtils.isNetworkAvailable(context)){
			
			DeleteAddressesTask deleteAddressesAsyncTask = new DeleteAddressesTask();
			deleteAddressesAsyncTask.execute(ids);
		}
	}
	
	/**
	 * Also the entry point for an upload-only pass; the chain then runs upload, photos and
	 * deletions without downloading first.
	 */
	public void uploadAddresses(){
		
		if(AppUtils.isNetworkAvailable(context)){
			UploadAddressesTask uploadAddressesAsyncTask = new UploadAddressesTask();
			uploadAddressesAsyncTask.execute();
		}
		
		else{
			AppUtils.showShortToast(context, context.getResources().getString(R.string.network_not_available));
		}
	}
	
	/**
	 * Last step of a full chain and also started on its own by AddressSyncHandler; all given
	 * web-safe ids go in a single request.
	 */
	private class DeleteAddressesTask extends AsyncTask<String, Integer, SyncResult>{

		@Override
		protected SyncResult doInBackground(String... params) {
			
			return deleteAddressesInBackground(params);
		}
		
		@Override
		protected void onPostExecute(final SyncResult syncResult){
			
			handleResult(syncResult);
		}
		
		private void handleResult(final SyncResult syncResult){
			
			if(syncResult == null){
				
				syncListener.onSyncStateChanged(false,0,false,0,false);
				AppUtils.showShortToast(context,context.getResources().getString(R.string.error_msg_try_again));
			}
			
			else{
				
				if(syncResult.isSuccess()){
					
					// Only a successful request hands the deleted-ids buffer to clearBuffer; on
					// failure the buffer keeps the ids for the next attempt.
					addressStore.clearBuffer(context,"locally_deleted_address_ids");
					
					// Here success goes in the listener's last argument, while the photo step
					// passes it as the third.
					syncListener.onSyncStateChanged(false,0,false,0,syncResult.isSuccess());
				}
				
				else{
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
				}
			}
		}
		
		private SyncResult deleteAddressesInBackground(String[] addressIdsToDelete){

			
			SyncResult syncResult = new SyncResult();
			
			try{
				DeleteAddressBody deleteAddressRequest = new DeleteAddressBody();
				
				deleteAddressRequest.setWebSafeAddressIds(Arrays.asList(addressIdsToDelete));
				
				deleteAddressRequest.setDeviceId(PrefStore.getInstance().getDeviceId(context));
				
				AddressesSyncResponse result = cloudService.deleteAddress(deleteAddressRequest).execute();
				
				// -2 is treated as retry, as in the download and upload tasks; so is no response.
				if((result == null) || (result.getErrorCode().intValue() == -2)){
					
					syncResult.setRetry(true);
				}
				
				else{
					
					Logger.debug(tag, "Delete address done...: " + result);
					
					syncResult.setSuccess(true);
				}
			}
			
			catch(Exception e){
				
				Logger.error(tag, "DeleteAdressesAsyncTask exception: " + e);
				
				// Any exception, including a null error code, counts as retry here, not as a
				// network error as in the other tasks.
				syncResult.setRetry(true);
			}
			
			return syncResult;
		}
	}
	
	/**
	 * Runs after the address download; pages photos until the server reports none left, then
	 * starts the address upload.
	 */
	private class DownloadImagesTask extends AsyncTask<Void, Integer, SyncResult>{

		@Override
		protected SyncResult doInBackground(Void... params) {
			
			return downloadImagesInBackground(params);
		}
		
		@Override
		protected void onPostExecute(final SyncResult syncResult){
			
			handleResult(syncResult);
		}
		
		private void handleResult(final SyncResult syncResult){
			
			if(syncResult == null){
				
				syncListener.onSyncStateChanged(false,0,false,0,false);
				AppUtils.showShortToast(context,context.getResources().getString(R.string.error_msg_try_again));
			}
			
			else{
				
				if(syncResult.isSuccess()){
					
					// count is the size of the latest non-null photo page, so an empty final page
					// skips this removal even if earlier pages held photos.
					if(syncResult.getCount() > 0){
						
						Set<String> profileMockImage = new HashSet<String>();
						
						profileMockImage.add("selected_display_photo");
						
						addressStore.removeLocalIds(profileMockImage, context,"locally_created_address_ids");
						
						addressStore.removeLocalIds(profileMockImage, context,"locally_created_images_address_ids");
					}
					
					// Success continues the chain with the address upload, which checks the
					// network again and may end with a toast.
					uploadAddresses();
				}
				
				else if(syncResult.isRetry()){
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
					AppUtils.showShortToast(context,context.getResources().getString(R.string.error_msg_try_again));
				}
				
				else if(syncResult.isNetworkError()){
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
					AppUtils.showShortToast(context,context.getResources().getString(R.string.network_error_during_sync));
				}
			}
		}
		
		/**
		 * Each page resends the stored timestamp and the web ids of cached images plus the ids in
		 * "invalid_image_ids". Photos for ids with no local contact are added to that set, so
		 * later pages and later syncs list them too.
		 */
		private SyncResult downloadImagesInBackground(Void... params){

			
			SyncResult syncResult = new SyncResult();
			
			try{
				boolean moreImagesLeft = false;
				
				do{
					UserStateSyncBody userStateSyncRequest = new UserStateSyncBody();
					
					String registrationToken = syncPrefs.getRegistrationToken(context);
					
					if(registrationToken != null){
						
						userStateSyncRequest.setDeviceRegistrationToken(registrationToken);
					}
					
					String deviceId = syncPrefs.getDeviceId(context);
					
					if(deviceId != null){
						
						userStateSyncRequest.setDeviceId(deviceId);
					}
					
					long syncUpTimeStamp = syncPrefs.getLatestAddressUpdateTimestamp(context);
					
					userStateSyncRequest.setTimeStamp(Long.valueOf(syncUpTimeStamp));
					
					userStateSyncRequest.setDeviceType("Android");
					
					int userState = syncPrefs.getAccountUserState(context);
					
					userStateSyncRequest.setUserState(Integer.valueOf(userState));
					
					moreImagesLeft = false;
					
					userStateSyncRequest.setAddressCount(Integer.valueOf(0));
					
					ArrayList<Contact> localAddresses = addressStore.getAddressesForKey("Stored_addresses", context);

					ArrayList<String> clientStoredWebids = addressStore.getImageIds(localAddresses);
					
					Set<String> permanentStoredIds = addressStore.getPermanentlyStoredIds("invalid_image_ids", context);
					
					clientStoredWebids.addAll(permanentStoredIds);
					
					userStateSyncRequest.setClientStoredWebIds(clientStoredWebids);
					
					// When no ids are listed, the request carries timestamp 0; the stored
					// preference is unchanged until the response sets it.
					if(clientStoredWebids != null){
						
						if(clientStoredWebids.size() == 0){
							
							userStateSyncRequest.setTimeStamp(Long.valueOf(0l));
						}
					}
					
					AddressPhotosResponse result = cloudService.getAddressPhotosNew(userStateSyncRequest).execute();
					
					if(result != null){
						
						// The server timestamp is stored before the photos are applied, so if a
						// later step throws, the next sync still starts from it; a null timestamp
						// throws and ends the task as a network error.
						long syncTimeStamp = result.getSyncUpTimeStamp().longValue();
						
						syncPrefs.setLatestAddressUpdateTimestamp(syncTimeStamp,context);
						
						List<AddressPhotoRecord> photoRecords = result.getPicsList();
						
						if(photoRecords != null){
							
							syncResult.setCount(photoRecords.size());
						
							for (AddressPhotoRecord each : photoRecords) {
								
								String addressId = each.getAddressId();
								
								String base64Photo = each.getImage();
								
								// A string that is not valid Base64 makes decode throw, which ends
								// the whole task as a network error.
								byte[] photo = Base64.decode(base64Photo, Base64.DEFAULT);
								
								if(photo != null){
									
									Contact addressToUpdate = addressStore.getAddress(addressId, context);
									
									if(addressToUpdate != null){
						
										addressToUpdate.setPhotoBytes(photo);
										addressStore.updateAddress(addressToUpdate, context);
										
										Logger.debug(tag, "image downloaded.......................");
									}
									
									else{
										
										Set<String> invalidImageIds = addressStore.getPermanentlyStoredIds("invalid_image_ids", context);
										invalidImageIds.add(addressId);
										addressStore.permanentlyStoreIds("invalid_image_ids", invalidImageIds,context);
									}
								}
							}
						}
						
						// A missing morePicsLeft flag ends the loop, unlike the address download
						// where a missing flag continues it.
						if(result.getMorePicsLeft() != null){
							
							moreImagesLeft = result.getMorePicsLeft().booleanValue();
						}
					}
					
					else{
						
						// No response means retry; timestamps stored by earlier pages stay in
						// place.
						syncResult.setRetry(true);
						return syncResult;
					}
					
				}while(moreImagesLeft);
				
				syncResult.setSuccess(true);
			}
			
			catch(Exception e){
				
				Logger.error(tag, "DownloadAddressImageAsyncTask exception: " + e);
				syncResult.setNetworkError(true);
			}
			
			return syncResult;
		}
	}
	
	/**
	 * First step of a full sync; pages modified and deleted addresses until the server reports
	 * nothing left.
	 */
	private class DownloadAddressesTask extends AsyncTask<Integer, Integer, SyncResult>{

		@Override
		protected SyncResult doInBackground(Integer... params) {
			
			return downloadAddressesInBackground(params);
		}
		
		@Override
		protected void onPostExecute(final SyncResult syncResult){
			
			handleResult(syncResult);
		}
		
		private void handleResult(final SyncResult syncResult){
			
			if(syncResult == null){
				
				syncListener.onSyncStateChanged(false,0,false,0,false);
				AppUtils.showShortToast(context,context.getResources().getString(R.string.error_msg_try_again));
			}
			
			else{
				
				if(syncResult.isSuccess()){
					
					DownloadImagesTask downloadImagesAsyncTask = new DownloadImagesTask();
					downloadImagesAsyncTask.execute();
				}
				
				else if(syncResult.isRetry()){
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
					AppUtils.showShortToast(context,context.getResources().getString(R.string.error_msg_try_again));
				}
				
				else if(syncResult.isNetworkError()){
					
					// requested 0 marks the first attempt, so a network error restarts the
					// download once with 1; a second network error goes to the listener with a
					// toast.
					if(syncResult.getRequested() <= 0){
					
						downloadAddresses(1);
					}
					
					else{
					
						syncListener.onSyncStateChanged(false,0,false,0,false);
						AppUtils.showShortToast(context,context.getResources().getString(R.string.network_error_during_sync));
					}
				}
			}
		}
		
		private SyncResult downloadAddressesInBackground(Integer... params){

			SyncResult syncResult = new SyncResult();
			
			boolean someMoreLeft = false;
			
			// The argument is kept in the result so handleResult can tell a first attempt from the
			// retry.
			syncResult.setRequested(params[0].intValue());
			
			try{
				do{
					
					UserStateSyncBody userStateSyncRequest = new UserStateSyncBody();
					
					String registrationToken = syncPrefs.getRegistrationToken(context);
					
					if(registrationToken != null){
						
						Logger.debug(tag, "deviceRegistrationToken available");
						
						userStateSyncRequest.setDeviceRegistrationToken(registrationToken);
					}
					
					String deviceId = syncPrefs.getDeviceId(context);
					
					if(deviceId != null){
						
						userStateSyncRequest.setDeviceId(deviceId);
					}
					
					long syncUpTimeStamp = syncPrefs.getLatestAddressUpdateTimestamp(context);
					
					userStateSyncRequest.setTimeStamp(Long.valueOf(syncUpTimeStamp));
					
					userStateSyncRequest.setDeviceType("Android");
					
					int userState = syncPrefs.getAccountUserState(context);
					
					userStateSyncRequest.setUserState(Integer.valueOf(userState));
					userStateSyncRequest.setAddressCount(Integer.valueOf(AppUtils.getStoredCount(context)));
					
					ArrayList<Contact> addresses = addressStore.getAddressesForKey("Stored_addresses", context);
					
					ArrayList<String> clientStoredIds = addressStore.getIds(addresses);
					
					userStateSyncRequest.setClientStoredWebIds(clientStoredIds);

					AddressesSyncResponse result = cloudService.getAddressesNew(userStateSyncRequest).execute();
					
					if(result != null){
					
						int errorCode = result.getErrorCode().intValue();
						
						// -2 ends the loop as retry; timestamps from earlier pages are kept.
						if(errorCode == -2){
							
							syncResult.setRetry(true);
							return syncResult;
						}
						
						Logger.debug(tag, "syncTimeStamp from server: " + result.getSyncUpTimeStamp().longValue());
						
						List<AddressRecord> cloudAddresses = result.getModifiedAddressList();
						
						if(cloudAddresses != null){
							
							if(cloudAddresses.size() > 0){
						
								// cachedServerIds belongs to this AddressCloudSync, so the retry
								// after a network error compares with the batch seen before the
								// error. A repeated id set ends the loop as success without saving
								// the page again and without applying its deletions or timestamp.
								if(isSameServerList(cloudAddresses)){
								
									syncResult.setCount(cloudAddresses.size());
									
									addressStore.setAddressesUpdatedOnCloud(false, context);

									syncResult.setSuccess(true);
									return syncResult;
								}
								
								persistAddresses(cloudAddresses);
								
								syncResult.setCount(cloudAddresses.size());
								
								Logger.debug(tag, "addresses downloaded from cloud: " + cloudAddresses.size());
							}
						}
						
						List<String> deletedAddressIds = result.getDeletedAddressIds();
						
						if(deletedAddressIds != null){

							if(deletedAddressIds.size() > 0){

								@SuppressWarnings("unchecked")
								ArrayList<String> deletedIds = new ArrayList( deletedAddressIds.size() );
								
								deletedIds.addAll(deletedAddressIds);
								
								// count is overwritten by the deletion count, so after a page with
								// both lists it holds only the number of deletions.
								syncResult.setCount(deletedAddressIds.size());
								
								addressStore.removeGroupsForIds(deletedIds,context);

								addressStore.removeIdsFromKey(deletedIds,"Stored_addresses",context);
							}
						}
						
						// The device id from a response is stored only while none is stored yet.
						if(syncPrefs.getDeviceId(context) == null){
							
							Logger.debug(tag, "Setting device id in DownloadAdressesAsyncTask: " + result.getDeviceId());
							
							syncPrefs.setDeviceId(result.getDeviceId(),context);
						}
						
						Logger.debug(tag, "server incoming state:" + result.getUserState());
						
						// A server user state replaces both stored user-state values before the
						// application's ad-free cache is reset.
						if(result.getUserState() != null){
							
							syncPrefs.setUserStateSync(context, result.getUserState().intValue());
							syncPrefs.setUserState(context, result.getUserState().intValue());
							
							((AddressBookApplication)context.getApplicationContext()).resetAdFreeCache();
						}
					}
					
					else{
						
						syncResult.setRetry(true);
						return syncResult;
					}
					
					// The timestamp is stored after each page so the next page's request carries
					// it.
					long syncTimeStamp = result.getSyncUpTimeStamp();
					
					syncPrefs.setLatestAddressUpdateTimestamp(syncTimeStamp,context);
					
					// a missing flag from the server counts as more left
					someMoreLeft = (result.getSomeMoreLeft() == null) || result.getSomeMoreLeft().booleanValue();
				}while(someMoreLeft);
				
				// The cloud-updated flag is set false only on success paths, here and on a
				// repeated batch, so a failed download leaves it untouched for downloadIfPending.
				addressStore.setAddressesUpdatedOnCloud(false, context);

				syncResult.setSuccess(true);
			}
			
			catch(Exception e){
				Logger.error(tag, "DownloadAdresses exception: " + e);
				syncResult.setNetworkError(true);
			}
			
			return syncResult;
		}
	}
	
	private class UploadAddressesTask extends AsyncTask<Void, Integer, SyncResult>{

		@Override
		protected SyncResult doInBackground(Void... params) {
			
			return uploadAddressesInBackground(params);
		}
		
		@Override
		protected void onPostExecute(final SyncResult syncResult){
			
			handleResult(syncResult);
		}
		
		/**
		 * Success moves on to photo upload; every other outcome ends the chain through the
		 * listener, with a toast only for retry and network error.
		 */
		private void handleResult(final SyncResult syncResult){
			
			if(syncResult != null){
				
				if(syncResult.isSuccess()){
					
					uploadPhotos();
				}
				
				else if(syncResult.isRetry()){
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
					AppUtils.showShortToast(context,context.getResources().getString(R.string.error_msg_try_again));
				}
				
				else if(syncResult.isNetworkError()){
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
					AppUtils.showShortToast(context,context.getResources().getString(R.string.network_error_during_sync));
				}
				
				else{
					
					syncListener.onSyncStateChanged(false,0,false,0,false);
				}
			}
			
			else{
				
				syncListener.onSyncStateChanged(false,0,false,0,false);
			}
		}
		
		/**
		 * Uploads at most 50 pending created ids per request and removes them from the pending set
		 * only after the server accepts the batch, so an interrupted run resumes with what is
		 * left.
		 */
		private SyncResult uploadAddressesInBackground(Void... params){

			
			SyncResult syncResult = new SyncResult();
			int uploadCount = 0;
			
			try{
				Set<String> historyCreatedIds = addressStore.getLocalIds("locally_created_address_ids",context);
				syncResult.setTotal(historyCreatedIds.size());
				
				while (true) {
					
					Set<String> remainingCreatedIds = addressStore.getLocalIds("locally_created_address_ids",context);
					
					// The set is read again each pass because removeLocalIds below shrinks it;
					// without that removal this loop would never end.
					if((remainingCreatedIds == null) || (remainingCreatedIds.size() == 0))
						break;
					
					// total is what is still pending at this pass while uploadCount is cumulative:
					// 120 pending ids give progress (50,120), (100,70) and (120,20).
					int total = remainingCreatedIds.size();
					
					Logger.debug(tag, "uploading addresses........................");
					
					if(50 < remainingCreatedIds.size()){
						
						remainingCreatedIds = partitionSet(50,remainingCreatedIds);
					}
					
					uploadCount = uploadCount + remainingCreatedIds.size();
					ArrayList<Contact> phoneAddresses = addressStore.loadAddressesForIds(remainingCreatedIds, context);
					
					// A null load ends the loop as success, leaving the remaining created ids
					// pending.
					if(phoneAddresses == null){
						
						syncResult.setSuccess(true);
						break;
					}
					
					List<AddressInput> cloudAddresses = toCloudAddresses(phoneAddresses);
					
					SaveAllAddressesBody saveAddressesRequest = new SaveAllAddressesBody();
					
					saveAddressesRequest.setCompleteAddressesList(cloudAddresses);
					
					saveAddressesRequest.setDeviceType("Android");
					
					int userState = syncPrefs.getAccountUserState(context);
					
					saveAddressesRequest.setUserState(Integer.valueOf(userState));
					
					String deviceId = syncPrefs.getDeviceId(context);
					
					if(deviceId != null){
						
						saveAddressesRequest.setDeviceId(deviceId);
					}
					
					AddressesSyncResponse result = cloudService.saveAllAddresses(saveAddressesRequest).execute();
					
					if(result != null){
						
						Logger.debug(tag, "Server response:::::::::::::::::::::" + result);
						
						int errorCode = result.getErrorCode().intValue();
						
						// Retry zeroes total and leaves this batch's ids pending for a later run.
						if(errorCode == -2){
							
							syncResult.setRetry(true);
							syncResult.setTotal(0);
							return syncResult;
						}
						
						List<AddressRecord> modifiedAddresses = result.getModifiedAddressList();
						
						if(modifiedAddresses != null){
							
							if(modifiedAddresses.size() > 0){
								
								// Only addresses still in the cache get their web id; records for
								// unknown ids are skipped.
								for (AddressRecord each : modifiedAddresses) {
									
									String addressId = each.getAddressId();
									
									Contact localAddress = addressStore.getAddress(addressId,context);
									
									if(localAddress != null){
										
										// The server's web-safe key is stored as the web id.
										// Later uploads send it as webId, and photo uploads send
										// it as the photo's web id.
										localAddress.setWebId(each.getWebsafeKey());

										addressStore.saveAddress(localAddress,context);
									}
								}
							}
						}
						
						long syncTimeStamp = result.getSyncUpTimeStamp();
						
						Logger.debug(tag, "syncTimeStamp from server: " + syncTimeStamp);
						
						syncPrefs.setLatestAddressUpdateTimestamp(syncTimeStamp,context);
						
						if(syncPrefs.getDeviceId(context) == null){
							
							Logger.debug(tag, "Setting device id in SaveAllAdressesAsyncTask: " + result.getDeviceId());
							syncPrefs.setDeviceId(result.getDeviceId(),context);
						}
					}
					
					else{
						
						syncResult.setRetry(true);
						syncResult.setTotal(0);
						return syncResult;
					}
					
					// Ids leave the pending set only after a response that is neither null nor -2.
					addressStore.removeLocalIds(remainingCreatedIds,context,"locally_created_address_ids");
					
					publishProgress(uploadCount,total);
				}
				
				syncResult.setSuccess(true);
			}
			
			catch(Exception e){
				Logger.error(tag, "uploadAddresses exception: " + e);
				syncResult.setNetworkError(true);
			}
			
			return syncResult;
		}
	}
	
	/**
	 * Uploads photos of ids in "locally_created_images_address_ids" in batches of up to 5 encoded
	 * photos, then hands over to deletion.
	 */
	private class UploadPhotosTask extends AsyncTask<Void, Integer, SyncResult>{

		@Override
		protected SyncResult doInBackground(Void... params) {
			
			return uploadPhotosInBackground(params);
		}
		
		@Override
		protected void onPostExecute(final SyncResult syncResult){
			
			handleResult(syncResult);
		}
		
		/**
		 * On success, pending deletions are sent next; with none, the chain ends with success as
		 * the listener's third argument. Any other outcome reports failure without a toast.
		 */
		private void handleResult(final SyncResult syncResult){
			
			if((syncResult != null) && (syncResult.isSuccess())){
				
				Set<String> localDeletions = addressStore.getLocalIds("locally_deleted_address_ids", context);
				
				if((localDeletions != null) && (localDeletions.size() > 0)){
				
					String idsToDelete[] = new String[localDeletions.size()];
					
					deleteAddresses(localDeletions.toArray(idsToDelete));
				}
				
				else{
					
					syncListener.onSyncStateChanged(false,0,syncResult.isSuccess(),0,false);
				}
			}
			
			else{
				
				syncListener.onSyncStateChanged(false,0,false,0,false);
			}
		}
		
		private SyncResult uploadPhotosInBackground(Void... params){
			
			
			SyncResult syncResult = new SyncResult();
			
			try{
				// Read once for the whole run; a null device id is set on every photo and request
				// as it is.
				String deviceId = syncPrefs.getDeviceId(context);
				
				Set<String> photoIds = addressStore.getLocalIds("locally_created_images_address_ids",context);
				
				// Nothing pending counts as success, so handleResult still moves on to deletions.
				if((photoIds == null) || (photoIds.size() == 0)){
					
					syncResult.setSuccess(true);
					
					return syncResult;
				}
				
				int visitedCount = 0;
				int totalCount = photoIds.size();
				
				// totalCount is fixed at the start, and visitedCount grows with every id
				// visited. The loop ends once as many ids have been visited as were pending at
				// first. For example, 12 pending ids that all have photos go as 5, 5 and 2.
				while(visitedCount < totalCount){
					
					// Re-read each batch because accepted ids were removed; iteration starts over
					// on what remains.
					photoIds = addressStore.getLocalIds("locally_created_images_address_ids",context);
					
					int batchCount = 0;
					
					Iterator<String> iterator = photoIds.iterator();
					
					ArrayList<AddressPhotoInput> addressPhotos = new ArrayList<AddressPhotoInput>();

					final ArrayList<String> addressIds = new ArrayList<String>();

					while(iterator.hasNext()){
						
						// Counts every id visited, with or without a photo, so the outer loop ends
						// even when some ids never leave the pending set.
						visitedCount ++;
						
						String photoId = iterator.next();
						
						Contact address = addressStore.getAddress(photoId, context);
						
						// Ids without photo bytes are listed too, so they leave the pending set
						// with the next accepted request. So does the id of a missing contact.
						if(address == null){
							addressIds.add(photoId);
							continue;
						}
						addressIds.add(address.getContactId());
						
						byte[] photoBytes = address.getPhotoBytes();
						
						if(photoBytes != null){
							
							AddressPhotoInput photo = new AddressPhotoInput();
							photo.setDeviceId(deviceId);
							photo.setAddressId(address.getContactId());
							photo.setWebId(address.getWebId());
							
							// An encoding failure drops only that photo; its id is already in
							// addressIds and is removed with the batch.
							try{
								photo.setImage(Base64.encodeToString(photoBytes,Base64.DEFAULT));
								addressPhotos.add(photo);
							}
							
							catch(Exception e){
								Log.e(tag, "Encoding exception imageupload: " + e);
							}
						}
				
						// The batch stops at 5 encoded photos; ids not yet visited stay pending
						// for the next outer pass.
						if(addressPhotos.size() >= 5){
							
							batchCount = addressPhotos.size();
							break;
						}
					}
					
					Logger.debug(tag, "uploading photos: " + addressPhotos.size());
					
					// A batch with no photos sends nothing and removes none of its ids, which stay
					// pending for a later run.
					if(addressPhotos.size() > 0){
						
						SaveAddressPicBody saveAddressPhotoRequest = new SaveAddressPicBody();
						
						saveAddressPhotoRequest.setCompleteAddressPicForms(addressPhotos);
						saveAddressPhotoRequest.setDeviceId(deviceId);
						saveAddressPhotoRequest.setDeviceType("Android");
						
						AddressPhotosResponse result = cloudService.saveAddressPic(saveAddressPhotoRequest).execute();
						
						if(result != null){
						
							// Every visited id of this batch is removed, whether or not it had a
							// photo.
							Set<String> deleteIds = AppUtils.toHashSet(addressIds);

							addressStore.removeLocalIds(deleteIds,context,"locally_created_images_address_ids");
							
							Logger.debug(tag, "Resp: " + result);
						}
						
						else{
							
							syncResult.setRetry(true);
							return syncResult;
						}
					}
				}
				
				syncResult.setSuccess(true);
			}
			
			catch(Exception e){
				// An exception leaves no flag set, so handleResult reports failure to the
				// listener.
				Logger.error(tag, "UploadAddressesPhotos exception: " + e);
			}
			
			Logger.debug(tag, "Done with image uploading...");
			
			return syncResult;
		}
	}
}
