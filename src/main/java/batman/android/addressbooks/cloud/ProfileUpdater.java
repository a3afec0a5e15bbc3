/*
 * Sends the user's state to the cloud API away from the main thread. updateUserState hands the
 * integer to an AsyncTask. Its background step fills a UserStateSyncBody from values kept in
 * UserPrefs: the registration token, the device id and the latest address update timestamp. It
 * adds the device type and the state, then runs the updateUserState request on that worker thread.
 */
package batman.android.addressbooks.cloud;

import android.content.Context;
import android.os.AsyncTask;

import batman.addressbook.AddressBook;
import batman.addressbook.model.UserStateSyncBody;
import batman.android.addressbooks.util.Logger;
import batman.android.addressbooks.util.UserPrefs;

public class ProfileUpdater {
    private final String tag = "ProfileEndPoints";
    private Context context;
    private SyncCallback callback;
    private AddressBook apiService;

    public ProfileUpdater(Context context, SyncCallback callback, AddressBook apiService){
        this.context = context;
        this.callback = callback;
        this.apiService = apiService;
    }

    /**
     * Returns at once and starts a new task on each call, so the caller gets no result or error
     * back from this method.
     */
    public void updateUserState(int state){
        (new UpdateStateTask()).execute(state);
    }

    private class UpdateStateTask extends AsyncTask<Integer, Void, Void> {

        protected Void updateState(Integer... params) {
            try{
                UserStateSyncBody body = new UserStateSyncBody();

                //Setting values
                UserPrefs userPrefs = UserPrefs.getInstance();
                String devRegId = userPrefs.getRegistrationToken(context);
                // A null token or device id is left unset on the body instead of being sent.
                if (devRegId != null){
                    Logger.debug(tag, "deviceRegistrationToken set");
                    body.setDeviceRegistrationToken(devRegId);
                }

                String devId = userPrefs.getDeviceId(context);
                if (devId != null){
                    body.setDeviceId(devId);
                }

                //Set timestamp
                body.setTimeStamp(userPrefs.getLatestAddressUpdateTimestamp(context));
                body.setDeviceType("Android");

                //Set user state
                body.setUserState(params[0]);

                apiService.updateUserState(body).execute();

            }catch(Exception e){
                // Any failure, including a network error thrown by execute, is only logged, and
                // the task returns null either way.
                Logger.error(tag, "updateuser state exception:"+ e);
            }
            return null;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            return updateState(params);
        }
    }
}
