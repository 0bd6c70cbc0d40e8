/*
 * Shows the DVR's channels as the numbers 1 up to ITX.infoDVRChannel in a spinner inside a
 * dialog-themed activity, and hands the choice back to the activity that started it for a result.
 * Confirm returns RESULT_OK with the spinner's current text, Cancel returns RESULT_CANCELED, and
 * both then finish. The channel count is read once, in onCreate.
 */
package com.galdevo.dvrviewer.view;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

/**
 * Lets the user pick one of the DVR's channels; returns it, 1-based, as the String extra "ch".
 */
public class ChannelSelectDialogActivity extends Activity {
    private Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, since views inflated earlier
        // would keep the default theme.
        setTheme(android.R.style.Theme_Dialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_select_dialog);
        setTitle(R.string.select_camera);

        ArrayList<String> channels = new ArrayList<String>();
        // With infoDVRChannel 4 the list is "1", "2", "3", "4"; a count of zero or less leaves it
        // empty.
        for (int i = 1; i <= ITX.infoDVRChannel; i++)
            channels.add(Integer.toString(i));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = (Spinner) findViewById(R.id.camera_select_spinner);
        spinner.setAdapter(adapter);

        findViewById(R.id.btn_channel_select_confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                // The item is already the channel's text, e.g. "3" for the third entry; with an
                // empty list getSelectedItem returns null, so "ch" is null.
                data.putExtra("ch", (String) spinner.getSelectedItem());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.btn_channel_select_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
