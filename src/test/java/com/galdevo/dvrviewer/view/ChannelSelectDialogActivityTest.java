package com.galdevo.dvrviewer.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.Spinner;

import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;

/** The timeline search's channel choice: the DVR's channels, the chosen one returned 1-based as the String "ch". */
@RunWith(RobolectricTestRunner.class)
public class ChannelSelectDialogActivityTest {
    @After
    public void reset() {
        ITX.infoDVRChannel = ITX.MAX_CHANNEL;
    }

    @Test
    public void returnsChosenChannel() {
        ITX.infoDVRChannel = 4;
        Activity dialog = Robolectric.buildActivity(ChannelSelectDialogActivity.class).setup().get();
        Spinner spinner = (Spinner) dialog.findViewById(R.id.camera_select_spinner);
        assertEquals(4, spinner.getCount());
        spinner.setSelection(2);
        dialog.findViewById(R.id.btn_channel_select_confirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("3", shadowOf(dialog).getResultIntent().getStringExtra("ch"));
    }
}
