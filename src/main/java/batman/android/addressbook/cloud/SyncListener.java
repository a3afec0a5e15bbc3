/*
 * Receives the end state of a sync chain from the cloud sync tasks.
 */
package batman.android.addressbook.cloud;

public interface SyncListener {

	void onSyncStateChanged(boolean started,int added,boolean successfull,int localAddresses,boolean firstAccount);
}
