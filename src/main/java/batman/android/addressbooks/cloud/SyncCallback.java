/*
 * Hands the outcome of cloud address sync runs back to the caller.
 */
package batman.android.addressbooks.cloud;

public interface SyncCallback {

	/**
	 * Failures pass false and zeros; success shows in success or feedback.
	 */
	public void onSyncStateChanged(boolean inLoginProcess, int stateCode,
			boolean success, int itemCount, boolean feedback);
}
