/*
 * Builds a titleless dialog from the permission_dialog layout, fills in its title and message, and
 * wires the two buttons. Each button closes the dialog and then hands control back through the
 * caller's TryCheckPermission.
 */
package com.galdevo.dvrviewer.activities.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdevo.dvrviewer.R;

/**
 * Tells why a permission is needed before the system asks for it: OK calls proceed (the caller requests the
 * permission with the request code it passed), Cancel calls back.
 */
public class CheckPermissionDialog extends Dialog {
    public interface TryCheckPermission {
        void proceed();

        void back();
    }

    public CheckPermissionDialog(Activity activity, int requestCode, String title, String msg, final TryCheckPermission callback) {
        super(activity);
        // This must come before setContentView, because Android refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permission_dialog);
        ((TextView) findViewById(R.id.permission_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.permission_dialog_msg)).setText(msg);
        ((Button) findViewById(R.id.btn_permission_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it is already closing when proceed or back
                // starts the next step.
                dismiss();
                callback.proceed();
            }
        });
        ((Button) findViewById(R.id.btn_permission_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.back();
            }
        });
    }
}
