/*
 * Shows a title, a message and Retry/Cancel buttons in an untitled dialog, and tells the
 * RetryLogin callback which way the user chose, one method per button.
 */
package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

/**
 * Shown when a DVR login failed: Retry tries the same connection again, Cancel (or Back) gives up.
 */
public class LoginFailConfirmDialog extends Dialog {

	public interface RetryLogin {
		void retryLogin();
		void failLogin();
	}

	private final RetryLogin callback;

	public LoginFailConfirmDialog(Context context, String title, String msg, String userId, String userPw, RetryLogin cb) {
		super(context);
		this.callback = cb;

		// Window features must be requested before content is set; the reverse order throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_fail_confirm_dialog);

		((TextView) findViewById(R.id.loginfail_dialog_title)).setText(title);
		((TextView) findViewById(R.id.loginfail_dialog_msg)).setText(msg);

		Button retry = (Button) findViewById(R.id.btn_loginfail_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss, unlike cancel, does not fire the cancel listener, so Retry reports
				// retryLogin alone, never failLogin as well.
				dismiss();
				callback.retryLogin();
			}
		});

		Button cancel = (Button) findViewById(R.id.btn_loginfail_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going through cancel rather than dismiss puts this button on the same path as
				// the Back key, into failLogin.
				cancel();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.failLogin();
			}
		});
	}
}
