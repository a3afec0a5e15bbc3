/*
 * Synchronises address photos with a cloud API on an IntentService worker thread. onHandleIntent
 * sets the shared context and apiClient fields, then a boolean extra picks upload or download.
 * Download sends device and sync state, stores the returned timestamp, decodes each Base64 photo
 * into its cached address, saves a count and broadcasts locally. Upload sends Base64 photos of
 * buffered locally created images in batches, clears the ids of accepted batches, then saves a
 * count and broadcasts. Both helpers read the context and apiClient fields, so onHandleIntent must
 * assign them before either runs.
 */
package batman.android.addressbooks.cloud;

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
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImagesOnServerService extends IntentService {

  private AddressBook apiClient;
  private Context context;
  /**
   * Replaced at the start of each helper; its action tells local receivers whether a download or
   * an upload finished.
   */
  private Intent broadcastIntent;

  public ImagesOnServerService() {
    super("ImagesOnServerService");
  }

  private void downloadPhotos() {
    try {
      broadcastIntent = new Intent("image_download_broadcast");
      UserStateSyncBody userState = new UserStateSyncBody();
      UserPrefs userPrefs = UserPrefs.getInstance();
      AddressCache addressCache = AddressCache.getInstance();
      int imageCount = addressCache.getStoredImageCount(context);
      String registrationToken = userPrefs.getRegistrationToken(context);
      if (registrationToken != null) {
        userState.setDeviceRegistrationToken(registrationToken);
      }
      String deviceId = userPrefs.getDeviceId(context);
      if (deviceId != null) {
        userState.setDeviceId(deviceId);
      }
      // The timestamp saved from the previous response is sent back, so each sync carries forward
      // the last value the server returned.
      userState.setTimeStamp(userPrefs.getLatestAddressUpdateTimestamp(context));
      userState.setDeviceType("Android");
      userState.setUserState(userPrefs.getUserStateForAccount(context));
      userState.setAddressCount(imageCount);
      ArrayList<Address> addressesWithImage = addressCache.getAddressesForKey
          ("Stored_addresses", context);
      // Ids of stored addresses that already hold images go to the server alongside the stored
      // image count.
      userState.setClientStoredWebIds(addressCache.getAddressIdsWithImage(addressesWithImage));

      // execute() blocks, which is acceptable because onHandleIntent runs off the main thread.
      AddressPhotosResponse response = apiClient.getAddressPhotos(userState).execute();
      if (response != null) {
        // The timestamp is stored before the photo list is checked, so a response without pictures
        // still advances it.
        userPrefs.setLatestAddressUpdateTimestamp(response.getSyncUpTimeStamp(), context);
        List<AddressPhotoRecord> addressPhotoRecordList = response.getPicsList();
        // A null list ends the method without saving a count or broadcasting.
        if (addressPhotoRecordList == null) return;
        Iterator<AddressPhotoRecord> photoIterator = addressPhotoRecordList.iterator();
        int downloadCount = 0;
        while (photoIterator.hasNext()) {
          AddressPhotoRecord item = photoIterator.next();
          String addressId = item.getAddressId();
          byte[] image = Base64.decode(item.getImage(), Base64.DEFAULT);
          if (image != null) {
            // Counts every decoded image, including ones whose address is missing from the cache;
            // with three records and one unknown address, the count is 3 but only two addresses
            // are updated.
            downloadCount++;
            Address addr = addressCache.getAddress(addressId, context);
            if (addr != null) {
              addr.setPhoto(image);
              addressCache.updateAddress(addr, context);
              Log.d("ImagesOnServerService", "image downloaded.......................");
            }
          }
        }
        addressCache.saveImageCount(downloadCount, context);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
      }
    } catch (Exception ex) {
      // Any failure, such as a network error or an invalid Base64 string, skips the count and the
      // broadcast.
      Logger.error("ImagesOnServerService", "DownloadPhotosAsyncTask Exception: " + ex);
    }
  }

  private void uploadPhotos() {
    AddressCache addressCache = AddressCache.getInstance();
    UserPrefs userPrefs = UserPrefs.getInstance();
    int uploadedImageCount = 0;
    broadcastIntent = new Intent("image_upload_broadcast");
    try {
      String deviceId = userPrefs.getDeviceId(context);
      Set<String> locallyCreatedImageAddrIds = addressCache.getBufferedIds(
          "locally_created_images_address_ids", context);
      if (locallyCreatedImageAddrIds != null && locallyCreatedImageAddrIds.size() != 0) {
        // Fixed from the first read, so ids buffered while the loop runs do not extend it.
        int totalAddrCount = locallyCreatedImageAddrIds.size();
        int visitedCount = 0;
        // Each pass rereads the buffered ids, because a batch the server accepts removes its ids
        // from that set. visitedCount counts every address visited across all passes and ends the loop
        // once it reaches the starting size, so the loop stops even when batches keep failing and
        // their ids stay buffered.
        while (true) {
          locallyCreatedImageAddrIds = addressCache.getBufferedIds(
              "locally_created_images_address_ids", context);
          if (visitedCount >= totalAddrCount) {
            break;
          }
          Iterator<String> addressIdsIterator = locallyCreatedImageAddrIds.iterator();
          List<AddressPhotoInput> forms = new ArrayList<AddressPhotoInput>();
          // Holds every id found in the cache, including addresses without a photo, so those ids
          // are also cleared once a batch is accepted.
          ArrayList<String> processedAddressIds = new ArrayList<String>();
          while (addressIdsIterator.hasNext()) {
            // Counted before the cache lookup, so missing addresses also move the loop toward its
            // end; with seven ids that all upload, passes visit 5, then 2, then the third pass
            // stops at 7.
            ++visitedCount;
            Address address =  addressCache.getAddress(addressIdsIterator.next(),
                context);
            if (address == null) {
              continue;
            }
            processedAddressIds.add(address.getContactId());
            byte[] image = address.getPhoto();
            if (image == null) {
              continue;
            }
            AddressPhotoInput form = new AddressPhotoInput();
            form.setDeviceId(deviceId);
            form.setAddressId(address.getContactId());
            form.setWebId(address.getWebId());
            try {
              // If encoding fails, the form is skipped but its id stays in processedAddressIds and
              // is cleared with the batch.
              form.setImage(Base64.encodeToString(image, Base64.DEFAULT));
              forms.add(form);
            } catch (Exception ex) {
              Log.e("ImagesOnServerService", "Encoding exception imageupload: " + ex);
            }

            // photos are sent in batches of at most five
            if (forms.size() >= 5) {
              uploadedImageCount += forms.size();
              break;
            }
          }

          Log.d("ImagesOnServerService", "uploading photos: " + forms.size());
          if (forms.size() > 0) {
            SaveAddressPicBody body = new SaveAddressPicBody();
            body.setCompleteAddressPicForms(forms);
            body.setDeviceId(deviceId);
            body.setDeviceType("Android");
            AddressPhotosResponse response = apiClient.saveAddressPic(body).execute();
            // When the response is null, the batch's ids stay buffered and a later pass visits
            // them again.
            if (response != null) {
              addressCache.clearBufferIds(AppUtils.toSet(processedAddressIds), context,
                  "locally_created_images_address_ids");
              Log.d("ImagesOnServerService", "Resp: " + response);
            }
          }
        }
      } else {
        // nothing to upload: no count update and no broadcast
        return;
      }
    } catch (Exception ex) {
      // An exception ends the loop, but the count save and broadcast below still run.
      Logger.error("ImagesOnServerService", "UploadAddressesPhotos exception: " + ex);
    }
    Log.d("ImagesOnServerService", "Done with image uploading...");
    // Overwrites the stored image count, the same value the download path writes after its own
    // sync.
    addressCache.saveImageCount(uploadedImageCount, context);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d("ImagesOnServerService", "Inside onHandleIntent:");
    context = getApplicationContext();
    apiClient = CloudApiProvider.getService(context);
    // A missing extra defaults to false, so such intents run a download.
    boolean isUpload = intent.getBooleanExtra("image_upload_request", false);
    if (isUpload) {
      uploadPhotos();
    } else {
      downloadPhotos();
    }
  }
}
