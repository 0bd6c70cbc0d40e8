/*
 * Collects an ID, a password and an auto-login choice, pre-filled from the caller's values, and
 * passes them to the TryLogin callback. OK and Cancel reach different callback methods and never
 * both: OK dismisses before calling tryLogin, while Cancel and Back go through cancel to
 * failLogin.
 */
package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

/**
 * Asks for the DVR's ID and password. OK hands them on with the auto-login box (1 ticked, 0 not);
 * Cancel (or Back) gives up.
 */
public class LoginInputDialog extends Dialog {

	public interface TryLogin {
		void tryLogin(String id, String pw, int auto);
		void failLogin();
	}

	private final TryLogin callback;

	public LoginInputDialog(Context context, String title, String msg, String userId, String userPw, TryLogin cb) {
		super(context);
		this.callback = cb;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView comes after requestWindowFeature because features can no longer be
		// requested once content exists.
		setContentView(R.layout.login_dialog);

		((TextView) findViewById(R.id.login_dialog_title)).setText(title);
		((TextView) findViewById(R.id.logindialog_msg)).setText(msg);

		final EditText inputId = (EditText) findViewById(R.id.input_id);
		final EditText inputPw = (EditText) findViewById(R.id.input_password);
		final CheckBox chkAuto = (CheckBox) findViewById(R.id.chk_auto_login);
		// The fields start with the caller's values, which the user can edit before pressing OK.
		inputId.setText(userId);
		inputPw.setText(userPw);

		Button ok = (Button) findViewById(R.id.btn_logindialog_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing instead of cancelling keeps the cancel listener, and so failLogin,
				// from running on OK.
				dismiss();
				// Texts are read at the click, so edits count; a ticked box gives auto 1, e.g.
				// tryLogin("admin", "1234", 1).
				callback.tryLogin(inputId.getText().toString(), inputPw.getText().toString(), chkAuto.isChecked() ? 1 : 0);
			}
		});

		Button cancel = (Button) findViewById(R.id.btn_logindialog_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel fires the listener below, so this button and the Back key both end in
				// failLogin.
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
