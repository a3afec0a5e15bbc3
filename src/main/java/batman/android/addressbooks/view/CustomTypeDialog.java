package batman.android.addressbooks.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import batman.android.addressbook.R;
import batman.android.addressbooks.util.AppUtils;
import batman.android.addressbooks.util.Logger;

/**
 * Asks for a custom label; the host activity must implement GroupNameListener, and the entered
 * text goes back with the type and spinner id it was opened for.
 */
public class CustomTypeDialog extends DialogFragment {
	private EditText editText = null;
	private int customType;
	// The host activity receives the entered custom type through this listener
	private GroupNameListener listener;

	public interface GroupNameListener {
		public void onGroupNameEntered(DialogFragment dialog,
				String customStr, int customType, int spinnerId);
	}

	/**
	 * Values travel in the arguments Bundle so they survive the fragment being re-created; the
	 * keys must match the ones read in onCreateDialog.
	 */
	public static CustomTypeDialog newInstance(int customType, int spinnerId) {
		Bundle args = new Bundle();
		args.putInt("CustomType", customType);
		args.putInt("SpinnerId", spinnerId);
		CustomTypeDialog frag = new CustomTypeDialog();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This will make sure that the keyboard will be displayed
		// automatically.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (GroupNameListener) activity; // To make sure that the
													// activity has implemented
													// the listener
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("TAG", "oncreate");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View customTypeView = inflater.inflate(
				R.layout.create_custom_type_dialog, null);
		editText = (EditText) customTypeView.findViewById(R.id.custom_type);

		builder.setView(customTypeView);

		Bundle bundle = this.getArguments();
		customType = bundle.getInt("CustomType");
		// Final so the button listener can capture it; it is passed back unchanged so the host can
		// tell which spinner opened the dialog.
		final int spinnerId = bundle.getInt("SpinnerId");

		builder.setTitle(getResources().getString(R.string.custom_label));
		// Put the positive button
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Send the positive button event back to the host
						// activity
						String customStr = editText.getText().toString();
						// The keyboard was forced visible in onActivityCreated, so it is hidden
						// before the dialog closes.
						AppUtils.hideKeyboard(getActivity(), editText);

						// Only zero-length text cancels; text of only spaces reaches the listener
						// as an empty string after trim.
						if (customStr == null || customStr.length() == 0) {
							getDialog().cancel();
						} else {
							listener.onGroupNameEntered(CustomTypeDialog.this,
									customStr.trim(), customType, spinnerId);
						}
					}
				});

		// Put the negative button
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppUtils.hideKeyboard(getActivity(), editText);
						CustomTypeDialog.this.getDialog().cancel();

					}
				});
		return builder.create();
	}

}
