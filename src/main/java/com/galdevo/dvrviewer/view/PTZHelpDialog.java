/*
 * Shows the PTZ help layout in an untitled dialog that closes on a tap on its contents or anywhere
 * outside it.
 */
package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galdevo.dvrviewer.R;

/**
 * Explains the live view's PTZ controls; a tap on the text or outside closes it.
 */
public class PTZHelpDialog extends Dialog {

    public PTZHelpDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate, still before setContentView as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ptz_help);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.help_contents).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
