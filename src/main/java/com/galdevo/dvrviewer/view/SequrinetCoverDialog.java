/*
 * Shows an untitled dialog whose button opens SequrinetLoginActivity and whose checkbox is saved
 * when the dialog closes. Saving sits in the dismiss listener, so it runs whichever way the dialog
 * closes, the login button included.
 */
package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.activities.SequrinetLoginActivity;

/**
 * Introduces the cloud service on the local list. Its button opens the cloud login; the box
 * "don't show again" stores showSequriCover=false, which the list reads before showing it.
 */
public class SequrinetCoverDialog extends Dialog {

	public SequrinetCoverDialog(final Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sequrinet_cover);

		final CheckBox chkDontShow = (CheckBox) findViewById(R.id.chk_sequrinetcover);

		Button toLogin = (Button) findViewById(R.id.btn_sequricover_tologin);
		toLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss runs the dismiss listener, so the checkbox is stored before the login
				// screen starts.
				dismiss();
				Intent intent = new Intent(context, SequrinetLoginActivity.class);
				context.startActivity(intent);
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(chkDontShow.isChecked()) {
					// An unticked box writes nothing, so an earlier false stays; the reader must
					// use this same file name and key.
					SharedPreferences prefs = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
					// commit writes synchronously before returning, here on the main thread.
					prefs.edit().putBoolean("showSequriCover", false).commit();
				}
			}
		});
	}
}
