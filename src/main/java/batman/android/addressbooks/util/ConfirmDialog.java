/*
 * Shows a two-button alert built from the given title and message, with OK and Cancel labels read
 * from string resources.
 */
package batman.android.addressbooks.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import batman.android.addressbook.R;

/**
 * Asks the user to confirm with OK or Cancel; only OK reaches the listener.
 */
public class ConfirmDialog {

	public interface ConfirmDialogListener {
		public void onDeletePressed();
	}

	/**
	 * Cancel has no listener, so it only closes the dialog; the listener must not be null, or
	 * pressing OK throws.
	 */
	public void show(Context context, final ConfirmDialogListener listener, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDeletePressed();
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.cancel), null)
				.show();
	}
}
