/*
 * Only sets up the window: it requests a custom title bar, loads the list layout and installs the
 * title layout, leaving all behaviour to the fragment in that layout.
 */
package com.galdevo.dvrviewer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.galdevo.dvrviewer.R;

/**
 * The app's start screen. Its layout holds ConnectionListFragment, which finds btnMap in this
 * window's custom title, and reads a QR link from this activity's intent.
 */
public class ConnectionListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title is requested before setContentView and set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.connection_list);
		// Installs custom_title as the title bar, which is where the fragment looks up btnMap.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	}
}
