/*
 * Creates a spinning ProgressDialog with the waiting title and loading text whenever the fragment
 * needs its dialog, so it is rebuilt after re-creation.
 */
package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galdevo.dvrviewer.R;

/** A "please wait" spinner as a dialog fragment. */
public class ProgressDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// STYLE_SPINNER shows an endless spinner with no percentage to update.
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(R.string.waittitle);
		dialog.setMessage(getString(R.string.loadingText));
		return dialog;
	}
}
