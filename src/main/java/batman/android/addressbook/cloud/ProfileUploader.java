/*
 * Sends this device's current state to the cloud address book service without blocking the caller.
 * The constructor keeps a context, a listener and a service supplied by the caller. Each
 * updateState call starts a new background task. The task reads the registration token, device id
 * and user id from PrefStore, puts them with the platform name and the new state into a
 * UserStateSyncBody, and runs the updateUserState request. Failures are only logged, so the caller
 * gets no result or error back.
 */
package batman.android.addressbook.cloud;

import android.content.Context;
import android.os.AsyncTask;

import batman.android.addressbook.support.Logger;
import batman.android.addressbook.support.PrefStore;
import batman.addressbook.AddressBook;
import batman.addressbook.model.UserStateSyncBody;

/**
 * Provide communication with end-point service
 */
public class ProfileUploader {
    private Context context;
    private SyncListener listener;
    /**
     * Supplied by the caller and not built here; if it is null, the request throws inside the
     * task, where the exception is caught and logged.
     */
    private AddressBook cloudService;

    private final String tag = "ProfileEndPoints";

    public ProfileUploader(Context context, SyncListener listener, AddressBook service) {
        this.context = context;
        this.listener = listener;
        this.cloudService = service;
    }


    /** Inform the end point server about state update */
    public void updateState(int newState) {
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once; the int is boxed and arrives as params[0].
        new UpdateStateTask().execute(newState);
    }


    private class UpdateStateTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                UserStateSyncBody body = new UserStateSyncBody();
                PrefStore prefStore = PrefStore.getInstance();

                // Token and device id are optional: when PrefStore returns null for either, that
                // body field is left unset.
                String regToken = prefStore.getRegistrationToken(context);
                if (regToken != null) {
                    Logger.debug(tag, "deviceRegistrationToken: present");
                    body.setDeviceRegistrationToken(regToken);
                }
                String deviceId = prefStore.getDeviceId(context);
                if (deviceId != null) {
                    body.setDeviceId(deviceId);
                }

                // The user id is set even when it is not stored, using whatever value PrefStore
                // returns.
                long userId = prefStore.getUserId(context);
                body.setUserId(userId);
                body.setPlatform("Android");
                body.setState(params[0]);

                // execute() makes a blocking network call, which is why this runs in
                // doInBackground.
                cloudService.updateUserState(body).execute();
            } catch (Exception e) {
                Logger.error(tag, "updateuser state exception:" + e);
            }
            return null;
        }
    }

}
