/*
 * Gatekeeper for cloud sync: each entry point checks login and a non-null service, then hands work
 * to a new AddressCloudSync or, for limited sync, to ProfileUploader. Download and upload also
 * require a nonzero account user state, and exceptions while starting download, upload or delete
 * are logged.
 */
package batman.android.addressbook.cloud;

import android.content.Context;

import batman.addressbook.AddressBook;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;

import java.util.Set;

public class AddressSyncHandler {
	
	private AddressCache addressStore = null;
	private PrefStore syncPrefs = null;
	private Context context = null;
	private AddressBook cloudService = null;
	private SyncListener listener = null;
	private AddressCloudSync addressSync = null;
	private String tag = "AddressSyncHandler";

	
	public AddressSyncHandler(Context context,SyncListener listener){
		
		this.context = context;
		// The service may be null; every entry point then returns without syncing.
		this.cloudService = CloudApiProvider.getService(context);
		this.listener = listener;
		this.syncPrefs = PrefStore.getInstance();
		this.addressStore = AddressCache.getInstance();
	}
	
	/**
	 * A fresh instance per call starts with no remembered server batch.
	 */
	private void createAddressSync(){
		
		addressSync = new AddressCloudSync(context,listener,cloudService);
	}
	
	
	private void downloadFromCloud(){
		
		try{
			if(!syncPrefs.isUserLoggedIn(context)){
				
				return;
			}
			
			if(cloudService == null){
				
				return;
			}
			
			createAddressSync();
			// 0 marks a first attempt, allowing one retry after a network error.
			addressSync.downloadAddresses(0);
		}
		
		catch(Exception e){
			
			Logger.error(tag, "downloadAddresses Exception " + e);
		}
	}
	
	public void uploadToCloud(){
		
		try{
			if(!syncPrefs.isUserLoggedIn(context)){
				
				return;
			}
			
			if(cloudService == null){
				
				return;
			}
			
			if(syncPrefs.getAccountUserState(context) == 0){
				
				return;
			}
			
			createAddressSync();
			addressSync.uploadAddresses();
		}
		
		catch(Exception e){
			
			Logger.error(tag, "uploadAddresses Exception " + e);
		}
	}
	
	public void startLimitedSync(final int initialRequested){
		
		if(!syncPrefs.isUserLoggedIn(context)){
			
			return;
		}
		
		if(cloudService == null){
			
			return;
		}
		
		ProfileUploader profileUploader = new ProfileUploader(context,listener,cloudService);
		profileUploader.updateState(initialRequested);
	}
	
	public void deleteLocallyDeleted(){
		
		try{
			Logger.debug(tag, "deleteAddresses from sync handler");
			
			if(!syncPrefs.isUserLoggedIn(context)){
				
				return;
			}
			
			if(cloudService == null){
				
				return;
			}
			
			Set<String> localDeletions = addressStore.getLocalIds("locally_deleted_address_ids",context);
			
			if((localDeletions != null) && (localDeletions.size() > 0)){
				
				createAddressSync();
				
				String[] idsToDelete = new String[localDeletions.size()];
				
				addressSync.deleteAddresses(localDeletions.toArray(idsToDelete));
			}
		}
		
		catch(Exception e){
			
			Logger.error(tag, "deleteAddresses Exception " + e);
		}
	}
	
	/**
	 * Returns false only for user state 0; true even when no download was needed or the login
	 * check stopped it.
	 */
	public boolean downloadIfPending(){
		
		
		if(syncPrefs.getAccountUserState(context) == 0){
			
			return false;
		}
		
		if(addressStore.isAddressesUpdatedOnCloud(context)){
			
			downloadFromCloud();
		}
		
		return true;
	}
	
	public boolean downloadAll(){
		
		if(syncPrefs.getAccountUserState(context) == 0){
			
			return false;
		}
		
		downloadFromCloud();
		
		return true;
	}
}
