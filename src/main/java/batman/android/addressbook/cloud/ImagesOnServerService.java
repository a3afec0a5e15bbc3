/*
 * Synchronises address photos with a cloud API, either pulling server images into the local
 * AddressCache or pushing photos of locally created contacts, then announcing completion with a
 * local broadcast. Each intent is handled on the IntentService worker thread: onHandleIntent fills
 * mContext and mService, which both transfer methods read, so it must run before either. Each
 * transfer method then builds its request bodies from PrefStore and AddressCache, makes a blocking
 * call through mService, and writes its result back into the cache.
 */
package batman.android.addressbook.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import batman.addressbook.AddressBook;
import batman.addressbook.model.AddressPhotoInput;
import batman.addressbook.model.AddressPhotoRecord;
import batman.addressbook.model.AddressPhotosResponse;
import batman.addressbook.model.SaveAddressPicBody;
import batman.addressbook.model.UserStateSyncBody;
import batman.android.addressbook.adapter.Contact;
import batman.android.addressbook.support.AddressCache;
import batman.android.addressbook.support.AppUtils;
import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * All interactions related to downloading and uploading images goes in this service.
 */
public class ImagesOnServerService extends IntentService {

    /**
     * Built per intent in onHandleIntent from the application context; both transfer methods call
     * it synchronously.
     */
    private AddressBook mService ;
    private Context mContext;
    /**
     * Reassigned by each transfer method so the broadcast action matches the direction just run.
     */
    private Intent mIntent;

    public ImagesOnServerService() {
        super("ImagesOnServerService");
    }

    /**
     * Any exception, including one from the request, is only logged, so a failure ends the method
     * without updating the count or sending the broadcast.
     */
    private void downloadAddressPhotos() {
        try {
            mIntent = new Intent("image_download_broadcast");

            UserStateSyncBody requestBody = new UserStateSyncBody();
            PrefStore prefStore = PrefStore.getInstance();
            AddressCache addressCache = AddressCache.getInstance();
            // The cached image count is reported to the server as the address count.
            int addressPhotoCount = addressCache.getImageCount(mContext);

            // add registration token
            String registrationToken = prefStore.getRegistrationToken(mContext);
            if (registrationToken != null)
                requestBody.setDeviceRegistrationToken(registrationToken);

            // add device id
            String deviceId = prefStore.getDeviceId(mContext);
            if (deviceId != null)
                requestBody.setDeviceId(deviceId);

            // add latest address update time stamp
            requestBody.setTimeStamp(prefStore.getLatestAddressUpdateTimestamp(mContext));

            requestBody.setDeviceType("Android");
            requestBody.setUserState(prefStore.getAccountUserState(mContext));
            requestBody.setAddressCount(addressPhotoCount);

            // addresses stored on device
            requestBody.setClientStoredWebIds(addressCache.getImageIds(
                    addressCache.getAddressesForKey("Stored_addresses", mContext)));

            // Blocks until the server answers, which is acceptable here because onHandleIntent
            // runs off the main thread.
            AddressPhotosResponse resp = mService.getAddressPhotos(requestBody).execute();

            if (resp != null) {
                // The sync timestamp is saved before the photo list is checked, so it advances
                // even when no photos come back.
                prefStore.setLatestAddressUpdateTimestamp(resp.getSyncUpTimeStamp(), mContext);
                List<AddressPhotoRecord> picsList = resp.getPicsList();

                // Returning here skips both the image count update and the broadcast.
                if (picsList == null) {
                    return;
                }

                // Store the downloaded images in local cache
                int count = 0;
                for (AddressPhotoRecord addressnew : picsList) {
                    String id = addressnew.getAddressId();
                    // Android's Base64.decode throws on malformed input, which lands in the outer
                    // catch and abandons the remaining records.
                    byte[] imageData = Base64.decode(addressnew.getImage(), Base64.DEFAULT);
                    if (imageData != null) {
                        // Counts every decoded image, including ones whose id has no cached
                        // contact, so 3 decoded records with 1 unknown id still give a count of 3.
                        ++count;
                        Contact addr = addressCache.getAddress(id, mContext);
                        if (addr != null) {
                            addr.setPhotoBytes(imageData);
                            addressCache.updateAddress(addr, mContext);
                            Log.d("ImagesOnServerService", "image downloaded.......................");
                        }
                    }
                }
                // Overwrites the stored count rather than adding to it.
                addressCache.setImageCount(count, mContext);
                // send broadcast that images has been downloaded.

                LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
            }
        } catch (Exception e) {
            Logger.error("ImagesOnServerService", "DownloadPhotosAsyncTask Exception: " + e);
        }
    }

    /**
     * Sends photos of pending contacts in batches of up to five images. The count of visited ids
     * bounds the loop: with 12 pending ids that all have photos, passes visit 5, 5 and 2 ids,
     * reaching count 12 and stopping. Because count keeps growing even when a batch is not
     * removed, a failing server cannot loop forever.
     */
    private void uploadAddressPhotos() {
        AddressCache addressCache = AddressCache.getInstance();
        int addressCount = 0;
        PrefStore prefStore = PrefStore.getInstance();
        mIntent = new Intent("image_upload_broadcast");
        try {
            String deviceId = prefStore.getDeviceId(mContext);
            // An address could be created locally and not yet pushed to the cloud
            Set<String> localAddressIds = addressCache.getLocalIds("locally_created_images_address_ids", mContext);
            // Nothing pending means an early return with no count update and no broadcast.
            if (localAddressIds == null || localAddressIds.size() == 0) {
                return;
            }
            int size = localAddressIds.size();
            int count = 0;
            while(true) {
                // Re-read on each pass so ids removed after the previous batch are not sent again.
                localAddressIds = addressCache.getLocalIds("locally_created_images_address_ids", mContext);
                if (count >= size) {
                    break;
                }
                Iterator<String> iterator = localAddressIds.iterator();
                List<AddressPhotoInput> localImages = new ArrayList<>();
                final List<String> ids = new ArrayList<>();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    ++count;
                    Contact contact = addressCache.getAddress(id, mContext);
                    // A pending id with no cached contact has nothing to upload; it is dropped
                    // with this batch.
                    if (contact == null) {
                        ids.add(id);
                        continue;
                    }
                    String contactId = contact.getContactId();
                    // For a found contact, the id queued for removal is its contact id rather than
                    // the pending id read from the set.
                    ids.add(contactId);
                    byte[] imageData = contact.getPhotoBytes();
                    if (imageData != null) {
                        AddressPhotoInput addressPhotoInput = new AddressPhotoInput();
                        addressPhotoInput.setDeviceId(deviceId);
                        addressPhotoInput.setAddressId(contact.getContactId());
                        addressPhotoInput.setWebId(contact.getWebId());
                        try {
                            // The same flag the download path decodes with.
                            addressPhotoInput.setImage(Base64.encodeToString(imageData, Base64.DEFAULT));
                            localImages.add(addressPhotoInput);
                        } catch (Exception e) {
                            Log.e("ImagesOnServerService", "Encoding exception imageupload: " + e);
                        }
                    }
                    // Upload the images in batches of 5
                    if (localImages.size() >= 5) {
                        break;
                    }
                }
                Log.d("ImagesOnServerService", "uploading photos: " + localImages.size());
                if (localImages.size() > 0) {
                    addressCount += localImages.size();
                    SaveAddressPicBody requestBody = new SaveAddressPicBody();
                    requestBody.setCompleteAddressPicForms(localImages);
                    requestBody.setDeviceId(deviceId);
                    requestBody.setDeviceType("Android");
                    AddressPhotosResponse response = mService.saveAddressPic(requestBody).execute();
                    // Ids are cleared only after a non-null response, so a batch that gets no
                    // response stays pending for a later intent.
                    if (response != null) {
                        addressCache.removeLocalIds(AppUtils.toHashSet(ids), mContext, "locally_created_images_address_ids");
                        Log.d("ImagesOnServerService", "Resp: " + response);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("ImagesOnServerService", "UploadAddressesPhotos exception: " + e);
        }
        Log.d("ImagesOnServerService", "Done with image uploading...");
        // Runs even after an exception, storing the number of images sent during this run.
        addressCache.setImageCount(addressCount, mContext);

        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ImagesOnServerService", "Inside onHandleIntent:");
        mContext = getApplicationContext();
        mService = CloudApiProvider.getService(mContext);
        // The extra defaults to false, so an intent without it starts a download.
        if (intent.getBooleanExtra("image_upload_request", false))
            uploadAddressPhotos();
        else
            downloadAddressPhotos();
    }
}
