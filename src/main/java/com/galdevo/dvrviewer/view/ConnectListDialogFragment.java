/*
 * Builds the OK/Cancel alert for deleting connections, with its message chosen from the dialogT
 * argument. Callers must create it through newInstance, which stores that argument, and must set a
 * target fragment and request code, which the OK button answers to.
 */
package com.galdevo.dvrviewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galdevo.dvrviewer.R;

/**
 * Confirmation before deleting DVRs from the list: dialogT 2 asks for one, 3 for all.
 * Confirming reports to the target fragment's onActivityResult with the target request code;
 * Cancel reports nothing.
 */
public class ConnectListDialogFragment extends DialogFragment {

	public interface OnCloseListDialogListener {
		void onDialogListSelection(int dialogT);
	}

	/**
	 * The value travels in the arguments Bundle, so it is still there when the framework
	 * re-creates the fragment and calls onCreateDialog again.
	 */
	public static DialogFragment newInstance(int dialogT) {
		ConnectListDialogFragment frag = new ConnectListDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialogT", dialogT);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int dialogT = getArguments().getInt("dialogT");
		// Only 3 selects the delete-all text; 2 or any other value, including a missing argument
		// read as 0, gets the single-delete text.
		int msg = (dialogT == 3) ? R.string.confirm_conn_delete_all : R.string.confirm_conn_delete;

		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.confirm)
				.setMessage(msg)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Without a target fragment, OK just closes the dialog.
						if(getTargetFragment() != null) {
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
						}
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.create();
	}
}
